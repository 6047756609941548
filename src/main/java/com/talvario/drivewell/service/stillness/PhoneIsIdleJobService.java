/*
 * A one-shot JobDispatcher job, scheduled by StillnessDetector whenever the phone turns unstill,
 * that later asks StillnessDetector to mark the phone still. It runs only for authenticated users
 * with the TAG drive detector. The stillness check runs on a background thread, and its callback
 * finishes the job, asking for a retry while the phone is still not idle.
 */
package com.talvario.drivewell.service.stillness;

import android.content.Context;
import android.content.Intent;

import com.talvario.drivewell.api.CmtService;
import com.talvario.drivewell.api.DriveDetectorType;
import com.talvario.drivewell.service.AppConfiguration;
import com.talvario.drivewell.service.CLog;
import com.talvario.drivewell.service.FirebaseJobSchedulerUtils;
import com.talvario.drivewell.service.ServiceUtils;
import com.firebase.jobdispatcher.FirebaseJobDispatcher;
import com.firebase.jobdispatcher.JobParameters;
import com.firebase.jobdispatcher.JobService;
import com.firebase.jobdispatcher.RetryStrategy;
import com.firebase.jobdispatcher.Trigger;

public class PhoneIsIdleJobService extends JobService {

   @Override
   public boolean onStartJob(final JobParameters job) {
      CmtService.init(this, "PhoneIsIdleJobService");
      AppConfiguration conf = AppConfiguration.getConfiguration(this);
      if (!conf.isAuthenticated()) {
         CLog.w("PhoneIsIdleJobService", "onStartJob NOAUTH");
         // Returning false tells the dispatcher that no work is pending, so the job ends without a
         // retry.
         return false;
      }

      DriveDetectorType detector = conf.getActiveDriveDetector();
      if (detector != DriveDetectorType.TAG)
      {
         CLog.i("PhoneIsIdleJobService", "Skipping because in phone-only mode");
         return false;
      }

      // The second argument of jobFinished requests rescheduling, so a not-still result makes the
      // dispatcher retry using the linear retry strategy.
      StillnessCallback callback = new StillnessCallback() {
         @Override
         public void onResult(boolean busting) {
            jobFinished(job, busting);
         }
      };

      Intent intent = new Intent("IS_STILL");
      StillnessDetector.get(this).update(this, intent, callback);

      ServiceUtils.backstopServiceWakeup("PhoneIsIdleJobService", this);
      CLog.i("PhoneIsIdleJobService", "onStartJob id="+callback.serialId);
      // True keeps the job open until the callback calls jobFinished.
      return true;
   }

   @Override
   public boolean onStopJob(JobParameters job) {
      CLog.w("PhoneIsIdleJobService", "onStopJob");
      return true; // restart pls
   }

   public static void scheduleJob(Context context) {
      CLog.i("PhoneIsIdleJobService", "schedule");

      FirebaseJobDispatcher dispatcher = FirebaseJobSchedulerUtils.get(context);
      // setReplaceCurrent replaces any pending job with the same tag, so each new unstill event
      // restarts the 5 to 30 minute window, which is given in seconds.
      dispatcher.mustSchedule(dispatcher.newJobBuilder()
              .setService(PhoneIsIdleJobService.class)
              .setTag("PhoneIsIdleJobService")
              .setRecurring(false)
              .setLifetime(2)
              .setTrigger(Trigger.executionWindow(5*60, 30*60))
              .setReplaceCurrent(true)
              .setRetryStrategy(RetryStrategy.DEFAULT_LINEAR)
              .setConstraints(new int[]{8})
              .build());
   }
}
