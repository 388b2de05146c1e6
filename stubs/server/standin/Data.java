// Stand-in for the app's backend data store: in-memory JSON lists seeded from stubs/data.json.
package standin;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Predicate;

/** The data file's sections as Gson trees, plus field helpers that ignore the case of keys. */
final class Data {
    static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();
    static final DateTimeFormatter MILLIS = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSS").withZone(ZoneOffset.UTC);
    static final DateTimeFormatter ZULU = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss'Z'").withZone(ZoneOffset.UTC);

    static JsonObject root;
    /** Bearer token -> userIdentityId. */
    static final Map<String, String> tokens = new ConcurrentHashMap<>();
    /** Stored bytes of uploaded and seeded chat files, by key. */
    static final Map<String, byte[]> blobs = new ConcurrentHashMap<>();

    static Path dataFile() {
        return Path.of(System.getProperty("standin.data", "stubs/data.json"));
    }

    /** Reads the data file and turns its relative times (minutes/days from now) into dates. */
    static synchronized void load() throws Exception {
        root = JsonParser.parseString(Files.readString(dataFile(), StandardCharsets.UTF_8)).getAsJsonObject();
        tokens.clear();
        blobs.clear();
        Instant now = Instant.now().truncatedTo(ChronoUnit.SECONDS);
        for (JsonObject a : list("appointments")) {
            Instant t = now.plus(a.remove("inMinutes").getAsLong(), ChronoUnit.MINUTES);
            a.addProperty("appointmentTime", ZULU.format(t));
            a.addProperty("appointmentDate", ZULU.format(t.truncatedTo(ChronoUnit.DAYS)));
        }
        for (JsonObject v : list("visits")) {
            if (v.has("completedDaysAgo")) {
                Instant t = now.minus(v.remove("completedDaysAgo").getAsLong(), ChronoUnit.DAYS);
                v.addProperty("createdDate", MILLIS.format(t.minus(40, ChronoUnit.MINUTES)));
                v.addProperty("beginCallDate", MILLIS.format(t.minus(20, ChronoUnit.MINUTES)));
                v.addProperty("completedDate", MILLIS.format(t));
                v.addProperty("endCallDate", MILLIS.format(t));
            }
        }
        for (JsonObject i : list("invites"))
            i.addProperty("expiresAt", now.plus(i.remove("expiresInMinutes").getAsLong(), ChronoUnit.MINUTES).toString());
        for (JsonObject u : list("users"))
            if (u.has("card") && u.getAsJsonObject("card").has("lastChargedDaysAgo")) {
                JsonObject c = u.getAsJsonObject("card");
                c.addProperty("lastCharged", now.minus(c.remove("lastChargedDaysAgo").getAsLong(), ChronoUnit.DAYS).toString());
            }
        for (JsonObject f : list("chatFiles"))
            if (f.has("content")) blobs.put(s(f, "key"), Base64.getDecoder().decode(image(s(f, "content"))));
    }

    /** A named image of the data file's "images" section, or the text itself when it names none. */
    static String image(String nameOrBase64) {
        JsonObject images = root.getAsJsonObject("images");
        return images.has(nameOrBase64) ? images.get(nameOrBase64).getAsString() : nameOrBase64;
    }

    static JsonObject settings() {
        return root.getAsJsonObject("settings");
    }

    static List<JsonObject> list(String name) {
        if (!root.has(name)) root.add(name, new JsonArray());
        List<JsonObject> out = new ArrayList<>();
        for (JsonElement e : root.getAsJsonArray(name)) out.add(e.getAsJsonObject());
        return out;
    }

    static List<JsonObject> where(String name, Predicate<JsonObject> p) {
        List<JsonObject> out = new ArrayList<>();
        for (JsonObject o : list(name)) if (p.test(o)) out.add(o);
        return out;
    }

    static JsonObject find(String name, String key, Object value) {
        for (JsonObject o : list(name)) if (String.valueOf(value).equalsIgnoreCase(s(o, key))) return o;
        return null;
    }

    /** Appends o with the next free "id" (unless it has one) and returns it. */
    static JsonObject add(String name, JsonObject o) {
        if (i(o, "id") == 0) {
            int max = 0;
            for (JsonObject x : list(name)) max = Math.max(max, i(x, "id"));
            o.addProperty("id", max + 1);
        }
        root.getAsJsonArray(name).add(o);
        return o;
    }

    static boolean remove(String name, JsonObject o) {
        return root.getAsJsonArray(name).remove(o);
    }

    static JsonElement get(JsonObject o, String key) {
        if (o == null) return null;
        if (o.has(key)) return o.get(key);
        for (String k : o.keySet()) if (k.equalsIgnoreCase(key)) return o.get(k);
        return null;
    }

    static boolean has(JsonObject o, String key) {
        JsonElement e = get(o, key);
        return e != null && !e.isJsonNull();
    }

    static String s(JsonObject o, String key) {
        JsonElement e = get(o, key);
        return e == null || e.isJsonNull() ? "" : e.isJsonPrimitive() ? e.getAsString() : e.toString();
    }

    static int i(JsonObject o, String key) {
        try {
            return (int) Double.parseDouble(s(o, key));
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    static boolean b(JsonObject o, String key) {
        return Boolean.parseBoolean(s(o, key));
    }

    static JsonObject obj(Object... kv) {
        JsonObject o = new JsonObject();
        for (int k = 0; k < kv.length; k += 2) o.add((String) kv[k], tree(kv[k + 1]));
        return o;
    }

    static JsonElement tree(Object v) {
        if (v == null) return JsonNull.INSTANCE;
        if (v instanceof JsonElement) return (JsonElement) v;
        if (v instanceof Number) return new JsonPrimitive((Number) v);
        if (v instanceof Boolean) return new JsonPrimitive((Boolean) v);
        if (v instanceof String) return new JsonPrimitive((String) v);
        return GSON.toJsonTree(v);
    }

    /** Copies the listed keys of from (matched without case) into to, under to's spelling. */
    static void copy(JsonObject from, JsonObject to, String... keys) {
        for (String k : keys) if (get(from, k) != null) to.add(k, get(from, k));
    }

    static String now() {
        return MILLIS.format(Instant.now());
    }
}
