/*
 * Empty-state screen for the record list. It has a back button and an add button whose clicks go
 * to the hosting RecordListActivity, so it must sit in that activity or the casts throw
 * ClassCastException.
 */
package com.evrodor.dingbox.ui.record;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.evrodor.dingbox.R;
import com.evrodor.dingbox.ui.base.BaseFragment;

public class RecordEmptyFragment extends BaseFragment{
    private ImageView backButton;
    private TextView titleView;
    private TextView addButton;
    @Override
    public int getLayoutId() {
        return R.layout.ding_fragment_record_empty;
    }

    @Override
    public void initViews(View view) {
        backButton = (ImageView) view.findViewById(R.id.iv_back);
        titleView = (TextView) view.findViewById(R.id.tv_title);
        addButton = (TextView) view.findViewById(R.id.tv_next);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ((RecordListActivity)getActivity()).goBack();
            }
        });
        addButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ((RecordListActivity)getActivity()).createRootLayout();
            }
        });
    }

    @Override
    public void initData() {
        titleView.setText(R.string.ding_record_list_title);
        addButton.setText(R.string.ding_record_list_add);
    }
}
