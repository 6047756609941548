/*
 * Represents a member profile: Gson maps id, username and _links from JSON, and GroupManager
 * lazily fetches drives, scores, profile fields and streaks into transient fields. Each part is a
 * SynchType with a last-fetch time in mLastSynchMap and a maximum age in seconds in mMaxStaleMap.
 * Every update method checks shouldResynch() before fetching and stamps the time afterwards.
 * synch(set) expands ALL and dispatches to those updates; the Observer overloads run it on an io
 * thread and report on the main thread.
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
import java.util.HashMap;
import java.util.HashSet;
import java.util.concurrent.TimeUnit;

public class MemberProfile implements Parcelable, Selectable {
	public static class Link {
		//--------------------------------
		// attributes mapped via GSON REST
		@SerializedName("detail")
		public String detail;
		@SerializedName("self")
		public String self;
		@SerializedName("usergroups")
		String usergroups;
		@SerializedName("current_score")
		public String currentScore;
		@SerializedName("score_history")
		public String scoreHistory;
		@SerializedName("drives")
		String drives;
		@SerializedName("profile_fields")
		String profile_fields;

		@Override
		public String toString() {
			return String.format("{ detail = '%s', self = '%s', usergroups = '%s', current_score = '%s', score_history = '%s', drives = '%s', profile_fields = '%s'}",detail,self,usergroups,currentScore,scoreHistory,drives,profile_fields);
		}

		/**
		 * Keys follow toBundle(), where currentScore and scoreHistory use the Java field names
		 * rather than the JSON names; absent keys give null.
		 */
		public static Link fromBundle(Bundle bndl) {
			Link l = new Link();
			l.self = (String)bndl.get("self");
			l.detail = (String)bndl.get("detail");
			l.usergroups = (String)bndl.get("usergroups");
			l.currentScore = (String)bndl.get("currentScore");
			l.scoreHistory = (String)bndl.get("scoreHistory");
			l.drives = (String)bndl.get("drives");
			l.profile_fields = (String)bndl.get("profile_fields");
			return l;
		}

		public Bundle toBundle() {
			Bundle bundle=new Bundle();
			bundle.putString("self",self);
			bundle.putString("detail", detail);
			bundle.putString("usergroups", usergroups);
			bundle.putString("currentScore", currentScore);
			bundle.putString("scoreHistory", scoreHistory);
			bundle.putString("drives", drives);
			bundle.putString("profile_fields",profile_fields);
			return bundle;
		}

	}
	
	//--------------------------------
	// members mapped via GSON REST

	@SerializedName("id")
	public Integer id;
	
	@SerializedName("username")
	public String username;
	
	@SerializedName("_links")
	Link links;

	/**
	 * These parts are filled only by the update methods; Gson skips them and parceling drops them,
	 * so they start null.
	 */
	transient ArrayList<Drive> mDrives;
	transient HashMap<String,ProfileField> mFields;
	transient Score mCurrentScore;
	transient ArrayList<Score> mScoreHistory;
	/**
	 * Filled by updateDrives(); mDrives, by contrast, is filled only by getLastDrive().
	 */
	transient ArrayList<DriveLink> mDriveLinks = null;
	transient UserStreaks mStreaks;

	/**
	 * A copy of INITIAL_SYNC_MAP, so timestamp changes stay with this instance; init() replaces it
	 * again with a fresh copy.
	 */
	transient HashMap<SynchType,Long> mLastSynchMap = new HashMap<>(INITIAL_SYNC_MAP);

	/**
	 * Holds all seven SynchType values at 0, so the lookup in shouldResynch() finds an entry for
	 * every part and 0 reads as never fetched.
	 */
	public final static HashMap<SynchType,Long> INITIAL_SYNC_MAP = new HashMap<SynchType,Long>(){{
		put(SynchType.ALL,0L);
		put(SynchType.DRIVES,0L);
		put(SynchType.LAST_DRIVE,0L);
		put(SynchType.SCORE_HISTORY,0L);
		put(SynchType.PROFILE_FIELDS,0L);
		put(SynchType.CURRENT_SCORE,0L);
		put(SynchType.STREAKS,0L);
	}};

	/**
	 * Maximum age per part in mStaleUnit; a part with no entry here is always resynched.
	 */
	transient HashMap<SynchType,Long> mMaxStaleMap;

	public enum SynchType {ALL,DRIVES,SCORE_HISTORY,PROFILE_FIELDS,CURRENT_SCORE,STREAKS,LAST_DRIVE};

	@Override
	public Type getSerializableType() {
		return SERIALIZABLE_TYPE;
	}

	public static Type SERIALIZABLE_TYPE = new TypeToken<MemberProfile>() {}.getType();

	@Override
	public Type getResultSegmentType() {
		return RESULTSEGMENT_TYPE;
	}

	public static Type RESULTSEGMENT_TYPE = new TypeToken<ResultSegment<MemberProfile>>(){}.getType();

	@Override
	public String toJSONString() {
		Gson gson = GsonHelper.getGson();
		return gson.toJson(this,getClass());
	}

	@Override
	public String toString() {
		return String.format("{id = %d, username = '%s',  _links = %s} transients: [profile_fields = '%s', current_score = '%s', score_history = '%s', drives = '%s']",
				id,username,links,mFields,mCurrentScore,mScoreHistory,mDrives);
	}

	@Override
	public String getSelfUrl() {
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

	public static final TimeUnit mStaleUnit = TimeUnit.SECONDS;

	/**
	 * Returns a new map on each call, so changing one profile's ages leaves the others alone. 1800
	 * s is 30 minutes, or 1,800,000 ms.
	 */
	public static HashMap<SynchType,Long> getDefaultMaxStaleMap() {
		return new HashMap<SynchType,Long>(){{
			put(MemberProfile.SynchType.ALL,10L);
			put(MemberProfile.SynchType.DRIVES,1800L);
			put(MemberProfile.SynchType.SCORE_HISTORY ,1800L);
			put(MemberProfile.SynchType.PROFILE_FIELDS , 1800L);
			put(MemberProfile.SynchType.CURRENT_SCORE,1800L);
			put(MemberProfile.SynchType.STREAKS,1800L);
			put(MemberProfile.SynchType.LAST_DRIVE,1800L);
		}};
	}

	public MemberProfile() {
		init();
	}

	/**
	 * Both constructors call this; Gson also uses the no-arg constructor when one exists. Every
	 * instance therefore starts with default ages and zero timestamps.
	 */
	private void init() {
		mMaxStaleMap = getDefaultMaxStaleMap();
		mLastSynchMap = new HashMap<>(INITIAL_SYNC_MAP);
	}

	/**
	 * Holds only ALL, which synch(HashSet) expands to every other part.
	 */
	public static HashSet<SynchType> getAllSynchSet() {
		return new HashSet<SynchType>() {{
			add(MemberProfile.SynchType.ALL);
		}};
	}

	public static HashSet<SynchType> getProfileSynchSet() {
		return new HashSet<SynchType>() {{
			add(MemberProfile.SynchType.PROFILE_FIELDS);
		}};
	}

	/**
	 * updates the profile fields to the latest available data
	 */

	public MemberProfile synch() throws Exception {
		// Refreshes profile fields only, and only if they are stale.
		synch(getProfileSynchSet());
		return this;
	}

	public void synch(Observer<MemberProfile> observer) {

		// synch() runs on an io thread once the observer subscribes. The result or exception
		// reaches the observer on the main thread, unless it disposed in the meantime.
		Observable<MemberProfile> observable =
				Observable.create(new ObservableOnSubscribe<MemberProfile>() {
					@Override
					public void subscribe(ObservableEmitter<MemberProfile> sub) {
						try {
							MemberProfile c = synch();
							if (!sub.isDisposed()) {
								sub.onNext(c);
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

	public void synch(HashSet<SynchType> synchSet, Observer<MemberProfile> observer) {

		// Same pattern for any set of parts; synchSet is read later on the io thread, so the
		// caller must not change it before the result arrives.
		Observable<MemberProfile> observable =
				Observable.create(new ObservableOnSubscribe<MemberProfile>() {
					@Override
					public void subscribe(ObservableEmitter<MemberProfile> sub) {
						try {
							MemberProfile mp = synch(synchSet);
							if (!sub.isDisposed()) {
								sub.onNext(mp);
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


	/**
	 * sets or resets a profile field to some value. Calling this method causes the
	 * updateProfileFields() method to be forced next time it is called
	 * @param access_type access type of the field
	 * @param field_name name of the field as a string
	 * @param field_value value as a string
	 * @return this member profile
	 */

	public MemberProfile setProfileField(ProfileField.ACCESS_TYPE access_type, String field_name, String field_value ) {
		// mFields must already be loaded by a profile-field synch. A name found there is sent as
		// an update with the new value; an unknown name is created at the PROFILE_FIELDS endpoint.
		ProfileField pf = mFields.get(field_name);
		if (pf == null) {
			pf = new ProfileField();
			pf.field_value = field_value;
			pf.access_type =access_type.name();
			pf.field_name = field_name;
			pf.user_id = id;
			ProfileField newField = GroupManager.get().safeCreateObject(GroupManager.BaseDataEndpoint.PROFILE_FIELDS, pf);
			// Caches the object the server call returned, not pf, under the requested name.
			mFields.put(field_name,newField);
		}
		else {
			pf.field_value = field_value;
			ProfileField newField = GroupManager.get().safePutObject(pf);
			mFields.put(field_name,newField);
		}
		// A maximum age of 0 makes shouldResynch(PROFILE_FIELDS) true whenever the last fetch is
		// older than the current millisecond. The value stays 0, so each later profile-field synch
		// fetches again.
		mMaxStaleMap.put(SynchType.PROFILE_FIELDS, 0L);									// force refresh of profile fields next time due to profile write
		return this;
	}
	
	/**
	 * sets or resets a profile field to some value
	 * @see #setProfileField(ProfileField.ACCESS_TYPE,String,String)
	 * @param access_type access type of the field
	 * @param field_name profile field name (default field names enumerated in ProfileField.DEFAULT_FIELDS_NAMES)
	 * @param field_value field value as a string
	 * @return this member profile
	 */

	public MemberProfile setProfileField(ProfileField.ACCESS_TYPE access_type, ProfileField.DEFAULT_FIELDS_NAMES field_name, String field_value) {
		return setProfileField(access_type,field_name.name(),field_value);
	}

	public boolean shouldResynch(SynchType field) {
		Long lastSynchMilli=0L;
		// With no maximum age the part is always resynched. Example: DRIVES at 1800 s, last fetch
		// at 10,000,000 ms, now 11,900,000 ms. The cutoff is 10,100,000, and 10,000,000 is below
		// it, so the result is true.
		Long resynchDuration = mMaxStaleMap.get(field);
		boolean resynch=true;
		if (resynchDuration != null) {
			// Non-null while the map keeps INITIAL_SYNC_MAP's entry for every part.
			lastSynchMilli = mLastSynchMap.get(field);
			resynch = lastSynchMilli < System.currentTimeMillis()-mStaleUnit.toMillis(resynchDuration);
		}
		return resynch;
	}

	/**
	 * updates the requested parts of the member's profile when they are stale
	 * @param SynchSet set of profile parts to synch
	 */

	public MemberProfile synch(HashSet<SynchType> SynchSet) throws Exception {

		// if all is selected, add all the fields to the set
		if (SynchSet.contains(SynchType.ALL)) {
			// Builds a new set, leaving the caller's untouched, holding the six parts other than
			// ALL.
			SynchSet =new HashSet<>();
			for (SynchType st : SynchType.values()) {
				if (st != SynchType.ALL)
					SynchSet.add(st);
			}
		}

		// HashSet order is unspecified, so parts update in no fixed order. An exception stops the
		// loop; parts already done keep their new data and timestamps.
		for (SynchType st : SynchSet) {
			switch (st) {
				case DRIVES:
					updateDrives();
					break;
				case SCORE_HISTORY:
					updateScoreHistory();
					break;
				case CURRENT_SCORE:
					updateCurrentScore();
					break;
				case LAST_DRIVE:
					getLastDrive();
					break;
				case PROFILE_FIELDS:
					updateProfileFields();
					break;
				case STREAKS:
					updateStreaks();
					break;
			}

		}

		return this;
	}

	public Score getCurrentScore() {
		return mCurrentScore;
	}

	public HashMap<String,ProfileField> getProfileFields() {
		return mFields;
	}

	public ArrayList<Score> getScoreHistory() {
		// Returns a fresh empty list when nothing is loaded; that list is not stored, so adding to
		// it leaves the profile unchanged.
		if (mScoreHistory == null)
			return new ArrayList<Score>();
		else
			return mScoreHistory;
	}

	public ArrayList<Drive> getDrives() {
		if (mDrives == null) {
			return new ArrayList<Drive>();
		}
		else {
			return mDrives;
		}

	}

	public ArrayList<DriveLink> getDriveLinks() {
		if (mDriveLinks == null) {
			return new ArrayList<DriveLink>();
		}
		else {
			return mDriveLinks;
		}

	}


	public UserStreaks getStreaks() {
		return mStreaks;
	}

	private void updateCurrentScore() throws InterruptedException {
		if (shouldResynch(SynchType.CURRENT_SCORE)) {
			mCurrentScore = GroupManager.get().safeGetLinkedGroupObject(links.currentScore, Score.SERIALIZABLE_TYPE);
			// Each update stamps the time only after its fetch returns; a fetch that throws leaves
			// the old time, so the next synch retries.
			mLastSynchMap.put(SynchType.CURRENT_SCORE,System.currentTimeMillis());
		}
	}

	private void updateScoreHistory() throws InterruptedException {
		if (shouldResynch(SynchType.SCORE_HISTORY)) {
			mScoreHistory = GroupManager.get().safeGetAllSegmentData(Score.RESULTSEGMENT_TYPE, links.scoreHistory);
			mLastSynchMap.put(SynchType.SCORE_HISTORY,System.currentTimeMillis());
		}
	}

	private void updateProfileFields() throws InterruptedException {
		if (shouldResynch(SynchType.PROFILE_FIELDS)) {
			ArrayList<ProfileField> pfList = GroupManager.get().safeGetAllSegmentData(ProfileField.RESULTSEGMENT_TYPE, links.profile_fields);
			// Rebuilt from scratch, so fields removed on the server disappear; if names repeat,
			// the last in the list wins.
			mFields = new HashMap<>();
			for (ProfileField pf : pfList)
				mFields.put(pf.field_name, pf);
			mLastSynchMap.put(SynchType.PROFILE_FIELDS,System.currentTimeMillis());
		}
	}

	private void updateDrives() throws Exception {
		if (shouldResynch(SynchType.DRIVES)) {
			// Fills mDriveLinks, not mDrives.
			mDriveLinks = GroupManager.get().getAllDriveLinks(this);
			mLastSynchMap.put(SynchType.DRIVES, System.currentTimeMillis());
		}
	}

	private void getLastDrive() throws Exception {
		if (shouldResynch(SynchType.LAST_DRIVE)) {
			Drive lastDrive = GroupManager.get().getLastDrive(this);

			// mDrives is assigned only here and always with one element, so index 0 exists. A null
			// last drive keeps the old list but still stamps the time.
			if (lastDrive != null) {
				if (mDrives == null) {
					mDrives = new ArrayList<Drive>();
					mDrives.add(lastDrive);
				} else {
					mDrives.set(0, lastDrive);
				}
			}
			mLastSynchMap.put(SynchType.LAST_DRIVE, System.currentTimeMillis());
		}
	}



	private void updateStreaks() throws InterruptedException {
		if (shouldResynch(SynchType.STREAKS)) {
			// Built from the APP_USERS endpoint rather than from _links; for id 42 it appends the
			// path segments 42 and streaks.
			String url = GroupManager.BaseDataEndpoint.APP_USERS.buildUrl().appendPathSegment(getId() + "").appendPathSegment("streaks").build();
			mStreaks = GroupManager.get().safeGetLinkedGroupObject(url, UserStreaks.SERIALIZABLE_TYPE);
			mLastSynchMap.put(SynchType.STREAKS,System.currentTimeMillis());
		}
	}
	

	public String getPhotoUrl() {
		return getField(ProfileField.DEFAULT_FIELDS_NAMES.photo_url);
	}

	public String getField(String field_name) {
		// Null when fields are not loaded yet or the name is absent; a field that is present may
		// still hold a null value.
		if (mFields == null)
			return null;
		
		ProfileField pf = mFields.get(field_name);		
		if (pf == null)
			return null;
		
		return pf.field_value;
		
	}
	
	
	
	public String getField(ProfileField.DEFAULT_FIELDS_NAMES field_name) {
		return getField(field_name.name());		
	}

	public String getFirstName() {
		return getField(ProfileField.DEFAULT_FIELDS_NAMES.first_name);
	}	
	
	public String getLastName() {
		return getField(ProfileField.DEFAULT_FIELDS_NAMES.last_name);
	}

	public String getUsername() {
		return username;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// Only id, username and links travel, in the order MemberProfile(Parcel) reads them.
		dest.writeValue(id);
		dest.writeString(username);
		dest.writeBundle((links==null)?null:links.toBundle());
	}

	private MemberProfile(Parcel in) {
		id = (Integer) in.readValue(Integer.class.getClassLoader());
		username = in.readString();
		Bundle bndl = in.readBundle();
		if (bndl != null)
			links = Link.fromBundle(bndl);
		else
			links = null;
		// Restores default ages and zero timestamps, so every part fetches again on its first
		// synch after unparceling.
		init();
	}

	@SuppressWarnings("unused")
	public static final Creator<MemberProfile> CREATOR = new Creator<MemberProfile>() {
		@Override
		public MemberProfile createFromParcel(Parcel in) {
			return new MemberProfile(in);
		}

		@Override
		public MemberProfile[] newArray(int size) {
			return new MemberProfile[size];
		}
	};

	/**
	 * retrieves the member's relationship in the family group
	 */

	public Relationship getMemberRelationship() throws Exception {
		// Runs on the calling thread: it resolves the family group, then queries USER_GROUPS
		// filtered by this user's id and that group's id, both as decimal strings.
		String url = GroupManager.BaseDataEndpoint.USER_GROUPS.buildUrl().appendQueryParameter("user_id",getId()+"")
				.appendQueryParameter("group_id", GroupManager.get().getFamilyGroup().getId()+"").build();	
		ArrayList<Relationship> relationships = GroupManager.get().getAllSegmentData(Relationship.RESULTSEGMENT_TYPE, url);
		// Only the first match is returned; an empty or null result gives null.
		if (relationships != null && relationships.size() > 0)
			return relationships.get(0);
		
		return null;
	}

}
