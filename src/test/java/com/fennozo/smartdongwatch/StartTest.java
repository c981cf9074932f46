/*
 * Checks what the main activity does on start and exit: first-run database seeding, the splash
 * screen, the four tabs, clearing an expired countdown, and exiting on a second back press.
 * Results are read from the database, from the intents the activity started and from the toast
 * record.
 */
package com.fennozo.smartdongwatch;

import android.os.Looper;
import android.os.SystemClock;
import android.support.design.widget.TabLayout;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class StartTest extends AppTestBase {
    @Test
    public void firstStartSeedsTheDatabaseOpensTheSplashAndShowsFourTabs() {
        start();
        // A first start leaves 16 rows in init, alert mode 6, Study as the first category and an
        // empty history.
        assertEquals(16, longQuery("SELECT COUNT(*) FROM init"));
        assertEquals(6, get("alert"));
        assertEquals(string(R.string.study), stringQuery("SELECT name FROM category WHERE order_ = 1"));
        assertEquals(-762880, longQuery("SELECT color1 FROM category"));
        assertEquals(0, longQuery("SELECT COUNT(*) FROM history"));
        assertEquals(SplashActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        TabLayout tabs = activity.findViewById(R.id.tabs);
        assertEquals(4, tabs.getTabCount());
        String[] titles = {"TIMER", "HISTORY", "CHART", "SETTINGS"};
        for (int i = 0; i < 4; i++) assertEquals(titles[i], tabs.getTabAt(i).getText());
        assertTrue(activity.findViewById(R.id.container) instanceof SwipeViewPager);
    }

    @Test
    public void anExpiredCountdownIsClearedAndARunningOneKeepsTheSplashAway() {
        seed();
        set("down_status", 1);
        set("down_setTime", 1000);
        set("down_baseTime", SystemClock.elapsedRealtime() - 5000);
        // One second is set and the countdown started five seconds ago on the elapsed clock, so it
        // has run out. Starting resets status and set time to 0 and still opens the splash.
        start();
        assertEquals(0, get("down_status"));
        assertEquals(0, get("down_setTime"));
        assertEquals(SplashActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        while (shadowOf(activity).getNextStartedActivity() != null) ;
        set("down_status", 1);
        set("down_setTime", 60000);
        set("down_baseTime", SystemClock.elapsedRealtime());
        // The loop above drains the started-activity queue so the null check sees only this
        // activity. Only create() runs here, and with 60000 ms left, down_status stays 1 and no
        // splash is started.
        MainActivity again = Robolectric.buildActivity(MainActivity.class).create().get();
        assertEquals(1, get("down_status"));
        assertNull(shadowOf(again).getNextStartedActivity());
    }

    @Test
    public void splashClosesItselfWithTheFadesAndIgnoresBack() {
        ActivityController<SplashActivity> splash = Robolectric.buildActivity(SplashActivity.class).setup();
        splash.get().onBackPressed();
        assertFalse(splash.get().isFinishing());
        // The splash ignores the back press above and finishes itself after 750 ms of looper time,
        // with fade transitions.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(750));
        assertTrue(splash.get().isFinishing());
        assertEquals(R.anim.fade_in, shadowOf(splash.get()).getPendingTransitionEnterAnimationResourceId());
        assertEquals(R.anim.fade_out, shadowOf(splash.get()).getPendingTransitionExitAnimationResourceId());
    }

    @Test
    public void backTwiceWithinTwoSecondsExits() throws InterruptedException {
        start();
        activity.onBackPressed();
        assertEquals(string(R.string.back), toast());
        assertFalse(activity.isFinishing());
        // A real sleep of 2.1 s runs past the two-second window, so this press counts as a first
        // press again. Only the next press, straight after, finishes the activity.
        Thread.sleep(2100);
        activity.onBackPressed();
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }
}
