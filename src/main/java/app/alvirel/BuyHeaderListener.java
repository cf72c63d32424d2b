/*
 * Click handler for the buy header, which is attached only in the currency grouping. sortByBuy
 * does nothing until the first load has created the adapter.
 */
package app.alvirel;

import android.view.View;

/**
 * A tap on the buy header sorts the list by buy price.
 */
public class BuyHeaderListener implements View.OnClickListener {

    public final BaseRateFragment fragment;

    public BuyHeaderListener(BaseRateFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(View v) {
        fragment.sortByBuy();
    }
}
