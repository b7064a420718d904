/*
 * Drives the chat screens of a two-account device under Robolectric against the in-process server
 * rule, clicking views and checking what each side shows and stores. Before each test, alice is
 * logged in as the current account and bob as a second session, and the test waits until both are
 * connected and alice knows bob's contact. Tests reach rows through recursive view searches and
 * check results in three places: views, the sessions' message lists, and each account's SQLite
 * tables named msgs_history_P plus a peer id or msgs_history_GP plus a group id. Effects that
 * arrive asynchronously are awaited with waitFor. Chats are opened through a helper that switches
 * the current account to the chosen session only while the screen is set up.
 */
package com.torvedor.talkbox;

import static com.torvedor.talkbox.ServerRule.idle;
import static com.torvedor.talkbox.ServerRule.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.location.Location;
import android.location.LocationManager;
import android.os.Vibrator;
import android.text.Spannable;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Date;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import unnamed.ApiResult;
import unnamed.ChatConversation;
import unnamed.ChatMessage;
import unnamed.ChatSession;
import unnamed.EmoticonStore;
import unnamed.PasswordCredentials;
import unnamed.Preferences;
import unnamed.Session;

/**
 * The chat screens between two accounts on the server replacement: alice logs in through the app's
 * login screen; bob, on the same device, through the app's connect service (its second session).
 */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class ChatTest {

    /**
     * Expected column order of a one-to-one history table. The sent-text test compares this with
     * the query's column names first, so that its reads by index (0 sender, 3 data type, 5 read, 6
     * received, 10 meta data) point at the intended columns.
     */
    private static final String[] HISTORY_COLUMNS = {"sender_id", "receiver_id", "msg_id", "data_type", "msg_time",
        "read", "target_received", "latitude", "longitude", "msg_length", "meta_data", "storage_type", "temp_file",
        "msg_status", "_id"};

    /**
     * Supplies the server accounts, the login helper and friend links; each test gets its own
     * instance through the rule.
     */
    @Rule
    public final ServerRule server = new ServerRule();

    /**
     * Home screen reached by alice's login; the recent-list test clicks in it and reads the chat
     * it starts.
     */
    private android.app.Activity home;
    private TalkBoxApplication app;
    /**
     * The application's current account, which is the account the app's screens run under unless
     * chatScreen switches it.
     */
    private Session alice;
    /**
     * Second session, held by the connect service and not the current account; its screens open
     * only through openChat.
     */
    private Session bob;

    /**
     * Runs before each test and fixes its starting state: three friends, alice current, bob's
     * contacts synced.
     */
    @Before
    public void twoFriendsLoggedIn() throws Exception {
        // The three users are made friends in one call, so carol is a contact of both alice and
        // bob, as the forward and group tests need.
        server.befriend(server.addUser(1001, "alice", "secret"), server.addUser(1002, "bob", "secret"), server.addUser(1003, "carol", "secret"));
        home = server.login("alice", "secret");
        app = (TalkBoxApplication) home.getApplication();
        alice = app.getCurrentAccount();
        // bob logs in without a login screen, so home and the current account stay alice's.
        app.getConnectService().login(new PasswordCredentials("bob", "secret"));
        bob = app.getConnectService().getSession(1002);
        // A failed sync fails setup here instead of leaving bob without contacts later on.
        assertTrue(bob.getContactManager().sync());
        // Without this wait, a test could send before either connection is up or before alice can
        // resolve id 1002 to a contact.
        waitFor(() -> alice.getConnectionManager().isConnected() && bob.getConnectionManager().isConnected()
            && alice.getContactManager().getContact(1002) != null);
    }

    /**
     * Checks three entry points to the same chat: a recent-list row, a contact's talk bar, and a
     * launch intent naming the chat class.
     */
    @Test
    public void aChatOpensFromTheRecentListTheContactsScreenAndAShortcut() throws Exception {
        // bob sends to alice, which gives alice's recent list a row for bob.
        bob.getChatManager().getChatSession(1001, false).sendTextMessage("hello alice", null, false);
        ListView recent = home.findViewById(R.id.recentListView);
        waitFor(() -> recent.getAdapter().getCount() > 0);
        // The click on row 0 makes home start the chat, and started() picks up that intent.
        recent.performItemClick(recent.getAdapter().getView(0, null, recent), 0, 0);
        ListView list = started(home).findViewById(R.id.chat_list);
        // Newest last, under its date row.
        assertNotNull(find(list.getAdapter().getView(list.getAdapter().getCount() - 1, null, list), "hello alice"));
        // At least two rows: the message plus the date row above it.
        assertTrue(list.getAdapter().getCount() >= 2);

        // The contact screen takes the id under its own extra key, not the chat's.
        Intent intent = new Intent(app, ContactDetailActivity.class).putExtra(ContactDetailActivity.EXTRA_TBID, 1002);
        ContactDetailActivity detail = Robolectric.buildActivity(ContactDetailActivity.class, intent).setup().get();
        detail.findViewById(R.id.talk_bar_text).performClick();
        // The talk bar click starts a chat for 1002, whose list must show bob's message again.
        assertTrue(shows(started(detail).findViewById(R.id.chat_list), "hello alice"));

        // A home-screen shortcut or the message notification.
        Intent shortcut = new Intent(app, HomeActivity.class).putExtra("NOTIFICATION_CLASS", ChatActivity.class.getName())
            .putExtra("TBID", 1002);
        // HomeActivity reads NOTIFICATION_CLASS and TBID at setup; with the chat class named, it
        // starts the chat for 1002.
        HomeActivity viaShortcut = Robolectric.buildActivity(HomeActivity.class, shortcut).setup().get();
        assertTrue(shows(started(viaShortcut).findViewById(R.id.chat_list), "hello alice"));
        // Another screen named there is not opened.
        shortcut.putExtra("NOTIFICATION_CLASS", SettingsActivity.class.getName());
        HomeActivity named = Robolectric.buildActivity(HomeActivity.class, shortcut).setup().get();
        // null here means home started nothing for a class other than the chat.
        assertNull(shadowOf(named).getNextStartedActivity());
    }

    /**
     * Checks that history is loaded in pages and that a downward pull at the list's top loads the
     * rest.
     */
    @Test
    public void pullingTheListDownAtItsTopLoadsOlderMessages() throws Exception {
        ChatSession chat = alice.getChatManager().getChatSession(1002, false);
        // Messages 1 to 25 come from bob, with msg ids 1 to 25 and texts m1 to m25.
        for (int i = 1; i <= 25; i++) {
            chat.addMessage(new ChatMessage(chat, 1002, 1001, (long) i, ChatConversation.ContentType.TEXT, new Date(), "m" + i, 0,
                ChatConversation.MessageType.NORMAL));
        }
        ListView list = openChat(alice, 1002, false, 0).findViewById(R.id.chat_list);
        assertTrue(shows(list, "m25"));
        // m25 is shown and m5 is not, so opening the chat loads only the newer part of the 25.
        assertTrue(!shows(list, "m5"));

        // The pull counts only with the list scrolled to its top and laid out at a real size.
        list.setSelection(0);
        list.layout(0, 0, 480, 800);
        // 200 dp in pixels; at density 1.0 that is 200 px, at 2.0 it is 400 px.
        float pull = 200 * RuntimeEnvironment.getApplication().getResources().getDisplayMetrics().density;
        // Down, move and up at the same x are one vertical drag of pull pixels, sent straight to
        // the list.
        list.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
        list.onTouchEvent(MotionEvent.obtain(0, 50, MotionEvent.ACTION_MOVE, 10, 10 + pull, 0));
        list.onTouchEvent(MotionEvent.obtain(0, 100, MotionEvent.ACTION_UP, 10, 10 + pull, 0));
        waitFor(() -> shows(list, "m5"));
        // After m5 appears, m1 is shown as well, so the load went back to the first message.
        assertTrue(shows(list, "m1"));
    }

    /**
     * Checks that messages on different days each get a date row before them.
     */
    @Test
    public void theHistoryShowsWithADateRowPerDay() throws Exception {
        ChatSession chat = alice.getChatManager().getChatSession(1002, false);
        // 3 * 86400000 ms places the first message three days back, on a different day from the
        // second.
        chat.addMessage(new ChatMessage(chat, 1002, 1001, 1L, ChatConversation.ContentType.TEXT,
            new Date(System.currentTimeMillis() - 3 * 86400000L), "older one", 0, ChatConversation.MessageType.NORMAL));
        chat.addMessage(new ChatMessage(chat, 1002, 1001, 2L, ChatConversation.ContentType.TEXT, new Date(), "newer one", 0,
            ChatConversation.MessageType.NORMAL));

        ListView list = openChat(alice, 1002, false, 0).findViewById(R.id.chat_list);
        // 4 rows: date row 0, "older one" 1, date row 2, "newer one" 3.
        assertEquals(4, list.getAdapter().getCount());
        assertNotNull(find(list.getAdapter().getView(1, null, list), "older one"));
        assertNotNull(find(list.getAdapter().getView(3, null, list), "newer one"));
    }

    /**
     * Follows a text with an emoticon from alice's screen to bob's screen, and alice's stored row
     * to delivered and read.
     */
    @Test
    public void aSentTextReachesTheOtherAccountAndComesBackDeliveredAndRead() throws Exception {
        // Code of emoticon 1 in the default set; the test inserts the same emoticon through the
        // menu grid and expects this code at the end of the text.
        String smile = new EmoticonStore().getEmoticonSets().get(EmoticonStore.DEFAULT_KEY).getEmoticon(1).getCode();
        ChatActivity chat = openChat(alice, 1002, false, 1);
        assertEquals("bob", ((TextView) chat.findViewById(R.id.header)).getText().toString());
        ((EditText) chat.findViewById(R.id.text_field)).setText("hi bob");
        chat.findViewById(R.id.emoticon_button).performClick();
        // Lets the emoticon menu finish building its pager before its grid is searched.
        idle();
        // The first GridView under the pager is the page whose position 1 is clicked next.
        android.widget.GridView emoticons = first(chat.findViewById(R.id.emo_menu_pager), android.widget.GridView.class);
        emoticons.performItemClick(emoticons.getAdapter().getView(1, null, emoticons), 1, 1);
        chat.findViewById(R.id.send_text_button).performClick();
        idle();
        ListView list = chat.findViewById(R.id.chat_list);
        // The typed text and the emoticon code form one string in the list.
        assertTrue(shows(list, "hi bob" + smile));
        // alice's chat with bob was empty before, so item 0 is the message just sent.
        ChatConversation sent = alice.getChatManager().getChatSession(1002, false).getMessages().get(0);
        waitFor(() -> sent.getStatus() == ChatConversation.MessageType.NORMAL && sent.isTargetReceived());
        // Delivered but not yet read, since bob has not opened the chat.
        assertTrue(!sent.isRead());

        // Opening bob's chat is what makes the message read on alice's side.
        ListView other = openChat(bob, 1001, false, 1).findViewById(R.id.chat_list);
        TextView shown = null;
        for (int i = 0; i < other.getAdapter().getCount() && shown == null; i++) {
            // Rows are built fresh each pass and the loop stops at the first match.
            shown = find(other.getAdapter().getView(i, null, other), "hi bob" + smile);
        }
        assertNotNull(shown);
        Spanned text = (Spanned) shown.getText();
        // Exactly one ImageSpan shows that bob's row draws the emoticon code as a picture.
        assertEquals(1, text.getSpans(0, text.length(), ImageSpan.class).length);
        // The read flag is set before the row is written: the row is awaited.
        waitFor(() -> sent.isRead() && count(alice, "msgs_history_P1002 WHERE read = 1") == 1);

        Cursor row = alice.getDatabase().rawQuery("SELECT * FROM msgs_history_P1002", null);
        // A different column order would make the index reads below test the wrong columns.
        assertEquals(Arrays.asList(HISTORY_COLUMNS), Arrays.asList(row.getColumnNames()));
        assertTrue(row.moveToFirst());
        assertEquals(1001, row.getInt(0));
        // data_type of the text message is stored as 2.
        assertEquals(2, row.getInt(3));
        assertEquals(1, row.getInt(5));
        assertEquals(1, row.getInt(6));
        // meta_data holds the full text, emoticon code included.
        assertEquals("hi bob" + smile, row.getString(10));
        row.close();
    }

    /**
     * Checks that the send button is enabled only when the text has a character other than
     * whitespace.
     */
    @Test
    public void blankTextCannotBeSent() throws Exception {
        ChatActivity chat = openChat(alice, 1002, false, 1);
        EditText field = chat.findViewById(R.id.text_field);
        field.setText("   ");
        // Three spaces keep it disabled; " x " enables it.
        assertTrue(!chat.findViewById(R.id.send_text_button).isEnabled());
        field.setText(" x ");
        assertTrue(chat.findViewById(R.id.send_text_button).isEnabled());
    }

    /**
     * Checks span building: codes of installed emoticons get pictures; other codes are kept and
     * marked.
     */
    @Test
    public void emoticonCodesBecomePicturesAndUnknownOnesAPlaceholder() {
        EmoticonStore store = new EmoticonStore();
        String code = store.getEmoticonSets().get(EmoticonStore.DEFAULT_KEY).getEmoticon(1).getCode();
        // In "a" + code + "b[#enoset:0:x#]" the known code starts at index 1, right after "a".
        Spannable text = ChatActivity.buildEmojiSpansWithStatus(RuntimeEnvironment.getApplication(),
            "a" + code + "b[#enoset:0:x#]", store.getEmoticonSets());

        ImageSpan[] spans = text.getSpans(0, text.length(), ImageSpan.class);
        // Two spans, one for each code.
        assertEquals(2, spans.length);
        assertEquals("installed", spans[0].getSource());
        assertEquals(1, text.getSpanStart(spans[0]));
        assertEquals("uninstall", spans[1].getSource());
        // The second span covers exactly the bracketed code, so none of its text is lost.
        assertEquals("[#enoset:0:x#]", text.subSequence(text.getSpanStart(spans[1]), text.getSpanEnd(spans[1])).toString());
        // An index too long for an int is a missing emoticon of a known set.
        text = ChatActivity.buildEmojiSpansWithStatus(RuntimeEnvironment.getApplication(),
            "[#e" + EmoticonStore.DEFAULT_KEY + ":99999999999:x#]", store.getEmoticonSets());
        assertEquals("uninstall", text.getSpans(0, text.length(), ImageSpan.class)[0].getSource());
    }

    /**
     * Checks that a message in TRANSMITTING status draws an AnimationDrawable in its row.
     */
    @Test
    public void aTextInTransmissionShowsTheSendingAnimation() throws Exception {
        ChatSession chat = alice.getChatManager().getChatSession(1002, false);
        // The outgoing message gets a null msg id, as one the server has not yet numbered.
        chat.addMessage(new unnamed.OutgoingMessage(chat, 1001, 1002, null, ChatConversation.ContentType.TEXT, new Date(),
            "on its way", 0, ChatConversation.MessageType.TRANSMITTING));
        ListView list = openChat(alice, 1002, false, 1).findViewById(R.id.chat_list);
        // The last row is the newest, so it holds the message just added.
        View row = list.getAdapter().getView(list.getAdapter().getCount() - 1, null, list);
        // Lets queued work run before the row's backgrounds are read.
        idle();
        assertTrue(animated(row));
    }

    /**
     * Depth-first search for any view in the tree whose background is an AnimationDrawable; a view
     * that is not a ViewGroup has no children, so the loop does not run.
     */
    private static boolean animated(View view) {
        if (view.getBackground() instanceof android.graphics.drawable.AnimationDrawable) return true;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            if (animated(((ViewGroup) view).getChildAt(i))) return true;
        }
        return false;
    }

    /**
     * Checks that a text sent while disconnected is marked ERROR, and that tapping its bubble
     * after reconnecting sends it to bob.
     */
    @Test
    public void aTextThatFailedOfflineIsSentAgainWhenItsBubbleIsTapped() throws Exception {
        ChatActivity chat = openChat(alice, 1002, false, 1);
        // The connection reports it dropped.
        alice.getConnectionManager().onStateChanged(alice.getConnectionManager().getConnection(),
            com.allara.teamwork.base.connection.TBConnection.ConnectionState.DISCONNECTED, null);
        ((EditText) chat.findViewById(R.id.text_field)).setText("try again");
        chat.findViewById(R.id.send_text_button).performClick();
        idle();
        ChatConversation sent = alice.getChatManager().getChatSession(1002, false).getMessages().get(0);
        // The failed send stays in the session with ERROR status, not removed.
        assertEquals(ChatConversation.MessageType.ERROR, sent.getStatus());

        // The tap would fail again if made before the connection is back, hence the wait.
        alice.reconnect();
        waitFor(alice.getConnectionManager()::isConnected);
        ListView list = chat.findViewById(R.id.chat_list);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            TextView text = find(list.getAdapter().getView(i, null, list), "try again");
            // The bubble is the text view's parent; each matching row is tapped.
            if (text != null) ((View) text.getParent()).performClick();
        }
        // bob's table gets exactly one row, so the resend arrives once.
        waitFor(() -> count(bob, "msgs_history_P1001") == 1);
        waitFor(sent::isTargetReceived);
    }

    /**
     * Forwards one message to carol and to a group with bob in it, then checks both copies.
     */
    @Test
    public void aForwardedMessageGoesToThePickedContactAndGroup() throws Exception {
        // createGroup returns the new group id as string data, parsed here.
        int team = Integer.parseInt(alice.getGroupManager().createGroup("Team", new Integer[] {1002}).getData());
        // The group's history starts with "welcome", so after the forward bob's group table should
        // hold 2 rows.
        alice.getChatManager().getChatSession(team, true).sendTextMessage("welcome", null, false);
        ChatSession chat = alice.getChatManager().getChatSession(1002, false);
        // msg id 77 is the key the forward screen gets through MSGID.
        chat.addMessage(new ChatMessage(chat, 1002, 1001, 77L, ChatConversation.ContentType.TEXT, new Date(), "pass it on", 0,
            ChatConversation.MessageType.NORMAL));
        Intent intent = new Intent(app, ForwardMessageActivity.class);
        intent.putExtra("TBID", 1002);
        intent.putExtra("ISGROUP", false);
        intent.putExtra("MSGID", 77L);
        ForwardMessageActivity forward = Robolectric.buildActivity(ForwardMessageActivity.class, intent).setup().get();
        idle();

        ListView contacts = forward.findViewById(R.id.single_contacts_list);
        int carol = -1;
        for (int i = 0; i < contacts.getAdapter().getCount(); i++) {
            Object item = contacts.getAdapter().getItem(i);
            // Rows are cursors; column 1 is compared with carol's name to find her position.
            if (item instanceof Cursor && "carol".equals(((Cursor) item).getString(1))) carol = i;
        }
        assertTrue("carol is not listed", carol >= 0);
        // Item id 1003 is carol's account id.
        contacts.performItemClick(contacts.getAdapter().getView(carol, null, contacts), carol, 1003);
        forward.findViewById(R.id.group_tab).performClick();
        ListView groups = forward.findViewById(R.id.group_list);
        // Team is the only group alice belongs to.
        assertEquals(1, groups.getAdapter().getCount());
        groups.performItemClick(groups.getAdapter().getView(0, null, groups), 0, team);
        forward.findViewById(R.id.theme_confirmbutton).performClick();
        waitFor(() -> count(alice, "msgs_history_P1003") == 1);

        ChatConversation copy = alice.getChatManager().getChatSession(1003, false).getMessages().get(0);
        assertEquals("pass it on", copy.getText());
        // Waits for either final status, then asserts NORMAL, so a failed send fails the assertion
        // instead of timing out.
        waitFor(() -> copy.getStatus() == ChatConversation.MessageType.NORMAL || copy.getStatus() == ChatConversation.MessageType.ERROR);
        assertEquals(ChatConversation.MessageType.NORMAL, copy.getStatus());
        waitFor(() -> count(bob, "msgs_history_GP" + team) == 2);
        // Index 1 because "welcome" is index 0.
        assertEquals("pass it on", bob.getChatManager().getChatSession(team, true).getMessages().get(1).getText());
    }

    /**
     * Checks that forwarding an image leaves the original's file with its bytes.
     */
    @Test
    public void aForwardedPictureLeavesTheOriginalItsFile() throws Exception {
        ChatSession chat = alice.getChatManager().getChatSession(1002, false);
        ChatMessage picture = new ChatMessage(chat, 1002, 1001, 78L, ChatConversation.ContentType.IMAGE, new Date(), null, 0,
            ChatConversation.MessageType.NORMAL);
        File file = new File(app.getFilesDir(), "picture.jpg");
        // Three known bytes that the last assertion compares after the forward.
        Files.write(file.toPath(), new byte[] {1, 2, 3});
        // The picture message points at this file, so the forward works from it.
        picture.setTempFile(file.getPath(), 1);
        chat.addMessage(picture);
        Intent intent = new Intent(app, ForwardMessageActivity.class).putExtra("TBID", 1002).putExtra("ISGROUP", false).putExtra("MSGID", 78L);
        ForwardMessageActivity forward = Robolectric.buildActivity(ForwardMessageActivity.class, intent).setup().get();
        idle();
        ListView contacts = forward.findViewById(R.id.single_contacts_list);
        for (int i = 0; i < contacts.getAdapter().getCount(); i++) {
            Object item = contacts.getAdapter().getItem(i);
            // Only carol's row is clicked, with her id 1003.
            if (item instanceof Cursor && "carol".equals(((Cursor) item).getString(1))) {
                contacts.performItemClick(contacts.getAdapter().getView(i, null, contacts), i, 1003);
            }
        }
        forward.findViewById(R.id.theme_confirmbutton).performClick();
        waitFor(() -> count(alice, "msgs_history_P1003") == 1);

        ChatConversation copy = alice.getChatManager().getChatSession(1003, false).getMessages().get(0);
        waitFor(() -> copy.getStatus() == ChatConversation.MessageType.NORMAL || copy.getStatus() == ChatConversation.MessageType.ERROR);
        assertEquals(ChatConversation.MessageType.NORMAL, copy.getStatus());
        // The original file still holds {1, 2, 3} after the copy was sent.
        assertArrayEquals(new byte[] {1, 2, 3}, Files.readAllBytes(file.toPath()));
    }

    /**
     * Checks a message's context menu: one item leaves its text on the clipboard, another deletes
     * it from the screen and the table.
     */
    @Test
    public void aMessagesMenuCopiesItsTextAndDeletesIt() throws Exception {
        ChatSession chat = alice.getChatManager().getChatSession(1002, false);
        chat.addMessage(new ChatMessage(chat, 1002, 1001, 3L, ChatConversation.ContentType.TEXT, new Date(), "drop me", 0,
            ChatConversation.MessageType.NORMAL));
        ChatActivity screen = openChat(alice, 1002, false, 0);
        ListView list = screen.findViewById(R.id.chat_list);
        View bubble = null;
        for (int i = 0; i < list.getAdapter().getCount() && bubble == null; i++) {
            TextView text = find(list.getAdapter().getView(i, null, list), "drop me");
            // The bubble is the text view's parent, the view that has the context menu.
            if (text != null) bubble = (View) text.getParent();
        }
        assertNotNull(bubble);

        bubble.performLongClick();
        // The menu item is passed straight to the screen; 16 and 18 are the ids this test uses for
        // its two menu actions.
        screen.onContextItemSelected(new RoboMenuItem(16));
        assertEquals("drop me", screen.getAllaRa().getClipboard().getText().toString());
        // Pasted with the caret inside the typed text, it goes in at the caret.
        EditText field = openChat(alice, 1002, false, 1).findViewById(R.id.text_field);
        field.setText("[]");
        // The caret sits between "[" and "]", so the paste gives "[drop me]".
        field.setSelection(1);
        field.onTextContextMenuItem(android.R.id.paste);
        assertEquals("[drop me]", field.getText().toString());
        screen.onContextItemSelected(new RoboMenuItem(18));
        idle();

        assertTrue(!shows(list, "drop me"));
        // count reports 0 also when the query throws, as for a missing table.
        assertEquals(0, count(alice, "msgs_history_P1002"));
    }

    /**
     * Checks select mode: a long click starts it, the ticked row is deleted, the other stays.
     */
    @Test
    public void messagesTickedInSelectModeAreDeleted() throws Exception {
        ChatSession chat = alice.getChatManager().getChatSession(1002, false);
        for (String text : new String[] {"keep me", "tick me"}) {
            // A null msg id; the two messages differ only by text.
            chat.addMessage(new ChatMessage(chat, 1002, 1001, null, ChatConversation.ContentType.TEXT, new Date(), text, 0,
                ChatConversation.MessageType.NORMAL));
        }
        ChatActivity screen = openChat(alice, 1002, false, 0);
        ListView list = screen.findViewById(R.id.chat_list);
        // The long click goes through the list's listener, which puts the screen in select mode.
        list.getOnItemLongClickListener().onItemLongClick(list, list.getAdapter().getView(0, null, list), 0, 0);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            // firstButton finds the row's first Button with a click listener, taken here as the
            // tick box.
            if (find(row, "tick me") != null) firstButton(row).performClick();
        }
        screen.findViewById(R.id.btn_delete_msg).performClick();
        // 2 rows drop to 1 once the ticked message is gone.
        waitFor(() -> count(alice, "msgs_history_P1002") == 1);

        assertTrue(!shows(list, "tick me"));
        assertTrue(shows(list, "keep me"));
    }

    /**
     * Checks geotagging: refused with a toast when no provider is on, then the sent text carries
     * the position and bob's row opens a map.
     */
    @Test
    public void aGeotaggedTextCarriesThePlaceAndItsIconOpensTheMap() throws Exception {
        LocationManager locations = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        // With GPS and network providers both off, the tap shows the toast and leaves the button
        // unselected.
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        shadowOf(locations).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        ChatActivity chat = openChat(alice, 1002, false, 1);
        chat.findViewById(R.id.geotag_button).performClick();
        assertEquals(chat.getString(R.string.Misc_Enable_Location), org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
        assertTrue(!chat.findViewById(R.id.geotag_button).isSelected());

        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(22.25);
        here.setLongitude(114.5);
        // Gives the manager a last GPS position of 22.25, 114.5 for the next tap to use.
        shadowOf(locations).simulateLocation(here);
        chat.findViewById(R.id.geotag_button).performClick();
        ((EditText) chat.findViewById(R.id.text_field)).setText("I am here");
        chat.findViewById(R.id.send_text_button).performClick();
        waitFor(() -> count(bob, "msgs_history_P1001") == 1);
        ChatConversation arrived = bob.getChatManager().getChatSession(1001, false).getMessages().get(0);
        // Float comparison with 0.001 tolerance, as the message stores float coordinates.
        assertEquals(22.25f, arrived.getLatitude(), 0.001f);
        assertEquals(114.5f, arrived.getLongitude(), 0.001f);

        ChatActivity other = openChat(bob, 1001, false, 1);
        ListView list = other.findViewById(R.id.chat_list);
        View icon = null;
        for (int i = 0; i < list.getAdapter().getCount() && icon == null; i++) {
            // The first ImageView with a click listener in any row is taken as the location icon.
            icon = clickable(list.getAdapter().getView(i, null, list), ImageView.class);
        }
        icon.performClick();
        Intent map = shadowOf(other).getNextStartedActivity();
        // Accepts either an explicit map screen or a geo: URI with six-decimal coordinates; the
        // intent is printed if neither matches.
        assertTrue(map.toString(), map.getComponent() != null ? map.getComponent().getClassName().equals(TalkBoxMapViewActivity.class.getName())
            : map.getData().toString().startsWith("geo:22.250000,114.500000"));
    }

    /**
     * Turns alice's chat with bob into group Team by adding carol, then checks what bob sees and
     * what happens when alice leaves.
     */
    @Test
    public void aOneToOneChatBecomesAGroupWhoseMembersSeeWhoJoinsAndLeaves() throws Exception {
        // The controller is kept so the chat can be paused and resumed around the screens it
        // starts.
        ActivityController<ChatActivity> screen = chatScreen(alice, 1002, false, 1);
        ChatActivity chat = screen.get();
        chat.findViewById(R.id.btn_group).performClick();
        // The member dialog is kept; its leave button is used later in the test.
        Dialog members = ShadowDialog.getLatestDialog();
        assertTrue(shows(members.findViewById(R.id.group_list), "bob"));
        members.findViewById(R.id.addfdto_group_button).performClick();
        ShadowActivity.IntentForResult add = shadowOf(chat).getNextStartedActivityForResult();
        // The chat is paused as it would be while the picker covers it.
        screen.pause();
        AddToGroupActivity picker = Robolectric.buildActivity(AddToGroupActivity.class, add.intent).setup().get();
        ListView list = picker.findViewById(R.id.contacts_list);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (find(list.getAdapter().getView(i, null, list), "carol") != null) list.performItemClick(list.getAdapter().getView(i, null, list), i, 1003);
        }
        picker.findViewById(R.id.theme_confirmbutton).performClick();
        ShadowActivity.IntentForResult create = shadowOf(picker).getNextStartedActivityForResult();
        // The picker asks for a group name before the group is made.
        CreateGroupChatActivity naming = Robolectric.buildActivity(CreateGroupChatActivity.class, create.intent).setup().get();
        ((EditText) naming.findViewById(R.id.group_name)).setText("Team");
        naming.findViewById(R.id.btn_create_group).performClick();
        // Finishing marks that creation is done and the result intent is set.
        waitFor(naming::isFinishing);
        // Results are handed back one hop at a time: naming to picker, picker to chat.
        shadowOf(picker).receiveResult(create.intent, android.app.Activity.RESULT_OK, shadowOf(naming).getResultIntent());
        shadowOf(chat).receiveResult(add.intent, android.app.Activity.RESULT_OK, shadowOf(picker).getResultIntent());
        screen.resume();
        idle();
        // The header is the name with the member count: alice, bob and carol make 3.
        assertEquals("Team(3)", ((TextView) chat.findViewById(R.id.header)).getText().toString());
        // The new group id is read from the naming screen's result.
        int team = shadowOf(naming).getResultIntent().getIntExtra("NEW_GROUPID", -1);

        // bob hears of the group, and asks carol, whom he meets there, to be his friend.
        waitFor(() -> bob.getGroupManager().getGroup(team) != null && bob.getGroupManager().getGroup(team).getMemberCount() == 3);
        ChatActivity other = openChat(bob, team, true, 1);
        assertEquals("Team(3)", ((TextView) other.findViewById(R.id.header)).getText().toString());
        other.findViewById(R.id.btn_group).performClick();
        ListView group = ShadowDialog.getLatestDialog().findViewById(R.id.group_list);
        for (int i = 0; i < group.getAdapter().getCount(); i++) {
            View row = group.getAdapter().getView(i, null, group);
            if (find(row, "carol") != null) row.findViewById(R.id.add_friend_button).performClick();
        }
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> {
            // Asks the server for carol's pending friend requests with a fresh token for 1003;
            // exactly one should be there.
            ApiResult requests = unnamed.ApiClient.call("getFriendRequests", "token", server.server.accounts.newToken(1003));
            return requests.getJson().optJSONArray("requests").length() == 1;
        });

        // alice leaves.
        members.findViewById(R.id.leave_chat_button).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ListView rows = other.findViewById(R.id.chat_list);
        // bob's list shows the left-group notice with alice's name filled in.
        waitFor(() -> shows(rows, other.getString(R.string.Group_Left_Group_fi, "alice")));
        assertEquals("Team(2)", ((TextView) other.findViewById(R.id.header)).getText().toString());
        // On the server the group now holds bob and carol only, in this order.
        assertEquals(java.util.List.of(1002, 1003), server.server.accounts.members(team));
        // alice still opens the group chat, now showing the text that she has left.
        assertEquals(View.VISIBLE, openChat(alice, team, true, 1).findViewById(R.id.leave_group_text).getVisibility());
    }

    /**
     * Checks that alice's hint follows bob's typing: shown while he types, hidden after he sends,
     * shown again when he types once more.
     */
    @Test
    public void theTypingHintFollowsTheOtherAccountsTyping() throws Exception {
        ChatActivity chat = openChat(alice, 1002, false, 1);
        TextView hint = chat.findViewById(R.id.typing_hint);
        // bob's screen is not kept; only its text field is.
        EditText field = openChat(bob, 1001, false, 1).findViewById(R.id.text_field);

        field.setText("h");
        waitFor(() -> hint.getVisibility() == View.VISIBLE);
        // The hint text is the typing string with bob's name filled in.
        assertEquals(chat.getString(R.string.Misc_Someone_Is_Typing_fi, "bob"), hint.getText().toString());
        field.setText("hi");
        ((View) field.getParent()).getRootView().findViewById(R.id.send_text_button).performClick();
        waitFor(() -> hint.getVisibility() == View.GONE);
        field.setText("again");
        waitFor(() -> hint.getVisibility() == View.VISIBLE);
    }

    /**
     * Checks drafts: unsent text is kept when the chat closes and restored trimmed, and shared
     * text replaces it.
     */
    @Test
    public void anUnsentTextIsKeptAsTheChatsDraftAndSharedTextTakesItsPlace() throws Exception {
        Intent intent = new Intent(app, ChatActivity.class);
        intent.putExtra(ChatActivity.EXTRA_TALKBOX_ID, 1002);
        intent.putExtra(ChatActivity.DEFAUTL_MODE_EXTRA, 1);
        ActivityController<ChatActivity> first = Robolectric.buildActivity(ChatActivity.class, intent).setup();
        ((EditText) first.get().findViewById(R.id.text_field)).setText("  half written ");
        // Going through pause, stop and destroy makes the screen store its draft.
        first.pause().stop().destroy();

        ChatActivity again = openChat(alice, 1002, false, 1);
        // "  half written " comes back as "half written".
        assertEquals("half written", ((EditText) again.findViewById(R.id.text_field)).getText().toString());

        // The same intent, now with the share extra, so the draft and the shared text compete.
        intent.putExtra(ChatActivity.EXTRA_SHARE_INAPP_OPTION, "look at this");
        ChatActivity shared = Robolectric.buildActivity(ChatActivity.class, intent).setup().get();
        assertEquals("look at this", ((EditText) shared.findViewById(R.id.text_field)).getText().toString());
    }

    /**
     * Checks that a message arriving while the screen is off vibrates and is still shown.
     */
    @Test
    public void aTextArrivingWhileTheScreenIsOffSoundsAndVibrates() throws Exception {
        ActivityController<ChatActivity> controller = Robolectric.buildActivity(ChatActivity.class,
            new Intent(app, ChatActivity.class).putExtra(ChatActivity.EXTRA_TALKBOX_ID, 1002)).setup();
        // The screen-off broadcast goes to the running chat before bob sends.
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        idle();
        bob.getChatManager().getChatSession(1001, false).sendTextMessage("wake up", null, false);
        // Both have to hold at once: the vibrator is on and the list shows the text.
        waitFor(() -> shadowOf((Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE)).isVibrating()
            && shows(controller.get().findViewById(R.id.chat_list), "wake up"));
    }

    /**
     * Checks the tutorial chat, account id 1: it shows its hint once, clears the pending flag, and
     * hides the hint on a touch.
     */
    @Test
    public void theTutorialChatShowsItsHintOnceUntilTouched() throws Exception {
        // Account 1 has to be a friend and alice's contacts synced before the chat opens.
        server.befriend(server.server.accounts.get(1001), server.addUser(1, "TalkBox", "-"));
        assertTrue(alice.getContactManager().sync());
        Preferences.setTutorialPending(true);
        ChatActivity chat = openChat(alice, 1, false, 0);
        View root = chat.getWindow().getDecorView();
        assertNotNull(find(root, chat.getString(R.string.Tutorial_02)));
        // Opening the chat clears the pending flag, so the hint would not show a second time.
        assertTrue(!Preferences.isTutorialPending());

        // Any touch on the window removes the hint; none of the hint views is targeted.
        chat.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, 5, 0));
        assertEquals(null, find(root, chat.getString(R.string.Tutorial_02)));
    }

    /**
     * Checks service chats: id 3 opens its web page; id 4 takes a message and links the account
     * through a sign-in screen.
     */
    @Test
    public void aServiceChatOpensItsPageAndTheTwitterChatLinksTheAccount() throws Exception {
        server.befriend(server.server.accounts.get(1001), server.addUser(3, "News", "-"), server.addUser(4, "Twitter", "-"));
        assertTrue(alice.getContactManager().sync());
        ChatActivity news = openChat(alice, 3, false, 0);
        // The page screen is started after setup, so it is awaited.
        waitFor(() -> shadowOf(news).peekNextStartedActivity() != null);
        String url = shadowOf(news).getNextStartedActivity().getStringExtra(WebViewActivity.EXTRA_URL);
        // The url begins with the server's file url for services/3.html.
        assertTrue(url, url.startsWith(server.server.fileUrl("services/3.html")));

        // Read during sign-in; cleared in finally so later tests do not see them.
        System.setProperty("talkbox.twitter.token", "tw-token");
        System.setProperty("talkbox.twitter.secret", "tw-secret");
        try {
            Intent intent = new Intent(app, ChatActivity.class).putExtra(ChatActivity.EXTRA_TALKBOX_ID, 4)
                .putExtra(ChatActivity.EXTRA_TWITTER_MSG, "my%20first%20tweet");
            ChatActivity twitter = Robolectric.buildActivity(ChatActivity.class, intent).setup().get();
            twitter.findViewById(R.id.tweet_hint_layout).performClick();
            ShadowActivity.IntentForResult signIn = shadowOf(twitter).getNextStartedActivityForResult();
            // The sign-in screen is built from the started intent and created only, so its result
            // is set during create.
            ActivityController<?> auth = Robolectric.buildActivity(signIn.intent.getComponent().getClassName().equals(
                unnamed.TwitterAuthActivity.class.getName()) ? unnamed.TwitterAuthActivity.class : null, signIn.intent).create();
            // The result is handed back to the chat by hand, as Robolectric does not deliver it.
            shadowOf(twitter).receiveResult(signIn.intent, shadowOf(auth.get()).getResultCode(), shadowOf(auth.get()).getResultIntent());
            waitFor(() -> "my first tweet".equals(Preferences.getTwitterScreenName()));
            // The token stored on alice's server profile is the one from the property.
            assertEquals("tw-token", server.server.accounts.get(1001).profile.get("twitterToken"));
        } finally {
            System.clearProperty("talkbox.twitter.token");
            System.clearProperty("talkbox.twitter.secret");
        }
    }

    /**
     * Checks the Facebook chat: a prompt at open, a sign-in started with alice's token, and the
     * session stored from its result.
     */
    @Test
    public void theFacebookServiceChatPromptsAndKeepsTheTokenOfItsSignIn() throws Exception {
        server.befriend(server.server.accounts.get(1001), server.addUser(2, "Facebook", "-"));
        assertTrue(alice.getContactManager().sync());
        ChatActivity facebook = openChat(alice, 2, false, 0);
        // The prompt is the latest dialog shown when the chat opened.
        AlertDialog prompt = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(facebook.getString(R.string.Plugin_Facebook_Message), shadowOf(prompt).getMessage().toString());
        prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        ShadowActivity.IntentForResult signIn = shadowOf(facebook).getNextStartedActivityForResult();
        // The sign-in intent carries alice's session token.
        assertEquals(alice.getToken(), signIn.intent.getStringExtra("token"));
        System.setProperty("talkbox.facebook.token", "fb-chat-token");
        try {
            FacebookActivity auth = Robolectric.buildActivity(FacebookActivity.class, signIn.intent).create().get();
            // Clears any stored session, so the assertion shows that the result handling set it.
            Preferences.setFacebookSession(null);
            shadowOf(facebook).receiveResult(signIn.intent, shadowOf(auth).getResultCode(), shadowOf(auth).getResultIntent());
            assertEquals("fb-chat-token", Preferences.getFacebookSession());
        } finally {
            System.clearProperty("talkbox.facebook.token");
        }
    }

    /** The screen the activity started, set up. */
    private static ChatActivity started(android.app.Activity from) {
        // Takes the next started intent, which also consumes it, so a second call looks at the
        // following start.
        Intent next = shadowOf(from).getNextStartedActivity();
        // Fails if anything other than the chat was started.
        assertEquals(ChatActivity.class.getName(), next.getComponent().getClassName());
        ChatActivity chat = Robolectric.buildActivity(ChatActivity.class, next).setup().get();
        // Lets the new chat finish its queued work before its list is read.
        idle();
        return chat;
    }

    /**
     * Pre-order depth-first search: the view itself first, then each child in order; returns null
     * if no view has the type.
     */
    private static <T extends View> T first(View view, Class<T> type) {
        if (type.isInstance(view)) return type.cast(view);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = first(((ViewGroup) view).getChildAt(i), type);
                if (found != null) return found;
            }
        }
        return null;
    }

    /**
     * Like first(), but the match must also have a click listener, which skips decorative views of
     * the same type.
     */
    private static <T extends View> T clickable(View view, Class<T> type) {
        if (type.isInstance(view) && view.hasOnClickListeners()) return type.cast(view);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = clickable(((ViewGroup) view).getChildAt(i), type);
                if (found != null) return found;
            }
        }
        return null;
    }

    /**
     * A row's first clickable Button, found depth-first.
     */
    private static android.widget.Button firstButton(View view) {
        return clickable(view, android.widget.Button.class);
    }


    /** Opens the account's chat as the home screen does; mode 0 starts on the talk bar, 1 on the text bar. */
    static ChatActivity openChat(Session as, int id, boolean group, int mode) {
        // Returns the activity; the controller is kept only by chatScreen callers who need the
        // lifecycle.
        return chatScreen(as, id, group, mode).get();
    }

    /**
     * Builds the chat under account as, whichever account is current: it is selected for setup and
     * the previous one selected again afterwards.
     */
    private static ActivityController<ChatActivity> chatScreen(Session as, int id, boolean group, int mode) {
        TalkBoxApplication app = (TalkBoxApplication) RuntimeEnvironment.getApplication();
        // The extras carry the id, whether it is a group, and the starting mode.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ChatActivity.class);
        intent.putExtra(ChatActivity.EXTRA_TALKBOX_ID, id);
        intent.putExtra(ChatActivity.EXTRA_IS_GROUP, group);
        intent.putExtra(ChatActivity.DEFAUTL_MODE_EXTRA, mode);
        Session current = app.getCurrentAccount();
        app.selectAccount(as.getAccountId());
        // Setup runs create, start and resume while as is current, so the screen loads that
        // account's chat.
        ActivityController<ChatActivity> chat = Robolectric.buildActivity(ChatActivity.class, intent).setup();
        app.selectAccount(current.getAccountId());
        idle();
        // A chat that closed during setup fails the test here, before its views are read.
        assertTrue("the chat closed", !chat.get().isFinishing());
        return chat;
    }

    /**
     * Counts rows in a table or in a table with a WHERE clause, since table is appended to the
     * query as is.
     */
    static int count(Session session, String table) {
        try (Cursor c = session.getDatabase().rawQuery("SELECT COUNT(*) FROM " + table, null)) {
            // An empty cursor gives 0.
            return c.moveToFirst() ? c.getInt(0) : 0;
        } catch (RuntimeException e) {
            return 0;
        }
    }

    /** Whether a row of the list holds a text view with this text. */
    static boolean shows(ListView list, String text) {
        // Each row is built fresh with no view to reuse, so rows off screen are checked too.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (find(list.getAdapter().getView(i, null, list), text) != null) return true;
        }
        return false;
    }

    /**
     * Matches the whole text exactly, so "hi bob" does not match "hi bob" followed by an emoticon
     * code; returns the first match in pre-order.
     */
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
