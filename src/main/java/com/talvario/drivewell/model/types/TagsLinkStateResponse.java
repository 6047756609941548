/*
 * Response listing link state for several tags, one TagLinkState per tag MAC with link and
 * capability flags.
 */
package com.talvario.drivewell.model.types;

import java.util.List;

public class TagsLinkStateResponse extends AppServerResponse {
    public List<TagLinkState> tags;

    @Override
    public String toString() {
        return "TagsLinkStateResponse{" +
                "tags=" + tags +
                "} " + super.toString();
    }

    /**
     * Non-static inner class, so each instance is tied to an enclosing TagsLinkStateResponse; its
     * primitive flags read false unless assigned.
     */
    public class TagLinkState {
        public String tagMacAddress;
        public boolean isLinked;
        public boolean canLink;
        public boolean supportsBlink;
        public boolean supportsBeep;

        @Override
        public String toString() {
            return "TagLinkState{" +
                    "tagMacAddress='" + tagMacAddress + '\'' +
                    ", isLinked=" + isLinked +
                    ", canLink=" + canLink +
                    ", supportsBlink=" + supportsBlink +
                    ", supportsBeep=" + supportsBeep +
                    '}';
        }
    }
}
