package com.fennozo.smartdongwatch;

import com.github.mikephil.charting.data.BarEntry;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.formatter.IValueFormatter;
import com.github.mikephil.charting.utils.ViewPortHandler;

/**
 * Labels bar values that hold milliseconds as hours:minutes.
 */
public class StackedValueFormatter_ implements IValueFormatter {
    private boolean drawWholeStack;

    public StackedValueFormatter_(boolean drawWholeStack) {
        this.drawWholeStack = drawWholeStack;
    }

    /**
     * Called when a value (from labels inside the chart) is formatted
     * before being drawn. For performance reasons, avoid excessive calculations
     * and memory allocations inside this method.
     *
     * @param value               the value to be formatted
     * @param entry               the entry the value belongs to - in e.g. BarChart, this is of class BarEntry
     * @param dataSetIndex        the index of the DataSet the entry in focus belongs to
     * @param viewPortHandler     provides information about the current chart state (scale, translation, ...)
     * @return the formatted label ready for being drawn
     */
    @Override
    public String getFormattedValue(float value, Entry entry, int dataSetIndex, ViewPortHandler viewPortHandler) {
        String str;
        // In per-segment mode only the topmost nonzero segment of a stack is labelled, and it
        // shows the whole bar's total, so each bar gets one label.
        if (!drawWholeStack && (entry instanceof BarEntry) && ((BarEntry) entry).getYVals() != null) {
            BarEntry barEntry = (BarEntry) entry;
            float[] vals = barEntry.getYVals();
            int index = -1;
            int lastPartIndex = -1;
            if (vals != null) {
                for (int i = 0; i < vals.length; i++) {
                    // If several segments equal the value, the last one wins.
                    if (vals[i] == value) {
                        index = i;
                    }
                    if (value != 0 && vals[i] != 0) {
                        lastPartIndex = i;
                    }
                }
            }
            if (lastPartIndex != -1 && index == lastPartIndex) {
                // getY is the stack sum: segments of 3600000 and 1800000 give 1:30.
                long time = (long)barEntry.getY();
                str = String.format("%d:%02d",
                        (time/1000)/60/60,
                        (time/1000)/60%60);
            } else {
                str = "";
            }
        } else {
            long time = (long)value;
            // A zero value gets no label rather than 0:00.
            if (time == 0) {
                str = "";
            } else {
                str = String.format("%d:%02d",
                        (time/1000)/60/60,
                        (time/1000)/60%60);
            }
        }
        return str;
    }
}
