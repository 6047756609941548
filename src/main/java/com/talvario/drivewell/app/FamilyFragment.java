/*
 * Base for screens that show one group member's profile, which is either supplied directly or
 * fetched from a link stored in the arguments. configureUI picks the source, and both paths end in
 * onMemberProfileRetrieved, which subclasses can override and which rejects a null profile. A
 * fetch is tracked through mMemberRetrievalDisposable. onPause disposes it and marks the fetch
 * pending, and onResume starts it again with the same link.
 */
package com.talvario.drivewell.app;

import android.os.Bundle;

import com.talvario.drivewell.groups.GroupManager;
import com.talvario.drivewell.service.CLog;
import com.talvario.drivewell.types.groups.MemberProfile;

import io.reactivex.disposables.Disposable;
import io.reactivex.Observer;

public class FamilyFragment extends DwFragment {
    public static final String TAG = "FamilyFragment";

    public static final String FAMILY_FRAGMENT_PROFILE_LINK_BUNDLE_KEY = "PROFILE-LINK";

    protected MemberProfile mMemberProfile;
    private Disposable mMemberRetrievalDisposable;
    private boolean mMemberRetrievalPending;

    /**
     * Factory shape for building such fragments from nothing, from an arguments Bundle, or from a
     * profile object.
     */
    public interface Constructor {
        DwFragment create();

        DwFragment create(Bundle bundle);

        DwFragment create(MemberProfile profile);
    }

    /**
     * Returns this so the call can be chained after construction; the profile is held only in a
     * field, not in the arguments.
     */
    public FamilyFragment setProfile(MemberProfile profile) {
        mMemberProfile = profile;
        return this;
    }

    public static Bundle getProfileBundle(MemberProfile profile) {
        Bundle args = new Bundle();
        // Only the profile's self URL is stored, so a fragment built from this Bundle fetches the
        // profile again rather than reusing the object.
        args.putString(FAMILY_FRAGMENT_PROFILE_LINK_BUNDLE_KEY, profile.getSelfUrl());
        return args;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        configureUI(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
        mActivity.setDisplayHomeAsUpEnabled(true);

        // Restarts a fetch that onPause interrupted; the link is read from the arguments again
        // because configureUI took it from there.
        if (mMemberRetrievalPending) {
            mMemberRetrievalPending = false;
            retrieveMemberProfile(getArguments().getString(FAMILY_FRAGMENT_PROFILE_LINK_BUNDLE_KEY));
        }
    }

    @Override
    public void onPause() {
        // Clearing the field here makes any later onNext or onError a no-op through their null
        // checks. An interrupted request is started again in onResume.
        if (mMemberRetrievalDisposable != null) {
            mMemberRetrievalDisposable.dispose();
            mMemberRetrievalPending = true;
        }

        mMemberRetrievalDisposable = null;
        super.onPause();
    }

    protected void configureUI(Bundle savedInstanceState) {
        // With no arguments or no link, a profile set through setProfile is used; without one, the
        // current member from GroupManager.get().me() is used.
        if (getArguments() == null || getArguments().getString(FAMILY_FRAGMENT_PROFILE_LINK_BUNDLE_KEY) == null) {
            // Use the object given
            if (mMemberProfile != null) {
                onMemberProfileRetrieved(mMemberProfile);
            } else {
                mMemberProfile = GroupManager.get().me();
                onMemberProfileRetrieved(mMemberProfile);
            }
        } else {
            String profileLink = getArguments().getString(FAMILY_FRAGMENT_PROFILE_LINK_BUNDLE_KEY);

            retrieveMemberProfile(profileLink);
        }
    }

    private void retrieveMemberProfile(String profileLink) {
        // The observer callbacks check and clear the disposable. A result arriving after onPause
        // cleared it is dropped, and only the first onNext or onError is acted on.
        GroupManager.get().getLinkedGroupObject(profileLink, MemberProfile.SERIALIZABLE_TYPE, new Observer<MemberProfile>() {
            @Override
            public void onSubscribe(Disposable d) {
                // Storing the disposable marks a fetch as in flight; onPause sets the pending flag
                // only when this is non-null.
                mMemberRetrievalDisposable = d;
            }

            @Override
            public void onNext(MemberProfile groupMember) {
                if (mMemberRetrievalDisposable != null) {
                    mMemberRetrievalDisposable = null;

                    mMemberProfile = groupMember;
                    onMemberProfileRetrieved(groupMember);
                }
            }

            @Override
            public void onError(Throwable e) {
                if (mMemberRetrievalDisposable != null) {
                    mMemberRetrievalDisposable = null;
                    onMemberRetrieveError(e);
                }
            }

            @Override
            public void onComplete() {
                // Clearing the field here means a later onPause does not mark an already finished
                // fetch as pending.
                mMemberRetrievalDisposable = null;
            }
        });
    }

    protected void onMemberRetrieveError(Throwable e) {
        // CLog.e takes an Exception, so a Throwable that is not an Exception is logged by its
        // message only.
        if (e instanceof Exception) {
            CLog.e(TAG, "Errors retrieving member profile: " + e.toString(), (Exception) e);
        } else {
            CLog.e(TAG, "Errors retrieving member profile: " + e.toString());
        }
    }

    /**
     * Called when the member's profile data has been retrieved either from the property that was
     * assigned or from a server request.
     *
     * @param profile the data in the profile object.
     */
    protected void onMemberProfileRetrieved(MemberProfile profile) {
        // Wrapping the error in a RuntimeException makes a null profile fail here at once, for
        // example when me() returns null.
        if (profile == null) {
            throw new RuntimeException(new IllegalStateException("Member profile data cannot be null"));
        }

    }
}
