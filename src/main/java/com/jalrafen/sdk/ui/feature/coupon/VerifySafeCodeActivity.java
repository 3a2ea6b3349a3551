/*
 * Takes a verification code from the user and sends it, serving two flows chosen by the title
 * extra: password recovery when the title equals the forget_password string, and coupon redemption
 * otherwise. Replies come through uiCallbackObserver, which is registered in onCreate and removed
 * in onDestroy. Its listener dismisses the loading dialog and then either moves the flow on or
 * shows an error. In the redeem flow, a verified email code leads to redeemCouponCodeReq, and a
 * successful redeem reply closes the screen. In recovery, the China build uses captcha requests
 * and other builds use the reset-password request.
 */
package com.jalrafen.sdk.ui.feature.coupon;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.jalrafen.protocol.base.JalrafenMessageCommon;
import com.jalrafen.protocol.memobox.Account;
import com.jalrafen.sdk.R;
import com.jalrafen.sdk.core.app.BaseApplication;
import com.jalrafen.sdk.core.constants.RetCodes;
import com.jalrafen.sdk.core.constants.SDKSetting;
import com.jalrafen.sdk.ui.base.BaseActivity;
import com.jalrafen.sdk.ui.base.UICallbackListener;
import com.jalrafen.sdk.ui.base.UICallbackObserver;
import com.jalrafen.sdk.ui.widget.DialogProgress;
import com.jalrafen.sdk.utils.tools.DialogUtils;
import com.jalrafen.sdk.utils.tools.MyTextWatcher;

public class VerifySafeCodeActivity extends BaseActivity {
    private EditText mCodeText;
    private ViewGroup mErrorLayout;
    private TextView mErrorText;
    private TextView mNext;
    private TextView mEmail;
    private TextView mResend;

    private DialogProgress mLoading;

    private UICallbackObserver uiCallbackObserver;

    /**
     * Kept from the last Next tap so that checkCode can send it.
     */
    private String verifyCode;

    /**
     * The email from the starting intent. It is displayed on screen and used as the recovery
     * account.
     */
    private String account;

    private boolean isFindPsw;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        uiCallbackObserver=new UICallbackObserver(this,uiCallbackListener);
        BaseApplication.mQQCore.mObserverManger.registerObserver(uiCallbackObserver.getSUIObserver());
    }

    @Override
    protected void setContentViewCreate() {
        setContentView(R.layout.activity_verify_safe_code);
    }

    @Override
    protected void setToolbarView() {
        Intent intent = getIntent();
        Bundle bundle = intent.getExtras();
        // The starting intent must carry extras, or getExtras returns null and this line throws.
        // RedeemActivity passes both title and email.
        String str = bundle.getString("title","");
        mtitleCenter.setText(str);
        // The flow depends on an exact match with the localized forget_password string, so a
        // caller must pass that same string to get recovery.
        isFindPsw = str.equals(getString(R.string.forget_password));
        account = bundle.getString("email");
    }

    @Override
    protected void initView() {
        txt_code_send_to=(TextView)findViewById(R.id.txt_code_send_to);
        mCodeText = (EditText) findViewById(R.id.verify_code_content);
        mNext = (TextView) findViewById(R.id.verify_code_next);
        mEmail = (TextView) findViewById(R.id.email);
        mResend = (TextView) findViewById(R.id.resend);
        mErrorLayout = (ViewGroup) findViewById(R.id.error_layout);
        mErrorText = (TextView) findViewById(R.id.error_text);
        mLoading = new DialogProgress(this);
    }

    @Override
    protected void initData() {
        // setCHNview must run after initView has assigned txt_code_send_to.
        setCHNview();
        mEmail.setText(account);
        mNext.setOnClickListener(this);
        mResend.setOnClickListener(this);
        mErrorLayout.setVisibility(View.GONE);
        mNext.setEnabled(false);
        mCodeText.addTextChangedListener(new MyTextWatcher() {
            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                // Next is enabled for any non-empty code; the length is not checked here.
                mNext.setEnabled(charSequence.length()>0);
            }
        });
    }

    private TextView txt_code_send_to;
    private void setCHNview(){
        if(SDKSetting.IS_CHINA_VERSION){
            txt_code_send_to.setText(getString(R.string.verify_code_message2));
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        BaseApplication.mQQCore.mObserverManger.unRegisterObserver(uiCallbackObserver.getSUIObserver());
    }

    /**
     * Recovery resends through sendFindPasswordReq. Redemption sends the redemption verification
     * email again, which leads to a TN_CMD_VERIFY_ACC_REQ reply.
     */
    private void getEmailCode(){
        if (isFindPsw) {
            BaseApplication.mQQCore.mBusinessManager.sendFindPasswordReq(account);
        } else {
            BaseApplication.mQQCore.mMarketManager.sendRedeemVerifyEmailReq();
        }

    }

    /**
     * Does nothing outside recovery, and onDebounceClick calls it only for the China recovery
     * flow.
     */
    private void getPhoneCode(){
        if(isFindPsw){
            BaseApplication.mQQCore.mBusinessManager.sendFindPasswordGetCaptcha(account);
        }
    }

    @Override
    public void onDebounceClick(View view) {
        int id = view.getId();
        if (id == R.id.resend) {
            // China recovery resends through the captcha request, and everything else resends by
            // email. Either way, the loading dialog waits for the reply.
            if(SDKSetting.IS_CHINA_VERSION && isFindPsw){
                getPhoneCode();
            }else {
                getEmailCode();
            }
            mLoading.show();
        } else if (id == R.id.verify_code_next) {
            // Clears any earlier warning before the new attempt.
            mErrorLayout.setVisibility(View.GONE);
            verifyCode = mCodeText.getText().toString();
            if (isFindPsw) {
                checkCode();
            }else {
                BaseApplication.mQQCore.mMarketManager.verifyRedeemEmailCodeReq(verifyCode);
            }
            mLoading.show();
        }
    }
    /**
     * The China build verifies the code as a captcha. Other builds send it as the third argument
     * of the reset-password request.
     */
    private void checkCode(){
        if (SDKSetting.IS_CHINA_VERSION) {
            BaseApplication.mQQCore.mBusinessManager.sendVerifyCaptchaCode(account,verifyCode);
        } else {
            BaseApplication.mQQCore.mBusinessManager.sendResetPasswordReq(account,"",verifyCode);
        }
    }
    /**
     * Both callbacks dismiss the loading dialog first. Commands that are not listed are otherwise
     * ignored.
     */
    private  UICallbackListener uiCallbackListener =new UICallbackListener(){
        @Override
        public boolean onSuccess(int msgCode, Object data,String className){
            mLoading.dismiss();
            switch (msgCode){
                case JalrafenMessageCommon.Command.TN_CMD_RESET_PSW:
                    gotoNextActivity();
                    break;
                case JalrafenMessageCommon.Command.TN_CMD_VERIFY_CAPTCHA:
                    gotoNextActivity();
                    break;
                // After a redeem-flow resend, an already verified account is redeemed at once.
                // Otherwise the user keeps entering the emailed code.
                case JalrafenMessageCommon.Command.TN_CMD_VERIFY_ACC_REQ:
                    Account.VerifyAccountRsp rsp = BaseApplication.mQQCore.mMarketManager.getmVerifyAccountRsp();
                    if (rsp.getAlreadyVerified()){
                        BaseApplication.mQQCore.mMarketManager.redeemCouponCodeReq();
                    }
                    break;
                // A correct email code moves straight on to the redeem request, and its reply
                // closes this screen.
                case JalrafenMessageCommon.Command.TN_CMD_VERIFY_EMAIL_CODE:
                    BaseApplication.mQQCore.mMarketManager.redeemCouponCodeReq();
                    break;
                case JalrafenMessageCommon.Command.TN_CMD_REDEEM_COUPON_CODE:
                    finish();
                    break;
            }
            return true;
        }

        // Reset and captcha failures show an inline warning: the invalid-code text for
        // TN_RT_INVALID_CODE, and the timeout text for any other error. Find-password and
        // email-code failures use a dialog instead.
        @Override
        public boolean onFailure(int msgCode, int errCode, Object data,String className){
            mLoading.dismiss();
            switch (msgCode){
                case JalrafenMessageCommon.Command.TN_CMD_RESET_PSW:
                    if(errCode == JalrafenMessageCommon.RetCode.TN_RT_INVALID_CODE){
                        showWarning(RetCodes.getRetString(JalrafenMessageCommon.RetCode.TN_RT_INVALID_CODE));
                    } else{
                        showWarning(getString(R.string.common_timeout));
                    }
                    break;
                case JalrafenMessageCommon.Command.TN_CMD_VERIFY_CAPTCHA:
                    if(errCode == JalrafenMessageCommon.RetCode.TN_RT_INVALID_CODE){
                        showWarning(RetCodes.getRetString(JalrafenMessageCommon.RetCode.TN_RT_INVALID_CODE));
                    } else{
                        showWarning(getString(R.string.common_timeout));
                    }
                    break;
                case JalrafenMessageCommon.Command.TN_CMD_FIND_PSW:
                    DialogUtils.alertDialg(VerifySafeCodeActivity.this,getString(R.string.find_psw_timeout));
                    break;
                case JalrafenMessageCommon.Command.TN_CMD_VERIFY_EMAIL_CODE:
                    new DialogUtils();
                    DialogUtils.alertDialg(VerifySafeCodeActivity.this, RetCodes.getRetString(errCode));
                    break;
            }
            return true;
        }
    };

    private void gotoNextActivity(){
        // TODO: 转跳对应界面

    }

    /**
     * The inline error stays visible until the next Next tap hides it.
     */
    private void showWarning(String errMsg){
        mErrorLayout.setVisibility(View.VISIBLE);
        mErrorText.setText(errMsg);
    }
}
