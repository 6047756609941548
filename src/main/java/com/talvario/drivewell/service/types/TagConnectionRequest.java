package com.talvario.drivewell.service.types;

import android.util.Base64;

import com.talvario.drivewell.api.Version;

public class TagConnectionRequest {
    public TagConnectionRequest(TagStatus tagStatus, byte[] challenge) {
        this.tagMacAddress = tagStatus.tagMacAddress;
        this.currentFirmwareVersion = tagStatus.getCurrentFirmwareVersion();
        this.hardwareVersion = tagStatus.getHardwareVersion();
        this.tagStatus = tagStatus;
        this.tagConnectionNumber = tagStatus.countConnections;
        this.raw = tagStatus.rawStatus;
		// A null challenge stays null instead of being encoded. Base64.DEFAULT output carries line
		// breaks and a trailing newline, and the receiver must accept them.
		if (challenge != null) {
			this.challenge = Base64.encodeToString(challenge, Base64.DEFAULT);
		} else {
			this.challenge = null;
		}
}
    public final String tagMacAddress;      // MAC address of the Tag
    public final Version currentFirmwareVersion;    // Current firmware version of the Tag
    public final Version hardwareVersion;    // Hardware version of the Tag
    public final LogChunk raw;

    // Base64-encoded challenge
    public final String challenge;

    public final int tagConnectionNumber; // number of connections made to the tag

    // not serialized
    public final transient TagStatus tagStatus;
    /**
     * Only the MAC and the two versions are printed. The challenge, raw log chunk and connection
     * count are left out.
     */
    @Override
    public String toString() {
        return "TagConnectionRequest [tagMacAddress=" + tagMacAddress
                + ", currentFirmwareVersion=" + currentFirmwareVersion
                + ", hardwareVersion=" + hardwareVersion
                + "]";
    }
}
