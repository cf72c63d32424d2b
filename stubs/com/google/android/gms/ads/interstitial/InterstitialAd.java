// Stand-in for Google Mobile Ads' InterstitialAd (not served here): a load always succeeds, on the main thread,
// with an ad whose show() does nothing visible; ads are not rebuilt.
package com.google.android.gms.ads.interstitial;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;

/** Abstract, so a test may hand the app its own subclass to see show() called. */
public abstract class InterstitialAd {

    public static void load(Context context, String adUnitId, AdRequest request,
                            final InterstitialAdLoadCallback callback) {
        // Ignores adUnitId and request; the library sends both to the ad service.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                callback.onAdLoaded(new BlankInterstitialAd());
            }
        });
    }

    public abstract void setFullScreenContentCallback(FullScreenContentCallback callback);

    public abstract void show(Activity activity);

    private static final class BlankInterstitialAd extends InterstitialAd {

        /** Showing never fails here, so the callback is never called. */
        @Override
        public void setFullScreenContentCallback(FullScreenContentCallback callback) {
        }

        @Override
        public void show(Activity activity) {
        }
    }
}
