/*
 * Supplies the app-specific values that the NotificationHelper base needs for push notifications.
 * These are the app name as title, a small icon chosen by platform version, DwApp as the activity
 * to open, and the single channel id that setupNotificationChannel registers.
 */
package com.talvario.drivewell.app;

import android.app.Activity;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;
import android.support.annotation.RequiresApi;

import com.talvario.drivewell.R;
import com.talvario.drivewell.model.push.NotificationHelper;

public class DwNotificationHelper extends NotificationHelper {
	
	public static String DW_NOTIFICATION_CHANNEL = "DW_NOTIFICATION_CHANNEL";
	public DwNotificationHelper(Context context) {
		super(context);
	}

	@Override
	public String getContentTitle() {
		String notificationName = getContext().getString(R.string.app_name);
		return notificationName;
	}

	@Override
	public int getIcon() {
		int smallIcon;
		// Lollipop and later get their own status bar drawable; older versions use the other one.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			smallIcon = R.drawable.noti_bar_lollipop;
		} else {
			smallIcon = R.drawable.noti_bar_4;
		}
		return smallIcon;
	}

	@Override
	public Class<? extends Activity> getMainActivityClass() {
		return DwApp.class;
	}

    /**
     * Callable only on Android O and later. The channel id comes from getNotificationChannelName,
     * so notifications posted under that name use this channel. Creating a channel that already
     * exists leaves its importance unchanged.
     */
    @RequiresApi(api = Build.VERSION_CODES.O)
    @Override
    public void setupNotificationChannel() {
        NotificationManager manager = (NotificationManager)getContext().getSystemService(Context.NOTIFICATION_SERVICE);
		String id = getNotificationChannelName();
		String name = getContext().getString(R.string.push_channel_name);
		String description = getContext().getString(R.string.push_channel_description);
		int importance = NotificationManager.IMPORTANCE_DEFAULT;
		NotificationChannel ch = new NotificationChannel(id, name, importance);
		ch.setDescription(description);
		manager.createNotificationChannel(ch);
    }

	@Override
	public String getNotificationChannelName() {
    	return DW_NOTIFICATION_CHANNEL;
	}
}
