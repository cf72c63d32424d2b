/*
 * Checks the stored data behind the main screen's lists and how that data is read back. It covers
 * which banks a currency's sorted rates keep under the two hide preferences, and how favourites
 * and portfolio entries are keyed and updated. It also checks that the lists keep their stored
 * rows when the server is gone or the activity is stopped and restarted. Most tests read the
 * shared RateDatabase directly. The last two drive the activity's tabs through the ScreenSupport
 * helpers.
 */
package com.zalrolia.hkrate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.view.View;

import com.zalrolia.hkrate.model.FavoriteRate;
import com.zalrolia.hkrate.model.PortfolioRate;
import com.zalrolia.hkrate.model.Rate;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;

import java.util.ArrayList;
import java.util.List;

import app.alvirel.BankRateFragment;
import app.alvirel.CurrencyRateFragment;
import app.alvirel.FavoriteFragment;
import app.alvirel.PortfolioFragment;
import app.data.RateDatabase;
import app.loaders.GroupRateLoader.RateGroup;
import app.util.CurrencyNames;

/**
 * What the lists rest on: the stored rates (hide settings), favourites and portfolio in SQL, and the
 * loads when the server is down or the screen comes back.
 */
public class MainDataRulesTest extends ScreenSupport {

    /**
     * One database instance for the application, shared by every test here through getInstance.
     */
    private final Context app = RuntimeEnvironment.getApplication();
    private final RateDatabase db = RateDatabase.getInstance(app);

    @Test
    public void hideSettingsDropMoneyChangersAndCardsFromACurrencysRates() {
        // The update must report success first, since every bank list below is read back from the
        // database.
        assertTrue(CurrencyNames.update(app));
        assertEquals("[BOC, CHUNGKING, DBS, HANGSENG, HSBC, SCB, WINGWAH]", banks("cash"));
        assertEquals("[AMEX, BOC, DBS, HANGSENG, HSBC, MASTER, SCB, VISA]", banks("tt"));
        // hide_store drops CHUNGKING and WINGWAH from the cash list only, and the tt list stays
        // whole.
        prefs().edit().putBoolean("hide_store", true).commit();
        assertEquals("[BOC, DBS, HANGSENG, HSBC, SCB]", banks("cash"));
        assertEquals("[AMEX, BOC, DBS, HANGSENG, HSBC, MASTER, SCB, VISA]", banks("tt"));
        // hide_store is turned back off so the two settings are checked one at a time; hide_credit
        // drops AMEX, MASTER and VISA from tt and leaves cash alone.
        prefs().edit().putBoolean("hide_store", false).putBoolean("hide_credit", true).commit();
        assertEquals("[BOC, CHUNGKING, DBS, HANGSENG, HSBC, SCB, WINGWAH]", banks("cash"));
        assertEquals("[BOC, DBS, HANGSENG, HSBC, SCB]", banks("tt"));
    }

    @Test
    public void aFavouriteIsKeptOncePerSideWithThatSidesPrices() {
        assertTrue(CurrencyNames.update(app));
        db.addFavorite("USD", "HSBC", "tt");
        // A second add of the same currency, bank and side stores no new row.
        db.addFavorite("USD", "HSBC", "tt");
        assertEquals(1, db.getFavoriteRates().size());
        // The same currency and bank on the cash side counts as a separate favourite.
        db.addFavorite("USD", "HSBC", "cash");
        List<FavoriteRate> favourites = db.getFavoriteRates();
        assertEquals(2, favourites.size());
        for (FavoriteRate f : favourites) {
            boolean tt = f.getTtCash().equals("tt");
            // Each side carries its own prices: tt 7.80671 and 7.81609, cash 7.795 and 7.8278.
            assertEquals(tt ? 7.80671 : 7.795, f.getBuy(), 1e-9);
            assertEquals(tt ? 7.81609 : 7.8278, f.getSell(), 1e-9);
        }
        // Removing one side leaves the other side's favourite in place.
        db.removeFavorite("USD", "HSBC", "tt");
        assertFalse(db.isFavorite("USD", "HSBC", "tt"));
        assertTrue(db.isFavorite("USD", "HSBC", "cash"));
    }

    @Test
    public void portfolioInsertsForIdMinusOneAndUpdatesByIdAtTheSidesBuy() {
        assertTrue(CurrencyNames.update(app));
        // entry() sets no id, so each of these saves adds a row.
        PortfolioRate older = MainJobsTest.entry("USD", "HSBC", "cash", 7.7, 100, MainJobsTest.daysAgo(2));
        db.savePortfolioRate(older);
        db.savePortfolioRate(MainJobsTest.entry("USD", "HSBC", "tt", 7.7, 200, MainJobsTest.daysAgo(1)));
        List<PortfolioRate> stored = db.getPortfolioRates();
        assertEquals(2, stored.size());
        // The tt entry from one day ago comes before the cash entry from two days ago.
        assertEquals("newest first", 200, stored.get(0).getAmount(), 1e-9);
        assertEquals("tt buy", 7.80671, stored.get(0).getCurrentBuy(), 1e-9);
        assertEquals("cash buy", 7.795, stored.get(1).getCurrentBuy(), 1e-9);

        PortfolioRate edited = stored.get(1);
        edited.setAmount(300);
        // Saving an entry read back from the database, with its id, rewrites that row instead of
        // adding a third.
        db.savePortfolioRate(edited);
        stored = db.getPortfolioRates();
        assertEquals(2, stored.size());
        assertEquals(edited.getId(), stored.get(1).getId());
        assertEquals(300, stored.get(1).getAmount(), 1e-9);
    }

    @Test
    public void withTheServerDownEveryListKeepsWhatIsStored() throws Exception {
        db.addFavorite("USD", "HSBC", "tt");
        db.savePortfolioRate(MainJobsTest.entry("USD", "HSBC", "tt", 7.7, 100, MainJobsTest.daysAgo(1)));
        // Launch first so the rates are stored, then stop the server so every later load fails.
        HKRate activity = launch();
        server.stop();
        server = null;

        CurrencyRateFragment currencies = tab(activity, 0, CurrencyRateFragment.class);
        // A refresh with no server still shows the eight stored rates.
        currencies.onOptionsItemSelected(new RoboMenuItem(1001));
        settle(activity);
        assertEquals(8, count(list(currencies)));
        FavoriteFragment favourites = tab(activity, 2, FavoriteFragment.class);
        // A swipe refresh on favourites keeps its one stored entry, and the portfolio refresh
        // keeps its entry and still hides the progress bar.
        swipe(favourites);
        settle(activity);
        assertEquals(1, count(list(favourites)));
        PortfolioFragment portfolio = tab(activity, 3, PortfolioFragment.class);
        portfolio.onOptionsItemSelected(new RoboMenuItem(1001));
        settle(activity);
        assertEquals(1, count(list(portfolio)));
        assertEquals(View.GONE, portfolio.progressBar.getVisibility());

        HKRate next = launch();
        assertEquals("a new start shows the stored rates", 8, count(list(tab(next, 0, CurrencyRateFragment.class))));
    }

    @Test
    public void comingBackToHKRateKeepsTheListsShown() throws Exception {
        // The disclaimer is marked as accepted so its dialog does not open over the tabs.
        prefs().edit().putBoolean("disclaimer", true).commit();
        ActivityController<HKRate> controller = Robolectric.buildActivity(HKRate.class).setup();
        settle(controller.get());
        CurrencyRateFragment currencies = tab(controller.get(), 0, CurrencyRateFragment.class);
        BankRateFragment banks = tab(controller.get(), 1, BankRateFragment.class);
        assertEquals(8, count(list(currencies)));
        // Stop and restart the same activity; both lists must still hold all their rows once the
        // restart settles.
        controller.pause().stop();
        controller.restart().start().resume();
        settle(controller.get());
        assertEquals(8, count(list(currencies)));
        assertEquals(12, count(list(banks)));
    }

    /**
     * Joins the bank codes of USD's sorted rates on one side; List.toString makes the assertions
     * check order as well as membership.
     */
    private String banks(String ttCash) {
        List<String> banks = new ArrayList<>();
        for (Rate r : db.getSortedRates(RateGroup.CURR, "USD", ttCash)) {
            banks.add(r.getBank());
        }
        return banks.toString();
    }
}
