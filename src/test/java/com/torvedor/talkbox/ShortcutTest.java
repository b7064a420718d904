/*
 * Checks the launcher's create-shortcut screen for a contact and for a group chat, using the
 * ServerRule test server. The test logs alice in with two friends and creates a group with them.
 * It then pushes one group message straight into the connection so the group's chat is listed.
 * Each ShortcutCreationActivity is built with ACTION_CREATE_SHORTCUT, and clicking a list row must
 * finish it with a result intent. That result carries the shortcut name and a nested chat intent
 * identified by TBID.
 */
package com.torvedor.talkbox;

import static com.torvedor.talkbox.AccountTest.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.ListView;

import com.allara.teamwork.base.connection.message.TBDataMessage;
import com.allara.teamwork.base.connection.message.TBMessageProtocol;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.ConscryptMode;

import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Date;

import tbserver.AccountStore;
import unnamed.Session;

/** The home-screen launcher's "create shortcut" to a contact's or a group's chat. */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class ShortcutTest {

    @Rule
    public final ServerRule server = new ServerRule();

    @Test
    public void aShortcutOpensTheSearchedContactsOrTheGroupsChat() throws Exception {
        AccountStore.Account alice = server.addUser(1001, "alice", "secret");
        // Only alice is given a fixed id; the assertions below expect bob and carl to be created
        // as 1002 and 1003.
        server.befriend(alice, server.server.accounts.create("bob", "secret"), server.server.accounts.create("carl", "secret"));
        Activity home = server.login("alice", "secret");
        Session session = ((TalkBoxApplication) home.getApplication()).getCurrentAccount();
        // Group creation names 1002 and 1003, so the test waits until carl's contact has reached
        // the session's contact manager.
        ServerRule.waitFor(() -> session.getContactManager().getContact(1003) != null);
        // The reply's data is the new group's id as a decimal string, which later has to match the
        // shortcut's TBID.
        int group = Integer.parseInt(session.getGroupManager().createGroup("Team", new Integer[] {1002, 1003}).getData());
        groupMessage(session, group);

        Activity shortcut = Robolectric.buildActivity(ShortcutCreationActivity.class,
                new Intent(Intent.ACTION_CREATE_SHORTCUT)).setup().get();
        ListView contacts = shortcut.findViewById(R.id.single_contact_list);
        // Both friends are listed before any search is typed.
        assertEquals(2, contacts.getAdapter().getCount());
        // The filter runs asynchronously, so the looper is idled before counting; "car" matches
        // only carl.
        type(shortcut, R.id.search_field, "car");
        ServerRule.idle();
        assertEquals(1, contacts.getAdapter().getCount());
        // Picking a row ends the screen and sets its result, which is why isFinishing is checked
        // before the result is read.
        shadowOf(contacts).performItemClick(0);
        assertTrue(shortcut.isFinishing());
        Intent result = shadowOf(shortcut).getResultIntent();
        assertEquals("carl", result.getStringExtra(Intent.EXTRA_SHORTCUT_NAME));
        Intent chat = result.getParcelableExtra(Intent.EXTRA_SHORTCUT_INTENT);
        assertEquals(1003, chat.getIntExtra("TBID", -1));
        assertEquals(ChatActivity.class.getName(), chat.getStringExtra("NOTIFICATION_CLASS"));

        // A second screen is built because the first one is already finishing.
        Activity again = Robolectric.buildActivity(ShortcutCreationActivity.class,
                new Intent(Intent.ACTION_CREATE_SHORTCUT)).setup().get();
        // The group list is only reached through its tab.
        again.findViewById(R.id.group_tab).performClick();
        ListView groups = again.findViewById(R.id.group_list);
        assertEquals(1, groups.getAdapter().getCount());
        shadowOf(groups).performItemClick(0);
        result = shadowOf(again).getResultIntent();
        assertEquals("Team", result.getStringExtra(Intent.EXTRA_SHORTCUT_NAME));
        chat = result.getParcelableExtra(Intent.EXTRA_SHORTCUT_INTENT);
        assertEquals(group, chat.getIntExtra("TBID", -1));
        // A group shortcut differs from a contact's by the ISGROUP flag, with TBID holding the
        // group id instead of a user id.
        assertTrue(chat.getBooleanExtra("ISGROUP", false));
    }

    /** A text from bob in the group arrives on the connection: the group's chat is listed. */
    private static void groupMessage(Session session, int group) throws Exception {
        byte[] meta = "{\"kind\":\"text\"}".getBytes("UTF-8"), text = "hi all".getBytes("UTF-8");
        TBDataMessage message = new TBDataMessage();
        message.setSenderId(1002);
        message.setReceiverId(group);
        message.setReceiverType(TBMessageProtocol.ReceiverType.GROUP);
        message.setDataType(TBMessageProtocol.DataType.DISCRETE_ASYNC);
        // One message id with chunk number 1 makes this a single-chunk message.
        message.setId(BigInteger.valueOf(77));
        message.setMsgChunkNum(1);
        message.setCreateDate(new Date());
        // The payload is a 4-byte little-endian metadata length, then the metadata, then the text,
        // e.g. 4 + 15 + 6 = 25 bytes here.
        message.setMsgData(ByteBuffer.allocate(4 + meta.length + text.length).order(ByteOrder.LITTLE_ENDIAN)
            .putInt(meta.length).put(meta).put(text).array());
        // The message is handed directly to the connection manager as if it came from the server,
        // and idling then lets the main-thread work that lists the chat run.
        session.getConnectionManager().onMessageReceived(message);
        ServerRule.idle();
    }
}
