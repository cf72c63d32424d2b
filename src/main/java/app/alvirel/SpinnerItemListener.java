/*
 * Maps the picked position back to a code through the fragment's currencyCodes and reloads. An
 * empty selection is ignored.
 */
package app.alvirel;

import android.view.View;
import android.widget.AdapterView;

/**
 * Picking a currency or bank in the spinner reloads the list for that code.
 */
public class SpinnerItemListener implements AdapterView.OnItemSelectedListener {

    public final BaseRateFragment fragment;

    public SpinnerItemListener(BaseRateFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        fragment.selectedCode = fragment.currencyCodes[position];
        // forceUpdate is left unchanged and is normally false, so the loader restarts with
        // update=false.
        fragment.refresh();
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {
    }
}
