/*
 * A settings screen with one switch that turns care reminders on or off. The choice is kept in the
 * "remind_switch" preference, and a missing preference counts as on. Whenever the state is shown,
 * either at view creation or after a tap, refreshSwitch updates the switch image and either
 * schedules the next upcoming drug reminder or cancels reminders. Each time the fragment stops, it
 * sends a broadcast.
 */
package com.evrodor.dingbox.ui.setting;

import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.evrodor.dingbox.R;
import com.evrodor.dingbox.common.LocalConfig;
import com.evrodor.dingbox.data.bean.TimeDrug;
import com.evrodor.dingbox.data.db.BoxDBController;
import com.evrodor.dingbox.ui.base.BaseActivity;
import com.evrodor.dingbox.ui.base.BaseFragment;
import com.evrodor.dingbox.utils.DingCareUtils;

import java.util.List;

/**
 * 关怀提醒
 */
public class RemindSwitcherFragment extends BaseFragment {

  private ImageView backButton;
  private TextView titleView;
  private TextView tipText;
  private ImageView switchImage;
  /**
   * Copy of the "remind_switch" preference; refreshSwitch acts on whatever value this holds.
   */
  private boolean remindOn;

  public static RemindSwitcherFragment newInstance() {
    return new RemindSwitcherFragment();
  }

  @Override public int getLayoutId() {
    return R.layout.ding_fragment_remind_switcher;
  }

  @Override public void initViews(View view) {
    backButton = (ImageView) view.findViewById(R.id.iv_back);
    titleView = (TextView) view.findViewById(R.id.tv_title);
    switchImage = (ImageView) view.findViewById(R.id.frag_remind_iv);
    tipText = (TextView) view.findViewById(R.id.frag_remind_tv2);

    if (LocalConfig.getBooleanPref("remind_switch", true)) {
      remindOn = true;
    } else {
      remindOn = false;
    }
    // Because this runs on view creation, opening the screen with the switch on also schedules a
    // reminder again.
    refreshSwitch();
    titleView.setText(getString(R.string.ding_remind_notice));
    setListeners();
  }

  @Override public void initData() { }

  @Override public void onStop() {
    super.onStop();
    // Sent on every stop, whether or not the switch was changed.
    getActivity().sendBroadcast(new Intent("dingcare.intent.action.REMIND_SWITCHER"));
  }

  private void setListeners() {
    backButton.setOnClickListener(new View.OnClickListener() {
      @Override public void onClick(View v) {
        ((BaseActivity) getActivity()).goBack();
      }
    });
    switchImage.setOnClickListener(new View.OnClickListener() {
      @Override public void onClick(View v) {
        if (remindOn) {
          remindOn = false;
        } else {
          remindOn = true;
        }
        // The new value is saved before the reminder is scheduled or cancelled.
        LocalConfig.putBooleanPref("remind_switch", remindOn);
        refreshSwitch();
      }
    });
  }

  private void refreshSwitch() {
    if (remindOn) {
      switchImage.setImageResource(R.drawable.ding_voice_switch_open);
      // Schedule the next reminder; if the first one has already passed, use the second
      long time = -1;
      // -1 means nothing to schedule, and it stays -1 unless box info exists and the upcoming list
      // is non-empty.
      if (BoxDBController.getInstance(getActivity()).getBoxInfo() != null) {
        List<TimeDrug> timeDrugList = DingCareUtils.getUpcomingDrugs(getActivity());
        if (timeDrugList != null && !timeDrugList.isEmpty()) {
          time = DingCareUtils.parseTime(timeDrugList.get(0).getTime());
          // If the list holds one entry and its time has passed, time becomes -1 and nothing is
          // scheduled. If there are two or more entries, the second entry's time is used without
          // checking it against the clock.
          if (System.currentTimeMillis() > time) {
            if (timeDrugList.size() > 1) {
              time = DingCareUtils.parseTime(timeDrugList.get(1).getTime());
            } else {
              time = -1;
            }
          }
        }
      }
      if (time != -1) {
        DingCareUtils.scheduleRemind(getActivity(), time);
      }
    } else {
      switchImage.setImageResource(R.drawable.ding_voice_switch_closed);
      DingCareUtils.cancelRemind(getActivity());
    }
  }
}
