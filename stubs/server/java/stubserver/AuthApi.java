/*
 * Sessions live in the store's "sessions" map under a random id returned as a cookie, and every
 * signed-in route resolves that cookie through sessionId and session, then compares the path's
 * family id with the session's. The first call to accounts() loads the account map and also seeds
 * the shared "auth_members" list, so any route that touches accounts fills both. A family's
 * members are the accounts whose family_id matches, with their id swapped for member_id, followed
 * by the extra entries in "auth_members". New accounts take ids from the size of the "auth_ids"
 * list: the first gets id 901, family 91 and member 9001.
 */
package stubserver;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Stand-in for the appointment server's accounts (www.carebook.example): sign-in making a session (cookie
 * _talrilia_production_session, keyed in the store's "sessions" map with member_id and family_id), the session
 * read-back, sign-out and expiry, account creation, password reset, and the family the helper loads and edits.
 * Accounts come from data/accounts.json plus the ones created; bodies are JSON (AuthCore) or forms (the helper).
 */
public class AuthApi implements Api {
    static final String HOST = "www.carebook.example";
    static final String COOKIE = "_talrilia_production_session";

    @Override
    public void register(StubServer server) {
        server.route(HOST, "POST", "/talrilia_user_session\\.json", req -> {
            if ("true".equals(field(req, "logout", "logout"))) {
                return Reply.json(200, "{\"logout\":" + endSession(server, req) + "}");
            }
            Map<String, Object> account = accounts(server).get(lower(field(req, "email", "talrilia_user_session[email]")));
            String password = field(req, "password", "talrilia_user_session[password]");
            if (account == null || password == null || !password.equals(account.get("password"))) {
                return Reply.json(401, "{\"error\":\"Invalid email or password.\"}");
            }
            return signIn(server, account, 201);
        });
        server.route(HOST, "GET", "/talrilia_user_session\\.json", req -> {
            Map<String, Object> session = session(server, req);
            if (session == null) {
                return unauthorized();
            }
            return Reply.json(200, sessionJson(server, accounts(server).get(session.get("email")),
                    (String) session.get("token")).toString());
        });
        server.route(HOST, "POST", "/talrilia_user_session/expire", req -> {
            return Reply.json(200, "{\"expired\":" + endSession(server, req) + "}");
        });
        server.route(HOST, "POST", "/talrilia_users\\.json", req -> createAccount(server, req));
        server.route(HOST, "POST", "/password_resets\\.json", req -> {
            String email = lower(req.query("email") != null ? req.query("email") : field(req, "email", "email"));
            if (email == null || !accounts(server).containsKey(email)) {
                return Reply.json(422, "{\"errors\":{\"email\":[\"not found\"]}}");
            }
            Map<String, Object> reset = new HashMap<>();
            reset.put("email", email);
            reset.put("token", UUID.randomUUID().toString());
            server.store.list("password_resets").add(reset);
            return Reply.json(201, "{\"message\":\"You will receive an email with instructions about how to reset "
                    + "your password in a few minutes.\"}");
        });
        server.route(HOST, "GET", "/families/(\\d+)\\.json", req -> {
            Map<String, Object> session = session(server, req);
            if (session == null || !req.matcher.group(1).equals(session.get("family_id"))) {
                return unauthorized();
            }
            JsonObject family = new JsonObject();
            family.addProperty("id", Long.parseLong(req.matcher.group(1)));
            com.google.gson.JsonArray members = new com.google.gson.JsonArray();
            for (Map<String, Object> member : members(server, req.matcher.group(1))) {
                members.add(memberJson(member));
            }
            family.add("family_members", members);
            family.add("appointments", AppointmentsApi.familyAppointments(server, req.matcher.group(1)));
            JsonObject reply = new JsonObject();
            reply.add("family", family);
            reply.add("insurance_carriers", new com.google.gson.JsonArray());
            reply.add("insurance_carrier_plans", new com.google.gson.JsonArray());
            return Reply.json(200, reply.toString());
        });
        server.route(HOST, "POST", "/families/(\\d+)/members\\.json", req -> saveMember(server, req, null));
        server.route(HOST, "PUT", "/families/(\\d+)/members/(\\d+)\\.json", req -> saveMember(server, req, req.matcher.group(2)));
    }

    private static Reply createAccount(StubServer server, Request req) {
        String email = lower(field(req, "email", "talrilia_user[email]"));
        String password = field(req, "password", "talrilia_user[password]");
        Map<String, List<String>> errors = new HashMap<>();
        if (email == null || !email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) {
            errors.computeIfAbsent("email", k -> new ArrayList<>()).add("is invalid");
        } else if (accounts(server).containsKey(email)) {
            errors.computeIfAbsent("email", k -> new ArrayList<>()).add("has already been taken");
        }
        if (password == null || password.length() < 6) {
            errors.computeIfAbsent("password", k -> new ArrayList<>()).add("is too short (minimum is 6 characters)");
        }
        if (!errors.isEmpty()) {
            JsonObject reply = new JsonObject();
            reply.add("errors", new com.google.gson.Gson().toJsonTree(errors));
            return Reply.json(422, reply.toString());
        }
        long next = server.store.list("auth_ids").size() + 1;
        server.store.list("auth_ids").add(email);
        Map<String, Object> account = new HashMap<>();
        account.put("id", String.valueOf(900 + next));
        account.put("email", email);
        account.put("password", password);
        account.put("family_id", String.valueOf(90 + next));
        account.put("member_id", String.valueOf(9000 + next));
        for (String name : new String[] {"first_name", "last_name", "mobile_phone", "gender", "date_of_birth"}) {
            account.put(name, req.form("talrilia_user[" + name + "]"));
        }
        accounts(server).put(email, account);
        return signIn(server, account, 201);
    }

    private static Reply saveMember(StubServer server, Request req, String memberId) {
        Map<String, Object> session = session(server, req);
        String familyId = req.matcher.group(1);
        if (session == null || !familyId.equals(session.get("family_id"))) {
            return unauthorized();
        }
        Map<String, Object> member = null;
        for (Map<String, Object> m : members(server, familyId)) {
            if (m.get("id").equals(memberId)) {
                member = m;
            }
        }
        if (memberId != null && member == null) {
            return Reply.json(404, "{\"error\":\"Family member not found.\"}");
        }
        if (member == null) {
            member = new HashMap<>();
            member.put("id", String.valueOf(20000 + server.store.list("auth_members").size()));
            member.put("family_id", familyId);
            server.store.list("auth_members").add(member);
        }
        for (String name : new String[] {"first_name", "last_name", "mobile_phone", "gender", "date_of_birth"}) {
            String value = req.form("family_member[" + name + "]");
            if (value != null) {
                member.put(name, value);
            }
        }
        JsonObject reply = new JsonObject();
        reply.add("family_member", memberJson(member));
        reply.addProperty("verified", true);
        reply.addProperty("verification_failed", false);
        return Reply.json(memberId == null ? 201 : 200, reply.toString());
    }

    /** A new session for the account: its cookie and the session JSON. */
    private static Reply signIn(StubServer server, Map<String, Object> account, int status) {
        String id = UUID.randomUUID().toString();
        String token = UUID.randomUUID().toString();
        Map<String, Object> session = new HashMap<>();
        session.put("email", account.get("email"));
        session.put("member_id", account.get("member_id"));
        session.put("family_id", account.get("family_id"));
        session.put("token", token);
        server.store.map("sessions").put(id, session);
        return Reply.json(status, sessionJson(server, account, token).toString())
                .header("Set-Cookie", COOKIE + "=" + id + "; path=/; secure; HttpOnly");
    }

    private static JsonObject sessionJson(StubServer server, Map<String, Object> account, String token) {
        JsonObject user = new JsonObject();
        user.addProperty("id", Long.parseLong((String) account.get("id")));
        user.addProperty("email", (String) account.get("email"));
        for (String name : new String[] {"first_name", "last_name", "mobile_phone", "gender", "date_of_birth"}) {
            user.addProperty(name, (String) account.get(name));
        }
        Map<String, Object> self = new HashMap<>(account);
        self.put("id", account.get("member_id"));
        user.add("family_member", memberJson(self));
        JsonObject json = new JsonObject();
        json.add("talrilia_user", user);
        json.addProperty("authenticity_token", token);
        return json;
    }

    private static JsonObject memberJson(Map<String, Object> member) {
        JsonObject json = new JsonObject();
        json.addProperty("id", Long.parseLong((String) member.get("id")));
        json.addProperty("family_id", Long.parseLong((String) member.get("family_id")));
        for (String name : new String[] {"email", "first_name", "last_name", "mobile_phone", "gender", "date_of_birth"}) {
            json.addProperty(name, (String) member.get(name));
        }
        return json;
    }

    /** The account holder followed by the family's other members. */
    @SuppressWarnings("unchecked")
    static List<Map<String, Object>> members(StubServer server, String familyId) {
        List<Map<String, Object>> members = new ArrayList<>();
        for (Object value : accounts(server).values()) {
            Map<String, Object> account = (Map<String, Object>) value;
            if (familyId.equals(account.get("family_id"))) {
                Map<String, Object> self = new HashMap<>(account);
                self.put("id", account.get("member_id"));
                members.add(self);
            }
        }
        synchronized (server.store.list("auth_members")) {
            for (Object value : server.store.list("auth_members")) {
                Map<String, Object> member = (Map<String, Object>) value;
                if (familyId.equals(member.get("family_id"))) {
                    members.add(member);
                }
            }
        }
        return members;
    }

    /** email -> account; filled from the data set on first use. */
    @SuppressWarnings("unchecked")
    private static synchronized Map<String, Map<String, Object>> accounts(StubServer server) {
        Map<String, Object> accounts = server.store.map("auth_accounts");
        if (accounts.isEmpty()) {
            try {
                JsonObject data = StubServer.data("accounts.json").getAsJsonObject();
                for (JsonElement e : data.getAsJsonArray("accounts")) {
                    Map<String, Object> account = plain(e.getAsJsonObject());
                    accounts.put((String) account.get("email"), account);
                }
                for (JsonElement e : data.getAsJsonArray("family_members")) {
                    server.store.list("auth_members").add(plain(e.getAsJsonObject()));
                }
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }
        return (Map<String, Map<String, Object>>) (Map<String, ?>) accounts;
    }

    private static Map<String, Object> plain(JsonObject json) {
        Map<String, Object> map = new HashMap<>();
        for (Map.Entry<String, JsonElement> e : json.entrySet()) {
            map.put(e.getKey(), e.getValue().isJsonNull() ? null : e.getValue().getAsString());
        }
        return map;
    }

    /** A JSON body's field, else the form field. */
    private static String field(Request req, String jsonName, String formName) {
        if (req.body.trim().startsWith("{")) {
            JsonElement value = req.json().get(jsonName);
            return value == null || value.isJsonNull() ? null : value.getAsString();
        }
        return req.form(formName);
    }

    @SuppressWarnings("unchecked")
    static Map<String, Object> session(StubServer server, Request req) {
        String id = sessionId(req);
        return id == null ? null : (Map<String, Object>) server.store.map("sessions").get(id);
    }

    private static boolean endSession(StubServer server, Request req) {
        String id = sessionId(req);
        return id != null && server.store.map("sessions").remove(id) != null;
    }

    private static String sessionId(Request req) {
        String cookies = req.header("Cookie");
        if (cookies == null) {
            return null;
        }
        for (String cookie : cookies.split(";")) {
            String[] pair = cookie.trim().split("=", 2);
            if (pair.length == 2 && pair[0].equals(COOKIE)) {
                return pair[1];
            }
        }
        return null;
    }

    private static String lower(String email) {
        return email == null ? null : email.trim().toLowerCase();
    }

    private static Reply unauthorized() {
        return Reply.json(401, "{\"error\":\"You need to sign in or sign up before continuing.\"}");
    }
}
