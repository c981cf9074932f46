package com.github.mikephil.charting.listener;

/** Stand-in for MPAndroidChart 3.0, which no reachable registry serves: names the gestures a chart reports. */
public abstract class ChartTouchListener {
    public enum ChartGesture { NONE, DRAG, SINGLE_TAP }
}
