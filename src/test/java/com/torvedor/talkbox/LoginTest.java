/*
 * Drives login end to end against the in-process server that ServerRule starts before each test
 * and stops after it: from the splash launcher through the login screen, or from a linked account
 * saved in Preferences, to the home screen. Tests add accounts on the server, sometimes seed
 * Preferences with what an earlier login would have left, then open the splash screen with
 * NativeStart. They poll with ServerRule.waitFor, which keeps running the main looper, until the
 * app reaches the expected state. Login errors arrive as alerts carrying the server's text, which
 * submit and alertSaying find. Queuing work until the app is ready and comparing version strings
 * are covered too.
 */
package com.torvedor.talkbox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import example.NativeStart;
import unnamed.AppGlobals;
import unnamed.Preferences;
import unnamed.Session;

/** Logging in from the app's start, against the server replacement. */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class LoginTest {

    /**
     * For each test the rule points the app's API address at a fresh server, and afterwards it
     * logs the app out, closes every account's session and stops the server.
     */
    @Rule
    public final ServerRule server = new ServerRule();

    @Test
    public void loginWithUserNameAndPasswordOpensHomeAndConnects() throws Exception {
        // The account exists only on the server; the device holds nothing for it until the login
        // below.
        server.addUser(1001, "alice", "secret");
        // This returns whichever screen stays after the splash start, typing into the login screen
        // and submitting.
        Activity screen = server.login("alice", "secret");
        assertEquals(HomeActivity.class, screen.getClass());

        // The progress dialog went from logging in to looking for the server, and closed.
        ProgressDialog progress = null;
        // The last progress dialog in the shown list wins. If none was shown, progress stays null
        // and the message check below fails.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog instanceof ProgressDialog) progress = (ProgressDialog) dialog;
        }
        assertEquals(screen.getString(R.string.Looking_For_Nearest_Server), shadowOf(progress).getMessage().toString());
        assertFalse(progress.isShowing());

        // The header shows the connected state.
        Session session = ((TalkBoxApplication) screen.getApplication()).getCurrentAccount();
        // The home screen can open before the connection is up, so the header is checked only
        // after the connection manager reports connected.
        ServerRule.waitFor(() -> session.getConnectionManager().isConnected());
        // One more pass of the main looper runs queued UI updates before the header is read.
        ServerRule.idle();
        TextView header = screen.findViewById(R.id.header);
        // Opaque white text (ARGB 0xFFFFFFFF) with the connect spinner gone is what the header
        // shows once connected.
        assertEquals(0xFFFFFFFF, header.getCurrentTextColor());
        assertEquals(View.GONE, screen.findViewById(R.id.connect_progress).getVisibility());

        // TalkBoxData holds the account id, the user name and the password, encoded.
        SharedPreferences data = screen.getSharedPreferences("TalkBoxData", Context.MODE_PRIVATE);
        // getInt falls back to 0, so an account id that was never saved fails here rather than
        // throwing.
        assertEquals(1001, data.getInt("TbId", 0));
        assertEquals("alice", data.getString("Username", null));
        // The stored value differs from the typed password, yet Preferences.getPassword turns it
        // back into the typed value.
        assertNotEquals("secret", data.getString("Password", null));
        assertEquals("secret", Preferences.getPassword());
    }

    @Test
    public void loginErrorsShowTheServersMessage() throws Exception {
        server.addUser(1001, "alice", "secret");
        // No account is linked, so the start ends on the login screen, where each submit below is
        // made.
        LoginActivity login = (LoginActivity) NativeStart.open(new Intent(RuntimeEnvironment.getApplication(), SplashPageActivity.class));

        // A wrong password (error 200): the message, and a button to the reset-password page.
        AlertDialog alert = submit(login, "alice", "wrong");
        assertEquals("The user name or the password is wrong.", shadowOf(alert).getMessage().toString());
        // On the wrong-password alert, the negative button is the one that opens the reset page.
        // The looper is idled so the started activity is recorded.
        alert.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        ServerRule.idle();
        assertTrue(shadowOf(login).getNextStartedActivity().getDataString().endsWith("/app/settings/resetPassword"));
        alert.dismiss();

        // An unknown user: the server's message.
        alert = submit(login, "nobody", "secret");
        assertEquals("No account has this user name.", shadowOf(alert).getMessage().toString());
        // The positive button only closes this alert before the next attempt.
        alert.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        // A session the server ended (error 104): told once; OK clears what the last login left.
        Preferences.setFacebookSession("fb-token");
        // Ending the account's sessions on the server makes its next login answer with the
        // ended-session error.
        server.server.coreApi.endSessions(1001);
        alert = submit(login, "alice", "secret");
        assertEquals("Your sessions were ended. Please log in again.", shadowOf(alert).getMessage().toString());
        alert.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ServerRule.idle();
        assertNull(Preferences.getFacebookSession());

        ((EditText) login.findViewById(R.id.password)).setText("secret");
        login.findViewById(R.id.login_btn).performClick();
        // The reply arrives asynchronously, so the test waits until an activity has been started
        // before reading which one it was.
        ServerRule.waitFor(() -> shadowOf(login).peekNextStartedActivity() != null);
        assertEquals(HomeActivity.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void aStartWithAnAccountLinkedLogsInWithoutTheLoginScreen() throws Exception {
        // These values mirror what a completed login saves, which lets the splash start skip the
        // login screen.
        server.addUser(1001, "alice", "secret");
        // What the last run's login left in TalkBoxData.
        Preferences.setLinkState(Preferences.LinkState.LINKED);
        Preferences.setUserId(1001);
        Preferences.setLoginName("alice");
        Preferences.setPassword("secret");

        // Because the link state is LINKED, the launcher goes straight to home and logs in with
        // the saved name and password.
        Activity screen = NativeStart.open(new Intent(RuntimeEnvironment.getApplication(), SplashPageActivity.class));
        assertEquals(HomeActivity.class, screen.getClass());
        Session session = ((TalkBoxApplication) screen.getApplication()).getCurrentAccount();
        // The session's account id comes from the saved user id.
        assertEquals(1001, session.getAccountId());
        ServerRule.waitFor(() -> session.getConnectionManager().isConnected());
    }

    @Test
    public void aStartWhileTheServerIsDownLogsInWhenTheHeaderIsTappedOnceItIsBack() throws Exception {
        server.addUser(1001, "alice", "secret");
        Preferences.setLinkState(Preferences.LinkState.LINKED);
        Preferences.setUserId(1001);
        Preferences.setLoginName("alice");
        Preferences.setPassword("secret");
        Preferences.setLoggedIn(true);
        // The ports are kept so the restarted server listens where the app already points.
        int httpPort = server.server.httpPort(), tcpPort = server.server.tcpPort();
        // The server is stopped before the start, so the start's login cannot reach it.
        server.server.stop();

        Activity home = NativeStart.open(new Intent(RuntimeEnvironment.getApplication(), SplashPageActivity.class));
        assertEquals(HomeActivity.class, home.getClass());
        TextView header = home.findViewById(R.id.header);
        // The test taps only once the header has a click listener, which it waits for after the
        // failed start.
        ServerRule.waitFor(header::hasOnClickListeners);
        // The new server keeps the old account store and ports, so the saved credentials are valid
        // again.
        server.server = new tbserver.TBServer(server.server.accounts, httpPort, tcpPort);
        header.performClick();
        Session session = ((TalkBoxApplication) home.getApplication()).getCurrentAccount();
        ServerRule.waitFor(() -> session.getConnectionManager().isConnected());
    }

    @Test
    public void aClosedAccountIsLoggedOutWhenItsSessionLogsInAgain() throws Exception {
        server.addUser(1001, "alice", "secret");
        Activity home = server.login("alice", "secret");
        TalkBoxApplication app = (TalkBoxApplication) home.getApplication();
        // An entry in closed makes the server answer this account's next login with that message.
        server.server.coreApi.closed.put(1001, "This account has been closed.");

        // The session logs in again, as at a start, a tap on the header or the E100 dialog's Login.
        app.getCurrentAccount().relogin(Preferences.getSavedCredentials());
        AlertDialog alert = alertSaying("This account has been closed.");
        // Before OK is pressed, the account is already unlinked and the application has no current
        // account.
        assertEquals(Preferences.LinkState.UNLINKED, Preferences.getLinkState());
        assertNull(app.getCurrentAccount());

        alert.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ServerRule.idle();
        // The intent started by OK is opened to see where it lands.
        Activity next = NativeStart.open(shadowOf(home).getNextStartedActivity());
        assertEquals(LoginActivity.class, next.getClass());
    }

    @Test
    public void workPostedBeforeTheAppIsReadyRunsOnceItIsInPostOrder() throws Exception {
        TalkBoxApplication app = (TalkBoxApplication) RuntimeEnvironment.getApplication();
        java.util.List<String> ran = new java.util.concurrent.CopyOnWriteArrayList<>();
        android.os.Handler main = new android.os.Handler(android.os.Looper.getMainLooper());
        // Not yet ready, so the two posts below must be held back.
        assertFalse(app.isServiceConnected() && app.isInitialized());
        app.postWhenReady(main, () -> ran.add("first"));
        app.postWhenReady(main, () -> ran.add("second"));
        // Nothing ran during the calls themselves.
        assertTrue(ran.isEmpty());

        ServerRule.waitFor(() -> ran.size() == 2);
        // Both held tasks ran, once the app became ready, in the order they were posted.
        assertEquals(java.util.Arrays.asList("first", "second"), ran);
        assertTrue(app.isServiceConnected() && app.isInitialized());
        // Once the app is ready, a post runs on the next looper pass, after the two earlier ones.
        app.postWhenReady(main, () -> ran.add("when ready"));
        ServerRule.idle();
        assertEquals("when ready", ran.get(2));
    }

    @Test
    public void versionsCompareNumberByNumber() {
        assertEquals("1.0", AppGlobals.getVersionName());
        // The current version is "1.0", and parts compare as numbers: "1.0.1" has an extra part,
        // and "1.10" beats "1.0" because 10 > 0. Equal, lower ("0.9.9", where 0 < 1) and
        // non-numeric versions are not newer.
        assertTrue(AppGlobals.isOlderThan("1.0.1"));
        assertTrue(AppGlobals.isOlderThan("1.10"));
        assertFalse(AppGlobals.isOlderThan("1.0"));
        assertFalse(AppGlobals.isOlderThan("0.9.9"));
        assertFalse(AppGlobals.isOlderThan("beta"));
    }

    /** Waits for a shown alert with this message and returns it. */
    static AlertDialog alertSaying(String message) throws InterruptedException {
        // The one-element array lets the lambda hand back the alert it finds.
        AlertDialog[] found = new AlertDialog[1];
        ServerRule.waitFor(() -> {
            for (Dialog dialog : ShadowDialog.getShownDialogs()) {
                // Alerts without a message are skipped before their text is compared.
                if (dialog instanceof AlertDialog && dialog.isShowing() && shadowOf((AlertDialog) dialog).getMessage() != null
                        && message.equals(shadowOf((AlertDialog) dialog).getMessage().toString())) found[0] = (AlertDialog) dialog;
            }
            // When several alerts match, the last one in the shown list is kept.
            return found[0] != null;
        });
        return found[0];
    }

    /** Types the login into the login screen, submits it and returns the alert it ends with. */
    private static AlertDialog submit(LoginActivity login, String name, String password) throws InterruptedException {
        ((EditText) login.findViewById(R.id.username)).setText(name);
        ((EditText) login.findViewById(R.id.password)).setText(password);
        // The alert that was latest before the click is remembered, so the wait below needs a new
        // one.
        AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
        login.findViewById(R.id.login_btn).performClick();
        // The wait ends once the button is enabled again, a new alert has appeared, and that alert
        // is not the progress dialog, which is itself an AlertDialog.
        ServerRule.waitFor(() -> login.findViewById(R.id.login_btn).isEnabled() && ShadowAlertDialog.getLatestAlertDialog() != before
                && !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog));
        return ShadowAlertDialog.getLatestAlertDialog();
    }
}
