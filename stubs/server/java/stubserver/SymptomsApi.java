package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The symptom checker's classifier on api.health-service.example. It ranks the content database's
 * conditions for the symptoms answered yes (symptom_yes[] reason codes), scaled by gender and age, from
 * data/symptoms_classifier.json, and suggests the follow-up symptoms of those answered yes. Also the
 * conditions' further reading on www.carehub.example, from data/intelihealth.json.
 */
public class SymptomsApi implements Api {
    static final String HOST = "api.health-service.example";
    static final String FURTHER_READING_HOST = "www.carehub.example";

    private JsonObject data;
    private JsonObject furtherReading;

    @Override
    public void register(StubServer server) {
        server.route(HOST, "GET", "/api/v1/msp/classifiers/symptoms/classify\\.json", this::classify);
        server.route(FURTHER_READING_HOST, "GET", "/api/v1/intelihealth/(\\d+)\\.json", this::furtherReading);
    }

    private Reply furtherReading(Request req) throws Exception {
        synchronized (this) {
            if (furtherReading == null) {
                furtherReading = StubServer.data("intelihealth.json").getAsJsonObject();
            }
        }
        JsonArray additions = furtherReading.getAsJsonArray(req.matcher.group(1));
        if (additions == null) {
            return Reply.json(404, "{\"error\":\"no further reading for condition " + req.matcher.group(1) + "\"}");
        }
        JsonObject out = new JsonObject();
        out.add("additions", additions);
        return Reply.json(200, out.toString());
    }

    private synchronized JsonObject data() throws Exception {
        if (data == null) {
            data = StubServer.data("symptoms_classifier.json").getAsJsonObject();
        }
        return data;
    }

    private Reply classify(Request req) throws Exception {
        String gender = req.query("gender");
        String age = req.query("age");
        List<String> yes = values(req.rawQuery, "symptom_yes[]");
        JsonObject genders = data().getAsJsonObject("gender");
        JsonObject ages = data().getAsJsonObject("age");
        if (gender == null || !genders.has(gender) || age == null || !ages.has(age) || yes.isEmpty()) {
            return Reply.json(400, "{\"error\":\"gender, age and at least one symptom_yes[] are required\"}");
        }
        JsonObject symptoms = data().getAsJsonObject("symptoms");

        Map<String, Double> scores = new LinkedHashMap<>();
        Set<String> followUps = new LinkedHashSet<>();
        for (String code : yes) {
            JsonObject symptom = symptoms.getAsJsonObject(code);
            if (symptom == null) {
                continue;
            }
            for (Map.Entry<String, JsonElement> d : symptom.getAsJsonObject("diagnoses").entrySet()) {
                scores.merge(d.getKey(), d.getValue().getAsDouble(), Double::sum);
            }
            for (JsonElement f : symptom.getAsJsonArray("follow_ups")) {
                followUps.add(f.getAsString());
            }
        }
        for (Map.Entry<String, Double> s : scores.entrySet()) {
            s.setValue(s.getValue() * factor(genders.getAsJsonObject(gender), s.getKey())
                    * factor(ages.getAsJsonObject(age), s.getKey()));
        }
        List<Map.Entry<String, Double>> ranked = new ArrayList<>(scores.entrySet());
        ranked.removeIf(s -> s.getValue() <= 0);
        ranked.sort((a, b) -> a.getValue().equals(b.getValue())
                ? Integer.compare(Integer.parseInt(a.getKey()), Integer.parseInt(b.getKey()))
                : Double.compare(b.getValue(), a.getValue()));

        JsonObject out = new JsonObject();
        JsonArray scoresOut = new JsonArray();
        for (Map.Entry<String, Double> s : ranked) {
            JsonObject row = new JsonObject();
            row.addProperty("original_talrilia_diagnosis_id", Integer.parseInt(s.getKey()));
            row.addProperty("score", s.getValue());
            scoresOut.add(row);
        }
        out.add("scores", scoresOut);

        // the chief symptom (the first one) is never asked again; follow-ups already answered yes keep that answer
        followUps.remove(yes.get(0));
        JsonArray next = new JsonArray();
        for (String code : followUps) {
            JsonObject row = new JsonObject();
            row.addProperty("next_reason_code", Integer.parseInt(code));
            row.addProperty("answer", yes.contains(code) ? "1" : "0");
            next.add(row);
        }
        out.add("next_symptoms", next);

        JsonArray messages = new JsonArray();
        if (ranked.isEmpty()) {
            messages.add(data().get("no_match_message").getAsString());
        }
        out.add("messages", messages);
        return Reply.json(200, out.toString());
    }

    private static double factor(JsonObject factors, String diagnosisId) {
        return factors.has(diagnosisId) ? factors.get(diagnosisId).getAsDouble() : 1;
    }

    /** Every value of a repeated query parameter, in order. */
    private static List<String> values(String rawQuery, String name) {
        List<String> values = new ArrayList<>();
        if (rawQuery == null) {
            return values;
        }
        for (String pair : rawQuery.split("&")) {
            int eq = pair.indexOf('=');
            String key = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
            if (key.equals(name) && eq >= 0) {
                values.add(URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return values;
    }
}
