// Stand-in for MPAndroidChart 3.0, which no reachable registry serves (see README.md).
package com.github.mikephil.charting.components;

import com.github.mikephil.charting.formatter.IAxisValueFormatter;

import java.util.ArrayList;
import java.util.List;

/**
 * An axis: its label formatter and its limit lines. Its lower bound, steps and grid lines only
 * change the drawing, which is not done.
 */
public abstract class AxisBase extends ComponentBase {
    private IAxisValueFormatter valueFormatter;
    private final List<LimitLine> limitLines = new ArrayList<>();

    public void setValueFormatter(IAxisValueFormatter formatter) {
        valueFormatter = formatter;
    }

    public IAxisValueFormatter getValueFormatter() {
        return valueFormatter;
    }

    public void setAxisMinimum(float min) {
    }

    public void setGranularityEnabled(boolean enabled) {
    }

    public void setGranularity(float granularity) {
    }

    public void setDrawGridLines(boolean enabled) {
    }

    public void addLimitLine(LimitLine line) {
        limitLines.add(line);
    }

    public void removeAllLimitLines() {
        limitLines.clear();
    }

    public List<LimitLine> getLimitLines() {
        return limitLines;
    }
}
