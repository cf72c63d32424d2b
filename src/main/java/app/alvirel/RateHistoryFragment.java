/*
 * Lists the rate history for one bank and currency, and lets a tapped day prefill a new portfolio
 * entry. onCreate reads the "rate" and "ttcash" arguments, and onViewCreated starts loader 0, a
 * RateHistoryLoader, with bank, currency and ttcash but no day count. Each result replaces the
 * list adapter. A row tap builds a PortfolioRate from that day's sell price and date and opens
 * AddPortfolioDialog with this fragment as its target.
 */
package app.alvirel;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.Toast;

import androidx.fragment.app.ListFragment;
import androidx.loader.app.LoaderManager;
import androidx.loader.app.LoaderManager.LoaderCallbacks;
import androidx.loader.content.Loader;

import com.zalrolia.hkrate.R;
import com.zalrolia.hkrate.model.PortfolioRate;
import com.zalrolia.hkrate.model.Rate;

import app.data.HistoryRateAdapter;
import app.loaders.RateHistoryLoader;
import com.zalrolia.hkrate.model.HistoryRate;
import app.util.DisplayUtils;

import java.util.Calendar;
import java.util.List;

public class RateHistoryFragment extends ListFragment implements LoaderCallbacks<List<HistoryRate>>
{
    public Rate rate;

    public String ttCash;

    public View progressBar;

    public RateHistoryFragment()
    {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.history, container, false);

        progressBar = view.findViewById(R.id.progressBarHolder);

        return view;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        ttCash = getArguments().getString("ttcash");
        rate = getArguments().getParcelable("rate");
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);
        Bundle args = new Bundle();
        args.putString("bank", rate.getBank());
        args.putString("curr", rate.getCurr());
        args.putString("ttcash", ttCash);
        LoaderManager.getInstance(this).initLoader(0, args, this);
    }

    @Override
    public Loader<List<HistoryRate>> onCreateLoader(final int id, final Bundle args)
    {
        showProgress();
        return new RateHistoryLoader(getActivity(), args);
    }

    @Override
    public void onLoadFinished(final Loader<List<HistoryRate>> loader, final List<HistoryRate> data)
    {
        onDataLoaded(loader, data);
    }

    @Override
    public void onLoaderReset(final Loader<List<HistoryRate>> loader)
    {
        hideProgress();
    }

    public void onDataLoaded(final Loader<List<HistoryRate>> loader, final List<HistoryRate> data)
    {
        // data must not be null. The warning appears only for an empty result while offline, and
        // only while the fragment is still attached.
        if (data.size() == 0 && !DisplayUtils.isOnline(getActivity()) && isAdded() && getContext() != null)
        {
            Toast.makeText(getActivity(), R.string.require_internet, Toast.LENGTH_SHORT).show();
        }
        // A new adapter is created for every result; the currency is passed so that the adapter
        // can format rows for it.
        setListAdapter(new HistoryRateAdapter(getActivity(), data, rate.getCurr()));
        hideProgress();
    }

    @Override
    public void onListItemClick(final ListView l, final View v, final int position, final long id)
    {
        HistoryRate hr = (HistoryRate) l.getItemAtPosition(position);
        PortfolioRate portfolioRate = new PortfolioRate();
        portfolioRate.setCurr(this.rate.getCurr());
        portfolioRate.setBank(this.rate.getBank());
        portfolioRate.setTtCash(this.ttCash);
        // The day's sell rate becomes the entry's price.
        portfolioRate.setPrice(hr.getSell());
        String date = hr.getDate();
        // Dates are expected as "yyyy-MM-dd". The month is reduced by one because Calendar months
        // start at zero, and cal.set leaves the hour and minute fields at the current time.
        String[] parts = date.split("-");
        int year = Integer.parseInt(parts[0]);
        int month = Integer.parseInt(parts[1]);
        int calendarMonth = month - 1;
        int day = Integer.parseInt(parts[2]);
        Calendar cal = Calendar.getInstance();
        cal.set(year, calendarMonth, day);
        portfolioRate.setTime(cal.getTime());
        AddPortfolioDialog dialog = new AddPortfolioDialog(portfolioRate);
        dialog.setTargetFragment(this, 0);
        dialog.show(getFragmentManager(), "addPortfolioDialog");
    }

    public void showProgress()
    {
        progressBar.setVisibility(View.VISIBLE);
    }

    public void hideProgress()
    {
        progressBar.setVisibility(View.GONE);
    }
}
