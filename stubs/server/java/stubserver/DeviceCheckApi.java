package stubserver;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.zip.GZIPInputStream;

/**
 * The device-check service (NonDbConstants.InAuth.getInAuthUrl()). The SDK posts multipart field "payload": a gzip'd
 * JSON message of type config_request (registration: the device's checks; answered with the root and malware
 * signatures), request (flags LOG_CONFIG 1, MW_SIG 2, ROOT_SIG 4: answered with those lists) or log_payload (the
 * collected logs, kept in store list "device_logs"). Answers are opaque objects {"deviceType", "message": base64 JSON}.
 */
public final class DeviceCheckApi implements Api {

    @Override
    public void register(StubServer server) {
        server.route("device-check.example", "POST", "/api/v1/registrations", req -> {
            byte[] payload = part(req, "payload");
            if (payload == null) {
                return Reply.text(400, "no payload");
            }
            JsonObject message;
            try (GZIPInputStream in = new GZIPInputStream(new ByteArrayInputStream(payload))) {
                message = JsonParser.parseString(new String(in.readAllBytes(), StandardCharsets.UTF_8)).getAsJsonObject();
            } catch (IOException | RuntimeException e) {
                return Reply.text(400, "payload is not a gzip'd JSON object");
            }
            JsonObject lists = StubServer.data("device_check.json").getAsJsonObject();
            JsonObject answer = new JsonObject();
            String type = message.has("type") ? message.get("type").getAsString() : "";
            if (type.equals("config_request")) {
                server.store.list("device_registrations").add(message.get("metadata").toString());
                answer.add("root", lists.get("root"));
                answer.add("malware", lists.get("malware"));
            } else if (type.equals("request")) {
                int flags = message.get("flags").getAsInt();
                if ((flags & 1) != 0) {
                    answer.add("log_config", lists.get("log_config"));
                }
                if ((flags & 2) != 0) {
                    answer.add("malware", lists.get("malware"));
                }
                if ((flags & 4) != 0) {
                    answer.add("root", lists.get("root"));
                }
            } else if (type.equals("log_payload") && message.get("payload").isJsonObject()) {
                JsonObject logs = message.getAsJsonObject("payload");
                server.store.list("device_logs").add(logs.toString());
                JsonElement metadata = logs.get("metadata");
                answer.add("transaction_id", metadata != null && metadata.isJsonObject()
                        ? metadata.getAsJsonObject().get("transaction_id") : null);
                answer.addProperty("received", logs.has("objs") ? logs.getAsJsonArray("objs").size() : 0);
            } else {
                return Reply.text(400, "unknown message type '" + type + "'");
            }
            JsonObject opaque = new JsonObject();
            opaque.addProperty("deviceType", "android");
            opaque.addProperty("message", Base64.getEncoder().encodeToString(answer.toString().getBytes(StandardCharsets.UTF_8)));
            return Reply.json(200, opaque.toString());
        });
    }

    /** The bytes of the named part of a multipart/form-data body, or null. */
    static byte[] part(Request req, String name) {
        String type = req.header("Content-Type");
        int at = type == null ? -1 : type.indexOf("boundary=");
        if (at < 0) {
            return null;
        }
        String boundary = "--" + type.substring(at + "boundary=".length()).replace("\"", "").split(";")[0].trim();
        String body = new String(req.bytes, StandardCharsets.ISO_8859_1);
        for (String section : body.split(java.util.regex.Pattern.quote(boundary))) {
            int headersEnd = section.indexOf("\r\n\r\n");
            if (headersEnd < 0 || !section.substring(0, headersEnd).contains("name=\"" + name + "\"")) {
                continue;
            }
            String content = section.substring(headersEnd + 4);
            if (content.endsWith("\r\n")) {
                content = content.substring(0, content.length() - 2);
            }
            return content.getBytes(StandardCharsets.ISO_8859_1);
        }
        return null;
    }
}
