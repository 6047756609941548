package com.talvario.drivewell.model.types;

/**
 * Body of preactivate.
 */
public class PreactivateRequest {
}
