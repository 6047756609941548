/*
 * Request carrying one boolean, tagUser; toString prints it under the label SetIsTagUserRequest.
 */
package com.talvario.drivewell.model.types;

public class SetTagUserRequest {
    public final boolean tagUser;

    public SetTagUserRequest(boolean tagUser) {
        this.tagUser = tagUser;
    }

    @Override
    public String toString() {
        return "SetIsTagUserRequest{" +
                "tagUser=" + tagUser +
                '}';
    }
}
