/*
 * Shows and edits the settings of one family member. setFamily stores the member in the argument
 * bundle, and initData reads it back, sets the title and fetches the member's notification
 * setting. Tapping the notify row sends the opposite of its checked state and changes the checkbox
 * only after the server reports success. Tapping delete asks for confirmation, deletes the member
 * and unwinds the back stack. Each request runs on an IO thread, delivers on the main thread,
 * shows the one shared loading dialog, and keeps its Subscription so onDestroy can cancel it.
 */
package com.evrodor.dingbox.ui.record;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.view.View;
import android.widget.CheckedTextView;
import android.widget.ImageView;
import android.widget.TextView;

import com.evrodor.dingbox.R;
import com.evrodor.dingbox.data.api.DingFamilyApi;
import com.evrodor.dingbox.data.request.ReqFamilyDel;
import com.evrodor.dingbox.data.request.ReqFamilySetting;
import com.evrodor.dingbox.data.response.BaseResponse;
import com.evrodor.dingbox.data.response.ResFamily;
import com.evrodor.dingbox.data.response.ResFamilySetting;
import com.evrodor.dingbox.net.retrofit.AuthRetrofitFactory;
import com.evrodor.dingbox.net.task.BaseSubscriber;
import com.evrodor.dingbox.ui.base.BaseDialogFragment;
import com.evrodor.dingbox.ui.base.BaseFragment;
import com.evrodor.dingbox.ui.dialog.DingAlertDialog;
import com.evrodor.dingbox.ui.dialog.DingLoaddingDialog;
import com.evrodor.dingbox.ui.setting.DisplayWebFragment;

import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public class RecordFamilySettingFragment extends BaseFragment implements View.OnClickListener {

    private CheckedTextView notifyView;//记录通知
    private ImageView backButton;//返回
    private TextView titleView;//标题
    private TextView deleteView;//删除好友
    /**
     * Filled from the arguments by initData and null until then. loadSetting and updateNotify
     * return early while it is null, and the delete click does nothing.
     */
    private ResFamily family;
    /**
     * Built on first use by getFamilyApi and reused for every later request.
     */
    private DingFamilyApi familyApi;

    /**
     * One subscription per kind of request. Each new call overwrites the field, so onDestroy can
     * only cancel the latest one of each kind.
     */
    private Subscription loadSubscription;
    private Subscription updateSubscription;
    private Subscription deleteSubscription;
    /**
     * Created in initViews and shared by the load, update and delete requests, each of which shows
     * it under its class-name tag.
     */
    private DingLoaddingDialog loadingDialog;//加载框

    @Override
    public int getLayoutId() {
        return R.layout.ding_fragment_family_set;
    }

    /**
     * Gives the fragment an empty argument bundle, so setFamily can write into getArguments() even
     * before the fragment is attached.
     */
    public RecordFamilySettingFragment() {
        setArguments(new Bundle());
    }

    /**
     * If the view already exists, the member is applied at once through initData; otherwise it
     * waits in the arguments until initData reads it.
     */
    public void setFamily(ResFamily family) {
        getArguments().putSerializable("resFamily", family);
        if (getView() != null) initData();
    }

    @Override
    public void initViews(View view) {
        backButton = (ImageView) view.findViewById(R.id.iv_back);
        titleView = (TextView) view.findViewById(R.id.tv_title);
        loadingDialog = new DingLoaddingDialog();
        notifyView = (CheckedTextView) view.findViewById(R.id.family_record_notify);
        deleteView = (TextView) view.findViewById(R.id.family_del);

        notifyView.setOnClickListener(this);
        deleteView.setOnClickListener(this);
        backButton.setOnClickListener(this);
    }

    @Override
    public void initData() {
        // Reads back the member that setFamily put under the "resFamily" key.
        this.family = (ResFamily) getArguments().getSerializable("resFamily");
        // The title is the member's profile name followed by a fixed settings suffix.
        this.titleView.setText(family.getProfileName() + "的设置");
        loadSetting();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (deleteSubscription != null && !deleteSubscription.isUnsubscribed()) {
            deleteSubscription.unsubscribe();
        }
        if (loadSubscription != null && !loadSubscription.isUnsubscribed()) {
            loadSubscription.unsubscribe();
        }
        if (updateSubscription != null && !updateSubscription.isUnsubscribed()) {
            updateSubscription.unsubscribe();
        }
    }

    /**
     * 加载家人设置
     */
    public void loadSetting() {
        if (family == null) return;
        // The dialog is shown on the child fragment manager, so it belongs to this fragment.
        loadingDialog.show(getChildFragmentManager(), loadingDialog.getClass().getSimpleName());
        // Looks up the setting by the member's user id. Results come back on the main thread, so
        // the callback can touch the checkbox directly.
        loadSubscription = getFamilyApi().getMemberSetting(family.getMemberUserId())
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new BaseSubscriber() {
                    @Override
                    public void onNext(Object response) {
                        handleSettingResponse((BaseResponse<ResFamilySetting>) response);
                    }

                    @Override
                    public void onFinish() {
                        // Dismissing the dialog is left to onFinish, so handleSettingResponse only
                        // deals with the data.
                        loadingDialog.dismiss();
                    }

                    public void handleSettingResponse(BaseResponse<ResFamilySetting> response) {
                        // On a failed response the checkbox keeps whatever state it had before.
                        if (response.isSuccess()) {
                            notifyView.setChecked(response.getData().isNotificationEnabled());
                        }
                    }
                });
    }

    /**
     * 更新家人记录通知设置
     *
     * @param enableNotify 是否开启通知
     */
    public void updateNotify(final boolean enableNotify) {
        if (family == null) return;
        loadingDialog.show(getChildFragmentManager(), loadingDialog.getClass().getSimpleName());
        // The flag is sent as 1 for on and 0 for off. For example, if the row is checked, onClick
        // passes false and the request carries 0.
        updateSubscription = getFamilyApi().updateMemberSetting(new ReqFamilySetting(family.getMemberUserId(), enableNotify ? 1 : 0))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new BaseSubscriber() {
                    @Override
                    public void onNext(Object response) {
                        handleUpdateResponse((BaseResponse<String>) response);
                    }

                    @Override
                    public void onFinish() {
                        loadingDialog.dismiss();
                    }

                    public void handleUpdateResponse(BaseResponse<String> response) {
                        if (response.isSuccess()) {
                            // The checkbox is flipped only here, after success, so the UI does not
                            // move ahead of the server.
                            notifyView.setChecked(enableNotify);
                        }
                    }
                });
    }

    /**
     * 删除家人
     *
     * @param memberId 家人id
     */
    public void deleteFamily(int memberId) {
        // Does not check family; the caller passes the member id directly.
        loadingDialog.show(getChildFragmentManager(), loadingDialog.getClass().getSimpleName());
        deleteSubscription = getFamilyApi().deleteMember(new ReqFamilyDel(memberId))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new BaseSubscriber() {
                    @Override
                    public void onNext(Object response) {
                        handleDeleteResponse((BaseResponse<String>) response);
                    }

                    @Override
                    public void onError(Throwable e) {
                        // onFinish is empty for this request, so the error path must close the
                        // dialog itself.
                        super.onError(e);
                        loadingDialog.dismiss();
                    }

                    @Override
                    public void onFinish() {
                    }

                    public void handleDeleteResponse(BaseResponse<String> response) {
                        loadingDialog.dismiss();
                        // Pops every back-stack entry down to and including the one named after
                        // DisplayWebFragment. That is the name RecordListActivity.switchFragment
                        // gives the member detail page opened from the list.
                        getActivity().getSupportFragmentManager().popBackStack(DisplayWebFragment.class.getSimpleName(), FragmentManager.POP_BACK_STACK_INCLUSIVE);
                    }
                });

    }

    /**
     * 家人api
     */
    private DingFamilyApi getFamilyApi() {
        // The API is built from the application context and an authenticated Retrofit instance,
        // and only once.
        if (familyApi == null)
            familyApi = new AuthRetrofitFactory(getActivity().getApplicationContext()).createRetrofit().create(DingFamilyApi.class);
        return familyApi;
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.iv_back) {
            getActivity().onBackPressed();
        } else if (v.getId() == R.id.family_del) {
            if (family != null) {
                // Confirmation dialog on the activity's fragment manager. Cancel does nothing, and
                // only confirm starts the delete.
                DingAlertDialog.createWithButtons(true,
                        "删除此人",
                        getString(R.string.ding_cancel),
                        getString(R.string.ding_ok),
                        new DingAlertDialog.DialogListener() {
                            @Override
                            public void onCancel(BaseDialogFragment dialog) {

                            }

                            @Override
                            public void onConfirm(BaseDialogFragment dialog) {
                                // The dialog is closed before the request, so the loading dialog
                                // does not appear behind it.
                                dialog.dismissSafely();
                                deleteFamily(family.getMemberUserId());
                            }
                        }).show(getActivity().getSupportFragmentManager());
            }
        } else if (v.getId() == R.id.family_record_notify) {
            // Asks for the inverse of the current state; the checkbox itself changes only in
            // handleUpdateResponse.
            updateNotify(!notifyView.isChecked());
        }
    }
}
