package com.torvedor.talkbox;

import static com.torvedor.talkbox.AccountTest.alert;
import static com.torvedor.talkbox.AccountTest.started;
import static com.torvedor.talkbox.AccountTest.text;
import static com.torvedor.talkbox.AccountTest.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.ShadowAlertDialog;

import tbserver.AccountStore;
import unnamed.Preferences;
import unnamed.Session;

/** The settings screens, reached from home after logging in, against the server replacement. */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class SettingsTest {

    @Rule
    public final ServerRule server = new ServerRule();
    AccountStore.Account alice;
    Activity settings;

    @Before
    public void loginAndOpenSettings() throws Exception {
        alice = server.addUser(1001, "alice", "secret");
        alice.profile.put("firstName", "Alice");
        Activity home = server.login("alice", "secret");
        home.findViewById(R.id.menu_btn_settings).performClick();
        settings = started(home);
    }

    Session session() {
        return ((TalkBoxApplication) settings.getApplication()).getCurrentAccount();
    }

    /** Taps the row and returns the screen it opens. */
    Activity open(Activity screen, int row) throws Exception {
        screen.findViewById(row).performClick();
        return started(screen);
    }

    @Test
    public void settingsShowTheAccountAndConnectionEachRowOpensItsScreenAndTheStatusRowReconnects() throws Exception {
        assertEquals(settings.getString(R.string.Username) + ":  alice", text(settings, R.id.textUsername));
        ServerRule.waitFor(() -> session().getConnectionManager().isConnected());
        String[] states = settings.getResources().getStringArray(R.array.connection_status);
        assertEquals(states[3], text(settings, R.id.textConnectionStatus));

        assertEquals(ProfileEditActivity.class, open(settings, R.id.theme_settingbuttontop_myaccount).getClass());
        assertEquals(UsageActivity.class, open(settings, R.id.theme_settingbuttonbottom_usage).getClass());
        assertEquals(ThemeDownloadManageActivity.class, open(settings, R.id.settings_theme_store).getClass());
        assertEquals(MessageNotificationActivity.class, open(settings, R.id.theme_settingbuttontop_msgnotifications).getClass());
        assertEquals(PrivacySettingsActivity.class, open(settings, R.id.theme_settingbuttonbottom_privacy).getClass());
        assertEquals(TechnicalSupportActivity.class, open(settings, R.id.theme_settingbuttontop_support).getClass());
        assertEquals(WebViewActivity.class, open(settings, R.id.theme_settingbuttonbottom_terms).getClass());

        // The status row offers to reconnect: the connection goes down, and OK brings it back.
        session().getConnectionManager().getConnection().close(null);
        ServerRule.waitFor(() -> !session().getConnectionManager().isConnected());
        settings.findViewById(R.id.theme_displaytextfieldindividual_connectionstatus).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ServerRule.waitFor(() -> session().getConnectionManager().isConnected());
        ServerRule.waitFor(() -> states[3].equals(text(settings, R.id.textConnectionStatus)));
    }

    @Test
    public void unlinkMakesTheServerForgetTheDeviceAndReturnsToLogin() throws Exception {
        String token = session().getToken();
        settings.findViewById(R.id.settings_unlink).performClick();
        assertEquals(settings.getString(R.string.Unlink_02), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ServerRule.waitFor(settings::isFinishing);
        assertFalse(server.server.accounts.isIssued(token));
        assertEquals(Preferences.LinkState.UNLINKED, Preferences.getLinkState());
        Intent home = shadowOf(settings).getNextStartedActivity();
        assertEquals(LoginActivity.class, example.NativeStart.open(home).getClass());
    }

    @Test
    public void profileEditChecksTheNameSavesOnTheServerAndShowsItNextTime() throws Exception {
        Activity profile = open(settings, R.id.theme_settingbuttontop_myaccount);
        assertEquals("Alice", text(profile, R.id.edit_profile_full_name));
        assertEquals("alice", text(profile, R.id.textProfileEditUsername));

        profile.findViewById(R.id.theme_confirmbutton).performClick();
        type(profile, R.id.edit_profile_full_name, "");
        profile.findViewById(R.id.theme_confirmbutton).performClick();
        assertEquals(profile.getString(R.string.Alert_32), alert());

        type(profile, R.id.edit_profile_full_name, "Alice Smith");
        ((TextView) profile.findViewById(R.id.edit_profile_location_field_layout).findViewById(R.id.profile_field_content)).setText("Lisbon");
        profile.findViewById(R.id.theme_confirmbutton).performClick();
        ServerRule.waitFor(() -> "Alice Smith".equals(alice.profile.get("firstName")));
        assertEquals("Lisbon", alice.profile.get("location"));

        Activity again = open(settings, R.id.theme_settingbuttontop_myaccount);
        assertEquals("Alice Smith", text(again, R.id.edit_profile_full_name));
        assertEquals("Lisbon", ((TextView) again.findViewById(R.id.edit_profile_location_field_layout).findViewById(R.id.profile_field_content)).getText().toString());
    }

    @Test
    public void changePasswordChecksEachFieldAndTheNextLoginNeedsTheNewOne() throws Exception {
        Activity password = open(open(settings, R.id.theme_settingbuttontop_myaccount), R.id.password_setting_btn);
        int[][] steps = {
            {R.id.old_password_field, R.string.Alert_23},
            {R.id.new_password_field, R.string.Alert_25},
            {R.id.confirm_password_field, R.string.Alert_24},
        };
        for (int[] step : steps) {
            password.findViewById(R.id.theme_confirmbutton).performClick();
            assertEquals(password.getString(step[1]), alert());
            type(password, step[0], step[0] == R.id.old_password_field ? "secret" : "newsecret");
        }
        type(password, R.id.confirm_password_field, "other");
        password.findViewById(R.id.theme_confirmbutton).performClick();
        assertEquals(password.getString(R.string.Alert_22), alert());

        type(password, R.id.confirm_password_field, "newsecret");
        password.findViewById(R.id.theme_confirmbutton).performClick();
        ServerRule.waitFor(password::isFinishing);
        assertEquals("newsecret", alice.password);
        assertEquals("newsecret", Preferences.getPassword());
        assertTrue(unnamed.ApiClient.login(Preferences.getSavedCredentials()).isSuccess());
    }
}
