/*
 * Shows one group invitation at a time from a list passed in the fragment arguments, and lets the
 * user accept or reject it through GroupManager and Invitation calls that report back through
 * RxJava observers. Accepting first re-synchronises invitations, then either joins directly or,
 * when a family group already exists, asks for confirmation, checks that the target group still
 * exists, leaves the current group and joins. Each observer stores its subscription in
 * mOnCloseDisposable so onPause can cancel a running request. Closing sets mJoinedGroupP or
 * mWasErrorP, and onDismiss reads these flags to decide whether to reopen the dialog for the
 * remaining invitations.
 */
package com.talvario.drivewell.app;

import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatDialogFragment;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.talvario.drivewell.R;
import com.talvario.drivewell.common.StringUtils;
import com.talvario.drivewell.groups.GroupException;
import com.talvario.drivewell.groups.GroupManager;
import com.talvario.drivewell.groups.Invitation;
import com.talvario.drivewell.model.Model;
import com.talvario.drivewell.service.CLog;
import com.talvario.drivewell.types.groups.Group;
import com.talvario.drivewell.types.groups.Relationship;
import com.talvario.drivewell.widgets.RoundedImageView;
import com.squareup.picasso.Picasso;

import java.net.UnknownHostException;
import java.util.ArrayList;

public class InvitationsDialogFragment extends AppCompatDialogFragment implements DialogInterface.OnDismissListener {
    public static final String TAG = "InvitationsDialogFragment";

    /**
     * Key for the invitation list in the arguments Bundle; onActivityCreated throws
     * IllegalStateException if it is absent.
     */
    public static final String INVITATIONS_BUNDLE_KEY = "INVITATIONS";


    DwApp mActivity;
    Model mModel;
    ViewGroup mFragmentLayout;

    /**
     * Invitations still to show after the current one. It is set to the tail of the argument list
     * in onActivityCreated, rebuilt by the accept sync, and read by onDismiss to open the next
     * dialog.
     */
    ArrayList<Invitation> mInvitationRelationships = null;
    Invitation mCurrentInvitation;

    int mStyle = STYLE_NORMAL;
    int mTheme = R.style.Base_Theme_AppCompat_Light_Dialog_Alert;

    int mFragmentTitle = 0;
    int mLayoutId = 0;

    /**
     * Subscription of the request in flight. Only one is tracked: each observer overwrites it on
     * subscribe and nulls it when finished, so onPause can dispose whatever is running.
     */
    io.reactivex.disposables.Disposable mOnCloseDisposable = null;
    /**
     * Set only by closeWithError; it stops onDismiss from showing further invitations after a
     * failure.
     */
    boolean mWasErrorP = false;
    /**
     * Set only after a successful join, so onDismiss does not offer more invitations once a group
     * has been joined.
     */
    boolean mJoinedGroupP = false;


    /**
     * Puts the list under INVITATIONS_BUNDLE_KEY. onDismiss also uses it to pass the remaining
     * invitations to the next dialog instance.
     */
    public static Bundle createInvitationArgument(ArrayList<Invitation> invitations) {
        Bundle outState = new Bundle();
        outState.putParcelableArrayList(InvitationsDialogFragment.INVITATIONS_BUNDLE_KEY, invitations);
        return outState;
    }

    /**
     * Title and layout are fixed here, and setStyle is called in the constructor so the style is
     * in place before the dialog is created.
     */
    public InvitationsDialogFragment() {
        mFragmentTitle = R.string.family_invitations_fragment_title;
        mLayoutId = R.layout.fragment_family_invitation;
        setStyle(mStyle, mTheme);
    }

    public static InvitationsDialogFragment newInstance() {
        InvitationsDialogFragment fragment = new InvitationsDialogFragment();
        return fragment;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        // This runs after onCreateView, so mFragmentLayout is already inflated for the
        // findViewById calls below. A missing, null or empty list is rejected with an exception.
        super.onActivityCreated(savedInstanceState);
        Bundle inState = getArguments();
        mInvitationRelationships = new ArrayList<>();
        if (!inState.containsKey(INVITATIONS_BUNDLE_KEY)) {
            throw new IllegalStateException("Can't display Invitation dialog with no data");
        }
        mInvitationRelationships = inState.getParcelableArrayList(INVITATIONS_BUNDLE_KEY);
        if (mInvitationRelationships == null || mInvitationRelationships.size() == 0) {
            throw new IllegalStateException("Can't display Invitation dialog with no data");
        }

        // Example: with invitations A, B and C in the arguments, A is displayed and [B, C] is
        // kept. A one-element list leaves an empty remainder, so onDismiss opens nothing further.
        // Copying the subList into a new ArrayList detaches it from the backing list.
        mCurrentInvitation = mInvitationRelationships.get(0);
        mInvitationRelationships = new ArrayList<>(mInvitationRelationships.subList(1, mInvitationRelationships.size()));

        // Assumes the host activity is a DwApp; any other host fails with ClassCastException here.
        mActivity = (DwApp)getActivity();
        mModel = mActivity.getModel();
        getDialog().setTitle(mFragmentTitle);
        getDialog().setOnDismissListener(this);

        //set inviter profile photo or initials
        RoundedImageView profilePhotoView = (RoundedImageView)mFragmentLayout.findViewById(R.id.rimg_profile_photo);
        TextView memberAbvView = (TextView)mFragmentLayout.findViewById(R.id.txt_member_name_abv);
        // A null photo URL selects the initials view instead of the image. Only one of the two
        // views is visible at a time.
        if (mCurrentInvitation.getPhotoUrl() != null){
            profilePhotoView.setVisibility(View.VISIBLE);
            memberAbvView.setVisibility(View.GONE);

            //set the profile photo image
            Picasso.with(mActivity)
                    .load(mCurrentInvitation.getPhotoUrl())
                    .placeholder(R.drawable.photo_default)
                    .into(profilePhotoView);

        }else {
            profilePhotoView.setVisibility(View.GONE);
            memberAbvView.setVisibility(View.VISIBLE);
            memberAbvView.setText(GroupManager.getMemberAbv(mCurrentInvitation.getInviterProfile()));
        }

        //set inviter name and group name
        TextView txtGreeting = (TextView)mFragmentLayout.findViewById(R.id.txt_invitation_greeting);
        String greetingTemplate = null;

        int inviterNameColor;
        // On API 24 and above the colour comes from Context.getColor; older versions use the
        // deprecated Resources.getColor, which ignores the theme.
        if (Build.VERSION.SDK_INT >=24){
            inviterNameColor = mActivity.getColor(R.color.family_invitations_inviter_highlight_color);
        }else{
            inviterNameColor = mActivity.getResources().getColor(R.color.family_invitations_inviter_highlight_color);
        }
        // The colour becomes a hex string and is the first format argument of the greeting
        // resource, followed by the inviter and group names. The formatted text is then parsed as
        // HTML.
        String invitationHighlightColor = StringUtils.getColorHEXString(inviterNameColor, false);
        greetingTemplate = mActivity.getResources().getString(R.string.family_invitations_greeting, invitationHighlightColor, mCurrentInvitation.getInviterName(), mCurrentInvitation.getNameOfGroup());
        // The two-argument fromHtml with legacy mode is used on API 24 and above, where the
        // one-argument form is deprecated.
        if (Build.VERSION.SDK_INT >=24) {
            txtGreeting.setText(Html.fromHtml(greetingTemplate, Html.FROM_HTML_MODE_LEGACY));
        }else{
            txtGreeting.setText(Html.fromHtml(greetingTemplate));
        }
        //set buttons
        Button acceptButon = (Button) mFragmentLayout.findViewById(R.id.but_join_group);
        // Accepting does not join at once. It first re-synchronises invitations so
        // getOnAcceptSynchObserver can check the choice against fresh state.
        acceptButon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                GroupManager.get().synch(GroupManager.SynchType.INVITATIONS, getOnAcceptSynchObserver());
            }
        });

        // Observer for rejecting the current invitation. onNext only clears the disposable, and
        // the success path runs in onComplete.
        io.reactivex.Observer<Integer> deleteObserver = new io.reactivex.Observer<Integer>() {
            @Override
            public void onSubscribe(io.reactivex.disposables.Disposable d) {
                mOnCloseDisposable = d;
            }

            @Override
            public void onNext(Integer integer) {
                mOnCloseDisposable = null;
            }

            @Override
            public void onError(Throwable e) {
                mOnCloseDisposable = null;
                String errorCause;
                // Failures are split into no network, a 404 from GroupException, and everything
                // else.
                if (e instanceof UnknownHostException){
                    errorCause = mActivity.getResources().getString(R.string.family_error_no_network);

                }else if (e instanceof GroupException && ((GroupException)e).getResponseCode()==404){
                    // the invited group doesn't exist
                    String errorMsg = mActivity.getResources().getString(R.string.family_invitations_reject_non_existent_invitation);
                    // The 404 case only shows a toast and dismisses, without closeWithError.
                    // mWasErrorP stays false, so onDismiss can still show the remaining
                    // invitations.
                    mActivity.toast("InvitationsDialogFragment", errorMsg, Toast.LENGTH_LONG);
                    dismiss(); //close the window
                    return;
                }else{
                    errorCause = mActivity.getResources().getString(R.string.family_error_generic_system);
                }
                String errorMessage = mActivity.getResources().getString(R.string.family_invitations_error_reject_invitation, errorCause);
                closeWithError(e, errorMessage);
            }

            @Override
            public void onComplete() {
                // closeWithSuccess leaves mJoinedGroupP false, so after a successful reject
                // onDismiss moves on to the next invitation if any remain.
                String successMessage = mActivity.getString(R.string.family_invitations_reject_invitation, mCurrentInvitation.getInviterName());
                closeWithSuccess(successMessage);
                //update the UI
                GroupManager.get().notifyGroupStatusChanged();
            }
        };
        //when reject button is clicked
        TextView rejectButton = (TextView) mFragmentLayout.findViewById(R.id.but_txt_ignore_invitation);
        // Reject acts on ACTION_DOWN rather than a click, and returning true consumes every touch
        // event. Each new press therefore starts another reject call.
        rejectButton.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    mCurrentInvitation.reject(deleteObserver);
                }
                return true;
            }
        });

    }


    /**
     * Handles the existence check started from the confirmation dialog; existingGroup is passed
     * through so leave-group logging can name it.
     */
    private io.reactivex.Observer<Boolean> getCheckTargetGroupExistsObserver(final Group existingGroup) {
        return new io.reactivex.Observer<Boolean>() {
            @Override
            public void onSubscribe(io.reactivex.disposables.Disposable d) {
                mOnCloseDisposable = d;
            }

            @Override
            public void onError(Throwable e) {
                mOnCloseDisposable = null;
                String acceptError;
                if (e instanceof UnknownHostException){
                    acceptError = mActivity.getResources().getString(R.string.family_error_no_network);
                }else{
                    acceptError = mActivity.getResources().getString(R.string.family_error_generic_system);
                }

                String errorPlaceHolder = mActivity.getResources().getString(R.string.family_error_accepting_invitation, acceptError, mCurrentInvitation.getNameOfGroup());
                closeWithError(e, errorPlaceHolder);
            }

            // All handling happens in onNext; completion needs no action.
            @Override
            public void onComplete() {

            }

            @Override
            public void onNext(Boolean targetGroupExistsP) {
                mOnCloseDisposable = null;

                // true continues with leave-then-join. false reports the missing group and
                // dismisses without setting mWasErrorP, so remaining invitations can still be
                // chained.
                if (targetGroupExistsP){

                    //leave the current group first, then join
                    GroupManager.get().leaveCurrentGroup(getOnLeaveGroupObserver(existingGroup));
                }else{
                    String errorMsg = mActivity.getResources().getString(R.string.family_error_join_non_existent_group, mCurrentInvitation.getInviterName());
                    mActivity.toast("InvitationsDialogFragment", errorMsg, Toast.LENGTH_LONG);
                    dismiss(); //close the window
                }
            }
        };
    }

    /**
     * Receives the synchronised GroupManager after Accept is pressed and decides which join path
     * to take.
     */
    private io.reactivex.Observer<GroupManager> getOnAcceptSynchObserver() {
        return new io.reactivex.Observer<GroupManager>() {
            @Override
            public void onSubscribe(io.reactivex.disposables.Disposable d) {
                mOnCloseDisposable = d;
            }

            @Override
            public void onNext(GroupManager groupManager) {
                mOnCloseDisposable = null;
                boolean invitationStillExistsP = false;
                // The remaining list is rebuilt from the synced invitations, keeping only groups
                // whose id is greater than the accepted one. Example: accepted id 7 and synced ids
                // 3, 7 and 9 give remaining [9] and invitationStillExistsP true, so id 3 is
                // dropped from the chain.
                final int acceptInvitationId = mCurrentInvitation.getGroupToJoin().getId();
                mInvitationRelationships = new ArrayList<>();
                for (Invitation invitation : groupManager.getInvitations()) {
                    if (invitation.getGroupToJoin().getId() > acceptInvitationId){
                        mInvitationRelationships.add(invitation);
                    }

                    if (invitation.getGroupToJoin().getId() == acceptInvitationId){
                        invitationStillExistsP = true;
                    }
                }
                // If the invitation is still present, an existing family group requires
                // confirmation first; without one, the invitation is accepted directly.
                if (invitationStillExistsP){
                    Group existingGroup = groupManager.getFamilyGroup();
                    // there's an existing group and so user need to confirm to delete/leave first
                    if (existingGroup != null){
                        showDeleteConfirmationDialog(existingGroup);
                    }else{
                        // there's no existing group and so can go ahead to join
                        //then join group
                        mCurrentInvitation.accept(getOnAcceptInvitationObserver());
                    }
                }else{
                    // the invitation isn't valid anymore
                    String errorMsg = mActivity.getResources().getString(R.string.family_error_join_non_existent_group, mCurrentInvitation.getInviterName());
                    mActivity.toast("InvitationsDialogFragment", errorMsg, Toast.LENGTH_LONG);
                    dismiss(); //close the window
                }
            }

            @Override
            public void onError(Throwable e) {
                // Same error text path as the existence check: no network or generic, combined
                // with the group name.
                mOnCloseDisposable = null;
                String acceptError;
                if (e instanceof UnknownHostException){
                    acceptError = mActivity.getResources().getString(R.string.family_error_no_network);

                }else{
                    acceptError = mActivity.getResources().getString(R.string.family_error_generic_system);
                }

                String errorPlaceHolder = mActivity.getResources().getString(R.string.family_error_accepting_invitation, acceptError, mCurrentInvitation.getNameOfGroup());
                closeWithError(e, errorPlaceHolder);
            }

            @Override
            public void onComplete() {

            }
        };

    }

    /**
     * Builds the confirmation dialog, with a different message for administrators. The positive
     * button starts the existence check, and the negative button closes only this alert, leaving
     * the invitation dialog open.
     */
    private void showDeleteConfirmationDialog(final Group existingGroup) {
        AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
        builder.setTitle(R.string.family_invitations_join_group_confirmation_dialog_title);
        if (GroupManager.get().isAdministratorP()){
            builder.setMessage(R.string.family_invitations_join_group_confirmation_dialog_message_admin);
        }else{
            builder.setMessage(R.string.family_invitations_join_group_confirmation_dialog_message);
        }

        builder.setPositiveButton(R.string.family_invitations_join_group_confirmation_dialog_positive, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {

                //first check if the target group still exists
                GroupManager.get().testGroupExists(mCurrentInvitation.getGroupToJoin().getId(), getCheckTargetGroupExistsObserver(existingGroup));
            }
        });

        builder.setNegativeButton(R.string.family_invitations_join_group_confirmation_dialog_negative, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
            }
        });

        AlertDialog alertDialog = builder.create();
        alertDialog.show();
    }

    /**
     * Observer for leaving the current group. onComplete is the only path that continues to
     * accept, and onNext values are ignored.
     */
    io.reactivex.Observer<Boolean> getOnLeaveGroupObserver(final Group existingGroup){
        return new io.reactivex.Observer<Boolean>() {
            @Override
            public void onSubscribe(io.reactivex.disposables.Disposable d) {
                mOnCloseDisposable = d;
            }


            @Override
            public void onError(Throwable e) {
                // some error occurred
                mOnCloseDisposable = null;
                String errorCause;
                if (e instanceof UnknownHostException){
                    errorCause = mActivity.getResources().getString(R.string.family_error_no_network);
                }else{
                    errorCause = mActivity.getResources().getString(R.string.family_error_generic_system);
                }
                String errorPlaceHolder;

                // For administrators the failure is reported with the delete-group text, and for
                // others with the leave-group text naming the inviter.
                if (GroupManager.get().isAdministratorP()){
                    errorPlaceHolder = mActivity.getResources().getString(R.string.family_error_delete_group, errorCause);
                }else{
                    errorPlaceHolder = mActivity.getResources().getString(R.string.family_error_leave_group, errorCause, mCurrentInvitation.getInviterName());
                }
                // The CLog.e overload that takes an Exception is used only when the Throwable is
                // one; an Error is logged as text.
                if (e instanceof Exception){
                    CLog.e(TAG, "Failed to leave group, " + existingGroup, (Exception) e);
                }else {
                    CLog.e(TAG, "Failed to leave group, " + existingGroup + ": " + e.toString());
                }
                closeWithError(e, errorPlaceHolder);
            }

            @Override
            public void onComplete() {
                // leaving the current group has been completed
                mOnCloseDisposable = null;
                CLog.i(TAG, "Left group: " + existingGroup);
                // The accept call is made only after leaving succeeds, so a failed leave never
                // reaches the join step.
                mCurrentInvitation.accept(getOnAcceptInvitationObserver());
            }

            @Override
            public void onNext(Boolean t) {
            }
        };
    }

    /**
     * Final step of every accept path, whether it came directly from the sync or after leaving a
     * group.
     */
    io.reactivex.Observer<Relationship> getOnAcceptInvitationObserver(){
        return new io.reactivex.Observer<Relationship>() {
            @Override
            public void onSubscribe(io.reactivex.disposables.Disposable d) {
                mOnCloseDisposable = d;
            }

            @Override
            public void onError(Throwable e) {
                // some error occurred
                mOnCloseDisposable = null;
                String errorCause;
                if (e instanceof UnknownHostException){
                    errorCause = mActivity.getResources().getString(R.string.family_error_no_network);

                }else{
                    errorCause = mActivity.getResources().getString(R.string.family_error_generic_system);
                }

                String errorPlaceHolder = mActivity.getResources().getString(R.string.family_error_accepting_invitation, errorCause, mCurrentInvitation.getNameOfGroup());
                closeWithError(e, errorPlaceHolder);

            }

            @Override
            public void onComplete() {

                // joining the invited group has been completed
                mOnCloseDisposable = null;

                //make sure the family card is shown
                GroupManager.get().setShouldShowFamilyCard(true);

                //update the UI
                GroupManager.get().notifyGroupStatusChanged();
                //display the 'join successful' message
                String successMessage = mActivity.getString(R.string.family_invitations_successfully_join, mCurrentInvitation.getNameOfGroup());

                // Set before closeWithSuccess calls dismiss, so onDismiss sees it and does not
                // reopen the dialog for remaining invitations.
                mJoinedGroupP = true;
                closeWithSuccess(successMessage);
            }

            @Override
            public void onNext(Relationship t) {
            }
        };
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Inflated without attaching to the container; the reference is kept for view lookups in
        // onActivityCreated.
        mFragmentLayout = (ViewGroup) inflater.inflate(mLayoutId, container, false);
        return mFragmentLayout;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        // Disposing the running request stops its observer from firing after the dialog pauses.
        // Nulling the field afterwards makes a second pause a no-op.
        if (mOnCloseDisposable != null){
            mOnCloseDisposable.dispose();
        }
        mOnCloseDisposable = null;
        super.onPause();
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        // A new dialog opens only when invitations remain, nothing was joined, no error occurred,
        // and the activity is not being recreated for a configuration change. Example: rejecting A
        // from [A, B] leaves [B] with both flags false, so a dialog for B is shown.
        if (mInvitationRelationships.size()>0 && !mJoinedGroupP && !mWasErrorP && !mActivity.isChangingConfigurations()){
            //there are still invitations to display UNLESS the user has already accepted
            //or there was an error
            Bundle dlgArgumentBundle = createInvitationArgument(mInvitationRelationships);
            mActivity.showFragment(TAG, dlgArgumentBundle);
        }
    }

    void closeWithSuccess(String successMessage) {
        // Shows a short toast, then clears the tracked subscription and dismisses. It does not set
        // mJoinedGroupP; callers set it when needed.
        Toast.makeText(mActivity, successMessage, Toast.LENGTH_SHORT).show();
        mOnCloseDisposable = null;

        dismiss();

    }

    void closeWithError(Throwable exception, String systemErrorMessage) {
        // Logs the failure, shows the message and sets mWasErrorP before dismissing, so onDismiss
        // opens no further invitations.
        if (exception instanceof Exception) {
            CLog.e(TAG, exception.toString(), (Exception)exception);
        } else {
            CLog.e(TAG, exception.toString());
        }
        Toast.makeText(mActivity, systemErrorMessage, Toast.LENGTH_SHORT).show();
        mWasErrorP = true;
        mOnCloseDisposable = null;
        dismiss();
    }

}
