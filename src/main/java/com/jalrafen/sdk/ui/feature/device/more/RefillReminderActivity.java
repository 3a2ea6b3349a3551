/*
 * Lists the user's refill reminders, newest data on every resume, and opens
 * AddRefillReminderActivity either blank (from the add button) or with an "alarm_id" to edit an
 * entry. loadData refills the shared list from the refill reminder manager and switches between
 * the list and an empty-state tip. The inner adapter reads that same list for each row. Each row
 * shows a day label and a colored background based on the reminder's next alarm time, plus a pill
 * thumbnail loaded from a local file through Universal Image Loader.
 */
package com.jalrafen.sdk.ui.feature.device.more;

import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.jalrafen.sdk.R;
import com.jalrafen.sdk.core.app.BaseApplication;
import com.jalrafen.sdk.support.data.db.struct.RefillReminderEntity;
import com.jalrafen.sdk.ui.base.BaseActivity;
import com.jalrafen.sdk.ui.widget.MeasuerListView;
import com.jalrafen.sdk.ui.widget.PillImageView;
import com.jalrafen.sdk.utils.tools.FileUtils;
import com.jalrafen.sdk.utils.tools.MD5Generator;
import com.jalrafen.sdk.utils.tools.StringUtils;
import com.jalrafen.sdk.utils.tools.TimeUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class RefillReminderActivity extends BaseActivity {


    private MeasuerListView mReminderListView;
    /**
     * Shared by loadData and ReminderAdapter. The list is refilled in place, so the adapter always
     * sees the same instance.
     */
    private List<RefillReminderEntity> mRefillReminderList = new ArrayList<RefillReminderEntity>();

    private ReminderAdapter mAdapter;
    private DisplayImageOptions mOptions;
    private ImageLoader mImageloader;

    private ViewGroup mTipLayout;

    private TextView mMisplaceCount;

    @Override
    protected void setContentViewCreate() {
        setContentView(R.layout.activity_refill_reminder);
    }

    @Override
    protected void setToolbarView() {
        mtitleCenter.setText(getString(R.string.refill_reminder));
        setLeftTitle(R.string.tab_more);
    }

    @Override
    protected void initView() {
        findViewById(R.id.add_reminder).setOnClickListener(this);
        mReminderListView = (MeasuerListView) findViewById(R.id.listview);
        mTipLayout = (ViewGroup) findViewById(R.id.tip_layout);
        mMisplaceCount = (TextView) findViewById(R.id.misplace_count);

        mAdapter = new ReminderAdapter();
        mReminderListView.setAdapter(mAdapter);
    }

    @Override
    protected void initData() {
        mImageloader = ImageLoader.getInstance();
        mOptions = new DisplayImageOptions.Builder()
                .cacheInMemory(true).showImageOnLoading(R.drawable.image_pills_default)
                .showImageForEmptyUri(R.drawable.image_pills_default)
                .showImageOnFail(R.drawable.image_pills_default).build();

        // Runs as the screen opens, so missed refill reminders count as read once this list has
        // been opened.
        BaseApplication.mQQCore.mRefillReminderManager.setMissedRefillReminderRead();
    }

    /**
     * Reloading here rather than once picks up reminders added or edited in
     * AddRefillReminderActivity.
     */
    @Override
    protected void onResume() {
        loadData();
        super.onResume();
    }

    private void loadData() {
        mRefillReminderList.clear();
        mRefillReminderList.addAll(BaseApplication.mQQCore.mRefillReminderManager.getAll());
        // An empty result hides the list and shows the tip layout instead.
        if (mRefillReminderList.size() > 0) {
            mTipLayout.setVisibility(View.GONE);
            mReminderListView.setVisibility(View.VISIBLE);
        } else {
            mTipLayout.setVisibility(View.VISIBLE);
            mReminderListView.setVisibility(View.GONE);
        }

        // Guards against loadData running before initView has created the adapter.
        if (mAdapter != null) {
            mAdapter.notifyDataSetChanged();
        }
    }

    @Override
    protected void onRestart() {
        super.onRestart();
    }

    @Override
    public void onDebounceClick(View v) {
        int id = v.getId();

        if (id == R.id.add_reminder) {
            Intent i = new Intent(this, AddRefillReminderActivity.class);
            startActivity(i);
        }
    }


    /**
     * A standard ListView adapter over mRefillReminderList. getItemId returns the position, so ids
     * are not stable across reloads.
     */
    public class ReminderAdapter extends BaseAdapter {

        class ViewHolder {

            ViewGroup layout;
            ViewGroup dateLayout;
            PillImageView pillImageView;
            ImageView arrow;
            TextView leftTag;
            TextView pillName;
            TextView pillNum;

        }

        @Override
        public int getCount() {
            return mRefillReminderList.size();
        }

        @Override
        public Object getItem(int position) {
            return mRefillReminderList.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder vh;
            // A new row is inflated only when no recycled view is given. Its child views are
            // cached in a ViewHolder stored as the view's tag.
            if (convertView == null) {
                vh = new ViewHolder();
                convertView = LayoutInflater.from(RefillReminderActivity.this).inflate(R.layout.adapter_reminder_list, null);
                vh.arrow = (ImageView) convertView.findViewById(R.id.arrow_right);
                vh.leftTag = (TextView) convertView.findViewById(R.id.detail_tab_left_text);
                vh.pillImageView = (PillImageView) convertView.findViewById(R.id.detail_pill_img);
                vh.pillName = (TextView) convertView.findViewById(R.id.detail_pill_name);
                vh.pillNum = (TextView) convertView.findViewById(R.id.detail_pill_num);
                vh.layout = (ViewGroup) convertView.findViewById(R.id.pill_data_lay);
                vh.dateLayout = (ViewGroup) convertView.findViewById(R.id.detail_tab_layout);
                convertView.setTag(vh);
            } else {
                vh = (ViewHolder) convertView.getTag();

            }
            vh.arrow.setVisibility(View.VISIBLE);
            // INVISIBLE rather than GONE hides the pill count but keeps its space in the row
            // layout.
            vh.pillNum.setVisibility(View.INVISIBLE);

            final RefillReminderEntity entity = mRefillReminderList.get(position);

            Calendar c = Calendar.getInstance();
            // next_alarm_time is stored in seconds and scaled to milliseconds here.
            c.setTimeInMillis(entity.next_alarm_time * 1000L);
            Calendar now = Calendar.getInstance();
            now.setTimeInMillis(System.currentTimeMillis());

            // A positive offset means the alarm lies in a future day. For example, 1 shows
            // "tomorrow", 3 uses refill_time_later with 3, -1 shows "yesterday" and -4 uses
            // refill_time_before with 4. Future days get the taken background and past days the
            // miss background.
            int dayoffset = TimeUtils.getDayDiff(c, now);
            if (dayoffset > 0) {
                if (dayoffset == 1) {
                    vh.leftTag.setText(getString(R.string.refill_time_tomorrow));
                } else {
                    vh.leftTag.setText(getString(R.string.refill_time_later, dayoffset));
                }
                vh.dateLayout.setBackgroundResource(R.drawable.details_taken_bg);
            } else if (dayoffset == 0) {
                vh.leftTag.setText(getString(R.string.refill_time_today));
                // On the current day, a time already passed gets the miss background and a later
                // time gets the taken background.
                if (c.before(now)) {
                    vh.dateLayout.setBackgroundResource(R.drawable.details_miss_bg);
                } else {
                    vh.dateLayout.setBackgroundResource(R.drawable.details_taken_bg);
                }
            } else {
                if (dayoffset == -1) {
                    vh.leftTag.setText(getString(R.string.refill_time_yesterday));
                } else {
                    vh.leftTag.setText(getString(R.string.refill_time_before, dayoffset * -1));
                }
                vh.dateLayout.setBackgroundResource(R.drawable.details_miss_bg);
            }
            vh.pillName.setText(entity.pill_desc);

            // The URL stays null unless the thumbnail file exists. A null URL makes the loader
            // show the default pill image configured in initData.
            String imgurl = null;
            if (!StringUtils.isEmpty(entity.thumbnail_md5)) {
                // The thumbnail_md5 value is turned into a hex string by
                // MD5Generator.byteToHexString, and that string names the image file under
                // FileUtils.getOutImageFilePath.
                String fileName = FileUtils.getOutImageFilePath(MD5Generator.byteToHexString(entity.thumbnail_md5));
                File file = new File(fileName);
                if (file.exists())
                    imgurl = "file://" + FileUtils.getOutImageFilePath(MD5Generator.byteToHexString(entity.thumbnail_md5));
            }
            mImageloader.displayImage(imgurl, vh.pillImageView.getImageView(), mOptions, null);

            // The listener is replaced on every bind. Since entity is final, a recycled row opens
            // the reminder it currently shows and passes its alarm_id for editing.
            vh.layout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent i = new Intent(RefillReminderActivity.this, AddRefillReminderActivity.class);
                    i.putExtra("alarm_id", entity.alarm_id);
                    startActivity(i);
                }
            });


            return convertView;
        }
    }
}
