package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.math.BigInteger;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Document sync of the "my" store (MyTalriliaCore's URLs on www.carebook.example): the family's document list with
 * each document's etag, and each member's documents to read and to write. A document is a JSON object of items by
 * key; each item carries the server's "_etag". A write merges the sent items: a stale or missing etag on an item the
 * server already has is a conflict (409, the item gets "_errors" and "_latest"), an item with a text over
 * MAX_TEXT characters is refused (422, "_errors"), an item marked "_deleted" is removed; the other items are stored
 * with new etags. Every call needs a signed-in session: a cookie whose value is a key of the store's "sessions" map
 * (value: a map with "member_id" and "family_id", as AuthApi's sign-in keeps it), else 401. The family's members are
 * AuthApi's, each with a "my-profile" document. Data set: data/my_documents.json (documents by member id).
 */
public class MyDocumentsApi implements Api {

    static final String HOST = "www.carebook.example";
    static final int MAX_TEXT = 1000;
    private static final AtomicLong VERSION = new AtomicLong();

    @Override
    public void register(StubServer server) {
        server.route(HOST, "GET", "/families/([^/]+)/documents\\.json", req -> {
            Map<String, Object> session = session(server, req);
            if (session == null || !req.matcher.group(1).equals(session.get("family_id"))) {
                return unauthorized();
            }
            JsonArray members = new JsonArray();
            for (String memberId : familyMembers(server, req.matcher.group(1), (String) session.get("member_id"))) {
                // the service holds a member's profile from the moment the member exists
                documents(server).putIfAbsent(memberId + "/my-profile",
                        "{\"my-profile\":{\"percent_complete\":0,\"_etag\":\"" + md5(memberId + "/my-profile") + "\"}}");
                JsonArray docs = new JsonArray();
                for (Map.Entry<String, Object> doc : documents(server).entrySet()) {
                    if (doc.getKey().startsWith(memberId + "/")) {
                        JsonObject d = new JsonObject();
                        d.addProperty("name", doc.getKey().substring(memberId.length() + 1));
                        d.addProperty("_etag", md5((String) doc.getValue()));
                        docs.add(d);
                    }
                }
                JsonObject member = new JsonObject();
                member.addProperty("id", memberId);
                member.add("documents", docs);
                members.add(member);
            }
            JsonObject reply = new JsonObject();
            reply.add("family_members", members);
            return Reply.json(200, reply.toString());
        });

        server.route(HOST, "GET", "/family_members/([^/]+)/documents/(.+)\\.json", req -> {
            if (session(server, req) == null) {
                return unauthorized();
            }
            String content = (String) documents(server).get(key(req));
            return content == null ? Reply.json(404, "{\"error\":\"not found\"}") : Reply.json(200, content);
        });

        server.route(HOST, "PUT", "/family_members/([^/]+)/documents/(.+)\\.json", req -> {
            if (session(server, req) == null || req.header("X-CSRF-Token") == null) {
                return unauthorized();
            }
            return put(server, key(req), req.json());
        });
    }

    private static synchronized Reply put(StubServer server, String key, JsonObject sent) {
        Map<String, Object> documents = documents(server);
        String old = (String) documents.get(key);
        JsonObject stored = old == null ? new JsonObject() : JsonParser.parseString(old).getAsJsonObject();
        JsonObject refused = new JsonObject();
        boolean conflict = false;
        for (Map.Entry<String, JsonElement> e : sent.entrySet()) {
            JsonObject item = e.getValue().getAsJsonObject();
            JsonObject current = stored.has(e.getKey()) ? stored.getAsJsonObject(e.getKey()) : null;
            String sentEtag = item.has("_etag") ? item.get("_etag").getAsString() : null;
            String currentEtag = current == null ? null : current.get("_etag").getAsString();
            if (current != null && !currentEtag.equals(sentEtag)) {
                JsonObject bad = item.deepCopy();
                bad.add("_errors", errors("_etag", "is stale"));
                bad.add("_latest", current);
                refused.add(e.getKey(), bad);
                conflict = true;
                continue;
            }
            String tooLong = tooLong(item);
            if (tooLong != null) {
                JsonObject bad = item.deepCopy();
                bad.add("_errors", errors(tooLong, "is too long (maximum is " + MAX_TEXT + " characters)"));
                refused.add(e.getKey(), bad);
                continue;
            }
            if (item.has("_deleted") && item.get("_deleted").getAsBoolean()) {
                stored.remove(e.getKey());
            } else if (!item.equals(current)) {
                JsonObject saved = item.deepCopy();
                saved.addProperty("_etag", md5(e.getKey() + saved + VERSION.incrementAndGet()));
                stored.add(e.getKey(), saved);
            }
        }
        documents.put(key, stored.toString());
        if (refused.size() == 0) {
            return Reply.json(200, stored.toString());
        }
        JsonObject reply = stored.deepCopy();
        for (Map.Entry<String, JsonElement> e : refused.entrySet()) {
            reply.add(e.getKey(), e.getValue());
        }
        return Reply.json(conflict ? 409 : 422, reply.toString());
    }

    private static String tooLong(JsonObject item) {
        for (Map.Entry<String, JsonElement> field : item.entrySet()) {
            JsonElement v = field.getValue();
            if (v.isJsonPrimitive() && v.getAsJsonPrimitive().isString() && v.getAsString().length() > MAX_TEXT) {
                return field.getKey();
            }
        }
        return null;
    }

    private static JsonObject errors(String field, String message) {
        JsonArray messages = new JsonArray();
        messages.add(message);
        JsonObject errors = new JsonObject();
        errors.add(field, messages);
        return errors;
    }

    private static Reply unauthorized() {
        return Reply.json(401, "{\"error\":\"You need to sign in or sign up before continuing.\"}");
    }

    /** The session the request's cookies name, or null. */
    @SuppressWarnings("unchecked")
    private static Map<String, Object> session(StubServer server, Request req) {
        String cookies = req.header("Cookie");
        if (cookies == null) {
            return null;
        }
        Map<String, Object> sessions = server.store.map("sessions");
        for (String cookie : cookies.split(";")) {
            int eq = cookie.indexOf('=');
            Object session = eq < 0 ? null : sessions.get(cookie.substring(eq + 1).trim());
            if (session != null) {
                return (Map<String, Object>) session;
            }
        }
        return null;
    }

    /** The family's members as the accounts server keeps them (AuthApi), the signed-in member among them. */
    private static List<String> familyMembers(StubServer server, String familyId, String memberId) {
        List<String> ids = new ArrayList<>();
        for (Map<String, Object> member : AuthApi.members(server, familyId)) {
            ids.add(String.valueOf(member.get("id")));
        }
        if (!ids.contains(memberId)) {
            ids.add(0, memberId);
        }
        return ids;
    }

    /** member id + "/" + document name -> content; filled from the data set on first use. */
    static synchronized Map<String, Object> documents(StubServer server) {
        Map<String, Object> documents = server.store.map("my_documents");
        if (documents.isEmpty()) {
            try {
                JsonObject data = StubServer.data("my_documents.json").getAsJsonObject().getAsJsonObject("documents");
                for (Map.Entry<String, JsonElement> member : data.entrySet()) {
                    for (Map.Entry<String, JsonElement> doc : member.getValue().getAsJsonObject().entrySet()) {
                        documents.put(member.getKey() + "/" + doc.getKey(), doc.getValue().toString());
                    }
                }
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }
        return documents;
    }

    private static String key(Request req) {
        return req.matcher.group(1) + "/" + URLDecoder.decode(req.matcher.group(2), StandardCharsets.UTF_8);
    }

    static String md5(String text) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
            return String.format("%032x", new BigInteger(1, digest));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
