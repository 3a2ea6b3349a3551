/*
 * Lists the saved geofence locations of one box, named by the "bleAddress" extra, and opens a map
 * screen to add or open one. onResume reloads the geofences from the maps location manager each
 * time the screen comes back, switches between the list and an empty-state layout, and hands the
 * geofences to the inner LocationAdapter. The two add buttons and each row start the activity that
 * the map proxy supplies, passing the device address and, for a row, the geofence's request id.
 */
package com.jalrafen.sdk.ui.feature.device.more;

import android.app.Activity;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.jalrafen.sdk.R;
import com.jalrafen.sdk.core.app.BaseApplication;
import com.jalrafen.sdk.core.sdk.inner.InnerProxy;
import com.jalrafen.sdk.core.sdk.utils.LogUtils;
import com.jalrafen.sdk.support.maps.geofence.GeofenceInfo;
import com.jalrafen.sdk.ui.base.BaseActivity;
import com.jalrafen.sdk.utils.tools.Assertion;

import java.util.ArrayList;
import java.util.List;

public class BoxLocationsActivity extends BaseActivity {

    private static final String TAG = BoxLocationsActivity.class.getSimpleName();

    /**
     * Request code that onActivityResult matches to record whether location settings were turned
     * on.
     */
    private static final int REQUEST_CHECK_SETTINGS = 1;

    private ListView locationListView;

    private TextView mAddLocation;

    private LocationAdapter mLocationAdapter;

    private ViewGroup mMispalceNoneLayout;

    private TextView mAddNewLocation;

    private String mdeviceId;

    /**
     * Set from the result of the REQUEST_CHECK_SETTINGS request.
     */
    private boolean mIsGpsEnabled = false;

    @Override
    protected void setContentViewCreate() {
        setContentView(R.layout.activity_box_locations);
    }

    @Override
    protected boolean getIntentBundle() {
        // The box is named by the "bleAddress" extra, and Assertion checks that it is present.
        mdeviceId= getIntent().getStringExtra("bleAddress");
        Assertion.Assert(mdeviceId != null, "BoxLocationsActivity: device is null");
        return true;
    }

    @Override
    protected void setToolbarView() {
        mtitleCenter.setText(getString(R.string.misplace_reminder));
        mtitleLeft.setText(getString(R.string.tab_more));
    }

    @Override
    protected void initView() {
        locationListView = (ListView) findViewById(R.id.box_location_list);
        mMispalceNoneLayout = (ViewGroup) findViewById(R.id.misplace_layout);
        mAddNewLocation = (TextView) findViewById(R.id.add_misplace);

        mLocationAdapter = new LocationAdapter();
        locationListView.setAdapter(mLocationAdapter);
        // The footer is inflated without a parent and added below the rows to hold an add button;
        // when the list is hidden, the empty layout's add_misplace button is used instead.
        View footer = LayoutInflater.from(this).inflate(R.layout.add_button_bottom, null);
        mAddLocation = (TextView) footer.findViewById(R.id.add_button);
        mAddLocation.getLayoutParams();
        locationListView.addFooterView(footer);
        mAddLocation.setOnClickListener(this);
        mAddNewLocation.setOnClickListener(this);
    }

    @Override
    protected void initData() {
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reloading here on each resume means locations added or changed on the map screen show up
        // when the user returns.
        List<GeofenceInfo> geofences = BaseApplication.mQQCore.mMemoBoxMapsLocationManager
                .getGeofences(mdeviceId);
        if ((null != geofences) && (0 < geofences.size())) {
            locationListView.setVisibility(View.VISIBLE);
            mMispalceNoneLayout.setVisibility(View.GONE);
        } else {
            locationListView.setVisibility(View.GONE);
            mMispalceNoneLayout.setVisibility(View.VISIBLE);
        }
        mLocationAdapter.setData(geofences);
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    public void onDebounceClick(View view) {
        int id = view.getId();
        // Both add buttons take the same path; with no map proxy or no intent, the tap does
        // nothing.
        if (id == R.id.add_button || id == R.id.add_misplace) {
            InnerProxy.IMapProxy mapProxy = BaseApplication.app.getInnerProxy().getMapProxy();
            if (mapProxy != null) {
                Intent intent = mapProxy.getMapActivity(BoxLocationsActivity.this);
                if (intent != null) {
                    intent.putExtra("bleAddress", mdeviceId);
                    startActivity(intent);
                }
            }
        }
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final
    Intent data) {
        // RESULT_CANCELED clears the flag and RESULT_OK sets it; any other result code leaves it
        // unchanged.
        switch (requestCode) {
            case REQUEST_CHECK_SETTINGS: {
                switch (resultCode) {
                    case Activity.RESULT_CANCELED:
                        mIsGpsEnabled = false;
                        break;
                    case Activity.RESULT_OK:
                        LogUtils.i(TAG, "onActivityResult: location enable ok");
                        mIsGpsEnabled = true;
                        break;
                }
            }
            break;
            default:
                break;
        }
    }


    /**
     * Keeps its own list: setData clears it and copies the given entries, so passing null leaves
     * the list empty.
     */
    public class LocationAdapter extends BaseAdapter {
        private List<GeofenceInfo> mLocationList = new ArrayList<>();

        public void setData(List<GeofenceInfo> locationList) {
            mLocationList.clear();
            if (locationList != null) {
                mLocationList.addAll(locationList);
            }
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return mLocationList.size();
        }

        @Override
        public Object getItem(int position) {
            return mLocationList.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The row position doubles as the item id.
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            // A new row view is inflated only when none is recycled; its views are cached in a
            // ViewHolder tag so reuse skips findViewById.
            if (convertView == null) {
                convertView = LayoutInflater.from(BoxLocationsActivity.this).inflate(R.layout
                        .adapter_box_location_list, null);
                holder = new ViewHolder();
                holder.locationLabel = (TextView) convertView.findViewById(R.id.location_label);
                holder.contentLayout = (ViewGroup) convertView.findViewById(R.id.item_lay);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            holder.locationLabel.setText(mLocationList.get(position).name);
            // The listener is set again on each bind and reads the item at the bound position when
            // clicked.
            holder.contentLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    GeofenceInfo entity = (GeofenceInfo) mLocationAdapter.getItem(position);
                    InnerProxy.IMapProxy mapProxy = BaseApplication.app.getInnerProxy().getMapProxy();
                    if (mapProxy != null) {
                        Intent intent = mapProxy.getMapActivity(BoxLocationsActivity.this);
                        if (intent != null) {
                            // Passes the geofence's own deviceId and its requestId as
                            // "geofence_id", which identifies the geofence to the map screen.
                            intent.putExtra("bleAddress", entity.deviceId);
                            intent.putExtra("geofence_id", entity.requestId);
                            startActivity(intent);
                        }
                    }
                }
            });
            return convertView;
        }

        public class ViewHolder {
            TextView locationLabel;
            ViewGroup contentLayout;
        }
    }

}
