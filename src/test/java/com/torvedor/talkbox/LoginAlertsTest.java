package com.torvedor.talkbox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import com.torvedor.talkbox.service.TBConnectService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
@Config(application = LoginAlertsTest.BoundApplication.class)
public class LoginAlertsTest {

    /** The app as Android starts it, its connect service bound as Android would bind it. */
    public static class BoundApplication extends TalkBoxApplication {
        @Override
        public void onCreate() {
            shadowOf(this).setComponentNameAndServiceForBindService(new ComponentName(this, TBConnectService.class),
                Robolectric.setupService(TBConnectService.class).onBind(null));
            super.onCreate();
        }
    }

    @Test
    public void loginWithoutUsernameOrPasswordShowsItsAlert() throws Exception {
        // The launcher waits until the app is ready; with no account linked the start ends on the login screen.
        Activity screen = launch(SplashPageActivity.class, null);
        for (int step = 0; step < 3 && !(screen instanceof LoginActivity); step++) {
            Intent next = null;
            // The app gets ready on its own threads; the main looper runs what they post.
            for (long end = System.currentTimeMillis() + 10000; next == null && System.currentTimeMillis() < end; Thread.sleep(10)) {
                shadowOf(Looper.getMainLooper()).idle();
                next = shadowOf(screen).getNextStartedActivity();
            }
            assertNotNull("the start stopped at " + screen.getClass().getSimpleName(), next);
            Class<? extends Activity> type = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
            screen = launch(type, next);
        }
        LoginActivity login = (LoginActivity) screen;

        login.findViewById(R.id.login_btn).performClick();
        assertEquals(login.getString(R.string.Alert_34), latestAlertMessage());

        ((EditText) login.findViewById(R.id.username)).setText("ann");
        login.findViewById(R.id.login_btn).performClick();
        assertEquals(login.getString(R.string.Alert_46), latestAlertMessage());

        // The keyboard's Done takes the same checks: a blank user name counts as none.
        ((EditText) login.findViewById(R.id.username)).setText("  ");
        ((EditText) login.findViewById(R.id.password)).setText("secret");
        ((EditText) login.findViewById(R.id.password)).onEditorAction(EditorInfo.IME_ACTION_DONE);
        assertEquals(login.getString(R.string.Alert_34), latestAlertMessage());
    }

    /** Starts a screen as Android does: one that finishes in onCreate goes no further. */
    private static Activity launch(Class<? extends Activity> type, Intent intent) {
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent).create();
        if (!controller.get().isFinishing()) controller.start().postCreate(null).resume().visible();
        return controller.get();
    }

    private static String latestAlertMessage() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull("no alert shown", dialog);
        String message = shadowOf(dialog).getMessage().toString();
        dialog.dismiss();
        return message;
    }
}
