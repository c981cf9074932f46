// Stand-in for MPAndroidChart 3.0, which no reachable registry serves (see README.md).
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import com.github.mikephil.charting.components.Description;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarEntry;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.interfaces.datasets.IBarDataSet;
import com.github.mikephil.charting.listener.OnChartGestureListener;
import com.github.mikephil.charting.listener.OnChartValueSelectedListener;

/**
 * A bar chart that draws nothing, being a renderer. It does the chart's own arithmetic: the x axis spans the
 * bars (each 0.85 wide) and the whole view shows a window of at most the visible range; a tap picks
 * the bar and the stack segment under it, and a horizontal drag moves the window.
 */
public class BarChart extends View {
    private static final float BAR_WIDTH = 0.85f;

    private final Description description = new Description();
    private final XAxis xAxis = new XAxis();
    private final YAxis axisLeft = new YAxis();
    private final YAxis axisRight = new YAxis();
    private final Legend legend = new Legend();
    private final int touchSlop;
    private BarData data;
    private OnChartValueSelectedListener selectedListener;
    private OnChartGestureListener gestureListener;
    private boolean dragEnabled = true;
    private float xMin, xMax, visibleXRange = Float.MAX_VALUE, lowestVisibleX;
    private float downX, downY, downLowestVisibleX;
    private boolean dragging;

    public BarChart(Context context, AttributeSet attrs) {
        super(context, attrs);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public void setData(BarData data) {
        this.data = data;
        notifyDataSetChanged();
    }

    public BarData getData() {
        return data;
    }

    /** Takes the x range from the data again and keeps the window inside it. */
    public void notifyDataSetChanged() {
        xMin = Float.MAX_VALUE;
        xMax = -Float.MAX_VALUE;
        for (int s = 0; s < data.getDataSetCount(); s++) {
            IBarDataSet set = data.getDataSetByIndex(s);
            for (int i = 0; i < set.getEntryCount(); i++) {
                xMin = Math.min(xMin, set.getEntryForIndex(i).getX() - BAR_WIDTH / 2);
                xMax = Math.max(xMax, set.getEntryForIndex(i).getX() + BAR_WIDTH / 2);
            }
        }
        moveViewToX(lowestVisibleX);
    }

    public Description getDescription() {
        return description;
    }

    public XAxis getXAxis() {
        return xAxis;
    }

    public YAxis getAxisLeft() {
        return axisLeft;
    }

    public YAxis getAxisRight() {
        return axisRight;
    }

    public Legend getLegend() {
        return legend;
    }

    public void setOnChartValueSelectedListener(OnChartValueSelectedListener listener) {
        selectedListener = listener;
    }

    public void setOnChartGestureListener(OnChartGestureListener listener) {
        gestureListener = listener;
    }

    /** Where value labels go only changes the drawing. */
    public void setDrawValueAboveBar(boolean enabled) {
    }

    /** There is no pinch zoom here, so there is nothing to switch off. */
    public void setScaleEnabled(boolean enabled) {
    }

    public void setDragEnabled(boolean enabled) {
        dragEnabled = enabled;
    }

    public void setVisibleXRangeMaximum(float maxXRange) {
        visibleXRange = maxXRange;
        moveViewToX(lowestVisibleX);
    }

    /** Puts the window's left edge at x, as far as the x range allows. */
    public void moveViewToX(float x) {
        lowestVisibleX = Math.max(xMin, Math.min(x, xMax - visibleWidth()));
    }

    public float getLowestVisibleX() {
        return lowestVisibleX;
    }

    /** Nothing is drawn, so there is nothing to animate. */
    public void animateY(int durationMillis) {
    }

    private float visibleWidth() {
        return Math.min(visibleXRange, xMax - xMin);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = event.getX();
                downY = event.getY();
                downLowestVisibleX = lowestVisibleX;
                dragging = false;
                break;
            case MotionEvent.ACTION_MOVE:
                float dX = event.getX() - downX;
                if (dragEnabled && getWidth() > 0 && (dragging || Math.abs(dX) > touchSlop)) {
                    dragging = true;
                    moveViewToX(downLowestVisibleX - dX / getWidth() * visibleWidth());
                    if (gestureListener != null)
                        gestureListener.onChartTranslate(event, dX, event.getY() - downY);
                }
                break;
            case MotionEvent.ACTION_UP:
                if (!dragging) select(event.getX(), event.getY());
                break;
        }
        return true;
    }

    /** Finds the bar under a tap, in a set whose highlighting is on, and the segment under it. */
    private void select(float px, float py) {
        BarEntry hit = null;
        Highlight highlight = null;
        if (data != null && getWidth() > 0 && getHeight() > 0) {
            float x = lowestVisibleX + px / getWidth() * visibleWidth();
            float y = (getHeight() - py) / getHeight() * yMax();
            for (int s = 0; s < data.getDataSetCount(); s++) {
                IBarDataSet set = data.getDataSetByIndex(s);
                for (int i = 0; set.isHighlightEnabled() && i < set.getEntryCount(); i++) {
                    BarEntry entry = set.getEntryForIndex(i);
                    if (Math.abs(entry.getX() - x) <= BAR_WIDTH / 2) {
                        hit = entry;
                        highlight = new Highlight(entry.getX(), s, stackIndex(entry, y));
                    }
                }
            }
        }
        if (selectedListener == null) return;
        if (hit != null) selectedListener.onValueSelected(hit, highlight);
        else selectedListener.onNothingSelected();
    }

    /** The y axis runs from 0 at the bottom of the view to the highest bar at its top. */
    private float yMax() {
        float max = 0f;
        for (int s = 0; s < data.getDataSetCount(); s++)
            for (int i = 0; i < data.getDataSetByIndex(s).getEntryCount(); i++)
                max = Math.max(max, data.getDataSetByIndex(s).getEntryForIndex(i).getY());
        return max;
    }

    /** The lowest segment whose top reaches y; above the stack, the top segment. */
    private static int stackIndex(BarEntry entry, float y) {
        float[] vals = entry.getYVals();
        if (vals == null) return -1;
        float top = 0f;
        for (int i = 0; i < vals.length; i++) {
            top += vals[i];
            if (y <= top) return i;
        }
        return vals.length - 1;
    }
}
