/*
 * Robolectric tests that drive the app's application-wide behaviour against the local server that
 * ServerRule runs: the crash report on the next start, notifications for messages and friend
 * events, push registration and delivery, the background session timeout, reconnecting after a
 * connectivity change, the FacebookActivity result, the alarm timer and heartbeat services, voice
 * recording and the boot receiver. Most tests first create users and log in through the rule, then
 * poll with waitFor, because server traffic arrives on other threads. The helpers at the end read
 * posted notifications through the shadow NotificationManager, recover the intent each one opens,
 * and fire alarms by sending their PendingIntent and then draining the main looper with idle.
 */
package com.torvedor.talkbox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static com.torvedor.talkbox.ServerRule.idle;
import static com.torvedor.talkbox.ServerRule.waitFor;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Environment;

import com.torvedor.talkbox.service.AlarmTimerService;
import com.torvedor.talkbox.service.AndroidHeartBeatService;
import com.torvedor.talkbox.service.TBRecordService;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;

import example.NativeStart;
import tb.audio.packet.TBTCPVoicePacket;
import unnamed.Account;
import unnamed.AppGlobals;
import unnamed.CrashHandler;
import unnamed.HeartBeatScheduler;
import unnamed.Preferences;
import unnamed.VoiceItem;

/** The app-wide parts: notifications, push, the crash report, the Facebook screen and the app's own services. */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class AppPartsTest {

    /**
     * JUnit requires a rule field to be public; the rule supplies the server, addUser and login,
     * and the static idle and waitFor helpers.
     */
    @Rule
    public final ServerRule rule = new ServerRule();

    private TalkBoxApplication app;

    @Before
    public void setUp() {
        app = (TalkBoxApplication) RuntimeEnvironment.getApplication();
        // Logs and voice files are written under the external storage directory, so the crash and
        // recording tests need it reported as mounted.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    }

    /** The app as Android starts it after its last run ended in an uncaught exception. */
    public static class CrashedBefore extends TalkBoxApplication {
        @Override
        public void onCreate() {
            // The last run was in front (its log on) when the fault came.
            AppGlobals.appContext = this;
            // The application is created before setUp runs, so the mounted state has to be set
            // here as well.
            ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
            // With logging on, the fault text reaches the log file, and the test later finds it in
            // TBLog_Old.txt.
            unnamed.Logger.enabled = true;
            Thread last = new Thread(() -> {
                throw new IllegalStateException("the last run's fault");
            });
            // The handler is set on this thread only, so the thrown exception reaches CrashHandler
            // rather than the default handler.
            last.setUncaughtExceptionHandler(new CrashHandler());
            last.start();
            try {
                // Joining makes sure the handler has finished with the fault before super.onCreate
                // starts.
                last.join();
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
            super.onCreate();
        }
    }

    @Test
    @Config(application = CrashedBefore.class)
    public void afterACrashTheNextStartOffersToMailTheReportWithTheLogs() throws Exception {
        // A mail app is installed.
        android.content.ComponentName mailApp = new android.content.ComponentName("mail.app", "mail.app.Compose");
        // The report is sent as ACTION_SEND_MULTIPLE with type message/rfc822, so this filter
        // gives that intent an activity to resolve to.
        IntentFilter mails = new IntentFilter(Intent.ACTION_SEND_MULTIPLE, "message/rfc822");
        mails.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(mailApp);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(mailApp, mails);
        // Opening the splash screen with no logged-in user is expected to end on LoginActivity,
        // and that is where the offer appears.
        Activity login = NativeStart.open(new Intent(app, SplashPageActivity.class));
        assertEquals(LoginActivity.class, login.getClass());

        AlertDialog offer = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull("no crash report offered", offer);
        assertEquals(app.getString(R.string.Alert_Crash_Report), shadowOf(offer).getMessage().toString());
        // Clicking the positive button only posts work, so idle runs the main looper until the
        // chooser has been started.
        offer.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();

        // The started activity is a chooser, and the actual mail intent is wrapped in its
        // EXTRA_INTENT.
        Intent chooser = shadowOf(login).getNextStartedActivity();
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("feedback@support.example", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        List<String> attached = new ArrayList<>();
        // Each attachment is reduced to its scheme and last path segment, for example
        // content:TBLog.txt, so the order old log then new log can be checked.
        for (Uri log : mail.<Uri>getParcelableArrayListExtra(Intent.EXTRA_STREAM)) attached.add(log.getScheme() + ":" + log.getLastPathSegment());
        assertEquals(List.of("content:TBLog_Old.txt", "content:TBLog.txt"), attached);
        // The last run's log, with the fault, is the old one; this start opened a new log.
        File old = new File(Environment.getExternalStorageDirectory(), "TalkBox/Log/TBLog_Old.txt");
        // The file is read with the default charset; checking for a substring is enough to show
        // the fault was logged before this start rotated the logs.
        assertTrue(new String(java.nio.file.Files.readAllBytes(old.toPath())).contains("the last run's fault"));

        // The report is offered once.
        assertTrue(!app.hasCrashReport);
    }

    @Test
    public void aMessageFromAnotherAccountPostsANotificationThatOpensItsChat() throws Exception {
        // The first user is in the background and the second has an open chat with them, so
        // incoming messages are expected to produce notifications.
        unnamed.ChatSession bob = aliceInBackgroundAndBob();
        bob.sendTextMessage("hi alice", null, false);
        // The message travels through the server on other threads, so the test polls instead of
        // calling idle once.
        waitFor(() -> !notifications().isEmpty());

        // Opening the notification's own intent shows it targets the chat with sender 1002 and
        // that opening that chat clears the notification.
        ChatActivity chat = (ChatActivity) NativeStart.open(latest("1002: hi alice"));
        assertEquals(1002, chat.getConversation().getTarget().getId());
        assertTrue(notifications().isEmpty());
        // A message for the chat on screen posts no notification.
        bob.sendTextMessage("are you there?", null, false);
        // Waiting until the chat holds two messages makes sure the second one arrived, and idle
        // then runs any main-thread posting before the empty check.
        waitFor(() -> chat.getConversation().getMessages().size() == 2);
        idle();
        assertTrue(notifications().isEmpty());
    }

    @Test
    public void aFriendRequestAndANewFriendPostTheirNotifications() throws Exception {
        aliceInBackgroundAndBob();
        // The second session lives in the same connect service, looked up by user id 1002.
        unnamed.Session bob = app.getConnectService().getSession(1002);
        // A request from 1002 to the logged-in user should produce a notification that opens
        // FriendRequestActivity.
        assertTrue(unnamed.ApiClient.addFriendByUsername("alice", bob.getToken()).isSuccess());
        waitFor(() -> shows("bob wants to be your friend"));
        assertEquals(FriendRequestActivity.class.getName(), latest("bob wants to be your friend").getComponent().getClassName());

        // After both sides have added each other and 1002 accepts the request from 1001, the "now
        // your friend" notification opens HomeActivity.
        assertTrue(unnamed.ApiClient.addFriendByUsername("bob", app.getCurrentAccount().getToken()).isSuccess());
        assertTrue(bob.getContactManager().acceptFriendRequest(1001).isSuccess());
        waitFor(() -> shows("bob is now your friend"));
        assertEquals(HomeActivity.class.getName(), latest("bob is now your friend").getComponent().getClassName());
    }

    @Test
    public void withTextPreviewOffTheNotificationNamesTheSenderOnly() throws Exception {
        unnamed.ChatSession bob = aliceInBackgroundAndBob();
        // With preview off, the notification text becomes the sender id followed by "sent you a
        // message", without the message body.
        app.getCurrentAccount().getSettings().setTextPreviewEnabled(false);
        bob.sendTextMessage("a secret", null, false);
        waitFor(() -> !notifications().isEmpty());
        assertEquals(ChatActivity.class.getName(), latest("1002 sent you a message").getComponent().getClassName());
    }

    @Test
    public void pushRegistersItsIdWithTheServerAndAPushedMessagePostsItsNotification() throws Exception {
        rule.addUser(1001, "alice", "secret");
        rule.login("alice", "secret");
        // The device holds an account of the push service's account type before the setup screen
        // is opened.
        shadowOf(android.accounts.AccountManager.get(app)).addAccount(new android.accounts.Account("alice@mail.example", "com.google"));
        // The registration id that push registration returns is taken from this property; it is
        // cleared in finally so later tests do not see it.
        System.setProperty("talkbox.c2dm.registrationId", "reg-alice-1");
        try {
            Activity setup = NativeStart.open(new Intent(app, C2DMSetupActivity.class));
            setup.findViewById(R.id.btn_enable).performClick();
            // Android hands the push service's answer to the app's push receiver.
            Intent answer;
            // Started services are taken off the queue one at a time, skipping any that are not
            // addressed to C2DMReceiver.
            do answer = shadowOf(setup).getNextStartedService();
            while (!answer.getComponent().getClassName().equals(C2DMReceiver.class.getName()));
            runPushReceiver(answer);
            // The setup screen finishes once the receiver has handled the answer, and by then the
            // server has stored the id for user 1001.
            waitFor(setup::isFinishing);
            assertEquals("reg-alice-1", rule.server.coreApi.pushIds.get(1001));
            assertTrue(unnamed.C2dmState.isEnabled());
        } finally {
            System.clearProperty("talkbox.c2dm.registrationId");
        }

        // Ten minutes in the background end the session; from then on pushes bring the messages.
        background(app.getCurrentActivity());
        // Once the session timer fires, the connection goes inactive, so a message can reach the
        // app only through the pushed intent.
        fire(sessionTimer());
        waitFor(() -> !app.getCurrentAccount().getConnectionManager().isActive());
        // These extras stand for a push of type 1 from id 1002; the resulting notification must
        // open ChatActivity with TBID 1002 and ISGROUP false.
        runPushReceiver(new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("badge", "0").putExtra("sound", "0")
            .putExtra("type", "1").putExtra("id", "1002").putExtra("message", "bob: hi"));
        waitFor(() -> !notifications().isEmpty());
        Intent opens = latest("bob: hi");
        assertEquals(ChatActivity.class.getName(), opens.getComponent().getClassName());
        assertEquals(1002, opens.getIntExtra("TBID", 0));
        assertTrue(!opens.getBooleanExtra("ISGROUP", true));
    }

    @Test
    public void pushServiceReconnectsTheSessionOnAConnectivityChange() throws Exception {
        rule.addUser(1001, "alice", "secret");
        rule.login("alice", "secret");
        unnamed.Session session = app.getCurrentAccount();
        waitFor(() -> session.getConnectionManager().isConnected());

        // The server goes away and comes back at the same address.
        int http = rule.server.httpPort(), tcp = rule.server.tcpPort();
        // After stopping, the client loses its connection; the new server reuses the old accounts
        // and both ports, so the client's stored address reaches it.
        rule.server.stop();
        waitFor(() -> !session.getConnectionManager().isConnected());
        rule.server = new tbserver.TBServer(rule.server.accounts, http, tcp);
        // Half a second with no reconnect shows that the session does not recover on its own, so
        // the broadcast below is what brings it back.
        Thread.sleep(500);
        assertTrue(!session.getConnectionManager().isConnected());

        // Handling the connectivity broadcast is expected to make the session connect again.
        app.sendBroadcast(new Intent(android.net.ConnectivityManager.CONNECTIVITY_ACTION));
        waitFor(() -> session.getConnectionManager().isConnected());
    }

    @Test
    public void tenMinutesInTheBackgroundEndTheSession() throws Exception {
        rule.addUser(1001, "alice", "secret");
        Activity home = rule.login("alice", "secret");
        unnamed.Session session = app.getCurrentAccount();
        waitFor(() -> session.getConnectionManager().isConnected());

        // Taking the time before going to the background means the trigger time minus this value
        // is at least the full delay.
        long before = System.currentTimeMillis();
        background(home);
        ShadowAlarmManager.ScheduledAlarm timer = sessionTimer();
        assertEquals(AlarmManager.RTC_WAKEUP, timer.type);
        // 600000 ms is ten minutes; the 1000 ms window covers the time that passes between taking
        // before and arming the alarm.
        assertTrue(timer.triggerAtTime - before >= 600000 && timer.triggerAtTime - before < 601000);
        fire(timer);
        waitFor(() -> !session.getConnectionManager().isActive());
        // The timeout does more than disconnect: the session is logged out and its token is
        // cleared.
        assertTrue(!session.isLoggedIn());
        assertNull(session.getToken());
    }

    @Test
    public void pushDispatchPostsTheNotificationOfEachType() throws Exception {
        AtomicBoolean ready = new AtomicBoolean();
        // The runnable runs only once the app is ready, and waiting for it keeps the dispatch
        // calls from racing the app's startup.
        app.postWhenReady(app.mainHandler, () -> ready.set(true));
        waitFor(ready::get);
        // Linking user 1001 and selecting that account lets notifications be dispatched without
        // any server login.
        Preferences.setLinkState(Preferences.LinkState.LINKED);
        Preferences.setUserId(1001);
        app.selectAccount(1001);

        // A text message with group flag 0 opens ChatActivity for id 1002 as a one-to-one chat.
        app.dispatchNotification(TalkBoxApplication.TYPE_MESSAGE_TEXT, 0, 1002, 0, "bob: hi");
        Intent opens = latest("bob: hi");
        assertEquals(ChatActivity.class.getName(), opens.getComponent().getClassName());
        assertEquals(1002, opens.getIntExtra("TBID", 0));
        assertTrue(!opens.getBooleanExtra("ISGROUP", true));

        // Group flag 1 sets ISGROUP and keeps id 2001; for a voice message the given text "bob" is
        // extended to "bob sent you a voice message".
        app.dispatchNotification(TalkBoxApplication.TYPE_MESSAGE_VOICE, 1, 2001, 0, "bob");
        opens = latest("bob sent you a voice message");
        assertEquals(2001, opens.getIntExtra("TBID", 0));
        assertTrue(opens.getBooleanExtra("ISGROUP", false));

        app.dispatchNotification(TalkBoxApplication.TYPE_FRIEND_REQUEST, 0, 1003, 0, "carl wants to be your friend");
        assertEquals(FriendRequestActivity.class.getName(), latest("carl wants to be your friend").getComponent().getClassName());

        // For a locale page, "?locale=en" is appended to the URL, and the result is both the
        // notification text and the webview_url of the opened screen.
        app.dispatchNotification(TalkBoxApplication.TYPE_LOCALE_PAGE, 0, 0, 0, "http://127.0.0.1/news.html");
        opens = latest("http://127.0.0.1/news.html?locale=en");
        assertEquals(WebViewActivity.class.getName(), opens.getComponent().getClassName());
        assertEquals("http://127.0.0.1/news.html?locale=en", opens.getStringExtra("webview_url"));

        int posted = notifications().size();
        // TYPE_NONE is expected to post nothing, so the notification count must stay the same.
        app.dispatchNotification(TalkBoxApplication.TYPE_NONE, 0, 1002, 0, "nothing");
        assertEquals(posted, notifications().size());
    }

    @Test
    public void facebookScreenReturnsTheStandInsTokenPostsAndLogsOut() {
        // FacebookActivity reads its token from this property; without it, the activity returns
        // RESULT_CANCELED, as the next test shows.
        System.setProperty("talkbox.facebook.token", "fb-token-1");
        try {
            Intent post = new Intent(app, FacebookActivity.class).putExtra(FacebookActivity.EXTRA_ACTION, FacebookActivity.ACTION_POST_MESSAGE)
                .putExtra(FacebookActivity.EXTRA_POST_MESSAGE, "I use TalkBox");
            // Clearing the log means logged() can only match lines written by this activity.
            ShadowLog.clear();
            // Only create() is called, so the result code and the post have to be produced during
            // onCreate.
            Activity screen = Robolectric.buildActivity(FacebookActivity.class, post).create().get();
            assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
            assertEquals("fb-token-1", shadowOf(screen).getResultIntent().getStringExtra(FacebookActivity.EXTRA_SESSION));
            assertEquals("fb-token-1", Preferences.getFacebookSession());
            // The post shows up only as a log line naming the feed path and the message.
            assertTrue(logged("POST me/feed message=I use TalkBox"));

            Intent logout = new Intent(app, FacebookActivity.class).putExtra(FacebookActivity.EXTRA_ACTION, FacebookActivity.ACTION_LOGOUT);
            screen = Robolectric.buildActivity(FacebookActivity.class, logout).create().get();
            assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
            // Logout returns RESULT_OK with no session extra and removes the stored session.
            assertNull(shadowOf(screen).getResultIntent().getStringExtra(FacebookActivity.EXTRA_SESSION));
            assertNull(Preferences.getFacebookSession());
        } finally {
            System.clearProperty("talkbox.facebook.token");
        }
    }

    @Test
    public void facebookScreenWithoutATokenIsCancelled() {
        // An intent with no action and no token property set ends in RESULT_CANCELED and stores no
        // session.
        Activity screen = Robolectric.buildActivity(FacebookActivity.class, new Intent(app, FacebookActivity.class)).create().get();
        assertEquals(Activity.RESULT_CANCELED, shadowOf(screen).getResultCode());
        assertNull(Preferences.getFacebookSession());
    }

    @Test
    public void alarmTimerCallsItsListenerOnTimeAndAgainWhileRepeating() throws Exception {
        AlarmTimerService timers = new AlarmTimerService(app);
        AtomicInteger periodic = new AtomicInteger(), once = new AtomicInteger();
        long before = System.currentTimeMillis();
        // The listener is given the request code, so each firing of the minute alarm adds 7 and
        // two firings make 14.
        timers.schedule(code -> periodic.addAndGet(code), 7, 60000, true);
        timers.schedule(code -> once.incrementAndGet(), 1, 5000, false);

        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        List<ShadowAlarmManager.ScheduledAlarm> armed = alarms.getScheduledAlarms();
        assertEquals(2, armed.size());
        // The order of scheduled alarms is not relied on; the minute alarm is picked out by its
        // 60000 ms interval.
        ShadowAlarmManager.ScheduledAlarm minute = armed.get(0).interval == 60000 ? armed.get(0) : armed.get(1);
        ShadowAlarmManager.ScheduledAlarm fiveSeconds = armed.get(0) == minute ? armed.get(1) : armed.get(0);
        assertEquals(AlarmManager.RTC_WAKEUP, minute.type);
        assertTrue(minute.triggerAtTime - before >= 60000 && minute.triggerAtTime - before < 61000);
        assertTrue(fiveSeconds.triggerAtTime - before >= 5000 && fiveSeconds.triggerAtTime - before < 6000);

        fire(minute);
        waitFor(() -> periodic.get() == 7);
        fire(minute);
        waitFor(() -> periodic.get() == 14);
        fire(fiveSeconds);
        waitFor(() -> once.get() == 1);
        // A one-time alarm is gone once it fired; the periodic one stays until cancelled.
        waitFor(() -> alarms.getScheduledAlarms().size() == 1);
        // cancelAll must remove the repeating alarm too, leaving none scheduled.
        timers.cancelAll();
        assertEquals(0, alarms.getScheduledAlarms().size());
    }

    @Test
    public void heartBeatCallsItsListenerOnTimeAndAgainWhileRepeating() throws Exception {
        AndroidHeartBeatService beats = new AndroidHeartBeatService(app);
        AtomicInteger count = new AtomicInteger();
        AtomicBoolean repeating = new AtomicBoolean(true);
        HeartBeatScheduler.HeartBeatListener listener = new HeartBeatScheduler.HeartBeatListener() {
            public boolean isRepeating() { return repeating.get(); }
            public void onHeartBeat() { count.incrementAndGet(); }
        };
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        long before = System.currentTimeMillis();
        // First beat after 1000 ms, then every 30000 ms while the listener's isRepeating returns
        // true.
        beats.schedule(listener, 1000, 30000);
        // getNextScheduledAlarm takes the alarm off the shadow list, so the later peek sees only
        // an alarm the service re-arms.
        ShadowAlarmManager.ScheduledAlarm first = alarms.getNextScheduledAlarm();
        assertTrue(first.triggerAtTime - before >= 1000 && first.triggerAtTime - before < 2000);

        fire(first);
        waitFor(() -> count.get() == 1);
        waitFor(() -> alarms.peekNextScheduledAlarm() != null);
        ShadowAlarmManager.ScheduledAlarm next = alarms.getNextScheduledAlarm();
        // The re-armed trigger is at least 30000 ms after the start and at most 30000 ms from now.
        assertTrue(next.triggerAtTime - before >= 30000 && next.triggerAtTime - System.currentTimeMillis() <= 30000);

        repeating.set(false);
        fire(next);
        waitFor(() -> count.get() == 2);
        // The pause gives any late re-arming time to happen before the test checks that nothing
        // was scheduled.
        Thread.sleep(200);
        assertNull("a listener that stopped repeating is not armed again", alarms.peekNextScheduledAlarm());
    }

    @Test
    public void recordServiceRecordsAVoiceFile() throws Exception {
        TBRecordService recorder = Robolectric.setupService(TBRecordService.class);
        // Account 42 and the VoiceItem path /P7 decide the output folder
        // TalkBox/AccountData42/Voices/P7.
        assertTrue(recorder.startRecording(new Account(42), new VoiceItem("/P7", new VoiceItem.Source(7)), false, false, "memo"));
        // Recording for a second makes sure the elapsed time is above zero before stopping.
        Thread.sleep(1000);
        assertTrue(recorder.getElapsedTime() > 0);
        assertTrue(recorder.stopRecording());

        File[] files = new File(Environment.getExternalStorageDirectory(), "TalkBox/AccountData42/Voices/P7").listFiles();
        assertEquals(1, files.length);
        // The name must be temp_42_ followed by two numbers and .ilbc, for example
        // temp_42_1_2.ilbc.
        assertTrue(files[0].getName(), files[0].getName().matches("temp_42_\\d+_\\d+\\.ilbc"));
        byte[] data = java.nio.file.Files.readAllBytes(files[0].toPath());
        // The file starts with a voice packet that has sequence 0 and a payload that is not empty.
        TBTCPVoicePacket first = TBTCPVoicePacket.createFromBytes(data);
        assertEquals(0, first.getSequence());
        assertTrue(first.getPayloadSize() > 0);
    }

    @Test
    public void bootCompletedReachesTheBootReceiver() {
        ShadowLog.clear();
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        idle();
        // The receiver's log line is the only visible sign that the boot broadcast reached it.
        assertTrue(logged("phoneBootCompleted - onReceive END"));
    }

    private List<android.app.Notification> notifications() {
        return shadowOf((android.app.NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
    }

    /** The notification showing this text, or null. */
    private android.app.Notification showing(String text) {
        for (android.app.Notification notification : notifications()) {
            // String.valueOf turns a missing text into "null" instead of throwing, so
            // notifications without text are simply skipped.
            if (text.equals(String.valueOf(notification.extras.getCharSequence(android.app.Notification.EXTRA_TEXT)))) return notification;
        }
        return null;
    }

    private boolean shows(String text) {
        return showing(text) != null;
    }

    /** The intent the notification showing this text opens. */
    private Intent latest(String text) {
        android.app.Notification notification = showing(text);
        assertNotNull("no notification shows " + text, notification);
        // The saved intent is the one the notification's content PendingIntent would start.
        return shadowOf(notification.contentIntent).getSavedIntent();
    }

    private static boolean logged(String text) {
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            // A substring match against every logged message, whatever its tag or level.
            if (item.msg.contains(text)) return true;
        }
        return false;
    }

    /**
     * Alice logs in and sends the app to the background; bob logs in on another phone (a session of
     * his own) and opens his chat with her, which this returns.
     */
    private unnamed.ChatSession aliceInBackgroundAndBob() throws Exception {
        rule.addUser(1001, "alice", "secret");
        rule.addUser(1002, "bob", "pw");
        Activity home = rule.login("alice", "secret");
        // The app must be connected before it goes to the background, or the background-only
        // notification path would not be tested.
        waitFor(() -> app.getCurrentAccount().getConnectionManager().isConnected());
        background(home);
        // A second login on the same connect service acts as another phone with its own session
        // for user 1002.
        com.torvedor.talkbox.service.TBConnectService phone = app.getConnectService();
        phone.login(new unnamed.PasswordCredentials("bob", "pw"));
        unnamed.Session bob = phone.getSession(1002);
        waitFor(() -> bob.getConnectionManager().isConnected());
        // The chat is from user 1002 toward contact 1001, so the messages sent through it are
        // addressed to the backgrounded app.
        return new unnamed.ChatSession(bob, new unnamed.Contact(1001, "Alice", null, "alice", null, 0, true, true), false);
    }

    /** The app goes to the background: its screen pauses and stops, as when Home is pressed. */
    private static void background(Activity screen) {
        android.app.Instrumentation host = org.robolectric.shadows.ShadowInstrumentation.getInstrumentation();
        host.callActivityOnPause(screen);
        host.callActivityOnStop(screen);
        // Draining the looper lets the app react to being stopped, for example by arming the
        // session timer.
        idle();
    }

    private ShadowAlarmManager.ScheduledAlarm sessionTimer() {
        for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms()) {
            // The session timer is recognised by the action of the intent its PendingIntent
            // carries; if no alarm matches, the test fails.
            Intent fires = shadowOf(alarm.operation).getSavedIntent();
            if ("com.torvedor.talkbox.intent.action.SESSION_TIMEOUT".equals(fires.getAction())) return alarm;
        }
        throw new AssertionError("no session timer");
    }

    /** Android runs the app's push receiver (an IntentService) on this intent. */
    private static void runPushReceiver(Intent intent) {
        // create and startCommand with start id 1 deliver the intent the way the system would
        // start the service.
        Robolectric.buildService(C2DMReceiver.class, intent).create().startCommand(0, 1);
    }

    private void fire(ShadowAlarmManager.ScheduledAlarm alarm) throws Exception {
        // Sending the PendingIntent delivers what the alarm would have delivered, and idle then
        // runs the receiving code on the main looper.
        alarm.operation.send();
        idle();
    }
}
