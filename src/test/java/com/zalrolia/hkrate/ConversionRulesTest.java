/*
 * Checks the figures the details screen and history loader produce in special cases: CNZ quoted
 * per 100 HKD, the inverse display and card rates. It opens details screens against the server and
 * reads converter fields, chart markers and history rows, and calls RateHistoryLoader directly for
 * raw rows.
 */
package com.zalrolia.hkrate;

import static com.zalrolia.hkrate.DetailsJobsTest.*;
import static org.junit.Assert.*;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.highlight.Highlight;
import com.zalrolia.hkrate.model.HistoryRate;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

import app.loaders.RateHistoryLoader;

/**
 * The rules the details tabs rest on: CNZ is CNY per 100 HKD and never inverted, the inverse setting
 * shows 1/x with its own precision, card sell prices in the history carry the card's markup.
 * Figures: today's last middle rates USD 7.8114, CNY 1.0794 (earlier today 1.0788, yesterday 1.0812),
 * KRW 0.005663; HSBC tt spreads USD 0.06 %, CNY 0.23 %, KRW 0.6 %; the cards' tt sell is the middle.
 */
public class ConversionRulesTest extends AppTestBase {

    static void setInverse() {
        // commit writes synchronously, so the flag is stored before the details screen reads it.
        RuntimeEnvironment.getApplication().getSharedPreferences("HKRPrefsFile", Context.MODE_PRIVATE)
                .edit().putBoolean("inverse", true).commit();
    }

    static String marker(LineChart chart, int set, int index) {
        // Builds a highlight for one entry and lets the marker render it, giving the price,
        // data-set label and date it would show for that point.
        Entry e = chart.getData().getDataSetByIndex(set).getEntryForIndex(index);
        chart.getMarker().refreshContent(e, new Highlight(e.getX(), e.getY(), set));
        return text(chart.getMarker(), R.id.tvContent);
    }

    static String row(ListView list, int position) {
        // Builds a fresh row view for the position, so the text reflects the adapter's current
        // formatting.
        View row = list.getAdapter().getView(position, null, list);
        return text(row, R.id.buyField) + " " + text(row, R.id.sellField) + " " + text(row, R.id.middleField);
    }

    static List<HistoryRate> history(String curr, String bank) {
        Bundle args = new Bundle();
        args.putString("curr", curr);
        args.putString("bank", bank);
        args.putString("ttcash", "tt");
        // loadInBackground runs on the test thread here and returns the rows directly, with no
        // looper involved.
        return new RateHistoryLoader(RuntimeEnvironment.getApplication(), args).loadInBackground();
    }

    @Test
    public void cnzIsPerHundredHkdInConverterChartAndHistoryEvenWithInverseOn() throws Exception {
        setInverse();
        RateDetailsActivity a = openDetails("CNZ", "HSBC", "tt");
        View v = page(a, 0).getView();
        EditText buyFor = v.findViewById(R.id.buy_for_field), buyHkd = v.findViewById(R.id.buy_hkd_field);
        // Buy is 100 / (1.0794 × 0.9977) ≈ 92.857 and sell 100 / (1.0794 × 1.0023) ≈ 92.432, with
        // the inverse flag ignored.
        assertEquals("92.857", buyFor.getText().toString());
        assertEquals("100", buyHkd.getText().toString());
        assertEquals("92.432", text(v, R.id.sell_for_field));
        // 50 HKD gives 50 × 92.857 / 100 ≈ 46.429; backward, 45 × 100 / 92.857 ≈ 48.461.
        type(buyHkd, "50");
        assertEquals("46.429", buyFor.getText().toString());
        type(buyFor, "45");
        assertEquals("48.461", buyHkd.getText().toString());

        waitFor(() -> v.findViewById(R.id.techGroup).getVisibility() == View.VISIBLE);
        // Earlier today's 1.0788 gives the top, 100 / (1.0788 × 0.9977) ≈ 92.909; the change is
        // against yesterday's 1.0812.
        assertEquals("92.857 - 92.909", text(v, R.id.buyRangeField));
        assertEquals("92.432 - 92.483", text(v, R.id.sellRangeField));
        assertEquals("+0.154 (+0.166%)", text(v, R.id.buyChangeField));
        assertEquals("+0.154 (+0.167%)", text(v, R.id.sellChangeField));

        // Index 89 is today's point; marker and history show the same buy to four places, 92.8574.
        assertEquals("92.8574\nBuy\n" + today(), marker(loadedChart(a, 1), 0, 89));
        assertEquals("92.8574 92.4317 92.6441", row(loadedHistory(a), 0));
    }

    @Test
    public void inverseShowsForeignPerHkdInConverterChartAndHistory() throws Exception {
        setInverse();
        RateDetailsActivity a = openDetails("KRW", "HSBC", "tt");
        View v = page(a, 0).getView();
        EditText buyFor = v.findViewById(R.id.buy_for_field), buyHkd = v.findViewById(R.id.buy_hkd_field);
        // Inverted buy is 1 / (0.005663 × 0.994) ≈ 177.65082; the HKD side starts empty here, and
        // 2 HKD gives twice the figure.
        assertEquals("177.65082", buyFor.getText().toString());
        assertEquals("", buyHkd.getText().toString());
        type(buyHkd, "2");
        assertEquals("355.30163", buyFor.getText().toString());

        LineChart chart = loadedChart(a, 1);
        // The middle set plots 1 / 0.005663 ≈ 176.58485, not the raw rate.
        assertEquals(176.58485f, chart.getData().getDataSetByIndex(2).getEntryForIndex(89).getY(), 0.0001f);
        assertEquals("176.585\nMiddle\n" + today(), marker(chart, 2, 89));
        // History rounds the inverted values to three places; sell is 1 / (0.005663 × 1.006) ≈
        // 175.532.
        assertEquals("177.651 175.532 176.585", row(loadedHistory(a), 0));
    }

    @Test
    public void cardDetailsHaveNoBranchLinkAndHideTheMissingBuySide() {
        RateDetailsActivity a = openDetails("USD", "VISA", "tt");
        View v = page(a, 0).getView();
        // Card rates have no branch and no buy price, so both views are gone while the sell group
        // stays.
        assertEquals(View.GONE, v.findViewById(R.id.branchField).getVisibility());
        assertEquals(View.GONE, v.findViewById(R.id.buyGroup).getVisibility());
        assertEquals(View.VISIBLE, v.findViewById(R.id.sellGroup).getVisibility());
        assertEquals("7.8114", text(v, R.id.sell_hkd_field));
    }

    @Test
    public void historyMarksUpCardSellPricesAndTurnsCnzIntoPerHundred() {
        // Per-card markups on the middle that give each history sell price, e.g. 7.8114 × 1.010 ≈
        // 7.8895 for the first card.
        double[][] markups = {{1.010}, {1.010}, {1.027}};
        String[] cards = {"VISA", "MASTER", "AMEX"};
        for (int c = 0; c < cards.length; c++) {
            List<HistoryRate> rows = history("USD", cards[c]);
            assertEquals(100, rows.size());
            for (HistoryRate r : rows) {
                // For all 100 days, each card row needs sell = middle × markup and a buy of 0.
                assertEquals(cards[c], r.getMiddle() * markups[c][0], r.getSell(), 1e-9);
                assertEquals(0, r.getBuy(), 0);
            }
        }
        HistoryRate bank = history("USD", "HSBC").get(0);
        // A bank row keeps its sell, 7.8114 × 1.0006 ≈ 7.81609, with no card markup.
        assertEquals(7.81609, bank.getSell(), 0);
        assertEquals(7.8114, bank.getMiddle(), 0);

        List<HistoryRate> cny = history("CNY", "VISA"), cnz = history("CNZ", "VISA");
        assertEquals(cny.size(), cnz.size());
        for (int i = 0; i < cnz.size(); i++) {
            assertEquals(cny.get(i).getDate(), cnz.get(i).getDate());
            // CNZ rows match the CNY rows day by day, each middle turned into 100 / x (100 /
            // 1.0794 ≈ 92.6441) and the markup applied after that.
            assertEquals(100 / cny.get(i).getMiddle(), cnz.get(i).getMiddle(), 1e-9);
            assertEquals(100 / cny.get(i).getMiddle() * 1.010, cnz.get(i).getSell(), 1e-9);
        }
    }
}
