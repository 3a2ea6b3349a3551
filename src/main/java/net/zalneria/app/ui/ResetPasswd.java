/*
 * Resets a forgotten password in two steps. One button checks the mobile number and asks the
 * server for a captcha; the other checks the mobile number, captcha and new password and calls the
 * reset API. Both requests go through run, which performs the Call on a new thread and posts the
 * outcome to a Handler made on the UI thread, where it becomes a toast. Only the reset closes the
 * screen on success.
 */
package net.zalneria.app.ui;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;

import net.zalneria.app.AppException;
import net.zalneria.app.R;
import net.zalneria.app.api.ApiClient;
import net.zalneria.app.bean.Result;
import net.zalneria.app.common.StringUtils;
import net.zalneria.app.common.UIHelper;

/**
 * 找回密码：手机号获取验证码，输入验证码和新密码后重置
 */
public class ResetPasswd extends BaseActivity {

	/**
	 * The three input fields are read afresh on every button click.
	 */
	private EditText mobileTxt;
	private EditText captchaTxt;
	private EditText passwordTxt;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.reset_passwd);

		ImageButton backBtn = (ImageButton) findViewById(R.id.reset_passwd_btn_back);
		backBtn.setOnClickListener(UIHelper.finish(this));
		mobileTxt = (EditText) findViewById(R.id.reset_mobile);
		captchaTxt = (EditText) findViewById(R.id.reset_captcha);
		passwordTxt = (EditText) findViewById(R.id.reset_new_passwd);

		Button captchaBtn = (Button) findViewById(R.id.reset_get_captcha);
		captchaBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				final String mobile = mobileTxt.getText().toString().trim();
				if (!checkMobile(mobile))
					return;
				run(new Call() {
					public Result call() throws AppException {
						return mAppContext.sendCaptcha(mobile, "10", "sms");
					}
				}, getString(R.string.msg_send), false);
			}
		});

		Button submitBtn = (Button) findViewById(R.id.reset_submit_btn);
		submitBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				final String mobile = mobileTxt.getText().toString().trim();
				final String captcha = captchaTxt.getText().toString().trim();
				// The password is not trimmed, so any surrounding spaces reach isPasswordChar and
				// the server as typed.
				final String password = passwordTxt.getText().toString();
				if (!checkMobile(mobile))
					return;
				if (StringUtils.isEmpty(captcha)) {
					UIHelper.ToastMessage(ResetPasswd.this, R.string.phone_check_hint);
					return;
				}
				if (StringUtils.isEmpty(password)) {
					UIHelper.ToastMessage(ResetPasswd.this, R.string.password_length_err);
					return;
				}
				if (!StringUtils.isPasswordChar(password)) {
					UIHelper.ToastMessage(ResetPasswd.this, R.string.password_illegal);
					return;
				}
				run(new Call() {
					public Result call() throws AppException {
						return ApiClient.resetPassWord(mAppContext, mobile, password, captcha);
					}
				}, getString(R.string.reset_pass_word_suc), true);
			}
		});
	}

	/**
	 * Shows a toast and returns false for an empty number first, then for one that isMobileNum
	 * rejects; only a number passing both checks leads to a request.
	 */
	private boolean checkMobile(String mobile) {
		if (StringUtils.isEmpty(mobile)) {
			UIHelper.ToastMessage(this, R.string.register_phone_null);
			return false;
		}
		if (!StringUtils.isMobileNum(mobile)) {
			UIHelper.ToastMessage(this, R.string.register_phone_illegal);
			return false;
		}
		return true;
	}

	private interface Call {
		Result call() throws AppException;
	}

	/**
	 * 在线程中请求，成功时提示okText，finishOnOk为真时关闭界面
	 */
	private void run(final Call call, final String okText, final boolean finishOnOk) {
		// Created inside a click handler, so it is bound to the UI thread's looper, and
		// handleMessage may touch views and finish the activity.
		final Handler handler = new Handler() {
			public void handleMessage(Message msg) {
				// msg.what carries the outcome: 1 for a Result whose OK() is true, 0 for a refused
				// Result holding the error message, and -1 for an AppException.
				if (msg.what == 1) {
					UIHelper.ToastMessage(ResetPasswd.this, okText);
					if (finishOnOk)
						finish();
				} else if (msg.what == 0) {
					UIHelper.ToastMessage(ResetPasswd.this, ((Result) msg.obj).getErrorMessage());
				} else {
					((AppException) msg.obj).makeToast(ResetPasswd.this);
				}
			}
		};
		// Each request gets a fresh thread, and obtainMessage ties its reply to this request's
		// handler.
		new Thread() {
			public void run() {
				Message msg = handler.obtainMessage();
				try {
					Result res = call.call();
					msg.what = res.OK() ? 1 : 0;
					msg.obj = res;
				} catch (AppException e) {
					msg.what = -1;
					msg.obj = e;
				}
				handler.sendMessage(msg);
			}
		}.start();
	}
}
