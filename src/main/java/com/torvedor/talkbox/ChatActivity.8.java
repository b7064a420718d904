package com.torvedor.talkbox;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.os.AsyncTask;
import android.os.Handler;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.torvedor.talkbox.particlesystem.ParticleView;
import com.torvedor.talkbox.view.LinearLayoutThatDetectsSoftKeyboard;
import com.torvedor.talkbox.view.ProfileImageView;
import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import unnamed.Analytics;
import unnamed.AppGlobals;
import unnamed.ApiClient;
import unnamed.ApiResult;
import unnamed.ChatConversation;
import unnamed.ChatDataSource;
import unnamed.ChatEventListener;
import unnamed.ChatMessage;
import unnamed.ChatRecord;
import unnamed.ChatSession;
import unnamed.Contact;
import unnamed.Logger;
import unnamed.Preferences;
import unnamed.Session;

public class ChatActivity extends TalkBoxActivity implements
		LinearLayoutThatDetectsSoftKeyboard.SoftKeyboardListener {
	private static final int DIALOG_CONFIRM_LEAVE = 1;
	public static final String EXTRA_TALKBOX_ID = "TBID";
	public static final String EXTRA_TWITTER_MSG = "TWITTER_MSG";
	public static final String EXTRA_SHARE_INAPP_OPTION = "share_via_inapp_share_option";
	public static final int REQUEST_CODE = -869195487;
	public static final short MAX_ITEMS = 24;
	public static final int DEFAULT_MODE;
	private static boolean screenOn;

	private static final int GEOTAG_ICON_WIDTH;
	private static final int GEOTAG_ICON_HEIGHT;

	private static final int DIALOG_ALERT_GENERIC;
	private static final int DIALOG_ALERT_ERROR;
	
	private int chatType;
	private Session appState;
	private MessageItem activeVoiceItem = null;
	private Handler handler3 = new Handler();
	/**
	 * Maps each record or message passed to the chat callbacks to its row in messageItems. It is a
	 * ConcurrentHashMap because some callbacks read or remove entries before posting to handler3.
	 * Adds and removes must touch both collections so they stay in step.
	 */
	private Map itemByMessage = new ConcurrentHashMap();
	private String accountName;

	private ArrayList messageItems;

	private TextView typingHint;

	private Contact typingUser;
	
	private ParticleView particleView;
	private boolean isRecording = false;
	private boolean isRecordingCanceled = false;
	private boolean isSpeechFinished = false;
	private LinearLayout recordingHint;
	private TextView remainingText;
	private TextView cancelHintText;
	private TextView accountLabel;

	private boolean compactMode;
	
	/**
	 * Holds the child views of a reused list row.
	 */
	static final class ChatRowHolder {
		ProfileImageView avatar;
		TextView nameLabel;
		Button actionButton;

		private ChatRowHolder() {
		}
	}

	abstract class ChatItem {
		private int type;
		public int getType() {
			return type;
		}
		public ChatItem(int type) {
			this.type = type;
		}
	}
	
	public class AvatarAdapter extends BaseAdapter {
		Context mContext;

		@Override
		public int getCount() {
			return ChatActivity.this.imageAdapterModel.size();
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		// create a new ImageView for each item referenced by the Adapter
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ImageView imageView;
			if (convertView == null) {
				// if it's not recycled, initialize some attributes
				imageView = new ImageView(mContext);
				imageView.setLayoutParams(new AbsListView.LayoutParams(-2, -2));
				imageView.setScaleType(ImageView.ScaleType.FIT_XY);
				imageView.setPadding(2, 2, 2, 2);
			} else {
				imageView = (ImageView) convertView;
			}

			imageView.setImageDrawable(ChatActivity.this.imageAdapterModel.get(position).getDrawable());

			return imageView;
		}

		public AvatarAdapter(Context c, ChatDataSource context) {
			mContext = c;
		}

	}

	/**
	 * Row of type 2. sender stays null when the conversation has no session.
	 */
	class MessageItem2 extends ChatItem {
		private ChatConversation message;
		private String sender;
		public MessageItem2(ChatConversation message) {
			super(2);
			this.message = message;
			ChatSession s = message.getSession();
			if (s != null) {
				sender = s.getName();
			}
		}
	}

	/**
	 * Loads older messages and puts them above the current list. The half-second sleep delays the
	 * result, and an interrupt during it is ignored.
	 */
	class LoadOlderMessagesTask extends AsyncTask<Void, Void, ArrayList> {
		public LoadOlderMessagesTask() {
		}

		@Override
		protected void onPreExecute() {
			
		}

		@Override
		protected ArrayList doInBackground(Void... params) {
			try {
				Thread.sleep(500);
			} catch (InterruptedException e) {
			}
			return buildMessageItems();
		}

		@Override
		protected void onPostExecute(ArrayList result) {
			if (result != null) {
				messageItems.addAll(0, result);
			}
			// The adapter is notified and load-more is re-evaluated even when no rows were
			// returned.
			messageAdapter.notifyDataSetChanged();
			
			messageList.setLoadMoreEnabled(hasMoreMessages());
			if (result != null) {
				messageList.setSelection(result.size());
			}
		}
	}

	/**
	 * Row of type 0.
	 */
	class TextItem extends ChatItem {
		private String text;

		public TextItem(String text) {
			super(0);
			this.text = text;
		}
	}

	class MessageLabelView extends FrameLayout {
		private String value;
		private TextView textView = new TextView(ChatActivity.this);

		public void setValue(String value) {
			this.value = value;
		}

		public String getValue() {
			return value;
		}

		public MessageLabelView(String text) {
			super(ChatActivity.this);
			textView.setTextSize(14.0F);
			ChatActivity.this.themeManager.applyTextStyle(Preferences.getSkinName(), "text_chat_message", textView);
			textView.setSingleLine();
			// 17 is Gravity.CENTER, which centres the text on both axes.
			textView.setGravity(17);
			setText(text);
			addView(textView, new FrameLayout.LayoutParams(-1, -1));
		}

		public void setText(String text) {
			textView.setText(text);
		}
	}

	class LoadMoreView extends FrameLayout {
		private boolean loading;
		private TextView textView = new TextView(ChatActivity.this);

		public LoadMoreView() {
			super(ChatActivity.this);
			textView.setSingleLine();
			textView.setGravity(17);
			textView.setText(R.string.Conversation_04);
			ChatActivity.this.themeManager.applyTextStyle(Preferences.getSkinName(), "text_chat_load_more_msg", textView);
			addView(textView, new FrameLayout.LayoutParams(-1, -1));
			setLayoutParams(new AbsListView.LayoutParams(-1, ChatActivity.LOAD_MORE_ROW_HEIGHT));
		}
	}
	
	/**
	 * Chat callbacks may arrive off the UI thread, so every change to messageItems and every view
	 * update is posted to handler3, which runs on the thread that built the activity. Only
	 * itemByMessage and typingUser are touched directly in a callback.
	 */
	class ChatEventHandler implements ChatEventListener {

		private ChatEventHandler() {
		}

		@Override
		public void onItemUpdated(final ChatRecord item) {
			ChatActivity.this.handler3.post(new Runnable() {
				public void run() {
					ChatActivity.this.notifyAndScroll(false);
				}
			});
		}
		
		@Override
		public void onMessageAdded(final ChatRecord item) {
			if (Preferences.isTrackingEnabled()) {
				Analytics.track(1, 1.0F, 3);
			}
			handler3.post(new Runnable() {
				public void run() {
					MessageItem m = new MessageItem(item);
					ChatActivity.this.messageItems.add(m);
					ChatActivity.this.itemByMessage.put(item, m);
					ChatActivity.this.enableVoiceMode();
				}
			});
		}

		@Override
		public void onMessageQueued(final ChatRecord item) {
			handler3.post(new Runnable() {
				public void run() {
					MessageItem m = new MessageItem(item);
					ChatActivity.this.messageItems.add(m);
					ChatActivity.this.itemByMessage.put(item, m);
					ChatActivity.this.enableVoiceMode();
				}
			});
		}

		@Override
		public void onMessageDelivered(final ChatRecord item) {
			if (Preferences.isTrackingEnabled()) {
				Analytics.track(1, 1.0F, 3);
			}
			handler3.post(new Runnable() {
				public void run() {
					ChatActivity.this.notifyAndScroll(false);
				}
			});
		}

		@Override
		public void onMessageFailed(final ChatRecord item) {
			handler3.post(new Runnable() {
				public void run() {
					ChatActivity.this.notifyAndScroll(false);
				}
			});
		}

		@Override
		public void onMessageRead(final ChatRecord item) {
			handler3.post(new Runnable() {
				public void run() {
					ChatActivity.this.notifyAndScroll(false);
				}
			});
		}

		@Override
		public void onMessageRemoved(final ChatRecord item) {
			handler3.post(new Runnable() {
				public void run() {
					ChatItem mi = (ChatItem) ChatActivity.this.itemByMessage
							.remove(item);
					if (mi != null) {
						ChatActivity.this.messageItems.remove(mi);
						ChatActivity.this.notifyAndScroll(false);
					}
				}
			});
		}

		@Override
		public void onMessageUpdated(final ChatRecord item) {
			handler3.post(new Runnable() {
				public void run() {
					ChatActivity.this.notifyAndScroll(false);
				}
			});
		}

		/**
		 * The flag is set at once on the caller's thread. Recording is stopped on handler3, and
		 * only if it is still running by then.
		 */
		@Override
		public void onRecordingCanceled(ChatRecord item) {
			isRecordingCanceled = true;
			handler3.post(new Runnable() {
				public void run() {
					if (isRecording) {
						stopVoiceRecording();
					}
				}
			});
		}

		/**
		 * Receiving a remaining count also marks speech as finished and shows the recording hint.
		 * In compact mode the cancel hint is hidden to make room.
		 */
		@Override
		public void onRemainingChanged(ChatRecord item, final int remaining) {
			handler3.post(new Runnable() {
				public void run() {
					isSpeechFinished = true;
					ChatActivity.this.recordingHint.setVisibility(View.VISIBLE);
					if (ChatActivity.this.compactMode) {
						ChatActivity.this.cancelHintText.setVisibility(View.GONE);
					}
					ChatActivity.this.remainingText.setText(getString(
							R.string.Misc_Remaining_fi, remaining));
				}
			});
		}

		/**
		 * With updateOnly set, an untracked message is ignored and no row is added. Otherwise a
		 * new row is always appended, even if the message is already in the map. The falling
		 * animation is turned on unless it is suppressed.
		 */
		@Override
		public void onChatMessageChanged(final ChatMessage message, final boolean suppressFalling, final boolean updateOnly) {
			handler3.post(new Runnable() {
				public void run() {
					if (updateOnly) {
						// only update existing message
						if (itemByMessage.get(message) != null) {
							notifyAndScroll(false);
						}
					} else {
						MessageItem m = new MessageItem(message);
						messageItems.add(m);
						itemByMessage.put(message, m);
						enableVoiceMode();
					}
					if (!suppressFalling && particleView != null) {
						particleView.setIsEnableFallingAnimation(true);
					}
				}
			});
		}

		/**
		 * Alerts and tracking happen only when the app is not muted and this activity is in front.
		 * The audible alert fires only while the screen is off.
		 */
		@Override
		public void onChatMessageArrived(final ChatMessage message) {
			
			if (!getAllaRa().isMuted()) {
				if (isActiveActivity()) {
					if (Preferences.isTrackingEnabled()) {
						Analytics.track(2, 1.0F, 3);
					}
					if (!screenOn) {
						if (Preferences.isAlertEnabled()) {
							AppGlobals.alert();
						}
					}
				}
			}

			// Voice mode is only switched on here for messages that already have a row. A message
			// with no entry in itemByMessage gets no row and no auto-start.
			ChatItem mi = (ChatItem) itemByMessage.get(message);
			if (mi != null && mi instanceof MessageItem) {
				final MessageItem messageItem = (MessageItem)mi;
				handler3.post(new Runnable() {
					public void run() {
						enableVoiceMode();
						// Auto-starting voice input needs the activity in front, the screen on,
						// and chat type 0 or 1.
						if (isActiveActivity() && screenOn && (chatType == 0 || chatType == 1)) {
							// Start voice input immediately
							handler3.post(new Runnable() {
								public void run() {
									startVoiceInput(messageItem);
								}
							});
						}
					}
				});
			}
		}

		@Override
		public void onChatMessageUpdated(final ChatMessage message) {
			if (itemByMessage.get(message) != null) {
				handler3.post(new Runnable() {
					public void run() {
						notifyAndScroll(false);
					}
				});
			}
		}

		/**
		 * The map entry is dropped at once, on the caller's thread, and the list row is removed
		 * later on handler3. In between, get() for this message already returns null, so an update
		 * arriving in that gap is ignored.
		 */
		@Override
		public void onChatMessageRemoved(final ChatMessage message) {
			final ChatItem mi = (ChatItem) ChatActivity.this.itemByMessage
					.remove(message);
			if (mi != null) {
				handler3.post(new Runnable() {
					public void run() {
						ChatActivity.this.messageItems
								.remove(mi);
						notifyAndScroll(false);
					}
				});
			}
		}

		@Override
		public void onSystemMessageAdded(final ChatRecord item) {
			if (Preferences.isTrackingEnabled()) {
				Analytics.track(1, 1.0F, 3);
			}
			handler3.post(new Runnable() {
				public void run() {
					MessageItem2 m = new MessageItem2(item);
					messageItems.add(m);
					itemByMessage.put(item, m);
					enableVoiceMode();
				}
			});
		}

		@Override
		public void onSystemMessageRead(final ChatRecord item) {
			handler3.post(new Runnable() {
				public void run() {
					notifyAndScroll(false);
				}
			});
		}
		@Override
		public void onSystemMessageFailed(final ChatRecord item) {
			handler3.post(new Runnable() {
				public void run() {
					notifyAndScroll(false);
				}
			});
		}
		@Override
		public void onSystemMessageUpdated(final ChatRecord item) {
			handler3.post(new Runnable() {
				public void run() {
					notifyAndScroll(false);
				}
			});
		}

		@Override
		public void onChatMessageQueued(final ChatMessage message) {
			if (!getAllaRa().isMuted()) {
				if (isActiveActivity()) {
					if (Preferences.isTrackingEnabled()) {
						Analytics.track(2, 1.0F, 3);
					}
					if (!screenOn) {
						if (Preferences.isAlertEnabled()) {
							AppGlobals.alert();
						}
					}
				}
			}
			
			handler3.post(new Runnable() {
				public void run() {
					MessageItem2 m = new MessageItem2(message);
					messageItems.add(m);
					itemByMessage.put(message, m);
					enableVoiceMode();
				}
			});
		}
		
		@Override
		public void onNoticeAdded(final ChatRecord item) {
			handler3.post(new Runnable() {
				public void run() {
					NoticeItem m = new NoticeItem(item);
					messageItems.add(m);
					itemByMessage.put(item, m);
					enableVoiceMode();
				}
			});
		}
		@Override
		public void onNoticeUpdated(final ChatRecord item) {
			handler3.post(new Runnable() {
				public void run() {
					notifyAndScroll(false);
				}
			});
		}
		@Override
		public void onNoticeRead(final ChatRecord item) {
			handler3.post(new Runnable() {
				public void run() {
					notifyAndScroll(false);
				}
			});
		}
		@Override
		public void onNoticeFailed(final ChatRecord item) {
			handler3.post(new Runnable() {
				public void run() {
					notifyAndScroll(false);
				}
			});
		}
		@Override
		public void onChatMessageReceived(final ChatMessage message) {
			if (!getAllaRa().isMuted()) {
				if (isActiveActivity()) {
					if (Preferences.isTrackingEnabled()) {
						Analytics.track(2, 1.0F, 3);
					}
					if (!screenOn) {
						if (Preferences.isAlertEnabled()) {
							AppGlobals.alert();
						}
					}
				}
			}
			
			// typingUser is cleared here, before the post, so the posted runnable below sees null
			// and hides the hint. The hint is only hidden when the sender is the contact shown as
			// typing.
			Contact c = appState.getContacts().findContact(message.getSenderId());
			if (typingUser != null && c != null && typingUser.getId() == c.getId()) {
				typingUser = null;
			}
			handler3.post(new Runnable() {
				public void run() {
					NoticeItem m = new NoticeItem(message);
					messageItems.add(m);
					itemByMessage.put(message, m);
					enableVoiceMode();
					if (typingUser == null) {
						typingHint.setVisibility(View.GONE);
					}
				}
			});
		}
		
		/**
		 * Only the contact currently shown as typing can clear the hint. A stop from any other
		 * contact is ignored.
		 */
		@Override
		public void onTypingStopped(final Contact c) {
			if (typingUser != null && typingUser.getId() == c.getId()) {
				typingUser = null;
				handler3.post(new Runnable() {
					public void run() {
						ChatActivity.this.typingHint.setVisibility(View.GONE);
					}
				});
			}
		}
		
		@Override
		public void onTypingStarted(final Contact c) {
			// Set before posting, so a stop or a received message that is handled first can clear
			// it.
			typingUser = c;
			handler3.post(new Runnable() {
				public void run() {
					ChatActivity.this.typingHint.setVisibility(View.VISIBLE);
					ChatActivity.this.typingHint.setText(getString(R.string.Misc_Someone_Is_Typing_fi,
							c.getName()));
				}
			});
		}

		@Override
		public void onVolumeChanged(float vol) {
			if (particleView != null) {
				particleView.setParticleEmissionRateByVolume(vol);
			}
		}
	}

	class AccelerometerListener implements SensorEventListener {
		private AccelerometerListener() {
		}

		/**
		 * Scales tilt to particle acceleration only while recording. X is negated and both axes
		 * are scaled by 0.01, so x = 9.8 gives -0.098.
		 */
		@Override
		public void onSensorChanged(SensorEvent event) {
			float x = event.values[0];
			float y = event.values[1];
			if (particleView != null && isRecording) {
				particleView.setParticleAccel(-x * 0.01F, y * 0.01F);
			}
		}

		@Override
		public void onAccuracyChanged(Sensor sensor, int accuracy) {
		}
	}
	
	class PhoneStateReceiver extends BroadcastReceiver {

		private PhoneStateReceiver() {
		}
		
		/**
		 * When the phone starts ringing, any recording is stopped and voice playback is halted.
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			String state = intent.getStringExtra(TelephonyManager.EXTRA_STATE);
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

	class TwitterSessionTask extends AsyncTask<String, Void, ApiResult> {
		private String screenName;

		public TwitterSessionTask() {
		}

		@Override
		protected void onPreExecute() {
		}

		/**
		 * The params order is fixed: token, secret, verifier, screen name. screenName is kept in a
		 * field so onPostExecute can store it once the session is saved.
		 */
		@Override
		protected ApiResult doInBackground(String... params) {
			String token = params[0];
			String secret = params[1];
			String verifier = params[2];
			screenName = params[3];
			return ApiClient.saveTwitterSession(token, secret, verifier, screenName);
		}

		/**
		 * A cancelled task changes nothing. On failure the server message is shown and the stored
		 * account is left unchanged.
		 */
		@Override
		protected void onPostExecute(ApiResult aResult) {
			if (!isCancelled()) 
			{
				if (aResult.isSuccess())
				{
					Logger.debug("save twitter session success");
					accountName = screenName;
					accountLabel.setText(accountName);
					Preferences.setTwitterAccount(accountName);
				}
				else 
				{
					Toast.makeText(getAllaRa(), aResult.getMessage(), Toast.LENGTH_SHORT).show();
				}
			}

		}
	}

	class WeiboSessionTask extends
			AsyncTask<String, Void, ApiResult> {
		private String screenName;

		public WeiboSessionTask() {
		}

		@Override
		protected void onPreExecute() {
		}

		/**
		 * The params order is fixed: token, uid, screen name.
		 */
		@Override
		protected ApiResult doInBackground(String... params) {
			String token = params[0];
			String uid = params[1];
			screenName = params[2];
			return ApiClient.saveWeiboSession(token, uid, screenName);
		}

		@Override
		protected void onPostExecute(ApiResult aResult) {
			if (!isCancelled())
			{
				if (aResult.isSuccess())
				{
					Logger.debug("save weibo session success");
					accountName = screenName;
					accountLabel.setText(accountName);
					Preferences.setWeiboAccount(accountName);
				}
				else
				{
					Toast.makeText(getAllaRa(), aResult.getMessage(), Toast.LENGTH_SHORT).show();		
				}
			}

		}

	}

	/**
	 * screenOn is static, so it is shared by every ChatActivity instance. Arrival handling reads
	 * it both to decide on alerts and to decide on auto-starting voice input.
	 */
	class ScreenStateReceiver extends BroadcastReceiver {
		private ScreenStateReceiver() {
		}

		/**
		 * When the screen turns off, playback and recording are stopped as well as the flag being
		 * cleared.
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals(Intent.ACTION_SCREEN_OFF)) {
				screenOn  = false;
				if (activeVoiceItem != null) {
					activeVoiceItem.stopPlayback();
				}
				if (isRecording) {
					stopVoiceRecording();
				}
			} else if (intent.getAction().equals(Intent.ACTION_SCREEN_ON)) {
				screenOn = true;
			}
		}
	}

	/**
	 * Row of type 3.
	 */
	class NoticeItem extends ChatItem {
		private ChatConversation conversation;

		public NoticeItem(final ChatConversation conversation) {
			super(3);
			this.conversation = conversation;
		}

	}

}
