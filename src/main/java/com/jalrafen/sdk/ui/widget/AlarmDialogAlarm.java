/*
 * Shows a non-cancelable alarm dialog for one BoxAlarm inside the BaseCloseDialog frame: the box
 * name for real devices, only the first alarm description as a pill row, and a more icon when
 * further descriptions exist. The OK button and the inherited close button both dismiss it.
 */
package com.jalrafen.sdk.ui.widget;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.jalrafen.sdk.R;
import com.jalrafen.sdk.support.data.db.struct.BoxAlarmDescEntity;
import com.jalrafen.sdk.support.msgobserver.business.helper.BoxAlarm;
import com.jalrafen.sdk.ui.common.MyPillAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * 提醒对话框
 */
public class AlarmDialogAlarm extends BaseCloseDialog implements View.OnClickListener
{

    LinearLayoutForListView mPillsListView;

    TextView mOk;

    TextView mBoxname;

    ImageView mMore;

    MyPillAdapter mPillsAdapter;

    public AlarmDialogAlarm(Context context, BoxAlarm boxAlarm)
    {
        super(context);
        // Must run before the lookups below, because those ids live in this layout once it is
        // inflated into the frame's container.
        addContainView(R.layout.xlj_dialog_alarm);
        mPillsListView = (LinearLayoutForListView) mBaseWindow.findViewById(R.id.alarm_pills_item_record);
        mOk = (TextView) mBaseWindow.findViewById(R.id.ok);
        mBoxname = (TextView) mBaseWindow.findViewById(R.id.box_name);
        mMore = (ImageView) mBaseWindow.findViewById(R.id.more);
        mOk.setOnClickListener(this);
        if (!boxAlarm.getDevice().isAppVirtualBox())
        {
            mBoxname.setVisibility(View.VISIBLE);
            mBoxname.setText(mContext.getString(R.string.alarm_dialog_boxname, boxAlarm.getDevice().getName()));
        }
        else
        {
            mBoxname.setVisibility(View.GONE);
        }
        mPillsAdapter = new MyPillAdapter(mContext);
        mPillsListView.setAdapter(mPillsAdapter);
        //获取报警描述，用于后续的显示
        List<BoxAlarmDescEntity> allList = boxAlarm.getAlarmDescList();
        List<BoxAlarmDescEntity> limitList = new ArrayList<BoxAlarmDescEntity>();
        // Both start hidden, so an empty description list leaves neither the list nor the more
        // icon on screen.
        mPillsListView.setVisibility(View.GONE);
        mMore.setVisibility(View.GONE);
        if (allList.size() > 0)
        {
            mPillsListView.setVisibility(View.VISIBLE);
            // Only the first entry reaches the adapter; with three descriptions, one row shows and
            // the more icon becomes visible.
            limitList.add(allList.get(0));
            mPillsAdapter.update(limitList);
            if (allList.size() > 1)
            {
                mMore.setVisibility(View.VISIBLE);
            }
        }
        setCancelable(false);
    }

    @Override
    public void onClick(View view)
    {
        // The base class dismisses on the close button; the OK button is handled here.
        super.onClick(view);
        if (view.getId() == R.id.ok)
        {
            dismiss();
        }
    }
}
