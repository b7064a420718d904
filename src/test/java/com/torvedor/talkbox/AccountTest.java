package com.torvedor.talkbox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.widget.EditText;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.FileOutputStream;

import example.NativeStart;
import tbserver.AccountStore;
import unnamed.Preferences;

/** Sign-up, social sign-in and the account screens, from the app's start against the server replacement. */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class AccountTest {

    @Rule
    public final ServerRule server = new ServerRule();

    @Test
    public void signUpCreatesTheAccountWithItsPhotoLogsInAndOpensHome() throws Exception {
        Activity login = NativeStart.open(new Intent(RuntimeEnvironment.getApplication(), SplashPageActivity.class));
        login.findViewById(R.id.signup_btn).performClick();
        Activity signup = started(login);

        // A photo from the gallery.
        File picture = new File(RuntimeEnvironment.getApplication().getCacheDir(), "me.png");
        Bitmap red = Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888);
        red.eraseColor(Color.RED);
        try (FileOutputStream out = new FileOutputStream(picture)) {
            red.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        signup.findViewById(R.id.signup_profile_pic).performClick();
        Intent pick = shadowOf(signup).getNextStartedActivity();
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        shadowOf(signup).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));

        type(signup, R.id.signup_full_name, "Carol Rivers");
        type(signup, R.id.signup_username_field, "carol");
        type(signup, R.id.signup_password_field, "secret7");
        type(signup, R.id.signup_email_field, "carol@example.org");
        signup.findViewById(R.id.signup_confirm_button).performClick();
        ServerRule.waitFor(signup::isFinishing);

        AccountStore.Account carol = server.server.accounts.byName("carol");
        assertEquals("secret7", carol.password);
        assertEquals("Carol Rivers", carol.profile.get("firstName"));
        assertEquals("carol@example.org", carol.profile.get("email"));
        assertNotNull("the photo is the account's avatar", carol.profile.get("avatarUrl"));
        assertEquals(carol.id, Preferences.getUserId());
        assertEquals(Preferences.LinkState.LINKED, Preferences.getLinkState());

        returnTo(signup, login);
        assertEquals(HomeActivity.class, started(login).getClass());
    }

    @Test
    public void facebookLoginOfAnUnknownIdSignsUpWithTheProfileFilledInAndLinksIt() throws Exception {
        System.setProperty("talkbox.facebook.token", "fb-token-carol");
        System.setProperty("talkbox.facebook.profile", "{\"name\":\"Carol Rivers\",\"email\":\"carol@example.org\"}");
        try {
            Activity login = NativeStart.open(new Intent(RuntimeEnvironment.getApplication(), SplashPageActivity.class));
            login.findViewById(R.id.facebook_login_btn).performClick();
            returnTo(started(login), login);
            // The server knows no account of this Facebook id (212): sign-up, after the choice.
            Activity signup = started(login);
            assertEquals(SignupNewActivity.class, signup.getClass());
            ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
            ServerRule.waitFor(() -> "Carol Rivers".equals(text(signup, R.id.signup_full_name)));
            assertEquals("carol@example.org", text(signup, R.id.signup_email_field));

            type(signup, R.id.signup_username_field, "carol");
            type(signup, R.id.signup_password_field, "secret7");
            signup.findViewById(R.id.signup_confirm_button).performClick();
            ServerRule.waitFor(signup::isFinishing);
            assertEquals("fb-token-carol", server.server.accounts.byName("carol").profile.get("facebookToken"));
            returnTo(signup, login);
            assertEquals(HomeActivity.class, started(login).getClass());
        } finally {
            System.clearProperty("talkbox.facebook.token");
            System.clearProperty("talkbox.facebook.profile");
        }
    }

    @Test
    public void renrenLoginOfAKnownIdLogsIn() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(android.telephony.TelephonyManager.class)).setNetworkCountryIso("cn");
        server.addUser(1001, "alice", "secret").profile.put("renrenToken", "rr-token-alice");
        System.setProperty("talkbox.renren.token", "rr-token-alice");
        try {
            Activity login = NativeStart.open(new Intent(RuntimeEnvironment.getApplication(), SplashPageActivity.class));
            login.findViewById(R.id.renren_login_btn).performClick();
            returnTo(started(login), login);
            assertEquals(HomeActivity.class, started(login).getClass());
            assertEquals(1001, Preferences.getUserId());
        } finally {
            System.clearProperty("talkbox.renren.token");
        }
    }

    @Test
    public void renrenLoginOfAnUnknownIdJoinsAnExistingAccount() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(android.telephony.TelephonyManager.class)).setNetworkCountryIso("cn");
        server.addUser(1001, "alice", "secret");
        System.setProperty("talkbox.renren.token", "rr-token-new");
        try {
            Activity login = NativeStart.open(new Intent(RuntimeEnvironment.getApplication(), SplashPageActivity.class));
            login.findViewById(R.id.renren_login_btn).performClick();
            returnTo(started(login), login);
            Activity signup = started(login);
            ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            ServerRule.idle();
            type(signup, R.id.signup_login_username, "alice");
            type(signup, R.id.signup_login_password, "secret");
            signup.findViewById(R.id.signup_confirm_button).performClick();

            ServerRule.waitFor(signup::isFinishing);
            returnTo(signup, login);
            assertEquals(HomeActivity.class, started(login).getClass());
            assertEquals(1001, Preferences.getUserId());
        } finally {
            System.clearProperty("talkbox.renren.token");
        }
    }

    @Test
    public void signUpAlertsEachEmptyFieldAndColoursATakenUserName() throws Exception {
        server.addUser(1001, "alice", "secret");
        Activity login = NativeStart.open(new Intent(RuntimeEnvironment.getApplication(), SplashPageActivity.class));
        login.findViewById(R.id.signup_btn).performClick();
        Activity signup = started(login);

        int[][] steps = {
            {R.id.signup_full_name, R.string.Alert_Enter_Display_Name},
            {R.id.signup_username_field, R.string.Alert_34},
            {R.id.signup_password_field, R.string.Alert_46},
            {R.id.signup_email_field, R.string.Alert_35},
        };
        for (int[] step : steps) {
            signup.findViewById(R.id.signup_confirm_button).performClick();
            assertEquals(signup.getString(step[1]), alert());
            type(signup, step[0], step[0] == R.id.signup_email_field ? "al@example.org" : step[0] == R.id.signup_username_field ? "alice" : "Alice Two");
        }
        signup.findViewById(R.id.signup_confirm_button).performClick();
        assertEquals("This user name is taken.", alert());
        assertEquals(Color.RED, ((EditText) signup.findViewById(R.id.signup_username_field)).getCurrentTextColor());
        assertEquals(1, server.server.accounts.all().size());
    }

    static String text(Activity screen, int field) {
        return ((android.widget.TextView) screen.findViewById(field)).getText().toString();
    }

    static void type(Activity screen, int field, String text) {
        ((EditText) screen.findViewById(field)).setText(text);
    }

    /** The message of the alert on screen (awaited while a progress dialog shows), which is then closed. */
    static String alert() throws InterruptedException {
        ServerRule.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog) && ShadowAlertDialog.getLatestAlertDialog().isShowing());
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        String message = shadowOf(dialog).getMessage().toString();
        dialog.dismiss();
        return message;
    }

    /** The screen the given one opens next, created and shown. */
    static Activity started(Activity from) throws Exception {
        ServerRule.waitFor(() -> shadowOf(from).peekNextStartedActivity() != null);
        Intent next = shadowOf(from).getNextStartedActivity();
        return Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
    }

    /** Hands the finished screen's result to the one that started it. */
    static void returnTo(Activity finished, Activity caller) {
        assertTrue(finished.isFinishing());
        shadowOf(caller).receiveResult(finished.getIntent(), shadowOf(finished).getResultCode(), shadowOf(finished).getResultIntent());
    }
}
