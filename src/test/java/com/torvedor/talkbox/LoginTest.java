package com.torvedor.talkbox;

import static org.junit.Assert.assertEquals;

import android.app.Activity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.ConscryptMode;

import unnamed.Preferences;
import unnamed.Session;

@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class LoginTest {

    @Rule
    public final ServerRule server = new ServerRule();

    @Test
    public void loginWithUserNameAndPasswordOpensHomeAndConnects() throws Exception {
        server.addUser(1001, "alice", "secret");
        Activity screen = server.login("alice", "secret");
        assertEquals(HomeActivity.class, screen.getClass());
        assertEquals(1001, Preferences.getUserId());
        Session session = ((TalkBoxApplication) screen.getApplication()).getCurrentAccount();
        ServerRule.waitFor(() -> session.getConnectionManager().isConnected());
    }
}
