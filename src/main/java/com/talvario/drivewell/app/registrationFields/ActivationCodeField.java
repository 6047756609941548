/*
 * Builds a single-line text entry for an activation code inside the registration form's
 * LinearLayout and answers the form's checks on it. inflateField must run before any method that
 * reads et, since that is where et is created. After that, the emptiness, validity and custom
 * checks and the profile filling all read the same trimmed text. Text changes go to the
 * RegistrationHelper as a TextWatcher, and losing focus reports the trimmed text to it.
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

public class ActivationCodeField extends RegistrationField {

    Context context;
    EditText et;
    ImageView iv;
    RegistrationHelper registrationHelper;

    public ActivationCodeField(String fieldTitle, Context context, LinearLayout linear, LayoutInflater inflater, RegistrationHelper registrationHelper) {
        super(fieldTitle, linear, inflater, registrationHelper);
        this.context = context;
        this.registrationHelper = registrationHelper;
    }

    @Override
    public EditText getEditText() {
        return et;
    }

    @Override
    public boolean isValid() {
        // Trimming first means whitespace-only input, such as three spaces, is not valid, which is
        // the same rule isEmpty uses.
        if (!et.getText().toString().trim().equals("")) {
           return true;
        } else {
            return false;
        }
    }

    @Override
    public boolean isEmpty() {
        if (et.getText().toString().trim().matches("")) {
            return true;
        } else {
            return false;
        }
    }

    @Override
    public boolean hideFieldWithFacebook() {
        // The field is hidden only when hideWithFacebook is set and the helper's p already holds
        // an activation code; a non-null empty string still counts as present.
        return (hideWithFacebook && registrationHelper.p.activationCode != null);
    }

    @Override
    public void inflateField() {
        displayHeader();

        //Display Activation Code Layout
        RelativeLayout rl = (RelativeLayout) inflater.inflate(R.layout.field_activation_code, linear, false);
        linear.addView(rl);

        et = (EditText) rl.findViewById(R.id.activationCodeEditText);
        et.addTextChangedListener(registrationHelper);
        // Inside the lambda, this is the ActivationCodeField itself, so the helper is told which
        // field lost focus.
        et.setOnFocusChangeListener((v, hasFocus) -> {
            if (!hasFocus)
                registrationHelper.notifyFieldsOnFocusChanged(this, et.getText().toString().trim());
        });

        if (icon != null) {
            iv = (ImageView) rl.findViewById(R.id.activationCodeImageView);
            iv.setVisibility(View.VISIBLE);
            iv.setImageDrawable(icon);
        }

        lineAbove = (View) rl.findViewById(R.id.activationCodeLine);
        if (showLineAbove) {
            lineAbove.setVisibility(View.VISIBLE);
        }

        displayFooter();
    }

    @Override
    public Boolean isValidCustom() {
        return registrationFragment.isCustomValidActivationCode(et.getText().toString().trim());
    }

    @Override
    public void processFocusAutofill(RegistrationField field, String value) {
        //NA for this field
    }

    @Override
    public void fillProfile(Profile profile) {
        profile.activationCode = et.getText().toString().trim();
    }

    @Override
    public boolean didFillProfile(Profile profile) {
        return registrationFragment.didFillProfileActivationCode(profile, et.getText().toString().trim());
    }
}
