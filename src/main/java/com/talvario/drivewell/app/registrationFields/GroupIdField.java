/*
 * Provides a required group-ID text input for the registration form. inflateField adds the header,
 * the field_groupid row and the footer to the shared LinearLayout in that order, and wires the
 * EditText to the RegistrationHelper for text changes and focus loss. A value is valid when it is
 * non-empty after trimming. fillProfile stores the trimmed text in groupId, and didFillProfile
 * hands the same text to registrationFragment's group-ID check. Every accessor reads et, so
 * inflateField must run before any of them.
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

public class GroupIdField extends RegistrationField {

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
        // matches("") is true only for the empty string, so after trimming both "" and "   " count
        // as empty.
        return et.getText().toString().trim().matches("");
    }

    public boolean hideFieldWithFacebook() {
        // Hidden only when the hideWithFacebook flag is set and the helper's profile already holds
        // a groupId; an empty string is non-null and still counts as present.
        return hideWithFacebook && registrationHelper.p.groupId!=null;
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

    /**
     * The base constructor takes no Context, so it is stored here, together with a local reference
     * to the helper.
     */
    public GroupIdField(String type, Context c, LinearLayout linear, LayoutInflater i, RegistrationHelper rh) {
        super(type, linear, i, rh);
        this.context = c;
        this.registrationHelper = rh;
    }

    public void fillProfile(Profile p) {
        p.groupId = et.getText().toString().trim();
    }

    public boolean didFillProfile(Profile p) {
        return registrationFragment.didFillProfileGroupId(p, et.getText().toString().trim());
    }

    public Boolean isValidCustom(){
        return null;
    }

    public void inflateField() {
        displayHeader();

        RelativeLayout inflated = (RelativeLayout)inflater.inflate(R.layout.field_groupid, linear, false);
        linear.addView(inflated);

        // set UI items
        et = (EditText)inflated.findViewById(R.id.registerGroupIdEditText);
        et.addTextChangedListener(registrationHelper);
        et.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            public void onFocusChange(View v, boolean i) {
                if (!i){
                    registrationHelper.notifyFieldsOnFocusChanged(GroupIdField.this, et.getText().toString().trim());
                }
            }
        });
        if (icon!=null) {
            iv = (ImageView)inflated.findViewById(R.id.registerGroupIdImageView);
            iv.setVisibility(View.VISIBLE);
            iv.setImageDrawable(icon);
        }
        lineAbove = (View)inflated.findViewById(R.id.registerGroupIdLine);
        if(showLineAbove) lineAbove.setVisibility(View.VISIBLE);

        displayFooter();
    }
}
