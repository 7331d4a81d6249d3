// Stand-in for the servers the app talks to (config host, newsletter, feedback, invites, users' content,
// the music catalogue and its sign-in): one small local HTTPS server. It serves files from stubs/server/www/<host>/ and
// does the scripted endpoints for real. The hosts are pointed at 127.0.0.1 by the JVM's
// jdk.net.hosts.file (stubs/server/hosts) and its certificate is trusted through javax.net.ssl.trustStore,
// both set by the build for the runner and the tests.
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONObject;

public class StubServer {

    /** Folder of the served files and of the users-content catalogue; set by the build. */
    public static final File ROOT = new File(System.getProperty("stubserver.root", "stubs/server"));
    public static final int PORT = Integer.getInteger("stubserver.port", 443);

    /** What the endpoints received, for the runner and the tests to read. */
    public static final Map<String, Integer> likes = new ConcurrentHashMap<>();
    public static final Map<String, Integer> reports = new ConcurrentHashMap<>();
    public static final List<String> feedbacks = Collections.synchronizedList(new ArrayList<String>());
    public static final List<String> newsletterMails = Collections.synchronizedList(new ArrayList<String>());
    public static final List<String> inviteConfirmations = Collections.synchronizedList(new ArrayList<String>());
    public static final List<String> crashReports = Collections.synchronizedList(new ArrayList<String>());
    public static final List<String> requests = Collections.synchronizedList(new ArrayList<String>());

    /** The music catalogue's tokens (token -> "partner", "user" or "account"), the sign-in's codes and refresh tokens,
     *  and the usage reports posted. */
    public static final Map<String, String> musicTokens = new ConcurrentHashMap<>();
    public static final Map<String, Map<String, String>> signInCodes = new ConcurrentHashMap<>();
    public static final Map<String, String> refreshTokens = new ConcurrentHashMap<>();
    public static final List<String> musicUsage = Collections.synchronizedList(new ArrayList<String>());

    private static final String MUSIC_HOST = "music.example";
    private static final String SIGN_IN_HOST = "login.epidemicsound.com";
    private static final String OPENID = "/auth/realms/accounts/protocol/openid-connect/";
    private static final String API = "/v0/";
    private static final long TOKEN_MILLIS = 3600000L;

    private static HttpsServer server;

    public static synchronized void start() throws Exception {
        if (server != null) {
            return;
        }
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        char[] password = System.getProperty("javax.net.ssl.trustStorePassword", "changeit").toCharArray();
        try (InputStream in = new FileInputStream(System.getProperty("javax.net.ssl.trustStore"))) {
            keyStore.load(in, password);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keyStore, password);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        HttpsServer s = HttpsServer.create(new InetSocketAddress("127.0.0.1", PORT), 0);
        s.setHttpsConfigurator(new HttpsConfigurator(ssl));
        s.createContext("/", StubServer::handle);
        s.start();
        server = s;
    }

    static String md5(String data) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(data.getBytes(StandardCharsets.UTF_8));
            return String.format("%032x", new BigInteger(1, digest));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    static Map<String, String> query(String raw) throws IOException {
        Map<String, String> result = new LinkedHashMap<>();
        if (raw == null) {
            return result;
        }
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            result.put(URLDecoder.decode(key, "UTF-8"), URLDecoder.decode(value, "UTF-8"));
        }
        return result;
    }

    private static void handle(HttpExchange exchange) throws IOException {
        try {
            String host = exchange.getRequestHeaders().getFirst("Host");
            host = host == null ? "" : host.replaceFirst(":\\d+$", "");
            String path = exchange.getRequestURI().getRawPath();
            Map<String, String> q = query(exchange.getRequestURI().getRawQuery());
            requests.add(exchange.getRequestMethod() + " " + host + path);
            if (music(host, path, q, exchange)) {
                return;
            }
            String answer = script(host, path, q, exchange);
            if (answer != null) {
                send(exchange, 200, answer.getBytes(StandardCharsets.UTF_8), "text/plain; charset=utf-8");
                return;
            }
            File file = new File(new File(new File(ROOT, "www"), host), path).getCanonicalFile();
            if (!file.getPath().startsWith(new File(ROOT, "www").getCanonicalPath()) || !file.isFile()) {
                send(exchange, 404, "not found".getBytes(StandardCharsets.UTF_8), "text/plain");
                return;
            }
            send(exchange, 200, Files.readAllBytes(file.toPath()), Files.probeContentType(file.toPath()));
        } catch (Exception e) {
            send(exchange, 500, String.valueOf(e).getBytes(StandardCharsets.UTF_8), "text/plain");
        }
    }

    /** The scripted endpoints; null where the path is a plain file. */
    private static String script(String host, String path, Map<String, String> q, HttpExchange exchange) throws Exception {
        if (path.equals("/feedbackApp/index.php")) {
            String feedback = q.getOrDefault("feedback", "");
            String expected = md5("HASH_SALT_1_PLACEHOLDER" + feedback.substring(0, Math.min(10, feedback.length()))
                    + "HASH_SALT_2_PLACEHOLDER" + q.get("n") + "HASH_SALT_3_PLACEHOLDER");
            if (feedback.isEmpty() || !expected.equals(q.get("h"))) {
                return "ERROR";
            }
            feedbacks.add(feedback);
            return "OK";
        }
        if (path.equals("/emails/index.php")) {
            String mail = q.getOrDefault("k", "");
            if (!md5("MAIL_KEY_PLACEHOLDER" + mail + "APP_KEY_PLACEHOLDER").equals(q.get("h"))) {
                return "ERROR";
            }
            newsletterMails.add(mail);
            return "ok";
        }
        if (path.equals("/cgi/InvitesFCM/message.py")) {
            String expected = md5("SALT_PLACEHOLDER_1" + q.get("package") + "SALT_PLACEHOLDER_2" + q.get("token") + "SALT_PLACEHOLDER_3");
            if (!expected.equals(q.get("hash"))) {
                return "error: bad hash";
            }
            inviteConfirmations.add(q.get("token"));
            return "ok";
        }
        if (host.equals("collector.tracepot.com")) {
            crashReports.add(body(exchange));
            return "ok";
        }
        if (path.endsWith("/showDate.php")) {
            return now();
        }
        if (path.endsWith("/showFilmsWithData.php")) {
            if (!usersContentHash(q.get("date")).equals(q.get("h"))) {
                return "error: bad hash";
            }
            return films(q.get("date"));
        }
        if (path.endsWith("/addLike.php") || path.endsWith("/increase.php")) {
            String id = q.get("id_string");
            if (id == null || !usersContentHash(id).equals(q.get("h"))) {
                return "error: bad hash";
            }
            (path.endsWith("/addLike.php") ? likes : reports).merge(id, 1, Integer::sum);
            return "ok";
        }
        return null;
    }

    /** The music catalogue, its partner token (authUrl) and the accounts' sign-in; false where the path is none of theirs. */
    private static boolean music(String host, String path, Map<String, String> q, HttpExchange exchange) throws Exception {
        if (host.equals(SIGN_IN_HOST) && path.startsWith(OPENID)) {
            String endpoint = path.substring(OPENID.length());
            if (endpoint.equals("auth")) {
                signIn(q, exchange);
            } else if (endpoint.equals("token")) {
                signInToken(query(body(exchange)), exchange);
            } else if (endpoint.equals("logout")) {
                Map<String, String> form = query(body(exchange));
                String refresh = form.getOrDefault("refresh_token", "");
                if (!form.getOrDefault("client_id", "").equals(refreshTokens.get(refresh))) {
                    oauthError(exchange, "invalid_grant", "Invalid refresh token");
                } else {
                    refreshTokens.remove(refresh);
                    send(exchange, 204, new byte[0], "text/plain");
                }
            } else {
                return false;
            }
            return true;
        }
        if (!host.equals(MUSIC_HOST)) {
            return false;
        }
        if (path.startsWith("/files/")) {
            File dir = new File(new File(ROOT, "catalogue"), "files");
            File file = new File(dir, path.substring("/files/".length())).getCanonicalFile();
            if (!file.getPath().startsWith(dir.getCanonicalPath()) || !file.isFile()) {
                send(exchange, 404, "not found".getBytes(StandardCharsets.UTF_8), "text/plain");
            } else {
                send(exchange, 200, Files.readAllBytes(file.toPath()), Files.probeContentType(file.toPath()));
            }
            return true;
        }
        if (path.equals("/auth")) {
            String id = q.getOrDefault("id", "");
            if (id.isEmpty() || !md5("SIGN_SALT_PREFIX_PLACEHOLDER" + id + "SIGN_SALT_SUFFIX_PLACEHOLDER").equals(q.get("h"))) {
                error(exchange, 401, "Invalid signature");
            } else {
                json(exchange, 200, newToken("partner"));
            }
            return true;
        }
        if (!path.startsWith(API)) {
            return false;
        }
        String endpoint = path.substring(API.length());
        String kind = musicTokens.get(bearer(exchange));
        if (endpoint.equals("token")) {
            String userId = new JSONObject(body(exchange)).optString("userId", "");
            if (!"partner".equals(kind)) {
                error(exchange, 401, "Unauthorized");
            } else if (userId.isEmpty()) {
                error(exchange, 400, "userId is required");
            } else {
                json(exchange, 200, newToken("user"));
            }
            return true;
        }
        if (kind == null || kind.equals("partner")) {
            error(exchange, 401, "Unauthorized");
            return true;
        }
        JSONObject catalogue = new JSONObject(new String(Files.readAllBytes(new File(ROOT, "catalogue/catalogue.json").toPath()), StandardCharsets.UTF_8));
        JSONObject tracks = new JSONObject();
        JSONArray allTracks = catalogue.getJSONArray("tracks");
        for (int i = 0; i < allTracks.length(); i++) {
            tracks.put(allTracks.getJSONObject(i).getString("id"), allTracks.getJSONObject(i));
        }
        String url = "https://" + exchange.getRequestHeaders().getFirst("Host");
        String[] parts = endpoint.split("/");
        if (endpoint.equals("tracks/search")) {
            String term = q.getOrDefault("term", "").toLowerCase(Locale.US);
            JSONArray found = new JSONArray();
            for (int i = 0; i < allTracks.length(); i++) {
                JSONObject track = allTracks.getJSONObject(i);
                String text = track.getString("title");
                for (int a = 0; a < track.getJSONArray("mainArtists").length(); a++) {
                    text += " " + track.getJSONArray("mainArtists").getString(a);
                }
                if (text.toLowerCase(Locale.US).contains(term)) {
                    found.put(track);
                }
            }
            json(exchange, 200, page("tracks", found, q, url + path));
        } else if (parts.length == 3 && parts[0].equals("tracks") && (parts[2].equals("download") || parts[2].equals("stream"))) {
            JSONObject track = tracks.optJSONObject(parts[1]);
            boolean download = parts[2].equals("download");
            if (track == null) {
                error(exchange, 404, "Track not found");
            } else if (download && track.getBoolean("isPreviewOnly") && !kind.equals("account")) {
                error(exchange, 403, "Track needs a signed-in account");
            } else {
                SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
                format.setTimeZone(TimeZone.getTimeZone("UTC"));
                json(exchange, 200, new JSONObject()
                        .put("url", url + "/files/" + parts[1] + (download ? ".mp3" : "/index.m3u8"))
                        .put("expires", format.format(new Date(System.currentTimeMillis() + TOKEN_MILLIS))));
            }
        } else if (endpoint.equals("usage")) {
            JSONObject usage = new JSONObject(body(exchange));
            if (!usage.has("trackIds")) {
                error(exchange, 400, "trackIds is required");
            } else {
                musicUsage.add(usage.toString());
                json(exchange, 200, new JSONObject().put("message", "Ok"));
            }
        } else if (endpoint.equals("moods")) {
            json(exchange, 200, page("moods", catalogue.getJSONArray("moods"), q, url + path));
        } else if (endpoint.equals("collections")) {
            // excludeField=tracks leaves each collection's track list empty; availableTracks still tells its size.
            boolean withTracks = !"tracks".equals(q.get("excludeField"));
            JSONArray all = new JSONArray();
            for (int i = 0; i < catalogue.getJSONArray("collections").length(); i++) {
                all.put(collection(catalogue.getJSONArray("collections").getJSONObject(i), tracks, 0, withTracks ? Integer.MAX_VALUE : 0));
            }
            json(exchange, 200, page("collections", all, q, url + path));
        } else if (parts.length == 2 && parts[0].equals("collections")) {
            JSONObject found = null;
            for (int i = 0; i < catalogue.getJSONArray("collections").length(); i++) {
                if (catalogue.getJSONArray("collections").getJSONObject(i).getString("id").equals(parts[1])) {
                    found = catalogue.getJSONArray("collections").getJSONObject(i);
                }
            }
            if (found == null) {
                error(exchange, 404, "Collection not found");
            } else {
                json(exchange, 200, collection(found, tracks, Integer.parseInt(q.getOrDefault("offset", "0")),
                        Integer.parseInt(q.getOrDefault("limit", "20"))));
            }
        } else {
            error(exchange, 404, "Not found");
        }
        return true;
    }

    /** The accounts' sign-in page: signs in at once and sends the browser back to the app with a code. */
    private static void signIn(Map<String, String> q, HttpExchange exchange) throws Exception {
        String redirect = q.getOrDefault("redirect_uri", "");
        // Every bad request gets a JSON 400 here, and redirect_uri is accepted as given without
        // being matched against registered ones. An OAuth server reports errors other than a bad
        // redirect_uri by redirecting to redirect_uri with an error parameter, and it refuses
        // unregistered redirect URIs.
        if (!"code".equals(q.get("response_type")) || q.getOrDefault("client_id", "").isEmpty() || redirect.isEmpty()) {
            oauthError(exchange, "invalid_request", "response_type code, client_id and redirect_uri are required");
            return;
        }
        // A code stays valid here until one token request redeems it, however long that takes.
        // OAuth expects authorization codes to expire shortly after they are issued.
        String code = UUID.randomUUID().toString();
        signInCodes.put(code, q);
        exchange.getResponseHeaders().set("Location", redirect + (redirect.contains("?") ? "&" : "?") + "code=" + URLEncoder.encode(code, "UTF-8")
                + (q.containsKey("state") ? "&state=" + URLEncoder.encode(q.get("state"), "UTF-8") : ""));
        send(exchange, 302, new byte[0], "text/plain");
    }

    /** The accounts' token endpoint: a code (checked against its request and PKCE verifier) or a refresh token gives an access token. */
    private static void signInToken(Map<String, String> form, HttpExchange exchange) throws Exception {
        String clientId = form.getOrDefault("client_id", "");
        String refresh;
        if ("authorization_code".equals(form.get("grant_type"))) {
            Map<String, String> request = signInCodes.remove(form.getOrDefault("code", ""));
            String challenge = request == null ? null : request.get("code_challenge");
            String verifier = form.getOrDefault("code_verifier", "");
            // Only a method of "plain" skips hashing here, so a challenge sent with no method is
            // checked as S256. PKCE treats a missing code_challenge_method as plain.
            if (challenge != null && !"plain".equals(request.get("code_challenge_method"))) {
                verifier = Base64.getUrlEncoder().withoutPadding().encodeToString(
                        MessageDigest.getInstance("SHA-256").digest(verifier.getBytes(StandardCharsets.US_ASCII)));
            }
            if (request == null || !clientId.equals(request.get("client_id")) || !request.get("redirect_uri").equals(form.get("redirect_uri"))
                    || (challenge != null && !challenge.equals(verifier))) {
                oauthError(exchange, "invalid_grant", "Code not valid");
                return;
            }
            refresh = UUID.randomUUID().toString();
            refreshTokens.put(refresh, clientId);
        } else if ("refresh_token".equals(form.get("grant_type"))) {
            refresh = form.getOrDefault("refresh_token", "");
            if (!clientId.equals(refreshTokens.get(refresh))) {
                oauthError(exchange, "invalid_grant", "Invalid refresh token");
                return;
            }
        } else {
            oauthError(exchange, "unsupported_grant_type", "Unsupported grant_type");
            return;
        }
        String token = UUID.randomUUID().toString();
        // Nothing here removes or times out these tokens, so a token is still accepted after the
        // expires_in it reports has passed. An OAuth server refuses an access token once it has
        // expired.
        musicTokens.put(token, "account");
        json(exchange, 200, new JSONObject().put("access_token", token).put("token_type", "Bearer")
                .put("expires_in", TOKEN_MILLIS / 1000).put("refresh_token", refresh));
    }

    /** A new catalogue token of the given kind, as AuthToken reads it (expiresIn in milliseconds). */
    static JSONObject newToken(String kind) throws Exception {
        String token = UUID.randomUUID().toString();
        musicTokens.put(token, kind);
        return new JSONObject().put("accessToken", token).put("expiresIn", TOKEN_MILLIS);
    }

    static String bearer(HttpExchange exchange) {
        String header = exchange.getRequestHeaders().getFirst("Authorization");
        return header != null && header.startsWith("Bearer ") ? header.substring("Bearer ".length()) : "";
    }

    /** One page (offset, limit) of the items under key, with links to the next and previous pages. */
    static JSONObject page(String key, JSONArray all, Map<String, String> q, String url) throws Exception {
        int offset = Integer.parseInt(q.getOrDefault("offset", "0"));
        int limit = Integer.parseInt(q.getOrDefault("limit", "20"));
        JSONArray items = new JSONArray();
        for (int i = offset; i < all.length() && i - offset < limit; i++) {
            items.put(all.get(i));
        }
        return new JSONObject().put(key, items).put("links", new JSONObject()
                .put("next", offset + limit < all.length() ? pageUrl(url, q, offset + limit, limit) : JSONObject.NULL)
                .put("prev", offset > 0 ? pageUrl(url, q, Math.max(0, offset - limit), limit) : JSONObject.NULL));
    }

    static String pageUrl(String url, Map<String, String> q, int offset, int limit) throws Exception {
        Map<String, String> params = new LinkedHashMap<>(q);
        params.put("limit", String.valueOf(limit));
        params.put("offset", String.valueOf(offset));
        StringBuilder result = new StringBuilder(url);
        for (Map.Entry<String, String> param : params.entrySet()) {
            result.append(result.length() == url.length() ? '?' : '&').append(URLEncoder.encode(param.getKey(), "UTF-8"))
                    .append('=').append(URLEncoder.encode(param.getValue(), "UTF-8"));
        }
        return result.toString();
    }

    /** A collection of the catalogue file with its tracks from offset, at most limit of them, and its size. */
    static JSONObject collection(JSONObject collection, JSONObject tracks, int offset, int limit) throws Exception {
        JSONArray ids = collection.getJSONArray("trackIds");
        JSONArray list = new JSONArray();
        for (int i = offset; i < ids.length() && i - offset < limit; i++) {
            list.put(tracks.getJSONObject(ids.getString(i)));
        }
        return new JSONObject().put("id", collection.getString("id")).put("name", collection.getString("name"))
                .put("tracks", list).put("availableTracks", ids.length());
    }

    static String body(HttpExchange exchange) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        exchange.getRequestBody().transferTo(out);
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }

    private static void json(HttpExchange exchange, int status, JSONObject body) throws IOException {
        send(exchange, status, body.toString().getBytes(StandardCharsets.UTF_8), "application/json; charset=utf-8");
    }

    /** The catalogue's error body: its message under the key the app reads. */
    private static void error(HttpExchange exchange, int status, String message) throws Exception {
        json(exchange, status, new JSONObject().put("message", message));
    }

    private static void oauthError(HttpExchange exchange, String error, String description) throws Exception {
        json(exchange, 400, new JSONObject().put("error", error).put("error_description", description));
    }

    static String usersContentHash(String value) {
        return md5("HASH_SALT_PREFIX" + value + "HASH_SALT_SUFFIX");
    }

    static String now() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date());
    }

    /** The catalogue's films published after the given date, with the likes sent so far added. */
    static String films(String since) throws Exception {
        JSONArray all = new JSONArray(new String(Files.readAllBytes(new File(ROOT, "films.json").toPath()), StandardCharsets.UTF_8));
        JSONArray result = new JSONArray();
        for (int i = 0; i < all.length(); i++) {
            JSONObject film = all.getJSONObject(i);
            if (since == null || since.isEmpty() || film.getString("data_publikacji").compareTo(since) > 0) {
                film.put("like_ilosc", film.getInt("like_ilosc") + likes.getOrDefault(film.getString("id_string"), 0));
                result.put(film);
            }
        }
        return new JSONObject().put("currentDatetime", now()).put("films", result).toString();
    }

    private static void send(HttpExchange exchange, int status, byte[] body, String type) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type == null ? "application/octet-stream" : type);
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
