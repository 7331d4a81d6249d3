/*
 * Runs the music selection dialog, a single-choice list from MusicEntriesManager. Tapping a row
 * previews it through the static shared MusicEntriesPlayer. OK turns the checked row into a file
 * entry with resolveEntry and reports it through MusicListCallback. Users add music through
 * requestMusicChooser. The activity must pass the chooser result to handleChosenMusic, which
 * stores the path and then calls refresh to rebuild the list and check the new entry.
 * setupDialogButtons and refresh act on the dialog that createDialog stored.
 */
package com.mobile.bizo.videolibrary;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Environment;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.view.WindowManager;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.Toast;

import com.mobile.bizo.common.AppLibraryActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class MusicListManager {
	public static interface MusicListCallback {
		void onSelectionFinished(MusicListManager manager);
		void onMusicSelected(MusicListManager manager, MusicFileEntry musicEntry);
	}

	protected static final String TAG = "MusicListManager";

	/**
	 * Static, so every manager instance shares one preview player until releasePlayer clears it.
	 */
	protected static MusicEntriesPlayer player;
	protected AlertDialog dialog;

	protected static File getCopiedAssetsDir(Context context) {
		return new File(StoragePaths.getExternalDir(context), "copiedAssetsMusic");
	}

	/**
	 * Returns a file-backed entry. File entries come back as they are, and asset entries are first
	 * copied into getCopiedAssetsDir. Returns null for the empty entry, for null input, for a file
	 * with no audio stream and when the copy fails.
	 */
	public static MusicFileEntry resolveEntry(Context context, AbsMusicEntry entry) {
		if(entry instanceof MusicFileEntry) {
			MusicFileEntry result = (MusicFileEntry) entry;
			// The FFmpeg check runs only for unverified entries. If the probe does not succeed,
			// the entry is still returned, just left unverified.
			if(!entry.isVerified()) {
				// Extra checking validation and updating of corruption flag
				FFmpegManager.ExecutionResult<FFmpegManager.VideoInfo> videoInfo = FFmpegManager.getVideoInfo(context, result.getMusicFile().getAbsolutePath());
				if(videoInfo.getResult() == FFmpegManager.FFmpegResult.SUCCESS) {
					// Checking if there is an audio stream
					if (!videoInfo.getData().hasAudio) {
						Toast.makeText(context, R.string.no_audio_stream_in_music, Toast.LENGTH_LONG).show();
						return null;
					}

					// Setting checked flag for fast paths
					result.setVerified(true);
				}
			}
			return result;
		} else if(entry instanceof MusicAssetsEntry) {
			try {
				// Assets are copied on every resolve, and the copy is marked verified without
				// probing.
				MusicFileEntry result = ((MusicAssetsEntry) entry).copyToFileEntry(getCopiedAssetsDir(context));
				result.setVerified(true);
				return result;
			} catch (IOException e) {
				Log.e(TAG, "Copying music from assets has failed with exception: ", e);
				return null;
			}
		}
		// Reached for MusicEmptyEntry and for null input, so choosing "no music" reports null.
		return null;
	}

	protected void copyUriToFile(Context context, Uri uri, File file) throws IOException {
		InputStream in = null;
		OutputStream out = null;
		try {
			byte[] buffer = new byte[10 * 1024];
			int length;

			in = context.getContentResolver().openInputStream(uri);
			out = new FileOutputStream(file);

			// read returns -1 at the end of the stream, which ends the loop.
			while((length = in.read(buffer)) > 0) {
				out.write(buffer, 0, length);
			}
		} finally {
			// Either stream can still be null if opening failed. The resulting
			// NullPointerException, like any close error, is swallowed so that it cannot replace
			// the original exception.
			try {
				in.close();
			} catch (Exception e) {
			}
			try {
				out.close();
			} catch (Exception e) {
			}
		}
	}

	protected ListAdapter createAdapter(final Context context) {
		return new MusicEntryAdapter(context, android.R.layout.simple_list_item_single_choice, MusicEntriesManager.getAllEntries(context, true));
	}

	public AlertDialog createDialog(final Context context, final MusicListCallback callback) {
		ListAdapter listAdapter = createAdapter(context);

		dialog = new AlertDialog.Builder(context)
		.setSingleChoiceItems(listAdapter, 0, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface di, int which) {
				ListView list = ((AlertDialog) di).getListView();
				// Reads the checked position rather than which, so the same lookup also works when
				// refresh triggers a click through performItemClick.
				AbsMusicEntry entry = (AbsMusicEntry) list.getItemAtPosition(list.getCheckedItemPosition());

				if(entry instanceof MusicEmptyEntry) {
					if (player != null)
						player.stop2();
				} else {
					boolean result = false;
					try {
						if (player == null)
							player = new MusicEntriesPlayer();

						result = player.play(entry);
					} catch (IOException e) {
						Log.e(TAG, "music play has failed with exception: ", e);
					}

					if (!result)
						Toast.makeText(context, R.string.music_play_failed, Toast.LENGTH_SHORT).show();

					// Whether the preview played decides the verified flag, and resolveEntry skips
					// its FFmpeg check for verified file entries.
					entry.setVerified(result);
				}
			}
		}).setPositiveButton(R.string.ok_button, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface di, int which) {
				ListView list = ((AlertDialog) di).getListView();

				AbsMusicEntry entry = null;
				try {
					// When nothing is checked the position is -1, and the adapter lookup throws.
					// The exception is caught here, entry stays null, and the callback then
					// receives null.
					entry = (AbsMusicEntry) list.getItemAtPosition(list.getCheckedItemPosition());
				}
				catch(IndexOutOfBoundsException e) {
					Log.e(TAG, "music entry position out of bounds", e);
				}

				if(callback != null) {
					callback.onMusicSelected(MusicListManager.this, resolveEntry(context, entry));
					callback.onSelectionFinished(MusicListManager.this);
				}
			}
		}).setNegativeButton(R.string.cancel_button, null)
		.create();
		
		// Stops the preview on every dismissal, whether from OK, a back press or touching outside
		// the dialog.
		dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {		
			@Override
			public void onDismiss(DialogInterface dialog) {
				if (player != null)
					player.stop2();
			}
		});

		// Keep the dialog window fullscreen
		dialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

		return dialog;
	}

	public AlertDialog createOptionsDialog(final Context context, final OptionsDialog options) {
		return createDialog(context, new MusicListCallback() {
			@Override
			public void onSelectionFinished(MusicListManager manager) {
				if(options != null)
					options.refreshMusic(true);
			}
			
			@Override
			public void onMusicSelected(MusicListManager manager, MusicFileEntry musicEntry) {
				if(options != null)
					options.setMusicFileEntry(musicEntry);
			}
		});
	}

	public void releasePlayer() {
		if (player != null) {
			player.release();
			player = null;
		}
	}

	public boolean handleChosenMusic(Context context, int resultCode, Intent data) {
		if(resultCode == Activity.RESULT_OK) {
			Uri uri = data.getData();

			String path = null;
			try {
				path = UriPaths.getPath(context, uri);
			} catch (Exception e) {
				Log.e(TAG, "Failed to get chosen music path, copying instead");
			}

			File file = null;
			// With no usable path, the content is copied into the public Downloads folder, using
			// the URI's last path segment as the file name.
			if(path == null) {
				File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
				dir.mkdirs();

				if(uri != null) {
					File candidate = new File(dir, uri.getLastPathSegment());
					// The canonical-path check rejects segments such as "../x" that would resolve
					// outside Downloads, and sends them to the failure branch.
					if(isInsideDir(dir, candidate)) {
						file = candidate;
					}
				}

				try {
					if(file == null) {
						throw new IOException("Invalid music file name");
					}
					copyUriToFile(context, uri, file);
					path = file.getAbsolutePath();
				} catch(Exception e) {
					if(file != null) {
						// Removes a partly written copy so that it is never registered.
						file.delete();
					}
					Log.e(TAG, "music copying has failed", e);
					Toast.makeText(context, R.string.failed_to_copy_music, Toast.LENGTH_LONG).show();
				}
			}

			if(path != null) {
				MusicEntriesManager.addRecentMusic(context, path);

				// The new path is now the newest recent entry, so refresh with checkAll selects
				// and previews it.
				refresh(context, true);
				
				return true;
			}
		}
		return false;
	}

	private static boolean isInsideDir(File dir, File file) {
		try {
			String dirPath = dir.getCanonicalPath();
			String filePath = file.getCanonicalPath();
			// The trailing separator stops a sibling folder from matching by prefix. For example,
			// "/sdcard/Download2/a.mp3" does not match "/sdcard/Download/".
			return filePath.startsWith(dirPath.endsWith(File.separator) ? dirPath : dirPath + File.separator);
		} catch (IOException e) {
			return false;
		}
	}

	public void requestMusicChooser(final AppLibraryActivity activity, final int activityResultId) {
		activity.requestWriteExternalPermissionOrRun(new Runnable() {
			@Override
			public void run() {
				Intent intent = new Intent();
				intent.setType("audio/*");
				intent.setAction(Intent.ACTION_GET_CONTENT);
				
				Intent chooser = Intent.createChooser(intent, activity.getString(R.string.music_activity_chooser_text));
				activity.startActivityForResult(chooser, activityResultId);
			}
		},  new Runnable() {
			@Override
			public void run() {
				View contentView = null;
				if(dialog != null)
					contentView = dialog.getWindow().getDecorView();

				activity.showWriteExternalPermissionNeededSnackbar(activity.getString(R.string.music_list_add_music_no_permission), contentView);
			}
		});
	}
	
	public void stopPlayer() {
		if (player != null)
			player.stop2();
	}

	public void setupDialogButtons(final AppLibraryActivity activity, final int activityResultId) {
		// A View.OnClickListener replaces the button's default dismiss, so Cancel opens the
		// chooser and the dialog stays open. The dialog must already be shown, or getButton has no
		// button to return.
		dialog.getButton(DialogInterface.BUTTON_NEGATIVE).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				requestMusicChooser(activity, activityResultId);
			}
		});
		
		ListView list = dialog.getListView();
		
		list.setDivider(new ColorDrawable(Color.WHITE));
		// Converts 1dp to pixels, with at least 1 px so the divider never disappears on
		// low-density screens.
		list.setDividerHeight(Math.max(1, (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1f, activity.getResources().getDisplayMetrics())));
		
		list.setBackgroundColor(Color.BLACK);
	}

	public void refresh(final Context context, boolean checkAll) {
		if (dialog != null) {
			ListAdapter adapter = MusicListManager.this.createAdapter(context);
			
			ListView list = dialog.getListView();
			list.setAdapter(adapter);
			
			if (checkAll) {
				// The last position holds the newest recent file, because file entries come last
				// and are ordered oldest to newest.
				int position = adapter.getCount() - 1;
				
				list.setItemChecked(position, true);
				list.setSelection(position);
				// performItemClick fires the single-choice listener from createDialog, so the
				// newly added track starts previewing.
				list.performItemClick(adapter.getView(position, null, null), position, list.getItemIdAtPosition(position));
			}
		}
	}
}
