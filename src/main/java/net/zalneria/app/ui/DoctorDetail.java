/*
 * Shows one doctor's profile and a paged list of that doctor's questions. onCreate wires the views
 * and calls initQuestionView, which builds the list and its Handler. It then starts a background
 * profile fetch and a first question load. Worker threads post Messages to UI-thread Handlers. For
 * list loads, what carries the batch count or an error code, arg1 the action (1 first load, 2 pull
 * refresh, 3 scroll load) and arg2 the object type 8. The list view's tag holds the paging state:
 * 1 more data, 2 loading, 3 all loaded, 4 empty.
 */
package net.zalneria.app.ui;

import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import net.zalneria.app.AppContext;
import net.zalneria.app.AppException;
import net.zalneria.app.R;
import net.zalneria.app.adapter.ListViewQuestionAdapter;
import net.zalneria.app.bean.Doctor;
import net.zalneria.app.bean.Question;
import net.zalneria.app.bean.QuestionList;
import net.zalneria.app.bean.Result;
import net.zalneria.app.common.BitmapManager;
import net.zalneria.app.common.DbHelper;
import net.zalneria.app.common.StringUtils;
import net.zalneria.app.common.UIHelper;
import net.zalneria.app.rongim.RongIMHelper;
import net.zalneria.app.widget.NewDataToast;
import net.zalneria.app.widget.PullToRefreshListView;

/**
 * 医生详情页面
 * 
 */
public class DoctorDetail extends BaseActivity
{

	private AppContext appContext;// 全局Context
	private String docId;
	private Doctor mDoc;
	/**
	 * Set by either handler when a Result asks for re-login; from then on both handlers return at
	 * once, so later results are dropped.
	 */
	private boolean unlogin = false;// 是否未登录或第三方帐号注册未完善用户信息

	private ImageButton backBtn;
	private RelativeLayout doctor_detail_lay;

	private TextView user_name;
	private ImageView user_icon;
	private TextView doctor_title;
	private TextView doctor_intro;
	private TextView to_ask_question;

	private PullToRefreshListView lvQues;
	private ListViewQuestionAdapter lvQuesAdapter;
	/**
	 * Backing list shared with lvQuesAdapter; handleLvData changes it in place and the list
	 * handler then calls notifyDataSetChanged.
	 */
	private List<Question> lvQuesData = new ArrayList<Question>();
	private View lvQues_footer;
	private TextView lvQues_foot_more;
	private ProgressBar lvQues_foot_progress;
	/**
	 * Assigned at the end of initQuestionView, so it is null until that method has run.
	 */
	private Handler lvQuesHandler;
	/**
	 * Running total of loaded questions: loads 1, 2 and 4 set it to the batch count, and scroll
	 * loads add to it.
	 */
	private int lvQuesSumData;

	private ProgressBar prgressBar1;
	private TextView ask_ans_txt;

	private BitmapManager bmpManager;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		this.setContentView(R.layout.doctor_detail);

		appContext = (AppContext) getApplication();// 获取全局变量
		bmpManager = new BitmapManager(BitmapFactory.decodeResource(
				getResources(), R.drawable.my_default_icon));

		docId = getIntent().getStringExtra("docId");

		prgressBar1 = (ProgressBar) findViewById(R.id.prgressBar1);
		prgressBar1.setVisibility(View.GONE);
		backBtn = (ImageButton) findViewById(R.id.back_btn);
		backBtn.setOnClickListener(UIHelper.finish(this));

		doctor_detail_lay = (RelativeLayout) findViewById(R.id.doctor_detail_lay);
		// Kept invisible until the profile handler fills the views and shows it.
		doctor_detail_lay.setVisibility(View.INVISIBLE);
		user_icon = (ImageView) findViewById(R.id.user_icon);
		user_name = (TextView) findViewById(R.id.user_name);
		doctor_title = (TextView) findViewById(R.id.doctor_title);
		doctor_intro = (TextView) findViewById(R.id.doctor_intro);
		to_ask_question = (TextView) findViewById(R.id.to_ask_question);
		to_ask_question.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// Passes the doctor to the publish screen through its static field; mDoc is set
				// only after the profile load succeeds, so before that it is still null.
				PublishQuestionActivity.gDoc = mDoc;
				UIHelper.showPubQuestion(v.getContext());
			}
		});

		ask_ans_txt = (TextView) findViewById(R.id.ask_ans_txt);

		// Must run before the first loadLvQuesData call, because that call passes lvQuesHandler,
		// which this method assigns.
		initQuestionView();

		intitDocViewData();

		// 首次加载
		loadLvQuesData(0, 0, 0, lvQuesHandler, 1);
	}

	/**
	 * 初始化医生页面数据
	 */
	private void intitDocViewData()
	{
		// Created on the UI thread, so handleMessage runs there: what 1 carries a Doctor, 0 a
		// failed Result, -1 an AppException.
		final Handler mHandler = new Handler()
		{
			@Override
			public void handleMessage(Message msg)
			{
				if (prgressBar1 != null)
					prgressBar1.setVisibility(View.GONE);
				if (unlogin)
				{// 如果未登录或者第三方帐号注册未完善信息则不处理
					return;
				}

				if (msg.what == 1)
				{
					mDoc = (Doctor) msg.obj;
					// An empty avatar URL falls back to the bundled default icon instead of a
					// network load.
					if (StringUtils.isEmpty(mDoc.getAvatar()))
						user_icon.setImageResource(R.drawable.my_default_icon);
					else
						bmpManager.loadCircleBitmap(mDoc.getAvatar(), user_icon);
					user_name.setText(mDoc.getName());
					doctor_title.setText(mDoc.getPostTitle());
					doctor_intro
							.setText("个人介绍：" + mDoc.getIntroduction());
					doctor_detail_lay.setVisibility(View.VISIBLE);
				} else if (msg.what == 0)
				{
					Result rs = (Result) msg.obj;
					if (rs.isShouldReLogin())
					{// 处理需要重新登录或者完善用户信息
						unlogin = true;
						UIHelper.showShouldLoginDialog(DoctorDetail.this,
								rs.getErrorMessage());
					} else
					{
						UIHelper.ToastMessage(DoctorDetail.this,
								rs.getErrorMessage());
					}
				} else if (msg.what == -1 && msg.obj != null)
				{
					((AppException) msg.obj).makeToast(DoctorDetail.this);
				}
			}
		};
		prgressBar1.setVisibility(View.VISIBLE);
		// The network call runs off the UI thread. On success the doctor's id, name and avatar are
		// also written to the local DbHelper store and RongIMHelper's user-info cache before the
		// message is posted.
		new Thread()
		{
			public void run()
			{
				Message msg = new Message();
				try
				{
					Doctor doc = appContext.getDoctorDetail(docId, true);
					Result res = doc.getValidate();
					if (res.OK())
					{
						msg.what = 1;
						msg.obj = doc;
						DbHelper.getInstance(appContext).SaveUserInfo(
								String.valueOf(doc.getDocId()), doc.getName(),
								doc.getAvatar());
						RongIMHelper.refreshUserInfoCache(
								String.valueOf(doc.getDocId()), doc.getName(),
								doc.getAvatar());
					} else
					{
						msg.what = 0;
						msg.obj = res;
					}
				} catch (AppException e)
				{
					e.printStackTrace();
					msg.what = -1;
					msg.obj = e;
				}
				mHandler.sendMessage(msg);
			}
		}.start();
	}

	/**
	 * 初始化提问列表
	 */
	private void initQuestionView()
	{
		lvQuesAdapter = new ListViewQuestionAdapter(this, lvQuesData,
				R.layout.question_of_doctor_listitem);
		lvQuesAdapter.setQuesFrom(2);
		lvQues_footer = getLayoutInflater().inflate(R.layout.listview_footer,
				null);
		lvQues_footer.setBackgroundResource(R.color.white);
		lvQues_footer.setClickable(false);
		lvQues_foot_more = (TextView) lvQues_footer
				.findViewById(R.id.listview_foot_more);
		lvQues_foot_progress = (ProgressBar) lvQues_footer
				.findViewById(R.id.listview_foot_progress);
		lvQues_foot_more.setVisibility(View.INVISIBLE);
		lvQues_foot_progress.setVisibility(View.INVISIBLE);

		lvQues = (PullToRefreshListView) findViewById(R.id.ask_ans_listview);
		// The pull-to-refresh header starts hidden.
		lvQues.getHeadView().setVisibility(View.INVISIBLE);
		lvQues.addFooterView(lvQues_footer);// 添加底部视图 必须在setAdapter前
		lvQues.setAdapter(lvQuesAdapter);
		lvQues.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id)
			{
				// Position 0 is the pull-to-refresh header, and the footer is the load-more row;
				// neither maps to a question.
				if (position == 0 || view == lvQues_footer)
				{
					return;
				}
				Question ques = null;
				// The Question is kept as a view tag, either on the row itself when it is a
				// TextView or on its question_title_text child.
				if (view instanceof TextView)
				{
					ques = (Question) view.getTag();
				} else
				{
					TextView tv = (TextView) view
							.findViewById(R.id.question_title_text);
					ques = (Question) tv.getTag();
				}
				if (ques == null)
					return;
				// 跳转到聊天窗口，并隐藏问题列表
				UIHelper.showQuestionChatHideList(view.getContext(),
						ques.getQuestId());
			}
		});
		lvQues.setOnScrollListener(new AbsListView.OnScrollListener()
		{
			public void onScrollStateChanged(AbsListView view, int scrollState)
			{
				lvQues.onScrollStateChanged(view, scrollState);

				// 数据为空--不用继续下面代码了
				if (lvQuesData.isEmpty())
					return;

				// 判断是否滚动到底部
				boolean scrollEnd = false;
				try
				{
					// The footer being the last visible item means the user reached the bottom;
					// any exception is swallowed and leaves scrollEnd false.
					if (view.getPositionForView(lvQues_footer) == view
							.getLastVisiblePosition())
						scrollEnd = true;
				} catch (Exception e)
				{
				}

				// Only state 1 starts a load; switching to 2 right away keeps further scroll
				// events from starting duplicate loads while this one runs.
				int lvDataState = StringUtils.toInt(lvQues.getTag());
				// 1: 还有更多数据
				if (scrollEnd && lvDataState == 1)
				{
					// 2: 加载中
					lvQues.setTag(2);
					lvQues_foot_more.setText(R.string.load_ing);
					lvQues_foot_more.setVisibility(View.VISIBLE);
					lvQues_foot_progress.setVisibility(View.VISIBLE);
					// The id of the last loaded question is sent as minId, the paging cursor. For
					// example, a list ending with question 57 asks for the next page with minId 57
					// and action 3.
					long lastQuestId = lvQuesData.size() > 0 ? lvQuesData
							.get(lvQuesData.size() - 1).getQuestId() : 0;
					// 3: 滚动加载
					loadLvQuesData(0, lastQuestId, 0, lvQuesHandler, 3);
				}
			}

			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount)
			{
				lvQues.onScroll(view, firstVisibleItem, visibleItemCount,
						totalItemCount);
			}
		});
		lvQues.setOnRefreshListener(new PullToRefreshListView.OnRefreshListener()
		{
			public void onRefresh()
			{
				// 2: 下拉刷新
				loadLvQuesData(0, 0, 0, lvQuesHandler, 2);
			}
		});
		// Built with AppContext.PAGE_SIZE so the handler can tell a full page from the last,
		// shorter one.
		lvQuesHandler = this.getLvHandler(lvQues, lvQuesAdapter,
				lvQues_foot_more, lvQues_foot_progress, AppContext.PAGE_SIZE);
	}

	/**
	 * 加载Question数据
	 * 
	 * @param catalog
	 * @param minId
	 * @param maxId
	 * @param handler
	 * @param action
	 */
	private void loadLvQuesData(final int catalog, final long minId,
			final long maxId, final Handler handler, final int action)
	{
		// Action 1 shows the page spinner; the handler hides it again on any message.
		if (action == 1)
		{// 加载进度圈
			prgressBar1.setVisibility(View.VISIBLE);
		} else if (action == 2)
		{// 进度不用view，而使用pullum-title--如果不消息只会执行一次消息后退出
			// For action 2 no request is made: a what -3 message matches none of the handler's
			// data branches. So the handler only runs its empty-list check and ends the
			// pull-refresh header with the update time.
			Message msg = handler.obtainMessage();
			msg.what = -3;
			msg.arg1 = action;
			msg.arg2 = 8;
			handler.sendMessage(msg);
			return;
		}
		new Thread()
		{
			public void run()
			{
				Message msg = new Message();
				try
				{
					QuestionList list = appContext.getDocQuestionList(docId,
							minId, maxId, action, true);
					Result rs = list.getValidate();
					if (rs.OK())
					{
						// A successful batch posts its question count, which is always 0 or more
						// and so never collides with the error codes -1 and -2.
						msg.what = list.getQuestionlistCount();
						msg.obj = list;
					} else
					{
						msg.what = -2;
						msg.obj = rs;
					}
				} catch (AppException e)
				{
					e.printStackTrace();
					msg.what = -1;
					msg.obj = e;
				}
				// Set on every path so the handler and handleLvData know which action produced the
				// message and that obj is a QuestionList (8).
				msg.arg1 = action;// 告知handler当前动作
				msg.arg2 = 8;
				handler.sendMessage(msg);
			}
		}.start();
	}

	/**
	 * listview data handler
	 * 
	 * @return
	 */
	private Handler getLvHandler(final PullToRefreshListView lv,
			final BaseAdapter adapter, final TextView more,
			final ProgressBar progress, final int pageSize)
	{
		return new Handler()
		{
			public void handleMessage(Message msg)
			{
				if (prgressBar1 != null)
					prgressBar1.setVisibility(View.GONE);
				if (unlogin)
				{// 如果未登录或者第三方帐号注册未完善信息则不处理
					return;
				}

				// The batch count decides the paging state. With a page size of 10, a batch of 7
				// sets tag 3 and shows load_full; a batch of exactly 10 sets tag 1 so the next
				// scroll to the bottom loads more.
				if (msg.what >= 0)
				{
					handleLvData(msg.what, msg.obj, msg.arg1, msg.arg2);
					if (msg.what < pageSize)
					{
						// 3: 数据已全部加载
						lv.setTag(3);
						adapter.notifyDataSetChanged();
						more.setText(R.string.load_full);
					} else if (msg.what == pageSize)
					{
						// 1: 还有更多数据
						lv.setTag(1);
						adapter.notifyDataSetChanged();
						more.setText(R.string.load_more);
					}
					ask_ans_txt.setVisibility(View.VISIBLE);
					lv.setVisibility(View.VISIBLE);
				} else if (msg.what == -1)
				{
					// 有问题--没有获取到数据
					lv.setTag(1);
					more.setText(R.string.load_error);
					((AppException) msg.obj).makeToast(DoctorDetail.this);
				} else if (msg.what == -2)
				{
					Result rs = (Result) msg.obj;
					if (rs.isShouldReLogin())
					{// 处理需要重新登录或者完善用户信息
						// Returns before the empty-list check and footer progress reset, leaving
						// the re-login dialog as the only reaction.
						unlogin = true;
						UIHelper.showShouldLoginDialog(DoctorDetail.this,
								rs.getErrorMessage());
						return;
					} else
					{
						lv.setTag(1);
						more.setText(R.string.load_error);
						UIHelper.ToastMessage(DoctorDetail.this,
								rs.getErrorMessage());
					}
				}
				// Runs after every branch except re-login; an empty adapter marks state 4 and
				// clears the footer text.
				if (adapter.getCount() == 0)
				{
					// 4: 无数据
					lv.setTag(4);
					more.setText("");
				}
				progress.setVisibility(View.GONE);
				// Action 2 ends the pull-refresh header with an update timestamp; action 4 ends it
				// without one. Both scroll back to the top.
				if (msg.arg1 == 2)
				{
					lv.onRefreshComplete(getString(
							R.string.pull_to_refresh_update)
							+ StringUtils.dateFormaterYS.get().format(
									new Date()));
					lv.setSelection(0);
				} else if (msg.arg1 == 4)
				{
					lv.onRefreshComplete();
					lv.setSelection(0);
				}
			}
		};
	}

	/**
	 * 处理Question listview动作---保存listview数据-更新listview显示
	 */
	private void handleLvData(int what, Object obj, int actiontype, int objtype)
	{
		// Actions 1, 2 and 4 replace the whole list, while action 3 appends; objtype 8 selects the
		// QuestionList case.
		switch (actiontype)
		{
		case 1:
		case 2:
		case 4:
			int newdata = 0;// 新加载数据-只有刷新动作才会使用到
			switch (objtype)
			{
			case 8:
				QuestionList queslist = (QuestionList) obj;
				lvQuesSumData = what;
				// On refresh, newdata counts batch questions whose id is not yet in the list.
				// Existing ids {5, 6} and a batch {7, 6, 5} give newdata 1; an empty list counts
				// the whole batch.
				if (actiontype == 2)
				{
					if (lvQuesData.size() > 0)
					{
						for (Question ques1 : queslist.getQuestionlist())
						{
							boolean b = false;
							for (Question ques2 : lvQuesData)
							{
								if (ques1.getQuestId() == ques2.getQuestId())
								{
									b = true;
									break;
								}
							}
							if (!b)
								newdata++;
						}
					} else
					{
						newdata = what;
					}
				}
				// Replacement happens only after the new-item count, which needs the old contents.
				lvQuesData.clear();// 先清除原有数据
				lvQuesData.addAll(queslist.getQuestionlist());
				break;
			}
			if (actiontype == 2)
			{
				if (newdata > 0)
				{
					// Sound follows the app's sound setting; the no-new-data toast is always
					// silent.
					NewDataToast.makeText(
							this,
							getString(R.string.new_data_toast_message,
									newdata), appContext.isAppSound()).show();
				} else
				{
					NewDataToast.makeText(this,
							getString(R.string.new_data_toast_none), false)
							.show();
				}
			}
			break;
		case 3:
			switch (objtype)
			{
			case 8:
				QuestionList queslist = (QuestionList) obj;
				// Scroll loads append only questions whose id is not already listed. Existing ids
				// {9, 8} and a batch {8, 7} append just 7.
				lvQuesSumData += what;
				if (lvQuesData.size() > 0)
				{
					for (Question ques1 : queslist.getQuestionlist())
					{
						boolean b = false;
						for (Question ques2 : lvQuesData)
						{
							if (ques1.getQuestId() == ques2.getQuestId())
							{
								b = true;
								break;
							}
						}
						if (!b)
							lvQuesData.add(ques1);
					}
				} else
				{
					lvQuesData.addAll(queslist.getQuestionlist());
				}
				break;
			}
			break;
		}
	}
}
