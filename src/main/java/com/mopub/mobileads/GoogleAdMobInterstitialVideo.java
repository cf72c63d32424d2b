/*
 * Adapts a Google Play Services InterstitialAd to the CustomEventInterstitial contract.
 * loadInterstitial first requires an active Wi-Fi connection and then an ad unit id in
 * serverExtras. It builds the ad, adds an optional Location from localExtras and starts an
 * asynchronous load. Results come back through the inner listener class, which forwards each event
 * to the CustomEventInterstitialListener stored at the start of loading, so loadInterstitial must
 * run before showInterstitial or any callback. onInvalidate detaches that listener from the ad.
 */
package com.mopub.mobileads;

import android.content.Context;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;

import java.util.Map;

public class GoogleAdMobInterstitialVideo extends CustomEventInterstitial {

    /**
     * Key looked up in localExtras; only a value that is an actual Location instance is used.
     */
    public static final String LOCATION_KEY = "location";
    /**
     * Key in serverExtras for the ad unit id; its presence alone makes the extras valid.
     */
    public static final String AD_UNIT_ID_KEY = "adUnitID";

    /**
     * Replaced on each load that passes both the Wi-Fi and extras checks; left as it was when
     * loading stops early.
     */
    private InterstitialAd mInterstitialAd;

    /**
     * Package-visible so the inner listener can forward events; assigned first in every load,
     * before any failure can be reported.
     */
    CustomEventInterstitialListener mInterstitialListener;

    @Override
    protected void loadInterstitial(
            Context context,
            CustomEventInterstitialListener customEventInterstitialListener,
            Map<String, Object> localExtras,
            Map<String, String> serverExtras) {
        mInterstitialListener = customEventInterstitialListener;

        ConnectivityManager connectivityManager =
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Only the Wi-Fi network is queried, so a connection over mobile data alone counts as not
        // connected.
        NetworkInfo activeNetwork = connectivityManager.getNetworkInfo(
                ConnectivityManager.TYPE_WIFI);
        // A null NetworkInfo is treated the same as a disconnected one.
        boolean isConnected = activeNetwork != null && activeNetwork.isConnected();

        if (!isConnected) {
            // Video interstitials are only requested over Wi-Fi
            mInterstitialListener.onInterstitialFailed(MoPubErrorCode.NETWORK_NO_FILL);
            return;
        }

        // Only the key's presence is checked, so an empty id still reaches setAdUnitId.
        if (extrasAreValid(serverExtras)) {
            String adUnitId = serverExtras.get(AD_UNIT_ID_KEY);
            mInterstitialAd = new InterstitialAd(context);
            mInterstitialAd.setAdUnitId(adUnitId);
            // The listener is attached before loadAd so the outcome of this load reaches
            // mInterstitialListener.
            mInterstitialAd.setAdListener(new AdMobInterstitialAdListener());

            AdRequest.Builder initialBuilder = new AdRequest.Builder();
            initialBuilder.c("MoPub");

            // Location is optional; without a valid one the request is built without it.
            Location location = extractLocation(localExtras);
            if (location != null) {
                initialBuilder.setLocation(location);
            }

            // The load is asynchronous; success or failure arrives later through
            // AdMobInterstitialAdListener, not as a result here.
            try {
                mInterstitialAd.loadAd(initialBuilder.build());
            } catch (NoClassDefFoundError e) {
                // Google Play Services ads is not included in the build
                mInterstitialListener.onInterstitialFailed(MoPubErrorCode.NETWORK_NO_FILL);
            }
        } else {
            // Reached when the ad unit id key is absent from serverExtras.
            mInterstitialListener.onInterstitialFailed(MoPubErrorCode.ADAPTER_CONFIGURATION_ERROR);
        }
    }

    @Override
    protected void showInterstitial() {
        // When this check fails nothing is shown and no failure callback is made; only a debug log
        // is written.
        if (mInterstitialAd.a()) {
            mInterstitialAd.b();
        } else {
            Log.d("MoPub", "Tried to show a Google AdMob video interstitial ad before it finished " +
                    "loading. Please try again.");
        }
    }

    @Override
    protected void onInvalidate() {
        // Null when no ad was ever created because loading stopped at the Wi-Fi or extras check.
        if (mInterstitialAd != null) {
            mInterstitialAd.setAdListener((AdListener) null);
        }
    }

    /*
     * Parse out the location from the localExtras map.
     */
    private Location extractLocation(Map<String, Object> localExtras) {
        Location location = null;

        // A missing key or a value of another type leaves the result null.
        Object extrasLocation = localExtras.get(LOCATION_KEY);
        if (extrasLocation instanceof Location) {
            location = (Location) extrasLocation;
        }

        return location;
    }

    private boolean extrasAreValid(Map<String, String> serverExtras) {
        return serverExtras.containsKey(AD_UNIT_ID_KEY);
    }

    /*
     * Google Play Services listener
     */
    private class AdMobInterstitialAdListener extends AdListener {
        /**
         * Its body reports dismissal to the stored listener.
         */
        @Override
        public void a() {
            mInterstitialListener.onInterstitialDismissed();
        }

        @Override
        public void onAdFailedToLoad(int errorCode) {
            String errorString = "Google Play Services SDK "
                    + "interstitial failed to preload with errorCode: " + String.valueOf(errorCode);
            Log.d("MoPub", errorString);

            // Network errors map to NETWORK_NO_FILL, as the Wi-Fi check does; every other code
            // becomes UNSPECIFIED.
            if (errorCode == AdRequest.ERROR_CODE_NETWORK_ERROR) {
                mInterstitialListener.onInterstitialFailed(MoPubErrorCode.NETWORK_NO_FILL);
            } else {
                mInterstitialListener.onInterstitialFailed(MoPubErrorCode.UNSPECIFIED);
            }
        }

        /**
         * Reports loaded and then shown, in that order, from a single event.
         */
        @Override
        public void d() {
            mInterstitialListener.onInterstitialLoaded();
            mInterstitialListener.onInterstitialShown();
        }

        @Override
        public void onAdLeftApplication() {
            // Leaving the application counts as a click, so the click is reported before the leave
            // callback.
            mInterstitialListener.onInterstitialClicked();
            mInterstitialListener.onLeaveApplication();
        }
    }
}
