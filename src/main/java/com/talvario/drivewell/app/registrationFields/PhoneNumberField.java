/*
 * Builds the mobile-number input. inflateField appends the header, the field_phone row and the
 * footer to the LinearLayout and hooks the EditText to the RegistrationHelper for text changes and
 * focus loss. Two checks apply to the trimmed text: isValid enforces the mobileMinLength integer
 * resource, and isValidCustom passes the text to registrationFragment for its own phone-number
 * rule. fillProfile stores the text in mobile.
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

public class PhoneNumberField extends RegistrationField {

    /*
    //
    // ENFORCES
    //
    */

    public EditText getEditText(){
        return et;
    }

    public boolean isValid(){
        // Counts characters, not digits, so spaces or dashes inside the number count toward the
        // minimum; only leading and trailing whitespace is dropped.
        return et.getText().toString().trim().length()>=context.getResources().getInteger(R.integer.mobileMinLength);
    }

    public boolean isEmpty(){
        return et.getText().toString().trim().matches("");
    }

    public boolean hideFieldWithFacebook(){
        // Hidden only when hideWithFacebook is set and the helper's profile already holds a mobile
        // value.
        return hideWithFacebook && registrationHelper.p.mobile!=null;
    }

    public void processFocusAutofill(RegistrationField currentField, String s){
    }

    /*
    //
    // NECESSITIES
    //
    */

    EditText et;
    ImageView iv;
    Context context;
    RegistrationHelper registrationHelper;

    public PhoneNumberField(String type, Context c, LinearLayout linear, LayoutInflater i, RegistrationHelper rh){
        super(type, linear, i, rh);
        this.context = c;
        this.registrationHelper = rh;
    }

    public Boolean isValidCustom(){
        // The only field in this package whose custom check does anything; the fragment's verdict
        // is returned as is.
        return registrationFragment.isCustomValidPhoneNumber(et.getText().toString().trim());
    }

    public void fillProfile(Profile p) {
        // Reads et, so inflateField must have run first.
        p.mobile = et.getText().toString().trim();
    }

    public boolean didFillProfile(Profile p) {
        return registrationFragment.didFillProfilePhoneNumber(p, et.getText().toString().trim());
    }

    public void inflateField() {
        displayHeader();

        RelativeLayout inflated = (RelativeLayout)inflater.inflate(R.layout.field_phone, linear, false);
        linear.addView(inflated);

        // set UI items
        et = (EditText)inflated.findViewById(R.id.registerPhoneEditText);
        et.addTextChangedListener(registrationHelper);
        et.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            public void onFocusChange(View v, boolean i) {
                if (!i){
                    // Reports only on focus loss, handing over the trimmed number.
                    registrationHelper.notifyFieldsOnFocusChanged(PhoneNumberField.this, et.getText().toString().trim());
                }
            }
        });
        if (icon!=null) {
            iv = (ImageView)inflated.findViewById(R.id.registerPhoneImageView);
            iv.setVisibility(View.VISIBLE);
            iv.setImageDrawable(icon);
        }
        lineAbove = (View)inflated.findViewById(R.id.registerPhoneLine);
        if(showLineAbove) lineAbove.setVisibility(View.VISIBLE);

        displayFooter();
    }
}
