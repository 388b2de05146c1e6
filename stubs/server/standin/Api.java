// Stand-in for the app's backend API (RequestInterface endpoints, presigned uploads); in-memory, seeded from stubs/data.json.
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.time.Instant;
import java.time.YearMonth;
import java.time.ZoneOffset;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import static standin.Data.b;
import static standin.Data.find;
import static standin.Data.has;
import static standin.Data.i;
import static standin.Data.list;
import static standin.Data.obj;
import static standin.Data.s;
import static standin.Data.where;

/** The backend's routes. Paths match without case; "{}" is one path segment. */
final class Api {
    static final class HttpError extends RuntimeException {
        private static final long serialVersionUID = 1L;
        final int status;
        final Object body;

        HttpError(int status, Object body) {
            super(String.valueOf(body));
            this.status = status;
            this.body = body;
        }
    }

    static final class Req {
        String method, body, token;
        List<String> args = new ArrayList<>();
        Map<String, String> q;
        JsonObject user;

        /** The body; a date the app sends as typed (MM/dd/yyyy) is read in the seed's ISO form. */
        JsonElement tree() {
            return body == null || body.isBlank() ? new JsonObject()
                    : JsonParser.parseString(body.replaceAll("\"(\\d\\d)/(\\d\\d)/(\\d{4})\"", "\"$3-$1-$2T00:00:00\""));
        }

        JsonObject json() {
            return tree().getAsJsonObject();
        }

        int arg(int k) {
            return Integer.parseInt(args.get(k));
        }

        String uid() {
            return s(user, "userIdentityId");
        }

        int lang() {
            int l = i(user, "preferredLanguageId");
            return l == 0 ? 1 : l;
        }
    }

    interface Handler {
        Object handle(Req r) throws Exception;
    }

    record Route(String method, String[] parts, boolean open, Handler h) {}

    static final List<Route> routes = new ArrayList<>();
    /** Presigned upload key -> {signature, visitId, patientId, fileName, contentType}. */
    static final Map<String, JsonObject> uploads = new ConcurrentHashMap<>();
    static final Map<Integer, String> STATUS = Map.of(0, "Invited", 1, "Requested", 2, "InProgress", 3, "Completed",
            4, "Cancelled", 97, "Started", 99, "Requested");

    private static void on(String method, String path, boolean open, Handler h) {
        routes.add(new Route(method, path.split("/"), open, h));
    }

    static String host() {
        return s(Data.settings(), "apiHost");
    }

    static HttpError bad(String name, String description) {
        return new HttpError(400, obj("name", name, "description", description));
    }

    /** The error shape of account and provider calls: a list of {name, description}. */
    static HttpError badList(String name, String description) {
        JsonArray a = new JsonArray();
        a.add(obj("name", name, "description", description));
        return new HttpError(400, a);
    }

    static HttpError notFound(String what) {
        return new HttpError(404, obj("name", "NotFound", "description", what + " not found"));
    }

    /** Finds the route, checks the bearer token where the route needs one, and runs it. */
    static Object dispatch(String method, List<String> segs, Map<String, String> q, String body, String authorization) throws Exception {
        for (Route rt : routes) {
            if (!rt.method.equals(method) || rt.parts.length != segs.size()) continue;
            Req r = new Req();
            boolean match = true;
            for (int k = 0; k < segs.size() && match; k++)
                if (rt.parts[k].equals("{}")) r.args.add(segs.get(k));
                else match = rt.parts[k].equalsIgnoreCase(segs.get(k));
            if (!match) continue;
            r.method = method;
            r.q = q;
            r.body = body;
            if (authorization != null && authorization.startsWith("Bearer ")) {
                r.token = authorization.substring(7).trim();
                String uid = Data.tokens.get(r.token);
                r.user = uid == null ? null : find("users", "userIdentityId", uid);
            }
            if (!rt.open && r.user == null)
                throw new HttpError(401, obj("message", "Authorization has been denied for this request."));
            synchronized (Data.class) {
                return rt.h.handle(r);
            }
        }
        throw new HttpError(404, obj("message", "No HTTP resource was found that matches the request URI."));
    }

    // ---- helpers over the data ----

    static JsonObject user(String uid) {
        return find("users", "userIdentityId", uid);
    }

    static JsonObject practice(int id) {
        return find("practices", "id", id);
    }

    static String fullName(JsonObject o) {
        return (s(o, "firstName") + " " + s(o, "lastName")).trim();
    }

    static String clinicianName(JsonObject u) {
        return u == null ? "" : has(u, "displayName") ? s(u, "displayName") : fullName(u);
    }

    /** A per-language text of the data file: {"1": "...", "2": "..."}, English when the language has none. */
    static String text(JsonElement texts, int lang) {
        if (texts == null || !texts.isJsonObject()) return texts == null ? "" : texts.getAsString();
        JsonObject t = texts.getAsJsonObject();
        return t.has(String.valueOf(lang)) ? t.get(String.valueOf(lang)).getAsString() : t.has("1") ? t.get("1").getAsString() : "";
    }

    static String issueToken(JsonObject u) {
        String token = UUID.randomUUID().toString().replace("-", "") + UUID.randomUUID().toString().replace("-", "");
        Data.tokens.put(token, s(u, "userIdentityId"));
        return token;
    }

    static JsonObject userOut(JsonObject u, String token) {
        JsonObject o = obj("id", i(u, "id"), "authorization", token, "userType", i(u, "userType"), "email", s(u, "email"),
                "userStatus", i(u, "userStatus"), "firstName", s(u, "firstName"), "lastName", s(u, "lastName"),
                "phone", has(u, "loginPhone") ? s(u, "loginPhone") : s(u, "phone"), "userId", s(u, "userIdentityId"),
                "userIdentityId", s(u, "userIdentityId"), "userChannelId", s(u, "userChannelId"), "title", s(u, "title"),
                "displayName", clinicianName(u), "practiceId", String.valueOf(i(u, "practiceId")), "systemCreated", b(u, "systemCreated"));
        Data.copy(u, o, "address", "city", "state", "zip", "stripeId", "primaryPhysician");
        return o;
    }

    static final String[] PROFILE = {"id", "userIdentityId", "firstName", "lastName", "practiceId", "address", "city", "state",
            "zip", "loginPhone", "phone", "stripeId", "email", "userChannelId", "noInsurance", "subscriberName",
            "subscriberDateOfBirth", "subscriberInsuranceName", "subscriberIdNumber", "subscriberGroupNumber",
            "primaryPhysician", "createdDate", "preferredLanguageId", "createdBy", "physicianName", "practiceName", "practiceCity",
            "practiceState"};

    /** The UserParent form of a user, with the names of its practice and clinician. */
    static JsonObject profile(JsonObject u) {
        JsonObject p = new JsonObject();
        Data.copy(u, p, PROFILE);
        JsonObject pr = practice(i(u, "practiceId"));
        if (pr != null) {
            p.addProperty("practiceName", s(pr, "name"));
            p.addProperty("primaryPracticeName", s(pr, "name"));
            p.addProperty("practiceCity", s(pr, "city"));
            p.addProperty("practiceState", s(pr, "state"));
        }
        String doctor = clinicianName(user(s(u, "primaryPhysician")));
        if (doctor.isEmpty()) doctor = s(u, "physicianName");
        p.addProperty("physicianName", doctor);
        p.addProperty("primaryPhysicianDisplayName", doctor);
        return p;
    }

    static JsonObject patientOut(JsonObject p) {
        JsonObject o = p.deepCopy();
        JsonObject rel = find("relationships", "patientRelationshipId", i(p, "relationshipId"));
        o.addProperty("relationshipName", rel == null ? "" : text(rel.get("value"), 1));
        return o;
    }

    static JsonObject ownPatient(Req r, int id) {
        JsonObject p = find("patients", "id", id);
        if (p == null || !s(p, "userIdentityId").equals(r.uid())) throw notFound("Patient");
        return p;
    }

    static JsonObject providerOut(JsonObject pr, String clinicianUid, JsonObject link, JsonObject parent, int lang) {
        JsonObject clin = user(clinicianUid);
        JsonObject o = obj("parentUserIdentityId", parent == null ? "" : s(parent, "userIdentityId"), "providerId", i(pr, "id"),
                "userParentProviderId", link == null ? 0 : i(link, "id"), "isApproved", link != null && b(link, "isApproved"),
                "isPrimary", link != null && b(link, "isPrimary"), "patientId", link == null ? 0 : i(link, "patientId"),
                "userParentId", parent == null ? 0 : i(parent, "id"), "providerName", s(pr, "name"),
                "providerAddress1", s(pr, "address1"), "providerAddress2", s(pr, "address2"), "providerCity", s(pr, "city"),
                "providerState", s(pr, "state"), "providerZip", s(pr, "zip"), "providerPhone", s(pr, "phone"),
                "clinicianId", i(clin, "id"), "clinicianUserId", clinicianUid, "clinicianName", clinicianName(clin),
                "hoursOfOperation", hours(pr, lang),
                "practiceProfile", obj("id", i(pr, "id"), "practiceId", i(pr, "id"), "logoFileName", s(pr, "code") + ".png",
                        "logoFileData", Data.image(s(pr, "logo")), "primaryColor", s(pr, "color"), "secondaryColor", "", "tertiaryColor", ""),
                "existingProvider", link != null, "practiceCode", s(pr, "code"), "byAppointmentOnly", b(pr, "byAppointmentOnly"));
        if (link != null)
            o.add("userParentPractice", obj("id", i(link, "id"), "userIdentityId", s(link, "userIdentityId"), "practiceId", i(pr, "id"),
                    "primaryPhysician", clinicianUid, "patientId", i(link, "patientId"), "isPrimary", b(link, "isPrimary"),
                    "isApproved", b(link, "isApproved"), "userParentId", parent == null ? 0 : i(parent, "id")));
        return o;
    }

    static JsonArray hours(JsonObject pr, int lang) {
        JsonObject h = pr.getAsJsonObject("hours");
        return h == null ? new JsonArray() : h.getAsJsonArray(h.has(String.valueOf(lang)) ? String.valueOf(lang) : "1");
    }

    /** Open when the UTC hour of at lies in the practice's [from, to) hours. */
    static boolean openAt(JsonObject pr, Instant at) {
        JsonArray o = pr.getAsJsonArray("openUtc");
        int h = at.atZone(ZoneOffset.UTC).getHour();
        return o != null && h >= o.get(0).getAsInt() && h < o.get(1).getAsInt();
    }

    static Instant parseTime(String t) {
        try {
            return Instant.parse(t.length() == 17 ? t.replace("Z", ":00Z") : t.endsWith("Z") ? t : t + "Z");
        } catch (Exception e) {
            return Instant.now();
        }
    }

    static JsonObject complaint(int primaryComplaintId) {
        return find("complaints", "primaryComplaintId", primaryComplaintId);
    }

    static JsonObject visitOut(JsonObject v) {
        JsonObject o = v.deepCopy();
        JsonObject pa = find("patients", "id", i(v, "patientId")), pr = practice(i(v, "practiceId"));
        JsonObject parent = user(s(v, "userIdentityId")), doctor = user(s(v, "physicianUserIdentityId"));
        JsonObject c = complaint(i(v, "primaryComplaintId"));
        o.addProperty("patientName", pa == null ? "" : fullName(pa));
        o.addProperty("name", pa == null ? "" : fullName(pa));
        o.addProperty("parentName", fullName(parent));
        o.addProperty("practiceName", pr == null ? "" : s(pr, "name"));
        o.addProperty("officeName", pr == null ? "" : s(pr, "name"));
        o.addProperty("enableExternalBilling", pr != null && b(pr, "enableExternalBilling"));
        o.addProperty("physicianNameAndTitle", clinicianName(doctor));
        o.addProperty("primaryPhysicianNameAndTitle", clinicianName(user(s(parent, "primaryPhysician"))));
        o.addProperty("primaryComplaintName", c == null ? s(v, "primaryComplaintName") : text(c.get("value"), 1));
        o.addProperty("spanishPrimaryComplaint", c == null ? s(v, "spanishPrimaryComplaint") : text(c.get("value"), 2));
        o.addProperty("statusName", STATUS.getOrDefault(i(v, "statusId"), ""));
        return o;
    }

    static JsonObject ownVisit(Req r, int id) {
        JsonObject v = find("visits", "id", id);
        if (v == null || !s(v, "userIdentityId").equals(r.uid())) throw notFound("Visit");
        return v;
    }

    static boolean active(JsonObject v) {
        int st = i(v, "statusId");
        return st == 1 || st == 2 || st == 99;
    }

    /** An appointment is open while no visit that was not cancelled started from it and it has not ended. */
    static boolean open(JsonObject a) {
        if (b(a, "archived") || !Data.where("visits", v -> i(v, "appointmentId") == i(a, "id") && i(v, "statusId") != 4).isEmpty())
            return false;
        return parseTime(s(a, "appointmentTime")).plus(i(a, "durationMinutes"), ChronoUnit.MINUTES).isAfter(Instant.now());
    }

    static JsonObject appointmentOut(JsonObject a) {
        JsonObject o = a.deepCopy();
        JsonObject pa = find("patients", "id", i(a, "patientId")), pr = practice(i(a, "practiceId"));
        JsonObject parent = user(s(pa, "userIdentityId")), c = complaint(i(a, "visitReasonId"));
        o.add("userIdentityId", parent.get("userIdentityId"));
        o.addProperty("userEmail", s(parent, "email"));
        o.addProperty("firstName", s(parent, "firstName"));
        o.addProperty("lastName", s(parent, "lastName"));
        o.addProperty("phoneNumber", s(parent, "phone"));
        o.addProperty("hasRegistered", has(parent, "password"));
        o.addProperty("patientFirstName", s(pa, "firstName"));
        o.addProperty("patientLastName", s(pa, "lastName"));
        o.addProperty("gender", i(pa, "gender"));
        o.addProperty("dateOfBirth", s(pa, "dateOfBirth"));
        o.addProperty("practiceDisplayName", s(pr, "name"));
        o.addProperty("physicianNameAndTitle", clinicianName(user(s(a, "physicianUserIdentityId"))));
        o.addProperty("visitReason", c == null ? "" : text(c.get("value"), 1));
        o.addProperty("archived", false);
        return o;
    }

    static JsonObject compliance(Req r, String field, String acceptedFlag) {
        JsonObject pr = practice(Integer.parseInt(r.args.get(0)));
        if (pr == null) throw notFound("Practice");
        String html = text(pr.get(field), r.lang());
        return obj("infoHtml", html, "show", !html.isEmpty() && (acceptedFlag == null || !b(r.user, acceptedFlag)));
    }

    static JsonObject invite(String tempCode) {
        JsonObject inv = find("invites", "tempCode", tempCode);
        if (inv == null) throw bad("NotFound", "The invite code was not found.");
        return inv;
    }

    static boolean expired(JsonObject inv) {
        JsonObject v = find("visits", "id", i(inv, "visitId"));
        return Instant.parse(s(inv, "expiresAt")).isBefore(Instant.now()) || v == null || i(v, "statusId") == 3 || i(v, "statusId") == 4;
    }

    /** PatientVerificationResponseNew for an invite, with a session token for its parent. */
    static JsonObject inviteOut(JsonObject inv) {
        JsonObject v = find("visits", "id", i(inv, "visitId"));
        JsonObject pa = find("patients", "id", i(v, "patientId")), parent = user(s(v, "userIdentityId"));
        return obj("id", i(parent, "id"), "userIdentityId", s(parent, "userIdentityId"), "parentFirstName", s(parent, "firstName"),
                "parentLastName", s(parent, "lastName"), "phone", s(parent, "phone"), "email", s(parent, "email"),
                "relationShipId", i(pa, "relationshipId"), "isAddedByClinician", b(parent, "isAddedByClinician"),
                "isFirstInstantInviteVisit", !has(parent, "password"), "authorization", issueToken(parent),
                "practiceId", i(v, "practiceId"), "visitId", i(v, "id"), "expired", expired(inv), "patientId", i(pa, "id"),
                "physicianUserIdentityId", s(v, "physicianUserIdentityId"), "patientFirstName", s(pa, "firstName"),
                "patientLastName", s(pa, "lastName"), "tempCode", s(inv, "tempCode"), "dob", s(pa, "dateOfBirth"),
                "accelerateInstantInvite", b(inv, "accelerateInstantInvite"));
    }

    /** Whether login (an email address, or a phone number in any format) is u's login. */
    static boolean isLogin(JsonObject u, String login) {
        String digits = login.replaceAll("\\D", "");
        return !login.isBlank() && (login.trim().equalsIgnoreCase(s(u, "email"))
                || !login.contains("@") && !digits.isEmpty() && digits.equals(s(u, "loginPhone").replaceAll("\\D", "")));
    }

    static boolean taken(String login, JsonObject except) {
        for (JsonObject u : list("users")) if (u != except && isLogin(u, login)) return true;
        return false;
    }

    /** Sets a login: an address with "@" is the email, anything else the login phone. */
    static void setLogin(JsonObject u, String value) {
        if (value.contains("@")) u.addProperty("email", value);
        else u.addProperty("loginPhone", value);
    }

    static void mail(String to, String kind, String text) {
        Data.add("outbox", obj("to", to, "kind", kind, "text", text, "date", Data.now()));
    }

    static JsonObject cardOut(JsonObject u) {
        JsonObject c = u.has("card") ? u.getAsJsonObject("card") : new JsonObject();
        return obj("userId", s(u, "userIdentityId"), "cardId", s(c, "cardId"), "cardName", s(c, "cardName"), "cardCC", s(c, "last4"),
                "cardCCV", "", "cardExpiration", s(c, "cardExpiration"), "cardBillingZip", s(c, "cardBillingZip"), "cardAmount", 0,
                "storeAsPreferredPayment", !c.has("storeAsPreferredPayment") || b(c, "storeAsPreferredPayment"), "visitId", 0);
    }

    /** Card checks in the words of the payment processor's messages. */
    static void checkCard(String number, String expiration, String ccv) {
        String n = number.replaceAll("[ -]", "");
        int sum = 0;
        for (int k = 0; k < n.length(); k++) {
            int d = n.charAt(n.length() - 1 - k) - '0';
            if (k % 2 == 1) d = d * 2 > 9 ? d * 2 - 9 : d * 2;
            sum += d;
        }
        if (!n.matches("\\d{13,19}") || sum % 10 != 0) throw new HttpError(400, obj("Message", "Your card number is incorrect."));
        String[] mmyyyy = expiration.split("/");
        YearMonth now = YearMonth.now(ZoneOffset.UTC);
        int month = mmyyyy.length == 2 && mmyyyy[0].trim().matches("\\d{1,2}") ? Integer.parseInt(mmyyyy[0].trim()) : 0;
        int year = mmyyyy.length == 2 && mmyyyy[1].trim().matches("\\d{2,4}") ? Integer.parseInt(mmyyyy[1].trim()) : 0;
        if (year < 100) year += 2000;
        if (year < now.getYear() || year > now.getYear() + 20)
            throw new HttpError(400, obj("Message", "Your card\u2019s expiration year is invalid."));
        if (month < 1 || month > 12 || YearMonth.of(year, month).isBefore(now))
            throw new HttpError(400, obj("Message", "Your card\u2019s expiration month is invalid."));
        if (ccv != null && !ccv.matches("\\d{3,4}")) throw new HttpError(400, obj("Message", "Your card\u2019s security code is invalid."));
    }

    static JsonObject chatFile(JsonObject f) {
        String name = s(f, "fileName");
        return obj("fileName", name, "extension", name.contains(".") ? name.substring(name.lastIndexOf('.')) : "",
                "fileTempUrl", "https://" + host() + "/files/" + s(f, "key"));
    }

    static void addChatFile(int visitId, int patientId, String side, String fileName, String contentType, byte[] bytes) {
        String key = UUID.randomUUID().toString().replace("-", "");
        Data.blobs.put(key, bytes);
        Data.add("chatFiles", obj("visitId", visitId, "patientId", patientId, "side", side, "fileName", fileName,
                "contentType", contentType, "key", key, "createdDate", Data.now()));
    }

    static {
        // ---- settings and start-up (no sign-in needed) ----
        on("GET", "api/Account/GetAppStoreLocation", true, r -> {
            JsonObject st = Data.settings();
            String version = r.q.getOrDefault("version", "0");
            return obj("url", host(), "forceUpdate", b(st, "forceUpdate") || compareVersions(version, s(st, "minimumVersion")) < 0,
                    "platform", r.q.getOrDefault("platform", ""), "version", s(st, "currentVersion"));
        });
        on("GET", "api/Settings/GetSupportedLanguages", true, r -> {
            JsonArray out = new JsonArray();
            for (JsonObject l : list("languages")) out.add(obj("id", i(l, "id"), "languageName", s(l, "languageName"), "archived", false));
            return out;
        });
        on("GET", "api/Settings/GetSupportedLanguageTypeValuesByLanguageId/{}", true, r -> {
            int lang = r.arg(0), typeId = 0;
            if (find("languages", "id", lang) == null) throw notFound("Language");
            JsonArray out = new JsonArray();
            for (Map.Entry<String, JsonElement> e : Data.root.getAsJsonObject("translations").entrySet()) {
                typeId++;
                out.add(obj("languageId", lang, "typeId", typeId, "valueId", typeId * 10 + lang, "typeName", e.getKey(),
                        "typeValue", text(e.getValue(), lang)));
            }
            return out;
        });
        on("GET", "api/Settings/GetPrimaryComplaintValuesByLanguageId/{}", true, r -> {
            JsonArray out = new JsonArray();
            for (JsonObject c : list("complaints"))
                out.add(obj("id", i(c, "primaryComplaintId") * 100 + r.arg(0), "primaryComplaintId", i(c, "primaryComplaintId"),
                        "languageId", r.arg(0), "value", text(c.get("value"), r.arg(0)), "archived", false));
            return out;
        });
        on("GET", "api/Settings/GetPatientRelationshipValuesByLanguageId/{}", true, r -> {
            JsonArray out = new JsonArray();
            JsonObject lang = find("languages", "id", r.arg(0));
            for (JsonObject c : list("relationships"))
                out.add(obj("id", i(c, "patientRelationshipId") * 100 + r.arg(0), "value", text(c.get("value"), r.arg(0)),
                        "patientRelationship", text(c.get("value"), 1), "patientRelationshipId", i(c, "patientRelationshipId"),
                        "language", s(lang, "languageName"), "languageId", r.arg(0), "otherRequired", b(c, "otherRequired"), "archived", false));
            return out;
        });
        on("GET", "api/common/States", true, r -> Data.root.get("states"));
        on("GET", "api/Visit/GetDefaultPracticeId", true, r -> i(Data.settings(), "defaultPracticeId"));

        // ---- accounts ----
        on("POST", "api/Account/Login", true, r -> {
            JsonObject b = r.json();
            String login = s(b, "email"), password = s(b, "password");
            for (JsonObject u : list("users"))
                if (isLogin(u, login) && has(u, "password") && s(u, "password").equals(password))
                    return userOut(u, issueToken(u));
            throw new HttpError(401, obj("name", "InvalidCredentials", "description", "The user name or password is incorrect."));
        });
        on("PUT", "api/Account/ResetPassword", true, r -> {
            JsonObject u = find("users", "email", s(r.json(), "email"));
            if (u == null || s(r.json(), "email").isEmpty()) throw bad("NotFound", "No account uses this email address.");
            String code = UUID.randomUUID().toString().substring(0, 8);
            u.addProperty("resetCode", code);
            mail(s(u, "email"), "ResetPassword", "Reset your password with code " + code);
            return obj("result", true, "message", "An email has been sent.");
        });
        on("POST", "api/Account/IsUserEmailAvailable", true, r -> {
            JsonObject b = r.json();
            if (taken(s(b, "email"), null)) throw badList("DuplicateUserName", "User email is already taken");
            if (s(b, "password").length() < 8) throw badList("PasswordTooShort", "Passwords must be at least 8 characters.");
            return true;
        });
        on("POST", "api/Account/RegisterPatient", true, r -> {
            JsonObject b = r.json();
            String login = s(b, "email");
            if (login.isEmpty() || taken(login, null)) throw badList("DuplicateUserName", "User email is already taken");
            if (s(b, "password").length() < 8) throw badList("PasswordTooShort", "Passwords must be at least 8 characters.");
            String uid = UUID.randomUUID().toString();
            JsonObject u = obj("userIdentityId", uid, "userType", 0, "password", s(b, "password"), "userChannelId", "user-" + uid.substring(0, 8),
                    "preferredLanguageId", 1, "practiceId", 0, "createdDate", Data.now(), "createdBy", "self");
            setLogin(u, login);
            Data.add("users", u);
            return userOut(u, issueToken(u));
        });
        on("GET", "api/Account/GetUserParentByUserIdentityId/{}", true, r -> {
            JsonObject u = user(r.args.get(0));
            if (u == null) throw notFound("User");
            JsonObject o = profile(u);
            JsonObject pr = practice(i(u, "practiceId"));
            List<JsonObject> kids = where("patients", p -> s(p, "userIdentityId").equals(s(u, "userIdentityId")));
            o.addProperty("promoCode", s(pr, "code"));
            o.addProperty("isAddedByClinician", String.valueOf(b(u, "isAddedByClinician")));
            o.addProperty("consentInfoAccepted", b(u, "consentInfoAccepted"));
            o.addProperty("policyInfoAccepted", b(u, "policyInfoAccepted"));
            o.addProperty("primaryPracticeState", s(pr, "state"));
            o.addProperty("primaryPracticeCity", s(pr, "city"));
            if (!kids.isEmpty()) o.add("patient", patientOut(kids.get(0)));
            return o;
        });
        on("POST", "api/Account/UpdatePasswordFirstTimebyId", true, r -> {
            JsonObject b = r.json(), u = user(s(b, "userIdentityId"));
            if (u == null) throw notFound("User");
            if (has(u, "password")) throw badList("PasswordAlreadySet", "This account already has a password.");
            if (s(b, "password").length() < 8) throw badList("PasswordTooShort", "Passwords must be at least 8 characters.");
            u.addProperty("password", s(b, "password"));
            return obj("token", issueToken(u));
        });
        on("GET", "api/Account/GetUserParentProfile", false, r -> profile(r.user));
        on("PUT", "api/Account/UpdateParentProfile", false, r -> {
            JsonObject b = r.json(), u = r.user;
            for (String k : new String[]{"email", "loginPhone"})
                if (has(b, k) && !s(b, k).equalsIgnoreCase(s(u, k)) && taken(s(b, k), u)) {
                    JsonArray a = new JsonArray();
                    a.add(obj("name", k.equals("email") ? "DuplicateEmail" : "DuplicatePhone", "description", "This " + k + " is already registered."));
                    return a;
                }
            for (String k : PROFILE)
                if (Data.get(b, k) != null && !List.of("id", "userIdentityId", "userChannelId", "createdDate", "createdBy", "stripeId").contains(k)
                        && !(List.of("email", "loginPhone", "practiceId", "primaryPhysician", "preferredLanguageId").contains(k) && (s(b, k).isEmpty() || s(b, k).equals("0"))))
                    u.add(k, Data.get(b, k));
            return profile(u);
        });
        Handler updateEmail = r -> {
            JsonObject b = r.json();
            String value = s(b, "email").trim();
            if (value.isEmpty() || taken(value, r.user)) return false;
            setLogin(r.user, value);
            return true;
        };
        on("POST", "api/Account/UpdateEmail", false, updateEmail);
        on("POST", "api/Account/UpdateStatus", false, r -> {
            r.user.addProperty("userStatus", i(r.json(), "userStatus"));
            return userOut(r.user, r.token);
        });
        on("GET", "api/Account/SendWelcomeMessage/{}", false, r -> {
            JsonObject u = user(r.args.get(0));
            if (u == null || !(has(u, "email") || has(u, "loginPhone"))) return false;
            mail(has(u, "loginPhone") ? s(u, "loginPhone") : s(u, "email"), "Welcome", "Welcome to the clinic app, " + fullName(u) + "!");
            return true;
        });
        on("GET", "api/Account/SendNotification/{}", false, r -> {
            JsonObject u = user(r.args.get(0));
            if (u == null) return false;
            mail(has(u, "email") ? s(u, "email") : s(u, "phone"), "RegisterInvitation",
                    "Create your account: https://" + host() + "/newpatient/" + s(u, "userIdentityId"));
            return true;
        });
        on("POST", "api/Account/ConsentInfoAccepted", false, r -> {
            r.user.addProperty("consentInfoAccepted", r.tree().getAsBoolean());
            r.user.addProperty("consentInfoAcceptedDate", Data.now());
            return true;
        });
        on("POST", "api/Account/PolicyInfoAccepted", false, r -> {
            r.user.addProperty("policyInfoAccepted", r.tree().getAsBoolean());
            r.user.addProperty("policyInfoAcceptedDate", Data.now());
            return true;
        });
        on("POST", "api/account/CheckPassword", false, r -> {
            boolean ok = s(r.user, "password").equals(s(r.json(), "oldPassword"));
            return obj("result", ok, "message", ok ? "" : "The password is incorrect.");
        });
        on("POST", "api/account/ChangePassword", false, r -> {
            JsonObject b = r.json();
            if (!s(r.user, "password").equals(s(b, "oldPassword"))) return obj("result", false, "message", "The password is incorrect.");
            if (s(b, "newPassword").length() < 8) return obj("result", false, "message", "Passwords must be at least 8 characters.");
            r.user.addProperty("password", s(b, "newPassword"));
            return obj("result", true, "message", "");
        });
        on("POST", "api/account/UpdatePasswordForParent", false, r -> {
            JsonObject b = r.json();
            if (has(b, "newemail") && taken(s(b, "newemail"), r.user))
                return obj("result", false, "message", "Email is already taken.", "data", new JsonArray());
            if (has(b, "newemail")) r.user.addProperty("email", s(b, "newemail"));
            r.user.addProperty("password", s(b, "password"));
            return obj("result", true, "message", "", "data", new JsonArray());
        });
        on("POST", "api/Account/AddInsuranceImages", false, r -> {
            JsonObject b = r.json(), photo = obj("userParentId", i(r.user, "id"), "createdDate", Data.now(), "createdBy", r.uid());
            Data.copy(b, photo, "frontFileName", "backFileName", "frontImage", "backImage");
            r.user.add("insurancePhoto", photo);
            return photo;
        });
        on("GET", "api/Account/GetInsuranceImages", false, r -> r.user.has("insurancePhoto") ? r.user.get("insurancePhoto")
                : obj("userParentId", i(r.user, "id")));
        on("DELETE", "api/Account/DeleteInsuranceImages", false, r -> {
            r.user.remove("insurancePhoto");
            return obj("userParentId", i(r.user, "id"));
        });
        on("GET", "api/Account/GetUserByEmailAndType/{}/{}", false, r -> {
            for (JsonObject u : list("users"))
                if (s(u, "email").equalsIgnoreCase(r.args.get(0)) && i(u, "userType") == r.arg(1))
                    return obj("firstName", s(u, "firstName"), "lastName", s(u, "lastName"), "displayName", clinicianName(u),
                            "email", s(u, "email"), "userIdentityId", s(u, "userIdentityId"));
            throw notFound("User");
        });
        on("GET", "api/UserParent/GetParentRating", false, r -> b(r.user, "rated"));
        on("POST", "api/UserParent/ParentRating", false, r -> {
            r.user.addProperty("rated", true);
            return true;
        });
        on("PUT", "api/UserParent/SetPreferredLanguage", false, r -> {
            int lang = i(r.json(), "preferredLanguageId");
            if (find("languages", "id", lang) == null) throw notFound("Language");
            r.user.addProperty("preferredLanguageId", lang);
            return true;
        });

        // ---- practices and providers ----
        on("GET", "api/practice/GetUserParentPracticesByUserParentId/{}", false, r -> {
            JsonArray out = new JsonArray();
            JsonObject parent = user(r.args.get(0));
            for (JsonObject l : where("providers", l -> s(l, "userIdentityId").equals(r.args.get(0)))) {
                JsonObject pr = practice(i(l, "practiceId"));
                out.add(obj("id", i(l, "id"), "primaryPhysician", s(l, "clinicianUserId"), "userIdentityId", s(l, "userIdentityId"),
                        "isApproved", b(l, "isApproved"), "userParentId", i(parent, "id"), "createdDate", s(l, "createdDate"),
                        "archived", false, "practiceId", i(pr, "id"), "createdBy", s(l, "userIdentityId"), "isPrimary", b(l, "isPrimary"),
                        "isInsuranceNeeded", b(pr, "isInsuranceNeeded")));
            }
            return out;
        });
        on("GET", "api/Practice/GetPracticeByPromoCode/{}", false, r -> {
            JsonObject pr = find("practices", "code", r.args.get(0));
            if (pr == null) throw notFound("Practice");
            return obj("id", i(pr, "id"), "name", s(pr, "name"), "promoCode", s(pr, "code"), "isInsuranceNeeded", b(pr, "isInsuranceNeeded"),
                    "enableExternalBilling", b(pr, "enableExternalBilling"), "allowMedicaid", b(pr, "allowMedicaid"),
                    "requireMedicaidCard", b(pr, "requireMedicaidCard"), "state", s(pr, "state"), "city", s(pr, "city"));
        });
        on("POST", "api/Practice/SearchForProvider", false, r -> {
            JsonObject b = r.json(), pr = find("practices", "code", s(b, "promoCode").trim());
            JsonArray out = new JsonArray();
            if (pr == null) return out;
            for (JsonElement c : pr.getAsJsonArray("clinicians")) {
                JsonObject link = null;
                for (JsonObject l : list("providers"))
                    if (s(l, "userIdentityId").equals(r.uid()) && i(l, "practiceId") == i(pr, "id") && s(l, "clinicianUserId").equals(c.getAsString()))
                        link = l;
                out.add(providerOut(pr, c.getAsString(), link, r.user, i(b, "languageId") == 0 ? r.lang() : i(b, "languageId")));
                if (!b(b, "fetchMultipleProviders")) break;
            }
            return out;
        });
        on("POST", "api/Practice/AddProvider", false, r -> {
            JsonObject b = r.json(), pr = practice(i(b, "providerId"));
            if (pr == null) throw notFound("Practice");
            String clin = has(b, "clinicianUserId") ? s(b, "clinicianUserId") : pr.getAsJsonArray("clinicians").get(0).getAsString();
            for (JsonObject l : list("providers"))
                if (s(l, "userIdentityId").equals(r.uid()) && i(l, "practiceId") == i(pr, "id") && s(l, "clinicianUserId").equals(clin))
                    return providerOut(pr, clin, l, r.user, r.lang());
            boolean first = where("providers", l -> s(l, "userIdentityId").equals(r.uid())).isEmpty();
            JsonObject link = Data.add("providers", obj("userIdentityId", r.uid(), "practiceId", i(pr, "id"), "clinicianUserId", clin,
                    "patientId", i(b, "patientId"), "isPrimary", first || b(b, "isPrimary"), "isApproved", true, "createdDate", Data.now()));
            if (i(r.user, "practiceId") == 0) {
                r.user.addProperty("practiceId", i(pr, "id"));
                r.user.addProperty("primaryPhysician", clin);
            }
            return providerOut(pr, clin, link, r.user, r.lang());
        });
        on("POST", "api/Practice/RemoveProvider", false, r -> {
            JsonObject b = r.json(), link = find("providers", "id", i(b, "userParentProviderId"));
            if (link == null || !s(link, "userIdentityId").equals(r.uid())) throw badList("NotFound", "This practice is not in your list.");
            for (JsonObject v : list("visits"))
                if (s(v, "userIdentityId").equals(r.uid()) && i(v, "practiceId") == i(link, "practiceId") && active(v))
                    throw badList("ActiveVisit", "This practice has a visit in progress and cannot be removed now.");
            Data.remove("providers", link);
            if (i(r.user, "practiceId") == i(link, "practiceId")) {
                List<JsonObject> left = where("providers", l -> s(l, "userIdentityId").equals(r.uid()));
                r.user.addProperty("practiceId", left.isEmpty() ? 0 : i(left.get(0), "practiceId"));
                r.user.addProperty("primaryPhysician", left.isEmpty() ? "" : s(left.get(0), "clinicianUserId"));
                if (!left.isEmpty()) left.get(0).addProperty("isPrimary", true);
            }
            return true;
        });
        on("GET", "api/Account/GetUserParentProviders/{}/{}", false, r -> {
            JsonArray out = new JsonArray();
            for (JsonObject l : where("providers", l -> s(l, "userIdentityId").equals(r.uid())))
                out.add(providerOut(practice(i(l, "practiceId")), s(l, "clinicianUserId"), l, r.user, r.arg(1)));
            return out;
        });
        on("POST", "api/Practice/SearchPracticeVisitByState", false, r -> {
            JsonObject b = r.json();
            String state = s(b, "state");
            Instant at = parseTime(s(b, "localDateTime"));
            int lang = i(b, "languageId") == 0 ? r.lang() : i(b, "languageId");
            JsonArray out = new JsonArray();
            for (JsonObject pr : list("practices")) {
                boolean serves = false;
                for (JsonElement e : pr.getAsJsonArray("visitStates")) serves |= e.getAsString().equalsIgnoreCase(state);
                if (!serves) continue;
                out.add(obj("practiceId", i(pr, "id"), "practiceName", s(pr, "name"), "isOpenNow", openAt(pr, at),
                        "hoursOfOperation", b(pr, "byAppointmentOnly") ? "By Appointment Only" : String.join(", ",
                                Data.GSON.fromJson(hours(pr, lang), String[].class)),
                        "practicePhone", s(pr, "phone"), "isNurseTriageVisit", b(pr, "isNurseTriageVisit"),
                        "enableExternalBilling", b(pr, "enableExternalBilling"), "allowMedicaid", b(pr, "allowMedicaid"),
                        "requireMedicaidCard", b(pr, "requireMedicaidCard")));
            }
            return obj("patientMessage", out.size() == 0 ? text(Data.settings().get("noPracticeInState"), lang) : "",
                    "practiceByState", out);
        });
        on("GET", "api/Practice/GetTermsOfServiceByPracticeId/{}", true, r -> compliance(r, "termsOfService", null));
        on("GET", "api/Practice/GetConsentInfoByPracticeId/{}", true, r -> compliance(r, "consentInfo", "consentInfoAccepted"));
        on("GET", "api/Practice/GetPolicyInfoByPracticeId/{}", true, r -> compliance(r, "policyInfo", "policyInfoAccepted"));
        on("GET", "api/Practice/GetConsentByPracticeId/{}", true, r -> {
            JsonObject pr = practice(r.arg(0));
            if (pr == null) throw notFound("Practice");
            return obj("emergencyInfo", text(pr.get("emergencyInfo"), r.lang()), "consentInfo", text(pr.get("consentInfo"), r.lang()),
                    "termsOfService", text(pr.get("termsOfService"), r.lang()));
        });
        on("GET", "api/Practice/{}", false, r -> {
            JsonObject pr = practice(r.arg(0));
            if (pr == null) throw notFound("Practice");
            return obj("id", i(pr, "id"), "name", s(pr, "name"), "enableExternalBilling", b(pr, "enableExternalBilling"),
                    "allowMedicaid", b(pr, "allowMedicaid"), "requireMedicaidCard", b(pr, "requireMedicaidCard"));
        });
        on("GET", "api/FeeSchedule/GetFeeScheduleByPracticeId/{}", false, r -> {
            JsonObject pr = practice(r.arg(0));
            if (pr == null) throw notFound("Practice");
            return obj("practiceId", i(pr, "id"), "fee", pr.get("fee"), "currency", "USD");
        });

        // ---- patients ----
        on("GET", "api/Patient/getAll/{}/{}", false, r -> {
            List<JsonObject> kids = where("patients", p -> s(p, "userIdentityId").equals(r.uid()) && !b(p, "archived"));
            int n = Math.max(1, r.arg(0)), from = Math.min(kids.size(), n * Math.max(0, r.arg(1)));
            JsonArray page = new JsonArray();
            for (JsonObject p : kids.subList(from, Math.min(kids.size(), from + n))) page.add(patientOut(p));
            return obj("totalRecords", kids.size(), "patients", page);
        });
        Handler savePatient = r -> {
            JsonObject b = r.json();
            if (s(b, "firstName").isBlank() || s(b, "lastName").isBlank())
                throw badList("InvalidPatient", "First and last name are required.");
            JsonObject p = obj("userIdentityId", r.uid(), "createdDate", Data.now());
            Data.copy(b, p, "firstName", "lastName", "dateOfBirth", "gender", "allergies", "medications", "otherMedical",
                    "relationshipId", "otherRelationship");
            return patientOut(Data.add("patients", p));
        };
        Handler editPatient = r -> {
            JsonObject b = r.json(), p = ownPatient(r, r.args.isEmpty() ? i(b, "id") : r.arg(0));
            Data.copy(b, p, "firstName", "lastName", "dateOfBirth", "gender", "allergies", "medications", "otherMedical",
                    "relationshipId", "otherRelationship");
            return patientOut(p);
        };
        on("POST", "api/Patient", false, savePatient);
        on("POST", "api/Patients", false, savePatient);
        on("PUT", "api/Patient/{}", false, editPatient);
        on("PUT", "api/Patients", false, editPatient);
        on("POST", "api/Patient/UpdatePatientInsurance", false, r -> {
            JsonObject b = r.json(), p = ownPatient(r, i(b, "patientId"));
            Data.copy(b, p, "useParentInsurance", "subscriberInsuranceName", "subscriberIdNumber", "subscriberGroupNumber");
            if (b(b, "useParentInsurance"))
                for (String k : new String[]{"subscriberInsuranceName", "subscriberIdNumber", "subscriberGroupNumber"})
                    p.addProperty(k, s(r.user, k));
            return true;
        });
        on("POST", "api/notes", false, r -> {
            JsonObject b = r.json();
            ownPatient(r, i(b, "patientId"));
            return Data.add("notes", obj("patientId", i(b, "patientId"), "patientNote", s(b, "patientNote"), "createdDate", Data.now()));
        });

        // ---- appointments and visits ----
        on("GET", "api/Appointment/GetAllAppointments", false, r -> {
            JsonArray out = new JsonArray();
            for (JsonObject a : list("appointments")) {
                JsonObject pa = find("patients", "id", i(a, "patientId"));
                if (pa != null && s(pa, "userIdentityId").equals(r.uid()) && open(a)) out.add(appointmentOut(a));
            }
            return out;
        });
        on("POST", "api/Appointment/getActiveAppointment", false, r -> {
            JsonObject b = r.json();
            ownPatient(r, i(b, "patientId"));
            Instant at = parseTime(s(b, "localDateTime"));
            for (JsonObject a : list("appointments"))
                if (i(a, "patientId") == i(b, "patientId") && open(a)
                        && !parseTime(s(a, "appointmentTime")).isAfter(at.plus(30, ChronoUnit.MINUTES)))
                    return true;
            return false;
        });
        Handler createVisit = r -> {
            JsonObject b = r.json();
            JsonObject pa = ownPatient(r, i(b, "patientId"));
            JsonObject pr = practice(i(b, "practiceId") != 0 ? i(b, "practiceId") : i(b, "ntPracticeId"));
            if (pr == null) throw notFound("Practice");
            for (JsonObject v : list("visits"))
                if (i(v, "patientId") == i(pa, "id") && active(v)) throw badList("ActiveVisit", "This patient already has a visit in progress.");
            JsonObject appt = find("appointments", "id", i(b, "appointmentId"));
            JsonObject v = new JsonObject();
            Data.copy(b, v, "patientId", "appointmentId", "primaryComplaintId", "isNurseTriageVisit", "ntPracticeId", "isAddedByNurseTriage",
                    "parentDeviceId", "parentDeviceType", "localDateTime", "createdBy", "PatientDeviceName", "PatientDeviceModel");
            v = Data.add("visits", v);
            v.addProperty("practiceId", i(pr, "id"));
            v.addProperty("officeId", i(pr, "id"));
            v.addProperty("userIdentityId", r.uid());
            v.addProperty("statusId", 97);
            v.addProperty("physicianUserIdentityId", appt != null ? s(appt, "physicianUserIdentityId") : pr.getAsJsonArray("clinicians").get(0).getAsString());
            v.addProperty("commChannelId", "visit-" + i(v, "id") + "-" + UUID.randomUUID().toString().substring(0, 8));
            v.addProperty("userChannelId", s(r.user, "userChannelId"));
            v.addProperty("parentToken", UUID.randomUUID().toString());
            v.addProperty("physicianToken", UUID.randomUUID().toString());
            v.addProperty("createdDate", Data.now());
            v.addProperty("consentAccepted", true);
            return visitOut(v);
        };
        on("POST", "api/Visit/CreateVisit", false, createVisit);
        on("PUT", "api/Visit/{}", false, r -> {
            JsonObject v = ownVisit(r, r.arg(0)), b = r.json();
            if (i(v, "statusId") == 3 || i(v, "statusId") == 4) throw badList("VisitClosed", "This visit has ended.");
            int status = i(b, "statusId");
            for (String k : b.keySet())
                if (!List.of("id", "userIdentityId", "commChannelId", "userChannelId", "parentToken", "physicianToken", "createdDate",
                        "completedDate", "beginCallDate", "endCallDate", "physicianUserIdentityId", "patientId", "statusId").contains(k)
                        && !b.get(k).isJsonNull())
                    v.add(k, b.get(k));
            if (status == 1 || status == 97 || status == 99) v.addProperty("statusId", i(v, "statusId") == 2 ? 2 : status);
            if (status == 1 || status == 99) v.addProperty("startedDate", Data.now());
            if (b(b, "consentAccepted")) v.addProperty("consentAccesptedDate", Data.now());
            return visitOut(v);
        });
        on("POST", "api/Visit/CancelVisit", false, r -> {
            JsonObject v = ownVisit(r, i(r.json(), "id"));
            if (i(v, "statusId") == 3) throw badList("VisitClosed", "This visit has ended.");
            v.addProperty("statusId", 4);
            v.addProperty("cancelledDate", Data.now());
            return visitOut(v);
        });
        on("POST", "api/Visit/BeginCall", false, r -> {
            JsonObject v = ownVisit(r, i(r.json(), "id"));
            v.addProperty("beginCallDate", Data.now());
            return visitOut(v);
        });
        on("GET", "api/Visit/GetUsersCurrentVisit", false, r -> {
            for (JsonObject v : list("visits")) if (s(v, "userIdentityId").equals(r.uid()) && active(v)) return visitOut(v);
            return obj("id", 0);
        });
        on("POST", "api/Visit/visitStatus", false, r -> {
            JsonObject v = ownVisit(r, Integer.parseInt(r.tree().getAsString().trim()));
            JsonObject pr = practice(i(v, "practiceId"));
            boolean available = active(v) && openAt(pr, Instant.now());
            return obj("practiceId", i(pr, "id"), "visitId", i(v, "id"), "available", available,
                    "message", available ? "" : "The practice is not available now.");
        });
        on("GET", "api/Visit/GetAllCompletedVisitsByPageNumberWithSearch/{}/{}/{}/{}/{}/{}/{}", false, r -> {
            List<JsonObject> done = where("visits", v -> s(v, "userIdentityId").equals(r.uid()) && i(v, "statusId") == 3);
            done.sort((x, y) -> s(y, "completedDate").compareTo(s(x, "completedDate")));
            int n = Math.max(1, r.arg(0)), from = Math.min(done.size(), n * Math.max(0, r.arg(1)));
            JsonArray page = new JsonArray();
            for (JsonObject v : done.subList(from, Math.min(done.size(), from + n))) page.add(visitOut(v));
            return obj("totalRecords", done.size(), "visits", page);
        });
        on("POST", "api/Visit/TrackConnection", false, r -> {
            JsonObject b = r.json(), t = obj("date", Data.now());
            Data.copy(b, t, "visitId", "internetSpeed", "userType", "userIdentityId", "deviceType", "signalType");
            return i(Data.add("connections", t), "id");
        });
        on("GET", "api/Visit/token", false, r -> obj("token", UUID.randomUUID().toString().replace("-", ""), "identity", r.q.getOrDefault("name", "")));
        on("POST", "api/Visit/VideoTokenTrack", false, r -> {
            JsonObject b = r.json();
            ownVisit(r, i(b, "visitId"));
            Data.add("videoTokens", obj("visitId", i(b, "visitId"), "token", s(b, "token"), "created", s(b, "tokenCreateTime"),
                    "expires", s(b, "tokenExpireTime")));
            return obj("token", s(b, "token"));
        });
        on("POST", "api/Visit/VideoTokenTrackUpdate", false, r -> {
            JsonObject b = r.json();
            for (JsonObject t : where("videoTokens", t -> i(t, "visitId") == i(b, "visitId") && s(t, "token").equals(s(b, "token"))))
                t.addProperty("remarks", s(b, "remarks"));
            return obj("token", s(b, "token"));
        });
        on("GET", "api/Visit/UpdateRoomSid/{}/{}", false, r -> {
            JsonObject v = ownVisit(r, r.arg(0));
            v.addProperty("roomSid", r.args.get(1));
            return i(v, "id");
        });
        on("GET", "api/visit/GetTempCodeByVisitId/{}", true, r -> {
            JsonObject inv = find("invites", "visitId", r.arg(0));
            if (inv == null) throw notFound("Invite");
            return inviteOut(inv);
        });
        on("POST", "api/visit/InstantInvitePatientVerificationByTempCode", true, r -> {
            JsonObject inv = invite(s(r.json(), "tempCode"));
            if (expired(inv)) throw bad("CodeExpired", "The invite code has expired.");
            return inviteOut(inv);
        });
        on("POST", "api/visit/InstantInvitePatientVerification", true, r -> {
            JsonObject b = r.json(), inv = invite(s(b, "tempCode"));
            if (expired(inv)) throw bad("CodeExpired", "The invite code has expired.");
            JsonObject pa = find("patients", "id", i(find("visits", "id", i(inv, "visitId")), "patientId"));
            if (!s(pa, "lastName").equalsIgnoreCase(s(b, "patientLastName").trim()) || !s(pa, "dateOfBirth").startsWith(s(b, "paitientDOBYear").trim()))
                throw bad("IncorrectPatientDetails", "The information provided does not match our records.");
            return inviteOut(inv);
        });
        on("POST", "api/Account/UpdateParentInfoInstantInvite", false, r -> {
            JsonObject b = r.json(), u = r.user;
            if (has(b, "firstname")) u.addProperty("firstName", s(b, "firstname"));
            if (has(b, "lastname")) u.addProperty("lastName", s(b, "lastname"));
            String email = has(b, "newemail") ? s(b, "newemail") : s(b, "email"), phone = has(b, "newPhone") ? s(b, "newPhone") : s(b, "phone");
            if (!email.equalsIgnoreCase(s(u, "email")) && taken(email, u)) throw badList("DuplicateEmail", "This email is already registered.");
            if (!email.isEmpty()) u.addProperty("email", email);
            if (!phone.isEmpty()) u.addProperty("phone", phone);
            for (JsonObject inv : list("invites")) {
                JsonObject v = find("visits", "id", i(inv, "visitId"));
                if (v != null && s(v, "userIdentityId").equals(r.uid()) && !expired(inv)) return inviteOut(inv);
            }
            return obj("id", i(u, "id"), "userIdentityId", r.uid(), "parentFirstName", s(u, "firstName"), "parentLastName", s(u, "lastName"),
                    "email", s(u, "email"), "phone", s(u, "phone"), "authorization", r.token);
        });
        on("POST", "api/Report/CreateSurvey", false, r -> {
            JsonObject b = r.json();
            ownVisit(r, i(b, "visitId"));
            return Data.add("surveys", obj("response", i(b, "response"), "visitId", i(b, "visitId"), "userIdentityId", r.uid(),
                    "feedback", s(b, "feedback"), "createdDate", Data.now()));
        });

        // ---- payment ----
        on("GET", "api/Transaction/CurrentCard", false, r -> cardOut(r.user));
        on("POST", "api/Transaction/CreateCard", false, r -> {
            JsonObject b = r.json();
            checkCard(s(b, "cardCC"), s(b, "cardExpiration"), s(b, "cardCCV"));
            String number = s(b, "cardCC").replaceAll("[ -]", "");
            int id = 1000;
            for (JsonObject u : list("users")) if (u.has("card")) id = Math.max(id, i(u.getAsJsonObject("card"), "cardId"));
            r.user.add("card", obj("cardId", String.valueOf(id + 1), "cardName", s(b, "cardName"), "last4", number.substring(number.length() - 4),
                    "cardExpiration", s(b, "cardExpiration"), "cardBillingZip", s(b, "cardBillingZip"),
                    "storeAsPreferredPayment", !has(b, "storeAsPreferredPayment") || b(b, "storeAsPreferredPayment")));
            if (i(b, "visitId") != 0) ownVisit(r, i(b, "visitId")).addProperty("cardId", id + 1);
            return cardOut(r.user);
        });
        on("PUT", "api/Transaction/UpdateCard", false, r -> {
            JsonObject b = r.json();
            if (!r.user.has("card")) throw new HttpError(400, obj("Message", "No card on file."));
            JsonObject c = r.user.getAsJsonObject("card");
            String number = s(b, "cardCC").replaceAll("[ -]", "");
            boolean newNumber = number.matches("\\d{13,19}");
            checkCard(newNumber ? number : "4242424242424242", s(b, "cardExpiration"), null);
            if (newNumber) c.addProperty("last4", number.substring(number.length() - 4));
            Data.copy(b, c, "cardName", "cardExpiration", "cardBillingZip", "storeAsPreferredPayment");
            return cardOut(r.user);
        });
        on("DELETE", "api/Transaction/DeleteCard", false, r -> {
            if (!r.user.has("card")) return false;
            String charged = s(r.user.getAsJsonObject("card"), "lastCharged");
            if (!charged.isEmpty() && Instant.parse(charged).isAfter(Instant.now().minus(7, ChronoUnit.DAYS))) return false;
            r.user.remove("card");
            return true;
        });

        // ---- files ----
        on("POST", "api/Files", false, r -> {
            JsonObject b = r.json();
            if (i(b, "visitId") != 0) ownVisit(r, i(b, "visitId"));
            if (i(b, "patientId") != 0) ownPatient(r, i(b, "patientId"));
            String name = "visit-" + i(b, "visitId") + "/" + UUID.randomUUID() + ".png";
            JsonObject p = Data.add("photos", obj("visitId", i(b, "visitId"), "patientId", i(b, "patientId"), "filename", s(b, "filename"),
                    "s3FileName", name, "data", s(b, "data"), "userIdentityId", r.uid()));
            return obj("id", i(p, "id"), "filename", s(p, "filename"), "s3FileName", name, "patientId", i(p, "patientId"), "visitId", i(p, "visitId"));
        });
        on("POST", "api/Files/Delete", false, r -> {
            JsonObject p = find("photos", "s3FileName", s(r.json(), "fileName"));
            if (p == null || !s(p, "userIdentityId").equals(r.uid())) throw notFound("File");
            Data.remove("photos", p);
            return true;
        });
        on("GET", "api/Files/GetAllFilesByVisitId/{}", false, r -> {
            JsonObject v = ownVisit(r, r.arg(0));
            JsonArray out = new JsonArray();
            for (JsonObject p : where("photos", p -> i(p, "visitId") == i(v, "id")))
                out.add(obj("id", i(p, "id"), "patientId", i(v, "patientId"), "visitId", i(v, "id"), "fileName", s(p, "s3FileName"),
                        "data", Data.image(s(p, "data"))));
            return out;
        });
        on("GET", "api/Files/GetChatFiles/{}", false, r -> {
            JsonObject v = ownVisit(r, r.arg(0));
            JsonArray patient = new JsonArray(), provider = new JsonArray();
            for (JsonObject f : where("chatFiles", f -> i(f, "visitId") == i(v, "id")))
                (s(f, "side").equals("provider") ? provider : patient).add(chatFile(f));
            return obj("patientFiles", patient, "providerFiles", provider);
        });
        on("GET", "api/files/S3FileSettings", false, r -> Data.settings().get("files"));
        on("POST", "api/Files/UploadFilesUsingPresignedURL", false, r -> {
            JsonObject b = r.json(), v = ownVisit(r, i(b, "visitId"));
            JsonArray out = new JsonArray(), infos = b.getAsJsonArray("fileInfo");
            if (infos.size() > i(Data.settings().getAsJsonObject("files"), "filesLimit"))
                throw badList("TooManyFiles", "Too many files.");
            for (JsonElement e : infos) {
                String key = UUID.randomUUID().toString().replace("-", ""), sig = UUID.randomUUID().toString().replace("-", "");
                uploads.put(key, obj("signature", sig, "visitId", i(v, "id"), "patientId", i(v, "patientId"),
                        "fileName", s(e.getAsJsonObject(), "fileName"), "contentType", s(e.getAsJsonObject(), "contentType")));
                out.add(obj("fileName", s(e.getAsJsonObject(), "fileName"),
                        "presignedResponse", "https://" + host() + "/upload/" + key + "?X-Amz-Expires=900&X-Amz-Signature=" + sig));
            }
            return out;
        });
        on("POST", "api/Files/UploadChatFilesByVisitId/{}", false, r -> {
            for (JsonElement e : r.tree().getAsJsonArray()) {
                JsonObject f = e.getAsJsonObject(), v = ownVisit(r, i(f, "visitId"));
                addChatFile(i(v, "id"), i(v, "patientId"), "patient", s(f, "fileName"), "application/octet-stream",
                        Base64.getMimeDecoder().decode(s(f, "data")));
            }
            return true;
        });
        on("GET", "api/Files/RequestChatFilesNotification/{}/{}/{}", false, r -> {
            JsonObject v = ownVisit(r, r.arg(0));
            Data.add("fileNotifications", obj("visitId", i(v, "id"), "notificationType", r.arg(1), "physicianUserIdentityId", r.args.get(2),
                    "date", Data.now()));
            return true;
        });

        // ---- chat ----
        on("GET", "api/Chat", false, r -> Data.settings().get("chat"));
        on("POST", "api/Chat/AddDeviceToChannel", false, r -> {
            JsonObject b = r.json();
            Data.add("devices", obj("userIdentityId", r.uid(), "channelId", s(b, "channelId"), "deviceId", s(b, "deviceId"),
                    "deviceType", s(b, "deviceType")));
            synchronized (PubNub.class) {
                PubNub.pushChannels.computeIfAbsent(s(b, "deviceId"), t -> new java.util.LinkedHashSet<>()).add(s(b, "channelId"));
            }
            return true;
        });

        // ---- video queue (kept by the backend for the clinician side) ----
        on("GET", "api/videoqueues", false, r -> Data.root.get("videoQueues") == null ? new JsonArray() : Data.root.get("videoQueues"));
        on("POST", "api/VideoQueues", false, r -> {
            JsonObject q = r.json();
            q.remove("id");
            q.addProperty("created_at", Data.now());
            return Data.add("videoQueues", q);
        });
        Handler updateQueue = r -> {
            JsonObject b = r.json(), q = find("videoQueues", "id", i(b, "id"));
            if (q == null) throw notFound("Video queue entry");
            for (String k : b.keySet()) if (!k.equals("id")) q.add(k, b.get(k));
            return q;
        };
        on("PUT", "api/VideoQueues", false, updateQueue);
        on("PUT", "api/VideoQueues/endCall", false, r -> {
            JsonObject q = (JsonObject) updateQueue.handle(r);
            q.addProperty("status", 2);
            return q;
        });
    }

    static int compareVersions(String a, String b) {
        String[] x = a.split("\\."), y = b.split("\\.");
        for (int k = 0; k < Math.max(x.length, y.length); k++) {
            int p = k < x.length && x[k].matches("\\d+") ? Integer.parseInt(x[k]) : 0;
            int q = k < y.length && y[k].matches("\\d+") ? Integer.parseInt(y[k]) : 0;
            if (p != q) return Integer.compare(p, q);
        }
        return 0;
    }

    /** PUT of a presigned upload: checks the signature, stores the bytes as the patient's chat file. */
    static Object upload(String key, Map<String, String> q, byte[] bytes) {
        JsonObject u = uploads.get(key);
        // Only the random signature is compared, and X-Amz-Expires is never checked. S3 checks a
        // SigV4 signature over the request and refuses a presigned URL after it expires.
        if (u == null || !s(u, "signature").equals(q.get("X-Amz-Signature"))) throw new HttpError(403, obj("Code", "SignatureDoesNotMatch"));
        // The key is dropped after one PUT, so a repeat of the same URL gets 403. S3 accepts a
        // presigned URL again until it expires.
        uploads.remove(key);
        synchronized (Data.class) {
            addChatFile(i(u, "visitId"), i(u, "patientId"), "patient", s(u, "fileName"), s(u, "contentType"), bytes);
        }
        // The ETag is the hex of Arrays.hashCode of the bytes. For a plain unencrypted PUT, S3
        // returns the MD5 of the content.
        return obj("ETag", Integer.toHexString(java.util.Arrays.hashCode(bytes)));
    }
}
