/*
 * Typed response for a map feedback request; it adds nothing to AppServerResponse.
 */
package com.talvario.drivewell.model.types;

public class MapFeedbackResponse extends AppServerResponse {
}
