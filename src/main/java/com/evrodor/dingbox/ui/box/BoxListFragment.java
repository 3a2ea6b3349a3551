/*
 * Lists several found boxes by address and hands the tapped one to BoxBindFragment. newInstance
 * packs the list into the arguments, and initData reads it back and builds a RecyclerAdapter over
 * it. Each row click adds a BoxBindFragment into the search activity's container. Every time the
 * list is destroyed, it sends the search broadcast.
 */
package com.evrodor.dingbox.ui.box;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.evrodor.dingbox.R;
import com.evrodor.dingbox.common.baseWidget.RecyclerAdapter;
import com.evrodor.dingbox.common.baseWidget.RecyclerAdapterHelper;
import com.evrodor.dingbox.data.bean.BoxInfo;
import com.evrodor.dingbox.ui.base.BaseActivity;
import com.evrodor.dingbox.ui.base.BaseFragment;

import java.io.Serializable;
import java.util.List;

public class BoxListFragment extends BaseFragment {

  private View         topBar;
  private ImageView    ivBack;
  private TextView     tvTitle;

  private RecyclerView      recyclerView;
  private List<BoxInfo>     boxList;
  private RecyclerAdapter   boxAdapter;

  /** 封装多盒子集合,传入fragment，用于绑定盒子 */
  public static BoxListFragment newInstance(List<BoxInfo> boxList) {
    BoxListFragment fragment = new BoxListFragment();
    Bundle bundle = new Bundle();
    // The cast requires the list passed in to be a Serializable implementation; any other list
    // throws ClassCastException here.
    bundle.putSerializable("data_key", (Serializable) boxList);
    fragment.setArguments(bundle);
    return fragment;
  }

  @Override public int getLayoutId() {
    return R.layout.ding_fragment_box_list;
  }

  @Override public void initViews(View view) {
    topBar = view.findViewById(R.id.rl_topbar);
    ivBack = (ImageView) view.findViewById(R.id.iv_back);
    tvTitle = (TextView) view.findViewById(R.id.tv_title);

    recyclerView = (RecyclerView) view.findViewById(R.id.box_list_recyclerview);

    ivBack.setImageResource(R.drawable.ding_back_blue_icon);
    topBar.setBackgroundColor(ContextCompat.getColor(getActivity(),R.color.ding_blue));
    tvTitle.setTextColor(Color.parseColor("#ffffff"));
    tvTitle.setText(getString(R.string.ding_find_box));

    bindListeners();
  }

  @Override public void initData() {

    recyclerView.setHasFixedSize(true);
    LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
    recyclerView.setLayoutManager(layoutManager);

    // Unchecked cast back to the same list that newInstance stored under this key.
    boxList = (List<BoxInfo>) getArguments().getSerializable("data_key");

    boxAdapter = new RecyclerAdapter<BoxInfo>(getActivity(), R.layout.ding_item_box_list, boxList) {
      @Override protected void bindItem(RecyclerAdapterHelper helper, final BoxInfo item, int position) {
        helper.setText(R.id.item_box_list_tv_mac_address, item.getBoxAddress());
        helper.setOnClickListener(R.id.item_box_list_layout, new View.OnClickListener() {
          @Override public void onClick(View v) {
            // Passes false for refreshOnDestroy, so on this path the search broadcast comes from
            // this fragment's onDestroy and not from the bind fragment.
            addChildFragment(R.id.ding_searchbindactivity_framelayout, BoxBindFragment.newInstance(item, false));
          }
        });
      }
    };
    recyclerView.setAdapter(boxAdapter);
  }

  private void bindListeners() {
    ivBack.setOnClickListener(new View.OnClickListener() {
      @Override public void onClick(View view) {
        ((BaseActivity) getActivity()).goBack();
      }
    });
  }

  @Override public void onStop() {
    super.onStop();
  }

  @Override public void onDestroy() {
    super.onDestroy();
    // Sent on every destroy, unlike BoxBindFragment, which sends it only when its refresh flag is
    // set.
    getActivity().sendBroadcast(new Intent("healthdoc.intent.action.search"));
  }
}
