/*
 * Response type holding a mutable list of Streak entries plus inherited fields.
 */
package com.talvario.drivewell.types.v2;

import com.talvario.drivewell.model.types.Streak;

import java.util.List;

public class GetStreaksResponse extends AppServerResponseV2 {
    public List<Streak> streaks;
}
