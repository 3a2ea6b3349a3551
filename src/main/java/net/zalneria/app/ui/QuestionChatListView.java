/*
 * Shows one question's message thread and lets the user reply with text plus selected pictures. It
 * switches the bottom area between the reply bar, an evaluate prompt and a finished evaluation,
 * according to the closed and evaluate flags the server returns. Each onResume rebuilds the
 * picture thumbnails, raises pollGeneration and starts a polling chain: getQuesAnswearChat runs
 * loadLvQuesData on a background thread, mHandler applies its result on the main thread, and the
 * chain then schedules another pass. A pushed-info broadcast triggers the same load at once.
 * Camera and picker results add paths to the static lists of BitmapContainer, which
 * loadingSelectedImage turns into thumbnails and sendQuestionChat compresses, uploads and commits
 * with the text; stopThread, set in finish, makes the list and send handlers ignore late results.
 */
package net.zalneria.app.ui;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import net.zalneria.app.AppContext;
import net.zalneria.app.AppException;
import net.zalneria.app.R;
import net.zalneria.app.adapter.ListViewQuestionChatAdapter;
import net.zalneria.app.bean.FileUploadResult;
import net.zalneria.app.bean.QuestionChat;
import net.zalneria.app.bean.QuestionChatList;
import net.zalneria.app.bean.Result;
import net.zalneria.app.bean.User;
import net.zalneria.app.common.BitmapContainer;
import net.zalneria.app.common.BitmapManager;
import net.zalneria.app.common.DisplayUtil;
import net.zalneria.app.common.FileUtils;
import net.zalneria.app.common.ImageUtils;
import net.zalneria.app.common.MethodsCompat;
import net.zalneria.app.common.StringUtils;
import net.zalneria.app.common.UIHelper;

/**
 * 问题留言列表加载
 */
public class QuestionChatListView extends BaseActivity  implements View.OnClickListener{

	/**
	 *  listview
	 */
	private ListView talkList;
	/**
	 * Wraps chatList, so every change to that list must be followed by notifyDataSetChanged on the
	 * main thread.
	 */
	private ListViewQuestionChatAdapter					chatAdapter;
	/**
	 * Replaced as a whole by server data, never appended to one item at a time.
	 */
	private List<QuestionChat> 							chatList;
	/**
	 * The list's own layout params object; each load adds an ABOVE rule to pin the list above
	 * whichever bottom panel is visible, then sets it back on talkList.
	 */
	private RelativeLayout.LayoutParams layparam;

	private TextView titleText;
	private ImageButton backBtn;
	
	//底部发送相关控件
	private Button sendButton;	
	private AlertDialog expressionDialog;
	
	private Button showImageBtn;
	
	private ProgressBar progressBar1;
	private ProgressBar progressBar2;
	
	//查看评价
	private RelativeLayout evaluate_result_lay;
	private TextView star_explain;
	private TextView evaluate_content;
	/**
	 * Filled in onCreate from star1..star5; index i is lit when i is below the evaluation score.
	 */
	private ImageView[] stars = new ImageView[5];
	private long questId;
	private String askerName;
	AppContext appContext;
	private EditText edit;
	private User user;
	private LinearLayout bottomEditLay,imageLay;
	private boolean isPush;
	private NewInfoPushedReceiver newInfoReceiver;
	/**
	 * Taken from the intent extra, -1 when absent; 0 makes the first load mark the question read,
	 * and a successful status change sets it to 1.
	 */
	private int isRead = -1;
	private TextView evaluate_txt_top;
	private RelativeLayout evaluate_lay;
	private TextView close_txt;
	private TextView evaluate_hint;
	private TextView evaluate_txt_bottom;
	/**
	 * Screen width in pixels, read once in onCreate and used to size thumbnails.
	 */
	private int allWidth;
	/**
	 * Last successful list result; null until the first load, so the evaluate links do nothing
	 * before then.
	 */
	private QuestionChatList qcLst;

	/**
	 * 问题留言的加载次数
	 */
	private int times = 0;

	/**
	 * 每个Activity中，在finish的时候同时将停止线程的标记置位,不占用其它资源
	 */
	private boolean stopThread = false;
	/**
	 * Raised by each onResume, so only the polling chain started last goes on.
	 */
	private int pollGeneration = 0;
	/**
	 * 更新检索问题的列表
	 */
	private Handler mHandler = new Handler(){
		// Runs on the main thread for results posted by loadLvQuesData: what 1 carries a
		// QuestionChatList, -2 a failed Result, -1 an AppException, and any other value only hides
		// the progress bar.
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			if (!stopThread) {
				progressBar1.setVisibility(ProgressBar.INVISIBLE);
				switch (msg.what) {
				case 1:
					
					qcLst = (QuestionChatList) msg.obj;
										
					//更新列表
					if (qcLst.getQuestionChatListCount() > chatList.size()) {
						chatList.clear();
						chatList.addAll(qcLst.getQuestionChatList());
						chatAdapter.notifyDataSetChanged();

						//将ListView定位到最后一行
						talkList.setSelection(chatList.size());
					}
					
					// Closed question: the reply bar is hidden, and the panel shown depends on
					// whether an evaluation exists.
					if (qcLst.getIsClosed() == 1) {
						bottomEditLay.setVisibility(LinearLayout.INVISIBLE);
						
						if (qcLst.getIsAllowedEvaluate() == 1) {
							if (qcLst.getQuesEvaluate() != null) {
								bottomEditLay.setVisibility(LinearLayout.INVISIBLE);
								evaluate_lay.setVisibility(RelativeLayout.INVISIBLE);
								evaluate_result_lay.setVisibility(RelativeLayout.VISIBLE);
								
								//这里只显示已评价的内容
								evaluate_txt_top.setVisibility(TextView.VISIBLE);
								
								layparam.addRule(RelativeLayout.ABOVE, R.id.evaluate_result_lay);
								talkList.setLayoutParams(layparam);
								
								// Assumes the score lies in 0..5, the length of stars. A score of
								// 3 lights stars 0 to 2 here and darkens 3 and 4 below.
								for (int i = 0; i < qcLst.getQuesEvaluate().getScore(); i++) {
									stars[i].setImageResource(R.drawable.star_orange_small);
								}
								
								for (int i = qcLst.getQuesEvaluate().getScore(); i < 5; i++) {
									stars[i].setImageResource(R.drawable.star_dark_small);
								}
								
								star_explain.setText(qcLst.getQuesEvaluate().getScore_explain());
								
								if (StringUtils.isEmpty(qcLst.getQuesEvaluate().getContent())) {
									evaluate_content.setVisibility(View.GONE);	
								}
								else {
									evaluate_content.setText(qcLst.getQuesEvaluate().getContent());
								}								
							} else {
								bottomEditLay.setVisibility(LinearLayout.INVISIBLE);
								
								evaluate_lay.setVisibility(RelativeLayout.VISIBLE);
								evaluate_result_lay.setVisibility(RelativeLayout.INVISIBLE);
								
								//这里显示评价按钮
								evaluate_txt_top.setVisibility(TextView.INVISIBLE);
								
								layparam.addRule(RelativeLayout.ABOVE, R.id.evaluate_lay);
								talkList.setLayoutParams(layparam);	
							}
						} else {
							// Same as the allowed branch above, except that the top evaluate link
							// stays hidden.
							if (qcLst.getQuesEvaluate() != null) {
								bottomEditLay.setVisibility(LinearLayout.INVISIBLE);
								evaluate_lay.setVisibility(RelativeLayout.INVISIBLE);
								evaluate_result_lay.setVisibility(RelativeLayout.VISIBLE);
								
								//这里只显示已评价的内容
								evaluate_txt_top.setVisibility(TextView.INVISIBLE);
								
								layparam.addRule(RelativeLayout.ABOVE, R.id.evaluate_result_lay);
								talkList.setLayoutParams(layparam);
								
								for (int i = 0; i < qcLst.getQuesEvaluate().getScore(); i++) {
									stars[i].setImageResource(R.drawable.star_orange_small);
								}
								
								for (int i = qcLst.getQuesEvaluate().getScore(); i < 5; i++) {
									stars[i].setImageResource(R.drawable.star_dark_small);
								}
								
								star_explain.setText(qcLst.getQuesEvaluate().getScore_explain());
								
								if (StringUtils.isEmpty(qcLst.getQuesEvaluate().getContent())) {
									evaluate_content.setVisibility(View.GONE);	
								}
								else {
									evaluate_content.setText(qcLst.getQuesEvaluate().getContent());
								}								
							} else {
								bottomEditLay.setVisibility(LinearLayout.INVISIBLE);
								
								evaluate_lay.setVisibility(RelativeLayout.VISIBLE);
								evaluate_result_lay.setVisibility(RelativeLayout.INVISIBLE);
								
								//这里显示评价按钮
								evaluate_txt_top.setVisibility(TextView.INVISIBLE);
								// When evaluating is not allowed, the hint and the bottom evaluate
								// button are removed from the evaluate panel.
								evaluate_hint.setVisibility(TextView.GONE);
								evaluate_txt_bottom.setVisibility(TextView.GONE);
								
								layparam.addRule(RelativeLayout.ABOVE, R.id.evaluate_lay);
								talkList.setLayoutParams(layparam);	
							}
						}						
					} else {
						// Open question: the reply bar is shown and the top evaluate link appears
						// only when evaluating is allowed.
						if (qcLst.getIsAllowedEvaluate() == 1) {							
							evaluate_txt_top.setVisibility(TextView.VISIBLE);		
							bottomEditLay.setVisibility(LinearLayout.VISIBLE);
							evaluate_lay.setVisibility(RelativeLayout.INVISIBLE);
							evaluate_result_lay.setVisibility(RelativeLayout.INVISIBLE);
						} else {
							evaluate_txt_top.setVisibility(TextView.INVISIBLE);	
							
							bottomEditLay.setVisibility(LinearLayout.VISIBLE);
							evaluate_lay.setVisibility(RelativeLayout.INVISIBLE);					
							evaluate_result_lay.setVisibility(RelativeLayout.INVISIBLE);
						}
						
						layparam.addRule(RelativeLayout.ABOVE, R.id.bottm);
						talkList.setLayoutParams(layparam);											
					}
					
					// times is 1 only for the first polling pass after a resume, so the
					// remaining-time tip is not repeated on each five-minute poll.
					if (!StringUtils.isEmpty(qcLst.getRemainTimeTip()) && times == 1) {
						UIHelper.ToastMessageBML(QuestionChatListView.this, qcLst.getRemainTimeTip(), 100);
					}
					
					mHandler.sendEmptyMessage(0);
					
					
					//未读状态或之后的刷新时,改变为已读状态
					if (isRead == 0 || times > 1) {
						changeContentStatus();	
					}
					
					break;				
				case -2:
					
					edit.setText("");
					
					Result rs = (Result) msg.obj;
					
					// A question that no longer exists makes the list screen refresh, shows the
					// server message and closes this screen.
					if (rs.getErrorCode().equals(Result.CONTENT_NOT_EXISTS)) {
						// 发送广播
						UIHelper.sendBroadCastQuestionRefresh(QuestionChatListView.this , "net.zalneria.app.action.question_fresh" , questId,"D");
						
						UIHelper.ToastMessage(QuestionChatListView.this, rs.getErrorMessage());
						
						finish();
					} else {
						if (rs.isShouldReLogin()) {
							UIHelper.showShouldLoginDialog(QuestionChatListView.this, rs.getErrorMessage());
						} else {
							UIHelper.ToastMessage(QuestionChatListView.this, rs.getErrorMessage());
						}						
					}
					
					break;
				case -1:
					((AppException) msg.obj).makeToast(QuestionChatListView.this);	
					
					break;

				default:
					break;
				}
			}
		}
	};
	// 拍照
		private static final int TAKE_PICTURE = 0;
		private File picFile = null;
	/**
	 * Reads questId, askerName, isRead and isPush from the intent extras, which must be present
	 * because bl is used without a null check. It binds all views, hides the reply bar and
	 * evaluation panels until the first load decides, and registers the pushed-info receiver that
	 * onDestroy unregisters. The camera file path is restored first, so a result that arrives
	 * after the activity was recreated still finds it.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (savedInstanceState != null && savedInstanceState.getString("picFile") != null) {
			picFile = new File(savedInstanceState.getString("picFile"));
		}
		setContentView(R.layout.question_chat_list);
		
		appContext = (AppContext) getApplication();
		
		Bundle bl = getIntent().getExtras();
		questId = bl.getLong("questId");
		askerName = bl.getString("askerName");
		isRead = bl.getInt("isRead",-1);
		isPush  = bl.getBoolean("isPush");
		allWidth = getWindowManager().getDefaultDisplay().getWidth();

		// 清空所选的图片
		BitmapContainer.init(4);

		progressBar1 = (ProgressBar)findViewById(R.id.prgressBar1);
		progressBar2 = (ProgressBar)findViewById(R.id.prgressBar2);
		progressBar1.setVisibility(ProgressBar.INVISIBLE);
		progressBar2.setVisibility(ProgressBar.INVISIBLE);
		
		titleText = (TextView) findViewById(R.id.question_chat_title);
		
		if (!StringUtils.isEmpty(askerName)) {
			titleText.setText(askerName + "的提问");
		} else {
			titleText.setText("问题详情");
		}
				
		//返回按钮处理
		backBtn = (ImageButton) findViewById(R.id.question_chat_btn_back);
		backBtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {				
				// Opened from a push, back goes to the home screen instead of just closing;
				// onKeyDown does the same for the hardware key.
				if (isPush) {
					UIHelper.showHome(QuestionChatListView.this);
				} else {
					finish();
				}	
			}
		});
		
		edit = (EditText)findViewById(R.id.edit_txt);
		edit.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				talkList.setSelection(chatList.size());
			}
		});
		
		//小键盘控制-选择图片
		showImageBtn = (Button)findViewById(R.id.showimage_btn);
		showImageBtn.setOnClickListener(this);
		
		//底部编辑布局
		bottomEditLay = (LinearLayout)findViewById(R.id.bottm);
		bottomEditLay.setVisibility(LinearLayout.GONE);	
		
		imageLay = (LinearLayout)findViewById(R.id.image_lay);
		
		sendButton = (Button)findViewById(R.id.send_btn);	
		sendButton.setOnClickListener(this);
		
		
		
		//问题列表
		talkList = (ListView)findViewById(R.id.talkmessage);
		// Kept so the handler can later add ABOVE rules to the same params object.
		layparam = (RelativeLayout.LayoutParams) talkList.getLayoutParams();
		chatList = new ArrayList<QuestionChat>();		
		chatAdapter = new ListViewQuestionChatAdapter(this, chatList);
		talkList.setAdapter(chatAdapter);		
		//绑定Item处理
		talkList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				UIHelper.ToastMessage(QuestionChatListView.this, "aaaaa");
			}
		});
		
		evaluate_txt_top = (TextView) findViewById(R.id.evaluate_txt_top);
		evaluate_txt_top.setVisibility(TextView.INVISIBLE);
		evaluate_txt_top.setOnClickListener(this);

		//底部评价按钮变化
		evaluate_lay = (RelativeLayout) findViewById(R.id.evaluate_lay);
		evaluate_lay.setVisibility(RelativeLayout.INVISIBLE);
		
		close_txt = (TextView) findViewById(R.id.close_txt);
		evaluate_hint = (TextView) findViewById(R.id.evaluate_hint);
		evaluate_txt_bottom = (TextView) findViewById(R.id.evaluate_txt_bottom);
		evaluate_txt_bottom.setOnClickListener(this);
		evaluate_lay.setVisibility(RelativeLayout.GONE);
		
		//查看评价内容
		evaluate_result_lay = (RelativeLayout) findViewById(R.id.evaluate_result_lay);
		evaluate_result_lay.setVisibility(RelativeLayout.GONE);
		
		
		stars[0] = (ImageView) findViewById(R.id.star1);
		stars[1] = (ImageView) findViewById(R.id.star2);
		stars[2] = (ImageView) findViewById(R.id.star3);
		stars[3] = (ImageView) findViewById(R.id.star4);
		stars[4] = (ImageView) findViewById(R.id.star5);
		
		star_explain = (TextView) findViewById(R.id.star_explain);
		evaluate_content = (TextView) findViewById(R.id.evaluate_content);
		
		newInfoReceiver = new NewInfoPushedReceiver();
		IntentFilter filter = new IntentFilter(); 
		filter.addAction("net.zalneria.app.action.new_info_pushed"); 
		registerReceiver(newInfoReceiver, filter);
	}	
	
	/**
	 * Keeps the camera target path across recreation; without it picFile would be null when
	 * onActivityResult runs.
	 */
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (picFile != null) {
			outState.putString("picFile", picFile.getAbsolutePath());
		}
	}
	
	@Override
	public void onResume() {
		super.onResume();
		
		// Returning from the camera or the picture picker calls onResume after the result has added
		// its path, so the thumbnail row is rebuilt here.
		loadingSelectedImage();
		
		// user is refreshed on each resume, and stopThread is cleared so loads are accepted again.
		user = appContext.getLoginInfo();
		stopThread = false;
		
		// Resetting times makes the new chain's first pass load immediately and count as a first
		// load.
		times = 0;
		pollGeneration++;
		getQuesAnswearChat();
	}

	/**
	 * Raising the flag after super.finish stops later loads and makes the list and send handlers
	 * drop results that arrive afterwards.
	 */
	@Override
	public void finish() {
		super.finish();
		stopThread = true;		
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		
		if (newInfoReceiver != null) {
			this.unregisterReceiver(newInfoReceiver);
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.send_btn:
			//当内容为空
			//发送留言信息到指定链接
			if (TextUtils.isEmpty(edit.getText())) {
				UIHelper.ToastMessage(appContext,getString(R.string.chat_content_not_null));
				return;
			}
				
			InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(sendButton.getWindowToken(),
					InputMethodManager.RESULT_UNCHANGED_SHOWN);

			sendQuestionChat(edit.getText().toString());
			
			break;
			
		case R.id.evaluate_txt_top:
		case R.id.evaluate_txt_bottom:
			// The evaluate screen gets the answering doctor and any existing evaluation, so it
			// waits for the first successful load.
			if (qcLst != null)
				UIHelper.showDoctorEvaluate(QuestionChatListView.this, questId,qcLst.getAnsDoc(), qcLst.getQuesEvaluate());
			
			break;
			
			
			
		case R.id.showimage_btn:
			InputMethodManager imm2 = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			imm2.hideSoftInputFromWindow(edit.getWindowToken(),
					InputMethodManager.RESULT_UNCHANGED_SHOWN);
			
			new PopupWindows(this,showImageBtn);
			
			
			break;
		}
	}
	
	
	/**
	 * 问题留言信息
	 * 
	 * @param flag 	是否刷新
	 */
	private void loadLvQuesData(final boolean flag) {
		// Starts one background fetch, with flag passed through as the refresh argument, and posts
		// its outcome to mHandler. A missing validate result maps to what 0, and an AppException
		// maps to -1.
		Log.i("ChatList", "Flag:" + flag);
		
		// Once the screen has finished, no new fetch is started.
		if (!stopThread) {
			new Thread() {
				public void run() {
					Message msg = mHandler.obtainMessage();
					try {
						QuestionChatList list = appContext.getQuestionChatList(questId,flag);
						
						if (list.getValidate() != null && list.getValidate().OK()) {
							msg.what = 1;
							msg.obj = list;	
						} else if(list.getValidate() != null && !list.getValidate().OK()) {
							msg.what = -2;
							msg.obj = list.getValidate();
						} else {
							msg.what = 0;
						}						
					} catch (AppException e) {
						e.printStackTrace();
						msg.what = -1;
						msg.obj = e;
						mHandler.sendMessage(msg);
						return;
					}
					mHandler.sendMessage(msg);
				}
			}.start();
		}	
	}
	
	/**
	 * 发送问题信息
	 * 
	 */
	public void sendQuestionChat(final String content) {	
		// The visible send progress bar doubles as the in-flight marker, so a second tap during a
		// send is ignored.
		if (progressBar2.getVisibility() == ProgressBar.VISIBLE) {
			return;
		}
		progressBar2.setVisibility(ProgressBar.VISIBLE);
		
		// On success it swaps in the fresh list, clears the text, thumbnails and selected
		// pictures, and asks the question list to refresh. On a what 0 Result it reports the
		// message; a question that is already answered refreshes that list and a sign-in error
		// opens the login dialog.
		final Handler handler = new Handler() {
			public void handleMessage(Message msg) {
				if (!stopThread) {
					progressBar2.setVisibility(ProgressBar.INVISIBLE);
					
					if (msg.what == 1) {
						QuestionChatList list = (QuestionChatList) msg.obj;
						
						chatList.clear();
						chatList.addAll(list.getQuestionChatList());
						
						chatAdapter.notifyDataSetChanged();
						
						edit.setText("");
						imageLay.removeAllViews();
						
						BitmapContainer.init(4);
						
						UIHelper.sendBroadCastQuestionRefresh(QuestionChatListView.this , "net.zalneria.app.action.question_fresh" , questId,"D");
					} else if (msg.what == 0) {
						edit.setText("");
						
						Result rs = (Result) msg.obj;
						
						UIHelper.ToastMessageLong(QuestionChatListView.this, rs.getErrorMessage());
						
						if (rs.getErrorCode().equals(Result.QUESTION_ANSWERED)) {
							UIHelper.sendBroadCastQuestionRefresh(QuestionChatListView.this , "net.zalneria.app.action.question_fresh" , questId,"D");
						} else if(rs.isShouldReLogin()) {
							UIHelper.showShouldLoginDialog(QuestionChatListView.this,  rs.getErrorMessage());
						} else {
							UIHelper.ToastMessage(QuestionChatListView.this, rs.getErrorMessage());
						}							
					} else if (msg.what == -1) {
						((AppException) msg.obj).makeToast(QuestionChatListView.this);
					}	
				}		
			}
		};
		
		new Thread() {
			public void run() {
				Message msg = new Message();
				Result res;
				
				try {
					List<String> piclist = new ArrayList<String>();
					
					// Each selected picture is compressed to a new file, named after its base name
					// with the current time, under the temp image directory. For example,
					// IMG_1.jpg becomes IMG_1 followed by the milliseconds and .jpg.
					for (int i =0;i< BitmapContainer.selectPicPathLst.size();i++){
						// Takes the base name between the last slash and the last dot, or the
						// whole name when no dot follows the last slash.
						String Str = FileUtils.getFileName(BitmapContainer.selectPicPathLst.get(i));
						if (Str.lastIndexOf(".") >= 0)
							Str = Str.substring(0, Str.lastIndexOf("."));
						
						String compressFilePath = FileUtils.TEMP_IMAGE_SAVEPATH + Str+ System.currentTimeMillis() + ".jpg";

						// 压缩图片
						ImageUtils.createCompressImage(QuestionChatListView.this,
								BitmapContainer.selectPicPathLst.get(i), compressFilePath,
								2097152L);
						File f = new File(compressFilePath);
						// When compression produced no file, that picture is left out and the send
						// goes on without it.
						if ( f.exists())
						{
							FileUploadResult fures=appContext.uploadFile("04",f,FileUtils.getFileFormat(compressFilePath));
							// A single failed upload stops the whole send and reports the upload's
							// validate result; no text is committed.
							if(fures.getValidate().OK())
							{
								piclist.add(fures.getUrl());
							}
							else {
								msg.what =0;
								msg.obj  = fures.getValidate();				    	 
					    		 handler.sendMessage(msg);
					    		 return;
							}
						}
					}
					// Commits the text with the uploaded URLs, then re-fetches the thread with
					// refresh true so the new message appears.
					res=appContext.commitQuestionReAsk(questId,content,piclist);
					
					if(res.OK())
			    	 {	
						 QuestionChatList list=appContext.getQuestionChatList(questId,true);
						 if(list.getValidate()==null || !list.getValidate().OK())
						 {
							 msg.what =0;
							 msg.obj  = list.getValidate();
						 }
						 else
						 {
							 msg.what = 1;
							 msg.obj  = list;
						 }
			    	 }
			    	 else
			         {
			    		 msg.what = 0;
			    		 msg.obj = res;
			         }
				} catch (IOException e) {
					e.printStackTrace();
					msg.what = -1;
		    		msg.obj = AppException.io(e);					
		    		handler.sendMessage(msg);
					return;
				} catch (AppException e) {
					e.printStackTrace();
					msg.what = -1;
		    		msg.obj = e;					
		    		handler.sendMessage(msg);
					return;
				}
	            	
				handler.sendMessage(msg);
			}
		}.start();
	}
	
	/**
	 * Points the camera at a new timestamped file in the temp image directory; picFile is set
	 * before launch so onActivityResult can check it.
	 */
	public void takePhoto() {  
	    Intent openCameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
	    picFile = new File(FileUtils.TEMP_IMAGE_SAVEPATH,
				String.valueOf(System.currentTimeMillis()) + ".jpg");
	    Uri imageUri = Uri.fromFile(picFile);
	    openCameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
	    startActivityForResult(openCameraIntent, TAKE_PICTURE); 
	}  
		
	/**
	 * Only TAKE_PICTURE is handled. The photo is added only when fewer than MAXPIC paths are
	 * selected and the camera returned RESULT_OK; beyond that limit the result is dropped.
	 */
	@Override  
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {  
		switch (requestCode) {
		case TAKE_PICTURE:
			if(BitmapContainer.selectPicPathLst.size() < BitmapContainer.MAXPIC
					&& resultCode == RESULT_OK)
			{
				// This is the fallback when the camera did not write to picFile. It takes the
				// returned thumbnail, or the newest image from the returned Uri, or from external
				// media, ordered by date_modified descending. It then re-encodes that image into
				// picFile as JPEG at quality 100.
				if (!picFile.exists() && intent != null) {
					// Stays null when neither the extra thumbnail nor a decodable file is found,
					// which leads to the error toast below.
					Bitmap cameraBitMapData = null;
					if (intent.hasExtra("data")) {
						cameraBitMapData = (Bitmap) intent.getParcelableExtra("data");
					} // 根据路径得到Bitmap
					else {
						Uri uri_DCIM;
						if (intent.getData() != null) {
							uri_DCIM = intent.getData();
						} else {
							uri_DCIM = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
						}
						String DCIMPath = "";
						Cursor cr = getContentResolver().query(uri_DCIM,

						new String[] { MediaStore.Images.ImageColumns.DATA },

						null, null, "date_modified desc");

						if (cr != null) {
							if (cr.moveToFirst()) {
								DCIMPath = cr.getString(cr.getColumnIndex(MediaStore.Images.ImageColumns.DATA));
							}
							cr.close();
						}
						cameraBitMapData = BitmapFactory.decodeFile(DCIMPath);
					}
					if (cameraBitMapData == null) {
						UIHelper.ToastMessage(this, "拍照图片保存发生异常!");
						return;
					}
					try {
						// createNewFile does nothing when the file already exists; the stream then
						// overwrites its contents.
						picFile.createNewFile();
						FileOutputStream fos = new FileOutputStream(picFile);
						try {
							cameraBitMapData.compress(Bitmap.CompressFormat.JPEG, 100, fos);
							fos.flush();
						} finally {
							fos.close();
						}
					} catch (IOException e) {
						System.out.println(this + "=拍照图片保存发生异常!" + e);
						UIHelper.ToastMessage(this, "拍照图片保存发生异常!");
						return;
					}
				} else if (!picFile.exists() && intent == null) {
					return;
				}
				// Only the path is stored; onResume then rebuilds the thumbnails from it.
				BitmapContainer.selectPicPathLst.add(picFile.getAbsolutePath());

			}
			break;

		default:
			break;
		}
	}

	/**
	 * Builds the thumbnail row from BitmapContainer. A background thread walks selectPicPathLst
	 * with currBitmapCnt and reuses cached bitmaps from bmpLst by index, decoding and appending
	 * the missing ones. It posts each bitmap with its index as what, and the handler adds one
	 * square view per message.
	 */
	public void loadingSelectedImage(){
		final Handler handler = new Handler() {
			public void handleMessage(Message msg) {
				// Each view is a square one sixth of the screen width, for example 120 px on a 720
				// px screen, with 1 dip of padding on each side.
				if(msg.what >=0){
					LinearLayout.LayoutParams param = 
						new LinearLayout.LayoutParams(allWidth/6,allWidth/6);
					ImageView iv = new ImageView(QuestionChatListView.this);
					iv.setPadding(DisplayUtil.dip2px(QuestionChatListView.this, 1.0F), DisplayUtil.dip2px(QuestionChatListView.this, 1.0F), 
							DisplayUtil.dip2px(QuestionChatListView.this, 1.0F), DisplayUtil.dip2px(QuestionChatListView.this, 1.0F));
					MethodsCompat.setCompatCropToPadding(iv);
					 Bitmap bm = (Bitmap) msg.obj;
					iv.setImageBitmap(bm);
					iv.setScaleType(ImageView.ScaleType.CENTER_CROP);
					
					// 消息处理完后会被回收,先记下图片序号
					final int index = msg.what;
					iv.setOnClickListener(new View.OnClickListener(){
						@Override
						public void onClick(View v) {
							// Opens the picture viewer at the position this thumbnail had when it
							// was built.
							UIHelper.showPictureViewer(QuestionChatListView.this, index);
						}
					});
					imageLay.addView(iv,param);
				}else{
					UIHelper.ToastMessage(QuestionChatListView.this, ((AppException) msg.obj).getMessage());
				}
			}
		};
		
		// Emptied first so thumbnails are not duplicated when this runs on each resume.
		imageLay.removeAllViews();
		new Thread(new Runnable() {
			@Override
			public void run() {
				// Locking on BitmapContainer.class keeps two runs, such as quick successive
				// resumes, from advancing the shared counter at the same time.
				synchronized (BitmapContainer.class) {
				BitmapContainer.currBitmapCnt = 0;
				while(true){
					final Message msg = handler.obtainMessage();
					if(BitmapContainer.currBitmapCnt == BitmapContainer.selectPicPathLst.size()){
						break;
					}
					Bitmap bm = null;
					// A cached bitmap is reused only when bmpLst already has an entry at this
					// index, which keeps the two lists aligned by position.
					if(BitmapContainer.bmpLst.size() > BitmapContainer.currBitmapCnt){
						bm = BitmapContainer.bmpLst.get(BitmapContainer.currBitmapCnt);
					}
					if(bm == null){
						try{
							String path = BitmapContainer.selectPicPathLst.get(BitmapContainer.currBitmapCnt); 
							bm = BitmapManager.revitionImageSize(path);
							BitmapContainer.bmpLst.add(bm);
						}catch(IOException e){
							// The unreadable path is removed and the counter is not advanced, so
							// the next path moves into this index and is tried on the next loop.
							BitmapContainer.selectPicPathLst.remove(BitmapContainer.currBitmapCnt);
							msg.what = -1;
							msg.obj = AppException.io(e);
							e.printStackTrace();
							handler.sendMessage(msg);
							continue;
						}
					}	
					msg.obj = bm;
					msg.what = BitmapContainer.currBitmapCnt;
					BitmapContainer.currBitmapCnt++;
					handler.sendMessage(msg);
				}
				}
			}
			
		}).start();
	
	}
		
	/**
	 * 改变问题的状态为已读状态
	 * 
	 */
	public void changeContentStatus() {	
		// Only success is handled here: isRead becomes 1 and the question list is told to refresh
		// with R; failures and exceptions are ignored.
		final Handler handler = new Handler() {
			public void handleMessage(Message msg) {
				if (msg.what == 1) {
					isRead = 1;
					
					// 发送广播
					UIHelper.sendBroadCastQuestionRefresh(QuestionChatListView.this , "net.zalneria.app.action.question_fresh" , questId,"R");
				}		
			}
		};
		
		new Thread() {
			public void run() {
				Message msg = new Message();
				Result res;
				
				try {
					//更改状态
					res = appContext.changeContentStatus(1, questId);
					
					if (res.OK())
		    	    {
						msg.what = 1;
		    	    }
		    	    else
		            {
		               msg.what = 0;
		               msg.obj = res;		    		  
		            }
				} catch (AppException e) {
					e.printStackTrace();
					msg.what = -1;
		    		msg.obj = e;					
		    		handler.sendMessage(msg);
					return;
				}
	            	
				handler.sendMessage(msg);
			}
		}.start();
	}	
	
	/**
	 * 获取相关的问题留言信息
	 */
	private void getQuesAnswearChat() {		
		// Captures the generation current at this call; its handler and thread compare it with
		// pollGeneration to end older chains.
		final int generation = pollGeneration;
		final Handler handler = new Handler() {
			public void handleMessage(Message msg) {	
				// what 1 is sent only by the first pass, so the spinner appears for the initial
				// load; mHandler hides it when the result arrives.
				if (msg.what == 1) {
					progressBar1.setVisibility(ProgressBar.VISIBLE);
				}
				
				// The next pass is scheduled right after this pass starts its load, not after the
				// load finishes; that pass then sleeps before loading.
				if (!stopThread && generation == pollGeneration) {
					getQuesAnswearChat();
				}				
			}
		};
		
		
		// This is the polling loop. The first pass loads at once, and every later pass sleeps
		// 300000 ms (5 minutes) before loading. The handler above starts the next pass while
		// stopThread is false. Each onResume resets times and starts another pass, and the chain
		// of an earlier onResume stops at its next step.
		new Thread() {
			public void run() {
				if (times > 0) {
					try {
						// times grows before the sleep, so mHandler sees values above 1 for all
						// later passes.
						times++;
						sleep(300000L);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				} else {
					times++;
				}
				// A later onResume has started a newer chain.
				if (generation != pollGeneration) {
					return;
				}
				
				loadLvQuesData(true);
				
				if (times == 1) {
					handler.sendEmptyMessage(1);	
				} else {
					handler.sendEmptyMessage(0);
				}
				
			}
		}.start();
	}

	/**
	 * Built and shown in one step: the constructor inflates the picker layout, animates it in and
	 * shows it at the bottom of parent. The empty background drawable together with outside touch
	 * lets a touch outside close it. Both photo buttons need mounted external storage and create
	 * the temp image directory first.
	 */
	public class PopupWindows extends PopupWindow{
		
		public PopupWindows(Context mContext, View parent)	{
			

			super(mContext);	
			View view = View.inflate(mContext, R.layout.share_img_popupwindows, null);
			view.startAnimation(AnimationUtils.loadAnimation(mContext, R.anim.fade_ins));
			LinearLayout ll_popup = (LinearLayout) view.findViewById(R.id.ll_popup);
			ll_popup.startAnimation(AnimationUtils.loadAnimation(mContext, R.anim.push_bottom_in_quickly));
			
			setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
			setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
			setBackgroundDrawable(new BitmapDrawable());
			setFocusable(true);
			setOutsideTouchable(true);
			setContentView(view);
			showAtLocation(parent, Gravity.BOTTOM,0,0);
			update();
			
			Button bt1 = (Button) view.findViewById(R.id.item_popupwindows_camera);
			Button bt2 = (Button) view.findViewById(R.id.item_popupwindows_Photo);
			Button bt3 = (Button) view.findViewById(R.id.item_popupwindows_cancel);
			
			bt1.setOnClickListener(new View.OnClickListener()
			{
				public void onClick(View v){
					// 检测有存储卡
					if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
						UIHelper.ToastMessage(QuestionChatListView.this, "SD卡未挂载,不能操作照片");
					} else {
						File savedir = new File(FileUtils.TEMP_IMAGE_SAVEPATH);
						if (!savedir.exists()) {
							savedir.mkdirs();
						}
						takePhoto();
						PopupWindows.this.dismiss();
					}
				}
			});
			bt2.setOnClickListener(new View.OnClickListener()
			{
				public void onClick(View v){
					// 检测有存储卡
					if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
						UIHelper.ToastMessage(QuestionChatListView.this, "SD卡未挂载,不能操作照片");
					} else {
						File savedir = new File(FileUtils.TEMP_IMAGE_SAVEPATH);
						if (!savedir.exists()) {
							savedir.mkdirs();
						}
						
						UIHelper.showPictureSelect(QuestionChatListView.this);
						
						PopupWindows.this.dismiss();
					}
				}
			});
			
			bt3.setOnClickListener(new View.OnClickListener()
			{
				public void onClick(View v){
					PopupWindows.this.dismiss();
				}
			});		
		}	
	}

	
	/**
	 * 通知信息接收器
	 */
	private class NewInfoPushedReceiver extends BroadcastReceiver {
		/**
		 * Registered in onCreate for the new-info action and reloads at once, independent of the
		 * polling chain; loadLvQuesData itself skips the load after finish.
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equalsIgnoreCase("net.zalneria.app.action.new_info_pushed")) {
				Log.i("ListView", "receive new info");
				
				loadLvQuesData(true);
			}
		}
	}
	
	/**
	 * Only the back key is intercepted, and only when opened from a push; every other key goes to
	 * the default handling.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK && isPush) {
			UIHelper.showHome(this);
			
			return true;
		} else {
			return super.onKeyDown(keyCode, event);
		}
	}
	
}
