/*
 * Sets the fragment's ttCash to "cash" or "tt" from the checked button id, then reloads.
 */
package app.alvirel;

import android.widget.RadioGroup;

import com.zalrolia.hkrate.R;

/**
 * Picking tt or cash reloads the list for that side.
 */
public class TtCashGroupListener implements RadioGroup.OnCheckedChangeListener {

    public final BaseRateFragment fragment;

    public TtCashGroupListener(BaseRateFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        if (checkedId == R.id.cash_button) {
            fragment.ttCash = "cash";
        } else if (checkedId == R.id.tt_button) {
            fragment.ttCash = "tt";
        }
        // Runs for every change, even for an id that matches neither button and so leaves ttCash
        // unchanged.
        fragment.refresh();
    }
}
