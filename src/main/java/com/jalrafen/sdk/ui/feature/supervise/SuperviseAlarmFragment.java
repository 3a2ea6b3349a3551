/*
 * Shows the alarms of the supervised friend picked in a swipeable friend header, with a
 * pull-to-refresh list and toolbar edit and add buttons. The friend list comes from the supervise
 * manager. The selected friend's alarms are copied into mBoxAlarmList, and MyAlarmAdapter draws
 * that list. Refreshes call downloadMemoSetting. Server replies reach handleMessage through
 * boxSettingObserver, and Otto bus events arrive through the @Subscribe methods. All paths share
 * the index position into mFriendList and the flag mEditStatus. After a list reload,
 * updateTitleBarAndBackground has to run, because it reads the size of the freshly copied list.
 */
package com.jalrafen.sdk.ui.feature.supervise;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.squareup.otto.Subscribe;
import com.jalrafen.protocol.base.JalrafenMessageCommon;
import com.jalrafen.sdk.R;
import com.jalrafen.sdk.core.app.AlarmChangeEvent;
import com.jalrafen.sdk.core.app.BaseApplication;
import com.jalrafen.sdk.core.constants.AnaliticsEvents;
import com.jalrafen.sdk.core.constants.IntentCodes;
import com.jalrafen.sdk.core.constants.RetCodes;
import com.jalrafen.sdk.support.data.db.struct.FriendInfoEntity;
import com.jalrafen.sdk.support.eventbus.EventBus;
import com.jalrafen.sdk.support.eventbus.event.AlarmNotifyEvent;
import com.jalrafen.sdk.support.eventbus.event.AlarmSentEvent;
import com.jalrafen.sdk.support.msgobserver.SUIObserverManager;
import com.jalrafen.sdk.support.msgobserver.business.helper.BoxAlarm;
import com.jalrafen.sdk.support.msgobserver.business.observer.CommonsObserver;
import com.jalrafen.sdk.support.msgobserver.business.observer.SUIObserver;
import com.jalrafen.sdk.support.msgobserver.business.observer.UIMessage;
import com.jalrafen.sdk.support.net.tcp.socket.engine.SocketErrorConstant;
import com.jalrafen.sdk.ui.base.BaseFragment;
import com.jalrafen.sdk.ui.feature.friends.FriendPagerAdapter;
import com.jalrafen.sdk.ui.feature.main.MainActivity;
import com.jalrafen.sdk.ui.widget.AlarmMainItemView;
import com.jalrafen.sdk.ui.widget.AlarmSyncDialog;
import com.jalrafen.sdk.ui.widget.CircleImageView;
import com.jalrafen.sdk.ui.widget.ShadowTransformer;
import com.jalrafen.sdk.ui.widget.waterdroplistview.view.WaterDropListView;
import com.jalrafen.sdk.utils.tools.Assertion;
import com.jalrafen.sdk.utils.tools.DialogUtils;
import com.jalrafen.sdk.utils.tools.HandlerUtils;
import com.jalrafen.sdk.utils.tools.PreferencesUtils;
import com.jalrafen.sdk.utils.tools.ScreenUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class SuperviseAlarmFragment extends BaseFragment implements ShadowTransformer.PageSelectedListener {
    private static final String TAG = SuperviseAlarmFragment.class.getSimpleName();

    /**
     * Static, so it is shared by every instance. updateTitleBarAndBackground sets it from whether
     * the selected friend has any alarms.
     */
    public static boolean hasAlarm;

    private boolean mEditStatus = false;

    protected View rootView;

    protected WaterDropListView mBaseListView;

    private HashMap<String, Object> freshAttributes = new HashMap<>();

    private boolean mIsPullRefresh = false;

    private SUIObserverManager mObserverManger;

    private View header;

    /**
     * Row index of the friend's current alarm in mBoxAlarmList, or -1 when there is none. getView
     * compares rows against it to find mNextAlarmView.
     */
    private int mNextAlarmPos;

    private long mPullTime;

    private View mHeaderBgLayout;

    private CircleImageView mAnimImage;

    private ViewGroup mAlarmNoneLayout;

    private TextView mAlarmNone;

    private TextView mHeaderWarn;

    private TextView mLowBatteryConfirm;

    private MyAlarmAdapter mAdapter;

    /**
     * Snapshot of the selected friend's alarms, refilled by updateAlarmList. The adapter reads
     * rows only from here, not from the alarm manager.
     */
    private List<BoxAlarm> mBoxAlarmList = new ArrayList<BoxAlarm>();

    private String updateString = "";

    private RelativeLayout rl_friend_head;

    private ViewPager viewPager;

    private List<FriendInfoEntity> mFriendList = new ArrayList<FriendInfoEntity>();

    /**
     * Index into mFriendList of the friend whose alarms are shown. Pager indices are turned into
     * it with getRealPosition in fetchData and handleMessage, while onPageSelected stores its
     * argument directly.
     */
    private int position;

    private FriendPagerAdapter friendPagerAdapter;

    private AlarmMainItemView mNextAlarmView;

    private int itemViewWidth;

    private ShadowTransformer shadowTransformer;

    /**
     * Server callbacks for memo box settings and the friend list. Each one is passed on to
     * handleMessage through runOnUiThread, so view updates happen on the UI thread whichever
     * thread onUpdate is called on.
     */
    SUIObserver boxSettingObserver = new CommonsObserver() {

        @Override
        public void onUpdate(final int code, final UIMessage msg) {
            super.onUpdate(code, msg);
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    handleMessage(code, msg);
                }
            });
        }
    };

    AlarmMainItemView.ItemClickListener mItemClickListener = new AlarmMainItemView.ItemClickListener() {

        @Override
        public void skip(View vAlarm) {
        }

        @Override
        public void taken(View vAlarm) {
        }

        @Override
        public void deleteItem() {
        }

        // An item view asks for a refresh. The adapter is re-bound to the selected friend's uid
        // and every visible row is redrawn.
        @Override
        public void refresh() {
            mAdapter.setUid(mFriendList.get(position).uid);
            mAdapter.notifyDataSetChanged();
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mObserverManger = BaseApplication.mQQCore.mObserverManger;
    }

    @Override
    protected int setLayoutInflaterID() {
        return R.layout.layout_supervise_alarm_new;
    }

    @Override
    protected void initView(View rootView) {
        setToolbarLeftButton(R.string.edit, 0);
        setToolbarTitle(R.string.tab_alarm);
        setToolbarRightButton(R.string.add,R.drawable.xlj_selector_add_btn);

        // 90 dp converted to pixels for the current screen density.
        itemViewWidth = ScreenUtils.dip2px(getActivity(), 90);
        rl_friend_head = (RelativeLayout) rootView.findViewById(R.id.rl_friend_head);
        mBaseListView = (WaterDropListView) rootView.findViewById(R.id.pull_refresh_list);
        mAnimImage = (CircleImageView) rootView.findViewById(R.id.anim_image);
        mAlarmNone = (TextView) rootView.findViewById(R.id.alarm_none);
        mAlarmNoneLayout = (ViewGroup) rootView.findViewById(R.id.alarm_none_layout);
        viewPager = (ViewPager) rootView.findViewById(R.id.viewPager);

        header = LayoutInflater.from(getActivity()).inflate(R.layout.header_bluetooth, null);
        mHeaderBgLayout = header.findViewById(R.id.header_bg);
        mHeaderWarn = (TextView) header.findViewById(R.id.header_txt);
        mLowBatteryConfirm = (TextView) header.findViewById(R.id.ok);
    }

    @Override
    protected void initData() {
        mAdapter = new MyAlarmAdapter();
        mBaseListView.setAdapter(mAdapter);
        mBaseListView.setPullLoadEnable(false);
        mBaseListView.setWaterDropListViewListener(new WaterDropListView.IWaterDropListViewListener() {

            // Pull-to-refresh handler. With no supervised friend there is nothing to fetch, so the
            // spinner is stopped at once. Otherwise the selected friend's settings are requested
            // along with the version held locally, and handleMessage stops the spinner when any
            // reply arrives.
            @Override
            public void onRefresh() {
                mIsPullRefresh = true;
                mPullTime = System.currentTimeMillis();

                if(mFriendList == null || mFriendList.size() == 0) {
                    stopRefresh();
                } else {
                    // download uid's memobox setting
                    BaseApplication.mQQCore.mBusinessManager.downloadMemoSetting(BaseApplication.mQQCore.mAccountManager.getSign(),
                            mFriendList.get(position).uid, mFriendList.get(position).getAlarmManager().getVersion());
                }
            }

            @Override
            public void onLoadMore() {
            }
        });

        friendPagerAdapter = new FriendPagerAdapter(getActivity(), mFriendList);
        // The fragment is passed in as the PageSelectedListener, so friend page changes come back
        // through onPageSelected.
        shadowTransformer = new ShadowTransformer(viewPager, friendPagerAdapter, this);
        viewPager.setAdapter(friendPagerAdapter);
        viewPager.setPageTransformer(false, shadowTransformer);
        // Keeps four pages on each side of the current friend card alive, so nearby cards are not
        // rebuilt while swiping.
        viewPager.setOffscreenPageLimit(4);
        friendPagerAdapter.setOnItemClickListener(new FriendPagerAdapter.OnItemClickListener() {
            @Override
            public void onClick(int position) {
               // Tapping a friend card scrolls the pager to it, so a tap and a swipe select a
               // friend the same way.
               viewPager.setCurrentItem(position);
            }
        });
        notifyFriendHeadView();
   }

    /**
     * Reloads the supervised friends into the same list object that was given to
     * FriendPagerAdapter, clearing and refilling it rather than replacing it.
     */
    private void notifyFriendHeadView() {
        mFriendList.clear();
        mFriendList.addAll(BaseApplication.mQQCore.mMemoBoxSuperviseManager.getSuprviseFriendList(false));
        shadowTransformer.isNotifyDataChanged();
        friendPagerAdapter.notifyDataSetChanged();
        // If the pager's raw item index is below 30 or above 170, it is moved back to the middle
        // of the adapter's count. Example: with a count of 200, an index of 25 becomes 100.
        if(viewPager.getCurrentItem() < 30 || viewPager.getCurrentItem() > 170) {
            viewPager.setCurrentItem(friendPagerAdapter.getCount()/2);
        }
        setFriendHeadVisiable();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Stops the add-button animation that updateTitleBarAndBackground starts when the selected
        // friend has no alarms.
        stopToolbarRightTorus();
    }

    @Override
    public void onStart() {
        super.onStart();
        // getString needs the fragment to be attached, so the text is only read while isAdded() is
        // true.
        if (isAdded()) {
            updateString = getString(R.string.updated);
        }
    }

    /**
     * Runs each time the fragment is shown. The step order matters: the friend list is reloaded
     * and position is re-resolved first, because the title, the edit reset and the alarm load that
     * follow all index mFriendList with it.
     */
    private void fetchData() {
        stopRefresh();
        notifyFriendHeadView();
        if(mFriendList != null && mFriendList.size() !=0) {
            position = friendPagerAdapter.getRealPosition(viewPager.getCurrentItem());
        }
        setCenterTitleText();
        checkCancelEditStatus();
        getFriendAlarmList();
    }

    @Override
    public void showFragment() {
        fetchData();
    }

    @Override
    protected void hideFragment() {
        stopToolbarRightTorus();
    }

    @Override
    protected void registerObserver() {
        super.registerObserver();
        try {
            EventBus.defaultBus().register(this);
            mObserverManger.registerObserver(boxSettingObserver);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void unRegisterObserver() {
        super.unRegisterObserver();
        try {
            EventBus.defaultBus().unregister(this);
            mObserverManger.unRegisterObserver(boxSettingObserver);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onLeftButtonClicked() {
        // Toggles edit mode and redraws, because getView passes mEditStatus to every row. This
        // needs a selected friend to exist. The left button is disabled while there is no friend
        // or no alarm.
        mEditStatus = !mEditStatus;
        setLeftTileText();
        if (mEditStatus) {
            AnaliticsEvents.trackEvent(AnaliticsEvents.CLICK_EDIT_ALARM);
        }
        mAdapter.setUid(mFriendList.get(position).uid);
        mAdapter.notifyDataSetChanged();
    }

    /**
     * Leaves edit mode when the fragment is shown again. Nothing happens if edit mode was already
     * off.
     */
    private void checkCancelEditStatus() {
        if (mEditStatus) {
            mEditStatus = false;
            setLeftTileText();
            mAdapter.setUid(mFriendList.get(position).uid);
            mAdapter.notifyDataSetChanged();
        }
    }

    private void setLeftTileText() {
        setToolbarLeftButton(mEditStatus? R.string.done : R.string.edit, 0);
    }

    @Override
    public void onRightBtnClicked() {
        // The add button does nothing until a friend is selected and that friend's alarm manager
        // lists at least one device.
        if(mFriendList == null || mFriendList.size() == 0) {
            return;
        }
        if(mFriendList.get(position).getAlarmManager().getDeviceList() == null ||
                mFriendList.get(position).getAlarmManager().getDeviceList().size() == 0) {
            return;
        }

        // Alarms are capped at 64 per friend. With 64 rows the limit message is shown; with 63,
        // the add screen opens with the friend's uid.
        if (mAdapter.getCount() >= 64) {
            DialogUtils.alertDialg(getActivity(), RetCodes.getRetString(JalrafenMessageCommon.RetCode.TN_RT_ALARM_NUM_LIMIT));
        } else {
            Intent i = new Intent(getActivity(), SuperviseAlarmAddActivity.class);
            i.putExtra("uid",mFriendList.get(position).uid);
            startActivityForResult(i, IntentCodes.SUPERVISE_ADD_ALRAM);
        }
    }

    @Override
    public void onDebounceClick(View v) {
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        // After an alarm was added successfully, edit mode is left and the list is redrawn before
        // the one-time sync hint is handled.
        if (requestCode == IntentCodes.SUPERVISE_ADD_ALRAM && resultCode == android.app.Activity.RESULT_OK) {
            mEditStatus = false;
            setLeftTileText();
            mAdapter.setUid(mFriendList.get(position).uid);
            mAdapter.notifyDataSetChanged();
            // show the sync hint once, after the first supervised alarm is added
            if (!PreferencesUtils.isFirstAddSuperviseAlarm()) {
                try {
                    // The hint is added as a view inside MainActivity's content view and removed
                    // by its close listener. Under any other host activity it is never shown, but
                    // the preference flag is still saved. Any exception here is discarded, so the
                    // result handling still finishes.
                    final AlarmSyncDialog dialog = new AlarmSyncDialog(getActivity());
                    dialog.setOnCloseListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if(getActivity() instanceof MainActivity) {
                                ((MainActivity)getActivity()).getBaseContentView().removeView(dialog);
                            }
                        }
                    });
                    if(getActivity() instanceof MainActivity) {
                        ((MainActivity)getActivity()).getBaseContentView().addView(dialog);
                    }
                    PreferencesUtils.saveFirstAddSuperviseAlarm(true);
                } catch (Exception e) {

                }
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * A sent alarm reloads the snapshot first and then updates the toolbar and placeholder, which
     * read its size.
     */
    @Subscribe
    public void on(AlarmSentEvent event) {
        updateAlarmList();
        updateTitleBarAndBackground();
    }

    /**
     * Every reply stops the refresh spinner first, even a command that no case matches. For the
     * friend list command, alarms are loaded only when at least one friend exists, because
     * getFriendAlarmList reads mFriendList at position. Exceptions from any branch are dropped, so
     * one bad message does not end the UI callback.
     */
    public void handleMessage(int code, UIMessage msg) {
         stopRefresh();
         try {
             switch (msg.mCmdCode) {
                 case JalrafenMessageCommon.Command.TN_CMD_GET_FRIEND_LIST:
                     notifyFriendHeadView();
                     if(mFriendList.size()!=0) {
                         position = friendPagerAdapter.getRealPosition(viewPager.getCurrentItem());
                     }
                     setCenterTitleText();
                     if(mFriendList.size()!=0) {
                         getFriendAlarmList();
                     }
                     break;
                 case JalrafenMessageCommon.Command.TN_CMD_UPLOAD_MEMOBOX_SETTING:
                     handleUploadMemoBoxRsp(code, msg);
                     break;
                 case JalrafenMessageCommon.Command.TN_CMD_DOWNLOAD_MEMOBOX_SETTING:
                     handleDownloadMemoBoxRsp(code, msg);
                     break;
                 case JalrafenMessageCommon.Command.TL_CMD_ALARM_UPDATE_EVT:
                     updateAlarmList();
                     updateTitleBarAndBackground();
                     break;
             }
         } catch (Exception e) {

         }
    }

    private void stopRefresh() {
        if (mBaseListView != null) {
            mBaseListView.stopRefresh();
            mBaseListView.stopLoadMore();
        }
    }

    void handleDownloadMemoBoxRsp(int code, UIMessage msg) {
        // A reply counts as success only when both the transport code and the server return code
        // say so. With a transport success but a server code of 5, nothing is reloaded and the log
        // shows retcode 5.
        if (code == SocketErrorConstant.NetErrorCode.success && msg.code == 0) {
            updateAlarmList();
            updateTitleBarAndBackground();
        } else {
            Log.e(TAG, String.format("download error, code: %d, retcode: %d", code, msg.code));
        }
    }

    void handleUploadMemoBoxRsp(int code, UIMessage msg) {
        // A successful upload only redraws rows; mBoxAlarmList is not copied again.
        if (code == SocketErrorConstant.NetErrorCode.success && msg.code == 0) {
            Log.d(TAG, String.format("upload memobox setting to server successfully!"));
            mAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Copies the selected friend's current alarms into the adapter's list and re-binds the uid. It
     * does nothing when there are no friends, so position is never used on an empty list.
     */
    public void updateAlarmList() {
        if(mFriendList == null || mFriendList.size() == 0) {
            return;
        }
        mBoxAlarmList.clear();
        mBoxAlarmList
                .addAll(mFriendList.get(position).getAlarmManager().getBoxAlarmList());
        mAdapter.setUid(mFriendList.get(position).uid);
        mAdapter.notifyDataSetChanged();
    }

    /**
     * With no friends, the header and list are hidden, the placeholder shows the no-supervise
     * text, and edit mode is forced off with its button disabled. With friends, only the header
     * and list are shown; the placeholder is left for updateTitleBarAndBackground.
     */
    private void setFriendHeadVisiable() {
        if(mFriendList == null || mFriendList.size() == 0) {
            rl_friend_head.setVisibility(View.GONE);
            mBaseListView.setVisibility(View.GONE);
            mAlarmNoneLayout.setVisibility(View.VISIBLE);
            mAlarmNone.setText(getString(R.string.no_supervise));
            mEditStatus = false;
            enableToolbarLeftButton(false);
            setToolbarLeftButton(R.string.edit, 0);
            return;
        }
        rl_friend_head.setVisibility(View.VISIBLE);
        mBaseListView.setVisibility(View.VISIBLE);
    }

    private void setmNextAlarmView() {
        if(mFriendList == null || mFriendList.size() == 0) {
            return;
        }
        // The position is computed before the redraw, so getView can pick out the matching row as
        // mNextAlarmView.
        mNextAlarmPos = getNextAlarmPosition(mBoxAlarmList);
        mAdapter.setUid(mFriendList.get(position).uid);
        mAdapter.notifyDataSetChanged();
        if (mNextAlarmPos >= 0) {
            mBaseListView.clearFocus();
            // The list selection adds the header count, because ListView positions include header
            // rows. Example: the current alarm at index 2 with one header gives selection 3.
            HandlerUtils.runUITask(new Runnable() {
                @Override
                public void run() {
                    mBaseListView.setSelection(mNextAlarmPos
                            + mBaseListView.getHeaderViewsCount());
                }
            });
        }

    }

    /**
     * Picks between two states from the size of mBoxAlarmList. With alarms, the placeholder is
     * hidden, edit is enabled and the list scrolls to the current alarm. Without alarms, the add
     * button animates, the no-alarm tip shows, and edit is turned off and disabled.
     */
    private void updateTitleBarAndBackground() {
        if(mFriendList == null || mFriendList.size() == 0) {
            setFriendHeadVisiable();
            return;
        }
        hasAlarm = mBoxAlarmList.size() > 0;

        if(hasAlarm) {
            stopToolbarRightTorus();
            mAlarmNoneLayout.setVisibility(View.GONE);
            mBaseListView.setVisibility(View.VISIBLE);
            enableToolbarLeftButton(true);
            setLeftTileText();
            setmNextAlarmView();
        } else {
            playToolbarRightTorus();
            mAlarmNoneLayout.setVisibility(View.VISIBLE);
            mAlarmNone.setText(getString(R.string.no_alarm_tip));
            mEditStatus = false;
            enableToolbarLeftButton(false);
            setToolbarLeftButton(R.string.edit, 0);
        }
    }

    /**
     * With no friend, the plain tab title and the unpressed add icon are shown. Otherwise the
     * title is formatted with the selected friend's name.
     */
    private void setCenterTitleText(){
        if(mFriendList == null || mFriendList.size() == 0) {
            setToolbarTitle(R.string.tab_alarm);
            setToolbarRightButton(R.string.add,R.drawable.button_nav_add_unpress);
            return;
        }
        setToolbarRightButton(R.string.add,R.drawable.xlj_selector_add_btn);
        setToolbarTitle(String.format(getString(R.string.user_alarm),mFriendList.get(position).getName()));
    }

    /**
     * Linear search with equals for the alarm manager's current alarm. Example: in [A, B, C] with
     * current B the result is 1. When there is no current alarm or no match, the result is -1.
     */
    int getNextAlarmPosition(List<BoxAlarm> boxAlarmList) {
        int ret = -1;
        BoxAlarm currentAlarm = mFriendList.get(position).getAlarmManager().getCurrAlarm();
        if (currentAlarm != null) {
            final int size = boxAlarmList.size();
            for (int i = 0; i < size; i++) {
                BoxAlarm alarm = boxAlarmList.get(i);
                if (currentAlarm.equals(alarm)) {
                    ret = i;
                    break;
                }
            }
        }

        return ret;
    }

    /**
     * Called through ShadowTransformer when a friend card becomes current. Alarms are loaded
     * before the title is set, so the toolbar matches the new friend.
     */
    @Override
    public void onPageSelected(int position) {
        this.position = position;
        getFriendAlarmList();
        updateTitleBarAndBackground();
        setCenterTitleText();
    }

    /**
     * An alarm change from elsewhere leaves edit mode and shows the friend's updated alarms.
     */
    @Subscribe
    public void onAlarmChange(AlarmChangeEvent event) {
        mEditStatus = false;
        setToolbarLeftButton(R.string.edit, 0);
        updateAlarmList();
        updateTitleBarAndBackground();
    }

    /**
     * Only redraws the rows that are already shown; the snapshot is not reloaded.
     */
    @Subscribe
    public void onAlarm(AlarmNotifyEvent event) {
        if (mAdapter != null) {
            mAdapter.notifyDataSetChanged();
        }
    }

    /**
     * If the friend has no cached alarms, the list's refresh indicator is started. Otherwise
     * settings are downloaded along with the cached version. In both cases the cached alarms are
     * shown right away, and a download reply refreshes them later through
     * handleDownloadMemoBoxRsp.
     */
    private void getFriendAlarmList () {
        if(mFriendList == null || mFriendList.size() == 0) {
            return;
        }
        if(mFriendList.get(position).getAlarmManager().getBoxAlarmList().size() == 0) {
            mBaseListView.startRefresh();
        } else {
            // download uid's memobox setting
            BaseApplication.mQQCore.mBusinessManager.downloadMemoSetting(BaseApplication.mQQCore.mAccountManager.getSign(),
                    mFriendList.get(position).uid, mFriendList.get(position).getAlarmManager().getVersion());
        }
        updateAlarmList();
        updateTitleBarAndBackground();
    }

    /**
     * Rows map one-to-one to mBoxAlarmList. The uid set last is passed to every row with the
     * FRIEND_ALARM type.
     */
    class MyAlarmAdapter extends BaseAdapter {
        private long uid;

        public void setUid(long uid) {
            this.uid = uid;
        }

        @Override
        public int getCount() {
            return mBoxAlarmList.size();
        }

        @Override
        public Object getItem(int position) {
            Assertion.Assert(position >= 0, "postion error");
            return mBoxAlarmList.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The row index doubles as the id, so ids shift when the list is reloaded.
            return position;
        }

        @Override
        public View getView(int position, View v, ViewGroup parent) {
            AlarmMainItemView item;
            // A recycled view keeps the click listener it got when created, so the listener is
            // only attached to new views.
            if (v == null) {
                item = new AlarmMainItemView(getActivity());
                item.setTakenListerner(mItemClickListener);
            } else {
                item = (AlarmMainItemView) v;
            }
            item.setAlarmType(AlarmMainItemView.FRIEND_ALARM, uid);
            BoxAlarm alarm = mBoxAlarmList.get(position);
            item.update(alarm, mEditStatus);

            // Remembers the row view drawn at mNextAlarmPos. A recycled view can be drawn again
            // for another position later.
            if (position == mNextAlarmPos) {
                mNextAlarmView = item;
            }
            return item;
        }
    }
}
