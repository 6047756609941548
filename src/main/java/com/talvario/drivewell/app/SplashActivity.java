/*
 * Shows a splash screen while a background task makes sure a client UI configuration is active,
 * then opens the main activity or gives up. CheckClientConfigTask runs off the main thread and
 * chooses by whether the user is authenticated and which configuration type is active. A signed-in
 * user on a company configuration fetches the user configuration synchronously, while a signed-in
 * user already on the user configuration only schedules a refresh. A user who is not signed in
 * restores the cached remote company configuration or fetches it. On success onPostExecute starts
 * the activity found by getMainActivity; otherwise it shows a toast and closes.
 */
package com.talvario.drivewell.app;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.Toast;

import com.talvario.drivewell.R;
import com.talvario.drivewell.app.configuration.ClientConfiguration;
import com.talvario.drivewell.app.configuration.ConfigType;
import com.talvario.drivewell.service.CLog;

public class SplashActivity extends AppCompatActivity {
  private static final String TAG = "SplashActivity";

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    new CheckClientConfigTask(this).execute();
  }

  /**
   * Resolves the launch target by probing class names. A package ending in .qa loses that suffix,
   * so com.example.app.qa gives the base com.example.app. Then base.DwApp, base.app.DwApp and a
   * fixed DwApp name are tried in that order, and the last fixed name is used without a check.
   */
  private ComponentName getMainActivity() {
    String package_name = getPackageName();
    String base_name = package_name;
    if (package_name.endsWith(".qa")) {
      base_name = package_name.substring(0, package_name.length() - 3);
    }
    // build flavor is empty for this build
    String flavor = "";
    if (!"".equals(flavor)) {
      base_name = flavor;
    }
    String cName = base_name + ".DwApp";
    if (classExists(cName)) {
      return new ComponentName(package_name, cName);
    } else if (classExists(base_name + ".app.DwApp")) {
      return new ComponentName(package_name, base_name + ".app.DwApp");
    } else if (classExists("com.talvario.drivewell.DwApp")) {
      return new ComponentName(this, "com.talvario.drivewell.DwApp");
    } else {
      return new ComponentName(this, "com.talvario.drivewell.app.DwApp");
    }
  }

  private void launchMainActivity() {
    Intent intent = new Intent();
    intent.setComponent(getMainActivity());
    startActivity(intent);
    // Finishing removes the splash from the back stack, so Back does not return to it.
    finish();
  }

  private boolean classExists(String classname) {
    try {
      // Class.forName loads and initializes the class if it is found; only ClassNotFoundException
      // counts as absent.
      Class.forName(classname);
      return true;
    } catch (ClassNotFoundException e) {
      return false;
    }
  }

  private class CheckClientConfigTask extends AsyncTask<Void, Void, Boolean> {

    final Context context;

    CheckClientConfigTask(Context context) {
      this.context = context;
    }

    @Override
    protected Boolean doInBackground(Void... params) {
      // Stays false for any configuration type the switches below do not match, which leads to the
      // error toast.
      boolean success = false;
      CLog.d(TAG, "Splash background task");

      DwApplication application = (DwApplication) getApplication();
      ClientConfiguration active =
          DwApplication.mClientConfigManager.getActiveConfiguration();

      // fetch new configuration before launching activity
      if (application.getModel().isAuthenticated()) {
        switch (active.getConfigType()) {
          case EMBEDDED_COMPANY_CONFIG:
          case REMOTE_COMPANY_CONFIG:

            try {
              ClientConfiguration newConfig =
                  DwApplication.mClientConfigManager.getProvider(
                      ConfigType.USER_CONFIG).fetchConfiguration();

              DwApplication.mClientConfigManager.setActiveConfiguration(
                  newConfig);

              success = true;
            } catch (Exception e) {
              CLog.e(TAG, "Failed to obtain user ui configuration", e);
            }

            break;

          case USER_CONFIG:

            DwApplication.mClientConfigManager.scheduleFetch();
            success = true;
            break;
        }
      } else {
        switch (active.getConfigType()) {
          case EMBEDDED_COMPANY_CONFIG:
          case REMOTE_COMPANY_CONFIG:
          case USER_CONFIG:

            // A restored cache of the remote company configuration is enough to proceed at once,
            // with a refresh scheduled for later. Only when no cache can be restored does the task
            // block on a fetch.
            boolean isRestored =
                DwApplication.mClientConfigManager.tryRestoreCachedConfigToActive(
                    ConfigType.REMOTE_COMPANY_CONFIG);

            if (isRestored) {
              DwApplication.mClientConfigManager.scheduleFetch();
              success = true;
            } else {
              try {
                ClientConfiguration newConfig =
                    DwApplication.mClientConfigManager.getProvider(
                        ConfigType.REMOTE_COMPANY_CONFIG).fetchConfiguration();

                DwApplication.mClientConfigManager.setActiveConfiguration(
                    newConfig);

                success = true;
              } catch (Exception e) {
                CLog.e(TAG,
                    "Failed to obtain user agnostic ui configuration", e);
              }
            }

            break;
        }
      }

      return success;
    }

    @Override
    protected void onPostExecute(Boolean success) {
      // Runs on the main thread, so it may start the activity or show the toast.
      if (success) {
        launchMainActivity();
      } else {
        Toast.makeText(SplashActivity.this,
            SplashActivity.this.getString(R.string.config_error_notification),
            Toast.LENGTH_LONG).show();
        finish();
      }
    }
  }
}
