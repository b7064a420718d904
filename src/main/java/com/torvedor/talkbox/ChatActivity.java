package com.torvedor.talkbox;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.KeyguardManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.view.ViewPager;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.AbsListView;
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
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import twitter4j.auth.AccessToken;

import unnamed.AccountUtils;
import unnamed.AppGlobals;
import unnamed.AudioPlayer;
import unnamed.ChatConversation;
import unnamed.ChatDataSet;
import unnamed.ChatDataSource;
import unnamed.ChatEventListener;
import unnamed.ChatGroup;
import unnamed.ChatSession;
import unnamed.Contact;
import unnamed.EmoticonStore;
import unnamed.Logger;
import unnamed.MemberChangeListener;
import unnamed.PluginEntry;
import unnamed.Preferences;
import unnamed.Session;
import unnamed.SwipeGestureDetector;
import unnamed.TutorialHints;

/**
 * Main message UI.
 */
public class ChatActivity extends TalkBoxActivity implements LinearLayoutThatDetectsSoftKeyboard.SoftKeyboardListener {

  /**
   * A single worker thread, so background tasks run one at a time in submission order.
   */
  private final ExecutorService backgroundExecutor = Executors.newSingleThreadExecutor();
  
  private static final int     TYPE_MESSAGE                  = 2;
  private static final int     TYPE_FOOTER                   = 3;

  private static final int     PAGE_SIZE                     = 20;

  private static final int     MENU_ACTION_0                 = 0;
  private static final int     MENU_ACTION_1                 = 1;
  private static final int     MENU_ACTION_2                 = 2;
  private static final int     MENU_ACTION_3                 = 3;
  private static final int     MENU_ACTION_4                 = 4;

  private static final int     MODE_TEXT                     = 0;

  private static final int     REQUEST_CODE_PROFILE          = 10;

  private static final int     MODE_ALT_VOICE                = 1;
  private static final int     MODE_ALT_TEXT                 = 2;

  public static final int      MODE_DEFAULT                  = 0;

  private static final String  TIME_FORMAT                   = "HH:mm";

  private static final int     CHAT_MODE_NONE                = 0;

  private static final int     PANEL_TEXT                    = 1;
  private static final int     PANEL_CONVERSATION            = 2;
  private static final int     PANEL_VOICE                   = 3;
  private static final int     PANEL_EXTRA                   = 4;
  private static final float   PROXIMITY_NEAR_CM             = 5.0F;

  public static final int      MODE_GROUP                    = 1;

  public static final String   DEFAUTL_MODE_EXTRA            = "DEFAUTL_MODE";

  private static final int     SWIPE_DISTANCE                = 120;

  private static final int     SWIPE_MAX_OFFSET              = 250;

  private static final int     SWIPE_MIN_VELOCITY            = 200;

  public static final String   EXTRA_TALKBOX_ID              = "TBID";
  private static final int     LOAD_MORE_COUNT               = 9;
  private static final int     SCROLL_PADDING                = -3;
  public static final String   EXTRA_IS_GROUP                = "ISGROUP";
  public static final String   EXTRA_NEW_GROUPID             = "NEW_GROUPID";
  public static final String   EXTRA_TWITTER_MSG             = "TWITTER_MSG";
  public static final String   EXTRA_SHARE_INAPP_OPTION      = "share_via_inapp_share_option";

  public static final int      CAMERA_REQUEST_KEY            = -870441442;
  public static final int      REQUEST_CODE                  = -869195487;

  public static final short    MAX_ITEMS                     = 24;

  /**
   * Gives one key per calendar day in the device's default time zone.
   */
  private static SimpleDateFormat dateKeyFormat              = new SimpleDateFormat(
                                                                 "yyyyMMdd");

  static
  {
    dateKeyFormat.setTimeZone(TimeZone.getDefault());
  }

  /**
   * These pixel sizes are computed once when the class loads. AppGlobals.dpToPx must already work
   * before ChatActivity is first used, and the density seen then is kept for the life of the
   * process.
   */
  public static final int      DEFAULT_MARGIN                = AppGlobals.dpToPx(164);
  public static final int      BUBBLE_MAX_WIDTH              = AppGlobals.dpToPx(111);

  private static final int     LINK_TEXT_COLOR               = Color.parseColor("#221fb6");

  private static final int     OUTGOING_ROW_WIDTH            = AppGlobals.dpToPx(54);
  private static final int     OUTGOING_ROW_HEIGHT           = AppGlobals.dpToPx(54);
  private static final int     BUBBLE_FLIP_WIDTH             = AppGlobals.dpToPx(48);
  private static final int     BUBBLE_FLIP_HEIGHT            = AppGlobals.dpToPx(48);

  private static final int     ICON_WIDTH                    = AppGlobals.dpToPx(15);
  private static final int     ICON_HEIGHT                   = AppGlobals.dpToPx(17);
  private static final int     INCOMING_ROW_WIDTH            = AppGlobals.dpToPx(29);
  private static final int     INCOMING_ROW_HEIGHT           = AppGlobals.dpToPx(17);
  private static final int     GEOTAG_ICON_WIDTH             = AppGlobals.dpToPx(41);
  private static final int     GEOTAG_ICON_HEIGHT            = AppGlobals.dpToPx(46);
  private static final int     UNREAD_ICON_WIDTH             = AppGlobals.dpToPx(13);
  private static final int     UNREAD_ICON_HEIGHT            = AppGlobals.dpToPx(14);

  private static final int     BUBBLE_WIDTH_LIMIT            = AppGlobals.dpToPx(170);
  private static final int     BUBBLE_HEIGHT_LIMIT           = AppGlobals.dpToPx(210);

  private static final int     MODE_SEND_TEXT                = AppGlobals.dpToPx(150);

  private static final int     FRIEND_BUBBLE_MARGIN          = AppGlobals.dpToPx(110);
  private static final int     MODE_SEND_VOICE               = AppGlobals.dpToPx(8);
  private static final int     CONTENT_TOP_MARGIN            = AppGlobals.dpToPx(12);
  /**
   * 29 dp plus 15 dp, each converted to pixels separately before adding.
   */
  private static final int     ROW_STATUS_WIDTH              = INCOMING_ROW_WIDTH + ICON_WIDTH;

  private static final int     ROW_STATUS_HEIGHT             = INCOMING_ROW_HEIGHT;

  private static final int     TOP_BAR_HEIGHT                = AppGlobals.dpToPx(47);
  private static final int     TOP_BAR_ICON_SIZE             = AppGlobals.dpToPx(40);
  private static final int     SEND_BUTTON_WIDTH             = AppGlobals.dpToPx(85);

  private static final int     PANEL_HEIGHT                  = AppGlobals.dpToPx(150);

  private static int           defaultMode                   = 0;

  private static boolean       screenOn                      = true;

  private static final int LEFT_MARGIN = AppGlobals.dpToPx(6);

  private static final int TIME_MARGIN = AppGlobals.dpToPx(3);

  private static final int AVATAR_INDENT = AppGlobals.dpToPx(47);

  private static final int GEOTAG_LEFT_MARGIN = AppGlobals.dpToPx(1);

  private static final int GEOTAG_RIGHT_MARGIN = AppGlobals.dpToPx(2);

  private static final int GEOTAG_BOTTOM_MARGIN = AppGlobals.dpToPx(5);

  private static final int STATUS_LEFT_MARGIN = AppGlobals.dpToPx(15);

  private static final int ROW_RIGHT_MARGIN = AppGlobals.dpToPx(53);

  private static final int UNREAD_LEFT_MARGIN = AppGlobals.dpToPx(1);

  private static final int UNREAD_TOP_MARGIN = AppGlobals.dpToPx(12);

  private static final int AVATAR_LEFT_MARGIN = AppGlobals.dpToPx(6);

  private static final int AVATAR_TOP_MARGIN = AppGlobals.dpToPx(20);

  private static final int INCOMING_STATUS_LEFT_MARGIN = AppGlobals.dpToPx(16);

  private static final int OUTGOING_STATUS_RIGHT_MARGIN = AppGlobals.dpToPx(7);

  private static final int INCOMING_BUBBLE_LEFT_MARGIN = AppGlobals.dpToPx(3);

  private static final int OUTGOING_BUBBLE_RIGHT_MARGIN = AppGlobals.dpToPx(3);

  private static final int BUBBLE_TOP_MARGIN = AppGlobals.dpToPx(15);

  private static final int GAP_MARGIN = AppGlobals.dpToPx(5);

  private static final int SIZE_MARGIN = AppGlobals.dpToPx(6);

  private static final int ROW_TOP_MARGIN = AppGlobals.dpToPx(6);

  private static final int LOCATION_TOP_MARGIN = AppGlobals.dpToPx(7);

  private static final int LOCATION_INNER_MARGIN = AppGlobals.dpToPx(5);

  private static final int ROW_SIDE_MARGIN = AppGlobals.dpToPx(47);

  private static final int SLIDE_OFFSET = AppGlobals.dpToPx(170);

  // Views
  private TextView             titleText;
  private PullToRefreshListView messageList;
  private MessageAdapter       messageAdapter;
  private TextView             remainingText;

  private Button               groupButton;
  private HoldToTalkButton     talkButton;
  private ImageButton          keyboardToggle;

  private LinearLayout         textInputPanel;
  private LinearLayout         inputField;
  private FrameLayout          conversationPanel;
  private ImageButton          emoticonToggle;
  private Button               sendButton;
  private Button               actionButton;
  private EmoEditText          messageInput;
  private Button               emoMenuButton;
  private Button               emoMenuAltButton;

  private FrameLayout          msgTooShortOverlay;
  private TextView             msgTooShortText;
  private FrameLayout          extraPanel;
  private FrameLayout          emoticonContainer;
  private TextView             recordingTimeText;
  private ImageView            backgroundImage;
  private Bitmap               cancelIconBitmap;

  private FrameLayout          cancelOverlay;
  private LinearLayout         recordingHint;
  private TextView             recordingHintText;

  // Layouts
  private FrameLayout          bottomContainer;

  // Conversation
  private ChatSession          previousConversation;
  private ChatSession          conversation;
  private SensorManager        sensorManager;

  private LinearLayout         optionLayout;
  private Button               firstOptionButton;
  private Button               secondOptionButton;
  private Button               thirdOptionButton;
  private int                  layoutHeight;
  private int                  pendingAction;
  private ScreenStateReceiver  screenReceiver;
  private PhoneStateReceiver   phoneReceiver;
  private PluginEntry          activityResolver;
  private boolean              isTwitter;
  private int                  statusState;
  private String               statusMessage;
  private int                  chatType;
  private int                  keyboardState;

  private FrameLayout          menuContainer;
  private CurveMenu            curveMenu;
  private TextView             cancelSendingText;
  private TextView             cancelHintText;
  private ImageView            cancelBackgroundImage;
  private Bitmap               backgroundBitmap;

  private FixedViewFlipper     topFlipper;
  private FixedViewFlipper     bottomFlipper;

  private RelativeLayout       tweetBox;
  private EditText             tweetInput;
  private TextView             tweetCountText;
  private String               pendingTitle;
  private String               pendingText;

  private FrameLayout          tweetHintLayout;

  private Dialog               groupDialog;
  private MenuAdapter          menuAdapter;
  private ArrayList            conversationItems;
  private ArrayList            messageItems;
  private ArrayList            groupMembers;
  private int                  ownUserId;
  private Session              appState;
  private String               displayName;
  private int                  screenWidth;
  private int                  screenHeight;
  private int                  orientation;
  private Contact              selectedContact;
  private ParticleView         particleView;
  private int[]                particleColors;
  private SensorManager        proximitySensorManager;
  private boolean              proximityEnabled;
  private Sensor               proximitySensor;
  private AccelerometerListener accelListener;
  private ChatConversation     selectedMessage;
  private SwipeGestureDetector gestureDetector;
  private boolean              compactMode;
  private boolean              tweetBoxShown;
  private Animation            tweetShowAnimation;
  private Animation            tweetHideAnimation;
  private boolean              keyboardShown;
  private int                  chatId;
  private KeyguardManager.KeyguardLock keyguardLock;
  private Animation            fadeInAnimation;
  private Animation            fadeOutAnimation;
  private Animation            slideInAnimation;
  private Animation            slideOutAnimation;
  private TutorialHints        tutorialHints;
  private RelativeLayout       contentLayout;
  private FrameLayout          headerContainer;
  private FrameLayout          footerContainer;
  private boolean              layoutReady;
  private int                  visibleStart;
  private int                  visibleCount;
  private boolean              scrolledToBottom;
  private int                  unreadCount;
  private boolean              isLeaveGroup;
  private LinkedHashMap        emoticonsMap;
  private EmoticonStore        emoticonStore;
  private ArrayList            emoticonPages;
  private AvatarAdapter        recentsAdapter;
  private ChatDataSet          imageAdapterModel;
  private LinearLayout         emoMainLayout;
  private GridView             emoticonGrid;
  private ViewPager            emoticonPager;
  private LinearLayout         slidePanel;
  private boolean              slidePanelShown;

  // Audio playback and recording
  private MessageItem          activeVoiceItem               = null;
  private boolean              isRecording                   = false;
  private boolean              isPlaying                     = false;
  private boolean              isNearEar                     = false;
  private boolean              isSpeechFinished              = false;

  private Handler              handler                       = new Handler();

  private Map                  itemByMessage                 = new ConcurrentHashMap<>();

  private ChatEventListener    secondaryChatListener         = null;

  private ChatEventListener    chatListener                  = new ChatEventHandler();

  private HashSet              selectedMessages              = new HashSet<>();

  /**
   * Both colors are black. The disabled one uses alpha 80 of 255, about 31% opacity.
   */
  private int                  sendEnabledColor              = Color.argb(255, 0, 0, 0);
  private int                  sendDisabledColor             = Color.argb(80, 0, 0, 0);

  private boolean              inSelectMode                  = false;

  private MemberChangeListener memberListener = new MemberChangeListener() {

    @Override
    public void onMemberJoined(final Contact contact)
    {
      // Runs on the handler, which was created on the thread that built the activity. groupMembers
      // and messageItems therefore change on the UI thread, whichever thread reports the join.
      handler.post(new Runnable() {
        @Override
        public void run()
        {
          groupMembers.add(contact);

          TextItem item = new TextItem(getString(
              R.string.Group_Joined_Group_fi,
              contact.getName()));
          messageItems.add(item);
          updateStatusText();
          enableVoiceMode();
          updateGroupTitle();
        }
      });
    }

    @Override
    public void onMemberLeft(final Contact contact)
    {
      // Posted for the same reason as onMemberJoined, so removal and the status update stay on the
      // UI thread.
      handler.post(new Runnable() {
        @Override
        public void run()
        {
          groupMembers.remove(contact);

          TextItem item = new TextItem(getString(
              R.string.Group_Left_Group_fi,
              contact.getName()));
          messageItems.add(item);
          updateStatusText();
          enableVoiceMode();
          updateGroupTitle();
        }
      });
    }
  };

  private SensorEventListener proximityListener = new SensorEventListener() {
    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy)
    {}

    @Override
    public void onSensorChanged(SensorEvent event)
    {
      Logger.debug("proximity accuracy changed " + event.values[0]);
      Logger.debug("max range " + event.sensor.getMaximumRange());
      float distance = event.values[0];
      boolean wasNear = isNearEar;
      // Near only when the reading is non-negative, under 5 cm and under the sensor's maximum
      // range. Binary sensors report their maximum range for "far", so that reading never counts
      // as near, even on a sensor whose range is below 5 cm.
      isNearEar = distance >= 0.0 && distance < PROXIMITY_NEAR_CM
          && distance < event.sensor.getMaximumRange();
      // With no active voice item, input and normal brightness are always restored, whatever the
      // reading.
      if (activeVoiceItem != null)
      {
        // Route playback to the earpiece while the phone is held to the ear.
        if (isNearEar && !wasNear
            && activeVoiceItem.audioStream == AudioPlayer.StreamType.MUSIC)
        {
          activeVoiceItem.setAudioStream(AudioPlayer.StreamType.VOICE_CALL);
        }
        else if (!isNearEar && wasNear
            && activeVoiceItem.audioStream == AudioPlayer.StreamType.VOICE_CALL)
        {
          activeVoiceItem.setAudioStream(AudioPlayer.StreamType.MUSIC);
        }
        // The bottom input area is disabled while near, so touches from the face cannot start a
        // recording or press a button.
        if (isNearEar)
        {
          setEnabledRecursive(bottomContainer, false);
        }
        else
        {
          setEnabledRecursive(bottomContainer, true);
        }
        // Dims to 0.1 while near. When not near, -1.0 is passed, the same value used below when
        // nothing is playing.
        setScreenBrightness((float) (isNearEar ? 0.1 : -1.0));
      }
      else
      {
        setEnabledRecursive(bottomContainer, true);
        setScreenBrightness(-1.0F);
      }
    }
  };

  private Animation.AnimationListener tweetBoxAnimationListener = new Animation.AnimationListener() {
    @Override
    public void onAnimationEnd(Animation animation)
    {
      // Hiding waits for the end of the hide animation so the box stays visible while it plays. It
      // is enabled only once fully shown.
      if (!tweetBoxShown)
      {
        tweetBox.setVisibility(View.GONE);
        tweetBox.setEnabled(false);
      }
      else
      {
        tweetBox.setEnabled(true);
      }
    }

    @Override
    public void onAnimationRepeat(Animation animation)
    {}

    @Override
    public void onAnimationStart(Animation animation)
    {}
  };

  /**
   * Slides up from SLIDE_OFFSET (170 dp) below its resting place. slideDownAnimation is the
   * reverse, and fadeAnimation goes from fully opaque to transparent.
   */
  private Animation slideUpAnimation = new TranslateAnimation(0.0F, 0.0F, SLIDE_OFFSET, 0.0F);
  private Animation slideDownAnimation = new TranslateAnimation(0.0F, 0.0F, 0.0F, SLIDE_OFFSET);
  private Animation fadeAnimation = new AlphaAnimation(1.0F, 0.0F);

  private boolean contextMenuOpen = false;

  private Animation.AnimationListener slidePanelAnimationListener = new Animation.AnimationListener() {
    @Override
    public void onAnimationEnd(Animation animation)
    {
      if (!slidePanelShown)
      {
        slidePanel.setVisibility(View.GONE);
        slidePanel.setEnabled(false);
      }
    }

    @Override
    public void onAnimationRepeat(Animation animation)
    {}

    @Override
    public void onAnimationStart(Animation animation)
    {
      // Made visible at the start so the slide-in is drawn. It is hidden again only at the end of
      // a hide animation.
      slidePanel.setVisibility(View.VISIBLE);
      slidePanel.setEnabled(true);
    }
  };

  @Override
  public boolean dispatchTouchEvent(MotionEvent event)
  {
    int x = (int) event.getX();
    int y = (int) event.getY();

    // Dismiss the tutorial hint on any touch.
    if (tutorialHints != null)
    {
      tutorialHints.dismiss(chatId);
    }

    // While recording, show the cancel state when the touch is over the cancel area.
    if (cancelOverlay != null && isRecording)
    {
      Rect hitRect = new Rect();
      cancelOverlay.getHitRect(hitRect);
      if (hitRect.contains(x, y))
      {
        // compactMode makes the views change only when the touch crosses the overlay edge, not on
        // every move event inside it.
        if (!compactMode)
        {
          cancelBackgroundImage.setImageBitmap(cancelIconBitmap);
          cancelSendingText.setVisibility(View.VISIBLE);
          if (isSpeechFinished)
          {
            recordingHint.setVisibility(View.VISIBLE);
            cancelHintText.setVisibility(View.GONE);
          }
          else
          {
            recordingHint.setVisibility(View.GONE);
          }
          compactMode = true;
        }
      }
      else
      {
        // Restores the normal recording look once, on the move that leaves the overlay.
        if (compactMode)
        {
          cancelBackgroundImage.setImageBitmap(backgroundBitmap);
          cancelSendingText.setVisibility(View.GONE);
          recordingHint.setVisibility(View.VISIBLE);
          cancelHintText.setVisibility(View.VISIBLE);
          compactMode = false;
        }
      }
    }
    // The event is always passed on, so the talk button still sees every move and the release.
    return super.dispatchTouchEvent(event);
  }

  @Override
  public void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);

    // When receiverRegistered is false, nothing below runs. No conversation is loaded, no views
    // are set up and no receivers are registered.
    if (!receiverRegistered)
    {
      return;
    }

    Intent intent = getIntent();
    chatId = intent.getIntExtra(EXTRA_TALKBOX_ID, -1);
    if (chatId == -1)
    {
      finish();
      return;
    }
    Logger.debug("tbId: " + chatId);

    boolean isGroup = intent.getBooleanExtra(EXTRA_IS_GROUP, false);
    Logger.debug("isGroup: " + isGroup);
    // Any mode other than MODE_DEFAULT (0) or MODE_GROUP (1) falls back to MODE_DEFAULT.
    int chatType = intent.getIntExtra(DEFAUTL_MODE_EXTRA, defaultMode);
    if (chatType != 0 && chatType != 1)
    {
      chatType = 0;
    }
    this.chatType = chatType;

    appState = getAllaRa().getSession();
    if (appState != null)
    {
      setConversation(appState.getChatManager().findSession(chatId, isGroup));
    }

    // Without a session, setConversation never runs and conversation stays null. So this check
    // also makes appState non-null for the rest of onCreate.
    if (conversation == null)
    {
      finish();
      return;
    }

    if (!isGroup)
    {
      // A one-to-one chat needs an active contact as its target, otherwise the activity closes.
      Contact contact = (Contact) conversation.getTarget();
      if (contact == null || !contact.isActive())
      {
        finish();
        return;
      }
    }

    ownUserId = appState.getUserId();

    if (!isGroup && AccountUtils.isServiceAccount(chatId))
    {
      activityResolver = AccountUtils.getInstance().getPluginEntry(chatId);
      isTwitter = chatId == 4;
      if (activityResolver.getPrompt() != null)
      {
        if (activityResolver.getPrompt().getTitle() != null
            && activityResolver.getPrompt().getMessage() != null)
        {
          new AlertDialog.Builder(this)
              .setTitle(activityResolver.getPrompt().getTitle())
              .setMessage(activityResolver.getPrompt().getMessage())
              .setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
                  @Override
                  public void onClick(DialogInterface dialog, int which)
                  {
                    if (activityResolver.launchesActivity())
                    {
                      Intent intent = new Intent();
                      intent.putExtra("token", getAllaRa().getSession().getToken());
                      // The id is put as a String here, while this activity reads EXTRA_TALKBOX_ID
                      // as an int. The launched class must read it as a string.
                      intent.putExtra(EXTRA_TALKBOX_ID, Integer.toString(chatId));
                      intent.setClass(ChatActivity.this, activityResolver.getPrompt().getActivityClass());
                      startActivityForResult(intent, REQUEST_CODE_PROFILE);
                    }
                    // The dialog is dismissed whether or not an activity was launched.
                    dialog.dismiss();
                  }
              }).show();
        }
      }
      else
      {
        openWebPage(chatId);
      }
    }

    groupMembers = new ArrayList<>();
    if (conversation.isGroup())
    {
      ChatGroup group = (ChatGroup) conversation.getTarget();
      // When isInviteRequired is true, neither the member listener nor the chat listener is added,
      // so joins, leaves and chat events are not shown live. The member list is still filled from
      // the group.
      isLeaveGroup = isInviteRequired();
      if (!isLeaveGroup)
      {
        group.addMemberListener(memberListener);
        conversation.addListener(chatListener);
      }
      groupMembers.addAll(group.getMembers());
    }
    else
    {
      isLeaveGroup = false;
      // In a one-to-one chat the target is the only member.
      groupMembers.add((Contact) conversation.getTarget());

      conversation.addListener(chatListener);
    }

    // Group dialog
    if (conversation.isGroup() || !AccountUtils.isServiceAccount(conversation.getTarget().getId()))
    {
      showGroupDialog();
    }

    // Messages
    conversationItems = conversation.getMessages();

    // Order matters here. loadMessages fills messageItems, initViews creates messageList, and
    // selecting messageItems.size() then scrolls to the newest entry.
    loadMessages();
    initViews();
    messageList.setSelection(messageItems.size());

    screenWidth = getResources().getDisplayMetrics().widthPixels;
    screenHeight = getResources().getDisplayMetrics().heightPixels;
    orientation = getResources().getConfiguration().orientation;

    // Gesture detector
    gestureDetector = new SwipeGestureDetector(this, new SwipeListener());

    sensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
    KeyguardManager manager = (KeyguardManager) getSystemService(KEYGUARD_SERVICE);
    keyguardLock = manager.newKeyguardLock("TalkBox");
    IntentFilter filter = new IntentFilter(Intent.ACTION_SCREEN_ON);
    filter.addAction(Intent.ACTION_SCREEN_OFF);
    screenReceiver = new ScreenStateReceiver();
    // Registered here and kept for the activity's lifetime, so screen-off stops audio even while
    // the chat is in the background.
    registerReceiver(screenReceiver, filter);

    phoneReceiver = new PhoneStateReceiver();
    IntentFilter phoneFilter = new IntentFilter(
        TelephonyManager.ACTION_PHONE_STATE_CHANGED);
    registerReceiver(phoneReceiver, phoneFilter);

    // The accelerometer is set up only when particleView exists. Otherwise proximityEnabled stays
    // false and accelListener stays null.
    if (particleView != null)
    {
      proximitySensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
      List<Sensor> sensors = proximitySensorManager
          .getSensorList(Sensor.TYPE_ACCELEROMETER);
      if (sensors.size() > 0)
      {
        proximityEnabled = true;
        proximitySensor = sensors.get(0);
        accelListener = new AccelerometerListener();
      }
    }

    // Twitter
    String twitMsg = intent.getStringExtra(EXTRA_TWITTER_MSG);
    if (!TextUtils.isEmpty(twitMsg))
    {
      try
      {
        // UTF-8 is supported on every Java platform, so the catch is not reached in practice. The
        // decoded message is saved only when a Twitter access token is stored.
        twitMsg = URLDecoder.decode(twitMsg, "UTF-8");
        AccessToken token = Preferences.getTwitterAccessToken();
        if (token != null)
        {
          saveTwitterSession(appState.getToken(),
              token.getToken(),
              token.getTokenSecret(),
              twitMsg);
        }
      }
      catch (UnsupportedEncodingException e)
      {}
    }
    finishSetup();
  }

  private class PhoneStateReceiver extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent)
    {
      String phoneState = intent.getStringExtra(TelephonyManager.EXTRA_STATE);

      // An incoming call stops both recording and playback, so neither overlaps the ringing.
      if (phoneState.equals(TelephonyManager.EXTRA_STATE_RINGING))
      {
        if (isRecording)
        {
          stopVoiceRecording();
        }

        if (activeVoiceItem != null)
        {
          activeVoiceItem.stopPlayback();
        }
      }
    }
  }

  private class ScreenStateReceiver extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent)
    {
      String action = intent.getAction();

      if (action.equals(Intent.ACTION_SCREEN_OFF))
      {
        // screenOn is static, so it is shared by every ChatActivity instance. Turning the screen
        // off also stops playback and recording.
        screenOn = false;
        if (activeVoiceItem != null)
        {
          activeVoiceItem.stopPlayback();
        }
        if (isRecording)
        {
          stopVoiceRecording();
        }
      }
      else if (action.equals(Intent.ACTION_SCREEN_ON))
      {
        screenOn = true;
      }
    }
  }

  private class AccelerometerListener implements SensorEventListener
  {
    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy)
    {}

    @Override
    public void onSensorChanged(SensorEvent event)
    {
      float xA = event.values[0];
      float yA = event.values[1];

      if (particleView != null && isRecording)
      {
        // x is negated and both axes are scaled by 0.01, so a 9.81 m/s² reading becomes about
        // 0.098. Particles react only while recording.
        particleView.setParticleAccel(-xA * 0.01F, yA * 0.01F);
      }
    }
  }

  /**
   * type is fixed at construction. TextItem uses 0, and SenderMessageItem uses 2, the value of
   * TYPE_MESSAGE.
   */
  abstract class ChatItem
  {
    private int type;

    public ChatItem(int type)
    {
      this.type = type;
    }

    public int getType()
    {
      return type;
    }
  }

  class TextItem extends ChatItem
  {
    private String text;

    public TextItem(String text)
    {
      super(0);
      this.text = text;
    }
  }

  class LoadOlderMessagesTask extends AsyncTask<Void, Void, ArrayList>
  {
    public LoadOlderMessagesTask()
    {}

    @Override
    protected void onPreExecute()
    {}

    @Override
    protected ArrayList doInBackground(Void... params)
    {
      try
      {
        // Short pause so the pull-to-refresh indicator stays visible.
        Thread.sleep(500L);
      }
      catch (InterruptedException e)
      {}
      return buildMessageItems();
    }

    @Override
    protected void onPostExecute(ArrayList items)
    {
      if (items != null)
      {
        // Older items are inserted at index 0, ahead of the rows already shown.
        messageItems.addAll(0, items);
      }
      messageAdapter.notifyDataSetChanged();
      messageList.setLoadMoreEnabled(hasMoreMessages());
      // Selecting items.size() keeps the row that was at the top in view. For example, 20 older
      // items put the previous first row at position 20.
      messageList.setSelection(items.size());
    }
  }

  public class AvatarAdapter extends BaseAdapter
  {
    Context          context;

    public AvatarAdapter(Context context, ChatDataSource items)
    {
      this.context = context;
    }

    @Override
    public int getCount()
    {
      // Counts and drawables come from imageAdapterModel, not from the source given to the
      // constructor.
      return imageAdapterModel.getCount();
    }

    @Override
    public Object getItem(int position)
    {
      return null;
    }

    @Override
    public long getItemId(int position)
    {
      return 0L;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
      ImageView imageView;
      if (convertView == null)
      { // if it's not recycled, initialize some attributes
        imageView = new ImageView(context);
        imageView.setLayoutParams(new AbsListView.LayoutParams(
            AbsListView.LayoutParams.WRAP_CONTENT,
            AbsListView.LayoutParams.WRAP_CONTENT));
        imageView.setScaleType(ImageView.ScaleType.FIT_XY);
        imageView.setPadding(2, 2, 2, 2);
      }
      else
      {
        imageView = (ImageView) convertView;
      }

      // The drawable is set on every call, so a recycled view never keeps the previous image.
      imageView.setImageDrawable(imageAdapterModel.getItem(position).getDrawable());
      return imageView;
    }
  }

  class SwipeListener extends SwipeGestureDetector.SimpleGestureListener
  {
    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
      float velocityY)
    {
      try
      {
        // Swipes are detected but not acted upon.
        if (!(Math.abs(e1.getY() - e2.getY()) > SWIPE_MAX_OFFSET)
            && (!(e1.getX() - e2.getX() > SWIPE_DISTANCE)
                || !(Math.abs(velocityX) > SWIPE_MIN_VELOCITY))
            && e2.getX() - e1.getX() > SWIPE_DISTANCE)
        {
          Math.abs(velocityX);
        }
      }
      catch (Exception e)
      {}
      return false;
    }
  }

  class SenderMessageItem extends ChatItem
  {
    private ChatConversation message;
    private String           sender;

    public SenderMessageItem(ChatConversation message)
    {
      super(2);
      this.message = message;
      ChatSession session = message.getSession();
      // sender stays null when the message has no session.
      if (session != null)
      {
        sender = session.getName();
      }
    }
  }

}
