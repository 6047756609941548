package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

import standin.AppServer.Call;
import standin.AppServer.Reply;

/**
 * Part of the app server stand-in: rewards, vouchers, score history, streaks, insights, the policy
 * dashboard and support queries.
 */
class RewardsApi {
    private final AppServer s;
    private final MobileApi m;

    RewardsApi(AppServer server, MobileApi mobile) {
        s = server;
        m = mobile;
    }


    void register() {
        m.user("get_rewards_balance", (c, u) -> {
            JsonObject r = balance(u);
            r.add("level", s.obj(u, "rewards").get("level"));
            return s.ok(r);
        });
        m.user("get_rewards_balance_v2", (c, u) -> s.ok(balance(u)));
        m.user("get_rewards_spec_v2", (c, u) -> s.ok(s.obj(s.data, "rewards_spec")));
        m.user("claim_reward", (c, u) -> claim(u, MobileApi.num(c.body(), "value"), AppServer.str(c.body(), "reward_id")));
        m.user("claim_reward_v2", (c, u) -> claim(u, MobileApi.num(c.body(), "value"), AppServer.str(c.body(), "token")));
        m.user("get_streaks", (c, u) -> {
            JsonObject r = new JsonObject();
            r.add("streaks", s.list(u, "streaks"));
            return s.ok(r);
        });
        m.user("get_score_history", (c, u) -> s.ok(scoreHistory(u)));
        m.user("get_personal_insights_data", (c, u) -> s.ok(s.obj(u, "personal_insights")));
        m.user("get_policy_dashboard", (c, u) -> s.ok(s.obj(u, "policy_dashboard")));
        m.user("di_get_rewards", (c, u) -> {
            JsonObject r = new JsonObject();
            r.add("result", s.list(u, "di_rewards"));
            return s.ok(r);
        });
        m.user("di_get_vouchers", (c, u) -> {
            JsonObject r = new JsonObject();
            r.add("result", reward(u, c.body().get("rewardNo").getAsInt()) == null
                    ? new JsonArray() : s.list(s.data, "vouchers"));
            return s.ok(r);
        });
        m.user("di_issue_voucher", this::issueVoucher);
        m.user("get_support_enquiry_codes", (c, u) -> s.ok(s.obj(s.data, "support_enquiry_codes")));
        m.user("query_support", (c, u) -> {
            s.list(s.data, "outbox").add(m.mail("support", "query " + c.str("enquiry_code"), c.str("message")));
            return s.ok(new JsonObject());
        });
        m.user("request_business_trip_report", this::businessTripReport);
    }

    private JsonObject balance(JsonObject u) {
        JsonObject r = new JsonObject();
        r.addProperty("balance", MobileApi.num(s.obj(u, "rewards"), "balance"));
        return r;
    }

    /** Spends value from the balance; more than the balance answers INSUFFICIENT_BALANCE. */
    private Reply claim(JsonObject u, float value, String what) {
        JsonObject rewards = s.obj(u, "rewards");
        float balance = MobileApi.num(rewards, "balance");
        if (value <= 0) return s.error(400, MobileApi.BAD_REQUEST, "BAD_REQUEST");
        if (value > balance) return s.error(400, MobileApi.INSUFFICIENT_BALANCE, "INSUFFICIENT_BALANCE");
        rewards.addProperty("balance", balance - value);
        JsonObject claimed = new JsonObject();
        claimed.addProperty("reward", what);
        claimed.addProperty("value", value);
        claimed.addProperty("date", MobileApi.iso(new Date()));
        s.list(rewards, "claimed").add(claimed);
        JsonObject r = balance(u);
        r.addProperty("message", "Your reward is on its way.");
        return s.ok(r);
    }

    /** One series per category, a point per trip day: the mean score of that day's trips. */
    private JsonObject scoreHistory(JsonObject u) {
        String[][] handles = {{"overall", "score", "1"}, {"accel", "star_rating_accel", "20"}, {"brake", "star_rating_brake", "20"},
                {"turn", "star_rating_turn", "20"}, {"speeding", "star_rating_speeding", "20"},
                {"distraction", "star_rating_phone_motion", "20"}};
        JsonArray scores = new JsonArray();
        for (String[] h : handles) {
            Map<String, float[]> days = new LinkedHashMap<>();
            for (JsonElement e : m.trips(u)) {
                JsonObject t = e.getAsJsonObject();
                String day = t.getAsJsonObject("start").get("ts").getAsString().substring(0, 10);
                float[] sum = days.computeIfAbsent(day, k -> new float[2]);
                sum[0] += MobileApi.num(t, h[1]) * Float.parseFloat(h[2]);
                sum[1]++;
            }
            JsonArray data = new JsonArray();
            for (Map.Entry<String, float[]> d : days.entrySet()) {
                JsonObject p = new JsonObject();
                p.addProperty("date", d.getKey() + "T00:00:00Z");
                p.addProperty("score", d.getValue()[0] / d.getValue()[1]);
                data.add(p);
            }
            JsonObject series = new JsonObject();
            series.addProperty("handle", h[0]);
            series.add("data", data);
            scores.add(series);
        }
        JsonObject r = new JsonObject();
        r.add("scores", scores);
        return r;
    }

    private JsonObject reward(JsonObject u, int rewardNo) {
        for (JsonElement program : s.list(u, "di_rewards")) {
            for (JsonElement e : s.list(program.getAsJsonObject(), "current")) {
                if (e.getAsJsonObject().get("rewardNo").getAsInt() == rewardNo) return e.getAsJsonObject();
            }
        }
        return null;
    }

    /** Issues the chosen voucher for a reward that has none yet. */
    private Reply issueVoucher(Call call, JsonObject u) {
        JsonObject body = call.body();
        JsonObject reward = reward(u, body.get("rewardNo").getAsInt());
        if (reward == null) return s.error(400, MobileApi.BAD_REQUEST, "BAD_REQUEST");
        if (reward.has("voucherDetails") && !reward.get("voucherDetails").isJsonNull()) {
            return s.error(400, MobileApi.BAD_REQUEST, "BAD_REQUEST");
        }
        JsonObject voucher = null;
        for (JsonElement e : s.list(s.data, "vouchers")) {
            if (e.getAsJsonObject().get("voucherCd").getAsInt() == body.get("voucherCd").getAsInt()) voucher = e.getAsJsonObject().deepCopy();
        }
        if (voucher == null) return s.error(400, MobileApi.BAD_REQUEST, "BAD_REQUEST");
        voucher.addProperty("serialNo", "SN" + s.nextId("voucher"));
        reward.add("voucherDetails", voucher);
        reward.addProperty("statusCd", 2);
        reward.addProperty("statusDescription", "Issued");
        JsonObject r = new JsonObject();
        JsonArray list = new JsonArray();
        list.add(voucher);
        r.add("result", list);
        return s.ok(r);
    }

    /** Emails the business trips (labelled business) that started between the two dates, the last day included. */
    private Reply businessTripReport(Call call, JsonObject u) {
        JsonObject body = call.body();
        String from = AppServer.str(body, "start_date"), to = AppServer.str(body, "end_date");
        if (to != null) to = java.time.Instant.parse(to).plus(1, java.time.temporal.ChronoUnit.DAYS).toString();
        StringBuilder report = new StringBuilder();
        for (JsonElement e : s.list(u, "drive_labels")) {
            JsonObject l = e.getAsJsonObject();
            if (!l.has("business") || l.get("business").isJsonNull() || !l.get("business").getAsBoolean()) continue;
            for (JsonElement t : m.trips(u)) {
                JsonObject trip = t.getAsJsonObject();
                String ts = trip.getAsJsonObject("start").get("ts").getAsString();
                if (trip.get("drive_id").getAsString().equals(l.get("drive_id").getAsString())
                        && (from == null || ts.compareTo(from) >= 0) && (to == null || ts.compareTo(to) < 0)) {
                    report.append(ts).append(' ').append(MobileApi.num(trip, "distance_mapmatched_km")).append(" km ")
                            .append(l.has("business_note") && !l.get("business_note").isJsonNull() ? l.get("business_note").getAsString() : "")
                            .append('\n');
                }
            }
        }
        s.list(s.data, "outbox").add(m.mail(AppServer.str(body, "email"), "business trip report", report.toString()));
        return s.ok(new JsonObject());
    }
}
