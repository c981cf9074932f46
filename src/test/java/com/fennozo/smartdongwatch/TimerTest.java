/*
 * Exercises the timer tab: a count-up on a paged list of categories, a countdown set with step
 * buttons and backed by an alarm, switches for bell, vibration and keeping the screen on, and a
 * sensor-driven start when the phone lies face down. Tests tap views and advance Robolectric's
 * clock with SystemClock.sleep, so elapsed times come out exact. They then check the text shown,
 * saved settings, history rows, the activity's data value and the scheduled alarms. Some tests
 * stop or destroy the activity, or start a new process, to check what is saved and restored. When
 * timers are already running at start they use startRunning() instead of open(), because the
 * display loop keeps reposting.
 */
package com.fennozo.smartdongwatch;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;
import android.os.SystemClock;
import android.os.Vibrator;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.flyco.pageindicator.indicator.FlycoPageIndicaor;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class TimerTest extends AppTestBase {
    /**
     * The timer tab fragment, set by open() or startRunning(); the page helpers read its child
     * fragments.
     */
    private TimerFragment timer;

    private void open() {
        start();
        timer = tab(TimerFragment.class);
    }

    private View page(int position) {
        // The index is the position in the child fragment list, which these tests treat as the
        // page position.
        return timer.getChildFragmentManager().getFragments().get(position).getView();
    }

    private TextView text(View root, int id) {
        return (TextView) root.findViewById(id);
    }

    private View view(int id) {
        return timer.getView().findViewById(id);
    }

    private String shown(int id) {
        return ((TextView) view(id)).getText().toString();
    }

    private ViewPager pager() {
        return (ViewPager) view(R.id.pager);
    }

    private static boolean pagingEnabled(SwipeViewPager pager) throws ReflectiveOperationException {
        // Reads SwipeViewPager's private enabled field by reflection. Tests expect it false while
        // a count-up runs, or is stopped but not yet cleared.
        Field enabled = SwipeViewPager.class.getDeclaredField("enabled");
        enabled.setAccessible(true);
        return enabled.getBoolean(pager);
    }

    private ShadowAlarmManager alarms() {
        return shadowOf((AlarmManager) context().getSystemService(Context.ALARM_SERVICE));
    }

    private int image(int id) {
        // Returns the resource id the shown drawable came from, so icons can be compared with
        // R.drawable values.
        return shadowOf(((ImageView) view(id)).getDrawable()).getCreatedFromResId();
    }

    private void tapTimes(int id, int times) {
        for (int i = 0; i < times; i++) tap(view(id));
    }

    /**
     * Starts the app without idling the main thread, where a running display loop reposts at once:
     * the window is shown and only its first tasks are run, until the timer tab is built.
     */
    private void startRunning() {
        // Goes only as far as resume. The window is then attached by hand below, so no call waits
        // for the main looper to go idle.
        controller = Robolectric.buildActivity(MainActivity.class).create().start().postCreate(null).resume();
        activity = controller.get();
        // Sets the decor field and calls makeVisible through reflection: the framework steps that
        // attach and show the window.
        ReflectionHelpers.setField(activity, "mDecor", activity.getWindow().getDecorView());
        ReflectionHelpers.callInstanceMethod(activity, "makeVisible");
        // Runs one queued task at a time until fragments exist. The cap of 100 ends the loop if
        // they never appear, where idling would never return.
        for (int i = 0; i < 100 && activity.getSupportFragmentManager().getFragments().isEmpty(); i++)
            shadowOf(Looper.getMainLooper()).runOneTask();
        timer = tab(TimerFragment.class);
    }

    /** A finger drag from right to left across the pager. */
    private void swipe(View pager) {
        long t = SystemClock.uptimeMillis();
        // Down at x 300, then five moves of 50 px left, 10 ms apart, and up at x 50: 250 px in 60
        // ms.
        pager.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 300, 5, 0));
        for (int i = 1; i <= 5; i++)
            pager.dispatchTouchEvent(MotionEvent.obtain(t, t + 10 * i, MotionEvent.ACTION_MOVE, 300 - 50 * i, 5, 0));
        pager.dispatchTouchEvent(MotionEvent.obtain(t, t + 60, MotionEvent.ACTION_UP, 50, 5, 0));
    }

    @Test
    public void countUpStartsStopsResumesAndClearsIntoHistory() throws ReflectiveOperationException {
        open();
        TextView start = text(page(0), R.id.up_btn_start), clear = text(page(0), R.id.up_btn_clear);
        // Starting opens a history row with no end, sets the activity's data to 1, locks the main
        // tabs and disables clear.
        tap(start);
        assertEquals("STOP", start.getText().toString());
        assertEquals(string(R.string.up_start), toast());
        assertEquals(1, longQuery("SELECT COUNT(*) FROM history WHERE no = 1 AND end IS NULL"));
        assertEquals(1, activity.getData());
        assertFalse(pagingEnabled((SwipeViewPager) pager()));
        assertFalse(clear.isEnabled());

        // SystemClock.sleep advances Robolectric's clock, so the counted times below are exact.
        SystemClock.sleep(60000);
        tap(start);
        assertEquals("START", start.getText().toString());
        assertTrue(clear.isEnabled());
        SystemClock.sleep(10000);
        // 10 s passed while stopped. Resuming and then running 30 s more adds only those 30 s.
        tap(start);
        assertEquals("STOP", start.getText().toString());
        SystemClock.sleep(30000);
        tap(start);
        // A count-up that is stopped but not cleared still keeps the main tabs locked.
        assertFalse(pagingEnabled((SwipeViewPager) pager()));

        tap(clear);
        assertEquals(string(R.string.up_clear), toast());
        // 60000 + 30000 = 90000 ms; the 10 s pause is not counted.
        assertEquals(90000, longQuery("SELECT time FROM history WHERE no = 1 AND end IS NOT NULL"));
        // Today's total of 90 s reads as 0:01 in hours and minutes.
        assertTrue(text(page(0), R.id.today).getText().toString().endsWith(" 0:01"));
        assertEquals("00:00 00", text(page(0), R.id.up_time_out).getText().toString());
        assertEquals(0, activity.getData());
        assertTrue(pagingEnabled((SwipeViewPager) pager()));
    }

    @Test
    public void eachCategoryHasAPageWithItsLabelColoursAndTodaysTotal() {
        seed();
        insert("category", "name", "Math", "color1", 0xFF2196F3, "color2", 0xFF000000, "order_", 2);
        // A finished 3600000 ms row under no 2, which page 1 (Math) shows as 1:00.
        insert("history", "no", 2, "end", "x", "time", 3600000);
        open();
        assertEquals(2, pager().getAdapter().getCount());
        assertEquals("Study", text(page(0), R.id.label).getText().toString());
        TextView label = text(page(1), R.id.label);
        assertEquals("Math", label.getText().toString());
        // The label text takes color2, while the image behind it is tinted with color1.
        assertEquals(0xFF000000, label.getCurrentTextColor());
        assertEquals(new PorterDuffColorFilter(0xFF2196F3, PorterDuff.Mode.SRC_ATOP),
                ((ImageView) page(1).findViewById(R.id.label_)).getColorFilter());
        assertTrue(text(page(1), R.id.today).getText().toString().endsWith(" 1:00"));

        FlycoPageIndicaor dot = (FlycoPageIndicaor) view(R.id.dot);
        assertEquals(0, dot.getCurrentItem());
        pager().setCurrentItem(1, false);
        // The page indicator follows the pager's current item.
        assertEquals(1, dot.getCurrentItem());
    }

    @Test
    public void swipingPagesOnlyWhileTheCountUpIsIdle() {
        seed();
        insert("category", "name", "Math", "color1", 0xFF2196F3, "color2", 0xFF000000, "order_", 2);
        open();
        swipe(pager());
        // While the count-up is idle, the swipe moves the pager to page 1.
        assertEquals(1, pager().getCurrentItem());
        // Lets the swipe's scroll finish before jumping back to page 0.
        idle();
        pager().setCurrentItem(0, false);
        tap(text(page(0), R.id.up_btn_start));
        swipe(pager());
        // With the count-up running on page 0, the same swipe leaves the pager where it was.
        assertEquals(0, pager().getCurrentItem());
    }

    @Test
    public void countdownSettingStepsEachFieldWithinItsBoundsAndRepeatsWhileHeld() {
        open();
        // Hours clamp at 23: the 24th tap has no effect instead of wrapping to 0.
        tapTimes(R.id.btn_hour_up, 24);
        assertEquals("23:00 00", shown(R.id.down_time_out));
        tap(view(R.id.btn_hour_down));
        // Minutes already at 0 stay at 0, and seconds go to 01.
        tap(view(R.id.btn_min_down));
        tap(view(R.id.btn_sec_up));
        assertEquals("22:00 01", shown(R.id.down_time_out));
        // Two taps down from 01 reach 00, and the second is ignored.
        tapTimes(R.id.btn_sec_down, 2);
        assertEquals("22:00 00", shown(R.id.down_time_out));
        // Sixty taps up from 00 stop at 59.
        tapTimes(R.id.btn_sec_up, 60);
        assertEquals("22:00 59", shown(R.id.down_time_out));

        // Holding the button for 1000 ms steps the minutes from 00 to 06. The extra second after
        // release adds nothing, so repeating stops on ACTION_UP.
        touch(view(R.id.btn_min_up), MotionEvent.ACTION_DOWN);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        touch(view(R.id.btn_min_up), MotionEvent.ACTION_UP);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        assertEquals("22:06 59", shown(R.id.down_time_out));

        // Clearing zeroes the display and disables clear until a time is set again.
        tap(view(R.id.down_btn_clear));
        assertEquals("00:00 00", shown(R.id.down_time_out));
        assertEquals(string(R.string.down_clear), toast());
        assertFalse(view(R.id.down_btn_clear).isEnabled());
    }

    @Test
    public void countdownRunsPausesResumesClearsAndArmsItsAlarm() {
        open();
        // Start with 00:00 00 set is ignored: there is no toast and the button stays START.
        tap(view(R.id.down_btn_start));
        assertEquals("START", shown(R.id.down_btn_start));
        assertNull(toast());

        tap(view(R.id.btn_min_up));
        long base = SystemClock.elapsedRealtime();
        tap(view(R.id.down_btn_start));
        assertEquals("STOP", shown(R.id.down_btn_start));
        assertEquals(string(R.string.down_start), toast());
        assertEquals(View.INVISIBLE, view(R.id.btn_hour_up).getVisibility());
        // The alarm is on the elapsed clock at base + 60000 and sends the alert action that the
        // receiver handles.
        ShadowAlarmManager.ScheduledAlarm alarm = alarms().getNextScheduledAlarm();
        assertEquals(AlarmManager.ELAPSED_REALTIME_WAKEUP, alarm.getType());
        assertEquals(base + 60000, alarm.getTriggerAtMs());
        assertEquals("com.fennozo.alert", shadowOf(alarm.operation).getSavedIntent().getAction());

        SystemClock.sleep(20000);
        // Stopping after 20 s cancels the alarm and leaves 40 s remaining.
        tap(view(R.id.down_btn_start));
        assertEquals("START", shown(R.id.down_btn_start));
        assertNull(alarms().getNextScheduledAlarm());
        SystemClock.sleep(5000);
        // The countdown resumes at base + 25000 with 40 s left, so the new alarm is due at base +
        // 65000.
        tap(view(R.id.down_btn_start));
        assertEquals(base + 65000, alarms().getNextScheduledAlarm().getTriggerAtMs());

        tap(view(R.id.down_btn_start));
        tap(view(R.id.down_btn_clear));
        assertEquals(string(R.string.down_clear), toast());
        assertEquals("00:00 00", shown(R.id.down_time_out));
        assertEquals(View.VISIBLE, view(R.id.btn_hour_up).getVisibility());
        assertNull(alarms().getNextScheduledAlarm());

        tap(view(R.id.btn_sec_up));
        // A one-second countdown. After 1.5 s the display loop finds it expired and restores
        // START, the zero display and the setting buttons.
        tap(view(R.id.down_btn_start));
        SystemClock.sleep(1500);
        idle();
        assertEquals("START", shown(R.id.down_btn_start));
        assertEquals("00:00 00", shown(R.id.down_time_out));
        assertEquals(View.VISIBLE, view(R.id.btn_hour_up).getVisibility());
    }

    @Test
    public void memorySavesASettingAndLoadsItWhenThereIsNone() {
        open();
        tapTimes(R.id.btn_min_up, 2);
        // With a time set, memory saves it in milliseconds: two minutes is 120000.
        tap(view(R.id.down_btn_memory));
        assertEquals(string(R.string.memory), toast());
        assertEquals(120000, get("memory"));
        tap(view(R.id.down_btn_clear));
        // With the setting at zero, memory loads the saved time instead and enables clear.
        tap(view(R.id.down_btn_memory));
        assertEquals("00:02 00", shown(R.id.down_time_out));
        assertTrue(view(R.id.down_btn_clear).isEnabled());
    }

    @Test
    public void bellAndVibrationSwitchSeparatelyAndAreSaved() {
        open();
        assertEquals(R.drawable.not_bell, image(R.id.bell));
        assertEquals(R.drawable.not_vib, image(R.id.vib));
        // Starting from 6, the saved values fit 6, minus 2 with the bell on and minus 1 with
        // vibration on. That gives bell only 4, both 3, vibration only 5 and neither 6, the modes
        // the receiver handles.
        tap(view(R.id.bell));
        assertEquals(4, get("alert"));
        assertEquals(string(R.string.bell), toast());
        assertEquals(R.drawable.bell, image(R.id.bell));
        tap(view(R.id.vib));
        assertEquals(3, get("alert"));
        assertEquals(string(R.string.vib), toast());
        tap(view(R.id.bell));
        assertEquals(5, get("alert"));
        assertEquals(string(R.string.not_bell), toast());
        tap(view(R.id.vib));
        assertEquals(6, get("alert"));
        assertEquals(string(R.string.not_vib), toast());
        assertEquals(R.drawable.not_vib, image(R.id.vib));
    }

    @Test
    public void keepScreenOnSwitchesAndIsSaved() {
        open();
        int flags = activity.getWindow().getAttributes().flags;
        // By default the screen is kept on and sleep is 0. Each tap flips the window flag and
        // saves sleep as 1 or 0.
        assertTrue((flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
        assertEquals(R.drawable.not_sleep, image(R.id.sleep));
        tap(view(R.id.sleep));
        assertEquals(0, activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        assertEquals(1, get("sleep"));
        assertEquals(string(R.string.sleep), toast());
        tap(view(R.id.sleep));
        assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
        assertEquals(0, get("sleep"));
        assertEquals(string(R.string.not_sleep), toast());
    }

    @Test
    public void logoAndInfoOpenTheirPages() {
        open();
        while (shadowOf(activity).getNextStartedActivity() != null) ;
        // The loop above drains earlier started activities, such as the splash, so the next intent
        // read is the logo's.
        tap(view(R.id.logo));
        Intent intent = shadowOf(activity).getNextStartedActivity();
        // The logo and the info button each start an ACTION_VIEW intent for a web page.
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("http://www.timerapp.example/timer", intent.getDataString());
        tap(view(R.id.info));
        assertEquals("http://www.timerapp.example/timerinfo", shadowOf(activity).getNextStartedActivity().getDataString());
    }

    @Test
    public void flippingFaceDownStartsTheCountUpAndBackUpPausesIt() {
        SensorManager sensors = (SensorManager) context().getSystemService(Context.SENSOR_SERVICE);
        ShadowSensorManager shadow = shadowOf(sensors);
        Sensor acc = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        Sensor gyro = ShadowSensor.newInstance(Sensor.TYPE_GYROSCOPE);
        Sensor prox = ShadowSensor.newInstance(Sensor.TYPE_PROXIMITY);
        // The sensors are added before open() so they exist when the tab looks them up.
        shadow.addSensor(acc);
        shadow.addSensor(gyro);
        shadow.addSensor(prox);
        open();
        TextView start = text(page(0), R.id.up_btn_start);

        // Timestamps are in nanoseconds: starting at 1 s, steps of 100000000 ns are 100 ms, so
        // each loop spans one second.
        long t = 1000000000L;
        // A proximity value of 0 means covered. Ten accelerometer readings with gravity on
        // negative z (face down) follow, each paired with a still gyroscope reading.
        shadow.sendSensorEventToListeners(SensorEventBuilder.newBuilder(prox, new float[]{0f}).setTimestamp(t).build());
        for (int i = 0; i < 10; i++, t += 100000000L) {
            shadow.sendSensorEventToListeners(SensorEventBuilder.newBuilder(acc, new float[]{0f, 0.01f, -9.8f}).setTimestamp(t).build());
            shadow.sendSensorEventToListeners(SensorEventBuilder.newBuilder(gyro, new float[]{0f, 0f, 0f}).setTimestamp(t).build());
        }
        assertEquals("STOP", start.getText().toString());
        assertEquals(string(R.string.up_start), toast());
        // Starting from the sensors also gives a single 250 ms vibration.
        assertArrayEquals(new long[]{0, 250, 250},
                shadowOf((Vibrator) context().getSystemService(Context.VIBRATOR_SERVICE)).getPattern());

        // A proximity value of 5 and gravity on positive z (face up) pause the count-up again.
        shadow.sendSensorEventToListeners(SensorEventBuilder.newBuilder(prox, new float[]{5f}).setTimestamp(t).build());
        for (int i = 0; i < 10; i++, t += 100000000L) {
            shadow.sendSensorEventToListeners(SensorEventBuilder.newBuilder(acc, new float[]{0f, 0f, 9.8f}).setTimestamp(t).build());
            shadow.sendSensorEventToListeners(SensorEventBuilder.newBuilder(gyro, new float[]{0f, 0f, 0f}).setTimestamp(t).build());
        }
        assertEquals("START", start.getText().toString());
        assertTrue(text(page(0), R.id.up_btn_clear).isEnabled());
    }

    @Test
    public void aNewDayShowsEveryPageTotalAsZero() {
        open();
        TextView start = text(page(0), R.id.up_btn_start);
        tap(start);
        SystemClock.sleep(60000);
        tap(start);
        tap(text(page(0), R.id.up_btn_clear));
        assertTrue(text(page(0), R.id.today).getText().toString().endsWith(" 0:01"));

        // Keeps the default zone so finally can restore it for later tests.
        TimeZone zone = TimeZone.getDefault();
        try {
            SimpleDateFormat day = new SimpleDateFormat("yyyy-MM-dd");
            String today = day.format(new Date());
            // Etc/GMT+12 is UTC-12 and Etc/GMT-14 is UTC+14, 26 hours apart. If the first still
            // gives today's date, the second can't.
            TimeZone.setDefault(TimeZone.getTimeZone("Etc/GMT+12"));
            if (new SimpleDateFormat("yyyy-MM-dd").format(new Date()).equals(today))
                TimeZone.setDefault(TimeZone.getTimeZone("Etc/GMT-14"));
            // Gives the display loop time to notice the new date; today's total then counts no
            // history and shows 0:00.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            assertTrue(text(page(0), R.id.today).getText().toString().endsWith(" 0:00"));
        } finally {
            TimeZone.setDefault(zone);
        }
    }

    @Test
    public void stateSavedOnStopIsRestoredWhenTheTabIsBuiltAgain() throws ReflectiveOperationException {
        open();
        tap(view(R.id.btn_min_up));
        long base = SystemClock.elapsedRealtime();
        tap(view(R.id.down_btn_start));
        tap(text(page(0), R.id.up_btn_start));
        SystemClock.sleep(5000);
        // Pause and stop save the running state: up_status 1 and the full 60000 ms set time, not
        // the time remaining.
        controller.pause().stop();
        assertEquals(1, get("up_status"));
        assertEquals(60000, get("down_setTime"));
        AlarmManager alarmManager = (AlarmManager) context().getSystemService(Context.ALARM_SERVICE);
        // Cancels the countdown alarm by hand, so the final check proves the restored tab arms it
        // again.
        alarmManager.cancel(PendingIntent.getBroadcast(context(), 0, new Intent("com.fennozo.alert"), PendingIntent.FLAG_CANCEL_CURRENT));
        assertNull(alarms().getNextScheduledAlarm());

        // startRunning() is needed because the restored timers start running at once.
        newProcess();
        startRunning();
        assertEquals("STOP", text(page(0), R.id.up_btn_start).getText().toString());
        // The 5 s counted before the stop are shown again, and the count-up runs on, showing STOP.
        assertEquals("00:00 05", text(page(0), R.id.up_time_out).getText().toString());
        assertEquals(1, activity.getData());
        assertEquals("STOP", shown(R.id.down_btn_start));
        // The alarm is due at the same time as before the stop, base + 60000.
        assertEquals(base + 60000, alarms().getNextScheduledAlarm().getTriggerAtMs());
    }

    @Test
    public void destroyClosesARunningCountUpsRowAndResetsTheSavedState() {
        open();
        tap(view(R.id.btn_min_up));
        tap(view(R.id.down_btn_start));
        tap(text(page(0), R.id.up_btn_start));
        SystemClock.sleep(42000);
        // Destroy closes the open history row with the 42 s counted, clears the saved count-up and
        // countdown state, and cancels the alarm.
        controller.pause().stop().destroy();
        assertEquals(42000, longQuery("SELECT time FROM history WHERE no = 1 AND end IS NOT NULL"));
        assertEquals(0, get("up_status"));
        assertEquals(0, get("down_status"));
        assertEquals(0, get("down_setTime"));
        assertNull(alarms().getNextScheduledAlarm());
    }

    @Test
    public void destroyWhileAnotherTabShowsClosesTheRunningCategorysRow() {
        seed();
        SQLiteDatabase db = db();
        // Moves Study to order_ 3, so Math and Art come first and the running category isn't on
        // page 0.
        db.execSQL("UPDATE category SET order_ = 3");
        db.close();
        insert("category", "name", "Math", "color1", 0xFF2196F3, "color2", 0xFF000000, "order_", 1);
        insert("category", "name", "Art", "color1", 0xFF4CAF50, "color2", 0xFFFFFFFF, "order_", 2);
        open();
        pager().setCurrentItem(1, false);
        // Page 1 is Art by order_, and the history row read later is under no 3.
        tap(text(page(1), R.id.up_btn_start));
        SystemClock.sleep(42000);
        ((ViewPager) activity.findViewById(R.id.container)).setCurrentItem(1, false);
        // The outer pager was switched to the history tab above, so the timer tab isn't current at
        // destroy, yet the row is still closed with 42000.
        controller.pause().stop().destroy();
        assertEquals(42000, longQuery("SELECT time FROM history WHERE no = 3 AND end IS NOT NULL"));
    }

    @Test
    public void destroyAfterARebootTimesTheRunningCountUpByTheWallClock() {
        seed();
        // An open history row under no 1 with no end, which destroy must close.
        insert("history", "no", 1);
        set("up_status", 1);
        set("up_baseTime", SystemClock.elapsedRealtime() + 3600000);
        set("up_baseTime_b", Calendar.getInstance().getTimeInMillis() - 42000);
        set("booting", 1);
        // The elapsed base lies an hour ahead of now, while the wall-clock base says the count-up
        // started 42 s ago. With booting at 1, the stored time must come from the wall clock.
        startRunning();
        controller.pause().stop().destroy();
        long time = longQuery("SELECT time FROM history WHERE no = 1 AND end IS NOT NULL");
        // Real time passes while the test runs, so up to 10 s beyond 42 s is accepted; the message
        // shows the value on failure.
        assertTrue(String.valueOf(time), time >= 42000 && time < 52000);
    }
}
