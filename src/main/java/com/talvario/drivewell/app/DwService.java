/*
 * Plugs the app's DwServiceListener into the CmtService base: createListener returns a new
 * listener bound to the given service.
 */
package com.talvario.drivewell.app;

import android.support.annotation.NonNull;

import com.talvario.drivewell.api.CmtService;
import com.talvario.drivewell.api.CmtServiceListener;

public class DwService extends CmtService{
	public static String NOTIFICATION_CHANNEL_SERVICE = "CHANNEL_SERVICE";
	@NonNull
	@Override
	public CmtServiceListener createListener(CmtService cmtService) {
		return new DwServiceListener(cmtService);
	}
}
