package net.zalneria.app.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.Toast;

import net.zalneria.app.AppContext;
import net.zalneria.app.AppStart;
import net.zalneria.app.R;
import net.zalneria.app.ui.LoginDialog;
import net.zalneria.app.ui.Main;

/**
 * 应用程序UI工具包：封装UI相关的一些操作
 */
public class UIHelper {

	/* ---------------- 提示 ---------------- */

	public static void ToastMessage(Context cont, String msg) {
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
		Toast toast = Toast.makeText(act, msg, Toast.LENGTH_LONG);
		toast.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, yOffset);
		toast.show();
	}

	/**
	 * 返回按钮：关闭当前界面
	 */
	public static View.OnClickListener finish(final Activity activity) {
		return new View.OnClickListener() {
			public void onClick(View v) {
				activity.finish();
			}
		};
	}

	/* ---------------- 登录与退出 ---------------- */

	public static void showLoginDialog(Activity context) {
		Intent intent = new Intent(context, LoginDialog.class);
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
				dialog.dismiss();
				((AppContext) context.getApplicationContext()).cleanLoginInfo();
				Intent intent = new Intent(context, LoginDialog.class);
				intent.putExtra("LOGINTYPE", LoginDialog.LOGIN_MAIN);
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
				context.startActivity(intent);
			}
		});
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
				dialog.dismiss();
				((AppContext) cont.getApplicationContext()).cleanLoginInfo();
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
		activity.finish();
	}

	public static void showWelcomePageView(Activity activity) {
		activity.getSharedPreferences("app_config", Context.MODE_PRIVATE).edit().remove("ever_flag").commit();
		activity.startActivity(new Intent(activity, AppStart.class));
	}

	public static void showRegisterLink1(Activity activity) {
		activity.startActivity(new Intent(activity, net.zalneria.app.ui.RegisterActivity1.class));
	}

	public static void showRegisterLink2(Activity activity, Bundle bl) {
		Intent intent = new Intent(activity, net.zalneria.app.ui.RegisterActivity2.class);
		intent.putExtras(bl);
		activity.startActivity(intent);
	}

	public static void showAboutUs(Activity activity) {
		activity.startActivity(new Intent(activity, net.zalneria.app.ui.About.class));
	}

	public static void showChangePasswd(Activity activity) {
		activity.startActivity(new Intent(activity, net.zalneria.app.ui.ChangePasswd.class));
	}

	public static void showInnerWebview(Context context, String title, String url) {
		Intent intent = new Intent(context, net.zalneria.app.ui.InnerWebview.class);
		intent.putExtra("title", title);
		intent.putExtra("url", url);
		context.startActivity(intent);
	}

	/* ---------------- 广播 ---------------- */

	public static void sendBroadCast(Context context, String action) {
		context.sendBroadcast(new Intent(action));
	}
}
