/*
 * Static UI entry points: toasts, a back-button listener, login and exit dialogs, screen launches
 * with their extras, and broadcasts that carry refresh data. Most screens open through explicit
 * Intents whose extra keys and types must match what the target reads. showHome and the exit and
 * relogin paths also finish or clear activities.
 */
package net.zalneria.app.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.Toast;

import net.zalneria.app.AppContext;
import net.zalneria.app.AppStart;
import net.zalneria.app.R;
import net.zalneria.app.bean.PictureUrlList;
import net.zalneria.app.bean.MessageEle;
import net.zalneria.app.bean.News;
import net.zalneria.app.bean.QuestionChatList.AnswerDoctor;
import net.zalneria.app.bean.QuestionChatList.QuestionEvalute;
import net.zalneria.app.bean.User;
import net.zalneria.app.ui.About;
import net.zalneria.app.ui.AmountWithdrawDepositActivity;
import net.zalneria.app.ui.ChangePasswd;
import net.zalneria.app.ui.ChangeUserInfo;
import net.zalneria.app.ui.DoctorDetail;
import net.zalneria.app.ui.DoctorEvaluate;
import net.zalneria.app.ui.DoctorSelectView;
import net.zalneria.app.ui.FriendListView;
import net.zalneria.app.ui.InnerWebview;
import net.zalneria.app.ui.LoginDialog;
import net.zalneria.app.ui.Main;
import net.zalneria.app.ui.MedicalDetail;
import net.zalneria.app.ui.MessageDetail;
import net.zalneria.app.ui.MyDimencodeView;
import net.zalneria.app.ui.NewsDetail;
import net.zalneria.app.ui.PublishQuestionActivity;
import net.zalneria.app.ui.QuestionChatHideListView;
import net.zalneria.app.ui.QuestionChatListView;
import net.zalneria.app.ui.RegisterActivity1;
import net.zalneria.app.ui.RegisterActivity2;
import net.zalneria.app.ui.RemindModify;
import net.zalneria.app.ui.RemindNew;
import net.zalneria.app.ui.RemindView;
import net.zalneria.app.ui.ScoreDetail;
import net.zalneria.app.ui.ShareMessageListView;
import net.zalneria.app.ui.UserDiscoveryListView;
import net.zalneria.app.ui.UserInfo;

/**
 * 应用程序UI工具包：封装UI相关的一些操作
 */
public class UIHelper {

	/* ---------------- 提示 ---------------- */

	public static void ToastMessage(Context cont, String msg) {
		// These use the short duration; the int overloads take a string resource id instead of
		// text.
		Toast.makeText(cont, msg, Toast.LENGTH_SHORT).show();
	}

	public static void ToastMessage(Context cont, int msg) {
		Toast.makeText(cont, msg, Toast.LENGTH_SHORT).show();
	}

	public static void ToastMessageLong(Context cont, String msg) {
		Toast.makeText(cont, msg, Toast.LENGTH_LONG).show();
	}

	public static void ToastMessageLong(Context cont, int msg) {
		Toast.makeText(cont, msg, Toast.LENGTH_LONG).show();
	}

	/**
	 * 在屏幕下方居中显示，yOffset为距底部的距离
	 */
	public static void ToastMessageBML(Activity act, String msg, int yOffset) {
		// With BOTTOM gravity, yOffset is the distance up from the bottom edge.
		Toast toast = Toast.makeText(act, msg, Toast.LENGTH_LONG);
		toast.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, yOffset);
		toast.show();
	}

	/**
	 * 返回按钮：关闭当前界面
	 */
	public static View.OnClickListener finish(final Activity activity) {
		// Each call returns a new listener, which finishes the captured activity when clicked.
		return new View.OnClickListener() {
			public void onClick(View v) {
				activity.finish();
			}
		};
	}

	/* ---------------- 登录与退出 ---------------- */

	public static void showLoginDialog(Activity context) {
		Intent intent = new Intent(context, LoginDialog.class);
		// The LOGINTYPE extra is set to LoginDialog.LOGIN_MAIN, the same value
		// showShouldLoginDialog sends.
		intent.putExtra("LOGINTYPE", LoginDialog.LOGIN_MAIN);
		context.startActivity(intent);
	}

	/**
	 * 会话失效（如令牌过期或在其它设备登录）：提示原因并请用户重新登录
	 */
	public static void showShouldLoginDialog(final Context context, String msg) {
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle(R.string.relogin_title);
		builder.setMessage(msg);
		builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				// Login info is cleared only when the user confirms with OK.
				dialog.dismiss();
				((AppContext) context.getApplicationContext()).cleanLoginInfo();
				Intent intent = new Intent(context, LoginDialog.class);
				intent.putExtra("LOGINTYPE", LoginDialog.LOGIN_MAIN);
				// NEW_TASK allows starting from a non-activity context, and CLEAR_TOP finishes the
				// activities above an existing LoginDialog in the task.
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
				context.startActivity(intent);
			}
		});
		// A null listener on Cancel only dismisses the dialog and keeps the session.
		builder.setNegativeButton(android.R.string.cancel, null);
		builder.show();
	}

	/**
	 * 退出登录并关闭程序
	 */
	public static void Exit(final Activity cont) {
		AlertDialog.Builder builder = new AlertDialog.Builder(cont);
		builder.setTitle(R.string.app_exit_confirm);
		builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				// Login info is cleared and MemoBoxHelper unregistered before finishAffinity
				// closes this activity and the ones below it with the same affinity.
				dialog.dismiss();
				((AppContext) cont.getApplicationContext()).cleanLoginInfo();
				MemoBoxHelper.unregister();
				cont.finishAffinity();
			}
		});
		builder.setNegativeButton(android.R.string.cancel, null);
		builder.show();
	}

	/* ---------------- 界面跳转 ---------------- */

	public static void showHome(Activity activity) {
		Intent intent = new Intent(activity, Main.class);
		activity.startActivity(intent);
		// Finishing the caller takes it off the back stack, leaving Main on top.
		activity.finish();
	}

	public static void showWelcomePageView(Activity activity) {
		// commit() writes synchronously, so ever_flag is removed from app_config before AppStart
		// is launched.
		activity.getSharedPreferences("app_config", Context.MODE_PRIVATE).edit().remove("ever_flag").commit();
		// AppStart is started without finishing the caller.
		activity.startActivity(new Intent(activity, AppStart.class));
	}

	public static void showRegisterLink1(Activity activity) {
		activity.startActivity(new Intent(activity, RegisterActivity1.class));
	}

	public static void showRegisterLink2(Activity activity, Bundle bl) {
		Intent intent = new Intent(activity, RegisterActivity2.class);
		// Every entry of the caller's Bundle is copied into the Intent's extras.
		intent.putExtras(bl);
		activity.startActivity(intent);
	}

	public static void showAboutUs(Activity activity) {
		activity.startActivity(new Intent(activity, About.class));
	}

	public static void showChangePasswd(Activity activity) {
		activity.startActivity(new Intent(activity, ChangePasswd.class));
	}

	/**
	 * title and url are both passed as String extras.
	 */
	public static void showInnerWebview(Context context, String title, String url) {
		Intent intent = new Intent(context, InnerWebview.class);
		intent.putExtra("title", title);
		intent.putExtra("url", url);
		context.startActivity(intent);
	}

	public static void showUserInfo(Context context) {
		context.startActivity(new Intent(context, UserInfo.class));
	}

	/**
	 * All four values go as String extras under the keys type, typeName, value and limit.
	 */
	public static void showChangeUserInfo(Activity activity, String type, String typeName, String value, String limit) {
		Intent intent = new Intent(activity, ChangeUserInfo.class);
		intent.putExtra("type", type);
		intent.putExtra("typeName", typeName);
		intent.putExtra("value", value);
		intent.putExtra("limit", limit);
		activity.startActivity(intent);
	}

	public static void showMyDimencodeView(Context context, User user) {
		Intent intent = new Intent(context, MyDimencodeView.class);
		// The extra key is the full package-style string; putExtra accepting a User means User is
		// Serializable or Parcelable.
		intent.putExtra("net.zalneria.app.user", user);
		context.startActivity(intent);
	}

	public static void showScoreDetail(Activity activity) {
		activity.startActivity(new Intent(activity, ScoreDetail.class));
	}

	public static void showAmountWithdrawDeposit(Activity activity, int requestCode) {
		// The caller receives the result in onActivityResult under the given requestCode.
		activity.startActivityForResult(new Intent(activity, AmountWithdrawDepositActivity.class), requestCode);
	}

	public static void showPubQuestion(Context context) {
		context.startActivity(new Intent(context, PublishQuestionActivity.class));
	}

	public static void showDoctorSelectView(Activity activity) {
		activity.startActivity(new Intent(activity, DoctorSelectView.class));
	}

	public static void showQuestionChatList(Activity activity, long questId, String askerName, int isRead, boolean isPush) {
		Intent intent = new Intent(activity, QuestionChatListView.class);
		// All four values go in one Bundle; questId is a long and isRead an int, so the reader
		// needs getters of matching type.
		Bundle bl = new Bundle();
		bl.putLong("questId", questId);
		bl.putString("askerName", askerName);
		bl.putInt("isRead", isRead);
		bl.putBoolean("isPush", isPush);
		intent.putExtras(bl);
		activity.startActivity(intent);
	}

	public static void showQuestionChatHideList(Context context, long questId) {
		Intent intent = new Intent(context, QuestionChatHideListView.class);
		intent.putExtra("questId", questId);
		context.startActivity(intent);
	}

	public static void showDoctorEvaluate(Activity activity, long questId, AnswerDoctor ansDoc, QuestionEvalute quesEvalua) {
		Intent intent = new Intent(activity, DoctorEvaluate.class);
		// questId is a long extra, while ansDoc and quesEvalua are object extras of the
		// QuestionChatList types.
		intent.putExtra("questId", questId);
		intent.putExtra("ansDoc", ansDoc);
		intent.putExtra("quesEvalua", quesEvalua);
		activity.startActivity(intent);
	}

	public static void showDoctorDetail(Context context, String docId) {
		Intent intent = new Intent(context, DoctorDetail.class);
		// docId is a String here, unlike the long ids used for questions and news.
		intent.putExtra("docId", docId);
		context.startActivity(intent);
	}

	public static void showMedicalDetail(Context context, String visitId) {
		Intent intent = new Intent(context, MedicalDetail.class);
		intent.putExtra("visitId", visitId);
		context.startActivity(intent);
	}

	public static void showRemindNew(Activity activity) {
		activity.startActivity(new Intent(activity, RemindNew.class));
	}

	/**
	 * eventId is sent as a long extra.
	 */
	public static void showRemindView(Context context, long eventId) {
		Intent intent = new Intent(context, RemindView.class);
		intent.putExtra("eventId", eventId);
		context.startActivity(intent);
	}

	public static void showRemindModify(Activity activity) {
		activity.startActivity(new Intent(activity, RemindModify.class));
	}

	public static void showUserShareList(Context context, String userId, String nickName) {
		Intent intent = new Intent(context, UserDiscoveryListView.class);
		// userId and nickName are Strings; showFriendListView sends the same two keys and adds
		// initShowType.
		intent.putExtra("userId", userId);
		intent.putExtra("nickName", nickName);
		context.startActivity(intent);
	}

	public static void showFriendListView(Context context, String userId, String nickName, String initShowType) {
		Intent intent = new Intent(context, FriendListView.class);
		intent.putExtra("userId", userId);
		intent.putExtra("nickName", nickName);
		intent.putExtra("initShowType", initShowType);
		context.startActivity(intent);
	}

	public static void showShareMsgListview(Activity activity) {
		activity.startActivity(new Intent(activity, ShareMessageListView.class));
	}

	public static void showNewsDetail(Context context, News news) {
		Intent intent = new Intent(context, NewsDetail.class);
		intent.putExtra("news", news);
		// Both the whole News object and its id are sent, under news and newsId, so news must not
		// be null.
		intent.putExtra("newsId", news.getId());
		context.startActivity(intent);
	}

	public static void showMessageDetail(Context context, MessageEle msgele) {
		Intent intent = new Intent(context, MessageDetail.class);
		intent.putExtra("msgele", msgele);
		// isPush is fixed to false on this path.
		intent.putExtra("isPush", false);
		context.startActivity(intent);
	}

	/* ---------------- 广播 ---------------- */

	public static void sendBroadCast(Context context, String action) {
		// This method and the next three are identical: each sends an Intent with only the given
		// action and no extras.
		context.sendBroadcast(new Intent(action));
	}

	public static void sendBroadCastNewInfo(Context context, String action) {
		context.sendBroadcast(new Intent(action));
	}

	public static void sendBroadCastUpload(Context context, String action) {
		context.sendBroadcast(new Intent(action));
	}

	public static void sendBroadCastTakeMedicine(Context context, String action) {
		context.sendBroadcast(new Intent(action));
	}

	public static void sendBroadCastFeedBgImg(Context context, String action, String feedBgImgUrl) {
		Intent intent = new Intent(action);
		// The background image URL goes as the feedBgImgUrl String extra.
		intent.putExtra("feedBgImgUrl", feedBgImgUrl);
		context.sendBroadcast(intent);
	}

	public static void sendBroadCastMessageRead(Context context, String action, long msgId) {
		Intent intent = new Intent(action);
		// msgId is sent as a long extra.
		intent.putExtra("msgId", msgId);
		context.sendBroadcast(intent);
	}

	public static void sendBroadCastQuestionRefresh(Context context, String action, long quesId, String operation) {
		Intent intent = new Intent(action);
		// quesId goes as a long and operation as a String extra.
		intent.putExtra("quesId", quesId);
		intent.putExtra("operation", operation);
		context.sendBroadcast(intent);
	}

	public static void sendBroadCastNewsAction(Context context, String action, long newsId, int type, int value) {
		Intent intent = new Intent(action);
		// newsId is a long while type and value are ints, so receivers read them with getters of
		// matching type.
		intent.putExtra("newsId", newsId);
		intent.putExtra("type", type);
		intent.putExtra("value", value);
		context.sendBroadcast(intent);
	}

	public static void showResetPasswdView(Activity activity) {
		activity.startActivity(new Intent(activity, net.zalneria.app.ui.ResetPasswd.class));
	}

	/**
	 * 扫描二维码：optFlag 为网页传来的操作标识
	 */
	public static void showCaptureActivity(Context context, String optFlag) {
		Intent intent = new Intent(context, net.zalneria.app.ui.CaptureActivity.class);
		// optFlag is passed through unchanged as a String extra.
		intent.putExtra("optFlag", optFlag);
		context.startActivity(intent);
	}

	/**
	 * 选择图片：选中的图片路径加入 BitmapContainer.selectPicPathLst
	 */
	public static void showPictureSelect(Activity activity) {
		activity.startActivity(new Intent(activity, net.zalneria.app.ui.PictureSelect.class));
	}

	/**
	 * 查看已选的第position张图片（可删除）
	 */
	public static void showPictureViewer(Activity activity, int position) {
		Intent intent = new Intent(activity, net.zalneria.app.ui.PictureViewer.class);
		// position is sent as an int extra.
		intent.putExtra("position", position);
		activity.startActivity(intent);
	}

	/**
	 * 查看网络图片：打开开始位置的原图
	 */
	public static void showScalePictureFragmentView(Context context, PictureUrlList pUrlLst) {
		// getImages() returns one String array per image, and beginPosition must be a valid index
		// into it. Element 1 of that array is opened with ACTION_VIEW, so whichever installed app
		// handles the URI shows it.
		String[] urls = pUrlLst.getImages().get(pUrlLst.getBeginPosition());
		context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(urls[1])));
	}

	/**
	 * 分享详情：打开该分享所在的动态列表
	 */
	public static void showShareDetail(Context context, long shareId) {
		Intent intent = new Intent(context, net.zalneria.app.ui.ShareDetail.class);
		// shareId is sent as a long extra.
		intent.putExtra("shareId", shareId);
		context.startActivity(intent);
	}

	public static void showNewsCommentListView(Context context, long newsId) {
		Intent intent = new Intent(context, net.zalneria.app.ui.NewsCommentListView.class);
		// newsId is sent as a long extra, the same key and type that sendBroadCastNewsAction uses.
		intent.putExtra("newsId", newsId);
		context.startActivity(intent);
	}
}
