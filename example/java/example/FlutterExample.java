// The README's example: plays the Dart side against the Flutter side's channels and prints what
// it is answered. Run: mvn -q test -Dtest=FlutterExample -Dsurefire.failIfNoSpecifiedTests=false
package example;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Environment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowSensor;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.concurrent.locks.LockSupport;

@RunWith(RobolectricTestRunner.class)
public class FlutterExample {

    @Test
    public void play() throws IOException {
        DartSide dart = new DartSide();
        for (String method : new String[]{"getSystemOSVersion", "getDeviceUUID", "getLocaleCountryName", "getIMEI",
                "getNetworkType", "cancelAllNotification"}) {
            print(DartSide.TB_METHOD, method, dart.call(DartSide.TB_METHOD, method, null));
        }
        print(DartSide.AUDIO_METHOD, "initAudioChannel", dart.call(DartSide.AUDIO_METHOD, "initAudioChannel", null));
        playMigration(dart);
        voice(dart);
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

    /** tb_audio_plugin: a proximity reading, system sounds, vibration, a recording of a tone and its playback. */
    private static void voice(DartSide dart) throws IOException {
        String audio = DartSide.AUDIO_METHOD;
        List<DartSide.Event> proximity = dart.listen("tb_audio_plugin.proximityEvent");
        List<DartSide.Event> recording = dart.listen("tb_audio_plugin.recordingEvent");
        List<DartSide.Event> playing = dart.listen("tb_audio_plugin.playingEvent");
        // The host's part: a proximity sensor, and a microphone that hears 440 Hz at its real pace.
        SensorManager sensors = (SensorManager) dart.activity.getSystemService(Context.SENSOR_SERVICE);
        Sensor sensor = ShadowSensor.newInstance(Sensor.TYPE_PROXIMITY);
        shadowOf(sensors).addSensor(sensor);
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            long t;

            public int readInShortArray(short[] data, int offset, int size, boolean blocking) {
                for (int i = 0; i < size; i++) data[offset + i] = (short) (8000 * Math.sin(2 * Math.PI * 440 * t++ / 16000));
                LockSupport.parkNanos(size * 62_500L);
                return size;
            }
        });

        print(audio, "registerProximityListener", dart.call(audio, "registerProximityListener", null));
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(sensor, new float[]{5f}).build());
        print(audio, "unregisterProximityListener", dart.call(audio, "unregisterProximityListener", null));
        print("proximityEvent", proximity);
        print(audio, "registerSystemSounds", dart.call(audio, "registerSystemSounds", List.of(
                Map.of("soundId", "sent", "assetPath", "assets/sounds/message_sent.wav"),
                Map.of("soundId", "received", "assetPath", "assets/sounds/message_received.wav"))));
        for (String id : new String[]{"sent", "received", "ring"}) {
            print(audio, "playSystemSound " + id, dart.call(audio, "playSystemSound", Map.of("soundId", id)));
        }
        print(audio, "playVibration strong", dart.call(audio, "playVibration", "strong"));
        print(audio, "playVibration weak", dart.call(audio, "playVibration", "weak"));

        print(audio, "startVoiceRecording opus", dart.call(audio, "startVoiceRecording", Map.of("codec", "opus")));
        LockSupport.parkNanos(600_000_000L);
        print(audio, "isRecording", dart.call(audio, "isRecording", null));
        print(audio, "stopVoiceRecording", dart.call(audio, "stopVoiceRecording", null));
        LockSupport.parkNanos(300_000_000L);
        print(audio, "isRecording", dart.call(audio, "isRecording", null));
        print(audio, "startVoiceRecording mp3", dart.call(audio, "startVoiceRecording", Map.of("codec", "mp3")));
        File file = File.createTempFile("voice", ".packets");
        try (FileOutputStream out = new FileOutputStream(file)) {
            synchronized (recording) {
                for (DartSide.Event event : recording) {
                    Object packet = ((Map<?, ?>) event.value).get("audioData");
                    System.out.println("recordingEvent: " + (packet == null ? event : "didRecordData, " + ((byte[]) packet).length + " bytes"));
                    if (packet != null) out.write((byte[]) packet);
                }
            }
        }

        Map<String, String> voice = Map.of("key", "v1", "filepath", file.getPath(), "outputChannel", "speaker");
        print(audio, "startPlayingVoiceWithFilepath speaker", dart.call(audio, "startPlayingVoiceWithFilepath", voice));
        LockSupport.parkNanos(1_000_000_000L);
        voice = Map.of("key", "v2", "filepath", file.getPath(), "outputChannel", "earpiece");
        print(audio, "startPlayingVoiceWithFilepath earpiece", dart.call(audio, "startPlayingVoiceWithFilepath", voice));
        LockSupport.parkNanos(100_000_000L);
        print(audio, "pausePlaying", dart.call(audio, "pausePlaying", null));
        LockSupport.parkNanos(100_000_000L);
        print(audio, "isPlaying", dart.call(audio, "isPlaying", null));
        print(audio, "stopPlaying", dart.call(audio, "stopPlaying", null));
        voice = Map.of("key", "v3", "filepath", file.getPath() + ".missing", "outputChannel", "speaker");
        print(audio, "startPlayingVoiceWithFilepath missing", dart.call(audio, "startPlayingVoiceWithFilepath", voice));
        LockSupport.parkNanos(300_000_000L);
        print("playingEvent", playing);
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
