/*
 * Holds marketing and account state received from the server, such as the verify-account response,
 * user config data and the redeem-discount and coupon-code lists, and passes request calls on to
 * the business manager. Storing user config parses its payload as JSON, reads the "coupon" object
 * and, when it has English share text, compares its version with the cached entry to set
 * hasNewCouponVersion, saves the entry to preferences, and then posts UserPrivateDataUpdateEvent.
 * It also derives an invite code from a user name.
 */
package com.jalrafen.sdk.memobox;

import android.content.Context;

import com.jalrafen.protocol.memobox.Account;
import com.jalrafen.protocol.memobox.Marketing;
import com.jalrafen.sdk.core.app.BaseApplication;
import com.jalrafen.sdk.support.eventbus.EventBus;
import com.jalrafen.sdk.support.eventbus.event.UserPrivateDataUpdateEvent;
import com.jalrafen.sdk.support.msgobserver.business.helper.CouponEntry;
import com.jalrafen.sdk.utils.tools.MD5Generator;
import com.jalrafen.sdk.utils.tools.PreferencesUtils;

import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class MarketManager {

    private final static String LOG_TAG = MarketManager.class.getSimpleName();
    public CouponEntry mCouponEntry;
    private Context mContext;

    private Account.VerifyAccountRsp mVerifyAccountRsp;
    private Account.UserConfigData mUserConfigData;

    /**
     * Copy-on-write lists let readers iterate while another thread changes them; the setters
     * replace the whole list object.
     */
    private CopyOnWriteArrayList<Marketing.RedeemDiscountInfo> mRedeemDiscountInfoList = new CopyOnWriteArrayList<>();
    private CopyOnWriteArrayList<Marketing.CouponCodeInfo> mCouponCodeInfoList = new CopyOnWriteArrayList<>();
    public MarketManager(Context c) {
        mContext = c;
    }

    public Account.VerifyAccountRsp getmVerifyAccountRsp() {
        return mVerifyAccountRsp;
    }

    public void setmVerifyAccountRsp(Account.VerifyAccountRsp mVerifyAccountRsp) {
        this.mVerifyAccountRsp = mVerifyAccountRsp;
    }

    public CopyOnWriteArrayList<Marketing.CouponCodeInfo> getmCouponCodeInfoList() {
        return mCouponCodeInfoList;
    }

    public void setmCouponCodeInfoList(CopyOnWriteArrayList<Marketing.CouponCodeInfo> mCouponCodeInfoList) {
        this.mCouponCodeInfoList = mCouponCodeInfoList;
    }

    public CopyOnWriteArrayList<Marketing.RedeemDiscountInfo> getmRedeemDiscountInfoList() {
        return mRedeemDiscountInfoList;
    }

    public void setmRedeemDiscountInfoList(CopyOnWriteArrayList<Marketing.RedeemDiscountInfo> mRedeemDiscountInfoList) {
        this.mRedeemDiscountInfoList = mRedeemDiscountInfoList;
    }

    public Account.UserConfigData getmUserConfigData() {
        return mUserConfigData;
    }

    /**
     * The 36 symbols an invite code can use.
     */
    private final static String CHAR_TABLE = "0123456789abcdefghijklmnopqrstuvwxyz";

    /**
     * The config is stored before parsing, and the update event is posted even when the JSON fails
     * to parse. The bytes are decoded with the platform default charset.
     */
    public void setmUserConfigData(Account.UserConfigData mUserConfigData) {
        this.mUserConfigData = mUserConfigData;
        try {
            byte[] bytes = mUserConfigData.getData().toByteArray();
            String response = new String(bytes);
            JSONObject json = new JSONObject(response);
            CouponEntry checkCouponEntry = new CouponEntry(json.optJSONObject("coupon"));
            // Only an entry with non-empty English share text replaces the cache; otherwise the
            // cached entry and the flag stay as they were.
            if (!checkCouponEntry.share_text_en.equals("")) {
                if (mCouponEntry == null || !mCouponEntry.ver.equals(checkCouponEntry.ver)) {
                    hasNewCouponVersion = true;
                    // A new coupon version also clears the saved clicked flag in preferences.
                    PreferencesUtils.saveHasClickSpecial(false);
                } else {
                    hasNewCouponVersion = false;
                }
                mCouponEntry = checkCouponEntry;
                // Save coupon info
                PreferencesUtils.saveCouponEntry(mCouponEntry.toString());
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        EventBus.defaultBus().post(new UserPrivateDataUpdateEvent());
    }

    public boolean hasNewCouponVersion;

    public void getRedeemDiscountInfoListFromServer() {
        BaseApplication.mQQCore.mBusinessManager.getRedeemAndCouponReq();
    }

    public void verifyRedeemInviteCodeReq(String inviteCode) {
        BaseApplication.mQQCore.mBusinessManager.verifyRedeemInviteCodeReq(inviteCode);
    }

    public void getUserConfigDataReq() {
        BaseApplication.mQQCore.mBusinessManager.getUserConfigDataReq();
    }

    public void redeemCouponCodeReq() {
        BaseApplication.mQQCore.mBusinessManager.redeemCouponCodeReq();
    }

    public void sendRedeemVerifyEmailReq() {
        BaseApplication.mQQCore.mBusinessManager.sendRedeemVerifyEmailReq();
    }

    public void verifyRedeemEmailCodeReq(String emailCode) {
        BaseApplication.mQQCore.mBusinessManager.verifyRedeemEmailCodeReq(emailCode);
    }

    /**
     * Appends "coupon", takes the MD5 digest (16 bytes) and turns each byte pair into one
     * character, giving 8 characters. Example: bytes 0x10, 0x02 give 0x0210 = 528, and 528 % 36 =
     * 24, which is 'o'. The same name always yields the same code.
     */
    public static String generateInviteCode(String userName){
        String inviteCode = "";
        userName = userName + "coupon";
        byte[] inviteCodeMd5 = MD5Generator.getMD5(userName.getBytes());
        // each pair of digest bytes (little-endian) picks one character from the table
        for (int i = 0; i < inviteCodeMd5.length; i += 2) {
            int hh = inviteCodeMd5[i + 1] & 0xff;
            int ll = inviteCodeMd5[i] & 0xff;
            int value = (hh << 8) | ll;
            inviteCode += CHAR_TABLE.charAt(value % CHAR_TABLE.length());
        }
        return inviteCode;

    }

    /**
     * Empties only the two lists; the coupon entry, config data and verify response remain.
     */
    public void clear() {
        mRedeemDiscountInfoList.clear();
        mCouponCodeInfoList.clear();
    }
}
