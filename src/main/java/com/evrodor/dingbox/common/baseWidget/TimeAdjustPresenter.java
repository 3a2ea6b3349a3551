/*
 * Keeps a time-of-day value in milliseconds, shows it as HH:mm in a TextView, and moves it by a
 * step size that the subclass supplies. The value stays within the bounds parsed from 00:00 and
 * 23:45. Each step builds a candidate value, checks it against the bounds, and then asks the
 * subclass's isTimeValid. The value and text change only when both checks pass.
 */
package com.evrodor.dingbox.common.baseWidget;

import android.widget.TextView;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public abstract class TimeAdjustPresenter {
    private SimpleDateFormat timeFormat;
    private TextView timeView;
    private long currentTime;

    private long minTime;
    private long maxTime;

    public TimeAdjustPresenter(TextView timeView) {
        this.timeView = timeView;
        timeFormat = new SimpleDateFormat("HH:mm");
        try {
            minTime = timeFormat.parse("00:00").getTime();
            maxTime = timeFormat.parse("23:45").getTime();
        } catch (ParseException e) {
            e.printStackTrace();
        }
    }

    public abstract boolean isTimeValid(long time);

    public abstract int getStepMinutes();

    public void setTime(long time) {
        currentTime = time;
        updateTimeText();
    }

    public void stepBack() {
        // With a 15-minute step, 00:15 steps back to 00:00, but 00:00 falls below minTime and is
        // left unchanged.
        long newTime = currentTime - getStepMinutes() * 1000 * 60;
        if (newTime < minTime) {
            return;
        }
        if (isTimeValid(newTime)) {
            currentTime = newTime;
            updateTimeText();
        }
    }

    public void stepForward() {
        long newTime = currentTime + getStepMinutes() * 1000 * 60;
        if (newTime > maxTime) {
            return;
        }
        if (isTimeValid(newTime)) {
            currentTime = newTime;
            updateTimeText();
        }
    }

    private void updateTimeText() {
        timeView.setText(timeFormat.format(new Date(currentTime)));

    }
}
