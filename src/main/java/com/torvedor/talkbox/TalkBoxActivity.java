/*
 * Base activity for the app's screens. On creation it redirects to the splash screen until the
 * application service is connected and initialized, sends unlinked users to login or home, and can
 * forward a newsfeed deep-link string to another activity in this package. While a screen is
 * resumed, a login callback and a session-state listener on the current account drive the header
 * text, its colour and a progress spinner through onConnectionStateChanged, and onStop removes
 * them again. onStart builds a slide-up menu overlay with navigation buttons, a friend-request
 * badge and a list of unread conversations fed by unread and contact listeners, which onDestroy
 * detaches. It also holds the shared login paths, an update download task and empty hooks that
 * subclasses override.
 */
package com.torvedor.talkbox;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.TransitionDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.AnimationUtils;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.torvedor.talkbox.theme.ThemePluginManager;
import com.torvedor.talkbox.view.ProfileImageView;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import unnamed.Analytics;
import unnamed.Preferences;
import unnamed.ChatGroup;
import unnamed.ContactEntry;
import unnamed.UnreadListener;
import unnamed.ApiClient;
import unnamed.ApiResult;
import unnamed.LoginResult;
import unnamed.Contact;
import unnamed.ContactEventListener;
import unnamed.ContactQuery;
import unnamed.SessionEventListener;
import unnamed.ActivityEvent;
import unnamed.LoginCredentials;
import unnamed.LoginCallback;
import unnamed.PasswordCredentials;
import unnamed.ServiceCallback;
import unnamed.Session;
import unnamed.Analytics3;
import unnamed.Logger;
import unnamed.FileUtils;
import unnamed.AppGlobals;
import unnamed.CrashHandler;

public class TalkBoxActivity extends FragmentActivity {

    /**
     * Intent extra keys read by isFromSignupFlow, isFromNewsfeedFlow and getNewsfeedSession.
     * onCreate also writes the newsfeed pair when it forwards a deep link that still has a
     * trailing path, so the target screen forwards again.
     */
    public static final String EXTRA_FROM_SIGNUP_FLOW = "LINK_FROM_SIGNUP_FLOW";
    public static final String EXTRA_FROM_NEWSFEED_FLOW = "LINK_FROM_NEWSFEED_FLOW";
    public static final String EXTRA_NEWSFEED_SESSION = "SESSION_FROM_NEWSFEED";

    /**
     * Dialog ids passed to showDialog and built in onCreateDialog.
     */
    protected static final int DIALOG_NO_NETWORK = 10001;
    protected static final int DIALOG_UNLINK_CONFIRM = 10002;
    protected static final int DIALOG_DOWNLOAD_PROGRESS = 10003;

    /**
     * Vertical distance in pixels, converted from 170 dp, that the menu overlay slides; it is the
     * start offset of the slide-in and the end offset of the slide-out.
     */
    private static final int SLIDE_DISTANCE = AppGlobals.dpToPx(170);

    protected TalkBoxApplication app;
    protected ThemePluginManager themeManager;
    /**
     * Set only after themeReceiver is registered in onCreate, so onDestroy skips unregistering
     * when onCreate redirected to the splash screen or returned early.
     */
    protected boolean receiverRegistered;
    /**
     * Header text colours: opaque white when connected and alpha 80 white otherwise, until
     * applyTheme replaces both from the current theme.
     */
    protected int connectedColor = Color.argb(255, 255, 255, 255);
    protected int disconnectedColor = Color.argb(80, 255, 255, 255);
    protected TextView headerText;
    /**
     * Header text restored in the disconnected and connected states; captured from the layout in
     * applyTheme and replaced by setHeaderText.
     */
    protected String defaultHeaderText;
    /**
     * Whether this screen builds and reacts to the slide-up menu; onCreate clears it for screens
     * opened from the signup flow.
     */
    protected boolean showMenu = true;
    protected boolean fromSignupFlow;
    protected boolean fromNewsfeedFlow;

    /**
     * Counts onPrepareOptionsMenu calls on one device model, so the first call there is skipped
     * instead of toggling the menu.
     */
    private int meizuPrepareCount = 0;
    /**
     * Login progress callback added to the current account in onResume and removed in onStop.
     * Header updates are posted to handler so views are touched on the UI thread, while the hooks
     * for start and server search run on the caller's thread.
     */
    private LoginCallback connectionListener = new LoginCallback() {

        @Override
        public void onLoginStart() {
            TalkBoxActivity.this.onLoginStarted();
        }

        @Override
        public void onSearchingServer() {
            // Only screens with a header get the searching-server text; onServerSearchStarted
            // below runs either way.
            if (TalkBoxActivity.this.headerText != null) {
                TalkBoxActivity.this.handler.post(new Runnable() {

                    @Override
                    public void run() {
                        TalkBoxActivity.this.headerText.setOnClickListener(null);
                        TalkBoxActivity.this.headerText.setTextColor(disconnectedColor);
                        TalkBoxActivity.this.headerText.setText(R.string.Looking_For_Nearest_Server);
                        if (TalkBoxActivity.this.connectProgress != null) {
                            TalkBoxActivity.this.connectProgress.setVisibility(View.VISIBLE);
                        }
                    }
                });
            }

            TalkBoxActivity.this.onServerSearchStarted();
        }

        @Override
        public void onLoginResult(final LoginResult result) {

            // The account is read on the caller's thread; when there is no current account nothing
            // is posted and onLoginFinished is not called for this result.
            final Session session = TalkBoxActivity.this.getAllaRa().getCurrentAccount();
            if (session != null) {
                TalkBoxActivity.this.handler.post(new Runnable() {

                    @Override
                    public void run() {

                        // Dialogs appear only while this activity is the application's current
                        // activity, so a login finishing behind another screen raises no alert
                        // here; onLoginFinished below still runs.
                        if (isActiveActivity() && result != null) {

                            if (result.isSuccess()) {
                                Preferences.setSyncDone(true);
                                // onLoginSuccess fires only when the result carries both an avatar
                                // URL and an avatar id, not for every successful login.
                                if (result.getAvatarUrl() != null && result.getAvatarId() != null) {
                                    TalkBoxActivity.this.onLoginSuccess();
                                }

                                if (result.getLatestVersion() != null && !isFinishing()) {
                                    // Offers an update when the running version is older than the
                                    // server's latest; OK calls downloadUpdate, which does nothing
                                    // without network or while a download task already exists.
                                    if (AppGlobals.isOlderThan(result.getLatestVersion())) {
                                        new AlertDialog.Builder(TalkBoxActivity.this)
                                            .setTitle(R.string.Misc_Update_Title)
                                            .setMessage(result.getUpdateMessage())
                                            .setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {

                                                @Override
                                                public void onClick(DialogInterface dialog, int which) {
                                                    dialog.dismiss();
                                                    downloadUpdate();
                                                }
                                            })
                                            .setNegativeButton(R.string.Cancel, new DialogInterface.OnClickListener() {

                                                @Override
                                                public void onClick(DialogInterface dialog, int which) {
                                                    dialog.dismiss();
                                                }
                                            })
                                            .create()
                                            .show();
                                    }
                                }

                                // Sync is started only when the app is not in background.
                                if (!TalkBoxActivity.this.getAllaRa().isInBackground()) {
                                    session.startSync();
                                }
                            } else if (result.getStatus() == 1 || result.getErrorCode() == 104) {
                                app.logout();

                                if (!isFinishing()) {
                                    new AlertDialog.Builder(TalkBoxActivity.this)
                                        .setCancelable(false)
                                        .setMessage(!TextUtils.isEmpty(result.getMessage()) ? result.getMessage() : getString(R.string.Alert_10))
                                        .setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {

                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                dialog.dismiss();
                                                navigateHome();
                                            }
                                        })
                                        .show();
                                }
                            }
                        }

                        // Re-reads the current account when the runnable runs instead of reusing
                        // the session captured earlier, since app.logout may have run above.
                        TalkBoxActivity.this.onLoginFinished(result, getAllaRa().getCurrentAccount());
                    }
                });
            }
        }
    };

    /**
     * Maps a connection state to the header look and is posted to handler so it may be called from
     * any thread. Following stateListener's names, 0 DISCONNECTED makes the header clickable to
     * reconnect and reports any event, 1 LOGGING_IN and 2 CONNECTING show their text with the
     * spinner, and 3 CONNECTED restores the default text in connectedColor. Other values change
     * nothing, and a screen without a header is skipped entirely.
     */
    protected void onConnectionStateChanged(final int state, final ActivityEvent event) {

        if (headerText != null) {
            Logger.verbose("state: " + state);

            handler.post(new Runnable() {

                @Override
                public void run() {
                    switch (state) {
                        case 0:
                            // Only the disconnected state gives the header a click listener; every
                            // other state clears it, so taps while connecting do nothing.
                            headerText.setOnClickListener(headerClickListener);
                            headerText.setTextColor(disconnectedColor);
                            headerText.setText(defaultHeaderText);

                            if (connectProgress != null) {
                                connectProgress.setVisibility(View.GONE);
                            }

                            // Event code 4 on the active, non-finishing screen gets a dialog that
                            // relogs with saved credentials; any other event, or code 4 when this
                            // screen is inactive or finishing, shows a long toast instead.
                            if (event != null) {
                                if (event.getCode() == 4 && isActiveActivity() && !isFinishing()) {

                                    new AlertDialog.Builder(TalkBoxActivity.this)
                                        .setMessage(!TextUtils.isEmpty(event.getMessage()) ? event.getMessage() : getString(R.string.E100))
                                        .setPositiveButton(R.string.Login_01, new DialogInterface.OnClickListener() {

                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                Preferences.setReloginRequested(true);
                                                // Relogin uses the current account and the saved
                                                // credentials, after marking in Preferences that a
                                                // relogin was requested.
                                                getAllaRa().getCurrentAccount().relogin(Preferences.getSavedCredentials());
                                                dialog.dismiss();
                                            }
                                        })
                                        .setNegativeButton(R.string.Cancel, new DialogInterface.OnClickListener() {

                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                dialog.dismiss();
                                            }
                                        })
                                        .show();
                                } else {
                                    // The previous toast is cancelled first so repeated
                                    // disconnects replace the message instead of queueing several
                                    // toasts.
                                    if (toast != null) {
                                        toast.cancel();
                                    }
                                    // The toast is made with the application context, so it does
                                    // not depend on this activity staying alive.
                                    toast = Toast.makeText(app, event != null && !TextUtils.isEmpty(event.getMessage()) ? event.getMessage() : getString(R.string.Alert_10), Toast.LENGTH_LONG);

                                    toast.show();
                                }
                            }
                            break;
                        case 2:

                            headerText.setOnClickListener(null);
                            headerText.setTextColor(disconnectedColor);
                            headerText.setText(getString(R.string.Connection_03));
                            if (connectProgress != null) {
                                connectProgress.setVisibility(View.VISIBLE);
                            }
                            break;
                        case 3:
                            headerText.setOnClickListener(null);
                            headerText.setTextColor(connectedColor);
                            headerText.setText(defaultHeaderText);

                            if (connectProgress != null) {
                                connectProgress.setVisibility(View.GONE);
                            }
                            break;
                        case 1:
                            headerText.setOnClickListener(null);
                            headerText.setTextColor(disconnectedColor);
                            headerText.setText(getString(R.string.LoggingIn));
                            if (connectProgress != null) {
                                connectProgress.setVisibility(View.VISIBLE);
                            }
                            break;
                        default:
                            break;
                    }
                }
            });
        }
    }

    /**
     * Session listener added in onResume and removed in onStop; it logs each state change by name
     * to analytics and the log, then hands it to the overridable onConnectionStateChanged above.
     */
    private SessionEventListener stateListener = new SessionEventListener() {

        @Override
        public void onConnectionStateChanged(final int state, final ActivityEvent event) {

            // A state outside 0 to 3 leaves action null, which string concatenation logs as the
            // word null.
            String action = null;
            switch (state) {
                case 3:
                    action = "CONNECTED";
                    break;
                case 2:
                    action = "CONNECTING";
                    break;
                case 0:
                    action = "DISCONNECTED";
                    break;
                case 1:
                    action = "LOGGING_IN";
                    break;
                default:
                    break;
            }

            Analytics3.logEvent(action + (event != null ? " error : " + event.getMessage() : ""));
            Logger.info("connection state change to " + state + (event != null ? " error : " + event.getMessage() : ""));

            TalkBoxActivity.this.onConnectionStateChanged(state, event);
        }
    };

    /**
     * Registered in onCreate for the theme-update action and unregistered in onDestroy; each
     * broadcast reapplies the current theme to this screen.
     */
    private BroadcastReceiver themeReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            Logger.info("change theme to " + intent.getStringExtra("EXTRA_APPLIED_THEME"));
            applyTheme();
        }
    };

    /**
     * Continues only when the application service is connected and initialized, or always for
     * ShortcutCreationActivity; otherwise it finishes and restarts through SplashPageActivity,
     * carrying this screen's intent so the splash screen can redirect back.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        app = (TalkBoxApplication) getApplication();
        // Replaces the process-wide default uncaught exception handler each time any screen is
        // created.
        Thread.setDefaultUncaughtExceptionHandler(new CrashHandler());

        // Logs the screen under its class name with the package prefix removed, so
        // com.torvedor.talkbox.HomeActivity is logged as HomeActivity.
        Analytics3.logScreen(getClass().getName().replace("com.torvedor.talkbox.", ""));

        if (getClass() == ShortcutCreationActivity.class || (app.isServiceConnected() && app.isInitialized())) {

            fromSignupFlow = isFromSignupFlow();
            fromNewsfeedFlow = isFromNewsfeedFlow();
            showMenu = !fromSignupFlow;

            themeManager = app.getServices().getThemePluginManager();

            // Login and signup screens skip the link check and account selection, so they can open
            // while the link state is UNLINKED.
            if (getClass() == LoginActivity.class || getClass() == TermsOfServiceActivity.class || getClass() == SignupActivity.class || getClass() == SignupNextActivity.class || getClass() == SignupNewActivity.class) {
                // Do nothing
            } else {

                // When checkLinked returns false it has already finished this screen and started
                // another, so onCreate stops here and the theme receiver is never registered.
                if (!checkLinked()) {
                    return;
                }

                // Selects the account whose id is saved in Preferences when the application has
                // none selected yet.
                if (app.getCurrentAccount() == null) {
                    int accountId = Preferences.getUserId();
                    app.selectAccount(accountId);
                }
            }

            // Newsfeed deep link of the form Page?key=value.type&key=value.type/rest. Page names a
            // class in this package, each value ending in .string or .int, in any case, becomes a
            // String or int extra, and the text after the first slash is forwarded as the next
            // screen's newsfeed session. HomeActivity never forwards.
            if (fromNewsfeedFlow && getClass() != HomeActivity.class) {

                String session = this.getNewsfeedSession();

                if (!TextUtils.isEmpty(session)) {
                    String pageName = "";
                    String className = "";
                    String sessionId = "";

                    // Extras are collected on this intent before the target class is known;
                    // setClass is applied once the page name resolves to a class.
                    Intent i = new Intent("android.intent.action.VIEW");
                    if (session != null) {

                        String params = "";
                        // With a slash, only the first segment holds the page and parameters; the
                        // remaining segments are rejoined into sessionId below.
                        if (session.contains("/")) {
                            String sessionSplit[] = session.split("/");
                            if (sessionSplit[0].contains("?")) {
                                String args[] = sessionSplit[0].split("\\?");
                                pageName = args[0];
                                if (args.length > 1) {
                                    params = args[1];
                                    if (params.contains("&")) {
                                        String seqArgs[] = params.split("&");
                                        for (int j = 0; j < seqArgs.length; j++) {
                                            String keySet[] = seqArgs[j].split("=");
                                            String key = keySet[0];
                                            String value = keySet[1];

                                            // The suffix picks the type: age=30.int becomes int 30
                                            // and name=abc.string becomes String abc. A value with
                                            // neither suffix, or an .int value that does not
                                            // parse, is dropped without any message.
                                            if (value.matches("(?i).*\\.string")) {
                                                String val = value.replaceAll("(?i)\\.string", "");
                                                i.putExtra(key, val);
                                            } else if (value.matches("(?i).*\\.int")) {
                                                String val = value.replaceAll("(?i)\\.int", "");
                                                try {
                                                    i.putExtra(key, Integer.parseInt(val));
                                                } catch (NumberFormatException e) {
                                                }
                                            }
                                        }
                                    } else {
                                        // A single parameter without an ampersand is handled the
                                        // same way as each item of the loop above.
                                        String keySet[] = params.split("=");
                                        String key = keySet[0];
                                        String value = keySet[1];

                                        if (value.matches("(?i).*\\.string")) {
                                            String val = value.replaceAll("(?i)\\.string", "");
                                            i.putExtra(key, val);
                                        } else if (value.matches("(?i).*\\.int")) {
                                            String val = value.replaceAll("(?i)\\.int", "");
                                            try {
                                                i.putExtra(key, Integer.parseInt(val));
                                            } catch (NumberFormatException e) {
                                            }
                                        }
                                    }
                                }

                            } else {
                                pageName = sessionSplit[0];
                            }

                            // Rejoins the segments after the page with slashes, so Page/a/b yields
                            // sessionId a/b and Page/a yields a.
                            for (int j = 1; j < sessionSplit.length; j++) {
                                if (j != sessionSplit.length - 1) {
                                    sessionId += sessionSplit[j] + "/";
                                } else {
                                    sessionId += sessionSplit[j];
                                }
                            }
                        } else {
                            // Without a slash the whole string is the page plus an optional query,
                            // and sessionId stays empty, so the forward chain ends with this
                            // target.
                            if (session.contains("?")) {
                                String args[] = session.split("\\?");
                                pageName = args[0];
                                if (args.length > 1) {
                                    params = args[1];
                                    if (params.contains("&")) {
                                        String seqArgs[] = params.split("&");
                                        for (int j = 0; j < seqArgs.length; j++) {
                                            String keySet[] = seqArgs[j].split("=");
                                            String key = keySet[0];
                                            String value = keySet[1];

                                            if (value.matches("(?i).*\\.string")) {
                                                String val = value.replaceAll("(?i)\\.string", "");
                                                i.putExtra(key, val);
                                            } else if (value.matches("(?i).*\\.int")) {
                                                String val = value.replaceAll("(?i)\\.int", "");
                                                try {
                                                    i.putExtra(key, Integer.parseInt(val));
                                                } catch (NumberFormatException e) {
                                                }
                                            }
                                        }
                                    } else {
                                        String keySet[] = params.split("=");
                                        String key = keySet[0];
                                        String value = keySet[1];

                                        if (value.matches("(?i).*\\.string")) {
                                            String val = value.replaceAll("(?i)\\.string", "");
                                            i.putExtra(key, val);
                                        } else if (value.matches("(?i).*\\.int")) {
                                            String val = value.replaceAll("(?i)\\.int", "");
                                            try {
                                                i.putExtra(key, Integer.parseInt(val));
                                            } catch (NumberFormatException e) {
                                            }
                                        }
                                    }
                                }
                            } else {
                                pageName = session;
                            }
                        }

                        // Page names resolve only within this package; an unknown name prints the
                        // stack trace and returns from onCreate before the theme receiver is
                        // registered.
                        className = "com.torvedor.talkbox." + pageName;

                        Class<?> cls = null;

                        if (className != null) {
                            try {
                                cls = Class.forName(className);
                            } catch (ClassNotFoundException e) {
                                e.printStackTrace();
                                return;
                            }
                        }

                        if (cls != null) {
                            // Forwarding extras are set only when a trailing path remains, so each
                            // hop consumes one segment and the chain stops at the last one.
                            if (!TextUtils.isEmpty(sessionId)) {
                                i.putExtra(EXTRA_NEWSFEED_SESSION, sessionId);
                                i.putExtra(EXTRA_FROM_NEWSFEED_FLOW, true);
                            }
                            i.setClass(this, cls);
                            startActivity(i);
                        }
                    }
                }

            }

            // Replaces the Handler made at field initialisation with a new one bound to the thread
            // running onCreate, the main thread.
            handler = new Handler();

            IntentFilter themeFilter = new IntentFilter();
            themeFilter.addAction("com.torvedor.talkbox.broadcast.ACTION_THEME_UPDATE");
            // Registered through AppGlobals.registerOwnReceiver, while onDestroy unregisters with
            // unregisterReceiver and only prints any exception from that call.
            AppGlobals.registerOwnReceiver(this, themeReceiver, themeFilter);
            Logger.info("talkbox create " + this.getClass().getName());
            receiverRegistered = true;
        } else {

            Intent intent = new Intent(this, SplashPageActivity.class);
            // Clears the stack above the splash screen without animation; the original intent
            // travels as EXTRA_REDIRECT_INTENT together with the splash screen's own token
            // constant.
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NO_ANIMATION);
            intent.putExtra("EXTRA_REDIRECT_INTENT", getIntent());
            intent.putExtra(SplashPageActivity.EXTRA_REDIRECT_TOKEN, SplashPageActivity.REDIRECT_TOKEN);
            finish();
            startActivity(intent);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        Analytics.startSession(this);
        Logger.info("talkbox start " + this.getClass().getName());
        // The menu is built on the first start; later starts call initMenu again but it returns at
        // once because menuLayout already exists.
        if (showMenu) {
            initMenu();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        Logger.info("talkbox pause " + this.getClass().getName());
        // An open menu is closed when the screen pauses, so it is not left showing when the screen
        // returns.
        if (showMenu && menuOpen) {
            toggleMenu();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        Analytics3.logScreen(getClass().getName().replace("com.torvedor.talkbox.", ""));
        Logger.info("talkbox onResume " + this.getClass().getName());

        // Listeners are attached on every resume and removed in onStop, so account callbacks only
        // update started screens; the header is then synced with the current state at once instead
        // of waiting for the next change.
        if (getClass() == LoginActivity.class || getClass() == TermsOfServiceActivity.class || getClass() == SignupActivity.class || getClass() == SignupNextActivity.class || getClass() == SignupNewActivity.class) {
            // Do nothing
        } else {

            // An unlink that happened while this screen was away is caught here as well as in
            // onCreate.
            if (!checkLinked()) {
                return;
            }

            if (app.getCurrentAccount() != null) {
                app.getCurrentAccount().addLoginCallback(connectionListener);
                app.getCurrentAccount().getConnectionManager().addSessionListener(stateListener);
                this.onConnectionStateChanged(app.getCurrentAccount().getConnectionManager().getState(), null);
            }
        }

        // Reports the resume to the application for login and signup screens too; other screens
        // reach this only after the link check passes.
        app.onActivityResumed(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        Analytics.endSession(this);
        Logger.info("talkbox onStop " + this.getClass().getName());

        // Removes the listeners onResume added and closes the menu, for every screen except login
        // and signup.
        if (getClass() == LoginActivity.class || getClass() == TermsOfServiceActivity.class || getClass() == SignupActivity.class || getClass() == SignupNextActivity.class || getClass() == SignupNewActivity.class) {
            // Do nothing
        } else {

            if (app.getCurrentAccount() != null) {
                app.getCurrentAccount().removeLoginCallback(connectionListener);
                app.getCurrentAccount().getConnectionManager().removeSessionListener(stateListener);
            }

            if (menuOpen) {
                toggleMenu();
            }
        }

        // Called for every screen, including login and signup.
        app.onActivityPaused(this);
    }

    @Override
    public void onRestart() {
        super.onRestart();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Logger.info("talkbox destroy " + this.getClass().getName());

        // The unread and contact listeners are added in initMenu, which runs only when showMenu is
        // set, so they are removed under the same condition.
        if (showMenu) {
            Session session = app.getCurrentAccount();
            if (session != null) {
                session.getUnreadManager().removeListener(unreadMessagesListener);
                session.getContactManager().removeContactEventListener(contactsListener);
            }
        }

        // receiverRegistered guards screens that redirected or returned early in onCreate; any
        // exception from unregistering is only printed.
        try {
            if (receiverRegistered) {
                unregisterReceiver(themeReceiver);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns false when Preferences mark the device as unlinked, after finishing this screen:
     * HomeActivity and ShortcutCreationActivity go to LoginActivity with the stack cleared, and
     * every other screen goes to HomeActivity through navigateHome.
     */
    private boolean checkLinked() {

        boolean linked = true;

        if (Preferences.getLinkState() == Preferences.LinkState.UNLINKED) {
            linked = false;

            if (getClass() == HomeActivity.class || getClass() == ShortcutCreationActivity.class) {
                Intent intent = new Intent("android.intent.action.VIEW");
                intent.setClass(this, LoginActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NO_ANIMATION);
                finish();
                startActivity(intent);
            } else {
                navigateHome();
            }
        }

        return linked;
    }

    /**
     * Reloads both header colours from the current theme, looks up the header, spinner and themed
     * containers, applies a theme style to each one present, then re-runs onConnectionStateChanged
     * so the header colour and text match the live state. Found views are kept in fields and not
     * looked up again, and lookups find nothing until the layout has been set.
     */
    public void applyTheme() {

        connectedColor = themeManager.getTheme(Preferences.getCurrentTheme()).getColor("header_connected_color");
        disconnectedColor = themeManager.getTheme(Preferences.getCurrentTheme()).getColor("header_disconnected_color");

        if (headerText == null) {
            headerText = (TextView) findViewById(R.id.header);
            if (headerText != null) {
                // The layout's initial header text becomes the default that the disconnected and
                // connected states restore.
                defaultHeaderText = headerText.getText().toString();
                themeManager.applyThemeToView(Preferences.getCurrentTheme(), "text_header", headerText);

                // Starts in the connected colour; the onConnectionStateChanged call at the end
                // corrects it for the actual state when an account exists.
                headerText.setTextColor(connectedColor);
            }

            connectProgress = (ProgressBar) findViewById(R.id.connect_progress);
        }

        if (themeHeaderView == null) {
            themeHeaderView = findViewById(R.id.theme_header);
        }

        if (themeHeaderView != null) {
            themeManager.applyThemeToView(Preferences.getCurrentTheme(), "theme_header", themeHeaderView);
        }

        if (themeBackgroundView == null) {
            themeBackgroundView = findViewById(R.id.theme_background);
        }

        if (themeBackgroundView != null) {
            themeManager.applyThemeToView(Preferences.getCurrentTheme(), "theme_background", themeBackgroundView);
        }

        if (noRecentText != null) {
            themeManager.applyThemeToView(Preferences.getCurrentTheme(), "text_hint_label", noRecentText);
        }

        // Menu views exist only after initMenu, so applyMenuTheme themes whichever of them are
        // present.
        if (showMenu) {
            applyMenuTheme();
        }

        if (app.getCurrentAccount() != null) {
            onConnectionStateChanged(app.getCurrentAccount().getConnectionManager().getState(), null);
        }
    }

    /**
     * Leaves btnSettings unthemed while Preferences mark settings as highlighted, so its blinking
     * transition drawable stays in place; every other menu view present is themed by its own key.
     */
    private void applyMenuTheme() {
        if (menuLayout != null) {
            themeManager.applyThemeToView(Preferences.getCurrentTheme(), "theme_menu_background", menuLayout);
        }

        if (btnRecent != null) {
            themeManager.applyThemeToView(Preferences.getCurrentTheme(), "button_menu_recents", btnRecent);
        }

        if (btnContacts != null) {
            themeManager.applyThemeToView(Preferences.getCurrentTheme(), "button_menu_contacts", btnContacts);
        }

        if (btnSettings != null && !Preferences.isSettingsHighlighted()) {
            themeManager.applyThemeToView(Preferences.getCurrentTheme(), "button_menu_settings", btnSettings);
        }

        if (btnFriendRequests != null) {
            themeManager.applyThemeToView(Preferences.getCurrentTheme(), "button_menu_friendrequests", btnFriendRequests);
        }

        if (btnAddFriends != null) {
            themeManager.applyThemeToView(Preferences.getCurrentTheme(), "button_menu_addfriends", btnAddFriends);
        }

        if (btnReconnect != null) {
            themeManager.applyThemeToView(Preferences.getCurrentTheme(), "button_menu_reconnect", btnReconnect);
        }

        if (friendRequestBadge != null) {
            themeManager.applyThemeToView(Preferences.getCurrentTheme(), "theme_recent_unread_icon", friendRequestBadge);
        }
    }

    @Override
    public void onBackPressed() {

        // Back first closes an open menu and only leaves the screen when no menu is showing.
        if (showMenu && menuOpen) {
            toggleMenu();
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Builds the dialog for each showDialog id; the framework keeps each created dialog by id, so
     * these are built once per activity and shown again on later calls. Unknown ids return null.
     */
    @Override
    protected Dialog onCreateDialog(int id) {

        Dialog dialog = null;

        switch (id) {
            case DIALOG_NO_NETWORK:
                dialog = new AlertDialog.Builder(this)
                    .setTitle(R.string.Alert_06_1)
                    .setMessage(R.string.Alert_06_2)
                    .setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    })
                    .create();
                break;
            case DIALOG_UNLINK_CONFIRM:
                dialog = new AlertDialog.Builder(this)
                    .setTitle(R.string.Unlink_03)
                    .setMessage(R.string.Unlink_01)
                    .setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            // Confirming reconnects through reconnect and closes the menu the
                            // reconnect button was pressed from.
                            reconnect();
                            if (menuOpen) {
                                toggleMenu();
                            }
                        }
                    })
                    .setNegativeButton(R.string.Cancel, new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    })
                    .setIcon(R.drawable.ic_menu_refresh).create();
                break;
            case DIALOG_DOWNLOAD_PROGRESS:
                // The progress dialog is also kept in downloadDialog so the download task can
                // reset and update it; Cancel only asks the running task to stop with
                // cancel(true), which interrupts its thread.
                dialog = downloadDialog = new ProgressDialog(this);
                downloadDialog.setMessage(getString(R.string.Downloading));
                downloadDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                downloadDialog.setCancelable(false);
                downloadDialog.setButton(Dialog.BUTTON_NEGATIVE, getString(R.string.Cancel), new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (downloadTask != null) {
                            downloadTask.cancel(true);
                        }
                    }
                });
                downloadDialog.show();
                break;
            default:
                break;
        }

        return dialog;
    }

    /**
     * Shows at most one login-error dialog at a time: a call while one is showing returns, and
     * either button clears noticeDialog so a later call can show it again. Login marks a relogin
     * as requested and relogs the current account with the saved credentials.
     */
    public void showLoginErrorDialog() {

        if (noticeDialog != null && noticeDialog.isShowing()) {
            return;
        }

        noticeDialog = new AlertDialog.Builder(this)
            .setMessage(getString(R.string.E100))
            .setPositiveButton(R.string.Login_01, new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    Preferences.setReloginRequested(true);
                    getAllaRa().getCurrentAccount().relogin(Preferences.getSavedCredentials());
                    dialog.dismiss();
                    noticeDialog = null;
                }
            })
            .setNegativeButton(R.string.Cancel, new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    noticeDialog = null;
                }
            })
            .show();
    }

    /**
     * Sizes a ListView to show every row without scrolling, measuring each adapter row against the
     * list's current width and adding dividers between rows. For example, 3 rows of 40 px with a 2
     * px divider give 3 × 40 + 2 × 2 = 124 px. The adapter must be a BaseAdapter, and with no
     * adapter nothing changes.
     */
    public static void fitListViewHeight(ListView list) {
        BaseAdapter listAdapter = (BaseAdapter) list.getAdapter();
        if (listAdapter == null) {
            return;
        }

        int totalHeight = 0;
        int desiredWidth = View.MeasureSpec.makeMeasureSpec(list.getWidth(), View.MeasureSpec.AT_MOST);
        for (int i = 0; i < listAdapter.getCount(); i++) {
            View listItem = listAdapter.getView(i, null, list);
            listItem.measure(desiredWidth, View.MeasureSpec.UNSPECIFIED);
            totalHeight += listItem.getMeasuredHeight();
        }

        ViewGroup.LayoutParams params = list.getLayoutParams();
        // count − 1 dividers sit between count rows, hence the multiplier.
        params.height = totalHeight + (list.getDividerHeight() * (listAdapter.getCount() - 1));
        list.setLayoutParams(params);
        list.requestLayout();

        // Moves the selection back to the first item after the resize.
        list.setSelectionAfterHeaderView();
    }

    protected void hideKeyboard(View view) {
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    protected void showKeyboard(View view) {
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
    }

    /**
     * Runs showKeyboard through the view's message queue after delay milliseconds, instead of
     * right away.
     */
    protected void showKeyboardDelayed(final View view, long delay) {
        view.postDelayed(new Runnable() {

            @Override
            public void run() {
                showKeyboard(view);

            }
        }, delay);
    }

    protected boolean isFromSignupFlow() {
        return getIntent().getBooleanExtra(EXTRA_FROM_SIGNUP_FLOW, false);
    }

    protected boolean isFromNewsfeedFlow() {
        return getIntent().getBooleanExtra(EXTRA_FROM_NEWSFEED_FLOW, false);
    }

    protected String getNewsfeedSession() {
        return getIntent().getStringExtra(EXTRA_NEWSFEED_SESSION);
    }

    /**
     * Returns true when the network is available; otherwise returns false, showing
     * DIALOG_NO_NETWORK first when showAlert is set.
     */
    protected boolean checkConnectivity(boolean showAlert) {
        if (AppGlobals.isNetworkAvailable()) {
            return true;
        }

        if (showAlert) {
            this.showDialog(DIALOG_NO_NETWORK);
        }

        return false;
    }

    /**
     * Checks only that the application has an account name, not that a Session object is selected.
     */
    protected boolean hasCurrentAccount() {
        return app.getCurrentAccountName() != null;
    }

    // Menu stuffs

    protected boolean menuOpen;

    /**
     * While the menu is open, any touch event outside the menu's hit rectangle closes it and is
     * consumed, so the screen below never sees it; touches inside the menu, or with the menu
     * closed, dispatch normally.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {

        if (menuLayout != null) {
            if (menuOpen) {
                Rect pos = new Rect();
                menuLayout.getHitRect(pos);
                if (!pos.contains((int) ev.getX(), (int) ev.getY())) {
                    toggleMenu();
                    return true;
                }
            }
        }

        return super.dispatchTouchEvent(ev);
    }

    /**
     * Each options-menu preparation toggles the slide-up menu. On devices whose model starts with
     * the string below, the first preparation is only counted and later ones toggle.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);

        if (AppGlobals.getDeviceModel().startsWith("Meizu M032")) {
            if (meizuPrepareCount > 0) {
                if (showMenu) {
                    toggleMenu();
                }
            } else {
                meizuPrepareCount++;
            }
        } else {
            if (showMenu) {
                toggleMenu();
            }
        }

        return true;
    }

    /**
     * Caches an unread row's views plus the theme name the row was styled with, so getView reuses
     * a row only while that theme is still current.
     */
    static final class ViewHolder {
        ProfileImageView avatarView;
        TextView displayNameText;
        TextView unreadText;
        String boundTheme;

        private ViewHolder() {
        }

        public void setBoundTheme(String b) {
            boundTheme = b;
        }

        public String getBoundTheme() {
            return boundTheme;
        }
    }

    /**
     * Adapter over unreadItems, which refreshUnreadList fills from the unread manager; the
     * position doubles as the item id.
     */
    class UnreadAdapter extends BaseAdapter {

        public UnreadAdapter() {
        }

        @Override
        public int getCount() {
            return unreadItems.size();
        }

        @Override
        public Object getItem(int position) {
            return unreadItems.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        private View createItemView(ViewGroup parent, int position) {

            View view = getLayoutInflater().inflate(R.layout.list_item_unread_msg, parent, false);
            initHolder(view, position);
            return view;
        }

        private void initHolder(View view, int position) {
            ViewHolder holder = new ViewHolder();
            holder.avatarView = (ProfileImageView) view.findViewById(R.id.avatar_image);
            holder.unreadText = (TextView) view.findViewById(R.id.unread_text);
            holder.displayNameText = (TextView) view.findViewById(R.id.displayname);
            view.setTag(holder);

            themeManager.applyThemeToView(Preferences.getCurrentTheme(), "theme_listbackground_trans", view);
            holder.setBoundTheme(Preferences.getCurrentTheme());
        }

        /**
         * Resolves the entry to a contact for the avatar. For a group, the first member supplies
         * the avatar and the name is the group's own name; for a single contact, the display name
         * is styled differently for agents. A group with no members or an unknown id loads the
         * avatar with id 0 and no URL.
         */
        private void bindItem(View view, ContactEntry item) {
            ViewHolder holder = (ViewHolder) view.getTag();

            Contact contact = null;
            Session session = app.getCurrentAccount();
            if (item.isGroup()) {
                ChatGroup chatGroup = session.getGroupManager().getGroup(item.getId());
                if (chatGroup != null) {
                    if (chatGroup.getMemberCount() > 0) {
                        contact = (Contact) chatGroup.getMembers().get(0);
                        // Groups with no name, or still holding the placeholder name, show their
                        // computed default name in the small style; named groups use the large
                        // style.
                        if (chatGroup.getName() == null || chatGroup.getName().equals("_?Talkbox?_Group_Default_Name__")) {
                            holder.displayNameText.setText(chatGroup.getDefaultName());
                            themeManager.applyThemeToView(Preferences.getCurrentTheme(), "text_menu_content_small", holder.displayNameText);
                        } else {
                            holder.displayNameText.setText(chatGroup.getName());
                            themeManager.applyThemeToView(Preferences.getCurrentTheme(), "text_menu_content_large", holder.displayNameText);
                        }
                    }
                }
            } else {
                contact = session.getContactManager().getContact(item.getId());
                if (contact != null) {
                    holder.displayNameText.setText(contact.getDisplayName());
                    if (contact.isAgent()) {
                        holder.displayNameText.setTextColor(-9738974);
                        themeManager.applyThemeToView(Preferences.getCurrentTheme(), "text_menu_content_large_agent", holder.displayNameText);
                    } else {
                        holder.displayNameText.setTextColor(-15658735);
                        themeManager.applyThemeToView(Preferences.getCurrentTheme(), "text_menu_content_large", holder.displayNameText);
                    }
                }
            }

            int unreadCount = item.getUnreadCount();
            // Counts of 100 or more use a smaller text, e.g. 150 at size 8 and 42 at size 10; a
            // zero count leaves the text view as it was.
            if (unreadCount > 0) {
                if (unreadCount >= 100) {
                    holder.unreadText.setTextSize(8);
                } else {
                    holder.unreadText.setTextSize(10);
                }

                holder.unreadText.setText(String.valueOf(unreadCount));
            }

            // bind avatar
            TalkBoxApplication app = TalkBoxActivity.this.app;
            if (contact != null) {
                app.getAvatarCache().loadAvatar(Integer.valueOf(contact.getId()), contact.getAvatarUrl(), holder.avatarView);

            } else {
                app.getAvatarCache().loadAvatar(Integer.valueOf(0), null, holder.avatarView);
            }
        }

        /**
         * Reuses convertView only when it carries a holder styled with the current theme;
         * otherwise a new row is inflated, so after a theme change rows are restyled as they come
         * into view.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // bind data
            View view;
            if (convertView != null && convertView.getTag() != null) {
                ViewHolder holder = (ViewHolder) convertView.getTag();
                if (Preferences.getCurrentTheme().equals(holder.getBoundTheme())) {
                    view = convertView;
                } else {
                    // re-create View if theme changed
                    view = createItemView(parent, position);
                }
            } else {
                // create View
                view = createItemView(parent, position);
            }

            ContactEntry item = unreadItems.get(position);
            bindItem(view, item);

            return view;
        }

    }

    // About Menu Animation

    private View menuSeparator;
    private LinearLayout menuLayout;
    private LinearLayout unreadLayout;
    private ListView unreadList;
    private UnreadAdapter unreadAdapter;
    private Button btnRecent;
    private Button btnContacts;
    private Button btnSettings;
    private Button btnFriendRequests;
    private Button btnAddFriends;
    private Button btnReconnect;
    private TransitionDrawable settingsTransition;
    /**
     * Main-thread handler that listener callbacks post UI work to and that the settings blink loop
     * runs on; onCreate replaces it.
     */
    private Handler handler = new Handler();
    private boolean blinkOn;
    private Runnable blinkRunnable;
    private TextView friendRequestBadge;
    private View themeHeaderView;
    private View themeBackgroundView;
    private TextView noRecentText;
    private ProgressBar connectProgress;
    private Toast toast;
    /**
     * Created in initMenu and refilled by refreshUnreadList; toggleMenu reads its size, so it is
     * null until the menu has been built.
     */
    private ArrayList<ContactEntry> unreadItems;
    /**
     * The login-error dialog currently shown by showLoginErrorDialog, or null when none is
     * showing.
     */
    private AlertDialog noticeDialog;

    /**
     * Slide-in moves from SLIDE_DISTANCE below to rest and slide-out moves back down; both share
     * menuAnimationListener, and the fade is combined only with the slide-out when closing.
     */
    private Animation slideInAnimation = new TranslateAnimation(0, 0, SLIDE_DISTANCE, 0);
    private Animation slideOutAnimation = new TranslateAnimation(0, 0, 0, SLIDE_DISTANCE);
    private Animation fadeOutAnimation = new AlphaAnimation(1, 0);

    /**
     * Builds the menu once per activity: inflates it, wires each navigation button either to its
     * screen or, when already on that screen, to closing the menu, adds it hidden at the bottom of
     * the content frame, and registers unread and contact listeners on the current account.
     * toggleMenu relies on the fields set here, and onStart calls this only when showMenu is set.
     */
    private void initMenu() {
        if (menuLayout == null) {

            slideInAnimation.setDuration(140);
            slideInAnimation.setRepeatMode(0);
            slideInAnimation.setRepeatCount(0);
            slideInAnimation.setAnimationListener(menuAnimationListener);
            slideInAnimation.setInterpolator(AnimationUtils.loadInterpolator(this, android.R.anim.accelerate_interpolator));

            slideOutAnimation.setDuration(180);
            slideOutAnimation.setRepeatMode(0);
            slideOutAnimation.setRepeatCount(0);
            slideOutAnimation.setAnimationListener(menuAnimationListener);
            slideOutAnimation.setInterpolator(AnimationUtils.loadInterpolator(this, android.R.anim.accelerate_interpolator));

            unreadItems = new ArrayList<ContactEntry>();

            menuLayout = (LinearLayout) LayoutInflater.from(this).inflate(R.layout.menu, null);
            // Consumes touches on the menu's own background so they do not fall through to the
            // views behind it; touches outside the menu are handled in dispatchTouchEvent.
            menuLayout.setOnTouchListener(new View.OnTouchListener() {

                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    return true;
                }
            });
            menuSeparator = menuLayout.findViewById(R.id.menu_separator);

            btnRecent = (Button) menuLayout.findViewById(R.id.menu_btn_recent);
            btnRecent.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    Analytics.logEvent("Button/Recent");

                    if (TalkBoxActivity.this.getClass().equals(HomeActivity.class)) {
                        toggleMenu();
                    } else {
                        Intent intent = new Intent(TalkBoxActivity.this, HomeActivity.class);
                        // CLEAR_TOP returns to a HomeActivity already in the stack, removing the
                        // screens above it, instead of stacking another copy.
                        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        startActivity(intent);
                    }
                }
            });

            btnContacts = (Button) menuLayout.findViewById(R.id.menu_btn_contact);
            btnContacts.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    Analytics.logEvent("Button/Contact");

                    if (TalkBoxActivity.this.getClass().equals(ContactActivity.class)) {
                        toggleMenu();
                    } else {
                        Intent intent = new Intent(TalkBoxActivity.this, ContactActivity.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        startActivity(intent);
                    }
                }
            });

            btnSettings = (Button) menuLayout.findViewById(R.id.menu_btn_settings);
            btnSettings.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    Analytics.logEvent("Button/Setting");

                    if (TalkBoxActivity.this.getClass().equals(SettingsActivity.class)) {
                        toggleMenu();
                    } else {
                        // Opening settings ends the highlight: the flag is cleared, the blink loop
                        // removed from handler and the transition reset to its first layer.
                        Preferences.setSettingsHighlighted(false);
                        handler.removeCallbacks(blinkRunnable);
                        settingsTransition.resetTransition();

                        Intent intent = new Intent(TalkBoxActivity.this, SettingsActivity.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        startActivity(intent);
                    }
                }
            });

            btnFriendRequests = (Button) menuLayout.findViewById(R.id.menu_btn_friend_requests);
            btnFriendRequests.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    Analytics.logEvent("Button/Friend_Request");

                    if (TalkBoxActivity.this.getClass().equals(FriendRequestActivity.class)) {
                        toggleMenu();
                    } else {
                        Intent intent = new Intent(TalkBoxActivity.this, FriendRequestActivity.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        startActivity(intent);
                    }
                }
            });

            btnAddFriends = (Button) menuLayout.findViewById(R.id.menu_btn_addfriends);
            btnAddFriends.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    Analytics.logEvent("Button/Invite");

                    if (TalkBoxActivity.this.getClass().equals(InviteFriendsActivity.class)) {
                        toggleMenu();
                    } else {

                        Intent intent = new Intent(TalkBoxActivity.this, InviteFriendsActivity.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

                        startActivity(intent);

                    }
                }
            });

            btnReconnect = (Button) menuLayout.findViewById(R.id.menu_btn_reconnect);
            btnReconnect.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // Reconnect asks for confirmation first; the dialog's OK calls reconnect and
                    // closes the menu.
                    showDialog(DIALOG_UNLINK_CONFIRM);
                }
            });

            // Added over the content as a full-width overlay anchored bottom-centre, then hidden
            // until toggleMenu shows it.
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            params.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
            addContentView(menuLayout, params);

            menuLayout.setVisibility(View.INVISIBLE);

            friendRequestBadge = (TextView) menuLayout.findViewById(R.id.num_friend_requests);
            updateFriendRequestBadge();

            unreadLayout = (LinearLayout) menuLayout.findViewById(R.id.unread_layout);

            unreadList = (ListView) menuLayout.findViewById(R.id.unread_msgs_list);
            unreadAdapter = new UnreadAdapter();
            unreadList.setAdapter(unreadAdapter);
            // Transparent cache hint and selector keep the themed row backgrounds visible while
            // scrolling and pressing.
            unreadList.setAlwaysDrawnWithCacheEnabled(false);
            unreadList.setCacheColorHint(0x00000000);
            unreadList.setSelector(new ColorDrawable(0x00000000));
            unreadList.setDividerHeight(2);
            unreadList.setDivider(getResources().getDrawable(R.drawable.divider));

            unreadList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                @Override
                public void onItemClick(AdapterView parent, View view, int position, long id) {
                    // Opens the chat for the tapped entry, passing its id and group flag as the
                    // TBID and ISGROUP extras.
                    ContactEntry entry = (ContactEntry) unreadAdapter.getItem(position);

                    Intent intent = new Intent("android.intent.action.VIEW");
                    intent.setClass(TalkBoxActivity.this, ChatActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    intent.putExtra("TBID", entry.getId());
                    intent.putExtra("ISGROUP", entry.isGroup());
                    startActivity(intent);
                }
            });

            // Listeners are added only if an account exists when the menu is first built;
            // onDestroy removes them from whichever account is current at that time.
            Session session = app.getCurrentAccount();
            if (session != null) {
                session.getUnreadManager().addListener(unreadMessagesListener);
                session.getContactManager().addContactEventListener(contactsListener);
            }

            // The settings button's top compound drawable must be a TransitionDrawable in the
            // layout, or this cast throws.
            settingsTransition = (TransitionDrawable) btnSettings.getCompoundDrawables()[1];
            // Reschedules itself every second and alternates forward and reverse 300 ms
            // transitions, so the settings icon pulses until removeCallbacks stops it; toggleMenu
            // starts it when settings are highlighted.
            blinkRunnable = new Runnable() {

                @Override
                public void run() {
                    handler.postDelayed(this, 1000);
                    if (blinkOn) {
                        settingsTransition.startTransition(300);
                    } else {
                        settingsTransition.reverseTransition(300);
                    }
                    blinkOn = !blinkOn;
                }
            };

            refreshUnreadList();
            applyMenuTheme();
        }
    }

    /**
     * The menu becomes visible when an animation starts and is hidden at the end only if menuOpen
     * is false by then. toggleMenu flips menuOpen right after calling startAnimation, so these
     * callbacks already see the new state.
     */
    Animation.AnimationListener menuAnimationListener = new Animation.AnimationListener() {

        @Override
        public void onAnimationStart(Animation animation) {
            menuLayout.setVisibility(View.VISIBLE);
            menuLayout.setEnabled(true);
        }

        @Override
        public void onAnimationRepeat(Animation animation) {

        }

        @Override
        public void onAnimationEnd(Animation animation) {
            if (!menuOpen) {
                menuLayout.setVisibility(View.INVISIBLE);
                menuLayout.setEnabled(false);
            }
        }
    };

    /**
     * Flips the menu between open and closed with an animation; menuOpen is inverted only after
     * the animation has been started. initMenu must have run first, since the unread list and menu
     * views come from there. Opening starts the settings blink when highlighted and refreshes the
     * badge; closing stops and resets the blink.
     */
    protected void toggleMenu() {
        // Shows the unread section only when there are unread conversations.
        if (unreadItems.size() > 0) {
            unreadLayout.setVisibility(View.VISIBLE);
        } else {
            unreadLayout.setVisibility(View.GONE);
        }

        if (!menuOpen) {

            if (Preferences.isSettingsHighlighted()) {
                handler.post(blinkRunnable);
            }

            menuLayout.setVisibility(View.VISIBLE);
            menuLayout.startAnimation(slideInAnimation);

            updateFriendRequestBadge();
        } else {

            if (Preferences.isSettingsHighlighted()) {
                handler.removeCallbacks(blinkRunnable);
                settingsTransition.resetTransition();
            }

            // Closing slides down and fades out together over 180 ms; passing false lets each
            // child keep its own interpolator.
            AnimationSet set = new AnimationSet(false);
            set.setDuration(180);
            set.addAnimation(slideOutAnimation);
            set.addAnimation(fadeOutAnimation);
            menuLayout.startAnimation(set);
        }
        menuOpen = !menuOpen;
    }

    /**
     * The badge shows incoming plus outgoing request counts, e.g. 3 incoming and 2 outgoing show
     * 5. Zero hides it, 1 to 99 use size 14 and 100 or more size 10. Without an account the badge
     * is left as it is.
     */
    private void updateFriendRequestBadge() {
        Session session = app.getCurrentAccount();
        if (session != null) {
            int newFriendRequests = session.getContactQuery().getIncomingRequestCount() + session.getContactQuery().getOutgoingRequestCount();
            if (newFriendRequests > 0) {
                if (newFriendRequests >= 100) {
                    friendRequestBadge.setTextSize(10);
                } else {
                    friendRequestBadge.setTextSize(14);
                }
                friendRequestBadge.setText(String.valueOf(newFriendRequests));
                friendRequestBadge.setVisibility(View.VISIBLE);
            } else {
                friendRequestBadge.setVisibility(View.INVISIBLE);
            }
        }
    }

    /**
     * The refresh is posted to handler so it runs on the UI thread whatever thread reports the
     * change.
     */
    private UnreadListener unreadMessagesListener = new UnreadListener() {

        @Override
        public void onUnreadChanged() {
            handler.post(new Runnable() {

                @Override
                public void run() {
                    refreshUnreadList();
                }
            });

        }
    };

    /**
     * Copies the unread manager's entries into unreadItems, shows or hides the unread section and
     * notifies the adapter. Does nothing until initMenu has made the adapter and layout, or while
     * no account is selected.
     */
    private void refreshUnreadList() {

        if (unreadAdapter != null && unreadLayout != null) {
            Session session = app.getCurrentAccount();
            if (session != null) {
                unreadItems.clear();
                unreadItems.addAll(session.getUnreadManager().getUnreadEntries());

                if (unreadItems.size() > 0) {
                    unreadLayout.setVisibility(View.VISIBLE);
                } else {
                    unreadLayout.setVisibility(View.GONE);
                }

                unreadAdapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Any contact addition, change, removal or status change recounts the friend-request badge on
     * the UI thread.
     */
    private ContactEventListener contactsListener = new ContactEventListener() {

        @Override
        public void onContactAdded(Contact contact) {
            handler.post(new Runnable() {

                @Override
                public void run() {
                    updateFriendRequestBadge();
                }
            });
        }

        @Override
        public void onContactChanged(Contact contact) {
            handler.post(new Runnable() {

                @Override
                public void run() {
                    updateFriendRequestBadge();
                }
            });
        }

        @Override
        public void onContactRemoved(Contact contact) {
            handler.post(new Runnable() {

                @Override
                public void run() {
                    updateFriendRequestBadge();
                }
            });
        }

        @Override
        public void onContactStatusChanged(Contact contact) {
            handler.post(new Runnable() {

                @Override
                public void run() {
                    updateFriendRequestBadge();
                }
            });
        }
    };

    /**
     * Returns the same application object held in the app field.
     */
    protected TalkBoxApplication getAllaRa() {
        return app;
    }

    /**
     * The new text also becomes the one restored by the disconnected and connected states; ignored
     * when the screen has no header.
     */
    protected void setHeaderText(String text) {
        if (headerText != null) {
            this.defaultHeaderText = text;
            headerText.setText(text);
        }
    }

    /**
     * True only when the application's current activity is this instance.
     */
    protected boolean isActiveActivity() {
        if (app.getCurrentActivity() == this) {
            return true;
        }

        return false;
    }

    /**
     * When Preferences say the user is logged in, the connection is resumed through onAppResumed;
     * otherwise the current account relogs with the saved credentials after a relogin is marked as
     * requested.
     */
    protected void reconnect() {

        if (Preferences.isLoggedIn()) {
            app.onAppResumed();
        } else {
            Preferences.setReloginRequested(true);
            getAllaRa().getCurrentAccount().relogin(Preferences.getSavedCredentials());
        }
    }

    /**
     * Attached to the header by onConnectionStateChanged only in the disconnected state.
     */
    View.OnClickListener headerClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            reconnect();
        }
    };

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        Logger.info("talkbox onAttachedToWindow " + this.getClass().getName());
        // Every screen's window uses a 32-bit RGBA pixel format.
        getWindow().setFormat(PixelFormat.RGBA_8888);
    }

    /**
     * Asynchronous login: the application connects and reports progress to a new
     * LoginDialogListener, which shows a blocking progress dialog and ends in onLoginFinished.
     */
    public void startLogin(LoginCredentials credentials) {
        app.connectAndLogin(credentials, new LoginDialogListener());
    }

    /**
     * Synchronous login on the calling thread that returns the raw result. On success it persists
     * the link state, the login name, the password for password credentials, the user id, the
     * server date and the avatar, resubmits stored service tokens and marks the account linked.
     * Unlike LoginDialogListener it sets neither the sync-done flag nor token times from the
     * result's stamps.
     */
    public LoginResult doLogin(LoginCredentials credentials) {

        LoginResult result = app.login(credentials);
        if (result != null && result.isSuccess()) {
            Preferences.setLinkState(Preferences.LinkState.LINKED);

            if (credentials instanceof PasswordCredentials) {
                Preferences.setLoginName(((PasswordCredentials) credentials).getUsername());
                Preferences.setPassword(((PasswordCredentials) credentials).getPassword());
            } else {
                Preferences.setLoginName(result.getLoginName());
            }

            Preferences.setUserId(result.getUserId());

            if (Preferences.getPrimaryServiceToken() != null) {
                // Each token is submitted only if one is stored, and its time is updated only on a
                // successful reply, so a failure keeps the previous time.
                ApiResult apiResult = ApiClient.submitPrimaryToken(app.getCurrentAccountName(), Preferences.getPrimaryServiceToken());
                if (apiResult != null && apiResult.isSuccess()) {
                    Preferences.setPrimaryTokenTime(new Date().getTime());
                }
            }

            if (Preferences.getSecondaryServiceToken() != null) {
                ApiResult apiResult = ApiClient.submitSecondaryToken(app.getCurrentAccountName(), Preferences.getSecondaryServiceToken());
                if (apiResult != null && apiResult.isSuccess()) {
                    Preferences.setSecondaryTokenTime(new Date().getTime());
                }
            }

            // Server date and avatar are stored only when the result carries a profile name; the
            // avatar also needs both a URL and an id.
            if (!TextUtils.isEmpty(result.getProfileName())) {
                Logger.debug("date = " + result.getServerDate());
                Preferences.setServerDate(result.getServerDate());

                if (result.getAvatarUrl() != null && result.getAvatarId() != null) {
                    String imageUrl = result.getAvatarUrl();
                    Preferences.setAvatar(result.getAvatarId(), imageUrl);
                    Preferences.setAvatarDirty(false);
                }
            }

            // Sync is marked pending only while the app is not in background.
            if (!app.isInBackground()) {
                getAllaRa().setSyncPending(true);
            }

            getAllaRa().getCurrentAccount().onLinked();
        }

        return result;
    }

    /**
     * ServiceCallback behind startLogin that drives a non-cancellable progress dialog. Start and
     * server-search events post dialog updates and hooks to the UI thread; completion unregisters
     * itself from the connect service, persists a successful login on the callback's thread, then
     * posts the dismissal and onLoginFinished.
     */
    class LoginDialogListener implements ServiceCallback {

        public ProgressDialog progressDialog;

        public LoginDialogListener() {
            progressDialog = new ProgressDialog(TalkBoxActivity.this);
            progressDialog.setMessage(getString(R.string.LoggingIn));
            progressDialog.setIndeterminate(true);
            progressDialog.setCancelable(false);
        }

        @Override
        public void onLoginStart(LoginCredentials credentials) {
            handler.post(new Runnable() {

                @Override
                public void run() {
                    progressDialog.show();

                    onLoginStarted();
                }
            });
        }

        @Override
        public void onSearchingServer(LoginCredentials credentials) {
            handler.post(new Runnable() {

                @Override
                public void run() {
                    progressDialog.setMessage(getString(R.string.Looking_For_Nearest_Server));

                    onServerSearchStarted();
                }
            });
        }

        @Override
        public void onLoginComplete(LoginCredentials credentials, final LoginResult result, final Session session) {

            // Unregisters first so this one-shot listener receives no further callbacks.
            app.getConnectService().removeServiceCallback(this);

            if (result != null && result.isSuccess()) {
                Preferences.setLinkState(Preferences.LinkState.LINKED);
                Preferences.setSyncDone(true);

                if (credentials instanceof PasswordCredentials) {
                    Preferences.setLoginName(((PasswordCredentials) credentials).getUsername());
                    Preferences.setPassword(((PasswordCredentials) credentials).getPassword());
                } else {
                    Preferences.setLoginName(result.getLoginName());
                }

                Preferences.setUserId(result.getUserId());
                // A positive stamp for either token in the result records the local current time
                // as that token's time, before the stored tokens are resubmitted below.
                if (result.getPrimaryTokenStamp() != null && result.getPrimaryTokenStamp() > 0) {
                    Preferences.setPrimaryTokenTime(new Date().getTime());
                }
                if (result.getSecondaryTokenStamp() != null && result.getSecondaryTokenStamp() > 0) {
                    Preferences.setSecondaryTokenTime(new Date().getTime());
                }

                if (Preferences.getPrimaryServiceToken() != null) {
                    ApiResult apiResult = ApiClient.submitPrimaryToken(app.getCurrentAccountName(), Preferences.getPrimaryServiceToken());
                    if (apiResult != null && apiResult.isSuccess()) {
                        Preferences.setPrimaryTokenTime(new Date().getTime());
                    }
                }

                if (Preferences.getSecondaryServiceToken() != null) {
                    ApiResult apiResult = ApiClient.submitSecondaryToken(app.getCurrentAccountName(), Preferences.getSecondaryServiceToken());
                    if (apiResult != null && apiResult.isSuccess()) {
                        Preferences.setSecondaryTokenTime(new Date().getTime());
                    }
                }

                if (!TextUtils.isEmpty(result.getProfileName())) {
                    Logger.debug("date = " + result.getServerDate());
                    Preferences.setServerDate(result.getServerDate());

                    if (result.getAvatarUrl() != null && result.getAvatarId() != null) {
                        String imageUrl = result.getAvatarUrl();
                        Preferences.setAvatar(result.getAvatarId(), imageUrl);
                        Preferences.setAvatarDirty(false);
                    }
                }

                if (!app.isInBackground()) {
                    getAllaRa().setSyncPending(true);
                }

                getAllaRa().getCurrentAccount().onLinked();
            }

            // Posted for success and failure alike, so subclasses see every outcome through
            // onLoginFinished.
            handler.post(new Runnable() {

                @Override
                public void run() {
                    progressDialog.dismiss();

                    onLoginFinished(result, session);
                }
            });
        }
    }

    /**
     * Hooks for subclasses, empty here. onLoginStarted and onServerSearchStarted are called from
     * both the account callback and LoginDialogListener, onLoginFinished after each login result,
     * and onLoginSuccess only for a successful result carrying avatar data.
     */
    protected void onLoginStarted() {
    }

    protected void onServerSearchStarted() {
    }

    protected void onLoginFinished(LoginResult result, Session s) {
    }

    protected void onLoginSuccess() {
    }

    /**
     * Finishes this screen and opens HomeActivity with CLEAR_TOP, returning to one already in the
     * stack if present.
     */
    private void navigateHome() {
        Intent intent = new Intent("android.intent.action.VIEW");
        intent.setClass(this, HomeActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        finish();
        startActivity(intent);
    }

    /**
     * Offers to send a crash report by mail. Report builds a multi-attachment send intent with
     * device, version, locale and carrier details plus up to two log files from external storage,
     * opens a chooser when some app can handle it, and otherwise opens a store listing for a mail
     * app. Later only dismisses the dialog.
     */
    public void showCrashReportDialog(final String exceptionMessage) {
        new AlertDialog.Builder(this)
            .setTitle(getString(R.string.Alert_Oops))
            .setMessage(getString(R.string.Alert_Crash_Report))
            .setPositiveButton(R.string.Report, new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {

                    final Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND_MULTIPLE);
                    String[] addr = {"feedback@support.example"};
                    String subject = "[Android] " + exceptionMessage + " of Talkbox";
                    String emailContent = "\n\n" +
                                          "Device Model: " + AppGlobals.getDeviceModel() + "\n" +
                                          "Android Version:" + AppGlobals.getAndroidVersion() + "\n" +
                                          "TalkBox Version:" + AppGlobals.getVersionName() + "\n" +
                                          "Locale: " + AppGlobals.getLocaleCode() + "\n" +
                                          "Language: " + AppGlobals.getLanguageCode() + "\n" +
                                          "Carrier Name (Network): " + AppGlobals.getNetworkCarrier() + "\n" +
                                          "Carrier Name (Sim): " + AppGlobals.getSimCarrier() + "\n" +
                                          "MCC: " + AppGlobals.getMcc() + "\n" +
                                          "MNC: " + AppGlobals.getMnc() + "\n";

                    // Prepare stream for attachment
                    ArrayList<Uri> streams = new ArrayList<Uri>();
                    File crashLog = null;
                    // Each log file is attached only if it exists, through a shareable URI from
                    // FileUtils; the old log comes first.
                    crashLog = new File(Environment.getExternalStorageDirectory(), "TalkBox/Log/TBLog_Old.txt");
                    if (crashLog.exists()) {
                        Uri urlLogOld = FileUtils.shareableUri(TalkBoxActivity.this, crashLog);
                        streams.add(urlLogOld);
                    }

                    crashLog = new File(Environment.getExternalStorageDirectory(), "TalkBox/Log/TBLog.txt");
                    if (crashLog.exists()) {
                        Uri urlLog = FileUtils.shareableUri(TalkBoxActivity.this, crashLog);
                        streams.add(urlLog);
                    }

                    emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, addr);
                    emailIntent.setType("message/rfc822");
                    emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, subject);
                    emailIntent.putExtra(Intent.EXTRA_TEXT, emailContent);
                    emailIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, streams);
                    // Queries for activities that accept the send intent; when none match, the
                    // store listing is opened instead.
                    List<ResolveInfo> activities = getPackageManager().queryIntentActivities(emailIntent, PackageManager.MATCH_DEFAULT_ONLY);
                    if (activities.size() > 0) {
                        startActivity(Intent.createChooser(emailIntent, ""));
                    } else {
                        String url = "market://details?id=com.google.android.gm";
                        Uri uri = Uri.parse(url);
                        Intent queryGmail = new Intent(Intent.ACTION_VIEW, uri);
                        startActivity(queryGmail);
                    }

                    dialog.dismiss();
                }
            })
            .setNegativeButton(R.string.Later, new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            })
            .show();
    }

    /**
     * Shows the no-recent hint unless hide is set or the account's member query returns no rows;
     * the cursor is closed right after counting. The view must exist in this screen's layout, and
     * it is kept in noRecentText so applyTheme restyles it later.
     */
    protected void updateNoRecentText(boolean hide) {
        int visible = View.VISIBLE;

        if (hide) {
            visible = View.INVISIBLE;
        }

        Session session = getAllaRa().getCurrentAccount();
        if (session != null) {
            Cursor c = session.getContactQuery().queryMembers(ContactQuery.SortOrder.DISPLAYNAME_ASC, (ArrayList) null);

            if (c != null && c.getCount() == 0) {
                visible = View.INVISIBLE;
            }
            if (c != null) {
                c.close();
            }
        }

        noRecentText = (TextView) findViewById(R.id.textNoRecentConversation);
        noRecentText.setVisibility(visible);
        themeManager.applyThemeToView(Preferences.getCurrentTheme(), "text_hint_label", noRecentText);
    }

    // Download update apk

    private ProgressDialog downloadDialog;
    /**
     * Non-null while a download is in progress; downloadUpdate starts no other download until
     * onDownloadFinished or onCancelled clears it.
     */
    private DownloadTask downloadTask;

    /**
     * AsyncTask that downloads the update package into app-private storage behind a progress
     * dialog, then opens it with an ACTION_VIEW intent for the package MIME type. Progress travels
     * as percentage strings and the result is a Boolean.
     */
    class DownloadTask extends AsyncTask<Object, Object, Object> {

        private File apkFile;

        @Override
        protected Object doInBackground(Object... params) {
            return downloadApk((String[]) params);
        }

        @Override
        protected void onPostExecute(Object result) {
            onDownloadFinished((Boolean) result);
        }

        @Override
        protected void onProgressUpdate(Object... values) {
            publishDownloadProgress((String[]) values);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // showDialog builds downloadDialog on first use, so it exists before the progress is
            // reset to 0.
            showDialog(DIALOG_DOWNLOAD_PROGRESS);
            downloadDialog.setProgress(0);
        }

        @Override
        protected void onCancelled() {
            downloadTask = null;
        }

        // Actual download method, run in the other thread
        protected Boolean downloadApk(String... urls) {
            HttpURLConnection connection = null;
            InputStream input = null;
            OutputStream output = null;
            try {
                // Only the first URL passed to execute is used.
                URL url = new URL(urls[0]);

                connection = (HttpURLConnection) url.openConnection();
                connection.setConnectTimeout(15000);
                // Asking for identity encoding keeps the body bytes equal to the Content-Length
                // the percentage is computed from.
                connection.setRequestProperty("Accept-Encoding", "identity");

                connection.setDoInput(true);
                connection.connect();

                if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                    int fileLength = connection.getContentLength();
                    input = new BufferedInputStream(connection.getInputStream());
                    // Output to internal storage, where no other app can replace the package
                    apkFile = getFileStreamPath("talkbox.apk");
                    // MODE_PRIVATE overwrites any earlier talkbox.apk in the app's files
                    // directory.
                    output = openFileOutput("talkbox.apk", Context.MODE_PRIVATE);

                    byte[] data = new byte[1024];
                    long total = 0;
                    int count;
                    while ((count = input.read(data)) != -1) {
                        if (isCancelled()) {
                            break;
                        }
                        // Percentages use long arithmetic, e.g. 512000 of 2048000 bytes gives 25.
                        // When Content-Length is unknown, -1, no progress is published and the bar
                        // stays at 0.
                        total += count;
                        // publishing the progress....
                        if (fileLength > 0) publishProgress(new String[]{"" + (int) ((total * 100) / fileLength)});
                        output.write(data, 0, count);
                    }

                    output.flush();
                    output.close();
                    input.close();

                    // A cancelled download deletes the partial file and reports failure.
                    if (isCancelled()) {
                        if (FileUtils.exists(apkFile)) {
                            Logger.info("Download task cancel and delete");
                            apkFile.delete();
                        }
                        return false;
                    }

                    return true;
                }
            } catch (Exception e) {
                Logger.info("Download update failed: " + e);
            } finally {
                FileUtils.closeQuietly(output);
                FileUtils.closeQuietly(input);
                if (connection != null) {
                    connection.disconnect();
                }
            }

            // Non-200 responses and any exception end here as a failed download.
            return false;
        }

        protected void publishDownloadProgress(String... values) {
            downloadDialog.setProgress(Integer.parseInt(values[0]));
        }

        /**
         * Runs on the UI thread: dismisses the progress dialog, clears downloadTask so another
         * download may start, deletes the file on failure, and on success opens it through a
         * shareable URI with a read grant.
         */
        protected void onDownloadFinished(Boolean success) {

            dismissDialog(DIALOG_DOWNLOAD_PROGRESS);
            downloadTask = null;

            if (!success) {
                if (FileUtils.exists(apkFile)) {
                    Logger.info("Download task cancel and delete");
                    apkFile.delete();
                }
                return;
            }

            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setDataAndType(FileUtils.shareableUri(TalkBoxActivity.this, apkFile), "application/vnd.android.package-archive");
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            startActivity(intent);
        }
    }

    /**
     * Starts at most one download at a time and only with network, showing the no-network dialog
     * otherwise. The host comes from the saved server URL with its path replaced by an empty one,
     * and /en/install/apk is appended; without a saved URL a fixed default host is used.
     */
    protected void downloadUpdate() {
        if (checkConnectivity(true) && downloadTask == null) {
            downloadTask = new DownloadTask();
            // The update package comes from the server setting's host when there is one.
            String host = Preferences.getServerUrl() != null
                    ? Uri.parse(Preferences.getServerUrl()).buildUpon().path("").build().toString() : "https://downloads.example";
            downloadTask.execute(new String[]{host + "/en/install/apk"});
        }
    }
}
