/*
 * Builds the zip code input on the registration form and writes the trimmed entry to the profile's
 * zip. inflateField appends a header, the row and a footer to the shared layout. It registers the
 * helper as text watcher and reports the value on focus loss. Every other method reads that edit
 * text afterwards, so inflateField must run first. Built-in validity checks only length, and the
 * fragment adds rules through isCustomValidZip.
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

public class ZipField extends RegistrationField {
    EditText et;
    Context context;
    RegistrationHelper registrationHelper;
    ImageView iv;

    public ZipField(String fieldName, Context context, LinearLayout linear, LayoutInflater inflater, RegistrationHelper h) {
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
        // Exactly five characters after trimming are required: " 12345 " passes, while "1234" and
        // "123456" fail; the characters themselves are not checked here.
        return ((et.getText().toString().trim().length() == 5));
    }

    @Override
    public boolean isEmpty() {
        return et.getText().toString().trim().matches("");
    }

    @Override
    public boolean hideFieldWithFacebook() {
        // Hidden only if hideWithFacebook is set and the helper's profile already carries a zip.
        return hideWithFacebook && (registrationHelper.p.zip != null);
    }

    @Override
    public void inflateField() {
        displayHeader();

        RelativeLayout rl = (RelativeLayout) inflater.inflate(R.layout.field_zip, linear, false);
        linear.addView(rl);

        et = (EditText) rl.findViewById(R.id.edittext_zipcode);
        et.addTextChangedListener(registrationHelper);

        et.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if(!hasFocus){
                    registrationHelper.notifyFieldsOnFocusChanged(ZipField.this, et.getText().toString().trim());
                }
            }
        });

        // The icon view is looked up and shown only when an icon was configured; otherwise it
        // keeps the visibility set in the layout.
        if (icon != null) {
            iv = (ImageView) rl.findViewById(R.id.registerZipImageView);
            iv.setVisibility(View.VISIBLE);
            iv.setImageDrawable(icon);
        }

        lineAbove = rl.findViewById(R.id.registerZipLine);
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
        return registrationFragment.isCustomValidZip(et.getText().toString().trim());
    }

    @Override
    public void fillProfile(Profile p) {
        p.zip = et.getText().toString().trim();
    }

    @Override
    public boolean didFillProfile(Profile p) {
        // Passes both the profile and the trimmed entry to the fragment, whose answer decides
        // whether the zip counts as filled.
        return  registrationFragment.didFillProfileZip(p, et.getText().toString().trim());
    }
}
