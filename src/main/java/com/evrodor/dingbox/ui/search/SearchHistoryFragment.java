/*
 * Shows the user's saved medicine search history as a paged list and returns a tapped entry to
 * SearchActivity as a Medicine. initData either fills the list from the history the activity
 * passed in or, when that list is empty, fetches page 1 from the server. Scrolling to the end
 * fetches further pages of 15 while the last reply said more exist. Each completed load and the
 * fragment's detach push the adapter's items back to the activity, so a later history fragment can
 * start without a request. A few helpers switch the view among the progress, list and empty
 * states.
 */
package com.evrodor.dingbox.ui.search;

import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.chanven.lib.cptr.PtrClassicFrameLayout;
import com.chanven.lib.cptr.PtrDefaultHandler;
import com.chanven.lib.cptr.PtrFrameLayout;
import com.chanven.lib.cptr.loadmore.OnLoadMoreListener;
import com.chanven.lib.cptr.recyclerview.RecyclerAdapterWithHF;
import com.evrodor.dingbox.R;
import com.evrodor.dingbox.common.NetUtil;
import com.evrodor.dingbox.common.Utils;
import com.evrodor.dingbox.common.baseWidget.CommonItemDecoration;
import com.evrodor.dingbox.common.baseWidget.RecyclerAdapter;
import com.evrodor.dingbox.common.baseWidget.RecyclerAdapterHelper;
import com.evrodor.dingbox.data.bean.Medicine;
import com.evrodor.dingbox.data.response.BaseResponse;
import com.evrodor.dingbox.data.response.ResMedicineInfo;
import com.evrodor.dingbox.data.response.ResSearchHistory;
import com.evrodor.dingbox.ui.base.BaseFragment;
import com.evrodor.dingbox.ui.dialog.DingConfirmDialog;
import com.evrodor.dingbox.ui.dialog.DingToast;

import java.util.ArrayList;

import rx.Subscriber;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public class SearchHistoryFragment extends BaseFragment {

  private PtrClassicFrameLayout refreshLayout;
  private RecyclerView recyclerView;
  private RecyclerAdapterWithHF adapterWithHeaders;
  private RecyclerAdapter<ResMedicineInfo> adapter;
  private TextView noDataView;
  private TextView titleView;
  private ProgressBar progressBar;
  /**
   * Set from the last reply's page info; the load-more listener checks it before making another
   * request.
   */
  private boolean hasMore;
  /**
   * The current history request, cancelled in onDetach so no reply is delivered after the fragment
   * is gone.
   */
  private Subscription subscription;

  public static SearchHistoryFragment newInstance(ArrayList<ResMedicineInfo> histories) {
    SearchHistoryFragment fragment = new SearchHistoryFragment();
    Bundle args = new Bundle();
    args.putSerializable("data_key", histories);
    fragment.setArguments(args);
    return fragment;
  }

  @Deprecated public SearchHistoryFragment() {
    //android require empty constructor
  }

  @Override public int getLayoutId() {
    return R.layout.ding_fragment_searchhistory_layout;
  }

  @Override public void initViews(View view) {
    noDataView = (TextView) view.findViewById(R.id.ding_fragment_searchhistory_layout_nodata);
    titleView = (TextView) view.findViewById(R.id.ding_fragment_searchhistory_layout_title);
    refreshLayout = (PtrClassicFrameLayout) view
        .findViewById(R.id.ding_fragment_searchhistory_layout_refreshlayout);
    recyclerView = (RecyclerView) view
        .findViewById(R.id.ding_fragment_searchhistory_layout_recyclerview);
    recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
    progressBar = (ProgressBar) view
        .findViewById(R.id.ding_fragment_searchhistory_layout_progressbar);
    adapter = new RecyclerAdapter<ResMedicineInfo>(getActivity(),
        R.layout.ding_fragment_searchhistory_item_layout) {
      @Override protected void bindItem(RecyclerAdapterHelper helper, final ResMedicineInfo data,
          int position) {
        helper.setText(R.id.ding_fragment_searchhistory_item_layout_drugname,
            data.getMedicineName());
        // Source-type-one entries show only the name. Other entries also show the config info and
        // the producer, and they show the tag only when the prescription type is two.
        if (data.isSourceTypeOne()) {
          helper.setVisibility(R.id.ding_fragment_searchhistory_item_layout_cofiginfolayout,
              View.GONE);
          helper.setVisibility(R.id.ding_fragment_searchhistory_item_layout_otctag, View.GONE);
        } else {
          helper.setVisibility(R.id.ding_fragment_searchhistory_item_layout_cofiginfolayout,
              View.VISIBLE);

          helper.setVisibility(R.id.ding_fragment_searchhistory_item_layout_otctag,
              data.getMwMedicineInfo().isPrescTypeTwo() ? View.VISIBLE : View.GONE);
          helper.setText(R.id.ding_fragment_searchhistory_item_layout_drugproducer,
              data.getMwMedicineInfo().getVenderName());
        }
        helper.setOnClickListener(R.id.ding_fragment_searchhistory_item_layout_container,
            new View.OnClickListener() {
          @Override public void onClick(View v) {
            // Tapping an entry closes the whole search screen with that entry as the result.
            returnMedicine(toMedicine(data));
          }
        });
      }
    };
    adapterWithHeaders = new RecyclerAdapterWithHF(adapter);

    recyclerView.setAdapter(adapterWithHeaders);
    recyclerView.addItemDecoration(
        new CommonItemDecoration(getActivity(), 1,
            getResources().getColor(R.color.ding_transparent)));

    // Starting a drag hides the keyboard so it does not cover the list.
    recyclerView.setOnScrollListener(new RecyclerView.OnScrollListener() {
      @Override public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
        super.onScrollStateChanged(recyclerView, newState);
        Log.d(className, "onScrollStateChanged: " + newState);
        if (newState == RecyclerView.SCROLL_STATE_DRAGGING) {
          Utils.hideKeyboard(getActivity());
        }
      }
    });
    recyclerView.setVisibility(View.VISIBLE);
    progressBar.setVisibility(View.GONE);
    refreshLayout.setPtrHandler(new PtrDefaultHandler() {

      @Override public void onRefreshBegin(PtrFrameLayout frame) {
        Log.d(className, "onRefreshBegin: ");
      }

      // Always false, so pull-to-refresh never starts and only the load-more footer is active.
      @Override public boolean checkCanDoRefresh(PtrFrameLayout frame, View content, View header) {
        return false;
      }
    });

    refreshLayout.setOnLoadMoreListener(new OnLoadMoreListener() {
      @Override public void loadMore() {
        Log.d(className, "loadMore: " + hasMore);
        if (hasMore) {
          SearchHistoryFragment.this.loadMore();
        } else {
          // With no further pages, the footer is told loading is done and no more data exists.
          refreshLayout.loadMoreComplete(false);
        }
      }
    });
    refreshLayout.setLoadMoreEnable(true);
  }

  /**
   * Cancels any pending request, then hands the current items to the activity for the next history
   * fragment.
   */
  @Override public void onDetach() {
    super.onDetach();
    Log.d(className, "onDetach: ");
    if (subscription != null && !subscription.isUnsubscribed()) {
      subscription.unsubscribe();
    }
    ((SearchActivity) getActivity()).updateHistory(adapter.getItems());
  }

  public void returnMedicine(Medicine medicine) {
    ((SearchActivity) getActivity()).finishWithResult(medicine);
  }

  /**
   * Source-type-one entries have no getMwMedicineInfo(), so they keep prescType 0.
   */
  public Medicine toMedicine(ResMedicineInfo medicineInfo) {
    Medicine medicine = new Medicine();
    medicine.setMedicineId(medicineInfo.getMedicineId());
    medicine.setMedicineName(medicineInfo.getMedicineName());
    medicine.setSourceType(medicineInfo.getSourceType());
    if (!medicineInfo.isSourceTypeOne()) {
      medicine.setPrescType(medicineInfo.getMwMedicineInfo().getPrescType());
    }
    return medicine;
  }

  /**
   * offset is a page number sent with page size 15, and page 1 shows the loading view first. On a
   * reply with code 0, page 0 replaces the items and any other page appends. A reply that has no
   * medicines leaves the items and hasMore unchanged but still refreshes the view state and the
   * activity's cache.
   */
  public void loadHistory(final int offset) {
    if (offset == 1) {//首次加载
      showLoading();
    }
    subscription = ((SearchActivity) getActivity()).getPlanApi()
        .getSearchHistory(15, offset)
        .subscribeOn(Schedulers.io())
        .observeOn(AndroidSchedulers.mainThread())
        .subscribe(new Subscriber<BaseResponse<ResSearchHistory>>() {
          @Override public void onCompleted() {
          }

          @Override public void onError(Throwable e) {
            e.printStackTrace();
            DingToast.showCentered("获取失败");
            // Passing true keeps the footer able to load, so scrolling again retries.
            refreshLayout.loadMoreComplete(true);
            showError();
          }

          @Override public void onNext(BaseResponse<ResSearchHistory> resSearchHistoryBaseResponse) {
            // Runs for every reply, including the failures that return early just below.
            progressBar.setVisibility(View.GONE);
            if (resSearchHistoryBaseResponse == null
                || resSearchHistoryBaseResponse.getCode() != 0) {
              DingToast.showText("获取失败");
              refreshLayout.loadMoreComplete(true);
              return;
            }
            if (resSearchHistoryBaseResponse.getData() != null
                && resSearchHistoryBaseResponse.getData().getMedicines() != null
                && !resSearchHistoryBaseResponse.getData().getMedicines().isEmpty()) {
              if (offset == 0) {
                adapter.getItems().clear();
                adapter.getItems().addAll(resSearchHistoryBaseResponse.getData().getMedicines());
              } else {
                adapter.getItems().addAll(resSearchHistoryBaseResponse.getData().getMedicines());
              }
              hasMore = !resSearchHistoryBaseResponse.getData().getPageNavi().isLast();
              adapterWithHeaders.notifyDataSetChanged();
              refreshLayout.loadMoreComplete(hasMore);
            }
            refreshEmptyState();
            ((SearchActivity) getActivity()).updateHistory(adapter.getItems());
          }
        });
  }

  private void loadMore() {
    if (NetUtil.isNetworkConnected(getActivity())) {
      // Next page number from the item count: 0 items give page 1, 15 give page 2, and 20 give
      // 20/15+1 = 2.
      loadHistory(adapter.getItems().size() / 15 + 1);
    } else {
      DingToast.showCentered(getString(R.string.ding_no_network_tips_dialog));
    }
  }

  private void showLoading() {
    progressBar.setVisibility(View.VISIBLE);
    titleView.setVisibility(View.GONE);
    refreshLayout.setVisibility(View.GONE);
    noDataView.setVisibility(View.GONE);
  }

  /**
   * Shows the title and the list and hides the progress and empty views; refreshEmptyState also
   * uses it for the normal non-empty state.
   */
  private void showError() {
    progressBar.setVisibility(View.GONE);
    titleView.setVisibility(View.VISIBLE);
    refreshLayout.setVisibility(View.VISIBLE);
    noDataView.setVisibility(View.GONE);
  }

  private void showEmpty() {
    progressBar.setVisibility(View.GONE);
    titleView.setVisibility(View.GONE);
    refreshLayout.setVisibility(View.GONE);
    noDataView.setVisibility(View.VISIBLE);
  }

  /**
   * Picks the empty view when the adapter holds no items, otherwise the list view.
   */
  private void refreshEmptyState() {
    if (adapter.getItems().isEmpty()) {
      showEmpty();
    } else {
      showError();
    }
  }

  @Override public void initData() {
    if (getArguments() != null) {
      ArrayList<ResMedicineInfo> histories = (ArrayList<ResMedicineInfo>) getArguments().getSerializable("data_key");
      if (histories.isEmpty()) {//无历史记录时，请求
        // With no history and no network, it shows the empty view and a dialog whose button closes
        // the whole search screen, and return skips the request.
        if (!NetUtil.isNetworkConnected(getActivity())) {
          showEmpty();
          DingConfirmDialog.create(getString(R.string.ding_no_network_tips_dialog),
              getString(R.string.ding_ok), new View.OnClickListener() {
            @Override public void onClick(View v) {
              getActivity().finish();
            }
          }).show(getFragmentManager());
          return;
        }
        showLoading();
        // The adapter is empty at this point, so loadMore asks for page 1, the page that shows the
        // loading view.
        loadMore();
      } else {//有历史记录，直接加载
        // Passed-in history is shown directly without a request; hasMore stays false until a load
        // sets it, so the footer does not fetch.
        adapter.getItems().clear();
        adapter.getItems().addAll(histories);
        adapterWithHeaders.notifyDataSetChanged();
        refreshEmptyState();
      }
    }
  }
}
