// Stand-in for MPAndroidChart 3.0, which no reachable registry serves (see README.md).
package com.github.mikephil.charting.utils;

/**
 * The drawing area handed to value formatters; this stand-in draws nothing, so it holds nothing.
 */
public class ViewPortHandler {
}
