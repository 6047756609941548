/*
 * Response type holding a mutable list of ScoreHistory entries plus inherited fields.
 */
package com.talvario.drivewell.types.v2;

import com.talvario.drivewell.model.types.ScoreHistory;

import java.util.ArrayList;

public class GetScoreHistoryResponse extends AppServerResponseV2 {
    public ArrayList<ScoreHistory> scores;
}
