/*
 * Holds every server endpoint as a static string built from one host, plus a small per-instance
 * record of object id, key and type. The base chain runs getHost, then getHostWS, which adds the
 * /appws path, then getUrlApiHost, which adds the https scheme and a trailing slash. Each endpoint
 * appends its six-digit code to that base. The fields are filled once during class initialization,
 * and init() reassigns them with matching expressions, so the two lists must be kept in step.
 */
package net.zalneria.app.bean;

import java.io.Serializable;
import java.net.URLDecoder;
import java.net.URLEncoder;

import net.zalneria.app.common.HomePreferencesUtil;
import net.zalneria.app.common.StringUtils;

/**
 * 应用程序URL管理类
 * 
 */

public class URLs implements Serializable {
	/**
	 * Evaluated once when the class is first loaded, so loading URLs also calls
	 * HomePreferencesUtil.getInstance(). init() does not recompute it.
	 */
	public static boolean DEBUG = HomePreferencesUtil.getInstance().getEnvironment();
	/**
	 * 服务器域名
	 */
	public static final String HOST = "ws.health-app.example"; // 正式环境
	public static final String TEST_HOST = "test.ws.health-app.example"; // 开发环境

	/**
	 * Single source of the host for every derived URL. The static fields capture its result at
	 * class load, so a different result reaches them only after init() runs.
	 */
	private static String getHost(){
		return HOST;
	}

	/**
	 * Host followed by /appws, with neither a scheme nor a trailing slash.
	 */
	public static String getHostWS(){
		return  getHost() + "/appws";
	}
	/**
	 * Base for all API endpoints: the https scheme, the host, /appws, then a slash. An endpoint
	 * therefore only appends its numeric code, e.g. base plus 100001 for the heartbeat.
	 */
	public static String getUrlApiHost(){
		return HTTPS + getHostWS() + URL_SPLITTER;
	}
	/**
	 * Same as the API base but without /appws, for pages served from the site root. Callers append
	 * a path with no leading slash, as APP_HELP_CENTER does.
	 */
	public static String getHttpHost(){
		return HTTPS + getHost() + URL_SPLITTER;
	}

	/**
	 * Both are compile-time constants, inlined wherever they are used. Static field initializers
	 * can therefore rely on them regardless of declaration order; making either non-constant would
	 * tie correctness to its position above the first endpoint field.
	 */
	public static final String HTTP = "http://";
	/**
	 * Every URL built by the base methods uses HTTPS. HTTP is only the prefix that formatURL adds
	 * to bare strings.
	 */
	public static final String HTTPS = "https://";

	
	/**
	 * Ends both base URLs, which is why endpoint codes and page paths are appended without a
	 * leading slash.
	 */
	public static final String URL_SPLITTER = "/";
	public static final String URL_UNDERLINE = "_";
	
	/**
	 * Distinct int tags for objType. OTHER is 0, which is also the value an unset objType holds.
	 */
	public final static int URL_OBJ_TYPE_NEWS = 1;
	public final static int URL_OBJ_TYPE_SOFTWARE = 2;
	public final static int URL_OBJ_TYPE_QUESTION = 3;
	public final static int URL_OBJ_TYPE_ZONE = 4;
	public final static int URL_OBJ_TYPE_BLOG = 5;
	public final static int URL_OBJ_TYPE_TWEET = 6;
	public final static int URL_OBJ_TYPE_QUESTION_TAG = 7;
	public final static int URL_OBJ_TYPE_OTHER = 0;

	/** *********************服务端心跳****************************************** **/
	public static String HEART_BEAT = getUrlApiHost() +  "100001";

	/** *********************百度推送****************************************** **/
	public static String BAIDU_PUSH_BINDING = getUrlApiHost() + "100003";

	/** *********************批量修改点击收藏****************************************** **/
	public static String SET_FAVORITE = getUrlApiHost() + "100004";

	/** *********************服务端计数查询****************************************** **/
	public static String COUNT_STATISTICS = getUrlApiHost() + "100005";

	/** *********************修改内容状态****************************************** **/
	public static String CHANGE_CONTENT_STATUS = getUrlApiHost() + "100006";

	/** *********************设置兴趣类型****************************************** **/
	public static String SET_USAGE_TYPE = getUrlApiHost() + "100007";

	/** *********************put qr text****************************************** **/
	public static String PUT_QR_TEXT = getUrlApiHost() + "100008";

	/** *********************get rongCloud token****************************************** **/
	public static String GET_RONG_CLOUD_TOKEN = getUrlApiHost() + "100009";

	/** *********************get memo account****************************************** **/
	public static String GET_MEMO_ACCOUNT_KEY = getUrlApiHost() + "100010";

	/** *********************put MemoBox event*************************************** **/
	public static String PUT_MEMO_BOX_EVENT = getUrlApiHost() + "100011";

	/** *********************查询当前最新版本app****************************************** **/
	public static String APP_NEWEST_VERSION = getUrlApiHost() + "100012";

	
	/** *********************用户管理****************************************** **/
	public static String RESET_PASSWORD = getUrlApiHost() + "100101";
	/**
	 * Like every endpoint field, this is public and non-final so init() can reassign it. The value
	 * seen before init() runs is the one computed here at class load.
	 */
	public static String CHANGE_PASSWORD = getUrlApiHost() + "100102";
	public static String SEND_CAPTCHA = getUrlApiHost() + "100103";
	public static String LOGOUT = getUrlApiHost() + "100104";
	/** *********************用户信息****************************************** **/
	public static String CHANGE_USER_INFO = getUrlApiHost() + "100201";
	/** ********************* 资讯 ****************************************** **/
	public static String RECOMMEND_NEWS_LIST = getUrlApiHost() + "100301";
	/**
	 * A new endpoint needs a line both here and in init(). Without the line in init(), that method
	 * leaves the endpoint at its class-load value; without the line here, the field is null until
	 * init() runs.
	 */
	public static String NEWS_LIST = getUrlApiHost() + "100302";
	public static String NEWS_INTERACT = getUrlApiHost() + "100303";
	
	/** ********************* 上传文件 ****************************************** **/
	public static String UPLOAD_FILE = getUrlApiHost() + "100401";
	
	/** ********************* 邀请码获取 ****************************************** **/
	public static String GET_CODE_LIST = getUrlApiHost() + "100501";
	public static String GET_INVITE_CODE = getUrlApiHost() + "100503";

	/** ********************* 分享 ****************************************** **/
	public static String PUBLISH_SHARE = getUrlApiHost() + "100601";// 发布分享
	public static String SHARE_LIST = getUrlApiHost() + "100602";// 分享列表
	public static String LIKE_SHARE = getUrlApiHost() + "100603";// 提交点赞
	public static String COMMENT_SHARE = getUrlApiHost() + "100604";// 提交评论
	public static String DELETE_SHARE_AND_COMMENT = getUrlApiHost() + "100605";// 删除分享和评论
	public static String SHARE_DETAIL = getUrlApiHost() + "100606";// 分享详情
	public static String STATE_MESSAGE_LIST = getUrlApiHost() + "100607";// 消息列表
	public static String SHARE_LIST_NEW = getUrlApiHost() + "100608";// 首页分享列表
	
	/** ********************* 专家 ****************************************** **/
	// 专家详情
	public static String DOCTOR_DETAIL = getUrlApiHost() + "100701";
	// 专家提问列表
	public static String DOC_QUESTION_LIST = getUrlApiHost() + "100702";
	// 问题详细对话列表
	public static String GET_QUESTIONCHAT_LIST = getUrlApiHost() + "100704";
	//搜索专家
	public static String ADD_DOCTOR = getUrlApiHost() + "100706";
	
	/** ********************* 问答 ****************************************** **/
	public static String COMMENT_LIST = getUrlApiHost() + "100801";// 评论列表
	public static String PUT_COMMENT = getUrlApiHost() + "100802";// 发表评论
	public static String SET_ALTITUDE = getUrlApiHost() + "100803";
	public static String SET_EVALUATE = getUrlApiHost() + "100804";// 提交评价
	/** ********************* 消息 和q币*************************************** **/
	public static String MESSAGE_LIST =  getUrlApiHost() + "100901";
	public static String MESSAGE_DETAIL =  getUrlApiHost() + "100902";
	public static String SCORE_LIST = getUrlApiHost() + "100903"; //每日统计和取消接口
	public static String AMOUNT_LIST = getUrlApiHost() + "100904";
	public static String SELF_DEFINE_MENU = getUrlApiHost() + "100905";
	public static String BANNERMSG_LIST = getUrlApiHost() + "100906";
	public static String WITHDRAWDEPOSIT = getUrlApiHost() + "100907";
	public static String WECHAT_OPENID = getUrlApiHost() + "100908";
	
	
	/** ********************* 新用户管理****************************************** **/
	//注册接口
	public static String REGISTER = getUrlApiHost() + "300101";
	// 登陆接口
	public static String LOGIN = getUrlApiHost() + "300110";
	/** ********************* 体检****************************************** **/
	public static String COMMIT_EXAMINATION = getUrlApiHost() + "300201";
	/** ********************* 问答 ****************************************** **/
	//问题病例查询
	public static String QUESTION_CASE_LIST = getUrlApiHost() + "300301";
	// 用户问题查询
	public static String MY_QUESTION_LIST = getUrlApiHost() +  "300302";
	// 提交提问
	public static String COMMIT_QUESTION = getUrlApiHost() + "300304";
	// 提交追问
	public static String COMMIT_QUESTION_REASK = getUrlApiHost() + "300305";
	// 别人的提问列表
	public static String OTHERS_QUESTION_LIST = getUrlApiHost() + "300306";
	
	/** *********************设置消息提醒****************************************** **/
	/** 提醒事项列表**/
	public static String REMINDEVENT_LIST = getUrlApiHost() + "300400";
	/** 提交提醒事项 **/
	public static String COMMIT_REMIND_EVENT = getUrlApiHost() + "300401";
	/** 修改提醒事项**/
	public static String MODIFY_REMIND_EVENT = getUrlApiHost() + "300402";
	/** 删除提醒事项**/	
	public static String DELETE_REMIND_EVENT = getUrlApiHost() + "300403";
	/** 提醒事项详情**/
	public static String REMIND_EVENT_DETAIL = getUrlApiHost() + "300404";
	/** 提醒事项具体提醒点列表**/
	public static String REMINDPOINT_LIST = getUrlApiHost() + "300406";
	/** 上报提醒事项具体提醒点**/
	public static String COMMIT_REMIND_ALARM = getUrlApiHost() + "300407";
	
	/** ********************* 个人信息****************************************** **/
	/** 获取个人信息* **/
	public static String GET_USER_INFO = getUrlApiHost() + "300521";
	/** 电子病历列表和详情**/
	public static String MEDICAL_LIST = getUrlApiHost() + "300531";
	public static String MEDICAL_DETAIL = getUrlApiHost() + "300532";
	/** 我的医生**/
	public static String DOCTOR_GROUP_LIST = getUrlApiHost() +  "300540";
	/** 医生信息**/
	public static String DOCTOR_LIST = getUrlApiHost() +  "300541";
	/** 最新的回复**/
	public static String NEWANS_QUESTION_LIST = getUrlApiHost() +  "300543";
	/** 服药记录影响**/
	public static String TAKE_MEDICINE_LIST = getUrlApiHost() + "300561";
	/** 完善用户资料**/
	public static String IMPROVE_USER_INFO = getUrlApiHost() + "300562";
	/** ********************* 亲友****************************************** **/
	/** 亲友列表**/
	public static String FRIEND_LIST = getUrlApiHost() + "300601";
	/** 切换亲友**/
	public static String CHANGE_FELLOW = getUrlApiHost() +  "300602";
	/** 服药详情统计**/
	public static String TAKE_DETAIL_STATISTICS = getUrlApiHost() + "300611";//历史记录查询
	/** 停药停针**/
	public static String TAKE_MEDICINE_STOP = getUrlApiHost() + "300612";
	/** 服药完成情况合计**/
	public static String TAKE_ORDER_STATISTICS = getUrlApiHost() + "300613";
	/** 赞**/
	
	public static String USER_PRAISE = getUrlApiHost() +  "300614";
	/** 持续用药信息**/
	public static String CONTINUE_TAKE_INFO = getUrlApiHost() + "300615";

	/**
	 * Final and a compile-time constant, so, unlike the endpoint fields, it is neither recomputed
	 * by init() nor changeable at run time.
	 */
	public static final boolean LOGIN_DEBUG = false; // 默认为false true 为调试模式
	/**
	 * Built from getHttpHost rather than the API base, so it lies outside the /appws path. init()
	 * later replaces its page name.
	 */
	public static String APP_HELP_CENTER = getHttpHost() + "pub/faq/faq.jsp";

	/**
	 * objKey, objId and objType are the only instance fields, so they are all that a serialized
	 * URLs carries; the static URLs stay with the class. objKey starts as an empty string, so its
	 * getter returns non-null until it is set otherwise.
	 */
	private String objKey = "";

	/**
	 * Reassigns every endpoint with the same expression as its field initializer. The results
	 * therefore equal the class-load values as long as getHost returns the same host, with the
	 * help-center page as the one exception. Each field is rebuilt from getUrlApiHost or
	 * getHttpHost at the moment of the call.
	 */
	public static void init() {
		//全局的URL地址初始化
		getHost();
		getHostWS();
		getUrlApiHost();
		getHttpHost();
		/** *********************服务端心跳****************************************** **/
		HEART_BEAT =  getUrlApiHost() +  "100001";

		/** *********************百度推送****************************************** **/
		BAIDU_PUSH_BINDING = getUrlApiHost() + "100003";

		/** *********************批量修改点击收藏****************************************** **/
		SET_FAVORITE = getUrlApiHost() + "100004";

		/** *********************服务端计数查询****************************************** **/
		COUNT_STATISTICS = getUrlApiHost() + "100005";

		/** *********************修改内容状态****************************************** **/
		CHANGE_CONTENT_STATUS = getUrlApiHost() + "100006";

		/** *********************设置兴趣类型****************************************** **/
		SET_USAGE_TYPE = getUrlApiHost() + "100007";

		/** *********************put qr text****************************************** **/
		PUT_QR_TEXT = getUrlApiHost() + "100008";

		/** *********************get rongCloud token****************************************** **/
		GET_RONG_CLOUD_TOKEN = getUrlApiHost() + "100009";

		/** *********************get memo account****************************************** **/
		GET_MEMO_ACCOUNT_KEY = getUrlApiHost() + "100010";

		/** *********************put MemoBox event*************************************** **/
		PUT_MEMO_BOX_EVENT = getUrlApiHost() + "100011";

		/** *********************查询当前最新版本app****************************************** **/
		APP_NEWEST_VERSION = getUrlApiHost() + "100012";

		
		/** *********************用户管理****************************************** **/
		RESET_PASSWORD = getUrlApiHost() + "100101";
		// Same expression as the field initializer. A code changed in one place must change in the
		// other, or the value will differ before and after init().
		CHANGE_PASSWORD = getUrlApiHost() + "100102";
		SEND_CAPTCHA = getUrlApiHost() + "100103";
		LOGOUT = getUrlApiHost() + "100104";
		/** *********************用户信息****************************************** **/
		CHANGE_USER_INFO = getUrlApiHost() + "100201";
		/** ********************* 资讯 ****************************************** **/
		RECOMMEND_NEWS_LIST = getUrlApiHost() + "100301";
		NEWS_LIST = getUrlApiHost() + "100302";
		NEWS_INTERACT = getUrlApiHost() + "100303";

		/** ********************* 上传文件 ****************************************** **/
		UPLOAD_FILE = getUrlApiHost() + "100401";
		
		/** ********************* 邀请码获取 ****************************************** **/
		GET_CODE_LIST = getUrlApiHost() + "100501";
		GET_INVITE_CODE = getUrlApiHost() + "100503";

		/** ********************* 分享 ****************************************** **/
		PUBLISH_SHARE = getUrlApiHost() + "100601";// 发布分享
		SHARE_LIST = getUrlApiHost() + "100602";// 分享列表
		LIKE_SHARE = getUrlApiHost() + "100603";// 提交点赞
		COMMENT_SHARE = getUrlApiHost() + "100604";// 提交评论
		DELETE_SHARE_AND_COMMENT = getUrlApiHost() + "100605";// 删除分享和评论
		SHARE_DETAIL = getUrlApiHost() + "100606";// 分享详情
		STATE_MESSAGE_LIST = getUrlApiHost() + "100607";// 消息列表
		SHARE_LIST_NEW = getUrlApiHost() + "100608";// 首页分享列表
		
		/** ********************* 专家 ****************************************** **/
		// 专家详情
		DOCTOR_DETAIL = getUrlApiHost() + "100701";
		// 专家提问列表
		DOC_QUESTION_LIST = getUrlApiHost() + "100702";
		// 问题详细对话列表
		GET_QUESTIONCHAT_LIST = getUrlApiHost() + "100704";
		//搜索专家
		ADD_DOCTOR = getUrlApiHost() + "100706";
		
		/** ********************* 问答 ****************************************** **/
		COMMENT_LIST = getUrlApiHost() + "100801";// 评论列表
		PUT_COMMENT = getUrlApiHost() + "100802";// 发表评论
		SET_ALTITUDE = getUrlApiHost() + "100803";
		SET_EVALUATE = getUrlApiHost() + "100804";// 提交评价
		/** ********************* 消息 和q币*************************************** **/
		MESSAGE_LIST =  getUrlApiHost() + "100901";
		MESSAGE_DETAIL =  getUrlApiHost() + "100902";
		SCORE_LIST = getUrlApiHost() + "100903"; //每日统计和取消接口
		AMOUNT_LIST = getUrlApiHost() + "100904";
		SELF_DEFINE_MENU = getUrlApiHost() + "100905";
		BANNERMSG_LIST = getUrlApiHost() + "100906";
		WITHDRAWDEPOSIT = getUrlApiHost() + "100907";
		WECHAT_OPENID = getUrlApiHost() + "100908";
		
		/** ********************* 新用户管理****************************************** **/
		//注册接口
		REGISTER = getUrlApiHost() + "300101";
		// 登陆接口
		LOGIN = getUrlApiHost() + "300110";
		/** ********************* 体检****************************************** **/
		COMMIT_EXAMINATION = getUrlApiHost() + "300201";
		/** ********************* 问答 ****************************************** **/
		//问题病例查询
		QUESTION_CASE_LIST = getUrlApiHost() + "300301";
		// 用户问题查询
		MY_QUESTION_LIST = getUrlApiHost() +  "300302";
		// 提交提问
		COMMIT_QUESTION = getUrlApiHost() + "300304";
		// 提交追问
		COMMIT_QUESTION_REASK = getUrlApiHost() + "300305";
		// 别人的提问列表
		OTHERS_QUESTION_LIST = getUrlApiHost() + "300306";
		
		/** *********************设置消息提醒****************************************** **/
		/** 提醒事项列表**/
		REMINDEVENT_LIST = getUrlApiHost() + "300400";
		/** 提交提醒事项 **/
		COMMIT_REMIND_EVENT = getUrlApiHost() + "300401";
		/** 修改提醒事项**/
		MODIFY_REMIND_EVENT = getUrlApiHost() + "300402";
		/** 删除提醒事项**/	
		DELETE_REMIND_EVENT = getUrlApiHost() + "300403";
		/** 提醒事项详情**/
		REMIND_EVENT_DETAIL = getUrlApiHost() + "300404";
		/** 提醒事项具体提醒点列表**/
		REMINDPOINT_LIST = getUrlApiHost() + "300406";
		/** 上报提醒事项具体提醒点**/
		COMMIT_REMIND_ALARM = getUrlApiHost() + "300407";
		
		/** ********************* 个人信息****************************************** **/
		/** 获取个人信息* **/
		GET_USER_INFO = getUrlApiHost() + "300521";
		/** 电子病历列表和详情**/
		MEDICAL_LIST = getUrlApiHost() + "300531";
		MEDICAL_DETAIL = getUrlApiHost() + "300532";
		/** 我的医生**/
		DOCTOR_GROUP_LIST = getUrlApiHost() +  "300540";
		/** 医生信息**/
		DOCTOR_LIST = getUrlApiHost() +  "300541";
		/** 最新的回复**/
		NEWANS_QUESTION_LIST = getUrlApiHost() +  "300543";
		/** 服药记录影响**/
		TAKE_MEDICINE_LIST = getUrlApiHost() + "300561";
		/** 完善用户资料**/
		IMPROVE_USER_INFO = getUrlApiHost() + "300562";
		/** ********************* 亲友****************************************** **/
		/** 亲友列表**/
		FRIEND_LIST = getUrlApiHost() + "300601";
		/** 切换亲友**/
		CHANGE_FELLOW = getUrlApiHost() +  "300602";
		/** 服药详情统计**/
		TAKE_DETAIL_STATISTICS = getUrlApiHost() + "300611";//历史记录查询
		/** 停药停针**/
		TAKE_MEDICINE_STOP = getUrlApiHost() + "300612";
		/** 服药完成情况合计**/
		TAKE_ORDER_STATISTICS = getUrlApiHost() + "300613";
		/** 赞**/
		
		USER_PRAISE = getUrlApiHost() +  "300614";
		/** 持续用药信息**/
		CONTINUE_TAKE_INFO = getUrlApiHost() + "300615";
		
		// Uses faq.html where the field initializer uses faq.jsp, so this URL's value depends on
		// whether init() has been called.
		APP_HELP_CENTER = getHttpHost() + "pub/faq/faq.html";
	}

	public int getObjId() {
		return objId;
	}

	public void setObjId(int objId) {
		this.objId = objId;
	}

	public String getObjKey() {
		return objKey;
	}

	public void setObjKey(String objKey) {
		this.objKey = objKey;
	}

	public int getObjType() {
		return objType;
	}

	public void setObjType(int objType) {
		this.objType = objType;
	}

	/**
	 * Both default to 0, so a new instance reports URL_OBJ_TYPE_OTHER. Java allows these
	 * declarations below the accessors that use them.
	 */
	private int objId;
	private int objType;

	/**
	 * Empty input returns null before formatURL is reached; any other string is passed through
	 * formatURL first.
	 */
	public static final URLs parseURL(String url) {

		if (StringUtils.isEmpty(url))
			return null;

		URLs urls = null;

		url = formatURL(url);

		
		return urls;

	}

	private final static String parseObjId(String url, String url_type) {
		String objid;
		int begin = url.indexOf(url_type) + url_type.length();
		objid = url.substring(begin);

		if (objid.contains(URL_SPLITTER)) {
			String[] strs = objid.split(URL_SPLITTER);
			objid = strs[0];
		}

		return objid;
	}

	private final static String parseObjKey(String url, String url_type) {
		String objkey;
		url = URLDecoder.decode(url);

		int begin = url.indexOf(url_type) + url_type.length();
		objkey = url.substring(begin);

		if (objkey.contains("?")) {
			String[] strs = objkey.split("\\?");
			objkey = strs[0];
		}

		return objkey;
	}

	private static final String formatURL(String url) {
		if (!(url.startsWith(HTTP) || url.startsWith(HTTPS)))
			url = HTTP + URLEncoder.encode(url);
		return url;
	}
}
