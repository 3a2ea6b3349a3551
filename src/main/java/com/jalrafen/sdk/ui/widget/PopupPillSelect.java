/*
 * Lists history entries by their desc text in a full-width popup and reports the one tapped.
 * setData fills mData and the adapter in the same order, so a list position indexes the matching
 * entity in mData. A click dismisses the popup, then hands that entity to the AnimListener if one
 * is set.
 */
package com.jalrafen.sdk.ui.widget;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;

import com.jalrafen.sdk.support.data.db.struct.BoxAlarmDescHistoryEntity;

import java.util.ArrayList;
import java.util.List;

/**
 * 从用药历史中选药：选中一条后关闭并回调 animationEnd(该条历史)
 */
public class PopupPillSelect extends PopupWindow {

    public interface AnimListener {
        void animationEnd(BoxAlarmDescHistoryEntity historyEntity);
    }

    /**
     * Runs parallel to mAdapter: entry i here is the entity whose desc is row i of the list.
     */
    private final List<BoxAlarmDescHistoryEntity> mData = new ArrayList<BoxAlarmDescHistoryEntity>();
    private final ArrayAdapter<String> mAdapter;
    private AnimListener mAnimListener;

    public PopupPillSelect(Context context) {
        super(context);
        setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
        setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        setBackgroundDrawable(new ColorDrawable(0xFFFFFFFF));
        setOutsideTouchable(true);
        setFocusable(true);
        ListView listView = new ListView(context);
        // Each row shows one string in the platform's single-line text layout.
        mAdapter = new ArrayAdapter<String>(context, android.R.layout.simple_list_item_1);
        listView.setAdapter(mAdapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The popup is closed before the listener runs, so the listener already sees it
                // dismissed.
                dismiss();
                if (mAnimListener != null) {
                    // Rows are only added by setData alongside mData, so the clicked position is a
                    // valid index here.
                    mAnimListener.animationEnd(mData.get(position));
                }
            }
        });
        setContentView(listView);
    }

    public void setData(List<BoxAlarmDescHistoryEntity> data) {
        // Both lists are cleared together so they stay the same length; a null argument leaves the
        // popup empty.
        mData.clear();
        mAdapter.clear();
        if (data != null) {
            mData.addAll(data);
            for (BoxAlarmDescHistoryEntity entity : data) {
                mAdapter.add(entity.desc);
            }
        }
    }

    public void setAnimListener(AnimListener listener) {
        mAnimListener = listener;
    }
}
