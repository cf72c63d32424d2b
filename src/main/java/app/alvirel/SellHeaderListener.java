/*
 * Click handler for the sell header, which is attached only in the currency grouping. sortBySell
 * does nothing until the first load has created the adapter.
 */
package app.alvirel;

import android.view.View;

/**
 * A tap on the sell header sorts the list by sell price.
 */
public class SellHeaderListener implements View.OnClickListener {

    public final BaseRateFragment fragment;

    public SellHeaderListener(BaseRateFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(View v) {
        fragment.sortBySell();
    }
}
