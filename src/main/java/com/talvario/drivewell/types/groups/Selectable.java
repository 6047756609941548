package com.talvario.drivewell.types.groups;

/**
 * A family REST object that can be fetched again, updated or deleted through its own URL.
 */
public interface Selectable extends SerializableToJSON {
    /**
     * The object's host-relative URL, or null when the server gave none.
     */
    String getSelfUrl();

    int getId();
}
