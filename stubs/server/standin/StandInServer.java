// Stand-in for the app's backend API and the PubNub network; in-memory, seeded from stubs/data.json.
package standin;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.Provider;
import java.security.Security;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * One HTTPS server on 127.0.0.1:443 for every host name the app and its libraries call (the JVM hosts file maps them
 * here): the backend API, presigned uploads and file downloads, the speed test's www.google.com, and PubNub's
 * ps.pndsn.com. Its certificate comes from target/stubs/server.p12 (made by stubs/make-certs.sh).
 * The static clinician-side methods play the other party of a visit.
 */
public final class StandInServer {
    private static HttpsServer server;
    private static ExecutorService pool;

    /** Loads the data file (first time only: a restart keeps the state) and starts listening; a running server is left as it is. */
    public static synchronized void start() throws Exception {
        if (server != null) return;
        if (Data.root == null) Data.load();
        PubNub.open(true);
        KeyStore ks = KeyStore.getInstance("PKCS12");
        char[] password = System.getProperty("standin.keystorePassword", "changeit").toCharArray();
        try (InputStream in = java.nio.file.Files.newInputStream(Path.of(System.getProperty("standin.keystore", "target/stubs/server.p12")))) {
            ks.load(in, password);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, password);
        // With Conscrypt installed first (Robolectric), the JDK's own TLS fails; take the context from Conscrypt then.
        Provider conscrypt = Security.getProvider("Conscrypt");
        SSLContext tls = conscrypt != null ? SSLContext.getInstance("TLS", conscrypt) : SSLContext.getInstance("TLS");
        tls.init(kmf.getKeyManagers(), null, null);
        HttpsServer s = HttpsServer.create(new InetSocketAddress(System.getProperty("standin.address", "127.0.0.1"), Integer.getInteger("standin.port", 443)), 64);
        s.setHttpsConfigurator(new HttpsConfigurator(tls));
        pool = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "stand-in-server");
            t.setDaemon(true);
            return t;
        });
        s.setExecutor(pool);
        s.createContext("/", StandInServer::serve);
        s.start();
        server = s;
    }

    public static synchronized void stop() {
        if (server == null) return;
        PubNub.open(false);
        server.stop(0);
        pool.shutdownNow();
        server = null;
    }

    /** Puts the data back as the data file has it (accounts, visits, sessions, chat history). */
    public static void reset() throws Exception {
        synchronized (Data.class) {
            Data.load();
        }
        PubNub.reset();
        Api.uploads.clear();
    }

    public static void main(String[] args) throws Exception {
        start();
        System.out.println("Stand-in server listening on https://127.0.0.1:" + Integer.getInteger("standin.port", 443));
        new CountDownLatch(1).await();
    }

    private static void serve(HttpExchange ex) {
        int status = 200;
        byte[] out;
        try {
            String host = String.valueOf(ex.getRequestHeaders().getFirst("Host")).replaceFirst(":\\d+$", "").toLowerCase();
            String method = ex.getRequestMethod();
            List<String> segs = new ArrayList<>();
            for (String p : ex.getRequestURI().getRawPath().split("/")) if (!p.isEmpty()) segs.add(decodePath(p));
            Map<String, String> q = new HashMap<>();
            String raw = ex.getRequestURI().getRawQuery();
            if (raw != null)
                for (String kv : raw.split("&")) {
                    int eq = kv.indexOf('=');
                    q.put(URLDecoder.decode(eq < 0 ? kv : kv.substring(0, eq), StandardCharsets.UTF_8),
                            eq < 0 ? "" : URLDecoder.decode(kv.substring(eq + 1), StandardCharsets.UTF_8));
                }
            byte[] body = ex.getRequestBody().readAllBytes();
            if (Boolean.getBoolean("standin.log")) System.out.println("[stand-in] " + method + " " + host + ex.getRequestURI());
            Object reply;
            if (host.equals("ps.pndsn.com")) {
                reply = PubNub.handle(method, segs, q, new String(body, StandardCharsets.UTF_8));
            } else if (host.equals("www.google.com")) {
                // Any path on this host gets the same padded page after a short delay, unlike the
                // real site.
                Thread.sleep(25);
                send(ex, 200, "text/html; charset=utf-8", speedTestPage());
                return;
            } else if (method.equals("PUT") && segs.size() == 2 && segs.get(0).equals("upload")) {
                reply = Api.upload(segs.get(1), q, body);
            } else if (method.equals("GET") && segs.size() == 2 && segs.get(0).equals("files") && Data.blobs.containsKey(segs.get(1))) {
                JsonObject f = Data.find("chatFiles", "key", segs.get(1));
                send(ex, 200, f == null || Data.s(f, "contentType").isEmpty() ? "application/octet-stream" : Data.s(f, "contentType"),
                        Data.blobs.get(segs.get(1)));
                return;
            } else {
                List<String> trimmed = new ArrayList<>();
                for (String sgm : segs) trimmed.add(sgm.trim());
                reply = Api.dispatch(method, trimmed, q, new String(body, StandardCharsets.UTF_8),
                        ex.getRequestHeaders().getFirst("Authorization"));
            }
            out = Data.GSON.toJson(reply instanceof JsonElement ? reply : Data.tree(reply)).getBytes(StandardCharsets.UTF_8);
        } catch (Api.HttpError e) {
            status = e.status;
            out = Data.GSON.toJson(Data.tree(e.body)).getBytes(StandardCharsets.UTF_8);
        } catch (Exception e) {
            status = 500;
            out = Data.GSON.toJson(Data.obj("message", String.valueOf(e))).getBytes(StandardCharsets.UTF_8);
            if (Boolean.getBoolean("standin.log")) e.printStackTrace();
        }
        send(ex, status, "application/json; charset=utf-8", out);
    }

    private static void send(HttpExchange ex, int status, String type, byte[] out) {
        try (OutputStream os = ex.getResponseBody()) {
            ex.getResponseHeaders().set("Content-Type", type);
            ex.sendResponseHeaders(status, out.length);
            os.write(out);
        } catch (Exception ignored) {
            // the client went away (a cancelled long-poll)
        } finally {
            ex.close();
        }
    }

    /** Percent-decoding of one path segment ('+' stays a plus there). */
    private static String decodePath(String s) {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        for (int k = 0; k < s.length(); k++) {
            char c = s.charAt(k);
            if (c == '%' && k + 2 < s.length()) {
                b.write(Integer.parseInt(s.substring(k + 1, k + 3), 16));
                k += 2;
            } else b.writeBytes(String.valueOf(c).getBytes(StandardCharsets.UTF_8));
        }
        return b.toString(StandardCharsets.UTF_8);
    }

    private static byte[] speedTestPage() {
        StringBuilder sb = new StringBuilder("<!doctype html><html><head><title>Search</title></head><body>");
        while (sb.length() < 16 * 1024) sb.append("<p>speed test payload</p>");
        return sb.append("</body></html>").toString().getBytes(StandardCharsets.UTF_8);
    }

    // ---- the clinician side of a visit, for tests and the start command ----

    private static JsonObject visit(int visitId) {
        JsonObject v = Data.find("visits", "id", visitId);
        if (v == null) throw new IllegalArgumentException("no visit " + visitId);
        return v;
    }

    private static String subKey() {
        return Data.s(Data.settings().getAsJsonObject("chat"), "subscribeKey");
    }

    /** Posts a chat message from the visit's clinician on the visit's channel. */
    public static void postChatAsClinician(int visitId, String text) {
        JsonObject v;
        String name;
        synchronized (Data.class) {
            v = visit(visitId);
            name = Api.clinicianName(Api.user(Data.s(v, "physicianUserIdentityId")));
        }
        PubNub.publish(subKey(), Data.s(v, "commChannelId"), Data.obj("text", text, "uuid", name),
                Data.s(v, "physicianUserIdentityId"), true);
    }

    /** The clinician enters the video room: the visit is in progress. */
    public static void joinVideo(int visitId) {
        synchronized (Data.class) {
            JsonObject v = visit(visitId);
            v.addProperty("statusId", 2);
            v.addProperty("inVideo", true);
            if (!Data.has(v, "beginCallDate")) v.addProperty("beginCallDate", Data.now());
        }
        presence(visitId, "join");
        postChatAsClinician(visitId, "The clinician is starting the call...");
    }

    public static void leaveVideo(int visitId) {
        synchronized (Data.class) {
            visit(visitId).addProperty("inVideo", false);
        }
        presence(visitId, "leave");
    }

    /** The clinician's presence event in the video room: PubNub sends it on "<channel>-pnpres" to those subscribed with presence. */
    private static void presence(int visitId, String action) {
        JsonObject v;
        synchronized (Data.class) {
            v = visit(visitId);
        }
        String channel = Data.s(v, "commChannelId");
        // PubNub sends presence events itself when a client subscribes or leaves, but here they
        // appear only through this publish.
        PubNub.publish(subKey(), channel + "-pnpres", Data.obj("action", action, "uuid", Data.s(v, "physicianUserIdentityId"),
                "occupancy", PubNub.occupancy(channel) + (action.equals("join") ? 1 : 0), "timestamp", java.time.Instant.now().getEpochSecond()),
                Data.s(v, "physicianUserIdentityId"), false);
    }

    /** How many clients are subscribed to a channel (PubNub's here-now). */
    public static int occupancy(String channel) {
        return PubNub.occupancy(channel);
    }

    /** The visit's status (1/99 waiting, 2 in progress, 3 completed, 4 cancelled). */
    public static int visitStatus(int visitId) {
        synchronized (Data.class) {
            return Data.i(visit(visitId), "statusId");
        }
    }

    /** The surveys parents submitted for a visit, as JSON text. */
    public static List<String> surveys(int visitId) {
        return visitRecords("surveys", visitId);
    }

    /** The connection records (signal, speed, user, device) the app sent for a visit, as JSON text. */
    public static List<String> connections(int visitId) {
        return visitRecords("connections", visitId);
    }

    private static List<String> visitRecords(String table, int visitId) {
        List<String> out = new ArrayList<>();
        synchronized (Data.class) {
            for (JsonObject o : Data.where(table, o -> Data.i(o, "visitId") == visitId)) out.add(o.toString());
        }
        return out;
    }

    /** The stored names of the photos uploaded for a visit (visit details, Medicaid card). */
    public static List<String> photos(int visitId) {
        List<String> out = new ArrayList<>();
        synchronized (Data.class) {
            for (JsonObject o : Data.where("photos", o -> Data.i(o, "visitId") == visitId)) out.add(Data.s(o, "s3FileName"));
        }
        return out;
    }

    public static boolean inVideo(int visitId) {
        synchronized (Data.class) {
            return Data.b(visit(visitId), "inVideo");
        }
    }

    /** Asks the parent for files: a push on the parent's channel, as the backend sends it through PubNub. */
    public static void requestFiles(int visitId) {
        JsonObject doctor;
        synchronized (Data.class) {
            doctor = Api.user(Data.s(visit(visitId), "physicianUserIdentityId"));
        }
        // The body names the clinician the way the app reads it: "<name label>:<name>, <picture label>:<url>, ClinicianUserIdentityId:<id>".
        push(visitId, "RequestChatFilesFromPatient", "Files requested", "ClinicianName:" + Api.fullName(doctor) + ", ProfilePic:"
                + ", ClinicianUserIdentityId:" + Data.s(doctor, "userIdentityId"));
    }

    /** The clinician sends a file to the patient. */
    public static void sendFileToPatient(int visitId, String fileName, byte[] content) {
        synchronized (Data.class) {
            JsonObject v = visit(visitId);
            Api.addChatFile(visitId, Data.i(v, "patientId"), "provider", fileName,
                    java.net.URLConnection.guessContentTypeFromName(fileName), content);
        }
        push(visitId, "ChatFilesUploaded", "Files received", "Your clinician sent you files.");
    }

    /** Ends the visit: completed, a card payment charged, and the clinician's closing chat message. */
    public static void endVisit(int visitId) {
        synchronized (Data.class) {
            JsonObject v = visit(visitId);
            v.addProperty("statusId", 3);
            v.addProperty("inVideo", false);
            v.addProperty("completedDate", Data.now());
            v.addProperty("endCallDate", Data.now());
            JsonObject parent = Api.user(Data.s(v, "userIdentityId"));
            if (Data.i(v, "billingTypeId") == 2 && parent.has("card"))
                parent.getAsJsonObject("card").addProperty("lastCharged", java.time.Instant.now().toString());
        }
        postChatAsClinician(visitId, "The doctor has disconnected the call. Redirecting...");
    }

    /** A push from the backend on the visit's parent's channel (pn_gcm data: action, title, body, visitId). */
    public static void push(int visitId, String action, String title, String body) {
        JsonObject v;
        synchronized (Data.class) {
            v = visit(visitId);
        }
        JsonObject data = Data.obj("action", action, "title", title, "body", body, "visitId", visitId);
        PubNub.publish(subKey(), Data.s(v, "userChannelId"), Data.obj("pn_gcm", Data.obj("data", data)), "backend", true);
    }

    /** Visits the clinician's queue shows: requested or in progress. */
    public static List<Integer> waitingVisits() {
        List<Integer> ids = new ArrayList<>();
        synchronized (Data.class) {
            for (JsonObject v : Data.list("visits")) if (Api.active(v)) ids.add(Data.i(v, "id"));
        }
        return ids;
    }

    /** The chat messages of a visit, oldest first, as JSON text. */
    public static List<String> chatMessages(int visitId) {
        String channel;
        synchronized (Data.class) {
            channel = Data.s(visit(visitId), "commChannelId");
        }
        List<String> out = new ArrayList<>();
        for (PubNub.Message m : PubNub.history(channel)) out.add(m.payload().toString());
        return out;
    }

    /** Mails and texts the backend sent (password reset, welcome, invitations), as JSON text. */
    public static List<String> outbox() {
        List<String> out = new ArrayList<>();
        synchronized (Data.class) {
            for (JsonObject o : Data.list("outbox")) out.add(o.toString());
        }
        return out;
    }

    /** Pushes PubNub handed to FCM: {token, channel, payload}, as JSON text. */
    public static List<String> pushes() {
        synchronized (PubNub.class) {
            List<String> out = new ArrayList<>();
            for (JsonObject p : PubNub.pushes) out.add(p.toString());
            return out;
        }
    }

    public static void setForceUpdate(boolean force) {
        synchronized (Data.class) {
            Data.settings().addProperty("forceUpdate", force);
        }
    }
}
