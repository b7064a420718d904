/*
 * Keeps an account's contacts in an in-memory map, loaded from ContactQuery at construction and
 * kept in step with both that store and the server. sync and syncRequests fetch friends and
 * requests with blocking ApiClient calls, write them through ContactQuery, and then notify three
 * listener lists: list listeners for added or removed contacts, event listeners for requests and
 * new friends, and update listeners for any change. Friend operations call the server first and
 * touch memory and storage only when the result succeeds. The map is guarded by this object's
 * lock, and listeners are called after that lock is released.
 */
package unnamed;

import android.content.ContentValues;
import android.database.Cursor;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * An account's contacts and friend requests: kept in memory and in the account's ContactQuery
 * tables, synced from the server ("getFriends", "getFriendRequests"), changed through the
 * server's friend operations. Network calls block: call them off the UI thread.
 */
public class ContactManager {

    /**
     * Supplies the token sent with every server call.
     */
    private final Session session;
    private final ContactQuery store;
    /**
     * Every known contact by id, friends and non-friends alike. It is read and written only under
     * this object's lock.
     */
    private final HashMap<Integer, Contact> contacts = new HashMap<Integer, Contact>();
    /**
     * Copy-on-write lists let listeners be added or removed while another thread is iterating them
     * to fire events.
     */
    private final CopyOnWriteArrayList<ContactListListener> listListeners =
        new CopyOnWriteArrayList<ContactListListener>();
    private final CopyOnWriteArrayList<ContactEventListener> eventListeners =
        new CopyOnWriteArrayList<ContactEventListener>();
    private final CopyOnWriteArrayList<ContactsUpdateListener> updateListeners =
        new CopyOnWriteArrayList<ContactsUpdateListener>();

    public ContactManager(Session session, ContactQuery store) {
        this.session = session;
        this.store = store;
        // Loads every stored row, friend or not, so the map starts as a full copy of the contacts
        // table.
        Cursor c = store.queryAllRows();
        try {
            while (c.moveToNext()) {
                // Columns follow queryAllRows: id, name, alias, username, avatar URL, network,
                // then is_friend and registered, which are stored as 0/1 integers.
                Contact contact = new Contact(c.getInt(0), c.getString(1), c.getString(2),
                    c.getString(3), c.getString(4), c.getInt(5), c.getInt(6) != 0, c.getInt(7) != 0);
                contacts.put(contact.getId(), contact);
            }
        }
        finally {
            // Closing in finally releases the cursor even when a row fails to convert.
            c.close();
        }
    }

    public synchronized Contact getContact(int id) {
        // Returns null for an id that was never stored.
        return contacts.get(id);
    }

    public synchronized ArrayList<Contact> getContacts() {
        // The copy lets callers iterate without the lock, and later map changes do not affect it;
        // the Contact objects themselves are shared.
        return new ArrayList<Contact>(contacts.values());
    }

    // ---- listeners ----

    public void addContactListListener(ContactListListener listener) {
        // Registering the same listener twice keeps one entry, so it hears each event once.
        listListeners.addIfAbsent(listener);
    }

    public void removeContactListListener(ContactListListener listener) {
        listListeners.remove(listener);
    }

    public void addContactEventListener(ContactEventListener listener) {
        eventListeners.addIfAbsent(listener);
    }

    public void removeContactEventListener(ContactEventListener listener) {
        eventListeners.remove(listener);
    }

    public void addContactsUpdateListener(ContactsUpdateListener listener) {
        updateListeners.addIfAbsent(listener);
    }

    public void removeContactsUpdateListener(ContactsUpdateListener listener) {
        updateListeners.remove(listener);
    }

    private void fireUpdated() {
        for (ContactsUpdateListener listener : updateListeners) {
            listener.onContactsUpdated();
        }
    }

    // ---- sync from the server ----

    /** Fetches the friend list and the friend requests and stores them. */
    public boolean sync() {
        ApiResult friends = ApiClient.call("getFriends", "token", session.getToken());
        // A failed fetch returns before anything in memory, storage or listeners changes.
        if (!friends.isSuccess()) {
            return false;
        }
        // optJSONArray gives null when "contacts" is missing; the loop guard then stores nothing.
        JSONArray items = friends.getJson().optJSONArray("contacts");
        ArrayList<Contact> added = new ArrayList<Contact>();
        ArrayList<Contact> removed = new ArrayList<Contact>();
        synchronized (this) {
            HashMap<Integer, Boolean> seen = new HashMap<Integer, Boolean>();
            for (int i = 0; items != null && i < items.length(); i++) {
                // Each listed user is written to the map and the table as a friend.
                Contact contact = store(items.optJSONObject(i), true);
                seen.put(contact.getId(), true);
                added.add(contact);
            }
            // Demotes local friends the server no longer lists. For example, local friends 1, 2
            // and 3 with a server list of 1 and 3 leaves 2 non-friend in memory and storage, and 2
            // goes into removed. A missing array demotes every friend.
            for (Contact contact : contacts.values()) {
                if (contact.isFriend() && !seen.containsKey(contact.getId())) {
                    contact.setFriend(false);
                    store.setFriend(contact.getId(), false);
                    removed.add(contact);
                }
            }
        }
        // Runs outside the lock; its result does not change what sync returns.
        syncRequests();
        for (ContactListListener listener : listListeners) {
            // Listeners get every contact the server listed, not only new ones, and may get an
            // empty list.
            listener.onContactsAdded(added);
            if (!removed.isEmpty()) {
                listener.onContactsRemoved(removed);
            }
        }
        fireUpdated();
        return true;
    }

    /** Fetches the requests sent to this account and those it sent. */
    public boolean syncRequests() {
        ApiResult result = ApiClient.call("getFriendRequests", "token", session.getToken());
        if (!result.isSuccess()) {
            return false;
        }
        // Ids of incoming requests stored before this fetch, so that only requests not seen before
        // are announced.
        ArrayList<Integer> known = new ArrayList<Integer>();
        Cursor c = store.queryRequests();
        try {
            while (c.moveToNext()) {
                known.add(c.getInt(0));
            }
        }
        finally {
            c.close();
        }
        ArrayList<ContentValues> rows = new ArrayList<ContentValues>();
        ArrayList<Contact> requesters = new ArrayList<Contact>();
        JSONArray items = result.getJson().optJSONArray("requests");
        for (int i = 0; items != null && i < items.length(); i++) {
            JSONObject item = items.optJSONObject(i);
            // Announces only incoming friend requests (type 0) with an unknown id. A missing
            // "incoming" counts as incoming.
            if (item.optBoolean("incoming", true) && item.optInt("type") == 0
                && !known.contains(item.optInt("id"))) {
                // The requester is built only for listeners, as a non-friend with network 0; it is
                // not put in the map or the contacts table.
                requesters.add(new Contact(item.optInt("id"), item.optString("actualName", null), null,
                    item.optString("username", null), item.optString("avatarUrl", null), 0, false, true));
            }
            // Every item becomes a row, including outgoing requests and notifications, so counts
            // of both directions stay available.
            ContentValues row = new ContentValues();
            row.put("_id", item.optInt("id"));
            row.put("actual_name", item.optString("actualName", null));
            row.put("avatar_url", item.optString("avatarUrl", null));
            row.put("username", item.optString("username", null));
            row.put("type", item.optInt("type"));
            row.put("incoming", item.optBoolean("incoming", true) ? 1 : 0);
            rows.add(row);
        }
        // Replaces the whole table, so stored requests match the server's list exactly and rows
        // missing from it disappear.
        store.replaceRequests(rows);
        // Listeners hear of requests only after they are stored, so a listener that queries sees
        // them.
        for (Contact requester : requesters) {
            for (ContactEventListener listener : eventListeners) {
                listener.onContactRequest(requester);
            }
        }
        return true;
    }

    /**
     * The server's notice that this account's friends or requests changed (Session.MessageRouter):
     * "friendRequest" fetches the requests, "friendAdded" the friends, and the listeners hear who was
     * added. Off the connection's thread.
     */
    void onServerNotice(final String kind, final int id) {
        // Runs on its own thread because sync and syncRequests block on the network.
        new Thread(new Runnable() {
            public void run() {
                if ("friendRequest".equals(kind)) {
                    // sync already notifies list and update listeners, so only the request path
                    // fires the update here.
                    if (syncRequests()) fireUpdated();
                } else if ("friendAdded".equals(kind) && sync() && getContact(id) != null) {
                    for (ContactListListener listener : listListeners) {
                        listener.onContactAdded(getContact(id));
                    }
                }
            }
        }, "contact-notice").start();
    }

    /** Stores a user the server describes {id, name, alias, username, avatarUrl, network, registered}. */
    synchronized Contact store(JSONObject item, boolean friend) {
        // A missing "id" gives 0.
        int id = item.optInt("id");
        // Never downgrades: storing id 5 with friend false keeps it a friend if the map already
        // marks it as one.
        friend = friend || contacts.get(id) != null && contacts.get(id).isFriend();
        // A new object replaces any earlier one, so holders of the previous Contact do not see
        // these values.
        Contact contact = new Contact(id, item.optString("name", null),
            item.optString("alias", null), item.optString("username", null),
            item.optString("avatarUrl", null), item.optInt("network"), friend,
            item.optBoolean("registered", true));
        contacts.put(id, contact);
        // Writes the same values to the contacts table, replacing any row with this id.
        store.saveContact(id, contact.getDisplayName(), item.optString("alias", null),
            contact.getUsername(), contact.getAvatarUrl(), item.optInt("network"), friend,
            contact.isRegistered());
        return contact;
    }

    // ---- friend operations ----

    public ApiResult removeContact(int id) {
        ApiResult result = ApiClient.call("removeFriend", "token", session.getToken(), "id",
            String.valueOf(id));
        if (result.isSuccess()) {
            Contact contact;
            synchronized (this) {
                contact = contacts.get(id);
                // The table is updated even for an id missing from the map; the update then
                // changes no row.
                store.setFriend(id, false);
                if (contact != null) {
                    contact.setFriend(false);
                }
            }
            // List listeners hear only about contacts that were in the map, while update listeners
            // are fired either way.
            if (contact != null) {
                for (ContactListListener listener : listListeners) {
                    listener.onContactRemoved(contact);
                }
            }
            fireUpdated();
        }
        return result;
    }

    /** Sets the name this account shows for a contact; null shows the contact's own name. */
    public ApiResult setAlias(Contact contact, String alias) {
        ApiResult result = ApiClient.call("setAlias", "token", session.getToken(), "id",
            String.valueOf(contact.getId()), "alias", alias == null ? "" : alias);
        if (result.isSuccess()) {
            // Updates the object passed in, outside the lock, and then the stored row.
            contact.setAlias(alias);
            store.setAlias(contact.getId(), alias);
            fireUpdated();
        }
        return result;
    }

    /** Another user's profile from the server, null if there is none. */
    public UserProfile getProfile(int id) {
        ApiResult result = ApiClient.call("getProfile", "token", session.getToken(), "id",
            String.valueOf(id));
        if (!result.isSuccess()) {
            return null;
        }
        JSONObject p = result.getJson();
        // Missing fields become null rather than empty strings.
        UserProfile profile = new UserProfile(p.optString("username", null),
            p.optString("firstName", null), p.optString("lastName", null),
            p.optString("email", null), p.optString("avatarUrl", null));
        profile.updateDetails(p.optString("location", null), p.optString("email1", null),
            p.optString("email2", null), p.optString("company", null),
            p.optString("position", null), p.optString("education", null),
            p.optString("aboutMe", null));
        return profile;
    }

    public ApiResult acceptFriendRequest(int id) {
        return answerRequest("acceptFriendRequest", id);
    }

    public ApiResult rejectFriendRequest(int id) {
        return answerRequest("rejectFriendRequest", id);
    }

    public ApiResult acceptNotification(int id) {
        return answerRequest("acceptNotification", id);
    }

    public ApiResult rejectNotification(int id) {
        return answerRequest("rejectNotification", id);
    }

    /** Acknowledges every friend notification at once. */
    public ApiResult confirmNotifications() {
        ApiResult result = ApiClient.call("confirmNotifications", "token", session.getToken());
        if (result.isSuccess()) {
            // Requests are fetched again instead of being deleted locally, so storage follows the
            // server's view. A failed refetch still fires the update.
            syncRequests();
            fireUpdated();
        }
        return result;
    }

    /** Answers a request; the server returns the new friend as "contact" when one was made. */
    private ApiResult answerRequest(String op, int id) {
        ApiResult result = ApiClient.call(op, "token", session.getToken(), "id", String.valueOf(id));
        if (result.isSuccess()) {
            // The request row is dropped locally whichever answer was given.
            store.removeRequest(id);
            JSONObject friend = result.getJson().optJSONObject("contact");
            if (friend != null) {
                // A returned contact is stored as a friend, and only event listeners are told;
                // list listeners are not.
                Contact contact = store(friend, true);
                for (ContactEventListener listener : eventListeners) {
                    listener.onContactAdded(contact);
                }
            }
            fireUpdated();
        }
        return result;
    }
}
