/*
 * Base activity that sets up app-wide services and gives its subclasses shared helpers. onCreate
 * initializes the AppPrefs store so the no-argument AppPrefs.get works later. It starts Appsee
 * tracking only when the resource flag is set and the model configuration reports release mode.
 * The screenshot helpers form a chain: takeViewScreenshot renders a view to a bitmap,
 * saveScreenshot writes it as a PNG under the cache directory and returns a FileProvider URI, and
 * share sends that URI with text through a chooser.
 */
package com.talvario.drivewell.app;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.content.FileProvider;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

import com.appsee.Appsee;
import com.talvario.drivewell.R;
import com.talvario.drivewell.model.Model;
import com.talvario.drivewell.model.types.Profile;
import com.talvario.drivewell.service.CLog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Calendar;

public class AppModelActivity extends AppCompatActivity {

    public static final String TAG = "AppModelActivity";

    protected static final String PREF_SHOW_MILES = "show_miles_preference";
    public Profile mProfile;
    public boolean mIsAppSeeEnabled = false;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come first: isMilesPreferred and getSharedPreferences use AppPrefs.get(), which
        // throws if no get(Context) call has happened yet.
        AppPrefs.get(this);
        // Both the resource flag and release mode must be true; otherwise tracking stays off.
        if (getResources().getBoolean(R.bool.enableAppseeTracking)) {
            mIsAppSeeEnabled = ((DwApplication) getApplication()).getModel().getConfiguration().isReleaseMode();
        }
        if (mIsAppSeeEnabled) {
            CLog.v(TAG, "AppSee enabled");
            Appsee.start(getString(R.string.appsee_api_key));
        }
    }

    public boolean isMilesPreferred() {
        // Defaults to false, so miles are off until the preference is stored.
        return AppPrefs.get().getBoolean(PREF_SHOW_MILES, false);
    }

    public SharedPreferences getSharedPreferences() {
        return AppPrefs.get();
    }

    public Model getModel() {
        DwApplication application = (DwApplication) getApplication();
        Model model = application.getModel();
        return model;
    }

    public boolean isAppseeEnabled() {
        return mIsAppSeeEnabled;
    }

    public void setActionBarTitle(CharSequence text) {
        getSupportActionBar().setTitle(text);
    }

    public Bitmap takeViewScreenshot(View v) {
        CLog.v(TAG, "Taking Screenshot");
        // The bitmap takes the view's current size, so the view must already be laid out; a zero
        // width or height makes createBitmap throw.
        Bitmap bitmap = Bitmap.createBitmap(v.getWidth(), v.getHeight(),
                Bitmap.Config.ARGB_8888);

        Canvas canvas = new Canvas(bitmap);
        v.draw(canvas);

        return bitmap;
    }

    public void share(String header, String bodyText, String file, Bitmap bitmap) {

        Uri uri = saveScreenshot(bitmap);
        // If saving failed there is nothing to attach, so no chooser is shown.
        if (uri == null) {
            return;
        }

        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_SEND);
        // Lets the receiving app read the FileProvider URI without the file being made public.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

        // The file argument comes before the body text, with a newline between them.
        intent.putExtra(Intent.EXTRA_TEXT, file + "\n" + bodyText);
        intent.setType(getContentResolver().getType(uri));
        intent.putExtra(Intent.EXTRA_STREAM, uri);
        startActivity(Intent.createChooser(intent, header));
    }

    public boolean isShareEnabled() { return getResources().getBoolean(R.bool.share_enabled); }

    public Uri saveScreenshot(Bitmap bitmap) {

        File imagePath = null;
        FileOutputStream outputStream = null;
        try {
            File cachePath = new File(getCacheDir(), "images");
            cachePath.mkdirs(); // don't forget to make the directory
            Calendar calendar = Calendar.getInstance();
            // Calendar fields are joined without padding or separators, and HOUR is the 12-hour
            // value: day 5, hour 3, minute 7, second 9 append 5379 after the year.
            imagePath = new File(cachePath, "screenshot_" + calendar.get(Calendar.YEAR) + calendar.get(Calendar.DAY_OF_MONTH) +
                    calendar.get(Calendar.HOUR) + calendar.get(Calendar.MINUTE) +
                    calendar.get(Calendar.SECOND) + ".png");

            outputStream = new FileOutputStream(imagePath);
            // Quality 100 is ignored for PNG, which is lossless.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, outputStream);

        } catch (Exception e) {
            // Any failure, including a null bitmap, yields null, which share treats as nothing to
            // send.
            CLog.e(TAG, e.toString());
            return null;
        } finally {
            CLog.v(TAG, "Screenshot saved");
            try {
                if(outputStream != null)
                    outputStream.close();
            } catch (IOException e) {
                CLog.e(TAG, e.toString());
            }
        }
        // The authority is the package name plus .sharefileprovider and must match a FileProvider
        // declared in the manifest whose paths cover cache/images; otherwise getUriForFile throws.
        return FileProvider.getUriForFile(this, getPackageName() + ".sharefileprovider", imagePath);
    }
}
