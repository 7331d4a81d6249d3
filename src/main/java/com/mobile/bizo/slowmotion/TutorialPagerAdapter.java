/*
 * Builds each tutorial page on demand as a centred white TextView from PAGE_TEXTS, adds it to the
 * pager, and removes it again when the pager drops it.
 */
package com.mobile.bizo.slowmotion;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.viewpager.widget.PagerAdapter;

import com.mobile.bizo.fastmotion.R;

/**
 * The tutorial's pages, one text each.
 */
class TutorialPagerAdapter extends PagerAdapter {
	/**
	 * The array's length sets the page count, and TutorialNextClickListener closes the tutorial
	 * after the last entry.
	 */
	private static final int[] PAGE_TEXTS = { R.string.filter_tutorial_page1, R.string.filter_tutorial_page2, R.string.filter_tutorial_page3 };

	final Context context;

	TutorialPagerAdapter(Context context) {
		this.context = context;
	}

	@Override
	public int getCount() {
		return PAGE_TEXTS.length;
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		TextView page = new TextView(context);
		page.setText(PAGE_TEXTS[position]);
		page.setTextColor(Color.WHITE);
		page.setGravity(Gravity.CENTER);
		container.addView(page);
		return page;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		container.removeView((View) object);
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		// instantiateItem returns the page view itself as the key, so an identity comparison is
		// enough.
		return view == object;
	}
}
