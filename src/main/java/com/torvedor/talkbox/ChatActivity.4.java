package com.torvedor.talkbox;

import android.app.Dialog;
import android.app.KeyguardManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.telephony.TelephonyManager;
import android.text.Editable;
import android.text.InputFilter;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextWatcher;
import android.text.style.ImageSpan;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.EditText;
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

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import twitter4j.auth.AccessToken;

import unnamed.AppGlobals;
import unnamed.ChatDataSource;
import unnamed.ChatGroup;
import unnamed.ChatSession;
import unnamed.ChatTarget;
import unnamed.Contact;
import unnamed.Logger;
import unnamed.Preferences;
import unnamed.Session;
import unnamed.StorageUtils;

public class ChatActivity extends TalkBoxActivity implements
		LinearLayoutThatDetectsSoftKeyboard.SoftKeyboardListener {

	private static final int DIALOG_CONFIRM_LEAVE = 0;
	private static final int DIALOG_ALERT_GENERIC = 1;
	private static final int DIALOG_ALERT_ERROR;
	private static final String TIME_FORMAT = "HH:mm";
	private static final int CHAT_MODE_NONE = 0;
	private static final int PANEL_TEXT = 1;
	private static final int PANEL_CONVERSATION = 2;
	private static final int PANEL_VOICE = 3;
	private static final int PANEL_EXTRA = 4;

	private static final int MODE_TEXT;
	private static final int MODE_PHOTO;
	public static final String EXTRA_TWITTER_MSG = "TWITTER_MSG";
	public static final String EXTRA_SHARE_INAPP_OPTION = "share_via_inapp_share_option";
	private static final int MAX_TWEET_LENGTH;

	private ChatSession conversation;
	private int chatType;

	private PullToRefreshListView messageList;

	private EmoEditText messageInput;
	
	private ImageButton keyboardToggle;
	private LinearLayout textInputPanel;
	private ImageButton emoticonButton;


	private FrameLayout conversationPanel;
	private TextView deleteText;
	private HoldToTalkButton talkButton;

	private Button dialogNegativeButton;

	private int defaultMode2;
	private CurveMenu curveMenu;
	private TextView cancelSendingText;
	private TextView cancelHintText;
	private ImageView cancelBackgroundImage;
	private TextView remainingText;
	private LinearLayout dialogBackground;
	private Button addToGroupButton;
	private FixedViewFlipper topFlipper;
	private FixedViewFlipper bottomFlipper;
	private TextView statusText;
	private FrameLayout cancelOverlay;
	private FrameLayout msgTooShortOverlay;
	private LinearLayout recordingHint;
	private RelativeLayout tweetBox;
	private EditText hiddenEditText;
	private TextView accountLabel;
	private String accountName;
	private Session appState;
	private FrameLayout bottomContainer;
	private Dialog groupDialog;
	private GroupListAdapter groupAdapter;
	private ParticleView particleView;
	private boolean tweetPanelShown;
	private Bitmap backgroundBitmap;
	private Animation zoomEnterAnim;
	private Animation zoomExitAnim;
	private KeyguardManager.KeyguardLock keyguardLock;
	private Animation fadeInAnim;
	private Animation fadeOutAnim;
	private Animation conversationInAnim;
	private Animation conversationOutAnim;
	private FrameLayout extraPanel;

	private boolean emoMenuShown;
	private boolean isLeaveGroup;
	private boolean curveMenuOpen;

	// Tweet box
	private int tweetSelectionEnd;
	private boolean isTwitter;
	private String tweetDefaultText;
	private final ExecutorService backgroundExecutor = Executors
			.newSingleThreadExecutor();

	private VoiceItem activeVoiceItem = null;

	private boolean isRecording = false;
	private boolean isRecordingCanceled = false;
	private boolean isSpeechFinished = false;
	private Handler handler3 = new Handler();
	private boolean compactMode;
	private HashSet selectedMessages = new HashSet();
	private int ownUserId;



	abstract class ChatItem {
		private int type;

		public ChatItem(int type) {
			this.type = type;
		}

		public int getType() {
			return this.type;
		}
	}

	class LoadMoreMessagesTask extends AsyncTask<Void, Void, ArrayList> {

		public LoadMoreMessagesTask() {
		}

		@Override
		protected void onPreExecute() {
		}

		@Override
		protected ArrayList doInBackground(Void... params) {
			try {
				// The 500 ms pause runs before the load on the background thread.
				Thread.sleep(500L);
			} catch (InterruptedException e) {
			}
			return loadOlderMessages();
		}

		@Override
		protected void onPostExecute(ArrayList result) {
			if (result != null) {
				// Older messages are prepended. Selecting index result.size() keeps the previously
				// top message in view; with 20 loaded, it stays at position 20.
				messageItems.addAll(0, result);
			}
			messageAdapter.notifyDataSetChanged();
			// Pull-to-refresh stays enabled only while older messages remain.
			messageList.setPullEnabled(hasMoreMessages());
			if (result != null) {
				messageList.setSelection(result.size());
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

	class InlineTextView extends FrameLayout {
		private String label;
		private TextView textView;

		public void setLabel(String string) {
			this.label = string;
		}

		public String getLabel() {
			return this.label;
		}
		
		public InlineTextView(String text) {
			super(ChatActivity.this);
			textView = new TextView(ChatActivity.this);
			textView.setTextSize(14);
			// The theme is applied before the text is set; the text stays on one centred line.
			themeManager.applyTheme(Preferences.getTheme(), "text_chat_message",
					this.textView);
			textView.setSingleLine();
			textView.setGravity(Gravity.CENTER);
			setLabel2(text);
			addView(textView, new LayoutParams(
					LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		}

		public void setLabel2(String strings) {
			textView.setText(strings);
		}

	}

	private class PhoneStateReceiver extends BroadcastReceiver {
		private PhoneStateReceiver() {
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent
					.getStringExtra(TelephonyManager.EXTRA_STATE);
			// An incoming call stops any recording and any playing voice message.
			if (action.equals(TelephonyManager.EXTRA_STATE_RINGING)) {
				if (isRecording) {
					stopVoiceRecording();
				}
				if (activeVoiceItem != null) {
					// Stop any voice message that is playing when a call comes in
					activeVoiceItem.stopPlayback();
				}
			}
		}
	}

	// Emoticon codes look like [#e<set>:<index>:<name>#]
	public static Spannable buildEmojiSpans(Context context, String content,
			int width, int height, LinkedHashMap map) {
		// Each code has the form [#e<set>:<index>:<name>#]. For "[#esmile:3:grin#]" the index is
		// "3" and the set key is "smile". A known set with no emoticon at that index gets no span,
		// so the raw code stays visible. An unknown set gets the e_unknown image. 33 is
		// Spanned.SPAN_EXCLUSIVE_EXCLUSIVE.
		SpannableStringBuilder builder = new SpannableStringBuilder(content);
		Matcher matcher = Pattern.compile("\\[#e\\w+:[0-9]+:\\w+#\\]").matcher(
				content);
		while (matcher.find()) {
			String matched = matcher.group(0);
			Matcher matcher2 = Pattern.compile(":[0-9]+:").matcher(matched);
			matcher2.find();
			String filtered = matcher2.group(0).replace(":", "");
			matcher2 = Pattern.compile("#e\\w+:").matcher(matched);
			matcher2.find();
			String filtered2 = matcher2.group(0).replace("#e", "").replace(":",
					"");
			if (map.get(filtered2) != null) {
				// An index with too many digits for an int makes Integer.valueOf throw
				// NumberFormatException.
				if (((ChatDataSource) map.get(filtered2)).getEmoticon(Integer.valueOf(
						filtered).intValue()) != null) {
					Drawable drawable = ((ChatDataSource) map.get(filtered2))
							.getEmoticon(Integer.valueOf(filtered).intValue()).getDrawable();
					drawable.setBounds(0, 0, width, height);
					ImageSpan imgSpan = new ImageSpan(drawable);
					builder.setSpan(imgSpan, matcher.start(), matcher.end(),
							Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
				}
			} else {
				builder.setSpan(new ImageSpan(context,
						R.drawable.e_unknown), matcher.start(), matcher.end(),
						33);
			}
		}
		return builder;
	}

	/**
	 * Replaces each emoticon code with its bracketed name, so "[#esmile:3:grin#]" becomes
	 * "[grin]".
	 */
	public static String stripEmojiCodes(String content) {
		StringBuilder builder = new StringBuilder(content);
		Pattern pattern = Pattern.compile("\\[#e\\w+:[0-9]+:\\w+#\\]");
		Matcher matcher = pattern.matcher(builder);
		Matcher matcher2;
		while (matcher.find()) {
			String matched = matcher.group(0);
			// "\w+#" skips "esmile" and "3", because they are followed by ':', and matches
			// "grin#".
			matcher2 = Pattern.compile("\\w+#").matcher(matched);
			matcher2.find();
			String filtered2 = "[" + matcher2.group(0).replace("#", "") + "]";
			builder = builder.replace(matcher.start(), matcher.end(), filtered2);
			// The matcher is rebuilt after each replacement because the builder's length changed.
			// The scan restarts from the start, and it still ends because "[name]" has no "#e" and
			// cannot match again.
			matcher = pattern.matcher(builder);
		}
		return builder.toString();
	}

	/**
	 * Unlike buildEmojiSpans, this always sets a 25dp span and tags it "installed" or "uninstall"
	 * in the span's source string. A known set that lacks the index also gets the placeholder
	 * here.
	 */
	public static Spannable buildEmojiSpansWithStatus(Context context,
			String content, LinkedHashMap map) {
		SpannableStringBuilder builder = new SpannableStringBuilder(content);
		Pattern pattern = Pattern.compile("\\[#e\\w+:[0-9]+:\\w+#\\]");
		Matcher matcher = pattern.matcher(builder);
		Matcher matcher2 = null;
		while (matcher.find()) {
			String matched = matcher.group(0);
			matcher2 = Pattern.compile(":[0-9]+:").matcher(matched);
			matcher2.find();
			String filtered = matcher2.group(0).replace(":", "");
			matcher2 = Pattern.compile("#e\\w+:").matcher(matched);
			matcher2.find();
			String filtered2 = matcher2.group(0).replace("#e", "").replace(":",
					"");
			if (map.get(filtered2) != null) {
				if (((ChatDataSource) map.get(filtered2)).getEmoticon(Integer.valueOf(
						filtered).intValue()) != null) {
					Drawable drawable = ((ChatDataSource) map.get(filtered2))
							.getEmoticon(Integer.valueOf(filtered).intValue()).getDrawable();
					drawable.setBounds(0, 0, AppGlobals.dpToPx(25.0F), AppGlobals
							.dpToPx(25.0F));
					ImageSpan imgSpan = new ImageSpan(drawable, "installed");
					builder.setSpan(imgSpan, matcher.start(), matcher.end(),
							Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
				} else {
					Drawable drawable = context.getResources().getDrawable(
							R.drawable.e_unknown);
					drawable.setBounds(0, 0, AppGlobals.dpToPx(25.0F), AppGlobals
							.dpToPx(25.0F));
					builder.setSpan(new ImageSpan(drawable, "uninstall"),
							matcher.start(), matcher.end(), 33);
				}
			} else {
				Drawable drawable = context.getResources().getDrawable(
						R.drawable.e_unknown);
				drawable
						.setBounds(0, 0, AppGlobals.dpToPx(25.0F), AppGlobals
								.dpToPx(25.0F));
				builder.setSpan(new ImageSpan(drawable, "uninstall"), matcher
						.start(), matcher.end(), 33);
			}
		}
		return builder;
	}

	private ArrayList collectEmojiSets(LinkedHashMap map) {
		ArrayList emojis = new ArrayList();
		// The order follows the map's insertion order.
		for (Object key : map.keySet()) {
			ChatDataSource e = (ChatDataSource) map.get(key);
			emojis.add(e);
		}
		return emojis;
	}

	private void showImageSourceDialog() {
		final Dialog dialog = new Dialog(this, android.R.style.Theme_Translucent_NoTitleBar);
		dialog.setContentView(R.layout.send_image_dialog);
		dialog.getWindow().setLayout(-1, -2);
		LinearLayout rootLayout = (LinearLayout) dialog
				.findViewById(R.id.send_image_dialog_root_layout);
		Button takePhoto = (Button) dialog.findViewById(R.id.take_photo);
		takePhoto.setOnClickListener(new OnClickListener() {

			public void onClick(View v) {
				dialog.dismiss();
				Intent intent = new Intent(
						"android.media.action.IMAGE_CAPTURE");
				File file = createCameraFile(true);
				intent.putExtra("output", Uri.fromFile(file));
				// Request code 1 is the camera, 2 is the gallery pick, and 0 is
				// AddToGroupActivity.
				startActivityForResult(intent, 1);
			}

		});

		Button chooseExisting = (Button) dialog
				.findViewById(R.id.choose_existing);
		chooseExisting.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent("android.intent.action.PICK");
				intent.setType("image/*");
				startActivityForResult(intent, 2);
				dialog.dismiss();
			}
		});
		themeManager.applyTheme(Preferences.getTheme(), "theme_dialog_background",
				rootLayout);
		themeManager.applyTheme(Preferences.getTheme(), "button_dialog_positive",
				takePhoto);
		themeManager.applyTheme(Preferences.getTheme(), "button_dialog_positive",
				chooseExisting);
		dialog.show();
	}

	private void setupTweetBox() {
		zoomEnterAnim = AnimationUtils
				.loadAnimation(this, R.anim.zoom_enter);
		zoomEnterAnim.setRepeatMode(0);
		zoomEnterAnim.setAnimationListener(animationListener);
		zoomExitAnim = AnimationUtils.loadAnimation(this, R.anim.zoom_exit);
		zoomExitAnim.setAnimationListener(animationListener);
		zoomExitAnim.setRepeatMode(0);
		if (isTwitter) {
			tweetBox = (RelativeLayout) LayoutInflater.from(this).inflate(
					R.layout.tweet_box, null);
			accountName = Preferences.getTweetMessage();
			tweetDefaultText = getString(R.string.Type_Your_Tweet_Default);
			// Reset and first open select characters 0 to 29 of the default text.
			tweetSelectionEnd = 29;
		}
		// tweetBox is inflated only when isTwitter is true, so otherwise it must already be set. 8
		// is View.GONE.
		tweetBox.setVisibility(8);
		final TextView remainCount = (TextView) tweetBox
				.findViewById(R.id.remain_char_count);
		if (accountName == null) {
			accountName = tweetDefaultText;
		}
		accountLabel.setText(accountName);
		hiddenEditText = (EditText) tweetBox
				.findViewById(R.id.tweet_message);
		hiddenEditText.setText(accountName);
		hiddenEditText.addTextChangedListener(new TextWatcher() {

			public void afterTextChanged(Editable s) {
			}

			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				// This count must stay in step with the LengthFilter below. With 40 characters
				// typed, it shows 75.
				remainCount.setText(String.valueOf(115
						- hiddenEditText.getText().toString().length()));
			}
		});

		InputFilter[] FilterArray = new InputFilter[1];
		FilterArray[0] = new InputFilter.LengthFilter(115);
		hiddenEditText.setFilters(FilterArray);
		remainCount.setText(String.valueOf(115
				- hiddenEditText.getText().toString().length()));
		((Button) tweetBox.findViewById(R.id.btn_reset))
				.setOnClickListener(new OnClickListener() {
					public void onClick(View v) {
						hiddenEditText.setText(tweetDefaultText);
						hiddenEditText.requestFocus();
						hiddenEditText
								.setSelection(0, tweetSelectionEnd);
					}
				});
		((Button) tweetBox.findViewById(R.id.btn_confirm))
				.setOnClickListener(new OnClickListener() {
					public void onClick(View v) {
						if (isTwitter) {
							AccessToken twitterToken = Preferences
									.getTwitterAccessToken();
							if (twitterToken != null) {
								String newAccountName = hiddenEditText
										.getText().toString();
								// The session is saved only with a stored token and only when the
								// text differs from accountName.
								if (!accountName.equals(newAccountName)) {
									saveTwitterSession(appState.getUserId(),
											twitterToken.getToken(),
											twitterToken.getTokenSecret(),
											newAccountName);
								}
							}
						}
						hideKeyboard(v);
						setTweetBoxVisible(false);
					}
				});
		((Button) tweetBox.findViewById(R.id.btn_cancel))
				.setOnClickListener(new OnClickListener() {
					public void onClick(View v) {
						setTweetBoxVisible(false);
						hideKeyboard(v);
					}
				});
		FrameLayout.LayoutParams ll = new FrameLayout.LayoutParams(
				FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
		ll.gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
		bottomContainer.addView(tweetBox, ll);
	}

	private void setTweetBoxVisible(boolean show) {
		tweetPanelShown = show;
		// The box is set up and animated only on a real change. 0 is View.VISIBLE. Hiding here
		// only starts zoomExitAnim and does not change visibility.
		if (show && tweetBox.getVisibility() != 0) {
			hiddenEditText.setText(accountName);
			hiddenEditText.requestFocus();
			if (accountName.equals(tweetDefaultText)) {
				hiddenEditText.setSelection(0, tweetSelectionEnd);
			} else {
				hiddenEditText.setSelection(accountName.length());
			}
			tweetBox.setVisibility(0);
			tweetBox.startAnimation(zoomEnterAnim);
		} else if (!show && tweetBox.getVisibility() == 0) {
			tweetBox.startAnimation(zoomExitAnim);
		}

	}

	private File createCameraFile(boolean forIntent) {
		File file = null;
		try {
			// The file name is fixed, so each capture overwrites the previous temp_image.jpg.
			if (StorageUtils.isExternalStorageAvailable()) {
				File cameraFolder = new File(StorageUtils.getExternalStoragePath()
						+ "/DCIM/Camera");
				cameraFolder.mkdirs();
				file = new File(cameraFolder, "temp_image.jpg");
			} else {
				if (forIntent) {
					FileOutputStream fos;
					// The private file is deleted and recreated with mode 3 (MODE_WORLD_READABLE |
					// MODE_WORLD_WRITEABLE) so the camera app can write into it.
					getFileStreamPath("temp_image.jpg").delete();
					fos = openFileOutput("temp_image.jpg", 3);
					fos.close();
				}
				file = getFileStreamPath("temp_image.jpg");
			}

		} catch (IOException e) {
			e.printStackTrace();
		}
		// Returns null if creating the private file throws.
		return file;
	}

	private void updateMembersTitle() {
		int count = selectedMessages.size();
		String title = getString(R.string.Conversation_08);
		if (count > 0) {
			// With 3 selected messages, the title becomes "<title> (3)".
			title += " (" + count + ")";
		}
		deleteText.setText(title);
	}

	private void updateStatusText() {
		statusText.setText(getChatTitle());
		setHeaderText(statusText.getText().toString());
	}

	private void showGroupDialog() {
		groupDialog = new Dialog(this);
		groupDialog.setContentView(R.layout.group_dialog);
		// -1 is MATCH_PARENT on both axes. The dialog is only built here, not shown.
		groupDialog.getWindow().setLayout(-1,
				-1);
		dialogBackground = (LinearLayout) groupDialog
				.findViewById(R.id.theme_background);
		addToGroupButton = (Button) groupDialog
				.findViewById(R.id.addfdto_group_button);
		dialogNegativeButton = (Button) groupDialog
				.findViewById(R.id.leave_chat_button);
		if (!isLeaveGroup) {
			addToGroupButton.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					Intent accountIntent = new Intent(ChatActivity.this,
							AddToGroupActivity.class);
					accountIntent.putExtra("TBID", conversation.getTarget().getId());
					accountIntent.putExtra("ISGROUP", conversation
							.isGroup());
					startActivityForResult(accountIntent, 0);
				}
			});
			dialogNegativeButton.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					showDialog(DIALOG_CONFIRM_LEAVE);
				}
			});
			if (!conversation.isGroup()) {
				// INVISIBLE rather than GONE keeps the button's space for one-to-one chats.
				dialogNegativeButton.setVisibility(View.INVISIBLE);
			}
		} else {
			LinearLayout group_buttons_layout = (LinearLayout) groupDialog
					.findViewById(R.id.group_buttons_layout);
			group_buttons_layout.setVisibility(View.GONE);
		}
		ListView groupList = (ListView) groupDialog
				.findViewById(R.id.group_list);
		groupAdapter = new GroupListAdapter();
		groupList.setSelector(new ColorDrawable(0));
		groupList.setCacheColorHint(0);
		groupList.setAdapter(groupAdapter);
	}

	/**
	 * A request for the current mode does nothing. From PANEL_VOICE, only a switch to
	 * PANEL_CONVERSATION is allowed.
	 */
	private void setPanelMode(int mode) {
		if (chatType == mode || (chatType == PANEL_VOICE && mode != PANEL_CONVERSATION)) {
			return;
		}
		
		// The first visible row and its pixel offset are captured before the panels change. They
		// are restored at the end so the list does not jump.
		int topItemIndex = messageList.getFirstVisiblePosition();
		int topItemOffset = (messageList.getChildAt(0) == null) ? 0
				: messageList.getChildAt(0).getTop();
		// defaultMode2 keeps the previous mode, so each case can choose its animations and decide
		// whether to undo the conversation header and selection.
		defaultMode2 = chatType;
		chatType = mode;
		boolean enableCircleMenu = true;
		// The flipper holds exactly one child after this: the panel for the new mode. showNext
		// then brings it in with the in/out animations chosen below.
		bottomFlipper.removeAllViews();
		switch (chatType) {

		case CHAT_MODE_NONE:
			messageInput.clearFocus();
			messageList.setDivider(null);
			if (defaultMode2 == PANEL_CONVERSATION) {
				// Once the group dialog exists, the top flipper is toggled with showNext instead
				// of having its visibility changed.
				if (groupDialog == null)
					topFlipper.setVisibility(View.INVISIBLE);
				else
					topFlipper.showNext();
				selectedMessages.clear();
				bottomFlipper.setInAnimation(conversationInAnim);
				bottomFlipper.setOutAnimation(conversationOutAnim);
			} else {
				bottomFlipper.setInAnimation(fadeInAnim);
				bottomFlipper.setOutAnimation(fadeOutAnim);
			}
			bottomFlipper.addView(talkButton);
			break;

		case PANEL_TEXT:
			messageInput.clearFocus();
			messageList.setDivider(null);
			if (defaultMode2 == PANEL_CONVERSATION) {
				if (groupDialog == null) {
					topFlipper.setVisibility(View.INVISIBLE);
				} else {
					topFlipper.showNext();
				}
				selectedMessages.clear();
				bottomFlipper.setInAnimation(conversationInAnim);
				bottomFlipper.setOutAnimation(conversationOutAnim);
				bottomFlipper.addView(textInputPanel);
				if (!emoMenuShown) {
					themeManager.applyTheme(Preferences.getTheme(),
							"theme_mode_text_icon", emoticonButton);
				}
			} else {
				bottomFlipper.setInAnimation(fadeInAnim);
				bottomFlipper.setOutAnimation(fadeOutAnim);
				bottomFlipper.addView(textInputPanel);
				messageInput.requestFocus();
				if (!emoMenuShown) {
					// The keyboard opens only when entering text from a non-conversation mode with
					// the emoticon menu closed. The 300 ms delay lets the panel be added first.
					showKeyboardDelayed(messageInput, 300L);
				}
			}
			break;

		case PANEL_CONVERSATION:
			updateMembersTitle();
			messageList.setDivider(new ColorDrawable(Color.parseColor("#BBBBBB")));
			messageList.setDividerHeight(1);
			if (groupDialog == null)
				topFlipper.setVisibility(View.VISIBLE);
			else
				topFlipper.showNext();
			bottomFlipper.setInAnimation(conversationInAnim);
			bottomFlipper.setOutAnimation(conversationOutAnim);
			bottomFlipper.addView(conversationPanel);
			// An open curve menu is closed before conversation mode, which disables it.
			if (curveMenuOpen) {
				toggleEmoticonPanel();
			}
			enableCircleMenu = false;
			break;

		case PANEL_VOICE:
			messageList.setDivider(null);
			if (defaultMode2 == PANEL_CONVERSATION) {
				if (groupDialog == null)
					topFlipper.setVisibility(View.INVISIBLE);
				else
					topFlipper.showNext();
				selectedMessages.clear();
				bottomFlipper.setInAnimation(conversationInAnim);
				bottomFlipper.setOutAnimation(conversationOutAnim);
			} else {
				bottomFlipper.setInAnimation(null);
				bottomFlipper.setOutAnimation(null);
			}
			bottomFlipper.addView(extraPanel);
			enableCircleMenu = false;
			break;

		default:
			enableCircleMenu = false;
			break;
		}

		// The curve menu is enabled only in CHAT_MODE_NONE and PANEL_TEXT. It is left untouched
		// while the emoticon menu is shown.
		if ((curveMenu != null) && (!emoMenuShown)) {
			curveMenu.setEnabled(enableCircleMenu);
		}
		bottomFlipper.showNext();
		notifyAndScroll(false);
		if (topItemIndex >= 0) {
			messageList.setSelectionFromTop(topItemIndex, topItemOffset);
		}
	}

	/**
	 * True for a group whose member list does not contain the own user id.
	 */
	private boolean isInviteRequired() {
		return conversation.isGroup()
				&& (((ChatGroup) conversation.getTarget())
						.getMember(ownUserId) == null);
	}

	private String getChatTitle() {
		ChatTarget target = conversation.getTarget();
		if (target instanceof Contact) {
			return ((Contact) target).getName();
		} else {
			ChatGroup group = ((ChatGroup) target);
			if ((group.getName() != null)
					&& (!group.getName()
							.equals("_?Talkbox?_Group_Default_Name__"))) {
				return group.getName() + "(" + group.getMemberCount() + ")";
			} else {
				return getString(R.string.Group) + "(" + group.getMemberCount() + ")";
			}
		}
	}

	private void startVoiceRecording() {
		// The keyguard stays disabled for the whole recording and is re-enabled in
		// stopVoiceRecording.
		keyguardLock.disableKeyguard();
		cancelBackgroundImage.setImageBitmap(backgroundBitmap);
		remainingText.setText(R.string.SpeakNow);
		cancelHintText.setVisibility(0);
		recordingHint.setVisibility(0);
		cancelSendingText.setVisibility(8);
		compactMode = false;
		isSpeechFinished = false;
		// addView throws if the view already has a parent. Removing it first keeps a single
		// overlay, added last so it sits on top.
		bottomContainer.removeView(cancelOverlay);
		bottomContainer.addView(cancelOverlay);
		isRecording = true;
		isRecordingCanceled = false;
		talkButton.toggleChargeAnimation();

		// Recording calls go through a single-thread executor. Start, finish and cancel therefore
		// run in the order they were submitted and never overlap.
		backgroundExecutor.submit(new Runnable() {
			public void run() {
				conversation.startRecording(keyboardToggle.isSelected(), true,
						particleView != null, null);
			}
		});
	}

	private void stopVoiceRecording() {
		keyguardLock.reenableKeyguard();
		isRecording = false;
		// The talk button stays disabled until the background finish or cancel is done. It is then
		// re-enabled on the handler's thread.
		talkButton.setEnabled(false);
		final boolean enoughLength = conversation.isRecordingLongEnough();
		// compactMode is copied here so the background task sees the value from the moment of
		// release. When it is true, the recording is cancelled instead of sent.
		final boolean compact = compactMode;
		bottomContainer.removeView(cancelOverlay);
		bottomContainer.removeView(msgTooShortOverlay);
		if (!enoughLength) {
			Logger.debug("message too short");
			// The too-short overlay stays up until the background task completes. It is removed in
			// the posted runnable.
			bottomContainer.addView(msgTooShortOverlay);
		}
		backgroundExecutor.submit(new Runnable() {
			public void run() {
				if (compact) {
					conversation.cancelRecording();
				} else {
					conversation.finishRecording();
				}

				handler3.post(new Runnable() {
					public void run() {
						talkButton.toggleChargeAnimation();
						if (!enoughLength)
							bottomContainer.removeView(msgTooShortOverlay);
						talkButton.setEnabled(true);
					}
				});

			}
		});
	}

	/**
	 * Playback starts only when no item is active and nothing is being recorded. Otherwise the
	 * call is ignored.
	 */
	private synchronized void startVoiceInput(VoiceItem item) {
		if ((activeVoiceItem == null) && (!isRecording)) {
			item.startPlayback(true);
			return;
		} else {
			return;
		}
	}

	
	private void enableVoiceMode() {
		notifyAndScroll(true);
	}

	
}
