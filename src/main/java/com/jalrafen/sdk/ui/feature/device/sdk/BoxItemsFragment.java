/*
 * Shows the user's real memo box devices in a list, or an empty-state layout when there are none,
 * and opens other screens from its buttons. The list is reloaded from the device manager each time
 * the fragment is shown and whenever a device is added, deleted or changes connection state. It
 * registers on the event bus in onViewCreated and unregisters in onDestroyView, so its handlers
 * only run while the views exist. Clicking a row opens the box's detail screen, and the two
 * buttons open add-box or an about page.
 */
package com.jalrafen.sdk.ui.feature.device.sdk;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;

import com.squareup.otto.Subscribe;
import com.jalrafen.sdk.R;
import com.jalrafen.sdk.core.app.BaseApplication;
import com.jalrafen.sdk.core.constants.AnaliticsEvents;
import com.jalrafen.sdk.support.data.db.struct.MemoBoxDeviceEntity;
import com.jalrafen.sdk.support.eventbus.EventBus;
import com.jalrafen.sdk.support.eventbus.event.device.DeviceAddedEvent;
import com.jalrafen.sdk.support.eventbus.event.device.DeviceConnectionStateChangedEvent;
import com.jalrafen.sdk.support.eventbus.event.device.DeviceDeletedEvent;
import com.jalrafen.sdk.ui.base.BaseFragment;
import com.jalrafen.sdk.ui.feature.device.BoxDetailActivity;
import com.jalrafen.sdk.ui.feature.device.add.AddBoxActivity;
import com.jalrafen.sdk.ui.web.MemoBrowserActivity;
import com.jalrafen.sdk.ui.widget.BoxListView;
import com.jalrafen.sdk.utils.common.sensor.BluetoothUtils;

import java.util.List;

public class BoxItemsFragment extends BaseFragment {

    private BoxListView boxListview;
    private LinearLayout ll_nodevice;

    @Override
    protected int setLayoutInflaterID() {
        return R.layout.fragment_boxitems_list;
    }

    @Override
    protected void initView(View root) {
        boxListview = (BoxListView) root.findViewById(R.id.boxlistview);
        ll_nodevice = (LinearLayout) root.findViewById(R.id.ll_nodevice);

        boxListview
                .setOnItemClickLisenter(new BoxListView.OnItemClickLisenter() {
                    @Override
                    public void onItemClick(MemoBoxDeviceEntity entity) {
                        // The device id travels under the key "bleAddress", the same key
                        // MemoSevenUpgradeActivity reads its device id from.
                        Intent i = new Intent(getActivity(),
                                BoxDetailActivity.class);
                        i.putExtra("bleAddress", entity.getDeviceId());
                        startActivity(i);
                    }
                });

        // Both buttons pass this fragment as listener, so their clicks arrive in onDebounceClick.
        root.findViewById(R.id.more_memoboxadd).setOnClickListener(this);
        root.findViewById(R.id.about_memobox).setOnClickListener(this);

    }


    @Override
    protected void initData() {

    }


    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        EventBus.defaultBus().register(this);
    }


    private void setupData() {
        // Running the reload on the UI thread lets showFragment and all three bus handlers call it
        // alike, since it touches views.
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                List<MemoBoxDeviceEntity> lstDevices =
                        BaseApplication.mQQCore.mMemoBoxDeviceManager.getAllRealDevices();
                // A null list and an empty list both show the empty-state layout; the list itself
                // is still handed to the list view either way.
                if (lstDevices == null || lstDevices.size() == 0) {
                    ll_nodevice.setVisibility(View.VISIBLE);
                } else {
                    ll_nodevice.setVisibility(View.GONE);
                }
                boxListview.setListData(lstDevices);
                boxListview.notifyDataChanged();
            }
        });


    }


    @Override
    public void onDestroyView() {
        EventBus.defaultBus().unregister(this);
        super.onDestroyView();
    }


    @Override
    public void showFragment() {
        // The data is loaded here, on each show, because initData is left empty.
        setupData();
    }

    @Override
    protected void hideFragment() {

    }


    @Override
    public void onDebounceClick(View view) {
        // Tracking happens on every tap, but the add screen opens only when the phone supports
        // BLE; otherwise the tap does nothing more.
        if (view.getId() == R.id.more_memoboxadd) {
            //analitics
            AnaliticsEvents.trackEvent(
                    AnaliticsEvents.CLICK_MORE_ADD_MEMOBOX);
            //检测蓝牙
            if (BluetoothUtils.isSupportBle()) {
                Intent i = new Intent(getActivity(), AddBoxActivity.class);
                startActivity(i);
            }

        } else if (view.getId() == R.id.about_memobox) {
            startActivity(MemoBrowserActivity.newIntent(
                    getActivity(),
                    "http://www.vendor.example/smart-pill-box/",
                    "Memo Box"));
        }
    }


    @Subscribe
    public void on(DeviceAddedEvent event) {
        // Each of the three events triggers a full reload rather than an update of a single row.
        setupData();
    }

    @Subscribe
    public void on(DeviceDeletedEvent event) {
        setupData();
    }

    @Subscribe
    public void on(DeviceConnectionStateChangedEvent event) {
        setupData();
    }

}
