/*
 * Shows one user's shares with a header holding their avatar, follower and fan counts and a follow
 * toggle. Users can like, comment on, reply to and delete their own comments on each share, load
 * older shares by scrolling and refresh by pulling. Every network call runs on a new thread and
 * posts a Message to a Handler on the UI thread. In those Messages, what is an item count or 1 for
 * success, 0 or -2 for a rejected Result, and -1 for an AppException. List data moves from
 * loadLvShareData through the handler from getLvHandler into handleLvData. That method edits
 * lvAllShareData in place; the adapter was given that same list. The like, comment and delete
 * paths pass the row being edited through the fields shareIndex, view and userComment. They then
 * send the row View to the adapter's own Handler so it redraws that row.
 */
package net.zalneria.app.ui;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import net.zalneria.app.AppContext;
import net.zalneria.app.AppException;
import net.zalneria.app.R;
import net.zalneria.app.adapter.ListViewUserShareAdapter;
import net.zalneria.app.bean.ActionItem;
import net.zalneria.app.bean.CommentResult;
import net.zalneria.app.bean.Result;
import net.zalneria.app.bean.Share;
import net.zalneria.app.bean.ShareHeader;
import net.zalneria.app.bean.ShareList;
import net.zalneria.app.bean.User;
import net.zalneria.app.common.BitmapManager;
import net.zalneria.app.common.DisplayUtil;
import net.zalneria.app.common.MethodsCompat;
import net.zalneria.app.common.StringUtils;
import net.zalneria.app.common.UIHelper;
import net.zalneria.app.widget.CallBackRelativeLayout;
import net.zalneria.app.widget.NewDataToast;
import net.zalneria.app.widget.PullToRefreshListView;
import net.zalneria.app.widget.TitlePopup;

public class UserDiscoveryListView extends BaseActivity{
	private static final String TAG = "USERDISCOVERY";
	/**
	 * Index into lvAllShareData of the share being liked or commented on. It is read from the tags
	 * of the interact button or the row's ViewHolder before each action uses it.
	 */
	private int shareIndex=0;
	private ImageButton btnBack;
	private TextView titleTxt;
	private TextView msgTxt;
	private ShareChangeReceiver receiver;
	private CallBackRelativeLayout shareLay;
	/**
	 * Row View of the share being acted on, sent to lvAllShareItemHandler so only that row is
	 * redrawn.
	 */
	private View view;//View对象
	private ProgressBar prgressBarFresh;
	private LinearLayout commentsSendLay;
	private EditText editTxt;
	private Button sendBtn;//评论发布按钮
	private ProgressBar prgressBar1;//评论发布动态
	/**
	 * Window Y of the bottom edge of the interact button that opened the comment bar. The layout
	 * listener on lvAllShare scrolls by this value when the keyboard shrinks the list.
	 */
	private int clickY;//记录评论编辑事件Y值
	/**
	 * Comment being replied to, or null when the new comment answers the share itself.
	 */
	private Share.UserComment userComment;
	private TitlePopup titlePopup;
	private AppContext appContext;//全局Context
	private String userId;
	private String nickName;
	
	private PullToRefreshListView lvAllShare;// 动态列表控件
	private ListViewUserShareAdapter lvAllShareAdapter;//动态信息适配器
	private List<Share> lvAllShareData = new ArrayList<Share>();//存放全部动态列表
	private View lvAllShare_footer;//动态列表底部视图
	private TextView lvAllShare_foot_more;//动态列表底部的"更多"
	private ProgressBar lvAllShare_foot_progress;//动态列表底部的进度条
	private Handler lvAllShareItemHandler;
	private Handler lvAllShareHandler;//动态信息Handler
	private Handler resizeViewHandler;//重设view size的Handler
	private BitmapManager bmpManager;//显示头像及背景图片的管理器
	private ShareList mShareList;
	private ShareHeader shHeader = new ShareHeader();
	//关注
	private ImageView user_icon;
	private TextView interest;
	private TextView fans;
	private TextView take_remark;
	private TextView interest_opt;
	private RelativeLayout user_abstract_lay;
	/**
	 * First visible list position, saved before the data is replaced so a refresh can scroll back
	 * to it.
	 */
	private int index;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.frame_usershare_lst);
		
		appContext = (AppContext)getApplication();
		bmpManager = new BitmapManager(BitmapFactory.decodeResource(appContext.getResources(),R.drawable.default_pic_big));
	    
		// userId must be supplied. The equals call below uses it without a null check.
		userId = getIntent().getStringExtra("userId");
		nickName = getIntent().getStringExtra("nickName");
		// 获取当前登录用户数据
		final User user = this.appContext.getLoginInfo();
		
		btnBack = (ImageButton)findViewById(R.id.share_frame_btn_back);
		btnBack.setOnClickListener(UIHelper.finish(this));
		titleTxt = (TextView)findViewById(R.id.share_list_title);
		if(!StringUtils.isEmpty(nickName)){
			titleTxt.setText(nickName+"的分享");
		} else {
			titleTxt.setText("分享");
		}
		msgTxt = (TextView)findViewById(R.id.msg_txt);
		// Only the owner of this page gets the message entry.
		if(userId.equals(user.getUid())){
			msgTxt.setVisibility(View.VISIBLE);
			msgTxt.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					UIHelper.showShareMsgListview(UserDiscoveryListView.this);
				}
			});
		}else{
			msgTxt.setVisibility(View.INVISIBLE);
		}
		//关注
		user_icon = (ImageView)findViewById(R.id.user_icon);
		interest = (TextView)findViewById(R.id.interest);
		interest.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Opens the list only after data has loaded and the count is not zero. "0" is
				// passed here and "1" for the fans list.
				if(mShareList != null && mShareList.getFollower()!= 0){
					UIHelper.showFriendListView(v.getContext(), userId, nickName, "0");
				}
			}
		});
		fans = (TextView)findViewById(R.id.fans);
		fans.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(mShareList != null && mShareList.getFans() != 0){
					UIHelper.showFriendListView(v.getContext(), userId, nickName, "1");
				}
			}
		});
		take_remark = (TextView)findViewById(R.id.take_remark);
		interest_opt = (TextView)findViewById(R.id.interest_opt);
		interest_opt.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				changeFellow();
			}
		});
		// Owners cannot follow themselves, so the toggle is hidden on their own page.
		if(!StringUtils.isEmpty(userId) && userId.equals(user.getUid())){
			interest_opt.setVisibility(View.INVISIBLE);
		}
		
		user_abstract_lay = (RelativeLayout)findViewById(R.id.user_abstract_lay);
		// The header stays hidden until the first successful load, when the list handler shows it.
		user_abstract_lay.setVisibility(View.INVISIBLE);
		
		prgressBarFresh = (ProgressBar)findViewById(R.id.prgressBarFresh);//进度条
		
		//初始化其它视图
		initDiscoveryView();
		
		// The receiver is registered here and unregistered in onDestroy, so it lives exactly as
		// long as the activity.
		receiver = new ShareChangeReceiver();
		IntentFilter filter = new IntentFilter();		
		filter.addAction("net.zalneria.app.action.feed_bg_img");
		filter.addAction("net.zalneria.app.action.share_change");
		filter.addAction("net.zalneria.app.action.upload_portrait");
		registerReceiver(receiver, filter);
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// Loads only when nothing is loaded yet, so returning to the page keeps the current list
		// and scroll. Action 1 shows the full-screen progress bar.
		if (lvAllShareData.isEmpty()) {
			loadLvShareData(0, 0, lvAllShareHandler, 1);
		}
	}
	
	@Override
	protected void onDestroy() {
		Log.i(TAG, "destroy begin");
		super.onDestroy();
		if(receiver!=null)
			unregisterReceiver(receiver);
	}
	
	private void initDiscoveryView() {
		// what 1 carries a touch MotionEvent from CallBackRelativeLayout and closes the comment
		// bar. what 2 opens the bar: obj is the tapped comment's View for a reply, or null for a
		// comment on the share at shareIndex.
		resizeViewHandler = new Handler(){
			public void handleMessage(Message msg) {
				if(msg.what == 1){
			        if(commentsSendLay.getVisibility() == View.VISIBLE){
			        	MotionEvent event = (MotionEvent)msg.obj;
			        	float y = event.getRawY();
			        	int[] mLocation = new int[2];
			        	commentsSendLay.getLocationOnScreen(mLocation);
			        	// A touch above the bar's top edge on screen counts as a tap outside it.
			        	if(y < mLocation[1]){
				        	//隐藏输入框及发送按钮
							InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);  
							imm.hideSoftInputFromWindow(commentsSendLay.getWindowToken(), 0);//强制隐藏
							commentsSendLay.setVisibility(View.GONE);
							// The unsent text is cached under the key stored in editTxt's tag, so
							// reopening the bar for the same target restores the draft.
							String key = (String)editTxt.getTag();
							appContext.setMemCache(key, editTxt.getText().toString());
				        }
			        }
				}else if (msg.what == 2) {
					// Reply drafts are keyed by the comment's shareId plus userId, and top-level
					// drafts by the share id alone, so each target keeps its own draft.
					String key;
					if (msg.obj != null) {
						View commentView = (View) msg.obj;
						view = (View) commentView.getTag();
						Share.UserComment uc = (Share.UserComment) commentView.getTag(R.id.comments);
						// Tapping one's own comment offers to delete it instead of replying.
						if(appContext.getLoginUid().equals(uc.userId)){
							//如果是用户自己的评论, 则进行删除操作
							deleteShareComment(view, uc);
							return;
						}
						key = uc.shareId + uc.userId;
						String hisText = (String) appContext.getMemCache(key);
						if (!StringUtils.isEmpty(hisText)) {
							editTxt.setText(hisText);
						} else {
							editTxt.setText("");
							editTxt.setHint("回复" + uc.userNickName + ":");
						}
					} else {
						// Relies on shareIndex having been set by the popup click that sent this
						// message.
						Share sh = lvAllShareData.get(shareIndex);
						key = sh.getShareId() + "";
						String hisText = (String) appContext.getMemCache(key);
						if (!StringUtils.isEmpty(hisText)) {
							editTxt.setText(hisText);
						} else {
							editTxt.setText("");
							editTxt.setHint("评论");
						}
					}
					editTxt.setTag(key);
					editTxt.setSelection(editTxt.getText().length());
					editTxt.requestFocus();
					// 把被回复评论的View对象作为Tag，传递到sendBtn对象中
					sendBtn.setTag(msg.obj);
					commentsSendLay.setVisibility(View.VISIBLE);
					// 显示输入法
					InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
					imm.showSoftInput(editTxt, InputMethodManager.SHOW_FORCED);
					imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);
					// 设置列表呈现位置
					clickY = msg.arg1;
				}
			}
		};
		shareLay = (CallBackRelativeLayout)findViewById(R.id.share_layout);
		shareLay.setChildViewHandler(resizeViewHandler);
		// Popup size is 165 x 40 dp, converted to pixels for this screen.
		titlePopup = new TitlePopup(this,DisplayUtil.dip2px(this, 165), DisplayUtil.dip2px(this, 40));
		titlePopup.addAction(new ActionItem(this, "赞", R.drawable.white_heart_icon));
		titlePopup.addAction(new ActionItem(this, "评论", R.drawable.comment_icon));
		titlePopup.setItemOnClickListener(new TitlePopup.OnItemOnClickListener() {
			@Override
			public void onItemClick(ActionItem item, int position) {
				// type 1 asks the server to add a like and 0 to remove it. It is 1 when the item
				// is null or titled 赞, and 0 for any other title.
				final int type;
				if (item == null) {
					type = 1;
				} else {
					if (item.getItemTitle().equals("赞")) {
						type = 1;
					} else {
						type = 0;
					}
				}
				
				// The popup's tag holds the interact button that opened it. That button's tags
				// hold the row index under interact_button and the row View as its plain tag.
				ImageButton interactBtn = (ImageButton) titlePopup.getTag();
				shareIndex = (Integer)interactBtn.getTag(R.id.interact_button);
				final View view = (View)interactBtn.getTag();
				if (view == null) {
					Log.e(TAG, "ItemView is null");
					return;
				}
				final Share sh = lvAllShareData.get(shareIndex);
				if (sh == null) {
					Log.e(TAG, "ItemShare is null");
					return;
				}
				switch (position) {
				case 0:
						// 添加赞操作
						final Share.LikeUser lu = new Share.LikeUser();
						lu.userId = appContext.getLoginUid();
						lu.userNickName = appContext.getLoginInfo().getNickName();
						// Skips the request when the like list already matches the request: a like
						// when the user is present, or an unlike when absent. Membership relies on
						// LikeUser's equals.
						if ((sh.getLikeUsersLst().contains(lu) && type == 1)
								|| (!sh.getLikeUsersLst().contains(lu) && type == 0)) {
							Log.i(TAG, "Has liked, no need");
							return;
						}
						// Created here on the UI thread, so it handles the thread's result there.
						// On success it updates the local like list and asks the adapter to redraw
						// the row with what 1.
						final Handler likeHandler = new Handler() {
							public void handleMessage(Message msg) {
								if (msg.what == 1) { // 赞操作成功
									if (type == 1) {
										sh.getLikeUsersLst().add(lu);
									} else if (type == 0) {
										sh.getLikeUsersLst().remove(lu);
									}
									Message msg2 = lvAllShareItemHandler.obtainMessage();
									msg2.obj = view;
									msg2.what = 1;
									lvAllShareItemHandler.sendMessage(msg2);
								} else if (msg.what == 0) {
									Result rs = (Result) msg.obj;
									if (rs.isShouldReLogin()) {
										UIHelper.showShouldLoginDialog(UserDiscoveryListView.this, rs.getErrorMessage());
									} else {
										UIHelper.ToastMessage(UserDiscoveryListView.this, rs.getErrorMessage());
									}
								} else if (msg.what == -1) {
									((AppException) msg.obj).makeToast(UserDiscoveryListView.this);
								}
							}
						};
						// setFavor is a network call, so it runs off the UI thread.
						new Thread() {
							public void run() {
								Message msg = likeHandler.obtainMessage();
								try {
									Result rs = appContext.setFavor("SHARE",
											String.valueOf(sh.getShareId()),
											"", String.valueOf(type));
									if (rs.OK()) {
										msg.what = 1;
									} else {
										msg.what = 0;
										msg.obj = rs;
									}
								} catch (AppException e) {
									e.printStackTrace();
									msg.what = -1;
									msg.obj = e;
								}
								likeHandler.sendMessage(msg);
							}
						}.start();
					break;
				case 1:
					// 添加评论操作
					Message msg = resizeViewHandler.obtainMessage();
					msg.what = 2;
					int[] location = new int[2];
					interactBtn.getLocationInWindow(location);
					// The bottom of the button becomes the Y that must stay visible once the
					// keyboard opens.
					msg.arg1 = location[1] + interactBtn.getHeight();
					resizeViewHandler.sendMessage(msg);
					break;
				default:
					break;
				}
			}
		});
		commentsSendLay = (LinearLayout) findViewById(R.id.comments_send_lay);
		commentsSendLay.setVisibility(View.GONE);
		prgressBar1 = (ProgressBar) findViewById(R.id.prgressBar1);
		prgressBar1.setVisibility(View.GONE);
		editTxt = (EditText) findViewById(R.id.edit_txt);
		sendBtn = (Button) findViewById(R.id.send_btn);
		sendBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Empty text is refused before any request is made.
				if (editTxt.getText().length() == 0) {
					UIHelper.ToastMessage(UserDiscoveryListView.this, R.string.comment_content_not_empty);
				} else {
					// Reply path. The comment View's tag is the row View, whose tag is the
					// ViewHolder; its shareContent tag under share_content gives the share index.
					if (v.getTag() != null) {
						View commentView = (View) v.getTag();
						view = (View) commentView.getTag();
						if (view == null) {
							Log.e(TAG, "ItemView is null");
							return;
						}
						userComment = (Share.UserComment) commentView.getTag(R.id.comments);
						ListViewUserShareAdapter.ViewHolder holder = (ListViewUserShareAdapter.ViewHolder) view.getTag();
						shareIndex = (Integer) holder.shareContent.getTag(R.id.share_content);
					} else {
						ImageButton interactBtn = (ImageButton) titlePopup.getTag();
						shareIndex = (Integer) interactBtn.getTag(R.id.interact_button);
						view = (View) interactBtn.getTag();
						if (view == null) {
							Log.e(TAG, "ItemView is null");
							return;
						}
						userComment = null;
					}
					final Share sh = lvAllShareData.get(shareIndex);
					if (sh == null) {
						Log.e(TAG, "ItemShare is null");
						return;
					}
					// Hides the progress bar and re-enables send on every outcome. On success it
					// appends the comment, redraws the row with what 2, clears the cached draft
					// and text, and closes the bar and keyboard.
					final Handler commentHandler = new Handler() {
						public void handleMessage(Message msg) {
							prgressBar1.setVisibility(View.GONE);
							sendBtn.setEnabled(true);
							if (msg.what == 1) {
								sh.getUserCommentsLst().add((Share.UserComment) msg.obj);
								Message msg2 = lvAllShareItemHandler.obtainMessage();
								msg2.obj = view;
								msg2.what = 2;
								lvAllShareItemHandler.sendMessage(msg2);
								appContext.setMemCache((String) editTxt.getTag(), "");
								editTxt.setText("");
								commentsSendLay.setVisibility(View.GONE);
								InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
								imm.hideSoftInputFromWindow(commentsSendLay.getWindowToken(), 0); // 隐藏编辑框
							} else if (msg.what == 0) {
								Result rs = (Result) msg.obj;
								if (rs.isShouldReLogin()) {
									UIHelper.showShouldLoginDialog(UserDiscoveryListView.this, rs.getErrorMessage());
								} else {
									UIHelper.ToastMessage(UserDiscoveryListView.this, rs.getErrorMessage());
								}
							} else if (msg.what == -1) {
								((AppException) msg.obj).makeToast(UserDiscoveryListView.this);
							}
						}
					};

					// Sending stays disabled until the handler runs, so one tap cannot post the
					// comment twice.
					prgressBar1.setVisibility(View.VISIBLE);
					sendBtn.setEnabled(false);
					new Thread() {
						public void run() {
							Share.UserComment uc = new Share.UserComment();
							uc.userId = appContext.getLoginUid();
							uc.userNickName = appContext.getLoginInfo().getNickName();
							uc.content = editTxt.getText().toString();
							if (userComment != null) {
								Share.ReplyUser ru = new Share.ReplyUser();
								ru.userId = userComment.userId;
								ru.userNickName = userComment.userNickName;
								uc.replyUser = ru;
							}

							Message msg = commentHandler.obtainMessage();
							try {
								CommentResult cr = appContext.putComment(
										"SHARE",
										String.valueOf(sh.getShareId()),
										userComment != null ? String.valueOf(userComment.commentId) : "",
										editTxt.getText().toString());
								if (cr.getValidate().OK()) {
									msg.what = 1;
									// Keeps the id the server assigned so this comment can later
									// be deleted through deleteShareComment.
									uc.commentId = cr.getReId();
									msg.obj = uc;
								} else {
									msg.what = 0;
									msg.obj = cr.getValidate();
								}
							} catch (AppException e) {
								e.printStackTrace();
								msg.what = -1;
								msg.obj = e;
							}
							commentHandler.sendMessage(msg);
						}
					}.start();
				}
			}
		});
		lvAllShare = (PullToRefreshListView) findViewById(R.id.frame_listview_allshare);
		// 为了防止Android输入法遮挡住评论部分
		MethodsCompat.setCompatLayoutListener(lvAllShare,
				new View.OnLayoutChangeListener() {
					@Override
					public void onLayoutChange(View v, int left, int top,
							int right, int bottom, int oldLeft, int oldTop,
							int oldRight, int oldBottom) {
						// A drop of more than 100 px in the list's bottom is treated as the
						// keyboard opening. Example: clickY 1200 and a new visible bottom of 900
						// scrolls the list by 300, so the tapped row stays above the keyboard.
						if (oldBottom - bottom > 100) {
							int[] location = new int[2];
							v.getLocationInWindow(location);
							int absVisibleBottom = location[1] + v.getHeight();
							if (clickY - absVisibleBottom > 0) {
								lvAllShare.scrollBy(0, clickY - absVisibleBottom);
							}
						}
					}
				});
		lvAllShareAdapter = new ListViewUserShareAdapter(this, lvAllShare, userId,
				shHeader, lvAllShareData, R.layout.share_user_listitem, titlePopup,
				resizeViewHandler);
		// The adapter's Handler redraws a row when given its View: what 1 after a like change, and
		// what 2 after a comment is added or removed.
		lvAllShareItemHandler = lvAllShareAdapter.getViewHandler();
		lvAllShare_footer = getLayoutInflater().inflate(
				R.layout.listview_footer, null);
		lvAllShare_foot_more = (TextView) lvAllShare_footer
				.findViewById(R.id.listview_foot_more);
		lvAllShare_foot_progress = (ProgressBar) lvAllShare_footer
				.findViewById(R.id.listview_foot_progress);
		lvAllShare_foot_more.setVisibility(View.INVISIBLE);
		lvAllShare_foot_progress.setVisibility(View.INVISIBLE);
		lvAllShare.addFooterView(lvAllShare_footer);// 添加底部视图
														// 必须在setAdapter前
		lvAllShare.setAdapter(lvAllShareAdapter);
		lvAllShare.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// 点击头部、底部栏无效
				if (position == 0 || view == lvAllShare_footer)
					return;
				TextView tv = (TextView) view.findViewById(R.id.share_content);
				Share sh = (Share) tv.getTag();
			}
		});
		lvAllShare.setOnScrollListener(new AbsListView.OnScrollListener() {
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				// Forwarded so PullToRefreshListView can track its own pull state.
				lvAllShare.onScrollStateChanged(view, scrollState);
				// 数据为空不用继续下面代码了
				if (lvAllShareData.isEmpty())
					return;

				// 判断是否滚动到底部
				boolean scrollEnd = false;
				try {
					// The footer being the last visible position means the list is scrolled to its
					// end. Any exception from the lookup counts as not at the end.
					if (view.getPositionForView(lvAllShare_footer) == view
							.getLastVisiblePosition())
						scrollEnd = true;
				} catch (Exception e) {
					scrollEnd = false;
				}
				// Tag 1 means more pages may exist. Setting 2 blocks further loads until the list
				// handler sets the tag again.
				int lvDataState = StringUtils.toInt(lvAllShare.getTag());
				if (scrollEnd && lvDataState == 1) {
					lvAllShare.setTag(2);
					lvAllShare_foot_more.setText(R.string.load_ing);
					lvAllShare_foot_more.setVisibility(View.VISIBLE);
					lvAllShare_foot_progress.setVisibility(View.VISIBLE);
					// 从最后一条分享的ID开始加载
					long l = lvAllShareData.size()>0 ? lvAllShareData.get(lvAllShareData.size()-1).getShareId() : 0;
					loadLvShareData(l, 
							0, lvAllShareHandler, 3);
				}
			}

			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
				lvAllShare.onScroll(view, firstVisibleItem, visibleItemCount,
						totalItemCount);
			}
		});
		lvAllShare.setOnRefreshListener(new PullToRefreshListView.OnRefreshListener() {
			public void onRefresh() {
				// Action 2 refetches from the start. handleLvData replaces the list and reports
				// how many shares are new.
				loadLvShareData(0, 0, lvAllShareHandler, 2);
			}
		});
		
		// Assigned last. The listeners above read this field only when they fire, after onCreate
		// has finished.
		lvAllShareHandler = this.getLvHandler(lvAllShare, lvAllShareAdapter, 
				lvAllShare_foot_more, lvAllShare_foot_progress, AppContext.PAGE_SIZE);
	}

	/**
	 * Asks for confirmation, then deletes the comment on the server with type "C". On success it
	 * removes uc from its share's comment list and redraws the row. The share comes from the
	 * ViewHolder's plain shareContent tag, not from shareIndex.
	 */
	public void deleteShareComment(final View view, final Share.UserComment uc) {
		final Handler handler = new Handler() {
			public void handleMessage(Message msg) {
				// 4 is the value of View.INVISIBLE.
				prgressBarFresh.setVisibility(4);
				if (msg.what == 1) {
					ListViewUserShareAdapter.ViewHolder holder = (ListViewUserShareAdapter.ViewHolder) view.getTag();
					Share sh = (Share)holder.shareContent.getTag();
					sh.getUserCommentsLst().remove(uc);
					Message msg2 = lvAllShareItemHandler.obtainMessage();
					msg2.obj = view;
					msg2.what = 2;
					lvAllShareItemHandler.sendMessage(msg2);
					UIHelper.ToastMessage(UserDiscoveryListView.this, "已成功删除");
				} else if (msg.what == 0) {
					Result rs = (Result) msg.obj;
					if (rs.isShouldReLogin()) {
						UIHelper.showShouldLoginDialog(UserDiscoveryListView.this, rs.getErrorMessage());
					} else {
						UIHelper.ToastMessage(UserDiscoveryListView.this, rs.getErrorMessage());
					}
				} else if (msg.what == -1) {
					((AppException) msg.obj).makeToast(UserDiscoveryListView.this);
				}
			}
		};
		AlertDialog.Builder builder = MethodsCompat.getInfoAlertDialogBuilder(this);// 提示框
		builder.setTitle(R.string.hint);
		builder.setMessage(R.string.sure_delete);
		builder.setPositiveButton(R.string.sure,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						// The progress bar shows only after the user confirms. The handler hides
						// it again whatever the outcome.
						prgressBarFresh.setVisibility(View.VISIBLE);
						new Thread() {
							public void run() {
								Message msg = new Message();
								try {
									Result rs = appContext.deleteShareOrComment(uc.commentId, "C");
									if (rs.OK()) {
										msg.what = 1;
									} else {
										msg.what = 0;
										msg.obj = rs;
									}
								} catch (AppException e) {
									e.printStackTrace();
									msg.what = -1;
									msg.obj = e;
								}
								handler.sendMessage(msg);
							}
						}.start();
					}
				});
		builder.setNegativeButton(R.string.cancle,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
		builder.show();
	}


	/**
	 * Needs mShareList to be set. getFollow() == 1 means the viewer already follows this user and
	 * draws the grey 已关注 style; any other value draws the green follow button.
	 */
	public void setFellowView() {
		interest.setText("关注 " + mShareList.getFollower());
		fans.setText("粉丝 " + mShareList.getFans());
		take_remark.setText(mShareList.getTip());
		if(mShareList.getFollow() == 1){
			interest_opt.setText("已关注");
			interest_opt.setTextColor(Color.parseColor("#666666"));
			interest_opt.setBackgroundResource(R.drawable.interest_opt_gray_selector);
		}else{
			interest_opt.setText("+ 关注");
			interest_opt.setTextColor(Color.parseColor("#60b93d"));
			interest_opt.setBackgroundResource(R.drawable.interest_opt_green_selector);
		}
	}
	
	/**
	 * Handler for list loads. It uses what as the fetched count, or -1 and -2 for errors, and arg2
	 * as the action (1 first load, 2 refresh, 3 more, 4). It also keeps the list's tag state: 1
	 * more available, 2 loading, 3 all loaded, 4 empty.
	 */
	private Handler getLvHandler(final PullToRefreshListView lv,
			final BaseAdapter adapter, final TextView more,
			final ProgressBar progress, final int pageSize) {
		return new Handler() {
			public void handleMessage(Message msg) {
				prgressBarFresh.setVisibility(4);
				// Success: the whole ShareList also feeds the avatar and follow header.
				if (msg.what >= 0) {
					// listview数据处理
					mShareList = (ShareList) msg.obj;
					bmpManager.loadCircleBitmap(mShareList.getAvatar(), user_icon, BitmapFactory.decodeResource(appContext.getResources(), R.drawable.my_default_icon));
					setFellowView();
					// Captured before handleLvData replaces the rows, so a refresh can return
					// here.
					index = lvAllShare.getFirstVisiblePosition();
					handleLvData(msg.what, msg.obj, msg.arg1, msg.arg2);

					// 更新listview状态
					if (msg.what < pageSize) {
						lv.setTag(3);
						adapter.notifyDataSetChanged();
						more.setText(R.string.load_full);
					} else if (msg.what == pageSize) {
						lv.setTag(1);
						adapter.notifyDataSetChanged();
						more.setText(R.string.load_more);
					}
					// 刷新后滚动回之前的位置
					if(msg.arg2 == 2){
						lv.smoothScrollToPosition(index);
					}
					user_abstract_lay.setVisibility(View.VISIBLE);
					lv.setVisibility(View.VISIBLE);
				} else if (msg.what == -1) {
					// 有异常--显示加载出错 & 弹出错误消息
					lv.setTag(1);
					more.setText(R.string.load_error);
					((AppException) msg.obj).makeToast(UserDiscoveryListView.this);
				} else if (msg.what == -2) {
					lv.setTag(1);
					more.setText(R.string.load_error);
					UIHelper.ToastMessage(UserDiscoveryListView.this, ((Result) msg.obj).getErrorMessage());
				}
				// An empty adapter overrides the states above with 4 and clears the footer text.
				if (adapter.getCount() == 0) {
					lv.setTag(4);
					more.setText("");
				}

				// 隐藏进度条
				progress.setVisibility(ProgressBar.GONE);
				// 通知listview刷新
				if (msg.arg2 == 2) {
					lv.onRefreshComplete(getString(R.string.pull_to_refresh_update)
							+ StringUtils.dateFormaterYS.get().format(
									new Date()));
					lv.setSelection(0);
				} else if (msg.arg2 == 4) {
					lv.onRefreshComplete();
					lv.setSelection(0);
				}
			}
		};
	}

	/**
	 * listview数据处理
	 * 
	 * @param what
	 *            加载到的数据条数
	 * @param objtype
	 *            数据类型标识
	 * @param actiontype
	 *            行为标识
	 */
	private void handleLvData(int what, Object obj, int objtype, int actiontype) {
		// Only the refresh path (action 2) counts new items for the toast.
		int newdata = 0;// 新加载数据-只有刷新动作才会使用到
		switch (objtype) {
		// Only objtype 3, the share list sent by loadLvShareData, is handled; other values change
		// nothing.
		case 3:
			ShareList shareList = (ShareList) obj;
			switch (actiontype) {
			case 1:
			case 2:
			case 4:
				// Actions 1, 2 and 4 replace the whole list. On refresh, fetched shares whose id
				// is not already loaded are counted. Example: old ids {5,4,3} and new {7,6,5} give
				// newdata 2.
				shHeader.load(shareList);
				if (actiontype == 2) {
					// 统计刷新后新增的分享条数
					if (lvAllShareData.size() > 0) {
						for (Share sh1 : shareList.getShareList()) {
							boolean b = false;
							for (Share sh2 : lvAllShareData) {
								if (sh1.getShareId() == sh2.getShareId()) {
									b = true;
									break;
								}
							}
							if (!b)
								newdata++;
						}
					} else {
						// Nothing was loaded before, so every fetched share counts as new.
						newdata = what;
					}
				}
				lvAllShareData.clear();// 先清除原有数据
				lvAllShareData.addAll(shareList.getShareList());
				break;
			// Paging appends only shares whose id is not yet in the list. Example: loaded {9,8}
			// plus fetched {8,7,6} gives {9,8,7,6}.
			case 3:
				shHeader.load(shareList);
				// 追加尚未存在的分享
				if (lvAllShareData.size() > 0) {
					for (Share sh1 : shareList.getShareList()) {
						boolean b = false;
						for (Share sh2 : lvAllShareData) {
							if (sh1.getShareId() == sh2.getShareId()) {
								b = true;
								break;
							}
						}
						if (!b)
							lvAllShareData.add(sh1);
					}
				} else {
					lvAllShareData.addAll(shareList.getShareList());
				}
				break;
			}
			break;
		}
		// The refresh toast plays the app sound only when new shares arrived.
		if (actiontype == 2) {
			if (newdata > 0) {
				
					NewDataToast.makeText(this,
							getString(R.string.new_data_toast_message, newdata),
							appContext.isAppSound()).show();
				
			} else {
				
					NewDataToast.makeText(this,
							getString(R.string.new_data_toast_none),
							false).show();
				
			}
		}
	}
	
	/**
	 * Fetches shares for userId on a new thread and posts to handler. what is the share count, -2
	 * for a rejected Result or -1 for an AppException; arg1 is always 3 and arg2 is the action.
	 * Only action 1 shows the full-screen progress bar.
	 */
	private void loadLvShareData(final long minId, final long maxId,
			final Handler handler, final int action) {
		if (action == 1) {
			prgressBarFresh.setVisibility(View.VISIBLE);
		}
		new Thread() {
			public void run() {
				Message msg = new Message();
				try {
					// 根据用户ID来获取用户分享信息
					ShareList list = appContext.getShareList("", userId, minId, maxId, action, true);
					Result rs = list.getValidate();
					if (rs.OK()) {
						msg.what = list.getShareList().size();
						msg.obj = list;
					} else {
						msg.what = -2;
						msg.obj = rs;
					}
				} catch (AppException e) {
					e.printStackTrace();
					msg.what = -1;
					msg.obj = e;
				}
				// arg1 3 is the data type handleLvData expects for a ShareList.
				msg.arg1 = 3;
				msg.arg2 = action;
				handler.sendMessage(msg);
			}
		}.start();
	}
	
	/**
	 * Toggles following this user. The target id is the owner of the first loaded share, so the
	 * method does nothing until at least one share is loaded. It sends "1" while already following
	 * and "0" otherwise.
	 */
	private void changeFellow() {
		if (mShareList == null || mShareList.getShareList().isEmpty())
			return;
		final Handler mHandler = new Handler() {
			public void handleMessage(Message msg) {
				if (prgressBar1 != null) {
					prgressBar1.setVisibility(View.GONE);
				}
				if (msg.what == 1) {
					setFellowView();
				} else if (msg.what == 0) {
					Result rs = (Result) msg.obj;
					if (rs.isShouldReLogin()) {
						UIHelper.showShouldLoginDialog(UserDiscoveryListView.this, rs
								.getErrorMessage());
					} else {
						UIHelper.ToastMessage(UserDiscoveryListView.this, rs
								.getErrorMessage());
					}
				} else if (msg.what == -1) {
					if (msg.obj != null) {
						((AppException) msg.obj).makeToast(UserDiscoveryListView.this);
					}
				}
			}
		};
		prgressBar1.setVisibility(View.VISIBLE);
		new Thread() {
			public void run() {
				// Locks mShareList, so two toggle threads on the same object update the follow
				// flag and fan count one after the other.
				synchronized (mShareList) {
				Message msg = new Message();
				try {
					Result res = appContext.changeFellow(mShareList.getShareList().get(0).getShareUserId(),
														mShareList.getFollow()==1 ? "1" : "0");
					if (res.OK()) {
						msg.what = 1;
						msg.obj = res;
						// On success the local follow flag flips and the fan count moves by one,
						// so setFellowView can redraw without a reload. Example: following with 10
						// fans becomes not following with 9.
						if(mShareList.getFollow()==1){
							mShareList.setFollow(0);
							mShareList.setFans(mShareList.getFans()-1);
						}else{
							mShareList.setFollow(1);
							mShareList.setFans(mShareList.getFans()+1);
						}
					} else {
						msg.what = 0;
						msg.obj = res;
					}
				} catch (AppException e) {
					e.printStackTrace();
					msg.what = -1;
					msg.obj = e;
				}
				mHandler.sendMessage(msg);
				}
			}
		}.start();
	}
	
	/**
	 * Handles three broadcasts. The background-image and share-change actions both load the
	 * feedBgImgUrl extra into the header background. A portrait upload reloads the header avatar
	 * only on the user's own page and only once the header view exists.
	 */
	public class ShareChangeReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if(action.equalsIgnoreCase("net.zalneria.app.action.feed_bg_img")){
				// 修改分享背景
				ImageView headBg = (ImageView) lvAllShareAdapter.getShHeadBgView().findViewById(R.id.share_head_bg_view);
				bmpManager.loadBitmap(intent.getStringExtra("feedBgImgUrl"), headBg);
				
			}else if(action.equalsIgnoreCase("net.zalneria.app.action.share_change")){
				ImageView headBg = (ImageView) lvAllShareAdapter.getShHeadBgView().findViewById(R.id.share_head_bg_view);
				bmpManager.loadBitmap(intent.getStringExtra("feedBgImgUrl"), headBg);
			}else if(action.equalsIgnoreCase("net.zalneria.app.action.upload_portrait"))
			{
				final User user = appContext.getLoginInfo();
				// Other users' pages ignore the viewer's new portrait.
				if(userId.equals(user.getUid())){
					if(lvAllShareAdapter.getShHeadBgView() != null){
						ImageView headIcon = (ImageView) lvAllShareAdapter.getShHeadBgView().findViewById(R.id.share_head_icon);
						bmpManager.loadCircleBitmap(user.getAvatar(), headIcon);
					}
				 }
			}
		}
	}
}
