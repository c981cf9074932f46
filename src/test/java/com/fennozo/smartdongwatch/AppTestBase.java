package com.fennozo.smartdongwatch;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManagerGlobal;

import java.lang.reflect.Field;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowCloseGuard;
import org.robolectric.shadows.ShadowToast;

import static org.robolectric.Shadows.shadowOf;

/** Starts the app as Android does and reads its "timer" database. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    protected ActivityController<MainActivity> controller;
    protected MainActivity activity;

    protected Context context() {
        return RuntimeEnvironment.getApplication();
    }

    /** Each test starts as a new process would, without the timer tab's static state. */
    @Before
    public void newProcess() throws ReflectiveOperationException {
        Object[] fresh = {"timers", null, "booting", false, "date", "0000-00-00"};
        for (int i = 0; i < fresh.length; i += 2) {
            Field field = TimerFragment.class.getDeclaredField((String) fresh[i]);
            field.setAccessible(true);
            field.set(null, fresh[i + 1]);
        }
        ShadowCloseGuard.reset();
    }

    /**
     * Cursors, their windows and the like opened since the test began and never closed, less the
     * input receiver that each shown window keeps open.
     */
    protected static int leftOpen() {
        return ShadowCloseGuard.getErrors().size() - WindowManagerGlobal.getInstance().getWindowViews().size();
    }

    /** Runs MainActivity.onCreate alone, which creates and seeds the database. */
    protected void seed() {
        Robolectric.buildActivity(MainActivity.class).create();
    }

    protected MainActivity start() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        return activity;
    }

    @SuppressWarnings("unchecked")
    protected <T extends Fragment> T tab(Class<T> type) {
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments())
            if (type.isInstance(fragment)) return (T) fragment;
        throw new AssertionError(type.getSimpleName() + " is not shown");
    }

    protected SQLiteDatabase db() {
        return context().openOrCreateDatabase("timer", Context.MODE_PRIVATE, null);
    }

    protected void set(String key, long value) {
        SQLiteDatabase db = db();
        db.execSQL("UPDATE init SET value = ? WHERE key = ?", new Object[]{value, key});
        db.close();
    }

    protected long get(String key) {
        return longQuery("SELECT value FROM init WHERE key = ?", key);
    }

    protected long longQuery(String sql, String... args) {
        String value = stringQuery(sql, args);
        return value == null ? -1 : Long.parseLong(value);
    }

    /** The first column of the first row, or null when there is none. */
    protected String stringQuery(String sql, String... args) {
        SQLiteDatabase db = db();
        Cursor c = db.rawQuery(sql, args);
        String value = c.moveToFirst() ? c.getString(0) : null;
        c.close();
        db.close();
        return value;
    }

    protected long insert(String table, Object... columnsAndValues) {
        ContentValues values = new ContentValues();
        for (int i = 0; i < columnsAndValues.length; i += 2)
            values.put((String) columnsAndValues[i], String.valueOf(columnsAndValues[i + 1]));
        SQLiteDatabase db = db();
        long row = db.insertOrThrow(table, null, values);
        db.close();
        return row;
    }

    /** A finger down and up on the view, which the app's touch listeners act on. */
    protected static void tap(View view) {
        touch(view, MotionEvent.ACTION_DOWN);
        touch(view, MotionEvent.ACTION_UP);
    }

    protected static void touch(View view, int action) {
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, 1, 1, 0));
    }

    protected String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    protected String string(int id) {
        return context().getString(id);
    }

    /** Runs what is due on the main thread. Never while a timer runs: its display loop reposts at once. */
    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
