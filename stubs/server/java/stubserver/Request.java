package stubserver;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.Headers;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;

/** One request as a route sees it. */
public final class Request {
    public final String method;
    /** Host the client named (Host header, without port). */
    public final String host;
    /** Path without the query string. */
    public final String path;
    /** The route's path regex matched against path: its groups are the path parameters. */
    public final Matcher matcher;
    /** Raw query string (may be null). */
    public final String rawQuery;
    public final byte[] bytes;
    /** The body as UTF-8 text. */
    public final String body;
    private final Headers headers;

    Request(String method, String host, String path, Matcher matcher, String rawQuery, Headers headers, byte[] bytes) {
        this.method = method;
        this.host = host;
        this.path = path;
        this.matcher = matcher;
        this.rawQuery = rawQuery;
        this.headers = headers;
        this.bytes = bytes;
        this.body = new String(bytes, StandardCharsets.UTF_8);
    }

    /** First value of a query parameter (URL-decoded), or null. */
    public String query(String name) {
        return param(rawQuery, name);
    }

    /** First value of an application/x-www-form-urlencoded body field, or null. */
    public String form(String name) {
        return param(body, name);
    }

    /** First value of a request header, or null. */
    public String header(String name) {
        return headers.getFirst(name);
    }

    /** The body parsed as a JSON object. */
    public JsonObject json() {
        return JsonParser.parseString(body).getAsJsonObject();
    }

    private static String param(String encoded, String name) {
        if (encoded == null || encoded.isEmpty()) {
            return null;
        }
        for (String pair : encoded.split("&")) {
            int eq = pair.indexOf('=');
            String key = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
            if (key.equals(name)) {
                return eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8);
            }
        }
        return null;
    }
}
