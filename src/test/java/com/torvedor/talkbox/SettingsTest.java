/*
 * Exercises the settings screens, each test starting from the settings screen opened from home
 * after a login against the in-process server. Each test checks the screens and also what the
 * server's account record and Preferences hold afterwards. The @Before method creates the account
 * with a first name, logs in, and keeps the settings activity. open taps a row and returns the
 * activity it started, using the AccountTest helpers started, type, text and alert. session()
 * reads the application's current account on each call, so after logout it returns null. arrive
 * builds an incoming message frame by hand and feeds it to the connection manager, and post
 * fetches a server page over HTTP.
 */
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
import android.database.Cursor;
import android.view.View;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.allara.teamwork.base.connection.message.TBDataMessage;
import com.allara.teamwork.base.connection.message.TBMessageProtocol;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import tbserver.AccountStore;
import unnamed.ChatSession;
import unnamed.Preferences;
import unnamed.Session;

/** The settings screens, reached from home after logging in, against the server replacement. */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class SettingsTest {

    @Rule
    public final ServerRule server = new ServerRule();
    /**
     * This is the server's own record of the account; tests read its profile and password to see
     * what the app sent.
     */
    AccountStore.Account alice;
    Activity settings;

    @Before
    public void loginAndOpenSettings() throws Exception {
        alice = server.addUser(1001, "alice", "secret");
        // The first name is set on the server before login, so the screens fill it in from there.
        alice.profile.put("firstName", "Alice");
        Activity home = server.login("alice", "secret");
        home.findViewById(R.id.menu_btn_settings).performClick();
        // started returns the screen the home button started.
        settings = started(home);
    }

    Session session() {
        // Each call reads the account again, since a relogin may replace it and a logout leaves
        // null.
        return ((TalkBoxApplication) settings.getApplication()).getCurrentAccount();
    }

    /** Taps the row and returns the screen it opens. */
    Activity open(Activity screen, int row) throws Exception {
        screen.findViewById(row).performClick();
        return started(screen);
    }

    @Test
    public void settingsShowTheAccountAndConnectionEachRowOpensItsScreenAndTheStatusRowLogsInAgainOrOut() throws Exception {
        // The user name row is the label string, a colon, two spaces, then the name.
        assertEquals(settings.getString(R.string.Username) + ":  alice", text(settings, R.id.textUsername));
        ServerRule.waitFor(() -> session().getConnectionManager().isConnected());
        String[] states = settings.getResources().getStringArray(R.array.connection_status);
        // Entry 3 of connection_status is the text shown once connected, checked after the
        // connection wait above.
        assertEquals(states[3], text(settings, R.id.textConnectionStatus));

        // Each row is tapped in turn on the same settings screen, and the class returned shows
        // which screen that row opens.
        assertEquals(ProfileEditActivity.class, open(settings, R.id.theme_settingbuttontop_myaccount).getClass());
        assertEquals(UsageActivity.class, open(settings, R.id.theme_settingbuttonbottom_usage).getClass());
        assertEquals(ThemeDownloadManageActivity.class, open(settings, R.id.settings_theme_store).getClass());
        assertEquals(MessageNotificationActivity.class, open(settings, R.id.theme_settingbuttontop_msgnotifications).getClass());
        assertEquals(PrivacySettingsActivity.class, open(settings, R.id.theme_settingbuttonbottom_privacy).getClass());
        assertEquals(TechnicalSupportActivity.class, open(settings, R.id.theme_settingbuttontop_support).getClass());
        assertEquals(WebViewActivity.class, open(settings, R.id.theme_settingbuttonbottom_terms).getClass());

        // The status row's OK: not logged in (a rejected session), it logs in again and reconnects.
        session().getConnectionManager().getConnection().close(null);
        ServerRule.waitFor(() -> !session().getConnectionManager().isConnected());
        session().setLoggedIn(false);
        // Tapping the status row shows a confirm alert, and its positive button carries out the
        // action.
        settings.findViewById(R.id.theme_displaytextfieldindividual_connectionstatus).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ServerRule.waitFor(() -> session().getConnectionManager().isConnected());
        // The status text returns to the connected entry once the new session is up.
        ServerRule.waitFor(() -> states[3].equals(text(settings, R.id.textConnectionStatus)));
        // Logged in, it logs out.
        settings.findViewById(R.id.theme_displaytextfieldindividual_connectionstatus).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ServerRule.idle();
        // After logout the application holds no current account and the link state is UNLINKED.
        assertEquals(null, session());
        assertEquals(Preferences.LinkState.UNLINKED, Preferences.getLinkState());
    }

    @Test
    public void unlinkMakesTheServerForgetTheDeviceAndReturnsToLogin() throws Exception {
        // The token is kept so the test can check afterwards that the server no longer issues it.
        String token = session().getToken();
        settings.findViewById(R.id.settings_unlink).performClick();
        // Unlink first asks for confirmation with the Unlink_02 message.
        assertEquals(settings.getString(R.string.Unlink_02), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The settings screen finishing marks the end of the unlink.
        ServerRule.waitFor(settings::isFinishing);
        assertFalse(server.server.accounts.isIssued(token));
        assertEquals(Preferences.LinkState.UNLINKED, Preferences.getLinkState());
        Intent home = shadowOf(settings).getNextStartedActivity();
        // The intent unlink started, once opened, ends on the login screen.
        assertEquals(LoginActivity.class, example.NativeStart.open(home).getClass());
    }

    @Test
    public void profileEditChecksTheNameSavesOnTheServerAndShowsItNextTime() throws Exception {
        // The profile screen shows the name from the server record and the login name.
        Activity profile = open(settings, R.id.theme_settingbuttontop_myaccount);
        assertEquals("Alice", text(profile, R.id.edit_profile_full_name));
        assertEquals("alice", text(profile, R.id.textProfileEditUsername));

        profile.findViewById(R.id.theme_confirmbutton).performClick();
        type(profile, R.id.edit_profile_full_name, "");
        profile.findViewById(R.id.theme_confirmbutton).performClick();
        // An empty name is refused with Alert_32 before anything is sent.
        assertEquals(profile.getString(R.string.Alert_32), alert());

        type(profile, R.id.edit_profile_full_name, "Alice Smith");
        ((TextView) profile.findViewById(R.id.edit_profile_location_field_layout).findViewById(R.id.profile_field_content)).setText("Lisbon");
        profile.findViewById(R.id.theme_confirmbutton).performClick();
        // The session's profile changes only after the server accepts the save, so this wait also
        // covers the round trip.
        ServerRule.waitFor(() -> "Alice Smith".equals(session().getProfile().getFirstName()));
        assertEquals("Alice Smith", alice.profile.get("firstName"));
        assertEquals("Lisbon", alice.profile.get("location"));

        // Reopening the screen shows that the saved values are read back.
        Activity again = open(settings, R.id.theme_settingbuttontop_myaccount);
        assertEquals("Alice Smith", text(again, R.id.edit_profile_full_name));
        assertEquals("Lisbon", ((TextView) again.findViewById(R.id.edit_profile_location_field_layout).findViewById(R.id.profile_field_content)).getText().toString());
    }

    @Test
    public void changePasswordChecksEachFieldAndTheNextLoginNeedsTheNewOne() throws Exception {
        Activity password = open(open(settings, R.id.theme_settingbuttontop_myaccount), R.id.password_setting_btn);
        // Each row pairs a field with the alert shown while that field is still empty. A click
        // with all fields empty gives Alert_23; after the old password is typed, the next click
        // gives Alert_25, and after the new one, Alert_24.
        int[][] steps = {
            {R.id.old_password_field, R.string.Alert_23},
            {R.id.new_password_field, R.string.Alert_25},
            {R.id.confirm_password_field, R.string.Alert_24},
        };
        for (int[] step : steps) {
            password.findViewById(R.id.theme_confirmbutton).performClick();
            assertEquals(password.getString(step[1]), alert());
            // The old field gets the current password, and the new and confirm fields get the new
            // one.
            type(password, step[0], step[0] == R.id.old_password_field ? "secret" : "newsecret");
        }
        // A confirmation that differs from the new password gets Alert_22.
        type(password, R.id.confirm_password_field, "other");
        password.findViewById(R.id.theme_confirmbutton).performClick();
        assertEquals(password.getString(R.string.Alert_22), alert());

        type(password, R.id.confirm_password_field, "newsecret");
        password.findViewById(R.id.theme_confirmbutton).performClick();
        // The screen finishes once the server has taken the new password.
        ServerRule.waitFor(password::isFinishing);
        assertEquals("newsecret", alice.password);
        assertEquals("newsecret", Preferences.getPassword());
        // A fresh login with the saved credentials succeeds, so what was saved is the new
        // password.
        assertTrue(unnamed.ApiClient.login(Preferences.getSavedCredentials()).isSuccess());
    }

    @Test
    public void notificationSwitchesStayAndTheServerKeepsBroadcastAndPreviewShownNextTime() throws Exception {
        Activity notifications = open(settings, R.id.theme_settingbuttontop_msgnotifications);
        // The popup row turns popup notifications off in Preferences right away.
        notifications.findViewById(R.id.settings_popup_notification).performClick();
        assertFalse(Preferences.isPopupNotificationEnabled());

        ToggleButton messages = notifications.findViewById(R.id.toggle_btn_message);
        ToggleButton push = notifications.findViewById(R.id.toggle_btn_push);
        // Both toggles start on.
        assertTrue(messages.isChecked() && push.isChecked());
        messages.performClick();
        // Turning messages off also unchecks and disables push.
        assertFalse(push.isChecked() || push.isEnabled());
        // The server stores both broadcast flags as the text "false".
        ServerRule.waitFor(() -> "false".equals(alice.profile.get("broadcastMessage")));
        assertEquals("false", alice.profile.get("broadcastPush"));
        // The test waits until the latest dialog has closed, so the next tap is not made
        // underneath it.
        ServerRule.waitFor(() -> !(ShadowAlertDialog.getLatestAlertDialog().isShowing()));
        notifications.findViewById(R.id.toggle_btn_preview_text).performClick();
        ServerRule.waitFor(() -> "false".equals(alice.profile.get("textPreview")));
        // The session's own settings follow the server's textPreview value.
        ServerRule.waitFor(() -> !session().getSettings().isTextPreviewEnabled());

        // Reopening the screen shows all four switches read back as off.
        Activity again = open(settings, R.id.theme_settingbuttontop_msgnotifications);
        assertFalse(((CheckBox) again.findViewById(R.id.popup_notification_checkbox)).isChecked());
        assertFalse(((ToggleButton) again.findViewById(R.id.toggle_btn_message)).isChecked());
        assertFalse(((ToggleButton) again.findViewById(R.id.toggle_btn_push)).isChecked());
        assertFalse(((ToggleButton) again.findViewById(R.id.toggle_btn_preview_text)).isChecked());
    }

    @Test
    public void usageCountsResetsToZeroAndDeleteAllEmptiesTheChats() throws Exception {
        Activity usage = open(settings, R.id.theme_settingbuttonbottom_usage);
        // This is the received count inside usage_layout_3; after the reset it reads 0, formatted
        // by Usage_Number_Of_Messages_fi.
        TextView voicesReceived = usage.findViewById(R.id.usage_layout_3).findViewById(R.id.textUsageReceived);
        usage.findViewById(R.id.reset_stats_btn).performClick();
        assertEquals(usage.getString(R.string.Usage_Number_Of_Messages_fi, "0"), voicesReceived.getText().toString());
        // The last-reset text appears once a reset has been made.
        assertEquals(View.VISIBLE, usage.findViewById(R.id.textUsageLastReset).getVisibility());

        // Both messages land in contact 7's chat, giving 2 messages there, but the count read
        // below only goes from 0 to 1.
        arrive(7, "voice", new byte[] {1, 2, 3});
        arrive(7, "text", "hello".getBytes("UTF-8"));
        ChatSession chat = session().getChatManager().getChatSession(7, false);
        assertEquals(2, chat.getMessages().size());
        // The screen is reopened so the count is computed again.
        usage = open(settings, R.id.theme_settingbuttonbottom_usage);
        voicesReceived = usage.findViewById(R.id.usage_layout_3).findViewById(R.id.textUsageReceived);
        assertEquals(usage.getString(R.string.Usage_Number_Of_Messages_fi, "1"), voicesReceived.getText().toString());

        usage.findViewById(R.id.remove_all_msgs_btn).performClick();
        // Deleting everything first asks with Alert_02, and the positive button carries it out.
        assertEquals(usage.getString(R.string.Alert_02), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ServerRule.idle();
        assertEquals(0, chat.getMessages().size());
        // Contact 7's history table is emptied as well as the in-memory chat.
        Cursor rows = session().getDatabase().rawQuery("SELECT * FROM msgs_history_P7", null);
        assertEquals(0, rows.getCount());
        rows.close();
    }

    /** A message from contact 7 arriving on the message connection. */
    void arrive(int from, String kind, byte[] payload) throws Exception {
        // The metadata is a JSON object with the message kind and a length of 1.
        byte[] meta = ("{\"kind\":\"" + kind + "\",\"length\":1}").getBytes("UTF-8");
        TBDataMessage message = new TBDataMessage();
        message.setSenderId(from);
        message.setReceiverId(1001);
        message.setReceiverType(TBMessageProtocol.ReceiverType.INDIVIDUAL);
        message.setDataType(TBMessageProtocol.DataType.DISCRETE_ASYNC);
        // The nanosecond clock, masked to its low 24 bits, keeps the id within 0..16777215 while
        // varying between calls.
        message.setId(BigInteger.valueOf(System.nanoTime() & 0xffffff));
        message.setMsgChunkNum(1);
        message.setCreateDate(new Date());
        // The frame is a 4-byte little-endian metadata length, then the metadata, then the
        // payload. For text "hello", the 26-byte metadata gives 4 + 26 + 5 = 35 bytes.
        message.setMsgData(ByteBuffer.allocate(4 + meta.length + payload.length).order(ByteOrder.LITTLE_ENDIAN)
            .putInt(meta.length).put(meta).put(payload).array());
        // The message is handed to the receive handler directly, without going through the socket.
        session().getConnectionManager().onMessageReceived(message);
        ServerRule.idle();
    }

    @Test
    public void themesListSwitchAndTheStoreDownloadsAPackageWithProgressAndOffersToInstallIt() throws Exception {
        File themes = new File(server.server.filesDir, "themes");
        themes.mkdirs();
        byte[] apk = new byte[64 * 1024];
        // A 64 KiB package is placed in the server's themes folder; its file name reappears in the
        // downloaded file's name checked below.
        java.nio.file.Files.write(new File(themes, "5_1.2.apk").toPath(), apk);

        Activity manage = open(settings, R.id.settings_theme_store);
        ListView list = manage.findViewById(R.id.theme_setting_themelistview);
        // Two themes are listed before any download, and tapping row 1 makes "snow" the current
        // theme.
        assertEquals(2, list.getAdapter().getCount());
        list.performItemClick(list.getAdapter().getView(1, null, list), 1, 0);
        ServerRule.waitFor(() -> "snow".equals(Preferences.getCurrentTheme()));

        // The store page, as its web view gets it from the server, and a tap on its download link.
        manage.findViewById(R.id.theme_setting_theme_store_btn).performClick();
        assertEquals(View.VISIBLE, manage.findViewById(R.id.theme_setting_theme_store_webview_layout).getVisibility());
        // This POSTs current=1 to the store page for the default locale, and the first href in the
        // reply is the download link.
        String page = post(server.server.apiDomain() + "store/" + java.util.Locale.getDefault() + "/themestore/android/", "current=1");
        java.util.regex.Matcher link = java.util.regex.Pattern.compile("href=\"([^\"]*)\"").matcher(page);
        assertTrue(page, link.find());
        WebView store = manage.findViewById(R.id.theme_setting_theme_store_webview);
        List<Integer> progress = new ArrayList<>();
        ((TalkBoxApplication) manage.getApplication()).getServices().getThemePluginManager().addListener(new com.torvedor.talkbox.theme.ThemePluginManager.DownloadListener() {
            public void onDownloadStart(String task) { }
            public void onDownloadProgress(String task, int percent) { progress.add(percent); }
            public void onDownloadComplete(String task) { }
            public void onDownloadFailed(String task) { }
        });
        // The link is handed to the web view's client as a tap would hand it, which adds a third
        // row reading Downloading.
        shadowOf(store).getWebViewClient().shouldOverrideUrlLoading(store, link.group(1));
        assertEquals(3, list.getAdapter().getCount());
        assertEquals(manage.getString(R.string.Downloading), rowText(list.getAdapter().getView(2, null, list), R.id.theme_name));

        // The looper clock moves 300 ms ahead so tasks scheduled within that time run.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(300));
        ServerRule.waitFor(() -> manage.getString(R.string.To_Be_Installed).equals(rowText(list.getAdapter().getView(2, null, list), R.id.theme_name)));
        // The last reported progress is 100 percent.
        assertEquals(100, (int) progress.get(progress.size() - 1));
        File downloaded = manage.getFileStreamPath("DownloadedPackagetheme5_1.2.apk");
        // The downloaded file has the package's 65536 bytes.
        assertEquals(apk.length, downloaded.length());
        View row = list.getAdapter().getView(2, null, list);
        assertEquals(View.VISIBLE, row.findViewById(R.id.theme_install_button).getVisibility());
        // Tapping the finished row starts an intent with the package-archive type.
        list.performItemClick(row, 2, 0);
        Intent install = shadowOf(manage).getNextStartedActivity();
        assertEquals("application/vnd.android.package-archive", install.getType());
    }

    @Test
    public void myAccountChecksItsFieldsAndSavesNamesEmailPhotoAndANewPassword() throws Exception {
        // Nothing in the app starts this older screen: it runs when started by intent.
        settings.startActivity(new Intent(settings, MyAccountActivity.class));
        Activity account = started(settings);
        assertEquals("Alice", text(account, R.id.first_name));
        // Each field is paired with its blank-field alert, and all three are set to a single space
        // first. Saving then gives Alert_33 for the first name, Alert_32 for the last name and
        // Alert_35 for the email, in that order.
        int[][] fields = {{R.id.first_name, R.string.Alert_33}, {R.id.last_name, R.string.Alert_32}, {R.id.email, R.string.Alert_35}};
        for (int[] field : fields) type(account, field[0], " ");
        for (int[] field : fields) {
            account.findViewById(R.id.save_btn).performClick();
            assertEquals(account.getString(field[1]), alert());
            // Each field is filled once its alert is seen, so the next save reaches the next
            // check.
            type(account, field[0], field[0] == R.id.email ? "alice@example.org" : field[0] == R.id.first_name ? "Alicia" : "Smith");
        }

        File picture = new File(account.getCacheDir(), "me.png");
        // A 200 by 300 blue PNG in the cache folder serves as the photo being picked.
        android.graphics.Bitmap blue = android.graphics.Bitmap.createBitmap(200, 300, android.graphics.Bitmap.Config.ARGB_8888);
        blue.eraseColor(android.graphics.Color.BLUE);
        try (java.io.FileOutputStream out = new java.io.FileOutputStream(picture)) {
            blue.compress(android.graphics.Bitmap.CompressFormat.PNG, 100, out);
        }
        account.findViewById(R.id.profile_picture).performClick();
        Intent pick = shadowOf(account).getNextStartedActivity();
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        // This delivers the picker's result as the picker would, with a file URI for the picture.
        shadowOf(account).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(android.net.Uri.fromFile(picture)));

        Activity password = open(account, R.id.change_password);
        type(password, R.id.old_password_field, "secret");
        type(password, R.id.new_password_field, "newsecret");
        type(password, R.id.confirm_password_field, "newsecret");
        password.findViewById(R.id.theme_confirmbutton).performClick();
        ServerRule.waitFor(password::isFinishing);
        // returnTo brings the account screen back after the password screen has finished.
        AccountTest.returnTo(password, account);

        account.findViewById(R.id.save_btn).performClick();
        // The session's last name changes only after the server accepts the save.
        ServerRule.waitFor(() -> "Smith".equals(session().getProfile().getLastName()));
        assertEquals("Smith", alice.profile.get("lastName"));
        assertEquals("Alicia", alice.profile.get("firstName"));
        assertEquals("alice@example.org", alice.profile.get("email"));
        // An avatar address on the server's domain shows that the picture was uploaded.
        assertTrue(alice.profile.get("avatarUrl").startsWith(server.server.apiDomain()));
        // The new password was set through the nested password screen, separately from the save.
        assertEquals("newsecret", alice.password);
    }

    @Test
    public void theBroadcastScreenSavesOnTheServerAndShowsItNextTime() throws Exception {
        // Nothing in the app starts this older screen: it runs when started by intent.
        settings.startActivity(new Intent(settings, BroadcastSettingsActivity.class));
        Activity broadcast = started(settings);
        ToggleButton push = broadcast.findViewById(R.id.toggle_btn_push);
        // Only push is turned off; the message broadcast stays on.
        push.performClick();
        ServerRule.waitFor(() -> "false".equals(alice.profile.get("broadcastPush")));
        assertEquals("true", alice.profile.get("broadcastMessage"));
        // The pair holds message as first and push as second, which must match the server's true
        // and false.
        ServerRule.waitFor(() -> !session().getSettings().getBroadcastSettings().second && session().getSettings().getBroadcastSettings().first);

        settings.startActivity(new Intent(settings, BroadcastSettingsActivity.class));
        Activity again = started(settings);
        // The reopened screen reads back push off and message on.
        assertFalse(((ToggleButton) again.findViewById(R.id.toggle_btn_push)).isChecked());
        assertTrue(((ToggleButton) again.findViewById(R.id.toggle_btn_message)).isChecked());
    }

    static String rowText(View view, int id) {
        // This returns the text of the view with the given id inside a list row.
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    static String post(String url, String form) throws Exception {
        // The form body is written as UTF-8, and the whole reply is read and decoded as UTF-8.
        java.net.HttpURLConnection connection = (java.net.HttpURLConnection) new java.net.URL(url).openConnection();
        connection.setDoOutput(true);
        connection.getOutputStream().write(form.getBytes("UTF-8"));
        return new String(connection.getInputStream().readAllBytes(), "UTF-8");
    }
}
