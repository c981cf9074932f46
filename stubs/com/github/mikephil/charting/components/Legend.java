// Stand-in for MPAndroidChart 3.0, which no reachable registry serves (see README.md).
package com.github.mikephil.charting.components;

/** The legend, whose placement and spacing only change the drawing, which is not done. */
public class Legend extends ComponentBase {
    public enum LegendVerticalAlignment { BOTTOM }

    public enum LegendHorizontalAlignment { LEFT }

    public enum LegendOrientation { HORIZONTAL }

    public void setVerticalAlignment(LegendVerticalAlignment value) {
    }

    public void setHorizontalAlignment(LegendHorizontalAlignment value) {
    }

    public void setOrientation(LegendOrientation value) {
    }

    public void setWordWrapEnabled(boolean enabled) {
    }

    public void setDrawInside(boolean value) {
    }

    public void setFormSize(float size) {
    }

    public void setFormToTextSpace(float space) {
    }

    public void setXEntrySpace(float space) {
    }
}
