package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Stands for the telephone service's servers, which can't be had here: one small HTTP server on
 * this machine's loopback that answers what the app calls at the addresses of its settings
 * (RCMConfig's env_* values; settings() gives them for this server). It serves the REST API under
 * /restapi (OAuth sign-in and the v1.0 resources, JSON), the legacy message sync and HTTP
 * registration (XML), the app-version check and plain stand-ins of the web pages that client-info names
 * (/mobileweb, HTML), from the account in account.json beside this file,
 * whose state it keeps in memory and changes as it is called.
 * Start: mvn -q compile && mvn -q exec:java -Dexec.mainClass=stubserver.Main [-Dexec.args=PORT]; the data
 * file is read from stubs/stubserver/account.json, or from the path in -Dstubserver.data.
 */
public final class Main {

    private static HttpServer server;
    private static Store store;
    private static ExecutorService pool;

    private Main() {
    }

    /** Starts the server on the loopback at the given port (0 picks a free one); returns url(). */
    public static synchronized String start(int port) throws IOException {
        if (server != null) {
            return url();
        }
        File data = new File(System.getProperty("stubserver.data", "stubs/stubserver/account.json"));
        try (Reader r = data.exists()
                ? Files.newBufferedReader(data.toPath(), StandardCharsets.UTF_8)
                : new InputStreamReader(Main.class.getResourceAsStream("account.json"), StandardCharsets.UTF_8)) {
            store = new Store(r);
        }
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", Main::exchange);
        pool = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "stubserver");
            t.setDaemon(true);
            return t;
        });
        server.setExecutor(pool);
        server.start();
        return url();
    }

    public static synchronized void stop() {
        if (server != null) {
            server.stop(0);
            pool.shutdownNow();
            server = null;
            store = null;
        }
    }

    /** The message store of the extension of the given number (each message's JSON, with its files' fileNames), for tests to check. */
    public static synchronized List<JsonObject> messages(String extensionNumber) {
        List<JsonObject> out = new ArrayList<>();
        synchronized (store) {
            for (Store.Ext e : store.exts.values()) {
                for (int i = 0; extensionNumber.equals(e.number) && i < e.messages.size(); i++) {
                    JsonObject message = e.messages.get(i).json.deepCopy();
                    JsonArray fileNames = new JsonArray();
                    for (Store.Content c : e.messages.get(i).contents) {
                        fileNames.add(c.fileName);
                    }
                    message.add("fileNames", fileNames);
                    out.add(message);
                }
            }
        }
        return out;
    }

    /** The RingOuts that the extension of the given number has going, "from > to" each, for tests to check. */
    public static synchronized List<String> ringOuts(String extensionNumber) {
        List<String> out = new ArrayList<>();
        synchronized (store) {
            for (Store.Ext e : store.exts.values()) {
                for (Store.RingOut r : e.ringOuts.values()) {
                    if (extensionNumber.equals(e.number)) {
                        out.add(r.from + " > " + r.to);
                    }
                }
            }
        }
        return out;
    }

    /** Ends the lifetime of the access tokens issued so far, and of the refresh tokens too when asked. */
    public static synchronized void expireTokens(boolean refreshTokens) {
        synchronized (store) {
            List<Store.Token> ended = new ArrayList<>(store.tokens.values());
            if (refreshTokens) {
                ended.addAll(store.refreshTokens.values());
            }
            for (Store.Token t : ended) {
                t.expires = System.currentTimeMillis() - 1;
            }
        }
    }

    /** Publishes a new version of the app and the oldest one the service still serves, as the service's operators would. */
    public static synchronized void setAppVersions(String latest, String minimum) {
        synchronized (store) {
            store.account.getAsJsonObject("settings").addProperty("latestAppVersion", latest);
            store.account.getAsJsonObject("settings").addProperty("minAppVersion", minimum);
        }
    }

    /** Changes the password of the extension of the given number, as the service's own settings pages would. */
    public static synchronized void setPassword(String extensionNumber, String password) {
        synchronized (store) {
            for (Store.Ext e : store.exts.values()) {
                if (extensionNumber.equals(e.number)) {
                    e.password = password;
                }
            }
        }
    }

    /** Adds a dial-in number (greeted, not the default) in the country of the first one of the extension of the given number. */
    public static synchronized void addConferenceNumber(String extensionNumber, String phoneNumber, String location) {
        synchronized (store) {
            JsonArray numbers = store.byExtensionNumber(extensionNumber).conferencing.getAsJsonArray("phoneNumbers");
            JsonObject n = numbers.get(0).getAsJsonObject().deepCopy();
            n.addProperty("phoneNumber", phoneNumber);
            n.addProperty("location", location);
            n.addProperty("hasGreeting", true);
            n.addProperty("default", false);
            numbers.add(n);
        }
    }

    /** The server's base address, such as http://127.0.0.1:41234, or null when it isn't running. */
    public static synchronized String url() {
        return server == null ? null
                : "http://" + server.getAddress().getAddress().getHostAddress() + ":" + server.getAddress().getPort();
    }

    /** The app's env_* settings (RCMConfig's keys) pointed at this server. */
    public static Map<String, String> settings() {
        String u = url();
        Map<String, String> s = new LinkedHashMap<>();
        s.put("env_name", "stub");
        s.put("env_jedi_url", u + "/service/API/");
        s.put("env_rest_url", u);
        s.put("env_msgsync_url", u + "/localstorage/msgmanager.dll");
        s.put("env_signup_url", u + "/signup/");
        s.put("env_setup_url", u + "/app-setup/mobile/");
        s.put("env_setup_signup_settings_url", u + "/app-setup/mobile/");
        s.put("env_web_settings_base_url", u + "/mobileweb/app.html");
        s.put("env_web_settings_base_enhance_url", u);
        s.put("get_app_version", u + "/%s/upgrade.json");
        s.put("env_httpreg_url", u + "/httpreg/httpreg.dll?Register");
        return s;
    }

    public static void main(String[] args) throws IOException, InterruptedException {
        start(args.length > 0 ? Integer.parseInt(args[0]) : 0);
        System.out.println("Stand-in service at " + url());
        for (Map.Entry<String, String> e : settings().entrySet()) {
            System.out.println("  " + e.getKey() + " = " + e.getValue());
        }
        Thread.currentThread().join();
    }

    private static void exchange(HttpExchange ex) {
        try {
            Req q = new Req(ex);
            Resp resp;
            Store s = store;
            synchronized (s) {
                resp = route(s, q);
            }
            resp.send(ex);
        } catch (Throwable t) {
            try {
                Resp.error(500, "InternalError", String.valueOf(t), null).send(ex);
            } catch (IOException ignored) {
                // the client has gone
            }
        } finally {
            ex.close();
        }
    }

    private static Resp route(Store s, Req q) {
        Rest.advance(s);
        String p = q.path;
        if (p.startsWith("/restapi")) {
            return Rest.handle(s, q);
        }
        if (p.endsWith("/msgmanager.dll")) {
            return Legacy.messageSync(s, q);
        }
        if (p.startsWith("/httpreg/")) {
            return Legacy.httpRegister(s, q);
        }
        if (p.startsWith("/mobileweb/") && "GET".equals(q.method)) {
            return Rest.mobileWeb(s, q);
        }
        if (p.endsWith("/upgrade.json") && "GET".equals(q.method)) {
            JsonObject o = new JsonObject();
            o.addProperty("appversion", s.account.getAsJsonObject("settings").get("latestAppVersion").getAsString());
            o.addProperty("support_os", s.account.getAsJsonObject("settings").get("supportOs").getAsString());
            return Resp.json(200, o);
        }
        return Resp.error(404, "ResourceNotFound", "Resource for parameter [path] is not found", "path");
    }

    /** One request, read whole. */
    static final class Req {
        final String method;
        final String path;
        final Map<String, String> query = new LinkedHashMap<>();
        final byte[] body;
        final HttpExchange ex;
        final String base;

        Req(HttpExchange ex) throws IOException {
            this.ex = ex;
            method = ex.getRequestMethod().toUpperCase();
            path = ex.getRequestURI().getPath();
            query.putAll(form(ex.getRequestURI().getRawQuery()));
            try (InputStream in = ex.getRequestBody()) {
                body = in.readAllBytes();
            }
            String host = ex.getRequestHeaders().getFirst("Host");
            base = "http://" + (host != null ? host
                    : ex.getLocalAddress().getAddress().getHostAddress() + ":" + ex.getLocalAddress().getPort());
        }

        String header(String name) {
            return ex.getRequestHeaders().getFirst(name);
        }

        String text() {
            return new String(body, StandardCharsets.UTF_8);
        }

        String param(String name) {
            return query.get(name);
        }

        int intParam(String name, int otherwise) {
            try {
                return query.containsKey(name) ? Integer.parseInt(query.get(name)) : otherwise;
            } catch (NumberFormatException e) {
                return otherwise;
            }
        }

        static Map<String, String> form(String raw) {
            Map<String, String> m = new LinkedHashMap<>();
            if (raw != null && !raw.isEmpty()) {
                for (String pair : raw.split("&")) {
                    int i = pair.indexOf('=');
                    String k = i < 0 ? pair : pair.substring(0, i);
                    String v = i < 0 ? "" : pair.substring(i + 1);
                    // A repeated name (messageType=SMS&messageType=Pager) keeps every value, comma-joined.
                    m.merge(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8), (a, b) -> a + "," + b);
                }
            }
            return m;
        }
    }

    /** One answer: status, headers and body. */
    static final class Resp {
        final int status;
        final byte[] body;
        final List<String[]> headers = new ArrayList<>();

        Resp(int status, String contentType, byte[] body) {
            this.status = status;
            this.body = body;
            if (contentType != null) {
                headers.add(new String[] {"Content-Type", contentType});
            }
        }

        static Resp json(int status, JsonElement o) {
            return new Resp(status, "application/json; charset=UTF-8", o.toString().getBytes(StandardCharsets.UTF_8));
        }

        static Resp text(int status, String contentType, String text) {
            return new Resp(status, contentType, text.getBytes(StandardCharsets.UTF_8));
        }

        static Resp empty() {
            return new Resp(204, null, new byte[0]);
        }

        /** The service's error body: errorCode, message and the errors list (with parameterName). */
        static Resp error(int status, String code, String message, String parameter) {
            JsonObject e = new JsonObject();
            e.addProperty("errorCode", code);
            e.addProperty("message", message);
            if (parameter != null) {
                e.addProperty("parameterName", parameter);
            }
            JsonObject o = e.deepCopy();
            com.google.gson.JsonArray list = new com.google.gson.JsonArray();
            list.add(e);
            o.add("errors", list);
            return json(status, o);
        }

        Resp header(String name, String value) {
            headers.add(new String[] {name, value});
            return this;
        }

        void send(HttpExchange ex) throws IOException {
            for (String[] h : headers) {
                ex.getResponseHeaders().add(h[0], h[1]);
            }
            ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
            if (body.length > 0) {
                try (OutputStream out = ex.getResponseBody()) {
                    out.write(body);
                }
            }
        }
    }
}
