/*
 * Drives the chart tab through Robolectric over a seeded database holding two categories and
 * history rows today and last year. open() inserts the rows, starts MainActivity and pages to the
 * chart; the tests then press the day, week, month and year buttons, previous and next, the filter
 * dialog and the list switch. They read results back from the BarChart data, its formatters, the
 * list adapter and toasts. Each test opens afresh, because the base class resets the timer tab's
 * static state before each one.
 */
package com.fennozo.smartdongwatch;

import android.content.DialogInterface;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.github.mikephil.charting.charts.BarChart;
import com.github.mikephil.charting.data.BarDataSet;
import com.github.mikephil.charting.interfaces.datasets.IBarDataSet;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class ChartTest extends AppTestBase {
    private static final SimpleDateFormat DAY = new SimpleDateFormat("yyyy-MM-dd");
    private ChartFragment chartTab;
    private BarChart chart;
    private final Calendar today = Calendar.getInstance();
    /**
     * Last year's rows let month and year modes show a span across two years, and give previous a
     * first record to stop at.
     */
    private final int lastYear = today.get(Calendar.YEAR) - 1;

    private void row(int no, String day, String time, long millis) {
        // End is always 23:00 on the same day; the time column, not the span from start to end,
        // carries the duration the tab sums.
        insert("history", "no", no, "start", day + " " + time, "end", day + " 23:00:00", "time", millis);
    }

    /**
     * Study (1) and Math (2): today 1:00 and 0:30, last year 2:00 on 1 January and 0:45 on 1 July,
     * and a row still running that must not count.
     */
    private void open() {
        seed();
        // order_ 2 puts Math after the seeded Study, so every stack lists Study first and Math
        // second.
        insert("category", "name", "Math", "color1", 0xFF2196F3, "color2", 0xFF000000, "order_", 2);
        String now = DAY.format(today.getTime());
        row(1, now, "10:00:00", 3600000);
        row(2, now, "11:00:00", 1800000);
        row(1, lastYear + "-01-01", "10:00:00", 7200000);
        row(2, lastYear + "-07-01", "10:00:00", 2700000);
        // With no end value, this row is still running; no assertion below counts its 999999 ms.
        insert("history", "no", 2, "start", now + " 12:00:00", "time", 999999);
        start();
        ((ViewPager) activity.findViewById(R.id.container)).setCurrentItem(2, false);
        // Runs the pending work so the chart tab has built its views before they are read.
        idle();
        chartTab = tab(ChartFragment.class);
        chart = (BarChart) view(R.id.chart);
    }

    private View view(int id) {
        return chartTab.getView().findViewById(id);
    }

    private String shown(int id) {
        return ((TextView) view(id)).getText().toString();
    }

    private IBarDataSet bars() {
        return chart.getData().getDataSetByIndex(0);
    }

    /** The value label the chart would draw on a segment of the bar at index. */
    private String label(int index, float segment) {
        // Passes data set index 0 and a null view-port handler, the same arguments the formatter
        // gets for the one data set.
        return chart.getData().getValueFormatter().getFormattedValue(segment, bars().getEntryForIndex(index), 0, null);
    }

    private ListView list() {
        return (ListView) view(R.id.list_chart);
    }

    private String listRow(int position, int id) {
        return ((TextView) list().getAdapter().getView(position, null, list()).findViewById(id)).getText().toString();
    }

    private AlertDialog filter() {
        tap(view(R.id.btn_filter));
        idle();
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private void tapAt(float x, float y) {
        long t = SystemClock.uptimeMillis();
        chart.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        chart.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
    }

    @Test
    public void dayModeStacksEachDayOfTheMonthByCategoryWithItsListAndAverage() {
        open();
        assertEquals(0, leftOpen());
        int size = today.get(Calendar.DAY_OF_MONTH);
        Calendar first = (Calendar) today.clone();
        first.set(Calendar.DAY_OF_MONTH, 1);
        assertEquals(DAY.format(first.getTime()) + " ~ " + DAY.format(today.getTime()), shown(R.id.date));
        // A day-mode bar set always has 31 slots, whatever the month's length, and today's bar
        // sits at index day-of-month minus one.
        assertEquals(31, bars().getEntryCount());
        assertArrayEquals(new float[]{3600000f, 1800000f}, bars().getEntryForIndex(size - 1).getYVals(), 0f);
        assertEquals(5400000f, bars().getEntryForIndex(size - 1).getY(), 0f);
        assertArrayEquals(new String[]{"Study", "Math"}, ((BarDataSet) bars()).getStackLabels());
        // Study's colour is the value the seeded category carries; Math's is the one inserted
        // above.
        assertArrayEquals(new int[]{-762880, 0xFF2196F3}, ((BarDataSet) bars()).getColors());
        assertEquals("", label(size - 1, 3600000f));
        // The total, 1:00 plus 0:30, shows only on the top segment, so the Study segment's label
        // is empty.
        assertEquals("1:30", label(size - 1, 1800000f));

        assertEquals(size, list().getAdapter().getCount());
        // The list runs newest first, so row 0 is today.
        assertTrue(listRow(0, R.id.date).startsWith(DAY.format(today.getTime()) + ", "));
        assertEquals("1:30", listRow(0, R.id.time));
        // The average divides by the days elapsed in the month; on the 10th, 5400000 / 10 = 540000
        // ms, shown as 0:09.
        long average = 5400000 / size;
        assertEquals(String.format("%d:%02d", average / 3600000, average / 60000 % 60), shown(R.id.average));
        assertEquals((float) average, chart.getAxisLeft().getLimitLines().get(0).getLimit(), 0f);
    }

    @Test
    public void weekMonthAndYearModesSumTheirSpans() {
        open();
        view(R.id.btn_week).performClick();
        int weeks = list().getAdapter().getCount();
        assertArrayEquals(new float[]{3600000f, 1800000f}, bars().getEntryForIndex(weeks - 1).getYVals(), 0f);
        // Week mode covers the current half-year, starting 1 January or 1 July.
        assertTrue(shown(R.id.date).startsWith(today.get(Calendar.YEAR) + (today.get(Calendar.MONTH) < 6 ? "-01-01" : "-07-01")));
        assertEquals(new SimpleDateFormat("MM-dd").format(today.getTime()),
                chart.getXAxis().getValueFormatter().getFormattedValue(weeks - 1, chart.getXAxis()));
        // Confirming the filter unchanged rebuilds the chart; the last week's label must still
        // read today's date.
        filter().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals(new SimpleDateFormat("MM-dd").format(today.getTime()),
                chart.getXAxis().getValueFormatter().getFormattedValue(weeks - 1, chart.getXAxis()));

        view(R.id.btn_month).performClick();
        assertEquals(lastYear + "-01-01 ~ " + DAY.format(today.getTime()), shown(R.id.date));
        // Month mode runs from last January to this month; in March (MONTH 2) that is 12 + 3 = 15
        // bars.
        assertEquals(13 + today.get(Calendar.MONTH), list().getAdapter().getCount());
        assertArrayEquals(new float[]{7200000f, 0f}, bars().getEntryForIndex(0).getYVals(), 0f);
        assertArrayEquals(new float[]{0f, 2700000f}, bars().getEntryForIndex(6).getYVals(), 0f);
        // Month labels take the form yy-MM, so the July bar reads two-digit year, dash, 07.
        assertEquals(String.format("%02d-07", lastYear % 100), chart.getXAxis().getValueFormatter().getFormattedValue(6, chart.getXAxis()));

        view(R.id.btn_year).performClick();
        assertEquals(2, list().getAdapter().getCount());
        assertArrayEquals(new float[]{7200000f, 2700000f}, bars().getEntryForIndex(0).getYVals(), 0f);
        assertArrayEquals(new float[]{3600000f, 1800000f}, bars().getEntryForIndex(1).getYVals(), 0f);
        assertEquals(String.valueOf(lastYear), chart.getXAxis().getValueFormatter().getFormattedValue(0, chart.getXAxis()));
        // Row 1 is last year because the list is newest first; 2:00 plus 0:45 gives 2:45.
        assertEquals(String.valueOf(lastYear), listRow(1, R.id.date));
        assertEquals("2:45", listRow(1, R.id.time));
    }

    @Test
    public void weeksRunFromSundayToSaturdayWhereTheLocaleStartsThemOnMonday() {
        Locale locale = Locale.getDefault();
        // The German locale starts weeks on Monday; today's rows must still land in the last week
        // bar.
        Locale.setDefault(Locale.GERMANY);
        try {
            open();
            view(R.id.btn_week).performClick();
            int weeks = list().getAdapter().getCount();
            assertArrayEquals(new float[]{3600000f, 1800000f}, bars().getEntryForIndex(weeks - 1).getYVals(), 0f);
        } finally {
            // Restored in finally so a failing assertion cannot leave later tests running under
            // the German locale.
            Locale.setDefault(locale);
        }
    }

    @Test
    public void previousAndNextPagesStopAtTheFirstRecordAndToday() {
        open();
        String thisMonth = shown(R.id.date);
        tap(view(R.id.btn_next));
        // Next does nothing while the current month is shown.
        assertEquals(thisMonth, shown(R.id.date));
        tap(view(R.id.btn_prev));
        Calendar month = (Calendar) today.clone();
        month.set(Calendar.DAY_OF_MONTH, 1);
        month.add(Calendar.MONTH, -1);
        String from = DAY.format(month.getTime());
        month.add(Calendar.MONTH, 1);
        month.add(Calendar.DATE, -1);
        assertEquals(from + " ~ " + DAY.format(month.getTime()), shown(R.id.date));
        tap(view(R.id.btn_next));
        assertEquals(thisMonth, shown(R.id.date));

        // From this month, MONTH + 12 steps back reach last January; in March that is 2 + 12 = 14
        // taps.
        for (int i = 0; i < 12 + today.get(Calendar.MONTH); i++) tap(view(R.id.btn_prev));
        assertEquals(lastYear + "-01-01 ~ " + lastYear + "-01-31", shown(R.id.date));
        assertArrayEquals(new float[]{7200000f, 0f}, bars().getEntryForIndex(0).getYVals(), 0f);
        tap(view(R.id.btn_prev));
        // Last January holds the first record, so previous stops there.
        assertEquals(lastYear + "-01-01 ~ " + lastYear + "-01-31", shown(R.id.date));
        tap(view(R.id.btn_next));
        assertTrue(shown(R.id.date).startsWith(lastYear + "-02-01"));
    }

    @Test
    public void theFilterChoosesCategoriesSelectAllKeepsStepAndNoneIsRefused() {
        open();
        AlertDialog dialog = filter();
        // Position 0 is select all, 1 Study, 2 Math; unchecking Math also clears select all.
        dialog.getListView().performItemClick(null, 2, 0);
        assertTrue(!dialog.getListView().isItemChecked(0));
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(!dialog.isShowing());
        int size = today.get(Calendar.DAY_OF_MONTH);
        assertArrayEquals(new float[]{3600000f, 0f}, bars().getEntryForIndex(size - 1).getYVals(), 0f);
        assertArrayEquals(new String[]{"Study", ""}, ((BarDataSet) bars()).getStackLabels());
        // With Math filtered out, Study is the top non-empty segment and so carries the total.
        assertEquals("1:00", label(size - 1, 3600000f));
        assertEquals("1:00", listRow(0, R.id.time));

        dialog = filter();
        // Select all stays unchecked when the dialog reopens, showing the last confirmed choice.
        assertTrue(!dialog.getListView().isItemChecked(0));
        dialog.getListView().performItemClick(null, 0, 0);
        assertTrue(dialog.getListView().isItemChecked(2));
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertArrayEquals(new float[]{3600000f, 1800000f}, bars().getEntryForIndex(size - 1).getYVals(), 0f);

        dialog = filter();
        // Tapping select all again unchecks every category, a choice that OK refuses.
        dialog.getListView().performItemClick(null, 0, 0);
        assertTrue(!dialog.getListView().isItemChecked(1));
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals(string(R.string.filter), toast());
        // A refused choice leaves the dialog open and the previous filter in force, as the day
        // view checks below.
        assertTrue(dialog.isShowing());
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        view(R.id.btn_day).performClick();
        assertArrayEquals(new float[]{3600000f, 1800000f}, bars().getEntryForIndex(size - 1).getYVals(), 0f);
    }

    @Test
    public void theSwitchShowsTheListOrTheChart() {
        open();
        tap(view(R.id.btn_convert));
        assertEquals("Chart", shown(R.id.btn_convert));
        assertEquals(View.VISIBLE, view(R.id.list).getVisibility());
        assertEquals(View.INVISIBLE, chart.getVisibility());
        tap(view(R.id.btn_convert));
        assertEquals("List", shown(R.id.btn_convert));
        assertEquals(View.VISIBLE, chart.getVisibility());
        assertEquals(View.INVISIBLE, view(R.id.list).getVisibility());
    }

    @Test
    public void tappingABarSegmentToastsItsCategoryTimeAndShare() {
        open();
        view(R.id.btn_year).performClick();
        float w = chart.getWidth(), h = chart.getHeight(), left = chart.getLowestVisibleX();
        // The tap points assume 12 bar widths across the view, with the left edge at the lowest
        // visible x, so bar 1 is at (1 - left) / 12 of the width.
        float x = (1 - left) / 12 * w;
        // Heights are a fraction of 9900000 ms, last year's total; 4500000 falls inside Math's
        // segment, which spans 3600000 to 5400000.
        tapAt(x, h - 4500000f / 9900000f * h);
        // The share is 1800000 / 5400000, shown as 33%; Study's 3600000 / 5400000 shows as 66%,
        // cut down rather than rounded.
        assertEquals("Math  0:30 (33%)", toast());
        tapAt(x, h - 1000000f / 9900000f * h);
        assertEquals("Study  1:00 (66%)", toast());
        ShadowToast.reset();
        tapAt((5 - left) / 12 * w, h - 10);
        // Bar 5 has no time, so a tap on it shows no toast.
        assertNull(toast());
    }

    @Test
    public void draggingLeftPastTheLastRealBarSnapsBack() {
        open();
        view(R.id.btn_month).performClick();
        int size = list().getAdapter().getCount();
        float w = chart.getWidth();
        long t = SystemClock.uptimeMillis();
        chart.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, w, 10, 0));
        chart.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, 0, 10, 0));
        // A second move drags well past the last bar.
        chart.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, -2 * w, 10, 0));
        chart.dispatchTouchEvent(MotionEvent.obtain(t, t + 30, MotionEvent.ACTION_UP, -2 * w, 10, 0));
        // Straight after release the window is still past its limit; the snap back is posted and
        // only runs on idle.
        assertTrue(chart.getLowestVisibleX() > size - 12.5f);
        idle();
        // The snap-back view places the last bar at the right edge of a 12-bar window: the last
        // bar's index is size - 1 and its right edge size - 0.5, so the left edge is size - 0.5 -
        // 12 = size - 12.5.
        assertEquals(size - 12.5f, chart.getLowestVisibleX(), 0.001f);
    }
}
