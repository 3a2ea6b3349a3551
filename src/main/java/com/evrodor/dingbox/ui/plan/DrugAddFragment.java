/*
 * Edits one medication plan, either a new one or one taken from a list, and hands the updated list
 * to AddOrEditDrugListFragment. All input state lives in the arguments bundle under "isAdd",
 * "index", "medplan", "medPlans" and "originMedPlan". Every setter, the search result and the
 * custom sub-screens write the plan back there and call initData, which rereads the bundle and
 * redraws. Submit rejects a repeated medicine, builds the full list with each plan's action,
 * fetches recommended times when the edited plan has none, and pops the screen. Back compares the
 * plan with a snapshot and asks before discarding changes.
 */
package com.evrodor.dingbox.ui.plan;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.evrodor.dingbox.R;
import com.evrodor.dingbox.common.NetUtil;
import com.evrodor.dingbox.common.baseWidget.AudioRecordButton;
import com.evrodor.dingbox.data.api.DingPlanApi;
import com.evrodor.dingbox.data.bean.BoxAudio;
import com.evrodor.dingbox.data.bean.MedPlan;
import com.evrodor.dingbox.data.bean.MedPlanGetActionHelper;
import com.evrodor.dingbox.data.bean.Medicine;
import com.evrodor.dingbox.data.request.ReqMedRecommendTime;
import com.evrodor.dingbox.data.response.BaseResponse;
import com.evrodor.dingbox.data.response.ResMedUnits;
import com.evrodor.dingbox.net.retrofit.AuthRetrofitFactory;
import com.evrodor.dingbox.net.task.NetErrorSubscriber;
import com.evrodor.dingbox.ui.base.BaseDialogFragment;
import com.evrodor.dingbox.ui.base.BaseFragment;
import com.evrodor.dingbox.ui.dialog.DingAlertDialog;
import com.evrodor.dingbox.ui.dialog.DingConfirmDialog;
import com.evrodor.dingbox.ui.dialog.DingProgressTipsDialog;
import com.evrodor.dingbox.ui.dialog.DingToast;
import com.evrodor.dingbox.ui.search.SearchActivity;

import java.util.ArrayList;
import java.util.List;

import rx.Observable;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public class DrugAddFragment extends BaseFragment implements View.OnClickListener {
  
  private ImageView backButton;
  private TextView titleView;
  private TextView medNameView;
  private TextView medNumView;
  private TextView medUnitView;
  private TextView medRateView;
  private TextView medDatesView;
  private AudioRecordButton audioButton;
  private Button okButton;

  /**
   * Position of the edited plan in medPlans; it is -1 in add mode, where it is not used.
   */
  private int index;
  private boolean addMode;
  /**
   * Plan being edited, reread from the arguments on each initData.
   */
  private MedPlan medPlan;
  /**
   * Voice file for the plan; it is kept across initData calls, so it is looked up or created only
   * while it is still null.
   */
  private BoxAudio boxAudio;
  /**
   * Snapshot that handleBack compares against to decide whether to ask before discarding.
   */
  private MedPlan originMedPlan;

  private PickDrugNumDialog numDialog;
  private PickDrugFrequencyDialog frequencyDialog;
  private PickDrugDaysDialog daysDialog;
  /**
   * Dose units from the server; they stay null until a load succeeds, and while null the unit
   * click loads them itself.
   */
  private ArrayList<String> units;
  private PickDrugUnitDialog unitDialog;
  private ArrayList<MedPlan> medPlans;
  /**
   * medPlans without the edited entry, used for the duplicate check, voice id allocation and
   * deciding whether back ends the activity.
   */
  private ArrayList<MedPlan> otherMedPlans;
  
  private MedPlanGetActionHelper actionHelper;
  private DingProgressTipsDialog progressDialog;
  private DingProgressTipsDialog unitProgressDialog;
  private DingPlanApi planApi;
  /**
   * Only the recommended-times request is kept, so onDestroy can cancel it.
   */
  private Subscription subscription;
  
  public DrugAddFragment() {
    // An empty bundle set up front lets the start and set methods write into getArguments() before
    // the fragment is shown.
    setArguments(new Bundle());
  }
  
  /**
   * 编辑用药
   */
  public void startEdit(ArrayList<MedPlan> medPlans, MedPlan plan, int planIndex) {
    // The values go into the bundle first; initData returns at once while no view exists, so a
    // later call shows them.
    Bundle bundle = getArguments();
    bundle.putBoolean("isAdd", false);
    bundle.putInt("index", planIndex);
    bundle.putSerializable("medplan", plan);
    bundle.putSerializable("medPlans", medPlans);
    
    initData();
  }
  
  /**
   * 添加用药
   */
  public void startAdd(ArrayList<MedPlan> medPlans) {
    Bundle bundle = getArguments();
    bundle.putBoolean("isAdd", true);
    // Index -1 with isAdd true keeps initData from removing anything from otherMedPlans.
    bundle.putInt("index", -1);
    bundle.putSerializable("medplan", MedPlan.createDefault());
    bundle.putSerializable("medPlans", medPlans);
    
    initData();
  }
  
  public void setMedPlan(MedPlan plan) {
    getArguments().putSerializable("medplan", plan);
    initData();
  }
  
  public void setUnit(String unit) {
    // Each setter reads the plan from the bundle, changes one field, stores the plan again and
    // calls initData to redraw.
    MedPlan plan = (MedPlan) getArguments().getSerializable("medplan");
    plan.setDoseUnit(unit);
    getArguments().putSerializable("medplan", plan);
    initData();
  }
  
  /**
   * Called by CustomDrugDayFragment only after it has checked that the value is between 1 and 90.
   */
  public void setDuration(int duration) {
    MedPlan plan = (MedPlan) getArguments().getSerializable("medplan");
    plan.setMdctDays(duration);
    getArguments().putSerializable("medplan", plan);
    initData();
  }
  
  public void setNumber(String number) {
    MedPlan plan = (MedPlan) getArguments().getSerializable("medplan");
    // Called from CustomDrugNumFragment's keyboard confirm. A value ending in a single zero
    // decimal loses it: in "2.0" the dot is at length-2, so it becomes "2", and "10.0" becomes
    // "10", while "2.5" and "1.05" are kept as they are.
    int index = number.indexOf(".");
    if (index >= 0) {
      if (index == number.length() - 2 && number.contains(".0")) {
        number = number.replace(".0", "");
      }
    }
    plan.setDosePerTime(number);
    getArguments().putSerializable("medplan", plan);
    initData();
  }
  
  @Override public int getLayoutId() {
    return R.layout.ding_fragment_drug_add;
  }
  
  @Override public void initViews(View view) {
    actionHelper = new MedPlanGetActionHelper(getActivity());
    titleView = (TextView) view.findViewById(R.id.tv_title);
    backButton = (ImageView) view.findViewById(R.id.iv_back);
    medNameView = (TextView) view.findViewById(R.id.med_name);
    medNumView = (TextView) view.findViewById(R.id.med_num);
    medUnitView = (TextView) view.findViewById(R.id.med_unit);
    medRateView = (TextView) view.findViewById(R.id.med_rate);
    medDatesView = (TextView) view.findViewById(R.id.med_dates);
    audioButton = (AudioRecordButton) view.findViewById(R.id.med_audio_record);
    okButton = (Button) view.findViewById(R.id.add_ok);
    
    titleView.setText(R.string.ding_add_med_tips);
    
    medNameView.setOnClickListener(this);
    backButton.setOnClickListener(this);
    medNumView.setOnClickListener(this);
    medUnitView.setOnClickListener(this);
    medRateView.setOnClickListener(this);
    medDatesView.setOnClickListener(this);
    okButton.setOnClickListener(this);
    
    // 处理返回键
    final DrugPlanActivity activity = (DrugPlanActivity) getActivity();
    // Hardware back goes to handleBack through the host, which must be a DrugPlanActivity. The
    // listener is removed again in onDestroyView and in finishWithPlans.
    activity.setBackListener(new DrugPlanActivity.BackListener() {
      @Override public void onBack() {
        handleBack();
      }
    });
  }

  @Override public void onDestroyView() {
    DrugPlanActivity activity = (DrugPlanActivity) getActivity();
    // Cleared so that the activity stops calling handleBack once the views are gone.
    activity.setBackListener(null);
    super.onDestroyView();
  }

  @Override public void initData() {
    // initData writes to views, so it does nothing before the view exists, while the bundle keeps
    // any values set earlier.
    if (getView() == null) return;

    addMode = getArguments().getBoolean("isAdd");
    index = getArguments().getInt("index");
    medPlans = (ArrayList<MedPlan>) getArguments().getSerializable("medPlans");
    medPlan = (MedPlan) getArguments().getSerializable("medplan");

    // 记录第一次传进来的值, 用来对比处理返回键时
    if (getArguments().getSerializable("originMedPlan") == null) {
      originMedPlan = medPlan.copy();
      getArguments().putSerializable("originMedPlan", originMedPlan);
    } else if (originMedPlan == null) {
      originMedPlan = (MedPlan) getArguments().getSerializable("originMedPlan");
    }

    // 其余用药
    otherMedPlans = new ArrayList<>();
    otherMedPlans.addAll(medPlans);
    // In edit mode the entry at index is dropped, so index must be a valid position in medPlans.
    if (!addMode) otherMedPlans.remove(index);
    
    progressDialog = DingProgressTipsDialog.createCentered(getString(R.string.ding_loading));

    // 处理音频文件
    if (!TextUtils.isEmpty(medPlan.getVoiceId())) {
      // The voice id is stored as a string and parsed as an int to look up an existing recording.
      boxAudio = BoxAudio.findAudio(getActivity(), Integer.valueOf(medPlan.getVoiceId()));
    }
    if (boxAudio == null) {
      boxAudio = new BoxAudio();
      // 为音频文件分配ID
      boxAudio.setIndex(medPlan.allocateVoiceId(otherMedPlans));
      boxAudio.relocateFile(getContext());
    }
    
    if (!TextUtils.isEmpty(medPlan.getMedicineName())) {
      medNameView.setText(medPlan.getMedicineName());
      // Save becomes available once the plan has a medicine name; nothing here disables it again.
      okButton.setEnabled(true);
    }
    
    if (!TextUtils.isEmpty(medPlan.getDosePerTime())) {
      medNumView.setText(medPlan.getDosePerTime());
    }
    if (!TextUtils.isEmpty(medPlan.getDoseUnit())) {
      medUnitView.setText(medPlan.getDoseUnit());
    }
    medRateView.setText(medPlan.getFrequencyText());
    // Days get a "天" suffix, so 7 is shown as "7天".
    medDatesView.setText(medPlan.getMdctDays() + "天");

    // 设置文件
    audioButton.setAudioAndCallback(boxAudio,
        new AudioRecordButton.AudioRecordCallback() {
          @Override public void onAudioRecorded(BoxAudio audio) {
            // The voice id follows the recorder: it is the audio index after a recording and null
            // after deletion.
            medPlan.setVoiceId(String.valueOf(audio.getIndex()));
          }
          
          @Override public void onAudioDeleted() {
            medPlan.setVoiceId(null);
          }
        });

    // 加载单位
    getPlanApi().getMedUnits()
        .subscribeOn(Schedulers.io())
        .observeOn(AndroidSchedulers.mainThread())
        .subscribe(new NetErrorSubscriber<BaseResponse<ResMedUnits>>() {
          @Override public void onFinish() {
          }

          @Override public void onSuccess(BaseResponse<ResMedUnits> resMedUnitsBaseResponse) {
            // Units are fetched on every initData, but only a response marked successful replaces
            // them; otherwise they keep their previous value, possibly null.
            if (resMedUnitsBaseResponse.isSuccess()) {
              units = (ArrayList<String>) resMedUnitsBaseResponse.getData().getMedicineUnit();
            }
          }
        });
  }
  
  @Override public void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    // A result with request code 1001 and RESULT_OK carries the chosen Medicine under "info_key",
    // which is set on the plan stored in the bundle.
    if (requestCode == 1001 && resultCode == Activity.RESULT_OK) {
      // 从搜索页面选定了药品信息, 重新填充新的药品数据
      MedPlan oldPlan = (MedPlan) getArguments().getSerializable("medplan");
      oldPlan.setMedicine((Medicine) data.getSerializableExtra("info_key"));
      getArguments().putSerializable("medplan", oldPlan);
      initData();
    }
  }
  
  private void submit() {
    // 先处理同名药品的情况
    for (MedPlan otherPlan : otherMedPlans) {
      // Any other plan with the same medicine id blocks saving with a toast before anything is
      // built or sent.
      if (otherPlan.getMedicineId() == medPlan.getMedicineId()) {
        DingToast.showResource(R.string.ding_med_repeat);
        return;
      }
    }

    // The list is built before the planTimes check because buildPlanList clears planTimes for a
    // new plan and for an edited plan whose frequency changed.
    final ArrayList<MedPlan> plans = buildPlanList();

    if (medPlan.getPlanTimes() == null) {
      // Without a network only an informational dialog is shown; its button does nothing else, and
      // the screen stays open.
      if (!NetUtil.isNetworkAvailable(getContext())) {
        DingConfirmDialog dialog = DingConfirmDialog.create(getString(R.string.ding_no_network_tips_dialog),
            getString(R.string.ding_ok),
            new View.OnClickListener() {
              @Override public void onClick(View v) {

              }
            });
        dialog.show(getActivity().getSupportFragmentManager());
      } else {
        // 没有获取到智能推荐时间
        progressDialog.show(getChildFragmentManager(), getClass().getSimpleName());
        ReqMedRecommendTime req = new ReqMedRecommendTime();
        // The request carries the whole built list, and when data comes back the returned list is
        // what gets saved.
        req.setMplanItems(plans);
        subscription = getPlanApi().recommendPlanTimes(req)
            .subscribeOn(Schedulers.newThread())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(new NetErrorSubscriber<BaseResponse<List<MedPlan>>>() {
              @Override public void onFinish() {
              }

              // On failure the dialog is dismissed and a toast is shown; the edit stays on screen
              // so the user can press save again.
              @Override public void onError(Throwable e) {
                super.onError(e);
                if (progressDialog != null) {
                  progressDialog.dismiss();
                }
                DingToast.showResource(R.string.ding_get_time_failed);
              }

              @Override public void onSuccess(BaseResponse<List<MedPlan>> listBaseResponse) {
                if (progressDialog != null) {
                  progressDialog.dismiss();
                }
                // A response without data only dismisses the dialog and leaves the screen open.
                if (listBaseResponse != null && listBaseResponse.getData() != null) {
                  ArrayList<MedPlan> plans = (ArrayList<MedPlan>) listBaseResponse.getData();
                  finishWithPlans(plans);
                }
              }
            });
      }
    } else {
      // A plan that still has its times, such as an edit that kept the same frequency, is saved
      // without any request.
      finishWithPlans(plans);
    }
  }
  
  private void finishWithPlans(ArrayList<MedPlan> plans) {
    AddOrEditDrugListFragment fragment =
        AddOrEditDrugListFragment.findFragment(getActivity());

    // Plans that the action helper marked as deletions are left out; for example, 4 plans with one
    // marked deleted hand 3 plans to the list fragment.
    ArrayList<MedPlan> tmp = new ArrayList<>();
    for (MedPlan edited : plans) {
      if (!edited.isDeleteAction()) {
        tmp.add(edited);
      }
    }

    fragment.setPlans(tmp);

    // remove backlistener.
    DrugPlanActivity activity = (DrugPlanActivity) getActivity();
    // Clearing the listener before onBackPressed keeps a finished save from going through
    // handleBack's discard check.
    activity.setBackListener(null);
    getActivity().onBackPressed();
  }
  
  /**
   * 通过编辑/添加情况, 构造用药列表
   */
  @NonNull private ArrayList<MedPlan> buildPlanList() {
    final ArrayList<MedPlan> plans = new ArrayList<>();
    // Works on a new list, so the medPlans list in the bundle keeps its own order and size.
    plans.addAll(medPlans);
    if (addMode) {
      // A new plan always starts without times, so submit fetches recommended ones.
      medPlan.setPlanTimes((String[]) null);
      plans.add(medPlan);
    }

    // 判断状态
    actionHelper.setEditedPlans(plans);
    actionHelper.buildUpdatedPlans();

    if (!addMode) {
      // The old entry is swapped for medPlan at the same position, and medPlan gets
      // ACTION_CHANGELESS or ACTION_CHANGED from comparing the two comparable strings.
      final MedPlan prevOne = plans.remove(index);

      // 编辑用药默认是没有修改
      if (prevOne.toComparableString().equals(medPlan.toComparableString())) {
        medPlan.setAction(MedPlan.ACTION_CHANGELESS);
      } else {
        medPlan.setAction(MedPlan.ACTION_CHANGED);
      }

      // 判断频率是否有改变, 用药时间需要重置
      plans.add(index, medPlan);
      // Clearing the times here is what makes submit ask the server for new ones.
      if (!prevOne.getFrequencyText().equals(medPlan.getFrequencyText())) {
        medPlan.setPlanTimes((String[]) null);
      }
    }

    return plans;
  }

  @Override public void onDestroy() {
    super.onDestroy();
    // A pending recommended-times request is cancelled so that its callbacks do not run on a
    // destroyed fragment.
    if (subscription != null && !subscription.isUnsubscribed()) {
      subscription.unsubscribe();
    }
  }

  @Override public void onClick(View v) {
    if (v.getId() == R.id.iv_back) {
      handleBack();
    } else if (v.getId() == R.id.med_name) {
      SearchActivity.start(this);
    } else if (v.getId() == R.id.med_unit) {
      // Units that are not loaded yet are fetched behind a progress dialog, and the picker opens
      // only after a successful response; cached units open the picker at once.
      if (units == null || units.isEmpty()) {
        // 获取单位
        unitProgressDialog = DingProgressTipsDialog.createCentered("获取单位");
        Observable<BaseResponse<ResMedUnits>> observable = getPlanApi().getMedUnits();
        unitProgressDialog.show(getActivity().getSupportFragmentManager());
        observable
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(new NetErrorSubscriber<BaseResponse<ResMedUnits>>() {
              @Override public void onFinish() {
                if (unitProgressDialog != null) {
                  unitProgressDialog.dismissSafely();
                }
              }
              
              @Override public void onSuccess(BaseResponse<ResMedUnits> resMedUnitsBaseResponse) {
                if (resMedUnitsBaseResponse.isSuccess()) {
                  units = (ArrayList<String>) resMedUnitsBaseResponse.getData().getMedicineUnit();
                  unitDialog = new PickDrugUnitDialog();
                  // The picker gets the current dose unit as its preselection.
                  unitDialog.setUnits(units, medPlan.getDoseUnit());
                  unitDialog.show(getChildFragmentManager(),
                      getClass().getSimpleName());
                }
              }
            });
      } else {
        // 直接使用
        unitDialog = new PickDrugUnitDialog();
        unitDialog.setUnits(units, medPlan.getDoseUnit());
        unitDialog.show(getChildFragmentManager(),
            getClass().getSimpleName());
      }
    } else if (v.getId() == R.id.med_num) {
      numDialog = new PickDrugNumDialog();
      // Each picker is a new dialog instance given the live medPlan.
      numDialog.setMedPlan(medPlan);
      numDialog.show(getChildFragmentManager(), getClass().getSimpleName());
    } else if (v.getId() == R.id.med_rate) {
      frequencyDialog = new PickDrugFrequencyDialog();
      frequencyDialog.setMedPlan(medPlan);
      frequencyDialog.show(getChildFragmentManager(), getClass().getSimpleName());
    } else if (v.getId() == R.id.med_dates) {
      daysDialog = new PickDrugDaysDialog();
      daysDialog.setMedPlan(medPlan);
      daysDialog.show(getChildFragmentManager(), getClass().getSimpleName());
    } else if (v.getId() == R.id.add_ok) {
      submit();
    }
  }

  /**
   * 处理返回键
   */
  private void handleBack() {
    // 判断当前编辑的用药是否和最开始传入的一样
    if (!medPlan.toComparableString().equals(originMedPlan.toComparableString())) {
      // 如果有修改, 弹出对话框
      DingAlertDialog dialog = DingAlertDialog.createWithButtons(true,
          "您确定放弃此次编辑吗？", "取消", "确定",
          new DingAlertDialog.DialogListener() {
            @Override public void onCancel(BaseDialogFragment dialog) {
            }
            
            @Override public void onConfirm(BaseDialogFragment dialog) {
              dialog.dismissSafely();
              // After confirming, a new plan with no other plans finishes the whole activity;
              // otherwise DrugPlanActivity.defaultBackPressed is used.
              if (addMode && (otherMedPlans == null || otherMedPlans.isEmpty())) {
                getActivity().finish();
              } else {
                DrugPlanActivity activity = (DrugPlanActivity) getActivity();
                activity.defaultBackPressed();
              }
            }
          });

      dialog.show(getActivity().getSupportFragmentManager());
    } else {
      // 没有修改, 直接退出
      // 1. 添加用药时, 如果没有一条药物, 则直接退出界面
      if (addMode && (otherMedPlans == null || otherMedPlans.isEmpty())) {
        getActivity().finish();
      } else {
        DrugPlanActivity activity = (DrugPlanActivity) getActivity();
        activity.defaultBackPressed();
      }
    }
  }

  /**
   * Opens the days sub-screen, which returns its value through setDuration after finding this
   * fragment by tag.
   */
  public void openCustomDays() {
    DrugPlanActivity activity = (DrugPlanActivity) getActivity();
    activity.showFragment(new CustomDrugDayFragment());
  }

  /**
   * Opens the dose sub-screen, whose keyboard confirm returns the value through setNumber.
   */
  public void openCustomNum() {
    DrugPlanActivity activity = (DrugPlanActivity) getActivity();
    activity.showFragment(new CustomDrugNumFragment());
  }

  public static DrugAddFragment findFragment(final FragmentActivity activity) {
    // Looks the fragment up by its simple class name, so it must have been added with that tag; it
    // returns null when the fragment is not in the manager.
    return (DrugAddFragment) activity.getSupportFragmentManager()
        .findFragmentByTag(DrugAddFragment.class.getSimpleName());
  }

  private DingPlanApi getPlanApi() {
    // The API is built on first use and reused for every later request.
    if (planApi == null) {
      AuthRetrofitFactory retrofitFactory =
          new AuthRetrofitFactory(getActivity().getApplicationContext());
      planApi = retrofitFactory.createRetrofit().create(DingPlanApi.class);
    }
    return planApi;
  }
}
