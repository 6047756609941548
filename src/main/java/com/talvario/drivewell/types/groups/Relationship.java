/*
 * Represents a user's membership in a group as read by Gson, and lazily resolves the linked
 * MemberProfile and Group through GroupManager from the user and group URLs in _links. synch()
 * fetches both only when the last fetch is older than a staleness window taken from
 * MemberProfile's PROFILE_FIELDS default. It then records the fetch time. The Observer overload
 * runs the same call on an io thread and delivers the result on the Android main thread. The class
 * is also Parcelable, writing and reading its JSON fields in one fixed order. The transient synch
 * state is left out of the Parcel.
 */
package com.talvario.drivewell.types.groups;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import com.talvario.drivewell.datamodel.GsonHelper;
import com.talvario.drivewell.groups.GroupManager;
import com.talvario.drivewell.types.ResultSegment;
import com.google.gson.annotations.SerializedName;
import com.google.gson.reflect.TypeToken;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.Observer;

import java.lang.reflect.Type;
import java.util.Date;
import java.util.concurrent.TimeUnit;

public class Relationship implements Parcelable, Selectable {

    public static Type SERIALIZABLE_TYPE = new TypeToken<Relationship>() {
    }.getType();
    public static Type RESULTSEGMENT_TYPE = new TypeToken<ResultSegment<Relationship>>() {
    }.getType();

    /**
     * Epoch milliseconds of the last completed synch. The value 0 means never synched, which
     * hasSynched() relies on.
     */
    transient long mLastSynchMilli = 0;
    transient MemberProfile mRelatedProfile;
    transient Group mRelatedGroup = null;
    final TimeUnit mMaxStaleUnit = MemberProfile.mStaleUnit;

    /**
     * Both constructors run this initializer, so every instance gets the window. If the map yields
     * null for PROFILE_FIELDS, unboxing throws NullPointerException during construction.
     */
    transient long mMaxStaleSeconds = getMaxStateTime();

    @SerializedName("id")
    public Integer id;
    @SerializedName("user_id")
    public Integer userId;
    @SerializedName("group_id")
    public Integer groupId;
    @SerializedName("membership_status")
    public MembershipStatus membershipStatus;
    @SerializedName("created_date")
    public Date createdDate;
    @SerializedName("last_modified_date")
    public Date lastModifiedDate;
    @SerializedName("_links")
    public Link links;
    @SerializedName("invitation_code")
    public String invitationCode;

    public static enum MembershipStatus {
        ADMIN,
        MEMBER,
        INVITE_PENDING,
        JOIN_PENDING
    }

    public Relationship() {
    }

    private long getMaxStateTime() {
        return MemberProfile.getDefaultMaxStaleMap().get(MemberProfile.SynchType.PROFILE_FIELDS);
    }

    public Group getRelatedGroup() {
        return mRelatedGroup;
    }

    public MemberProfile getRelatedProfile() {
        return mRelatedProfile;
    }
    
    /**
     * return last sync time or 0 if unsynched
     */
    public long getLastSynchTime() {
        return mLastSynchMilli;
    }
    
    /**
     * Block until the related profile and group have been retrieved from the Group Manager,
     * if the previously synched data is stale.
     * 
     * @return this relationship.
     * @throws InterruptedException 
     */
    public Relationship synch() throws InterruptedException {
        // Example: with a 300-second window the threshold is 300000 ms. A first call always
        // fetches because mLastSynchMilli is 0. After a synch at time t, the next fetch happens
        // only once now exceeds t + 300000.
        if (shouldSynch()) {
            updateRelatedProfile();
            updateRelatedGroup();
            // The time is stamped only after both lookups return. If either throws, the next call
            // retries both.
            mLastSynchMilli = System.currentTimeMillis();
        }
        return this;
    }

    /**
     * Converts the window with mMaxStaleUnit and compares the cutoff (now minus window) against
     * the last synch time. Equality counts as fresh.
     */
    private boolean shouldSynch() {
    	long threshold = mMaxStaleUnit.toMillis(mMaxStaleSeconds);
        return System.currentTimeMillis() - threshold > mLastSynchMilli;
    }
    
    /**
     * Synch the relationship in a background thread and post the result to the
     * provided observer.
     *
     * @param observer receives the synched relationship on the main thread
     */
    public void synch(Observer<Relationship> observer) {
    	
        // Exceptions from synch(), including InterruptedException, are caught and handed to the
        // emitter only when emitter.isDisposed() returns false; nothing is thrown out of subscribe.
        Observable.create(new ObservableOnSubscribe<Relationship>() {
            @Override
            public void subscribe(ObservableEmitter<Relationship> emitter) {
                try {
                    // Runs the blocking synch() on the io scheduler chosen by subscribeOn below,
                    // keeping network waits off the main thread.
                    Relationship result = synch();
                    if (!emitter.isDisposed()) {
                        // The stream carries exactly one item followed by completion, so the
                        // observer sees either one Relationship or one error.
                        emitter.onNext(result);
                        emitter.onComplete();
                    }
                } catch (Exception e) {
                    if (!emitter.isDisposed())
                        emitter.onError(e);
                }
            }
        }).subscribeOn(io.reactivex.schedulers.Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(observer);
    }

    /**
     * True after any completed synch, however old.
     */
    public boolean hasSynched() {
        return mLastSynchMilli > 0;
    }

    /**
     * Determine if this object was synched within the given age.
     * @param unit the time unit of age
     * @param age the quantity of time units
     * @return false if unsynched within the given age
     */
    public boolean hasSynched(TimeUnit unit, int age) {
        // Example: unit MINUTES and age 5 give true only if the last synch was within the past
        // 300000 ms. An instance that never synched (0) gives false.
        return mLastSynchMilli > System.currentTimeMillis() - unit.toMillis(age);
    }

    /*
     * Update mRelatedProfile with the linked MemberProfile object
     * 
     * @throws InterruptedException
     */
    private void updateRelatedProfile() throws InterruptedException {
        // Reads links.user without a null check, so a Relationship deserialized without _links
        // throws NullPointerException from synch().
        mRelatedProfile = GroupManager.get().safeGetLinkedGroupObject(links.user, MemberProfile.SERIALIZABLE_TYPE);
    }

    private void updateRelatedGroup() throws InterruptedException {
    	// The Group type token tells GroupManager which class to build from the group URL. This
    	// has the same non-null _links requirement as the profile lookup.
    	mRelatedGroup = GroupManager.get().safeGetLinkedGroupObject(links.group, Group.SERIALIZABLE_TYPE);
    }
    
    @Override
    public Type getSerializableType() {
        return SERIALIZABLE_TYPE;
    }

    @Override
    public Type getResultSegmentType() {
        return RESULTSEGMENT_TYPE;
    }

    @Override
    public String toJSONString() {
        return GsonHelper.getGson().toJson(this, this.getClass());
    }

    @Override
    public String toString() {
        return String.format("{id = %d, user_id = %d, group_id = %d, membership_status = %s, created_date = %s, last_modified_date = %s, invitation_code = %s, _links = %s}"
                , id, userId, groupId, membershipStatus, createdDate, lastModifiedDate, invitationCode, links);
    }

    @Override
    public String getSelfUrl() {
        if (links != null) {
            if (links.detail != null) {
                return links.detail;
            } else if (links.self != null) {
                return links.self;
            }
        } else {
            return null;
        }
        return null;
    }

    @Override
    public int getId() {
        return id;
    }


    @Override
    public boolean equals(Object o) {
        // Equality compares the toString output. Two instances match when id, user, group, status,
        // dates, invitation code and links all format the same, and the transient synch state
        // plays no part.
        if (o == null || o.getClass() != this.getClass())
            return false;

        Relationship s = (Relationship) o;
        return this.toString().equals(s.toString());
    }

    @Override
    public int hashCode() {
        // Derived from the same string as equals, so equal objects always hash alike.
        return this.toString().hashCode();
    }

    public static class Link {
        @SerializedName("self")
        public String self;
        @SerializedName("detail")
        public String detail;
        @SerializedName("user")
        public String user;
        @SerializedName("group")
        public String group;

        @Override
        public String toString() {
            return String.format("{ detail = '%s', self = '%s', group = '%s', user = '%s'}", detail, self, group, user);
        }

        /**
         * A missing key reads as null. A non-String value under any key throws ClassCastException
         * from the cast.
         */
        static public Link fromBundle(Bundle bundle) {
            Link link = new Link();
            link.self = (String) bundle.get("self");
            link.detail = (String) bundle.get("detail");
            link.group = (String) bundle.get("group");
            link.user = (String) bundle.get("user");
            return link;
        }

        /**
         * Null fields are stored as null entries, which fromBundle reads back as null.
         */
        public Bundle toBundle() {
            Bundle bundle = new Bundle();
            bundle.putString("self", self);
            bundle.putString("detail", detail);
            bundle.putString("group", group);
            bundle.putString("user", user);
            return bundle;
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // Write order must match the Parcel constructor exactly. invitationCode is written last.
        out.writeValue(id);
        out.writeValue(userId);
        out.writeValue(groupId);
        // The enum travels as its name String and is restored with valueOf, keeping null as null.
        out.writeValue(membershipStatus != null ? membershipStatus.name() : null);
        // Dates travel as boxed epoch-millisecond Longs, so null survives the round trip.
        out.writeValue(createdDate != null ? (Long) createdDate.getTime() : null);
        out.writeValue(lastModifiedDate != null ? (Long) lastModifiedDate.getTime() : null);
        // Links go as a nested Bundle. A null is written when there are no links, and the reader
        // maps it back to null links.
        out.writeBundle(links != null ? links.toBundle() : null);
        out.writeValue(invitationCode);
    }

    public static final Parcelable.Creator<Relationship> CREATOR = new Parcelable.Creator<Relationship>() {
        public Relationship createFromParcel(Parcel in) {
            return new Relationship(in);
        }

        public Relationship[] newArray(int size) {
            return new Relationship[size];
        }
    };

    private Relationship(Parcel in) {
        // One class loader serves every readValue call, because only Integer, String and Long
        // values are written.
        ClassLoader cl = Integer.class.getClassLoader();
        id = (Integer) in.readValue(cl);
        userId = (Integer) in.readValue(cl);
        groupId = (Integer) in.readValue(cl);
        String status = (String) in.readValue(cl);
        // valueOf throws IllegalArgumentException if the parcel holds a name that is not a
        // MembershipStatus constant.
        membershipStatus = status != null ? MembershipStatus.valueOf(status) : null;
        Long date = (Long) in.readValue(cl);
        if (date == null) {
            createdDate = null;
        } else {
            createdDate = new Date(date);
        }
        date = (Long) in.readValue(cl);
        if (date == null) {
            lastModifiedDate = null;
        } else {
            lastModifiedDate = new Date(date);
        }
        Bundle bundle = in.readBundle();
        if (bundle != null) {
            links = Link.fromBundle(bundle);
        } else {
            links = null;
        }
        invitationCode = (String) in.readValue(cl);
    }
}
