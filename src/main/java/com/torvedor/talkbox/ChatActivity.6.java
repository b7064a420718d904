package com.torvedor.talkbox;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.os.Handler;
import android.telephony.TelephonyManager;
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
import android.widget.TextView;
import android.widget.Toast;
import com.torvedor.talkbox.view.Flip3dView;
import com.torvedor.talkbox.view.LinearLayoutThatDetectsSoftKeyboard;
import com.torvedor.talkbox.view.VoiceBubble;
import java.util.ArrayList;
import java.util.HashSet;

import unnamed.AppGlobals;
import unnamed.ChatConversation;
import unnamed.ChatDataSet;
import unnamed.ChatDataSource;
import unnamed.ChatMessage;
import unnamed.ChatSession;
import unnamed.Contact;
import unnamed.GestureSupport;
import unnamed.Preferences;
import unnamed.SentMessage;
import unnamed.Session;

/** A class that implements the chat activity, where the user can engage in
 * TalkBox conversations.
 */
public class ChatActivity extends TalkBoxActivity implements
        LinearLayoutThatDetectsSoftKeyboard.SoftKeyboardListener {

    public static final int REQUEST_CODE = -869195487;

    /** Extra key for the in-app share option. */
    public static final String EXTRA_SHARE_INAPP_OPTION =
            "share_via_inapp_share_option";

    public static final String EXTRA_TWITTER_MSG = "TWITTER_MSG";

    public static final short MAX_ITEMS = 24;

    public static final int SCALED_DIMENSION;

    private static final int OUTGOING_ROW_WIDTH;

    private static final int OUTGOING_ROW_HEIGHT;

    private static final int INCOMING_ROW_WIDTH;

    private static final int INCOMING_ROW_HEIGHT;

    private static final int BUBBLE_FLIP_WIDTH;

    private static final int BUBBLE_FLIP_HEIGHT;

    private static final int GEOTAG_ICON_WIDTH;

    private static final int GEOTAG_ICON_HEIGHT;

    private static final int UNREAD_ICON_WIDTH;

    private static final int UNREAD_ICON_HEIGHT;

    private static final int MODE_SEND_TEXT;

    private static final int FRIEND_BUBBLE_MARGIN;

    private static final int ICON_WIDTH;

    private static final int ICON_HEIGHT;

    private static final int ROW_STATUS_WIDTH;

    private static final int MAX_TWEET_LENGTH;

    private static final int TEXT_ROW_HEIGHT;

    private static final int DIALOG_ALERT_ERROR;

    private static final int DIALOG_ALERT_INFO;

    private static final int CHAT_MODE_NONE = 0;

    private static final int DEFAULT_FLAG = 0x01;

    private static final int LEFT_MARGIN;
    private static final int TIME_MARGIN;
    private static final int AVATAR_INDENT;
    private static final int GEOTAG_LEFT_MARGIN;
    private static final int GEOTAG_RIGHT_MARGIN;
    private static final int GEOTAG_BOTTOM_MARGIN;
    private static final int STATUS_LEFT_MARGIN;
    private static final int ROW_RIGHT_MARGIN;
    private static final int UNREAD_LEFT_MARGIN;
    private static final int UNREAD_TOP_MARGIN;

    /**
     * Used to cap voice bubble widths in MessageView.bind.
     */
    private int screenWidth;

    private int ownUserId;
    private MessageAdapter messageAdapter;

    /** The items that are currently being displayed by the chat. */
    private ArrayList messageItems;
    private Session appState;
    /**
     * The item whose voice is currently playing, if any.
     */
    private MessageItem activeVoiceItem = null;
    private Handler handler3 = new Handler();
    /**
     * Holds the MessageItem objects picked with each row's select button.
     */
    private HashSet selectedMessages = new HashSet();
    private ChatConversation selectedMessage;
    private boolean contextMenuOpen = false;
    private ChatDataSet imageAdapterModel;
    private int chatType;

    /**
     * Feeds device tilt to particleView while a voice recording is active.
     */
    class AccelerometerListener implements SensorEventListener {
        private AccelerometerListener() {}

        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) {
            // Do nothing.
        }

        @Override
        public void onSensorChanged(SensorEvent event) {

            float x = event.values[0];
            float y = event.values[1];

            // Particles react to tilt only while recording. The x axis is inverted and both axes
            // are scaled by 0.01, so x = 9.8 gives an acceleration of -0.098.
            if (particleView != null && isRecording) {
                particleView.setParticleAccel(-x * 0.01f, y * 0.01f);
            }
        }
    };

    /**
     * Receives phone-state broadcasts so an incoming call interrupts voice recording and playback.
     */
    class PhoneStateReceiver extends BroadcastReceiver {
        private PhoneStateReceiver() {}

        @Override
        public void onReceive(Context context, Intent intent) {
            String state = intent
                    .getStringExtra(TelephonyManager.EXTRA_STATE);
            // Only the RINGING state stops recording and playback. Other phone states are ignored.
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

    /** Base type of the rows shown in the chat list; the type selects the
     * view that presents the item.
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

    class MessageItem2 extends ChatItem {
        private ChatConversation message;
        private String sender;

        public MessageItem2(ChatConversation message) {
            super(2);
            this.message = message;
            ChatSession session = message.getSession();
            // sender stays null when the message has no session.
            if (session != null) {
                sender = session.getName();
            }
        }
    }

    /** An adapter that manages the chat items. */
    class MessageAdapter extends BaseAdapter {
        public MessageAdapter() {}

        @Override
        public int getCount() {
            return messageItems.size();
        }

        @Override
        public Object getItem(int position) {
            return messageItems.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Ids are positions, so they change when items are inserted or removed.
            return position;
        }

        @Override
        public int getItemViewType(int position) {
            // Each ChatItem's type doubles as the list view type and selects which row class is
            // built.
            return ((ChatItem) messageItems.get(position)).getType();
        }

        @Override
        public int getViewTypeCount() {
            // Must exceed the largest ChatItem type in use (0 to 3).
            return 4;
        }

        /** Creates a new InlineTextView row with its layout parameters. */
        private View createTextRow(TextItem textData) {
            View view = new InlineTextView(textData.text);
            view.setLayoutParams(new AbsListView.LayoutParams(
                    AbsListView.LayoutParams.FILL_PARENT,
                    TEXT_ROW_HEIGHT));
            return view;
        }

        /** Creates a new MessageView row with its layout parameters. */
        private View createMessageRow(MessageItem messageData) {
            View view = new MessageView();
            view.setLayoutParams(new AbsListView.LayoutParams(
                    AbsListView.LayoutParams.FILL_PARENT,
                    DIALOG_ALERT_ERROR));
            return view;
        }

        /** Creates a new MessageRowView row with its layout parameters. */
        private View createLoadMoreRow(MessageItem2 messageData) {
            View view = new MessageRowView();
            view.setLayoutParams(new AbsListView.LayoutParams(
                    AbsListView.LayoutParams.FILL_PARENT,
                    DIALOG_ALERT_INFO));
            return view;
        }

        /** Creates a new MessageRowView2 row with its layout parameters. */
        private View createFooterRow(NoticeItem updateData) {
            View view = new MessageRowView2();
            view.setLayoutParams(new AbsListView.LayoutParams(
                    AbsListView.LayoutParams.FILL_PARENT,
                    AbsListView.LayoutParams.WRAP_CONTENT));
            return view;
        }

        /** Rebinds an existing InlineTextView to an item.
         *
         * @param view an existing InlineTextView object.
         *
         * @param item a chat item to bind with.
         */
        private void bindTextRow(View view, TextItem item) {
            InlineTextView textRow = (InlineTextView) view;
            textRow.setLabel(Preferences.getThemeName());
            textRow.setLabel2(item.text);
        }

        /** Rebinds an existing MessageView to an item.
         *
         * @param view an existing MessageView object.
         *
         * @param item a chat item to bind with.
         */
        private void bindMessageRow(View view, MessageItem item) {
            MessageView messageRow = (MessageView) view;
            messageRow.setThemeKey(Preferences.getThemeName());
            messageRow.bind(item);
        }

        /** Rebinds an existing MessageRowView to an item.
         *
         * @param view an existing MessageRowView object.
         *
         * @param item a chat item to bind with.
         */
        private void bindLoadMoreRow(View view, MessageItem2 item) {
            MessageRowView messageRow = (MessageRowView) view;
            messageRow.setName(Preferences.getThemeName());
            messageRow.bind(item);
        }

        /** Rebinds an existing MessageRowView2 to an item.
         *
         * @param view an existing MessageRowView2 object.
         *
         * @param item a chat item to bind with.
         */
        private void bindFooterRow(View view, NoticeItem item) {
            MessageRowView2 messageRow = (MessageRowView2) view;
            messageRow.setTitle2(Preferences.getThemeName());
            messageRow.bind(item);
        }

        /**
         * Builds or reuses a row for the item's type, rebuilds it if it was themed differently,
         * then binds it to the item.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ChatItem item = (ChatItem) messageItems.get(position);
            // View types run from 0 to 3 and must stay below getViewTypeCount(). A type outside
            // 0..3 matches no case here and leaves convertView null.
            if (convertView == null) {
                switch (item.getType()) {
                case 0:
                    convertView = createTextRow((TextItem) item);
                    break;
                case 1:
                    convertView = createMessageRow((MessageItem) item);
                    break;
                case 2:
                    convertView = createLoadMoreRow((MessageItem2) item);
                    break;
                case 3:
                    convertView = createFooterRow((NoticeItem) item);
                    break;
                }
            } else {
                // Recreate the row if it was built for another theme.
                switch (item.getType()) {
                // The theme is applied in the row constructors, not in bind, so a recycled row
                // built under an old theme is rebuilt. A recycled view of the wrong class fails
                // its cast and is also rebuilt.
                case 0:
                    try {
                        InlineTextView textRow = (InlineTextView) convertView;
                        if (!Preferences.getThemeName().equals(textRow.getLabel())) {
                            convertView = createTextRow((TextItem) item);
                        }
                    } catch (ClassCastException e) {
                        convertView = createTextRow((TextItem) item);
                    }
                    break;
                case 1:
                    try {
                        MessageView messageRow = (MessageView) convertView;
                        if (!Preferences.getThemeName().equals(messageRow.getThemeKey())) {
                            convertView = createMessageRow((MessageItem) item);
                        }
                    } catch (ClassCastException e) {
                        convertView = createMessageRow((MessageItem) item);
                    }
                    break;
                case 2:
                    try {
                        MessageRowView messageRow = (MessageRowView) convertView;
                        if (!Preferences.getThemeName().equals(messageRow.getName())) {
                            convertView = createLoadMoreRow((MessageItem2) item);
                        }
                    } catch (ClassCastException e) {
                        convertView = createLoadMoreRow((MessageItem2) item);
                    }
                    break;
                case 3:
                    try {
                        MessageRowView2 messageRow = (MessageRowView2) convertView;
                        if (!Preferences.getThemeName().equals(messageRow.getTitle2())) {
                            convertView = createFooterRow((NoticeItem) item);
                        }
                    } catch (ClassCastException e) {
                        convertView = createFooterRow((NoticeItem) item);
                    }
                    break;
                }
            }

            // Binding stores the current theme name on the row (label, theme key, name or title2).
            // That stored value is what the check above compares on the next recycle.
            switch (item.getType()) {
            case 0:
                bindTextRow(convertView, (TextItem) item);
                break;
            case 1:
                bindMessageRow(convertView, (MessageItem) item);
                break;
            case 2:
                bindLoadMoreRow(convertView, (MessageItem2) item);
                break;
            case 3:
                bindFooterRow(convertView, (NoticeItem) item);
                break;
            }
            return convertView;
        }
    }

    class InlineTextView extends FrameLayout {
        private TextView textView;
        private String label;
        public InlineTextView(String text) {
            super(ChatActivity.this);

            textView = new TextView(ChatActivity.this);
            textView.setTextSize(14);
            // The theme is applied only here, once. getView therefore rebuilds the row when the
            // theme name changes.
            themeManager.applyTheme(Preferences.getThemeName(),
                    "text_chat_message", textView);
            textView.setSingleLine();
            textView.setGravity(Gravity.CENTER);

            setLabel2(text);

            addView(textView, new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.FILL_PARENT,
                    FrameLayout.LayoutParams.FILL_PARENT));
        }
        /**
         * Holds the theme name the row was built with, not the displayed text. setLabel2 sets the
         * text.
         */
        public void setLabel(String label) {
            this.label = label;
        }
        public String getLabel() {
            return label;
        }

        public void setLabel2(String label) {
            textView.setText(label);
        }
    }

    class LoadMoreView extends FrameLayout {
        private boolean loading;
        private TextView label;

        public LoadMoreView() {
            super(ChatActivity.this);

            label = new TextView(ChatActivity.this);
            label.setSingleLine();
            label.setGravity(Gravity.CENTER);
            label.setText(R.string.Conversation_04);
            themeManager.applyTheme(Preferences.getThemeName(),
                    "text_chat_load_more_msg", label);

            addView(label, new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.FILL_PARENT,
                    FrameLayout.LayoutParams.FILL_PARENT));

            // Sets its own list layout parameters, so callers can add it without supplying any.
            setLayoutParams(new AbsListView.LayoutParams(
                    AbsListView.LayoutParams.FILL_PARENT,
                    LOAD_MORE_HEIGHT));
        }
    }

    /**
     * Row for a single voice message. Outgoing (SentMessage) items are laid out on the right and
     * others on the left, and the same child views are rearranged on every bind.
     */
    class MessageView extends FrameLayout {
        private String themeKey;

        private MessageItem boundMessage;
        private VoiceBubble voiceBubble;
        private Flip3dView flipView;
        private TextView timeText;
        private TextView timeIndicator;
        private ImageView statusIcon;
        private FrameLayout statusLayout;
        private ImageView unreadIcon;
        private ImageView geotagIcon;
        private LinearLayout timeLayout;
        private LinearLayout contentLayout;
        private Button selectButton;

        public void setThemeKey(String themeKey) {
            this.themeKey = themeKey;
        }

        /** Returns the theme key that was used to populate this object. */
        public String getThemeKey() {
            return themeKey;
        }

        public MessageView() {
            super(ChatActivity.this);

            flipView = new Flip3dView(ChatActivity.this,
                    OUTGOING_ROW_WIDTH, OUTGOING_ROW_HEIGHT,
                    BUBBLE_FLIP_WIDTH, BUBBLE_FLIP_HEIGHT);

            // Timestamp
            timeText = new TextView(ChatActivity.this);
            timeText.setSingleLine();
            themeManager.applyTheme(Preferences.getThemeName(),
                    "text_chat_time", timeText);
            timeText.setGravity(Gravity.CENTER);

            // Indicator
            timeIndicator = new TextView(ChatActivity.this);
            timeIndicator.setBackgroundResource(R.drawable.ico_time);
            timeIndicator.setGravity(Gravity.CENTER);
            themeManager.applyTheme(Preferences.getThemeName(),
                    "text_chat_msg_time", timeIndicator);

            statusIcon = new ImageView(ChatActivity.this);
            statusIcon.setLayoutParams(
                    new FrameLayout.LayoutParams(ICON_WIDTH, ICON_HEIGHT));

            timeLayout = new LinearLayout(ChatActivity.this);
            timeLayout.setOrientation(LinearLayout.HORIZONTAL);
            timeLayout.setGravity(Gravity.CENTER_HORIZONTAL);
            timeLayout.addView(timeIndicator, new LinearLayout.LayoutParams(
                    INCOMING_ROW_WIDTH, INCOMING_ROW_HEIGHT));

            statusLayout = new FrameLayout(ChatActivity.this);
            timeLayout.addView(statusLayout, new LinearLayout.LayoutParams(
                    ICON_WIDTH, ICON_HEIGHT));

            // Setup select button.
            selectButton = new Button(ChatActivity.this);
            selectButton.setBackgroundResource(
                    R.drawable.button_select_msg_selector);
            themeManager.applyTheme(Preferences.getThemeName(),
                    "theme_deletemsgicon", selectButton);
            selectButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    selectButton.setSelected(!selectButton.isSelected());
                    if (selectButton.isSelected()) {
                        // boundMessage is the MessageItem from the latest bind, the same object
                        // bind() checks with contains().
                        selectedMessages.add(boundMessage);
                    } else {
                        selectedMessages.remove(boundMessage);
                    }

                    updateMembersTitle();
                    // Rows are rebound so the selection background follows the new state.
                    messageAdapter.notifyDataSetChanged();
                }
            });

            // Disable the drawing cache.
            setWillNotCacheDrawing(true);
        }

        /**
         * Rebinds this row to item. It may be called many times on the same view as the list
         * recycles rows.
         */
        public void bind(final MessageItem item) {
            // Every child here (flipView, timeLayout, selectButton, unreadIcon, contentLayout) is
            // reused across binds, and a View that still has a parent cannot be added again.
            // Detaching everything first lets each branch below add only the children that apply
            // to this item.
            removeAllViews();

            // Clear up the content layout for re-use.
            if (contentLayout != null) {
                // This also detaches the reused voiceBubble, timeText and geotagIcon from the
                // previous content layout. They are then added to the fresh layout created below.
                contentLayout.removeAllViews();
            }
            contentLayout = new LinearLayout(ChatActivity.this);
            contentLayout.setOrientation(LinearLayout.HORIZONTAL);
            contentLayout.setGravity(Gravity.CENTER_VERTICAL);
            contentLayout.setLayoutParams(new LinearLayout.LayoutParams(
                    LayoutParams.WRAP_CONTENT,
                    LayoutParams.WRAP_CONTENT));

            // Clear up the status layout for re-use.
            statusLayout.removeAllViews();
            statusLayout.setBackgroundDrawable(null);
            statusIcon.setBackgroundDrawable(null);

            boundMessage = item;

            // Check whether the item is selected.
            selectButton.setSelected(selectedMessages.contains(item));
            if (selectButton.isSelected()) {
                themeManager.applyTheme(Preferences.getThemeName(),
                        "theme_chatmsglist_background", MessageView.this);
            } else {
                // The row may be recycled from a selected message, so its selection background is
                // cleared explicitly.
                setBackgroundColor(0x00000000);
            }

            themeManager.applyTheme(Preferences.getThemeName(),
                    "theme_msg_time_indicator", timeIndicator);

            // A message counts as geotagged when either coordinate is non-zero. A position at
            // exactly 0,0 is treated as having no geotag.
            final boolean hasGeotag =
                    item.message.getLatitude() != 0 || item.message.getLongitude() != 0;

            // Check for geographic properties.
            if (hasGeotag) {
                if (geotagIcon == null) {
                    geotagIcon = new ImageView(ChatActivity.this);
                    themeManager.applyTheme(Preferences.getThemeName(),
                            "theme_geotag_icon", geotagIcon);
                }
                // geotagIcon is created once and reused, so its listener is replaced on each bind
                // to open this item's coordinates.
                geotagIcon.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        openMap(
                                item.message.getLatitude(),
                                item.message.getLongitude());
                    }
                });
            }

            VoiceBubble.BubbleStyle bubbleStyle;
            if (item.isStreamable) {
                bubbleStyle = VoiceBubble.BubbleStyle.FRIEND_BUBBLE;
            } else {
                bubbleStyle = VoiceBubble.BubbleStyle.USER_BUBBLE;
            }

            if (voiceBubble == null) {
                voiceBubble = new VoiceBubble(
                        ChatActivity.this, bubbleStyle);
                voiceBubble.setMinVoiceLength(0.6f);
            } else {
                voiceBubble.setBubbleStyle(bubbleStyle);
            }

            // The status is read once, when the row is bound. The click listener below uses this
            // captured value, so a later status change only takes effect after the adapter rebinds
            // the row.
            final ChatConversation.MessageType type = item.message.getStatus();
            // A geotagged row gives up width to the geotag icon. Its bubble is capped at
            // screenWidth - MODE_SEND_TEXT instead of screenWidth - FRIEND_BUBBLE_MARGIN, and its
            // maximum voice length is 20 instead of 30.
            voiceBubble.setMaxBubbleWidth(hasGeotag ?
                    screenWidth - MODE_SEND_TEXT :
                        screenWidth - FRIEND_BUBBLE_MARGIN);
            voiceBubble.setMaxVoiceLength(hasGeotag ? 20 : 30);

            voiceBubble.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Click rules. For streamable items, only NORMAL plays. ERROR resends through
                    // sendMessage if the network is connected, and any other status does nothing.
                    // For other items, in-progress messages ignore the click, and ERROR with a
                    // connection resends through the session, showing a toast if resend returns
                    // false. ERROR with no connection falls through to playback.
                    if (item.isStreamable) {
                        if (type != ChatConversation.MessageType.NORMAL) {
                            if (type == ChatConversation.MessageType.ERROR &&
                                    appState.getNetworkManager().isConnected()) {
                                sendMessage((ChatMessage) item.message);
                            }
                            return;
                        }
                    } else if (item.message.isInProgress()) {
                        return;
                    } else if (type == ChatConversation.MessageType.ERROR &&
                            appState.getNetworkManager().isConnected()) {
                        if (!item.message.getSession().resend((SentMessage) item.message)) {
                            Toast.makeText(getAllaRa(),
                                    R.string.Alert_Voice_Not_Found,
                                    Toast.LENGTH_SHORT).show();
                        }
                        return;
                    }

                    // Only one item plays at a time. Tapping the playing item again does nothing,
                    // and tapping another stops the current one first.
                    if (activeVoiceItem != null) {
                        if (activeVoiceItem == item) {
                            return;
                        } else {
                            activeVoiceItem.stopPlayback();
                        }
                    }

                    item.playFromStart();
                }
            });

            voiceBubble.setOnLongClickListener(new OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    // Open up the context menu for this message.
                    contextMenuOpen = true;
                    // The target message is recorded before the context menu opens.
                    selectedMessage = item.message;
                    openContextMenu(voiceBubble);

                    return true;
                }
            });

            voiceBubble.clearAnimation();
            // The bubble is registered again on each bind because a new long-click listener was
            // just set.
            registerForContextMenu(voiceBubble);

            // A streamable item that is TRANSMITTING, or any item still in progress, shows a
            // progress bubble with its voice cleared. Otherwise the bubble shows the voice length,
            // in the error style when the status is ERROR.
            if ((item.isStreamable &&
                    type == ChatConversation.MessageType.TRANSMITTING) ||
                    (item.message.isInProgress())) {
                voiceBubble.clearVoice();
                voiceBubble.setErrorState(false);
                voiceBubble.startProgress();
            } else {
                if (type != ChatConversation.MessageType.ERROR) {
                    voiceBubble.setErrorState(false);
                } else {
                    voiceBubble.setErrorState(true);
                }
                voiceBubble.setVoiceLength(item.message.getVoiceLength());
                voiceBubble.stopProgress();

                // timeText is only updated when the voice is ready to play. In other cases it
                // keeps the text from an earlier bind, and the layout code below does not add it
                // for those states.
                if ((item.isStreamable &&
                        type == ChatConversation.MessageType.NORMAL) ||
                        (!item.isStreamable && !item.message.isInProgress())) {
                    // Update the voice length in the UI.
                    timeText.setText(AppGlobals.formatDuration(
                            item.message.getVoiceLength()));
                }
            }

            Contact contact = appState.getContactManager().findContact(item.message.getSenderId());
            if (contact != null) {
                String name;
                // For the user's own messages, the profile name is used instead of the contact's
                // name.
                if (contact.getUserId() == ownUserId) {
                    name = appState.getProfile().getName();
                } else {
                    name = contact.getName();
                }

                getAllaRa().getAvatarLoader().loadAvatar(contact.getUserId(), name,
                        flipView.getAvatarView());
            }

             flipView.setOnClickListener(
                     new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (!flipView.isFlipping() && item.isPlaying) {
                        item.stopPlayback();
                    }
                }
            });

            flipView.resetFlip();

            // The starting face depends on isPlaying and needsRedraw together. Playing with a
            // pending redraw, or stopped with none, shows the front. Stopped with a pending
            // redraw, or playing with none, shows the back.
            if ((item.isPlaying && item.needsRedraw) ||
                    (!item.isPlaying && !item.needsRedraw)) {
                flipView.showFront();
            } else {
                flipView.showBack();
            }

            // needsRedraw is cleared so the flip animation runs once. A later rebind of the same
            // item, for example after scrolling, shows the face without animating.
            if (item.needsRedraw) {
                flipView.startFlip();
                item.needsRedraw = false;
            }

            if (item.message instanceof SentMessage) {
                SentMessage message = (SentMessage) item.message;

                // When chatType is 2, a select button is shown at the left. Incoming rows then
                // shift their avatar, time and content right by AVATAR_INDENT.
                if (chatType == 2) {
                    FrameLayout.LayoutParams checkLp =
                            new FrameLayout.LayoutParams(
                            FrameLayout.LayoutParams.WRAP_CONTENT,
                            FrameLayout.LayoutParams.WRAP_CONTENT);
                    checkLp.gravity = Gravity.CENTER_VERTICAL | Gravity.LEFT;
                    checkLp.leftMargin = LEFT_MARGIN;
                    addView(selectButton, checkLp);
                }

                FrameLayout.LayoutParams imageLp =
                        new FrameLayout.LayoutParams(
                        BUBBLE_FLIP_WIDTH,
                        BUBBLE_FLIP_HEIGHT);
                imageLp.gravity = Gravity.CENTER_VERTICAL | Gravity.RIGHT;
                addView(flipView, imageLp);

                String timeStr =
                        AppGlobals.formatTime(message.getTimestamp(), "HH:mm");
                timeIndicator.setText(timeStr);

                // The status area is shown only for outgoing messages. Each status (PENDING,
                // NORMAL read or unread, TRANSMITTING, ERROR) gets its own themed icon.
                statusLayout.setVisibility(View.VISIBLE);

                themeManager.applyTheme(Preferences.getThemeName(),
                        "theme_msg_status_indicator", statusLayout);
                if (type == ChatConversation.MessageType.PENDING) {
                    themeManager.applyTheme(Preferences.getThemeName(),
                            "theme_send_pending_icon", statusIcon);
                    statusLayout.addView(statusIcon);
                } else if (type == ChatConversation.MessageType.NORMAL) {
                    if (message.isRead()) {
                        themeManager.applyTheme(Preferences.getThemeName(),
                                "theme_send_success_icon", statusIcon);
                        statusLayout.addView(statusIcon);
                    } else {
                        themeManager.applyTheme(Preferences.getThemeName(),
                                "theme_message_sent_icon", statusIcon);
                        statusLayout.addView(statusIcon);
                    }
                } else if (type == ChatConversation.MessageType.TRANSMITTING) {
                    statusIcon.setImageDrawable(null);
                    themeManager.applyTheme(Preferences.getThemeName(),
                            "theme_message_sending_animation",
                            statusIcon);

                    // The "theme_message_sending_animation" theme entry must give statusIcon an
                    // AnimationDrawable background; any other drawable fails this cast.
                    final AnimationDrawable background =
                            (AnimationDrawable) statusIcon.getBackground();
                    themeManager.applyTheme(Preferences.getThemeName(),
                            "theme_msg_status_indicator", (View) statusLayout);
                    statusLayout.addView(statusIcon);
                    // The start is posted rather than called inline. AnimationDrawable.start()
                    // does nothing while the animation is already running, so stop() then start()
                    // restarts it from its first frame each time the row is bound.
                    handler3.post(new Runnable() {
                        @Override
                        public void run() {
                            background.stop();
                            background.start();
                        }
                    });
                } else if (type == ChatConversation.MessageType.ERROR) {
                    themeManager.applyTheme(Preferences.getThemeName(),
                            "theme_send_error_status_icon",
                            statusIcon);
                    statusLayout.addView(statusIcon);
                }

                FrameLayout.LayoutParams timeLp =
                        new FrameLayout.LayoutParams(ROW_STATUS_WIDTH,
                        MAX_TWEET_LENGTH);

                timeLp.gravity = Gravity.BOTTOM | Gravity.RIGHT;
                addView(timeLayout, timeLp);

                if (!message.isInProgress()) {
                    LinearLayout.LayoutParams timeLp2 =
                        new LinearLayout.LayoutParams(
                                LayoutParams.WRAP_CONTENT,
                                LayoutParams.WRAP_CONTENT);

                    timeLp2.rightMargin = TIME_MARGIN;

                    contentLayout.addView(timeText, timeLp2);
                }

                if (hasGeotag) {
                    LinearLayout.LayoutParams bpLp =
                            new LinearLayout.LayoutParams(
                                    GEOTAG_ICON_WIDTH,
                                    GEOTAG_ICON_HEIGHT);

                    bpLp.rightMargin = GEOTAG_RIGHT_MARGIN;
                    bpLp.bottomMargin = GEOTAG_BOTTOM_MARGIN;

                    contentLayout.addView(geotagIcon, bpLp);
                }

                contentLayout.addView(voiceBubble,
                        new LinearLayout.LayoutParams(
                                LayoutParams.WRAP_CONTENT,
                                LayoutParams.WRAP_CONTENT));

                FrameLayout.LayoutParams tLp =
                        new FrameLayout.LayoutParams(
                                LayoutParams.WRAP_CONTENT,
                                LayoutParams.WRAP_CONTENT);


                tLp.gravity = Gravity.RIGHT | Gravity.CENTER_VERTICAL;
                tLp.rightMargin = ROW_RIGHT_MARGIN;
                addView(contentLayout, tLp);

                // Set padding.
                setPadding(0, 0, LEFT_MARGIN, 0);
            } else {
                // Incoming rows align left and hide the status area. The padding is reset to 0 at
                // the end because the row may last have shown an outgoing message, which sets
                // right padding.
                int marginLeft = 0;

                ChatMessage message = (ChatMessage) item.message;
                if (chatType == 2) {
                    FrameLayout.LayoutParams checkLp =
                            new FrameLayout.LayoutParams(
                            FrameLayout.LayoutParams.WRAP_CONTENT,
                            FrameLayout.LayoutParams.WRAP_CONTENT);
                    checkLp.gravity = Gravity.CENTER_VERTICAL | Gravity.LEFT;
                    checkLp.leftMargin = LEFT_MARGIN;
                    addView(selectButton, checkLp);
                    marginLeft = AVATAR_INDENT;
                } else {
                    marginLeft = 0;
                }

                FrameLayout.LayoutParams imageLp =
                        new FrameLayout.LayoutParams(
                        BUBBLE_FLIP_WIDTH,
                        BUBBLE_FLIP_HEIGHT);
                imageLp.gravity = Gravity.CENTER_VERTICAL | Gravity.LEFT;
                imageLp.leftMargin = LEFT_MARGIN + marginLeft;
                addView(flipView, imageLp);

                String timeStr =
                        AppGlobals.formatTime(message.getTimestamp(), "HH:mm");
                timeIndicator.setText(timeStr);
                statusLayout.setVisibility(View.GONE);

                FrameLayout.LayoutParams timeLp =
                        new FrameLayout.LayoutParams(
                        INCOMING_ROW_WIDTH,
                        INCOMING_ROW_HEIGHT);
                timeLp.gravity = Gravity.BOTTOM | Gravity.LEFT;
                timeLp.leftMargin = STATUS_LEFT_MARGIN + marginLeft;
                addView(timeLayout, timeLp);

                // unreadIcon is created once and reused. It is only added while the message is
                // unread, so a read message shows none after removeAllViews().
                if (!message.isRead()) {
                    if (unreadIcon == null) {
                        unreadIcon = new ImageView(ChatActivity.this);
                        themeManager.applyTheme(Preferences.getThemeName(),
                                "theme_message_unread_icon", unreadIcon);
                    }
                    FrameLayout.LayoutParams unreadLp =
                            new FrameLayout.LayoutParams(
                                    UNREAD_ICON_WIDTH,
                                    UNREAD_ICON_HEIGHT);
                    unreadLp.gravity = Gravity.TOP | Gravity.LEFT;
                    unreadLp.leftMargin = UNREAD_LEFT_MARGIN + marginLeft;
                    unreadLp.topMargin = UNREAD_TOP_MARGIN;
                    unreadIcon.setVisibility(View.VISIBLE);
                    addView(unreadIcon, unreadLp);
                }

                contentLayout.addView(voiceBubble,
                        new LinearLayout.LayoutParams(
                                LayoutParams.WRAP_CONTENT,
                                LayoutParams.WRAP_CONTENT));

                if (hasGeotag) {
                    LinearLayout.LayoutParams bpLp =
                            new LinearLayout.LayoutParams(
                                    GEOTAG_ICON_WIDTH, GEOTAG_ICON_HEIGHT);
                    bpLp.leftMargin = GEOTAG_LEFT_MARGIN;
                    bpLp.bottomMargin = GEOTAG_BOTTOM_MARGIN;

                    contentLayout.addView(geotagIcon, bpLp);
                }

                if (type == ChatConversation.MessageType.NORMAL) {
                    LinearLayout.LayoutParams timeLp2 =
                            new LinearLayout.LayoutParams(
                                    LayoutParams.WRAP_CONTENT,
                                    LayoutParams.WRAP_CONTENT);

                    timeLp2.leftMargin = TIME_MARGIN;

                    contentLayout.addView(timeText, timeLp2);
                }

                FrameLayout.LayoutParams tLp =
                        new FrameLayout.LayoutParams(
                                LayoutParams.WRAP_CONTENT,
                                LayoutParams.WRAP_CONTENT);

                tLp.gravity = Gravity.LEFT | Gravity.CENTER_VERTICAL;
                tLp.leftMargin = marginLeft + ROW_RIGHT_MARGIN;
                addView(contentLayout, tLp);

                // Set padding.
                setPadding(0, 0, 0, 0);
            }
        }
    }

    public class AvatarAdapter extends BaseAdapter {
        Context context;

        public AvatarAdapter(Context context, ChatDataSource model) {
            this.context = context;
        }

        @Override
        public int getCount() {
            return imageAdapterModel.getCount();
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ImageView view;
            if (convertView == null) {
                view = new ImageView(context);
                view.setLayoutParams(new AbsListView.LayoutParams(
                        AbsListView.LayoutParams.WRAP_CONTENT,
                        AbsListView.LayoutParams.WRAP_CONTENT));
                view.setScaleType(ImageView.ScaleType.FIT_XY);
                view.setPadding(2, 2, 2, 2);
            } else {
                view = (ImageView) convertView;
            }
            // The drawable is replaced on every call, so a recycled ImageView never keeps the
            // previous image.
            view.setImageDrawable(imageAdapterModel.getItem(position).getDrawable());
            return view;
        }
    }

    class SwipeListener extends GestureSupport.SimpleGestureListener {
        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
                float velocityY) {
            try {
                // A fling that drifts more than 250 px vertically is not treated as a horizontal
                // swipe.
                if (Math.abs(e1.getY() - e2.getY()) > 250) {
                    return false;
                }
                // A horizontal swipe needs more than 120 px of travel and a horizontal speed above
                // 200.
                if (e1.getX() - e2.getX() > 120 &&
                        Math.abs(velocityX) > 200) {

                } else if (e2.getX() - e1.getX() > 120 &&
                        Math.abs(velocityX) > 200) {

                }
            } catch (Exception e) {
                // Ignored; a fling is never consumed here.
            }
            return false;
        }
    }
}
