/*
 * Drives the app's broadcast receiver through Robolectric. Each test writes saved settings, sends
 * the custom alert action or the boot-completed action, and runs the main looper. It then checks
 * sound, vibration, toasts, scheduled alarms and the "booting" flag. A shadowed SoundPool reports
 * the beep sample as loaded as soon as a load listener is set, and it keeps the latest instance in
 * a static field so played() can ask whether the beep was played. alert() resets that field and
 * the toast record before each broadcast, so each check sees only that broadcast's effects.
 */
package com.fennozo.smartdongwatch;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.media.SoundPool;
import android.os.Vibrator;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowSoundPool;
import org.robolectric.shadows.ShadowToast;

import java.util.Calendar;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Every SoundPool the app creates during these tests gets the loading shadow below.
 */
@Config(shadows = ReceiverTest.LoadingSoundPool.class)
public class ReceiverTest extends AppTestBase {
    /** A sound pool whose samples finish loading as soon as someone waits for them. */
    @Implements(SoundPool.class)
    public static class LoadingSoundPool extends ShadowSoundPool {
        /**
         * Latest pool whose load listener was set. It is static because the instance is created
         * inside the app. alert() clears it, so null here means the broadcast created no pool.
         */
        static LoadingSoundPool last;

        @Implementation
        protected void setOnLoadCompleteListener(SoundPool.OnLoadCompleteListener listener) {
            super.setOnLoadCompleteListener(listener);
            last = this;
            // Fires the load-complete callback at once with success, so anything waiting for the
            // beep sample to load goes ahead without real decoding.
            notifyResourceLoaded(R.raw.beep, true);
        }
    }

    /**
     * Writes the mode and clears the pool record and the toasts, so nothing from a previous call
     * leaks in. It then idles so the receiver's posted work runs before the caller checks
     * anything.
     */
    private void alert(int mode) {
        set("alert", mode);
        LoadingSoundPool.last = null;
        ShadowToast.reset();
        context().sendBroadcast(new Intent("com.fennozo.alert"));
        idle();
    }

    private boolean played() {
        // A null pool, as with modes 6 and 5, counts as not played.
        return LoadingSoundPool.last != null && LoadingSoundPool.last.wasResourcePlayed(R.raw.beep);
    }

    private boolean vibrated() {
        // Reads the state, then cancels so it doesn't carry over. Mode 3 follows mode 5, so
        // without the cancel the mode-3 vibration check would pass on mode 5's leftover vibration.
        boolean vibrated = shadowOf((Vibrator) context().getSystemService(Context.VIBRATOR_SERVICE)).isVibrating();
        ((Vibrator) context().getSystemService(Context.VIBRATOR_SERVICE)).cancel();
        return vibrated;
    }

    @Test
    public void theAlertBroadcastPlaysVibratesOrToastsByTheSavedMode() {
        seed();
        // The modes tested behave as follows: 6 shows the done toast only, 4 plays the beep only,
        // 5 vibrates only, and 3 both beeps and vibrates.
        alert(6);
        assertEquals(string(R.string.done), toast());
        assertFalse(played());
        assertFalse(vibrated());

        alert(4);
        assertTrue(played());
        assertFalse(vibrated());
        assertNull(toast());

        alert(5);
        assertFalse(played());
        assertTrue(vibrated());
        // Android patterns start with a delay, then alternate on and off times. Here there is no
        // delay, then three double pulses of 100 ms on, 100 off and 100 on, each followed by 600
        // ms off, thirteen values in all.
        assertArrayEquals(new long[]{0, 100, 100, 100, 600, 100, 100, 100, 600, 100, 100, 100, 600},
                shadowOf((Vibrator) context().getSystemService(Context.VIBRATOR_SERVICE)).getPattern());

        alert(3);
        assertTrue(played());
        assertTrue(vibrated());
        assertNull(toast());
    }

    @Test
    public void theAlertClearsBootingOnlyOnceTheCountUpIsStopped() {
        seed();
        set("booting", 1);
        set("up_status", 1);
        // While up_status is 1 the alert leaves booting at 1. Only after up_status is set back to
        // 0 does the next alert clear it.
        alert(6);
        assertEquals(1, get("booting"));
        set("up_status", 0);
        alert(6);
        assertEquals(0, get("booting"));
    }

    @Test
    public void bootReArmsAnUnfinishedCountdownOnWallClockTime() {
        seed();
        ShadowAlarmManager alarms = shadowOf((AlarmManager) context().getSystemService(Context.ALARM_SERVICE));
        // With no countdown running, boot schedules nothing and leaves booting at 0.
        context().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        idle();
        assertNull(alarms.getNextScheduledAlarm());
        assertEquals(0, get("booting"));

        // Worked case: 600000 ms is set and the countdown started 300000 ms ago on the wall clock,
        // so the RTC alarm is due at base + 600000, five minutes from now. The wall-clock base is
        // used because, unlike elapsed realtime, it keeps running across a reboot.
        long base = Calendar.getInstance().getTimeInMillis() - 300000;
        set("down_status", 1);
        set("down_setTime", 600000);
        set("down_baseTime_b", base);
        context().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        idle();
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
        assertEquals(AlarmManager.RTC, alarm.getType());
        assertEquals(base + 600000, alarm.getTriggerAtMs());
        assertEquals("com.fennozo.alert", shadowOf(alarm.operation).getSavedIntent().getAction());
        assertEquals(1, get("booting"));
        assertEquals(string(R.string.running), toast());
    }

    @Test
    public void bootArmsNoAlarmForAnExpiredCountdownButStillMarksARunningTimer() {
        seed();
        ShadowAlarmManager alarms = shadowOf((AlarmManager) context().getSystemService(Context.ALARM_SERVICE));
        set("down_status", 1);
        set("down_setTime", 1000);
        set("down_baseTime_b", Calendar.getInstance().getTimeInMillis() - 5000);
        // 1000 ms is set but the countdown started 5000 ms ago, so it was due 4 s in the past. No
        // alarm is armed, yet booting is still set to 1.
        context().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        idle();
        assertNull(alarms.getNextScheduledAlarm());
        assertEquals(1, get("booting"));
    }
}
