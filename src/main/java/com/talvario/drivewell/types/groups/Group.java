/*
 * Holds a group record that Gson maps from the REST JSON and that Android passes between
 * components as a Parcelable. synch() follows the memberships and create_user links through
 * GroupManager to fill the transient member relationships and creator profile. It then stamps
 * mLastSynchMilli, so repeat calls inside the staleness window keep the cached values.
 * synch(Observer) does the same work off the main thread. Parceling carries the id, creator id,
 * name, type, both dates and the links, but not the invitation fields or any transient state.
 */
package com.talvario.drivewell.types.groups;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import com.talvario.drivewell.datamodel.GsonHelper;
import com.talvario.drivewell.groups.GroupManager;
import com.talvario.drivewell.types.ResultSegment;
import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;
import com.google.gson.reflect.TypeToken;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Date;
import java.util.concurrent.TimeUnit;

public class Group implements Parcelable, Selectable {

	//--------------------------------
	// members mapped via GSON REST
	@SerializedName("id")
	public Integer id;

	@SerializedName("create_user_id")
	public Integer creatorUserId;

	@SerializedName("group_name")
	public String groupName;

	@SerializedName("group_type")
	public String group_type;

	@SerializedName("created_date")
	public Date createdDate;

	@SerializedName("last_modified_date")
	public Date lastModifiedDate;

	@SerializedName("invitation_code")
	public String invitationCode;

	@SerializedName("invitation_code_usage_count_left")
	public Integer invitationCodeUsageCount;

	@SerializedName("invitation_code_expiration_date")
	public Date invitationCodeExpiration;

	@SerializedName("make_invitation_code")
	public Boolean makeInvitationCode;
	
	@SerializedName("_links")
	public Link links;

	//--------------------------------
	// members not gson-mapped "transient"

	transient long mLastSynchMilli = 0;

	transient MemberProfile mCreatorProfile;

	/**
	 * Null until updateMemberRelationships() first completes; each later synch replaces the whole
	 * list.
	 */
	transient ArrayList<Relationship> memberRelationships;


	public enum GroupType {FAMILY};


	@Override
	public Type getSerializableType() {
		return SERIALIZABLE_TYPE;
	}

	public static Type SERIALIZABLE_TYPE = new TypeToken<Group>() {}.getType();

	@Override
	public Type getResultSegmentType() {
		return RESULTSEGMENT_TYPE;
	}

	/**
	 * The TypeToken keeps the ResultSegment<Group> type argument, which a plain class literal
	 * would lose to erasure; GroupManager's segment fetches take types like this one.
	 */
	public static Type RESULTSEGMENT_TYPE = new TypeToken<ResultSegment<Group>>(){}.getType();

	@Override
	public String toJSONString() {
		Gson gson = GsonHelper.getGson();
		// Passing getClass() serializes by the runtime class, so a subclass's own mapped fields
		// are included; transient fields are left out.
		return gson.toJson(this,getClass());
	}
	
	@Override
	public String getSelfUrl() {
		// Prefers the detail link over self; returns null when links is absent or both URLs are
		// null.
		String url = null;
		if (links != null) {
			if (links.detail != null) {
				url = links.detail;
			}
			else if (links.self != null) {
				url = links.self;
			}
		}
		return url;
	}

	@Override
	public int getId() {
		return id;
	}

	public static class Link {
		//--------------------------------
		// attributes mapped via GSON REST
		@SerializedName("detail")
		public String detail;
		@SerializedName("self")
		public String self;
		@SerializedName("create_user")
		public String creator_user;
		@SerializedName("memberships")
		public String memberships;

		@Override
		public String toString() {
			return String.format("{ detail = '%s', self = '%s', create_user = '%s', memberships = '%s'}",detail,self,creator_user,memberships);
		}

		/**
		 * Keys mirror toBundle(), including creator_user, which differs from the JSON name
		 * create_user; a missing key leaves that field null.
		 */
		public static Link fromBundle(Bundle bndl) {
			Link l = new Link();
			l.self = (String)bndl.get("self");
			l.detail = (String)bndl.get("detail");
			l.creator_user = (String)bndl.get("creator_user");
			l.memberships = (String)bndl.get("memberships");
			return l;
		}

		public Bundle toBundle() {
			Bundle bundle=new Bundle();
			bundle.putString("self",self);
			bundle.putString("detail", detail);
			bundle.putString("creator_user", creator_user);
			bundle.putString("memberships", memberships);
			return bundle;
		}
	}

	@Override
	public String toString() {
		return String.format("{id = %d, group_name = '%s', group_type = %s, create_user_id = %d, created_date = '%s', last_modified_date = '%s', invitation_code='%s', " +
				"invitation_code_usage_count_left = %s, invitation_code_expiration_date = %s, _links = %s}", 
				id,groupName,group_type,creatorUserId,createdDate,lastModifiedDate,invitationCode,
				invitationCodeUsageCount,invitationCodeExpiration,links); 
	}

	/**
	 * Tri-state: null when the code, its expiration or its remaining use count is unknown.
	 * Otherwise true if the expiration is before now or the count is below 1, so a count of 0 with
	 * a future date still gives true.
	 */
	public Boolean isInvitationCodeExpired() {
		if (invitationCode == null || invitationCodeExpiration == null || invitationCodeUsageCount == null)
			return null;
		Date now = new Date();
		return (invitationCodeExpiration.getTime() < now.getTime()) || (invitationCodeUsageCount < 1);
	}

	public ArrayList<Relationship> getMemberRelationships() {
		return memberRelationships;
	}

	public MemberProfile getCreatorsProfile() {
		return mCreatorProfile;
	}

	public Group() {}

	/**
	 * gets updated creator profile and member relationship details over internet if older than 20 minutes. Otherwise it retrieves cached values
	 * @throws InterruptedException
	 */

	public Group synch() throws InterruptedException{
		long now = System.currentTimeMillis();

		// mStaleUnit is seconds, so 10*120 = 1200 s = 1,200,000 ms. With mLastSynchMilli at 0, the
		// first call always fetches. Both updates read links, so links must be set before this
		// runs.
		if ((now  -  MemberProfile.mStaleUnit.toMillis(10*120))  >  mLastSynchMilli) {
			updateMemberRelationships();
			updateCreatorProfile();
			// Stamped only after both fetches return; if either throws, the old time stays and the
			// next call tries again.
			mLastSynchMilli = System.currentTimeMillis();
		}

		return this;
	}

	public void synch(Observer<Group> observer) {

		// Deferred: synch() runs only when the observer subscribes, on an io thread. The result or
		// error is delivered on the Android main thread.
		Observable<Group> observable =
				Observable.create(new ObservableOnSubscribe<Group>() {
					@Override
					public void subscribe(ObservableEmitter<Group> sub) {
						try {
							Group g = synch();
							// Emits nothing, error included, if the observer disposed while the
							// blocking synch() ran.
							if (!sub.isDisposed()) {
								sub.onNext(g);
								sub.onComplete();
							}
						} catch (Exception e) {
							if (!sub.isDisposed()) {
								sub.onError(e);
							}
						}
					}
				});

		observable.subscribeOn(Schedulers.io())
				.observeOn(AndroidSchedulers.mainThread())
				.subscribe(observer);
	}

	public boolean hasSynched() {
		return (mLastSynchMilli > 0);
	}
	/**
	 * True when the last synch lies inside the window; for example, hasSynched(MINUTES, 5) looks
	 * back 300,000 ms. With no synch yet (0) it is false.
	 */
	public boolean hasSynched(TimeUnit unit, int value) {
		return (mLastSynchMilli > System.currentTimeMillis() - unit.toMillis(value));
	}

	void updateMemberRelationships() throws InterruptedException {
		// Pages through all segments at the memberships link and replaces the cached list.
		memberRelationships = GroupManager.get().safeGetAllSegmentData(Relationship.RESULTSEGMENT_TYPE, links.memberships);
	}

	void updateCreatorProfile() throws InterruptedException {
		// Replaces the cached creator profile with the MemberProfile found at the create_user
		// link.
		mCreatorProfile = GroupManager.get().safeGetLinkedGroupObject(links.creator_user, MemberProfile.SERIALIZABLE_TYPE);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// This order must match the reads in Group(Parcel). Null boxed values are allowed, and
		// dates go as epoch millis or null.
		dest.writeValue(id);
		dest.writeValue(creatorUserId);
		dest.writeValue(groupName);
		dest.writeValue(group_type);
		dest.writeValue((createdDate==null)?null:createdDate.getTime());
		dest.writeValue((lastModifiedDate==null)?null:lastModifiedDate.getTime());
		dest.writeBundle((links == null)?null:links.toBundle());
	}

	private Group(Parcel in) {
		ClassLoader loader = Integer.class.getClassLoader();
		// Reads follow writeToParcel's order exactly. Invitation fields and transient state stay
		// at their defaults, so a restored group counts as never synched.
		id = (Integer) in.readValue(loader);
        creatorUserId = (Integer) in.readValue(loader);
        groupName = (String) in.readValue(loader);
        group_type = (String) in.readValue(loader);
        Long createdMilli = (Long) in.readValue(loader);
        if (createdMilli == null)
        	createdDate = null;
        else
        	createdDate = new Date(createdMilli);
        Long lastModifiedMilli = (Long) in.readValue(loader);
        if (lastModifiedMilli == null)
        	lastModifiedDate = null;
        else
        	lastModifiedDate = new Date(lastModifiedMilli);
        // A null bundle, written when links was absent, restores links as null.
        Bundle bndl = in.readBundle();
        if (bndl != null) links = Link.fromBundle(bndl);
        else links = null;
	}

	@SuppressWarnings("unused")
	public static final Creator<Group> CREATOR = new Creator<Group>() {
        @Override
        public Group createFromParcel(Parcel in) {
            return new Group(in);
        }

        @Override
        public Group[] newArray(int size) {
            return new Group[size];
        }
    };

}
