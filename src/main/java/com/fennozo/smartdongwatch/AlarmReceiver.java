/*
 * Reads the user's alert mode from the init table of the private timer database, then beeps,
 * vibrates, does both, or shows a short toast. It also clears the booting flag once the count-up
 * timer is no longer running, which drops the flag set after a reboot. The database is opened and
 * closed within each onReceive call.
 */
package com.fennozo.smartdongwatch;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Vibrator;
import android.widget.Toast;

public class AlarmReceiver extends BroadcastReceiver {
    /**
     * Alert mode codes stored under the alert key. MainActivity seeds 6, so a fresh install gets
     * only the toast.
     */
    private final static int Not = 6;
    private final static int Bell = 4;
    private final static int Vib = 5;
    private final static int All = 3;
    private SQLiteDatabase db = null;
    private Cursor c = null;
    private final String dbName = "timer";
    private final String [] tableName = {"init", "category", "history"};
    private int alert_status = All;

    @Override
    public void onReceive(Context context, Intent intent) {

        db = context.openOrCreateDatabase(dbName, Context.MODE_PRIVATE, null);
        c = db.rawQuery("SELECT * FROM " + tableName[0] + " WHERE key = 'alert'", null);
        // Column 1 is the value column. If no alert row exists, the field's initial All stays in
        // effect.
        if (c != null && c.moveToFirst())
            alert_status = c.getInt(1);
        c.close();

        c = db.rawQuery("SELECT * FROM " + tableName[0] + " WHERE key = 'booting'", null);
        if (c != null && c.moveToFirst()) {
            if (c.getInt(1) == 1) {
                c.close();
                c = db.rawQuery("SELECT * FROM " + tableName[0] + " WHERE key = 'up_status'", null);
                if (c != null && c.moveToFirst()) {
                    // Booting is cleared only when up_status is 0; otherwise it stays 1.
                    if (c.getInt(1) == 0) {
                        db.execSQL("UPDATE " + tableName[0] + " SET value = 0 WHERE key = 'booting'");
                    }
                }
            }
        }
        c.close();

        db.close();

        if(alert_status == All || alert_status == Bell) {
            SoundPool sp = new SoundPool(1, AudioManager.STREAM_ALARM, 0);
            sp.load(context, R.raw.beep, 1);

            // Loading is asynchronous, so playback waits for the completion callback.
            sp.setOnLoadCompleteListener(new SoundPool.OnLoadCompleteListener() {
                @Override
                public void onLoadComplete(SoundPool soundPool, int sampleId, int status) {
                    soundPool.play(sampleId, 1, 1, 0, 0, 1);
                }
            });
        }

        if(alert_status == All || alert_status == Vib) {
            Vibrator v = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
            // Off/on durations in milliseconds, starting with a zero delay: three double pulses of
            // 100 ms, each followed by a 600 ms pause.
            long[] pattern = {0, 100, 100, 100, 600, 100, 100, 100, 600, 100, 100, 100, 600};
            v.vibrate(pattern, -1); // 한번만 울릴려면 -1
        }

        if (alert_status == Not)
            Toast.makeText(context, R.string.done, Toast.LENGTH_SHORT).show();
    }
}
