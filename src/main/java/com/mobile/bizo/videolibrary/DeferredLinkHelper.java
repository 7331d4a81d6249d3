package com.mobile.bizo.videolibrary;

import android.app.Activity;
import android.net.Uri;

import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.dynamiclinks.FirebaseDynamicLinks;
import com.google.firebase.dynamiclinks.PendingDynamicLinkData;

/**
 * Reads the deferred deep link the activity was opened with, which may arrive after startup. The
 * link is kept for getUri and handed to the listener once, unless released before.
 */
public class DeferredLinkHelper {

	public interface Listener {
		void onUriReady(DeferredLinkHelper helper, Uri uri);
	}

	protected Listener listener;
	protected Uri uri;

	public DeferredLinkHelper(Activity activity, Listener listener) {
		this.listener = listener;
		FirebaseDynamicLinks.getInstance().getDynamicLink(activity.getIntent()).addOnSuccessListener(new OnSuccessListener<PendingDynamicLinkData>() {
			@Override
			public void onSuccess(PendingDynamicLinkData data) {
				if (data != null && data.getLink() != null) {
					uri = data.getLink();
					if (DeferredLinkHelper.this.listener != null) {
						DeferredLinkHelper.this.listener.onUriReady(DeferredLinkHelper.this, uri);
					}
				}
			}
		});
	}

	/**
	 * Null until a link has arrived.
	 */
	public Uri getUri() {
		return uri;
	}

	public void release() {
		listener = null;
	}
}
