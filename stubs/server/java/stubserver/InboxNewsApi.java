/*
 * Registers HTTP routes on a StubServer for two hosts and answers them with JSON built from the
 * data set and from mutable state kept in server.store. Every inbox route except the carrier flag
 * first turns the path's member into a direct address through the session cookie and a
 * family-membership check. Messages are seeded into a shared list on first use, and each message
 * map carries read_by and deleted_by lists that are changed under that message's own lock. News
 * routes look up a device map in news_devices. Only the devices POST creates one, and the map is
 * locked while its preferences or saved ids are read or changed.
 */
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Clinical inbox (TalriliaConnectCore on www.carebook.example) and news alerts (NewsAlertsManager on api.example).
 * Inbox: a member's mailbox is the messages to or from the member's direct address, newest first, paged by last_id;
 * reading marks a message read, a delete hides it for that member, a sent message is stored and shows in the
 * sender's and the recipients' lists; summary counts, address book, carrier flag. Every member path needs AuthApi's
 * session cookie for that member's family (else 401). News: a device registers its installation id with a 40-hex
 * security token; articles (data set) filtered by the device's preferred categories (none chosen: all) and
 * last_updated_since, paged; saved articles per device. Data set: data/inbox_news.json.
 */
public class InboxNewsApi implements Api {

    static final String INBOX = AuthApi.HOST;
    static final String NEWS = "api.example";
    static final int MESSAGES_PER_PAGE = 10;

    @Override
    public void register(StubServer server) {
        String member = "/family_members/(\\d+)";
        server.route(INBOX, "GET", member + "/messages\\.json", req -> {
            String address = address(server, req);
            if (address == null) {
                return unauthorized();
            }
            int lastId = req.query("last_id") == null ? 0 : Integer.parseInt(req.query("last_id"));
            boolean newer = "new".equals(req.query("direction"));
            List<Map<String, Object>> page = new ArrayList<>();
            int remaining = 0;
            for (Map<String, Object> message : mailbox(server, address)) {
                int id = (Integer) message.get("id");
                if (lastId > 0 && (newer ? id <= lastId : id >= lastId)) {
                    continue;
                }
                if (page.size() < MESSAGES_PER_PAGE) {
                    page.add(message);
                } else {
                    remaining++;
                }
            }
            JsonArray messages = new JsonArray();
            for (Map<String, Object> message : page) {
                messages.add(messageJson(message, address));
            }
            JsonObject pagination = new JsonObject();
            pagination.addProperty("remaining_messages", remaining);
            pagination.addProperty("total_unread", unread(server, address));
            JsonObject reply = new JsonObject();
            reply.add("messages", messages);
            reply.add("pagination", pagination);
            return Reply.json(200, reply.toString());
        });
        server.route(INBOX, "GET", member + "/messages/summary\\.json", req -> {
            String address = address(server, req);
            if (address == null) {
                return unauthorized();
            }
            JsonObject summary = new JsonObject();
            summary.addProperty("total_unread", unread(server, address));
            summary.addProperty("total_entries", mailbox(server, address).size());
            JsonObject reply = new JsonObject();
            reply.add("summary", summary);
            return Reply.json(200, reply.toString());
        });
        server.route(INBOX, "GET", member + "/messages/(\\d+)\\.json", req -> {
            String address = address(server, req);
            Map<String, Object> message = address == null ? null : find(server, address, req.matcher.group(2));
            if (message == null) {
                return address == null ? unauthorized() : Reply.json(404, "{\"error\":\"Message not found.\"}");
            }
            synchronized (message) {
                readBy(message).add(address);
            }
            return Reply.json(200, messageJson(message, address).toString());
        });
        server.route(INBOX, "DELETE", member + "/messages/(\\d+)\\.json", req -> {
            String address = address(server, req);
            Map<String, Object> message = address == null ? null : find(server, address, req.matcher.group(2));
            if (message == null) {
                return address == null ? unauthorized() : Reply.json(404, "{\"error\":\"Message not found.\"}");
            }
            synchronized (message) {
                deletedBy(message).add(address);
            }
            return Reply.json(200, "{}");
        });
        server.route(INBOX, "POST", member + "/messages\\.json", req -> {
            String address = address(server, req);
            if (address == null) {
                return unauthorized();
            }
            JsonObject sent = req.body.trim().startsWith("{") ? req.json().getAsJsonObject("message") : null;
            List<String> to = new ArrayList<>();
            if (sent != null && sent.has("to")) {
                for (JsonElement e : sent.getAsJsonArray("to")) {
                    if (!e.isJsonNull() && e.getAsString().matches("[^@\\s<>]+@[^@\\s<>]+")) {
                        to.add(e.getAsString());
                    }
                }
            }
            if (to.isEmpty()) {
                return Reply.json(422, "{\"errors\":{\"to\":[\"needs a direct address\"]}}");
            }
            Map<String, Object> message = new HashMap<>();
            message.put("from", address);
            message.put("to", to);
            message.put("subject", text(sent, "subject"));
            JsonObject body = sent.has("body") && sent.get("body").isJsonObject() ? sent.getAsJsonObject("body") : null;
            message.put("text", body == null ? "" : text(body, "text/plain"));
            message.put("date", new java.text.SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ").format(new java.util.Date()));
            List<String> attachments = new ArrayList<>();
            if (sent.has("attachments")) {
                for (JsonElement e : sent.getAsJsonArray("attachments")) {
                    attachments.add(e.getAsString());
                }
            }
            message.put("attachments", attachments);
            List<Object> read = new ArrayList<>();
            read.add(address);
            message.put("read_by", read);
            message.put("deleted_by", new ArrayList<Object>());
            add(server, message);
            return Reply.json(201, messageJson(message, address).toString());
        });
        server.route(INBOX, "GET", member + "/direct_address\\.json", req -> {
            String address = address(server, req);
            return address == null ? unauthorized() : Reply.json(200, "{\"direct_address\":\"" + address + "\"}");
        });
        server.route(INBOX, "GET", member + "/address_book/direct_addresses", req -> {
            String address = address(server, req);
            if (address == null) {
                return unauthorized();
            }
            JsonArray book = new JsonArray();
            JsonObject data = data();
            JsonArray entries = data.getAsJsonObject("address_book").getAsJsonArray(req.matcher.group(1));
            if (entries != null) {
                for (JsonElement entry : entries) {
                    for (JsonElement known : data.getAsJsonArray("direct_addresses")) {
                        if (known.getAsJsonObject().get("direct_address").getAsString().equals(entry.getAsString())) {
                            book.add(known);
                        }
                    }
                }
            }
            JsonObject reply = new JsonObject();
            reply.add("direct_addresses", book);
            return Reply.json(200, reply.toString());
        });
        server.route(INBOX, "GET", "/carriers/(\\d+)/flag", req -> {
            boolean enabled = false;
            for (JsonElement carrier : data().getAsJsonArray("carriers")) {
                if (carrier.getAsJsonObject().get("id").getAsString().equals(req.matcher.group(1))) {
                    enabled = carrier.getAsJsonObject().get("enabled").getAsBoolean();
                }
            }
            return Reply.json(200, "{\"enabled\":" + enabled + "}");
        });

        server.route(NEWS, "POST", "/devices\\.json", req -> {
            JsonObject json = req.body.trim().startsWith("{") ? req.json() : new JsonObject();
            String id = json.has("device") ? text(json.getAsJsonObject("device"), "installation_id") : "";
            if (!validToken(text(json, "security_token"))) {
                return Reply.json(401, "{\"error\":\"Invalid security token.\"}");
            }
            if (id.isEmpty()) {
                return Reply.json(422, "{\"errors\":{\"installation_id\":[\"can't be blank\"]}}");
            }
            device(server, id, true);
            return Reply.json(200, "{\"device\":{\"installation_id\":\"" + id + "\"}}");
        });
        server.route(NEWS, "GET", "/api/v1/(preferred|saved)_articles\\.json", req -> {
            Map<String, Object> device = device(server, req.query("installation_id"), false);
            if (device == null || !validToken(req.query("security_token"))) {
                return unauthorized();
            }
            boolean savedOnly = "saved".equals(req.matcher.group(1));
            double since = req.query("last_updated_since") == null ? 0 : Double.parseDouble(req.query("last_updated_since"));
            int page = req.query("page") == null ? 1 : Integer.parseInt(req.query("page"));
            int perPage = req.query("per_page") == null ? 25 : Integer.parseInt(req.query("per_page"));
            List<JsonObject> matching = new ArrayList<>();
            synchronized (device) {
                List<?> preferences = (List<?>) device.get("preferences");
                List<?> saved = (List<?>) device.get("saved");
                for (JsonElement e : data().getAsJsonArray("articles")) {
                    JsonObject article = e.getAsJsonObject().deepCopy();
                    int id = article.get("id").getAsInt();
                    if ((savedOnly && !saved.contains(id))
                            || (!savedOnly && !preferences.isEmpty() && !preferences.contains(article.get("article_category_id").getAsInt()))
                            || article.get("last_updated_at").getAsDouble() <= since) {
                        continue;
                    }
                    article.addProperty("saved", saved.contains(id));
                    article.addProperty("created_at", article.get("date").getAsString());
                    article.addProperty("updated_at", article.get("date").getAsString());
                    article.addProperty("deleted_at", "");
                    article.addProperty("last_deleted_at", "");
                    matching.add(article);
                }
            }
            JsonArray articles = new JsonArray();
            for (int i = (page - 1) * perPage; i >= 0 && i < matching.size() && i < page * perPage; i++) {
                articles.add(matching.get(i));
            }
            JsonObject reply = new JsonObject();
            reply.add("articles", articles);
            reply.addProperty("num_articles", matching.size());
            return Reply.json(200, reply.toString());
        });
        server.route(NEWS, "GET", "/api/v1/preferred_articles/(\\d+)\\.json", req -> {
            JsonObject article = article(req.matcher.group(1));
            return article == null ? Reply.json(404, "{\"error\":\"Article not found.\"}") : Reply.json(200, article.toString());
        });
        server.route(NEWS, "POST", "/api/v1/saved_articles\\.json", req -> {
            Map<String, Object> device = device(server, req.query("installation_id"), false);
            if (device == null || !validToken(req.query("security_token"))) {
                return unauthorized();
            }
            JsonObject article = req.query("article_id") == null ? null : article(req.query("article_id"));
            if (article == null) {
                return Reply.json(404, "{\"error\":\"Article not found.\"}");
            }
            synchronized (device) {
                @SuppressWarnings("unchecked")
                List<Object> saved = (List<Object>) device.get("saved");
                if (!saved.contains(article.get("id").getAsInt())) {
                    saved.add(article.get("id").getAsInt());
                }
            }
            return Reply.json(200, "{\"saved_article\":{\"article_id\":" + article.get("id") + "}}");
        });
        server.route(NEWS, "DELETE", "/api/v1/saved_articles/(\\d+)\\.json", req -> {
            Map<String, Object> device = device(server, req.query("installation_id"), false);
            if (device == null || !validToken(req.query("security_token"))) {
                return unauthorized();
            }
            synchronized (device) {
                if (!((List<?>) device.get("saved")).remove((Object) Integer.valueOf(req.matcher.group(1)))) {
                    return Reply.json(404, "{\"error\":\"Article not saved.\"}");
                }
            }
            return Reply.json(200, "{}");
        });
        server.route(NEWS, "GET", "/api/v1/preferences/([^/]+)\\.json", req -> {
            Map<String, Object> device = device(server, req.matcher.group(1), false);
            if (device == null || !validToken(req.query("security_token"))) {
                return unauthorized();
            }
            JsonArray categories = new JsonArray();
            synchronized (device) {
                for (Object id : (List<?>) device.get("preferences")) {
                    JsonObject category = new JsonObject();
                    category.addProperty("id", (Integer) id);
                    categories.add(category);
                }
            }
            JsonObject reply = new JsonObject();
            reply.add("article_categories", categories);
            return Reply.json(200, reply.toString());
        });
        server.route(NEWS, "PUT", "/api/v1/preferences/([^/]+)\\.json", req -> {
            Map<String, Object> device = device(server, req.matcher.group(1), false);
            JsonObject json = req.body.trim().startsWith("{") ? req.json() : new JsonObject();
            if (device == null || !validToken(text(json, "security_token"))) {
                return unauthorized();
            }
            String ids = json.has("preference") ? text(json.getAsJsonObject("preference"), "article_category_ids") : "";
            List<Object> preferences = new ArrayList<>();
            for (String id : ids.split(",")) {
                if (id.trim().isEmpty()) {
                    continue;
                }
                if (!id.trim().matches("[1-8]")) {
                    return Reply.json(422, "{\"errors\":{\"article_category_ids\":[\"unknown category " + id.trim() + "\"]}}");
                }
                preferences.add(Integer.parseInt(id.trim()));
            }
            synchronized (device) {
                device.put("preferences", preferences);
            }
            return Reply.json(200, "{\"preference\":{\"article_category_ids\":\"" + ids + "\"}}");
        });
    }

    // ---- inbox

    /** The direct address of the path's member when the session's family holds that member, else null. */
    private static String address(StubServer server, Request req) {
        String memberId = req.matcher.group(1);
        Map<String, Object> session = session(server, req);
        if (session == null) {
            return null;
        }
        boolean inFamily = memberId.equals(session.get("member_id"));
        for (Map<String, Object> m : AuthApi.members(server, (String) session.get("family_id"))) {
            inFamily |= memberId.equals(m.get("id"));
        }
        if (!inFamily) {
            return null;
        }
        for (JsonElement known : data().getAsJsonArray("direct_addresses")) {
            JsonElement id = known.getAsJsonObject().get("family_member_id");
            if (!id.isJsonNull() && id.getAsString().equals(memberId)) {
                return known.getAsJsonObject().get("direct_address").getAsString();
            }
        }
        return "member" + memberId + "@direct.carebook.example";
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> session(StubServer server, Request req) {
        String cookies = req.header("Cookie");
        if (cookies == null) {
            return null;
        }
        for (String cookie : cookies.split(";")) {
            String[] pair = cookie.trim().split("=", 2);
            if (pair.length == 2 && pair[0].equals(AuthApi.COOKIE)) {
                return (Map<String, Object>) server.store.map("sessions").get(pair[1]);
            }
        }
        return null;
    }

    /** All messages, the data set's first; ids count up from 1. */
    private static List<Object> messages(StubServer server) {
        List<Object> messages = server.store.list("inbox_messages");
        synchronized (messages) {
            if (messages.isEmpty()) {
                for (JsonElement e : data().getAsJsonArray("messages")) {
                    JsonObject json = e.getAsJsonObject();
                    Map<String, Object> message = new HashMap<>();
                    for (String name : new String[] {"from", "subject", "text", "date"}) {
                        message.put(name, json.get(name).getAsString());
                    }
                    for (String name : new String[] {"to", "attachments"}) {
                        List<String> values = new ArrayList<>();
                        if (json.has(name)) {
                            for (JsonElement v : json.getAsJsonArray(name)) {
                                values.add(v.getAsString());
                            }
                        }
                        message.put(name, values);
                    }
                    message.put("read_by", new ArrayList<Object>());
                    message.put("deleted_by", new ArrayList<Object>());
                    message.put("id", messages.size() + 1);
                    messages.add(message);
                }
            }
        }
        return messages;
    }

    private static void add(StubServer server, Map<String, Object> message) {
        List<Object> messages = messages(server);
        synchronized (messages) {
            message.put("id", messages.size() + 1);
            messages.add(message);
        }
    }

    /** The messages to or from the address that it has not deleted, newest first. */
    @SuppressWarnings("unchecked")
    private static List<Map<String, Object>> mailbox(StubServer server, String address) {
        List<Map<String, Object>> mailbox = new ArrayList<>();
        List<Object> messages = messages(server);
        synchronized (messages) {
            for (int i = messages.size() - 1; i >= 0; i--) {
                Map<String, Object> message = (Map<String, Object>) messages.get(i);
                synchronized (message) {
                    if ((address.equals(message.get("from")) || ((List<?>) message.get("to")).contains(address))
                            && !deletedBy(message).contains(address)) {
                        mailbox.add(message);
                    }
                }
            }
        }
        return mailbox;
    }

    private static Map<String, Object> find(StubServer server, String address, String id) {
        for (Map<String, Object> message : mailbox(server, address)) {
            if (message.get("id").toString().equals(id)) {
                return message;
            }
        }
        return null;
    }

    private static int unread(StubServer server, String address) {
        int unread = 0;
        for (Map<String, Object> message : mailbox(server, address)) {
            synchronized (message) {
                if (!readBy(message).contains(address)) {
                    unread++;
                }
            }
        }
        return unread;
    }

    @SuppressWarnings("unchecked")
    private static List<Object> readBy(Map<String, Object> message) {
        return (List<Object>) message.get("read_by");
    }

    @SuppressWarnings("unchecked")
    private static List<Object> deletedBy(Map<String, Object> message) {
        return (List<Object>) message.get("deleted_by");
    }

    /** {"message": {...}} as the address sees it: "from"/"to" as "Name <address>", read for this reader. */
    private static JsonObject messageJson(Map<String, Object> message, String reader) {
        JsonObject json = new JsonObject();
        synchronized (message) {
            json.addProperty("id", (Integer) message.get("id"));
            json.addProperty("subject", (String) message.get("subject"));
            JsonObject body = new JsonObject();
            body.addProperty("text/plain", (String) message.get("text"));
            json.add("body", body);
            String text = (String) message.get("text");
            json.addProperty("summary", text.length() > 60 ? text.substring(0, 60) : text);
            json.addProperty("read", readBy(message).contains(reader));
            json.addProperty("date", (String) message.get("date"));
            JsonArray from = new JsonArray();
            from.add(named((String) message.get("from")));
            json.add("from", from);
            JsonArray to = new JsonArray();
            for (Object address : (List<?>) message.get("to")) {
                to.add(named((String) address));
            }
            json.add("to", to);
            JsonArray attachments = new JsonArray();
            for (Object attachment : (List<?>) message.get("attachments")) {
                attachments.add((String) attachment);
            }
            json.add("attachments", attachments);
            json.addProperty("num_attachments", attachments.size());
        }
        JsonObject reply = new JsonObject();
        reply.add("message", json);
        return reply;
    }

    private static String named(String address) {
        for (JsonElement known : data().getAsJsonArray("direct_addresses")) {
            if (known.getAsJsonObject().get("direct_address").getAsString().equals(address)) {
                return known.getAsJsonObject().get("name").getAsString() + " <" + address + ">";
            }
        }
        return "<" + address + ">";
    }

    // ---- news

    private static boolean validToken(String token) {
        return token != null && token.matches("[0-9a-f]{40}");
    }

    /** The device registered with this installation id (made when register is set), else null. */
    private static Map<String, Object> device(StubServer server, String installationId, boolean register) {
        if (installationId == null) {
            return null;
        }
        Map<String, Object> devices = server.store.map("news_devices");
        if (register) {
            devices.computeIfAbsent(installationId, k -> {
                Map<String, Object> device = new HashMap<>();
                device.put("preferences", new ArrayList<Object>());
                device.put("saved", new ArrayList<Object>());
                return device;
            });
        }
        @SuppressWarnings("unchecked")
        Map<String, Object> device = (Map<String, Object>) devices.get(installationId);
        return device;
    }

    private static JsonObject article(String id) {
        for (JsonElement e : data().getAsJsonArray("articles")) {
            if (e.getAsJsonObject().get("id").getAsString().equals(id)) {
                return e.getAsJsonObject();
            }
        }
        return null;
    }

    // ---- shared

    private static String text(JsonObject json, String name) {
        JsonElement value = json == null ? null : json.get(name);
        return value == null || value.isJsonNull() ? "" : value.getAsString();
    }

    private static JsonObject data() {
        try {
            return StubServer.data("inbox_news.json").getAsJsonObject();
        } catch (java.io.IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private static Reply unauthorized() {
        return Reply.json(401, "{\"error\":\"You need to sign in or sign up before continuing.\"}");
    }
}
