/*
 * Builds the first-name input of the registration form and copies its trimmed text into the
 * profile's firstName. It reuses its parent's shared name layout and focus-loss reporting. It
 * inherits the parent's didFillProfile, hideFieldWithFacebook and email autofill unchanged, and
 * all three work on namePrimary rather than firstName.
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

public class FirstNameField extends NamePrimaryField {

    public FirstNameField(String type, Context c, LinearLayout linear, LayoutInflater i, RegistrationHelper rh) {
        super(type, c, linear, i, rh);
    }

    public void fillProfile(Profile p) {
        // Reads et, which only inflateField assigns, so calling this before inflation throws a
        // NullPointerException.
        p.firstName = et.getText().toString().trim();
    }

    public void inflateField() {
        displayHeader();

        RelativeLayout inflated = (RelativeLayout)inflater.inflate(R.layout.field_name, linear, false);
        linear.addView(inflated);

        // set UI items
        et = (EditText)inflated.findViewById(R.id.registerFirstNameEditText);
        // Made visible explicitly, as the primary and secondary name fields do with their own
        // EditText in the same field_name layout.
        et.setVisibility(View.VISIBLE);
        et.addTextChangedListener(registrationHelper);
        et.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            public void onFocusChange(View v, boolean i) {
                if (!i){
                    registrationHelper.notifyFieldsOnFocusChanged(FirstNameField.this, et.getText().toString().trim());
                }
            }
        });
        if (icon!=null) {
            iv = (ImageView)inflated.findViewById(R.id.registerNameImageView);
            iv.setVisibility(View.VISIBLE);
            iv.setImageDrawable(icon);
        }
        lineAbove = (View)inflated.findViewById(R.id.registerNameLine);
        if (showLineAbove) {
            lineAbove.setVisibility(View.VISIBLE);
        }
        // Applied after inflation and regardless of type, unlike the parent's choice between the
        // primary and secondary styles.
        et.setTextAppearance(context, R.style.firstName);

        displayFooter();
    }

}
