// Stand-in for MPAndroidChart's AxisBase (not served here): holds the settings both axes share.
package com.github.mikephil.charting.components;

public abstract class AxisBase {

    /**
     * Stored only; MPAndroidChart axes start enabled and draw from these.
     */
    private boolean enabled;

    private boolean drawAxisLine;

    private boolean drawGridLines;

    private int textColor;

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public void setDrawAxisLine(boolean drawAxisLine) {
        this.drawAxisLine = drawAxisLine;
    }

    public void setDrawGridLines(boolean drawGridLines) {
        this.drawGridLines = drawGridLines;
    }

    public void setTextColor(int textColor) {
        this.textColor = textColor;
    }
}
