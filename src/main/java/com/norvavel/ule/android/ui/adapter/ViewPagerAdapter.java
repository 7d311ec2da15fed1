/*
 * Serves a fixed list of prebuilt page views to a ViewPager. Each view is its own page key,
 * attached to the container when instantiated and detached when destroyed.
 */
package com.norvavel.ule.android.ui.adapter;

import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

import java.util.List;

/**
 * ViewPager的适配器，每页是一个事先建好的View。
 */
public class ViewPagerAdapter extends PagerAdapter {
	private List<View> mPageViews;

	public ViewPagerAdapter(List<View> pageViews) {
		mPageViews = pageViews;
	}

	@Override
	public int getCount() {
		return mPageViews.size();
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		return view == object;
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		View view = mPageViews.get(position);
		// A page view must not be attached elsewhere, since addView throws for a view that already
		// has a parent.
		container.addView(view);
		return view;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		container.removeView((View) object);
	}
}
