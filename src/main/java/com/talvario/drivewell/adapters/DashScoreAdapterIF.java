/*
 * Two-method contract that DashScoreAdapter implements to show either a user summary or a team
 * score.
 */
package com.talvario.drivewell.adapters;

import com.talvario.drivewell.model.types.Team;
import com.talvario.drivewell.model.types.UserSummary;

public interface DashScoreAdapterIF {

     void set(UserSummary currentSummary) ;
     void setTeam(Team team) ;

}
