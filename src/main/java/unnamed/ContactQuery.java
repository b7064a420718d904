/*
 * Wraps one SQLiteDatabase holding a contacts table and a friend_requests table, each created at
 * construction if absent. Public methods return cursors for the lists, which hold friends only,
 * ordered by shown name (the alias when not null, else the name), plus counts of requests in each
 * direction. The package-private writes serve ContactManager, which reads the whole contacts table
 * through queryAllRows. Callers close the cursors they receive, as ContactManager does.
 */
package unnamed;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;

/**
 * An account's contacts and friend requests in its SQLite file, and the cursors the lists read.
 * Contact cursors: 0 _id, 1 display name (the alias when set), 2 avatar URL, 3 username,
 * 4 actual name, 5 network (1 Facebook, 2 address book, 16 Renren); friends only.
 * Request cursors: 0 _id, 1 actual name, 2 avatar URL, 3 username, 4 type (0 request,
 * 1 notification).
 */
public class ContactQuery {

    public enum SortOrder {
        DISPLAYNAME_ASC
    }

    /**
     * COALESCE takes alias unless it is NULL, so an empty-string alias would show as an empty
     * name.
     */
    private static final String CONTACT_COLUMNS = "SELECT _id, COALESCE(alias, name) AS display_name,"
        + " avatar_url, username, name, network FROM contacts WHERE is_friend = 1";
    private static final String REQUEST_COLUMNS =
        "SELECT _id, actual_name, avatar_url, username, type FROM friend_requests";

    private final SQLiteDatabase db;

    public ContactQuery(SQLiteDatabase db) {
        this.db = db;
        // A row inserted without registered counts as registered (default 1) and as a non-friend.
        db.execSQL("CREATE TABLE IF NOT EXISTS contacts (_id INTEGER PRIMARY KEY, name TEXT,"
            + " alias TEXT, username TEXT, avatar_url TEXT, network INTEGER DEFAULT 0,"
            + " is_friend INTEGER DEFAULT 0, registered INTEGER DEFAULT 1)");
        db.execSQL("CREATE TABLE IF NOT EXISTS friend_requests (_id INTEGER PRIMARY KEY,"
            + " actual_name TEXT, avatar_url TEXT, username TEXT, type INTEGER DEFAULT 0,"
            + " incoming INTEGER DEFAULT 1)");
    }

    private static String orderBy(SortOrder order) {
        // Gives the same clause whatever order is passed: shown name ascending, with NOCASE
        // folding ASCII letters only.
        return " ORDER BY display_name COLLATE NOCASE ASC";
    }

    public Cursor queryContacts(SortOrder order) {
        return db.rawQuery(CONTACT_COLUMNS + orderBy(order), null);
    }

    /** Friends whose shown name contains the text, case-insensitively. */
    public Cursor searchContacts(SortOrder order, String text) {
        // The text is wrapped in %, so "an" matches "Dana" and "Anne"; a % or _ inside the text
        // also acts as a wildcard. SQLite's LIKE ignores ASCII case.
        return db.rawQuery(CONTACT_COLUMNS + " AND COALESCE(alias, name) LIKE ?" + orderBy(order),
            new String[] {"%" + text + "%"});
    }

    /** Friends except those listed (Contacts or Integer ids; null for none). */
    public Cursor queryMembers(SortOrder order, ArrayList exclude) {
        // An empty text gives "%%", which matches every non-null shown name; friends whose alias
        // and name are both null are left out.
        return searchMembers(order, exclude, "");
    }

    public Cursor searchMembers(SortOrder order, ArrayList exclude, String text) {
        StringBuilder sql = new StringBuilder(CONTACT_COLUMNS + " AND COALESCE(alias, name) LIKE ?");
        ArrayList<String> args = new ArrayList<String>();
        args.add("%" + text + "%");
        if (exclude != null && !exclude.isEmpty()) {
            // One placeholder per excluded id. For example, exclude [Contact 4, 9] gives "_id NOT
            // IN (?,?)" with arguments "%text%", "4" and "9".
            sql.append(" AND _id NOT IN (");
            for (int i = 0; i < exclude.size(); i++) {
                Object item = exclude.get(i);
                sql.append(i > 0 ? ",?" : "?");
                // Any item that is not a Contact must be a Number, or the cast throws.
                args.add(String.valueOf(item instanceof Contact ? ((Contact) item).getId()
                    : ((Number) item).intValue()));
            }
            sql.append(')');
        }
        return db.rawQuery(sql + orderBy(order), args.toArray(new String[args.size()]));
    }

    /** Requests and notifications others sent this account, newest first. */
    public Cursor queryRequests() {
        // rowid follows insertion order, and replaceRequests inserts in the server's order, so
        // this lists the last fetched requests in reverse server order.
        return db.rawQuery(REQUEST_COLUMNS + " WHERE incoming = 1 ORDER BY rowid DESC", null);
    }

    public Cursor queryFriendRequests() {
        return db.rawQuery(REQUEST_COLUMNS + " WHERE incoming = 1 AND type = 0 ORDER BY rowid DESC",
            null);
    }

    public Cursor queryNotifications() {
        return db.rawQuery(REQUEST_COLUMNS + " WHERE incoming = 1 AND type = 1 ORDER BY rowid DESC",
            null);
    }

    public int getIncomingRequestCount() {
        return count("SELECT COUNT(*) FROM friend_requests WHERE incoming = 1");
    }

    public int getOutgoingRequestCount() {
        return count("SELECT COUNT(*) FROM friend_requests WHERE incoming = 0");
    }

    private int count(String sql) {
        Cursor c = db.rawQuery(sql, null);
        try {
            // Returns 0 if the query gives no row.
            return c.moveToFirst() ? c.getInt(0) : 0;
        }
        finally {
            c.close();
        }
    }

    // ---- writes, by ContactManager ----

    void saveContact(int id, String name, String alias, String username, String avatarUrl,
        int network, boolean friend, boolean registered) {
        ContentValues values = new ContentValues();
        values.put("_id", id);
        values.put("name", name);
        values.put("alias", alias);
        values.put("username", username);
        values.put("avatar_url", avatarUrl);
        values.put("network", network);
        values.put("is_friend", friend ? 1 : 0);
        values.put("registered", registered ? 1 : 0);
        // CONFLICT_REPLACE deletes any row with this _id and inserts the new one, so every column
        // is overwritten, including an alias now null.
        db.insertWithOnConflict("contacts", null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    void setFriend(int id, boolean friend) {
        ContentValues values = new ContentValues();
        values.put("is_friend", friend ? 1 : 0);
        // An id with no row changes nothing, and no row is created.
        db.update("contacts", values, "_id = ?", new String[] {String.valueOf(id)});
    }

    void setAlias(int id, String alias) {
        ContentValues values = new ContentValues();
        values.put("alias", alias);
        db.update("contacts", values, "_id = ?", new String[] {String.valueOf(id)});
    }

    /** All stored contacts, friends or not: _id, name, alias, username, avatar_url, network, is_friend, registered. */
    Cursor queryAllRows() {
        return db.rawQuery("SELECT _id, name, alias, username, avatar_url, network, is_friend,"
            + " registered FROM contacts", null);
    }

    void replaceRequests(ArrayList<ContentValues> requests) {
        // The delete and the inserts run as one transaction; if an insert throws, endTransaction
        // rolls everything back and the old requests remain.
        db.beginTransaction();
        try {
            db.delete("friend_requests", null, null);
            for (ContentValues request : requests) {
                db.insertWithOnConflict("friend_requests", null, request,
                    SQLiteDatabase.CONFLICT_REPLACE);
            }
            db.setTransactionSuccessful();
        }
        finally {
            db.endTransaction();
        }
    }

    void removeRequest(int id) {
        // Deleting an id that is not stored leaves the table unchanged.
        db.delete("friend_requests", "_id = ?", new String[] {String.valueOf(id)});
    }
}
