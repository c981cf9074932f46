/*
 * Checks the chart's three formatters without an activity: the x labels for each mode code, the
 * hours-and-minutes y labels, and the stacked value labels with either flag. Each test builds its
 * formatter directly and passes null where the chart would pass an axis or a view-port handler.
 */
package com.fennozo.smartdongwatch;

import com.github.mikephil.charting.data.BarEntry;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Calendar;

import static org.junit.Assert.assertEquals;

public class FormatterTest {
    @Test
    public void xLabelsShowTheBarsDateByMode() {
        Calendar day = Calendar.getInstance();
        day.set(2025, Calendar.MARCH, 7);
        ArrayList<Long> times = new ArrayList<>();
        times.add(day.getTimeInMillis());
        // Modes 2 and 3 show month-day; 0.4 resolves to index 0, so fractional positions between
        // bars still find their date.
        assertEquals("03-07", new XAxisValueFormatter(times, 2).getFormattedValue(0.4f, null));
        assertEquals("03-07", new XAxisValueFormatter(times, 3).getFormattedValue(0f, null));
        // Mode 4 shows two-digit year then month, mode 5 the full year.
        assertEquals("25-03", new XAxisValueFormatter(times, 4).getFormattedValue(0f, null));
        assertEquals("2025", new XAxisValueFormatter(times, 5).getFormattedValue(0f, null));
        // Index 1 is past the one time in the list, so the label is empty.
        assertEquals("", new XAxisValueFormatter(times, 2).getFormattedValue(1f, null));
    }

    @Test
    public void yLabelsAreHoursAndMinutes() {
        // Minutes are cut, not rounded: 5459000 ms is 90 minutes and 59 seconds, shown as 1:30.
        assertEquals("1:30", new YAxisValueFormatter().getFormattedValue(5400000f + 59000f, null));
        assertEquals("0:00", new YAxisValueFormatter().getFormattedValue(0f, null));
    }

    @Test
    public void stackedLabelsShowTheBarsTotalOnItsTopSegmentOnly() {
        BarEntry bar = new BarEntry(0, new float[]{3600000f, 1800000f, 0f});
        StackedValueFormatter_ perSegment = new StackedValueFormatter_(false);
        // With false, the top non-zero segment shows the bar's total, 3600000 + 1800000 = 5400000
        // ms, as 1:30; the trailing zero segment does not count as the top.
        assertEquals("1:30", perSegment.getFormattedValue(1800000f, bar, 0, null));
        assertEquals("", perSegment.getFormattedValue(3600000f, bar, 0, null));
        assertEquals("", perSegment.getFormattedValue(0f, bar, 0, null));

        StackedValueFormatter_ whole = new StackedValueFormatter_(true);
        // With true, each segment shows its own value, and a zero segment shows nothing.
        assertEquals("1:00", whole.getFormattedValue(3600000f, bar, 0, null));
        assertEquals("", whole.getFormattedValue(0f, bar, 0, null));
    }
}
