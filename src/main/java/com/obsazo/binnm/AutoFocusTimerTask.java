/*
 * Runs every 500 ms on MainActivity's timer, moves to the UI thread, and starts autofocus once a
 * focus request has gone more than one second without being renewed.
 */
package com.obsazo.binnm;

import java.util.Date;
import java.util.TimerTask;

class AutoFocusTimerTask extends TimerTask {
    final MainActivity activity;

    public AutoFocusTimerTask(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        activity.runOnUiThread(() -> {
            long currentMillis = new Date().getTime();
            if (activity.needFocus && currentMillis - activity.lastNeedFocus > 1000) {
                activity.autoFocus();
            }
        });
    }
}
