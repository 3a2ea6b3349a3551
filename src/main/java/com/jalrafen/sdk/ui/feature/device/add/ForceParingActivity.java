/*
 * Runs the screen where a device that is already bound is forcibly bound again once its key is
 * long-pressed. getIntentBundle looks up the device by the "bleAddress" extra and closes the
 * screen if it is unknown. The activity listens on the event bus, and a DeviceKeyLongPressedEvent
 * for the same device starts bind(). Success posts DeviceRepairSuccessEvent and opens
 * BoxDetailActivity, while failure shows a timeout dialog and listens again. Each exit through
 * onBackPressed reports an ADD_DEVICE analytics event and disconnects the device unless the forced
 * bind succeeded.
 */
package com.jalrafen.sdk.ui.feature.device.add;

import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import com.squareup.otto.Subscribe;
import com.jalrafen.lib.ble.listener.IOnWriteDataListener;
import com.jalrafen.sdk.R;
import com.jalrafen.sdk.core.app.BaseApplication;
import com.jalrafen.sdk.core.constants.AnaliticsEvents;
import com.jalrafen.sdk.core.sdk.utils.LogUtils;
import com.jalrafen.sdk.support.data.db.struct.MemoBoxDeviceEntity;
import com.jalrafen.sdk.support.eventbus.EventBus;
import com.jalrafen.sdk.support.eventbus.event.device.DeviceKeyLongPressedEvent;
import com.jalrafen.sdk.support.eventbus.event.device.DeviceRepairSuccessEvent;
import com.jalrafen.sdk.ui.base.BaseActivity;
import com.jalrafen.sdk.ui.feature.device.BoxDetailActivity;
import com.jalrafen.sdk.ui.widget.pairboxview.PairBoxView;
import com.jalrafen.sdk.utils.tools.DialogUtils;

import java.util.HashMap;
import java.util.Map;

public class ForceParingActivity extends BaseActivity {
    private static final String TAG = ForceParingActivity.class.getSimpleName();

    private MemoBoxDeviceEntity mDevice;
    private PairBoxView pairBoxView;
    private ImageView mConnecting;
    /**
     * Set only by the bind callbacks; onBackPressed reads it to decide whether to keep the
     * connection.
     */
    private boolean isForceBindSuccess;

    private long mEnterTime;
    /**
     * Analytics attributes gathered over the screen's life and sent once from onBackPressed.
     */
    private Map<String, Object> attributes = new HashMap<String, Object>();


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mEnterTime = System.currentTimeMillis();
        isForceBindSuccess = false;
        EventBus.defaultBus().register(this);
    }

    @Override
    protected void setContentViewCreate() {
        setContentView(R.layout.activity_force_paring);
    }

    @Override
    protected boolean getIntentBundle() {
        // Returning false together with finish() signals that no device matches the address.
        boolean isDesignDevice = true;
        String ble_device_address = getIntent().getExtras().getString("bleAddress");
        mDevice = BaseApplication.mQQCore.mMemoBoxDeviceManager.getDevice(ble_device_address);
        if (mDevice == null) {
            isDesignDevice = false;
            finish();
        }

        return isDesignDevice;
    }

    @Override
    protected void setToolbarView() {
        mtitleCenter.setText(getString(R.string.force_pair_title));
    }

    @Override
    protected void initView() {
        pairBoxView = (PairBoxView) findViewById(R.id.pair_box_view);
        mConnecting = (ImageView) findViewById(R.id.connecting);
    }

    @Override
    protected void initData() {
        attributes.put("Entry", 1);
        attributes.put("DevCnt", 0);

        // The view's background must be an AnimationDrawable, or this cast throws
        // ClassCastException.
        AnimationDrawable mAnimationDrawable = (AnimationDrawable) mConnecting.getBackground();
        mAnimationDrawable.start();

        pairBoxView.showPairing(mDevice);
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        EventBus.defaultBus().unregister(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    /**
     * 绑定成功后，跳转到盒子详情界面
     */
    private void bindSuccessToBoxDetail() {

        Intent mIntent = new Intent(this, BoxDetailActivity.class);
        mIntent.putExtra("bleAddress", mDevice.getDeviceId());
        startActivity(mIntent);
        // Goes through onBackPressed so analytics are sent; isForceBindSuccess is already true
        // here, so the device stays connected.
        onBackPressed();
    }

    @Override
    protected void onLeftButtonClicked() {
        // Marks a cancel through the toolbar; the system back key leaves "Result" unset unless a
        // bind succeeded.
        attributes.put("Result", 0);
        this.onBackPressed();
    }

    @Override
    public void onDebounceClick(View v) {

    }

    /**
     * 长按设备按键后，对当前设备强制重新绑定
     *
     * @param event
     */
    @Subscribe
    public void on(DeviceKeyLongPressedEvent event) {
        final MemoBoxDeviceEntity device = event.getDevice();
        // Events for other devices, or for devices that are not bound, are ignored.
        if (device.isBind() && device.equals(mDevice)) {
            device.bind(new IOnWriteDataListener() {
                @Override
                public void onSuccess() {
                    LogUtils.i(TAG, "force bind success... device : " + device);
                    isForceBindSuccess = true;
                    attributes.put("Result", 1);
                    EventBus.defaultBus().post(new DeviceRepairSuccessEvent(device));
                    bindSuccessToBoxDetail();

                }

                @Override
                public void onFailure(Exception e) {
                    LogUtils.e(TAG, "force bind fail... device : " + device);
                    // A screen that has been left shows no dialog and is not registered again.
                    if (isFinishing()) return;
                    DialogUtils.alertDialg(ForceParingActivity.this, getString(R.string.pair_timeout));
                    isForceBindSuccess = false;
                    EventBus.defaultBus().register(ForceParingActivity.this);

                }
            });
            // Stops listening while the bind is pending so that further long presses cannot start
            // a second bind; onFailure registers again.
            EventBus.defaultBus().unregister(this);
        }


    }

    @Override
    public void onBackPressed() {
        long mDiscTime = System.currentTimeMillis();
        //((mDiscTime-mEnterTime)/1000)把流逝的时间由毫秒转换为秒
        attributes.put(AnaliticsEvents.ATTR_ELAPSETIME, (mDiscTime - mEnterTime) / 1000); // Use unit second
        attributes.put(AnaliticsEvents.ATTR_DISCTIME, 0);

        AnaliticsEvents.trackEvent(AnaliticsEvents.ADD_DEVICE, attributes);
        // After a failed or abandoned bind the link to the device is dropped; after a successful
        // one it is kept for the detail screen.
        if (!isForceBindSuccess)
            mDevice.disconnect();
        super.onBackPressed();
    }
}
