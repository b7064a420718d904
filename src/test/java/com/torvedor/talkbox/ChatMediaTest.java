/*
 * Tests voice, images, themes, migration and the camera screens between two accounts signed in on
 * one device. Before each test, a fake microphone source is installed that plays a 440 Hz sine,
 * alice logs in through the login screen, bob logs in through the app's connect service, and the
 * test waits until both are connected and alice has bob as a contact. Each test then drives the
 * chat screens with synthetic touches, dialogs and intents, or calls chat sessions directly. It
 * checks the rows in each account's history table, files on the server, toasts, started intents
 * and the audio written to the track shadows. The helpers at the end walk view trees by type or by
 * shown text, build touch and pinch gestures, and decode voice files packet by packet. micPace is
 * read by the microphone callback and can be changed by a test, which is why it is volatile.
 */
package com.torvedor.talkbox;

import static com.torvedor.talkbox.ServerRule.idle;
import static com.torvedor.talkbox.ServerRule.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.Camera;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.media.AudioAttributes;
import android.media.CamcorderProfile;
import android.media.MediaRecorder;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.allara.tbaudioplugin.TbAudioPluginTest;
import com.torvedor.talkbox.audio.codecs.OpusCodec;
import com.torvedor.talkbox.image.ImageViewTouch_v7;
import com.torvedor.talkbox.particlesystem.ParticleView;
import com.torvedor.talkbox.view.CurveMenu;
import com.torvedor.talkbox.view.HoldToTalkButton;
import com.torvedor.talkbox.view.VoiceBubble;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.time.Duration;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.locks.LockSupport;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowCamcorderProfile;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import example.DartSide;
import example.NativeStart;
import tb.audio.packet.TBTCPVoicePacket;
import unnamed.ChatConversation;
import unnamed.ChatSession;
import unnamed.PasswordCredentials;
import unnamed.Session;

/**
 * Voice, images, themes and what the migration reads, between two accounts on the server
 * replacement: alice logs in through the app's login screen; bob, on the same device, through the
 * app's connect service (its second session). The microphone hears a 440 Hz tone; the speaker's
 * writes reach ShadowAudioTrack's listeners.
 */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
@Config(shadows = TbAudioPluginTest.ShadowSpeaker.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ChatMediaTest {

    /**
     * The rule owns the server replacement: its accounts, files directory and URLs are reached
     * through server.server, and its static waitFor and idle are imported above.
     */
    @Rule
    public final ServerRule server = new ServerRule();

    /**
     * The single application that holds both sessions; it is taken from the activity that alice's
     * login returns.
     */
    private TalkBoxApplication app;
    /**
     * Alice's session is the application's current account, so the chat screens opened for 1002
     * act as her.
     */
    private Session alice;
    /**
     * Bob's session is the second one, looked up in the connect service by his id 1002 after his
     * login.
     */
    private Session bob;
    /** The microphone's pace: nanoseconds a sample (62 500 is real time at 16 kHz). */
    private volatile long micPace = 62_500L;

    /**
     * Order matters here: the microphone source goes in before any recording, accounts are made
     * friends before either login, and the final wait makes sure alice's contact 1002 exists
     * before tests open her chat with him.
     */
    @Before
    public void twoFriendsLoggedIn() throws Exception {
        // Every AudioRecord created in the test reads from this source instead of a device, so
        // recordings hold a known tone.
        ShadowAudioRecord.setSourceProvider(record -> new ShadowAudioRecord.AudioRecordSource() {
            // A sample counter kept across reads, so the sine's phase continues from one buffer to
            // the next instead of restarting at zero.
            long t;

            @Override
            public int readInShortArray(short[] data, int offset, int size, boolean blocking) {
                // The amplitude is 8000 of 32767 at 16 kHz. For example, t = 0 gives 0, and the
                // peak of ±8000 lies far above the 1000 threshold that loudness and the playback
                // checks use.
                for (int i = 0; i < size; i++) data[offset + i] = (short) (8000 * Math.sin(2 * Math.PI * 440 * t++ / 16000));
                // Each read blocks in proportion to its length: 1600 samples take 100 ms at the
                // default pace, or 4.8 ms at a pace of 3000 ns.
                LockSupport.parkNanos(size * micPace);
                // The whole request is always filled, so the recorder never sees a short read.
                return size;
            }
        });
        // Both users are created and befriended on the server before logging in, so each account's
        // contact list can already contain the other.
        server.befriend(server.addUser(1001, "alice", "secret"), server.addUser(1002, "bob", "secret"));
        app = (TalkBoxApplication) server.login("alice", "secret").getApplication();
        alice = app.getCurrentAccount();
        // Bob logs in through the connect service, not a screen, which gives the same application
        // a second live session.
        app.getConnectService().login(new PasswordCredentials("bob", "secret"));
        bob = app.getConnectService().getSession(1002);
        // Contact sync for bob must report success before the test goes on.
        assertTrue(bob.getContactManager().sync());
        // Both connections must be up, because messages travel over them, and alice must know
        // contact 1002, because the chat screen is opened for that id.
        waitFor(() -> alice.getConnectionManager().isConnected() && bob.getConnectionManager().isConnected()
            && alice.getContactManager().getContact(1002) != null);
    }

    @Test
    public void aVoiceMessageHeldToTalkIsStreamedToTheOtherAccount() throws Exception {
        // Alice's one-to-one chat with bob, opened through ChatTest.
        ChatActivity chat = ChatTest.openChat(alice, 1002, false, 0);
        View talk = talkButton(chat);
        // The finger goes down on the middle of the hold-to-talk button and stays there. With the
        // microphone at real-time pace, 1.5 s of tone is recorded.
        press(chat, talk, MotionEvent.ACTION_DOWN, 0);
        Thread.sleep(1500);
        press(chat, talk, MotionEvent.ACTION_UP, 0);

        // Bob's copy is in his history table for the chat with 1001. One row there means the voice
        // arrived.
        waitFor(() -> ChatTest.count(bob, "msgs_history_P1001") == 1);
        Cursor sent = alice.getDatabase().rawQuery("SELECT data_type, msg_status, msg_length, temp_file FROM msgs_history_P1002", null);
        assertTrue(sent.moveToFirst());
        // A data_type of 0 marks a voice message. The migration test below uses the same value to
        // pick out voices.
        assertEquals(0, sent.getInt(0));
        // After a 1.5 s hold the stored length must be at least 1.
        assertTrue(sent.getFloat(2) >= 1);
        // The file path is read before the cursor is closed, because the cursor's values are gone
        // once it closes.
        byte[] recorded = Files.readAllBytes(new File(sent.getString(3)).toPath());
        sent.close();
        Cursor received = bob.getDatabase().rawQuery("SELECT data_type, msg_status, temp_file FROM msgs_history_P1001", null);
        assertTrue(received.moveToFirst());
        assertEquals(0, received.getInt(0));
        // Bob's received row has msg_status 1.
        assertEquals(1, received.getInt(1));
        // The received file is byte for byte the file alice recorded, so the voice was relayed
        // without being re-encoded.
        assertArrayEquals(recorded, Files.readAllBytes(new File(received.getString(2)).toPath()));
        received.close();
        // Decoding proves the file holds the tone and not silence: the sine's peak of about 8000
        // clears 1000 easily.
        assertTrue(loudness(recorded) > 1000);
    }

    @Test
    public void aRecordingTooShortOrSlidOntoTheOverlayIsNotSent() throws Exception {
        ChatActivity chat = ChatTest.openChat(alice, 1002, false, 0);
        View talk = talkButton(chat);
        press(chat, talk, MotionEvent.ACTION_DOWN, 0);
        // While the button is held, the "speak now" overlay is on screen.
        assertNotNull(find(chat.getWindow().getDecorView(), chat.getString(R.string.SpeakNow)));
        // The release is sent at window point (0, 0), away from the button, right after the press.
        // A recording that short is refused with the "too short" message.
        chat.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
        assertNotNull(find(chat.getWindow().getDecorView(), chat.getString(R.string.MsgTooShort)));
        // The button is disabled for a while after a refused recording. Once it is enabled again,
        // the message has gone.
        waitFor(talk::isEnabled);
        assertEquals(null, find(chat.getWindow().getDecorView(), chat.getString(R.string.MsgTooShort)));

        press(chat, talk, MotionEvent.ACTION_DOWN, 0);
        Thread.sleep(1500);
        // The overlay holds the "speak now" hint; the finger slides up from the talk button onto it.
        View overlay = (View) find(chat.getWindow().getDecorView(), chat.getString(R.string.SpeakNow)).getParent().getParent();
        int[] from = new int[2], to = new int[2];
        talk.getLocationInWindow(from);
        overlay.getLocationInWindow(to);
        // This is the vertical distance from the button's centre to the overlay's centre. For
        // example, a button centre at y 1800 and an overlay centre at y 900 give −900, which moves
        // the finger up.
        int slide = to[1] + overlay.getHeight() / 2 - from[1] - talk.getHeight() / 2;
        press(chat, talk, MotionEvent.ACTION_MOVE, slide);
        // Over the overlay, the hint changes to the cancel prompt.
        assertNotNull(find(chat.getWindow().getDecorView(), chat.getString(R.string.Cancel_Sending)));
        press(chat, talk, MotionEvent.ACTION_UP, slide);
        waitFor(talk::isEnabled);
        // The extra half second leaves time for any late send to show up before both tables are
        // checked to be empty.
        Thread.sleep(500);
        assertEquals(0, ChatTest.count(alice, "msgs_history_P1002"));
        assertEquals(0, ChatTest.count(bob, "msgs_history_P1001"));
    }

    @Test
    public void theLastSecondsAreCountedDownAndTheRecordingEndsByItself() throws Exception {
        ChatActivity chat = ChatTest.openChat(alice, 1002, false, 0);
        View talk = talkButton(chat);
        // At 3000 ns a sample the microphone runs about 20.8 times faster than real time (62 500 /
        // 3000), so 30 s of audio takes roughly 1.4 s.
        micPace = 3_000L;
        press(chat, talk, MotionEvent.ACTION_DOWN, 0);
        List<Integer> shown = new ArrayList<>();
        // Each poll scans for a visible "remaining" text for every count from 1 to 30. It adds a
        // count only when it differs from the last one kept, so the list is the sequence of values
        // seen. Polling stops once bob has the message, which happens without any release from the
        // test.
        waitFor(() -> {
            for (int left = 1; left <= 30; left++) {
                if (find(chat.getWindow().getDecorView(), chat.getString(R.string.Misc_Remaining_fi, left)) != null
                        && (shown.isEmpty() || shown.get(shown.size() - 1) != left)) shown.add(left);
            }
            return ChatTest.count(bob, "msgs_history_P1001") == 1;
        });
        // The release comes after the recording has already ended by itself.
        press(chat, talk, MotionEvent.ACTION_UP, 0);
        // At least three distinct counts were seen, and the countdown began at 10 or below.
        assertTrue(shown.toString(), shown.size() >= 3 && shown.get(0) <= 10);
        // Every later count is strictly smaller than the one before it, so the countdown never
        // went up or repeated.
        for (int i = 1; i < shown.size(); i++) assertTrue(shown.toString(), shown.get(i) < shown.get(i - 1));
        assertEquals(1, ChatTest.count(alice, "msgs_history_P1002"));
        // It holds 30 s: 500 frames of 60 ms.
        byte[] voice = Files.readAllBytes(new File(bob.getChatManager().getChatSession(1001, false).getMessages().get(0).getTempFile()).toPath());
        // The file is a run of packets, each a 17-byte header followed by the payload size its
        // header gives. The loop counts them by jumping from header to header.
        int frames = 0;
        for (int at = 0; at < voice.length; frames++) {
            at += 17 + TBTCPVoicePacket.createFromBytes(Arrays.copyOfRange(voice, at, at + 17)).getPayloadSize();
        }
        // 500 frames of 60 ms make exactly 30 s, so the recording stopped at the limit.
        assertEquals(500, frames);
    }

    @Test
    public void aTappedVoicePlaysThenTheNextUnreadAndTheEarMovesItToTheEarpiece() throws Exception {
        // A proximity sensor with maximum range 5 is registered. A reading of 0, below that range,
        // later reports something near the phone.
        SensorManager sensors = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
        Sensor proximity = ShadowSensor.newInstance(Sensor.TYPE_PROXIMITY);
        shadowOf(proximity).setMaximumRange(5);
        shadowOf(sensors).addSensor(proximity);
        ChatSession toAlice = bob.getChatManager().getChatSession(1001, false);
        // Bob sends two voices of about 1.1 s each by calling his chat session directly, so alice
        // has two unread voices.
        for (int i = 0; i < 2; i++) {
            toAlice.startRecording(false, true, false, null);
            Thread.sleep(1100);
            toAlice.finishRecording();
        }
        waitFor(() -> ChatTest.count(alice, "msgs_history_P1002") == 2);
        List<Integer> usages = new ArrayList<>();
        // This listener records the usage attribute of every track that writes audio. It locks the
        // list because the writes may come from a thread other than the test's.
        ShadowAudioTrack.OnAudioDataWrittenListener speaker = (track, data, format) -> {
            synchronized (usages) {
                usages.add(track.getAudioAttributes().getUsage());
            }
        };
        ShadowAudioTrack.addAudioDataListener(speaker);
        ChatActivity chat = ChatTest.openChat(alice, 1002, false, 0);
        List<ChatConversation> voices = alice.getChatManager().getChatSession(1002, false).getMessages();

        // Tapping the first voice bubble starts its playback.
        voiceBubbles(chat).get(0).performClick();
        waitFor(() -> !usages.isEmpty());
        // The proximity event is sent only after audio has started, so it acts on a voice that is
        // already playing.
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(proximity)
            .setValues(new float[] {0f}).build());
        // The second voice becoming read shows that playback moved on to the next unread voice on
        // its own.
        waitFor(() -> voices.get(1).isRead());
        assertTrue(voices.get(0).isRead());
        // Waiting half a second lets more writes arrive after the ear event, so the earpiece usage
        // has a chance to show up.
        Thread.sleep(500);
        ShadowAudioTrack.removeAudioDataListener(speaker);
        synchronized (usages) {
            // At least one write went to a track with voice-communication usage, which is the
            // earpiece routing.
            assertTrue(usages.contains(AudioAttributes.USAGE_VOICE_COMMUNICATION));
        }
    }

    @Test
    public void aVoiceWhoseFileIsGoneShowsItsToast() throws Exception {
        ChatSession toAlice = bob.getChatManager().getChatSession(1001, false);
        toAlice.startRecording(false, true, false, null);
        Thread.sleep(1100);
        toAlice.finishRecording();
        waitFor(() -> ChatTest.count(alice, "msgs_history_P1002") == 1);
        ChatConversation voice = alice.getChatManager().getChatSession(1002, false).getMessages().get(0);
        // The received voice's file is deleted, and the deletion must succeed.
        assertTrue(new File(voice.getTempFile()).delete());

        voiceBubbles(ChatTest.openChat(alice, 1002, false, 0)).get(0).performClick();
        // Tapping a voice whose file is missing shows this toast.
        assertEquals(app.getString(R.string.Alert_Voice_Not_Found), ShadowToast.getTextOfLatestToast());
        // Playback did not start, so the voice stays unread.
        assertTrue(!voice.isRead());
    }

    @Test
    public void aPhotoTakenIsTurnedZoomedSentAndTheOtherAccountViewsSavesAndSharesIt() throws Exception {
        // With external storage mounted, the camera is given a content uri to write to.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ChatActivity chat = ChatTest.openChat(alice, 1002, false, 0);
        photoDialog(chat).findViewById(R.id.take_photo).performClick();
        Intent camera = shadowOf(chat).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        // The camera writes a 60x40 picture taken with the phone turned: its EXIF says 90 degrees.
        // It has only the uri that the app gave it.
        File photo = File.createTempFile("photo", ".jpg");
        try (FileOutputStream out = new FileOutputStream(photo)) {
            Bitmap.createBitmap(60, 40, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        ExifInterface exif = new ExifInterface(photo.getPath());
        exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(ExifInterface.ORIENTATION_ROTATE_90));
        exif.saveAttributes();
        Uri output = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        assertEquals("content", output.getScheme());
        // The test writes the JPEG through the resolver, as a camera app would, because the uri is
        // all the camera gets.
        try (OutputStream out = app.getContentResolver().openOutputStream(output)) {
            out.write(Files.readAllBytes(photo.toPath()));
        }
        // The result carries no data intent, so the app has to read the picture from the uri it
        // handed out.
        shadowOf(chat).receiveResult(camera, Activity.RESULT_OK, null);
        Intent send = shadowOf(chat).getNextStartedActivity();
        assertEquals(ImageSendActivity.class.getName(), send.getComponent().getClassName());

        // The send screen is built from the started intent, as the system would build it.
        ImageSendActivity sendScreen = Robolectric.buildActivity(ImageSendActivity.class, send).setup().get();
        ImageViewTouch_v7 preview = sendScreen.findViewById(R.id.imageView);
        // A pinch must raise the preview's scale above its starting value.
        float scale = scale(preview);
        pinch(preview);
        assertTrue(scale(preview) > scale);
        sendScreen.findViewById(R.id.send_button).performClick();
        waitFor(() -> ChatTest.count(bob, "msgs_history_P1001") == 1);
        // The server's images directory holds the upload. Its decoded bounds show the picture was
        // sent turned upright: 40 wide, 60 tall.
        File[] uploads = new File(server.server.filesDir, "images").listFiles();
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(uploads[0].getPath(), bounds);
        assertEquals(40, bounds.outWidth);
        assertEquals(60, bounds.outHeight);

        ChatActivity bobsChat = ChatTest.openChat(bob, 1001, false, 0);
        List<View> images = new ArrayList<>();
        ListView list = bobsChat.findViewById(R.id.chat_list);
        // The image views of every list row are collected in order, and the last one is taken as
        // the newest picture.
        for (int i = 0; i < list.getAdapter().getCount(); i++) collect(list.getAdapter().getView(i, null, list), ImageView.class, images);
        images.get(images.size() - 1).performClick();
        Intent view = shadowOf(bobsChat).getNextStartedActivity();
        // Bob is made the selected account before his preview screen is built, since the picture
        // belongs to his chat.
        app.selectAccount(1002);
        ImagePreviewActivity full = Robolectric.buildActivity(ImagePreviewActivity.class, view).setup().get();
        // The share button becoming enabled is the signal that the full picture has been loaded.
        waitFor(() -> full.findViewById(R.id.share_button).isEnabled());
        full.findViewById(R.id.save_to_gallery_button).performClick();
        assertEquals(app.getString(R.string.Detail_Save_Photo_Succeed), ShadowToast.getTextOfLatestToast());
        full.findViewById(R.id.share_button).performClick();
        // The share intent arrives wrapped as the EXTRA_INTENT of the started chooser intent.
        Intent share = shadowOf(full).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        Uri shared = share.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content", shared.getScheme());
        try (InputStream kept = app.getContentResolver().openInputStream(shared)) {
            // bounds still has inJustDecodeBounds set, so only the size of the shared picture is
            // read. It is the same turned 40 by 60.
            BitmapFactory.decodeStream(kept, null, bounds);
        }
        assertEquals(40, bounds.outWidth);
        assertEquals(60, bounds.outHeight);

        // A picture picked from the gallery goes to the same send screen.
        photoDialog(chat).findViewById(R.id.choose_existing).performClick();
        Intent pick = shadowOf(chat).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        shadowOf(chat).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
        assertEquals(Uri.fromFile(photo), shadowOf(chat).getNextStartedActivity().getData());

        // With no external storage, the camera writes into the app's private file, through its uri.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        photoDialog(chat).findViewById(R.id.take_photo).performClick();
        output = shadowOf(chat).getNextStartedActivityForResult().intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        try (OutputStream out = app.getContentResolver().openOutputStream(output)) {
            out.write(Files.readAllBytes(photo.toPath()));
        }
        assertEquals(photo.length(), chat.getFileStreamPath("temp_image.jpg").length());
    }

    @Test
    public void aSentPictureIsLabelledWithItsSizeInKilobytes() throws Exception {
        // Seeded random opaque colours barely compress, so the 200 by 200 PNG stays well above
        // 2048 bytes and gets a label of several kilobytes.
        int[] noise = new int[200 * 200];
        java.util.Random random = new java.util.Random(7);
        for (int i = 0; i < noise.length; i++) noise[i] = 0xFF000000 | random.nextInt(0x1000000);
        File picture = new File(app.getCacheDir(), "noise.png");
        try (FileOutputStream out = new FileOutputStream(picture)) {
            Bitmap.createBitmap(noise, 200, 200, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // The send screen is started directly with bob's id, from alice's current account.
        Intent send = new Intent(app, ImageSendActivity.class).setData(Uri.fromFile(picture)).putExtra(ImageSendActivity.EXTRA_TBID, 1002);
        Robolectric.buildActivity(ImageSendActivity.class, send).setup().get().findViewById(R.id.send_button).performClick();
        waitFor(() -> ChatTest.count(bob, "msgs_history_P1001") == 1);
        long bytes = new File(server.server.filesDir, "images").listFiles()[0].length();
        assertTrue(bytes > 2048);

        ListView list = ChatTest.openChat(bob, 1001, false, 0).findViewById(R.id.chat_list);
        // The label rounds up to whole kilobytes. For example, 120 001 bytes gives (120 001 +
        // 1023) / 1024 = 118 KB.
        assertTrue(ChatTest.shows(list, (bytes + 1023) / 1024 + " KB"));
    }

    @Test
    public void theFlutterSidesMigrationReturnsTheseMessagesAndPlaysAMigratedVoice() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ChatSession toBob = alice.getChatManager().getChatSession(1002, false);
        // Alice sends a text, a voice and an image, and bob sends a text, so each side ends up
        // with four messages.
        toBob.sendTextMessage("hi bob", null, false);
        toBob.startRecording(false, true, false, null);
        Thread.sleep(1100);
        toBob.finishRecording();
        toBob.sendImage(Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888));
        bob.getChatManager().getChatSession(1001, false).sendTextMessage("hi alice", null, false);
        waitFor(() -> ChatTest.count(bob, "msgs_history_P1001") == 4 && ChatTest.count(alice, "msgs_history_P1002") == 4);
        // Migration is started only after all of alice's sent messages have reached NORMAL status.
        waitFor(() -> toBob.getMessages().stream().allMatch(m -> m.getStatus() == ChatConversation.MessageType.NORMAL));

        // DartSide stands in for the Flutter side. It calls the method channels and collects
        // channel events.
        DartSide dart = new DartSide();
        Map<?, ?> user = (Map<?, ?>) dart.call(DartSide.TB_METHOD, "getMigrationUserInfo", null).value;
        assertEquals(Arrays.asList(1001, "alice", "secret"), Arrays.asList(user.get("tbId"), user.get("username"), user.get("password")));
        // The event list is subscribed before migration starts, so no early event is missed.
        List<DartSide.Event> events = dart.listen("teamwork_channel_plugin.tbMigration");
        dart.call(DartSide.TB_METHOD, "startMigration", null);
        Map<Integer, List<Map<?, ?>>> migrated = new java.util.TreeMap<>();
        // Only message events are kept, grouped by the account (sessionTbId) they belong to. The
        // TreeMap keeps them sorted by account.
        for (DartSide.Event event : events) {
            if ("migrationMessageEvent".equals(((Map<?, ?>) event.value).get("event"))) {
                Map<?, ?> data = (Map<?, ?>) ((Map<?, ?>) event.value).get("data");
                migrated.computeIfAbsent((Integer) data.get("sessionTbId"), k -> new ArrayList<>()).add(data);
            }
        }
        // The second event on the channel is already a message from alice's account, 1001.
        assertEquals(1001, ((Map<?, ?>) ((Map<?, ?>) events.get(1).value).get("data")).get("sessionTbId"));
        for (int account : new int[] {1001, 1002}) {
            List<Map<?, ?>> messages = migrated.get(account);
            // 2003 − account gives the other party: 1001 maps to 1002 and 1002 to 1001.
            List<ChatConversation> kept = (account == 1001 ? alice : bob).getChatManager().getChatSession(2003 - account, false).getMessages();
            assertEquals(kept.size(), messages.size());
            for (int i = 0; i < kept.size(); i++) {
                ChatConversation message = kept.get(i);
                // Each kept message is matched to its migrated entry by server id, so the order of
                // events does not matter.
                Map<?, ?> read = messages.stream().filter(m -> m.get("id").equals(message.getServerId())).findFirst().get();
                assertEquals(message.getContentType().ordinal(), read.get("dataType"));
                assertEquals(message.getSenderId(), read.get("senderId"));
                assertEquals(String.valueOf(2003 - account), read.get("chatSessionTbId"));
                assertEquals(1, read.get("status"));
                if (message.getContentType() == ChatConversation.ContentType.TEXT) assertEquals(message.getText().toString(), read.get("metaDataString"));
                if (message.getContentType() == ChatConversation.ContentType.VOICE) assertEquals(message.getTempFile(), read.get("tempFile"));
                if (message.getContentType() == ChatConversation.ContentType.IMAGE) {
                    // A migrated image points to a file in the server's images directory.
                    assertTrue(((String) read.get("fullImageUrl")).startsWith(server.server.fileUrl("images/")));
                }
            }
        }

        // Bob's migrated voice, the entry with dataType 0, must still exist on disk to be played.
        String voice = (String) migrated.get(1002).stream().filter(m -> m.get("dataType").equals(0)).findFirst().get().get("tempFile");
        assertTrue(new File(voice).exists());
        List<DartSide.Event> playing = dart.listen("tb_audio_plugin.playingEvent");
        List<Integer> heard = new ArrayList<>();
        ShadowAudioTrack.OnAudioDataWrittenListener speaker = (track, data, format) -> {
            synchronized (heard) {
                // Each pair of bytes is one little-endian 16-bit sample. For example, 0x40 and
                // 0x1F give 0x1F40, which is 8000.
                for (int i = 0; i + 1 < data.length; i += 2) heard.add(Math.abs((short) ((data[i] & 0xff) | (data[i + 1] << 8))));
            }
        };
        ShadowAudioTrack.addAudioDataListener(speaker);
        // Playback is asked for through the audio plugin channel, on the speaker, under key "v".
        // That key tags the finish event that the test waits for.
        dart.call(DartSide.AUDIO_METHOD, "startPlayingVoiceWithFilepath", Map.of("key", "v", "filepath", voice, "outputChannel", "speaker"));
        waitFor(() -> DartSide.endsWith(playing, Map.of("event", "playbackDidFinish", "key", "v")));
        ShadowAudioTrack.removeAudioDataListener(speaker);
        synchronized (heard) {
            // Enough samples and a peak above 1000 show that real tone was played, not silence.
            assertTrue(heard.size() >= 4800 && java.util.Collections.max(heard) > 1000);
        }
    }

    @Test
    public void theChatFollowsTheThemeAndSnowStartsTheParticleView() throws Exception {
        ChatActivity chat = ChatTest.openChat(alice, 1002, false, 0);
        View header = chat.findViewById(R.id.theme_header);
        // The header's middle pixel before the switch is the reference for the theme change.
        int plain = middlePixel(header);
        List<View> particles = new ArrayList<>();
        collect(chat.getWindow().getDecorView(), ParticleView.class, particles);
        // The plain theme has no particle view.
        assertEquals(0, particles.size());

        app.getServices().getThemePluginManager().switchTheme("snow", false);
        // Each poll walks the view tree again and adds any particle view it finds, so the wait
        // ends once the snow theme has added one.
        waitFor(() -> {
            collect(chat.getWindow().getDecorView(), ParticleView.class, particles);
            return !particles.isEmpty();
        });
        // The header's middle pixel has to change colour under snow.
        assertTrue(middlePixel(header) != plain);
    }

    @Test
    public void theCameraAndVideoTestScreensStartedByIntentPreviewAndRecord() throws Exception {
        CameraActivity camera = Robolectric.buildActivity(CameraActivity.class,
            new Intent().setClassName(app, CameraActivity.class.getName())).setup().get();
        NativeStart.showSurfaces(camera.getWindow().getDecorView());
        // The screen's private camera field must be previewing once its surfaces are shown.
        assertTrue(shadowOf((Camera) ReflectionHelpers.getField(camera, "camera")).isPreviewing());

        // The device has a back camera with a high-quality recording profile.
        ShadowCamera.addCameraInfo(0, new Camera.CameraInfo());
        ShadowCamcorderProfile.addProfile(0, CamcorderProfile.QUALITY_HIGH,
            ShadowCamcorderProfile.createProfile(30, 1, 2, 2, 2000000, 30, 320, 240, 3, 12200, 8000, 1));
        VideoRecordingTestActivity video = Robolectric.buildActivity(VideoRecordingTestActivity.class,
            new Intent().setClassName(app, VideoRecordingTestActivity.class.getName())).setup().get();
        NativeStart.showSurfaces(video.getWindow().getDecorView());
        video.findViewById(R.id.videoRecordBtn).performClick();
        // The screen's private recorder is read after the record tap. It is recording, and it
        // stops after the stop tap.
        MediaRecorder recorder = ReflectionHelpers.getField(video, "mediaRecorder");
        assertEquals(ShadowMediaRecorder.STATE_RECORDING, shadowOf(recorder).getState());
        video.findViewById(R.id.videoStopBtn).performClick();
        assertTrue(shadowOf(recorder).getState() != ShadowMediaRecorder.STATE_RECORDING);
    }

    /**
     * The view is drawn into a bitmap of its own size and the centre pixel is read. The view must
     * already be laid out, because a zero width or height makes createBitmap throw.
     */
    private static int middlePixel(View view) {
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new android.graphics.Canvas(bitmap));
        return bitmap.getPixel(view.getWidth() / 2, view.getHeight() / 2);
    }

    /** Opens the curve menu at its corner, picks "Photo", and returns the photo source dialog. */
    private static Dialog photoDialog(ChatActivity chat) {
        List<View> menus = new ArrayList<>();
        collect(chat.getWindow().getDecorView(), CurveMenu.class, menus);
        CurveMenu menu = (CurveMenu) menus.get(0);
        // The menu opens with a press near its bottom-left corner, 2 px in from each edge.
        menu.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 2, menu.getHeight() - 2, 0));
        // One second of main-looper time lets the opening animation finish before the state check.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(CurveMenu.STATE_OPEN, menu.getState());
        // The "Photo" label's parent is the menu item. A down and an up at its centre, using
        // coordinates relative to the item's parent, select it.
        View photo = (View) find(menu, chat.getString(R.string.Photo)).getParent();
        float x = photo.getLeft() + photo.getWidth() / 2f, y = photo.getTop() + photo.getHeight() / 2f;
        menu.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
        menu.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x, y, 0));
        idle();
        return ShadowDialog.getLatestDialog();
    }

    private static float scale(ImageView view) {
        float[] values = new float[9];
        view.getImageMatrix().getValues(values);
        // The x scale is taken as the length of the matrix's first column, so rotation does not
        // affect it. For example, a 90° turn at scale 2 has MSCALE_X 0 and MSKEW_Y 2, which gives
        // 2.
        return (float) Math.hypot(values[android.graphics.Matrix.MSCALE_X], values[android.graphics.Matrix.MSKEW_Y]);
    }

    /** Two fingers spread apart on the view. */
    private static void pinch(View view) {
        MotionEvent.PointerProperties[] fingers = {new MotionEvent.PointerProperties(), new MotionEvent.PointerProperties()};
        // The second finger gets pointer id 1. The first keeps the default id 0.
        fingers[1].id = 1;
        float cx = view.getWidth() / 2f, cy = view.getHeight() / 2f;
        // First finger down, second finger down (pointer index 1), three moves, then the second
        // finger up.
        int[] actions = {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT),
            MotionEvent.ACTION_MOVE, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT)};
        for (int step = 0; step < actions.length; step++) {
            // Half the gap between the fingers goes 20, 50, 80, 110, 140, 140 over the six steps,
            // so they spread from 40 px to 280 px apart around the centre.
            float spread = 20 + 30 * Math.min(step, 4);
            MotionEvent.PointerCoords[] at = {new MotionEvent.PointerCoords(), new MotionEvent.PointerCoords()};
            at[0].x = cx - spread;
            at[0].y = cy;
            at[1].x = cx + spread;
            at[1].y = cy;
            // The first event carries one pointer and every later one carries two. Event times are
            // 50 ms apart.
            view.dispatchTouchEvent(MotionEvent.obtain(0, step * 50L, actions[step], step == 0 ? 1 : 2, fingers, at, 0, 0, 1, 1, 0, 0, 0, 0));
        }
    }

    private static List<View> voiceBubbles(ChatActivity chat) {
        ListView list = chat.findViewById(R.id.chat_list);
        List<View> bubbles = new ArrayList<>();
        // Each row view comes fresh from the adapter. It is not attached to the list, but clicking
        // it still reaches the bubble's handlers.
        for (int i = 0; i < list.getAdapter().getCount(); i++) collect(list.getAdapter().getView(i, null, list), VoiceBubble.class, bubbles);
        return bubbles;
    }

    private static void collect(View view, Class<?> kind, List<View> found) {
        // Depth-first search: the view itself is checked first, then each child in order.
        if (kind.isInstance(view)) found.add(view);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), kind, found);
        }
    }

    /** Touches the chat screen at the middle of the view (plus dy pixels), as a finger would. */
    private static void press(ChatActivity chat, View view, int action, int dy) {
        int[] at = new int[2];
        view.getLocationInWindow(at);
        // Coordinates are window positions of the view's centre, shifted by dy, and are sent
        // through the activity so it handles the touch as a real one.
        chat.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, at[0] + view.getWidth() / 2f,
            at[1] + view.getHeight() / 2f + dy, 0));
        // Pending main-looper work runs before returning, so the UI reflects the touch.
        idle();
    }

    /** The peak sample of a voice file (TBTCPVoicePackets of Opus frames), decoded as the players do. */
    private static int loudness(byte[] file) {
        OpusCodec codec = new OpusCodec();
        // The decoder is opened for 16 kHz mono with 60 ms frames, so every frame decodes to 960
        // samples.
        codec.openCodec(16000, 1, 11000, 60f, 5000, false, true, true);
        int peak = 0;
        // The loop runs while a full 17-byte header remains. Each step skips the header plus its
        // payload.
        for (int at = 0; at + 17 <= file.length; ) {
            TBTCPVoicePacket packet = TBTCPVoicePacket.createFromBytes(Arrays.copyOfRange(file, at, at + 17));
            // The output buffer is sized from the packet's span.
            short[] pcm = new short[(int) packet.getSpan()];
            byte[] data = Arrays.copyOfRange(file, at + 17, at + 17 + (int) packet.getPayloadSize());
            int samples = codec.decode(pcm, pcm.length, data, data.length, false);
            assertEquals(960, samples);
            for (short sample : pcm) peak = Math.max(peak, Math.abs(sample));
            at += 17 + data.length;
        }
        return peak;
    }

    private static HoldToTalkButton talkButton(ChatActivity chat) {
        ViewGroup bar = chat.findViewById(R.id.theme_viewflipperbottom);
        for (int i = 0; i < bar.getChildCount(); i++) {
            if (bar.getChildAt(i) instanceof HoldToTalkButton) return (HoldToTalkButton) bar.getChildAt(i);
        }
        // Only direct children of the bottom bar are searched. Having no talk button fails the
        // test right away.
        throw new AssertionError("no talk button");
    }

    private static TextView find(View view, String text) {
        // Only shown text views whose text matches exactly count. The first match in depth-first
        // order is returned.
        if (view instanceof TextView && view.isShown() && text.equals(((TextView) view).getText().toString())) return (TextView) view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                TextView found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }
}
