// Stand-in for MPAndroidChart 3.0, which no reachable registry serves (see README.md).
package com.github.mikephil.charting.data;

import com.github.mikephil.charting.interfaces.datasets.IBarDataSet;

import java.util.List;

/** A set of bars with its colours, its stack labels and whether taps may highlight it. */
public class BarDataSet implements IBarDataSet {
    private final List<BarEntry> values;
    private boolean highlightEnabled = true;
    private int[] colors = {0xFF8CEAFF};
    private String[] stackLabels = {"Stack"};

    public BarDataSet(List<BarEntry> values, String label) {
        this.values = values;
    }

    @Override
    public int getEntryCount() {
        return values.size();
    }

    @Override
    public BarEntry getEntryForIndex(int index) {
        return values.get(index);
    }

    @Override
    public boolean isHighlightEnabled() {
        return highlightEnabled;
    }

    public void setHighlightEnabled(boolean enabled) {
        highlightEnabled = enabled;
    }

    public void setColors(int... colors) {
        this.colors = colors;
    }

    public int[] getColors() {
        return colors;
    }

    public void setStackLabels(String[] labels) {
        stackLabels = labels;
    }

    public String[] getStackLabels() {
        return stackLabels;
    }
}
