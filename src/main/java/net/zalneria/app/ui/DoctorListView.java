/*
 * Shows doctors split into groups as a row of tabs over a ViewPager, each page being a
 * pull-to-refresh list. initListView fetches the groups on a worker thread, and tabHandler builds
 * the tabs, the pages, the footers and one Handler per page from them. loadLvDocData then fetches
 * one page of doctors off the UI thread and posts the result to that page's Handler, which calls
 * handleLvData to merge it into the page's list and then sets the page's load state. mCurTab is
 * shared by all of this: click, scroll and refresh listeners act on the current tab, and each page
 * Handler points it at its own page for the length of a merge.
 */
package net.zalneria.app.ui;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.Xml;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.TranslateAnimation;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import net.zalneria.app.AppContext;
import net.zalneria.app.AppException;
import net.zalneria.app.R;
import net.zalneria.app.adapter.DoctorPagerAdapter;
import net.zalneria.app.adapter.ListViewDoctorAdapter;
import net.zalneria.app.bean.Doctor;
import net.zalneria.app.bean.DoctorGroup;
import net.zalneria.app.bean.DoctorGroupList;
import net.zalneria.app.bean.DoctorList;
import net.zalneria.app.bean.Result;
import net.zalneria.app.common.DbHelper;
import net.zalneria.app.common.DisplayUtil;
import net.zalneria.app.common.StringUtils;
import net.zalneria.app.common.UIHelper;
import net.zalneria.app.rongim.RongIMHelper;
import net.zalneria.app.widget.NewDataToast;
import net.zalneria.app.widget.PullToRefreshListView;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class DoctorListView extends BaseActivity {

	/**
	 * One tab per group; each tab holds its index as its view tag, which the click listener reads
	 * back.
	 */
	private TextView[] tabViews;
	/**
	 * Each list carries two tags: the one keyed R.id.docPagers holds its page index, and the plain
	 * tag holds its load state (1 more, 2 loading, 3 full, 4 empty).
	 */
	private PullToRefreshListView[] lvDoc;
	private ListViewDoctorAdapter[] lvDocAdapter;

	private ImageButton backBtn;
	private ViewGroup tabGroup;
	private List<DoctorGroup> docGrpLst = new ArrayList<DoctorGroup>();

	private ImageView greenTabLine;
	private ViewPager viewPager;
	private ArrayList<View> pageViewLists;
	private ProgressBar prgressBar1;
	private int screenW;
	private AppContext appContext;
	/**
	 * One Handler per built page; its length is the page count, which tab clicks check so that
	 * tabs without a page are ignored.
	 */
	private Handler[] lvDocHandler;

	private TextView[] lvDoc_foot_more;
	private ProgressBar[] lvDoc_foot_progress;
	private View[] lvDoc_footer;

	/**
	 * One list per page, shared with that page's adapter, so changing it and then calling
	 * notifyDataSetChanged redraws the list.
	 */
	private List<List<Doctor>> lvDocData = new ArrayList<List<Doctor>>();
	private int lvDocSumData;

	/**
	 * Index of the selected tab and page; listeners and loads go through it.
	 */
	private int mCurTab = 0;

	private TextView slashTxt;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.frame_mydoctor_lst);
		appContext = (AppContext) getApplication();

		DisplayMetrics dm = new DisplayMetrics();
		this.getWindowManager().getDefaultDisplay().getMetrics(dm);
		// Screen width drives the width of the tab underline and its slide offsets.
		screenW = dm.widthPixels;

		backBtn = (ImageButton) findViewById(R.id.frame_btn_back);
		backBtn.setOnClickListener(UIHelper.finish(this));
		slashTxt = (TextView) findViewById(R.id.slash_txt);
        // Returning RESULT_OK from the scan screen reloads the current tab in onActivityResult.
        slashTxt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(v.getContext(), CaptureActivity.class);
                startActivityForResult(intent, 0);
            }
        });
		tabGroup = (ViewGroup) findViewById(R.id.viewGroup);
		greenTabLine = (ImageView) findViewById(R.id.green_tabline);
		viewPager = (ViewPager) findViewById(R.id.docPagers);
		prgressBar1 = (ProgressBar) findViewById(R.id.prgressBar1);

		initListView();
	}

	/**
	 * The worker reports through msg.what: the group count on success, 0 with the Result when
	 * validation fails, and -1 with the AppException on error.
	 */
	private void initListView() {
		prgressBar1.setVisibility(View.VISIBLE);
		new Thread() {
			@Override
			public void run() {
				Message msg = new Message();
				try {
					DoctorGroupList docGrpList = appContext.getDoctorGroupList();
					if (docGrpList.getValidate().OK()) {
						msg.obj = docGrpList;
						msg.what = docGrpList.getDoctorGroupListCount();
					} else {
						msg.what = 0;
						msg.obj = docGrpList.getValidate();
					}
				} catch (AppException e) {
					e.printStackTrace();
					msg.what = -1;
					msg.obj = e;
				}
				// The result goes to tabHandler, whose handleMessage builds the views from it.
				tabHandler.sendMessage(msg);
			}
		}.start();
	}
	private final Handler tabHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// A what of 0 without a Result means a valid but empty group list; nothing is built
			// and the spinner from initListView stays visible.
			if (msg.what == 0 && !(msg.obj instanceof Result))
				return;
			if (msg.what == 0) {
				Result rs = (Result) msg.obj;
				if (rs.isShouldReLogin())
					UIHelper.showShouldLoginDialog(DoctorListView.this, rs.getErrorMessage());
				else
					UIHelper.ToastMessage(DoctorListView.this, rs.getErrorMessage());
			} else if (msg.what == -1 && msg.obj != null) {
				((AppException) msg.obj).makeToast(DoctorListView.this);
			} else {
                // At most six pages are built, and the underline width and page arrays use the
                // clamped count while tabs are made for every group. Example: 8 groups on a 1080px
                // screen give a 180px underline, 8 tabs and 6 pages; clicks on tabs 6 and 7 then
                // fail the lvDocHandler.length check.
                if (msg.what > 6){
                    msg.what = 6;
                }
				docGrpLst.clear();
				docGrpLst.addAll(((DoctorGroupList)msg.obj).getDoctorGroupList());

				tabViews = new TextView[docGrpLst.size()];
				lvDoc = new PullToRefreshListView[docGrpLst.size()];
				lvDocAdapter = new ListViewDoctorAdapter[docGrpLst.size()];

				ViewGroup.LayoutParams params = greenTabLine.getLayoutParams();
				params.width = screenW / msg.what;
				greenTabLine.setLayoutParams(params);

				for (int i = 0; i < docGrpLst.size(); i++) {
					DoctorGroup docGrp = docGrpLst.get(i);
					tabViews[i] = getTextView(docGrp);
					tabViews[i].setTag(i);
					if (i == 0) {
						tabViews[i].setTextColor(Color.parseColor("#61b651"));
					} else {
						tabViews[i].setTextColor(Color.parseColor("#434343"));
					}

					tabViews[i].setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							int mNewTab = (Integer) v.getTag();
							// lvDocHandler is filled further down in this same message, before any
							// click can arrive.
							if (mNewTab != mCurTab && mNewTab < lvDocHandler.length) {
								for (int j = 0; j < tabViews.length; j++) {
									if (j == mNewTab) {
										tabViews[j].setTextColor(Color.parseColor("#61b651"));
									} else {
										tabViews[j].setTextColor(Color.parseColor("#434343"));
									}
								}
								// The underline slides between tab slots screenW / tabViews.length
								// wide; with 1080px and 4 tabs, going from tab 1 to tab 3 moves it
								// from 270 to 810, and setFillAfter keeps it there.
								TranslateAnimation animation = new TranslateAnimation(
										screenW / tabViews.length * mCurTab,
										screenW / tabViews.length * mNewTab,
										0, 0);
								animation.setFillAfter(true);
								animation.setDuration(300);
								greenTabLine.startAnimation(animation);
								mCurTab = mNewTab;
								viewPager.setCurrentItem(mCurTab);

								// Pages load lazily: a tab's first visit, while its list is still
								// empty, triggers the initial load.
								if (lvDocData.get(mCurTab).isEmpty()) {
									// action 1: initial load
									loadLvDocData(0, 0, lvDocHandler[mCurTab], 1);
								}
							}
						}
					});

					tabGroup.addView(tabViews[i]);
				}

				pageViewLists = new ArrayList<View>();

				// Reallocated to the page count, replacing the group-sized array made above.
				lvDocAdapter = new ListViewDoctorAdapter[msg.what];
				lvDocHandler = new Handler[msg.what];
				lvDoc_footer = new View[msg.what];
				lvDoc_foot_more = new TextView[msg.what];
				lvDoc_foot_progress = new ProgressBar[msg.what];
				// Cleared so that list i always belongs to page i.
				lvDocData.clear();

				for (int i = 0; i < msg.what; i++) {
					lvDoc[i] = (PullToRefreshListView) getPageView();
					// Kept under a key so it does not clash with the plain load-state tag.
					lvDoc[i].setTag(R.id.docPagers, i);

					lvDocData.add(new ArrayList<Doctor>());
					lvDocAdapter[i] = new ListViewDoctorAdapter(DoctorListView.this, lvDocData.get(i),
							R.layout.doctor_listitem);

					// The footer shows the more, loading or error text and a small progress bar,
					// both hidden until the first load-more.
					lvDoc_footer[i] = getLayoutInflater().inflate(R.layout.listview_footer, null);
					lvDoc_foot_more[i] = (TextView) lvDoc_footer[i].findViewById(R.id.listview_foot_more);
					lvDoc_foot_progress[i] = (ProgressBar) lvDoc_footer[i].findViewById(R.id.listview_foot_progress);
					lvDoc_foot_more[i].setVisibility(View.INVISIBLE);
					lvDoc_foot_progress[i].setVisibility(View.INVISIBLE);
					lvDoc[i].addFooterView(lvDoc_footer[i]);
					lvDoc[i].setAdapter(lvDocAdapter[i]);
					lvDoc[i].setOnItemClickListener(new AdapterView.OnItemClickListener() {
						@Override
						public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
							// Position 0 and the footer are not doctors; other rows carry the
							// Doctor as the tag of the row itself when it is a TextView, or else
							// of its user_name child.
							if (position == 0 || view == lvDoc_footer[mCurTab])
								return;

                            Doctor doc;
							if (view instanceof TextView) {
								doc = (Doctor) view.getTag();
							} else {
								TextView tv = (TextView) view.findViewById(R.id.user_name);
								doc = (Doctor) tv.getTag();
							}
							if (doc == null)
								return;
							UIHelper.showDoctorDetail(view.getContext(), String.valueOf(doc.getDocId()));
						}
					});

					lvDoc[i].setOnScrollListener(new AbsListView.OnScrollListener() {
						@Override
						public void onScrollStateChanged(AbsListView view,	int scrollState) {
							// Scroll events are passed on to the current tab's list before the
							// load-more check.
							lvDoc[mCurTab].onScrollStateChanged(view, scrollState);
							if (lvDocData.get(mCurTab).isEmpty())
								return;

							boolean scrollEnd = false;
							try {
								// The footer's position matching the last visible position means
								// the user has reached the bottom; an exception from the lookup
								// counts as not at the bottom.
								if (view.getPositionForView(lvDoc_footer[mCurTab]) == view.getLastVisiblePosition())
									scrollEnd = true;
							} catch (Exception e) {
								scrollEnd = false;
							}

							// Only state 1 loads more; switching to 2 first keeps repeated scroll
							// events from starting further loads until the handler sets a new
							// state.
							int lvDataState = StringUtils.toInt(lvDoc[mCurTab].getTag());
							// state 1: more data available; state 2: loading
							if (scrollEnd && lvDataState == 1) {
								lvDoc[mCurTab].setTag(2);
								lvDoc_foot_more[mCurTab].setText(R.string.load_ing);
								lvDoc_foot_more[mCurTab].setVisibility(View.VISIBLE);
								lvDoc_foot_progress[mCurTab].setVisibility(View.VISIBLE);
								// The sortId of the last doctor shown is the cursor for the next
								// page, with maxId left at 0.
								long minId = lvDocData.get(mCurTab).get(lvDocData.get(mCurTab).size() - 1).getSortId();
								// action 3: load next page
								loadLvDocData(minId, 0, lvDocHandler[mCurTab], 3);
							}
						}

						@Override
						public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
								int totalItemCount) {
							lvDoc[mCurTab].onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
						}
					});

					lvDoc[i].setOnRefreshListener(new PullToRefreshListView.OnRefreshListener() {
						@Override
						public void onRefresh() {
							// action 2: pull to refresh
							loadLvDocData(0, 0, lvDocHandler[mCurTab], 2);
						}
					});

					// The handler is bound to this page's own list, adapter and footer, so a
					// result updates the right page even after the user changes tab.
					lvDocHandler[i] = getLvHandler(lvDoc[i], lvDocAdapter[i],
							lvDoc_foot_more[i], lvDoc_foot_progress[i],
							AppContext.PAGE_SIZE);

					pageViewLists.add(lvDoc[i]);
				}

				DoctorPagerAdapter pagerAdapter = new DoctorPagerAdapter(pageViewLists);
				viewPager.setAdapter(pagerAdapter);
				// Swiping calls the tab's click, so underline, colours, mCurTab and the lazy load
				// follow the same path as a tap.
				viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
					@Override
					public void onPageSelected(int position) {
						tabViews[position].performClick();
					}
					@Override
					public void onPageScrolled(int arg0, float arg1, int arg2) {}
					@Override
					public void onPageScrollStateChanged(int arg0) {}
				});

				// The first page gets no click, so it is loaded here directly.
				lvDoc[0].setVisibility(View.VISIBLE);
				loadLvDocData(0, 0, lvDocHandler[0], 1);
			}
		}
	};

	public TextView getTextView(DoctorGroup docGrp) {
		TextView tv = new TextView(this);
		// Weight 1 with wrap-content lets the tabs share the row's width evenly.
		LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT,
				LinearLayout.LayoutParams.WRAP_CONTENT,
				1f);
		param.gravity = Gravity.CENTER;
		tv.setLayoutParams(param);
		int padding = DisplayUtil.dip2px(this, 6);
		tv.setPadding(padding, padding, padding, padding);
		tv.setTextColor(Color.parseColor("#434343"));
		tv.setTextSize(20);
		tv.setGravity(Gravity.CENTER);
		tv.setText(docGrp.getGroupTitle());
		return tv;
	}

	/* 加载动态列表View */
	public View getPageView() {
		new LinearLayout(this);
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.MATCH_PARENT, 1f);
		final PullToRefreshListView pullListView;

		// Advancing the parser to the first start tag makes the AttributeSet hold the root
		// element's attributes, so the list is built as if inflated from that resource; a parse
		// error is logged and construction goes on from wherever the parser stopped.
		XmlPullParser xmlParser = getResources().getXml(R.xml.base_pull_listview);
		// 把解析xml的解析器转换成属性集
		AttributeSet attr = Xml.asAttributeSet(xmlParser);
		try {
			int type;
			while ((type = xmlParser.next()) != XmlPullParser.START_TAG
					&& type != XmlPullParser.END_DOCUMENT) {
				Log.e("", "attribute type \n");
			}

		} catch (XmlPullParserException e) {
			e.printStackTrace();

		} catch (IOException e) {
			e.printStackTrace();
		}

		pullListView = new PullToRefreshListView(this, attr);
		pullListView.setDivider(null);
		pullListView.setLayoutParams(params);
		return pullListView;
	}

	private void loadLvDocData(final long minId, final long maxId, final Handler handler,
							   final int action) {
		// Only the initial load shows the full-screen spinner; the page handler hides it again if
		// its page is current when the result arrives.
		if (action == 1) {
			prgressBar1.setVisibility(View.VISIBLE);
		}
		// Every caller passes lvDocHandler[mCurTab], so the captured tab and the handler name the
		// same page.
		final int tab = mCurTab;
		new Thread() {
			@Override
			public void run() {
				Message msg = new Message();
				try {
                    // The group is read from the tab that was current when the load was requested.
                    DoctorList Doclist = appContext.getDoctorList(docGrpLst.get(tab).getGroupId(), minId, maxId, action,true);
					Result rs = Doclist.getValidate();
					if (rs.OK()) {
						// On success msg.what is the number of doctors fetched, which the handler
						// compares with the page size; -2 marks a failed validation and -1 an
						// exception.
						msg.what = Doclist.getDoctorListCount();
						msg.obj = Doclist;

                        //同时更新到用户数据库和用户信息缓存
                        for (Doctor dt : Doclist.getDoctorList()) {
                            DbHelper.getInstance(appContext).SaveUserInfo(String.valueOf(dt.getDocId()),dt.getName(),dt.getAvatar());
                            RongIMHelper.refreshUserInfoCache(String.valueOf(dt.getDocId()), dt.getName(), dt.getAvatar());
                        }

					} else {
						msg.what = -2;
						msg.obj = rs;
					}
				} catch (AppException e) {
					e.printStackTrace();
					msg.what = -1;
					msg.obj = e;
				}
				// arg1 0 selects the DoctorList branch in handleLvData, and arg2 carries the
				// action so the handler knows which merge and which refresh ending to apply.
				msg.arg1 = 0;
				msg.arg2 = action;
				handler.sendMessage(msg);
			}
		}.start();
	}

	private Handler getLvHandler(final PullToRefreshListView lv,
			final BaseAdapter adapter, final TextView more,
			final ProgressBar progress, final int pageSize) {
		return new Handler() {
			@Override
			public void handleMessage(Message msg) {
				// The page's own index; the shared spinner is hidden only when this page is the
				// one on screen.
				int tag = (Integer) lv.getTag(R.id.docPagers);
				if (tag == mCurTab) {
					prgressBar1.setVisibility(View.INVISIBLE);
				}
				// list states: 1 more, 3 full, 4 empty
				if (msg.what >= 0) {
					// handleLvData works on mCurTab, so it points at this page for the call.
					int cur = mCurTab;
					// Example: a load for tab 0 returns after the user moved to tab 2, so mCurTab
					// is 0 during the merge and 2 again afterwards.
					mCurTab = tag;
					handleLvData(msg.what, msg.obj, msg.arg1, msg.arg2);
					mCurTab = cur;
					// Fewer rows than a page means the end was reached (state 3); exactly a page
					// may mean more (state 1); a larger count leaves the state and footer text
					// untouched.
					if (msg.what < pageSize) {
						lv.setTag(3);
						adapter.notifyDataSetChanged();
						more.setText(R.string.load_full);
					} else if (msg.what == pageSize) {
						lv.setTag(1);
						adapter.notifyDataSetChanged();
						more.setText(R.string.load_more);
					}
				} else if (msg.what == -1) {
					// On error the state goes back to 1, so scrolling to the bottom again retries.
					lv.setTag(1);
					more.setText(R.string.load_error);
					((AppException) msg.obj).makeToast(DoctorListView.this);
				} else if (msg.what == -2) {
					Result rs = (Result) msg.obj;
					// Only the branch without the re-login dialog resets the state to 1 and shows
					// the error text.
					if (rs.isShouldReLogin()) {
						UIHelper.showShouldLoginDialog(DoctorListView.this, rs.getErrorMessage());
					} else {
						lv.setTag(1);
						more.setText(R.string.load_error);
						UIHelper.ToastMessage(DoctorListView.this, rs.getErrorMessage());
					}
				}
				// An empty adapter overrides any state above with 4 and blanks the footer text.
				if (adapter.getCount() == 0) {
					lv.setTag(4);
					more.setText("");
				}
				progress.setVisibility(ProgressBar.GONE);
				// A pull refresh (2) ends with the update label plus the local time; action 4 ends
				// the refresh without a label, and actions 1 and 3 leave the header alone.
				if (msg.arg2 == 2) {
					lv.onRefreshComplete(getString(R.string.pull_to_refresh_update) + new Date().toLocaleString());
					lv.setSelection(0);
				} else if (msg.arg2 == 4) {
					lv.onRefreshComplete();
					lv.setSelection(0);
				}
			}
		};
	}

	private void handleLvData(int what, Object obj, int objtype, int actiontype) {
		// Actions 1, 2 and 4 replace the page's list and action 3 appends to it; only objtype 0, a
		// DoctorList, is handled.
		switch (actiontype) {
		case 1:
		case 2:
		case 4: {
			int newdata = 0;
			switch (objtype) {
			case 0:
				DoctorList Doclist = (DoctorList) obj;
				lvDocSumData = what;
				if (actiontype == 2) {
					// Counts fetched doctors whose docId is not yet on the page: with ids {1,2,3}
					// shown and {4,1,2} fetched, newdata is 1; on an empty page the whole fetched
					// count is new.
					if (lvDocData.get(mCurTab).size() > 0) {
						for (Doctor doc1 : Doclist.getDoctorList()) {
							boolean b = false;
							for (Doctor doc2 : lvDocData.get(mCurTab)) {
								if (doc1.getDocId() == doc2.getDocId()) {
									b = true;
									break;
								}
							}
							if (!b)
								newdata++;
						}
					} else {
						newdata = what;
					}
				}
				// Replacing comes after the count so that the comparison runs against the old
				// list.
				lvDocData.get(mCurTab).clear();
				lvDocData.get(mCurTab).addAll(Doclist.getDoctorList());
				break;
			}
			// Both branches show the same toast with the count, so a refresh with nothing new
			// still toasts 0.
			if (actiontype == 2) {
				if (newdata > 0) {
					NewDataToast.makeText(this,
							getString(R.string.new_data_toast_message, newdata), appContext.isAppSound()).show();
				} else {
					NewDataToast.makeText(this,
							getString(R.string.new_data_toast_message, newdata), appContext.isAppSound()).show();
				}
			}
			break;
		}
		case 3: {
			switch (objtype) {
			case 0:
				DoctorList docList = (DoctorList) obj;
				lvDocSumData += what;
				if (lvDocData.size() > 0) {
					// Fetched doctors already on the page are skipped: with ids 1 to 20 shown and
					// {20,21,22} fetched, only 21 and 22 are added. Each one is checked against
					// the whole page, so the cost grows with page length.
					for (Doctor doc1 : docList.getDoctorList()) {
						boolean b = false;
						for (Doctor doc2 : lvDocData.get(mCurTab)) {
							if (doc1.getDocId() == doc2.getDocId()) {
								b = true;
								break;
							}
						}
						if (!b)
							lvDocData.get(mCurTab).add(doc1);
					}
				} else {
					lvDocData.get(mCurTab).addAll(docList.getDoctorList());
				}
				break;
			}
			break;
		}
		}
	}

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Any request code counts; the null check keeps a reload from running before tabHandler
        // has built the pages.
        if(resultCode == RESULT_OK && lvDocHandler != null){
            loadLvDocData(0, 0, lvDocHandler[mCurTab], 1);
        }
    }
}
