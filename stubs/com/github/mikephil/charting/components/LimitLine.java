package com.github.mikephil.charting.components;

/** Stand-in for MPAndroidChart 3.0, which no reachable registry serves: a line across the chart at one axis value. */
public class LimitLine extends ComponentBase {
    private final float limit;
    private final String label;

    public LimitLine(float limit, String label) {
        this.limit = limit;
        this.label = label;
    }

    public float getLimit() {
        return limit;
    }
}
