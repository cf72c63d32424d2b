/*
 * Shows the user's favourite rates in a list fed by loader 0, and lets the user refresh them, open
 * one, remove one with undo, or remove them all. Swipe, the refresh menu item, resume,
 * options-menu creation, removal, undo and remove-all each end in loadFavorites. loadFavorites
 * restarts the loader only when the fragment is attached and no loader is running. The forceUpdate
 * field is the state these triggers share with loadFavorites: a trigger sets it, and loadFavorites
 * copies it into the loader arguments and then clears it. After the first result, a forced reload
 * is scheduled 300 ms later if the network is available.
 */
package app.alvirel;

import android.content.DialogInterface;
import android.content.Intent;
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
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.view.MenuItemCompat;
import androidx.fragment.app.ListFragment;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.zalrolia.hkrate.R;
import com.zalrolia.hkrate.RateDetailsActivity;
import com.zalrolia.hkrate.model.FavoriteRate;
import com.zalrolia.hkrate.model.Rate;
import com.google.android.material.snackbar.Snackbar;

import app.data.FavoriteAdapter;
import app.data.RateDatabase;
import app.loaders.BankListLoader;
import app.util.CurrencyNames;
import app.util.DisplayUtils;

import java.util.List;

/**
 * Lists favourite rates through loader id 0. Every load passes forceUpdate to BankListLoader
 * as the "update" argument.
 */
public class FavoriteFragment extends ListFragment implements LoaderManager.LoaderCallbacks<List<FavoriteRate>> {

    /**
     * Overlay toggled by showProgress and hideProgress; it is hidden again whenever a load
     * finishes or the loader resets.
     */
    private View progressHolder;
    protected SwipeRefreshLayout swipeRefresh;
    protected FavoriteAdapter adapter;

    /**
     * Posts the delayed forced reload that showFavorites schedules after the first result.
     */
    private final Handler handler = new Handler();

    /**
     * One-shot request flag: loadFavorites clears it whether or not it restarted the loader, so a
     * request made while a loader is busy is not carried over to a later load.
     */
    protected boolean forceUpdate = false;
    /**
     * Stays true only until the first showFavorites call, which is the only call that can schedule
     * the automatic forced reload.
     */
    protected boolean firstLoad = true;

	@Override
	public void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
        // Without this call, onCreateOptionsMenu and onOptionsItemSelected are not invoked for
        // this fragment.
        setHasOptionsMenu(true);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.favorite, container, false);
		progressHolder = view.findViewById(R.id.progressBarHolder);
	    swipeRefresh = view.findViewById(R.id.swipe_container);
	    // A swipe sets the flag before loading so that this load asks for an update; the progress
	    // overlay is not shown because the swipe spinner is already visible, and showFavorites or
	    // onLoaderReset stops the spinner.
	    swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener(){

            @Override
            public void onRefresh() {
                forceUpdate = true;
                loadFavorites();
            }
	        
	    });
		return view;
	}

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Registering the list makes a long press on a row call onCreateContextMenu with the list
        // view.
        registerForContextMenu(getListView());

        // initLoader reuses an existing loader 0 and its last result, and in that case these
        // arguments are ignored; only restartLoader in loadFavorites applies new arguments.
        Bundle args = new Bundle();
        // On a newly created fragment forceUpdate is still false here, so the first load is
        // unforced; the forced load follows from showFavorites.
        args.putBoolean("update", forceUpdate);

        // 활성화되어 있는 로더가 없으면 로더를 초기화
        getLoaderManager().initLoader(0, args, this);
    }
    
    @Override
    public void onCreateOptionsMenu (Menu menu, MenuInflater inflater) {
        // Each creation of the options menu also requests data; the running-loader check in
        // loadFavorites stops this from restarting the load begun in onActivityCreated.
        loadFavorites();
        addMenuItems(menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public void onResume() {
        // forceUpdate is false at this point, because each place that sets it calls loadFavorites
        // straight after, so this reload is unforced.
        loadFavorites();
        super.onResume();
    }

    /**
     * IDs 1004 and 1001 are the values that onOptionsItemSelected switches on; with Menu.NONE
     * being 0, the orders 0 and 1 put remove-all before refresh.
     */
    protected void addMenuItems(Menu menu) {
        MenuItem item;
        item = menu.add(Menu.NONE, 1004, Menu.NONE, R.string.fav_remove_all)
                .setIcon(R.drawable.ic_menu_delete);
        MenuItemCompat.setShowAsAction(item, MenuItemCompat.SHOW_AS_ACTION_ALWAYS);
        item = menu.add(Menu.NONE, 1001, 1, R.string.refresh)
                .setIcon(R.drawable.ic_menu_refresh);
        MenuItemCompat.setShowAsAction(item, MenuItemCompat.SHOW_AS_ACTION_ALWAYS);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) { 
       switch (item.getItemId()) {
           case 1001:
               // Unlike a swipe, the menu refresh shows the overlay itself, because no spinner is
               // running.
               this.forceUpdate = true;
               showProgress();
               loadFavorites();
               break;
           case 1004:
               confirmRemoveAll();
               break;
           default:
       } 
       // The result comes from the superclass for every item, including the two handled above.
       return super.onOptionsItemSelected(item); 
    }
    
    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        // The tapped FavoriteRate is converted to a Rate for the "rate" extra, and its ttCash goes
        // separately under "ttcash".
        FavoriteRate fr = (FavoriteRate)l.getItemAtPosition(position);
        Rate r = new Rate(fr);
        Intent intent = new Intent();
        intent = intent.setClass(getActivity(), RateDetailsActivity.class);
        intent.putExtra("rate", r);
        intent.putExtra("ttcash", fr.getTtCash());
        startActivity(intent); 
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, view, menuInfo);
        // The item is added only for the list view. Its group id is the hash of this class's
        // simple name, which onContextItemSelected checks.
        if (view.getId() == this.getListView().getId()) {
            menu.setHeaderTitle(getString(R.string.option));
            menu.add(getClass().getSimpleName().hashCode(), R.string.fav_remove, 0, getString(R.string.fav_remove));
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Check for correct menu
        if (item.getGroupId() == getClass().getSimpleName().hashCode()) {
            // A context item is offered to the activity's fragments until one returns true, so the
            // group check lets items from other fragments pass through with false; info.position
            // is the row that was long-pressed.
            AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo)item.getMenuInfo();
            int itemId = item.getItemId();
            int listItemIndex = info.position;
            // Declared final so the undo listener can put back the same currency, bank and ttCash
            // after the row has been deleted.
            final FavoriteRate rate = (FavoriteRate) getListView().getItemAtPosition(listItemIndex);

            if (itemId == R.string.fav_remove) {
                // The favourite is deleted by currency, bank and ttCash together; the reload is
                // skipped if a loader is already running.
                RateDatabase.getInstance(getActivity())
                        .removeFavorite(rate.getCurr(), rate.getBank(), rate.getTtCash());
                loadFavorites();
                try {
                    Snackbar snack = Snackbar.make(getListView(),
                            getString(R.string.fav_removed, CurrencyNames.getDisplayName(getActivity(), rate.getBank()) + " - " + rate.getCurr()),
                            Snackbar.LENGTH_SHORT)
                            .setAction(R.string.undo, new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    // Undo writes the same three keys back and then reloads so the
                                    // row reappears.
                                    RateDatabase.getInstance(getActivity())
                                            .addFavorite(rate.getCurr(), rate.getBank(), rate.getTtCash());
                                    Snackbar.make(getListView(), getString(R.string.fav_restored), Snackbar.LENGTH_LONG).show();
                                    loadFavorites();
                                }
                            });
                    snack.show();
                } catch(Exception e) {}
            }

            // Returns true for any item in this group, which ends dispatch to other fragments.
            return true;
        }

        return false;
    }

    @Override
    public Loader onCreateLoader(int id, Bundle args) {
        // args holds the "update" flag, built either in onActivityCreated or in loadFavorites.
        return new BankListLoader(getActivity(), args);
    }

    @Override
    public void onLoadFinished(Loader<List<FavoriteRate>> loader, List<FavoriteRate> data) {
        showFavorites(loader, data);
    }
    
    public void showFavorites(Loader<List<FavoriteRate>> loader, List<FavoriteRate> result) {
        
        // The adapter is created and attached once, on the first result; later results are passed
        // to that same adapter through addAll.
        if (adapter == null) {
            adapter = new FavoriteAdapter(getActivity(), result);
            setListAdapter(adapter);
        } else {
            adapter.addAll(result);
        }

        hideProgress();
        // Stops the swipe spinner, whichever trigger started the load.
        swipeRefresh.setRefreshing(false);

        // Trace: the first result arrives with firstLoad true and the network up, so after 300 ms
        // the overlay shows, forceUpdate becomes true and loadFavorites restarts the loader with
        // update true. That second result finds firstLoad false, so nothing more is scheduled.
        if (firstLoad && DisplayUtils.isNetworkAvailable(getActivity()))
            handler.postDelayed(new Runnable() {

                @Override
                public void run() {
                    showProgress();
                    forceUpdate = true;
                    loadFavorites();
                }

            }, 300);

        // Cleared after the check above, so the delayed reload is scheduled at most once per
        // fragment instance, whether or not the network was available.
        firstLoad = false;
    }

    @Override
    public void onLoaderReset(Loader<List<FavoriteRate>> loader) {
        // A reset leaves the adapter as it is; only the overlay and the spinner are cleared.
        hideProgress();
        swipeRefresh.setRefreshing(false);
    }

    protected void loadFavorites() {
        // isAdded covers calls that arrive while the fragment is detached, such as the delayed
        // runnable or undo; hasRunningLoaders skips the restart while any loader of this fragment
        // is busy.
        if (isAdded() && !getLoaderManager().hasRunningLoaders()) {
            Bundle args = new Bundle();
            args.putBoolean("update", forceUpdate);
            // restartLoader replaces loader 0 with a new one that onCreateLoader builds from these
            // arguments.
            getLoaderManager().restartLoader(0, args, this);

            // The toast is only a warning; the restart above has already gone ahead without
            // network.
            if (forceUpdate && !DisplayUtils.isNetworkAvailable(getActivity())) {
                Toast.makeText(getActivity(), getString(R.string.require_internet), Toast.LENGTH_SHORT).show();
            }
        }
        // Reset outside the if, so the flag is consumed even when no restart happened.
        forceUpdate = false;
    }

    private void confirmRemoveAll() {
        // Cancel has no listener, so only OK clears the favourites and reloads.
        new AlertDialog.Builder(getActivity())
                .setIcon(android.R.drawable.ic_menu_delete)
                .setTitle(R.string.fav_remove_all)
                .setMessage(R.string.fav_remove_all_confirm)
                .setPositiveButton (android.R.string.ok,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                RateDatabase.getInstance(getActivity()).clearFavorites();
                                loadFavorites();
                            }
                        }
                )
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }

    protected void showProgress() {
        // progressHolder is assigned in onCreateView, so these helpers need the view to have been
        // created.
        progressHolder.setVisibility(View.VISIBLE);
    }

    protected void hideProgress() {
        progressHolder.setVisibility(View.GONE);
    }

}
