/*
 * Hosts a fragment-based UI in a single container and picks which fragment to show from the login
 * state, intent extras and a resource table of tab tags, and also runs a Play Services location
 * client. The lifecycle drives it: onCreate builds the toolbar, the client and the back-stack
 * listener, onStart connects the client and joins the event bus, and onResume marks the activity
 * foreground and shows a first fragment if the back stack is empty. showFragment(tag, Bundle)
 * sends a tag to a target view, back to an existing back-stack entry, to a tab selection, or to a
 * new fragment from the subclass. A shared listener finishes the activity when the back stack
 * empties, unless popBackStack(true) marked that emptying as intended. Play Services connection
 * failures are either resolved or shown in a dialog, and mGpResolvingError blocks a second attempt
 * until the dialog's dismissal comes back over the bus.
 */
package com.talvario.drivewell.app;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentSender;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.Toast;

import com.talvario.drivewell.R;
import com.talvario.drivewell.api.Device;
import com.talvario.drivewell.common.CMTUncaughtExceptionHandler;
import com.talvario.drivewell.common.Sp;
import com.talvario.drivewell.groups.GroupManager;
import com.talvario.drivewell.model.Model;
import com.talvario.drivewell.model.bus.BusProvider;
import com.talvario.drivewell.model.push.NotificationHelper;
import com.talvario.drivewell.service.CLog;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationServices;
import com.squareup.otto.Subscribe;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.List;

import uk.co.chrisjenx.calligraphy.CalligraphyConfig;
import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

/**
 * wrapper for a Fragment-based app UI, including handling of Google Play Services connection
 */

public abstract class TabActivity extends AppModelActivity implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener {

    private static final String TAG = "TabActivity";
    /**
     * Back-stack name that showFragment and onBackPressed both treat as a root entry.
     */
    public static final String PERMISSION_TAG = "PermissionFragment";
    /**
     * Fragment tag taken from an intent extra in handleIntent; showFirstFragment uses it once and
     * then clears it.
     */
    String mWarpToFragment = null;
    /**
     * When true and a warp target is set, showFirstFragment passes "FBCONNECT" to that target
     * instead of routing it as a tab.
     */
    boolean showFBLoginDialog = false;
    /**
     * Assigned only when showFragment(tag, Fragment) commits a fragment, and cleared in onDestroy.
     */
    protected Fragment mCurrentFragment;

    Toolbar mToolbar;

    Handler mHandler;
    Model mModel;
    /**
     * Pairs bus registration in onStart with unregistration in onStop so neither runs twice.
     */
    boolean mIsBusRegistered = false;
    /**
     * True between onResume and onPause; showFragment(tag, Fragment) drops requests while this is
     * false, so they are lost rather than queued.
     */
    private boolean mIsForeground = false;
    /**
     * Created in the constructor so it exists before onCreate adds it to the fragment manager.
     */
    private CmtOnBackStackChangedListener mBackstackListener;
    NotificationHelper mNotificationHelper;

    //
    // connection with Google Play services platform
    //
    private static final String GP_DIALOG_ERROR = "dialog_error";
    /**
     * Request code passed both to the resolution intent and to the Play Services error dialog.
     */
    private static final int GP_REQUEST_RESOLVE_ERROR = 1001;
    /**
     * Set while a resolution or error dialog is pending, and onConnectionFailed returns early
     * while it is set; onDialogDismissed clears it.
     */
    boolean mGpResolvingError = false;
    ErrorDialogFragment mGpsDialogFragment;
    GoogleApiClient mGpClient;
    enum GooglePlayServicesState {
        CONNECTING,
        CONNECTED,
        SUSPENDED,
        FAILED
    }
    /**
     * Starts as CONNECTING and is overwritten by each connection callback.
     */
    GooglePlayServicesState mGooglePlayServicesState = GooglePlayServicesState.CONNECTING;

    private CharSequence mAppTitle;
    private CharSequence mFragmentTitle;

    public TabActivity() {
        mBackstackListener = new CmtOnBackStackChangedListener();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // register a custom exception handler
        CMTUncaughtExceptionHandler.install();

        // Called with a context before showHuaweiAlert runs, because that method uses the
        // no-argument AppPrefs.get().
        Sp.get(this);
        AppPrefs.get(this);

        setContentView(R.layout.activity_tab);

        mToolbar = (Toolbar)findViewById(R.id.toolbar);
        setSupportActionBar(mToolbar);

        mHandler = new Handler();

        // The fragment title starts out equal to the activity's own title.
        mAppTitle = getTitle();
        mFragmentTitle = mAppTitle;

        // Fetched before handleIntent and onResume so that showFirstFragment can check
        // isAuthenticated.
        mModel = getModel();

        // handleIntent only records extras; the fragments themselves are shown later, from
        // onResume.
        Intent intent = getIntent();
        if (intent != null) {
            CLog.d(TAG, "onCreate: has intent, data=" + intent.getDataString());
            handleIntent(intent);
        } else {
            CLog.d(TAG, "onCreate: null intent");
        }

        mNotificationHelper = getNotificationHelper(this);

        // The client is only built here; onStart connects it and onStop disconnects it.
        mGpClient = new GoogleApiClient.Builder(this)
                .addApi((Api) LocationServices.API)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .build();

        getSupportFragmentManager().addOnBackStackChangedListener(mBackstackListener);

        // Runs on every creation until the skip preference is stored.
        showHuaweiAlert();

        GroupManager.create(mModel, this);
    }

    /**
     * Reads the skip flag. If the vendor's protected-apps activity resolves, it shows a dialog
     * whose checkbox writes the flag as soon as it is toggled, and whose positive button opens
     * that screen. If the activity does not resolve, it stores the flag as true so the lookup is
     * not repeated on later launches. Cancelling without ticking the box leaves the flag unset, so
     * the dialog returns on the next onCreate.
     */
    private void showHuaweiAlert() {
        // on Huawei devices with a "protected apps" list, ask the user to exempt the app from it
        if (!AppPrefs.get().getBoolean("SKIP_PROTECTED_APP_MESSAGE", false)) {
            // One editor is shared by the checkbox listener and the else branch; each write is
            // followed by apply.
            final SharedPreferences.Editor editor = AppPrefs.get().edit();
            Intent intent = new Intent();
            intent.setClassName("com.huawei.systemmanager", "com.huawei.systemmanager.optimize.process.ProtectActivity");
            if (isCallable(intent)) {
                View view = View.inflate(this, R.layout.checkbox, null);
                CheckBox checkBox = (CheckBox) view.findViewById(R.id.checkbox);
                checkBox.setText(R.string.huawei_prompt_checkbox_text);
                checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton compoundButton, boolean checked) {
                        editor.putBoolean("SKIP_PROTECTED_APP_MESSAGE", checked);
                        editor.apply();
                    }
                });
                // The message string is formatted with the app name.
                new AlertDialog.Builder(this)
                        .setIcon(android.R.drawable.ic_dialog_alert)
                        .setTitle(R.string.huawei_protected_apps)
                        .setMessage(String.format(getString(R.string.huawei_protected_required), getString(R.string.app_name)))
                        .setView(view)
                        .setPositiveButton(getString(R.string.protected_apps), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                huaweiProtectedApps();
                            }
                        })
                        .setNegativeButton(android.R.string.cancel, null).show();

            } else {
                editor.putBoolean("SKIP_PROTECTED_APP_MESSAGE", true);
                editor.apply();
            }
        }
    }

    /**
     * Because the intent names an explicit component, any match under MATCH_DEFAULT_ONLY means
     * that activity is installed.
     */
    private boolean isCallable(Intent intent) {
        List<ResolveInfo> list = getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
        return list.size() > 0;
    }

    /**
     * Launches the screen with a shell "am start" command rather than startActivity, and from API
     * 17 adds --user with the serial from getUserSerial. Any IOException is swallowed, so a failed
     * launch is silent.
     */
    private void huaweiProtectedApps() {
        try {
            String cmd = "am start -n com.huawei.systemmanager/.optimize.process.ProtectActivity";
            if (Build.VERSION.SDK_INT >= 17) {
                cmd += " --user " + getUserSerial();
            }
            Runtime.getRuntime().exec(cmd);
        } catch (IOException ignored) {
        }
    }

    /**
     * Uses reflection to call Process.myUserHandle and then getSerialNumberForUser on the user
     * service. It returns "" when the service is missing, the lookup or call throws one of the
     * caught exceptions, or the result is null.
     */
    private String getUserSerial() {
        //noinspection ResourceType
        Object serviceManager = getSystemService(Context.USER_SERVICE);
        if (serviceManager == null) {
            return "";
        }
        try {
            // Null parameter types select the no-argument method; the receiver passed to invoke is
            // ignored because the method is static.
            Method myUserHandleMethod = android.os.Process.class.getMethod("myUserHandle", (Class<?>[])null);
            Object myUserHandle = myUserHandleMethod.invoke(android.os.Process.class, (Object[]) null);
            // The method is looked up by the runtime class of the handle returned above.
            Method getSerialNumberForUser = serviceManager.getClass().getMethod("getSerialNumberForUser", myUserHandle.getClass());
            Long userSerial = (Long) getSerialNumberForUser.invoke(serviceManager, myUserHandle);
            if (userSerial != null) {
                return String.valueOf(userSerial);
            } else {
                return "";
            }
        } catch (NoSuchMethodException | IllegalArgumentException | InvocationTargetException | IllegalAccessException ignored) {
        }
        return "";
    }

    // when overriding any of the show methods, check isFinishing()

    public void showFragment(String tag) {
        // The cast picks the Bundle overload, since a bare null would match both the Bundle and
        // the Fragment overloads.
        showFragment(tag, (Bundle) null);
    }

    /**
     * The last step of showing a fragment. It does nothing when the activity is finishing, in the
     * background, or given a null fragment. Otherwise it replaces the container and pushes one
     * back-stack entry named by the tag, and onBackPressed and the routing loop rely on entry
     * names being equal to tags.
     */
    public void showFragment(@NonNull String tag, Fragment frag) {
        if (isFinishing()) {
            CLog.w(TAG, "showFragment f but isFinishing");
            return;
        }
        if (!mIsForeground) {
            CLog.v(TAG, "showFragment - app not visible");
            return;
        }

        if (frag == null) {
            CLog.e(TAG, "showFragment cannot show null fragment");
            return;
        }
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        // A missing container is only logged; the transaction is still committed.
        View v = findViewById(R.id.container);
        if (v == null) {
            CLog.e(TAG, "Container is null.");
        }

        boolean pop = false;
        int count = fm.getBackStackEntryCount();
        // Root tags clear the stack first. For example, showing "TabFragment" over 3 entries pops
        // all 3 and then adds it, leaving a count of 1.
        if (tag.equals("TabFragment") || tag.equals("WelcomeFragment") || tag.equals(PERMISSION_TAG) || tag.equals("LoginRequestPinFragment")) {
            // root fragments clear the back stack before being shown
            pop = true;
        }

        if (pop && count > 0) {
            // The clearing flag stops the listener from finishing the activity when this pop
            // empties the stack. Both the pop and the transaction below are queued, and they run
            // in that order.
            popBackStack(true);
        }

        ft.replace(R.id.container, frag, tag);
        ft.addToBackStack(tag);
        ft.commit();
        // Set at once, although commit only queues the transaction.
        mCurrentFragment = frag;

        CLog.v(TAG, "showFragment " + tag);
    }

    /**
     * With clearing set, it pops every entry (null name, inclusive) and flags the listener.
     * Otherwise it pops only the top entry, and if that empties the stack the listener finishes
     * the activity.
     */
    public void popBackStack(boolean clearing) {
        FragmentManager fm = getSupportFragmentManager();
        if(clearing) {
            mBackstackListener.setClearing(true);
            fm.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        } else {
            fm.popBackStack();
        }
    }

    public void setDisplayHomeAsUpEnabled(boolean show) {
        // The action bar exists once onCreate has called setSupportActionBar.
        getSupportActionBar().setDisplayHomeAsUpEnabled(show);
    }

    protected abstract NotificationHelper getNotificationHelper(Context ctx);

    @Override
    protected void onNewIntent(Intent intent) {
        // The recorded warp target only takes effect when onModelReady later finds an empty back
        // stack.
        CLog.d(TAG, "onNewIntent: intent = " + intent.getDataString());
        CLog.d(TAG, "Intent received from custom URL scheme");
        handleIntent(intent);
    }

    /**
     * The MAIN action is only logged. The warp tag and the Facebook flag are copied from extras
     * only when they are present, so earlier values remain otherwise.
     */
    protected void handleIntent(Intent intent) {
        if (intent.getAction() != null) {
            if (Intent.ACTION_MAIN.equals(intent.getAction())) {
                CLog.v(TAG, "handleIntent MAIN action");
            }
        }
        if(intent.hasExtra("com.talvario.drivewell.WARP_TO_FRAGMENT_ACTION")) {
            mWarpToFragment = intent.getStringExtra("com.talvario.drivewell.WARP_TO_FRAGMENT_ACTION");
            CLog.v(TAG, "set warpToFragment=" + mWarpToFragment);
        }
        if (intent.hasExtra("com.talvario.drivewell.NOTIFICATION_OPEN_FB_DIALOG")) {
            showFBLoginDialog = intent.getBooleanExtra("com.talvario.drivewell.NOTIFICATION_OPEN_FB_DIALOG", false);
        }
    }

    public Handler getHandler() {
        return mHandler;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Set before onModelReady so that showFragment's foreground check passes.
        mIsForeground = true;

        getWindow().setBackgroundDrawableResource(R.color.screen_background);

        onModelReady();
    }

    /**
     * Shows a first fragment only when the back stack is empty; any existing entries, such as
     * restored ones, are left alone.
     */
    void onModelReady() {
        int backStackCount = getSupportFragmentManager().getBackStackEntryCount(); // distinct from Model auth state
        CLog.v(TAG, "onModelReady backStackCount=" + backStackCount);

        if (backStackCount == 0) {
            showFirstFragment();
        }
    }

    /**
     * Does nothing if in the background or finishing, and shows Welcome if not authenticated,
     * leaving any warp target for later. Example: authenticated, warp "X" at index 2 of the tab
     * tags, Facebook flag off → TabFragment with TAB_INDEX_TO_SHOW 2. If X is not a tab tag,
     * TabFragment becomes the root and X is pushed above it, so Back returns to the tabs.
     */
    public void showFirstFragment() {
        CLog.v(TAG, "showFirstFragment");
        if (!mIsForeground) {
            CLog.w(TAG, "showFirstFragment but not foreground");
        } else if (isFinishing()) {
            CLog.w(TAG, "showFirstFragment but isFinishing");
        } else if (!mModel.isAuthenticated()) {
            CLog.w(TAG, "onResume userID is null");
            showFragment("WelcomeFragment");
        } else {
            if (mWarpToFragment != null) {
                CLog.v(TAG, "warping to fragment " + mWarpToFragment);
                int tabIndex;
                if (showFBLoginDialog) {
                    Bundle args = new Bundle();
                    args.putBoolean("FBCONNECT", true);
                    showFragment(mWarpToFragment, args);
                } else if ((tabIndex = getTabChildIndex(mWarpToFragment)) >= 0) {
                    Bundle args = new Bundle();
                    args.putInt("TAB_INDEX_TO_SHOW", tabIndex);
                    showFragment("TabFragment", args);
                } else {
                    showFragment("TabFragment");
                    showFragment(mWarpToFragment);
                }

                // Cleared so later calls do not warp again.
                mWarpToFragment = null;
            } else {
                showFragment("TabFragment");
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        CLog.v(TAG, "onPause");
        // From here on, showFragment ignores requests until the next onResume.
        mIsForeground = false;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        CLog.v(TAG, "onDestroy");
        // onStop has already disconnected the client before this runs.
        mGpClient = null;

        mCurrentFragment = null;
    }

    @Override
    protected void onStart() {
        super.onStart();
        CLog.v(TAG, "onStart");

        // The same check in onStop keeps connect and disconnect paired.
        if (!Device.isFakeEnvironment()) {
            mGpClient.connect();
        }

        if (!mIsBusRegistered) {
            // While registered, onDialogDismissed receives the dismissal events of
            // ErrorDialogFragment.
            BusProvider.getInstance().register(this);
            mIsBusRegistered = true;
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        CLog.v(TAG, "onStop");

        if (mIsBusRegistered) {
            BusProvider.getInstance().unregister(this);
            mIsBusRegistered = false;
        }

        if (!Device.isFakeEnvironment()) {
            mGpClient.disconnect();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // The toolbar's home arrow behaves like Back.
        if (id == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return false;
    }

    /**
     * With exactly one entry, the activity finishes only if that entry is a root tag, a list that
     * also includes TrialExpiredFragment. With zero or several entries the default handling runs,
     * and it pops the top entry when there is one.
     */
    @Override
    public void onBackPressed() {
        int backStackCount = getSupportFragmentManager().getBackStackEntryCount();
        CLog.v(TAG, "onBackPressed count="+backStackCount);
        if (backStackCount == 1) {
            String name = getSupportFragmentManager().getBackStackEntryAt(0).getName();
            if (name.equals("TabFragment") || name.equals("WelcomeFragment") || name.equals(PERMISSION_TAG) || name.equals("TrialExpiredFragment") || name.equals("LoginRequestPinFragment")) {
                finish();
            }
        } else {
            super.onBackPressed();
        }
    }

    public void toast(String tag, String msg, int length) {
        // Logged under the caller's tag; length is a Toast duration.
        CLog.i(tag, "toast: " + msg);
        Toast.makeText(this, msg, length).show();
    }

    public NotificationHelper getNotificationHelper() {
        return mNotificationHelper;
    }

    /**
     * Routes a tag in this order: a finishing check, tags with the TARGET_VIEW_ prefix go to the
     * subclass, a tag already on the stack is popped back to, a tab tag selects a tab, and
     * anything else becomes a new fragment. Example: "X" not on the stack and not a tab →
     * getNewFragment("X") gets args and is pushed.
     */
    public void showFragment(String tag, Bundle args) {
        if (isFinishing()) {
            CLog.w(TAG, "showFragment but isFinishing");
            return;
        } else if (tag.startsWith("TARGET_VIEW_")) {
            showTargetView(tag);
            CLog.v(TAG, "showed target view for tag " + tag);
            return;
        }

        // support nested backstack entries
        FragmentManager fragmentManager = getSupportFragmentManager();
        int count = fragmentManager.getBackStackEntryCount();
        // Scans from the bottom entry. popBackStack(tag, 0) is not inclusive, so the matching
        // entry stays on top and args are ignored.
        for (int i = 0; i < count; i++) {
            String entry =  fragmentManager.getBackStackEntryAt(i).getName();
            CLog.d(TAG, "entry=" + entry);
            if (tag.equals(entry)) {
                fragmentManager.popBackStack(tag, 0);
                CLog.v(TAG, "popping to " + tag);
                return;
            }
        }

        int index = getTabChildIndex(tag);
        if (index >= 0) {
            TabFragment tabFragment = (TabFragment) getSupportFragmentManager().findFragmentByTag("TabFragment");
            if (tabFragment == null) {
                // Copies args so the caller's bundle is not changed, then shows a new TabFragment
                // opened on that tab.
                Bundle tabArgs = args != null ? new Bundle(args) : new Bundle();
                tabArgs.putInt("TAB_INDEX_TO_SHOW", index);
                showFragment("TabFragment", tabArgs);
                return;
            }
            tabFragment.selectTab(index);
            // If TabFragment exists but something covers it, pops back to it without removing it.
            if (!tabFragment.isVisible()) {
                fragmentManager.popBackStack("TabFragment", 0);
            }
            return;
        }

        CLog.v(TAG, "showFragment backStackCount=" + count + " tag=" + tag);

        Fragment frag = getNewFragment(tag);
        if (args != null) {
            CLog.v(TAG, "Adding bundle to " + tag);
            // Arguments are attached before the commit, while the fragment is not yet added.
            frag.setArguments(args);
        }

        showFragment(tag, frag);
    }

    public abstract Fragment getNewFragment(String tag);

    /**
     * Returns the tag's position in R.array.tab_fragment_tags, or -1. That position is used as the
     * tab index, so the array order is the tab order.
     */
    private int getTabChildIndex(String tag) {
        String[] table = getResources().getStringArray(R.array.tab_fragment_tags);
        for(int i = 0; i < table.length; ++i) {
            if (table[i].equals(tag)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * showFragment ignores the boolean this returns.
     */
    public abstract boolean showTargetView(String tag);

    public void showDialog(CharSequence title, int msgId, boolean cancelable) {
        showDialog(title, getText(msgId), cancelable, false);
    }

    /**
     * A titleId of 0 or less means no title.
     */
    public void showDialog(int titleId, int msgId, boolean cancelable) {
        CharSequence title = null;
        if (titleId > 0) {
            title = getText(titleId);
        }
        showDialog(title, msgId, cancelable, false);
    }

    public void showDialog(CharSequence title, int msgId, boolean cancelable, boolean backwards) {
        showDialog(title, getText(msgId), cancelable, backwards);
    }

    public void showDialog(int titleId, int msgId, boolean cancelable, boolean backwards) {
        CharSequence title = null;
        if (titleId > 0) {
            title = getText(titleId);
        }
        showDialog(title, msgId, cancelable, backwards);
    }

    /**
     * The other overloads end here. cancelable only controls cancelling by an outside touch; with
     * backwards set, OK also calls onBackPressed.
     */
    public void showDialog(CharSequence title, CharSequence msg, boolean cancelable,
                           final boolean backwards) {
        AlertDialog.Builder d = new AlertDialog.Builder(this);
        if (title != null) {
            d.setTitle(title);
        }
        d.setMessage(msg)
                .setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        if (backwards) {
                            onBackPressed();
                        }
                    }
                });

        AlertDialog dialog = d.create();
        dialog.setCanceledOnTouchOutside(cancelable);

        dialog.show();
    }

    public boolean isForeground() {
        return mIsForeground;
    }

    //
    // Google Play Services handler
    //

    @Override
    public void onConnected(Bundle connectionHint) {
        CLog.d(TAG, "PHONE_ONLY onConnected");
        // Dismisses the error dialog if one was shown for an earlier failure.
        if (mGpsDialogFragment != null) {
            mGpsDialogFragment.dismiss();
        }
        mGooglePlayServicesState = GooglePlayServicesState.CONNECTED;
    }

    @Override
    public void onConnectionSuspended(int i) {
        CLog.d(TAG, "PHONE_ONLY onConnectionSuspended");
        mGooglePlayServicesState = GooglePlayServicesState.SUSPENDED;
    }

    @Override
    public void onConnectionFailed(ConnectionResult result) {
        CLog.i(TAG, "PHONE_ONLY onConnectionFailed result=" + result.toString());
        mGooglePlayServicesState = GooglePlayServicesState.FAILED;

        if (mGpResolvingError) {
            return;
        }

        if (result.hasResolution()) { // resolvable?
            try {
                // Set before launching so that failures reported during the resolution are
                // ignored.
                mGpResolvingError = true;
                result.startResolutionForResult(this, GP_REQUEST_RESOLVE_ERROR);
            } catch (IntentSender.SendIntentException e) {
                // There was an error with the resolution intent.
                mGpClient.connect();
            }
        } else {
            // Show an error dialog for the unresolvable error
            showErrorDialog(result.getErrorCode());
            // Stays set until the dialog's dismissal reaches onDialogDismissed.
            mGpResolvingError = true;
        }
    }

    /* Creates a dialog for an error message */
    private void showErrorDialog(int errorCode) {
        // Create a fragment for the error dialog
        mGpsDialogFragment = new ErrorDialogFragment();
        // Pass the error that should be displayed
        Bundle args = new Bundle();
        // The error code goes into the arguments so that a recreated fragment can rebuild its
        // dialog.
        args.putInt(GP_DIALOG_ERROR, errorCode);
        mGpsDialogFragment.setArguments(args);
        mGpsDialogFragment.show(getSupportFragmentManager(), "errordialog");
    }

    /* Called from ErrorDialogFragment when the dialog is dismissed. */
    @Subscribe
    public void onDialogDismissed(ErrorDialogFragment f) {
        mGpResolvingError = false;
    }

    /* A fragment to display an error dialog */
    public static class ErrorDialogFragment extends DialogFragment {
        public ErrorDialogFragment() {
        }
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            // Get the error code and retrieve the appropriate dialog
            int errorCode = this.getArguments().getInt(TabActivity.GP_DIALOG_ERROR);
            return GoogleApiAvailability.getInstance().getErrorDialog(
                    getActivity(), errorCode, GP_REQUEST_RESOLVE_ERROR);
        }

        @Override
        public void onDismiss(DialogInterface dialog) {
            super.onDismiss(dialog);
            // Posts itself so the activity can clear mGpResolvingError without holding a reference
            // to it.
            BusProvider.getInstance().post(this);
        }
    }

    // a listener for back stack changed to allow this app to close
    class CmtOnBackStackChangedListener implements FragmentManager.OnBackStackChangedListener {
        boolean isClearing = false;
        void setClearing(boolean enabled) {
            isClearing = enabled;
        }

        @Override
        public void onBackStackChanged() {
            FragmentManager fm = getSupportFragmentManager();
            if (fm != null) {
                int stackCount = fm.getBackStackEntryCount();
                if (stackCount == 0) {
                    if(isClearing) {
                        isClearing = false;
                    } else {
                        finish();
                    }
                }
            }
        }
    }

    public void onPageSelected(int page, int lastKey) {
    }

    /**
     * Overrides the flag that gates showFragment and showFirstFragment.
     */
    public void setmIsForeground(boolean foreground) {
        this.mIsForeground = foreground;
    }

    /**
     * Sets Calligraphy's default font path only when the asset exists; the context wrapper from
     * attachBaseContext applies it.
     */
    public void setAppFont(@NonNull String typeFacePath) {
        if (hasAsset(typeFacePath)) {
            CalligraphyConfig.initDefault(new CalligraphyConfig.Builder()
                    .setDefaultFontPath(typeFacePath)
                    .build()
            );
        } else {
            CLog.w(TAG, "'" + typeFacePath + "' not found in assets folder," +
                    " using default font");
        }
    }

    /**
     * Splits at the last slash and lists that asset folder for an exact name match. Example:
     * "fonts/a.ttf" lists "fonts" and looks for "a.ttf"; a path without a slash is treated as a
     * file name at the asset root. Returns false if the listing throws.
     */
    public boolean hasAsset(@NonNull String typeFacePath) {
        boolean hasFile = false;
        try {
            String dir = "";
            String file = typeFacePath;

            if (typeFacePath.contains("/")) {
                int pos = typeFacePath.lastIndexOf("/");
                file = typeFacePath.substring(pos + 1);
                dir = typeFacePath.substring(0, pos);
            }

            String[] files = getResources().getAssets().list(dir);
            hasFile = Arrays.asList(files).contains(file);
        } catch (IOException e) {
            CLog.e(TAG, "Could not open assets folder");
        }

        return hasFile;
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wrapping here lets Calligraphy apply fonts to views inflated by this activity.
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }

    public void hideSoftKeyboard(){
        InputMethodManager inputMethodManager =(InputMethodManager)
                getSystemService(Context.INPUT_METHOD_SERVICE);
        // Without a focused view there is no window token, so nothing is hidden.
        if (getCurrentFocus() != null) {
            inputMethodManager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
        }
    }

    public void setAppTitle(CharSequence appTitle) {
        mAppTitle = appTitle;
    }

    public CharSequence getAppTitle() {
        return mAppTitle;
    }

    public CharSequence getFragmentTitle() {
        return mFragmentTitle;
    }

    public void share(String title, String text, String subject) {
        // Attaches a screenshot of the whole window.
        share(title, text, subject, takeActivityScreenshot());
    }

    public void share(String title, String text, String subject, View anchorView) {
        // A null anchorView falls back to the whole-window screenshot.
        share(title, text, subject, anchorView == null ? takeActivityScreenshot() : takeViewScreenshot(anchorView));
    }

    public Bitmap takeActivityScreenshot() {
        View rootView;
        try {
            // A missing content view throws here, and null is returned instead of a bitmap.
            rootView = findViewById(android.R.id.content).getRootView();
        } catch (NullPointerException exc) {
            CLog.e(TAG, "Failed to capture screenshot: " + exc.toString());
            return null;
        }
        return takeViewScreenshot(rootView);
    }

    public void shareWithNoScreenshot(String title, String shareText) {
        // Plain-text ACTION_SEND shown through a chooser with the given title.
        Intent sharingIntent = new Intent();
        sharingIntent.setType("text/plain");
        sharingIntent.setAction(Intent.ACTION_SEND);
        sharingIntent.putExtra(Intent.EXTRA_TEXT, shareText);
        startActivity(Intent.createChooser(sharingIntent, title));
    }

}
