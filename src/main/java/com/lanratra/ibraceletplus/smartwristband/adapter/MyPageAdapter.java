/*
 * Serves a fixed list of prebuilt views as ViewPager pages, attaching a view to the pager when its
 * page is created and detaching it when the page is destroyed; the view itself is the page key.
 */
package com.lanratra.ibraceletplus.smartwristband.adapter;

import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;

/**
 * Pages of a ViewPager: the given views, one per page.
 */
public class MyPageAdapter extends PagerAdapter {
	private ArrayList<View> viewList;

	public MyPageAdapter(ArrayList<View> viewList) {
		this.viewList = viewList;
	}

	@Override
	public int getCount() {
		return viewList.size();
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		View view = viewList.get(position);
		// a view can only have one parent
		if (view.getParent() != null)
			((ViewGroup) view.getParent()).removeView(view);
		// The returned view is the key that isViewFromObject compares by identity and destroyItem
		// removes.
		container.addView(view);
		return view;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		container.removeView((View) object);
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		return view == object;
	}
}
