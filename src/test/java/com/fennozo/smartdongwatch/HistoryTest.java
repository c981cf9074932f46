/*
 * Drives the history tab over a seeded database of finished and running rows on today and
 * yesterday. open() seeds, inserts the rows, starts MainActivity and finds the tab's expandable
 * list; showTab pages to it, which reloads the day. The helpers map packed group and child
 * positions to views on screen, and press, long-press or pick dates the way a user would. Dialogs
 * are read back through the latest one shown.
 */
package com.fennozo.smartdongwatch;

import android.content.DialogInterface;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.TextView;

import com.wdullaer.materialdatetimepicker.date.DatePickerDialog;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class HistoryTest extends AppTestBase {
    private HistoryFragment history;
    private AnimatedExpandableListView list;

    /** A history row on a day counted from today, by SQLite's local date as the tab reads it. */
    private void row(int no, int day, String start, String end, long time, String memo) {
        SQLiteDatabase db = db();
        // Dates come from SQLite's local 'now' plus an offset such as "-1 day", so rows match the
        // day the tab builds from the same clock; a null end stays null rather than becoming a
        // date.
        db.execSQL("INSERT INTO history (no, start, end, time, memo) VALUES (?, DATE('now', 'localtime', ?) || ?, "
                        + "CASE WHEN ? IS NULL THEN NULL ELSE DATE('now', 'localtime', ?) || ? END, ?, ?)",
                new Object[]{no, day + " day", " " + start, end, day + " day", " " + end, time, memo});
        db.close();
    }

    /** Study (1) and Math (2) with rows on two days, and a row still running that must not show. */
    private void open() {
        seed();
        insert("category", "name", "Math", "color1", 0xFF2196F3, "color2", 0xFF000000, "order_", 2);
        row(1, 0, "10:00:00", "11:00:00", 1800000, "read");
        row(1, 0, "12:10:00", "13:10:00", 3600000, "");
        row(2, -1, "08:00:00", "09:00:00", 3600000, "old");
        // With no end, this row is running and must not appear in any group or total.
        row(2, 0, "14:00:00", null, 0, null);
        start();
        history = tab(HistoryFragment.class);
        list = (AnimatedExpandableListView) history.getView().findViewById(R.id.list_history);
    }

    private void showTab() {
        ((ViewPager) activity.findViewById(R.id.container)).setCurrentItem(1, false);
        idle();
    }

    private String shown(int id) {
        return ((TextView) history.getView().findViewById(id)).getText().toString();
    }

    private String shown(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    private View shownAt(long packedPosition) {
        // Subtracting the first visible position turns a flat position into a child index on
        // screen; a row scrolled out of view gives null.
        return list.getChildAt(list.getFlatListPosition(packedPosition) - list.getFirstVisiblePosition());
    }

    private View group(int groupPosition) {
        return shownAt(ExpandableListView.getPackedPositionForGroup(groupPosition));
    }

    private View child(int groupPosition, int childPosition) {
        return shownAt(ExpandableListView.getPackedPositionForChild(groupPosition, childPosition));
    }

    private void clickGroup(int groupPosition) {
        View view = group(groupPosition);
        // Passes the flat position so the list treats this as a group click.
        list.performItemClick(view, list.getPositionForView(view), 0);
        idle();
    }

    private AlertDialog dialog() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /** A finger held on the view past the long-press timeout, then lifted. */
    private void longPress(View view) {
        touch(view, MotionEvent.ACTION_DOWN);
        // Runs the clock past the tap and long-press timeouts so the long-press check posted on
        // touch-down fires before the finger lifts.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getTapTimeout() + ViewConfiguration.getLongPressTimeout()));
        touch(view, MotionEvent.ACTION_UP);
        idle();
    }

    private void pick(Calendar day) {
        history.getView().findViewById(R.id.date).performClick();
        idle();
        DatePickerDialog picker = null;
        for (android.app.Fragment fragment : activity.getFragmentManager().getFragments())
            if (fragment instanceof DatePickerDialog) picker = (DatePickerDialog) fragment;
        // Sets the day and then notifies the listener, which hands the date to the tab as the OK
        // button would.
        picker.onDayOfMonthSelected(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH));
        picker.notifyOnDateListener();
    }

    @Test
    public void showsTheDaysFinishedEntriesByCategoryWithTotalsAndReloadsWhenShown() {
        open();
        row(2, 0, "09:00:00", "09:30:00", 1800000, "sum");
        // The row added after start is not yet shown; only showing the tab reloads it, bringing
        // the total from 1:30 to 2:00.
        assertEquals("1:30", shown(R.id.time_all));
        showTab();
        assertEquals(2, list.getExpandableListAdapter().getGroupCount());
        assertEquals("2:00", shown(R.id.time_all));
        assertEquals(new SimpleDateFormat("yyyy-MM-dd").format(Calendar.getInstance().getTime()), shown(R.id.date));
        assertEquals(new SimpleDateFormat("E", Locale.ENGLISH).format(Calendar.getInstance().getTime()), shown(R.id.date_));
        assertEquals("Study", shown(group(0), R.id.group));
        assertEquals("1:30", shown(group(0), R.id.time_group));
        assertEquals("Math", shown(group(1), R.id.group));
        assertEquals("0:30", shown(group(1), R.id.time_group));
        // Math has one child, since the running row is left out.
        assertEquals(1, list.getExpandableListAdapter().getChildrenCount(1));

        list.expandGroup(0);
        idle();
        assertEquals("10:00", shown(child(0, 0), R.id.start_));
        assertEquals("11:00", shown(child(0, 0), R.id.end_));
        // The share is against the group's longest entry: 1800000 / 3600000 = 50%, and the longest
        // itself shows 100%.
        assertEquals("0:30 (50%)", shown(child(0, 0), R.id.time_item));
        assertEquals("read", shown(child(0, 0), R.id.memo));
        assertEquals("1:00 (100%)", shown(child(0, 1), R.id.time_item));
    }

    @Test
    public void previousNextAndThePickerChangeTheDay() {
        open();
        showTab();
        Calendar yesterday = Calendar.getInstance();
        yesterday.add(Calendar.DATE, -1);
        String yesterdayText = new SimpleDateFormat("yyyy-MM-dd").format(yesterday.getTime());

        tap(history.getView().findViewById(R.id.btn_prev));
        assertEquals(yesterdayText, shown(R.id.date));
        assertEquals("1:00", shown(R.id.time_all));
        assertEquals(1, list.getExpandableListAdapter().getGroupCount());
        tap(history.getView().findViewById(R.id.btn_next));
        assertEquals("1:30", shown(R.id.time_all));

        pick(yesterday);
        assertEquals(yesterdayText, shown(R.id.date));
        assertEquals("1:00", shown(R.id.time_all));
        // Every cursor opened while changing days has been closed.
        assertEquals(0, leftOpen());
    }

    @Test
    public void thePickerLandsOnThePickedDayHoursAfterTheTabWasBuilt() {
        TimeZone zone = TimeZone.getDefault();
        try {
            // A UTC+12 zone pushes the local date ahead of UTC, and the stored pick time below is
            // set 12 hours back.
            TimeZone.setDefault(TimeZone.getTimeZone("Etc/GMT-12"));
            open();
            Calendar built = Calendar.getInstance();
            built.add(Calendar.HOUR_OF_DAY, -12);
            // calendarPick is the tab's stored pick time; moving it back tests that picking uses
            // the chosen day, not that stored time of day.
            ReflectionHelpers.setField(history, "calendarPick", built);
            showTab();
            Calendar yesterday = Calendar.getInstance();
            yesterday.add(Calendar.DATE, -1);
            pick(yesterday);
            assertEquals(new SimpleDateFormat("yyyy-MM-dd").format(yesterday.getTime()), shown(R.id.date));
        } finally {
            TimeZone.setDefault(zone);
        }
    }

    @Test
    public void aGroupExpandsAndCollapsesOnClick() {
        open();
        showTab();
        clickGroup(0);
        assertTrue(list.isGroupExpanded(0));
        // The indicator shows the expand drawable while the group is open and the collapse
        // drawable when closed.
        assertEquals(R.drawable.expand, shadowOf(((ImageView) group(0).findViewById(R.id.indicator)).getDrawable()).getCreatedFromResId());
        clickGroup(0);
        assertFalse(list.isGroupExpanded(0));
        assertEquals(R.drawable.collapse, shadowOf(((ImageView) group(0).findViewById(R.id.indicator)).getDrawable()).getCreatedFromResId());
    }

    @Test
    public void tappingAnEntryEditsItsMemo() {
        open();
        showTab();
        list.expandGroup(0);
        idle();
        child(0, 0).performClick();
        AlertDialog dialog = dialog();
        EditText memo = (EditText) dialog.findViewById(R.id.edit_memo);
        assertEquals("read", memo.getText().toString());
        memo.setText("chapter 2");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // The new memo is in the database, not only on screen.
        assertEquals(1, longQuery("SELECT COUNT(*) FROM history WHERE no = 1 AND memo = 'chapter 2'"));
        assertEquals("chapter 2", shown(child(0, 0), R.id.memo));
    }

    @Test
    public void longPressDeletesAnEntryAndAnEmptiedGroupGoesWhileTheOthersKeepTheirState() {
        open();
        insert("category", "name", "Art", "color1", 0xFF4CAF50, "color2", 0xFFFFFFFF, "order_", 3);
        row(2, 0, "09:00:00", "09:30:00", 1800000, "sum");
        row(3, 0, "15:00:00", "15:15:00", 900000, "draw");
        showTab();
        list.expandGroup(0);
        list.expandGroup(1);
        idle();
        // Totals over finished rows: Study 1:30, Math 0:30 and Art 0:15 make 2:15.
        assertEquals("2:15", shown(R.id.time_all));

        longPress(child(1, 0));
        assertEquals(1, ShadowDialog.getShownDialogs().size());
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // Deleting Math's only finished row removes its group, so Art moves to position 1.
        assertEquals(0, longQuery("SELECT COUNT(*) FROM history WHERE no = 2 AND memo = 'sum'"));
        assertEquals(2, list.getExpandableListAdapter().getGroupCount());
        assertEquals("Art", shown(group(1), R.id.group));
        assertTrue(list.isGroupExpanded(0));
        // Art takes position 1 but not Math's expanded state.
        assertFalse(list.isGroupExpanded(1));
        assertEquals("1:45", shown(R.id.time_all));

        child(0, 1).performLongClick();
        // Cancel leaves the row in place, so the total stays at 1:45.
        dialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        assertEquals("1:45", shown(R.id.time_all));
        child(0, 1).performLongClick();
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("0:30", shown(group(0), R.id.time_group));
        // Deleting Study's 1:00 entry leaves 0:30 in Study and 0:30 + 0:15 = 0:45 overall.
        assertEquals("0:45", shown(R.id.time_all));
    }
}
