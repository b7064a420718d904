package com.torvedor.talkbox;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.os.AsyncTask;
import android.os.Handler;
import android.telephony.TelephonyManager;
import android.text.Layout;
import android.text.Selection;
import android.text.Spannable;
import android.text.style.ClickableSpan;
import android.text.util.Linkify;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import com.torvedor.talkbox.view.LinearLayoutThatDetectsSoftKeyboard;
import com.torvedor.talkbox.view.ProfileImageView;
import java.util.ArrayList;
import java.util.HashSet;

import unnamed.AppGlobals;
import unnamed.ChatConversation;
import unnamed.ChatDataSource;
import unnamed.ChatMessage;
import unnamed.ChatSession;
import unnamed.Contact;
import unnamed.OutgoingMessage;
import unnamed.Preferences;
import unnamed.Session;
import unnamed.SwipeDetector;

public class ChatActivity extends TalkBoxActivity implements LinearLayoutThatDetectsSoftKeyboard.SoftKeyboardListener {
	public class AvatarAdapter extends BaseAdapter {
		Context context;

		public AvatarAdapter(Context c, ChatDataSource m) {

			context = c;
		}

		public int getCount() {
			return imageAdapterModel.getCount();
		}

		/**
		 * getItem returns null and getItemId returns 0 for every position, so callers get no item
		 * object and no distinct ids.
		 */
		public Object getItem(int position) {
			return null;
		}

		public long getItemId(int position) {
			return 0;
		}

		// create a new ImageView for each item referenced by the Adapter
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ImageView imageView;
			// A recycled convertView keeps its size and padding. Only the drawable is replaced, so
			// a reused view never shows the previous item's image.
			if (convertView == null) {
				// if it's not recycled, initialize some attributes
				imageView = new ImageView(context);
				// AbsListView layout params are used because the view is returned as a child of an
				// adapter view.
				imageView.setLayoutParams(new android.widget.AbsListView.LayoutParams(
						AbsListView.LayoutParams.WRAP_CONTENT, AbsListView.LayoutParams.WRAP_CONTENT));
				imageView.setScaleType(ImageView.ScaleType.FIT_XY);
				imageView.setPadding(2, 2, 2, 2);
			} else {
				imageView = (ImageView) convertView;
			}

			imageView.setImageDrawable(imageAdapterModel.getItem(position).getDrawable());

			return imageView;
		}
	}

	/**
	 * Base class for the items shown in the message list.
	 */
	abstract class ChatItem {
		private int type;

		public ChatItem(int type) {
			this.type = type;
		}

		public int getType() {
			return type;
		}
	}

	/**
	 * Represents a row that holds a single message being passed back and forth
	 * in the conversation
	 */
	class MessageItem2 extends ChatItem {
		private ChatConversation message;
		private String sender;

		public MessageItem2(ChatConversation message) {
			// Type 2 marks single message rows among ChatItem kinds.
			super(2);
			this.message = message;

			ChatSession dest = message.getSession();
			if (dest != null) {
				this.sender = dest.getName();
			}
		}
	}

	class InlineTextView extends FrameLayout {
		private TextView textView;
		private String label;

		public void setLabel2(String label) {
			this.label = label;
		}

		public String getLabel() {
			return label;
		}

		public InlineTextView(String message) {
			super(ChatActivity.this);

			textView = new TextView(ChatActivity.this);
			textView.setTextSize(14);
			themeManager.applyTheme(Preferences.getTheme(), "text_chat_message", textView);

			// The text is single-line and centered, so long text stays on one line.
			textView.setSingleLine();
			textView.setGravity(Gravity.CENTER);

			setMessage(message);

			addView(textView, new FrameLayout.LayoutParams(
					FrameLayout.LayoutParams.FILL_PARENT,
					FrameLayout.LayoutParams.FILL_PARENT));
		}

		public void setMessage(String message) {
			textView.setText(message);
		}
	}

	class LoadMoreView extends FrameLayout {
		private TextView label;
		private boolean loading;

		public LoadMoreView() {
			super(ChatActivity.this);

			label = new TextView(ChatActivity.this);
			label.setSingleLine();
			label.setGravity(Gravity.CENTER);
			label.setText(R.string.Conversation_04);
			themeManager.applyTheme(Preferences.getTheme(), "text_chat_load_more_msg", label);

			addView(label, new FrameLayout.LayoutParams(
					FrameLayout.LayoutParams.FILL_PARENT,
					FrameLayout.LayoutParams.FILL_PARENT));

			// The load-more row is full width with a fixed height of LOAD_MORE_ROW_HEIGHT. It
			// carries AbsListView params because it is shown as a list row.
			setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.FILL_PARENT, LOAD_MORE_ROW_HEIGHT));
		}
	}

	class SwipeListener extends SwipeDetector.GestureCallback {

		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
				float velocityY) {

			try {
				// Flings with more than 250 px of vertical travel are ignored. A horizontal swipe
				// needs over 120 px of travel and 200 px/s of horizontal velocity. The method
				// always returns false, so the gesture is never consumed.
				if (Math.abs(e1.getY() - e2.getY()) > 250)
					return false;

				if (e1.getX() - e2.getX() > 120
						&& Math.abs(velocityX) > 200) {
					// left
				} else if (e2.getX() - e1.getX() > 120
						&& Math.abs(velocityX) > 200) {
					// right
				}
			} catch (Exception e) {
			}
			return false;

		}

	}

	/**
	 * Broadcast receiver to listen for phone state changes. Stops voice
	 * recording and playback when a call comes in.
	 */
	class PhoneStateReceiver extends BroadcastReceiver {
		private PhoneStateReceiver() {
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			String state = intent.getStringExtra(TelephonyManager.EXTRA_STATE);
			// Recording and playback stop only on the ringing state. Other call states are
			// ignored.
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

	/**
	 * Row view showing one message of the conversation
	 * 
	 */
	class MessageRowView2 extends RelativeLayout {
		private static final int AVATAR_ID = 1;
		private static final int BUBBLE_ID = 2;

		private ProfileImageView avatar;
		private FrameLayout bubbleContainer;
		private FrameLayout bubble;
		private TextView messageText;
		private LinearLayout rowLayout;

		private ImageView statusIcon;
		private LinearLayout statusLayout;
		private FrameLayout statusContainer;
		private TextView timeView;
		private ImageView locationIcon;
		private ImageView errorIcon;
		private Button deleteButton;
		private NoticeItem item;
		private String title;

		public void setTitle2(String title) {
			this.title = title;
		}

		public String getTitle() {
			return this.title;
		}

		public MessageRowView2() {
			super(ChatActivity.this);

			avatar = new ProfileImageView(ChatActivity.this);
			avatar.setId(AVATAR_ID);

			timeView = new TextView(ChatActivity.this);
			timeView.setBackgroundResource(R.drawable.ico_time);
			timeView.setGravity(Gravity.CENTER);
			themeManager.applyTheme(Preferences.getTheme(), "text_chat_msg_time", timeView);

			statusIcon = new ImageView(ChatActivity.this);
			statusIcon.setLayoutParams(new FrameLayout.LayoutParams(
					LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

			statusLayout = new LinearLayout(ChatActivity.this);
			statusLayout.setOrientation(LinearLayout.HORIZONTAL);
			statusLayout.setGravity(Gravity.CENTER_HORIZONTAL);

			statusLayout.addView(timeView, new FrameLayout.LayoutParams(
					LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
			statusContainer = new FrameLayout(ChatActivity.this);
			statusLayout.addView(statusContainer,
					new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
							LayoutParams.WRAP_CONTENT));

			deleteButton = new Button(ChatActivity.this);
			themeManager.applyTheme(Preferences.getTheme(), "theme_deletemsgicon", deleteButton);

			deleteButton.setOnClickListener(new Button.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The button state toggles first, and set membership follows the new state.
					// Notifying the adapter rebinds all rows, so their selected backgrounds match
					// the set.
					deleteButton.setSelected(!deleteButton.isSelected());

					if (deleteButton.isSelected()) {
						selectedMessages.add(item);
					} else {
						selectedMessages.remove(item);
					}
					updateMembersTitle();
					messageAdapter.notifyDataSetChanged();
				}
			});

			setBackgroundResource(R.drawable.chat_msg_bg_selector);

			bubbleContainer = new FrameLayout(ChatActivity.this);
			bubbleContainer.setId(BUBBLE_ID);

			bubble = new FrameLayout(ChatActivity.this);
			bubble.setOnLongClickListener(new View.OnLongClickListener() {
				@Override
				public boolean onLongClick(View v) {
					// Both fields are assigned before openContextMenu, so they already refer to
					// this row when the menu appears.
					selectedMessage = item.conversation;
					copyText = messageText.getText().toString();
					contextMenuOpen = true;
					openContextMenu(bubble);
					return true;
				}
			});
			bubble.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					hideKeyboard(view);
					// A tap resends only when all of these hold: the row is bound, the message is
					// in ERROR state, it is an OutgoingMessage, and the connection reports
					// connected. Other taps only hide the keyboard.
					if (item != null
							&& item.conversation.getState() == ChatConversation.MessageType.ERROR
							&& item.conversation instanceof OutgoingMessage
							&& appState.getConnection().isConnected()) {
						// user wants to resend
						item.conversation.getSession().resend(
								(OutgoingMessage) item.conversation);
					}
				}
			});
			registerForContextMenu(bubble);

			messageText = new TextView(ChatActivity.this);
			messageText.setGravity(Gravity.LEFT);
			messageText.setTextAppearance(getContext(),
					R.style.textmessage);
			if (item != null) {
				if (item.conversation instanceof OutgoingMessage) {
					themeManager.applyTheme(Preferences.getTheme(), "text_outgoingbubble",
							messageText);
				} else {
					themeManager.applyTheme(Preferences.getTheme(), "text_incomingbubble",
							messageText);
				}
			}
			messageText.setSingleLine(false);

			// The following makes link clicking work properly:
			messageText.setOnTouchListener(new OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					TextView widget = (TextView) v;
					Object text = widget.getText();
					if (text instanceof Spannable) {
						Spannable buffer = (Spannable) text;

						int action = event.getAction();
						if (action == MotionEvent.ACTION_UP
								|| action == MotionEvent.ACTION_DOWN) {
							int x = (int) event.getX();
							int y = (int) event.getY();
							// This converts view coordinates to layout coordinates: remove the
							// padding, then add the scroll. For example, a touch at x=50 with 10
							// px left padding and no scroll maps to x=40 in the text layout.
							x -= widget.getTotalPaddingLeft();
							y -= widget.getTotalPaddingTop();
							x += widget.getScrollX();
							y += widget.getScrollY();

							Layout layout = widget.getLayout();
							int line = layout.getLineForVertical(y);
							int off = layout.getOffsetForHorizontal(line, x);

							ClickableSpan[] link = buffer.getSpans(off, off,
									ClickableSpan.class);
							if (link.length != 0) {
								if (action == MotionEvent.ACTION_UP) {
									link[0].onClick(widget);
								} else if (action == MotionEvent.ACTION_DOWN) {
									Selection.setSelection(buffer,
											buffer.getSpanStart(link[0]),
											buffer.getSpanEnd(link[0]));
								}
								return true;
							} else {
								return false;
							}
						}
					}

					return false;
				}
			});

			FrameLayout.LayoutParams textParam = new FrameLayout.LayoutParams(
					LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			textParam.gravity = Gravity.CENTER;
			bubble.addView(messageText, textParam);
			bubbleContainer.addView(bubble, new FrameLayout.LayoutParams(
					LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

			errorIcon = new ImageView(ChatActivity.this);
			themeManager.applyTheme(Preferences.getTheme(), "theme_send_error_icon", errorIcon);
			bubbleContainer.addView(errorIcon);

			rowLayout = new LinearLayout(ChatActivity.this);

			// This turns off the drawing cache for the row.
			setWillNotCacheDrawing(true);
		}

		public void bind(final NoticeItem item2) {

			// Row views are recycled, so every bind starts empty. All children, status icons and
			// backgrounds from the previous message are cleared before the layout is rebuilt for
			// this item.
			removeAllViews();
			rowLayout.removeAllViews();
			statusContainer.removeAllViews();
			statusContainer.setBackgroundDrawable(null);
			statusIcon.setBackgroundDrawable(null);
			item = item2;

			final ChatConversation message = item2.conversation;

			// Selection lives in selectedMessages, not in the view. A recycled row must restore
			// the checked state and background for the item it now shows.
			deleteButton.setSelected(selectedMessages.contains(item2));
			if (deleteButton.isSelected()) {
				themeManager.applyTheme(Preferences.getTheme(),
						"theme_chatmsglist_background", this);
			} else {
				this.setBackgroundColor(Color.TRANSPARENT);
			}

			themeManager.applyTheme(Preferences.getTheme(), "theme_msg_time_indicator", timeView);

			boolean showGeotag;
			// A location is shown when either coordinate is nonzero. Exactly (0, 0) counts as no
			// location. locationIcon is created once per row, but its click listener is replaced
			// on every bind so it opens the current message's coordinates.
			if (message.getLatitude() != 0 || message.getLongitude() != 0) {
				showGeotag = true;
				if (locationIcon == null) {
					locationIcon = new ImageView(ChatActivity.this);
					themeManager.applyTheme(Preferences.getTheme(), "theme_geotag_icon",
							locationIcon);
				}
				locationIcon.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						openMap(message.getLatitude(), message.getLongitude());
					}
				});
			} else {
				showGeotag = false;
			}

			// Prepare the error icon

			ChatConversation.MessageType messageState = item2.conversation.getState();
			if (messageState == ChatConversation.MessageType.ERROR) {
				errorIcon.setVisibility(View.VISIBLE);
			} else {
				errorIcon.setVisibility(View.GONE);
			}

			// Display message text, reusing the cached spannable when there is one
			Spannable text = appState.getSpannableCache().get(
					message);
			if (text == null) {
				text = buildEmojiSpansWithStatus(getApplicationContext(),
						message.getText().toString(),
						getAllaRa().getEmoticonManager().getCurrentPack().getEmoticons());
				Linkify.addLinks(text, Linkify.ALL);
				messageText.setText(text, TextView.BufferType.SPANNABLE);
				appState.getSpannableCache()
						.put(message, text);
			} else {
				messageText.setText(text, TextView.BufferType.SPANNABLE);
			}
			messageText.setLinkTextColor(LINK_TEXT_COLOR);
			// A null movement method leaves link taps to the touch listener on messageText. Only
			// links the listener finds with getSpans on the tapped offset respond.
			messageText.setMovementMethod(null);

			RelativeLayout.LayoutParams rowParam = new RelativeLayout.LayoutParams(
					OUTGOING_ROW_WIDTH, OUTGOING_ROW_HEIGHT);
			// Outgoing rows put the avatar on the right, with the bubble and any geotag to its
			// left. The geotag is added before the bubble so it sits on the outer side. Incoming
			// rows mirror this with the avatar on the left.
			if (message instanceof OutgoingMessage) {
				OutgoingMessage item = (OutgoingMessage) message;

				int indentAdjustment = 0;
				// In chat type 2 each row gets a delete button at the left edge. indentAdjustment
				// shifts incoming content right by AVATAR_INDENT to clear it.
				if (chatType == 2) {
					RelativeLayout.LayoutParams deleteButtonParam = new RelativeLayout.LayoutParams(
							LayoutParams.WRAP_CONTENT,
							LayoutParams.WRAP_CONTENT);
					deleteButtonParam.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
					deleteButtonParam.leftMargin = AVATAR_LEFT_MARGIN;
					deleteButtonParam.topMargin = AVATAR_TOP_MARGIN;
					addView(deleteButton, deleteButtonParam);
					indentAdjustment = AVATAR_INDENT;
				}

				rowParam.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
				rowParam.rightMargin = OUTGOING_BUBBLE_RIGHT_MARGIN;
				rowParam.topMargin = BUBBLE_TOP_MARGIN;
				addView(avatar, rowParam);

				String tmpTime = AppGlobals.formatTime(
						item.getTime(), "HH:mm");
				timeView.setText(tmpTime);

				statusContainer.setVisibility(View.VISIBLE);
				themeManager.applyTheme(Preferences.getTheme(),
						"theme_msg_status_indicator", statusContainer);
				// Each outgoing state picks its own status icon. NORMAL splits on delivery,
				// showing one icon for delivered and another for sent but not yet delivered.
				if (messageState == ChatConversation.MessageType.PENDING) {
					themeManager.applyTheme(Preferences.getTheme(),
							"theme_send_pending_icon", statusIcon);
					statusContainer.addView(statusIcon);
				} else if (messageState == ChatConversation.MessageType.NORMAL) {
					if (item.isDelivered()) {
						themeManager.applyTheme(Preferences.getTheme(),
								"theme_send_success_icon", statusIcon);
						statusContainer.addView(statusIcon);
					} else {
						themeManager.applyTheme(Preferences.getTheme(),
								"theme_message_sent_icon", statusIcon);
						statusContainer.addView(statusIcon);
					}
				} else if (messageState == ChatConversation.MessageType.TRANSMITTING) {
					statusIcon.setImageDrawable(null);
					themeManager.applyTheme(Preferences.getTheme(),
							"theme_message_sending_animation", statusIcon);
					// The sending animation is read from the icon's background, as set by the
					// theme. The stop and start are posted, so they run after bind has added the
					// icon to statusContainer and always restart from the first frame.
					final AnimationDrawable frameAnimation = (AnimationDrawable) statusIcon
							.getBackground();
					themeManager.applyTheme(Preferences.getTheme(),
							"theme_msg_status_indicator", statusContainer);
					statusContainer.addView(statusIcon);
					// (re)start the animation from a posted runnable
					handler3.post(new Runnable() {
						@Override
						public void run() {
							frameAnimation.stop();
							frameAnimation.start();
						}
					});
				} else if (messageState == ChatConversation.MessageType.ERROR) {
					themeManager.applyTheme(Preferences.getTheme(),
							"theme_send_error_status_icon", statusIcon);
					statusContainer.addView(statusIcon);
				}

				RelativeLayout.LayoutParams statusParam = new RelativeLayout.LayoutParams(
						ROW_STATUS_WIDTH, MAX_TWEET_LENGTH);
				statusParam.addRule(RelativeLayout.BELOW, AVATAR_ID);
				statusParam.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
				// The negative margin pulls the time and status strip 3 px up under the avatar.
				statusParam.topMargin = -3;
				statusParam.rightMargin = OUTGOING_STATUS_RIGHT_MARGIN;
				addView(statusLayout, statusParam);

				bubble.setBackgroundResource(R.drawable.bg_bubble_outgoing_selector);
				themeManager.applyTheme(Preferences.getTheme(), "theme_bubble_outgoing",
						bubble);
				themeManager.applyTheme(Preferences.getTheme(), "text_outgoingbubble",
						messageText);

				FrameLayout.LayoutParams errorIconParam = new FrameLayout.LayoutParams(
						LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
				errorIconParam.gravity = Gravity.TOP | Gravity.LEFT;
				errorIcon.setLayoutParams(errorIconParam);

				LinearLayout.LayoutParams bubbleParam;
				LinearLayout.LayoutParams geoParam;

				if (showGeotag) {
					geoParam = new LinearLayout.LayoutParams(GEOTAG_ICON_WIDTH,
							GEOTAG_ICON_HEIGHT);
					geoParam.topMargin = LOCATION_TOP_MARGIN;
					geoParam.leftMargin = LOCATION_INNER_MARGIN;
					geoParam.rightMargin = GEOTAG_RIGHT_MARGIN;
					geoParam.weight = 0;

					rowLayout.addView(locationIcon, geoParam);
				}

				bubbleParam = new LinearLayout.LayoutParams(
						LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
				bubbleParam.weight = 1;
				rowLayout.addView(bubbleContainer, bubbleParam);

				RelativeLayout.LayoutParams rowLayoutParam = new RelativeLayout.LayoutParams(
						LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
				rowLayoutParam.addRule(RelativeLayout.LEFT_OF, AVATAR_ID);
				rowLayoutParam.topMargin = ROW_TOP_MARGIN;
				rowLayoutParam.leftMargin = ROW_SIDE_MARGIN;
				addView(rowLayout, rowLayoutParam);
			} else {
				final ChatMessage model = (ChatMessage) message;
				// Binding an incoming message marks it read. The call is posted, so it runs after
				// the adapter finishes building the row rather than inside getView.
				handler3.post(new Runnable() {
					@Override
					public void run() {
						model.markAsRead();
					}
				});

				int indentAdjustment = 0;
				if (chatType == 2) {
					RelativeLayout.LayoutParams deleteButtonParam = new RelativeLayout.LayoutParams(
							LayoutParams.WRAP_CONTENT,
							LayoutParams.WRAP_CONTENT);
					deleteButtonParam.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
					deleteButtonParam.leftMargin = AVATAR_LEFT_MARGIN;
					deleteButtonParam.topMargin = AVATAR_TOP_MARGIN;
					addView(deleteButton, deleteButtonParam);
					indentAdjustment = AVATAR_INDENT;
				}

				rowParam.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
				rowParam.leftMargin = INCOMING_BUBBLE_LEFT_MARGIN
						+ indentAdjustment;
				rowParam.topMargin = BUBBLE_TOP_MARGIN;
				addView(avatar, rowParam);

				String tmpTime = AppGlobals.formatTime(
						model.getTime(), "HH:mm");
				timeView.setText(tmpTime);

				statusContainer.setVisibility(View.GONE);

				RelativeLayout.LayoutParams statusParam = new RelativeLayout.LayoutParams(
						INCOMING_ROW_WIDTH, INCOMING_ROW_HEIGHT);
				statusParam.addRule(RelativeLayout.BELOW, AVATAR_ID);
				statusParam.topMargin = -3;
				statusParam.leftMargin = indentAdjustment
						+ INCOMING_STATUS_LEFT_MARGIN;
				addView(statusLayout, statusParam);

				bubble.setBackgroundResource(R.drawable.bg_bubble_incoming_selector);
				themeManager.applyTheme(Preferences.getTheme(), "theme_bubble_incoming",
						bubble);
				themeManager.applyTheme(Preferences.getTheme(), "text_incomingbubble",
						messageText);
				FrameLayout.LayoutParams errorIconParam = new FrameLayout.LayoutParams(
						LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
				errorIconParam.gravity = Gravity.TOP | Gravity.RIGHT;
				errorIcon.setLayoutParams(errorIconParam);

				LinearLayout.LayoutParams bubbleParam;
				LinearLayout.LayoutParams geoParam;
				bubbleParam = new LinearLayout.LayoutParams(
						LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
				bubbleParam.weight = 1;
				rowLayout.addView(bubbleContainer, bubbleParam);

				if (showGeotag) {
					geoParam = new LinearLayout.LayoutParams(GEOTAG_ICON_WIDTH,
							GEOTAG_ICON_HEIGHT);
					geoParam.topMargin = LOCATION_TOP_MARGIN;
					geoParam.leftMargin = GEOTAG_LEFT_MARGIN;
					geoParam.rightMargin = LOCATION_INNER_MARGIN;
					geoParam.weight = 0;

					rowLayout.addView(locationIcon, geoParam);
				}

				RelativeLayout.LayoutParams rowLayoutParam = new RelativeLayout.LayoutParams(
						LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
				rowLayoutParam.addRule(RelativeLayout.RIGHT_OF, AVATAR_ID);
				rowLayoutParam.topMargin = ROW_TOP_MARGIN;
				// In chat type 2 the incoming row gets no right margin, while other chat types
				// keep ROW_SIDE_MARGIN.
				if (chatType != 2) {
					rowLayoutParam.rightMargin = ROW_SIDE_MARGIN;
				}
				addView(rowLayout, rowLayoutParam);
			}

			// The avatar loads only when the sender is a known contact. For the own user id, the
			// name comes from the profile instead of the contact entry.
			Contact contact = appState.getContacts().get(message.getSenderId());
			if (contact != null) {
				String fullName;
				if (contact.getId() != ownUserId) {
					fullName = contact.getName();
				} else {
					fullName = appState.getProfile().getName();
				}
				getAllaRa().getAvatarLoader().load(Integer.valueOf(contact.getId()), fullName, avatar);
			}
		}
	}

	private static final int CHAT_MODE_NONE = 0;
	private static final int CHAT_MODE_TEXT = 1;

	public static final String SHARE_VIA_INAPP_SHARE_OPTION = "share_via_inapp_share_option";
	public static final int REQUEST_CODE = -869195487;
	public static final short MAX_ITEMS = 24;
	public static final int DEFAULT_MARGIN;

	private static final int AVATAR_INDENT;
	private static final int LINK_TEXT_COLOR;

	private static final int OUTGOING_ROW_WIDTH;
	private static final int OUTGOING_ROW_HEIGHT;
	private static final int INCOMING_ROW_WIDTH;
	private static final int INCOMING_ROW_HEIGHT;
	private static final int GEOTAG_ICON_WIDTH;
	private static final int GEOTAG_ICON_HEIGHT;
	private static final int ROW_STATUS_WIDTH;

	private static final int MAX_TWEET_LENGTH;
	private static final int AVATAR_LEFT_MARGIN;
	private static final int GEOTAG_LEFT_MARGIN;
	private static final int GEOTAG_RIGHT_MARGIN;
	private static final int AVATAR_TOP_MARGIN;
	private static final int INCOMING_STATUS_LEFT_MARGIN;
	private static final int OUTGOING_STATUS_RIGHT_MARGIN;
	private static final int INCOMING_BUBBLE_LEFT_MARGIN;
	private static final int OUTGOING_BUBBLE_RIGHT_MARGIN;
	private static final int BUBBLE_TOP_MARGIN;
	private static final int ROW_TOP_MARGIN;
	private static final int LOCATION_TOP_MARGIN;
	private static final int LOCATION_INNER_MARGIN;
	private static final int ROW_SIDE_MARGIN;

	private MessageAdapter messageAdapter;
	private Handler handler3 = new Handler();
	private String copyText;
	private HashSet selectedMessages = new HashSet();
	private int chatType;
	private int ownUserId;
	private boolean contextMenuOpen = false;
	private Session appState;
	private ChatConversation selectedMessage;

	class LoadOlderMessagesTask extends AsyncTask<Void, Void, ArrayList> {

		public LoadOlderMessagesTask() {
			super();
		}

		@Override
		protected void onPreExecute() {
		}

		@Override
		protected ArrayList doInBackground(Void... params) {
			try {
				// The load waits 500 ms before building items. An interrupt cuts the wait short
				// and loading continues.
				Thread.sleep(500);
			} catch (InterruptedException ex) {
			}
			return buildMessageItems();
		}

		@Override
		protected void onPostExecute(ArrayList results) {
			if (results != null) {
				// Older messages are inserted at index 0, ahead of the loaded ones.
				messageItems.addAll(0, results);
			}
			messageAdapter.notifyDataSetChanged();
			messageList.b(hasMoreMessages());
			// Selecting index results.size() keeps the previous top row in place. For example,
			// after 20 older items are prepended, the old first row is now at index 20.
			messageList.setSelection(results.size());
		}
	}
}
