/*
 * Subclass of InvitesHelper that supplies the invite notification icon and allows confirmation
 * only while the app is not the full version.
 */
package com.mobile.bizo.videolibrary;

import android.content.Context;

import com.mobile.bizo.social.InvitesHelper;

public class AdBannerView extends InvitesHelper {

	public AdBannerView(Context context) {
		super(context);
	}

	@Override
	protected int getNotifyIconRes(Context ctx) {
		return R.drawable.invite_notify_icon;
	}

	@Override
	protected boolean canConfirm(Context ctx) {
		return !UsageManager.isFullVersion(ctx);
	}
}
