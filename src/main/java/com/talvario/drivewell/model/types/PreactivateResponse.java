package com.talvario.drivewell.model.types;

/**
 * Answer to preactivate.
 */
public class PreactivateResponse extends AppServerResponse {
}
