/*
 * Shows paged medicine search results for a keyword taken from the arguments, and hands the tapped
 * medicine back to the hosting SearchActivity. initData reads the keyword and calls loadData,
 * which asks the activity's plan API for 15 results per page on an IO thread and appends them on
 * the main thread. Pull-down refresh is turned off, so the refresh layout only drives load-more,
 * which calls loadData again while hasMore is set. Four show methods switch between the loading,
 * error, empty and content views, and tapping the retry view reruns loadData. The latest request's
 * subscription is cancelled in onDetach.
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
import com.evrodor.dingbox.data.api.DingPlanApi;
import com.evrodor.dingbox.data.bean.Medicine;
import com.evrodor.dingbox.data.response.BaseResponse;
import com.evrodor.dingbox.data.response.ResMedicineInfo;
import com.evrodor.dingbox.data.response.ResSearchResult;
import com.evrodor.dingbox.ui.base.BaseFragment;
import com.evrodor.dingbox.ui.dialog.DingConfirmDialog;
import com.evrodor.dingbox.ui.dialog.DingToast;

import rx.Subscriber;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public class SearchResultFragment extends BaseFragment {

  /**
   * Read from the "keyWord_key" argument in initData and sent unchanged as the search term on
   * every page request.
   */
  private String keyWord;

  /**
   * 使用此方法构建此Fragment.
   *
   * @param keyword 关键字
   */
  public static SearchResultFragment newInstance(String keyword) {
    // Stores the keyword under "keyWord_key", the same key initData reads, so a fragment rebuilt
    // from its arguments keeps its search term.
    SearchResultFragment fragment = new SearchResultFragment();
    Bundle arguments = new Bundle();
    arguments.putString("keyWord_key", keyword);
    fragment.setArguments(arguments);
    return fragment;
  }

  private TextView retryView;
  private TextView noDataView;
  private ProgressBar progressBar;
  private PtrClassicFrameLayout refreshLayout;
  private RecyclerView recyclerView;
  private RecyclerAdapterWithHF adapterWithHeaderFooter;
  private RecyclerAdapter<ResMedicineInfo> adapter;
  /**
   * Set from the last page's navigation info; while false, load-more ends at once without a
   * request. It starts false and keeps its previous value when a response has no page info.
   */
  private boolean hasMore;

  @Override
  public int getLayoutId() {
    return R.layout.ding_fragment_searchresult_layout;
  }

  @Override
  public void initViews(View rootView) {
    progressBar = (ProgressBar) rootView.findViewById(R.id.ding_fragment_searchresult_layout_progressbar);
    noDataView = (TextView) rootView.findViewById(R.id.ding_fragment_searchresult_layout_nodata);
    retryView = (TextView) rootView.findViewById(R.id.ding_fragment_searchresult_layout_retry);
    // Retry reruns the page request; loaded items stay in the adapter, so it resumes at the page
    // after them.
    retryView.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        loadData();
      }
    });
    refreshLayout =
        (PtrClassicFrameLayout) rootView.findViewById(R.id.ding_fragment_searchresult_layout_refreshlayout);
    recyclerView = (RecyclerView) rootView.findViewById(R.id.ding_fragment_searchresult_layout_recyclerview);

    recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));

    // Rows bind against the adapter's item list, which loadData appends to directly; that is why
    // changes are announced through the wrapping adapter.
    adapter = new RecyclerAdapter<ResMedicineInfo>(getActivity(),
        R.layout.ding_fragment_searchresult_item_layout) {
      @Override protected void bindItem(final RecyclerAdapterHelper helper, final ResMedicineInfo item,
          int position) {
        helper.setText(R.id.ding_fragment_searchresult_item_layout_drugname, item.getMedicineName());
        // Each result item needs a non-null getMwMedicineInfo, here and again in toMedicine.
        helper.setVisibility(R.id.ding_fragment_searchresult_item_layout_otctag,
            item.getMwMedicineInfo().isPrescTypeTwo() ? View.VISIBLE : View.INVISIBLE); // 是否是OTC，显示或隐藏红色OTC标签
        helper.setText(R.id.ding_fragment_searchresult_item_layout_drugproducer,
            item.getMwMedicineInfo().getVenderName());
        helper.setOnClickListener(R.id.ding_fragment_searchresult_item_layout_container,
            new View.OnClickListener() {
              @Override public void onClick(View v) {
                jumpToDetail(toMedicine(item));
              }
            });
      }
    };
    // Wraps the item adapter so the refresh layout can attach its load-more footer; the list shows
    // and notifies this wrapper, not adapter.
    adapterWithHeaderFooter = new RecyclerAdapterWithHF(adapter);

    recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));

    recyclerView.setAdapter(adapterWithHeaderFooter);

    recyclerView.addItemDecoration(
        new CommonItemDecoration(getActivity(), 1,
            getResources().getColor(R.color.ding_transparent)));

    // Hides the soft keyboard as soon as the user starts dragging the list.
    recyclerView.setOnScrollListener(new RecyclerView.OnScrollListener() {
      @Override public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
        super.onScrollStateChanged(recyclerView, newState);
        Log.d(className, "onScrollStateChanged: " + newState);
        if (newState == RecyclerView.SCROLL_STATE_DRAGGING) {
          Utils.hideKeyboard(getActivity());
        }
      }
    });

    refreshLayout.setPtrHandler(new PtrDefaultHandler() {
      @Override public void onRefreshBegin(final PtrFrameLayout frame) {
        Log.d(className, "onRefreshBegin: ");
      }

      // Returning false blocks every pull-to-refresh gesture, so onRefreshBegin is never reached
      // by a pull.
      @Override public boolean checkCanDoRefresh(PtrFrameLayout frame, View content, View header) {
        // 只处理上拉加载更多
        return false;
      }
    });

    refreshLayout.setOnLoadMoreListener(new OnLoadMoreListener() {
      @Override public void loadMore() {
        // Once the last page has been seen, loadMoreComplete(false) ends the footer's loading
        // state and marks that no more data exists.
        if (hasMore) {
          loadData();
        } else {
          refreshLayout.loadMoreComplete(false);
        }
      }
    });

    refreshLayout.setLoadMoreEnable(true);
  }

  /**
   * Holds the most recent search request; each loadData call overwrites it, so onDetach cancels
   * only the latest one and its callbacks no longer touch the views.
   */
  private Subscription subscription;

  @Override
  public void onDetach() {
    super.onDetach();
    Log.d(className, "onDetach: ");
    if (subscription != null && !subscription.isUnsubscribed()) {
      subscription.unsubscribe();
    }
  }

  /**
   * Casts the host to SearchActivity, so this fragment must only be attached there; the activity
   * then finishes with the picked medicine as its result.
   */
  public void jumpToDetail(Medicine medicine) {
    ((SearchActivity) getActivity()).finishWithResult(medicine);
  }

  /**
   * Copies id, name and prescription type from a search item into a new Medicine and marks it with
   * source type 2.
   */
  public Medicine toMedicine(ResMedicineInfo resMedicineInfo) {
    Medicine medicine = new Medicine();
    medicine.setMedicineId(resMedicineInfo.getMedicineId());
    medicine.setMedicineName(resMedicineInfo.getMedicineName());
    medicine.setSourceType(2);
    medicine.setPrescType(resMedicineInfo.getMwMedicineInfo().getPrescType());
    return medicine;
  }

  @Override
  public void initData() {
    // Needs the arguments set by newInstance; the first page load starts here.
    keyWord = getArguments().getString("keyWord_key");
    loadData();
  }

  private void showError() {
    retryView.setVisibility(View.VISIBLE);
    noDataView.setVisibility(View.GONE);
    refreshLayout.setVisibility(View.GONE);
    progressBar.setVisibility(View.GONE);
  }

  private void showLoading() {
    progressBar.setVisibility(View.VISIBLE);
    noDataView.setVisibility(View.GONE);
    refreshLayout.setVisibility(View.GONE);
    retryView.setVisibility(View.GONE);
  }

  private void showEmpty() {
    noDataView.setVisibility(View.VISIBLE);
    refreshLayout.setVisibility(View.GONE);
    progressBar.setVisibility(View.GONE);
    retryView.setVisibility(View.GONE);
  }

  private void showContent() {
    refreshLayout.setVisibility(View.VISIBLE);
    noDataView.setVisibility(View.GONE);
    progressBar.setVisibility(View.GONE);
    retryView.setVisibility(View.GONE);
  }

  private void loadData() {
    // The offline check comes before any request: the error view is shown, and the dialog's OK
    // button finishes the whole activity.
    if (!NetUtil.isNetworkAvailable(getActivity())) {
      showError();
      DingConfirmDialog.create(getString(R.string.ding_no_network_tips_dialog), getString(R.string.ding_ok),
          new View.OnClickListener() {
            @Override public void onClick(View v) {
              getActivity().finish();
            }
          }).show(getFragmentManager());
      return;
    }
    // The spinner replaces the list only for the first page; later pages rely on the load-more
    // footer.
    if ((adapter.getItems() == null) || (adapter.getItems().size() == 0)) {
      showLoading();
    }
    // The page number comes from the items already held: with 0 items this asks for page 1, with
    // 30 items for page 3 (30 / 15 + 1).
    int nextIndex = (adapter.getItems().size() / 15) + 1;
    subscription = getPlanApi().searchMedicine(keyWord, 15, nextIndex)
        .subscribeOn(Schedulers.io())
        .observeOn(AndroidSchedulers.mainThread())
        .subscribe(new Subscriber<BaseResponse<ResSearchResult>>() {
          @Override public void onCompleted() {
          }

          @Override public void onError(Throwable e) {
            //网络错误
            showError();
          }

          @Override public void onNext(BaseResponse<ResSearchResult> response) {
            handleResponse(response);
          }

          public void handleResponse(BaseResponse<ResSearchResult> response) {
            refreshLayout.setVisibility(View.VISIBLE);
            // Only a non-null response with code 0 counts as success; any other response shows the
            // error view and a toast.
            if (response != null && response.getCode() == 0) {
              if (response.getData() != null
                  && response.getData().getMedicines() != null
                  && !response.getData().getMedicines().isEmpty()) {
                // New results are appended, not replaced, so the list grows page by page.
                adapter.getItems().addAll(response.getData().getMedicines());
                adapterWithHeaderFooter.notifyDataSetChanged();
                refreshLayout.setLoadMoreEnable(true);
                ResSearchResult resSearchResult = response.getData();
                if (resSearchResult.getPageNavi() != null) {
                  // hasMore is the inverse of the page navigation's last-page flag.
                  hasMore = !resSearchResult.getPageNavi().isLast();
                }
                showContent();
                // Passing hasMore tells the footer whether further load-more calls should fire.
                refreshLayout.loadMoreComplete(hasMore);
              } else {
                // A missing or empty medicine list shows the no-data view.
                showEmpty();
                refreshLayout.loadMoreComplete(true);
              }
            } else {
              DingToast.showText("网络错误...");
              showError();
              refreshLayout.loadMoreComplete(true);
            }
          }
        });
  }

  /**
   * Same host cast as jumpToDetail; the API client belongs to SearchActivity.
   */
  private DingPlanApi getPlanApi() {
    return ((SearchActivity) getActivity()).getPlanApi();
  }
}
