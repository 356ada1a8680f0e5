/*
 * Clickstream uploads are flattened into "installation|activity|timestamp" strings in the store's
 * "clickstream" list, and only the log ids are echoed back. Both medication routes reread
 * core_medications.json on every call through changes(), which keeps the entries whose time field
 * is after the given seconds and sorts them ascending. The updates route then returns page p of
 * size n as indices (p-1)*n up to p*n, so page 2 of 25 gives items 25 to 49.
 */
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.zip.GZIPOutputStream;

/**
 * Data layer: the clickstream logger at tracker.example and the medication content
 * update service (counts of changes since a time, and the changed medications page by page,
 * gzipped) from stubs/server/data/core_medications.json.
 */
public class CoreApi implements Api {

    static final String MEDS_HOST = "www.carehub.example";

    @Override
    public void register(StubServer server) {
        // Clickstream upload: form field "data" holds {installation_id, device_id, user_device,
        // form_factor, logs:[{id, timestamp, launch_timestamp, activity}]}; the reply lists the ids
        // of the logs stored.
        server.route("tracker.example", "POST", "/clickstream-logger\\.php", req -> {
            String data = req.form("data");
            if (data == null) {
                return Reply.text(400, "missing data");
            }
            JsonObject upload;
            try {
                upload = JsonParser.parseString(data).getAsJsonObject();
            } catch (RuntimeException e) {
                return Reply.text(400, "data is not a JSON object");
            }
            if (!upload.has("installation_id") || !upload.has("logs") || !upload.get("logs").isJsonArray()) {
                return Reply.text(422, "installation_id and logs are required");
            }
            List<Object> stored = server.store.list("clickstream");
            JsonArray ids = new JsonArray();
            for (JsonElement e : upload.getAsJsonArray("logs")) {
                JsonObject log = e.getAsJsonObject();
                stored.add(upload.get("installation_id").getAsString() + "|" + log.get("activity").getAsString()
                        + "|" + log.get("timestamp").getAsString());
                ids.add(log.get("id").getAsLong());
            }
            return Reply.json(200, ids.toString());
        });

        // How many medications were deleted / updated since a time (seconds): a plain number.
        server.route(MEDS_HOST, "GET", "/api/v1/medications/updates_count\\.json", req -> {
            String deletedSince = req.query("last_deleted_since");
            String updatedSince = req.query("last_updated_since");
            if (deletedSince != null) {
                return Reply.text(200, String.valueOf(changes("deletions", "deleted_at", seconds(deletedSince)).size()));
            } else if (updatedSince != null) {
                return Reply.text(200, String.valueOf(changes("updates", "updated_at", seconds(updatedSince)).size()));
            }
            return Reply.text(400, "last_deleted_since or last_updated_since is required");
        });

        // The changed medications since a time, one page of [{"medication":{...}}], gzipped when asked.
        server.route(MEDS_HOST, "GET", "/api/v1/medications/updates\\.json", req -> {
            JsonArray changes;
            if (req.query("last_deleted_since") != null) {
                changes = changes("deletions", "deleted_at", seconds(req.query("last_deleted_since")));
            } else if (req.query("last_updated_since") != null) {
                changes = changes("updates", "updated_at", seconds(req.query("last_updated_since")));
            } else {
                return Reply.text(400, "last_deleted_since or last_updated_since is required");
            }
            int page = req.query("page") == null ? 1 : Integer.parseInt(req.query("page"));
            int perPage = req.query("per_page") == null ? 25 : Integer.parseInt(req.query("per_page"));
            JsonArray pageItems = new JsonArray();
            for (int i = (page - 1) * perPage; i < Math.min(changes.size(), page * perPage); i++) {
                JsonObject item = new JsonObject();
                item.add("medication", changes.get(i).getAsJsonObject().get("medication"));
                pageItems.add(item);
            }
            byte[] body = pageItems.toString().getBytes(StandardCharsets.UTF_8);
            if (!"true".equals(req.query("gzip"))) {
                return Reply.json(200, pageItems.toString());
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            try (GZIPOutputStream gz = new GZIPOutputStream(out)) {
                gz.write(body);
            }
            return Reply.bytes(200, "application/x-gzip", out.toByteArray());
        });
    }

    private static double seconds(String text) {
        return Double.parseDouble(text);
    }

    /** The entries of the data set's list whose time field is later than since, oldest first. */
    private static JsonArray changes(String list, String timeField, double since) throws Exception {
        JsonArray all = StubServer.data("core_medications.json").getAsJsonObject().getAsJsonArray(list);
        JsonArray result = new JsonArray();
        for (JsonElement e : all) {
            if (e.getAsJsonObject().get(timeField).getAsDouble() > since) {
                result.add(e);
            }
        }
        List<JsonElement> sorted = result.asList();
        sorted.sort((a, b) -> Double.compare(a.getAsJsonObject().get(timeField).getAsDouble(),
                b.getAsJsonObject().get(timeField).getAsDouble()));
        return result;
    }
}
