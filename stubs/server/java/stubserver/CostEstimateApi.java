/*
 * The token server first issues a client secret, then access tokens whose expiry is stored in
 * "msso-access-tokens", plus refresh tokens that can be used only once because a refresh removes
 * the old one. Every gateway route goes through gateway(), which checks the bearer token before
 * the handler runs and attaches SmcApi's commands to 200 replies. The data set is loaded once and
 * cached. Providers are kept within 50 miles by haversine distance between zip coordinates and are
 * sorted by that distance after it is rounded to one decimal. An estimate takes the copay up to
 * the allowed amount, then the remaining deductible up to what is left, then coinsurance on the
 * rest, rounded to cents: allowed 200, copay 30, deductible left 50 and coinsurance 0.2 give
 * 30+50+24=104, so the plan pays 96.
 */
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The token server (client credentials, access and refresh tokens) and the cost-estimate gateway
 * (accounts, members, categories, specialties, service bundles, provider search, computed estimates) on
 * mag.insurer.example, from data/mpe.json. Gateway calls need a bearer token the token server issued.
 */
public class CostEstimateApi implements Api {
    static final String HOST = "mag.insurer.example";
    static final String GATEWAY = "https://" + HOST;
    static final long TOKEN_SECONDS = 3600;
    private static final Pattern FILTER = Pattern.compile("\\(listFilterCode=([^,]*),listAttributeName=([^)]*)\\)");

    private JsonObject data;
    private StubServer server;

    @Override
    public void register(StubServer server) {
        this.server = server;
        server.route(HOST, "POST", "/connect/client/initialize", this::clientCredentials);
        server.route(HOST, "POST", "/auth/oauth/v2/token", this::token);
        server.route(HOST, "GET", "/mpe/v1/accounts", req -> gateway(req, this::accounts));
        server.route(HOST, "GET", "/mpe/v1/accounts/([^/]+)/members", req -> gateway(req, this::members));
        server.route(HOST, "GET", "/mpe/v1/servicebundlecategories", req -> gateway(req, this::categories));
        server.route(HOST, "GET", "/mpe/v1/servicebundlecategories/([^/]+)/providerspecialties", req -> gateway(req, this::specialties));
        server.route(HOST, "GET", "/mpe/v1/members/([^/]+)/healthcareservices", req -> gateway(req, this::bundles));
        server.route(HOST, "GET", "/mpe/v1/members/([^/]+)/servicebundles/([^/]+)/providers", req -> gateway(req, this::providers));
        server.route(HOST, "POST", "/mpe/v1/members/([^/]+)/servicebundles/([^/]+)/providers/([^/]+)/costestimations",
                req -> gateway(req, this::estimate));
    }

    private synchronized JsonObject data() throws Exception {
        if (data == null) {
            data = StubServer.data("mpe.json").getAsJsonObject();
        }
        return data;
    }

    // ---- token server ----

    private Reply clientCredentials(Request req) throws Exception {
        String clientId = req.form("client_id");
        if (clientId == null || req.form("nonce") == null || req.header("device-id") == null) {
            return error(400, "invalid_request", "client_id, nonce and device-id are required");
        }
        if (!data().getAsJsonArray("clients").contains(new com.google.gson.JsonPrimitive(clientId))) {
            return error(401, "invalid_client", "unknown client " + clientId);
        }
        String secret = UUID.randomUUID().toString();
        server.store.map("msso-client-secrets").put(secret, clientId);
        JsonObject reply = new JsonObject();
        reply.addProperty("client_id", clientId);
        reply.addProperty("client_secret", secret);
        reply.addProperty("client_expiration", System.currentTimeMillis() / 1000 + TOKEN_SECONDS);
        return Reply.json(200, reply.toString());
    }

    private Reply token(Request req) {
        String clientId = req.form("client_id");
        String secret = req.form("client_secret");
        if (clientId == null || secret == null || !clientId.equals(server.store.map("msso-client-secrets").get(secret))) {
            return error(401, "invalid_client", "client authentication failed");
        }
        String grant = req.form("grant_type");
        if ("refresh_token".equals(grant)) {
            Object owner = server.store.map("msso-refresh-tokens").remove(String.valueOf(req.form("refresh_token")));
            if (!clientId.equals(owner)) {
                return error(400, "invalid_grant", "unknown refresh token");
            }
        } else if (!"client_credentials".equals(grant)) {
            return error(400, "unsupported_grant_type", "grant type " + grant + " is not supported");
        }
        String accessToken = UUID.randomUUID().toString();
        String refreshToken = UUID.randomUUID().toString();
        server.store.map("msso-access-tokens").put(accessToken, System.currentTimeMillis() + TOKEN_SECONDS * 1000);
        server.store.map("msso-refresh-tokens").put(refreshToken, clientId);
        JsonObject reply = new JsonObject();
        reply.addProperty("access_token", accessToken);
        reply.addProperty("token_type", "Bearer");
        reply.addProperty("expires_in", TOKEN_SECONDS);
        reply.addProperty("refresh_token", refreshToken);
        reply.addProperty("scope", req.form("scope") == null ? "openid" : req.form("scope"));
        return Reply.json(200, reply.toString());
    }

    private static Reply error(int status, String error, String description) {
        JsonObject reply = new JsonObject();
        reply.addProperty("error", error);
        reply.addProperty("error_description", description);
        return Reply.json(status, reply.toString());
    }

    // ---- gateway ----

    /** Gateway calls need a live bearer token; their 200 replies carry the device commands waiting (SmcApi). */
    private Reply gateway(Request req, Handler handler) throws Exception {
        if (!authorized(server, req)) {
            return error(401, "invalid_token", "a valid bearer token is required");
        }
        Reply reply = handler.handle(req);
        return reply.status == 200 ? SmcApi.attachCommands(server, reply) : reply;
    }

    static boolean authorized(StubServer server, Request req) {
        String authorization = req.header("Authorization");
        if (authorization == null || !authorization.startsWith("Bearer ")) {
            return false;
        }
        Object expiry = server.store.map("msso-access-tokens").get(authorization.substring(7));
        return expiry instanceof Long && (Long) expiry > System.currentTimeMillis();
    }

    private Reply accounts(Request req) throws Exception {
        JsonArray accounts = new JsonArray();
        for (JsonElement e : data().getAsJsonArray("accounts")) {
            JsonObject account = e.getAsJsonObject();
            JsonObject out = new JsonObject();
            out.addProperty("accountId", account.get("accountId").getAsString());
            out.addProperty("name", account.get("name").getAsString());
            out.add("accountsLinks", links("accounts.members", GATEWAY + "/mpe/v1/accounts/" + account.get("accountId").getAsString() + "/members"));
            accounts.add(out);
        }
        JsonObject reply = new JsonObject();
        reply.add("accounts", accounts);
        return Reply.json(200, reply.toString());
    }

    private Reply members(Request req) throws Exception {
        JsonObject account = find(data().getAsJsonArray("accounts"), "accountId", req.matcher.group(1));
        if (account == null) {
            return Reply.json(404, "{}");
        }
        JsonArray members = new JsonArray();
        for (JsonElement e : account.getAsJsonArray("members")) {
            JsonObject member = e.getAsJsonObject();
            JsonObject out = new JsonObject();
            for (String key : new String[] {"firstName", "lastName", "relationship", "disclaimer"}) {
                if (!member.get(key).isJsonNull()) {
                    out.add(key, member.get(key));
                }
            }
            out.add("features", member.get("features"));
            out.add("membersLinks", links("members.healthcareservices",
                    GATEWAY + "/mpe/v1/members/" + member.get("memberId").getAsString() + "/healthcareservices"));
            members.add(out);
        }
        JsonObject reply = new JsonObject();
        reply.add("members", members);
        return Reply.json(200, reply.toString());
    }

    private Reply categories(Request req) throws Exception {
        JsonArray categories = new JsonArray();
        for (JsonElement e : data().getAsJsonArray("categories")) {
            JsonObject category = e.getAsJsonObject().deepCopy();
            String code = category.get("code").getAsString();
            JsonObject links = links("servicebundlecategories.providerspecialties",
                    GATEWAY + "/mpe/v1/servicebundlecategories/" + code + "/providerspecialties");
            if (!data().getAsJsonObject("specialties").has(code)) {
                links.add("_a", new JsonArray());
            }
            category.add("servicebundlecategoriesLinks", links);
            categories.add(category);
        }
        JsonObject res = new JsonObject();
        res.add("serviceBundleCategories", categories);
        JsonObject reply = new JsonObject();
        reply.add("GetServiceBundleCategoriesRes", res);
        return Reply.json(200, reply.toString());
    }

    private Reply specialties(Request req) throws Exception {
        JsonArray specialties = data().getAsJsonObject("specialties").getAsJsonArray(req.matcher.group(1));
        JsonObject res = new JsonObject();
        res.add("providerSpecialties", specialties == null ? new JsonArray() : specialties);
        JsonObject reply = new JsonObject();
        reply.add("SearchSpecialtiesRes", res);
        return Reply.json(200, reply.toString());
    }

    /** Bundles filtered by listSelections (category, specialty, specialty type), grouped by their group name. */
    private Reply bundles(Request req) throws Exception {
        String memberId = req.matcher.group(1);
        if (member(memberId) == null) {
            return Reply.json(404, "{}");
        }
        Map<String, String> filters = filters(req.query("listSelections"));
        JsonArray groups = new JsonArray();
        for (JsonElement e : data().getAsJsonArray("bundles")) {
            JsonObject bundle = e.getAsJsonObject();
            if (!matches(bundle, "category", filters.get("servicebundlecategories"))
                    || !matches(bundle, "specialty", filters.get("specialty"))
                    || !matches(bundle, "specialtyType", filters.get("specialtytype"))) {
                continue;
            }
            String group = bundle.get("group").getAsString();
            JsonObject groupOut = find(groups, "name", group);
            if (groupOut == null) {
                groupOut = new JsonObject();
                groupOut.addProperty("name", group);
                groupOut.add("serviceBundles", new JsonArray());
                groups.add(groupOut);
            }
            JsonObject out = new JsonObject();
            out.addProperty("bundleId", bundle.get("bundleId").getAsString());
            out.addProperty("name", bundle.get("name").getAsString());
            out.add("servicebundlesLinks", links("servicebundles.providers",
                    GATEWAY + "/mpe/v1/members/" + memberId + "/servicebundles/" + bundle.get("bundleId").getAsString() + "/providers"));
            groupOut.getAsJsonArray("serviceBundles").add(out);
        }
        JsonObject reply = new JsonObject();
        if (groups.size() == 0) {
            reply.add("Status", status("1", "EDB-404", "No Bundles Found"));
            return Reply.json(200, reply.toString());
        }
        JsonObject res = new JsonObject();
        res.add("Status", status("0", null, null));
        res.add("serviceBundleCategories", groups);
        reply.add("GetHealthCareServicesRes", res);
        return Reply.json(200, reply.toString());
    }

    /** Providers of the bundle within 50 miles of postalCode, nearest first; listSelections may filter by name. */
    private Reply providers(Request req) throws Exception {
        String memberId = req.matcher.group(1);
        String bundleId = req.matcher.group(2);
        JsonArray origin = data().getAsJsonObject("zips").getAsJsonArray(String.valueOf(req.query("postalCode")));
        Map<String, String> filters = filters(req.query("listSelections"));
        List<JsonObject> found = new ArrayList<>();
        for (JsonElement e : data().getAsJsonArray("providers")) {
            JsonObject provider = e.getAsJsonObject();
            JsonArray at = data().getAsJsonObject("zips").getAsJsonArray(provider.get("zipCode").getAsString());
            if (origin == null || !provider.getAsJsonObject("prices").has(bundleId)) {
                continue;
            }
            String lastName = filters.get("nameLast");
            String fullName = filters.get("nameFull");
            if (lastName != null && !provider.get("lastName").getAsString().toLowerCase(Locale.US).startsWith(lastName.trim().toLowerCase(Locale.US))) {
                continue;
            }
            if (fullName != null && !provider.get("name").getAsString().toLowerCase(Locale.US).contains(fullName.trim().toLowerCase(Locale.US))) {
                continue;
            }
            double miles = miles(origin, at);
            if (miles > 50) {
                continue;
            }
            JsonObject out = new JsonObject();
            for (String key : new String[] {"providerId", "name", "specialty", "streetAddress", "city", "state", "zipCode", "phoneNumber"}) {
                out.add(key, provider.get(key));
            }
            out.addProperty("distance", String.format(Locale.US, "%.1f", miles));
            out.add("providersLinks", links("providers.costestimations", GATEWAY + "/mpe/v1/members/" + memberId
                    + "/servicebundles/" + bundleId + "/providers/" + provider.get("npi").getAsString() + "/costestimations"));
            found.add(out);
        }
        found.sort((a, b) -> Double.compare(Double.parseDouble(a.get("distance").getAsString()), Double.parseDouble(b.get("distance").getAsString())));
        JsonObject res = new JsonObject();
        if (found.isEmpty()) {
            res.add("Status", status("1", "ERROR003", "No providers found for the specified inputs"));
        } else {
            res.add("Status", status("0", null, null));
            JsonArray providers = new JsonArray();
            found.forEach(providers::add);
            res.add("providers", providers);
        }
        JsonObject reply = new JsonObject();
        reply.add("SearchProvidersRes", res);
        return Reply.json(200, reply.toString());
    }

    /**
     * The member's share of the provider's allowed amount for the bundle: the plan's copay for the category, then
     * the remaining deductible, then coinsurance on the rest.
     */
    private Reply estimate(Request req) throws Exception {
        JsonObject member = member(req.matcher.group(1));
        JsonObject bundle = find(data().getAsJsonArray("bundles"), "bundleId", req.matcher.group(2));
        JsonObject provider = find(data().getAsJsonArray("providers"), "npi", req.matcher.group(3));
        JsonObject res = new JsonObject();
        JsonObject reply = new JsonObject();
        reply.add("GetCostEstimationsRes", res);
        if (member == null || !member.getAsJsonArray("features").contains(new com.google.gson.JsonPrimitive("MPE"))) {
            res.add("Status", status("600", "EDB-709", "Member not authorized to get a cost estimate"));
            return Reply.json(200, reply.toString());
        }
        if (bundle == null || provider == null || !provider.getAsJsonObject("prices").has(bundle.get("bundleId").getAsString())) {
            res.add("Status", status("1", "ERROR004", "No estimate for this provider and service"));
            return Reply.json(200, reply.toString());
        }
        JsonObject price = provider.getAsJsonObject("prices").getAsJsonObject(bundle.get("bundleId").getAsString());
        JsonObject plan = member.getAsJsonObject("plan");
        double allowed = price.get("allowed").getAsDouble();
        JsonElement copayOfCategory = plan.getAsJsonObject("copay").get(bundle.get("category").getAsString());
        double copay = Math.min(allowed, copayOfCategory == null ? 0 : copayOfCategory.getAsDouble());
        double deductible = Math.min(plan.get("deductibleRemaining").getAsDouble(), allowed - copay);
        double coinsurance = Math.round((allowed - copay - deductible) * plan.get("coinsurance").getAsDouble() * 100) / 100.0;
        double memberPays = copay + deductible + coinsurance;
        JsonObject estimate = new JsonObject();
        estimate.addProperty("estimatedCost", money(memberPays));
        estimate.addProperty("costOfServices", money(price.get("billed").getAsDouble()));
        estimate.addProperty("coveredAmount", money(allowed));
        estimate.addProperty("planPays", money(allowed - memberPays));
        estimate.addProperty("deductible", money(deductible));
        estimate.addProperty("coinsurance", money(coinsurance));
        estimate.addProperty("copay", money(copay));
        res.add("Status", status("0", null, null));
        res.add("costEstimate", estimate);
        return Reply.json(200, reply.toString());
    }

    // ---- helpers ----

    private JsonObject member(String memberId) throws Exception {
        for (JsonElement e : data().getAsJsonArray("accounts")) {
            JsonObject member = find(e.getAsJsonObject().getAsJsonArray("members"), "memberId", memberId);
            if (member != null) {
                return member;
            }
        }
        return null;
    }

    private static JsonObject find(JsonArray array, String key, String value) {
        for (JsonElement e : array) {
            JsonElement v = e.getAsJsonObject().get(key);
            if (v != null && !v.isJsonNull() && v.getAsString().equals(value)) {
                return e.getAsJsonObject();
            }
        }
        return null;
    }

    private static boolean matches(JsonObject bundle, String key, String wanted) {
        return wanted == null || (bundle.has(key) && bundle.get(key).getAsString().equals(wanted));
    }

    /** "[(listFilterCode=X,listAttributeName=a)(...)]" as attribute name to code. */
    private static Map<String, String> filters(String listSelections) {
        Map<String, String> filters = new java.util.HashMap<>();
        if (listSelections != null) {
            Matcher m = FILTER.matcher(listSelections);
            while (m.find()) {
                filters.put(m.group(2), m.group(1));
            }
        }
        return filters;
    }

    private static JsonObject links(String resource, String href) {
        JsonObject link = new JsonObject();
        link.addProperty("resource", resource);
        link.addProperty("href", href);
        JsonArray a = new JsonArray();
        a.add(link);
        JsonObject links = new JsonObject();
        links.add("_a", a);
        return links;
    }

    private static JsonObject status(String code, String additionalCode, String detail) {
        JsonObject status = new JsonObject();
        status.addProperty("StatusCode", code);
        if (additionalCode != null) {
            JsonObject additional = new JsonObject();
            additional.addProperty("StatusCode", additionalCode);
            additional.addProperty("Detail", detail);
            status.add("AdditionalStatus", additional);
        }
        return status;
    }

    private static double miles(JsonArray a, JsonArray b) {
        double lat1 = Math.toRadians(a.get(0).getAsDouble()), lat2 = Math.toRadians(b.get(0).getAsDouble());
        double dLat = lat2 - lat1, dLon = Math.toRadians(b.get(1).getAsDouble() - a.get(1).getAsDouble());
        double h = Math.sin(dLat / 2) * Math.sin(dLat / 2) + Math.cos(lat1) * Math.cos(lat2) * Math.sin(dLon / 2) * Math.sin(dLon / 2);
        return 3958.8 * 2 * Math.asin(Math.sqrt(h));
    }

    private static String money(double amount) {
        return String.format(Locale.US, "%.2f", amount);
    }
}
