/*
 * Shows one rate, read from the launching intent's "rate" parcelable and "ttcash" string, in four
 * tabs: a calculator, a 90-day chart, a 365-day chart and a history list. The toolbar menu either
 * adds the rate to a portfolio through a dialog or toggles it as a favorite in RateDatabase, keyed
 * by currency, bank and ttCash. Leaving by back or by the home button first shows the app's cached
 * interstitial, if one is loaded, and then finishes. onStart logs a RATE_DETAILS analytics event
 * every time the screen becomes visible.
 */
package com.zalrolia.hkrate;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import androidx.activity.OnBackPressedCallback;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.viewpager.widget.ViewPager;

import app.data.RateDatabase;
import app.data.TabPagerAdapter;
import app.alvirel.AddPortfolioDialog;
import app.alvirel.RateCalculatorFragment;
import app.alvirel.RateChartFragment;
import app.alvirel.RateHistoryFragment;

import com.zalrolia.hkrate.model.PortfolioRate;
import com.zalrolia.hkrate.model.Rate;
import com.google.android.gms.ads.AdView;
import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.tabs.TabLayout;
import com.google.firebase.analytics.FirebaseAnalytics;

import app.util.CurrencyNames;

public class RateDetailsActivity extends AppCompatActivity {

    /**
     * Arbitrary item ids, compared only in onOptionsItemSelected.
     */
    private static final int MENU_ADD_PORTFOLIO = 1003;
    private static final int MENU_FAVORITE = 1005;

    /**
     * Precondition: the launching intent must carry "rate", because onCreate dereferences it
     * immediately; ttCash may be whatever string was passed, including null.
     */
    public Rate rate;
    public String ttCash;
    public AdView adView;

    public static void showAdOnBack(RateDetailsActivity activity) {
        activity.showInterstitialAd();
    }

    /**
     * The favorite item's title and icon reflect the database state when the menu is created;
     * onOptionsItemSelected later flips them in place instead of rebuilding the menu.
     */
    public void addMenuItems(Menu menu) {
        menu.add(0, MENU_ADD_PORTFOLIO, 0, R.string.port_add)
                .setIcon(R.drawable.outline_savings_white_24)
                .setShowAsAction(
                        MenuItem.SHOW_AS_ACTION_ALWAYS);

        if (RateDatabase.getInstance(this)
                .isFavorite(rate.getCurr(), rate.getBank(), ttCash)) {
            menu.add(0, MENU_FAVORITE, 1, R.string.fav_remove)
                    .setIcon(R.drawable.outline_playlist_remove_white_24)
                    .setShowAsAction(
                            MenuItem.SHOW_AS_ACTION_ALWAYS);
        } else {
            menu.add(0, MENU_FAVORITE, 1, R.string.fav_add)
                    .setIcon(R.drawable.outline_playlist_add_white_24)
                    .setShowAsAction(
                            MenuItem.SHOW_AS_ACTION_ALWAYS);
        }
    }

    /**
     * When no interstitial is loaded, nothing happens; both callers finish the activity either
     * way.
     */
    public final void showInterstitialAd() {
        if (((HKRateApp) getApplication()).getInterstitialAd() != null) {
            ((HKRateApp) getApplication()).getInterstitialAd().show(this);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.details);

        Toolbar toolbar = findViewById(R.id.toolbar);

        setSupportActionBar(toolbar);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setElevation(0);

        rate = getIntent().getParcelableExtra("rate");
        String curr = rate.getCurr();

        ttCash = getIntent().getStringExtra("ttcash");

        getSupportActionBar().setTitle(curr + " - " + CurrencyNames.getDisplayName(this, rate.getBank()));

        TabPagerAdapter tabPagerAdapter = new TabPagerAdapter(this);

        // Each tab gets a fresh Bundle, so its arguments are independent of the others; only the
        // two chart tabs carry "days", 90 and 365.
        Bundle bundle = new Bundle();
        bundle.putParcelable("rate", rate);
        bundle.putString("ttcash", ttCash);
        tabPagerAdapter.addTab(getString(R.string.alvirel), RateCalculatorFragment.class, bundle);

        bundle = new Bundle();
        bundle.putParcelable("rate", rate);
        bundle.putString("ttcash", ttCash);
        bundle.putInt("days", 90);
        tabPagerAdapter
                .addTab(getString(R.string.three_month_chart), RateChartFragment.class, bundle);

        bundle = new Bundle();
        bundle.putParcelable("rate", rate);
        bundle.putString("ttcash", ttCash);
        bundle.putInt("days", 365);
        tabPagerAdapter
                .addTab(getString(R.string.one_year_chart), RateChartFragment.class, bundle);

        bundle = new Bundle();
        bundle.putParcelable("rate", rate);
        bundle.putString("ttcash", ttCash);
        tabPagerAdapter.addTab(getString(R.string.history), RateHistoryFragment.class, bundle);

        ViewPager vp = findViewById(R.id.pager);
        vp.setAdapter(tabPagerAdapter);
        TabLayout tl = findViewById(R.id.tab_layout);
        tl.setupWithViewPager(vp);

        adView = findViewById(R.id.adView);
        ads.AdHelper.setupDetailsBanner(this, adView);

        // The enabled callback intercepts every back press: it shows the ad, if any, then finishes
        // instead of running the default back handling.
        OnBackPressedCallback callback = new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                showAdOnBack(RateDetailsActivity.this);
                finish();
            }
        };

        // Registering with this activity as lifecycle owner ties the callback's lifetime to the
        // activity.
        getOnBackPressedDispatcher().addCallback(this, callback);

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        addMenuItems(menu);

        return true;

    }

    @Override
    public void onDestroy() {
        if (adView != null) {
            adView.destroy();
        }

        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        Bundle bundle;
        switch (item.getItemId()) {
            // The home button takes the same path as back: ad first, then finish.
            case android.R.id.home:
                showInterstitialAd();
                finish();
                break;
            case MENU_ADD_PORTFOLIO:
                // The new portfolio entry copies only currency, bank and ttCash; everything else
                // is left to AddPortfolioDialog.
                PortfolioRate prate = new PortfolioRate();
                prate.setCurr(rate.getCurr());
                prate.setBank(rate.getBank());
                prate.setTtCash(ttCash);

                AddPortfolioDialog dialog = new AddPortfolioDialog(prate);
                dialog.show(getSupportFragmentManager(), "addPortfolioDialog");
                break;
            case MENU_FAVORITE:
                String curr = rate.getCurr();
                // The toggle re-queries the database instead of trusting the menu title. Example:
                // if the rate is already a favorite, it is removed, a snackbar shows "bank name -
                // currency", and the item switches to the add icon and title.
                if (RateDatabase.getInstance(this)
                        .isFavorite(rate.getCurr(), rate.getBank(), ttCash)) {
                    RateDatabase.getInstance(this)
                            .removeFavorite(rate.getCurr(), rate.getBank(), ttCash);
                    // Any snackbar failure is swallowed, so the database change and the menu
                    // update still take effect.
                    try {
                        Snackbar.make(findViewById(android.R.id.content),
                                getString(R.string.fav_removed,
                                        CurrencyNames.getDisplayName(this, rate.getBank())
                                                + " - " + curr),
                                Snackbar.LENGTH_SHORT)
                                .show();
                    } catch (Exception e) {
                        // nvm
                    }
                    item.setIcon(R.drawable.outline_playlist_add_white_24);
                    item.setTitle(R.string.fav_add);
                } else {
                    // Only additions are logged, with "bank-currency" as the RATE parameter.
                    bundle = new Bundle();
                    bundle.putString("RATE", rate.getBank() + "-" + rate.getCurr());
                    FirebaseAnalytics.getInstance(this).logEvent("FAVORITE", bundle);

                    RateDatabase.getInstance(this)
                            .addFavorite(rate.getCurr(), rate.getBank(), ttCash);
                    try {
                        Snackbar.make(findViewById(android.R.id.content),
                                getString(R.string.fav_added,
                                        CurrencyNames.getDisplayName(this, rate.getBank())
                                                + " - " + curr),
                                Snackbar.LENGTH_SHORT)
                                .show();
                    } catch (Exception e) {
                        // nvm
                    }
                    item.setIcon(R.drawable.outline_playlist_remove_white_24);
                    item.setTitle(R.string.fav_remove);
                }
                break;
            default:
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onStart() {
        super.onStart();

        // Runs on every start, so returning to this screen from another app logs the event again.
        Bundle bundle = new Bundle();
        bundle.putString("RATE", rate.getBank() + "-" + rate.getCurr());
        FirebaseAnalytics.getInstance(this).logEvent("RATE_DETAILS", bundle);
    }
}
