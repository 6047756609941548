package com.talvario.drivewell.model.types;

/**
 * Answer to claim_badges: the badges after the claim.
 */
public class ClaimBadgeResponse extends BadgesResponse {
}
