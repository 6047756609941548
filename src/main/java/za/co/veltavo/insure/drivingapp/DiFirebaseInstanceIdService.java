/*
 * Reacts to each Firebase token refresh by reading the current token from FirebaseInstanceId and
 * logging only a shortened form of it. It then posts the token, wrapped in a FirebaseToken event,
 * on the shared bus so that subscribers elsewhere can pick it up.
 */
package za.co.veltavo.insure.drivingapp;

import com.talvario.drivewell.model.bus.BusProvider;
import com.talvario.drivewell.common.StringUtils;
import com.talvario.drivewell.service.CLog;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;

import za.co.veltavo.insure.drivingapp.types.FirebaseToken;

public class DiFirebaseInstanceIdService
extends FirebaseInstanceIdService {

  String tag = DiFirebaseInstanceIdService.class.getSimpleName();

  @Override
  public final void onTokenRefresh() {
    String refreshedToken = FirebaseInstanceId.getInstance().getToken();
    CLog.i(tag,"onTokenRefresh " + StringUtils.getShortenedString(refreshedToken));                
    BusProvider.getInstance().post(new FirebaseToken(refreshedToken));
  }
  
}
