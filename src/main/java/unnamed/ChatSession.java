package unnamed;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.location.Location;
import android.location.LocationManager;
import android.media.AudioFormat;
import android.media.MediaRecorder;

import com.allara.teamwork.base.connection.message.TBDataMessage;
import com.allara.teamwork.base.connection.message.TBMessageProtocol;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.math.BigInteger;

import java.util.ArrayList;
import java.util.Date;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * One conversation, with a contact or a group. Its history is the account's table msgs_history_P<id>
 * (one-to-one) or msgs_history_GP<id> (group), in the columns the Flutter side's migration reads; media
 * files are AccountData<tbId>/Voices|Images/<P<id>|GP<id>>/<msg_id>.ilbc|.jpg on the SD card (storage
 * type 0) or in the app's files (1). Messages travel over the session's connection as TBDataMessages
 * (see Session.MessageRouter for the wire form).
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
	private volatile Contact typingContact;
	private boolean typing;
	private AudioRecorder recorder;
	private OutgoingMessage recording;
	private long recordingStart;
	private int remainingShown;

	/** A voice message is at most 30 s long (it goes in one frame of the connection); its last 10 s are counted down. */
	static final int MAX_RECORDING_SECONDS = 30, COUNTDOWN_SECONDS = 10;

	public ChatSession(Session session, ChatTarget target, boolean group) {
		this.session = session;
		this.target = target;
		this.group = group;
		session.getDatabase().execSQL("CREATE TABLE IF NOT EXISTS " + getTableName() + " (sender_id INTEGER,"
				+ " receiver_id INTEGER, msg_id INTEGER, data_type INTEGER, msg_time INTEGER, read INTEGER,"
				+ " target_received INTEGER, latitude REAL, longitude REAL, msg_length REAL, meta_data TEXT,"
				+ " storage_type INTEGER, temp_file TEXT, msg_status INTEGER, _id INTEGER PRIMARY KEY AUTOINCREMENT)");
	}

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
				? new OutgoingMessage(this, senderId, c.getInt(1), serverId, type, date, text, c.getFloat(9), status)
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
		// The history is read before the row goes in, so a first read does not hold it twice.
		ArrayList<ChatConversation> history = getMessages();
		long id = session.getDatabase().insert(getTableName(), null, toRow(message));
		message.setLocalId((int) id);
		history.add(message);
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
			countUnread(session.getChatManager().getEntry(target.getId(), group));
		}
	}

	/** Sets the entry's unread and unplayed-voice counts from the history. */
	private void countUnread(ContactEntry entry) {
		int unread = 0, audio = 0;
		for (ChatConversation m : getMessages()) {
			if (m instanceof ChatMessage && !m.isRead()) {
				unread++;
				if (m.getContentType() == ChatConversation.ContentType.VOICE && !((ChatMessage) m).isPlayed()) audio++;
			}
		}
		entry.setCounts(unread, audio);
		session.getUnreadManager().notifyUnreadChanged();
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
	// ---- sending ----

	private int myId() { return session.getUserId(); }

	private OutgoingMessage outgoing(ChatConversation.ContentType type, CharSequence text, float length, boolean geotag) {
		OutgoingMessage message = new OutgoingMessage(this, myId(), target.getId(), null, type, new Date(), text, length,
				ChatConversation.MessageType.PENDING);
		if (geotag) {
			Location location = lastLocation();
			if (location != null) message.setLocation((float) location.getLatitude(), (float) location.getLongitude());
		}
		return message;
	}

	private Location lastLocation() {
		try {
			LocationManager manager = (LocationManager) session.getContext().getSystemService(Context.LOCATION_SERVICE);
			Location gps = manager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
			return gps != null ? gps : manager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
		} catch (Exception e) {
			return null;
		}
	}

	private void fireAdded(ChatRecord message) {
		fireSent(message, 0);
	}

	/**
	 * Tells the listeners of a sent message's change (0 added, 1 updated, 2 failed, 3 numbered by the
	 * server or received, 4 read) in the callbacks of its kind: voice "Message...", image "SystemMessage...",
	 * text "Notice...".
	 */
	private void fireSent(ChatRecord message, int event) {
		ChatConversation.ContentType kind = message.getContentType();
		for (ChatEventListener listener : listeners) {
			if (kind == ChatConversation.ContentType.VOICE) {
				if (event == 0) listener.onMessageAdded(message);
				else if (event == 2) listener.onMessageFailed(message);
				else if (event == 3) listener.onMessageDelivered(message);
				else if (event == 4) listener.onMessageRead(message);
				else listener.onMessageUpdated(message);
			} else if (kind == ChatConversation.ContentType.IMAGE) {
				if (event == 0) listener.onSystemMessageAdded(message);
				else if (event == 2) listener.onSystemMessageFailed(message);
				else if (event == 4) listener.onSystemMessageRead(message);
				else listener.onSystemMessageUpdated(message);
			} else {
				if (event == 0) listener.onNoticeAdded(message);
				else if (event == 2) listener.onNoticeFailed(message);
				else if (event == 4) listener.onNoticeRead(message);
				else listener.onNoticeUpdated(message);
			}
		}
	}

	/** Sends a text (and the last known location when geotag is set). */
	public void sendTextMessage(String text, Object extra, boolean geotag) {
		OutgoingMessage message = outgoing(ChatConversation.ContentType.TEXT, text, 0, geotag);
		message.setMetaData(text);
		typing = false; // the text ends the typing; the other side's hint goes with its arrival
		addMessage(message);
		fireAdded(message);
		transmit(message, null);
	}

	/** Sends a picture (blocking: call it off the UI thread): uploads it, then sends its address. */
	public void sendImage(Bitmap bitmap) {
		OutgoingMessage message = outgoing(ChatConversation.ContentType.IMAGE, null, 0, false);
		addMessage(message);
		ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
		bitmap.compress(Bitmap.CompressFormat.JPEG, 85, jpeg);
		File file = mediaFile("Images", "local_" + message.getLocalId(), ".jpg");
		try {
			writeFile(file, jpeg.toByteArray());
			message.setTempFile(file.getAbsolutePath(), storageType());
		} catch (Exception e) {
			Logger.warn("image store: " + e);
		}
		fireAdded(message);
		ApiResult upload = ApiClient.call("uploadImage", "token", session.getToken(),
				"image", android.util.Base64.encodeToString(jpeg.toByteArray(), android.util.Base64.NO_WRAP));
		if (!upload.isSuccess()) {
			failed(message);
			return;
		}
		JSONObject answer = upload.getJson();
		message.setMetaData(answer.optString("url") + ";" + answer.optString("previewUrl", answer.optString("url")) + ";" + (jpeg.size() + 1023) / 1024);
		messageChanged(message);
		transmit(message, null);
	}

	/** Sends a copy of another conversation's image or voice message here. */
	void forward(ChatConversation original) {
		OutgoingMessage message = outgoing(original.getContentType(), original.getText(), original.getVoiceLength(), false);
		message.setMetaData(original.getMetaData());
		boolean voice = original.getContentType() == ChatConversation.ContentType.VOICE;
		byte[] media = original.getTempFile() != null && original.getTempFile().length() > 0
				? readFile(new File(original.getTempFile())) : null;
		if (media != null) {
			// The copy gets its own file, so numbering or deleting it leaves the original's alone.
			File copy = mediaFile(voice ? "Voices" : "Images", "temp_" + System.currentTimeMillis(), voice ? ".ilbc" : ".jpg");
			try {
				writeFile(copy, media);
				message.setTempFile(copy.getAbsolutePath(), storageType());
			} catch (Exception e) {
				Logger.warn("forward store: " + e);
			}
		}
		addMessage(message);
		fireAdded(message);
		transmit(message, voice ? media : null);
	}

	/** Sends a sent message again; false if the connection is down. */
	public boolean resend(ChatRecord message) {
		if (!session.getConnectionManager().isConnected()) return false;
		message.setStatus(ChatConversation.MessageType.PENDING);
		messageChanged(message);
		byte[] payload = null;
		if (message.getContentType() == ChatConversation.ContentType.VOICE && message.getTempFile() != null) {
			payload = readFile(new File(message.getTempFile()));
		}
		transmit(message, payload);
		return true;
	}

	/** Puts the message on the connection; without one it fails at once. */
	private void transmit(ChatRecord message, byte[] payload) {
		TBDataMessage data = new TBDataMessage();
		data.setSenderId(myId());
		data.setReceiverId(target.getId());
		data.setReceiverType(group ? TBMessageProtocol.ReceiverType.GROUP : TBMessageProtocol.ReceiverType.INDIVIDUAL);
		data.setDataType(TBMessageProtocol.DataType.DISCRETE_ASYNC);
		data.setCreateDate(message.getDate());
		data.setMsgChunkNum(1);
		int wireId = session.getChatManager().registerPending(message);
		data.setLocalMsgId(wireId);
		data.setId(BigInteger.ZERO);
		data.setMsgData(Session.MessageRouter.pack(message, payload));
		// In transmission before it goes: the server's answer may come back before send returns.
		message.setStatus(ChatConversation.MessageType.TRANSMITTING);
		if (!session.getConnectionManager().send(data)) {
			session.getChatManager().takePending(wireId);
			failed(message);
			return;
		}
		messageChanged(message);
		fireSent(message, 1);
	}

	/** Tells the sender of a received message that it is here (read false) or was read. */
	void acknowledge(ChatMessage message, boolean read) {
		if (message.getServerId() == null) return;
		session.getConnectionManager().sendNotice(message.getSenderId(), false, "{\"kind\":\"" + (read ? "read" : "received")
				+ "\",\"id\":" + message.getServerId() + ",\"group\":" + (group ? target.getId() : 0) + "}");
	}

	/** The receiver has the sent message (read false) or read it. */
	void acknowledged(ChatRecord message, boolean read) {
		if (read) message.setRead(true); else message.setTargetReceived(true);
		messageChanged(message);
		fireSent(message, read ? 4 : 3);
	}

	void failed(ChatRecord message) {
		message.setStatus(ChatConversation.MessageType.ERROR);
		messageChanged(message);
		fireSent(message, 2);
	}

	/** The server numbered a sent message: it is sent. */
	void delivered(ChatRecord message, long serverId) {
		message.setServerId(serverId);
		message.setStatus(ChatConversation.MessageType.NORMAL);
		if (message.getContentType() != ChatConversation.ContentType.TEXT && message.getTempFile() != null) {
			File named = mediaFile(message.getContentType() == ChatConversation.ContentType.VOICE ? "Voices" : "Images",
					String.valueOf(serverId), message.getContentType() == ChatConversation.ContentType.VOICE ? ".ilbc" : ".jpg");
			if (new File(message.getTempFile()).renameTo(named)) message.setTempFile(named.getAbsolutePath(), storageType());
		}
		messageChanged(message);
		fireSent(message, 3);
	}

	/** A message from the connection for this conversation: kept, and the listeners told. */
	void received(ChatMessage message, byte[] payload) {
		if (payload != null && message.getContentType() == ChatConversation.ContentType.VOICE) {
			File file = mediaFile("Voices", String.valueOf(message.getServerId()), ".ilbc");
			try {
				writeFile(file, payload);
				message.setTempFile(file.getAbsolutePath(), storageType());
			} catch (Exception e) {
				Logger.warn("voice store: " + e);
			}
			UsageTracker.getInstance().countVoiceMessage(false);
		}
		typingContact = null;
		addMessage(message);
		for (ChatEventListener listener : listeners) {
			if (message.getContentType() == ChatConversation.ContentType.VOICE) {
				listener.onChatMessageChanged(message, false, false);
				listener.onChatMessageArrived(message);
			} else if (message.getContentType() == ChatConversation.ContentType.IMAGE) {
				listener.onChatMessageQueued(message);
			} else {
				listener.onChatMessageReceived(message);
			}
		}
	}

	// ---- typing ----

	public Contact getTypingContact() { return typingContact; }

	void setTypingContact(Contact contact) {
		Contact previous = typingContact;
		typingContact = contact;
		for (ChatEventListener listener : listeners) {
			if (contact != null) listener.onTypingStarted(contact); else if (previous != null) listener.onTypingStopped(previous);
		}
	}

	public void notifyTypingStarted() {
		if (!typing) session.getConnectionManager().sendTyping(this, typing = true);
	}

	public void notifyTypingStopped() {
		if (typing) session.getConnectionManager().sendTyping(this, typing = false);
	}

	/** The screen leaves the conversation: typing ends. */
	public void disconnect() { notifyTypingStopped(); }

	// ---- voice ----

	/** Starts recording a voice message; particles and the other flags only change the screen's effects. */
	public synchronized void startRecording(boolean geotag, boolean send, boolean particles, Object extra) {
		if (recorder != null) return;
		recording = outgoing(ChatConversation.ContentType.VOICE, null, 0, geotag);
		File file = mediaFile("Voices", "temp_" + System.currentTimeMillis(), ".ilbc");
		recorder = new AudioRecorder(MediaRecorder.AudioSource.MIC, AudioConstants.SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO,
				AudioFormat.ENCODING_PCM_16BIT, AudioConstants.RECORD_FORMAT);
		recorder.setOutputFile(file.getAbsolutePath());
		recorder.prepare();
		recording.setTempFile(file.getAbsolutePath(), storageType());
		recordingStart = System.currentTimeMillis();
		remainingShown = MAX_RECORDING_SECONDS + 1;
		final OutgoingMessage recorded = recording;
		recorder.setFrameListener(new AudioRecorder.FrameListener() {
			public boolean onFrame(long recordedMs, float volume) { return recordedFrame(recorded, recordedMs, volume); }
		});
		recorder.start(new Account(session.getAccountId()), null, null, false, false);
	}

	/**
	 * The listeners hear the volume, and the seconds left once they are few; at the end of the time
	 * the recording stops, as if the talk button had been released (onRecordingCanceled).
	 */
	private boolean recordedFrame(OutgoingMessage recorded, long recordedMs, float volume) {
		for (ChatEventListener listener : listeners) listener.onVolumeChanged(volume);
		int remaining = MAX_RECORDING_SECONDS - (int) (recordedMs / 1000);
		if (remaining > COUNTDOWN_SECONDS || remaining >= remainingShown) return remaining > 0;
		remainingShown = remaining;
		for (ChatEventListener listener : listeners) {
			if (remaining > 0) listener.onRemainingChanged(recorded, remaining); else listener.onRecordingCanceled(recorded);
		}
		return remaining > 0;
	}

	/** A voice message shorter than a second is not sent. */
	public synchronized boolean isRecordingLongEnough() {
		return recorder != null && System.currentTimeMillis() - recordingStart >= 1000;
	}

	/** Stops recording and sends the voice message. */
	public synchronized void finishRecording() {
		if (recorder == null) return;
		// A recording too short to send (the screen shows so) is dropped like a cancelled one.
		boolean longEnough = isRecordingLongEnough();
		recorder.stop();
		recorder.release();
		OutgoingMessage message = recording;
		boolean ok = recorder.getState() != AudioRecorder.State.ERROR;
		recorder = null;
		recording = null;
		if (!longEnough) new File(message.getTempFile()).delete();
		if (!ok || !longEnough) return;
		message.setVoiceLength((System.currentTimeMillis() - recordingStart) / 1000f);
		UsageTracker.getInstance().countVoiceMessage(true);
		addMessage(message);
		fireAdded(message);
		transmit(message, readFile(new File(message.getTempFile())));
	}

	/** Stops recording and drops it. */
	public synchronized void cancelRecording() {
		if (recorder == null) return;
		recorder.stop();
		recorder.release();
		new File(recording.getTempFile()).delete();
		for (ChatEventListener listener : listeners) listener.onRecordingCanceled(recording);
		recorder = null;
		recording = null;
	}

	// ---- lookups and files ----

	public synchronized ChatConversation getMessage(ChatConversation.MessageId id) {
		for (ChatConversation message : getMessages()) {
			if (id.matches(message)) return message;
		}
		return null;
	}

	/** Deletes these messages and their files. */
	public synchronized void deleteMessages(ArrayList<ChatConversation> doomed) {
		for (ChatConversation message : doomed) {
			if (message.getTempFile() != null && message.getTempFile().length() > 0) new File(message.getTempFile()).delete();
			removeMessage(message);
			for (ChatEventListener listener : listeners) {
				if (message instanceof ChatRecord) listener.onMessageRemoved((ChatRecord) message);
				else listener.onChatMessageRemoved((ChatMessage) message);
			}
		}
		// Only a listed conversation has counts; a chat not in the list gets no entry from this.
		ContactEntry entry = session.getChatManager().findConversation(target.getId(), group);
		if (entry != null) countUnread(entry);
	}

	private int storageType() { return StorageUtils.isExternalStorageAvailable() ? 0 : 1; }

	/** AccountData<tbId>/<kind>/<P<id>|GP<id>>/<name><ext>, on the SD card or in the app's files. */
	private File mediaFile(String kind, String name, String ext) {
		String root = StorageUtils.isExternalStorageAvailable() ? StorageUtils.getExternalRoot() + "/TalkBox"
				: session.getContext().getFilesDir().getAbsolutePath();
		File folder = new File(root + "/AccountData" + session.getAccountId() + "/" + kind + "/" + (group ? "GP" : "P") + target.getId());
		folder.mkdirs();
		return new File(folder, name + ext);
	}

	private static byte[] readFile(File file) {
		try {
			FileInputStream in = new FileInputStream(file);
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[8192];
			for (int n; (n = in.read(buffer)) > 0; ) out.write(buffer, 0, n);
			in.close();
			return out.toByteArray();
		} catch (Exception e) {
			return null;
		}
	}

	private static void writeFile(File file, byte[] data) throws IOException {
		try (FileOutputStream out = new FileOutputStream(file)) {
			out.write(data);
		}
	}
}
