/*
 * Settings screen for one device that belongs to a friend. getIntentBundle resolves the friend
 * from the "uid" extra and the device from the "bleAddress" extra, and finishes the screen if
 * either lookup fails. initView binds the views, and initData fills the name, battery and SIM row
 * from the device on every resume. Taps open the rename, more-options or alarm screens, or send a
 * SIM query. The observer registered in onCreate, and removed in onDestroy, handles unpair replies
 * and this screen's own SIM replies on the main thread, closing the shared loading dialog.
 */
package com.jalrafen.sdk.ui.feature.friends;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.jalrafen.protocol.base.JalrafenMessageCommon;
import com.jalrafen.sdk.R;
import com.jalrafen.sdk.core.app.BaseApplication;
import com.jalrafen.sdk.core.constants.AppConstants;
import com.jalrafen.sdk.core.constants.IntentCodes;
import com.jalrafen.sdk.core.sdk.inner.InnerProxy;
import com.jalrafen.sdk.core.sdk.utils.LogUtils;
import com.jalrafen.sdk.support.data.db.struct.FriendInfoEntity;
import com.jalrafen.sdk.support.data.db.struct.GSMInfoEntity;
import com.jalrafen.sdk.support.data.db.struct.MemoBoxDeviceEntity;
import com.jalrafen.sdk.support.msgobserver.business.observer.CommonsObserver;
import com.jalrafen.sdk.support.msgobserver.business.observer.SUIObserver;
import com.jalrafen.sdk.support.msgobserver.business.observer.UIMessage;
import com.jalrafen.sdk.ui.base.BaseActivity;
import com.jalrafen.sdk.ui.common.RenameActivity;
import com.jalrafen.sdk.ui.feature.device.more.DeviceMoreActivity;
import com.jalrafen.sdk.ui.feature.supervise.SuperviseAlarmAddActivity;
import com.jalrafen.sdk.ui.feature.supervise.add.OpenSimActivity;
import com.jalrafen.sdk.ui.widget.BaseDialog;
import com.jalrafen.sdk.ui.widget.DialogProgress;
import com.jalrafen.sdk.ui.widget.SettingItem;

public class FriendBoxDetailActivity extends BaseActivity {

    /**
     * Also passed as the requester name to querySimReq and compared with msg.className, so that
     * only SIM replies asked for by this screen are acted on.
     */
    private static final String TAG = FriendBoxDetailActivity.class.getSimpleName();
    /**
     * Friend id from the "uid" extra, 0 when absent, and passed on to the rename, more-options and
     * alarm screens.
     */
    private long uid;

    private MemoBoxDeviceEntity mDevice;
    private ViewGroup mMore;
    private TextView mMoreTitle;
    private ViewGroup mMoreImageLayout;
    private ImageView mSmartModeImage;
    private ImageView mMisplaceImage;
    private DialogProgress mLoading;
    private SettingItem mSetName;
    private TextView mRemaining;
    private TextView mPercent;

    private boolean mIsConnecting;
    private SettingItem sim;

    private SUIObserver mSUIObserver = new CommonsObserver() {

        @Override
        public void onUpdate(final int code, final UIMessage msg) {
            super.onUpdate(code, msg);
            LogUtils.d(TAG, String.format("recv command code %d", msg.mCmdCode));
            // runOnUiThread posts the handling to the main thread, where dismissing dialogs and
            // starting activities must happen.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Unpair replies are not filtered by className; every one closes the loading
                    // dialog, and only a code of 0 leaves the screen.
                    if (msg.mCmdCode == JalrafenMessageCommon.Command.TN_CMD_UNPAIR_MEMOBOX) {
                        mLoading.dismiss();
                        if (msg.code == 0) {
                            onBackPressed();
                        }
                    } else if (msg.mCmdCode == JalrafenMessageCommon.Command.TN_CMD_QUERY_SIM_INFO && TAG.equals(msg.className)) {
                        // Only replies to this screen's own SIM query close the loading dialog.
                        mLoading.dismiss();
                        if (msg.code == 0) {
                            // only handle SIM query replies requested by this screen
                            if (msg.className.equals(TAG)) {
                                GSMInfoEntity gsmInfoEntity = (GSMInfoEntity) msg.obj;
                                // A gsm_service of 1 hands the entity to the pay proxy, if one is
                                // set; any other value opens OpenSimActivity with the entity under
                                // "gsm_info".
                                if (gsmInfoEntity.gsm_service == 1) {
                                    InnerProxy.IPayProxy payProxy = BaseApplication.app.getInnerProxy().getPayProxy();
                                    if (payProxy != null) {
                                        payProxy.startPaySim(FriendBoxDetailActivity.this, gsmInfoEntity);
                                    }
                                } else {
                                    Intent intent = new Intent(FriendBoxDetailActivity.this, OpenSimActivity.class);
                                    intent.putExtra("gsm_info", gsmInfoEntity);
                                    startActivity(intent);
                                }
                            }
                        }
                    }
                }
            });
        }
    };
    private FriendInfoEntity friendInfoEntity;

    private View activity_box_detail_info_mask;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Paired with the unregister in onDestroy; while registered, the observer keeps a
        // reference to this activity.
        BaseApplication.mQQCore.mObserverManger.registerObserver(mSUIObserver);
    }

    @Override
    protected void setContentViewCreate() {
        setContentView(R.layout.layout_friend_box_detail);
    }

    @Override
    protected boolean getIntentBundle() {
        Intent intent = getIntent();
        String deviceId = intent.getStringExtra("bleAddress");
        uid = intent.getLongExtra("uid", 0l);
        // Returning false after finish() tells the caller to stop setting up the screen, because
        // mDevice would be null.
        friendInfoEntity = BaseApplication.mQQCore.mMemoBoxFriendManager.getFriendInfo(uid);
        if (friendInfoEntity == null) {
            this.finish();
            return false;
        } else {
            // The device is looked up in the friend's own alarm manager by the id from the
            // "bleAddress" extra.
            mDevice = friendInfoEntity.getAlarmManager().getDevice(deviceId);
            if (mDevice == null) {
                this.finish();
                return false;
            }
        }
        return true;
    }

    @Override
    protected void setToolbarView() {
        mtitleCenter.setText(getString(R.string.setting));
        setLeftTitle(getString(R.string.back));
    }

    @Override
    protected void initView() {
        mPercent = (TextView) findViewById(R.id.battery_percent);
        mRemaining = (TextView) findViewById(R.id.remaining);
        mSetName = (SettingItem) findViewById(R.id.box_name);
        sim = (SettingItem) findViewById(R.id.sim);
        mMore = (ViewGroup) findViewById(R.id.more);
        mMoreTitle = (TextView) findViewById(R.id.more_text);
        mMoreImageLayout = (ViewGroup) findViewById(R.id.more_image_layout);
        mSmartModeImage = (ImageView) findViewById(R.id.smart_mode_image);
        mMisplaceImage = (ImageView) findViewById(R.id.misplace_image);
        activity_box_detail_info_mask = findViewById(R.id.activity_box_detail_info_mask);
        mLoading = new DialogProgress(this);

        // These four views are told apart by id in onDebounceClick.
        findViewById(R.id.btn_setalarm).setOnClickListener(this);
        mSetName.setOnClickListener(this);
        sim.setOnClickListener(this);
        mMore.setOnClickListener(this);
    }

    @Override
    protected void initData() {
        // Because onResume calls this method, the name and battery percentage are read again after
        // returning from another screen. For example, a battery value of 80 shows as "80%".
        mSetName.getExtraTextView().setText(mDevice.getName());
        mPercent.setText(mDevice.getBatteryPercentage() + "%");
        // The SIM row appears only when the device has GSM info that is not empty.
        if (mDevice.getGsmInfo() == null || mDevice.getGsmInfo().isEmpty()) {
            sim.setVisibility(View.GONE);
        } else {
            sim.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        BaseApplication.mQQCore.mObserverManger.unRegisterObserver(mSUIObserver);
    }

    @Override
    protected void onResume() {
        initData();
        // The smart-mode icon is refreshed on each resume, after initData.
        mSmartModeImage.setVisibility(mDevice.isSmartMode() ? View.VISIBLE : View.GONE);
        super.onResume();
    }

    @Override
    public void onDebounceClick(View v) {
        int id = v.getId();
        if (id == R.id.box_name) {
            // The currently shown name is passed in for editing. The result comes back through
            // onActivityResult under EDIT_DEVICE_NAME.
            Intent n = new Intent(this, RenameActivity.class);
            n.putExtra("rename_type", AppConstants.RenameType.FRIEND_DEVICE_NAME);
            n.putExtra("name", mSetName.getExtraTextView().getText().toString());
            n.putExtra("title", getString(R.string.devices));
            n.putExtra("title_left", getString(R.string.setting));
            n.putExtra("bleAddress", mDevice.getDeviceId());
            n.putExtra("uid", uid);
            startActivityForResult(n, IntentCodes.EDIT_DEVICE_NAME);
        } else if (id == R.id.more) {
            Intent n = new Intent(this, DeviceMoreActivity.class);
            n.putExtra("bleAddress", mDevice.getDeviceId());
            n.putExtra("uid", uid);
            startActivity(n);
        } else if (id == R.id.btn_setalarm) {
            // The device is stored as the selected box on the friend's alarm manager, because the
            // alarm screen receives only the uid.
            friendInfoEntity.getAlarmManager().setSelectedBox(mDevice);
            Intent i = new Intent(this, SuperviseAlarmAddActivity.class);
            i.putExtra("uid", uid);
            startActivityForResult(i, IntentCodes.ADD_ALARM);
        } else if (id == R.id.sim) {
            GSMInfoEntity gsmInfoEntity = mDevice.getGsmInfo();
            // The SIM row is only visible when GSM info exists, and this check also guards against
            // a null value.
            if (gsmInfoEntity != null) {
                // The dialog stays up until the observer gets a SIM reply whose className equals
                // TAG.
                mLoading.show();
                BaseApplication.mQQCore.mBusinessManager.querySimReq(gsmInfoEntity.iccid, TAG);
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only RESULT_OK is handled. The new name is read again from mDevice, not from the
        // returned intent.
        if (Activity.RESULT_OK == resultCode) {
            switch (requestCode) {
                case IntentCodes.EDIT_DEVICE_NAME:
                    mSetName.getExtraTextView().setText(mDevice.getName());
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Shows a dialog whose single OK button only dismisses it.
     */
    private void notifyUserToForceRemove(String title) {
        final BaseDialog dialog = new BaseDialog(this);
        dialog.setTitle(title);
        dialog.setOnPositiveClick(getString(R.string.OK), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        dialog.show();
    }
}
