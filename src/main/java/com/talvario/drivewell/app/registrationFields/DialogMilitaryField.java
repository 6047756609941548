/*
 * A dialog field whose chosen text, trimmed, is stored as the profile's groupId, with its own
 * title style.
 */
package com.talvario.drivewell.app.registrationFields;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.LinearLayout;

import com.talvario.drivewell.R;
import com.talvario.drivewell.app.RegistrationHelper;
import com.talvario.drivewell.model.types.Profile;

public class DialogMilitaryField extends DialogField {

    public DialogMilitaryField(String fieldTitle, Context context, LinearLayout linear, LayoutInflater inflater, RegistrationHelper registrationHelper) {
        super(fieldTitle, context, linear, inflater, registrationHelper);
    }

    @Override
    protected void setTitleStyle() {
        tvTitle.setTextAppearance(context, R.style.militaryStatusDialog);
    }

    @Override
    public boolean hideFieldWithFacebook() {
        // The field is hidden only when hideWithFacebook is set and the helper's p already has a
        // groupId.
        return (hideWithFacebook && registrationHelper.p.groupId != null);
    }

    @Override
    public void fillProfile(Profile profile) {
        // The whole displayed entry is stored as is, not as an index or a parsed number.
        profile.groupId = tvSelection.getText().toString().trim();
    }

    @Override
    public boolean didFillProfile(Profile profile) {
        return registrationFragment.didFillProfileDialogMilitary(profile, tvSelection.getText().toString().trim());
    }
}
