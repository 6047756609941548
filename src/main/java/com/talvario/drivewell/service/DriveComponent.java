/*
 * Base class for service components, holding the application context, a shared handler, the
 * notification manager singleton and a public active flag.
 */
package com.talvario.drivewell.service;

import android.content.Context;
import android.os.Handler;

public abstract class DriveComponent {
    public final Context context;
    public final Handler handler;
    public final ServiceNotificationManager notificationManager;

    public boolean active = false;

    public DriveComponent(Context context, Handler handler) {
        // The application context is kept, while the notification manager is looked up from the
        // context as passed.
        this.context = context.getApplicationContext();
        this.handler = handler;
        this.notificationManager = ServiceNotificationManager.getInstance(context);
    }

}
