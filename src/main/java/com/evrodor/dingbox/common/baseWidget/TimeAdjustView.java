/*
 * A compound view with minus and plus buttons around a time label. When inflation finishes it adds
 * its layout and creates a presenter. The presenter's validity checks and step size come from
 * TimeChangeListener, which also receives the user id from the last setTime. The listener must be
 * set before any button click, because every step queries it. setTime needs the presenter, so it
 * must come after inflation.
 */
package com.evrodor.dingbox.common.baseWidget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.evrodor.dingbox.R;

public class TimeAdjustView extends LinearLayout implements View.OnClickListener {
    private ImageView cutButton, addButton;

    private TimeAdjustPresenter presenter;
    private TextView timeText;
    private TimeChangeListener timeChangeListener;
    private int currentUserId;

    public TimeAdjustView(Context context) {
        super(context);
    }

    public TimeAdjustView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public TimeAdjustView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override protected void onFinishInflate() {
        super.onFinishInflate();
        // The layout is added as a child of this LinearLayout, so the ids below resolve through
        // findViewById.
        addView(inflate(getContext(), R.layout.ding_view_time_adjust, null));

        cutButton = (ImageView) findViewById(R.id.med_time_cut);
        addButton = (ImageView) findViewById(R.id.med_time_add);
        timeText = (TextView) findViewById(R.id.med_time);

        presenter = new TimeAdjustPresenter(timeText) {
            @Override public boolean isTimeValid(long time) {
                // Passes the user id stored by setTime so the listener can decide per user.
                return timeChangeListener.isTimeAllowed(currentUserId, time);
            }

            @Override public int getStepMinutes() {
                return timeChangeListener.getStepMinutes();
            }
        };

        cutButton.setOnClickListener(this);
        addButton.setOnClickListener(this);
    }

    @Override public void onClick(View v) {
        if (v.getId() == R.id.med_time_cut) {
            presenter.stepBack();
        } else if (v.getId() == R.id.med_time_add) {
            presenter.stepForward();
        }
    }

    public void setTime(long time, int userId) {
        // The user id is stored first, so later steps are checked against this user.
        currentUserId = userId;
        presenter.setTime(time);
    }

    public void setTimeChangeListener(TimeChangeListener timeChangeListener) {
        this.timeChangeListener = timeChangeListener;
    }

    public interface TimeChangeListener {
        boolean isTimeAllowed(int user, long time);

        int getStepMinutes();
    }
}
