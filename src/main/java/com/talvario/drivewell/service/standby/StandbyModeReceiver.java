/*
 * Receives the standby-end alarm set by StandbyModeManager and, for that action only, records the
 * automatic exit from standby.
 */
package com.talvario.drivewell.service.standby;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.talvario.drivewell.api.CmtService;
import com.talvario.drivewell.service.CLog;

public class StandbyModeReceiver extends BroadcastReceiver {
   private static final String TAG = "StandbyModeReceiver";

   @Override
   public void onReceive(Context context, Intent intent) {
      // CmtService.init runs for every delivered intent, before the action is checked.
      CmtService.init(context, TAG, intent);

      String action = intent.getAction();
      if(action.equals("com.talvario.action.ACTION_STANDBY_MODE_ENDED"))
      {
         CLog.i(TAG, "Standby mode ended");
         StandbyModeManager.get(context).recordExit();
      }
      else
      {
         CLog.w(TAG, "Received unexpected action="+action);
      }
   }
}
