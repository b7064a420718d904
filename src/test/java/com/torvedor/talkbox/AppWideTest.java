package com.torvedor.talkbox;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.TextView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;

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

    /** The showing dialog whose button logs in again, or null. */
    private static AlertDialog loginDialog(Activity screen) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        return dialog != null && dialog.isShowing() && dialog.getButton(DialogInterface.BUTTON_POSITIVE) != null
                && screen.getString(R.string.Login_01).equals(dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString()) ? dialog : null;
    }
}
