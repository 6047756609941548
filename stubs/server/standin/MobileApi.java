package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.UUID;

import standin.AppServer.Call;
import standin.AppServer.Reply;

/**
 * Part of the app server stand-in: the /mobile/v3 calls. Error codes are the app's
 * AppServerErrorCode keys.
 */
class MobileApi {
    static final int ALREADY_REGISTERED = 1, ACCOUNT_NOT_FOUND = 3, WRONG_AUTH_CODE = 5, UNIQUENESS_FAILURE = 7,
            BAD_REQUEST = 8, NOT_AUTHORIZED = 10, NOT_YOUR_TAG = 28, UNKNOWN_TAG = 29, INSUFFICIENT_BALANCE = 70;
    static final String V3 = "/mobile/v3/";

    private final AppServer s;
    private final SecureRandom random = new SecureRandom();

    MobileApi(AppServer server) {
        s = server;
    }

    interface UserHandler {
        Reply handle(Call call, JsonObject user) throws Exception;
    }

    /** A call that needs a signed-in user: without a valid session it answers NOT_AUTHORIZED. */
    void user(String name, UserHandler h) {
        s.route(V3 + name, call -> call.user == null
                ? s.error(400, NOT_AUTHORIZED, "NOT_AUTHORIZED") : h.handle(call, call.user));
    }

    void register() {
        s.route(V3 + "get_mobile_ui_config", call -> s.ok(call.user != null && call.user.has("ui_config")
                ? call.user.get("ui_config") : s.obj(s.data, "mobile_ui_config")));
        s.route(V3 + "get_config", call -> s.ok(s.obj(s.data, "sdk_config")));
        s.route(V3 + "get_marketing_materials", call -> s.ok(s.obj(s.data, "marketing_materials")));
        s.route(V3 + "get_target_view_contents", call -> s.ok(s.obj(s.data, "target_view_contents")));
        s.route(V3 + "get_tips", call -> s.ok(s.obj(s.data, "tips")));
        s.route(V3 + "login_step1", this::requestPin);
        s.route(V3 + "login_step2", this::authenticatePin);
        s.route(V3 + "preregister", this::preregister);
        s.route(V3 + "register", this::registerUser);
        s.route(V3 + "register_and_activate", this::registerUser);
        s.route(V3 + "refresh_session", this::refreshSession);
        user("get_profile", (c, u) -> s.ok(profile(u)));
        user("update_profile", this::updateProfile);
        user("get_user_summary", (c, u) -> s.ok(summary(u)));
        user("deauthorize_device", (c, u) -> {
            u.remove("session_id");
            return s.ok(new JsonObject());
        });
        user("update_device_settings", this::deviceSettings);
        user("get_drive_list", this::driveList);
        user("get_drive_labels", this::driveLabels);
        user("set_drive_labels", this::setDriveLabels);
        user("get_aws_tokens", (c, u) -> {
            // Temporary credentials for the storage stand-in, which does not check signatures.
            JsonObject r = new JsonObject();
            r.addProperty("access_key", "ASIA" + java.util.UUID.randomUUID().toString().replace("-", "").substring(0, 16).toUpperCase());
            r.addProperty("secret_key", java.util.UUID.randomUUID().toString());
            r.addProperty("session_token", java.util.UUID.randomUUID().toString());
            r.addProperty("expiration", iso(new Date(System.currentTimeMillis() + 3600 * 1000L)));
            return s.ok(r);
        });
        user("get_unread_messages", this::unreadMessages);
        user("mark_messages_read", this::markMessagesRead);
        user("send_message", this::sendMessage);
        user("get_badges", (c, u) -> s.ok(badges(u)));
        user("claim_badges", this::claimBadges);
        user("email_support", (c, u) -> {
            s.list(s.data, "outbox").add(mail(c.str("email") != null ? c.str("email") : s.str(profile(u), "email"),
                    "support", c.str("text")));
            return s.ok(new JsonObject());
        });
        // Uploads of trip data (through the proxy) and of device logs are kept as received.
        for (String prefix : new String[]{"/proxy/", "/log/"}) {
            s.route(prefix + "*", call -> {
                JsonObject up = new JsonObject();
                up.addProperty("path", call.path);
                up.addProperty("query", call.query.toString());
                up.addProperty("bytes", call.body.length);
                up.addProperty("content", java.util.Base64.getEncoder().encodeToString(call.body));
                up.addProperty("date", iso(new Date()));
                s.list(s.data, "uploads").add(up);
                return s.ok(new JsonObject());
            });
        }
        new SocialApi(s, this).register();
        new VehicleApi(s, this).register();
        new RewardsApi(s, this).register();
    }

    // ---- accounts ----

    JsonObject profile(JsonObject u) {
        return s.obj(u, "profile");
    }

    /** Finds the account a sign-in names, by email, SA ID number or account id. */
    private JsonObject account(Call call) {
        JsonObject u = s.userBy("email", call.str("email"));
        if (u == null) u = s.userBy("za_id", call.str("za_id"));
        if (u == null) u = s.userBy("account_id", call.str("account_id"));
        return u;
    }

    JsonObject mail(String to, String subject, String text) {
        JsonObject m = new JsonObject();
        m.addProperty("to", to);
        m.addProperty("subject", subject);
        m.addProperty("text", text);
        m.addProperty("date", iso(new Date()));
        return m;
    }

    /** Sends a new one-time PIN to the account's email: the outbox holds what would be sent. */
    private Reply requestPin(Call call) {
        JsonObject u = account(call);
        if (u == null || !u.has("registered") || !u.get("registered").getAsBoolean()) {
            return s.error(400, ACCOUNT_NOT_FOUND, "ACCOUNT_NOT_FOUND");
        }
        String pin = String.format(Locale.US, "%04d", random.nextInt(10000));
        u.addProperty("pin", pin);
        s.list(s.data, "outbox").add(mail(s.str(profile(u), "email"), "pin", pin));
        return s.ok(new JsonObject());
    }

    private Reply authenticatePin(Call call) {
        JsonObject u = account(call);
        String pin = call.str("auth_code");
        if (u == null) return s.error(400, ACCOUNT_NOT_FOUND, "ACCOUNT_NOT_FOUND");
        if (pin == null || !pin.equals(AppServer.str(u, "pin"))) {
            return s.error(400, WRONG_AUTH_CODE, "WRONG_AUTH_CODE");
        }
        u.remove("pin");
        return s.ok(session(u, false));
    }

    /** Starts a session and answers as the login and register calls do. */
    private JsonObject session(JsonObject u, boolean isNew) {
        u.addProperty("session_id", UUID.randomUUID().toString());
        JsonObject r = new JsonObject();
        r.addProperty("user_id", AppServer.str(u, "user_secret"));
        r.addProperty("session_id", AppServer.str(u, "session_id"));
        r.addProperty("is_new_user", isNew);
        r.add("profile", profile(u));
        return r;
    }

    /** Checks new sign-up details: a known account answers ALREADY_REGISTERED. */
    private Reply preregister(Call call) {
        JsonObject u = account(call);
        if (u != null && u.has("registered") && u.get("registered").getAsBoolean()) {
            return s.error(400, ALREADY_REGISTERED, "ALREADY_REGISTERED");
        }
        String username = call.str("username");
        if (username != null && s.userBy("username", username) != null) {
            return s.error(400, UNIQUENESS_FAILURE, "UNIQUENESS_FAILURE");
        }
        JsonObject r = new JsonObject();
        JsonObject p = u != null ? profile(u).deepCopy() : new JsonObject();
        for (String k : new String[]{"email", "username", "za_id", "account_id", "group_id", "policy_number"}) {
            if (call.str(k) != null) p.addProperty(k, call.str(k));
        }
        r.add("profile", p);
        r.addProperty("competition_mode", false);
        return s.ok(r);
    }

    private Reply registerUser(Call call) {
        JsonObject body = call.body();
        String email = call.str("email");
        if (email == null || email.isEmpty()) return s.error(400, BAD_REQUEST, "BAD_REQUEST");
        JsonObject u = s.userBy("email", email);
        if (u != null && u.has("registered") && u.get("registered").getAsBoolean()) {
            return s.error(400, UNIQUENESS_FAILURE, "UNIQUENESS_FAILURE");
        }
        if (u == null) {
            u = new JsonObject();
            long id = s.nextId("user");
            u.addProperty("user_id", id);
            u.addProperty("user_secret", UUID.randomUUID().toString().replace("-", ""));
            JsonObject p = new JsonObject();
            p.addProperty("short_user_id", id);
            p.addProperty("registration_datetime", iso(new Date()));
            p.addProperty("customer_mode", "TRIAL_USER");
            u.add("profile", p);
            s.users().add(u);
        }
        JsonObject p = profile(u);
        for (String k : body.keySet()) {
            if (!body.get(k).isJsonNull() && !k.equals("short_user_id")) p.add(k, body.get(k));
        }
        u.addProperty("registered", true);
        return s.ok(session(u, true));
    }

    private Reply refreshSession(Call call) {
        JsonObject u = call.user;
        if (u == null) return s.error(400, NOT_AUTHORIZED, "NOT_AUTHORIZED");
        JsonObject r = new JsonObject();
        u.addProperty("session_id", UUID.randomUUID().toString());
        r.addProperty("session_id", AppServer.str(u, "session_id"));
        return s.ok(r);
    }

    private Reply updateProfile(Call call, JsonObject u) {
        JsonObject body = call.body();
        JsonObject p = profile(u);
        if (body.has("photo")) {
            JsonElement photo = body.remove("photo");
            if (photo.isJsonNull()) {
                p.add("photo_url", null);
            } else {
                u.addProperty("photo_png", photo.getAsString().replace("\n", ""));
                p.addProperty("photo_url", "https://localhost/photos/" + u.get("user_id").getAsLong() + ".png");
            }
        }
        if (body.has("facebook_token")) {
            p.addProperty("has_facebook", !body.get("facebook_token").isJsonNull());
        }
        if (body.has("initial_location")) u.add("initial_location", body.remove("initial_location"));
        String username = AppServer.str(body, "username");
        if (username != null && !username.equals(AppServer.str(p, "username"))) {
            JsonObject other = s.userBy("username", username);
            if (other != null && other != u) return s.error(400, UNIQUENESS_FAILURE, "UNIQUENESS_FAILURE");
        }
        for (String k : body.keySet()) {
            if (k.equals("short_user_id") || k.equals("email") && body.get(k).isJsonNull()) continue;
            p.add(k, body.get(k));
        }
        return s.ok(p);
    }

    // ---- scores and trips ----

    JsonArray trips(JsonObject u) {
        return s.list(u, "trips");
    }

    static float num(JsonObject o, String key) {
        JsonElement e = o.get(key);
        return e == null || e.isJsonNull() ? 0 : e.getAsFloat();
    }

    /** The user's scored trips: car trips that are not hidden and that the user drove. */
    private List<JsonObject> scored(JsonObject u) {
        List<JsonObject> scored = new ArrayList<>();
        for (JsonElement e : trips(u)) {
            JsonObject t = e.getAsJsonObject();
            if (!t.has("hide") || !t.get("hide").getAsBoolean()) {
                String mode = label(u, AppServer.str(t, "drive_id"));
                if (mode == null || mode.equals("DRIVER")) scored.add(t);
            }
        }
        return scored;
    }

    /**
     * The dashboard summary, worked out from the user's scored car trips: the score is their mean
     * score, and each category is the mean of its star rating.
     */
    JsonObject summary(JsonObject u) {
        JsonObject r = u.has("summary") ? u.getAsJsonObject("summary").deepCopy() : new JsonObject();
        List<JsonObject> scored = scored(u);
        JsonObject m = new JsonObject();
        String[][] cats = {{"accel", "star_rating_accel"}, {"brake", "star_rating_brake"}, {"turn", "star_rating_turn"},
                {"speeding", "star_rating_speeding"}, {"phone_motion", "star_rating_phone_motion"}, {"night", "star_rating_night"},
                {"roads", "star_rating_roads"}, {"smoothness", "star_rating_smoothness"}};
        float km = 0;
        int good = 0;
        for (JsonObject t : scored) {
            km += num(t, "distance_mapmatched_km");
            if (num(t, "score") >= 80) good++;
        }
        for (String[] c : cats) {
            float sum = 0;
            for (JsonObject t : scored) sum += num(t, c[1]);
            m.addProperty("user_score_" + c[0], scored.isEmpty() ? 0 : sum / scored.size());
        }
        m.addProperty("total_trips", trips(u).size());
        m.addProperty("good_trips", good);
        m.addProperty("user_score_trips", scored.size());
        m.addProperty("user_score_km", km);
        m.addProperty("user_score_distance", km);
        // Trips are scored out of 100; the summary is on the dashboard's scale of 850.
        r.addProperty("score", Math.round(mean(scored) * 8.5f));
        r.addProperty("max_score", 850);
        r.add("trip_metrics", m);
        // The latest badge: the most recently earned of the user's badges (ISO dates sort as text).
        JsonObject latest = null;
        for (JsonElement e : s.list(u, "badges")) {
            String date = AppServer.str(e.getAsJsonObject(), "date");
            if (date != null && (latest == null || date.compareTo(AppServer.str(latest, "date")) > 0)) latest = e.getAsJsonObject();
        }
        if (latest != null) r.add("latest_badge", latest);
        if (!r.has("competition_mode")) r.addProperty("competition_mode", false);
        r.addProperty("customer_mode", AppServer.str(profile(u), "customer_mode"));
        return r;
    }

    /** The mean score of the user's scored trips, out of 100 as each trip is (0 without any). */
    float score(JsonObject u) {
        return mean(scored(u));
    }

    private static float mean(List<JsonObject> scored) {
        float score = 0;
        for (JsonObject t : scored) score += num(t, "score");
        return scored.isEmpty() ? 0 : score / scored.size();
    }

    private Reply driveList(Call call, JsonObject u) {
        int since = call.query.containsKey("processing_sequence") ? Integer.parseInt(call.query.get("processing_sequence")) : 0;
        JsonArray drives = new JsonArray();
        int seq = since;
        for (JsonElement e : trips(u)) {
            int p = e.getAsJsonObject().get("processing_sequence").getAsInt();
            if (p > since) drives.add(e);
            seq = Math.max(seq, p);
        }
        JsonObject r = new JsonObject();
        r.add("drives", drives);
        r.addProperty("processing_sequence", seq);
        return s.ok(r);
    }

    String label(JsonObject u, String driveId) {
        for (JsonElement e : s.list(u, "drive_labels")) {
            JsonObject l = e.getAsJsonObject();
            if (l.get("drive_id").getAsString().equals(driveId)) return AppServer.str(l, "user_transportation_mode");
        }
        return null;
    }

    private Reply driveLabels(Call call, JsonObject u) {
        int since = call.query.containsKey("label_sequence") ? Integer.parseInt(call.query.get("label_sequence")) : 0;
        JsonObject r = new JsonObject();
        JsonArray labels = new JsonArray();
        int seq = u.has("label_sequence") ? u.get("label_sequence").getAsInt() : 0;
        if (seq > since) labels = s.list(u, "drive_labels");
        r.addProperty("label_sequence", seq);
        r.add("drive_labels", labels);
        return s.ok(r);
    }

    /** Stores the labels sent (one per drive) and moves the label sequence on. */
    private Reply setDriveLabels(Call call, JsonObject u) {
        JsonArray mine = s.list(u, "drive_labels");
        for (JsonElement e : s.list(call.body(), "drive_labels")) {
            JsonObject l = e.getAsJsonObject();
            for (int i = mine.size() - 1; i >= 0; i--) {
                if (mine.get(i).getAsJsonObject().get("drive_id").getAsString().equals(l.get("drive_id").getAsString())) mine.remove(i);
            }
            mine.add(l);
        }
        u.addProperty("label_sequence", (u.has("label_sequence") ? u.get("label_sequence").getAsInt() : 0) + 1);
        return driveLabels(new Call(), u);
    }

    // ---- device, messages, badges ----

    private Reply deviceSettings(Call call, JsonObject u) {
        JsonObject body = call.body();
        String deviceId = call.headers.get("x-cmt-deviceid");
        JsonObject devices = s.obj(u, "devices");
        JsonObject d = s.obj(devices, deviceId == null ? "unknown" : deviceId);
        for (String k : body.keySet()) d.add(k, body.get(k));
        JsonArray list = new JsonArray();
        for (String id : devices.keySet()) {
            JsonObject o = new JsonObject();
            o.addProperty("device_id", id);
            o.add("device_nickname", devices.getAsJsonObject(id).get("device_nickname"));
            o.addProperty("has_push_token", devices.getAsJsonObject(id).has("push_token")
                    && !devices.getAsJsonObject(id).get("push_token").isJsonNull());
            list.add(o);
        }
        JsonObject r = new JsonObject();
        r.add("devices", list);
        return s.ok(r);
    }

    private Reply unreadMessages(Call call, JsonObject u) {
        int since = call.query.containsKey("message_sequence") ? Integer.parseInt(call.query.get("message_sequence")) : 0;
        JsonArray out = new JsonArray();
        int seq = since;
        for (JsonElement e : s.list(u, "messages")) {
            JsonObject m = e.getAsJsonObject();
            int id = m.get("id").getAsInt();
            if (id > since) out.add(m);
            seq = Math.max(seq, id);
        }
        JsonObject r = new JsonObject();
        r.add("messages", out);
        r.addProperty("message_sequence", seq);
        return s.ok(r);
    }

    private Reply markMessagesRead(Call call, JsonObject u) {
        int friend = call.body().has("friend_id") ? call.body().get("friend_id").getAsInt() : -1;
        for (JsonElement e : s.list(u, "messages")) {
            if (e.getAsJsonObject().get("friend_id").getAsInt() == friend) e.getAsJsonObject().addProperty("read", true);
        }
        return unreadMessages(call, u);
    }

    /** Delivers a cheer or taunt to a friend, and keeps the sent copy with the sender. */
    private Reply sendMessage(Call call, JsonObject u) {
        JsonObject body = call.body();
        JsonObject to = s.userById(body.get("friend_id").getAsLong());
        if (to == null || !SocialApi.friends(s, u).contains(to.get("user_id"))) return s.error(400, BAD_REQUEST, "BAD_REQUEST");
        int id = s.nextId("message");
        for (JsonObject[] pair : new JsonObject[][]{{to, u}, {u, to}}) {
            JsonObject m = new JsonObject();
            m.addProperty("id", id);
            m.addProperty("friend_id", pair[1].get("user_id").getAsLong());
            m.addProperty("was_sent", pair[0] == u);
            m.addProperty("message_date", iso(new Date()));
            m.add("message_type", body.get("message_type"));
            s.list(pair[0], "messages").add(m);
        }
        return s.ok(new JsonObject());
    }

    JsonObject badges(JsonObject u) {
        JsonObject r = new JsonObject();
        r.add("badges", s.list(u, "badges"));
        return r;
    }

    /** Claims every badge that is complete (progress 100) and not yet claimed. */
    private Reply claimBadges(Call call, JsonObject u) {
        for (JsonElement e : s.list(u, "badges")) {
            JsonObject b = e.getAsJsonObject();
            if (num(b, "progress") >= 100 && (!b.has("claim_date") || b.get("claim_date").isJsonNull())) {
                b.addProperty("claim_date", iso(new Date()));
            }
        }
        return s.ok(badges(u));
    }

    static String iso(Date d) {
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        return f.format(d);
    }

    static JsonObject parse(String json) {
        return JsonParser.parseString(json).getAsJsonObject();
    }
}
