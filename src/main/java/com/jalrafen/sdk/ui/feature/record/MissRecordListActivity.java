/*
 * Lists the alarm records passed in the intent: unsure records first, then missed ones. Each row
 * shows the alarm time, the pill descriptions and, for boxes that are not the app's virtual box, a
 * box status label. getIntentBundle sorts the parcelable list into two lists, reverses the order
 * within each, and joins them into mAllRecords, which the adapter reads by position. Pressing back
 * sets the result code MISS_RECORD and then finishes.
 */
package com.jalrafen.sdk.ui.feature.record;

import android.animation.LayoutTransition;
import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.jalrafen.sdk.R;
import com.jalrafen.sdk.core.constants.IntentCodes;
import com.jalrafen.sdk.memobox.MemoBoxCommon;
import com.jalrafen.sdk.support.msgobserver.business.helper.BoxRecord;
import com.jalrafen.sdk.ui.base.BaseActivity;
import com.jalrafen.sdk.ui.common.MyPillAdapter;
import com.jalrafen.sdk.ui.widget.LinearLayoutForListView;
import com.jalrafen.sdk.utils.tools.TimeUtils;

import java.util.ArrayList;

public class MissRecordListActivity extends BaseActivity {
    private ListView mMissListView;
    private MissRecordAdapter mAdapter;
    private ArrayList<BoxRecord> mAllRecords = new ArrayList<>();
    private ArrayList<BoxRecord> mMissRecords = new ArrayList<>();
    private ArrayList<BoxRecord> mUnsureRecords = new ArrayList<>();
    private ImageLoader mImageloader;
    private DisplayImageOptions mOptions;
    private long uid;

    @Override
    protected void setContentViewCreate() {
        setContentView(R.layout.activity_miss_record_list);
    }

    @Override
    protected boolean getIntentBundle() {
        if (getIntent() != null) {
            uid = getIntent().getLongExtra("uid", 0);
            ArrayList<BoxRecord> unSortrecords = getIntent().getExtras().getParcelableArrayList("recordList");
            // Inserting at index 0 reverses the input order within each group. Input [A unsure, B
            // missed, C unsure] gives unsure [C, A], missed [B], and mAllRecords [C, A, B].
            for (BoxRecord boxRecord : unSortrecords) {
                if (boxRecord.isUnsure()) {
                    mUnsureRecords.add(0, boxRecord);
                } else {
                    mMissRecords.add(0, boxRecord);
                }
            }
            mAllRecords.addAll(mUnsureRecords);
            mAllRecords.addAll(mMissRecords);
        }
        // Always returns true, whether or not an intent was present.
        return true;
    }

    @Override
    protected void setToolbarView() {
        mtitleCenter.setText(getString(R.string.miss_record));
        setLeftTitle(R.string.tab_more);
    }

    @Override
    protected void initView() {
        mMissListView = (ListView) findViewById(R.id.listview);
    }

    @Override
    protected void initData() {
        mImageloader = ImageLoader.getInstance();
        mOptions = new DisplayImageOptions.Builder().cacheInMemory(true).showImageOnLoading(R.drawable.image_take_photo)
                .showImageForEmptyUri(R.drawable.image_take_photo).showImageOnFail(R.drawable.image_take_photo).build();
        mAdapter = new MissRecordAdapter();
        mMissListView.setAdapter(mAdapter);
        mAdapter.notifyDataSetChanged();
    }

    @Override
    public void onDebounceClick(View v) {

    }

    @Override
    public void onBackPressed() {
        // The result is set before super.onBackPressed() finishes the activity, so the caller
        // receives MISS_RECORD.
        setResult(IntentCodes.MISS_RECORD);
        super.onBackPressed();
    }

    public class MissRecordAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return mAllRecords.size();
        }

        @Override
        public Object getItem(int i) {
            return mAllRecords.get(i);
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder vh;
            if (convertView == null) {
                vh = new ViewHolder();
                convertView = LayoutInflater.from(MissRecordListActivity.this).inflate(R.layout.adapter_record_detail,
                    null);
                vh.mTabLayout = (ViewGroup) convertView.findViewById(R.id.detail_tab_layout);
                vh.mTabLeft = (TextView) convertView.findViewById(R.id.detail_tab_left_text);
                vh.mTabRight = (TextView) convertView.findViewById(R.id.detail_tab_right_text);
                vh.mPillsListView = (LinearLayoutForListView) convertView.findViewById(R.id.alarm_pills_item_record);
                vh.mBoxStatusLayout = (ViewGroup) convertView.findViewById(R.id.box_status_item_layout);
                vh.mBoxStatus = (TextView) convertView.findViewById(R.id.box_item_status);
                convertView.setTag(vh);
            } else {
                vh = (ViewHolder) convertView.getTag();
            }

            BoxRecord record = mAllRecords.get(position);

            // Scale the box status label in horizontally when it appears
            LayoutTransition lt = new LayoutTransition();
            PropertyValuesHolder pvhX = PropertyValuesHolder.ofFloat("scaleX", 0.7f, 1f);
            ObjectAnimator animator = ObjectAnimator.ofPropertyValuesHolder(vh.mBoxStatus,
                pvhX).setDuration(lt.getDuration(LayoutTransition.APPEARING) - 50);
            lt.setAnimator(LayoutTransition.APPEARING, animator);
            lt.setStartDelay(LayoutTransition.APPEARING, 0);
            vh.mBoxStatusLayout.setLayoutTransition(lt);

            // A tap toggles the first child of the status layout between VISIBLE and GONE. Showing
            // it plays the scale animation set above.
            vh.mBoxStatusLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    View child = ((ViewGroup)v).getChildAt(0);
                    if (child.getVisibility() == View.VISIBLE) {
                        child.setVisibility(View.GONE);
                    } else {
                        child.setVisibility(View.VISIBLE);
                    }
                }
            });
            // Three cases. The virtual box hides the label. A box that was not opened shows its
            // name in black on the name_box background. An opened box shows an empty label with no
            // background.
            if (MemoBoxCommon.isAppVirtualBox(record.getDeviceId())) {
                vh.mBoxStatusLayout.setVisibility(View.GONE);
            } else if (!record.isOpenBox()) {
                vh.mBoxStatusLayout.setVisibility(View.VISIBLE);
                vh.mBoxStatus.setText(record.getBoxName());
                vh.mBoxStatus.setTextColor(getResources().getColor(R.color.basic_black));
                vh.mBoxStatusLayout.setBackgroundResource(R.drawable.name_box);
            } else {
                vh.mBoxStatusLayout.setVisibility(View.VISIBLE);
                vh.mBoxStatus.setText("");
                vh.mBoxStatusLayout.setBackgroundResource(0);
            }

            // A new pill adapter is created on every bind and filled with this record's alarm
            // descriptions.
            final MyPillAdapter mPillsAdapter = new MyPillAdapter(MissRecordListActivity.this);
            vh.mPillsListView.setAdapter(mPillsAdapter);
            mPillsAdapter.update(record.getBoxAlarm().getAlarmDescList());

            // The left tab shows the formatted next time of this record's alarm.
            vh.mTabLeft.setText(getString(R.string.alarm_at,
                TimeUtils.getTime(record.getBoxAlarm().getAlarm().getAlarmTimeNext())));

            // Unsure records get the orange background with the "unknown" text; every other record
            // is marked as missed.
            if (record.isUnsure()) {
                vh.mTabLayout.setBackgroundResource(R.drawable.orange_bg);
                vh.mTabRight.setText(getString(R.string.unknown_uppercase));
            } else {
                vh.mTabLayout.setBackgroundResource(R.drawable.details_miss_bg);
                vh.mTabRight.setText(getString(R.string.missed_uppercase));
            }

            return convertView;
        }

        class ViewHolder {
            ViewGroup mTabLayout;
            TextView mTabLeft, mTabRight;
            LinearLayoutForListView mPillsListView;
            ViewGroup mBoxStatusLayout;
            TextView mBoxStatus;
        }
    }
}
