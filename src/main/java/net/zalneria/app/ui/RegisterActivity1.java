/*
 * First registration step: checks the entered phone number and asks the server to send a captcha
 * to it. The click handler validates on the main thread, shows a loading dialog and calls
 * sendCaptcha on a worker thread. mHandler then dismisses the dialog and either opens the second
 * step with the number or shows the error.
 */
package net.zalneria.app.ui;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;

import net.zalneria.app.AppContext;
import net.zalneria.app.AppException;
import net.zalneria.app.R;
import net.zalneria.app.bean.Result;
import net.zalneria.app.common.StringUtils;
import net.zalneria.app.common.UIHelper;
import net.zalneria.app.widget.LoadingDialog;

public class RegisterActivity1 extends BaseActivity {

	private ImageButton register1_btn_back;
	private EditText phone_number_input;
	private Button register_next_btn;
	private InputMethodManager imm; //输入法管理器
	private AppContext appContext;
	private LoadingDialog loading;
	/**
	 * Read at click time; mHandler passes it under "mobile" to the next step.
	 */
	private String sendMobile;

	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {			
			loading.dismiss();
			if (msg.what == 1) {
				Bundle bl = new Bundle();
				bl.putString("mobile", sendMobile);
				UIHelper.showRegisterLink2(RegisterActivity1.this, bl);
			} else if (msg.what == 0 && msg.obj != null) {
				Result res = (Result) msg.obj;
				UIHelper.ToastMessage(RegisterActivity1.this, res.getErrorMessage());
			} else if (msg.what == -1 && msg.obj != null) {
				((AppException) msg.obj).makeToast(RegisterActivity1.this);
			}

		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.register_link1);

		appContext = (AppContext) getApplication();
		imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);

		register1_btn_back = (ImageButton) findViewById(R.id.register1_btn_back);
		register1_btn_back.setOnClickListener(UIHelper.finish(this));

		phone_number_input = (EditText) findViewById(R.id.phone_number_input);
		register_next_btn = (Button) findViewById(R.id.register_next_btn);

		register_next_btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View v) {
				imm.hideSoftInputFromWindow(v.getWindowToken(),0);
				sendMobile = phone_number_input.getText().toString();
				// Empty input and numbers failing isMobileNum are rejected with a toast before any
				// request is sent.
				if (StringUtils.isEmpty(sendMobile)) {
					UIHelper.ToastMessage(appContext,R.string.register_phone_null);
				} else if (!StringUtils.isMobileNum(sendMobile)) {
					UIHelper.ToastMessage(appContext,R.string.register_phone_illegal);
				} else {
					// Assigned before the worker starts, so mHandler can dismiss it when the reply
					// arrives.
					loading = new LoadingDialog(RegisterActivity1.this);
					loading.setLoadText("发送中···");
					loading.show();
					new Thread() {
						public void run() {
							Message msg = mHandler.obtainMessage();
							try {
								Result rs = appContext.sendCaptcha(sendMobile, "01","sms");
								if (rs != null && rs.OK()) {
									msg.what = 1;
									msg.obj = rs;
								} else {
									msg.what = 0;
									msg.obj = rs;
								}
							} catch (AppException e) {
								e.printStackTrace();
								msg.what = -1;
								msg.obj = e;
							}
							mHandler.sendMessage(msg);
						}
					}.start();
				}

			}
		});

	}

}
