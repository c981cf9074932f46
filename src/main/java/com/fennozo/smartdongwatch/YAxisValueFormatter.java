/*
 * Labels y-axis values, read as milliseconds, as hours and zero-padded minutes with seconds
 * dropped. For example, 5,400,000 gives "1:30"; hours are not wrapped, so 90,000,000 gives
 * "25:00".
 */
package com.fennozo.smartdongwatch;

import com.github.mikephil.charting.components.AxisBase;
import com.github.mikephil.charting.formatter.IAxisValueFormatter;

public class YAxisValueFormatter implements IAxisValueFormatter {

    @Override
    public String getFormattedValue(float value, AxisBase axis) {
        long time = (long)value;
        return String.format("%d:%02d",
                (time/1000)/60/60,
                (time/1000)/60%60);
    }
}
