/*
 * Builds a text entry for an enrollment code in the registration form and answers the form's
 * checks on it from the trimmed text. inflateField must run first, because it creates et, wires
 * the helper as a TextWatcher and reports the trimmed text when focus leaves. Beyond the non-blank
 * test, both a custom check and the decision whether to fill the profile go to the fragment with
 * the same trimmed text.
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

public class EnrollmentCodeField extends RegistrationField {

    Context context;
    EditText et;
    ImageView iv;
    RegistrationHelper registrationHelper;

    public EnrollmentCodeField(String fieldTitle, Context context, LinearLayout linear, LayoutInflater inflater, RegistrationHelper registrationHelper) {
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
        // This compares the trimmed text, so whitespace-only input is not valid, matching
        // isEmpty.
        if (!et.getText().toString().trim().equals("")) {
            return true;
        } else {
            return false;
        }
    }

    @Override
    public boolean isEmpty() {
        // Trimming before matching the empty pattern means spaces alone count as empty, so isValid
        // always returns the opposite of this method.
        if (et.getText().toString().trim().matches("")) {
            return true;
        } else {
            return false;
        }
    }

    @Override
    public boolean hideFieldWithFacebook() {
        // The field is hidden only when hideWithFacebook is set and the helper's p already has an
        // enrollment code; an empty but non-null code still hides it.
        return (hideWithFacebook && registrationHelper.p.enrollmentCode != null);
    }

    @Override
    public void inflateField() {
        displayHeader();

        //Display Enrollment Code Layout
        RelativeLayout rl = (RelativeLayout) inflater.inflate(R.layout.field_enrollment_code, linear, false);
        linear.addView(rl);

        et = (EditText) rl.findViewById(R.id.registerEnrollmentCodeEditText);
        et.addTextChangedListener(registrationHelper);
        et.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus)
                    registrationHelper.notifyFieldsOnFocusChanged(EnrollmentCodeField.this, et.getText().toString().trim());
            }
        });

        if (icon != null) {
            iv = (ImageView) rl.findViewById(R.id.registerEnrollmentCodeImageView);
            iv.setVisibility(View.VISIBLE);
            iv.setImageDrawable(icon);
        }

        // lineAbove is assigned even when hidden and is only made visible when showLineAbove is
        // set.
        lineAbove = (View) rl.findViewById(R.id.registerEnrollmentCodeLine);
        if (showLineAbove) {
            lineAbove.setVisibility(View.VISIBLE);
        }

        displayFooter();
    }

    @Override
    public Boolean isValidCustom() {
        // The trimmed code is passed to the fragment's isCustomValidRegToken, so surrounding
        // spaces never reach that check.
        return registrationFragment.isCustomValidRegToken(et.getText().toString().trim());
    }

    @Override
    public void processFocusAutofill(RegistrationField field, String value) {
        //NA for this field
    }

    @Override
    public void fillProfile(Profile profile) {
        // Stores the trimmed text, so a blank entry is written as an empty string rather than
        // null.
        profile.enrollmentCode = et.getText().toString().trim();
    }

    @Override
    public boolean didFillProfile(Profile profile) {
        return registrationFragment.didFillProfileEnrollmentCode(profile, et.getText().toString().trim());
    }
}
