/*
 * Server response carrying a list of score-history entries.
 */
package com.talvario.drivewell.model.types;

import java.util.ArrayList;

public class GetScoreHistoryResponse extends AppServerResponse {
	public ArrayList<ScoreHistory> scores;
}
