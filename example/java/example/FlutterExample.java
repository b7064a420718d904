// The README's example: plays the Dart side against the Flutter side's channels and prints what
// it is answered. Run: mvn -q test -Dtest=FlutterExample -Dsurefire.failIfNoSpecifiedTests=false
package example;

import android.os.Environment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class FlutterExample {

    @Test
    public void play() {
        DartSide dart = new DartSide();
        for (String method : new String[]{"getSystemOSVersion", "getDeviceUUID", "getLocaleCountryName", "getIMEI",
                "getNetworkType", "cancelAllNotification"}) {
            print(DartSide.TB_METHOD, method, dart.call(DartSide.TB_METHOD, method, null));
        }
        print(DartSide.AUDIO_METHOD, "initAudioChannel", dart.call(DartSide.AUDIO_METHOD, "initAudioChannel", null));
        playMigration(dart);
    }

    /** Writes a small data set as the native app leaves it, then plays the four migration methods. */
    private static void playMigration(DartSide dart) {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        OldAppData.writeTwoAccounts(dart.activity, 2002, 1001, Environment.getExternalStorageDirectory());
        String channel = "teamwork_channel_plugin.tbMigration";
        List<DartSide.Event> events = dart.listen(channel);
        for (String method : new String[]{"isMigrationAvailable", "getMigrationUserInfo", "startMigration", "cleanupMigration"}) {
            print(DartSide.TB_METHOD, method, dart.call(DartSide.TB_METHOD, method, null));
            print(channel, events);
        }
    }

    static void print(String channel, String method, Object reply) {
        System.out.println(channel + " " + method + " -> " + reply);
    }

    static void print(String channel, List<DartSide.Event> events) {
        synchronized (events) {
            for (DartSide.Event event : events) {
                System.out.println(channel + " event: " + event);
            }
            events.clear();
        }
    }
}
