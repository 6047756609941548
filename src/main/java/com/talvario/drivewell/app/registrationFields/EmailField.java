/*
 * Builds the email entry of the registration form, validates it with EmailUtils and copies the
 * trimmed address into the profile. inflateField must run first, because it creates
 * mEmailEditText, which the other methods read and which is public. Text changes pass through two
 * watchers, the helper first and then an EmailScrubbingTextWatcher. Losing focus reports the
 * trimmed text to the helper.
 */
package com.talvario.drivewell.app.registrationFields;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.talvario.drivewell.R;
import com.talvario.drivewell.app.RegistrationField;
import com.talvario.drivewell.app.RegistrationHelper;
import com.talvario.drivewell.model.types.Profile;
import com.talvario.drivewell.model.util.EmailUtils;
import com.talvario.drivewell.widgets.EmailScrubbingTextWatcher;

public class EmailField extends RegistrationField {

    Context context;
    public EditText mEmailEditText;
    ImageView iv;
    RegistrationHelper registrationHelper;

    public EmailField(String fieldTitle, Context context, LinearLayout linear, LayoutInflater inflater, RegistrationHelper registrationHelper) {
        super(fieldTitle, linear, inflater, registrationHelper);
        this.context = context;
        this.registrationHelper = registrationHelper;
    }

    @Override
    public EditText getEditText() {
        return mEmailEditText;
    }

    @Override
    public boolean isValid() {
        // Validity rests wholly on EmailUtils.isValidEmail of the trimmed text, so surrounding
        // spaces never make an address invalid.
        if (!EmailUtils.isValidEmail(mEmailEditText.getText().toString().trim())) {
            return false;
        } else {
            return true;
        }
    }

    @Override
    public boolean isEmpty() {
        // This is separate from isValid: non-blank text such as abc is not empty yet can still be
        // invalid.
        if (mEmailEditText.getText().toString().trim().matches("")) {
            return true;
        } else {
            return false;
        }
    }

    @Override
    public boolean hideFieldWithFacebook() {
        // The field is hidden only when hideWithFacebook is set and the helper's p already has an
        // email.
        return (hideWithFacebook && registrationHelper.p.email != null);
    }

    @Override
    public void inflateField() {
        displayHeader();

        //Display Email Layout
        RelativeLayout rl = (RelativeLayout) inflater.inflate(R.layout.field_email, linear, false);
        linear.addView(rl);

        mEmailEditText = (EditText) rl.findViewById(R.id.registerEmailEditText);
        mEmailEditText.addTextChangedListener(registrationHelper);
        // Watchers run in the order added, so the helper sees each change before the scrubbing
        // watcher does. If the scrubber edits the text, that edit raises a fresh round of
        // callbacks for both.
        mEmailEditText.addTextChangedListener(new EmailScrubbingTextWatcher(mEmailEditText));
        mEmailEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus)
                    registrationHelper.notifyFieldsOnFocusChanged(EmailField.this, mEmailEditText.getText().toString().trim());
            }
        });

        if (icon != null) {
            iv = (ImageView) rl.findViewById(R.id.registerEmailImageView);
            iv.setVisibility(View.VISIBLE);
            iv.setImageDrawable(icon);
        }

        lineAbove = (View) rl.findViewById(R.id.registerEmailLine);
        if (showLineAbove) {
            lineAbove.setVisibility(View.VISIBLE);
        }

        displayFooter();
    }

    @Override
    public Boolean isValidCustom() {
        // No custom check is made here; format checking is done in isValid.
        return null;
    }

    @Override
    public void processFocusAutofill(RegistrationField field, String value) {
        //NA for this field
    }

    @Override
    public void fillProfile(Profile profile) {
        profile.email = mEmailEditText.getText().toString().trim();
    }

    @Override
    public boolean didFillProfile(Profile profile) {
        return registrationFragment.didFillProfileEmail(profile, mEmailEditText.getText().toString().trim());
    }
}
