package com.torvedor.talkbox;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.os.AsyncTask;
import android.os.Handler;
import android.telephony.TelephonyManager;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import com.torvedor.talkbox.view.HoldToTalkButton;
import com.torvedor.talkbox.view.LinearLayoutThatDetectsSoftKeyboard;
import com.torvedor.talkbox.view.ProfileImageView;
import com.torvedor.talkbox.view.PullToRefreshListView;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashSet;

import unnamed.ApiResult;
import unnamed.AppGlobals;
import unnamed.AudioUrlResolver;
import unnamed.ChatConversation;
import unnamed.ChatEventListener;
import unnamed.ChatGroup;
import unnamed.ChatMessage;
import unnamed.ChatSession;
import unnamed.Contact;
import unnamed.FlingDetector;
import unnamed.ImageContent;
import unnamed.MessageContent;
import unnamed.Preferences;
import unnamed.SentMessage;
import unnamed.Session;

public class ChatActivity extends TalkBoxActivity implements LinearLayoutThatDetectsSoftKeyboard.SoftKeyboardListener {
    public static final String EXTRA_TALKBOX_ID = "TBID";
    public static final String EXTRA_SHARE_INAPP_OPTION = "share_via_inapp_share_option";
    public static final String EXTRA_TWITTER_MSG = "TWITTER_MSG";
    public static final int REQUEST_CODE = -869195487;
    public static final short MAX_ITEMS = 24;
    private ArrayList messageItems;
    private Dialog groupDialog;
    private ChatSession conversation;
    private ChatConversation selectedMessage;
    private static final int MODE_SEND_VOICE = 1;
    private static final int CHAT_MODE_NONE = 0;
    private static final int AVATAR_WIDTH;
    private static final int AVATAR_HEIGHT;
    private static final int ICON_WIDTH;
    private static final int ICON_HEIGHT;
    private static final int INCOMING_ROW_WIDTH;
    private static final int INCOMING_ROW_HEIGHT;
    private static final int GEOTAG_ICON_WIDTH;
    private static final int GEOTAG_ICON_HEIGHT;
    private static final int CONTENT_TOP_MARGIN;
    private static final int ROW_STATUS_WIDTH;
    private static final int ROW_STATUS_HEIGHT;
    private static final int LOAD_MORE_HEIGHT;
    private static final int AVATAR_INDENT;
    private static final int CHECKBOX_LEFT_MARGIN;
    private static final int CHECKBOX_TOP_MARGIN;
    private static final int INCOMING_STATUS_LEFT_MARGIN;
    private static final int OUTGOING_STATUS_RIGHT_MARGIN;
    private static final int INCOMING_AVATAR_LEFT_MARGIN;
    private static final int OUTGOING_AVATAR_RIGHT_MARGIN;
    private static final int AVATAR_TOP_MARGIN;
    private static final int GAP_MARGIN;
    private static final int SIZE_MARGIN;
    private PullToRefreshListView messageList; // list of messages
    private MessageAdapter messageAdapter;
    private HoldToTalkButton talkButton;
    private int chatType;
    private int ownUserId;
    private Session appState;
    private boolean pendingDisconnect;
    private Handler handler3 = new Handler();
    private ChatEventListener chatListener = new ChatEventHandler();
    private HashSet selectedMessages = new HashSet();
    private boolean contextMenuOpen = false;

    /**
     * Base for list entries. The type code is what getType returns: MessageItem2 uses 2 and
     * TextItem uses 0.
     */
    abstract class ChatItem {
        private int type;

        public ChatItem(int i) {
            this.type = i;
        }

        public int getType() {
            return this.type;
        }
    }

    class MessageItem2 extends ChatItem {
        private ChatConversation message;
        private String sender;

        public MessageItem2(ChatConversation cm) {
            super(2);
            this.message = cm;
            // The sender stays null when the message has no conversation; it is passed on to the
            // image loader.
            ChatSession c = this.message.getConversation();
            if (c != null) {
                this.sender = c.getId();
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

    class MessageRowView extends RelativeLayout {
        private static final int AVATAR_ID = 1;
        private static final int CONTENT_ID = 2;
        private ProfileImageView avatar = new ProfileImageView(ChatActivity.this);
        private ImageView contentView;
        private Button checkBox;
        private TextView sizeText;
        private ImageView errorIcon;
        private String sender;
        private TextView timeText;
        private FrameLayout statusFrame;
        private ImageView statusIcon;
        private LinearLayout statusRow;
        private MessageItem2 item;

        public void setName(String name) {
            this.sender = name;
        }

        public String getName() {
            return this.sender;
        }

        public MessageRowView() {
            super(ChatActivity.this);
            // Ids 1 and 2 are the anchors that the layout rules in bind refer to (below, left of,
            // right of, align top). Changing either id means changing those rules.
            this.avatar.setId(1);
            this.sizeText = new TextView(ChatActivity.this);
            this.sizeText.setSingleLine();
            this.sizeText.setTextSize(20.0f);
            this.sizeText.setTextColor(-587202560);
            this.sizeText.setShadowLayer(0.5f, 0.0f, 1.0f, -1426063361);
            this.sizeText.setTypeface(null, 1);
            this.sizeText.setGravity(17);
            themeManager.applyTheme(Preferences.getThemeName(), "text_chat_time", this.sizeText);

            this.timeText = new TextView(ChatActivity.this);
            this.timeText.setBackgroundResource(R.drawable.ico_time);
            this.timeText.setGravity(17);
            themeManager.applyTheme(Preferences.getThemeName(), "text_chat_msg_time", this.timeText);

            this.statusIcon = new ImageView(ChatActivity.this);
            this.statusIcon.setLayoutParams(new FrameLayout.LayoutParams(ICON_WIDTH, ICON_HEIGHT));
            themeManager.applyTheme(Preferences.getThemeName(), "theme_send_success_icon", this.statusIcon);

            this.statusRow = new LinearLayout(ChatActivity.this);
            this.statusRow.setOrientation(LinearLayout.HORIZONTAL);
            this.statusRow.setGravity(Gravity.CENTER_HORIZONTAL);
            this.statusRow.addView(this.timeText, new LinearLayout.LayoutParams(INCOMING_ROW_WIDTH, INCOMING_ROW_HEIGHT));
            this.statusFrame = new FrameLayout(ChatActivity.this);
            this.statusRow.addView(this.statusFrame, new LinearLayout.LayoutParams(ICON_WIDTH, ICON_HEIGHT));

            this.contentView = new ImageView(ChatActivity.this);
            this.contentView.setId(2);

            this.checkBox = new Button(ChatActivity.this);
            themeManager.applyTheme(Preferences.getThemeName(), "theme_deletemsgicon", this.checkBox);
            checkBox.setOnClickListener(new OnClickListener() {
                public void onClick(View v) {
                    // This reads the item bound at click time, so a recycled row toggles the
                    // message it currently shows.
                    MessageRowView.this.checkBox.setSelected(!MessageRowView.this.checkBox.isSelected());
                    if (MessageRowView.this.checkBox.isSelected()) {
                        selectedMessages.add(item);
                    } else {
                        selectedMessages.remove(item);
                    }
                    updateMembersTitle();
                    messageAdapter.notifyDataSetChanged();
                }
            });

            setWillNotCacheDrawing(true);
        }

        public void bind(MessageItem2 item) {
            // Rows are recycled, so every child is detached first. The same avatar, status row,
            // content and check button are added again below, and adding a view that still has a
            // parent would throw.
            removeAllViews();
            this.item = item;
            // The status frame and icon are cleared so a recycled row shows no status from its
            // previous message.
            statusFrame.removeAllViews();
            statusFrame.setBackgroundDrawable(null);
            statusIcon.setBackgroundDrawable(null);
            // Selection is looked up by MessageItem2 instance, since that class keeps Object
            // equality. Items that are rebuilt start unselected.
            checkBox.setSelected(selectedMessages.contains(item));
            if(checkBox.isSelected()){
            	themeManager.applyTheme(Preferences.getThemeName(), "theme_chatmsglist_background", this);
            }else{
            	// A transparent background, so a recycled row that was selected loses its
            	// highlight.
            	setBackgroundColor(0);
            }
            themeManager.applyTheme(Preferences.getThemeName(), "theme_msg_time_indicator", timeText);

            RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(AVATAR_WIDTH, AVATAR_HEIGHT);

            if (item.message instanceof SentMessage) {
                SentMessage chatItem = (SentMessage) item.message;
                if (ChatActivity.this.chatType == 2) {
                    // -2 is WRAP_CONTENT, and rule 9 pins the check button to the parent's left
                    // edge.
                    RelativeLayout.LayoutParams checkParams = new RelativeLayout.LayoutParams(-2, -2);
                    checkParams.addRule(9);
                    checkParams.leftMargin = CHECKBOX_LEFT_MARGIN;
                    checkParams.topMargin = CHECKBOX_TOP_MARGIN;
                    addView(checkBox, checkParams);
                }

                lp.addRule(11);
                lp.rightMargin = OUTGOING_AVATAR_RIGHT_MARGIN;
                lp.topMargin = AVATAR_TOP_MARGIN;
                addView(avatar, lp);

                String d = AppGlobals.formatDate(chatItem.getTimestamp(), "HH:mm");

                timeText.setText(d);

                ChatConversation.MessageType t = item.message.getStatus();
                statusFrame.setVisibility(View.VISIBLE);
                themeManager.applyTheme(Preferences.getThemeName(), "theme_msg_status_indicator", statusFrame);
                if (t == ChatConversation.MessageType.PENDING) {
                    themeManager.applyTheme(Preferences.getThemeName(), "theme_send_pending_icon", statusIcon);
                    statusFrame.addView(statusIcon);
                } else if (t == ChatConversation.MessageType.NORMAL) {
                    if (chatItem.isDelivered()) {
                        themeManager.applyTheme(Preferences.getThemeName(), "theme_send_success_icon", statusIcon);
                        statusFrame.addView(statusIcon);
                    } else {
                        themeManager.applyTheme(Preferences.getThemeName(), "theme_message_sent_icon", statusIcon);
                        statusFrame.addView(statusIcon);
                    }
                } else if (t == ChatConversation.MessageType.TRANSMITTING) {
                    statusIcon.setImageDrawable(null);
                    statusIcon.setBackgroundResource(R.drawable.sending);
                    final AnimationDrawable animation = (AnimationDrawable) statusIcon.getBackground();
                    statusFrame.setBackgroundResource(R.drawable.msg_status_bg);
                    themeManager.applyTheme(Preferences.getThemeName(), "theme_msg_status_indicator", statusFrame);
                    statusFrame.addView(statusIcon);
                    // Posted so the animation starts after this bind pass has added the icon to
                    // its frame. It is stopped first so every rebind restarts it from the first
                    // frame.
                    handler3.post(new Runnable() {
                        public void run() {
                            animation.stop();
                            animation.start();
                        }
                    });
                } else if (t == ChatConversation.MessageType.ERROR) {
                    statusIcon.setImageResource(R.drawable.ico_warning);
                    statusFrame.addView(statusIcon);
                }

                lp = new RelativeLayout.LayoutParams(ROW_STATUS_WIDTH, ROW_STATUS_HEIGHT);
                // The status row goes below the avatar (id 1) and is aligned to the parent's
                // right. The -3 top margin pulls it 3 px up under the avatar.
                lp.addRule(3, 1);
                lp.addRule(11);
                lp.topMargin = -3;
                lp.rightMargin = OUTGOING_STATUS_RIGHT_MARGIN;
                addView(statusRow, lp);

                lp = new RelativeLayout.LayoutParams(-2, -2);
                // Content sits left of the avatar with their tops aligned. Incoming rows mirror
                // this with a right-of rule.
                lp.addRule(0, 1);
                lp.addRule(6, 1);
                lp.rightMargin = GAP_MARGIN;

                addView(contentView, lp);
                if (t == ChatConversation.MessageType.ERROR) {
                    if (errorIcon == null) {
                        errorIcon = new ImageView(ChatActivity.this);
                    }
                    themeManager.applyTheme(Preferences.getThemeName(), "theme_send_error_icon", errorIcon);
                    RelativeLayout.LayoutParams errorParam = new RelativeLayout.LayoutParams(-2, -2);
                    errorParam.addRule(0, 2);
                    errorParam.addRule(6, 2);
                    // A negative right margin of half the icon width makes the icon straddle the
                    // content's left edge. A 24 px wide drawable gets -12 and overhangs the image
                    // by 12 px. Without a drawable the icon sits flush left of the content.
                    if (errorIcon.getDrawable() != null)
                        errorParam.rightMargin = (-(errorIcon.getDrawable().getIntrinsicWidth() / 2));
                    RelativeLayout.LayoutParams lp2 = errorParam;
                    addView(errorIcon, lp2);
                }
                ImageContent imgContent = null;
                String b = null;
                // Only a NORMAL message has an uploaded image, so its server URL is used. Pending,
                // sending or failed messages load from the local path instead.
                if (item.message.getStatus() == ChatConversation.MessageType.NORMAL) {
                    MessageContent content = item.message.getContent();
                    if ((content != null) && (content.getType() == MessageContent.Type.MetaDataTypeImage)) {
                        imgContent = (ImageContent) content;
                    }
                    if ((imgContent != null) && (imgContent.getImageUrl() != null)) {
                        b = imgContent.getImageUrl();
                    }
                } else {
                    b = chatItem.getLocalImagePath();
                }

                File f = AudioUrlResolver.getImageFile(appState, chatItem);

                // Outgoing loads also pass the local file; the incoming load below passes none.
                ChatActivity.this.getAllaRa().getImageLoader().loadImage(f, b, item.sender, contentView, true);
            } else {
                final ChatMessage cm = (ChatMessage) item.message;

                // Posted, so the read mark runs on the main thread after binding. It is posted
                // again on every rebind of the row.
                handler3.post(new Runnable() {
                    public void run() {
                        cm.markAsRead();
                    }
                });
                int indent = 0;
                {
                    // In chat type 2 the check button takes the left edge, so the avatar and
                    // status row shift right by AVATAR_INDENT. Other chat types use no indent.
                    if (ChatActivity.this.chatType == 2) {
                        RelativeLayout.LayoutParams checkParams = new RelativeLayout.LayoutParams(-2, -2);
                        checkParams.addRule(9);
                        checkParams.leftMargin = CHECKBOX_LEFT_MARGIN;
                        checkParams.topMargin = CHECKBOX_TOP_MARGIN;
                        addView(checkBox, checkParams);

                        indent = AVATAR_INDENT;
                    }

                    lp.addRule(9);
                    lp.leftMargin = (INCOMING_AVATAR_LEFT_MARGIN + indent);
                    lp.topMargin = AVATAR_TOP_MARGIN;
                    addView(avatar, lp);

                    String d = AppGlobals.formatDate(cm.getTimestamp(), "HH:mm");

                    timeText.setText(d);

                    statusFrame.setVisibility(View.GONE);

                    lp = new RelativeLayout.LayoutParams(INCOMING_ROW_WIDTH, INCOMING_ROW_HEIGHT);
                    lp.addRule(3, 1);
                    lp.topMargin = -3;
                    lp.leftMargin = (indent + INCOMING_STATUS_LEFT_MARGIN);

                    addView(statusRow, lp);

                    lp = new RelativeLayout.LayoutParams(-2, -2);
                    lp.addRule(1, 1);
                    lp.addRule(6, 1);
                    lp.leftMargin = GAP_MARGIN;
                    String b = null;

                    MessageContent content = item.message.getContent();
                    ImageContent imgContent = null;
                    if ((content != null) && (content.getType() == MessageContent.Type.MetaDataTypeImage)) {
                        imgContent = (ImageContent) content;
                    }
                    if (imgContent != null) {
                        if (imgContent.getImageUrl() != null) {
                            b = imgContent.getImageUrl();
                        }
                        this.sizeText.setText(imgContent.getSizeKb() + " KB");
                    }

                    ChatActivity.this.getAllaRa().getImageLoader().loadImage(null, b, item.sender, contentView, false);
                    addView(contentView, lp);

                    lp = new RelativeLayout.LayoutParams(-2, -2);
                    lp.addRule(1, 2);
                    lp.addRule(8, 2);
                    lp.leftMargin = SIZE_MARGIN;

                    addView(sizeText, lp);
                }

            }
            contentView.setOnClickListener(new OnClickListener() {
                public void onClick(View v) {
                    // A failed message tapped while connected is resent instead of previewed. The
                    // cast requires it to be a SentMessage, and a toast follows when the resend
                    // returns false.
                    if ((item.message.getStatus() == ChatConversation.MessageType.ERROR) && (appState.getConnection().isConnected())) {
                        boolean result = item.message.getConversation().resend((SentMessage) item.message);
                        if (result) return;
                        Toast.makeText(ChatActivity.this.getAllaRa(), R.string.Alert_Image_Not_Found, 0).show();
                        return;
                    }

                    Intent i = new Intent("android.intent.action.VIEW");
                    // API levels below 8 get the separate v7 preview activity.
                    if (AppGlobals.getSdkVersion() < 8) {
                        i.setClass(ChatActivity.this, ImagePreviewActivity_v7.class);
                    } else {
                        i.setClass(ChatActivity.this, ImagePreviewActivity.class);
                    }
                    ChatSession conversation = item.message.getConversation();

                    // This is the same key as EXTRA_TALKBOX_ID.
                    i.putExtra("TBID", conversation.getTarget().getId());
                    i.putExtra("ISGROUP", conversation.isGroup());

                    // The server id is used when the message has one, else the local id, each
                    // under its own key.
                    if (item.message.getServerId() != null)
                        i.putExtra("MSGID", item.message.getServerId().longValue());
                    else {
                        i.putExtra("LOCAL_MSGID", item.message.getLocalId());
                    }

                    ChatActivity.this.startActivity(i);
                }
            });
            contentView.setOnLongClickListener(new OnLongClickListener() {
                public boolean onLongClick(View v) {
                    // selectedMessage is set before the menu opens so menu handling can find the
                    // pressed message.
                    contextMenuOpen = true;
                    selectedMessage = item.message;
                    openContextMenu(v);
                    return true;
                }
            });
            ChatActivity.this.registerForContextMenu(contentView);

            Contact c = appState.getContacts().findById(item.message.getSenderId());

            if (c != null) {
                String alias = null;

                // Own messages show the profile nickname rather than the contact's display name.
                // When no contact is found, no avatar is loaded.
                if (c.getUserId() != ChatActivity.this.ownUserId)
                    alias = c.getDisplayName();
                else {
                    alias = appState.getMyProfile().getNickname();
                }
                ChatActivity.this.getAllaRa().getAvatarLoader().loadAvatar(Integer.valueOf(c.getUserId()), alias, avatar);
            }
        }
    }


    static final class ChatRowHolder {
        Button actionButton;
        TextView nameLabel;
        ProfileImageView avatar;

        private ChatRowHolder() {
        }
    }

    class LeaveGroupTask extends AsyncTask<String, Void, ApiResult> {
        private ProgressDialog progressDialog = null;
        private ChatGroup group;

        public LeaveGroupTask() {
            this.progressDialog = new ProgressDialog(ChatActivity.this);
            this.progressDialog.setIndeterminate(true);
            this.progressDialog.setCancelable(false);
            // The group is read once, when the task is built on the UI thread, before the
            // background call uses it.
            this.group = (ChatGroup) conversation.getTarget();
        }

        @Override
        protected void onPreExecute() {
            this.progressDialog.show();
        }

        @Override
        protected ApiResult doInBackground(String... params) {
            return appState.getGroupService().leaveGroup(this.group);
        }

        @Override
        protected void onPostExecute(ApiResult result) {
            // Nothing here runs once the activity is finishing, including dismissing the progress
            // dialog.
            if (!ChatActivity.this.isFinishing()) {
                if (this.progressDialog.isShowing()) {
                    this.progressDialog.dismiss();
                }
                // After leaving, the listeners are dropped so no further chat or group events
                // reach this screen, and the talk button stops responding to touch.
                if (result.isSuccess()) {
                    ((LinearLayout) groupDialog.findViewById(R.id.group_buttons_layout)).setVisibility(View.GONE);
                    conversation.removeListener(chatListener);
                    this.group.removeListener(groupListener);
                    talkButton.setOnTouchListener(null);
                    setChatMode(3);
                    // A disconnect requested while the leave was in flight runs only now, after
                    // success.
                    if (pendingDisconnect) {
                        conversation.disconnect();
                        pendingDisconnect = false;
                    }
                } else {
                    new AlertDialog.Builder(ChatActivity.this)
                            .setMessage(result != null ? result.getErrorMessage()
                                    : ChatActivity.this.getString(R.string.Alert_10))
                            .setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            }).show();
                }
            }
        }
    }

    class IncomingMessageTask extends AsyncTask<ChatMessage, Void, ApiResult> {
        /**
         * Held weakly so the error dialog is built only on an activity that still exists.
         */
        private WeakReference<ChatActivity> activityRef;
        private ChatSession session;

        public IncomingMessageTask(Context context, ChatSession session) {
            this.activityRef = new WeakReference<ChatActivity>((ChatActivity) context);
            this.session = session;
        }

        @Override
        protected void onPreExecute() {
        }

        @Override
        protected ApiResult doInBackground(ChatMessage... messages) {
            // Only the first message is handled, so at least one must be passed.
            ChatMessage message = messages[0];
            return appState.getMessageService().processIncoming(this.session, message);
        }

        @Override
        protected void onPostExecute(ApiResult result) {
            // The list is refreshed whatever the outcome. The dialog shows only on failure, and
            // only with a live activity that is not finishing.
            notifyAndScroll(false);
            if (result != null && !isCancelled()) {
                ChatActivity activity = this.activityRef.get();
                if (!result.isSuccess() && activity != null && !activity.isFinishing()) {
                    new AlertDialog.Builder(activity)
                            .setMessage(result != null ? result.getErrorMessage()
                                    : ChatActivity.this.getString(R.string.Alert_10))
                            .setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            }).show();
                }
            }
        }
    }

    class LoadOlderMessagesTask extends AsyncTask<Void, Void, ArrayList> {
        public LoadOlderMessagesTask() {
        }

        protected void onPreExecute() {
        }

        protected ArrayList doInBackground(Void[] params) {
            try {
                // A half-second pause; an interrupt just cuts it short. The items are then built
                // on the background thread.
                Thread.sleep(500L);
            } catch (InterruptedException localInterruptedException) {
            }

            return buildMessageItems();
        }

        protected void onPostExecute(ArrayList result) {
            appendMessages(result);
        }

        protected void appendMessages(ArrayList result) {
            if (result != null) {
                // Older items go in front of the current ones.
                messageItems.addAll(0, result);
            }
            messageAdapter.notifyDataSetChanged();
            // Load more stays enabled only while more messages remain.
            messageList.setLoadMoreEnabled(hasMoreMessages());
            // Selecting the count keeps the previously top row in view. After prepending 10 items,
            // that row is at index 10.
            messageList.setSelection(result.size());
        }
    }

    class PhoneStateReceiver extends BroadcastReceiver {
        private PhoneStateReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String state = intent.getStringExtra("state");
            // "state" is the same key as TelephonyManager.EXTRA_STATE. On an incoming ring,
            // recording and voice playback both stop.
            if (state.equals(TelephonyManager.EXTRA_STATE_RINGING)) {
                if (ChatActivity.this.isRecording) {
                    ChatActivity.this.stopVoiceRecording();
                }
                if (activeVoiceItem != null)
                    activeVoiceItem.stop();
            }
        }
    }

    class LoadMoreView extends FrameLayout {
        private boolean loading;
        private TextView label;

        public LoadMoreView() {
            super(ChatActivity.this);
            this.label = new TextView(ChatActivity.this);
            this.label.setSingleLine();
            this.label.setGravity(17);
            this.label.setText(R.string.Conversation_04);
            ChatActivity.this.themeManager.applyTheme(Preferences.getThemeName(), "text_chat_load_more_msg", this.label);
            addView(this.label, new FrameLayout.LayoutParams(AbsListView.LayoutParams.FILL_PARENT, AbsListView.LayoutParams.FILL_PARENT));

            // AbsListView parameters, since this view is placed as a list row: full width at a
            // fixed LOAD_MORE_HEIGHT.
            setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.FILL_PARENT, LOAD_MORE_HEIGHT));
        }
    }

    class InlineTextView extends FrameLayout {
        private String label;
        private TextView textView = new TextView(ChatActivity.this);

        public void setLabel(String l) {
            this.label = l;
        }

        public String getLabel() {
            return this.label;
        }

        public InlineTextView(String text) {
            super(ChatActivity.this);

            this.textView.setTextSize(14.0f);
            themeManager.applyTheme(Preferences.getThemeName(), "text_chat_message", this.textView);
            this.textView.setSingleLine();
            this.textView.setGravity(17);

            setDisplayText(text);

            addView(this.textView, new FrameLayout.LayoutParams(AbsListView.LayoutParams.FILL_PARENT, AbsListView.LayoutParams.FILL_PARENT));
        }

        public void setDisplayText(String text) {
            this.textView.setText(text);
        }
    }

    // Evaluates the fling but never consumes it.
    class SwipeListener extends FlingDetector.Listener {
        SwipeListener() {
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            try {
                // Thresholds are in pixels. More than 250 of vertical drift is not a horizontal
                // swipe, and a swipe needs over 120 of horizontal travel at over 200 px/s.
                // Exceptions, such as a null first event, are swallowed.
                if (Math.abs(e1.getY() - e2.getY()) > 250.0F) {
                    return false;
                }

                if ((e1.getX() - e2.getX() > 120.0F) && (Math.abs(velocityX) > 200.0F)) {
                    return false;
                }

                if ((e2.getX() - e1.getX() > 120.0F) && (Math.abs(velocityX) > 200.0F))
                    return false;
            } catch (Exception e) {
            }
            return false;
        }
    }

    class AccelerometerListener
            implements SensorEventListener {
        private AccelerometerListener() {
        }

        public void onAccuracyChanged(Sensor sensor, int accuracy) {
        }

        public void onSensorChanged(SensorEvent event) {
            float x = event.values[0];
            float y = event.values[1];
            // This acts only while recording and with a particle view present. x is negated and
            // both axes are scaled by 0.01, so x = 9.8, y = -2 gives (-0.098, -0.02).
            if ((particleView != null) && (isRecording)) {
                particleView.setParticleAccel(-0.01f * x, 0.01f * y);
            }
        }
    }
}
