/*
 * Counts recording seconds once per scheduled run on the timer thread. On the UI thread it then
 * writes the count as hh:mm:ss and toggles the record indicator's selected state.
 */
package com.obsazo.binnm;

import java.util.Locale;
import java.util.TimerTask;

class VideoTimerTask extends TimerTask {
    final MainActivity activity;

    VideoTimerTask(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        activity.duration++;
        activity.runOnUiThread(() -> {
            // At 3725 seconds: hrs 1, min 2, sec 5, giving "01:02:05", which the replace turns
            // into "0 1:02:05".
            long hrs = activity.duration / 3600;
            long min = (activity.duration - hrs * 3600) / 60;
            long sec = activity.duration - hrs * 3600 - min * 60;
            String minStr = min < 10 ? String.format(Locale.US, "0%d", min) : String.valueOf(min);
            String secStr = sec < 10 ? String.format(Locale.US, "0%d", sec) : String.valueOf(sec);
            if (hrs == 0) {
                activity.txtDuration.setText(String.format("00:%s:%s", minStr, secStr).replace("1", " 1"));
            } else {
                activity.txtDuration.setText(String.format(Locale.US, "%02d:%s:%s", hrs, minStr, secStr).replace("1", " 1"));
            }
            activity.imgAnim.setSelected(!activity.imgAnim.isSelected());
        });
    }
}
