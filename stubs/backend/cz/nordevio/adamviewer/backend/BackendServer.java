// Stand-in for the app's backend, used by tests and the start command: an HTTP (port 80) and
// HTTPS (port 443) server that answers every URL the app calls, from the data file.
package cz.nordevio.adamviewer.backend;

import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsExchange;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * The backend replacement. It serves:
 * <ul>
 * <li>POST /export/{appId}.json: the app's export (with "authentication" for posted tokens)</li>
 * <li>GET /translate.export/dictionary?language_id=N: a language's dictionary</li>
 * <li>POST /reservation.send/default/{id}, /order.send/default/{id}, /feedback.send/default/{id}
 * (?key=K, form-urlencoded params)</li>
 * <li>POST /push.register/default/{appId} (param token)</li>
 * <li>POST /client.send/login/{clientId}?key=K (email, password, sender_key), over HTTPS only</li>
 * <li>POST multipart /form.send/default/{id}, /chat.send/default/{id}, /chat.send/section/{id}</li>
 * <li>GET /img/** (a generated PNG or a saved chat photo), /link.html, /stream.mp3</li>
 * <li>GET /json/kiss.json: the radio's now-playing object</li>
 * </ul>
 * Every path works on both ports; the host name is not looked at.
 */
public final class BackendServer {

    private final BackendData mData;
    private final HttpServer mHttp;
    private final HttpsServer mHttps;
    private final ExecutorService mExecutor;
    private final Map<String, List<Map<String, String>>> mReceived = new HashMap<String, List<Map<String, String>>>();

    private BackendServer(BackendData data, HttpServer http, HttpsServer https, ExecutorService executor) {
        mData = data;
        mHttp = http;
        mHttps = https;
        mExecutor = executor;
    }

    /**
     * Starts the server on bindAddress, HTTP on port 80 and HTTPS on port 443.
     *
     * @param dataFile         the apps.json data file
     * @param bindAddress      the address to bind, e.g. "127.0.0.2"
     * @param keystorePath     a JKS keystore made by keytool
     * @param keystorePassword the keystore's (and key's) password
     */
    public static BackendServer start(String dataFile, String bindAddress, String keystorePath, String keystorePassword)
            throws IOException, GeneralSecurityException {
        BackendData data = new BackendData(dataFile);
        InetAddress address = InetAddress.getByName(bindAddress);
        ExecutorService executor = Executors.newFixedThreadPool(8, runnable -> {
            Thread thread = new Thread(runnable, "backend");
            thread.setDaemon(true);
            return thread;
        });
        HttpServer http = HttpServer.create(new InetSocketAddress(address, 80), 50);
        HttpsServer https = HttpsServer.create(new InetSocketAddress(address, 443), 50);
        https.setHttpsConfigurator(new HttpsConfigurator(sslContext(keystorePath, keystorePassword)));
        BackendServer server = new BackendServer(data, http, https, executor);
        for (HttpServer s : new HttpServer[]{http, https}) {
            s.setExecutor(executor);
            s.createContext("/", server.new Handler());
            s.start();
        }
        return server;
    }

    private static SSLContext sslContext(String keystorePath, String password) throws IOException, GeneralSecurityException {
        char[] pass = password.toCharArray();
        KeyStore keyStore = KeyStore.getInstance("JKS");
        try (InputStream in = new FileInputStream(keystorePath)) {
            keyStore.load(in, pass);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keyStore, pass);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(kmf.getKeyManagers(), null, null);
        return context;
    }

    /** Stops both ports. */
    public void stop() {
        mHttp.stop(0);
        mHttps.stop(0);
        mExecutor.shutdownNow();
    }

    /**
     * The params of each accepted (status "ok") post of a kind, in arrival order. Kinds:
     * reservation, order, form, chat, feedback, push, login. Form and chat entries hold
     * "photo_bytes" with a sent file's size.
     */
    public List<Map<String, String>> received(String kind) {
        synchronized (mReceived) {
            List<Map<String, String>> list = mReceived.get(kind);
            return list == null ? new ArrayList<Map<String, String>>() : new ArrayList<Map<String, String>>(list);
        }
    }

    /**
     * Reloads the data file: stored chat messages, issued login tokens and the received lists
     * are dropped.
     */
    public void resetData() throws IOException {
        mData.reload();
        synchronized (mReceived) {
            mReceived.clear();
        }
    }

    private void record(String kind, Map<String, String> params) {
        synchronized (mReceived) {
            if (!mReceived.containsKey(kind)) {
                mReceived.put(kind, new ArrayList<Map<String, String>>());
            }
            mReceived.get(kind).add(params);
        }
    }

    // ---------------------------------------------------------------- request handling

    private final class Handler implements HttpHandler {

        @Override
        public void handle(HttpExchange exchange) throws IOException {
            try {
                dispatch(exchange);
            } catch (Exception e) {
                System.err.println("backend: " + exchange.getRequestMethod() + " " + exchange.getRequestURI() + " failed");
                e.printStackTrace();
                sendJson(exchange, 500, BackendData.error("Server error: " + e).answer);
            } finally {
                exchange.close();
            }
        }
    }

    /** Routes by path. */
    private void dispatch(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        Map<String, String> query = BodyParser.parseUrlEncoded(exchange.getRequestURI().getRawQuery());
        byte[] body = BodyParser.readAll(exchange.getRequestBody());
        String contentType = exchange.getRequestHeaders().getFirst("Content-Type");
        boolean multipart = contentType != null && contentType.startsWith("multipart/form-data");
        Map<String, String> params = multipart ? new LinkedHashMap<String, String>()
                : BodyParser.parseUrlEncoded(new String(body, StandardCharsets.UTF_8));
        List<BodyParser.Part> parts = multipart ? BodyParser.parseMultipart(contentType, body) : null;
        String[] segments = path.substring(1).split("/", -1);
        String first = segments[0];

        if (first.equals("export") && segments.length == 2 && segments[1].endsWith(".json")) {
            String appId = segments[1].substring(0, segments[1].length() - ".json".length());
            sendJson(exchange, 200, mData.export(appId, params));
            return;
        }
        if (path.equals("/translate.export/dictionary")) {
            sendJson(exchange, 200, mData.dictionary(query.get("language_id")));
            return;
        }
        if (path.equals("/json/kiss.json")) {
            sendJson(exchange, 200, mData.radio());
            return;
        }
        if (first.equals("img") && segments.length >= 2) {
            byte[] saved = mData.savedPhoto(segments[segments.length - 1]);
            if (saved != null) {
                sendBytes(exchange, 200, "image/jpeg", saved);
            } else {
                sendBytes(exchange, 200, "image/png", GeneratedMedia.png(64, 48, path));
            }
            return;
        }
        if (path.equals("/link.html")) {
            sendBytes(exchange, 200, "text/html; charset=utf-8", GeneratedMedia.linkPage());
            return;
        }
        if (path.equals("/stream.mp3")) {
            sendBytes(exchange, 200, "audio/mpeg", GeneratedMedia.mp3());
            return;
        }

        if (segments.length == 3) {
            String action = first + "/" + segments[1];
            String id = segments[2];
            String key = query.get("key");
            BackendData.Result result = null;
            String kind = null;
            Map<String, String> received = new LinkedHashMap<String, String>(params);
            if (action.equals("reservation.send/default")) {
                kind = "reservation";
                result = mData.reservation(id, key, params);
            } else if (action.equals("order.send/default")) {
                kind = "order";
                result = mData.order(id, key, params);
            } else if (action.equals("feedback.send/default")) {
                kind = "feedback";
                result = mData.feedback(id, key, params);
            } else if (action.equals("push.register/default")) {
                kind = "push";
                result = mData.pushRegister(id);
            } else if (action.equals("client.send/login")) {
                kind = "login";
                // credentials are taken over HTTPS only
                result = exchange instanceof HttpsExchange ? mData.login(id, key, params)
                        : BackendData.error("Log in over HTTPS");
            } else if (action.equals("form.send/default")) {
                kind = "form";
                result = mData.form(id, key, parts, received);
            } else if (action.equals("chat.send/default")) {
                kind = "chat";
                result = mData.chatMessage(id, key, parts, received);
            } else if (action.equals("chat.send/section")) {
                kind = "chat";
                result = mData.chatSection(id, key, parts, received);
            }
            if (result != null) {
                if (result.accepted) {
                    record(kind, received);
                }
                sendJson(exchange, 200, result.answer);
                return;
            }
        }
        sendJson(exchange, 404, BackendData.error("No such endpoint: " + exchange.getRequestMethod() + " " + path).answer);
    }

    private void sendJson(HttpExchange exchange, int status, JsonObject answer) throws IOException {
        sendBytes(exchange, status, "application/json; charset=utf-8", mData.toJson(answer).getBytes(StandardCharsets.UTF_8));
    }

    private static void sendBytes(HttpExchange exchange, int status, String contentType, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", contentType);
        exchange.getResponseHeaders().set("Cache-Control", "no-cache");
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
