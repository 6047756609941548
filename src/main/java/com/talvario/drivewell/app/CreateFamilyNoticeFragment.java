/*
 * Offers the user the choice to create a family group or leave the screen. Tapping the create
 * button asks GroupManager to create a family and hands it an RxJava Observer; on success the
 * group status is refreshed and family management is opened, while on failure a toast explains the
 * error, telling a missing network apart from other errors. Tapping dismiss pops the back stack
 * without creating anything.
 */
package com.talvario.drivewell.app;

import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.talvario.drivewell.R;
import com.talvario.drivewell.groups.GroupManager;
import com.talvario.drivewell.service.CLog;
import com.talvario.drivewell.types.groups.Group;

import io.reactivex.Observer;
import io.reactivex.disposables.Disposable;

import java.net.UnknownHostException;

public class CreateFamilyNoticeFragment extends DwFragment {
    public static final String TAG = "CreateFamilyNoticeFragment";

    public static CreateFamilyNoticeFragment newInstance() {
        CreateFamilyNoticeFragment f = new CreateFamilyNoticeFragment();
        return f;
    }

    /**
     * Layout and title are set in the constructor, so they are in place before any lifecycle
     * callback runs.
     */
    public CreateFamilyNoticeFragment() {
        mLayoutResId = R.layout.fragment_create_family_notice;
        mTitleResId = R.string.create_family_notice_fragment_title;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        updateUI(savedInstanceState);
    }

    protected void updateUI(Bundle savedInstanceState) {
        Button butCreateFamily = (Button)mFragmentView.findViewById(R.id.but_create_family);

        final Observer<Group> onFamilyCreated = new Observer<Group>() {
            @Override
            public void onSubscribe(Disposable disposable) {
                // do nothing
            }

            @Override
            public void onNext(Group groupCreated) {
                final GroupManager groups = GroupManager.get();
                groups.notifyGroupStatusChanged(); // refresh groups on creation
                mActivity.showFragment("FamilyManagementFragment"); // show FamilyManagementFragment on family creation
            }

            @Override
            public void onError(Throwable t) {

                CLog.e(TAG, t.toString());

                String error;
                // An UnknownHostException means the server name could not be resolved, as when the
                // device is offline, so the no-network text is chosen; any other error gets the
                // generic text.
                if (t instanceof UnknownHostException) {
                    error = mActivity.getResources().getString(R.string.family_error_no_network);
                }else {
                    error = mActivity.getResources().getString(R.string.family_error_generic_system);
                }
                // The chosen reason is passed as the format argument of the cannot-create message,
                // so the toast holds both.
                error = mActivity.getResources().getString(R.string.family_error_cannot_create_family, error);

                mActivity.toast("CreateFamilyNoticeFragment", error, Toast.LENGTH_LONG);
                return;
            }

            @Override
            public void onComplete() {
                // do nothing
            }
        };

        butCreateFamily.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final GroupManager groups = GroupManager.get();
                groups.createAFamily(onFamilyCreated);
            }
        });

        final TextView butDismiss = (TextView) mFragmentView.findViewById(R.id.but_not_create_button);
        butDismiss.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent motionEvent) {
                // Acting on ACTION_DOWN and returning true for every event consumes the whole
                // gesture, so the back stack is popped once per touch and no click event follows.
                if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
                    mActivity.getSupportFragmentManager().popBackStack(); // leave without creating a family
                }
                return true;
            }
        });
    }
}
