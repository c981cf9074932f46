// Stand-in for MPAndroidChart 3.0, which no reachable registry serves (see README.md).
package com.github.mikephil.charting.listener;

/** Names the gestures a chart reports. */
public abstract class ChartTouchListener {
    public enum ChartGesture { NONE }
}
