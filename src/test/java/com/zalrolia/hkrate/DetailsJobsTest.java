/*
 * Drives RateDetailsActivity through Robolectric with rates from the test server: openDetails
 * stores the latest rates, reads one back and starts the screen with it in the intent. Helpers
 * find pager pages by their FragmentPagerAdapter tag and wait for loaders; ConversionRulesTest
 * reuses them. Tests cover title, tabs, menu actions and the interstitial on leaving, the
 * converter's two-way sums and day range, both charts and markers, and the history list with its
 * dialog.
 */
package com.zalrolia.hkrate;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.highlight.Highlight;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.material.tabs.TabLayout;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.zalrolia.hkrate.model.HistoryRate;
import com.zalrolia.hkrate.model.Rate;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;

import app.alvirel.AddPortfolioDialog;
import app.alvirel.RateChartFragment;
import app.data.HistoryRateAdapter;
import app.data.RateDatabase;
import app.util.CurrencyNames;

/** The details screen and its converter, chart and history tabs, fed by the rates stand-in. */
public class DetailsJobsTest extends AppTestBase {

    /** Today in the stand-in's zone (GMT+08:00), the day of its latest quotes. */
    static LocalDate today() {
        // Used wherever a test expects a date label, so labels are checked in that zone and not
        // the machine's.
        return LocalDate.now(ZoneOffset.ofHours(8));
    }

    /** Loads the latest rates from the server as the lists do, then opens the details of one of them. */
    static RateDetailsActivity openDetails(String curr, String bank, String ttCash) {
        // The no-op beforeStart keeps the server running for the whole test.
        return openDetails(curr, bank, ttCash, () -> { });
    }

    /** The same, running beforeStart (say, taking the server down) once the rates are stored. */
    static RateDetailsActivity openDetails(String curr, String bank, String ttCash, Runnable beforeStart) {
        Application app = RuntimeEnvironment.getApplication();
        // Fails early if the update reports failure, before any screen is built.
        assertTrue(CurrencyNames.update(app));
        Rate rate = RateDatabase.getInstance(app).getRate(curr, bank, ttCash);
        beforeStart.run();
        // The rate travels as an extra, and the side is passed again as its own "ttcash" extra.
        Intent intent = new Intent(app, RateDetailsActivity.class).putExtra("rate", rate).putExtra("ttcash", ttCash);
        // setup() takes the activity through create, start and resume, so its first layout and
        // fragments exist on return.
        return Robolectric.buildActivity(RateDetailsActivity.class, intent).setup().get();
    }

    @SuppressWarnings("unchecked")
    static <T extends Fragment> T page(RateDetailsActivity a, int index) {
        // FragmentPagerAdapter tags each page "android:switcher:<pager id>:<position>"; a page not
        // yet created gives null.
        return (T) a.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.pager + ":" + index);
    }

    static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    static void type(EditText field, String value) {
        // Focus is asserted before the text is set, so the edit arrives as a user's would on that
        // field.
        assertTrue(field.requestFocus());
        field.setText(value);
    }

    static LineChart loadedChart(RateDetailsActivity a, int index) throws InterruptedException {
        // A chart page exists before its data does, so page, chart and chart data are checked for
        // null in turn.
        waitFor(() -> page(a, index) != null && ((RateChartFragment) page(a, index)).chart != null
                && ((RateChartFragment) page(a, index)).chart.getData() != null);
        return ((RateChartFragment) page(a, index)).chart;
    }

    static ListView loadedHistory(RateDetailsActivity a) throws InterruptedException {
        ((TabLayout) a.findViewById(R.id.tab_layout)).getTabAt(3).select();
        // A non-null adapter on the list is taken to mean the rows are in place.
        waitFor(() -> page(a, 3) != null && page(a, 3).getView() != null
                && ((ListView) page(a, 3).getView().findViewById(android.R.id.list)).getAdapter() != null);
        return page(a, 3).getView().findViewById(android.R.id.list);
    }

    /**
     * Interstitial that records each activity it is shown on instead of displaying anything.
     */
    static class CountingAd extends InterstitialAd {
        final List<Activity> shownOn = new ArrayList<>();

        /**
         * The callback is dropped, so no dismissal event ever reaches the activity.
         */
        @Override
        public void setFullScreenContentCallback(FullScreenContentCallback callback) {
        }

        @Override
        public void show(Activity activity) {
            shownOn.add(activity);
        }
    }

    @Test
    public void detailsShowTitleTabsPortfolioFavouriteAndInterstitial() {
        RateDetailsActivity a = openDetails("USD", "HSBC", "tt");
        // Installed on the application after the screen is up; the second screen below is given
        // the same ad.
        CountingAd ad = new CountingAd();
        ((HKRateApp) a.getApplication()).setInterstitialAd(ad);

        // The title joins currency and bank code with " - ".
        assertEquals("USD - HSBC", a.getSupportActionBar().getTitle().toString());
        TabLayout tabs = a.findViewById(R.id.tab_layout);
        assertEquals(4, tabs.getTabCount());
        assertEquals("Converter", tabs.getTabAt(0).getText().toString());
        assertEquals("3 Months", tabs.getTabAt(1).getText().toString());
        assertEquals("1 Year", tabs.getTabAt(2).getText().toString());
        assertEquals("History", tabs.getTabAt(3).getText().toString());

        Toolbar toolbar = a.findViewById(R.id.toolbar);
        // Menu item 1003 opens the add-portfolio dialog; idling lets the fragment transaction
        // commit before the lookup.
        toolbar.getMenu().performIdentifierAction(1003, 0);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(a.getSupportFragmentManager().findFragmentByTag("addPortfolioDialog") instanceof AddPortfolioDialog);
        ((DialogFragment) a.getSupportFragmentManager().findFragmentByTag("addPortfolioDialog")).dismiss();

        RateDatabase db = RateDatabase.getInstance(a);
        // Item 1005 toggles the favourite: its title and the stored flag flip together, and adding
        // logs an analytics event naming bank then currency.
        assertEquals("Add to favorites", toolbar.getMenu().findItem(1005).getTitle().toString());
        toolbar.getMenu().performIdentifierAction(1005, 0);
        assertTrue(db.isFavorite("USD", "HSBC", "tt"));
        assertEquals("Remove from favorites", toolbar.getMenu().findItem(1005).getTitle().toString());
        FirebaseAnalytics.Event last = FirebaseAnalytics.getInstance(a).events.get(FirebaseAnalytics.getInstance(a).events.size() - 1);
        assertEquals("FAVORITE", last.name);
        assertEquals("HSBC-USD", last.params.getString("RATE"));
        toolbar.getMenu().performIdentifierAction(1005, 0);
        assertFalse(db.isFavorite("USD", "HSBC", "tt"));
        assertEquals("Add to favorites", toolbar.getMenu().findItem(1005).getTitle().toString());

        // Leaving by back shows the interstitial once on this activity and then finishes it.
        a.getOnBackPressedDispatcher().onBackPressed();
        assertEquals(List.of(a), ad.shownOn);
        assertTrue(a.isFinishing());

        // A second screen sharing the ad checks that Up does the same, so the recorded list gains
        // this activity.
        RateDetailsActivity b = openDetails("USD", "HSBC", "tt");
        ((HKRateApp) b.getApplication()).setInterstitialAd(ad);
        shadowOf(b).clickMenuItem(android.R.id.home);
        assertEquals(List.of(a, b), ad.shownOn);
        assertTrue(b.isFinishing());
    }

    @Test
    public void converterConvertsBothWaysClearsOnDoubleTapLinksBranchesAndShowsDayRange() throws Exception {
        RateDetailsActivity a = openDetails("USD", "HSBC", "tt");
        View v = page(a, 0).getView();
        EditText buyFor = v.findViewById(R.id.buy_for_field), buyHkd = v.findViewById(R.id.buy_hkd_field);
        EditText sellFor = v.findViewById(R.id.sell_for_field), sellHkd = v.findViewById(R.id.sell_hkd_field);
        // Buy is 7.8114 × (1 − 0.0006) ≈ 7.80671 and sell 7.8114 × 1.0006 ≈ 7.81609 HKD per USD.
        assertEquals("7.80671", buyHkd.getText().toString());
        assertEquals("7.81609", sellHkd.getText().toString());
        assertEquals("USD", text(v, R.id.buy_for_name));

        type(buyFor, "10");
        // 10 USD × 7.80671 = 78.0671; the sell side runs backward, 781.609 / 7.81609 = 100.
        assertEquals("78.0671", buyHkd.getText().toString());
        type(sellHkd, "781.609");
        assertEquals("100", sellFor.getText().toString());

        // Two taps 100 ms apart count as a double tap; it clears only the tapped field and leaves
        // its HKD partner.
        long t = SystemClock.uptimeMillis();
        for (long at : new long[] {t, t + 100}) {
            sellFor.dispatchTouchEvent(MotionEvent.obtain(at, at, MotionEvent.ACTION_DOWN, 5, 5, 0));
            sellFor.dispatchTouchEvent(MotionEvent.obtain(at, at + 20, MotionEvent.ACTION_UP, 5, 5, 0));
        }
        assertEquals("", sellFor.getText().toString());
        assertEquals("781.609", sellHkd.getText().toString());

        TextView branch = v.findViewById(R.id.branchField);
        assertEquals(View.VISIBLE, branch.getVisibility());
        branch.performClick();
        // The branch link starts a browser view intent whose address carries the bank code as a
        // query parameter.
        Intent browse = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browse.getAction());
        assertEquals("https://branches.example/branch.php?bank=HSBC", browse.getDataString());

        // Range and change appear only once a background load has filled the tech group.
        waitFor(() -> v.findViewById(R.id.techGroup).getVisibility() == View.VISIBLE);
        // Today's two quotes have the same USD middle; yesterday's last was 7.8118.
        assertEquals("7.80671 - 7.80671", text(v, R.id.buyRangeField));
        assertEquals("7.81609 - 7.81609", text(v, R.id.sellRangeField));
        // Change is today minus yesterday's last: (7.8114 − 7.8118) × 0.9994 ≈ −0.0004, and 0.0004
        // / 7.8118 ≈ 0.00512 %.
        assertEquals("-0.0004 (-0.00512%)", text(v, R.id.buyChangeField));
        assertEquals("-0.0004 (-0.00512%)", text(v, R.id.sellChangeField));
    }

    @Test
    public void chartTabsPlotNinetyDaysAndAYearWithMarker() throws Exception {
        RateDetailsActivity a = openDetails("USD", "HSBC", "tt");
        LineChart months = loadedChart(a, 1);
        LineData data = months.getData();
        // Three sets in fixed order, buy, sell and middle; index 1 below is the sell set.
        assertEquals(3, data.getDataSetCount());
        assertEquals("Buy", data.getDataSetByIndex(0).getLabel());
        assertEquals("Sell", data.getDataSetByIndex(1).getLabel());
        assertEquals("Middle", data.getDataSetByIndex(2).getLabel());
        for (int i = 0; i < 3; i++) {
            // The three-month chart keeps 90 points per set, one per day, the last being today.
            assertEquals(90, data.getDataSetByIndex(i).getEntryCount());
        }
        Entry lastSell = data.getDataSetByIndex(1).getEntryForIndex(89);
        assertEquals(7.81609f, lastSell.getY(), 0f);
        assertEquals(7.8114f, data.getDataSetByIndex(2).getEntryForIndex(89).getY(), 0f);
        // Point i is dated 89 − i days before today and labelled dd/MM by the x-axis formatter.
        for (int i = 0; i < 90; i++) {
            assertEquals(today().minusDays(89 - i).format(DateTimeFormatter.ofPattern("dd/MM")), months.getXAxis()
                    .getValueFormatter().getFormattedValue(data.getDataSetByIndex(0).getEntryForIndex(i).getX()));
        }
        // Data-set index 1 in the highlight makes the marker label the price as Sell.
        months.getMarker().refreshContent(lastSell, new Highlight(lastSell.getX(), lastSell.getY(), 1));
        assertEquals("7.81609\nSell\n" + today(), text(months.getMarker(), R.id.tvContent));

        ((TabLayout) a.findViewById(R.id.tab_layout)).getTabAt(2).select();
        // Selecting the tab creates the year page; the server holds 100 days, so the year chart
        // has 100 points, the first 99 days back.
        LineChart year = loadedChart(a, 2);
        assertEquals(100, year.getData().getDataSetByIndex(0).getEntryCount());
        Entry firstBuy = year.getData().getDataSetByIndex(0).getEntryForIndex(0);
        year.getMarker().refreshContent(firstBuy, new Highlight(firstBuy.getX(), firstBuy.getY(), 0));
        // The USD middle 99 days ago was 7.8097, bought at -0.06 %.
        assertEquals("7.80501\nBuy\n" + today().minusDays(99), text(year.getMarker(), R.id.tvContent));
    }

    @Test
    public void historyTabListsServerRowsAndTapOpensPrefilledDialog() throws Exception {
        RateDetailsActivity a = openDetails("USD", "HSBC", "tt");
        ListView list = loadedHistory(a);
        // One list row per server day, newest first, so row 0 is today.
        assertEquals(100, list.getAdapter().getCount());
        View row = list.getAdapter().getView(0, null, list);
        assertEquals(today().toString(), text(row, R.id.dateField));
        assertEquals("7.80671", text(row, R.id.buyField));
        assertEquals("7.81609", text(row, R.id.sellField));
        assertEquals("7.8114", text(row, R.id.middleField));

        // Tapping row 1, yesterday, opens the add-portfolio dialog; 300 ms of looper time lets it
        // appear.
        shadowOf(list).performItemClick(1);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        DialogFragment dialog = (DialogFragment) a.getSupportFragmentManager().findFragmentByTag("addPortfolioDialog");
        assertTrue(dialog.getDialog().isShowing());
        // Yesterday's last USD middle 7.8118, sold at +0.06 %.
        assertEquals("7.81649", text(dialog.getDialog().getWindow().getDecorView(), R.id.entry));
        // The dialog date is year-month-day with no zero padding, unlike the list's ISO dates.
        LocalDate y = today().minusDays(1);
        assertEquals(y.getYear() + "-" + y.getMonthValue() + "-" + y.getDayOfMonth(),
                text(dialog.getDialog().getWindow().getDecorView(), R.id.entry_date));

        ((HistoryRate) list.getAdapter().getItem(1)).setBuy(0);
        // Reusing row as convertView checks that a buy value from the earlier bind is cleared when
        // the new item's buy is 0.
        assertEquals("a recycled row shows no buy price for an entry without one",
                "", text(list.getAdapter().getView(1, row, list), R.id.buyField));
        // With the inverse flag on, redrawing shows 1 / 7.80671 ≈ 0.1281 for today's buy.
        a.getSharedPreferences("HKRPrefsFile", 0).edit().putBoolean("inverse", true).commit();
        ((HistoryRateAdapter) list.getAdapter()).notifyDataSetChanged();
        assertEquals("inverse turned on: four decimals", "0.1281", text(list.getAdapter().getView(0, null, list), R.id.buyField));
    }
}
