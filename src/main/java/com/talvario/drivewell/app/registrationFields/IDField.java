/*
 * Provides a required user-ID text input whose trimmed text goes into the profile's opaqueUserId.
 * inflateField appends the header, the field_id row and the footer to the LinearLayout in that
 * order. It connects the EditText to the RegistrationHelper, which receives each text change and,
 * whenever focus leaves, the trimmed text. isValid only checks that something remains after
 * trimming, and didFillProfile defers to registrationFragment's ID check with the same trimmed
 * text.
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

public class IDField extends RegistrationField {

    /*
    //
    // ENFORCES
    //
    */

    public EditText getEditText(){
        return et;
    }

    public boolean isValid() {
        return !isEmpty();
    }

    public boolean isEmpty() {
        return et.getText().toString().trim().matches("");
    }

    public boolean hideFieldWithFacebook() {
        // True only when hideWithFacebook is set and the helper's profile has a non-null
        // opaqueUserId.
        return hideWithFacebook && registrationHelper.p.opaqueUserId!=null;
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

    public IDField(String type, Context c, LinearLayout linear, LayoutInflater i, RegistrationHelper rh) {
        // Passes on every argument except the Context, which the base constructor does not take.
        super(type, linear, i, rh);
        this.context = c;
        this.registrationHelper = rh;
    }

    public void fillProfile(Profile p) {
        p.opaqueUserId = et.getText().toString().trim();
    }

    public boolean didFillProfile(Profile p) {
        return registrationFragment.didFillProfileId(p, et.getText().toString().trim());
    }

    public Boolean isValidCustom(){
        // The boxed result is null rather than true or false, so a caller that unboxes it to a
        // primitive would throw.
        return null;
    }

    public void inflateField() {
        displayHeader();

        RelativeLayout inflated = (RelativeLayout)inflater.inflate(R.layout.field_id, linear, false);
        // Inflated with linear as parent so its layout parameters resolve, but attached
        // separately, so it lands after the header and before the footer.
        linear.addView(inflated);

        // set UI items
        et = (EditText)inflated.findViewById(R.id.registerIDEditText);
        et.addTextChangedListener(registrationHelper);
        et.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            public void onFocusChange(View v, boolean i) {
                if (!i){
                    registrationHelper.notifyFieldsOnFocusChanged(IDField.this, et.getText().toString().trim());
                }
            }
        });
        if (icon!=null) {
            iv = (ImageView)inflated.findViewById(R.id.registerIDImageView);
            iv.setVisibility(View.VISIBLE);
            iv.setImageDrawable(icon);
        }
        lineAbove = (View)inflated.findViewById(R.id.registerIDLine);
        if(showLineAbove) lineAbove.setVisibility(View.VISIBLE);

        displayFooter();
    }
}
