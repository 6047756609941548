package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

import standin.AppServer.Call;
import standin.AppServer.Reply;

/** Part of the app server stand-in: friends, invites and leaderboards. */
class SocialApi {
    private final AppServer s;
    private final MobileApi m;

    SocialApi(AppServer server, MobileApi mobile) {
        s = server;
        m = mobile;
    }


    void register() {
        m.user("get_friend_requests_received", (c, u) -> s.ok(received(u)));
        m.user("get_friend_requests_sent", (c, u) -> s.ok(sent(u)));
        m.user("get_friend_leaderboard", (c, u) -> s.ok(friendLeaderboard(u)));
        m.user("get_leaderboard", (c, u) -> s.ok(leaderboard(u)));
        m.user("accept_friend_invites", this::accept);
        m.user("ignore_friend_invites", this::ignore);
        m.user("cancel_friend_invites", this::cancel);
        m.user("delete_friends", this::deleteFriends);
        m.user("invite_friends", this::invite);
        m.user("search_username", this::searchUsername);
    }

    static JsonArray friends(AppServer s, JsonObject u) {
        return s.list(u, "friends");
    }

    private JsonArray invites() {
        return s.list(s.data, "invites");
    }

    private String name(JsonObject u) {
        JsonObject p = m.profile(u);
        String n = AppServer.str(p, "username");
        if (n == null) n = AppServer.str(p, "first_name");
        return n != null ? n : AppServer.str(p, "email");
    }

    private long id(JsonObject u) {
        return u.get("user_id").getAsLong();
    }

    private JsonObject invite(int inviteId, String from, String name) {
        JsonObject r = new JsonObject();
        r.addProperty("invite_id", inviteId);
        r.addProperty("from_name", name);
        return r;
    }

    private JsonObject received(JsonObject u) {
        JsonArray list = new JsonArray();
        for (JsonElement e : invites()) {
            JsonObject i = e.getAsJsonObject();
            if (i.has("to") && i.get("to").getAsLong() == id(u)) {
                list.add(invite(i.get("invite_id").getAsInt(), null, name(s.userById(i.get("from").getAsLong()))));
            }
        }
        JsonObject r = new JsonObject();
        r.add("requests_received", list);
        return r;
    }

    private JsonObject sent(JsonObject u) {
        JsonArray list = new JsonArray();
        for (JsonElement e : invites()) {
            JsonObject i = e.getAsJsonObject();
            if (i.get("from").getAsLong() == id(u)) {
                String to = i.has("to") ? name(s.userById(i.get("to").getAsLong())) : AppServer.str(i, "email");
                list.add(invite(i.get("invite_id").getAsInt(), null, to));
            }
        }
        JsonObject r = new JsonObject();
        r.add("requests_sent", list);
        return r;
    }

    private void befriend(JsonObject a, JsonObject b) {
        if (!friends(s, a).contains(b.get("user_id"))) friends(s, a).add(b.get("user_id"));
        if (!friends(s, b).contains(a.get("user_id"))) friends(s, b).add(a.get("user_id"));
    }

    /** Accepts invites by id, or the invite an email link carries (the inviter's email). */
    private Reply accept(Call call, JsonObject u) {
        for (JsonElement e : s.list(call.body(), "invites")) {
            JsonObject want = e.getAsJsonObject();
            for (int i = invites().size() - 1; i >= 0; i--) {
                JsonObject inv = invites().get(i).getAsJsonObject();
                boolean byId = want.has("invite_id") && !want.get("invite_id").isJsonNull()
                        && inv.get("invite_id").getAsInt() == want.get("invite_id").getAsInt();
                JsonObject from = s.userById(inv.get("from").getAsLong());
                boolean byEmail = want.has("email") && !want.get("email").isJsonNull()
                        && want.get("email").getAsString().equalsIgnoreCase(AppServer.str(m.profile(from), "email"));
                boolean mine = !inv.has("to") || inv.get("to").getAsLong() == id(u);
                if ((byId || byEmail) && mine) {
                    befriend(u, from);
                    invites().remove(i);
                }
            }
        }
        return s.ok(received(u));
    }

    private Reply ignore(Call call, JsonObject u) {
        for (JsonElement e : s.list(call.body(), "invites")) {
            int want = e.getAsJsonObject().get("invite_id").getAsInt();
            for (int i = invites().size() - 1; i >= 0; i--) {
                JsonObject inv = invites().get(i).getAsJsonObject();
                if (inv.get("invite_id").getAsInt() == want && inv.has("to") && inv.get("to").getAsLong() == id(u)) invites().remove(i);
            }
        }
        return s.ok(received(u));
    }

    private Reply cancel(Call call, JsonObject u) {
        for (JsonElement e : s.list(call.body(), "invites")) {
            int want = e.getAsJsonObject().get("invite_id").getAsInt();
            for (int i = invites().size() - 1; i >= 0; i--) {
                JsonObject inv = invites().get(i).getAsJsonObject();
                if (inv.get("invite_id").getAsInt() == want && inv.get("from").getAsLong() == id(u)) invites().remove(i);
            }
        }
        return s.ok(sent(u));
    }

    private Reply deleteFriends(Call call, JsonObject u) {
        for (JsonElement e : s.list(call.body(), "friends")) {
            JsonObject other = s.userById(e.getAsJsonObject().get("friend_id").getAsLong());
            if (other == null) continue;
            friends(s, u).remove(other.get("user_id"));
            friends(s, other).remove(u.get("user_id"));
        }
        JsonObject r = new JsonObject();
        r.add("friends", friendList(u));
        return s.ok(r);
    }

    /**
     * Invites each person named: app users (by username or email) get a friend request; a mobile
     * number gets the text to send; a Facebook entry gets the Facebook text.
     */
    private Reply invite(Call call, JsonObject u) {
        JsonArray mobileTexts = new JsonArray(), facebookTexts = new JsonArray();
        String text = "Join me on the driving app: " + name(u) + " invited you.";
        for (JsonElement e : s.list(call.body(), "to")) {
            JsonObject to = e.getAsJsonObject();
            JsonObject other = s.userBy("username", AppServer.str(to, "username"));
            if (other == null) other = s.userBy("email", AppServer.str(to, "email"));
            if (to.has("facebook") && to.get("facebook").getAsBoolean()) {
                JsonObject t = new JsonObject();
                t.addProperty("text", text);
                facebookTexts.add(t);
            } else if (other != null || AppServer.str(to, "email") != null) {
                if (other == u) return s.error(400, MobileApi.BAD_REQUEST, "BAD_REQUEST");
                JsonObject inv = new JsonObject();
                inv.addProperty("invite_id", s.nextId("invite"));
                inv.addProperty("from", id(u));
                if (other != null) inv.addProperty("to", id(other));
                else {
                    inv.addProperty("email", AppServer.str(to, "email"));
                    s.list(s.data, "outbox").add(m.mail(AppServer.str(to, "email"), "invite", text));
                }
                invites().add(inv);
            } else if (AppServer.str(to, "mobile") != null) {
                JsonObject t = new JsonObject();
                t.addProperty("mobile", AppServer.str(to, "mobile"));
                t.addProperty("text", text);
                mobileTexts.add(t);
            }
        }
        JsonObject r = sent(u);
        r.add("mobile_texts", mobileTexts);
        r.add("facebook_texts", facebookTexts);
        return s.ok(r);
    }

    private Reply searchUsername(Call call, JsonObject u) {
        String want = call.str("username");
        JsonArray names = new JsonArray();
        for (JsonElement e : s.users()) {
            String n = AppServer.str(m.profile(e.getAsJsonObject()), "username");
            if (want != null && n != null && e != u && n.toLowerCase().startsWith(want.toLowerCase())) names.add(n);
        }
        JsonObject r = new JsonObject();
        r.add("usernames", names);
        return s.ok(r);
    }

    // ---- rankings: users ordered by their mean trip score, out of 100 ----

    private List<JsonObject> ranked(List<JsonObject> people) {
        List<JsonObject> sorted = new ArrayList<>(people);
        sorted.sort((a, b) -> Float.compare(m.score(b), m.score(a)));
        return sorted;
    }

    private JsonArray friendList(JsonObject u) {
        List<JsonObject> people = new ArrayList<>();
        people.add(u);
        for (JsonElement id : friends(s, u)) people.add(s.userById(id.getAsLong()));
        JsonArray list = new JsonArray();
        int rank = 0;
        for (JsonObject p : ranked(people)) {
            JsonObject f = new JsonObject();
            f.addProperty("friend_id", id(p));
            f.addProperty("name", name(p));
            f.add("email", m.profile(p).get("email"));
            f.addProperty("score", m.score(p));
            f.addProperty("rank", ++rank);
            f.add("photo_url", m.profile(p).get("photo_url"));
            f.add("badges", s.list(p, "badges"));
            list.add(f);
        }
        return list;
    }

    private JsonObject friendLeaderboard(JsonObject u) {
        JsonObject r = new JsonObject();
        JsonArray list = friendList(u);
        r.add("friends", list);
        JsonArray rankings = new JsonArray();
        for (JsonElement e : list) {
            if (e.getAsJsonObject().get("friend_id").getAsLong() == id(u)) {
                JsonObject c = new JsonObject();
                c.addProperty("category", "friends");
                c.add("rank", e.getAsJsonObject().get("rank"));
                rankings.add(c);
            }
        }
        r.add("category_rankings", rankings);
        return r;
    }

    /** Each category of the data file ranks all users, or the user and friends ("friends"). */
    private JsonObject leaderboard(JsonObject u) {
        JsonArray categories = new JsonArray();
        for (JsonElement e : s.list(s.data, "leaderboard_categories")) {
            JsonObject spec = e.getAsJsonObject();
            List<JsonObject> people = new ArrayList<>();
            if ("friends".equals(AppServer.str(spec, "scope"))) {
                people.add(u);
                for (JsonElement id : friends(s, u)) people.add(s.userById(id.getAsLong()));
            } else {
                for (JsonElement p : s.users()) {
                    if (p.getAsJsonObject().has("registered") && p.getAsJsonObject().get("registered").getAsBoolean()) people.add(p.getAsJsonObject());
                }
            }
            JsonObject c = spec.deepCopy();
            c.remove("scope");
            JsonArray top = new JsonArray();
            int rank = 0;
            for (JsonObject p : ranked(people)) {
                JsonObject t = new JsonObject();
                t.addProperty("rank", ++rank);
                t.addProperty("name", name(p));
                t.addProperty("score", m.score(p));
                t.addProperty("friend_id", id(p));
                if (p == u) t.addProperty("is_you", true);
                t.add("photo_url", m.profile(p).get("photo_url"));
                t.add("badges", s.list(p, "badges"));
                top.add(t);
                if (p == u) c.add("user_rank", t);
            }
            c.add("top_users", top);
            c.addProperty("count", people.size());
            categories.add(c);
        }
        JsonObject r = new JsonObject();
        r.add("categories", categories);
        return r;
    }
}
