/*
 * An empty onCreatePreferences satisfies PreferenceFragmentCompat's abstract hook, so subclasses
 * need not override it.
 */
package prefs;

import android.os.Bundle;

import androidx.preference.PreferenceFragmentCompat;

/**
 * Base of the settings and backup screens. Each screen adds its preferences from a resource in
 * onCreate, so nothing is added here.
 */
public class BasePreferenceFragment extends PreferenceFragmentCompat {

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
    }
}
