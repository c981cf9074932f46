// Stand-in for MPAndroidChart 3.0, which no reachable registry serves (see README.md).
package com.github.mikephil.charting.components;

import android.graphics.Typeface;

/**
 * A part of the chart that can be switched off and given a typeface. Nothing is drawn, so neither
 * changes anything here.
 */
public abstract class ComponentBase {
    public void setEnabled(boolean enabled) {
    }

    public void setTypeface(Typeface typeface) {
    }
}
