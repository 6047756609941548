/*
 * This body carries the handles of the badges being claimed.
 */
package com.talvario.drivewell.model.types;

import java.util.List;

/**
 * Body of claim_badges.
 */
public class ClaimBadgesRequest {
    public List<String> handles;
}
