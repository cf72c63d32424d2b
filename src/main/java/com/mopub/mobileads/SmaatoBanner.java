/*
 * Bridges a Smaato BannerView into the CustomEventBanner flow. loadBanner rejects a non-Activity
 * context and any extras without two parseable integer ids. Otherwise it configures a banner that
 * does not auto-reload, registers this object as both ad and state listener, and starts an
 * asynchronous load. onReceiveAd then reports a failure or hands the view to the stored
 * CustomEventBannerListener, and an opening landing page is reported as a click. onInvalidate
 * detaches the ad listener, removes the view from its parent and drops the reference.
 */
package com.mopub.mobileads;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import com.mopub.common.util.Views;
import com.smaato.soma.AdDimension;
import com.smaato.soma.AdDownloaderInterface;
import com.smaato.soma.AdListenerInterface;
import com.smaato.soma.BannerStateListener;
import com.smaato.soma.BannerView;
import com.smaato.soma.BaseView;
import com.smaato.soma.ReceivedBannerInterface;
import com.smaato.soma.bannerutilities.constant.BannerStatus;

import java.util.Map;

public class SmaatoBanner extends CustomEventBanner implements AdListenerInterface, BannerStateListener {

    public static final String PUBLISHER_ID_KEY = "publisherId";
    public static final String AD_SPACE_ID_KEY = "adspaceId";

    public static final String LOCATION_KEY = "location";

    /**
     * Null before the first successful configuration and after invalidation.
     */
    private BannerView mBanner;
    private CustomEventBannerListener mBannerListener;


    @Override
    protected void loadBanner(Context context,
                              CustomEventBannerListener customEventBannerListener,
                              Map<String, Object> localExtras,
                              Map<String, String> serverExtras) {
        mBannerListener = customEventBannerListener;
        // Checked before the extras, so a non-Activity context fails with a configuration error
        // before any view is created.
        if (!(context instanceof Activity)) {
            mBannerListener.onBannerFailed(MoPubErrorCode.ADAPTER_CONFIGURATION_ERROR);
            return;
        }
        if (extrasAreValid(serverExtras)) {
            // Parsing cannot throw here because extrasAreValid has already parsed both values.
            final int publisherId = Integer.parseInt(serverExtras.get(PUBLISHER_ID_KEY));
            final int adspaceId = Integer.parseInt(serverExtras.get(AD_SPACE_ID_KEY));
            mBanner = new BannerView(context);
            mBanner.getAdSettings().setAdDimension(AdDimension.DEFAULT);
            mBanner.getAdSettings().setPublisherId(publisherId);
            mBanner.getAdSettings().setAdspaceId(adspaceId);
            // Auto reload is off, so the SDK does not refresh the banner itself and new banners
            // come only from loadBanner.
            mBanner.setAutoReloadEnabled(false);
            mBanner.addAdListener(this);
            mBanner.setBannerStateListener(this);
            AdViewController.setShouldHonorServerDimensions(mBanner);
            mBanner.asyncLoadNewBanner();
        } else {
            mBannerListener.onBannerFailed(MoPubErrorCode.ADAPTER_CONFIGURATION_ERROR);
        }
    }

    @Override
    protected void onInvalidate() {
        if (mBanner != null) {
            mBanner.removeAdListener(this);
            Views.removeFromParent(mBanner);
        }
        // Cleared even when already null, so calling onInvalidate twice does nothing further.
        mBanner = null;
    }

    private boolean extrasAreValid(Map<String, String> serverExtras) {
        boolean publisherIdIsValid = true;
        boolean adspaceIdIsValid = true;

        // A missing key yields null, and Integer.parseInt(null) throws NumberFormatException, so
        // absence is caught here too; values such as "" or "12a" also fail.
        try {
            Integer.parseInt(serverExtras.get(PUBLISHER_ID_KEY));
        } catch (NumberFormatException exception) {
            publisherIdIsValid = false;
        }

        try {
            Integer.parseInt(serverExtras.get(AD_SPACE_ID_KEY));
        } catch (NumberFormatException exception) {
            adspaceIdIsValid = false;
        }

        return serverExtras.containsKey(PUBLISHER_ID_KEY)
                && serverExtras.containsKey(AD_SPACE_ID_KEY)
                && publisherIdIsValid
                && adspaceIdIsValid;
    }

    @Override
    public void onReceiveAd(AdDownloaderInterface adDownloaderInterface, ReceivedBannerInterface receivedBannerInterface) {
        // An ERROR status is mapped to NO_FILL and ends the callback; any other status counts as a
        // loaded banner.
        if (receivedBannerInterface.getStatus() == BannerStatus.ERROR){
            Log.d("MoPub", "Smaato banner ad failed to load.");
            mBannerListener.onBannerFailed(MoPubErrorCode.NO_FILL);
            return;
        }
        Log.d("MoPub", "Smaato banner ad loaded successfully. Showing ad...");
        // The same view is handed over for display; onInvalidate later removes it from whatever
        // parent it was given.
        mBannerListener.onBannerLoaded(mBanner);
    }

    @Override
    public void onWillOpenLandingPage(BaseView baseView) {
        mBannerListener.onBannerClicked();
    }

    /**
     * Closing the landing page triggers no listener callback.
     */
    @Override
    public void onWillCloseLandingPage(BaseView baseView) {

    }
}
