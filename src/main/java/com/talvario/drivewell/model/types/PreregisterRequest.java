/*
 * Gathers the identity and enrollment fields for pre-registration. getRequest copies all ten
 * fields from a Profile into a new request. The with methods then overwrite single fields on that
 * same object and return it for chaining.
 */
package com.talvario.drivewell.model.types;

/**
 * Pre-registration request.
 */
public class PreregisterRequest {

    public String email;
    public String username;
    public String regToken;
    public String enrollmentCode;
    public String policyNumber;
    public String groupId;
    public String policyIndex;
    public String zaId;
    public String accountId;
    public String facebookToken;

    /**
     * The profile must be non-null, since its fields are read directly; null profile fields stay
     * null here.
     */
    public static PreregisterRequest getRequest(Profile profile) {
        PreregisterRequest request = new PreregisterRequest();

        request.zaId = profile.zaId;
        request.email = profile.email;
        request.username = profile.username;
        request.regToken = profile.regToken;
        request.accountId = profile.accountId;
        request.facebookToken = profile.facebookToken;
        request.enrollmentCode = profile.enrollmentCode;
        request.groupId = profile.groupId;
        request.policyNumber = profile.policyNumber;
        request.policyIndex = profile.policyIndex;

        return request;
    }

    /**
     * These setters change this instance, not a copy. policyNumber, groupId, policyIndex and
     * facebookToken have no with method, so only getRequest or direct field access sets them.
     */
    public PreregisterRequest withZaId(String zaId) {
        this.zaId = zaId;
        return this;
    }

    public PreregisterRequest withEmail(String email) {
        this.email = email;
        return this;
    }

    public PreregisterRequest withUsername(String username) {
        this.username = username;
        return this;
    }

    public PreregisterRequest withRegistrationToken(String regToken) {
        this.regToken = regToken;
        return this;
    }

    public PreregisterRequest withEnrollmentCode(String enrollmentCode) {
        this.enrollmentCode = enrollmentCode;
        return this;
    }

    public PreregisterRequest withAccountId(String accountId) {
        this.accountId = accountId;
        return this;
    }

}
