/*
 * Fragment form of the more-apps screen: it inflates the same layout and builds the same banner
 * rows, taking entries from MoreAppsActivity's static helpers so both share one data manager. The
 * title is the text from setTitleText, or when none was set the more_apps_title string upper-cased
 * in the default locale, applied once the view exists and the fragment is attached.
 */
package com.mobile.bizo.moreapps;

import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.fragment.app.Fragment;

import com.mobile.bizo.common.AppData;
import com.mobile.bizo.widget.TextFitTextView;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;


public class MoreAppsFragment extends Fragment {
	private static final int PORTRAIT_PERCENTAGE_WIDTH = 80;
	private static final int LANDSCAPE_PERCENTAGE_WIDTH = 50;

	protected LinearLayout mainLayout;
	protected TextFitTextView titleTextView;
	protected LinearLayout bannersLayout;
	
	/**
	 * Null means use the string resource; setTitleText may set it before the view exists.
	 */
	protected String titleText;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.more_apps, container, false);

		titleTextView = (TextFitTextView) view.findViewById(R.id.more_apps_title);
		// Applies any title given through setTitleText before the view was created.
		updateTitleText();

		bannersLayout = (LinearLayout) view.findViewById(R.id.more_apps_banners_layout);

		List<AppData> moreAppsData = MoreAppsActivity.createDownloadedMoreAppsData(getActivity());

		if (moreAppsData == null || moreAppsData.isEmpty()) {
			// Same fallback and widening copy as in MoreAppsActivity.onCreate.
			moreAppsData = new ArrayList<AppData>(MoreAppsActivity.createDefaultMoreAppsData(getActivity()));
		}

		// Based on current orientation set banner percent width
		int bannerPercentWidth = getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE ? LANDSCAPE_PERCENTAGE_WIDTH : PORTRAIT_PERCENTAGE_WIDTH;

		// Generate and put banner layouts
		for (final AppData data : moreAppsData) {
			LinearLayout bannerLayout = new LinearLayout(getActivity());
			bannersLayout.addView(bannerLayout, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
			bannerLayout.setOrientation(LinearLayout.HORIZONTAL);
			bannerLayout.setGravity(Gravity.CENTER);
			bannerLayout.setWeightSum(100);

			StrechableImageView bannerImageView = new StrechableImageView(getActivity());
			bannerLayout.addView(bannerImageView, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, bannerPercentWidth));

			bannerImageView.setImageDrawable(data.getBannerDrawable(getActivity().getApplicationContext()));
			bannerImageView.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					showPage(data.getLink());
				}
			});
		}

		return view;
	}

	/**
	 * Does nothing when no activity can handle the link, so startActivity never meets an unhandled
	 * intent.
	 */
	private void showPage(String pageAddress) {
		Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(pageAddress));
		List<ResolveInfo> lq = getActivity().getPackageManager().queryIntentActivities(i, 0);

		if (lq.size() > 0) {
			startActivity(i);
		}
	}

	public void setTitleText(String titleText) {
		this.titleText = titleText;
		updateTitleText();
	}

	/**
	 * Returns early before onCreateView has set titleTextView or while detached, since getString
	 * needs an attached fragment; in that state setTitleText only stores the text and onCreateView
	 * applies it later.
	 */
	private synchronized void updateTitleText() {
		if (titleTextView == null || !isAdded()) {
			return;
		}

		String text = titleText;
		if (text == null) {
			text = getString(R.string.more_apps_title).toUpperCase(Locale.getDefault());
		}

		titleTextView.setText(text);
	}
}
