/*
 * Shows a list of rates for one code chosen from a bank spinner, with TT/cash buttons. onCreate
 * builds the selectable names from preferences and restores the last code and TT/cash choice, and
 * onStop saves them back. Each loader creation disables the controls and starts a bank RateLoader.
 * Its result goes through setRates into the list adapter, followed by BaseFragment.onLoadComplete.
 */
package com.zalrolia.hkrate.fragment;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.content.Loader;
import android.widget.RadioButton;
import android.widget.Spinner;

import com.zalrolia.hkrate.R;
import com.zalrolia.hkrate.adapter.RateListAdapter;
import com.zalrolia.hkrate.loader.RateLoader;
import com.zalrolia.hkrate.loader.RateType;
import com.zalrolia.hkrate.model.CurrencyItem;
import com.zalrolia.hkrate.model.Rate;
import com.zalrolia.hkrate.util.BankNames;

import java.util.ArrayList;
import java.util.List;

public class BankFragment extends BaseFragment {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        rateType = RateType.BANK;
        items = new ArrayList<>();
        names = getActivity().getResources().getStringArray(R.array.bank);
        // Both flags default to false, so store and credit names are appended by default, in the
        // order bank, store, credit.
        if (!prefs.getBoolean("hide_store", false))
            names = BankNames.concat(names, getActivity().getResources().getStringArray(R.array.store));
        if (!prefs.getBoolean("hide_credit", false))
            names = BankNames.concat(names, getActivity().getResources().getStringArray(R.array.credit));
        for (int i = 0; i < names.length; i++) {
            CurrencyItem item = new CurrencyItem();
            item.setCode(names[i]);
            item.setName(BankNames.getDisplayName(getActivity(), names[i]));
            items.add(item);
        }
        // The saved code is not checked against names, so it can be a code that is now hidden.
        code = prefs.getString("bankcode", names[0]);
        ttCash = prefs.getString("bankttcash", "tt");
    }

    @Override
    public void onStop() {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("bankcode", code);
        editor.putString("bankttcash", ttCash);
        // commit writes synchronously, so the choices are stored before super.onStop runs.
        editor.commit();
        super.onStop();
    }

    @Override
    public Loader<List<Rate>> onCreateLoader(int id, Bundle args) {
        ((Spinner)getView().findViewById(R.id.spinner)).setEnabled(false);
        ((RadioButton)getView().findViewById(R.id.cash_button)).setEnabled(false);
        ((RadioButton)getView().findViewById(R.id.tt_button)).setEnabled(false);
        return new RateLoader(getActivity(), RateType.BANK, args);
    }

    @Override
    public void onLoadFinished(Loader<List<Rate>> loader, List<Rate> data) {
        setRates(loader, data);
    }

    /**
     * The first delivery creates the adapter and attaches it to the list; later deliveries replace
     * the data in that same adapter. onLoadComplete runs in both cases.
     */
    public void setRates(Loader<List<Rate>> loader, List<Rate> data) {
        if (rateAdapter == null) {
            rateAdapter = new RateListAdapter(getActivity(), data, this);
            setListAdapter(rateAdapter);
        } else {
            rateAdapter.setData(data);
        }
        super.onLoadComplete();
    }
}
