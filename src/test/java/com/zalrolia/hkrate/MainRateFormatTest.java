/*
 * Checks that, with the inverse preference on, the main screen shows each quote in inverted form
 * in four places: the bank and currency rate lists, the middle price, the favourite rows and the
 * portfolio rows. A @Before step writes the preference before any launch, so every activity these
 * tests start is already inverted. Each test then moves between tabs through ScreenSupport.tab,
 * which waits for loads to finish. Rows are read through row(), which rebuilds each row view from
 * the adapter, so rows off screen can be compared too.
 */
package com.zalrolia.hkrate;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.ListView;
import android.widget.Spinner;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import app.alvirel.BankRateFragment;
import app.alvirel.CurrencyRateFragment;
import app.alvirel.FavoriteFragment;
import app.alvirel.PortfolioFragment;
import app.data.RateDatabase;

/**
 * The inverse setting shows HKD per unit as units per HKD: four decimals, three for KRW and two for
 * IDR; CNZ (already per 100 HKD) is never inverted; a side with no quote stays blank.
 */
public class MainRateFormatTest extends ScreenSupport {

    /**
     * The fields compared for a full rate row, in the order row() returns their trimmed texts:
     * name, buy, sell.
     */
    private static final int[] RATE_ROW = {R.id.nameField, R.id.buyField, R.id.sellField};

    @Before
    public void inverse() {
        // commit() writes synchronously, so the value is stored before launch() builds the
        // activity that reads it.
        prefs().edit().putBoolean("inverse", true).commit();
    }

    @Test
    public void rateListsAndMiddleRateInvertWithCurrencyDecimalsExceptCnz() throws Exception {
        HKRate activity = launch();
        BankRateFragment bank = tab(activity, 1, BankRateFragment.class);
        ListView rows = list(bank);
        // These are fixed indices into the bank tab's adapter. Adding or reordering currencies in
        // the loaded rates moves the rows these checks expect.
        assertArrayEquals(new String[] {"CNZ/Renminbi (per 100 HKD)", "92.8574", "92.4317"}, row(rows, 3, RATE_ROW));
        assertArrayEquals(new String[] {"IDR/Indonesian Rupiah", "2103.73", "2075.32"}, row(rows, 6, RATE_ROW));
        assertArrayEquals(new String[] {"KRW/Korean Won", "177.651", "175.532"}, row(rows, 8, RATE_ROW));
        assertArrayEquals(new String[] {"USD/US Dollar", "0.1281", "0.1279"}, row(rows, 11, RATE_ROW));

        CurrencyRateFragment curr = tab(activity, 0, CurrencyRateFragment.class);
        // The Visa card row has only a sell quote. Its buy field reads as an empty string after
        // row() trims it.
        assertArrayEquals("a card's missing buy stays blank", new String[] {"Visa", "", "0.128"},
                row(list(curr), 7, RATE_ROW));
        // startsWith is used because the middle-price text goes on after the opening parenthesis
        // with content these checks do not compare.
        assertTrue(text(curr.getView(), R.id.middleprice).startsWith("Middle: 0.128 ("));
        ((Spinner) curr.getView().findViewById(R.id.spinner)).setSelection(2);
        // Choosing spinner item 2 reloads the currency tab. settle() waits for that load so the
        // middle price read next is the new one, 92.6441, which lies between the CNZ buy 92.8574
        // and sell 92.4317 seen in the bank tab.
        settle(activity);
        assertTrue(text(curr.getView(), R.id.middleprice).startsWith("Middle: 92.6441 ("));
        assertEquals("92.8574", row(list(curr), 4, RATE_ROW)[1]);
    }

    @Test
    public void favouriteAndPortfolioRowsInvertTheSameWay() throws Exception {
        // Favourites and portfolio entries are written to the database before launch, so those
        // tabs load them at start.
        RateDatabase db = RateDatabase.getInstance(RuntimeEnvironment.getApplication());
        db.addFavorite("USD", "HSBC", "cash");
        db.addFavorite("CNZ", "HSBC", "cash");
        // The USD entry price 7.7 is shown inverted in the entry field. 1 / 7.7 = 0.12987, which
        // at four decimals is 0.1299. The CNZ entry of 95 on the next line is shown unchanged as
        // 95.
        db.savePortfolioRate(MainJobsTest.entry("USD", "HSBC", "tt", 7.7, 1000, MainJobsTest.daysAgo(1)));
        db.savePortfolioRate(MainJobsTest.entry("CNZ", "BOC", "cash", 95, 950, MainJobsTest.daysAgo(2)));
        HKRate activity = launch();
        ListView favourites = list(tab(activity, 2, FavoriteFragment.class));
        // Favourites appear in the order they were added: CNZ at position 0 and USD at 1. The CNZ
        // values differ from the bank tab row because they are HSBC cash quotes.
        assertArrayEquals(new String[] {"93.2505", "92.0454"}, row(favourites, 0, R.id.buyField, R.id.sellField));
        assertArrayEquals(new String[] {"0.1283", "0.1277"}, row(favourites, 1, R.id.buyField, R.id.sellField));

        PortfolioFragment portfolio = tab(activity, 3, PortfolioFragment.class);
        ListView entries = list(portfolio);
        // Each entry is clicked as the user would before its row is read. The row is then rebuilt
        // from the adapter.
        entries.performItemClick(null, 0, 0);
        assertArrayEquals(new String[] {"0.1281", "0.1299"}, row(entries, 0, R.id.buyField, R.id.entryField));
        entries.performItemClick(null, 1, 1);
        assertArrayEquals(new String[] {"93.1567", "95"}, row(entries, 1, R.id.buyField, R.id.entryField));
    }
}
