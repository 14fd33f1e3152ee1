// Stand-in for the game's server (not the real one): a small plain HTTP server on 127.0.0.1 that
// answers the SDK's config call from a config file and keeps the BI/RUM log uploads it receives.
// Every answer is made from the request and the config file; nothing is canned.
package standin.server;

import com.sun.net.httpserver.HttpContext;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import org.json.JSONObject;

public final class GameServer {

    public static final int DEFAULT_PORT = 18476;
    public static final String DEFAULT_CONFIG = "config.json";
    /** Text replaced by {@link #url()} everywhere in the config file. */
    public static final String SERVER_PLACEHOLDER = "${server}";
    /** "error" of the config call for an unknown game_id. */
    public static final int ERROR_UNKNOWN_GAME = 1100;

    private final HttpServer http;
    private final ExecutorService executor;
    private final PrintStream out; // null: quiet
    private final String configText;
    private final List<LogUpload> uploads = Collections.synchronizedList(new ArrayList<>());

    private GameServer(int port, Path configFile, PrintStream out) throws IOException {
        this.out = out;
        String text = Files.readString(configFile, StandardCharsets.UTF_8);
        new JSONObject(text); // a malformed file fails here, before the port is bound
        this.http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        this.executor = Executors.newCachedThreadPool();
        this.http.setExecutor(executor);
        this.configText = substitute(text, url()).toString();
        registerHandlers();
    }

    private void registerHandlers() {
        createContext("/api/config", this::handleConfig);
        createContext("/log/", this::handleLog);
        createContext("/payment/", new PaymentHandler(this));
        // Later handlers go here, one line each, in their own classes.
        createContext("/passport/", new PassportHandler(this));
    }

    /** Reads a config file, replacing every ${server} in its text by {@code serverUrl}. */
    public static JSONObject loadConfig(Path configFile, String serverUrl) throws IOException {
        return substitute(Files.readString(configFile, StandardCharsets.UTF_8), serverUrl);
    }

    private static JSONObject substitute(String configText, String serverUrl) {
        return new JSONObject(configText.replace(SERVER_PLACEHOLDER, serverUrl));
    }

    /** Binds 127.0.0.1:port (0 = any free port) and starts serving; quiet. */
    public static GameServer start(int port, Path configFile) throws IOException {
        return start(port, configFile, null);
    }

    /** As {@link #start(int, Path)}, printing each request line and log line to {@code out} (null = quiet). */
    public static GameServer start(int port, Path configFile, PrintStream out) throws IOException {
        GameServer server = new GameServer(port, configFile, out);
        server.http.start();
        return server;
    }

    /** Registers a handler; the exchange's request line is logged and an exception becomes a 500 reply. */
    public HttpContext createContext(String path, HttpHandler handler) {
        return http.createContext(path, ex -> {
            try {
                log(ex.getRequestMethod() + " " + ex.getRequestURI());
                handler.handle(ex);
            } catch (Exception e) {
                log("error in " + ex.getRequestURI() + ": " + e);
                if (out != null) {
                    e.printStackTrace(out);
                }
                try {
                    Http.text(ex, 500, String.valueOf(e));
                } catch (IOException | RuntimeException ignored) {
                    // the reply had already begun
                }
            } finally {
                ex.close();
            }
        });
    }

    /** "http://127.0.0.1:&lt;port&gt;". */
    public String url() {
        return "http://127.0.0.1:" + port();
    }

    public int port() {
        return http.getAddress().getPort();
    }

    public void stop() {
        http.stop(0);
        executor.shutdownNow();
    }

    /** The whole config file (with ${server} replaced), a fresh copy. */
    public JSONObject config() {
        return new JSONObject(configText);
    }

    /** The config set (the file's "config" entry), a fresh copy. */
    public JSONObject configSet() {
        return config().getJSONObject("config");
    }

    public String gameId() {
        return config().optString("game_id");
    }

    public String gameKey() {
        return config().optString("game_key");
    }

    /** The Play Store's own signing key: never in the config set or in ddCommon.json. */
    public String storeKey() {
        return config().optString("store_key");
    }

    /** Every log upload received so far, oldest first (a copy). */
    public List<LogUpload> uploads() {
        synchronized (uploads) {
            return new ArrayList<>(uploads);
        }
    }

    /**
     * The event lines of the uploads whose tag ends with {@code tagSuffixOrPath} (e.g. ".core")
     * or whose path equals or ends with it (e.g. "/log/rum"), oldest first.
     */
    public List<String> events(String tagSuffixOrPath) {
        List<String> lines = new ArrayList<>();
        for (LogUpload u : uploads()) {
            if ((u.tag() != null && u.tag().endsWith(tagSuffixOrPath)) || u.path().endsWith(tagSuffixOrPath)) {
                lines.addAll(u.lines());
            }
        }
        return lines;
    }

    public void clearUploads() {
        uploads.clear();
    }

    /** Prints a line when run as a program (or started with an output stream). */
    public void log(String line) {
        if (out != null) {
            synchronized (out) {
                out.println(line);
            }
        }
    }

    /** POST /api/config: game_id, version, environment, game_version, android_id, device. */
    private void handleConfig(HttpExchange ex) throws IOException {
        Map<String, String> p = Http.params(ex);
        JSONObject reply = new JSONObject();
        if (!gameId().equals(p.get("game_id"))) {
            reply.put("status", 0);
            reply.put("error", ERROR_UNKNOWN_GAME);
            Http.json(ex, 200, reply);
            return;
        }
        String version = p.getOrDefault("version", "");
        reply.put("status", 1);
        reply.put("ts", System.currentTimeMillis());
        if (version.equals("4.0") || version.equals("3.0")) {
            reply.put("config_set", Crypto.encrypt(configSet().toString(), gameKey()));
        } else {
            reply.put("config_set", configSet());
        }
        Http.json(ex, 200, reply);
    }

    /** POST /log/...?tag=&timestamp=&num=&signature=, one JSON event per body line. */
    private void handleLog(HttpExchange ex) throws IOException {
        Map<String, String> q = Http.query(ex);
        List<String> lines = new ArrayList<>();
        for (String line : Http.body(ex).split("\n")) {
            String l = line.strip();
            if (!l.isEmpty()) {
                lines.add(l);
            }
        }
        LogUpload upload = new LogUpload(ex.getRequestURI().getPath(), q.get("tag"), q.get("timestamp"),
                q.get("num"), q.get("signature"), lines);
        uploads.add(upload);
        for (String line : lines) {
            log("  [" + upload.tag() + "] " + line);
        }
        Http.json(ex, 200, new JSONObject().put("status", 1));
    }

    /** Args: [port (default 18476)] [config file (default config.json in the working dir)]. */
    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT;
        Path config = Path.of(args.length > 1 ? args[1] : DEFAULT_CONFIG);
        GameServer server = start(port, config, System.out);
        CountDownLatch stopped = new CountDownLatch(1);
        Runtime.getRuntime().addShutdownHook(new Thread(() -> {
            server.stop();
            stopped.countDown();
        }));
        System.out.println("stand-in game server on " + server.url() + " (config " + config.toAbsolutePath()
                + ", game_id " + server.gameId() + ")");
        stopped.await();
    }
}
