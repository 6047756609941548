package com.talvario.drivewell.model.types;

/**
 * Body of activate.
 */
public class ActivateRequest {
}
