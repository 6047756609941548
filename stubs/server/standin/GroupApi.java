package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import standin.AppServer.Call;
import standin.AppServer.Reply;

/**
 * Part of the app server stand-in: the /api/v1 family REST calls (users, groups, memberships,
 * drives, labels, profile fields, scores, streaks). A GET answers 200, a POST 201, a PUT 200 and
 * a DELETE 204; every link is a path on this host. Members of one family see each other.
 */
class GroupApi {
    static final String API = "/api/v1/";
    static final String[] FIELDS = {"email", "first_name", "last_name", "mobile", "gender", "province", "photo_url", "username"};

    private final AppServer s;
    private final MobileApi m;

    GroupApi(AppServer server, MobileApi mobile) {
        s = server;
        m = mobile;
    }

    void register() {
        s.route(API + "*", call -> {
            if (call.user == null) return fail(401, "NOT_AUTHORIZED", "Sign in first");
            String[] p = call.path.substring(API.length()).split("/");
            String id = p.length > 1 ? p[1] : null;
            switch (p[0]) {
                case "appusers":
                    return p.length > 2 && p[2].equals("streaks") ? streaks(call, user(id, call))
                            : p.length > 2 && p[2].equals("current_score") ? score(call, user(id, call), false)
                            : p.length > 2 && p[2].equals("score_history") ? score(call, user(id, call), true)
                            : id == null ? findUsers(call) : profile(call, id.equals("me") ? call.user : s.userById(Long.parseLong(id)));
                case "groups":
                    return groups(call, id);
                case "usergroups":
                    return memberships(call, id);
                case "drives":
                    return drives(call, id);
                case "drive_labels":
                    return labels(call, id);
                case "profilefields":
                    return profileFields(call, id);
                default:
                    return fail(404, "NOT_FOUND", call.path);
            }
        });
    }

    // ---- helpers ----

    private Reply fail(int code, String name, String description) {
        JsonObject o = new JsonObject();
        o.addProperty("error_code_str", name);
        JsonObject d = new JsonObject();
        d.addProperty("description", description);
        o.add("error_detail", d);
        return s.json(code, o);
    }

    private static JsonObject links(String... kv) {
        JsonObject l = new JsonObject();
        for (int i = 0; i < kv.length; i += 2) l.addProperty(kv[i], kv[i + 1]);
        return l;
    }

    private Reply page(Call call, JsonArray results) {
        JsonObject r = new JsonObject();
        r.addProperty("count", results.size());
        r.add("next", null);
        r.add("previous", null);
        r.add("results", results);
        r.add("_links", links("self", call.path + (call.query.isEmpty() ? "" : "?" + query(call))));
        return s.ok(r);
    }

    private static String query(Call call) {
        StringBuilder b = new StringBuilder();
        call.query.forEach((k, v) -> b.append(b.length() > 0 ? "&" : "").append(k).append('=').append(v));
        return b.toString();
    }

    private static long uid(JsonObject u) {
        return u.get("user_id").getAsLong();
    }

    private JsonArray groupsList() {
        return s.list(s.data, "groups");
    }

    private JsonArray memberships() {
        return s.list(s.data, "usergroups");
    }

    /** Ids of the groups the user belongs to (as ADMIN or MEMBER). */
    private Set<Long> groupsOf(long userId) {
        Set<Long> ids = new HashSet<>();
        for (JsonElement e : memberships()) {
            JsonObject r = e.getAsJsonObject();
            String st = r.get("membership_status").getAsString();
            if (r.get("user_id").getAsLong() == userId && (st.equals("ADMIN") || st.equals("MEMBER"))) ids.add(r.get("group_id").getAsLong());
        }
        return ids;
    }

    /**
     * The caller can see the data of a user who is the caller, shares a group, or is invited to one
     * of theirs. A user's id and username are public, as the username search shows them anyway.
     */
    private boolean visible(Call call, long userId) {
        if (userId == uid(call.user)) return true;
        Set<Long> mine = groupsOf(uid(call.user));
        for (JsonElement e : memberships()) {
            JsonObject r = e.getAsJsonObject();
            if (r.get("user_id").getAsLong() == userId && mine.contains(r.get("group_id").getAsLong())) return true;
            if (r.get("user_id").getAsLong() == uid(call.user) && groupCreator(r.get("group_id").getAsLong()) == userId) return true;
        }
        return false;
    }

    private long groupCreator(long groupId) {
        JsonObject g = find(groupsList(), groupId);
        return g == null ? -1 : g.get("create_user_id").getAsLong();
    }

    private static JsonObject find(JsonArray list, long id) {
        for (JsonElement e : list) if (e.getAsJsonObject().get("id").getAsLong() == id) return e.getAsJsonObject();
        return null;
    }

    private JsonObject user(String id, Call call) {
        if (id == null) return null;
        JsonObject u = id.equals("me") ? call.user : s.userById(Long.parseLong(id));
        return u != null && visible(call, uid(u)) ? u : null;
    }

    // ---- users ----

    private JsonObject memberProfile(JsonObject u) {
        long id = uid(u);
        String self = API + "appusers/" + id + "/";
        JsonObject o = new JsonObject();
        o.addProperty("id", id);
        o.add("username", m.profile(u).get("username"));
        o.add("_links", links("detail", self, "self", self, "usergroups", API + "usergroups/?user_id=" + id,
                "current_score", self + "current_score/", "score_history", self + "score_history/",
                "drives", API + "drives/?user_id=" + id + "&ordering=-drive_start", "profile_fields", API + "profilefields/?user_id=" + id));
        return o;
    }

    private Reply profile(Call call, JsonObject u) {
        return u == null ? fail(404, "NOT_FOUND", call.path) : s.ok(memberProfile(u));
    }

    /** Looks a user up by exact username, so that a family admin can invite them. */
    private Reply findUsers(Call call) {
        JsonArray out = new JsonArray();
        String name = call.query.get("username");
        for (JsonElement e : s.users()) {
            JsonObject u = e.getAsJsonObject();
            if (name != null && name.equalsIgnoreCase(AppServer.str(m.profile(u), "username"))) out.add(memberProfile(u));
        }
        return page(call, out);
    }

    // ---- groups ----

    private JsonObject group(JsonObject g) {
        long id = g.get("id").getAsLong();
        JsonObject o = g.deepCopy();
        o.add("_links", links("detail", API + "groups/" + id + "/", "self", API + "groups/" + id + "/",
                "create_user", API + "appusers/" + g.get("create_user_id").getAsLong() + "/",
                "memberships", API + "usergroups/?group_id=" + id));
        return o;
    }

    private Reply groups(Call call, String id) {
        long me = uid(call.user);
        if (id == null) {
            if (call.method.equals("POST")) {
                JsonObject body = call.body();
                JsonObject g = new JsonObject();
                g.addProperty("id", s.nextId("group"));
                g.addProperty("group_name", AppServer.str(body, "group_name"));
                g.addProperty("group_type", AppServer.str(body, "group_type"));
                g.addProperty("create_user_id", me);
                g.addProperty("created_date", MobileApi.iso(new Date()));
                g.addProperty("last_modified_date", MobileApi.iso(new Date()));
                groupsList().add(g);
                memberships().add(membership(me, g.get("id").getAsLong(), "ADMIN"));
                return s.json(201, group(g));
            }
            JsonArray out = new JsonArray();
            for (JsonElement e : groupsList()) if (groupsOf(me).contains(e.getAsJsonObject().get("id").getAsLong())) out.add(group(e.getAsJsonObject()));
            return page(call, out);
        }
        JsonObject g = find(groupsList(), Long.parseLong(id));
        boolean member = g != null && (groupsOf(me).contains(g.get("id").getAsLong()) || invited(me, g.get("id").getAsLong()));
        if (!member) return fail(404, "NOT_FOUND", call.path);
        boolean admin = g.get("create_user_id").getAsLong() == me;
        switch (call.method) {
            case "PUT": {
                if (!admin) return fail(403, "NOT_ADMIN", "Only the admin can change the group");
                JsonObject body = call.body();
                if (body.has("group_name") && !body.get("group_name").isJsonNull()) g.add("group_name", body.get("group_name"));
                if (body.has("make_invitation_code") && !body.get("make_invitation_code").isJsonNull()
                        && body.get("make_invitation_code").getAsBoolean()) {
                    g.addProperty("invitation_code", newInvitationCode());
                    g.addProperty("invitation_code_usage_count_left", 5);
                    g.addProperty("invitation_code_expiration_date", MobileApi.iso(new Date(System.currentTimeMillis() + 7L * 24 * 3600 * 1000)));
                }
                g.addProperty("last_modified_date", MobileApi.iso(new Date()));
                return s.ok(group(g));
            }
            case "DELETE":
                if (!admin) return fail(403, "NOT_ADMIN", "Only the admin can delete the group");
                groupsList().remove(g);
                for (int i = memberships().size() - 1; i >= 0; i--) {
                    if (memberships().get(i).getAsJsonObject().get("group_id").getAsLong() == g.get("id").getAsLong()) memberships().remove(i);
                }
                return new Reply(204, "", "application/json");
            default:
                return s.ok(group(g));
        }
    }

    private String newInvitationCode() {
        String c = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789";
        StringBuilder b = new StringBuilder();
        java.util.Random r = new java.security.SecureRandom();
        for (int i = 0; i < 6; i++) b.append(c.charAt(r.nextInt(c.length())));
        return b.toString();
    }

    private boolean invited(long userId, long groupId) {
        for (JsonElement e : memberships()) {
            JsonObject r = e.getAsJsonObject();
            if (r.get("user_id").getAsLong() == userId && r.get("group_id").getAsLong() == groupId) return true;
        }
        return false;
    }

    // ---- memberships ----

    private JsonObject membership(long userId, long groupId, String status) {
        JsonObject r = new JsonObject();
        r.addProperty("id", s.nextId("usergroup"));
        r.addProperty("user_id", userId);
        r.addProperty("group_id", groupId);
        r.addProperty("membership_status", status);
        r.addProperty("created_date", MobileApi.iso(new Date()));
        r.addProperty("last_modified_date", MobileApi.iso(new Date()));
        return r;
    }

    private JsonObject relationship(JsonObject r) {
        long id = r.get("id").getAsLong();
        JsonObject o = r.deepCopy();
        o.add("_links", links("self", API + "usergroups/" + id + "/", "detail", API + "usergroups/" + id + "/",
                "user", API + "appusers/" + r.get("user_id").getAsLong() + "/", "group", API + "groups/" + r.get("group_id").getAsLong() + "/"));
        return o;
    }

    private Reply memberships(Call call, String id) {
        long me = uid(call.user);
        if (id == null) {
            if (call.method.equals("POST")) return join(call, me);
            JsonArray out = new JsonArray();
            String byUser = call.query.get("user_id"), byGroup = call.query.get("group_id");
            Set<Long> mine = groupsOf(me);
            for (JsonElement e : memberships()) {
                JsonObject r = e.getAsJsonObject();
                boolean seen = r.get("user_id").getAsLong() == me || mine.contains(r.get("group_id").getAsLong());
                if (seen && (byUser == null || r.get("user_id").getAsLong() == Long.parseLong(byUser))
                        && (byGroup == null || r.get("group_id").getAsLong() == Long.parseLong(byGroup))) out.add(relationship(r));
            }
            return page(call, out);
        }
        JsonObject r = find(memberships(), Long.parseLong(id));
        if (r == null) return fail(404, "NOT_FOUND", call.path);
        boolean admin = groupCreator(r.get("group_id").getAsLong()) == me;
        boolean own = r.get("user_id").getAsLong() == me;
        if (!own && !admin && !groupsOf(me).contains(r.get("group_id").getAsLong())) return fail(404, "NOT_FOUND", call.path);
        switch (call.method) {
            case "PUT": {
                String status = AppServer.str(call.body(), "membership_status");
                // The invited user accepts (MEMBER); the admin can change anyone's status.
                if (!(admin || own && "INVITE_PENDING".equals(AppServer.str(r, "membership_status")) && "MEMBER".equals(status))) {
                    return fail(403, "NOT_ALLOWED", "Not allowed");
                }
                if (own && "MEMBER".equals(status)) leaveOtherGroups(me, r.get("group_id").getAsLong());
                r.addProperty("membership_status", status);
                r.addProperty("last_modified_date", MobileApi.iso(new Date()));
                return s.ok(relationship(r));
            }
            case "DELETE":
                if (!own && !admin) return fail(403, "NOT_ALLOWED", "Not allowed");
                memberships().remove(r);
                return new Reply(204, "", "application/json");
            default:
                return s.ok(relationship(r));
        }
    }

    /** A family holds one user once: joining one leaves any other. */
    private void leaveOtherGroups(long userId, long keep) {
        for (int i = memberships().size() - 1; i >= 0; i--) {
            JsonObject r = memberships().get(i).getAsJsonObject();
            String st = r.get("membership_status").getAsString();
            if (r.get("user_id").getAsLong() == userId && r.get("group_id").getAsLong() != keep && (st.equals("MEMBER") || st.equals("ADMIN"))) {
                memberships().remove(i);
            }
        }
    }

    /** Invites a user (admin, with group_id) or joins by invitation code (with invitation_code). */
    private Reply join(Call call, long me) {
        JsonObject body = call.body();
        String code = AppServer.str(body, "invitation_code");
        if (code != null) {
            JsonObject g = null;
            for (JsonElement e : groupsList()) {
                if (code.equalsIgnoreCase(AppServer.str(e.getAsJsonObject(), "invitation_code"))) g = e.getAsJsonObject();
            }
            if (g == null) return fail(400, "INVALID_INVITATION_CODE", "No group has this code");
            if (AppServer.str(g, "invitation_code_expiration_date").compareTo(MobileApi.iso(new Date())) < 0) {
                return fail(400, "INVITATION_CODE_EXPIRED", "The code has expired");
            }
            int left = g.get("invitation_code_usage_count_left").getAsInt();
            if (left <= 0) return fail(400, "INVITATION_CODE_LIMIT_EXCEEDED", "The code has been used up");
            g.addProperty("invitation_code_usage_count_left", left - 1);
            leaveOtherGroups(me, g.get("id").getAsLong());
            JsonObject r = membership(me, g.get("id").getAsLong(), "MEMBER");
            r.addProperty("invitation_code", code);
            memberships().add(r);
            return s.json(201, relationship(r));
        }
        long groupId = body.get("group_id").getAsLong();
        long userId = body.get("user_id").getAsLong();
        if (groupCreator(groupId) != me) return fail(403, "NOT_ADMIN", "Only the admin can invite");
        if (s.userById(userId) == null) return fail(400, "UNKNOWN_USER", "No such user");
        if (invited(userId, groupId)) return fail(400, "ALREADY_INVITED", "Already in or invited to this family");
        JsonObject r = membership(userId, groupId, AppServer.str(body, "membership_status") == null
                ? "INVITE_PENDING" : AppServer.str(body, "membership_status"));
        memberships().add(r);
        return s.json(201, relationship(r));
    }

    // ---- drives, labels, scores, fields, streaks of a visible user ----

    private JsonObject owner(Call call) {
        String id = call.query.get("user_id");
        return id == null ? call.user : user(id, call);
    }

    private JsonObject drive(JsonObject u, JsonObject t) {
        JsonObject d = t.deepCopy();
        d.addProperty("id", t.get("drive_id").getAsString());
        d.addProperty("user_id", uid(u));
        d.addProperty("version", 1);
        // The family API gives the night flag as text.
        if (t.has("night")) d.addProperty("night", t.get("night").getAsString());
        if (!d.has("waypoints")) d.add("waypoints", new JsonArray());
        if (!d.has("events")) d.add("events", new JsonArray());
        return d;
    }

    private Reply drives(Call call, String id) {
        if (id != null) {
            for (JsonElement e : s.users()) {
                JsonObject u = e.getAsJsonObject();
                for (JsonElement t : m.trips(u)) {
                    if (t.getAsJsonObject().get("drive_id").getAsString().equals(id) && visible(call, uid(u))) {
                        JsonObject d = drive(u, t.getAsJsonObject());
                        d.add("_links", links("detail", API + "drives/" + id + "/", "self", API + "drives/" + id + "/"));
                        return s.ok(d);
                    }
                }
            }
            return fail(404, "NOT_FOUND", call.path);
        }
        JsonObject u = owner(call);
        if (u == null) return fail(404, "NOT_FOUND", call.path);
        List<JsonObject> list = new ArrayList<>();
        for (JsonElement t : m.trips(u)) {
            JsonObject trip = t.getAsJsonObject();
            if ("false".equals(call.query.get("hide")) && trip.has("hide") && trip.get("hide").getAsBoolean()) continue;
            list.add(trip);
        }
        list.sort((a, b) -> b.getAsJsonObject("start").get("ts").getAsString().compareTo(a.getAsJsonObject("start").get("ts").getAsString()));
        JsonArray out = new JsonArray();
        for (JsonObject t : list) {
            String did = t.get("drive_id").getAsString();
            JsonObject l = new JsonObject();
            l.addProperty("id", did);
            l.add("_links", links("detail", API + "drives/" + did + "/", "self", API + "drives/" + did + "/"));
            out.add(l);
        }
        return page(call, out);
    }

    private Reply labels(Call call, String id) {
        JsonObject u = owner(call);
        if (u == null) return fail(404, "NOT_FOUND", call.path);
        JsonArray out = new JsonArray();
        for (JsonElement e : s.list(u, "drive_labels")) {
            JsonObject l = e.getAsJsonObject();
            String did = l.get("drive_id").getAsString();
            if (id != null && !id.equals(did)) continue;
            JsonObject o = new JsonObject();
            o.addProperty("id", did);
            o.addProperty("version", 1);
            o.add("user_transportation_mode", l.get("user_transportation_mode"));
            o.add("business", l.get("business"));
            o.add("business_note", l.get("business_note"));
            o.add("_links", links("self", API + "drive_labels/" + did + "/?user_id=" + uid(u), "detail", API + "drive_labels/" + did + "/?user_id=" + uid(u)));
            if (id != null) return s.ok(o);
            out.add(o);
        }
        return id != null ? fail(404, "NOT_FOUND", call.path) : page(call, out);
    }

    /** Scores from the user's trips: the current one over all trips, or one per trip day. */
    private Reply score(Call call, JsonObject u, boolean history) {
        if (u == null) return fail(404, "NOT_FOUND", call.path);
        JsonObject summary = m.summary(u);
        JsonObject metrics = summary.getAsJsonObject("trip_metrics");
        if (!history) {
            JsonObject sc = new JsonObject();
            sc.addProperty("user_id", uid(u));
            sc.addProperty("date", MobileApi.iso(new Date()));
            sc.addProperty("overall", m.score(u));
            for (String[] k : new String[][]{{"accel", "accel"}, {"brake", "brake"}, {"turn", "turn"}, {"speeding", "speeding"},
                    {"distraction", "phone_motion"}, {"night", "night"}, {"roads", "roads"}, {"smoothness", "smoothness"}}) {
                sc.addProperty(k[0], MobileApi.num(metrics, "user_score_" + k[1]) * 20);
            }
            sc.add("km", metrics.get("user_score_km"));
            sc.add("distance", metrics.get("user_score_distance"));
            sc.add("trips", metrics.get("user_score_trips"));
            return s.ok(sc);
        }
        JsonArray out = new JsonArray();
        for (JsonElement e : m.trips(u)) {
            JsonObject t = e.getAsJsonObject();
            JsonObject sc = new JsonObject();
            sc.addProperty("user_id", uid(u));
            sc.addProperty("date", t.getAsJsonObject("start").get("ts").getAsString().substring(0, 10) + "T00:00:00Z");
            sc.add("overall", t.get("score"));
            sc.addProperty("accel", MobileApi.num(t, "star_rating_accel") * 20);
            sc.addProperty("brake", MobileApi.num(t, "star_rating_brake") * 20);
            sc.addProperty("turn", MobileApi.num(t, "star_rating_turn") * 20);
            sc.addProperty("speeding", MobileApi.num(t, "star_rating_speeding") * 20);
            sc.addProperty("distraction", MobileApi.num(t, "star_rating_phone_motion") * 20);
            out.add(sc);
        }
        return page(call, out);
    }

    private JsonObject field(JsonObject u, int i) {
        JsonObject f = new JsonObject();
        long id = uid(u) * 100 + i;
        f.addProperty("id", id);
        f.addProperty("user_id", uid(u));
        f.addProperty("field_name", FIELDS[i]);
        f.add("field_value", m.profile(u).get(FIELDS[i]));
        f.addProperty("access_type", "FAMILY");
        f.add("_links", links("detail", API + "profilefields/" + id + "/", "self", API + "profilefields/" + id + "/"));
        return f;
    }

    /** A user's profile fields are their profile's values; the owner may change them. */
    private Reply profileFields(Call call, String id) {
        if (id == null && call.method.equals("GET")) {
            JsonObject u = owner(call);
            if (u == null) return fail(404, "NOT_FOUND", call.path);
            JsonArray out = new JsonArray();
            for (int i = 0; i < FIELDS.length; i++) {
                if (m.profile(u).has(FIELDS[i]) && !m.profile(u).get(FIELDS[i]).isJsonNull()) out.add(field(u, i));
            }
            return page(call, out);
        }
        JsonObject body = call.body();
        JsonObject u;
        int i;
        if (id != null) {
            long n = Long.parseLong(id);
            u = user(String.valueOf(n / 100), call);
            i = (int) (n % 100);
        } else {
            u = call.user;
            i = java.util.Arrays.asList(FIELDS).indexOf(AppServer.str(body, "field_name"));
        }
        if (u == null || i < 0 || i >= FIELDS.length) return fail(404, "NOT_FOUND", call.path);
        if (call.method.equals("GET")) return s.ok(field(u, i));
        if (u != call.user) return fail(403, "NOT_ALLOWED", "Only the owner can change a field");
        m.profile(u).add(FIELDS[i], body.get("field_value"));
        return s.json(call.method.equals("POST") ? 201 : 200, field(u, i));
    }

    private Reply streaks(Call call, JsonObject u) {
        if (u == null) return fail(404, "NOT_FOUND", call.path);
        JsonObject set = new JsonObject();
        for (String handle : new String[]{"accel", "brake", "turn", "speeding", "distraction"}) {
            // A handle with no streak yet is an empty one.
            JsonObject v = MobileApi.parse("{\"current\":{\"duration\":0,\"distance\":0,\"trip_count\":0},"
                    + "\"best\":{\"duration\":0,\"distance\":0,\"trip_count\":0}}");
            for (JsonElement e : s.list(u, "streaks")) {
                JsonObject st = e.getAsJsonObject();
                if (st.get("handle").getAsString().equalsIgnoreCase(handle)) {
                    v.add("current", st.get("current"));
                    v.add("best", st.get("best"));
                }
            }
            set.add(handle, v);
        }
        JsonObject r = new JsonObject();
        r.addProperty("user_id", uid(u));
        r.add("streaks", set);
        r.add("_links", links("self", API + "appusers/" + uid(u) + "/streaks/", "user", API + "appusers/" + uid(u) + "/"));
        return s.ok(r);
    }
}
