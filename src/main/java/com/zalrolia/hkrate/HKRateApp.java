/*
 * Sets up state for the whole app. onCreate initializes the ad helper with a show callback, and
 * configures remote config with default settings and XML defaults; HKRate later fetches it through
 * getRemoteConfig. As the ad-load callback, it keeps the loaded interstitial and clears it to null
 * when loading or showing fails. RateDetailsActivity therefore shows an ad only while this field
 * is non-null.
 */
package com.zalrolia.hkrate;

import androidx.multidex.MultiDexApplication;

import ads.AdHelper;

import com.google.android.gms.ads.interstitial.InterstitialAd;

import java.util.concurrent.atomic.AtomicBoolean;

import remoteconfig.RemoteConfig;
import remoteconfig.RemoteConfigSettings;

public class HKRateApp extends MultiDexApplication implements AdHelper.AdLoadCallback {

  /**
   * Set to true right after each interstitial load is requested.
   */
  public final AtomicBoolean reloadNeeded = new AtomicBoolean();
  public RemoteConfig remoteConfig;

  public InterstitialAd interstitialAd;

  @Override
  public void onCreate() {
    super.onCreate();

    AdHelper.initialize(this, createShowCallback());

    // Remote config init
    remoteConfig = RemoteConfig.getInstance();
    final RemoteConfigSettings configSettings = new RemoteConfigSettings.Builder().build();
    remoteConfig.setConfigSettings(configSettings);
    remoteConfig.setDefaults(R.xml.remote_config_defaults);

  }

  @Override
  public void onAdLoaded(InterstitialAd interstitialAd) {
    setInterstitialAd(interstitialAd);
  }

  @Override
  public void onAdFailedToLoad() {
    setInterstitialAd(null);
  }

  @Override
  public void onAdFailedToShow() {
    setInterstitialAd(null);
  }

  public RemoteConfig getRemoteConfig() {
    return remoteConfig;
  }

  public InterstitialAd getInterstitialAd() {
    return interstitialAd;
  }

  public final AdHelper.AdShowCallback createShowCallback() {
    // When the helper reports it is ready, this requests an interstitial with the app itself as
    // the load callback, so the result lands in onAdLoaded or onAdFailedToLoad.
    return new AdHelper.AdShowCallback(this) {
      @Override
      public void onReady() {
        // Load an interstitial ad and remember that a reload is needed
        AdHelper.loadInterstitial(HKRateApp.this, getString(R.string.admob_adunit_interstitial), HKRateApp.this);
        markReloadNeeded();
      }
    };
  }

  public void markReloadNeeded() {
    reloadNeeded.set(true);
  }

  public void setInterstitialAd(InterstitialAd interstitialAd) {
    this.interstitialAd = interstitialAd;
  }
}
