/*
 * Compares two rates by buy price, reading the fragment's ttCash on every call so the order
 * follows the side shown. Any value other than "cash" sorts by tt.
 */
package app.alvirel;

import com.zalrolia.hkrate.model.Rate;

import java.util.Comparator;

/**
 * Highest buy price of the chosen tt/cash side first, so the bank paying most for the currency
 * leads. A side with no quote (0) comes last.
 */
public class BuySorter implements Comparator<Rate> {

    public final BaseRateFragment fragment;

    public BuySorter(BaseRateFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public int compare(Rate a, Rate b) {
        if ("cash".equals(fragment.getTtCash())) {
            // Arguments are swapped for descending order, e.g. 7.80 against 7.75 returns negative,
            // so 7.80 comes first.
            return Double.compare(b.getCashBuy(), a.getCashBuy());
        }
        return Double.compare(b.getTtBuy(), a.getTtBuy());
    }
}
