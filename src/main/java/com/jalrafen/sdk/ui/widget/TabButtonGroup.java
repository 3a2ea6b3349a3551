/*
 * Lays out a horizontal row of equal-width text tabs, where a tap keeps at most one tab checked
 * and tapping the checked tab unchecks it. initData creates one TextView per label, tagged with
 * its index as a string, and checkableMap holds each tag's checked flag. The click handler flips
 * the tapped tab, clears all the others, and then reports to the listener either the checked id or
 * a return to no selection. setTabButtonState(boolean, int) lets callers set one tab's look and
 * flag directly, with no notification.
 */
package com.jalrafen.sdk.ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.jalrafen.sdk.R;
import com.jalrafen.sdk.ui.widget.pickerview.lib.DensityUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class TabButtonGroup extends LinearLayout {
    /**
     * tabButtonList and checkableMap are filled together by initData and share the string tags
     * "0", "1" and so on.
     */
    private ArrayList<TextView> tabButtonList = new ArrayList<TextView>();
    private HashMap<String, Boolean> checkableMap = new HashMap<String, Boolean>();
    private TabButtonCheckLisenter lisener;
    private Context context;

    public TabButtonGroup(Context context) {
        super(context);
        this.context = context;
        initView();
    }

    public TabButtonGroup(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        initView();
    }

    public TabButtonGroup(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.context = context;
        initView();
    }

    public void initView() {
        setOrientation(HORIZONTAL);
    }

    public void setTabButtonCheckLisener(TabButtonCheckLisenter lisener) {
        this.lisener = lisener;
    }

    /**
     * Appends to any existing tabs without clearing them, and each new tab starts unchecked.
     */
    public void initData(String[] tabText) {
        for (int i = 0; i < tabText.length; i++) {
            tabButtonList.add(getView(tabText[i], i + ""));
            addView(tabButtonList.get(tabButtonList.size() - 1));
            checkableMap.put(i + "", false);
        }
    }

    private TextView getView(String tabString, String id) {
        TextView textView = new TextView(context);
        textView.setText(tabString);
        textView.setBackgroundResource(R.drawable.shape_tabbutton_gray);
        // Weight 1 with full width splits the row evenly. Every tab after the first gets an 8dp
        // left gap.
        LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        params.weight = 1;
        if (!id.equals("0")) {
            params.leftMargin = DensityUtil.dip2px(context.getApplicationContext(), 8);
        }
        textView.setTextSize(14);
        textView.setTextColor(context.getResources().getColor(R.color.basic_gray));
        textView.setLayoutParams(params);
        textView.setGravity(Gravity.CENTER);
        textView.setPadding(0, DensityUtil.dip2px(context.getApplicationContext(), 5), 0, DensityUtil.dip2px(context.getApplicationContext(), 5));
        textView.setTag(id);
        textView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The repaint and the map update both negate the old flag, read before either of
                // them changes it. For example, tapping unchecked tab "1" turns it blue and sets
                // it true, turns the other tabs gray, and sends "1" to the listener. Tapping it
                // again turns it gray and calls onDefaultTabState.
                setTabButtonState(!isCheck(v.getTag().toString()), (TextView) v);
                checkableMap.put(v.getTag().toString(), !isCheck(v.getTag().toString()));
                resetOtherCheckState(v.getTag().toString());
                if (lisener != null) {
                    if (isCheck(v.getTag().toString())) {
                        lisener.onTabButtonChecked(v.getTag().toString());
                    } else {
                        lisener.onDefaultTabState();
                    }
                }
            }
        });
        return textView;
    }

    private void resetOtherCheckState(String id) {
        // Putting a value for a key that already exists does not change the map's structure, so
        // overwriting entries during this iteration leaves the iterator valid.
        Iterator<Map.Entry<String, Boolean>> iter = checkableMap.entrySet().iterator();
        while (iter.hasNext()) {
            Map.Entry<String, Boolean> entry = iter.next();
            Object key = entry.getKey();
            if (!key.equals(id)) {
                checkableMap.put(key + "", false);
            }
        }
        for (int i = 0; i < tabButtonList.size(); i++) {
            if (!tabButtonList.get(i).getTag().equals(id)) {
                setTabButtonState(false, tabButtonList.get(i));
            }
        }
    }

    private void setTabButtonState(boolean isCheck, TextView textView) {
        if (!isCheck) {
            textView.setTextColor(context.getResources().getColor(R.color.basic_gray));
            textView.setBackgroundResource(R.drawable.shape_tabbutton_gray);
        } else {
            textView.setTextColor(context.getResources().getColor(R.color.basic_white));
            textView.setBackgroundResource(R.drawable.shape_tabbutton_blue);
        }
    }

    private boolean isCheck(String id) {
        // Unboxes the stored flag. An id that initData did not add has no entry, so this gives
        // null here and throws NullPointerException.
        return checkableMap.get(id);
    }

    /**
     * Sets one tab by position. Unlike a tap, it does not clear other tabs or call the listener,
     * so several tabs can end up checked. The position must be a valid index into tabButtonList.
     */
    public void setTabButtonState(boolean isCheck, int position) {
        if (!isCheck) {
            tabButtonList.get(position).setTextColor(context.getResources().getColor(R.color.basic_gray));
            tabButtonList.get(position).setBackgroundResource(R.drawable.shape_tabbutton_gray);
        } else {
            tabButtonList.get(position).setTextColor(context.getResources().getColor(R.color.basic_white));
            tabButtonList.get(position).setBackgroundResource(R.drawable.shape_tabbutton_blue);
        }
        checkableMap.put(tabButtonList.get(position).getTag().toString(), isCheck);
    }

    public interface TabButtonCheckLisenter {
        public void onTabButtonChecked(String id);

        public void onDefaultTabState();
    }
}
