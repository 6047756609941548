/*
 * Builds the username input on the registration form and keeps it in step with other fields.
 * inflateField appends a header, the row and a footer to the shared layout. It reports the trimmed
 * text to the helper whenever the box loses focus. processFocusAutofill takes the same kind of
 * field-and-value pair and, while the username is still empty, seeds it from an email's local part
 * or from the primary name. Validity is a minimum trimmed length read from resources.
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

public class UsernameField extends RegistrationField {
    EditText mUsernameEditText;
    Context context;
    RegistrationHelper registrationHelper;
    ImageView iv;

    public UsernameField(String fieldName, Context context, LinearLayout linear, LayoutInflater inflater, RegistrationHelper h) {
        super(fieldName, linear, inflater, h);
        this.context = context;
        this.registrationHelper = h;
    }

    @Override
    public EditText getEditText() {
        return mUsernameEditText;
    }

    @Override
    public boolean isValid() {
        // Length is measured after trimming, against the usernameMinLength resource; if that were
        // 3, "  ab " trims to "ab", of length 2, and fails.
        return (mUsernameEditText.getText().toString().trim().length() >= context.getResources().getInteger(R.integer.usernameMinLength));
    }

    @Override
    public boolean isEmpty() {
        return mUsernameEditText.getText().toString().trim().matches("");
    }

    @Override
    public boolean hideFieldWithFacebook() {
        // Hidden only when hideWithFacebook is set and the helper's profile already has a
        // username.
        return hideWithFacebook && (registrationHelper.p.username != null);
    }

    @Override
    public void inflateField() {
        displayHeader();

        RelativeLayout rl = (RelativeLayout) inflater.inflate(R.layout.field_username, linear, false);
        linear.addView(rl);

        mUsernameEditText = (EditText) rl.findViewById(R.id.registerUsernameEditText);
        mUsernameEditText.addTextChangedListener(registrationHelper);
        mUsernameEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if(!hasFocus){
                    registrationHelper.notifyFieldsOnFocusChanged(UsernameField.this, mUsernameEditText.getText().toString().trim());
                }
            }
        });

        if (icon != null) {
            iv = (ImageView) rl.findViewById(R.id.registerUsernameImageView);
            iv.setVisibility(View.VISIBLE);
            iv.setImageDrawable(icon);
        }

        lineAbove = rl.findViewById(R.id.registerUsernameLine);
        if (showLineAbove) {
            lineAbove.setVisibility(View.VISIBLE);
        }

        displayFooter();
    }

    @Override
    public void processFocusAutofill(RegistrationField f, String value) {
        // Autofill only writes into an empty box, so text the user typed is not overwritten; the
        // emptiness test is on untrimmed text, so a box holding only spaces is left alone.
        if(f.getType().toString().equals("email")){
            if(EmailUtils.isValidEmail(value.trim()) && mUsernameEditText.getText().toString().isEmpty()){
                String[] firstFromEmail = value.split("@");
                mUsernameEditText.setText(firstFromEmail[0]);
                mUsernameEditText.setSelection(mUsernameEditText.getText().length());
            }
        }
        else if(f.getFieldName().toString().equals("namePrimary")){
            // The primary name is copied only if that field itself is not blank, so an empty name
            // never fills the username.
            if(!f.isEmpty()){
                if(mUsernameEditText.getText().toString().isEmpty()){
                    mUsernameEditText.setText(value.trim());
                    mUsernameEditText.setSelection(mUsernameEditText.getText().length());
                }
            }
        }
    }

    @Override
    public Boolean isValidCustom() {
        // No custom check for usernames: null is returned rather than true or false.
        return null;
    }

    @Override
    public void fillProfile(Profile p) {
        p.username = mUsernameEditText.getText().toString().trim();
    }

    @Override
    public boolean didFillProfile(Profile p) {
        return  registrationFragment.didFillProfileUsername(p, mUsernameEditText.getText().toString().trim());
    }
}
