/*
 * A ListView with a header row hidden above the list by negative top padding. Touches at the top
 * of the list move the header down by half the drag distance and step a four-state machine:
 * pulling shows a pull prompt, pulling past the header height shows a release prompt, and lifting
 * there enters the refreshing state and calls the listener. The list stays in the refreshing
 * state, ignoring pulls, until onRefreshComplete is called.
 */
package net.zalneria.app.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

/**
 * 下拉刷新列表：第一行是刷新头部，下拉超过头部高度后松开即刷新
 */
public class PullToRefreshListView extends ListView {

	private static final int DONE = 0;
	private static final int PULL_TO_REFRESH = 1;
	private static final int RELEASE_TO_REFRESH = 2;
	private static final int REFRESHING = 3;
	/** 下拉距离与头部位移的比例 */
	private static final int RATIO = 2;

	private LinearLayout headView;
	private TextView tipsTextView;
	private TextView lastUpdatedTextView;
	private ProgressBar progressBar;
	/**
	 * The header height is 50dp in pixels, so at density 2 it is 100.
	 */
	private int headContentHeight;

	/**
	 * Changes only through onScroll; the start of a gesture is recorded only while this is 0.
	 */
	private int firstItemIndex;
	private int currentScrollState;
	/**
	 * True once startY holds the start of the current pull; cleared on UP or CANCEL.
	 */
	private boolean isRecorded;
	private int startY;
	private int state = DONE;

	private OnRefreshListener refreshListener;

	public interface OnRefreshListener {
		void onRefresh();
	}

	public PullToRefreshListView(Context context) {
		super(context);
		init(context);
	}

	public PullToRefreshListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	private void init(Context context) {
		float density = context.getResources().getDisplayMetrics().density;
		headView = new LinearLayout(context);
		headView.setOrientation(LinearLayout.VERTICAL);
		headView.setGravity(Gravity.CENTER);
		progressBar = new ProgressBar(context, null, android.R.attr.progressBarStyleSmall);
		progressBar.setVisibility(View.GONE);
		tipsTextView = new TextView(context);
		tipsTextView.setText("下拉刷新");
		lastUpdatedTextView = new TextView(context);
		lastUpdatedTextView.setVisibility(View.GONE);
		headView.addView(progressBar);
		headView.addView(tipsTextView);
		headView.addView(lastUpdatedTextView);
		headContentHeight = (int) (50 * density);
		headView.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT));
		// Negative top padding equal to the header height pushes the header fully out of view.
		headView.setPadding(0, -headContentHeight, 0, 0);
		addHeaderView(headView, null, false);
	}

	public View getHeadView() {
		return headView;
	}

	public void setOnRefreshListener(OnRefreshListener listener) {
		this.refreshListener = listener;
	}

	public void onScroll(AbsListView view, int firstVisiableItem, int visibleItemCount, int totalItemCount) {
		firstItemIndex = firstVisiableItem;
	}

	public void onScrollStateChanged(AbsListView view, int scrollState) {
		currentScrollState = scrollState;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			// The start is recorded only at the top of the list, and only once per gesture.
			if (firstItemIndex == 0 && !isRecorded) {
				startY = (int) event.getY();
				isRecorded = true;
			}
			break;
		case MotionEvent.ACTION_MOVE:
			int tempY = (int) event.getY();
			// If the list reaches the top during the move, the pull starts from this point.
			if (!isRecorded && firstItemIndex == 0) {
				startY = tempY;
				isRecorded = true;
			}
			if (state != REFRESHING && isRecorded) {
				// Example with a 100px header: a 300px drag gives an offset of 150, which reaches
				// the threshold, so the state becomes release-to-refresh and the top padding
				// becomes 50.
				int offset = (tempY - startY) / RATIO;
				if (offset > 0) {
					changeState(offset >= headContentHeight ? RELEASE_TO_REFRESH : PULL_TO_REFRESH);
					headView.setPadding(0, offset - headContentHeight, 0, 0);
				} else if (state != DONE) {
					changeState(DONE);
				}
			}
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			// A short pull is dropped; a pull past the threshold starts refreshing.
			if (state == PULL_TO_REFRESH) {
				changeState(DONE);
			} else if (state == RELEASE_TO_REFRESH) {
				changeState(REFRESHING);
				if (refreshListener != null)
					refreshListener.onRefresh();
			}
			isRecorded = false;
			break;
		}
		// The list still handles every event, so it keeps scrolling normally.
		return super.onTouchEvent(event);
	}

	private void changeState(int newState) {
		state = newState;
		switch (state) {
		case PULL_TO_REFRESH:
			progressBar.setVisibility(View.GONE);
			tipsTextView.setText("下拉刷新");
			break;
		case RELEASE_TO_REFRESH:
			progressBar.setVisibility(View.GONE);
			tipsTextView.setText("松开刷新");
			break;
		case REFRESHING:
			// Zero padding keeps the header fully shown while refreshing.
			headView.setPadding(0, 0, 0, 0);
			progressBar.setVisibility(View.VISIBLE);
			tipsTextView.setText("正在刷新...");
			break;
		case DONE:
			headView.setPadding(0, -headContentHeight, 0, 0);
			progressBar.setVisibility(View.GONE);
			tipsTextView.setText("下拉刷新");
			break;
		}
	}

	/**
	 * 刷新完成，显示最近更新时间
	 */
	public void onRefreshComplete(String update) {
		lastUpdatedTextView.setText(update);
		lastUpdatedTextView.setVisibility(View.VISIBLE);
		onRefreshComplete();
	}

	/**
	 * This is the only way out of the refreshing state; until it is called, touches do not change
	 * the state.
	 */
	public void onRefreshComplete() {
		changeState(DONE);
	}
}
