package com.torvedor.talkbox;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ListView;
import android.widget.TextView;

import com.allara.teamwork.base.connection.TBTCPConnection;
import com.allara.teamwork.base.connection.TBTCPConnectionConfigure;
import com.allara.teamwork.base.connection.message.TBDataMessage;
import com.allara.teamwork.base.connection.message.TBMessageProtocol;
import com.allara.teamwork.base.session.AccessToken;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.Date;

import example.NativeStart;
import tbserver.AccountStore;
import tbserver.TBServer;
import unnamed.ApiClient;
import unnamed.Preferences;
import unnamed.Session;

/** The parts every screen shares (connection header, menu, update, web page, themes), from the app's start against the server replacement. */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class AppWideTest {

    @Rule
    public final ServerRule server = new ServerRule();

    @Test
    public void theHeaderFollowsTheConnection() throws Exception {
        server.addUser(1001, "alice", "secret");
        Activity home = server.login("alice", "secret");
        Session session = ((TalkBoxApplication) home.getApplication()).getCurrentAccount();
        ServerRule.waitFor(() -> session.getConnectionManager().isConnected());
        TextView header = home.findViewById(R.id.header);
        int httpPort = server.server.httpPort(), tcpPort = server.server.tcpPort();

        // The server stops: disconnected, and the header reconnects when tapped.
        server.server.stop();
        ServerRule.waitFor(() -> session.getConnectionManager().getState() == Session.STATE_DISCONNECTED && header.getCurrentTextColor() == 0xFF9AA5B1);
        server.server = new TBServer(server.server.accounts, httpPort, tcpPort);
        header.performClick();
        ServerRule.waitFor(() -> session.getConnectionManager().isConnected() && header.getCurrentTextColor() == 0xFFFFFFFF);

        // It comes back without the sessions it issued: the rejected session's dialog logs in again.
        server.server.stop();
        ServerRule.waitFor(() -> session.getConnectionManager().getState() == Session.STATE_DISCONNECTED && header.hasOnClickListeners());
        AccountStore fresh = new AccountStore();
        fresh.addUser(1001, "alice", "secret");
        server.server = new TBServer(fresh, httpPort, tcpPort);
        ServerRule.idle();
        header.performClick();
        ServerRule.waitFor(() -> loginDialog(home) != null);
        java.util.List<String> texts = new java.util.ArrayList<>();
        header.addTextChangedListener(new android.text.TextWatcher() {
            public void beforeTextChanged(CharSequence text, int start, int count, int after) { }
            public void onTextChanged(CharSequence text, int start, int before, int count) {
                if (texts.isEmpty() || !texts.get(texts.size() - 1).equals(text.toString())) texts.add(text.toString());
            }
            public void afterTextChanged(android.text.Editable text) { }
        });
        loginDialog(home).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ServerRule.waitFor(() -> session.getConnectionManager().isConnected() && header.getCurrentTextColor() == 0xFFFFFFFF);
        // Meanwhile the header said what was going on.
        assertEquals(java.util.Arrays.asList(home.getString(R.string.LoggingIn), home.getString(R.string.Looking_For_Nearest_Server),
                home.getString(R.string.Connection_03), "Recent"), texts);
    }

    @Test
    public void aSessionRejectedInTheBackgroundIsLoggedInAgainFromItsAlert() throws Exception {
        server.addUser(1001, "alice", "secret");
        Activity home = server.login("alice", "secret");
        Session session = ((TalkBoxApplication) home.getApplication()).getCurrentAccount();
        ServerRule.waitFor(() -> session.getConnectionManager().isConnected());
        android.app.Instrumentation instrumentation = ReflectionHelpers.getField(home, "mInstrumentation");
        instrumentation.callActivityOnPause(home);
        instrumentation.callActivityOnStop(home);

        // The server comes back without the sessions it issued; a connectivity change reconnects, and is rejected.
        int httpPort = server.server.httpPort(), tcpPort = server.server.tcpPort();
        server.server.stop();
        ServerRule.waitFor(() -> session.getConnectionManager().getState() == Session.STATE_DISCONNECTED);
        AccountStore fresh = new AccountStore();
        fresh.addUser(1001, "alice", "secret");
        server.server = new TBServer(fresh, httpPort, tcpPort);
        home.sendBroadcast(new Intent(android.net.ConnectivityManager.CONNECTIVITY_ACTION));
        android.app.NotificationManager notifications = (android.app.NotificationManager) home.getSystemService(Context.NOTIFICATION_SERVICE);
        ServerRule.waitFor(() -> !shadowOf(notifications).getAllNotifications().isEmpty());
        android.app.Notification alert = shadowOf(notifications).getAllNotifications().get(0);
        assertEquals(home.getString(R.string.E100), alert.extras.getCharSequence(android.app.Notification.EXTRA_TEXT).toString());

        // Its Login opens the home screen, which logs in again.
        NativeStart.open(shadowOf(alert.contentIntent).getSavedIntent());
        ServerRule.waitFor(() -> session.getConnectionManager().isConnected());
    }

    @Test
    public void theMenuKeyOpensTheMenuWhoseEntriesOpenTheirScreens() throws Exception {
        server.addUser(1001, "alice", "secret");
        server.addUser(1002, "bob", "secret");
        String bobToken = server.server.accounts.newToken(1002);
        assertTrue(ApiClient.call("addFriend", "token", bobToken, "username", "alice").isSuccess());
        HomeActivity home = (HomeActivity) server.login("alice", "secret");
        Session session = ((TalkBoxApplication) home.getApplication()).getCurrentAccount();
        ServerRule.waitFor(() -> session.getConnectionManager().isConnected() && session.getContactQuery().getIncomingRequestCount() == 1);

        // Bob writes to alice, from another device.
        TBTCPConnection bob = new TBTCPConnection(home, new AccessToken(1002, bobToken), "talkbox",
                server.server.apiDomain(), "bob-device", "1.0", new TBTCPConnectionConfigure(true, false, false, 0), null);
        bob.start();
        ServerRule.waitFor(bob::isConnected);
        byte[] meta = "{\"kind\":\"text\"}".getBytes();
        TBDataMessage hello = new TBDataMessage();
        hello.setSenderId(1002);
        hello.setReceiverId(1001);
        hello.setReceiverType(TBMessageProtocol.ReceiverType.INDIVIDUAL);
        hello.setDataType(TBMessageProtocol.DataType.DISCRETE_ASYNC);
        hello.setCreateDate(new Date());
        hello.setMsgChunkNum(1);
        hello.setId(java.math.BigInteger.ZERO);
        hello.setMsgData(ByteBuffer.allocate(4 + meta.length + 2).order(ByteOrder.LITTLE_ENDIAN).putInt(meta.length).put(meta).put("hi".getBytes()).array());
        bob.sendMessage(hello);
        ServerRule.waitFor(() -> !session.getUnreadManager().getUnreadEntries().isEmpty());
        bob.close(null);

        // The Menu key (which opens the options panel) opens the menu: bob's friend request is counted; its entries open their screens.
        home.openOptionsMenu();
        assertTrue(home.menuOpen);
        home.findViewById(R.id.menu_btn_recent).performClick();
        assertFalse("Recent, on the home screen, closes the menu", home.menuOpen);
        home.openOptionsMenu();
        assertEquals("1", ((TextView) home.findViewById(R.id.num_friend_requests)).getText().toString());
        assertEquals(View.VISIBLE, home.findViewById(R.id.num_friend_requests).getVisibility());
        int[] entries = { R.id.menu_btn_contact, R.id.menu_btn_settings, R.id.menu_btn_friend_requests, R.id.menu_btn_addfriends };
        Class<?>[] screens = { ContactActivity.class, SettingsActivity.class, FriendRequestActivity.class, InviteFriendsActivity.class };
        for (int i = 0; i < entries.length; i++) {
            home.findViewById(entries[i]).performClick();
            assertEquals(screens[i].getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
        }

        // The unread entry opens that chat.
        ListView unread = home.findViewById(R.id.unread_msgs_list);
        ServerRule.waitFor(() -> unread.getAdapter().getCount() == 1);
        unread.performItemClick(unread.getAdapter().getView(0, null, unread), 0, 0);
        Intent chat = shadowOf(home).getNextStartedActivity();
        assertEquals(ChatActivity.class.getName(), chat.getComponent().getClassName());
        assertEquals(1002, chat.getIntExtra("TBID", 0));
        assertFalse(chat.getBooleanExtra("ISGROUP", true));

        // Reconnect asks first, then connects anew.
        TBTCPConnection before = session.getConnectionManager().getConnection();
        home.findViewById(R.id.menu_btn_reconnect).performClick();
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(home.getString(R.string.Unlink_01), shadowOf(confirm).getMessage().toString());
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ServerRule.idle();
        ServerRule.waitFor(() -> session.getConnectionManager().getConnection() != before && session.getConnectionManager().isConnected());
        assertFalse(home.menuOpen);
    }

    @Test
    public void aNewerVersionAtLoginIsOfferedAndItsPackageGoesToTheInstaller() throws Exception {
        server.addUser(1001, "alice", "secret");
        Activity home = server.login("alice", "secret");
        byte[] apk = "PK\u0003\u0004 the new version".getBytes();
        File file = new File(server.server.filesDir, "en/install/apk");
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), apk);
        server.server.coreApi.setUpdate("9.0:Version 9.0 is out.");

        ((TalkBoxApplication) home.getApplication()).getCurrentAccount().relogin(Preferences.getSavedCredentials());
        AlertDialog prompt = LoginTest.alertSaying("Version 9.0 is out.");
        prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ServerRule.waitFor(() -> shadowOf(home).peekNextStartedActivity() != null);

        ProgressDialog progress = null;
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog instanceof ProgressDialog && home.getString(R.string.Downloading).equals(String.valueOf(shadowOf((ProgressDialog) dialog).getMessage()))) {
                progress = (ProgressDialog) dialog;
            }
        }
        assertEquals(100, progress.getProgress());
        Intent install = shadowOf(home).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        // The package is the app's own file, which the installer is allowed to read.
        assertEquals("content", install.getData().getScheme());
        assertTrue((install.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        try (java.io.InputStream in = home.getContentResolver().openInputStream(install.getData())) {
            assertArrayEquals(apk, in.readAllBytes());
        }
    }

    @Test
    public void aWebPageFromTheServerShowsItsTitleAnchorAndVideoAndGoesBack() throws Exception {
        server.addUser(1001, "alice", "secret");
        Activity home = server.login("alice", "secret");
        File page = new File(server.server.filesDir, "en/terms/android/index.html");
        page.getParentFile().mkdirs();
        Files.write(page.toPath(), "<html><head><title>Terms of service</title></head><body><a href=clip.mp4>clip</a></body></html>".getBytes());

        // A page of another host, in the dialog style: the server setting points the host here.
        WebViewActivity screen = (WebViewActivity) NativeStart.open(new Intent(home, WebViewActivity.class)
                .putExtra(WebViewActivity.EXTRA_URL, "http://e.messenger.example/en/terms/android/").putExtra(WebViewActivity.EXTRA_TITLE, "Terms")
                .putExtra(WebViewActivity.EXTRA_ANCHOR, "privacy").putExtra(WebViewActivity.EXTRA_DIALOG_THEME, true));
        WebView web = screen.webView;
        String url = shadowOf(web).getLastLoadedUrl();
        assertEquals(server.server.apiDomain() + "en/terms/android/", url);
        TextView header = screen.findViewById(R.id.header);
        assertEquals("Terms", header.getText().toString());
        assertEquals(ViewGroup.LayoutParams.WRAP_CONTENT, web.getLayoutParams().width);

        // The host has no page engine: the test plays it, with the page the server serves.
        String html = new String(new URL(url).openStream().readAllBytes());
        shadowOf(web).pushEntryToHistory(url);
        shadowOf(web).getWebChromeClient().onReceivedTitle(web, html.substring(html.indexOf("<title>") + 7, html.indexOf("</title>")));
        shadowOf(web).getWebViewClient().onPageFinished(web, url);
        assertEquals("Terms of service", header.getText().toString());
        assertEquals("javascript:window.location.hash='privacy'", shadowOf(web).getLastLoadedUrl());

        // A video link goes to a video viewer; another loads in place, and Back goes back to the page.
        WebViewClient client = shadowOf(web).getWebViewClient();
        assertTrue(client.shouldOverrideUrlLoading(web, url + "clip.mp4"));
        Intent video = shadowOf(screen).getNextStartedActivity();
        assertEquals("video/*", video.getType());
        assertEquals(url + "clip.mp4", video.getDataString());
        client.shouldOverrideUrlLoading(web, url + "more.html");
        assertEquals(url + "more.html", shadowOf(web).getLastLoadedUrl());
        shadowOf(web).pushEntryToHistory(url + "more.html");
        screen.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals(url, web.getUrl());
        assertFalse(screen.isFinishing());
    }

    @Test
    public void screensShowTheDefaultThemeAndTakeUpTheSnowThemeWhenSwitched() throws Exception {
        server.addUser(1001, "alice", "secret");
        LoginActivity login = (LoginActivity) NativeStart.open(new Intent(RuntimeEnvironment.getApplication(), SplashPageActivity.class));
        // "Forgot password?" is in the default theme's dark text, on its light ground.
        TextView forgot = login.findViewById(R.id.forgot_password);
        assertEquals(0xFF222222, forgot.getLinkTextColors().getDefaultColor());
        assertEquals(0xFFEBEEF2, pixel(login.findViewById(R.id.theme_background)));

        Activity home = NativeStart.login(login, "alice", "secret");
        View header = home.findViewById(R.id.theme_header);
        assertEquals(0xFF1E4682, pixel(header));
        for (Class<?> screen : new Class<?>[] { ContactActivity.class, SettingsActivity.class, FriendRequestActivity.class, InviteFriendsActivity.class }) {
            assertEquals(screen.getSimpleName(), 0xFF1E4682, pixel(NativeStart.open(new Intent(home, screen)).findViewById(R.id.theme_header)));
        }

        // The theme manager switches to snow: its broadcast re-themes the open screen.
        ((TalkBoxApplication) home.getApplication()).getServices().getThemePluginManager().switchTheme("snow", false);
        ServerRule.waitFor(() -> "snow".equals(Preferences.getCurrentTheme()));
        ServerRule.idle();
        assertEquals(0xFF4A7FB0, pixel(header));
    }

    /** The colour of the top left pixel of the view's background. */
    private static int pixel(View view) {
        return ((BitmapDrawable) view.getBackground()).getBitmap().getPixel(0, 0);
    }

    /** The showing dialog whose button logs in again, or null. */
    private static AlertDialog loginDialog(Activity screen) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        return dialog != null && dialog.isShowing() && dialog.getButton(DialogInterface.BUTTON_POSITIVE) != null
                && screen.getString(R.string.Login_01).equals(dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString()) ? dialog : null;
    }
}
