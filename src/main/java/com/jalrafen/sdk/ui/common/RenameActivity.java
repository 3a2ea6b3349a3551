/*
 * Screen for editing one name: the user's own name, a friend's tag, a device from the device
 * manager, or a device from a friend's alarm manager, chosen by the "rename_type" extra. The
 * intent supplies the current name, which fills the field and is compared against on submit. A
 * text watcher enforces a byte-length limit and enables the done button only for valid input.
 * Pressing done sends the request for that type and shows a progress dialog. Completion arrives
 * through the CommonsObserver callback, the device write listener or a DeviceNameInfoUpdateEvent,
 * and on success each closes the screen, most first returning the trimmed name as the activity
 * result.
 */
package com.jalrafen.sdk.ui.common;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.squareup.otto.Subscribe;
import com.jalrafen.lib.ble.listener.IOnWriteDataListener;
import com.jalrafen.protocol.base.JalrafenMessageCommon;
import com.jalrafen.sdk.R;
import com.jalrafen.sdk.core.app.BaseApplication;
import com.jalrafen.sdk.core.constants.AppConstants;
import com.jalrafen.sdk.core.constants.IntentCodes;
import com.jalrafen.sdk.support.data.db.struct.FriendInfoEntity;
import com.jalrafen.sdk.support.data.db.struct.MemoBoxDeviceEntity;
import com.jalrafen.sdk.support.eventbus.EventBus;
import com.jalrafen.sdk.support.eventbus.event.device.DeviceNameInfoUpdateEvent;
import com.jalrafen.sdk.support.msgobserver.business.observer.CommonsObserver;
import com.jalrafen.sdk.support.msgobserver.business.observer.UIMessage;
import com.jalrafen.sdk.ui.base.BaseActivity;
import com.jalrafen.sdk.ui.widget.DialogProgress;
import com.jalrafen.sdk.utils.tools.IntentUtils;

public class RenameActivity extends BaseActivity {
    private EditText mEdit;
    private ViewGroup mErrorLayout;
    private TextView mErrorText;
    /**
     * Holds the name passed in the intent until a success path overwrites it with the submitted
     * text; onRightBtnClicked compares against it, so an unchanged name sends nothing.
     */
    private String name = "";
    private DialogProgress dialog;
    // 0: own account, 1: friend, 2: local device, 3: friend's remote device
    private int type = 0;

    /**
     * Set for FRIEND_TAG_NAME and FRIEND_DEVICE_NAME; the friend whose tag is edited or who owns
     * the device.
     */
    private FriendInfoEntity mFriend;

    /**
     * Set for DEVICE_NAME and FRIEND_DEVICE_NAME; on(...) matches incoming events against this
     * exact instance.
     */
    private MemoBoxDeviceEntity mDevice;
    private String deviceId;

    private String title;
    private String titleLeft;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Registered in onCreate, before any request can be sent from this screen; both
        // registrations are undone in onDestroy.
        BaseApplication.app.registerObserver((mSUIObserver));
        EventBus.defaultBus().register(this);
    }

    /**
     * Handles replies by command code, reacting to any matching reply, not only those this screen
     * sent. A non-zero msg.code only dismisses the dialog and keeps the screen open, so the user
     * can retry.
     */
    private CommonsObserver mSUIObserver = new CommonsObserver() {
        @Override
        public void onUpdate(int code, final UIMessage msg) {
            super.onUpdate(code, msg);
            dialog.dismiss();
            // The switch runs on the main thread via runOnUiThread because it reads the field,
            // sets the result and closes the screen.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    switch (msg.mCmdCode) {
                        case JalrafenMessageCommon.Command.TN_CMD_SET_USERINFO:
                            if (msg.code == 0) {
                                // Re-reads the field instead of keeping the submitted value;
                                // trimming gives the same text onRightBtnClicked sent.
                                name = mEdit.getText().toString()
                                        .trim();
                                if (!name.equals("")) {
                                    setResult(RESULT_OK, new Intent().putExtra(
                                            "name", name));
                                }
                                onBackPressed();
                            }
                            break;
                        case JalrafenMessageCommon.Command.TN_CMD_UPLOAD_MEMOBOX_SETTING:{
                            if (msg.code == 0) {
                                name = mEdit.getText().toString()
                                        .trim();
                                if (!name.equals("")) {
                                    // Device setting replies use IntentCodes.EDIT_DEVICE_NAME as
                                    // the result code instead of RESULT_OK, so the caller has to
                                    // check for that code.
                                    setResult(IntentCodes.EDIT_DEVICE_NAME, new Intent().putExtra(
                                            "name", name));
                                }
                                onBackPressed();
                            }
                        }
                            break;
                        case JalrafenMessageCommon.Command.TN_CMD_SET_FRIEND_INFO:
                            // Friend tag changes close the screen without setting any result.
                            if (msg.code == 0) {
                                onBackPressed();
                            }
                            break;
                    }
                }
            });
        }
    };

    @Override
    protected void setContentViewCreate() {
        setContentView(R.layout.activity_rename);
    }

    @Override
    protected boolean getIntentBundle() {
        if (getIntent() != null && getIntent().getExtras() != null) {
            Bundle bundle = getIntent().getExtras();
            // A missing type falls back to MY_NAME; the original name defaults to an empty string,
            // so any non-empty entry counts as a change.
            type = bundle.getInt("rename_type", AppConstants.RenameType.MY_NAME);
            title = IntentUtils.getString(bundle, "title", "");
            name = IntentUtils.getString(bundle, "name", "");
            titleLeft = IntentUtils.getString(bundle, "title_left", "");
            if (type == AppConstants.RenameType.DEVICE_NAME) {
                deviceId = IntentUtils.getString(bundle, "bleAddress", "");
                // The device is looked up by its "bleAddress" extra.
                mDevice = BaseApplication.mQQCore.mMemoBoxDeviceManager.getDevice(deviceId);
            } else if (type == AppConstants.RenameType.FRIEND_TAG_NAME) {
                // The friend id comes from the "friend" long extra and is 0 when absent.
                mFriend = BaseApplication.mQQCore.mMemoBoxFriendManager.getFriendInfo(getIntent().getLongExtra("friend", 0));
            }else if(type == AppConstants.RenameType.FRIEND_DEVICE_NAME){
                deviceId = IntentUtils.getString(bundle, "bleAddress", "");
                // Here the friend id comes from "uid" instead, and the device is resolved through
                // that friend's alarm manager rather than the global device manager.
                mFriend = BaseApplication.mQQCore.mMemoBoxFriendManager.getFriendInfo(getIntent().getLongExtra("uid", 0));
                mDevice = mFriend.getAlarmManager().getDevice(deviceId);
            }
        }
        // Always reports the bundle as usable; with no extras at all, the MY_NAME defaults apply.
        return true;
    }

    @Override
    protected void setToolbarView() {
        mtitleCenter.setText(title);
        setLeftTitle(titleLeft);
        // The right toolbar title acts as the done button; checkValidName toggles whether it is
        // enabled.
        mtitleRight.setText(getString(R.string.done));
    }

    @Override
    protected void initView() {
        mEdit = (EditText) findViewById(R.id.edit);
        mErrorLayout = (ViewGroup) findViewById(R.id.error_layout);
        mErrorText = (TextView) findViewById(R.id.error_text);
        dialog = new DialogProgress(this);
    }

    @Override
    protected void initData() {
        mEdit.setText(name);
        // Puts the cursor after the prefilled text.
        mEdit.setSelection(name.length());
        mEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                String name = s.toString();
                // A leading space is removed by replacing the text with its trimmed form, which
                // also drops trailing spaces; setText fires this watcher again with the cleaned
                // text, and validation runs on that pass.
                if (name.length() > 0 && name.startsWith(" ")) {
                    mEdit.setText(name.trim());
                    mEdit.setSelection(name.trim().length());
                } else {
                    checkValidName(name);
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }
            @Override
            public void afterTextChanged(Editable s) {
                String name = s.toString();
                // Validation runs here as well, so a normal edit is checked twice with the same
                // text and the same outcome.
                checkValidName(name);
            }
        });
    }

    /**
     * Limits count encoded bytes, not characters: getBytes uses the default charset, UTF-8 on
     * Android, so with the default limit of 20 seven CJK characters (21 bytes) are rejected while
     * twenty ASCII letters pass.
     */
    private void checkValidName(String name){
        int nameLeng=20;
        if(type==AppConstants.RenameType.MY_NAME||type==AppConstants.RenameType.FRIEND_TAG_NAME){
            nameLeng=AppConstants.Valid.NICKNAME_LEN;
        }
        // Empty text only disables done; the too-long message appears only when the limit is
        // exceeded.
        if (name.getBytes().length > nameLeng || name.getBytes().length <= 0) {
            mtitleRight.setEnabled(false);
            if(name.getBytes().length > nameLeng){
                mErrorLayout.setVisibility(View.VISIBLE);
                mErrorText.setText(getString(R.string.name_too_long));
            }
        } else {
            mtitleRight.setEnabled(true);
            mErrorLayout.setVisibility(View.GONE);
        }
    }


    @Override
    protected void onRightBtnClicked() {
        // Only non-empty text that differs from the original name sends a request; anything else
        // goes straight to the base handler.
        final String s = mEdit.getText().toString().trim();
        if (s.length() > 0 && !name.equals(s)) {
            if (type == AppConstants.RenameType.MY_NAME) {
                BaseApplication.mQQCore.mMemoBoxAccountManager.tryUpdateUserInfo(s);
            } else if (type == AppConstants.RenameType.DEVICE_NAME) {
                // The device rename is written through IOnWriteDataListener. On success the name
                // is stored locally, alarms are pushed to the server and RESULT_OK is returned,
                // unlike the EDIT_DEVICE_NAME code used on the other device paths.
                mDevice.rename(s, new IOnWriteDataListener() {
                    @Override
                    public void onSuccess() {
                        dialog.dismiss();
                        mDevice.setName(s);
                        mDevice.saveToDB();
                        //同步闹钟
                        BaseApplication.mQQCore.mMemoBoxAlarmManager.syncAlarmToServer();
                        name = mEdit.getText().toString()
                                .trim();
                        if (!name.equals("")) {
                            setResult(RESULT_OK, new Intent().putExtra(
                                    "name", name));
                        }
                        onBackPressed();
                    }

                    @Override
                    public void onFailure(Exception e) {
                        // On failure the dialog is hidden and the screen stays open for another
                        // try.
                        dialog.hide();
                    }
                });
            } else if(type == AppConstants.RenameType.FRIEND_DEVICE_NAME){
                // No listener is passed here, so closing the screen relies on the observer or
                // on(...).
                mFriend.getAlarmManager().renameDevice(s, deviceId);
            } else {
                // Every remaining type, including FRIEND_TAG_NAME, goes to trySetFriendInfoReq
                // with mFriend.
                BaseApplication.mQQCore.mMemoBoxFriendManager.trySetFriendInfoReq(mFriend, s);
            }
            // Shown after the request is started; whichever completion path fires dismisses it.
            dialog.show();
        }
        // The base handler runs on every click, including empty or unchanged input.
        super.onRightBtnClicked();
    }

    @Subscribe
    public void on(DeviceNameInfoUpdateEvent deviceNameInfoUpdateEvent) {
        // Compared by reference, so only an event carrying the same object obtained in
        // getIntentBundle closes this screen.
        if (deviceNameInfoUpdateEvent.getDevice() == mDevice) {
            dialog.dismiss();
            name = mEdit.getText().toString()
                    .trim();
            if (!name.equals("")) {
                setResult(IntentCodes.EDIT_DEVICE_NAME, new Intent().putExtra(
                        "name", name));
            }
            onBackPressed();
        }
    }

    @Override
    public void onDebounceClick(View v) {
        switch (v.getId()) {
            default:
                break;
        }
    }

    @Override
    protected void onDestroy() {
        // Unregistering here keeps later replies and events from reaching this finished activity.
        BaseApplication.app.unRegisterObserver(mSUIObserver);
        EventBus.defaultBus().unregister(this);
        super.onDestroy();
    }
}
