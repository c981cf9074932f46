package com.github.mikephil.charting.components;

/** Stand-in for MPAndroidChart 3.0, which no reachable registry serves: the chart's description text. */
public class Description extends ComponentBase {
}
