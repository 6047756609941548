/*
 * Links a Bluetooth LE tag to a vehicle, and wraps the server calls for vehicles, vehicle
 * locations and tag link state. beginLinkingTag records the delegate and vehicle, then starts a
 * duty-cycle thread that runs an LE scan. The scan callback filters advertisements by UUID bytes
 * and picks a tag by signal strength or by the requested MAC; if none is picked, the flow falls
 * back to a connected hardware-version-2 tag or reports not found. The chosen tag's link state is
 * fetched from the server, and the Otto-subscribed handlers move the flow on: inactive tags get a
 * GATT connection, and after confirmLinkingTag a challenge is read and sent with setVehicleTag,
 * the returned instructions are written to the tag, and activation is checked. Link state lives in
 * the pending fields, which the scan, GATT, network and worker threads share; every delegate
 * callback is delivered on the main looper, and finishLinkingTag disconnects and resets it all.
 */
package com.talvario.drivewell.model;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.util.Base64;

import com.talvario.drivewell.api.Configuration;
import com.talvario.drivewell.api.TagConstants;
import com.talvario.drivewell.api.TagSummary;
import com.talvario.drivewell.common.Sp;
import com.talvario.drivewell.common.StringUtils;
import com.talvario.drivewell.datamodel.VehicleDb;
import com.talvario.drivewell.datamodel.types.Vehicle;
import com.talvario.drivewell.model.bus.BusProvider;
import com.talvario.drivewell.model.types.AppServerErrorResponse;
import com.talvario.drivewell.model.types.Callback;
import com.talvario.drivewell.model.types.Delay;
import com.talvario.drivewell.model.types.QueuedNetworkCallback;
import com.talvario.drivewell.model.types.ScannedTag;
import com.talvario.drivewell.model.types.ScannedTags;
import com.talvario.drivewell.model.types.SetVehicleTagRequest;
import com.talvario.drivewell.model.types.SetVehicleTagResponse;
import com.talvario.drivewell.model.types.TagsLinkStateRequest;
import com.talvario.drivewell.model.types.TagsLinkStateResponse;
import com.talvario.drivewell.model.types.UpsertVehicleResponse;
import com.talvario.drivewell.model.types.VehicleLocations;
import com.talvario.drivewell.model.types.VehicleTagLinkingError;
import com.talvario.drivewell.model.types.VehicleTagLinkingListener;
import com.talvario.drivewell.model.types.Vehicles;
import com.talvario.drivewell.service.AppConfiguration;
import com.talvario.drivewell.service.CLog;
import com.talvario.drivewell.service.Clock;
import com.talvario.drivewell.service.tag.TagAuthorizer;
import com.talvario.drivewell.service.tag.TagStatusManager;
import com.talvario.drivewell.service.tag.TagSynchronousAccess;
import com.google.gson.reflect.TypeToken;
import com.squareup.otto.Subscribe;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

/**
 * The public linking calls form one sequence per vehicle: beginLinkingTag, then optionally
 * indicateLinkingTag once onTagLinkingConfirm has arrived, then confirmLinkingTag, and
 * finishLinkingTag at the end; the outcome reaches the caller only through the
 * VehicleTagLinkingListener.
 */
public class VehicleTagsManager extends AbstractManager {

    /**
     * When true, log() forwards its messages to CLog.i; direct CLog calls are unaffected.
     */
    public static boolean DEBUG = false;
    private static final String TAG = "VehicleTagsManager";
    private final Context mContext;
    private final Configuration mConfig;
    private final VehicleDb mVehicleDb;
    private BluetoothAdapter mBluetoothAdapter;
    private ScanResponseHandler mScanResponseHandler;
    /**
     * Authentication characteristic found during service discovery and handed to mTagAuthorizer.
     */
    private BluetoothGattCharacteristic mAuthCharacteristic;
    private TagAuthorizer mTagAuthorizer;
    private Thread mBluetoothDutyCycleThread;
    /**
     * Full 16-byte UUIDs that onLeScan tests last; rebuilt on every startTagScan from the generic
     * UUID, the configured company ids and, for one app variant, one extra UUID.
     */
    private List<byte[]> mUuids;
    private ScannedTags mScannedTags;
    /**
     * Target of both the server instruction writes and the indication writes; null until service
     * discovery finishes for an inactive tag.
     */
    private BluetoothGattCharacteristic mTagCommandCharacteristic;

    /**
     * Capabilities taken from the link-state response; they stay null until then and again after
     * finishLinkingTag, which makes indicateLinkingTag return early.
     */
    private Boolean canBeep;
    private Boolean canBlink;
    // HashMap of String = MacAddress, Long = TimeStamp
    private HashMap<String, Long> tagsScanTimedout;

    // リンク処理中のTag、VehicleID、コールバッククラス
    private ScannedTag pendingScannedTag;
    private Long pendingVehicleId;
    private VehicleTagLinkingListener delegate;

    /**
     * MAC the caller asked for, or null to accept the strongest qualifying tag; it is compared
     * case-sensitively with scan addresses, which are lower-cased.
     */
    private String searchMacAddress;
    /**
     * Tag MAC the vehicle had before this link, sent back to the server when activation fails.
     */
    private String prevLinkedMacAddress;
    private boolean isRestoring = false;
    /**
     * True only while the confirm prompt is outstanding; if finishLinkingTag runs while it is set,
     * the pending tag goes on the scan timeout list.
     */
    private boolean readyToScanTimeout = false;

    /**
     * Wall-clock millis at scan start; checkScanFound measures elapsed whole seconds from it.
     */
    private Long scanStartTime;

    private BluetoothGatt bluetoothGatt;
    private TagSynchronousAccess synchronousAccess;
    private ConnectionStateHandler mConnectionStateHandler;

    private final Handler uiHandler = new Handler(Looper.getMainLooper());

    /**
     * Resolves the configuration and vehicle database once, from the application context.
     */
    VehicleTagsManager(Model model) {
        super(model);

        mContext = model.getContext().getApplicationContext();
        mConfig = AppConfiguration.getConfiguration(mContext);
        mVehicleDb = VehicleDb.get(mContext);
        isRestoring = false;

        tagsScanTimedout = new HashMap<>();
    }

    @Override
    void onStop() {
        super.onStop();
    }

    /**
     * load linked vehicles via callback
     */
    public void loadLinkedVehicles() {
        loadLinkedVehicles(null);
    }

    /**
     * Reads vehicles from the local database on a new thread; call may be null, as the no-argument
     * overload passes.
     */
    public void loadLinkedVehicles(Callback<Vehicles> call) {
        checkState();
        Thread t = new Thread(new LoadLinkedVehiclesTask(call));
        t.start();
    }

    /**
     * Runs through the model's scheduler after the given delay; on success, GetVehiclesTask also
     * writes the vehicles to the local database.
     */
    public void pullVehicles(Delay delay, QueuedNetworkCallback<Vehicles> call) {
        checkState();
        GetVehiclesTask task = new GetVehiclesTask(call, mModel);
        mModel.getTaskScheduler().runTask(task, delay, call);
    }

    public void pullVehicleLocations(Delay delay, QueuedNetworkCallback<VehicleLocations> call) {
        checkState();
        GetVehicleLocationsTask task = new GetVehicleLocationsTask(call, mModel);
        mModel.getTaskScheduler().runTask(task, delay, call);
    }

    /**
     * Returns true only when a positive timeout is configured and the tag was recorded. Example:
     * the value "30" at Clock.now() = T stores T + 30000 for that mac. "0", the default, turns the
     * feature off, and negative values are logged and ignored.
     */
    private boolean maybeScanTimeoutNegativeIndicatedTag(String mac) {
        int scanTimeoutSeconds = Integer.parseInt(Sp.get(mContext).getString("tag_activation_negative_indication_timeout_seconds", "0"));
        if (scanTimeoutSeconds == 0) {
            return false;
        } else if (scanTimeoutSeconds > 0) {
            Long unixTimeUtilDone = Clock.now() + scanTimeoutSeconds * 1000;
            CLog.i(TAG, String.format("Scan timingout %s until %d", mac, unixTimeUtilDone));
            tagsScanTimedout.put(mac, unixTimeUtilDone);
            return true;
        } else {
            CLog.e(TAG, String.format("Got a bad value for scan timeout seconds: %d", scanTimeoutSeconds));
            return false;
        }
    }

    /**
     * Expired entries are removed lazily here; a tag stays timed out while now is at or before its
     * stored time.
     */
    private boolean tagIsScanTimedout(String mac) {
        if (tagsScanTimedout.containsKey(mac)) {
            Long unixTimeUntilDone = tagsScanTimedout.get(mac);
            Long now = Clock.now();
            if (now > unixTimeUntilDone) {
                tagsScanTimedout.remove(mac);
                return false;
            } else {
                return true;
            }
        } else {
            return false;
        }
    }

    /**
     * Returns false when no Bluetooth adapter exists, in which case no scan thread starts;
     * otherwise it returns true once the duty thread is running.
     */
    private boolean startTagScan() {

        log(TAG, "startTagScan");

        mUuids = new ArrayList<>();
        mUuids.add(TagConstants.DRIVEWELL_GENERIC_UUID);

        List<Short> companyIds = mConfig.getTagCompanyIds();
        if (companyIds != null) {
            for (Short companyId : companyIds) {
                byte[] uuid = TagConstants.getCompanyUuid(companyId);
                mUuids.add(uuid);
                log(TAG, "startScanning: tag_company_id=" + companyId + " uuid=" + StringUtils.getHex(uuid));
            }
        }
        if (TagConstants.isDiscoveryInsureApp(mContext)) {
            mUuids.add(TagConstants.DI_UUID);
        }

        // These fields are set before the thread starts, because the scan callback and
        // checkScanFound read them.
        mScannedTags = new ScannedTags();
        scanStartTime = System.currentTimeMillis();
        mScanResponseHandler = new ScanResponseHandler();

        mBluetoothAdapter = TagConstants.getAdapter(mContext);
        if (mBluetoothAdapter != null) {
            mBluetoothDutyCycleThread = new Thread(new BluetoothDutyCycleTask());
            mBluetoothDutyCycleThread.start();
        } else {
            return false;
        }

        return true;
    }

    /**
     * Runs more than once per scan, from the duty thread, checkScanFound and finishLinkingTag.
     * Nulling mScannedTags makes any later scan callbacks drop their tags in postScannedTag.
     */
    private void stopTagScan() {
        log(TAG, "stopTagScan");

        if (mBluetoothDutyCycleThread != null) {
            // When the duty thread calls this itself, the interrupt flag ends its loop at the next
            // Thread.interrupted() check.
            mBluetoothDutyCycleThread.interrupt();
        }

        if (mBluetoothAdapter != null) {
            mBluetoothAdapter.stopLeScan(mScanResponseHandler);
        }

        mScanResponseHandler = null;
        mScannedTags = null;
    }

    /**
     * Each sighting is posted on the bus first, even ones dropped below, so listeners also see
     * tags after the scan ends or while they are timed out.
     */
    private void postScannedTag(String mac, boolean isInactiveUuid, BluetoothDevice device, int rssi) {
        ScannedTag scannedTag = new ScannedTag(mac, isInactiveUuid, device, rssi);
        BusProvider.getInstance().post(scannedTag);

        log(TAG, "scannedTag=" + scannedTag);

        if (mScannedTags == null) {
            log(TAG, "Finished scanning after network response, so dropping " + mac);
            return;
        }
        // Negative Indication後、scanTimeoutSeconds以内のTagはListに保存しない
        if (tagIsScanTimedout(scannedTag.mac)) {
            return;
        }

        // Only kept tags reach the list post and the selection check.
        mScannedTags.add(scannedTag);
        BusProvider.getInstance().post(mScannedTags);

        checkScanFound();
    }

    /**
     * Queued through RemoteTaskScheduler with the caller's callback, which the linking flow passes
     * as null.
     */
    public void getTagsLinkState(TagsLinkStateRequest request, QueuedNetworkCallback<TagsLinkStateResponse> call) {
        GetTagsLinkStateTask task = new GetTagsLinkStateTask(request, call, mModel);
        RemoteTaskScheduler.get(mContext).runUniqueTask(task, call);
    }

    /**
     * 車両情報登録・更新
     * @param vehicle
     * **/
    public void upsertVehicle(Vehicle vehicle) {
        // No callback is passed; on success, UpsertVehicleTask writes the returned vehicles to the
        // database.
        UpsertVehicleTask task = new UpsertVehicleTask(vehicle, null, mModel);
        RemoteTaskScheduler.get(mContext).runUniqueTask(task, null);
    }

    // 車両とTagの紐付けをサーバーへ送信する
    protected void setVehicleTag(SetVehicleTagRequest request, QueuedNetworkCallback<SetVehicleTagResponse> call) {
        SetVehicleTagTask task = new SetVehicleTagTask(request, call, mModel);
        RemoteTaskScheduler.get(mContext).runUniqueTask(task, call);
    }

    /**
     * The caller must check both fields first. The mac sent is null when no tag was picked, as in
     * scan failures.
     */
    private void sendLinkingFailNow(@NonNull VehicleTagLinkingError error) {
        if (pendingVehicleId != null && delegate != null) {
            CLog.i(TAG, "Sending onTagLinkingFailed with error " + error.toString());

            if (pendingScannedTag == null) {
                delegate.onTagLinkingFailed(pendingVehicleId, null, error);
            } else {
                delegate.onTagLinkingFailed(pendingVehicleId, pendingScannedTag.mac, error);
            }
        }
    }

    /**
     * Delegate callbacks must run on the main looper. Off it, the failure is posted, and the state
     * is checked again when the runnable runs, because finishLinkingTag may have cleared it in the
     * meantime. Clearing readyToScanTimeout keeps a failed link from putting the tag on the
     * timeout list.
     */
    private void callLinkingFailOnUIThread(@NonNull final VehicleTagLinkingError error) {

        if (pendingVehicleId != null && delegate != null) {
            readyToScanTimeout = false;
            if (Looper.myLooper() == Looper.getMainLooper()) {
                sendLinkingFailNow(error);
            } else {
                uiHandler.post(new Runnable(){
                    public void run() {
                        if (pendingVehicleId != null && delegate != null) {
                            sendLinkingFailNow(error);
                        }
                    }
                });
            }
        }
    }

    /**
     * Marks the confirm prompt as outstanding before notifying, so a finishLinkingTag without
     * confirmLinkingTag counts as rejecting this tag. The posted runnable checks delegate and tag
     * again.
     */
    private void callLinkingConfirmOnUIThread(final boolean supportsBeep, final boolean supportsBlink) {
        if (delegate == null || pendingScannedTag == null) {
            return;
        }
        CLog.i(TAG, String.format("Sending onTagLinkingConfirm for tag %s with beep=%s, blink=%s", pendingScannedTag, String.valueOf(supportsBeep), String.valueOf(supportsBlink)));
        readyToScanTimeout = true;
        if (Looper.myLooper() == Looper.getMainLooper()) {
            delegate.onTagLinkingConfirm(pendingScannedTag.mac, supportsBeep, supportsBlink);
        } else {
            uiHandler.post(new Runnable(){
                public void run() {
                    if (delegate != null && pendingScannedTag != null) {
                        delegate.onTagLinkingConfirm(pendingScannedTag.mac, supportsBeep, supportsBlink);
                    }
                }
            });
        }
    }

    /**
     * Follows the same main-looper rule as the other delegate callbacks; the posted runnable
     * checks all three fields again.
     */
    private void callLinkingCompleteOnUIThread() {
        if (pendingScannedTag == null || pendingVehicleId == null || delegate == null) {
            // pendingScannedTag：スキャン中断、処理時にスキャンしたTagの情報を消したとき
            return;
        }
        CLog.i(TAG, String.format("Sending onTagLinkingComplete for tag %s with vehicle=%s", pendingScannedTag, String.valueOf(pendingVehicleId)));
        if (Looper.myLooper() == Looper.getMainLooper()) {
            delegate.onTagLinkingComplete(pendingVehicleId, pendingScannedTag.mac);
        } else {
            uiHandler.post(new Runnable(){
                public void run() {
                    if (pendingScannedTag != null && pendingVehicleId != null && delegate != null) {
                        delegate.onTagLinkingComplete(pendingVehicleId, pendingScannedTag.mac);
                    }
                }
            });
        }
    }

    /**
     * Bus handler for the lookup that continueTagLinkBeginAfterFoundTag starts. Only the first
     * entry of response.tags is read, so a successful response must hold at least one. canLink
     * decides between storing the capabilities and failing as already linked or unknown.
     */
    @Subscribe
    public void onTagsLinkStateResponse(TagsLinkStateResponse response) {
        if (pendingScannedTag == null) {
            // スキャン中断、処理時にスキャンしたTagの情報を消した場合
            return;
        }
        CLog.i(TAG, "onTagsLinkStateResponse " + response);

        if (!response.isSuccess) {
            failWithNetworkError(response.errorResult);
            return;
        }

        if (response.tags.get(0).canLink) {
            canBlink = response.tags.get(0).supportsBlink;
            canBeep = response.tags.get(0).supportsBeep;
        } else {
            if (response.tags.get(0).isLinked) {
                callLinkingFailOnUIThread(VehicleTagLinkingError.SERVER_ERROR_TAG_ALREADY_LINKED);
            } else {
                callLinkingFailOnUIThread(VehicleTagLinkingError.SERVER_ERROR_UNKNOWN);
            }
            return;
        }

        if (pendingScannedTag.isNewInactiveUUID) {
            // 未アクティブのTagにはGATT接続する
            startConnectionToTag();
        } else {
            // アクティブのTagはそのまま確認へ進む
            callLinkingConfirmOnUIThread(false, false);
        }
    }

    /**
     * Called only for inactive tags. connectGatt with autoConnect true reports through
     * mConnectionStateHandler. synchronousAccess wraps the same gatt, so the handler's read and
     * write callbacks can be forwarded to it.
     */
    private void startConnectionToTag() {
        CLog.i(TAG, "Trying to connect to found tag " + pendingScannedTag.mac);
        // Bluetooth接続を開始、ConnectionStateHandler.onConnectionStateChangeを呼び出し
        mConnectionStateHandler = new ConnectionStateHandler();
        bluetoothGatt = pendingScannedTag.device.connectGatt(null, true, mConnectionStateHandler);
        synchronousAccess = new TagSynchronousAccess(bluetoothGatt);
    }

    /**
     * A null errorResponse means there was no server reply and maps to network unavailable.
     * Otherwise the known errorMessage strings map to link errors, and any other text becomes
     * SERVER_ERROR_UNKNOWN.
     */
    private void failWithNetworkError(AppServerErrorResponse errorResponse) {
        if (pendingScannedTag == null) {
            return;
        }
        if (errorResponse == null) {
            CLog.i(TAG, "Failing with unreachable network");
            callLinkingFailOnUIThread(VehicleTagLinkingError.SERVER_ERROR_NETWORK_CONNECTION_NOT_AVAILABLE);
        } else {
            CLog.i(TAG, "Failing with network error " + errorResponse.toString());
            if (errorResponse.errorMessage.equals("TAG_ALREADY_IN_USE")) {
                callLinkingFailOnUIThread(VehicleTagLinkingError.SERVER_ERROR_TAG_ALREADY_LINKED);
            } else if (errorResponse.errorMessage.equals("UNKNOWN_TAG")) {
                callLinkingFailOnUIThread(VehicleTagLinkingError.SERVER_ERROR_UNKNOWN_TAG);
            } else if (errorResponse.errorMessage.equals("NETWORK_ERROR")) {
                callLinkingFailOnUIThread(VehicleTagLinkingError.SERVER_ERROR_NETWORK_CONNECTION_NOT_AVAILABLE);
            } else {
                callLinkingFailOnUIThread(VehicleTagLinkingError.SERVER_ERROR_UNKNOWN);
            }
        }
    }

    /**
     * Runs from the duty thread after a scan window in which no tag was chosen. Example: with
     * compat mode on and a connected tag summary of hardware major 2 whose mac equals
     * searchMacAddress, that tag becomes pending and its link-state lookup is posted to the main
     * looper; in every other case, failWithTagNotFound reports the failure.
     */
    private synchronized void endScanWithTagNotFound() {
        if (pendingScannedTag != null || pendingVehicleId == null) {
            return;
        }

        // The compatibility lookup runs unless this preference is set to false.
        if (Sp.get(mContext).getBoolean("enable_v2_linking_compatibility_mode", true)) {
            CLog.i(TAG, "Looking for connected V2 tags for compat linking...");
            TagSummary tagSummary = TagStatusManager.get(mContext).getConnectedTagSummary();
            if (tagSummary != null && tagSummary.hardwareVersion.major == 2) {
                String mac = tagSummary.mac;
                // Built with no device and isNewInactiveUUID false, so the flow goes straight to
                // confirm without a GATT connection; this tag never enters mScannedTags, so its
                // RSSI plays no part in selection.
                final ScannedTag fakeScannedTag = new ScannedTag(mac, false, null, -10);

                if (searchMacAddress == null || mac.equals(searchMacAddress)) {
                    CLog.i(TAG, "Found connected V2 for compat linking: " + fakeScannedTag.toString());
                    pendingScannedTag = fakeScannedTag;
                    uiHandler.post(new Runnable() {
                        public void run() {
                            continueTagLinkBeginAfterFoundTag(fakeScannedTag);
                        }
                    });
                    return;
                }
            }
        }
        failWithTagNotFound();
    }

    /**
     * The error tells a general scan apart from a search for one MAC.
     */
    private void failWithTagNotFound() {
        if (pendingVehicleId == null) {
            //  初期化中・スキャン中断した場合
            return;
        }
        if (searchMacAddress == null) {
            callLinkingFailOnUIThread(VehicleTagLinkingError.SCANNING_ERROR_NO_TAGS_FOUND);
        } else {
            callLinkingFailOnUIThread(VehicleTagLinkingError.SCANNING_ERROR_TAG_NOT_FOUND);
        }
    }

    /**
     * Called for each kept sighting. duration is whole seconds since the scan started, and the
     * RSSI floor drops by 5 each second. Example: at 2 s the floor is -65, so a best tag at -60 is
     * chosen and one at -70 waits; at 3 s the floor is -70. Nothing is chosen before 2 s, and
     * after 5 s the scan is only stopped. With a searchMacAddress, only the strongest tag is
     * tested, and by MAC alone.
     */
    private synchronized void checkScanFound() {
        long duration = (System.currentTimeMillis() - scanStartTime)/1000;
        long wouldHaveTo = -55 - duration * 5;
        if (duration > 5) {
            stopTagScan();
        } else  if (duration > 1 && mScannedTags != null){
            ScannedTag scannedTag = mScannedTags.getHighestRssi();
            if ((searchMacAddress == null && scannedTag.rssi >= wouldHaveTo) || scannedTag.mac.equals(searchMacAddress)) {
                stopTagScan();
                // A duty thread still in its sleep is interrupted by stopTagScan and exits through
                // its catch without running the not-found check.
                pendingScannedTag = scannedTag;
                continueTagLinkBeginAfterFoundTag(scannedTag);
            } else {
                CLog.i(TAG, "Rejected top tag with RSSI " + Integer.toString(scannedTag.rssi) + " searching for " + Long.toString(wouldHaveTo));
            }
        }
    }

    /**
     * No callback is passed; the result is handled in onTagsLinkStateResponse.
     */
    private void continueTagLinkBeginAfterFoundTag(ScannedTag scannedTag) {
        getTagsLinkState(new TagsLinkStateRequest(scannedTag.mac), null);
    }

    /**
     * Runs on the worker thread that confirmLinkingTag starts, and reads through mTagAuthorizer.
     * Any exception or a null challenge ends the link with ERROR_READ_FROM_TAG_FAILED.
     */
    private void readChallengeAndSetVehicleTag() {
        if (pendingScannedTag == null) {
            callLinkingFailOnUIThread(VehicleTagLinkingError.ERROR_READ_FROM_TAG_FAILED);
            return;
        }
        CLog.i(TAG, "In readChallengeAndSetVehicleTag...");
        // linking待ちのTagからChallengeを読み込む
        byte[] challenge;
        try {
            challenge = mTagAuthorizer.readTagChallenge();
        } catch (Exception e) {
            e.printStackTrace();
            callLinkingFailOnUIThread(VehicleTagLinkingError.ERROR_READ_FROM_TAG_FAILED);
            return;
        }
        if (challenge == null) {
            log(TAG, "Failed to read challenge");
            callLinkingFailOnUIThread(VehicleTagLinkingError.ERROR_READ_FROM_TAG_FAILED);
            return;
        }
        CLog.i(TAG, "Got challenge from " + pendingScannedTag.mac);
        // Encoded without line breaks; pendingVehicleId and pendingScannedTag are read when the
        // posted runnable runs on the main looper.
        final String b64challenge = Base64.encodeToString(challenge, Base64.NO_WRAP);
        uiHandler.post(new Runnable() {
            public void run() {
                // Challengeの文字列、pendingVehicleIdと新規Tag.macを紐づけてサーバーとの同期をとる
                setVehicleTag(new SetVehicleTagRequest(pendingVehicleId, pendingScannedTag.mac, b64challenge), null);
            }
        });
    }

    /**
     * Runs on its own thread about a second after the instruction writes. The authorize result is
     * only logged; isTagActivated alone decides between completing and restoring the previous tag.
     */
    private void checkAuthorizeComplete() {

        CLog.i(TAG, "in checkAuthorizeComplete...");
        if (mTagAuthorizer.authorizeTag() == TagAuthorizer.AuthorizeResult.SUCCESS) {
            CLog.i(TAG, "Successfully authorized newly linked tag");
        } else {
            CLog.w(TAG, "Failed to authorize newly linked tag");
        }

        if (synchronousAccess.isTagActivated()) {
            CLog.i(TAG, "Tag is successfully activated");
            callLinkingCompleteOnUIThread();
        } else {
            // アクティブ化に失敗した場合は前のTagに戻す
            CLog.i(TAG, "Tag was not successfully activated. Restoring old tag: " + prevLinkedMacAddress);
            restorePrevLinkedTag();
        }
    }

    /**
     * A null prevLinkedMacAddress is still sent as is. isRestoring is set before posting, so the
     * response is routed to the restore branch of onSetVehicleTag.
     */
    private void restorePrevLinkedTag() {
        if (prevLinkedMacAddress == null) {
            CLog.i(TAG, "prevLinkMacAddress is null. Either this tag was not previously linked, or the previous tag has been lost");
        }

        // onSetVehicleTag()で復元の応答として扱う
        isRestoring = true;
        uiHandler.post(new Runnable() {
            public void run() {
                setVehicleTag(new SetVehicleTagRequest(pendingVehicleId, prevLinkedMacAddress, null), null);
            }
        });
    }

    /**
     * Handles both the link request and the restore request, told apart by isRestoring. When the
     * pending state is gone, failWithNetworkError or callLinkingFailOnUIThread returns early, so a
     * late response produces no callback.
     */
    @Subscribe
    public void onSetVehicleTag(SetVehicleTagResponse response) {
        CLog.i(TAG, "Received SetVehicleTag response: " + response.toString());

        if (pendingScannedTag == null || pendingVehicleId == null) {
            failWithNetworkError(response.errorResult);
            return;
        }

        // Every restore response ends the link as failed, whether or not the restore succeeded.
        if (isRestoring) {
            // restorePrevLinkedTag()による復元の応答
            if (response.isSuccess) {
                CLog.i(TAG, "Successfully restored prev tag: " + response.tagMacAddress);
            } else {
                CLog.i(TAG, "Probably failed to restore old tag: " + prevLinkedMacAddress);
            }
            callLinkingFailOnUIThread(VehicleTagLinkingError.ERROR_ACTIVATION_COMMANDS_FAILED);
            return;
        }

        if (!response.isSuccess) {
            failWithNetworkError(response.errorResult);
        } else {
            if (pendingScannedTag.isNewInactiveUUID) {
                // サーバーから受け取ったコマンドをTagへ書き込む
                try {
                    // Instructions are written in response order, each one's "data" Base64-decoded
                    // without wrapping; the first write that fails or throws stops the loop and
                    // fails the link.
                    for (Map<String, String> cmd : response.instructions) {

                        String encoded = cmd.get("data");
                        byte[] unencoded = Base64.decode(encoded, Base64.NO_WRAP);
                        if (!synchronousAccess.write(mTagCommandCharacteristic, unencoded, TagSynchronousAccess.WriteMode.Authenticated)) {
                            callLinkingFailOnUIThread(VehicleTagLinkingError.ERROR_WRITE_TO_TAG_FAILED);
                            return;
                        }
                    }
                } catch (Exception ex) {
                    callLinkingFailOnUIThread(VehicleTagLinkingError.ERROR_WRITE_TO_TAG_FAILED);
                    return;
                }

                // After all writes succeed, the main looper waits this long and then starts
                // checkAuthorizeComplete on a new thread.
                final int authenticationDelay = 1000; // ms
                uiHandler.postDelayed(new Runnable(){
                    public void run() {
                        new Thread(new Runnable() {
                            public void run() {
                                checkAuthorizeComplete();
                            }
                        }).start();
                    }
                }, authenticationDelay);
            } else {
                // Active tags need no writes to the tag, so a successful server link completes at
                // once.
                callLinkingCompleteOnUIThread();
            }
        }
    }

    /**
     * Leaving out macAddress links the strongest qualifying tag nearby.
     */
    public void beginLinkingTag(VehicleTagLinkingListener delegate, Long shortVehicleId) {
        beginLinkingTag(delegate, shortVehicleId, null);
    }

    /**
     * Both arguments are required. A link still in progress is finished first, which stops its
     * scan and closes its GATT connection.
     */
    public void beginLinkingTag(VehicleTagLinkingListener delegate, Long shortVehicleId, String macAddress) {
        synchronized (this) {
            if (delegate == null) {
                throw new IllegalArgumentException("delegate must not be null");
            }
            if (shortVehicleId == null) {
                throw new IllegalArgumentException("shortVehicleId must not be null");
            }
            CLog.i(TAG, "Starting beginLinkingTag for shortVehicleId: " + shortVehicleId);
            if (this.delegate != null) {
                // 前回のリンク処理を終了する
                finishLinkingTag();
            }
            this.delegate = delegate;
            pendingVehicleId = shortVehicleId;
            searchMacAddress = macAddress;
            // The vehicle must exist in the local database; its current tag MAC is kept for the
            // restore path.
            prevLinkedMacAddress = VehicleDb.get(mContext).getVehicle(pendingVehicleId).tagMacAddress;
            readyToScanTimeout = false;
            // Without an adapter no scan runs, and the not-found error is reported at once.
            if (!startTagScan()) {
                failWithTagNotFound();
            }
        }
    }

    /**
     * Arguments come blink first, then beep, the reverse of onTagLinkingConfirm's order. It only
     * acts for inactive tags after GATT setup, because synchronousAccess is created only for them;
     * otherwise it returns without a callback. Asking for an indication the server did not report
     * fails with ERROR_UNSUPPORTED_INDICATION_MODE.
     */
    public void indicateLinkingTag(boolean supportsBlink, boolean supportsBeep) {
        if (delegate == null || synchronousAccess == null || pendingScannedTag == null || canBeep == null || canBlink == null) {
            return;
        }
        CLog.i(TAG, String.format("Received indicateLinkingTag: Requested: {blink=%s, beep=%s} Available: {blink=%s, beep=%s}", String.valueOf(supportsBlink), String.valueOf(supportsBeep), String.valueOf(canBlink), String.valueOf(canBeep)));
        if ((supportsBlink && !canBlink) || (supportsBeep && !canBeep)) {
            callLinkingFailOnUIThread(VehicleTagLinkingError.ERROR_UNSUPPORTED_INDICATION_MODE);
            return;
        }

        // One two-byte buffer is reused. Blink is written before beep, and the first failed write
        // stops and fails the link.
        byte[] bytes = new byte[2];
        if (supportsBlink) {
            bytes[0] = 0x13;
            bytes[1] = 1;
            if (!synchronousAccess.write(mTagCommandCharacteristic, bytes, TagSynchronousAccess.WriteMode.Authenticated)) {
                callLinkingFailOnUIThread(VehicleTagLinkingError.ERROR_WRITE_TO_TAG_FAILED);
                return;
            } else {
                log(TAG, "Sent blink command bytes: " + StringUtils.getHex(bytes));
            }
        }
        if (supportsBeep) {
            bytes[0] = 0x14;
            bytes[1] = 0;
            if (!synchronousAccess.write(mTagCommandCharacteristic, bytes, TagSynchronousAccess.WriteMode.Authenticated)) {
                callLinkingFailOnUIThread(VehicleTagLinkingError.ERROR_WRITE_TO_TAG_FAILED);
                return;
            } else {
                log(TAG, "Sent beep command bytes: " + StringUtils.getHex(bytes));
            }
        }
    }

    /**
     * Does nothing unless a tag was picked. Clearing readyToScanTimeout keeps a later
     * finishLinkingTag from putting this tag on the timeout list. Inactive tags read the challenge
     * on a new thread; active tags send the link request without a challenge, from the main
     * looper.
     */
    public void confirmLinkingTag() {
        synchronized (this) {
            if (delegate != null && pendingScannedTag != null) {
                readyToScanTimeout = false;
                CLog.i(TAG, String.format("Received confirmLinkingTag for tag %s", pendingScannedTag));
                if (pendingScannedTag.isNewInactiveUUID) {
                    log(TAG, "confirmLinkingTag found inactive tag");
                    new Thread(new Runnable() {
                        public void run() {
                            readChallengeAndSetVehicleTag();
                        }
                    }).start();
                } else {
                    log(TAG, "confirmLinkingTag found active tag");
                    uiHandler.post(new Runnable() {
                        public void run() {
                            setVehicleTag(new SetVehicleTagRequest(pendingVehicleId, pendingScannedTag.mac, null), null);
                        }
                    });
                }
            }
        }
    }

    /**
     * Stops the scan, closes any GATT connection and clears every field of link state. The timeout
     * list is updated before pendingScannedTag is cleared, because it needs that tag's mac.
     */
    public void finishLinkingTag() {
        synchronized (this) {
            // Tagとの接続をClose（BluetoothGattインスタンス）
            CLog.i(TAG, String.format("Received finishLinkingTag. Linking state: bluetoothGatt=%s, pendingVehicleId=%s, pendingScannedTag=%s", bluetoothGatt, String.valueOf(pendingVehicleId), pendingScannedTag));

            stopTagScan();
            if (bluetoothGatt != null) {
                bluetoothGatt.disconnect();
                bluetoothGatt.close();
            }
            if (readyToScanTimeout && pendingScannedTag != null) {
                maybeScanTimeoutNegativeIndicatedTag(pendingScannedTag.mac);
            }
            mTagAuthorizer = null;
            mTagCommandCharacteristic = null;
            delegate = null;
            scanStartTime = null;
            mScannedTags = null;
            pendingScannedTag = null;
            pendingVehicleId = null;
            synchronousAccess = null;
            bluetoothGatt = null;
            mConnectionStateHandler = null;
            canBeep = null;
            canBlink = null;
            prevLinkedMacAddress = null;
            isRestoring = false;
            readyToScanTimeout = false;
        }
    }

    private void log(@NonNull String tag, @NonNull String message) {
        if (DEBUG) {
            CLog.i(tag, message);
        }
    }

    /**
     * GATT callbacks for the connection that startConnectionToTag opens; they arrive off the main
     * looper.
     */
    protected class ConnectionStateHandler extends BluetoothGattCallback {

        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            super.onConnectionStateChange(gatt, status, newState);
            // A disconnect is only logged; it does not fail the link.
            if (newState == BluetoothGatt.STATE_CONNECTED) {
                // 接続されたケースに対してservice Discoveryを行う
                log(TAG, "Connected. Discovering services...");
                gatt.discoverServices();
            } else if (newState == BluetoothGatt.STATE_DISCONNECTED) {
                // Tag接続切れ
                CLog.i(TAG, "Received GATT Disconnect for tag: " + gatt.getDevice().getAddress());
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            super.onServicesDiscovered(gatt, status);
            // Looks up the service and both characteristics by fixed UUIDs. A missing service
            // fails the link; missing characteristics are not checked here.
            BluetoothGattService service = gatt.getService(UUID.fromString("333e15dd-3535-4076-9f89-25d62271ad95"));
            if (service == null) {
                //  Tag Serviceがみつからない場合
                CLog.e(TAG, "Can't find tag service");
                callLinkingFailOnUIThread(VehicleTagLinkingError.ERROR_READ_FROM_TAG_FAILED);
                return;
            }
            mTagCommandCharacteristic = service.getCharacteristic(UUID.fromString("EE7D7E1D-BDFC-4C66-8585-08CDD327BD1C"));
            mAuthCharacteristic = service.getCharacteristic(UUID.fromString("9736cbd5-3f0c-476b-8a39-ed0c72885bce"));

            // The authorizer shares synchronousAccess, so its reads go through the same callback
            // forwarding.
            mTagAuthorizer = new TagAuthorizer(mContext, gatt.getDevice().getAddress(), mAuthCharacteristic, synchronousAccess);

            CLog.i(TAG, "Finished service discovery");
            // Reports the capabilities stored from the link-state response, so for inactive tags
            // the confirm prompt appears only after discovery.
            callLinkingConfirmOnUIThread(canBeep, canBlink);
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            // After finishLinkingTag synchronousAccess is null, so late callbacks are not
            // forwarded.
            if (synchronousAccess != null) {
                synchronousAccess.readNotify(characteristic, status);
            }
            super.onCharacteristicRead(gatt, characteristic, status);
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            if (synchronousAccess != null) {
                synchronousAccess.writeNotify(characteristic, status);
            }
            super.onCharacteristicRead(gatt, characteristic, status);
        }
    }

    /**
     * Only logs the outcome; the linking flow reacts through onSetVehicleTag.
     */
    private class SetVehicleTagTask extends AppServerAsyncTask<SetVehicleTagRequest, SetVehicleTagResponse> {
        public static final String TAG = "SetVehicleTagTask";
        final SetVehicleTagRequest mRequest;

        public SetVehicleTagTask(SetVehicleTagRequest request, QueuedNetworkCallback<SetVehicleTagResponse> call, Model model) {
            super(HttpMethod.POST, "/mobile/v3/set_vehicle_tag_v2", request, new TypeToken<SetVehicleTagRequest>(){}.getType(), new TypeToken<SetVehicleTagResponse>(){}.getType(), call, TAG, model);
            mRequest = request;
        }

        @Override
        protected void onPostExecuteCallback(SetVehicleTagResponse result) {
            if (result.isSuccess) {
                CLog.i(TAG, "Tag linking SUCCESS: " + mRequest);
            } else {
                CLog.i(TAG, "Tag linking FAILED: " + mRequest);
            }
        }
    }

    private class UpsertVehicleTask extends AppServerAsyncTask<Vehicle, UpsertVehicleResponse> {
        public static final String TAG = "UpsertVehicleTask";
        final Vehicle mRequest;

        public UpsertVehicleTask(Vehicle request, QueuedNetworkCallback<UpsertVehicleResponse> call, Model model) {
            // shortVehicleId 0 marks a new vehicle and selects the add route; any other value
            // selects the update route.
            super(HttpMethod.POST, (request.shortVehicleId != 0) ? "/mobile/v3/update_vehicle_v2" : "/mobile/v3/add_vehicle_v2", request, new TypeToken<Vehicle>(){}.getType(), new TypeToken<UpsertVehicleResponse>(){}.getType(), call, TAG, model);
            mRequest = request;
        }

        @Override
        protected void onPostExecuteCallback(UpsertVehicleResponse result) {
            if (result.isSuccess) {
                CLog.i(TAG, "Vehicle adding SUCCESS: " + mRequest);
                // On success the returned vehicle list is written to the local database.
                mVehicleDb.setVehicles(result.vehicles);
            } else {
                CLog.i(TAG, "Vehicle adding FAILED: " + mRequest);
            }
        }
    }

    class GetTagsLinkStateTask extends AppServerAsyncTask<TagsLinkStateRequest, TagsLinkStateResponse> {
        public static final String TAG = "GetTagsLinkStateTask";

        public GetTagsLinkStateTask(TagsLinkStateRequest request, QueuedNetworkCallback<TagsLinkStateResponse> call, Model model) {
            super(HttpMethod.POST, "/mobile/v3/get_tags_link_state",
                    request,
                    new TypeToken<TagsLinkStateRequest>(){}.getType(),
                    new TypeToken<TagsLinkStateResponse>(){}.getType(),
                    call, TAG, model);
        }
    }

    class GetVehicleLocationsTask extends AppServerAsyncTask<Void, VehicleLocations> {
        public static final String TAG = "GetVehicleLocationsTask";

        public GetVehicleLocationsTask(QueuedNetworkCallback<VehicleLocations> call, Model model) {
            super(HttpMethod.GET, "/mobile/v3/get_tag_locations", // route name
                    null,   // no request
                    null,   // no request type
                    new TypeToken<VehicleLocations>(){}.getType(),  // response
                    call, TAG, model);
        }
    }

    class GetVehiclesTask extends AppServerAsyncTask<Void, Vehicles> {
        public static final String TAG = "GetVehiclesTask";

        public GetVehiclesTask(QueuedNetworkCallback<Vehicles> call, Model model) {
            super(HttpMethod.GET, "/mobile/v3/get_vehicles_v2",
                    null,
                    null,
                    new TypeToken<Vehicles>(){}.getType(),
                    call, TAG, model);
        }

        @Override
        protected void doInBackgroundEndCallback(Vehicles vehicles) {
            // Writes to the local database only when the response reports success.
            if (vehicles.isSuccess) {
                mVehicleDb.setVehicles(vehicles.vehicles);
            }
        }
    }

    /**
     * Reads the database on the thread that runs it, which loadLinkedVehicles starts, posts the
     * list on the bus, then hands it to callback through postToUiThread.
     */
    class LoadLinkedVehiclesTask implements Runnable  {
        final Callback<Vehicles> callback;

        LoadLinkedVehiclesTask(Callback<Vehicles> callback) {
            this.callback = callback;
        }

        @Override
        public void run() {
            List<Vehicle> dbVehicles = mVehicleDb.getVehicles();

            Vehicles vehicles = new Vehicles(dbVehicles);

            BusProvider.getInstance().post(vehicles);

            postToUiThread(callback, vehicles);
        }
    }

    /**
     * Starts an LE scan, sleeps 5 s, stops the scan, and runs the not-found path if no tag was
     * picked. Because stopTagScan interrupts the thread stored in mBluetoothDutyCycleThread, this
     * thread normally finishes after one window. An interrupt during the sleep exits through the
     * catch without the not-found check.
     */
    private class BluetoothDutyCycleTask implements Runnable {
        @Override
        public void run() {

            // 割り込まれるまで5秒間のスキャンを繰り返す
            Thread.currentThread().setName("BluetoothDutyCycleThread");

            try {
                while (!Thread.interrupted()) {

                    log(TAG, "BluetoothDutyCycleThread on");

                    // startLeScan is given no UUID filter, so every LE advertisement arrives, and
                    // filtering happens in onLeScan.
                    mBluetoothAdapter.startLeScan(mScanResponseHandler);

                    // 5秒間スキャンする
                    Thread.sleep(5000);

                    log(TAG, "BluetoothDutyCycleThread off");

                    mBluetoothAdapter.stopLeScan(mScanResponseHandler);
                    stopTagScan();
                    if (pendingScannedTag == null) {
                        endScanWithTagNotFound();
                    }
                }
            } catch (InterruptedException e) {
                log(TAG, "BluetoothDutyCycleThread " + e.getMessage());
            }
        }
    }

    /**
     * Classifies each advertisement by comparing the 16 bytes that start at offset 9 of scanRecord
     * with the known UUIDs, checking in four stages.
     */
    private class ScanResponseHandler implements BluetoothAdapter.LeScanCallback {
        ScanResponseHandler() {
        }

        @Override
        public synchronized void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {

            boolean isTag = true;

            // 未アクティブ化UUIDと一致するか
            boolean isV2 = true;
            // First stage: all 16 bytes against INACTIVATE_UUID.
            for (int i = 0; i < 16; i++) {
                if (scanRecord[i + 9] != TagConstants.INACTIVATE_UUID[i]) {
                    isV2 = false;
                    break;
                }
            }
            // 汎用UUID（先頭バイト0x34〜0x36）と一致するか
            if (!isV2) {
                isV2 = true;
                // Only bytes 3 through 14 and the leading byte are compared; bytes 1, 2 and 15 may
                // hold anything.
                for(int i = 3; i < 0x0f; i++) {
                    if (scanRecord[i + 9] != TagConstants.DRIVEWELL_GENERIC_UUID[i]) {
                        isV2 = false;
                        break;
                    }
                }
                if (isV2) {
                    if (scanRecord[9] == 0x34 || scanRecord[9] == 0x35 || scanRecord[9] == 0x36 ) {
                    } else {
                        isV2 = false;
                    }
                }
            }

            if (!isV2) {
              // SVR UUID（Active/Parked/Inactive）と一致するか
              for (int i = 0; i < 0x0f; i++) {
                  // Bytes 0 through 14 are checked. Every byte other than index 1 may match any of
                  // the three arrays at that position, so a mix of them still passes.
                  if (i == 1) {
                      // 2バイト目は固定値0xE4
                      if (scanRecord[i + 9] != (byte) 0xE4) {
                          isTag = false;
                          break;
                      }
                  } else {
                      // Compare other ID
                      if (scanRecord[i + 9] != TagConstants.SVR_UUID_ACTIVE[i] &&
                              scanRecord[i + 9] != TagConstants.SVR_UUID_PARKED[i] &&
                              scanRecord[i + 9] != TagConstants.SVR_UUID_INACTIVE[i]) {
                          isTag = false;
                          break;
                      }
                  }
              }

                // Last stage: a full 16-byte match against any entry of mUuids.
                if (!isTag) {
                  // スキャン対象のUUIDと一致するか
                  boolean found = false;
                  for(byte[] uuid : mUuids) {
                      for (int i = 0; i < 0x10; i++) {
                          if (scanRecord[i + 9] != uuid[i]) {
                              found = false;
                              break;
                          } else {
                              found = true;
                          }
                      }
                      if (found) {
                          break;
                      }
                  }
                  isTag = found;
                }
            }

            // isTag stays true when isV2 matched, so a match in any of the four stages reports the
            // device.
            if (isTag || isV2) {
                // Lower-cased with a fixed locale, so the same device always gives the same key
                // for the timeout map and for MAC comparisons.
                String mac = device.getAddress().toLowerCase(Locale.US);
                log(TAG, "Scan sees DriveWell Tag at MAC " + mac);
                // Offset 24 is the last byte of the compared window, and this byte alone decides
                // whether the tag later takes the GATT path.
                boolean isNewInactiveUUID = (scanRecord[24] == (byte)0x96);
                postScannedTag(mac, isNewInactiveUUID, device, rssi);
            }
        }
    }
}
