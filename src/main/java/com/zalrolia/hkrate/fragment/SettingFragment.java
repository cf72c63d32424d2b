/*
 * Settings screen whose preferences live in the HKRPrefsFile store. Its four card-charge entries
 * show their value as a percentage summary. onCreate fills each summary from the stored string and
 * registers this fragment as the change listener. onPreferenceChange then rewrites the summary
 * from the new value before that value is saved. Blank values are displayed as 0%.
 */
package com.zalrolia.hkrate.fragment;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import androidx.preference.Preference;

import com.zalrolia.hkrate.R;

import app.util.CurrencyNames;

import prefs.BasePreferenceFragment;

public class SettingFragment extends BasePreferenceFragment implements
        Preference.OnPreferenceChangeListener {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getPreferenceManager().setSharedPreferencesName("HKRPrefsFile");
        addPreferencesFromResource(R.xml.setting);

        // This is the same store name as set above, so the summaries match what the preferences
        // hold. The second argument of getString is the default shown when a key was never set:
        // 1.95 for visa and master, 0 for unp and jcb.
        SharedPreferences sp = getActivity().getSharedPreferences("HKRPrefsFile", Context.MODE_PRIVATE);
        String charge = sp.getString("charge_visa", "1.95");
        // A value of only spaces shows as "0%" rather than "%"; any other text, such as "2.5",
        // shows as "2.5%".
        charge = charge.trim().isEmpty() ? "0" : charge;
        findPreference("charge_visa").setSummary(charge + "%");
        findPreference("charge_visa").setOnPreferenceChangeListener(this);

        charge = sp.getString("charge_master", "1.95");
        charge = charge.trim().isEmpty() ? "0" : charge;
        findPreference("charge_master").setSummary(charge + "%");
        findPreference("charge_master").setOnPreferenceChangeListener(this);

        charge = sp.getString("charge_unp", "0");
        charge = charge.trim().isEmpty() ? "0" : charge;
        findPreference("charge_unp").setSummary(charge + "%");
        findPreference("charge_unp").setOnPreferenceChangeListener(this);

        charge = sp.getString("charge_jcb", "0");
        charge = charge.trim().isEmpty() ? "0" : charge;
        findPreference("charge_jcb").setSummary(charge + "%");
        findPreference("charge_jcb").setOnPreferenceChangeListener(this);
    }

    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {
        // newValue is the value about to be stored, so the summary is built from it rather than
        // from the preferences. Each branch casts it to String.
        if (preference.getKey().equals("base")) {
            // The stored code is shown as its currency name, looked up through CurrencyNames.
            String currName = CurrencyNames.getCurrencyName(getActivity(), (String)newValue);
            preference.setSummary(currName);
        } else if (preference.getKey().equals("charge_visa")) {
            String charge = (String)newValue;
            charge = charge.trim().isEmpty() ? "0" : charge;
            preference.setSummary(charge + "%");
        } else if (preference.getKey().equals("charge_master")) {
            String charge = (String)newValue;
            charge = charge.trim().isEmpty() ? "0" : charge;
            preference.setSummary(charge + "%");
        } else if (preference.getKey().equals("charge_unp")) {
            String charge = (String)newValue;
            charge = charge.trim().isEmpty() ? "0" : charge;
            preference.setSummary(charge + "%");
        } else if (preference.getKey().equals("charge_jcb")) {
            String charge = (String)newValue;
            charge = charge.trim().isEmpty() ? "0" : charge;
            preference.setSummary(charge + "%");
        }
        // Returning true lets every new value be saved, blank ones included.
        return true;
    }
}
