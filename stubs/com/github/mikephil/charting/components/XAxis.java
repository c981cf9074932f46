package com.github.mikephil.charting.components;

/** Stand-in for MPAndroidChart 3.0, which no reachable registry serves: the x axis and where its labels go. */
public class XAxis extends AxisBase {
    public enum XAxisPosition { TOP, BOTTOM }

    private XAxisPosition position = XAxisPosition.TOP;

    public void setPosition(XAxisPosition position) {
        this.position = position;
    }
}
