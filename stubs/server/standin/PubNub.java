// Stand-in for the PubNub network (REST calls of the PubNub SDK on ps.pndsn.com): publish, subscribe, history, presence, push.
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/** Messages live in one time-ordered log; subscribe long-polls wait on it and get every newer message of their channels. */
final class PubNub {
    static final long HOLD_MS = Long.getLong("standin.pubnub.holdMs", 20000);

    record Message(long tt, String subKey, String channel, JsonElement payload, String uuid, boolean stored) {}

    private static final List<Message> log = new ArrayList<>();
    /** Push registrations: device token -> channels. */
    static final Map<String, Set<String>> pushChannels = new HashMap<>();
    /** Pushes that PubNub would hand to FCM: {token, channel, payload}. */
    static final List<JsonObject> pushes = new ArrayList<>();
    private static final Map<String, Long> leftAt = new HashMap<>();
    /** Who is subscribed: channel -> uuid -> when its last subscribe call came. */
    private static final Map<String, Map<String, Long>> present = new HashMap<>();
    private static long lastTt;
    private static boolean open = true;

    static synchronized void reset() {
        log.clear();
        pushChannels.clear();
        pushes.clear();
        leftAt.clear();
        present.clear();
    }

    /** While closed (server stopping), held polls are woken and new ones answer at once. */
    static synchronized void open(boolean isOpen) {
        open = isOpen;
        PubNub.class.notifyAll();
    }

    static synchronized long timetoken() {
        lastTt = Math.max(lastTt + 1, java.time.Instant.now().toEpochMilli() * 10000);
        return lastTt;
    }

    /** Stores and fans out a message; a "pn_gcm" part goes as a push to the devices registered on the channel. */
    static synchronized long publish(String subKey, String channel, JsonElement payload, String uuid, boolean store) {
        long tt = timetoken();
        log.add(new Message(tt, subKey, channel, payload, uuid, store));
        if (payload.isJsonObject() && payload.getAsJsonObject().has("pn_gcm"))
            pushChannels.forEach((token, chs) -> {
                // The push is only recorded in pushes here, while PubNub would send it on to FCM.
                if (chs.contains(channel))
                    pushes.add(Data.obj("token", token, "channel", channel, "payload", payload.getAsJsonObject().get("pn_gcm")));
            });
        PubNub.class.notifyAll();
        return tt;
    }

    static List<Message> history(String channel) {
        synchronized (PubNub.class) {
            List<Message> out = new ArrayList<>();
            for (Message m : log) if (m.channel.equals(channel) && m.stored) out.add(m);
            return out;
        }
    }

    /** segs: path after the host; q: query. Returns the JSON reply. */
    static Object handle(String method, List<String> segs, Map<String, String> q, String body) throws InterruptedException {
        String head = segs.isEmpty() ? "" : segs.get(0);
        if (head.equals("time")) return List.of(timetoken());
        if (head.equals("publish") && segs.size() >= 6) {
            String msg = method.equals("POST") ? body : segs.get(6);
            // The publish key and signature in the path are not checked here, unlike PubNub, which
            // rejects a request with unknown keys.
            long tt = publish(segs.get(2), segs.get(4), JsonParser.parseString(msg), q.getOrDefault("uuid", ""), !"0".equals(q.get("store")));
            return List.of(1, "Sent", String.valueOf(tt));
        }
        if (head.equals("v2") && segs.get(1).equals("subscribe")) return subscribe(segs.get(2), segs.get(3), q);
        if (head.equals("v3") && segs.get(1).equals("history")) return fetch(segs.get(5), q);
        if (head.equals("v2") && segs.get(1).equals("presence")) {
            if (segs.get(segs.size() - 1).equals("leave")) {
                synchronized (PubNub.class) {
                    // A leave here drops the uuid from every channel and ends its held polls,
                    // while PubNub leaves only the channels named in the path.
                    leftAt.put(q.getOrDefault("uuid", ""), timetoken());
                    present.values().forEach(m -> m.remove(q.getOrDefault("uuid", "")));
                    PubNub.class.notifyAll();
                }
                return Data.obj("status", 200, "message", "OK", "action", "leave", "service", "Presence");
            }
            // Other presence calls, such as heartbeat and here-now, get this fixed reply with no
            // occupancy data, unlike PubNub.
            return Data.obj("status", 200, "message", "OK", "service", "Presence");
        }
        if (head.equals("v1") && segs.get(1).equals("push")) return push(segs, q);
        throw new Api.HttpError(400, Data.obj("status", 400, "error", true, "message", "Invalid request"));
    }

    private static Object subscribe(String subKey, String channelList, Map<String, String> q) throws InterruptedException {
        Set<String> channels = new LinkedHashSet<>(Arrays.asList(channelList.split(",")));
        String uuid = q.getOrDefault("uuid", "");
        long since = Long.parseLong(q.getOrDefault("tt", "0"));
        long started = timetoken();
        synchronized (PubNub.class) {
            // Subscribing emits no join event on the -pnpres channel here, though PubNub would
            // send one to presence subscribers.
            for (String ch : channels) present.computeIfAbsent(ch, c -> new HashMap<>()).put(uuid, System.currentTimeMillis());
        }
        if (since == 0) return envelope(started, new JsonArray());
        long deadline = java.time.Instant.now().toEpochMilli() + HOLD_MS;
        synchronized (PubNub.class) {
            while (true) {
                JsonArray m = new JsonArray();
                long last = since;
                for (Message x : log)
                    if (x.tt > since && x.subKey.equals(subKey) && channels.contains(x.channel)) {
                        m.add(Data.obj("a", "1", "f", 0, "i", x.uuid, "p", Data.obj("t", String.valueOf(x.tt), "r", 1),
                                "k", x.subKey, "c", x.channel, "d", x.payload, "b", x.channel));
                        last = x.tt;
                    }
                long wait = deadline - java.time.Instant.now().toEpochMilli();
                if (m.size() > 0 || wait <= 0 || !open || leftAt.getOrDefault(uuid, 0L) > started)
                    return envelope(last, m);
                PubNub.class.wait(wait);
            }
        }
    }

    /** How many uuids are subscribed to the channel (PubNub's here-now occupancy): seen within a long-poll and not left. */
    static synchronized int occupancy(String channel) {
        long now = System.currentTimeMillis();
        return (int) present.getOrDefault(channel, Map.of()).values().stream().filter(t -> now - t < HOLD_MS + 5000).count();
    }

    private static JsonObject envelope(long tt, JsonArray m) {
        return Data.obj("t", Data.obj("t", String.valueOf(tt), "r", 1), "m", m);
    }

    private static Object fetch(String channelList, Map<String, String> q) {
        long start = Long.parseLong(q.getOrDefault("start", String.valueOf(Long.MAX_VALUE)));
        long end = Long.parseLong(q.getOrDefault("end", "0"));
        int max = Integer.parseInt(q.getOrDefault("max", "25"));
        JsonObject channels = new JsonObject();
        for (String ch : channelList.split(",")) {
            List<Message> hits = new ArrayList<>();
            for (Message m : history(ch)) if (m.tt >= end && m.tt < start) hits.add(m);
            if (hits.size() > max) hits = q.containsKey("start") || !q.containsKey("end")
                    ? hits.subList(hits.size() - max, hits.size()) : hits.subList(0, max);
            JsonArray items = new JsonArray();
            for (Message m : hits) items.add(Data.obj("message", m.payload, "timetoken", String.valueOf(m.tt), "uuid", m.uuid));
            if (items.size() > 0) channels.add(ch, items);
        }
        return Data.obj("status", 200, "error", false, "error_message", "", "channels", channels);
    }

    private static Object push(List<String> segs, Map<String, String> q) {
        String token = segs.get(5);
        synchronized (PubNub.class) {
            Set<String> chs = pushChannels.computeIfAbsent(token, t -> new LinkedHashSet<>());
            if (segs.size() > 6 && segs.get(6).equals("remove")) {
                pushChannels.remove(token);
                return List.of(1, "Removed Device");
            }
            if (q.containsKey("add")) chs.addAll(Arrays.asList(q.get("add").split(",")));
            if (q.containsKey("remove")) chs.removeAll(Arrays.asList(q.get("remove").split(",")));
            if (q.containsKey("add") || q.containsKey("remove")) return List.of(1, "Modified Channels");
            return new ArrayList<>(chs);
        }
    }
}
