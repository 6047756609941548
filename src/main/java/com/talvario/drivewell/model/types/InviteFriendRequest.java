/*
 * Invite request addressed to one or more invitees. Each invitee is identified by phone, email or
 * username through the static factories, which leave the other contact fields null.
 */
package com.talvario.drivewell.model.types;

import java.util.ArrayList;
import java.util.List;

public class InviteFriendRequest {

    /**
     * The private constructor means invitees can only be made through the three factories below.
     */
    public static class Invitee {
        public final String email, mobile, name, username;

        private Invitee(String name, String email, String mobile, String username) {
            this.email = email;
            this.mobile = mobile;
            this.name = name;
            this.username = username;
        }
    }

    public static Invitee getInviteeByPhone(String name, String mobile) {
        return new Invitee(name, null, mobile, null);
    }

    public static Invitee getInviteeByEmail(String name, String email) {
        return new Invitee(name, email, null, null);
    }

    public static Invitee getInviteeByUsername(String username) {
        return new Invitee(null, null, null, username);
    }

    public List<Invitee> to;

    public InviteFriendRequest(List<Invitee> to) {
        super();
        this.to = to;
    }

    public InviteFriendRequest(Invitee to) {
        this.to = new ArrayList<>();
        this.to.add(to);
    }

    /**
     * Reads only the first invitee. It throws on an empty list and returns null when that invitee
     * was made by email or username.
     */
    public String getMobile() {
        return to.get(0).mobile;
    }

    /**
     * Uses the same first-entry rule as getMobile, and returns null for phone or username
     * invitees.
     */
    public String getEmail() {
        return to.get(0).email;
    }

}
