package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the appointment server (www.carebook.example): appointment books (data/appointments.json), the
 * insurance carriers (all, and a book's) and a week's free slots from the office hours less the booked ones, appointment requests, their
 * confirmation, rescheduling, cancelling and read-back, and the family's appointments (AuthApi's family reply). A slot
 * is taken once an appointment on it is submitted and until it is cancelled or moved. Open appointment requests (the
 * request form's JSON) are checked and kept, with the provider look-up and available days the form reads.
 * Times are wall-clock times of this JVM, in the forms the app writes and reads.
 */
public class AppointmentsApi implements Api {
    static final String HOST = AuthApi.HOST;
    private static final String[] BOOK_HOSTS = {HOST, "www.appointments.example", "www.careservice.example",
        "www.provider-directory.example", "www.care-finder.example", "www.provider-search.example"};
    private static final String[] OPEN_REQUEST_HOSTS = {"www.careservice.example", "www.careportal.example",
        "www.provider-directory.example", "www.care-finder.example", "www.provider-search.example"};
    private static final DateTimeFormatter SERVER_TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss'Z'");

    @Override
    public void register(StubServer server) {
        for (String host : BOOK_HOSTS) {
            server.route(host, "GET", "/appointment_books/(\\d+)(?:\\.json)?", req -> {
                JsonObject book = book(req.matcher.group(1));
                if (book == null) {
                    return notFound();
                }
                JsonObject reply = new JsonObject();
                reply.add("appointment_book", book);
                return Reply.json(200, reply.toString());
            });
        }
        server.route(HOST, "GET", "/appointment_books/(\\d+)/insurance_carriers\\.json", req -> {
            JsonObject book = book(req.matcher.group(1));
            if (book == null) {
                return notFound();
            }
            JsonArray data = new JsonArray();
            for (JsonElement carrier : book.getAsJsonArray("insurance_carriers")) {
                JsonObject item = new JsonObject();
                item.add("insurance_carrier", carrier);
                data.add(item);
            }
            JsonObject reply = new JsonObject();
            reply.add("_data", data);
            return Reply.json(200, reply.toString());
        });
        server.route(HOST, "GET", "/api/insurance_carriers", req -> {
            long since = req.query("last_updated_since") == null ? 0 : Long.parseLong(req.query("last_updated_since"));
            JsonArray data = new JsonArray();
            for (JsonElement carrier : data().getAsJsonArray("insurance_carriers")) {
                if (carrier.getAsJsonObject().get("last_updated_at").getAsLong() > since) {
                    JsonObject item = new JsonObject();
                    item.add("insurance_carrier", carrier);
                    data.add(item);
                }
            }
            JsonObject reply = new JsonObject();
            reply.add("_data", data);
            return Reply.json(200, reply.toString());
        });
        server.route(HOST, "GET", "/appointment_books/(\\d+)/schedule", req -> schedule(server, req));
        server.route(HOST, "POST", "/appointments/create", req -> create(server, req));
        server.route(HOST, "PUT", "/appointments/(\\d+)", req -> update(server, req));
        server.route(HOST, "POST", "/appointments/submit", req -> submit(server, req));
        server.route(HOST, "DELETE", "/appointments/(\\d+)/?", req -> cancel(server, req));
        server.route(HOST, "GET", "/appointments/(\\d+)\\.json", req -> {
            Map<String, Object> appointment = ownAppointment(server, req, req.matcher.group(1));
            if (appointment == null) {
                return AuthApi.session(server, req) == null ? unauthorized() : notFound();
            }
            JsonObject reply = new JsonObject();
            reply.add("appointment", json(appointment));
            return Reply.json(200, reply.toString());
        });
        server.route("www.appointments.example", "GET", "/api/appointments/v1/providers/get_provider_by_remote_id",
                req -> {
                    for (JsonElement e : books()) {
                        JsonObject book = e.getAsJsonObject();
                        if (book.has("local_provider_id")
                                && book.get("remote_provider_id").getAsString().equals(req.query("remote_provider_id"))) {
                            return Reply.json(200, "{\"id\":" + book.get("local_provider_id").getAsLong() + "}");
                        }
                    }
                    return notFound();
                });
        server.route("www.appointments.example", "GET", "/api/appointments/v1/providers/(\\d+)/available_days", req -> {
            for (JsonElement e : books()) {
                JsonObject book = e.getAsJsonObject();
                if (book.has("local_provider_id") && book.get("local_provider_id").getAsString().equals(req.matcher.group(1))) {
                    JsonArray days = new JsonArray();
                    for (JsonElement day : book.getAsJsonArray("available_days")) {
                        JsonObject item = new JsonObject();
                        item.add("name", day);
                        days.add(item);
                    }
                    JsonObject reply = new JsonObject();
                    reply.add("available_days", days);
                    return Reply.json(200, reply.toString());
                }
            }
            return notFound();
        });
        for (String host : OPEN_REQUEST_HOSTS) {
            server.route(host, "POST", "/api/appointments/v1/appointment_books/(\\d+)/appointments\\.json",
                    req -> openRequest(server, req));
        }
    }

    /** The family's submitted, not cancelled appointments (for the family reply). */
    static JsonArray familyAppointments(StubServer server, String familyId) {
        JsonArray result = new JsonArray();
        synchronized (appointments(server)) {
            for (Object value : appointments(server)) {
                Map<String, Object> appointment = cast(value);
                if (familyId.equals(appointment.get("family_id")) && Boolean.TRUE.equals(appointment.get("submitted"))
                        && appointment.get("deleted_at") == null) {
                    result.add(json(appointment));
                }
            }
        }
        return result;
    }

    // BOOKS AND SLOTS

    private static JsonObject data() {
        try {
            return StubServer.data("appointments.json").getAsJsonObject();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static JsonArray books() {
        return data().getAsJsonArray("appointment_books");
    }

    private static JsonObject book(String id) {
        for (JsonElement e : books()) {
            if (e.getAsJsonObject().get("id").getAsString().equals(id)) {
                return e.getAsJsonObject();
            }
        }
        return null;
    }

    /** Days from date_needed on, each with one "available" block per free slot of the office hours. */
    private static Reply schedule(StubServer server, Request req) {
        JsonObject book = book(req.matcher.group(1));
        if (book == null) {
            return notFound();
        }
        LocalDate day;
        int window;
        try {
            day = LocalDate.parse(req.query("date_needed"), DateTimeFormatter.ofPattern("yyyy/MM/dd"));
            window = Integer.parseInt(req.query("window"));
        } catch (Exception e) {
            return Reply.json(422, "{\"errors\":[\"date_needed and window are required\"]}");
        }
        JsonObject hours = book.getAsJsonObject("hours");
        List<Integer> openDays = new ArrayList<>();
        for (JsonElement d : hours.getAsJsonArray("days")) {
            openDays.add(d.getAsInt());
        }
        int interval = book.get("appointment_start_interval").getAsInt();
        int increment = book.get("appointment_increment").getAsInt();
        LocalDateTime now = LocalDateTime.now();
        JsonArray days = new JsonArray();
        for (int i = 0; i < window; i++, day = day.plusDays(1)) {
            JsonArray blocks = new JsonArray();
            if (openDays.contains(day.getDayOfWeek().getValue())) {
                LocalDateTime end = day.atTime(LocalTime.parse(hours.get("end").getAsString()));
                for (LocalDateTime start = day.atTime(LocalTime.parse(hours.get("start").getAsString()));
                        !start.plusSeconds(increment).isAfter(end); start = start.plusMinutes(interval)) {
                    if (start.isAfter(now) && taker(server, book.get("id").getAsString(), start, null) == null) {
                        JsonObject block = new JsonObject();
                        block.addProperty("type", "available");
                        block.addProperty("start_dt", start.format(SERVER_TIME));
                        block.addProperty("end_dt", start.plusSeconds(increment).format(SERVER_TIME));
                        block.add("discounts", new JsonArray());
                        blocks.add(block);
                    }
                }
            }
            JsonObject entry = new JsonObject();
            entry.addProperty("date", day.toString());
            entry.add("blocks", blocks);
            days.add(entry);
        }
        JsonObject reply = new JsonObject();
        reply.add("days", days);
        reply.addProperty("appointment_increment", increment);
        return Reply.json(200, reply.toString());
    }

    /** The submitted, not cancelled appointment (other than `except`) holding that slot of the book, or null. */
    private static Map<String, Object> taker(StubServer server, String bookId, LocalDateTime start, Object except) {
        synchronized (appointments(server)) {
            for (Object value : appointments(server)) {
                Map<String, Object> appointment = cast(value);
                if (appointment != except && bookId.equals(appointment.get("appointment_book_id"))
                        && Boolean.TRUE.equals(appointment.get("submitted")) && appointment.get("deleted_at") == null
                        && start.format(SERVER_TIME).equals(appointment.get("scheduled_at"))) {
                    return appointment;
                }
            }
        }
        return null;
    }

    // APPOINTMENTS

    private static Reply create(StubServer server, Request req) {
        String bookId = req.form("appointment[appointment_book_id]");
        JsonObject book = bookId == null ? null : book(bookId);
        if (book == null) {
            return Reply.json(422, "{\"errors\":[\"Appointment book can't be blank\"]}");
        }
        Map<String, Object> appointment = new HashMap<>();
        appointment.put("appointment_book_id", bookId);
        String error = apply(server, req, appointment, book);
        if (error != null) {
            return Reply.json(422, "{\"errors\":[\"" + error + "\"]}");
        }
        synchronized (appointments(server)) {
            appointment.put("id", String.valueOf(6000 + appointments(server).size()));
            appointments(server).add(appointment);
        }
        return appointmentReply(201, appointment);
    }

    /** The confirm step (family member and payment of the request) and a reschedule (a new slot). */
    private static Reply update(StubServer server, Request req) {
        Map<String, Object> session = AuthApi.session(server, req);
        if (session == null) {
            return unauthorized();
        }
        Map<String, Object> appointment = find(server, req.matcher.group(1));
        if (appointment == null || (appointment.get("family_id") != null
                && !appointment.get("family_id").equals(session.get("family_id")))) {
            return notFound();
        }
        String memberId = req.form("appointment[family_member_id]");
        if (memberId != null && !"0".equals(memberId) && !inFamily(server, (String) session.get("family_id"), memberId)) {
            return Reply.json(422, "{\"errors\":[\"Family member is not in your family\"]}");
        }
        String error = apply(server, req, appointment, book((String) appointment.get("appointment_book_id")));
        if (error != null) {
            return Reply.json(422, "{\"errors\":[\"" + error + "\"]}");
        }
        appointment.put("family_id", session.get("family_id"));
        return appointmentReply(200, appointment);
    }

    private static Reply submit(StubServer server, Request req) {
        Map<String, Object> session = AuthApi.session(server, req);
        if (session == null) {
            return unauthorized();
        }
        Map<String, Object> appointment = find(server, req.form("id"));
        if (appointment == null || !session.get("family_id").equals(appointment.get("family_id"))) {
            return notFound();
        }
        if (!inFamily(server, (String) session.get("family_id"), (String) appointment.get("family_member_id"))) {
            return Reply.json(422, "{\"errors\":[\"Choose a family member\"]}");
        }
        synchronized (appointments(server)) {
            LocalDateTime start = LocalDateTime.parse((String) appointment.get("scheduled_at"), SERVER_TIME);
            if (taker(server, (String) appointment.get("appointment_book_id"), start, appointment) != null) {
                return Reply.json(422, "{\"errors\":[\"This time is no longer available\"]}");
            }
            appointment.put("submitted", true);
        }
        appointment.put("zip", req.query("zip"));
        JsonObject book = book((String) appointment.get("appointment_book_id"));
        appointment.put("office_confirmed", book.get("appointment_booking").getAsBoolean());
        return appointmentReply(200, appointment);
    }

    private static Reply cancel(StubServer server, Request req) {
        Map<String, Object> appointment = ownAppointment(server, req, req.matcher.group(1));
        if (appointment == null) {
            return AuthApi.session(server, req) == null ? unauthorized() : notFound();
        }
        appointment.put("deleted_at", LocalDateTime.now().format(SERVER_TIME));
        appointment.put("cancel_reason", req.query("remove_message"));
        return appointmentReply(200, appointment);
    }

    /**
     * Takes the posted appointment fields; a new slot must be one of the book's slots and free (the appointment's own
     * slot excepted). Returns an error message or null.
     */
    private static String apply(StubServer server, Request req, Map<String, Object> appointment, JsonObject book) {
        String scheduledAt = req.form("appointment[scheduled_at]");
        if (scheduledAt != null) {
            LocalDateTime start;
            try {
                Date date = new SimpleDateFormat("yyyy-MM-dd hh:mm a").parse(scheduledAt);
                start = new java.sql.Timestamp(date.getTime()).toLocalDateTime();
            } catch (ParseException e) {
                return "Scheduled at is invalid";
            }
            if (!isSlot(book, start)) {
                return "This time is not offered";
            }
            if (!start.format(SERVER_TIME).equals(appointment.get("scheduled_at"))
                    && taker(server, book.get("id").getAsString(), start, appointment) != null) {
                return "This time is no longer available";
            }
            appointment.put("scheduled_at", start.format(SERVER_TIME));
            appointment.put("end_scheduled_at",
                    start.plusSeconds(book.get("appointment_increment").getAsInt()).format(SERVER_TIME));
        } else if (appointment.get("scheduled_at") == null) {
            return "Scheduled at can't be blank";
        }
        String reason = req.form("appointment[appointment_reason_id]");
        if (reason != null) {
            appointment.put("appointment_reason_id", reason);
        } else if (appointment.get("appointment_reason_id") == null) {
            return "Appointment reason can't be blank";
        }
        for (String name : new String[] {"family_member_id", "appointment_type", "insurance_carrier_id",
                "insurance_carrier_plan_id", "new_patient"}) {
            String value = req.form("appointment[" + name + "]");
            if (value != null) {
                appointment.put(name, value);
            }
        }
        return null;
    }

    private static boolean isSlot(JsonObject book, LocalDateTime start) {
        JsonObject hours = book.getAsJsonObject("hours");
        boolean openDay = false;
        for (JsonElement d : hours.getAsJsonArray("days")) {
            openDay |= d.getAsInt() == start.getDayOfWeek().getValue();
        }
        LocalTime from = LocalTime.parse(hours.get("start").getAsString());
        LocalTime time = start.toLocalTime();
        long minutes = java.time.Duration.between(from, time).toMinutes();
        return openDay && minutes >= 0 && minutes % book.get("appointment_start_interval").getAsInt() == 0
                && !time.plusSeconds(book.get("appointment_increment").getAsInt())
                        .isAfter(LocalTime.parse(hours.get("end").getAsString()));
    }

    private static boolean inFamily(StubServer server, String familyId, String memberId) {
        for (Map<String, Object> member : AuthApi.members(server, familyId)) {
            if (String.valueOf(member.get("id")).equals(memberId)) {
                return true;
            }
        }
        return false;
    }

    private static Map<String, Object> find(StubServer server, String id) {
        synchronized (appointments(server)) {
            for (Object value : appointments(server)) {
                if (cast(value).get("id").equals(id)) {
                    return cast(value);
                }
            }
        }
        return null;
    }

    /** The appointment if it belongs to the signed-in family. */
    private static Map<String, Object> ownAppointment(StubServer server, Request req, String id) {
        Map<String, Object> session = AuthApi.session(server, req);
        Map<String, Object> appointment = find(server, id);
        return session == null || appointment == null || !session.get("family_id").equals(appointment.get("family_id"))
                ? null : appointment;
    }

    private static Reply appointmentReply(int status, Map<String, Object> appointment) {
        JsonObject reply = new JsonObject();
        reply.add("appointment", json(appointment));
        return Reply.json(status, reply.toString());
    }

    private static JsonObject json(Map<String, Object> appointment) {
        JsonObject json = new JsonObject();
        json.addProperty("id", Long.parseLong((String) appointment.get("id")));
        json.addProperty("appointment_book_id", Long.parseLong((String) appointment.get("appointment_book_id")));
        json.addProperty("appointment_reason_id", Long.parseLong((String) appointment.get("appointment_reason_id")));
        json.addProperty("appointment_type", (String) appointment.get("appointment_type"));
        json.addProperty("office_confirmed", Boolean.TRUE.equals(appointment.get("office_confirmed")));
        json.addProperty("scheduled_at", (String) appointment.get("scheduled_at"));
        json.addProperty("end_scheduled_at", (String) appointment.get("end_scheduled_at"));
        json.addProperty("deleted_at", (String) appointment.get("deleted_at"));
        for (String name : new String[] {"family_member_id", "insurance_carrier_id", "insurance_carrier_plan_id"}) {
            String value = (String) appointment.get(name);
            if (value != null && !value.isEmpty()) {
                json.addProperty(name, Long.parseLong(value));
            }
        }
        JsonObject book = book((String) appointment.get("appointment_book_id"));
        JsonObject info = new JsonObject();
        info.add("appointable_id", book.get("appointable_id"));
        info.add("appointable_name", book.getAsJsonObject("provider_card_view").getAsJsonArray("addresses").get(0)
                .getAsJsonObject().get("name"));
        info.add("appointable_type", book.get("appointable_type"));
        json.add("appointable_info", info);
        json.add("discounts", new JsonArray());
        json.add("applied_discounts", new JsonArray());
        return json;
    }

    // OPEN REQUESTS

    /** The request form's {"appointments":[{...}]}: names and a way to call back are required. */
    private static Reply openRequest(StubServer server, Request req) {
        JsonObject book = null;
        for (JsonElement e : books()) {
            JsonElement remote = e.getAsJsonObject().get("remote_appointment_book_id");
            if (remote != null && remote.getAsString().equals(req.matcher.group(1))) {
                book = e.getAsJsonObject();
            }
        }
        if (book == null) {
            return notFound();
        }
        JsonObject request;
        try {
            request = req.json().getAsJsonArray("appointments").get(0).getAsJsonObject();
        } catch (Exception e) {
            return Reply.json(422, "{\"appointments\":[\"can't be blank\"]}");
        }
        JsonObject errors = new JsonObject();
        for (String name : new String[] {"first_name", "last_name", "phone_number"}) {
            if (!request.has(name) || request.get(name).getAsString().trim().isEmpty()) {
                JsonArray messages = new JsonArray();
                messages.add(name.replace('_', ' ') + " can't be blank");
                errors.add(name, messages);
            }
        }
        if (errors.size() > 0) {
            return Reply.json(422, errors.toString());
        }
        Map<String, Object> stored = new HashMap<>();
        stored.put("appointment_book_id", book.get("id").getAsString());
        stored.put("host", req.host);
        stored.put("request", request.toString());
        server.store.list("open_appointment_requests").add(stored);
        JsonObject reply = new JsonObject();
        reply.addProperty("status", "received");
        return Reply.json(200, reply.toString());
    }

    private static List<Object> appointments(StubServer server) {
        return server.store.list("appointments");
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> cast(Object value) {
        return (Map<String, Object>) value;
    }

    private static Reply notFound() {
        return Reply.json(404, "{\"error\":\"Not found\"}");
    }

    private static Reply unauthorized() {
        return Reply.json(401, "{\"error\":\"You need to sign in or sign up before continuing.\"}");
    }
}
