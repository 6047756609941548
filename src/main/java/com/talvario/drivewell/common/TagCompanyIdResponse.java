/*
 * Carries one tag company id.
 */
package com.talvario.drivewell.common;

public class TagCompanyIdResponse {
    public final short tagCompanyId;

    /**
     * The Short is unboxed into the primitive field, so null throws NullPointerException.
     */
    public TagCompanyIdResponse(Short tagCompanyId) {
        this.tagCompanyId = tagCompanyId;
    }

    @Override
    public String toString() {
        return "TagCompanyIdResponse{" +
                "tagCompanyId=" + tagCompanyId +
                '}';
    }
}
