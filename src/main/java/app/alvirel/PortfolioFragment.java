/*
 * Shows the user's saved portfolio entries in a list, with a summary of total cost, total value,
 * profit or loss and percentage change. Data comes from loader 0, a CurrencyListLoader that
 * loadData restarts with an "update" flag copied from refreshRequested. Each result reaches
 * onDataLoaded, which fills the adapter, hides both progress indicators and recomputes the totals.
 * Swipe, the refresh menu item and a delayed first-load task set refreshRequested before calling
 * loadData, and loadData then clears it, so only that one load passes update=true. Menu and
 * context items add, edit, remove or clear entries, and each change is followed by a reload.
 */
package app.alvirel;

import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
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

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.ListFragment;
import androidx.loader.app.LoaderManager;
import androidx.loader.app.LoaderManager.LoaderCallbacks;
import androidx.loader.content.Loader;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.zalrolia.hkrate.R;
import com.zalrolia.hkrate.model.PortfolioRate;
import com.google.android.material.snackbar.Snackbar;

import app.data.PortfolioRateAdapter;
import app.data.RateDatabase;
import app.loaders.CurrencyListLoader;
import app.util.CurrencyNames;
import app.util.DisplayUtils;

import java.text.DecimalFormat;
import java.util.List;

public class PortfolioFragment extends ListFragment implements LoaderCallbacks<List<PortfolioRate>>
{
    public View progressBar;

    public View emptyView;

    /**
     * Posts the delayed first-load refresh scheduled in onDataLoaded.
     */
    public final Handler handler = new Handler();

    /**
     * One-shot flag that loadData copies into the loader's "update" argument; it is cleared at the
     * end of every loadData call, even when no loader was started.
     */
    public boolean refreshRequested = false;

    /**
     * Stays true until the first onDataLoaded finishes, so the automatic follow-up refresh is
     * scheduled at most once per fragment instance.
     */
    public boolean firstLoad = true;

    public PortfolioRateAdapter adapter;

    public SwipeRefreshLayout swipeRefresh;

    public DecimalFormat currencyFormat;

    public DecimalFormat percentFormat;

    public DecimalFormat signedCurrencyFormat;

    public TextView totalCostView;

    public TextView totalValueView;

    public TextView profitLossView;

    public TextView changeView;

    public PortfolioFragment()
    {
        // Each pattern has separate positive and negative subpatterns, so the sign is always
        // printed: 0.125 gives "+12.5%", because the percent pattern multiplies by 100 and keeps
        // up to two fraction digits, and -3.5 gives "-$3.5".
        percentFormat = new DecimalFormat("+#,###,###.##%;-#,###,###.##%");
        signedCurrencyFormat = new DecimalFormat("+$#,###,###.##;-$#,###,###.##");
        currencyFormat = new DecimalFormat("$#,###,###.##");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.portfolio, container, false);
        progressBar = view.findViewById(R.id.progressBarHolder);
        emptyView = view.findViewById(R.id.noPortHolder);
        totalCostView = view.findViewById(R.id.total_cost);
        totalValueView = view.findViewById(R.id.total_value);
        profitLossView = view.findViewById(R.id.profit_loss);
        changeView = view.findViewById(R.id.change);
        swipeRefresh = view.findViewById(R.id.swipe_container);
        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener()
        {
            @Override
            public void onRefresh()
            {
                // The flag is set before loadData so that this load carries update=true; the swipe
                // spinner is stopped in onDataLoaded or onLoaderReset.
                refreshRequested = true;
                loadData();
            }
        });
        return view;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }

    public void addMenuItems(Menu menu)
    {
        // Ids 1003, 1004 and 1001 are matched in onOptionsItemSelected; the order values 0, 1 and
        // 2 place add, remove-all and refresh in that sequence.
        MenuItem item = menu.add(Menu.NONE, 1003, 0, R.string.port_add);
        item.setIcon(R.drawable.outline_savings_white_24);
        item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        item = menu.add(Menu.NONE, 1004, 1, R.string.fav_remove_all);
        item.setIcon(R.drawable.outline_delete_white_24);
        item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        item = menu.add(Menu.NONE, 1001, 2, R.string.refresh);
        item.setIcon(R.drawable.outline_refresh_white_24);
        item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
    {
        // Triggers a load every time the options menu is built; if a loader is already running,
        // this does nothing apart from clearing refreshRequested.
        loadData();

        addMenuItems(menu);

        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        switch (item.getItemId())
        {
            case 1001:
                refreshRequested = true;
                // Unlike a swipe, the menu refresh has no spinner of its own, so the progress
                // holder is shown here and hidden when the load finishes or resets.
                showProgress();
                loadData();
                break;
            case 1003:
                showAddDialog();
                break;
            case 1004:
                confirmRemoveAll();
                break;
            default:
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
    {
        super.onCreateContextMenu(menu, v, menuInfo);
        if (v.getId() == getListView().getId())
        {
            menu.setHeaderTitle(getString(R.string.option));
            // The group id is the hash of this class's simple name, and onContextItemSelected
            // checks it so that it ignores context items from menus it did not build; string
            // resource ids are reused as the item ids.
            menu.add(getClass().getSimpleName().hashCode(), R.string.port_edit, 0, getString(R.string.port_edit));
            menu.add(getClass().getSimpleName().hashCode(), R.string.port_remove, 0, getString(R.string.port_remove));
        }
    }

    @Override
    public boolean onContextItemSelected(final MenuItem item)
    {
        if (item.getGroupId() == getClass().getSimpleName().hashCode())
        {
            final AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
            int id = item.getItemId();
            switch (id)
            {
                case R.string.port_remove:
                    final int position = info.position;
                    // Kept final so that the undo listener can save the same object again after
                    // the database row is gone.
                    final PortfolioRate rate = (PortfolioRate) getListView().getItemAtPosition(position);
                    // The row is removed and the list reloaded before the snackbar is built, so
                    // the entry has already disappeared from the list when the undo offer appears.
                    RateDatabase.getInstance(getActivity()).removePortfolio(rate.getId());
                    loadData();
                    // Any exception while building or showing the snackbar is swallowed, so the
                    // removal stands without an undo offer.
                    try
                    {
                        // Undo saves the captured entry again under id -1, keeping its amount,
                        // price and currency.
                        Snackbar.make(getListView(), getString(R.string.port_removed,
                                CurrencyNames.getName(getActivity(), rate.getBank()) + " - " + rate.getCurr() + " "
                                + rate.getAmount() + "@" + rate.getPrice()), Snackbar.LENGTH_SHORT).setAction(R.string.undo,
                                new View.OnClickListener()
                                {
                            @Override
                            public void onClick(final View view)
                            {
                                rate.setId(-1);
                                RateDatabase.getInstance(getActivity()).savePortfolioRate(rate);
                                loadData();
                            }
                        }).show();
                    }
                    catch (Exception e)
                    {
                    }
                    break;
                case R.string.port_edit:
                    int pos = info.position;
                    PortfolioRate selecledPortfolio = (PortfolioRate) getListView().getItemAtPosition(pos);
                    // Editing opens the same dialog as adding, with the same tag, but prefilled
                    // with the selected entry; this fragment is set as its target.
                    AddPortfolioDialog dialog = new AddPortfolioDialog(selecledPortfolio);
                    dialog.setTargetFragment(this, 0);
                    dialog.show(getFragmentManager(), "addPortfolioDialog");
                    break;
                default:
                    break;
            }
            return true;
        }
        return false;
    }

    @Override
    public Loader onCreateLoader(final int id, final Bundle args)
    {
        // The args bundle carries the "update" flag set by loadData or onViewCreated.
        return new CurrencyListLoader(getActivity(), args);
    }

    @Override
    public void onLoadFinished(final Loader<List<PortfolioRate>> loader, final List<PortfolioRate> data)
    {
        onDataLoaded(loader, data);
    }

    @Override
    public void onLoaderReset(final Loader<List<PortfolioRate>> loader)
    {
        hideProgress();
        // A reset clears both indicators, because a refresh may have shown either the progress
        // holder or the swipe spinner.
        swipeRefresh.setRefreshing(false);
    }

    public void onDataLoaded(final Loader<List<PortfolioRate>> loader, final List<PortfolioRate> data)
    {
        // data must not be null here; an empty list shows the no-portfolio view instead of rows.
        if (data.size() == 0)
        {
            emptyView.setVisibility(View.VISIBLE);
        }
        else
        {
            emptyView.setVisibility(View.GONE);
        }
        // The adapter is created on the first result and reused for every later result, which is
        // handed to addAll.
        if (adapter == null)
        {
            adapter = new PortfolioRateAdapter(getActivity(), data);
            setListAdapter(adapter);
        }
        else
        {
            adapter.addAll(data);
        }
        hideProgress();
        swipeRefresh.setRefreshing(false);
        updateTotals(data);
        // Only after the first result, and only when online, a second load with update=true is
        // started 300 ms later. firstLoad is cleared regardless, so an offline first load never
        // schedules this refresh.
        if (firstLoad && DisplayUtils.isOnline(getActivity()))
        {
            handler.postDelayed(new Runnable()
            {
                @Override
                public void run()
                {
                    refreshRequested = true;
                    loadData();
                }
            }, 300);
        }
        firstLoad = false;
    }

    public void loadData()
    {
        // Requests made while any loader is running are dropped, not queued; refreshRequested is
        // still cleared below, so an update asked for during a running load is not carried over.
        if (isAdded() && !LoaderManager.getInstance(this).hasRunningLoaders())
        {
            Bundle args = new Bundle();
            args.putBoolean("update", refreshRequested);
            // restartLoader discards any existing loader 0 so that the new "update" argument takes
            // effect, whereas initLoader in onViewCreated would reuse it.
            LoaderManager.getInstance(this).restartLoader(0, args, this);
            // The warning does not stop the load, which has already been restarted with
            // update=true.
            if (refreshRequested && !DisplayUtils.isOnline(getActivity()))
            {
                Toast.makeText(getActivity(), R.string.require_internet, Toast.LENGTH_SHORT).show();
            }
        }
        refreshRequested = false;
    }

    public final void showAddDialog()
    {
        AddPortfolioDialog dialog = new AddPortfolioDialog();
        dialog.setTargetFragment(this, 0);
        dialog.show(getFragmentManager(), "addPortfolioDialog");
    }

    public final void confirmRemoveAll()
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        builder.setIcon(android.R.drawable.ic_menu_delete).setTitle(R.string.fav_remove_all)
                .setMessage(R.string.fav_remove_all_confirm).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(final DialogInterface dialog, final int witch)
            {
                // The portfolio is cleared only from the OK button; the cancel button has no
                // listener and only dismisses the dialog.
                RateDatabase.getInstance(getActivity()).clearPortfolio();
                loadData();
            }
        }).setNegativeButton(android.R.string.cancel, null).show();
    }

    @Override
    public void onViewCreated(final View view, final Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);
        // Registration lets a long press on a row build the menu in onCreateContextMenu.
        this.registerForContextMenu(this.getListView());
        Bundle args = new Bundle();
        args.putBoolean("update", refreshRequested);
        // initLoader reuses an existing loader 0 and its last result, for example when the view is
        // recreated; otherwise it creates one with update=false unless a refresh was already
        // requested.
        LoaderManager.getInstance(this).initLoader(0, args, this);
    }

    public void showProgress()
    {
        progressBar.setVisibility(View.VISIBLE);
    }

    public void hideProgress()
    {
        progressBar.setVisibility(View.GONE);
    }

    @Override
    public void onListItemClick(final ListView l, final View v, final int position, final long id)
    {
        // A tap only toggles the row's expanded state in the adapter; editing and removal go
        // through the long-press menu.
        this.adapter.toggleExpanded(position);
    }

    @Override
    public void onResume()
    {
        // Reloads on every resume so that changes saved elsewhere, such as from the add dialog,
        // are shown.
        loadData();
        super.onResume();
    }

    public final void updateTotals(List<PortfolioRate> data)
    {
        // Example: one entry with cost 1000 and value 1100 gives profit +100, shown as "+$100",
        // and change 0.1, shown as "+10%", both coloured green.
        double totalCost = 0;
        double totalValue = 0;
        double profitLoss = 0;
        for (PortfolioRate rate : data)
        {
            totalCost = totalCost + rate.getCost();
            totalValue = totalValue + rate.getValue();
            profitLoss = profitLoss + (rate.getValue() - rate.getCost());
        }
        totalCostView.setText(currencyFormat.format(totalCost));
        totalValueView.setText(currencyFormat.format(totalValue));
        profitLossView.setText(signedCurrencyFormat.format(profitLoss));
        // A zero total cost, including an empty portfolio, shows "0%" instead of dividing by zero,
        // which would give Infinity or NaN.
        if (totalCost == 0)
        {
            changeView.setText("0%");
        }
        else
        {
            changeView.setText(percentFormat.format(profitLoss / totalCost));
        }
        // Red marks a loss, 0xFF66FF00 (opaque yellow-green) a gain, and yellow an exact
        // break-even.
        if (totalCost > totalValue)
        {
            profitLossView.setTextColor(Color.RED);
            changeView.setTextColor(Color.RED);
        }
        else if (totalCost < totalValue)
        {
            profitLossView.setTextColor(0xFF66FF00);
            changeView.setTextColor(0xFF66FF00);
        }
        else
        {
            profitLossView.setTextColor(Color.YELLOW);
            changeView.setTextColor(Color.YELLOW);
        }
    }
}
