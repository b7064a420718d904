/*
 * Drives the audio plugin through DartSide calls under Robolectric. It uses a fake microphone that
 * produces a 440 Hz tone at real-time pace and a speaker listener that gathers every byte written
 * to any AudioTrack. Recording tests start and stop a recording, take the packets from
 * didRecordData events, decode them with an Opus codec and measure the pitch from zero crossings.
 * Playback tests write those packets to a file and check the events, the track attributes and the
 * pitch heard at the speaker. Other tests cover the proximity sensor, system sounds, vibration,
 * the packet header and the frame size shared by codec and recorder.
 */
package com.allara.tbaudioplugin;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.media.AudioAttributes;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.os.VibrationEffect;
import android.os.Vibrator;

import com.allara.teamwork.library.AudioRecorder;
import com.torvedor.talkbox.audio.codecs.OpusCodec;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.ClassName;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSystemVibrator;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.locks.LockSupport;

import example.DartSide;
import tb.audio.AudioConfig;
import tb.audio.AudioPlayer;
import tb.audio.packet.TBTCPVoicePacket;

/**
 * Both shadows replace the platform classes for every test here, so AudioTrack short writes and
 * vibrator calls pass through them.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {TbAudioPluginTest.ShadowSpeaker.class, TbAudioPluginTest.ShadowBuzzer.class})
public class TbAudioPluginTest {
    static final String AUDIO = DartSide.AUDIO_METHOD;
    // The fake microphone's pitch; pitch checks allow TONE_HZ / 50, that is 8.8 Hz, either way.
    static final double TONE_HZ = 440;

    /** The speaker: short writes reach ShadowAudioTrack's data listeners as bytes, as byte writes do. */
    @Implements(AudioTrack.class)
    public static class ShadowSpeaker extends ShadowAudioTrack {
        @Implementation
        protected int native_write_short(short[] data, int offset, int size, int format, boolean blocking) {
            // Each short takes two little-endian bytes, the order speakerPcm reads back; for
            // example, 960 shorts become 1920 bytes.
            ByteBuffer bytes = ByteBuffer.allocate(size * 2).order(ByteOrder.LITTLE_ENDIAN);
            bytes.asShortBuffer().put(data, offset, size);
            // The byte write reports bytes, so halving gives the caller a count of shorts again.
            return native_write_byte(bytes.array(), 0, size * 2, format, blocking) / 2;
        }
    }

    /** The vibrator, keeping the last effect it was given. */
    @Implements(className = "android.os.SystemVibrator")
    public static class ShadowBuzzer extends ShadowSystemVibrator {
        /**
         * Static because Robolectric creates the shadow, so the test reads the last effect through
         * the class.
         */
        static Object effect;

        @Implementation
        protected void vibrate(int uid, String opPkg, @ClassName("android.os.VibrationEffect") Object effect, String reason,
                               @ClassName("android.os.VibrationAttributes") Object attributes) {
            ShadowBuzzer.effect = effect;
            // Calling super keeps ShadowSystemVibrator's own state, which isVibrating reads.
            super.vibrate(uid, opPkg, effect, reason, attributes);
        }
    }

    DartSide dart;
    // Every AudioRecord the fake source provider is handed, in order; mics.get(0) is the first
    // one.
    final List<AudioRecord> mics = Collections.synchronizedList(new ArrayList<>());
    // A track is added on each write, so one track can appear many times; tests clear the list
    // before reading index 0.
    final List<AudioTrack> tracks = Collections.synchronizedList(new ArrayList<>());
    final ByteArrayOutputStream speaker = new ByteArrayOutputStream();
    // Runs on every AudioTrack data write; locking on speaker adds a track and its bytes together
    // and keeps speakerPcm from reading midway.
    final ShadowAudioTrack.OnAudioDataWrittenListener speakerListener = (track, data, format) -> {
        synchronized (speaker) {
            tracks.add(track);
            speaker.write(data, 0, data.length);
        }
    };

    @Before
    public void setUp() {
        dart = new DartSide();
        // The microphone hears a tone, at the pace a real one delivers it.
        ShadowAudioRecord.setSourceProvider(record -> {
            mics.add(record);
            return new ShadowAudioRecord.AudioRecordSource() {
                long t;

                @Override
                public int readInShortArray(short[] data, int offset, int size, boolean blocking) {
                    for (int i = 0; i < size; i++) {
                        // At 16000 samples a second with amplitude 8000, sample t is
                        // sin(2π·440·t/16000), so one cycle spans about 36.4 samples.
                        data[offset + i] = (short) (8000 * Math.sin(2 * Math.PI * TONE_HZ * t++ / 16000));
                    }
                    // 62,500 ns is one sample at 16 kHz, so a 960-sample read blocks about 60 ms.
                    LockSupport.parkNanos(size * 62_500L);
                    return size;
                }
            };
        });
        // The listener is registered through a static ShadowAudioTrack method, so tearDown must
        // remove it or the next test would keep feeding this instance's speaker.
        ShadowAudioTrack.addAudioDataListener(speakerListener);
    }

    @After
    public void tearDown() {
        ShadowAudioTrack.removeAudioDataListener(speakerListener);
    }

    static List<Map<?, ?>> named(List<DartSide.Event> events, String name) {
        List<Map<?, ?>> found = new ArrayList<>();
        // Iterates under the list's own monitor, since waitFor polls the list while it may still
        // be filling.
        synchronized (events) {
            for (DartSide.Event e : events) {
                if (name.equals(((Map<?, ?>) e.value).get("event"))) found.add((Map<?, ?>) e.value);
            }
        }
        return found;
    }

    static void waitFor(List<DartSide.Event> events, String name) {
        long end = System.currentTimeMillis() + 10_000;
        while (named(events, name).isEmpty()) {
            // Fails, listing the events seen so far, once 10 s pass without the named event;
            // otherwise it polls every 10 ms.
            assertTrue("no " + name + " in " + events, System.currentTimeMillis() < end);
            LockSupport.parkNanos(10_000_000L);
        }
    }

    /** Zero crossings a second, halved: the pitch of a plain tone. The first frame is skipped. */
    static double pitch(short[] pcm) {
        int crossings = 0;
        // Starting at 961 compares samples from index 960 on, so the first 960-sample frame is
        // left out of the count.
        for (int i = 961; i < pcm.length; i++) {
            if ((pcm[i - 1] < 0) != (pcm[i] < 0)) crossings++;
        }
        // A 440 Hz tone crosses zero about 880 times a second; for 9600 samples, 8640 are counted,
        // about 475 crossings, and 475 × 16000 / 8640 / 2 ≈ 440.
        return crossings * 16000.0 / (pcm.length - 960) / 2;
    }

    /** Records for about 600 ms and returns the packets sent as didRecordData. */
    List<byte[]> record(List<DartSide.Event> recording) {
        // Clearing first lets waitFor and named see only this recording's events when one list is
        // reused.
        recording.clear();
        assertEquals(true, dart.call(AUDIO, "startVoiceRecording", Map.of("codec", "opus")).value);
        waitFor(recording, "recordingDidStart");
        assertEquals(true, dart.call(AUDIO, "isRecording", null).value);
        // About 600 ms, roughly ten 60 ms packets; tests require at least five.
        LockSupport.parkNanos(600_000_000L);
        assertEquals(true, dart.call(AUDIO, "stopVoiceRecording", null).value);
        waitFor(recording, "recordingDidStop");
        // Any recordingDidError during the run fails the test, even if the start and stop events
        // arrived.
        assertEquals(List.of(), named(recording, "recordingDidError"));
        List<byte[]> packets = new ArrayList<>();
        for (Map<?, ?> e : named(recording, "didRecordData")) packets.add((byte[]) e.get("audioData"));
        return packets;
    }

    /** The packets' Opus payloads decoded, each a 960-sample frame, one after another. */
    static short[] decode(List<byte[]> packets) {
        OpusCodec codec = new OpusCodec();
        // 16 kHz mono matches the fake microphone; 60 sits where oneOpusFrameIsOneRecorderChunk
        // passes the frame interval, which gives 960-sample frames.
        codec.openCodec(16000, 1, 11000, 60, 5000, false, true, true);
        short[] pcm = new short[packets.size() * 960];
        short[] frame = new short[960];
        for (int i = 0; i < packets.size(); i++) {
            TBTCPVoicePacket packet = TBTCPVoicePacket.createFromBytes(packets.get(i));
            // Only the packet's data, without its header, goes to the codec, and each packet must
            // decode to exactly one full frame.
            assertEquals(960, codec.decode(frame, 960, packet.getData(), packet.getData().length, false));
            System.arraycopy(frame, 0, pcm, i * 960, 960);
        }
        return pcm;
    }

    /** The packets one after another in a file, less its last cut bytes. */
    static File file(List<byte[]> packets, int cut) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        for (byte[] p : packets) bytes.write(p);
        File file = File.createTempFile("voice", ".packets");
        try (FileOutputStream out = new FileOutputStream(file)) {
            // Dropping the last cut bytes can leave the final packet incomplete, as the
            // truncated-playback test does with 3.
            out.write(bytes.toByteArray(), 0, bytes.size() - cut);
        }
        return file;
    }

    short[] speakerPcm() {
        synchronized (speaker) {
            // Two bytes per sample, in the little-endian order ShadowSpeaker wrote them.
            short[] pcm = new short[speaker.size() / 2];
            ByteBuffer.wrap(speaker.toByteArray()).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().get(pcm);
            return pcm;
        }
    }

    List<DartSide.Event> play(File file, String key, String outputChannel) {
        // Listening starts before the call, so no event sent during startPlayingVoiceWithFilepath
        // is missed.
        List<DartSide.Event> playing = dart.listen("tb_audio_plugin.playingEvent");
        assertEquals(true, dart.call(AUDIO, "startPlayingVoiceWithFilepath",
                Map.of("key", key, "filepath", file.getPath(), "outputChannel", outputChannel)).value);
        return playing;
    }

    @Test
    public void proximityReadingsArriveUntilUnregistered() {
        SensorManager sm = (SensorManager) dart.activity.getSystemService(Context.SENSOR_SERVICE);
        Sensor sensor = ShadowSensor.newInstance(Sensor.TYPE_PROXIMITY);
        // The plugin can register only with a sensor that has been added to the shadow
        // SensorManager.
        shadowOf(sm).addSensor(sensor);
        List<DartSide.Event> events = dart.listen("tb_audio_plugin.proximityEvent");
        assertEquals(true, dart.call(AUDIO, "registerProximityListener", null).value);
        shadowOf(sm).sendSensorEventToListeners(SensorEventBuilder.newBuilder(sensor, new float[]{3f}).build());
        // The float reading 3 arrives in the event map as the double 3.0.
        assertEquals(Map.of("event", "proximityDidChange", "value", 3.0), events.get(0).value);
        assertEquals(true, dart.call(AUDIO, "unregisterProximityListener", null).value);
        shadowOf(sm).sendSensorEventToListeners(SensorEventBuilder.newBuilder(sensor, new float[]{0f}).build());
        // Still one event: the 0 reading sent after unregistering is not delivered.
        assertEquals(1, events.size());
    }

    @Test
    public void systemSoundsPlayByIdAndAnUnknownIdIsAnError() {
        assertEquals(true, dart.call(AUDIO, "registerSystemSounds", List.of(
                Map.of("soundId", "sent", "assetPath", "assets/sounds/message_sent.wav"),
                Map.of("soundId", "received", "assetPath", "assets/sounds/message_received.wav"))).value);
        // A registered id plays and answers with a positive integer.
        assertTrue((Integer) dart.call(AUDIO, "playSystemSound", Map.of("soundId", "received")).value > 0);
        // An unregistered id is answered with the error code "Recording Error".
        assertEquals("Recording Error", dart.call(AUDIO, "playSystemSound", Map.of("soundId", "ring")).errorCode);
        assertTrue(dart.call(AUDIO, "playRingtone", null).notImplemented);
    }

    @Test
    public void vibrationStrongAndWeakLast300MsAtTheirAmplitudes() {
        Vibrator vibrator = (Vibrator) dart.activity.getSystemService(Context.VIBRATOR_SERVICE);
        assertEquals(true, dart.call(AUDIO, "playVibration", "strong").value);
        assertTrue(shadowOf(vibrator).isVibrating());
        // Strong is a 300 ms one-shot at amplitude 200, and weak is the same length at 50, read
        // from the shadow's last effect.
        assertEquals(VibrationEffect.createOneShot(300, 200), ShadowBuzzer.effect);
        assertEquals(true, dart.call(AUDIO, "playVibration", "weak").value);
        assertEquals(VibrationEffect.createOneShot(300, 50), ShadowBuzzer.effect);
    }

    @Test
    public void recordingSendsNumberedOpusPacketsOfTheToneAndStopsTheMic() {
        List<DartSide.Event> recording = dart.listen("tb_audio_plugin.recordingEvent");
        List<byte[]> packets = record(recording);
        assertEquals(false, dart.call(AUDIO, "isRecording", null).value);
        // stopVoiceRecording must leave the first microphone in the stopped state.
        assertEquals(AudioRecord.RECORDSTATE_STOPPED, mics.get(0).getRecordingState());
        assertTrue(packets.size() >= 5);
        for (int i = 0; i < packets.size(); i++) {
            TBTCPVoicePacket packet = TBTCPVoicePacket.createFromBytes(packets.get(i));
            // Sequences run 1, 2, 3 and so on without gaps, each packet spans 960 samples, and the
            // header's payload size equals the data length.
            assertEquals(i + 1, packet.getSequence());
            assertEquals(960, packet.getSpan());
            assertEquals(packet.getPayloadSize(), packet.getData().length);
        }
        assertEquals(TONE_HZ, pitch(decode(packets)), TONE_HZ / 50);
        // A second recording numbers its packets from 1 again, with no error about the first.
        assertEquals(1, TBTCPVoicePacket.createFromBytes(record(recording).get(0)).getSequence());

        // The call's result is not checked; the failure shows up as a recordingDidError whose
        // message names the codec.
        dart.call(AUDIO, "startVoiceRecording", Map.of("codec", "mp3"));
        assertTrue(named(recording, "recordingDidError").get(0).get("errorMessage").toString().contains("mp3"));
    }

    @Test
    public void playbackOfARecordingReachesTheSpeakerOrTheEarpiece() throws IOException {
        // A cut of 0 writes every packet, so the file holds the whole recording.
        File file = file(record(dart.listen("tb_audio_plugin.recordingEvent")), 0);
        List<DartSide.Event> playing = play(file, "a", "speaker");
        waitFor(playing, "playbackDidFinish");
        assertEquals("a", named(playing, "playbackDidStart").get(0).get("key"));
        List<Map<?, ?>> progress = named(playing, "playbackInProgress");
        // The progress value rises by 60.0 per event: 60.0, then 120.0.
        assertEquals(60.0, progress.get(0).get("progress"));
        assertEquals(120.0, progress.get(1).get("progress"));
        // The speaker channel plays with media usage on a mono track, and the tone's pitch
        // survives the whole path to the speaker.
        assertEquals(AudioAttributes.USAGE_MEDIA, tracks.get(0).getAudioAttributes().getUsage());
        assertEquals(1, tracks.get(0).getChannelCount());
        assertEquals(TONE_HZ, pitch(speakerPcm()), TONE_HZ / 50);

        // A player made for stereo output plays on a two-channel track.
        tracks.clear();
        OpusCodec codec = new OpusCodec();
        codec.openCodec(16000, 1, 11000, 60, 5000, false, true, true);
        // Built directly with CHANNEL_OUT_STEREO and a decoder set up like the one in decode.
        AudioPlayer stereo = new AudioPlayer(dart.activity, codec, "s", file.getPath(), 100, 16000,
                AudioFormat.CHANNEL_OUT_STEREO, AudioFormat.ENCODING_PCM_16BIT, null);
        stereo.play(AudioPlayer.PlaybackType.MUSIC);
        // Waits up to 10 s (1000 × 10 ms) for a first write to register a track.
        for (int i = 0; i < 1000 && tracks.isEmpty(); i++) LockSupport.parkNanos(10_000_000L);
        assertEquals(2, tracks.get(0).getChannelCount());
        // Stopped before the next player starts, so its writes do not mix into the tracks checked
        // next.
        stereo.stop();

        tracks.clear();
        playing = play(file, "b", "earpiece");
        waitFor(playing, "playbackInProgress");
        // The earpiece channel plays on the voice-call volume stream.
        assertEquals(AudioManager.STREAM_VOICE_CALL, tracks.get(0).getAudioAttributes().getVolumeControlStream());
        assertEquals(true, dart.call(AUDIO, "isPlaying", null).value);
        assertEquals(true, dart.call(AUDIO, "pausePlaying", null).value);
        waitFor(playing, "playbackDidPause");
        assertEquals(false, dart.call(AUDIO, "isPlaying", null).value);
        assertEquals(true, dart.call(AUDIO, "stopPlaying", null).value);
        waitFor(playing, "playbackDidStop");
        // A pause then a stop ends with playbackDidStop and with neither a finish nor an error
        // event.
        assertEquals(List.of(), named(playing, "playbackDidFinish"));
        assertEquals(List.of(), named(playing, "playbackDidError"));

        // A missing file fails with a playbackDidError that names the path, and nothing is left
        // playing.
        playing = play(new File("/no/such/voice"), "c", "speaker");
        waitFor(playing, "playbackDidError");
        assertTrue(named(playing, "playbackDidError").get(0).get("errorMessage").toString().contains("/no/such/voice"));
        assertEquals(false, dart.call(AUDIO, "isPlaying", null).value);
    }

    @Test
    public void voicePacketHeaderIs17BytesLittleEndianBeforeThePayload() {
        TBTCPVoicePacket packet = new TBTCPVoicePacket();
        packet.setSequence(2);
        packet.setTimestamp(0x1_0000_0005L);
        packet.setSpan(960);
        packet.setPayloadSize(3);
        packet.setData(new byte[]{7, 8, 9});
        byte[] bytes = packet.toBytes();
        // The encoding must be exactly these 20 bytes: the 17-byte header, then the three payload
        // bytes.
        assertArrayEquals(new byte[]{17, 2, 0, 0, 0, 5, 0, 0, 0, (byte) 0xC0, 3, 0, 0, 3, 0, 0, 0, 7, 8, 9}, bytes);
        TBTCPVoicePacket read = TBTCPVoicePacket.createFromBytes(bytes);
        // The timestamp was set above 32 bits, and 5, its low 32 bits, is what is read back.
        assertEquals(5, read.getTimestamp());
        assertArrayEquals(new byte[]{7, 8, 9}, read.getData());
        // Three bytes are fewer than a header, so parsing them yields null.
        assertNull(TBTCPVoicePacket.createFromBytes(new byte[]{17, 1, 0}));
    }

    @Test
    public void oneOpusFrameIsOneRecorderChunk() {
        AudioConfig c = AudioConfig.INSTANCE;
        OpusCodec codec = new OpusCodec();
        assertTrue(codec.openCodec(c.getRECORDER_SAMPLE_RATE(), c.getNUM_CHANNEL(), c.getOPUS_BITRATE(),
                c.getSTREAMING_VOICE_FRAME_INTERVAL(), 5000, false, true, true));
        AudioRecorder recorder = new AudioRecorder(c.getAUDIO_SOURCE(), c.getRECORDER_SAMPLE_RATE(),
                c.getCHANNEL_IN_CONFIG(), c.getAUDIO_FORMAT(), (int) c.getSTREAMING_VOICE_FRAME_INTERVAL(), null);
        // The recorder's buffer must hold exactly one codec frame, and both must equal
        // AudioConfig's FRAME_SIZE.
        assertEquals(recorder.getBufferSize(), codec.getFrameSize());
        assertEquals(c.getFRAME_SIZE(), codec.getFrameSize());
    }

    @Test
    public void aMicThatDeliversPartsOfAChunkStillGivesTheTone() {
        // The provider is asked on each read, so each microphone's tone position is kept here.
        Map<AudioRecord, long[]> positions = new java.util.concurrent.ConcurrentHashMap<>();
        ShadowAudioRecord.setSourceProvider(record -> new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInShortArray(short[] data, int offset, int size, boolean blocking) {
                // computeIfAbsent gives each AudioRecord one counter that lasts across the
                // provider's calls, so the sine keeps its phase.
                long[] t = positions.computeIfAbsent(record, r -> new long[1]);
                // At most 320 samples (20 ms) per read, so one 960-sample frame takes three reads,
                // and the recording must still decode to the tone.
                int n = Math.min(size, 320);
                for (int i = 0; i < n; i++) {
                    data[offset + i] = (short) (8000 * Math.sin(2 * Math.PI * TONE_HZ * t[0]++ / 16000));
                }
                LockSupport.parkNanos(n * 62_500L);
                return n;
            }
        });
        List<byte[]> packets = record(dart.listen("tb_audio_plugin.recordingEvent"));
        assertTrue(packets.size() >= 5);
        assertEquals(TONE_HZ, pitch(decode(packets)), TONE_HZ / 50);
    }

    @Test
    public void aTruncatedFilePlaysItsWholePacketsAndEnds() throws IOException {
        List<byte[]> packets = record(dart.listen("tb_audio_plugin.recordingEvent"));
        List<DartSide.Event> playing = play(file(packets, 3), "t", "speaker");
        waitFor(playing, "playbackDidFinish");
        // Cutting 3 bytes removes exactly one frame from what the speaker gets: with 10 packets, 9
        // × 960 = 8640 samples, and no error event.
        assertEquals((packets.size() - 1) * 960, speakerPcm().length);
        assertEquals(List.of(), named(playing, "playbackDidError"));
    }
}
