/*
 * Base for registration fields whose value is chosen from a fixed list in a single-choice dialog
 * rather than typed. inflateField builds the row, shows the first of dialogValues and opens the
 * dialog on a tap. Pressing OK copies the chosen entry into tvSelection and then fills the shared
 * profile if it is not yet filled. Subclasses supply the title style and decide how the shown text
 * maps onto the Profile.
 */
package com.talvario.drivewell.app.registrationFields;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.talvario.drivewell.R;
import com.talvario.drivewell.app.RegistrationField;
import com.talvario.drivewell.app.RegistrationHelper;
import com.talvario.drivewell.model.types.Profile;

import java.util.concurrent.atomic.AtomicInteger;

public abstract class DialogField extends RegistrationField {

    protected ImageView iv;
    protected TextView tvTitle;
    protected TextView tvSelection;

    protected Context context;
    protected RegistrationHelper registrationHelper;

    public DialogField(String fieldTitle, Context context, LinearLayout linear, LayoutInflater inflater, RegistrationHelper registrationHelper) {
        super(fieldTitle, linear, inflater, registrationHelper);
        this.context = context;
        this.registrationHelper = registrationHelper;
    }

    @Override
    public EditText getEditText() {
        return null;
    }

    @Override
    public boolean isValid() {
        // A list entry is always shown, starting with dialogValues[0], so the field counts as
        // valid and, below, never as empty.
        return true;
    }

    @Override
    public boolean isEmpty() {
        return false;
    }

    @Override
    public Boolean isValidCustom() {
        return null;
    }

    @Override
    public void processFocusAutofill(RegistrationField field, String value) {
        //NA for this field
    }

    @Override
    public void inflateField() {
        displayHeader();

        //Display Dialog Layout.
        RelativeLayout rl = (RelativeLayout) inflater.inflate(R.layout.field_dialog, linear, false);
        linear.addView(rl);

        tvSelection = (TextView) rl.findViewById(R.id.registerDialogSelectionTv);
        // dialogValues must have at least one entry, or this index throws.
        tvSelection.setText(dialogValues[0]);

        tvTitle = (TextView) rl.findViewById(R.id.registerDialogTitleTv);
        tvTitle.setText(dialogText);

        // A mutable holder for the checked index, needed because the anonymous listeners may only
        // capture effectively final locals. It lives as long as this row, so the dialog reopens on
        // the last index tapped.
        final AtomicInteger currentSelectedValue = new AtomicInteger();

        rl.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showStatusDialog(tvSelection, currentSelectedValue, dialogValues, dialogBoxTitle);
            }
        });

        // An icon takes precedence; drawableLeft is shown beside the title only when no icon is
        // set.
        if (icon != null) {
            //Populate Icon
            iv = (ImageView) rl.findViewById(R.id.registerDialogImageView);
            iv.setVisibility(View.VISIBLE);
            iv.setImageDrawable(icon);
        } else if (drawableLeft != null) {
            //Display drawable left of the title
            tvTitle.setCompoundDrawablesWithIntrinsicBounds(drawableLeft, null, null, null);
        }
        // Runs after the drawable is set, so each subclass applies its own text appearance to the
        // title.
        setTitleStyle();

        lineAbove = (View) rl.findViewById(R.id.registerDialogLine);
        if (showLineAbove) {
            lineAbove.setVisibility(View.VISIBLE);
        }

        displayFooter();
    }

    protected abstract void setTitleStyle();

    protected void showStatusDialog(TextView tvSelection, final AtomicInteger currentSelectedValue, final String[] values, String title) {

        AlertDialog.Builder builder;
        builder = new AlertDialog.Builder(registrationFragment.getActivity(), R.style.AppCompatAlertDialogStyle);
        final TextView myTv = tvSelection;
        builder.setSingleChoiceItems(new ArrayAdapter<>(registrationFragment.getActivity(), R.layout.rtl_single_choice_item,  R.id.text, values), currentSelectedValue.get(), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int item) {
                // The index is stored on every tap, before OK is pressed.
                currentSelectedValue.set(item);
            }
        }).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                // OK shows the entry at the stored index first, so fillProfile in the subclasses
                // reads the new text from tvSelection.
                myTv.setText(values[currentSelectedValue.get()]);
                fillProfileOnClick();
            }
        }).setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
            }
        })
                .setTitle(getBoldString(title)).create().show();
    }


    public abstract void fillProfile(Profile profile);

    public abstract boolean didFillProfile(Profile profile);

    /**
     * Does nothing when profile is null or when didFillProfile reports it already filled.
     */
    public void fillProfileOnClick() {
        if ((profile != null) && (!didFillProfile(profile))) {
            fillProfile(profile);
        }
    }

    @Override
    public void setDrawableLeft(Drawable drawable) {
        drawableLeft = drawable;
    }

    private SpannableStringBuilder getBoldString(String strTitle) {
        SpannableStringBuilder builder = new SpannableStringBuilder(strTitle);
        StyleSpan boldSpan = new StyleSpan(android.graphics.Typeface.BOLD);
        // The bold span covers the whole title, and SPAN_EXCLUSIVE_EXCLUSIVE keeps text later
        // added at either end from turning bold; strTitle must be non-null for length().
        builder.setSpan(boldSpan, 0, strTitle.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        return builder;
    }

}
