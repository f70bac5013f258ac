// Stand-in for the app's backend, used by tests and the start command: an HTTP (port 80) and
// HTTPS (port 443) server that answers every URL the app calls, from the data file.
package cz.nordevio.adamviewer.backend;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * The backend replacement. It serves:
 * <ul>
 * <li>GET/POST /export/{appId}.json: the app's export (with "authentication" for posted tokens)</li>
 * <li>GET /translate.export/dictionary?language_id=N: a language's dictionary</li>
 * <li>POST /reservation.send/default/{id}, /order.send/default/{id}, /feedback.send/default/{id}
 * (?key=K, form-urlencoded params)</li>
 * <li>POST /push.register/default/{appId} (param token)</li>
 * <li>POST /client.send/login/{clientId}?key=K (email, password, sender_key)</li>
 * <li>POST multipart /form.send/default/{id}, /chat.send/default/{id}, /chat.send/section/{id}</li>
 * <li>GET /img/** (a generated PNG or a saved chat photo), /link.html, /stream.mp3</li>
 * <li>GET /json/kiss.json: the radio's now-playing object</li>
 * </ul>
 * Every path works on both ports; the host name is not looked at.
 */
public final class BackendServer {

    /** The kinds of post that {@link #received(String)} lists. */
    public static final List<String> KINDS = Collections.unmodifiableList(
            Arrays.asList("reservation", "order", "form", "chat", "feedback", "push", "login"));

    private static final String JSON = "application/json; charset=utf-8";

    private final BackendData mData;
    private final HttpServer mHttp;
    private final HttpsServer mHttps;
    private final ExecutorService mExecutor;
    private final Map<String, List<Map<String, String>>> mReceived = new HashMap<String, List<Map<String, String>>>();
    private final boolean mLog = Boolean.getBoolean("backend.log");

    private BackendServer(BackendData data, HttpServer http, HttpsServer https, ExecutorService executor) {
        mData = data;
        mHttp = http;
        mHttps = https;
        mExecutor = executor;
        for (String kind : KINDS) {
            mReceived.put(kind, new ArrayList<Map<String, String>>());
        }
    }

    /**
     * Starts the server on bindAddress, HTTP on port 80 and HTTPS on port 443.
     *
     * @param dataFile         the apps.json data file
     * @param bindAddress      the address to bind, e.g. "127.0.0.2"
     * @param keystorePath     a JKS keystore made by keytool (alias "backend"); null = no HTTPS
     * @param keystorePassword the keystore's (and key's) password
     */
    public static BackendServer start(String dataFile, String bindAddress, String keystorePath, String keystorePassword) {
        return start(dataFile, bindAddress, 80, 443, keystorePath, keystorePassword);
    }

    /** Like {@link #start(String, String, String, String)} with explicit ports. */
    public static BackendServer start(String dataFile, String bindAddress, int httpPort, int httpsPort,
                                      String keystorePath, String keystorePassword) {
        HttpServer http = null;
        HttpsServer https = null;
        ExecutorService executor = null;
        try {
            BackendData data = new BackendData(dataFile);
            InetAddress address = InetAddress.getByName(bindAddress);
            final AtomicInteger threadCount = new AtomicInteger();
            executor = Executors.newFixedThreadPool(8, new ThreadFactory() {
                @Override
                public Thread newThread(Runnable runnable) {
                    Thread thread = new Thread(runnable, "backend-" + threadCount.incrementAndGet());
                    thread.setDaemon(true);
                    return thread;
                }
            });

            http = HttpServer.create(new InetSocketAddress(address, httpPort), 50);
            http.setExecutor(executor);
            if (keystorePath != null) {
                https = HttpsServer.create(new InetSocketAddress(address, httpsPort), 50);
                https.setHttpsConfigurator(new HttpsConfigurator(sslContext(keystorePath, keystorePassword)));
                https.setExecutor(executor);
            }
            BackendServer server = new BackendServer(data, http, https, executor);
            http.createContext("/", server.new Handler());
            http.start();
            if (https != null) {
                https.createContext("/", server.new Handler());
                https.start();
            }
            return server;
        } catch (IOException e) {
            stopQuietly(http, https, executor);
            throw new UncheckedIOException("backend cannot start on " + bindAddress, e);
        } catch (GeneralSecurityException e) {
            stopQuietly(http, https, executor);
            throw new IllegalStateException("backend cannot read keystore " + keystorePath, e);
        }
    }

    private static SSLContext sslContext(String keystorePath, String password) throws IOException, GeneralSecurityException {
        char[] pass = password == null ? new char[0] : password.toCharArray();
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

    private static void stopQuietly(HttpServer http, HttpsServer https, ExecutorService executor) {
        if (http != null) {
            try {
                http.stop(0);
            } catch (RuntimeException ignored) {
                // not started
            }
        }
        if (https != null) {
            try {
                https.stop(0);
            } catch (RuntimeException ignored) {
                // not started
            }
        }
        if (executor != null) {
            executor.shutdownNow();
        }
    }

    /** Stops both ports. */
    public void stop() {
        stopQuietly(mHttp, mHttps, mExecutor);
    }

    /**
     * The params of each accepted (status "ok") post of a kind, in arrival order. Kinds:
     * reservation, order, form, chat, feedback, push, login. Form and chat entries hold a
     * "photo" entry with the saved file's path and "photo_bytes" with its size when a file came.
     */
    public List<Map<String, String>> received(String kind) {
        synchronized (mReceived) {
            List<Map<String, String>> list = mReceived.get(kind);
            if (list == null) {
                throw new IllegalArgumentException("unknown kind " + kind + ", expected one of " + KINDS);
            }
            List<Map<String, String>> copy = new ArrayList<Map<String, String>>();
            for (Map<String, String> params : list) {
                copy.add(Collections.unmodifiableMap(new LinkedHashMap<String, String>(params)));
            }
            return copy;
        }
    }

    /**
     * Reloads the data file: stored chat messages and sections, issued login tokens and the
     * received lists are dropped.
     */
    public void resetData() {
        try {
            mData.reload();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        synchronized (mReceived) {
            for (List<Map<String, String>> list : mReceived.values()) {
                list.clear();
            }
        }
    }

    private void record(String kind, Map<String, String> params) {
        synchronized (mReceived) {
            mReceived.get(kind).add(new LinkedHashMap<String, String>(params));
        }
    }

    /** Runs the server until the JVM is stopped: dataFile bindAddress [keystore password]. */
    public static void main(String[] args) throws InterruptedException {
        if (args.length < 2) {
            System.err.println("usage: BackendServer dataFile bindAddress [keystore password]");
            System.exit(2);
        }
        BackendServer server = start(args[0], args[1], args.length > 2 ? args[2] : null, args.length > 3 ? args[3] : "");
        System.out.println("backend listening on " + args[1]);
        Thread.currentThread().join();
        server.stop();
    }

    // ---------------------------------------------------------------- request handling

    /** One parsed request. */
    private static final class Request {
        String method;
        String path;
        Map<String, String> query;
        Map<String, String> params = new LinkedHashMap<String, String>();
        List<BodyParser.Part> parts = new ArrayList<BodyParser.Part>();
        boolean multipart;
    }

    private final class Handler implements HttpHandler {

        @Override
        public void handle(HttpExchange exchange) throws IOException {
            int status = 500;
            try {
                Request request = parse(exchange);
                status = dispatch(exchange, request);
            } catch (Exception e) {
                System.err.println("backend: " + exchange.getRequestMethod() + " " + exchange.getRequestURI() + " failed");
                e.printStackTrace();
                sendJson(exchange, 500, BackendData.error("Server error: " + e).answer);
            } finally {
                if (mLog) {
                    System.out.println("backend: " + exchange.getRequestMethod() + " " + exchange.getRequestURI() + " -> " + status);
                }
                exchange.close();
            }
        }
    }

    private Request parse(HttpExchange exchange) throws IOException {
        Request request = new Request();
        request.method = exchange.getRequestMethod().toUpperCase(Locale.ROOT);
        request.path = exchange.getRequestURI().getPath();
        request.query = BodyParser.parseUrlEncoded(exchange.getRequestURI().getRawQuery());
        byte[] body = BodyParser.readAll(exchange.getRequestBody());
        String contentType = exchange.getRequestHeaders().getFirst("Content-Type");
        String type = contentType == null ? "" : contentType.toLowerCase(Locale.ROOT);
        if (body.length > 0) {
            if (type.startsWith("multipart/form-data")) {
                request.multipart = true;
                request.parts = BodyParser.parseMultipart(contentType, body);
            } else if (type.startsWith("application/json")) {
                // the JSON-body export variant: its members are read as params
                JsonElement json = JsonParser.parseString(new String(body, StandardCharsets.UTF_8));
                if (json.isJsonObject()) {
                    for (Map.Entry<String, JsonElement> entry : json.getAsJsonObject().entrySet()) {
                        JsonElement value = entry.getValue();
                        request.params.put(entry.getKey(), value.isJsonPrimitive() ? value.getAsString() : value.toString());
                    }
                }
            } else {
                request.params = BodyParser.parseUrlEncoded(new String(body, StandardCharsets.UTF_8));
            }
        }
        return request;
    }

    /** Routes by path; returns the HTTP status sent. */
    private int dispatch(HttpExchange exchange, Request request) throws IOException {
        String path = request.path;
        String[] segments = path.startsWith("/") ? path.substring(1).split("/", -1) : path.split("/", -1);
        String first = segments.length > 0 ? segments[0] : "";
        boolean get = request.method.equals("GET") || request.method.equals("HEAD");
        boolean post = request.method.equals("POST");

        if (first.equals("export") && segments.length == 2 && segments[1].endsWith(".json") && (get || post)) {
            String appId = segments[1].substring(0, segments[1].length() - ".json".length());
            return sendJson(exchange, 200, mData.export(appId, request.params));
        }
        if (path.equals("/translate.export/dictionary") && (get || post)) {
            String languageId = request.query.containsKey("language_id")
                    ? request.query.get("language_id") : request.params.get("language_id");
            return sendJson(exchange, 200, mData.dictionary(languageId));
        }
        if (path.equals("/json/kiss.json") && get) {
            return sendJson(exchange, 200, mData.radio());
        }
        if (first.equals("img") && segments.length >= 2 && get) {
            String name = segments[segments.length - 1];
            byte[] saved = mData.savedPhoto(name);
            String savedType = GeneratedMedia.imageType(saved);
            if (savedType != null) {
                return sendBytes(exchange, 200, savedType, saved);
            }
            return sendBytes(exchange, 200, "image/png", GeneratedMedia.png(64, 48, path));
        }
        if (path.equals("/link.html") && get) {
            return sendBytes(exchange, 200, "text/html; charset=utf-8", GeneratedMedia.linkPage(path));
        }
        if (path.equals("/stream.mp3") && get) {
            return sendBytes(exchange, 200, "audio/mpeg", GeneratedMedia.mp3());
        }

        if (segments.length == 3 && post) {
            String action = first + "/" + segments[1];
            String id = segments[2];
            String key = request.query.get("key");
            BackendData.Result result = null;
            String kind = null;
            Map<String, String> received = new LinkedHashMap<String, String>(request.params);
            if (action.equals("reservation.send/default")) {
                kind = "reservation";
                result = mData.reservation(id, key, request.params);
            } else if (action.equals("order.send/default")) {
                kind = "order";
                result = mData.order(id, key, request.params);
            } else if (action.equals("feedback.send/default")) {
                kind = "feedback";
                result = mData.feedback(id, key, request.params);
            } else if (action.equals("push.register/default")) {
                kind = "push";
                result = mData.pushRegister(id, request.params);
            } else if (action.equals("client.send/login")) {
                kind = "login";
                result = mData.login(id, key, request.params);
            } else if (action.equals("form.send/default")) {
                kind = "form";
                received.clear();
                result = mData.form(id, key, request.parts, received);
            } else if (action.equals("chat.send/default")) {
                kind = "chat";
                received.clear();
                result = mData.chatMessage(id, key, request.parts, received);
            } else if (action.equals("chat.send/section")) {
                kind = "chat";
                received.clear();
                result = mData.chatSection(id, key, request.parts, received);
                received.put("section", "true");
            }
            if (result != null) {
                if (result.accepted) {
                    record(kind, received);
                }
                return sendJson(exchange, 200, result.answer);
            }
        }
        JsonObject notFound = BackendData.error("No such endpoint: " + request.method + " " + path).answer;
        return sendJson(exchange, 404, notFound);
    }

    private int sendJson(HttpExchange exchange, int status, JsonObject answer) throws IOException {
        return sendBytes(exchange, status, JSON, mData.toJson(answer).getBytes(StandardCharsets.UTF_8));
    }

    private static int sendBytes(HttpExchange exchange, int status, String contentType, byte[] body) throws IOException {
        Headers headers = exchange.getResponseHeaders();
        headers.set("Content-Type", contentType);
        headers.set("Cache-Control", "no-cache");
        if (exchange.getRequestMethod().equalsIgnoreCase("HEAD")) {
            exchange.sendResponseHeaders(status, -1);
            return status;
        }
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        if (body.length > 0) {
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        }
        return status;
    }
}
