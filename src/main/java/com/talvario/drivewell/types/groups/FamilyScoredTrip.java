/*
 * Extends MapTrip with a drive's events, its converted map waypoints and its polyline points. It
 * stores the lists it is given as they are and passes the bounding box to the MapTrip constructor.
 */
package com.talvario.drivewell.types.groups;

import com.talvario.drivewell.model.types.BoundingBox;
import com.talvario.drivewell.model.types.LatLng;
import com.talvario.drivewell.model.types.MapTrip;
import com.talvario.drivewell.model.types.MapWaypoint;

import java.util.List;

public class FamilyScoredTrip  extends MapTrip {

    public final List<Drive.Event> events;
    public final List<MapWaypoint> waypoints;
    public final List<LatLng> points;

    public static final int PREPENDED_WAYPOINT = -1;

    public FamilyScoredTrip(final BoundingBox bbox,
                            final List<Drive.Event> events,
                            final List<MapWaypoint> waypoints,
                            final List<LatLng> polyLineList)
    {
        super(bbox);
        this.events = events;
        this.waypoints = waypoints;
        this.points = polyLineList;
    }

}
