/*
 * Judges whether one hardware sensor produced changing readings during a trip, and logs a fraud
 * event when it did not. The constructor looks up the sensor once. onStart must be called twice
 * before listening begins. onSensorChanged then counts samples, flags motion when a reading
 * differs from the previous one, and unregisters after 30 seconds. checkSensorFailure reads the
 * resulting status and logs ACCEL_FAILURE or GYRO_FAILURE, and reset clears the counters so the
 * next trip again needs two onStart calls.
 */
package com.talvario.drivewell.service.sensor;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.SystemClock;

import com.talvario.drivewell.service.CLog;
import com.talvario.drivewell.service.ServiceNotificationManager;
import com.talvario.drivewell.service.TelemetryLogger;
import com.talvario.drivewell.service.tuple.FraudTuple;

public class SensorMonitor implements SensorEventListener{
    private static final String TAG = "SensorMonitor";
    private final int sensorType;
    private final SensorManager sensorManager;
    private final Sensor sensor;
    private final ServiceNotificationManager settings;
    /**
     * Holds elapsed-realtime millis when sampling began; 0 means not started, which getStatus and
     * getTripDuration treat as no trip.
     */
    private long startTime = 0;
    private int sampleCount = 0;
    /**
     * Counts onStart calls; only reaching exactly 2 starts sampling, so a third call does nothing.
     */
    private int startCount = 0;
    private boolean motionDetected = false;
    /**
     * The previous reading starts at 0, so the first event with any nonzero axis already sets
     * motionDetected.
     */
    private float lastX = 0;
    private float lastY = 0;
    private float lastZ = 0;


    public SensorMonitor(Context context, int sensorType_) {
        sensorType = sensorType_;
        settings = ServiceNotificationManager.getInstance(context);
        Sensor sensor_ = null;
        SensorManager sensorManager_ = null;
        
        // Assigning in finally sets both final fields once from the locals, whichever branch ran;
        // a missing manager or sensor leaves that field null.
        try {
            sensorManager_ = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
            if (sensorManager_ == null)
                CLog.e(TAG, "Cannot access SensorManager");
            else {
                sensor_ = sensorManager_.getDefaultSensor(sensorType);
        
                if (null == sensor_) {
                    CLog.e(TAG, "Cannot access sensor " + sensorType);
                }
            }
        } finally {
            sensor = sensor_;
            sensorManager = sensorManager_;
        }
    }
    
    /**
     * The last x, y, z readings are kept here; startTime is cleared and set again when the
     * second onStart after this call starts sampling.
     */
    public void reset() {
        startTime = 0;
        sampleCount = 0;
        motionDetected = false;
        startCount = 0;
    }
    
    /**
     * Logs only for status -1, which also covers a missing sensor; sensor types other than
     * accelerometer and gyroscope log nothing.
     */
    public void checkSensorFailure() {
        if (getStatus() == -1) {
            if (sensorType == Sensor.TYPE_ACCELEROMETER) {
                CLog.w(TAG, "onTripStop ACCEL_FAILURE, trip duration=" + getTripDuration());
                TelemetryLogger.logFraudEvent(FraudTuple.FraudEvent.ACCEL_FAILURE);
            } else if (sensorType == Sensor.TYPE_GYROSCOPE) {
                CLog.w(TAG, "onTripStop GYRO_FAILURE, trip duration=" + getTripDuration());
                TelemetryLogger.logFraudEvent(FraudTuple.FraudEvent.GYRO_FAILURE);
            }
        }
    }
    
    public void onStart() {
        startCount++;
        if (startCount == 2) {
            // sampling starts on the second start call
            startSampling();
        }
    }

    private synchronized void startSampling() {
        CLog.i(TAG, "starting sampleCount=" + sampleCount);
        startTime = SystemClock.elapsedRealtime();
        setListening(true);
    }
    
    /**
     * Returns -1 if there is no sensor, 0 before sampling or during the first 10 minutes, then 1
     * or -1. Example: started 12 minutes ago with 40 samples but no changed reading gives -1,
     * while started 5 minutes ago gives 0.
     */
    private synchronized int getStatus() {
        if (null == sensor) return -1;
        if (startTime == 0) return 0;
        if (getTripDuration() < (10 * 60 * 1000)) return 0;
        boolean isGood = (sampleCount > 0 && motionDetected);
        return ((isGood) ? 1 : -1);
    }
    
    private long getTripDuration() {
        if (startTime <= 0) return 0;
        return SystemClock.elapsedRealtime() - startTime;
    }
    
    private void setListening(boolean listening) {
        if (listening) {
            sensorManager.registerListener(this, sensor, SensorManager.SENSOR_DELAY_NORMAL);
        } else {
            sensorManager.unregisterListener(this, sensor);
        }
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        float x = event.values[0];
        float y = event.values[1];
        float z = event.values[2];
        long curTime = SystemClock.elapsedRealtime();
        
        // Shares the monitor lock with getStatus and startSampling, so the counters are not read
        // while they are half updated.
        synchronized (this) {
            sampleCount++;
            if (x != lastX || y != lastY || z != lastZ) {
                motionDetected = true;
            }
            // Stops after 30000 ms past startTime. For example, with startTime 1000, an event at
            // 31001 unregisters, so samples come only from the first 30 seconds even though status
            // is judged after 10 minutes.
            if (startTime + 30000 < curTime)
                setListening(false);
        }
        lastX = x;
        lastY = y;
        lastZ = z;
    }

    @Override
    public void onAccuracyChanged(Sensor sensor_, int accuracy) {
    }
}
