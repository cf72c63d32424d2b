// Stand-in for MPAndroidChart's Description (not served here): holds whether a chart shows a description.
package com.github.mikephil.charting.components;

public class Description {

    /**
     * False until set; MPAndroidChart descriptions start enabled.
     */
    private boolean enabled;

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }
}
