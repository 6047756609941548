/*
 * Push message service that supplies its own notification helper and maps a message's target view
 * code to a fragment name.
 */
package za.co.veltavo.insure.drivingapp.push;

import android.content.Context;

import com.talvario.drivewell.model.push.NotificationHelper;
import com.talvario.drivewell.model.push.PushMessageIntentService;

import za.co.veltavo.insure.drivingapp.FragmentNames;

public class DiPushMessageIntentService extends PushMessageIntentService {

    @Override
    public NotificationHelper getNotificationHelper(Context ctx) {
        return new DiNotificationHelper(ctx);
    }

    /**
     * Matching is exact and case-sensitive against four codes. A null, unknown or differently
     * cased code returns null.
     */
    @Override
    public String getTargetView(String targetView) {
        String frag = null;

        if (targetView != null) {
            if(targetView.equals("DASHBOARD")) {
                frag = "DashboardFragment";
            } else if(targetView.equals("TRIP_LIST")) {
                frag = FragmentNames.TRIP_LIST;
            } else if(targetView.equals("LEADERBOARD")) {
                frag = "LeaderboardFragment";
            } else if(targetView.equals("ADD_FRIENDS")) {
                frag = "InviteFriendsFromContactsFragment";
            }
        }

        return frag;
    }

}
