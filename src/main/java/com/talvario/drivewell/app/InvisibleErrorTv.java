/*
 * Holds a field name and a RegistrationHelper, and can add an error view to the registration form.
 * setInvisibleTvStyle inflates the invisible_error_tv layout, makes visible the child whose id the
 * helper resolves from a name, and appends the result to the registerLayout container.
 */
package com.talvario.drivewell.app;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.talvario.drivewell.R;

public class InvisibleErrorTv {
    private String fieldName;
    private RegistrationHelper registrationHelper;

    public InvisibleErrorTv(String field, RegistrationHelper registrationHelper) {
        fieldName = field;
        this.registrationHelper = registrationHelper;
    }

    private void setInvisibleTvStyle(String name, boolean isLayout) {
        int id = registrationHelper.getResource(name, "id");
        LayoutInflater inflater = LayoutInflater.from(registrationHelper.context);
        LinearLayout layout = (LinearLayout) registrationHelper.mFragmentView.findViewById(R.id.registerLayout);

        // Inflated with no parent, so the root's layout params are not applied until addView
        // attaches it.
        RelativeLayout relative = (RelativeLayout)inflater.inflate(R.layout.invisible_error_tv, null, false);
        relative.findViewById(id).setVisibility(View.VISIBLE);
        layout.addView(relative);
    }
}
