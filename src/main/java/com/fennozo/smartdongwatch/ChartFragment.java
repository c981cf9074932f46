/*
 * Shows how much time each category received, as stacked bars or as a list, by day, week, month or
 * year. Categories and per-day sums of finished history records are read from the local SQLite
 * database into Category and Statistic objects. setData then buckets those sums into one bar per
 * period between start and end, and fills times so that bar index maps to a date for the axis
 * labels and the list rows. The mode buttons choose the window, prev and next shift it by num
 * periods with numM marking the earliest reachable one, and the filter dialog chooses which
 * categories are stacked. setData moves start forward as it walks, so every caller sets start and
 * end again before calling it.
 */
package com.fennozo.smartdongwatch;

import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.support.annotation.Nullable;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatDialogFragment;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.github.mikephil.charting.charts.BarChart;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.LimitLine;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarDataSet;
import com.github.mikephil.charting.data.BarEntry;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.interfaces.datasets.IBarDataSet;
import com.github.mikephil.charting.listener.ChartTouchListener;
import com.github.mikephil.charting.listener.OnChartGestureListener;
import com.github.mikephil.charting.listener.OnChartValueSelectedListener;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class ChartFragment extends AppCompatDialogFragment implements OnChartValueSelectedListener, OnChartGestureListener {
    /**
     * Opened and closed inside each loading block, so it is only open while those queries run.
     */
    private SQLiteDatabase db = null;
    /**
     * c walks the category rows or the earliest history row, and c_ walks one category's daily
     * sums while c is still open on the category rows.
     */
    private Cursor c = null, c_ = null;
    private final String dbName = "timer";
    /**
     * Index 1 is the category table and index 2 the history table in every query here.
     */
    private final String[] tableName = new String[]{"init", "category", "history"};
    /**
     * Used for the range label, for matching SQLite DATE() strings in the Day loop and for parsing
     * the label back in the filter dialog, so all three depend on the yyyy-MM-dd shape.
     */
    private SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
    /**
     * startM is the day of the earliest history record and endM the moment of the last load; start
     * and end bound the range on screen, and setData advances start as it walks.
     */
    private Calendar startM = Calendar.getInstance(), endM = Calendar.getInstance(), start = Calendar.getInstance(), end = Calendar.getInstance();
    /**
     * num counts periods back from the one holding endM, where 0 is the current period and -1 the
     * one before; numM is 0 until prev reaches a period starting at or before startM, then holds
     * that num so prev stops there.
     */
    private int num = 0, numM = 0, select1 = Chart, select2 = Day;
    /**
     * Total of the real bars from the last setData, in the same units as the stored times; divided
     * by size it gives the average.
     */
    private long sum = 0;
    /**
     * True when exactly one category feeds the bars; each bar then carries a second, zero segment,
     * and colours, labels and the value formatter follow that two-slot shape.
     */
    private boolean hasOne = true;

    private BarChart chart;
    private BarDataSet dataSet;
    private BarData data;
    private ArrayList<IBarDataSet> dataSets;
    private ArrayList<BarEntry> entries;
    /**
     * Timestamp of each real bar, indexed by the bar's x value; the x-axis formatter and Item read
     * dates from it.
     */
    private ArrayList<Long> times;
    /**
     * Number of real bars; entries at or past this x value are padding.
     */
    private int size = 0;

    private ArrayList<Category> categories;
    private TextView filter, convert, day, week, month, year, date, average;
    private ImageView prev, next;
    private LinearLayout list;
    private ListView listview;
    private ArrayList<Item> items;
    private ListViewAdapter adapter;

    // Clears the highlight with a synthetic tap and scrolls back so the last real bar stays in view
    private Handler chart_ = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            dataSet.setHighlightEnabled(false);
            chart.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), MotionEvent.ACTION_DOWN, (float) (chart.getWidth() * (size + 6.75) / 31), 0, 0));
            chart.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, (float) (chart.getWidth() * (size + 6.75) / 31), 0, 0));
            dataSet.setHighlightEnabled(true);
            // 12.5 puts the right edge of the 12-bar window at size - 0.5, half a bar past the
            // last real bar at size - 1.
            chart.moveViewToX((float) (size - 12.5));
        }
    };

    /**
     * Chart and List are values of select1, and Day to Year are values of select2. select2 starts
     * in the Day mode.
     */
    private static final int Chart = 0, List = 1, Day = 2, Week = 3, Month = 4, Year = 5;

    /**
     * One row of the category table; checked is set by the filter dialog and statistics holds the
     * per-day totals in date order.
     */
    private class Category {
        int no, color;
        String name;
        Boolean checked;
        ArrayList<Statistic> statistics = new ArrayList<Statistic>();

        public Category(int no, String name, int color, Boolean checked) {
            this.no = no;
            this.name = name;
            this.color = color;
            this.checked = checked;
        }
    }

    /**
     * One day's total, where date is the SQLite DATE() string and times the summed time of
     * finished records that started on that day.
     */
    private class Statistic {
        String date;
        long times;

        public Statistic(String date, long times) {
            this.date = date;
            this.times = times;
        }
    }

    /**
     * One list row built from a bar: the x value indexes times for the date and the y value is the
     * bar's stacked total.
     */
    private class Item {
        String date, time;

        public Item(int select, float valueX, float valueY) {
            // Items are built only for bars below size, and times holds exactly size stamps, so
            // the index stays in range.
            Date date = new Date(times.get((int) valueX));
            long time = (long) valueY;

            switch (select) {
                case Day:
                    // Saturday and Sunday dates are wrapped in font tags, which the adapter
                    // renders through Html.fromHtml; the weekday name is read in English so the
                    // comparison does not depend on the device language.
                    if (new SimpleDateFormat("E", Locale.ENGLISH).format(date).equals("Sat"))
                        this.date = "<font color=#00008B>" + new SimpleDateFormat("yyyy-MM-dd, E", Locale.ENGLISH).format(date) + "</font>";
                    else if (new SimpleDateFormat("E", Locale.ENGLISH).format(date).equals("Sun"))
                        this.date = "<font color=#DC143C>" + new SimpleDateFormat("yyyy-MM-dd, E", Locale.ENGLISH).format(date) + "</font>";
                    else this.date = new SimpleDateFormat("yyyy-MM-dd, E", Locale.ENGLISH).format(date);
                    break;
                case Week:
                    if (new SimpleDateFormat("E", Locale.ENGLISH).format(date).equals("Sat"))
                        this.date = "<font color=#00008B>" + new SimpleDateFormat("yyyy-MM-dd, E", Locale.ENGLISH).format(date) + "</font>";
                    else if (new SimpleDateFormat("E", Locale.ENGLISH).format(date).equals("Sun"))
                        this.date = "<font color=#DC143C>" + new SimpleDateFormat("yyyy-MM-dd, E", Locale.ENGLISH).format(date) + "</font>";
                    else this.date = new SimpleDateFormat("yyyy-MM-dd, E", Locale.ENGLISH).format(date);
                    break;
                case Month:
                    // Month and Year labels use the default locale, unlike the Day and Week
                    // formats.
                    this.date = new SimpleDateFormat("yyyy-MM").format(date);
                    break;
                case Year:
                    this.date = new SimpleDateFormat("yyyy").format(date);
                    break;
                // Any other select value is formatted as in Day.
                default:
                    if (new SimpleDateFormat("E", Locale.ENGLISH).format(date).equals("Sat"))
                        this.date = "<font color=#00008B>" + new SimpleDateFormat("yyyy-MM-dd, E", Locale.ENGLISH).format(date) + "</font>";
                    else if (new SimpleDateFormat("E", Locale.ENGLISH).format(date).equals("Sun"))
                        this.date = "<font color=#DC143C>" + new SimpleDateFormat("yyyy-MM-dd, E", Locale.ENGLISH).format(date) + "</font>";
                    else this.date = new SimpleDateFormat("yyyy-MM-dd, E", Locale.ENGLISH).format(date);
                    break;
            }
            // Hours do not wrap at 24 while minutes wrap at 60: 93,780,000 ms gives 26:03.
            this.time = String.format("%d:%02d", time / 1000 / 60 / 60, time / 1000 / 60 % 60);
        }
    }

    /**
     * Holds the same list object the fragment refills in setData, so calling notifyDataSetChanged
     * after a refill is all it needs; rows appear in list order, newest first.
     */
    public class ListViewAdapter extends BaseAdapter {
        private ArrayList<Item> items = new ArrayList<Item>();

        public void setData(ArrayList<Item> items) {
            this.items = items;
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public Object getItem(int position) {
            return items.get(position);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            final int index = position;

            // A recycled row from the ListView is reused, and item_chart is inflated only when
            // none is passed.
            if (convertView == null) {
                LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = inflater.inflate(R.layout.item_chart, parent, false);
            }

            TextView date = (TextView) convertView.findViewById(R.id.date);
            TextView time = (TextView) convertView.findViewById(R.id.time);

            Item item = items.get(index);

            date.setText(Html.fromHtml(item.date));
            time.setText(item.time);

            return convertView;
        }
    }

    /**
     * Each time the page becomes visible it rebuilds the categories and their per-day totals,
     * moves endM to now and redraws the period that num points at.
     */
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);

        if (isVisibleToUser) {
            ArrayList<Category> categories_ = new ArrayList<>();

            db = getActivity().openOrCreateDatabase(dbName, Context.MODE_PRIVATE, null);
            c = db.rawQuery("SELECT * FROM " + tableName[1] + " ORDER BY order_", null);
            if (c != null && c.moveToFirst()) {
                do {
                    Category category = new Category(c.getInt(c.getColumnIndex("no")), c.getString(c.getColumnIndex("name")), c.getInt(c.getColumnIndex("color1")), true);

                    // Only records with a non-empty end are summed, grouped by the calendar day of
                    // start, so a record counts wholly on the day it began.
                    c_ = db.rawQuery("SELECT DATE(start) AS date, SUM(time) AS times FROM " + tableName[2] + " WHERE no = " + category.no + " AND end IS NOT NULL AND end != '' GROUP BY date ORDER BY date", null);
                    if (c_ != null && c_.moveToFirst()) {
                        do {
                            Statistic statistic = new Statistic(c_.getString(c_.getColumnIndex("date")), c_.getLong(c_.getColumnIndex("times")));
                            category.statistics.add(statistic);
                        } while (c_.moveToNext());
                    }
                    // The per-category cursor is closed before the next category reopens c_.
                    c_.close();

                    categories_.add(category);
                } while (c.moveToNext());
            }
            c.close();

            c = db.rawQuery("SELECT * FROM " + tableName[2] + " ORDER BY start LIMIT 1", null);
            if (c != null && c.moveToFirst()) {
                try {
                    // Only the first ten characters, the date part, are parsed, so startM sits at
                    // midnight of the earliest record's day.
                    startM.setTime(format.parse(c.getString(c.getColumnIndex("start")).substring(0, 10)));
                    endM = Calendar.getInstance();
                } catch (ParseException e) {
                    e.printStackTrace();
                }
            } else {
                // With no history both bounds are the present moment, so every window is clamped
                // to the current day.
                startM = Calendar.getInstance();
                endM = Calendar.getInstance();
            }
            c.close();

            db.close();

            // Carries the filter over the reload: a category stays unchecked if one with the same
            // no was unchecked before, and new categories start checked.
            for (int i = 0; i < categories_.size(); i++)
                for (int j = 0; j < categories.size(); j++)
                    if (categories.get(j).no == categories_.get(i).no && !categories.get(j).checked)
                        categories_.get(i).checked = false;
            categories = categories_;

            // setData sets hasOne again from the number of checked categories before colours and
            // labels are chosen.
            if (categories.size() == 1) hasOne = true;
            else hasOne = false;

            // Replays an ACTION_UP on prev and next so their handlers rebuild start, end and the
            // bars for the same num. At the earliest bound, with num equal to a nonzero numM, prev
            // would not step back, so next runs first: num -3 becomes -2 and prev returns it to
            // -3. Otherwise prev runs first: num 0 becomes -1 and next brings it back to 0.
            if (num == numM && num != 0) {
                next.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 0, 0, 0));
                prev.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 0, 0, 0));
            } else {
                prev.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 0, 0, 0));
                next.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 0, 0, 0));
            }
        }
    }

    /**
     * Finds the views, loads categories and the earliest record day, configures the chart, draws
     * the current month by day and wires every control.
     */
    @Nullable
    @Override
    public View onCreateView(final LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_chart, container, false);
        super.onCreateView(inflater, container, savedInstanceState);

        filter = (TextView) v.findViewById(R.id.btn_filter);
        date = (TextView) v.findViewById(R.id.date);
        convert = (TextView) v.findViewById(R.id.btn_convert);
        day = (TextView) v.findViewById(R.id.btn_day);
        week = (TextView) v.findViewById(R.id.btn_week);
        month = (TextView) v.findViewById(R.id.btn_month);
        year = (TextView) v.findViewById(R.id.btn_year);
        prev = (ImageView) v.findViewById(R.id.btn_prev);
        next = (ImageView) v.findViewById(R.id.btn_next);
        chart = (BarChart) v.findViewById(R.id.chart);
        list = (LinearLayout) v.findViewById(R.id.list);
        listview = (ListView) v.findViewById(R.id.list_chart);
        average = (TextView) v.findViewById(R.id.average);

        categories = new ArrayList<>();

        db = getActivity().openOrCreateDatabase(dbName, Context.MODE_PRIVATE, null);
        // Same loading as in setUserVisibleHint, with every category starting checked.
        c = db.rawQuery("SELECT * FROM " + tableName[1] + " ORDER BY order_", null);
        if (c != null && c.moveToFirst()) {
            do {
                Category category = new Category(c.getInt(c.getColumnIndex("no")), c.getString(c.getColumnIndex("name")), c.getInt(c.getColumnIndex("color1")), true);

                c_ = db.rawQuery("SELECT DATE(start) AS date, SUM(time) AS times FROM " + tableName[2] + " WHERE no = " + category.no + " AND end IS NOT NULL AND end != '' GROUP BY date ORDER BY date", null);
                if (c_ != null && c_.moveToFirst()) {
                    do {
                        Statistic statistic = new Statistic(c_.getString(c_.getColumnIndex("date")), c_.getLong(c_.getColumnIndex("times")));
                        category.statistics.add(statistic);
                    } while (c_.moveToNext());
                }
                c_.close();

                categories.add(category);
            } while (c.moveToNext());
        }
        c.close();

        // Here endM keeps the instant the field was created; only setUserVisibleHint moves it to
        // the current time.
        c = db.rawQuery("SELECT * FROM " + tableName[2] + " ORDER BY start LIMIT 1", null);
        if (c != null && c.moveToFirst()) {
            try {
                startM.setTime(format.parse(c.getString(c.getColumnIndex("start")).substring(0, 10)));
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }
        c.close();
        db.close();

        times = new ArrayList<>();

        // Until setData refills this same list, the chart holds 31 zero bars at x -1 to -31.
        entries = new ArrayList<>();
        int i = -1;
        while (entries.size() < 31) {
            entries.add(new BarEntry(i, 0f));
            i--;
        }

        dataSet = new BarDataSet(entries, "");
        dataSets = new ArrayList<>();
        dataSets.add(dataSet);
        data = new BarData(dataSets);

        chart.setData(data);
        chart.invalidate();
        chart.setOnChartValueSelectedListener(this);
        chart.setOnChartGestureListener(this);

        chart.getDescription().setEnabled(false);
        chart.getAxisRight().setEnabled(false);
        chart.setDrawValueAboveBar(true);
        chart.setScaleEnabled(false);
        // Twelve bars fit in view at once; chart_ and onChartTranslate use the same 12 to keep the
        // last real bar at the right edge.
        chart.setVisibleXRangeMaximum(12);

        YAxis leftAxis = chart.getAxisLeft();
        leftAxis.setValueFormatter(new YAxisValueFormatter());
        leftAxis.setTypeface(Typeface.SANS_SERIF);
        leftAxis.setAxisMinimum(0f);
        leftAxis.setGranularityEnabled(true);
        // Left-axis steps are at least one minute, which is 60,000 in the millisecond units of the
        // bar values.
        leftAxis.setGranularity(60.0f * 1000);

        XAxis xLabels = chart.getXAxis();
        // setData installs a fresh formatter with times and the current select2 after every
        // rebuild.
        xLabels.setValueFormatter(new XAxisValueFormatter(times, select2));
        xLabels.setTypeface(Typeface.SANS_SERIF);
        xLabels.setPosition(XAxis.XAxisPosition.BOTTOM);
        xLabels.setGranularityEnabled(true);
        xLabels.setGranularity(1);
        xLabels.setDrawGridLines(false);

        Legend l = chart.getLegend();
        l.setVerticalAlignment(Legend.LegendVerticalAlignment.BOTTOM);
        l.setHorizontalAlignment(Legend.LegendHorizontalAlignment.LEFT);
        l.setOrientation(Legend.LegendOrientation.HORIZONTAL);
        l.setTypeface(Typeface.SANS_SERIF);
        l.setWordWrapEnabled(true);
        l.setDrawInside(false);
        l.setFormSize(8f);
        l.setFormToTextSpace(4f);
        l.setXEntrySpace(6f);

        items = new ArrayList<>();
        adapter = new ListViewAdapter();
        adapter.setData(items);
        listview.setAdapter(adapter);

        // The first range runs from the first of endM's month to endM, and no earlier than startM.
        // Copying startM first gives start its time of day, because set() changes only the date
        // fields.
        start.setTime(startM.getTime());
        start.set(endM.get(Calendar.YEAR), endM.get(Calendar.MONTH), 1);
        if (start.before(startM)) start.setTime(startM.getTime());
        end.setTime(endM.getTime());
        date.setText(format.format(start.getTime()) + " ~ " + format.format(end.getTime()));

        try {
            setData();
        } catch (ParseException e) {
            e.printStackTrace();
        }

        // On release it opens a multi-choice dialog: row 0 is Select All, checked only when every
        // category is, and rows 1 to n map to the categories at index - 1.
        filter.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN)
                    filter.setBackgroundResource(R.drawable.up_);
                else if (event.getAction() == MotionEvent.ACTION_CANCEL || event.getAction() == MotionEvent.ACTION_UP) {
                    filter.setBackgroundResource(R.drawable.up);

                    final CharSequence[] items = new CharSequence[categories.size() + 1];
                    final boolean[] checkedItems = new boolean[categories.size() + 1];
                    items[0] = "Select All";
                    checkedItems[0] = true;

                    for (int i = 0; i < categories.size(); i++) {
                        items[i + 1] = categories.get(i).name;
                        checkedItems[i + 1] = categories.get(i).checked;
                        if (!checkedItems[i + 1]) checkedItems[0] = false;
                    }

                    AlertDialog.Builder builder = new AlertDialog.Builder(getContext(), R.style.AlertDialogStyle);
                    builder.setMultiChoiceItems(items, checkedItems, null);
                    // Both buttons get null listeners here, and the positive button's listener is
                    // replaced after show(), so a click on it does not close the dialog by itself.
                    builder.setPositiveButton("Complete", null);
                    builder.setNegativeButton("Cancel", null);

                    final AlertDialog dialog = builder.create();
                    dialog.setCanceledOnTouchOutside(false);
                    dialog.show();

                    dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // Only rows 1 to n are checked; row 0 does not count toward having a
                            // selection.
                            boolean notChecked = true;
                            for (int i = 0; i < categories.size(); i++) {
                                if (checkedItems[i + 1]) notChecked = false;
                            }

                            // When nothing is checked, the flags are not stored, the page is not
                            // redrawn and the dialog stays open.
                            if (notChecked)
                                Toast.makeText(getActivity(), getResources().getString(R.string.filter), Toast.LENGTH_SHORT).show();
                            else {
                                for (int i = 0; i < categories.size(); i++)
                                    categories.get(i).checked = checkedItems[i + 1];
                                try {
                                    // setData moved start past end, so the shown range is read
                                    // back from the label: characters 0 to 9 hold the start, and
                                    // from 13 on, after the ten date characters and " ~ ", the
                                    // end.
                                    start.setTime(format.parse(date.getText().toString().substring(0, 10)));
                                    end.setTime(format.parse(date.getText().toString().substring(13)));
                                    // end is parsed at midnight, and the Day loop stops once start
                                    // is no longer before end, so end is moved to the last
                                    // millisecond of its day to keep the last labelled day. Week,
                                    // Month and Year stamp their last bar with end, which stays on
                                    // that day.
                                    end.add(Calendar.DATE, 1);
                                    end.add(Calendar.MILLISECOND, -1);
                                    setData();
                                } catch (ParseException e) {
                                    e.printStackTrace();
                                }

                                // Only the list view gets a fade-in after filtering.
                                if (select1 == List) {
                                    AlphaAnimation alpha = new AlphaAnimation(0, 1);
                                    alpha.setDuration(500);
                                    list.setAnimation(alpha);
                                }

                                dialog.dismiss();
                            }
                        }
                    });

                    // Replaces the dialog's own row listener. The ListView has already toggled the
                    // tapped row, so isItemChecked gives the new state, and checkedItems is kept
                    // in step by hand.
                    final ListView listView = dialog.getListView();
                    listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                        @Override
                        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                            boolean isChecked = listView.isItemChecked(position);

                            // Select All changed: each category row that differs from it is
                            // clicked, which re-enters this listener for that row. Row 0 already
                            // shows its new state there, so the nested call does not touch it
                            // again.
                            if (position == 0 && checkedItems[0] != isChecked) {
                                for (int i = 1; i < items.length; i++)
                                    if ((isChecked && !listView.isItemChecked(i)) || (!isChecked && listView.isItemChecked(i))) {
                                        listView.performItemClick(listView, i, 0);
                                        checkedItems[i] = listView.isItemChecked(i);
                                    }
                                checkedItems[0] = isChecked;
                            } else {
                                // A category row changed. Checking the last unchecked one clicks
                                // Select All, and the nested call sees checkedItems[0] still
                                // false, so it only records row 0 as checked.
                                checkedItems[position] = isChecked;
                                if (isChecked && !listView.isItemChecked(0)) {
                                    boolean isCheckedAll = true;
                                    for (int i = 1; i < items.length; i++)
                                        if (!listView.isItemChecked(i))
                                            isCheckedAll = false;
                                    if (isCheckedAll)
                                        listView.performItemClick(listView, 0, 0);
                                } else if (!isChecked && listView.isItemChecked(0)) {
                                    // checkedItems[0] is cleared before the click, so the nested
                                    // call for row 0 finds it equal to the new state and takes the
                                    // single-row branch instead of unchecking every category.
                                    checkedItems[0] = false;
                                    listView.performItemClick(listView, 0, 0);
                                }
                            }
                        }
                    });
                }
                return false;
            }
        });

        // Toggles between chart and list; the button text names the view a tap switches to, and
        // select1 records which one is shown.
        convert.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN)
                    convert.setBackgroundResource(R.drawable.up_);
                else if (event.getAction() == MotionEvent.ACTION_CANCEL || event.getAction() == MotionEvent.ACTION_UP) {
                    convert.setBackgroundResource(R.drawable.up);
                    AlphaAnimation alpha = new AlphaAnimation(0, 1);
                    alpha.setDuration(1000);

                    switch (convert.getText().toString()) {
                        case "Chart":
                            select1 = Chart;
                            convert.setText("List");
                            list.setVisibility(View.INVISIBLE);
                            list.setAnimation(new AlphaAnimation(0, 0));
                            chart.setVisibility(View.VISIBLE);
                            chart.setAnimation(alpha);
                            // Scrolls back to x -1 and replays the rising animation when the chart
                            // returns.
                            chart.moveViewToX(-1);
                            chart.animateY(1500);
                            break;
                        case "List":
                            select1 = List;
                            convert.setText("Chart");
                            chart.setVisibility(View.INVISIBLE);
                            chart.setAnimation(new AlphaAnimation(0, 0));
                            list.setVisibility(View.VISIBLE);
                            list.setAnimation(alpha);
                            break;
                    }
                }
                return false;
            }
        });

        // Day mode runs from the first to the last day of endM's month, clamped to startM and
        // endM, and resets num and numM so that prev and next count from this month. With endM in
        // May, end is set to the first of June, moved back one day to the last day of May, then
        // clamped to endM.
        day.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                day.setBackgroundResource(R.drawable.up);
                day.setTextColor(getResources().getColor(R.color.white));
                week.setBackgroundResource(R.drawable.up_);
                week.setTextColor(getResources().getColor(R.color.white_));
                month.setBackgroundResource(R.drawable.up_);
                month.setTextColor(getResources().getColor(R.color.white_));
                year.setBackgroundResource(R.drawable.up_);
                year.setTextColor(getResources().getColor(R.color.white_));

                select2 = Day;
                num = 0;
                numM = 0;
                start.set(endM.get(Calendar.YEAR), endM.get(Calendar.MONTH), 1);
                end.set(endM.get(Calendar.YEAR), endM.get(Calendar.MONTH) + 1, 1);
                end.add(Calendar.DATE, -1);
                if (start.before(startM))
                    start.setTime(startM.getTime());
                if (end.after(endM))
                    end.setTime(endM.getTime());

                date.setText(format.format(start.getTime()) + " ~ " + format.format(end.getTime()));
                try {
                    setData();
                } catch (ParseException e) {
                    e.printStackTrace();
                }
            }
        });

        // Week mode covers the half-year that holds endM: January to June when endM's month is
        // before July, otherwise July to December, with end clamped to endM.
        week.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                day.setBackgroundResource(R.drawable.up_);
                day.setTextColor(getResources().getColor(R.color.white_));
                week.setBackgroundResource(R.drawable.up);
                week.setTextColor(getResources().getColor(R.color.white));
                month.setBackgroundResource(R.drawable.up_);
                month.setTextColor(getResources().getColor(R.color.white_));
                year.setBackgroundResource(R.drawable.up_);
                year.setTextColor(getResources().getColor(R.color.white_));

                select2 = Week;
                num = 0;
                numM = 0;
                if (endM.get(Calendar.MONTH) < Calendar.JULY) {
                    start.set(endM.get(Calendar.YEAR), Calendar.JANUARY, 1);
                    end.set(endM.get(Calendar.YEAR), Calendar.JUNE, 30);
                } else {
                    start.set(endM.get(Calendar.YEAR), Calendar.JULY, 1);
                    end.set(endM.get(Calendar.YEAR), Calendar.DECEMBER, 31);
                }
                if (start.before(startM))
                    start.setTime(startM.getTime());
                if (end.after(endM))
                    end.setTime(endM.getTime());

                date.setText(format.format(start.getTime()) + " ~ " + format.format(end.getTime()));
                try {
                    setData();
                } catch (ParseException e) {
                    e.printStackTrace();
                }
            }
        });

        // Month mode covers endM's year and the year before, at most 24 monthly bars.
        month.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                day.setBackgroundResource(R.drawable.up_);
                day.setTextColor(getResources().getColor(R.color.white_));
                week.setBackgroundResource(R.drawable.up_);
                week.setTextColor(getResources().getColor(R.color.white_));
                month.setBackgroundResource(R.drawable.up);
                month.setTextColor(getResources().getColor(R.color.white));
                year.setBackgroundResource(R.drawable.up_);
                year.setTextColor(getResources().getColor(R.color.white_));

                select2 = Month;
                num = 0;
                numM = 0;
                start.set(endM.get(Calendar.YEAR) - 1, Calendar.JANUARY, 1);
                end.set(endM.get(Calendar.YEAR), Calendar.DECEMBER, 31);
                if (start.before(startM))
                    start.setTime(startM.getTime());
                if (end.after(endM))
                    end.setTime(endM.getTime());

                date.setText(format.format(start.getTime()) + " ~ " + format.format(end.getTime()));
                try {
                    setData();
                } catch (ParseException e) {
                    e.printStackTrace();
                }
            }
        });

        // Year mode covers endM's year and the 30 years before it, at most 31 yearly bars, which
        // matches the 31 slots the chart is padded to.
        year.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                day.setBackgroundResource(R.drawable.up_);
                day.setTextColor(getResources().getColor(R.color.white_));
                week.setBackgroundResource(R.drawable.up_);
                week.setTextColor(getResources().getColor(R.color.white_));
                month.setBackgroundResource(R.drawable.up_);
                month.setTextColor(getResources().getColor(R.color.white_));
                year.setBackgroundResource(R.drawable.up);
                year.setTextColor(getResources().getColor(R.color.white));

                select2 = Year;
                num = 0;
                numM = 0;
                start.set(endM.get(Calendar.YEAR) - 30, Calendar.JANUARY, 1);
                end.set(endM.get(Calendar.YEAR), Calendar.DECEMBER, 31);
                if (start.before(startM))
                    start.setTime(startM.getTime());
                if (end.after(endM))
                    end.setTime(endM.getTime());

                date.setText(format.format(start.getTime()) + " ~ " + format.format(end.getTime()));
                try {
                    setData();
                } catch (ParseException e) {
                    e.printStackTrace();
                }
            }
        });

        // Steps one period back unless numM already marks the earliest period, recomputing the
        // window for num from endM each time rather than from the current range.
        prev.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN)
                    prev.setColorFilter(0xAAFFFFFF, PorterDuff.Mode.SRC_OVER);
                else if (event.getAction() == MotionEvent.ACTION_CANCEL || event.getAction() == MotionEvent.ACTION_UP) {
                    prev.clearColorFilter();
                    // A numM of 0 is taken as no earliest period found yet.
                    if (numM == 0 || num > numM)
                        num--;
                    // Copying startM and endM first gives start and end their times of day,
                    // because the set() calls below change only date fields; start therefore
                    // matches startM at midnight, which lets the equals test succeed.
                    start.setTime(startM.getTime());
                    end.setTime(endM.getTime());

                    switch (select2) {
                        case Day:
                            start.set(endM.get(Calendar.YEAR), endM.get(Calendar.MONTH), 1);
                            start.add(Calendar.MONTH, num);
                            end.set(endM.get(Calendar.YEAR), endM.get(Calendar.MONTH) + 1, 1);
                            end.add(Calendar.MONTH, num);
                            end.add(Calendar.DATE, -1);
                            // Reaching or passing startM makes this num the bound. Example: endM
                            // in month M and startM on the 10th of month M-3; num -3 gives start
                            // on the 1st of M-3, which is before startM, so numM becomes -3 and
                            // start is clamped to the 10th.
                            if (start.before(startM) || start.equals(startM))
                                numM = num;
                            if (start.before(startM))
                                start.setTime(startM.getTime());
                            if (end.before(startM))
                                end.setTime(endM.getTime());
                            break;
                        case Week:
                            if (endM.get(Calendar.MONTH) < Calendar.JULY) {
                                start.set(endM.get(Calendar.YEAR), Calendar.JANUARY, 1);
                                // Each step moves both bounds by six months, so num -1 from a
                                // January-to-June window starts on the first of July of the year
                                // before.
                                start.add(Calendar.MONTH, num * 6);
                                end.set(endM.get(Calendar.YEAR), Calendar.JUNE, 30);
                                end.add(Calendar.MONTH, num * 6);
                            } else {
                                start.set(endM.get(Calendar.YEAR), Calendar.JULY, 1);
                                start.add(Calendar.MONTH, num * 6);
                                end.set(endM.get(Calendar.YEAR), Calendar.DECEMBER, 31);
                                end.add(Calendar.MONTH, num * 6);
                            }
                            if (start.before(startM) || start.equals(startM))
                                numM = num;
                            if (start.before(startM))
                                start.setTime(startM.getTime());
                            if (end.before(startM))
                                end.setTime(endM.getTime());
                            break;
                        case Month:
                            start.set(endM.get(Calendar.YEAR) - 1, Calendar.JANUARY, 1);
                            // Two-year windows step by two years: for endM in year Y, num -1
                            // covers Y-3 and Y-2.
                            start.add(Calendar.YEAR, num * 2);
                            end.set(endM.get(Calendar.YEAR), Calendar.DECEMBER, 31);
                            end.add(Calendar.YEAR, num * 2);
                            if (start.before(startM) || start.equals(startM))
                                numM = num;
                            if (start.before(startM))
                                start.setTime(startM.getTime());
                            if (end.before(startM))
                                end.setTime(endM.getTime());
                            break;
                        case Year:
                            start.set(endM.get(Calendar.YEAR) - 30, Calendar.JANUARY, 1);
                            // Windows span 31 years but step by 30, so for endM in year Y, num -1
                            // runs from Y-60 to Y-30.
                            start.add(Calendar.YEAR, num * 30);
                            end.set(endM.get(Calendar.YEAR), Calendar.DECEMBER, 31);
                            end.add(Calendar.YEAR, num * 30);
                            if (start.before(startM) || start.equals(startM))
                                numM = num;
                            if (start.before(startM))
                                start.setTime(startM.getTime());
                            if (end.before(startM))
                                end.setTime(endM.getTime());
                            break;
                    }

                    date.setText(format.format(start.getTime()) + " ~ " + format.format(end.getTime()));
                    try {
                        setData();
                    } catch (ParseException e) {
                        e.printStackTrace();
                    }
                }
                return false;
            }
        });

        // Steps one period forward, never past num 0, and clamps end to endM; numM is left as it
        // is, so prev keeps its bound.
        next.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN)
                    next.setColorFilter(0xAAFFFFFF, PorterDuff.Mode.SRC_OVER);
                else if (event.getAction() == MotionEvent.ACTION_CANCEL || event.getAction() == MotionEvent.ACTION_UP) {
                    next.clearColorFilter();
                    if (num < 0)
                        num++;
                    start.setTime(startM.getTime());
                    end.setTime(endM.getTime());

                    switch (select2) {
                        case Day:
                            start.set(endM.get(Calendar.YEAR), endM.get(Calendar.MONTH), 1);
                            start.add(Calendar.MONTH, num);
                            end.set(endM.get(Calendar.YEAR), endM.get(Calendar.MONTH) + 1, 1);
                            end.add(Calendar.MONTH, num);
                            end.add(Calendar.DATE, -1);
                            if (start.before(startM))
                                start.setTime(startM.getTime());
                            if (end.after(endM))
                                end.setTime(endM.getTime());
                            break;
                        case Week:
                            if (endM.get(Calendar.MONTH) < Calendar.JULY) {
                                start.set(endM.get(Calendar.YEAR), Calendar.JANUARY, 1);
                                start.add(Calendar.MONTH, num * 6);
                                end.set(endM.get(Calendar.YEAR), Calendar.JUNE, 30);
                                end.add(Calendar.MONTH, num * 6);
                            } else {
                                start.set(endM.get(Calendar.YEAR), Calendar.JULY, 1);
                                start.add(Calendar.MONTH, num * 6);
                                end.set(endM.get(Calendar.YEAR), Calendar.DECEMBER, 31);
                                end.add(Calendar.MONTH, num * 6);
                            }
                            if (start.before(startM))
                                start.setTime(startM.getTime());
                            if (end.after(endM))
                                end.setTime(endM.getTime());
                            break;
                        case Month:
                            start.set(endM.get(Calendar.YEAR) - 1, Calendar.JANUARY, 1);
                            start.add(Calendar.YEAR, num * 2);
                            end.set(endM.get(Calendar.YEAR), Calendar.DECEMBER, 31);
                            end.add(Calendar.YEAR, num * 2);
                            if (start.before(startM))
                                start.setTime(startM.getTime());
                            if (end.after(endM))
                                end.setTime(endM.getTime());
                            break;
                        case Year:
                            start.set(endM.get(Calendar.YEAR) - 30, Calendar.JANUARY, 1);
                            start.add(Calendar.YEAR, num * 30);
                            end.set(endM.get(Calendar.YEAR), Calendar.DECEMBER, 31);
                            end.add(Calendar.YEAR, num * 30);
                            if (start.before(startM))
                                start.setTime(startM.getTime());
                            if (end.after(endM))
                                end.setTime(endM.getTime());
                            break;
                    }

                    date.setText(format.format(start.getTime()) + " ~ " + format.format(end.getTime()));
                    try {
                        setData();
                    } catch (ParseException e) {
                        e.printStackTrace();
                    }
                }
                return false;
            }
        });

        return v;
    }

    /**
     * Shows the tapped segment's category, its time as h:mm and its share of the bar. The share is
     * computed with long division before rounding, so it truncates: 1,800,000 of 5,400,000 gives
     * 33%. The zero filler segment of a one-category bar never passes the > 0 test.
     */
    @Override
    public void onValueSelected(Entry e, Highlight h) {
        BarEntry entry = (BarEntry) e;
        if (entry.getYVals() != null && entry.getYVals()[h.getStackIndex()] > 0f) {
            String label = dataSet.getStackLabels()[h.getStackIndex()];
            long time = (long) entry.getYVals()[h.getStackIndex()];
            long total = (long) entry.getY();
            Toast.makeText(getActivity(), label + "  " + String.format("%d:%02d", time / 1000 / 60 / 60, time / 1000 / 60 % 60) + " (" + Math.round(time * 100 / total) + "%)", Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onNothingSelected() {

    }

    @Override
    public void onChartGestureStart(MotionEvent me, ChartTouchListener.ChartGesture lastPerformedGesture) {

    }

    @Override
    public void onChartGestureEnd(MotionEvent me, ChartTouchListener.ChartGesture lastPerformedGesture) {

    }

    @Override
    public void onChartLongPressed(MotionEvent me) {

    }

    @Override
    public void onChartDoubleTapped(MotionEvent me) {

    }

    @Override
    public void onChartSingleTapped(MotionEvent me) {

    }

    @Override
    public void onChartFling(MotionEvent me1, MotionEvent me2, float velocityX, float velocityY) {

    }

    @Override
    public void onChartScale(MotionEvent me, float scaleX, float scaleY) {

    }

    /**
     * A drag toward later bars that pushes the left edge past size - 12.5 posts to chart_, which
     * snaps the view back so that padding stays out of view. With size 20 the limit is 7.5,
     * showing x 7.5 to 19.5.
     */
    @Override
    public void onChartTranslate(MotionEvent me, float dX, float dY) {
        if (dX < 0 && chart.getLowestVisibleX() > size - 12 - 0.5) chart_.sendEmptyMessage(0);
    }

    /**
     * Rebuilds bars, list rows, average and limit line for start to end in select2 mode. Each mode
     * walks from start, one bar per day, week, month or year, with one stack segment per checked
     * category in category order; times gets the bar's date and x is its index. Every mode makes
     * at least one bar, so size is never 0 when the average is taken.
     */
    private void setData() throws ParseException {
        Calendar start_ = Calendar.getInstance(), end_ = Calendar.getInstance();
        // Weeks run from Sunday to Saturday whatever the locale.
        start_.setFirstDayOfWeek(Calendar.SUNDAY);
        end_.setFirstDayOfWeek(Calendar.SUNDAY);
        Calendar temp = Calendar.getInstance();

        // Same synthetic tap as chart_, this time at the chart's corner, done before the data is
        // replaced.
        dataSet.setHighlightEnabled(false);
        chart.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), MotionEvent.ACTION_DOWN, 0, 0, 0));
        chart.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 0, 0, 0));
        dataSet.setHighlightEnabled(true);

        times.clear();
        entries.clear();
        items.clear();
        sum = 0;

        switch (select2) {
            case Day:
                do {
                    ArrayList<Float> value = new ArrayList<>();

                    for (int i = 0; i < categories.size(); i++) {
                        if (categories.get(i).checked) {
                            float value_ = 0f;
                            // Dates are unique within a category because of the GROUP BY, so at
                            // most one statistic matches this day.
                            for (int j = 0; j < categories.get(i).statistics.size(); j++)
                                if (format.format(start.getTime()).equals(categories.get(i).statistics.get(j).date))
                                    value_ = categories.get(i).statistics.get(j).times;
                            value.add(value_);
                        }
                    }

                    float[] values = new float[value.size()];
                    for (int i = 0; i < value.size(); i++)
                        values[i] = value.get(i);

                    times.add(start.getTimeInMillis());
                    // With a single checked category a zero second segment is added so that the
                    // bar is still stacked, and hasOne records which shape this pass built.
                    if (values.length == 1) {
                        entries.add(new BarEntry(times.size() - 1, new float[]{values[0], 0f}));
                        hasOne = true;
                    } else {
                        entries.add(new BarEntry(times.size() - 1, values));
                        hasOne = false;
                    }
                    // The do-while runs its body once even when start is already at or after end,
                    // and stops once start reaches end.
                    start.add(Calendar.DATE, 1);
                } while (start.before(end));
                size = entries.size();
                break;
            case Week:
                while (true) {
                    start_.setTime(start.getTime());
                    // The bounds sit one day outside the week because after() and before()
                    // exclude equal times.
                    start_.set(Calendar.DAY_OF_WEEK, Calendar.SUNDAY);
                    start_.add(Calendar.DATE, -1);
                    end_.setTime(start.getTime());
                    end_.set(Calendar.DAY_OF_WEEK, Calendar.SATURDAY);
                    end_.add(Calendar.DATE, 1);

                    ArrayList<Float> value = new ArrayList<>();

                    // Sums cover the whole Sunday-to-Saturday week, including days of it that fall
                    // before start or after end.
                    for (int i = 0; i < categories.size(); i++) {
                        if (categories.get(i).checked) {
                            float value_ = 0f;
                            for (int j = 0; j < categories.get(i).statistics.size(); j++) {
                                temp.setTime(format.parse(categories.get(i).statistics.get(j).date));
                                if (temp.after(start_) && temp.before(end_))
                                    value_ = value_ + categories.get(i).statistics.get(j).times;
                            }
                            value.add(value_);
                        }
                    }

                    float[] values = new float[value.size()];
                    for (int i = 0; i < value.size(); i++)
                        values[i] = value.get(i);

                    // A week that ends before the range end is stamped with its Saturday, and the
                    // walk moves on seven days; the last week is stamped with end itself and ends
                    // the loop.
                    if (end_.before(end)) {
                        end_.add(Calendar.DATE, -1);
                        times.add(end_.getTimeInMillis());
                        if (values.length == 1) {
                            entries.add(new BarEntry(times.size() - 1, new float[]{values[0], 0f}));
                            hasOne = true;
                        } else {
                            entries.add(new BarEntry(times.size() - 1, values));
                            hasOne = false;
                        }
                        start.add(Calendar.DATE, 7);
                    } else {
                        times.add(end.getTimeInMillis());
                        if (values.length == 1) {
                            entries.add(new BarEntry(times.size() - 1, new float[]{values[0], 0f}));
                            hasOne = true;
                        } else {
                            entries.add(new BarEntry(times.size() - 1, values));
                            hasOne = false;
                        }
                        break;
                    }
                }
                size = entries.size();
                break;
            case Month:
                while (true) {
                    start_.setTime(start.getTime());
                    // start_ becomes the last day of the previous month and end_ the first day of
                    // the next, each one day outside the month.
                    start_.set(start.get(Calendar.YEAR), start.get(Calendar.MONTH), 1);
                    start_.add(Calendar.DATE, -1);
                    end_.setTime(start.getTime());
                    end_.set(start.get(Calendar.YEAR), start.get(Calendar.MONTH) + 1, 1);

                    ArrayList<Float> value = new ArrayList<>();
                    for (int i = 0; i < categories.size(); i++) {
                        if (categories.get(i).checked) {
                            float value_ = 0f;
                            for (int j = 0; j < categories.get(i).statistics.size(); j++) {
                                temp.setTime(format.parse(categories.get(i).statistics.get(j).date));
                                if (temp.after(start_) && temp.before(end_))
                                    value_ = value_ + categories.get(i).statistics.get(j).times;
                            }
                            value.add(value_);
                        }
                    }

                    float[] values = new float[value.size()];
                    for (int i = 0; i < value.size(); i++)
                        values[i] = value.get(i);

                    // end_ is the first of the next month, so one day back gives the month's last
                    // day as the bar's date.
                    if (end_.before(end)) {
                        end_.add(Calendar.DATE, -1);
                        times.add(end_.getTimeInMillis());
                        if (values.length == 1) {
                            entries.add(new BarEntry(times.size() - 1, new float[]{values[0], 0f}));
                            hasOne = true;
                        } else {
                            entries.add(new BarEntry(times.size() - 1, values));
                            hasOne = false;
                        }
                        // Adding a month to a late day clamps to the next month's length, so the
                        // 31st becomes the 28th or 29th but stays in that month, and no month is
                        // skipped.
                        start.add(Calendar.MONTH, 1);
                    } else {
                        times.add(end.getTimeInMillis());
                        if (values.length == 1) {
                            entries.add(new BarEntry(times.size() - 1, new float[]{values[0], 0f}));
                            hasOne = true;
                        } else {
                            entries.add(new BarEntry(times.size() - 1, values));
                            hasOne = false;
                        }
                        break;
                    }
                }
                size = entries.size();
                break;
            case Year:
                while (true) {

                    start_.setTime(start.getTime());
                    // Bounds are the last day of the previous year and the first day of the next.
                    start_.set(start.get(Calendar.YEAR) - 1, Calendar.DECEMBER, 31);
                    end_.setTime(start.getTime());
                    end_.set(start.get(Calendar.YEAR) + 1, Calendar.JANUARY, 1);

                    ArrayList<Float> value = new ArrayList<>();
                    for (int i = 0; i < categories.size(); i++) {
                        if (categories.get(i).checked) {
                            float value_ = 0f;
                            for (int j = 0; j < categories.get(i).statistics.size(); j++) {
                                temp.setTime(format.parse(categories.get(i).statistics.get(j).date));
                                if (temp.after(start_) && temp.before(end_))
                                    value_ = value_ + categories.get(i).statistics.get(j).times;
                            }
                            value.add(value_);
                        }
                    }

                    float[] values = new float[value.size()];
                    for (int i = 0; i < value.size(); i++)
                        values[i] = value.get(i);

                    if (end_.before(end)) {
                        end_.add(Calendar.DATE, -1);
                        times.add(end_.getTimeInMillis());
                        if (values.length == 1) {
                            entries.add(new BarEntry(times.size() - 1, new float[]{values[0], 0f}));
                            hasOne = true;
                        } else {
                            entries.add(new BarEntry(times.size() - 1, values));
                            hasOne = false;
                        }
                        start.add(Calendar.YEAR, 1);
                    } else {
                        times.add(end.getTimeInMillis());
                        if (values.length == 1) {
                            entries.add(new BarEntry(times.size() - 1, new float[]{values[0], 0f}));
                            hasOne = true;
                        } else {
                            entries.add(new BarEntry(times.size() - 1, values));
                            hasOne = false;
                        }
                        break;
                    }
                }
                size = entries.size();
                break;
        }

        // Pad with empty bars so the chart always holds 31 entries
        if (entries.get(0).getYVals() != null) {
            float[] f = new float[]{0f, 0f};

            // Padding copies the first bar's segment count so that every entry has the same stack
            // size, or uses the two-slot [0, 0] in the one-category shape; all padding entries
            // share the one array f.
            if (!hasOne) {
                f = new float[entries.get(0).getYVals().length];
                for (int i = 0; i < f.length; i++)
                    f[i] = 0f;
            }

            // Padding x values continue from size, so the test x < size later selects only the
            // real bars.
            int i = entries.size();
            while (entries.size() < 31) {
                entries.add(new BarEntry(i, f));
                i++;
            }
        }

        // With 12 real bars or fewer everything fits in the visible range, so dragging is turned
        // off.
        if (size <= 12)
            chart.setDragEnabled(false);
        else
            chart.setDragEnabled(true);
        // A new data set is built on each pass; chart_ and onValueSelected read the dataSet field,
        // so they see this one from now on.
        dataSet = new BarDataSet(entries, "");
        dataSet.setColors(getColors());
        dataSet.setStackLabels(getNames());
        dataSets = new ArrayList<>();
        dataSets.add(dataSet);
        data = new BarData(dataSets);

        // The value formatter is told whether the bars have the one-category shape.
        if (hasOne) data.setValueFormatter(new StackedValueFormatter_(true));
        else data.setValueFormatter(new StackedValueFormatter_(false));
        data.setValueTypeface(Typeface.SANS_SERIF);
        data.setValueTextColor(Color.DKGRAY);
        data.setValueTextSize(8.5f);
        chart.getXAxis().setValueFormatter(new XAxisValueFormatter(times, select2));
        chart.setData(data);
        chart.notifyDataSetChanged();
        // Starts the view at x -1, the left end, so the earliest bar shows first.
        chart.moveViewToX(-1);
        chart.animateY(1500);

        // Walks backwards so that list rows run newest first; getY of a stacked entry is the total
        // of its segments, which also feeds sum.
        for (int i = entries.size() - 1; i >= 0; i--) {
            if (entries.get(i).getX() < size) {
                items.add(new Item(select2, entries.get(i).getX(), entries.get(i).getY()));
                sum += entries.get(i).getY();
            }
        }
        adapter.notifyDataSetChanged();

        // Average per real bar in integer milliseconds, shown as h:mm: a sum of 36,000,000 over
        // size 4 gives 2:30.
        average.setText(String.format("%d:%02d", sum / size / 1000 / 60 / 60, sum / size / 1000 / 60 % 60));
        chart.getAxisLeft().removeAllLimitLines();
        // The limit line marks the same average on the left axis; old lines are removed first, so
        // only one remains.
        chart.getAxisLeft().addLimitLine(new LimitLine(sum / size, ""));
    }

    /**
     * Colours follow the order of the checked categories, which matches the segment order setData
     * builds. In the one-category shape the second slot stays fully transparent, so the zero
     * filler segment cannot be seen.
     */
    private int[] getColors() {
        ArrayList<Integer> color = new ArrayList<>();

        for (int i = 0; i < categories.size(); i++) {
            if (categories.get(i).checked)
                color.add(categories.get(i).color);
        }

        int[] colors = new int[]{Color.argb(0, 0, 0, 0), Color.argb(0, 0, 0, 0)};
        // hasOne here is the value left by the last bar that setData built.
        if (hasOne)
            colors[0] = color.get(0);
        else {
            colors = new int[color.size()];
            for (int i = 0; i < color.size(); i++)
                colors[i] = color.get(i);
        }

        return colors;
    }

    /**
     * Stack labels come in the same order as getColors, with an empty label for the filler in the
     * one-category shape; onValueSelected looks them up by stack index.
     */
    private String[] getNames() {
        ArrayList<String> name = new ArrayList<>();

        for (int i = 0; i < categories.size(); i++) {
            if (categories.get(i).checked)
                name.add(categories.get(i).name);
        }

        String[] names = new String[]{"", ""};
        if (hasOne)
            names[0] = name.get(0);
        else {
            names = new String[name.size()];
            for (int i = 0; i < name.size(); i++)
                names[i] = name.get(i);
        }

        return names;
    }
}
