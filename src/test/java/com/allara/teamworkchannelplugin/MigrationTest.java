/*
 * Checks the move of data from the old app's storage. It covers the availability and session
 * queries made through DartSide, the event stream of startMigration, and cleanupMigration. It also
 * calls MigrationHandler and AppSessionHandler directly. OldAppData builds the old databases,
 * preferences and external files for each test. The helpers read an event's name from its error
 * code or its "event" key, and its payload from "data". Migration must read old databases without
 * changing their bytes, and a broken database must fail only its own account.
 */
package com.allara.teamworkchannelplugin;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.os.Environment;

import com.allara.teamworkchannelplugin.migration.AppSessionHandler;
import com.allara.teamworkchannelplugin.migration.MigrationHandler;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import example.DartSide;
import example.OldAppData;

@RunWith(RobolectricTestRunner.class)
public class MigrationTest {
    private static final String TB_MIGRATION = "teamwork_channel_plugin.tbMigration";
    private DartSide dart;
    private Context context;
    private File ext;

    @Before
    public void setUp() {
        // External storage is mounted so getExternalStorageDirectory can hold the old app's
        // folder, which migration and cleanup read.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        dart = new DartSide();
        context = dart.activity.getApplicationContext();
        ext = Environment.getExternalStorageDirectory();
    }

    private static Map<?, ?> data(DartSide.Event event) {
        return (Map<?, ?>) ((Map<?, ?>) event.value).get("data");
    }

    private static String name(DartSide.Event event) {
        // An error event has no value map, so its error code stands in for the name and the test
        // can match "MigrationError" like any other event.
        return event.errorCode != null ? event.errorCode : (String) ((Map<?, ?>) event.value).get("event");
    }

    @Test
    public void isMigrationAvailableOnlyWithOldDatabases() {
        // With no old database on the device the answer is false; opening one for id 1001 is
        // enough to make it true.
        assertEquals(false, dart.call(DartSide.TB_METHOD, "isMigrationAvailable", null).value);
        OldAppData.openDatabase(context, 1001).close();
        assertEquals(true, dart.call(DartSide.TB_METHOD, "isMigrationAvailable", null).value);
    }

    @Test
    public void getMigrationUserInfoDecodesTheOldSession() {
        Map<String, Object> none = new HashMap<>();
        none.put("tbId", 0);
        none.put("username", "");
        none.put("password", "");
        // With no old session the answer is id 0 and empty strings, not null or an error.
        assertEquals(none, dart.call(DartSide.TB_METHOD, "getMigrationUserInfo", null).value);
        OldAppData.writeSession(context, 2002, "alice", "secret");
        Map<String, Object> alice = new HashMap<>();
        alice.put("tbId", 2002);
        alice.put("username", "alice");
        alice.put("password", "secret");
        assertEquals(alice, dart.call(DartSide.TB_METHOD, "getMigrationUserInfo", null).value);
    }

    @Test
    public void startMigrationStreamsEveryAccountCurrentFirst() throws Exception {
        OldAppData.writeTwoAccounts(context, 2002, 1001, ext);
        byte[] before = Files.readAllBytes(context.getDatabasePath("2002_conversations.db").toPath());
        List<DartSide.Event> events = dart.listen(TB_MIGRATION);
        assertEquals(true, dart.call(DartSide.TB_METHOD, "startMigration", null).value);
        // 18 events: one start, then for each of the two accounts one account start, six messages
        // and one account finish, then the overall finish.
        assertEquals(18, events.size());
        assertEquals("onStartMigrationEvent", name(events.get(0)));
        for (int account = 0; account < 2; account++) {
            // The first account streamed must be 2002, the one passed first to writeTwoAccounts.
            int tbId = account == 0 ? 2002 : 1001;
            Map<String, Object> start = new HashMap<>();
            start.put("sessionTbId", tbId);
            start.put("totalNoOfMessage", 6);
            // Each account opens with its id and its message total, here 6.
            assertEquals(start, data(events.get(1 + account * 8)));
            for (int i = 2; i < 8; i++) {
                assertEquals("migrationMessageEvent", name(events.get(i + account * 8)));
                assertEquals(tbId, data(events.get(i + account * 8)).get("sessionTbId"));
            }
            assertEquals("onFinishMigrateAccountEvent", name(events.get(8 + account * 8)));
            assertEquals(tbId, data(events.get(8 + account * 8)).get("sessionTbId"));
        }
        assertEquals("onFinishMigrationEvent", name(events.get(17)));
        assertEquals(true, data(events.get(17)).get("result"));
        Map<?, ?> image = null;
        for (DartSide.Event event : events.subList(2, 8)) {
            // Finds the image message, id 102, among the first account's six message events.
            if (Long.valueOf(102).equals(data(event).get("id"))) image = data(event);
        }
        Map<String, Object> expected = new HashMap<>();
        // The stored meta data string is split at ";" into the full and preview image URLs and the
        // file size 2048; the preview size, 40 by 30, is expected as well.
        Object[] fields = {"senderId", 2002, "receiverId", 45, "id", 102L, "dataType", 1, "msgTime", 1002L, "isMsgRead", 0,
                "isMsgReceivedByFd", 0, "latitude", 0f, "longitude", 0f, "msgLength", 0f,
                "metaDataString", "http://f/full;http://f/preview;2048", "storageType", 1, "status", 1, "dbRowId", 3L,
                "isGroup", false, "chatSessionTbId", "45", "sessionTbId", 2002, "fullImageUrl", "http://f/full",
                "previewImageUrl", "http://f/preview", "fileSize", 2048, "previewWidth", 40, "previewHeight", 30,
                "tempFile", context.getFilesDir() + "/AccountData2002/Images/P45/102.jpg"};
        for (int i = 0; i < fields.length; i += 2) expected.put((String) fields[i], fields[i + 1]);
        assertEquals(expected, image);
        // Migration must only read the old database, so its file keeps every byte.
        assertArrayEquals(before, Files.readAllBytes(context.getDatabasePath("2002_conversations.db").toPath()));
    }

    @Test
    public void corruptDatabaseFailsOnlyItsAccount() throws Exception {
        OldAppData.writeTwoAccounts(context, 2002, 1001, ext);
        File corrupt = context.getDatabasePath("2002_conversations.db");
        byte[] bytes = "not a database, just some bytes".getBytes();
        // Overwriting the file with plain text makes this account's database unreadable.
        Files.write(corrupt.toPath(), bytes);
        List<DartSide.Event> events = dart.listen(TB_MIGRATION);
        assertEquals(true, dart.call(DartSide.TB_METHOD, "startMigration", null).value);
        // The broken account still gets a start event, with 0 messages, then one MigrationError
        // and its own finish event.
        assertEquals(0, data(events.get(1)).get("totalNoOfMessage"));
        assertEquals("MigrationError", name(events.get(2)));
        assertEquals("onFinishMigrateAccountEvent", name(events.get(3)));
        assertEquals(2002, data(events.get(3)).get("sessionTbId"));
        assertEquals(1001, data(events.get(4)).get("sessionTbId"));
        // The other account migrates in full: 1 + 5 + 6 + 1 = 13 events in all.
        assertEquals(6, data(events.get(4)).get("totalNoOfMessage"));
        assertEquals(13, events.size());
        assertEquals("onFinishMigrationEvent", name(events.get(12)));
        // The broken file is left as it was, not deleted or repaired.
        assertArrayEquals(bytes, Files.readAllBytes(corrupt.toPath()));
    }

    @Test
    public void cleanupMigrationRemovesOldData() throws Exception {
        OldAppData.writeTwoAccounts(context, 2002, 1001, ext);
        List<DartSide.Event> events = dart.listen(TB_MIGRATION);
        assertEquals(true, dart.call(DartSide.TB_METHOD, "cleanupMigration", null).value);
        assertEquals("onFinishCleanupEvent", name(events.get(0)));
        assertEquals(true, data(events.get(0)).get("result"));
        // Cleanup removes the old external folder, both old databases and every key of the old
        // preferences, after which migration is no longer offered.
        assertFalse(new File(ext, "TalkBox").exists());
        assertFalse(context.getDatabasePath("1001_conversations.db").exists());
        assertFalse(context.getDatabasePath("2002_conversations.db").exists());
        assertTrue(context.getSharedPreferences("TalkBoxData", Context.MODE_PRIVATE).getAll().isEmpty());
        assertEquals(false, dart.call(DartSide.TB_METHOD, "isMigrationAvailable", null).value);
    }

    private Map<Long, Map<String, Object>> migrate(int tbId) throws Exception {
        Map<Long, Map<String, Object>> byId = new HashMap<>();
        // Calls the handler directly and indexes its messages by id; a later message with the same
        // id replaces an earlier one.
        for (Map<String, Object> message : new MigrationHandler(context).startMigration(context, tbId)) {
            byId.put((Long) message.get("id"), message);
        }
        return byId;
    }

    @Test
    public void tableNameGivesChatIdAndGroupFlag() throws Exception {
        SQLiteDatabase db = OldAppData.openDatabase(context, 3003);
        // A "P" prefix, a "GP" prefix and no prefix, each with its chat id after it.
        String[] tables = {"msgs_history_P45", "msgs_history_GP123", "msgs_history_77"};
        for (int i = 0; i < tables.length; i++) {
            OldAppData.createTable(db, tables[i]);
            OldAppData.insert(db, tables[i], 1, 2, i, 2, 0, 0, 0, 0, 0, 0, null, 0, "", 1, 1);
        }
        db.close();
        Map<Long, Map<String, Object>> byId = migrate(3003);
        // P45 gives chat "45", not a group; GP123 gives "123" as a group; 77 gives "77", not a
        // group.
        assertEquals(Arrays.asList(false, "45"), Arrays.asList(byId.get(0L).get("isGroup"), byId.get(0L).get("chatSessionTbId")));
        assertEquals(Arrays.asList(true, "123"), Arrays.asList(byId.get(1L).get("isGroup"), byId.get(1L).get("chatSessionTbId")));
        assertEquals(Arrays.asList(false, "77"), Arrays.asList(byId.get(2L).get("isGroup"), byId.get(2L).get("chatSessionTbId")));
    }

    @Test
    public void mediaPathFollowsStorageTypeAndStatus() throws Exception {
        SQLiteDatabase db = OldAppData.openDatabase(context, 3003);
        OldAppData.createTable(db, "msgs_history_GP9");
        // Six cases that each differ from the first in one of data type, storage type or status.
        int[][] rows = {{0, 0, 1}, {0, 1, 1}, {1, 0, 1}, {1, 1, 0}, {0, 0, 3}, {2, 0, 1}}; // data type, storage type, status
        for (int i = 0; i < rows.length; i++) {
            OldAppData.insert(db, "msgs_history_GP9", 1, 9, i, rows[i][0], 0, 0, 0, 0, 0, 0, null, rows[i][1], "temp", rows[i][2], i + 1);
        }
        db.close();
        Map<Long, Map<String, Object>> byId = migrate(3003);
        // Storage type 0 resolves under the external folder and 1 under the files directory, data
        // type 0 goes to Voices as .ilbc and 1 to Images as .jpg, status 0 or 3 gives an empty
        // path, and data type 2 keeps the stored value "temp".
        String[] expected = {ext + "/TalkBox/AccountData3003/Voices/GP9/0.ilbc", context.getFilesDir() + "/AccountData3003/Voices/GP9/1.ilbc",
                ext + "/TalkBox/AccountData3003/Images/GP9/2.jpg", "", "", "temp"};
        for (int i = 0; i < rows.length; i++) {
            assertEquals(expected[i], byId.get((long) i).get("tempFile"));
        }
    }

    @Test
    public void passwordIsDecodedFromHex() {
        context.getSharedPreferences("TalkBoxData", Context.MODE_PRIVATE).edit().putInt("TbId", 5).putString("Password", "AC").commit();
        // A stored password written straight into the preferences must read back as "a".
        assertEquals("a", AppSessionHandler.INSTANCE.getOldAppSession(context).getPassword());
        OldAppData.writeSession(context, 5, "bob", "pässwörd über zehn Bytes");
        // A non-ASCII password longer than ten bytes, written by writeSession, must read back
        // unchanged.
        assertEquals("pässwörd über zehn Bytes", AppSessionHandler.INSTANCE.getOldAppSession(context).getPassword());
    }
}
