/*
 * Application object for the app. On startup it connects the memo box SDK to a listener. It keeps
 * login state in memory and persists settings and user data as strings in the private app_config
 * SharedPreferences file. User entries share the user. key prefix, which is how getLoginInfo reads
 * them and cleanLoginInfo removes them. The expected order is initLoginInfo at startup or
 * saveLoginInfo after a successful loginVerify, then calls that send loginUid, then cleanLoginInfo
 * on logout. The remaining methods forward server calls to ApiClient with this object as first
 * argument, hold a process-lifetime object cache, or look up the last known location.
 */
package net.zalneria.app;

import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.location.Location;
import android.location.LocationManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.baidu.location.BDLocation;
import com.baidu.mapapi.search.core.PoiInfo;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;

import com.jalrafen.sdk.core.sdk.MemoSDK;

import net.zalneria.app.api.ApiClient;
import net.zalneria.app.bean.AmountList;
import net.zalneria.app.bean.CodeList;
import net.zalneria.app.bean.CommentResult;
import net.zalneria.app.bean.Doctor;
import net.zalneria.app.bean.DoctorGroupList;
import net.zalneria.app.bean.DoctorList;
import net.zalneria.app.bean.FileUploadResult;
import net.zalneria.app.bean.FriendList;
import net.zalneria.app.bean.Invite;
import net.zalneria.app.bean.Medical;
import net.zalneria.app.bean.MedicalList;
import net.zalneria.app.bean.MemoAccountKey;
import net.zalneria.app.bean.MemoBoxEvent;
import net.zalneria.app.bean.MessageEle;
import net.zalneria.app.bean.MessageList;
import net.zalneria.app.bean.News;
import net.zalneria.app.bean.QuestionChatList;
import net.zalneria.app.bean.QuestionList;
import net.zalneria.app.bean.RemindEvent;
import net.zalneria.app.bean.RemindEventList;
import net.zalneria.app.bean.Result;
import net.zalneria.app.bean.RongCloudToken;
import net.zalneria.app.bean.ScoreList;
import net.zalneria.app.bean.ShareList;
import net.zalneria.app.bean.StateMessageList;
import net.zalneria.app.bean.TakeContinue;
import net.zalneria.app.bean.TakeMedicineList;
import net.zalneria.app.bean.TakeOrderList;
import net.zalneria.app.bean.TakeStatisticsList;
import net.zalneria.app.bean.User;
import net.zalneria.app.bean.WechatOpenidBean;
import net.zalneria.app.common.MemoBoxHelper;

/**
 * 全局应用程序类：用于保存和调用全局应用配置及访问网络数据
 */
public class AppContext extends Application {

	/** 列表每页条数 */
	public static final int PAGE_SIZE = 20;

	/**
	 * One preferences file holds the app id, the settings and the user. entries, so the prefix
	 * filter in cleanLoginInfo is what keeps the app id and settings through a logout.
	 */
	private static final String APP_CONFIG = "app_config";

	/**
	 * In-memory mirror of the stored session: false and empty until initLoginInfo or saveLoginInfo
	 * runs, and reset by cleanLoginInfo.
	 */
	private boolean login = false;	// 登录状态
	private String loginUid = "";	// 登录用户的id
	/**
	 * Lives only as long as the process and is never written to disk; a later set with the same
	 * key replaces the earlier value.
	 */
	private final Map<String, Object> memCacheRegion = new HashMap<String, Object>();

	@Override
	public void onCreate() {
		super.onCreate();
		// 服药盒SDK：初始化并接收它的闹钟和用户操作
		MemoSDK.init(this, getString(R.string.memo_sdk_app_id));
		// Attached in onCreate right after init. The platform runs onCreate before any activity,
		// service or receiver of the app starts, so SDK callbacks have a listener from the start.
		MemoSDK.getInstance().setMemoSDKListener(MemoBoxHelper.getMemoSDKListener(this));
	}

	/**
	 * 检测网络是否可用
	 */
	public boolean isNetworkConnected() {
		ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo ni = cm.getActiveNetworkInfo();
		// A network that is still connecting already counts as connected.
		return ni != null && ni.isConnectedOrConnecting();
	}

	/**
	 * 是否发出提示音，默认开启
	 */
	public boolean isAppSound() {
		String perf = getProperty("perf_voice");
		// A missing entry means on; otherwise only the text true, in any letter case, means on.
		return perf == null || Boolean.parseBoolean(perf);
	}

	/**
	 * 获取App安装包信息
	 */
	public PackageInfo getPackageInfo() {
		PackageInfo info = null;
		try {
			// Flags 0 request only the basic package data, such as versionName and versionCode.
			info = getPackageManager().getPackageInfo(getPackageName(), 0);
		} catch (NameNotFoundException e) {
			e.printStackTrace(System.err);
		}
		// Never returns null: on failure an empty PackageInfo is returned, and its versionName is
		// null.
		if (info == null)
			info = new PackageInfo();
		return info;
	}

	/**
	 * 获取App唯一标识，第一次调用时生成并保存
	 */
	public String getAppId() {
		String uniqueID = getProperty("APP_UNIQUEID");
		// Generated once from a random UUID and stored, so it stays the same until the app's data
		// is cleared. cleanLoginInfo does not remove it because its key lacks the user. prefix.
		if (uniqueID == null || uniqueID.length() == 0) {
			uniqueID = UUID.randomUUID().toString();
			setProperty("APP_UNIQUEID", uniqueID);
		}
		return uniqueID;
	}

	/**
	 * 请求的公共部分：应用、设备和登录凭证，业务参数另放在 data 中
	 */
	public JSONObject getBaseRequestJsonObject() {
		JSONObject json = new JSONObject();
		try {
			json.put("appId", getAppId());
			// If versionName is null, JSONObject.put removes the key, so the request then has no
			// appVersion.
			json.put("appVersion", getPackageInfo().versionName);
			json.put("deviceType", "android");
			json.put("osVersion", android.os.Build.VERSION.RELEASE);
			// uid comes from memory and tokenId from preferences, so both are empty strings when
			// no one is logged in.
			json.put("uid", loginUid);
			json.put("tokenId", getProperty("user.tokenId") == null ? "" : getProperty("user.tokenId"));
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return json;
	}

	public static String getCurProcessName(Context context) {
		int pid = android.os.Process.myPid();
		ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		// Scans the running processes for this pid. When the list is null or has no match, the
		// package name is returned, which is also the default name of the main process.
		List<ActivityManager.RunningAppProcessInfo> processes = am.getRunningAppProcesses();
		if (processes != null) {
			for (ActivityManager.RunningAppProcessInfo appProcess : processes) {
				if (appProcess.pid == pid)
					return appProcess.processName;
			}
		}
		return context.getPackageName();
	}

	/* ---------------- 登录信息 ---------------- */

	/**
	 * 用户是否登录
	 */
	public boolean isLogin() {
		return login;
	}

	/**
	 * 获取登录用户id
	 */
	public String getLoginUid() {
		return loginUid;
	}

	/**
	 * 初始化用户登录信息：本地保存有会话凭证即为已登录
	 */
	public void initLoginInfo() {
		User loginUser = getLoginInfo();
		// The user counts as logged in only when both the stored uid and the stored token are
		// non-empty. Anything less wipes the partial user data.
		if (loginUser != null && loginUser.getUid() != null && loginUser.getUid().length() > 0
				&& loginUser.getTokenId() != null && loginUser.getTokenId().length() > 0) {
			this.loginUid = loginUser.getUid();
			this.login = true;
		} else {
			this.cleanLoginInfo();
		}
	}

	/**
	 * 保存登录信息
	 */
	public void saveLoginInfo(final User user) {
		// loginVerify does not call this itself, so the caller must pass the returned User here to
		// switch to the logged-in state. Only keys from toProperties that start with user. are
		// read back by getLoginInfo and removed by cleanLoginInfo.
		this.loginUid = user.getUid();
		this.login = true;
		setProperties(user.toProperties());
		// Stored under a user. key, so logout removes it again.
		setProperty("user.isRememberMe", "true");
	}

	/**
	 * 保存用户资料，会话凭证不变
	 */
	public void saveUserInfo(final User user) {
		Properties props = user.toProperties();
		// setProperties only overwrites keys present in the set, so removing the token, password
		// and account keys first keeps their stored values.
		props.remove("user.tokenId");
		props.remove("user.passWd");
		props.remove("user.account");
		setProperties(props);
	}

	/**
	 * 清除登录信息，保留帐号以便下次登录
	 */
	public void cleanLoginInfo() {
		this.loginUid = "";
		this.login = false;
		SharedPreferences.Editor editor = getConfig().edit();
		// Only user. keys are removed, except user.account, which stays so the account can be
		// prefilled next time. getAll returns a snapshot, and the editor's removals take effect
		// only at commit.
		for (String key : getConfig().getAll().keySet()) {
			if (key.startsWith("user.") && !key.equals("user.account"))
				editor.remove(key);
		}
		// commit writes to disk synchronously on the calling thread.
		editor.commit();
	}

	/**
	 * 获取登录信息
	 */
	public User getLoginInfo() {
		Properties props = new Properties();
		// Collects every user. entry into a Properties object for User.fromProperties;
		// String.valueOf turns any non-string value into text.
		for (Map.Entry<String, ?> entry : getConfig().getAll().entrySet()) {
			if (entry.getKey().startsWith("user."))
				props.setProperty(entry.getKey(), String.valueOf(entry.getValue()));
		}
		return User.fromProperties(props);
	}

	/* ---------------- 配置和缓存 ---------------- */

	private SharedPreferences getConfig() {
		// MODE_PRIVATE keeps the file readable only by this app; the platform returns the same
		// SharedPreferences instance for the same name.
		return getSharedPreferences(APP_CONFIG, Context.MODE_PRIVATE);
	}

	public String getProperty(String key) {
		// Returns null for a missing key, which isAppSound and getAppId treat as unset.
		return getConfig().getString(key, null);
	}

	public void setProperty(String key, String value) {
		// Writes synchronously with commit, so the value is on disk when this returns; the boolean
		// result is not checked.
		getConfig().edit().putString(key, value).commit();
	}

	private void setProperties(Properties props) {
		SharedPreferences.Editor editor = getConfig().edit();
		// Puts each key of the set but removes nothing, so keys missing from props keep their
		// stored values; all entries are written in one commit.
		for (String key : props.stringPropertyNames())
			editor.putString(key, props.getProperty(key));
		editor.commit();
	}

	public Object getMemCache(String key) {
		// Returns null both for a missing key and for a key stored with null.
		return memCacheRegion.get(key);
	}

	public void setMemCache(String key, Object value) {
		memCacheRegion.put(key, value);
	}

	/* ---------------- 服务器接口 ---------------- */

	public User loginVerify(String account, String pwd, String type, String captcha) throws AppException {
		// Returns the server's User but changes no login state; pass the result to saveLoginInfo
		// to keep it.
		return ApiClient.login(this, account, pwd, type, captcha);
	}

	public User getUserInfo() throws AppException {
		// Uses the in-memory loginUid, so it sends an empty id until initLoginInfo or
		// saveLoginInfo has set one.
		return ApiClient.getUserInfo(this, loginUid);
	}

	public Result sendCaptcha(String mobile, String type, String mode) throws AppException {
		return ApiClient.sendCaptcha(this, mobile, type, mode);
	}

	public Result completeRegister(String mobile, String checkCode, String passwd, String inviteCode) throws AppException {
		return ApiClient.completeRegister(this, mobile, checkCode, passwd, inviteCode);
	}

	public Invite getInviteCode() throws AppException {
		return ApiClient.getInviteCode(this);
	}

	public Result changePassWord(String oriPassWord, String newPassWord) throws AppException {
		// Sends loginUid along with both passwords; the stored login data is not updated here.
		return ApiClient.changePassWord(this, loginUid, oriPassWord, newPassWord);
	}

	public Result changeUserInfo(String type, String changeContent) throws AppException {
		// Only sends the change; saveUserInfo can store a refreshed User afterwards without
		// touching the session token.
		return ApiClient.changeUserInfo(this, loginUid, type, changeContent);
	}

	public Result improveUserInfo(String gender, String birthday, String role) throws AppException {
		return ApiClient.improveUserInfo(this, gender, birthday, role);
	}

	public CodeList getCodeList(String codeType, List<String> queryParams) throws AppException {
		return ApiClient.getCodeList(this, codeType, queryParams);
	}

	public FileUploadResult uploadFile(String type, File file, String extName) throws AppException {
		return ApiClient.uploadFile(this, type, file, extName);
	}

	public QuestionList getMyQuestionList(int catalog, long minId, long maxId, int isAnswer, int isRead, int action, boolean isRefresh) throws AppException {
		// Paged list: minId and maxId are passed together with the fixed PAGE_SIZE of 20.
		return ApiClient.getMyQuestionList(this, minId, maxId, isAnswer, isRead, PAGE_SIZE);
	}

	public QuestionList getQuestionCaseList(String dirId, long questId, String keyword, int isPaging, long minId, long maxId, int action, boolean isRefresh) throws AppException {
		// Sends loginUid with the directory, question id, keyword, paging flag, id bounds and
		// PAGE_SIZE.
		return ApiClient.getQuestionCaseList(this, loginUid, dirId, questId, keyword, isPaging, minId, maxId, PAGE_SIZE);
	}

	public QuestionChatList getQuestionChatList(long questId, boolean isRefresh) throws AppException {
		// Fetches the chat of one question for loginUid in a single call, with no id bounds or
		// page size.
		return ApiClient.getQuestionChatList(this, loginUid, questId);
	}

	public Result commitQuestionReAsk(long questId, String content, List<String> picsUrl) throws AppException {
		return ApiClient.commitQuestionReAsk(this, questId, content, picsUrl);
	}

	public Result changeContentStatus(int type, long id) throws AppException {
		return ApiClient.changeContentStatus(this, loginUid, type, id);
	}

	public Result publishQuestion(String appointDocId, String content, List<String> picsUrl) throws AppException {
		return ApiClient.publishQuestion(this, appointDocId, content, picsUrl);
	}

	public Result putDoctorEvaluate(String eventType, long eventId, String targetUserId, int score, String content) throws AppException {
		return ApiClient.putDoctorEvaluate(this, eventType, eventId, targetUserId, score, content);
	}

	public DoctorGroupList getDoctorGroupList() throws AppException {
		return ApiClient.getDoctorGroupList(this);
	}

	public DoctorList getDoctorList(String groupId, long minId, long maxId, int action, boolean isRefresh) throws AppException {
		// Passes groupId and loginUid together with the id bounds and PAGE_SIZE.
		return ApiClient.getDoctorList(this, groupId, loginUid, minId, maxId, PAGE_SIZE);
	}

	public Doctor getDoctorDetail(String docId, boolean isRefresh) throws AppException {
		return ApiClient.getDoctorDetail(this, loginUid, docId);
	}

	public QuestionList getDocQuestionList(String docId, long minId, long maxId, int action, boolean isRefresh) throws AppException {
		return ApiClient.getDocQuestionList(this, docId, minId, maxId, PAGE_SIZE);
	}

	public MedicalList getMedicalList(String minTime, String maxTime, int action, boolean isRefresh) throws AppException {
		// The bounds here are time strings rather than ids, still paired with PAGE_SIZE.
		return ApiClient.getMedicalList(this, loginUid, minTime, maxTime, PAGE_SIZE);
	}

	public Medical getMedicalDetail(String visitId, boolean isRefresh) throws AppException {
		return ApiClient.getMedicalDetail(this, loginUid, visitId);
	}

	public RemindEventList getRemindEventList() throws AppException {
		return ApiClient.getRemindEventList(this);
	}

	public RemindEvent getRemindEventById(long eventId) throws AppException {
		return ApiClient.getRemindEventById(this, eventId);
	}

	public Result commitRemindEvent(RemindEvent re) throws AppException {
		// commitRemindEvent and modifyRemindEvent both send loginUid with the event, while
		// deleteRemindEvent sends only the id and an operation code.
		return ApiClient.commitRemindEvent(this, loginUid, re);
	}

	public Result modifyRemindEvent(RemindEvent re) throws AppException {
		return ApiClient.modifyRemindEvent(this, loginUid, re);
	}

	public Result deleteRemindEvent(long eventId, int operation) throws AppException {
		return ApiClient.deleteRemindEvent(this, eventId, operation);
	}

	public TakeMedicineList getTakeMedicineList(long minId, long maxId, int action, boolean isRefresh) throws AppException {
		// Same paging scheme as the other per-user lists: loginUid, the id bounds and PAGE_SIZE.
		return ApiClient.getTakeMedicineList(this, loginUid, minId, maxId, PAGE_SIZE);
	}

	public TakeStatisticsList getTakeDetailStatistics(int type, String yearMonth) throws AppException {
		return ApiClient.getTakeDetailStatistics(this, type, yearMonth);
	}

	public Result stopMedicine(String type, String date, String action) throws AppException {
		return ApiClient.stopMedicine(this, type, date, action);
	}

	public TakeOrderList getTakeOrderStatisticsList(int minId, int maxId, int action, boolean isRefresh) throws AppException {
		// Takes int bounds instead of long ones and does not send loginUid.
		return ApiClient.getTakeOrderStatisticsList(this, minId, maxId, PAGE_SIZE);
	}

	public TakeContinue getContinueTakeInfo(String userId) throws AppException {
		return ApiClient.getContinueTakeInfo(this, userId);
	}

	public Result userPraise(String userId, String action) throws AppException {
		return ApiClient.userPraise(this, userId, action);
	}

	public Result publishExamination(String content, int type, List<String> picsUrl) throws AppException {
		return ApiClient.publishExamination(this, type, content, picsUrl);
	}

	public MemoAccountKey getMemoAccountKey() throws AppException {
		// The account key comes straight from the server and is not cached here.
		return ApiClient.getMemoAccountKey(this);
	}

	public Result putMemoBoxEvent(MemoBoxEvent memoBoxEvent) throws AppException {
		return ApiClient.putMemoBoxEvent(this, memoBoxEvent);
	}

	public ShareList getShareList(String type, String userId, long minId, long maxId, int action, boolean isRefresh) throws AppException {
		// userId is chosen by the caller, so the list may belong to a user other than loginUid.
		return ApiClient.getShareList(this, type, userId, minId, maxId, PAGE_SIZE);
	}

	public Result changeFellow(String userId, String action) throws AppException {
		return ApiClient.changeFellow(this, userId, action);
	}

	public Result setFavor(String targetType, String targetId, String targetReId, String action) throws AppException {
		return ApiClient.setFavor(this, targetType, targetId, targetReId, action);
	}

	public CommentResult putComment(String targetType, String targetId, String targetReId, String reContent) throws AppException {
		return ApiClient.putComment(this, targetType, targetId, targetReId, reContent);
	}

	public Result deleteShareOrComment(long id, String type) throws AppException {
		return ApiClient.deleteShareOrComment(this, id, type);
	}

	public FriendList getFriendList(String type, String userId, long minId, long maxId, int action, boolean isRefresh) throws AppException {
		// As in getShareList, the caller names the user, together with the list type, id bounds
		// and PAGE_SIZE.
		return ApiClient.getFriendList(this, type, userId, minId, maxId, PAGE_SIZE);
	}

	public StateMessageList getStateMessageList(String type, long minId, long maxId) throws AppException {
		// Sends only type, the id bounds and PAGE_SIZE.
		return ApiClient.getStateMessageList(this, type, minId, maxId, PAGE_SIZE);
	}

	public News getNewsInteractInfo(long id) throws AppException {
		return ApiClient.getNewsInteractInfo(this, id);
	}

	public Result addCountStatistics(String type, long id) throws AppException {
		return ApiClient.addCountStatistics(this, type, id);
	}

	public Result setCollect(String type, String id, String optType) throws AppException {
		return ApiClient.setCollect(this, type, id, optType);
	}

	public MessageList getMyMessageList(long minId, long maxId, int action, boolean isRefresh) throws AppException {
		// Sends loginUid with the id bounds and PAGE_SIZE.
		return ApiClient.getMyMessageList(this, loginUid, minId, maxId, PAGE_SIZE);
	}

	public MessageEle getMessageDetail(String id) throws AppException {
		return ApiClient.getMyMessageDetail(this, id);
	}

	public ScoreList getScoreList(long minId, long maxId, int type, int action, boolean isRefresh) throws AppException {
		// type is passed between the id bounds and PAGE_SIZE.
		return ApiClient.getScoreList(this, minId, maxId, type, PAGE_SIZE);
	}

	public AmountList getAmountList(long minId, long maxId, int type) throws AppException {
		// Same shape as getScoreList: the id bounds, type and PAGE_SIZE.
		return ApiClient.getAmountList(this, minId, maxId, type, PAGE_SIZE);
	}

	public WechatOpenidBean getWechatOpenId(String unionid) throws AppException {
		return ApiClient.getWechatOpenId(this, unionid);
	}

	public Result getWithdrawDeposit(String openid, String username, int amount, String idcard) throws AppException {
		return ApiClient.getWithdrawDeposit(this, openid, username, amount, idcard);
	}

	public RongCloudToken getRongCloudToken() throws AppException {
		return ApiClient.getRongCloudToken(this);
	}

	public Result publishShare(String content, List<String> picsUrl, PoiInfo poiInfo) throws AppException {
		// The POI from the map search is passed through unchanged, alongside the text and the
		// picture URLs.
		return ApiClient.publishShare(this, content, picsUrl, poiInfo);
	}

	/**
	 * 当前位置：系统最近一次的定位（网络或GPS），没有时返回null
	 */
	public BDLocation getLocation() {
		// Returns a fix from the first enabled provider, in getProviders order, that has a last
		// known location, using its latitude and longitude; no fresh fix is requested.
		LocationManager lm = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
		try {
			for (String provider : lm.getProviders(true)) {
				Location loc = lm.getLastKnownLocation(provider);
				if (loc != null)
					return new BDLocation(loc.getLatitude(), loc.getLongitude(), null);
			}
		} catch (SecurityException e) {
			// Without location permission, getLastKnownLocation throws SecurityException; it is
			// logged and null is returned.
			e.printStackTrace();
		}
		return null;
	}
}
