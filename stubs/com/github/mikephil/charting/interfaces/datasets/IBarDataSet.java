// Stand-in for MPAndroidChart 3.0, which no reachable registry serves (see README.md).
package com.github.mikephil.charting.interfaces.datasets;

import com.github.mikephil.charting.data.BarEntry;

/** What the chart reads of a set of bars. */
public interface IBarDataSet {
    int getEntryCount();

    BarEntry getEntryForIndex(int index);

    boolean isHighlightEnabled();
}
