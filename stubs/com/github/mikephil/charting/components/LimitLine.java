// Stand-in for MPAndroidChart 3.0, which no reachable registry serves (see README.md).
package com.github.mikephil.charting.components;

/** A line across the chart at one axis value; its label is not drawn. */
public class LimitLine extends ComponentBase {
    private final float limit;

    public LimitLine(float limit, String label) {
        this.limit = limit;
    }

    public float getLimit() {
        return limit;
    }
}
