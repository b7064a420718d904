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
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowSensor;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.locks.LockSupport;

import tbserver.AccountStore;
import tbserver.TBServer;

/**
 * ConscryptMode OFF keeps the JDK's own TLS, so the certificate that TBServer.trustCertificate
 * trusts through system properties is the one the plugin's connection checks.
 */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class FlutterExample {

    /**
     * The steps run in one test method and in this order, so the output reads top to bottom as one
     * session: plain method calls, migration, audio, then connections.
     */
    @Test
    public void play() throws Exception {
        // Building DartSide sets up MainActivity, and each call idles the main looper before it
        // returns, so a reply printed straight after a call already holds its answer or shows "(no
        // answer)".
        DartSide dart = new DartSide();
        for (String method : new String[]{"getSystemOSVersion", "getDeviceUUID", "getLocaleCountryName", "getIMEI",
                "getNetworkType", "cancelAllNotification"}) {
            print(DartSide.TB_METHOD, method, dart.call(DartSide.TB_METHOD, method, null));
        }
        print(DartSide.AUDIO_METHOD, "initAudioChannel", dart.call(DartSide.AUDIO_METHOD, "initAudioChannel", null));
        // Migration runs on the same activity as the calls above; connection() builds its own
        // DartSide instances instead.
        playMigration(dart);
        voice(dart);
        connection();
    }

    /** Writes a small data set as the native app leaves it, then plays the four migration methods. */
    private static void playMigration(DartSide dart) {
        // The storage state is set to mounted before the data set is written, because voice and
        // some image files go under the external storage directory.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Session user alice is tbId 2002, and databases and media are written for both 2002 and
        // 1001.
        OldAppData.writeTwoAccounts(dart.activity, 2002, 1001, Environment.getExternalStorageDirectory());
        String channel = "teamwork_channel_plugin.tbMigration";
        // Listening starts before the first call, so no event sent during the calls is missed.
        List<DartSide.Event> events = dart.listen(channel);
        for (String method : new String[]{"isMigrationAvailable", "getMigrationUserInfo", "startMigration", "cleanupMigration"}) {
            print(DartSide.TB_METHOD, method, dart.call(DartSide.TB_METHOD, method, null));
            // Printing clears the list, so each print after a method shows only the events that
            // came since the previous one.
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
        // Without an added proximity sensor the SensorManager would have none to hand to
        // registerProximityListener.
        shadowOf(sensors).addSensor(sensor);
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            long t;

            public int readInShortArray(short[] data, int offset, int size, boolean blocking) {
                // The counter t keeps running across reads, so the sine continues smoothly;
                // dividing by 16000 makes it a 440 Hz tone at 16000 samples per second, amplitude
                // 8000 of 32767.
                for (int i = 0; i < size; i++) data[offset + i] = (short) (8000 * Math.sin(2 * Math.PI * 440 * t++ / 16000));
                // 62,500 ns is one sample at 16 kHz, so a read of 320 samples parks 20 ms and the
                // microphone delivers data no faster than real time.
                LockSupport.parkNanos(size * 62_500L);
                return size;
            }
        });

        print(audio, "registerProximityListener", dart.call(audio, "registerProximityListener", null));
        // The reading 5 is sent while the listener is registered; the events are printed only
        // after unregistering.
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(sensor, new float[]{5f}).build());
        print(audio, "unregisterProximityListener", dart.call(audio, "unregisterProximityListener", null));
        print("proximityEvent", proximity);
        print(audio, "registerSystemSounds", dart.call(audio, "registerSystemSounds", List.of(
                Map.of("soundId", "sent", "assetPath", "assets/sounds/message_sent.wav"),
                Map.of("soundId", "received", "assetPath", "assets/sounds/message_received.wav"))));
        // "ring" was not among the registered sounds, so its reply shows how an unknown id is
        // answered.
        for (String id : new String[]{"sent", "received", "ring"}) {
            print(audio, "playSystemSound " + id, dart.call(audio, "playSystemSound", Map.of("soundId", id)));
        }
        print(audio, "playVibration strong", dart.call(audio, "playVibration", "strong"));
        print(audio, "playVibration weak", dart.call(audio, "playVibration", "weak"));

        print(audio, "startVoiceRecording opus", dart.call(audio, "startVoiceRecording", Map.of("codec", "opus")));
        // About 600 ms of recording, roughly 9,600 samples at this pace, before isRecording is
        // asked.
        LockSupport.parkNanos(600_000_000L);
        print(audio, "isRecording", dart.call(audio, "isRecording", null));
        print(audio, "stopVoiceRecording", dart.call(audio, "stopVoiceRecording", null));
        // The pause after stopping gives the recorder time to wind down before isRecording is
        // asked again.
        LockSupport.parkNanos(300_000_000L);
        print(audio, "isRecording", dart.call(audio, "isRecording", null));
        print(audio, "startVoiceRecording mp3", dart.call(audio, "startVoiceRecording", Map.of("codec", "mp3")));
        File file = File.createTempFile("voice", ".packets");
        try (FileOutputStream out = new FileOutputStream(file)) {
            // A synchronized list must be locked by hand while it is iterated, since the recorder
            // may add events from another thread.
            synchronized (recording) {
                for (DartSide.Event event : recording) {
                    // Each recording event value is taken as a map; one without "audioData" is
                    // printed whole, one with it is counted and written.
                    Object packet = ((Map<?, ?>) event.value).get("audioData");
                    System.out.println("recordingEvent: " + (packet == null ? event : "didRecordData, " + ((byte[]) packet).length + " bytes"));
                    // The packets are concatenated into the temp file, which the playback calls
                    // below read as their input.
                    if (packet != null) out.write((byte[]) packet);
                }
            }
        }

        Map<String, String> voice = Map.of("key", "v1", "filepath", file.getPath(), "outputChannel", "speaker");
        print(audio, "startPlayingVoiceWithFilepath speaker", dart.call(audio, "startPlayingVoiceWithFilepath", voice));
        // The first voice plays for a second before a second start is made on the earpiece.
        LockSupport.parkNanos(1_000_000_000L);
        voice = Map.of("key", "v2", "filepath", file.getPath(), "outputChannel", "earpiece");
        print(audio, "startPlayingVoiceWithFilepath earpiece", dart.call(audio, "startPlayingVoiceWithFilepath", voice));
        LockSupport.parkNanos(100_000_000L);
        print(audio, "pausePlaying", dart.call(audio, "pausePlaying", null));
        LockSupport.parkNanos(100_000_000L);
        print(audio, "isPlaying", dart.call(audio, "isPlaying", null));
        print(audio, "stopPlaying", dart.call(audio, "stopPlaying", null));
        // A path that does not exist, to show what the reply and playingEvent report for a file
        // that cannot be played.
        voice = Map.of("key", "v3", "filepath", file.getPath() + ".missing", "outputChannel", "speaker");
        print(audio, "startPlayingVoiceWithFilepath missing", dart.call(audio, "startPlayingVoiceWithFilepath", voice));
        LockSupport.parkNanos(300_000_000L);
        print("playingEvent", playing);
    }

    /**
     * The connection jobs: alice (1001) and bob (1002), each on a phone of their own, and their
     * group 2001, against the server replacement: started here on free ports, unless
     * -DapiDomain=http://127.0.0.1:PORT/ names one started with these accounts.
     */
    private static void connection() throws Exception {
        String apiDomain = System.getProperty("apiDomain");
        TBServer server = null;
        if (apiDomain == null) {
            AccountStore accounts = new AccountStore();
            accounts.addFromArguments(new String[]{"--user", "1001:alice:secret:token-a", "--user", "1002:bob:secret:token-b",
                    "--group", "2001:1001,1002"});
            // Ports 0 and 0 let the server pick free ports; apiDomain then reports where it
            // listens.
            server = new TBServer(accounts, 0, 0);
            apiDomain = server.apiDomain();
        }
        Map<String, Object> start = new HashMap<>();
        start.put("apiDomain", apiDomain);
        start.put("appKey", "example");
        start.put("appVersion", "2.0.0");
        start.put("tbId", 1001);
        start.put("token", "token-a");
        // Alice starts with no connection list; only bob gets the TCP address of a server started
        // here.
        start.put("connectionList", new ArrayList<>());
        DartSide alice = new DartSide();
        // Both channels are listened to before the service is hosted and the connection started,
        // so the first state changes are kept.
        List<DartSide.Event> aliceState = alice.listen(DartSide.TB_CONNECTION), aliceMessages = alice.listen(DartSide.TB_MESSAGE);
        // The service must answer bindService before startTBConnection is called.
        alice.hostTeamworkService();
        print("alice", "startTBConnection", alice.call(DartSide.TB_METHOD, "startTBConnection", start));
        // await gives up after 20 s and its result is not checked, so printing goes on either way
        // and the output shows what did arrive.
        DartSide.await(() -> DartSide.endsWith(aliceState, "CONNECTED"));
        print("alice", aliceState);
        // receiverType 0 addresses user 1002 directly; the group send below uses 1.
        print("alice", "sendMessage to bob", alice.call(DartSide.TB_METHOD, "sendMessage", message(1001, 1002, 0, "hello bob")));
        DartSide.await(() -> !aliceMessages.isEmpty());
        print("alice", aliceMessages);

        DartSide bob = new DartSide();
        List<DartSide.Event> bobState = bob.listen(DartSide.TB_CONNECTION), bobMessages = bob.listen(DartSide.TB_MESSAGE);
        bob.hostTeamworkService();
        // The same start map is reused for bob, so only tbId, token and the connection list
        // change.
        start.put("tbId", 1002);
        start.put("token", "token-b");
        if (server != null) {
            start.put("connectionList", Arrays.asList(Map.of("ip", "127.0.0.1", "tcp", server.tcpPort())));
        }
        print("bob", "startTBConnection", bob.call(DartSide.TB_METHOD, "startTBConnection", start));
        // Bob waits until connected and until at least one message has come, such as alice's
        // earlier "hello bob".
        DartSide.await(() -> DartSide.endsWith(bobState, "CONNECTED") && !bobMessages.isEmpty());
        print("bob", bobState);
        print("bob", bobMessages);
        print("bob", "sendMessage to group 2001", bob.call(DartSide.TB_METHOD, "sendMessage", message(1002, 2001, 1, "hello group")));
        // Both lists were cleared by printing, so this waits until the group message has reached
        // each member of 2001.
        DartSide.await(() -> !aliceMessages.isEmpty() && !bobMessages.isEmpty());
        print("alice", aliceMessages);
        print("bob", bobMessages);

        print("alice", "sendForegroundAck", alice.call(DartSide.TB_METHOD, "sendForegroundAck", Map.of("tbId", 1001)));
        print("alice", "reconnectTBConnection", alice.call(DartSide.TB_METHOD, "reconnectTBConnection", null));
        // The list was cleared after the first connect, so more than one entry means a fresh
        // sequence of states from the reconnect ended in CONNECTED.
        DartSide.await(() -> aliceState.size() > 1 && DartSide.endsWith(aliceState, "CONNECTED"));
        print("alice", aliceState);
        if (server != null) {
            server.stop();
            System.out.println("the server goes away, and is started again on its ports");
            DartSide.await(() -> DartSide.endsWith(aliceState, "DISCONNECTED"));
            // The new server reuses the old one's accounts and both ports, so alice's client can
            // reach it again at the address it already holds.
            server = new TBServer(server.accounts, server.httpPort(), server.tcpPort());
            DartSide.await(() -> DartSide.endsWith(aliceState, "CONNECTED"));
            print("alice", aliceState);
        }
        print("bob", "closeTBConnection", bob.call(DartSide.TB_METHOD, "closeTBConnection", null));
        DartSide.await(() -> DartSide.endsWith(bobState, "DISCONNECTED"));
        print("bob", bobState);
        print("alice", "teardownSession", alice.call(DartSide.TB_METHOD, "teardownSession", null));

        // Bob retries with a token the server never issued; the wait expects the state to end in
        // DISCONNECTED.
        start.put("token", "not-issued");
        print("bob", "startTBConnection with a token not issued", bob.call(DartSide.TB_METHOD, "startTBConnection", start));
        DartSide.await(() -> DartSide.endsWith(bobState, "DISCONNECTED"));
        print("bob", bobState);
        print("bob", "teardownSession", bob.call(DartSide.TB_METHOD, "teardownSession", null));
        if (server != null) {
            server.stop();
        }
    }

    /** A chat message (dataType 51, DISCRETE_ASYNC) as the Dart side hands it to sendMessage. */
    static Map<String, Object> message(int from, int to, int receiverType, String text) {
        // The keys and types follow what the Dart side passes to sendMessage; id 0 with localMsgId
        // 1 for each message.
        Map<String, Object> message = new HashMap<>();
        message.put("senderId", from);
        message.put("receiverId", to);
        message.put("receiverType", receiverType);
        message.put("id", 0);
        message.put("localMsgId", 1);
        message.put("timestamp", System.currentTimeMillis());
        message.put("dataType", 51);
        // The text is encoded with the platform charset, and print decodes msgData the same way.
        message.put("payload", text.getBytes());
        return message;
    }

    static void print(String channel, String method, Object reply) {
        // One line per call: channel, method and the reply's toString.
        System.out.println(channel + " " + method + " -> " + reply);
    }

    static void print(String channel, List<DartSide.Event> events) {
        // Locking the list keeps a listener from adding while it is printed and cleared.
        synchronized (events) {
            for (DartSide.Event event : events) {
                Object value = event.value;
                if (value instanceof Map && ((Map<?, ?>) value).get("msgData") instanceof byte[]) {
                    // A copy is changed so the event's own map keeps its bytes; msgData is shown
                    // as text.
                    Map<Object, Object> message = new HashMap<>((Map<?, ?>) value);
                    message.put("msgData", new String((byte[]) message.get("msgData")));
                    value = message;
                }
                // Error events print through Event.toString to show code, message and details.
                System.out.println(channel + " event: " + (event.errorCode == null ? value : event));
            }
            // Clearing leaves the list empty, so the next print or endsWith check sees only later
            // events.
            events.clear();
        }
    }
}
