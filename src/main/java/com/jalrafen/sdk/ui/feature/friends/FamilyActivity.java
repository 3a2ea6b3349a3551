/*
 * Shows the user's friends in a ViewPager carousel, with the selected friend's records in a
 * pull-to-refresh list below it, plus actions to shake or summon that friend. mSUIObserver is
 * registered in onCreate and removed in onDestroy, so replies arriving while the page is paused
 * still update the UI. onResume reloads the friend list and shows the current page's records.
 * Selecting a page loads that friend's records and starts a refresh only if the last one for that
 * index was over 10 seconds ago. The shared index position selects the friend for every action,
 * list load and read-time update. Unread records appear as a list header and are marked read when
 * acknowledged, on return from the miss record screen, and in onDestroy.
 */
package com.jalrafen.sdk.ui.feature.friends;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.jalrafen.protocol.base.JalrafenMessageCommon;
import com.jalrafen.sdk.R;
import com.jalrafen.sdk.core.app.BaseApplication;
import com.jalrafen.sdk.core.constants.AnaliticsEvents;
import com.jalrafen.sdk.core.constants.Constants;
import com.jalrafen.sdk.core.constants.IntentCodes;
import com.jalrafen.sdk.core.sdk.inner.InnerProxy;
import com.jalrafen.sdk.memobox.MemoBoxFriendManager;
import com.jalrafen.sdk.support.data.db.struct.FriendInfoEntity;
import com.jalrafen.sdk.support.msgobserver.business.CommonBusiness;
import com.jalrafen.sdk.support.msgobserver.business.helper.BoxRecord;
import com.jalrafen.sdk.support.msgobserver.business.observer.CommonsObserver;
import com.jalrafen.sdk.support.msgobserver.business.observer.SUIObserver;
import com.jalrafen.sdk.support.msgobserver.business.observer.UIMessage;
import com.jalrafen.sdk.ui.base.BaseActivity;
import com.jalrafen.sdk.ui.feature.record.RecordAdapter;
import com.jalrafen.sdk.ui.widget.ShadowTransformer;
import com.jalrafen.sdk.ui.widget.interfaces.ScrollToPositionListener;
import com.jalrafen.sdk.ui.widget.waterdroplistview.view.WaterDropListView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class FamilyActivity extends BaseActivity implements ShadowTransformer.PageSelectedListener {

    private static final String LOG_TAG = FamilyActivity.class.getSimpleName();

    private MemoBoxFriendManager mFriendManager;

    private WaterDropListView mListView;

    /**
     * The selected friend's records; onLoadMore asks for older records only when this list is
     * non-empty.
     */
    private ArrayList<BoxRecord> mList = new ArrayList<BoxRecord>();

    private Button xlj_activity_family__jitter, // 晃动
            xlj_activity_family__callup; // 召唤

    private TextView mRecordNone, mPermissionNone, family_none, mMissWarn;

    private ViewGroup mFamilyLayout;

    private LinearLayout linearLayout3;

    private RecordAdapter mRecordAdapter;

    /**
     * Index into mFriendList. onResume and the friend list reply derive it from the pager item
     * through getRealPosition.
     */
    private int position;

    private List<FriendInfoEntity> mFriendList = new ArrayList<FriendInfoEntity>();

    private ViewPager viewPager;

    private FriendPagerAdapter friendPagerAdapter;

    private ShadowTransformer shadowTransformer;

    private View mHeaderBgLayout, missHeader;
    /**
     * The selected friend's unread records, passed to setFriendRecordReadTime when they are marked
     * read.
     */
    private ArrayList<BoxRecord> mMissRecordList = new ArrayList<BoxRecord>();

    /**
     * 好友未读消息的uid
     */
    private long mUnreadUid;
    /**
     * One last-refresh time per friend index. It is rebuilt at 0 on every reload of the friend
     * list, so the next selection refreshes.
     */
    private long[] mLastRefreshTime;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        BaseApplication.mQQCore.mObserverManger.registerObserver(mSUIObserver);
    }

    @Override
    protected void setContentViewCreate() {
        setContentView(R.layout.activity_family);
    }

    @Override
    protected void setToolbarView() {
        mtitleCenter.setText(getString(R.string.family));
        setLeftTitle(R.string.tab_more);
        setTitleText(RIGHT, R.string.add, R.drawable.xlj_selector_family_add);
    }

    @Override
    protected void onResume() {
        super.onResume();
        notifyHeadListData();

        // With no friends, the title goes back to the family text and the toolbar right animation
        // plays. Otherwise the real index of the current page is recomputed before its records are
        // shown.
        if (mFriendList == null || mFriendList.size() == 0) {
            mtitleCenter.setText(getString(R.string.family));
            playToolbarRightTorus();
        } else {
            position = friendPagerAdapter.getRealPosition(viewPager.getCurrentItem());
            stopToolbarRightTorus();
            getFriendRecord(mFriendList.get(position));
        }
    }

    @Override
    protected void initView() {
        xlj_activity_family__jitter = (Button) findViewById(R.id.xlj_activity_family__jitter);
        xlj_activity_family__callup = (Button) findViewById(R.id.xlj_activity_family__callup);

        xlj_activity_family__jitter.setOnClickListener(this);
        xlj_activity_family__callup.setOnClickListener(this);

        mListView = (WaterDropListView) findViewById(R.id.listview);

        mFamilyLayout = (ViewGroup) findViewById(R.id.family_layout);
        mPermissionNone = (TextView) findViewById(R.id.permission_none);
        mRecordNone = (TextView) findViewById(R.id.record_none);
        family_none = (TextView) findViewById(R.id.family_none);
        family_none.setText(getString(R.string.family_none, getString(R.string.app_name)));

        linearLayout3 = (LinearLayout) findViewById(R.id.linearLayout3);

        viewPager = (ViewPager) findViewById(R.id.viewPager);

        // The unread header is inflated once with no parent, then added to and removed from the
        // list as needed.
        missHeader = LayoutInflater.from(this).inflate(R.layout.header_bluetooth, null);
        mHeaderBgLayout = missHeader.findViewById(R.id.header_bg);

        mMissWarn = (TextView) missHeader.findViewById(R.id.header_txt);

        TextView okBtn = (TextView) missHeader.findViewById(R.id.ok);
        okBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Marks the shown unread records read and redraws the adapter. An empty friend
                // list makes mFriendList.get(position) throw, and that exception is caught and
                // printed here.
                try {
                    hideMissHeader();
                    mFriendManager.setFriendRecordReadTime(mFriendList.get(position).uid, mMissRecordList);
                    mRecordAdapter.setIsAllRecordRead(true);
                    mRecordAdapter.notifyDataSetChanged();

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Refills mFriendList from the friend manager and resizes mLastRefreshTime to match, then
     * notifies the transformer and the adapter. The family layout is hidden when no friend
     * remains.
     */
    private void notifyHeadListData() {
        // 获取好友头像列表
        mFriendManager = BaseApplication.mQQCore.mMemoBoxFriendManager;

        mFriendList.clear();
        mFriendList.addAll(mFriendManager.getFriendEntityListExcludeWaiting());

        mLastRefreshTime = new long[mFriendList.size()];
        Arrays.fill(mLastRefreshTime, 0);

        shadowTransformer.isNotifyDataChanged();
        friendPagerAdapter.notifyDataSetChanged();

        // A current item outside 30 to 170 is moved to the middle of the adapter's count; a count
        // of 200, for example, gives item 100.
        if (viewPager.getCurrentItem() < 30 || viewPager.getCurrentItem() > 170) {
            viewPager.setCurrentItem(friendPagerAdapter.getCount() / 2);

        }
        mFamilyLayout.setVisibility(mFriendList.size() > 0 ? View.VISIBLE : View.GONE);

    }

    @Override
    protected void initData() {

        // A uid of 0 means the intent named no friend, so the manager is asked for a friend with
        // unread records.
        mUnreadUid = getIntent().getLongExtra("uid", 0);

        if (mUnreadUid == 0) {
            mUnreadUid = BaseApplication.mQQCore.mMemoBoxFriendManager.hasUnreadRecord();
        }

        mRecordAdapter = new RecordAdapter(this, mScrollListenern, Constants.FAMILY_ACTIVITY);
        mListView.setDividerHeight(0);
        mListView.setAdapter(mRecordAdapter);

        mListView.setPullLoadEnable(true);
        // Pull-to-refresh loads the current friend's latest records, and load-more loads older
        // ones. Both only stop their spinner when there is no friend, and load-more also stops
        // when no records are shown yet.
        mListView.setWaterDropListViewListener(new WaterDropListView.IWaterDropListViewListener() {

            @Override
            public void onRefresh() {

                if (mFriendList.size() == 0) {
                    mListView.stopRefresh();
                } else {
                    mFriendManager.loadRemoteRecord(mFriendList.get(position));
                }
            }

            @Override
            public void onLoadMore() {

                if (mFriendList.size() == 0) {

                    mListView.stopLoadMore();

                } else {

                    if (mList.size() > 0) {

                        mFriendManager.loadRemoteFriendRecordOlder(mFriendList.get(position));
                    } else {
                        mListView.stopLoadMore();
                    }
                }
            }
        });

        friendPagerAdapter = new FriendPagerAdapter(this, mFriendList);
        shadowTransformer = new ShadowTransformer(viewPager, friendPagerAdapter, this);
        viewPager.setAdapter(friendPagerAdapter);
        viewPager.setPageTransformer(false, shadowTransformer);
        // Keeps four pages on each side of the current one alive.
        viewPager.setOffscreenPageLimit(4);

        friendPagerAdapter.setOnItemClickListener(new FriendPagerAdapter.OnItemClickListener() {
            @Override
            public void onClick(int position) {
                viewPager.setCurrentItem(position);
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // On return from the miss record screen, the header is hidden and the current friend's
        // unread records are marked read. The list is cleared only after that, because
        // setFriendRecordReadTime receives it.
        if (requestCode == IntentCodes.MISS_RECORD) {
            hideMissHeader();
            if (mFriendList != null && mFriendList.size() > 0) {
                BaseApplication.mQQCore.mMemoBoxFriendManager
                        .setFriendRecordReadTime(mFriendList.get(position).uid, mMissRecordList);
            }
            mMissRecordList.clear();
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    private void showMissHeader() {
        // Removing the header first stops it from being added twice.
        hideMissHeader();
        mListView.addHeaderView(missHeader);
        animMissHeader();
    }

    private void hideMissHeader() {
        mListView.removeHeaderView(missHeader);
    }

    private void animMissHeader() {
        Animation a = AnimationUtils.loadAnimation(this, R.anim.slide_in_from_left);
        missHeader.startAnimation(a);
    }

    /**
     * 获取好友的记录
     *
     * @param friend
     */
    private void getFriendRecord(FriendInfoEntity friend) {
        mListView.stopRefresh();
        mListView.stopLoadMore();
        hideMissHeader();

        if (friend == null) {
            return;
        }

        if (friend.isVirtualAccount()) {
            linearLayout3.setVisibility(View.GONE);
        } else {
            linearLayout3.setVisibility(View.VISIBLE);
        }

        String name = friend.nick_name;
        if (!TextUtils.isEmpty(friend.tag_name)) {
            name = friend.tag_name;
        }

        mtitleCenter.setText(getString(R.string.friend_record, name));
        boolean isAllowedRead = BaseApplication.mQQCore.mMemoBoxFriendManager.getFriendInfo(friend.uid).getStatus()
                .isAllowedReadRecord();

        if (isAllowedRead == false) {
            mListView.setVisibility(View.INVISIBLE);
            mRecordNone.setVisibility(View.INVISIBLE);
            mPermissionNone.setVisibility(View.VISIBLE);
        } else {
            mList = mFriendManager.getFriendRecordList(friend.uid);
            mRecordAdapter.setdata(BaseApplication.mQQCore.mMemoBoxFriendManager.getFriendRecordGroup(friend.uid),
                    mList);
            mRecordAdapter.notifyDataSetChanged();

            if (isAllowedRead) {
                mListView.setVisibility(View.VISIBLE);
                mPermissionNone.setVisibility(View.GONE);
                mRecordNone.setVisibility(mRecordAdapter.getCount() <= 0 ? View.VISIBLE : View.GONE);
            } else {
                mListView.setVisibility(View.INVISIBLE);
                mPermissionNone.setVisibility(View.VISIBLE);
                mRecordNone.setVisibility(View.INVISIBLE);
            }

            mMissRecordList = (ArrayList<BoxRecord>) mFriendManager.getFriendUnreadRecordList(friend.uid);
            if (mMissRecordList.size() > 0) {
                if (mMissRecordList.size() == 1) {
                    mMissWarn.setText(getString(R.string.miss_count_tip, name));
                } else {
                    mMissWarn.setText(getString(R.string.miss_count_tips, name, mMissRecordList.size()));
                }
                showMissHeader();
            }
        }
    }

    /**
     * True when more than 10000 ms have passed since this index last refreshed. The initial 0
     * makes it true right after a reload; a refresh at time t followed by a call at t+12000 also
     * gives true.
     */
    public boolean needRefreshRecordData(int position) {
        return (System.currentTimeMillis() - mLastRefreshTime[position]) > 10000;
    }

    // 好友头像响应点击事件
    @Override
    public void onPageSelected(int pos) {
        position = pos;
        getFriendRecord(mFriendList.get(position));

        // The timestamp is stored before startRefresh, so selecting the same friend again within
        // 10 seconds shows only local records.
        if (needRefreshRecordData(position)) {
            mLastRefreshTime[position] = System.currentTimeMillis();
            mListView.startRefresh();
        }
    }

    ScrollToPositionListener mScrollListenern = new ScrollToPositionListener() {

        @Override
        public void scrollToPosition(int postion) {
            // Adds the header count, which includes the unread header when shown, so the adapter
            // position maps to the right list row.
            mListView.smoothScrollToPosition(mListView.getHeaderViewsCount() + postion);
        }
    };

    @Override
    protected void onRightBtnClicked() {
        // 到添加好友页面
        AnaliticsEvents.trackEvent(AnaliticsEvents.CLICK_FAMILY_MANAGEMENT);
        Intent add = new Intent(FamilyActivity.this, FamilyManagementActivity.class);
        FamilyActivity.this.startActivityForResult(add, 10000);
    }

    @Override
    public void onDebounceClick(View v) {
        // Both actions target mFriendList.get(position). Shaking sends an alert to the friend and
        // plays the jitter animation on the content view. Summoning works only when the inner
        // proxy supplies a call-up proxy.
        if (v.getId() == R.id.xlj_activity_family__jitter) {
            // 振动
            if (mFriendList.get(position) != null) {
                BaseApplication.mQQCore.mMemoBoxFriendManager.sendAlertFriend(mFriendList.get(position).uid);
                getBaseContentView().startAnimation(AnimationUtils.loadAnimation(this, R.anim.xlj_jitter));
            }

        } else if (v.getId() == R.id.xlj_activity_family__callup) {
            // 召唤好友
            InnerProxy.ICallupProxy callupProxy = BaseApplication.app.getInnerProxy().getCallupProxy();
            if (callupProxy != null) {
                callupProxy.startMyCall(this, mFriendList.get(position).uid);
            }
        }

    }

    // 获取好友列表原始数据回调(根据sdk返回数据判断)
    private SUIObserver mSUIObserver = new CommonsObserver() {
        @Override
        public void onUpdate(int code, final UIMessage msg) {
            super.onUpdate(code, msg);
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Codes other than 0 and not-permitted stop both spinners with a failure text.
                    // The remaining replies are checked with CommonBusiness.isTimeout before the
                    // command is handled.
                    if (msg.code != 0 && msg.code != JalrafenMessageCommon.RetCode.TN_RT_OP_NOT_PERMITTED) {
                        mListView.stopRefresh(false, getString(R.string.load_friend_data_fail));
                        mListView.stopLoadMore();
                    } else {
                        if (CommonBusiness.isTimeout(msg.code)) {
                            mListView.stopRefresh(false, getString(R.string.load_friend_data_fail));
                            mListView.stopLoadMore();
                        } else {
                            switch (msg.mCmdCode) {
                                // A friend list reply reloads the pager and recomputes the real
                                // index when any friend remains.
                                case JalrafenMessageCommon.Command.TN_CMD_GET_FRIEND_LIST:// 请求我的好友状态
                                    notifyHeadListData();
                                    if (mFriendList.size() > 0) {
                                        position = friendPagerAdapter.getRealPosition(viewPager.getCurrentItem());
                                    }
                                    break;
                                // A record reply stops the spinners, then redraws only if position
                                // still lies inside a list that a reload may have shrunk.
                                case JalrafenMessageCommon.Command.TN_CMD_DOWNLOAD_RECORD_LOG:// 请求好友记录
                                    mListView.stopRefresh();
                                    mListView.stopLoadMore();
                                    // 刷新好友记录列表
                                    if (mFriendList != null && position < mFriendList.size()) {
                                        getFriendRecord(mFriendList.get(position));
                                    }
                                    break;
                            }
                        }
                    }
                }
            });
        }

    };

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Marks the current friend's unread records read on destroy. The bounds check skips this
        // when the list is empty or has shrunk.
        if (mFriendList != null && position < mFriendList.size()) {
            BaseApplication.mQQCore.mMemoBoxFriendManager
                    .setFriendRecordReadTime(mFriendList.get(position).uid, mMissRecordList);
        }

        BaseApplication.mQQCore.mObserverManger.unRegisterObserver(mSUIObserver);

    }

}
