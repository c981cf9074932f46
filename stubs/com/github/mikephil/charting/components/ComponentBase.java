package com.github.mikephil.charting.components;

import android.graphics.Typeface;

/**
 * Stand-in for MPAndroidChart 3.0, which no reachable registry serves: the part of the chart that can be
 * switched off and given a typeface. Nothing is drawn, so these only record the choice.
 */
public abstract class ComponentBase {
    protected boolean enabled = true;
    protected Typeface typeface;

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public void setTypeface(Typeface typeface) {
        this.typeface = typeface;
    }
}
