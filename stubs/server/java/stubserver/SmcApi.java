package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Device commands. A command set posted to /smc/v1/commands (a JSON object of msso-smc-* header names
 * and values) waits until the next 200 reply of the gateway on mag.insurer.example, which carries it as response
 * headers, with the reply address and creation time added. Devices post each command's result to /smc/v1/results;
 * the results are kept and listed by GET /smc/v1/results.
 */
public class SmcApi implements Api {
    static final String RESULTS_URL = CostEstimateApi.GATEWAY + "/smc/v1/results";

    private StubServer server;

    @Override
    public void register(StubServer server) {
        this.server = server;
        server.route(CostEstimateApi.HOST, "POST", "/smc/v1/commands", this::queue);
        server.route(CostEstimateApi.HOST, "POST", "/smc/v1/results", this::result);
        server.route(CostEstimateApi.HOST, "GET", "/smc/v1/results", this::results);
    }

    private Reply queue(Request req) {
        JsonObject set = req.json();
        Map<String, Object> headers = new LinkedHashMap<>();
        for (Map.Entry<String, JsonElement> e : set.entrySet()) {
            if (!e.getKey().startsWith("msso-")) {
                return Reply.json(400, "{\"error\":\"not a command header: " + e.getKey() + "\"}");
            }
            headers.put(e.getKey(), e.getValue().getAsString());
        }
        headers.putIfAbsent("msso-smc-ssg-resp", RESULTS_URL);
        headers.put("msso-smc-cmd-created", String.valueOf(System.currentTimeMillis()));
        List<Object> queue = server.store.list("smc-commands");
        queue.add(headers);
        return Reply.json(201, "{\"queued\":" + queue.size() + "}");
    }

    /** A device's result: the reply also carries the next command set waiting, if any. */
    private Reply result(Request req) {
        if (!CostEstimateApi.authorized(server, req)) {
            return Reply.json(401, "{\"error\":\"invalid_token\"}");
        }
        JsonObject posted = req.json();
        if (!posted.has("msso-smc-cmd") || !posted.has(posted.get("msso-smc-cmd").getAsString())) {
            return Reply.json(400, "{\"error\":\"no command result\"}");
        }
        server.store.list("smc-results").add(req.body);
        return attachCommands(server, Reply.json(200, "{\"stored\":true}"));
    }

    private Reply results(Request req) {
        JsonArray all = new JsonArray();
        List<Object> results = server.store.list("smc-results");
        synchronized (results) {
            for (Object result : results) {
                all.add(JsonParser.parseString((String) result));
            }
        }
        return Reply.json(200, all.toString());
    }

    /** Moves the oldest command set waiting into the reply's headers. */
    @SuppressWarnings("unchecked")
    static Reply attachCommands(StubServer server, Reply reply) {
        List<Object> queue = server.store.list("smc-commands");
        Map<String, Object> headers = null;
        synchronized (queue) {
            if (!queue.isEmpty()) {
                headers = (Map<String, Object>) queue.remove(0);
            }
        }
        if (headers != null) {
            for (Map.Entry<String, Object> h : headers.entrySet()) {
                reply.header(h.getKey(), (String) h.getValue());
            }
        }
        return reply;
    }
}
