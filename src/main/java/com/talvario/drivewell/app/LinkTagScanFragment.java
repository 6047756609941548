/*
 * Drives the scan step of linking a tag to a vehicle. The vehicle id given to newInstance is kept
 * in the fragment arguments, a linking session with the vehicle tags manager is begun on every
 * resume, and it is finished on every pause. The manager reports back through the three listener
 * callbacks. A detected tag raises a dialog whose buttons either confirm the link or restart
 * scanning. A failure finishes the session and picks a dialog by error kind, and completion
 * finishes it and opens the success screen.
 */
package com.talvario.drivewell.app;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.webkit.WebView;

import com.talvario.drivewell.R;
import com.talvario.drivewell.model.types.MarketingMaterial;
import com.talvario.drivewell.model.types.VehicleTagLinkingError;
import com.talvario.drivewell.model.types.VehicleTagLinkingListener;
import com.talvario.drivewell.service.CLog;

public class LinkTagScanFragment extends DwFragment implements VehicleTagLinkingListener {

    /**
     * Bundle key under which newInstance stores the vehicle id and getVehicleId reads it back.
     */
    static final String ARG_VEHICLE_ID = "vehicle_id";

    public static String TAG = "LinkTagScanFragment";

    /**
     * Puts the id in the arguments bundle rather than a field, so it survives the platform
     * recreating the fragment; getVehicleId depends on these arguments having been set here.
     */
    public static LinkTagScanFragment newInstance(long vehicleId) {
        LinkTagScanFragment fragment = new LinkTagScanFragment();
        Bundle args = new Bundle();
        args.putLong(ARG_VEHICLE_ID, vehicleId);
        fragment.setArguments(args);
        CLog.v(TAG, "LinkTagScanFragment newInstance");
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        mLayoutResId = R.layout.fragment_link_tag_scan;
        mTitleResId = R.string.menu_link_tag;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs on every resume, not once at creation, so coming back after onPause starts a fresh
        // session for the same vehicle; passing this registers the fragment for the confirm,
        // failure and completion callbacks.
        mModel.getVehicleTagsManager().beginLinkingTag(this, getVehicleId());
    }

    @Override
    public void onPause() {
        super.onPause();
        // Pairs with the begin in onResume, so a session is never left open while the screen is in
        // the background.
        mModel.getVehicleTagsManager().finishLinkingTag();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Looked up through the activity rather than the fragment view; when the resolved material
        // or its url is null nothing is loaded and only an error is logged.
        WebView gifView = (WebView)mActivity.findViewById(R.id.tag_button_press);
        MarketingMaterial material = mMarketing.resolve("TAG_ACTIVATION_GIF_LINK");
        if (material != null && material.url != null) {
            gifView.loadUrl(material.url);
        }else{
            CLog.e(TAG, "Missing TAG_ACTIVATION_GIF_LINK");
        }
    }

    /**
     * getArguments() is null for a fragment not built through newInstance, so this read relies on
     * that factory.
     */
    private long getVehicleId() {
        return getArguments().getLong(ARG_VEHICLE_ID);
    }


    /**
     * Finishes the current session before beginning another for the same vehicle, so the rejected
     * tag's session is closed first.
     */
    void restartScanning() {
        mModel.getVehicleTagsManager().finishLinkingTag();
        mModel.getVehicleTagsManager().beginLinkingTag(this, getVehicleId());
    }

    @Override
    public void onTagLinkingConfirm(String tagAddress, boolean tagReading, boolean tagIndication) {
        CLog.d(TAG, "onTagLinkingConfirm");

        DialogInterface.OnClickListener linkingListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                // One listener serves both buttons. Positive confirms the pending link and
                // negative discards it by restarting scanning; any other button code is ignored.
                switch(i) {
                    case DialogInterface.BUTTON_POSITIVE:
                        mModel.getVehicleTagsManager().confirmLinkingTag();
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                        restartScanning();
                        break;
                }
            }
        };

        // show dialog
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setTitle(R.string.tagLinkDetectTitle);
        boolean blinkingRequired = tagReading || tagIndication;
        if (blinkingRequired) {
            // indicateLinkingTag takes tagIndication first and tagReading second, the reverse of
            // this callback's parameter order.
            mModel.getVehicleTagsManager().indicateLinkingTag(tagIndication, tagReading);
            builder.setMessage(String.format(getString(R.string.tagLinkBlink), tagAddress));
            builder.setPositiveButton(R.string.tagLinkBlinkConfirmButton, linkingListener);
            builder.setNegativeButton(R.string.tagLinkBlinkNegative, linkingListener);
        } else {
            builder.setMessage(String.format(getString(R.string.tagLinkConfirmRequest), tagAddress));
            builder.setPositiveButton(R.string.tagLinkConfirm, linkingListener);
            builder.setNegativeButton(R.string.tagLinkNotMine, linkingListener);
        }
        // Not cancelable, so the dialog can only close through a button, which always either
        // confirms or restarts the session.
        builder.setCancelable(false);
        builder.show();
    }

    @Override
    public void onTagLinkingFailed(long vehicleId, String tagAddress, VehicleTagLinkingError error) {
        CLog.d(TAG, "onTagLinkingFailed");
        mModel.getVehicleTagsManager().finishLinkingTag();

        switch (error) {
            // no tag was found while scanning
            case SCANNING_ERROR_TAG_NOT_FOUND:
            case SCANNING_ERROR_NO_TAGS_FOUND:
                showQueryCancelDialog(getString(R.string.tagLinkFailedTagNotFound), getString(R.string.tagLinkedFailedTagNotFoundMessage));
                break;
            case SERVER_ERROR_NETWORK_CONNECTION_NOT_AVAILABLE:
                // Its only button dismisses the dialog; no navigation follows and scanning is not
                // restarted, so the user stays on this screen with the session finished.
                showContinueDialog();
                break;
            case SERVER_ERROR_VEHICLE_ALREADY_LINKED:
                showQueryCancelDialog(getString(R.string.tagLinkedFailedVehicleAlreadyInUse), getString(R.string.tagLinkedFailedAlreadyInUseMessage));
                break;
            case SERVER_ERROR_TAG_ALREADY_LINKED:
                showQueryCancelDialog(getString(R.string.tagLinkedFailedAlreadyInUse), getString(R.string.tagLinkFailedVehicleAlreadyInUse));
                break;
            case SERVER_ERROR_UNKNOWN:
            case ERROR_READ_FROM_TAG_FAILED:
            case ERROR_WRITE_TO_TAG_FAILED:
                showQueryCancelDialog(getString(R.string.tagLinkFailedTagError), getString(R.string.tagLinkedFailedTagErrorMessage));
                break;
            case ERROR_UNSUPPORTED_INDICATION_MODE:
                showQueryCancelDialog(getString(R.string.tagLinkedFailedError), getString(R.string.tagLinkedFailedErrorMessage));
                break;
            // errors not handled explicitly above
            default:
                // The error's toString() text is put into the unsupported-error message, so new
                // enum values still produce a readable failure.
                showFailureDialog(String.format(getString(R.string.tag_linking_error_unsupported), error.toString()));
                break;
        }
    }

    private void showContinueDialog() {
        android.app.AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(getString(R.string.tagLinkFailedNoConnectivity));
        builder.setMessage(getString(R.string.tagLinkFailedNoConnectivityMessage));
        builder.setPositiveButton(getString(R.string.tagLinkFailedContinue), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.setCancelable(false);
        builder.show();
    }

    /**
     * Unlike the other dialogs, both buttons navigate. Positive opens the fragment tagged
     * "HaveQueryFragment", and negative finishes the session and returns to the vehicles list.
     */
    private void showQueryCancelDialog(String title, String message){
        android.app.AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(title);
        builder.setMessage(message);
        builder.setPositiveButton(getString(R.string.tagLinkFailedLogQuery), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                ((DwApp) getActivity()).showFragment("HaveQueryFragment");
            }

        });
        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                mModel.getVehicleTagsManager().finishLinkingTag();
                showVehiclesFragment();
            }
        });
        builder.setCancelable(false);
        builder.show();
    }


    /**
     * Its single neutral button both dismisses and returns to the vehicles list, so this dialog
     * always leaves the scan screen.
     */
    private void showFailureDialog(String message) {
        mModel.getVehicleTagsManager().finishLinkingTag();

        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setTitle(R.string.tagLinkFailedTitle);
        builder.setMessage(message);
        builder.setNeutralButton(R.string.OK, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                dialogInterface.dismiss();
                showVehiclesFragment();
            }
        });
        builder.setCancelable(false);
        builder.show();
    }

    private void showVehiclesFragment() {
        mActivity.showFragment(VehiclesFragment.TAG);
    }

    @Override
    public void onTagLinkingComplete(long vehicleId, String tagAddress) {
        CLog.d(TAG, "onTagLinkingComplete");
        // Finishes the session before switching, so the success screen opens with no scan still
        // running.
        mModel.getVehicleTagsManager().finishLinkingTag();
        mActivity.showFragment(LinkTagSuccessFragment.TAG);
    }
}
