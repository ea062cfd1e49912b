/*
 * Shows a welcome background while starting MainService, then opens HomeActivity after a delay set
 * in resources. If the service is already running, it skips the wait and opens HomeActivity at
 * once.
 */
package com.pritafen.easyipbattery.std;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import com.pritafen.common.AppUtils;
import com.pritafen.easyipbattery.R;

public class WelcomeActivity extends Activity {

    private WaitThread mWaitThread;

    private void startEntranceActivity() {
        startActivity(new Intent(this, HomeActivity.class));
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (AppUtils.isServiceRunning(this, MainService.class)) {
            startEntranceActivity();
            finish();
        } else {
            View bg = new View(this);
            bg.setBackgroundResource(R.drawable.bg_welcome);

            setContentView(bg, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

            startService(new Intent(this, MainService.class));

            // The delay comes from the WelcomeWaitTime integer resource, counted in seconds.
            int waitTimeInSec = getResources().getInteger(R.integer.WelcomeWaitTime);
            mWaitThread = new WaitThread(waitTimeInSec);
            mWaitThread.start();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // run clears mWaitThread when it ends, so a non-null thread means the activity is being
        // destroyed before the wait finished; the thread is interrupted and the service started
        // here is stopped.
        if (mWaitThread != null) {
            mWaitThread.interrupt();
            stopService(new Intent(this, MainService.class));
        }
    }

    private class  WaitThread extends Thread {
        private int mWaitTimeInSec = 2;
        private boolean mStop;

        public WaitThread(int waitTimeInSec) {
            mWaitTimeInSec = waitTimeInSec;
        }

        @Override
        public void run() {
            try {
                // Seconds become milliseconds; for example, 3 becomes 3000.
                sleep(mWaitTimeInSec * 1000);
            } catch (InterruptedException e) {
                // An interrupt from onDestroy sets mStop, so HomeActivity is not opened.
                mStop = true;
            }
            if (!mStop) {
                startEntranceActivity();
            }
            mWaitThread = null;
        }
    }
}
