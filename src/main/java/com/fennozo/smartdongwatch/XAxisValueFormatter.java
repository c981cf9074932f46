/*
 * Turns chart x-axis positions into date labels. The float value is truncated to an int and used
 * as an index into times, whose entries are read as epoch milliseconds; select picks the date
 * pattern. For example, value 2.9 reads times.get(2).
 */
package com.fennozo.smartdongwatch;

import com.github.mikephil.charting.components.AxisBase;
import com.github.mikephil.charting.formatter.IAxisValueFormatter;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public class XAxisValueFormatter implements IAxisValueFormatter {
    /**
     * Codes accepted in select. Day, Week and any unknown code share the month-day pattern, Month
     * gives two-digit year and month, and Year gives the four-digit year.
     */
    private static final int Day = 2;
    private static final int Week = 3;
    private static final int Month = 4;
    private static final int Year = 5;
    private ArrayList<Long> times;
    private int select;

    public XAxisValueFormatter(ArrayList<Long> times, int select) {
        this.times = times;
        this.select = select;
    }

    @Override
    public String getFormattedValue(float value, AxisBase axis) {
        String str;
        // Positions at or past the end of the list get an empty label instead of a lookup.
        if ((int)value < times.size()) {
            Date date = new Date(times.get((int)value));
            // A new formatter is built on every call and uses the default time zone and locale.
            SimpleDateFormat sdf;
            switch (select) {
                case Day :
                    sdf = new SimpleDateFormat("MM-dd");
                    str = sdf.format(date);
                    break;
                case Week:
                    sdf = new SimpleDateFormat("MM-dd");
                    str = sdf.format(date);
                    break;
                case Month:
                    sdf = new SimpleDateFormat("yy-MM");
                    str = sdf.format(date);
                    break;
                case Year:
                    sdf = new SimpleDateFormat("yyyy");
                    str = sdf.format(date);
                    break;
                default:
                    sdf = new SimpleDateFormat("MM-dd");
                    str = sdf.format(date);
                    break;
            }
        } else {
            str = "";
        }
        return str;
    }
}
