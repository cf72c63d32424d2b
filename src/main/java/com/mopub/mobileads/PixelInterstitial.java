/*
 * Adapts AdControl into a MoPub interstitial: load creates the AdControl view and registers this
 * class as its ad and click listener, and getAdView hands that view to MoPub. AdControl callbacks
 * become MoPub events: load completion or failure, clicks, feed completion as shown plus
 * impression, and browser close as dismissal. onInvalidate detaches the view, unhooks the ad
 * listener and destroys the ad.
 */
package com.mopub.mobileads;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.widget.RelativeLayout;

import com.mopub.common.LifecycleListener;
import com.mopub.common.util.Views;
import com.elmefen.AdControl;

public class PixelInterstitial extends BaseAd implements AdControl.OnPMAdListener, AdControl.AdMobDFPClickListener {
    /**
     * Key under which the ad unit id is expected in the ad data extras.
     */
    public static final String AD_UNIT_ID_KEY = "adUnitID";
    private String mAdUnitId;
    private AdControl adControl;

    @Override
    protected boolean checkAndInitializeSdk(Activity launcherActivity, AdData adData) {
        return false;
    }

    @Override
    public String getAdNetworkId() {
        // An empty string is returned when load has not run or the extras had no unit id.
        return mAdUnitId == null ? "" : mAdUnitId;
    }

    @Override
    protected View getAdView() {
        // Null until load has created the AdControl.
        return adControl;
    }

    @Override
    protected LifecycleListener getLifecycleListener() {
        return null;
    }

    @Override
    protected void load(Context context, AdData adData) {
        // The cast assumes a String value; a missing key leaves mAdUnitId null.
        mAdUnitId = (String) adData.getExtras().get(AD_UNIT_ID_KEY);
        adControl = new AdControl(context);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT);
        adControl.setLayoutParams(params);
        adControl.setOnPMAdListener(this);
        adControl.setAdMobDFPClickListener(this);
        // Lets MoPub size the view from the server-supplied dimensions.
        AdViewController.setShouldHonorServerDimensions(adControl);
    }

    // Ad Response Methods
    @Override
    public void onAdLoadCompleted() {
        if (adControl != null) {
            if (mLoadListener != null) {
                mLoadListener.onAdLoaded();
            }
        } else {
            if (mLoadListener != null) {
                mLoadListener.onAdLoadFailed(MoPubErrorCode.UNSPECIFIED);
            }
        }
    }

    @Override
    public void onBrowserClosed() {
        if (mInteractionListener != null) {
            mInteractionListener.onAdDismissed();
        }
    }

    @Override
    public void onClick() {
        if (mInteractionListener != null) {
            mInteractionListener.onAdClicked();
        }
    }

    @Override
    public void onFailedToLoad(Exception e) {
        if (mLoadListener != null) {
            mLoadListener.onAdLoadFailed(MoPubErrorCode.NO_FILL);
        }
    }

    @Override
    public void onFeedCompleted() {
        if (mInteractionListener != null) {
            mInteractionListener.onAdShown();
            mInteractionListener.onAdImpression();
        }
    }

    @Override
    protected void onInvalidate() {
        if (adControl != null) {
            Views.removeFromParent(adControl);
            adControl.setOnPMAdListener(null);
            adControl.destroyAd();
        }
    }
}
