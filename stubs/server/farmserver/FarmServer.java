/*
 * Stand-in for the app's backend server, which cannot be had: a small working replacement on the
 * JDK's HTTP server. It keeps its data in memory (Store) and answers each URL the app calls, the
 * path being the name of the app's URL string (e.g. /login_url), with HTTP 200 and a JSON object
 * holding a boolean "status", computed from what was stored. SMS cannot be sent: one-time codes
 * are printed to the log. Settings (port, the password cipher's key and IV) come from
 * stubs/server/server.properties or system properties of the same names.
 */
package farmserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.Executors;
import java.util.function.Function;

public class FarmServer {
    /** One URL of the app: the query parameters (GET) or the JSON body (POST) give the reply. */
    public interface Api {
        JsonObject call(Map<String, String> query, JsonObject body);
    }

    public final Store store = new Store();
    /** Each part's rows of an animal's history by its history_type (MEDICAL, BREEDING, FEED, MILKING). */
    public final Map<String, Function<Store.Animal, JsonArray>> histories = new HashMap<>();
    /** The parts, for the ones that read another's records; each register sets its own. */
    HerdApi herd;
    BreedingApi breeding;
    RecordsApi records;
    SummaryApi summary;
    MoneyApi money;
    FarmsApi farms;
    FeedApi feed;
    public final Properties settings;
    private final Map<String, Api> routes = new HashMap<>();
    private HttpServer http;

    public FarmServer(Properties settings) {
        this.settings = settings;
        AccountApi.register(this);
        HerdApi.register(this);
        BreedingApi.register(this);
        RecordsApi.register(this);
        SummaryApi.register(this);
        MoneyApi.register(this);
        FarmsApi.register(this);
        FeedApi.register(this);
    }

    public void route(String name, Api api) {
        routes.put(name, api);
    }

    public static Properties loadSettings() throws IOException {
        Properties p = new Properties();
        try (InputStream in = new FileInputStream("stubs/server/server.properties")) {
            p.load(in);
        }
        for (String k : p.stringPropertyNames()) {
            p.setProperty(k, System.getProperty(k, p.getProperty(k)));
        }
        return p;
    }

    public FarmServer start() throws IOException {
        int port = Integer.parseInt(settings.getProperty("port"));
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.createContext("/", this::handle);
        http.setExecutor(Executors.newFixedThreadPool(4));
        http.start();
        log("listening on 127.0.0.1:" + port);
        return this;
    }

    public void stop() {
        http.stop(0);
    }

    private void handle(HttpExchange ex) throws IOException {
        JsonObject reply;
        try {
            String name = ex.getRequestURI().getPath().replaceAll("^/+|/+$", "");
            Map<String, String> query = parseQuery(ex.getRequestURI().getRawQuery());
            String text = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            JsonObject body = text.isBlank() ? new JsonObject() : JsonParser.parseString(text).getAsJsonObject();
            Api api = routes.get(name);
            log(ex.getRequestMethod() + " /" + name + " " + query + " " + text);
            synchronized (store) {
                reply = api == null ? fail("Unknown service " + name) : api.call(query, body);
            }
        } catch (RuntimeException e) {
            e.printStackTrace();
            reply = fail("Server error: " + e.getMessage());
        }
        byte[] out = reply.toString().getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
        ex.sendResponseHeaders(200, out.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(out);
        }
    }

    static Map<String, String> parseQuery(String raw) {
        Map<String, String> q = new HashMap<>();
        if (raw == null) {
            return q;
        }
        for (String pair : raw.split("&")) {
            if (pair.isEmpty()) {
                continue;
            }
            int i = pair.indexOf('=');
            String k = i < 0 ? pair : pair.substring(0, i);
            String v = i < 0 ? "" : pair.substring(i + 1);
            q.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
        }
        return q;
    }

    public static JsonObject ok() {
        JsonObject o = new JsonObject();
        o.addProperty("status", true);
        return o;
    }

    public static JsonObject fail(String message) {
        JsonObject o = new JsonObject();
        o.addProperty("status", false);
        o.addProperty("message", message);
        return o;
    }

    /** A string member of a POST body, "" when it is missing. */
    public static String str(JsonObject body, String key) {
        JsonElement e = body.get(key);
        return e == null || e.isJsonNull() ? "" : e.getAsString();
    }

    public static void log(String line) {
        System.out.println("[farmserver] " + line);
        System.out.flush();
    }

    public static void main(String[] args) throws Exception {
        new FarmServer(loadSettings()).start();
    }
}
