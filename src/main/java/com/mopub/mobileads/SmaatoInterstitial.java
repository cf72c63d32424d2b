/*
 * Wraps a Smaato Interstitial for the CustomEventInterstitial flow. loadInterstitial stores the
 * listener, creates the SDK object once and registers itself as its listener, then applies the
 * publisher and adspace ids from serverExtras and starts an asynchronous load. The
 * InterstitialAdListener callbacks below each translate one SDK event into one listener call.
 * showInterstitial presents the ad only when the SDK reports it ready.
 */
package com.mopub.mobileads;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import com.smaato.soma.interstitial.Interstitial;
import com.smaato.soma.interstitial.InterstitialAdListener;

import java.util.Map;

public class SmaatoInterstitial extends CustomEventInterstitial
        implements InterstitialAdListener {

    public static final String PUBLISHER_ID_KEY = "publisherId";
    public static final String AD_SPACE_ID_KEY = "adspaceId";

    public static final String LOCATION_KEY = "location";

    /**
     * Overwritten on every load, so callbacks always go to the most recent listener.
     */
    private CustomEventInterstitialListener customEventInterstitialListener;
    private Interstitial interstitial;

    @Override
    protected void loadInterstitial(Context context, CustomEventInterstitialListener customEventInterstitialListener,
                                    Map<String, Object> localExtras, Map<String, String> serverExtras) {
        this.customEventInterstitialListener = customEventInterstitialListener;
        // Created once and reused by later loads, keeping the Activity passed on the first call.
        if(interstitial == null) {
            // Requires an Activity context; any other Context type throws ClassCastException on
            // this cast.
            interstitial = new Interstitial((Activity) context);
            interstitial.setInterstitialAdListener(this);
        }
        // Both ids must be present integer strings; otherwise parseInt throws
        // NumberFormatException out of this method and no failure callback is made.
        final int publisherId = Integer.parseInt(serverExtras.get(PUBLISHER_ID_KEY));
        final int adspaceId = Integer.parseInt(serverExtras.get(AD_SPACE_ID_KEY));
        interstitial.getAdSettings().setPublisherId(publisherId);
        interstitial.getAdSettings().setAdspaceId(adspaceId);
        interstitial.asyncLoadNewBanner();
    }

    @Override
    protected void showInterstitial() {
        // If the ad is not ready, nothing is shown and no callback fires.
        if (interstitial.isInterstitialReady()) {
            interstitial.show();
        } else {
            Log.d("MoPub", "Tried to show a Smaato interstitial ad before it finished loading. Please try again.");
        }
    }

    @Override
    protected void onInvalidate() {}

    @Override
    public void onFailedToLoadAd() {
        Log.d("MoPub", "Smaato interstitial ad failed to load.");
        // Every load failure is reported as NO_FILL, whatever the cause.
        customEventInterstitialListener.onInterstitialFailed(MoPubErrorCode.NO_FILL);
    }

    @Override
    public void onReadyToShow() {
        Log.d("MoPub", "Smaato interstitial ad loaded successfully.");
        customEventInterstitialListener.onInterstitialLoaded();
    }

    @Override
    public void onWillShow() {
        Log.d("MoPub", "Showing Smaato interstitial ad.");
        customEventInterstitialListener.onInterstitialShown();
    }

    @Override
    public void onWillOpenLandingPage() {
        Log.d("MoPub", "Smaato interstitial ad clicked.");
        customEventInterstitialListener.onInterstitialClicked();
    }

    @Override
    public void onWillClose() {
        Log.d("MoPub", "Smaato interstitial ad dismissed.");
        customEventInterstitialListener.onInterstitialDismissed();
    }

}
