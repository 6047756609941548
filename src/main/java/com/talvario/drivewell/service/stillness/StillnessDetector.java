/*
 * Keeps a persisted still flag and a refresh timestamp in shared preferences and turns intents
 * into updates of that flag. IS_STILL, sent by PhoneIsIdleJobService, is accepted only when the
 * screen is off, CmtService is not running and no trip or driving transition is active; every
 * other handled action marks the phone not still. A real change notifies local listeners, starts
 * Bluetooth scanning and runs the anomaly check; when leaving stillness, it also schedules the
 * next idle job, which closes the loop. Updates are serialized on the single instance, either on
 * the caller's thread or on a new thread that reports the outcome to a StillnessCallback.
 */
package com.talvario.drivewell.service.stillness;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.support.annotation.NonNull;
import android.support.v4.content.LocalBroadcastManager;

import com.talvario.drivewell.api.CmtService;
import com.talvario.drivewell.common.Sp;
import com.talvario.drivewell.service.CLog;
import com.talvario.drivewell.service.TelematicsManager;
import com.talvario.drivewell.service.anomaly.AnomalyChecker;
import com.talvario.drivewell.service.btscan.BtScanBootstrapper;
import com.talvario.drivewell.service.distraction.ScreenStateProvider;

/**
 * Persists the still/busting state across reboots.
 */
public class StillnessDetector {

   private static final String EXTRA_NOT_STILL_TRIGGER = "EXTRA_NOT_STILL_TRIGGER";

   private static final String STILL_UPDATE_TS_KEY = "StillnessDetector_STILL_UPDATE_TS";
   private static final String IS_STILL_KEY = "StillnessDetector_IS_STILL";
   private static final String TAG = "StillnessDetector";
   /**
    * Stillness is refused until 300,000 ms have passed since the stored timestamp.
    */
   private static final long MIN_UNSTILL_MS = 5 * 60 * 1000;

   private static StillnessDetector sStillnessDetector;

   private final SharedPreferences mPrefs;
   /**
    * Kept in memory only, to avoid logging the same unchanged trigger repeatedly.
    */
   private String mPreviousTrigger;

   public static synchronized StillnessDetector get(Context context) {
      if (sStillnessDetector == null) {
         sStillnessDetector = new StillnessDetector(context);
      }
      return sStillnessDetector;
   }

   private StillnessDetector(@NonNull Context applicationContext) {
      mPrefs = Sp.get(applicationContext);
   }

   /**
    * Runs synchronously on the caller's thread; a non-null editor makes the writes part of the
    * caller's own batch, which the caller must apply.
    */
   public static void setDeviceNotStill(@NonNull Context context, SharedPreferences.Editor editor, String caller) {
      Intent intent = new Intent("IS_NOT_STILL");
      intent.putExtra(EXTRA_NOT_STILL_TRIGGER, caller);
      StillnessDetector.get(context).update(context, intent, editor);
   }

   /**
    * Starts a new thread per call and passes the callback the inverse of the stored flag, so true
    * means not still.
    */
   public void update(@NonNull final Context applicationContext, @NonNull final Intent intent, @NonNull final StillnessCallback callback) {
      new Thread(new Runnable() {
         @Override
         public void run() {
            // Without an editor the writes go through apply, which updates the in-memory
            // preferences at once, so isStill on the next line sees the new value.
            update(applicationContext, intent, (SharedPreferences.Editor) null);
            callback.onResult(!isStill());
         }
      }, "StillnessDetector").start();
   }

   public synchronized void update(@NonNull Context applicationContext, @NonNull Intent intent, SharedPreferences.Editor editor) {
      UpdateRequest request = new UpdateRequest(applicationContext, intent);

      String action = intent.getAction();
      if (action.equals("IS_STILL")) {
         if (ScreenStateProvider.getInstance(applicationContext).isScreenOn()) {
            CLog.di(TAG, "IdleJob", "reported idle, but screen on");
         } else if (CmtService.isRunning()) {
            // CmtService is running, can't call that idle
            CLog.di(TAG, "IdleJob", "reported idle, but service running");
         } else if (TelematicsManager.isInDrive()) {
            CLog.di(TAG, "IdleJob", "reported idle, but trip active");
         } else if (TelematicsManager.isEnteredDrivingTransition()) {
            // in a transition to driving state
            CLog.di(TAG, "IdleJob", "reported idle, but in driving transition");
         } else {
            set(request, editor, true, "idle_job");
         }
      } else if (action.equals("IS_NOT_STILL")) {
         // A missing trigger extra is recorded as unknown.
         String caller = intent.getStringExtra(EXTRA_NOT_STILL_TRIGGER);
         set(request, editor, false, caller == null ? "unknown" : caller);
      } else if (action.equals(Intent.ACTION_USER_PRESENT)) {
         set(request, editor, false, "user_present");
      } else if (action.equals(Intent.ACTION_POWER_CONNECTED)) {
         set(request, editor, false, "power_connected");
      } else if (action.equals(Intent.ACTION_POWER_DISCONNECTED)) {
         set(request, editor, false, "power_disconnected");
      } else if (action.equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
         set(request, editor, false, "bt");
      } else if (action.equals(LocationManager.PROVIDERS_CHANGED_ACTION)) {
         set(request, editor, false, "location");
      } else if (action.equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
         set(request, editor, false, "network");
      } else if (action.equals(Intent.ACTION_BOOT_COMPLETED)) {
         set(request, editor, false, "boot");
      } else {
         CLog.w(TAG, "unhandled action="+action);
      }
   }

   public boolean isStill() {
      return mPrefs.getBoolean(IS_STILL_KEY, false);
   }

   private void set(@NonNull UpdateRequest request, SharedPreferences.Editor editor, boolean still, @NonNull String trigger) {
      boolean oldValue = isStill();
      long lastUpdateTime = mPrefs.getLong(STILL_UPDATE_TS_KEY, 0);
      long now = System.currentTimeMillis();
      // A repeated report of the current state only refreshes the timestamp, throttled to one
      // write a minute when writing directly; Math.abs also lets a clock that moved backwards
      // cause a write.
      if (oldValue == still) {
         // no state change
         if (!trigger.equals(mPreviousTrigger)) {
            CLog.i(TAG, "no change, remaining still="+still+" trigger="+trigger);
            mPreviousTrigger = trigger;
         }
         // refresh the timestamp; without an editor, write at most once a minute
         if (editor == null && Math.abs(lastUpdateTime-now) > 60*1000) {
            mPrefs.edit().putLong(STILL_UPDATE_TS_KEY, now).apply();
         } else if (editor != null) {
            editor.putLong(STILL_UPDATE_TS_KEY, now);
         }
         return;
      }

      // The timestamp is written only on the no-change path above, so the gap runs from the last
      // repeated report of the current state. For example, a not-still refresh at T blocks an
      // IS_STILL at T plus 4 minutes (240,000 < 300,000) but accepts one at T plus 6 minutes. A
      // zero timestamp means no refresh has happened yet, so the first stillness is allowed.
      if (still && lastUpdateTime != 0) {
         // disallow stillness within MIN_UNSTILL_MS of the last update
         long tooSoon = now - lastUpdateTime;
         if (tooSoon < MIN_UNSTILL_MS)
         {
            CLog.i(TAG, "skipping still for now, unstill "+ tooSoon/1000 + "s ago");
            return;
         }
      }

      // With a caller's editor the flag is only queued, so isStill keeps returning the old value
      // until the caller applies it.
      if (editor == null) {
         mPrefs.edit().putBoolean(IS_STILL_KEY, still).apply();
      } else {
         editor.putBoolean(IS_STILL_KEY, still);
      }
      CLog.i(TAG, "still="+still+" trigger="+trigger);
      mPreviousTrigger = trigger;

      {
         // notify listeners
         Intent notify = new Intent("com.talvario.ACTION_USER_ACTIVITY_STILL");
         notify.putExtra("com.talvario.EXTRA_USER_ACTIVITY_STILL", still);
         LocalBroadcastManager.getInstance(request.context).sendBroadcast(notify);
      }

      BtScanBootstrapper.getInstance(request.context).start();

      // Only a move out of stillness schedules the idle job that may later report stillness again.
      if (!still) {
         PhoneIsIdleJobService.scheduleJob(request.context);
      }

      AnomalyChecker.get(request.context).checkNow("stillness");
   }

   private class UpdateRequest {
      final Context context;
      final Intent intent;
      UpdateRequest(Context context, Intent intent) {
         this.context = context;
         this.intent = intent;
      }

      @Override
      public String toString() {
         return this.intent != null ? this.intent.toString() : "null";
      }
   }
}
