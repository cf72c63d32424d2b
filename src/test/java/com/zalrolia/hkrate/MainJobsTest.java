/*
 * Drives the main activity as a user would: the first start with its disclaimer and drawer, then
 * the currency, bank, favourites and portfolio tabs, and then the add/edit portfolio dialog. Each
 * test launches a fresh activity and acts on views, menus and context items. It calls settle or
 * waitFor before reading anything, then checks both the screen and what RateDatabase holds. The
 * static helpers at the end build portfolio entries and fetch the shown dialog, and
 * MainPortfolioRulesTest reuses them.
 */
package com.zalrolia.hkrate;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.Spinner;

import androidx.appcompat.app.AlertDialog;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;

import com.google.android.material.navigation.NavigationView;
import com.google.android.material.tabs.TabLayout;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.zalrolia.hkrate.model.PortfolioRate;
import com.zalrolia.hkrate.model.Rate;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Calendar;
import java.util.List;

import app.alvirel.AddPortfolioDialog;
import app.alvirel.BankRateFragment;
import app.alvirel.CurrencyRateFragment;
import app.alvirel.FavoriteFragment;
import app.alvirel.PortfolioFragment;
import app.data.RateDatabase;
import app.loaders.GroupRateLoader.RateGroup;

/** The start, the four tabs of the main screen and the add/edit dialog, each driven from its start as a user would. */
public class MainJobsTest extends ScreenSupport {

    /**
     * Ids of the name, buy and sell cells that row() reads from a rate row.
     */
    private static final int[] RATE_ROW = {R.id.nameField, R.id.buyField, R.id.sellField};

    @Test
    public void startShowsTabsDisclaimerOnceDrawerAndNoVersionDialog() throws Exception {
        HKRateApp app = (HKRateApp) RuntimeEnvironment.getApplication();
        // The remote config does carry a version message, so the missing version dialog below is
        // not for want of text.
        assertTrue(app.getRemoteConfig().getString("unsupported_version_message").length() > 0);

        HKRate first = Robolectric.buildActivity(HKRate.class).setup().get();
        settle(first);
        TabLayout tabs = first.findViewById(R.id.tab_layout);
        assertEquals(4, tabs.getTabCount());
        assertEquals("Currency", tabs.getTabAt(0).getText());
        assertEquals("Portfolio", tabs.getTabAt(3).getText());
        assertEquals("only the disclaimer, no version dialog by default", 1, ShadowDialog.getShownDialogs().size());
        AlertDialog disclaimer = latestDialog();
        assertEquals(first.getString(R.string.disclaim), message(disclaimer));
        // Accepting stores the disclaimer preference as true.
        press(disclaimer, DialogInterface.BUTTON_POSITIVE);
        assertTrue(prefs().getBoolean("disclaimer", false));

        // Clear the recorded dialogs so the second start is judged on its own.
        ShadowDialog.reset();
        HKRate again = Robolectric.buildActivity(HKRate.class).setup().get();
        settle(again);
        assertTrue("agreed once, not asked again", ShadowDialog.getShownDialogs().isEmpty());

        DrawerLayout drawer = again.findViewById(R.id.drawer_layout);
        // The menu key opens the drawer; slid steps its animation on every poll until it reports
        // open.
        again.onKeyDown(KeyEvent.KEYCODE_MENU, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
        waitFor(() -> slid(drawer) && drawer.isDrawerOpen(Gravity.START));
        NavigationView nav = again.findViewById(R.id.navigation_view);
        // Choosing settings closes the drawer and starts SettingActivity.
        nav.getMenu().performIdentifierAction(R.id.nav_setting, 0);
        waitFor(() -> slid(drawer) && !drawer.isDrawerVisible(Gravity.START));
        assertEquals(SettingActivity.class.getName(),
                shadowOf(again).getNextStartedActivity().getComponent().getClassName());
        nav.getMenu().performIdentifierAction(R.id.nav_backup, 0);
        assertEquals(BackupActivity.class.getName(),
                shadowOf(again).getNextStartedActivity().getComponent().getClassName());
        // About opens a dialog that may appear later, so wait for it before reading its message.
        nav.getMenu().performIdentifierAction(R.id.nav_about, 0);
        waitFor(() -> latestDialog() != null);
        assertTrue(message(latestDialog()).startsWith("HKRate v1.3.5"));

        // With the preference removed the disclaimer is asked again, and declining leaves the
        // preference unset.
        prefs().edit().remove("disclaimer").commit();
        HKRate third = Robolectric.buildActivity(HKRate.class).setup().get();
        waitFor(() -> latestDialog() != null);
        press(latestDialog(), DialogInterface.BUTTON_NEGATIVE);
        assertTrue("disagree closes the app", third.isFinishing());
        assertFalse(prefs().getBoolean("disclaimer", false));
    }

    @Test
    public void currencyTabListsPicksSortsRefreshesAndOffersRowActions() throws Exception {
        prefs().edit().putInt("dbversion", 6).commit();
        HKRate activity = launch();
        CurrencyRateFragment tab = tab(activity, 0, CurrencyRateFragment.class);
        ListView list = list(tab);
        // a returning user with nothing stored: the automatic refresh after the first load fetched
        assertEquals(8, count(list));
        // In the default order HSBC is the fifth row.
        assertArrayEquals(new String[] {"HSBC", "7.80671", "7.81609"}, row(list, 4, RATE_ROW));
        assertTrue(text(tab.getView(), R.id.middleprice).startsWith("Middle: 7.8114 ("));

        // Sorting by buy puts Bank of China (HK) first and a bank with no buy quote last, its buy
        // cell empty.
        tab.getView().findViewById(R.id.buyHeader).performClick();
        assertEquals("Bank of China (HK)", row(list, 0, RATE_ROW)[0]);
        assertEquals("", row(list, 7, RATE_ROW)[1]);
        // Sorting by sell is ascending, from 7.8114 in the first row to 7.81765 in the last.
        tab.getView().findViewById(R.id.sellHeader).performClick();
        assertEquals("7.8114", row(list, 0, RATE_ROW)[2]);
        assertEquals("7.81765", row(list, 7, RATE_ROW)[2]);

        ((Spinner) tab.getView().findViewById(R.id.spinner)).setSelection(2);
        settle(activity);
        ((RadioButton) tab.getView().findViewById(R.id.cash_button)).performClick();
        settle(activity);
        // Spinner position 2 on the cash side lists CNZ cash, which the database checks below
        // confirm as seven rates.
        assertEquals(7, count(list));
        assertArrayEquals(new String[] {"Chungking Mansions", "93.073", "92.219"}, row(list, 1, RATE_ROW));
        // The middle text ends with a part in parentheses, so only the value before it is
        // compared.
        assertEquals("Middle: 92.644", text(tab.getView(), R.id.middleprice).split(" \\(")[0]);

        RateDatabase db = RateDatabase.getInstance(activity);
        // Empty the stored rates, then refresh by menu item 1001 and later by a swipe; each must
        // fetch the seven CNZ cash rates again.
        db.clearRates();
        tab.onOptionsItemSelected(new RoboMenuItem(1001));
        settle(activity);
        assertEquals(7, db.getSortedRates(RateGroup.CURR, "CNZ", "cash").size());
        db.clearRates();
        swipe(tab);
        settle(activity);
        assertEquals(7, db.getSortedRates(RateGroup.CURR, "CNZ", "cash").size());
        assertEquals(7, count(list));

        // Row 1 is Chungking Mansions; adding it as a favourite also logs an analytics event whose
        // RATE parameter joins bank and currency with a dash.
        tab.onContextItemSelected(contextItem(tab, R.string.fav_add, 1));
        assertTrue(db.isFavorite("CNZ", "CHUNGKING", "cash"));
        List<FirebaseAnalytics.Event> events = FirebaseAnalytics.getInstance(activity).events;
        assertEquals("CHUNGKING-CNZ", events.get(events.size() - 1).params.getString("RATE"));

        // Row 0 is BOC; the dialog opens on the cash side because the tab is showing cash.
        tab.onContextItemSelected(contextItem(tab, R.string.port_add, 0));
        settle(activity);
        AddPortfolioDialog dialog = (AddPortfolioDialog) activity.getSupportFragmentManager()
                .findFragmentByTag("addPortfolioDialog");
        assertTrue(dialog.getDialog().isShowing());
        assertTrue(((RadioButton) dialog.getDialog().findViewById(R.id.cash_button)).isChecked());
        assertEquals("BOC's cash sell", "92.137",
                ((EditText) dialog.getDialog().findViewById(R.id.entry)).getText().toString());
        dialog.dismiss();

        // Tapping row 1 opens the details screen, with the tapped rate and its side as extras.
        list.performItemClick(list.getAdapter().getView(1, null, list), 1, 1);
        Intent details = shadowOf(activity).getNextStartedActivity();
        assertEquals(RateDetailsActivity.class.getName(), details.getComponent().getClassName());
        assertEquals("CHUNGKING", details.<Rate>getParcelableExtra("rate").getBank());
        assertEquals("cash", details.getStringExtra("ttcash"));

        // Rates are cleared before going back to position 0, so nothing stored can give a middle
        // value.
        db.clearRates();
        ((Spinner) tab.getView().findViewById(R.id.spinner)).setSelection(0);
        settle(activity);
        assertEquals("no middle rate stored for USD, CNZ's is not kept", "", text(tab.getView(), R.id.middleprice));
    }

    @Test
    public void bankTabFollowsHideSettingsAndListsOneBank() throws Exception {
        // Set before launch so the bank spinner is built without card issuers.
        prefs().edit().putBoolean("hide_credit", true).commit();
        HKRate activity = launch();
        BankRateFragment tab = tab(activity, 1, BankRateFragment.class);
        Spinner spinner = tab.getView().findViewById(R.id.spinner);
        assertEquals("banks and stores, no cards", 7, spinner.getAdapter().getCount());
        ListView list = list(tab);
        assertEquals("HSBC quotes tt in every currency", 12, count(list));

        spinner.setSelection(5);
        settle(activity);
        ((RadioButton) tab.getView().findViewById(R.id.cash_button)).performClick();
        settle(activity);
        // Position 5 on the cash side lists ten currencies, with USD in the last row.
        assertEquals(10, count(list));
        assertArrayEquals(new String[] {"USD/US Dollar", "7.80515", "7.81765"}, row(list, 9, RATE_ROW));
    }

    @Test
    public void favouritesTabListsRemovesUndoesRefreshesOpensAndClears() throws Exception {
        RateDatabase db = RateDatabase.getInstance(RuntimeEnvironment.getApplication());
        db.addFavorite("USD", "HSBC", "tt");
        db.addFavorite("CNZ", "CHUNGKING", "cash");
        HKRate activity = launch();
        FavoriteFragment tab = tab(activity, 2, FavoriteFragment.class);
        ListView list = list(tab);
        // CNZ comes before USD, and each name cell gives the currency on one line and the bank and
        // side on the next.
        assertEquals(2, count(list));
        assertArrayEquals(new String[] {"CNZ/Renminbi (per 100 HKD)\n  Chungking Mansions (Cash)", "93.073", "92.219"},
                row(list, 0, RATE_ROW));
        assertArrayEquals(new String[] {"USD/US Dollar\n  HSBC (TT)", "7.80671", "7.81609"}, row(list, 1, RATE_ROW));

        // Removing row 1 (USD, HSBC, tt) deletes it from the database at once; the snackbar's
        // action adds it back.
        tab.onContextItemSelected(contextItem(tab, R.string.fav_remove, 1));
        settle(activity);
        assertFalse(db.isFavorite("USD", "HSBC", "tt"));
        assertEquals(1, count(list));
        tapSnackbarAction(activity);
        settle(activity);
        assertTrue(db.isFavorite("USD", "HSBC", "tt"));
        assertEquals(2, count(list));

        // Favourites survive a cleared rate table followed by a refresh with menu item 1001.
        db.clearRates();
        tab.onOptionsItemSelected(new RoboMenuItem(1001));
        settle(activity);
        assertEquals(2, db.getFavoriteRates().size());

        // The details intent carries the favourite's rate, including its tt sell, and its side.
        list.performItemClick(list.getAdapter().getView(1, null, list), 1, 1);
        Intent details = shadowOf(activity).getNextStartedActivity();
        assertEquals(RateDetailsActivity.class.getName(), details.getComponent().getClassName());
        Rate rate = details.getParcelableExtra("rate");
        assertEquals("HSBC", rate.getBank());
        assertEquals(7.81609, rate.getTtSell(), 1e-9);
        assertEquals("tt", details.getStringExtra("ttcash"));

        // Menu item 1004 asks for confirmation, and confirming empties both the list and the
        // database.
        tab.onOptionsItemSelected(new RoboMenuItem(1004));
        waitFor(() -> latestDialog() != null);
        press(latestDialog(), DialogInterface.BUTTON_POSITIVE);
        settle(activity);
        assertEquals(0, count(list));
        assertEquals(0, db.getFavoriteRates().size());
    }

    @Test
    public void portfolioTabShowsTotalsAddsEditsRemovesUndoesExpandsAndClears() throws Exception {
        RateDatabase db = RateDatabase.getInstance(RuntimeEnvironment.getApplication());
        // 1000 USD bought at 7.7 three days ago.
        db.savePortfolioRate(entry("USD", "HSBC", "tt", 7.7, 1000, daysAgo(3)));
        HKRate activity = launch();
        PortfolioFragment tab = tab(activity, 3, PortfolioFragment.class);
        ListView list = list(tab);
        assertEquals(1, count(list));
        // Value is 1000 x 7.80671 = 7,806.71 and gain 7,806.71 - 7,700 = 106.71; change 106.71 /
        // 7,700 rounds to +1.39%.
        assertArrayEquals(new String[] {"1,000", "7.80671", "$7,806.71", "+$106.71"},
                row(list, 0, R.id.amountField, R.id.buyField, R.id.valueField, R.id.paLField));
        assertEquals("$7,700", tab.totalCostView.getText().toString());
        assertEquals("+1.39%", tab.changeView.getText().toString());
        assertEquals(0xFF66FF00, tab.profitLossView.getCurrentTextColor());

        // Menu item 1003 opens the add dialog; 7816.09 entered in HKD raises the total cost to
        // 7,700 + 7,816.09 = 15,516.09.
        tab.onOptionsItemSelected(new RoboMenuItem(1003));
        AlertDialog add = dialogOf(activity);
        ((RadioButton) add.findViewById(R.id.hkd_button)).performClick();
        ((EditText) add.findViewById(R.id.amount)).setText("7816.09");
        press(add, DialogInterface.BUTTON_POSITIVE);
        settle(activity);
        assertEquals(2, count(list));
        assertEquals("$15,516.09", tab.totalCostView.getText().toString());

        // The new entry is newest and so row 0; row 1 is the original 1000 USD entry, edited here.
        tab.onContextItemSelected(contextItem(tab, R.string.port_edit, 1));
        AlertDialog edit = dialogOf(activity);
        assertEquals("1000", ((EditText) edit.findViewById(R.id.amount)).getText().toString());
        assertEquals("7.7", ((EditText) edit.findViewById(R.id.entry)).getText().toString());
        ((EditText) edit.findViewById(R.id.entry)).setText("7.65");
        press(edit, DialogInterface.BUTTON_POSITIVE);
        settle(activity);
        List<PortfolioRate> stored = db.getPortfolioRates();
        assertEquals("edited in place", 2, stored.size());
        assertEquals("the amount shown is kept", 1000, stored.get(1).getAmount(), 1e-9);
        assertEquals(7.65, stored.get(1).getPrice(), 1e-9);

        // Row 0's id is kept; after removal and undo the row is back under a different id, so undo
        // inserts a fresh row.
        int id = stored.get(0).getId();
        tab.onContextItemSelected(contextItem(tab, R.string.port_remove, 0));
        settle(activity);
        assertEquals(1, count(list));
        tapSnackbarAction(activity);
        settle(activity);
        assertEquals(2, count(list));
        assertTrue(db.getPortfolioRates().get(0).getId() != id);

        // Tapping row 1 expands it: cost 7.65 x 1000 = 7,650, and change (7,806.71 - 7,650) /
        // 7,650 rounds to +2.05%.
        list.performItemClick(list.getAdapter().getView(1, null, list), 1, 1);
        assertArrayEquals(new String[] {"7.65", "$7,650", "+2.05%"},
                row(list, 1, R.id.entryField, R.id.costField, R.id.changeField));

        tab.onOptionsItemSelected(new RoboMenuItem(1004));
        // Wait until the confirmation dialog has its message before confirming.
        waitFor(() -> latestDialog() != null && message(latestDialog()) != null);
        press(latestDialog(), DialogInterface.BUTTON_POSITIVE);
        settle(activity);
        assertEquals(0, count(list));
        // With every entry gone the empty view is shown.
        assertEquals(View.VISIBLE, tab.emptyView.getVisibility());
    }

    @Test
    public void addDialogChecksConvertsFromHkdAndSaves() throws Exception {
        RateDatabase db = RateDatabase.getInstance(RuntimeEnvironment.getApplication());
        HKRate activity = launch();
        PortfolioFragment tab = tab(activity, 3, PortfolioFragment.class);
        tab.onOptionsItemSelected(new RoboMenuItem(1003));
        AlertDialog dialog = dialogOf(activity);
        EditText amount = dialog.findViewById(R.id.amount);
        EditText entry = dialog.findViewById(R.id.entry);
        // The default entry is filled in before HKD is chosen as the amount's unit.
        assertEquals("HSBC's tt sell", "7.81609", entry.getText().toString());
        ((RadioButton) dialog.findViewById(R.id.hkd_button)).performClick();
        View save = dialog.getButton(DialogInterface.BUTTON_POSITIVE);

        // Each bad input is refused with its own toast: first an empty amount, then an entry of 0.
        save.performClick();
        assertEquals(activity.getString(R.string.invalid_amount), ShadowToast.getTextOfLatestToast());
        amount.setText("1000");
        entry.setText("0");
        save.performClick();
        assertEquals(activity.getString(R.string.invalid_entry), ShadowToast.getTextOfLatestToast());
        ((Spinner) dialog.findViewById(R.id.curr_spinner)).setSelection(10);
        ((Spinner) dialog.findViewById(R.id.bank_spinner)).setSelection(4);
        settle(activity);
        // Currency position 10 with bank position 4 has no quote, so the entry is cleared, and a
        // typed price is still refused while the dialog stays open.
        assertEquals("DBS quotes no IDR", "", entry.getText().toString());
        entry.setText("0.00048");
        save.performClick();
        assertEquals(activity.getString(R.string.rate_not_available), ShadowToast.getTextOfLatestToast());
        assertTrue(dialog.isShowing());

        ((Spinner) dialog.findViewById(R.id.curr_spinner)).setSelection(2);
        ((Spinner) dialog.findViewById(R.id.bank_spinner)).setSelection(1);
        settle(activity);
        // Currency position 2 with bank position 1 fills in a quote again, so saving now succeeds
        // and closes the dialog.
        assertEquals("BOC's CNZ tt sell", "92.459", entry.getText().toString());
        save.performClick();
        settle(activity);
        assertFalse(dialog.isShowing());
        List<PortfolioRate> stored = db.getPortfolioRates();
        assertEquals(1, stored.size());
        // The HKD amount is converted: 1000 x 92.459 / 100 = 924.59, while the cost stays at the
        // 1000 HKD given.
        assertEquals("1000 HKD at 92.459 CNY per 100 HKD", 924.59, stored.get(0).getAmount(), 1e-6);
        assertEquals("BOC", stored.get(0).getBank());
        assertEquals(1000, stored.get(0).getCost(), 1e-6);
    }

    /** One frame of the drawer's slide (Robolectric draws no frames, so the slide is stepped here). */
    static boolean slid(DrawerLayout drawer) {
        // Always true, so it can go first in a waitFor condition and step the drawer on every
        // poll.
        drawer.computeScroll();
        return true;
    }

    /**
     * Builds an unsaved entry with no id set; callers pass it to savePortfolioRate.
     */
    static PortfolioRate entry(String curr, String bank, String ttCash, double price, double amount,
                               java.util.Date time) {
        PortfolioRate p = new PortfolioRate();
        p.setCurr(curr);
        p.setBank(bank);
        p.setTtCash(ttCash);
        p.setPrice(price);
        p.setAmount(amount);
        p.setTime(time);
        return p;
    }

    static java.util.Date daysAgo(int days) {
        // Calendar arithmetic keeps the current time of day and carries across month and year
        // ends.
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DAY_OF_MONTH, -days);
        return c.getTime();
    }

    /** The add/edit dialog once shown and filled (its spinners report, the stored price is put back). */
    static AlertDialog dialogOf(HKRate activity) throws InterruptedException {
        // Settle first so the dialog fragment is added before the lookup by its tag, which fails
        // the test if absent.
        settle(activity);
        Fragment f = activity.getSupportFragmentManager().findFragmentByTag("addPortfolioDialog");
        assertNotNull(f);
        AlertDialog d = (AlertDialog) ((AddPortfolioDialog) f).getDialog();
        // The dialog can show later than its fragment is added, so wait until it is showing.
        waitFor(d::isShowing);
        return d;
    }
}
