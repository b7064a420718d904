package com.torvedor.talkbox;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.KeyguardManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.torvedor.talkbox.particlesystem.ParticleView;
import com.torvedor.talkbox.view.CurveMenu;
import com.torvedor.talkbox.view.EmoEditText;
import com.torvedor.talkbox.view.FixedViewFlipper;
import com.torvedor.talkbox.view.HoldToTalkButton;
import com.torvedor.talkbox.view.LinearLayoutThatDetectsSoftKeyboard;
import com.torvedor.talkbox.view.PullToRefreshListView;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import twitter4j.auth.AccessToken;

import unnamed.Preferences;
import unnamed.PluginEntry;
import unnamed.ChatGroup;
import unnamed.ChatConversation;
import unnamed.ChatSession;
import unnamed.ChatEventListener;
import unnamed.Contact;
import unnamed.ActivityEvent;
import unnamed.Session;
import unnamed.PluginTheme;
import unnamed.Logger;
import unnamed.AppGlobals;
import unnamed.ThemeHelper;
import unnamed.EmoticonPagerAdapter;

public class ChatActivity extends TalkBoxActivity implements LinearLayoutThatDetectsSoftKeyboard.Listener {
	private static final int INCOMING_ROW_HEIGHT;
	private static final int GEOTAG_ICON_WIDTH;
	private static final int FRIEND_BUBBLE_MARGIN;
	private static final int CONTENT_TOP_MARGIN;
	private static final int AVATAR_LEFT_MARGIN;
	private static final int AVATAR_SIZE;
	private static final int BUBBLE_MIN_WIDTH;
	private static final int BUBBLE_MAX_WIDTH;
	private static final int THUMBNAIL_SIZE;
	private static final int TEXT_PADDING;
	private static final int EMOTICON_SIZE;
	
	private static final int DIALOG_CONFIRM_LEAVE = 0;
	private static final int DIALOG_ALERT_GENERIC = 1;
	private static final int DIALOG_ALERT_ERROR = 2;
	private static final int DIALOG_ALERT_INFO = 3;
	private static final int DIALOG_ALERT_NOFRIENDS = 4;
	
	private static final int DEFAULT_REQUEST_CODE = 1;
	private static int defaultMode;
	
	private static final int PANEL_TEXT = 1;
	
	/**
	 * This pattern is only a day key for comparing dates, never shown to the user.
	 */
	private static SimpleDateFormat dateKeyFormat = new SimpleDateFormat("yyyyMMdd");
	
	private boolean isRecording = false;
	private MessageItem activeVoiceItem = null;
	private ChatEventListener chatListener = new ChatEventHandler();
	private Session appState;
	private PluginEntry activityResolver;
	private ChatSession conversation;
	private int connectionState;
	private FixedViewFlipper bottomFlipper;
	private FrameLayout bottomPanel;
	private FrameLayout bottomPanel2;
	private LinearLayout inputField;
	private Button groupButton;
	private Button geotagButton;
	private Button emoMenuButton;
	private Button emoMenuAltButton;
	private PullToRefreshListView messageList;
	private HoldToTalkButton talkButton;
	private EmoEditText messageInput;
	private Button sendButton;
	private TextView typingHint;
	private int sendEnabledColor = Color.argb(255, 0, 0, 0);
	/**
	 * Alpha 80 of 255 dims the send text when disabled; applyTheme replaces both colors.
	 */
	private int sendDisabledColor = Color.argb(80, 0, 0, 0);
	private ImageButton emoticonButton;
	private ImageButton keyboardToggle;
	private Bitmap cancelIconBitmap;
	private Bitmap backgroundBitmap;
	private boolean emoMenuShown;
	private Map itemByMessage = new ConcurrentHashMap<>();
	private int loadedCount;
	private ArrayList conversationItems;
	private ArrayList messageItems;
	private NetworkReceiver networkReceiver;
	private CurveMenu curveMenu;
	private TextView statusText;
	private ImageView backgroundImage;
	private ParticleView particleView;
	private boolean pendingDisconnect;
	private Dialog groupDialog;
	private LinearLayout dialogBackground;
	private Button addToGroupButton;
	private Button dialogNegativeButton;
	private KeyguardManager.KeyguardLock keyguardLock;
	private static boolean screenOn = false;
	private PhoneStateReceiver phoneReceiver;
	private boolean isLeaveGroup;
	private Button confirmButton;
	private RelativeLayout deleteButton;
	private int chatType;
	private int defaultMode2;
	private ArrayList groupMembers;
	private FrameLayout bottomContainer;
	private SensorManager sensorManager;
	private SensorManager proximitySensorManager;
	private boolean proximityEnabled;
	private Sensor proximitySensor;
	private AccelerometerListener accelListener;
	private EmoticonPagerAdapter emoPagerAdapter;
	private LinearLayout emoMainLayout;
	private ViewPager emoPager;
	private boolean curveMenuOpen;
	
	class MessageItem2 extends ChatItem {
		private ChatConversation message;
		private String sender;
		public MessageItem2(ChatConversation msg) {
			super(2);
			message = msg;
			ChatSession strOwner = msg.getOwner();
			// sender stays null when the message has no owner.
			if (strOwner != null) {
				sender = strOwner.getName();
			}
		}
	}
	
	class TextItem extends ChatItem {
		private String text;
		public TextItem(String text) {
			super(0);
			this.text = text;
		}
	}
	
	class PhoneStateReceiver extends BroadcastReceiver {
		private PhoneStateReceiver() {
		}
		
		@Override
		public void onReceive(Context context, Intent intent) {
			String state = intent.getStringExtra(TelephonyManager.EXTRA_STATE);
			// An incoming call stops recording and playback so the chat audio does not overlap the
			// call.
			if (state.equals(TelephonyManager.EXTRA_STATE_RINGING)) {
				if (isRecording) {
					stopVoiceRecording();
				}
				if (activeVoiceItem != null) {
					activeVoiceItem.stopPlayback();
				}
			}
		}
	}
	
	class NoticeItem extends ChatItem {
		private ChatConversation conversation;
		public NoticeItem(ChatConversation item) {
			super(3);
			conversation = item;
		}
	}
	
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
	}
	
	@Override
	public void onResume() {
		super.onResume();
		boolean isGroup = conversation.isGroup();
		int tbID = conversation.getTarget().getId();
		getAllaRa().setActiveChat(tbID, isGroup);
		updateStatusText();
		
		//setup proximity sensor
		sensorManager.registerListener(sensorListener, 
				sensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY), 
				SensorManager.SENSOR_DELAY_NORMAL);
		
		// This listener is removed in onStop, not onPause, so it keeps running while the activity
		// is paused but still visible.
		if (proximityEnabled) {
			proximitySensorManager.registerListener(accelListener, 
					proximitySensor, 
					SensorManager.SENSOR_DELAY_NORMAL);
		}
		
		// Tracking starts here under the same condition onPause uses to stop it, so starts and
		// stops stay paired.
		if ( (emoticonButton != null && emoticonButton.isSelected()) || 
				(geotagButton != null && geotagButton.isSelected()) ) {
			AppGlobals.locationTracker.start();
		}
		
		if (particleView != null) {
			particleView.onResume();
		}
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		if (emoPagerAdapter != null) {
			// Setting the adapter again makes the pager rebuild its pages for the new
			// configuration.
			emoPager.setAdapter(emoPagerAdapter);
		}
	}
	
	@Override
	public void onBackPressed() {
		// The open menu is closed first. Then the curve menu, then type 2 chats return to their
		// default panel, and only after that does back leave the screen.
		if (!menuOpen) {
			if (curveMenuOpen) {
				toggleEmoticonPanel();
			}
			else if (chatType == 2) {
				setPanelMode(defaultMode2);
			}
			else {
				finish();
			}
		}
		else if (menuOpen) {
			toggleMenu();
		}
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean ret = false;
		// These two keys act as push-to-talk: pressing starts a recording and releasing stops it.
		// The event is consumed unless the user has left the group.
		if (keyCode == KeyEvent.KEYCODE_UNKNOWN || keyCode == KeyEvent.KEYCODE_SYM) {
			if (!isLeaveGroup) {
				ret = true;
				// A held key keeps sending key-down events; this check stops each repeat from
				// starting a new recording.
				if (!isRecording) {
					// Playback is stopped first so the recording does not pick up the message
					// being played.
					if (activeVoiceItem != null) {
						activeVoiceItem.stopPlayback();
					}
					startVoiceRecording();
				}
			}
			else {
				ret = super.onKeyDown(keyCode, event);
			}
		}
		else {
			ret = super.onKeyDown(keyCode, event);
		}
		return ret;
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		boolean ret = false;
		if (keyCode == KeyEvent.KEYCODE_UNKNOWN || keyCode == KeyEvent.KEYCODE_SYM) {
			if (!isLeaveGroup) {
				ret = true;
				// Only a recording that was started is stopped, so a release without a matching
				// press does nothing.
				if (isRecording) {
					stopVoiceRecording();
				}
			}
			else {
				ret = super.onKeyUp(keyCode, event);
			}
		}
		else {
			ret = super.onKeyUp(keyCode, event);
		}
		return ret;
	}
	
	@Override
	public void onPause() {
		super.onPause();
		Logger.debug("chat activity pause");
		
		//sensor
		sensorManager.unregisterListener(sensorListener);
		
		if ( (emoticonButton != null && emoticonButton.isSelected()) ||
				(geotagButton != null && geotagButton.isSelected()) ) {
			AppGlobals.locationTracker.stop();	
		}
		
		if (curveMenuOpen) {
			toggleEmoticonPanel();
		}
		if (particleView != null) {
			particleView.onPause();
		}
	}
	
	@Override
	public void onStop() {
		super.onStop();
		
		//audio
		if (activeVoiceItem != null) {
			activeVoiceItem.stopPlayback();
		}
		if (isRecording) {
			stopVoiceRecording();
		}
		
		//emoticon layout
		if (messageInput != null && emoMenuShown) {
			messageInput.clearFocus();
		}
		
		if (curveMenuOpen) {
			toggleEmoticonPanel();
		}
		
		//pending disconnect
		if (pendingDisconnect) {
			conversation.disconnect();
			pendingDisconnect = false;
		}
		
		if (proximityEnabled) {
			proximitySensorManager.unregisterListener(accelListener);
		}
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		
		// All cleanup depends on receiverRegistered. If it is false, no listener, receiver, draft
		// or wake lock is handled here.
		if (receiverRegistered) {
			//remove conversation listener
			if (conversation != null && !isLeaveGroup) {
				conversation.removeListener(chatListener);
				
				if (conversation.isGroup()) {
					ChatGroup group = (ChatGroup) conversation.getTarget();
					group.removeGroupListener(groupListener);
				}
			}
			
			//save draft
			if (messageInput != null) {
				// The draft is trimmed, and text that is only whitespace clears the stored draft.
				String text = messageInput.getText().toString().trim();
				if (!TextUtils.isEmpty(text)) {
					//set draft
					conversation.setDraft(text);
				}
				else {
					//clear draft
					conversation.setDraft( (String) null);
				}
			}
			
			if (chatType == 0 || chatType == 1) {
				// defaultMode is static, so the last mode 0 or 1 carries over to the next chat
				// screen. Other chat types leave it unchanged.
				defaultMode = chatType;
			}
			
			if (getAllaRa().getWakeLockHelper() != null) {
				getAllaRa().getWakeLockHelper().release();
			}
			
			//unregister network receiver
			if (networkReceiver != null) {
				unregisterReceiver(networkReceiver);
			}
			
			//unregister phone receiver
			if (phoneReceiver != null) {
				unregisterReceiver(phoneReceiver);
			}
			
			if (keyguardLock != null) {
				keyguardLock.reenableKeyguard();
			}
			
			if (particleView != null) {
				particleView.clearAnimation();
			}
			
			if (backgroundBitmap != null) {
				backgroundBitmap.recycle();
			}
		}
	}
	
	/**
	 * Only the descendants are enabled or disabled, not the container passed in.
	 */
	public static void setEnabledRecursive(ViewGroup container, boolean enabled) {
		int childCount = container.getChildCount();
		for (int i = 0; i < childCount; i++) {
			View view = container.getChildAt(i);
			view.setEnabled(enabled);
			if (view instanceof ViewGroup) {
				setEnabledRecursive( (ViewGroup) view, enabled);
			}
			else if (view instanceof ListView) {
				view.setEnabled(enabled);
				ListView list = (ListView) view;
				int listChildCount = list.getChildCount();
				for (int j = 0; j < listChildCount; j++) {
					list.getChildAt(j).setEnabled(enabled);
				}
			}
		}
	}
	
	public boolean isMenuEnabled() {
		return screenOn;
	}
	
	private void setScreenBrightness(float brightness) {
		WindowManager.LayoutParams params = getWindow().getAttributes();
		params.screenBrightness = brightness;
		getWindow().setAttributes(params);
	}
	
	@Override
	protected void onConnectionStateChanged(int state, ActivityEvent event) {
		super.onConnectionStateChanged(state, event);
		connectionState = state;
		
		// The state is kept in a field and read back on the UI thread, because the views may only
		// be touched there.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// Any state but 3 drops a pending disconnect and hides the typing hint; the send
				// button is refreshed in every state.
				if (connectionState != 3) {
					if (sendButton != null) {
						pendingDisconnect = false;
					}
					typingHint.setVisibility(View.GONE);
				}
				if (sendButton != null) {
					updateSendButtonState();
				}
			}
		});
	}
	
	private void updateSendButtonState() {
		String text = messageInput.getText().toString().trim();
		// Send is enabled only when the trimmed text is not empty, so whitespace alone cannot be
		// sent.
		if (TextUtils.isEmpty(text)) {
			sendButton.setTextColor(sendDisabledColor);
			sendButton.setEnabled(false);
		}
		else {
			sendButton.setTextColor(sendEnabledColor);
			sendButton.setEnabled(true);
		}
	}
	
	@Override
	protected Dialog onCreateDialog(int id) {		
		// The parent class gets the first chance to build the dialog. Ids it does not handle are
		// built here, and unknown ids return null.
		Dialog dialog = super.onCreateDialog(id);
		if (dialog == null) {
			switch(id) {
				case DIALOG_CONFIRM_LEAVE: {
					dialog = new AlertDialog.Builder(this).
							setMessage(R.string.Alert_37).
							setPositiveButton(R.string.Confirm, new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									leaveGroup();
								}
							}).
							setNegativeButton(R.string.Cancel, new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									dialog.dismiss();
								}
							}).
							create();
					break;
				}
				case DIALOG_ALERT_GENERIC : {
					dialog = new AlertDialog.Builder(this).
							setMessage(R.string.Alert_10).
							setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									dialog.dismiss();
								}
							}).
							create();
					break;
				}
				case DIALOG_ALERT_ERROR : {
					dialog = new AlertDialog.Builder(this).
							setTitle(R.string.Alert_Oops).
							setMessage(R.string.Conversation_07).
							setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									dialog.dismiss();
								}
							}).
						create();
					break;
				}
				case DIALOG_ALERT_INFO: {
					dialog = new AlertDialog.Builder(this).
							setMessage(R.string.Alert_34).
							setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									dialog.dismiss();
								}
							}).
							create();
					break;
				}
				case DIALOG_ALERT_NOFRIENDS: {
					dialog = new AlertDialog.Builder(this).
							setMessage(R.string.Alert_46).
							setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									dialog.dismiss();
								}
							}).
							create();
					break;
				}
				default: {
					dialog = null;
					break;
				}
			}
		}
		return dialog;
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Code 0 returns from group creation. A one-to-one chat moves to the new group, and the
		// listener moves from the old chat to the group.
		if (requestCode == 0) {
			if (resultCode == RESULT_OK) {
				if (conversation.isGroup()) {
					//already group
				}
				else {
					if (data != null) {
						int newGroup = data.getIntExtra("NEW_GROUPID", -1);
						if (newGroup != -1) {
							conversation.removeListener(chatListener);
							Contact oldContact = (Contact) conversation.getTarget();
							setConversation(appState.getConversationManager().getConversation(newGroup, true));
							if (conversation == null) {
								finish();
							}
							conversation.addListener(chatListener);
							ChatGroup group = (ChatGroup) conversation.getTarget();
							group.addGroupListener(groupListener);
							groupMembers.clear();
							groupMembers.addAll(group.getMembers());
							for (Contact c : (ArrayList<Contact>) groupMembers) {
								// Every member except the former contact gets a joined row.
								if (c.getId() != oldContact.getId()) {
									TextItem item = new TextItem(getString(R.string.Group_Joined_Group_fi, c.getName()));
									messageItems.add(item);
								}
							}
							enableVoiceMode();
							updateGroupTitle();
							dialogNegativeButton.setVisibility(View.VISIBLE);
						}
					}
				}
			}
		}
		else if (requestCode == 10) {
			if (data != null) {
				Bundle b = data.getExtras();
				Intent intent = getIntent();
				if (b != null) {
					// The account token is added to the returned extras before the plugin handles
					// them.
					b.putString("token", getAllaRa().getAccount().getAuthToken());
					activityResolver.handleResult(b);
					switch(activityResolver.getType()) {
						case 4: {
							// The message is read from this activity's own launch intent, not from
							// the result. A decoding failure saves nothing.
							String encodeUrl = intent.getStringExtra("TWITTER_MSG");
							if (!TextUtils.isEmpty(encodeUrl)) {
								try {
									String url = URLDecoder.decode(encodeUrl, "UTF-8");
									AccessToken token = Preferences.getTwitterAccessToken();
									if (token != null) {
										saveTwitterSession(appState.getUserId(), token.getToken(), token.getTokenSecret(), url);
									}
								}
								catch (UnsupportedEncodingException e) {
									
								}
							}
							break;
						}
					}
				}
			}
		}
		else if (requestCode == DEFAULT_REQUEST_CODE) {
			if (resultCode == RESULT_OK) {
				// The photo is read from the camera file, because the result intent is not used
				// for this request code.
				Uri imageUri = Uri.fromFile(createCameraFile(false));
				Intent intent = new Intent(Intent.ACTION_VIEW, imageUri);
				// SDK levels below 8 use the older image send screen.
				if (AppGlobals.getSdkVersion() < 8) {
					intent.setClass(ChatActivity.this, ImageSendActivity_v7.class);
				}
				else {
					intent.setClass(ChatActivity.this, ImageSendActivity.class);
				}
				intent.putExtra("TBID", conversation.getTarget().getId());
				intent.putExtra("ISGROUP", conversation.isGroup());
				startActivity(intent);
			}
		}
		else if (requestCode == 2) {
			if (resultCode == RESULT_OK) {
				// For code 2 the picked image comes from the result data.
				Uri imageUri = data.getData();
				Intent intent = new Intent(Intent.ACTION_VIEW, imageUri);
				if (AppGlobals.getSdkVersion() < 8) {
					intent.setClass(ChatActivity.this, ImageSendActivity_v7.class);
				}
				else {
					intent.setClass(ChatActivity.this, ImageSendActivity.class);
				}
				intent.putExtra("TBID", conversation.getTarget().getId());
				intent.putExtra("ISGROUP", conversation.isGroup());
				startActivity(intent);
			}
		}
	}
	
	private void loadMessages() {
		// Starting the count at the list size makes the first page the newest 20 messages.
		loadedCount = conversationItems.size();
		messageItems = new ArrayList();
		ArrayList list = buildMessageItems();
		// Null means no older messages remain, and messageItems is left empty.
		if (list != null) {
			messageItems.addAll(list);
		}
	}
	
	// Builds the items for up to 20 older messages, with a date row whenever the day changes
	private ArrayList buildMessageItems() {
		Date date = null;
		if (hasMoreMessages()) {
			ArrayList newlist = new ArrayList();
			int endIndex = loadedCount;
			// Loads backwards in pages of at most 20, ending where the last page began. With 45
			// messages the first call builds 25 to 45, the next 5 to 25 and the last 0 to 5,
			// leaving loadedCount at 0.
			int startIndex = loadedCount > 20 ? loadedCount - 20 : 0;
			loadedCount = startIndex;
			
			for (int i = startIndex; i < endIndex; i++) {
				ChatConversation message = (ChatConversation) conversationItems.get(i);
				// The first message of every page gets a date row, so a day that spans two pages
				// shows a date row in each.
				if (date == null) {
					date = message.getDate();
					TextItem item = new TextItem(AppGlobals.formatDate(date, getString(R.string.DateConversationFormat_f)));
					newlist.add(item);
				}
				else {
					// Days are compared through the yyyyMMdd key, not Date.equals, because two
					// messages from the same day differ in time.
					if (!dateKeyFormat.format(message.getDate()).equals(dateKeyFormat.format(date))) {
						date = message.getDate();
						TextItem item = new TextItem(AppGlobals.formatDate(date, getString(R.string.DateConversationFormat_f)));
						newlist.add(item);
					}
				}
				
				// Messages of any other type get no row, though a date row may already have been
				// added for them.
				if (message.getType() == ChatConversation.Type.VOICE) {
					MessageItem item = new MessageItem(message);
					newlist.add(item);
					// Maps each message to its row item so later events about that message can
					// find the row.
					itemByMessage.put(message, item);
				}
				else if (message.getType() == ChatConversation.Type.IMAGE) {
					MessageItem2 item = new MessageItem2(message);
					newlist.add(item);
					itemByMessage.put(message, item);
				}
				else if (message.getType() == ChatConversation.Type.TEXT) {
					NoticeItem item = new NoticeItem(message);
					newlist.add(item);
					itemByMessage.put(message, item);
				}
			}
			return newlist;
		}
		else {
			return null;
		}
	}
	
	private boolean hasMoreMessages() {
		// loadedCount counts the messages at the front of conversationItems that have no items
		// yet, so zero means the oldest message is already shown.
		return loadedCount > 0;
	}
	
	public void setConversation(ChatSession conversation) {
		this.conversation = conversation;
	}
	
	public ChatSession getConversation() {
		return this.conversation;
	}
	
	@Override
	public void applyTheme() {
		super.applyTheme();
		
		// The theme colors replace the defaults set at the fields.
		sendEnabledColor = ThemeStyler.getTheme(Preferences.getContext()).getColor("send_text_button_connected_color");
		sendDisabledColor = ThemeStyler.getTheme(Preferences.getContext()).getColor("send_text_button_disconnected_color");
		
		enableVoiceMode();
		
		if (bottomFlipper != null) {
			ThemeStyler.applyStyle(Preferences.getContext(), "theme_viewflipper_bottom", bottomFlipper);
		}
		if (bottomPanel != null) {
			ThemeStyler.applyStyle(Preferences.getContext(), "theme_bottompanel", bottomPanel);
		}
		if (bottomPanel2 != null) {
			ThemeStyler.applyStyle(Preferences.getContext(), "theme_bottompanel", bottomPanel2);
		}
		if (keyboardToggle != null) {
			ThemeStyler.applyStyle(Preferences.getContext(), "theme_mode_text_icon", keyboardToggle);
		}
		if (groupButton != null) {
			ThemeStyler.applyStyle(Preferences.getContext(), "theme_group_button", groupButton);
		}
		if (talkButton != null) {
			ThemeStyler.applyStyle(Preferences.getContext(), "theme_bottompanel", talkButton.getSelf());
			ThemeStyler.applyStyle(Preferences.getContext(), "text_hold_to_talk", talkButton.getStatusText());
			ThemeStyler.applyStyle(Preferences.getContext(), "theme_talk_button_chargeup", talkButton.getChargeImage());
			ThemeStyler.applyStyle(Preferences.getContext(), "theme_menu_button_background", talkButton.getLocationButton());
			ThemeStyler.applyStyle(Preferences.getContext(), "theme_menu_button_background", talkButton.getVoiceButton());
			
			talkButton.setButtonTextViewColor(
					ThemeStyler.getTheme(Preferences.getContext()).getColor("talk_button_connected_color"),
					ThemeStyler.getTheme(Preferences.getContext()).getColor("talk_button_disconnected_color"));
		}
		if (emoMainLayout != null) {
			ThemeStyler.applyStyle(Preferences.getContext(), "theme_emoticons_menu_background", emoMainLayout);
			// The selected emoticon tab gets the highlight style and the other tab gets the plain
			// one.
			if (emoMenuButton.isSelected()) {
				ThemeStyler.applyStyle(Preferences.getContext(), "button_emo_menu_highlight", emoMenuButton);
				ThemeStyler.applyStyle(Preferences.getContext(), "button_emo_menu", emoMenuAltButton);
			}
			else {
				ThemeStyler.applyStyle(Preferences.getContext(), "button_emo_menu_highlight", emoMenuAltButton);
				ThemeStyler.applyStyle(Preferences.getContext(), "button_emo_menu", emoMenuButton);
			}
		}
		if (messageList != null) {
			ThemeStyler.applyStyle(Preferences.getContext(), "text_hint_label", messageList.getPullHintLabel());
			ThemeStyler.applyStyle(Preferences.getContext(), "text_hint_label", messageList.getUpdateHintLabel());
		}
		if (curveMenu != null) {
			curveMenu.getBackgroundImage().setImageBitmap(ThemeStyler.getBitmap(Preferences.getContext(), "theme_curvemenu_background"));
		}
		if (inputField != null) {
			ThemeHelper.applyBackground("theme_inputfield", inputField);
		}
		if (confirmButton != null) {
			ThemeStyler.applyStyle(Preferences.getContext(), "button_confirm", confirmButton);
		}
		if (inputField != null) {
			ThemeStyler.applyStyle(Preferences.getContext(), "button_negative", deleteButton);
		}
		if (typingHint != null) {
			ThemeStyler.applyStyle(Preferences.getContext(), "text_typing_hint", typingHint);
		}
		if (sendButton != null) {
			ThemeStyler.applyStyle(Preferences.getContext(), "button_send_text", sendButton);
		}
		backgroundBitmap = getAllaRa().getThemeManager().getCurrentTheme().getBackgroundBitmap();
		cancelIconBitmap = getAllaRa().getThemeManager().getCurrentTheme().getCancelIcon();
		if (backgroundImage != null) {
			backgroundImage.setImageBitmap(getAllaRa().getThemeManager().getCurrentTheme().getBackgroundPreview());
		}
		if (groupDialog != null) {
			ThemeStyler.applyStyle(Preferences.getContext(), "theme_background", dialogBackground);
			ThemeStyler.applyStyle(Preferences.getContext(), "button_dialog_positive", addToGroupButton);
			ThemeStyler.applyStyle(Preferences.getContext(), "button_dialog_negative", dialogNegativeButton);
		}
		PluginTheme pluginTheme = ThemeStyler.getTheme(Preferences.getContext());
		// The particle view exists only while the theme has particles and the user has not left
		// the group. It is created once and removed when either condition no longer holds.
		if (pluginTheme.hasParticles() && !isLeaveGroup) {
			if (particleView == null) {
				Bitmap[] sprite = pluginTheme.getParticleSprites();
				Bitmap[] bg = pluginTheme.getParticleBackgrounds();
				particleView = new ParticleView(ChatActivity.this, sprite, bg);
				bottomContainer.addView(particleView);
			}
		}
		else {
			if (particleView != null) {
				particleView.clearAnimation();
				bottomContainer.removeView(particleView);
				particleView = null;
			}
		}
	}
}
