/*
 * Screen for adding a family member by mobile number. The done button is enabled only while the
 * input holds 11 characters. A click checks the number and posts it to the family API, and the
 * reply code picks a toast. The keyboard is raised once the input is laid out and hidden before
 * leaving, and the request subscription is kept so onDestroy can cancel it.
 */
package com.evrodor.dingbox.ui.record;

import android.content.Context;
import android.os.Handler;
import android.text.Editable;
import android.text.TextUtils;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.evrodor.dingbox.R;
import com.evrodor.dingbox.data.api.DingFamilyApi;
import com.evrodor.dingbox.data.request.ReqFamilyAdd;
import com.evrodor.dingbox.data.response.BaseResponse;
import com.evrodor.dingbox.net.retrofit.AuthRetrofitFactory;
import com.evrodor.dingbox.net.task.BaseSubscriber;
import com.evrodor.dingbox.ui.base.BaseFragment;
import com.evrodor.dingbox.ui.dialog.DingLoaddingDialog;
import com.evrodor.dingbox.ui.dialog.DingToast;
import com.evrodor.dingbox.utils.TextChangeListener;

import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public class RecordAddFamilyFragment extends BaseFragment implements View.OnClickListener{
    private ImageView backButton;
    private TextView titleView;
    private TextView nextButton;
    private EditText mobileInput;

    private DingLoaddingDialog loadingDialog;
    /**
     * Kept so onDestroy can unsubscribe a request still in flight, which stops its callbacks from
     * reaching a destroyed fragment.
     */
    private Subscription subscription;
    private DingFamilyApi familyApi;
    @Override
    public int getLayoutId() {
        return R.layout.ding_fragment_record_add;
    }

    @Override
    public void initViews(View view) {
        loadingDialog = new DingLoaddingDialog();
        backButton = (ImageView) view.findViewById(R.id.iv_back);
        titleView = (TextView) view.findViewById(R.id.tv_title);
        nextButton = (TextView) view.findViewById(R.id.tv_next);
        mobileInput = (EditText) view.findViewById(R.id.family_mobile);
        titleView.setText("添加家人");
        nextButton.setText("完成");
        backButton.setOnClickListener(this);
        nextButton.setOnClickListener(this);
        // The button starts disabled and grey; the text watcher below turns it on and off.
        nextButton.setEnabled(false);
        nextButton.setTextColor(getResources().getColor(R.color.ding_view_plan_tips));
        mobileInput.addTextChangedListener(new TextChangeListener(){
            @Override
            public void afterTextChanged(Editable editable) {
                // Only the length is checked while typing; the leading 1 is checked on click by
                // isValidPhone.
                if(editable.length()==11){
                    nextButton.setEnabled(true);
                    nextButton.setTextColor(getResources().getColor(R.color.ding_textcolor_blue_style1));
                }else{
                    nextButton.setEnabled(false);
                    nextButton.setTextColor(getResources().getColor(R.color.ding_view_plan_tips));
                }
            }
        });
        // Posted to the input's queue so the focus and keyboard requests run after the view is
        // attached to its window.
        mobileInput.post(new Runnable() {
            @Override
            public void run() {
                mobileInput.requestFocus();
                InputMethodManager inputManager =
                        (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                inputManager.showSoftInput(mobileInput, InputMethodManager.SHOW_FORCED);
                inputManager.toggleSoftInput(InputMethodManager.SHOW_FORCED,
                        InputMethodManager.HIDE_IMPLICIT_ONLY);
            }
        });
    }

    @Override
    public void initData() {

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if(subscription!=null&&!subscription.isUnsubscribed()){
            subscription.unsubscribe();
        }
    }
    @Override
    public void onClick(View v) {
        if(v.getId() == R.id.iv_back){
            InputMethodManager inputManager =
                    (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            inputManager.hideSoftInputFromWindow(getActivity().getCurrentFocus().getWindowToken(), 0);
            getActivity().onBackPressed();
        }else if(v.getId()==R.id.tv_next){
            // An 11-character entry that fails isValidPhone gets a toast and sends no request.
            if(isValidPhone(mobileInput.getText().toString())){
                submitFamilyRequest(mobileInput.getText().toString());
            }else{
                DingToast.showText("非法手机号");
            }
        }
    }

    /**
     * Shows the loading dialog, calls addMemberApply off the main thread and handles the reply on
     * the main thread. The dialog is dismissed on an error and on every reply.
     */
    public void submitFamilyRequest(String mobile){
        loadingDialog.show(getChildFragmentManager(),loadingDialog.getClass().getSimpleName());
        subscription = getFamilyApi().addMemberApply(new ReqFamilyAdd(mobile))
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(new BaseSubscriber() {
                @Override
                public void onFinish() {
                }


                @Override
                public void onError(Throwable throwable) {
                    super.onError(throwable);
                    loadingDialog.dismiss();
                }

                @Override
                public void onNext(Object response) {
                    // The reply is cast unchecked to BaseResponse<String>; only its code is read.
                    handleResponse((BaseResponse<String>) response);
                }
                public void handleResponse(BaseResponse<String> response){
                    loadingDialog.dismiss();
                    // Code 0 closes the screen after its toast, and codes 1, 2 and 3 each show a
                    // toast and keep the screen open. Any other code only closes the loading
                    // dialog, already done above, with no message.
                    switch(response.getCode()){
                        case 0:
                            DingToast.showText("信息已发送,等待对方验证通过");
                            // Posted to the main looper so hiding the keyboard and going back run
                            // after this callback has returned.
                            new Handler().post(new Runnable() {
                                public void run() {
                                    InputMethodManager inputManager =
                                            (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                                    inputManager.hideSoftInputFromWindow(getActivity().getCurrentFocus().getWindowToken(), 0);
                                    getActivity().onBackPressed();
                                }
                            });
                            break;
                        case 1:
                            DingToast.showText("此号码已关注,请勿重复添加");
                            break;
                        case 2:
                            DingToast.showText("请求过于频繁");
                            break;
                        case 3:
                            DingToast.showText("请勿重复添加，正在等待对方验证");
                            break;
                        default:
                            break;
                    }
                }
            });
    }
    /**
     * Creates the API on first use from the application context and reuses it for later requests.
     */
    private DingFamilyApi getFamilyApi() {
        if (familyApi == null) {
            familyApi = new AuthRetrofitFactory(getActivity().getApplicationContext())
                .createRetrofit().create(DingFamilyApi.class);
        }
        return familyApi;
    }
    /**
     * True only for a non-empty string of exactly 11 characters that starts with '1'. The other
     * characters are not checked, so '1abcdefghij' passes.
     */
    public static boolean isValidPhone(String phoneNumStr) {
        if(!TextUtils.isEmpty(phoneNumStr) && phoneNumStr.length() == 11 && phoneNumStr.charAt(0) == '1') {
            return true;
        } else {
            return  false;
        }
    }
}
