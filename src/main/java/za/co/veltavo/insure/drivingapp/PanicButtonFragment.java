/*
 * Shows a two-tab panic-button test screen and detects rapid screen on/off toggling. A receiver
 * registered in onCreate passes each screen event's time to recordScreenEvent, which keeps a short
 * history and reports when enough events fall inside a time window. The receiver then shows one
 * alert dialog and broadcasts a warning notification to display; closing the dialog broadcasts one
 * to hide it. While the screen exists the configured panic setting is off, and onDestroy restores
 * the value passed to newInstance and unregisters the receiver.
 */
package za.co.veltavo.insure.drivingapp;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.talvario.drivewell.api.ServiceNotificationType;
import com.talvario.drivewell.app.DwFragment;
import com.talvario.drivewell.service.CLog;

import java.util.ArrayDeque;
import java.util.Deque;

public final class PanicButtonFragment extends DwFragment {
  private static final String TAG = "PanicButtonTestFragment";
  private AlertDialog dialog = null;
  private BroadcastReceiver receiver = null;
  private boolean receiverRegistered = false;
  /**
   * Times of recent screen events, newest first; trimmed to at most eventThreshold entries and
   * emptied after each trigger.
   */
  private Deque<Long> eventTimes = new ArrayDeque<>();
  /**
   * Set when a trigger is handled, so the next screen event clears the history instead of counting
   * toward another trigger.
   */
  private boolean resetRequested = false;
  private boolean panicEnabled;
  /**
   * A trigger needs eventThreshold events, all within windowMillis of the latest one.
   */
  private int eventThreshold = 5;
  private long windowMillis = 8000;
  private static final String ARG_IS_PANIC_ENABLED = "ARG_IS_PANIC_ENABLED";

  public static PanicButtonFragment newInstance(boolean isPanicEnabled) {
    PanicButtonFragment fragment = new PanicButtonFragment();
    Bundle args = new Bundle();
    args.putBoolean(ARG_IS_PANIC_ENABLED, isPanicEnabled);
    fragment.setArguments(args);
    return fragment;
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    mLayoutResId = R.layout.fragment_panic_button;
    mTitleResId = R.string.panic_button_screen_title;
    // Registered in onCreate rather than onResume, so events keep counting while the fragment is
    // paused; the matching unregister is in onDestroy.
    registerScreenReceiver();
  }

  @Override
  public void onActivityCreated(Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);
    CLog.v(TAG, "onActivityCreated");
    panicEnabled = getArguments().getBoolean(ARG_IS_PANIC_ENABLED);
    CLog.v(TAG, "PanicSettingEnabled " + panicEnabled);
    // Switched off while this screen exists; onDestroy writes back the value passed to
    // newInstance.
    mConfig.setPanicButtonEnabled(false);

    final ViewGroup panicLayout = (ViewGroup) mFragmentView.findViewById(R.id.panicLayout);
    final ViewGroup impactLayout = (ViewGroup) mFragmentView.findViewById(R.id.impactLayout);
    final int whiteColor = getResources().getColor(R.color.app_white);
    final int grayColor = getResources().getColor(R.color.light_gray_4);

    final TextView panicTab = (TextView) mFragmentView.findViewById(R.id.panicTab);
    final TextView impactTab = (TextView) mFragmentView.findViewById(R.id.impactTab);

    // The selected tab gets the gray background and its layout is shown, while the other tab turns
    // white and its layout is hidden; both listeners keep this pairing.
    impactTab.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        panicLayout.setVisibility(View.INVISIBLE);
        impactLayout.setVisibility(View.VISIBLE);

        panicTab.setBackgroundColor(whiteColor);
        impactTab.setBackgroundColor(grayColor);
      }
    });

    panicTab.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        impactLayout.setVisibility(View.INVISIBLE);
        panicLayout.setVisibility(View.VISIBLE);

        panicTab.setBackgroundColor(grayColor);
        impactTab.setBackgroundColor(whiteColor);
      }
    });
  }

  private void startPanicAnimation(){
    ImageView frameAnimView = (ImageView) mFragmentView.findViewById(R.id.panicAnimationImageView);
    // Clears the foreground image so the frame animation, set as the background, can be seen; this
    // runs again on every onResume.
    frameAnimView.setImageResource(android.R.color.transparent);
    // Starting the animation
    frameAnimView.setBackgroundResource(R.drawable.panic_button_animation);
    AnimationDrawable frameAnim = (AnimationDrawable) frameAnimView.getBackground();
    frameAnim.start();

  }

  private BroadcastReceiver createScreenReceiver() {
    BroadcastReceiver toReturn = new BroadcastReceiver() {
      @Override
      public void onReceive(Context context, Intent intent) {
        String intentAction = intent.getAction();
        if (intentAction.equals(Intent.ACTION_SCREEN_ON) || intentAction.equals(Intent.ACTION_SCREEN_OFF)) {
          boolean respondToEvent = recordScreenEvent(System.currentTimeMillis());
          if (respondToEvent) {
            // Set even when the fragment is not added, so the event after any trigger resets the
            // history.
            resetRequested = true;

            if (!isAdded()) {
              CLog.v(TAG, "not added");
            } else {
              // Only one dialog at a time: while one is showing, further triggers neither
              // broadcast nor show anything.
              if (dialog == null) {
                sendWarningNotification(true);

                AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
                builder.setTitle(R.string.panicButtonAboutTriggeredTitle)
                    .setMessage(R.string.panicButtonAboutTriggeredBody)
                    .setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
                      public void onClick(DialogInterface dialogInterface, int id) {
                        sendWarningNotification(false);
                        dismissDialog();
                        // Cleared on both OK and cancel so the next trigger can build a new
                        // dialog.
                        dialog = null;
                      }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                      public void onCancel(DialogInterface dialogInterface) {
                        sendWarningNotification(false);
                        dialog = null;
                      }
                    });
                dialog = builder.create();
                dialog.show();
              }
            }
          }
        }
      }
    };
    return toReturn;
  }

  void dismissDialog() {
    if (dialog != null) {
      dialog.dismiss();
    }
  }

  public void sendWarningNotification(boolean display) {
    // broadcast a message
    ServiceNotificationType id = ServiceNotificationType.PANIC_BUTTON;
    Intent intent = new Intent("com.talvario.action.WARNING_NOTIFICATION");
    intent.putExtra("com.talvario.extra.EXTRA_WARNING_NOTIFICATION_DISPLAY", display);
    intent.putExtra("com.talvario.extra.EXTRA_WARNING_NOTIFICATION_INT_EXTRA", 2);
    // The cast picks the Parcelable overload of putExtra for the enum value.
    intent.putExtra("com.talvario.extra.EXTRA_WARNING_NOTIFICATION_TYPE", (Parcelable) id);
    getContext().sendBroadcast(intent);
  }

  @Override
  public void onDestroy() {
    super.onDestroy();
    CLog.v(TAG, "onDestroy()");
    dismissDialog();
    unregisterScreenReceiver();
    mConfig.setPanicButtonEnabled(panicEnabled);
  }

  @Override
  public void onResume() {
    super.onResume();
    CLog.v(TAG, "onResume()");
    startPanicAnimation();
  }

  @Override
  public void onPause() {
    super.onPause();
    CLog.v(TAG, "onPause()");
  }

  private void registerScreenReceiver() {
    IntentFilter filter = new IntentFilter();
    filter.addAction(Intent.ACTION_SCREEN_ON);
    filter.addAction(Intent.ACTION_SCREEN_OFF);
    BroadcastReceiver br = createScreenReceiver();
    getContext().registerReceiver(br, filter);
    receiver = br;
    receiverRegistered = true;
  }

  private void unregisterScreenReceiver(){
    // The guard stops a second call from unregistering a receiver that was already removed, which
    // Android rejects with an exception.
    if (receiverRegistered) {
      getContext().unregisterReceiver(receiver);
      receiverRegistered = false;
    }
  }

  // returns true if the caller should take action
  private boolean recordScreenEvent(long now) {
    CLog.v(TAG, "addScreenChange");
    // The newest time goes to the front, so removeLast drops the oldest.
    eventTimes.addFirst(now);
    // After a trigger the history starts over: this event and all earlier ones are dropped, so
    // another trigger needs a fresh run of eventThreshold events.
    if (resetRequested) {
      // eat all the events without firing the alarm
      while (eventTimes.size() != 0) {
        eventTimes.removeLast();
      }
      resetRequested = false;
      return false;
    }
    // Only one event is added per call, so a single removal keeps the deque at eventThreshold
    // entries.
    if (eventTimes.size() > eventThreshold) {
      eventTimes.removeLast();
    }
    if (eventTimes.size() < eventThreshold) {
      CLog.v(TAG, "not enough events");
      return false;
    }
    // Any entry older than windowMillis rejects the run. Example: events at 0, 1500, 3000, 4500
    // and 6000 ms are at most 6000 ms old, within 8000, so the check fires. If the first event
    // were at -2500, its age of 8500 would exceed the window and the check would not fire.
    for (long t : eventTimes) {
      long dt = now - t;
      if (dt > windowMillis) {
        dumpEvents(false, now);
        return false;
      }
    }

    dumpEvents(true, now);
    return true;
  }

  /**
   * Logs whether the check fired, the current time, and each stored event's 1-based position with
   * its age in milliseconds.
   */
  private void dumpEvents(boolean fired, long now) {
    StringBuilder ss = new StringBuilder();
    ss.append("dump: " + fired + " " + now + " ");
    int i = 0;
    for (long t : eventTimes) {
      i++;
      ss.append("[" + i + ", " + (now - t) + "] ");
    }
    CLog.i(TAG, ss.toString());
  }
}
