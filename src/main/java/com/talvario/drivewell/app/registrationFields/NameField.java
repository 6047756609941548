/*
 * Abstract base for the name inputs: it holds the shared EditText, icon view, Context and helper.
 * It defines validity as a minimum trimmed length taken from the usernameMinLength integer
 * resource. Subclasses supply the layout, the profile field they write and the fill check.
 */
package com.talvario.drivewell.app.registrationFields;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.talvario.drivewell.R;
import com.talvario.drivewell.app.RegistrationField;
import com.talvario.drivewell.app.RegistrationHelper;
import com.talvario.drivewell.model.types.Profile;

public abstract class NameField extends RegistrationField {

    /*
    //
    // ENFORCES
    //
    */

    public EditText getEditText(){
        return et;
    }

    public boolean isValid(){
        // Example: "  ab " trims to "ab", length 2, which passes only if usernameMinLength is at
        // most 2; an empty field fails whenever that minimum is above 0.
        return et.getText().toString().trim().length()>=context.getResources().getInteger(R.integer.usernameMinLength);
    }

    public boolean isEmpty(){
        return et.getText().toString().trim().matches("");
    }

    public void processFocusAutofill(RegistrationField currentField, String s){
    }

    public Boolean isValidCustom(){
        return null;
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

    public NameField(String type, Context c, LinearLayout linear, LayoutInflater i, RegistrationHelper rh){
        super(type, linear, i, rh);
        this.context = c;
        this.registrationHelper = rh;
    }

    public abstract boolean didFillProfile(Profile p);

    public abstract void fillProfile(Profile p);

    public abstract void inflateField();
}
