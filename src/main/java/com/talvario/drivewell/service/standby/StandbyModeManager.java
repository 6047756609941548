/*
 * Tracks a user-requested standby period whose end time, kept in shared preferences, doubles as
 * the standby flag: standby is on whenever the key is present. setStandbyMinutes starts or cancels
 * a period by storing or removing that time, posting or hiding the standby notification, arming or
 * clearing an RTC alarm and logging a manual fraud event. When the alarm fires,
 * StandbyModeReceiver calls recordExit, which removes the key and logs an automatic exit. Both
 * paths finish by calling BgTripReceiver.bootstrap.
 */
package com.talvario.drivewell.service.standby;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Parcelable;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import com.talvario.drivewell.api.DriveDetectorType;
import com.talvario.drivewell.api.DriveStartStopMethod;
import com.talvario.drivewell.api.ServiceNotificationType;
import com.talvario.drivewell.common.Sp;
import com.talvario.drivewell.service.AppConfiguration;
import com.talvario.drivewell.service.CLog;
import com.talvario.drivewell.service.ServiceNotificationManager;
import com.talvario.drivewell.service.TelematicsManager;
import com.talvario.drivewell.service.TelemetryLogger;
import com.talvario.drivewell.service.bgtripdetector.BgTripReceiver;
import com.talvario.drivewell.service.tuple.FraudTuple;
import com.talvario.drivewell.service.tuple.StandbyTuple;
import com.talvario.drivewell.service.tuple.StartStopTuple;

public class StandbyModeManager {

   private static final String PREF_STANDBY_END_TIME = "com.talvario.drivewell.PREF_STANDBY_END_TIME";
   private static final String TAG = "StandbyModeManager";

   private static StandbyModeManager sStandbyModeManager;

   private final Context mContext;

   public static synchronized StandbyModeManager get(Context c) {
      if (sStandbyModeManager == null) {
         sStandbyModeManager = new StandbyModeManager(c);
      }
      return sStandbyModeManager;
   }

   private StandbyModeManager(Context c) {
      mContext = c.getApplicationContext();

      long previous = getStandbyEndTime();
      long now = System.currentTimeMillis();
      // An end time more than 10 s in the past means the alarm was never delivered: with end
      // 1,000,000 and now 1,011,000, 1,001,000 > 1,000,000, so standby is cancelled through the
      // manual cancel path.
      if (previous > 0 && now - 10000 > previous) {
         CLog.w(TAG, "Missed our wakeup alarm was=" + previous + " now=" + now);
         setStandbyMinutes(0);
      }
   }

   /**
    * Sets and persists standby duration so that it survives device reboots.
    *
    * @param duration enables standby mode for the specified number of minutes. 0 cancels standby.
    */
   public void setStandbyMinutes(int duration) {
      CLog.i(TAG, "setStandbyMinutes duration=" + duration);

      SharedPreferences prefs = Sp.get(mContext);
      AppConfiguration config = AppConfiguration.getConfiguration(mContext);

      StandbyTuple tuple = null;

      // Zero or any negative duration takes the cancel branch; 30 minutes gives now plus 1,800,000
      // ms, computed in long because MINUTE_IN_MILLIS is a long.
      if (duration > 0) {
         long standbyUntil = System.currentTimeMillis() + (duration * DateUtils.MINUTE_IN_MILLIS);
         prefs.edit().putLong(PREF_STANDBY_END_TIME, standbyUntil).apply();
         // The standby notification is posted only when running the service in the foreground is
         // not preferred.
         if (!config.isRunningServiceInForegroundPreferred()) {
            ServiceNotificationManager.getInstance(mContext).show(ServiceNotificationType.STANDBY_MODE, duration);
         }
         setAlarm(standbyUntil);

         // An active trip is stopped by a local START_STOP_CHANGE broadcast carrying a STANDBY
         // stop tuple, but only with the PHONE_ONLY detector; other detectors keep the trip and
         // just log.
         if (TelematicsManager.isInDrive()) {
            DriveDetectorType directive = config.getActiveDriveDetector();
            if (directive == DriveDetectorType.PHONE_ONLY)
            {
               StartStopTuple stop = StartStopTuple.getStop(DriveStartStopMethod.STANDBY);
               Intent i = new Intent("com.talvario.action.START_STOP_CHANGE");
               i.putExtra("com.talvario.extra.START_STOP_CHANGE", (Parcelable)stop);
               LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(mContext);
               lbm.sendBroadcast(i);
            }
            else
            {
               CLog.w(TAG, "setStandbyMinutes not ending trip because " + directive + " drive detector");
            }
         }

         tuple = new StandbyTuple(FraudTuple.FraudEvent.STANDBY_ON, "manual", null);
      } else {
         // STANDBY_OFF is logged only if standby was actually on, so repeated cancels log no
         // duplicates, while the notification hide and alarm clear still run every time.
         if (prefs.contains(PREF_STANDBY_END_TIME)) {
            prefs.edit().remove(PREF_STANDBY_END_TIME).apply();
            tuple = new StandbyTuple(FraudTuple.FraudEvent.STANDBY_OFF, "manual", null);
         }
         ServiceNotificationManager.getInstance(mContext).forceHide(ServiceNotificationType.STANDBY_MODE);
         setAlarm(0);
      }

      if (tuple != null) {
         TelemetryLogger.logFraud(tuple);
      }

      BgTripReceiver.bootstrap("StandbyModeManager", mContext);
   }

   /**
    * Takes an absolute epoch-millisecond time despite its name, or 0 to clear. The PendingIntent
    * is rebuilt with the same component, action and request code on each call, so cancel matches
    * any alarm set earlier; an RTC alarm does not wake a sleeping device and fires when it next
    * wakes.
    */
   private void setAlarm(long delay) {
      AlarmManager am = (AlarmManager) mContext.getSystemService(Context.ALARM_SERVICE);
      if (am == null) {
         CLog.e(TAG, "Alarm manager does not exist");
         return;
      }

      Intent intent = new Intent(mContext, StandbyModeReceiver.class);
      intent.setAction("com.talvario.action.ACTION_STANDBY_MODE_ENDED");
      PendingIntent pi = PendingIntent.getBroadcast(mContext, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT);

      am.cancel(pi);

      if (delay > 0) {
         CLog.i(TAG, "setAlarm for "+delay);
         am.set(AlarmManager.RTC, delay, pi);
      } else {
         CLog.i(TAG, "cleared alarm (if one existed)");
      }
   }

   public long getStandbyEndTime() {
      return Sp.get().getLong(PREF_STANDBY_END_TIME, 0);
   }

   /**
    * Reports standby from key presence alone, so it stays true after the end time passes until
    * recordExit or a cancel removes the key.
    */
   public boolean isInStandby() {
      return Sp.get().contains(StandbyModeManager.PREF_STANDBY_END_TIME);
   }

   /* package */ void recordExit() {
      SharedPreferences prefs = Sp.get(mContext);

      long now = System.currentTimeMillis();
      long end = prefs.getLong(PREF_STANDBY_END_TIME, 0);
      CLog.i(TAG, "exiting standby mode at "+now+", supposed to exit at "+end);
      if( end == 0 )
      {
         CLog.w(TAG, "recordExit: did not think we were in standby mode");
      }

      prefs.edit().remove(PREF_STANDBY_END_TIME).apply();

      TelemetryLogger.logFraud(new StandbyTuple(FraudTuple.FraudEvent.STANDBY_OFF, "automatic", null));

      ServiceNotificationManager.getInstance(mContext).forceHide(ServiceNotificationType.STANDBY_MODE);

      Intent notify = new Intent("com.talvario.action.ACTION_NOTIFY_LISTENER");
      LocalBroadcastManager.getInstance(mContext).sendBroadcast(notify);

      BgTripReceiver.bootstrap("StandbyModeManager", mContext);
   }

   /**
    * Clears the stored end time and the alarm without logging telemetry, hiding the notification
    * or bootstrapping trip detection.
    */
   public void deregisterDevice() {
      Sp.get(mContext).edit().remove(PREF_STANDBY_END_TIME).apply();
      setAlarm(0);
   }
}
