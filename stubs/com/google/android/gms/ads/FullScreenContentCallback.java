// Stand-in for Google Mobile Ads' FullScreenContentCallback (not served here): the show callback AdHelper sets;
// ads are not rebuilt.
package com.google.android.gms.ads;

public abstract class FullScreenContentCallback {

    public void onAdFailedToShowFullScreenContent(AdError error) {
    }
}
