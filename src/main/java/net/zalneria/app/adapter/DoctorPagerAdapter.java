/*
 * Pages a fixed list of prebuilt views in a ViewPager. Each page's key object is the view itself:
 * it is added to the container when instantiated and removed when destroyed. getCount and
 * instantiateItem read the list directly, so its size and order define the pages.
 */
package net.zalneria.app.adapter;

import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

import java.util.List;

/**
 * 医生分组页（每组一个列表）的 ViewPager 适配器
 */
public class DoctorPagerAdapter extends PagerAdapter {

	private List<View> views;

	public DoctorPagerAdapter(List<View> views) {
		this.views = views;
	}

	@Override
	public int getCount() {
		return views.size();
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		return view == object;
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		View v = views.get(position);
		container.addView(v);
		return v;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		container.removeView((View) object);
	}
}
