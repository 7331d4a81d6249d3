package com.mobile.bizo.videolibrary;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.tabs.TabLayout;

import java.util.List;

/**
 * Keeps a TabLayout and a RecyclerView in step. Tab i covers the list positions from
 * dividerIndexes[i] up to the next divider. Selecting a tab scrolls the list to its first
 * position; scrolling the list selects the tab of the adapter's current position, which the
 * adapter reports as a PositionProvider.
 */
public class TabbedListMediator {

	public interface PositionProvider {
		int getCurrentPosition();
	}

	protected final RecyclerView recyclerView;
	protected final TabLayout tabLayout;
	protected final List<Integer> dividerIndexes;
	protected TabLayout.OnTabSelectedListener tabListener;
	protected RecyclerView.OnScrollListener scrollListener;
	/**
	 * Set while the list selects a tab, so that selection does not scroll the list back.
	 */
	protected boolean selectingFromList;

	public TabbedListMediator(RecyclerView recyclerView, TabLayout tabLayout, List<Integer> dividerIndexes) {
		this.recyclerView = recyclerView;
		this.tabLayout = tabLayout;
		this.dividerIndexes = dividerIndexes;
	}

	public void attach() {
		tabListener = new TabLayout.OnTabSelectedListener() {
			@Override
			public void onTabSelected(TabLayout.Tab tab) {
				int index = tab.getPosition();
				if (!selectingFromList && index >= 0 && index < dividerIndexes.size()) {
					recyclerView.smoothScrollToPosition(dividerIndexes.get(index));
				}
			}

			@Override
			public void onTabUnselected(TabLayout.Tab tab) {
			}

			@Override
			public void onTabReselected(TabLayout.Tab tab) {
			}
		};
		tabLayout.addOnTabSelectedListener(tabListener);
		scrollListener = new RecyclerView.OnScrollListener() {
			@Override
			public void onScrolled(RecyclerView rv, int dx, int dy) {
				if (rv.getAdapter() instanceof PositionProvider) {
					int tabIndex = getTabIndex(((PositionProvider) rv.getAdapter()).getCurrentPosition());
					if (tabIndex >= 0 && tabIndex != tabLayout.getSelectedTabPosition()) {
						selectingFromList = true;
						tabLayout.selectTab(tabLayout.getTabAt(tabIndex));
						selectingFromList = false;
					}
				}
			}
		};
		recyclerView.addOnScrollListener(scrollListener);
	}

	public void detach() {
		if (tabListener != null) {
			tabLayout.removeOnTabSelectedListener(tabListener);
			tabListener = null;
		}
		if (scrollListener != null) {
			recyclerView.removeOnScrollListener(scrollListener);
			scrollListener = null;
		}
	}

	/**
	 * The last tab whose first position is at or before position, or -1.
	 */
	protected int getTabIndex(int position) {
		int result = -1;
		for (int i = 0; i < dividerIndexes.size(); i++) {
			if (dividerIndexes.get(i) <= position) {
				result = i;
			}
		}
		return result;
	}
}
