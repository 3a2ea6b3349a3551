/*
 * Login screen: it checks that account and password are non-empty, runs loginVerify on a
 * background thread, and posts the outcome to a UI-thread Handler. The codes are msg.what 1 for
 * success, 0 for a rejected login and -1 for an AppException. On success it saves the login info
 * and a contact record, then opens Main or Setting depending on the LOGINTYPE extra and finishes.
 * A global layout listener moves the logo and account field up while the soft keyboard takes
 * screen height. The account field is prefilled from the saved login info, or from the static
 * globalAccount when it is still empty on resume.
 */
package net.zalneria.app.ui;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.inputmethod.InputMethodManager;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import net.zalneria.app.AppContext;
import net.zalneria.app.AppException;
import net.zalneria.app.R;
import net.zalneria.app.bean.Result;
import net.zalneria.app.bean.User;
import net.zalneria.app.common.DbHelper;
import net.zalneria.app.common.DisplayUtil;
import net.zalneria.app.common.StringUtils;
import net.zalneria.app.common.UIHelper;
import net.zalneria.app.widget.LoadingDialog;
import net.zalneria.app.widget.MultiGestureMonitor;

/**
 * 
 *	用户登录
 *
 */
public class LoginDialog extends BaseActivity {
	private RelativeLayout.LayoutParams iconWordlayoutParam;
	private RelativeLayout.LayoutParams accountlayoutParam;
	private ImageView loginIconWord;
	private RelativeLayout logLayout;
	
	private InputMethodManager imm;
	private AutoCompleteTextView mAccount;
	private EditText mPwd;
	private TextView cutline;
	private TextView register_link;
	private TextView forget_passwd_link;
	private Button btn_login;
	private LoadingDialog Loading;
	
	private MultiGestureMonitor multiGestureMonitor;
	/**
	 * Static, so one value is shared by every LoginDialog. onResume copies it into the account
	 * field only when that field is empty.
	 */
	public static String globalAccount;
	private AnimationDrawable loadingAnimation;
	/**
	 * Taken from the LOGINTYPE extra, with LOGIN_OTHER as the default. It only decides which
	 * screen opens after a successful login.
	 */
	private int curLoginType;
	public static final int LOGIN_OTHER = 0;	// 来自其它者
	public static final int LOGIN_MAIN = 1;		// 第一个导航页面
	public static final int LOGIN_SETTING = 2;	// "我" / "设置"
	
	@Override
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		setContentView(R.layout.login_dialog);
        
		imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        
		curLoginType = this.getIntent().getIntExtra("LOGINTYPE", LOGIN_OTHER);
        
		loginIconWord = (ImageView)findViewById(R.id.login_icon_word_view);
		// The layout params objects are kept so the keyboard listener can change margins on them
		// in place.
		iconWordlayoutParam = (RelativeLayout.LayoutParams)loginIconWord.getLayoutParams();

		mAccount = (AutoCompleteTextView)findViewById(R.id.login_account);
		accountlayoutParam = (RelativeLayout.LayoutParams)mAccount.getLayoutParams();
		
		mPwd = (EditText)findViewById(R.id.login_password);
		cutline = (TextView)findViewById(R.id.cutline);
        
		register_link = (TextView)findViewById(R.id.login_reg_link);
		register_link.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				UIHelper.showRegisterLink1(LoginDialog.this);
			}
		});
		
		btn_login = (Button)findViewById(R.id.login_btn_login);
		btn_login.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String account = mAccount.getText().toString();
				String pwd = mPwd.getText().toString();
				boolean isRememberMe = true;
                
				// 判断输入
				if(StringUtils.isEmpty(account)){
					UIHelper.ToastMessage(v.getContext(), getString(R.string.msg_login_user_null));
					return;
				}
				else if(StringUtils.isEmpty(pwd)){
					UIHelper.ToastMessage(v.getContext(), getString(R.string.msg_login_pwd_null));
					return;
				}
				// The keyboard is hidden before the loading dialog appears.
				imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
				login(account,pwd,isRememberMe);
			}
		});
        
		forget_passwd_link = (TextView)findViewById(R.id.forget_passwd_link);
		forget_passwd_link.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				UIHelper.showResetPasswdView(LoginDialog.this);
			}
		});

		// 初始化登录用户名
		AppContext ac = (AppContext)getApplication();
		// The account field is prefilled from the saved login info when it holds an account.
		User user = ac.getLoginInfo();

		if(!StringUtils.isEmpty(user.getAccount()))
			mAccount.setText(user.getAccount());
		
		if(!StringUtils.isEmpty(user.getPassWd())){
		}
		
		setSoftResizeListener();
		// 获取焦点
		mAccount.requestFocus();
		// The monitor receives every touch through dispatchTouchEvent.
		multiGestureMonitor = new MultiGestureMonitor(this);
	}
	
	@Override
	public void onResume(){
		super.onResume();
		// Only an empty field is filled, so a prefilled or typed account is never overwritten
		// here.
		if(mAccount.getText().toString().length() == 0)
			mAccount.setText(LoginDialog.globalAccount);
	}
	
	/**
	 * 用户登录验证
	 * @param account
	 * @param pwd
	 * @param isRememberMe
	 */
	private void login(final String account,final String pwd,final boolean isRememberMe)
	{
		// A new loading dialog is made for each attempt and dismissed in the handler's branches.
		Loading = new LoadingDialog(this);
		Loading.setLoadText("正在登录···");
		Loading.show();
		// A Handler created here binds to the UI thread's Looper, so handleMessage can touch views
		// and start activities.
		final Handler handler = new Handler(){
			public void handleMessage(Message msg) {
				AppContext ac = (AppContext)getApplication();
				if(msg.what == 1)
				{
					User user = (User)msg.obj;
					if(user != null)
					{
						UIHelper.ToastMessage(LoginDialog.this, R.string.msg_login_success);
						// LOGIN_MAIN opens Main with a slide animation. LOGIN_OTHER and any
						// unknown value open Main without one.
						if (curLoginType == LOGIN_MAIN) {
							Intent startOtherIntent = new Intent(LoginDialog.this, Main.class);
							startOtherIntent.putExtra("LOGIN", true);
							LoginDialog.this.startActivity(startOtherIntent);
							LoginDialog.this.overridePendingTransition(android.R.anim.slide_in_left,android.R.anim.slide_out_right);							
						} else if (curLoginType == LOGIN_SETTING) {
				        	Intent startOtherIntent = new Intent(LoginDialog.this, Setting.class);
				        	startOtherIntent.putExtra("LOGIN", true);
				        	LoginDialog.this.startActivity(startOtherIntent);
				        } else {
							Intent startOtherIntent = new Intent(LoginDialog.this, Main.class);
							startOtherIntent.putExtra("LOGIN", true);
							LoginDialog.this.startActivity(startOtherIntent);
						}
						Loading.dismiss();
						LoginDialog.this.finish();
					}
				}
				else if(msg.what == 0)
				{
					// On a rejected login the saved login info is cleared, and the server message
					// is appended to the failure text.
					ac.cleanLoginInfo();
					Loading.dismiss();
					UIHelper.ToastMessage(LoginDialog.this, getString(R.string.msg_login_fail) + msg.obj);
				}
				else if(msg.what == -1)
				{
					ac.cleanLoginInfo();
					Loading.dismiss();
					((AppException)msg.obj).makeToast(LoginDialog.this);
				}
			}
		};
		// The network check runs off the UI thread, and its result comes back only through
		// handler.
		new Thread(){
			public void run() {
				AppContext ac = (AppContext)getApplication();
				Message msg = new Message();
				try {
					User user = ac.loginVerify(account, pwd, "10", "");
					Result res = user.getValidate();
					// On success the account is stored as both account and phone number along with
					// the password. It is saved and reloaded before the contact row is written.
					if(res.OK())
					{
						user.setAccount(account);
						user.setPhoneNo(account);
						user.setPassWd(pwd);
						ac.saveLoginInfo(user);//保存登录信息
						ac.initLoginInfo();	   //更新登录信息
						
						DbHelper.getInstance(ac).SaveUserInfo(user.getUid(), user.getRealName(), user.getAvatar());//保存联系人信息
						
						msg.what = 1;
						msg.obj = user;
					}else{
						msg.what = 0;
						msg.obj = res.getErrorMessage();
					}
				} catch (AppException e) {
					e.printStackTrace();
					msg.what = -1;
					msg.obj = e;
				}
				// Exactly one message is sent for each attempt, whichever branch ran.
				handler.sendMessage(msg);
			}
		}.start();
	}
	/**
	 * 监听软键盘显示事件
	 */
	private void setSoftResizeListener() {
		logLayout = (RelativeLayout) this.findViewById(R.id.logindialog_space);

		logLayout.getViewTreeObserver().addOnGlobalLayoutListener(
				new ViewTreeObserver.OnGlobalLayoutListener() {
					@Override
					public void onGlobalLayout() {
						// Root height minus layout height, in pixels. A difference over 100 is
						// taken as the keyboard showing. For example, a root of 1920 and a layout
						// of 1100 give 820, so the 30dp margins are used.
						int heightDiff = logLayout.getRootView().getHeight()
								- logLayout.getHeight();
						// Margins already set for this keyboard state: setting them again would
						// request another layout and so call this listener without end.
						if (iconWordlayoutParam.topMargin == DisplayUtil.dip2px(LoginDialog.this, heightDiff > 100 ? 30.0f : 120.0f))
							return;
						if (heightDiff > 100) {
							iconWordlayoutParam.setMargins(0, DisplayUtil.dip2px(LoginDialog.this, 30.0f), 0, 0);
							loginIconWord.setLayoutParams(iconWordlayoutParam);
							
							accountlayoutParam.setMargins(0, DisplayUtil.dip2px(LoginDialog.this, 30.0f), 0, 0);
						} else {
							iconWordlayoutParam.setMargins(0, DisplayUtil.dip2px(LoginDialog.this, 120.0f), 0, 0);
							loginIconWord.setLayoutParams(iconWordlayoutParam);
							
							accountlayoutParam.setMargins(0, DisplayUtil.dip2px(LoginDialog.this, 60.0f), 0, 0);
						}
					}
				});
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back finishes the screen, and super still handles the key afterwards.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			finish();
		}
		return super.onKeyDown(keyCode, event);
	}
	
	@Override
	public boolean dispatchTouchEvent(MotionEvent event) {
		// Every touch reaches the gesture monitor before normal dispatch. The monitor's result
		// does not change what is returned.
		multiGestureMonitor.onTouchEvent(event);
		return super.dispatchTouchEvent(event);
		
	}
}
