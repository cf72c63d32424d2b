/*
 * Checks the portfolio sums and colours shown on the main screen's fourth tab, and the rules of
 * its add/edit dialog. Entries are saved straight to RateDatabase before launch. The tab's rows
 * and totals are then read through the ScreenSupport helpers. The dialog is driven through
 * MainJobsTest.dialogOf, including across an activity recreate.
 */
package com.zalrolia.hkrate;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.zalrolia.hkrate.model.PortfolioRate;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Calendar;

import app.alvirel.PortfolioFragment;
import app.data.RateDatabase;

/**
 * Cost is entry x amount and value is the current buy x amount (CNZ: 100 / rate x amount); gains are
 * green, losses red, even totals yellow. The add/edit dialog refuses a future date and takes an
 * amount given in the currency as it is.
 */
public class MainPortfolioRulesTest extends ScreenSupport {

    /**
     * Ids of the value and profit-or-loss cells that row() reads.
     */
    private static final int[] ENTRY_ROW = {R.id.valueField, R.id.paLField};

    private final RateDatabase db = RateDatabase.getInstance(RuntimeEnvironment.getApplication());

    @Test
    public void lossIsRedGainGreenAndCnzCountsPer100Hkd() throws Exception {
        // 1000 USD at 7.9 costs 7,900 and is now worth 7,806.71, a loss of 93.29 shown in red.
        db.savePortfolioRate(MainJobsTest.entry("USD", "HSBC", "tt", 7.9, 1000, MainJobsTest.daysAgo(1)));
        // 950 CNY bought at 95 per 100 HKD costs 950 x 100 / 95 = 1,000 HKD.
        db.savePortfolioRate(MainJobsTest.entry("CNZ", "BOC", "cash", 95, 950, MainJobsTest.daysAgo(2)));
        PortfolioFragment tab = tab(launch(), 3, PortfolioFragment.class);
        ListView rows = list(tab);
        assertArrayEquals(new String[] {"$7,806.71", "-$93.29"}, row(rows, 0, ENTRY_ROW));
        assertEquals(0xFFFF0000, paL(rows, 0).getCurrentTextColor());
        assertArrayEquals("950 CNY cost 1000 HKD, now worth 950 x 100 / 93.1567",
                new String[] {"$1,019.79", "+$19.79"}, row(rows, 1, ENTRY_ROW));
        assertEquals(0xFF66FF00, paL(rows, 1).getCurrentTextColor());

        // Totals: cost 7,900 + 1,000 = 8,900 and value 7,806.71 + 1,019.79 = 8,826.5, so -73.5,
        // and -73.5 / 8,900 rounds to -0.83%.
        assertEquals("$8,900", tab.totalCostView.getText().toString());
        assertEquals("$8,826.5", tab.totalValueView.getText().toString());
        assertEquals("-$73.5", tab.profitLossView.getText().toString());
        assertEquals("-0.83%", tab.changeView.getText().toString());
        assertEquals(Color.RED, tab.profitLossView.getCurrentTextColor());
        assertEquals(Color.RED, tab.changeView.getCurrentTextColor());
    }

    @Test
    public void evenTotalsAreYellow() throws Exception {
        // The entry price equals the current buy, so value equals cost and the change is zero.
        db.savePortfolioRate(MainJobsTest.entry("USD", "HSBC", "tt", 7.80671, 1000, MainJobsTest.daysAgo(1)));
        PortfolioFragment tab = tab(launch(), 3, PortfolioFragment.class);
        // Zero is shown with a plus sign, in yellow.
        assertEquals("+$0", tab.profitLossView.getText().toString());
        assertEquals("+0%", tab.changeView.getText().toString());
        assertEquals(Color.YELLOW, tab.profitLossView.getCurrentTextColor());
        assertEquals(Color.YELLOW, tab.changeView.getCurrentTextColor());
    }

    @Test
    public void dialogRefusesAFutureDateThenSavesTheForeignAmountAsGiven() throws Exception {
        Calendar tomorrow = Calendar.getInstance();
        tomorrow.add(Calendar.DAY_OF_MONTH, 1);
        // Stored with tomorrow's date, which the dialog then refuses on save.
        db.savePortfolioRate(MainJobsTest.entry("USD", "HSBC", "tt", 7.7, 100, tomorrow.getTime()));
        HKRate activity = launch();
        // Kept to show that the later save rewrites this same row.
        int id = db.getPortfolioRates().get(0).getId();
        PortfolioFragment tab = tab(activity, 3, PortfolioFragment.class);
        tab.onContextItemSelected(contextItem(tab, R.string.port_edit, 0));
        AlertDialog dialog = MainJobsTest.dialogOf(activity);
        EditText entry = dialog.findViewById(R.id.entry);
        assertEquals("the stored entry is put back", "7.7", entry.getText().toString());
        View save = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
        // Saving without touching the date is refused, and the dialog stays open.
        save.performClick();
        assertEquals(activity.getString(R.string.invalid_date), ShadowToast.getTextOfLatestToast());
        assertTrue(dialog.isShowing());

        dialog.findViewById(R.id.entry_date).performClick();
        // Accepting the picker as opened sets today's date; idling the main looper lets its
        // callback run before the field is read.
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Calendar today = Calendar.getInstance();
        assertEquals("the picker goes no later than today",
                today.get(Calendar.YEAR) + "-" + (today.get(Calendar.MONTH) + 1) + "-" + today.get(Calendar.DAY_OF_MONTH),
                ((TextView) dialog.findViewById(R.id.entry_date)).getText().toString());
        ((RadioButton) dialog.findViewById(R.id.cash_button)).performClick();
        // Switching to cash replaces the entry price with that side's quote.
        assertEquals("HSBC's cash sell", "7.8278", entry.getText().toString());
        ((RadioButton) dialog.findViewById(R.id.for_button)).performClick();
        ((EditText) dialog.findViewById(R.id.amount)).setText("500");
        // With the amount in the currency, 500 is stored exactly as typed, with no conversion.
        save.performClick();
        settle(activity);
        assertFalse(dialog.isShowing());

        PortfolioRate saved = db.getPortfolioRates().get(0);
        assertEquals(1, db.getPortfolioRates().size());
        assertEquals(id, saved.getId());
        assertEquals(500, saved.getAmount(), 1e-9);
        assertEquals(7.8278, saved.getPrice(), 1e-9);
        assertEquals("cash", saved.getTtCash());
        // The stored time is no later than now, so the picked date is what was saved.
        assertFalse(saved.getTime().after(new java.util.Date()));
    }

    @Test
    public void editDialogKeepsTheStoredPriceAndItsItemWhenRebuilt() throws Exception {
        db.savePortfolioRate(MainJobsTest.entry("USD", "HSBC", "tt", 7.7, 1000, MainJobsTest.daysAgo(1)));
        // The disclaimer is accepted up front so its dialog does not stand in front of the edit
        // dialog.
        prefs().edit().putBoolean("disclaimer", true).commit();
        ActivityController<HKRate> controller = Robolectric.buildActivity(HKRate.class).setup();
        settle(controller.get());
        PortfolioFragment tab = tab(controller.get(), 3, PortfolioFragment.class);
        tab.onContextItemSelected(contextItem(tab, R.string.port_edit, 0));
        AlertDialog dialog = MainJobsTest.dialogOf(controller.get());
        Spinner bank = dialog.findViewById(R.id.bank_spinner);
        // a spinner's first report that comes late, after the stored price was put back
        bank.getOnItemSelectedListener().onItemSelected(bank, null, bank.getSelectedItemPosition(), 0);
        // The late report must leave the stored 7.7 in place rather than the bank's current price.
        assertEquals("7.7", ((EditText) dialog.findViewById(R.id.entry)).getText().toString());

        // Recreating the activity rebuilds the dialog fragment, and its amount and entry must come
        // back as they were.
        controller.recreate();
        AlertDialog rebuilt = MainJobsTest.dialogOf(controller.get());
        assertEquals("1000", ((EditText) rebuilt.findViewById(R.id.amount)).getText().toString());
        assertEquals("7.7", ((EditText) rebuilt.findViewById(R.id.entry)).getText().toString());
        press(rebuilt, DialogInterface.BUTTON_POSITIVE);
        settle(controller.get());
        assertEquals("the entry is updated, not added", 1, db.getPortfolioRates().size());
    }

    /**
     * Builds a fresh row view from the adapter and returns its profit-or-loss field, whose text
     * colour the tests check.
     */
    private static TextView paL(ListView rows, int position) {
        return rows.getAdapter().getView(position, null, rows).findViewById(R.id.paLField);
    }
}
