package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.security.SecureRandom;
import java.util.Base64;
import java.util.Date;

import standin.AppServer.Call;
import standin.AppServer.Reply;

/**
 * Part of the app server stand-in: vehicles, tags and their linking, vehicle locations and the
 * service's alerts. Tags are the ones the data file lists, each with the device key that it shares
 * with the server; linking with a tag's challenge and authorize_tag answer with the instructions
 * of {@link TagKeys}.
 */
class VehicleApi {
    private final AppServer s;
    private final MobileApi m;
    private final SecureRandom random = new SecureRandom();

    VehicleApi(AppServer server, MobileApi mobile) {
        s = server;
        m = mobile;
    }


    void register() {
        m.user("get_vehicles_v2", (c, u) -> s.ok(vehicles(u)));
        m.user("get_vehicles", (c, u) -> s.ok(vehicles(u)));
        m.user("add_vehicle_v2", this::upsert);
        m.user("update_vehicle_v2", this::upsert);
        m.user("add_vehicle", this::upsertV1);
        m.user("update_vehicle", this::upsertV1);
        m.user("get_tags_link_state", this::linkState);
        m.user("set_vehicle_tag_v2", this::setTag);
        m.user("set_vehicle_tag", this::setTagV1);
        m.user("get_tag_locations", this::locations);
        m.user("get_tag_company_id", (c, u) -> {
            JsonObject r = new JsonObject();
            r.add("tag_company_id", s.obj(s.data, "sdk_config").get("tag_company_id"));
            return s.ok(r);
        });
        m.user("authorize_tag", this::authorize);
        for (String alert : new String[]{"notify_data_upload", "panic_button_alert", "stolen_vehicle_alert", "impact_alert",
                "live_tracking", "register_tag_connection", "request_quote"}) {
            m.user(alert, (c, u) -> {
                JsonObject a = new JsonObject();
                a.addProperty("call", alert);
                a.addProperty("user_id", u.get("user_id").getAsLong());
                a.addProperty("date", MobileApi.iso(new Date()));
                a.add("body", c.body());
                s.list(s.data, "alerts").add(a);
                return s.ok(new JsonObject());
            });
        }
        m.user("get_drive_recording_schedule", (c, u) -> {
            JsonObject r = new JsonObject();
            r.add("standby_time", s.list(u, "standby_time"));
            return s.ok(r);
        });
    }

    private JsonObject vehicles(JsonObject u) {
        JsonObject r = new JsonObject();
        r.add("vehicles", s.list(u, "vehicles"));
        return r;
    }

    private JsonObject vehicle(JsonObject u, long shortId) {
        for (JsonElement e : s.list(u, "vehicles")) {
            if (e.getAsJsonObject().get("short_vehicle_id").getAsLong() == shortId) return e.getAsJsonObject();
        }
        return null;
    }

    /** Adds a vehicle (short_vehicle_id 0) or updates the user's vehicle with that id. */
    private Reply upsert(Call call, JsonObject u) {
        JsonObject body = call.body();
        long id = body.has("short_vehicle_id") ? body.get("short_vehicle_id").getAsLong() : 0;
        JsonObject v = id == 0 ? null : vehicle(u, id);
        if (id != 0 && v == null) return s.error(400, MobileApi.BAD_REQUEST, "BAD_REQUEST");
        if (v == null) {
            v = new JsonObject();
            id = s.nextId("vehicle");
            v.addProperty("vehicle_id", "V" + id);
            s.list(u, "vehicles").add(v);
        }
        for (String k : body.keySet()) {
            if (!body.get(k).isJsonNull() && !k.equals("tag_mac_address")) v.add(k, body.get(k));
        }
        v.addProperty("short_vehicle_id", id);
        v.addProperty("primary_driver_short_user_id", u.get("user_id").getAsLong());
        return s.ok(vehicles(u));
    }

    private Reply upsertV1(Call call, JsonObject u) {
        JsonObject body = call.body();
        String mac = AppServer.str(body, "tag_mac_address");
        JsonObject v = null;
        for (JsonElement e : s.list(u, "vehicles")) {
            if (mac != null && mac.equalsIgnoreCase(AppServer.str(e.getAsJsonObject(), "tag_mac_address"))) v = e.getAsJsonObject();
        }
        if (v == null) {
            v = new JsonObject();
            long id = s.nextId("vehicle");
            v.addProperty("short_vehicle_id", id);
            v.addProperty("vehicle_id", "V" + id);
            s.list(u, "vehicles").add(v);
        }
        for (String k : body.keySet()) if (!body.get(k).isJsonNull()) v.add(k, body.get(k));
        return s.ok(vehicles(u));
    }

    JsonObject tag(String mac) {
        if (mac == null) return null;
        for (JsonElement e : s.list(s.data, "tags")) {
            if (mac.equalsIgnoreCase(AppServer.str(e.getAsJsonObject(), "tag_mac_address"))) return e.getAsJsonObject();
        }
        return null;
    }

    private Reply linkState(Call call, JsonObject u) {
        JsonArray out = new JsonArray();
        for (JsonElement e : s.list(call.body(), "tag_mac_addresses")) {
            JsonObject t = tag(e.getAsString());
            JsonObject r = new JsonObject();
            r.addProperty("tag_mac_address", e.getAsString());
            boolean linked = t != null && t.has("user_id");
            r.addProperty("is_linked", linked);
            r.addProperty("can_link", t != null && (!linked || t.get("user_id").getAsLong() == u.get("user_id").getAsLong()));
            r.addProperty("supports_blink", t != null && t.has("supports_blink") && t.get("supports_blink").getAsBoolean());
            r.addProperty("supports_beep", t != null && t.has("supports_beep") && t.get("supports_beep").getAsBoolean());
            out.add(r);
        }
        JsonObject r = new JsonObject();
        r.add("tags", out);
        return s.ok(r);
    }

    /** Links a known, free tag to one of the user's vehicles. */
    private Reply setTag(Call call, JsonObject u) {
        JsonObject body = call.body();
        String mac = AppServer.str(body, "tag_mac_address");
        JsonObject v = vehicle(u, body.get("short_vehicle_id").getAsLong());
        JsonObject t = tag(mac);
        if (v == null) return s.error(400, MobileApi.BAD_REQUEST, "BAD_REQUEST");
        if (t == null) return s.error(400, MobileApi.UNKNOWN_TAG, "UNKNOWN_TAG");
        if (t.has("user_id") && t.get("user_id").getAsLong() != u.get("user_id").getAsLong()) {
            return s.error(400, MobileApi.NOT_YOUR_TAG, "TAG_ALREADY_IN_USE");
        }
        link(u, v, t, mac);
        JsonObject r = new JsonObject();
        r.add("short_vehicle_id", v.get("short_vehicle_id"));
        r.addProperty("tag_mac_address", mac);
        r.add("supports_blink", t.get("supports_blink"));
        r.add("supports_beep", t.get("supports_beep"));
        JsonArray instructions = new JsonArray();
        String challenge = AppServer.str(body, "challenge");
        if (challenge != null) {
            JsonObject activate = new JsonObject();
            activate.addProperty("data", b64(TagKeys.activation(deviceKey(t), unb64(challenge))));
            instructions.add(activate);
        }
        r.add("instructions", instructions);
        return s.ok(r);
    }

    /**
     * A tag linked to one of the user's vehicles gets a fresh session key, with the two writes
     * that install it on the tag.
     */
    private Reply authorize(Call call, JsonObject u) {
        JsonObject t = tag(call.str("tag_mac_address"));
        if (t == null) return s.error(400, MobileApi.UNKNOWN_TAG, "UNKNOWN_TAG");
        if (!t.has("user_id") || t.get("user_id").getAsLong() != u.get("user_id").getAsLong()) {
            return s.error(400, MobileApi.NOT_YOUR_TAG, "NOT_YOUR_TAG");
        }
        byte[] key = new byte[16];
        random.nextBytes(key);
        JsonArray instructions = new JsonArray();
        for (byte[] part : TagKeys.keyInstallation(deviceKey(t), unb64(call.str("challenge")), key)) {
            JsonObject i = new JsonObject();
            i.addProperty("characteristic", "9736cbd5-3f0c-476b-8a39-ed0c72885bce");
            i.addProperty("data", b64(part));
            instructions.add(i);
        }
        t.addProperty("session_key", b64(key));
        JsonObject r = new JsonObject();
        r.addProperty("session_key", b64(key));
        r.add("instructions", instructions);
        return s.ok(r);
    }

    private static byte[] deviceKey(JsonObject tag) {
        return unb64(AppServer.str(tag, "device_key"));
    }

    private static String b64(byte[] b) {
        return Base64.getEncoder().encodeToString(b);
    }

    private static byte[] unb64(String s) {
        return Base64.getMimeDecoder().decode(s);
    }

    private void link(JsonObject u, JsonObject v, JsonObject t, String mac) {
        for (JsonElement e : s.list(u, "vehicles")) {
            if (mac.equalsIgnoreCase(AppServer.str(e.getAsJsonObject(), "tag_mac_address"))) e.getAsJsonObject().remove("tag_mac_address");
        }
        t.addProperty("user_id", u.get("user_id").getAsLong());
        v.addProperty("tag_mac_address", mac);
        v.addProperty("tag_link_date", MobileApi.iso(new Date()));
        v.addProperty("tag_is_active", true);
    }

    private Reply setTagV1(Call call, JsonObject u) {
        JsonObject body = call.body();
        String mac = AppServer.str(body, "tag_mac_address");
        JsonObject t = tag(mac);
        JsonObject v = vehicle(u, body.get("vehicle_id").getAsLong());
        if (t == null) return s.error(400, MobileApi.UNKNOWN_TAG, "UNKNOWN_TAG");
        if (v == null) return s.error(400, MobileApi.BAD_REQUEST, "BAD_REQUEST");
        link(u, v, t, mac);
        return s.ok(vehicles(u));
    }

    /** Where each of the user's linked tags was last seen (from the data file). */
    private Reply locations(Call call, JsonObject u) {
        JsonArray out = new JsonArray();
        for (JsonElement e : s.list(s.data, "tags")) {
            JsonObject t = e.getAsJsonObject();
            if (t.has("user_id") && t.get("user_id").getAsLong() == u.get("user_id").getAsLong() && t.has("location")) {
                JsonObject r = new JsonObject();
                r.add("tag_mac_address", t.get("tag_mac_address"));
                r.addProperty("connected", t.has("connected") && t.get("connected").getAsBoolean());
                r.add("location", t.get("location"));
                out.add(r);
            }
        }
        JsonObject r = new JsonObject();
        r.add("tags", out);
        return s.ok(r);
    }
}
