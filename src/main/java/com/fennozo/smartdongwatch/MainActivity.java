/*
 * Hosts the app's four tabbed pages and prepares the private timer database on launch. onCreate
 * creates the init, category and history tables when absent and seeds defaults into an empty init
 * or category table. It then checks whether a countdown stored as running has already run out, and
 * clears it if so. When neither timer is running it launches SplashActivity over the main screen.
 * It also relays a timer number between fragments through setData and getData.
 */
package com.fennozo.smartdongwatch;

import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v7.app.AppCompatActivity;

import java.util.Calendar;

public class MainActivity extends AppCompatActivity implements TimerFragment.SetDataToSettingFragment{
    /**
     * Maps pager positions 0 to 3 to the timer, history, chart and settings pages. Any other
     * position falls back to the timer page and title.
     */
    public class SectionsPagerAdapter extends FragmentStatePagerAdapter {

        public SectionsPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public int getItemPosition(Object object) {
            // 프래그먼트 업데이트 및 삭제시 필요

            // POSITION_NONE으로 모든 프래그먼트가 업데이트 및 삭제된다
            return POSITION_NONE;
        }

        @Override
        public Fragment getItem(int position) {
            Fragment frag;
            switch (position) {
                case 1:	frag = new HistoryFragment();	break;
                case 2: frag = new ChartFragment();		break;
                case 3: frag = new SettingFragment();	break;
                default: frag = new TimerFragment();	break;
            }
            return frag;
        }

        @Override
        public int getCount() {
            // Must agree with the cases in getItem and getPageTitle, which cover positions 0 to 3.
            return 4;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            String title;
            switch (position) {
                case 1:	title = "HISTORY";	break;
                case 2: title = "CHART";	break;
                case 3: title = "SETTINGS";	break;
                default: title = "TIMER";	break;
            }
            return title;
        }

    }

    /**
     * Table names are indexed by Init, Category and 2 for history. db and c are reused across the
     * onCreate steps and closed at the end.
     */
    private SQLiteDatabase db = null;
    private Cursor c = null;
    private final String dbName = "timer";
    private final String [] tableName = {"init", "category", "history"};
    private final static int Init = 0;
    private final static int Category = 1;
    private SectionsPagerAdapter sectionsPagerAdapter;
    private SwipeViewPager viewPager;
    private TabLayout tabLayout;
    private BackPressHandler backPressHandler;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        db = openOrCreateDatabase(dbName, MODE_PRIVATE, null);

        // Each key/value row holds one setting or timer state. Values are integers, including
        // millisecond timestamps.
        db.execSQL("CREATE TABLE IF NOT EXISTS " + tableName[Init] + " (key VARCHAR(10) PRIMARY KEY, value INTEGER)");
        c = db.rawQuery("SELECT * FROM " + tableName[Init], null);
        // An empty init table means a first run, so every key that the receivers and this method
        // read is inserted with value 0, except alert, which starts at 6.
        if (c.getCount() == 0) {
            db.execSQL("INSERT INTO " + tableName[Init] + " (key, value) VALUES ('alert', 6)");
            db.execSQL("INSERT INTO " + tableName[Init] + " (key, value) VALUES ('sleep', 0)");
            db.execSQL("INSERT INTO " + tableName[Init] + " (key, value) VALUES ('memory', 0)");
            db.execSQL("INSERT INTO " + tableName[Init] + " (key, value) VALUES ('up_status', 0)");
            db.execSQL("INSERT INTO " + tableName[Init] + " (key, value) VALUES ('up_baseTime', 0)");
            db.execSQL("INSERT INTO " + tableName[Init] + " (key, value) VALUES ('up_pauseTime', 0)");
            db.execSQL("INSERT INTO " + tableName[Init] + " (key, value) VALUES ('up_timerNo', 0)");
            db.execSQL("INSERT INTO " + tableName[Init] + " (key, value) VALUES ('down_status', 0)");
            db.execSQL("INSERT INTO " + tableName[Init] + " (key, value) VALUES ('down_baseTime', 0)");
            db.execSQL("INSERT INTO " + tableName[Init] + " (key, value) VALUES ('down_pauseTime', 0)");
            db.execSQL("INSERT INTO " + tableName[Init] + " (key, value) VALUES ('down_setTime', 0)");
            db.execSQL("INSERT INTO " + tableName[Init] + " (key, value) VALUES ('booting', 0)");
            db.execSQL("INSERT INTO " + tableName[Init] + " (key, value) VALUES ('up_baseTime_b', 0)");
            db.execSQL("INSERT INTO " + tableName[Init] + " (key, value) VALUES ('up_pauseTime_b', 0)");
            db.execSQL("INSERT INTO " + tableName[Init] + " (key, value) VALUES ('down_baseTime_b', 0)");
            db.execSQL("INSERT INTO " + tableName[Init] + " (key, value) VALUES ('down_pauseTime_b', 0)");
        }
        c.close();
        db.execSQL("CREATE TABLE IF NOT EXISTS " + tableName[Category] + " (no INTEGER PRIMARY KEY AUTOINCREMENT, name VARCHAR(20), color1 INTEGER, color2 INTEGER, order_ INTEGER)");
        // Default category
        c = db.rawQuery("SELECT * FROM " + tableName[Category], null);
        // Seeds one category named from the study string resource whenever the category table is
        // empty.
        if (c.getCount() == 0)
            db.execSQL("INSERT INTO " + tableName[Category] + " (name, color1, color2, order_)  VALUES (?, '-762880', '-1', 1)", new Object[]{getResources().getString(R.string.study)});
        c.close();

        // History rows are keyed by no and start; start defaults to the current local time when
        // not supplied.
        db.execSQL("CREATE TABLE IF NOT EXISTS " + tableName[2] + " (no INTEGER, start DATETIME DEFAULT (DATETIME(CURRENT_TIMESTAMP, 'LOCALTIME')), end DATETIME, time INTEGER, memo VARCHAR(100), PRIMARY KEY(no, start))");

        // Continue running
        c = db.rawQuery("SELECT * FROM " + tableName[Init] + " WHERE key LIKE '%_status'", null);
        // As in BootReceiver, the first status row is taken as up_status and the second as
        // down_status.
        if (c != null && c.moveToFirst()) {
            // db get
            int up_status = c.getInt(1);
            int down_status = 0;
            if ((c.moveToNext()))
                down_status = c.getInt(1);

            // countdown timer setting
            if (down_status == 1) {
                c.close();
                long down_setTime = 0;
                // elapsedRealtime restarts at each boot. It is compared with down_baseTime while
                // booting is 0; after a reboot, the wall-clock now_b is compared with
                // down_baseTime_b instead.
                long now = SystemClock.elapsedRealtime();
                long now_b = Calendar.getInstance().getTimeInMillis();
                c = db.rawQuery("SELECT * FROM " + tableName[Init] + " WHERE key = 'down_setTime'", null);
                if (c != null && c.moveToFirst()) {
                    down_setTime = c.getLong(1);
                }
                c.close();
                c = db.rawQuery("SELECT * FROM " + tableName[Init] + " WHERE key LIKE 'down_baseTime%'", null);
                // The LIKE query is read by position: the first row as down_baseTime and the next
                // as down_baseTime_b.
                if (c != null && c.moveToFirst()) {
                    long down_baseTime = c.getLong(1);
                    c.moveToNext();
                    long down_baseTime_b = c.getLong(1);
                    c.close();

                    // booting -> wall-clock time, otherwise elapsed realtime
                    c = db.rawQuery("SELECT * FROM " + tableName[Init] + " WHERE key = 'booting'", null);
                    if (c != null && c.moveToFirst()) {
                        // An expired countdown is reset so the screen does not resume it. Example:
                        // base 50,000, set 60,000 and now 200,000 give 150,000 elapsed, more than
                        // 60,000, so down_status and down_setTime become 0.
                        if (c.getInt(1) == 0 && down_setTime < now - down_baseTime) {
                            down_status = 0;
                            db.execSQL("UPDATE " + tableName[Init] + " SET value = 0 WHERE key = 'down_status'");
                            db.execSQL("UPDATE " + tableName[Init] + " SET value = 0 WHERE key = 'down_setTime'");
                        }
                        // Same check for the post-reboot case, using wall-clock values; booting
                        // itself is left unchanged here.
                        if (c.getInt(1) == 1 && down_setTime < now_b - down_baseTime_b) {
                            down_status = 0;
                            db.execSQL("UPDATE " + tableName[Init] + " SET value = 0 WHERE key = 'down_status'");
                            db.execSQL("UPDATE " + tableName[Init] + " SET value = 0 WHERE key = 'down_setTime'");
                        }
                    }
                }
            }

            // not running -> splash
            if (up_status == 0 && down_status == 0)
                startActivity(new Intent(MainActivity.this, SplashActivity.class));
        }
        c.close();
        db.close();

        backPressHandler = new BackPressHandler(this);

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        sectionsPagerAdapter = new SectionsPagerAdapter(getSupportFragmentManager());

        // Set up the ViewPager with the sections adapter.
        viewPager = (SwipeViewPager) findViewById(R.id.container);
        viewPager.setAdapter(sectionsPagerAdapter);
        // With four pages, a limit of 3 keeps every page alive alongside the current one, so
        // switching tabs does not rebuild them.
        viewPager.setOffscreenPageLimit(3);// tab
        viewPager.setPagingEnabled(false);

        tabLayout = (TabLayout) findViewById(R.id.tabs);
        // Tab titles come from the adapter's getPageTitle.
        tabLayout.setupWithViewPager(viewPager);
    }

    //back key
    @Override
    public void onBackPressed() {
        // Delegates so that a single press only shows a hint and a second quick press closes the
        // activity.
        backPressHandler.onBackPressed();
    }

    // 뷰페이저간 데이터 교환
    int timerNo = 0;
    /**
     * timerNo keeps the last number passed in through the SetDataToSettingFragment callback and
     * starts at 0; getData returns it unchanged.
     */
    @Override
    public void setData(int no) {
        timerNo = no;
    }

    public int getData(){
        return timerNo;
    }


}
