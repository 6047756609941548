/*
 * Wraps a single tag MAC address in the list that this request body carries.
 */
package com.talvario.drivewell.model.types;

import java.util.Collections;
import java.util.List;

/**
 * Body of get_tags_link_state.
 */
public class TagsLinkStateRequest {
    public List<String> tagMacAddresses;

    public TagsLinkStateRequest(String mac) {
        // singletonList gives an immutable one-element list, so adding to it throws.
        tagMacAddresses = Collections.singletonList(mac);
    }
}
