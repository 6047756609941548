/*
 * Holds one vehicle's tag record: the vehicle id, the tag MAC address, the battery level, and a
 * primary and a secondary session key, each with its hash. It is deprecated, and VehicleTagList
 * groups instances of it.
 */
package com.talvario.drivewell.service.types;

@Deprecated
public class VehicleTag {
    public final String vehicleId;
    public final String tagMacAddress;
    public final int batteryLevel;
    public final String primarySessionKey;
    public final String primarySessionKeyHash;
    public final String secondarySessionKey;
    public final String secondarySessionKeyHash;
    /**
     * Values are stored exactly as passed, with no checks, so any string field may be null.
     */
    public VehicleTag(String vehicleId, String tagMacAddress, int batteryLevel,
                      String primarySessionKey, String primarySessionKeyHash, String secondarySessionKey,
                      String secondarySessionKeyHash) {
        this.vehicleId = vehicleId;
        this.tagMacAddress = tagMacAddress;
        this.batteryLevel = batteryLevel;
        this.primarySessionKey = primarySessionKey;
        this.primarySessionKeyHash = primarySessionKeyHash;
        this.secondarySessionKey = secondarySessionKey;
        this.secondarySessionKeyHash = secondarySessionKeyHash;
    }

    // session keys themselves are left out; only their hashes are printed
    @Override
    public String toString() {
        // Fields are printed in declaration order, with every string except vehicleId in single
        // quotes.
        final StringBuilder sb = new StringBuilder("VehicleTag{");
        sb.append("vehicleId=").append(vehicleId);
        sb.append(", tagMacAddress='").append(tagMacAddress).append('\'');
        sb.append(", batteryLevel=").append(batteryLevel);
        sb.append(", primarySessionKeyHash='").append(primarySessionKeyHash).append('\'');
        sb.append(", secondarySessionKeyHash='").append(secondarySessionKeyHash).append('\'');
        sb.append('}');
        return sb.toString();
    }
}
