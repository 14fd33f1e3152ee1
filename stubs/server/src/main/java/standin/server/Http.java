// Stand-in for the game's server (not the real one): small helpers shared by its handlers
// (request parameters and body, JSON and text replies).
package standin.server;

import com.sun.net.httpserver.HttpExchange;
import java.io.IOException;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.WeakHashMap;
import org.json.JSONObject;

public final class Http {

    // Bodies already read, per exchange. (HttpExchange attributes can't hold them: the JDK keeps
    // those on the shared HttpContext, not on the exchange.)
    private static final Map<HttpExchange, String> BODIES = Collections.synchronizedMap(new WeakHashMap<>());

    private Http() {
    }

    /** The request body as UTF-8 text (read once, then kept for this exchange). */
    public static String body(HttpExchange ex) throws IOException {
        String kept = BODIES.get(ex);
        if (kept == null) {
            kept = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            BODIES.put(ex, kept);
        }
        return kept;
    }

    /** The query string's parameters (URL-decoded); the body is not read. */
    public static Map<String, String> query(HttpExchange ex) {
        return decode(ex.getRequestURI().getRawQuery());
    }

    /**
     * Form parameters from the query string and, for an application/x-www-form-urlencoded
     * request, from the body (URL-decoded and merged; a body value wins over a query value).
     */
    public static Map<String, String> params(HttpExchange ex) throws IOException {
        Map<String, String> params = query(ex);
        String type = ex.getRequestHeaders().getFirst("Content-Type");
        if (type != null && type.toLowerCase().startsWith("application/x-www-form-urlencoded")) {
            params.putAll(decode(body(ex)));
        }
        return params;
    }

    /** Decodes "a=1&b=2" (null or empty gives an empty map). */
    public static Map<String, String> decode(String form) {
        Map<String, String> out = new LinkedHashMap<>();
        if (form == null || form.isEmpty()) {
            return out;
        }
        for (String pair : form.split("&")) {
            if (pair.isEmpty()) {
                continue;
            }
            int eq = pair.indexOf('=');
            String name = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            out.put(URLDecoder.decode(name, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
        return out;
    }

    /** Replies with a JSON object. */
    public static void json(HttpExchange ex, int status, JSONObject body) throws IOException {
        reply(ex, status, "application/json; charset=utf-8", body.toString());
    }

    /** Replies with plain text. */
    public static void text(HttpExchange ex, int status, String body) throws IOException {
        reply(ex, status, "text/plain; charset=utf-8", body);
    }

    /** Replies with the given content type and UTF-8 text, then closes the exchange. */
    public static void reply(HttpExchange ex, int status, String contentType, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", contentType);
        ex.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }
}
