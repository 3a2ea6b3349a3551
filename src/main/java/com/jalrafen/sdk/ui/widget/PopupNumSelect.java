/*
 * A bottom popup with a wheel of quantities: "0.5" followed by "1" to "29", 30 entries in all.
 * When the wheel stops scrolling, the listener gets the wheel index rather than the number shown,
 * so callers map index 0 to 0.5 and index n to n. Done only dismisses. showAtLocation hides the
 * soft keyboard and preselects an index.
 */
package com.jalrafen.sdk.ui.widget;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.jalrafen.sdk.R;
import com.jalrafen.sdk.ui.widget.pickerview.lib.ArrayWheelAdapter;
import com.jalrafen.sdk.ui.widget.pickerview.lib.OnWheelScrollListener;
import com.jalrafen.sdk.ui.widget.pickerview.lib.WheelView;
import com.jalrafen.sdk.utils.tools.ScreenUtils;

import java.util.ArrayList;

public class PopupNumSelect extends PopupWindow implements View.OnClickListener {
    Context    mContext;
    TextView   mDone;
    WheelView  mNum;

    public interface OnNumberSelectedListener {
        /**
         * num is a wheel index from 0 to 29, not the quantity; for example, 0 means "0.5" and 7
         * means "7".
         */
        public void selected(int num);
    }

    OnWheelScrollListener wheelScrollListener = new OnWheelScrollListener() {
        public void onScrollingStarted(WheelView wheel) {
        }

        public void onScrollingFinished(WheelView wheel) {
            // Reports on every scroll stop, independently of the Done button.
            onNumberSelectedListener.selected(wheel.getCurrentItem());
        }
    };

    OnNumberSelectedListener onNumberSelectedListener;

    public PopupNumSelect(Context context, OnNumberSelectedListener onNumberSelectedListener) {
        super(context);
        mContext = context;
        setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
        setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        setBackgroundDrawable(new BitmapDrawable());
        setOutsideTouchable(true);
        setAnimationStyle(R.style.timepopwindow_anim_style);
        LayoutInflater mLayoutInflater = LayoutInflater.from(context);
        View rootView = mLayoutInflater.inflate(R.layout.popup_num_select, null);

        setContentView(rootView);

        // This overrides the setOutsideTouchable(true) above, leaving it false.
        setOutsideTouchable(false);
        mDone = (TextView) rootView.findViewById(R.id.done);
        mDone.setOnClickListener(this);
        mNum = (WheelView) rootView.findViewById(R.id.num);

        this.onNumberSelectedListener = onNumberSelectedListener;

        ArrayList<String> nums = new ArrayList<String>();
        // "0.5" takes index 0, so each whole number n lands at index n.
        nums.add("0.5");
        for (int i = 1; i <= 29; i++) {
            nums.add("" + i);
        }

        // Unlike the device picker, no width argument is passed to the adapter.
        mNum.setAdapter(new ArrayWheelAdapter<String>(nums));
        mNum.setVisibleItems(5);

        int text_size = ScreenUtils.getSpValue(mContext, mContext.getResources().getInteger(R.integer.font_size_large_num));

        mNum.TEXT_SIZE = text_size;

        mNum.addScrollingListener(wheelScrollListener);

    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.done) {
            dismiss();
        }
    }

    public void showAtLocation(View parent, int gravity, int x, int y, int index) {
        ScreenUtils.hideSoftInputFromWindlw(mContext, parent);

        // index must lie between 0 and 29 to match an entry. It is applied before showing so the
        // wheel opens on it.
        mNum.setCurrentItem(index);
        update();

        super.showAtLocation(parent, gravity, x, y);
    }
}
