/*
 * Shows one of two coupon layouts, chosen by the after_redeem launch extra. The invite layout
 * shows an invite code built from the account email, a description whose embedded phrase opens a
 * discount details dialog, and buttons that share the invite text by email, SMS or a share
 * chooser. The discount code layout shows one code from the market manager's coupon-code list,
 * with buttons to copy it to the clipboard or open the coupon web page. The coupon data lives in
 * the shared market manager on BaseApplication.mQQCore. When its coupon entry is not loaded yet, a
 * user-config request is sent instead of building the description. The title bar's right button
 * opens RedeemActivity.
 */
package com.jalrafen.sdk.ui.feature.coupon;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.text.SpannableString;
import android.text.Spanned;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.jalrafen.protocol.memobox.Marketing;
import com.jalrafen.sdk.R;
import com.jalrafen.sdk.core.app.BaseApplication;
import com.jalrafen.sdk.memobox.MarketManager;
import com.jalrafen.sdk.support.msgobserver.business.helper.CouponEntry;
import com.jalrafen.sdk.ui.base.BaseActivity;
import com.jalrafen.sdk.ui.widget.CouponDetailsDialog;
import com.jalrafen.sdk.ui.widget.interfaces.LinkTouchMovementMethod;
import com.jalrafen.sdk.ui.widget.interfaces.TouchableSpan;
import com.jalrafen.sdk.utils.tools.LanguageUtils;
import com.jalrafen.sdk.utils.tools.PreferencesUtils;
import com.jalrafen.sdk.utils.tools.WebUtils;

import java.util.concurrent.CopyOnWriteArrayList;

public class CouponActivity extends BaseActivity {

    /**
     * These views belong to the invite layout, which initData shows only when isAfterRedeem is
     * false.
     */
    private TextView mEmailInvite;
    private TextView mMessageInvite;
    private TextView mCouponDesc;
    private TextView mShareOnSocial;
    private ViewGroup mDiscountCodeLayout;
    private ViewGroup mContentLayout;
    private TextView mRedeemCodeTv;
    /**
     * These views belong to the discount code layout shown after a redeem.
     */
    private TextView mCouponCodeAfterRedeem;
    private TextView mCopyCoupon;
    private TextView mGetDiscountNow;
    private ImageView mCouponImage;
    /**
     * Set from the after_redeem extra. getIntentBundle uses it to pick the title-bar variant, and
     * initData uses it to pick which layout is shown.
     */
    private boolean isAfterRedeem;

    @Override
    protected void setContentViewCreate() {
        setContentView(R.layout.activity_coupon);
    }

    /**
     * Reads after_redeem, which stays false when the intent or its extras are missing. It then
     * sets the right title text, adding an info icon only in the after-redeem case.
     */
    @Override
    protected boolean getIntentBundle() {
        Intent intent = getIntent();
        if (intent != null && intent.getExtras() != null) {
            isAfterRedeem = intent.getExtras().getBoolean("after_redeem",false);
        }
        if(isAfterRedeem){
            setTitleText(RIGHT,getString(R.string.redeem),R.drawable.info);
        }else {
            mtitleRight.setText(getString(R.string.redeem));
        }

        return true;
    }

    @Override
    protected void setToolbarView() {
        mtitleCenter.setText(getString(R.string.coupon));
        setLeftTitle(getString(R.string.tab_more));
    }

    @Override
    protected void initView() {
        mEmailInvite = (TextView) findViewById(R.id.email_invite);
        mMessageInvite = (TextView) findViewById(R.id.message_invite);
        mCouponDesc = (TextView) findViewById(R.id.coupon_desc);
        mShareOnSocial = (TextView) findViewById(R.id.share_on_social);
        mDiscountCodeLayout = (ViewGroup) findViewById(R.id.discount_code_layout);
        mContentLayout = (ViewGroup) findViewById(R.id.content_layout);
        mRedeemCodeTv = (TextView) findViewById(R.id.redeem_code);
        mCouponCodeAfterRedeem = (TextView) findViewById(R.id.coupon_code);
        mCopyCoupon = (TextView) findViewById(R.id.copy_coupon);
        mGetDiscountNow = (TextView) findViewById(R.id.get_discount_now);
        mCouponImage = (ImageView) findViewById(R.id.coupon_image);
        mEmailInvite.setOnClickListener(this);
        mMessageInvite.setOnClickListener(this);
        mShareOnSocial.setOnClickListener(this);
        mCopyCoupon.setOnClickListener(this);
        mGetDiscountNow.setOnClickListener(this);

    }

    @Override
    protected void initData() {
        // The invite branch needs the market manager's coupon entry. If the entry is null, a
        // user-config request is sent and the description and image are left as the layout defines
        // them.
        if(!isAfterRedeem){
            if (BaseApplication.mQQCore.mMarketManager.mCouponEntry != null) {


                // Example: an invited_dis of 20 is formatted as "20%" into the description string.
                String couponDesc = getString(R.string.get_coupons_desc, BaseApplication.mQQCore.mMarketManager.mCouponEntry.invited_dis + "%");
                SpannableString spannable = new SpannableString(couponDesc);
                String clickableString = getString(R.string.get_coupons_desc_clickale);
                // The clickable phrase is found by searching the formatted description for its
                // text. The span runs from its first occurrence to that index plus the phrase
                // length.
                int clickableStartIndex = couponDesc.indexOf(clickableString);
                int clickableEndIndex = clickableStartIndex + clickableString.length();

                int normalColor = getResources().getColor(R.color.basic_gray_bright);
                int linkColor = getResources().getColor(R.color.title_bar_text_color);
                int pressColor = getResources().getColor(R.color.title_bar_text_color_press);

                // Tapping the phrase re-reads the current coupon entry and fills the invited,
                // accepted and total placeholders with percentages. The result is shown in a
                // CouponDetailsDialog.
                TouchableSpan span = new TouchableSpan(linkColor, pressColor, normalColor) {
                    @Override
                    public void onClick(View view) {
                        CouponEntry couponEntry = BaseApplication.mQQCore.mMarketManager.mCouponEntry;
                        String mCouponDetails = getString(R.string.redeem_detail_content);
                        mCouponDetails = mCouponDetails.replace("{invitedDiscount}", couponEntry.invited_dis + "%");
                        mCouponDetails = mCouponDetails.replace("{acceptedDiscount}", couponEntry.accpeted_dis + "%");
                        mCouponDetails = mCouponDetails.replace("{totalDiscount}", couponEntry.totoal_dis + "%");
                        CouponDetailsDialog dialog = new CouponDetailsDialog(CouponActivity.this, mCouponDetails);
                        dialog.show();

                    }
                };
                spannable.setSpan(span, clickableStartIndex, clickableEndIndex, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                // A transparent highlight hides the default tap background. The
                // LinkTouchMovementMethod set below lets the span receive touches.
                mCouponDesc.setHighlightColor(Color.TRANSPARENT);
                mCouponDesc.setText(spannable);
                mCouponDesc.setMovementMethod(new LinkTouchMovementMethod());
                // When the entry's special flag is "1", the special icon replaces the default
                // image and saveHasClickSpecial(true) is stored in preferences.
                if (BaseApplication.mQQCore.mMarketManager.mCouponEntry.special.equals("1")) {
                    mCouponImage.setImageResource(R.drawable.icon_special);
                    PreferencesUtils.saveHasClickSpecial(true);
                }
            } else {
                BaseApplication.mQQCore.mMarketManager.getUserConfigDataReq();
            }
            // The invite code is generated from the account email. The same on-screen text later
            // replaces {inviteCode} in every shared message.
            mRedeemCodeTv.setText(MarketManager.generateInviteCode(BaseApplication.mQQCore.mMemoBoxAccountManager.getUserInfo().email));
            showContentLayout();
        }else {
            showDiscountCodeLayout();
        }

    }

    private void showContentLayout() {
        mContentLayout.setVisibility(View.VISIBLE);
        mDiscountCodeLayout.setVisibility(View.GONE);
    }

    private void showDiscountCodeLayout() {
        mDiscountCodeLayout.setVisibility(View.VISIBLE);
        mContentLayout.setVisibility(View.GONE);
        mCouponCodeAfterRedeem.setText(getCouponCode());

    }

    /**
     * Returns the code of the entry with the largest ctime. When ctimes are equal, the earlier
     * list entry wins because the comparison is strict. Example: ctimes 5, 9, 7 select the entry
     * with 9. An empty list returns the empty string.
     */
    private String getCouponCode(){
        String couponCode = "";
        CopyOnWriteArrayList<Marketing.CouponCodeInfo> list = BaseApplication.mQQCore.mMarketManager.getmCouponCodeInfoList();
        Marketing.CouponCodeInfo mOldestItem = null;
        if (list.size() > 0) {
            mOldestItem = list.get(0);
            for (int i = 1; i < list.size(); i++) {
                if (mOldestItem.getCtime() < list.get(i).getCtime()) {
                    mOldestItem = list.get(i);
                }

            }
            couponCode = mOldestItem.getCode();
        }
        return couponCode;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }


    @Override
    protected void onRightBtnClicked() {
        // Opens RedeemActivity from the title bar's right button in both layouts.
        Intent intent = new Intent(CouponActivity.this, RedeemActivity.class);
        startActivity(intent);
    }

    @Override
    public void onDebounceClick(View v) {
        int id = v.getId();
        if (id == R.id.email_invite) {
            String sharedStr = "";
            // Share text is taken only when an entry exists and its Chinese text is non-empty. The
            // locale then picks the Chinese or English text; otherwise the message stays empty.
            if (BaseApplication.mQQCore.mMarketManager.mCouponEntry != null && !BaseApplication.mQQCore.mMarketManager.mCouponEntry.share_text_zh.equals("")) {
                if (LanguageUtils.isZH()) {
                    sharedStr = BaseApplication.mQQCore.mMarketManager.mCouponEntry.share_text_zh;
                } else {
                    sharedStr = BaseApplication.mQQCore.mMarketManager.mCouponEntry.share_text_en;
                }
            }

            // Every {inviteCode} in the text is replaced with the invite code shown on screen. An
            // empty text stays empty.
            sharedStr = sharedStr.replace("{inviteCode}", mRedeemCodeTv.getText());
            Intent intent = new Intent(Intent.ACTION_SENDTO);
            intent.setData(Uri.parse("mailto:")); // only email apps should handle this
            intent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.mail_title));
            intent.putExtra(Intent.EXTRA_TEXT, sharedStr);
            startActivity(intent);

        } else if (id == R.id.message_invite) {
            // The smsto: URI has no number, so the user picks the recipient. The body goes in the
            // sms_body extra.
            Intent sendIntent = new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:"));
            String sharedStr = "";
            if (BaseApplication.mQQCore.mMarketManager.mCouponEntry != null && !BaseApplication.mQQCore.mMarketManager.mCouponEntry.share_text_zh.equals("")) {
                if (LanguageUtils.isZH()) {
                    sharedStr = BaseApplication.mQQCore.mMarketManager.mCouponEntry.share_text_zh;
                } else {
                    sharedStr = BaseApplication.mQQCore.mMarketManager.mCouponEntry.share_text_en;
                }
            }


            sharedStr = sharedStr.replace("{inviteCode}", mRedeemCodeTv.getText());
            sendIntent.putExtra("sms_body", sharedStr);
            startActivity(sendIntent);
        } else if (id == R.id.share_on_social) {
            Intent myIntent = new Intent(Intent.ACTION_SEND);
            myIntent.setType("text/plain");
            String sharedStr = "";
            CouponEntry entry = BaseApplication.mQQCore.mMarketManager.mCouponEntry;
            // Same selection rule as the email and SMS branches, written as a conditional
            // expression.
            if (entry != null && !entry.share_text_zh.equals("")) {
                sharedStr = LanguageUtils.isZH() ? entry.share_text_zh : entry.share_text_en;
            }
            sharedStr = sharedStr.replace("{inviteCode}", mRedeemCodeTv.getText());
            myIntent.putExtra(Intent.EXTRA_TEXT, sharedStr);
            // Wraps the plain-text send in a chooser titled "Share to", so the user picks the
            // target app each time.
            startActivity(Intent.createChooser(myIntent, "Share to"));
        } else if (id == R.id.copy_coupon) {
            ClipboardManager myClipboard;
            myClipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
            String text;
            // Copies whatever code showDiscountCodeLayout placed on screen, which is empty when
            // the coupon list was empty.
            text = mCouponCodeAfterRedeem.getText().toString();
            ClipData myClip;
            myClip = ClipData.newPlainText(null, text);
            myClipboard.setPrimaryClip(myClip);

        }else if(id == R.id.get_discount_now){
            // Opens the coupon usage URL stored in string resources.
            WebUtils.viewUrl(this,getString(R.string.use_coupon_url));
        }
    }
}
