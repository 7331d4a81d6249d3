// Stand-in for the servers the app talks to (config host, newsletter, feedback, invites, users' content,
// the music catalogue): one small local HTTPS server. It serves files from stubs/server/www/<host>/ and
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
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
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
    public static final List<String> requests = Collections.synchronizedList(new ArrayList<String>());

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
        if (path.endsWith("/_update/report")) {
            drain(exchange.getRequestBody());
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

    private static void drain(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        in.transferTo(out);
    }

    private static void send(HttpExchange exchange, int status, byte[] body, String type) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type == null ? "application/octet-stream" : type);
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
