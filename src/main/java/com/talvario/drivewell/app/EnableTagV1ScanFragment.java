/*
 * Lists nearby vehicle tags found by a Bluetooth scan and lets the user link one to the vehicle
 * described by the nickname, VIN and registration passed in the arguments. Scanning runs from
 * onResume to onPause, and each ScannedTagsV1 event replaces the list's contents through
 * ScannedTagAdapter. A tap on a tag goes straight on to EnableTagV1InstallFragment when the tag
 * already carries link details. Otherwise it starts an upsert, and the UpsertVehicleV1Response
 * that comes back later shows a success or error dialog. The @Subscribe methods receive Otto bus
 * events, including Bluetooth state changes that refresh the warning view.
 */
package com.talvario.drivewell.app;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.talvario.drivewell.R;
import com.talvario.drivewell.model.types.BluetoothStateChange;
import com.talvario.drivewell.model.types.ScannedTagV1;
import com.talvario.drivewell.model.types.ScannedTagsV1;
import com.talvario.drivewell.model.types.TagsLinkStateResponse;
import com.talvario.drivewell.model.types.UpsertVehicleV1Request;
import com.talvario.drivewell.model.types.UpsertVehicleV1Response;
import com.talvario.drivewell.model.util.ErrorCodeToErrorMessage;
import com.talvario.drivewell.service.CLog;
import com.talvario.drivewell.widgets.BluetoothWarningTextView;
import com.squareup.otto.Subscribe;

public class EnableTagV1ScanFragment extends DwFragment implements AdapterView.OnItemClickListener {

    /**
     * Argument keys: newInstance writes them and onActivityCreated and onItemClick read them back,
     * so both sides must use these same constants.
     */
    static final String ARG_IS_NAVIGATION_DISABLED = "is_navigation_disabled";
    static final String ARG_NICKNAME = "nickname";
    static final String ARG_VIN = "vin";
    static final String ARG_REGISTRATION = "registration";

    public static String TAG = "EnableTagV1ScanFragment";

    ListView mListView;
    ScannedTagAdapter mAdapter;
    boolean mIsNavigationDisabled;
    BluetoothWarningTextView mBtWarningTextView;

    /**
     * All four values go into the arguments Bundle rather than into fields, so they are still
     * there when the system recreates the fragment from its arguments.
     */
    public static EnableTagV1ScanFragment newInstance(boolean isNavigationDisabled,
                                               String nickname,
                                               String vin,
                                               String registration) {
        EnableTagV1ScanFragment f = new EnableTagV1ScanFragment();
        CLog.v(TAG, "EnableTagScanFragment newInstance");
        Bundle args = new Bundle();
        args.putString(ARG_NICKNAME, nickname);
        args.putString(ARG_VIN, vin);
        args.putString(ARG_REGISTRATION, registration);
        args.putBoolean(ARG_IS_NAVIGATION_DISABLED, isNavigationDisabled);
        f.setArguments(args);
        return f;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Stores the layout and title resource ids in fields inherited from DwFragment instead of
        // inflating a view here.
        mLayoutResId = R.layout.fragment_enable_tag_v1_scan;
        mTitleResId = R.string.menu_enable_tag;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        mIsNavigationDisabled = getArguments().getBoolean(ARG_IS_NAVIGATION_DISABLED);
        // mFragmentView is read here, so this setup depends on the fragment's view already
        // existing when onActivityCreated runs.
        mBtWarningTextView = (BluetoothWarningTextView)mFragmentView.findViewById(R.id.enableTagBluetoothWarning);

        mAdapter = new ScannedTagAdapter(mActivity);
        mListView = (ListView)mFragmentView.findViewById(R.id.enableTagsList);
        mListView.setAdapter(mAdapter);
        // The fragment itself handles taps, which routes them to onItemClick with the tapped row's
        // position.
        mListView.setOnItemClickListener(this);

    }

    @Subscribe
    public void onBluetoothStateChanged(BluetoothStateChange msg) {
        CLog.v(TAG, "onBluetoothStateChanged " + msg);
        // Re-evaluates the warning on every Bluetooth state event, so the hint appears or
        // disappears while the screen is open.
        mBtWarningTextView.refresh();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Scanning starts on every resume and stops in onPause, so it runs only while this screen
        // is in the foreground; results come back as ScannedTagsV1 events.
        mModel.getVehicleTagsManagerV1().startTagScan(true);

        // Refreshes on resume as well as on state events, so the warning matches the current
        // Bluetooth state when the screen reappears.
        mBtWarningTextView.refresh();
    }

    @Override
    public void onPause() {
        super.onPause();

        mModel.getVehicleTagsManagerV1().stopTagScan();
    }

    @Subscribe
    public void onScannedTagsChanged(ScannedTagsV1 msg) {
        CLog.v(TAG, "onScannedTagsChanged " + msg);
        // Each event is treated as a full snapshot: the adapter is cleared first, so a null or
        // empty tag list leaves the list blank instead of keeping stale rows.
        mAdapter.clear();
        if (msg.tags != null && msg.tags.size() > 0) {
            mAdapter.addAll(msg.tags);
        }
        mAdapter.notifyDataSetChanged();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The tag's isLinked flag and whether it has a nickname or registration decide among the
        // three outcomes below.
        ScannedTagV1 tag = mAdapter.getItem(position);
        CLog.d(TAG, "user clicked " + tag);

        final String nickname = getArguments().getString(ARG_NICKNAME);
        final String registration = getArguments().getString(ARG_REGISTRATION);
        final String vin = getArguments().getString(ARG_VIN);

        // If the tag is already enabled, don't try to relink

        if (tag.isLinked) {
            // Having either a nickname or a registration counts as a usable link, and the install
            // step is then reached exactly as after a successful upsert.
            if (tag.nickname != null || tag.registration != null) {
                CLog.i(TAG, "User selected already-linked tag " + tag.mac);
                linkOkContinue(); // go act like a real link op just happened, on to next step
            } else { // linked but for some reason we don't have a nickname or registration
                // The user stays on this list and can pick another tag.
                mActivity.showDialog(R.string.tagLinkFailedTitle,
                        R.string.tagLinkFailedBody,
                        false);
            }
        }
        else {
            // add new link for this unlinked device
            mModel.getVehicleTagsManagerV1().upsertVehicle(false,
                    new UpsertVehicleV1Request(tag.mac, nickname, vin, registration),
                    null); // turning on a tag, start an upsert
        }
    }

    void linkOkContinue() {
        // Moves on to the install step, passing only the navigation flag; the nickname, VIN and
        // registration are not forwarded.
        mActivity.showFragment(EnableTagV1InstallFragment.TAG,
                EnableTagV1InstallFragment.newInstance(mIsNavigationDisabled));
    }

    @Subscribe
    public void onUpsertVehicle(UpsertVehicleV1Response resp) {
        CLog.v(TAG, "onAddVehicle " + resp);

        // This is the answer to the upsertVehicle call made in onItemClick, and both success and
        // failure end in a dialog.
        if (resp.isSuccess) {
            AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);

            builder.setTitle(R.string.tagLinkSuccessTitle)
                    .setMessage(R.string.tagLinkSuccessBody)
                    .setPositiveButton(R.string.enableTagScanSuccessButton, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            // Continuing only from the button keeps the success message on screen
                            // until the user acknowledges it.
                            linkOkContinue();
                        }
                    });
            AlertDialog alert = builder.create();
            // Touches outside the dialog do not dismiss it, which leaves the positive button as
            // the way onward.
            alert.setCanceledOnTouchOutside(false);
            alert.show();
        }
        else {
            // Something went wrong, so notify the user
            new ErrorCodeToErrorMessage<>(TAG).showErrorInDialog(mActivity,
                    resp,
                    R.array.appserver_error_code_strings,
                    R.string.ok,
                    R.string.tagLinkFailedTitle,
                    R.string.network_error_body);
        }
    }

    @Subscribe
    public void onTagsLinkStateResponse(TagsLinkStateResponse msg) {
        CLog.v(TAG, "onTagsLinkStateResponse " + msg);
        // Only failures are surfaced here; a successful link-state response needs no action on
        // this screen.
        if (!msg.isSuccess) {
            mActivity.showDialog(R.string.network_error_title, R.string.network_error_body, false);
        }
    }

    /**
     * Caches the row's TextView in the row view's tag, so recycled rows skip findViewById.
     */
    static class ViewHolder {
        TextView mac;
    }

    /**
     * Non-static inner adapter over the current scan snapshot; rows are built from
     * enable_tag_scan_item.
     */
    class ScannedTagAdapter extends ArrayAdapter<ScannedTagV1> {
        final LayoutInflater mInflater;
        final Context mContext;

        public ScannedTagAdapter(Context context) {
            super(context, R.layout.enable_tag_scan_item);
            mInflater = LayoutInflater.from(context);
            mContext = context;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;

            // A null convertView means there is no row to recycle, so one is inflated and given a
            // new holder; otherwise the holder stored earlier is reused.
            if (convertView == null) {
                convertView = mInflater.inflate(R.layout.enable_tag_scan_item, null);

                holder = new ViewHolder();
                holder.mac = (TextView)convertView.findViewById(R.id.tagMac);
                convertView.setTag(holder);
            }
            else {
                holder = (ViewHolder)convertView.getTag();
            }

            ScannedTagV1 tag = getItem(position);
            // The row text starts with the formatted tag id and then gets one of three suffixes
            // depending on link state.
            String s = String.format(mContext.getString(R.string.tagVehicleTagId), tag.mac);

            if (!tag.isLinked) {
                s += mContext.getString(R.string.tagVehicleTagIsUnlinked);
            }
            else if (tag.nickname == null && tag.registration == null) { // if we're linked, we should have at least one
                s += mContext.getString(R.string.tagVehicleTagIsLinked);
            }
            else { // we're linked, show what's known
                // Example: nickname "Car" and registration "AB|12" give " - Car AB12". Every "|"
                // is stripped from the registration, and a nickname alone leaves a trailing space.
                s += " - ";
                if (tag.nickname != null) s += tag.nickname + " ";
                if (tag.registration != null) s += tag.registration.replace("|", "");
            }

            holder.mac.setText(s);

            return convertView;
        }
    }

}
