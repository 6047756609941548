package com.talvario.drivewell.model.types;

/**
 * Team entry with a name, a score that starts at -1 until assigned, trip metrics, and a score
 * explanation held as HTML text.
 */
public class Team {
    public String name;

    public float score = -1;
    public TripMetrics tripMetrics;
    public String scoreCalculationDescriptionHtml;

    public Team() {
    }

    @Override
    public String toString() {
        return "Team{" +
                "name=" + name +
                ", score=" + score +
                ", tripMetrics=" + tripMetrics +
                ", scoreCalculationDescriptionHtml=" + scoreCalculationDescriptionHtml;
    }
}
