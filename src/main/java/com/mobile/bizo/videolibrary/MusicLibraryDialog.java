/*
 * Full-screen dialog for choosing a music track from three views: remote collections shown as
 * tabs, a text search, and the device's local tracks. Each view fills one shared RecyclerView
 * through a fresh TrackAdapter, which plays previews through a single EpidemicPlayer. Picking a
 * remote track starts a download whose progress reaches the UI through an AtomicInteger and a
 * main-looper Handler. A finished download or a resolved local file goes to the
 * MusicLibraryDialogListener, and then the dialog dismisses and resets itself. Async callbacks
 * check the dismissed flag first, and onCreate runs its init steps in an order where later steps
 * use views found by earlier ones.
 */
package com.mobile.bizo.videolibrary;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.inputmethod.EditorInfo;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.SearchView;
import androidx.core.math.MathUtils;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.material.tabs.TabLayout;
import com.mobile.bizo.common.Util;
import com.mobile.bizo.videolibrary.epidemicsound.Collection2;
import com.mobile.bizo.videolibrary.epidemicsound.EpidemicMusicManager;
import com.mobile.bizo.videolibrary.epidemicsound.EpidemicPlayer;
import com.mobile.bizo.videolibrary.epidemicsound.EpidemicServerManager;
import com.mobile.bizo.videolibrary.epidemicsound.EpidemicTrack;
import com.mobile.bizo.videolibrary.epidemicsound.EpidemicTracksResult;
import com.mobile.bizo.widget.TextFitGroup;
import com.mobile.bizo.widget.TextFitTextView;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Which view is showing is held in the localMusicShowing flag and in the search container's
 * visibility. There is no separate mode field, so isSearchShowing and localMusicShowing must both
 * be checked to tell the three views apart.
 */
public class MusicLibraryDialog extends Dialog {
	/**
	 * Nulled by release(). Every use checks it for null first, so callbacks that arrive after
	 * release do nothing.
	 */
	protected MusicLibraryDialogListener listener;
	protected EpidemicMusicManager musicManager;
	protected ProgressBar loadingProgress;
	protected ViewGroup errorPanel;
	protected View retryButton;
	protected TextFitTextView retryLabel;

	protected RecyclerView trackList;
	protected EpidemicPlayer player;
	/**
	 * Tabs for the remote playlists, indexed the same way as the TabLayout tabs. Once a non-empty
	 * list is set, loadCollections keeps it and ignores later results.
	 */
	protected List<Collection2> collections;

	protected ViewGroup contentContainer;
	protected TabLayout tabLayout;
	protected ImageView subscriptionIcon;
	protected ViewGroup subscribeBanner;
	protected ImageView subscribeButton;
	protected String searchTerm;
	/**
	 * Non-null while a download started here or found in the manager is in progress.
	 * onTrackSelected starts no second download while it is set, and onBackPressed uses it to
	 * cancel.
	 */
	protected EpidemicTrack pendingDownloadTrack;
	/**
	 * Polled by the manager through DownloadListener.shouldCancel. It is set by the cancel link
	 * and by Back, and reset to false only when a new download starts.
	 */
	protected boolean downloadCancelled;
	protected AlertDialog confirmDialog;
	protected AlertDialog loginDialog;
	/**
	 * Set when the locked-track dialog handed an authorization intent to the listener.
	 * restoreLockedTrack reads it and then always clears it.
	 */
	protected boolean lockedTrackLoginPending;
	/**
	 * Latest download fraction scaled by PROGRESS_SCALE. It is written in onProgress, on whatever
	 * thread that runs, and read on the main thread in updateDownloadProgress.
	 */
	protected AtomicInteger downloadProgressValue;
	protected Handler progressHandler;
	/**
	 * Set only by release(). Every server, login and download callback returns early when it is
	 * true, so views are not touched after teardown.
	 */
	protected boolean dismissed = false;

	public MusicLibraryDialog(Context context, EpidemicMusicManager musicManager, MusicLibraryDialogListener listener) {
		super(context, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
		this.musicManager = musicManager;
		this.listener = listener;

		downloadProgressValue = new AtomicInteger();
		// Bound to the main looper so that onProgress, whatever thread it runs on, can trigger UI
		// updates by posting an empty message. Each message redraws from the current atomic value,
		// so extra messages only repeat the latest value.
		progressHandler = new Handler(Looper.getMainLooper(), new Handler.Callback() {
			@Override
			public boolean handleMessage(Message msg) {
				updateDownloadProgress();
				return true;
			}
		});
	}

	/**
	 * Cancels the previously shown toast, which is kept in the static lastToast, so quick repeated
	 * messages replace each other instead of queuing. Returns false and shows nothing when the
	 * context is null. The suffix string is appended after a space when showErrorSuffix is true.
	 */
	static boolean showToast(Context context, int messageId, boolean showErrorSuffix) {
		if (context != null) {
			if (lastToast != null) {
				lastToast.cancel();
			}
			String message = context.getString(messageId);
			if (showErrorSuffix) {
				message = message + " " + context.getString(R.string.error_message_suffix);
			}
			lastToast = Toast.makeText(context, message, Toast.LENGTH_LONG);
			lastToast.show();
			return true;
		}

		return false;
	}

	/**
	 * Fixed-point scale for download progress. A fraction of 0.4567 is stored as 4567 and later
	 * divided back to 0.4567.
	 */
	protected static final int PROGRESS_SCALE = 10000;

	/**
	 * Bundle keys used by onSaveInstanceState and read back by the init methods and the tab
	 * listener during onCreate.
	 */
	protected static final String KEY_SELECTED_COLLECTION_ID = "selectedCollectionId";

	protected static final String KEY_PLAYING_TRACK_ID = "playingTrackId";

	protected static final String KEY_SEARCH_SHOWING = "searchShowing";

	protected static final String KEY_SEARCH_TERM = "searchTerm";

	protected static final String KEY_TRACK_IN_DOWNLOAD_ID = "trackInDownloadId";

	protected static final String KEY_LOCKED_TRACK_LOGIN_IN_PROGRESS = "lockedTrackLoginInProgress";
	protected static final String KEY_LOCAL_MUSIC_SHOWING = "localMusicShowing";

	protected boolean localMusicShowing;
	protected List<EpidemicTrack> localTracks;
	protected ViewGroup trackListContainer;
	protected ViewGroup searchButton;
	protected ImageView searchIcon;
	protected TextView titleText;
	protected View localMusicToggle;
	protected TextFitTextView collectionsTab;
	protected TextFitTextView localMusicTab;
	protected ViewGroup searchContainer;
	protected View searchCloseButton;
	protected SearchView searchView;
	protected ViewGroup downloadPanel;
	protected TextFitTextView downloadingTrackName;
	protected ProgressBar downloadProgress;
	protected TextView downloadPercent;
	protected TextView cancelDownloadButton;
	protected static Toast lastToast;

	public int getLayoutResId() {
		return R.layout.music_library_dialog;
	}

	/**
	 * Hides the progress panel together with clearing the track, so a visible panel always means a
	 * download is pending.
	 */
	protected void clearPendingDownload() {
		pendingDownloadTrack = null;
		downloadPanel.setVisibility(View.GONE);
	}

	/**
	 * Switches to the collections view. Passing true reloads the selected tab's collection, or the
	 * whole playlist list when no tab maps to a collection.
	 */
	protected void showCollections(boolean selectTab) {
		localMusicShowing = false;
		updateTabSelection();
		contentContainer.setVisibility(View.VISIBLE);
		trackListContainer.setVisibility(View.INVISIBLE);
		updateSubscriptionUi();
		showCollectionView(selectTab);
	}

	/**
	 * Dismissal failures are swallowed because this also runs from release(), when the window may
	 * already be gone.
	 */
	protected void dismissLoginDialog() {
		if (isLoginDialogShowing()) {
			try {
				loginDialog.dismiss();
			} catch (Exception e) {
				// ignore
			}
		}
	}

	protected void dismissConfirmDialog() {
		if (isConfirmDialogShowing()) {
			try {
				confirmDialog.dismiss();
			} catch (Exception e) {
				// ignore
			}
		}
	}

	protected void hideError() {
		errorPanel.setVisibility(View.GONE);
	}

	/**
	 * Leaves search mode. The localMusicToggle selected state mirrors whether search is showing,
	 * so it is cleared here and set in showSearch. The list is always cleared; it is refilled only
	 * when load is true.
	 */
	protected void showCollectionView(boolean load) {
		localMusicToggle.setSelected(false);
		contentContainer.setVisibility(View.VISIBLE);
		searchContainer.setVisibility(View.INVISIBLE);

		clearAdapter();

		if (load) {
			// Load collection
			searchTerm = null;

			// Reload the collection of the selected tab, or the collections if there is none
			int index = tabLayout.getSelectedTabPosition();
			if (collections != null && index >= 0 && index < collections.size()) {
				Collection2 c = collections.get(index);
				loadCollection(c, null);
			} else {
				loadCollections(null);
			}
		}
	}

	/**
	 * The icon reacts only when a listener is attached. When logged in it asks to confirm logout,
	 * otherwise it opens the authorization flow. The login listener refreshes the icon and banner,
	 * and after a successful login restoreLockedTrack resolves any pending locked-track request.
	 */
	protected void initTopBar(final Bundle savedInstanceState) {
		subscriptionIcon = findViewById(R.id.subscription_icon);
		subscriptionIcon.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (listener != null) {
					if (musicManager.isLoggedIn()) {
						showConfirmDialog();
					} else {
						openSubscription(true);
					}
				}
			}
		});
		musicManager.setLoginListener(new EpidemicMusicManager.LoginListener() {
			@Override
			public void onLoginResult(boolean success, Exception ex) {
				if (dismissed) {
					return;
				}

				updateSubscriptionUi();
				if (success) {
					Context context = getContext();
					if (context != null) {
						Toast.makeText(context, R.string.login_success, Toast.LENGTH_SHORT).show();
					}
				}
				restoreLockedTrack(null);
			}

			@Override
			public void onLogoutResult(boolean success, Exception ex) {
				if (dismissed) {
					return;
				}

				updateSubscriptionUi();
			}
		});
		updateSubscriptionUi();
	}

	protected void initSubscribeBanner(final Bundle savedInstanceState) {
		subscribeBanner = findViewById(R.id.subscribe_banner);
		subscribeButton = findViewById(R.id.subscribe_button);
		subscribeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				openSubscription(true);
			}
		});
	}

	@Override
	public void onBackPressed() {
		// Back unwinds one level at a time. An active download is cancelled first, then search
		// returns to the collections, and only then is the dialog closed and reset.
		if (pendingDownloadTrack != null) {
			// Cancel any ongoing download
			downloadCancelled = true;
			clearPendingDownload();
		} else if (isSearchShowing()) {
			// Back to the collection view
			showCollectionView(true);
		} else {
			super.onBackPressed();
			resetState();
		}
	}

	/**
	 * The init calls must stay in this order. loadCollections finds contentContainer and
	 * tabLayout, which initSearch's showCollectionView then uses. initCollectionTabs finds
	 * trackListContainer, which later view switches need.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(getLayoutResId());

		// The player gets the application context so that it does not hold on to the dialog's
		// window context.
		Context context = getContext().getApplicationContext();
		player = new EpidemicPlayer(context);

		// Initialize the background button
		View backgroundButton = findViewById(R.id.background_button);
		backgroundButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Tapping outside the content closes the dialog the same way Back does at the top
				// level, including the onClosed notification from resetState.
				dismiss();
				resetState();
			}
		});

		loadingProgress = findViewById(R.id.loading_progress);
		trackList = findViewById(R.id.track_list);

		// Vertical layout manager for the track list
		Context dialogContext = getContext();
		// The RecyclerView needs a layout manager before any adapter from showTracks can lay out
		// rows.
		LinearLayoutManager layoutManager = new LinearLayoutManager(dialogContext, LinearLayoutManager.VERTICAL, false);
		trackList.setLayoutManager(layoutManager);
		initError(savedInstanceState);
		loadCollections(savedInstanceState);
		initSearch(savedInstanceState);
		initSubscribeBanner(savedInstanceState);
		initTopBar(savedInstanceState);
		initDownloadPanel(savedInstanceState);
		initCollectionTabs(savedInstanceState);

		restoreLockedTrack(savedInstanceState);
	}

	protected void loadLocalTracks() {
		localTracks = MusicEntriesManager.getMusicTracks(getContext(), true);
	}

	/**
	 * Reloads the local list and opens the local view with its last entry queued to play and
	 * scrolled into view. It requires at least one local track, because an empty list makes
	 * get(size - 1) throw.
	 */
	public void showLatestLocalTrack() {
		loadLocalTracks();
		Bundle bundleToPlay = new Bundle();
		bundleToPlay.putString(KEY_PLAYING_TRACK_ID, localTracks.get(localTracks.size() - 1).id);
		showLocalMusic(bundleToPlay);
	}

	@Override
	public Bundle onSaveInstanceState() {
		Bundle bundle = super.onSaveInstanceState();
		Collection2 collection = getSelectedCollection();
		bundle.putString(KEY_SELECTED_COLLECTION_ID, collection != null ? collection.id : null);

		EpidemicTrack playerTrack = player.getCurrentTrack();
		bundle.putString(KEY_PLAYING_TRACK_ID, playerTrack != null ? playerTrack.id : null);

		EpidemicTrack downloadTrack = pendingDownloadTrack;
		bundle.putString(KEY_TRACK_IN_DOWNLOAD_ID, downloadTrack != null ? downloadTrack.id : null);

		// Search
		boolean searchShowing = isSearchShowing();
		bundle.putBoolean(KEY_SEARCH_SHOWING, searchShowing);
		bundle.putString(KEY_SEARCH_TERM, searchShowing ? searchTerm : null);

		bundle.putBoolean(KEY_LOCKED_TRACK_LOGIN_IN_PROGRESS, lockedTrackLoginPending);
		bundle.putBoolean(KEY_LOCAL_MUSIC_SHOWING, localMusicShowing);
		return bundle;
	}

	@Override
	protected void onStart() {
		resumeAudio();
		super.onStart();
	}

	@Override
	protected void onStop() {
		pauseAudio();
		super.onStop();
	}

	/**
	 * Shows the spinner and requests the playlists. The tab listener is attached only on the first
	 * call, while tabLayout is still null, so retries do not stack listeners. On success one tab
	 * is built per collection, and the first tab is selected unless a tab matches the saved
	 * collection id.
	 */
	protected void loadCollections(final Bundle savedInstanceState) {
		setLoading(true);
		if (tabLayout == null) {
			contentContainer = findViewById(R.id.content_container);

			final ViewGroup.MarginLayoutParams contentParams = (ViewGroup.MarginLayoutParams) contentContainer.getLayoutParams();

			tabLayout = findViewById(R.id.tab_layout);
			tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {

				// True only for the first selection after the listener is added. Only that
				// selection may use the saved state.
				boolean initial = true;

				@Override
				public void onTabReselected(TabLayout.Tab tab) {

				}

				@Override
				public void onTabSelected(TabLayout.Tab tab) {
					int position = tab.getPosition();
					if (collections != null && position >= 0 && position < collections.size()) {
						// On the first selection after a restore, loading is skipped when search
						// or local music was showing, because those views restore their own
						// content. Otherwise the saved bundle is passed so that the saved playing
						// track resumes.
						boolean restoreSearch = initial && savedInstanceState != null && savedInstanceState.getBoolean(KEY_SEARCH_SHOWING, false);
						boolean restoreLocal = initial && savedInstanceState != null && savedInstanceState.getBoolean(KEY_LOCAL_MUSIC_SHOWING, false);
						if (!restoreSearch && !restoreLocal) {
							Bundle tracksState = initial ? savedInstanceState : null;
							loadCollection(collections.get(position), tracksState);
						}
					}

					initial = false;
				}

				@Override
				public void onTabUnselected(TabLayout.Tab tab) {

				}
			});
		}

		String selectedCollectionId = null;
		if (savedInstanceState != null) {
			selectedCollectionId = savedInstanceState.getString(KEY_SELECTED_COLLECTION_ID);
		}
		final String firstCollectionId = selectedCollectionId;

		musicManager.loadPlaylists(100, new EpidemicServerManager.Callback<List<Collection2>>() {
			@Override
			public void onSuccess(List<Collection2> value) {
				if (dismissed) {
					return;
				}

				// A list is already in place, for example from a concurrent call after a retry.
				// The first non-empty result wins and later ones are dropped.
				if (collections != null && !collections.isEmpty()) {
					return;
				}
				collections = value;
				TabLayout.Tab initiallySelected = null;
				List<Integer> separatorIndices = new ArrayList<>();
				tabLayout.removeAllTabs();
				int index = 0;
				for (final Collection2 item : value) {
					final TabLayout.Tab newTab = tabLayout.newTab();
					newTab.setText(item.name);
					// Tabs are added unselected so that the listener does not fire while the list
					// is being built; the selection happens once, below.
					tabLayout.addTab(newTab, false);
					separatorIndices.add(index);

					for (int i = 0; i < newTab.view.getChildCount(); i++) {
						if (newTab.view.getChildAt(i) instanceof TextView) {
							TextView tv = (TextView) newTab.view.getChildAt(i);
							tv.setShadowLayer(5f, 0f, 0f, Color.BLACK);

							int horizontalPadding = (int) Util.pxFromDp(getContext(), 2f);
							tv.setPadding(tv.getPaddingLeft() + horizontalPadding, tv.getPaddingTop(), tv.getPaddingRight() + horizontalPadding, tv
									.getPaddingBottom());

						}
					}

					boolean init = (index == 0);
					// Tab 0 is the default choice, and a tab whose id matches the saved collection
					// replaces it. With saved id "b" and tabs a, b, c, tab b is selected.
					if (init || item.id.equals(firstCollectionId)) {
						initiallySelected = newTab;
					}
					index++;
				}

				if (initiallySelected != null) {
					final TabLayout.Tab tab = initiallySelected;
					// Posted so the selection runs after the new tabs are attached. That selection
					// fires onTabSelected, which loads the collection.
					tabLayout.post(new Runnable() {
						@Override
						public void run() {
							tabLayout.selectTab(tab, true);
						}
					});
				}
				updateBannerVisibility();
				updateSubscriptionUi();
				updateCollectionTabs();
				setLoading(false);
			}

			@Override
			public void onFailure(Exception ex) {
				if (dismissed) {
					return;
				}

				setLoading(false);
				// The saved bundle is kept in the retry action, so a successful retry can still
				// pick the saved collection.
				showRetry(savedInstanceState);
			}
		});

	}

	/**
	 * Wires the download panel and the manager's download listener. It then restores the panel for
	 * a download the manager still has pending. If there is none, a download saved as in progress
	 * whose file now exists is finished at once, which dismisses the dialog.
	 */
	protected void initDownloadPanel(final Bundle savedInstanceState) {
		downloadPanel = findViewById(R.id.download_panel);
		downloadingTrackName = findViewById(R.id.downloading_track_name);
		downloadProgress = findViewById(R.id.download_progress);
		downloadPercent = findViewById(R.id.download_percent);
		cancelDownloadButton = findViewById(R.id.cancel_download_button);

		// Block clicks
		downloadPanel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Do not remove, blocks clicks to the rest of screen
			}
		});

		// Make text appear as a link
		cancelDownloadButton.setPaintFlags(cancelDownloadButton.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
		Util.adjustTextSize(cancelDownloadButton, 0.7f);
		cancelDownloadButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				downloadCancelled = true;
			}
		});
		Util.adjustTextSize(downloadPercent, 0.25f);

		musicManager.setDownloadListener(new EpidemicMusicManager.DownloadListener() {
			@Override
			public void onProgress(EpidemicTrack track, long dl, long total) {
				// Clamped to 0..1 before scaling. When dl is 3 and total is 4, 0.75 is stored as
				// 7500. A total of 0 with dl above 0 gives infinity and becomes 1; 0/0 gives NaN,
				// which passes both checks and casts to 0.
				double value = (double) dl / total;
				if (value < 0) {
					value = 0;
				} else if (value > 1) {
					value = 1;
				}
				downloadProgressValue.set((int) (value * PROGRESS_SCALE));
				try {
					progressHandler.sendEmptyMessage(0);
				} catch (Exception e) {
					// Ignore
				}
			}

			@Override
			public void onError(EpidemicTrack track, Exception ex) {
				if (dismissed) {
					return;
				}

				// A user cancel ends as an error callback too, so messages are shown only when the
				// download was not cancelled. A permanent error opens the locked-track dialog; any
				// other error shows a toast.
				if (!downloadCancelled) {
					if (musicManager.isPermanentError(ex)) {
						showLoginDialog();
					} else {
						showMessage(R.string.download_failed, true);
					}
				}
				clearPendingDownload();
			}

			@Override
			public boolean shouldCancel(EpidemicTrack track) {
				return downloadCancelled;
			}

			@Override
			public void onComplete(EpidemicTrack track, File downloadTarget) {
				if (dismissed) {
					return;
				}

				finishDownload(track, downloadTarget);
			}
		});

		pendingDownloadTrack = musicManager.getPendingTrack();
		if (pendingDownloadTrack == null) {
			clearPendingDownload();
		} else {
			showDownloadTrack(pendingDownloadTrack);
		}

		// Finish a saved download whose track file is already available
		String trackIdToDownload = null;
		if (savedInstanceState != null) {
			trackIdToDownload = savedInstanceState.getString(KEY_TRACK_IN_DOWNLOAD_ID);
		}

		EpidemicTrack currentTrack = musicManager.getCurrentTrack();
		String currentTrackId = currentTrack != null ? currentTrack.id : null;
		// Runs only when the manager reports nothing pending. The saved id must equal the
		// manager's current track and its file must not be missing.
		if (!TextUtils.isEmpty(trackIdToDownload) && pendingDownloadTrack == null) {
			if (trackIdToDownload.equals(currentTrackId) && !musicManager.isFileMissing(trackIdToDownload)) {
				File track = musicManager.getTrackFileById(trackIdToDownload);
				finishDownload(currentTrack, track);
			}
		}
	}

	/**
	 * Reports the file, then closes the dialog. resetState also stops playback and sends onClosed
	 * after onDownloadFinished.
	 */
	protected void finishDownload(EpidemicTrack track, File downloadTarget) {
		if (listener != null) {
			listener.onDownloadFinished(this, track, downloadTarget);
		}
		clearPendingDownload();
		dismiss();
		resetState();
	}

	/**
	 * Sets up the two view tabs, the local-music header and its search button. It loads the local
	 * tracks and reopens the local view when the saved state says it was showing.
	 */
	protected void initCollectionTabs(Bundle savedInstanceState) {
		collectionsTab = findViewById(R.id.collections_tab);
		collectionsTab.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showCollections(true);
			}
		});
		localMusicTab = findViewById(R.id.local_music_tab);
		localMusicTab.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showLocalMusic(null);
			}
		});
		TextFitTextView[] group = new TextFitTextView[] { collectionsTab, localMusicTab };
		for (final TextFitTextView tab : group) {
			tab.setFitOnlyHeight(true);
			tab.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
				@Override
				public void onGlobalLayout() {
					// Scales the left compound drawable to 60% of the tab's measured height and
					// keeps its aspect ratio. A height of 100 and a 48x32 drawable give 60 high
					// and 90 wide. The listener removes itself, so this runs once per tab, and it
					// needs a left drawable to be set.
					Drawable drawable = tab.getCompoundDrawables()[0];
					int height = (int) (tab.getMeasuredHeight() * 0.6f);
					int width = height * drawable.getIntrinsicWidth() / drawable.getIntrinsicHeight();
					drawable.setBounds(0, 0, width, height);
					tab.setCompoundDrawables(drawable, null, null, null);

					tab.getViewTreeObserver().removeOnGlobalLayoutListener(this);
				}
			});
		}
		// Gives both tab labels a common fitted text size.
		new TextFitGroup().fitTogether(collectionsTab, localMusicTab);

		trackListContainer = findViewById(R.id.track_list_container);

		// Looked up in its own row: the SearchView above holds appcompat's own search_button.
		searchButton = trackListContainer.findViewById(R.id.search_button);
		searchIcon = findViewById(R.id.search_icon);
		titleText = findViewById(R.id.title_text);
		Util.adjustTextSize(titleText, 0.75f);
		searchButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (listener != null) {
					listener.onSearchRequested(MusicLibraryDialog.this);
				}
			}
		});

		// Hide initially
		trackListContainer.setVisibility(View.INVISIBLE);
		loadLocalTracks();

		if (savedInstanceState != null) {
			if (savedInstanceState.getBoolean(KEY_LOCAL_MUSIC_SHOWING, false)) {
				showLocalMusic(savedInstanceState);
			}
		}

		updateTabSelection();
	}

	protected void updateTabSelection() {
		if (collectionsTab != null) {
			collectionsTab.setSelected(!localMusicShowing);
		}
		if (localMusicTab != null) {
			localMusicTab.setSelected(localMusicShowing);
		}
	}

	/**
	 * Shows the local list in place of the collections. showCollectionView(false) is called first
	 * to leave search mode. The list is built in a posted runnable, after the visibility changes
	 * take effect. The placeholder flag is false, so localTracks itself is never modified.
	 */
	protected void showLocalMusic(final Bundle bundleToPlay) {
		localMusicShowing = true;
		updateTabSelection();
		showCollectionView(false);
		contentContainer.setVisibility(View.INVISIBLE);
		trackListContainer.setVisibility(View.VISIBLE);
		updateSubscriptionUi();
		clearAdapter();
		hideError();
		new Handler().post(new Runnable() {
			@Override
			public void run() {
				showTracks(localTracks, false, bundleToPlay);
			}
		});
	}

	protected void initError(Bundle savedInstanceState) {
		errorPanel = findViewById(R.id.error_panel);
		retryButton = findViewById(R.id.retry_button);
		retryLabel = findViewById(R.id.retry_label);
		retryLabel.setText(getContext().getString(R.string.retry));
		hideError();
	}

	@Override
	public void show() {
		super.show();

		Collection2 collection = getSelectedCollection();
		if (collection != null) {
			loadCollection(collection, null);
		}

		if (pendingDownloadTrack == null) {
			clearPendingDownload();
		}
	}

	/**
	 * The toggle switches between search and the collections, using its own selected state as the
	 * current mode. A submitted query stops playback and clears the list; an empty query only
	 * clears. With saved state, search is reopened and its term searched again without the
	 * no-results toast.
	 */
	protected void initSearch(Bundle savedInstanceState) {
		localMusicToggle = findViewById(R.id.local_music_toggle);
		searchContainer = findViewById(R.id.search_container);
		searchView = (SearchView) findViewById(R.id.search_view);
		searchCloseButton = findViewById(R.id.search_close_button);

		localMusicToggle.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (!localMusicToggle.isSelected()) {
					showSearch();
				} else {
					showCollectionView(true);
				}
			}
		});

		searchCloseButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				showCollectionView(true);
			}
		});

		// Listen for search events
		this.searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
			@Override
			public boolean onQueryTextSubmit(String query) {
				// Cancel playback
				player.setTrack(null);
				clearAdapter();
				if (!TextUtils.isEmpty(query)) {
					search(query, true, null);
				}
				// False leaves the SearchView's default submit handling in place, after the search
				// has been started here.
				return false;
			}

			@Override
			public boolean onQueryTextChange(String query) {
				return false;
			}
		});

		// Prevents fullscreen input on landscape
		searchView.setImeOptions(searchView.getImeOptions() | EditorInfo.IME_FLAG_NO_EXTRACT_UI);

		boolean searchShowing = false;
		if (savedInstanceState != null) {
			searchShowing = savedInstanceState.getBoolean(KEY_SEARCH_SHOWING, false);
		}

		if (searchShowing) {
			String searchTerm = null;
			if (savedInstanceState != null) {
				searchTerm = savedInstanceState.getString(KEY_SEARCH_TERM);
			}

			showSearch();
			if (!TextUtils.isEmpty(searchTerm)) {
				search(searchTerm, false, savedInstanceState);
			}
		} else {
			showCollectionView(false);
		}
		updateCollectionTabs();
	}

	protected boolean isLoginDialogShowing() {
		if (loginDialog != null) {
			return loginDialog.isShowing();
		}
		return false;
	}

	protected boolean isConfirmDialogShowing() {
		if (confirmDialog != null) {
			return confirmDialog.isShowing();
		}
		return false;
	}

	protected boolean isSearchShowing() {
		return searchContainer.getVisibility() == View.VISIBLE;
	}

	/**
	 * The icon shows logged-in or logged-out artwork. It is visible only when collections exist
	 * and the local view is not showing, and it uses INVISIBLE so the top bar keeps its layout.
	 */
	protected void updateSubscriptionUi() {
		boolean loggedIn = musicManager.isLoggedIn();
		boolean collectionsExist = collections != null && !collections.isEmpty();
		boolean isSubscriptionButtonVisible = collectionsExist && !localMusicShowing;
		if (subscriptionIcon != null) {
			subscriptionIcon.setImageResource(loggedIn ? R.drawable.subscription_logged_in : R.drawable.subscription_logged_out);
			subscriptionIcon.setVisibility(isSubscriptionButtonVisible ? View.VISIBLE : View.INVISIBLE);
		}

		updateBannerVisibility();
	}

	/**
	 * The subscribe banner is shown only when logged out, collections exist and the local view is
	 * not showing. In every other case it is GONE.
	 */
	protected void updateBannerVisibility() {
		if (subscribeBanner != null) {
			boolean loggedIn = musicManager.isLoggedIn();
			boolean collectionsExist = collections != null && !collections.isEmpty();
			boolean isSubscriptionButtonVisible = collectionsExist && !localMusicShowing;
			subscribeBanner.setVisibility(loggedIn || !isSubscriptionButtonVisible ? View.GONE : View.VISIBLE);
		}
	}

	/**
	 * Final teardown. dismissed is set first, so async callbacks that arrive during or after this
	 * stop early. The player is destroyed, and the manager's download listener and this dialog's
	 * listener are dropped.
	 */
	public void release() {
		dismissed = true;
		dismiss();
		resetState();
		player.destroy();
		musicManager.setDownloadListener(null);
		listener = null;
		progressHandler = null;
		dismissConfirmDialog();
		dismissLoginDialog();
	}

	public void resumeAudio() {
		player.restart();
	}

	public void pauseAudio() {
		player.stop();
	}

	/**
	 * Stops the preview and clears the list before requesting. The spinner is shown only when
	 * loadPlaylist returns true. The result is shown only if the dialog is still showing the
	 * collections view, so a late reply cannot overwrite search or local results.
	 */
	protected void loadCollection(Collection2 collection, final Bundle bundleToPlay) {
		// Cancel playback
		player.setTrack(null);
		clearAdapter();
		if (!musicManager.loadPlaylist(collection.id, 100, new EpidemicServerManager.Callback<Collection2>() {
			@Override
			public void onSuccess(Collection2 value) {
				if (dismissed) {
					return;
				}

				if (isShowing() && !localMusicShowing && !isSearchShowing()) {
					clearAdapter();
					setLoading(false);
					hideError();
					List<EpidemicTrack> tracks = new ArrayList<>(value.tracks);
					showTracks(tracks, true, bundleToPlay);
				} else {
					setLoading(false);
					hideError();
				}
			}

			@Override
			public void onFailure(Exception ex) {
				if (dismissed) {
					return;
				}

				setLoading(false);
				// A retry is offered only if the failed collection is still the selected tab and
				// search is not showing. A failure for a tab the user has left is silent.
				if (!isSearchShowing()) {
					Collection2 selected = getSelectedCollection();
					if (selected != null && selected.id.equals(collection.id)) {
						showRetryForCollection(collection, bundleToPlay);
					}
				}
			}
		})) {
			setLoading(true);
		}
	}

	/**
	 * Stores the term for saving state. Results are shown with a leading placeholder row, but only
	 * while search is still visible. emptyMessage controls both the no-results toast and the
	 * failure toast, and restores pass false.
	 */
	protected void search(String text, boolean emptyMessage, final Bundle bundleToPlay) {
		setLoading(true);
		searchTerm = text;
		musicManager.searchSounds(text, new EpidemicServerManager.Callback<EpidemicTracksResult>() {
			@Override
			public void onSuccess(EpidemicTracksResult value) {
				if (dismissed) {
					return;
				}

				if (isSearchShowing()) {
					List<EpidemicTrack> tracks = new ArrayList<>(value.tracks);
					showTracks(tracks, true, bundleToPlay);
					if (emptyMessage && value.tracks.isEmpty()) {
						showMessage(R.string.search_no_results, false);
					}
				}
				setLoading(false);
			}

			@Override
			public void onFailure(Exception ex) {
				if (dismissed) {
					return;
				}

				if (emptyMessage && isSearchShowing()) {
					showMessage(R.string.search_failed, true);
				}
				setLoading(false);
			}
		});
	}

	/**
	 * Row height is a share of the display height: 9% in portrait and 14% in landscape, so 2000 px
	 * portrait gives 180 px rows. When playFirstTrackOnLoad is true a placeholder is inserted at
	 * index 0, which changes the caller's list. Remote callers pass copies for this reason.
	 */
	protected void showTracks(List<EpidemicTrack> tracks, boolean playFirstTrackOnLoad, Bundle bundleToPlay) {
		int displayHeight = getContext().getResources().getDisplayMetrics().heightPixels;
		int itemHeight = (int) ((Util.isCurrentOrientationPortrait(getContext()) ? 0.09f : 0.14f) * displayHeight);

		if (playFirstTrackOnLoad) {
			tracks.add(0, new EpidemicTrack.PlaceholderTrack(getContext()));
		}

		// Must run before the new adapter is built. Releasing an adapter clears the player's
		// listener, so releasing the old one after the new one registers would wipe the new
		// listener.
		clearAdapter();
		TrackAdapter adapter = new TrackAdapter(getContext(), tracks, itemHeight, player, musicManager);
		adapter.setListener(new TrackAdapter.OnTrackClickListener() {
			@Override
			public void onItemClicked(EpidemicTrack track) {
				onTrackSelected(track);
			}
		});

		clearAdapter();
		trackList.setAdapter(adapter);

		String trackIdToPlay = null;
		if (bundleToPlay != null) {
			trackIdToPlay = bundleToPlay.getString(KEY_PLAYING_TRACK_ID);
		}
		if (!TextUtils.isEmpty(trackIdToPlay)) {
			int position = 0;
			EpidemicTrack track = null;
			// The position counts the placeholder, if present, so it matches the adapter row. A
			// saved track at list index 2 sits at row 3 after the placeholder is inserted.
			for (EpidemicTrack t : tracks) {
				if (t.id.equals(trackIdToPlay)) {
					track = t;
					break;
				}
				position++;
			}
			if (track != null) {
				player.setTrack(track);
				// Make sure the track is visible
				trackList.scrollToPosition(position);
			}
		}
	}

	/**
	 * Enters search mode. The collections content is hidden, the search field expands and takes
	 * focus, and the list and error panel are cleared until a query is submitted.
	 */
	protected void showSearch() {
		localMusicToggle.setSelected(true);

		contentContainer.setVisibility(View.INVISIBLE);
		searchContainer.setVisibility(View.VISIBLE);
		searchView.setIconified(false);
		searchView.requestFocus();

		clearAdapter();
		hideError();
	}

	/**
	 * Both the button and its label trigger the retry. The saved bundle is passed through so that
	 * a restored tab selection still works after the retry.
	 */
	protected void showRetry(final Bundle bundleToPlay) {
		View.OnClickListener retryClickListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				loadCollections(bundleToPlay);
			}
		};
		retryButton.setOnClickListener(retryClickListener);
		retryLabel.setOnClickListener(retryClickListener);
		errorPanel.setVisibility(View.VISIBLE);
	}

	protected void showRetryForCollection(final Collection2 collection, final Bundle bundleToPlay) {
		View.OnClickListener retryClickListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				loadCollection(collection, bundleToPlay);
			}
		};
		retryButton.setOnClickListener(retryClickListener);
		retryLabel.setOnClickListener(retryClickListener);
		errorPanel.setVisibility(View.VISIBLE);
	}

	/**
	 * Releases the current adapter, which stops the preview and detaches the player listener,
	 * before the list is emptied. Any adapter set on trackList is assumed to be a TrackAdapter.
	 */
	protected void clearAdapter() {
		if (trackList != null) {
			if (trackList.getAdapter() != null) {
				((TrackAdapter) trackList.getAdapter()).release();
			}
			trackList.setAdapter(null);
		}
	}

	/**
	 * A saved flag from the bundle overrides the field, and an absent key keeps the current value.
	 * When a locked-track request is pending and the user is now logged in, the listener receives
	 * the manager's logout intent. The flag is then cleared in every case.
	 */
	protected void restoreLockedTrack(Bundle bundle) {
		if (bundle != null) {
			lockedTrackLoginPending = bundle.getBoolean(KEY_LOCKED_TRACK_LOGIN_IN_PROGRESS, lockedTrackLoginPending);
		}
		if (lockedTrackLoginPending && musicManager.isLoggedIn()) {
			if (listener != null) {
				Intent intent = musicManager.createLogoutIntent();
				listener.onLoginIntent(MusicLibraryDialog.this, intent);
			}
		}
		lockedTrackLoginPending = false;
	}

	/**
	 * Maps the selected tab to its collection. It returns null before the tabs exist, when no tab
	 * is selected, or when the position is outside collections.
	 */
	protected Collection2 getSelectedCollection() {
		int position = tabLayout != null ? tabLayout.getSelectedTabPosition() : -1;
		if (collections != null && position >= 0 && position < collections.size()) {
			return collections.get(position);
		}
		return null;
	}

	/**
	 * Built once and reused, so the hint text reflects the login state when the dialog was first
	 * created. The unlock button records whether the authorization intent reached the listener.
	 */
	protected void showLoginDialog() {
		if (loginDialog == null) {
			String extra = getContext().getString(R.string.locked_track_message);
			int tip = musicManager.isLoggedIn() ? R.string.locked_track_logged_in_hint : R.string.locked_track_logged_out_hint;
			String tipStr = getContext().getString(tip);
			Context themeContext = new ContextThemeWrapper(getContext(), R.style.AlertDialogTheme);
			loginDialog = new AlertDialog.Builder(themeContext).setTitle(R.string.locked_track_title).setMessage(extra + "\n\n" + tipStr).setPositiveButton(
					R.string.locked_track_unlock, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							lockedTrackLoginPending = openSubscription(true);
						}
					}).setNegativeButton(android.R.string.cancel, null).create();
		}
		loginDialog.show();
	}

	protected void showConfirmDialog() {
		if (confirmDialog == null) {
			Context themeContext = new ContextThemeWrapper(getContext(), R.style.AlertDialogTheme);
			confirmDialog = new AlertDialog.Builder(themeContext).setMessage(R.string.logout_confirmation)
					.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							musicManager.logout();
						}
					}).setNegativeButton(android.R.string.no, null).create();
		}
		confirmDialog.show();
	}

	/**
	 * Returns true only when the authorization intent was handed to the listener. It returns false
	 * when there is no listener or when launching throws ActivityNotFoundException, which also
	 * shows a toast if showError is true.
	 */
	protected boolean openSubscription(boolean showError) {
		if (listener != null) {
			Intent intent;
			try {
				intent = musicManager.createAuthorizationIntent();
				listener.onLaunchIntent(MusicLibraryDialog.this, intent);
				return true;
			} catch (ActivityNotFoundException e) {
				if (showError) {
					showMessage(R.string.no_activity_found, false);
				}
				return false;
			}
		}
		return false;
	}

	/**
	 * Showing the spinner always hides the error panel, and hiding the spinner leaves the error
	 * panel as it is.
	 */
	protected void setLoading(boolean aIsLoading) {
		loadingProgress.setVisibility(aIsLoading ? View.VISIBLE : View.GONE);
		if (aIsLoading) {
			hideError();
		}
	}

	protected void showDownloadTrack(EpidemicTrack track) {
		if (track != null) {
			downloadingTrackName.setText(getContext().getString(R.string.downloading_track) + "\n" + track.title);
		}
	}

	/**
	 * Reads the scaled value back as a fraction. 7500 gives 0.75, which sets the bar to 75% of its
	 * max and the label to "75%".
	 */
	protected void updateDownloadProgress() {
		if (downloadProgress != null) {
			float progress = downloadProgressValue.get() / (float) PROGRESS_SCALE;
			downloadProgress.setProgress((int) (downloadProgress.getMax() * progress));
			downloadPercent.setText(new StringBuilder("").append(Math.round(progress * 100)).append("%").toString());
		}
	}

	protected void updateCollectionTabs() {
		boolean tabsVisible = (collections != null && !collections.isEmpty());
		if (localMusicToggle != null) {
			localMusicToggle.setVisibility(tabsVisible ? View.VISIBLE : View.INVISIBLE);
		}
	}

	/**
	 * A track with a music entry is local. It is resolved to a file and reported at once, or a
	 * toast is shown when the file or the listener is missing. Any other track starts a download,
	 * unless one is already pending, in which case the click is ignored.
	 */
	protected void onTrackSelected(EpidemicTrack track) {
		AbsMusicEntry entry = track.getMusicEntry();
		if (entry != null) {
			MusicFileEntry existing = MusicListManager.resolveEntry(getContext(), entry);
			if (listener == null || existing == null) {
				showMessage(R.string.music_file_missing, false);
			} else {
				listener.onDownloadFinished(MusicLibraryDialog.this, track, existing.getMusicFile());
				dismiss();
				resetState();
			}
		} else if (pendingDownloadTrack == null) {
			pendingDownloadTrack = track;
			downloadCancelled = false;
			showDownloadTrack(track);
			downloadProgressValue.set(0);
			updateDownloadProgress();
			musicManager.downloadTrack(track);
			downloadPanel.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Returns to the collections tab without reloading, empties the list, stops playback and
	 * notifies onClosed. It runs after every dismissal path except release(), which calls it
	 * itself.
	 */
	protected void resetState() {
		showCollectionView(false);
		showCollections(false);
		clearAdapter();

		player.stop();

		if (listener != null) {
			listener.onClosed(MusicLibraryDialog.this);
		}
	}

	protected boolean showMessage(int id, boolean showErrorSuffix) {
		return showToast(getContext(), id, showErrorSuffix);
	}

	/**
	 * Binds tracks to rows and keeps row highlights in sync with the shared player. The
	 * constructor takes over the player's listener, and release() gives it up. holders maps each
	 * bound position to its holder, so player events can restyle the visible row.
	 */
	protected static class TrackAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
		protected int itemHeight;
		protected Context context;
		protected List<EpidemicTrack> tracks;
		protected EpidemicPlayer player;
		protected OnTrackClickListener listener;
		protected EpidemicMusicManager musicManager;
		protected Map<Integer, TrackViewHolder> holders;

		public static interface OnTrackClickListener {
			public void onItemClicked(EpidemicTrack track);
		}

		public TrackAdapter(Context context, List<EpidemicTrack> tracks, int itemHeight, EpidemicPlayer player, EpidemicMusicManager musicManager) {
			this.context = context;
			this.tracks = tracks;
			this.itemHeight = itemHeight;
			this.player = player;
			this.musicManager = musicManager;
			this.holders = new HashMap<Integer, TrackViewHolder>();

			player.setListener(new EpidemicPlayer.PlayerListener() {
				@Override
				public void onTrackReady(EpidemicTrack track, MediaSource info, Exception ex) {
					// Do nothing
				}

				// Finds the row by list equality and restyles it. Tracks that are not in this
				// list, or null, are ignored.
				protected void refreshRow(EpidemicTrack track) {
					int pos = track == null ? -1 : tracks.indexOf(track);
					if (pos >= 0) {
						updateSelection(pos);
					}
				}

				@Override
				public void onPlaybackStateChanged(EpidemicTrack track, boolean playing, Exception error) {
					refreshRow(track);

					// A track that starts playing is marked playable. For local file entries, the
					// player duration divided by 1000 is saved as the length, so 185000 becomes
					// 185. The visible row's info text is then refreshed.
					if (track != null && playing) {
						track.markPlayable();
						// Store the length of a playing local music file
						AbsMusicEntry entry = track.getMusicEntry();
						if (entry instanceof MusicFileEntry) {
							if (context != null) {
								int length = (int) (player.getDuration() / 1000);
								if (length >= 0) {
									MusicEntriesManager.saveLength(context, entry, length);
									int rowPosition = tracks.indexOf(track);
									TrackViewHolder holder = holders.get(rowPosition);
									if (holder != null) {
										holder.infoText.setText(formatTrackInfo(track));
									}
								}
							}
						}
					}

					if (error != null) {
						showToast(context, R.string.playback_error, false);
					}
				}

				@Override
				public void onTrackChanged(EpidemicTrack previousTrack, EpidemicTrack newTrack) {
					refreshRow(previousTrack);
					refreshRow(newTrack);
				}
			});
		}

		/**
		 * Placeholders show no info. Otherwise the length comes first as mm:ss, so 125 seconds
		 * becomes "02:05", followed by the artists. The last ", " is trimmed, giving "02:05 | A,
		 * B". Negative lengths are left out.
		 */
		protected String formatTrackInfo(EpidemicTrack track) {
			if (track instanceof EpidemicTrack.PlaceholderTrack) {
				return "";
			} else {
				StringBuilder builder = new StringBuilder();

				if (track.getLengthSec() >= 0) {
					builder.append(String.format(Locale.US, "%02d:%02d", track.getLengthSec() / 60, track.getLengthSec() % 60));
				}

				if (!track.mainArtists.isEmpty()) {
					if (builder.length() > 0) {
						builder.append(" | ");
					}
					for (String a : track.mainArtists) {
						builder.append(a);
						builder.append(", ");
					}
					builder.delete(builder.length() - 2, builder.length());
				}

				return builder.toString();
			}
		}

		@Override
		public int getItemCount() {
			return tracks.size();
		}

		/**
		 * The thumbnail size is the row height rounded down to a multiple of 32 and clamped to
		 * 128..256. A 180 px row gives 160, and a 90 px row gives 64, which is raised to 128.
		 * Placeholders load a bundled drawable instead of the track URL.
		 */
		protected void loadArtwork(final EpidemicTrack track, final TrackViewHolder holder, final int position) {
			// Thumbnail size from the item height, rounded down to a multiple of 32
			int thumbSize = MathUtils.clamp(itemHeight / 32 * 32, 128, 256);

			Object artworkSource = track instanceof EpidemicTrack.PlaceholderTrack ? Integer.valueOf(R.drawable.track_placeholder_artwork) : track.sImageUrl;
			((RequestBuilder) ((RequestBuilder) ((RequestBuilder) Glide.with(context).asDrawable().load(artworkSource)
					.override(thumbSize, thumbSize)).centerCrop()).listener(new RequestListener<Drawable>() {
						@Override
						public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
							// Returning true tells Glide the result was handled, so the image is
							// not set. That happens when the holder has moved to another position,
							// which keeps a stale image out of a reused row.
							boolean same = holder.getLayoutPosition() == position;
							return !same;
						}

						@Override
						public boolean onLoadFailed(GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
							return false;
						}
					})
							.error(R.drawable.track_artwork_default)).into(holder.artwork);
		}

		/**
		 * Stops the preview, detaches from the player and drops references, so a released adapter
		 * no longer reacts to player events or clicks.
		 */
		public void release() {
			if (player != null) {
				player.setTrack(null);
				player.setListener(null);
				player = null;
			}
			setListener(null);
			context = null;
			musicManager = null;
		}

		public OnTrackClickListener getListener() {
			return listener;
		}

		public void setListener(OnTrackClickListener listener) {
			this.listener = listener;
		}

		/**
		 * A row counts as selected only when its track is the same object as the player's current
		 * track. Positions with no bound holder are skipped.
		 */
		protected void updateSelection(int position) {
			TrackViewHolder holder = holders.get(position);

			if (holder != null) {
				EpidemicTrack adapterTrack = null;
				if (position >= 0 && position < tracks.size()) {
					adapterTrack = tracks.get(position);
				}

				EpidemicTrack selectedTrack = null;
				if (player != null) {
					selectedTrack = player.getCurrentTrack();
				}
				boolean selected = adapterTrack != null && adapterTrack == selectedTrack;

				holder.selectionIndicator.setImageResource(selected ? R.drawable.track_selected : R.drawable.track_unselected);
				holder.itemView.setBackgroundColor(selected ? Color.rgb(48, 48, 48) : Color.BLACK);
			}
		}

		@Override
		public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
			final EpidemicTrack track = tracks.get(position);
			boolean placeholderTrack = track instanceof EpidemicTrack.PlaceholderTrack;
			final TrackViewHolder holder = (TrackViewHolder) viewHolder;
			// Records the holder under its position so that player events can find the row;
			// onViewRecycled removes the entry again.
			holders.put(position, holder);

			ViewGroup.LayoutParams itemContainerParams = holder.itemView.getLayoutParams();
			if (itemContainerParams != null) {
				itemContainerParams.height = itemHeight;
				holder.itemView.setLayoutParams(itemContainerParams);
			}
			int textSize = (int) (itemHeight * 0.24f);
			holder.titleText.setText(track.title);
			holder.titleText.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
			holder.infoText.setText(formatTrackInfo(track));
			holder.infoText.setTextSize(TypedValue.COMPLEX_UNIT_PX, (int) (textSize * 0.9f));
			holder.selectionIndicator.setVisibility(placeholderTrack ? View.INVISIBLE : View.VISIBLE);

			// Artwork
			loadArtwork(track, holder, position);

			// Track item
			holder.itemContainer.setOnClickListener(placeholderTrack ? null : new View.OnClickListener() {
				// Tapping the row body toggles the preview: the playing track stops, any other
				// track starts. Placeholder rows get no listener and are not clickable.
				@Override
				public void onClick(View v) {
					if (player != null) {
						EpidemicTrack currentTrack = player.getCurrentTrack();
						if (currentTrack == track) {
							player.setTrack(null);
						} else {
							player.setTrack(track);
						}
					}
				}
			});
			holder.itemContainer.setClickable(!placeholderTrack);

			int downloadIconId = R.drawable.track_download;
			if (musicManager != null) {
				boolean needsDownload = musicManager.needsDownload(track);
				if (!needsDownload) {
					downloadIconId = R.drawable.track_downloaded;
				}
				holder.statusIcon.setImageResource(downloadIconId);
			}

			// Download indicator click
			holder.addButtonContainer.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					if (player != null) {
						player.setTrack(null);
					}

					if (listener != null) {
						listener.onItemClicked(track);
					}
				}
			});
			// Tapping the whole row plays the track first. A second tap on the playing track stops
			// it and reports it, as the download area does.
			holder.itemView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					if (player != null) {
						EpidemicTrack currentTrack = player.getCurrentTrack();
						if (currentTrack == track) {
							player.setTrack(null);
							if (listener != null) {
								listener.onItemClicked(track);
							}
						} else {
							player.setTrack(track);
						}
					}
				}
			});

			updateSelection(position);
		}

		@Override
		public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			LayoutInflater inflater = LayoutInflater.from(parent.getContext());
			View itemView = inflater.inflate(R.layout.music_library_track_item, parent, false);
			return new TrackViewHolder(itemView);
		}

		/**
		 * Drops the click listeners and any pending artwork load, and removes the holder from the
		 * position map so that stale holders are not restyled.
		 */
		@Override
		public void onViewRecycled(RecyclerView.ViewHolder viewHolder) {
			super.onViewRecycled(viewHolder);
			TrackViewHolder holder = (TrackViewHolder) viewHolder;
			holder.itemContainer.setOnClickListener(null);
			holder.addButtonContainer.setOnClickListener(null);
			holder.itemView.setOnClickListener(null);
			if (context != null) {
				Glide.with(context).clear(holder.artwork);
			}
			holders.remove(viewHolder.getLayoutPosition());
		}

		/**
		 * Caches the row's views, found once from the item layout.
		 */
		protected static class TrackViewHolder extends RecyclerView.ViewHolder {
			public final ViewGroup itemContainer;
			public final ImageView artwork;
			public final ImageView selectionIndicator;
			public final TextView titleText;
			public final TextView infoText;
			public final ViewGroup addButtonContainer;
			public final ImageView statusIcon;

			public TrackViewHolder(View itemView) {
				super(itemView);
				itemContainer = itemView.findViewById(R.id.item_container);
				artwork = itemView.findViewById(R.id.item_artwork);
				selectionIndicator = itemView.findViewById(R.id.item_selection_indicator);
				titleText = itemView.findViewById(R.id.item_title);
				infoText = itemView.findViewById(R.id.item_info);
				addButtonContainer = itemView.findViewById(R.id.item_add_button_container);
				statusIcon = itemView.findViewById(R.id.item_status_icon);
			}
		}
	}

	/**
	 * Callbacks to the host. onDownloadFinished delivers the chosen file, onLaunchIntent and
	 * onLoginIntent ask the host to start intents, and onClosed follows every reset.
	 */
	public static interface MusicLibraryDialogListener {
		public void onClosed(MusicLibraryDialog dialog);
		public void onSearchRequested(MusicLibraryDialog dialog);
		public void onLaunchIntent(MusicLibraryDialog dialog, Intent intent);
		public void onDownloadFinished(MusicLibraryDialog dialog, EpidemicTrack track, File download);
		public void onLoginIntent(MusicLibraryDialog musicLibraryDialog, Intent intent);
	}

}
