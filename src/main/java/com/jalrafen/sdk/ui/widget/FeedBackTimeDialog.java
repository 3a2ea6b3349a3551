/*
 * Bottom sheet dialog that lists today and the six days before it as year-month-day strings and
 * hands back the one the user taps. The dates are built in every constructor before the view, from
 * the time TimeUtils gives at that moment, so they do not update while the dialog object lives.
 * The inner adapter reads the same listData field by position. A tap passes the chosen string to
 * the listener and dismisses the dialog.
 */
package com.jalrafen.sdk.ui.widget;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.jalrafen.sdk.R;
import com.jalrafen.sdk.utils.tools.TimeUtils;

import java.util.ArrayList;
import java.util.Calendar;

public class FeedBackTimeDialog extends Dialog{
    private ListView listview;
    private FeedBackTimeAdapter adapter;

    private ArrayList<String> listData=new ArrayList<String>();

    public FeedBackTimeDialog(Context context) {
        super(context);
        initData();
        initView();
    }

    public FeedBackTimeDialog(Context context, int theme) {
        super(context, theme);
        initData();
        initView();
    }

    protected FeedBackTimeDialog(Context context, boolean cancelable, DialogInterface.OnCancelListener cancelListener) {
        super(context, cancelable, cancelListener);
        initData();
        initView();
    }
    private OnSelectListener listener;
    public void setOnSelectListener(OnSelectListener listener){
        this.listener=listener;
    }

    private void initView() {
        View view= LayoutInflater.from(getContext()).inflate(R.layout.dialog_feedbacktime, null);
        listview=(ListView)view.findViewById(R.id.listview);
        adapter=new FeedBackTimeAdapter();
        listview.setAdapter(adapter);
        listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Without a listener a tap does nothing and the dialog stays open; dismiss runs
                // only after the listener has been called.
                if(listener!=null){
                    listener.onSelect(listData.get(position));
                    dismiss();
                }
            }
        });
        Window window = getWindow();
        // A fresh LayoutParams replaces the window's attributes wholesale, making it full width,
        // content height and anchored to the bottom.
        WindowManager.LayoutParams wl = new WindowManager.LayoutParams();
        wl.width= ViewGroup.LayoutParams.MATCH_PARENT;
        wl.height= WindowManager.LayoutParams.WRAP_CONTENT;
        wl.gravity= Gravity.BOTTOM;
        window.setAttributes(wl);
        setContentView(view);
    }

    private void initData(){
        // Offsets run 0, -1, … -6, giving seven entries with today first and the oldest day last.
        for (int i=0;i>-7;i--){
            listData.add(getDate(i));
        }
    }
    public String getDate(int addData){
        Calendar calendar= Calendar.getInstance();
        calendar.setTimeInMillis(TimeUtils.getCurrentTimeInLong());
        // let Calendar roll over month and year boundaries
        calendar.add(Calendar.DATE, addData);
        // Calendar.MONTH counts from 0, hence the +1; month and day are zero-padded to two digits,
        // while the year is printed as is.
        return String.format("%d-%02d-%02d",
                calendar.get(Calendar.YEAR),
                calendar.get(Calendar.MONTH)+1,
                calendar.get(Calendar.DATE));
    }

    public interface OnSelectListener{
        void onSelect(String date);
    }

    class FeedBackTimeAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return listData.size();
        }

        @Override
        public Object getItem(int position) {
            // Returns the position, not the date string; callers wanting the text read listData
            // directly, as the click handler does.
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A new row is inflated on each call, with no reuse of convertView.
            View view=  LayoutInflater.from(getContext()).inflate(R.layout.item_feedbacktime, null);
            TextView txt_time=(TextView)view.findViewById(R.id.txt_time);
            txt_time.setText(listData.get(position));
            return view;
        }
    }
}
