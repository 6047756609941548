/*
 * Represents a pending invitation to join a group, pairing display data (group name, inviter name
 * and photo) with the Relationship record that backs it. Accepting marks that Relationship as
 * MEMBER and sends it through GroupManager.putObject. Rejecting deletes it by id from the
 * user-groups endpoint, and results of both go to the caller's Observer. Equality and hashing both
 * use the formatted toString, so two invitations are equal when all four fields render the same.
 * It can be passed through a Parcel.
 */
package com.talvario.drivewell.groups;

import android.os.Parcel;
import android.os.Parcelable;

import com.talvario.drivewell.types.groups.Group;
import com.talvario.drivewell.types.groups.MemberProfile;
import com.talvario.drivewell.types.groups.Relationship;

import io.reactivex.Observer;
import io.reactivex.disposables.Disposable;

public class Invitation implements Parcelable {

    Relationship mRelation = null;
    String mGroup = null;
    String mDisplayName = null;
    String mProfilePhotoUrl = null;
    public String getPhotoUrl() { return mProfilePhotoUrl; }
    public String getInviterName() { return mDisplayName; }
    public String getNameOfGroup() { return mGroup; }

    public boolean equals(Object obj) {
        if(obj == null) {
            return false;
        }

        if(obj.getClass() == getClass()) {
            // Compares the rendered strings, so Relationship's own toString decides whether two
            // backing relations count as equal.
            return toString().equals(((Invitation)obj).toString());
        }

        return false;
    }

    /** @return the group that the invitation gives you permission to join */
    public Group getGroupToJoin() { return mRelation.getRelatedGroup(); }

    /** @return the group admin profile issuing the invitation */
    public MemberProfile getInviterProfile() { return getGroupToJoin().getCreatorsProfile(); }

    //accept the invitation, i.e. join the related group
    public void accept(Observer<Relationship> observer) {
        // The shared Relationship is set to MEMBER before the put and is returned to its prior
        // status if the put fails.
        final Relationship.MembershipStatus previousStatus = mRelation.membershipStatus;
        // The change is made on the shared object before the request so the put sends the MEMBER
        // status.
        mRelation.membershipStatus = Relationship.MembershipStatus.MEMBER;
        GroupManager.get().putObject(mRelation, new Observer<Relationship>() {
            // Each callback is forwarded unchanged to the caller's observer, so it sees the same
            // subscription and result.
            @Override
            public void onSubscribe(Disposable d) { observer.onSubscribe(d); }

            @Override
            public void onNext(Relationship relationship) { observer.onNext(relationship); }

            @Override
            public void onError(Throwable e) {
                mRelation.membershipStatus = previousStatus;
                observer.onError(e);
            }

            @Override
            public void onComplete() { observer.onComplete(); }
        });
    }

    //reject the invitation, i.e. remove the invitation from the user's groups
    public void reject(Observer<Integer> observer) {
        // Deletes by the Relationship's id; the local mRelation is left unchanged.
        GroupManager.get().deleteObject(GroupManager.BaseDataEndpoint.USER_GROUPS, mRelation.getId(), observer);
    }

    public Invitation(String groupName, String displayName, String photoUrl, Relationship relation) {
        mRelation = relation;
        mGroup = groupName;
        mDisplayName = displayName;
        mProfilePhotoUrl = photoUrl;
    }

    public String toString() {
        return String.format("{group_joining:'%s', inviter:'%s', inviter_photo:'%s', invitation: %s}", mGroup, mDisplayName, mProfilePhotoUrl, mRelation);
    }

    /**
     * Matches equals, which also compares toString output, so equal invitations hash alike.
     */
    public int hashCode() { return toString().hashCode(); }

    private Invitation(Parcel in) {
        // Fields are read in the same order writeToParcel writes them; changing one order without
        // the other misaligns every field.
        mRelation = (Relationship) in.readValue(null);
        mGroup = in.readString();
        mDisplayName = in.readString();
        mProfilePhotoUrl = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeValue(mRelation);
        dest.writeString(mGroup);
        dest.writeString(mDisplayName);
        dest.writeString(mProfilePhotoUrl);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Parcelable.Creator<Invitation> CREATOR = new Parcelable.Creator<Invitation>() {
        @Override
        public Invitation createFromParcel(Parcel in) {
            return new Invitation(in);
        }

        @Override
        public Invitation[] newArray(int size) {
            return new Invitation[size];
        }
    };
}
