package com.zalrolia.hkrate.fragment;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.content.Loader;
import android.text.Html;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;

import com.zalrolia.hkrate.R;
import com.zalrolia.hkrate.adapter.RateDatabase;
import com.zalrolia.hkrate.adapter.RateListAdapter;
import com.zalrolia.hkrate.loader.RateLoader;
import com.zalrolia.hkrate.loader.RateType;
import com.zalrolia.hkrate.model.CurrencyItem;
import com.zalrolia.hkrate.model.MiddleRate;
import com.zalrolia.hkrate.model.Rate;
import com.zalrolia.hkrate.util.BankNames;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Rate list for one currency across banks, with the middle rate shown above the list.
 */
public class CurrFragment extends BaseFragment {

    @Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

        rateDatabase = RateDatabase.getInstance(getActivity());
		rateType = RateType.CURR;
		items = new ArrayList<>();
        names = getActivity().getResources().getStringArray(R.array.currency);
        for (int i = 0; i < names.length; i++) {
            CurrencyItem item = new CurrencyItem();
            item.setCode(names[i]);
            item.setName(BankNames.getDisplayName(getActivity(), names[i]));
            items.add(item);
        }
        // First run defaults to the first currency and to "tt".
        code = prefs.getString("currcode", names[0]);
        ttCash = prefs.getString("currttcash", "tt");
    }
    
    @Override
    public void onStop() {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("currcode", code);
        editor.putString("currttcash", ttCash);
        // commit writes synchronously, so the choice is stored before the fragment stops.
        editor.commit();
        super.onStop();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

    	// The middle-rate row is shown only by this fragment.
    	LinearLayout ll = (LinearLayout) getView().findViewById(R.id.middlegroup);
        ll.setVisibility(View.VISIBLE);
    }
   
    @Override
    public Loader<List<Rate>> onCreateLoader(int arg0, Bundle args) {
    	((Spinner)getView().findViewById(R.id.spinner)).setEnabled(false);
    	((RadioButton)getView().findViewById(R.id.cash_button)).setEnabled(false);
    	((RadioButton)getView().findViewById(R.id.tt_button)).setEnabled(false);
        return new RateLoader(getActivity(), RateType.CURR, args);
    }
    
    @Override
    public void onLoadFinished(Loader<List<Rate>> loader, List<Rate> data) {
        setRates(loader, data);
    }
    
    public void setRates(Loader<List<Rate>> loader, List<Rate> data) {
        if (rateAdapter == null) {
            rateAdapter = new RateListAdapter(this.getActivity(), data, this);
            setListAdapter(rateAdapter);
        } else {
            rateAdapter.setData(data);
        }

    	// Example output: "05/3 14:30". Month is not zero-padded.
    	SimpleDateFormat sdf = new SimpleDateFormat("dd/M HH:mm", Locale.ENGLISH);
        DecimalFormat format;
        // Inverse shows four decimals. Otherwise CNZ shows three and other currencies five.
        if (prefs.getBoolean("inverse",false)) {
            format = new DecimalFormat("#.####");
        } else {
            if (code.equals("CNZ"))
                format = new DecimalFormat("#.###");
            else
                format = new DecimalFormat("#.#####");
        }

        MiddleRate mr = rateDatabase.getMiddleRate(code);
        // The middle price is shown only when the stored middle rate has a time.
        if (mr.getTime() != null) {
            double p = mr.getPrice();
            // Inverse shows 1/p, e.g. 7.8 gives "0.1282". CNZ is never inverted, although it then
            // uses the four-decimal format.
            if (prefs.getBoolean("inverse",false) && !code.equals("CNZ"))
                p = 1 / p;
            String html = "<font color='#FFFFFF'>" + getActivity().getString(R.string.middle) + ":</font> "
                    + "<font color='#ff7c00'>" + format.format(p) + "</font>"
                    + " (" + sdf.format(mr.getTime()) + ")";

            TextView text = (TextView) getView().findViewById(R.id.middleprice);
            text.setText(Html.fromHtml(html));
        }

        super.onLoadComplete();
    }
}
