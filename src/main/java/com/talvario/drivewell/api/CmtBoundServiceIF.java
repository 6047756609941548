/*
 * Declares the calls a bound client makes into the drive-recording service. These read service
 * state, recording level, pending drives, the current time and connected or whitelisted tags;
 * start and stop real or mock drives; set standby minutes and the tag whitelist; force a config
 * refresh; self-authenticate; and delete drives. Only signatures live here, so every rule about
 * their results belongs to the implementing service.
 */
package com.talvario.drivewell.api;

import java.util.List;
import java.util.Set;

/**
 * Controller interface into the drivewell service.
 */
public interface CmtBoundServiceIF {
    public ServiceState getServiceState();
    public RecordingLevel getRecordingLevel();
    public PendingTripsState getPendingDrivesState();
    public TagSummary getConnectedTagSummary();
    public String getConnectedTagMacAddress();
    public Set<String> getTagWhitelist();
    public List<TagSummary> getTagSummaryList();
    public long getTime();
    public boolean forceConfigRefresh();
    public void setTagWhitelist(Set<String> tmpSet);

    public boolean isOffDuty();

    public boolean isReady();

    public long getStandbyEndTime();
    
    public List<TripSummary> getPendingDriveSummaries( long timeout );

    public boolean startDriveManually();
    public boolean stopDriveManually();

    public void setStandbyMinutes(int minutes);

    public void selfAuthenticate();
    public boolean startMockDrive(DriveStartStopMethod method);
    public boolean stopMockDrive(DriveStartStopMethod method);
    public int deleteDrives(List<String> driveIds);
    public boolean isBatteryOkToRecordDrive();
}
