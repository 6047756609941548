/*
 * Snapshot of a tag at connection time: MAC, firmware and hardware versions, connection number and
 * raw status chunk, all copied from a TagStatus.
 */
package com.talvario.drivewell.common;

import com.talvario.drivewell.api.Version;

public class TagConnectionRequest {
    public final String tagMacAddress;
    public final Version currentFirmwareVersion;
    public final Version hardwareVersion;
    /**
     * transient excludes the source TagStatus from serialization while local code can still reach
     * it.
     */
    public final transient TagStatus tagStatus; // Not for uploading
    public final int tagConnectionNumber;
    public final LogChunk raw;


    public TagConnectionRequest(TagStatus tagStatus) {
        this.tagMacAddress = tagStatus.tagMacAddress;
        this.currentFirmwareVersion = tagStatus.getCurrentFirmwareVersion();
        this.hardwareVersion = tagStatus.getHardwareVersion();
        this.tagStatus = tagStatus;
        tagConnectionNumber = tagStatus.countConnections;
        raw = tagStatus.rawStatus;
    }

    /**
     * The log text omits the connection number and the raw chunk.
     */
    @Override
    public String toString() {
        return "TagConnectionRequest [tagMacAddress=" + tagMacAddress
                + ", currentFirmwareVersion=" + currentFirmwareVersion
                + ", hardwareVersion=" + hardwareVersion
                + "]";
    }

}
