/*
 * Declares what a hosting Android service delegates to the telematics manager: its lifecycle
 * callbacks and binder, JSON pushes to a URL that return an int, configuration, device id and
 * recording level lookups, readiness and duty checks, and manual or mock drive control.
 */
package com.talvario.drivewell.api;

import android.content.Intent;
import android.os.IBinder;

public interface TelematicsManagerIF {

	void onCreate();

	void onStartCommand(Intent intent, int flags, int startId);

	void onDestroy();

	void onTrimMemory(int level);

	IBinder getBinder();
 
	int pushJSON( String url, String content );
	
	int pushJSONListEntry( String url, String entry );

	Configuration getConfiguration();
	
	RecordingLevel getRecordingLevel();

	String getDeviceId();

	boolean isOffDuty();

	boolean isReady();

	boolean startDriveManually();

	boolean stopDriveManually();

	boolean startMockDrive(DriveStartStopMethod method);

	boolean stopMockDrive(DriveStartStopMethod method);

	TagSummary getConnectedTagSummary();

	boolean forceConfigRefresh();
}
