package com.talvario.drivewell.model.types;

/**
 * Answer to get_target_view_contents; the body is a flat map kept from rawBody.
 */
public class TargetViewContentsResponse extends AppServerResponse {
}
