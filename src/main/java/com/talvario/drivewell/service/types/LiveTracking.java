/*
 * Holds one live-tracking update tied to a drive ID and a location, in one of two forms: a
 * driving-state update or a tag connection update. Each constructor sets the other form's fields
 * to null, which is why those fields use boxed types.
 */
package com.talvario.drivewell.service.types;

public class LiveTracking {

    public final String driveId;
    private final Boolean inDriving;
    private LiveTrackingLocation location;

    // TAG fields to update connection status
    public final String tagMacAddress;
    private final Integer tagConnectionNumber;
    public final Boolean connected;


    public LiveTracking(String driveId, LiveTrackingLocation location, boolean inDriving) {
        this.driveId = driveId;
        this.location = location;
        this.inDriving = inDriving;
        // Null tag fields mark this as a driving-state update.
        this.tagMacAddress = null;
        this.tagConnectionNumber = null;
        this.connected = null;

    }

    public LiveTracking(String driveId, LiveTrackingLocation location, String tagMacAddress, int tagConnectionNumber, boolean connected) {
        this.driveId = driveId;
        this.location = location;
        // A null inDriving marks this as a tag connection update; the int and boolean arguments
        // are boxed into the nullable fields.
        this.inDriving = null;

        this.tagMacAddress = tagMacAddress;
        this.tagConnectionNumber = tagConnectionNumber;
        this.connected = connected;

    }


    @Override
    public String toString() {
        return "LiveTracking{" +
                "driveId='" + driveId + '\'' +
                ", inDriving=" + inDriving +
                ", tagMacAddress='" + tagMacAddress + '\'' +
                ", tagConnectionNumber=" + tagConnectionNumber +
                ", connected=" + connected +
                ", location=" + location +
                '}';
    }
}
