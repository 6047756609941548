package com.talvario.drivewell.types.groups;

import java.lang.reflect.Type;

/**
 * An object of the family REST API that knows its own JSON types.
 */
public interface SerializableToJSON {
    /**
     * The Gson type of one object.
     */
    Type getSerializableType();

    /**
     * The Gson type of a page of these objects (a ResultSegment).
     */
    Type getResultSegmentType();

    String toJSONString();
}
