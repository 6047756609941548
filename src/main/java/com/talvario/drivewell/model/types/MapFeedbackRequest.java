/*
 * Carries map feedback for one drive: the disputed event type, an expected speed limit with a unit
 * flag, a comment, and the camera and marker locating it. Fields are private and final, set only
 * by the constructor.
 */
package com.talvario.drivewell.model.types;

public class MapFeedbackRequest {

    private final String driveId;

    private final MapEventType problem;
    private final double expectedSpeedLimit;
    /**
     * Boxed Boolean, so it can also hold null.
     */
    private final Boolean isMph;
    private final String comment;

    private final MapFeedbackCamera mapCamera;
    private final MapFeedbackMarker mapMarker;

    public MapFeedbackRequest(String driveId, MapEventType problem, double expectedSpeedLimit,
                       Boolean isMph, String comment,
                       MapFeedbackCamera mapCamera, MapFeedbackMarker mapMarker) {
        this.driveId = driveId;

        this.problem = problem;
        this.expectedSpeedLimit = expectedSpeedLimit;
        this.comment = comment;
        this.isMph = isMph;

        this.mapCamera = mapCamera;
        this.mapMarker = mapMarker;
    }
}
