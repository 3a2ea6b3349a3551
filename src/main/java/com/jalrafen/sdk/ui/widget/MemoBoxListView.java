/*
 * Builds a vertical list of box entries from a stored list, with a thin divider before each shown
 * row, when notifyDataChanged is called. Each entry becomes a settings row with a fixed icon and
 * the device name, and a tap reports that entity to the single registered listener. Until
 * setListData is called the list is empty, so notifyDataChanged then just clears the view.
 */
package com.jalrafen.sdk.ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import com.jalrafen.sdk.R;
import com.jalrafen.sdk.support.data.db.struct.MemoBoxDeviceEntity;
import com.jalrafen.sdk.utils.tools.ScreenUtils;

import java.util.ArrayList;
import java.util.List;

public class MemoBoxListView extends LinearLayout {
    private Context mContext;
    private List<MemoBoxDeviceEntity> listData = new ArrayList<MemoBoxDeviceEntity>();

    public MemoBoxListView(Context context) {
        super(context);
        initView(context);
    }

    public MemoBoxListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    public MemoBoxListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initView(context);
    }

    private void initView(Context context) {
        this.setOrientation(LinearLayout.VERTICAL);
        mContext = context;
    }

    public void setListData(List<MemoBoxDeviceEntity> list) {
        this.listData = list;
    }

    public void notifyDataChanged() {
        this.removeAllViews();
        for (int i=0;i<listData.size();i++){
            // Entries whose device id matches this fixed string are skipped entirely, with no
            // divider and no row; getDeviceId must not return null for any entry.
            if(listData.get(i).getDeviceId().equals("00:00:00:00:00:01")){
                continue;
            }
            // The divider is added before each row, so with three shown entries the order is line,
            // row, line, row, line, row, with a line above the first row too.
            this.addView(getLine());
            this.addView(getView(listData.get(i)));
        }
    }
    private View getLine(){
        View view=new View(mContext);
        // The divider is 1 dp tall and full width minus 10 dp margins on each side, with the main
        // background colour.
        LinearLayout.LayoutParams params=new LayoutParams(LayoutParams.MATCH_PARENT, ScreenUtils.dip2px(mContext,1));
        params.leftMargin=ScreenUtils.dip2px(mContext,10);
        params.rightMargin=ScreenUtils.dip2px(mContext,10);
        view.setLayoutParams(params);
        view.setBackgroundColor(getResources().getColor(R.color.main_backgroud));
        return view;
    }
     private View getView(final MemoBoxDeviceEntity entity) {
         SettingItem item = new SettingItem(mContext);
         // Every row gets the same icon whatever the device state, unlike the connected and
         // disconnected icons in BoxListView.
         item.getImageView().setImageResource(R.drawable.more_icon_memobox);
         item.getTextView().setText(entity.getName());
         item.setOnClickListener(new View.OnClickListener() {
             @Override
             public void onClick(View v) {
                 // The listener is read at tap time, so setting it after the rows are built still
                 // works; with none set, taps are ignored.
                 if (lisenter != null) {
                     lisenter.onItemClick(entity);
                 }
             }
         });
        return item;
    }

    private OnItemClickLisenter lisenter;
    public void setOnItemClickLisenter(OnItemClickLisenter lisenter){
        this.lisenter=lisenter;
    }
    public interface OnItemClickLisenter{
        public void onItemClick(MemoBoxDeviceEntity entity);
    }
}
