package com.talvario.drivewell.model.types;

import com.google.gson.Gson;

/**
 * The dashboard summary: score, trip metrics, team, tickets and the dashboard note.
 */
public class UserSummary extends AppServerResponse {
    public float score;
    public int maxScore;
    public boolean competitionMode;
    public TripMetrics tripMetrics;
    public Team team;
    public int tickets;
    public Badge latestBadge;
    public DashboardNote dashboardNote;
    public String dashboardMainWebview;

    /** HTML shown above the dashboard cards. */
    public static class DashboardNote {
        public String contents;
    }

    /**
     * Two summaries are equal when their JSON forms are, so a summary fetched again with the same
     * content is not posted twice.
     */
    @Override
    public boolean equals(Object o) {
        if (!(o instanceof UserSummary)) {
            return false;
        }
        Gson gson = new Gson();
        return gson.toJson(this, UserSummary.class).equals(gson.toJson(o, UserSummary.class));
    }

    @Override
    public int hashCode() {
        return new Gson().toJson(this, UserSummary.class).hashCode();
    }
}
