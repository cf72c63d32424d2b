/*
 * Wraps the Google Mobile Ads calls the screens make. initialize starts the SDK and hands control
 * back through an AdShowCallback once the SDK reports completion. The three banner entry points
 * all funnel into loadBanner, which sends a plain request only when a view is given.
 * loadInterstitial loads a full-screen ad and reports the outcome through an AdLoadCallback. No
 * state is kept between calls, and each method builds a fresh AdRequest.
 */
package ads;

import android.app.Activity;
import android.content.Context;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;

/**
 * The app's ad calls: SDK start, the banners of the main and details screens and of the converter tab, and the
 * interstitial that the details screen shows on leaving.
 */
public final class AdHelper {

    /**
     * Only static members, so the class is never instantiated.
     */
    private AdHelper() {
    }

    /** Starts the ad SDK, then calls callback.onReady(). */
    public static void initialize(Context context, final AdShowCallback callback) {
        // The status is not inspected, so onReady runs even when some adapters report a failed
        // start.
        MobileAds.initialize(context, new OnInitializationCompleteListener() {
            @Override
            public void onInitializationComplete(InitializationStatus status) {
                callback.onReady();
            }
        });
    }

    /** Loads the main screen's banner; a layout without one passes null. */
    public static void setupMainBanner(Activity activity, AdView adView) {
        loadBanner(adView);
    }

    /** Loads the details screen's banner; a layout without one passes null. */
    public static void setupDetailsBanner(Activity activity, AdView adView) {
        loadBanner(adView);
    }

    /**
     * Loads a banner into adView when there is one. The screens pass false and null for the request options
     * (non-personalized ads, content URL); the request built here carries no options.
     */
    public static void loadBannerAd(Context context, AdView adView, boolean nonPersonalized, String contentUrl) {
        loadBanner(adView);
    }

    /**
     * All banner entry points end here, and a null view is a no-op, so a layout without a banner
     * needs no check of its own.
     */
    private static void loadBanner(AdView adView) {
        if (adView != null) {
            adView.loadAd(new AdRequest.Builder().build());
        }
    }

    /**
     * Loads an interstitial and reports it to callback: onAdLoaded with the ad, or onAdFailedToLoad; a later
     * failure to show the ad is reported as onAdFailedToShow.
     */
    public static void loadInterstitial(Context context, String adUnitId, final AdLoadCallback callback) {
        // The result arrives asynchronously through the anonymous callback, so this method returns
        // before either onAdLoaded or onAdFailedToLoad runs.
        InterstitialAd.load(context, adUnitId, new AdRequest.Builder().build(), new InterstitialAdLoadCallback() {
            @Override
            public void onAdLoaded(InterstitialAd interstitialAd) {
                // The show-failure callback is attached before the ad is handed over, so a show
                // attempted right inside onAdLoaded is already covered. Dismissal and other
                // full-screen events are not forwarded.
                interstitialAd.setFullScreenContentCallback(new FullScreenContentCallback() {
                    @Override
                    public void onAdFailedToShowFullScreenContent(AdError error) {
                        callback.onAdFailedToShow();
                    }
                });
                callback.onAdLoaded(interstitialAd);
            }

            @Override
            public void onAdFailedToLoad(LoadAdError error) {
                callback.onAdFailedToLoad();
            }
        });
    }

    /** Told how an interstitial load, and a later show, went. */
    public interface AdLoadCallback {

        /**
         * Receives the loaded ad with the show-failure callback already attached.
         */
        void onAdLoaded(InterstitialAd interstitialAd);

        void onAdFailedToLoad();

        void onAdFailedToShow();
    }

    /** Called once the ad SDK is ready. */
    public abstract static class AdShowCallback {

        /**
         * Held for the implementer's use; AdHelper itself never reads it.
         */
        public final Context context;

        public AdShowCallback(Context context) {
            this.context = context;
        }

        public abstract void onReady();
    }
}
