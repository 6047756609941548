/*
 * Builds the secondary name input from the shared field_name layout and stores its trimmed text in
 * nameSecondary. Validity, emptiness and the no-op autofill all come from NameField. Unlike the
 * primary name field it applies no text style of its own. hideFieldWithFacebook is true only when
 * the flag is set and the helper's profile already holds nameSecondary.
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
import com.talvario.drivewell.app.RegistrationHelper;
import com.talvario.drivewell.model.types.Profile;

public class NameSecondaryField extends NameField {

    /*
    //
    // NECESSITIES
    //
    */

    public NameSecondaryField(String type, Context c, LinearLayout linear, LayoutInflater i, RegistrationHelper rh) {
        super(type, c, linear, i, rh);
    }

    public void fillProfile(Profile p) {
        // Trimmed, so "  ab " is stored as "ab", and a blank box stores an empty string, not null.
        p.nameSecondary = et.getText().toString().trim();
    }

    public boolean didFillProfile(Profile p) {
        return registrationFragment.didFillProfileNameSecondary(p, et.getText().toString().trim());
    }

    public boolean hideFieldWithFacebook(){
        return hideWithFacebook && registrationHelper.p.nameSecondary!=null;
    }

    public void inflateField() {
        displayHeader();

        RelativeLayout inflated = (RelativeLayout)inflater.inflate(R.layout.field_name, linear, false);
        linear.addView(inflated);

        // set UI items
        et = (EditText)inflated.findViewById(R.id.registerNameSecondaryEditText);
        // Shown explicitly because the same field_name layout also serves the primary and
        // first-name fields.
        et.setVisibility(View.VISIBLE);
        et.addTextChangedListener(registrationHelper);
        et.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            public void onFocusChange(View v, boolean i) {
                if (!i){
                    registrationHelper.notifyFieldsOnFocusChanged(NameSecondaryField.this, et.getText().toString().trim());
                }
            }
        });
        if (icon!=null) {
            iv = (ImageView)inflated.findViewById(R.id.registerNameImageView);
            iv.setVisibility(View.VISIBLE);
            iv.setImageDrawable(icon);
        }
        lineAbove = (View)inflated.findViewById(R.id.registerNameLine);
        // The separator line is only ever made visible here, never hidden.
        if(showLineAbove) lineAbove.setVisibility(View.VISIBLE);

        displayFooter();
    }
}
