// Stand-in for Google Mobile Ads' AdError (not served here): the type a show failure carries; ads are not rebuilt.
package com.google.android.gms.ads;

/**
 * Carries no code or message, unlike the library's AdError.
 */
public class AdError {
}
