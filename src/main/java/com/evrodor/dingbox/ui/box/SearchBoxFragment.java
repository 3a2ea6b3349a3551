/*
 * Finds a box to bind, either by asking the server to bind it or by scanning for nearby Bluetooth
 * devices. initData reads the barcode passed in as an argument. An IMEI in it picks the server
 * path; otherwise location permission and Bluetooth are checked before a scan starts. Scan results
 * are first matched against boxes saved in the local database, and a match opens the box home
 * screen. Otherwise the devices go to CheckBoxStatusProcesser, whose result leads to a bind
 * screen, a list of boxes, or a failure view with retry. boxAddress is shared by all these steps
 * and can be filled in or rewritten along the way.
 */
package com.evrodor.dingbox.ui.box;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.evrodor.boxble.modle.BTDevice;
import com.evrodor.boxble.order.command.ScanDevicesCommand;
import com.evrodor.boxble.utils.BLESupportChecker;
import com.evrodor.dingbox.BoxManager;
import com.evrodor.dingbox.R;
import com.evrodor.dingbox.common.Utils;
import com.evrodor.dingbox.data.api.DingBindApi;
import com.evrodor.dingbox.data.bean.BoxInfo;
import com.evrodor.dingbox.data.db.BoxDBController;
import com.evrodor.dingbox.data.response.BaseResponse;
import com.evrodor.dingbox.data.response.ResBindBox;
import com.evrodor.dingbox.net.retrofit.AuthRetrofitFactory;
import com.evrodor.dingbox.net.task.NetErrorSubscriber;
import com.evrodor.dingbox.processer.CheckBoxStatusProcesser;
import com.evrodor.dingbox.ui.BoxHomeActivity;
import com.evrodor.dingbox.ui.base.BaseActivity;
import com.evrodor.dingbox.ui.base.BaseBLEActivity;
import com.evrodor.dingbox.ui.base.BaseFragment;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public class SearchBoxFragment extends BaseFragment {

    private View searchLayout;
    private TextView retryButton;
    private TextView titleText;
    private View searchFailureLayout;
    private View exceptionLayout;
    private TextView exceptionText;
    private TextView tipsText;
    private ImageView backButton;
    private View topBar;

    /**
     * Starts as "" rather than null, so the TextUtils.isEmpty checks and the equals comparison in
     * onResult work when no barcode supplied an address. It is rewritten in onScanFinished and
     * onResult.
     */
    private String boxAddress = "";
    /**
     * A non-empty value makes initData take the server binding path instead of the Bluetooth scan.
     */
    private String imei = "";

    private DingBindApi bindApi;
    private Subscription statusSubscription;
    private Subscription bindSubscription;

    /**
     * Kept so onDetach can unsubscribe it. Each call to checkDevicesStatus replaces it.
     */
    CheckBoxStatusProcesser processer;
    /**
     * Registered in initData and unregistered in onDestroy. A broadcast with this action restarts
     * the Bluetooth check and scan from outside the fragment.
     */
    private BroadcastReceiver searchReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals("healthdoc.intent.action.search")) {
                checkBleAndScan();
            }
        }
    };

    /**
     * Message 0 is the delayed rebind that bindBox posts when the server answers with status 2.
     * onDestroy removes pending 0 messages, so no retry runs after the fragment is gone.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 0:
                    bindBox();
                    break;
            }
        }
    };

    /**
     * The argument key "barcodeDate" must stay identical to the one read back in initData.
     */
    public static SearchBoxFragment newInstance(String barcodeDate) {
        SearchBoxFragment fragment = new SearchBoxFragment();
        Bundle bundle = new Bundle();

        bundle.putString("barcodeDate", barcodeDate);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public int getLayoutId() {
        return R.layout.ding_fragment_search_box;
    }

    @Override
    public void initViews(View view) {
        topBar = view.findViewById(R.id.rl_topbar);
        backButton = (ImageView) view.findViewById(R.id.iv_back);
        searchLayout = view.findViewById(R.id.layout_search);
        searchFailureLayout = view.findViewById(R.id.layout_search_failure);
        retryButton = (TextView) view.findViewById(R.id.btn_retry);
        titleText = (TextView) view.findViewById(R.id.tv_title);
        exceptionText = (TextView) view.findViewById(R.id.tv_exception);
        exceptionLayout = view.findViewById(R.id.layout_exception);
        tipsText = (TextView) view.findViewById(R.id.add_box_tv_tips1);

        // Called only after the findViewById calls above, because the listeners are set on those
        // fields and would hit null otherwise.
        bindClickListeners();

        topBar.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.ding_blue));
        backButton.setImageResource(R.drawable.ding_back_blue_icon);
        titleText.setTextColor(ContextCompat.getColor(getActivity(), R.color.ding_white));
        titleText.setText(getString(R.string.ding_find_box));
    }

    @Override
    public void initData() {
        registerSearchReceiver();
        Bundle bundle = getArguments();
        if (bundle != null) {
            String barcodeData = bundle.getString("barcodeDate");
            if (!TextUtils.isEmpty(barcodeData)) {
                // Expects ';'-separated "key:value" fields. The first value is taken as the box
                // address and the third as the IMEI when "IMEI" appears anywhere in the text. For
                // example "A:AABBCCDDEEFF;B:x;IMEI:123" gives boxAddress "AABBCCDDEEFF" and imei
                // "123". A value containing ':' keeps only the part before its next ':'. A first
                // or third field without a value is skipped.
                String[] deviceInfoArr = barcodeData.split(";");
                String[] mac = deviceInfoArr[0].split(":");
                boxAddress = mac.length > 1 ? mac[1] : boxAddress;

                if (barcodeData.contains("IMEI") && deviceInfoArr.length > 2 && deviceInfoArr[2].split(":").length > 1) {
                    imei = deviceInfoArr[2].split(":")[1];
                }
            }

        }
        // An address taken from the barcode switches the tip from the finding text to the binding
        // text.
        tipsText.setText(getString(TextUtils.isEmpty(boxAddress) ? R.string.ding_finding_tips : R.string.ding_binding_tips));

        // A box whose barcode names an IMEI has its own SIM (GPRS): the server binds it. Otherwise
        // scanning runs only once location permission is held, or the result comes back in
        // onRequestPermissionsResult under request code 11.
        if (!TextUtils.isEmpty(imei)) {
            bindBox();
        } else if (hasLocationPermission()) {
            checkBleAndScan();
        } else {
            // The outcome comes back in onRequestPermissionsResult under request code 11.
            requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION,
                    Manifest.permission.ACCESS_COARSE_LOCATION},
                    11);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Lets a BaseBLEActivity host know that this fragment is the current one; any other host
        // is left alone.
        if (context instanceof BaseBLEActivity) {
            ((BaseBLEActivity) context).setCurrentFragment(this);
        }
    }

    /**
     * 检查蓝牙状态，并搜索蓝牙设备
     */
    private void checkBleAndScan(){
        // With Bluetooth off, the system enable request is started with code 11, and
        // onActivityResult answers it by scanning.
        if (BLESupportChecker.isBluetoothEnabled()) {
            scanDevices();
        } else {
            BLESupportChecker.requestEnableBluetooth(getActivity(), 11);
        }
    }


    private void bindBox() {
        // Sends boxAddress with the constant 2 and keeps the subscription so onDestroy can cancel
        // it. Response code 0 opens box home in GPRS mode and finishes the activity. Code 2 posts
        // message 0 so this method runs again 5000 ms later, and this repeats for as long as the
        // server keeps answering 2. Any other code leaves the screen as it is.
        bindSubscription = getBindApi().gprsBindBox(boxAddress, 2)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new NetErrorSubscriber<BaseResponse>() {
                    @Override
                    public void onFinish() {

                    }

                    @Override
                    public void onSuccess(BaseResponse response) {
                        int status = response.getCode();
                        if (status == 0) {
                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    backButton.setVisibility(View.VISIBLE);
                                    BoxHomeActivity.startActivityForGprsBind(getActivity());
                                    getActivity().finish();
                                }
                            });
                        } else if (status == 2) {
                            // retry binding after a delay
                            Message msg = new Message();
                            msg.what = 0;
                            handler.sendMessageDelayed(msg, 5000);
                        }
                    }
                });
    }

    private void scanDevices() {
        ScanDevicesCommand scanDevicesCommand = new ScanDevicesCommand(new ScanDevicesCommand.ScanDevicesCommandListenr<BTDevice>() {

            @Override
            public void onSuccess(Object o) {

            }

            @Override
            public void onError(int i) {
                // A scan error shows the failure view with its retry layout.
                showException(true, getString(R.string.ding_check_retry_title));
            }

            @Override
            public void onComplete() {

            }

            @Override
            public void onDeviceFound(BTDevice btDevice) {

            }

            @Override
            public void onScanFinished(List<BTDevice> btDevices) {
                // With no devices, the failure view with retry is shown. Found devices go first to
                // the local lookup and then to the status check.
                if (btDevices == null || btDevices.isEmpty()) {
                    showException(true, getString(R.string.ding_check_retry_title));
                } else {
                    BoxInfo found = findBoundBox(btDevices);
                    if (found != null) {
                        openBoxHome(found);
                    } else {
                        // A barcode address without ':' is passed through Utils.formatMacAddress
                        // before the status check and onResult use it.
                        if (!TextUtils.isEmpty(boxAddress)) {
                            if (!boxAddress.contains(":")) {
                                boxAddress = Utils.formatMacAddress(boxAddress);
                            }
                        } else {
                            boxAddress = "";
                        }
                        checkDevicesStatus(btDevices, boxAddress);
                    }
                }

            }
        });

        // The command runs through BoxManager's service, and its outcome arrives in the listener
        // above.
        BoxManager.getInstance(getActivity()).getService().sendCommand(scanDevicesCommand);
    }


    private boolean hasLocationPermission() {
        return BLESupportChecker.hasLocationPermission(getActivity());
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        // Only the first grant result is checked, which is fine location in the order requested.
        // On denial nothing more happens and the search view stays on screen.
        if (requestCode == 11 && grantResults.length > 0 &&
                grantResults[0] == PackageManager.PERMISSION_GRANTED) {

            checkBleAndScan();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Code 11 here is the Bluetooth enable request from checkBleAndScan. The scan starts
        // without reading resultCode.
        if (requestCode == 11) {
            scanDevices();
        }
    }

    private void bindClickListeners() {
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((BaseActivity) getActivity()).goBack();
            }
        });
        // Retry puts the search view back and hides the failure view, undoing showException,
        // before scanning again.
        retryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                searchLayout.setVisibility(View.VISIBLE);
                searchFailureLayout.setVisibility(View.GONE);
                scanDevices();
            }
        });
    }

/**
 * Looks up each scanned device's address in the local box table. Each hit becomes a BoxInfo with
 * status 1, the stored hardware id as its address and the stored nickname. Only the first hit in
 * scan order is returned, or null when none is stored. For example, devices [A, B] with only B
 * stored return B's box.
 */
private BoxInfo findBoundBox(List<BTDevice> btDevices) {
    List<BoxInfo> found = new ArrayList<>();
    for (int i = 0; i < btDevices.size(); i++) {
        BTDevice btDevice = btDevices.get(i);
        ResBindBox bindBox = BoxDBController.getInstance(getActivity()).queryBox(btDevice.getAddressHex());
        if (bindBox != null) {
            BoxInfo existBox = new BoxInfo();
            existBox.setAddressFromDigits(bindBox.getHwid());
            existBox.setStatus(1);
            existBox.setBoxName(btDevice.getName());
            existBox.setBoxName(bindBox.getNickname());
            found.add(existBox);
        }
    }

    if (!found.isEmpty()) {
        return found.get(0);
    }
    return null;
}

@Override
public void onDetach() {
    // processer stays null until the first status check runs, hence the guard.
    if (processer != null)
        processer.unsubscribe();
    super.onDetach();
}

/**
 * Builds a new processer on every call and sets its listener before start(), so the callbacks
 * below receive the outcome of this run.
 */
private void checkDevicesStatus(List<BTDevice> btDevices, String selectBoxAddress) {
    this.processer = new CheckBoxStatusProcesser(btDevices, getActivity(),
            selectBoxAddress);
    processer.setListener(new CheckBoxStatusProcesser.CheckDevicesStatusListener() {
        @Override
        public void onError(int errorCode, int subCode) {
            // The callbacks can arrive after the fragment has left its activity. isAdded keeps
            // getString and showException from running then.
            if (isAdded()) {
                showException(false, getString(R.string.ding_network_exception));
            }
        }

        @Override
        public void onResult(List<BoxInfo> ralations) {
            Log.d(className, "onSuccess: " + isAdded());
            if (!isAdded()) {
                return;
            }
            if (ralations != null) {
                // With no address from the barcode and exactly one box reported, that box becomes
                // the target. It then goes straight to the bind screen instead of a one-item list.
                if (ralations.size() == 1 && TextUtils.isEmpty(boxAddress)) {
                    boxAddress = ralations.get(0).getBoxAddress();
                    Log.d(className, "只有一个药盒地址=" + boxAddress);
                }
            }

            // With an address known, a matching box whose status is not 1 opens the bind screen.
            // Status 1 marks a bound box and shows the bound message without retry. No match shows
            // the failure view with retry. For example, address X and results [X with status 0]
            // give BoxBindFragment for X.
            if (!TextUtils.isEmpty(boxAddress)) {
                for (BoxInfo boxInfo : ralations) {
                    if (boxInfo.getBoxAddress().equals(boxAddress)) {
                        if (boxInfo.getStatus() != 1) {
                            showBoxBind(boxInfo);
                        } else {
                            showException(false, getString(R.string.ding_box_binded));
                        }
                        return;
                    }
                }
                showException(true, getString(R.string.ding_check_retry_title));
            } else {
                // Reaching here with results means there are two or more boxes, because a single
                // one would have set boxAddress above. They are shown as a list to choose from.
                if (ralations == null || ralations.isEmpty()) {
                    showException(true, getString(R.string.ding_check_retry_title));
                } else {
                    showBoxList(ralations);
                }
            }


        }

        @Override
        public void onStart() {
        }


    });
    processer.start();
}

private void openBoxHome(BoxInfo boxInfo) {
    BoxHomeActivity.startActivityWithBoxInfo(getActivity(), boxInfo);
    // Finishing the activity takes the search screen off the back stack once a known box is
    // opened.
    getActivity().finish();
}

private void showBoxList(List<BoxInfo> ralations) {
    // Both child screens are added into the same container id.
    this.addChildFragment(R.id.ding_searchbindactivity_framelayout, BoxListFragment.newInstance(ralations));
}

private void showBoxBind(BoxInfo boxInfo) {
    this.addChildFragment(R.id.ding_searchbindactivity_framelayout, BoxBindFragment.newInstance(boxInfo, true));
}

/**
 * Posts to the UI thread so the scan and processor callbacks can call it. needRetry only decides
 * whether exceptionLayout shows; in both cases the failure layout replaces the search layout.
 */
private void showException(final boolean needRetry, final String exceptionDesc) {
    getActivity().runOnUiThread(new Runnable() {
        @Override
        public void run() {
            if (needRetry) {
                exceptionLayout.setVisibility(View.VISIBLE);
            } else {
                exceptionLayout.setVisibility(View.GONE);
            }
            exceptionText.setText(exceptionDesc);

            searchLayout.setVisibility(View.GONE);
            searchFailureLayout.setVisibility(View.VISIBLE);
        }
    });

}

@Override
public void onDestroy() {
    super.onDestroy();
    // Drops any pending rebind first, so a delayed bindBox cannot run after teardown.
    handler.removeMessages(0);
    // An exception from unregistering the receiver, stopping the scan or unsubscribing is printed
    // rather than thrown out of onDestroy. Steps after the one that failed are skipped.
    try {
        unregisterSearchReceiver();

        BoxManager.getInstance(getActivity()).getService().getBleManager().stopScan();
        if (statusSubscription != null && !statusSubscription.isUnsubscribed()) {
            statusSubscription.unsubscribe();
        }
        if (bindSubscription != null && !bindSubscription.isUnsubscribed()) {
            bindSubscription.unsubscribe();
        }

    } catch (Exception e) {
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

/**
 * Built on first use and reused by every later bind retry.
 */
private DingBindApi getBindApi() {
    if (bindApi == null) {
        bindApi = new AuthRetrofitFactory(getActivity()).createRetrofit().create(DingBindApi.class);
    }
    return bindApi;
}


}
