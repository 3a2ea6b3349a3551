/*
 * Shows the extra settings for one device, which is either the user's own device or a friend's
 * device. getIntentBundle resolves the device from the "bleAddress" and "uid" extras, and initData
 * and onResume then read it. The smart-mode switch sends its changes to whichever manager owns the
 * device. A shared flag keeps a failed enable from being sent on as a disable. Clicks on the
 * misplace row open BoxLocationsActivity, and clicks on either description open its help-center
 * page.
 */
package com.jalrafen.sdk.ui.feature.device.more;

import android.content.Intent;
import android.text.SpannableString;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.jalrafen.sdk.R;
import com.jalrafen.sdk.core.app.BaseApplication;
import com.jalrafen.sdk.core.constants.AnaliticsEvents;
import com.jalrafen.sdk.core.constants.FAQUtil;
import com.jalrafen.sdk.core.sdk.inner.InnerProxy;
import com.jalrafen.sdk.support.data.db.struct.FriendInfoEntity;
import com.jalrafen.sdk.support.data.db.struct.MemoBoxDeviceEntity;
import com.jalrafen.sdk.ui.base.BaseActivity;
import com.jalrafen.sdk.ui.widget.SlideSwitch;

/**
 * Settings or more app
 */
public class DeviceMoreActivity extends BaseActivity {
    private static final String TAG = DeviceMoreActivity.class.getSimpleName();

    /**
     * Set when an enable attempt fails and the switch is being put back. A callback fired during
     * that reset then skips the manager call, and each callback clears the flag on exit.
     */
    private boolean isResetMode;

    private SlideSwitch mSmartModeSwitch;
    private ViewGroup mMisplace;
    private TextView mSmartModeDes;
    private TextView mMisplaceDes;
    private RelativeLayout rl_misplace;
    private MemoBoxDeviceEntity mDevice;
    private FriendInfoEntity friendInfoEntity;

    private TextView mMisplaceCount;

    /**
     * Stays 0 for the user's own device. Any other value names the friend whose device is being
     * shown.
     */
    private long uid = 0;

    @Override
    protected void setContentViewCreate() {
        setContentView(R.layout.activity_device_more);
    }

    /**
     * Returns true only once mDevice is resolved. Every false path has already called finish(),
     * and initData and onResume dereference mDevice without a null check.
     */
    @Override
    protected boolean getIntentBundle() {
        boolean result = false;
        if (getIntent() != null) {
            String deviceId = getIntent().getStringExtra("bleAddress");
            uid = getIntent().getLongExtra("uid",0);
            // A friend's device is looked up through that friend's alarm manager, while an own
            // device comes from the global device manager.
            if (uid != 0){
                friendInfoEntity = BaseApplication.mQQCore.mMemoBoxFriendManager.getFriendInfo(uid);
                // An unknown friend stops the screen at once, before any device lookup.
                if (friendInfoEntity == null) {
                    finish();
                    return result;
                }
                mDevice = friendInfoEntity.getAlarmManager().getDevice(deviceId);
            }else {
                mDevice = BaseApplication.mQQCore.mMemoBoxDeviceManager.getDevice(deviceId);
            }
        }
        // Also covers a missing intent and an unknown device address, in either branch.
        if (mDevice == null) {
            finish();
        } else {
            result = true;
        }
        return result;
    }

    @Override
    protected void setToolbarView() {
        mtitleCenter.setText(getString(R.string.tab_more));
        setLeftTitle(getString(R.string.action_settings));
    }

    @Override
    protected void initView() {
        rl_misplace = (RelativeLayout) findViewById(R.id.rl_misplace);
        mSmartModeSwitch = (SlideSwitch) findViewById(R.id.smart_mode_switch);
        mMisplace = (ViewGroup) findViewById(R.id.misplace_layout);
        mSmartModeDes = (TextView) findViewById(R.id.smart_node_des);
        mMisplaceDes = (TextView) findViewById(R.id.misplace_des);
        mMisplaceCount = (TextView) findViewById(R.id.misplace_count);

        mMisplace.setOnClickListener(this);
    }

    @Override
    protected void initData() {
        // Misplace tracking is hidden for friends' devices.
        if (friendInfoEntity != null){
            rl_misplace.setVisibility(View.GONE);
        }

        String smartDes = getString(R.string.smart_mode_des);
        SpannableString smartSpanString = new SpannableString(smartDes);

        String misDes = getString(R.string.misplace_des);
        SpannableString misSpanString = new SpannableString(misDes);

        mSmartModeDes.setText(smartSpanString);
        mSmartModeDes.setOnClickListener(this);

        mMisplaceDes.setText(misSpanString);
        mMisplaceDes.setOnClickListener(this);

        // The switch starts from the stored smart-mode state, before the listener is attached.
        mSmartModeSwitch.setState(mDevice.isSmartMode());
        mSmartModeSwitch.setSlideListener(new SlideSwitch.SlideListener() {
            @Override
            public void open() {
                // Friends' devices use tryEnableDeviceSmartMode, and own devices use
                // enableDeviceSmartMode(…, true). Each returns whether the change took effect.
                if (!isResetMode) {
                    boolean status;
                    if (friendInfoEntity != null ){
                        status = friendInfoEntity.getAlarmManager().tryEnableDeviceSmartMode(mDevice);
                    }else {
                        status = BaseApplication.mQQCore.mMemoBoxDeviceManager.enableDeviceSmartMode(mDevice, true);
                    }

                    // On failure the switch is set back to the device's real state. The flag is
                    // raised first so that any close() this triggers does not send a disable. The
                    // analytics event is tracked only on success.
                    if (!status) {
                        isResetMode = true;
                        mSmartModeSwitch.setState(mDevice.isSmartMode());
                    } else {
                        AnaliticsEvents.trackEvent(AnaliticsEvents.OPEN_DEVICE_SMART);
                    }
                }
                // Cleared on every exit so that the next real toggle is handled.
                isResetMode = false;
            }

            @Override
            public void close() {
                // The disable result is ignored, so the switch is never reverted after a close.
                if (!isResetMode) {
                    if (friendInfoEntity !=null){
                        friendInfoEntity.getAlarmManager().tryDisableDeviceSmartMode(mDevice);
                    }else {
                        BaseApplication.mQQCore.mMemoBoxDeviceManager.enableDeviceSmartMode(mDevice, false);
                    }

                }
                isResetMode = false;
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * Dispatches by view id. Help pages open only when the app's inner proxy supplies a setting
     * proxy; otherwise the click does nothing.
     */
    @Override
    public void onDebounceClick(View v) {

        int id = v.getId();

        if (id == R.id.misplace_layout) {
            Intent i = new Intent(this, BoxLocationsActivity.class);
            i.putExtra("bleAddress", mDevice.getDeviceId());
            startActivity(i);
        } else if (id == mSmartModeDes.getId()){
            InnerProxy.ISettingProxy iSettingProxy =  BaseApplication.app.getInnerProxy()
                    .getSettingProxy();
            if (iSettingProxy != null){
                iSettingProxy.startHelpCenterDetail(this, FAQUtil.getSmartmodeFAQ(), "");
            }
        } else if (id == mMisplaceDes.getId()){
            InnerProxy.ISettingProxy iSettingProxy =  BaseApplication.app.getInnerProxy()
                    .getSettingProxy();
            if (iSettingProxy != null){
                iSettingProxy.startHelpCenterDetail(this, FAQUtil.getForgetBoxFAQ(), "");
            }
        }

    }

    /**
     * The misplace count is re-read on every resume, so changes made in BoxLocationsActivity show
     * on return. The badge is shown only for a count above zero.
     */
    @Override
    protected void onResume() {
        int  misNum = BaseApplication.mQQCore.mMemoBoxMapsLocationManager.getMisplaceReminderNum(mDevice);


        if (misNum > 0){
            mMisplaceCount.setText(getString(R.string.misplace_count,misNum));
            mMisplaceCount.setVisibility(View.VISIBLE);
        }else {
            mMisplaceCount.setVisibility(View.GONE);
        }

        super.onResume();
    }

}
