/*
 * Builds the registration token input on the registration form. inflateField appends a header, the
 * token row and a footer to the shared layout. It also wires the edit text to the helper for text
 * changes and for focus loss. The other methods read that edit text after trimming, so they need
 * inflateField to have run first, because et is null until then. Built-in validity only means
 * non-blank, and the fragment adds further rules through isValidCustom.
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

public class RegistrationTokenField extends RegistrationField {
    EditText et;
    Context context;
    /**
     * The same helper handed to the superclass; it watches the text, and its profile p decides
     * whether the field may be hidden.
     */
    RegistrationHelper registrationHelper;
    ImageView iv;

    public RegistrationTokenField(String fieldName, Context context, LinearLayout linear, LayoutInflater inflater, RegistrationHelper h) {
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
        // Trimming first means input of only spaces counts as invalid: "   " becomes "" and fails.
        return !(et.getText().toString().trim().equals(""));
    }

    @Override
    public boolean isEmpty() {
        return et.getText().toString().trim().matches("");
    }

    @Override
    public boolean hideFieldWithFacebook() {
        // Hidden only when the field is set to hide for Facebook sign-up and the helper's profile
        // already holds a token.
        return hideWithFacebook && (registrationHelper.p.regToken != null);
    }

    @Override
    public void inflateField() {
        displayHeader();

        // Inflated with attachToRoot false, so the returned view is the row itself, which addView
        // then places after the header and before the footer.
        RelativeLayout rl = (RelativeLayout) inflater.inflate(R.layout.field_registration_token, linear, false);
        linear.addView(rl);

        et = (EditText) rl.findViewById(R.id.registerTokenEditText);
        et.addTextChangedListener(registrationHelper);

        et.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if(!hasFocus){
                    registrationHelper.notifyFieldsOnFocusChanged(RegistrationTokenField.this, et.getText().toString().trim());
                }
            }
        });

        if (icon != null) {
            iv = (ImageView) rl.findViewById(R.id.registerTokenImageView);
            iv.setVisibility(View.VISIBLE);
            iv.setImageDrawable(icon);
        }

        lineAbove = rl.findViewById(R.id.registerTokenLine);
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
        // The fragment gets the trimmed text, so leading or trailing spaces never reach its check.
        return registrationFragment.isCustomValidRegToken(et.getText().toString().trim());
    }

    @Override
    public void fillProfile(Profile p) {
        p.regToken = et.getText().toString().trim();
    }

    @Override
    public boolean didFillProfile(Profile p) {
        return  registrationFragment.didFillProfileRegToken(p, et.getText().toString().trim());
    }
}
