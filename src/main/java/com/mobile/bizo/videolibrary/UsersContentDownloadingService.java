/*
 * Runs as a WorkManager worker that syncs user-contributed videos with a server. A run first sends
 * pending likes. If the helper allows it and no other download is marked in progress, it fetches
 * films changed since the stored last-update stamp, stores them with the server's datetime, and
 * may post a notification for one new featured video. Finally it sends pending reports. Every
 * server call is a GET built on getServerUrl and read through downloadText, and requests carrying
 * a date or video id add a salted MD5 of that value as the h parameter. The work runs on a new
 * plain thread, which completes the returned future.
 */
package com.mobile.bizo.videolibrary;

import android.annotation.SuppressLint;
import android.app.Application;
import android.content.Context;
import android.os.Parcelable;
import android.text.Html;

import androidx.work.WorkerParameters;
import androidx.work.impl.utils.futures.SettableFuture;

import com.google.common.util.concurrent.ListenableFuture;
import com.mobile.bizo.common.ConfigDataManager;
import com.mobile.bizo.common.HashHelper;
import com.mobile.bizo.common.Log;
import com.mobile.bizo.common.Util;
import com.mobile.bizo.content.ContentDownloadingService;
import com.mobile.bizo.content.ContentHelper;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UsersContentDownloadingService extends ContentDownloadingService {

    /**
     * Used only to URL-encode the date parameter in fetchVideosInfo.
     */
    private static final String CHARSET_NAME = "UTF-8";

    /**
     * JSON keys from the server response: FILMS_KEY and CURRENT_DATETIME_KEY are top-level, the
     * rest are read from each film object.
     */
    private static final String FILMS_KEY = "films";
    private static final String CURRENT_DATETIME_KEY = "currentDatetime";
    private static final String ID_STRING_KEY = "id_string";
    private static final String CHANNEL_ID_KEY = "id_kanalu";
    private static final String TITLE_KEY = "tytul";
    private static final String THUMB_LINK_KEY = "thumb_link";
    private static final String LIKE_COUNT_KEY = "like_ilosc";
    private static final String PUBLISH_DATE_KEY = "data_publikacji";
    private static final String FEATURED_KEY = "wyroznienie";
    private static final String BLOCKED_KEY = "blokada";

    /**
     * Optional per-film flags, read with optInt so a missing key counts as 0, i.e. false.
     */
    private static final String DELETED_KEY = "deleted";
    private static final String PAID_KEY = "paid";
    private static final String TRICK_KEY = "trick";

    public UsersContentDownloadingService(Context context, WorkerParameters params) {
        super(context, params);
    }

    /**
     * Lets the base class rebuild a UsersContentHelper from the worker's input data.
     */
    @Override
    protected Parcelable.Creator<? extends ContentHelper> getCreator() {
        return UsersContentHelper.CREATOR;
    }

    /**
     * Pairs the parsed films with the server's current datetime, which becomes the next
     * last-update stamp.
     */
    private static class VideosInfo {
        List<VideoInfo> videos;
        String currentDatetime;

        public VideosInfo(List<VideoInfo> videos, String currentDatetime) {
            this.videos = videos;
            this.currentDatetime = currentDatetime;
        }
    }

    /**
     * Salted MD5 of the raw date string, sent as the h parameter next to the date.
     */
    protected String hashDate(String date) {
        return HashHelper.calculateMD5("HASH_SALT_PREFIX" + date + "HASH_SALT_SUFFIX");
    }

    /**
     * Fetches showDate.php and returns its body as text, wrapping any IOException in a
     * RuntimeException.
     */
    protected String getCurrentDatetime() throws RuntimeException {
        try {
            return downloadText(String.format(Locale.US, "%s/%s.php", getServerUrl(), "showDate"));
        } catch (IOException e) {
            throw new RuntimeException("Error while getting current datetime from server", e);
        }
    }

    protected VideosInfo fetchVideosInfo(String ymd) throws RuntimeException {
        String jsonStr;
        try {
            // The hash must be taken before ymd is reassigned to its URL-encoded form, because
            // hashing the encoded text would give a different value.
            String md5date = hashDate(ymd);
            ymd = URLEncoder.encode(ymd, CHARSET_NAME);
            jsonStr = downloadText(String.format(Locale.US, "%s/%s.php?date=%s&h=%s", getServerUrl(), "showFilmsWithData", ymd, md5date));
        } catch (IOException e) {
            throw new RuntimeException("Error while obtaining videos info from server", e);
        }

        Log.i("UsersContentDownloadingService", "jsonStr=" + jsonStr);

        try {
            JSONObject jsonObject = new JSONObject(jsonStr);
            // getString, getJSONArray and getInt throw JSONException on a missing or mistyped key,
            // so one bad film aborts the whole list with a RuntimeException.
            String currentDatetime = jsonObject.getString(CURRENT_DATETIME_KEY);

            JSONArray jsonVideos = jsonObject.getJSONArray(FILMS_KEY);

            List<VideoInfo> videos = new ArrayList<>(jsonVideos.length());

            for (int i = 0; i < jsonVideos.length(); i++) {
                JSONObject jsonVideo = jsonVideos.getJSONObject(i);

                String id = jsonVideo.getString(ID_STRING_KEY);
                String channelId = jsonVideo.getString(CHANNEL_ID_KEY);
                // The title is decoded twice, as it may come HTML-escaped twice
                String title = Html.fromHtml(Html.fromHtml(jsonVideo.getString(TITLE_KEY)).toString()).toString();
                String thumbLink = jsonVideo.getString(THUMB_LINK_KEY);
                int likeCount = jsonVideo.getInt(LIKE_COUNT_KEY);
                // These flags arrive as numbers, and any positive value means true: 2 gives true,
                // while 0 or -1 gives false.
                boolean featured = jsonVideo.getInt(FEATURED_KEY) > 0;
                String publishDate = jsonVideo.getString(PUBLISH_DATE_KEY);
                boolean blocked = jsonVideo.getInt(BLOCKED_KEY) > 0;
                boolean deleted = jsonVideo.optInt(DELETED_KEY, 0) > 0;
                boolean paid = jsonVideo.optInt(PAID_KEY, 0) > 0;
                boolean trick = jsonVideo.optInt(TRICK_KEY, 0) > 0;
                // The four false arguments are not read from the JSON; each film is stored with
                // them unset.
                videos.add(new VideoInfo(id, channelId, title, thumbLink, likeCount, featured, publishDate, blocked, false, false, false, false, deleted, paid, trick));
            }

            return new VideosInfo(videos, currentDatetime);

        } catch (JSONException e) {
            throw new RuntimeException("Error while parsing videos info", e);
        }
    }

    /**
     * The cast assumes a VideoLibraryApp; startWork checks this before any background work calls
     * these helpers.
     */
    protected String getServerUrl() {
        return ((VideoLibraryApp) getApplicationContext()).getServerUrl();
    }

    protected VideoDatabase getDatabase() {
        return ((VideoLibraryApp) getApplicationContext()).getContentDbManager();
    }

    /**
     * Uses the same salting scheme as hashDate, applied to a video id.
     */
    protected String hashIdString(String idString) {
        return HashHelper.calculateMD5("HASH_SALT_PREFIX" + idString + "HASH_SALT_SUFFIX");
    }

    /**
     * Sends one addLike request per unsent like. A failure to read the list aborts with a
     * RuntimeException, while a failure for a single video is only logged and the loop goes on,
     * leaving that video's sent flag unset.
     */
    protected void likeVideos() throws RuntimeException {
        List<VideoInfo> videosToLike;
        try {
            videosToLike = getDatabase().getUnsentLikes();
        } catch (Throwable e) {
            throw new RuntimeException("Error while obtaining videos to like", e);
        }

        for (VideoInfo video : videosToLike) {
            String videoPath = video.getPath();

            try {
                // The video's path serves as its id_string on the server.
                String id_string = videoPath;
                String md5idString = hashIdString(id_string);

                String response = downloadText(String.format(Locale.US, "%s/%s.php?id_string=%s&h=%s", getServerUrl(), "addLike", id_string, md5idString));
                // Only an "ok" body, in any letter case, marks the like as sent; anything else is
                // thrown into the catch below and logged.
                if ("ok".equalsIgnoreCase(response)) {
                    getDatabase().setLikeSended(videoPath, true);
                } else {
                    throw new RuntimeException("Error while liking video, server returned: " + response);
                }
            } catch (Throwable e) {
                Log.e("UsersContentDownloadingService", "Error while liking video", e);
            }
        }
    }

    /**
     * Mirrors likeVideos, but calls the increase endpoint and sets the report flag instead.
     */
    protected void reportVideos() throws RuntimeException {
        List<VideoInfo> videosToReport;
        try {
            videosToReport = getDatabase().getUnsentReports();
        } catch (Throwable e) {
            throw new RuntimeException("Error while obtaining videos to report", e);
        }

        for (VideoInfo video : videosToReport) {
            String videoPath = video.getPath();

            try {
                String id_string = videoPath;
                String md5idString = hashIdString(id_string);

                String response = downloadText(String.format(Locale.US, "%s/%s.php?id_string=%s&h=%s", getServerUrl(), "increase", id_string, md5idString));
                if ("ok".equalsIgnoreCase(response)) {
                    getDatabase().setReportSended(videoPath, true);
                } else {
                    throw new RuntimeException("Error while reporting video, server returned: " + response);
                }
            } catch (Throwable e) {
                Log.e("UsersContentDownloadingService", "Error while reporting video", e);
            }
        }
    }

    /**
     * Performs a GET with 5-second connect and read timeouts, decoding the body in the default
     * charset. Lines are joined with "\n" and no trailing newline, so a body of "ok\n" returns
     * "ok", which the equalsIgnoreCase checks compare against.
     */
    protected String downloadText(String urlString) throws IOException {
        StringBuffer result = new StringBuffer();
        BufferedReader bufferedReader = null;

        try {
            URL url = new URL(urlString);
            URLConnection urlConnection = url.openConnection();
            urlConnection.setConnectTimeout(5000);
            urlConnection.setReadTimeout(5000);
            urlConnection.connect();
            bufferedReader = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));
            String line;
            boolean first = true;
            while ((line = bufferedReader.readLine()) != null) {
                if (first) {
                    first = false;
                } else {
                    result.append("\n");
                }
                result.append(line);
            }
        } finally {
            // Any exception from closing is swallowed, so it cannot replace an exception thrown in
            // the try block.
            try {
                bufferedReader.close();
            } catch (Exception ex) {
            }
        }

        return result.toString();
    }

    /**
     * SettableFuture is a restricted WorkManager API, hence the lint suppression.
     */
    @SuppressLint("RestrictedApi")
    @Override
    public ListenableFuture<Result> startWork() {
        final SettableFuture<Result> future = SettableFuture.create();

        Application application = (Application) getApplicationContext();
        // When the app is not a VideoLibraryApp or users' content is disabled, the else branch
        // fails the work at once.
        if (application instanceof VideoLibraryApp && ((VideoLibraryApp) application).isUsersContentEnabled()) {
            final ContentHelper contentHelper = extractContentHelper(inputData);

            if(contentHelper == null) {
                Log.e("ContentDownloadingService", "No ContentHelper in job's extras, aborting");
                future.set(new Result.Failure());
                return future;
            }

            final ConfigDataManager configDataManager = contentHelper.getConfigDataManager(application);

            // The network and database work runs off the calling thread, and this thread completes
            // the future when it is done.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    Context context = getApplicationContext();

                    // Errors from liking are logged but do not stop the download or the reporting.
                    try {
                        likeVideos();
                    } catch (Throwable e) {
                        Log.e("UsersContentDownloadingService", "Error while liking videos", e);
                    }

                    boolean successful = false;
                    // Downloads only when the helper allows it and no download is flagged as
                    // running; the finally block below clears the flag even if the fetch throws.
                    if (contentHelper.shouldDownload(context) && !configDataManager.isDownloadInProgress()) {
                        configDataManager.setDownloadInProgress(true);

                        try {
                            String ymd = getDatabase().getLastUpdate();
                            // Takes a snapshot of the visible videos before inserting, used both
                            // for the set of known ids and for the count difference.
                            List<VideoInfo> beforeVideos = getDatabase().getVisibleVideos(false, false);
                            int videosCount = getDatabase().getVisibleVideos(false, false).size();

                            VideosInfo videosInfo = fetchVideosInfo(ymd);
                            List<VideoInfo> videos = videosInfo.videos;
                            String currentDatetime = videosInfo.currentDatetime;
                            getDatabase().insertVideos(videos);
                            // The stamp is stored only after the insert succeeds, so if
                            // insertVideos throws, the next run asks again from the old stamp.
                            getDatabase().setLastUpdate(currentDatetime);

                            // Pick a random video that was not known before, only while the app is in the background
                            VideoInfo newVideo = null;
                            // A video is picked only while the app is in the background and no
                            // editor task is running; otherwise newVideo stays null.
                            if (!Util.isAppInForeground() && !FrameChooser.isEditorTaskRunning()) {
                                Set<String> beforeVideosIds = new HashSet<>();
                                for (VideoInfo video : beforeVideos) {
                                    String id = video.getPath();
                                    beforeVideosIds.add(id);
                                }

                                // Shuffles the list in place, so the first match below is a random
                                // one among the featured, unblocked, undeleted films with unknown
                                // ids.
                                Collections.shuffle(videos);

                                for (VideoInfo newVideoCandidate : videos) {
                                    if (newVideoCandidate.isFeatured() && !newVideoCandidate.isBlocked() && !newVideoCandidate.isDeleted() && !beforeVideosIds.contains(newVideoCandidate.getPath())) {
                                        newVideo = newVideoCandidate;
                                        break;
                                    }
                                }
                            }

                            boolean hasNewVideo = newVideo != null;

                            // For example, with 10 visible videos before and 13 after,
                            // newVideosCount is 3. The difference is stored, and the downloaded
                            // dialog is flagged only when no notification is shown.
                            int newVideosCount = getDatabase().getVisibleVideos(false, false).size() - videosCount;
                            if (newVideosCount > 0) {
                                ExampleVideosContentHelper.setDownloadedDiff(context, newVideosCount);
                                ExampleVideosContentHelper.setShowDownloadedDialog(context, !hasNewVideo);
                            }

                            if (hasNewVideo) {
                                ExampleVideosContentHelper.showExampleVideoNotification(context, newVideo);
                            }

                            // Logs how many films the server returned, not how many are new.
                            Log.i("UsersContentDownloadingService", "Updated videos count: " + videos.size());

                            successful = true;
                        } catch (Throwable e) {
                            Log.e("UsersContentDownloadingService", "Error while updating videos", e);
                        } finally {
                            configDataManager.setDownloadInProgress(false);
                        }
                    }

                    try {
                        reportVideos();
                    } catch (Throwable e) {
                        Log.e("UsersContentDownloadingService", "Error while reporting videos", e);
                    }

                    // The work reports success even when the download failed or was skipped; that
                    // outcome is passed to onDownloadFinished instead.
                    future.set(new Result.Success());

                    contentHelper.onDownloadFinished(getApplicationContext(), successful);
                }
            }).start();
        } else {
            future.set(new Result.Failure());
        }

        return future;
    }
}
