/*
 * Reads a scanned box barcode, scans for nearby Bluetooth boxes and decides whether the scanned
 * box can be bound. initData parses the barcode into sn (and imei when present), then makes sure
 * location permission is granted and Bluetooth is on before scanDevices sends a scan command
 * through BoxManager. The scan results are first checked against the local box database: a box
 * already stored closes the activity. Otherwise CheckBoxStatusProcesser queries the devices'
 * status, and its listener either opens DingBindBoxFragment or shows the failure layout. A
 * broadcast receiver is registered in initData and removed in onDestroy, and it lets another
 * component restart the check.
 */
package com.evrodor.dingbox;

import android.Manifest;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.evrodor.boxble.modle.BTDevice;
import com.evrodor.boxble.order.command.ScanDevicesCommand;
import com.evrodor.boxble.utils.BLESupportChecker;
import com.evrodor.dingbox.common.Utils;
import com.evrodor.dingbox.data.bean.BoxInfo;
import com.evrodor.dingbox.data.db.BoxDBController;
import com.evrodor.dingbox.data.response.ResBindBox;
import com.evrodor.dingbox.processer.CheckBoxStatusProcesser;
import com.evrodor.dingbox.ui.base.BaseActivity;
import com.evrodor.dingbox.ui.base.BaseBLEActivity;
import com.evrodor.dingbox.ui.base.BaseFragment;
import com.evrodor.dingbox.ui.dialog.DingToast;

import java.util.ArrayList;
import java.util.List;

/**
 * 查询设备的状态，判断设备是否可绑定
 */
public class DingCheckBoxStatusFragment extends BaseFragment {
    private View topBar;
    private ImageView backButton;
    private TextView retryButton;
    private TextView titleView;
    private View searchLayout;
    private View searchFailureLayout;
    private TextView exceptionText;
    /**
     * Created again for each scan that reaches startCheckStatus, and kept so onDetach can
     * unsubscribe the latest one.
     */
    CheckBoxStatusProcesser processer;
    private View exceptionLayout;
    private TextView tipsText;
    /**
     * Address taken from the first barcode field. When it stays empty, the finding tip is shown
     * and onResult ignores every result, so nothing follows a successful status check.
     */
    private String sn = "";
    private String imei = "";

    /**
     * The barcode text travels in the fragment arguments under the key "barcodeDate", and initData
     * reads it back with the same key.
     */
    public static DingCheckBoxStatusFragment newInstance(String code) {
        DingCheckBoxStatusFragment fragment = new DingCheckBoxStatusFragment();
        Bundle bundle = new Bundle();
        bundle.putString("barcodeDate", code);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override public int getLayoutId() {
        return R.layout.ding_fragment_check_box_status;
    }

    @Override public void initViews(View view) {
        topBar = view.findViewById(R.id.rl_topbar);
        backButton = (ImageView) view.findViewById(R.id.iv_back);
        searchLayout = view.findViewById(R.id.layout_search);
        searchFailureLayout = view.findViewById(R.id.layout_search_failure);
        retryButton = (TextView) view.findViewById(R.id.btn_retry);
        titleView = (TextView) view.findViewById(R.id.tv_title);
        exceptionText = (TextView) view.findViewById(R.id.tv_exception);
        exceptionLayout = view.findViewById(R.id.layout_exception);
        tipsText = (TextView) view.findViewById(R.id.add_box_tv_tips1);
        // The failure layout starts hidden. showException reveals it, and the retry button hides
        // it again.
        searchFailureLayout.setVisibility(View.GONE);
        setClickListeners();
        topBar.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.ding_blue));
        backButton.setImageResource(R.drawable.ding_back_blue_icon);
        titleView.setTextColor(ContextCompat.getColor(getActivity(), R.color.ding_white));
        titleView.setText(getString(R.string.ding_find_box));
    }

    @Override public void initData() {
        // Registered first so the receiver listens for the whole life of the fragment. onDestroy
        // is the only place that unregisters it.
        registerSearchReceiver();
        Bundle bundle = getArguments();
        if (bundle != null) {
            String barcodeData = bundle.getString("barcodeDate");
            if (!TextUtils.isEmpty(barcodeData)) {
                // Example: "MAC:AABBCC;SN:123;IMEI:456" splits into three fields. sn becomes
                // "AABBCC" and imei becomes "456". A missing field or a field without a colon
                // leaves the current value.
                String[] strings = barcodeData.split(";");
                sn = fieldValue(strings, 0, sn);
                // The IMEI is read from the third field only when the text contains "IMEI"
                // somewhere, whatever field it appears in.
                if(barcodeData.contains("IMEI")){
                    imei = fieldValue(strings, 2, imei);
                }
            }
        }
        tipsText.setText(
            getString(TextUtils.isEmpty(sn) ? R.string.ding_finding_tips : R.string.ding_binding_tips));
        // The same request code 11 is used here and for the Bluetooth enable request, and it is
        // checked again in both result callbacks.
        if (hasLocationPermission()) {
            checkBleAndScan();
        } else {
            requestPermissions(new String[] {
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION
            }, 11);
        }
    }

    /**
     * Returns the text between the first and second colon of the field at index. For "MAC:AABBCC"
     * it returns "AABBCC". An index past the end of the array, or a field with no colon, yields
     * the fallback.
     */
    private static String fieldValue(String[] fields, int index, String fallback) {
        if (index >= fields.length) {
            return fallback;
        }
        String[] parts = fields[index].split(":");
        return parts.length > 1 ? parts[1] : fallback;
    }

    /**
     * Registers itself with a BLE host activity as its current fragment. Other hosts are left
     * alone.
     */
    @Override public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof BaseBLEActivity) {
            ((BaseBLEActivity) context).setCurrentFragment(this);
        }
    }

    /**
     * Any broadcast with the search action restarts the permission-free part of the flow: the
     * Bluetooth check and the scan.
     */
    private BroadcastReceiver searchReceiver = new BroadcastReceiver() {
        @Override public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals("healthdoc.intent.action.search")) {
                checkBleAndScan();
            }
        }
    };

    /**
     * With Bluetooth off, the scan waits for onActivityResult, which starts it after the enable
     * request returns.
     */
    private void checkBleAndScan() {
        if (BLESupportChecker.isBluetoothEnabled()) {
            scanDevices();
        } else {
            BLESupportChecker.requestEnableBluetooth(getActivity(), 11);
        }
    }

    private void scanDevices() {
        ScanDevicesCommand command =
            new ScanDevicesCommand(new ScanDevicesCommand.ScanDevicesCommandListenr<BTDevice>() {
                @Override public void onComplete() {

                }

                // Runs when scanning ends. An empty or null list goes straight to the retry
                // screen, because there is nothing to look up or check.
                @Override public void onScanFinished(List<BTDevice> list) {
                    if (null == list || list.isEmpty()) {
                        showException(true, getString(R.string.ding_check_retry_title));
                        return;
                    }
                    // A locally stored box wins over the status check. The flow ends without a
                    // network query.
                    BoxInfo boxInfo = findBoundBox(list);
                    if (boxInfo != null) {
                        finishActivity(boxInfo);
                        return;
                    }
                    if (!TextUtils.isEmpty(sn)) {
                        // An address without colons is passed through Utils.formatMacAddress, so
                        // it can be compared with the addresses that the processor returns in
                        // onResult.
                        if (!sn.contains(":")) { // 6位 mac地址
                            sn = Utils.formatMacAddress(sn);
                        }
                    } else {
                        sn = "";
                    }
                    startCheckStatus(list, sn);
                }

                @Override public void onDeviceFound(BTDevice btDevice) {

                }

                // A scan error shows the same retry screen as an empty result, and the error code
                // is not shown.
                @Override public void onError(int i) {
                    showException(true, getString(R.string.ding_check_retry_title));
                }

                @Override public void onSuccess(Object o) {

                }
            });
        // Scanning itself is asynchronous. Every outcome arrives through the listener above.
        BoxManager.getInstance(getActivity()).getService().sendCommand(command);
    }

    private boolean hasLocationPermission() {
        return BLESupportChecker.hasLocationPermission(getActivity());
    }

    @Override public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
        @NonNull int[] grantResults) {
        if (requestCode == 11) {
            // Only the first grant result, for fine location, is checked. A denial or an empty
            // result leaves the search layout showing with no scan.
            if (grantResults.length > 0) {
                if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    checkBleAndScan();
                }
            }
        }
    }

    @Override public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The scan starts when request code 11 comes back, whatever resultCode says.
        if (requestCode == 11) {
            scanDevices();
        }
    }

    private void setClickListeners() {
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                BaseActivity activity = (BaseActivity) getActivity();
                activity.goBack();
            }
        });
        // Retry resets the layouts and scans again directly, without re-checking permission or
        // Bluetooth.
        retryButton.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                searchLayout.setVisibility(View.VISIBLE);
                searchFailureLayout.setVisibility(View.GONE);
                scanDevices();
            }
        });
    }

    /**
     * Looks up each device by its compact address in BoxDBController. Each match becomes a BoxInfo
     * with status 1, the stored token and nickname, and the device's full address. Only the first
     * match in scan order is returned, or null when no device is stored.
     */
    private BoxInfo findBoundBox(List<BTDevice> devices) {
        List<BoxInfo> boxInfos = new ArrayList<>();
        for (int i = 0; i < devices.size(); i++) {
            BTDevice device = devices.get(i);
            ResBindBox resBindBox =
                BoxDBController.getInstance(getActivity()).queryBox(device.getAddressCompact());
            if (resBindBox != null) {
                BoxInfo box = new BoxInfo();
                box.setBoxToken(resBindBox.getMboxToken());
                box.setStatus(1);
                box.setExtraInfo(device.getConfigInfo());
                box.setBoxName(resBindBox.getNickname());
                box.setBoxAddress(device.getAddress());
                boxInfos.add(box);
            }
        }
        if (!boxInfos.isEmpty()) {
            return boxInfos.get(0);
        } else {
            return null;
        }
    }

    @Override public void onDetach() {
        // The processor is null until a scan reaches startCheckStatus. Unsubscribing stops its
        // callbacks from arriving after the fragment leaves its activity.
        if (null != processer) {
            processer.unsubscribe();
        }
        super.onDetach();
    }

    /**
     * The sn parameter shadows the field. The listener below reads the field explicitly, so it
     * sees the value formatted in onScanFinished.
     */
    private void startCheckStatus(List<BTDevice> list, String sn) {
        processer = new CheckBoxStatusProcesser(list, getActivity(), sn);
        processer.setListener(new CheckBoxStatusProcesser.CheckDevicesStatusListener() {
            @Override public void onStart() {

            }

            // Network errors show the failure layout with the exception block hidden. The isAdded
            // check skips the UI work once the fragment has left its activity.
            @Override public void onError(int errorCode, int subCode) {
                if (isAdded()) {
                    showException(false, getString(R.string.ding_network_exception));
                }
            }

            // The first box whose address equals sn decides the outcome. Status 1 means the box is
            // already bound and shows that message; any other status opens binding. If no address
            // matches, nothing is shown and the search layout stays up.
            @Override public void onResult(List<BoxInfo> list) {
                if (isAdded() && !TextUtils.isEmpty(DingCheckBoxStatusFragment.this.sn)) {
                    for (BoxInfo boxInfo : list) {
                        if (boxInfo.getBoxAddress().equals(DingCheckBoxStatusFragment.this.sn)) {
                            if (boxInfo.getStatus() != 1) {
                                showBindBox(boxInfo);
                            } else {
                                showException(false, getString(R.string.ding_box_binded));
                            }
                            break;
                        }
                    }
                }
            }
        });
        processer.start();
    }

    /**
     * Closes the host activity, which ends the add-box flow for a box already found in the local
     * database.
     */
    private void finishActivity(BoxInfo boxInfo) {
        Activity activity = getActivity();
        activity.finish();
    }

    /**
     * Shows a toast and adds the bind fragment, built from this BoxInfo, into fragment_container
     * as a child.
     */
    private void showBindBox(BoxInfo boxInfo) {
        DingToast.showText("\u53bb\u7ed1\u5b9a");
        addChildFragment(R.id.fragment_container, DingBindBoxFragment.createBindFragment(boxInfo));
    }

    /**
     * Posts through runOnUiThread, so scan and processor callbacks can call it from any thread.
     * isException only toggles the extra exception block, msg is set either way, and the search
     * layout is always swapped for the failure layout with its retry button.
     */
    private void showException(final boolean isException, final String msg) {
        getActivity().runOnUiThread(new Runnable() {
            @Override public void run() {
                if (isException) {
                    exceptionLayout.setVisibility(View.VISIBLE);
                } else {
                    exceptionLayout.setVisibility(View.GONE);
                }
                exceptionText.setText(msg);
                searchLayout.setVisibility(View.GONE);
                searchFailureLayout.setVisibility(View.VISIBLE);
            }
        });
    }

    @Override public void onDestroy() {
        super.onDestroy();
        // Both steps share one try. If unregistering throws, stopScan is skipped and the exception
        // is only printed.
        try {
            unregisterSearchReceiver();
            BoxManager.getInstance(getActivity()).getService().getBleManager().stopScan();
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    private void registerSearchReceiver() {
        IntentFilter filter = new IntentFilter("healthdoc.intent.action.search");
        getActivity().registerReceiver(searchReceiver, filter);
    }

    private void unregisterSearchReceiver() {
        getActivity().unregisterReceiver(searchReceiver);
    }
}
