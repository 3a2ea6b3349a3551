/*
 * Lists pending family requests and family members in one RecyclerView. It reloads on
 * pull-to-refresh and every ten seconds while the view exists. loadFamilies fetches both lists in
 * parallel and zips them into a single mixed list, requests first, then members. An empty result
 * or an error shows the empty view instead of the list. Accept and refuse from the adapter post a
 * decision and reload on success. Tapping a member or "add" pushes a new page through
 * RecordListActivity.switchFragment.
 */
package com.evrodor.dingbox.ui.record;

import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.evrodor.dingbox.R;
import com.evrodor.dingbox.adapter.FamilyRecordListAdapter;
import com.evrodor.dingbox.common.baseWidget.SwipeRefreshLayout;
import com.evrodor.dingbox.data.api.DingFamilyApi;
import com.evrodor.dingbox.data.request.ReqFamilyApply;
import com.evrodor.dingbox.data.response.BaseResponse;
import com.evrodor.dingbox.data.response.ResFamily;
import com.evrodor.dingbox.data.response.ResFamilyRequest;
import com.evrodor.dingbox.net.retrofit.AuthRetrofitFactory;
import com.evrodor.dingbox.net.task.BaseSubscriber;
import com.evrodor.dingbox.ui.base.BaseFragment;
import com.evrodor.dingbox.ui.setting.DisplayWebFragment;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import rx.Observable;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Func2;
import rx.schedulers.Schedulers;

/**
 * 家人记录列表Fragment
 */
public class RecordListFragment extends BaseFragment implements View.OnClickListener {
    private ImageView backButton;//返回
    private TextView titleView;//标题
    private TextView addButton;//添加家人
    private SwipeRefreshLayout refreshLayout;//下拉刷新

    private ViewGroup emptyContainer;//空视图
    private RecyclerView recordList;
    /**
     * Holds the zipped list, so its items are a mix of ResFamilyRequest and ResFamily objects.
     */
    private FamilyRecordListAdapter adapter;
    /**
     * Overwritten by each load from start, refresh or poll, so onDestroy can cancel only the most
     * recent one.
     */
    private Subscription loadSubscription;
    /**
     * Timer for the periodic reload. It is stopped in onDestroyView, not onDestroy, because each
     * tick touches views.
     */
    private Subscription pollSubscription;
    private Subscription applySubscription;

    private DingFamilyApi familyApi;

    @Override
    public int getLayoutId() {
        return R.layout.ding_fragment_record_list;
    }

    @Override
    public void initViews(View view) {
        backButton = (ImageView) view.findViewById(R.id.iv_back);
        titleView = (TextView) view.findViewById(R.id.tv_title);
        addButton = (TextView) view.findViewById(R.id.tv_next);
        refreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.record_list_refresh_container);
        // The title and the add button label are fixed Chinese strings.
        titleView.setText("家人记录");
        addButton.setText("添加");

        recordList = (RecyclerView) view.findViewById(R.id.record_list);
        // Vertical, not reversed, so items appear in list order from the top.
        recordList.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false));//设置布局
        recordList.setItemAnimator(new DefaultItemAnimator());
        adapter = new FamilyRecordListAdapter();
        recordList.setAdapter(adapter);
        emptyContainer = (ViewGroup) view.findViewById(R.id.no_record_container);

        backButton.setOnClickListener(this);
        addButton.setOnClickListener(this);
        // Accept and refuse send the requesting user's id; a member tap opens that member's detail
        // page.
        adapter.setOnItemClick(new FamilyRecordListAdapter.OnItemClick() {
            @Override
            public void onAccept(int requestUserId) {
                // ReqFamilyApply builds an accept request here and a reject request in onRefuse,
                // and both go through submitApply.
                submitApply(new ReqFamilyApply().acceptApply(requestUserId));
            }

            @Override
            public void onRefuse(int requestUserId) {
                submitApply(new ReqFamilyApply().rejectApply(requestUserId));
            }

            @Override
            public void onMemberClick(ResFamily family) {
                openFamilyDetail(family);
            }
        });
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // The spinner started by the pull is turned off in the load's onFinish.
                loadFamilies();
            }
        });

    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Stops polling once the views are gone, so a later tick cannot call loadFamilies on
        // released views.
        if (pollSubscription != null && !pollSubscription.isUnsubscribed()) {
            pollSubscription.unsubscribe();
        }
    }

    @Override
    public void initData() {
        // Shows the spinner for the first load, and onFinish clears it.
        refreshLayout.setRefreshing(true);
        loadFamilies();
        // The first tick comes 10,000 ms after subscribing, then one every 10 s. Ticks are moved
        // to the main thread because loadFamilies updates views.
        pollSubscription = Observable.interval(10000, TimeUnit.MILLISECONDS)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new BaseSubscriber() {
                    @Override
                    public void onNext(Object result) {
                        tick((Long) result);
                    }

                    @Override
                    public void onFinish() {
                    }

                    // The tick count is ignored; each tick just reloads.
                    public void tick(Long count) {
                        loadFamilies();
                    }
                });
    }

    private DingFamilyApi getFamilyApi() {
        if (familyApi == null)
            familyApi = new AuthRetrofitFactory(getActivity().getApplicationContext()).createRetrofit().create(DingFamilyApi.class);
        return familyApi;
    }

    public void loadFamilies() {
        // zip pairs the first result of each request, so the merge runs only after both have
        // answered. If either request errors, the whole load errors.
        loadSubscription = Observable.zip(//merge families list and applications list
                getFamilyApi().getMemberApplyList()
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread()),
                getFamilyApi().getMemberList()
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread()),
                new Func2() {
                    @Override
                    public Object call(Object o1, Object o2) {
                        return mergeResponses((BaseResponse<List<ResFamilyRequest>>) o1, (BaseResponse<List<ResFamily>>) o2);
                    }

                    public List<Object> mergeResponses(BaseResponse<List<ResFamilyRequest>> res1, BaseResponse<List<ResFamily>> res2) {
                        List<Object> data = new ArrayList<Object>();
                        // A failed response, or one with null data, adds nothing. For example, 2
                        // requests and a failed member list give 2 items, and 2 requests and 3
                        // members give 5 items, requests first.
                        if (res1.isSuccess() && res1.getData() != null) {
                            data.addAll(res1.getData());
                        }
                        if (res2.isSuccess() && res2.getData() != null) {
                            data.addAll(res2.getData());
                        }
                        return data;
                    }
                })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                        new BaseSubscriber() {
                            @Override
                            public void onNext(Object result) {
                                showFamilies((List<Object>) result);
                            }

                            @Override
                            public void onFinish() {
                                refreshLayout.setRefreshing(false);//取消刷新
                            }

                            @Override
                            public void onError(Throwable e) {
                                super.onError(e);
                                // On error the list area is hidden and the empty view is shown,
                                // the same as for an empty result.
                                emptyContainer.setVisibility(View.VISIBLE);
                                refreshLayout.setVisibility(View.GONE);
                            }

                            public void showFamilies(List<Object> list) {
                                // If both parts add nothing, the list is empty and the empty view
                                // replaces the refresh layout.
                                if (list.isEmpty()) {
                                    emptyContainer.setVisibility(View.VISIBLE);
                                    refreshLayout.setVisibility(View.GONE);
                                } else {
                                    refreshLayout.setVisibility(View.VISIBLE);
                                    emptyContainer.setVisibility(View.GONE);
                                    // The adapter gets the whole merged list each time, so every
                                    // poll replaces the shown items.
                                    adapter.setItems(list);
                                }
                            }
                        }
                );
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        // The poll subscription is not handled here because onDestroyView already stopped it.
        if (loadSubscription != null && !loadSubscription.isUnsubscribed()) {
            loadSubscription.unsubscribe();
        }
        if (applySubscription != null && !applySubscription.isUnsubscribed()) {
            applySubscription.unsubscribe();
        }
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.iv_back) {
            getActivity().onBackPressed();
        } else if (v.getId() == R.id.tv_next) {
            ((RecordListActivity) (getActivity())).switchFragment(new RecordAddFamilyFragment());
        }
    }

    /**
     * The subscription is kept in applySubscription and cancelled in onDestroy. A
     * successful accept or refuse reloads both lists.
     */
    public void submitApply(ReqFamilyApply req) {
        applySubscription = getFamilyApi().processMemberApply(req)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new BaseSubscriber() {
                    @Override
                    public void onNext(Object result) {
                        handleApplyResponse((BaseResponse<List<ResFamilyRequest>>) result);
                    }

                    @Override
                    public void onFinish() {

                    }

                    @Override
                    public void onError(Throwable e) {
                        super.onError(e);
                    }

                    public void handleApplyResponse(BaseResponse<List<ResFamilyRequest>> res) {
                        // A failed decision leaves the list as it is until the next poll or
                        // refresh.
                        if (res.isSuccess()) {
                            loadFamilies();
                        }
                    }
                });
    }


    /**
     * @param family 打开家人详情
     */
    public void openFamilyDetail(ResFamily family) {
        ((RecordListActivity) (getActivity())).switchFragment(DisplayWebFragment.newRecordInstance(family));
    }
}
