/*
 * Contact record with a display name, lookup key, email list, phone list and home city. Equality
 * and hashing use only the first email, so two contacts with different names but the same first
 * email count as equal.
 */
package com.talvario.drivewell.model.types;

import java.util.List;

public class SimpleContact {
    public final List<String> emails;
    public final List<PhoneNumber> phones;
    public final String displayName;
    public final String lookupKey;
    public final String homeCity;

    public SimpleContact(String displayName, String lookupKey, List<String> emails, List<PhoneNumber> phones) {

        this.displayName = displayName;
        this.lookupKey = lookupKey;
        this.emails = emails;
        this.phones = phones;
        // homeCity is never null: this constructor sets it empty, and the other one maps null to
        // empty.
        this.homeCity = "";
    }

    public SimpleContact(String displayName, String lookupKey, List<String> emails, List<PhoneNumber> phones, String homeCity) {

        this.displayName = displayName;
        this.lookupKey = lookupKey;
        this.emails = emails;
        this.phones = phones;
        this.homeCity = homeCity == null ? "" : homeCity;
    }

    @Override
    public String toString() {
        // Builds text like [N: e1 p1 : k1] for one email e1, one phone number p1 and lookup key
        // k1; null or empty lists add nothing.
        String emailString = "";
        if (emails != null && emails.size() != 0) {
            for (String e : emails) {
                emailString += " " + e;
            }
        }

        String phoneString = "";
        if (phones != null && phones.size() != 0) {
            for (PhoneNumber p : phones) {
                phoneString += " " + p.number;
            }
        }

        return "["+displayName+":"+ emailString + phoneString + " : "+ lookupKey +"]";
    }

    @Override
    public boolean equals(Object o) {
        if(o instanceof SimpleContact) {
            SimpleContact sc = (SimpleContact)o;

            // Both sides need at least one email; a contact with none is not equal to anything,
            // itself included.
            if (sc.emails != null && sc.emails.size() >= 1 && emails != null && emails.size() >= 1) {
                return sc.emails.get(0).equals(emails.get(0));
            }
        }
        return false;
    }

    @Override
    public int hashCode() {
        return (emails == null || emails.isEmpty()) ? 0 : emails.get(0).hashCode();
    }
}
