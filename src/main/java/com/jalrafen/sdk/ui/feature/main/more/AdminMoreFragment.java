/*
 * Drives the admin "more" tab: a list view whose header holds the profile card, the settings and
 * add-box entries, and a list of supervised boxes and friends. Each time the tab is shown,
 * fetchData reads the account and supervise managers and fills the header either with guest
 * placeholders or with the user's name, contact line, avatar and supervise list. A message
 * observer, registered together with the event bus, rebuilds the list when a friend-list reply
 * arrives and reloads supervise and friend data after a delete; bus events only refresh the unread
 * marker. Header clicks and list rows open account, settings, add-box and per-entry screens.
 */
package com.jalrafen.sdk.ui.feature.main.more;

import android.content.Intent;
import android.database.DataSetObserver;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.squareup.otto.Subscribe;
import com.jalrafen.protocol.base.JalrafenMessageCommon;
import com.jalrafen.sdk.R;
import com.jalrafen.sdk.core.app.BaseApplication;
import com.jalrafen.sdk.core.app.QQCore;
import com.jalrafen.sdk.core.constants.AnaliticsEvents;
import com.jalrafen.sdk.core.constants.AppConstants;
import com.jalrafen.sdk.core.constants.Constants;
import com.jalrafen.sdk.core.constants.SDKSetting;
import com.jalrafen.sdk.core.sdk.utils.LogUtils;
import com.jalrafen.sdk.memobox.bledevice.IConnectAllCallback;
import com.jalrafen.sdk.support.data.db.basedata.Entity;
import com.jalrafen.sdk.support.data.db.struct.FriendInfoEntity;
import com.jalrafen.sdk.support.data.db.struct.SuperviseMemoBoxEntity;
import com.jalrafen.sdk.support.data.db.struct.UserInfoEntity;
import com.jalrafen.sdk.support.eventbus.EventBus;
import com.jalrafen.sdk.support.eventbus.event.AddFriendEvent;
import com.jalrafen.sdk.support.eventbus.event.RefillNotifyEvent;
import com.jalrafen.sdk.support.eventbus.event.UserPrivateDataUpdateEvent;
import com.jalrafen.sdk.support.msgobserver.business.observer.CommonsObserver;
import com.jalrafen.sdk.support.msgobserver.business.observer.SUIObserver;
import com.jalrafen.sdk.support.msgobserver.business.observer.UIMessage;
import com.jalrafen.sdk.ui.base.BaseFragment;
import com.jalrafen.sdk.ui.feature.account.AccountActivity;
import com.jalrafen.sdk.ui.feature.friends.FamilySettingActivity;
import com.jalrafen.sdk.ui.feature.main.MainActivity;
import com.jalrafen.sdk.ui.feature.message.MessageActivity;
import com.jalrafen.sdk.ui.feature.setting.SettingActivity;
import com.jalrafen.sdk.ui.feature.supervise.SetSuperviseDataActivity;
import com.jalrafen.sdk.ui.feature.supervise.SuperviseUnavailableActivity;
import com.jalrafen.sdk.ui.feature.supervise.add.AddSuperviseMemoBoxActivity;
import com.jalrafen.sdk.ui.feature.supervise.add.WatiAcceptGPRSActivity;
import com.jalrafen.sdk.ui.widget.CircleImageView;
import com.jalrafen.sdk.ui.widget.SettingItem;
import com.jalrafen.sdk.ui.widget.SuperviseListView;
import com.jalrafen.sdk.ui.widget.waterdroplistview.view.WaterDropListView;
import com.jalrafen.sdk.utils.common.widget.AnimationCommon;
import com.jalrafen.sdk.utils.tools.BitmapUtils;
import com.jalrafen.sdk.utils.tools.FileUtils;
import com.jalrafen.sdk.utils.tools.MD5Generator;
import com.jalrafen.sdk.utils.tools.StringUtils;

import java.io.File;
import java.util.ArrayList;

public class AdminMoreFragment extends BaseFragment implements SuperviseListView.OnItemClickLisenter {

    /**
     * The tag is taken from BaseFragment, so log lines written here carry the base fragment's
     * simple name rather than this class's.
     */
    private final static String TAG=BaseFragment.class.getSimpleName();
    private View main_tab_setting__addbox_anim;
    private SettingItem mMoreMemoboxAdd;
    private SuperviseListView supervise_listview;
    /**
     * Single list backing supervise_listview; fetchData and the observer both clear and refill
     * this same instance, then hand it to setListData again before notifying.
     */
    private ArrayList<Entity> listData = new ArrayList<>();
    /**
     * Static, so it is shared by every instance of this fragment; it starts true, and the first
     * signed-in fetchData sets it to false whatever the list size, so setting it back to true
     * re-arms the add-box animation.
     */
    public static boolean isIdentityChanged = true;
    private CircleImageView mAvatar;
    TextView nickNameView;
    TextView emailView;
    TextView avatarText;
    private WaterDropListView main_tab_setting_droplist;

    @Override
    protected int setLayoutInflaterID() {
        return R.layout.main_tab_setting;
    }

    @Override
    protected void initView(View rootView) {
        setToolbarLeftButtonVisibility(View.INVISIBLE);
        setToolbarTitle(R.string.tab_more);

        main_tab_setting_droplist =  (WaterDropListView) rootView.findViewById(R.id.main_tab_setting_droplist);
        // The inflated layout_admin_more is added with a null parent as a header, so it scrolls as
        // part of the list instead of sitting above it.
        main_tab_setting_droplist.addHeaderView(LayoutInflater.from(getActivity()).inflate(R.layout.layout_admin_more, null));
        // The adapter is set after addHeaderView, so the list wraps it together with the header;
        // its one placeholder row is what follows the header.
        main_tab_setting_droplist.setAdapter(mListAdapter);
        main_tab_setting_droplist.setFooterDividersEnabled(false);
        main_tab_setting_droplist.setPullLoadEnable(false);
        main_tab_setting_droplist.setPullRefreshEnable(false);
        main_tab_setting_droplist.setWaterDropListViewListener(new WaterDropListView.IWaterDropListViewListener() {
            @Override
            public void onRefresh() {
                // Both loading states are ended at once, then every device is asked to reconnect;
                // the completion callback is empty, so nothing on this screen changes when
                // reconnection finishes.
                main_tab_setting_droplist.stopRefresh();
                main_tab_setting_droplist.stopLoadMore();
                BaseApplication.mQQCore.mMemoBoxDeviceManager.connectAllDevice(new IConnectAllCallback() {
                    @Override
                    public void onConnectAllFinished() {
                    }
                });
            }

            @Override
            public void onLoadMore() {
            }
        });

        mAvatar = (CircleImageView) rootView.findViewById(R.id.avatar);
        nickNameView = (TextView) rootView.findViewById(R.id.nickname);
        emailView = (TextView) rootView.findViewById(R.id.email);
        avatarText = (TextView)rootView.findViewById(R.id.avatar_text);

        rootView.findViewById(R.id.profile_layout).setOnClickListener(this);
        rootView.findViewById(R.id.more_setting).setOnClickListener(this);
        mMoreMemoboxAdd = (SettingItem) rootView.findViewById(R.id.more_memoboxadd);
        mMoreMemoboxAdd.setOnClickListener(this);
        supervise_listview = (SuperviseListView) rootView.findViewById(R.id.supervise_listview);
        main_tab_setting__addbox_anim = rootView.findViewById(R.id.main_tab_setting__addbox_anim);
        supervise_listview.setOnItemClickLisenter(this);
        // The list starts empty here; entries arrive only when showFragment calls fetchData or the
        // friend-list reply reaches the observer.
        supervise_listview.setListData(listData);
        supervise_listview.notifyDataChanged();
    }

    @Override
    protected void initData() {

    }

    /**
     * Plays the hint animation on the add-box view; hideFragment sets that view to GONE when the
     * tab is left.
     */
    public void showAddBoxAnim(){
        AnimationCommon.showWinky(getActivity(),main_tab_setting__addbox_anim);
    }

    /**
     * Guest placeholders; the toolbar message button always gets the icon without the unread dot,
     * because the guest branch of fetchData never calls checkUnreadItems.
     */
    private void setLoginOutView() {
        nickNameView.setText(R.string.activity_main_more__gaust_nick);
        emailView.setText(R.string.activity_main_more__gaust_mail);
        mAvatar.setImageResource(R.drawable.ic_more__portrait_nologin);
        setToolbarRightButton(R.string.message, R.drawable.more_icon_message);
    }

    /**
     * The user record is read before the guest check but is only used in the signed-in branch,
     * which ends by refreshing the unread marker.
     */
    private void fetchData() {
        UserInfoEntity user = BaseApplication.mQQCore.mMemoBoxAccountManager.getUserInfo();
        if(QQCore.isGuestMode()){
            listData.clear();
            supervise_listview.setListData(listData);
            supervise_listview.notifyDataChanged();
            avatarText.setText("");
            setLoginOutView();
        }else{
            listData.clear();
            listData.addAll(BaseApplication.mQQCore.mMemoBoxSuperviseManager.getSuperviseListData());
            supervise_listview.setListData(listData);
            supervise_listview.notifyDataChanged();
            //身份切换后首次显示且列表为空时，才运行动画
            if(isIdentityChanged && listData.size() == 0){
                showAddBoxAnim();
            }
            isIdentityChanged = false;
            nickNameView.setText(user.nick_name);
            //隐私管理
            if(SDKSetting.IS_CHINA_VERSION){
                // The numeric healthid is turned into a string by concatenation with an empty
                // string and formatted into text_format_more__minor; other builds show the email
                // instead.
                emailView.setText(getString(R.string.text_format_more__minor, "" + user.healthid));
            }else{
                emailView.setText(user.email);
            }
            // The cached avatar path is built from the hex form of head_portrait_md5. If the file
            // exists and decodes it is shown with the initials cleared; if it exists but fails to
            // decode it is deleted and the default is shown; if it is missing the default is shown
            // and a download is requested.
            if(!StringUtils.isEmpty(user.head_portrait_md5)) {
                File file = new File(FileUtils.getOutImageFilePath(MD5Generator.byteToHexString(user.head_portrait_md5)));
                if(file.exists()){
                    avatarText.setText("");
                    Bitmap avatarBitmap = BitmapUtils.secureDecodeFile(FileUtils.getOutImageFilePath(MD5Generator.byteToHexString(user.head_portrait_md5)));
                    if(avatarBitmap != null){
                        mAvatar.setImageBitmap(avatarBitmap);
                    }else {
                        // Removing the undecodable file sends a later fetch into the missing-file
                        // branch, which requests the portrait again.
                        file.delete();
                        showDefaultAvatar(user);
                    }
                }else {
                    showDefaultAvatar(user);
                    //先显示默认头像，再调用网络请求
                    BaseApplication.mQQCore.mMemoBoxResourceManager.tryGetUserHeadPortrait(BaseApplication.mQQCore.mMemoBoxAccountManager.getUserInfo());
                }
            }else{
                //没自定义头像，直接显示默认头像
                showDefaultAvatar(user);
            }
            checkUnreadItems();
        }
    }

    @Override
    public void showFragment() {
        fetchData();
    }

    /**
     * Guarded for null so that hiding before initView has bound the view does nothing instead of
     * throwing.
     */
    @Override
    protected void hideFragment() {
        if(main_tab_setting__addbox_anim != null){
            main_tab_setting__addbox_anim.setVisibility(View.GONE);
        }
    }

    @Override
    protected void registerObserver() {
        super.registerObserver();
        // Both registrations share one try block: if the observer registration throws, the bus
        // registration is skipped and the exception is only printed; unRegisterObserver mirrors
        // this order.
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

    /**
     * Updates may arrive off the UI thread, so list work is posted through runOnUiThread, and the
     * update is dropped when the fragment has no activity.
     */
    private SUIObserver mSUIObserver = new CommonsObserver() {
        @Override
        public void onUpdate(final int code, final UIMessage msg) {
            super.onUpdate(code, msg);
            LogUtils.i(TAG, String.format("onUpdate: cmd %d ret %d", msg.mCmdCode, code));
            if(null == getActivity()) return;
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Failed download-record-log replies are ignored. A friend-list reply rebuilds
                    // the list from the supervise manager without checking its result code; a
                    // delete reply reloads local supervise data and requests the remote friend
                    // list.
                    if(msg.code !=0 && msg.mCmdCode ==JalrafenMessageCommon.Command.TN_CMD_DOWNLOAD_RECORD_LOG){
                        return;
                    }else {
                        switch (msg.mCmdCode) {
                            case JalrafenMessageCommon.Command.TN_CMD_GET_FRIEND_LIST:
                                listData.clear();
                                listData.addAll(BaseApplication.mQQCore.mMemoBoxSuperviseManager.getSuperviseListData());
                                supervise_listview.setListData(listData);
                                supervise_listview.notifyDataChanged();
                                break;
                            case JalrafenMessageCommon.Command.TN_CMD_DEL_FRIEND:
                                BaseApplication.mQQCore.mMemoBoxSuperviseManager.loadLocalSupervise();
                                BaseApplication.mQQCore.mMemoBoxFriendManager.loadRemoteFriend();
                                break;
                            default:
                                break;
                        }
                    }
                }
            });
        }
    };

    /**
     * Supplies exactly one empty, disabled TextView row below the header; the observer hooks are
     * no-ops because this data never changes, and isEnabled returning false keeps the row from
     * being clicked.
     */
    ListAdapter mListAdapter=new ListAdapter() {
        @Override
        public void registerDataSetObserver(DataSetObserver observer) {

        }

        @Override
        public void unregisterDataSetObserver(DataSetObserver observer) {

        }

        @Override
        public int getCount() {
            return 1;
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public boolean hasStableIds() {
            return false;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            TextView textView=new TextView(getActivity());
            return textView;
        }

        @Override
        public int getItemViewType(int position) {
            return 1;
        }

        @Override
        public int getViewTypeCount() {
            return 1;
        }

        @Override
        public boolean isEmpty() {
            return false;
        }

        @Override
        public boolean areAllItemsEnabled() {
            return false;
        }

        @Override
        public boolean isEnabled(int position) {
            return false;
        }
    };

    @Override
    public void onRightBtnClicked() {
        // Records the message click with a Reddot value of 1 when unread messages exist and 0
        // otherwise, then opens the message screen.
        if(BaseApplication.mQQCore.mMemoBoxMessageManager.hasUnreadMessage()){
            AnaliticsEvents.trackEvent(AnaliticsEvents.CLICK_MESSAGE,"Reddot",1);
        }else{
            AnaliticsEvents.trackEvent(AnaliticsEvents.CLICK_MESSAGE,"Reddot",0);
        }
        Intent intent = new Intent(getActivity(), MessageActivity.class);
        startActivity(intent);
    }

    /**
     * Sets the toolbar icon with or without the dot and mirrors that state on MainActivity's
     * mMorePoint; if the host is not a MainActivity or is gone, the exception is swallowed after
     * the toolbar has already been updated.
     */
    public void checkUnreadItems(){
        try {
            boolean isShowMoreTabPoint = false;
            if (BaseApplication.mQQCore.mMemoBoxMessageManager.hasUnreadMessage()) {
                setToolbarRightButton(R.string.message, R.drawable.more_icon_message_point);
                isShowMoreTabPoint = true;
            } else {
                setToolbarRightButton(R.string.message, R.drawable.more_icon_message);
            }
            ((MainActivity)getActivity()).mMorePoint.setVisibility(isShowMoreTabPoint ? View.VISIBLE :View.GONE);
        } catch (Exception e) { }
    }

    /**
     * The three bus subscriptions ignore their event contents and only re-run checkUnreadItems.
     */
    @Subscribe
    public void onAddFriend(AddFriendEvent event){
        checkUnreadItems();
    }

    @Subscribe
    public void onRefill(RefillNotifyEvent event) {
        checkUnreadItems();
    }

    @Subscribe
    public void onUserPrivateDateUpdate(UserPrivateDataUpdateEvent event){
        checkUnreadItems();
    }

    /**
     * The circle colour comes from the current uid, so it stays the same across showings, and the
     * text from getStringSX of the nick name is drawn over it.
     */
    private void showDefaultAvatar(UserInfoEntity user) {
        int color = Constants.getDefaultAvatarColor(BaseApplication.mQQCore.mAccountManager.getUid());
        mAvatar.setImageBitmap(BitmapUtils.getColorBitmap(color));
        avatarText.setText(StringUtils.getStringSX(user.nick_name));
    }

    /**
     * Add-box and profile proceed only when isGuestModeToLogin returns false; settings opens for
     * guests too.
     */
    @Override
    public void onDebounceClick(View v) {
        int id = v.getId();
        if (id == R.id.more_memoboxadd) {
            if (!QQCore.isGuestModeToLogin(this)) {
                AnaliticsEvents.trackEvent(AnaliticsEvents.CLICK_CLADDSUPERVISEE);
                startActivity(new Intent(getActivity(), AddSuperviseMemoBoxActivity.class));
            }
        } else if (id == R.id.profile_layout) {
            if (!QQCore.isGuestModeToLogin(this)) {
                AnaliticsEvents.trackEvent(AnaliticsEvents.CLICK_ACCOUNT);
                Intent intent = new Intent(getActivity(), AccountActivity.class);
                startActivity(intent);
            }
        } else if (id == R.id.more_setting) {
            Intent intent = new Intent(getActivity(), SettingActivity.class);
            startActivity(intent);
        }
    }

    @Override
    public void onItemClick(Entity entity) {
        if (entity instanceof SuperviseMemoBoxEntity) {
            SuperviseMemoBoxEntity superviseMemoBoxEntity = (SuperviseMemoBoxEntity) entity;
            switch (superviseMemoBoxEntity.getType()) {
                case AppConstants.Supervise.TYPE_GPRS_WAITING:
                    Intent intent = new Intent(getActivity(), WatiAcceptGPRSActivity.class);
                    intent.putExtra("serial_num", superviseMemoBoxEntity.getID());
                    startActivity(intent);
                    break;
                default:
                    break;
            }
        } else if (entity instanceof FriendInfoEntity) {
            FriendInfoEntity friendInfoEntity = (FriendInfoEntity) entity;
            if (friendInfoEntity.isVirtualAccount()) {
                if ((friendInfoEntity.supervised_status) == AppConstants.Supervise.SS_SUPERVISED_BUT_UNAVAILABLE) {
                    Intent intent = new Intent(getActivity(), SuperviseUnavailableActivity.class);
                    intent.putExtra("memobox_id", friendInfoEntity.getVirtualAccountid());
                    startActivity(intent);
                } else{
                    if (StringUtils.isEmpty(friendInfoEntity.tag_name)) {
                        Intent intent = new Intent(getActivity(), SetSuperviseDataActivity.class);
                        intent.putExtra("uid",friendInfoEntity.uid);
                        startActivity(intent);
                    } else {
                        Intent intent = new Intent(getActivity(), FamilySettingActivity.class);
                        intent.putExtra("friend", friendInfoEntity.uid);
                        intent.putExtra("setting_type",AppConstants.Supervise.SUPERVISE_SETTING);
                        startActivity(intent);
                    }
                }
            } else  {
                Intent intent = new Intent(getActivity(), FamilySettingActivity.class);
                intent.putExtra("friend", friendInfoEntity.uid);
                intent.putExtra("setting_type",AppConstants.Supervise.SUPERVISE_SETTING);
                startActivity(intent);
            }
        }
    }
}
