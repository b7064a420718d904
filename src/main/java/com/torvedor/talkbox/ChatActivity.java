/*
 * Drives one chat screen. It resolves the session named by the TBID extra and builds messageItems,
 * a list of date rows, notice rows and voice, image and text message rows. ChatEventHandler keeps
 * that list in step with the session, and MessageAdapter draws it. The bottom area switches
 * between the hold-to-talk button, the text input with its emoticon panel, a selection panel for
 * deleting messages and a panel shown after leaving a group; setPanelMode moves chatType between
 * these. Recording runs on a single-thread executor, and playback uses one MessageItem at a time,
 * routed to the earpiece by the proximity sensor. Callbacks from other threads post their list
 * changes to chatHandler, and itemByMessage maps each message to its row.
 */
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
import android.graphics.Typeface;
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

import android.app.ProgressDialog;
import android.content.res.Configuration;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.text.Editable;
import android.text.InputFilter;
import android.text.Layout;
import android.text.Selection;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextWatcher;
import android.text.style.ClickableSpan;
import android.text.style.ImageSpan;
import android.text.util.Linkify;
import android.view.ContextMenu;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.view.animation.AnimationSet;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;
import com.jakewharton.android.view.CirclePageIndicator;
import com.torvedor.talkbox.view.EmoMenuFragment;
import com.torvedor.talkbox.view.Flip3dView;
import com.torvedor.talkbox.view.ProfileImageView;
import com.torvedor.talkbox.view.VoiceBubble;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import unnamed.ActivityEvent;
import unnamed.Analytics;
import unnamed.ApiClient;
import unnamed.ApiResult;
import unnamed.AudioConfig;
import unnamed.AudioUrlResolver;
import unnamed.ChatMessage;
import unnamed.ChatRecord;
import unnamed.ChatTarget;
import unnamed.EmoPagerAdapter;
import unnamed.Emoticon;
import unnamed.FileUtils;
import unnamed.ImageContent;
import unnamed.MessageContent;
import unnamed.OutgoingMessage;
import unnamed.PluginTheme;
import unnamed.SentMessage;
import unnamed.StorageUtils;
import unnamed.TextSizeUtils;
import unnamed.ThemeHelper;
import unnamed.TutorialHintManager;

/**
 * Main message UI.
 */
public class ChatActivity extends TalkBoxActivity implements LinearLayoutThatDetectsSoftKeyboard.SoftKeyboardListener {

  /**
   * Runs startRecording, finishRecording and cancelRecording one after another on a single worker
   * thread, so a stop request is handled only after the start submitted before it. onDestroy shuts
   * it down.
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

  /**
   * Public mode values for callers building an intent; onCreate itself accepts only 0 and 1 from
   * the DEFAUTL_MODE extra.
   */
  public static final int      MODE_DEFAULT                  = 0;

  private static final String  TIME_FORMAT                   = "HH:mm";

  private static final int     CHAT_MODE_NONE                = 0;

  private static final int     PANEL_TEXT                    = 1;
  private static final int     PANEL_CONVERSATION            = 2;
  private static final int     PANEL_VOICE                   = 3;
  private static final int     PANEL_EXTRA                   = 4;
  /**
   * A proximity reading counts as near only when it is at least 0, below this many centimetres and
   * also below the sensor's own maximum range.
   */
  private static final float   PROXIMITY_NEAR_CM             = 5.0F;

  public static final int      MODE_GROUP                    = 1;

  /**
   * Intent extra naming the starting bottom mode. onCreate keeps 0 (talk button) and 1 (text
   * input) and turns any other value into 0.
   */
  public static final String   DEFAUTL_MODE_EXTRA            = "DEFAUTL_MODE";

  /**
   * SwipeListener compares fling distances and speeds, in pixels and pixels per second, against
   * these three limits.
   */
  private static final int     SWIPE_DISTANCE                = 120;

  private static final int     SWIPE_MAX_OFFSET              = 250;

  private static final int     SWIPE_MIN_VELOCITY            = 200;

  /**
   * Extra with the chat target id. onCreate reads it with -1 as the default and finishes at once
   * when it is missing.
   */
  public static final String   EXTRA_TALKBOX_ID              = "TBID";
  private static final int     LOAD_MORE_COUNT               = 9;
  private static final int     SCROLL_PADDING                = -3;
  /**
   * Extra telling onCreate whether TBID names a group or a single contact; it picks which session
   * the chat manager returns.
   */
  public static final String   EXTRA_IS_GROUP                = "ISGROUP";
  public static final String   EXTRA_NEW_GROUPID             = "NEW_GROUPID";
  /**
   * URL-encoded text. It is decoded as UTF-8 and passed to saveTwitterSession in onCreate, and
   * again after the plugin activity returns with request code 10.
   */
  public static final String   EXTRA_TWITTER_MSG             = "TWITTER_MSG";
  /**
   * Text placed in the input field by initViews. When present it replaces any saved draft, since
   * it is set after the draft.
   */
  public static final String   EXTRA_SHARE_INAPP_OPTION      = "share_via_inapp_share_option";

  public static final int      CAMERA_REQUEST_KEY            = -870441442;
  public static final int      REQUEST_CODE                  = -869195487;

  public static final short    MAX_ITEMS                     = 24;

  /**
   * Day key that decides when buildMessageItems starts a new date row. Two messages share a date
   * row only when their yyyyMMdd strings in the default time zone match; for example, 23:59 and
   * 00:01 on the next day give two different keys.
   */
  private static SimpleDateFormat dateKeyFormat              = new SimpleDateFormat(
                                                                 "yyyyMMdd");

  static
  {
    dateKeyFormat.setTimeZone(TimeZone.getDefault());
  }

  /**
   * Pixel sizes below are computed once, when the class loads, by converting dp through
   * AppGlobals.dpToPx, so they follow the density of the device at that time.
   */
  public static final int      DEFAULT_MARGIN                = AppGlobals.dpToPx(164);
  public static final int      BUBBLE_MAX_WIDTH              = AppGlobals.dpToPx(111);

  /**
   * Colour given to links that Linkify marks inside text bubbles, set in TextMessageView.bind.
   */
  private static final int     LINK_TEXT_COLOR               = Color.parseColor("#221fb6");

  /**
   * Outer size of the avatar flip view in voice rows and of the avatar in text rows; AVATAR_WIDTH
   * and AVATAR_HEIGHT copy these for image rows.
   */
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
   * Width of the outgoing status strip, the time label plus one status icon side by side; for
   * example 29 dp + 15 dp gives 44 dp.
   */
  private static final int     ROW_STATUS_WIDTH              = INCOMING_ROW_WIDTH + ICON_WIDTH;

  private static final int     ROW_STATUS_HEIGHT             = INCOMING_ROW_HEIGHT;

  private static final int     TOP_BAR_HEIGHT                = AppGlobals.dpToPx(47);
  private static final int     TOP_BAR_ICON_SIZE             = AppGlobals.dpToPx(40);
  private static final int     SEND_BUTTON_WIDTH             = AppGlobals.dpToPx(85);

  private static final int     PANEL_HEIGHT                  = AppGlobals.dpToPx(150);

  /**
   * Bottom mode remembered across ChatActivity instances. onDestroy stores the last chatType here
   * when it is 0 or 1, and onCreate uses it when the intent has no DEFAUTL_MODE extra, so a chat
   * closed in text mode reopens in text mode.
   */
  private static int           defaultMode                   = 0;

  /**
   * Shared by all instances. ScreenStateReceiver flips it on screen-on and screen-off broadcasts,
   * isMenuEnabled returns it, and the incoming-message callbacks vibrate only while it is false.
   */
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

  /**
   * Travel distance of the emoticon panel's slide animations, in pixels.
   */
  private static final int SLIDE_OFFSET = AppGlobals.dpToPx(170);

  // Views
  private TextView             titleText;
  private PullToRefreshListView messageList;
  private MessageAdapter       messageAdapter;
  /**
   * Large line in the recording overlay. startVoiceRecording sets the speak prompt, and
   * onRemainingChanged replaces it with the remaining count.
   */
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
  /**
   * Overlay image shown while the finger is over the recording overlay; backgroundBitmap is the
   * normal recording image. applyTheme reloads both.
   */
  private Bitmap               cancelIconBitmap;

  /**
   * Recording overlay added over the screen while recording. dispatchTouchEvent tests each touch
   * against its bounds to switch between the send and cancel looks.
   */
  private FrameLayout          cancelOverlay;
  private LinearLayout         recordingHint;
  private TextView             recordingHintText;

  // Layouts
  private FrameLayout          bottomContainer;

  // Conversation
  private ChatSession          previousConversation;
  /**
   * Session this screen shows. It is set in onCreate and replaced in onActivityResult when a
   * one-to-one chat turns into a group.
   */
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
  private PluginEntry          plugin;
  private boolean              isTwitter;
  private int                  statusState;
  private String               statusMessage;
  /**
   * Current bottom mode, changed through setPanelMode (and set to 3 by initViews after a group was
   * left): 0 shows the talk button, 1 the text input, 2 the selection panel and 3 the left-group
   * panel.
   */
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
  /**
   * Full message history of the session; buildMessageItems walks it backwards from loadedCount,
   * one page at a time.
   */
  private ArrayList            conversationItems;
  /**
   * Rows shown by MessageAdapter, oldest first: date and notice rows plus one row per message.
   * Older pages are inserted at index 0 and new messages are appended.
   */
  private ArrayList            messageItems;
  /**
   * Members shown in the group dialog. In a one-to-one chat it holds just the other contact.
   */
  private ArrayList            groupMembers;
  private int                  ownUserId;
  private Session              currentAccount;
  private String               displayName;
  private int                  screenWidth;
  private int                  screenHeight;
  private int                  orientation;
  private Contact              selectedContact;
  private ParticleView         particleView;
  private int[]                particleColors;
  private SensorManager        proximitySensorManager;
  /**
   * True only when a particle view existed in onCreate and the device has an accelerometer; it
   * guards registering and unregistering accelListener.
   */
  private boolean              proximityEnabled;
  private Sensor               proximitySensor;
  private AccelerometerListener accelListener;
  /**
   * Message whose context menu is open. The long-click handlers of the row views set it, and
   * onContextItemSelected reads it.
   */
  private ChatConversation     selectedMessage;
  private SwipeGestureDetector gestureDetector;
  /**
   * True while a recording touch is over the recording overlay. stopVoiceRecording then cancels
   * the recording instead of sending it.
   */
  private boolean              compactMode;
  private boolean              tweetBoxShown;
  private Animation            tweetShowAnimation;
  private Animation            tweetHideAnimation;
  private boolean              keyboardShown;
  /**
   * Target id from the TBID extra; it also keys the tutorial hints and the plugin lookup.
   */
  private int                  chatId;
  private KeyguardManager.KeyguardLock keyguardLock;
  private Animation            fadeInAnimation;
  private Animation            fadeOutAnimation;
  private Animation            slideInAnimation;
  private Animation            slideOutAnimation;
  private RelativeLayout       contentLayout;
  private FrameLayout          headerContainer;
  private FrameLayout          footerContainer;
  private boolean              layoutReady;
  private int                  visibleStart;
  private int                  visibleCount;
  private boolean              scrolledToBottom;
  private int                  unreadCount;
  /**
   * True when the own user is no longer a member of the group. No listeners are attached then, and
   * initViews builds only the left-group panel.
   */
  private boolean              isLeaveGroup;
  private LinkedHashMap        emoticonsMap;
  private EmoticonStore        emoticonStore;
  private ArrayList            emoticonPages;
  private RecentEmoticonAdapter recentsAdapter;
  /**
   * Recently used emoticons. RecentEmoticonAdapter reads its count and drawables from here, and
   * both emoticon listeners insert from it.
   */
  private ChatDataSet          recentEmoticons;
  private LinearLayout         emoMainLayout;
  private GridView             emoticonGrid;
  private ViewPager            emoticonPager;
  private LinearLayout         slidePanel;
  /**
   * Read by slidePanelAnimationListener when an animation ends, to decide whether to hide the
   * emoticon panel.
   */
  private boolean              slidePanelShown;

  // Audio playback and recording
  private MessageItem          activeVoiceItem               = null;
  private boolean              isRecording                   = false;
  private boolean              isPlaying                     = false;
  /**
   * Last proximity result. startPlayback uses it to choose the earpiece or the speaker stream, and
   * the proximity listener switches the stream when it changes.
   */
  private boolean              isNearEar                     = false;
  /**
   * Set by onRemainingChanged. From then on dispatchTouchEvent keeps the recording hint visible in
   * the cancel state.
   */
  private boolean              isSpeechFinished              = false;

  /**
   * Main-thread handler used by memberListener to move membership changes onto the UI thread.
   */
  private Handler              handler                       = new Handler();

  private ChatEventListener    secondaryChatListener         = null;

  /**
   * Listener attached to the session in onCreate. It is removed in onDestroy, after leaving the
   * group, and before the session is replaced in onActivityResult.
   */
  private ChatEventListener    chatListener                  = new ChatEventHandler();

  /**
   * Send button text colours. applyTheme replaces these defaults with the theme's colours; the
   * default disabled value is black at alpha 80 of 255.
   */
  private int                  sendEnabledColor              = Color.argb(255, 0, 0, 0);
  private int                  sendDisabledColor             = Color.argb(80, 0, 0, 0);

  private boolean              inSelectMode                  = false;

  /**
   * Group membership callbacks. Each one posts to handler, so the member list, a joined or left
   * notice row, the header title and the dialog title change on the main thread.
   */
  private MemberChangeListener memberListener = new MemberChangeListener() {

    @Override
    public void onMemberAdded(final Contact contact)
    {
      handler.post(new Runnable() {
        @Override
        public void run()
        {
          groupMembers.add(contact);

          // The notice row is a plain TextItem with no itemByMessage entry, so the chat callbacks
          // never find or remove it.
          TextItem item = new TextItem(getString(
              R.string.Group_Joined_Group_fi,
              contact.getName()));
          messageItems.add(item);
          updateStatusText();
          refreshAndScrollToEnd();
          updateGroupTitle();
        }
      });
    }

    @Override
    public void onMemberRemoved(final Contact contact)
    {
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
          refreshAndScrollToEnd();
          updateGroupTitle();
        }
      });
    }
  };

  /**
   * Routes audio and dims the screen from proximity readings, but only while a voice row plays.
   * With nothing playing it re-enables the bottom controls and gives brightness back to the
   * system.
   */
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
      // Example: a reading of 0 with a maximum range of 5 is near; a reading of 5 with the same
      // range is not, since 5 is not below 5.
      isNearEar = distance >= 0.0 && distance < PROXIMITY_NEAR_CM
          && distance < event.sensor.getMaximumRange();
      if (activeVoiceItem != null)
      {
        // Route playback to the earpiece while the phone is held to the ear.
        if (isNearEar && !wasNear
            && activeVoiceItem.playbackType == AudioPlayer.StreamType.MUSIC)
        {
          activeVoiceItem.setPlaybackType(AudioPlayer.StreamType.VOICE_CALL);
        }
        else if (!isNearEar && wasNear
            && activeVoiceItem.playbackType == AudioPlayer.StreamType.VOICE_CALL)
        {
          activeVoiceItem.setPlaybackType(AudioPlayer.StreamType.MUSIC);
        }
        // While near, every control under bottomContainer is disabled, so touches against the face
        // reach no bottom control.
        if (isNearEar)
        {
          setEnabledRecursive(bottomContainer, false);
        }
        else
        {
          setEnabledRecursive(bottomContainer, true);
        }
        // 0.1 dims this window; -1 removes the override so the system brightness applies again.
        setScreenBrightness((float) (isNearEar ? 0.1 : -1.0));
      }
      else
      {
        setEnabledRecursive(bottomContainer, true);
        setScreenBrightness(-1.0F);
      }
    }
  };

  /**
   * Shared by the zoom enter and exit animations. Only when an animation ends with tweetPanelShown
   * false is the box hidden and disabled; otherwise it is enabled.
   */
  private Animation.AnimationListener tweetBoxAnimationListener = new Animation.AnimationListener() {
    @Override
    public void onAnimationEnd(Animation animation)
    {
      if (!tweetPanelShown)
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
   * Plain translate and fade animations built at construction. fadeAnimation joins slideOutAnim in
   * the closing set that toggleEmoticonPanel runs.
   */
  private Animation slideUpAnimation = new TranslateAnimation(0.0F, 0.0F, SLIDE_OFFSET, 0.0F);
  private Animation slideDownAnimation = new TranslateAnimation(0.0F, 0.0F, 0.0F, SLIDE_OFFSET);
  private Animation fadeAnimation = new AlphaAnimation(1.0F, 0.0F);

  /**
   * Set when a row view opens its context menu. The list's long-click handler checks it and clears
   * it.
   */
  private boolean contextMenuOpen = false;

  /**
   * Makes the emoticon panel visible whenever one of its animations starts. When the animation
   * ends, the panel is hidden only if slidePanelShown is false by then.
   */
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
      slidePanel.setVisibility(View.VISIBLE);
      slidePanel.setEnabled(true);
    }
  };

  /**
   * Sees every touch before the views do, so the recording overlay can switch between its send and
   * cancel looks while the finger moves, even though the talk button owns the gesture.
   */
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
      // compactMode changes only when the touch enters or leaves the overlay, so the views are not
      // reset on every move event.
      Rect hitRect = new Rect();
      cancelOverlay.getHitRect(hitRect);
      if (hitRect.contains(x, y))
      {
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
    return super.dispatchTouchEvent(event);
  }

  @Override
  public void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);

    // receiverRegistered comes from the base class. When it is false, onCreate stops here with no
    // views built, and onDestroy skips its cleanup as well.
    if (!receiverRegistered)
    {
      return;
    }

    Intent intent = getIntent();
    // -1 marks a missing TBID; the activity then closes, since it has no chat to show.
    chatId = intent.getIntExtra(EXTRA_TALKBOX_ID, -1);
    if (chatId == -1)
    {
      finish();
      return;
    }
    Logger.debug("tbId: " + chatId);

    boolean isGroup = intent.getBooleanExtra(EXTRA_IS_GROUP, false);
    Logger.debug("isGroup: " + isGroup);
    // A missing extra falls back to the remembered defaultMode. For example, an extra of 3 is
    // neither 0 nor 1 and becomes 0.
    int chatType = intent.getIntExtra(DEFAUTL_MODE_EXTRA, defaultMode);
    if (chatType != 0 && chatType != 1)
    {
      chatType = 0;
    }
    this.chatType = chatType;

    currentAccount = getAllaRa().getCurrentAccount();
    if (currentAccount != null)
    {
      setConversation(currentAccount.getChatManager().getChatSession(chatId, isGroup));
    }

    // Without a session, setConversation never runs and conversation stays null. So this check
    // also makes currentAccount non-null for the rest of onCreate.
    if (conversation == null)
    {
      finish();
      return;
    }

    // A one-to-one chat also closes when its contact is missing or not active.
    if (!isGroup)
    {
      Contact contact = (Contact) conversation.getTarget();
      if (contact == null || !contact.isActive())
      {
        finish();
        return;
      }
    }

    ownUserId = currentAccount.getUserId();

    // Service accounts get their plugin. A plugin with info and a title and message shows a dialog
    // whose OK may start the plugin activity with REQUEST_CODE_PROFILE; a plugin with no info
    // opens a web page for the chat id instead.
    if (!isGroup && AccountUtils.isServiceAccount(chatId))
    {
      plugin = AccountUtils.getInstance().getPlugin(chatId);
      isTwitter = chatId == AccountUtils.TWITTER_ACCOUNT_ID;
      if (plugin.getInfo() != null)
      {
        if (plugin.getInfo().getTitle() != null
            && plugin.getInfo().getMessage() != null)
        {
          new AlertDialog.Builder(this)
              .setTitle(plugin.getInfo().getTitle())
              .setMessage(plugin.getInfo().getMessage())
              .setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
                  @Override
                  public void onClick(DialogInterface dialog, int which)
                  {
                    if (plugin.launchesActivity())
                    {
                      Intent intent = new Intent();
                      intent.putExtra("token", getAllaRa().getCurrentAccount().getToken());
                      intent.putExtra(EXTRA_TALKBOX_ID, Integer.toString(chatId));
                      intent.setClass(ChatActivity.this, plugin.getInfo().getActivityClass());
                      startActivityForResult(intent, REQUEST_CODE_PROFILE);
                    }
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

    // The member list is filled from the group, or from the single contact, before the dialog and
    // views that read it are built.
    groupMembers = new ArrayList<>();
    if (conversation.isGroup())
    {
      ChatGroup group = (ChatGroup) conversation.getTarget();
      // When hasLeftGroup is true, neither the member listener nor the chat listener is added,
      // so joins, leaves and chat events are not shown live. The member list is still filled from
      // the group.
      isLeaveGroup = hasLeftGroup();
      // hasLeftGroup needs conversation and ownUserId, both set above.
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
      groupMembers.add((Contact) conversation.getTarget());

      conversation.addListener(chatListener);
    }

    // Group dialog
    if (conversation.isGroup() || !AccountUtils.isServiceAccount(conversation.getTarget().getId()))
    {
      // The group dialog is built for groups and for ordinary contacts. For service accounts
      // groupDialog stays null, and initViews then skips the group button.
      showGroupDialog();
    }

    // Messages
    conversationItems = conversation.getMessages();

    // loadMessages must run before initViews, which enables pulling from hasMoreMessages and hands
    // messageItems to the adapter.
    loadMessages();
    initViews();
    // Selecting the position one past the last row scrolls the list to its end.
    messageList.setSelection(messageItems.size());

    screenWidth = getResources().getDisplayMetrics().widthPixels;
    screenHeight = getResources().getDisplayMetrics().heightPixels;
    orientation = getResources().getConfiguration().orientation;

    // Gesture detector
    gestureDetector = new SwipeGestureDetector(this, new SwipeListener());

    // This manager serves the proximity listener that onResume registers and onPause removes.
    sensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
    KeyguardManager manager = (KeyguardManager) getSystemService(KEYGUARD_SERVICE);
    // The keyguard lock is disabled when recording starts and re-enabled when recording stops and
    // in onDestroy.
    keyguardLock = manager.newKeyguardLock("TalkBox");
    IntentFilter filter = new IntentFilter(Intent.ACTION_SCREEN_ON);
    filter.addAction(Intent.ACTION_SCREEN_OFF);
    screenReceiver = new ScreenStateReceiver();
    registerReceiver(screenReceiver, filter);

    // Both broadcast receivers stay registered until onDestroy, so recording and playback stop for
    // screen-off and ringing even while the activity is stopped.
    phoneReceiver = new PhoneStateReceiver();
    IntentFilter phoneFilter = new IntentFilter(
        TelephonyManager.ACTION_PHONE_STATE_CHANGED);
    registerReceiver(phoneReceiver, phoneFilter);

    // particleView exists only when initViews built it for a theme with particle effects. The
    // first accelerometer found then steers the particles during recording.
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
    // A tweet text in the intent is decoded and saved only when a Twitter access token is stored;
    // a decoding failure is ignored.
    if (!TextUtils.isEmpty(twitMsg))
    {
      try
      {
        twitMsg = URLDecoder.decode(twitMsg, "UTF-8");
        AccessToken token = Preferences.getTwitterAccessToken();
        if (token != null)
        {
          saveTwitterSession(currentAccount.getToken(),
              token.getToken(),
              token.getTokenSecret(),
              twitMsg);
        }
      }
      catch (UnsupportedEncodingException e)
      {}
    }
    // Runs last, after every view exists, since theming styles those views and may add or remove
    // the particle view.
    finishSetup();
  }

  /**
   * Kept apart from onCreate so the final theming step has one entry point.
   */
  private void finishSetup()
  {
    applyTheme();
  }

  /**
   * Screen off stops any playback and any recording; screen on only records the new state.
   */
  private class ScreenStateReceiver extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent)
    {
      String action = intent.getAction();

      if (action.equals(Intent.ACTION_SCREEN_OFF))
      {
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

  /**
   * Base of every row in messageItems. Its type picks the row view in MessageAdapter: 0 date or
   * notice text, 1 voice, 2 image, 3 text message.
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
      // Returning false leaves every fling to the list, so gestures never block scrolling.
      return false;
    }
  }

  /**
   * Row holding a message and its session's name, with type code 2.
   */
  class SenderMessageItem extends ChatItem
  {
    private ChatConversation message;
    private String           sender;

    public SenderMessageItem(ChatConversation message)
    {
      super(2);
      this.message = message;
      ChatSession session = message.getSession();
      if (session != null)
      {
        sender = session.getName();
      }
    }
  }
	/**
	 * These five are assigned in the static block further down.
	 */
	private static final int AVATAR_SIZE;
	private static final int BUBBLE_MIN_WIDTH;
	private static final int THUMBNAIL_SIZE;
	private static final int TEXT_PADDING;
	private static final int EMOTICON_SIZE;
	
	/**
	 * Dialog ids handled by onCreateDialog, one alert each; the leave confirmation runs leaveGroup
	 * when confirmed.
	 */
	private static final int DIALOG_CONFIRM_LEAVE = 0;
	private static final int DIALOG_ALERT_GENERIC = 1;
	private static final int DIALOG_ALERT_ERROR = 2;
	private static final int DIALOG_ALERT_INFO = 3;
	private static final int DIALOG_ALERT_NOFRIENDS = 4;
	
	/**
	 * Request code of the camera capture started from the image source dialog; onActivityResult
	 * opens the sending screen for the captured file.
	 */
	private static final int DEFAULT_REQUEST_CODE = 1;
	private int connectionState;
	private FrameLayout bottomPanel;
	private FrameLayout conversationBottomPanel;
	private Button geotagButton;
	private TextView typingHint;
	private ImageButton emoticonButton;
	private boolean emoMenuShown;
	/**
	 * Index of the oldest message already turned into rows. buildMessageItems moves it down by up
	 * to 20, and 0 means the whole history is loaded.
	 */
	private int loadedCount;
	private BroadcastReceiver networkReceiver;
	private TextView statusText;
	/**
	 * Set once a typing notice has been sent for the current input. It is cleared on send, on
	 * switching to voice mode, after disconnect in onStop, and by connection state changes.
	 */
	private boolean pendingDisconnect;
	private LinearLayout dialogBackground;
	private Button addToGroupButton;
	private Button dialogNegativeButton;
	private Button confirmButton;
	private RelativeLayout deleteButton;
	/**
	 * Mode that setPanelMode left. The delete and confirm buttons and the back key return to it
	 * from select mode.
	 */
	private int previousPanelMode;
	private ViewPager emoPager;
	/**
	 * True while the emoticon panel is open; toggleEmoticonPanel flips it.
	 */
	private boolean curveMenuOpen;
	
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
	}
	
	@Override
	public void onResume() {
		super.onResume();
		boolean isGroup = conversation.isGroup();
		int tbID = conversation.getTarget().getId();
		// Opening the chat clears its notification, for the group or contact id.
		getAllaRa().clearNotification(tbID, isGroup);
		updateStatusText();
		
		//setup proximity sensor
		sensorManager.registerListener(proximityListener, 
				sensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY), 
				SensorManager.SENSOR_DELAY_NORMAL);
		
		// The accelerometer listener is registered only when a particle view and an accelerometer
		// were found in onCreate.
		if (proximityEnabled) {
			proximitySensorManager.registerListener(accelListener, 
					proximitySensor, 
					SensorManager.SENSOR_DELAY_NORMAL);
		}
		
		// Location tracking resumes only if geotagging was switched on. The two toggles are kept
		// in step, so either one reflects the choice.
		if ( (keyboardToggle != null && keyboardToggle.isSelected()) || 
				(geotagButton != null && geotagButton.isSelected()) ) {
			AppGlobals.locationTracker.start();
		}
		
		// The particle view is resumed along with the activity and paused in onPause.
		if (particleView != null) {
			particleView.onResume();
		}
	}
	
	/**
	 * Setting the same adapter again makes the pager rebuild its pages after a configuration
	 * change.
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		if (emoPagerAdapter != null) {
			emoPager.setAdapter(emoPagerAdapter);
		}
	}
	
	/**
	 * Back closes things in order: the base menu first, then the emoticon panel, then select mode
	 * (returning to the previous mode), and only then the activity.
	 */
	@Override
	public void onBackPressed() {
		if (!menuOpen) {
			if (curveMenuOpen) {
				toggleEmoticonPanel();
			}
			else if (chatType == PANEL_CONVERSATION) {
				setPanelMode(previousPanelMode);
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
		if (keyCode == KeyEvent.KEYCODE_UNKNOWN || keyCode == KeyEvent.KEYCODE_SYM) {
			if (!isLeaveGroup) {
				ret = true;
				// Held keys repeat onKeyDown; the isRecording check keeps a repeat from restarting
				// a running recording. Any playing voice row stops first.
				if (!isRecording) {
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

	/**
	 * Releasing KEYCODE_UNKNOWN or KEYCODE_SYM ends the recording; after leaving a group these
	 * keys pass to the base class.
	 */
	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		boolean ret = false;
		if (keyCode == KeyEvent.KEYCODE_UNKNOWN || keyCode == KeyEvent.KEYCODE_SYM) {
			if (!isLeaveGroup) {
				ret = true;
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
	
	/**
	 * Mirrors onResume: the proximity listener and location tracking stop, the emoticon panel
	 * closes and the particle view pauses.
	 */
	@Override
	public void onPause() {
		super.onPause();
		Logger.debug("chat activity pause");
		
		//sensor
		sensorManager.unregisterListener(proximityListener);
		
		if ( (keyboardToggle != null && keyboardToggle.isSelected()) ||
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
	
	/**
	 * Leaving the screen ends audio in both directions, closes the input UI and, when a typing
	 * notice is pending, disconnects the session.
	 */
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
			// pendingDisconnect is cleared right after, so a later onStop does not disconnect
			// again.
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
		// The executor is shut down first; tasks already submitted still run, but no new ones are
		// accepted.
		backgroundExecutor.shutdown();
		
		if (receiverRegistered) {
			//remove conversation listener
			if (conversation != null && !isLeaveGroup) {
				conversation.removeListener(chatListener);
				
				if (conversation.isGroup()) {
					ChatGroup group = (ChatGroup) conversation.getTarget();
					group.removeMemberListener(memberListener);
				}
			}
			
			//save draft
			if (messageInput != null) {
				// The trimmed text is stored as the draft, so "  hi " is saved as "hi", and text
				// made only of spaces clears the draft.
				String text = messageInput.getText().toString().trim();
				if (!TextUtils.isEmpty(text)) {
					//set draft
					conversation.setDraft(text);
				}
				else {
					//clear draft
					conversation.setDraft(null);
				}
			}
			
			// Only the voice and text modes are remembered; select mode or the left-group mode
			// leaves defaultMode as it was.
			if (chatType == 0 || chatType == 1) {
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
			if (screenReceiver != null) {
				unregisterReceiver(screenReceiver);
			}
			
			if (keyguardLock != null) {
				keyguardLock.reenableKeyguard();
			}
			
			if (particleView != null) {
				particleView.clearAnimation();
			}
			
			// The recording bitmap is recycled last, after the views that showed it are torn down.
			if (backgroundBitmap != null) {
				backgroundBitmap.recycle();
			}
		}
	}
	
	/**
	 * Walks the view tree depth-first, setting each child and then its own children, so disabling
	 * bottomContainer reaches every nested control. The container itself keeps its state.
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
	
	/**
	 * Menus follow the shared screen state kept by ScreenStateReceiver.
	 */
	public boolean isMenuEnabled() {
		return screenOn;
	}
	
	/**
	 * The new value takes effect only when the changed attributes are written back with
	 * setAttributes, and it applies to this window only.
	 */
	private void setScreenBrightness(float brightness) {
		WindowManager.LayoutParams params = getWindow().getAttributes();
		params.screenBrightness = brightness;
		getWindow().setAttributes(params);
	}
	
	/**
	 * Stores the state so the posted runnable reads it on the UI thread. The send button state and
	 * the talk button state are refreshed for every change.
	 */
	@Override
	protected void onConnectionStateChanged(int state, ActivityEvent event) {
		super.onConnectionStateChanged(state, event);
		connectionState = state;
		
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// Any state other than 3 clears pendingDisconnect (when the text panel exists) and
				// hides the typing hint.
				if (connectionState != 3) {
					if (sendButton != null) {
						pendingDisconnect = false;
					}
					typingHint.setVisibility(View.GONE);
				}
				if (sendButton != null) {
					updateSendButtonState();
				}
				if (talkButton != null) talkButton.setState(connectionState);
			}
		});
	}
	
	/**
	 * Only non-blank input enables sending; "   " trims to empty and disables the button and greys
	 * its text.
	 */
	private void updateSendButtonState() {
		String text = messageInput.getText().toString().trim();
		if (TextUtils.isEmpty(text)) {
			sendButton.setTextColor(sendDisabledColor);
			sendButton.setEnabled(false);
		}
		else {
			sendButton.setTextColor(sendEnabledColor);
			sendButton.setEnabled(true);
		}
	}
	
	/**
	 * The base class gets the first chance. Only ids it does not create fall through to the five
	 * local alerts, and an unknown id returns null.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {		
		Dialog dialog = super.onCreateDialog(id);
		if (dialog == null) {
			switch(id) {
				case DIALOG_CONFIRM_LEAVE: {
					dialog = new AlertDialog.Builder(this).
							setMessage(R.string.Alert_37).
							setPositiveButton(R.string.Confirm, new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									// Confirming runs LeaveGroupTask, which updates the screen
									// when the server answers.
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
	
	/**
	 * Request codes handled here: 0 is AddToGroupActivity, 10 the plugin activity, 1 the camera
	 * and 2 the gallery picker.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == 0) {
			if (resultCode == RESULT_OK) {
				if (conversation.isGroup()) {
					//already group
				}
				else {
					// A one-to-one chat that got members added returns a new group id; the screen
					// then swaps to that group's session in place instead of opening a new
					// activity.
					if (data != null) {
						int newGroup = data.getIntExtra("NEW_GROUPID", -1);
						if (newGroup != -1) {
							// The old listener is removed before the session changes, so the old
							// chat's events stop reaching this screen.
							conversation.removeListener(chatListener);
							Contact oldContact = (Contact) conversation.getTarget();
							setConversation(currentAccount.getChatManager().getChatSession(newGroup, true));
							if (conversation == null) {
								finish();
								return;
							}
							conversation.addListener(chatListener);
							ChatGroup group = (ChatGroup) conversation.getTarget();
							group.addMemberListener(memberListener);
							groupMembers.clear();
							groupMembers.addAll(group.getMembers());
							// Each member except the former contact gets a joined notice row,
							// since the former contact was already in the chat.
							for (Contact c : (ArrayList<Contact>) groupMembers) {
								if (c.getId() != oldContact.getId()) {
									TextItem item = new TextItem(getString(R.string.Group_Joined_Group_fi, c.getName()));
									messageItems.add(item);
								}
							}
							refreshAndScrollToEnd();
							updateGroupTitle();
							// The leave button, which showGroupDialog made invisible for a
							// one-to-one chat, becomes visible now that the chat is a group.
							dialogNegativeButton.setVisibility(View.VISIBLE);
						}
					}
				}
			}
		}
		else if (requestCode == 10) {
			// plugin.handleResult gets the result extras plus the current account token. For
			// Twitter the intent's tweet text is then saved the same way as in onCreate.
			if (data != null) {
				Bundle b = data.getExtras();
				Intent intent = getIntent();
				if (b != null) {
					b.putString("token", getAllaRa().getCurrentAccount().getToken());
					plugin.handleResult(b);
					switch(plugin.getType()) {
						case AccountUtils.TWITTER_ACCOUNT_ID: {
							String encodeUrl = intent.getStringExtra(EXTRA_TWITTER_MSG);
							if (!TextUtils.isEmpty(encodeUrl)) {
								try {
									String url = URLDecoder.decode(encodeUrl, "UTF-8");
									AccessToken token = Preferences.getTwitterAccessToken();
									if (token != null) {
										saveTwitterSession(currentAccount.getToken(), token.getToken(), token.getTokenSecret(), url);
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
				// createCameraFile(false) returns the same temp_image.jpg path the camera wrote
				// to, without deleting or recreating it.
				Uri imageUri = Uri.fromFile(createCameraFile(false));
				Intent intent = new Intent(Intent.ACTION_VIEW, imageUri);
				// SDK versions below 8 get the _v7 variant of the image sending screen; both
				// receive the chat id and the group flag.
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
				// The picker returns the chosen image's uri in the data intent, which goes
				// straight to the sending screen.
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
	
	/**
	 * Starts paging from the end of the history. For example, with 45 messages loadedCount starts
	 * at 45 and the first page covers indexes 25 to 44.
	 */
	private void loadMessages() {
		loadedCount = conversationItems.size();
		messageItems = new ArrayList();
		ArrayList list = buildMessageItems();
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
			// Trace for 45 messages: this call covers 25 to 44, the next 5 to 24, the third 0 to
			// 4, and after that hasMoreMessages is false and null is returned.
			int startIndex = loadedCount > 20 ? loadedCount - 20 : 0;
			loadedCount = startIndex;
			
			for (int i = startIndex; i < endIndex; i++) {
				ChatConversation message = (ChatConversation) conversationItems.get(i);
				// The first message of every page gets a date row; a later message in the same
				// page gets a new one only when its day key differs from the last date row's.
				if (date == null) {
					date = message.getDate();
					TextItem item = new TextItem(AppGlobals.formatDate(date, getString(R.string.DateConversationFormat_f)));
					newlist.add(item);
				}
				else {
					if (!dateKeyFormat.format(message.getDate()).equals(dateKeyFormat.format(date))) {
						date = message.getDate();
						TextItem item = new TextItem(AppGlobals.formatDate(date, getString(R.string.DateConversationFormat_f)));
						newlist.add(item);
					}
				}
				
				// Messages of any other content type get no row of their own.
				if (message.getContentType() == ChatConversation.ContentType.VOICE) {
					MessageItem item = new MessageItem(message);
					newlist.add(item);
					// Each row is registered so the chat callbacks can find, refresh and remove it
					// by its message.
					itemByMessage.put(message, item);
				}
				else if (message.getContentType() == ChatConversation.ContentType.IMAGE) {
					ImageMessageItem item = new ImageMessageItem(message);
					newlist.add(item);
					itemByMessage.put(message, item);
				}
				else if (message.getContentType() == ChatConversation.ContentType.TEXT) {
					TextMessageItem item = new TextMessageItem(message);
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
	
	/**
	 * loadedCount reaches 0 once the oldest page is built, which also turns off pulling.
	 */
	private boolean hasMoreMessages() {
		return loadedCount > 0;
	}
	
	/**
	 * Plain setter; onCreate checks for null after calling it, since the chat manager may return
	 * no session.
	 */
	public void setConversation(ChatSession conversation) {
		this.conversation = conversation;
	}
	
	public ChatSession getConversation() {
		return this.conversation;
	}
	
	/**
	 * Restyles each view that exists for the current theme and reloads the theme's send colours
	 * and recording images; views not built yet are skipped by the null checks.
	 */
	@Override
	public void applyTheme() {
		super.applyTheme();
		
		sendEnabledColor = ThemeStyler.getTheme(Preferences.getCurrentTheme()).getColor("send_text_button_connected_color");
		sendDisabledColor = ThemeStyler.getTheme(Preferences.getCurrentTheme()).getColor("send_text_button_disconnected_color");
		
		// The adapter refresh rebinds rows, and MessageAdapter.getView recreates any row whose
		// stored theme key differs from the current theme.
		refreshAndScrollToEnd();
		
		if (bottomFlipper != null) {
			ThemeStyler.applyStyle(Preferences.getCurrentTheme(), "theme_viewflipper_bottom", bottomFlipper);
		}
		if (bottomPanel != null) {
			ThemeStyler.applyStyle(Preferences.getCurrentTheme(), "theme_bottompanel", bottomPanel);
		}
		if (conversationBottomPanel != null) {
			ThemeStyler.applyStyle(Preferences.getCurrentTheme(), "theme_bottompanel", conversationBottomPanel);
		}
		if (keyboardToggle != null) {
			ThemeStyler.applyStyle(Preferences.getCurrentTheme(), "theme_mode_text_icon", keyboardToggle);
		}
		if (groupButton != null) {
			ThemeStyler.applyStyle(Preferences.getCurrentTheme(), "theme_group_button", groupButton);
		}
		if (talkButton != null) {
			ThemeStyler.applyStyle(Preferences.getCurrentTheme(), "theme_bottompanel", talkButton.getSelf());
			ThemeStyler.applyStyle(Preferences.getCurrentTheme(), "text_hold_to_talk", talkButton.getStatusText());
			ThemeStyler.applyStyle(Preferences.getCurrentTheme(), "theme_talk_button_chargeup", talkButton.getChargeImage());
			ThemeStyler.applyStyle(Preferences.getCurrentTheme(), "theme_menu_button_background", talkButton.getLocationButton());
			ThemeStyler.applyStyle(Preferences.getCurrentTheme(), "theme_menu_button_background", talkButton.getVoiceButton());
			
			talkButton.setButtonTextViewColor(
					ThemeStyler.getTheme(Preferences.getCurrentTheme()).getColor("talk_button_connected_color"),
					ThemeStyler.getTheme(Preferences.getCurrentTheme()).getColor("talk_button_disconnected_color"));
		}
		if (emoMainLayout != null) {
			ThemeStyler.applyStyle(Preferences.getCurrentTheme(), "theme_emoticons_menu_background", emoMainLayout);
			// Whichever emoticon tab is selected gets the highlight style, the other the plain
			// one.
			if (emoMenuButton.isSelected()) {
				ThemeStyler.applyStyle(Preferences.getCurrentTheme(), "button_emo_menu_highlight", emoMenuButton);
				ThemeStyler.applyStyle(Preferences.getCurrentTheme(), "button_emo_menu", emoMenuAltButton);
			}
			else {
				ThemeStyler.applyStyle(Preferences.getCurrentTheme(), "button_emo_menu_highlight", emoMenuAltButton);
				ThemeStyler.applyStyle(Preferences.getCurrentTheme(), "button_emo_menu", emoMenuButton);
			}
		}
		if (messageList != null) {
			ThemeStyler.applyStyle(Preferences.getCurrentTheme(), "text_hint_label", messageList.getPullHintLabel());
			ThemeStyler.applyStyle(Preferences.getCurrentTheme(), "text_hint_label", messageList.getUpdateHintLabel());
		}
		if (curveMenu != null) {
			curveMenu.getBackgroundImage().setImageBitmap(ThemeStyler.getBitmap(Preferences.getCurrentTheme(), "theme_curvemenu_background"));
		}
		if (inputField != null) {
			ThemeHelper.applyStyle("theme_inputfield", inputField);
		}
		if (confirmButton != null) {
			ThemeStyler.applyStyle(Preferences.getCurrentTheme(), "button_confirm", confirmButton);
		}
		if (inputField != null) {
			ThemeStyler.applyStyle(Preferences.getCurrentTheme(), "button_negative", deleteButton);
		}
		if (typingHint != null) {
			ThemeStyler.applyStyle(Preferences.getCurrentTheme(), "text_typing_hint", typingHint);
		}
		if (sendButton != null) {
			ThemeStyler.applyStyle(Preferences.getCurrentTheme(), "button_send_text", sendButton);
		}
		// The recording and cancel images are fetched again so the overlay uses the new theme from
		// the next recording on.
		backgroundBitmap = getAllaRa().getServices().getResourceManager().getVoiceImages().getRecordingBitmap();
		cancelIconBitmap = getAllaRa().getServices().getResourceManager().getVoiceImages().getCancelBitmap();
		if (backgroundImage != null) {
			backgroundImage.setImageBitmap(getAllaRa().getServices().getResourceManager().getVoiceImages().getTooShortBitmap());
		}
		if (groupDialog != null) {
			ThemeStyler.applyStyle(Preferences.getCurrentTheme(), "theme_background", dialogBackground);
			ThemeStyler.applyStyle(Preferences.getCurrentTheme(), "button_dialog_positive", addToGroupButton);
			ThemeStyler.applyStyle(Preferences.getCurrentTheme(), "button_dialog_negative", dialogNegativeButton);
		}
		// The particle view follows the theme: it is added once when the theme has particles and
		// the group was not left, and removed otherwise.
		PluginTheme pluginTheme = ThemeStyler.getTheme(Preferences.getCurrentTheme());
		if (pluginTheme.hasParticleEffect() && !isLeaveGroup) {
			if (particleView == null) {
				Bitmap[] sprite = pluginTheme.getBubbleBitmaps();
				Bitmap[] bg = pluginTheme.getParticleBitmaps();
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
  private static final float SCALE_FACTOR = 5.0F;
  private static final int MAX_TWEET_LENGTH;
  private static final int HINT_BOTTOM_MARGIN;
  private static final int ROW_AVATAR_SIZE;
  
  private static final int DEFAULT_FLAG = 1;
  private Contact typingUser;
  private Handler chatHandler = new Handler();
  private TextView deleteText;
  private FrameLayout chatInsideLayout;
  /**
   * slideDistance is static, so it already holds SLIDE_OFFSET when these instance fields are
   * built.
   */
  private Animation slideInAnim = new TranslateAnimation(0.0F, 0.0F, slideDistance, 0.0F);
  private Animation slideOutAnim = new TranslateAnimation(0.0F, 0.0F, 0.0F, slideDistance);
  private static final int slideDistance = SLIDE_OFFSET;
  private String shareText;
  private LinearLayout emoMenuLayout;
  private EmoPagerAdapter emoPagerAdapter;
  private ArrayList emoPages;
  private boolean pendingEmoMenu = false;
  private GridView recentsGrid;
  private EditText hiddenEditText;
  /**
   * Caret range saved when the emoticon button is pressed; the emoticon listeners read the caret
   * again before inserting.
   */
  private int selectionStart;
  private int selectionEnd;
  private TextView accountLabel;
  /**
   * Talk button position on screen, taken on its first touch and passed to the particle view with
   * each touch.
   */
  private int[] screenLocation;
  private Animation fadeInAnim;
  private Animation fadeOutAnim;
  private Animation conversationInAnim;
  private Animation conversationOutAnim;
  private TutorialHintManager tutorialHints;
  
  /**
   * Grid adapter for recently used emoticons, backed by ChatActivity.recentEmoticons rather than
   * by its constructor arguments.
   */
  public class RecentEmoticonAdapter
    extends BaseAdapter
  {
    Context context;
    
    public RecentEmoticonAdapter(Context c, ChatDataSource chatDataSource)
    {
      this.context = c;
    }
    
    public int getCount()
    {
      return ChatActivity.this.recentEmoticons.getRecentCount();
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
     * Reuses the recycled ImageView when given one, so only the drawable changes per position. New
     * views get 2 px padding and stretch their image to fit.
     */
    public View getView(int position, View convertView, ViewGroup parent)
    {
      ImageView imageView = null;
      if (convertView == null)
      {
        imageView = new ImageView(this.context);
        imageView.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.WRAP_CONTENT, AbsListView.LayoutParams.WRAP_CONTENT));
        imageView.setScaleType(ImageView.ScaleType.FIT_XY);
        int padding = 2;
        imageView.setPadding(padding, padding, padding, padding);
      }
      else
      {
        imageView = (ImageView)convertView;
      }
      imageView.setImageDrawable(ChatActivity.this.recentEmoticons.getRecent(position).getDrawable());
      return imageView;
    }
  }
  
  /**
   * Builds the whole screen into bottomContainer: the inflated chat layout with the list, the
   * select and left-group panels, and, unless the group was left, the input panels, recording
   * overlays, curve menu and emoticon panel. It reads conversation, messageItems, groupDialog and
   * isLeaveGroup, so onCreate calls it after those are set.
   */
  private void initViews()
  {
    this.fadeInAnim = AnimationUtils.loadAnimation(this, android.R.anim.fade_in);
    this.fadeOutAnim = AnimationUtils.loadAnimation(this, android.R.anim.fade_out);
    this.conversationInAnim = AnimationUtils.loadAnimation(this, R.anim.push_up);
    this.conversationOutAnim = AnimationUtils.loadAnimation(this, R.anim.push_down);
    this.bottomContainer = new FrameLayout(this);
    

    this.bottomContainer.requestLayout();
    LayoutInflater inflater = LayoutInflater.from(this);
    
    LinearLayoutThatDetectsSoftKeyboard container = (LinearLayoutThatDetectsSoftKeyboard)inflater.inflate(R.layout.chat, null);
    // The layout reports keyboard show and hide to onSoftKeyboardStateChanged.
    container.setListener(this);
    
    this.statusText = ((TextView)container.findViewById(R.id.header));
    this.statusText.setText(getChatTitle());
    
    this.topFlipper = ((FixedViewFlipper)container.findViewById(R.id.viewflipper_top));
    this.bottomFlipper = ((FixedViewFlipper)container.findViewById(R.id.theme_viewflipperbottom));
    
    this.typingHint = ((TextView)container.findViewById(R.id.typing_hint));
    // A contact already typing when the screen opens is shown at once.
    this.typingUser = this.conversation.getTypingContact();
    if (this.typingUser != null)
    {
      this.typingHint.setVisibility(View.VISIBLE);
      this.typingHint.setText(getString(R.string.Misc_Someone_Is_Typing_fi, new Object[] { this.typingUser.getDisplayName() }));
    }
    this.messageList = ((PullToRefreshListView)container.findViewById(R.id.chat_list));
    // Pull-to-load is enabled only while older messages remain.
    this.messageList.setPullEnabled(hasMoreMessages());
    this.messageList.setDivider(null);
    this.messageList.setCacheColorHint(0);
    this.messageList.setClickable(false);
    this.messageList.setScrollingCacheEnabled(false);
    
    // A long press on a row enters select mode unless a row view just opened its context menu; in
    // that case the flag is cleared and the press is not consumed.
    this.messageList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener()
    {
      public boolean onItemLongClick(AdapterView parent, View view, int position, long id)
      {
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
        // Touches go to the gesture detector first; a consumed touch does not reach the list.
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
        // Pulling loads the next older page in the background.
        new LoadOlderMessagesTask().execute(new Void[0]);
      }
    });
    this.messageList.setSelector(new ColorDrawable(0));
    // The adapter reads messageItems directly, so every later change to that list needs a
    // notifyDataSetChanged through notifyAndScroll.
    this.messageAdapter = new MessageAdapter();
    this.messageList.setAdapter(this.messageAdapter);
    this.messageList.setAlwaysDrawnWithCacheEnabled(false);
    this.bottomContainer.addView(container, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
    
    this.extraPanel = ((FrameLayout)inflater.inflate(R.layout.leave_group_panel, null));
    TextView leaveGroupText = (TextView)this.extraPanel.findViewById(R.id.leave_group_text);
    leaveGroupText.setTextSize(TextSizeUtils.fitTextSize(this, 22.0F, 80, 250, leaveGroupText.getText()));
    leaveGroupText.setTextColor(-7829368);
    this.extraPanel.setLayoutParams(new FrameLayout.LayoutParams(
      FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT));
    this.conversationPanel = ((FrameLayout)inflater.inflate(R.layout.delete_msgs_panel, null));
    this.conversationPanel.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT));
    this.conversationBottomPanel = ((FrameLayout)this.conversationPanel.findViewById(R.id.theme_bottompanel));
    ThemeStyler.applyStyle(Preferences.getCurrentTheme(), "theme_bottompanel", this.conversationBottomPanel);
    this.deleteButton = ((RelativeLayout)this.conversationPanel.findViewById(R.id.btn_delete_msg));
    ThemeStyler.applyStyle(Preferences.getCurrentTheme(), "button_dialog_negative", this.deleteButton);
    // With nothing selected it shows dialog 2, the error alert. Otherwise it stops a selected
    // playing row, deletes the selection and returns to the previous mode.
    this.deleteButton.setOnClickListener(new View.OnClickListener()
    {
      public void onClick(View view)
      {
        if (ChatActivity.this.selectedMessages.size() == 0)
        {
          ChatActivity.this.showDialog(2);
        }
        else
        {
          // When the active voice item is part of the selection, its stopPlayback() call happens before
          // dispatchRemovedItems removes the rows.
          if ((ChatActivity.this.activeVoiceItem != null) && 
            (ChatActivity.this.selectedMessages.contains(ChatActivity.this.activeVoiceItem))) {
            ChatActivity.this.activeVoiceItem.stopPlayback();
          }
          ChatActivity.this.dispatchRemovedItems();
          ChatActivity.this.setPanelMode(ChatActivity.this.previousPanelMode);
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
        // The confirm button acts only in select mode (chatType 2) and returns to previousPanelMode.
        if (ChatActivity.this.chatType == PANEL_CONVERSATION) {
          ChatActivity.this.setPanelMode(ChatActivity.this.previousPanelMode);
        }
      }
    });
    // The group button exists only when the group dialog was built; its title shows the current
    // member count each time it opens.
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
      this.topFlipper.setVisibility(View.VISIBLE);
    }
    else
    {
      // Without a group dialog the top flipper moves on to its next child at once.
      this.topFlipper.showNext();
    }
    // After leaving a group only the left-group panel is built. chatType 3 then makes setPanelMode
    // ignore every mode except select mode.
    if (this.isLeaveGroup)
    {
      this.chatType = 3;
      this.bottomFlipper.addView(this.extraPanel);
    }
    else
    {
      PluginTheme theme = ThemeStyler.getTheme(Preferences.getCurrentTheme());
      if (theme.hasParticleEffect())
      {
        Bitmap[] bubbles = theme.getBubbleBitmaps();
        Bitmap[] particles = theme.getParticleBitmaps();
        this.particleView = new ParticleView(this, bubbles, particles);
        this.bottomContainer.addView(this.particleView);
      }
      this.textInputPanel = ((LinearLayout)inflater.inflate(R.layout.text_panel, null));
      this.textInputPanel.setLayoutParams(new FrameLayout.LayoutParams(
        FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT));
      this.bottomPanel = ((FrameLayout)this.textInputPanel.findViewById(R.id.theme_bottompanel));
      ThemeStyler.applyStyle(Preferences.getCurrentTheme(), "theme_bottompanel", this.bottomPanel);
      this.inputField = ((LinearLayout)this.textInputPanel.findViewById(R.id.chat_inputtextfield));
      

      this.emoticonButton = ((ImageButton)this.textInputPanel.findViewById(R.id.emoticon_button));
      // While the keyboard is up (emoMenuShown), the button only hides it and sets pendingEmoMenu;
      // onSoftKeyboardStateChanged opens the panel once the keyboard has gone.
      this.emoticonButton.setOnClickListener(new View.OnClickListener()
      {
        public void onClick(View view)
        {
          if (ChatActivity.this.emoMenuShown)
          {
            // The caret range is saved before focus moves away from the input.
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
      this.shareText = getIntent().getExtras().getString("share_via_inapp_share_option");
      
      this.messageInput = ((EmoEditText)this.textInputPanel.findViewById(R.id.text_field));
      this.messageInput.setup(this, this.messageInput);
      // A saved draft is restored with its emoticon codes shown as images; shared text, when
      // present, replaces it.
      String draft = this.conversation.getDraft();
      if (draft != null)
      {
        this.messageInput.setText(buildEmojiSpansWithStatus(getApplicationContext(), draft, getAllaRa().getServices().getResourceManager().getEmoticonStore().getEmoticonSets()));
      }
      if (this.shareText != null) {
        this.messageInput.setText(this.shareText);
      }
      this.messageInput.addTextChangedListener(new TextWatcher()
      {
        public void onTextChanged(CharSequence s, int start, int before, int count)
        {
          // The first non-empty change sends one typing notice; pendingDisconnect then stops
          // further notices until it is cleared.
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
          // Focusing a field that already holds text also sends the typing notice, once.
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
      // Sends the raw text, untrimmed, with the geotag switch as its location flag, then clears
      // the field, the draft and the typing flag.
      this.sendButton.setOnClickListener(new View.OnClickListener()
      {
        public void onClick(View view)
        {
          if ((ChatActivity.this.emoMenuLayout != null) && (ChatActivity.this.curveMenuOpen)) {
            ChatActivity.this.toggleEmoticonPanel();
          }
          String content = ChatActivity.this.messageInput.getText().toString();
          ChatActivity.this.conversation.sendTextMessage(content, null, ChatActivity.this.geotagButton.isSelected());
          ChatActivity.this.messageInput.setText("");
          ChatActivity.this.conversation.setDraft(null);
          ChatActivity.this.pendingDisconnect = false;
        }
      });
      updateSendButtonState();
      
      this.geotagButton.setOnClickListener(new View.OnClickListener()
      {
        public void onClick(View view)
        {
          if ((ChatActivity.this.emoMenuLayout != null) && (ChatActivity.this.curveMenuOpen)) {
            ChatActivity.this.toggleEmoticonPanel();
          }
          // Turning geotagging on needs the GPS or the network provider; turning it off always
          // works. Toast duration 1 is LENGTH_LONG.
          if ((!ChatActivity.this.geotagButton.isSelected()) && (!AppGlobals.isGpsProviderEnabled()) && (!AppGlobals.isNetworkProviderEnabled()))
          {
            Toast.makeText(ChatActivity.this.getAllaRa(), ChatActivity.this.getString(R.string.Misc_Enable_Location), 1).show();
          }
          else
          {
            // Both location toggles, in the talk and text panels, are set together so either mode
            // shows the same choice.
            boolean enabled = !ChatActivity.this.geotagButton.isSelected();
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
        FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT));
      this.talkButton.setOnTouchListener(new View.OnTouchListener()
      {
        public boolean onTouch(View v, MotionEvent event)
        {
          // The screen position is read once, on the first touch, and reused.
          if (ChatActivity.this.screenLocation == null)
          {
            ChatActivity.this.screenLocation = new int[2];
            v.getLocationOnScreen(ChatActivity.this.screenLocation);
          }
          if (ChatActivity.this.particleView != null) {
            ChatActivity.this.particleView.dispatchTouch(event, ChatActivity.this.screenLocation);
          }
          // ACTION_DOWN (0) starts a recording only when none is running, after the active voice
          // item gets its stopPlayback() call. ACTION_UP (1) stops only a running recording.
          if (event.getAction() == 0)
          {
            if (!ChatActivity.this.isRecording)
            {
              if (ChatActivity.this.activeVoiceItem != null) {
                ChatActivity.this.activeVoiceItem.stopPlayback();
              }
              ChatActivity.this.startVoiceRecording();
            }
          }
          else if ((event.getAction() == 1) && (ChatActivity.this.isRecording)) {
            ChatActivity.this.stopVoiceRecording();
          }
          // Returning true keeps this view receiving the rest of the gesture, including the up
          // event that stops recording.
          return true;
        }
      });
      // The talk button's location button is the voice mode's geotag switch, kept in step with
      // geotagButton.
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
      // Recording overlay: the background image, a centred hint stack (the speak prompt or
      // remaining count above the cancel hint) and a cancel caption at the top that stays hidden
      // until the finger moves over the overlay.
      this.backgroundBitmap = getAllaRa().getServices().getResourceManager().getVoiceImages().getRecordingBitmap();
      this.cancelBackgroundImage = new ImageView(this);
      this.cancelBackgroundImage.setImageBitmap(this.backgroundBitmap);
      this.cancelBackgroundImage.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT));
      
      this.cancelIconBitmap = getAllaRa().getServices().getResourceManager().getVoiceImages().getCancelBitmap();
      this.recordingHint = new LinearLayout(this);
      this.recordingHint.setOrientation(LinearLayout.VERTICAL);
      this.recordingHint.setGravity(Gravity.CENTER_HORIZONTAL);
      
      this.remainingText = new TextView(this);
      this.remainingText.setGravity(Gravity.CENTER);
      this.remainingText.setTextColor(-1);
      this.remainingText.setTextSize(26.0F);
      this.remainingText.setTypeface(null, Typeface.BOLD);
      this.remainingText.setText(R.string.SpeakNow);
      LinearLayout.LayoutParams linLp = new LinearLayout.LayoutParams(
        LinearLayout.LayoutParams.WRAP_CONTENT, 
        LinearLayout.LayoutParams.WRAP_CONTENT);
      this.recordingHint.addView(this.remainingText, linLp);
      this.cancelHintText = new TextView(this);
      this.cancelHintText.setGravity(Gravity.CENTER);
      this.cancelHintText.setTextColor(-1);
      this.cancelHintText.setTextSize(12.0F);
      this.cancelHintText.setTypeface(null, Typeface.BOLD);
      this.cancelHintText.setText(R.string.CancelHint);
      linLp = new LinearLayout.LayoutParams(
        LinearLayout.LayoutParams.WRAP_CONTENT, 
        LinearLayout.LayoutParams.WRAP_CONTENT);
      linLp.topMargin = AppGlobals.dpToPx(2.0F);
      this.recordingHint.addView(this.cancelHintText, linLp);
      
      FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
        FrameLayout.LayoutParams.WRAP_CONTENT, 
        FrameLayout.LayoutParams.WRAP_CONTENT);
      lp.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
      lp.bottomMargin = HINT_BOTTOM_MARGIN;
      
      this.cancelOverlay = new FrameLayout(this);
      this.cancelOverlay.addView(this.cancelBackgroundImage);
      this.cancelOverlay.addView(this.recordingHint, lp);
      
      this.cancelSendingText = new TextView(this);
      this.cancelSendingText.setGravity(Gravity.CENTER);
      this.cancelSendingText.setTextColor(-1);
      this.cancelSendingText.setTextSize(20.0F);
      this.cancelSendingText.setTypeface(null, Typeface.BOLD);
      this.cancelSendingText.setText(R.string.Cancel_Sending);
      // Korean text gets a smaller cancel caption.
      if (Locale.getDefault().getLanguage().equals(Locale.KOREAN.getLanguage())) {
        this.cancelSendingText.setTextSize(18.0F);
      }
      FrameLayout.LayoutParams topVts = new FrameLayout.LayoutParams(
        FrameLayout.LayoutParams.WRAP_CONTENT, 
        FrameLayout.LayoutParams.WRAP_CONTENT);
      topVts.gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
      topVts.topMargin = CONTENT_TOP_MARGIN;
      this.cancelOverlay.addView(this.cancelSendingText, topVts);
      
      lp = new FrameLayout.LayoutParams(
        FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
      lp.gravity = Gravity.CENTER;
      this.cancelOverlay.setLayoutParams(lp);
      
      // The too-short overlay is added by stopVoiceRecording when the recording is too short and
      // removed once the worker has finished.
      Bitmap backBitmap = getAllaRa().getServices().getResourceManager().getVoiceImages().getTooShortBitmap();
      this.backgroundImage = new ImageView(this);
      this.backgroundImage.setImageBitmap(backBitmap);
      this.backgroundImage.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT));
      
      this.msgTooShortText = new TextView(this);
      this.msgTooShortText.setGravity(Gravity.CENTER);
      this.msgTooShortText.setTextColor(-1);
      this.msgTooShortText.setTypeface(null, Typeface.BOLD);
      this.msgTooShortText.setText(R.string.MsgTooShort);
      this.msgTooShortText.setTextSize(TextSizeUtils.fitTextSize(
        this, 26.0F, 100, 200, this.msgTooShortText.getText()));
      
      lp = new FrameLayout.LayoutParams(
        FrameLayout.LayoutParams.WRAP_CONTENT, 
        FrameLayout.LayoutParams.WRAP_CONTENT);
      lp.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
      lp.bottomMargin = HINT_BOTTOM_MARGIN;
      this.msgTooShortOverlay = new FrameLayout(this);
      this.msgTooShortOverlay.addView(this.backgroundImage);
      this.msgTooShortOverlay.addView(this.msgTooShortText, lp);
      
      lp = new FrameLayout.LayoutParams(
        FrameLayout.LayoutParams.WRAP_CONTENT, 
        FrameLayout.LayoutParams.WRAP_CONTENT);
      lp.gravity = Gravity.CENTER;
      this.msgTooShortOverlay.setLayoutParams(lp);
      // The tweet hint box appears only for the Twitter service chat.
      if (this.isTwitter)
      {
        this.tweetHintLayout = ((FrameLayout)container.findViewById(R.id.tweet_hint_layout));
        this.accountLabel = ((TextView)this.tweetHintLayout.findViewById(R.id.tweet_message_hint));
        TextView txtTweetHintLabel = (TextView)this.tweetHintLayout.findViewById(R.id.tweet_message_hint_bottom);
        this.tweetHintLayout.setVisibility(View.VISIBLE);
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
            // With a stored screen name the tweet editor opens with the keyboard; otherwise the
            // plugin activity starts with request code 10 to sign in.
            if (ChatActivity.this.isTwitter)
            {
              if (Preferences.getTwitterScreenName() != null)
              {
                ChatActivity.this.setTweetBoxVisible(true);
                ChatActivity.this.showKeyboard(ChatActivity.this.hiddenEditText);
              }
              else
              {
                Intent intent = new Intent();
                intent.putExtra("token", ChatActivity.this.getAllaRa().getCurrentAccount().getToken());
                intent.putExtra("STREAM", "agentAct");
                intent.putExtra("TBID", Integer.toString(ChatActivity.this.chatId));
                intent.setClass(ChatActivity.this, ChatActivity.this.plugin.getInfo().getActivityClass());
                ChatActivity.this.startActivityForResult(intent, 10);
              }
            }
          }
        });
        setupTweetBox();
      }
      // The tutorial shows at most once: only in chat id 1, only while pending, and the pending
      // flag is cleared right after the first hint shows.
      if ((this.chatId == 1) && (Preferences.isTutorialPending()))
      {
        this.tutorialHints = new TutorialHintManager(this.bottomContainer, this, DEFAULT_FLAG);
        lp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        lp.gravity = Gravity.BOTTOM | Gravity.LEFT;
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
        lp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        lp.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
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
      // The curve menu starts on item 0 in voice mode and item 1 otherwise. Item 1 switches to
      // text, item 0 to voice (withdrawing a pending typing notice), and item 2 opens the image
      // source dialog.
      this.curveMenu = new CurveMenu(this, this.chatType == 0 ? 0 : DEFAULT_FLAG, new CurveMenu.MenuListener()
      {
        public void onItemSelected(int id)
        {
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
        
        // On dismissal the menu is shown again and an open emoticon panel closes.
        public void onMenuDismissed()
        {
          ChatActivity.this.curveMenu.show(ChatActivity.this.tutorialHints, ChatActivity.this.chatId);
          if ((ChatActivity.this.emoMenuLayout != null) && (ChatActivity.this.curveMenuOpen)) {
            ChatActivity.this.toggleEmoticonPanel();
          }
        }
      });
      // Only the panel of the starting mode goes into the flipper; setPanelMode swaps panels
      // later.
      if (this.chatType == 0)
      {
        this.bottomFlipper.addView(this.talkButton);
      }
      else
      {
        this.bottomFlipper.addView(this.textInputPanel);
        // When the intent named a mode, the input gets focus from a posted runnable, after the
        // current layout pass.
        if (getIntent().getIntExtra("DEFAUTL_MODE", -1) != -1) {
          this.chatHandler.post(new Runnable()
          {
            public void run()
            {
              ChatActivity.this.messageInput.requestFocus();
            }
          });
        }
      }
      this.bottomContainer.addView(this.curveMenu, 
        new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
      
      this.chatInsideLayout = ((FrameLayout)container.findViewById(R.id.chat_inside_layout));
      
      // Both slide animations take 180 ms, run once and report to the panel listener, so
      // visibility follows them.
      this.slideInAnim.setDuration(180L);
      this.slideInAnim.setRepeatMode(0);
      this.slideInAnim.setRepeatCount(0);
      this.slideInAnim.setAnimationListener(this.slidePanelAnimationListener);
      this.slideInAnim.setInterpolator(AnimationUtils.loadInterpolator(this, android.R.anim.accelerate_interpolator));
      this.slideOutAnim.setDuration(180L);
      this.slideOutAnim.setRepeatMode(0);
      this.slideOutAnim.setRepeatCount(0);
      this.slideOutAnim.setAnimationListener(this.slidePanelAnimationListener);
      this.slideOutAnim.setInterpolator(AnimationUtils.loadInterpolator(this, android.R.anim.accelerate_interpolator));
      
      this.emoMenuLayout = ((LinearLayout)LayoutInflater.from(this).inflate(R.layout.emo_menu, null));
      this.slidePanel = this.emoMenuLayout;
      this.emoMainLayout = ((LinearLayout)this.emoMenuLayout.findViewById(R.id.emo_menu_main_layout));
      
      // The panel consumes all touches so they do not fall through to the list below.
      this.emoMenuLayout.setOnTouchListener(new View.OnTouchListener()
      {
        public boolean onTouch(View v, MotionEvent event)
        {
          return true;
        }
      });
      this.emoPager = ((ViewPager)this.emoMenuLayout.findViewById(R.id.emo_menu_pager));
      
      // This is the "emoticonsrecent" set. RecentEmoticonAdapter.getCount reads it, so it must be assigned
      // before the recents grid gets its adapter.
      this.recentEmoticons = ((ChatDataSet)getAllaRa().getServices().getResourceManager().getEmoticonStore().getEmoticonSetMap().get("emoticonsrecent"));
      this.emoticonsMap = getAllaRa().getServices().getResourceManager().getEmoticonStore().getEmoticonSets();
      // Pager pages follow the map's iteration order, which for a LinkedHashMap is insertion
      // order.
      this.emoPages = collectEmojiSets(this.emoticonsMap);
      
      this.emoPagerAdapter = new EmoPagerAdapter(
        getSupportFragmentManager(), this.emoPages, new EmoMenuFragment.OnEmoSelectedListener()
        {
          public void onItemSelected(int idx, String type, int legacyIdx, Emoticon item)
          {
            // Every emoticon picked from the pager is recorded as recent first.
            ChatActivity.this.recentEmoticons.addRecent(item);
            Spannable orig = ChatActivity.this.messageInput.getText();
            final String emoStr = ((ChatDataSource)ChatActivity.this.emoticonsMap.get(type)).getEmoticon(idx).getCode();
            Spannable sp = ChatActivity.buildEmojiSpansWithStatus(ChatActivity.this.getApplicationContext(), emoStr, ChatActivity.this.emoticonsMap);
            ChatActivity.this.selectionStart = ChatActivity.this.messageInput.getSelectionStart();
            ChatActivity.this.selectionEnd = ChatActivity.this.messageInput.getSelectionEnd();
            if (ChatActivity.this.selectionStart > ChatActivity.this.selectionEnd)
            {
              int temp = ChatActivity.this.selectionStart;
              ChatActivity.this.selectionStart = ChatActivity.this.selectionEnd;
              ChatActivity.this.selectionEnd = temp;
            }
            // An empty selection at the start or the end appends the image span and moves the
            // caret to the end; a caret at 0 therefore also appends at the end.
            if ((ChatActivity.this.selectionStart == ChatActivity.this.selectionEnd) && ((ChatActivity.this.selectionStart == 0) || (ChatActivity.this.selectionStart == ChatActivity.this.messageInput.getText().length())))
            {
              ChatActivity.this.messageInput.append(sp);
              ChatActivity.this.messageInput.setSelection(ChatActivity.this.messageInput.getText().length());
            }
            else
            {
              // Otherwise the selection is replaced. Example: "abcd" with selection 1 to 3 becomes
              // "a", the emoticon and "d", and the caret goes to 1 plus the code length.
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
      this.recentsAdapter = new RecentEmoticonAdapter(this, (ChatDataSource)getAllaRa().getServices().getResourceManager().getEmoticonStore().getEmoticonSetMap().get("emoticonsrecent"));
      this.recentsGrid.setAdapter(this.recentsAdapter);
      // Inserts the same way as the pager listener, but does not add the emoticon to recents
      // again.
      this.recentsGrid.setOnItemClickListener(new AdapterView.OnItemClickListener()
      {
        public void onItemClick(AdapterView parent, View view, int position, long id)
        {
          Spannable orig = ChatActivity.this.messageInput.getText();
          final String emoStr = ChatActivity.this.recentEmoticons.getRecent(position).getCode();
          Spannable sp = ChatActivity.buildEmojiSpansWithStatus(ChatActivity.this.getApplicationContext(), emoStr, ChatActivity.this.emoticonsMap);
          ChatActivity.this.selectionStart = ChatActivity.this.messageInput.getSelectionStart();
          ChatActivity.this.selectionEnd = ChatActivity.this.messageInput.getSelectionEnd();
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
          // pager is GONE, while the indicator is INVISIBLE and keeps its space.
          ChatActivity.this.recentsAdapter.notifyDataSetChanged();
          ChatActivity.this.emoPager.setVisibility(View.GONE);
          indicator.setVisibility(View.INVISIBLE);
          ChatActivity.this.recentsGrid.setVisibility(View.VISIBLE);
          ChatActivity.this.emoMenuButton.setSelected(true);
          ChatActivity.this.emoMenuAltButton.setSelected(false);
          ThemeStyler.applyStyle(Preferences.getCurrentTheme(), "button_emo_menu_highlight", ChatActivity.this.emoMenuButton);
          ThemeStyler.applyStyle(Preferences.getCurrentTheme(), "button_emo_menu", ChatActivity.this.emoMenuAltButton);
        }
      });
      this.emoMenuAltButton = ((Button)this.emoMenuLayout.findViewById(R.id.emo_emoticons_tab));
      // The emoticons tab shows the pager and its indicator again and hides the recents grid.
      this.emoMenuAltButton.setOnClickListener(new View.OnClickListener()
      {
        public void onClick(View view)
        {
          ChatActivity.this.emoPager.setVisibility(View.VISIBLE);
          indicator.setVisibility(View.VISIBLE);
          ChatActivity.this.recentsGrid.setVisibility(View.GONE);
          ChatActivity.this.emoMenuButton.setSelected(false);
          ChatActivity.this.emoMenuAltButton.setSelected(true);
          ThemeStyler.applyStyle(Preferences.getCurrentTheme(), "button_emo_menu_highlight", ChatActivity.this.emoMenuAltButton);
          ThemeStyler.applyStyle(Preferences.getCurrentTheme(), "button_emo_menu", ChatActivity.this.emoMenuButton);
        }
      });
      // The emoticons tab starts selected.
      this.emoMenuButton.setSelected(false);
      this.emoMenuAltButton.setSelected(true);
      FrameLayout.LayoutParams emoMenuLayoutLp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
      emoMenuLayoutLp.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
      // The panel sits at the bottom of the chat area and starts hidden.
      this.chatInsideLayout.addView(this.emoMenuLayout, emoMenuLayoutLp);
      this.emoMenuLayout.setVisibility(View.GONE);
    }
    // bottomContainer becomes the content view only after every child is in place.
    setContentView(this.bottomContainer);
  }
	private static final int MODE_PHOTO;
	private String accountName;
	private GroupListAdapter groupAdapter;
	private boolean tweetPanelShown;
	private Animation zoomEnterAnim;
	private Animation zoomExitAnim;

	// Tweet box
	private int tweetSelectionEnd;
	private String tweetDefaultText;
	/**
	 * Reset to false at each recording start; onRecordingCanceled sets it.
	 */
	private boolean isRecordingCanceled = false;

	/**
	 * Loads an older page like LoadOlderMessagesTask and keeps the reading position by prepending
	 * the rows and selecting the first old row.
	 */
	class LoadMoreMessagesTask extends AsyncTask<Void, Void, ArrayList> {

		public LoadMoreMessagesTask() {
		}

		@Override
		protected void onPreExecute() {
		}

		@Override
		protected ArrayList doInBackground(Void... params) {
			try {
				// The half-second pause runs off the UI thread, before the page is built.
				Thread.sleep(500L);
			} catch (InterruptedException e) {
			}
			return buildMessageItems();
		}

		@Override
		protected void onPostExecute(ArrayList result) {
			if (result != null) {
				messageItems.addAll(0, result);
			}
			messageAdapter.notifyDataSetChanged();
			messageList.setPullEnabled(hasMoreMessages());
			if (result != null) {
				// Selecting result.size() keeps the previously first row in view; after prepending
				// 21 rows, index 21 is that row.
				messageList.setSelection(result.size());
			}
		}
	}

	// Emoticon codes look like [#e<set>:<index>:<name>#]
	public static Spannable buildEmojiSpans(Context context, String content,
			int width, int height, LinkedHashMap map) {
		// Each code has the form [#e<set>:<index>:<name>#]. For "[#esmile:3:grin#]" the index is
		// "3" and the set key is "smile". A known set with no emoticon at that index gets no span,
		// so the raw code stays visible. An unknown set gets the e_unknown image.
		SpannableStringBuilder builder = new SpannableStringBuilder(content);
		Matcher matcher = Pattern.compile("\\[#e\\w+:[0-9]+:\\w+#\\]").matcher(
				content);
		while (matcher.find()) {
			String matched = matcher.group(0);
			Matcher partMatcher = Pattern.compile(":[0-9]+:").matcher(matched);
			partMatcher.find();
			String emoticonIndex = partMatcher.group(0).replace(":", "");
			partMatcher = Pattern.compile("#e\\w+:").matcher(matched);
			partMatcher.find();
			String setKey = partMatcher.group(0).replace("#e", "").replace(":",
					"");
			if (map.get(setKey) != null) {
				// An index with too many digits for an int is treated as a missing emoticon.
				if (isIndexValid(emoticonIndex) && ((ChatDataSource) map.get(setKey)).getEmoticon(Integer.valueOf(
						emoticonIndex).intValue()) != null) {
					Drawable drawable = ((ChatDataSource) map.get(setKey))
							.getEmoticon(Integer.valueOf(emoticonIndex).intValue()).getDrawable();
					// Bounds use the caller's width and height in pixels, so the same code can fit
					// different text sizes.
					drawable.setBounds(0, 0, width, height);
					ImageSpan imgSpan = new ImageSpan(drawable);
					builder.setSpan(imgSpan, matcher.start(), matcher.end(),
							Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
				}
			} else {
				builder.setSpan(new ImageSpan(context,
						R.drawable.e_unknown), matcher.start(), matcher.end(),
						Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			}
		}
		return builder;
	}

	/**
	 * Replaces each emoticon code with its bracketed name, so "[#esmile:3:grin#]" becomes
	 * "[grin]". The pattern \w+# skips "esmile" and "3", which are followed by ':', and first
	 * matches "grin#".
	 */
	public static String stripEmojiCodes(String content) {
		StringBuilder builder = new StringBuilder(content);
		Pattern pattern = Pattern.compile("\\[#e\\w+:[0-9]+:\\w+#\\]");
		Matcher matcher = pattern.matcher(builder);
		Matcher nameMatcher;
		while (matcher.find()) {
			String matched = matcher.group(0);
			nameMatcher = Pattern.compile("\\w+#").matcher(matched);
			nameMatcher.find();
			String bracketedName = "[" + nameMatcher.group(0).replace("#", "") + "]";
			builder = builder.replace(matcher.start(), matcher.end(), bracketedName);
			// The matcher is rebuilt after each replace since the builder changed length. The
			// inserted "[grin]" cannot match the pattern, so the loop ends.
			matcher = pattern.matcher(builder);
		}
		return builder.toString();
	}

	/**
	 * Like buildEmojiSpans but with a fixed 25 dp size, and every code gets a span: installed
	 * emoticons get their image with the source string "installed", unknown sets or missing
	 * indexes get e_unknown with "uninstall".
	 */
	public static Spannable buildEmojiSpansWithStatus(Context context,
			String content, LinkedHashMap map) {
		SpannableStringBuilder builder = new SpannableStringBuilder(content);
		Pattern pattern = Pattern.compile("\\[#e\\w+:[0-9]+:\\w+#\\]");
		Matcher matcher = pattern.matcher(builder);
		Matcher partMatcher = null;
		while (matcher.find()) {
			String matched = matcher.group(0);
			partMatcher = Pattern.compile(":[0-9]+:").matcher(matched);
			partMatcher.find();
			String emoticonIndex = partMatcher.group(0).replace(":", "");
			partMatcher = Pattern.compile("#e\\w+:").matcher(matched);
			partMatcher.find();
			String setKey = partMatcher.group(0).replace("#e", "").replace(":",
					"");
			if (map.get(setKey) != null) {
				if (isIndexValid(emoticonIndex) && ((ChatDataSource) map.get(setKey)).getEmoticon(Integer.valueOf(
						emoticonIndex).intValue()) != null) {
					Drawable drawable = ((ChatDataSource) map.get(setKey))
							.getEmoticon(Integer.valueOf(emoticonIndex).intValue()).getDrawable();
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
							matcher.start(), matcher.end(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
				}
			} else {
				Drawable drawable = context.getResources().getDrawable(
						R.drawable.e_unknown);
				drawable
						.setBounds(0, 0, AppGlobals.dpToPx(25.0F), AppGlobals
								.dpToPx(25.0F));
				builder.setSpan(new ImageSpan(drawable, "uninstall"), matcher
						.start(), matcher.end(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			}
		}
		return builder;
	}

	/**
	 * The regex already allows only digits, so parsing fails only on overflow; for example
	 * "9999999999" is above Integer.MAX_VALUE.
	 */
	private static boolean isIndexValid(String index) {
		try {
			Integer.parseInt(index);
			return true;
		} catch (NumberFormatException e) {
			return false;
		}
	}

	/**
	 * Turns the map's values into a list in iteration order, one pager source per emoticon set.
	 */
	private ArrayList collectEmojiSets(LinkedHashMap map) {
		ArrayList emojis = new ArrayList();
		for (Object key : map.keySet()) {
			ChatDataSource e = (ChatDataSource) map.get(key);
			emojis.add(e);
		}
		return emojis;
	}

	/**
	 * A translucent full-width dialog with two choices: take photo starts the camera with request
	 * 1 and an output uri, and choose existing starts the picker with request 2.
	 */
	private void showImageSourceDialog() {
		final Dialog dialog = new Dialog(this, android.R.style.Theme_Translucent_NoTitleBar);
		dialog.setContentView(R.layout.send_image_dialog);
		dialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
		LinearLayout rootLayout = (LinearLayout) dialog
				.findViewById(R.id.send_image_dialog_root_layout);
		Button takePhoto = (Button) dialog.findViewById(R.id.take_photo);
		takePhoto.setOnClickListener(new OnClickListener() {

			public void onClick(View v) {
				dialog.dismiss();
				Intent intent = new Intent(
						"android.media.action.IMAGE_CAPTURE");
				File file = createCameraFile(true);
				// The camera writes into the file behind this uri; onActivityResult finds it again
				// through createCameraFile(false).
				intent.putExtra("output", FileUtils.shareableUri(ChatActivity.this, file));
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
		themeManager.applyThemeToView(Preferences.getCurrentTheme(), "theme_dialog_background",
				rootLayout);
		themeManager.applyThemeToView(Preferences.getCurrentTheme(), "button_dialog_positive",
				takePhoto);
		themeManager.applyThemeToView(Preferences.getCurrentTheme(), "button_dialog_positive",
				chooseExisting);
		dialog.show();
	}

	/**
	 * Inflates the tweet editor, fills it with the stored screen name or the default text, and
	 * wires reset, confirm and cancel.
	 */
	private void setupTweetBox() {
		zoomEnterAnim = AnimationUtils
				.loadAnimation(this, R.anim.zoom_enter);
		zoomEnterAnim.setRepeatMode(0);
		zoomEnterAnim.setAnimationListener(tweetBoxAnimationListener);
		zoomExitAnim = AnimationUtils.loadAnimation(this, R.anim.zoom_exit);
		zoomExitAnim.setAnimationListener(tweetBoxAnimationListener);
		zoomExitAnim.setRepeatMode(0);
		if (isTwitter) {
			tweetBox = (RelativeLayout) LayoutInflater.from(this).inflate(
					R.layout.tweet_box, null);
			accountName = Preferences.getTwitterScreenName();
			tweetDefaultText = getString(R.string.Type_Your_Tweet_Default);
			tweetSelectionEnd = 29;
		}
		// tweetBox is inflated only when isTwitter is true, so otherwise it must already be set.
		tweetBox.setVisibility(View.GONE);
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
				// The counter counts down from 115; for example, "hello" leaves 110.
				remainCount.setText(String.valueOf(115
						- hiddenEditText.getText().toString().length()));
			}
		});

		InputFilter[] FilterArray = new InputFilter[1];
		// The length filter caps typed text at 115 characters.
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
								// Only a changed text is saved, and only while a Twitter token is
								// stored.
								if (!accountName.equals(newAccountName)) {
									saveTwitterSession(currentAccount.getToken(),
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
		// The box is added at the top of the screen, above the chat layout.
		bottomContainer.addView(tweetBox, ll);
	}

	private void setTweetBoxVisible(boolean show) {
		tweetPanelShown = show;
		// The box is set up and animated only on a real change. Hiding here
		// only starts zoomExitAnim and does not change visibility.
		if (show && tweetBox.getVisibility() != View.VISIBLE) {
			hiddenEditText.setText(accountName);
			hiddenEditText.requestFocus();
			// The default text is selected so typing replaces it; a stored name gets the caret at
			// its end.
			if (accountName.equals(tweetDefaultText)) {
				hiddenEditText.setSelection(0, tweetSelectionEnd);
			} else {
				hiddenEditText.setSelection(accountName.length());
			}
			tweetBox.setVisibility(View.VISIBLE);
			tweetBox.startAnimation(zoomEnterAnim);
		} else if (!show && tweetBox.getVisibility() == View.VISIBLE) {
			tweetBox.startAnimation(zoomExitAnim);
		}

	}

	/**
	 * Returns the temp_image.jpg path in DCIM/Camera on external storage, or in app-private
	 * storage otherwise. Each capture reuses the same name, so a new photo overwrites the last
	 * one.
	 */
	private File createCameraFile(boolean forIntent) {
		File file = null;
		try {
			if (StorageUtils.isExternalStorageAvailable()) {
				File cameraFolder = new File(StorageUtils.getExternalRoot()
						+ "/DCIM/Camera");
				// mkdirs creates any missing parent folders.
				cameraFolder.mkdirs();
				file = new File(cameraFolder, "temp_image.jpg");
			} else {
				if (forIntent) {
					FileOutputStream fos;
					// The private file is deleted and recreated empty. The camera app writes into it
					// through the uri that FileUtils.shareableUri gives.
					getFileStreamPath("temp_image.jpg").delete();
					fos = openFileOutput("temp_image.jpg", MODE_PRIVATE);
					fos.close();
				}
				file = getFileStreamPath("temp_image.jpg");
			}

		} catch (IOException e) {
			e.printStackTrace();
			file = getFileStreamPath("temp_image.jpg");
		}
		// If creating the private file throws, its path is still returned.
		return file;
	}

	/**
	 * Adds the count only when at least one row is selected; for example, 3 selected rows give the
	 * label followed by " (3)".
	 */
	private void updateMembersTitle() {
		int count = selectedMessages.size();
		String title = getString(R.string.Conversation_08);
		if (count > 0) {
			title += " (" + count + ")";
		}
		deleteText.setText(title);
	}

	/**
	 * The header view and the base class's header text both get the chat title.
	 */
	private void updateStatusText() {
		statusText.setText(getChatTitle());
		setHeaderText(statusText.getText().toString());
	}

	private void showGroupDialog() {
		groupDialog = new Dialog(this);
		groupDialog.setContentView(R.layout.group_dialog);
		// The dialog is only built here, not shown.
		groupDialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT,
				WindowManager.LayoutParams.MATCH_PARENT);
		dialogBackground = (LinearLayout) groupDialog
				.findViewById(R.id.theme_background);
		addToGroupButton = (Button) groupDialog
				.findViewById(R.id.addfdto_group_button);
		dialogNegativeButton = (Button) groupDialog
				.findViewById(R.id.leave_chat_button);
		// Members still in the chat get the add and leave actions; after leaving, the whole button
		// row is gone.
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
				// INVISIBLE keeps the button's space in one-to-one chats.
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
		// The adapter reads groupMembers on each call, so updateGroupTitle only needs to notify
		// it.
		groupList.setAdapter(groupAdapter);
	}

	/**
	 * Switches the bottom panel, restyles the list for the mode and keeps the list's scroll
	 * position. A request for the current mode does nothing, and while in mode 3 only mode 2 is
	 * accepted.
	 */
	private void setPanelMode(int mode) {
		if (chatType == mode || (chatType == PANEL_VOICE && mode != PANEL_CONVERSATION)) {
			return;
		}
		
		// Example: if row 12 is first visible and its top is 8 px above the list, 12 and -8 are
		// saved and restored after the list rebinds.
		int topItemIndex = messageList.getFirstVisiblePosition();
		int topItemOffset = (messageList.getChildAt(0) == null) ? 0
				: messageList.getChildAt(0).getTop();
		// previousPanelMode keeps the previous mode, so each case can choose its animations and decide
		// whether to undo the conversation header and selection.
		previousPanelMode = chatType;
		chatType = mode;
		boolean enableCircleMenu = true;
		// The flipper holds only the new panel after this; showNext then animates it in.
		bottomFlipper.removeAllViews();
		switch (chatType) {

		case CHAT_MODE_NONE:
			messageInput.clearFocus();
			messageList.setDivider(null);
			// Leaving select mode flips the header back, drops the selection and uses push
			// animations; other changes fade.
			if (previousPanelMode == PANEL_CONVERSATION) {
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
			if (previousPanelMode == PANEL_CONVERSATION) {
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
					themeManager.applyThemeToView(Preferences.getCurrentTheme(),
							"theme_mode_text_icon", emoticonButton);
				}
			} else {
				bottomFlipper.setInAnimation(fadeInAnim);
				bottomFlipper.setOutAnimation(fadeOutAnim);
				bottomFlipper.addView(textInputPanel);
				messageInput.requestFocus();
				if (!emoMenuShown) {
					// The keyboard opens after 300 ms, and only when it is not shown already.
					showKeyboardDelayed(messageInput, 300L);
				}
			}
			break;

		case PANEL_CONVERSATION:
			updateMembersTitle();
			// Select mode draws 1 px grey dividers between rows.
			messageList.setDivider(new ColorDrawable(Color.parseColor("#BBBBBB")));
			messageList.setDividerHeight(1);
			if (groupDialog == null)
				topFlipper.setVisibility(View.VISIBLE);
			else
				topFlipper.showNext();
			bottomFlipper.setInAnimation(conversationInAnim);
			bottomFlipper.setOutAnimation(conversationOutAnim);
			bottomFlipper.addView(conversationPanel);
			if (curveMenuOpen) {
				toggleEmoticonPanel();
			}
			// The curve menu is off in select mode, in mode 3 and for unknown modes.
			enableCircleMenu = false;
			break;

		case PANEL_VOICE:
			messageList.setDivider(null);
			if (previousPanelMode == PANEL_CONVERSATION) {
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

		// While the keyboard is up, the curve menu keeps the state onSoftKeyboardStateChanged gave
		// it.
		if ((curveMenu != null) && (!emoMenuShown)) {
			curveMenu.setEnabled(enableCircleMenu);
		}
		bottomFlipper.showNext();
		// Rows rebind for the new mode; for example, select buttons appear in mode 2.
		notifyAndScroll(false);
		if (topItemIndex >= 0) {
			messageList.setSelectionFromTop(topItemIndex, topItemOffset);
		}
	}

	/**
	 * True for a group that no longer lists the own user id; always false for one-to-one chats.
	 */
	private boolean hasLeftGroup() {
		return conversation.isGroup()
				&& (((ChatGroup) conversation.getTarget())
						.getMember(ownUserId) == null);
	}

	/**
	 * Contacts show their name. Groups show their name, or the group label when the name is the
	 * stored default marker, followed by the member count, such as "Team(4)".
	 */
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

	/**
	 * Resets the overlay to its send look, shows it above everything and starts recording on the
	 * worker thread.
	 */
	private void startVoiceRecording() {
		keyguardLock.disableKeyguard();
		cancelBackgroundImage.setImageBitmap(backgroundBitmap);
		remainingText.setText(R.string.SpeakNow);
		cancelHintText.setVisibility(View.VISIBLE);
		recordingHint.setVisibility(View.VISIBLE);
		cancelSendingText.setVisibility(View.GONE);
		compactMode = false;
		isSpeechFinished = false;
		// Removing first keeps the overlay from being added twice, which Android refuses for a
		// view that already has a parent.
		bottomContainer.removeView(cancelOverlay);
		bottomContainer.addView(cancelOverlay);
		isRecording = true;
		isRecordingCanceled = false;
		// The charge animation toggles on here and toggles back after the stop completes on the
		// worker.
		talkButton.toggleChargeAnimation();

		backgroundExecutor.submit(new Runnable() {
			public void run() {
				// Arguments: the geotag switch, true, whether particles are shown, and null.
				conversation.startRecording(keyboardToggle.isSelected(), true,
						particleView != null, null);
			}
		});
	}

	/**
	 * Ends the recording. The talk button stays disabled until the worker has finished or
	 * cancelled, and a too-short recording keeps its overlay up until then.
	 */
	private void stopVoiceRecording() {
		keyguardLock.reenableKeyguard();
		isRecording = false;
		talkButton.setEnabled(false);
		final boolean enoughLength = conversation.isRecordingLongEnough();
		// compactMode is copied now, since the touch state may change before the worker runs.
		final boolean compact = compactMode;
		bottomContainer.removeView(cancelOverlay);
		bottomContainer.removeView(msgTooShortOverlay);
		if (!enoughLength) {
			Logger.debug("message too short");
			bottomContainer.addView(msgTooShortOverlay);
		}
		backgroundExecutor.submit(new Runnable() {
			public void run() {
				// A release over the overlay cancels; any other release sends.
				if (compact) {
					conversation.cancelRecording();
				} else {
					conversation.finishRecording();
				}

				// The UI part goes back to the main thread once the recording is handled.
				chatHandler.post(new Runnable() {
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
	 * Auto-play entry point for arriving voice messages; it starts only when nothing plays and
	 * nothing records.
	 */
	private synchronized void playIfIdle(MessageItem item) {
		if ((activeVoiceItem == null) && (!isRecording)) {
			item.startPlayback(true);
			return;
		} else {
			return;
		}
	}

	
	/**
	 * Same as notifyAndScroll(true): rebind, then scroll to the end.
	 */
	private void refreshAndScrollToEnd() {
		notifyAndScroll(true);
	}
    /**
     * Shares id 1 with DIALOG_ALERT_GENERIC, so showDialog(DIALOG_OFFLINE) shows that generic
     * alert.
     */
    private static final int DIALOG_OFFLINE = 1;
    private static final float SWIPE_THRESHOLD = 5f;
    private static final int ICON_MARGIN;
    /**
     * Posts the delayed scroll-to-end runnables.
     */
    private Handler playbackHandler = new Handler();
    private TextView titleView;
    /**
     * Text of the bubble whose menu is open, used by the copy item.
     */
    private String copyText;

    /**
     * Row for a voice message, type 1. It owns its AudioPlayer while playing and drives the avatar
     * flip through needsRedraw.
     */
    class MessageItem extends ChatItem
    {
        private ChatConversation message;
        private boolean isStreamable;
        private boolean needsRedraw;
        private boolean isPlaying;
        private boolean autoResume;
        private AudioPlayer player;
        private AudioPlayer.StreamType playbackType;
        private MessageView msgView;
        
        public MessageItem(ChatConversation message)
        {
            super(1);
            this.message = message;
            // Incoming messages are ChatMessage instances; only they can be marked read and
            // chained by auto-play.
            isStreamable = message instanceof ChatMessage;
        }
        
        /**
         * A new player is made for each playback. Its completion handler stops this item and, for
         * auto-resumed playback, starts the next unread incoming voice row if nothing else plays
         * or records.
         */
        private void preparePlayer(String path)
        {
            Logger.info("Audio path : " + path);
            player = new AudioPlayer(getApplicationContext(), path, AudioConfig.DEFAULT, AudioPlayer.Source.STREAMING, new AudioPlayer.OnCompletionListener()
                    {

                        @Override
                        public void onCompletion()
                        {
                            if(isPlaying == true)
                            {
                                stopPlayback();
                                if(autoResume == true)
                                {
                                    MessageItem nextItem = findNextVoiceItem(MessageItem.this);
                                    if(nextItem != null && activeVoiceItem == null && isRecording == false)
                                    {
                                        nextItem.startPlayback(true);
                                    }
                                }
                            }
                        }
                    });
        }

        private boolean playFromStart()
        {
            return startPlayback(true); 
        }
        
        /**
         * Starts only if idle and the local file exists; a missing file shows a not-found toast
         * and returns false. A player that fails to start also returns false, without a toast.
         */
        private synchronized boolean startPlayback(boolean autoResumed)
        {
            if(isPlaying == false)
            {
                String voiceUrl = AudioUrlResolver.resolve(currentAccount, message);

                if(FileUtils.exists(new File(voiceUrl)) == true)
                {
                    preparePlayer(voiceUrl);
                    // The stream follows the proximity state at start; the proximity listener
                    // switches it while playing.
                    playbackType = isNearEar ? AudioPlayer.StreamType.VOICE_CALL : AudioPlayer.StreamType.MUSIC;
                    if(player.start(playbackType) == true)
                    {
                        isPlaying = true;
                        activeVoiceItem = MessageItem.this;
                        autoResume = autoResumed;
                        if(isStreamable == true)
                        {
                            ChatMessage streamableMsg = (ChatMessage) message;
                            if(streamableMsg.isRead() == false)
                                streamableMsg.markRead();
                        }
                        // needsRedraw makes the next bind flip the avatar to its playing side.
                        needsRedraw = true;
                        notifyAndScroll(false); // REDRAW

                        return true;
                    }
                }
                else
                {
                    Toast.makeText(getAllaRa(), R.string.Alert_Voice_Not_Found, Toast.LENGTH_SHORT).show();
                }
            }
            return false;
        }
        
        /**
         * Clears activeVoiceItem and releases the player. The row flips back only if it is on
         * screen now; otherwise needsRedraw is cleared so a later bind does not flip.
         */
        private synchronized void stopPlayback()
        {
            if(isPlaying == true)
            {
                isPlaying = false;
                activeVoiceItem = null;
                player.stop();
                player = null;
                int first = messageList.getFirstVisiblePosition();
                int last = messageList.getLastVisiblePosition();
                int index = messageItems.indexOf(MessageItem.this);
                if(index >= first && index <= last)
                {
                    needsRedraw = true;                   
                    notifyAndScroll(false); // REDRAW
                }
                else
                {
                    needsRedraw = false;
                }
            }
        }
        
        /**
         * Switches the stream by stopping and starting the player, only while playing and only on
         * a real change.
         */
        private synchronized void setPlaybackType(AudioPlayer.StreamType type)
        {
            if(isPlaying == true && type != playbackType)
            {
                player.stop();
                playbackType = type;
                player.start(type);
            }
        }
        
    }

    /**
     * Rebinds all rows; with showLastItem it also scrolls to the end 300 ms later, after the list
     * has laid out the new rows.
     */
    private void notifyAndScroll(boolean showLastItem)
    {
        messageAdapter.notifyDataSetChanged();

        if(showLastItem == true)
        {
            playbackHandler.postDelayed(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            messageList.setSelection(messageItems.size());
                        }

                    }, 300);
        }
    }

    /**
     * Scans the rows after item for the first incoming voice row that is NORMAL and unread;
     * returns null when item is not in the list or none follows.
     */
    private MessageItem findNextVoiceItem(MessageItem item)
    {
        int index = messageItems.indexOf(item);
        if(index != -1)
        {
            for(int i = index + 1; i < messageItems.size(); i++)
            {
                ChatItem next = (ChatItem) messageItems.get(i);
                if(next.getType() == 1)
                {
                    MessageItem nextItem = (MessageItem) next;
                    // isStreamable is checked first, so the ChatMessage cast is reached only for
                    // incoming rows.
                    if(nextItem.isStreamable == true && nextItem.message.getStatus() == ChatConversation.MessageType.NORMAL && ((ChatMessage) nextItem.message).isRead() == false)
                    {
                        return nextItem;
                    }
                }
            }
        }
        return null;
    }
    
    
    /**
     * Background page load started by pulling the list.
     */
    class LoadOlderMessagesTask extends AsyncTask<Void, Void, ArrayList>
    {

        public LoadOlderMessagesTask()
        {
        }

        @Override
        protected void onPreExecute()
        {

        }

        @Override
        protected ArrayList doInBackground(Void... params)
        {
            try
            {
                Thread.sleep(500);
            }
            catch(InterruptedException e)
            {
            }

            return buildMessageItems();
        }

        @Override
        protected void onPostExecute(ArrayList results)
        {
            appendMessages(results);
        }

        protected void appendMessages(ArrayList results)
        {
            if(results != null)
                messageItems.addAll(0, results);

            messageAdapter.notifyDataSetChanged();
            // Pulling stays available while hasMoreMessages holds; a null result selects row 0.
            messageList.setHasMore(hasMoreMessages());
            messageList.setSelection(results != null ? results.size() : 0);
        }
    }

    /**
     * Lists groupMembers in the group dialog, each row with an avatar, a name and an add-friend
     * button.
     */
    class GroupListAdapter extends BaseAdapter
    {

        private GroupListAdapter()
        {
        }

        @Override
        public int getCount()
        {
            return groupMembers.size();
        }

        @Override
        public Object getItem(int position)
        {
            return groupMembers.get(position);
        }

        @Override
        public long getItemId(int position)
        {
            return position;
        }

        private View createView(ViewGroup parent)
        {
            View rowView = getLayoutInflater().inflate(R.layout.group_list_item, parent, false);
            initHolder(rowView);
            return rowView;
        }

        private void initHolder(View rowView)
        {
            ChatRowHolder holder = new ChatRowHolder();
            holder.avatar = (ProfileImageView) rowView.findViewById(R.id.friend_avatar);
            holder.nameLabel = (TextView) rowView.findViewById(R.id.friend_name);
            holder.actionButton = (Button) rowView.findViewById(R.id.add_friend_button);
            rowView.setTag(holder);
        }

        private void bindView(View rowView, Contact contact)
        {
            ChatRowHolder holder = (ChatRowHolder) rowView.getTag();
            holder.nameLabel.setText(contact.getName());

            // The add button shows for members who are not friends and are not the own user.
            boolean showAddFriendButton = !contact.isFriend() && contact.getId() != ownUserId;
            if(showAddFriendButton == true)
            {
                final String account = contact.getUsername();

                holder.actionButton.setVisibility(View.VISIBLE);
                holder.actionButton.setOnClickListener(new View.OnClickListener()
                        {

                            @Override
                            public void onClick(View v)
                            {
                                AlertDialog dialog = new AlertDialog.Builder(ChatActivity.this).setMessage(R.string.FriendRequest_03).setPositiveButton(R.string.Confirm, new DialogInterface.OnClickListener()
                                        {

                                            @Override
                                            public void onClick(DialogInterface dialog, int which)
                                            {
                                                addFriend(account);
                                            }
                                        }).setNegativeButton(R.string.Cancel, new DialogInterface.OnClickListener()
                                        {

                                            @Override
                                            public void onClick(DialogInterface dialog, int which)
                                            {
                                                dialog.dismiss();
                                            }
                                        }).create();
                                dialog.show();
                            }
                        });

                themeManager.applyThemeToView(Preferences.getCurrentTheme(), "theme_group_add_fd_button", holder.actionButton);
            }
            else
            {
                holder.actionButton.setVisibility(View.INVISIBLE);
            }

            themeManager.applyThemeToView(Preferences.getCurrentTheme(), "text_list_group_content", holder.nameLabel);

            getAllaRa().getAvatarCache().loadAvatar(contact.getId(), contact.getAvatarUrl(), holder.avatar);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            View rowView = convertView;
            // Rows without a holder tag are rebuilt.
            if(rowView == null || rowView.getTag() == null)
            {
                rowView = createView(parent);
            }

            bindView(rowView, (Contact) groupMembers.get(position));
            return rowView;
        }
    }

    /**
     * Chooses items by the pressed view's class, checked in this order: a voice bubble gets
     * delete, an image gets forward and delete, and a frame (the text bubble) gets copy, forward
     * and delete.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
    {
        super.onCreateContextMenu(menu, v, menuInfo);

        if(v instanceof VoiceBubble)
        {
            menu.setHeaderTitle(R.string.Edit);
            menu.add(Menu.NONE, 18, Menu.NONE, R.string.Conversation_08);
        }
        else if(v instanceof ImageView)
        {
            menu.setHeaderTitle(R.string.Edit);
            menu.add(Menu.NONE, 17, Menu.NONE, R.string.Forward);
            menu.add(Menu.NONE, 18, Menu.NONE, R.string.Conversation_08);
        }
        else if(v instanceof FrameLayout)
        {
            menu.setHeaderTitle(R.string.Edit);
            menu.add(Menu.NONE, 16, Menu.NONE, R.string.Copy);
            menu.add(Menu.NONE, 17, Menu.NONE, R.string.Forward);
            menu.add(Menu.NONE, 18, Menu.NONE, R.string.Conversation_08);
        }

    }

    /**
     * Copy needs non-empty copyText. Forward checks that voice or image data is available, then
     * passes the server id when known and the local id otherwise. Delete removes the row, its map
     * entry, its selection and the stored message.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        switch(item.getItemId())
        {
            // copy
            case 16:
                if(!TextUtils.isEmpty(copyText))
                {
                    getAllaRa().getClipboard().setText(copyText);
                    return true;
                }
                break;
            // forward
            case 17:
                if(selectedMessage.getContentType() == ChatConversation.ContentType.VOICE)
                {
                    if(selectedMessage.isAvailable(currentAccount) == false)
                    {
                        Toast.makeText(getAllaRa(), R.string.Alert_Voice_Not_Found, Toast.LENGTH_SHORT).show();
                        return false;
                    }
                }
                else if(selectedMessage.getContentType() == ChatConversation.ContentType.IMAGE)
                {
                    if(selectedMessage.isAvailable(currentAccount) == false)
                    {
                        // An image missing locally may still be forwarded when the message is
                        // NORMAL and AppGlobals.isAllowed is true.
                        if(selectedMessage.getStatus() != ChatConversation.MessageType.NORMAL || AppGlobals.isAllowed() == false)
                        {
                            Toast.makeText(getAllaRa(), getString(R.string.Alert_Image_Not_Found), Toast.LENGTH_SHORT).show();
                            return false;
                        }
                    }
                }
                
                Intent intent = new Intent(this, ForwardMessageActivity.class);
                intent.putExtra("TBID", selectedMessage.getSession().getTarget().getId());
                intent.putExtra("ISGROUP", selectedMessage.getSession().isGroup());
                if(selectedMessage.getServerId() != null)
                {
                    intent.putExtra("MSGID", selectedMessage.getServerId().longValue());
                }
                else
                {
                    intent.putExtra("LOCAL_MSGID", selectedMessage.getLocalId());
                }
                startActivity(intent);
                break;
            // delete
            case 18:
                ChatItem renderer = itemByMessage.remove(selectedMessage);
                if(renderer != null)
                {
                    // A playing voice row is stopped before its row disappears.
                    if(renderer instanceof MessageItem && activeVoiceItem == renderer)
                    {
                        activeVoiceItem.stopPlayback();
                    }
                    
                    messageItems.remove(renderer);
                    selectedMessage.getSession().removeMessage(selectedMessage);
                    selectedMessages.remove(renderer);

                    if(chatType == PANEL_CONVERSATION)
                    {
                        updateMembersTitle();
                    }
                    notifyAndScroll(false);

                }
                break;
        }
        // Every path except a successful copy returns false.
        return false;
    }

    /**
     * Removes all selected rows at once and deletes the messages per session on a new thread, one
     * deleteMessages call per session. For example, 3 rows from session A and 1 from session B
     * give two calls, with lists of 3 and 1.
     */
    private void dispatchRemovedItems()
    {
        
        final HashMap<ChatSession, ArrayList<ChatConversation>> itemsByConversation = new HashMap<ChatSession, ArrayList<ChatConversation>>();
        for(ChatItem item : selectedMessages)
        {
            final ChatConversation conv;
            // Type codes come from the ChatItem constructors: 1 is MessageItem, 2 is ImageMessageItem,
            // 3 is TextMessageItem. Any other type is skipped and stays in the list.
            if(item.getType() == 1)
                conv = ((MessageItem)item).message;
            else if(item.getType() == 2)
                conv = ((ImageMessageItem)item).message;
            else if(item.getType() == 3)
                conv = ((TextMessageItem)item).conversation;
            else
                conv = null;
            
            if(conv != null)
            {
                ArrayList<ChatConversation> removedItems = itemsByConversation.get(conv.getSession());
                if(removedItems == null)
                {
                    removedItems = new ArrayList<ChatConversation>();
                    itemsByConversation.put(conv.getSession(), removedItems);
                }
                
                removedItems.add(conv);
                messageItems.remove(item);
                itemByMessage.remove(conv);
            }
        }
        // The rows are gone from the list before the storage delete starts.
        notifyAndScroll(false);
        
        new Thread(new Runnable()
        {
            
            @Override
            public void run()
            {
                 for(Map.Entry<ChatSession, ArrayList<ChatConversation>> entry : itemsByConversation.entrySet())
                 {
                     entry.getKey().deleteMessages(entry.getValue());
                 }
            }
        }).start();
    }

    /**
     * Runs only if checkConnectivity(true) passes; the login then happens on a background task.
     */
    private void saveTwitterSession(String oauthToken, String oauthTokenSecret, String twitterUserId, String screenName)
    {
        if(checkConnectivity(true))
        {
            new TwitterSessionTask().execute(oauthToken, oauthTokenSecret, twitterUserId, screenName);
        }
    }

    private void saveWeiboSession(String oauthToken, String weiboUserId, String screenName)
    {
        if(checkConnectivity(true))
        {
            new WeiboSessionTask().execute(oauthToken, weiboUserId, screenName);
        }
    }

    /**
     * Sends the four values to ApiClient.twitterLogin. On success the fourth becomes the shown and
     * stored screen name; on failure the result's message is shown as a toast.
     */
    class TwitterSessionTask extends AsyncTask<String, Void, ApiResult>
    {
        private String screenName;

        public TwitterSessionTask()
        {
        }

        @Override
        protected void onPreExecute()
        {

        }

        @Override
        protected ApiResult doInBackground(String... params)
        {
            String oauthToken = params[0];
            String oauthTokenSecret = params[1];
            String twitterUserId = params[2];
            screenName = params[3];

            return ApiClient.twitterLogin(oauthToken, oauthTokenSecret, twitterUserId, screenName);
        }

        @Override
        protected void onPostExecute(ApiResult result)
        {
            onAuthResult(result);
        }

        protected void onAuthResult(ApiResult result)
        {
            // A cancelled task changes nothing.
            if(isCancelled() == true)
                return;

            if(result.isSuccess() == true)
            {
                Logger.info("save twitter session success");
                accountName = screenName;
                accountLabel.setText(accountName);

                Preferences.saveTwitterScreenName(accountName);
            }
            else
            {
                Toast.makeText(ChatActivity.this.getAllaRa(), result.getMessage(), Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Same flow as TwitterSessionTask with three values and the Weibo screen name preference.
     */
    class WeiboSessionTask extends AsyncTask<String, Void, ApiResult>
    {
        private String screenName;

        public WeiboSessionTask()
        {
        }

        @Override
        protected void onPreExecute()
        {
        }

        @Override
        protected ApiResult doInBackground(String... params)
        {
            String oauthToken = params[0];
            String weiboUserId = params[1];
            screenName = params[2];

            return ApiClient.weiboLogin(oauthToken, weiboUserId, screenName);
        }

        @Override
        protected void onPostExecute(ApiResult result)
        {
            onAuthResult(result);
        }

        protected void onAuthResult(ApiResult result)
        {
            if(isCancelled() == true)
                return;

            if(result.isSuccess() == true)
            {
                Logger.info("save weibo session success");
                accountName = screenName;
                accountLabel.setText(accountName);

                Preferences.saveWeiboScreenName(accountName);
            }
            else
            {
                Toast.makeText(ChatActivity.this.getAllaRa(), result.getMessage(), Toast.LENGTH_SHORT).show();
            }
        }
    }

    class NoticeItemHolderPlaceholderGuard
    {
    }

    private void loadMoreMessages()
    {
        new LoadOlderMessagesTask().execute();
    }

    /**
     * Processes one failed incoming message again through the chat manager, in the background.
     */
    private void retryIncomingMessage(ChatMessage message)
    {
        new IncomingMessageTask(this, conversation).execute(new ChatMessage[]
        { message });
    }

    /**
     * Refreshes the member list and puts the current member count into the dialog title.
     */
    private void updateGroupTitle()
    {
        groupAdapter.notifyDataSetChanged();
        groupDialog.setTitle(getString(R.string.Group_Friend_In_Conversation_fi, groupMembers.size()));
    }

    /**
     * Offline shows dialog id 1; online sends the request by username.
     */
    private void addFriend(String account)
    {
        if(currentAccount.getConnectionManager().isConnected() == false)
        {
            showDialog(DIALOG_OFFLINE);
        }
        else
        {
            new FriendRequestTask().execute(account);
        }
    }

    /**
     * A progress dialog that cannot be cancelled covers the request; results are ignored if the
     * activity is finishing.
     */
    class FriendRequestTask extends AsyncTask<String, Void, ApiResult>
    {
        private ProgressDialog progressDialog;
        private String friendName;

        public FriendRequestTask()
        {
            progressDialog = new ProgressDialog(ChatActivity.this);
            progressDialog.setIndeterminate(true);
            progressDialog.setCancelable(false);
        }

        @Override
        protected void onPreExecute()
        {
            progressDialog.show();
        }

        @Override
        protected ApiResult doInBackground(String... params)
        {
            friendName = params[0];
            return ApiClient.addFriendByUsername(friendName, currentAccount.getToken());
        }

        @Override
        protected void onPostExecute(ApiResult result)
        {
            onFriendRequestResult(result);
        }

        protected void onFriendRequestResult(final ApiResult result)
        {
            // The progress dialog is dismissed before the cancel check, so it closes even for a
            // cancelled task.
            if(isFinishing() == true)
                return;

            if(progressDialog.isShowing() == true)
                progressDialog.dismiss();

            if(isCancelled() == true)
                return;

            if(result.isSuccess() == true)
            {
                AlertDialog sentDialog = new AlertDialog.Builder(ChatActivity.this).setTitle(R.string.Alert_14_1).setMessage(getString(R.string.Notification_Friend_Request_Sent_fi, friendName)).setPositiveButton(R.string.OK, new DialogInterface.OnClickListener()
                        {

                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                dialog.dismiss();
                            }
                        }).show();
            }
            else
            {
                AlertDialog sentDialog = new AlertDialog.Builder(ChatActivity.this).setMessage(result != null ? result.getMessage() : getString(R.string.Alert_10)).setPositiveButton(R.string.OK, new DialogInterface.OnClickListener()
                        {

                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                dialog.dismiss();
                            }
                        }).show();
            }
        }
    }

    private void startFriendRequestTask()
    {
        if(currentAccount.getConnectionManager().isConnected() == false)
        {
            showDialog(DIALOG_OFFLINE);
        }
        else
        {
            new FriendRequestTask().execute(new String[0]);
        }
    }

    /**
     * Does nothing while disconnected.
     */
    private void openWebPage(int targetType)
    {
        if(currentAccount.getConnectionManager().isConnected() == true)
        {
            new OpenWebPageTask().execute(targetType);
        }
    }

    /**
     * Fetches a page URL for the target type; a successful result with a message opens it in
     * WebViewActivity with the dialog theme.
     */
    class OpenWebPageTask extends AsyncTask<Integer, Void, ApiResult>
    {
        private ProgressDialog progressDialog = null;

        public OpenWebPageTask()
        {
            progressDialog = new ProgressDialog(ChatActivity.this);
            progressDialog.setIndeterminate(true);
            progressDialog.setCancelable(false);
        }

        @Override
        protected void onPreExecute()
        {
            progressDialog.show();
        }

        @Override
        protected ApiResult doInBackground(Integer... params)
        {
            int targetType = params[0];
            return ApiClient.getPageUrl(currentAccount.getUserId(), targetType);
        }

        @Override
        protected void onPostExecute(ApiResult result)
        {
            onPageUrlFetched(result);
        }

        protected void onPageUrlFetched(ApiResult result)
        {
            if(isFinishing() == true)
                return;

            if(progressDialog.isShowing() == true)
                progressDialog.dismiss();

            if(result.isSuccess() == true && result.getMessage() != null)
            {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setClass(ChatActivity.this, WebViewActivity.class);
                intent.putExtra(WebViewActivity.EXTRA_URL, result.getMessage());
                intent.putExtra(WebViewActivity.EXTRA_DIALOG_THEME, true);
                startActivity(intent);
            }
        }
    }

    /**
     * Prefers the in-app map screen when Google Maps is present, and otherwise hands the location
     * to any map app.
     */
    private void openMap(float latitude, float longitude)
    {
        if(getAllaRa().hasGoogleMaps() == true)
        {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setClass(this, TalkBoxMapViewActivity.class);
            intent.putExtra(TalkBoxMapViewActivity.EXTRA_LAT, latitude);
            intent.putExtra(TalkBoxMapViewActivity.EXTRA_LON, longitude);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
        }
        else
        {
            try
            {
                // Locale.US keeps '.' as the decimal mark; for example, 37.5 and 127 give
                // "geo:37.500000,127.000000?q=37.500000,127.000000".
                String mapUri = String.format(Locale.US, "geo:%f,%f?q=%f,%f", latitude, longitude, latitude, longitude);
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(mapUri));
                startActivity(intent);
            }
            catch(Exception e)
            {
                // If no app takes the geo uri, the web map URL opens at zoom 15.
                String mapUri = "https://maps.google.com/maps?q=" + latitude + "," + longitude + "&z=15";
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(mapUri));
                startActivity(intent);
            }

        }
    }

    /**
     * emoMenuShown mirrors the keyboard. Showing it closes the emoticon panel, scrolls text mode
     * to the end and disables the curve menu and talk button; hiding it opens a pending emoticon
     * panel and re-enables them, with the curve menu left off in select mode. Nothing changes
     * after leaving a group.
     */
    @Override
    public void onSoftKeyboardStateChanged(boolean keyboardShown, int keyboardHeight)
    {
        this.keyboardHeight = keyboardHeight;

        if(emoMenuShown != keyboardShown)
        {
            if(isLeaveGroup == false)
            {
                emoMenuShown = keyboardShown;

                if(keyboardShown == true)
                {
                    if(emoMenuLayout != null && curveMenuOpen == true)
                    {
                        toggleEmoticonPanel();
                    }

                    if(chatType == 1)
                    {
                        playbackHandler.post(new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {
                                        messageList.setSelection(messageItems.size());
                                    }
                                });
                        themeManager.applyThemeToView(Preferences.getCurrentTheme(), "theme_mode_emoticon_icon", emoticonButton);
                    }
                    curveMenu.setEnabled(false);
                    talkButton.setEnabled(false);
                }
                else
                {
                    if(pendingEmoMenu == true)
                    {
                        toggleEmoticonPanel();
                    }

                    if(chatType == 1)
                        themeManager.applyThemeToView(Preferences.getCurrentTheme(), "theme_mode_text_icon", emoticonButton);
                    if(chatType == PANEL_CONVERSATION)
                        curveMenu.setEnabled(false);
                    else
                        curveMenu.setEnabled(true);

                    talkButton.setEnabled(true);
                }
            }
        }
    }
    private int keyboardHeight;
            
    /**
     * Opening shows the panel and slides it in. Closing runs slide-out and fade together for 180
     * ms, and the listener hides the panel at the end because slidePanelShown is false by then.
     */
    private void toggleEmoticonPanel()
    {
        if(curveMenuOpen == false)
        {
            emoMenuLayout.setVisibility(View.VISIBLE);
            emoMenuLayout.startAnimation(slideInAnim);
        }
        else
        {
            AnimationSet set = new AnimationSet(false);
            set.setDuration(180);
            set.addAnimation(slideOutAnim);
            set.addAnimation(fadeAnimation);
            set.setAnimationListener(slidePanelAnimationListener);
            emoMenuLayout.startAnimation(set);
        }

        curveMenuOpen = !curveMenuOpen;
        slidePanelShown = curveMenuOpen;
        // Any pending open request is used up by this call.
        pendingEmoMenu = false;
    }

    public static final int SCALED_DIMENSION;

    private static final int TEXT_ROW_HEIGHT;
    /**
     * Rows chosen in select mode. The row views add and remove themselves, and leaving select mode
     * clears it.
     */
    private HashSet<ChatItem> selectedMessages = new HashSet<ChatItem>();

    /**
     * Steers particles by tilt while recording; for example, x = 9.8 gives -0.098 and y = 0 gives
     * 0.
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

            if (particleView != null && isRecording) {
                particleView.setParticleAccel(-x * 0.01f, y * 0.01f);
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
            return position;
        }

        /**
         * The row's type code is its view type, so recycled views come back to rows of the same
         * type; getViewTypeCount returns 4 to cover codes 0 to 3.
         */
        @Override
        public int getItemViewType(int position) {
            return ((ChatItem) messageItems.get(position)).getType();
        }

        @Override
        public int getViewTypeCount() {
            return 4;
        }

        /** Creates a new InlineTextView row with its layout parameters. */
        private View createTextRow(TextItem textData) {
            // Date and notice rows are full width and TEXT_ROW_HEIGHT tall.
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
                    AbsListView.LayoutParams.WRAP_CONTENT));
            return view;
        }

        /** Creates a new ImageMessageView row with its layout parameters. */
        private View createImageRow(ImageMessageItem messageData) {
            View view = new ImageMessageView();
            view.setLayoutParams(new AbsListView.LayoutParams(
                    AbsListView.LayoutParams.FILL_PARENT,
                    AbsListView.LayoutParams.WRAP_CONTENT));
            return view;
        }

        /** Creates a new TextMessageView row with its layout parameters. */
        private View createTextMessageRow(TextMessageItem textMessageItem) {
            View view = new TextMessageView();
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
            textRow.setThemeKey(Preferences.getCurrentTheme());
            textRow.setText(item.text);
        }

        /** Rebinds an existing MessageView to an item.
         *
         * @param view an existing MessageView object.
         *
         * @param item a chat item to bind with.
         */
        private void bindMessageRow(View view, MessageItem item) {
            MessageView messageRow = (MessageView) view;
            messageRow.setThemeKey(Preferences.getCurrentTheme());
            messageRow.bind(item);
        }

        /** Rebinds an existing ImageMessageView to an item.
         *
         * @param view an existing ImageMessageView object.
         *
         * @param item a chat item to bind with.
         */
        private void bindImageRow(View view, ImageMessageItem item) {
            ImageMessageView messageRow = (ImageMessageView) view;
            messageRow.setThemeKey(Preferences.getCurrentTheme());
            messageRow.bind(item);
        }

        /** Rebinds an existing TextMessageView to an item.
         *
         * @param view an existing TextMessageView object.
         *
         * @param item a chat item to bind with.
         */
        private void bindTextMessageRow(View view, TextMessageItem item) {
            TextMessageView messageRow = (TextMessageView) view;
            messageRow.setThemeKey(Preferences.getCurrentTheme());
            messageRow.bind(item);
        }

        /**
         * Creates a view for new positions, recreates a recycled view that was built for another
         * theme or is of another class, and then binds it, which also stores the theme key.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ChatItem item = (ChatItem) messageItems.get(position);
            if (convertView == null) {
                switch (item.getType()) {
                case 0:
                    convertView = createTextRow((TextItem) item);
                    break;
                case 1:
                    convertView = createMessageRow((MessageItem) item);
                    break;
                case 2:
                    convertView = createImageRow((ImageMessageItem) item);
                    break;
                case 3:
                    convertView = createTextMessageRow((TextMessageItem) item);
                    break;
                }
            } else {
                // Recreate the row if it was built for another theme.
                switch (item.getType()) {
                case 0:
                    try {
                        InlineTextView textRow = (InlineTextView) convertView;
                        if (!Preferences.getCurrentTheme().equals(textRow.getThemeKey())) {
                            convertView = createTextRow((TextItem) item);
                        }
                    } catch (ClassCastException e) {
                        convertView = createTextRow((TextItem) item);
                    }
                    break;
                case 1:
                    try {
                        MessageView messageRow = (MessageView) convertView;
                        if (!Preferences.getCurrentTheme().equals(messageRow.getThemeKey())) {
                            convertView = createMessageRow((MessageItem) item);
                        }
                    } catch (ClassCastException e) {
                        convertView = createMessageRow((MessageItem) item);
                    }
                    break;
                case 2:
                    try {
                        ImageMessageView messageRow = (ImageMessageView) convertView;
                        if (!Preferences.getCurrentTheme().equals(messageRow.getThemeKey())) {
                            convertView = createImageRow((ImageMessageItem) item);
                        }
                    } catch (ClassCastException e) {
                        convertView = createImageRow((ImageMessageItem) item);
                    }
                    break;
                case 3:
                    try {
                        TextMessageView messageRow = (TextMessageView) convertView;
                        if (!Preferences.getCurrentTheme().equals(messageRow.getThemeKey())) {
                            convertView = createTextMessageRow((TextMessageItem) item);
                        }
                    } catch (ClassCastException e) {
                        convertView = createTextMessageRow((TextMessageItem) item);
                    }
                    break;
                }
            }

            // Binding stores the current theme name on the row (its theme key).
            // That stored value is what the check above compares on the next recycle.
            switch (item.getType()) {
            case 0:
                bindTextRow(convertView, (TextItem) item);
                break;
            case 1:
                bindMessageRow(convertView, (MessageItem) item);
                break;
            case 2:
                bindImageRow(convertView, (ImageMessageItem) item);
                break;
            case 3:
                bindTextMessageRow(convertView, (TextMessageItem) item);
                break;
            }
            return convertView;
        }
    }

    /**
     * One centred single line, used for date and notice rows.
     */
    class InlineTextView extends FrameLayout {
        private TextView textView;
        private String themeKey;
        public InlineTextView(String text) {
            super(ChatActivity.this);

            textView = new TextView(ChatActivity.this);
            textView.setTextSize(14);
            themeManager.applyThemeToView(Preferences.getCurrentTheme(),
                    "text_chat_message", textView);
            textView.setSingleLine();
            textView.setGravity(Gravity.CENTER);

            setText(text);

            addView(textView, new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.FILL_PARENT,
                    FrameLayout.LayoutParams.FILL_PARENT));
        }
        /**
         * Holds the theme name the row was built with.
         */
        public void setThemeKey(String themeKey) {
            this.themeKey = themeKey;
        }
        public String getThemeKey() {
            return themeKey;
        }

        public void setText(String text) {
            textView.setText(text);
        }
    }

    /**
     * Fixed-height row with the load-more label.
     */
    class LoadMoreView extends FrameLayout {
        private boolean loading;
        private TextView label;

        public LoadMoreView() {
            super(ChatActivity.this);

            label = new TextView(ChatActivity.this);
            label.setSingleLine();
            label.setGravity(Gravity.CENTER);
            label.setText(R.string.Conversation_04);
            themeManager.applyThemeToView(Preferences.getCurrentTheme(),
                    "text_chat_load_more_msg", label);

            addView(label, new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.FILL_PARENT,
                    FrameLayout.LayoutParams.FILL_PARENT));

            setLayoutParams(new AbsListView.LayoutParams(
                    AbsListView.LayoutParams.FILL_PARENT,
                    LOAD_MORE_HEIGHT));
        }
    }

    /**
     * Voice message row: avatar flip view, voice bubble, optional geotag icon, time label with
     * status icon, and a select button in select mode. Outgoing rows align right and incoming rows
     * left.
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
            themeManager.applyThemeToView(Preferences.getCurrentTheme(),
                    "text_chat_time", timeText);
            timeText.setGravity(Gravity.CENTER);

            // Indicator
            timeIndicator = new TextView(ChatActivity.this);
            timeIndicator.setBackgroundResource(R.drawable.ico_time);
            timeIndicator.setGravity(Gravity.CENTER);
            themeManager.applyThemeToView(Preferences.getCurrentTheme(),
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
            themeManager.applyThemeToView(Preferences.getCurrentTheme(),
                    "theme_deletemsgicon", selectButton);
            // Toggling updates the selection set, the delete label and every row.
            selectButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    selectButton.setSelected(!selectButton.isSelected());
                    if (selectButton.isSelected()) {
                        selectedMessages.add(boundMessage);
                    } else {
                        selectedMessages.remove(boundMessage);
                    }

                    updateMembersTitle();
                    messageAdapter.notifyDataSetChanged();
                }
            });

            // Disable the drawing cache.
            setWillNotCacheDrawing(true);
        }

        /**
         * Rebuilds the row's children for the item. Most child views are kept and re-added;
         * contentLayout is made anew on each bind.
         */
        public void bind(final MessageItem item) {
            removeAllViews();

            // Clear up the content layout for re-use.
            if (contentLayout != null) {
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
                themeManager.applyThemeToView(Preferences.getCurrentTheme(),
                        "theme_chatmsglist_background", MessageView.this);
            } else {
                setBackgroundColor(0x00000000);
            }

            themeManager.applyThemeToView(Preferences.getCurrentTheme(),
                    "theme_msg_time_indicator", timeIndicator);

            // A message counts as geotagged when either coordinate is non-zero, so 0,0 shows no
            // icon.
            final boolean hasGeotag =
                    item.message.getLatitude() != 0 || item.message.getLongitude() != 0;

            // Check for geographic properties.
            if (hasGeotag) {
                if (geotagIcon == null) {
                    geotagIcon = new ImageView(ChatActivity.this);
                    themeManager.applyThemeToView(Preferences.getCurrentTheme(),
                            "theme_geotag_icon", geotagIcon);
                }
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

            final ChatConversation.MessageType type = item.message.getStatus();
            // Geotagged rows get a narrower bubble to leave room for the icon.
            voiceBubble.setMaxBubbleWidth(hasGeotag ?
                    screenWidth - MODE_SEND_TEXT :
                        screenWidth - FRIEND_BUBBLE_MARGIN);
            voiceBubble.setMaxVoiceLength(hasGeotag ? 20 : 30);

            voiceBubble.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Click rules. For streamable items, only NORMAL plays. ERROR resends through
                    // retryIncomingMessage if the network is connected, and any other status does nothing.
                    // For other items, in-progress messages ignore the click, and ERROR with a
                    // connection resends through the session, showing a toast if resend returns
                    // false. ERROR with no connection falls through to playback.
                    if (item.isStreamable) {
                        if (type != ChatConversation.MessageType.NORMAL) {
                            if (type == ChatConversation.MessageType.ERROR &&
                                    currentAccount.getConnectionManager().isConnected()) {
                                retryIncomingMessage((ChatMessage) item.message);
                            }
                            return;
                        }
                    } else if (item.message.isInProgress()) {
                        return;
                    } else if (type == ChatConversation.MessageType.ERROR &&
                            currentAccount.getConnectionManager().isConnected()) {
                        if (!item.message.getSession().resend((SentMessage) item.message)) {
                            Toast.makeText(getAllaRa(),
                                    R.string.Alert_Voice_Not_Found,
                                    Toast.LENGTH_SHORT).show();
                        }
                        return;
                    }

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
                    selectedMessage = item.message;
                    openContextMenu(voiceBubble);

                    return true;
                }
            });

            voiceBubble.clearAnimation();
            registerForContextMenu(voiceBubble);

            // Rows still transferring show a progress bubble with no voice; others show the length
            // and error state, and finished ones also show the duration text.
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

                if ((item.isStreamable &&
                        type == ChatConversation.MessageType.NORMAL) ||
                        (!item.isStreamable && !item.message.isInProgress())) {
                    // Update the voice length in the UI.
                    timeText.setText(AppGlobals.formatDuration(
                            item.message.getVoiceLength()));
                }
            }

            // The avatar loads under the own profile name for own messages and under the contact
            // name otherwise.
            Contact contact = currentAccount.getContactManager().getContact(item.message.getSenderId());
            if (contact != null) {
                String name;
                if (contact.getId() == ownUserId) {
                    name = currentAccount.getProfile().getDisplayName();
                } else {
                    name = contact.getName();
                }

                getAllaRa().getAvatarCache().loadAvatar(contact.getId(), name,
                        flipView.getFrontImage());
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

            flipView.cancelAnimations();

            // Trace: an idle row shows the front; starting playback (playing, needsRedraw) shows
            // the front and flips to the back; later binds while playing show the back; stopping
            // (not playing, needsRedraw) shows the back and flips to the front.
            if ((item.isPlaying && item.needsRedraw) ||
                    (!item.isPlaying && !item.needsRedraw)) {
                flipView.showFront();
            } else {
                flipView.showBack();
            }

            // The flag is consumed here, so each flip runs once.
            if (item.needsRedraw) {
                flipView.flip();
                item.needsRedraw = false;
            }

            // SentMessage rows are outgoing and aligned right; incoming rows are ChatMessage
            // instances.
            if (item.message instanceof SentMessage) {
                SentMessage message = (SentMessage) item.message;

                if (chatType == PANEL_CONVERSATION) {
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
                        AppGlobals.formatDate(message.getTimestamp(), "HH:mm");
                timeIndicator.setText(timeStr);

                statusLayout.setVisibility(View.VISIBLE);

                themeManager.applyThemeToView(Preferences.getCurrentTheme(),
                        "theme_msg_status_indicator", statusLayout);
                // The status icon follows the send status: pending, sent or read, transmitting
                // (animated) or error.
                if (type == ChatConversation.MessageType.PENDING) {
                    themeManager.applyThemeToView(Preferences.getCurrentTheme(),
                            "theme_send_pending_icon", statusIcon);
                    statusLayout.addView(statusIcon);
                } else if (type == ChatConversation.MessageType.NORMAL) {
                    if (message.isRead()) {
                        themeManager.applyThemeToView(Preferences.getCurrentTheme(),
                                "theme_send_success_icon", statusIcon);
                        statusLayout.addView(statusIcon);
                    } else {
                        themeManager.applyThemeToView(Preferences.getCurrentTheme(),
                                "theme_message_sent_icon", statusIcon);
                        statusLayout.addView(statusIcon);
                    }
                } else if (type == ChatConversation.MessageType.TRANSMITTING) {
                    statusIcon.setImageDrawable(null);
                    themeManager.applyThemeToView(Preferences.getCurrentTheme(),
                            "theme_message_sending_animation",
                            statusIcon);

                    final AnimationDrawable background =
                            (AnimationDrawable) statusIcon.getBackground();
                    themeManager.applyThemeToView(Preferences.getCurrentTheme(),
                            "theme_msg_status_indicator", (View) statusLayout);
                    statusLayout.addView(statusIcon);
                    // The frame animation restarts from a posted runnable, after the row is laid
                    // out.
                    chatHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            background.stop();
                            background.start();
                        }
                    });
                } else if (type == ChatConversation.MessageType.ERROR) {
                    themeManager.applyThemeToView(Preferences.getCurrentTheme(),
                            "theme_send_error_status_icon",
                            statusIcon);
                    statusLayout.addView(statusIcon);
                }

                // MAX_TWEET_LENGTH holds ROW_STATUS_HEIGHT and sets the status strip's height
                // here.
                FrameLayout.LayoutParams timeLp =
                        new FrameLayout.LayoutParams(ROW_STATUS_WIDTH,
                        MAX_TWEET_LENGTH);

                timeLp.gravity = Gravity.BOTTOM | Gravity.RIGHT;
                addView(timeLayout, timeLp);

                // The duration text is shown only once sending is over.
                if (!message.isInProgress()) {
                    LinearLayout.LayoutParams timeTextLp =
                        new LinearLayout.LayoutParams(
                                LayoutParams.WRAP_CONTENT,
                                LayoutParams.WRAP_CONTENT);

                    timeTextLp.rightMargin = TIME_MARGIN;

                    contentLayout.addView(timeText, timeTextLp);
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
                int marginLeft = 0;

                ChatMessage message = (ChatMessage) item.message;
                if (chatType == PANEL_CONVERSATION) {
                    FrameLayout.LayoutParams checkLp =
                            new FrameLayout.LayoutParams(
                            FrameLayout.LayoutParams.WRAP_CONTENT,
                            FrameLayout.LayoutParams.WRAP_CONTENT);
                    checkLp.gravity = Gravity.CENTER_VERTICAL | Gravity.LEFT;
                    checkLp.leftMargin = LEFT_MARGIN;
                    addView(selectButton, checkLp);
                    // In select mode incoming content shifts right by AVATAR_INDENT to make room
                    // for the select button.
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
                        AppGlobals.formatDate(message.getTimestamp(), "HH:mm");
                timeIndicator.setText(timeStr);
                statusLayout.setVisibility(View.GONE);

                FrameLayout.LayoutParams timeLp =
                        new FrameLayout.LayoutParams(
                        INCOMING_ROW_WIDTH,
                        INCOMING_ROW_HEIGHT);
                timeLp.gravity = Gravity.BOTTOM | Gravity.LEFT;
                timeLp.leftMargin = STATUS_LEFT_MARGIN + marginLeft;
                addView(timeLayout, timeLp);

                // An unread mark shows on incoming messages not yet played.
                if (!message.isRead()) {
                    if (unreadIcon == null) {
                        unreadIcon = new ImageView(ChatActivity.this);
                        themeManager.applyThemeToView(Preferences.getCurrentTheme(),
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
                    LinearLayout.LayoutParams timeTextLp =
                            new LinearLayout.LayoutParams(
                                    LayoutParams.WRAP_CONTENT,
                                    LayoutParams.WRAP_CONTENT);

                    timeTextLp.leftMargin = TIME_MARGIN;

                    contentLayout.addView(timeText, timeTextLp);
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
    private static final int AVATAR_WIDTH;
    private static final int AVATAR_HEIGHT;
    private static final int LOAD_MORE_HEIGHT;
    private static final int CHECKBOX_LEFT_MARGIN;
    private static final int CHECKBOX_TOP_MARGIN;
    private static final int INCOMING_AVATAR_LEFT_MARGIN;
    private static final int OUTGOING_AVATAR_RIGHT_MARGIN;

    static {
        // Runs after the static field initializers written above it in the class, so every
        // constant copied here already holds its pixel value.
        AVATAR_SIZE = AppGlobals.dpToPx(54);
        BUBBLE_MIN_WIDTH = AppGlobals.dpToPx(48);
        THUMBNAIL_SIZE = AppGlobals.dpToPx(100);
        TEXT_PADDING = AppGlobals.dpToPx(8);
        EMOTICON_SIZE = AppGlobals.dpToPx(25);
        // MAX_TWEET_LENGTH ends up as 17 dp in pixels, through ROW_STATUS_HEIGHT and
        // INCOMING_ROW_HEIGHT.
        MAX_TWEET_LENGTH = ROW_STATUS_HEIGHT;
        HINT_BOTTOM_MARGIN = AppGlobals.dpToPx(20);
        ROW_AVATAR_SIZE = AppGlobals.dpToPx(54);
        MODE_PHOTO = 2;
        ICON_MARGIN = AppGlobals.dpToPx(3);
        SCALED_DIMENSION = AppGlobals.dpToPx(48);
        TEXT_ROW_HEIGHT = AppGlobals.dpToPx(30);
        AVATAR_WIDTH = OUTGOING_ROW_WIDTH;
        AVATAR_HEIGHT = OUTGOING_ROW_HEIGHT;
        LOAD_MORE_HEIGHT = AppGlobals.dpToPx(40);
        CHECKBOX_LEFT_MARGIN = AVATAR_LEFT_MARGIN;
        CHECKBOX_TOP_MARGIN = AVATAR_TOP_MARGIN;
        INCOMING_AVATAR_LEFT_MARGIN = INCOMING_BUBBLE_LEFT_MARGIN;
        OUTGOING_AVATAR_RIGHT_MARGIN = OUTGOING_BUBBLE_RIGHT_MARGIN;
        DEFAULT_MODE = 0;
    }

    /**
     * Image message row on a RelativeLayout. The avatar (id 1) and the image (id 2) anchor the
     * status strip, the error icon and the size label.
     */
    class ImageMessageView extends RelativeLayout {
        private static final int AVATAR_ID = 1;
        private static final int CONTENT_ID = 2;
        private ProfileImageView avatar = new ProfileImageView(ChatActivity.this);
        private ImageView contentView;
        private Button checkBox;
        private TextView sizeText;
        private ImageView errorIcon;
        private String themeKey;
        private TextView timeText;
        private FrameLayout statusFrame;
        private ImageView statusIcon;
        private LinearLayout statusRow;
        private ImageMessageItem item;

        public void setThemeKey(String themeKey) {
            this.themeKey = themeKey;
        }

        public String getThemeKey() {
            return this.themeKey;
        }

        public ImageMessageView() {
            super(ChatActivity.this);
            this.avatar.setId(AVATAR_ID);
            this.sizeText = new TextView(ChatActivity.this);
            this.sizeText.setSingleLine();
            this.sizeText.setTextSize(20.0f);
            this.sizeText.setTextColor(-587202560);
            this.sizeText.setShadowLayer(0.5f, 0.0f, 1.0f, -1426063361);
            this.sizeText.setTypeface(null, Typeface.BOLD);
            this.sizeText.setGravity(Gravity.CENTER);
            themeManager.applyThemeToView(Preferences.getCurrentTheme(), "text_chat_time", this.sizeText);

            this.timeText = new TextView(ChatActivity.this);
            this.timeText.setBackgroundResource(R.drawable.ico_time);
            this.timeText.setGravity(Gravity.CENTER);
            themeManager.applyThemeToView(Preferences.getCurrentTheme(), "text_chat_msg_time", this.timeText);

            this.statusIcon = new ImageView(ChatActivity.this);
            this.statusIcon.setLayoutParams(new FrameLayout.LayoutParams(ICON_WIDTH, ICON_HEIGHT));
            themeManager.applyThemeToView(Preferences.getCurrentTheme(), "theme_send_success_icon", this.statusIcon);

            this.statusRow = new LinearLayout(ChatActivity.this);
            this.statusRow.setOrientation(LinearLayout.HORIZONTAL);
            this.statusRow.setGravity(Gravity.CENTER_HORIZONTAL);
            this.statusRow.addView(this.timeText, new LinearLayout.LayoutParams(INCOMING_ROW_WIDTH, INCOMING_ROW_HEIGHT));
            this.statusFrame = new FrameLayout(ChatActivity.this);
            this.statusRow.addView(this.statusFrame, new LinearLayout.LayoutParams(ICON_WIDTH, ICON_HEIGHT));

            this.contentView = new ImageView(ChatActivity.this);
            this.contentView.setId(CONTENT_ID);

            this.checkBox = new Button(ChatActivity.this);
            themeManager.applyThemeToView(Preferences.getCurrentTheme(), "theme_deletemsgicon", this.checkBox);
            checkBox.setOnClickListener(new OnClickListener() {
                public void onClick(View v) {
                    ImageMessageView.this.checkBox.setSelected(!ImageMessageView.this.checkBox.isSelected());
                    if (ImageMessageView.this.checkBox.isSelected()) {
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

        /**
         * Outgoing rows show the send status and, for an error, an icon over the image's left
         * edge; incoming rows are marked read and show the image size.
         */
        public void bind(ImageMessageItem item) {
            removeAllViews();
            this.item = item;
            statusFrame.removeAllViews();
            statusFrame.setBackgroundDrawable(null);
            statusIcon.setBackgroundDrawable(null);
            // Selection is looked up by ImageMessageItem instance, since that class keeps Object
            // equality. Items that are rebuilt start unselected.
            checkBox.setSelected(selectedMessages.contains(item));
            if(checkBox.isSelected()){
            	themeManager.applyThemeToView(Preferences.getCurrentTheme(), "theme_chatmsglist_background", this);
            }else{
            	setBackgroundColor(0);
            }
            themeManager.applyThemeToView(Preferences.getCurrentTheme(), "theme_msg_time_indicator", timeText);

            RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(AVATAR_WIDTH, AVATAR_HEIGHT);

            if (item.message instanceof SentMessage) {
                SentMessage chatItem = (SentMessage) item.message;
                if (ChatActivity.this.chatType == PANEL_CONVERSATION) {
                    RelativeLayout.LayoutParams checkParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                    checkParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
                    checkParams.leftMargin = CHECKBOX_LEFT_MARGIN;
                    checkParams.topMargin = CHECKBOX_TOP_MARGIN;
                    addView(checkBox, checkParams);
                }

                lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                lp.rightMargin = OUTGOING_AVATAR_RIGHT_MARGIN;
                lp.topMargin = AVATAR_TOP_MARGIN;
                addView(avatar, lp);

                String d = AppGlobals.formatDate(chatItem.getTimestamp(), "HH:mm");

                timeText.setText(d);

                ChatConversation.MessageType t = item.message.getStatus();
                statusFrame.setVisibility(View.VISIBLE);
                themeManager.applyThemeToView(Preferences.getCurrentTheme(), "theme_msg_status_indicator", statusFrame);
                if (t == ChatConversation.MessageType.PENDING) {
                    themeManager.applyThemeToView(Preferences.getCurrentTheme(), "theme_send_pending_icon", statusIcon);
                    statusFrame.addView(statusIcon);
                } else if (t == ChatConversation.MessageType.NORMAL) {
                    if (chatItem.isDelivered()) {
                        themeManager.applyThemeToView(Preferences.getCurrentTheme(), "theme_send_success_icon", statusIcon);
                        statusFrame.addView(statusIcon);
                    } else {
                        themeManager.applyThemeToView(Preferences.getCurrentTheme(), "theme_message_sent_icon", statusIcon);
                        statusFrame.addView(statusIcon);
                    }
                } else if (t == ChatConversation.MessageType.TRANSMITTING) {
                    statusIcon.setImageDrawable(null);
                    statusIcon.setBackgroundResource(R.drawable.sending);
                    final AnimationDrawable animation = (AnimationDrawable) statusIcon.getBackground();
                    statusFrame.setBackgroundResource(R.drawable.msg_status_bg);
                    themeManager.applyThemeToView(Preferences.getCurrentTheme(), "theme_msg_status_indicator", statusFrame);
                    statusFrame.addView(statusIcon);
                    chatHandler.post(new Runnable() {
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
                // The status row goes below the avatar and is aligned to the parent's
                // right. The -3 top margin pulls it 3 px up under the avatar.
                lp.addRule(RelativeLayout.BELOW, AVATAR_ID);
                lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                lp.topMargin = -3;
                lp.rightMargin = OUTGOING_STATUS_RIGHT_MARGIN;
                addView(statusRow, lp);

                lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                lp.addRule(RelativeLayout.LEFT_OF, AVATAR_ID);
                lp.addRule(RelativeLayout.ALIGN_TOP, AVATAR_ID);
                lp.rightMargin = GAP_MARGIN;

                addView(contentView, lp);
                if (t == ChatConversation.MessageType.ERROR) {
                    if (errorIcon == null) {
                        errorIcon = new ImageView(ChatActivity.this);
                    }
                    themeManager.applyThemeToView(Preferences.getCurrentTheme(), "theme_send_error_icon", errorIcon);
                    RelativeLayout.LayoutParams errorParam = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                    errorParam.addRule(RelativeLayout.LEFT_OF, CONTENT_ID);
                    errorParam.addRule(RelativeLayout.ALIGN_TOP, CONTENT_ID);
                    // Example: a 20 px wide error icon gets a right margin of -10 px, so it
                    // overlaps the image by half its width.
                    if (errorIcon.getDrawable() != null)
                        errorParam.rightMargin = (-(errorIcon.getDrawable().getIntrinsicWidth() / 2));
                    addView(errorIcon, errorParam);
                }
                ImageContent imgContent = null;
                String b = null;
                // Sent images load from the server URL once NORMAL and from the local path while
                // pending, transmitting or failed.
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

                File f = AudioUrlResolver.getImageFile(currentAccount, chatItem);

                ChatActivity.this.getAllaRa().getAvatarCache().loadImage(f, b, item.sender, contentView, true);
            } else {
                final ChatMessage cm = (ChatMessage) item.message;

                // markRead runs from a posted runnable, after binding.
                chatHandler.post(new Runnable() {
                    public void run() {
                        cm.markRead();
                    }
                });
                int indent = 0;
                {
                    if (ChatActivity.this.chatType == PANEL_CONVERSATION) {
                        RelativeLayout.LayoutParams checkParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                        checkParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
                        checkParams.leftMargin = CHECKBOX_LEFT_MARGIN;
                        checkParams.topMargin = CHECKBOX_TOP_MARGIN;
                        addView(checkBox, checkParams);

                        indent = AVATAR_INDENT;
                    }

                    lp.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
                    lp.leftMargin = (INCOMING_AVATAR_LEFT_MARGIN + indent);
                    lp.topMargin = AVATAR_TOP_MARGIN;
                    addView(avatar, lp);

                    String d = AppGlobals.formatDate(cm.getTimestamp(), "HH:mm");

                    timeText.setText(d);

                    statusFrame.setVisibility(View.GONE);

                    lp = new RelativeLayout.LayoutParams(INCOMING_ROW_WIDTH, INCOMING_ROW_HEIGHT);
                    lp.addRule(RelativeLayout.BELOW, AVATAR_ID);
                    lp.topMargin = -3;
                    lp.leftMargin = (indent + INCOMING_STATUS_LEFT_MARGIN);

                    addView(statusRow, lp);

                    lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                    lp.addRule(RelativeLayout.RIGHT_OF, AVATAR_ID);
                    lp.addRule(RelativeLayout.ALIGN_TOP, AVATAR_ID);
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
                        // A size of 120 shows "120 KB".
                        this.sizeText.setText(imgContent.getSizeKb() + " KB");
                    }

                    ChatActivity.this.getAllaRa().getAvatarCache().loadImage(null, b, item.sender, contentView, false);
                    addView(contentView, lp);

                    lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                    lp.addRule(RelativeLayout.RIGHT_OF, CONTENT_ID);
                    lp.addRule(RelativeLayout.ALIGN_BOTTOM, CONTENT_ID);
                    lp.leftMargin = SIZE_MARGIN;

                    addView(sizeText, lp);
                }

            }
            // Tapping a failed image while connected resends it and shows a toast if resend
            // returns false; otherwise the tap opens the preview screen with the server or local
            // id.
            contentView.setOnClickListener(new OnClickListener() {
                public void onClick(View v) {
                    if ((item.message.getStatus() == ChatConversation.MessageType.ERROR) && (currentAccount.getConnectionManager().isConnected())) {
                        boolean result = item.message.getSession().resend((SentMessage) item.message);
                        if (result) return;
                        Toast.makeText(ChatActivity.this.getAllaRa(), R.string.Alert_Image_Not_Found, 0).show();
                        return;
                    }

                    Intent i = new Intent("android.intent.action.VIEW");
                    if (AppGlobals.getSdkVersion() < 8) {
                        i.setClass(ChatActivity.this, ImagePreviewActivity_v7.class);
                    } else {
                        i.setClass(ChatActivity.this, ImagePreviewActivity.class);
                    }
                    ChatSession conversation = item.message.getSession();

                    i.putExtra("TBID", conversation.getTarget().getId());
                    i.putExtra("ISGROUP", conversation.isGroup());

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
                    contextMenuOpen = true;
                    selectedMessage = item.message;
                    openContextMenu(v);
                    return true;
                }
            });
            ChatActivity.this.registerForContextMenu(contentView);

            Contact c = currentAccount.getContactManager().getContact(item.message.getSenderId());

            if (c != null) {
                String alias = null;

                if (c.getId() != ChatActivity.this.ownUserId)
                    alias = c.getDisplayName();
                else {
                    alias = currentAccount.getProfile().getDisplayName();
                }
                ChatActivity.this.getAllaRa().getAvatarCache().loadAvatar(Integer.valueOf(c.getId()), alias, avatar);
            }
        }
    }

    private void leaveGroup() {
        new LeaveGroupTask().execute();
    }

    /**
     * Leaves the group behind a progress dialog. On success the screen stops listening, detaches
     * the talk button and switches to mode 3.
     */
    class LeaveGroupTask extends AsyncTask<String, Void, ApiResult> {
        private ProgressDialog progressDialog = null;
        private ChatGroup group;

        public LeaveGroupTask() {
            this.progressDialog = new ProgressDialog(ChatActivity.this);
            this.progressDialog.setIndeterminate(true);
            this.progressDialog.setCancelable(false);
            this.group = (ChatGroup) conversation.getTarget();
        }

        @Override
        protected void onPreExecute() {
            this.progressDialog.show();
        }

        @Override
        protected ApiResult doInBackground(String... params) {
            return currentAccount.getGroupManager().leaveGroup(this.group);
        }

        @Override
        protected void onPostExecute(ApiResult result) {
            // A finishing activity skips all UI work.
            if (!ChatActivity.this.isFinishing()) {
                if (this.progressDialog.isShowing()) {
                    this.progressDialog.dismiss();
                }
                if (result.isSuccess()) {
                    ((LinearLayout) groupDialog.findViewById(R.id.group_buttons_layout)).setVisibility(View.GONE);
                    conversation.removeListener(chatListener);
                    this.group.removeMemberListener(memberListener);
                    talkButton.setOnTouchListener(null);
                    setPanelMode(3);
                    if (pendingDisconnect) {
                        conversation.disconnect();
                        pendingDisconnect = false;
                    }
                } else {
                    new AlertDialog.Builder(ChatActivity.this)
                            .setMessage(result != null ? result.getMessage()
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

    /**
     * Processes one incoming message again; the activity is held weakly for the error dialog.
     */
    class IncomingMessageTask extends AsyncTask<ChatMessage, Void, ApiResult> {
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
            ChatMessage message = messages[0];
            return currentAccount.getChatManager().processIncoming(this.session, message);
        }

        @Override
        protected void onPostExecute(ApiResult result) {
            // The list rebinds in every case, before the result is checked.
            notifyAndScroll(false);
            if (result != null && !isCancelled()) {
                ChatActivity activity = this.activityRef.get();
                if (!result.isSuccess() && activity != null && !activity.isFinishing()) {
                    new AlertDialog.Builder(activity)
                            .setMessage(result != null ? result.getMessage()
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
	public static final int DEFAULT_MODE;
	/**
	 * Maps each record or message passed to the chat callbacks to its row in messageItems. It is a
	 * ConcurrentHashMap because some callbacks read or remove entries before posting to chatHandler.
	 * Adds and removes must touch both collections so they stay in step.
	 */
	private Map<ChatConversation, ChatItem> itemByMessage = new ConcurrentHashMap<ChatConversation, ChatItem>();
	
	/**
	 * View holder stored as the row tag by GroupListAdapter.
	 */
	static final class ChatRowHolder {
		ProfileImageView avatar;
		TextView nameLabel;
		Button actionButton;

		private ChatRowHolder() {
		}
	}

	/**
	 * Date or notice text row, type 0.
	 */
	class TextItem extends ChatItem {
		private String text;

		public TextItem(String text) {
			super(0);
			this.text = text;
		}
	}

	/**
	 * Centred single-line label; value is stored apart from the text shown.
	 */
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
			ChatActivity.this.themeManager.applyThemeToView(Preferences.getCurrentTheme(), "text_chat_message", textView);
			textView.setSingleLine();
			textView.setGravity(Gravity.CENTER);
			setText(text);
			addView(textView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
		}

		public void setText(String text) {
			textView.setText(text);
		}
	}
	
	/**
	 * Chat callbacks may arrive off the UI thread, so every change to messageItems and every view
	 * update is posted to chatHandler, which runs on the thread that built the activity. Only
	 * itemByMessage and typingUser are touched directly in a callback.
	 */
	class ChatEventHandler implements ChatEventListener {

		private ChatEventHandler() {
		}

		@Override
		public void onItemUpdated(final ChatRecord item) {
			ChatActivity.this.chatHandler.post(new Runnable() {
				public void run() {
					ChatActivity.this.notifyAndScroll(false);
				}
			});
		}
		
		@Override
		public void onMessageAdded(final ChatRecord item) {
			// Analytics logs only when tracking is enabled.
			if (Preferences.isTrackingEnabled()) {
				Analytics.logEvent(1, 1.0F, 3);
			}
			chatHandler.post(new Runnable() {
				public void run() {
					// Added records become voice rows, registered in both collections.
					MessageItem m = new MessageItem(item);
					ChatActivity.this.messageItems.add(m);
					ChatActivity.this.itemByMessage.put(item, m);
					ChatActivity.this.refreshAndScrollToEnd();
				}
			});
		}

		@Override
		public void onMessageQueued(final ChatRecord item) {
			chatHandler.post(new Runnable() {
				public void run() {
					MessageItem m = new MessageItem(item);
					ChatActivity.this.messageItems.add(m);
					ChatActivity.this.itemByMessage.put(item, m);
					ChatActivity.this.refreshAndScrollToEnd();
				}
			});
		}

		@Override
		public void onMessageDelivered(final ChatRecord item) {
			if (Preferences.isTrackingEnabled()) {
				Analytics.logEvent(1, 1.0F, 3);
			}
			chatHandler.post(new Runnable() {
				public void run() {
					ChatActivity.this.notifyAndScroll(false);
				}
			});
		}

		@Override
		public void onMessageFailed(final ChatRecord item) {
			chatHandler.post(new Runnable() {
				public void run() {
					ChatActivity.this.notifyAndScroll(false);
				}
			});
		}

		@Override
		public void onMessageRead(final ChatRecord item) {
			chatHandler.post(new Runnable() {
				public void run() {
					ChatActivity.this.notifyAndScroll(false);
				}
			});
		}

		@Override
		public void onMessageRemoved(final ChatRecord item) {
			chatHandler.post(new Runnable() {
				public void run() {
					// The row is removed from the map and the list together; a record without a
					// row is ignored.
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
			chatHandler.post(new Runnable() {
				public void run() {
					ChatActivity.this.notifyAndScroll(false);
				}
			});
		}

		/**
		 * The flag is set at once on the caller's thread. Recording is stopped on chatHandler, and
		 * only if it is still running by then.
		 */
		@Override
		public void onRecordingCanceled(ChatRecord item) {
			isRecordingCanceled = true;
			chatHandler.post(new Runnable() {
				public void run() {
					if (isRecording) {
						stopVoiceRecording();
					}
				}
			});
		}

		@Override
		public void onRemainingChanged(ChatRecord item, final int remaining) {
			// Each update marks speech as finished and keeps the hint visible, hiding the cancel
			// hint while in the cancel state.
			chatHandler.post(new Runnable() {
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

		@Override
		public void onChatMessageChanged(final ChatMessage message, final boolean suppressFalling, final boolean updateOnly) {
			chatHandler.post(new Runnable() {
				public void run() {
					// updateOnly refreshes only when the message already has a row; otherwise a
					// new voice row is added. Particles start falling unless suppressed.
					if (updateOnly) {
						// only update existing message
						if (itemByMessage.get(message) != null) {
							notifyAndScroll(false);
						}
					} else {
						MessageItem m = new MessageItem(message);
						messageItems.add(m);
						itemByMessage.put(message, m);
						refreshAndScrollToEnd();
					}
					if (!suppressFalling && particleView != null) {
						particleView.setIsEnableFallingAnimation(true);
					}
				}
			});
		}

		@Override
		public void onChatMessageArrived(final ChatMessage message) {
			
			// Sound settings gate the alert, which vibrates only when the screen is off and
			// vibration is enabled.
			if (Preferences.isSoundNotificationEnabled()) {
				if (isActiveActivity()) {
					if (Preferences.isTrackingEnabled()) {
						Analytics.logEvent(2, 1.0F, 3);
					}
					if (!screenOn) {
						if (Preferences.isVibrationNotificationEnabled()) {
							AppGlobals.alert();
						}
					}
				}
			}

			// Only messages that already have a voice row go on to auto-play.
			ChatItem mi = (ChatItem) itemByMessage.get(message);
			if (mi != null && mi instanceof MessageItem) {
				final MessageItem messageItem = (MessageItem)mi;
				chatHandler.post(new Runnable() {
					public void run() {
						refreshAndScrollToEnd();
						// Auto-play needs this activity active, the screen on and voice or text
						// mode; the second post runs playIfIdle after the work queued ahead of it.
						if (isActiveActivity() && screenOn && (chatType == 0 || chatType == 1)) {
							// Start voice input immediately
							chatHandler.post(new Runnable() {
								public void run() {
									playIfIdle(messageItem);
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
				chatHandler.post(new Runnable() {
					public void run() {
						notifyAndScroll(false);
					}
				});
			}
		}

		/**
		 * The map entry is dropped at once, on the caller's thread, and the list row is removed
		 * later on chatHandler. In between, get() for this message already returns null, so an update
		 * arriving in that gap is ignored.
		 */
		@Override
		public void onChatMessageRemoved(final ChatMessage message) {
			final ChatItem mi = (ChatItem) ChatActivity.this.itemByMessage
					.remove(message);
			if (mi != null) {
				chatHandler.post(new Runnable() {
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
				Analytics.logEvent(1, 1.0F, 3);
			}
			chatHandler.post(new Runnable() {
				public void run() {
					// System messages become image rows.
					ImageMessageItem m = new ImageMessageItem(item);
					messageItems.add(m);
					itemByMessage.put(item, m);
					refreshAndScrollToEnd();
				}
			});
		}

		@Override
		public void onSystemMessageRead(final ChatRecord item) {
			chatHandler.post(new Runnable() {
				public void run() {
					notifyAndScroll(false);
				}
			});
		}
		@Override
		public void onSystemMessageFailed(final ChatRecord item) {
			chatHandler.post(new Runnable() {
				public void run() {
					notifyAndScroll(false);
				}
			});
		}
		@Override
		public void onSystemMessageUpdated(final ChatRecord item) {
			chatHandler.post(new Runnable() {
				public void run() {
					notifyAndScroll(false);
				}
			});
		}

		@Override
		public void onChatMessageQueued(final ChatMessage message) {
			if (Preferences.isSoundNotificationEnabled()) {
				if (isActiveActivity()) {
					if (Preferences.isTrackingEnabled()) {
						Analytics.logEvent(2, 1.0F, 3);
					}
					if (!screenOn) {
						if (Preferences.isVibrationNotificationEnabled()) {
							AppGlobals.alert();
						}
					}
				}
			}
			
			chatHandler.post(new Runnable() {
				public void run() {
					// Queued chat messages also become image rows.
					ImageMessageItem m = new ImageMessageItem(message);
					messageItems.add(m);
					itemByMessage.put(message, m);
					refreshAndScrollToEnd();
				}
			});
		}
		
		@Override
		public void onNoticeAdded(final ChatRecord item) {
			chatHandler.post(new Runnable() {
				public void run() {
					// Notices become text message rows.
					TextMessageItem m = new TextMessageItem(item);
					messageItems.add(m);
					itemByMessage.put(item, m);
					refreshAndScrollToEnd();
				}
			});
		}
		@Override
		public void onNoticeUpdated(final ChatRecord item) {
			chatHandler.post(new Runnable() {
				public void run() {
					notifyAndScroll(false);
				}
			});
		}
		@Override
		public void onNoticeRead(final ChatRecord item) {
			chatHandler.post(new Runnable() {
				public void run() {
					notifyAndScroll(false);
				}
			});
		}
		@Override
		public void onNoticeFailed(final ChatRecord item) {
			chatHandler.post(new Runnable() {
				public void run() {
					notifyAndScroll(false);
				}
			});
		}
		@Override
		public void onChatMessageReceived(final ChatMessage message) {
			if (Preferences.isSoundNotificationEnabled()) {
				if (isActiveActivity()) {
					if (Preferences.isTrackingEnabled()) {
						Analytics.logEvent(2, 1.0F, 3);
					}
					if (!screenOn) {
						if (Preferences.isVibrationNotificationEnabled()) {
							AppGlobals.alert();
						}
					}
				}
			}
			
			// A message from the contact shown as typing clears typingUser, so the posted runnable
			// hides the hint.
			Contact c = currentAccount.getContactManager().getContact(message.getSenderId());
			if (typingUser != null && c != null && typingUser.getId() == c.getId()) {
				typingUser = null;
			}
			chatHandler.post(new Runnable() {
				public void run() {
					TextMessageItem m = new TextMessageItem(message);
					messageItems.add(m);
					itemByMessage.put(message, m);
					refreshAndScrollToEnd();
					if (typingUser == null) {
						typingHint.setVisibility(View.GONE);
					}
				}
			});
		}
		
		@Override
		public void onTypingStopped(final Contact c) {
			// Only the contact currently shown as typing can clear the hint.
			if (typingUser != null && typingUser.getId() == c.getId()) {
				typingUser = null;
				chatHandler.post(new Runnable() {
					public void run() {
						ChatActivity.this.typingHint.setVisibility(View.GONE);
					}
				});
			}
		}
		
		@Override
		public void onTypingStarted(final Contact c) {
			// The latest contact to start typing replaces any earlier one.
			typingUser = c;
			chatHandler.post(new Runnable() {
				public void run() {
					ChatActivity.this.typingHint.setVisibility(View.VISIBLE);
					ChatActivity.this.typingHint.setText(getString(R.string.Misc_Someone_Is_Typing_fi,
							c.getName()));
				}
			});
		}

		@Override
		public void onVolumeChanged(float vol) {
			// Called directly, not posted, so the volume reaches the particle view at once.
			if (particleView != null) {
				particleView.setParticleEmissionRateByVolume(vol);
			}
		}
	}

	/**
	 * Text message row, type 3.
	 */
	class TextMessageItem extends ChatItem {
		private ChatConversation conversation;

		public TextMessageItem(final ChatConversation conversation) {
			super(3);
			this.conversation = conversation;
		}

	}

	/**
	 * Represents a row that holds a single message being passed back and forth
	 * in the conversation
	 */
	class ImageMessageItem extends ChatItem {
		private ChatConversation message;
		private String sender;

		public ImageMessageItem(ChatConversation message) {
			super(2);
			this.message = message;

			// sender is the session name, or null when the message has no session.
			ChatSession dest = message.getSession();
			if (dest != null) {
				this.sender = dest.getName();
			}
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
			// Only the ringing state acts; other phone states are ignored.
			if (TelephonyManager.EXTRA_STATE_RINGING.equals(state)) {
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
	class TextMessageView extends RelativeLayout {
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
		private TextMessageItem item;
		private String themeKey;

		public void setThemeKey(String themeKey) {
			this.themeKey = themeKey;
		}

		public String getThemeKey() {
			return this.themeKey;
		}

		/**
		 * Builds the reusable parts once: avatar, time and status strip, select button, bubble
		 * with text and error icon, and the row layout; bind arranges them for each item.
		 */
		public TextMessageView() {
			super(ChatActivity.this);

			avatar = new ProfileImageView(ChatActivity.this);
			avatar.setId(AVATAR_ID);

			timeView = new TextView(ChatActivity.this);
			timeView.setBackgroundResource(R.drawable.ico_time);
			timeView.setGravity(Gravity.CENTER);
			themeManager.applyThemeToView(Preferences.getCurrentTheme(), "text_chat_msg_time", timeView);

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
			themeManager.applyThemeToView(Preferences.getCurrentTheme(), "theme_deletemsgicon", deleteButton);

			// Toggling updates the selection set, the delete label and every row.
			deleteButton.setOnClickListener(new Button.OnClickListener() {
				@Override
				public void onClick(View v) {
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
			// A long press stores the message and its text for the context menu before opening it.
			bubble.setOnLongClickListener(new View.OnLongClickListener() {
				@Override
				public boolean onLongClick(View v) {
					selectedMessage = item.conversation;
					copyText = messageText.getText().toString();
					contextMenuOpen = true;
					openContextMenu(bubble);
					return true;
				}
			});
			// Tapping a failed outgoing message while connected resends it.
			bubble.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					hideKeyboard(view);
					if (item != null
							&& item.conversation.getStatus() == ChatConversation.MessageType.ERROR
							&& item.conversation instanceof OutgoingMessage
							&& currentAccount.getConnectionManager().isConnected()) {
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
					themeManager.applyThemeToView(Preferences.getCurrentTheme(), "text_outgoingbubble",
							messageText);
				} else {
					themeManager.applyThemeToView(Preferences.getCurrentTheme(), "text_incomingbubble",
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
							// The touch point moves into text coordinates by removing padding and
							// adding scroll, then maps to a line and a character offset.
							x -= widget.getTotalPaddingLeft();
							y -= widget.getTotalPaddingTop();
							x += widget.getScrollX();
							y += widget.getScrollY();

							Layout layout = widget.getLayout();
							int line = layout.getLineForVertical(y);
							int off = layout.getOffsetForHorizontal(line, x);

							ClickableSpan[] link = buffer.getSpans(off, off,
									ClickableSpan.class);
							// Down selects the link span and up runs its click; with no link the
							// touch is not consumed and reaches the bubble.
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
			themeManager.applyThemeToView(Preferences.getCurrentTheme(), "theme_send_error_icon", errorIcon);
			bubbleContainer.addView(errorIcon);

			rowLayout = new LinearLayout(ChatActivity.this);

			setWillNotCacheDrawing(true);
		}

		/**
		 * Clears the row and lays it out for the item: outgoing on the right with send status,
		 * incoming on the left, then loads the avatar.
		 */
		public void bind(final TextMessageItem textMessageItem) {

			removeAllViews();
			rowLayout.removeAllViews();
			statusContainer.removeAllViews();
			statusContainer.setBackgroundDrawable(null);
			statusIcon.setBackgroundDrawable(null);
			item = textMessageItem;

			final ChatConversation message = textMessageItem.conversation;

			deleteButton.setSelected(selectedMessages.contains(textMessageItem));
			if (deleteButton.isSelected()) {
				themeManager.applyThemeToView(Preferences.getCurrentTheme(),
						"theme_chatmsglist_background", this);
			} else {
				this.setBackgroundColor(Color.TRANSPARENT);
			}

			themeManager.applyThemeToView(Preferences.getCurrentTheme(), "theme_msg_time_indicator", timeView);

			boolean showGeotag;
			if (message.getLatitude() != 0 || message.getLongitude() != 0) {
				showGeotag = true;
				if (locationIcon == null) {
					locationIcon = new ImageView(ChatActivity.this);
					themeManager.applyThemeToView(Preferences.getCurrentTheme(), "theme_geotag_icon",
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

			ChatConversation.MessageType messageState = textMessageItem.conversation.getStatus();
			if (messageState == ChatConversation.MessageType.ERROR) {
				errorIcon.setVisibility(View.VISIBLE);
			} else {
				errorIcon.setVisibility(View.GONE);
			}

			// Display message text, reusing the cached spannable when there is one
			Spannable text = currentAccount.getSpannableCache().get(
					message);
			if (text == null) {
				text = buildEmojiSpansWithStatus(getApplicationContext(),
						message.getText().toString(),
						getAllaRa().getServices().getResourceManager().getEmoticonStore().getEmoticonSets());
				// Linkify runs only when the text is first built, so cached spans already carry
				// their links.
				Linkify.addLinks(text, Linkify.ALL);
				messageText.setText(text, TextView.BufferType.SPANNABLE);
				currentAccount.getSpannableCache()
						.put(message, text);
			} else {
				messageText.setText(text, TextView.BufferType.SPANNABLE);
			}
			messageText.setLinkTextColor(LINK_TEXT_COLOR);
			// With no movement method, link clicks come only from the touch listener set in the
			// constructor.
			messageText.setMovementMethod(null);

			RelativeLayout.LayoutParams rowParam = new RelativeLayout.LayoutParams(
					OUTGOING_ROW_WIDTH, OUTGOING_ROW_HEIGHT);
			if (message instanceof OutgoingMessage) {
				OutgoingMessage item = (OutgoingMessage) message;

				int indentAdjustment = 0;
				if (chatType == PANEL_CONVERSATION) {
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

				String tmpTime = AppGlobals.formatDate(
						item.getTime(), "HH:mm");
				timeView.setText(tmpTime);

				statusContainer.setVisibility(View.VISIBLE);
				themeManager.applyThemeToView(Preferences.getCurrentTheme(),
						"theme_msg_status_indicator", statusContainer);
				if (messageState == ChatConversation.MessageType.PENDING) {
					themeManager.applyThemeToView(Preferences.getCurrentTheme(),
							"theme_send_pending_icon", statusIcon);
					statusContainer.addView(statusIcon);
				} else if (messageState == ChatConversation.MessageType.NORMAL) {
					if (item.isDelivered()) {
						themeManager.applyThemeToView(Preferences.getCurrentTheme(),
								"theme_send_success_icon", statusIcon);
						statusContainer.addView(statusIcon);
					} else {
						themeManager.applyThemeToView(Preferences.getCurrentTheme(),
								"theme_message_sent_icon", statusIcon);
						statusContainer.addView(statusIcon);
					}
				} else if (messageState == ChatConversation.MessageType.TRANSMITTING) {
					statusIcon.setImageDrawable(null);
					themeManager.applyThemeToView(Preferences.getCurrentTheme(),
							"theme_message_sending_animation", statusIcon);
					final AnimationDrawable frameAnimation = (AnimationDrawable) statusIcon
							.getBackground();
					themeManager.applyThemeToView(Preferences.getCurrentTheme(),
							"theme_msg_status_indicator", statusContainer);
					statusContainer.addView(statusIcon);
					// (re)start the animation from a posted runnable
					chatHandler.post(new Runnable() {
						@Override
						public void run() {
							frameAnimation.stop();
							frameAnimation.start();
						}
					});
				} else if (messageState == ChatConversation.MessageType.ERROR) {
					themeManager.applyThemeToView(Preferences.getCurrentTheme(),
							"theme_send_error_status_icon", statusIcon);
					statusContainer.addView(statusIcon);
				}

				RelativeLayout.LayoutParams statusParam = new RelativeLayout.LayoutParams(
						ROW_STATUS_WIDTH, MAX_TWEET_LENGTH);
				statusParam.addRule(RelativeLayout.BELOW, AVATAR_ID);
				statusParam.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
				statusParam.topMargin = -3;
				statusParam.rightMargin = OUTGOING_STATUS_RIGHT_MARGIN;
				addView(statusLayout, statusParam);

				bubble.setBackgroundResource(R.drawable.bg_bubble_outgoing_selector);
				themeManager.applyThemeToView(Preferences.getCurrentTheme(), "theme_bubble_outgoing",
						bubble);
				themeManager.applyThemeToView(Preferences.getCurrentTheme(), "text_outgoingbubble",
						messageText);

				FrameLayout.LayoutParams errorIconParam = new FrameLayout.LayoutParams(
						LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
				errorIconParam.gravity = Gravity.TOP | Gravity.LEFT;
				errorIcon.setLayoutParams(errorIconParam);

				LinearLayout.LayoutParams bubbleParam;
				LinearLayout.LayoutParams geoParam;

				// Outgoing rows put the geotag icon left of the bubble; incoming rows add it to
				// the right.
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
				// markRead runs from a posted runnable, after binding.
				chatHandler.post(new Runnable() {
					@Override
					public void run() {
						model.markRead();
					}
				});

				int indentAdjustment = 0;
				if (chatType == PANEL_CONVERSATION) {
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

				String tmpTime = AppGlobals.formatDate(
						model.getTimestamp(), "HH:mm");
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
				themeManager.applyThemeToView(Preferences.getCurrentTheme(), "theme_bubble_incoming",
						bubble);
				themeManager.applyThemeToView(Preferences.getCurrentTheme(), "text_incomingbubble",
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
				// Incoming rows keep a right margin except in select mode.
				if (chatType != 2) {
					rowLayoutParam.rightMargin = ROW_SIDE_MARGIN;
				}
				addView(rowLayout, rowLayoutParam);
			}

			Contact contact = currentAccount.getContactManager().getContact(message.getSenderId());
			if (contact != null) {
				String fullName;
				if (contact.getId() != ownUserId) {
					fullName = contact.getName();
				} else {
					fullName = currentAccount.getProfile().getDisplayName();
				}
				getAllaRa().getAvatarCache().loadAvatar(Integer.valueOf(contact.getId()), fullName, avatar);
			}
		}
	}
	private static final int CHAT_MODE_TEXT = 1;

	/**
	 * Same key as EXTRA_SHARE_INAPP_OPTION.
	 */
	public static final String SHARE_VIA_INAPP_SHARE_OPTION = "share_via_inapp_share_option";
}
