/*
 * Lets a logged-in user withdraw part of the account balance to a linked WeChat account. Tapping
 * the binding row asks UMShareAPI for the WeChat profile, and the returned unionid is sent to the
 * server on a worker thread to get an openId. Submitting checks the openId, name, ID number and
 * amount, then posts the withdrawal on another worker thread. Both threads reply through the
 * single handler, which reads msg.arg1 to tell the two requests apart and msg.what for the
 * outcome. Both requests share one lazily built loading dialog that the handler dismisses, and a
 * withdrawal can only be submitted after a bind has succeeded, because openId stays empty until
 * then.
 */
package net.zalneria.app.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.umeng.socialize.UMAuthListener;
import com.umeng.socialize.UMShareAPI;
import com.umeng.socialize.bean.SHARE_MEDIA;

import java.util.Map;

import net.zalneria.app.AppContext;
import net.zalneria.app.AppException;
import net.zalneria.app.R;
import net.zalneria.app.bean.Result;
import net.zalneria.app.bean.User;
import net.zalneria.app.bean.WechatOpenidBean;
import net.zalneria.app.common.StringUtils;
import net.zalneria.app.common.UIHelper;
import net.zalneria.app.widget.ClearableEditText;
import net.zalneria.app.widget.LoadingDialog;

/**
 * 资金提现
 **/
public class AmountWithdrawDepositActivity extends BaseActivity implements View.OnClickListener {
    /**
     * Tags stored in msg.arg1 so the handler knows whether a reply belongs to the openId lookup or
     * to the withdrawal request.
     */
    private final static int WECHAT_OPENDI = 1;
    private final static int WITHDRAW = 2;
    private String name;//真实姓名
    private String idCard;//身份证号
    /**
     * Balance read once from the login info in onCreate and not reassigned anywhere else in this
     * screen.
     */
    private double mMoney;//总金额
    /**
     * Parsed from the amount field as an int and sent to the server multiplied by 100.
     */
    private int wdMoney;//提现金额
    private ImageView amount_dtl_btn_back;
    private RelativeLayout bing_rl;
    private TextView tv_wxname, tv_bing_state, tv_all_money, btn_sure_wd;
    private ClearableEditText edt_wd_name, edt_wd_idcard, edt_wd_money;
    private String wecharname;
    //授权接口
    private UMShareAPI mUMShareAPI;
    /**
     * Set only by the handler after the profile fetch and then the server lookup both succeed;
     * while it is empty, submission is blocked.
     */
    private String unionid;
    private String openId;
    private Context context;
    private AppContext appContext;
    private LoadingDialog loading;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.amount_withdraw_deposit);
        appContext = (AppContext) getApplication();
        context = AmountWithdrawDepositActivity.this;
        User user = appContext.getLoginInfo();
        // Cached here because both the fill-all shortcut and the amount check compare against this
        // value.
        mMoney = user.getAmount();
        initView();
        mUMShareAPI = UMShareAPI.get(this);
    }

    /**
     * 获取view
     */
    private void initView() {
        amount_dtl_btn_back = (ImageView) findViewById(R.id.amount_dtl_btn_back);
        bing_rl = (RelativeLayout) findViewById(R.id.bing_rl);
        tv_wxname = (TextView) findViewById(R.id.tv_wxname);
        tv_bing_state = (TextView) findViewById(R.id.tv_bing_state);
        edt_wd_name = (ClearableEditText) findViewById(R.id.edt_wd_name);
        edt_wd_idcard = (ClearableEditText) findViewById(R.id.edt_wd_idcard);
        edt_wd_money = (ClearableEditText) findViewById(R.id.edt_wd_money);
        tv_all_money = (TextView) findViewById(R.id.tv_all_money);
        btn_sure_wd = (TextView) findViewById(R.id.btn_sure_wd);
        amount_dtl_btn_back.setOnClickListener(this);
        tv_all_money.setOnClickListener(this);
        bing_rl.setOnClickListener(this);
        btn_sure_wd.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.amount_dtl_btn_back:
                finish();
                break;
            case R.id.bing_rl:
                //绑定微信
                getPlatformInfo();
                break;
            case R.id.tv_all_money:
                // Fills the amount field with the balance truncated to a whole number, e.g. 12.75
                // becomes 12; a zero or negative balance gives 0.
                int zmoney = 0;
                if (mMoney > 0) {
                    zmoney = (int) mMoney;
                }
                edt_wd_money.setText(zmoney + "");
                break;
            case R.id.btn_sure_wd:
                // openId is assigned only in the handler's success branch for the lookup, so this
                // stops a submission before binding has finished.
                if (TextUtils.isEmpty(openId)) {
                    UIHelper.ToastMessage(this, "请先绑定微信");
                    return;
                }
                name = edt_wd_name.getText().toString().trim();
                if (TextUtils.isEmpty(name)) {
                    UIHelper.ToastMessage(this, "请输入真实姓名");
                    return;
                }
                idCard = edt_wd_idcard.getText().toString().trim();
                if (TextUtils.isEmpty(idCard)) {
                    UIHelper.ToastMessage(this, "请输入身份证号码");
                    return;
                }
                // Rejects a non-empty ID number that fails StringUtils.isIDCard.
                if (!StringUtils.isIDCard(idCard)) {
                    UIHelper.ToastMessage(this, "请输入身份证号码");
                    return;
                }
                String moneyC = edt_wd_money.getText().toString().trim();
                if (TextUtils.isEmpty(moneyC)) {
                    UIHelper.ToastMessage(this, "请输入提现金额");
                    return;
                }
                wdMoney = Integer.parseInt(moneyC);
                // Compares the whole-number request with the fractional balance, e.g. with a
                // balance of 12.75 an entry of 13 is refused and 12 passes.
                if (wdMoney > mMoney) {
                    UIHelper.ToastMessage(this, "提现金额超过账户余额");
                    return;
                }
                // Catches 0 and negative entries, which the balance check above lets through.
                if (wdMoney < 1) {
                    UIHelper.ToastMessage(this, "提现金额至少为1元");
                    return;
                }
                getWithdrawDeposit();
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Forwards activity results to UMShareAPI so the listeners passed to its calls below can
        // receive their callbacks.
        UMShareAPI.get(this).onActivityResult(requestCode, resultCode, data);
    }

    /**
     * 平台api授权
     */
    private void doOauthVerify() {
        // Runs authorization on its own and, when the result carries a non-empty unionid,
        // continues with getPlatformInfo to fetch the profile.
        mUMShareAPI.doOauthVerify((Activity) context, SHARE_MEDIA.WEIXIN, new UMAuthListener() {
            @Override
            public void onStart(SHARE_MEDIA share_media) {

            }

            @Override
            public void onComplete(SHARE_MEDIA share_media, int i, Map<String, String> map) {
                if (map != null && !TextUtils.isEmpty(map.get("unionid"))) {
                    getPlatformInfo();
                } else
                    UIHelper.ToastMessage(context, "绑定微信失败");
            }

            @Override
            public void onError(SHARE_MEDIA share_media, int i, Throwable throwable) {
                UIHelper.ToastMessage(context, "绑定微信失败");
            }

            @Override
            public void onCancel(SHARE_MEDIA share_media, int i) {

            }
        });

    }

    /**
     * 获取微信个人信息
     */

    private void getPlatformInfo() {
        // Starting point of binding: only a non-null map with a non-empty unionid leads on to the
        // server lookup; every other outcome except cancel shows a failure toast.
        mUMShareAPI.getPlatformInfo((Activity) context, SHARE_MEDIA.WEIXIN, new UMAuthListener() {
            @Override
            public void onStart(SHARE_MEDIA share_media) {

            }

            @Override
            public void onComplete(SHARE_MEDIA share_media, int i, Map<String, String> map) {
                if (map == null) {
                    UIHelper.ToastMessage(context, "绑定微信失败");
                } else {
                    unionid = map.get("unionid");
                    if (TextUtils.isEmpty(unionid)) {
                        UIHelper.ToastMessage(context, "绑定微信失败");
                    } else {
                        // Kept in a field so the handler can show it once the openId arrives; if
                        // it is empty, the name label keeps its current text.
                        wecharname = map.get("screen_name");
                        getWechatOpenid(unionid);
                    }
                }
            }

            @Override
            public void onError(SHARE_MEDIA share_media, int i, Throwable throwable) {
                UIHelper.ToastMessage(context, "绑定微信失败");
            }

            @Override
            public void onCancel(SHARE_MEDIA share_media, int i) {

            }
        });
    }
    /**
     * 提现
     */
    private void getWithdrawDeposit() {
        // The dialog is shared with getWechatOpenid, so whichever request runs first creates it
        // and later requests reuse it.
        if (loading == null) {
            loading = new LoadingDialog(context);
            loading.setLoadText("正在提交···");
        }
        loading.show();
        new Thread() {
            public void run() {
                Message msg = handler.obtainMessage();
                msg.arg1 = WITHDRAW;
                try {
                    // The amount is scaled by 100 before sending, e.g. an entry of 12 is sent as
                    // 1200.
                    Result rs = appContext.getWithdrawDeposit(openId, name, wdMoney*100, idCard);
                    if (rs.OK()) {
                        msg.what = 1;
                        // The server's message text is passed on in both branches because the
                        // handler toasts it on success as well as on failure.
                        msg.obj = rs.getErrorMessage();
                    } else {
                        msg.what = 0;
                        msg.obj = rs.getErrorMessage();
                    }
                } catch (AppException e) {
                    e.printStackTrace();
                    msg.what = -1;
                    msg.obj = e;
                }
                handler.sendMessage(msg);
            }
        }.start();
    }
    /**
     * 获取openid
     *
     * @param mUnionid 微信unionid
     */
    private void getWechatOpenid(final String mUnionid) {
        if (loading == null) {
            loading = new LoadingDialog(context);
            loading.setLoadText("正在提交···");
        }
        loading.show();
        new Thread() {
            public void run() {
                Message msg = handler.obtainMessage();
                msg.arg1 = WECHAT_OPENDI;
                try {
                    WechatOpenidBean rs = appContext.getWechatOpenId(mUnionid);
                    // Success needs a validate object that reports OK plus a non-empty openid;
                    // what=1 then carries the openid string.
                    if (rs.getValidate() != null && rs.getValidate().OK() && !TextUtils.isEmpty(rs.getOpenid())) {
                        msg.what = 1;
                        msg.obj = rs.getOpenid();
                    } else if (rs.getValidate() != null && !rs.getValidate().OK()) {
                        msg.what = -2;
                        msg.obj = rs.getValidate().getErrorMessage();
                    } else {
                        msg.what = 0;
                    }
                } catch (AppException e) {
                    e.printStackTrace();
                    msg.what = -1;
                    msg.obj = e;
                }
                handler.sendMessage(msg);
            }
        }.start();
    }

    /**
     * Created while the activity is constructed on the main thread, so handleMessage runs there
     * and may touch views; each reply first dismisses the shared loading dialog.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // context is cleared in onDestroy, so replies that arrive after the screen is gone are
            // dropped here.
            if (context == null) {
                return;
            }
            if (loading != null)
                loading.dismiss();
            switch (msg.arg1) {
                //获取openid
                case WECHAT_OPENDI:
                    switch (msg.what) {
                        case 1: //成功
                            // Storing openId unlocks submission, and the row is made unclickable
                            // so binding cannot be started again.
                            openId = (String) msg.obj;
                            if (!TextUtils.isEmpty(wecharname))
                                tv_wxname.setText(wecharname);
                            tv_bing_state.setText("已绑定");
                            tv_bing_state.setTextColor(getResources().getColor(R.color.c3));
                            bing_rl.setClickable(false);
                            break;
                        case 0:
                            String message = (String) msg.obj;
                            UIHelper.ToastMessage(context, message);
                            break;
                        case -1:
                            AppException e = (AppException) msg.obj;
                            e.makeToast(appContext);
                            break;
                        case -2:
                            message = (String) msg.obj;
                            UIHelper.ToastMessage(context, message);
                            break;
                    }
                    break;
                //提现
                case WITHDRAW:
                    switch (msg.what) {
                        case 1: //成功
                            UIHelper.ToastMessageLong(context, (String) msg.obj);
                            // Returns RESULT_OK to the caller before closing, so it can react to
                            // the completed withdrawal.
                            setResult(RESULT_OK);
                            finish();
                            break;
                        case 0:
                            String message = (String) msg.obj;
                            UIHelper.ToastMessage(context, message);
                            break;
                        case -1:
                            AppException e = (AppException) msg.obj;
                            e.makeToast(appContext);
                            break;
                    }
                    break;
            }

        }
    };

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (loading != null)
            loading.dismiss();
        // Clearing context is what makes the handler ignore late replies from the worker threads.
        context = null;
    }
}
