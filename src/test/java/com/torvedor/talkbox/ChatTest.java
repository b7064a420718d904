package com.torvedor.talkbox;

import static com.torvedor.talkbox.ApiEndpoint.idle;
import static com.torvedor.talkbox.ApiEndpoint.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.text.Spannable;
import android.text.style.ImageSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.allara.teamwork.base.connection.message.TBDataMessage;
import com.allara.teamwork.base.connection.message.TBMessageProtocol;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;
import java.util.Date;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import unnamed.ChatConversation;
import unnamed.ChatMessage;
import unnamed.ChatSession;
import unnamed.EmoticonStore;
import unnamed.Preferences;
import unnamed.Session;

/** The chat screen and the photo screen, against a local HTTP endpoint answering the API's operations. */
@RunWith(RobolectricTestRunner.class)
@Config(application = LoginAlertsTest.BoundApplication.class)
public class ChatTest {

    private static final String[] HISTORY_COLUMNS = {"sender_id", "receiver_id", "msg_id", "data_type", "msg_time",
        "read", "target_received", "latitude", "longitude", "msg_length", "meta_data", "storage_type", "temp_file",
        "msg_status", "_id"};

    /** The friends the server answers getFriends with. */
    private static final String CONTACTS = "[{\"id\":11,\"name\":\"Carl\"},{\"id\":7,\"name\":\"Ann\"}]";

    @Rule
    public final ApiEndpoint api = new ApiEndpoint();

    @Test
    public void sentTextIsListedAndKeptInTheHistoryTheMigrationReads() throws Exception {
        Session session = api.linkAccount(CONTACTS);
        ChatActivity chat = openChat(7, 1);
        assertEquals("Ann", ((TextView) chat.findViewById(R.id.header)).getText().toString());
        ListView list = chat.findViewById(R.id.chat_list);
        int rows = list.getAdapter().getCount();

        ((EditText) chat.findViewById(R.id.text_field)).setText("hi there");
        chat.findViewById(R.id.send_text_button).performClick();
        idle();

        assertTrue(rows < list.getAdapter().getCount());
        assertTrue(shows(list, "hi there"));
        Cursor row = session.getDatabase().rawQuery("SELECT * FROM msgs_history_P7", null);
        assertEquals(Arrays.asList(HISTORY_COLUMNS), Arrays.asList(row.getColumnNames()));
        assertTrue(row.moveToFirst());
        assertEquals(42, row.getInt(0));
        assertEquals(7, row.getInt(1));
        assertEquals(2, row.getInt(3));
        assertEquals("hi there", row.getString(10));
        // With no live connection the text fails at once (msg_status 0), ready to be sent again.
        assertEquals(0, row.getInt(13));
        row.close();
    }

    @Test
    public void aTextArrivingOnTheConnectionShowsInTheOpenChat() throws Exception {
        Session session = api.linkAccount(CONTACTS);
        ChatActivity chat = openChat(7, 1);
        ListView list = chat.findViewById(R.id.chat_list);
        int rows = list.getAdapter().getCount();

        byte[] meta = "{\"kind\":\"text\"}".getBytes("UTF-8");
        byte[] text = "hello from Ann".getBytes("UTF-8");
        TBDataMessage message = new TBDataMessage();
        message.setSenderId(7);
        message.setReceiverId(42);
        message.setReceiverType(TBMessageProtocol.ReceiverType.INDIVIDUAL);
        message.setDataType(TBMessageProtocol.DataType.DISCRETE_ASYNC);
        message.setId(BigInteger.valueOf(500));
        message.setMsgChunkNum(1);
        message.setCreateDate(new Date());
        message.setMsgData(ByteBuffer.allocate(4 + meta.length + text.length).order(ByteOrder.LITTLE_ENDIAN)
            .putInt(meta.length).put(meta).put(text).array());
        session.getConnectionManager().onMessageReceived(message);
        idle();

        assertEquals(rows + 1, list.getAdapter().getCount());
        assertTrue(shows(list, "hello from Ann"));
    }

    @Test
    public void holdingTheTalkButtonRecordsAVoiceMessage() throws Exception {
        Session session = api.linkAccount(CONTACTS);
        View talk = talkButton(openChat(7, 0));
        talk.dispatchTouchEvent(android.view.MotionEvent.obtain(0, 0, android.view.MotionEvent.ACTION_DOWN, 5, 5, 0));
        Thread.sleep(1500);
        talk.dispatchTouchEvent(android.view.MotionEvent.obtain(0, 1500, android.view.MotionEvent.ACTION_UP, 5, 5, 0));
        waitFor(() -> count(session, "msgs_history_P7") == 1);

        Cursor row = session.getDatabase().rawQuery("SELECT data_type, msg_length, temp_file FROM msgs_history_P7", null);
        assertTrue(row.moveToFirst());
        assertEquals(0, row.getInt(0));
        assertTrue(row.getFloat(1) >= 1);
        assertTrue(row.getString(2), new File(row.getString(2)).length() > 0);
        row.close();
    }

    @Test
    public void aRecordingReleasedAtOnceIsNotSentAndBlankTextCannotBe() throws Exception {
        Session session = api.linkAccount(CONTACTS);
        ChatActivity chat = openChat(7, 1);
        EditText field = chat.findViewById(R.id.text_field);
        field.setText("   ");
        assertTrue(!chat.findViewById(R.id.send_text_button).isEnabled());
        field.setText(" x ");
        assertTrue(chat.findViewById(R.id.send_text_button).isEnabled());

        View talk = talkButton(openChat(7, 0));
        talk.dispatchTouchEvent(android.view.MotionEvent.obtain(0, 0, android.view.MotionEvent.ACTION_DOWN, 5, 5, 0));
        talk.dispatchTouchEvent(android.view.MotionEvent.obtain(0, 10, android.view.MotionEvent.ACTION_UP, 5, 5, 0));
        waitFor(talk::isEnabled);
        assertEquals(0, count(session, "msgs_history_P7"));
    }

    private static View talkButton(ChatActivity chat) {
        ViewGroup bar = chat.findViewById(R.id.theme_viewflipperbottom);
        for (int i = 0; i < bar.getChildCount(); i++) {
            if (bar.getChildAt(i) instanceof com.torvedor.talkbox.view.HoldToTalkButton) return bar.getChildAt(i);
        }
        throw new AssertionError("no talk button");
    }

    @Test
    public void aGroupChatShowsItsMembersComingAndGoing() throws Exception {
        Session session = api.linkAccount(CONTACTS);
        unnamed.ChatGroup group = new unnamed.ChatGroup(session, 900, "Team");
        group.getMembers().add(session.getContactManager().getContact(7));
        group.getMembers().add(new unnamed.Contact(42, "me", null, "me", null, 0, false, true));
        session.getGroupManager().putGroup(group);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ChatActivity.class);
        intent.putExtra(ChatActivity.EXTRA_TALKBOX_ID, 900);
        intent.putExtra(ChatActivity.EXTRA_IS_GROUP, true);
        ChatActivity chat = Robolectric.buildActivity(ChatActivity.class, intent).setup().get();
        idle();
        assertEquals("Team(2)", ((TextView) chat.findViewById(R.id.header)).getText().toString());

        group.memberAdded(session.getContactManager().getContact(11));
        idle();
        group.memberRemoved(session.getContactManager().getContact(7));
        idle();
        ListView list = chat.findViewById(R.id.chat_list);
        assertTrue(shows(list, chat.getString(R.string.Group_Joined_Group_fi, "Carl")));
        assertTrue(shows(list, chat.getString(R.string.Group_Left_Group_fi, "Ann")));
        assertEquals("Team(2)", ((TextView) chat.findViewById(R.id.header)).getText().toString());
    }

    @Test
    public void theTutorialChatShowsItsHintOnceUntilTouched() throws Exception {
        api.answers.put("getFriends", "{\"success\":true,\"contacts\":[{\"id\":1,\"name\":\"Tutor\"}]}");
        Preferences.setTutorialPending(true);
        Session session = api.linkAccount(CONTACTS);
        ChatActivity chat = openChat(1, 0);
        View root = chat.getWindow().getDecorView();
        assertNotNull(find(root, chat.getString(R.string.Tutorial_02)));
        assertTrue(!Preferences.isTutorialPending());

        chat.dispatchTouchEvent(android.view.MotionEvent.obtain(0, 0, android.view.MotionEvent.ACTION_DOWN, 5, 5, 0));
        assertEquals(null, find(root, chat.getString(R.string.Tutorial_02)));
    }

    @Test
    public void anUnsentTextIsKeptAsTheChatsDraft() throws Exception {
        api.linkAccount(CONTACTS);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ChatActivity.class);
        intent.putExtra(ChatActivity.EXTRA_TALKBOX_ID, 7);
        intent.putExtra(ChatActivity.DEFAUTL_MODE_EXTRA, 1);
        org.robolectric.android.controller.ActivityController<ChatActivity> first =
            Robolectric.buildActivity(ChatActivity.class, intent).setup();
        ((EditText) first.get().findViewById(R.id.text_field)).setText("  half written ");
        first.pause().stop().destroy();

        ChatActivity again = openChat(7, 1);
        assertEquals("half written", ((EditText) again.findViewById(R.id.text_field)).getText().toString());
    }

    @Test
    public void tappingAReceivedVoiceMessagePlaysItAndMarksItRead() throws Exception {
        Session session = api.linkAccount(CONTACTS);
        ChatSession chat = session.getChatManager().getChatSession(7, false);
        ChatMessage voice = new ChatMessage(chat, 7, 42, 9L, ChatConversation.ContentType.VOICE, new Date(), null, 1,
            ChatConversation.MessageType.NORMAL);
        File file = new File(unnamed.AudioUrlResolver.resolve(session, voice));
        file.getParentFile().mkdirs();
        com.torvedor.talkbox.audio.codecs.OpusCodec codec = new com.torvedor.talkbox.audio.codecs.OpusCodec();
        codec.openCodec(16000, 1, 11000, 60f, 5000, false, true, true);
        FileOutputStream out = new FileOutputStream(file);
        byte[] encoded = codec.newEncodedFrameBuffer();
        for (int frame = 1; frame <= 16; frame++) {
            int size = codec.encode(encoded, encoded.length, codec.newPcmFrameBuffer(), 0, codec.getFrameSize());
            tb.audio.packet.TBTCPVoicePacket packet = new tb.audio.packet.TBTCPVoicePacket();
            packet.setSequence(frame);
            packet.setSpan(codec.getFrameSize());
            packet.setPayloadSize(size);
            packet.setData(Arrays.copyOf(encoded, size));
            out.write(packet.toBytes());
        }
        out.close();
        chat.addMessage(voice);

        ListView list = openChat(7, 0).findViewById(R.id.chat_list);
        View bubble = null;
        for (int i = 0; i < list.getAdapter().getCount() && bubble == null; i++) {
            bubble = findVoiceBubble(list.getAdapter().getView(i, null, list));
        }
        assertNotNull("no voice bubble", bubble);
        bubble.performClick();
        idle();

        Cursor row = session.getDatabase().rawQuery("SELECT read FROM msgs_history_P7", null);
        assertTrue(row.moveToFirst());
        assertEquals(1, row.getInt(0));
        row.close();
    }

    private static View findVoiceBubble(View view) {
        if (view instanceof com.torvedor.talkbox.view.VoiceBubble) return view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = findVoiceBubble(((ViewGroup) view).getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }

    @Test
    public void pullingTheListDownAtItsTopLoadsOlderMessages() throws Exception {
        Session session = api.linkAccount(CONTACTS);
        ChatSession chat = session.getChatManager().getChatSession(7, false);
        for (int i = 1; i <= 25; i++) {
            chat.addMessage(new ChatMessage(chat, 7, 42, (long) i, ChatConversation.ContentType.TEXT, new Date(), "m" + i, 0,
                ChatConversation.MessageType.NORMAL));
        }
        ListView list = openChat(7, 0).findViewById(R.id.chat_list);
        assertTrue(shows(list, "m25"));
        assertTrue(!shows(list, "m5"));

        list.setSelection(0);
        list.layout(0, 0, 480, 800);
        float pull = 200 * RuntimeEnvironment.getApplication().getResources().getDisplayMetrics().density;
        list.onTouchEvent(android.view.MotionEvent.obtain(0, 0, android.view.MotionEvent.ACTION_DOWN, 10, 10, 0));
        list.onTouchEvent(android.view.MotionEvent.obtain(0, 50, android.view.MotionEvent.ACTION_MOVE, 10, 10 + pull, 0));
        list.onTouchEvent(android.view.MotionEvent.obtain(0, 100, android.view.MotionEvent.ACTION_UP, 10, 10 + pull, 0));
        waitFor(() -> shows(list, "m5"));
        assertTrue(shows(list, "m1"));
    }

    @Test
    public void theHistoryShowsWithADateRowPerDay() throws Exception {
        Session session = api.linkAccount(CONTACTS);
        ChatSession chat = session.getChatManager().getChatSession(7, false);
        chat.addMessage(new ChatMessage(chat, 7, 42, 1L, ChatConversation.ContentType.TEXT,
            new Date(System.currentTimeMillis() - 3 * 86400000L), "older one", 0, ChatConversation.MessageType.NORMAL));
        chat.addMessage(new ChatMessage(chat, 7, 42, 2L, ChatConversation.ContentType.TEXT, new Date(), "newer one", 0,
            ChatConversation.MessageType.NORMAL));

        ListView list = openChat(7, 0).findViewById(R.id.chat_list);
        assertEquals(4, list.getAdapter().getCount());
        assertTrue(shows(list, "older one"));
        assertTrue(shows(list, "newer one"));
    }

    @Test
    public void aMessagesMenuCopiesItsTextAndDeletesIt() throws Exception {
        Session session = api.linkAccount(CONTACTS);
        ChatSession chat = session.getChatManager().getChatSession(7, false);
        chat.addMessage(new ChatMessage(chat, 7, 42, 3L, ChatConversation.ContentType.TEXT, new Date(), "drop me", 0,
            ChatConversation.MessageType.NORMAL));
        ChatActivity screen = openChat(7, 0);
        ListView list = screen.findViewById(R.id.chat_list);
        View bubble = null;
        for (int i = 0; i < list.getAdapter().getCount() && bubble == null; i++) {
            TextView text = find(list.getAdapter().getView(i, null, list), "drop me");
            if (text != null) bubble = (View) text.getParent();
        }
        assertNotNull(bubble);

        bubble.performLongClick();
        screen.onContextItemSelected(new org.robolectric.fakes.RoboMenuItem(16));
        assertEquals("drop me", screen.getAllaRa().getClipboard().getText().toString());
        screen.onContextItemSelected(new org.robolectric.fakes.RoboMenuItem(18));
        idle();

        assertTrue(!shows(list, "drop me"));
        assertEquals(0, count(session, "msgs_history_P7"));
    }

    @Test
    public void messagesTickedInSelectModeAreDeleted() throws Exception {
        Session session = api.linkAccount(CONTACTS);
        ChatSession chat = session.getChatManager().getChatSession(7, false);
        for (String text : new String[] {"keep me", "tick me"}) {
            chat.addMessage(new ChatMessage(chat, 7, 42, null, ChatConversation.ContentType.TEXT, new Date(), text, 0,
                ChatConversation.MessageType.NORMAL));
        }
        ChatActivity screen = openChat(7, 0);
        ListView list = screen.findViewById(R.id.chat_list);
        list.getOnItemLongClickListener().onItemLongClick(list, list.getAdapter().getView(0, null, list), 0, 0);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            if (holds(row, "tick me")) firstButton(row).performClick();
        }
        screen.findViewById(R.id.btn_delete_msg).performClick();
        waitFor(() -> count(session, "msgs_history_P7") == 1);

        assertTrue(!shows(list, "tick me"));
        assertTrue(shows(list, "keep me"));
    }

    private static android.widget.Button firstButton(View view) {
        if (view instanceof android.widget.Button) return (android.widget.Button) view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                android.widget.Button found = firstButton(((ViewGroup) view).getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }

    @Test
    public void aForwardedMessageGoesToThePickedContactsChat() throws Exception {
        Session session = api.linkAccount(CONTACTS);
        ChatSession chat = session.getChatManager().getChatSession(7, false);
        chat.addMessage(new ChatMessage(chat, 7, 42, 77L, ChatConversation.ContentType.TEXT, new Date(), "pass it on", 0,
            ChatConversation.MessageType.NORMAL));
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ForwardMessageActivity.class);
        intent.putExtra("TBID", 7);
        intent.putExtra("ISGROUP", false);
        intent.putExtra("MSGID", 77L);
        ForwardMessageActivity forward = Robolectric.buildActivity(ForwardMessageActivity.class, intent).setup().get();
        idle();

        ListView contacts = forward.findViewById(R.id.single_contacts_list);
        int carl = -1;
        for (int i = 0; i < contacts.getAdapter().getCount(); i++) {
            Object item = contacts.getAdapter().getItem(i);
            if (item instanceof Cursor && "Carl".equals(((Cursor) item).getString(1))) carl = i;
        }
        assertTrue("Carl is not listed", carl >= 0);
        contacts.performItemClick(contacts.getAdapter().getView(carl, null, contacts), carl, 11);
        forward.findViewById(R.id.theme_confirmbutton).performClick();
        waitFor(() -> count(session, "msgs_history_P11") == 1);

        Cursor row = session.getDatabase().rawQuery("SELECT sender_id, receiver_id, data_type, meta_data FROM msgs_history_P11", null);
        assertTrue(row.moveToFirst());
        assertEquals(42, row.getInt(0));
        assertEquals(11, row.getInt(1));
        assertEquals(2, row.getInt(2));
        assertEquals("pass it on", row.getString(3));
        row.close();
    }

    @Test
    public void theTypingHintFollowsTheContactsTypingNotices() throws Exception {
        Session session = api.linkAccount(CONTACTS);
        ChatActivity chat = openChat(7, 1);
        TextView hint = chat.findViewById(R.id.typing_hint);

        session.getConnectionManager().onMessageReceived(typing(true));
        idle();
        assertEquals(View.VISIBLE, hint.getVisibility());
        assertEquals(chat.getString(R.string.Misc_Someone_Is_Typing_fi, "Ann"), hint.getText().toString());

        session.getConnectionManager().onMessageReceived(typing(false));
        idle();
        assertEquals(View.GONE, hint.getVisibility());
    }

    private static TBDataMessage typing(boolean on) {
        TBDataMessage message = new TBDataMessage();
        message.setSenderId(7);
        message.setReceiverId(42);
        message.setDataType(TBMessageProtocol.DataType.SYSTEM_MESSAGE);
        message.setId(BigInteger.ZERO);
        message.setCreateDate(new Date());
        message.setMsgData(("{\"kind\":\"typing\",\"on\":" + on + "}").getBytes());
        return message;
    }

    @Test
    public void emoticonCodesBecomePicturesAndUnknownOnesAPlaceholder() {
        EmoticonStore store = new EmoticonStore();
        String code = store.getEmoticonSets().get(EmoticonStore.DEFAULT_KEY).getEmoticon(1).getCode();
        Spannable text = ChatActivity.buildEmojiSpansWithStatus(RuntimeEnvironment.getApplication(),
            "a" + code + "b[#enoset:0:x#]", store.getEmoticonSets());

        ImageSpan[] spans = text.getSpans(0, text.length(), ImageSpan.class);
        assertEquals(2, spans.length);
        assertEquals("installed", spans[0].getSource());
        assertEquals(1, text.getSpanStart(spans[0]));
        assertEquals("uninstall", spans[1].getSource());
        assertEquals("[#enoset:0:x#]", text.subSequence(text.getSpanStart(spans[1]), text.getSpanEnd(spans[1])).toString());
    }

    @Test
    public void aPhotoIsUploadedAndKeptAsAnImageMessage() throws Exception {
        api.answers.put("uploadImage", "{\"success\":true,\"url\":\"http://127.0.0.1/files/p1.jpg\"}");
        Session session = api.linkAccount(CONTACTS);
        File photo = new File(RuntimeEnvironment.getApplication().getCacheDir(), "photo.jpg");
        FileOutputStream out = new FileOutputStream(photo);
        Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        out.close();

        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.fromFile(photo), RuntimeEnvironment.getApplication(),
            ImageSendActivity.class);
        intent.putExtra("TBID", 7);
        intent.putExtra("ISGROUP", false);
        ImageSendActivity screen = Robolectric.buildActivity(ImageSendActivity.class, intent).setup().get();
        idle();
        screen.findViewById(R.id.send_button).performClick();
        waitFor(screen::isFinishing);

        assertTrue(api.sent("uploadImage").contains("token=tok"));
        Cursor row = session.getDatabase().rawQuery("SELECT data_type, meta_data, temp_file FROM msgs_history_P7", null);
        assertTrue(row.moveToFirst());
        assertEquals(1, row.getInt(0));
        assertTrue(row.getString(1), row.getString(1).startsWith("http://127.0.0.1/files/p1.jpg;"));
        assertTrue(new File(row.getString(2)).exists());
        row.close();
    }

    @Test
    public void aReceivedImageIsDownloadedShownAndKept() throws Exception {
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
        api.server.createContext("/files/", exchange -> {
            exchange.sendResponseHeaders(200, jpeg.size());
            exchange.getResponseBody().write(jpeg.toByteArray());
            exchange.close();
        });
        Session session = api.linkAccount(CONTACTS);
        ChatSession chat = session.getChatManager().getChatSession(7, false);
        ChatMessage image = new ChatMessage(chat, 7, 42, 5L, ChatConversation.ContentType.IMAGE, new Date(), null, 0,
            ChatConversation.MessageType.NORMAL);
        String url = "http://127.0.0.1:" + api.server.getAddress().getPort() + "/files/p.jpg";
        image.setMetaData(url + ";" + url + ";1");
        chat.addMessage(image);

        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ImagePreviewActivity.class);
        intent.putExtra("TBID", 7);
        intent.putExtra("ISGROUP", false);
        intent.putExtra("MSGID", 5L);
        ImagePreviewActivity preview = Robolectric.buildActivity(ImagePreviewActivity.class, intent).setup().get();
        File kept = new File(unnamed.AudioUrlResolver.getSavePath(session, chat, image));
        com.torvedor.talkbox.image.ImageViewTouch view = preview.findViewById(R.id.imageView);
        waitFor(() -> view.getDisplayBitmap().getBitmap() != null);
        assertTrue(kept.length() > 0);
    }


    /** Opens the chat with a contact as the home screen does; mode 1 starts on the text bar. */
    private ChatActivity openChat(int id, int mode) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ChatActivity.class);
        intent.putExtra(ChatActivity.EXTRA_TALKBOX_ID, id);
        intent.putExtra(ChatActivity.EXTRA_IS_GROUP, false);
        intent.putExtra(ChatActivity.DEFAUTL_MODE_EXTRA, mode);
        ChatActivity chat = Robolectric.buildActivity(ChatActivity.class, intent).setup().get();
        idle();
        assertTrue("the chat closed", !chat.isFinishing());
        return chat;
    }

    private static int count(Session session, String table) {
        try (Cursor c = session.getDatabase().rawQuery("SELECT COUNT(*) FROM " + table, null)) {
            return c.moveToFirst() ? c.getInt(0) : 0;
        } catch (RuntimeException e) {
            return 0;
        }
    }

    /** Whether a row of the list holds a text view with this text. */
    private static boolean shows(ListView list, String text) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (holds(list.getAdapter().getView(i, null, list), text)) return true;
        }
        return false;
    }

    private static boolean holds(View view, String text) {
        return find(view, text) != null;
    }

    private static TextView find(View view, String text) {
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) return (TextView) view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                TextView found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }



}
