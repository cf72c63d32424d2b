// Stand-in for Google Mobile Ads' InitializationStatus (not served here): nothing to report; ads are not rebuilt.
package com.google.android.gms.ads.initialization;

public interface InitializationStatus {
}
