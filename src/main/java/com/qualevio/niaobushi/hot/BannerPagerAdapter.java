package com.qualevio.niaobushi.hot;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

import com.qualevio.niaobushi.models.Banner;

import java.util.ArrayList;

/**
 * Pages of the home banner. HotActivity refills the views list in place and then calls
 * notifyDataSetChanged, so every page is rebuilt from the list then.
 */
public class BannerPagerAdapter extends PagerAdapter {
	private ArrayList<View> views;

	public BannerPagerAdapter(Context context, ArrayList<View> views, ArrayList<Banner> banners) {
		// Keeps the caller's list itself, so an in-place refill shows through getCount and
		// instantiateItem.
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
		View view = views.get(position);
		// A view can have only one parent; destroyItem removes it, so the same view can be added
		// again when the page returns.
		container.addView(view);
		return view;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		container.removeView((View) object);
	}

	@Override
	public int getItemPosition(Object object) {
		// The refilled list holds new views, so the pages shown before are dropped.
		return POSITION_NONE;
	}
}
