package com.torvedor.talkbox;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Handler;
import android.support.v4.view.ViewPager;
import android.text.Editable;
import android.text.Spannable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.TranslateAnimation;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.torvedor.talkbox.particlesystem.ParticleView;
import com.torvedor.talkbox.view.CurveMenu;
import com.torvedor.talkbox.view.EmoEditText;
import com.torvedor.talkbox.view.EmoMenuFragment;
import com.torvedor.talkbox.view.FixedViewFlipper;
import com.torvedor.talkbox.view.HoldToTalkButton;
import com.torvedor.talkbox.view.LinearLayoutThatDetectsSoftKeyboard;
import com.torvedor.talkbox.view.ProfileImageView;
import com.torvedor.talkbox.view.PullToRefreshListView;
import com.jakewharton.android.view.CirclePageIndicator;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Locale;

import unnamed.ChatConversation;
import unnamed.ChatDataSet;
import unnamed.ChatDataSource;
import unnamed.ChatSession;
import unnamed.AppGlobals;
import unnamed.Contact;
import unnamed.Preferences;
import unnamed.PluginEntry;
import unnamed.PluginTheme;
import unnamed.TextSizeUtils;
import unnamed.TutorialHintManager;
import unnamed.ChatGestureDetector;
import unnamed.EmoPagerAdapter;
import unnamed.Emoticon;

public class ChatActivity
  extends TalkBoxActivity
  implements LinearLayoutThatDetectsSoftKeyboard.SoftKeyboardListener
{
  private static final int PANEL_EXTRA = 4;
  private static final float SCALE_FACTOR = 5.0F;
  public static final String EXTRA_TALKBOX_ID = "TBID";
  public static final String EXTRA_TWITTER_MSG = "TWITTER_MSG";
  private static final String TIME_FORMAT = "HH:mm";
  public static final int DEFAULT_MARGIN;
  private static final int GEOTAG_ICON_WIDTH;
  private static final int MAX_TWEET_LENGTH;
  private static final int HINT_BOTTOM_MARGIN;
  private static final int CONTENT_TOP_MARGIN;
  private static final int ROW_STATUS_WIDTH;
  private static final int ROW_AVATAR_SIZE;
  private static final int ROW_SIDE_MARGIN;
  private static final int ROW_TOP_MARGIN;
  public static final int REQUEST_CODE = -869195487;
  private Dialog groupDialog;
  
  private static final int DEFAULT_FLAG = 1;
  private TextView statusText;
  private FixedViewFlipper topFlipper;
  private FixedViewFlipper bottomFlipper;
  private PullToRefreshListView messageList;
  private TextView typingHint;
  private Contact typingUser;
  private Button confirmButton;
  private Button groupButton;
  private HoldToTalkButton talkButton;
  private ParticleView particleView;
  private ImageButton keyboardToggle;
  private ImageButton emoticonButton;
  private EmoEditText messageInput;
  private Button geotagButton;
  private Button sendButton;
  private LinearLayout textInputPanel;
  private LinearLayout inputField;
  private FrameLayout conversationPanel;
  private FrameLayout bottomPanel;
  private FrameLayout bottomPanel2;
  private FrameLayout extraPanel;
  /**
   * Created with the activity, so posted runnables run on the main thread.
   */
  private Handler handler3 = new Handler();
  private VoiceItem activeVoiceItem = null;
  private boolean isRecording = false;
  private TextView deleteText;
  private TextView remainingText;
  private LinearLayout recordingHint;
  private TextView cancelHintText;
  private FrameLayout cancelOverlay;
  private RelativeLayout deleteButton;
  private com.torvedor.talkbox.ChatActivity.MessageAdapter messageAdapter;
  private boolean inSelectMode = false;
  private FrameLayout bottomContainer;
  private HashSet selectedMessages = new HashSet();
  private ImageView backgroundImage;
  private ImageView cancelBackgroundImage;
  private TextView msgTooShortText;
  private FrameLayout msgTooShortOverlay;
  private TextView cancelSendingText;
  private Bitmap backgroundBitmap;
  private Bitmap cancelIconBitmap;
  private boolean contextMenuOpen = false;
  private int chatType;
  private int defaultMode2;
  private FrameLayout chatInsideLayout;
  /**
   * Vertical slides between an offset of slideDistance and the resting position.
   */
  private Animation slideInAnim = new TranslateAnimation(0.0F, 0.0F, slideDistance, 0.0F);
  private Animation slideOutAnim = new TranslateAnimation(0.0F, 0.0F, 0.0F, slideDistance);
  private FrameLayout tweetHintLayout;
  private String shareText;
  private LinearLayout emoMenuLayout;
  private EmoPagerAdapter emoPagerAdapter;
  private LinearLayout emoMainLayout;
  private ViewPager emoPager;
  private ArrayList emoPages;
  private boolean pendingEmoMenu = false;
  private LinkedHashMap emoticonsMap;
  private Button emoMenuButton;
  private Button emoMenuAltButton;
  private AvatarAdapter recentsAdapter;
  private GridView recentsGrid;
  private ChatDataSet imageAdapterModel;
  private EditText hiddenEditText;
  private int selectionStart;
  private int selectionEnd;
  private boolean emoMenuShown;
  private boolean isLeaveGroup;
  private boolean pendingDisconnect;
  private TextView accountLabel;
  private boolean curveMenuOpen;
  private int[] screenLocation;
  private ChatGestureDetector gestureDetector;
  private ArrayList groupMembers;
  private ChatSession conversation;
  private PluginEntry activityResolver;
  private boolean isTwitter;
  private CurveMenu curveMenu;
  private int chatId;
  private Animation fadeInAnim;
  private Animation fadeOutAnim;
  private Animation conversationInAnim;
  private Animation conversationOutAnim;
  private TutorialHintManager tutorialHints;
  
  /**
   * Grid adapter for recently used emoticons, backed by ChatActivity.imageAdapterModel rather than
   * by its constructor arguments.
   */
  public class AvatarAdapter
    extends BaseAdapter
  {
    Context context;
    
    public AvatarAdapter(Context c, ChatDataSource chatDataSource)
    {
      this.context = c;
    }
    
    public int getCount()
    {
      return ChatActivity.this.imageAdapterModel.getRecentCount();
    }
    
    public Object getItem(int position)
    {
      return null;
    }
    
    public long getItemId(int position)
    {
      return 0L;
    }
    
    /**
     * Recycled views are reused as they are. Only newly created ones get layout params, FIT_XY
     * scaling and 2 px padding on each side.
     */
    public View getView(int position, View convertView, ViewGroup parent)
    {
      ImageView imageView = null;
      if (convertView == null)
      {
        imageView = new ImageView(this.context);
        imageView.setLayoutParams(new AbsListView.LayoutParams(-2, -2));
        imageView.setScaleType(ImageView.ScaleType.FIT_XY);
        int padding = 2;
        imageView.setPadding(padding, padding, padding, padding);
      }
      else
      {
        imageView = (ImageView)convertView;
      }
      imageView.setImageDrawable(ChatActivity.this.imageAdapterModel.getRecent(position).getDrawable());
      return imageView;
    }
  }
  
  class LoadOlderMessagesTask
    extends AsyncTask<Void, Void, ArrayList>
  {
    public LoadOlderMessagesTask() {}
    
    protected void onPreExecute() {}
    
    protected ArrayList doInBackground(Void... params)
    {
      // The half-second pause runs on the background thread. An interruption only shortens it; the
      // load still happens.
      try
      {
        Thread.sleep(500L);
      }
      catch (InterruptedException e) {}
      return ChatActivity.this.buildMessageItems();
    }
    
    protected void onPostExecute(ArrayList newMessages)
    {
      if (newMessages != null) {
        // Older messages are inserted at index 0, ahead of what is already loaded. A null result
        // leaves the list as it was.
        ChatActivity.this.messageItems.addAll(0, newMessages);
      }
      ChatActivity.this.messageAdapter.notifyDataSetChanged();
      // The refresh is completed even when nothing loaded, so the pull indicator always stops.
      // Pulling stays enabled only while hasMoreMessages() holds.
      ChatActivity.this.messageList.onRefreshComplete(ChatActivity.this.hasMoreMessages());
      if (newMessages != null) {
        // Moving the selection by the number of prepended rows keeps the previously top message in
        // place. For example, with 20 older rows added, row 20 is the message that was first
        // before the load.
        ChatActivity.this.messageList.setSelection(newMessages.size());
      }
    }
  }
  
  class MessageItem2
    extends ChatActivity.MessageItem
  {
    private ChatConversation message;
    private String sender;
    
    public MessageItem2(ChatConversation message)
    {
      super(2);
      this.message = message;
      ChatSession session = message.getSession();
      if (session != null) {
        this.sender = session.getName();
      }
    }
  }
  
  class TextItem
    extends ChatActivity.MessageItem
  {
    private String text;
    
    public TextItem(String text)
    {
      super(0);
      this.text = text;
    }
  }
  
  static final class ChatRowHolder
  {
    TextView nameLabel;
    ProfileImageView avatar;
    Button actionButton;
    
    private ChatRowHolder() {}
  }
  
  private void initViews()
  {
    this.fadeInAnim = AnimationUtils.loadAnimation(this, 17432576);
    this.fadeOutAnim = AnimationUtils.loadAnimation(this, 17432577);
    this.conversationInAnim = AnimationUtils.loadAnimation(this, R.anim.push_up);
    this.conversationOutAnim = AnimationUtils.loadAnimation(this, R.anim.push_down);
    this.bottomContainer = new FrameLayout(this);
    

    this.bottomContainer.requestLayout();
    LayoutInflater inflater = LayoutInflater.from(this);
    
    // Inflated without a parent; its layout params come from the addView call on bottomContainer
    // further down.
    LinearLayoutThatDetectsSoftKeyboard container = (LinearLayoutThatDetectsSoftKeyboard)inflater.inflate(R.layout.chat, null);
    // Soft keyboard show and hide events from this layout reach this activity.
    container.setListener(this);
    
    this.statusText = ((TextView)container.findViewById(R.id.header));
    this.statusText.setText(getChatTitle());
    
    this.topFlipper = ((FixedViewFlipper)container.findViewById(R.id.viewflipper_top));
    this.bottomFlipper = ((FixedViewFlipper)container.findViewById(R.id.theme_viewflipperbottom));
    
    this.typingHint = ((TextView)container.findViewById(R.id.typing_hint));
    // conversation must be set before initViews runs. The typing hint reflects only who is typing
    // when the screen opens.
    this.typingUser = this.conversation.getTypingContact();
    if (this.typingUser != null)
    {
      this.typingHint.setVisibility(0);
      this.typingHint.setText(getString(R.string.Misc_Someone_Is_Typing_fi, new Object[] { this.typingUser.getDisplayName() }));
    }
    this.messageList = ((PullToRefreshListView)container.findViewById(R.id.chat_list));
    // Pull-to-refresh is offered only while older messages remain.
    this.messageList.setPullEnabled(hasMoreMessages());
    this.messageList.setDivider(null);
    this.messageList.setCacheColorHint(0);
    this.messageList.setClickable(false);
    this.messageList.setScrollingCacheEnabled(false);
    
    this.messageList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener()
    {
      public boolean onItemLongClick(AdapterView parent, View view, int position, long id)
      {
        // A long press enters select mode (panel mode 2) unless a context menu is open, a voice
        // item is active while already selecting, or chatType is already 2. Otherwise the
        // open-menu flag is reset and false is returned, so the press is not consumed.
        if ((!ChatActivity.this.contextMenuOpen) && ((ChatActivity.this.activeVoiceItem == null) || (!ChatActivity.this.inSelectMode)) && (ChatActivity.this.chatType != 2))
        {
          ChatActivity.this.hideKeyboard(view);
          ChatActivity.this.setPanelMode(2);
          return true;
        }
        ChatActivity.this.contextMenuOpen = false;
        
        return false;
      }
    });
    this.messageList.setOnItemClickListener(new AdapterView.OnItemClickListener()
    {
      public void onItemClick(AdapterView parent, View view, int position, long id)
      {
        ChatActivity.this.hideKeyboard(view);
      }
    });
    this.messageList.setOnTouchListener(new View.OnTouchListener()
    {
      public boolean onTouch(View v, MotionEvent event)
      {
        // Gestures the detector recognises are consumed. All other touches return false, so the
        // list still scrolls and clicks.
        if (ChatActivity.this.gestureDetector.onTouchEvent(event)) {
          return true;
        }
        return false;
      }
    });
    this.messageList.setOnRefreshListener(new PullToRefreshListView.OnRefreshListener()
    {
      public void onRefresh()
      {
        new LoadOlderMessagesTask().execute(new Void[0]);
      }
    });
    this.messageList.setSelector(new ColorDrawable(0));
    this.messageAdapter = new MessageAdapter();
    this.messageList.setAdapter(this.messageAdapter);
    this.messageList.setAlwaysDrawnWithCacheEnabled(false);
    this.bottomContainer.addView(container, new FrameLayout.LayoutParams(-1, -1));
    
    this.extraPanel = ((FrameLayout)inflater.inflate(R.layout.leave_group_panel, null));
    TextView leaveGroupText = (TextView)this.extraPanel.findViewById(R.id.leave_group_text);
    leaveGroupText.setTextSize(TextSizeUtils.fitTextSize(this, 22.0F, 80, 250, leaveGroupText.getText()));
    leaveGroupText.setTextColor(-7829368);
    this.extraPanel.setLayoutParams(new FrameLayout.LayoutParams(
      -1, -2));
    this.conversationPanel = ((FrameLayout)inflater.inflate(R.layout.delete_msgs_panel, null));
    this.conversationPanel.setLayoutParams(new FrameLayout.LayoutParams(-1, -2));
    this.bottomPanel2 = ((FrameLayout)this.conversationPanel.findViewById(R.id.theme_bottompanel));
    ThemeStyler.applyStyle(Preferences.getTheme(), "theme_bottompanel", this.bottomPanel2);
    this.deleteButton = ((RelativeLayout)this.conversationPanel.findViewById(R.id.btn_delete_msg));
    ThemeStyler.applyStyle(Preferences.getTheme(), "button_dialog_negative", this.deleteButton);
    this.deleteButton.setOnClickListener(new View.OnClickListener()
    {
      public void onClick(View view)
      {
        // With nothing selected, dialog 2 is shown and select mode is kept.
        if (ChatActivity.this.selectedMessages.size() == 0)
        {
          ChatActivity.this.showDialog(2);
        }
        else
        {
          // When the active voice item is part of the selection, its c() call happens before
          // dispatchRemovedItems removes the rows.
          if ((ChatActivity.this.activeVoiceItem != null) && 
            (ChatActivity.this.selectedMessages.contains(ChatActivity.this.activeVoiceItem))) {
            ChatActivity.this.activeVoiceItem.c();
          }
          ChatActivity.this.dispatchRemovedItems();
          ChatActivity.this.setPanelMode(ChatActivity.this.defaultMode2);
        }
      }
    });
    this.deleteText = ((TextView)this.conversationPanel.findViewById(R.id.btn_delete_text));
    
    this.confirmButton = ((Button)container.findViewById(R.id.theme_confirmbutton));
    this.confirmButton.setTextSize(TextSizeUtils.fitTextSize(
      this, 15.0F, 50, 50, this.confirmButton.getText()));
    this.confirmButton.setOnClickListener(new View.OnClickListener()
    {
      public void onClick(View view)
      {
        // The confirm button acts only in select mode (chatType 2) and returns to defaultMode2.
        if (ChatActivity.this.chatType == 2) {
          ChatActivity.this.setPanelMode(ChatActivity.this.defaultMode2);
        }
      }
    });
    // The group button is wired only when a group dialog exists; otherwise the top flipper
    // advances to its next child. The title counts groupMembers at click time, so that list must
    // be set by then.
    if (this.groupDialog != null)
    {
      this.groupButton = ((Button)container.findViewById(R.id.btn_group));
      this.groupButton.setOnClickListener(new View.OnClickListener()
      {
        public void onClick(View view)
        {
          ChatActivity.this.groupDialog.setTitle(ChatActivity.this.getString(
            R.string.Group_Friend_In_Conversation_fi, new Object[] {Integer.valueOf(ChatActivity.this.groupMembers.size()) }));
          ChatActivity.this.groupDialog.show();
        }
      });
      this.topFlipper.setVisibility(0);
    }
    else
    {
      this.topFlipper.showNext();
    }
    // In leave-group mode chatType becomes 3 and only the leave-group panel is added. The text
    // panel, message input, talk button, curve menu and emoticon menu are never created, so they
    // stay null for the life of this activity.
    if (this.isLeaveGroup)
    {
      this.chatType = 3;
      this.bottomFlipper.addView(this.extraPanel);
    }
    else
    {
      PluginTheme theme = ThemeStyler.getPluginTheme(Preferences.getTheme());
      // Children of bottomContainer draw in the order they are added. The particle view sits above
      // the chat layout, and the curve menu, added last, sits above both.
      if (theme.hasParticleEffect())
      {
        Bitmap[] bubbles = theme.getBubbleBitmaps();
        Bitmap[] particles = theme.getParticleBitmaps();
        this.particleView = new ParticleView(this, bubbles, particles);
        this.bottomContainer.addView(this.particleView);
      }
      this.textInputPanel = ((LinearLayout)inflater.inflate(R.layout.text_panel, null));
      this.textInputPanel.setLayoutParams(new FrameLayout.LayoutParams(
        -1, -2));
      this.bottomPanel = ((FrameLayout)this.textInputPanel.findViewById(R.id.theme_bottompanel));
      ThemeStyler.applyStyle(Preferences.getTheme(), "theme_bottompanel", this.bottomPanel);
      this.inputField = ((LinearLayout)this.textInputPanel.findViewById(R.id.chat_inputtextfield));
      

      this.emoticonButton = ((ImageButton)this.textInputPanel.findViewById(R.id.emoticon_button));
      this.emoticonButton.setOnClickListener(new View.OnClickListener()
      {
        public void onClick(View view)
        {
          // The caret is saved on both branches before the keyboard or panel change can move it.
          // With emoMenuShown set, only the keyboard is hidden here, and pendingEmoMenu records
          // the request.
          if (ChatActivity.this.emoMenuShown)
          {
            ChatActivity.this.selectionStart = ChatActivity.this.messageInput.getSelectionStart();
            ChatActivity.this.selectionEnd = ChatActivity.this.messageInput.getSelectionEnd();
            
            ChatActivity.this.hideKeyboard(view);
            ChatActivity.this.pendingEmoMenu = true;
          }
          else
          {
            ChatActivity.this.selectionStart = ChatActivity.this.messageInput.getSelectionStart();
            ChatActivity.this.selectionEnd = ChatActivity.this.messageInput.getSelectionEnd();
            
            ChatActivity.this.toggleEmoticonPanel();
          }
        }
      });
      // The starting intent must carry extras; getExtras() returns null otherwise.
      this.shareText = getIntent().getExtras().getString("share_via_inapp_share_option");
      
      this.messageInput = ((EmoEditText)this.textInputPanel.findViewById(R.id.text_field));
      this.messageInput.setup(this, this.messageInput);
      String draft = this.conversation.getDraft();
      if (draft != null)
      {
        this.messageInput.setText(buildEmojiSpansWithStatus(getApplicationContext(), draft, getAllaRa().getResourceStore().getEmoticonStore().getEmoticonSets()));
      }
      // Share text is set after the saved draft, so it replaces the draft when both exist.
      if (this.shareText != null) {
        this.messageInput.setText(this.shareText);
      }
      this.messageInput.addTextChangedListener(new TextWatcher()
      {
        public void onTextChanged(CharSequence s, int start, int before, int count)
        {
          // notifyTypingStarted is sent once per burst of typing. pendingDisconnect blocks repeats
          // until a send clears it or the menu switches to voice mode.
          if ((!TextUtils.isEmpty(s)) && (!ChatActivity.this.pendingDisconnect))
          {
            ChatActivity.this.conversation.notifyTypingStarted();
            ChatActivity.this.pendingDisconnect = true;
          }
          ChatActivity.this.updateSendButtonState();
        }
        
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
        
        public void afterTextChanged(Editable s) {}
      });
      this.messageInput.setOnFocusChangeListener(new View.OnFocusChangeListener()
      {
        public void onFocusChange(View v, boolean hasFocus)
        {
          // Focus returning to a field that still holds text also counts as typing, under the same
          // once-only guard.
          if ((hasFocus) && (!TextUtils.isEmpty(ChatActivity.this.messageInput.getText())) && (!ChatActivity.this.pendingDisconnect))
          {
            ChatActivity.this.conversation.notifyTypingStarted();
            ChatActivity.this.pendingDisconnect = true;
          }
        }
      });
      this.geotagButton = ((Button)this.textInputPanel.findViewById(R.id.geotag_button));
      this.geotagButton.setBackgroundResource(R.drawable.btn_location_selector_text);
      

      this.sendButton = ((Button)this.textInputPanel.findViewById(R.id.send_text_button));
      this.sendButton.setOnClickListener(new View.OnClickListener()
      {
        public void onClick(View view)
        {
          // An open emoticon panel is closed before the message goes out.
          if ((ChatActivity.this.emoMenuLayout != null) && (ChatActivity.this.curveMenuOpen)) {
            ChatActivity.this.toggleEmoticonPanel();
          }
          String content = ChatActivity.this.messageInput.getText().toString();
          ChatActivity.this.conversation.sendTextMessage(content, null, ChatActivity.this.geotagButton.isSelected());
          ChatActivity.this.messageInput.setText("");
          // The stored draft is dropped once its text has been sent.
          ChatActivity.this.conversation.setDraft((String)null);
          // setText("") above fires onTextChanged with empty text, so no typing notice is sent.
          // Clearing the flag only afterwards is harmless for that reason.
          ChatActivity.this.pendingDisconnect = false;
        }
      });
      // Run once after the draft or share text is in place, so the send button starts in the right
      // state.
      updateSendButtonState();
      
      this.geotagButton.setOnClickListener(new View.OnClickListener()
      {
        public void onClick(View view)
        {
          if ((ChatActivity.this.emoMenuLayout != null) && (ChatActivity.this.curveMenuOpen)) {
            ChatActivity.this.toggleEmoticonPanel();
          }
          // Turning geotagging on needs the GPS or network provider; turning it off is always
          // allowed.
          if ((!ChatActivity.this.geotagButton.isSelected()) && (!AppGlobals.isGpsProviderEnabled()) && (!AppGlobals.isNetworkProviderEnabled()))
          {
            Toast.makeText(ChatActivity.this.getAllaRa(), ChatActivity.this.getString(R.string.Misc_Enable_Location), 1).show();
          }
          else
          {
            boolean enabled = !ChatActivity.this.geotagButton.isSelected();
            // geotagButton and keyboardToggle mirror one state, and the location tracker starts or
            // stops with it. Both handlers must keep the two in step.
            ChatActivity.this.keyboardToggle.setSelected(enabled);
            ChatActivity.this.geotagButton.setSelected(enabled);
            if (enabled) {
              AppGlobals.locationTracker.start();
            } else {
              AppGlobals.locationTracker.stop();
            }
          }
        }
      });
      this.talkButton = new HoldToTalkButton(this);
      this.talkButton.setLayoutParams(new FrameLayout.LayoutParams(
        -1, -2));
      this.talkButton.setOnTouchListener(new View.OnTouchListener()
      {
        public boolean onTouch(View v, MotionEvent event)
        {
          // The talk button's screen position is measured on the first touch and reused for every
          // later particle event. If the button moves afterwards, the particles use the stale
          // position.
          if (ChatActivity.this.screenLocation == null)
          {
            ChatActivity.this.screenLocation = new int[2];
            v.getLocationOnScreen(ChatActivity.this.screenLocation);
          }
          if (ChatActivity.this.particleView != null) {
            ChatActivity.this.particleView.handleTouch(event, ChatActivity.this.screenLocation);
          }
          // ACTION_DOWN (0) starts a recording only when none is running, after the active voice
          // item gets its c() call. ACTION_UP (1) stops only a running recording.
          if (event.getAction() == 0)
          {
            if (!ChatActivity.this.isRecording)
            {
              if (ChatActivity.this.activeVoiceItem != null) {
                ChatActivity.this.activeVoiceItem.c();
              }
              ChatActivity.this.startVoiceRecording();
            }
          }
          else if ((event.getAction() == 1) && (ChatActivity.this.isRecording)) {
            ChatActivity.this.stopVoiceRecording();
          }
          // Returning true for every event, including ACTION_DOWN, keeps the rest of the gesture
          // coming to this listener.
          return true;
        }
      });
      this.keyboardToggle = this.talkButton.getLocationButton();
      this.keyboardToggle.setOnClickListener(new View.OnClickListener()
      {
        public void onClick(View view)
        {
          if ((!ChatActivity.this.keyboardToggle.isSelected()) && (!AppGlobals.isGpsProviderEnabled()) && (!AppGlobals.isNetworkProviderEnabled()))
          {
            Toast.makeText(ChatActivity.this.getAllaRa(), ChatActivity.this.getString(R.string.Misc_Enable_Location), 1).show();
          }
          else
          {
            boolean enabled = !ChatActivity.this.keyboardToggle.isSelected();
            ChatActivity.this.keyboardToggle.setSelected(enabled);
            ChatActivity.this.geotagButton.setSelected(enabled);
            if (ChatActivity.this.keyboardToggle.isSelected()) {
              AppGlobals.locationTracker.start();
            } else {
              AppGlobals.locationTracker.stop();
            }
          }
        }
      });
      // The recording and too-short overlays are only built here; nothing in this method attaches
      // them.
      this.backgroundBitmap = getAllaRa().getResourceStore().getVoiceImages().getRecordingBitmap();
      this.cancelBackgroundImage = new ImageView(this);
      this.cancelBackgroundImage.setImageBitmap(this.backgroundBitmap);
      this.cancelBackgroundImage.setLayoutParams(new FrameLayout.LayoutParams(-2, -2));
      
      this.cancelIconBitmap = getAllaRa().getResourceStore().getVoiceImages().getCancelBitmap();
      this.recordingHint = new LinearLayout(this);
      this.recordingHint.setOrientation(1);
      this.recordingHint.setGravity(1);
      
      this.remainingText = new TextView(this);
      this.remainingText.setGravity(17);
      this.remainingText.setTextColor(-1);
      this.remainingText.setTextSize(26.0F);
      this.remainingText.setTypeface(null, 1);
      this.remainingText.setText(R.string.SpeakNow);
      LinearLayout.LayoutParams linLp = new LinearLayout.LayoutParams(
        -2, 
        -2);
      this.recordingHint.addView(this.remainingText, linLp);
      this.cancelHintText = new TextView(this);
      this.cancelHintText.setGravity(17);
      this.cancelHintText.setTextColor(-1);
      this.cancelHintText.setTextSize(12.0F);
      this.cancelHintText.setTypeface(null, 1);
      this.cancelHintText.setText(R.string.CancelHint);
      linLp = new LinearLayout.LayoutParams(
        -2, 
        -2);
      linLp.topMargin = AppGlobals.dpToPx(2.0F);
      this.recordingHint.addView(this.cancelHintText, linLp);
      
      FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
        -2, 
        -2);
      // Gravity 81 is bottom and horizontally centred; 49 below is top and horizontally centred.
      lp.gravity = 81;
      lp.bottomMargin = HINT_BOTTOM_MARGIN;
      
      this.cancelOverlay = new FrameLayout(this);
      this.cancelOverlay.addView(this.cancelBackgroundImage);
      this.cancelOverlay.addView(this.recordingHint, lp);
      
      this.cancelSendingText = new TextView(this);
      this.cancelSendingText.setGravity(17);
      this.cancelSendingText.setTextColor(-1);
      this.cancelSendingText.setTextSize(20.0F);
      this.cancelSendingText.setTypeface(null, 1);
      this.cancelSendingText.setText(R.string.Cancel_Sending);
      // Korean uses a smaller cancel caption, 18 instead of 20.
      if (Locale.getDefault().getLanguage().equals(Locale.KOREAN.getLanguage())) {
        this.cancelSendingText.setTextSize(18.0F);
      }
      FrameLayout.LayoutParams topVts = new FrameLayout.LayoutParams(
        -2, 
        -2);
      topVts.gravity = 49;
      topVts.topMargin = CONTENT_TOP_MARGIN;
      this.cancelOverlay.addView(this.cancelSendingText, topVts);
      
      lp = new FrameLayout.LayoutParams(
        -2, -2);
      lp.gravity = 17;
      this.cancelOverlay.setLayoutParams(lp);
      
      Bitmap backBitmap = getAllaRa().getResourceStore().getVoiceImages().getTooShortBitmap();
      this.backgroundImage = new ImageView(this);
      this.backgroundImage.setImageBitmap(backBitmap);
      this.backgroundImage.setLayoutParams(new FrameLayout.LayoutParams(-2, -2));
      
      this.msgTooShortText = new TextView(this);
      this.msgTooShortText.setGravity(17);
      this.msgTooShortText.setTextColor(-1);
      this.msgTooShortText.setTypeface(null, 1);
      this.msgTooShortText.setText(R.string.MsgTooShort);
      this.msgTooShortText.setTextSize(TextSizeUtils.fitTextSize(
        this, 26.0F, 100, 200, this.msgTooShortText.getText()));
      
      lp = new FrameLayout.LayoutParams(
        -2, 
        -2);
      lp.gravity = 81;
      lp.bottomMargin = HINT_BOTTOM_MARGIN;
      this.msgTooShortOverlay = new FrameLayout(this);
      this.msgTooShortOverlay.addView(this.backgroundImage);
      this.msgTooShortOverlay.addView(this.msgTooShortText, lp);
      
      lp = new FrameLayout.LayoutParams(
        -2, 
        -2);
      lp.gravity = 17;
      this.msgTooShortOverlay.setLayoutParams(lp);
      // The tweet hint shows the tweet box when a Twitter account is stored. Otherwise it starts
      // the provider's activity for result with request code 10, passing the token and this chat's
      // id as "TBID".
      if (this.isTwitter)
      {
        this.tweetHintLayout = ((FrameLayout)container.findViewById(R.id.tweet_hint_layout));
        this.accountLabel = ((TextView)this.tweetHintLayout.findViewById(R.id.tweet_message_hint));
        TextView txtTweetHintLabel = (TextView)this.tweetHintLayout.findViewById(R.id.tweet_message_hint_bottom);
        this.tweetHintLayout.setVisibility(0);
        if (this.isTwitter)
        {
          this.tweetHintLayout.setBackgroundResource(R.drawable.writenew_twitter_box);
          txtTweetHintLabel.setText(R.string.Type_Preview_Tweet);
        }
        else
        {
          this.tweetHintLayout.setBackgroundResource(R.drawable.writenew_weibo_box);
          txtTweetHintLabel.setText(R.string.Type_Preview_Weibo);
        }
        this.tweetHintLayout.setOnClickListener(new View.OnClickListener()
        {
          public void onClick(View view)
          {
            if (ChatActivity.this.isTwitter)
            {
              if (Preferences.getTwitterAccount() != null)
              {
                ChatActivity.this.setTweetBoxVisible(true);
                ChatActivity.this.showKeyboard(ChatActivity.this.hiddenEditText);
              }
              else
              {
                Intent intent = new Intent();
                intent.putExtra("token", ChatActivity.this.getAllaRa().getAccountManager().getToken());
                intent.putExtra("STREAM", "agentAct");
                intent.putExtra("TBID", Integer.toString(ChatActivity.this.chatId));
                intent.setClass(ChatActivity.this, ChatActivity.this.activityResolver.getProvider().getActivityClass());
                ChatActivity.this.startActivityForResult(intent, 10);
              }
            }
          }
        });
        setupTweetBox();
      }
      // The tutorial appears only in chat 1 while pending. The pending flag is cleared straight
      // after the first hint is shown, so this happens at most once.
      if ((this.chatId == 1) && (Preferences.isTutorialPending()))
      {
        this.tutorialHints = new TutorialHintManager(this.bottomContainer, this, DEFAULT_FLAG);
        lp = new FrameLayout.LayoutParams(-2, -2);
        lp.gravity = 83;
        lp.leftMargin = AppGlobals.dpToPx(25.0F);
        lp.bottomMargin = AppGlobals.dpToPx(57.0F);
        this.tutorialHints.addHint(
          "hint_bubble", 
          lp, 
          "tapHintButton", 
          R.drawable.text_tut_tap_button, 
          R.string.Tutorial_02, 
          14, 
          new int[] { 5, 0, 5, 0 }, 
          new int[] { 17 }, 
          0, -2);
        lp = new FrameLayout.LayoutParams(-2, -2);
        lp.gravity = 81;
        lp.leftMargin = AppGlobals.dpToPx(75.0F);
        lp.bottomMargin = AppGlobals.dpToPx(85.0F);
        this.tutorialHints.addHint(
          "hint_bubble", 
          lp, 
          "textHintButton", 
          R.drawable.text_tut_button, 
          R.string.Tutorial_03, 
          14, 
          new int[] { 8, 0, 2, 0 }, 
          new int[] { 3, 16 }, 
          AppGlobals.dpToPx(120.0F), -2);
        this.tutorialHints.showHint("tapHintButton", this.chatId);
        Preferences.setTutorialPending(false);
      }
      // The menu starts in state 0 for voice chats (chatType 0) and DEFAULT_FLAG otherwise.
      this.curveMenu = new CurveMenu(this, this.chatType == 0 ? 0 : DEFAULT_FLAG, new CurveMenu.OnMenuListener()
      {
        public void onItemSelected(int id)
        {
          // Item DEFAULT_FLAG switches to text mode and item 0 to voice mode, each only if not
          // already there. Leaving text mode also sends notifyTypingStopped when a typing notice
          // is outstanding.
          if ((id == ChatActivity.DEFAULT_FLAG) && (ChatActivity.this.chatType != ChatActivity.DEFAULT_FLAG)) {
            ChatActivity.this.setPanelMode(ChatActivity.DEFAULT_FLAG);
          } else if ((id == 0) && (ChatActivity.this.chatType != 0))
          {
            ChatActivity.this.setPanelMode(0);
            if (ChatActivity.this.pendingDisconnect)
            {
              ChatActivity.this.conversation.notifyTypingStopped();
              ChatActivity.this.pendingDisconnect = false;
            }
          }
          else if (id == 2)
          {
            ChatActivity.this.showImageSourceDialog();
          }
        }
        
        public void onMenuDismissed()
        {
          // Dismissing the menu shows it again and also closes the emoticon panel if it is open.
          ChatActivity.this.curveMenu.show(ChatActivity.this.tutorialHints, ChatActivity.this.chatId);
          if ((ChatActivity.this.emoMenuLayout != null) && (ChatActivity.this.curveMenuOpen)) {
            ChatActivity.this.toggleEmoticonPanel();
          }
        }
      });
      // Voice chats (chatType 0) get the hold-to-talk button; all other types get the text input
      // panel.
      if (this.chatType == 0)
      {
        this.bottomFlipper.addView(this.talkButton);
      }
      else
      {
        this.bottomFlipper.addView(this.textInputPanel);
        // The focus request is posted rather than made directly, so it runs after setContentView
        // below has attached the views.
        if (getIntent().getIntExtra("DEFAUTL_MODE", -1) != -1) {
          this.handler3.post(new Runnable()
          {
            public void run()
            {
              ChatActivity.this.messageInput.requestFocus();
            }
          });
        }
      }
      // Added last, so the curve menu is on top of the particles and the chat layout.
      this.bottomContainer.addView(this.curveMenu, 
        new FrameLayout.LayoutParams(-1, -1));
      
      this.chatInsideLayout = ((FrameLayout)container.findViewById(R.id.chat_inside_layout));
      
      // Both slides last 180 ms, play once, accelerate, and report to slideListener.
      this.slideInAnim.setDuration(180L);
      this.slideInAnim.setRepeatMode(0);
      this.slideInAnim.setRepeatCount(0);
      this.slideInAnim.setAnimationListener(this.slideListener);
      this.slideInAnim.setInterpolator(AnimationUtils.loadInterpolator(this, android.R.anim.accelerate_interpolator));
      this.slideOutAnim.setDuration(180L);
      this.slideOutAnim.setRepeatMode(0);
      this.slideOutAnim.setRepeatCount(0);
      this.slideOutAnim.setAnimationListener(this.slideListener);
      this.slideOutAnim.setInterpolator(AnimationUtils.loadInterpolator(this, android.R.anim.accelerate_interpolator));
      
      this.emoMenuLayout = ((LinearLayout)LayoutInflater.from(this).inflate(R.layout.emo_menu, null));
      this.emoMainLayout = ((LinearLayout)this.emoMenuLayout.findViewById(R.id.emo_menu_main_layout));
      
      // The emoticon menu consumes every touch so that touches never reach the message list
      // underneath.
      this.emoMenuLayout.setOnTouchListener(new View.OnTouchListener()
      {
        public boolean onTouch(View v, MotionEvent event)
        {
          return true;
        }
      });
      this.emoPager = ((ViewPager)this.emoMenuLayout.findViewById(R.id.emo_menu_pager));
      
      // This is the "emoticonsrecent" set. AvatarAdapter.getCount reads it, so it must be assigned
      // before the recents grid gets its adapter.
      this.imageAdapterModel = ((ChatDataSet)getAllaRa().getResourceStore().getEmoticonStore().getEmoticonSetMap().get("emoticonsrecent"));
      this.emoticonsMap = getAllaRa().getResourceStore().getEmoticonStore().getEmoticonSets();
      this.emoPages = collectEmojiSets(this.emoticonsMap);
      
      this.emoPagerAdapter = new EmoPagerAdapter(
        getSupportFragmentManager(), this.emoPages, new EmoMenuFragment.OnEmoticonSelectedListener()
        {
          public void onItemSelected(int idx, String type, int legacyIdx, Emoticon item)
          {
            // The pick is recorded in the recents set before insertion, so it shows in the recents
            // grid the next time that tab refreshes.
            ChatActivity.this.imageAdapterModel.addRecent(item);
            Spannable orig = ChatActivity.this.messageInput.getText();
            final String emoStr = ((ChatDataSource)ChatActivity.this.emoticonsMap.get(type)).getEmoticon(idx).getCode();
            Spannable sp = ChatActivity.buildEmojiSpansWithStatus(ChatActivity.this.getApplicationContext(), emoStr, ChatActivity.this.emoticonsMap);
            ChatActivity.this.selectionStart = ChatActivity.this.messageInput.getSelectionStart();
            ChatActivity.this.selectionEnd = ChatActivity.this.messageInput.getSelectionEnd();
            // getSelectionStart() can exceed getSelectionEnd() when a selection was dragged
            // backwards, so the two are swapped before they are used as substring bounds.
            if (ChatActivity.this.selectionStart > ChatActivity.this.selectionEnd)
            {
              int temp = ChatActivity.this.selectionStart;
              ChatActivity.this.selectionStart = ChatActivity.this.selectionEnd;
              ChatActivity.this.selectionEnd = temp;
            }
            // With a collapsed caret at either end of the text, the emoticon is appended and the
            // caret moves to the end.
            if ((ChatActivity.this.selectionStart == ChatActivity.this.selectionEnd) && ((ChatActivity.this.selectionStart == 0) || (ChatActivity.this.selectionStart == ChatActivity.this.messageInput.getText().length())))
            {
              ChatActivity.this.messageInput.append(sp);
              ChatActivity.this.messageInput.setSelection(ChatActivity.this.messageInput.getText().length());
            }
            else
            {
              // Otherwise the selected range is replaced by the emoticon. Example: in "hello
              // world" with selection 3..5 and a four-character code, the code occupies 3..7 and
              // the caret lands at 7.
              ChatActivity.this.messageInput.setText(
                TextUtils.concat(new CharSequence[] { orig.subSequence(0, ChatActivity.this.selectionStart), sp, orig
                .subSequence(ChatActivity.this.selectionEnd, orig.length()) }));
              

              int newPosition = ChatActivity.this.selectionStart + emoStr.length();
              ChatActivity.this.messageInput.setSelection(newPosition);
            }
          }
        });
      this.emoPager.setAdapter(this.emoPagerAdapter);
      final CirclePageIndicator indicator = (CirclePageIndicator)this.emoMenuLayout.findViewById(R.id.emo_menu_indicator);
      indicator.setViewPager(this.emoPager);
      indicator.setCurrentItem(0);
      this.recentsGrid = ((GridView)this.emoMenuLayout.findViewById(R.id.emo_recents_gridview));
      this.recentsAdapter = new AvatarAdapter(this, (ChatDataSource)getAllaRa().getResourceStore().getEmoticonStore().getEmoticonSetMap().get("emoticonsrecent"));
      this.recentsGrid.setAdapter(this.recentsAdapter);
      this.recentsGrid.setOnItemClickListener(new AdapterView.OnItemClickListener()
      {
        public void onItemClick(AdapterView parent, View view, int position, long id)
        {
          Spannable orig = ChatActivity.this.messageInput.getText();
          final String emoStr = ChatActivity.this.imageAdapterModel.getRecent(position).getCode();
          Spannable sp = ChatActivity.buildEmojiSpansWithStatus(ChatActivity.this.getApplicationContext(), emoStr, ChatActivity.this.emoticonsMap);
          ChatActivity.this.selectionStart = ChatActivity.this.messageInput.getSelectionStart();
          ChatActivity.this.selectionEnd = ChatActivity.this.messageInput.getSelectionEnd();
          // Same normalisation as in the pager listener; both insertion paths must stay identical.
          if (ChatActivity.this.selectionStart > ChatActivity.this.selectionEnd)
          {
            int temp = ChatActivity.this.selectionStart;
            ChatActivity.this.selectionStart = ChatActivity.this.selectionEnd;
            ChatActivity.this.selectionEnd = temp;
          }
          if ((ChatActivity.this.selectionStart == ChatActivity.this.selectionEnd) && ((ChatActivity.this.selectionStart == 0) || (ChatActivity.this.selectionStart == ChatActivity.this.messageInput.getText().length())))
          {
            ChatActivity.this.messageInput.append(sp);
            ChatActivity.this.messageInput.setSelection(ChatActivity.this.messageInput.getText().length());
          }
          else
          {
            ChatActivity.this.messageInput.setText(
              TextUtils.concat(new CharSequence[] { orig.subSequence(0, ChatActivity.this.selectionStart), sp, orig
              .subSequence(ChatActivity.this.selectionEnd, orig.length()) }));
            

            int newPosition = ChatActivity.this.selectionStart + emoStr.length();
            ChatActivity.this.messageInput.setSelection(newPosition);
          }
        }
      });
      this.emoMenuButton = ((Button)this.emoMenuLayout.findViewById(R.id.emo_recents_tab));
      this.emoMenuButton.setOnClickListener(new View.OnClickListener()
      {
        public void onClick(View view)
        {
          // The recents tab refreshes the grid so emoticons added since the last view appear. The
          // pager is GONE (8), while the indicator is INVISIBLE (4) and keeps its space.
          ChatActivity.this.recentsAdapter.notifyDataSetChanged();
          ChatActivity.this.emoPager.setVisibility(8);
          indicator.setVisibility(4);
          ChatActivity.this.recentsGrid.setVisibility(0);
          ChatActivity.this.emoMenuButton.setSelected(true);
          ChatActivity.this.emoMenuAltButton.setSelected(false);
          ThemeStyler.applyStyle(Preferences.getTheme(), "button_emo_menu_highlight", ChatActivity.this.emoMenuButton);
          ThemeStyler.applyStyle(Preferences.getTheme(), "button_emo_menu", ChatActivity.this.emoMenuAltButton);
        }
      });
      this.emoMenuAltButton = ((Button)this.emoMenuLayout.findViewById(R.id.emo_emoticons_tab));
      this.emoMenuAltButton.setOnClickListener(new View.OnClickListener()
      {
        public void onClick(View view)
        {
          ChatActivity.this.emoPager.setVisibility(0);
          indicator.setVisibility(0);
          ChatActivity.this.recentsGrid.setVisibility(8);
          ChatActivity.this.emoMenuButton.setSelected(false);
          ChatActivity.this.emoMenuAltButton.setSelected(true);
          ThemeStyler.applyStyle(Preferences.getTheme(), "button_emo_menu_highlight", ChatActivity.this.emoMenuAltButton);
          ThemeStyler.applyStyle(Preferences.getTheme(), "button_emo_menu", ChatActivity.this.emoMenuButton);
        }
      });
      this.emoMenuButton.setSelected(false);
      this.emoMenuAltButton.setSelected(true);
      FrameLayout.LayoutParams emoMenuLayoutLp = new FrameLayout.LayoutParams(-1, -2);
      emoMenuLayoutLp.gravity = 81;
      // The emoticon menu sits at the bottom of chatInsideLayout and stays GONE until toggled.
      this.chatInsideLayout.addView(this.emoMenuLayout, emoMenuLayoutLp);
      this.emoMenuLayout.setVisibility(8);
    }
    // Set last, in every mode, after all children are attached.
    setContentView(this.bottomContainer);
  }
}
