/*
 * Shows a full-screen, untitled dialog with a badge's title, message, summary and image, coloured
 * when the badge is achieved and gray otherwise. newInstance is the entry point: it copies its
 * arguments into fields, putting placeholder text in place of nulls, and onCreateDialog later
 * reads those fields to fill the layout. onAttach keeps the host activity cast to TabActivity. The
 * share button passes a title, link and text from MarketingMaterialsManager, plus the screenshot
 * area view, to that activity's share method. Sharing is offered only for achieved badges opened
 * with the dashboard flag set.
 */
package com.talvario.drivewell.widgets;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.talvario.drivewell.R;
import com.talvario.drivewell.app.MarketingMaterialsManager;
import com.talvario.drivewell.app.TabActivity;
import com.talvario.drivewell.model.Model;
import com.squareup.picasso.Picasso;

/**
 *
 * Simple dialog fragment to display a badge's name, description, and image.
 *
 */
public class BadgeDialog extends DialogFragment {
    String TAG = "BadgeDialog";
    private Model mModel;
    private TabActivity mShareActivity;
    Context mContext;
    private View mScreenShotView;

    String mTitle;
    String mMessage;
    String mUrl;
    String mSummary;

    boolean mIsAchieved;
    boolean mShareEnabled;

    ImageView dialogBadgeImage;
    TextView dialogTitle;
    TextView dialogMessage;
    TextView dialogSummary;
    LinearLayout bottomLayout;
    Button closeButton;
    ImageView mShareButton;

    /**
     * mShareEnabled is dashboardOpen AND lIsAchieved, so an unachieved badge never shows the share
     * button. Only the message is trimmed; the title, summary and URL are kept as given.
     */
    public static BadgeDialog newInstance(String lTitle, String lMessage, String lUrl, String lSummary, boolean lIsAchieved, Context context, Model model, boolean dashboardOpen){

        BadgeDialog f = new BadgeDialog();
        f.mTitle = lTitle == null ? "No titile" : lTitle;
        f.mMessage = lMessage == null ? "No message" : lMessage.trim();
        // mUrl is used only on the achieved branch of onCreateDialog; the unachieved branch shows
        // a local drawable instead.
        f.mUrl = lUrl == null ? "https://encrypted-tbn1.gstatic.com/images?q=tbn:ANd9GcQPMmWMkmz6gsijN-HgEnRGJYydxV-82vsPuC3J3sgW9QffV9H9" : lUrl; //Set to test url if null
        f.mSummary = lSummary == null ? "No summary" : lSummary;
        f.mIsAchieved = lIsAchieved;
        f.mShareEnabled = dashboardOpen && f.mIsAchieved;
        f.mModel = model;

        return f;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        Dialog dialog = new Dialog (getActivity());
        // requestFeature must come before setContentView, or Android throws an
        // AndroidRuntimeException.
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        dialog.setContentView(R.layout.fragment_dialog_badge);
        // A transparent window background leaves only the layout's own drawables visible.
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        closeButton = (Button) dialog.findViewById(R.id.close_button);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });
        mShareButton = (ImageView) dialog.findViewById(R.id.share_button);
        // mScreenShotView is looked up only when sharing is enabled. Otherwise the button is GONE
        // and cannot be tapped, so the listener never sees a null view.
        if (mShareEnabled) {
            mShareButton.setVisibility(View.VISIBLE);
            mScreenShotView = dialog.findViewById(R.id.screenshot_area);
        } else {
            mShareButton.setVisibility(View.GONE);
        }

        mShareButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MarketingMaterialsManager materialsManager = MarketingMaterialsManager.get(getActivity());
                // If onAttach has not run, the tap does nothing. String.format inserts the badge
                // title into the SHARE_TEXT_BADGE template.
                if (mShareActivity != null) {
                    mShareActivity.share(materialsManager.resolve("SHARE_TITLE_BADGE").text,
                            materialsManager.resolve("SHARE_URL").text,
                            String.format(materialsManager.resolve("SHARE_TEXT_BADGE").text, mTitle),
                            mScreenShotView);
                }
            }
        });

        dialogBadgeImage = (ImageView) dialog.findViewById(R.id.dialog_badge_image);
        dialogTitle = (TextView) dialog.findViewById(R.id.title);
        dialogTitle.setText(mTitle);
        dialogMessage = (TextView) dialog.findViewById(R.id.message_dialog);
        dialogMessage.setText(mMessage);

        dialogSummary = (TextView) dialog.findViewById(R.id.summaryDialog);
        dialogSummary.setText(mSummary);

        View dialogTopLayout = (View) dialog.findViewById(R.id.share_layout);
        bottomLayout = (LinearLayout) dialog.findViewById(R.id.bottom_layout);

        // The title area, title, bottom area and close button each get a matching colour or gray
        // drawable, so the four always change together.
        if (mIsAchieved) {
            dialogTopLayout.setBackgroundResource(R.drawable.badge_dialog_title);
            dialogTitle.setBackgroundResource(R.drawable.badge_dialog_title);
            bottomLayout.setBackgroundResource(R.drawable.badge_dialog_bottom);
            closeButton.setBackgroundResource(R.drawable.badge_dialog_close);
            // Picasso loads the image asynchronously, so the image view may stay empty briefly.
            Picasso.with(getActivity()).load(mUrl).into(dialogBadgeImage);
        } else {
            dialogTopLayout.setBackgroundResource(R.drawable.badge_dialog_title_gray);
            dialogTitle.setBackgroundResource(R.drawable.badge_dialog_title_gray);
            bottomLayout.setBackgroundResource(R.drawable.badge_dialog_bottom_gray);
            closeButton.setBackgroundResource(R.drawable.badge_dialog_close_gray);
            dialogBadgeImage.setImageResource(R.drawable.achievement_no_data);
        }

        return dialog;
    }


    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // A host that is not a TabActivity makes this cast throw ClassCastException.
        mShareActivity = (TabActivity) activity;
    }

    public String getTitle() {
        return mTitle;
    }
}
