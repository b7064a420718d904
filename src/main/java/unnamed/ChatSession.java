package unnamed;

import android.content.ContentValues;
import android.database.Cursor;

import java.util.ArrayList;
import java.util.Date;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * One conversation, with a contact or a group. Its history is the account's table msgs_history_P<id>
 * (one-to-one) or msgs_history_GP<id> (group), in the columns the Flutter side's migration reads.
 */
public class ChatSession implements ChatItem {

	public static final int TYPE_PRIVATE = 0;
	public static final int TYPE_GROUP = 1;

	/** The history table's columns, in order. */
	public static final String COLUMNS = "sender_id, receiver_id, msg_id, data_type, msg_time, read, target_received,"
			+ " latitude, longitude, msg_length, meta_data, storage_type, temp_file, msg_status, _id";

	protected final Session session;
	private final ChatTarget target;
	private final boolean group;
	private final CopyOnWriteArrayList<ChatEventListener> listeners = new CopyOnWriteArrayList<ChatEventListener>();
	private ArrayList<ChatConversation> messages;
	private String draft;

	public ChatSession(Session session, ChatTarget target, boolean group) {
		this.session = session;
		this.target = target;
		this.group = group;
		session.getDatabase().execSQL("CREATE TABLE IF NOT EXISTS " + getTableName() + " (sender_id INTEGER,"
				+ " receiver_id INTEGER, msg_id INTEGER, data_type INTEGER, msg_time INTEGER, read INTEGER,"
				+ " target_received INTEGER, latitude REAL, longitude REAL, msg_length REAL, meta_data TEXT,"
				+ " storage_type INTEGER, temp_file TEXT, msg_status INTEGER, _id INTEGER PRIMARY KEY AUTOINCREMENT)");
	}

	public Session getAccountSession() { return session; }
	public ChatTarget getTarget() { return target; }
	public boolean isGroup() { return group; }
	public int getType() { return group ? TYPE_GROUP : TYPE_PRIVATE; }
	public String getTableName() { return "msgs_history_" + (group ? "GP" : "P") + target.getId(); }

	/** The contact of a one-to-one chat, else null. */
	public Contact getContact() { return group ? null : (Contact) target; }

	/** The name shown: the contact's name, the group's name or, for an unnamed group, its members. */
	public String getName() {
		if (!group) return ((Contact) target).getName();
		ChatGroup chatGroup = (ChatGroup) target;
		String name = chatGroup.getName();
		return name == null || ChatGroup.UNNAMED.equals(name) ? chatGroup.getDefaultName() : name;
	}

	public void addListener(ChatEventListener listener) { listeners.addIfAbsent(listener); }
	public void removeListener(ChatEventListener listener) { listeners.remove(listener); }
	public java.util.List<ChatEventListener> getListeners() { return listeners; }

	public String getDraft() { return draft; }
	public void setDraft(String draft) { this.draft = draft; }

	/** The history, oldest first, read from the table on first use. */
	public synchronized ArrayList<ChatConversation> getMessages() {
		if (messages == null) {
			messages = new ArrayList<ChatConversation>();
			Cursor c = session.getDatabase().rawQuery("SELECT " + COLUMNS + " FROM " + getTableName() + " ORDER BY msg_time, _id", null);
			try {
				while (c.moveToNext()) messages.add(fromRow(c));
			} finally {
				c.close();
			}
		}
		return messages;
	}

	private ChatConversation fromRow(Cursor c) {
		int senderId = c.getInt(0);
		ChatConversation.ContentType type = ChatConversation.ContentType.values()[c.getInt(3)];
		ChatConversation.MessageType status = ChatConversation.MessageType.values()[c.getInt(13)];
		Long serverId = c.isNull(2) ? null : c.getLong(2);
		Date date = new Date(c.getLong(4));
		String meta = c.getString(10);
		CharSequence text = type == ChatConversation.ContentType.TEXT ? meta : null;
		ChatConversation message = senderId == session.getUserId()
				? new SentMessage(this, senderId, c.getInt(1), serverId, type, date, text, c.getFloat(9), status)
				: new ChatMessage(this, senderId, c.getInt(1), serverId, type, date, text, c.getFloat(9), status);
		message.setRead(c.getInt(5) != 0);
		message.setTargetReceived(c.getInt(6) != 0);
		message.setLocation(c.getFloat(7), c.getFloat(8));
		message.setMetaData(meta);
		message.setTempFile(c.getString(12), c.getInt(11));
		message.setLocalId(c.getInt(14));
		return message;
	}

	private ContentValues toRow(ChatConversation message) {
		ContentValues row = new ContentValues();
		row.put("sender_id", message.getSenderId());
		row.put("receiver_id", message.getReceiverId());
		row.put("msg_id", message.getServerId());
		row.put("data_type", message.getContentType().ordinal());
		row.put("msg_time", message.getDate().getTime());
		row.put("read", message.isRead() ? 1 : 0);
		row.put("target_received", message.isTargetReceived() ? 1 : 0);
		row.put("latitude", message.getLatitude());
		row.put("longitude", message.getLongitude());
		row.put("msg_length", message.getVoiceLength());
		row.put("meta_data", message.getMetaData() != null ? message.getMetaData()
				: message.getText() != null ? message.getText().toString() : null);
		row.put("storage_type", message.getStorageType());
		row.put("temp_file", message.getTempFile());
		row.put("msg_status", message.getStatus().ordinal());
		return row;
	}

	/** Adds a message to the history (table and list) and to the conversation's recent entry. */
	public synchronized void addMessage(ChatConversation message) {
		long id = session.getDatabase().insert(getTableName(), null, toRow(message));
		message.setLocalId((int) id);
		getMessages().add(message);
		ContactEntry entry = session.getChatManager().getEntry(target.getId(), group);
		entry.setLastMessage(message);
		for (ConversationListener listener : session.getChatManager().getConversationListeners()) {
			listener.onConversationUpdated(entry);
		}
		if (message instanceof ChatMessage && !message.isRead()) {
			entry.setCounts(entry.getUnreadCount() + 1,
					entry.getAudioCount() + (message.getContentType() == ChatConversation.ContentType.VOICE ? 1 : 0));
			session.getUnreadManager().notifyUnreadChanged();
		}
	}

	/** Writes a changed message back to the table; a message read lowers the unread count. */
	public synchronized void messageChanged(ChatConversation message) {
		session.getDatabase().update(getTableName(), toRow(message), "_id = ?", new String[] { String.valueOf(message.getLocalId()) });
		if (message instanceof ChatMessage && message.isRead()) {
			int unread = 0, audio = 0;
			for (ChatConversation m : getMessages()) {
				if (m instanceof ChatMessage && !m.isRead()) {
					unread++;
					if (m.getContentType() == ChatConversation.ContentType.VOICE && !((ChatMessage) m).isPlayed()) audio++;
				}
			}
			session.getChatManager().getEntry(target.getId(), group).setCounts(unread, audio);
			session.getUnreadManager().notifyUnreadChanged();
		}
	}

	/** Removes a message from the history. */
	public synchronized void removeMessage(ChatConversation message) {
		session.getDatabase().delete(getTableName(), "_id = ?", new String[] { String.valueOf(message.getLocalId()) });
		getMessages().remove(message);
	}

	/** The oldest received voice message not yet played, null when none is left. */
	public synchronized ChatMessage getLatestAudioMessage() {
		for (ChatConversation message : getMessages()) {
			if (message instanceof ChatMessage && message.getContentType() == ChatConversation.ContentType.VOICE
					&& !((ChatMessage) message).isPlayed()) {
				return (ChatMessage) message;
			}
		}
		return null;
	}

	/** Empties the history. */
	public synchronized void clear() {
		session.getDatabase().delete(getTableName(), null, null);
		getMessages().clear();
	}
}
