package com.github.mikephil.charting.components;

/** Stand-in for MPAndroidChart 3.0, which no reachable registry serves: a y axis. */
public class YAxis extends AxisBase {
}
