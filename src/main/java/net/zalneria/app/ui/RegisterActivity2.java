/*
 * Runs the second registration step: the user enters the SMS code, a password and an optional
 * invite code, and the account is then completed for the mobile number passed in the starting
 * intent. Network calls run on plain worker threads and report back through handlers created on
 * the main thread, with what set to 1 for success, 0 for a failed Result and -1 for an
 * AppException. An SMS receiver, registered at creation and after each resend, scans incoming
 * messages for a six-digit code, fills it in and ends the 120-second resend countdown. The
 * countdown is driven by UpdateHint reposting itself on hintHandler every second until hintStop is
 * set.
 */
package net.zalneria.app.ui;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.telephony.SmsMessage;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.zalneria.app.AppContext;
import net.zalneria.app.AppException;
import net.zalneria.app.R;
import net.zalneria.app.bean.Invite;
import net.zalneria.app.bean.Result;
import net.zalneria.app.common.MethodsCompat;
import net.zalneria.app.common.StringUtils;
import net.zalneria.app.common.UIHelper;
import net.zalneria.app.widget.LinkTouchMovementMethod;
import net.zalneria.app.widget.LoadingDialog;
import net.zalneria.app.widget.NoLineClickSpan;

public class RegisterActivity2 extends BaseActivity {
	private AppContext appContext;
	private InputMethodManager imm ;
	/**
	 * Mobile number taken from the "mobile" intent extra; it is the target of every captcha
	 * request and of the final registration.
	 */
	private String sendMobile;
	private String sendPassword;
	private String inviteCode;
	/**
	 * Shared between the SMS receiver, which stores a parsed code here before smsHandler copies it
	 * into the field, and the submit button, which overwrites it with the field's current text.
	 */
	private String checkCode;
	private LoadingDialog loading;
	private TextView resend_hint;
	private TextView voice_check_hint;
	private UpdateHint updHint;
	/**
	 * Read by UpdateHint to decide whether to repost itself; set by hintHandler when the countdown
	 * runs out and by onDestroy.
	 */
	private boolean hintStop=false;
	private TextView invite_input;
	private TextView password_input;
	private EditText phone_check_msg;
	private Button register_next_btn;
	/**
	 * Tracks whether smsReceiver is currently registered, so unregisterReceiver, which throws
	 * IllegalArgumentException for an unregistered receiver, is only called when needed.
	 */
	private boolean registerFlag=false;
	/**
	 * Seconds left before resending is allowed; initResendHint sets it to 120 and each hintHandler
	 * message lowers it by one.
	 */
	private int sec=0;
	private int sendType=0;//0无发送操作，1重新发送，2语音验证码
	/**
	 * Matches exactly six digits not touching other digits: in "code 123456." it finds 123456,
	 * while "1234567" gives no match.
	 */
	private String patternCoder="(?<!\\d)\\d{6}(?!\\d)";
	/**
	 * Enabled-state text colour restored on resend_hint once the countdown ends.
	 */
	private ColorStateList csl;
	private ImageButton register2_btn_back;
	/**
	 * Handles a tap on the voice-code span: after confirmation it asks for the captcha by "call"
	 * instead of "sms", and the result goes to mHandler with sendType 2.
	 */
	public NoLineClickSpan.SpanTextClickListener spanListner = new NoLineClickSpan.SpanTextClickListener(){
		@Override
		public void onSpanTextClick(View view, Object obj) {
			AlertDialog.Builder builder = MethodsCompat.getInfoAlertDialogBuilder(view.getContext());
			builder.setTitle(R.string.hint);
			builder.setMessage(R.string.voice_call_sure);
			builder.setPositiveButton(R.string.sure, new AlertDialog.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					loading=new LoadingDialog(RegisterActivity2.this);
			    	loading.setLoadText("请求中...");
					loading.show();
					sendType=2;
					new Thread(){
						public void run() {
							Message msg = mHandler.obtainMessage();
							try {
								Result rs=appContext.sendCaptcha(sendMobile, "01", "call");
								if(rs!=null && rs.OK()){
									msg.what = 1;
									msg.obj = rs;
								}else{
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
			});
			builder.setNegativeButton(R.string.cancle,new AlertDialog.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog,int which) {
					dialog.dismiss();
				}
			});
			builder.show();
		}
		
	};
	/**
	 * Runs once per countdown tick on the main thread: it lowers sec and shows the remaining time,
	 * and at zero it stops the ticking and turns resend_hint into an enabled, clickable prompt.
	 */
	private Handler hintHandler=new Handler(){
		public void handleMessage(Message msg){
			if(sec>0){
				sec--;
		     	resend_hint.setText(getString(R.string.resend_hint,sec));
			}else{
				hintStop=true;
				resend_hint.setEnabled(true);
				resend_hint.setText(R.string.resend_click_txt);
				resend_hint.setTextColor(csl);
			}
		}
	};
	private TextWatcher txWatcher=new TextWatcher() {
		@Override
		public void afterTextChanged(Editable s) {}
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			if(phone_check_msg.getText().toString().length()>0 &&
					password_input.getText().toString().length()>0){
				register_next_btn.setBackgroundResource(R.drawable.register_next_btn_selector);
				register_next_btn.setTextColor(Color.parseColor("#ffffffff"));
				register_next_btn.setEnabled(true);
			}else{
				register_next_btn.setBackgroundResource(R.drawable.register_next_disable_bt);
				register_next_btn.setTextColor(Color.parseColor("#ff999999"));
				register_next_btn.setEnabled(false);
			}
			
		}
	};
	
	/**
	 * Shared by the resend and voice-call requests; sendType tells which one finished. Only a
	 * successful SMS resend restarts the countdown.
	 */
	private Handler mHandler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			if(loading!=null)loading.dismiss();
			if(msg.what==1){
				if(sendType==1){
					UIHelper.ToastMessage(RegisterActivity2.this,R.string.msg_send);
					initResendHint();
				}else if(sendType ==2){
					UIHelper.ToastMessage(RegisterActivity2.this,R.string.careof_phone);
				}
			}else if(msg.what==0 && msg.obj!=null){
				Result res=(Result)msg.obj;
				UIHelper.ToastMessage(RegisterActivity2.this,res.getErrorMessage());
			}else if(msg.what==-1 && msg.obj!=null){
				((AppException)msg.obj).makeToast(RegisterActivity2.this);
			}
		}
	};
	/**
	 * Receives the completeRegister outcome; on success it stores the mobile as the login account
	 * before opening the login dialog.
	 */
	private Handler cmtHandler=new Handler(){
		@Override
		public void handleMessage(Message msg) {
			if(loading!=null)loading.dismiss();
			if(msg.what==1){
				UIHelper.ToastMessage(RegisterActivity2.this,"注册成功!");
				LoginDialog.globalAccount=sendMobile;
				//跳转登录界面
				UIHelper.showLoginDialog(RegisterActivity2.this );
			}else if(msg.what==0 && msg.obj!=null){
				Result res=(Result)msg.obj;
				UIHelper.ToastMessage(RegisterActivity2.this,res.getErrorMessage());
			}else if(msg.what==-1 && msg.obj!=null){
				((AppException)msg.obj).makeToast(RegisterActivity2.this);
			}
		}
	};
	/**
	 * Runs on the main thread after the receiver finds a code: it fills the field, drops the
	 * receiver so later messages are ignored, and forces sec to 0 so the next hintHandler message
	 * ends the countdown at once.
	 */
	private Handler smsHandler=new Handler(){
		@Override
		public void handleMessage(Message msg) {
			phone_check_msg.setText(checkCode);
			if(registerFlag){
				unregisterReceiver(smsReceiver);
				registerFlag=false;
			}
			sec=0;
			hintHandler.sendMessage(Message.obtain());
		}
	};
	
	private IntentFilter filter = new IntentFilter("android.provider.Telephony.SMS_RECEIVED");
	private BroadcastReceiver smsReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			Bundle bl = intent.getExtras();
			if(bl!=null){
				Object[] objs = (Object[])bl.get("pdus");
				// A single broadcast can carry several PDUs; each is decoded and checked on its
				// own, so a later part with a code overwrites checkCode again.
				for(Object obj:objs){
					byte[] pdu = (byte[]) obj;
					SmsMessage sms = SmsMessage.createFromPdu(pdu);
					String message = sms.getMessageBody();
					// the body may carry the verification code, so only its length is logged
					Log.d("logo","message     "+(message==null?0:message.length()));
					String from = sms.getOriginatingAddress();
					Log.d("logo","from     "+from);
					// Any body that contains the keyword is parsed, including one that starts
					// with it.
					if(!TextUtils.isEmpty(message) && message.indexOf("结核病学分会")>=0){
						String code=patternCode(message);
						if(!TextUtils.isEmpty(code)){
							checkCode=code;
							smsHandler.sendEmptyMessage(1);
						}
					}
				}
			}
		}
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.register_link2);
		appContext = (AppContext)getApplication();
		imm=(InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		readSmSCheckCode();
		sendMobile=getIntent().getExtras().getString("mobile");
		csl = appContext.getResources().getColorStateList(R.color.hint_color_selector);
		register2_btn_back =(ImageButton)findViewById(R.id.register2_btn_back);
		register2_btn_back.setOnClickListener(UIHelper.finish(this));
		voice_check_hint=(TextView)findViewById(R.id.voice_check_hint);
		SpannableStringBuilder spanStringBuilder = new SpannableStringBuilder();  
		spanStringBuilder.append("收不到短信? 使用语言验证码");
		NoLineClickSpan clickSpan = new NoLineClickSpan(null,Color.parseColor("#63ABF4"), Color.parseColor("#718CF9"), Color.parseColor("#eeeeee"));	
		clickSpan.setOnSpanTextClickListener(spanListner);
		// The clickable span covers the text from index 9 to the end, so only the trailing words
		// act as the voice-code link.
		spanStringBuilder.setSpan(clickSpan, 9, spanStringBuilder.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE); 
		voice_check_hint.setText(spanStringBuilder);
		voice_check_hint.setMovementMethod(new LinkTouchMovementMethod());
		phone_check_msg=(EditText)findViewById(R.id.phone_check_msg);
		phone_check_msg.addTextChangedListener(txWatcher);
		invite_input=(EditText)findViewById(R.id.invite_input);
		password_input=(EditText)findViewById(R.id.password_input);
		password_input.addTextChangedListener(txWatcher);
		updHint = new UpdateHint();
		resend_hint=(TextView)findViewById(R.id.resend_hint);
		resend_hint.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				loading=new LoadingDialog(RegisterActivity2.this);
				loading.setLoadText("正在重新发送···");
				loading.show();
				sendType=1;
				new Thread(){
					public void run() {
						Message msg = mHandler.obtainMessage();
						try {
							Result rs=appContext.sendCaptcha(sendMobile, "01", "sms");
							if(rs!=null && rs.OK()){
								msg.what = 1;
								msg.obj = rs;
							}else{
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
				// The receiver may have been dropped after an earlier code arrived, so it is
				// registered again for the new message.
				readSmSCheckCode();
			}
		});
		register_next_btn=(Button)findViewById(R.id.register_next_btn);
		register_next_btn.setBackgroundResource(R.drawable.register_next_disable_bt);
		register_next_btn.setTextColor(Color.parseColor("#ff999999"));
		register_next_btn.setEnabled(false);
		register_next_btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Checks run in order (code present, password present, password characters
				// allowed), and the first failure shows its toast and returns without a request.
				checkCode=phone_check_msg.getText().toString();
				if(StringUtils.isEmpty(phone_check_msg.getText().toString())){
					UIHelper.ToastMessage(appContext,R.string.phone_check_hint);
					return;
				}
				sendPassword=password_input.getText().toString();
				if(StringUtils.isEmpty(sendPassword)){
					UIHelper.ToastMessage(appContext,R.string.password_length_err);
					return;
				}else if(!StringUtils.isPasswordChar(sendPassword)){
					UIHelper.ToastMessage(appContext,R.string.password_illegal);
					return;
				}
				inviteCode=invite_input.getText().toString();
				imm.hideSoftInputFromWindow(v.getWindowToken(), 0); // 强制隐藏键盘
				loading=new LoadingDialog(RegisterActivity2.this);
				loading.setLoadText("正在提交···");
				loading.show();
				new Thread(){
					@Override
					public void run() {
						Message msg = cmtHandler.obtainMessage();
						try {
							Result rs=appContext.completeRegister(sendMobile, checkCode, sendPassword, inviteCode);
							if(rs.OK()){
								msg.what = 1;
								msg.obj = rs;
							}else{
								msg.what = 0;
								msg.obj = rs;
							}
						} catch (AppException e) {
							e.printStackTrace();
							msg.what = -1;
							msg.obj = e;
						}
						cmtHandler.sendMessage(msg);
					}
				}.start();
			}
		});
		initResendHint();
		getInviteCode();
	}

	@Override
	public void onDestroy() {
		hintStop=true;
		hintHandler.removeCallbacksAndMessages(null);
		if(registerFlag){
			unregisterReceiver(smsReceiver);
			registerFlag=false;
		}
		super.onDestroy();
	}
	
	/**
	 * Greys out and disables resend_hint, resets sec to 120 and starts the tick loop; the first
	 * tick is sent from a new thread, and later ticks are posted on hintHandler.
	 */
	private void initResendHint(){
		resend_hint.setTextColor(Color.parseColor("#ff999999"));
		resend_hint.setEnabled(false);
		sec=120;
		hintStop=false;
		new Thread(updHint).start();
	}
	
	private void getInviteCode(){
		// This local handler hides the mHandler field; only a successful result fills the invite
		// field, and failures leave it as typed.
		final Handler mHandler=new Handler(){
			public void handleMessage(Message msg){
				if(msg.what>0){
					Invite invite=(Invite)msg.obj;
					invite_input.setText(invite.getInviteCode());
				}
			}
		};
		new Thread(){
			public void run() {
				Message msg=new Message();
				try {
					Invite invite=appContext.getInviteCode();
					if (invite.getValidate().OK()) {
						msg.obj = invite;
						msg.what=1;
					}else{
						msg.what=0;
						msg.obj=invite.getValidate();
					}
				} catch (AppException e) {
					e.printStackTrace();
					msg.what = -1;
					msg.obj = e;
				}
				mHandler.sendMessage(msg);
			};
		}.start();
	}

	private void readSmSCheckCode(){
		// The highest priority lets this receiver get the SMS_RECEIVED broadcast before
		// lower-priority receivers.
		filter.setPriority(Integer.MAX_VALUE);
		registerReceiver(smsReceiver, filter);
		registerFlag = true;
	}
	
	/**
	 * Each run queues one tick and, unless hintStop is already set, schedules itself again one
	 * second later on hintHandler. Because the stop flag is set by the handled tick, one extra
	 * tick at zero can occur before the loop ends.
	 */
	class UpdateHint implements Runnable{
		public void run() {
			hintHandler.sendMessage(Message.obtain());
			if(!hintStop)hintHandler.postDelayed(updHint, 1000);
		}
	}
	
	/**
	 * Returns the first six-digit run found by patternCoder, or null for empty input or no match.
	 */
	private String patternCode(String patternContent) {
		String s = null;
		if(!TextUtils.isEmpty(patternContent)){
			Pattern p = Pattern.compile(patternCoder);
			Matcher matcher = p.matcher(patternContent);
			if (matcher.find()) s = matcher.group();
		}
		return s;
	}
}
