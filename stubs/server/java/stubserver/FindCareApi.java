package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

/**
 * The provider directory (geocode, facility categories, sub-specialties, provider search by specialty or
 * facility category with distance, sort and paging, physician and facility detail, name search), where-to-get-care
 * (decision support), ER check-in (form, submit, feedback). The app names the same directory root under several
 * hosts; each serves the same data from data/findcare.json. Check-ins and feedback are kept in the store.
 */
public class FindCareApi implements Api {
    static final String[] DIRECTORY_HOSTS = {
        "www.careservice.example", "www.provider-directory.example", "www.care-finder.example",
        "www.provider-search.example", "www.health-guide.example", "www.provider-api.example",
        "www.care-portal.example",
    };
    static final String CHECK_IN_HOST = "www.checkin-portal.example";
    static final double EARTH_RADIUS_MILES = 3958.8;

    private JsonObject data;

    @Override
    public void register(StubServer server) {
        for (String host : DIRECTORY_HOSTS) {
            server.route(host, "GET", "/api/geocode", this::geocode);
            server.route(host, "GET", "/api/v1/clinical/medical_facility_categories\\.json", this::categories);
            server.route(host, "GET", "/search/sub_specialty\\.json", this::subSpecialties);
            server.route(host, "GET", "/api/v1/medical_providers\\.json", this::providers);
            server.route(host, "GET", "/api/v1/(physician|medical_facility)/(\\d+)(?:\\.json)?", this::detail);
            server.route(host, "GET", "/search/providers", this::search);
            server.route(host, "GET", "/(physicians|medical_facilities)", this::resultsPage);
            server.route(host, "POST", "/(physicians|medical_facilities)", this::resultsPage);
            server.route(host, "GET", "/assets/logos/(\\d+)\\.png", this::logo);
            server.route(host, "GET", "/api/v1/clinical/(?:co_brands/\\d+/)?(conditions|procedures|medications)/(\\d+)/decision_support\\.json",
                    this::decisionSupport);
        }
        server.route(CHECK_IN_HOST, "GET", "/pre_registration/new/(\\d+)", this::checkInForm);
        server.route(CHECK_IN_HOST, "POST", "/pre_registration", req -> checkIn(server, req));
        server.route(CHECK_IN_HOST, "POST", "/pre_registration/(\\d+)/feedback", req -> feedback(server, req));
    }

    private synchronized JsonObject data() throws Exception {
        if (data == null) {
            data = StubServer.data("findcare.json").getAsJsonObject();
        }
        return data;
    }

    private static double number(Request req, String name) {
        String value = req.query(name);
        if (value == null) {
            throw new IllegalArgumentException(name);
        }
        return Double.parseDouble(value.replace(',', '.'));
    }

    static double miles(double lat1, double lng1, double lat2, double lng2) {
        double dLat = Math.toRadians(lat2 - lat1);
        double dLng = Math.toRadians(lng2 - lng1);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.sin(dLng / 2) * Math.sin(dLng / 2);
        return EARTH_RADIUS_MILES * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }

    private Reply geocode(Request req) throws Exception {
        String address = req.query("address");
        for (JsonElement e : data().getAsJsonArray("places")) {
            JsonObject place = e.getAsJsonObject();
            if (address != null && place.get("address").getAsString().equalsIgnoreCase(address.trim())) {
                JsonObject reply = new JsonObject();
                reply.add("lat", place.get("lat"));
                reply.add("lng", place.get("lng"));
                return Reply.json(200, reply.toString());
            }
        }
        return Reply.json(404, "{\"error\":\"address not found\"}");
    }

    private Reply categories(Request req) throws Exception {
        number(req, "lat");
        number(req, "lng");
        JsonObject reply = new JsonObject();
        reply.add("medical_facility_categories", data().getAsJsonArray("facility_categories"));
        return Reply.json(200, reply.toString());
    }

    private Reply subSpecialties(Request req) throws Exception {
        int id = Integer.parseInt(req.query("medical_specialty"));
        for (JsonElement e : data().getAsJsonArray("specialties")) {
            JsonObject specialty = e.getAsJsonObject();
            if (specialty.get("id").getAsInt() == id) {
                JsonObject reply = new JsonObject();
                JsonObject parent = new JsonObject();
                parent.add("id", specialty.get("id"));
                parent.add("name", specialty.get("name"));
                reply.add("medical_specialty", parent);
                JsonArray subs = new JsonArray();
                for (JsonElement s : specialty.getAsJsonArray("sub_specialties")) {
                    JsonObject wrapped = new JsonObject();
                    wrapped.add("medical_specialty", s);
                    subs.add(wrapped);
                }
                reply.add("sub_specialties", subs);
                return Reply.json(200, reply.toString());
            }
        }
        return Reply.json(404, "{\"error\":\"no such specialty\"}");
    }

    /** The providers of a kind ("physician" / "medical_facility") with their distance from lat/lng added. */
    private List<JsonObject> near(String kind, double lat, double lng) throws Exception {
        List<JsonObject> list = new ArrayList<>();
        for (JsonElement e : data().getAsJsonArray("providers")) {
            JsonObject provider = e.getAsJsonObject();
            if (!provider.get("type").getAsString().equals(kind)) {
                continue;
            }
            JsonObject copy = provider.deepCopy();
            double d = miles(lat, lng, provider.get("lat").getAsDouble(), provider.get("lng").getAsDouble());
            copy.addProperty("distance", Math.round(d * 10) / 10.0);
            list.add(copy);
        }
        return list;
    }

    private static boolean hasId(JsonObject provider, String key, int id) {
        for (JsonElement e : provider.getAsJsonArray(key)) {
            if (e.getAsInt() == id) {
                return true;
            }
        }
        return false;
    }

    private static Comparator<JsonObject> order(String sortBy) {
        Comparator<JsonObject> byDistance = Comparator.comparingDouble(p -> p.get("distance").getAsDouble());
        if ("featured".equals(sortBy)) {
            return Comparator.<JsonObject, Boolean>comparing(p -> !p.get("premium").getAsBoolean()).thenComparing(byDistance);
        }
        return byDistance;
    }

    private static JsonArray page(List<JsonObject> list, int page, int perPage) {
        JsonArray results = new JsonArray();
        for (int i = (page - 1) * perPage; i < Math.min(list.size(), page * perPage); i++) {
            results.add(list.get(i));
        }
        return results;
    }

    private Reply providers(Request req) throws Exception {
        double lat = number(req, "lat");
        double lng = number(req, "lng");
        String model = req.query("search_model");
        int perPage = Integer.parseInt(req.query("per_page"));
        int page = Integer.parseInt(req.query("page"));
        double distance = Double.parseDouble(req.query("distance"));
        String kind = "physicians".equals(model) ? "physician" : "medical_facility";
        String filterKey = "physicians".equals(model) ? "specialties" : "medical_facility_categories";
        String idsKey = "physicians".equals(model) ? "specialty_ids" : "category_ids";
        String filter = req.query(filterKey);

        List<JsonObject> list = new ArrayList<>();
        for (JsonObject provider : near(kind, lat, lng)) {
            if (provider.get("distance").getAsDouble() > distance) {
                continue;
            }
            if (filter != null && Integer.parseInt(filter) > 0 && !hasId(provider, idsKey, Integer.parseInt(filter))) {
                continue;
            }
            if (req.query("zip") != null && !provider.get("zip").getAsString().equals(req.query("zip"))) {
                continue;
            }
            list.add(provider);
        }
        list.sort(order(req.query("sort_by")));

        JsonObject pagination = new JsonObject();
        pagination.addProperty("page", page);
        pagination.addProperty("per_page", perPage);
        pagination.addProperty("total_entries", list.size());
        pagination.addProperty("total_pages", (list.size() + perPage - 1) / perPage);
        JsonObject reply = new JsonObject();
        reply.add("results", page(list, page, perPage));
        reply.add("pagination", pagination);
        return Reply.json(200, reply.toString());
    }

    /** A provider's page; with lat/lng its distance from there. Saving screens ask without a location. */
    private Reply detail(Request req) throws Exception {
        String kind = req.matcher.group(1);
        int id = Integer.parseInt(req.matcher.group(2));
        for (JsonElement e : data().getAsJsonArray("providers")) {
            JsonObject provider = e.getAsJsonObject().deepCopy();
            if (provider.get("id").getAsInt() != id || !provider.get("type").getAsString().equals(kind)) {
                continue;
            }
            if (req.query("lat") != null && req.query("lng") != null) {
                double d = miles(number(req, "lat"), number(req, "lng"),
                        provider.get("lat").getAsDouble(), provider.get("lng").getAsDouble());
                provider.addProperty("distance", Math.round(d * 10) / 10.0);
            }
            provider.addProperty("address", provider.get("street").getAsString() + ", " + provider.get("city").getAsString()
                    + ", " + provider.get("state_abbreviated").getAsString() + " " + provider.get("zip").getAsString());
            if (kind.equals("physician")) {
                // a physician is seen at the address the directory lists for them
                JsonArray facilities = new JsonArray();
                facilities.add(provider.deepCopy());
                provider.add("medical_facilities", facilities);
            }
            return Reply.json(200, provider.toString());
        }
        return Reply.json(404, "{\"error\":\"not found\"}");
    }

    /** A premium provider's logo (one placeholder image for each premium listing of the data set). */
    private Reply logo(Request req) throws Exception {
        int id = Integer.parseInt(req.matcher.group(1));
        for (JsonElement e : data().getAsJsonArray("providers")) {
            JsonObject provider = e.getAsJsonObject();
            if (provider.get("id").getAsInt() == id && provider.has("logo_url")) {
                java.io.File file = new java.io.File(System.getProperty("stubserver.data", "stubs/server/data"), "findcare_logo.png");
                return Reply.bytes(200, "image/png", java.nio.file.Files.readAllBytes(file.toPath()));
            }
        }
        return Reply.json(404, "{\"error\":\"no logo\"}");
    }

    private Reply search(Request req) throws Exception {
        String name = req.query("name");
        double lat = number(req, "lat");
        double lng = number(req, "lng");
        int page = Integer.parseInt(req.query("page"));
        int perPage = Integer.parseInt(req.query("per_page"));
        // the facility categories asked for; physicians are the directory's category 4
        List<String> categories = List.of(req.query("categories").split(","));
        List<JsonObject> list = new ArrayList<>();
        for (String kind : new String[] {"physician", "medical_facility"}) {
            for (JsonObject provider : near(kind, lat, lng)) {
                boolean asked = kind.equals("physician") ? categories.contains("4")
                        : provider.getAsJsonArray("category_ids").asList().stream().anyMatch(id -> categories.contains(id.getAsString()));
                if (asked && name != null && provider.get("name").getAsString().toLowerCase().contains(name.toLowerCase())) {
                    list.add(provider);
                }
            }
        }
        list.sort(order(req.query("sort_by")));
        JsonArray results = new JsonArray();
        for (JsonElement e : page(list, page, perPage)) {
            JsonObject wrapped = new JsonObject();
            wrapped.add("medical_facility", e);
            results.add(wrapped);
        }
        JsonObject reply = new JsonObject();
        reply.add("results", results);
        reply.addProperty("current_page", page);
        reply.addProperty("per_page", perPage);
        reply.addProperty("total_entries", list.size());
        reply.addProperty("total_pages", (list.size() + perPage - 1) / perPage);
        return Reply.json(200, reply.toString());
    }

    /**
     * The web provider results page (ProvidersWebView): GET lists the kind near lat/lng (categories[] filters),
     * POST the posted saved ids (providers[physicians], providers[medical_facilities]); each row saves through the
     * page's JS bridge.
     */
    private Reply resultsPage(Request req) throws Exception {
        List<JsonObject> list = new ArrayList<>();
        if ("POST".equals(req.method)) {
            for (String kind : new String[] {"physician", "medical_facility"}) {
                String ids = req.form("physician".equals(kind) ? "providers[physicians]" : "providers[medical_facilities]");
                for (JsonObject provider : near(kind, 0, 0)) {
                    if (ids != null && ("," + ids + ",").contains("," + provider.get("id").getAsString() + ",")) {
                        list.add(provider);
                    }
                }
            }
        } else {
            boolean physicians = "physicians".equals(req.matcher.group(1));
            String filter = req.query("categories[]");
            for (JsonObject provider : near(physicians ? "physician" : "medical_facility", number(req, "lat"), number(req, "lng"))) {
                if (filter == null || hasId(provider, physicians ? "specialty_ids" : "category_ids", Integer.parseInt(filter))) {
                    list.add(provider);
                }
            }
            list.sort(order(req.query("sort_by")));
        }
        StringBuilder body = new StringBuilder("<html><body><ul>");
        for (JsonObject provider : list) {
            String save = "physician".equals(provider.get("type").getAsString()) ? "savePhysician" : "saveMedicalFacility";
            body.append("<li>").append(provider.get("name").getAsString().replace("<", "&lt;"))
                    .append(" <button onclick=\"talriLiaAndroid.").append(save).append("(")
                    .append(provider.get("id").getAsString()).append(")\">Save</button></li>");
        }
        return Reply.bytes(200, "text/html; charset=utf-8",
                body.append("</ul></body></html>").toString().getBytes(java.nio.charset.StandardCharsets.UTF_8));
    }

    /**
     * A row of a decision-support section: the option, recommended (green check) or not (red x), its cost level and
     * what it lists.
     */
    private static JsonObject option(JsonObject of, String subtitle, String type, boolean recommended, int careLevel) {
        JsonObject data = new JsonObject();
        data.add("id", of.get("id"));
        data.addProperty("type", type);
        data.add("category", of.get("name"));
        JsonObject row = new JsonObject();
        row.add("title", of.get("name"));
        row.addProperty("subtitle", subtitle);
        row.addProperty("recommended", recommended);
        row.addProperty("care_level", careLevel);
        row.addProperty("icon_server_id", recommended ? "green_check" : "red_x");
        row.add("data", data);
        return row;
    }

    private static JsonObject section(String name, JsonArray rows) {
        JsonObject section = new JsonObject();
        section.addProperty("name", name);
        section.add("rows", rows);
        return section;
    }

    /**
     * Where to get care for a condition or procedure, from its data: a condition's acute care (the emergency room,
     * recommended for an emergency, else urgent care) and the specialists of the condition or procedure.
     */
    private Reply decisionSupport(Request req) throws Exception {
        JsonObject kind = data().getAsJsonObject("decision_support").getAsJsonObject(req.matcher.group(1));
        JsonObject item = kind == null ? null : kind.getAsJsonObject(req.matcher.group(2));
        if (item == null) {
            return Reply.json(404, "{\"error\":\"not found\"}");
        }
        JsonArray sections = new JsonArray();
        if (item.has("emergency")) {
            boolean emergency = item.get("emergency").getAsBoolean();
            JsonArray acute = new JsonArray();
            for (JsonElement e : data().getAsJsonArray("facility_categories")) {
                JsonObject category = e.getAsJsonObject();
                int id = category.get("id").getAsInt();
                if (id == 1 || id == 2) {
                    acute.add(option(category, category.get("detail_text").getAsString(), "MedicalFacilityCategory",
                            emergency == (id == 1), id == 1 ? 4 : 2));
                }
            }
            sections.add(section("acute-care-facilities", acute));
        }
        JsonArray specialists = new JsonArray();
        for (JsonElement e : data().getAsJsonArray("specialties")) {
            if (hasId(item, "specialty_ids", e.getAsJsonObject().get("id").getAsInt())) {
                specialists.add(option(e.getAsJsonObject(), "See a specialist", "MedicalSpecialty", true, 3));
            }
        }
        sections.add(section("medical-specialties", specialists));
        JsonObject decisionSupport = new JsonObject();
        decisionSupport.add("sections", sections);
        JsonObject reply = new JsonObject();
        reply.add("decision_support", decisionSupport);
        return Reply.json(200, reply.toString());
    }

    private JsonObject facility(int id) throws Exception {
        for (JsonElement e : data().getAsJsonArray("providers")) {
            JsonObject provider = e.getAsJsonObject();
            if (provider.get("id").getAsInt() == id && provider.get("type").getAsString().equals("medical_facility")) {
                return provider;
            }
        }
        return null;
    }

    private Reply checkInForm(Request req) throws Exception {
        int id = Integer.parseInt(req.matcher.group(1));
        JsonObject form = data().getAsJsonObject("check_in").getAsJsonObject(String.valueOf(id));
        JsonObject facility = facility(id);
        if (form == null || facility == null) {
            return Reply.json(404, "{\"error\":\"this facility takes no check-ins\"}");
        }
        JsonObject reply = form.deepCopy();
        reply.remove("feedback_fields");
        reply.add("medical_facility_name", facility.get("name"));
        reply.add("facility_street_address", facility.get("street"));
        reply.addProperty("facility_city_state_zip", facility.get("city").getAsString() + ", "
                + facility.get("state_abbreviated").getAsString() + " " + facility.get("zip").getAsString());
        reply.add("facility_phone_number", facility.get("phone"));
        return Reply.json(200, reply.toString());
    }

    private static Map<String, String> formOf(Request req) {
        Map<String, String> form = new java.util.LinkedHashMap<>();
        if (req.body != null && !req.body.isEmpty()) {
            for (String pair : req.body.split("&")) {
                int eq = pair.indexOf('=');
                String key = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
                String value = eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8);
                form.put(key, value);
            }
        }
        return form;
    }

    /** Refuses a post missing any required field of the form, as the app's error dialog expects ({"errors":{...}}). */
    private static JsonObject missing(JsonArray fields, Map<String, String> form) {
        JsonObject errors = new JsonObject();
        for (JsonElement e : fields) {
            JsonObject field = e.getAsJsonObject();
            String name = field.get("name").getAsString();
            if (field.has("required") && field.get("required").getAsBoolean()
                    && (form.get(name) == null || form.get(name).trim().isEmpty())) {
                JsonArray messages = new JsonArray();
                messages.add("can't be blank");
                errors.add(name.replaceAll(".*\\[(.*)\\]", "$1"), messages);
            }
        }
        return errors;
    }

    private Reply checkIn(StubServer server, Request req) throws Exception {
        Map<String, String> form = formOf(req);
        String facilityId = form.get("patient[medical_facility_id]");
        JsonObject checkIn = facilityId == null ? null : data().getAsJsonObject("check_in").getAsJsonObject(facilityId);
        if (checkIn == null) {
            return Reply.json(422, "{\"errors\":{\"medical_facility\":[\"is unknown\"]}}");
        }
        JsonObject errors = missing(checkIn.getAsJsonArray("form_fields"), form);
        if (errors.size() > 0) {
            JsonObject reply = new JsonObject();
            reply.add("errors", errors);
            return Reply.json(422, reply.toString());
        }
        List<Object> checkIns = server.store.list("findcare.check_ins");
        int number;
        synchronized (checkIns) {
            checkIns.add(form);
            number = checkIns.size();
        }
        JsonObject facility = facility(Integer.parseInt(facilityId));
        JsonObject reply = new JsonObject();
        reply.add("medical_facility_name", facility.get("name"));
        reply.addProperty("medical_facility_address", facility.get("street").getAsString() + ", "
                + facility.get("city").getAsString());
        reply.addProperty("instructions", "You are checked in, " + form.get("patient[first_name]") + ".");
        reply.addProperty("form_submit_url", "/pre_registration/" + number + "/feedback");
        reply.addProperty("request_feedback", true);
        reply.add("form_fields", checkIn.getAsJsonArray("feedback_fields"));
        return Reply.json(201, reply.toString());
    }

    private Reply feedback(StubServer server, Request req) throws Exception {
        int number = Integer.parseInt(req.matcher.group(1));
        List<Object> checkIns = server.store.list("findcare.check_ins");
        if (number < 1 || number > checkIns.size()) {
            return Reply.json(404, "{\"error\":\"no such check-in\"}");
        }
        Map<String, String> form = formOf(req);
        @SuppressWarnings("unchecked")
        Map<String, String> checkIn = (Map<String, String>) checkIns.get(number - 1);
        String facilityId = checkIn.get("patient[medical_facility_id]");
        JsonObject errors = missing(data().getAsJsonObject("check_in").getAsJsonObject(facilityId)
                .getAsJsonArray("feedback_fields"), form);
        if (errors.size() > 0) {
            JsonObject reply = new JsonObject();
            reply.add("errors", errors);
            return Reply.json(422, reply.toString());
        }
        server.store.list("findcare.feedback").add(form);
        return Reply.json(200, "{\"message\":\"Thank you, your feedback was sent.\"}");
    }
}
