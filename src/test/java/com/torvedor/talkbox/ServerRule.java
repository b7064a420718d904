package com.torvedor.talkbox;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import org.junit.rules.ExternalResource;
import org.robolectric.RuntimeEnvironment;

import java.util.function.BooleanSupplier;

import example.NativeStart;
import tbserver.AccountStore;
import tbserver.TBServer;
import unnamed.ApiClient;
import unnamed.ApiConfig;
import unnamed.ApiResult;

/**
 * The server replacement, started in-process on free ports for a test: the app's API, connector,
 * message connection and downloads all reach it, and its certificate is trusted (test classes run
 * with ConscryptMode OFF, so the JDK's TLS reads the trust store TBServer.trustCertificate sets).
 */
public class ServerRule extends ExternalResource {
    public TBServer server;

    @Override
    protected void before() throws Exception {
        TBServer.trustCertificate();
        server = new TBServer(new AccountStore(), 0, 0);
        System.setProperty("talkbox.serverUrl", server.apiDomain() + "app/api/");
        ApiConfig.serverUrl = server.apiDomain() + "app/api/";
        // Each test is a new process with folders of its own: FileProvider reads its roots afresh.
        java.lang.reflect.Field roots = android.support.v4.content.FileProvider.class.getDeclaredField("sCache");
        roots.setAccessible(true);
        ((java.util.Map<?, ?>) roots.get(null)).clear();
    }

    /** The app logs out and its sessions end before the server stops, so no dropped connection reaches the next test. */
    @Override
    protected void after() {
        TalkBoxApplication app = (TalkBoxApplication) RuntimeEnvironment.getApplication();
        app.logout();
        if (app.getConnectService() != null) {
            for (AccountStore.Account account : server.accounts.all()) app.getConnectService().closeSession(account.id);
        }
        server.stop();
        System.clearProperty("talkbox.serverUrl");
    }

    public AccountStore.Account addUser(int id, String name, String password) {
        return server.accounts.addUser(id, name, password);
    }

    /** Sends an operation as the account's own phone would, with a token of its own; it must succeed. */
    public ApiResult as(AccountStore.Account account, String op, String... fields) {
        String[] all = new String[fields.length + 2];
        all[0] = "token";
        all[1] = server.accounts.newToken(account.id);
        System.arraycopy(fields, 0, all, 2, fields.length);
        ApiResult result = ApiClient.call(op, all);
        org.junit.Assert.assertTrue(op + ": " + result.getMessage(), result.isSuccess());
        return result;
    }

    /** The first sends each of the others a friend request, which they accept. */
    public void befriend(AccountStore.Account first, AccountStore.Account... others) {
        for (AccountStore.Account other : others) {
            as(first, "addFriend", "username", other.name);
            as(other, "acceptFriendRequest", "id", String.valueOf(first.id));
        }
    }

    /** Starts the app from its launcher, types the login into the login screen and submits it; returns the screen that stays. */
    public Activity login(String name, String password) throws Exception {
        return NativeStart.login(NativeStart.open(new Intent(RuntimeEnvironment.getApplication(), SplashPageActivity.class)), name, password);
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds; fails after 10 s. */
    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            Thread.sleep(20);
            idle();
        }
        org.junit.Assert.assertTrue("timed out", condition.getAsBoolean());
    }
}
