/*
 * Reduces a Play Services activity-recognition result to summary confidences. create drops
 * detected activities whose type DetectedUserActivity maps to UNMATCHED, then derives the
 * strongest type plus the in-vehicle, still and strongest non-still confidences. It wraps the kept
 * entries as DetectedUserActivity objects. isDuplicate compares only those summary values and
 * timestamps, and toString reads the record_bicycle preference on every call to decide how bicycle
 * entries are shown.
 */
package com.talvario.drivewell.service.tuple;

import com.talvario.drivewell.common.Sp;
import com.talvario.drivewell.service.AppConfiguration;
import com.google.android.gms.location.ActivityRecognitionResult;
import com.google.android.gms.location.DetectedActivity;

import java.util.ArrayList;
import java.util.List;

public class UserActivity extends Tuple {
   private static final String TAG =  UserActivity.class.getSimpleName();

   public final int maxConfidence;
   public final DetectedActivityType maxType;
   public final int nonStillConfidence;
   public final int isStillConfidence;
   public final int inVehicleConfidence;
   /**
    * Holds converted copies of the entries passed to the constructor, in their original order.
    */
   public final List<DetectedUserActivity> activities = new ArrayList<>();

   private UserActivity(int maxConfidence, DetectedActivityType maxType, int nonStillConfidence, int isStillConfidence,
                        int inVehicleConfidence, List<DetectedActivity> activities_) {
      this.maxConfidence = maxConfidence;
      this.maxType = maxType;
      this.nonStillConfidence = nonStillConfidence;
      this.isStillConfidence = isStillConfidence;
      this.inVehicleConfidence = inVehicleConfidence;

      for (DetectedActivity a: activities_) {
         activities.add(DetectedUserActivity.create(a));
      }
   }


   // Treats events as duplicates when all confidences and the maximum activity match
   // and they are at most 15 seconds apart
   public boolean isDuplicate(UserActivity o) {
      if (o == null) {
         return false;
      }

      // The activities list is not compared, so two results whose summaries match count as
      // duplicates even if their full lists differ.
      return ((maxConfidence == o.maxConfidence) &&
              (maxType == o.maxType) &&
              (nonStillConfidence == o.nonStillConfidence) &&
              (isStillConfidence == o.isStillConfidence) &&
              (inVehicleConfidence==o.inVehicleConfidence) &&
              (Math.abs(ts-o.ts) <= 15000));
   }

    /**
     * Ignores the result's confidences and fixes max and in-vehicle confidence at 80 with still
     * and non-still at 0. The stored list is the unfiltered one, so it may include UNMATCHED
     * entries.
     */
    public static UserActivity createInVehicle(ActivityRecognitionResult result) {
        return new UserActivity(80, DetectedActivityType.IN_VEHICLE, 0,0,80, result.getProbableActivities());
    }

   public static UserActivity create(ActivityRecognitionResult result) {
      DetectedActivityType maxType = DetectedActivityType.UNMATCHED;
      int maxConfidence = 0;
      int nonStillConfidence = 0;
      int isStillConfidence = 0;
      int inVehicleConfidence = 0;
      int thisConf;

       // For example, with entries IN_VEHICLE 70, STILL 20 and one unmapped type at 10, only the
       // first two are kept.
       List<DetectedActivity> probableActivities = new ArrayList<>();
       for (DetectedActivity i : result.getProbableActivities()) {
           if (DetectedUserActivity.getActivityType(i.getType()) != DetectedActivityType.UNMATCHED) {
               probableActivities.add(i);
           }
       }

       for (DetectedActivity i : probableActivities){
         thisConf = i.getConfidence();
         // The first kept entry is always taken even at confidence 0, because maxType starts as
         // UNMATCHED. Because the comparison is strict, ties keep the earlier entry.
         if (maxType == DetectedActivityType.UNMATCHED || thisConf > maxConfidence) {
            maxConfidence = thisConf;
            maxType = DetectedUserActivity.getActivityType(i.getType());
         }

         if (i.getType() == DetectedActivity.IN_VEHICLE) {
            inVehicleConfidence = Math.max(inVehicleConfidence, i.getConfidence());
         }

         // Still takes the last STILL entry's value rather than a maximum. Non-still is the
         // maximum over every other type, including IN_VEHICLE, so IN_VEHICLE 70 and STILL 20 give
         // nonStill 70, still 20, inVehicle 70 and max IN_VEHICLE at 70.
         if (i.getType() == DetectedActivity.STILL) {
            isStillConfidence = i.getConfidence();
         } else {
            nonStillConfidence = Math.max(nonStillConfidence, i.getConfidence());
         }
      }

      return new UserActivity(maxConfidence, maxType, nonStillConfidence, isStillConfidence, inVehicleConfidence, probableActivities);
   }

   @Override
   public String toString() {
      final StringBuilder sb = new StringBuilder();
      sb.append("[");

      boolean isBicycle = Sp.get()
            .getBoolean("record_bicycle", AppConfiguration.RECORD_BICYCLE_DEFAULT);

      // Types without their own tag, including bicycle when the preference is off, are printed
      // only if their confidence equals the maximum. Only the last such entry is kept, so
      // IN_VEHICLE 70 and STILL 20 print "[[veh=70*][st=20]]".
      DetectedUserActivity maxActivity = null;
      for (DetectedUserActivity a: activities) {
         if (a.type == DetectedActivityType.IN_VEHICLE) {
            sb.append("[veh=").append(a.confidence);
            // The asterisk marks every entry whose confidence equals the maximum, so ties can mark
            // more than one.
            if (a.confidence == maxConfidence) {
               sb.append("*");
            }
            sb.append("]");
         } else if (a.type == DetectedActivityType.STILL) {
            sb.append("[st=").append(a.confidence);
            if (a.confidence == maxConfidence) {
               sb.append("*");
            }
            sb.append("]");
         } else if (isBicycle && a.type == DetectedActivityType.ON_BICYCLE) {
            sb.append("[bik=").append(a.confidence);
            if (a.confidence == maxConfidence) {
               sb.append("*");
            }
            sb.append("]");
         } else {
            if (a.confidence == maxConfidence) {
               maxActivity = a;
            }
         }
      }

      if (maxActivity != null) {
         sb.append("[").append(maxActivity.type).append("=").append(maxConfidence).append("]");
      }

      sb.append("]");
      return sb.toString();
   }
}
