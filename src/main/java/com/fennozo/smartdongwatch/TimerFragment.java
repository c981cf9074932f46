/*
 * Runs a set of per-category stopwatches in a swipeable pager beside a single countdown timer, and
 * logs each stopwatch session per day in a local SQLite database. Timer state lives in static
 * fields that the outer fragment shares with its per-page UpTimerFragment children. onStop writes
 * that state to key/value rows, onCreateView reads it back, and onDestroy resets it. Message
 * handlers refresh the displays, check for a change of day and repeat held time-setting buttons,
 * while touch listeners move the stopwatch and countdown between Init, Run and Pause. Gyroscope,
 * accelerometer and proximity readings are fused so that laying the phone face down starts the
 * current stopwatch and turning it back pauses it.
 */
package com.fennozo.smartdongwatch;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.PorterDuff;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.os.Vibrator;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatDialogFragment;
import android.text.Html;
import android.text.Spanned;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.flyco.pageindicator.indicator.FlycoPageIndicaor;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

/**
 * Host fragment. It owns the pager of stopwatch pages, the countdown controls, the alert and
 * screen-sleep toggles, the sensor listener and the saving of all timer state to the database.
 */
@SuppressWarnings("ConstantConditions")
public class TimerFragment extends AppCompatDialogFragment implements SensorEventListener {
    /**
     * Static so the nested static UpTimerFragment can lock or unlock swiping while its stopwatch
     * is running or paused.
     */
    private static SwipeViewPager pager;
    private FlycoPageIndicaor dot;
    private PagerAdapter adapter;
    /**
     * Categories in table order, rebuilt in onCreateView and each time the fragment becomes
     * visible. A pager page's position indexes this list, and the adapter's count reads it
     * directly.
     */
    private static ArrayList<Timer> timers;
    private ImageView logo, bell, vib, sleep, info;
    private TextView down_output, down_start, down_clear, down_memory;
    private ImageView hour_up, hour_down, min_up, min_down, sec_up, sec_down;

    /**
     * Activity callback, stored only when the activity implements the interface. It receives the
     * active category's no, or Init (0) when the stopwatch is cleared.
     */
    private static SetDataToSettingFragment setDataToSettingFragment;

    /**
     * Shared handles reused by every method; the database is opened and closed around each use
     * rather than held open between calls.
     */
    private static SQLiteDatabase db = null;
    private static Cursor cursor = null;
    private static Cursor historyCursor = null;
    private static final String dbName = "timer";
    /**
     * init holds key/value settings and saved timer state (value in column 1), category holds the
     * stopwatch categories, and history holds one row per stopwatch session with start, end and
     * time.
     */
    private static final String[] tableName = {"init", "category", "history"};

    /**
     * Init, Run and Pause are the states of both timers; All, Bell, Vib and Not are the four alert
     * modes stored under the 'alert' key in init.
     */
    private static final int Init = 0,
            Run = 1,
            Pause = 2,
            All = 3,
            Bell = 4,
            Vib = 5,
            Not = 6;

    /**
     * Static so removeAlarm can tell, from a non-null alarmIntent, that setAlarm has scheduled a
     * countdown alarm in this process.
     */
    private static AlarmManager alarmManager = null;
    private static PendingIntent alarmIntent = null;

    /**
     * Stopwatch times are SystemClock.elapsedRealtime milliseconds. Elapsed time is now minus
     * up_baseTime, and each resume pushes the base forward by the paused span.
     */
    private static int up_status = Init;
    private static long up_baseTime = 0;
    private static long up_pauseTime = 0;
    /**
     * Elapsed milliseconds frozen at the last pause, or at onDestroy while running. Clearing adds
     * it to today's total and writes it to history.
     */
    private static long up_recordTime = 0;
    /**
     * yyyy-MM-dd of the day the today totals belong to; watchToday compares it with the current
     * date to zero the totals after a change of day.
     */
    private static String date = "0000-00-00";

    /**
     * Pager index of the current stopwatch while the fragment is visible, but the category no
     * while it is hidden. setUserVisibleHint converts it both ways, and onStop and onDestroy map
     * it back to an index when hidden.
     */
    private static int timerNo = 0;

    private static int down_status = Init;
    private static long down_baseTime = 0;
    private static long down_pauseTime = 0;
    /**
     * Chosen countdown length in milliseconds; the remaining time is down_setTime minus (now -
     * down_baseTime), and the adjust buttons keep it within 23:59:59.
     */
    private static long down_setTime = 0;

    /* When booting is set, the wall-clock (_b) copies are used instead of the elapsedRealtime based times. */
    private static boolean booting = false;
    /**
     * Wall-clock (Calendar millis) twins of the bases and pause times, always captured alongside
     * the elapsedRealtime values so either can be used.
     */
    private static long up_baseTime_b = 0;
    private static long up_pauseTime_b = 0;
    private static long down_baseTime_b = 0;
    private static long down_pauseTime_b = 0;

    /**
     * Converts sensor event timestamps, which are in nanoseconds, to seconds.
     */
    private final float NS2S = 1.0f / 1000000000.0f;
    private float[] gyroValues = new float[3];
    private float[] accValues = new float[3];
    /**
     * Timestamp of the previous fused sample; it stays zero until the first sample, which only
     * primes it.
     */
    private double timestamp;
    private double dt;
    /**
     * A lower value pulls the fused angle toward the accelerometer angle faster, since the filter
     * gain is its reciprocal.
     */
    private float filterCoefficient = 0.2f;
    private double accPitch;
    private double accRoll;
    /**
     * Fused tilt angles in degrees; values near plus or minus 180 mean the screen faces down.
     */
    private double pitch = 0.0;
    private double roll = 0.0;
    private double temp;
    /**
     * Set once the face-down gesture has fired, so it fires only once until the phone is turned
     * back over.
     */
    private boolean is_inverse = false;
    /**
     * Latest proximity reading; small values mean something covers the sensor.
     */
    private float proxValue;

    /**
     * Each flag is set when its sensor reports and cleared after each filter step, so a step runs
     * only once both sensors have delivered a new sample.
     */
    private boolean gyroRunning;
    private boolean accRunning;
    /**
     * Stays All if onCreateView finds no 'alert' row.
     */
    private int alert_status = All;
    /**
     * True lets the screen turn off; false keeps FLAG_KEEP_SCREEN_ON on the window.
     */
    private boolean is_sleep = true;

    /**
     * Any of these may be null on devices lacking the sensor; onStart registers only the non-null
     * ones.
     */
    private Sensor sensorGyroscope;
    private Sensor sensorAccelerometer;
    private Sensor sensorProximity;
    private SensorManager sensorManager;

    /**
     * Becomes true the first time the fragment is hidden, which is when timerNo first turns into a
     * category no. Before that, timerNo already holds an index and needs no mapping.
     */
    private boolean checkVisibleHint = false;

    /**
     * When shown, reloads categories and today's totals, restores the selected page and restarts
     * the refresh loops. When hidden, stops the loops and stores the current category no in
     * timerNo, so the selection follows that category even if categories are reordered or removed
     * meanwhile.
     */
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);

        if (isVisibleToUser) {
            if (timers != null && getActivity() != null) {
                timers.clear();
                // The list is cleared and refilled in place because PagerAdapter.getCount reads
                // this same list object.
                db = getActivity().openOrCreateDatabase(dbName, Context.MODE_PRIVATE, null);
                cursor = db.rawQuery("SELECT * FROM " + tableName[1] + " ORDER BY order_", null);
                if (cursor != null && cursor.moveToFirst()) {
                    do {
                        Timer timer = new Timer(
                                cursor.getInt(cursor.getColumnIndex("no")),
                                cursor.getString(cursor.getColumnIndex("name")),
                                cursor.getInt(cursor.getColumnIndex("color1")),
                                cursor.getInt(cursor.getColumnIndex("color2")),
                                0);
                        // Sums the time column over this category's sessions whose start falls on
                        // today's local date; the first row's start also resets date to today.
                        // Example: rows of 600000 and 1200000 give a today total of 1800000, shown
                        // as 0:30.
                        historyCursor = db.rawQuery("SELECT * FROM " + tableName[2] + " WHERE no = " + timer.no + " AND DATE(start) = DATE(CURRENT_TIMESTAMP, 'LOCALTIME') ORDER BY start", null);
                        if (historyCursor != null && historyCursor.moveToFirst()) {
                            date = historyCursor.getString(historyCursor.getColumnIndex("start")).substring(0, 10);
                            long today = 0;
                            do {
                                today = today + historyCursor.getLong(historyCursor.getColumnIndex("time"));
                            } while (historyCursor.moveToNext());
                            timer.today = today;
                        }
                        historyCursor.close();
                        timers.add(timer);
                    } while (cursor.moveToNext());
                }
                cursor.close();
                db.close();

                // Maps the saved category no back to its new index; if no category matches, the
                // last loop pass sets timerNo to 0. Example: nos 4, 7 and 9 with a saved no of 7
                // give index 1.
                if (checkVisibleHint) {
                    for (int i = 0; i < timers.size(); i++) {
                        if (timers.get(i).no == timerNo) {
                            timerNo = i;
                            break;
                        } else if (i == timers.size() - 1) {
                            timerNo = 0;
                        }
                    }
                }

                // Because getItemPosition returns POSITION_NONE, this rebuilds every page from the
                // reloaded list.
                adapter.notifyDataSetChanged();
                dot.setViewPager(pager, timers.size());
                dot.setCurrentItem(timerNo);
            }

            // The countdown loop is restarted only while the countdown runs; a paused one shows a
            // frozen value.
            watchToday.sendEmptyMessage(0);
            if (down_status == Run) down_timer.sendEmptyMessage(0);
        } else {
            checkVisibleHint = true;
            watchToday.removeMessages(0);
            // Stops the running page's refresh loop before timerNo changes meaning. The child
            // fragment list is indexed by pager position, which works because all pages are kept
            // alive.
            if (timers != null && timerNo < timers.size()) {
                if (up_status == Run && pager.getChildCount() > 0) {
                    UpTimerFragment fragment = (UpTimerFragment) getChildFragmentManager().getFragments().get(timerNo);
                    fragment.up_timer.removeMessages(0);
                }
                // From here until the fragment is shown again, timerNo holds the category no
                // rather than the index.
                timerNo = timers.get(timerNo).no;
            }
            if (down_status == Run) down_timer.removeMessages(0);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (getActivity() != null &&
                getActivity() instanceof SetDataToSettingFragment) {
            setDataToSettingFragment = (SetDataToSettingFragment) getActivity();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_timer, container, false);

        db = getActivity().openOrCreateDatabase(dbName, Context.MODE_PRIVATE, null);

        // alert_status keeps its default of All if there is no 'alert' row.
        cursor = db.rawQuery("SELECT * FROM " + tableName[0] + " WHERE key = 'alert'", null);
        if (cursor != null && cursor.moveToFirst()) {
            alert_status = cursor.getInt(1);
        }
        cursor.close();
        // A value of 1 lets the screen sleep; any other stored value keeps it on.
        cursor = db.rawQuery("SELECT * FROM " + tableName[0] + " WHERE key = 'sleep'", null);
        if (cursor != null && cursor.moveToFirst()) {
            if (cursor.getInt(1) == 1) {
                getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                is_sleep = true;
            } else {
                getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                is_sleep = false;
            }
        }
        cursor.close();

        timers = new ArrayList<>();
        cursor = db.rawQuery("SELECT * FROM " + tableName[1] + " ORDER BY order_", null);
        if (cursor != null && cursor.moveToFirst()) {
            do {
                Timer timer = new Timer(
                        cursor.getInt(cursor.getColumnIndex("no")),
                        cursor.getString(cursor.getColumnIndex("name")),
                        cursor.getInt(cursor.getColumnIndex("color1")),
                        cursor.getInt(cursor.getColumnIndex("color2")),
                        0);
                // Same per-category load of today's totals as in setUserVisibleHint.
                historyCursor = db.rawQuery("SELECT * FROM " + tableName[2] + " WHERE no = " + timer.no + "  AND DATE(start) = DATE(CURRENT_TIMESTAMP, 'LOCALTIME') ORDER BY start", null);
                if (historyCursor != null && historyCursor.moveToFirst()) {
                    date = historyCursor.getString(historyCursor.getColumnIndex("start")).substring(0, 10);
                    long today = 0;
                    do {
                        today = today + historyCursor.getLong(historyCursor.getColumnIndex("time"));
                    } while (historyCursor.moveToNext());
                    timer.today = today;
                }
                historyCursor.close();
                if (timer != null) timers.add(timer);
            } while (cursor.moveToNext());
        }
        cursor.close();

        // Values are taken by position, so the matching rows must come back in the order the else
        // branch inserts them: status, base, pause, then the stored timer index.
        cursor = db.rawQuery("SELECT * FROM " + tableName[0] + " WHERE key LIKE 'up_%'", null);
        if (cursor != null && cursor.moveToFirst()) {
            up_status = cursor.getInt(1);
            cursor.moveToNext();
            up_baseTime = cursor.getLong(1);
            cursor.moveToNext();
            up_pauseTime = cursor.getLong(1);
            cursor.moveToNext();
            timerNo = cursor.getInt(1);
        } else {
            // On first run this seeds the rows that onStop and onDestroy later change with UPDATE,
            // which would affect nothing without them.
            db.execSQL("INSERT INTO " + tableName[0] + " (key, value) VALUES ('up_status', " + Init + ")");
            db.execSQL("INSERT INTO " + tableName[0] + " (key, value) VALUES ('up_baseTime', " + 0 + ")");
            db.execSQL("INSERT INTO " + tableName[0] + " (key, value) VALUES ('up_pauseTime', " + 0 + ")");
            db.execSQL("INSERT INTO " + tableName[0] + " (key, value) VALUES ('up_timerNo', " + 0 + ")");
        }
        cursor.close();
        cursor = db.rawQuery("SELECT * FROM " + tableName[0] + " WHERE key LIKE 'down_%'", null);
        if (cursor != null && cursor.moveToFirst()) {
            down_status = cursor.getInt(1);
            cursor.moveToNext();
            down_baseTime = cursor.getLong(1);
            cursor.moveToNext();
            down_pauseTime = cursor.getLong(1);
            cursor.moveToNext();
            down_setTime = cursor.getLong(1);
        } else {
            db.execSQL("INSERT INTO " + tableName[0] + " (key, value) VALUES ('down_status', " + Init + ")");
            db.execSQL("INSERT INTO " + tableName[0] + " (key, value) VALUES ('down_baseTime', " + 0 + ")");
            db.execSQL("INSERT INTO " + tableName[0] + " (key, value) VALUES ('down_pauseTime', " + 0 + ")");
            db.execSQL("INSERT INTO " + tableName[0] + " (key, value) VALUES ('down_setTime', " + 0 + ")");
        }
        cursor.close();
        // When a 'booting' row exists, a value of 1 switches the whole fragment to the wall-clock
        // (_b) times, which are read positionally as base, then pause.
        cursor = db.rawQuery("SELECT * FROM " + tableName[0] + " WHERE key = 'booting'", null);
        if (cursor != null && cursor.moveToFirst()) {
            if (cursor.getInt(1) == 1) booting = true;
            cursor.close();
            cursor = db.rawQuery("SELECT * FROM " + tableName[0] + " WHERE key LIKE 'up_%_b'", null);
            if (cursor != null && cursor.moveToFirst()) {
                up_baseTime_b = cursor.getLong(1);
                cursor.moveToNext();
                up_pauseTime_b = cursor.getLong(1);
            }
            cursor.close();
            cursor = db.rawQuery("SELECT * FROM " + tableName[0] + " WHERE key LIKE 'down_%_b'", null);
            if (cursor != null && cursor.moveToFirst()) {
                down_baseTime_b = cursor.getLong(1);
                cursor.moveToNext();
                down_pauseTime_b = cursor.getLong(1);
            }
        } else {
            // First run: seeds the booting flag as 0 along with zeroed wall-clock times.
            db.execSQL("INSERT INTO " + tableName[0] + " (key, value) VALUES ('booting', " + 0 + ")");
            db.execSQL("INSERT INTO " + tableName[0] + " (key, value) VALUES ('up_baseTime_b', " + 0 + ")");
            db.execSQL("INSERT INTO " + tableName[0] + " (key, value) VALUES ('up_pauseTime_b', " + 0 + ")");
            db.execSQL("INSERT INTO " + tableName[0] + " (key, value) VALUES ('down_baseTime_b', " + 0 + ")");
            db.execSQL("INSERT INTO " + tableName[0] + " (key, value) VALUES ('down_pauseTime_b', " + 0 + ")");
        }
        cursor.close();
        db.close();

        // Sensors are only looked up here; onStart registers them and onStop unregisters them.
        sensorManager = (SensorManager) getActivity().getSystemService(Context.SENSOR_SERVICE);
        sensorGyroscope = sensorManager.getDefaultSensor(Sensor.TYPE_GYROSCOPE);
        sensorAccelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        sensorProximity = sensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY);

        pager = (SwipeViewPager) v.findViewById(R.id.pager);
        dot = (FlycoPageIndicaor) v.findViewById(R.id.dot);
        bell = (ImageView) v.findViewById(R.id.bell);
        vib = (ImageView) v.findViewById(R.id.vib);
        sleep = (ImageView) v.findViewById(R.id.sleep);
        logo = (ImageView) v.findViewById(R.id.logo);
        info = (ImageView) v.findViewById(R.id.info);
        down_output = (TextView) v.findViewById(R.id.down_time_out);
        down_start = (TextView) v.findViewById(R.id.down_btn_start);
        down_clear = (TextView) v.findViewById(R.id.down_btn_clear);
        down_memory = (TextView) v.findViewById(R.id.down_btn_memory);
        hour_up = (ImageView) v.findViewById(R.id.btn_hour_up);
        hour_down = (ImageView) v.findViewById(R.id.btn_hour_down);
        min_up = (ImageView) v.findViewById(R.id.btn_min_up);
        min_down = (ImageView) v.findViewById(R.id.btn_min_down);
        sec_up = (ImageView) v.findViewById(R.id.btn_sec_up);
        sec_down = (ImageView) v.findViewById(R.id.btn_sec_down);

        // Picks the bell and vibration icons from the saved mode: a struck-out icon means that
        // part of the alert is off.
        switch (alert_status) {
            case All:
                bell.setImageResource(R.drawable.bell);
                vib.setImageResource(R.drawable.vib);
                break;
            case Bell:
                bell.setImageResource(R.drawable.bell);
                vib.setImageResource(R.drawable.not_vib);
                break;
            case Vib:
                bell.setImageResource(R.drawable.not_bell);
                vib.setImageResource(R.drawable.vib);
                break;
            case Not:
                bell.setImageResource(R.drawable.not_bell);
                vib.setImageResource(R.drawable.not_vib);
                break;
        }

        if (is_sleep) {
            sleep.setImageResource(R.drawable.sleep);
        } else {
            sleep.setImageResource(R.drawable.not_sleep);
        }

        // elapsedRealtime restarts from zero at boot, so a saved base later than now means the
        // state predates a restart. Example: a saved base of 900000 with now at 5000 gives a
        // negative difference. The newest history row of that category is then deleted and both
        // timers fall back to Init.
        if (!booting) {
            long now = SystemClock.elapsedRealtime();
            // The timerNo bound keeps the history delete from indexing past a shorter category
            // list.
            if (now - up_baseTime < 0 && (up_status == Run || up_status == Pause) && timerNo < timers.size()) {
                db = getActivity().openOrCreateDatabase(dbName, Context.MODE_PRIVATE, null);
                db.execSQL("DELETE FROM " + tableName[2] + " WHERE start = (SELECT start FROM " + tableName[2] + " WHERE no = " + timers.get(timerNo).no + " ORDER BY start DESC LIMIT 1)");
                db.close();
                up_status = Init;
                timerNo = 0;
            }
            if (now - down_baseTime < 0 && (down_status == Run || down_status == Pause)) {
                down_status = Init;
                down_setTime = 0;
            }
        }

        adapter = new PagerAdapter(getChildFragmentManager());
        // The child fragment manager hosts the pages, which is what makes
        // getChildFragmentManager().getFragments() the page list elsewhere.
        pager.setAdapter(adapter);
        // Keeps every page alive so the child fragment list can be indexed by position, as
        // setUserVisibleHint, onStart, onStop, watchToday and complementary do.
        pager.setOffscreenPageLimit(timers.size() - 1);
        pager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                // Swiping is disabled while a stopwatch runs or is paused, so this index cannot
                // change mid-session.
                timerNo = position;
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });

        // The indicator needs the page count explicitly and is refreshed again in
        // setUserVisibleHint after a reload.
        dot.setViewPager(pager, timers.size());
        dot.setCurrentItem(timerNo);

        // Init allows editing and the memory button. Run hides the adjust arrows, restarts the
        // refresh loop and re-arms the alarm. Pause shows the remaining time frozen at the moment
        // of pausing.
        switch (down_status) {
            case Init:
                down_start.setText("START");
                down_clear.setEnabled(false);
                down_clear.setBackgroundResource(R.drawable.down_);
                down_clear.setTextColor(getResources().getColor(R.color.orange_));
                down_memory.setEnabled(true);
                down_memory.setBackgroundResource(R.drawable.down);
                down_memory.setTextColor(getResources().getColor(R.color.orange));
                down_output.setText(getTimeOut(0));
                hour_up.setEnabled(true);
                hour_up.setVisibility(View.VISIBLE);
                hour_down.setEnabled(true);
                hour_down.setVisibility(View.VISIBLE);
                min_up.setEnabled(true);
                min_up.setVisibility(View.VISIBLE);
                min_down.setEnabled(true);
                min_down.setVisibility(View.VISIBLE);
                sec_up.setEnabled(true);
                sec_up.setVisibility(View.VISIBLE);
                sec_down.setEnabled(true);
                sec_down.setVisibility(View.VISIBLE);
                break;
            case Run:
                down_start.setText("STOP");
                down_clear.setEnabled(false);
                down_clear.setBackgroundResource(R.drawable.down_);
                down_clear.setTextColor(getResources().getColor(R.color.orange_));
                down_memory.setEnabled(false);
                down_memory.setBackgroundResource(R.drawable.down_);
                down_memory.setTextColor(getResources().getColor(R.color.orange_));
                down_output.setText(getTimeOut("Down"));
                down_timer.sendEmptyMessage(0);
                hour_up.setEnabled(false);
                hour_up.setVisibility(View.INVISIBLE);
                hour_down.setEnabled(false);
                hour_down.setVisibility(View.INVISIBLE);
                min_up.setEnabled(false);
                min_up.setVisibility(View.INVISIBLE);
                min_down.setEnabled(false);
                min_down.setVisibility(View.INVISIBLE);
                sec_up.setEnabled(false);
                sec_up.setVisibility(View.INVISIBLE);
                sec_down.setEnabled(false);
                sec_down.setVisibility(View.INVISIBLE);
                setAlarm();
                break;
            case Pause:
                down_start.setText("START");
                down_clear.setEnabled(true);
                down_clear.setBackgroundResource(R.drawable.down);
                down_clear.setTextColor(getResources().getColor(R.color.orange));
                down_memory.setEnabled(false);
                down_memory.setBackgroundResource(R.drawable.down_);
                down_memory.setTextColor(getResources().getColor(R.color.orange_));
                if (!booting) {
                    // Example: length 600000, base 1000 and pause 241000 leave 360000, shown as
                    // 00:06 with 00 seconds.
                    down_output.setText(getTimeOut(down_setTime - (down_pauseTime - down_baseTime)));
                } else {
                    down_output.setText(getTimeOut(down_setTime - (down_pauseTime_b - down_baseTime_b)));
                }
                hour_up.setEnabled(false);
                hour_up.setVisibility(View.INVISIBLE);
                hour_down.setEnabled(false);
                hour_down.setVisibility(View.INVISIBLE);
                min_up.setEnabled(false);
                min_up.setVisibility(View.INVISIBLE);
                min_down.setEnabled(false);
                min_down.setVisibility(View.INVISIBLE);
                sec_up.setEnabled(false);
                sec_up.setVisibility(View.INVISIBLE);
                sec_down.setEnabled(false);
                sec_down.setVisibility(View.INVISIBLE);
                break;
        }

        // Each control shows a pressed look on ACTION_DOWN and acts on ACTION_UP or ACTION_CANCEL.
        bell.setOnTouchListener(onTouchListener);
        vib.setOnTouchListener(onTouchListener);
        sleep.setOnTouchListener(onTouchListener);
        logo.setOnTouchListener(onTouchListener);
        info.setOnTouchListener(onTouchListener);
        down_start.setOnTouchListener(onTouchListener);
        down_clear.setOnTouchListener(onTouchListener);
        down_memory.setOnTouchListener(onTouchListener);
        hour_up.setOnTouchListener(onTouchListener);
        hour_down.setOnTouchListener(onTouchListener);
        min_up.setOnTouchListener(onTouchListener);
        min_down.setOnTouchListener(onTouchListener);
        sec_up.setOnTouchListener(onTouchListener);
        sec_down.setOnTouchListener(onTouchListener);

        return v;
    }

    /**
     * Supplies one UpTimerFragment per category, created from its position; the count follows the
     * timers list.
     */
    public class PagerAdapter extends FragmentStatePagerAdapter {
        public PagerAdapter(FragmentManager fm) {
            super(fm);
        }

        /**
         * POSITION_NONE makes every existing page be dropped and recreated on
         * notifyDataSetChanged, so the pages pick up reloaded names, colours and totals.
         */
        @Override
        public int getItemPosition(Object object) {
            return POSITION_NONE;
        }

        @Override
        public Fragment getItem(int position) {
            return UpTimerFragment.create(position);
        }

        @Override
        public int getCount() {
            return timers.size();
        }
    }

    /**
     * One category row: no is its id in the category and history tables, color1 tints the label
     * icon, color2 colours the label text, and today holds today's summed milliseconds.
     */
    private class Timer {
        int no;
        String name;
        int color1;
        int color2;
        long today;

        public Timer(int no, String name, int color1, int color2, long today) {
            this.no = no;
            this.name = name;
            this.color1 = color1;
            this.color2 = color2;
            this.today = today;
        }
    }

    /**
     * Page for one category with its stopwatch controls. It reads and writes the outer class's
     * static fields directly, and only the page whose position equals timerNo shows the shared
     * stopwatch state; the other pages show zero.
     */
    public static class UpTimerFragment extends Fragment implements View.OnTouchListener {
        private int position;

        private TextView up_output, up_start, up_clear, today;
        private TextView label;
        private ImageView label_;

        /**
         * The position goes into the arguments so it survives the state pager adapter recreating
         * the fragment.
         */
        public static UpTimerFragment create(int position) {
            UpTimerFragment fragment = new UpTimerFragment();

            Bundle args = new Bundle();
            args.putInt("position", position);
            fragment.setArguments(args);

            return fragment;
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            position = getArguments().getInt("position");
        }

        @Nullable
        @Override
        public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
            View v = inflater.inflate(R.layout.pager_timer, container, false);

            up_output = (TextView) v.findViewById(R.id.up_time_out);
            up_start = (TextView) v.findViewById(R.id.up_btn_start);
            up_clear = (TextView) v.findViewById(R.id.up_btn_clear);
            label = (TextView) v.findViewById(R.id.label);
            label_ = (ImageView) v.findViewById(R.id.label_);
            today = (TextView) v.findViewById(R.id.today);

            // Swiping is locked in Run and Pause so a session stays bound to one category, and the
            // activity is told which category is active.
            if (position == timerNo) {
                switch (up_status) {
                    case Init:
                        up_start.setText("START");
                        up_clear.setEnabled(false);
                        up_clear.setBackgroundResource(R.drawable.up_);
                        up_clear.setTextColor(getResources().getColor(R.color.white_));
                        up_output.setText(getTimeOut(0));
                        pager.setPagingEnabled(true);
                        break;
                    case Run:
                        up_start.setText("STOP");
                        up_clear.setEnabled(false);
                        up_clear.setBackgroundResource(R.drawable.up_);
                        up_clear.setTextColor(getResources().getColor(R.color.white_));
                        up_output.setText(getTimeOut("Up"));
                        up_timer.sendEmptyMessage(0);
                        if (setDataToSettingFragment != null)
                            setDataToSettingFragment.setData(timers.get(timerNo).no);
                        pager.setPagingEnabled(false);
                        break;
                    case Pause:
                        up_start.setText("START");
                        up_clear.setEnabled(true);
                        up_clear.setBackgroundResource(R.drawable.up);
                        up_clear.setTextColor(getResources().getColor(R.color.white));
                        // A paused stopwatch shows the elapsed time frozen at the pause instead of
                        // computing it from the clock.
                        up_output.setText(getTimeOut(up_recordTime));
                        if (setDataToSettingFragment != null)
                            setDataToSettingFragment.setData(timers.get(timerNo).no);
                        pager.setPagingEnabled(false);
                        break;
                }
            } else {
                up_start.setText("START");
                up_clear.setEnabled(false);
                up_clear.setBackgroundResource(R.drawable.up_);
                up_clear.setTextColor(getResources().getColor(R.color.white_));
                up_output.setText(getTimeOut(0));
            }

            label.setSelected(true);
            // Label and today line come from this page's own category, whatever the stopwatch
            // state.
            label.setText(timers.get(position).name);
            label_.setColorFilter(timers.get(position).color1, PorterDuff.Mode.SRC_ATOP);
            label.setTextColor(timers.get(position).color2);
            today.setText(getRecord(timers.get(position).today));

            up_start.setOnTouchListener(this);
            up_clear.setOnTouchListener(this);

            return v;
        }

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            switch (v.getId()) {
                case R.id.up_btn_start:
                    if (event.getAction() == MotionEvent.ACTION_DOWN) {
                        // The pressed look uses the disabled-style drawable until the finger
                        // lifts.
                        up_start.setBackgroundResource(R.drawable.up_);
                    } else if ((event.getAction() == MotionEvent.ACTION_CANCEL) || (event.getAction() == MotionEvent.ACTION_UP)) {
                        up_start.setBackgroundResource(R.drawable.up);
                        switch (up_status) {
                            case Init:
                                up_status = Run;
                                // Both clock bases are captured so the display works whichever one
                                // booting selects later.
                                up_baseTime = SystemClock.elapsedRealtime();
                                up_baseTime_b = Calendar.getInstance().getTimeInMillis();
                                up_timer.sendEmptyMessage(0);
                                up_start.setText("STOP");
                                db = getActivity().openOrCreateDatabase(dbName, Context.MODE_PRIVATE, null);
                                // Opens a history row holding only the category no; the clear and
                                // onDestroy paths later fill in end and time on the newest row for
                                // this category.
                                db.execSQL("INSERT INTO " + tableName[2] + " (no) VALUES (" + timers.get(timerNo).no + ");");
                                db.close();
                                if (setDataToSettingFragment != null)
                                    setDataToSettingFragment.setData(timers.get(timerNo).no);
                                pager.setPagingEnabled(false);
                                // Setting date to today keeps watchToday's comparison from zeroing
                                // the totals during this session.
                                date = new SimpleDateFormat("yyyy-MM-dd").format(Calendar.getInstance().getTime());
                                Toast.makeText(getActivity(), R.string.up_start, Toast.LENGTH_SHORT).show();
                                break;
                            case Run:
                                up_status = Pause;
                                up_pauseTime = SystemClock.elapsedRealtime();
                                up_pauseTime_b = Calendar.getInstance().getTimeInMillis();
                                if (!booting) {
                                    // Example: base 10000 and pause 15000 give 5000 ms elapsed.
                                    up_recordTime = up_pauseTime - up_baseTime;
                                } else {
                                    up_recordTime = up_pauseTime_b - up_baseTime_b;
                                }
                                up_timer.removeMessages(0);
                                up_start.setText("START");
                                up_clear.setEnabled(true);
                                up_clear.setBackgroundResource(R.drawable.up);
                                up_clear.setTextColor(getResources().getColor(R.color.white));
                                break;
                            case Pause:
                                up_status = Run;
                                long now = SystemClock.elapsedRealtime();
                                long now_b = Calendar.getInstance().getTimeInMillis();
                                // Shifting the base by the paused span leaves paused time
                                // uncounted. Example: base 10000, paused at 15000 and resumed at
                                // 20000 gives a base of 15000, so at 22000 the display reads 7000
                                // ms.
                                up_baseTime = up_baseTime + (now - up_pauseTime);
                                up_baseTime_b = up_baseTime_b + (now_b - up_pauseTime_b);
                                up_timer.sendEmptyMessage(0);
                                up_start.setText("STOP");
                                up_clear.setEnabled(false);
                                up_clear.setBackgroundResource(R.drawable.up_);
                                up_clear.setTextColor(getResources().getColor(R.color.white_));
                                break;
                        }
                    }
                    break;
                case R.id.up_btn_clear:
                    if (event.getAction() == MotionEvent.ACTION_DOWN) {
                        up_clear.setBackgroundResource(R.drawable.up_);
                    } else if ((event.getAction() == MotionEvent.ACTION_CANCEL) || (event.getAction() == MotionEvent.ACTION_UP)) {
                        up_clear.setBackgroundResource(R.drawable.up);
                        switch (up_status) {
                            case Pause:
                                up_status = Init;
                                up_start.setText("START");
                                up_clear.setEnabled(false);
                                up_clear.setBackgroundResource(R.drawable.up_);
                                up_clear.setTextColor(getResources().getColor(R.color.white_));
                                up_output.setText(getTimeOut(0));
                                // Adds the finished session to today's total, then closes the
                                // newest history row of this category with the end time and the
                                // duration.
                                timers.get(timerNo).today = timers.get(timerNo).today + up_recordTime;
                                today.setText(getRecord(timers.get(timerNo).today));
                                db = getActivity().openOrCreateDatabase(dbName, Context.MODE_PRIVATE, null);
                                db.execSQL("UPDATE " + tableName[2] + " SET end = (DATETIME(CURRENT_TIMESTAMP, 'LOCALTIME')), time = " + up_recordTime + " WHERE start = (SELECT start FROM " + tableName[2] + " WHERE no = " + timers.get(timerNo).no + " ORDER BY start DESC LIMIT 1)");
                                // Wall-clock mode ends only when the countdown is also idle,
                                // because that timer may still depend on the _b times.
                                if (booting) {
                                    if (down_status == Init) {
                                        booting = false;
                                        db.execSQL("UPDATE " + tableName[0] + " SET value = 0 WHERE key = 'booting'");
                                    }
                                }
                                db.close();
                                if (setDataToSettingFragment != null)
                                    setDataToSettingFragment.setData(Init);
                                pager.setPagingEnabled(true);
                                Toast.makeText(getActivity(), R.string.up_clear, Toast.LENGTH_SHORT).show();
                                break;
                        }
                    }
                    break;
            }
            return false;
        }

        /**
         * Refresh loop: each message redraws the elapsed time and posts the next one with no
         * delay, so it keeps running until removeMessages(0) on pause, hide or stop.
         */
        private Handler up_timer = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                up_output.setText(getTimeOut("Up"));
                up_timer.sendEmptyMessage(0);
            }
        };
    }

    /**
     * Polls every 500 ms. When the current date differs from date, it zeros the today totals and
     * labels of each alive page. date is not changed here, so the zeroing repeats each tick until
     * a start or a reload updates date.
     */
    private Handler watchToday = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (!date.equals(new SimpleDateFormat("yyyy-MM-dd").format(Calendar.getInstance().getTime()))) {
                if (pager.getChildCount() > 0) {
                    // The fragment list index matches the pager position because every page is
                    // kept alive.
                    for (int i = 0; i < timers.size() && i < pager.getChildCount(); i++) {
                        timers.get(i).today = 0;
                        if (getChildFragmentManager().getFragments().get(i) != null) {
                            TextView today = (TextView) getChildFragmentManager().getFragments().get(i).getView().findViewById(R.id.today);
                            today.setText(getRecord(0));
                        }
                    }
                }
            }
            watchToday.sendEmptyMessageDelayed(0, 1000 / 2);
        }
    };

    /**
     * Handles every control outside the pages. Each shows a pressed look on ACTION_DOWN, acts on
     * ACTION_UP or ACTION_CANCEL, and returns false.
     */
    private View.OnTouchListener onTouchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            switch (v.getId()) {
                case R.id.logo:
                    if (event.getAction() == MotionEvent.ACTION_DOWN) {
                        // A translucent dark filter marks the press; the fully transparent one
                        // restores the icon.
                        logo.setColorFilter(0xAA111111, PorterDuff.Mode.SRC_OVER);
                    } else if ((event.getAction() == MotionEvent.ACTION_CANCEL) || (event.getAction() == MotionEvent.ACTION_UP)) {
                        logo.setColorFilter(0x00000000, PorterDuff.Mode.SRC_OVER);
                        // Opens a web page through ACTION_VIEW.
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.timerapp.example/timer")));
                    }
                    break;
                case R.id.bell:
                    if (event.getAction() == MotionEvent.ACTION_DOWN) {
                        bell.setColorFilter(0xAA111111, PorterDuff.Mode.SRC_OVER);
                    } else if ((event.getAction() == MotionEvent.ACTION_CANCEL) || (event.getAction() == MotionEvent.ACTION_UP)) {
                        bell.setColorFilter(0x00000000, PorterDuff.Mode.SRC_OVER);
                        // The bell button toggles only the sound part of the mode: All to Vib,
                        // Bell to Not, Vib to All, Not to Bell. The result is saved to the 'alert'
                        // row.
                        switch (alert_status) {
                            case All:
                                bell.setImageResource(R.drawable.not_bell);
                                alert_status = Vib;
                                Toast.makeText(getActivity(), R.string.not_bell, Toast.LENGTH_SHORT).show();
                                break;
                            case Bell:
                                bell.setImageResource(R.drawable.not_bell);
                                alert_status = Not;
                                Toast.makeText(getActivity(), R.string.not_bell, Toast.LENGTH_SHORT).show();
                                break;
                            case Vib:
                                bell.setImageResource(R.drawable.bell);
                                alert_status = All;
                                Toast.makeText(getActivity(), R.string.bell, Toast.LENGTH_SHORT).show();
                                break;
                            case Not:
                                bell.setImageResource(R.drawable.bell);
                                alert_status = Bell;
                                Toast.makeText(getActivity(), R.string.bell, Toast.LENGTH_SHORT).show();
                                break;
                        }
                        db = getActivity().openOrCreateDatabase(dbName, Context.MODE_PRIVATE, null);
                        db.execSQL("UPDATE " + tableName[0] + " SET value = " + alert_status + " WHERE key = 'alert'");
                        db.close();
                    }
                    break;
                case R.id.vib:
                    if (event.getAction() == MotionEvent.ACTION_DOWN) {
                        vib.setColorFilter(0xAA111111, PorterDuff.Mode.SRC_OVER);
                    } else if ((event.getAction() == MotionEvent.ACTION_CANCEL) || (event.getAction() == MotionEvent.ACTION_UP)) {
                        vib.setColorFilter(0x00000000, PorterDuff.Mode.SRC_OVER);
                        // The vibration button toggles only the vibration part: All to Bell, Bell
                        // to All, Vib to Not, Not to Vib.
                        switch (alert_status) {
                            case All:
                                vib.setImageResource(R.drawable.not_vib);
                                alert_status = Bell;
                                Toast.makeText(getActivity(), R.string.not_vib, Toast.LENGTH_SHORT).show();
                                break;
                            case Bell:
                                vib.setImageResource(R.drawable.vib);
                                alert_status = All;
                                Toast.makeText(getActivity(), R.string.vib, Toast.LENGTH_SHORT).show();
                                break;
                            case Vib:
                                vib.setImageResource(R.drawable.not_vib);
                                alert_status = Not;
                                Toast.makeText(getActivity(), R.string.not_vib, Toast.LENGTH_SHORT).show();
                                break;
                            case Not:
                                vib.setImageResource(R.drawable.vib);
                                alert_status = Vib;
                                Toast.makeText(getActivity(), R.string.vib, Toast.LENGTH_SHORT).show();
                                break;
                        }
                        db = getActivity().openOrCreateDatabase(dbName, Context.MODE_PRIVATE, null);
                        db.execSQL("UPDATE " + tableName[0] + " SET value = " + alert_status + " WHERE key = 'alert'");
                        db.close();
                    }
                    break;
                case R.id.sleep:
                    if (event.getAction() == MotionEvent.ACTION_DOWN) {
                        sleep.setColorFilter(0xAA111111, PorterDuff.Mode.SRC_OVER);
                    } else if ((event.getAction() == MotionEvent.ACTION_CANCEL) || (event.getAction() == MotionEvent.ACTION_UP)) {
                        sleep.setColorFilter(0x00000000, PorterDuff.Mode.SRC_OVER);
                        // Flips between letting the screen sleep and keeping it on, then saves 1
                        // (sleep allowed) or 0 under the 'sleep' key.
                        if (is_sleep) {
                            sleep.setImageResource(R.drawable.not_sleep);
                            getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                            is_sleep = false;
                            Toast.makeText(getActivity(), R.string.not_sleep, Toast.LENGTH_SHORT).show();
                        } else {
                            sleep.setImageResource(R.drawable.sleep);
                            getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                            is_sleep = true;
                            Toast.makeText(getActivity(), R.string.sleep, Toast.LENGTH_SHORT).show();
                        }
                        db = getActivity().openOrCreateDatabase(dbName, Context.MODE_PRIVATE, null);
                        if (is_sleep) {
                            db.execSQL("UPDATE " + tableName[0] + " SET value = 1 WHERE key = 'sleep'");
                        } else {
                            db.execSQL("UPDATE " + tableName[0] + " SET value = 0 WHERE key = 'sleep'");
                        }
                        db.close();
                    }
                    break;
                case R.id.info:
                    if (event.getAction() == MotionEvent.ACTION_DOWN) {
                        info.setColorFilter(0xAA111111, PorterDuff.Mode.SRC_OVER);
                    } else if ((event.getAction() == MotionEvent.ACTION_CANCEL) || (event.getAction() == MotionEvent.ACTION_UP)) {
                        info.setColorFilter(0x00000000, PorterDuff.Mode.SRC_OVER);
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.timerapp.example/timerinfo")));
                    }
                    break;
                case R.id.btn_hour_up:
                    if (event.getAction() == MotionEvent.ACTION_DOWN) {
                        hour_up.setImageResource(R.drawable.set_up_);
                        // Hours are capped at 23: with 23 h set, the division gives 23, which is
                        // not below 23, so no hour is added.
                        if (down_setTime / 1000 / 60 / 60 < 23) {
                            down_setTime = down_setTime + 3600000;
                            down_output.setText(getTimeOut(down_setTime));
                        }
                        down_clear.setEnabled(true);
                        down_clear.setBackgroundResource(R.drawable.down);
                        down_clear.setTextColor(getResources().getColor(R.color.orange));
                        // Holding the button repeats through set_time, first after 500 ms and then
                        // every 100 ms, until release removes the message. Message codes: 0 hour
                        // up, 1 hour down, 2 minute up, 3 minute down, 4 second up, 5 second down.
                        set_time.sendEmptyMessageDelayed(0, 1000 / 2);
                    } else if ((event.getAction() == MotionEvent.ACTION_CANCEL) || (event.getAction() == MotionEvent.ACTION_UP)) {
                        hour_up.setImageResource(R.drawable.set_up);
                        set_time.removeMessages(0);
                    }
                    break;
                case R.id.btn_min_up:
                    if (event.getAction() == MotionEvent.ACTION_DOWN) {
                        min_up.setImageResource(R.drawable.set_up_);
                        // Minutes are capped at 59 within the hour, so adding never carries into
                        // hours; 1 h 59 min stays 1 h 59 min.
                        if (down_setTime / 1000 / 60 % 60 < 59) {
                            down_setTime = down_setTime + 60000;
                            down_output.setText(getTimeOut(down_setTime));
                        }
                        down_clear.setEnabled(true);
                        down_clear.setBackgroundResource(R.drawable.down);
                        down_clear.setTextColor(getResources().getColor(R.color.orange));
                        set_time.sendEmptyMessageDelayed(2, 1000 / 2);
                    } else if ((event.getAction() == MotionEvent.ACTION_CANCEL) || (event.getAction() == MotionEvent.ACTION_UP)) {
                        min_up.setImageResource(R.drawable.set_up);
                        set_time.removeMessages(2);
                    }
                    break;
                case R.id.btn_sec_up:
                    if (event.getAction() == MotionEvent.ACTION_DOWN) {
                        sec_up.setImageResource(R.drawable.set_up_);
                        // Seconds are capped at 59 within the minute in the same way, with no
                        // carry into minutes.
                        if (down_setTime / 1000 % 60 % 60 < 59) {
                            down_setTime = down_setTime + 1000;
                            down_output.setText(getTimeOut(down_setTime));
                        }
                        down_clear.setEnabled(true);
                        down_clear.setBackgroundResource(R.drawable.down);
                        down_clear.setTextColor(getResources().getColor(R.color.orange));
                        set_time.sendEmptyMessageDelayed(4, 1000 / 2);
                    } else if ((event.getAction() == MotionEvent.ACTION_CANCEL) || (event.getAction() == MotionEvent.ACTION_UP)) {
                        sec_up.setImageResource(R.drawable.set_up);
                        set_time.removeMessages(4);
                    }
                    break;
                case R.id.btn_hour_down:
                    if (event.getAction() == MotionEvent.ACTION_DOWN) {
                        hour_down.setImageResource(R.drawable.set_down_);
                        // Removes an hour only when at least one is set: 1 h 30 min becomes 30
                        // min, while 30 min stays unchanged.
                        if (down_setTime / 1000 / 60 / 60 > 0) {
                            down_setTime = down_setTime - 3600000;
                            down_output.setText(getTimeOut(down_setTime));
                        }
                        // When the total reaches zero the clear button is disabled and no repeat
                        // is scheduled, so holding stops having any effect.
                        if (down_setTime == 0) {
                            down_clear.setEnabled(false);
                            down_clear.setBackgroundResource(R.drawable.down_);
                            down_clear.setTextColor(getResources().getColor(R.color.orange_));
                        } else {
                            down_clear.setEnabled(true);
                            down_clear.setBackgroundResource(R.drawable.down);
                            down_clear.setTextColor(getResources().getColor(R.color.orange));
                            set_time.sendEmptyMessageDelayed(1, 1000 / 2);
                        }
                    } else if ((event.getAction() == MotionEvent.ACTION_CANCEL) || (event.getAction() == MotionEvent.ACTION_UP)) {
                        hour_down.setImageResource(R.drawable.set_down);
                        set_time.removeMessages(1);
                    }
                    break;
                case R.id.btn_min_down:
                    if (event.getAction() == MotionEvent.ACTION_DOWN) {
                        min_down.setImageResource(R.drawable.set_down_);
                        // Subtracts a minute only if the minutes field is above zero, so it never
                        // borrows from hours.
                        if (down_setTime / 1000 / 60 % 60 > 0) {
                            down_setTime = down_setTime - 60000;
                            down_output.setText(getTimeOut(down_setTime));
                        }
                        if (down_setTime == 0) {
                            down_clear.setEnabled(false);
                            down_clear.setBackgroundResource(R.drawable.down_);
                            down_clear.setTextColor(getResources().getColor(R.color.orange_));
                        } else {
                            down_clear.setEnabled(true);
                            down_clear.setBackgroundResource(R.drawable.down);
                            down_clear.setTextColor(getResources().getColor(R.color.orange));
                            set_time.sendEmptyMessageDelayed(3, 1000 / 2);
                        }
                    } else if ((event.getAction() == MotionEvent.ACTION_CANCEL) || (event.getAction() == MotionEvent.ACTION_UP)) {
                        min_down.setImageResource(R.drawable.set_down);
                        set_time.removeMessages(3);
                    }
                    break;
                case R.id.btn_sec_down:
                    if (event.getAction() == MotionEvent.ACTION_DOWN) {
                        sec_down.setImageResource(R.drawable.set_down_);
                        // Subtracts a second only if the seconds field is above zero, so it never
                        // borrows from minutes.
                        if (down_setTime / 1000 % 60 % 60 > 0) {
                            down_setTime = down_setTime - 1000;
                            down_output.setText(getTimeOut(down_setTime));
                        }
                        if (down_setTime == 0) {
                            down_clear.setEnabled(false);
                            down_clear.setBackgroundResource(R.drawable.down_);
                            down_clear.setTextColor(getResources().getColor(R.color.orange_));
                        } else {
                            down_clear.setEnabled(true);
                            down_clear.setBackgroundResource(R.drawable.down);
                            down_clear.setTextColor(getResources().getColor(R.color.orange));
                            set_time.sendEmptyMessageDelayed(5, 1000 / 2);
                        }
                    } else if ((event.getAction() == MotionEvent.ACTION_CANCEL) || (event.getAction() == MotionEvent.ACTION_UP)) {
                        sec_down.setImageResource(R.drawable.set_down);
                        set_time.removeMessages(5);
                    }
                    break;
                case R.id.down_btn_start:
                    if (event.getAction() == MotionEvent.ACTION_DOWN) {
                        down_start.setBackgroundResource(R.drawable.down_);
                    } else if ((event.getAction() == MotionEvent.ACTION_CANCEL) || (event.getAction() == MotionEvent.ACTION_UP)) {
                        down_start.setBackgroundResource(R.drawable.down);
                        // Start moves the countdown Init to Run, Run to Pause and Pause to Run,
                        // keeping the system alarm in step with each change.
                        switch (down_status) {
                            case Init:
                                // A zero length cannot start, so the tap does nothing.
                                if (down_setTime != 0) {
                                    down_status = Run;
                                    down_baseTime = SystemClock.elapsedRealtime();
                                    down_baseTime_b = Calendar.getInstance().getTimeInMillis();
                                    down_timer.sendEmptyMessage(0);
                                    down_start.setText("STOP");
                                    down_clear.setEnabled(false);
                                    down_clear.setBackgroundResource(R.drawable.down_);
                                    down_clear.setTextColor(getResources().getColor(R.color.orange_));
                                    down_memory.setEnabled(false);
                                    down_memory.setBackgroundResource(R.drawable.down_);
                                    down_memory.setTextColor(getResources().getColor(R.color.orange_));
                                    hour_up.setEnabled(false);
                                    hour_up.setVisibility(View.INVISIBLE);
                                    hour_down.setEnabled(false);
                                    hour_down.setVisibility(View.INVISIBLE);
                                    min_up.setEnabled(false);
                                    min_up.setVisibility(View.INVISIBLE);
                                    min_down.setEnabled(false);
                                    min_down.setVisibility(View.INVISIBLE);
                                    sec_up.setEnabled(false);
                                    sec_up.setVisibility(View.INVISIBLE);
                                    sec_down.setEnabled(false);
                                    sec_down.setVisibility(View.INVISIBLE);
                                    // The system alarm is set for the end time, so it is scheduled
                                    // independently of this on-screen loop.
                                    setAlarm();
                                    Toast.makeText(getActivity(), R.string.down_start, Toast.LENGTH_SHORT).show();
                                }
                                break;
                            case Run:
                                down_status = Pause;
                                down_pauseTime = SystemClock.elapsedRealtime();
                                down_pauseTime_b = Calendar.getInstance().getTimeInMillis();
                                down_timer.removeMessages(0);
                                down_start.setText("START");
                                down_clear.setEnabled(true);
                                down_clear.setBackgroundResource(R.drawable.down);
                                down_clear.setTextColor(getResources().getColor(R.color.orange));
                                // Pausing cancels the alarm; resuming below re-arms it using the
                                // shifted base.
                                removeAlarm();
                                break;
                            case Pause:
                                down_status = Run;
                                long now = SystemClock.elapsedRealtime();
                                long now_b = Calendar.getInstance().getTimeInMillis();
                                // Example: base 1000, paused at 31000 and resumed at 41000 gives a
                                // base of 11000, so the remaining time continues from where it
                                // stopped.
                                down_baseTime = down_baseTime + (now - down_pauseTime);
                                down_baseTime_b = down_baseTime_b + (now_b - down_pauseTime_b);
                                down_timer.sendEmptyMessage(0);
                                down_start.setText("STOP");
                                down_clear.setEnabled(false);
                                down_clear.setBackgroundResource(R.drawable.down_);
                                down_clear.setTextColor(getResources().getColor(R.color.orange_));
                                setAlarm();
                                break;
                        }
                    }
                    break;
                case R.id.down_btn_clear:
                    if (event.getAction() == MotionEvent.ACTION_DOWN) {
                        down_clear.setBackgroundResource(R.drawable.down_);
                    } else if ((event.getAction() == MotionEvent.ACTION_CANCEL) || (event.getAction() == MotionEvent.ACTION_UP)) {
                        down_clear.setBackgroundResource(R.drawable.down);
                        // In Init, clear drops the chosen length; in Pause, it abandons the
                        // countdown and restores editing. In Run the button is disabled and
                        // nothing happens here.
                        switch (down_status) {
                            case Init:
                                down_clear.setEnabled(false);
                                down_clear.setBackgroundResource(R.drawable.down_);
                                down_clear.setTextColor(getResources().getColor(R.color.orange_));
                                down_output.setText(getTimeOut(0));
                                down_setTime = 0;
                                Toast.makeText(getActivity(), R.string.down_clear, Toast.LENGTH_SHORT).show();
                                break;
                            case Pause:
                                down_status = Init;
                                down_timer.removeMessages(0);
                                down_start.setText("START");
                                down_clear.setEnabled(false);
                                down_clear.setBackgroundResource(R.drawable.down_);
                                down_clear.setTextColor(getResources().getColor(R.color.orange_));
                                down_memory.setEnabled(true);
                                down_memory.setBackgroundResource(R.drawable.down);
                                down_memory.setTextColor(getResources().getColor(R.color.orange));
                                down_output.setText(getTimeOut(0));
                                down_setTime = 0;
                                hour_up.setEnabled(true);
                                hour_up.setVisibility(View.VISIBLE);
                                hour_down.setEnabled(true);
                                hour_down.setVisibility(View.VISIBLE);
                                min_up.setEnabled(true);
                                min_up.setVisibility(View.VISIBLE);
                                min_down.setEnabled(true);
                                min_down.setVisibility(View.VISIBLE);
                                sec_up.setEnabled(true);
                                sec_up.setVisibility(View.VISIBLE);
                                sec_down.setEnabled(true);
                                sec_down.setVisibility(View.VISIBLE);
                                db = getActivity().openOrCreateDatabase(dbName, Context.MODE_PRIVATE, null);
                                // Leaves wall-clock mode and saves that only when the stopwatch is
                                // idle as well.
                                if (booting) {
                                    if (up_status == Init) {
                                        booting = false;
                                        db.execSQL("UPDATE " + tableName[0] + " SET value = 0 WHERE key = 'booting'");
                                    }
                                }
                                db.close();
                                Toast.makeText(getActivity(), R.string.down_clear, Toast.LENGTH_SHORT).show();
                                break;
                        }
                    }
                    break;
                case R.id.down_btn_memory:
                    if (event.getAction() == MotionEvent.ACTION_DOWN) {
                        down_memory.setBackgroundResource(R.drawable.down_);
                    } else if ((event.getAction() == MotionEvent.ACTION_CANCEL) || (event.getAction() == MotionEvent.ACTION_UP)) {
                        down_memory.setBackgroundResource(R.drawable.down);
                        // Works only in Init. With no length chosen, it loads the saved 'memory'
                        // length; otherwise it saves the current length there and confirms.
                        switch (down_status) {
                            case Init:
                                if (down_setTime == 0) {
                                    db = getActivity().openOrCreateDatabase(dbName, Context.MODE_PRIVATE, null);
                                    cursor = db.rawQuery("SELECT * FROM " + tableName[0] + " WHERE key = 'memory'", null);
                                    if (cursor != null && cursor.moveToFirst()) {
                                        // If the row exists but holds 0, the display and the clear
                                        // button stay as they are.
                                        down_setTime = cursor.getLong(1);
                                    }
                                    cursor.close();
                                    db.close();
                                    if (down_setTime != 0) {
                                        down_output.setText(getTimeOut(down_setTime));
                                        down_clear.setEnabled(true);
                                        down_clear.setBackgroundResource(R.drawable.down);
                                        down_clear.setTextColor(getResources().getColor(R.color.orange));
                                    }
                                } else {
                                    db = getActivity().openOrCreateDatabase(dbName, Context.MODE_PRIVATE, null);
                                    db.execSQL("UPDATE " + tableName[0] + " SET value = " + down_setTime + " WHERE key = 'memory'");
                                    db.close();
                                    Toast.makeText(getActivity(), R.string.memory, Toast.LENGTH_SHORT).show();
                                }
                                break;
                        }
                    }
                    break;
            }
            return false;
        }
    };

    /**
     * Press-and-hold repeater. It applies the same capped step as the first press, then reposts
     * itself every 100 ms. Down steps stop reposting once the total reaches zero; up steps repost
     * until release removes the message.
     */
    private Handler set_time = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 0:
                    if (down_setTime / 1000 / 60 / 60 < 23) {
                        down_setTime = down_setTime + 3600000;
                        down_output.setText(getTimeOut(down_setTime));
                    }
                    sendEmptyMessageDelayed(0, 1000 / 10);
                    break;
                case 1:
                    if (down_setTime / 1000 / 60 / 60 > 0) {
                        down_setTime = down_setTime - 3600000;
                        down_output.setText(getTimeOut(down_setTime));
                    }
                    if (down_setTime == 0) {
                        down_clear.setEnabled(false);
                        down_clear.setBackgroundResource(R.drawable.down_);
                        down_clear.setTextColor(getResources().getColor(R.color.orange_));
                    } else {
                        sendEmptyMessageDelayed(1, 1000 / 10);
                    }
                    break;
                case 2:
                    if (down_setTime / 1000 / 60 % 60 < 59) {
                        down_setTime = down_setTime + 60000;
                        down_output.setText(getTimeOut(down_setTime));
                    }
                    sendEmptyMessageDelayed(2, 1000 / 10);
                    break;
                case 3:
                    if (down_setTime / 1000 / 60 % 60 > 0) {
                        down_setTime = down_setTime - 60000;
                        down_output.setText(getTimeOut(down_setTime));
                    }
                    if (down_setTime == 0) {
                        down_clear.setEnabled(false);
                        down_clear.setBackgroundResource(R.drawable.down_);
                        down_clear.setTextColor(getResources().getColor(R.color.orange_));
                    } else {
                        sendEmptyMessageDelayed(3, 1000 / 10);
                    }
                    break;
                case 4:
                    if (down_setTime / 1000 % 60 % 60 < 59) {
                        down_setTime = down_setTime + 1000;
                        down_output.setText(getTimeOut(down_setTime));
                    }
                    sendEmptyMessageDelayed(4, 1000 / 10);
                    break;
                case 5:
                    if (down_setTime / 1000 % 60 % 60 > 0) {
                        down_setTime = down_setTime - 1000;
                        down_output.setText(getTimeOut(down_setTime));
                    }
                    if (down_setTime == 0) {
                        down_clear.setEnabled(false);
                        down_clear.setBackgroundResource(R.drawable.down_);
                        down_clear.setTextColor(getResources().getColor(R.color.orange_));
                    } else {
                        sendEmptyMessageDelayed(5, 1000 / 10);
                    }
                    break;
            }
        }
    };

    /**
     * Countdown refresh loop. While the elapsed time has not passed down_setTime, it redraws and
     * reposts immediately. Once it has, it returns the controls to Init and clears the length.
     * This loop only updates the screen; it leaves the system alarm alone.
     */
    private Handler down_timer = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            long now = SystemClock.elapsedRealtime();
            long now_b = Calendar.getInstance().getTimeInMillis();
            // Example without booting: length 60000, base 1000 and now 61000 give 60000 >= 60000,
            // so it keeps running; at 61001 the else branch resets.
            if ((!booting && down_setTime >= now - down_baseTime) || (booting && down_setTime >= now_b - down_baseTime_b)) {
                down_output.setText(getTimeOut("Down"));
                down_timer.sendEmptyMessage(0);
            } else {
                down_status = Init;
                down_timer.removeMessages(0);
                down_start.setText("START");
                down_memory.setEnabled(true);
                down_memory.setBackgroundResource(R.drawable.down);
                down_memory.setTextColor(getResources().getColor(R.color.orange));
                down_output.setText(getTimeOut(0));
                down_setTime = 0;
                hour_up.setEnabled(true);
                hour_up.setVisibility(View.VISIBLE);
                hour_down.setEnabled(true);
                hour_down.setVisibility(View.VISIBLE);
                min_up.setEnabled(true);
                min_up.setVisibility(View.VISIBLE);
                min_down.setEnabled(true);
                min_down.setVisibility(View.VISIBLE);
                sec_up.setEnabled(true);
                sec_up.setVisibility(View.VISIBLE);
                sec_down.setEnabled(true);
                sec_down.setVisibility(View.VISIBLE);
                // Only the in-memory flag is cleared here; the 'booting' row keeps its value until
                // a clear button updates it.
                if (booting) {
                    if (up_status == Init) {
                        booting = false;
                    }
                }
            }
        }
    };

    /**
     * Registers each available sensor at UI rate. If the fragment is visible, it also restarts the
     * day check and any running refresh loops that onStop stopped.
     */
    @Override
    public void onStart() {
        super.onStart();
        if (sensorGyroscope != null)
            sensorManager.registerListener(this, sensorGyroscope, SensorManager.SENSOR_DELAY_UI);
        if (sensorAccelerometer != null)
            sensorManager.registerListener(this, sensorAccelerometer, SensorManager.SENSOR_DELAY_UI);
        if (sensorProximity != null)
            sensorManager.registerListener(this, sensorProximity, SensorManager.SENSOR_DELAY_UI);
        // A hidden fragment keeps its loops stopped; setUserVisibleHint restarts them when it is
        // shown.
        if (getUserVisibleHint()) {
            watchToday.sendEmptyMessage(0);
            if (up_status == Run && timerNo < timers.size()) {
                if (pager.getChildCount() > 0) {
                    UpTimerFragment fragment = (UpTimerFragment) getChildFragmentManager().getFragments().get(timerNo);
                    fragment.up_timer.sendEmptyMessage(0);
                }
            }
            if (down_status == Run) {
                down_timer.sendEmptyMessage(0);
            }
        }
    }

    /**
     * Stops the sensors and refresh loops, then saves both timers to init so onCreateView can
     * restore them.
     */
    @Override
    public void onStop() {
        super.onStop();
        // Unregistering all sensors for this listener also stops the face-down gesture while the
        // fragment is stopped.
        sensorManager.unregisterListener(this);
        if (getUserVisibleHint()) {
            watchToday.removeMessages(0);
            if (up_status == Run && timerNo < timers.size()) {
                if (pager.getChildCount() > 0) {
                    UpTimerFragment fragment = (UpTimerFragment) getChildFragmentManager().getFragments().get(timerNo);
                    fragment.up_timer.removeMessages(0);
                }
            }
            if (down_status == Run) {
                down_timer.removeMessages(0);
            }
        }

        // The stored timer index is 0 unless a stopwatch is active. While hidden, timerNo holds a
        // category no, so it is mapped back to an index; with nos 4, 7 and 9 and timerNo 9, the
        // index saved is 2.
        int up_timerNo = 0;
        if (up_status == Run || up_status == Pause) {
            up_timerNo = timerNo;
            if (!getUserVisibleHint()) {
                for (int i = 0; i < timers.size(); i++) {
                    if (timers.get(i).no == timerNo) up_timerNo = i;
                }
            }
        }
        db = getActivity().openOrCreateDatabase(dbName, Context.MODE_PRIVATE, null);
        db.execSQL("UPDATE " + tableName[0] + " SET value = " + up_status + " WHERE key = 'up_status'");
        db.execSQL("UPDATE " + tableName[0] + " SET value = " + up_baseTime + " WHERE key = 'up_baseTime'");
        db.execSQL("UPDATE " + tableName[0] + " SET value = " + up_pauseTime + " WHERE key = 'up_pauseTime'");
        db.execSQL("UPDATE " + tableName[0] + " SET value = " + up_timerNo + " WHERE key = 'up_timerNo'");
        db.execSQL("UPDATE " + tableName[0] + " SET value = " + down_status + " WHERE key = 'down_status'");
        db.execSQL("UPDATE " + tableName[0] + " SET value = " + down_baseTime + " WHERE key = 'down_baseTime'");
        db.execSQL("UPDATE " + tableName[0] + " SET value = " + down_pauseTime + " WHERE key = 'down_pauseTime'");
        db.execSQL("UPDATE " + tableName[0] + " SET value = " + down_setTime + " WHERE key = 'down_setTime'");
        db.execSQL("UPDATE " + tableName[0] + " SET value = " + up_baseTime_b + " WHERE key = 'up_baseTime_b'");
        db.execSQL("UPDATE " + tableName[0] + " SET value = " + up_pauseTime_b + " WHERE key = 'up_pauseTime_b'");
        db.execSQL("UPDATE " + tableName[0] + " SET value = " + down_baseTime_b + " WHERE key = 'down_baseTime_b'");
        db.execSQL("UPDATE " + tableName[0] + " SET value = " + down_pauseTime_b + " WHERE key = 'down_pauseTime_b'");
        db.close();
    }

    /**
     * Closes the stopwatch session into history and resets every saved timer row to Init or 0, so
     * the next onCreateView starts both timers from Init. It runs after onStop, so it overrides
     * the state onStop just saved.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        // A running stopwatch is measured up to now, so the history row gets the full duration.
        if (up_status == Run) {
            up_pauseTime = SystemClock.elapsedRealtime();
            up_pauseTime_b = Calendar.getInstance().getTimeInMillis();
            if (!booting) {
                up_recordTime = up_pauseTime - up_baseTime;
            } else {
                up_recordTime = up_pauseTime_b - up_baseTime_b;
            }
        }

        if (up_status == Run || up_status == Pause) {
            // While hidden, timerNo holds a category no; it is turned back into an index before
            // the list lookup below.
            if (!getUserVisibleHint()) {
                for (int i = 0; i < timers.size(); i++) {
                    if (timers.get(i).no == timerNo) {
                        timerNo = i;
                        break;
                    }
                }
            }
            db = getActivity().openOrCreateDatabase(dbName, Context.MODE_PRIVATE, null);
            // Fills in end and time on the newest history row of the current category.
            db.execSQL("UPDATE " + tableName[2] + " SET end = (DATETIME(CURRENT_TIMESTAMP, 'LOCALTIME')), time = " + up_recordTime + " WHERE start = (SELECT start FROM " + tableName[2] + " WHERE no = " + timers.get(timerNo).no + " ORDER BY start DESC LIMIT 1)");
            db.close();
        }

        // Cancels the pending countdown alarm because the countdown state is reset below.
        if (down_status == Run) {
            removeAlarm();
        }

        db = getActivity().openOrCreateDatabase(dbName, Context.MODE_PRIVATE, null);
        db.execSQL("UPDATE " + tableName[0] + " SET value = " + Init + " WHERE key = 'up_status'");
        db.execSQL("UPDATE " + tableName[0] + " SET value = " + 0 + " WHERE key = 'up_baseTime'");
        db.execSQL("UPDATE " + tableName[0] + " SET value = " + 0 + " WHERE key = 'up_pauseTime'");
        db.execSQL("UPDATE " + tableName[0] + " SET value = " + 0 + " WHERE key = 'up_timerNo'");
        db.execSQL("UPDATE " + tableName[0] + " SET value = " + Init + " WHERE key = 'down_status'");
        db.execSQL("UPDATE " + tableName[0] + " SET value = " + 0 + " WHERE key = 'down_baseTime'");
        db.execSQL("UPDATE " + tableName[0] + " SET value = " + 0 + " WHERE key = 'down_pauseTime'");
        db.execSQL("UPDATE " + tableName[0] + " SET value = " + 0 + " WHERE key = 'down_setTime'");
        db.execSQL("UPDATE " + tableName[0] + " SET value = " + 0 + " WHERE key = 'up_baseTime_b'");
        db.execSQL("UPDATE " + tableName[0] + " SET value = " + 0 + " WHERE key = 'up_pauseTime_b'");
        db.execSQL("UPDATE " + tableName[0] + " SET value = " + 0 + " WHERE key = 'down_baseTime_b'");
        db.execSQL("UPDATE " + tableName[0] + " SET value = " + 0 + " WHERE key = 'down_pauseTime_b'");
        db.close();
    }

    /**
     * Complementary filter that fuses the accelerometer tilt with the integrated gyroscope rate,
     * followed by the face-down gesture. A covered proximity sensor with pitch or roll beyond 170
     * degrees vibrates once and taps start if the stopwatch is not running. An uncovered sensor
     * with pitch or roll within 95 degrees taps start again to pause it.
     */
    private void complementary(double new_ts) {
        gyroRunning = false;
        accRunning = false;

        if (timestamp == 0) {
            timestamp = new_ts;
        } else {
            // Example: timestamps 1000000000 and 1020000000 ns give dt = 0.02 s.
            dt = (new_ts - timestamp) * NS2S;
            timestamp = new_ts;

            // Tilt from the direction of gravity, in degrees: x against z gives pitch, and y
            // against z gives roll.
            accPitch = -Math.atan2(accValues[0], accValues[2]) * 180 / Math.PI;
            accRoll = Math.atan2(accValues[1], accValues[2]) * 180 / Math.PI;
            // The angle is pulled toward the accelerometer estimate with weight
            // 1/filterCoefficient (5 for 0.2) and advanced by the gyroscope rate, turned from
            // radians to degrees per second, both integrated over dt.
            temp = 1 / filterCoefficient * (accPitch - pitch) + gyroValues[1] * 180 / Math.PI;
            // Example: accPitch 10, pitch 0 and no rotation give temp = 50 degrees per second, and
            // with dt 0.02 the new pitch is 1.0.
            pitch = pitch + temp * dt;
            temp = 1 / filterCoefficient * (accRoll - roll) + gyroValues[0] * 180 / Math.PI;
            roll = roll + temp * dt;
            // The index and child-count guards make sure a current page exists before the fragment
            // list is indexed.
            if (!is_inverse && proxValue < 0.25 && ((pitch < -170 || pitch > 170) || (roll < -170 || roll > 170)) && timerNo < timers.size() && pager.getChildCount() > 0) {
                is_inverse = true;
                Vibrator vibrator = (Vibrator) getActivity().getSystemService(Context.VIBRATOR_SERVICE);
                // The pattern waits 0 ms, vibrates 250 ms, then pauses 250 ms; repeat -1 plays it
                // once.
                long[] vibratePattern = {0, 250, 250};
                vibrator.vibrate(vibratePattern, -1);
                if (up_status != Run) {
                    TextView start = (TextView) getChildFragmentManager().getFragments().get(timerNo).getView().findViewById(R.id.up_btn_start);
                    // A synthetic down and up pass through the start button's touch listener, so
                    // the gesture follows the same Init or Pause to Run path as a real tap.
                    start.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), MotionEvent.ACTION_DOWN, 0, 0, 0));
                    start.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 0, 0, 0));
                }
            } else if (is_inverse && up_status == Run && proxValue > 4.75 && ((pitch > -95 && pitch < 95) || (roll > -95 && roll < 95)) && timerNo < timers.size() && pager.getChildCount() > 0) {
                // Turning back over lets the same synthetic tap move Run to Pause, and re-arms the
                // face-down trigger.
                is_inverse = false;
                TextView start = (TextView) getChildFragmentManager().getFragments().get(timerNo).getView().findViewById(R.id.up_btn_start);
                start.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), MotionEvent.ACTION_DOWN, 0, 0, 0));
                start.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 0, 0, 0));
            }
        }
    }

    /**
     * Keeps the latest reading per sensor type and runs one filter step once both motion sensors
     * have reported since the last step; proximity readings alone never trigger a step.
     */
    @Override
    public void onSensorChanged(SensorEvent event) {
        if (event.accuracy == SensorManager.SENSOR_STATUS_UNRELIABLE) {
        }

        switch (event.sensor.getType()) {
            case Sensor.TYPE_ACCELEROMETER:
                accValues = event.values;
                if (!accRunning) {
                    accRunning = true;
                }
                break;
            case Sensor.TYPE_GYROSCOPE:
                gyroValues = event.values;
                if (!gyroRunning) {
                    gyroRunning = true;
                }
                break;
            case Sensor.TYPE_PROXIMITY:
                proxValue = event.values[0];
                break;
        }

        if (gyroRunning && accRunning) {
            complementary(event.timestamp);
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

    /**
     * Schedules a wakeup broadcast at the countdown's end: base plus length on the
     * elapsed-realtime clock, or on wall-clock time in booting mode. Example: base 1000 and length
     * 60000 fire at elapsedRealtime 61000. setExact is used from API 19 on, where plain set may be
     * deferred.
     */
    private void setAlarm() {
        alarmManager = (AlarmManager) getActivity().getSystemService(Context.ALARM_SERVICE);
        Intent intent = new Intent("com.fennozo.alert");
        // FLAG_CANCEL_CURRENT replaces any earlier pending intent for this broadcast, so re-arming
        // after a pause moves the end time rather than adding a second alarm.
        alarmIntent = PendingIntent.getBroadcast(getActivity(), 0, intent, PendingIntent.FLAG_CANCEL_CURRENT);
        if (!booting) {
            if (Build.VERSION.SDK_INT < 19) {
                alarmManager.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, down_baseTime + down_setTime, alarmIntent);
            } else {
                alarmManager.setExact(AlarmManager.ELAPSED_REALTIME_WAKEUP, down_baseTime + down_setTime, alarmIntent);
            }
        } else {
            if (Build.VERSION.SDK_INT < 19) {
                alarmManager.set(AlarmManager.RTC_WAKEUP, down_baseTime_b + down_setTime, alarmIntent);
            } else {
                alarmManager.setExact(AlarmManager.RTC_WAKEUP, down_baseTime_b + down_setTime, alarmIntent);
            }
        }
    }

    /**
     * Acts only if setAlarm stored a pending intent. It rebuilds an equal broadcast intent,
     * cancels it both in AlarmManager and as a PendingIntent, then drops the static handles.
     */
    private void removeAlarm() {
        if (alarmIntent != null) {
            alarmManager = (AlarmManager) getActivity().getSystemService(Context.ALARM_SERVICE);
            Intent intent = new Intent("com.fennozo.alert");
            alarmIntent = PendingIntent.getBroadcast(getActivity(), 0, intent, PendingIntent.FLAG_CANCEL_CURRENT);
            alarmManager.cancel(alarmIntent);
            alarmIntent.cancel();
            alarmManager = null;
            alarmIntent = null;
        }
    }

    /**
     * Computes the live value, elapsed time for "Up" and remaining time for "Down", on the clock
     * that booting selects; any other string shows zero. Hours and minutes come first, and the
     * seconds follow inside nested small tags.
     */
    private static Spanned getTimeOut(String type) {
        long outTime = 0;
        long now = SystemClock.elapsedRealtime();
        long now_b = Calendar.getInstance().getTimeInMillis();
        switch (type) {
            case "Up":
                if (!booting) {
                    outTime = now - up_baseTime;
                } else {
                    outTime = now_b - up_baseTime_b;
                }
                break;
            case "Down":
                if (!booting) {
                    outTime = down_setTime - (now - down_baseTime);
                } else {
                    outTime = down_setTime - (now_b - down_baseTime_b);
                }
                break;
        }

        // Example: 3723000 ms gives 01:02 followed by a smaller 03.
        return Html.fromHtml(String.format("%02d:%02d", outTime / 1000 / 60 / 60, outTime / 1000 / 60 % 60) +
                "<small>" + "<small>" + "<small>" + String.format(" %02d", outTime / 1000 % 60 % 60) + "</small>" + "</small>" + "</small>");
    }

    /**
     * Same format for a fixed number of milliseconds, used for frozen and zero displays.
     */
    private static Spanned getTimeOut(long time) {
        return Html.fromHtml(String.format("%02d:%02d", time / 1000 / 60 / 60, time / 1000 / 60 % 60) +
                "<small>" + "<small>" + "<small>" + String.format(" %02d", time / 1000 % 60 % 60) + "</small>" + "</small>" + "</small>");
    }

    /**
     * Today's date as MM-dd (E) in English, then the total as hours:minutes without seconds;
     * 5400000 ms gives 1:30.
     */
    private static String getRecord(long time) {
        return new SimpleDateFormat("MM-dd (E)", Locale.ENGLISH).format(Calendar.getInstance().getTime()) + " " + String.format("%d:%02d", time / 1000 / 60 / 60, time / 1000 / 60 % 60);
    }

    /**
     * Implemented by the activity to learn which category's stopwatch is active: setData receives
     * its no, or 0 when cleared.
     */
    public interface SetDataToSettingFragment {
        void setData(int no);
    }
}
