/*
 * Launch screen that uses a stored "ever_flag" property to choose between a four-page swipeable
 * guide and a fading splash. Both paths end in redirectTo, which opens Main when the application
 * reports a login, or shows the login dialog otherwise, and then finishes this activity. On the
 * guide path, WelcomePageAdapter serves the prebuilt views in pageViewLists.
 * GuidePageChangeListener keeps the indicator dots in imageViews and the begin button in step with
 * the selected page. The onResume and onPause pair reports this screen to the Umeng analytics
 * agent.
 */
package net.zalneria.app;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v4.view.ViewPager.OnPageChangeListener;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;

import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;

import net.zalneria.app.common.UIHelper;
import net.zalneria.app.ui.Main;

public class AppStart extends Activity { 
	private ViewPager viewPager;
	/**
	 * Prebuilt guide pages; the adapter serves them, and their count sizes imageViews.
	 */
	private ArrayList<View> pageViewLists;
	private ViewGroup dotGroup;
	/**
	 * One indicator dot per page, in the same order as pageViewLists.
	 */
	private ImageView[] imageViews;
	private Button begin_btn;
	private static String TAG = "AppStart";
	
	/**
	 * Last ACTION_DOWN position inside the touched view, written by
	 * WelcomePageClickListener.onTouch and read by its onClick.
	 */
	private float touchX = 0, touchY = 0;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		AppContext ac = (AppContext) getApplication();	
		ac.initLoginInfo();		
		
		boolean netState = ac.isNetworkConnected();
		if(!netState)
			UIHelper.ToastMessage(this, R.string.network_not_connected);
		
		// Boolean.parseBoolean yields false for null or for any text other than "true" (case
		// ignored), so a missing property counts as a first launch.
		boolean ever_flag = Boolean.parseBoolean(ac.getProperty("ever_flag"));
		Log.i(TAG, "ever_flag = " + ever_flag);
		// The flag is stored before the branch below, so the guide appears on this first launch
		// and later launches take the splash branch.
		if(ever_flag==false){
			ac.setProperty("ever_flag", "true");
		}
		
		if(ever_flag==false) {
			View view = View.inflate(this, R.layout.start, null);
			setContentView(view);
			
			getLayoutInflater();
			
			pageViewLists = new ArrayList<View>();
			pageViewLists.add(getPageView(R.drawable.guide1));
			pageViewLists.add(getPageView(R.drawable.guide2));
			pageViewLists.add(getPageView(R.drawable.guide3));
			pageViewLists.add(getPageView(R.drawable.guide4));
			
			
			begin_btn = (Button) findViewById(R.id.begin_start_btn);
			begin_btn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					redirectTo();
				}
			});
			// Stays hidden until the last guide page is selected; see GuidePageChangeListener.
			begin_btn.setVisibility(View.INVISIBLE);
			
	        
			viewPager = (ViewPager) findViewById(R.id.guidePages);
			viewPager.setAdapter(new WelcomePageAdapter());
			dotGroup = (ViewGroup) view.findViewById(R.id.viewGroup);
			imageViews = new ImageView[pageViewLists.size()];
			// Builds one dot per page with 10-pixel side margins; dot 0 starts focused because the
			// pager opens on page 0.
			for (int i = 0; i < pageViewLists.size(); i++) {
				
				ImageView imageView = new ImageView(this);
				LayoutParams param = new LayoutParams(
						LayoutParams.WRAP_CONTENT,
						LayoutParams.WRAP_CONTENT);
				param.setMargins(10, 0, 10, 0);
				imageView.setLayoutParams(param);
				imageViews[i] = imageView;
				if (i == 0) {
					imageViews[i]
							.setBackgroundResource(R.drawable.page_start_indicator_focused);
				} else {
					imageViews[i]
							.setBackgroundResource(R.drawable.page_start_indicator);
				}

				dotGroup.addView(imageViews[i]);
			}

			viewPager
					.addOnPageChangeListener(new GuidePageChangeListener());
			viewPager.setVisibility(View.VISIBLE);
		} else {
			View view = View.inflate(this, R.layout.start, null);
			// The splash path reuses the guide layout, so the begin button must be hidden here
			// too.
			view.findViewById(R.id.begin_start_btn).setVisibility(View.INVISIBLE);			
			setContentView(view);
			// Fades the whole layout from 30% to full opacity over 3000 ms; when the fade ends,
			// redirectTo leaves this screen, so the splash lasts about three seconds.
			AlphaAnimation aa = new AlphaAnimation(0.3f, 1.0f);
			aa.setDuration(3000);
			view.startAnimation(aa);
			aa.setAnimationListener(new AnimationListener() {
				@Override
				public void onAnimationEnd(Animation arg0) {
					redirectTo();
				}

				@Override
				public void onAnimationRepeat(Animation animation) {
				}

				@Override
				public void onAnimationStart(Animation animation) {
				}
			});
		}
	}

	/**
	 * Shared exit for the begin button, the end of the splash fade and the click listener;
	 * finish() runs on both branches so this start screen is removed either way.
	 */
	private void redirectTo() {
		AppContext app = (AppContext) getApplication();
		if(app.isLogin()) {
			Intent intent = new Intent(this, Main.class);
			startActivity(intent);
		}
		else {
			UIHelper.showLoginDialog(this);
		}
		finish();
	}
	
	/**
	 * Wraps a drawable in a LinearLayout that fills the page; FIT_XY stretches the image to the
	 * page size without keeping its aspect ratio.
	 */
	public View getPageView(int resId) {
		LinearLayout imageLinerLayout = new LinearLayout(this);
		LinearLayout.LayoutParams imageLinerLayoutParames = new LinearLayout.LayoutParams(
				LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT, 1.0f);
		ImageView iv = new ImageView(this);
		iv.setImageResource(resId);
		iv.setScaleType(ScaleType.FIT_XY);
		imageLinerLayout.addView(iv, imageLinerLayoutParames);
		return imageLinerLayout;
	}

	class GuidePageChangeListener implements OnPageChangeListener {

		@Override
		public void onPageScrollStateChanged(int arg0) {

		}

		@Override
		public void onPageScrolled(int arg0, float arg1, int arg2) {

		}

		@Override
		public void onPageSelected(int position) {
			// Marks the selected dot as focused and resets every other dot to the normal drawable.
			for (int i = 0; i < imageViews.length; i++) {
				imageViews[position]
						.setBackgroundResource(R.drawable.page_start_indicator_focused);

				if (position != i) {
					imageViews[i]
							.setBackgroundResource(R.drawable.page_start_indicator);
				}
			}
			
			// With four pages, only position 3 reveals the begin button; swiping back off that
			// page hides it again.
			if (position == imageViews.length - 1) {
				begin_btn.setVisibility(View.VISIBLE);
			} 
			else
				begin_btn.setVisibility(View.INVISIBLE);
		}
	}

	class WelcomePageClickListener implements OnClickListener, OnTouchListener {

		@Override
		public void onClick(View v) {
			if(viewPager.getCurrentItem() == viewPager.getChildCount()) {				
				int wx = v.getWidth(), wy = v.getHeight();
				double cxRate = (double)touchX/(double)wx, cyRate = (double)touchY/(double)wy;
				
				double xMinRate = 0.27941176470588236, xMaxRate = 0.6948529411764706;
				double yMinRate = 0.700218818380744, yMaxRate = 0.8008752735229759;
				// Redirects only when the ACTION_DOWN point, taken as a fraction of the view's
				// width and height, lies strictly inside both ranges.
				if(cxRate>xMinRate && cxRate<xMaxRate) {
					if(cyRate>yMinRate && cyRate<yMaxRate) {
						redirectTo();
					}
				}
			}
		}

		@Override
		public boolean onTouch(View v, MotionEvent event) {
			// Records the press position without consuming the event; returning false lets the
			// view still deliver the click to onClick.
			int action = event.getAction();
			float x = event.getX();
			float y = event.getY();
			
			switch(action) {
			case MotionEvent.ACTION_DOWN:				
				touchX = x;
				touchY = y;
				break;
			case MotionEvent.ACTION_UP:
				break;
			}
			return false;
		}		
	}
	
	class WelcomePageAdapter extends PagerAdapter {

		@Override
		public int getCount() {
			return pageViewLists.size();
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			// Each page is keyed by its own view object, because instantiateItem returns the view
			// it adds.
			return view == object;
		}

		@Override
		public int getItemPosition(Object object) {
			return super.getItemPosition(object);
		}

		/**
		 * Removes the same prebuilt view that instantiateItem added; the view stays in
		 * pageViewLists, so it can be added again later.
		 */
		@Override
		public void destroyItem(View container, int position, Object object) {
			((ViewPager) container).removeView(pageViewLists.get(position));
		}

		@Override
		public Object instantiateItem(View container, int position) {
			((ViewPager) container).addView(pageViewLists.get(position));
			return pageViewLists.get(position);
		}

		@Override
		public void restoreState(Parcelable arg0, ClassLoader arg1) {
		}

		@Override
		public Parcelable saveState() {
			// No pager state is saved, so restoreState has nothing to read.
			return null;
		}

		@Override
		public void startUpdate(View container) {
		}

		@Override
		public void finishUpdate(View container) {
		}
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// Starts Umeng session tracking for this screen; onPause below ends it.
		MobclickAgent.onResume(this);
		MobclickAgent.setScenarioType(this, MobclickAgent.EScenarioType.E_UM_NORMAL);
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}
}
