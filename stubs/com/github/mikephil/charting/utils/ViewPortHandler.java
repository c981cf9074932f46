package com.github.mikephil.charting.utils;

/** Stand-in for MPAndroidChart 3.0, which no reachable registry serves: the drawing area handed to value formatters; this stand-in draws nothing, so it holds nothing. */
public class ViewPortHandler {
}
