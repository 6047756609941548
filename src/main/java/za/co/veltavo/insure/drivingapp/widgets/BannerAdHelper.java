/*
 * Shows or hides a banner view and, when the banner is tapped, asks the user to confirm a quote
 * request. The constructor takes the model from the DiApp activity once. displayBannerAd decides
 * visibility from the customer status and the given text. displayGetQuote shows the confirmation
 * dialog and logs one event when it is shown and another when the request is confirmed.
 */
package za.co.veltavo.insure.drivingapp.widgets;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.talvario.drivewell.model.Model;
import com.talvario.drivewell.model.types.CustomerStatus;

import za.co.veltavo.insure.drivingapp.DiApp;
import za.co.veltavo.insure.drivingapp.R;

public class BannerAdHelper {

	final DiApp mActivity;

	final Model mModel;

	final ViewGroup mBannerAd;

	public BannerAdHelper(DiApp activity, ViewGroup bannerAd) {
		mActivity = activity;
		mModel = activity.getModel();

		mBannerAd = bannerAd;
	}

	public void displayBannerAd(String bannerAdText) {
		// Only non-policy-holders with banner text see the banner; clicking it offers a quote
		if(mModel.getAccountManager().getCustomerStatus() != CustomerStatus.PolicyHolder &&
				bannerAdText != null && !bannerAdText.isEmpty()) {
			// The banner view group must contain a TextView with this id, or the lookup returns
			// null and setText throws.
			TextView tv = (TextView) mBannerAd.findViewById(R.id.bannerAdProseTextView);
			tv.setText(bannerAdText);

			mBannerAd.setVisibility(View.VISIBLE);
			mBannerAd.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					displayGetQuote();
				}
			});
		} else {
			mBannerAd.setVisibility(View.GONE);
		}
	}

	/**
	 * The quote request is sent only from OK, and tapping outside does not close the dialog. The
	 * "hit request a quote" event is logged right after show(), whatever the user then chooses.
	 */
	public void displayGetQuote() {
		AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
		builder.setTitle(mActivity.getString(R.string.requestQuotePrompt))
				.setIcon(R.drawable.join_now)
				.setPositiveButton("OK", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						mActivity.logEvent(R.string.app_event_actually_requested_quote);
						mModel.getAccountManager().requestQuote(null);
						dialog.dismiss();
					}
				})
				.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
		AlertDialog dialog = builder.create();
		dialog.setCanceledOnTouchOutside(false);
		dialog.show();
		mActivity.logEvent(R.string.app_event_hit_request_a_quote);
	}

}
