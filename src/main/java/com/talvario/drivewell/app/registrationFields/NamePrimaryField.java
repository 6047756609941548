/*
 * Builds the primary name input from the shared field_name layout and writes its trimmed text to
 * namePrimary. hideFieldWithFacebook reports true when the flag is set and the helper's profile
 * already has namePrimary. The field's type string chooses its text style. When
 * processFocusAutofill is called with an email-typed field and a valid address, it fills an empty
 * name box with the part of that address before the @ sign.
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

public class NamePrimaryField extends NameField {

    /*
    //
    // NECESSITIES
    //
    */

    public NamePrimaryField(String type, Context c, LinearLayout linear, LayoutInflater i, RegistrationHelper rh) {
        super(type, c, linear, i, rh);
    }

    public void fillProfile(Profile p) {
        p.namePrimary = et.getText().toString().trim();
    }

    public boolean didFillProfile(Profile p) {
        return registrationFragment.didFillProfileNamePrimary(p, et.getText().toString().trim());
    }

    public boolean hideFieldWithFacebook(){
        return hideWithFacebook && registrationHelper.p.namePrimary!=null;
    }

    public void inflateField() {
        displayHeader();

        RelativeLayout inflated = (RelativeLayout)inflater.inflate(R.layout.field_name, linear, false);
        linear.addView(inflated);

        // set UI items
        et = (EditText)inflated.findViewById(R.id.registerNamePrimaryEditText);
        et.setVisibility(View.VISIBLE);
        et.addTextChangedListener(registrationHelper);
        et.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            public void onFocusChange(View v, boolean i) {
                if (!i){
                    registrationHelper.notifyFieldsOnFocusChanged(NamePrimaryField.this, et.getText().toString().trim());
                }
            }
        });
        if (icon!=null) {
            iv = (ImageView)inflated.findViewById(R.id.registerNameImageView);
            iv.setVisibility(View.VISIBLE);
            iv.setImageDrawable(icon);
        }
        lineAbove = (View)inflated.findViewById(R.id.registerNameLine);
        if(showLineAbove) lineAbove.setVisibility(View.VISIBLE);

        // text style distinguishes namePrimary from nameSecondary
        if(this.type.equals("primary"))
            et.setTextAppearance(context, R.style.namePrimary);
        else if(this.type.equals("secondary"))
            et.setTextAppearance(context, R.style.nameSecondary);

        displayFooter();
    }

    public void processFocusAutofill(RegistrationField currentField, String s){
        // Compares the string form of the type, so only a field whose type reads exactly "email"
        // triggers autofill.
        if (currentField.getType().toString().equals("email")){
            // The emptiness test here uses the untrimmed text, so a box holding only spaces counts
            // as filled and is not overwritten.
            if (EmailUtils.isValidEmail(s.trim()) && et.getText().toString().isEmpty()){
                // Splits s as passed, not its trimmed copy, so " name@domain" gives " name" with
                // the leading space kept.
                String email = s.split("@")[0];
                et.setText(email);
                // Puts the cursor after the inserted text instead of leaving it at position 0.
                et.setSelection(et.getText().length());
            }
        }
    }
}
