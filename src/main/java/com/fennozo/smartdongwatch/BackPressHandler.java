/*
 * Implements press-back-twice-to-exit: the first press shows a hint toast and records the time,
 * and a second press within 2000 ms finishes the activity.
 */
package com.fennozo.smartdongwatch;

import android.app.Activity;
import android.widget.Toast;

public class BackPressHandler {
    private long backKeyPressedTime = 0;
    private Toast toast;

    private Activity activity;

    public BackPressHandler(Activity context) {
        this.activity = context;
    }

    public void onBackPressed() {
        // Example: a first press at 10,000 ms is stored; a press at 11,500 finishes the activity,
        // while one at 12,500 just restarts the window.
        if (System.currentTimeMillis() > backKeyPressedTime + 2000) {
            backKeyPressedTime = System.currentTimeMillis();
            toast = Toast.makeText(activity, R.string.back, Toast.LENGTH_SHORT);
            toast.show();
        } else {
            activity.finish();
            toast.cancel();
        }
    }
}
