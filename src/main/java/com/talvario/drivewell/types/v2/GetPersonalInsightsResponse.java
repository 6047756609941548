package com.talvario.drivewell.types.v2;

import com.google.gson.JsonElement;

/**
 * Answer to get_personal_insights_data. The events and drives are handed as they are to the
 * insights page's script.
 */
public class GetPersonalInsightsResponse extends AppServerResponseV2 {
    public JsonElement events;
    public JsonElement drives;
}
