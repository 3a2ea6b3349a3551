/*
 * Bottom dialog that lets the user move each medicine inside one time point separately, in
 * 15-minute steps. setTimeItem stores the time point in the arguments, and refreshTimeList
 * deep-copies it and builds one row per plan; edits change only the copy. After each change the
 * copy is added to the listener's full list of time points and checked with
 * PlanAdjustTimeHelper.validateTimeItems. The result sets the error text and the submit button.
 * Submit passes the validated time points back through the listener, and cancel discards them.
 */
package com.evrodor.dingbox.ui.plan;

import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.evrodor.dingbox.R;
import com.evrodor.dingbox.common.baseWidget.TimeAdjustView;
import com.evrodor.dingbox.data.bean.MedPlan;
import com.evrodor.dingbox.data.bean.MedPlanTimeItem;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

/**
 * 同一时间点下各药物的服药时间调整
 */
public class AdjustTimeDialog extends DialogFragment implements View.OnClickListener {

    private TextView cancelButton;
    private TextView submitButton;
    private TextView wrongTipsView;
    private LinearLayout timeContainer;
    private ScrollView scrollView;
    private SimpleDateFormat timeFormat;
    /**
     * Working deep copy of the time point; each row writes its plan's new time here, and nothing
     * goes back to the caller until submit.
     */
    private MedPlanTimeItem timeItem;

    /**
     * Empty arguments so setTimeItem can store the item before the dialog is shown.
     */
    public AdjustTimeDialog() {
        Bundle args = new Bundle();
        setArguments(args);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
        return LayoutInflater.from(getContext()).inflate(R.layout.ding_dialog_adjust_time, container, false);
    }

    @Override
    public void onStart() {
        super.onStart();
        Dialog dialog = getDialog();
        if (dialog != null) {
            dialog.setCanceledOnTouchOutside(true);
            dialog.getWindow().setGravity(Gravity.BOTTOM);
            dialog.getWindow().setLayout(FrameLayout.LayoutParams.MATCH_PARENT,
                    FrameLayout.LayoutParams.WRAP_CONTENT);
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));
        }
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        timeFormat = new SimpleDateFormat("HH:mm");
        wrongTipsView = (TextView) view.findViewById(R.id.ding_wrong_tips);
        cancelButton = (TextView) view.findViewById(R.id.btnCancel);
        submitButton = (TextView) view.findViewById(R.id.btnSubmit);
        cancelButton.setOnClickListener(this);
        submitButton.setOnClickListener(this);
        timeContainer = (LinearLayout)view.findViewById(R.id.time_adjust_container);
        scrollView = (ScrollView) view.findViewById(R.id.scrollview);

        refreshTimeList();
    }

    /**
     * Can be called before the view exists; refreshTimeList then returns early, and onViewCreated
     * builds the rows from the stored argument.
     */
    public void setTimeItem(MedPlanTimeItem timeItem) {
        getArguments().putSerializable("medPlanItemKey", timeItem);
        refreshTimeList();
    }

    /**
     * An empty message hides the tip but keeps its space (INVISIBLE) and enables submit; any other
     * text shows it and disables submit.
     */
    public void showError(String message) {
        if (TextUtils.isEmpty(message)) {
            wrongTipsView.setVisibility(View.INVISIBLE);
            setSubmitEnabled(true);
        } else {
            wrongTipsView.setText(message);
            wrongTipsView.setVisibility(View.VISIBLE);
            setSubmitEnabled(false);
        }
    }

    private void refreshTimeList() {
        if (getView() == null) {
            return;
        }
        // Rebuilt from the argument each time, so any unsubmitted edits to an earlier copy are
        // dropped.
        timeItem = ((MedPlanTimeItem) getArguments().getSerializable("medPlanItemKey")).deepCopy();
        buildTimeItems();
        // Measured after layout; example: with a screen 1920 px high, content taller than 640 px
        // caps the scroll view at 640 px and scrolls the rest.
        timeContainer.post(new Runnable() {
            @Override
            public void run() {
                if (timeContainer.getMeasuredHeight() > getScreenHeight() / 3.0f) {
                    scrollView.getLayoutParams().height = (int) (getScreenHeight() / 3.0f);
                    scrollView.requestLayout();
                }
            }
        });
    }

    public void setSubmitEnabled(boolean enable) {
        submitButton.setEnabled(enable);
        submitButton.setTextColor(getResources().getColor(enable ?
                R.color.ding_textcolor_blue_style1
                : R.color.ding_textcolor_gray_style2));
    }

    private void buildTimeItems() {
        timeContainer.removeAllViews();
        if(timeItem.getPlans() == null || timeItem.getPlans().isEmpty()) {
            return;
        }
        for(int i = 0; i < timeItem.getPlans().size(); i++) {
            View planView = LayoutInflater.from(getContext()).inflate(R.layout
                    .ding_dialog_adjust_time_item, timeContainer, false);
            TextView medNameTextView = (TextView) planView.findViewById(R.id.med_name);
            TimeAdjustView timeAdjustView = (TimeAdjustView) planView.findViewById(R.id.adjust_time);

            medNameTextView.setText(timeItem.getPlans().get(i).getMedicineName());
            // The row index is passed as the position, so the callback knows which plan in
            // timeItem to update.
            timeAdjustView.setTime(timeItem.getPlans().get(i).getCurrentTimeMill(), i);

            timeAdjustView.setTimeChangeListener(new TimeAdjustView.TimeChangeListener() {
                @Override
                public int getStepMinutes() {
                    return 15;
                }

                @Override
                public boolean isTimeAllowed(int position, long currentStampMillis) {
                    // 时间更改后实时校验所有时间点，有冲突时显示错误提示
                    timeItem.getPlans().get(position).setCurrentTimeMill(currentStampMillis);
                    timeItem.getPlans().get(position).setCurrentTimeStr(timeFormat.format(new Date(currentStampMillis)));
                    ArrayList<MedPlanTimeItem> wholeTimeItems = listener.getTimeItems();
                    wholeTimeItems.add(timeItem);

                    adjustResult = PlanAdjustTimeHelper.validateTimeItems(wholeTimeItems);
                    showError(adjustResult.getMessage());
                    // Returns true even on conflict; the new time stays visible and the conflict
                    // is handled by showError disabling submit.
                    return true;
                }
            });
            timeContainer.addView(planView);
        }
    }

    private int getScreenHeight() {
        WindowManager wm = (WindowManager) getContext()
                .getSystemService(Context.WINDOW_SERVICE);
        return wm.getDefaultDisplay().getHeight();
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.btnCancel) {
            dismiss();
        } else if (v.getId() == R.id.btnSubmit) {
            // adjustResult is null until a time has changed, so submitting without any change just
            // closes the dialog.
            if (listener != null && adjustResult != null && adjustResult.getTimeItems() != null) {
                listener.setTimeItems(adjustResult.getTimeItems());
            }
            dismiss();
        }
    }

    public OnItemTimeChange listener;
    public void setOnItemTimeChangeListener(OnItemTimeChange listener) {
        this.listener = listener;
    }

    /**
     * Last validation result; its time items are what submit hands back to the listener.
     */
    private PlanAdjustTimeHelper.AdjustTimeResult adjustResult;

    /**
     * Implemented by the caller: getTimeItems supplies the other time points to check against, and
     * setTimeItems receives the adjusted list.
     */
    public interface OnItemTimeChange {
        void setTimeItems(ArrayList<MedPlanTimeItem> timeItems);
        ArrayList<MedPlanTimeItem> getTimeItems();
    }
}
