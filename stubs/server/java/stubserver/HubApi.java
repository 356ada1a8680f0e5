package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import javax.imageio.ImageIO;

/**
 * The user hub's insurance services: the carrier list and each carrier with its plans (www.carehub.example), the
 * employers a carrier serves, the carriers' and employers' logos, the co-brand data of a member's saved carrier, the
 * member id / group number check (www.insurance-portal.example), and the insurer account link (www.insurer.example
 * navigator): a link with the insurer user name and password writes the member's insurer documents into the document
 * store ("my_documents", which MyDocumentsApi serves to the app's sync): family members, claims, contacts and
 * credentials vaulted with the key the app sends, the ID card list and the card images (served under
 * www.carebook.example/images/). A wrong password is refused; unlinking removes the documents. Data set:
 * data/insurance.json.
 */
public class HubApi implements Api {

    static final String CARRIERS = "/api/v1/insurance_carriers";
    static final String NAVIGATOR = "/navigator/login/([^/]+)/documents/my-insurances/member_services/([^/]+)";

    @Override
    public void register(StubServer server) {
        server.route("www.carehub.example", "GET", CARRIERS + "\\.json", req -> {
            JsonArray list = new JsonArray();
            for (JsonElement c : data().getAsJsonArray("carriers")) {
                JsonObject skinny = new JsonObject();
                for (String field : new String[] {"id", "name", "highlighted"}) {
                    if (c.getAsJsonObject().has(field)) {
                        skinny.add(field, c.getAsJsonObject().get(field));
                    }
                }
                list.add(skinny);
            }
            return Reply.json(200, list.toString());
        });
        server.route("www.carehub.example", "GET", CARRIERS + "/(\\d+)\\.json", req -> {
            JsonObject carrier = carrier(Integer.parseInt(req.matcher.group(1)));
            if (carrier == null) {
                return Reply.json(404, "{\"error\":\"not found\"}");
            }
            carrier = carrier.deepCopy();
            carrier.remove("co_brand");
            return Reply.json(200, carrier.toString());
        });
        server.route("www.carehub.example", "GET", "/api/v1/employer_solutions/carriers/(\\d+)/employers\\.json", req -> {
            JsonObject employers = data().getAsJsonObject("employers");
            JsonObject reply = new JsonObject();
            reply.add("employers", employers.has(req.matcher.group(1)) ? employers.get(req.matcher.group(1)) : new JsonArray());
            return Reply.json(200, reply.toString());
        });
        // the home's and My Insurance's logo (LogoManager): a carrier's or an employer's logo address, and the logo,
        // a plain placeholder in a colour of its own
        server.route("www.carehub.example", "GET", "/api/v1/employer_solutions/(carriers|employers)/(\\d+)\\.json", req -> {
            if (!known(req.matcher.group(1), Integer.parseInt(req.matcher.group(2)))) {
                return Reply.json(404, "{\"error\":\"not found\"}");
            }
            return Reply.json(200, "{\"logo\":\"https://www.carehub.example/api/v1/employer_solutions/"
                    + req.matcher.group(1) + "/" + req.matcher.group(2) + "/logo.png\"}");
        });
        server.route("www.carehub.example", "GET", "/api/v1/employer_solutions/(carriers|employers)/(\\d+)/logo\\.png", req -> {
            int id = Integer.parseInt(req.matcher.group(2));
            if (!known(req.matcher.group(1), id)) {
                return Reply.text(404, "not found");
            }
            return Reply.solidPng(160, 48, new Color((req.matcher.group(1).hashCode() * 31 + id) * 0x9e3779 & 0x7f7f7f));
        });
        // the provider screens ask the same co-brand (CoBrand keeps the first asker's host for the member): the results
        // list (www.careservice.example), the name search, the doctor's and the facility's pages
        for (String host : new String[] {"www.carehub.example", "www.careservice.example", "www.provider-search.example",
                "www.provider-directory.example", "www.care-finder.example"}) {
            server.route(host, "GET", "/api/v1/employer_solutions/family_members/([^/]+)/co_brand\\.json", req -> {
                JsonObject carrier = carrier(savedCarrierId(server, req.matcher.group(1)));
                if (carrier == null || !carrier.has("co_brand")) {
                    return Reply.text(206, "");
                }
                return Reply.json(200, carrier.get("co_brand").toString());
            });
        }
        server.route("www.insurance-portal.example", "GET", "/api/v1/narrow_network/(\\d+)/validate_member_info/([^/]+)/([^/]+)", req -> {
            int carrierId = Integer.parseInt(req.matcher.group(1));
            String memberId = decode(req.matcher.group(2));
            String group = decode(req.matcher.group(3));
            for (JsonElement e : data().getAsJsonArray("members")) {
                JsonObject m = e.getAsJsonObject();
                if (m.get("carrier_id").getAsInt() == carrierId && m.get("member_id").getAsString().equalsIgnoreCase(memberId)
                        && m.get("group_number").getAsString().equals(group)) {
                    return Reply.json(200, "{\"account_link_id\":\"" + m.get("account_link_id").getAsString() + "\"}");
                }
            }
            return Reply.json(422, "{\"error\":{\"message\":\"<p>The member ID and group number do not match our records.</p>\"}}");
        });
        server.route("www.insurer.example", "PUT", NAVIGATOR + "/refresh\\.json", req -> link(server, req));
        server.route("www.insurer.example", "GET", NAVIGATOR + "\\.json", req -> {
            Object link = server.store.map("hub_links").get(req.matcher.group(2).toLowerCase());
            if (link == null) {
                return Reply.json(404, "{\"error\":\"not linked\"}");
            }
            return Reply.json(200, "{\"status\":\"done\",\"meta\":{\"updatedAt\":\"" + ((Map<?, ?>) link).get("updated_at") + "\"}}");
        });
        server.route("www.insurer.example", "DELETE", NAVIGATOR + "\\.json", req -> {
            String uuid = req.matcher.group(2).toLowerCase();
            server.store.map("hub_links").remove(uuid);
            Map<String, Object> documents = server.store.map("my_documents");
            documents.keySet().removeIf(k -> k.startsWith(req.matcher.group(1) + "/" + uuid));
            server.store.map("hub_images").keySet().removeIf(k -> k.startsWith(uuid));
            return Reply.json(200, "{}");
        });
        server.route("www.carebook.example", "GET", "/images/(.+)", req -> {
            String image = (String) server.store.map("hub_images").get(decode(req.matcher.group(1)));
            return image == null ? Reply.text(404, "not found")
                    : Reply.bytes(200, "application/octet-stream", Base64.getDecoder().decode(image));
        });
    }

    /** The link: the insurer account of the user name and password; its documents, vaulted with the app's key. */
    private static Reply link(StubServer server, Request req) throws Exception {
        String member = req.matcher.group(1);
        String uuid = req.matcher.group(2).toLowerCase();
        JsonObject account = null;
        for (JsonElement e : data().getAsJsonArray("insurer_accounts")) {
            JsonObject a = e.getAsJsonObject();
            if (a.get("username").getAsString().equals(req.form("credentials[username]"))
                    && a.get("password").getAsString().equals(req.form("credentials[password]"))) {
                account = a;
            }
        }
        if (account == null) {
            return Reply.json(401, "{\"errors\":[\"There was an error authenticating your username and password.\"]}");
        }
        String keyText = req.form("credentials[encryption_key]");
        if (keyText == null) {
            return Reply.json(422, "{\"message\":\"Unprocessible entity: no encryption key\"}");
        }
        byte[] key1 = Base64.getMimeDecoder().decode(decode(keyText));

        Map<String, Object> documents = server.store.map("my_documents");
        MyDocumentsApi.documents(server);
        String prefix = member + "/" + uuid;
        JsonObject subDocuments = new JsonObject();
        subDocuments.addProperty("familyMembers", uuid + "-family-members");
        subDocuments.addProperty("claims", uuid + "-claims");
        subDocuments.addProperty("contactInfo", uuid + "-contact-info");
        subDocuments.addProperty("credentials", uuid + "-credentials");
        subDocuments.addProperty("idCards", uuid + "-id-cards");
        subDocuments.add("syncErrors", new JsonArray());
        JsonObject linkDocument = new JsonObject();
        linkDocument.add("sub_documents", subDocuments);
        documents.put(prefix, linkDocument.toString());

        JsonObject family = new JsonObject();
        JsonArray names = account.getAsJsonArray("family_members");
        byte[] familySalt = salt();
        for (int i = 0; i < names.size(); i++) {
            JsonObject person = new JsonObject();
            person.addProperty("name", names.get(i).getAsString());
            family.add(String.valueOf(i), vaulted(key1, familySalt, person.toString()));
        }
        documents.put(prefix + "-family-members", family.toString());
        documents.put(prefix + "-claims", vaultedItems(key1, account.getAsJsonArray("claims"), "claim-").toString());
        documents.put(prefix + "-contact-info", vaultedItems(key1, account.getAsJsonArray("contacts"), "contact-").toString());
        JsonObject credentials = new JsonObject();
        credentials.addProperty("username", req.form("credentials[username]"));
        credentials.addProperty("password", req.form("credentials[password]"));
        JsonObject credentialItems = new JsonObject();
        credentialItems.add("credentials", vaulted(key1, salt(), credentials.toString()));
        documents.put(prefix + "-credentials", credentialItems.toString());

        JsonObject cards = new JsonObject();
        for (Map.Entry<String, JsonElement> dependent : account.getAsJsonObject("id_cards").entrySet()) {
            JsonObject types = new JsonObject();
            for (JsonElement type : dependent.getValue().getAsJsonArray()) {
                String link = uuid + "-card-" + dependent.getKey() + "-" + type.getAsString();
                byte[] png = cardImage(names.get(Integer.parseInt(dependent.getKey())).getAsString(), type.getAsString());
                byte[] sealed = seal(key1, salt(), Base64.getEncoder().encodeToString(png).getBytes(StandardCharsets.US_ASCII));
                server.store.map("hub_images").put(link, Base64.getEncoder().encodeToString(sealed));
                types.addProperty(type.getAsString(), link);
            }
            types.addProperty("_etag", MyDocumentsApi.md5(types.toString()));
            cards.add(dependent.getKey(), types);
        }
        documents.put(prefix + "-id-cards", cards.toString());

        Map<String, Object> link = new HashMap<>();
        link.put("member_id", member);
        link.put("username", req.form("credentials[username]"));
        link.put("updated_at", java.time.format.DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ssZ")
                .format(java.time.ZonedDateTime.now(java.time.ZoneOffset.UTC)));
        server.store.map("hub_links").put(uuid, link);
        return Reply.json(202, "{\"eta\":\"1\",\"status\":\"accepted\"}");
    }

    private static JsonObject vaultedItems(byte[] key1, JsonArray items, String keyPrefix) throws Exception {
        JsonObject document = new JsonObject();
        byte[] salt = salt();
        for (int i = 0; i < items.size(); i++) {
            document.add(keyPrefix + i, vaulted(key1, salt, items.get(i).toString()));
        }
        return document;
    }

    /** One vaulted item; the items of one document share the salt (the app stretches the key once per document). */
    private static JsonObject vaulted(byte[] key1, byte[] salt, String json) throws Exception {
        JsonObject item = new JsonObject();
        item.addProperty("vaulted_data", Base64.getEncoder().encodeToString(seal(key1, salt, json.getBytes(StandardCharsets.UTF_8))));
        return item;
    }

    /** The vault's format: IV (16) + salt (8) + AES/CBC of the data under key1 stretched with the salt (PBKDF2, 5000). */
    static byte[] seal(byte[] key1, byte[] salt, byte[] data) throws Exception {
        byte[] iv = new byte[16];
        new SecureRandom().nextBytes(iv);
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(pbkdf2(key1, salt, 5000, 32), "AES"), new IvParameterSpec(iv));
        byte[] sealed = cipher.doFinal(data);
        byte[] all = new byte[24 + sealed.length];
        System.arraycopy(iv, 0, all, 0, 16);
        System.arraycopy(salt, 0, all, 16, 8);
        System.arraycopy(sealed, 0, all, 24, sealed.length);
        return all;
    }

    private static byte[] salt() {
        byte[] salt = new byte[8];
        new SecureRandom().nextBytes(salt);
        return salt;
    }

    /** PBKDF2 with HMAC-SHA1 over the key's bytes as they are (the app's 8-bit password form). */
    private static byte[] pbkdf2(byte[] password, byte[] salt, int iterations, int length) throws Exception {
        Mac mac = Mac.getInstance("HmacSHA1");
        mac.init(new SecretKeySpec(password, "HmacSHA1"));
        byte[] out = new byte[length];
        for (int block = 1, done = 0; done < length; block++) {
            mac.update(salt);
            byte[] u = mac.doFinal(new byte[] {(byte) (block >>> 24), (byte) (block >>> 16), (byte) (block >>> 8), (byte) block});
            byte[] t = u.clone();
            for (int i = 1; i < iterations; i++) {
                u = mac.doFinal(u);
                for (int j = 0; j < t.length; j++) {
                    t[j] ^= u[j];
                }
            }
            int n = Math.min(t.length, length - done);
            System.arraycopy(t, 0, out, done, n);
            done += n;
        }
        return out;
    }

    /** A small card picture, its colour taken from the card type and the member. */
    private static byte[] cardImage(String member, String type) throws Exception {
        BufferedImage image = new BufferedImage(86, 54, BufferedImage.TYPE_INT_RGB);
        Color colour = new Color((type.hashCode() ^ member.hashCode()) & 0xffffff);
        for (int x = 0; x < image.getWidth(); x++) {
            for (int y = 0; y < image.getHeight(); y++) {
                image.setRGB(x, y, y < 12 ? 0x1a3d7c : colour.getRGB());
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }

    /** The carrier of the member's saved primary insurance (the synced insurance document), or 0. */
    private static int savedCarrierId(StubServer server, String member) {
        Object content = server.store.map("my_documents").get(member + "/my-insurances");
        if (content == null) {
            return 0;
        }
        JsonObject items = JsonParser.parseString((String) content).getAsJsonObject();
        for (Iterator<String> keys = items.keySet().iterator(); keys.hasNext(); ) {
            JsonObject item = items.getAsJsonObject(keys.next());
            if (item.has("carrier_id")) {
                return item.get("carrier_id").getAsInt();
            }
        }
        return 0;
    }

    /** Whether the data set has the carrier or the employer (of any carrier). */
    private static boolean known(String kind, int id) throws Exception {
        if (kind.equals("carriers")) {
            return carrier(id) != null;
        }
        for (Map.Entry<String, JsonElement> carrierEmployers : data().getAsJsonObject("employers").entrySet()) {
            for (JsonElement employer : carrierEmployers.getValue().getAsJsonArray()) {
                if (employer.getAsJsonObject().get("id").getAsInt() == id) {
                    return true;
                }
            }
        }
        return false;
    }

    private static JsonObject carrier(int id) throws Exception {
        for (JsonElement c : data().getAsJsonArray("carriers")) {
            if (c.getAsJsonObject().get("id").getAsInt() == id) {
                return c.getAsJsonObject();
            }
        }
        return null;
    }

    private static JsonObject data() throws Exception {
        return StubServer.data("insurance.json").getAsJsonObject();
    }

    private static String decode(String text) {
        return URLDecoder.decode(text, StandardCharsets.UTF_8);
    }
}
