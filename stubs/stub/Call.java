// Stand-in for the store server (tests and the start only): one request and its reply.
package stub;

import com.sun.net.httpserver.HttpExchange;

import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

final class Call {
    final String method;
    final String path;
    final Map<String, String> query = new LinkedHashMap<>();
    final JSONObject body;
    final Accounts.User user;
    private final HttpExchange exchange;
    boolean replied;

    Call(HttpExchange exchange, byte[] bytes, Accounts accounts) {
        this.exchange = exchange;
        method = exchange.getRequestMethod();
        path = exchange.getRequestURI().getRawPath();
        String rawQuery = exchange.getRequestURI().getRawQuery();
        if (rawQuery != null) {
            for (String pair : rawQuery.split("&")) {
                int eq = pair.indexOf('=');
                String key = decode(eq < 0 ? pair : pair.substring(0, eq));
                query.putIfAbsent(key, eq < 0 ? "" : decode(pair.substring(eq + 1)));
            }
        }
        JSONObject parsed = null;
        try { if (bytes.length > 0) parsed = new JSONObject(new String(bytes, StandardCharsets.UTF_8)); }
        catch (Exception ignored) { }
        body = parsed;
        user = accounts.session(header("Cookie"));
    }

    private static String decode(String s) {
        return URLDecoder.decode(s, StandardCharsets.UTF_8);
    }

    String header(String name) {
        return exchange.getRequestHeaders().getFirst(name);
    }

    boolean get(String p) {
        return "GET".equals(method) && path.equals(p);
    }

    boolean post(String p) {
        return "POST".equals(method) && path.equals(p);
    }

    void cookie(String value) {
        exchange.getResponseHeaders().add("Set-Cookie", value);
    }

    void reply(int status, JSONObject json) throws IOException {
        replyBytes(status, "application/json; charset=utf-8", json.toString().getBytes(StandardCharsets.UTF_8));
    }

    void error(int status, String code, String message) throws Exception {
        reply(status, new JSONObject().put("error", message).put("code", code));
    }

    void replyBytes(int status, String contentType, byte[] bytes) throws IOException {
        replied = true;
        exchange.getResponseHeaders().set("Content-Type", contentType);
        exchange.getResponseHeaders().set("Cache-Control", "no-store");
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) { out.write(bytes); }
    }
}
