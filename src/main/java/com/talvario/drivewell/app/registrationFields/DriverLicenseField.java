/*
 * Builds a text entry for a driver license number in the registration form and answers the form's
 * checks on it from the trimmed text. inflateField must run before the other methods, since it
 * creates et, wires the helper as a TextWatcher and reports the trimmed text when focus is lost.
 * fillProfile copies the trimmed text into the profile, and whether that is needed is left to the
 * fragment.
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

public class DriverLicenseField extends RegistrationField {

    Context context;
    EditText et;
    ImageView iv;
    RegistrationHelper registrationHelper;

    public DriverLicenseField(String fieldTitle, Context context, LinearLayout linear, LayoutInflater inflater, RegistrationHelper registrationHelper) {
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
        // Any non-blank text is valid; there is no format check, so a single letter passes.
        return !isEmpty();
    }

    @Override
    public boolean isEmpty() {
        // matches with an empty pattern is true only for the empty string, so after trimming,
        // whitespace-only input counts as empty.
        if (et.getText().toString().trim().matches("")) {
            return true;
        } else {
            return false;
        }
    }

    @Override
    public boolean hideFieldWithFacebook() {
        return (hideWithFacebook && registrationHelper.p.driverLicense != null);
    }

    @Override
    public void inflateField() {
        displayHeader();

        //Display Driver License Layout
        RelativeLayout rl = (RelativeLayout) inflater.inflate(R.layout.field_driver_license, linear, false);
        linear.addView(rl);

        et = (EditText) rl.findViewById(R.id.registerDriverLicenseEditText);
        et.addTextChangedListener(registrationHelper);
        et.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus)
                    registrationHelper.notifyFieldsOnFocusChanged(DriverLicenseField.this, et.getText().toString().trim());
            }
        });

        if (icon != null) {
            iv = (ImageView) rl.findViewById(R.id.registerDriverLicenseImageView);
            iv.setVisibility(View.VISIBLE);
            iv.setImageDrawable(icon);
        }

        // lineAbove is assigned even when not shown; it only becomes visible when showLineAbove is
        // set.
        lineAbove = (View) rl.findViewById(R.id.registerDriverLicenseLine);
        if (showLineAbove) {
            lineAbove.setVisibility(View.VISIBLE);
        }

        displayFooter();
    }

    @Override
    public Boolean isValidCustom() {
        // No custom check is made for this field, so null is returned rather than a verdict.
        return null;
    }

    @Override
    public void processFocusAutofill(RegistrationField field, String value) {
        //NA for this field
    }

    @Override
    public void fillProfile(Profile profile) {
        profile.driverLicense = et.getText().toString().trim();
    }

    @Override
    public boolean didFillProfile(Profile profile) {
        return registrationFragment.didFillProfileDriverLicense(profile, et.getText().toString().trim());
    }
}
