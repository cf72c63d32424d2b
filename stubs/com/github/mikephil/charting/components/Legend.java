// Stand-in for MPAndroidChart's Legend (not served here): holds the legend settings.
package com.github.mikephil.charting.components;

public class Legend {

    public enum LegendVerticalAlignment {
        TOP, CENTER, BOTTOM
    }

    public enum LegendHorizontalAlignment {
        LEFT, CENTER, RIGHT
    }

    public enum LegendOrientation {
        HORIZONTAL, VERTICAL
    }

    private boolean wordWrapEnabled;

    /**
     * Null until set, where MPAndroidChart starts at BOTTOM, LEFT and HORIZONTAL; nothing here
     * reads these.
     */
    private LegendVerticalAlignment verticalAlignment;

    private LegendHorizontalAlignment horizontalAlignment;

    private LegendOrientation orientation;

    private boolean drawInside;

    private int textColor;

    public void setWordWrapEnabled(boolean wordWrapEnabled) {
        this.wordWrapEnabled = wordWrapEnabled;
    }

    public void setVerticalAlignment(LegendVerticalAlignment verticalAlignment) {
        this.verticalAlignment = verticalAlignment;
    }

    public void setHorizontalAlignment(LegendHorizontalAlignment horizontalAlignment) {
        this.horizontalAlignment = horizontalAlignment;
    }

    public void setOrientation(LegendOrientation orientation) {
        this.orientation = orientation;
    }

    public void setDrawInside(boolean drawInside) {
        this.drawInside = drawInside;
    }

    public void setTextColor(int textColor) {
        this.textColor = textColor;
    }
}
