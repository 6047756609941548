/*
 * Pairs a characteristic identifier with a data string, both stored as given; toString quotes each
 * one and prints null for a missing value.
 */
package com.talvario.drivewell.service.types;

public class TagInstruction {
    public final String characteristic;
    public final String data;
    public TagInstruction(String characteristic, String data) {
        this.characteristic = characteristic;
        this.data = data;
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder("TagInstruction{");
        sb.append("characteristic='").append(characteristic).append('\'');
        sb.append(", data='").append(data).append('\'');
        sb.append('}');
        return sb.toString();
    }
}
