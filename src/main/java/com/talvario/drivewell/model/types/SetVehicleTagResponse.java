/*
 * Response describing a vehicle and tag pairing: the short vehicle id, the tag MAC, whether the
 * tag can blink or beep, and a list of instructions, each held as a string-to-string map.
 */
package com.talvario.drivewell.model.types;

import java.util.List;
import java.util.Map;

public class SetVehicleTagResponse extends AppServerResponse {
    public final long shortVehicleId;
    public final String tagMacAddress;
    /**
     * These boxed Booleans can be null as well as true or false, so read them with a null check
     * rather than by unboxing.
     */
    public final Boolean supportsBlink;
    public final Boolean supportsBeep;
    public final List<Map<String, String>> instructions;

    public SetVehicleTagResponse(long shortVehicleId, String tagMacAddress, Boolean supportsBlink, Boolean supportsBeep, List<Map<String, String>> instructions) {
        this.shortVehicleId = shortVehicleId;
        this.tagMacAddress = tagMacAddress;
        this.supportsBlink = supportsBlink;
        this.supportsBeep = supportsBeep;
        this.instructions = instructions;
    }

    @Override
    public String toString() {
        return "SetVehicleTagV2Response{" +
                "shortVehicleId='" + shortVehicleId + '\'' +
                ", tagMacAddress='" + tagMacAddress + '\'' +
                ", supportsBlink=" + supportsBlink +
                ", supportsBeep=" + supportsBeep +
                ", instructions=" + instructions +
                '}';
    }
}
