/*
 * A dialog field for age whose chosen text is turned into a number for the profile's ageRange,
 * with its own title style.
 */
package com.talvario.drivewell.app.registrationFields;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.LinearLayout;

import com.talvario.drivewell.R;
import com.talvario.drivewell.app.RegistrationHelper;
import com.talvario.drivewell.model.types.Profile;

public class DialogAgeField extends DialogField {

    public DialogAgeField(String fieldTitle, Context context, LinearLayout linear, LayoutInflater inflater, RegistrationHelper registrationHelper) {
        super(fieldTitle, context, linear, inflater, registrationHelper);
    }

    @Override
    protected void setTitleStyle() {
        tvTitle.setTextAppearance(context, R.style.ageDialog);
    }

    @Override
    public boolean hideFieldWithFacebook() {
        // The field is hidden only when hideWithFacebook is set and the helper's p already has an
        // ageRange.
        return (hideWithFacebook && registrationHelper.p.ageRange != null);
    }

    @Override
    public void fillProfile(Profile profile) {
        try {
            // Only the first two characters are parsed, so a selection reading 25 to 34 gives 25.
            // If those characters are not digits, the NumberFormatException is caught and printed,
            // and ageRange is left unchanged.
            String ageAsString = tvSelection.getText().toString().trim().substring(0, 2);
            int age = Integer.parseInt(ageAsString);
            profile.ageRange = age;
        } catch (NumberFormatException nfe) {
            nfe.printStackTrace();
        }
    }

    @Override
    public boolean didFillProfile(Profile profile) {
        return registrationFragment.didFillProfileDialogAge(profile, tvSelection.getText().toString().trim());
    }
}
