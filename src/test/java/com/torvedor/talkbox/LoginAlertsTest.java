/*
 * Checks that the login screen stops a login with a missing user name or password by showing an
 * alert, both from the login button and from the keyboard's Done action. BoundApplication
 * registers a binder from a Robolectric-created connect service before the app's own onCreate
 * runs, so the app can become ready and the splash start can reach the login screen. After each
 * attempt, latestAlertMessage reads the newest alert and dismisses it.
 */
package com.torvedor.talkbox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import com.torvedor.talkbox.service.TBConnectService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import example.NativeStart;

/**
 * The Config swaps in BoundApplication, so every test in this class starts with the connect
 * service bindable.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = LoginAlertsTest.BoundApplication.class)
public class LoginAlertsTest {

    /** The app as Android starts it, its connect service bound as Android would bind it. */
    public static class BoundApplication extends TalkBoxApplication {
        @Override
        public void onCreate() {
            // This is registered before super.onCreate, so any bind for this component made from
            // onCreate or later is answered with the binder of a service Robolectric created and
            // started.
            shadowOf(this).setComponentNameAndServiceForBindService(new ComponentName(this, TBConnectService.class),
                Robolectric.setupService(TBConnectService.class).onBind(null));
            super.onCreate();
        }
    }

    @Test
    public void loginWithoutUsernameOrPasswordShowsItsAlert() throws Exception {
        // The launcher waits until the app is ready; with no account linked the start ends on the login screen.
        LoginActivity login = (LoginActivity) NativeStart.open(new Intent(RuntimeEnvironment.getApplication(), SplashPageActivity.class));

        login.findViewById(R.id.login_btn).performClick();
        // Both fields are empty here and the user-name alert is the one shown, so the user-name
        // check comes first.
        assertEquals(login.getString(R.string.Alert_34), latestAlertMessage());

        ((EditText) login.findViewById(R.id.username)).setText("ann");
        login.findViewById(R.id.login_btn).performClick();
        // A user name alone gets past the first check, and the password check then stops it.
        assertEquals(login.getString(R.string.Alert_46), latestAlertMessage());

        // The keyboard's Done takes the same checks: a blank user name counts as none.
        ((EditText) login.findViewById(R.id.username)).setText("  ");
        ((EditText) login.findViewById(R.id.password)).setText("secret");
        ((EditText) login.findViewById(R.id.password)).onEditorAction(EditorInfo.IME_ACTION_DONE);
        // The password is filled in, yet the user-name alert comes back, so two spaces fail the
        // same check as an empty field.
        assertEquals(login.getString(R.string.Alert_34), latestAlertMessage());
    }

    private static String latestAlertMessage() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // This fails the test when no alert dialog has been shown at all.
        assertNotNull("no alert shown", dialog);
        String message = shadowOf(dialog).getMessage().toString();
        // The alert is dismissed so it is not left open over the login screen for the next
        // attempt.
        dialog.dismiss();
        return message;
    }
}
