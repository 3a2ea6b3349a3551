/*
 * Lets the user pick which record from a range to pair with the record passed in the intent when
 * marking it taken, or pick none. initData loads the range into mlist, and the adapter shows those
 * rows plus one trailing "none" row. Tapping a row moves the tick by changing selectedPos. Save
 * sends the chosen record, or null for the last row, to changeMissedToTaken, posts a
 * RecordChangeEvent and closes. Going back only logs an analytics result of 0.
 */
package com.jalrafen.sdk.ui.feature.record;

import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.jalrafen.sdk.R;
import com.jalrafen.sdk.core.app.BaseApplication;
import com.jalrafen.sdk.core.app.RecordChangeEvent;
import com.jalrafen.sdk.core.constants.AnaliticsEvents;
import com.jalrafen.sdk.support.eventbus.EventBus;
import com.jalrafen.sdk.support.msgobserver.business.helper.BoxRecord;
import com.jalrafen.sdk.ui.base.BaseActivity;
import com.jalrafen.sdk.utils.tools.TimeUtils;

import java.util.ArrayList;
import java.util.List;

public class RecordTakenActivity extends BaseActivity {

    /**
     * Backing list for the adapter, refilled in place so the adapter keeps reading the same
     * instance.
     */
    private ArrayList<BoxRecord> mlist = new ArrayList<>();
    private RecordsAdapter mRecordsAdapter;

    private BoxRecord mRecord;

    /**
     * Index of the ticked row, from 0 to mlist.size(), where mlist.size() means the "none" row.
     * Starting at 0 ticks the first record, or the "none" row when the list is empty.
     */
    private int selectedPos = 0;

    @Override
    protected void setContentViewCreate() {
        setContentView(R.layout.activity_record_taken);
    }

    @Override
    protected void setToolbarView() {
        mtitleCenter.setText(getString(R.string.details));
        setLeftTitle(R.string.details);
        mtitleRight.setText(getString(R.string.save));
    }

    @Override
    protected void initView() {
        RecyclerView mListView = (RecyclerView) findViewById(R.id.taken_records_list);
        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        mListView.setLayoutManager(layoutManager);
        mRecordsAdapter = new RecordsAdapter();
        mListView.setAdapter(mRecordsAdapter);
    }

    @Override
    protected void initData() {
        if (getIntent() != null) {
            // mRecord stays null when there is no intent, and it is still passed to the manager
            // below.
            mRecord = getIntent().getParcelableExtra("record");
        }
        // initView must run first, because notifyDataSetChanged below uses mRecordsAdapter.
        List<BoxRecord> list = BaseApplication.mQQCore.mMemoBoxRecordManager.getRecordListRange(mRecord);
        mlist.clear();
        mlist.addAll(list);
        mRecordsAdapter.notifyDataSetChanged();
    }

    @Override
    protected void onLeftButtonClicked() {
        onBackPressed();
    }

    @Override
    public void onBackPressed() {
        // Result 0 marks leaving without saving; saving logs 1 or 2 instead.
        AnaliticsEvents.trackEvent(AnaliticsEvents.MARK_TAKEN, "Result", 0);
        super.onBackPressed();
    }

    @Override
    protected void onRightBtnClicked() {
        // The extra "none" row was chosen, so no record is paired and null is passed.
        if (selectedPos == mlist.size()) {
            mRecord = BaseApplication.mQQCore.mMemoBoxRecordManager.changeMissedToTaken(mRecord, null);
            AnaliticsEvents.trackEvent(AnaliticsEvents.MARK_TAKEN, "Result", 1);
        } else {
            mRecord = BaseApplication.mQQCore.mMemoBoxRecordManager.changeMissedToTaken(mRecord, mlist.get(selectedPos));
            AnaliticsEvents.trackEvent(AnaliticsEvents.MARK_TAKEN, "Result", 2);
        }
        // Other screens learn of the change through the bus; mRecord now holds the value returned
        // by the manager.
        EventBus.defaultBus().post(new RecordChangeEvent(mRecord, true));
        finish();
    }

    @Override
    public void onDebounceClick(View view) {

    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        TextView time;
        TextView desc;
        ImageView tick;
        View divider;
        ViewGroup layout;

        public ViewHolder(View view) {
            super(view);
            layout = (ViewGroup) view.findViewById(R.id.taken_layout);
            time = (TextView) view.findViewById(R.id.taken_time);
            desc = (TextView) view.findViewById(R.id.taken_desc);
            tick = (ImageView) view.findViewById(R.id.taken_tick);
            divider = view.findViewById(R.id.divider);
        }
    }

    class RecordsAdapter extends RecyclerView.Adapter<ViewHolder> {
        @Override
        public int getItemCount() {
            // One more row than records, for the trailing "none" row.
            return mlist.size()+1;
        }

        @Override
        public void onBindViewHolder(final ViewHolder holder,final int pos) {
            // INVISIBLE rather than GONE keeps the tick's space, so rows stay aligned.
            holder.tick.setVisibility(pos == selectedPos ? View.VISIBLE : View.INVISIBLE);
            if(pos < mlist.size()){
                final BoxRecord record = mlist.get(pos);
                String time = TimeUtils.getDateTime(record.getDisplayTime());
                // Cuts five characters from the start and three from the end of the formatted
                // time. The string must be at least eight characters long, or substring throws.
                int start = "1970-".length();
                int end = time.length()-3;
                String display_time = time.substring(start,end);
                // Every record row shows the box name of mRecord, not of the listed record.
                holder.desc.setText(getString(R.string.open_memo_box, mRecord.getBoxName()));
                holder.time.setText(display_time);
                holder.layout.setBackgroundResource(R.drawable.bg_mid);
                holder.divider.setVisibility(View.VISIBLE);
            }else{
                // The last row gets the bottom background and no divider.
                holder.time.setText(getString(R.string.none));
                holder.desc.setText("");
                holder.divider.setVisibility(View.GONE);
                holder.layout.setBackgroundResource(R.drawable.bg_bottom);
            }
            holder.layout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // pos is the bound position captured by the listener. All rows are rebound so
                    // only the new row keeps its tick.
                    selectedPos = pos;
                    notifyDataSetChanged();
                }
            });
        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // Every row uses the same item layout, since no view types are used.
            View view = View.inflate(RecordTakenActivity.this, R.layout.record_taken_item, null);
            return new ViewHolder(view);
        }
    }
}
