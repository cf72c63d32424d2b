/*
 * Shows portfolio entries in a list, with a header of total cost, total value, profit and
 * percentage change. The user can add, edit, remove with undo, remove all, or refresh. Swipe, the
 * refresh item, resume, options-menu creation, removal, undo and remove-all each end in
 * loadPortfolio. loadPortfolio restarts loader 0 with the one-shot forceUpdate flag only when the
 * fragment is attached and no loader is running, then clears the flag. Each result updates the
 * adapter and recomputes the header in updateTotals, and the first result schedules a forced
 * reload 300 ms later when the network is available. Adding and editing go through
 * AddPortfolioDialogFragment with this fragment as the target.
 */
package com.zalrolia.hkrate.fragment;

import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.Snackbar;
import android.support.v4.app.ListFragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v4.view.MenuItemCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.zalrolia.hkrate.R;
import com.zalrolia.hkrate.adapter.PortfolioRateAdapter;
import com.zalrolia.hkrate.adapter.RateDatabase;
import com.zalrolia.hkrate.loader.PortfolioRateLoader;
import com.zalrolia.hkrate.model.PortfolioRate;
import com.zalrolia.hkrate.util.BankNames;
import com.zalrolia.util.NetworkUtils;

import java.text.DecimalFormat;
import java.util.List;

public class PortfolioFragment extends ListFragment implements LoaderManager.LoaderCallbacks<List<PortfolioRate>> {

    /**
     * These four views make up the totals header, which updateTotals fills after each result.
     */
    private View progressHolder;
    private TextView totalCostView;
    private TextView totalValueView;
    private TextView profitLossView;
    private TextView changeView;

    protected SwipeRefreshLayout swipeRefresh;
    protected PortfolioRateAdapter adapter;

    /**
     * Posts the one delayed forced reload that showPortfolio schedules after the first result.
     */
    private final Handler handler = new Handler();

    /**
     * One-shot request flag: it is set right before loadPortfolio, which copies it into the
     * arguments and clears it even when it skips the restart.
     */
    protected boolean forceUpdate = false;
    /**
     * True only until the first showPortfolio call, the only one that can schedule the automatic
     * forced reload.
     */
    protected boolean firstLoad = true;
    /**
     * These patterns allow up to two decimals and group digits in threes, so 1234.5 formats as
     * "$1,234.5". The signed pattern gives 50 as "+$50" and -50 as "-$50". The % in percentFormat
     * multiplies by 100, so 0.25 formats as "+25%".
     */
    protected DecimalFormat dollarFormat = new DecimalFormat("$#,###,###.##");
    protected DecimalFormat signedDollarFormat = new DecimalFormat("+$#,###,###.##;-$#,###,###.##");
    protected DecimalFormat percentFormat = new DecimalFormat("+#,###,###.##%;-#,###,###.##%");

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Required so that the menu callbacks below are invoked for this fragment.
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.portfolio, container, false);
        progressHolder = view.findViewById(R.id.progressBarHolder);
        
        totalCostView = view.findViewById(R.id.total_cost);
        totalValueView = view.findViewById(R.id.total_value);
        profitLossView = view.findViewById(R.id.profit_loss);
        changeView = view.findViewById(R.id.change);
        
        swipeRefresh = view.findViewById(R.id.swipe_container);
        // A swipe forces an update without the overlay, since the swipe spinner is shown instead;
        // showPortfolio or onLoaderReset stops it.
        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener(){

            @Override
            public void onRefresh() {
                forceUpdate = true;
                loadPortfolio();
            }
            
        });
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Long presses on rows then reach onCreateContextMenu with the list view.
        registerForContextMenu(getListView());

        Bundle args = new Bundle();
        // forceUpdate is false on a newly created fragment, so the first load is unforced; if
        // loader 0 already exists, initLoader reuses it and ignores these arguments.
        args.putBoolean("update", forceUpdate);

        // 활성화되어 있는 로더가 없으면 로더를 초기화
        getLoaderManager().initLoader(0, args, this);
    }

    @Override
    public void onCreateOptionsMenu (Menu menu, MenuInflater inflater) {
        // Each options-menu creation also requests a load; the running-loader check in
        // loadPortfolio skips it while the initial load is still going.
        loadPortfolio();
        addMenuItems(menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public void onResume() {
        // forceUpdate is false here, because each setter calls loadPortfolio straight away, so
        // this reload is unforced.
        loadPortfolio();
        super.onResume();
    }

    /**
     * IDs 1003 (add), 1004 (remove all) and 1001 (refresh) are the values onOptionsItemSelected
     * switches on; with Menu.NONE being 0, the orders 0, 1 and 2 place them in that sequence.
     */
    protected void addMenuItems(Menu menu) {
        MenuItem item;
        item = menu.add(Menu.NONE, 1003, Menu.NONE, R.string.port_add)
                .setIcon(R.drawable.ic_add_white);
        MenuItemCompat.setShowAsAction(item, MenuItemCompat.SHOW_AS_ACTION_ALWAYS);
        item = menu.add(Menu.NONE, 1004, Menu.NONE + 1, R.string.fav_remove_all)
                .setIcon(R.drawable.ic_menu_delete);
        MenuItemCompat.setShowAsAction(item, MenuItemCompat.SHOW_AS_ACTION_ALWAYS);
        item = menu.add(Menu.NONE, 1001, Menu.NONE + 2, R.string.refresh)
                .setIcon(R.drawable.ic_menu_refresh);
        MenuItemCompat.setShowAsAction(item, MenuItemCompat.SHOW_AS_ACTION_ALWAYS);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) { 
       switch (item.getItemId()) {
           case 1001:
               // The menu refresh shows the overlay itself, because no swipe spinner is running.
               this.forceUpdate = true;
               showProgress();
               loadPortfolio();
               break;
           case 1004:
               confirmRemoveAll();
               break;
           case 1003:
               // Opens the dialog with no PortfolioRate, unlike the edit action, which passes the
               // selected row.
               showAddDialog();
               break;
           default:
       } 
       return super.onOptionsItemSelected(item); 
    }

    /**
     * A tap only asks the adapter to toggle the row at this position; no data is loaded or
     * changed.
     */
    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        // toggle
        adapter.toggle(position);
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, view, menuInfo);
        // Both items share a group id equal to the hash of this class's simple name, which
        // onContextItemSelected checks before acting.
        if (view.getId() == this.getListView().getId()) {
            menu.setHeaderTitle(getString(R.string.option));
            menu.add(getClass().getSimpleName().hashCode(), R.string.port_edit, 0, getString(R.string.port_edit));
            menu.add(getClass().getSimpleName().hashCode(), R.string.port_remove, 0, getString(R.string.port_remove));
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Check for correct menu
        if (item.getGroupId() == getClass().getSimpleName().hashCode()) {
            // Context items are offered to the activity's fragments until one returns true, so
            // items from other groups fall through with false.
            AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo)item.getMenuInfo();
            int menuItemId = item.getItemId();
            int listItemIndex = info.position;
            // Declared final so the undo listener can pass this same PortfolioRate back to
            // addPortfolio after it has been removed.
            final PortfolioRate rate = (PortfolioRate) getListView().getItemAtPosition(listItemIndex);

            if (menuItemId == R.string.port_remove) {
                // Removal is by the entry's id alone, and the reload that follows is skipped if a
                // loader is already running.
                RateDatabase.getInstance(getActivity()).removePortfolio(rate.getId());
                loadPortfolio();
                try {
                    Snackbar snack = Snackbar.make(getListView(),
                            getString(R.string.port_removed, BankNames.getDisplayName(getActivity(), rate.getBank()) + " - " + rate.getCurr() + " " + rate.getAmount() + "@" + rate.getPrice()),
                            Snackbar.LENGTH_SHORT)
                            .setAction(R.string.undo, new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    // Undo re-adds the whole captured entry, shows a longer
                                    // confirmation and reloads.
                                    RateDatabase.getInstance(getActivity()).addPortfolio(rate);
                                    Snackbar.make(getListView(), getString(R.string.port_restored), Snackbar.LENGTH_LONG).show();
                                    loadPortfolio();
                                }
                            });
                    snack.show();
                } catch(Exception e) {}
            } else if (menuItemId == R.string.port_edit) {
                // Edit opens the same dialog as add, but with the selected entry and this fragment
                // as target.
                AddPortfolioDialogFragment dialog = new AddPortfolioDialogFragment(rate);
                dialog.setTargetFragment(PortfolioFragment.this, 0);
                dialog.show(getFragmentManager(), "addPortfolioDialog");
            }

            // Returns true for any item in this group, even one without a branch, which stops
            // further dispatch.
            return true;
        }

        return false;
    }

    @Override
    public Loader<List<PortfolioRate>> onCreateLoader(int id, Bundle args) {
        // args carries the "update" flag from onActivityCreated or loadPortfolio.
        return new PortfolioRateLoader(getActivity(), args);
    }

    public void showPortfolio(Loader<List<PortfolioRate>> loader, List<PortfolioRate> result) {

        // The adapter is created and attached on the first result only; later results replace its
        // items through setItems.
        if (adapter == null) {
            adapter = new PortfolioRateAdapter(getActivity(), result);
            setListAdapter(adapter);
        } else {
            adapter.setItems(result);
        }

        hideProgress();

        // Stops the swipe spinner, whichever trigger started the load.
        swipeRefresh.setRefreshing(false);

        // The totals are recomputed from the full result list each time, not from the adapter.
        updateTotals(result);

        // The first result, when online, schedules one forced reload after 300 ms; that later
        // result finds firstLoad false, so the reload is not repeated.
        if (firstLoad && NetworkUtils.isNetworkAvailable(getActivity()))
            handler.postDelayed(new Runnable() {

                @Override
                public void run() {
                    showProgress();
                    forceUpdate = true;
                    loadPortfolio();
                }

            }, 300);

        // Cleared after the check, so an offline first result also prevents any later automatic
        // reload.
        firstLoad = false;
    }

    @Override
    public void onLoadFinished(Loader<List<PortfolioRate>> loader, List<PortfolioRate> data) {
        showPortfolio(loader, data);
    }

    @Override
    public void onLoaderReset(Loader<List<PortfolioRate>> loader) {
        // A reset leaves the adapter and totals as they are; only the overlay and spinner are
        // cleared.
        hideProgress();
        swipeRefresh.setRefreshing(false);
    }

    public void loadPortfolio() {
        // isAdded covers the delayed runnable and dialog callbacks arriving while detached;
        // hasRunningLoaders stops a restart while a load is busy.
        if (isAdded() && !getLoaderManager().hasRunningLoaders()) {
            Bundle args = new Bundle();
            args.putBoolean("update", forceUpdate);
            getLoaderManager().restartLoader(0, args, this);

            // This only warns; the restart above already happened without network.
            if (forceUpdate && !NetworkUtils.isNetworkAvailable(getActivity())) {
                Toast.makeText(getActivity(), getString(R.string.require_internet), Toast.LENGTH_SHORT).show();
            }
        }
        // Consumed even when the guard skipped the restart, so a request made during a running
        // load is dropped.
        forceUpdate = false;
    }

    /**
     * Sums cost and value over all entries. Profit is value minus cost per entry, summed, which
     * equals total value minus total cost. Example: entries costing 100 and worth 120, and costing
     * 100 and worth 130, give cost 200, value 250, profit 50 and change 50/200 = 0.25, shown as
     * "+25%" in green. An empty list gives zeros, "0%" and yellow.
     */
    private void updateTotals(List<PortfolioRate> data) {
        double cost = 0;
        double value = 0;
        double profit = 0;

        for (PortfolioRate rate: data) {
            cost += rate.getCost();
            value += rate.getValue();
            profit += rate.getValue() - rate.getCost();
        }

        totalCostView.setText(dollarFormat.format(cost));
        totalValueView.setText(dollarFormat.format(value));
        profitLossView.setText(signedDollarFormat.format(profit));

        // Zero cost is handled before the division, because profit / cost on doubles would produce
        // NaN or Infinity.
        if (cost == 0)
            changeView.setText("0%");
        else changeView.setText(percentFormat.format(profit / cost));

        // The colour follows the comparison of totals: a loss is red, a gain green, and break-even
        // yellow.
        if (cost > value) {
            profitLossView.setTextColor(Color.RED);
            changeView.setTextColor(Color.RED);
        } else if (cost < value) {
            profitLossView.setTextColor(0xff66FF00);  // light green
            changeView.setTextColor(0xff66FF00);
        } else {
            profitLossView.setTextColor(Color.YELLOW);
            changeView.setTextColor(Color.YELLOW);
        }
    }

    private void showAddDialog() {
        // The no-argument constructor opens the dialog for a new entry rather than an edit.
        AddPortfolioDialogFragment dialog = new AddPortfolioDialogFragment();
        dialog.setTargetFragment(PortfolioFragment.this, 0);
        dialog.show(getFragmentManager(), "addPortfolioDialog");
    }

    private void confirmRemoveAll() {
        // Only OK clears all portfolio entries through removeAllPortfolio and then reloads; Cancel
        // has no listener.
        new AlertDialog.Builder(getActivity())
                .setIcon(android.R.drawable.ic_menu_delete)
                .setTitle(R.string.fav_remove_all)
                .setMessage(R.string.fav_remove_all_confirm)
                .setPositiveButton (android.R.string.ok,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                RateDatabase.getInstance(getActivity()).removeAllPortfolio();
                                loadPortfolio();
                            }
                        }
                )
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }

    protected void showProgress() {
        // progressHolder is assigned in onCreateView, so these helpers need the view to exist.
        progressHolder.setVisibility(View.VISIBLE);
    }

    protected void hideProgress() {
        progressHolder.setVisibility(View.GONE);
    }

}
