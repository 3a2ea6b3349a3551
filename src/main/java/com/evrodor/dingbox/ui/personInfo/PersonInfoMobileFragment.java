/*
 * Lets the user enter a phone number, request a verification code for it, and confirm that code
 * with the server. Typing enables the request button once the number has 11 characters, and
 * enables save once the code has 4. Taps go through onClick, which checks the number with
 * isValidMobile before calling sendAuthCode or verifyAuthCode. Both calls use the lazily built api
 * on an IO thread, report back on the main thread, and show the shared loading dialog meanwhile. A
 * successful send starts the shared 60-second countdown; a successful verification hands the
 * number to the stored PersonInfo or to PersonInfoFragment, depending on fromFamily.
 */
package com.evrodor.dingbox.ui.personInfo;

import android.content.Context;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.text.Editable;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.evrodor.dingbox.R;
import com.evrodor.dingbox.data.api.DingPersonInfoApi;
import com.evrodor.dingbox.data.bean.PersonInfo;
import com.evrodor.dingbox.data.request.ReqAuthCode;
import com.evrodor.dingbox.data.response.BaseResponse;
import com.evrodor.dingbox.net.retrofit.AuthRetrofitFactory;
import com.evrodor.dingbox.net.task.BaseSubscriber;
import com.evrodor.dingbox.ui.base.BaseFragment;
import com.evrodor.dingbox.ui.dialog.DingLoaddingDialog;
import com.evrodor.dingbox.ui.dialog.DingToast;
import com.evrodor.dingbox.ui.record.RecordListActivity;
import com.evrodor.dingbox.utils.TextChangeListener;

import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

/**
 * 手机号页面
 */
public class PersonInfoMobileFragment extends BaseFragment implements View.OnClickListener {


    private ImageView backIcon;
    private TextView titleView;
    private TextView nextView;
    private TextView authCodeView;
    private EditText mobileInput;
    private EditText authCodeInput;
    /**
     * Created in initData and started only when a send returns code 2, so it must exist before the
     * first send response arrives.
     */
    private CountDownTimer countDownTimer;
    private DingLoaddingDialog loadingDialog;
    /**
     * Read from the arguments in initViews; it picks where a verified number is delivered.
     */
    private boolean fromFamily;
    /**
     * Cached by getApi so the Retrofit service is built at most once per fragment instance.
     */
    private DingPersonInfoApi api;

    /**
     * An empty Bundle is attached up front so setFromFamily can write into getArguments() straight
     * away.
     */
    public PersonInfoMobileFragment() {
        super();
        setArguments(new Bundle());
    }

    /**
     * Writes the flag into the arguments, so it only takes effect if called before initViews reads
     * it.
     */
    public void setFromFamily(boolean fromFamily){
        getArguments().putBoolean("isFromFamily",fromFamily);
    }

    @Override
    public int getLayoutId() {
        return R.layout.ding_fragment_person_info_mobile;
    }

    @Override
    public void initViews(View view) {
        backIcon = (ImageView) view.findViewById(R.id.iv_back);
        titleView = (TextView) view.findViewById(R.id.tv_title);
        nextView = (TextView) view.findViewById(R.id.tv_next);
        authCodeView = (TextView) view.findViewById(R.id.auth_code);
        mobileInput = (EditText) view.findViewById(R.id.person_mobile);
        authCodeInput = (EditText) view.findViewById(R.id.person_auth_code);
        fromFamily = getArguments().getBoolean("isFromFamily",false);
        authCodeView.setText("获取验证码");
        titleView.setText(R.string.ding_person_mobile_title);
        nextView.setText(R.string.ding_save);
        loadingDialog = new DingLoaddingDialog();
        backIcon.setOnClickListener(this);
        nextView.setOnClickListener(this);
        authCodeView.setOnClickListener(this);
        mobileInput.addTextChangedListener(new TextChangeListener() {
            @Override
            public void afterTextChanged(Editable s) {
                // The request button is enabled only while the input holds exactly 11 characters;
                // the format check happens later in isValidMobile.
                authCodeView.setEnabled(s.length() == 11);
            }
        });
        // Save starts disabled and grey until the code listener below sees exactly 4 characters.
        nextView.setEnabled(false);
        nextView.setTextColor(getResources().getColor(R.color.ding_view_plan_tips));

        authCodeInput.addTextChangedListener(new TextChangeListener() {
            @Override
            public void afterTextChanged(Editable s) {
                if (s.length() == 4) {
                    nextView.setEnabled(true);
                    nextView.setTextColor(getResources().getColor(R.color.ding_textcolor_blue_style1));
                } else {
                    nextView.setEnabled(false);
                    nextView.setTextColor(getResources().getColor(R.color.ding_view_plan_tips));
                }
            }
        });

        // Posting defers the focus request and the forced keyboard until the view has been
        // attached and laid out.
        mobileInput.post(new Runnable() {
            @Override
            public void run() {
                mobileInput.requestFocus();
                InputMethodManager inputMethodManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                inputMethodManager.showSoftInput(mobileInput, InputMethodManager.SHOW_FORCED);
                inputMethodManager.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);
            }
        });

    }

    @Override
    public void initData() {
        // Counts 60 seconds in 1-second steps. Each tick shows the whole seconds left, so 59000 ms
        // left gives "59s", and keeps the button disabled until onFinish re-enables it with the
        // resend label.
        countDownTimer = new CountDownTimer(60 * 1000, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                authCodeView.setEnabled(false);
                authCodeView.setText(String.format("%ds", millisUntilFinished / 1000));
            }

            @Override
            public void onFinish() {
                authCodeView.setEnabled(true);
                authCodeView.setText("重新发送");
            }
        };
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.iv_back) {
            InputMethodManager inputMethodManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            // Hides the keyboard from the focused window before going back, so it does not stay
            // open over the previous screen.
            inputMethodManager.hideSoftInputFromWindow(getActivity().getCurrentFocus().getWindowToken(), 0);
            getActivity().onBackPressed();

        } else if (v.getId() == R.id.tv_next) {
            String mobile = mobileInput.getText().toString();
            if (isValidMobile(mobile)) {
                verifyAuthCode(mobile, authCodeInput.getText().toString());
            } else {
                DingToast.showText("非法手机号");
            }

        } else if (v.getId() == R.id.auth_code) {
            //获取验证码
            String mobile = mobileInput.getText().toString();
            if (isValidMobile(mobile)) {
                sendAuthCode(mobile);
            } else {
                DingToast.showText("非法手机号");
            }
        }
    }


    /**
     * Checks only for non-null, a length of 11 and a leading '1'. For example "13800000000"
     * passes, while a 10-character string or one starting with '2' fails.
     */
    public static boolean isValidMobile(String mobile) {
        return mobile != null && mobile.length() == 11 && mobile.charAt(0) == '1';
    }

    //发送验证码
    private void sendAuthCode(final String mobile) {
        // The dialog is dismissed in the subscriber's onFinish, so it stays up for the whole
        // request.
        loadingDialog.show(getChildFragmentManager(), loadingDialog.getClass().getSimpleName());
        getApi()
                .updateMobileNum(new ReqAuthCode().sendCode(mobile))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new BaseSubscriber<BaseResponse<String>>() {
                    @Override
                    public void onNext(BaseResponse<String> response) {
                        handleResponse(response);
                    }

                    @Override
                    public void onFinish() {
                        loadingDialog.dismiss();
                    }

                    @Override
                    public void onError(Throwable e) {
                        // A failed request reopens the request button with the resend label so the
                        // user can try again.
                        super.onError(e);
                        authCodeView.setEnabled(true);
                        authCodeView.setText("重新发送");
                    }

                    public void handleResponse(BaseResponse<String> response) {
                        // Only code 2 starts the countdown and returns early. Every other code,
                        // including unlisted ones that show no toast, falls through and re-enables
                        // the button with the resend label.
                        if (response.getCode() == 1) {
                            DingToast.showText("此号码已经验证过了");
                        } else if (response.getCode() == 2) {
                            countDownTimer.start();
                            DingToast.showText("验证码已发送");
                            return;
                        } else if (response.getCode() == 4) {
                            DingToast.showText("此号码已被其他人使用");
                        } else if (response.getCode() == 5) {
                            DingToast.showText("验证码发送失败");
                        }
                        authCodeView.setEnabled(true);
                        authCodeView.setText("重新发送");
                    }
                });
    }

    //校验验证码
    private void verifyAuthCode(final String mobile, String authCode) {
        loadingDialog.show(getChildFragmentManager(), loadingDialog.getClass().getSimpleName());
        getApi()
                .confirmMobileNum(new ReqAuthCode().verifyCode(mobile, authCode))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new BaseSubscriber<BaseResponse<String>>() {
                    @Override
                    public void onNext(BaseResponse<String> response) {
                        handleResponse(response);
                    }

                    @Override
                    public void onFinish() {
                        loadingDialog.dismiss();
                    }

                    @Override
                    public void onError(Throwable e) {
                        super.onError(e);
                    }

                    public void handleResponse(BaseResponse<String> response) {
                        // Code 0 is the only path that leaves the screen. Codes 1, 3 and 4 only
                        // show a toast and keep the inputs, so the user can retry.
                        if (response.getCode() == 0) {
                            DingToast.showText("验证成功");
                            InputMethodManager inputMethodManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                            inputMethodManager.hideSoftInputFromWindow(getActivity().getCurrentFocus().getWindowToken(), 0);
                            // Leaving waits 500 ms after the keyboard is hidden. The isAdded check
                            // stops the callback from touching the activity if the fragment was
                            // removed during the wait.
                            new Handler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    if (!isAdded()) {
                                        return;
                                    }
                                    if(fromFamily){
                                        // In the family flow, the verified number is written into
                                        // the stored PersonInfo and saved. The host activity, cast
                                        // to RecordListActivity, then shows its record list.
                                        PersonInfo personInfo = PersonInfo.loadPersonInfo();
                                        personInfo.setMobileNum(mobile);
                                        PersonInfo.savePersonInfo(personInfo);
                                        ((RecordListActivity)getActivity()).showRecordList();
                                    }else {
                                        // Otherwise the text currently in the input is passed to
                                        // the PersonInfoFragment found in the activity, and this
                                        // screen is popped.
                                        PersonInfoFragment.findPersonInfoFragment(getActivity()).setMobile(mobileInput.getText().toString());
                                        getActivity().onBackPressed();
                                    }
                                }
                            },500);

                        } else if (response.getCode() == 1) {
                            DingToast.showText("此号码已经验证过了");
                        } else if (response.getCode() == 3) {
                            DingToast.showText("验证码错误");
                        } else if (response.getCode() == 4) {
                            DingToast.showText("此号码已被其他人使用");
                        }
                    }
                });
    }

    /**
     * Builds the service from the authenticated Retrofit factory using the application context;
     * later calls reuse the cached instance.
     */
    private DingPersonInfoApi getApi() {
        if (api == null) {
            api = new AuthRetrofitFactory(getActivity().getApplicationContext()).createRetrofit().create(DingPersonInfoApi.class);
        }
        return api;
    }
}
