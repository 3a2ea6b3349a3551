/*
 * Stand-in for the banner library's slide view (com.youth.banner.Banner): a ViewPager of images
 * made by the given ImageLoader, with a dot indicator, turning every 3 s. Only the members the
 * app calls.
 */
package com.youth.banner;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.youth.banner.listener.OnBannerListener;
import com.youth.banner.loader.ImageLoader;

import java.util.ArrayList;
import java.util.List;

public class Banner extends FrameLayout {

	private static final int DELAY = 3000;

	private final ViewPager viewPager;
	private final LinearLayout indicator;
	private ImageLoader imageLoader;
	private OnBannerListener bannerListener;
	private ViewPager.OnPageChangeListener pageChangeListener;
	private final List<Object> images = new ArrayList<Object>();
	private final Handler handler = new Handler(Looper.getMainLooper());
	/**
	 * Unlike the library's Banner, which loops endlessly through extra edge pages and pauses
	 * autoplay while touched, this stub steps to the next index modulo the count, scrolling from
	 * the last image back to the first, and keeps turning during touches.
	 */
	private final Runnable turn = new Runnable() {
		public void run() {
			if (images.size() > 1) {
				viewPager.setCurrentItem((viewPager.getCurrentItem() + 1) % images.size());
				handler.postDelayed(this, DELAY);
			}
		}
	};

	public Banner(Context context, AttributeSet attrs) {
		super(context, attrs);
		viewPager = new ViewPager(context);
		addView(viewPager, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		indicator = new LinearLayout(context);
		LayoutParams lp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		lp.gravity = android.view.Gravity.BOTTOM | android.view.Gravity.CENTER_HORIZONTAL;
		addView(indicator, lp);
	}

	public Banner setImageLoader(ImageLoader loader) {
		imageLoader = loader;
		return this;
	}

	/** Gravity of the dot indicator: 5 left, 6 centre, 7 right. */
	public Banner setIndicatorGravity(int type) {
		LayoutParams lp = (LayoutParams) indicator.getLayoutParams();
		int h = type == 5 ? android.view.Gravity.LEFT : type == 7 ? android.view.Gravity.RIGHT
				: android.view.Gravity.CENTER_HORIZONTAL;
		lp.gravity = android.view.Gravity.BOTTOM | h;
		indicator.setLayoutParams(lp);
		return this;
	}

	public Banner setOnBannerListener(OnBannerListener listener) {
		bannerListener = listener;
		return this;
	}

	public Banner setOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
		pageChangeListener = listener;
		return this;
	}

	public Banner setImages(List<?> list) {
		images.clear();
		images.addAll(list);
		return this;
	}

	public Banner start() {
		final Context ctx = getContext();
		viewPager.setAdapter(new PagerAdapter() {
			public int getCount() {
				return images.size();
			}

			public boolean isViewFromObject(View view, Object object) {
				return view == object;
			}

			public Object instantiateItem(ViewGroup container, final int position) {
				ImageView iv = imageLoader.createImageView(ctx);
				iv.setScaleType(ImageView.ScaleType.CENTER_CROP);
				imageLoader.displayImage(ctx, images.get(position), iv);
				iv.setOnClickListener(new OnClickListener() {
					public void onClick(View v) {
						if (bannerListener != null)
							bannerListener.OnBannerClick(position);
					}
				});
				container.addView(iv);
				return iv;
			}

			public void destroyItem(ViewGroup container, int position, Object object) {
				container.removeView((View) object);
			}
		});
		indicator.removeAllViews();
		for (int i = 0; i < images.size(); i++) {
			// The indicator dots are tinted "●" text views, white for the current page and grey
			// otherwise, not the library's indicator drawables.
			TextView dot = new TextView(ctx);
			dot.setText("\u25CF");
			dot.setTextColor(i == 0 ? Color.WHITE : Color.GRAY);
			indicator.addView(dot);
		}
		viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
			public void onPageSelected(int position) {
				for (int i = 0; i < indicator.getChildCount(); i++)
					((TextView) indicator.getChildAt(i)).setTextColor(i == position ? Color.WHITE : Color.GRAY);
			}
		});
		if (pageChangeListener != null)
			viewPager.addOnPageChangeListener(pageChangeListener);
		handler.removeCallbacks(turn);
		handler.postDelayed(turn, DELAY);
		return this;
	}
}
