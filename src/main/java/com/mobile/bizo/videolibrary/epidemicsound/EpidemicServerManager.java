/*
 * Talks to a music service's HTTP JSON API. Each public request method submits a Runnable to one
 * single-thread executor, so requests run one at a time in submission order off the caller's
 * thread, and the Callback is invoked on that worker thread. Inside, get or post sends the request
 * and readResponse turns the reply into text. A model PARSER then turns the text into an object,
 * and a null parse result sends the response to buildException, which maps the status code to a
 * ServerException subclass. The token from requestAuthToken is passed as a Bearer token to the
 * later calls.
 */
package com.mobile.bizo.videolibrary.epidemicsound;

import android.net.Uri;
import android.text.TextUtils;

import com.mobile.bizo.common.HashHelper;
import com.mobile.bizo.common.Log;
import com.mobile.bizo.common.NetHelper;
import com.mobile.bizo.common.Util;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONException;
import org.json.JSONObject;

public class EpidemicServerManager {

    /**
     * A response body as text together with its HTTP status; built by get and post, and read by
     * buildException.
     */
    protected static class HttpResponse {
        public final String body;
        public final int statusCode;

        public HttpResponse(String body, int statusCode) {
            this.body = body;
            this.statusCode = statusCode;
        }
    }

    /**
     * Base of all server errors here; error holds the raw error text, which the one-argument
     * constructor sets equal to the message.
     */
    public static class ServerException extends Exception {

        public static final String MESSAGE_KEY = "message";

        private String error;

        public ServerException(String message) {
            this(message, message);
        }

        public ServerException(String message, String error) {
            super(message);
            this.error = error;
        }

        /**
         * Returns a string resource id for the user-facing text. None of the subclasses below
         * override it, so every server error maps to the same text.
         */
        public int getCode() {
            return R.string.server_error;
        }

        public String getError() {
            return error;
        }
    }

    /**
     * Each subclass below marks one status chosen in buildException: 400 here, then 401, 404, 403,
     * 429 and 503 in declaration order. ServerFileNotFoundException is also thrown by writeToFile
     * when no input stream is returned.
     */
    public class ServerBadRequestException extends ServerException {
        public ServerBadRequestException(String message) {
            super(message);
        }
    }

    public class ServerCredentialsException extends ServerException {
        public ServerCredentialsException(String message) {
            super(message);
        }
    }

    public class ServerFileNotFoundException extends ServerException {
        public ServerFileNotFoundException(String message) {
            super(message);
        }
    }

    public class ServerForbiddenException extends ServerException {
        public ServerForbiddenException(String message) {
            super(message);
        }
    }

    public class ServerRateLimitException extends ServerException {
        public ServerRateLimitException(String message) {
            super(message);
        }
    }

    public class ServerUnavailableException extends ServerException {
        public ServerUnavailableException(String message) {
            super(message);
        }
    }

    public interface Callback<T> {
        void onSuccess(T result);

        void onFailure(Exception e);
    }

    private static final String STATUS_KEY = "Status";

    private static final String OK_VALUE = "OK";

    /**
     * Prefix for every API path. Paths such as "token" and "tracks/search" are appended directly,
     * so it has to end with the path separator.
     */
    private String baseUrl;

    /**
     * Full address of the signed token endpoint, used only by requestAuthToken.
     */
    private String authUrl;

    private ExecutorService executor;

    public EpidemicServerManager(String baseUrl, String authUrl) {
        this.baseUrl = baseUrl;
        this.authUrl = authUrl;
        // There is only one worker thread, so a long call such as downloadTrack holds back every
        // request submitted after it.
        executor = Executors.newSingleThreadExecutor();
    }

    private JSONObject toJsonObject(Map map) {
        return new JSONObject(map);
    }

    /**
     * Removes every "/" and then URL-encodes the rest, turning the "+" that URLEncoder uses for
     * spaces into "%20"; e.g. "a b/c" becomes "a bc" and then "a%20bc". On an encoding error the
     * slash-stripped text is returned unencoded.
     */
    private String encodeName(String name) {
        String result = name.replace("/", "");
        try {
            result = URLEncoder.encode(result, "utf-8").replace("+", "%20");
        } catch (UnsupportedEncodingException e) {
            Log.e("ServerManager", "encodeName exception", e);
        }
        return result;
    }

    /**
     * MD5 of the id wrapped in fixed prefix and suffix strings; requestAuthToken sends it as h
     * next to the id.
     */
    protected String sign(String id) {
        return HashHelper.calculateMD5("SIGN_SALT_PREFIX_PLACEHOLDER" + id + "SIGN_SALT_SUFFIX_PLACEHOLDER");
    }

    /**
     * Sends a GET that asks for JSON, adding a Bearer header only when a token is given. It waits
     * at most 5 seconds to connect and 5 seconds to read.
     */
    protected HttpResponse get(String urlString, String authToken) throws IOException {
        URL url = new URL(urlString);

        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        connection.setRequestProperty("Accept", "application/json");
        if (!TextUtils.isEmpty(authToken)) {
            connection.setRequestProperty("Authorization", "Bearer " + authToken);
        }

        connection.setConnectTimeout(5000);
        connection.setReadTimeout(5000);
        connection.connect();
        // The body is read before the status. On an error status readResponse falls back to the
        // error stream instead of failing, so the error body still reaches buildException.
        return new HttpResponse(readResponse(connection), connection.getResponseCode());
    }

    /**
     * Builds a form-encoded body in the map's iteration order, so callers pass a LinkedHashMap to
     * fix the field order. For example, client_id=abc and refresh_token=x y give
     * "client_id=abc&refresh_token=x+y". Values pass through String.valueOf, so a null value is
     * sent as "null".
     */
    protected HttpResponse postForm(String urlString, String authToken, Map<String, Object> params) throws IOException {
        StringBuilder postData = new StringBuilder();
        for (Map.Entry<String, Object> param : params.entrySet()) {
            if (postData.length() != 0) postData.append('&');
            postData.append(URLEncoder.encode(param.getKey(), "UTF-8"));
            postData.append('=');
            postData.append(URLEncoder.encode(String.valueOf(param.getValue()), "UTF-8"));
        }
        byte[] body = postData.toString().getBytes("UTF-8");
        return post(urlString, authToken, body, "application/x-www-form-urlencoded");
    }

    protected HttpResponse postJson(String urlString, String authToken, JSONObject json) throws IOException {
        byte[] body = json.toString().getBytes("UTF-8");
        return post(urlString, authToken, body, "application/json");
    }

    /**
     * Shared by postForm and postJson. It sets Content-Length from the byte array, connects,
     * writes the whole body, then reads the reply with the same 5-second timeouts as get.
     */
    protected HttpResponse post(String urlString, String authToken, byte[] body, String contentType) throws IOException {
        URL url = new URL(urlString);

        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        connection.setRequestProperty("Content-Type", contentType);
        connection.setRequestProperty("Content-Length", String.valueOf(body.length));
        if (!TextUtils.isEmpty(authToken)) {
            connection.setRequestProperty("Authorization", "Bearer " + authToken);
        }
        connection.setDoOutput(true);
        connection.setRequestMethod("POST");
        connection.setConnectTimeout(5000);
        connection.setReadTimeout(5000);
        connection.connect();

        OutputStream os = null;
        try {
            os = connection.getOutputStream();
            os.write(body);
        } finally {
            // If getOutputStream threw, os is still null; the exception from close is swallowed,
            // so the original exception propagates out of post.
            try {
                os.close();
            } catch (Exception ex) {
                // ignored
            }
        }

        return new HttpResponse(readResponse(connection), connection.getResponseCode());
    }

    public void requestAuthToken(final Callback<AuthToken> callback) {
        executor.submit(new Runnable() {
            @Override
            public void run() {
                try {
                    // Each request uses a fresh random 16-character id, signed by sign. No token
                    // is passed, since this is the call that returns one.
                    String id = Util.getRandomString(16);
                    String h = sign(id);
                    // Locale.US keeps the formatting independent of the device locale. id and h go
                    // into the query without further encoding.
                    String url = String.format(Locale.US, "%s?id=%s&h=%s", authUrl, id, h);
                    HttpResponse response = get(url, null);
                    String body = response.body;
                    AuthToken returnValue = AuthToken.PARSER.fromJsonString(body);
                    // A body that does not parse as a token is treated as an error reply.
                    // buildException turns it into a typed exception, which then reaches onFailure
                    // through the catch below.
                    if (returnValue == null) {
                        throw buildException(response);
                    }
                    if (callback != null) {
                        callback.onSuccess(returnValue);
                    }
                } catch (Exception e) {
                    if (callback != null) {
                        callback.onFailure(e);
                    }
                }
            }
        });
    }

    /**
     * Exchanges the app token for a token tied to userId by posting {"userId": ...} to baseUrl +
     * "token" with the app token as Bearer. A null authToken fails with a NullPointerException
     * inside the try, so it is delivered to onFailure.
     */
    public void requestUserToken(final String userId, final AuthToken authToken, final Callback<AuthToken> callback) {
        executor.submit(new Runnable() {
            @Override
            public void run() {
                try {
                    Map<String, Object> data = new LinkedHashMap<>();
                    data.put("userId", userId);
                    JSONObject requestJson = toJsonObject(data);
                    HttpResponse response = postJson(baseUrl + "token", authToken.accessToken, requestJson);
                    String body = response.body;
                    AuthToken returnValue = AuthToken.PARSER.fromJsonString(body);
                    if (returnValue == null) {
                        throw buildException(response);
                    }
                    if (callback != null) {
                        callback.onSuccess(returnValue);
                    }
                } catch (Exception e) {
                    if (callback != null) {
                        callback.onFailure(e);
                    }
                }
            }
        });
    }

    /**
     * Posts client_id and refresh_token as a form to the caller's url with no Bearer header. Only
     * status 204 counts as success, and the body is used only if buildException is reached.
     */
    public void revokeToken(final String url, final String clientId, final String refreshToken, final Callback<Void> callback) {
        executor.submit(new Runnable() {
            @Override
            public void run() {
                try {
                    Map<String, Object> data = new LinkedHashMap<>();
                    data.put("client_id", clientId);
                    data.put("refresh_token", refreshToken);
                    HttpResponse response = postForm(url, null, data);
                    if (response.statusCode != 204) {
                        throw buildException(response);
                    }
                    if (callback != null) {
                        callback.onSuccess(null);
                    }
                } catch (Exception e) {
                    if (callback != null) {
                        callback.onFailure(e);
                    }
                }
            }
        });
    }

    public void searchTracks(final String term, final int offset, final int limit, final AuthToken authToken, final Callback<EpidemicTracksResult> callback) {
        executor.submit(new Runnable() {
            @Override
            public void run() {
                try {
                    String authTokenString = authToken.accessToken;
                    // Spaces in the term become %20 rather than "+". For example, term "rock
                    // music" with limit 20 and offset 0 asks for
                    // tracks/search?limit=20&offset=0&term=rock%20music.
                    String encodedName = URLEncoder.encode(term, "utf-8").replace("+", "%20");
                    HttpResponse response = get(String.format(baseUrl + "tracks/search?limit=%d&offset=%d&term=%s", limit, offset, encodedName),
                            authTokenString);
                    String body = response.body;
                    EpidemicTracksResult returnValue = EpidemicTracksResult.PARSER.fromJsonString(body);
                    if (returnValue == null) {
                        throw buildException(response);
                    }
                    if (callback != null) {
                        callback.onSuccess(returnValue);
                    }
                } catch (Exception e) {
                    if (callback != null) {
                        callback.onFailure(e);
                    }
                }
            }
        });
    }

    /**
     * Reports the given track ids as exported with platform LOCAL. Success needs both a parsable
     * EpidemicResponse and isOk() returning true; a body that parses but is not OK is still routed
     * to buildException.
     */
    public void reportUsage(final String[] trackIds, final AuthToken authToken, final Callback<Void> callback) {
        executor.submit(new Runnable() {
            @Override
            public void run() {
                try {
                    Map<String, Object> data = new LinkedHashMap<>();
                    data.put("eventType", "EXPORTED");
                    data.put("platform", "LOCAL");
                    data.put("trackIds", trackIds);
                    JSONObject requestJson = toJsonObject(data);

                    HttpResponse response = postJson(baseUrl + "usage", authToken.accessToken, requestJson);
                    String body = response.body;
                    EpidemicResponse returnValue = EpidemicResponse.PARSER.fromJsonString(body);
                    if (returnValue == null || !returnValue.isOk()) {
                        throw buildException(response);
                    }
                    if (callback != null) {
                        callback.onSuccess(null);
                    }
                } catch (Exception e) {
                    if (callback != null) {
                        callback.onFailure(e);
                    }
                }
            }
        });
    }

    /**
     * Fetches the download descriptor for a track, with trackId put into the path as given,
     * without encoding. The descriptor's url is what downloadTrack later fetches.
     */
    public void getTrackDownload(final String trackId, final AuthToken authToken, final Callback<EpidemicTrackDownload> callback) {
        executor.submit(new Runnable() {
            @Override
            public void run() {
                try {
                    String authTokenString = authToken.accessToken;
                    HttpResponse response = get(String.format(baseUrl + "tracks/%s/download", trackId), authTokenString);
                    String body = response.body;
                    EpidemicTrackDownload returnObject = EpidemicTrackDownload.PARSER.fromJsonString(body);
                    if (returnObject == null) {
                        throw buildException(response);
                    }
                    if (callback != null) {
                        callback.onSuccess(returnObject);
                    }
                } catch (Exception e) {
                    if (callback != null) {
                        callback.onFailure(e);
                    }
                }
            }
        });
    }

    /**
     * Works like getTrackDownload but for the stream endpoint, with the body parsed as an
     * EpidemicTrackPreview.
     */
    public void getTrackStream(final String trackId, final AuthToken authToken, final Callback<EpidemicTrackPreview> callback) {
        executor.submit(new Runnable() {
            @Override
            public void run() {
                try {
                    String authTokenString = authToken.accessToken;
                    HttpResponse response = get(String.format(baseUrl + "tracks/%s/stream", trackId), authTokenString);
                    String body = response.body;
                    EpidemicTrackPreview returnObject = EpidemicTrackPreview.PARSER.fromJsonString(body);
                    if (returnObject == null) {
                        throw buildException(response);
                    }
                    if (callback != null) {
                        callback.onSuccess(returnObject);
                    }
                } catch (Exception e) {
                    if (callback != null) {
                        callback.onFailure(e);
                    }
                }
            }
        });
    }

    /**
     * Saves track.url into file through NetHelper.download, passing the cancel and progress
     * listeners on. It runs on the shared worker, so other requests wait until it finishes.
     */
    public void downloadTrack(final EpidemicTrackDownload track, final File file,
                              final Callback<Void> callback, final NetHelper.DownloadCancelListener cancelListener,
                              final NetHelper.DownloadProgressCallback progressCallback) {
        executor.submit(new Runnable() {
            @Override
            public void run() {
                try {
                    NetHelper.download(null, Uri.parse(track.url), file, cancelListener, progressCallback);
                    if (callback != null) {
                        callback.onSuccess(null);
                    }
                } catch (Exception e) {
                    if (callback != null) {
                        callback.onFailure(e);
                    }
                }
            }
        });
    }

    /**
     * Fetches one page synchronously for listAllMoods. It runs on the caller's thread and throws
     * instead of reporting through a Callback.
     */
    protected EpidemicMoodsResult getMoods(int offset, int limit, AuthToken authToken) throws ServerException, IOException {
        String authTokenString = authToken.accessToken;
        HttpResponse response = get(String.format(baseUrl + "moods?limit=%d&offset=%d", limit, offset), authTokenString);
        String body = response.body;
        EpidemicMoodsResult returnValue = EpidemicMoodsResult.PARSER.fromJsonString(body);
        if (returnValue == null) {
            throw buildException(response);
        }
        return returnValue;
    }

    public void listAllMoods(final int limit, final AuthToken authToken, final Callback<List<EpidemicMood>> callback) {
        executor.submit(new Runnable() {
            @Override
            public void run() {
                int pageLimit = 20;
                // The set keeps first-seen order and drops items equal to ones already gathered.
                Set<EpidemicMood> moods = new LinkedHashSet<>();
                Exception errorException = null;
                // page holds the offset reached so far, not a page number. Each request asks for
                // at most 20 items and never past limit, and the offset grows by how many items
                // actually came back. For example, limit 45 with full pages asks for (offset 0,
                // 20), (20, 20) and (40, 5).
                for (int page = 0; page < limit; ) {
                    int pageLimit2 = Math.min(pageLimit, limit - page);
                    EpidemicMoodsResult moodsResult;
                    try {
                        moodsResult = getMoods(page, pageLimit2, authToken);
                    } catch (Exception ex) {
                        Log.e("EpidemicServerManager", "getMoods exception", ex);
                        errorException = ex;
                        moodsResult = null;
                    }
                    // An empty page or a failed request ends paging; items gathered before a
                    // failure are kept.
                    if (moodsResult == null || moodsResult.moods.isEmpty()) {
                        break;
                    }
                    moods.addAll(moodsResult.moods);
                    page += moodsResult.moods.size();
                }
                if (callback != null) {
                    // Any gathered item means success, and the stored error is dropped. With
                    // nothing gathered, onFailure gets the last exception, which is null when the
                    // first page came back empty or limit was 0 or less.
                    if (moods.size() > 0) {
                        callback.onSuccess(new ArrayList<>(moods));
                    } else {
                        callback.onFailure(errorException);
                    }
                }
            }
        });
    }

    /**
     * shortInfo adds excludeField=tracks to the query, asking for collections without their track
     * lists.
     */
    protected CollectionsResult getCollections(int offset, int limit, boolean shortInfo, AuthToken authToken) throws ServerException, IOException {
        String authTokenString = authToken.accessToken;
        String shortInfoString = shortInfo ? "&excludeField=tracks" : "";
        HttpResponse response = get(String.format(baseUrl + "collections?limit=%d&offset=%d" + shortInfoString, limit, offset), authTokenString);
        String body = response.body;
        CollectionsResult returnValue = CollectionsResult.PARSER.fromJsonString(body);
        if (returnValue == null) {
            throw buildException(response);
        }
        return returnValue;
    }

    /**
     * Pages the same way as listAllMoods but does not log failures. Since Collection2 equality is
     * by id, a collection repeated on a later page is kept once.
     */
    public void listAllCollections(final int limit, final AuthToken authToken, final Callback<List<Collection2>> callback) {
        executor.submit(new Runnable() {
            @Override
            public void run() {
                int pageLimit = 20;
                Set<Collection2> collections = new LinkedHashSet<>();
                Exception errorException = null;
                for (int page = 0; page < limit; ) {
                    CollectionsResult collectionsResult;
                    int pageLimit2 = Math.min(pageLimit, limit - page);
                    try {
                        collectionsResult = getCollections(page, pageLimit2, true, authToken);
                    } catch (Exception ex) {
                        errorException = ex;
                        collectionsResult = null;
                    }
                    if (collectionsResult == null || collectionsResult.collections.isEmpty()) {
                        break;
                    }
                    collections.addAll(collectionsResult.collections);
                    page += collectionsResult.collections.size();
                }
                if (callback != null) {
                    if (collections.size() > 0) {
                        callback.onSuccess(new ArrayList<>(collections));
                    } else {
                        callback.onFailure(errorException);
                    }
                }
            }
        });
    }

    /**
     * Fetches one collection with a window of its tracks given by offset and limit; collectionId
     * goes into the path as given.
     */
    public void getCollection(final String collectionId, final int offset, final int limit, final AuthToken authToken, final Callback<Collection2> callback) {
        executor.submit(new Runnable() {
            @Override
            public void run() {
                try {
                    String authTokenString = authToken.accessToken;
                    HttpResponse response = get(String.format(baseUrl + "collections/%s?limit=%d&offset=%d", collectionId, limit, offset),
                            authTokenString);
                    String body = response.body;
                    Collection2 returnValue = Collection2.PARSER.fromJsonString(body);
                    if (returnValue == null) {
                        throw buildException(response);
                    }
                    if (callback != null) {
                        callback.onSuccess(returnValue);
                    }
                } catch (Exception e) {
                    if (callback != null) {
                        callback.onFailure(e);
                    }
                }
            }
        });
    }

    /**
     * Plain GET with an optional Bearer header and no Accept header, streamed straight into
     * outFile by writeToFile.
     */
    protected void download(String urlString, String authToken, File outFile) throws ServerFileNotFoundException, IOException {
        URL url = new URL(urlString);

        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        if (!TextUtils.isEmpty(authToken)) {
            connection.setRequestProperty("Authorization", "Bearer " + authToken);
        }
        connection.setConnectTimeout(5000);
        connection.setReadTimeout(5000);
        connection.connect();

        writeToFile(connection, outFile);
    }

    /**
     * On Android, getInputStream throws FileNotFoundException for any status of 400 or above (the
     * JDK's connection throws it only for 404 and 410, and a plain IOException otherwise). The
     * body is then read from the error stream. Lines are joined with "\n", so a trailing newline
     * is lost.
     */
    protected String readResponse(HttpURLConnection connection) throws IOException {
        StringBuffer sb = new StringBuffer();
        BufferedReader br = null;
        try {
            InputStream inputStream;
            try {
                inputStream = connection.getInputStream();
            } catch (IOException ex) {
                inputStream = connection.getErrorStream();
            }
            // A null input stream also falls back to the error stream.
            if (inputStream == null) {
                inputStream = connection.getErrorStream();
            }
            if (inputStream != null) {
                br = new BufferedReader(new InputStreamReader(inputStream));
                boolean first = true;
                String line;
                while ((line = br.readLine()) != null) {
                    if (!first) {
                        sb.append("\n");
                    } else {
                        first = false;
                    }
                    sb.append(line);
                }
            } else {
                // With no stream at all, the body becomes the status code's digits, e.g. "500".
                // That is not a JSON object, so buildException would produce a plain
                // ServerException with "Unknown error".
                sb.append(connection.getResponseCode());
            }
        } finally {
            // br stays null when no stream was found, and the catch covers that close too.
            try {
                br.close();
            } catch (Exception ex) {
                // ignored
            }
        }
        return sb.toString();
    }

    /**
     * Only a body that parses as a JSON object gets a typed exception. For example, status 429
     * with {"message":"slow down"} gives ServerRateLimitException("slow down"). After a successful
     * parse, a body without "message" leaves the message null. Any other status yields a plain
     * ServerException with the parsed message, and a body that is not JSON yields one with
     * "Unknown error".
     */
    protected ServerException buildException(HttpResponse errorResponse) {
        String message = "Unknown error";
        try {
            JSONObject errorJsonObject = new JSONObject(errorResponse.body);
            message = errorJsonObject.optString(ServerException.MESSAGE_KEY, null);
            switch (errorResponse.statusCode) {
                case 400:
                    return new ServerBadRequestException(message);
                case 401:
                    return new ServerCredentialsException(message);
                case 403:
                    return new ServerForbiddenException(message);
                case 404:
                    return new ServerFileNotFoundException(message);
                case 429:
                    return new ServerRateLimitException(message);
                case 503:
                    return new ServerUnavailableException(message);
            }
        } catch (JSONException e) {
            // ignored
        }
        return new ServerException(message);
    }

    /**
     * Copies the body into outFile 10240 bytes at a time. On Android an error status makes
     * getInputStream throw, as the readResponse comment notes, so an error body is never written
     * to the file.
     */
    protected void writeToFile(HttpURLConnection connection, File outFile) throws ServerFileNotFoundException, IOException {
        InputStream input = null;
        OutputStream output = null;
        try {
            input = connection.getInputStream();
            if (input == null) {
                throw new ServerFileNotFoundException("Stream empty");
            } else {
                input = new BufferedInputStream(input);
                output = new FileOutputStream(outFile);
                byte[] buffer = new byte[10240];
                int len;
                do {
                    len = input.read(buffer);
                    if (len != -1) {
                        output.write(buffer, 0, len);
                    } else {
                        break;
                    }
                } while (true);
                output.flush();
                output.close();
                input.close();
            }
        } finally {
            // The streams are closed again here so they are released on failure too. Repeat closes
            // after a normal finish, and closes on streams that were never opened, throw and are
            // ignored.
            try {
                input.close();
            } catch (Throwable t) {
            }
            try {
                output.close();
            } catch (Throwable t) {
            }
        }
    }
}
