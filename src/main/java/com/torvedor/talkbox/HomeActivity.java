/*
 * Shows the signed-in account's recent conversations as a sorted list and lets the user open,
 * shortcut, delete or play the audio of each one. initHome copies the chat manager's entries into
 * RecentItem wrappers, sorts them and binds them through RecentAdapter, then keeps the list
 * current through conversationListener callbacks, which are posted to the main thread. Audio
 * playback belongs to one RecentItem at a time, tracked in currentAudioItem. The proximity
 * listener and the screen-off receiver both act on that item: one switches its stream type, the
 * other stops it. Launch intents can also route straight into a chat, start an update download or
 * trigger a reconnect.
 */
package com.torvedor.talkbox;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.torvedor.talkbox.view.FixedViewFlipper;
import com.torvedor.talkbox.view.Flip3dView;
import com.torvedor.talkbox.view.ProfileImageView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.TimeZone;

import unnamed.ActivityEvent;
import unnamed.Analytics;
import unnamed.AppGlobals;
import unnamed.AudioConfig;
import unnamed.AudioPlayer;
import unnamed.AudioUrlResolver;
import unnamed.BitmapUtils;
import unnamed.ChatConversation;
import unnamed.ChatGroup;
import unnamed.ChatItem;
import unnamed.ChatMessage;
import unnamed.Contact;
import unnamed.ContactEntry;
import unnamed.ContactQuery;
import unnamed.ConversationListener;
import unnamed.Logger;
import unnamed.Preferences;
import unnamed.Session;
import unnamed.TextSizeUtils;

public class HomeActivity extends TalkBoxActivity
{
    public static final String EXTRA_UPDATE_APPLICATION =
        "EXTRA_INTENT_UPDATE_APPLICATION";

    /**
     * Intent extra key; it is declared here but not read by this class.
     */
    public static final String FROM_SIGNUP_FLOW = "isFromSignupFlow";

    /**
     * Boolean intent extra read by handleLaunchIntent; when true and Preferences reports no login,
     * reconnect() is called.
     */
    public static final String MANUAL_LOGIN = "MANUAL_LOGIN";

    /**
     * Boolean intent extra read by handleLaunchIntent; when true, downloadUpdate() is called, and
     * only if the intent has no notification class extra.
     */
    public static final String EXTRA_DOWNLOAD_NEW_VERSION =
        "EXTRA_DOWNLOAD_NEW_VERSION";

    /**
     * Boolean intent extras read once in onCreate; each one, when true, opens its matching prompt
     * dialog over the freshly built home screen.
     */
    public static final String EXTRA_PROMPT_CONNECT_SOCIAL_NETWORK =
        "EXTRA_INTENT_IS_PROMPT_CONNECT_SOCIAL_NETWORK";

    public static final String EXTRA_PROMPT_SYNC_ADDRESSBOOK =
        "EXTRA_INTENT_IS_PROMPT_SYNC_ADDRESSBOOK";

    /**
     * Launcher broadcast action that createShortcut sends to pin a conversation shortcut to the
     * home screen.
     */
    private static final String ACTION_INSTALL_SHORTCUT =
        "com.android.launcher.action.INSTALL_SHORTCUT";

    /**
     * Launcher broadcast action used by removeShortcut; its extras must match the ones the
     * shortcut was installed with.
     */
    private static final String ACTION_UNINSTALL_SHORTCUT =
        "com.android.launcher.action.UNINSTALL_SHORTCUT";

    /**
     * Pattern for rows whose last message is from today, so a message at 9:05 in the morning shows
     * as "9:05 AM".
     */
    private static final String TIME_FORMAT = "h:mm a";
    /**
     * Pattern for rows from the last seven days; it shows the abbreviated weekday name.
     */
    private static final String DAY_FORMAT = "EEE";
    /**
     * Proximity distance limit, in the sensor's own units, below which the phone counts as held
     * near the face.
     */
    private static final float PROXIMITY_THRESHOLD = 5.0f;
    private static final String ACTION_UNLINK = "com.torvedor.talkbox.UNLINK";
    /**
     * Day key used only to test whether two dates fall on the same calendar day: both dates are
     * formatted and the strings compared. It is static and shared by all instances.
     */
    private static SimpleDateFormat DATE_FORMAT = new SimpleDateFormat(
        "yyyyMMdd");
    /**
     * Pixel bounds for emoji drawn inside the text preview of a row; both are 14dp converted to
     * pixels once, when the class loads.
     */
    private static final int MESSAGE_PREVIEW_WIDTH;
    private static final int MESSAGE_PREVIEW_HEIGHT;
    /**
     * Set by ScreenStateReceiver from the screen on and off broadcasts; it is static, so the value
     * outlives any single activity instance.
     */
    private static boolean screenOn = true;

    static {
        // Binds the day key to the device's default time zone, so "same day" means the same local
        // calendar day.
        DATE_FORMAT.setTimeZone(TimeZone.getDefault());
        MESSAGE_PREVIEW_WIDTH = AppGlobals.dpToPx(14.f);
        MESSAGE_PREVIEW_HEIGHT = AppGlobals.dpToPx(14.f);
    }

    /**
     * Current account session, taken in onCreate; it supplies the chat, contact and group managers
     * and the contact query used throughout.
     */
    private Session dataManager;
    private Button actionButton;
    private Button createNewButton;
    private ImageView newsImageView;
    private MenuItem firstMenuItem;
    private MenuItem secondMenuItem;
    private MenuItem thirdMenuItem;
    private ListView recentListView;
    private RecentAdapter recentAdapter;
    private LinearLayout rootLayout;
    private FixedViewFlipper viewFlipper;
    private boolean paused;
    /**
     * The item whose audio is playing, or null when nothing plays. startPlayback sets it and
     * stopPlayback clears it. The avatar click handler checks it so that a second item cannot
     * start while one is already playing.
     */
    private RecentItem currentAudioItem;
    private SensorManager sensorManager;
    private BroadcastReceiver screenReceiver;
    private RelativeLayout tellFriendLayout;
    private Button tellFriendButton;
    private TextView tellFriendText;
    /**
     * RecentItem list backing the adapter. It is re-sorted by refreshList and changed only inside
     * handler-posted runnables or UI callbacks, so the adapter never sees it change off the main
     * thread.
     */
    private ArrayList conversations;
    /**
     * True when the activity was relaunched from the recent-tasks list; handleLaunchIntent is then
     * skipped, so an old intent's chat or update request does not run again.
     */
    private boolean launchedFromHistory;

    /**
     * Created with the activity on the main thread; posting to it moves conversation callbacks
     * onto the thread that may touch views.
     */
    private Handler handler = new Handler();

    /**
     * Latest proximity result. startPlayback reads it to choose the first stream type, and the
     * sensor listener updates it.
     */
    private boolean proximityNear = false;
    /**
     * Switches playback between the loudspeaker-style music stream and the earpiece-style
     * voice-call stream as the phone nears or leaves the face, and dims the screen while near.
     */
    private SensorEventListener proximityListener = new SensorEventListener() {

        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) {
        }

        @Override
        public void onSensorChanged(SensorEvent event) {
            Logger.debug("proximity accuracy changed " + event.values[0]);
            Logger.debug("max range " + event.sensor.getMaximumRange());
            float distance = event.values[0];
            boolean oldProximityNear = proximityNear;
            // Counts as near only when the reading is non-negative and below both the threshold
            // and the sensor's maximum range. On a sensor that reports only 0 or its maximum of
            // 1.0, a reading of 0 is near and 1.0 is not, because 1.0 is not below the maximum
            // range. A reading of 3.0 on a sensor with a maximum range of 8.0 is near.
            proximityNear = distance >= 0 && distance < PROXIMITY_THRESHOLD
                && distance < event.sensor.getMaximumRange();
            // Acts only on a change of state, so repeated near readings do not restart the player.
            // The stream-type check keeps the switch one-directional for each transition.
            if (proximityNear && !oldProximityNear && currentAudioItem != null
                && currentAudioItem.audioMode == AudioPlayer.StreamType.MUSIC) {
                currentAudioItem.switchAudioMode(AudioPlayer.StreamType.VOICE_CALL);
            }
            else if (!proximityNear && oldProximityNear
                && currentAudioItem != null
                && currentAudioItem.audioMode == AudioPlayer.StreamType.VOICE_CALL) {
                currentAudioItem.switchAudioMode(AudioPlayer.StreamType.MUSIC);
            }
            // A brightness of 0.1 dims the window while audio plays near the face. The value -1
            // clears the override and returns the window to the system brightness, including when
            // nothing is playing.
            if (currentAudioItem != null) {
                setScreenBrightness(proximityNear ? 0.1f : -1.0f);
            }
            else {
                setScreenBrightness(-1.0f);
            }
        }
    };

    /**
     * Chat manager callbacks that keep the recent list in step with the data. Each one posts its
     * work to the handler, so the list and adapter change on the main thread only.
     */
    private ConversationListener conversationListener = new ConversationListener()
    {

        @Override
        public void onConversationCreated(final ContactEntry conversation) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // The new item is appended unsorted; refreshList sorts it into place before
                    // the adapter is notified.
                    conversations.add(new RecentItem(conversation));
                    refreshList();
                    Logger.debug("HomeActivity : recent conversation created");
                }
            });
        }

        @Override
        public void onConversationRemoved(final ContactEntry conversation) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // The lookup compares by reference, so removal works only for the same
                    // ContactEntry instance that the list wraps.
                    RecentItem item = findConversation(conversation);
                    // Any current playback is stopped whichever conversation was removed, so a
                    // player is never left running for a row that may be gone.
                    if (currentAudioItem != null) {
                        currentAudioItem.stopPlayback();
                    }
                    // Only a successful removal triggers a refresh; an entry that was never
                    // wrapped leaves the list untouched.
                    if (item != null && conversations.remove(item)) {
                        refreshList();
                    }
                }
            });
        }

        @Override
        public void onConversationUpdated(final ContactEntry conversation) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // The entry is already wrapped, so the update needs only a re-sort and a
                    // rebind.
                    refreshList();
                    Logger.debug("HomeActivity : recent conversation updated");
                }
            });
        }

    };

    protected void onConnectionStateChanged(int newState,
        ActivityEvent sourceEvent) {
        super.onConnectionStateChanged(newState, sourceEvent);
        handler.post(new Runnable() {

            @Override
            public void run() {
            }
        });
    }

    /**
     * Writes the brightness into the window's layout parameters and applies them; a value of -1
     * means no override.
     */
    private void setScreenBrightness(float screenBrightness) {
        WindowManager.LayoutParams attr = getWindow().getAttributes();
        attr.screenBrightness = screenBrightness;
        getWindow().setAttributes(attr);
    }

    /**
     * All set-up is skipped when receiverRegistered is false, so the session, sensors, list and
     * receiver stay unset. onResume and onDestroy guard their use of them for that case.
     */
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (receiverRegistered) {
            // Records a relaunch from the recent-tasks list before initHome runs, because initHome
            // decides from it whether to act on the launch intent.
            if ((getIntent().getFlags() & Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY) != 0) {
                launchedFromHistory = true;
            }
            sensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
            screenReceiver = new ScreenStateReceiver();
            // Zero enter and exit animations make the home screen appear without a transition.
            overridePendingTransition(0, 0);
            dataManager = getAllaRa().getCurrentAccount();
            // Must run after dataManager and screenReceiver are set, because initHome reads the
            // chat manager and registers the receiver.
            initHome();
            if (getIntent().getBooleanExtra(
                EXTRA_PROMPT_CONNECT_SOCIAL_NETWORK, false)) {
                showFacebookConnectPrompt();
            }
            if (getIntent()
                .getBooleanExtra(EXTRA_PROMPT_SYNC_ADDRESSBOOK, false)) {
                showSyncAddressBookPrompt();
            }
            // The flag is cleared before the dialog opens, so the crash report is offered once and
            // not again on a later create.
            if (getAllaRa().hasCrashReport) {
                getAllaRa().hasCrashReport = false;
                showCrashReportDialog("Crash Report");
            }

        }
    }

    /**
     * Consumes the down event for KEYCODE_UNKNOWN so it is not passed to the default handling;
     * onKeyUp then does the work.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_UNKNOWN) {
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * KEYCODE_UNKNOWN or KEYCODE_SYM opens the most recent conversation. After sorting, that is
     * index 0 of the list. With an empty list the key is still consumed and nothing opens.
     */
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_UNKNOWN
            || keyCode == KeyEvent.KEYCODE_SYM) {
            if (conversations != null && conversations.size() > 0) {
                RecentItem item = (RecentItem) conversations.get(0);
                int id = item.conversation.getId();
                boolean isGroup = item.conversation.isGroup();
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setClass(this, ChatActivity.class);
                intent.putExtra("TBID", id);
                intent.putExtra("ISGROUP",
                    isGroup);
                startActivity(intent);
            }

            return true;
        }
        return super.onKeyUp(keyCode, event);
    }

    /**
     * Offers to link a social-network account. The positive button opens InviteFriendsActivity
     * with move-to type "2", and both buttons dismiss the dialog.
     */
    private void showFacebookConnectPrompt() {
        new AlertDialog.Builder(this)
            .setTitle(getString(R.string.Facebook_Connect_Prompt_Title))
            .setMessage(getString(R.string.Facebook_Connect_Prompt_Message))
            .setPositiveButton(R.string.Facebook_Connect_Prompt_Link_Now,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface di, int which) {
                        Intent intent = new Intent(HomeActivity.this,
                            InviteFriendsActivity.class);
                        intent.putExtra(
                            "EXTRA_INTENT_MOVE_TO_TYPE",
                            "2");
                        startActivity(intent);
                        di.dismiss();
                    }
                })
            .setNegativeButton(R.string.Facebook_Connect_Prompt_Link_Later,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface di, int which) {
                        di.dismiss();
                    }
                }).show();
    }

    /**
     * Offers address-book matching; the positive button opens ContactSyncActivity and the negative
     * one only dismisses.
     */
    private void showSyncAddressBookPrompt() {
        new AlertDialog.Builder(this)
            .setTitle(R.string.Address_Book_Matching)
            .setMessage(R.string.Sync_Addressbook_Prompt)
            .setPositiveButton(R.string.Link_Now,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface di, int which) {
                        Intent intent = new Intent();
                        intent.setClass(HomeActivity.this,
                            ContactSyncActivity.class);
                        startActivity(intent);
                        di.dismiss();
                    }
                })
            .setNegativeButton(R.string.Link_Later,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface di, int which) {
                        di.dismiss();
                    }
                }).show();
    }

    /**
     * Builds the home screen in a fixed order. The list is built and sorted, then the layout is
     * inflated and set as the content view, then the listener is attached. updateTellFriend comes
     * after setContentView because it looks views up with findViewById. The launch intent is
     * handled last, once the screen exists.
     */
    private void initHome() {
        // Copies the chat manager's entries first, so wrapping them does not iterate that
        // collection directly.
        ArrayList items =
            new ArrayList(dataManager.getChatManager()
                .getEntries());
        conversations = new ArrayList();
        for (Iterator iterator =
            items.iterator(); iterator.hasNext();) {
            ContactEntry entry =
                (ContactEntry) iterator.next();

            conversations.add(new RecentItem(entry));
        }
        // Orders items with ContactEntry's own comparison before the adapter first reads them.
        Collections.sort(conversations);

        initRecentList();
        setContentView(rootLayout);

        // The listener is added only after the adapter exists, because each callback ends in
        // refreshList.
        dataManager.getChatManager().addListener(conversationListener);

        // Both calls are driven by whether the list has any items, so an empty account shows the
        // empty-list state at once.
        updateNoRecentText(conversations.size() > 0);
        updateTellFriend(conversations.size() > 0);
        // Screen on and off broadcasts feed ScreenStateReceiver, which stops playback when the
        // screen turns off; onDestroy unregisters it.
        IntentFilter screenStateFilter = new IntentFilter(
            Intent.ACTION_SCREEN_ON);
        screenStateFilter.addAction(Intent.ACTION_SCREEN_OFF);
        registerReceiver(screenReceiver, screenStateFilter);

        applyTheme();
        if (!launchedFromHistory) {
            handleLaunchIntent();
        }
    }

    /**
     * Linear search by reference equality; it returns null when no item wraps this exact instance.
     */
    private RecentItem findConversation(ContactEntry conversation) {
        for (Iterator iterator =
            conversations.iterator(); iterator.hasNext();) {
            RecentItem item =
                (RecentItem) iterator.next();
            if (item.conversation == conversation) {
                return item;
            }
        }
        return null;
    }

    /**
     * Installs a launcher shortcut that reopens a conversation. The shortcut targets HomeActivity
     * with a notification class extra naming ChatActivity, so the tap goes through
     * handleLaunchIntent. That path checks the conversation still exists before opening the chat.
     */
    private void createShortcut(String name, int id, boolean isGroup) {
        Intent shortcutIntent = new Intent(Intent.ACTION_MAIN);
        shortcutIntent.setClass(this, HomeActivity.class);
        // A new task with clear-top means a shortcut tap brings up a single home instance instead
        // of stacking another one.
        shortcutIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
            | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        shortcutIntent.putExtra("NOTIFICATION_CLASS",
            ChatActivity.class.getName());
        shortcutIntent.putExtra("TBID", id);
        shortcutIntent.putExtra("ISGROUP",
            isGroup);

        Intent intent = new Intent(ACTION_INSTALL_SHORTCUT);
        intent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, shortcutIntent);
        intent.putExtra(Intent.EXTRA_SHORTCUT_NAME, name);
        // The duplicate extra set to false is passed to the launcher so a second request for the
        // same shortcut does not add another icon.
        intent.putExtra("duplicate", false);

        // Groups use a fixed group icon. A single contact gets an icon built from their cached
        // avatar, and the single-contact icon is used when no bitmap can be built.
        if (isGroup) {
            Intent.ShortcutIconResource iconResource =
                Intent.ShortcutIconResource.fromContext(this,
                    R.drawable.icon_shortcut_group);
            intent.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, iconResource);
        }
        else {
            Bitmap bitmap = BitmapUtils.createShortcutIcon(this,
                getAllaRa().getAvatarCache().getAvatar(
                    Integer.valueOf(id)));

            if (bitmap != null) {
                intent.putExtra(Intent.EXTRA_SHORTCUT_ICON, bitmap);
            }
            else {
                Intent.ShortcutIconResource iconResource =
                    Intent.ShortcutIconResource.fromContext(this,
                        R.drawable.icon_shortcut_single);
                intent.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE,
                    iconResource);
            }
        }
        sendBroadcast(intent);
    }

    /**
     * Sends the launcher's uninstall broadcast. The name and target intent are built here to
     * identify which shortcut to remove.
     */
    private void removeShortcut(String name, int id, boolean isGroup) {
        Intent shortcutIntent = new Intent(Intent.ACTION_MAIN);
        shortcutIntent.setClass(this, ChatActivity.class);
        shortcutIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        shortcutIntent.putExtra("TBID", id);
        shortcutIntent.putExtra("ISGROUP",
            isGroup);

        Intent intent = new Intent();
        intent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, shortcutIntent);
        intent.putExtra(Intent.EXTRA_SHORTCUT_NAME, name);
        intent.setAction(ACTION_UNINSTALL_SHORTCUT);
        sendBroadcast(intent);
    }

    /**
     * Dispatches on the launch intent's extras. A notification class means "open that chat";
     * without one, the update-download and manual-login flags are checked instead.
     */
    private void handleLaunchIntent() {
        Intent intent = getIntent();
        String notificationClassName =
            intent
                .getStringExtra("NOTIFICATION_CLASS");
        // -1 is the fallback id when the intent carries no conversation id.
        int conversationId =
            intent.getIntExtra("TBID", -1);
        boolean isGroup =
            intent.getBooleanExtra("ISGROUP",
                false);

        if (notificationClassName != null) {
            try {
                Class notificationClass =
                    Class.forName(notificationClassName);
                // Opens the chat only when the named class is ChatActivity and the target still
                // exists. Groups are looked up in the chat manager and contacts in the contact
                // manager. A shortcut to a deleted conversation therefore just shows the home
                // list.
                if (notificationClass == ChatActivity.class
                    && (isGroup ? dataManager.getChatManager()
                        .findConversation(conversationId, isGroup) != null
                        : dataManager.getContactManager().getContact(
                            conversationId) != null)) {
                    Intent viewIntent = new Intent(Intent.ACTION_VIEW);
                    viewIntent.setClass(this, notificationClass);
                    viewIntent.putExtra("TBID",
                        conversationId);
                    viewIntent
                        .putExtra("ISGROUP",
                            isGroup);
                    // No animation, so the chat appears directly on top of the home screen being
                    // built.
                    viewIntent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                    startActivity(viewIntent);
                }
            }
            catch (Exception e) {
                // An unknown class name from Class.forName, or any other failure while routing, is
                // printed and the home screen stays shown.
                e.printStackTrace();
            }
        }
        else {
            if (intent.getBooleanExtra(EXTRA_DOWNLOAD_NEW_VERSION, false)) {
                downloadUpdate();
            }
            if (intent.getBooleanExtra(MANUAL_LOGIN, false)) {
                if (!Preferences.isLoggedIn()) {
                    reconnect();
                }
            }
        }
    }

    /**
     * Registers for proximity updates on every resume; onPause unregisters, so the sensor is used
     * only while the activity is in front.
     */
    public void onResume() {
        super.onResume();
        sensorManager
            .registerListener(proximityListener,
                sensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY),
                SensorManager.SENSOR_DELAY_NORMAL);
        // Guards against resuming after onCreate skipped set-up, when there is no session or list
        // to refresh.
        if (dataManager != null) {
            refreshList();
        }
        // Loads the news banner only when the news is unread and has an image URL, and only while
        // the banner is not already visible. The display width in pixels is appended to the URL,
        // so a 480-pixel-wide screen requests "&width=480".
        if (!Preferences.isNewsRead() && Preferences.getNewsImageUrl() != null) {
            if (newsImageView.getVisibility() != View.VISIBLE) {
                Logger.info("isRead = " + Preferences.isNewsRead());
                loadNewsImage(Preferences.getNewsImageUrl() + "&width="
                    + getWindowManager().getDefaultDisplay().getWidth(),
                    newsImageView);
            }
        }
    }

    public void onPause() {
        super.onPause();
        // Errors from unregistering are swallowed so pausing cannot fail.
        try {
            sensorManager.unregisterListener(proximityListener);
        }
        catch (Exception e) {
        }
    }

    /**
     * Playback stops whenever the activity leaves the screen, so audio does not continue in the
     * background.
     */
    public void onStop() {
        super.onStop();
        if (currentAudioItem != null) {
            currentAudioItem.stopPlayback();
        }
    }

    /**
     * Undoes what initHome set up: it detaches the conversation listener and unregisters the
     * screen receiver. Both are inside the same receiverRegistered guard that onCreate used.
     */
    public void onDestroy() {
        super.onDestroy();
        if (receiverRegistered) {
            if (dataManager != null) {
                dataManager.getChatManager().removeListener(
                    conversationListener);
            }
            // unregisterReceiver throws when the receiver is not registered; that exception is
            // swallowed here.
            try {
                unregisterReceiver(screenReceiver);
            }
            catch (Exception e) {
            }
        }
    }

    /**
     * Back first closes an open menu and finishes the activity only when no menu is showing.
     */
    public void onBackPressed() {
        if (showMenu && menuOpen) {
            toggleMenu();
        }
        else {
            finish();
        }
    }

    /**
     * Reapplies the current theme to this screen's own views. The tell-friend views are
     * null-checked because updateTellFriend assigns them. Notifying the adapter makes getView
     * rebuild any row whose holder carries an older theme name.
     */
    @Override
    public void applyTheme() {
        super.applyTheme();
        themeManager.applyThemeToView(Preferences.getCurrentTheme(),
            "theme_addtogroup_button", createNewButton);
        if (tellFriendText != null) {
            themeManager.applyThemeToView(Preferences.getCurrentTheme(),
                "text_hint_label", tellFriendText);
        }
        if (tellFriendButton != null) {
            themeManager.applyThemeToView(Preferences.getCurrentTheme(),
                "button_positive", tellFriendButton);
        }

        if (recentAdapter != null) {
            recentAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Inflates the home layout into rootLayout and wires its controls: the news banner, the
     * create-group button, and the list with its tap and long-press handlers. It must run before
     * setContentView(rootLayout).
     */
    private void initRecentList() {
        rootLayout =
            (LinearLayout) LayoutInflater.from(this).inflate(
                R.layout.home, null);
        createNewButton = (Button) rootLayout
            .findViewById(R.id.btn_create_new);
        newsImageView = (ImageView) rootLayout
            .findViewById(R.id.recentNewsView);
        // The banner starts hidden until onResume or refreshUnreadNews loads an unread news image.
        newsImageView.setVisibility(View.GONE);
        newsImageView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.setClass(HomeActivity.this, NewsFeedActivity.class);

                intent.putExtra(WebViewActivity.EXTRA_URL, Preferences
                    .getNewsFeedUrl());
                intent
                    .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);

                // Opening the news hides the banner and marks the news read, so the unread checks
                // in onResume and refreshUnreadNews stop loading it.
                newsImageView.setVisibility(View.GONE);
                Preferences.setNewsRead(true);
            }
        });

        // Opens AddToGroupActivity with CREATE_CHAT set, to start a new group chat.
        createNewButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Analytics.logEvent("Button/Recent/Create_Group");
                Intent i = new Intent(Intent.ACTION_VIEW);
                i.setClass(HomeActivity.this, AddToGroupActivity.class);
                i.putExtra("CREATE_CHAT", true);
                startActivity(i);
            }
        });

        recentListView =
            (ListView) rootLayout
                .findViewById(R.id.recentListView);
        recentAdapter = new RecentAdapter();
        recentListView.setAdapter(recentAdapter);
        // A transparent cache hint and selector keep the themed row backgrounds showing while
        // scrolling and pressing.
        recentListView.setAlwaysDrawnWithCacheEnabled(false);
        recentListView.setCacheColorHint(Color.TRANSPARENT);
        recentListView.setSelector(new ColorDrawable(Color.TRANSPARENT));
        recentListView.setDividerHeight(2);
        // A tap opens the chat for the tapped row, passing its id and group flag as the TBID and
        // ISGROUP extras.
        recentListView
            .setOnItemClickListener(new AdapterView.OnItemClickListener() {
                public void onItemClick(AdapterView parent, View view,
                    int position, long id) {
                    RecentItem item =
                        (RecentItem) recentAdapter
                            .getItem(position);
                    Intent i = new Intent(Intent.ACTION_VIEW);
                    i.setClass(HomeActivity.this,
                        ChatActivity.class);
                    i.putExtra("TBID",
                        item.conversation.getId());
                    i.putExtra("ISGROUP",
                        item.conversation.isGroup());
                    startActivity(i);
                }
            });

        // A long press opens a translucent, full-width dialog with add-shortcut, open-chat and
        // delete actions for the pressed row. Returning true consumes the press, so a tap is not
        // also delivered.
        recentListView
            .setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
                public boolean onItemLongClick(AdapterView parent, View view,
                    int position, long id) {
                    final Context context = HomeActivity.this;
                    final Dialog dialog =
                        new Dialog(context,
                            android.R.style.Theme_Translucent_NoTitleBar);
                    dialog.setContentView(R.layout.conversation_dialog);
                    int width = android.view.ViewGroup.LayoutParams.FILL_PARENT;
                    int height =
                        android.view.ViewGroup.LayoutParams.WRAP_CONTENT;
                    dialog.getWindow().setLayout(width, height);
                    LinearLayout layout =
                        (LinearLayout) dialog
                            .findViewById(R.id.conversation_dialog_root_layout);
                    // The item is read once when the dialog opens, so every button acts on that
                    // row even if the list is re-sorted while the dialog is showing.
                    final RecentItem item =
                        (RecentItem) recentAdapter
                            .getItem(position);
                    Button addShortcut =
                        (Button) dialog
                            .findViewById(R.id.add_shortcut_button);
                    addShortcut.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View v) {
                            dialog.dismiss();

                            int id = item.conversation.getId();
                            boolean isGroup = item.conversation.isGroup();

                            if (isGroup) {
                                // The shortcut name for a group is its own name, unless the name
                                // is null or equals the placeholder default-name constant; then
                                // the generated default name is used. A group or contact that can
                                // no longer be found gets no shortcut.
                                ChatGroup group =
                                    dataManager.getGroupManager().getGroup(id);
                                if (group != null) {
                                    String name =
                                        (group.getName() != null && !group
                                            .getName()
                                            .equals("_?Talkbox?_Group_Default_Name__")) ? group
                                            .getName() : group.getDefaultName();
                                    createShortcut(name, id, isGroup);
                                }
                            }
                            else {
                                Contact contact =
                                    dataManager.getContactManager().getContact(
                                        id);
                                if (contact != null) {
                                    String name = contact.getName();
                                    createShortcut(name, id, isGroup);
                                }
                            }
                        }
                    });
                    Button openChat =
                        (Button) dialog
                            .findViewById(R.id.goto_conversation_button);
                    openChat.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View v) {
                            dialog.dismiss();
                            Intent i = new Intent(Intent.ACTION_VIEW);
                            i.setClass(HomeActivity.this,
                                ChatActivity.class);
                            i.putExtra("TBID",
                                item.conversation.getId());
                            i.putExtra("ISGROUP",
                                item.conversation.isGroup());
                            startActivity(i);
                        }
                    });
                    Button deleteConversation =
                        (Button) dialog
                            .findViewById(R.id.remove_conversation_button);
                    // Deleting asks for confirmation first. Confirming closes both dialogs,
                    // deletes the conversation through the chat manager and clears its
                    // notification.
                    deleteConversation
                        .setOnClickListener(new View.OnClickListener() {
                            public void onClick(View v) {
                                new AlertDialog.Builder(context)
                                    .setMessage(
                                        getString(R.string.Delete_Conversation_History)
                                            + "?")
                                    .setPositiveButton(R.string.Confirm,
                                        new DialogInterface.OnClickListener() {

                                            @Override
                                            public void onClick(
                                                DialogInterface di,
                                                int which) {
                                                di.dismiss();
                                                dialog.dismiss();
                                                ContactEntry conversation =
                                                    item.conversation;
                                                // The row is not removed here; the list drops items
                                                // only in onConversationRemoved.
                                                dataManager
                                                    .getChatManager()
                                                    .deleteConversation(
                                                        conversation);
                                                getAllaRa()
                                                    .clearNotification(
                                                        conversation.getId(),
                                                        conversation.isGroup());
                                            }
                                        })
                                    .setNegativeButton(R.string.Cancel,
                                        new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(
                                                DialogInterface di,
                                                int which) {
                                                di.dismiss();
                                            }
                                        }).create().show();
                            }
                        });
                    // The dialog's views are themed after all listeners are set and just before it
                    // is shown.
                    themeManager.applyThemeToView(Preferences.getCurrentTheme(),
                        "theme_dialog_background", layout);
                    themeManager.applyThemeToView(Preferences.getCurrentTheme(),
                        "button_dialog_positive", addShortcut);
                    themeManager.applyThemeToView(Preferences.getCurrentTheme(),
                        "button_dialog_positive", openChat);
                    themeManager.applyThemeToView(Preferences.getCurrentTheme(),
                        "button_dialog_negative",
                        deleteConversation);
                    dialog.show();
                    return true;
                }
            });
    }

    /**
     * Re-sorts the items, rebinds the visible rows and updates the empty-list and tell-friend
     * states. It must run on the main thread because the adapter reads conversations directly.
     */
    private void refreshList() {
        Collections.sort(conversations);
        recentAdapter.notifyDataSetChanged();
        updateNoRecentText(recentAdapter.getCount() > 0);
        updateTellFriend(conversations.size() > 0);
    }

    /**
     * After a login succeeds, the unread news banner is checked again.
     */
    protected void onLoginSuccess() {
        refreshUnreadNews();
    }

    /**
     * The URL serves as both the cache key and the source for loading into the given view.
     */
    private void loadNewsImage(String url, ImageView main) {
        getAllaRa().getAvatarCache().loadImage(url, url, main);
    }

    /**
     * Wraps one conversation with its row's playback state. isPlaying marks active audio, and
     * hasUnread marks a flip animation that the next bind should play. Items sort by their
     * ContactEntry.
     */
    class RecentItem implements Comparable {

        private ContactEntry conversation;
        private AudioPlayer audioPlayer;
        private boolean isPlaying;
        private boolean hasUnread;
        /**
         * Stream type the current player was started with; the sensor listener compares it before
         * switching.
         */
        private AudioPlayer.StreamType audioMode;

        /**
         * Raw Comparable: any other type passed in fails the cast.
         */
        public int compareTo(Object object) {
            return compareByTime((RecentItem) object);
        }

        public RecentItem(ContactEntry conversation) {
            this.conversation = conversation;
        }

        /**
         * Delegates ordering to ContactEntry's own compareTo, so sort order is whatever that type
         * defines.
         */
        public int compareByTime(RecentItem other) {
            return conversation.compareTo(other.conversation);
        }

        /**
         * Starts the latest audio message of this conversation's session, if there is one. It
         * returns false when there is none, so the caller can stop instead.
         */
        private boolean tryStartAudio() {
            ChatMessage message =
                dataManager
                    .getChatManager()
                    .getChatSession(conversation.getId(),
                        conversation.isGroup()).getLatestAudioMessage();
            if (message != null) {
                startPlayback(message);
                return true;
            }
            return false;
        }

        /**
         * Builds a streaming player for the resolved audio path. Its completion callback chains
         * playback: while still marked playing, it asks for the latest audio message again, and it
         * stops only when none is returned.
         */
        private AudioPlayer createAudioPlayer(String audioPath) {
            Logger.debug("Audio path : " + audioPath);
            return new AudioPlayer(getApplicationContext(), audioPath,
                AudioConfig.DEFAULT, AudioPlayer.Source.STREAMING,
                new AudioPlayer.OnCompletionListener() {
                    @Override
                    public void onCompletion() {
                        if (isPlaying && !tryStartAudio()) {
                            stopPlayback();
                        }
                    }
                });
        }

        /**
         * Starts a new player for the message and marks the message played. The stream type
         * follows the current proximity reading: voice-call when near, music otherwise.
         */
        private synchronized void startPlayback(ChatMessage message) {
            audioPlayer =
                createAudioPlayer(AudioUrlResolver.resolve(dataManager,
                    message));
            message.markPlayed();

            audioMode =
                proximityNear ? AudioPlayer.StreamType.VOICE_CALL
                    : AudioPlayer.StreamType.MUSIC;
            audioPlayer.start(audioMode);

            // Only the first start of a run sets the flags and rebinds, so a chained next message
            // does not replay the flip animation.
            if (!isPlaying) {
                hasUnread = true;
                isPlaying = true;
                recentAdapter.notifyDataSetChanged();
            }
            // Registers this item as the single active player that the sensor listener, screen
            // receiver and lifecycle methods act on.
            currentAudioItem = this;
        }

        /**
         * Requires an active player, since audioPlayer is dereferenced without a check. Clearing
         * isPlaying first also makes a pending completion callback skip chaining.
         */
        private synchronized void stopPlayback() {
            isPlaying = false;
            currentAudioItem = null;

            audioPlayer.stop();

            audioPlayer = null;

            // When the row is on screen, hasUnread queues a flip back on the next bind. Off
            // screen, the flag is cleared, so the row is later bound straight into its idle face
            // without animation. indexOf uses reference equality here, since the items define no
            // equals.
            int firstPosition = recentListView.getFirstVisiblePosition();
            int lastPosition = recentListView.getLastVisiblePosition();
            int index = conversations.indexOf(this);

            if (index >= firstPosition && index <= lastPosition) {
                hasUnread = true;
                recentAdapter.notifyDataSetChanged();
            }
            else {
                hasUnread = false;
            }
        }

        /**
         * Restarts the player in the new stream type; it does nothing when not playing or when the
         * type is unchanged.
         */
        private synchronized void switchAudioMode(AudioPlayer.StreamType newMode) {
            if (isPlaying && newMode != audioMode) {
                audioPlayer.stop();

                audioMode = newMode;
                audioPlayer.start(newMode);
            }
        }
    }

    /**
     * Caches a row's child views so rebinding avoids repeated findViewById calls.
     */
    static final class ViewHolder {

        Flip3dView avatarView;
        ImageView statusIcon;
        ImageView messageTypeIcon;
        TextView unreadText;
        TextView nameText;
        TextView timeText;
        TextView previewText;
        TextView peopleCountText;
        LinearLayout groupLayout;
        ImageView groupIcon;
        /**
         * Name of the theme the row was built under; getView compares it with the current theme to
         * decide whether to inflate the row again.
         */
        String tagName;

        private ViewHolder() {
        }

        public void setTagName(String tagName) {
            this.tagName = tagName;
        }

        public String getTagName() {
            return tagName;
        }
    }

    /**
     * Binds the sorted conversations list to recent_item rows; each position's id is simply the
     * position.
     */
    class RecentAdapter extends BaseAdapter {

        public RecentAdapter() {
        }

        @Override
        public int getCount() {
            return conversations.size();
        }

        @Override
        public Object getItem(int position) {
            return conversations.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        /**
         * Inflates a row without attaching it to the parent, then builds its holder and applies
         * the current theme.
         */
        private View createItemView(ViewGroup parent, int position) {
            View convertView =
                getLayoutInflater().inflate(R.layout.recent_item, parent, false);
            initViewHolder(convertView, position);
            return convertView;
        }

        /**
         * Looks up the row's views once, stores them in a holder set as the view's tag, and themes
         * them. The theme name is stored last, so getView can detect a later theme change.
         */
        private void initViewHolder(View convertView, int position) {
            ViewHolder holder = new ViewHolder();
            holder.avatarView =
                (Flip3dView) convertView
                    .findViewById(R.id.avatar_image);
            holder.unreadText =
                (TextView) convertView.findViewById(R.id.unread_text);
            holder.groupLayout =
                (LinearLayout) convertView
                    .findViewById(R.id.group_layout);
            holder.nameText =
                (TextView) convertView
                    .findViewById(R.id.usernames);
            holder.timeText =
                (TextView) convertView
                    .findViewById(R.id.last_msg_time);
            holder.previewText =
                (TextView) convertView
                    .findViewById(R.id.text_view);
            holder.peopleCountText =
                (TextView) convertView
                    .findViewById(R.id.num_people_in_chat);
            holder.groupIcon =
                (ImageView) convertView
                    .findViewById(R.id.group_icon);
            holder.messageTypeIcon =
                (ImageView) convertView
                    .findViewById(R.id.message_type_icon);
            holder.statusIcon =
                (ImageView) convertView
                    .findViewById(R.id.message_status_icon);
            convertView.setTag(holder);
            themeManager.applyThemeToView(Preferences.getCurrentTheme(),
                "theme_recent_unread_icon", holder.unreadText);
            themeManager.applyThemeToView(Preferences.getCurrentTheme(),
                "theme_list_background", convertView);
            themeManager.applyThemeToView(Preferences.getCurrentTheme(),
                "text_recent_preview", holder.previewText);
            themeManager.applyThemeToView(Preferences.getCurrentTheme(),
                "text_recent_message_time", holder.timeText);
            themeManager.applyThemeToView(Preferences.getCurrentTheme(),
                "text_recent_num_group_members", holder.peopleCountText);
            holder.setTagName(Preferences.getCurrentTheme());
        }

        /**
         * Fills one row from its item: avatar, unread badge, flip state, name, time, message-type
         * icon, preview text and send-status icon. Every branch sets visibility explicitly,
         * because recycled rows keep whatever the previous item left.
         */
        private void bindConversation(final View convertView,
            final RecentItem item) {
            ContactEntry conversation = item.conversation;
            ViewHolder holder = (ViewHolder) convertView.getTag();
            final Flip3dView avatar = holder.avatarView;
            // The front image is typed as group or personal before avatars load into it.
            avatar.getFrontImage().setType(
                conversation.isGroup() ? ProfileImageView.ProfileType.GORUP
                    : ProfileImageView.ProfileType.PERSONAL);
            // A group avatar has three slots. Members fill them first, then pending members, then
            // placeholders with id 0 and no URL. With five members, slots 0 to 2 are members and
            // pending members are skipped. With one member and one pending member, slot 0 is the
            // member, slot 1 is pending, and slot 2 is a pending placeholder.
            if (conversation.isGroup()) {
                ChatGroup group =
                    dataManager.getGroupManager().getGroup(
                        conversation.getId());
                if (group != null) {
                    List members = group.getMembers();
                    int size = members.size();
                    int i = 0;
                    for (; i < size && i < 3; ++i) {
                        Contact member = (Contact) members.get(i);
                        // A null member still fills its slot with a placeholder, so the slot does
                        // not keep an image from a recycled row.
                        if (member != null) {
                            getAllaRa().getAvatarCache().loadGroupMemberAvatar(
                                Integer.valueOf(member.getId()),
                                member.getAvatarUrl(), avatar.getFrontImage(),
                                i, false);
                        }
                        else {
                            getAllaRa().getAvatarCache().loadGroupMemberAvatar(
                                Integer.valueOf(0), null,
                                avatar.getFrontImage(), i, false);
                        }
                    }
                    // i carries over from the member loop, so pending members fill only the slots
                    // that members left empty; the true flag marks those slots as pending.
                    if (i < 3) {
                        List pendingMembers = group.getPendingMembers();
                        int pendingSize = pendingMembers.size();
                        int pi = 0;
                        for (; i < 3; ++i) {
                            Contact pendingMember = null;
                            if (pi < pendingSize) {
                                pendingMember =
                                    (Contact) pendingMembers
                                        .get(pi);
                                pi++;
                            }
                            if (pendingMember != null) {
                                getAllaRa().getAvatarCache()
                                    .loadGroupMemberAvatar(
                                        Integer.valueOf(pendingMember.getId()),
                                        pendingMember.getAvatarUrl(),
                                        avatar.getFrontImage(), i, true);
                            }
                            else {
                                getAllaRa().getAvatarCache()
                                    .loadGroupMemberAvatar(Integer.valueOf(0), null,
                                        avatar.getFrontImage(), i, true);
                            }
                        }
                    }
                }
            }
            else {
                // A contact that is no longer found shows a placeholder avatar with id 0 and no
                // URL.
                Contact member =
                    dataManager.getContactManager().getContact(
                        conversation.getId());
                if (member != null) {
                    getAllaRa().getAvatarCache().loadAvatar(
                        Integer.valueOf(member.getId()), member.getAvatarUrl(),
                        avatar.getFrontImage());
                }
                else {
                    getAllaRa().getAvatarCache().loadAvatar(
                        Integer.valueOf(0), null, avatar.getFrontImage());
                }
            }
            int unreadCount = conversation.getUnreadCount();
            if (unreadCount > 0) {
                // The badge uses a smaller text size from three digits: 99 is drawn at 14 and 100
                // at 12.
                if (unreadCount >= 100) {
                    holder.unreadText.setTextSize(12);
                }
                else {
                    holder.unreadText.setTextSize(14);
                }
                holder.unreadText.setText(String.valueOf(unreadCount));
                // While audio plays the badge is not made visible here; the flip branch below
                // hides it instead.
                if (!item.isPlaying) {
                    holder.unreadText.setVisibility(View.VISIBLE);
                }
                if (conversation.getAudioCount() > 0) {
                    avatar.getFrontImage().setShowPlayImage(true);
                }
                else {
                    avatar.getFrontImage().setShowPlayImage(false);
                }
            }
            else {
                holder.unreadText.setVisibility(View.INVISIBLE);
                avatar.getFrontImage().setShowPlayImage(false);
            }
            // Tapping the avatar is ignored mid-flip. Otherwise it stops this row's audio when
            // playing, or starts audio only when no other item is playing.
            holder.avatarView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (!avatar.isFlipping()) {
                        if (item.isPlaying) {
                            item.stopPlayback();
                        }
                        else if (currentAudioItem == null) {
                            item.tryStartAudio();
                        }
                    }
                }
            });
            // Cancels any animation left from the view's previous item before choosing the face.
            avatar.cancelAnimations();

            // Playing with a pending flip, or idle with none, starts on the back face; the other
            // two states start on the front. Together with the flip below, a row settles on the
            // front while playing and on the back while idle.
            if (item.isPlaying && item.hasUnread
                || !item.isPlaying && !item.hasUnread) {
                avatar.showBack();
            }
            else {
                avatar.showFront();
            }

            // A pending flip is animated once, and the flag is cleared so the next rebind does not
            // replay it.
            if (item.hasUnread) {
                if (item.isPlaying) {
                    holder.unreadText.setVisibility(View.GONE);
                }
                avatar.flip();
                item.hasUnread = false;
            }

            // The group name branch matches the shortcut naming rule: a real name uses one text
            // style, and the default name uses a smaller style. That default name's size comes
            // from fitTextSize. The group row also shows its member count and a bottom-centred
            // time.
            if (conversation.isGroup()) {
                ChatGroup group =
                    dataManager.getGroupManager().getGroup(
                        conversation.getId());
                if (group != null) {
                    if (group.getName() != null
                        && !group.getName().equals(
                            "_?Talkbox?_Group_Default_Name__")) {
                        holder.nameText.setText(group.getName());
                        themeManager.applyThemeToView(Preferences.getCurrentTheme(),
                            "text_list_content2",
                            holder.nameText);
                    }
                    else {
                        holder.nameText.setText(group.getDefaultName());
                        themeManager.applyThemeToView(Preferences.getCurrentTheme(),
                            "text_list_content2_small",
                            holder.nameText);
                        holder.nameText.setTextSize(TextSizeUtils
                            .fitTextSize(HomeActivity.this, 14f, 120, 250,
                                holder.nameText.getText(), 10f));
                    }
                    holder.groupLayout.setVisibility(View.VISIBLE);
                    themeManager.applyThemeToView(Preferences.getCurrentTheme(),
                        "theme_recent_group_icon",
                        holder.groupIcon);
                    ((FrameLayout.LayoutParams) holder.timeText.getLayoutParams()).gravity =
                        Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
                    holder.peopleCountText.setText(String.valueOf(group
                        .getMemberCount()));
                }
            }
            else {
                Contact contact =
                    dataManager.getContactManager().getContact(
                        conversation.getId());
                // Contact rows hide the group layout and centre the time. Registered and
                // unregistered contacts get different text colours and theme styles.
                if (contact != null) {
                    holder.nameText.setText(contact.getName());
                    holder.nameText.setTextSize(20);
                    holder.groupLayout.setVisibility(View.GONE);
                    ((FrameLayout.LayoutParams) holder.timeText.getLayoutParams()).gravity =
                        Gravity.CENTER;
                    if (contact.isRegistered()) {
                        holder.nameText.setTextColor(0xFF6B6522);
                        themeManager.applyThemeToView(Preferences.getCurrentTheme(),
                            "text_list_content1",
                            holder.nameText);
                    }
                    else {
                        holder.nameText.setTextColor(0xFF111111);
                        themeManager.applyThemeToView(Preferences.getCurrentTheme(),
                            "text_list_content2",
                            holder.nameText);
                    }
                }
            }

            // Picks the time label by age. A same-day date, compared by yyyyMMdd key, shows the
            // clock time. A date after the point seven days ago shows the weekday. Anything older
            // uses the DateFormat string resource.
            Date date = conversation.getDate();
            if (DATE_FORMAT.format(date)
                .equals(DATE_FORMAT.format(new Date()))) {
                holder.timeText.setText(AppGlobals.formatDate(date, TIME_FORMAT));
            }
            else {
                Calendar cutOff = Calendar.getInstance();
                cutOff.add(Calendar.DAY_OF_MONTH, -7);
                if (date.after(cutOff.getTime())) {
                    holder.timeText.setText(AppGlobals.formatDate(date, DAY_FORMAT));
                }
                else {
                    holder.timeText.setText(AppGlobals.formatDate(date,
                        getString(R.string.DateFormat)));
                }
            }
            // A row with no last message hides its type icon, status icon and preview.
            ChatConversation lastMessage = conversation.getLastMessage();
            if (lastMessage != null) {
                if (lastMessage.getContentType() == ChatConversation.ContentType.VOICE) {
                    holder.messageTypeIcon.setVisibility(View.VISIBLE);
                    themeManager.applyThemeToView(Preferences.getCurrentTheme(),
                        "theme_recent_type_icon_voice",
                        holder.messageTypeIcon);
                    // A voice message shows its formatted length followed by " s", and the preview
                    // is hidden when the length is zero.
                    if (lastMessage.getVoiceLength() != 0) {
                        holder.previewText.setVisibility(View.VISIBLE);
                        holder.previewText.setText(AppGlobals
                            .formatDuration(lastMessage.getVoiceLength()) + " s");
                    }
                    else {
                        holder.previewText.setVisibility(View.GONE);
                    }
                }
                else if (lastMessage.getContentType() == ChatConversation.ContentType.IMAGE) {
                    holder.messageTypeIcon.setVisibility(View.VISIBLE);
                    holder.previewText.setVisibility(View.GONE);
                    themeManager.applyThemeToView(Preferences.getCurrentTheme(),
                        "theme_recent_type_icon_image",
                        holder.messageTypeIcon);
                }
                else if (lastMessage.getContentType() == ChatConversation.ContentType.TEXT) {
                    holder.messageTypeIcon.setVisibility(View.GONE);
                    holder.previewText.setVisibility(View.VISIBLE);
                    // A text preview is built with emoji spans sized to the 14dp preview bounds,
                    // using the emoticon sets from the resource manager.
                    holder.previewText.setText(ChatActivity.buildEmojiSpans(
                        getApplicationContext(),
                        lastMessage.getText(), MESSAGE_PREVIEW_WIDTH,
                        MESSAGE_PREVIEW_HEIGHT, getAllaRa().getServices().getResourceManager()
                            .getEmoticonStore().getEmoticonSets()));
                }
                // A normal status hides the status icon and an error status shows the themed
                // warning icon. Any other status shows the pending icon, and only when the message
                // is a ChatItem.
                if (lastMessage.getStatus() == ChatConversation.MessageType.NORMAL) {
                    holder.statusIcon.setVisibility(View.GONE);
                }
                else if (lastMessage.getStatus() == ChatConversation.MessageType.ERROR) {
                    holder.statusIcon.setImageResource(R.drawable.warning);
                    holder.statusIcon.setVisibility(View.VISIBLE);
                    themeManager.applyThemeToView(Preferences.getCurrentTheme(),
                        "theme_recent_status_icon",
                        holder.statusIcon);
                }
                else if (lastMessage instanceof ChatItem) {
                    holder.statusIcon.setImageResource(R.drawable.pending);
                    holder.statusIcon.setVisibility(View.VISIBLE);
                }
            }
            else {
                holder.messageTypeIcon.setVisibility(View.INVISIBLE);
                holder.statusIcon.setVisibility(View.INVISIBLE);
                holder.previewText.setVisibility(View.INVISIBLE);
            }
        }

        /**
         * Reuses a recycled row only when it has a holder built under the current theme. A null
         * view, a missing tag or a theme change means a fresh row is inflated before binding.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = createItemView(parent, position);
            }
            else if (convertView.getTag() != null) {
                ViewHolder holder = (ViewHolder) convertView.getTag();
                String tag = Preferences.getCurrentTheme();
                if (!tag.equals(holder.getTagName())) {
                    convertView = createItemView(parent, position);
                }
            }
            else {
                convertView = createItemView(parent, position);
            }
            bindConversation(convertView,
                (RecentItem) conversations.get(position));
            return convertView;
        }
    }

    /**
     * Tracks screen on and off broadcasts. When the screen turns off, any current playback is
     * stopped.
     */
    class ScreenStateReceiver extends BroadcastReceiver
    {

        private ScreenStateReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals(Intent.ACTION_SCREEN_OFF)) {
                screenOn = false;
                if (currentAudioItem != null) {
                    currentAudioItem.stopPlayback();
                }
            }
            else if (intent.getAction().equals(Intent.ACTION_SCREEN_ON)) {
                screenOn = true;
            }
        }
    };

    /**
     * Shows the news banner on demand, with the same unread and URL checks as onResume but without
     * the visibility check.
     */
    public void refreshUnreadNews() {

        if (!Preferences.isNewsRead() && Preferences.getNewsImageUrl() != null) {
            Logger.info("isRead = " + Preferences.isNewsRead());
            loadNewsImage(Preferences.getNewsImageUrl() + "&width="
                + getWindowManager().getDefaultDisplay().getWidth(),
                newsImageView);
        }
    }

    /**
     * Shows the tell-friend panel only when the contact query returns a cursor with no rows. A
     * null cursor keeps the panel hidden. The cursor is closed once counted.
     */
    protected void updateTellFriend(boolean conversation) {
        boolean visible = false;
        Cursor cursor =
            dataManager.getContactQuery().queryContacts(
                ContactQuery.SortOrder.DISPLAYNAME_ASC);
        visible = (cursor != null && cursor.getCount() == 0);
        if (cursor != null) {
            cursor.close();
        }

        // The views are looked up in the content view on each call, so this must run after
        // setContentView. It also rebinds the button, which opens InviteFriendsActivity with
        // move-to type "1".
        tellFriendLayout =
            (RelativeLayout) findViewById(R.id.tell_friend);
        tellFriendLayout.setVisibility(visible ? View.VISIBLE : View.GONE);

        tellFriendText =
            (TextView) findViewById(R.id.tell_friend_text);

        tellFriendButton =
            (Button) findViewById(R.id.tell_friend_button);

        tellFriendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i =
                    new Intent(HomeActivity.this, InviteFriendsActivity.class);
                i.putExtra("EXTRA_INTENT_MOVE_TO_TYPE",
                    "1");
                startActivity(i);
            }
        });
        themeManager.applyThemeToView(Preferences.getCurrentTheme(),
            "text_hint_label", tellFriendText);
    }
}
