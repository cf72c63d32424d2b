// Stand-in for Google Mobile Ads' OnInitializationCompleteListener (not served here); ads are not rebuilt.
package com.google.android.gms.ads.initialization;

public interface OnInitializationCompleteListener {

    void onInitializationComplete(InitializationStatus status);
}
