/*
 * Checks that the countdown display on the timer tab uses the seven-segment typeface loaded from
 * the app's assets.
 */
package com.fennozo.smartdongwatch;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

public class TimeViewTest extends AppTestBase {
    @Test
    public void timesAreDrawnInTheSevenSegmentFontFromAssets() {
        start();
        TimeView countdown = (TimeView) tab(TimerFragment.class).getView().findViewById(R.id.down_time_out);
        assertEquals("DSEG7Classic-BoldItalic.ttf", shadowOf(countdown.getTypeface()).getFontDescription().getFamilyName());
    }
}
