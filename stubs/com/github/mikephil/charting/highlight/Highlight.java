// Stand-in for MPAndroidChart 3.0, which no reachable registry serves (see README.md).
package com.github.mikephil.charting.highlight;

/** Which bar, set and stack segment a tap picked. */
public class Highlight {
    private final float x;
    private final int dataSetIndex;
    private final int stackIndex;

    public Highlight(float x, int dataSetIndex, int stackIndex) {
        this.x = x;
        this.dataSetIndex = dataSetIndex;
        this.stackIndex = stackIndex;
    }

    public int getStackIndex() {
        return stackIndex;
    }
}
