/*
 * Builds and decodes a framed message: one start byte, a fixed-size JalrafenMessageHead, a body
 * and one end byte. toBytes joins a prepared head and raw body into a buffer sized by the head's
 * package length. parseFrom takes a head the caller has already read from the same frame and
 * checks both end markers. It then cuts the body out at the offset after the head and decodes it
 * into a protobuf Message chosen by the head's command. The raw body, decoded object and marker
 * bytes are mutable fields shared by both directions and by the chained setters.
 */
package com.jalrafen.protocol.base;

import com.google.protobuf.Message;
import com.jalrafen.protocol.memobox.Account;
import com.jalrafen.protocol.memobox.Marketing;
import com.jalrafen.protocol.memobox.MemoBox;
import com.jalrafen.protocol.memobox.Payment;
import com.jalrafen.protocol.memobox.Resource;
import com.jalrafen.protocol.memobox.Voip;
import com.jalrafen.sdk.core.sdk.utils.LogUtils;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;

import org.apache.commons.codec.binary.Hex;

import static com.jalrafen.protocol.base.JalrafenMessageCommon.Command.*;

public class JalrafenMessage {

    private static final String LOG_TAG = JalrafenMessage.class.getSimpleName();

    /**
     * Hold the first and last byte of the latest data passed to parseFrom. They are stored before
     * the marker check, so they reflect rejected frames too; toBytes writes the constants and
     * ignores these.
     */
    private byte   mStart;
    private byte   mEnd;
    /**
     * Raw body bytes that toBytes writes between head and end marker; parseFrom clears it only
     * when the head says the body is empty, and otherwise leaves it unchanged.
     */
    private byte[] mBody;
    /**
     * Decoded response set by parseFrom; it is not reset before the command switch, so commands
     * with no decoder keep whatever object was there before.
     */
    private Message mBodyObj;

    private JalrafenMessageHead mHead;

    /**
     * Wraps a head and body for sending; the head's package length must already count both
     * markers, the head and this body.
     */
    public JalrafenMessage(JalrafenMessageHead head, byte[] body) {
        mHead = head;
        mBody = body;
    }

    /**
     * Starts with an empty head so setters and parseFrom have an object to work on; the body stays
     * null until set.
     */
    public JalrafenMessage() {
        mHead = new JalrafenMessageHead();
    }

    public byte[] toBytes() throws IOException {

        // The buffer is exactly the package length, so it must equal 2 + getHeadLen() + body
        // length, for example 2 + 94 + 10 = 106 for a 10-byte body. A larger value leaves trailing
        // zero bytes and a smaller one makes put throw BufferOverflowException.
        ByteBuffer buf = ByteBuffer.allocate(mHead.getPkgLen());

        buf.put(JalrafenMessageCommon.TN_STX);
        byte[] head = mHead.toBytes();
        buf.put(head);
        buf.put(mBody);
        buf.put(JalrafenMessageCommon.TN_ETX);

        return buf.array();
    }

    /**
     * Decodes data as one complete frame, using a head the caller parsed from the same bytes.
     * Returns true for an empty body, for a decoded body and also for commands without a decoder.
     * Returns false when either marker is wrong or the protobuf decoder throws. The given head is
     * stored only after the markers pass.
     */
    public boolean parseFrom(JalrafenMessageHead head, byte[] data) {

        try {
            // data must hold at least one byte; the body offsets below come from the head, not
            // from data.length.
            mStart = data[0];
            mEnd = data[data.length - 1];

            if ( mStart == JalrafenMessageCommon.TN_STX && mEnd == JalrafenMessageCommon.TN_ETX ) {
                mHead = head;

                short cmd = mHead.getCommand();

                // Body size is the package length minus the two marker bytes and the 94-byte head;
                // a package length of 100 gives 100 - 2 - 94 = 4.
                int bodyLen = mHead.getPkgLen() - 2 - JalrafenMessageHead.getHeadLen();

                // A package length of 96 or less means no body: both body fields are nulled and
                // the frame still counts as parsed.
                if ( bodyLen <= 0 ) {
                    mBodyObj = null;
                    mBody = null;
                    return true;
                }

                LogUtils.d(LOG_TAG, String.format("message cmd %d body %d ret %d",
                                                  cmd, bodyLen, mHead.getResult()));

                // The stream starts right after the start marker and head, at offset 95, and spans
                // only the body length, so the end marker never reaches the decoder; with a
                // package length of 100 it reads bytes 95 to 98.
                ByteArrayInputStream bodyBais = new ByteArrayInputStream(data,
                                                                         1 + JalrafenMessageHead.getHeadLen(),
                                                                         mHead.getPkgLen() - 2 - JalrafenMessageHead.getHeadLen());

                // The 16-bit command is widened to int for the match, so only codes up to 0x7FFF
                // can reach a case. Each case decodes the stream with the response type for that
                // command. InvalidProtocolBufferException is an IOException and lands in the catch
                // below.
                switch ( cmd ) {
                // Login and SDK registration share the same login response type.
                case TN_CMD_LOGIN:
                case TN_CMD_SDK_REGISTER: {
                    Account.LoginRsp rsp = Account.LoginRsp.parseFrom(bodyBais);
                    mBodyObj = rsp;
                    break;
                }
                case TN_CMD_VERIFY_ACC_REQ: {
                    Account.VerifyAccountRsp verifyrsp = Account.VerifyAccountRsp.parseFrom(bodyBais);
                    mBodyObj = verifyrsp;
                    break;
                }
                case TN_CMD_GET_FRIEND_LIST: {
                    MemoBox.GetFriendListRsp rsp = MemoBox.GetFriendListRsp.parseFrom(bodyBais);
                    mBodyObj = rsp;
                    break;
                }
                case TN_CMD_GET_MSG: {
                    MemoBox.GetMsgRsp rsp = MemoBox.GetMsgRsp.parseFrom(bodyBais);
                    mBodyObj = rsp;
                    break;
                }
                case TN_CMD_PAIR_MEMOBOX: {
                    LogUtils.i(LOG_TAG, "TN_CMD_PAIR_MEMOBOX " + cmd);
                    MemoBox.PairMemoBoxRsp pmb = MemoBox.PairMemoBoxRsp.parseFrom(bodyBais);
                    mBodyObj = pmb;
                    break;
                }
                case TN_CMD_MSG_PUSH: {
                    MemoBox.MsgInfo msgInfo = MemoBox.MsgInfo.parseFrom(bodyBais);
                    mBodyObj = msgInfo;
                    break;
                }
                // Feedback has no decoded body; mBodyObj is left as it was.
                case TN_CMD_USER_FEEDBACK: {
                    break;
                }
                case TN_CMD_SET_USERINFO: {
                    Account.SetUserInfoRsp suir = Account.SetUserInfoRsp.parseFrom(bodyBais);
                    mBodyObj = suir;
                    break;
                }
                case TN_CMD_SET_FRIEND_INFO: {
                    MemoBox.SetFriendInfoRsp sfir = MemoBox.SetFriendInfoRsp.parseFrom(bodyBais);
                    mBodyObj = sfir;
                    break;
                }
                case TN_CMD_QRY_USERINFO: {
                    Account.QueryUserInfoRsp rsp = Account.QueryUserInfoRsp.parseFrom(bodyBais);
                    mBodyObj = rsp;
                    break;
                }
                case TN_CMD_QUERY_MEMOBOX: {
                    MemoBox.QueryMemoBoxRsp qmbr = MemoBox.QueryMemoBoxRsp.parseFrom(bodyBais);
                    mBodyObj = qmbr;
                    break;
                }
                case TN_CMD_CREATE_ORDER:{
                    Payment.CreateOrderRsp rsp = Payment.CreateOrderRsp.parseFrom(bodyBais);
                    mBodyObj = rsp;
                    break;
                }
                case TN_CMD_QUERY_ORDER:{
                    Payment.QueryOrderRsp rsp = Payment.QueryOrderRsp.parseFrom(bodyBais);
                    mBodyObj = rsp;
                    break;
                }
                case TN_CMD_PREPAY_ORDER:{
                    Payment.PrepayOrderRsp rsp = Payment.PrepayOrderRsp.parseFrom(bodyBais);
                    mBodyObj = rsp;
                    break;
                }
                case TN_CMD_GET_NEW_APP_VERSION:{
                    MemoBox.GetNewAppVersionRsp rsp = MemoBox.GetNewAppVersionRsp.parseFrom(bodyBais);
                    mBodyObj = rsp;
                    break;
                }
                case TN_CMD_DOWNLOAD_RECORD_LOG: {
                    MemoBox.DownloadMemoBoxRecordRsp rsp = MemoBox.DownloadMemoBoxRecordRsp.parseFrom(bodyBais);
                    mBodyObj = rsp;
                    break;
                }
                case TN_CMD_UPLOAD_REFILL_REMINDER: {
                    MemoBox.UploadRefillReminderRsp rsp = MemoBox.UploadRefillReminderRsp.parseFrom(bodyBais);
                    mBodyObj = rsp;
                    break;
                }
                case TN_CMD_DOWNLOAD_REFILL_REMINDER: {
                    MemoBox.DownloadRefillReminderRsp refill = MemoBox.DownloadRefillReminderRsp.parseFrom(bodyBais);
                    mBodyObj = refill;
                    break;
                }
                case TN_CMD_SUPERVISE_MEMOBOX : {
                    MemoBox.SuperviseMemoBoxRsp rsp = MemoBox.SuperviseMemoBoxRsp.parseFrom(bodyBais);
                    mBodyObj = rsp;
                    break;
                }
                case TN_CMD_QUERY_SIM_INFO: {
                    MemoBox.QuerySimRsp rsp = MemoBox.QuerySimRsp.parseFrom(bodyBais);
                    mBodyObj = rsp;
                    break;
                }
                case TN_CMD_GET_REDEEM_AND_COUPON: {
                    Marketing.GetRedeemAndCouponRsp rsp = Marketing.GetRedeemAndCouponRsp.parseFrom(bodyBais);
                    mBodyObj = rsp;
                    break;
                }
                case TN_CMD_VERIFY_INVITE_CODE: {
                    Marketing.VerifyRedeemInviteCodeRsp rsp = Marketing.VerifyRedeemInviteCodeRsp.parseFrom(bodyBais);
                    mBodyObj = rsp;
                    break;
                }
                case TN_CMD_REDEEM_COUPON_CODE: {
                    Marketing.RedeemCouponCodeRsp rsp = Marketing.RedeemCouponCodeRsp.parseFrom(bodyBais);
                    mBodyObj = rsp;
                    break;
                }
                case TN_CMD_WEB_DOWNLOAD_RESOURCE: {
                    Resource.WebDownloadResourceRsp rsp = Resource.WebDownloadResourceRsp.parseFrom(bodyBais);
                    mBodyObj = rsp;
                    break;
                }
                case TN_CMD_VOIP_CALL_MSG: {
                    Voip.VoipCallMsg msgInfoTemp = Voip.VoipCallMsg.parseFrom(bodyBais);
                    mBodyObj = msgInfoTemp;
                    break;
                }
                case TN_CMD_UPDATE_MEMOBOX_ROM: {
                    MemoBox.UpdateMemoBoxRomRsp rsp = MemoBox.UpdateMemoBoxRomRsp.parseFrom(bodyBais);
                    mBodyObj = rsp;
                    break;
                }
                case TN_CMD_UPLOAD_MEMOBOX_SETTING: {
                    MemoBox.UploadMemoBoxSettingRsp rsp = MemoBox.UploadMemoBoxSettingRsp.parseFrom(bodyBais);
                    mBodyObj = rsp;
                    break;
                }
                case TN_CMD_DOWNLOAD_MEMOBOX_SETTING: {
                    MemoBox.DownloadMemoBoxSettingRsp rsp = MemoBox.DownloadMemoBoxSettingRsp.parseFrom(bodyBais);
                    mBodyObj = rsp;
                    break;
                }
                case TN_CMD_CHG_PSW: {
                    Account.ChangePasswordRsp rsp = Account.ChangePasswordRsp.parseFrom(bodyBais);
                    mBodyObj = rsp;
                    break;
                }
                case TN_CMD_GET_USER_PRIVATE_DATA: {
                    Account.GetUserConfigDataRsp rsp = Account.GetUserConfigDataRsp.parseFrom(bodyBais);
                    mBodyObj = rsp;
                    break;
                }
                // Unknown commands are logged but still return true, with mBodyObj unchanged.
                default:
                    LogUtils.i(LOG_TAG, "not support cmd " + cmd);
                    break;
                }

                return true;
            }else{
                // The whole frame is logged as hex so a misframed buffer can be inspected; mHead
                // keeps its previous value here.
                LogUtils.e(LOG_TAG, String.format("parseFrom wrong format data:%d, %s",
                                                  data.length, new String(Hex.encodeHex(data))));
            }
        } catch (IOException ex) {
            // Decoding errors are logged and reported as false; by this point mHead has already
            // been replaced by the given head.
            LogUtils.e(LOG_TAG, ex);
        }
        return false;
    }

    public static String getLogTag() {
        return LOG_TAG;
    }

    public byte[] getBody() {
        return mBody;
    }

    /**
     * Setters return this so a message can be built in one chain; setBody does not update the
     * head's package length, which toBytes relies on.
     */
    public JalrafenMessage setBody(byte[] body) {
        mBody = body;
        return this;
    }

    public Message getBodyObj() {
        return mBodyObj;
    }

    /**
     * Sets the decoded object only; toBytes never serializes it, so mBody must be set separately
     * for sending.
     */
    public JalrafenMessage setBodyObj(Message bodyObj) {
        mBodyObj = bodyObj;
        return this;
    }

    public byte getEnd() {
        return mEnd;
    }

    /**
     * setStart and setEnd change only the stored bytes; toBytes still writes TN_STX and TN_ETX.
     */
    public JalrafenMessage setEnd(byte end) {
        mEnd = end;
        return this;
    }

    public JalrafenMessageHead getHead() {
        return mHead;
    }

    public JalrafenMessage setHead(JalrafenMessageHead head) {
        mHead = head;
        return this;
    }

    public byte getStart() {
        return mStart;
    }

    public JalrafenMessage setStart(byte start) {
        mStart = start;
        return this;
    }
}
