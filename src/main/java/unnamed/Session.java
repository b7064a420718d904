package unnamed;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.allara.teamwork.base.api.TeamworkApiConfig;
import com.allara.teamwork.base.connection.TBConnection;
import com.allara.teamwork.base.connection.TBConnectionError;
import com.allara.teamwork.base.connection.TBConnectionListener;
import com.allara.teamwork.base.connection.TBTCPConnection;
import com.allara.teamwork.base.connection.TBMessageListener;
import com.allara.teamwork.base.connection.TBTCPConnectionConfigure;
import com.allara.teamwork.base.connection.message.TBBaseMessage;
import com.allara.teamwork.base.connection.message.TBDataMessage;
import com.allara.teamwork.base.connection.message.TBMessageProtocol;
import com.allara.teamwork.base.session.AccessToken;

import org.json.JSONObject;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * One account's session, kept by TBConnectService: its login (token from the login result), its local
 * store (the SQLite file <id>_conversations.db), the managers the screens call, and the live message
 * connection (TBTCPConnection against the server's connector API). The account's own state (token,
 * names, profile, settings) is kept in the preferences file "Account<id>".
 */
public class Session {

	public static final int STATE_DISCONNECTED = 0;
	public static final int STATE_LOGGING_IN = 1;
	public static final int STATE_CONNECTING = 2;
	public static final int STATE_CONNECTED = 3;

	private final Context context;
	private final int accountId;
	private final SharedPreferences state;
	private final SQLiteDatabase database;
	private final Settings settings;
	private final ConnectionManager connectionManager = new ConnectionManager();
	private final ChatManager chatManager = new ChatManager();
	private final UnreadManager unreadManager = new UnreadManager();
	private final GroupManager groupManager = new GroupManager();
	private final ContactQuery contactQuery;
	private final ContactManager contactManager;
	private final CopyOnWriteArrayList<LoginCallback> loginCallbacks = new CopyOnWriteArrayList<LoginCallback>();
	private final java.util.Map<ChatConversation, android.text.Spannable> spannableCache =
			java.util.Collections.synchronizedMap(new java.util.WeakHashMap<ChatConversation, android.text.Spannable>());
	private UserProfile profile;
	private String token;
	private boolean loggedIn;
	private boolean inBackground;
	private boolean visible;

	public Session(Context context, int accountId) {
		this.context = context.getApplicationContext();
		this.accountId = accountId;
		this.state = this.context.getSharedPreferences("Account" + accountId, Context.MODE_PRIVATE);
		this.settings = new Settings();
		this.database = new Store(this.context, accountId).getWritableDatabase();
		this.token = state.getString("token", null);
		this.profile = new UserProfile(state.getString("loginName", null), state.getString("firstName", null),
				state.getString("lastName", null), state.getString("email", null), state.getString("avatarUrl", null));
		this.contactQuery = new ContactQuery(database);
		this.contactManager = new ContactManager(this, contactQuery);
	}

	/** The account's SQLite file, named as the Flutter side's migration looks for it (schema version 4). */
	private static class Store extends SQLiteOpenHelper {
		Store(Context context, int accountId) {
			super(context, accountId + "_conversations.db", null, 4);
		}

		@Override
		public void onCreate(SQLiteDatabase db) { }

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) { }
	}

	public SQLiteDatabase getDatabase() { return database; }
	public Context getContext() { return context; }

	// ---- identity ----
	public int getAccountId() { return accountId; }
	/** The user's TB id: the account id. */
	public int getUserId() { return accountId; }
	public String getAccountName() { return state.getString("loginName", null); }
	/** The token the server issued at login; the API and the message connection use it. */
	public String getToken() { return token; }
	public int getCountryCode() { return state.getInt("countryCode", 0); }
	public UserProfile getProfile() { return profile; }

	// ---- managers ----
	public Settings getSettings() { return settings; }
	public ConnectionManager getConnectionManager() { return connectionManager; }
	public ChatManager getChatManager() { return chatManager; }
	public UnreadManager getUnreadManager() { return unreadManager; }
	public GroupManager getGroupManager() { return groupManager; }
	public ContactManager getContactManager() { return contactManager; }
	public ContactQuery getContactQuery() { return contactQuery; }
	/** Message texts with their emoticons already drawn, for the chat screen's rows. */
	public java.util.Map<ChatConversation, android.text.Spannable> getSpannableCache() { return spannableCache; }

	// ---- login ----
	public void addLoginCallback(LoginCallback callback) { loginCallbacks.addIfAbsent(callback); }
	public void removeLoginCallback(LoginCallback callback) { loginCallbacks.remove(callback); }

	/** Takes over a successful login's result: token, names and keys; then connects. */
	public synchronized void applyLogin(LoginResult result) {
		token = result.getToken();
		state.edit().putString("token", token).putString("loginName", result.getLoginName())
				.putString("firstName", result.getProfileName()).putString("avatarUrl", result.getAvatarUrl())
				.putInt("countryCode", result.getJson().optInt("countryCode")).commit();
		profile = new UserProfile(result.getLoginName(), result.getProfileName(), null, profile.getEmail(), result.getAvatarUrl());
		JSONObject json = result.getJson();
		Preferences.setNews(json.isNull("newsImageUrl") ? null : json.optString("newsImageUrl"), json.isNull("newsFeedUrl") ? null : json.optString("newsFeedUrl"));
		setLoggedIn(true);
		connectionManager.connect(result.getConnectorUrl());
	}

	/** Logs in again with the given credentials, off the calling thread; the login callbacks hear it. */
	public void relogin(final LoginCredentials credentials) {
		if (credentials == null) return;
		new Thread(new Runnable() {
			public void run() {
				for (LoginCallback callback : loginCallbacks) callback.onLoginStart();
				connectionManager.setState(STATE_LOGGING_IN, null);
				LoginResult result = ApiClient.login(credentials);
				if (result.isSuccess()) {
					for (LoginCallback callback : loginCallbacks) callback.onSearchingServer();
					applyLogin(result);
				} else {
					// Not logged in, whatever the last run left: a tap on the header logs in again.
					setLoggedIn(false);
					connectionManager.setState(STATE_DISCONNECTED, null);
				}
				for (LoginCallback callback : loginCallbacks) callback.onLoginResult(result);
			}
		}, "relogin").start();
	}

	/** Connects again with the token held, if logged in. */
	public void reconnect() {
		if (loggedIn && token != null) connectionManager.connect(null);
	}

	public boolean isLoggedIn() { return loggedIn; }

	public void setLoggedIn(boolean loggedIn) {
		this.loggedIn = loggedIn;
		Preferences.setLoggedIn(loggedIn);
	}

	/** Forgets the login: closes the connection and drops the token. */
	public synchronized void clearSession() {
		connectionManager.disconnect();
		token = null;
		state.edit().remove("token").commit();
	}

	public void saveState() {
		state.edit().putBoolean("autoLogin", settings.autoLogin).putBoolean("textPreview", settings.textPreview)
				.putBoolean("broadcastPushOff", settings.broadcastPushOff).putBoolean("broadcastMessageOff", settings.broadcastMessageOff)
				.commit();
	}

	/** Closes the connection and the store: the session ends (logout). */
	public void close() {
		connectionManager.disconnect();
		database.close();
	}

	/** The account was just linked on this device: fetch its contacts. */
	public void onLinked() { syncContacts(); }

	/** Fetches contacts and friend requests from the server, off the calling thread. */
	public void syncContacts() {
		new Thread(new Runnable() {
			public void run() { contactManager.sync(); }
		}, "contact-sync").start();
	}

	public void startSync() { syncContacts(); }

	public void setInBackground(boolean background) {
		inBackground = background;
		connectionManager.setInBackground(background);
	}

	public boolean isInBackground() { return inBackground; }
	public void setVisible(boolean visible) { this.visible = visible; }

	/** Changes the password (blocking) and keeps the new one for the next login. */
	public ApiResult changePassword(String oldPassword, String newPassword) {
		ApiResult result = ApiClient.changePassword(token, oldPassword, newPassword);
		if (result.isSuccess()) Preferences.setPassword(newPassword);
		return result;
	}

	// ---- the managers ----

	/** The account's settings (kept with the account's state). */
	public class Settings {
		private boolean autoLogin = state.getBoolean("autoLogin", true);
		private boolean textPreview = state.getBoolean("textPreview", true);
		private boolean broadcastPushOff = state.getBoolean("broadcastPushOff", false);
		private boolean broadcastMessageOff = state.getBoolean("broadcastMessageOff", false);

		public boolean isAutoLoginEnabled() { return autoLogin; }
		public boolean isTextPreviewEnabled() { return textPreview; }
		public void setTextPreviewEnabled(boolean value) { textPreview = value; saveState(); }

		/**
		 * The stored flags are the inverse of the settings screens' toggles: first = broadcast
		 * pushes off, second = broadcast messages off. The screens set what the toggles show.
		 */
		public android.util.Pair<Boolean, Boolean> getBroadcastSettings() {
			return new android.util.Pair<Boolean, Boolean>(broadcastPushOff, broadcastMessageOff);
		}

		public void setBroadcastSettings(boolean push, boolean message) {
			broadcastPushOff = !push;
			broadcastMessageOff = !message;
			saveState();
		}
	}

	/**
	 * The live message connection: TBTCPConnection to the server the connector API names, with the
	 * login's token. Its states map to 0 disconnected, 2 connecting, 3 connected (1 while logging in);
	 * a handshake the server rejects (codes 2031x) is the error event 4: log in again.
	 */
	public class ConnectionManager implements TBConnectionListener, TBMessageListener {
		private final CopyOnWriteArrayList<SessionEventListener> listeners = new CopyOnWriteArrayList<SessionEventListener>();
		private volatile int connectionState = STATE_DISCONNECTED;
		private TBTCPConnection connection;

		public void addSessionListener(SessionEventListener listener) { listeners.addIfAbsent(listener); }
		public void removeSessionListener(SessionEventListener listener) { listeners.remove(listener); }
		public int getState() { return connectionState; }
		public boolean isConnected() { return connectionState == STATE_CONNECTED; }
		/** A connection is up or being set up. */
		public boolean isActive() { return connectionState != STATE_DISCONNECTED; }
		public synchronized TBTCPConnection getConnection() { return connection; }

		void setState(int newState, ActivityEvent event) {
			connectionState = newState;
			for (SessionEventListener listener : listeners) listener.onConnectionStateChanged(newState, event);
		}

		/** Opens the connection; connectorUrl is the connector API's host, null for the API's own. */
		synchronized void connect(String connectorUrl) {
			if (token == null || !AppGlobals.isNetworkAvailable()) return;
			String host = connectorUrl;
			if (host == null) {
				String api = ApiConfig.serverUrl;
				int path = api.indexOf("/app/api/");
				host = path >= 0 ? api.substring(0, path + 1) : api;
			}
			TeamworkApiConfig.INSTANCE.setAPI_DOMAIN(host);
			if (connection != null) connection.close(null);
			connection = new TBTCPConnection(context, new AccessToken(accountId, token), "talkbox",
					TeamworkApiConfig.INSTANCE.getAPI_DOMAIN(), AppGlobals.getDeviceId(), AppGlobals.getVersionName(),
					new TBTCPConnectionConfigure(true, false, false, 0), null);
			connection.addTBConnectionListener(this);
			connection.addTBMessageListener(this);
			connection.setInBackground(inBackground);
			setState(STATE_CONNECTING, null);
			connection.start();
		}

		synchronized void disconnect() {
			if (connection != null) {
				final TBTCPConnection closing = connection;
				connection = null;
				new Thread(new Runnable() {
					public void run() { closing.close(null); }
				}, "disconnect").start();
			}
			setState(STATE_DISCONNECTED, null);
		}

		synchronized void setInBackground(boolean background) {
			if (connection != null) connection.setInBackground(background);
		}

		/** Puts a message on the connection; false when not connected. */
		synchronized boolean send(TBBaseMessage message) {
			if (connection == null || !isConnected()) return false;
			connection.sendMessage(message);
			return true;
		}

		/** Tells the conversation's other side that this user started or stopped typing. */
		void sendTyping(ChatSession chat, boolean typing) {
			sendNotice(chat.getTarget().getId(), chat.isGroup(), "{\"kind\":\"typing\",\"on\":" + typing + "}");
		}

		/** Sends a notice (a SYSTEM_MESSAGE of this JSON) to a user or to a group's members. */
		void sendNotice(int receiverId, boolean group, String json) {
			TBDataMessage message = new TBDataMessage();
			message.setId(java.math.BigInteger.ZERO);
			message.setSenderId(accountId);
			message.setReceiverId(receiverId);
			message.setReceiverType(group ? TBMessageProtocol.ReceiverType.GROUP : TBMessageProtocol.ReceiverType.INDIVIDUAL);
			message.setDataType(TBMessageProtocol.DataType.SYSTEM_MESSAGE);
			message.setCreateDate(new Date());
			message.setMsgData(json.getBytes());
			send(message);
		}

		@Override
		public void onMessageReceived(TBBaseMessage message) {
			MessageRouter.route(Session.this, message);
		}

		@Override
		public void onStateChanged(TBConnection source, TBConnection.ConnectionState newState, Exception error) {
			if (source != getConnection()) return;
			ActivityEvent event = null;
			if (error instanceof TBConnectionError) {
				int code = ((TBConnectionError) error).getErrorCode();
				event = code >= 20311 && code <= 20317
						? new ActivityEvent(ActivityEvent.CODE_RELOGIN, ((TBConnectionError) error).getErrorMessage())
						: new ActivityEvent(code, ((TBConnectionError) error).getErrorMessage());
				// A rejected session is no longer logged in: the next reconnect (a header tap, the alert's Login) logs in again.
				if (event.getCode() == ActivityEvent.CODE_RELOGIN) setLoggedIn(false);
			}
			int mapped = newState == TBConnection.ConnectionState.CONNECTED ? STATE_CONNECTED
					: newState == TBConnection.ConnectionState.CONNECTING ? STATE_CONNECTING : STATE_DISCONNECTED;
			setState(mapped, event);
		}
	}

	/** The account's conversations (ChatSessions) and its recent-conversation entries. */
	public class ChatManager {
		private final CopyOnWriteArrayList<ChatEventListener> chatListeners = new CopyOnWriteArrayList<ChatEventListener>();
		private final CopyOnWriteArrayList<ChannelEventListener> channelListeners = new CopyOnWriteArrayList<ChannelEventListener>();
		private final CopyOnWriteArrayList<ConversationListener> conversationListeners = new CopyOnWriteArrayList<ConversationListener>();
		private final HashMap<String, ChatSession> sessions = new HashMap<String, ChatSession>();
		private final HashMap<String, ContactEntry> entries = new HashMap<String, ContactEntry>();

		public void addChatListener(ChatEventListener listener) { chatListeners.addIfAbsent(listener); }
		public void removeChatListener(ChatEventListener listener) { chatListeners.remove(listener); }
		public void addChannelListener(ChannelEventListener listener) { channelListeners.addIfAbsent(listener); }
		public void removeChannelListener(ChannelEventListener listener) { channelListeners.remove(listener); }
		public void addListener(ConversationListener listener) { conversationListeners.addIfAbsent(listener); }
		public void removeListener(ConversationListener listener) { conversationListeners.remove(listener); }
		public List<ConversationListener> getConversationListeners() { return conversationListeners; }

		/** The conversation with a contact or group; made on first use. Null if the target is unknown. */
		public synchronized ChatSession getChatSession(int id, boolean group) {
			String key = (group ? "GP" : "P") + id;
			ChatSession session = sessions.get(key);
			if (session == null) {
				ChatTarget target = group ? (ChatTarget) groupManager.getGroup(id) : (ChatTarget) contactManager.getContact(id);
				if (target == null) return null;
				session = new ChatSession(Session.this, target, group);
				sessions.put(key, session);
			}
			return session;
		}

		private final HashMap<Integer, ChatRecord> pending = new HashMap<Integer, ChatRecord>();
		private int nextWireId = (int) (System.currentTimeMillis() & 0x3fffffff);

		/** Numbers a message being sent, so the server's answer finds it. */
		synchronized int registerPending(ChatRecord message) {
			int id = ++nextWireId;
			pending.put(id, message);
			return id;
		}

		synchronized ChatRecord takePending(int wireId) {
			return pending.remove(wireId);
		}

		/** Sends a copy of a message to each of these conversations. */
		public void forwardMessage(ChatConversation message, ArrayList<ChatSession> destinations) {
			for (ChatSession destination : destinations) {
				if (message.getContentType() == ChatConversation.ContentType.TEXT) {
					destination.sendTextMessage(message.getText() != null ? message.getText().toString() : "", null, false);
				} else {
					destination.forward(message);
				}
			}
		}

		/** Deletes every stored message of the account, in every conversation. */
		public synchronized void removeAllMessages() {
			android.database.Cursor c = database.rawQuery("SELECT name FROM sqlite_master WHERE type = 'table' AND name LIKE 'msgs_history%'", null);
			try {
				while (c.moveToNext()) database.delete(c.getString(0), null, null);
			} finally {
				c.close();
			}
			for (ChatSession chat : sessions.values()) chat.getMessages().clear();
			for (ContactEntry entry : entries.values()) {
				entry.setLastMessage(null);
				entry.setCounts(0, 0);
			}
			unreadManager.notifyUnreadChanged();
		}

		/**
		 * Takes up a received voice message that failed to come in: the server keeps nothing it has
		 * delivered, so it is whole again only if its file is here.
		 */
		public ApiResult processIncoming(ChatSession chat, ChatMessage message) {
			boolean here = message.isAvailable(Session.this);
			if (here) {
				message.setStatus(ChatConversation.MessageType.NORMAL);
				chat.messageChanged(message);
			}
			JSONObject answer = new JSONObject();
			try {
				answer.put("success", here).put("message", here ? null : context.getString(com.torvedor.talkbox.R.string.Alert_Voice_Not_Found));
			} catch (Exception e) {
				// put only throws on a null name
			}
			return new ApiResult(answer);
		}

		/** The recent-conversation entries. */
		public synchronized Collection<ContactEntry> getEntries() {
			return new ArrayList<ContactEntry>(entries.values());
		}

		/** The entry of a conversation, made on first use. */
		public synchronized ContactEntry getEntry(int id, boolean group) {
			String key = (group ? "GP" : "P") + id;
			ContactEntry entry = entries.get(key);
			if (entry == null) {
				entry = new ContactEntry(id, group);
				entries.put(key, entry);
				for (ConversationListener listener : conversationListeners) listener.onConversationCreated(entry);
			}
			return entry;
		}

		/** The entry of a conversation, or null when there is none. */
		public synchronized ContactEntry findConversation(int id, boolean group) {
			return entries.get((group ? "GP" : "P") + id);
		}

		/** Deletes a conversation's history and its recent entry. */
		public void deleteConversation(ContactEntry entry) {
			ChatSession chat = getChatSession(entry.getId(), entry.isGroup());
			if (chat != null) chat.clear();
			synchronized (this) {
				entries.remove((entry.isGroup() ? "GP" : "P") + entry.getId());
			}
			for (ConversationListener listener : conversationListeners) listener.onConversationRemoved(entry);
			unreadManager.notifyUnreadChanged();
		}
	}

	/** The conversations with unread messages. */
	public class UnreadManager {
		private final CopyOnWriteArrayList<UnreadListener> listeners = new CopyOnWriteArrayList<UnreadListener>();

		public void addListener(UnreadListener listener) { listeners.addIfAbsent(listener); }
		public void removeListener(UnreadListener listener) { listeners.remove(listener); }

		public Collection<ContactEntry> getUnreadEntries() {
			ArrayList<ContactEntry> unread = new ArrayList<ContactEntry>();
			for (ContactEntry entry : chatManager.getEntries()) {
				if (entry.getUnreadCount() > 0) unread.add(entry);
			}
			return unread;
		}

		/** Tells the listeners that unread counts changed. */
		public void notifyUnreadChanged() {
			for (UnreadListener listener : listeners) listener.onUnreadChanged();
		}
	}

	/** The account's groups. */
	public class GroupManager {
		private final HashMap<Integer, ChatGroup> groups = new HashMap<Integer, ChatGroup>();

		public synchronized ChatGroup getGroup(int id) { return groups.get(id); }

		public synchronized void putGroup(ChatGroup group) { groups.put(group.getId(), group); }

		/** Leaves a group (blocking): the server's "leaveGroup"; this account is no member here any more, and the members left are told. */
		public ApiResult leaveGroup(ChatGroup group) {
			ApiResult result = ApiClient.call("leaveGroup", "token", token, "groupId", String.valueOf(group.getId()));
			if (result.isSuccess()) {
				group.memberRemoved(MessageRouter.contactOf(Session.this, accountId));
				connectionManager.sendNotice(group.getId(), true, "{\"kind\":\"left\",\"ids\":[" + accountId + "]}");
			}
			return result;
		}

		/** Creates a group with these members (blocking): the server's "createGroup"; data = the new group's id. */
		public ApiResult createGroup(String name, Integer[] memberIds) {
			org.json.JSONArray ids = new org.json.JSONArray();
			for (Integer id : memberIds) ids.put(id);
			ApiResult result = ApiClient.call("createGroup", "token", token, "name", name, "members", ids.toString());
			if (result.isSuccess() && result.getData() != null) {
				ChatGroup group = new ChatGroup(Session.this, Integer.parseInt(result.getData()), name);
				for (Integer id : memberIds) {
					Contact member = contactManager.getContact(id);
					if (member != null) group.getPendingMembers().add(member);
				}
				putGroup(group);
				group.announce(memberIds);
			}
			return result;
		}
	}
	/**
	 * The wire form of chat messages on the message connection (the server replacement relays it):
	 * a TBDataMessage of dataType 51 (DISCRETE_ASYNC), sender and receiver ids, receiverType 0 one
	 * user / 1 group, localMsgId the sender's number for it, createDate, msgChunkNum 1, and msgData =
	 * i32 LE length | meta JSON {"kind": "text"|"image"|"voice", "lat", "lon", "length", "meta"} | payload
	 * (the text in UTF-8; for a voice the TBTCPVoicePacket frames; none for an image, whose "meta" is
	 * "fullUrl;previewUrl;size"). The server answers the sender with dataType 5 (RETURNED_MSG_ID), the
	 * same localMsgId and msgId = its number, and delivers the message with that msgId. Typing is
	 * dataType 60 (SYSTEM_MESSAGE) with msgData {"kind":"typing","on":true|false}. The server's own notices come
	 * as dataType 60 from sender 0: {"kind":"friendRequest"} (a request arrived) and {"kind":"friendAdded","id":n}
	 * (n is now a friend). The receiver of a chat message answers its sender with the notice {"kind":"received"|"read","id":msgId,"group":groupId or 0},
	 * when it is stored and when it is shown. Who joins or leaves a group is told to its members by the
	 * group notice {"kind":"joined"|"left","ids":[user ids]} (joining adds "names":[their user names] and
	 * "name": the group's name).
	 */
	public static class MessageRouter {

		static byte[] pack(ChatConversation message, byte[] payload) {
			JSONObject meta = new JSONObject();
			try {
				meta.put("kind", message.getContentType().name().toLowerCase()).put("lat", message.getLatitude())
						.put("lon", message.getLongitude()).put("length", message.getVoiceLength()).put("meta", message.getMetaData());
			} catch (Exception e) {
				// put only throws on a bad number
			}
			byte[] metaBytes = meta.toString().getBytes();
			byte[] body = message.getContentType() == ChatConversation.ContentType.TEXT
					? (message.getText() != null ? message.getText().toString() : "").getBytes() : payload;
			ByteBuffer buffer = ByteBuffer.allocate(4 + metaBytes.length + (body != null ? body.length : 0)).order(ByteOrder.LITTLE_ENDIAN);
			buffer.putInt(metaBytes.length).put(metaBytes);
			if (body != null) buffer.put(body);
			return buffer.array();
		}

		static void route(Session session, TBBaseMessage message) {
			try {
				if (message.getDataType() == 5) {
					ChatRecord sent = session.chatManager.takePending(message.getLocalMsgId());
					if (sent != null) sent.getSession().delivered(sent, message.getId().longValue());
				} else if (message.getDataType() == TBMessageProtocol.DataType.DISCRETE_ASYNC && message instanceof TBDataMessage) {
					receive(session, (TBDataMessage) message);
				} else if (message.getDataType() == TBMessageProtocol.DataType.SYSTEM_MESSAGE && message instanceof TBDataMessage) {
					JSONObject json = new JSONObject(new String(((TBDataMessage) message).getMsgData()));
					if (message.getSenderId() == 0) {
						session.contactManager.onServerNotice(json.optString("kind"), json.optInt("id"));
						return;
					}
					// A receipt for a group message names its group; its sender's own chat is not made for it.
					ChatSession chat = json.optInt("group") > 0 ? null : chatOf(session, message);
					if (chat != null && "typing".equals(json.optString("kind"))) {
						chat.setTypingContact(json.optBoolean("on") ? contactOf(session, message.getSenderId()) : null);
					} else if (json.has("ids")) {
						ChatGroup group = session.groupManager.getGroup(message.getReceiverId());
						if (group != null && json.has("name") && ChatGroup.UNNAMED.equals(group.getName())) group.setName(json.getString("name"));
						for (int i = 0; group != null && i < json.getJSONArray("ids").length(); i++) {
							int id = json.getJSONArray("ids").getInt(i);
							Contact member = json.has("names") && session.contactManager.getContact(id) == null
									? new Contact(id, null, null, json.getJSONArray("names").getString(i), null, 0, false, true) : contactOf(session, id);
							if ("joined".equals(json.optString("kind"))) group.memberAdded(member); else group.memberRemoved(member);
						}
					} else if (json.has("id")) {
						ChatSession target = json.optInt("group") > 0 ? session.chatManager.getChatSession(json.optInt("group"), true) : chat;
						ChatConversation sent = target == null ? null
								: target.getMessage(ChatConversation.MessageId.fromServerId(java.math.BigInteger.valueOf(json.getLong("id"))));
						if (sent instanceof ChatRecord) target.acknowledged((ChatRecord) sent, "read".equals(json.optString("kind")));
					}
				}
			} catch (Exception e) {
				Logger.warn("message " + message.getDataType() + ": " + e);
			}
		}

		static Contact contactOf(Session session, int id) {
			Contact contact = session.contactManager.getContact(id);
			if (contact == null && id == session.accountId) return new Contact(id, session.profile.getFirstName(), null, session.getAccountName(), null, 0, false, true);
			return contact != null ? contact : new Contact(id, null, null, String.valueOf(id), null, 0, false, true);
		}

		/** The conversation a message belongs to; an unknown group is made known (unnamed). */
		private static ChatSession chatOf(Session session, TBBaseMessage message) {
			boolean group = message.getReceiverType() == TBMessageProtocol.ReceiverType.GROUP;
			int id = group ? message.getReceiverId() : message.getSenderId();
			if (group && session.groupManager.getGroup(id) == null) session.groupManager.putGroup(new ChatGroup(session, id, ChatGroup.UNNAMED));
			ChatSession chat = session.chatManager.getChatSession(id, group);
			if (chat == null && !group) {
				synchronized (session.chatManager) {
					chat = session.chatManager.sessions.get("P" + id);
					if (chat == null) session.chatManager.sessions.put("P" + id, chat = new ChatSession(session, contactOf(session, id), false));
				}
			}
			return chat;
		}

		private static void receive(Session session, TBDataMessage data) throws Exception {
			ChatSession chat = chatOf(session, data);
			JSONObject meta = new JSONObject(new String(data.getMetaData() != null ? data.getMetaData() : "{}".getBytes()));
			ChatConversation.ContentType type = ChatConversation.ContentType.valueOf(meta.optString("kind", "text").toUpperCase());
			byte[] payload = data.getPayload();
			String text = type == ChatConversation.ContentType.TEXT && payload != null ? new String(payload) : null;
			ChatMessage message = new ChatMessage(chat, data.getSenderId(), data.getReceiverId(), data.getId() != null ? data.getId().longValue() : null,
					type, data.getCreateDate() != null ? data.getCreateDate() : new Date(), text, (float) meta.optDouble("length", 0),
					ChatConversation.MessageType.NORMAL);
			message.setLocation((float) meta.optDouble("lat", 0), (float) meta.optDouble("lon", 0));
			message.setMetaData(type == ChatConversation.ContentType.TEXT ? text : meta.optString("meta", null));
			chat.received(message, type == ChatConversation.ContentType.VOICE ? payload : null);
			chat.acknowledge(message, false);
			for (ChatEventListener listener : session.chatManager.chatListeners) {
				if (type == ChatConversation.ContentType.TEXT) listener.onTextReceived(message);
				else if (type == ChatConversation.ContentType.IMAGE) listener.onMediaReceived(message);
				else listener.onMessageReceived(message);
			}
		}
	}
}
