/*
 * Builds and holds the SDK's managers and runs each login, guest, verify, logout and destroy
 * sequence. The constructor creates every manager, logs the device id, and schedules push-manager
 * setup on the UI thread. It also configures ImageLoader on a worker thread. Every login path goes
 * through loadAccount, which opens the account's database and loads account data, then through
 * loadLocalDataStep1 and loadLocalDataStep2; Step2 moves most of its work onto the file thread.
 * The isInit flag makes non-guest initialization run once until onLogout clears it, and onLogout
 * resets the managers before closing the account's database.
 */
package com.jalrafen.sdk.core.app;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.nostra13.universalimageloader.cache.disc.impl.UnlimitedDiskCache;
import com.nostra13.universalimageloader.cache.disc.naming.FileNameGenerator;
import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;
import com.nostra13.universalimageloader.cache.memory.impl.LruMemoryCache;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;
import com.jalrafen.protocol.memobox.MemoBox;
import com.jalrafen.sdk.core.constants.BundleKeys;
import com.jalrafen.sdk.core.constants.SDKSetting;
import com.jalrafen.sdk.core.sdk.utils.LogUtils;
import com.jalrafen.sdk.core.sdk.utils.LoginUtils;
import com.jalrafen.sdk.memobox.MarketManager;
import com.jalrafen.sdk.memobox.MemoBoxAccountManager;
import com.jalrafen.sdk.memobox.MemoBoxAlarmManager;
import com.jalrafen.sdk.memobox.MemoBoxCommon;
import com.jalrafen.sdk.memobox.MemoBoxFriendManager;
import com.jalrafen.sdk.memobox.MemoBoxGSMRecordManager;
import com.jalrafen.sdk.memobox.MemoBoxMapsLocationManager;
import com.jalrafen.sdk.memobox.MemoBoxMessageManager;
import com.jalrafen.sdk.memobox.MemoBoxPushManager;
import com.jalrafen.sdk.memobox.MemoBoxRecordManager;
import com.jalrafen.sdk.memobox.MemoBoxResourceManager;
import com.jalrafen.sdk.memobox.MemoBoxSuperviseAlarmManager;
import com.jalrafen.sdk.memobox.MemoBoxSuperviseManager;
import com.jalrafen.sdk.memobox.RefillReminderManager;
import com.jalrafen.sdk.memobox.bledevice.MemoBoxDeviceManager;
import com.jalrafen.sdk.support.data.db.DBDataController;
import com.jalrafen.sdk.support.data.db.struct.MemoBoxLocalConfig;
import com.jalrafen.sdk.support.data.db.struct.UserInfoEntity;
import com.jalrafen.sdk.support.eventbus.EventBus;
import com.jalrafen.sdk.support.eventbus.event.OnLoadAccountEvent;
import com.jalrafen.sdk.support.msgobserver.BusinessManager;
import com.jalrafen.sdk.support.msgobserver.SUIObserverManager;
import com.jalrafen.sdk.support.msgobserver.UIHandlerManager;
import com.jalrafen.sdk.support.service.MessageService;
import com.jalrafen.sdk.ui.base.BaseFragment;
import com.jalrafen.sdk.utils.common.sensor.BluetoothUtils;
import com.jalrafen.sdk.utils.tools.AppInfoUtils;
import com.jalrafen.sdk.utils.tools.BootReceiver;
import com.jalrafen.sdk.utils.tools.DeviceUtils;
import com.jalrafen.sdk.utils.tools.FileUtils;
import com.jalrafen.sdk.utils.tools.HandlerUtils;
import com.jalrafen.sdk.utils.tools.ThreadManager;

import java.io.File;

/**
 * SDK核心类,SDK有且只能有一个QQCore实例
 */
public class QQCore {
    private static final String TAG = QQCore.class.getSimpleName();

    /**
     * Kept for the background tasks below, which start and stop MessageService and check whether
     * the app is in the foreground.
     */
    private Context mContext = null;

    /**
     * SDK初始化完成标志
     */
    private boolean isInit = false;

    // 各种管理器
    public SUIObserverManager mObserverManger = null;
    /**
     * Public and assigned in the constructor; the static helpers and other code reach them through
     * BaseApplication.mQQCore.
     */
    public UIHandlerManager mUIHandlerManager = null;
    public BusinessManager mBusinessManager = null;
    public DBDataController mDBDataController = null;
    public AccountManager mAccountManager = null;
    public MemoBoxAlarmManager mMemoBoxAlarmManager = null;
    public MemoBoxRecordManager mMemoBoxRecordManager = null;
    public MemoBoxFriendManager mMemoBoxFriendManager = null;
    public MemoBoxMessageManager mMemoBoxMessageManager = null;
    public MemoBoxAccountManager mMemoBoxAccountManager = null;
    public MemoBoxResourceManager mMemoBoxResourceManager = null;
    public MemoBoxMapsLocationManager mMemoBoxMapsLocationManager = null;
    public RefillReminderManager mRefillReminderManager = null;
    public MarketManager mMarketManager = null;
    public MemoBoxSuperviseManager mMemoBoxSuperviseManager = null;
    public MemoBoxGSMRecordManager mMemoBoxGSMRecordManager = null;
    public MemoBoxSuperviseAlarmManager mMemoBoxSuperviseAlarmManager = null;
    public MemoBoxDeviceManager mMemoBoxDeviceManager = null;

    /**
     *  --- Android设备的唯一ID ---
     */
    public String mDeviceId = null;

    /**
     * Managers are created here but load no account data; that waits for a login or verify call,
     * which must come after the database is opened by loadAccount.
     */
    public QQCore(Context ctx) {
        mContext = ctx;
        mDeviceId = DeviceUtils.getUniqueDeviceId(ctx);
        
        LogUtils.i(TAG, "mDeviceId=================" + mDeviceId);
        // 初始化观察者管理器
        mObserverManger = new SUIObserverManager(ctx);

        // 初始化Hanlder的管理器
        mUIHandlerManager = new UIHandlerManager(ctx);

        // 初始化后台业务管理器
        mBusinessManager = new BusinessManager(ctx);

        // 初始化数据存储管理对象
        mDBDataController = new DBDataController();

        // 初始化账户信息管理器
        mAccountManager = new AccountManager();

        // 初始化MemoBox的一系列管理器
        mMemoBoxDeviceManager = new MemoBoxDeviceManager();

        mMemoBoxAlarmManager = new MemoBoxAlarmManager(ctx);

        mMemoBoxRecordManager = new MemoBoxRecordManager();

        mMemoBoxMessageManager = new MemoBoxMessageManager(ctx);

        mMemoBoxAccountManager = new MemoBoxAccountManager();

        mMemoBoxResourceManager = new MemoBoxResourceManager(ctx);

        mMarketManager = new MarketManager(ctx);

        mMemoBoxFriendManager = new MemoBoxFriendManager();

        mMemoBoxMapsLocationManager = new MemoBoxMapsLocationManager(ctx);

        mRefillReminderManager = new RefillReminderManager(ctx);

        mMemoBoxSuperviseManager = new MemoBoxSuperviseManager();

        mMemoBoxGSMRecordManager = new MemoBoxGSMRecordManager();

        mMemoBoxSuperviseAlarmManager = new MemoBoxSuperviseAlarmManager();

        LogUtils.i(TAG, "android version support ble " + BluetoothUtils.isSupportBle());

        // Scheduled through HandlerUtils.runUITask with a 500 argument, after every manager above
        // exists; the push manager is marked initialized before it sends everything to the
        // service.
        HandlerUtils.runUITask(new Runnable() {
            @Override
            public void run() {
                MemoBoxPushManager.getInstance().setBaseApplicationIsInit(true);
                MemoBoxPushManager.getInstance().sendAllToService();
            }
        }, 500);

        // 初始化ImageLoader
        ThreadManager.executeOnSubThread(new Runnable() {
            @Override
            public void run() {
                initImageLoader(mContext);
            }
        });
    }

    /**
     * 登录成功后，首先要调用的方法
     */
    public void onLoginSuccessStep1(String account) {
        // 如果已经初始化，则不需要再初始化
        if (isInit) {
            // 已经初始化了
            return;
        }

        // The flag is set before loading, so a second call returns at the check above; loadAccount
        // comes first because it opens the account database and sets the account before the alarm
        // loads.
        isInit = true;
        loadAccount(account);
        // load alarm to UI
        mMemoBoxAlarmManager.loadRemote();
        loadLocalDataStep1();
    }

    /**
     * Does no isInit check; it updates login state, then starts the remote friend load, the local
     * Step2 load, and the remote record and refill loads.
     */
    public void onLoginSuccessStep2() {

        // 更新账号登录信息
        mAccountManager.onLoginSuccess();
        // load wxmemo linkmen
        mMemoBoxFriendManager.loadRemoteFriend();
        loadLocalDataStep2();
        mMemoBoxRecordManager.loadRemoteNewer();
        mRefillReminderManager.loadRemote();
    }

    /**
     * 访客登录成功
     */
    public void guestLoginSuccess() {
        /** 创建游客身份userinfo */
        UserInfoEntity user = new UserInfoEntity();
        // Fixed profile values for the guest identity, saved to the userinfo table through
        // doUpdateUserInfo below.
        user.email = "";
        user.tel = "";
        user.nick_name = "游客昵称";
        user.head_portrait_format = "jpg";
        user.register_time = 1458621451;
        /** 账户相关操作。1,保存sign,uid,账户，用来识别游客 */
        BaseApplication.mQQCore.mAccountManager.setSign("1");
        BaseApplication.mQQCore.mAccountManager.setUid(1L);
        BaseApplication.mQQCore.mAccountManager.setAccount(String.format("%x", 1L));
        BaseApplication.mQQCore.mAccountManager.save();
        /** 打开数据库 */
        BaseApplication.mQQCore.openDB(BaseApplication.mQQCore.mAccountManager.getAccount());

        /** 更新userinfo,保存到userinfo表中 */
        BaseApplication.mQQCore.mMemoBoxAccountManager.doUpdateUserInfo(user);
        // Unlike onLoginSuccessStep1, isInit is not set here and no remote loads are started;
        // loadAccount opens the same database again and then reads the account data.
        loadAccount(BaseApplication.mQQCore.mAccountManager.getAccount());

        loadLocalDataStep1();
        mAccountManager.onLoginSuccess();
        loadLocalDataStep2();

    }

    /**
     * 判断是否是游客身份
     *
     * @return
     */
    public static boolean isGuestMode() {

        // Static, so BaseApplication.mQQCore must already be assigned when this is called.
        return BaseApplication.mQQCore.mAccountManager.isGuest();
    }

    /**
     * 判断是否是第三方账号登录
     */
    public static boolean isSnsLogged() {
        UserInfoEntity accountInfo = BaseApplication.mQQCore.mMemoBoxAccountManager.getUserInfo();
        // Only login_type 3 or 4 counts as a third-party login; null user info gives false.
        if (accountInfo != null && (accountInfo.login_type == 4 || accountInfo.login_type == 3)) {
            return true;
        }
        return false;
    }

    /***
     * 判断是否是游客，如果是游客就启动登录Activity
     *
     * @return true:游客 false:非游客
     */
    public static boolean isGuestModeToLogin(BaseFragment fragment) {
        // Delegates with the fragment's host activity.
        return isGuestModeToLogin(fragment.getActivity());
    }

    /***
     * 判断是否是游客，如果是游客就启动登录Activity
     *
     * @return true:游客 false:非游客
     */
    public static boolean isGuestModeToLogin(Activity activity) {

        // For a guest, the login screen is started with the prompt flag set. If LoginUtils returns
        // no intent, nothing is started but true is still returned.
        boolean isGuestMode = QQCore.isGuestMode();
        if (isGuestMode) {
            Intent intent = LoginUtils.getLoginIntent(activity);
            if (intent == null) {
                return isGuestMode;
            }

            intent.putExtra(BundleKeys.SPLASH_VIEW_PAGER_ACTIVITY__IS_GUEST_LOGIN_PROMPT, true);

            activity.startActivity(intent);
        }
        return isGuestMode;
    }

    /**
     * In guest mode the isInit check is skipped, so each call reloads. A non-guest account loads
     * once until onLogout clears isInit.
     */
    public void onVerifySuccess(String account) {
        if (!isGuestMode()) {
            // 如果已经初始化，则不需要再初始化
            if (isInit) {
                // 已经初始化了
                return;
            }
            isInit = true;
        }
        LogUtils.e(TAG, "_onVerifySuccess");
        // 更新账号验证信息
        mAccountManager.onVerifySuccess();
        loadAccount(account);

        loadLocalDataStep1();
        // File相关
        ThreadManager.getFileThreadHandler().post(new Runnable() {
            @Override
            public void run() {
                loadLocalDataStep2();
            }
        });
    }

    /**
     * --- 登录或者验证成功，读取账户信息 ---
     */
    private void loadAccount(String account) {
        // 帐号表
        openDB(account);

        // openDB runs before setAccount, and the uid read below comes from AccountManager after
        // this point.
        mAccountManager.setAccount(account);
        // 读取账户信息
        mMemoBoxAccountManager.loadLocal();
        // The event is posted only after the local account info has been loaded, so listeners can
        // read it.
        EventBus.defaultBus().post(new OnLoadAccountEvent(account));

        MemoBoxLocalConfig memoBoxLocalConfig = null;
        memoBoxLocalConfig = BaseApplication.mQQCore.mDBDataController.getMemoBoxInfo(mAccountManager
                .getUid());
        // With no stored config for this uid, a row is created with local_alarm_version 0 and
        // saved, so MemoBoxCommon is always given a non-null config.
        if (memoBoxLocalConfig == null) {
            memoBoxLocalConfig = new MemoBoxLocalConfig();
            memoBoxLocalConfig.local_alarm_version = 0;
            memoBoxLocalConfig.uid = mAccountManager.getUid();
            memoBoxLocalConfig.saveToDB();
        }
        MemoBoxCommon.setBoxConfig(memoBoxLocalConfig);
    }

    /**
     * Device data is loaded before alarms.
     */
    private void loadLocalDataStep1() {

        mMemoBoxDeviceManager.loadLocal();

        mMemoBoxAlarmManager.loadLocal();

    }

    /**
     * --- 登录成功后，读取账户的本地信息Step2 ---
     */
    private void loadLocalDataStep2() {

        // 读取本地的服药记录
        mMemoBoxRecordManager.loadLocal();

        // MessageService is started only when the app is in the foreground. isLoadLocalData is set
        // before all alarms are restarted.
        ThreadManager.getFileThreadHandler().post(new Runnable() {
            @Override
            public void run() {
                if (AppInfoUtils.isAppRunningForeground(mContext)) {
                    MessageService.startMessageService(mContext);
                }
                LogUtils.e(TAG, "BaseApplication.isBoot=" + BootReceiver.isBoot);

                BaseApplication.isLoadLocalData = true;

                // 重新设置所有的Alarm
                mMemoBoxAlarmManager.restartAllAlarm();

                // The supervise, friend, map and refill loads run only when SDKSetting.IS_MEMO_APP
                // is true; messages load either way.
                if (SDKSetting.IS_MEMO_APP) {
                    // 从本地读取Supervise列表
                    mMemoBoxSuperviseManager.loadLocalSupervise();
                    // 从本地读取好友信息
                    mMemoBoxFriendManager.loadLocalFriend();
                    // 读取好友分享记录
                    mMemoBoxFriendManager.loadLocalRecord();
                    // 从服务器更新好友列表
                    if (!QQCore.isGuestMode()) {
                        // Guests have local friends only; the remote refresh is skipped for them.
                        BaseApplication.mQQCore.mMemoBoxFriendManager.loadRemoteFriend();
                    }
                    // 初始化地图
                    mMemoBoxMapsLocationManager.load();
                    // 镁细胞提醒
                    mRefillReminderManager.load();
                }
                mMemoBoxMessageManager.load();

            }
        });

    }

    /**
     * 判断是否拥有访客数据
     */
    public boolean isHasVisitorData() {

        // Needs getUserInfo() to be non-null. For uid 0, visitor data exists when either the alarm
        // list or the record list has at least one entry; any other uid gives false.
        LogUtils.e("QQCORE", "uid:" + mMemoBoxAccountManager.getUserInfo().uid);
        if (mMemoBoxAccountManager.getUserInfo().uid == 0) {
            return mMemoBoxAlarmManager.getBoxAlarmList().size() > 0
                    || mMemoBoxRecordManager.getMyBoxRecordList().size() > 0;
        } else {
            return false;
        }

    }

    public void onLogout() {
        // Continues when the user is a guest or isInit is set; when neither holds, the logout
        // steps are skipped.
        if (!(isGuestMode() || isInit)) {
            // 如果没有初始化完成，我们就不回调注销方法
            return;
        }
        // 非游客模式下只处理一次注销，避免重复关闭数据库
        isInit = false;

        LogUtils.i(TAG, "Account is logout !");

        // 记录当前账户，用于关闭其数据库
        final String nowAccount = mAccountManager.getAccount();

        // 将所有页面初始化为“准备登录”状态
        mMemoBoxRecordManager.onLogout();
        mMemoBoxAlarmManager.onLogout();

        mMemoBoxAccountManager.onLogout();
        if (SDKSetting.IS_MEMO_APP) {
            // 好友列表
            mMemoBoxFriendManager.onLogout();

            // 取消镁细胞提醒
            mRefillReminderManager.onLogout();

            mMemoBoxMapsLocationManager.onLogout();
        }

        // Non-guest logout stops the service and closes the database on a new thread named
        // "unregister". Guest logout does both on the calling thread before returning.
        if (!isGuestMode()) {
            // not guest mode

            new Thread("unregister") {
                @Override
                public void run() {

                    // 停服务
                    MessageService.stopMessageService(mContext);

                    // 在后台线程中关闭数据库
                    closeDB(nowAccount);
                }
            }.start();
        } else {

            // 停服务
            MessageService.stopMessageService(mContext);
            // 关闭数据库
            closeDB(nowAccount);
        }

    }

    public void guestLogout() {
    }

    /**
     * 打开数据库对象
     */
    public void openDB(final String dbName) {
        mDBDataController.open(dbName);
    }

    /**
     * 关闭数据库对象
     */
    private void closeDB(final String dbName) {
        mDBDataController.close(dbName);
    }

    /**
     * 销毁的时候，调用该方法
     */
    public void onDestroy() {
        // Tears down the observer, handler, business, alarm and record managers, then closes the
        // current account's database.
        mObserverManger.onDestroy();
        mUIHandlerManager.onDestroy();
        mBusinessManager.onDestroy();
        mMemoBoxAlarmManager.onDestroy();
        mMemoBoxRecordManager.onDestroy();
        // 关闭数据库
        closeDB(mAccountManager.getAccount());
    }

    /**
     * Shared fallback generator used when a URI gives no usable md5 query value.
     */
    public static Md5FileNameGenerator mMd5FileNameGenerator = new Md5FileNameGenerator();

    public static void initImageLoader(Context context) {
        // The memory cache holds 16 * 1024 * 1024 = 16,777,216 bytes, and tasks run
        // last-in-first-out. The disk cache directory and its reserve directory are the same image
        // path.
        ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(context)

                .threadPriority(Thread.NORM_PRIORITY - 2) // 线程优先级
                .denyCacheImageMultipleSizesInMemory() // 内存缓存一个size的图片
                .memoryCache(new LruMemoryCache(16 * 1024 * 1024))
                .memoryCacheSize(16 * 1024 * 1024)
                .tasksProcessingOrder(QueueProcessingType.LIFO)// 后进先出
                .writeDebugLogs()
                .diskCache(
                        new UnlimitedDiskCache(new File(FileUtils.getOutImagePath() + File.separator), new File(
                                FileUtils.getOutImagePath() + File.separator), new FileNameGenerator() {
                            // 优先使用URL参数中的md5作为缓存文件名
                            @Override
                            public String generate(String imageUri) {
                                // Only the text after the first "?" is read. For
                                // "a.jpg?md5=abc123&w=100", the query is "md5=abc123&w=100", the
                                // first item gives "abc123", and that becomes the file name.
                                String[] queryParams = imageUri.split("\\?");
                                if (queryParams.length >= 2) {
                                    String[] keyValues = queryParams[1].split("&");
                                    String prefix = "md5=";
                                    for (String item : keyValues) {
                                        if (item.startsWith(prefix)) {
                                            String name = item.substring(prefix.length());
                                            if (isPlainFileName(name)) {
                                                return name;
                                            }
                                            // Only the first md5= item is considered; if it is
                                            // rejected, the loop stops and the URI is hashed
                                            // instead.
                                            break;
                                        }
                                    }

                                }
                                return mMd5FileNameGenerator.generate(imageUri);
                            }
                        }))
                .build();
        // Initialize ImageLoader with configuration.
        ImageLoader.getInstance().init(config);

    }

    /**
     * Rejects an empty name, "." and "..", any name containing '/' or the platform separator, and
     * any name that File.getName would change. For example, "../x" fails, so the hashed name is
     * used instead.
     */
    private static boolean isPlainFileName(String name) {
        return name.length() > 0 && !".".equals(name) && !"..".equals(name)
                && name.indexOf('/') < 0 && name.indexOf(File.separatorChar) < 0
                && name.equals(new File(name).getName());
    }

    /**
     * Stays null until setAppVersionInfo is called; QQCore itself never reads it.
     */
    private MemoBox.AppVersionInfo appVersionInfo;

    public MemoBox.AppVersionInfo getAppVersionInfo() {
        return appVersionInfo;
    }

    public void setAppVersionInfo(MemoBox.AppVersionInfo appVersionInfo) {
        this.appVersionInfo = appVersionInfo;
    }

}
