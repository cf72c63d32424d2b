/*
 * Orders rates by the sell price of the side chosen in the fragment, ascending. A zero price is
 * pushed behind a quoted one.
 */
package app.alvirel;

import com.zalrolia.hkrate.model.Rate;

import java.util.Comparator;

/**
 * Lowest sell price of the chosen tt/cash side first, so the cheapest bank to buy from leads. A
 * side with no quote (0) comes last.
 */
public class SellSorter implements Comparator<Rate> {

    public final BaseRateFragment fragment;

    public SellSorter(BaseRateFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public int compare(Rate a, Rate b) {
        boolean cash = "cash".equals(fragment.getTtCash());
        double x = cash ? a.getCashSell() : a.getTtSell();
        double y = cash ? b.getCashSell() : b.getTtSell();
        // When either price is zero the order is reversed, e.g. x=0 and y=7.9 give a positive
        // result, so the zero row goes after. Two zeros compare equal.
        if (x == 0 || y == 0) {
            return Double.compare(y, x);
        }
        return Double.compare(x, y);
    }
}
