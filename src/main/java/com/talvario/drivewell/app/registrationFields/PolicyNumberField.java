/*
 * Provides a required policy-number input that stores its trimmed text in the profile's
 * policyNumber. inflateField adds the header, the field_policy_number row and the footer to the
 * LinearLayout in that order. It links the EditText to the RegistrationHelper, both as text
 * watcher and as recipient of the trimmed text when focus leaves. Validity means only
 * non-emptiness; isValidCustom adds no rule, and didFillProfile asks registrationFragment's
 * policy-number check.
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

public class PolicyNumberField extends RegistrationField {

    /*
    //
    // ENFORCES
    //
    */

    public EditText getEditText(){
        return et;
    }

    public Boolean isValidCustom(){
        // Null, not false: there is no extra rule here, and unboxing this result to a primitive
        // would throw.
        return null;
    }

    public boolean isValid() {
        // Example: " 12 " trims to "12" and is valid, while "   " trims to "" and is not.
        return !isEmpty();
    }

    public boolean isEmpty() {
        return et.getText().toString().trim().matches("");
    }

    public boolean hideFieldWithFacebook() {
        return hideWithFacebook && registrationHelper.p.policyNumber!=null;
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

    public PolicyNumberField(String type, Context c, LinearLayout linear, LayoutInflater i, RegistrationHelper rh) {
        super(type, linear, i, rh);
        this.context = c;
        this.registrationHelper = rh;
    }

    public void fillProfile(Profile p) {
        p.policyNumber = et.getText().toString().trim();
    }

    public boolean didFillProfile(Profile p) {
        return registrationFragment.didFillProfilePolicyNumber(p, et.getText().toString().trim());
    }

    public void inflateField() {
        displayHeader();

        RelativeLayout inflated = (RelativeLayout)inflater.inflate(R.layout.field_policy_number, linear, false);
        // Attached after inflate rather than by it, so the row is added after displayHeader runs
        // and before displayFooter.
        linear.addView(inflated);

        // set UI items
        et = (EditText)inflated.findViewById(R.id.registerPolicyNumberEditText);
        et.addTextChangedListener(registrationHelper);
        et.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            public void onFocusChange(View v, boolean i) {
                if (!i){
                    registrationHelper.notifyFieldsOnFocusChanged(PolicyNumberField.this, et.getText().toString().trim());
                }
            }
        });
        if (icon!=null) {
            iv = (ImageView)inflated.findViewById(R.id.registerPolicyNumberImageView);
            iv.setVisibility(View.VISIBLE);
            iv.setImageDrawable(icon);
        }
        lineAbove = (View)inflated.findViewById(R.id.registerPolicyNumberLine);
        // The separator line is only ever made visible here, never hidden.
        if(showLineAbove) lineAbove.setVisibility(View.VISIBLE);

        displayFooter();
    }
}
