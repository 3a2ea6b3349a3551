/*
 * Bottom dialog that moves every medicine of one time point together, using an hour wheel and a
 * quarter-hour minute wheel. setTimeItem stores the time point in the arguments, and refreshWheels
 * deep-copies it, sets the wheels from its "HH:mm" label and installs their listeners. On each
 * wheel change the listener builds a time from both wheels and writes it into every plan of the
 * copy. It then adds the copy to the listener's time points, validates them with
 * PlanAdjustTimeHelper, and shows the error and submit state. On submit, a new label that matches
 * an existing time point asks the user to confirm taking both together; otherwise the validated
 * items go straight back through the listener.
 */
package com.evrodor.dingbox.ui.plan;

import android.app.Dialog;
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
import android.widget.FrameLayout;
import android.widget.TextView;

import com.evrodor.dingbox.R;
import com.evrodor.dingbox.common.baseWidget.WheelView.ArrayWheelAdapter;
import com.evrodor.dingbox.common.baseWidget.WheelView.OnItemSelectedListener;
import com.evrodor.dingbox.common.baseWidget.WheelView.WheelView;
import com.evrodor.dingbox.data.bean.MedPlan;
import com.evrodor.dingbox.data.bean.MedPlanTimeItem;
import com.evrodor.dingbox.ui.base.BaseDialogFragment;
import com.evrodor.dingbox.ui.dialog.DingAlertDialog;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;

/**
 * 药物组时间调整
 */
public class AdjustTogetherTimeDialog extends DialogFragment implements View.OnClickListener {

    private TextView cancelButton;
    private TextView submitButton;
    private TextView wrongTipsView;
    /**
     * Wheel labels; index i here matches index i in hourValues, and the same holds for the minute
     * lists, so labels and numbers share positions.
     */
    public ArrayList<String> hourOptions = new ArrayList<>(Arrays.asList("00", "01", "02", "03", "04", "05", "06", "07",
            "08", "09", "10", "11", "12", "13", "14", "15", "16", "17", "18", "19", "20", "21", "22", "23"));
    /**
     * Only quarter hours can be chosen, so a group time always lands on 00, 15, 30 or 45 minutes.
     */
    public ArrayList<String> minuteOptions = new ArrayList<>(Arrays.asList("00", "15", "30", "45"));
    public ArrayList<Integer> minuteValues = new ArrayList<>(Arrays.asList(0, 15, 30, 45));
    public ArrayList<Integer> hourValues = new ArrayList<>(Arrays.asList(0, 1, 2, 3, 4, 5, 6, 7,
            8, 9, 10, 11, 12, 13, 14, 15, 16, 17, 18, 19, 20, 21, 22, 23));
    private WheelView hourWheel;
    private WheelView minuteWheel;

    private SimpleDateFormat timeFormat;
    /**
     * Working deep copy of the time point being moved; applyTime updates it, and only submit sends
     * the result out.
     */
    private MedPlanTimeItem timeItem;

    public AdjustTogetherTimeDialog() {
        Bundle args = new Bundle();
        setArguments(args);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
        return LayoutInflater.from(getContext()).inflate(R.layout.ding_dialog_adjust_together_time, container, false);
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
        cancelButton = (TextView) view.findViewById(R.id.btnCancel);
        submitButton = (TextView) view.findViewById(R.id.btnSubmit);
        hourWheel = (WheelView) view.findViewById(R.id.wheel_view_hour);
        minuteWheel = (WheelView) view.findViewById(R.id.wheel_view_minute);
        wrongTipsView = (TextView) view.findViewById(R.id.ding_wrong_tips);
        hourWheel.setAdapter(new ArrayWheelAdapter<String>(hourOptions));
        minuteWheel.setAdapter(new ArrayWheelAdapter<String>(minuteOptions));
        cancelButton.setOnClickListener(this);
        submitButton.setOnClickListener(this);

        timeFormat = new SimpleDateFormat("HH:mm");

        refreshWheels();
    }

    /**
     * Listeners are cleared before the view goes away so the wheels cannot call back into a dialog
     * whose views are gone.
     */
    @Override
    public void onDestroyView() {
        hourWheel.setOnItemSelectedListener(null);
        minuteWheel.setOnItemSelectedListener(null);
        super.onDestroyView();
    }

    private void refreshWheels() {
        if (getView() == null) {
            return;
        }
        // Rebuilt from the argument each time, so unsubmitted changes to an earlier copy are
        // dropped.
        timeItem = ((MedPlanTimeItem) getArguments().getSerializable("medPlanItemKey")).deepCopy();
        if (timeItem != null) {
            // Example: label "08:30" splits into 8 and 30, which map to hour index 8 and minute
            // index 2 via the value lists.
            String[] time = timeItem.getLabel().split(":");
            // 设置时间选择Wheel当前值
            hourWheel.setCurrentItem(hourValues.indexOf(Integer.valueOf(time[0])));
            minuteWheel.setCurrentItem(minuteValues.indexOf(Integer.valueOf(time[1])));
            // 不循环
            hourWheel.setCyclic(false);
            minuteWheel.setCyclic(false);
            hourWheel.setOnItemSelectedListener(new OnItemSelectedListener() {
                @Override
                public void onItemSelected(int index) {
                    // 小时
                    String hours = hourOptions.get(index) + ":"
                            + minuteOptions.get(minuteWheel.getCurrentItem());
                    Date date = null;
                    try {
                        date = timeFormat.parse(hours);
                    } catch (ParseException e) {
                        e.printStackTrace();
                    }
                    // Parsing a fixed "HH:mm" text from the option lists is expected to succeed;
                    // the resulting millis carry only the time of day.
                    applyTime(date.getTime());
                    ArrayList<MedPlanTimeItem> wholeTimeItems = listener.getTimeItems();
                    // The moved copy joins the other time points so validation can spot clashes
                    // between them.
                    wholeTimeItems.add(timeItem);

                    adjustResult = PlanAdjustTimeHelper.validateTimeItems(wholeTimeItems);
                    showError(adjustResult.getMessage());
                }
            });
            minuteWheel.setOnItemSelectedListener(new OnItemSelectedListener() {
                @Override
                public void onItemSelected(int index) {
                    // 分钟
                    String minutes = hourOptions.get(hourWheel.getCurrentItem()) + ":" +
                            minuteOptions.get(index);
                    Date date = null;
                    try {
                        date = timeFormat.parse(minutes);
                    } catch (ParseException e) {
                        e.printStackTrace();
                    }
                    applyTime(date.getTime());
                    ArrayList<MedPlanTimeItem> wholeTimeItems = listener.getTimeItems();
                    wholeTimeItems.add(timeItem);

                    adjustResult = PlanAdjustTimeHelper.validateTimeItems(wholeTimeItems);
                    showError(adjustResult.getMessage());
                }
            });
        }
    }

    /**
     * Moves the whole group: every plan gets the same millis and HH:mm text, and the item's end
     * millis and label follow, so the label check in onClick sees the new time.
     */
    private void applyTime(long timeInMillis) {
        String timestamp = timeFormat.format(new Date(timeInMillis));
        for (MedPlan medPlan : timeItem.getPlans()) {
            medPlan.setCurrentTimeMill(timeInMillis);
            medPlan.setCurrentTimeStr(timestamp);
        }
        timeItem.setEndMillis(timeInMillis);
        timeItem.setLabel(timestamp);
    }

    /**
     * Can be called before the view exists; refreshWheels then returns early and runs again from
     * onViewCreated.
     */
    public void setTimeItem(MedPlanTimeItem timeItem) {
        getArguments().putSerializable("medPlanItemKey", timeItem);
        refreshWheels();
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.btnCancel) {
            dismiss();
        } else if (v.getId() == R.id.btnSubmit) {
            // The dialog closes first; a clash prompt, if needed, is shown as a separate dialog on
            // the activity.
            dismiss();
            // 调整后的时间与已有时间点重合时，弹窗确认是否一起吃
            boolean allowTogether = false;
            String label = timeItem.getLabel();

            // Compares labels only; example: moving a group from 08:00 to 12:00 when a 12:00 point
            // already exists sets allowTogether.
            for (MedPlanTimeItem item : listener.getTimeItems()) {
                if (item.getLabel().equals(label)) {
                    allowTogether = true;
                    break;
                }
            }

            if (allowTogether) {
                // 弹窗
                DingAlertDialog.createWithButtons(true, "您确定两顿药一起吃吗？",
                        "取消", "确定", new DingAlertDialog.DialogListener() {
                            @Override
                            public void onCancel(BaseDialogFragment dialog) {
                            }

                            @Override
                            public void onConfirm(BaseDialogFragment dialog) {
                                // Declining leaves the time points unchanged; only confirming
                                // passes the validated list back.
                                if (listener != null && adjustResult != null && adjustResult.getTimeItems() != null) {
                                    listener.setTimeItems(adjustResult.getTimeItems());
                                }
                                dialog.dismissSafely();
                            }
                        }).show(getActivity().getSupportFragmentManager());
            } else {
                // Without a wheel change adjustResult is null, so nothing is sent back.
                if (listener != null && adjustResult != null && adjustResult.getTimeItems() != null) {
                    listener.setTimeItems(adjustResult.getTimeItems());
                }
            }
        }
    }

    public OnItemTimeChange listener;

    public void setOnItemTimeChangeListener(OnItemTimeChange listener) {
        this.listener = listener;
    }

    public void setSubmitEnabled(boolean enable) {
        // Skipped once the fragment is detached, since the callbacks can still arrive then.
        if (isDetached()) {
            return;
        }
        submitButton.setEnabled(enable);
        submitButton.setTextColor(getResources().getColor(enable ?
                R.color.ding_textcolor_blue_style1
                : R.color.ding_textcolor_gray_style2));
    }

    public void showError(String message) {
        if (isDetached()) {
            return;
        }
        // An empty message hides the tip but keeps its space and enables submit; any text shows it
        // and disables submit.
        if (TextUtils.isEmpty(message)) {
            wrongTipsView.setVisibility(View.INVISIBLE);
            setSubmitEnabled(true);
        } else {
            wrongTipsView.setText(message);
            wrongTipsView.setVisibility(View.VISIBLE);
            setSubmitEnabled(false);
        }
    }

    private PlanAdjustTimeHelper.AdjustTimeResult adjustResult;

    /**
     * Implemented by the caller: getTimeItems provides the other time points for validation and
     * the clash check, and setTimeItems takes the adjusted list.
     */
    public interface OnItemTimeChange {
        void setTimeItems(ArrayList<MedPlanTimeItem> timeItems);

        ArrayList<MedPlanTimeItem> getTimeItems();
    }
}
