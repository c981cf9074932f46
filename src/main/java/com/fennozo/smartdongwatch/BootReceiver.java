/*
 * On a broadcast, checks that the init table of the timer database exists. If a countdown was
 * running, it re-arms an RTC alarm for the remaining time, using the wall-clock base stored under
 * down_baseTime_b. If either the count-up or the countdown timer was running, it sets booting to 1
 * and shows a long toast. MainActivity reads that flag to compare against wall-clock rather than
 * elapsed time.
 */
package com.fennozo.smartdongwatch;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.widget.Toast;

import java.util.Calendar;

public class BootReceiver extends BroadcastReceiver {
    private SQLiteDatabase db = null;
    private Cursor c = null;
    private final String dbName = "timer";
    private final String [] tableName = {"init", "category", "history"};
    private final static int Init = 0;
    private final static int Category = 1;

    @Override
    public void onReceive(Context context, Intent intent) {
        db = context.openOrCreateDatabase(dbName, Context.MODE_PRIVATE, null);
        // The sqlite_master lookup avoids querying init before MainActivity has ever created it.
        c = db.rawQuery("SELECT name FROM sqlite_master WHERE type = 'table' AND name = '" + tableName[Init] + "'", null);
        // check table exist
        if (c != null && c.moveToFirst()) {
            if (c.getCount() > 0) {
                c.close();
                // The first matching row is read as up_status and the second as down_status; a
                // missing second row leaves down_status at 0.
                c = db.rawQuery("SELECT * FROM " + tableName[Init] + " WHERE key LIKE '%_status'", null);
                if (c != null && c.moveToFirst()) {
                    // db get
                    int up_status = c.getInt(1);
                    int down_status = 0;
                    if ((c.moveToNext()))
                        down_status = c.getInt(1);
                    if (down_status == 1) {
                        c.close();
                        long down_setTime = 0;
                        long now_b = Calendar.getInstance().getTimeInMillis();
                        c = db.rawQuery("SELECT * FROM " + tableName[Init] + " WHERE key = 'down_setTime'", null);
                        if (c != null && c.moveToFirst()) {
                            down_setTime = c.getLong(1);
                        }
                        c.close();
                        long down_baseTime_b = 0;
                        c = db.rawQuery("SELECT * FROM " + tableName[Init] + " WHERE key = 'down_baseTime_b'", null);
                        if (c != null && c.moveToFirst()) {
                            down_baseTime_b = c.getLong(1);
                        }
                        // Time remains only if the elapsed wall-clock time is below the set
                        // duration. Example: base 1,000,000, set 600,000 and now 1,300,000 give
                        // 300,000 elapsed, so the alarm fires at 1,600,000.
                        if (down_setTime > now_b - down_baseTime_b) {
                            AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
                            Intent intent_ = new Intent("com.fennozo.alert");
                            // FLAG_CANCEL_CURRENT replaces any earlier pending broadcast with
                            // request code 0 and the same action.
                            PendingIntent alarmIntent = PendingIntent.getBroadcast(context, 0, intent_, PendingIntent.FLAG_CANCEL_CURRENT);
                            alarmManager.set(AlarmManager.RTC, (down_baseTime_b + down_setTime), alarmIntent);
                        }
                    }
                    if (up_status != 0 || down_status != 0) {
                        db.execSQL("UPDATE " + tableName[Init] + " SET value = 1 WHERE key = 'booting'");
                        Toast.makeText(context, R.string.running, Toast.LENGTH_LONG).show();
                    }
                }
            }
        }
        c.close();
        db.close();
    }
}
