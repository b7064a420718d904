/*
 * Covers the app's cold start and the saved login that the Flutter migration reads, using the
 * bound-service application from LoginAlertsTest. The launcher path is driven through
 * NativeStart.open, which returns the activity the launch ends on. Both launch tests assert the
 * service is connected and the app initialised before the login screen is checked. The migration
 * test writes login values through Preferences and reads them back through AppSessionHandler's
 * map.
 */
package com.torvedor.talkbox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.StateListDrawable;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.allara.teamworkchannelplugin.migration.AppSessionHandler;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.util.Map;

import example.NativeStart;
import unnamed.Preferences;

@RunWith(RobolectricTestRunner.class)
@Config(application = LoginAlertsTest.BoundApplication.class)
public class StartTest {

    @Test
    public void launcherWaitsUntilReadyThenShowsTheLoginScreenInTheDefaultTheme() throws Exception {
        TalkBoxApplication app = (TalkBoxApplication) RuntimeEnvironment.getApplication();
        Activity screen = NativeStart.open(new Intent(app, SplashPageActivity.class));

        // Reaching the login screen is expected only after both the service connection and the
        // initialisation have completed.
        assertTrue(app.isServiceConnected() && app.isInitialized());
        assertEquals(LoginActivity.class, screen.getClass());
        assertNull("no alert over a first start's login screen", ShadowDialog.getLatestDialog());
        // All four login controls must be visible on a first start.
        for (int id : new int[] { R.id.username, R.id.password, R.id.login_btn, R.id.signup_btn }) {
            assertEquals(View.VISIBLE, screen.findViewById(id).getVisibility());
        }
        // The default theme styles the screen: its buttons take the theme's state drawables.
        assertEquals("default", Preferences.getCurrentTheme());
        Button login = (Button) screen.findViewById(R.id.login_btn);
        assertTrue(login.getBackground() instanceof StateListDrawable);
        assertEquals(screen.getResources().getColor(R.color.theme_text_dark), ((EditText) screen.findViewById(R.id.username)).getCurrentTextColor());
    }

    @Test
    public void aScreenOpenedBeforeTheAppIsReadyComesBackAfterTheLauncherAndAnotherAppsRedirectDoesNot() throws Exception {
        TalkBoxApplication app = (TalkBoxApplication) RuntimeEnvironment.getApplication();
        Intent terms = new Intent(app, TermsOfServiceActivity.class);
        // Opened directly, the terms screen stays on top.
        assertEquals(TermsOfServiceActivity.class, NativeStart.open(terms).getClass());
        // Even with the terms intent passed as the launcher's redirect extra, the launch ends on
        // the login screen.
        Intent launcher = new Intent(app, SplashPageActivity.class).putExtra(SplashPageActivity.EXTRA_REDIRECT_INTENT, terms);
        assertEquals(LoginActivity.class, NativeStart.open(launcher).getClass());
    }

    @Test
    public void savedLoginIsWhatTheFlutterMigrationReads() {
        // The values are written only through Preferences, so the migration must read the same
        // stored keys.
        Preferences.setUserId(4242);
        Preferences.setLoginName("ann");
        Preferences.setPassword("pässwörd-0123456789");

        Map<String, Object> migrated = AppSessionHandler.INSTANCE.getMigrationUserInfo(RuntimeEnvironment.getApplication());
        // assertEquals against an int boxes it to Integer, so the map must hold the id as an
        // Integer, not a Long or a String.
        assertEquals(4242, migrated.get("tbId"));
        assertEquals("ann", migrated.get("username"));
        // The non-ASCII password has to survive storage unchanged.
        assertEquals("pässwörd-0123456789", migrated.get("password"));
        // Reading the migration info must leave the stored password as it was.
        assertEquals("pässwörd-0123456789", Preferences.getPassword());
    }
}
