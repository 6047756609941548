/*
 * Server response carrying a public list of streaks.
 */
package com.talvario.drivewell.model.types;

import java.util.List;

public class GetStreaksResponse extends AppServerResponse {
	public List<Streak> streaks;
}
