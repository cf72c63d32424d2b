/*
 * Fills the base list screen for the currency grouping. onCreate builds one spinner item per code
 * and restores the last code and side from preferences, and onStop saves them back. Each loader
 * result goes through setRates, which feeds the adapter and writes the selected code's stored
 * middle rate into the header row. It then calls finishLoad, which enables the controls again and
 * may schedule the auto refresh.
 */
package app.alvirel;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.loader.content.Loader;

import com.zalrolia.hkrate.R;
import com.zalrolia.hkrate.model.CurrencyItem;
import com.zalrolia.hkrate.model.MiddleRate;
import com.zalrolia.hkrate.model.Rate;

import app.data.RateAdapter;
import app.data.RateDatabase;
import app.loaders.GroupRateLoader;
import app.util.CurrencyNames;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Rate list for one currency across banks, with the middle rate shown above the list.
 */
public class CurrencyRateFragment extends BaseRateFragment {

    @Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

        rateDatabase = RateDatabase.getInstance(getActivity());
		sortMode = GroupRateLoader.RateGroup.CURR;
		rates = new ArrayList<>();
        // Items are added in array order, which lets SpinnerItemListener map a spinner position
        // straight back to currencyCodes.
        currencyCodes = getActivity().getResources().getStringArray(R.array.currency);
        for (int i = 0; i < currencyCodes.length; i++) {
            CurrencyItem item = new CurrencyItem();
            item.setCode(currencyCodes[i]);
            item.setName(CurrencyNames.getDisplayName(getActivity(), currencyCodes[i]));
            rates.add(item);
        }
        // First run defaults to the first currency and to "tt".
        selectedCode = prefs.getString("currcode", currencyCodes[0]);
        ttCash = prefs.getString("currttcash", "tt");
    }
    
    @Override
    public void onStop() {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("currcode", selectedCode);
        editor.putString("currttcash", ttCash);
        // commit writes synchronously, so the choice is stored before the fragment stops.
        editor.commit();
        super.onStop();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

    	// The middle-rate row is shown only by this fragment.
    	LinearLayout ll = getView().findViewById(R.id.middlegroup);
        ll.setVisibility(View.VISIBLE);
    }
   
    @Override
    public Loader onCreateLoader(int id, Bundle args) {
    	// Disabled here and enabled again in finishLoad or onLoaderReset, so the code and side
    	// cannot change while a load runs.
    	getView().findViewById(R.id.spinner).setEnabled(false);
    	getView().findViewById(R.id.cash_button).setEnabled(false);
    	getView().findViewById(R.id.tt_button).setEnabled(false);
        // The args bundle carries code, ttcash and update as built by onActivityCreated or
        // refresh.
        return new GroupRateLoader(getActivity(), GroupRateLoader.RateGroup.CURR, args);
    }
    
    @Override
    public void onLoadFinished(Loader loader, Object data) {
        // The loader is raw, so the cast assumes the result is a List of Rate.
        setRates(loader, (List<Rate>) data);
    }
    
    public void setRates(Loader<List<Rate>> loader, List<Rate> data) {
        // The first result creates and installs the adapter; later results are added to that same
        // adapter.
        if (adapter == null) {
            adapter = new RateAdapter(this.getActivity(), data, this);
            setListAdapter(adapter);
        } else {
            adapter.addAll(data);
        }

    	// Example output: "05/3 14:30". Month is not zero-padded.
    	SimpleDateFormat sdf = new SimpleDateFormat("dd/M HH:mm", Locale.ENGLISH);
        DecimalFormat format;
        // Inverse shows four decimals. Otherwise CNZ shows three and other currencies five.
        if (prefs.getBoolean("inverse",false)) {
            format = new DecimalFormat("#.####");
        } else {
            if (selectedCode.equals("CNZ"))
                format = new DecimalFormat("#.###");
            else
                format = new DecimalFormat("#.#####");
        }

        // Read from the database rather than from the loader's data, using the code selected when
        // the load finishes.
        MiddleRate mr = rateDatabase.getMiddleRate(selectedCode);
        // The middle price is shown only when the stored middle rate has a time; otherwise the
        // previous currency's price is cleared.
        if (mr.getTime() != null) {
            double p = mr.getPrice();
            // Inverse shows 1/p, e.g. 7.8 gives "0.1282". CNZ is never inverted, although it then
            // uses the four-decimal format.
            if (prefs.getBoolean("inverse",false) && !selectedCode.equals("CNZ"))
                p = 1 / p;
            // Rendered with Html.fromHtml: the label in white, the price in orange, then the time.
            // For example, price 7.8 at 05/3 14:30 shows "7.8 (05/3 14:30)" after the label, since
            // # drops trailing zeros.
            String html = "<font color='#FFFFFF'>" + getActivity().getString(R.string.middle) + ":</font> "
                    + "<font color='#ff7c00'>" + format.format(p) + "</font>"
                    + " (" + sdf.format(mr.getTime()) + ")";

            TextView text = getView().findViewById(R.id.middleprice);
            text.setText(Html.fromHtml(html));
        } else {
            ((TextView) getView().findViewById(R.id.middleprice)).setText("");
        }

        // Called last, after the header is updated.
        super.finishLoad();
    }
}
