/*
 * Wraps the vehicle and tag app-server endpoints as scheduled async tasks, and runs a Bluetooth LE
 * scan for tags. Each request method builds a task and hands it to the model's task scheduler; a
 * successful set-tag or add/update-vehicle call then starts a sync. startTagScan builds the list
 * of accepted UUIDs and creates the scanned-tag list and handler, then starts a thread that
 * switches LE scanning on for 14 s and off for 1 s. Matching advertisements go through
 * postScannedTag, which either posts one tag or fetches its link state and posts the growing list
 * to the event bus. stopTagScan uses the thread, adapter and handler that startTagScan set, and
 * clears the list that marks scanning as active.
 */
package com.talvario.drivewell.model;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.support.annotation.NonNull;

import com.talvario.drivewell.api.TagConstants;
import com.talvario.drivewell.common.StringUtils;
import com.talvario.drivewell.datamodel.VehicleDb;
import com.talvario.drivewell.datamodel.sync.SyncCallback;
import com.talvario.drivewell.datamodel.sync.Syncher;
import com.talvario.drivewell.datamodel.types.Vehicle;
import com.talvario.drivewell.model.bus.BusProvider;
import com.talvario.drivewell.model.types.NetworkCallback;
import com.talvario.drivewell.model.types.QueuedNetworkCallback;
import com.talvario.drivewell.model.types.ScannedTagV1;
import com.talvario.drivewell.model.types.ScannedTagsV1;
import com.talvario.drivewell.model.types.SetVehicleTagV1Request;
import com.talvario.drivewell.model.types.SetVehicleTagV1Response;
import com.talvario.drivewell.model.types.TagsLinkStateRequest;
import com.talvario.drivewell.model.types.TagsLinkStateResponse;
import com.talvario.drivewell.model.types.UpsertVehicleV1Request;
import com.talvario.drivewell.model.types.UpsertVehicleV1Response;
import com.talvario.drivewell.service.CLog;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * This class handles calls to the vehicle and tag endpoints.
 *
 */
public class VehicleTagsManagerV1 extends AbstractManager {
    private static final String TAG = "VehicleTagsManagerV1";
    /**
     * Only log() reads this flag; the direct CLog calls elsewhere in the class always log.
     */
    public static boolean DEBUG = false;

    /**
     * The model is passed to AbstractManager, whose mModel and getModel() are used by the tasks
     * and the scan code.
     */
    VehicleTagsManagerV1(Model model) {
        super(model);
    }

    @Deprecated
    public void setVehicleTag(SetVehicleTagV1Request setVehicleTagRequest, QueuedNetworkCallback<SetVehicleTagV1Response> callback) {
        // Only setVehicleTag calls checkState(); getTagsLinkState and upsertVehicle build their
        // tasks without it.
        checkState();
        SetVehicleTagTask task = new SetVehicleTagTask(setVehicleTagRequest, callback, mModel);
        mModel.getTaskScheduler().runUniqueTask(task, callback);
    }

    /**
     * Async task which performs the call to /mobile/v3/set_vehicle_tag.
     */
    class SetVehicleTagTask extends AppServerAsyncTask<SetVehicleTagV1Request, SetVehicleTagV1Response> {
        /**
         * This shadows the outer TAG, so this task's log lines appear under its own name.
         */
        public static final String TAG = "SetVehicleTagTask";
        final SetVehicleTagV1Request mRequest;

        public SetVehicleTagTask(SetVehicleTagV1Request request, QueuedNetworkCallback<SetVehicleTagV1Response> cb, Model model) {
            // The anonymous TypeToken subclasses keep the generic request and response types,
            // which the base task is given for serialising and parsing.
            super(HttpMethod.POST, "/mobile/v3/set_vehicle_tag", request, new TypeToken<SetVehicleTagV1Request>() {
            }.getType(), new TypeToken<SetVehicleTagV1Response>() {
            }.getType(), cb, TAG, model);
            mRequest = request;
        }

        @Override
        protected void doInBackgroundEndCallback(SetVehicleTagV1Response baseResponse) {
            // On success the request is logged and a full sync starts, and the sync's result is
            // only logged. On failure the request is logged and nothing is retried.
            if (baseResponse.isSuccess) {
                CLog.i(TAG, "SUCCESS: " + mRequest);
                // trigger a sync
                Syncher.get(mModel.getContext()).sync(new SyncCallback() {
                    @Override
                    public void finished(boolean needsReschedule) {
                        CLog.i(TAG, "sync finished needsReschedule=" + needsReschedule);
                    }
                });
            } else {
                CLog.i(TAG, "FAILED: " + mRequest);
            }
        }
    }

    @Deprecated
    public void getTagsLinkState(TagsLinkStateRequest tagsLinkStateRequest, QueuedNetworkCallback<TagsLinkStateResponse> callback) {
        // postScannedTag reaches this method once for each new mac it sees while a scan fetches
        // link state.
        GetTagsLinkStateTask task = new GetTagsLinkStateTask(tagsLinkStateRequest, callback, mModel);
        mModel.getTaskScheduler().runUniqueTask(task, callback);
    }

    /**
     * Async task which performs the call to /mobile/v3/get_tags_link_state.
     */
    class GetTagsLinkStateTask extends AppServerAsyncTask<TagsLinkStateRequest, TagsLinkStateResponse> {
        public static final String TAG = "GetTagsLinkStateTask";

        public GetTagsLinkStateTask(TagsLinkStateRequest request, QueuedNetworkCallback<TagsLinkStateResponse> cb, Model model) {
            super(HttpMethod.POST, "/mobile/v3/get_tags_link_state", request, new TypeToken<TagsLinkStateRequest>() {
            }.getType(), new TypeToken<TagsLinkStateResponse>() {
            }.getType(), cb, TAG, model);
        }
    }

    @Deprecated
    public void upsertVehicle(boolean isUpdate, UpsertVehicleV1Request upsertVehicleRequest, QueuedNetworkCallback<UpsertVehicleV1Response> callback) {
        UpsertVehicleTask task = new UpsertVehicleTask(isUpdate, upsertVehicleRequest, callback, mModel);
        mModel.getTaskScheduler().runUniqueTask(task, callback);
    }

    /**
     * Async task which performs the call to /mobile/v3/add_vehicle or /mobile/v3/update_vehicle.
     */
    class UpsertVehicleTask extends AppServerAsyncTask<UpsertVehicleV1Request, UpsertVehicleV1Response> {
        public static final String TAG = "UpsertVehicleTask";
        final UpsertVehicleV1Request mRequest;

        public UpsertVehicleTask(boolean isUpdate, UpsertVehicleV1Request request, QueuedNetworkCallback<UpsertVehicleV1Response> cb, Model model) {
            // isUpdate picks the endpoint: true posts to update_vehicle and false to add_vehicle.
            // The request and response types are the same either way.
            super(HttpMethod.POST, isUpdate ? "/mobile/v3/update_vehicle" : "/mobile/v3/add_vehicle", request, new TypeToken<UpsertVehicleV1Request>() {
            }.getType(), new TypeToken<UpsertVehicleV1Response>() {
            }.getType(), cb, TAG, model);
            mRequest = request;
        }

        @Override
        protected void onPostExecuteCallback(UpsertVehicleV1Response baseResponse) {
            if (baseResponse.isSuccess) {
                CLog.i(TAG, "SUCCESS: " + mRequest);
                // trigger a sync
                Syncher.get(mModel.getContext()).sync(new SyncCallback() {
                    @Override
                    public void finished(boolean needsReschedule) {
                        CLog.i(TAG, "sync finished needsReschedule=" + needsReschedule);
                    }
                });
            } else {
                CLog.i(TAG, "FAILED: " + mRequest);
            }
        }
    }

    /**
     * Both postScannedTag and its network callback read this field, so once stopTagScan sets it to
     * null, later responses are dropped.
     */
    private ScannedTagsV1 mScannedTags;   // also serves as a state variable, where null == not scanning
    /**
     * A new handler is made on each start. The duty-cycle thread reads this field once when it
     * begins running and keeps that reference.
     */
    private ScanResponseHandler mScanResponseHandler;
    private BluetoothAdapter mBluetoothAdapter;
    private Thread mBluetoothDutyCycleThread;
    /**
     * The handler compares the first 16 bytes of every entry, so each UUID must be at least 16
     * bytes long.
     */
    private List<byte[]> mUuids;

    @Deprecated
    public boolean startTagScan(boolean fetchLinkState) {
        CLog.i(TAG, "startTagScan");
        // The list is rebuilt on every start. The generic UUID comes first, then one UUID per
        // configured company id, then DI_UUID if isDiscoveryInsureApp returns true.
        mUuids = new ArrayList<>();
        mUuids.add(TagConstants.DRIVEWELL_GENERIC_UUID);
        {
            List<Short> ids = getModel().getConfiguration().getTagCompanyIds();
            // A null company id list leaves only the generic UUID, plus DI_UUID if that check
            // applies.
            if (ids!=null) {
                for (Short id : ids) {
                    byte [] uuid = TagConstants.getCompanyUuid(id);
                    mUuids.add(uuid);
                    CLog.i(TAG, "startScanning: tag_company_id=" + id + " uuid=" + StringUtils.getHex(uuid));
                }
            }
        }
        if (TagConstants.isDiscoveryInsureApp(getModel().getContext())) {
            mUuids.add(TagConstants.DI_UUID);
        }

        // These two are assigned before the adapter check, so they are already set when false is
        // returned below.
        mScannedTags = new ScannedTagsV1();
        mScanResponseHandler = new ScanResponseHandler(fetchLinkState);
        mBluetoothAdapter = TagConstants.getAdapter(getModel().getContext());
        // With no adapter, no thread starts and no scanning happens.
        if (mBluetoothAdapter == null) {
            return false;
        }

        // The thread reads mScanResponseHandler when it runs, so the handler has to be assigned
        // before this start.
        mBluetoothDutyCycleThread = new Thread(new BluetoothDutyCycleTask());
        mBluetoothDutyCycleThread.start();

        // A tag that is already connected is taken straight from ServiceManager.
        String mac = mModel.getServiceManager().getConnectedTagMacAddress();
        // The connected tag is posted as activated without any scan record being checked.
        if (mac != null) {
            CLog.i(TAG, "posting connected tag " + mac);
            postScannedTag(mac, true, fetchLinkState);
        }

        return true;
    }

    @Deprecated
    public void stopTagScan() {
        CLog.i(TAG, "stopTagScan");
        // The interrupted thread stops the scan in its catch block. The stop here also ends
        // scanning if the thread has not yet left its sleep. Clearing mScannedTags afterwards
        // makes pending link-state responses drop their tag.
        mBluetoothDutyCycleThread.interrupt();
        mBluetoothAdapter.stopLeScan(mScanResponseHandler);
        mScanResponseHandler = null;
        mScannedTags = null;
    }

    /**
     * Takes a mac, determines the link state if required, and posts to the event bus.
     */
    void postScannedTag(final String mac, final boolean isActivated, boolean fetchLinkState) {
        // Without a link-state fetch, a single ScannedTagV1 is posted with no link state, nickname
        // or registration, and nothing is deduplicated. Subscribers get a ScannedTagV1 here but a
        // ScannedTagsV1 in the other path.
        if (!fetchLinkState) {
            ScannedTagV1 scannedTag = new ScannedTagV1(mac, isActivated, null, null, null);
            BusProvider.getInstance().post(scannedTag);
            return;
        }

        // avoid sending multiple network calls for the same tag
        ScannedTagsV1 scannedTags = mScannedTags;
        if (scannedTags == null) {
            log("Finished scanning, so dropping " + mac);
            return;
        }
        // A tag is added only after a successful response, so a mac seen again while its request
        // is still pending passes this check again.
        if (scannedTags.contains(mac)) {
            log("Scanned tag list already contains " + mac);
            return;
        }

        TagsLinkStateRequest request = new TagsLinkStateRequest(mac);
        getTagsLinkState(request, new NetworkCallback<TagsLinkStateResponse>() {
            @Override
            public void post(TagsLinkStateResponse baseResponse) {
                // After a failure the mac is not added, so its next advertisement asks again.
                if (baseResponse.isSuccess) {
                    Vehicle vehicle = VehicleDb.get(mModel.getContext()).getVehicle(mac);
                    // Only the first tag in the response is read, because the request carries one
                    // mac. Nickname and registration come from the local VehicleDb entry for that
                    // mac, if there is one.
                    ScannedTagV1 scannedTag = new ScannedTagV1(mac,
                            isActivated,
                            baseResponse.tags.get(0).isLinked,
                            vehicle != null ? vehicle.nickname : null,
                            vehicle != null ? vehicle.registration : null);
                    log("scannedTag=" + scannedTag);

                    // The field is read again here rather than the earlier copy, because
                    // stopTagScan may have run while the call was in flight.
                    if (mScannedTags == null) {
                        log("Finished scanning after network response, so dropping " + mac);
                        return;
                    }
                    mScannedTags.add(scannedTag);
                    // The whole list built so far is posted each time, not just the new tag.
                    BusProvider.getInstance().post(mScannedTags);
                } else {
                    CLog.w(TAG, "getTagsLinkState failed " + baseResponse);
                }
            }
        });
    }

    class ScanResponseHandler implements BluetoothAdapter.LeScanCallback {
        /**
         * This set only limits the "did not match" log to once per mac; non-matching devices are
         * still ignored on every advertisement. Each scan gets a new handler, so the set starts
         * empty.
         */
        final Set<String> rejectedMacs = new HashSet<>();
        final boolean mFetchLinkState;

        ScanResponseHandler(boolean fetchLinkState) {
            mFetchLinkState = fetchLinkState;
        }

        @Override
        public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
            // Lower-casing with a fixed locale gives each device the same key in rejectedMacs and
            // in the scanned list.
            String mac = device.getAddress().toLowerCase(Locale.US);
            // the 16-byte service UUID starts at offset 9 of the scan record
            boolean isLinkMeScan = true;
            // The record is read from index 9 to 24, so it must be at least 25 bytes long.
            for (int i = 0; i < 16; i++) {
                if (scanRecord[i+9]!=TagConstants.LINKME_UUID[i]) {
                    isLinkMeScan = false;
                    break;
                }
            }

            boolean matchedUuid = false;
            // A LINKME match skips the configured list, and either kind of match accepts the
            // device.
            if (!isLinkMeScan) {
                for(byte[] uuid: mUuids) {
                    boolean match = true;
                    for (int i = 0; i < 16; i++) {
                        // match is reassigned for each byte, and the loop breaks at the first
                        // difference, so only a full 16-byte match leaves it true.
                        match = scanRecord[i + 9] == uuid[i];
                        if (!match) {
                            break;
                        }
                    }
                    if (match) {
                        matchedUuid = true;
                        break;
                    }
                }
            }

            if(!matchedUuid && !isLinkMeScan) {
                if (!rejectedMacs.contains(mac)) {
                    log(mac + " did not match");
                    rejectedMacs.add(mac);
                }
                return;
            }

            // byte 24 carries the activation flag
            boolean isActivated = (scanRecord[24] == -107) ? true : false;
            log("Spotted tag " + mac + " with activation state " + isActivated);
            postScannedTag(mac, isActivated, mFetchLinkState);
        }
    }

    class BluetoothDutyCycleTask implements Runnable {

        @Override
        public void run() {
            Thread.currentThread().setName("BluetoothDutyCycleThread");
            // The handler is captured once so that every start and stop call in this thread uses
            // the same object.
            final ScanResponseHandler handler = mScanResponseHandler;
            try {
                // Thread.interrupted() clears the flag. Each pass scans for 14 s and pauses for 1
                // s, a 15 s cycle.
                while (!Thread.interrupted()) {
                    log("BluetoothDutyCycleThread on");
                    mBluetoothAdapter.startLeScan(handler);
                    // An interrupt during either sleep throws here and lands in the catch block,
                    // which stops the scan.
                    Thread.sleep(14000);
                    log("BluetoothDutyCycleThread off");
                    mBluetoothAdapter.stopLeScan(handler);
                    Thread.sleep(1000);
                }
            } catch (InterruptedException e) {
                // interrupted by stopTagScan
                mBluetoothAdapter.stopLeScan(handler);
            }
        }
    }

    /**
     * The message string is built even when DEBUG is false, because callers concatenate it before
     * this check.
     */
    private void log(@NonNull String message) {
        if (DEBUG) {
            CLog.i(TAG, message);
        }
    }
}
