/*
 * Dialog that shows a subtitle twice (one copy with its numbers zeroed), fills up to six info rows
 * from top and bottom texts, and shows a date block only when isNoNetwork holds. The scroll
 * position comes from the state bundle in the constructor, is restored in onCreate after layout,
 * and is written back by saveState. Background and overlay setters store their values, so calls
 * made before onCreate still apply once the views exist. updateDates runs again on resume and on
 * refreshViews. It depends on bindViews having run first.
 */
package com.mobile.bizo.videolibrary;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.mobile.bizo.common.Util;
import com.mobile.bizo.widget.TextFitGroup;
import com.mobile.bizo.widget.TextFitTextView;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

public class VideoDetailActivity extends ProDialog {
	protected ConstraintLayout contentLayout;
	protected ScrollView scrollView;
	/**
	 * Stored so setOverlayHidden and setScrollBackground work before the views exist; onCreate
	 * reapplies both.
	 */
	protected boolean overlayHidden;
	protected int initialScrollY;
	protected int backgroundResource;
	protected String[] topTexts;
	protected String[] bottomTexts;
	protected ViewGroup[] infoRows;
	protected TextFitTextView scaledTextView;
	protected TextFitTextView fullTextView;
	protected View overlayView;
	protected TextFitTextView topLabelView;
	protected TextFitTextView secondaryTextView;
	protected TextView headerTextView;
	protected TextView dateLabel;
	protected ViewGroup dateRow;
	protected TextView dateGroupLabelA;
	protected TextView dateGroupLabelB;
	protected TextView startDateView;
	protected TextView endDateView;
	protected TextView endDateValueView;
	protected TextView infoLabelView;
	protected TextFitTextView dateInfoView1;
	protected TextFitTextView dateInfoView2;
	protected TextFitTextView dateInfoView3;
	protected static final String scrollYKey = "scrollY";
	
	public VideoDetailActivity(Context context, String[] texts, String[] topTexts, String[] bottomTexts, boolean allowManualDismiss, String subtitle, Bundle initialState) {
		super(context, texts, allowManualDismiss, subtitle, initialState);
		this.topTexts = topTexts;
		this.bottomTexts = bottomTexts;
		this.initialScrollY = getScrollYFromBundle(initialState);
	}
	
	/**
	 * Returns 0 for a null bundle or a missing key.
	 */
	public static int getScrollYFromBundle(Bundle initialState) {
		int initialScrollY = 0;
		if(initialState != null) {
			initialScrollY = initialState.getInt(scrollYKey, 0);
		}
		return initialScrollY;
	}
	
	/**
	 * Adds offsetHours to the current time and formats the result in the device locale. For
	 * example, 120 hours is five days ahead and 168 hours is seven.
	 */
	private String formatDateOffsetHours(int offsetHours) {
		Calendar calendar = Calendar.getInstance();
		calendar.add(Calendar.HOUR, offsetHours);
		SimpleDateFormat sdf = new SimpleDateFormat("d MMM yyyy", Locale.getDefault());
		return sdf.format(calendar.getTime());
	}
	
	/**
	 * Returns 0 before onCreate has found the scroll view.
	 */
	public int getScrollY() {
		return this.scrollView != null ? this.scrollView.getScrollY() : 0;
	}
	
	/**
	 * Finds the date-block views and scales their text: labels use a 0.6 factor, the two date
	 * views 0.27. The three date info views share one TextFitGroup.
	 */
	protected void bindViews() {
		dateLabel = (TextView)findViewById(R.id.date_label);
		dateRow = (ViewGroup)findViewById(R.id.date_row);
		dateGroupLabelA = (TextView)findViewById(R.id.date_group_label_a);
		dateGroupLabelB = (TextView)findViewById(R.id.date_group_label_b);
		startDateView = (TextView)findViewById(R.id.start_date);
		endDateView = (TextView)findViewById(R.id.end_date);
		endDateValueView = (TextView)findViewById(R.id.end_date_value);
		infoLabelView = (TextView)findViewById(R.id.info_label);
		TextView[] smallTextViews = new TextView[] { dateGroupLabelA, dateGroupLabelB, endDateValueView, infoLabelView };
		for(TextView tv : smallTextViews) {
			Util.adjustTextSize(tv, 0.6f);
		}
		TextView[] dateTextViews = new TextView[] { startDateView, endDateView };
		for(TextView tv : dateTextViews) {
			Util.adjustTextSize(tv, 0.27f);
		}
		dateInfoView1 = (TextFitTextView)findViewById(R.id.date_info1);
		dateInfoView2 = (TextFitTextView)findViewById(R.id.date_info2);
		dateInfoView3 = (TextFitTextView)findViewById(R.id.date_info3);
		new TextFitGroup().addViews(dateInfoView1, dateInfoView2, dateInfoView3);
	}
	
	/**
	 * A resource id of 0 means no image, so the dialog_background color is used instead. Before
	 * onCreate, the id is only stored.
	 */
	public void setScrollBackground(int resId) {
		backgroundResource = resId;
		if(this.scrollView != null) {
			if(resId != 0) {
				this.scrollView.setBackgroundResource(resId);
			} else {
				this.scrollView.setBackgroundColor(getContext().getResources().getColor(R.color.dialog_background));
			}
		}
	}
	
	public void setOverlayHidden(boolean hidden) {
		overlayHidden = hidden;
		if(overlayView != null) {
			overlayView.setVisibility(hidden ? View.GONE : View.VISIBLE);
		}
	}
	
	/**
	 * True only when the app is not the full version and the subscription free trial has not been
	 * used.
	 */
	protected boolean isNoNetwork() {
		return !UsageManager.isFullVersion(getContext()) && !UsageManager.isSubscriptionFreeTrialUsed(getContext());
	}
	
	/**
	 * Empty or null text makes the row INVISIBLE, so it keeps its space in the layout. Otherwise
	 * the row's text joins the shared sizer and its bullet is picked by top.
	 */
	protected void fillInfoRow(ViewGroup row, String text, boolean top, TextFitGroup textSizer) {	
		if(TextUtils.isEmpty(text)) {
			row.setVisibility(View.INVISIBLE);
			return;
		}
		
		TextFitTextView textView = (TextFitTextView)row.findViewById(R.id.info_row_text);
		textView.setText(text);
		textSizer.addView(textView);
		ImageView bulletView = (ImageView)row.findViewById(R.id.info_row_bullet);
		bulletView.setImageResource(top ? R.drawable.info_bullet_top : R.drawable.info_bullet_bottom);
	}
	
	/**
	 * Top texts fill rows first, then bottom texts, stopping at the row count. For example, 2 top
	 * and 5 bottom texts fill rows 0–1 and 2–5, and the last bottom text is dropped. Empty strings
	 * still use up a row, and rows left over are blanked.
	 */
	protected void fillInfoRows() {
		TextFitGroup textSizer = new TextFitGroup();
		int rowIndex = 0;
		for(String topText : topTexts) {
			if(rowIndex < infoRows.length) {
				fillInfoRow(infoRows[rowIndex], topText, true, textSizer);
				rowIndex++;
			} else {
				break;
			}
		}
		for(String bottomText : bottomTexts) {
			if(rowIndex < infoRows.length) {
				fillInfoRow(infoRows[rowIndex], bottomText, false, textSizer);
				rowIndex++;
			} else {
				break;
			}
		}
		for(int i = rowIndex; i < infoRows.length; i++) {
			fillInfoRow(infoRows[i], null, false, textSizer);
		}
		// With fewer than six rows the layout is adjusted. For example, 3 top and 1 bottom give
		// rowIndex 4, so the width percent is 1.0 and the vertical bias 0.1; exactly 5 gives 0.9
		// and 0.05. With 6 the inflated values stay.
		if(rowIndex < 6) {
			ConstraintLayout.LayoutParams contentLayoutParam = (ConstraintLayout.LayoutParams)contentLayout.getLayoutParams();
			contentLayoutParam.matchConstraintPercentWidth = rowIndex < 5 ? 1.0f : 0.9f;
			contentLayout.setLayoutParams(contentLayoutParam);
			View textViewB = findViewById(R.id.title_text);
			ConstraintLayout.LayoutParams topViewlayoutParam = (ConstraintLayout.LayoutParams)textViewB.getLayoutParams();
			topViewlayoutParam.verticalBias = rowIndex < 5 ? 0.1f : 0.05f;
			textViewB.setLayoutParams(topViewlayoutParam);
			View textViewA = findViewById(R.id.caption_text);
			ConstraintLayout.LayoutParams layoutParamA = (ConstraintLayout.LayoutParams)textViewA.getLayoutParams();
			layoutParamA.verticalBias = topViewlayoutParam.verticalBias;
			textViewA.setLayoutParams(layoutParamA);
		}
		// The first row's separator is always hidden; this needs at least one row.
		infoRows[0].findViewById(R.id.info_row_separator).setVisibility(View.INVISIBLE);
	}
	
	/**
	 * The scaled view gets the copy with its numbers replaced, the full view the original. For
	 * example, "12.99 / month" becomes "0 / month".
	 */
	protected void updateSubtitleViews() {	
		String subtitle = this.subtitle;
		if(!TextUtils.isEmpty(subtitle)) {
			// every number in the text becomes 0
			subtitle = subtitle.replaceAll("[0-9]+[.,]?[0-9]*", "0");
		}
		scaledTextView.setText(subtitle);
		fullTextView.setText(this.subtitle);		
	}	
	
	protected int getDateOffsetLarge() {
		return 168;
	}
	
	protected int getDateOffsetSmall() {
		return 120;
	}
	
	/**
	 * When isNoNetwork holds, shows a start date 120 hours ahead and an end date 168 hours ahead,
	 * the end date repeated through R.string.date_info_format. The info label is the subtitle plus
	 * a suffix, or empty without a subtitle. Otherwise the date label and row are removed with
	 * GONE.
	 */
	protected void updateDates() {
		if(isNoNetwork()) {
			dateLabel.setVisibility(View.VISIBLE);
			dateRow.setVisibility(View.VISIBLE);
			String date1 = formatDateOffsetHours(getDateOffsetSmall());
			startDateView.setText(date1);
			String date2 = formatDateOffsetHours(getDateOffsetLarge());
			endDateValueView.setText(date2);
			dateInfoView2.setText(getContext().getString(R.string.date_info_format, date2));	
			CharSequence infoLabel = "";
			if(!TextUtils.isEmpty(subtitle)) {
				infoLabel = subtitle + " / " + getContext().getString(R.string.info_label_suffix);
			}
			infoLabelView.setText(infoLabel);
		} else {
			dateLabel.setVisibility(View.GONE);
			dateRow.setVisibility(View.GONE);
		}
	}
	
	@Override
	public Bundle saveState() {
		// Extends the base bundle so the constructor can read the scroll position back through
		// getScrollYFromBundle.
		Bundle bundle = super.saveState();
		bundle.putInt(scrollYKey, getScrollY());
		return bundle;
	}
	
	@Override
	public int getLayoutId() {
		return R.layout.video_detail_dialog;
	}
	
	@Override
	protected void onCreate(Bundle initialState) {
		super.onCreate(initialState);
		
		scrollView = (ScrollView)this.findViewById(R.id.scroll_view);
		// Posted so the scroll happens after onCreate's work, once the content has been laid out
		// and can scroll that far.
		scrollView.post(new Runnable() {
			@Override
			public void run() {
				scrollView.scrollTo(0, initialScrollY);
			}
		});
		scaledTextView = (TextFitTextView)findViewById(R.id.scaled_text);
		topLabelView = (TextFitTextView)findViewById(R.id.top_label);
		fullTextView = (TextFitTextView)findViewById(R.id.full_text);
		secondaryTextView = (TextFitTextView)findViewById(R.id.secondary_text);
		new TextFitGroup().addViews(topLabelView, secondaryTextView);
		// Needs scaledTextView and fullTextView, which are found just above.
		updateSubtitleViews();
		contentLayout = (ConstraintLayout)findViewById(R.id.content_layout);
		infoRows = new ViewGroup[] {
				(ViewGroup)findViewById(R.id.info_row1),
				(ViewGroup)findViewById(R.id.info_row2),
				(ViewGroup)findViewById(R.id.info_row3),
				(ViewGroup)findViewById(R.id.info_row4),
				(ViewGroup)findViewById(R.id.info_row5),
				(ViewGroup)findViewById(R.id.info_row6)
		};
		// Needs contentLayout and infoRows, which are set just above.
		fillInfoRows();
		TextFitTextView dateLabel1 = (TextFitTextView)findViewById(R.id.title_text);
		dateLabel1.setMaxLines(1);
		TextFitTextView dateLabel2 = (TextFitTextView)findViewById(R.id.label_text);
		dateLabel2.setMaxLines(1);
		headerTextView = (TextView)findViewById(R.id.header_text);
		headerTextView.setText(getContext().getString(R.string.header_format, getContext().getString(R.string.header_argument)));
		// Reapplies values that setters may have stored before the views existed.
		setScrollBackground(backgroundResource);
		overlayView = findViewById(R.id.overlay);
		setOverlayHidden(overlayHidden);
		// bindViews must run before updateDates, which uses the views it finds.
		bindViews();
		updateDates();
	}
	
	@Override
	public void resumeVideo() {
		super.resumeVideo();
		// Dates are relative to the current time, so they are recomputed on resume.
		updateDates();
	}
	
	@Override
	protected void refreshViews(boolean active, boolean subscriptionEnabled) {
		super.refreshViews(active, subscriptionEnabled);
		updateDates();
	}
}
