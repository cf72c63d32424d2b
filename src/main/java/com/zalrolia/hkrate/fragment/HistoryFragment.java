/*
 * Lists past prices for one bank, currency and ttcash combination, and turns a tapped row into a
 * prefilled portfolio dialog. onCreate reads the "rate" and "ttcash" arguments, onActivityCreated
 * passes them to the loader as strings, and onListItemClick reuses them to fill a PortfolioRate.
 * The overlay is shown when the loader is created and hidden when data arrives or the loader
 * resets.
 */
package com.zalrolia.hkrate.fragment;

import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.Toast;

import com.zalrolia.hkrate.R;
import com.zalrolia.hkrate.adapter.HistoryRateAdapter;
import com.zalrolia.hkrate.loader.HistoryRateLoader;
import com.zalrolia.hkrate.model.HistoryRate;
import com.zalrolia.hkrate.model.PortfolioRate;
import com.zalrolia.hkrate.model.Rate;
import com.zalrolia.util.NetworkUtils;

import java.util.Calendar;
import java.util.List;

public class HistoryFragment extends ListFragment implements LoaderManager.LoaderCallbacks<List<HistoryRate>> {
	
    private Rate rate;
    private String ttCash;
    
	private View progressHolder;
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Read in onCreate so that rate exists before onActivityCreated builds the loader
        // arguments; a missing "rate" makes that step fail.
        ttCash = getArguments().getString("ttcash");
        rate = getArguments().getParcelable("rate");
    }

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.history, container, false);
		progressHolder = view.findViewById(R.id.progressBarHolder);
		return view;
	}

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        Bundle args = new Bundle();
        args.putString("bank", rate.getBank());
        args.putString("curr", rate.getCurr());
        args.putString("ttcash", ttCash);

        // 활성화되어 있는 로더가 없으면 로더를 초기화
        getLoaderManager().initLoader(0, args, this);
    }
    
    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        // Only the row's price and date are used; currency, bank and ttCash come from the
        // fragment's own arguments.
        HistoryRate item = (HistoryRate) l.getItemAtPosition(position);

        PortfolioRate rate = new PortfolioRate();
        rate.setCurr(this.rate.getCurr());
        rate.setBank(this.rate.getBank());
        rate.setTtCash(ttCash);
        rate.setPrice(item.getPrice());

        // The date must have three numeric parts separated by dashes, year first; otherwise
        // parsing or indexing throws. The middle part is a 1-based month, so 3 becomes Calendar
        // month 2, because Calendar months start at 0.
        String[] date = item.getDate().split("-");
        // getInstance starts from the current moment and set changes only the year, month and day,
        // so the hour, minute and second of the stored time are those of the tap.
        Calendar calendar = Calendar.getInstance();
        calendar.set(Integer.parseInt(date[0]), Integer.parseInt(date[1])-1, Integer.parseInt(date[2]));
        rate.setTime(calendar.getTime());

        AddPortfolioDialogFragment dialog = new AddPortfolioDialogFragment(rate);
        // Links the dialog to this fragment with request code 0 before showing it under the tag
        // "addPortfolioDialog".
        dialog.setTargetFragment(this, 0);
        dialog.show(getFragmentManager(), "addPortfolioDialog");
    }

    @Override
    public Loader<List<HistoryRate>> onCreateLoader(int id, Bundle args) {
        showProgress();
        return new HistoryRateLoader(getActivity(), args);
    }

    public void showHistory(Loader<List<HistoryRate>> loader, List<HistoryRate> result) {

        // An empty result triggers the toast only when the network is down; with network, an empty
        // list is shown without a warning.
        if (result.size() == 0 && !NetworkUtils.isNetworkAvailable(getActivity())) {
            Toast.makeText(getActivity(), getString(R.string.require_internet), Toast.LENGTH_SHORT).show();
        }

        // A new adapter replaces the list's adapter on each result, and the currency is passed to
        // it along with the rows.
        HistoryRateAdapter adapter = new HistoryRateAdapter(getActivity(), result, rate.getCurr());
        setListAdapter(adapter);

        hideProgress();
    }

    @Override
    public void onLoadFinished(Loader<List<HistoryRate>> loader, List<HistoryRate> data) {
        showHistory(loader, data);
    }

    @Override
    public void onLoaderReset(Loader<List<HistoryRate>> loader) {
        hideProgress();
    }

    protected void showProgress() {
        progressHolder.setVisibility(View.VISIBLE);
    }

    protected void hideProgress() {
        progressHolder.setVisibility(View.GONE);
    }
}
