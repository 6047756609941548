/*
 * Builds the vehicle registration input on the registration form and stores the entry as the
 * profile's primary vehicle registration. inflateField appends a header, the row and a footer to
 * the shared layout. It hooks the edit text to the helper for text changes and reports the trimmed
 * value when focus leaves. The check methods all read the edit text, which stays null until
 * inflateField runs. Built-in validity is just non-blank, and no autofill is taken from other
 * fields.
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

public class VehicleRegistrationField extends RegistrationField {
    EditText et;
    Context context;
    RegistrationHelper registrationHelper;
    ImageView iv;

    public VehicleRegistrationField(String fieldName, Context context, LinearLayout linear, LayoutInflater inflater, RegistrationHelper h) {
        super(fieldName, linear, inflater, h);
        this.context = context;
        this.registrationHelper = h;
    }

    @Override
    public EditText getEditText() {
        return et;
    }

    @Override
    public boolean isValid() {
        // Defined as the inverse of isEmpty, so input of only spaces, such as "  ", is invalid.
        return !(isEmpty());
    }

    @Override
    public boolean isEmpty() {
        return et.getText().toString().trim().matches("");
    }

    @Override
    public boolean hideFieldWithFacebook() {
        // Hidden only when hideWithFacebook is set and the helper's profile already has a vehicle
        // registration.
        return hideWithFacebook && (registrationHelper.p.primaryVehicleRegistration != null);
    }

    @Override
    public void inflateField() {
        displayHeader();

        RelativeLayout rl = (RelativeLayout) inflater.inflate(R.layout.field_vehicle_registration, linear, false);
        linear.addView(rl);

        et = (EditText) rl.findViewById(R.id.registerVehicleRegistrationEditText);
        et.addTextChangedListener(registrationHelper);

        et.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if(!hasFocus){
                    registrationHelper.notifyFieldsOnFocusChanged(VehicleRegistrationField.this, et.getText().toString().trim());
                }
            }
        });

        if (icon != null) {
            iv = (ImageView) rl.findViewById(R.id.registerVehicleRegistrationImageView);
            iv.setVisibility(View.VISIBLE);
            iv.setImageDrawable(icon);
        }

        // lineAbove is always bound to the row's divider, but is made visible only when
        // showLineAbove is set.
        lineAbove = rl.findViewById(R.id.registerVehicleRegistrationLine);
        if (showLineAbove) {
            lineAbove.setVisibility(View.VISIBLE);
        }

        displayFooter();
    }

    @Override
    public void processFocusAutofill(RegistrationField f, String value) {

    }

    @Override
    public Boolean isValidCustom() {
        // Further rules come from the fragment, which receives the trimmed entry.
        return registrationFragment.isCustomValidVehicleRegistration(et.getText().toString().trim());
    }

    @Override
    public void fillProfile(Profile p) {
        p.primaryVehicleRegistration = et.getText().toString().trim();
    }

    @Override
    public boolean didFillProfile(Profile p) {
        return  registrationFragment.didFillProfileVehicleRegistration(p, et.getText().toString().trim());
    }
}
