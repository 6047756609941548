/*
 * Provides a required local-chapter text input. Like the group-ID field, it stores its trimmed
 * text in the profile's groupId and checks that same groupId when deciding whether to hide. It
 * differs in its layout, field_local_chapter, and in calling registrationFragment's local-chapter
 * check from didFillProfile. inflateField places the header, the row and the footer in order and
 * hooks the EditText to the RegistrationHelper for text and focus-loss events; the other methods
 * read et, so they depend on inflateField having run.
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

public class LocalChapterField extends RegistrationField {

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

    public LocalChapterField(String type, Context c, LinearLayout linear, LayoutInflater i, RegistrationHelper rh) {
        super(type, linear, i, rh);
        this.context = c;
        this.registrationHelper = rh;
    }

    public void fillProfile(Profile p) {
        // Writes groupId, so if a group-ID field fills the same profile too, whichever fillProfile
        // runs last sets the value.
        p.groupId = et.getText().toString().trim();
    }

    public boolean didFillProfile(Profile p) {
        return registrationFragment.didFillProfileLocalChapter(p, et.getText().toString().trim());
    }

    public Boolean isValidCustom(){
        return null;
    }

    public void inflateField() {
        displayHeader();

        RelativeLayout inflated = (RelativeLayout)inflater.inflate(R.layout.field_local_chapter, linear, false);
        linear.addView(inflated);

        // set UI items
        et = (EditText)inflated.findViewById(R.id.registerLocalChapterEditText);
        et.addTextChangedListener(registrationHelper);
        et.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            public void onFocusChange(View v, boolean i) {
                if (!i){
                    // Fires only on focus loss (i is false), passing this field and its trimmed
                    // text to the helper.
                    registrationHelper.notifyFieldsOnFocusChanged(LocalChapterField.this, et.getText().toString().trim());
                }
            }
        });
        if (icon!=null) {
            iv = (ImageView)inflated.findViewById(R.id.registerLocalChapterImageView);
            iv.setVisibility(View.VISIBLE);
            iv.setImageDrawable(icon);
        }
        lineAbove = (View)inflated.findViewById(R.id.registerLocalChapterLine);
        // lineAbove keeps the layout's default visibility unless showLineAbove is set; nothing
        // here hides it.
        if(showLineAbove) lineAbove.setVisibility(View.VISIBLE);

        displayFooter();
    }
}
