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
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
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

import java.io.File;
import java.net.URL;
import java.nio.file.Files;

import example.NativeStart;
import tbserver.AccountStore;
import tbserver.TBServer;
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
        ServerRule.waitFor(() -> session.getConnectionManager().getState() == Session.STATE_DISCONNECTED);
        ServerRule.idle();
        assertEquals(0xFF9AA5B1, header.getCurrentTextColor());
        server.server = new TBServer(server.server.accounts, httpPort, tcpPort);
        header.performClick();
        ServerRule.waitFor(() -> session.getConnectionManager().isConnected());
        ServerRule.idle();
        assertEquals(0xFFFFFFFF, header.getCurrentTextColor());

        // It comes back without the sessions it issued: the rejected session's dialog logs in again.
        server.server.stop();
        ServerRule.waitFor(() -> session.getConnectionManager().getState() == Session.STATE_DISCONNECTED);
        AccountStore fresh = new AccountStore();
        fresh.addUser(1001, "alice", "secret");
        server.server = new TBServer(fresh, httpPort, tcpPort);
        ServerRule.idle();
        header.performClick();
        ServerRule.waitFor(() -> loginDialog(home) != null);
        loginDialog(home).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ServerRule.waitFor(() -> session.getConnectionManager().isConnected());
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
        assertArrayEquals(apk, Files.readAllBytes(new File(install.getData().getPath()).toPath()));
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

        ((EditText) login.findViewById(R.id.username)).setText("alice");
        ((EditText) login.findViewById(R.id.password)).setText("secret");
        login.findViewById(R.id.login_btn).performClick();
        ServerRule.waitFor(() -> shadowOf(login).peekNextStartedActivity() != null);
        Activity home = NativeStart.open(shadowOf(login).getNextStartedActivity());
        View header = home.findViewById(R.id.theme_header);
        assertEquals(0xFF1E4682, pixel(header));

        // The theme manager switches to snow: its broadcast re-themes the open screen.
        ((TalkBoxApplication) home.getApplication()).getNetworkHelper().getThemePluginManager().switchTheme("snow", false);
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
