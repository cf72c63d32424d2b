/*
 * Drives a rate list screen. onCreateView builds the spinner, the tt/cash radio group and the
 * sortable headers from state the subclass set in onCreate. onActivityCreated starts loader 0 with
 * the code, the tt/cash side and an update flag. The listener classes write selectedCode, ttCash
 * and forceUpdate directly and call refresh, which restarts the same loader with those values. The
 * subclass's onCreateLoader disables the controls, and finishLoad or onLoaderReset enables them
 * again. After the first load, one auto refresh follows unless the stored dbversion is below 6.
 */
package app.alvirel;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.view.MenuItemCompat;
import androidx.fragment.app.ListFragment;
import androidx.loader.app.LoaderManager.LoaderCallbacks;
import androidx.loader.content.Loader;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.zalrolia.hkrate.R;
import com.zalrolia.hkrate.RateDetailsActivity;
import com.zalrolia.hkrate.model.CurrencyItem;
import com.zalrolia.hkrate.model.PortfolioRate;
import com.zalrolia.hkrate.model.Rate;
import com.google.android.material.snackbar.Snackbar;
import com.google.firebase.analytics.FirebaseAnalytics;

import app.data.RateAdapter;
import app.data.RateDatabase;
import app.data.SpinnerAdapter;
import app.loaders.GroupRateLoader;
import app.util.CurrencyNames;
import app.util.DisplayUtils;

import java.util.List;

/**
 * Shared list screen for rates. Subclasses must set rates, currencyCodes, selectedCode, ttCash and sortMode in
 * onCreate, because onCreateView reads them.
 */
public abstract class BaseRateFragment extends ListFragment
        implements LoaderCallbacks {

    protected RateDatabase rateDatabase;
	protected SharedPreferences prefs;
    protected RateAdapter adapter;

    /**
     * Bound to the looper of the thread that constructs the fragment; finishLoad posts the auto
     * refresh through it.
     */
    private final Handler handler = new Handler();
    private View progressHolder;
    protected SwipeRefreshLayout swipeContainer;

    protected List<CurrencyItem> rates;
	protected String[] currencyCodes;
	protected String selectedCode;
    protected String ttCash;
    protected GroupRateLoader.RateGroup sortMode = GroupRateLoader.RateGroup.CURR;

    /**
     * One-shot flag: set by the refresh triggers, passed to the loader as "update", then cleared
     * by onActivityCreated and by refresh.
     */
    protected boolean forceUpdate = false;
    /**
     * True until the first finishLoad, so at most one AutoRefreshRunnable is ever scheduled.
     */
    protected boolean autoRefresh = true;

    @Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        rateDatabase = RateDatabase.getInstance(getActivity());
        // Every fragment uses this same preferences file, including the dbversion check below.
        prefs = getActivity().getSharedPreferences("HKRPrefsFile", Context.MODE_PRIVATE);

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.base, container, false);
        progressHolder = v.findViewById(R.id.progressBarHolder);
        swipeContainer = v.findViewById(R.id.swipe_container);
        // A pull on the list goes through RefreshListener, which forces an update.
        swipeContainer.setOnRefreshListener(new RefreshListener(this));

		//setup currency/bank spinner
		Spinner spinner = v.findViewById(R.id.spinner);
		// Built from rates, so the subclass must have filled that list before the view is created.
		SpinnerAdapter spinnerAdapter = new SpinnerAdapter(getActivity(), rates, sortMode);
        spinner.setAdapter(spinnerAdapter);
        int index = 0;
        // Index stays 0 when the saved code is not in currencyCodes.
        for (int i = 0; i < currencyCodes.length; i++) {
        	if (currencyCodes[i].equals(selectedCode)) {
        		index = i;
        		break;
        	}
        }
        // SpinnerItemListener maps a position back through currencyCodes, so the spinner items
        // must be in the same order as that array.
        spinner.setSelection(index);
        spinner.setOnItemSelectedListener(new SpinnerItemListener(this));

        //setup cash/tt button
        RadioGroup group = v.findViewById(R.id.tt_cash_group);
        // Checked before the group listener is attached, so restoring the saved side triggers no
        // refresh. Any other ttCash value leaves both buttons as the layout declares them.
        if ("tt".equals(ttCash)) {
            RadioButton button = v.findViewById(R.id.tt_button);
            button.setChecked(true);
        }
        else if ("cash".equals(ttCash)) {
            RadioButton button = v.findViewById(R.id.cash_button);
            button.setChecked(true);
        }
        group.setOnCheckedChangeListener(new TtCashGroupListener(this));

        //set buy/sell header
        if (sortMode == GroupRateLoader.RateGroup.CURR) {
	        TextView buyHeader = v.findViewById(R.id.buyHeader);
	        TextView sellHeader = v.findViewById(R.id.sellHeader);
	        buyHeader.setText(Html.fromHtml("<u>" + getActivity().getString(R.string.buy) +"</u>"));
	        sellHeader.setText(Html.fromHtml("<u>" + getActivity().getString(R.string.sell) + "</u>"));
	        buyHeader.setOnClickListener(new BuyHeaderListener(this));
	        sellHeader.setOnClickListener(new SellHeaderListener(this));
        }
        return v;
	}

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        registerForContextMenu(getListView());

        SharedPreferences sf = getActivity().getSharedPreferences("HKRPrefsFile", Context.MODE_PRIVATE);
        int ver = sf.getInt("dbversion", 0);

        // Stored data older than version 6 forces a full update on the first load and skips the
        // follow-up auto refresh. finishLoad then records version 6.
        if (ver < 6) {
            //reset data
            forceUpdate = true;
            autoRefresh = false;
        }

        // Loader id 0 is shared with refresh, which restarts it. initLoader reuses an existing
        // loader 0 instead of starting a new one.
        Bundle arg = new Bundle();
        arg.putString("code", selectedCode);
        arg.putString("ttcash", ttCash);
        arg.putBoolean("update", forceUpdate);
        getLoaderManager().initLoader(0, arg, this);
        // Cleared so that later loads do not force an update unless asked.
        forceUpdate = false;
    }

    @Override
    public void onListItemClick (ListView l, View v, int position, long id) {
    	// The list rows are Rate objects; the cast is what lets the row travel to the details
    	// screen.
    	Rate rate = (Rate)l.getItemAtPosition(position);
    	Intent intent = new Intent().setClass(getActivity(), RateDetailsActivity.class);
    	// Rate goes into the intent as an extra, so it is Parcelable or Serializable.
    	intent.putExtra("rate", rate);
        intent.putExtra("ttcash", ttCash);

    	startActivity(intent);
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        if (v.getId() == getListView().getId()) {
            menu.setHeaderTitle(getString(R.string.option));
            // The group id is the class-name hash, so onContextItemSelected can ignore items from
            // menus built by other fragments.
            menu.add(getClass().getSimpleName().hashCode(), R.string.fav_add, 0, getString(R.string.fav_add));
            menu.add(getClass().getSimpleName().hashCode(), R.string.port_add, 0, getString(R.string.port_add));
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Returning false lets another fragment handle the item.
        if (item.getGroupId() != this.getClass().getSimpleName().hashCode())
            return false;

        // The menu is only built for the list view, so the menu info is the AdapterContextMenuInfo
        // of the long-pressed row.
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo)item.getMenuInfo();
        final int itemId = item.getItemId();
        final int pos = info.position;

        Rate rate = (Rate)getListView().getItemAtPosition(pos);
        if (itemId == R.string.fav_add) {
            Bundle bundle = new Bundle();
            // Logged as bank and currency joined by a hyphen, e.g. bank "X" and currency "USD"
            // give "X-USD".
            bundle.putString("RATE", rate.getBank() + "-" + rate.getCurr());
            FirebaseAnalytics.getInstance(getActivity()).logEvent("FAVORITE", bundle);
            // The favorite is stored with the tt/cash side shown at the time.
            rateDatabase.addFavorite(rate.getCurr(), rate.getBank(), ttCash);
            // Snackbar failures are ignored; the favorite is already saved.
            try {
                Snackbar.make(swipeContainer, getString(R.string.fav_added, CurrencyNames.getDisplayName(getActivity(), rate.getBank()) +
                        " - " + rate.getCurr()), Snackbar.LENGTH_SHORT).show();
            } catch (Exception e) {
            }
        }
        else if (itemId == R.string.port_add) {
            PortfolioRate portfolioRate = new PortfolioRate();
            portfolioRate.setCurr(rate.getCurr());
            portfolioRate.setBank(rate.getBank());
            portfolioRate.setTtCash(ttCash);
            // The dialog is preset with this row's currency and bank and the current tt/cash
            // choice.
            AddPortfolioDialog dialog = new AddPortfolioDialog(portfolioRate);
            dialog.setTargetFragment(this, 0);
            dialog.show(getFragmentManager(), "addPortfolioDialog");
        }
        // Returns true for any item in this fragment's group, even an id it does not handle.
        return true;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onCreateOptionsMenu(Menu optMenu, MenuInflater inflater) {
        addRefreshMenu(optMenu);
        super.onCreateOptionsMenu(optMenu, inflater);
    }

    protected void addRefreshMenu(Menu menu) {
        // Id 1001 is matched in onOptionsItemSelected.
        MenuItem item = menu.add(Menu.NONE, 1001, 0, R.string.refresh).setIcon(R.drawable.ic_menu_refresh);
        // Always shown in the action bar, never moved to the overflow.
        MenuItemCompat.setShowAsAction(item, MenuItemCompat.SHOW_AS_ACTION_ALWAYS);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case 1001:
                forceUpdate = true;
                refresh();
                break;
        }
        // Falls through to super even after handling 1001, so the return value is always super's.
        return super.onOptionsItemSelected(item);
    }

    protected void refresh() {
        // Skipped when detached or while a load runs. forceUpdate is still cleared below, so a
        // skipped forced refresh is dropped.
        if (isAdded() && !getLoaderManager().hasRunningLoaders()) {
            showProgress();
            Bundle arg = new Bundle();
            arg.putString("code", selectedCode);
            arg.putString("ttcash", ttCash);
            arg.putBoolean("update", forceUpdate);
            // restartLoader starts loader 0 again with the new arguments. The subclass's
            // onCreateLoader then disables the controls until finishLoad.
            getLoaderManager().restartLoader(0, arg, this);
            // The load is restarted even without a connection; the toast only warns.
            if (forceUpdate && !DisplayUtils.isConnected(getActivity())) {
                Toast.makeText(getActivity(), getString(R.string.require_internet), Toast.LENGTH_SHORT).show();
            }
        }
        forceUpdate = false;
    }

    /**
     * Runs after every load. It re-enables controls, marks dbversion 6, and schedules at most one
     * auto refresh.
     */
    public void finishLoad() {
        // The view can be null when a load finishes after it was destroyed.
        if (getView() != null) {
            getView().findViewById(R.id.spinner).setEnabled(true);
            getView().findViewById(R.id.cash_button).setEnabled(true);
            getView().findViewById(R.id.tt_button).setEnabled(true);
        }

        SharedPreferences sf = getActivity().getSharedPreferences("HKRPrefsFile", Context.MODE_PRIVATE);
        final SharedPreferences.Editor editor = sf.edit();
        // Written after every load. Only loads that start while the stored value is below 6 take
        // the forced, no-auto-refresh path in onActivityCreated.
        editor.putInt("dbversion", 6);
        editor.apply();

        hideProgress();
        // Stops the swipe indicator whether or not the load came from a swipe.
        swipeContainer.setRefreshing(false);
        // Example: on a first load with stored dbversion 5, onActivityCreated set autoRefresh
        // false, so nothing is posted. With dbversion 6 and a connection, one forced refresh runs
        // 300 ms later.
        if (autoRefresh && DisplayUtils.isConnected(getActivity())) {
            // Only after the first load, and only when connected, with a 300 ms delay.
            handler.postDelayed(new AutoRefreshRunnable(this), 300L);
        }
        // Cleared whether or not a refresh was scheduled.
        autoRefresh = false;
    }

    @Override
    public void onLoaderReset(Loader loader) {
        // The view can be gone when the loader resets.
        if (getView() != null) {
            getView().findViewById(R.id.spinner).setEnabled(true);
            getView().findViewById(R.id.cash_button).setEnabled(true);
            getView().findViewById(R.id.tt_button).setEnabled(true);
        }
        hideProgress();
        swipeContainer.setRefreshing(false);
    }

    /**
     * Does nothing before the first load has created the adapter.
     */
    public void sortByBuy() {
        if (adapter != null) {
            // BuySorter reads ttCash at compare time, so the rows are ordered by the side shown
            // now.
            adapter.sort(new BuySorter(this));
            adapter.notifyDataSetChanged();
        }
    }
    
    public void sortBySell() {
    	if (adapter != null) {
            adapter.sort(new SellSorter(this));
            adapter.notifyDataSetChanged();
	    }
    }

    public String getTtCash() {
        return ttCash;
    }

    public GroupRateLoader.RateGroup getSortMode() {
        return sortMode;
    }

    /**
     * progressHolder is set in onCreateView, so these two methods must not run before the view
     * exists.
     */
    protected void showProgress() {
        progressHolder.setVisibility(View.VISIBLE);
    }

    protected void hideProgress() {
        progressHolder.setVisibility(View.GONE);
    }
}
