// Test input, not part of the project: writes what the native app leaves for the Flutter side's
// migration (notes/teamwork.md 1.6), in exactly those formats, until the native app writes it itself.
package example;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import javax.imageio.ImageIO;

public class OldAppData {
    public static final String COLUMNS = "sender_id, receiver_id, msg_id, data_type, msg_time, read, target_received,"
            + " latitude, longitude, msg_length, meta_data, storage_type, temp_file, msg_status, _id";
    static final byte[] KEY = "TaLKBOxPWK".getBytes(StandardCharsets.US_ASCII);

    /** The old app's session in the preferences file TalkBoxData. */
    public static void writeSession(Context context, int tbId, String username, String password) {
        context.getSharedPreferences("TalkBoxData", Context.MODE_PRIVATE).edit().putInt("TbId", tbId)
                .putString("Username", username).putString("Password", encodePassword(password)).commit();
    }

    /** enc[i] = reverseBits8(plain[i] XOR key[i % 10]), hex-encoded. */
    public static String encodePassword(String password) {
        StringBuilder hex = new StringBuilder();
        byte[] plain = password.getBytes(StandardCharsets.UTF_8);
        for (int i = 0; i < plain.length; i++) {
            hex.append(String.format("%02x", Integer.reverse((plain[i] ^ KEY[i % 10]) & 0xff) >>> 24));
        }
        return hex.toString();
    }

    /** Opens (creates) the account's database <tbId>_conversations.db. */
    public static SQLiteDatabase openDatabase(Context context, int tbId) {
        return SQLiteDatabase.openOrCreateDatabase(context.getDatabasePath(tbId + "_conversations.db"), null);
    }

    public static void createTable(SQLiteDatabase db, String table) {
        db.execSQL("CREATE TABLE " + table + " (sender_id INTEGER, receiver_id INTEGER, msg_id INTEGER, data_type INTEGER,"
                + " msg_time INTEGER, read INTEGER, target_received INTEGER, latitude REAL, longitude REAL, msg_length REAL,"
                + " meta_data TEXT, storage_type INTEGER, temp_file TEXT, msg_status INTEGER, _id INTEGER PRIMARY KEY)");
    }

    /** Values in the column order of COLUMNS, _id last. */
    public static void insert(SQLiteDatabase db, String table, Object... values) {
        db.execSQL("INSERT INTO " + table + " (" + COLUMNS + ") VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)", values);
    }

    /** <root>/AccountData<tbId>/<Voices or Images>/<P45 or GP123>/<msgId>.<ilbc or jpg>; an image is width x height. */
    public static void writeMedia(File root, int tbId, String chat, long msgId, int width, int height) {
        boolean image = width > 0;
        File file = new File(root, "AccountData" + tbId + (image ? "/Images/" : "/Voices/") + chat + "/" + msgId + (image ? ".jpg" : ".ilbc"));
        file.getParentFile().mkdirs();
        try {
            if (image) {
                ImageIO.write(new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), "jpg", file);
            } else {
                Files.write(file.toPath(), new byte[]{1, 2, 3});
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /**
     * A small data set: session tbId (user "alice"), and for tbId and otherTbId a one-to-one table P45 and a group
     * table GP123 with text, voice and image rows; the voice in GP123 is pending, so it has no path.
     */
    public static void writeTwoAccounts(Context context, int tbId, int otherTbId, File externalStorage) {
        writeSession(context, tbId, "alice", "secret");
        for (int id : new int[]{tbId, otherTbId}) {
            SQLiteDatabase db = openDatabase(context, id);
            createTable(db, "msgs_history_P45");
            insert(db, "msgs_history_P45", id, 45, 100, 2, 1000L, 1, 1, 1.5, 2.5, 0, null, 1, "", 1, 1);
            insert(db, "msgs_history_P45", 45, id, 101, 0, 1001L, 1, 1, 0, 0, 3.5, null, 0, "temp_1.ilbc", 1, 2);
            insert(db, "msgs_history_P45", id, 45, 102, 1, 1002L, 0, 0, 0, 0, 0, "http://f/full;http://f/preview;2048", 1, "", 1, 3);
            createTable(db, "msgs_history_GP123");
            insert(db, "msgs_history_GP123", 7, 123, 200, 2, 2000L, 1, 0, 0, 0, 0, null, 0, "", 1, 1);
            insert(db, "msgs_history_GP123", 7, 123, 201, 0, 2001L, 1, 0, 0, 0, 2.0, null, 0, "", 2, 2);
            insert(db, "msgs_history_GP123", 7, 123, 202, 1, 2002L, 1, 0, 0, 0, 0, "http://g/full;http://g/preview;512", 0, "", 1, 3);
            db.close();
            writeMedia(new File(externalStorage, "TalkBox"), id, "P45", 101, 0, 0);
            writeMedia(context.getFilesDir(), id, "P45", 102, 40, 30);
            writeMedia(new File(externalStorage, "TalkBox"), id, "GP123", 202, 20, 10);
        }
    }
}
