/*
 * Request whose recipient list holds a single entry, added by the constructor and always flagged
 * as a Facebook invitee.
 */
package com.talvario.drivewell.model.types;

import java.util.ArrayList;
import java.util.List;

public class FriendFacebookTextRequest {

    static class Invitee {
        final boolean facebook = true;
    }

    final List<Invitee> to = new ArrayList<>();

    public FriendFacebookTextRequest() {
        to.add(new Invitee());
    }
}
