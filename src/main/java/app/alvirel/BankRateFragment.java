/*
 * A rate list grouped by bank. onCreate builds the list of codes from the bank array, then appends
 * store and credit codes unless preferences hide them, and restores the selected code and tt/cash
 * choice. onCreateLoader disables the selection controls and starts a bank-grouped load. Its
 * result goes through refreshList into the list adapter and then to finishLoad. onStop writes the
 * selection back to preferences.
 */
package app.alvirel;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.widget.RadioButton;
import android.widget.Spinner;

import app.data.RateAdapter;
import com.zalrolia.hkrate.model.CurrencyItem;
import app.loaders.GroupRateLoader;
import app.util.CurrencyNames;

import com.zalrolia.hkrate.R;

import java.util.ArrayList;
import java.util.List;

import androidx.loader.content.Loader;

public class BankRateFragment extends BaseRateFragment {

    @Override
    public Loader onCreateLoader(int id, Bundle args) {
        // The spinner and both radio buttons are disabled before the loader starts; the loader
        // gets the BANK grouping and the caller's args.
        Spinner spinner = getView().findViewById(R.id.spinner);
        spinner.setEnabled(false);
        RadioButton cashButton = getView().findViewById(R.id.cash_button);
        cashButton.setEnabled(false);
        RadioButton ttButton = getView().findViewById(R.id.tt_button);
        ttButton.setEnabled(false);
        return new GroupRateLoader(getActivity(), GroupRateLoader.RateGroup.BANK, args);
    }

    @Override
    public void onLoadFinished(Loader loader, Object data) {
        refreshList(loader, (List) data);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        sortMode = GroupRateLoader.RateGroup.BANK;
        rates = new ArrayList<>();
        currencyCodes = getActivity().getResources().getStringArray(R.array.bank);
        // Codes go in order: banks first, then stores, then credit. The first bank code stays at
        // index 0, which is the default selection.
        if (!prefs.getBoolean("hide_store", false)) {
            currencyCodes = CurrencyNames.concat(currencyCodes, getActivity().getResources().getStringArray(R.array.store));
        }
        if (!prefs.getBoolean("hide_credit", false)) {
            currencyCodes = CurrencyNames.concat(currencyCodes, getActivity().getResources().getStringArray(R.array.credit));
        }
        for (int i = 0; i < currencyCodes.length; i++) {
            CurrencyItem item = new CurrencyItem();
            item.setCode(currencyCodes[i]);
            item.setName(CurrencyNames.getName(getActivity(), currencyCodes[i]));
            rates.add(item);
        }
        // With no saved choice, the first bank code and tt are used.
        selectedCode = prefs.getString("bankcode", currencyCodes[0]);
        ttCash = prefs.getString("bankttcash", "tt");
    }

    @Override
    public void onStop() {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("bankcode", selectedCode);
        editor.putString("bankttcash", ttCash);
        // commit writes synchronously, before the superclass stop runs.
        editor.commit();
        super.onStop();
    }

    public void refreshList(Loader loader, List data) {
        // A later load refills the existing adapter (addAll replaces its rows) instead of replacing it.
        if (adapter != null) {
            adapter.addAll(data);
        } else {
            adapter = new RateAdapter(getActivity(), data, this);
            setListAdapter(adapter);
        }
        // Hands control back to the base class after the rows are set.
        super.finishLoad();
    }
}
