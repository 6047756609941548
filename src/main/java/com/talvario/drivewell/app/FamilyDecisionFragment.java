/*
 * Lets the user either create a family group or go on to join one by code, but only when they are
 * not already in a family. Both buttons go through synchFamily and check getFamilyGroup first. If
 * a group exists, an error is shown and both buttons are disabled. Creation goes through
 * backgroundResult and opens the management screen on success or an error dialog on failure.
 */
package com.talvario.drivewell.app;

import android.widget.Button;

import com.talvario.drivewell.R;

public class FamilyDecisionFragment extends DwRxFragment {
    public static final String TAG = "FamilyDecisionFragment";

    public static FamilyDecisionFragment newInstance() {
        return new FamilyDecisionFragment();
    }

    public FamilyDecisionFragment() {
        // Layout and title are set in the constructor, so they are in place before any lifecycle
        // callback runs.
        mLayoutResId = R.layout.fragment_family_decision;
        mTitleResId = R.string.family_decision_fragment_title;
    }

    @Override
    protected void configureUI() {
        Button joinGroupButton = (Button) mFragmentView.findViewById(R.id.but_join_group);
        Button createFamilyButton = (Button) mFragmentView.findViewById(R.id.but_create_family);

        createFamilyButton.setOnClickListener((v) -> {
            synchFamily((groupManager) -> {
                if (groupManager.getFamilyGroup() != null) {
                    acknowledgeDialog(R.string.family_generic_error_dialog_title,
                            R.string.family_create_join_multiple_group_error);

                    // Both buttons are disabled because either action would put the user into a
                    // second group.
                    createFamilyButton.setEnabled(false);
                    joinGroupButton.setEnabled(false);
                } else {
                    // createAFamily is handed to backgroundResult and its result value is ignored.
                    // Success opens FamilyManagementFragment, and a failure shows the
                    // cannot-create error.
                    backgroundResult(() -> groupManager.createAFamily(),
                            (ignored) -> mActivity.showFragment("FamilyManagementFragment"),
                            (t) -> errorAcknowledgeDialog(t, R.string.family_error_cannot_create_family)
                    );
                }
            });
        });

        joinGroupButton.setOnClickListener((v) -> {
            synchFamily((groupManager) -> {
                if (groupManager.getFamilyGroup() != null) {
                    acknowledgeDialog(R.string.family_generic_error_dialog_title,
                            R.string.family_create_join_multiple_group_error);

                    createFamilyButton.setEnabled(false);
                    joinGroupButton.setEnabled(false);
                } else {
                    mActivity.showFragment("FamilyJoinByCodeFragment");
                }
            });
        });
    }
}
