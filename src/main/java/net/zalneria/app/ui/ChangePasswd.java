/*
 * Screen where a user changes the password by typing the current one and the new one twice. The
 * save click hides the keyboard, rejects empty fields or a mismatched repeat locally, and only
 * then calls changePassWord. changePassWord sends the change on a worker thread and reports back
 * through a Handler. On success the screen closes; on failure it shows the Result's error text or
 * the exception's toast.
 */
package net.zalneria.app.ui;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import net.zalneria.app.AppContext;
import net.zalneria.app.AppException;
import net.zalneria.app.R;
import net.zalneria.app.bean.Result;
import net.zalneria.app.common.UIHelper;
import net.zalneria.app.widget.LoadingDialog;

/**  
 *declare:
 *修改密码界面，需要用户输入原密码和新密码
 *  
 */
public class ChangePasswd extends BaseActivity{
	private ImageButton chg_passwd_btn_back;
	private TextView ori_passwd, new_passwd, renew_passwd;
	private Button save_change_btn;
	private LoadingDialog loading;
	private AppContext appContext;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.change_passwd);
		
		appContext = (AppContext) getApplication();
		
		final RelativeLayout contentLayout = (RelativeLayout) findViewById(R.id.chg_passwd_content_layout);
		
		chg_passwd_btn_back = (ImageButton) findViewById(R.id.chg_passwd_btn_back);
		chg_passwd_btn_back.setOnClickListener(UIHelper.finish(this));
		ori_passwd = (TextView) findViewById(R.id.ori_passwd);
		new_passwd = (TextView) findViewById(R.id.new_passwd);
		renew_passwd = (TextView) findViewById(R.id.renew_passwd);
		save_change_btn = (Button)findViewById(R.id.save_change_btn);
		
		save_change_btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				

				InputMethodManager imm = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(contentLayout.getWindowToken(), 0);
				
				String ori_passwd_txt = ori_passwd.getText().toString();
				String new_passwd_txt = new_passwd.getText().toString();
				String renew_passwd_txt = renew_passwd.getText().toString();
				// All three fields must be non-empty; the text is not trimmed, so spaces count as
				// content.
				if( (ori_passwd_txt.length() == 0) || (new_passwd_txt.length() == 0) || (renew_passwd_txt.length() == 0) ){
					UIHelper.ToastMessage(ChangePasswd.this, getString(R.string.pass_word_not_empty));
				}
				else if( !new_passwd_txt.equals(renew_passwd_txt) ){
					UIHelper.ToastMessage(ChangePasswd.this, getString(R.string.pass_word_not_same));
				}
				else{
					changePassWord(ori_passwd_txt, new_passwd_txt);
				}
			}
		});
	}
	

	private void changePassWord(final String oriPassWord, final String newPassWord) {
		// A new dialog is created on every call and stored in the field that the handler
		// dismisses.
		loading = new LoadingDialog(this);
		loading.setLoadText("提交修改···");
		loading.show();
		// Created inside the click callback, so it is bound to the main thread and handleMessage
		// runs there.
		final Handler handler = new Handler(){
			public void handleMessage(Message msg) {
				loading.dismiss();
				// what=1 means success; 0 means a refused change with the Result in obj; -1 means
				// an AppException in obj.
				if (msg.what>0) {
					UIHelper.ToastMessage(ChangePasswd.this, getString(R.string.change_pass_word_suc));
					finish();
				}
				else if(msg.what==0){
					UIHelper.ToastMessage(ChangePasswd.this, getString(R.string.change_pass_word_fail)+((Result)msg.obj).getErrorMessage());
				}else if(msg.what==-1){
					((AppException)msg.obj).makeToast(ChangePasswd.this);
				}
			}
		};
		new Thread(){
			public void run() {
				Message msg = new Message();
				// Preset to 0 so the message has a defined outcome before the request runs.
				msg.what = 0;
				try {
					Result res = ((AppContext)getApplication()).changePassWord(oriPassWord, newPassWord);
					if(res.OK()){
						msg.what = 1;
					}else{
						msg.what = 0;
						msg.obj = res;
					}
				} catch (AppException e) {
					e.printStackTrace();
					msg.what = -1;
					msg.obj = e;
				}
				// Every path through the try, success or AppException, ends in this single send
				// back to the main thread.
				handler.sendMessage(msg);
			};
		}.start();
		
	}
}
