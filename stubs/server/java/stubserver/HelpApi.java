package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.awt.Color;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Help and web screens at www.carehub.example: an item's images and videos (Media), and the pages the web
 * viewer opens from the help menu and the hotlines (advice lines, partners, glossary, feedback), and the home's
 * feedback survey (tiny.cc) and health literacy site, all from stubs/server/data/help.json; sent feedback is stored in
 * the "feedback" collection, survey answers in "survey_answers".
 */
public class HelpApi implements Api {

    static final String HOST = "www.carehub.example";
    static final String SURVEY_HOST = "tiny.cc";
    static final String LITERACY_HOST = "www.literacy-portal.example";

    @Override
    public void register(StubServer server) {
        // GET /api/v1/media/images?<subject>=<id> (or videos): the media of the one item the query names.
        server.route(HOST, "GET", "/api/v1/media/(images|videos)", req -> {
            String kind = req.matcher.group(1);
            JsonArray found = new JsonArray();
            for (JsonElement e : data().getAsJsonArray("media")) {
                JsonObject item = e.getAsJsonObject();
                String id = req.query(item.get("subject").getAsString());
                if (id != null && id.equals(item.get("subject_id").getAsString())) {
                    found.addAll(item.getAsJsonArray(kind));
                }
            }
            JsonObject reply = new JsonObject();
            reply.add(kind, found);
            return Reply.json(200, reply.toString());
        });

        // An image or a video's thumbnail of the media above (a picture tinted by its id; the thumbnail is smaller).
        server.route(HOST, "GET", "/media/(images|videos)/(\\d+)(_thumb)?\\.png", req -> {
            long id = Long.parseLong(req.matcher.group(2));
            for (JsonElement e : data().getAsJsonArray("media")) {
                for (JsonElement m : e.getAsJsonObject().getAsJsonArray(req.matcher.group(1))) {
                    if (m.getAsJsonObject().get("id").getAsLong() == id) {
                        int size = req.matcher.group(3) != null ? 48 : 240;
                        return Reply.solidPng(size, size, Color.getHSBColor((id * 0.618f) % 1f, 0.5f, 0.9f));
                    }
                }
            }
            return Reply.text(404, "no such media");
        });

        // The advice lines, each number a tel: link.
        server.route(HOST, "GET", "/advice_lines", req -> {
            StringBuilder list = new StringBuilder();
            for (JsonElement e : data().getAsJsonArray("advice_lines")) {
                JsonObject line = e.getAsJsonObject();
                list.append(String.format("<li>%s<br><a href=\"tel:%s\">%s</a> (%s)</li>", esc(line, "name"),
                        line.get("phone").getAsString().replaceAll("[^-0-9]", ""), esc(line, "phone"), esc(line, "hours")));
            }
            return page(200, "Advice Lines", "<ul>" + list + "</ul>");
        });

        server.route(HOST, "GET", "/partners", req -> {
            StringBuilder list = new StringBuilder();
            for (JsonElement e : data().getAsJsonArray("partners")) {
                JsonObject partner = e.getAsJsonObject();
                list.append(String.format("<li><a href=\"%s\">%s</a></li>", esc(partner, "url"), esc(partner, "name")));
            }
            return page(200, "Partners", "<ul>" + list + "</ul>");
        });

        // The glossary in alphabetical order.
        server.route(HOST, "GET", "/glossary", req -> {
            List<JsonObject> terms = new ArrayList<>();
            for (JsonElement e : data().getAsJsonArray("glossary")) {
                terms.add(e.getAsJsonObject());
            }
            terms.sort((a, b) -> a.get("term").getAsString().compareToIgnoreCase(b.get("term").getAsString()));
            StringBuilder list = new StringBuilder();
            for (JsonObject term : terms) {
                list.append(String.format("<dt>%s</dt><dd>%s</dd>", esc(term, "term"), esc(term, "definition")));
            }
            return page(200, "Glossary", "<dl>" + list + "</dl>");
        });

        // The feedback form carries the device details the app put in the query; a post stores the message with them.
        server.route(HOST, "GET", "/feedbacks/new", req -> {
            StringBuilder hidden = new StringBuilder();
            for (String name : new String[] {"android_version", "device_os", "device_name", "device_model"}) {
                String value = req.query(name);
                hidden.append(String.format("<input type=\"hidden\" name=\"%s\" value=\"%s\">", name,
                        value == null ? "" : value.replace("&", "&amp;").replace("\"", "&quot;").replace("<", "&lt;")));
            }
            return page(200, "Send feedback", "<form method=\"post\" action=\"/feedbacks\">" + hidden
                    + "<textarea name=\"message\"></textarea><input type=\"submit\" value=\"Send\"></form>");
        });
        server.route(HOST, "POST", "/feedbacks", req -> {
            String message = req.form("message");
            if (message == null || message.trim().isEmpty()) {
                return page(422, "Send feedback", "<p>Please write a message.</p>");
            }
            Map<String, Object> feedback = new HashMap<>();
            feedback.put("message", message);
            feedback.put("device_model", String.valueOf(req.form("device_model")));
            feedback.put("android_version", String.valueOf(req.form("android_version")));
            server.store.list("feedback").add(feedback);
            return page(200, "Send feedback", "<p>Thank you for your feedback.</p>");
        });

        // The home's feedback tile: the survey behind the short link, a form of its questions; a post that answers
        // the required ones (with one of the offered options) stores the answers.
        server.route(SURVEY_HOST, "GET", "/(\\w+)", req -> {
            // This stub answers a tiny.cc short link itself with 200 and a form page built from
            // help.json, while the public tiny.cc service answers a short link with a redirect to
            // its target address.
            JsonObject survey = survey(req.matcher.group(1));
            if (survey == null) {
                return Reply.text(404, "no such survey");
            }
            StringBuilder form = new StringBuilder("<form method=\"post\" action=\"/" + req.matcher.group(1) + "\">");
            for (JsonElement e : survey.getAsJsonArray("questions")) {
                JsonObject question = e.getAsJsonObject();
                form.append(String.format("<p>%s<br>", esc(question, "label")));
                if (question.has("options")) {
                    for (JsonElement option : question.getAsJsonArray("options")) {
                        String value = option.getAsString().replace("&", "&amp;").replace("<", "&lt;")
                                .replace("\"", "&quot;");
                        form.append(String.format("<label><input type=\"radio\" name=\"%s\" value=\"%s\">%s</label> ",
                                esc(question, "name"), value, value));
                    }
                } else {
                    form.append(String.format("<textarea name=\"%s\"></textarea>", esc(question, "name")));
                }
                form.append("</p>");
            }
            return page(200, esc(survey, "title"), form + "<input type=\"submit\" value=\"Send\"></form>");
        });
        server.route(SURVEY_HOST, "POST", "/(\\w+)", req -> {
            JsonObject survey = survey(req.matcher.group(1));
            if (survey == null) {
                return Reply.text(404, "no such survey");
            }
            Map<String, Object> answers = new HashMap<>();
            for (JsonElement e : survey.getAsJsonArray("questions")) {
                JsonObject question = e.getAsJsonObject();
                String answer = req.form(question.get("name").getAsString());
                answer = answer == null ? "" : answer.trim();
                boolean offered = answer.isEmpty() || !question.has("options")
                        || question.getAsJsonArray("options").contains(new JsonPrimitive(answer));
                boolean required = question.has("required") && question.get("required").getAsBoolean();
                if (!offered || (required && answer.isEmpty())) {
                    return page(422, esc(survey, "title"),
                            String.format("<p>Please answer: %s</p>", esc(question, "label")));
                }
                answers.put(question.get("name").getAsString(), answer);
            }
            answers.put("survey", req.matcher.group(1));
            server.store.list("survey_answers").add(answers);
            return page(200, esc(survey, "title"), "<p>Thank you for taking the survey.</p>");
        });

        // The home's health literacy tile: the literacy site's page of topics.
        server.route(LITERACY_HOST, "GET", "/", req -> {
            JsonObject literacy = data().getAsJsonObject("literacy");
            StringBuilder list = new StringBuilder();
            for (JsonElement e : literacy.getAsJsonArray("topics")) {
                JsonObject topic = e.getAsJsonObject();
                list.append(String.format("<h2>%s</h2><p>%s</p>", esc(topic, "title"), esc(topic, "text")));
            }
            return page(200, esc(literacy, "title"), list.toString());
        });
    }

    /** The survey of a short link's code, or null. */
    private static JsonObject survey(String code) throws java.io.IOException {
        JsonElement survey = data().getAsJsonObject("surveys").get(code);
        return survey == null ? null : survey.getAsJsonObject();
    }

    private static JsonObject data() throws java.io.IOException {
        return StubServer.data("help.json").getAsJsonObject();
    }

    private static String esc(JsonObject o, String key) {
        return o.get(key).getAsString().replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    private static Reply page(int status, String title, String body) {
        return Reply.bytes(status, "text/html; charset=utf-8", ("<html><head><title>" + title + "</title></head><body><h1>"
                + title + "</h1>" + body + "</body></html>").getBytes(java.nio.charset.StandardCharsets.UTF_8));
    }
}
