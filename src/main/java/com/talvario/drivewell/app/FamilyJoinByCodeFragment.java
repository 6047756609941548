/*
 * Lets a user join a family group by typing an invitation code. The join button is enabled only
 * when the trimmed text has the configured code length and joining is still possible. Pressing it
 * first synchs the family state and refuses if the user already belongs to a family group.
 * Otherwise it joins in the background and then shows FamilyManagementFragment, reporting any
 * failure in a dialog.
 */
package com.talvario.drivewell.app;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.talvario.drivewell.R;
import com.talvario.drivewell.groups.GroupException;

public class FamilyJoinByCodeFragment extends DwRxFragment {
    public static final String TAG="FamilyJoinByCodeFragment";
    public static FamilyJoinByCodeFragment newInstance() {
        return new FamilyJoinByCodeFragment();
    }

    public FamilyJoinByCodeFragment() {
        mLayoutResId=R.layout.fragment_join_by_code;
        mTitleResId=R.string.family_join_with_code_fragment_title;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    /**
     * Cleared once the user is found to be in a family group already; after that, no text change
     * can enable the button again.
     */
    boolean mJoinPossibleP=true;

    @Override
    protected void configureUI() {
        int invitationCodeLength = getResources().getInteger(R.integer.familyInvitationCodeLength);
        EditText invCodeEditor = mFragmentView.findViewById(R.id.edit_invitation_code);
        Button submitButton = mFragmentView.findViewById(R.id.but_join_group);

        invCodeEditor.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                // The length must match exactly. With a configured length of 6, "abc123 " with a
                // trailing space enables the button, but "abc12" does not.
                submitButton.setEnabled(mJoinPossibleP && charSequence.toString().trim().length()==invitationCodeLength);
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });

        // Starts disabled because the field has not been checked yet.
        submitButton.setEnabled(false);

        FamilyJoinByCodeFragment that=this;

        submitButton.setOnClickListener((View v) -> {
            that.synchFamily(manager->{
                if (manager.getFamilyGroup()!=null) {
                    // A user may belong to only one family group, so the join is refused here.
                    acknowledgeDialog(R.string.family_generic_error_dialog_title, R.string.family_create_join_multiple_group_error);
                    mJoinPossibleP = false;
                    submitButton.setEnabled(false);
                }
                else {
                    backgroundResult(() -> {
                        try {
                            return manager.joinGroupByInvitation(invCodeEditor.getText().toString().trim());
                        } catch (Exception e) {
                            // A GroupException passes through unchanged to the error handler; any
                            // other exception is wrapped in a RuntimeException.
                            if (e instanceof GroupException) throw (GroupException)e;
                            throw new RuntimeException(e);
                        }
                    }, (group) -> {
                        mActivity.showFragment("FamilyManagementFragment");
                    }, (e) -> {
                        groupErrorAcknowledgeDialog(e);
                    });
                }
                }
            );
        });
    }
}
