/*
 * Holds one process-wide filter engine and pushes configuration to it. get(Context) must run
 * first. On a real environment it creates the native FilterEngine, loads the filterengine library
 * once, initializes the engine with private fil and etc directories, then applies configuration.
 * In a fake environment it installs FilterEngineStub without initializing or configuring it.
 * applyConfiguration builds an EngineConfig snapshot from shared preferences and app
 * configuration, and calls configure only when that snapshot differs from the last one applied.
 * get and getEngine are synchronized on the class.
 */
package com.talvario.drivewell.service;

import android.content.Context;

import com.talvario.FilterEngine.FilterEngine;
import com.talvario.FilterEngine.FilterEngineIF;
import com.talvario.FilterEngine.FilterEngineStub;
import com.talvario.drivewell.api.Device;
import com.talvario.drivewell.common.Sp;

import java.io.File;
import java.util.Objects;

/**
 * Manages the singleton FilterEngine instance.
 * Must initialize once with a Context first before getEngine() can be called anywhere.
 */
public class FilterEngineHolder {

    /**
     * Set once by get(Context) and null until then.
     */
    private static FilterEngineIF engine;
    /**
     * Last configuration pushed to the engine; it is null before the first apply, so the first
     * comparison always fails and configure runs.
     */
    private static EngineConfig appliedConfig;
    /**
     * Keeps System.loadLibrary to at most one call per process.
     */
    private static boolean nativeLoaded;

    public synchronized static FilterEngineIF getEngine() {
        // When uninitialized this only logs and still returns null, so callers must cope with
        // null.
        if (engine == null) {
            CLog.e("FilterEngine", "Must use get(Context) at least once before using this method.");
        }
        return engine;
    }

    public synchronized static FilterEngineIF get(Context context) {
        // After the first call the stored engine is returned and the context is ignored.
        if (engine != null) return engine;
        if (!Device.isFakeEnvironment()) {
            CLog.i("FilterEngine", "Loading native libraries");
            FilterEngine fe = new FilterEngine();
            // engine is assigned before loadEngine and applyConfiguration because both work
            // through the static field.
            engine = fe;
            if (!nativeLoaded) {
                System.loadLibrary("filterengine");
                nativeLoaded = true;
            }
            loadEngine(context);
            applyConfiguration(context);
        } else {
            CLog.w("FilterEngine", "Skipping loading of native libraries");
            engine = new FilterEngineStub();
        }
        return engine;
    }

    /**
     * Precondition: engine must be non-null, meaning get(Context) has run; callers can invoke this
     * again after preferences change.
     */
    public static void applyConfiguration(Context context) {
        EngineConfig newConfig = new EngineConfig(context);

        // EngineConfig.equals compares every field. A change to any single preference, for example
        // sampleRateHz going from -1 to 50, resends all values.
        if (!newConfig.equals(appliedConfig)) {
            CLog.i("FilterEngine", "readConfiguration applying config");
            // The nineteen arguments are positional and must follow configure's parameter order
            // exactly.
            engine.configure(newConfig.filterEnabled,
                    newConfig.magnetometerEnabled,
                    newConfig.pressureEnabled,
                    newConfig.reserved,
                    newConfig.rawRecordMode,
                    newConfig.label,
                    newConfig.sampleRateHz,
                    newConfig.impactDetectionEnabled,
                    newConfig.impactGpsSpeedThreshold,
                    newConfig.impactGpsSpeedWindowSeconds,
                    newConfig.impactNetAccelThreshold,
                    newConfig.impactNetAccelWindowSeconds,
                    newConfig.impactGpsAccelThreshold,
                    newConfig.impactGpsAccelWindowSeconds,
                    newConfig.stoppedGpsSpeedThreshold,
                    newConfig.stoppedNetAccelThreshold,
                    newConfig.stoppedSecondsThreshold,
                    newConfig.emwaAccelAlpha,
                    newConfig.emwaAccelResetThreshold);
            // This is recorded only after configure returns, so if configure throws, the old
            // snapshot stays and the next call retries.
            appliedConfig = newConfig;
        } else {
            CLog.i("FilterEngine", "readConfiguration: skipped");
        }
    }

    private static void loadEngine(Context context) {
        CLog.i("FilterEngine", "initialize");
        // getDir creates each private directory if absent; both paths are passed with a trailing
        // slash.
        File filDir = context.getDir("fil", Context.MODE_PRIVATE);
        File etcDir = context.getDir("etc", Context.MODE_PRIVATE);

        // The release-mode flag comes from app configuration at initialization time only.
        engine.initialize(filDir.getAbsolutePath() + "/", etcDir.getAbsolutePath() + "/", 6 * 3600, AppConfiguration.getConfiguration(context).isReleaseMode());
    }

    /**
     * Snapshot of every value passed to configure. A new field must be added to equals and
     * hashCode, or changes to it will not trigger reconfiguration.
     */
    private static class EngineConfig {
        /**
         * filterEnabled, reserved and label are constants, identical in every snapshot.
         */
        final boolean filterEnabled = true;
        final boolean magnetometerEnabled;
        final boolean pressureEnabled;
        final boolean reserved = false;
        final boolean rawRecordMode;
        final String label = "";
        final int sampleRateHz;
        final boolean impactDetectionEnabled;
        final float impactGpsSpeedThreshold;
        final int impactGpsSpeedWindowSeconds;
        final float impactNetAccelThreshold;
        final int impactNetAccelWindowSeconds;
        final float impactGpsAccelThreshold;
        final int impactGpsAccelWindowSeconds;
        final float stoppedGpsSpeedThreshold;
        final float stoppedNetAccelThreshold;
        final int stoppedSecondsThreshold;
        final float emwaAccelAlpha;
        final float emwaAccelResetThreshold;

        EngineConfig(Context context) {
            // Sensor flags fall back to the AppConfiguration defaults when the preference is
            // unset.
            magnetometerEnabled = Sp.get().getBoolean("sensor_mag_enabled", AppConfiguration.PREF_RECORD_MAGNETOMETER_DEFAULT);
            pressureEnabled = Sp.get().getBoolean("sensor_pressure_enabled", AppConfiguration.PREF_RECORD_PRESSURE_DEFAULT);
            rawRecordMode = AppConfiguration.getConfiguration(context).isRawRecordModeEnabled();
            // Both the numeric fallback and the string default give -1 when no sample rate is set.
            sampleRateHz = AppConfiguration.getPreferenceAsInteger(Sp.get(), -1, "accel_gyro_sample_rate_hz", "-1");
            // impacts/crashes
            impactDetectionEnabled = Sp.get().getBoolean("phone_impact_detection_enabled", AppConfiguration.PREF_PHONE_IMPACT_DETECTION_ENABLED_DEFAULT);
            // Each getPreferenceAs call receives the same default twice, once as a number and once
            // as a string, such as 13.4 and "13.4". Window lengths and the stopped seconds use the
            // positive-integer variant.
            impactGpsSpeedThreshold = AppConfiguration.getPreferenceAsFloat(Sp.get(), 13.4f, "phone_impact_gps_speed_threshold", "13.4");
            impactGpsSpeedWindowSeconds = AppConfiguration.getPreferenceAsPositiveInteger(Sp.get(), 60, "phone_impact_gps_speed_window_seconds", "60");
            impactNetAccelThreshold = AppConfiguration.getPreferenceAsFloat(Sp.get(), 1.5f, "phone_impact_net_accel_impact_threshold", "1.5");
            impactNetAccelWindowSeconds = AppConfiguration.getPreferenceAsPositiveInteger(Sp.get(), 10, "phone_impact_net_accel_impact_window_seconds", "10");
            impactGpsAccelThreshold = AppConfiguration.getPreferenceAsFloat(Sp.get(), -4.0f, "phone_impact_gps_accel_impact_threshold", "-4.0");
            impactGpsAccelWindowSeconds = AppConfiguration.getPreferenceAsPositiveInteger(Sp.get(), 10, "phone_impact_gps_accel_impact_window_seconds", "10");
            // stopped
            stoppedGpsSpeedThreshold = AppConfiguration.getPreferenceAsFloat(Sp.get(), 1.0f, "phone_impact_gps_speed_stopped_threshold", "1.0");
            stoppedNetAccelThreshold = AppConfiguration.getPreferenceAsFloat(Sp.get(), 1.0f, "phone_impact_net_accel_stopped_threshold", "1.0");
            stoppedSecondsThreshold = AppConfiguration.getPreferenceAsPositiveInteger(Sp.get(), 30, "phone_impact_seconds_stopped_threshold", "30");
            emwaAccelAlpha = AppConfiguration.getPreferenceAsFloat(Sp.get(), 0.1f, "phone_impact_emwa_accel_alpha_value", "0.1");
            // The string default "20" matches the float fallback 20.0f.
            emwaAccelResetThreshold = AppConfiguration.getPreferenceAsFloat(Sp.get(), 20.0f, "phone_impact_emwa_accel_reset_threshold", "20");
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            // The exact class check suffices because EngineConfig is private and has no subclasses
            // here.
            if (o == null || getClass() != o.getClass()) return false;

            EngineConfig that = (EngineConfig) o;

            if (filterEnabled != that.filterEnabled) return false;
            if (magnetometerEnabled != that.magnetometerEnabled) return false;
            if (pressureEnabled != that.pressureEnabled) return false;
            if (reserved != that.reserved) return false;
            if (rawRecordMode != that.rawRecordMode) return false;
            if (sampleRateHz != that.sampleRateHz) return false;
            if (impactDetectionEnabled != that.impactDetectionEnabled) return false;
            // Float.compare treats NaN as equal to NaN and separates 0.0f from -0.0f, so an
            // unchanged NaN preference does not force a reconfigure on every call.
            if (Float.compare(that.impactGpsSpeedThreshold, impactGpsSpeedThreshold) != 0) return false;
            if (impactGpsSpeedWindowSeconds != that.impactGpsSpeedWindowSeconds) return false;
            if (Float.compare(that.impactNetAccelThreshold, impactNetAccelThreshold) != 0) return false;
            if (impactNetAccelWindowSeconds != that.impactNetAccelWindowSeconds) return false;
            if (Float.compare(that.impactGpsAccelThreshold, impactGpsAccelThreshold) != 0) return false;
            if (impactGpsAccelWindowSeconds != that.impactGpsAccelWindowSeconds) return false;
            if (Float.compare(that.stoppedGpsSpeedThreshold, stoppedGpsSpeedThreshold) != 0)
                return false;
            if (Float.compare(that.stoppedNetAccelThreshold, stoppedNetAccelThreshold) != 0)
                return false;
            if (stoppedSecondsThreshold != that.stoppedSecondsThreshold) return false;
            if (Float.compare(that.emwaAccelAlpha, emwaAccelAlpha) != 0) return false;
            if (Float.compare(that.emwaAccelResetThreshold, emwaAccelResetThreshold) != 0)
                return false;
            // Null-safe comparison, though label is always the empty string here.
            return label != null ? label.equals(that.label) : that.label == null;

        }

        @Override
        public int hashCode() {
            // This stays consistent with equals because Float.hashCode follows the same bit-level
            // equality as Float.compare.
            return Objects.hash(filterEnabled, magnetometerEnabled, pressureEnabled, reserved,
                    rawRecordMode, sampleRateHz, impactDetectionEnabled, impactGpsSpeedThreshold,
                    impactGpsSpeedWindowSeconds, impactNetAccelThreshold, impactNetAccelWindowSeconds,
                    impactGpsAccelThreshold, impactGpsAccelWindowSeconds, stoppedGpsSpeedThreshold,
                    stoppedNetAccelThreshold, stoppedSecondsThreshold, emwaAccelAlpha,
                    emwaAccelResetThreshold, label);
        }
    }
}
