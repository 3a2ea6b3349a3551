/*
 * Drives the home screen's medication-plan view. It reads the stored box row and the upcoming dose
 * times, picks a timing state for the circle display, lists the next dose times, and shows or
 * hides a status card. After initViews has built the handler and runnable, initData or refreshPlan
 * calls updateTimeDrugs and then scheduleRefresh, so the view is redrawn every 20 seconds until
 * cancelRefresh runs. cancelRefresh runs from onDestroyView, when the box row is missing, or when
 * the plan is empty. findCurrentRecord can raise a forgotten-dose card and lock the countdown;
 * pull-to-refresh starts a record sync, and onResume reloads family notifications to toggle the
 * red dot.
 */
package com.evrodor.dingbox.ui.home;

import android.os.Handler;
import android.support.v7.widget.CardView;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.evrodor.dingbox.BoxManager;
import com.evrodor.dingbox.R;
import com.evrodor.dingbox.common.LocalConfig;
import com.evrodor.dingbox.common.Utils;
import com.evrodor.dingbox.common.baseWidget.FirstPageRefreshHeaderLayout;
import com.evrodor.dingbox.common.baseWidget.SwipeRefreshLayout;
import com.evrodor.dingbox.config.BoxConfig;
import com.evrodor.dingbox.data.api.DingFamilyApi;
import com.evrodor.dingbox.data.bean.BoxInfo;
import com.evrodor.dingbox.data.bean.MedPlan;
import com.evrodor.dingbox.data.bean.MedRecord;
import com.evrodor.dingbox.data.bean.TimeDrug;
import com.evrodor.dingbox.data.db.BoxDBController;
import com.evrodor.dingbox.data.db.DeviceInfoDBController;
import com.evrodor.dingbox.data.db.PlanDataHelper;
import com.evrodor.dingbox.data.db.RecordDBController;
import com.evrodor.dingbox.data.response.BaseResponse;
import com.evrodor.dingbox.data.response.ResFamilyNotifycation;
import com.evrodor.dingbox.net.retrofit.AuthRetrofitFactory;
import com.evrodor.dingbox.net.task.BaseSubscriber;
import com.evrodor.dingbox.processer.SyncRecordProcesser;
import com.evrodor.dingbox.ui.BoxHomeActivity;
import com.evrodor.dingbox.ui.base.BaseFragment;
import com.evrodor.dingbox.ui.plan.DrugPlanActivity;
import com.evrodor.dingbox.utils.DingCareUtils;
import com.evrodor.dingbox.utils.IntentUtils;

import java.util.List;

import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

/**
 * @Description 展示首页的UI逻辑
 */

public class HomeViewPlanFragment extends BaseFragment
    implements BoxHomeActivity.StatusCallBack {

  private static final String TAG = "HomeViewPlanFragment";
  /**
   * Circle background for every state except state 3, which uses the red one below.
   */
  private static final int blueCircleBgRes = R.drawable.ding_home_timecircle_blue_bg;
  private static final int redCircleBgRes = R.drawable.ding_home_timecircle_red_bg;
  /**
   * All view fields are assigned in initViews, and the update methods read them, so those methods
   * must not run before initViews.
   */
  private RelativeLayout planContainer;
  private ImageView alertImage;
  private LinearLayout timeMedLayout;
  private TextView hourNumber;
  private TextView hourNumberTag;
  private TextView minsNumber;
  private TextView minsNumberTag;
  private TextView timeMedTips;
  private LinearLayout warningLayout;
  private ImageView warningImage;
  private TextView warningText;
  private LinearLayout nextMedsLayout;
  private CardView statusCard;
  private TextView statusTips;
  private ImageView statusTagIcon;
  private TextView statusButton;
  private TextView statusSubTips;
  private SwipeRefreshLayout swipeRefreshLayout;
  /**
   * Created lazily by getFamilyApi and then reused for later calls.
   */
  private DingFamilyApi familyApi;
  private ImageView redPoint;
  private TextView titleText;
  private View backButton;

  /**
   * Stays null until initViews runs; scheduleRefresh and cancelRefresh check for this and do
   * nothing before then.
   */
  private Handler handler;
  private Runnable refreshRunnable;

  public HomeViewPlanFragment() {
  }

  public static HomeViewPlanFragment newInstance() {
    return new HomeViewPlanFragment();
  }

  @Override public int getLayoutId() {
    return R.layout.ding_activity_home_planview;
  }

  @Override
  public void initViews(View view) {

    titleText = (TextView) view.findViewById(R.id.tv_title);
    backButton = view.findViewById(R.id.iv_back);
    // With no provider, the title is the app name and the icon is hidden. With a provider, the
    // icon is shown only while that provider is enabled.
    if (BoxConfig.getProvider() == null) {
      titleText.setText(R.string.ding_name);
      backButton.setVisibility(View.GONE);
    } else {
      titleText.setText(R.string.ding_boxdefaultname);
      if (BoxConfig.getProvider().isEnabled()) {
        backButton.setVisibility(View.VISIBLE);
      } else {
        backButton.setVisibility(View.GONE);
      }
    }

    redPoint = (ImageView) view.findViewById(R.id.red_point);
    // The back view is reused as the entry to the user center, so its background is replaced with
    // the user icon.
    backButton.setBackgroundResource(R.drawable.ding_user_icon);
    backButton.setOnClickListener(new View.OnClickListener() {
      @Override public void onClick(View v) {
        IntentUtils.startUserCenter(getActivity());
      }
    });

    swipeRefreshLayout =
        (SwipeRefreshLayout) view.findViewById(
            R.id.ding_activity_home_planview_layout_swiperefreshlayout);

    swipeRefreshLayout.setRefreshHeader(new FirstPageRefreshHeaderLayout(getActivity()));
    swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
      @Override public void onRefresh() {
        // A sync starts only when the box service exists, is connected and the activity is not
        // already syncing. In every other case the spinner is stopped at once so it does not keep
        // spinning.
        if (BoxManager.getInstance(getActivity()).getService() != null
            && BoxManager.getInstance(getActivity()).getService().isConnected()
            && !((BoxHomeActivity) getActivity()).syncingRecord) {
          SyncRecordProcesser syncRecordProcesser =
              new SyncRecordProcesser(getActivity(), new SyncRecordProcesser.SyncRecordListener() {
                @Override public void onSyncSuccess() {
                  ((BoxHomeActivity) getActivity()).syncingRecord = false;
                  swipeRefreshLayout.setRefreshing(false);
                }

                // On failure only the spinner is stopped, and syncingRecord is not changed here.
                @Override public void onSyncFailed(int code, int errid) {
                  swipeRefreshLayout.setRefreshing(false);
                }
              });
          syncRecordProcesser.start();
        } else {
          swipeRefreshLayout.setRefreshing(false);
        }
      }
    });

    planContainer =
        (RelativeLayout) view.findViewById(
            R.id.ding_activity_home_planview_layout_container);
    // Tapping the plan circle opens the add-plan screen; the next-meds list below does the same.
    planContainer.setOnClickListener(new View.OnClickListener() {
      @Override public void onClick(View v) {
        DrugPlanActivity.startAdd(getActivity());
      }
    });
    alertImage =
        (ImageView) view.findViewById(R.id.ding_activity_home_planview_layout_alertimage);
    timeMedLayout =
        (LinearLayout) view.findViewById(
            R.id.ding_activity_home_planview_layout_timemedlayout);
    timeMedTips =
        (TextView) view.findViewById(
            R.id.ding_activity_home_planview_layout_timemedlayout_tips);
    hourNumber =
        (TextView) view.findViewById(
            R.id.ding_activity_home_planview_layout_timemedlayout_hournumber);
    minsNumber =
        (TextView) view.findViewById(
            R.id.ding_activity_home_planview_layout_timemedlayout_minsnumber);
    hourNumberTag =
        (TextView) view.findViewById(
            R.id.ding_activity_home_planview_layout_timemedlayout_hournumbertag);
    minsNumberTag =
        (TextView) view.findViewById(
            R.id.ding_activity_home_planview_layout_timemedlayout_minsnumbertag);
    warningLayout =
        (LinearLayout) view.findViewById(
            R.id.ding_activity_home_planview_layout_warninglayout);
    warningImage =
        (ImageView) view.findViewById(
            R.id.ding_activity_home_planview_layout_warninglayout_imagetips);
    warningText =
        (TextView) view.findViewById(
            R.id.ding_activity_home_planview_layout_warninglayout_texttips);
    nextMedsLayout =
        (LinearLayout) view.findViewById(R.id.ding_activity_home_planview_layout_nextmeds);
    nextMedsLayout.setOnClickListener(new View.OnClickListener() {
      @Override public void onClick(View v) {
        DrugPlanActivity.startAdd(getActivity());
      }
    });
    statusCard = (CardView) view.findViewById(R.id.ding_activity_home_statuslayout);
    statusTips = (TextView) view.findViewById(R.id.ding_activity_home_statuslayout_tips);
    statusSubTips =
        (TextView) view.findViewById(R.id.ding_activity_home_statuslayout_subTips);
    statusTagIcon = (ImageView) view.findViewById(R.id.ding_activity_home_statuslayout_tagicon);
    statusButton = (TextView) view.findViewById(R.id.ding_activity_home_statuslayout_button);
    view.findViewById(R.id.tv_next_container).setOnClickListener(new View.OnClickListener() {
      @Override public void onClick(View v) {
        // isFastClick filters rapid repeat taps so the dialog is not opened twice.
        if (!Utils.isFastClick()) {
          HomeSettingDialog setDialog = HomeSettingDialog.newInstance(true, true, "home");
          setDialog.show(getActivity().getSupportFragmentManager());
        }
      }
    });

    // The no-argument Handler binds to the Looper of the thread running initViews, so
    // refreshRunnable runs there too. This matters because updateTimeDrugs touches views.
    handler = new Handler();
    // Redraws the plan and then re-posts itself, which forms the 20-second refresh loop.
    refreshRunnable = new Runnable() {
      @Override public void run() {
        updateTimeDrugs();
        scheduleRefresh();
      }
    };
  }

  @Override public void onResume() {
    super.onResume();
    // The red dot is re-checked on every resume, not just once.
    loadFamilyNotify();
  }

  @Override public void initData() {
    // With a box row, the device info is looked up by the box address and attached before the loop
    // starts. Without one, any pending refresh is dropped.
    BoxInfo boxInfo = BoxDBController.getInstance(getActivity()).getBoxInfo();
    if (boxInfo != null) {
      boxInfo.setExtraInfo(
          DeviceInfoDBController.getInstance(getActivity()).findByHwid(boxInfo.getBoxAddress()));
      updateTimeDrugs();
      scheduleRefresh();
    } else {
      cancelRefresh();
    }
  }

  /**
   * Public entry point that redraws now and restarts the 20-second timer from this moment.
   */
  public void refreshPlan() {
    updateTimeDrugs();
    scheduleRefresh();
  }

  @Override public void onDestroyView() {
    super.onDestroyView();
    // Stopping the loop here keeps the runnable from touching views after they are destroyed.
    cancelRefresh();
  }

  private void scheduleRefresh() {
    if (handler != null) {
      // Removing before posting keeps at most one pending run. For example, two calls one second
      // apart leave a single run 20 s after the second call.
      handler.removeCallbacks(refreshRunnable);
      handler.postDelayed(refreshRunnable, 20 * 1000);
    }
  }

  public void cancelRefresh() {
    if (handler != null) {
      handler.removeCallbacks(refreshRunnable);
    }
  }

  /**
   * Returns early while the activity has paused plan updates. With a box row, it loads the
   * upcoming time slots, drops the first one if the current record already covers it, then redraws
   * the status view and the next-meds list. An empty result wipes the plan through clearPlanData;
   * a missing box row only stops the loop.
   */
  public void updateTimeDrugs() {
    BoxHomeActivity homeActivity = (BoxHomeActivity) getActivity();
    if (homeActivity.isPlanUpdatePaused()) {
      return;
    }
    BoxInfo boxInfo = BoxDBController.getInstance(getActivity()).getBoxInfo();
    if (boxInfo != null) {
      List<TimeDrug> planList = DingCareUtils.getUpcomingDrugs(getActivity());
      if (planList != null && !planList.isEmpty()) {
        // findCurrentRecord also shows or hides the forgotten-dose card as a side effect, so it
        // runs on every refresh.
        MedRecord curRecord = findCurrentRecord();
        if (curRecord != null) {
          TimeDrug curDrug = planList.get(0);
          // The first slot is dropped when the current record already belongs to it, so the view
          // moves on to the following slot.
          if (containsRecordPlan(curDrug, curRecord)) {
            planList.remove(0);
          }
        }
        if (!planList.isEmpty()) {
          // A non-null current record passes true, which forces status 5 and the plain countdown.
          updateStatusView(planList, curRecord != null);
          fillNextMeds(planList);
          long remindTime = -1;
          // A local reminder is set only when the remind switch is on (default true) and no
          // remind_time string is stored. It uses the first slot, or the second one if the first
          // is already past, or -1 if no second slot exists. Example: slots at 08:00 and 12:00,
          // now 08:05, gives a reminder at 12:00.
          if (LocalConfig.getBooleanPref("remind_switch", true) && TextUtils.isEmpty(
              LocalConfig.getStringPref("remind_time"))) {
            if (planList != null && !planList.isEmpty()) {
              remindTime = DingCareUtils.parseTime(planList.get(0).getTime());
              if (System.currentTimeMillis() > remindTime) {
                if (planList.size() > 1) remindTime = DingCareUtils.parseTime(planList.get(1).getTime());
                else remindTime = -1;
              }
            }
          }
          // -1 means there is nothing to schedule.
          if (remindTime != -1) DingCareUtils.scheduleRemind(getActivity(), remindTime);
        } else {
          clearPlanData();
        }
      } else {
        clearPlanData();
      }
    } else {
      cancelRefresh();
    }
  }

  /**
   * Destructive path: it clears the stored plans and deletes every record, switches the activity
   * to the no-plan screen and stops the loop.
   */
  private void clearPlanData() {
    PlanDataHelper.clearPlans(getActivity());
    RecordDBController.getInstance(getActivity()).deleteAllRecords();
    ((BoxHomeActivity) getActivity()).showNoPlanFragment();
    cancelRefresh();
  }

  /**
   * Linear scan that returns true at the first plan whose mplanItemId matches the record. A null
   * or empty plan list gives false.
   */
  private boolean containsRecordPlan(TimeDrug curDrug, MedRecord curRecord) {
    boolean contains = false;
    if (curDrug.getPlans() != null && !curDrug.getPlans().isEmpty()) {
      for (MedPlan plan : curDrug.getPlans()) {
        if (plan.getMplanItemId() == curRecord.getMplanItemId()) {
          contains = true;
          break;
        }
      }
    }
    return contains;
  }

  /**
   * Precondition: a box row exists. Returns null when there are no unfinished records. Returns the
   * head record when its status is non-zero, otherwise null.
   */
  private MedRecord findCurrentRecord() {
    // boxInfo is not null-checked here; updateTimeDrugs only calls this method after confirming a
    // box row exists.
    BoxInfo boxInfo = BoxDBController.getInstance(getActivity()).getBoxInfo();
    String lastAddress = boxInfo.getAddressWithoutColons();
    List<MedRecord> unFinishedRecords =
        RecordDBController.getInstance(getActivity()).getRecentUnfinishedRecords(lastAddress);
    if (unFinishedRecords.isEmpty()) {
      return null;
    }
    MedRecord firstRecord = unFinishedRecords.get(0);
    // Forgotten-dose handling applies only when the record just before the first unfinished one is
    // STATUS_FORGET.
    MedRecord lastRecord =
        RecordDBController.getInstance(getActivity()).getPreviousRecord(firstRecord, lastAddress);
    if (lastRecord != null && lastRecord.getMedicationStatus() == MedRecord.STATUS_FORGET) {
      // The cut-off time is the first record's time when its status is STATUS_UNKNOW, otherwise
      // the second unfinished record's time. It stays 0 when only one record exists, which makes
      // the time test below fail.
      long tadayOutRange = 0;
      if (firstRecord.getMedicationStatus() == MedRecord.STATUS_UNKNOW) {
        tadayOutRange = Utils.parseTimeMillis(firstRecord.getMedicationTime());
      } else {
        if (unFinishedRecords.size() > 1) {
          tadayOutRange = Utils.parseTimeMillis(unFinishedRecords.get(1).getMedicationTime());
        }
      }
      // Per-record count of dismissals, written by recordForgetMed. The tip is allowed only while
      // this count is at most 5.
      int forgetMedExist = LocalConfig.getIntPref(
          "localconfig_forgetmed_key" + lastRecord.getId());
      // The tip needs the activity flag and more than 30 minutes left before the cut-off. Example:
      // with a cut-off of 12:00, the tip can show at 11:20, but at 11:40 the else branch hides the
      // card through updateStatus(4).
      if (((BoxHomeActivity) getActivity()).showForgetMedTip
          && System.currentTimeMillis() < tadayOutRange - 1000 * 60 * 30
          && forgetMedExist <= 5) {
        // Even when every condition passes, the card appears only while the box is connected;
        // otherwise nothing changes here.
        if (DingCareUtils.isBoxConnected(getActivity())) {
          final MedRecord lastForgetRecord = lastRecord;
          // Takes the text after the first space, so the time string is expected in "date time"
          // form. An empty time gives an empty prefix.
          String lastTime = TextUtils.isEmpty(lastForgetRecord.getMedicationTime()) ? ""
              : lastForgetRecord.getMedicationTime().split(" ")[1];
          ((BoxHomeActivity) getActivity()).setCurrentStatus(4);
          showStatus(lastTime + getString(R.string.ding_forgetmed), "", R.drawable.ding_icon_medouttime,
              R.drawable.ding_home_status_close_selecter, new View.OnClickListener() {
                @Override public void onClick(View v) {
                  recordForgetMed(lastForgetRecord);
                }
              });
        }
      } else {
        updateStatus(4);
      }
      if (firstRecord != null && firstRecord.getMedicationStatus() != MedRecord.STATUS_UNKNOW) {
        return firstRecord;
      }
    }

    // A record counts as current only when its status is not STATUS_UNKNOW; otherwise null is
    // returned.
    if (unFinishedRecords.get(0).getMedicationStatus() != MedRecord.STATUS_UNKNOW) {
      return unFinishedRecords.get(0);
    } else {
      return null;
    }
  }

  /**
   * The stored -1 is treated as "no count yet", so the first tap stores 1. Clearing
   * showForgetMedTip stops later refreshes from showing the tip again, and updateStatus(4) hides
   * the card.
   */
  private void recordForgetMed(MedRecord lastForgetRecord) {
    int forgetMedExist =
        LocalConfig.getIntPref("localconfig_forgetmed_key" + lastForgetRecord.getId());
    if (forgetMedExist == -1) {
      forgetMedExist = 0;
    }
    forgetMedExist++;
    LocalConfig.putIntPref("localconfig_forgetmed_key" + lastForgetRecord.getId(),
        forgetMedExist);
    ((BoxHomeActivity) getActivity()).showForgetMedTip = false;
    updateStatus(4);
  }

  /**
   * The state comes from getPlanState on the first slot. Forcing 5 when shouldLock is true sends
   * control to the final countdown branch, so states 1–3 never show while a record is current.
   */
  private void updateStatusView(List<TimeDrug> planList, boolean shouldLock) {
    if (planList == null || planList.isEmpty()) {
      return;
    }
    int status = getPlanState(planList);
    if (shouldLock) {
      status = 5;
    }
    if (status == 1) {
      // A negative minute part means the slot is already past, so the method returns and leaves
      // the views unchanged.
      int[] offsetTime = getRemainingTime(planList);
      if (offsetTime[1] < 0) {
        return;
      }
      alertImage.setVisibility(View.VISIBLE);
      alertImage.setImageResource(R.drawable.ding_alert_medtime);
      planContainer.setBackgroundResource(blueCircleBgRes);
      // The hour digits are hidden under one hour. For example, 45 minutes gives {0, 45}, and only
      // the minutes are shown.
      if (offsetTime[0] <= 0) {
        hourNumber.setVisibility(View.GONE);
        hourNumberTag.setVisibility(View.GONE);
      } else {
        hourNumber.setVisibility(View.VISIBLE);
        hourNumberTag.setVisibility(View.VISIBLE);
      }
      hourNumber.setText(String.valueOf(offsetTime[0]));
      if (offsetTime[1] > 0) {
        minsNumber.setText(String.valueOf(offsetTime[1]));
      }
      warningLayout.setVisibility(View.GONE);
      timeMedTips.setText(getString(R.string.ding_medtips_now));
      timeMedLayout.setVisibility(View.VISIBLE);
    } else if (status == 2) {
      alertImage.setVisibility(View.VISIBLE);
      alertImage.setImageResource(R.drawable.ding_alert_medtime);
      planContainer.setBackgroundResource(blueCircleBgRes);
      warningLayout.setVisibility(View.VISIBLE);
      warningImage.setImageResource(R.drawable.ding_status_medtime);
      warningText.setText(R.string.ding_status_medtime);
      timeMedLayout.setVisibility(View.GONE);
    } else if (status == 3) {
      alertImage.setVisibility(View.VISIBLE);
      alertImage.setImageResource(R.drawable.ding_alert_outmedtime);
      planContainer.setBackgroundResource(redCircleBgRes);
      warningImage.setImageResource(R.drawable.ding_status_outmedtime);
      // Only status 3 reaches here, which means shouldLock is false, so getRemainingMinutes leaves
      // the list intact. Example: slot at 08:00, now 08:15, appends 15.
      String uptips = getString(R.string.ding_status_outmedtime);
      String extversion =
          getString(R.string.ding_status_outmedtimehint, getRemainingMinutes(planList,
              shouldLock));
      uptips += extversion;
      warningText.setText(uptips);
      timeMedLayout.setVisibility(View.GONE);
      warningLayout.setVisibility(View.VISIBLE);
    } else {
      // Status 4, which is outside every window, and locked status 5 both show the next-dose
      // countdown without the alert icon.
      int[] offsetTime = getRemainingTime(planList);
      if (offsetTime[1] < 0) {
        return;
      }
      alertImage.setVisibility(View.GONE);
      planContainer.setBackgroundResource(blueCircleBgRes);
      if (offsetTime[0] <= 0) {
        hourNumber.setVisibility(View.GONE);
        hourNumberTag.setVisibility(View.GONE);
      } else {
        hourNumber.setVisibility(View.VISIBLE);
        hourNumberTag.setVisibility(View.VISIBLE);
      }
      hourNumber.setText(String.valueOf(offsetTime[0]));
      minsNumber.setText(String.valueOf(offsetTime[1]));

      warningLayout.setVisibility(View.GONE);
      timeMedTips.setText(getString(R.string.ding_medtips_next_time));

      timeMedLayout.setVisibility(View.VISIBLE);
    }
  }

  /**
   * Takes the first three time slots and inflates one row per non-null plan in each, so more than
   * three rows can appear. Rows of the first slot are blue with a visible marker; later rows are
   * grey with the marker invisible, which keeps the same spacing.
   */
  private void fillNextMeds(List<TimeDrug> mPlanList) {
    int size = mPlanList.size() > 3 ? 3 : mPlanList.size();
    // subList is a view backed by mPlanList; nothing here changes the list's size.
    List<TimeDrug> planList = mPlanList.subList(0, size);
    View item;
    nextMedsLayout.removeAllViews();
    for (int i = 0; i < planList.size(); i++) {
      TimeDrug drug = planList.get(i);
      for (MedPlan plan : drug.getPlans()) {
        if (plan != null) {
          item = LayoutInflater.from(getActivity())
              .inflate(R.layout.ding_home_medlist_itemlayout, null);
          View targetView = item.findViewById(R.id.ding_home_medlist_itemlayout_targetview);
          TextView medName = (TextView) item.findViewById(R.id.ding_home_medlist_itemlayout_name);
          TextView medCount =
              (TextView) item.findViewById(R.id.ding_home_medlist_itemlayout_count);
          TextView medSpc = (TextView) item.findViewById(R.id.ding_home_medlist_itemlayout_spc);
          TextView medTime = (TextView) item.findViewById(R.id.ding_home_medlist_itemlayout_time);
          medName.setText(plan.getMedicineName());
          // The doubled-dose text is used only when this slot's time equals the plan's start time
          // and the plan's firstDouble flag is FIRSTDOUBLE_YES.
          if (TextUtils.equals(drug.getTime(), plan.getMdctStartTime()) && plan.getFirstDouble() == MedPlan.FIRSTDOUBLE_YES) {
            medCount.setText(plan.getDoseText(true));
          } else {
            medCount.setText(plan.getDoseText(false));
          }
          String _spc = plan.getFastingDescription(getActivity());
          if (TextUtils.isEmpty(_spc)) {
            medSpc.setVisibility(View.GONE);
          } else {
            medSpc.setText(_spc);
            medSpc.setVisibility(View.VISIBLE);
          }
          // Shows the text after the first space of the slot's "date time" string.
          medTime.setText(drug.getTime().split(" ")[1]);
          if (i == 0) {
            targetView.setBackgroundColor(getResources().getColor(R.color.ding_blue));
            targetView.setVisibility(View.VISIBLE);
            medName.setTextColor(getResources().getColor(R.color.ding_blue));
            medCount.setTextColor(getResources().getColor(R.color.ding_blue));
            medTime.setTextColor(getResources().getColor(R.color.ding_blue));
            medSpc.setTextColor(getResources().getColor(R.color.ding_blue));
          } else {
            targetView.setBackgroundColor(getResources().getColor(R.color.ding_blue));
            targetView.setVisibility(View.INVISIBLE);
            medName.setTextColor(getResources().getColor(R.color.ding_textcolor_gray_style1));
            medCount.setTextColor(getResources().getColor(R.color.ding_textcolor_gray_style1));
            medTime.setTextColor(getResources().getColor(R.color.ding_textcolor_gray_style1));
            medSpc.setTextColor(getResources().getColor(R.color.ding_textcolor_gray_style1));
          }
          nextMedsLayout.addView(item);
        }
      }
    }
  }

  /**
   * Returns {hours, minutes} from now until the first slot, truncated toward zero. Example: 95.5
   * minutes ahead gives 95, which is {1, 35}; 5 minutes past gives {0, -5}. A negative minute part
   * is logged here, and callers treat it as "already past". An empty list gives {0, 0}.
   */
  private int[] getRemainingTime(List<TimeDrug> planList) {
    int[] offsetTime = new int[] { 0, 0 };
    if (!planList.isEmpty()) {
      TimeDrug curDrug = planList.get(0);
      long timeout = Utils.parseTimeMillis(curDrug.getTime()) - System.currentTimeMillis();

      int forTime = (int) (timeout / 1000f / 60f);
      offsetTime[0] = forTime / 60;
      offsetTime[1] = forTime % 60;
      if (offsetTime[1] < 0) {
        String curTime = Utils.formatTime(System.currentTimeMillis());
        Log.d(TAG, "getOffsetTime: ---------------------------------------------");
        Log.d(TAG, "=========getOffsetTime: " + curDrug.getTime() + "--" + curTime);
        Log.d(TAG, "getOffsetTime: ---------------------------------------------");
      }
    }
    return offsetTime;
  }

  /**
   * When shouldRemove is true, this removes the first slot from the caller's own list. It returns
   * only the absolute minute part and drops the hours. Example: 75 minutes late gives -75, which
   * is -1 h and -15 min, so the result is 15.
   */
  private int getRemainingMinutes(List<TimeDrug> planList, boolean shouldRemove) {
    int[] offsetTime = new int[] { 0, 0 };
    if (shouldRemove) {
      planList.remove(0);
    }
    if (!planList.isEmpty()) {
      TimeDrug curDrug = planList.get(0);
      long timeout = Utils.parseTimeMillis(curDrug.getTime()) - System.currentTimeMillis();

      int forTime = (int) (timeout / 1000f / 60f);
      offsetTime[0] = forTime / 60;
      offsetTime[1] = forTime % 60;
    }
    return Math.abs(offsetTime[1]);
  }

  /**
   * Windows are measured around the first slot time T: 1 for (T−30m, T−10m), 2 for (T−10m, T+10m),
   * 3 for (T+10m, T+30m), and 4 otherwise. The bounds are strict, so the exact instants T−30m,
   * T−10m and T+10m fall to 4. Example with T = 12:00: 11:45 gives 1, 12:05 gives 2, 12:20 gives
   * 3, 13:00 gives 4.
   */
  private int getPlanState(List<TimeDrug> planList) {
    long curTime = System.currentTimeMillis();
    TimeDrug curDrug = planList.get(0);
    long times = Utils.parseTimeMillis(curDrug.getTime());
    long in10Minutes = times - 10 * 60 * 1000;
    long out10Minutes = times + 10 * 60 * 1000;
    if (curTime > times - 30 * 60 * 1000 && curTime < in10Minutes) {
      return 1;
    } else if (curTime > in10Minutes && curTime < out10Minutes) {
      return 2;
    } else if (curTime > out10Minutes && curTime < times + 30 * 60 * 1000) {
      return 3;
    }
    return 4;
  }

  @Override
  public void showStatus(String title, String timeHint, int iconRes, int buttonRes,
      View.OnClickListener listener) {
    statusTips.setText(title);
    statusTagIcon.setImageResource(iconRes);
    // A buttonRes of -1 means no button. INVISIBLE rather than GONE keeps the card's layout
    // stable.
    if (buttonRes != -1) {
      statusButton.setVisibility(View.VISIBLE);
      BoxHomeActivity.showStatusButton(statusButton, buttonRes);
      statusButton.setOnClickListener(listener);
    } else {
      statusButton.setVisibility(View.INVISIBLE);
    }
    statusCard.setVisibility(View.VISIBLE);
    // An empty time hint removes the sub-tip line entirely.
    if (TextUtils.isEmpty(timeHint)) {
      statusSubTips.setVisibility(View.GONE);
    } else {
      statusSubTips.setVisibility(View.VISIBLE);
      statusSubTips.setText(timeHint);
    }
  }

  @Override
  public void updateStatus(final int status) {
    // Posting to the UI thread lets background callers use this method. The card is hidden only
    // when the activity's current status still equals the given one, so a caller closes only the
    // card that status set.
    getActivity().runOnUiThread(new Runnable() {
      @Override
      public void run() {
        if (((BoxHomeActivity) getActivity()).getCurrentStatus() == status) {
          statusCard.setVisibility(View.GONE);
        }
      }
    });
  }

  public void loadFamilyNotify() {
    // The request runs on the io scheduler and results arrive on the main thread, where the red
    // dot is changed.
    getFamilyApi().getNotifications()
        .subscribeOn(Schedulers.io())
        .observeOn(AndroidSchedulers.mainThread())
        .subscribe(new BaseSubscriber() {

          @SuppressWarnings({ "unchecked", "rawtypes" })
          @Override public void onNext(Object response) {
            BaseResponse<ResFamilyNotifycation> res =
                (BaseResponse<ResFamilyNotifycation>) response;
            handleNotifyResponse(res);
          }

          @Override public void onFinish() {

          }

          @Override public void onError(Throwable e) {
            super.onError(e);
            redPoint.setVisibility(View.GONE);
          }

          public void handleNotifyResponse(BaseResponse<ResFamilyNotifycation> res) {
            // The dot shows only when the call succeeds and the returned data has notifications
            // enabled; any other result, and any error, hides it.
            if (res.isSuccess() && res.getData().isNotificationEnabled()) {
              redPoint.setVisibility(View.VISIBLE);
            } else {
              redPoint.setVisibility(View.GONE);
            }
          }
        });
  }

  /**
   * Built once with the application context and cached in familyApi for later calls.
   */
  private DingFamilyApi getFamilyApi() {
    if (familyApi == null) {
      familyApi = new AuthRetrofitFactory(
          getActivity().getApplicationContext()).createRetrofit()
          .create(DingFamilyApi.class);
    }
    return familyApi;
  }
}
