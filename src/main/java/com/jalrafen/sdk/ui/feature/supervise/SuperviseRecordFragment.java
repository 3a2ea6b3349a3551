/*
 * Shows the records of supervised friends: a pager of friend cards sits above a pull-to-refresh
 * record list, and the selected card picks whose records are listed. The field position indexes
 * mFriendList and is shared by the list listeners, the toolbar title, the alert and call buttons
 * and the read marking, so every path that changes the list or page recomputes it. showFragment
 * runs fetchData, which reloads friends, derives position from the pager and calls refreshRecord.
 * Remote loads finish in mSUIObserver, which redraws through getFriendRecord on the UI thread.
 * Unread records show a header; tapping ok, returning from the MISS_RECORD activity or hiding the
 * fragment marks them read.
 */
package com.jalrafen.sdk.ui.feature.supervise;

import android.content.Intent;
import android.support.v4.view.ViewPager;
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
import com.jalrafen.sdk.core.constants.Constants;
import com.jalrafen.sdk.core.constants.IntentCodes;
import com.jalrafen.sdk.core.sdk.inner.InnerProxy;
import com.jalrafen.sdk.core.sdk.utils.LogUtils;
import com.jalrafen.sdk.memobox.MemoBoxFriendManager;
import com.jalrafen.sdk.support.data.db.struct.FriendInfoEntity;
import com.jalrafen.sdk.support.eventbus.EventBus;
import com.jalrafen.sdk.support.msgobserver.business.CommonBusiness;
import com.jalrafen.sdk.support.msgobserver.business.helper.BoxRecord;
import com.jalrafen.sdk.support.msgobserver.business.observer.CommonsObserver;
import com.jalrafen.sdk.support.msgobserver.business.observer.SUIObserver;
import com.jalrafen.sdk.support.msgobserver.business.observer.UIMessage;
import com.jalrafen.sdk.ui.base.BaseActivity;
import com.jalrafen.sdk.ui.base.BaseFragment;
import com.jalrafen.sdk.ui.feature.friends.FriendPagerAdapter;
import com.jalrafen.sdk.ui.feature.record.RecordAdapter;
import com.jalrafen.sdk.ui.widget.ShadowTransformer;
import com.jalrafen.sdk.ui.widget.interfaces.ScrollToPositionListener;
import com.jalrafen.sdk.ui.widget.waterdroplistview.view.WaterDropListView;
import com.jalrafen.sdk.utils.tools.ScreenUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * 记录
 */
public class SuperviseRecordFragment extends BaseFragment implements ShadowTransformer.PageSelectedListener{
    private static final String LOG_TAG = SuperviseRecordFragment.class.getSimpleName();
    ViewGroup mFamilyLayout;
    /**
     * Records of the current friend as last read from the friend manager; onLoadMore only asks for
     * older records while this is non-empty.
     */
    ArrayList<BoxRecord> mList = new ArrayList<>();
    /**
     * The same list object is handed to FriendPagerAdapter, so it is cleared and refilled in place
     * and never reassigned.
     */
    List<FriendInfoEntity> mFriendList = new ArrayList<>();
    /**
     * Unread records of the current friend; passed to setFriendRecordReadTime whenever they are
     * marked read.
     */
    ArrayList<BoxRecord> mMissRecordList = new ArrayList<>();
    TextView mPermissionNone;
    TextView mRecordNone;
    TextView family_none;
    View missHeader;
    View mHeaderBgLayout;
    TextView mMissWarn;
    private TextView mHeaderOk;
    Button xlj_activity_family__jitter;
    Button xlj_activity_family__callup;
    int itemViewWidth;
    private WaterDropListView mListView;
    private RecordAdapter mRecordAdapter;
    private MemoBoxFriendManager mFriendManager;
    private TextView txt_faq;
    private FriendPagerAdapter friendPagerAdapter;
    private ShadowTransformer shadowTransformer;
    private ViewPager viewPager;
    private FriendInfoEntity mFriendInfoEntityCurrent;
    /**
     * Index into mFriendList of the selected friend, taken from onPageSelected or from
     * getRealPosition of the pager's current item.
     */
    private int position;
    LinearLayout ll_button;
    long mUnreadUid;

    @Override
    protected int setLayoutInflaterID() {
        return R.layout.layout_supervise_record_new;
    }

    @Override
    protected void initView(View rootView) {
        setToolbarLeftButtonVisibility(View.INVISIBLE);
        setToolbarTitle(R.string.user_record);
        setToolbarRightButtonVisibility(View.INVISIBLE);
        itemViewWidth = ScreenUtils.dip2px(getActivity(), 90);
        txt_faq = (TextView) rootView.findViewById(R.id.txt_faq);
        viewPager = (ViewPager) rootView.findViewById(R.id.viewPager);
        xlj_activity_family__jitter = (Button) rootView.findViewById(R.id.xlj_activity_family__jitter);
        xlj_activity_family__callup = (Button) rootView.findViewById(R.id.xlj_activity_family__callup);
        // These ids, together with ok in the header and txt_faq, are branched on in
        // onDebounceClick.
        xlj_activity_family__jitter.setOnClickListener(this);
        xlj_activity_family__callup.setOnClickListener(this);
        ll_button = (LinearLayout) rootView.findViewById(R.id.ll_button);
        mListView = (WaterDropListView) rootView.findViewById(R.id.listview);
        mFamilyLayout = (ViewGroup) rootView.findViewById(R.id.family_layout);//家人布局
        mPermissionNone = (TextView) rootView.findViewById(R.id.permission_none);//无权限查看
        mRecordNone = (TextView) rootView.findViewById(R.id.record_none);//没有记录
        family_none = (TextView) rootView.findViewById(R.id.family_none);

        // Inflated once and reused; showMissHeader and hideMissHeader add it to and remove it from
        // the list's headers.
        missHeader = LayoutInflater.from(getActivity()).inflate(R.layout.header_bluetooth, null);
        mHeaderBgLayout = missHeader.findViewById(R.id.header_bg);
        mMissWarn = (TextView) missHeader.findViewById(R.id.header_txt);
        mHeaderOk = (TextView) missHeader.findViewById(R.id.ok);
        mHeaderOk.setOnClickListener(this);

        txt_faq.setOnClickListener(this);
    }

    @Override
    protected void initData() {
        mFriendManager = BaseApplication.mQQCore.mMemoBoxFriendManager;

        // A missing "uid" extra reads as 0, which falls back to the uid the friend manager reports
        // for unread records.
        mUnreadUid = getActivity().getIntent().getLongExtra("uid", 0);
        if (mUnreadUid == 0) {
            mUnreadUid = mFriendManager.hasUnreadRecord();
        }

        mRecordAdapter = new RecordAdapter(getActivity(), mScrollListenern, Constants.FAMILY_ACTIVITY);
        mRecordAdapter.setIsNeetSetRecordRead(false);
        mListView.setDividerHeight(0);
        mListView.setAdapter(mRecordAdapter);
        mListView.setPullLoadEnable(true);

        // Both callbacks act on the friend at position; with an empty friend list they only stop
        // the spinner, which would otherwise keep running.
        mListView.setWaterDropListViewListener(new WaterDropListView.IWaterDropListViewListener() {

            @Override
            public void onRefresh() {
                if (mFriendList.size() == 0) {
                    mListView.stopRefresh();
                } else {
                    // Expands the first group before the newest records are requested.
                    mRecordAdapter.setFirstGroupExpaned();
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
                        // Nothing is loaded yet, so there is no older page to ask for.
                        mListView.stopLoadMore();
                    }
                }
            }
        });
        friendPagerAdapter = new FriendPagerAdapter(getActivity(), mFriendList);
        shadowTransformer = new ShadowTransformer(viewPager, friendPagerAdapter, this);
        viewPager.setAdapter(friendPagerAdapter);
        viewPager.setPageTransformer(false, shadowTransformer);
        // Keeps up to four pages on each side of the current card built.
        viewPager.setOffscreenPageLimit(4);

        // Tapping a card makes it the current page of the pager.
        friendPagerAdapter.setOnItemClickListener(new FriendPagerAdapter.OnItemClickListener() {
            @Override
            public void onClick(int position) {
                viewPager.setCurrentItem(position);
            }
        });
    }

    /**
     * Rebuilds the friend list from the supervise manager, tells the transformer before the
     * adapter, then recenters the pager if needed.
     */
    private void notifyHeadListData() {
        mFriendList.clear();
        mFriendList.addAll(BaseApplication.mQQCore.mMemoBoxSuperviseManager.getSuprviseFriendList(false));
        shadowTransformer.isNotifyDataChanged();
        friendPagerAdapter.notifyDataSetChanged();
        // A current item below 30 or above 170 is reset to the middle of the adapter; with a count
        // of 200 the pager jumps to item 100.
        if (viewPager.getCurrentItem() < 30 || viewPager.getCurrentItem() > 170) {
            viewPager.setCurrentItem(friendPagerAdapter.getCount() / 2);
        }
        mFamilyLayout.setVisibility(mFriendList.size() > 0 ? View.VISIBLE : View.GONE);
    }


    private void setButtonView() {
        if (mFriendList == null || mFriendList.size() == 0) {
            return;
        }
        // Buttons are hidden for a virtual account friend and shown otherwise; an empty list
        // leaves them as they are.
        if (mFriendList.get(position).isVirtualAccount()) {
            ll_button.setVisibility(View.GONE);
        } else {
            ll_button.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Returning from the MISS_RECORD screen drops the header, marks the current friend's
        // unread records read, redraws the list as all read and empties the unread list.
        if (requestCode == IntentCodes.MISS_RECORD) {
            hideMissHeader();
            if (mFriendList != null && mFriendList.size() > 0) {
                mFriendManager.setFriendRecordReadTime(mFriendList.get(position).uid, mMissRecordList);
                mRecordAdapter.setIsAllRecordRead(true);
                mRecordAdapter.notifyDataSetChanged();
            }
            mMissRecordList.clear();
        }
        super.onActivityResult(requestCode, resultCode, data);
    }


    ScrollToPositionListener mScrollListenern = new ScrollToPositionListener() {
        @Override
        public void scrollToPosition(int position) {
            // Adds the header count because the unread header shifts rows down; adapter position 3
            // with one header scrolls to row 4.
            mListView.smoothScrollToPosition(position + mListView.getHeaderViewsCount());
        }
    };

    private void showMissHeader() {
        // Removing first keeps the same header from being added twice.
        hideMissHeader();
        mListView.addHeaderView(missHeader);
        animMissHeader();
    }

    private void hideMissHeader() {
        mListView.removeHeaderView(missHeader);

    }

    private void animMissHeader() {
        Animation animation = AnimationUtils.loadAnimation(getActivity(), R.anim.slide_in_from_left);
        missHeader.startAnimation(animation);
    }

    private void setCenterTitleText() {
        if (mFriendList == null || mFriendList.size() == 0) {
            setToolbarTitle(R.string.record);
            return;
        }
        // user_record is formatted with the current friend's name; with no friends the plain
        // record title is used.
        setToolbarTitle(String.format(getString(R.string.user_record), mFriendList.get(position).getName()));
    }

    /**
     * Stops both spinners, then shows either the no-permission text or the stored records of this
     * friend plus the unread header.
     */
    private void getFriendRecord(FriendInfoEntity friend) {
        mListView.stopRefresh();
        mListView.stopLoadMore();
        String name = friend.getName();
        // Permission comes from the friend manager's own entry for this uid, not from the entity
        // passed in.
        boolean canReadRecord = mFriendManager.getFriendInfo(friend.uid).getStatus().isAllowedReadRecord();
        if (!canReadRecord) {
            mListView.setVisibility(View.INVISIBLE);
            mRecordNone.setVisibility(View.INVISIBLE);
            txt_faq.setVisibility(View.INVISIBLE);
            mPermissionNone.setVisibility(View.VISIBLE);
        } else {
            mList = mFriendManager.getFriendRecordList(friend.uid);
            mRecordAdapter.setdata(mFriendManager.getFriendRecordGroup(friend.uid), mList);
            // Fresh data starts as not all read, so earlier read marking does not carry over.
            mRecordAdapter.setIsAllRecordRead(false);
            mRecordAdapter.notifyDataSetChanged();

            if (canReadRecord) {
                mListView.setVisibility(View.VISIBLE);
                mPermissionNone.setVisibility(View.GONE);
                // With an adapter count of 0 the no-records text and the FAQ link are shown
                // instead of rows.
                mRecordNone.setVisibility(mRecordAdapter.getCount() > 0 ? View.GONE : View.VISIBLE);
                txt_faq.setVisibility(mRecordAdapter.getCount() > 0 ? View.GONE : View.VISIBLE);
            } else {
                mListView.setVisibility(View.INVISIBLE);
                mPermissionNone.setVisibility(View.VISIBLE);
                mRecordNone.setVisibility(View.INVISIBLE);
                txt_faq.setVisibility(View.INVISIBLE);
            }
            mMissRecordList = (ArrayList<BoxRecord>) mFriendManager.getFriendUnreadRecordList(friend.uid);
            if (mMissRecordList.size() > 0) {
                // One unread record uses the singular text with the name; three use the plural
                // text with the name and 3.
                if (mMissRecordList.size() == 1) {
                    mMissWarn.setText(getString(R.string.miss_count_tip, name));
                } else {
                    mMissWarn.setText(getString(R.string.miss_count_tips, name, mMissRecordList.size()));
                }
                showMissHeader();
            } else {
                hideMissHeader();
            }
        }

    }

    /**
     * The title is set even when there are no friends, so it falls back to the plain record title.
     */
    private void fetchData() {
        notifyHeadListData();
        if (mFriendList != null && mFriendList.size() != 0) {
            position = friendPagerAdapter.getRealPosition(viewPager.getCurrentItem());
            setButtonView();
            refreshRecord();
        }
        setCenterTitleText();

    }


    /**
     * Runs each time the fragment is shown, reloading friends and records.
     */
    @Override
    public void showFragment() {
        fetchData();
    }


    @Override
    protected void hideFragment() {
        // Leaving the fragment marks the current friend's unread records read.
        if (mFriendList != null && mFriendList.size() > 0) {
            mFriendManager.setFriendRecordReadTime(mFriendList.get(position).uid, mMissRecordList);
        }
    }

    @Override
    protected void registerObserver() {
        super.registerObserver();
        // Failures are printed and swallowed, so the fragment keeps running without updates.
        try {
            BaseApplication.mQQCore.mObserverManger.registerObserver(mSUIObserver);
            EventBus.defaultBus().register(this);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void unRegisterObserver() {
        super.unRegisterObserver();
        try {
            BaseApplication.mQQCore.mObserverManger.unRegisterObserver(mSUIObserver);
            EventBus.defaultBus().unregister(this);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onRightBtnClicked() {
    }

    @Override
    public void onDebounceClick(View v) {
        int idd = v.getId();
        if (idd == R.id.xlj_activity_family__jitter) {
            // Sends an alert to the friend at position and shakes the host activity's content
            // view.
            mFriendInfoEntityCurrent = mFriendList.get(position);
            if (mFriendInfoEntityCurrent != null) {
                mFriendManager.sendAlertFriend(mFriendInfoEntityCurrent.uid);
                ((BaseActivity) getActivity()).getBaseContentView().startAnimation(AnimationUtils.loadAnimation(getActivity(), R.anim.xlj_jitter));
            }
        } else if (idd == R.id.xlj_activity_family__callup) {
            mFriendInfoEntityCurrent = mFriendList.get(position);
            InnerProxy.ICallupProxy callupProxy = BaseApplication.app.getInnerProxy().getCallupProxy();
            // A call is started only when the application supplies a call proxy.
            if (callupProxy != null)  callupProxy.startMyCall(getActivity(), mFriendInfoEntityCurrent.uid);
        }else if (idd == R.id.ok) {
            hideMissHeader();
            // Same read marking as the MISS_RECORD result, started from the header's ok button.
            mFriendManager.setFriendRecordReadTime(mFriendList.get(position).uid, mMissRecordList);
            mRecordAdapter.setIsAllRecordRead(true);
            mRecordAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onPageSelected(int position) {
        // The index is used as is into mFriendList by the steps below.
        this.position = position;
        setCenterTitleText();
        setButtonView();
        refreshRecord();
    }

    /**
     * With nothing stored for the friend the list's own refresh is started; otherwise a remote
     * load is requested directly. Either way stored records are shown at once and redrawn when the
     * download finishes.
     */
    private void refreshRecord() {
        if (mFriendManager.getFriendRecordList(mFriendList.get(position).uid).size() == 0) {
            mListView.startRefresh();
        } else {
            mFriendManager.loadRemoteRecord(mFriendList.get(position));
        }
        getFriendRecord(mFriendList.get(position));
    }


    private SUIObserver mSUIObserver = new CommonsObserver() {
        @Override
        public void onUpdate(final int code, final UIMessage msg) {
            super.onUpdate(code, msg);
            // The update is dropped when the fragment has no activity; otherwise view work is
            // moved to the UI thread.
            if (getActivity() != null) {
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        LogUtils.e(LOG_TAG, "onUpdate.code=" + msg.code);
                        // Only success and not-permitted replies are handled by command; any other
                        // code stops both spinners with a load failure text.
                        if (msg.code == 0 || msg.code == JalrafenMessageCommon.RetCode.TN_RT_OP_NOT_PERMITTED) {
                            if (CommonBusiness.isTimeout(msg.code)) {
                                mListView.stopRefresh(false, getString(R.string.load_friend_data_fail));
                                mListView.stopLoadMore();
                            } else {
                                switch (msg.mCmdCode) {
                                    case JalrafenMessageCommon.Command.TN_CMD_GET_FRIEND_LIST://加载好友列表
                                        notifyHeadListData();
                                        if (mFriendList.size() != 0) {
                                            // The list may have changed size, so position is taken
                                            // again from the pager.
                                            position = friendPagerAdapter.getRealPosition(viewPager.getCurrentItem());
                                        }
                                        break;
                                    case JalrafenMessageCommon.Command.TN_CMD_DOWNLOAD_RECORD_LOG:
                                        // Guards against a position that no longer fits a shrunken
                                        // friend list.
                                        if (position < mFriendList.size()) {
                                            getFriendRecord(mFriendList.get(position));
                                        }
                                        break;
                                }
                            }

                        } else {
                            mListView.stopRefresh(false, getString(R.string.load_friend_data_fail));
                            mListView.stopLoadMore();
                        }
                    }
                });
            }
        }
    };
}
