/*
 * Carries a snapshot of the recording level and three counters (pending uploads, pending drives,
 * upload files) across Android process boundaries as a Parcelable. writeToParcel and the private
 * Parcel constructor are a pair and must stay in step field for field. CREATOR is how Android
 * rebuilds an instance on the receiving side.
 */
package com.talvario.drivewell.api;

import android.os.Parcel;
import android.os.Parcelable;

public class PendingTripsState implements Parcelable {

	private RecordingLevel mRecordingLevel;
	private int pendingUploadCount;
	private int pendingDriveCount;
	private int uploadFileCount;

	public PendingTripsState(RecordingLevel recordingLevel,
			int pendingUploadCount, int pendingDriveCount, int uploadFileCount) {
		super();
		mRecordingLevel = recordingLevel;
		this.pendingUploadCount = pendingUploadCount;
		this.pendingDriveCount = pendingDriveCount;
		this.uploadFileCount = uploadFileCount;
	}
	
	public RecordingLevel getRecordingLevel() {
		return mRecordingLevel;
	}

	public int getPendingUploadCount() {
		return pendingUploadCount;
	}

	public int getPendingDriveCount() {
		return pendingDriveCount;
	}

	public int getUploadFileCount() {
		return uploadFileCount;
	}

	@Override
	public int describeContents() {
		// Returning 0 declares that the parcel carries no file descriptors.
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		// The level followed by the three ints is the exact order the Parcel constructor reads
		// back, so adding or reordering a field on one side only would shift every later read.
		out.writeParcelable(mRecordingLevel, flags);
		out.writeInt(pendingUploadCount);
		out.writeInt(pendingDriveCount);
		out.writeInt(uploadFileCount);
	}
	
	private PendingTripsState(Parcel in) {
		// RecordingLevel's own class loader is passed so the nested Parcelable's class can be
		// resolved while unparceling.
		mRecordingLevel = in.readParcelable(RecordingLevel.class.getClassLoader());
		pendingUploadCount = in.readInt();
		pendingDriveCount = in.readInt();
		uploadFileCount = in.readInt();
	}
	
	public static final Parcelable.Creator<PendingTripsState> CREATOR
	= new Parcelable.Creator<PendingTripsState>() {
		@Override
		public PendingTripsState createFromParcel(Parcel in) {
			return new PendingTripsState(in);
		}

		@Override
		public PendingTripsState[] newArray(int size) {
			return new PendingTripsState[size];
		}
	};

	@Override
	public String toString() {
		return "PendingTripsState [mRecordingLevel=" + mRecordingLevel
				+ ", pendingUploadCount=" + pendingUploadCount
				+ ", pendingDriveCount=" + pendingDriveCount
				+ ", uploadFileCount=" + uploadFileCount + "]";
	}
	
}
