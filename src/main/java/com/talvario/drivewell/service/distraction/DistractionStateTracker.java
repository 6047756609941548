/*
 * Samples phone state: screen and lock state, call state, audio route and volume, and car dock
 * state. Each check builds the current value and compares it with the last one it emitted. It
 * emits only on a change, or every time when redundant logging is on. Emission happens only while
 * phone telematics logging is enabled, but the cached value is updated either way, so turning
 * logging on does not replay an unchanged state. Call and audio states go to filter engine JSON
 * lists, and UI and dock states go to TelemetryLogger.
 */
package com.talvario.drivewell.service.distraction;

import android.app.KeyguardManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.telephony.TelephonyManager;

import com.talvario.drivewell.api.CmtService;
import com.talvario.drivewell.api.TagConstants;
import com.talvario.drivewell.service.AppConfiguration;
import com.talvario.drivewell.service.FilterEngineHolder;
import com.talvario.drivewell.service.TelemetryLogger;
import com.talvario.drivewell.service.tuple.AudioTuple;
import com.talvario.drivewell.service.tuple.DockedStateTuple;
import com.talvario.drivewell.service.tuple.TelephoneTuple;
import com.talvario.drivewell.service.tuple.UITuple;
import com.google.gson.reflect.TypeToken;

public class DistractionStateTracker {

    private final Context context;
    private final TelephonyManager telephonyManager;
    private final AudioManager audioManager;
    private final KeyguardManager keyguardManager;
    private final ScreenStateProvider screenState;

    /**
     * System services come from the given context; getInstance already passes the application
     * context, so no shorter-lived context is kept.
     */
    private DistractionStateTracker(Context c) {
        telephonyManager = (TelephonyManager) c.getSystemService(Context.TELEPHONY_SERVICE);
        audioManager = (AudioManager) c.getSystemService(Context.AUDIO_SERVICE);
        keyguardManager = (KeyguardManager) c.getSystemService(Context.KEYGUARD_SERVICE);
        screenState = ScreenStateProvider.getInstance(c);
        context = c.getApplicationContext();
    }

    private static DistractionStateTracker instance = null;

    /**
     * Only the first caller's context is used; later arguments are ignored.
     */
    public static synchronized DistractionStateTracker getInstance(Context context) {
        if (instance == null) {
            instance = new DistractionStateTracker(context.getApplicationContext());
        }
        return instance;
    }

    /**
     * A null value forces the next check to emit, since every computed event is non-null.
     */
    private UITuple.UIEvent lastUiEvent = null;
    private AudioTuple lastAudioTuple = null;
    private TelephoneTuple.TelephoneEvent lastTelephoneEvent = null;
    private DockedStateTuple lastDockedState = null;
    private boolean logRedundantEvents = false;

    public void resetState(boolean lowDeviceActivityTimeseen) {
        // Clearing the cached values makes the next checks emit the current state again.
        lastUiEvent = null;
        lastTelephoneEvent = null;
        lastAudioTuple = null;
        // if configured, even redundant events are logged
        logRedundantEvents = AppConfiguration.getConfiguration(context).isLoggingRedundantDistractionEvents();
    }

    public void checkAll() {
        // Each check is independent; the order only decides the sequence of emitted entries.
        checkUiState();
        checkCallState();
        checkAudioState();
        checkDockState();
    }

    @SuppressWarnings(value = "deprecation")
    void checkCallState() {
        // Stays UNAVAILABLE for any value getCallState returns outside the three known states.
        TelephoneTuple.TelephoneEvent telephoneEvent = TelephoneTuple.TelephoneEvent.CALL_STATE_UNAVAILABLE;

        switch (telephonyManager.getCallState()) {
            case TelephonyManager.CALL_STATE_IDLE:
                telephoneEvent = TelephoneTuple.TelephoneEvent.CALL_STATE_IDLE;
                break;
            case TelephonyManager.CALL_STATE_RINGING:
                telephoneEvent = TelephoneTuple.TelephoneEvent.CALL_STATE_RINGING;
                break;
            case TelephonyManager.CALL_STATE_OFFHOOK:
                telephoneEvent = TelephoneTuple.TelephoneEvent.CALL_STATE_OFFHOOK;
                break;
        }
        // Enum constants compare by identity, so != is enough to detect a change.
        if (logRedundantEvents || telephoneEvent != lastTelephoneEvent) { // emit the event
            // Updated before the logging check, so the cache advances even while logging is
            // disabled.
            lastTelephoneEvent = telephoneEvent;
            TelephoneTuple tuple = new TelephoneTuple(telephoneEvent);
            String json = CmtService.getGson().toJson(tuple, new TypeToken<TelephoneTuple>() {
            }.getType());
            if (AppConfiguration.isPhoneTelematicsLoggingEnabled()) {
                FilterEngineHolder.get(context).pushJSONListEntry(TAG_KEY_CALL_STATE, json);
            }
        }
    }

    @SuppressWarnings(value = "deprecation")
    void checkAudioState() {
        boolean wiredHeadsetOn = audioManager.isWiredHeadsetOn();
        boolean speakerPhoneOn = audioManager.isSpeakerphoneOn();
        boolean bluetoothA2dpOn = audioManager.isBluetoothA2dpOn();
        // a connected Bluetooth headset also counts as a Bluetooth audio route
        boolean bluetoothHeadsetUp = false;
        BluetoothAdapter adapter = TagConstants.getAdapter(context);
        if (adapter != null) {
            int head = adapter.getProfileConnectionState(BluetoothProfile.HEADSET);
            // Any state except DISCONNECTED counts, so a headset that is still connecting or
            // disconnecting already reports as up.
            bluetoothHeadsetUp = (head != BluetoothProfile.STATE_DISCONNECTED);
        }
        // Voice-call volume is reported unless music is playing, in which case the music stream
        // volume replaces it.
        int streamVol = audioManager.getStreamVolume(AudioManager.STREAM_VOICE_CALL);
        boolean musicActive = audioManager.isMusicActive();
        if (musicActive) {
            streamVol = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
        }
        AudioTuple.AudioRoute audioRoute = AudioTuple.AudioRoute.DEFAULT;
        // Routes are checked in priority order: a wired headset with A2DP also on reports
        // HEADPHONES, and the headset profile counts only when none of the first three is on.
        if (wiredHeadsetOn) {
            audioRoute = AudioTuple.AudioRoute.HEADPHONES;
        } else if (speakerPhoneOn) {
            audioRoute = AudioTuple.AudioRoute.SPEAKERPHONE;
        } else if (bluetoothA2dpOn) {
            audioRoute = AudioTuple.AudioRoute.BLUETOOTHA_2DP;
        } else if (bluetoothHeadsetUp) {
            audioRoute = AudioTuple.AudioRoute.BLUETOOTH_HEADSET;
        }
        AudioTuple curTuple = new AudioTuple(audioRoute, streamVol, musicActive);
        if (logRedundantEvents || !curTuple.equals(lastAudioTuple)) { // emit the event
            lastAudioTuple = curTuple;
            String json = CmtService.getGson().toJson(curTuple, new TypeToken<AudioTuple>() {
            }.getType());

            if (AppConfiguration.isPhoneTelematicsLoggingEnabled()) {
                FilterEngineHolder.get(context).pushJSONListEntry("audio_state", json);
            }
        }
    }

    public void checkUiState() {
        // Screen state and keyguard lock combine into one of four events; for example, screen off
        // while unlocked gives SCREEN_OFF_UNLOCKED.
        boolean isKeyguardLocked = keyguardManager.isKeyguardLocked();
        UITuple.UIEvent uiEvent;
        if (screenState.isScreenOn()) {
            if (isKeyguardLocked) {
                uiEvent = UITuple.UIEvent.SCREEN_ON_LOCKED;
            } else {
                uiEvent = UITuple.UIEvent.SCREEN_ON_UNLOCKED;
            }
        } else {
            if (isKeyguardLocked) {
                uiEvent = UITuple.UIEvent.SCREEN_OFF_LOCKED;
            } else {
                uiEvent = UITuple.UIEvent.SCREEN_OFF_UNLOCKED;
            }
        }

        if (logRedundantEvents || lastUiEvent != uiEvent) {
            if (AppConfiguration.isPhoneTelematicsLoggingEnabled()) {
                TelemetryLogger.logUI(new UITuple((uiEvent)));
            }
            lastUiEvent = uiEvent;
        }
    }

    private void checkDockState() {
        // reads the sticky dock event; a missing intent is treated as undocked
        IntentFilter filter = new IntentFilter(Intent.ACTION_DOCK_EVENT);
        // With a null receiver this only returns the current sticky dock broadcast and registers
        // nothing.
        Intent dockIntent = context.registerReceiver(null, filter);
        int dockState;
        if (dockIntent == null) {
            dockState = Intent.EXTRA_DOCK_STATE_UNDOCKED;
        } else {
            // A missing extra yields -1, which counts below as not car-docked but not undocked
            // either.
            dockState = dockIntent.getIntExtra(Intent.EXTRA_DOCK_STATE, -1);
        }
        // docked is true only for a car dock, while undocked is true for any state other than
        // EXTRA_DOCK_STATE_UNDOCKED: a car dock gives undocked true and docked true, a desk dock
        // gives true and false, no dock intent gives false and false, and -1 gives true and false.
        boolean docked = (dockState == Intent.EXTRA_DOCK_STATE_CAR) ? true : false;
        boolean undocked = (dockState != Intent.EXTRA_DOCK_STATE_UNDOCKED) ? true : false;
        DockedStateTuple dockedStateTuple = new DockedStateTuple(undocked, docked);
        if (logRedundantEvents || !dockedStateTuple.equals(lastDockedState)) { // emit the event
            if (AppConfiguration.isPhoneTelematicsLoggingEnabled()) {
                TelemetryLogger.logDockedState(dockedStateTuple);
            }
            lastDockedState = dockedStateTuple;
        }
    }

    /**
     * Key of the JSON list that receives call state entries.
     */
    public static final String TAG_KEY_CALL_STATE = "call_state";
}
