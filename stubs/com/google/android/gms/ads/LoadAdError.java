// Stand-in for Google Mobile Ads' LoadAdError (not served here): the type a load failure carries; ads are not rebuilt.
package com.google.android.gms.ads;

public class LoadAdError extends AdError {
}
