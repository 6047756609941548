/*
 * Callback interface handed to FilterEngineIF.setListeners, with int-returning hooks for engine
 * events and phone or tag impacts.
 */
package com.talvario.FilterEngine;

public interface EngineEventListener {

  public static final int REQUEST_GPS_SAMPLES = 4;
  public static final int REQUEST_END_DRIVE = 5;


  int onEngineEvent(int a, int b);


  int onPhoneImpactEvent(int forceInG);

  int onTagImpactEvent(String rawPayload);

};
