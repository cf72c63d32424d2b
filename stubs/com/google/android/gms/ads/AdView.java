// Stand-in for Google Mobile Ads' AdView (not served here): a blank View; ads are not rebuilt.
package com.google.android.gms.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class AdView extends View {

    public AdView(Context context) {
        super(context);
    }

    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** The banner "loads" blank: there is no ad service to ask. */
    public void loadAd(AdRequest request) {
    }

    public void destroy() {
    }
}
