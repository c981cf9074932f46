// Stand-in for MPAndroidChart 3.0, which no reachable registry serves (see README.md).
package com.github.mikephil.charting.components;

/** The chart's description text. */
public class Description extends ComponentBase {
}
