/*
 * Shows the discounts that the market manager holds for redeeming. It lets the user add an
 * 8-character invite code and starts redeeming the listed discounts. onCreate registers
 * mUIObserver with the application and onDestroy removes it. initData shows the loading layout and
 * asks the server for the list, and each reply comes back through that observer, which refreshes
 * the screen or reports an error. The adapter reads the market manager's list directly on every
 * call, so resumeData works out the header, footer and empty-text visibility again and then
 * notifies the adapter. Redeeming runs from the redeem button through sendRedeemVerifyEmailReq to
 * a verify-account reply, which either redeems at once or opens VerifySafeCodeActivity.
 */
package com.jalrafen.sdk.ui.feature.coupon;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.jalrafen.protocol.base.JalrafenMessageCommon;
import com.jalrafen.protocol.memobox.Account;
import com.jalrafen.protocol.memobox.Marketing;
import com.jalrafen.sdk.R;
import com.jalrafen.sdk.core.app.BaseApplication;
import com.jalrafen.sdk.core.constants.FAQUtil;
import com.jalrafen.sdk.core.constants.RetCodes;
import com.jalrafen.sdk.core.sdk.inner.InnerProxy;
import com.jalrafen.sdk.support.msgobserver.business.helper.CouponEntry;
import com.jalrafen.sdk.support.msgobserver.business.observer.CommonsObserver;
import com.jalrafen.sdk.support.msgobserver.business.observer.SUIObserver;
import com.jalrafen.sdk.support.msgobserver.business.observer.UIMessage;
import com.jalrafen.sdk.ui.base.BaseActivity;
import com.jalrafen.sdk.ui.widget.DialogProgress;
import com.jalrafen.sdk.ui.widget.RedeemDialog;
import com.jalrafen.sdk.utils.tools.DialogUtils;
import com.jalrafen.sdk.utils.tools.MyTextWatcher;
import com.jalrafen.sdk.utils.tools.StringUtils;
import com.jalrafen.sdk.utils.tools.TimeUtils;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class RedeemActivity extends BaseActivity {
    private TextView mCouponHistory;
    private TextView mRedeemBtn;

    private EditText mCodeEdit;
    private TextView mAdd;

    private ViewGroup mErrorLayout;
    private ViewGroup mHeaderInputLayout;
    private ViewGroup mLoadingLayout;
    private TextView mErrorText;
    private ImageView mLoadingImg;

    private ListView mCouponListView;
    private CouponListAdapter mCouponListAdapter;
    private TextView mNoCouponTv;
    private DialogProgress mLoadingDialog;

    private View header;
    private View footer;

    /**
     * Set true in onResume and cleared only after VerifySafeCodeActivity is started. The confirm
     * listener and the verify-account branch act only while it is true.
     */
    private boolean isRedeemActivity;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Paired with unRegisterObserver in onDestroy. The anonymous observer holds a reference to
        // this activity, so it must be removed there.
        BaseApplication.app.registerObserver(mUIObserver);
    }

    @Override
    protected void setContentViewCreate() {
        setContentView(R.layout.activity_redeem);
    }

    @Override
    protected void setToolbarView() {
        mtitleCenter.setText(getString(R.string.redeem));
        setLeftTitle(getString(R.string.coupon));
        setTitleText(RIGHT,getString(R.string.help_info),R.drawable.info);
    }

    @Override
    protected void initView() {
        mErrorLayout = (ViewGroup) findViewById(R.id.error_layout);
        mErrorText = (TextView) findViewById(R.id.text);
        mLoadingImg = (ImageView) findViewById(R.id.special_loading);
        mLoadingLayout = (ViewGroup) findViewById(R.id.loading_layout);
        mCouponListView = (ListView) findViewById(R.id.coupon_list);
        mCouponListAdapter = new CouponListAdapter();

        // The header carries the code input, the add button and the no-coupon text, and it scrolls
        // with the list. It is added here, before initData calls setAdapter, which older ListView
        // versions require.
        header = LayoutInflater.from(this).inflate(R.layout.header_coupon_list, null);
        mCodeEdit = (EditText) header.findViewById(R.id.redeem_code_input);
        mAdd = (TextView) header.findViewById(R.id.add);
        mHeaderInputLayout = (ViewGroup) header.findViewById(R.id.input_layout);
        mNoCouponTv = (TextView) header.findViewById(R.id.no_coupon);
        mCouponListView.addHeaderView(header);
        mLoadingDialog = new DialogProgress(this);

        // The footer holds the history link and the redeem button, and both are shown or hidden by
        // checkHistory and checkInvited.
        footer = LayoutInflater.from(this).inflate(R.layout.footer_coupon_list, null);
        mCouponListView.addFooterView(footer);
        mCouponHistory = (TextView) footer.findViewById(R.id.coupon_history);
        mRedeemBtn = (TextView) footer.findViewById(R.id.redeem_btn);
        mRedeemBtn.setOnClickListener(this);
        mCouponHistory.setOnClickListener(this);
        mAdd.setOnClickListener(this);

        // Long-pressing the title opens the system keyboard picker. Returning false leaves the
        // long press unconsumed.
        mtitleCenter.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                InputMethodManager inputMethodManager;
                inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                inputMethodManager.showInputMethodPicker();
                return false;
            }
        });
    }

    @Override
    protected void initData() {
        // loadingStart casts the loading image's background to AnimationDrawable, so the layout
        // must give that image an animation-list background or this throws ClassCastException.
        loadingStart();
        // The history link stays hidden until checkHistory finds at least one past coupon code.
        mCouponHistory.setVisibility(View.GONE);
        mCouponListView.setAdapter(mCouponListAdapter);
        mAdd.setEnabled(false);
        mCodeEdit.addTextChangedListener(new MyTextWatcher() {
            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                // Add is enabled only at exactly 8 characters: 7 or 9 characters keep it disabled.
                mAdd.setEnabled(charSequence.length() == 8);
            }
        });
        showLoadingLayout();
        // The reply reaches mUIObserver as TN_CMD_GET_REDEEM_AND_COUPON, which replaces the
        // loading layout with the list on success.
        BaseApplication.mQQCore.mMarketManager.getRedeemDiscountInfoListFromServer();

    }

    @Override
    protected void onResume() {
        // Coming back from VerifySafeCodeActivity turns redeeming on again here. resumeData picks
        // up list changes made while other screens were on top.
        isRedeemActivity = true;
        resumeData();
        super.onResume();
    }

    /**
     * Each show method makes exactly one of the list, loading and error layouts visible and hides
     * the other two.
     */
    private void showContentLayout() {
        mCouponListView.setVisibility(View.VISIBLE);
        mLoadingLayout.setVisibility(View.GONE);
        mErrorLayout.setVisibility(View.GONE);
    }

    private void showLoadingLayout() {
        mLoadingLayout.setVisibility(View.VISIBLE);
        mCouponListView.setVisibility(View.GONE);
        mErrorLayout.setVisibility(View.GONE);
    }

    private void showErrorLayout() {
        mErrorLayout.setVisibility(View.VISIBLE);
        mCouponListView.setVisibility(View.GONE);
        mLoadingLayout.setVisibility(View.GONE);
    }

    /**
     * Unlike showLoadingLayout, this leaves the list's visibility alone, so initData calls both.
     */
    private void loadingStart() {
        mLoadingLayout.setVisibility(View.VISIBLE);
        mErrorLayout.setVisibility(View.GONE);
        AnimationDrawable animation = (AnimationDrawable) mLoadingImg.getBackground();
        animation.start();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        BaseApplication.app.unRegisterObserver(mUIObserver);
    }

    @Override
    public void onDebounceClick(View view) {
        int id = view.getId();
        if (id == R.id.redeem_btn) {
            // Sums every listed discount and compares the sum with totoal_dis parsed as an int.
            // For example, discounts 5 and 10 give 15: with "15" the confirm runs at once, and
            // with "20" the dialog is shown first. A non-numeric totoal_dis throws
            // NumberFormatException. Before the config has arrived the tap does nothing.
            float total = 0;
            for (int i = 0; i < BaseApplication.mQQCore.mMarketManager.getmRedeemDiscountInfoList().size(); i++) {
                total += BaseApplication.mQQCore.mMarketManager.getmRedeemDiscountInfoList().get(i).getDiscount();
            }
            CouponEntry entry = BaseApplication.mQQCore.mMarketManager.mCouponEntry;
            if (entry == null) {
                return;
            }
            int max = Integer.parseInt(entry.totoal_dis);
            // Both unequal cases show the same dialog, whose confirm button calls
            // mRedeemDialogButtonClickListener. Only an exact match calls onConfirmClick directly.
            if (total < max) {
                new RedeemDialog(this,
                        mRedeemDialogButtonClickListener,
                        getString(R.string.up_to_max_off,max),
                        getString(R.string.less_than_max,max))
                        .show();
            }else if (total == max){
                mRedeemDialogButtonClickListener.onConfirmClick();
            }else {
                new RedeemDialog(this,
                        mRedeemDialogButtonClickListener,
                        getString(R.string.up_to_max_off,max),
                        getString(R.string.less_than_max,max))
                        .show();
            }
        } else if (id == R.id.coupon_history) {
            Intent intent = new Intent(this, CouponsHistoryActivity.class);
            startActivity(intent);
        } else if (id == R.id.add) {
            // The code is sent exactly as typed, which the watcher has limited to 8 characters.
            // The progress dialog stays up until mUIObserver receives any message.
            String emailCode = mCodeEdit.getText().toString();
            BaseApplication.mQQCore.mMarketManager.verifyRedeemInviteCodeReq(emailCode);
            mLoadingDialog.show();
        }
    }

    /**
     * Handles each UI message delivered while registered. All view work is posted through
     * runOnUiThread, so views are touched only on the main thread whichever thread calls onUpdate.
     * The progress dialog is dismissed for every message, including commands this screen did not
     * send.
     */
    private SUIObserver mUIObserver = new CommonsObserver(){
        @Override
        public void onUpdate(int code, final UIMessage msg){
            super.onUpdate(code,msg);
            RedeemActivity.this.runOnUiThread(new Runnable(){

                @Override
                public void run() {
                    mLoadingDialog.dismiss();
                    // On success the list is shown and refreshed. The error layout appears only
                    // when the callback's code argument is -2, and its text comes from msg.code.
                    // Any other failure leaves the current layout as it is.
                    if (msg.mCmdCode == JalrafenMessageCommon.Command.TN_CMD_GET_REDEEM_AND_COUPON) {
                        if (msg.code == 0) {
                            showContentLayout();
                            resumeData();
                        } else if (code == -2) {
                            showErrorLayout();
                            mErrorText.setText(RetCodes.getRetString(msg.code));
                        }
                    }else if (msg.mCmdCode == JalrafenMessageCommon.Command.TN_CMD_VERIFY_INVITE_CODE){
                        if (msg.code == 0) {
                            showContentLayout();
                            resumeData();
                        } else {
                            DialogUtils.alertDialg(RedeemActivity.this, RetCodes.getRetString(msg.code));
                        }
                    }else if (msg.mCmdCode == JalrafenMessageCommon.Command.TN_CMD_VERIFY_ACC_REQ){
                        // If the account is already verified, redemption is requested at once.
                        // Otherwise, and only while isRedeemActivity is true and the server
                        // reports that a code was sent, VerifySafeCodeActivity opens. Its coupon
                        // title makes that screen take the redeem path, because it compares the
                        // title with the forget_password string.
                        if (msg.code == 0){
                            Account.VerifyAccountRsp rsp = BaseApplication.mQQCore.mMarketManager.getmVerifyAccountRsp();
                            if (rsp.getAlreadyVerified()){
                                BaseApplication.mQQCore.mMarketManager.redeemCouponCodeReq();
                            }else if (isRedeemActivity){
                                if (rsp.getIsSentCode()) {
                                    Intent intent = new Intent(RedeemActivity.this,VerifySafeCodeActivity.class);
                                    intent.putExtra("email",BaseApplication.mQQCore.mMemoBoxAccountManager.getUserInfo().email);
                                    intent.putExtra("title",getString(R.string.coupon));
                                    startActivity(intent);
                                    // Cleared so that a later verify reply, such as one triggered
                                    // by a resend on the code screen, does not open a second code
                                    // screen.
                                    isRedeemActivity = false;
                                }
                            }
                        }else {
                            DialogUtils.alertDialg(RedeemActivity.this, RetCodes.getRetString(msg.code));
                        }
                    }else if (msg.mCmdCode == JalrafenMessageCommon.Command.TN_CMD_REDEEM_COUPON_CODE){
                        if (msg.code == 0){
                            // A successful redeem opens CouponActivity with the after_redeem extra
                            // set.
                            Intent intent = new Intent(RedeemActivity.this,CouponActivity.class);
                            intent.putExtra("after_redeem",true);
                            startActivity(intent);
                        }else {
                            DialogUtils.alertDialg(RedeemActivity.this, RetCodes.getRetString(msg.code));
                        }
                    }
                }
            });
        }
    };

    /**
     * Confirming sends the verification email request only while isRedeemActivity is true, so a
     * confirm after the code screen has opened does nothing.
     */
    RedeemDialog.RedeemDialogButtonClickListener mRedeemDialogButtonClickListener
            = new RedeemDialog.RedeemDialogButtonClickListener() {
        @Override
        public void onConfirmClick() {
            if (isRedeemActivity) {
                BaseApplication.mQQCore.mMarketManager.sendRedeemVerifyEmailReq();
            }
        }
    };

    @Override
    protected void onRightBtnClicked() {
        // With no setting proxy the help page is simply not opened.
        InnerProxy.ISettingProxy settingProxy = BaseApplication.app.getInnerProxy().getSettingProxy();
        if (settingProxy != null) {
            settingProxy.startHelpCenterDetail(this, FAQUtil.getCouponFAQ(), "");
        }
    }

    /**
     * Holds no data of its own. Every call reads the market manager's discount list, so
     * notifyDataSetChanged must follow any change to that list. Positions here exclude the header,
     * which ListView offsets on its own.
     */
    public class CouponListAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return BaseApplication.mQQCore.mMarketManager.getmRedeemDiscountInfoList().size();
        }

        @Override
        public Object getItem(int i) {
            return BaseApplication.mQQCore.mMarketManager.getmRedeemDiscountInfoList().get(i);
        }

        @Override
        public long getItemId(int i) {
            // The row id is the position, so ids are not stable across list changes.
            return i;
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            ViewHolder vh;
            // Recycled rows reuse the ViewHolder stored in the tag, so findViewById runs only when
            // a row is first inflated.
            if (view == null) {
                vh = new ViewHolder();
                view = LayoutInflater.from(RedeemActivity.this).inflate(R.layout.adapter_coupon_list, null);
                vh.discountOff = (TextView) view.findViewById(R.id.discount_off);
                vh.discountFrom = (TextView) view.findViewById(R.id.discount_from);

                view.setTag(vh);
            } else {
                vh = (ViewHolder) view.getTag();
            }

            Marketing.RedeemDiscountInfo redeemDiscountInfo =
                    BaseApplication.mQQCore.mMarketManager.getmRedeemDiscountInfoList().get(i);
            // The discount is shown as a percentage through StringUtils.getPercentValue. The
            // second line combines the date from ctime with the sender's nickname.
            vh.discountOff.setText(RedeemActivity.this.getString(R.string.discount_off,
                    StringUtils.getPercentValue(redeemDiscountInfo.getDiscount())));

            vh.discountFrom.setText(RedeemActivity.this.getString(R.string.discount_desc,
                    TimeUtils.getDate(redeemDiscountInfo.getCtime()),
                    redeemDiscountInfo.getFromNickname()));

            return view;
        }

        class ViewHolder {
            TextView discountOff;
            TextView discountFrom;
        }
    }
    /**
     * Hides the input header once any current discount came from an invitation. It only ever
     * changes the header from visible to gone and never shows it again. The redeem button is
     * visible exactly when the list is non-empty, so an empty list hides it.
     */
    private void checkInvited() {
        CopyOnWriteArrayList<Marketing.RedeemDiscountInfo> discountInfoList = BaseApplication.mQQCore.mMarketManager.getmRedeemDiscountInfoList();
        if (mHeaderInputLayout.getVisibility() == View.VISIBLE) {
            for (int i = 0; i < discountInfoList.size(); i++) {
                if (discountInfoList.get(i).getSourceType() == Marketing.RedeemDiscountInfo.SourceType.INVITED) {
                    mHeaderInputLayout.setVisibility(View.GONE);
                    break;
                }
            }
        }
        mRedeemBtn.setVisibility(discountInfoList.size()>0?View.VISIBLE:View.GONE);
    }

    /**
     * Applies the same invitation rule to the discounts inside past coupon codes, which hides the
     * input after an invited discount has been used. The history link is shown only when at least
     * one past coupon code exists.
     */
    private void checkHistory() {
        CopyOnWriteArrayList<Marketing.CouponCodeInfo> couponCodeInfoList = BaseApplication.mQQCore.mMarketManager.getmCouponCodeInfoList();
        if (mHeaderInputLayout.getVisibility() == View.VISIBLE) {
            for (int i = 0; i < couponCodeInfoList.size(); i++) {
                Marketing.CouponCodeInfo couponCodeInfo = couponCodeInfoList.get(i);
                List<Marketing.RedeemDiscountInfo> redeemDiscountInfos = couponCodeInfo.getRedeemListList();
                for (int j = 0; j < redeemDiscountInfos.size(); j++) {
                    if (redeemDiscountInfos.get(j).getSourceType() == Marketing.RedeemDiscountInfo.SourceType.INVITED) {
                        mHeaderInputLayout.setVisibility(View.GONE);
                        break;
                    }
                }
            }
        }

        mCouponHistory.setVisibility(couponCodeInfoList.size()>0?View.VISIBLE:View.GONE);
    }

    /**
     * Both checks run first so the header's visibility is settled before the empty-list text is
     * chosen. With an empty list, a visible input hides the no-coupon text and a hidden input
     * shows it. With a non-empty list that text is left unchanged.
     */
    private void resumeData(){
        checkInvited();
        checkHistory();
        if (BaseApplication.mQQCore.mMarketManager.getmRedeemDiscountInfoList().size()==0){
            if (mHeaderInputLayout.getVisibility()==View.VISIBLE){
                mNoCouponTv.setVisibility(View.GONE);
            }else {
                mNoCouponTv.setVisibility(View.VISIBLE);
            }
        }
        mCouponListAdapter.notifyDataSetChanged();
    }
}
