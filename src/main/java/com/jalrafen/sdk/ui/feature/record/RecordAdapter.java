/*
 * Shows box records as a flat list divided into date groups, with a date header on each group's
 * first row, a footer on its last row, and a per-group toggle that hides or shows open-box
 * records. Rows index into mlist, while mGroupMap, keyed by the date string of each record's
 * display time, holds expansion state and item counts. getView marks each record read as it draws
 * it, except the one held in mFirstUnreadBoxRecord, which the handler marks after a delay.
 * recountGroupPosition reads mDateList, which only checkFirstGroup and setFirstGroupExpaned
 * rebuild, so one of them must run after the group map changes.
 */
package com.jalrafen.sdk.ui.feature.record;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.jalrafen.sdk.R;
import com.jalrafen.sdk.core.app.BaseApplication;
import com.jalrafen.sdk.core.constants.Constants;
import com.jalrafen.sdk.core.constants.SDKSetting;
import com.jalrafen.sdk.core.sdk.utils.LogUtils;
import com.jalrafen.sdk.memobox.MemoBoxCommon;
import com.jalrafen.sdk.support.data.db.struct.BoxAlarmDescEntity;
import com.jalrafen.sdk.support.msgobserver.business.helper.BoxRecord;
import com.jalrafen.sdk.support.msgobserver.business.helper.BoxRecordGroup;
import com.jalrafen.sdk.ui.feature.main.MainActivity;
import com.jalrafen.sdk.ui.widget.interfaces.ScrollToPositionListener;
import com.jalrafen.sdk.utils.tools.RecordUtils;
import com.jalrafen.sdk.utils.tools.TimeUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.SortedMap;
import java.util.TreeMap;

public class RecordAdapter extends BaseAdapter {
    private static final String TAG = RecordAdapter.class.getSimpleName();

    /**
     * Backs every row; getCount returns its size and getView reads the record at the row's
     * position plus its neighbours.
     */
    List<BoxRecord> mlist = new ArrayList<BoxRecord>();
    /**
     * A TreeMap, so keys iterate in ascending string order and the last key in mDateList is the
     * group that the expansion checks look at.
     */
    SortedMap<String, BoxRecordGroup> mGroupMap = new TreeMap<String, BoxRecordGroup>();
    /**
     * Snapshot of mGroupMap's keys, null until checkFirstGroup or setFirstGroupExpaned builds it.
     */
    List<String> mDateList;
    Context mContext;
    String fromActivity = "";

    /**
     * Time of the last accepted row click, used for the 500 ms click debounce.
     */
    long lastClickTime;
    /**
     * Half the content layout's layout height, taken from the first inflated row; getView
     * multiplies it by the line count from getNameHight.
     */
    int mNameBaseHeith = 0;

    /**
     * getView does not mark this record read; the handler does so later.
     */
    private BoxRecord mFirstUnreadBoxRecord;
    private boolean isNeetSetRecordRead = true;
    private boolean isAllRecordRead = false;

    ScrollToPositionListener mListener;

    /**
     * Any message stamps the held record's read time in whole seconds, stores it, and clears the
     * field so it is stored only once.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (mFirstUnreadBoxRecord != null) {
                mFirstUnreadBoxRecord.setReadTime((int) (System.currentTimeMillis() / 1000));
                // Records go to the record store when the context is MainActivity or the build is
                // not the memo app; otherwise they go to the friend-record store. getView makes
                // the same choice.
                if (mContext instanceof MainActivity || !SDKSetting.IS_MEMO_APP) {
                    mFirstUnreadBoxRecord.storeRecordToDB();
                } else {
                    mFirstUnreadBoxRecord.storeFriendRecordToDB();
                }
                mFirstUnreadBoxRecord = null;
            }
        }
    };

    public RecordAdapter(Context ctx, ScrollToPositionListener listener, String fromActivity) {
        mContext = ctx;
        mListener = listener;
        this.fromActivity = fromActivity;
    }


    public void setIsNeetSetRecordRead(boolean value) {
        isNeetSetRecordRead = value;
    }

    /**
     * Replaces both references with the caller's objects, then recomputes expansion of the last
     * date group.
     */
    public void setdata(SortedMap<String, BoxRecordGroup> groupmap, ArrayList<BoxRecord> list) {
        mGroupMap = groupmap;
        mlist = list;
        checkFirstGroup();
    }

    public void setIsAllRecordRead(boolean isAllRecordRead) {
        this.isAllRecordRead = isAllRecordRead;
    }

    /**
     * Reloads from the record manager but does not rebuild mDateList or expansion. With an empty
     * list, mFirstUnreadBoxRecord keeps its earlier value.
     */
    public void refreshSelfData() {
        mGroupMap = BaseApplication.mQQCore.mMemoBoxRecordManager.getAllRecordGroups();
        mlist = BaseApplication.mQQCore.mMemoBoxRecordManager.getMyBoxRecordList();
        // remember the newest record if it is an unread missed or skipped one
        if (mlist.size() > 0) {
            BoxRecord record = mlist.get(0);
            if (record.isUnreadMissedOrSkip()) {
                mFirstUnreadBoxRecord = record;
            } else {
                mFirstUnreadBoxRecord = null;
            }
        }

    }


    /**
     * Rebuilds mDateList. Only when opened from the record fragment is the last-key group
     * expanded, and only if it still has an unread record.
     */
    public void checkFirstGroup() {
        mDateList = new ArrayList<String>(mGroupMap.keySet());
        LogUtils.d(TAG, "checkFirstGroup: group num " + mDateList.size());
        if (fromActivity.equals(Constants.RECORD_FRAGMENT)) {
            if (mDateList.size() > 0) {
                BoxRecordGroup group = mGroupMap.get(mDateList.get(mDateList.size() - 1));
                if (group != null) {
                    if (group.hasUnreadRecord()) {
                        group.isExpaned = true;
                    } else {
                        group.isExpaned = false;
                    }
                }
            }
        }
    }

    /**
     * Same as checkFirstGroup but without the fromActivity condition.
     */
    public void setFirstGroupExpaned() {
        mDateList = new ArrayList<String>(mGroupMap.keySet());
        if (mDateList.size() > 0) {
            BoxRecordGroup group = mGroupMap.get(mDateList.get(mDateList.size() - 1));
            if (group != null) {
                if (group.hasUnreadRecord()) {
                    group.isExpaned = true;
                } else {
                    group.isExpaned = false;
                }
            }
        }
    }

    /**
     * Walks keys from last to first, summing openItemCount plus notOpenItemCount of each group
     * until the matching date. With keys [d1, d2, d3], where d3 holds 2 open and 3 unopened items,
     * d2 gives 5. An unmatched date gives the total of all groups.
     */
    public int recountGroupPosition(String date) {
        int position = 0;
        for (int i = mDateList.size() - 1; i >= 0; i--) {
            String key = mDateList.get(i);
            BoxRecordGroup group = mGroupMap.get(key);
            if (group.date.equals(date)) {
                break;
            } else {
                position = position + group.openItemCount + group.notOpenItemCount;
            }
        }

        return position;
    }

    @Override
    public int getCount() {
        return mlist.size();
    }

    /**
     * Returns null and getItemId returns 0; rows read mlist directly.
     */
    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(final int pos, View view, ViewGroup parent) {
        ViewHolder vh;
        if (view == null) {
            vh = new ViewHolder();
            view = LayoutInflater.from(mContext).inflate(SDKSetting.IS_MEMO_APP ? R.layout.record_item : R.layout.sdk_record_item, null);

            vh.img = (ImageView) view.findViewById(R.id.record_item_image);
            vh.record_item_image_torus = (TextView) view.findViewById(R.id.record_item_image_torus);
            vh.time = (TextView) view.findViewById(R.id.record_item_time);
            vh.name = (TextView) view.findViewById(R.id.record_item_name);
            vh.arrow = (ImageView) view.findViewById(R.id.arrow);

            vh.date = (TextView) view.findViewById(R.id.record_item_date);
            vh.bottom = view.findViewById(R.id.record_item_bottom);
            vh.item_devider = (ViewGroup) view.findViewById(R.id.record_item_devider);
            vh.rootview = (ViewGroup) view.findViewById(R.id.record_item);
            vh.contentLayout = (ViewGroup) view.findViewById(R.id.record_item_content);
            vh.dateLayout = (ViewGroup) view.findViewById(R.id.record_item_date_layout);
            vh.itemLayout = (ViewGroup) view.findViewById(R.id.record_item_content_layout);

            vh.fullExpand = (ViewGroup) view.findViewById(R.id.full_expand);
            vh.devider = view.findViewById(R.id.devider);
            vh.lllayout = (ViewGroup) view.findViewById(R.id.lllayout);

            // Measured once, from the first view ever inflated.
            if (mNameBaseHeith == 0) {
                mNameBaseHeith = vh.contentLayout.getLayoutParams().height / 2;
            }

            view.setTag(vh);
        } else {
            vh = (ViewHolder) view.getTag();
        }

        //default VISIBLE
        vh.contentLayout.setVisibility(View.VISIBLE);
        vh.itemLayout.setVisibility(View.VISIBLE);

        //default GONE

        vh.bottom.setVisibility(View.GONE);
        vh.dateLayout.setVisibility(View.GONE);
        vh.item_devider.setVisibility(View.VISIBLE);
        vh.fullExpand.setVisibility(View.GONE);


        int recordPosition = pos;
        final BoxRecord record = mlist.get(recordPosition);

        String recordDate = TimeUtils.getDate(record.getDisplayTime());

        // The lookup key is the same date string used to build the map; a record with no matching
        // group gets no arrow, toggle or collapse.
        final BoxRecordGroup group = mGroupMap.get(recordDate);
        if (group != null) {
            // The expand toggle appears only on a group's last record, and only when the group has
            // open items to hide or show.
            if (group.isLastRecord(record) && group.openItemCount > 0) {
                vh.fullExpand.setVisibility(View.VISIBLE);
            } else {
                vh.fullExpand.setVisibility(View.GONE);
            }
            vh.arrow.setImageResource(group.isExpaned ? R.drawable.arrow_up : R.drawable.arrow_down);
        }
        // Flips expansion, asks the listener to scroll to the position recountGroupPosition gives
        // for this group, then redraws all rows.
        vh.fullExpand.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (group != null) {
                    group.isExpaned = !group.isExpaned;
                    mListener.scrollToPosition(recountGroupPosition(group.date));
                    notifyDataSetChanged();
                }
            }
        });


        //record positions
        BoxRecord nextRecord = null;
        // The neighbouring records decide whether this row starts or ends its date group.
        if (recordPosition < mlist.size() - 1) {
            nextRecord = mlist.get(recordPosition + 1);
        }
        BoxRecord preRecord = null;
        if (recordPosition > 0) {
            preRecord = mlist.get(recordPosition - 1);
        }

        //set view Content
        int resId = Action2ResId(record.getAction());
        vh.img.setImageResource(resId);

        String time = getTime(record);

        vh.time.setText(time);

        /* add scale anim */
        if (isAllRecordRead) {
            vh.record_item_image_torus.setVisibility(View.GONE);
            vh.record_item_image_torus.clearAnimation();
        } else if (record.isMissedOrSkipOrUnsure() && record.isUnread()) {
            vh.record_item_image_torus.setVisibility(View.VISIBLE);
            Animation animation = AnimationUtils.loadAnimation(mContext, R.anim.scale_miss_record);
            vh.record_item_image_torus.startAnimation(animation);
        } else {
            vh.record_item_image_torus.setVisibility(View.GONE);
            vh.record_item_image_torus.clearAnimation();
        }

        // Drawing a row marks it read and stores it, unless it is the held first unread record or
        // marking is turned off by setIsNeetSetRecordRead.
        if (mFirstUnreadBoxRecord == null || !record.equals(mFirstUnreadBoxRecord)) {
            if (isNeetSetRecordRead) {
                if (record.isUnread()) {
                    record.setReadTime((int) (System.currentTimeMillis() / 1000));
                    if (mContext instanceof MainActivity || !SDKSetting.IS_MEMO_APP) {
                        record.storeRecordToDB();
                    } else {
                        record.storeFriendRecordToDB();
                    }
                }
            }
        }


        String name = getName(record);
        vh.name.setText(name);

        ViewGroup.LayoutParams temLp = vh.contentLayout.getLayoutParams();
        // For example, with a base of 40 and three alarm descriptions, getNameHight gives 4 and
        // the height is 160. The default of 2 restores the full measured height.
        temLp.height = (int) (mNameBaseHeith * getNameHight(record));
        vh.contentLayout.setLayoutParams(temLp);

        String curListDate = recordDate;
        boolean isDiffBefore = false;
        boolean isDiffAfter = false;
        // A date header shows on row 0 or when the previous row falls on a different date.
        if (recordPosition == 0 || (preRecord != null && !curListDate.equals(TimeUtils.getDate(preRecord.getDisplayTime())))) {
            vh.date.setText(RecordUtils.getRecordTimeStr(record.getDisplayTime(), mContext));
            vh.dateLayout.setVisibility(View.VISIBLE);
            isDiffBefore = true;
        }
        // A footer replaces the divider on the last row or when the next row falls on a different
        // date.
        if (nextRecord == null) {
            vh.bottom.setVisibility(View.VISIBLE);
            vh.item_devider.setVisibility(View.GONE);
            isDiffAfter = true;
        } else {
            if (!curListDate.equals(TimeUtils.getDate(nextRecord.getDisplayTime()))) {
                vh.bottom.setVisibility(View.VISIBLE);
                vh.item_devider.setVisibility(View.GONE);
                isDiffAfter = true;
            }
        }

        // In the memo app, the last row of a date gets the bottom background and every other row
        // gets the middle one. Both branches set the same drawable.
        if (SDKSetting.IS_MEMO_APP) {
            vh.itemLayout.setBackgroundResource(R.drawable.bg_mid);
            if (isDiffBefore && isDiffAfter) {
                vh.itemLayout.setBackgroundResource(R.drawable.bg_bottom);
            } else if (isDiffAfter) {
                vh.itemLayout.setBackgroundResource(R.drawable.bg_bottom);
            }
        }


        // Clicks within 500 ms of the last accepted one are ignored. The detail screen gets the
        // record's uid, millisecond time, device id and origin.
        vh.contentLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (System.currentTimeMillis() - lastClickTime > 500) {
                    lastClickTime = System.currentTimeMillis();
                    Intent rdIntent = new Intent(mContext, RecordDetailActivity.class);
                    rdIntent.putExtra("uid", record.getUid());
                    rdIntent.putExtra("record_id", record.getMilliTime());
                    rdIntent.putExtra("bleAddress", record.getDeviceId());
                    rdIntent.putExtra("from_activity", fromActivity);
                    mContext.startActivity(rdIntent);
                }

            }
        });

        //set view
        if (record.isOpenBox() && group != null && !group.isExpaned) {
            vh.contentLayout.setVisibility(View.GONE);
            vh.item_devider.setVisibility(View.GONE);
            if (vh.fullExpand.getVisibility() == View.GONE) {
                vh.itemLayout.setVisibility(View.GONE);
            }
        } else {
            vh.contentLayout.setVisibility(View.VISIBLE);
        }
        return view;
    }


    String getTime(BoxRecord r) {
        return TimeUtils.getTime(r.getDisplayTime());
    }

    /**
     * Gives one line per alarm description plus one. It gives 2 when there is no alarm or no
     * description list.
     */
    double getNameHight(BoxRecord r) {
        if (r.getBoxAlarm() != null) {
            List<BoxAlarmDescEntity> list = r.getBoxAlarm().getAlarmDescList();
            if (list != null) {
                return list.size() + 1;
            }
        }
        return 2;
    }

    /**
     * Action 0 shows the box name, and actions 1, 2, 3 and unsure join alarm descriptions with
     * newlines. Each text is cut to 15 characters plus "...", so a 20-character name becomes 18
     * characters. Any other action gives an empty string.
     */
    String getName(BoxRecord r) {
        String name = "";
        switch (r.getAction()) {
            case 0:
                name = r.getBoxName();
                if (name.length() > 15) {
                    name = name.substring(0, 15);
                    name = name + "...";
                }
                break;
            case 1:
            case 2:
            case 3:
            case MemoBoxCommon.RECORD_TYPE_UNSURE_VALUE:
                List<BoxAlarmDescEntity> l = r.getBoxAlarm().getAlarmDescList();
                if (l != null) {
                    StringBuilder sb = new StringBuilder("");
                    for (int i = 0; i < l.size(); i++) {
                        BoxAlarmDescEntity ade = l.get(i);
                        String s = ade.desc;
                        if (s.length() > 15) {
                            s = s.substring(0, 15);
                            s = s + "...";
                        }
                        if (i != l.size() - 1) {
                            sb.append(s + "\n");
                        } else {
                            sb.append(s);
                        }
                    }
                    name = sb.toString();
                }
                break;
            default:
                break;
        }

        return name;
    }

    /**
     * Actions 2 and 3 share the missed icon; unknown actions fall back to the normal icon.
     */
    int Action2ResId(int action) {
        int resid;
        switch (action) {
            case 0:
                resid = R.drawable.icon_record_normal;
                break;
            case 1:
                resid = R.drawable.icon_record_taken;
                break;
            case MemoBoxCommon.RECORD_TYPE_UNSURE_VALUE:
                resid = R.drawable.icon_record_unsure;
                break;
            case 3:
                resid = R.drawable.icon_record_missed;
                break;
            case 2:
                resid = R.drawable.icon_record_missed;
                break;
            default:
                resid = R.drawable.icon_record_normal;
                break;
        }
        return resid;
    }

    public boolean existsFirstUnreadBoxRecord() {
        return mFirstUnreadBoxRecord != null;
    }

    /**
     * Redraws in both branches. With a held record, the message arrives 300 ms later, so that
     * record is drawn still unread, with its pulse, before the handler marks it read.
     */
    public void checkShowFirstUnreadAnim() {
        if (mFirstUnreadBoxRecord != null) {
            notifyDataSetChanged();
            mHandler.sendEmptyMessageDelayed(0, 300);
        } else {
            notifyDataSetChanged();
        }
    }

    /**
     * Caches the row's view lookups; stored with setTag so recycled views skip findViewById.
     */
    class ViewHolder {
        TextView time;
        TextView name;
        TextView record_item_image_torus;
        ImageView img;
        ImageView arrow;
        TextView date;
        View bottom;
        ViewGroup rootview;
        ViewGroup contentLayout;
        ViewGroup itemLayout;
        ViewGroup dateLayout;
        ViewGroup item_devider;
        ViewGroup fullExpand;
        View devider;
        ViewGroup lllayout;
    }
}
