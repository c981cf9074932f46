/*
 * Exercises the settings tab, the fourth page of the main pager, which lists categories in a
 * drag-reorderable list. Tests seed categories and history into the database and open the app.
 * They then click rows, dialog buttons and dialog list items, or drag a row, and compare the
 * visible rows with the category table. names() reads the list as laid out and orders() reads the
 * table, so each test can check that the screen and the stored order_ values agree. A count-up
 * started on the timer tab shows that the running category can't be deleted.
 */
package com.fennozo.smartdongwatch;

import android.content.DialogInterface;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.larswerkman.holocolorpicker.ColorPicker;
import com.woxthebox.draglistview.DragListView;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class SettingTest extends AppTestBase {
    /**
     * The category list, fetched again by showTab() each time the settings tab is shown.
     */
    private DragListView list;

    /** Study, then Art (with a history row) and Math, inserted out of their order. */
    private void open() {
        seed();
        // Math is inserted with order_ 3 before Art with order_ 2, so a list sorted by insertion
        // would show the wrong order.
        insert("category", "name", "Math", "color1", 0xFF2196F3, "color2", 0xFF000000, "order_", 3);
        insert("category", "name", "Art", "color1", 0xFF4CAF50, "color2", 0xFFFFFFFF, "order_", 2);
        // end is filled, which makes this a finished 60000 ms entry. The delete test expects it
        // removed together with Art and queries it as no 3.
        insert("history", "no", 3, "end", "x", "time", 60000);
        start();
        showTab();
    }

    /**
     * Index 3 is the settings tab, and false skips the page animation. The list is fetched again
     * each time because a ViewPager may drop the views of pages far from the current one, as tab 0
     * is from tab 3.
     */
    private void showTab() {
        ((ViewPager) activity.findViewById(R.id.container)).setCurrentItem(3, false);
        list = (DragListView) tab(SettingFragment.class).getView().findViewById(R.id.list_category);
    }

    private View row(int position) {
        // RecyclerView returns null for a position not yet laid out, so callers idle first or this
        // throws.
        return list.getRecyclerView().findViewHolderForAdapterPosition(position).itemView;
    }

    private String name(int position) {
        return ((TextView) row(position).findViewById(R.id.name)).getText().toString();
    }

    private int color(int position, int id) {
        // Expects the swatch background to be a ColorDrawable; any other drawable fails the cast.
        return ((ColorDrawable) row(position).findViewById(id).getBackground()).getColor();
    }

    private String names() {
        StringBuilder names = new StringBuilder();
        // Joins the visible names with commas in adapter order, e.g. "Study,Art,Math".
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) names.append(i == 0 ? "" : ",").append(name(i));
        return names.toString();
    }

    private String orders() {
        // Each entry is a name followed directly by its order_, joined by GROUP_CONCAT's default
        // comma, e.g. "Study1,Math2".
        return stringQuery("SELECT GROUP_CONCAT(name || order_) FROM (SELECT name, order_ FROM category ORDER BY order_)");
    }

    private AlertDialog dialog() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /** Taps a row and picks 0 (change) or 1 (delete) from its menu. */
    private void choose(int position, int which) {
        row(position).performClick();
        // Clicks the menu item by position; the view argument isn't needed, so null is passed.
        dialog().getListView().performItemClick(null, which, 0);
    }

    @Test
    public void listsTheCategoriesInOrderWithTheirColours() {
        open();
        idle();
        // Rows are sorted by order_, not by insertion: Study, then Art (2), then Math (3).
        assertEquals("Study,Art,Math", names());
        assertEquals(-762880, color(0, R.id.color1));
        assertEquals(-1, color(0, R.id.color2));
        assertEquals(0xFF2196F3, color(2, R.id.color1));
        assertEquals(0xFF000000, color(2, R.id.color2));
    }

    @Test
    public void addsACategoryLastAndKeepsTheDialogOpenForAnEmptyName() {
        open();
        tab(SettingFragment.class).getView().findViewById(R.id.add).performClick();
        idle();
        AlertDialog dialog = dialog();
        // With the name field empty, the positive button shows the name toast and the dialog stays
        // open without saving.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals(string(R.string.name), toast());
        assertTrue(dialog.isShowing());

        ((EditText) dialog.findViewById(R.id.dialog_name)).setText("Music");
        ColorPicker picker = (ColorPicker) dialog.findViewById(R.id.colorPicker1);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertFalse(dialog.isShowing());
        // The new category goes after the three existing ones with order_ 4, and color1 stores the
        // picker's current colour.
        assertEquals(4, longQuery("SELECT order_ FROM category WHERE name = 'Music'"));
        assertEquals(picker.getColor(), longQuery("SELECT color1 FROM category WHERE name = 'Music'"));
        assertEquals("Study,Art,Math,Music", names());
    }

    @Test
    public void changesACategorysNameAndColours() {
        open();
        idle();
        choose(2, 0);
        idle();
        AlertDialog dialog = dialog();
        EditText name = (EditText) dialog.findViewById(R.id.dialog_name);
        assertEquals("Math", name.getText().toString());
        name.setText("Maths");
        ColorPicker picker = (ColorPicker) dialog.findViewById(R.id.colorPicker2);
        picker.setColor(0xFFFF0000);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // Editing saves the new name and colour but keeps order_ at 3, and the list row updates to
        // match.
        assertEquals(picker.getColor(), longQuery("SELECT color2 FROM category WHERE name = 'Maths'"));
        assertEquals(3, longQuery("SELECT order_ FROM category WHERE name = 'Maths'"));
        assertEquals("Maths", name(2));
        assertEquals(picker.getColor(), color(2, R.id.color2));
    }

    @Test
    public void deletesACategoryWithItsHistoryButNotTheRunningOneNorTheLast() {
        open();
        ((ViewPager) activity.findViewById(R.id.container)).setCurrentItem(0, false);
        TimerFragment timer = tab(TimerFragment.class);
        // Starts the count-up on the first timer page, Study, which makes Study the running
        // category.
        tap(timer.getChildFragmentManager().getFragments().get(0).getView().findViewById(R.id.up_btn_start));
        showTab();
        idle();
        // Deleting the running category is refused with the active toast, and the table still has
        // three rows.
        choose(0, 1);
        assertEquals(string(R.string.active), toast());
        assertEquals(3, longQuery("SELECT COUNT(*) FROM category"));

        choose(1, 1);
        // Cancelling the confirmation leaves all three categories.
        dialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        assertEquals(3, longQuery("SELECT COUNT(*) FROM category"));
        choose(1, 1);
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // Deleting Art closes the gap in the ordering, moving Math from 3 to 2, and Art's history
        // row goes with it.
        assertEquals("Study1,Math2", orders());
        assertEquals(0, longQuery("SELECT COUNT(*) FROM history WHERE no = 3"));
        assertEquals("Study,Math", names());

        choose(1, 1);
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // Study is now both running and the only category. The active toast shows, so the running
        // check wins over the last-one check.
        choose(0, 1);
        assertEquals(string(R.string.active), toast());
        ((ViewPager) activity.findViewById(R.id.container)).setCurrentItem(0, false);
        View page = timer.getChildFragmentManager().getFragments().get(0).getView();
        // The start button toggles, so this tap stops the earlier count-up, and clear then resets
        // it.
        tap(page.findViewById(R.id.up_btn_start));
        tap(page.findViewById(R.id.up_btn_clear));
        showTab();
        choose(0, 1);
        // With nothing running, the last category still can't be deleted, and the one toast shows.
        assertEquals(string(R.string.one), toast());
        assertEquals(1, longQuery("SELECT COUNT(*) FROM category"));
    }

    @Test
    public void draggingARowReordersTheCategories() {
        open();
        idle();
        View handle = row(0).findViewById(R.id.drag);
        int[] at = new int[2], origin = new int[2];
        handle.getLocationInWindow(at);
        list.getLocationInWindow(origin);
        // Centre of the drag handle in the list's own coordinates, because dispatchTouchEvent on
        // the list takes positions relative to the list, not to the window.
        float x = at[0] - origin[0] + handle.getWidth() / 2f, y = at[1] - origin[1] + handle.getHeight() / 2f;
        float rowHeight = row(0).getHeight();
        long t = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        // Twenty moves 20 ms apart carry the finger down two row heights, from the first row to
        // the third.
        for (int i = 1; i <= 20; i++)
            list.dispatchTouchEvent(MotionEvent.obtain(t, t + 20 * i, MotionEvent.ACTION_MOVE, x, y + rowHeight * 2 * i / 20, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 500, MotionEvent.ACTION_UP, x, y + rowHeight * 2, 0));
        // Lets the drop animation and the database update finish before checking.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // Study, dragged to the bottom, gets order_ 3, and the others shift up to 1 and 2.
        assertEquals("Art1,Math2,Study3", orders());
        assertEquals("Art,Math,Study", names());
    }
}
