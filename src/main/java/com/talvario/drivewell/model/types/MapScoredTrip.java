/*
 * Map data for a scored trip: the bounding box goes to MapTrip, and the event, waypoint and
 * overview polyline lists are stored as passed in.
 */
package com.talvario.drivewell.model.types;

import java.util.List;

public class MapScoredTrip extends MapTrip {

    public static final int PREPENDED_WAYPOINT = -1;

    public final List<MapEvent> events;
    public final List<MapWaypoint> waypoints;
    public final List<LatLng> points;    // overview polyline points

    public MapScoredTrip(BoundingBox bbox, List<MapEvent> events, List<MapWaypoint> waypoints, List<LatLng> points) {
        super(bbox);
        this.events = events;
        this.waypoints = waypoints;
        this.points = points;
    }
}
