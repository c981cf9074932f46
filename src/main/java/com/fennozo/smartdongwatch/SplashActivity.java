/*
 * Shows a splash screen that finishes itself after a delay with a fade transition, and ignores the
 * back button meanwhile.
 */
package com.fennozo.smartdongwatch;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AppCompatActivity;

public class SplashActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        /* 활성화한 화면으로 넘어가기 위한 함수 */

        new Handler() {

            @Override
            public void handleMessage(Message msg) {

                // Splash 화면 제거 및 애니메이션 실행
                overridePendingTransition(R.anim.fade_in,R.anim.fade_out);
                try {
                    // The Handler runs on the main thread, so this sleep blocks it and adds 750 ms
                    // to the 750 ms message delay before finish().
                    Thread.sleep(750);

                } catch (InterruptedException e) {
                    e.printStackTrace();

                }
                finish();
            }

        }.sendEmptyMessageDelayed(0, 750);
    }

    @Override
    public void onBackPressed(){
        // Empty body, so back does nothing while the splash shows.
        return;
    }
}
