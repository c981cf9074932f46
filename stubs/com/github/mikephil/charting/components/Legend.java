package com.github.mikephil.charting.components;

/** Stand-in for MPAndroidChart 3.0, which no reachable registry serves: the legend's placement and spacing, recorded for a renderer this stand-in does not have. */
public class Legend extends ComponentBase {
    public enum LegendVerticalAlignment { TOP, BOTTOM }

    public enum LegendHorizontalAlignment { LEFT, RIGHT }

    public enum LegendOrientation { HORIZONTAL, VERTICAL }

    private LegendVerticalAlignment verticalAlignment = LegendVerticalAlignment.BOTTOM;
    private LegendHorizontalAlignment horizontalAlignment = LegendHorizontalAlignment.LEFT;
    private LegendOrientation orientation = LegendOrientation.HORIZONTAL;
    private boolean wordWrapEnabled, drawInside;
    private float formSize = 8f, formToTextSpace = 5f, xEntrySpace = 6f;

    public void setVerticalAlignment(LegendVerticalAlignment value) {
        verticalAlignment = value;
    }

    public void setHorizontalAlignment(LegendHorizontalAlignment value) {
        horizontalAlignment = value;
    }

    public void setOrientation(LegendOrientation value) {
        orientation = value;
    }

    public void setWordWrapEnabled(boolean enabled) {
        wordWrapEnabled = enabled;
    }

    public void setDrawInside(boolean value) {
        drawInside = value;
    }

    public void setFormSize(float size) {
        formSize = size;
    }

    public void setFormToTextSpace(float space) {
        formToTextSpace = space;
    }

    public void setXEntrySpace(float space) {
        xEntrySpace = space;
    }
}
