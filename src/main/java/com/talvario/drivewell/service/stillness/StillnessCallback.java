/*
 * Receives the result of an asynchronous stillness update; each instance gets a serialId cycling
 * from 0 to 255 for log correlation.
 */
package com.talvario.drivewell.service.stillness;

public abstract class StillnessCallback {

   private static int lastId=-1;
   public final int serialId;
   public StillnessCallback() {
      this.serialId = nextId();
   }

   private static int nextId() {
      ++lastId;
      if( lastId > 255 )
      {
         lastId = 0;
      }
      return lastId;
   }

   public abstract void onResult(boolean busting);
}
