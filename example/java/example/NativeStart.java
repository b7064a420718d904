// The README's native start: Android (here Robolectric) creates TalkBoxApplication and the launcher
// SplashPageActivity, which waits until the app is ready; the start then follows the screens the app
// opens until one stays (with no account linked: the login screen), prints its texts and writes a PNG of
// it. The server replacement's address comes from -Dtalkbox.serverUrl=http://127.0.0.1:PORT/app/api/;
// -Dtalkbox.login=name:password logs in on the login screen, and the start follows to the screen after it.
// Run: mvn -q test -Dtest=NativeStart -Dsurefire.failIfNoSpecifiedTests=false [-Dtalkbox.serverUrl=...] [-Dtalkbox.login=...]
package example;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.torvedor.talkbox.SplashPageActivity;

import tbserver.TBServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class NativeStart {

    @Test
    public void start() throws Exception {
        TBServer.trustCertificate();
        System.out.println("server: " + System.getProperty("talkbox.serverUrl", "(none given: the built-in address)"));
        Activity screen = open(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClass(RuntimeEnvironment.getApplication(), SplashPageActivity.class));
        // -Dtalkbox.login=name:password types that login into the login screen and submits it (with a server given only).
        String login = System.getProperty("talkbox.serverUrl") != null ? System.getProperty("talkbox.login") : null;
        if (login != null && screen.findViewById(com.torvedor.talkbox.R.id.login_btn) != null) {
            screen = login(screen, login.substring(0, login.indexOf(':')), login.substring(login.indexOf(':') + 1));
        }
        // -Dtalkbox.open=<activity class> then starts that screen by intent, as "am start -n" does (the
        // camera and video test screens); the host shows its surfaces.
        if (System.getProperty("talkbox.open") != null) {
            screen = open(new Intent().setClassName(RuntimeEnvironment.getApplication(), System.getProperty("talkbox.open")));
            showSurfaces(screen.getWindow().getDecorView());
        }
        System.out.println("screen: " + screen.getClass().getSimpleName());
        if (screen instanceof com.torvedor.talkbox.TalkBoxActivity) {
            unnamed.Session session = ((com.torvedor.talkbox.TalkBoxApplication) screen.getApplication()).getCurrentAccount();
            for (int i = 0; i < 200 && session != null && !session.getConnectionManager().isConnected(); i++) {
                Thread.sleep(50);
                shadowOf(Looper.getMainLooper()).idle();
            }
            System.out.println("connection: " + (session == null ? "no account" : session.getConnectionManager().isConnected() ? "connected" : "disconnected"));
        }
        print(screen.getWindow().getDecorView());
        android.app.Dialog dialog = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            System.out.println("dialog:");
            print(dialog.getWindow().getDecorView());
        }
        File png = new File(System.getProperty("talkbox.startPng", "target/native-start.png"));
        snapshot(screen.getWindow().getDecorView(), png);
        System.out.println("picture: " + png.getAbsolutePath());
    }

    /** Types the login into the login screen and submits it; returns the screen that stays (the login screen when it failed). */
    public static Activity login(Activity screen, String name, String password) throws Exception {
        ((EditText) screen.findViewById(com.torvedor.talkbox.R.id.username)).setText(name);
        ((EditText) screen.findViewById(com.torvedor.talkbox.R.id.password)).setText(password);
        screen.findViewById(com.torvedor.talkbox.R.id.login_btn).performClick();
        Intent next = null;
        for (int i = 0; i < 500 && next == null; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
            next = shadowOf(screen).getNextStartedActivity();
        }
        return next != null ? open(next) : screen;
    }

    /**
     * Starts the activity, then each one it opens in turn, until one stays open a second and a half
     * without opening another (the launcher may take up to 20 s to get ready); returns that one.
     */
    public static Activity open(Intent intent) throws Exception {
        Activity activity = null;
        for (int hop = 0; hop < 10 && intent != null; hop++) {
            Class<? extends Activity> screen = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            ActivityController<? extends Activity> controller = Robolectric.buildActivity(screen, intent).create();
            // As on a device, a screen that finishes while it is created is not started or shown.
            if (!controller.get().isFinishing()) controller.start().postCreate(null).resume().visible();
            activity = controller.get();
            long start = System.currentTimeMillis(), wait = activity instanceof SplashPageActivity ? 20000 : 1500;
            intent = null;
            while (intent == null && System.currentTimeMillis() - start < wait) {
                Thread.sleep(50);
                shadowOf(Looper.getMainLooper()).idle();
                intent = shadowOf(activity).getNextStartedActivity();
            }
        }
        return activity;
    }

    /** As Android does for a window on screen: each surface view's surface is created, then sized. */
    public static void showSurfaces(View view) {
        if (view instanceof android.view.SurfaceView) {
            org.robolectric.shadows.ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf((android.view.SurfaceView) view).getFakeSurfaceHolder();
            for (android.view.SurfaceHolder.Callback callback : new java.util.ArrayList<>(holder.getCallbacks())) {
                callback.surfaceCreated(holder);
                callback.surfaceChanged(holder, android.graphics.PixelFormat.RGBA_8888, view.getWidth(), view.getHeight());
            }
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) showSurfaces(((ViewGroup) view).getChildAt(i));
        }
    }

    static void print(View view) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof EditText) {
            System.out.println("  [" + ((EditText) view).getHint() + "] " + ((EditText) view).getText());
        } else if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + view.getClass().getSimpleName() + ": " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) print(((ViewGroup) view).getChildAt(i));
        }
    }

    static void snapshot(View root, File png) throws Exception {
        if (root.getWidth() == 0) {
            root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
            root.layout(0, 0, 480, 800);
        }
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        png.getAbsoluteFile().getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
