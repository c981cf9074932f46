// Stand-in for MPAndroidChart 3.0, which no reachable registry serves (see README.md).
package com.github.mikephil.charting.components;

/** A y axis. */
public class YAxis extends AxisBase {
}
