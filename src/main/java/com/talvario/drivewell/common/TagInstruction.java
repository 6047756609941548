/*
 * Pairs a characteristic identifier with the data the phone should write to it, as carried in
 * TagConnectionResponse.instructions; both fields are final and toString just shows them.
 */
package com.talvario.drivewell.common;

public class TagInstruction {
    public final String characteristic;
    public final String data;

    public TagInstruction(String characteristic, String data) {
        this.characteristic = characteristic;
        this.data = data;
    }

    @Override
    public String toString() {
        return "TagInstruction{" +
                "characteristic='" + characteristic + '\'' +
                ", data='" + data + '\'' +
                '}';
    }
}
