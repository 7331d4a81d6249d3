/*
 * Gives the app access to a music service through one of two sessions: an OAuth login handled by
 * AppAuth and kept as JSON in SharedPreferences, or, without a login, an anonymous token pair
 * fetched through EpidemicServerManager. Every server call follows one pattern: check
 * needsSessionRefresh, refresh through ensureFreshToken if needed, call with getSession(), and on
 * failure invalidate and retry a bounded number of times. Public entry points wrap callbacks with
 * wrapForMainThread. Playlists and moods are cached in memory, and downloads are tracked through
 * pendingTrack and currentTrack.
 */
package com.mobile.bizo.videolibrary.epidemicsound;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Base64;

import com.mobile.bizo.common.Log;
import com.mobile.bizo.videolibrary.VideoLibraryApp;

import java.io.File;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

import net.openid.appauth.AuthState;
import net.openid.appauth.AuthorizationException;
import net.openid.appauth.AuthorizationRequest;
import net.openid.appauth.AuthorizationResponse;
import net.openid.appauth.AuthorizationService;
import net.openid.appauth.AuthorizationServiceConfiguration;
import net.openid.appauth.EndSessionRequest;
import net.openid.appauth.NoClientAuthentication;
import net.openid.appauth.Preconditions;
import net.openid.appauth.TokenRequest;
import net.openid.appauth.TokenResponse;

import org.json.JSONException;
import org.json.JSONObject;

public class EpidemicMusicManager {

    /**
     * Subdirectory of the app's internal files directory that holds downloaded tracks, each named
     * by track id with an .mp3 suffix.
     */
    private static final String MUSIC_DIR_NAME = "epidemic_music";

    /**
     * One private preferences file holds the user id, the serialized AuthState and the two
     * analytics flags below.
     */
    private static final String PREFS_NAME = "EpidemicMusicPreferences";
    private static final String KEY_USER_ID = "userId";
    private static final String KEY_AUTH_STATE_JSON = "authStateJson";

    /**
     * These flags keep the login and premium analytics events to one send per preferences store;
     * each is set only after its event goes out.
     */
    private static final String KEY_EVENT_LOGIN_SENT = "eventLoginSent";
    private static final String KEY_EVENT_PREMIUM_SENT = "eventPremiumSent";

    /**
     * AppAuth state for the logged-in user. It is loaded in the constructor, replaced with an
     * empty state on logout, and saved after every update so it survives restarts; isLoggedIn
     * reads its authorization status.
     */
    protected AuthState authState;

    /**
     * Receives the outcome of handleAuthResponse, either its early failure or the code exchange,
     * and of logout, which always reports success.
     */
    public interface LoginListener {
        public void onLoginResult(boolean success, Exception e);
        public void onLogoutResult(boolean success, Exception e);
    }

    /**
     * onProgress is called on the transfer's thread. onError and onComplete are posted to the main
     * thread, except when downloadTrack finds the file already present and calls onComplete
     * directly on the caller's thread.
     */
    public interface DownloadListener {
        public void onProgress(EpidemicTrack track, long done, long total);
        public void onError(EpidemicTrack track, Exception e);
        public boolean shouldCancel(EpidemicTrack track);
        public void onComplete(EpidemicTrack track, File localFile);
    }

    /**
     * Taken from the app's mediation key and used as the OAuth client id for authorization,
     * revocation and the logout request.
     */
    protected String clientId;

    /**
     * The track whose download most recently ended, whether it succeeded or failed;
     * DownloadCallback and TrackDownloader set it.
     */
    protected EpidemicTrack currentTrack;
    /**
     * Set by downloadTrack before the request starts, and reset to null when that download ends
     * either way.
     */
    protected EpidemicTrack pendingTrack;
    protected LoginListener loginListener;
    protected DownloadListener downloadListener;

    /**
     * Anonymous tokens, set together by AuthInitResultCallback and cleared together by
     * invalidateSession. Only fallbackSession is sent with requests, but needsSessionRefresh
     * requires both tokens to be present and unexpired.
     */
    protected AuthToken primarySession;
    protected AuthToken fallbackSession;

    /**
     * AppAuth service used for the code exchange, token refresh, and building the authorization
     * and end-session intents.
     */
    protected AuthorizationService authService;

    protected Context context;
    protected Handler mainHandler;

    /**
     * Caches keyed by id. LinkedHashMap keeps first-insertion order, so lists built from values()
     * come back in the order the items were first cached. fetchPlaylists and fetchSounds swap in a
     * new merged map rather than editing the old one.
     */
    protected LinkedHashMap<String, Collection2> cachedPlaylists;
    protected LinkedHashMap<String, EpidemicMood> cachedSounds;

    /**
     * getApplicationContext() must be a VideoLibraryApp to supply the client id.
     * getEpidemicServerManager casts the context itself, so server calls need the VideoLibraryApp
     * instance to be passed here.
     */
    public EpidemicMusicManager(Context context) {
        this.context = context;
        // Main-looper handler that receives every wrapped callback and every posted download
        // result.
        this.mainHandler = new Handler(context.getMainLooper());
        this.cachedPlaylists = new LinkedHashMap<String, Collection2>();
        this.cachedSounds = new LinkedHashMap<String, EpidemicMood>();

        authService = new AuthorizationService(context);
        authState = loadAuthState();
        clientId = ((VideoLibraryApp) context.getApplicationContext()).getMediationKey();
    }

    /**
     * When logged in, this wraps AppAuth's current access token and its expiry in a new AuthToken
     * on each call. Otherwise it returns the anonymous fallbackSession, which is null until an
     * anonymous session is set up and again after invalidateSession. Callers check
     * needsSessionRefresh first.
     */
    protected AuthToken getSession() {
        if(isLoggedIn()) {
            return new AuthToken(authState.getAccessToken(), authState.getAccessTokenExpirationTime());
        } else {
            return fallbackSession;
        }
    }

    /**
     * Handles the redirect intent from the browser login. It reads the extras AppAuth uses for its
     * response and its exception, records them in authState, and on success exchanges the
     * authorization code for tokens. A null intent counts as a cancelled flow. Malformed JSON in
     * either extra throws IllegalArgumentException to the caller and never reaches the listener.
     */
    public void handleAuthResponse(Intent intent) {
        AuthorizationResponse resp;
        AuthorizationException ex = null;

        if (intent != null) {
            if (!intent.hasExtra("net.openid.appauth.AuthorizationResponse")) {
                resp = null;
            } else {
                try {
                    String responseJson = intent.getStringExtra("net.openid.appauth.AuthorizationResponse");
                    resp = AuthorizationResponse.jsonDeserialize(new JSONObject(responseJson));
                } catch (JSONException e) {
                    throw new IllegalArgumentException("Intent contains malformed auth response", e);
                }
            }

            if (intent.hasExtra("net.openid.appauth.AuthorizationException")) {
                try {
                    String exceptionJson = intent.getStringExtra("net.openid.appauth.AuthorizationException");
                    Preconditions.checkNotEmpty(exceptionJson, "jsonStr cannot be null or empty");
                    ex = AuthorizationException.fromJson(new JSONObject(exceptionJson));
                } catch (JSONException e) {
                    throw new IllegalArgumentException("Intent contains malformed exception data", e);
                }
            }

            // The state is updated and saved before the error check, so a failed authorization is
            // persisted too.
            authState.update(resp, ex);
            saveAuthState(authState);
        } else {
            ex = AuthorizationException.GeneralErrors.PROGRAM_CANCELED_AUTH_FLOW;
            resp = null;
        }

        // Both the exception extra and the null-intent case end here: failure is reported
        // synchronously and no token request is made.
        if (ex != null) {
            if (loginListener != null) {
                loginListener.onLoginResult(false, ex);
            }
            Log.e("EpidemicMusicManager", "Login failed", ex);
            return;
        }
        // Exchange code for token and final user authorization:
        Map<String, String> additionalParams = Collections.emptyMap();
        Preconditions.checkNotNull(additionalParams, "additionalExchangeParameters cannot be null");
        // A response without a code cannot be exchanged, so this throws instead of notifying the
        // listener.
        if (resp.authorizationCode == null) {
            throw new IllegalStateException("authorizationCode not available for exchange request");
        }
        AuthorizationRequest authRequest = resp.request;
        // The exchange reuses the configuration, client id, redirect URI, PKCE code verifier and
        // nonce of the original request. The token endpoint checks the verifier against the
        // challenge sent during authorization, so these values must come from resp.request.
        TokenRequest.Builder tokenRequestBuilder = new TokenRequest.Builder(authRequest.configuration, authRequest.clientId);
        tokenRequestBuilder.setGrantType("authorization_code");
        tokenRequestBuilder.setRedirectUri(resp.request.redirectUri);
        tokenRequestBuilder.setCodeVerifier(resp.request.codeVerifier);
        tokenRequestBuilder.setAuthorizationCode(resp.authorizationCode);
        tokenRequestBuilder.setAdditionalParameters(additionalParams);
        tokenRequestBuilder.setNonce(resp.request.nonce);
        TokenRequest tokenRequest = tokenRequestBuilder.build();

        // The client sends no secret here, only its client id inside the request.
        authService.performTokenRequest(tokenRequest, NoClientAuthentication.INSTANCE, new AuthorizationService.TokenResponseCallback() {
            @Override
            public void onTokenRequestCompleted(TokenResponse resp, AuthorizationException ex) {
                // Runs when AppAuth finishes the exchange; a non-null token response means
                // success. The login analytics event goes out on the first completed exchange
                // whether or not it succeeded, and checkPremiumPurchase runs in either case.
                authState.update(resp, ex);
                saveAuthState(authState);
                if (loginListener != null) {
                    loginListener.onLoginResult(resp != null, ex);
                }

                if (!isLoginEventSent()) {
                    sendAnalyticsEvent("login_done");
                    saveLoginEventSent(true);
                }

                checkPremiumPurchase();
            }
        });
    }

    /**
     * The intent is not read. Returning to the app only re-runs the premium check, which exits at
     * once after its event has fired.
     */
    public void onResumeLogin(Intent intent) {
        checkPremiumPurchase();
    }

    /**
     * Makes the next needsSessionRefresh return true. When logged in, AppAuth is told to refresh
     * on its next fresh-token action. When anonymous, both tokens are dropped, so ensureFreshToken
     * requests a new pair.
     */
    protected void invalidateSession() {
        if(isLoggedIn()) {
            authState.setNeedsTokenRefresh(true);
        } else {
            primarySession = null;
            fallbackSession = null;
        }
    }

    protected boolean isLoginEventSent() {
        return getPreferences().getBoolean(KEY_EVENT_LOGIN_SENT, false);
    }

    protected boolean isPremiumEventSent() {
        return getPreferences().getBoolean(KEY_EVENT_PREMIUM_SENT, false);
    }

    /**
     * When logged in, only AppAuth's refresh flag counts here; the expiry check happens later
     * inside performActionWithFreshTokens. When anonymous, a missing or expired primary or
     * fallback token means a refresh is needed.
     */
    protected boolean needsSessionRefresh() {
        if(isLoggedIn()) {
            return authState.getNeedsTokenRefresh();

        } else {
            return primarySession == null || primarySession.isExpired() || fallbackSession == null || fallbackSession.isExpired();
        }
    }

    /**
     * Not-found and forbidden errors will not change with a new token, so fetchTrackWithRetry
     * delivers them without invalidating the session or retrying.
     */
    public boolean isPermanentError(Exception ex) {
        if(ex instanceof EpidemicServerManager.ServerFileNotFoundException) {
            return true;

        } else if(ex instanceof EpidemicServerManager.ServerForbiddenException) {
            return true;
        }

        return false;
    }

    /**
     * Placeholder tracks are never downloaded; any other track needs a download when its local
     * file is missing or empty.
     */
    public boolean needsDownload(EpidemicTrack track) {
        if (track instanceof EpidemicTrack.PlaceholderTrack) return false;
        return isFileMissing(track.id);
    }

    public boolean isFileMissing(String trackId) {
        File trackFile = getTrackFileById(trackId);
        // A zero-length file counts as missing, so an empty file at the final path is fetched
        // again.
        return !trackFile.exists() || trackFile.length() <= 0;
    }

    public boolean isLoggedIn() {
        return authState.isAuthorized();
    }

    /**
     * Returns a fresh, unauthorized AuthState when nothing is stored or the stored JSON cannot be
     * parsed; a parse error is only logged.
     */
    protected AuthState loadAuthState() {
        final String jsonString = getPreferences().getString(KEY_AUTH_STATE_JSON, "");

        if (!TextUtils.isEmpty(jsonString)) {
            try {
                return AuthState.jsonDeserialize(jsonString);

            } catch (JSONException ex) {
                if (!TextUtils.isEmpty(jsonString)) {
                    Log.e("EpidemicMusicManager", "Error while loading authState", ex);
                }
            }
        }

        return new AuthState();
    }

    /**
     * Clears the login locally at once. If a refresh token exists, a revoke request is sent to the
     * end-session endpoint and its outcome is ignored. The new empty state is saved, and the
     * listener always hears success.
     */
    public void logout() {
        String refreshToken = authState.getRefreshToken();
        if (!TextUtils.isEmpty(refreshToken)) {

            getEpidemicServerManager().revokeToken(getServiceConfig().endSessionEndpoint.toString(),
                    clientId, refreshToken, new EpidemicServerManager.Callback<Void>() {
                @Override
                public void onSuccess(Void result) {}

                @Override
                public void onFailure(Exception e) {}
            });
        }

        authState = new AuthState();

        saveAuthState(authState);
        if (loginListener != null) {
            loginListener.onLogoutResult(true, null);
        }
    }

    /**
     * Returns the persisted install id, creating and saving a random UUID the first time. The
     * anonymous user-token request sends this id, so every anonymous session reuses it.
     */
    protected String getOrCreateUserId() {
        String userId = getSavedUserId();
        if(TextUtils.isEmpty(userId)) {
            userId = UUID.randomUUID().toString();
            saveUserId(userId);
        }
        return userId;
    }

    /**
     * Gets a usable session before a request. When logged in, AppAuth refreshes the access token
     * if it is expired or flagged, and the state is saved even on error because a refresh may have
     * rotated the tokens. When anonymous, AuthInitCallback fetches a primary token and then a user
     * token, and AuthInitResultCallback stores both. On success the callback gets null.
     */
    protected void ensureFreshToken(final EpidemicServerManager.Callback<Void> callback) {
        if(isLoggedIn()) {
            authState.performActionWithFreshTokens(authService, new AuthState.AuthStateAction() {
                @Override
                public void execute(String accessToken, String idToken, AuthorizationException ex) {
                    saveAuthState(authState);

                    if (ex != null) {
                        callback.onFailure(ex);
                    } else {
                        callback.onSuccess(null);
                    }
                }
            });

        } else {
            getEpidemicServerManager().requestAuthToken(new AuthInitCallback(this, callback));
        }
    }

    /**
     * Despite its name, this reports usage of the given track ids to the server. The callback may
     * be null, in which case wrapForMainThread drops the result.
     */
    public void fetchTracks(final String[] ids, final EpidemicServerManager.Callback<Void> callback) {
        fetchTracksWithRetry(ids, wrapForMainThread(callback), true);
    }
    
    /**
     * The other fetch methods use the same retry pattern. Trace it with needRepeat true and a
     * valid session: the server call fails, and invalidateSession forces a refresh. The recursive
     * call then refreshes through ensureFreshToken and tries once more with needRepeat false, and
     * that attempt's failure is delivered. So one request costs at most two server calls and one
     * refresh. A stale session at the start goes straight to the refresh and final try.
     */
    protected void fetchTracksWithRetry(final String[] ids, final EpidemicServerManager.Callback<Void> callback, final boolean needRepeat) {
        if(needsSessionRefresh()) {
            if (needRepeat) {
                ensureFreshToken(new EpidemicServerManager.Callback<Void>() {
                    @Override
                    public void onSuccess(Void result) {
                        fetchTracksWithRetry(ids, callback, false);
                    }

                    @Override
                    public void onFailure(Exception e) {
                        callback.onFailure(e);
                    }
                });
            } else {
                // Reached only on the final try, when the refresh did not produce a usable
                // session.
                callback.onFailure(new IllegalStateException("Session is not available"));
            }
            return;
        }
        
        getEpidemicServerManager().reportUsage(ids, getSession(), new EpidemicServerManager.Callback<Void>() {
            @Override
            public void onSuccess(Void result) {
                callback.onSuccess(result);
            }

            @Override
            public void onFailure(Exception e) {
                if(needRepeat) {
                    invalidateSession();
                    fetchTracksWithRetry(ids, callback, true);
                } else {
                    callback.onFailure(e);
                }
            }
        });
    }

    /**
     * commit() writes synchronously, so the state is on disk before the caller continues.
     */
    protected void saveAuthState(AuthState authState) {
        String jsonString = authState.jsonSerializeString();
        getPreferences().edit().putString(KEY_AUTH_STATE_JSON, jsonString).commit();
    }

    /**
     * Only the first page is requested: offset 0, up to 50 tracks.
     */
    protected void fetchSearchPage(final String query,
                                   final EpidemicServerManager.Callback<EpidemicTracksResult> callback, final boolean needRepeat) {
        if(needsSessionRefresh()) {
            if (needRepeat) {
                ensureFreshToken(new EpidemicServerManager.Callback<Void>() {
                    @Override
                    public void onSuccess(Void result) {
                        fetchSearchPage(query, callback, false);
                    }

                    @Override
                    public void onFailure(Exception e) {
                        callback.onFailure(e);
                    }
                });
            } else {
                callback.onFailure(new IllegalStateException("Session is not available"));
            }
            return;
        }
        
        getEpidemicServerManager().searchTracks(query, 0, 50, getSession(), new EpidemicServerManager.Callback<EpidemicTracksResult>() {
            @Override
            public void onSuccess(EpidemicTracksResult result) {
                callback.onSuccess(result);
            }

            @Override
            public void onFailure(Exception e) {
                if(needRepeat) {
                    invalidateSession();
                    fetchSearchPage(query, callback, true);
                } else {
                    callback.onFailure(e);
                }
            }
        });
    }

    /**
     * Always returns false; results arrive only through the callback, posted to the main thread.
     */
    public boolean searchSounds(String query, EpidemicServerManager.Callback<EpidemicTracksResult> callback) {
        fetchSearchPage(query, wrapForMainThread(callback), true);
        return false;
    }

    /**
     * Every event name gets the epidemic_ prefix; for example, login_done becomes
     * epidemic_login_done.
     */
    protected void sendAnalyticsEvent(String event) {
        VideoLibraryApp app = (VideoLibraryApp) context.getApplicationContext();
        app.sendEvent("epidemic_" + event);
    }

    public void setDownloadListener(DownloadListener downloadListener) {
        this.downloadListener = downloadListener;
    }

    protected void saveLoginEventSent(boolean value) {
        getPreferences().edit().putBoolean(KEY_EVENT_LOGIN_SENT, value).commit();
    }

    protected void savePremiumEventSent(boolean value) {
        getPreferences().edit().putBoolean(KEY_EVENT_PREMIUM_SENT, value).commit();
    }

    public void setLoginListener(LoginListener loginListener) {
        this.loginListener = loginListener;
    }

    protected void saveUserId(String userId) {
        getPreferences().edit().putString(KEY_USER_ID, userId).commit();
    }

    /**
     * Infers a premium purchase by requesting download info for three fixed tracks. Shared atomic
     * counters tally the results, and only the callback that brings the total to three makes the
     * decision. The flag is saved only when the event fires, so a failed check runs again on the
     * next login or resume.
     */
    public void checkPremiumPurchase() {
        if (isPremiumEventSent()) return;

        final String[] ids = new String[] {
                "EJMT9PK1C2",
                "Mn5g36eKsF",
                "iJ5bovhfot"
        };

        final AtomicInteger returnedResults = new AtomicInteger(0);
        final AtomicInteger successResults = new AtomicInteger(0);

        // The purchase is assumed when at least half of the checked tracks are available
        for(int i = 0; i < ids.length; i++) {
            fetchTrack(ids[i], new EpidemicServerManager.Callback<EpidemicTrackDownload>() {
                void recordResult(boolean success) {
                    int successes = success ? successResults.incrementAndGet() : successResults.get();
                    int total = returnedResults.incrementAndGet();
                    // For three ids, total / 2.0f is 1.5, so two or three successes fire the event
                    // and zero or one do not.
                    if(total == ids.length && successes >= total / 2.0f) {
                        sendAnalyticsEvent("premium_bought");
                        savePremiumEventSent(true);
                    }
                }

                @Override
                public void onSuccess(EpidemicTrackDownload result) {
                    recordResult(true);
                }

                @Override
                public void onFailure(Exception e) {
                    recordResult(false);
                }
            });
        }
    }

    /**
     * Builds the browser login intent. Sixty-four random bytes in URL-safe Base64 without padding
     * give an 86-character PKCE code verifier. AppAuth derives the challenge from it, and the
     * verifier travels inside the request that handleAuthResponse reads back for the code
     * exchange.
     */
    public Intent createAuthorizationIntent() {
        Uri redirectUri = Uri.parse(context.getPackageName() + "://callback");

        SecureRandom random = new SecureRandom();
        byte[] stateBytes = new byte[64];
        random.nextBytes(stateBytes);
        String stateText = Base64.encodeToString(stateBytes, Base64.NO_WRAP | Base64.NO_PADDING | Base64.URL_SAFE);

        AuthorizationRequest.Builder authRequestBuilder =
                new AuthorizationRequest.Builder(
                        getServiceConfig(),
                        clientId,
                        "code",
                        redirectUri);
        authRequestBuilder.setCodeVerifier(stateText);

        AuthorizationRequest authRequest = authRequestBuilder.build();

        return authService.getAuthorizationRequestIntent(authRequest);
    }

    /**
     * Each result is posted to the main handler, so even a synchronous cache hit reaches the
     * caller later and never inline. A null callback gives a wrapper that drops results.
     */
    protected <T> EpidemicServerManager.Callback<T> wrapForMainThread(final EpidemicServerManager.Callback<T> callback) {
        return new EpidemicServerManager.Callback<T>() {
            @Override
            public void onFailure(final Exception exception) {
                if(callback != null) {
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            callback.onFailure(exception);
                        }
                    });
                }
            }

            @Override
            public void onSuccess(final T results) {
                if(callback != null) {
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            callback.onSuccess(results);
                        }
                    });
                }
            }
        };
    }

    /**
     * Builds an end-session intent whose end-session endpoint is replaced by the app's pricing
     * URL, passing the client id and both tokens as extra parameters. It does not clear local
     * state; logout() does that.
     */
    public Intent createLogoutIntent() {
        Map<String, String> additionalParams = new HashMap<String, String>();
        additionalParams.put("client_id", clientId);
        additionalParams.put("access_token", authState.getAccessToken());
        additionalParams.put("refresh_token", authState.getRefreshToken());

        String pricingUrl = ((VideoLibraryApp) context.getApplicationContext()).getEpidemicPricingUrl();
        AuthorizationServiceConfiguration serviceConfig = getServiceConfig();
        AuthorizationServiceConfiguration logoutConfiguration =
                new AuthorizationServiceConfiguration(serviceConfig.authorizationEndpoint, serviceConfig.tokenEndpoint,
                        serviceConfig.registrationEndpoint, Uri.parse(pricingUrl));

        EndSessionRequest.Builder builder = new EndSessionRequest.Builder(logoutConfiguration);
        builder.setAdditionalParameters(additionalParams);

        EndSessionRequest logoutRequest = builder.build();
        return authService.getEndSessionRequestIntent(logoutRequest);
    }

    /**
     * If no download is needed, onComplete is called synchronously with the local file, which is
     * null for a placeholder track. Otherwise the track becomes pending, fetchTrack gets its
     * download info, and TrackDownloader carries out the transfer.
     */
    public void downloadTrack(EpidemicTrack track) {
        File trackFile = getTrackFile(track);
        if(!needsDownload(track)) {
            if(downloadListener != null) {
                downloadListener.onComplete(track, trackFile);
            }
            return;
        }

        pendingTrack = track;
        fetchTrack(track.id, new TrackDownloader(this, trackFile, track));
    }

    /**
     * Builds a new configuration on every call, with no registration endpoint. The last argument
     * is the end-session endpoint, which logout also uses as its revocation URL.
     */
    protected AuthorizationServiceConfiguration getServiceConfig() {
        return new AuthorizationServiceConfiguration(
                Uri.parse("https://login.epidemicsound.com/auth/realms/accounts/protocol/openid-connect/auth"), // authorization endpoint
                Uri.parse("https://login.epidemicsound.com/auth/realms/accounts/protocol/openid-connect/token"), // token endpoint
                null,
                Uri.parse("https://login.epidemicsound.com/auth/realms/accounts/protocol/openid-connect/logout"));
    }

    /**
     * Fetches up to count tracks of one collection and caches the result under the id the server
     * returns.
     */
    protected void fetchPlaylist(final String id, final int count,
                                                       final EpidemicServerManager.Callback<Collection2> callback,
                                                       final boolean needRepeat) {
        if(needsSessionRefresh()) {
            if (needRepeat) {
                ensureFreshToken(new EpidemicServerManager.Callback<Void>() {
                    @Override
                    public void onSuccess(Void result) {
                        fetchPlaylist(id, count, callback, false);
                    }

                    @Override
                    public void onFailure(Exception e) {
                        callback.onFailure(e);
                    }
                });
            } else {
                callback.onFailure(new IllegalStateException("Session is not available"));
            }
            return;
        }
        
        getEpidemicServerManager().getCollection(id, 0, count, getSession(), new EpidemicServerManager.Callback<Collection2>() {
            @Override
            public void onSuccess(Collection2 result) {
                cachedPlaylists.put(result.id, result);
                callback.onSuccess(result);
            }

            @Override
            public void onFailure(Exception e) {
                if(needRepeat) {
                    invalidateSession();
                    fetchPlaylist(id, count, callback, true);
                } else {
                    callback.onFailure(e);
                }
            }
        });
    }

    /**
     * The cache is enough when the stored tracks reach min(availableTracks, count). Example:
     * availableTracks 8 and count 20 need only 8. Returns true only for a cache hit, and even then
     * delivery is posted.
     */
    public boolean loadPlaylist(final String id, final int count,
                                                  EpidemicServerManager.Callback<Collection2> callback) {
        callback = wrapForMainThread(callback);

        // Any cached entry, including one merged in by fetchPlaylists, is a hit only if its tracks
        // meet this bound.
        if(cachedPlaylists.get(id) != null &&
                cachedPlaylists.get(id).tracks.size() >= Math.min(cachedPlaylists.get(id).availableTracks, count)) {
            callback.onSuccess(cachedPlaylists.get(id));
            return true;
        }

        fetchPlaylist(id, count, callback, true);
        return false;
    }

    /**
     * A hit needs at least count cached playlists; for example, 3 cached with count 10 triggers a
     * fetch. Because fetched results are merged into the cache, the delivered list may hold more
     * than count entries.
     */
    public void loadPlaylists(final int count, EpidemicServerManager.Callback<List<Collection2>> callback) {
        callback = wrapForMainThread(callback);
        if(cachedPlaylists.size() >= count) {
            callback.onSuccess(new ArrayList<Collection2>(cachedPlaylists.values()));
        } else {
            fetchPlaylists(count, callback, true);
        }
    }

    protected void fetchPlaylists(final int count,
                                                       final EpidemicServerManager.Callback<List<Collection2>> callback,
                                                       final boolean needRepeat) {
        if(needsSessionRefresh()) {
            if (needRepeat) {
                ensureFreshToken(new EpidemicServerManager.Callback<Void>() {
                    @Override
                    public void onSuccess(Void result) {
                        fetchPlaylists(count, callback, false);
                    }

                    @Override
                    public void onFailure(Exception e) {
                        callback.onFailure(e);
                    }
                });
            } else {
                callback.onFailure(new IllegalStateException("Session is not available"));
            }
            return;
        }

        getEpidemicServerManager().listAllCollections(count, getSession(), new EpidemicServerManager.Callback<List<Collection2>>() {
            @Override
            public void onSuccess(List<Collection2> result) {
                // Cached entries keep their place. A fetched playlist with an existing id replaces
                // the value in that position, because LinkedHashMap keeps the original insertion
                // order when a key is put again; new ids are appended.
                LinkedHashMap<String, Collection2> list = new LinkedHashMap<String, Collection2>();
                list.putAll(cachedPlaylists);
                for(Collection2 item : result) {
                    list.put(item.id, item);
                }
                cachedPlaylists = list;

                callback.onSuccess(new ArrayList<Collection2>(list.values()));
            }

            @Override
            public void onFailure(Exception e) {
                if (needRepeat) {
                    invalidateSession();
                    fetchPlaylists(count, callback, true);
                } else {
                    callback.onFailure(e);
                }
            }
        });
    }

    public DownloadListener getDownloadListener() {
        return downloadListener;
    }

    /**
     * Placeholder tracks have no file, so this returns null for them.
     */
    public File getTrackFile(EpidemicTrack track) {
        if (track instanceof EpidemicTrack.PlaceholderTrack) return null;
        String trackId = track.id;
        return getTrackFileById(trackId);
    }

    /**
     * TrackDownloader writes to this path plus .tmp and renames the file on success.
     */
    public File getTrackFileById(String trackId) {
        return new File(getMusicDir(), trackId + ".mp3");
    }

    /**
     * The directory is created on each call so callers can write at once. mkdirs returns false
     * when the directory already exists, and that result is ignored.
     */
    public File getMusicDir() {
        File musicDir = new File(context.getFilesDir(), MUSIC_DIR_NAME);
        musicDir.mkdirs();
        return musicDir;
    }

    public EpidemicTrack getCurrentTrack() {
        return currentTrack;
    }

    /**
     * Same cache rule as loadPlaylists, applied to moods: having at least count cached entries
     * avoids a server call.
     */
    public void loadSounds(final int count, EpidemicServerManager.Callback<List<EpidemicMood>> callback) {
        callback = wrapForMainThread(callback);
        if(cachedSounds.size() >= count) {
            callback.onSuccess(new ArrayList<EpidemicMood>(cachedSounds.values()));
        } else {
            fetchSounds(count, callback, true);
        }
    }

    protected void fetchSounds(final int count,
                               final EpidemicServerManager.Callback<List<EpidemicMood>> callback,
                               final boolean needRepeat) {
        if(needsSessionRefresh()) {
            if (needRepeat) {
                ensureFreshToken(new EpidemicServerManager.Callback<Void>() {
                    @Override
                    public void onSuccess(Void result) {
                        fetchSounds(count, callback, false);
                    }

                    @Override
                    public void onFailure(Exception e) {
                        callback.onFailure(e);
                    }
                });
            } else {
                callback.onFailure(new IllegalStateException("Session is not available"));
            }
            return;
        }

        getEpidemicServerManager().listAllMoods(count, getSession(), new EpidemicServerManager.Callback<List<EpidemicMood>>() {
            @Override
            public void onSuccess(List<EpidemicMood> result) {
                // Merged the same way as playlists: cached order is kept, and fetched moods
                // replace existing entries or are appended.
                LinkedHashMap<String, EpidemicMood> list = new LinkedHashMap<String, EpidemicMood>();
                list.putAll(cachedSounds);
                for(EpidemicMood item : result) {
                    list.put(item.id, item);
                }
                cachedSounds = list;

                callback.onSuccess(new ArrayList<EpidemicMood>(list.values()));
            }

            @Override
            public void onFailure(Exception e) {
                if (needRepeat) {
                    invalidateSession();
                    fetchSounds(count, callback, true);
                } else {
                    callback.onFailure(e);
                }
            }
        });
    }

    /**
     * Casts the context held here, not its application context.
     */
    protected EpidemicServerManager getEpidemicServerManager() {
        return ((VideoLibraryApp) context).getEpidemicServerManager();
    }

    protected SharedPreferences getPreferences() {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    /**
     * Requests a track's download info; downloadTrack and checkPremiumPurchase both use it.
     */
    public void fetchTrack(final String id, EpidemicServerManager.Callback<EpidemicTrackDownload> callback) {
        fetchTrackWithRetry(id, wrapForMainThread(callback), true);
    }

    protected void fetchTrackWithRetry(final String id,
                                            final EpidemicServerManager.Callback<EpidemicTrackDownload> callback,
                                            final boolean needRepeat) {
        if(needsSessionRefresh()) {
            if (needRepeat) {
                ensureFreshToken(new EpidemicServerManager.Callback<Void>() {
                    @Override
                    public void onSuccess(Void result) {
                        fetchTrackWithRetry(id, callback, false);
                    }

                    @Override
                    public void onFailure(Exception e) {
                        callback.onFailure(e);
                    }
                });
            } else {
                callback.onFailure(new IllegalStateException("Session is not available"));
            }
            return;
        }
        
        getEpidemicServerManager().getTrackDownload(id, getSession(), new EpidemicServerManager.Callback<EpidemicTrackDownload>() {
            @Override
            public void onSuccess(EpidemicTrackDownload result) {
                callback.onSuccess(result);
            }

            @Override
            public void onFailure(Exception e) {
                // Permanent errors are delivered at once, without invalidating the session.
                if(needRepeat && !isPermanentError(e)) {
                    invalidateSession();
                    fetchTrackWithRetry(id, callback, true);
                } else {
                    callback.onFailure(e);
                }
            }
        });
    }

    public EpidemicTrack getPendingTrack() {
        return pendingTrack;
    }

    /**
     * Requests a track's streaming URLs through getTrackStream, with the same retry pattern as the
     * other fetches.
     */
    public void fetchTrackUrls(String id, EpidemicServerManager.Callback<EpidemicTrackPreview> callback) {
        fetchTrackUrlsWithRetry(id, wrapForMainThread(callback), true);
    }

    protected void fetchTrackUrlsWithRetry(final String id,
                                                final EpidemicServerManager.Callback<EpidemicTrackPreview> callback,
                                                final boolean needRepeat) {
        if(needsSessionRefresh()) {
            if (needRepeat) {
                ensureFreshToken(new EpidemicServerManager.Callback<Void>() {
                    @Override
                    public void onSuccess(Void result) {
                        fetchTrackUrlsWithRetry(id, callback, false);
                    }

                    @Override
                    public void onFailure(Exception e) {
                        callback.onFailure(e);
                    }
                });
            } else {
                callback.onFailure(new IllegalStateException("Session is not available"));
            }
            return;
        }
        
        getEpidemicServerManager().getTrackStream(id, getSession(), new EpidemicServerManager.Callback<EpidemicTrackPreview>() {
            @Override
            public void onSuccess(EpidemicTrackPreview result) {
                callback.onSuccess(result);
            }

            @Override
            public void onFailure(Exception e) {
                if(needRepeat) {
                    invalidateSession();
                    fetchTrackUrlsWithRetry(id, callback, true);
                } else {
                    callback.onFailure(e);
                }
            }
        });
    }

    public LoginListener getLoginListener() {
        return loginListener;
    }

    /**
     * Returns null when no id has been saved yet.
     */
    protected String getSavedUserId() {
        return getPreferences().getString(KEY_USER_ID, null);
    }
}
