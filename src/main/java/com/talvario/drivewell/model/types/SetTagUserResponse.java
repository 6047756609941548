/*
 * Response holding a tagUser flag; toString appends the parent AppServerResponse text after its
 * own SetIsTagUserResponse block.
 */
package com.talvario.drivewell.model.types;

public class SetTagUserResponse extends AppServerResponse {
    public final boolean tagUser;

    public SetTagUserResponse(boolean tagUser) {
        super();
        this.tagUser = tagUser;
    }

    @Override
    public String toString() {
        return "SetIsTagUserResponse{" +
                "tagUser=" + tagUser +
                "} " + super.toString();
    }
}
