/*
 * Drives the app's recent chats, contacts, friend requests, group picking and add-friends screens
 * end to end in Robolectric, against the server that ServerRule runs. Each test seeds accounts and
 * friendships through the rule. It then logs max in through the real screens with login(n), which
 * waits until n friends are in his local contact query, and opens further screens with open().
 * Other accounts act either through rule.as calls on the server or through phone(), which keeps
 * one logged-in, connected Session per account id in the phones map. Results are read from built
 * rows, from the intents the shadows record and from the server's replies via friendsOf and
 * requestsOf. The session field is only set by login, so every helper that uses it must run after
 * login.
 */
package com.torvedor.talkbox;

import static com.torvedor.talkbox.ServerRule.idle;
import static com.torvedor.talkbox.ServerRule.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.view.View;
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.torvedor.talkbox.view.AutoSpanContactEditText;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import tbserver.AccountStore;
import unnamed.ApiClient;
import unnamed.ChatSession;
import unnamed.ContactQuery;
import unnamed.PasswordCredentials;
import unnamed.SearchListener;
import unnamed.Session;

/**
 * Recent chats, contacts, friend requests, groups and adding friends, against the server replacement:
 * max uses the app, started from its launcher and logged in through its screens; ann, bea and carl act
 * on the server from their own phones (the API with tokens of their own).
 */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class ContactsTest {

    @Rule
    public final ServerRule rule = new ServerRule();

    /**
     * Rebuilt before every test by accounts(), with the ids 1001 to 1004. The server and the tests
     * look accounts up by these ids.
     */
    private AccountStore.Account max, ann, bea, carl;
    private Session session;
    /**
     * Every controller open() has built, so that close() can find the one belonging to a screen.
     * JUnit makes a new instance for each test, so the list starts empty each time.
     */
    private final List<ActivityController<? extends Activity>> controllers = new ArrayList<ActivityController<? extends Activity>>();
    /**
     * The other accounts' sessions, keyed by account id and filled lazily by phone(). Each one is
     * closed in putThePhonesAway.
     */
    private final java.util.Map<Integer, Session> phones = new java.util.HashMap<Integer, Session>();

    @Before
    public void accounts() {
        // The ids must differ from one another and from the ids the tests create later: 3 for the
        // built-in account and 1010 to 1018 for the nine friends.
        max = account(1001, "max", "Max");
        ann = account(1002, "ann", "Ann");
        // The lower-case first name is deliberate. The contact lists expect Ann, bea, Carl,
        // whereas a plain character order would put "Carl" before "bea". The sorting therefore has
        // to ignore case.
        bea = account(1003, "bea", "bea");
        carl = account(1004, "carl", "Carl");
    }

    /**
     * Ends the connections before the server stops, so no dropped connection is reported into the next test,
     * and zeroes the process-wide usage counts the voice messages added to.
     */
    @After
    public void putThePhonesAway() {
        // The phones go first, and max's session follows, so every connection has ended before the
        // rule stops the server.
        for (Session phone : phones.values()) phone.close();
        if (session != null) session.clearSession();
        // Runs whatever the closes posted to the main looper while this test still owns it.
        idle();
        unnamed.UsageTracker.getInstance().resetUsage();
    }

    @Test
    public void aNewAccountIsAskedToMatchItsAddressBook() throws Exception {
        // Opens the splash page, which has the sign-up button. AccountTest.started is then asked
        // for whatever screen it started.
        Activity login = example.NativeStart.open(intentFor(SplashPageActivity.class));
        login.findViewById(R.id.signup_btn).performClick();
        Activity signup = AccountTest.started(login);
        AccountTest.type(signup, R.id.signup_full_name, "Dora Lane");
        AccountTest.type(signup, R.id.signup_username_field, "dora");
        AccountTest.type(signup, R.id.signup_password_field, "secret7");
        AccountTest.type(signup, R.id.signup_email_field, "dora@example.org");
        signup.findViewById(R.id.signup_confirm_button).performClick();
        // The sign-up screen finishes only once the account exists, so the next screen is looked
        // for only after that.
        waitFor(signup::isFinishing);
        // Hands the result back to the login screen. The screen login starts next must be home, or
        // the test fails.
        AccountTest.returnTo(signup, login);
        Activity home = AccountTest.started(login);
        assertEquals(HomeActivity.class, home.getClass());
        // The latest alert dialog is taken to be the one home raised on its first start, and its
        // message must be the address-book prompt.
        android.app.AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(home.getString(R.string.Sync_Addressbook_Prompt), shadowOf(prompt).getMessage().toString());
        prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // Accepting the prompt must start the contact sync screen. The intent is read from home's
        // queue of started activities.
        assertEquals(ContactSyncActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void recentChatsShowNewestFirstWithNamePreviewAndUnreadCount() throws Exception {
        // Max becomes friends with ann and bea, so login waits for exactly two contacts.
        rule.befriend(max, ann, bea);
        HomeActivity home = login(2);
        send(ann, "hello max");
        ListView list = home.findViewById(R.id.recentListView);
        waitFor(() -> list.getAdapter().getCount() == 1);
        // A short pause between ann's message and bea's, so that bea's chat is the newer one and
        // the newest-first order can be tested.
        Thread.sleep(20);
        send(bea, "hi");
        send(bea, "again");
        // Both conditions are needed. The second row can appear after bea's first message, while
        // her preview still reads "hi", before "again" arrives.
        waitFor(() -> list.getAdapter().getCount() == 2 && "again".equals(text(row(list, 0), R.id.text_view)));
        assertEquals("bea", text(row(list, 0), R.id.usernames));
        // The unread count is 2, because bea sent two messages and max opened neither.
        assertEquals("2", text(row(list, 0), R.id.unread_text));
        assertEquals("Ann", text(row(list, 1), R.id.usernames));
        assertEquals("hello max", text(row(list, 1), R.id.text_view));
        assertFalse(text(row(list, 1), R.id.last_msg_time).isEmpty());
    }

    @Test
    public void aChatsAvatarPlaysItsUnreadVoiceMessagesOneAfterAnother() throws Exception {
        rule.befriend(max, ann);
        HomeActivity home = login(1);
        record(ann);
        record(ann);
        ListView list = home.findViewById(R.id.recentListView);
        waitFor(() -> list.getAdapter().getCount() == 1);
        // The row can appear after the first voice message, so the test also waits until max's
        // chat with ann holds both before it taps.
        waitFor(() -> session.getChatManager().getChatSession(ann.id, false).getMessages().size() == 2);
        ChatSession chat = session.getChatManager().getChatSession(ann.id, false);
        // Tapping the avatar starts playing the chat's unread voice messages. The click does not
        // wait for playback to finish.
        row(list, 0).findViewById(R.id.avatar_image).performClick();
        // Right after the tap, the second message is still unplayed, which shows the two are
        // played one after another and not together.
        assertFalse(((unnamed.ChatMessage) chat.getMessages().get(1)).isPlayed());
        // Playback has gone through the chat once no latest audio message is left.
        waitFor(() -> chat.getLatestAudioMessage() == null);
    }

    @Test
    public void theNewsBannerOpensTheNewsOnce() throws Exception {
        // The news banner and its page are put where the server serves its files before max logs
        // in, so home can find them on its first start.
        java.io.File news = new java.io.File(rule.server.filesDir, "news");
        news.mkdirs();
        android.graphics.Bitmap banner = android.graphics.Bitmap.createBitmap(48, 12, android.graphics.Bitmap.Config.ARGB_8888);
        // A 48 by 12 ARGB image filled with one opaque colour, saved as PNG at quality 100.
        banner.eraseColor(0xff3366cc);
        try (java.io.FileOutputStream out = new java.io.FileOutputStream(new java.io.File(news, "banner.png"))) {
            banner.compress(android.graphics.Bitmap.CompressFormat.PNG, 100, out);
        }
        java.nio.file.Files.write(new java.io.File(news, "index.html").toPath(), "<p>news</p>".getBytes());
        HomeActivity home = login(0);
        View view = home.findViewById(R.id.recentNewsView);
        waitFor(() -> view.getVisibility() == View.VISIBLE);
        view.performClick();
        Intent page = shadowOf(home).getNextStartedActivity();
        assertEquals(NewsFeedActivity.class.getName(), page.getComponent().getClassName());
        // Only the start of the extra is compared, so anything the app appends after the page's
        // file URL still passes.
        assertTrue(page.getStringExtra("webview_url").startsWith(rule.server.fileUrl("news/index.html")));
        // The click hides the banner straight away. The later resume and idle must not show it
        // again.
        assertEquals(View.GONE, view.getVisibility());
        home.onResume();
        idle();
        assertEquals(View.GONE, view.getVisibility());
    }

    @Test
    public void aChatWhoseLastMessageFailedShowsTheWarning() throws Exception {
        rule.befriend(max, ann);
        HomeActivity home = login(1);
        ListView list = home.findViewById(R.id.recentListView);
        // Max's session is cleared before he sends. The send that follows is expected to fail, and
        // the row should show the failed state.
        session.clearSession();
        // Sent from max's side, so the chat appears on his own recent list with this text as its
        // preview.
        session.getChatManager().getChatSession(ann.id, false).sendTextMessage("are you there?", null, false);
        waitFor(() -> list.getAdapter().getCount() == 1);
        View row = row(list, 0);
        assertEquals("are you there?", text(row, R.id.text_view));
        assertEquals(View.VISIBLE, row.findViewById(R.id.message_status_icon).getVisibility());
    }

    @Test
    public void tappingARecentChatOpensIt() throws Exception {
        rule.befriend(max, ann);
        HomeActivity home = login(1);
        send(ann, "hello max");
        ListView list = home.findViewById(R.id.recentListView);
        waitFor(() -> list.getAdapter().getCount() == 1);
        // The row and position are given, with an id of 0. Opening the chat has to rely on the
        // position.
        list.performItemClick(row(list, 0), 0, 0);
        // getNextStartedActivity removes the intent from the queue. The key check below therefore
        // sees only the intent that the key itself started.
        Intent chat = shadowOf(home).getNextStartedActivity();
        assertEquals(ChatActivity.class.getName(), chat.getComponent().getClassName());
        assertEquals(ann.id, chat.getIntExtra("TBID", -1));
        assertFalse(chat.getBooleanExtra("ISGROUP", true));

        // The phone's symbol key opens the newest chat too.
        home.onKeyUp(android.view.KeyEvent.KEYCODE_SYM, new android.view.KeyEvent(android.view.KeyEvent.ACTION_UP, android.view.KeyEvent.KEYCODE_SYM));
        assertEquals(ann.id, shadowOf(home).getNextStartedActivity().getIntExtra("TBID", -1));
    }

    /** Max's home with the chat ann's text started, its long-press menu open; returns the home list. */
    private ListView chatMenuOnHome() throws Exception {
        rule.befriend(max, ann);
        HomeActivity home = login(1);
        send(ann, "hello max");
        ListView list = home.findViewById(R.id.recentListView);
        waitFor(() -> list.getAdapter().getCount() == 1);
        // The long-click listener is called directly with row 0, and the menu it shows stays the
        // latest dialog for the caller.
        list.getOnItemLongClickListener().onItemLongClick(list, row(list, 0), 0, 0);
        return list;
    }

    @Test
    public void deletingAChatEmptiesItsHistoryAndTakesItOffTheList() throws Exception {
        ListView list = chatMenuOnHome();
        // Remove conversation asks for confirmation in an alert, which the next line accepts.
        ShadowDialog.getLatestDialog().findViewById(R.id.remove_conversation_button).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(0, list.getAdapter().getCount());
        // The history must be empty in max's chat manager, not only off the list.
        assertEquals(0, session.getChatManager().getChatSession(ann.id, false).getMessages().size());
    }

    @Test
    public void aChatGoesOnTheHomeScreenAsAShortcut() throws Exception {
        ListView list = chatMenuOnHome();
        ShadowDialog.getLatestDialog().findViewById(R.id.add_shortcut_button).performClick();
        // Every broadcast the application has sent so far. The shortcut install is expected to be
        // the last one.
        List<Intent> sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
        Intent install = sent.get(sent.size() - 1);
        assertEquals("com.android.launcher.action.INSTALL_SHORTCUT", install.getAction());
        assertEquals("Ann", install.getStringExtra(Intent.EXTRA_SHORTCUT_NAME));
        // The nested intent the launcher would fire from the shortcut. It opens the chat by TBID
        // and names ChatActivity as its notification class.
        Intent shortcut = install.getParcelableExtra(Intent.EXTRA_SHORTCUT_INTENT);
        assertEquals(ann.id, shortcut.getIntExtra("TBID", -1));
        assertEquals(ChatActivity.class.getName(), shortcut.getStringExtra("NOTIFICATION_CLASS"));
    }

    @Test
    public void withNoFriendsHomeOffersToInviteSomeFromTheAddressBook() throws Exception {
        HomeActivity home = login(0);
        // The block takes the place of the "no recent conversation" hint.
        assertEquals(View.INVISIBLE, home.findViewById(R.id.textNoRecentConversation).getVisibility());
        assertEquals(View.VISIBLE, home.findViewById(R.id.tell_friend).getVisibility());
        home.findViewById(R.id.tell_friend_button).performClick();
        Intent invite = shadowOf(home).getNextStartedActivity();
        assertEquals(InviteFriendsActivity.class.getName(), invite.getComponent().getClassName());
        // The extra selects the tab the invite screen opens on: "1" here, and "2" for the social
        // tab in the next test.
        assertEquals("1", invite.getStringExtra("EXTRA_INTENT_MOVE_TO_TYPE"));
    }

    @Test
    public void theFirstLoginAsksToLinkFacebookAndOpensTheSocialTab() throws Exception {
        HomeActivity home = login(0);
        // On max's first login the latest alert dialog must be the prompt to link Facebook.
        android.app.AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(home.getString(R.string.Facebook_Connect_Prompt_Message), shadowOf(prompt).getMessage().toString());
        prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        Intent invite = shadowOf(home).getNextStartedActivity();
        assertEquals(InviteFriendsActivity.class.getName(), invite.getComponent().getClassName());
        assertEquals("2", invite.getStringExtra("EXTRA_INTENT_MOVE_TO_TYPE"));
    }

    @Test
    public void aContactOpensItsDetailsAndABuiltInAccountCannotBeRemoved() throws Exception {
        // A small id, outside the range the other accounts use. The test expects the contacts
        // screen to treat it as built-in.
        AccountStore.Account broadcast = account(3, "broadcast", "Broadcast");
        rule.befriend(max, ann, broadcast);
        ContactActivity contacts = (ContactActivity) open(login(2), ContactActivity.class);
        ListView list = contacts.findViewById(R.id.contacts_list);
        // names() reads the cursor's name column, sorted by display name.
        assertEquals(List.of("Ann", "Broadcast"), names(list));
        // The contact list is given ann's id as the row id, and the detail screen it starts must
        // carry that id as TBID.
        list.performItemClick(row(list, 0), 0, ann.id);
        assertEquals(ann.id, shadowOf(contacts).getNextStartedActivity().getIntExtra("TBID", -1));

        list.getOnItemLongClickListener().onItemLongClick(list, row(list, 1), 1, broadcast.id);
        // The long-press menu still opens for the built-in account, but without its remove button.
        assertEquals(View.GONE, ShadowDialog.getLatestDialog().findViewById(R.id.remove_contact_button).getVisibility());
    }

    @Test
    public void aFriendsDetailsOpenAVoiceOrTextChatOrTheirPhotoChoice() throws Exception {
        rule.befriend(max, ann);
        login(1);
        // The detail screen is started directly with ann's id instead of through a list.
        ContactDetailActivity detail = (ContactDetailActivity) open(intentFor(ContactDetailActivity.class).putExtra("TBID", ann.id));
        detail.findViewById(R.id.talk_bar_voice).performClick();
        Intent voice = shadowOf(detail).getNextStartedActivity();
        assertEquals(ChatActivity.class.getName(), voice.getComponent().getClassName());
        // The extra name is kept exactly as the app spells it. The voice button starts the chat in
        // mode 0, and the text button below starts it in mode 1.
        assertEquals(0, voice.getIntExtra("DEFAUTL_MODE", -1));
        detail.findViewById(R.id.talk_bar_text).performClick();
        assertEquals(1, shadowOf(detail).getNextStartedActivity().getIntExtra("DEFAUTL_MODE", -1));
        detail.findViewById(R.id.talk_bar_camera).performClick();
        // The camera button first shows a choice dialog. Its take-photo button must exist before
        // it is clicked.
        assertNotNull(ShadowDialog.getLatestDialog().findViewById(R.id.take_photo));
        // With no external storage, the camera is given the app's private file through its uri.
        org.robolectric.shadows.ShadowEnvironment.setExternalStorageState(android.os.Environment.MEDIA_UNMOUNTED);
        ShadowDialog.getLatestDialog().findViewById(R.id.take_photo).performClick();
        Intent camera = shadowOf(detail).getNextStartedActivityForResult().intent;
        // Reads the output uri given to the camera intent and checks only its scheme.
        assertEquals("content", ((android.net.Uri) camera.getParcelableExtra(android.provider.MediaStore.EXTRA_OUTPUT)).getScheme());
    }

    @Test
    public void removingAFriendFromTheirDetailsEndsTheFriendship() throws Exception {
        rule.befriend(max, ann);
        login(1);
        ContactDetailActivity detail = (ContactDetailActivity) open(intentFor(ContactDetailActivity.class).putExtra("TBID", ann.id));
        // Remove asks for confirmation. After the alert is accepted, the screen finishes once the
        // server has ended the friendship.
        detail.findViewById(R.id.talk_bar_remove).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(detail::isFinishing);
        // Checked from ann's side, so the server must have removed the friendship in both
        // directions.
        assertEquals(0, friendsOf(ann).length());
    }

    @Test
    public void decliningAFriendRequestLeavesNoFriendsAndTheMenuCountFollows() throws Exception {
        // Both requests reach the server before max logs in, so the request list loads both at its
        // first fetch.
        rule.as(ann, "addFriend", "username", "max");
        rule.as(bea, "addFriend", "username", "max");
        FriendRequestActivity requests = (FriendRequestActivity) open(login(0), FriendRequestActivity.class);
        ListView list = requests.findViewById(R.id.friend_request_list);
        waitFor(() -> list.getAdapter().getCount() == 2);
        // Opening the menu shows the number of pending requests, which is read below.
        requests.toggleMenu();
        TextView count = requests.findViewById(R.id.num_friend_requests);
        assertEquals("2", count.getText().toString());

        // The click passes ann's id. The started intent must carry it as TBID, and 0 as the
        // request type for a request made by username.
        list.performItemClick(row(list, 1), 1, ann.id);
        Intent opened = shadowOf(requests).getNextStartedActivity();
        assertEquals(ann.id, opened.getIntExtra("TBID", -1));
        assertEquals(0, opened.getIntExtra("FRIEND_REQUEST_TYPE", -1));
        ContactDetailActivity detail = (ContactDetailActivity) open(opened);
        detail.findViewById(R.id.friend_request_reject_btn).performClick();
        waitFor(detail::isFinishing);
        // Rejecting ann leaves max with only bea's incoming request.
        assertEquals(1, requestsOf(max).length());
        assertEquals(0, friendsOf(ann).length());
        // The menu is closed and opened again so that its count is rebuilt, and it must now read
        // 1.
        requests.toggleMenu();
        requests.toggleMenu();
        assertEquals("1", count.getText().toString());
    }

    @Test
    public void aNotificationFromSomeoneWithMaxsNumberIsAcceptedAsTypeOne() throws Exception {
        // Max's profile holds the number and country code that carl's request names. Carl writes
        // the number in international form with spaces: "+852 9123 4567".
        max.profile.put("phone", "91234567");
        max.profile.put("countryCode", "852");
        rule.as(carl, "addFriend", "phone", "+852 9123 4567", "countryCode", "852");
        FriendRequestActivity requests = (FriendRequestActivity) open(login(0), FriendRequestActivity.class);
        ListView list = requests.findViewById(R.id.friend_request_list);
        waitFor(() -> list.getAdapter().getCount() == 1);
        list.performItemClick(row(list, 0), 0, carl.id);
        Intent opened = shadowOf(requests).getNextStartedActivity();
        // A request that found max by phone number must open the detail screen as type 1, unlike
        // the type 0 of a request by username.
        assertEquals(1, opened.getIntExtra("FRIEND_REQUEST_TYPE", -1));
        ContactDetailActivity detail = (ContactDetailActivity) open(opened);
        detail.findViewById(R.id.friend_request_confirm_btn).performClick();
        waitFor(detail::isFinishing);
        // Confirming makes max carl's first and only friend on the server.
        assertEquals("max", friendsOf(carl).getJSONObject(0).getString("username"));
    }

    @Test
    public void aRequestShowsItsMutualFriendsWhichOpenTheirDetails() throws Exception {
        // Max and bea are not friends, but both are friends of ann, so ann is their one mutual
        // friend.
        rule.befriend(max, ann);
        rule.befriend(ann, bea);
        rule.as(bea, "addFriend", "username", "max");
        FriendRequestActivity requests = (FriendRequestActivity) open(login(1), FriendRequestActivity.class);
        ListView list = requests.findViewById(R.id.friend_request_list);
        // The mutual-friends line is filled in after the row appears, so the test waits for it to
        // become visible as well.
        waitFor(() -> list.getAdapter().getCount() == 1 && row(list, 0).findViewById(R.id.mutual_friends_text).getVisibility() == View.VISIBLE);
        assertEquals(requests.getString(R.string.FriendRequest_06_f, "Ann"), text(row(list, 0), R.id.mutual_friends_text));

        list.performItemClick(row(list, 0), 0, bea.id);
        ContactDetailActivity detail = (ContactDetailActivity) open(shadowOf(requests).getNextStartedActivity());
        ListView mutual = detail.findViewById(R.id.mutual_friends_listview);
        waitFor(() -> mutual.getAdapter() != null);
        assertEquals("Ann", text(row(mutual, 0), R.id.friend_name));
        mutual.performItemClick(row(mutual, 0), 0, ann.id);
        Intent friend = shadowOf(detail).getNextStartedActivity();
        assertEquals(ann.id, friend.getIntExtra("TBID", -1));
        // Opening a mutual friend from the detail screen sets no FROM extra. The username search
        // sets it to "FriendSearch".
        assertEquals(null, friend.getStringExtra("FROM"));
    }

    @Test
    public void aSuggestionIsAddedOrDismissedFromItsDetails() throws Exception {
        rule.befriend(max, ann);
        // Bea and carl are friends of max's friend ann but not of max, so the test expects them as
        // the two suggestions.
        rule.befriend(ann, bea, carl);
        // Asks the server for max's suggestions once before he logs in.
        rule.as(max, "getFriendSuggestions");
        login(1);
        InviteFriendsActivity invite = (InviteFriendsActivity) open(intentFor(InviteFriendsActivity.class));
        ListView list = invite.findViewById(R.id.friend_suggestions_list);
        waitFor(() -> list.getAdapter().getCount() == 2);

        // Row 0 is expected to be bea. Confirming on her detail screen must send her a friend
        // request.
        list.performItemClick(row(list, 0), 0, 0);
        ContactDetailActivity add = (ContactDetailActivity) open(shadowOf(invite).getNextStartedActivity());
        add.findViewById(R.id.friend_request_confirm_btn).performClick();
        waitFor(() -> requestsOf(bea).length() == 1);

        list.performItemClick(row(list, 1), 1, 0);
        ContactDetailActivity dismiss = (ContactDetailActivity) open(shadowOf(invite).getNextStartedActivity());
        // Row 1 is expected to be carl. Rejecting from a suggestion dismisses it, and the screen
        // finishes with RESULT_OK.
        dismiss.findViewById(R.id.friend_request_reject_btn).performClick();
        waitFor(dismiss::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(dismiss).getResultCode());
        JSONArray left = rule.as(max, "getFriendSuggestions").getJson().optJSONArray("suggestions");
        // A missing suggestions array counts as no suggestion left. Carl must not be among the
        // suggestions that remain.
        for (int i = 0; left != null && i < left.length(); i++) {
            assertFalse(left.getJSONObject(i).getInt("id") == carl.id);
        }
    }

    @Test
    public void aUserFoundByEmailIsOffered() throws Exception {
        // Only the server knows carl's email, and the app's search must find him by it.
        carl.profile.put("email", "carl@example.org");
        login(0);
        InviteFriendsActivity invite = (InviteFriendsActivity) open(intentFor(InviteFriendsActivity.class));
        ((EditText) invite.findViewById(R.id.username)).setText("carl@example.org");
        invite.findViewById(R.id.addFd_username_btn).performClick();
        // Peeking leaves the intent in the queue, so the next line can still take it.
        waitFor(() -> shadowOf(invite).peekNextStartedActivity() != null);
        Intent found = shadowOf(invite).getNextStartedActivity();
        assertEquals(carl.id, found.getIntExtra("TBID", -1));
        assertEquals("FriendSearch", found.getStringExtra("FROM"));
    }

    @Test
    public void searchingForNobodyOrSomeoneUnknownSaysSo() throws Exception {
        login(0);
        InviteFriendsActivity invite = (InviteFriendsActivity) open(intentFor(InviteFriendsActivity.class));
        // An empty field is rejected at once with the Alert_16 message, before anything reaches
        // the server.
        invite.findViewById(R.id.addFd_username_btn).performClick();
        assertEquals(invite.getString(R.string.Alert_16), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

        ((EditText) invite.findViewById(R.id.username)).setText("nobody");
        invite.findViewById(R.id.addFd_username_btn).performClick();
        // String.valueOf tolerates a null message while the latest dialog is still an older one.
        // The test waits until the server's no-user reply shows.
        waitFor(() -> "No user was found.".equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage())));
        // No detail screen may have been started by either search.
        assertEquals(null, shadowOf(invite).getNextStartedActivity());
    }

    @Test
    public void pickingOneFriendOpensAChat() throws Exception {
        rule.befriend(max, ann, bea);
        login(2);
        // CREATE_CHAT opens the picker for a new chat. Row 1 is bea because of the name order.
        AddToGroupActivity picker = (AddToGroupActivity) open(intentFor(AddToGroupActivity.class).putExtra("CREATE_CHAT", true));
        ListView list = picker.findViewById(R.id.contacts_list);
        list.performItemClick(row(list, 1), 1, bea.id);
        // With one pick, confirm opens a one-to-one chat with that friend instead of going on to
        // group naming.
        picker.findViewById(R.id.theme_confirmbutton).performClick();
        Intent chat = shadowOf(picker).getNextStartedActivity();
        assertEquals(ChatActivity.class.getName(), chat.getComponent().getClassName());
        assertEquals(bea.id, chat.getIntExtra("TBID", -1));
    }

    @Test
    public void theEighthPickIsTheLast() throws Exception {
        List<AccountStore.Account> nine = new ArrayList<AccountStore.Account>();
        // Nine friends, friend0 to friend8, with ids 1010 to 1018. Their names sort in the same
        // order as their ids.
        for (int i = 0; i < 9; i++) nine.add(account(1010 + i, "friend" + i, "Friend " + i));
        rule.befriend(max, nine.toArray(new AccountStore.Account[0]));
        login(9);
        AddToGroupActivity picker = (AddToGroupActivity) open(intentFor(AddToGroupActivity.class).putExtra("CREATE_CHAT", true));
        ListView list = picker.findViewById(R.id.contacts_list);
        // All nine rows are clicked. The header caps at 8/8, so the ninth click adds nobody.
        for (int i = 0; i < 9; i++) list.performItemClick(row(list, i), i, 1010 + i);
        assertEquals(picker.getString(R.string.Selected) + " (8/8)", ((TextView) picker.findViewById(R.id.header)).getText().toString());
        picker.findViewById(R.id.theme_confirmbutton).performClick();
        // Only the eight accepted picks are handed on to group creation.
        assertEquals(8, shadowOf(picker).getNextStartedActivity().getIntegerArrayListExtra("MEMBERS_TO_ADD").size());
    }

    @Test
    public void aGroupWithABlankNameGetsTheDefaultAndTakesNewMembers() throws Exception {
        rule.befriend(max, ann, bea, carl);
        login(3);
        // The test waits for max's connection before creating the group.
        waitFor(() -> session.getConnectionManager().isConnected());
        // The members come in MEMBERS_TO_ADD, as the picker would pass them, and the name field is
        // given only spaces.
        CreateGroupChatActivity naming = (CreateGroupChatActivity) open(intentFor(CreateGroupChatActivity.class)
            .putIntegerArrayListExtra("MEMBERS_TO_ADD", new ArrayList<Integer>(List.of(ann.id, bea.id))));
        ((EditText) naming.findViewById(R.id.group_name)).setText("  ");
        naming.findViewById(R.id.btn_create_group).performClick();
        waitFor(naming::isFinishing);
        int groupId = shadowOf(naming).getResultIntent().getIntExtra("NEW_GROUPID", -1);
        // A blank name is stored as the group's default, ChatGroup.UNNAMED.
        assertEquals(unnamed.ChatGroup.UNNAMED, session.getGroupManager().getGroup(groupId).getName());

        AddToGroupActivity picker = (AddToGroupActivity) open(intentFor(AddToGroupActivity.class)
            .putExtra("TBID", groupId).putExtra("ISGROUP", true));
        ListView list = picker.findViewById(R.id.contacts_list);
        // Ann and bea are already members, so the picker for this group lists only carl.
        assertEquals(List.of("Carl"), names(list));
        list.performItemClick(row(list, 0), 0, carl.id);
        picker.findViewById(R.id.theme_confirmbutton).performClick();
        waitFor(picker::isFinishing);
        // The server lists the creator first, then the members in the order they joined.
        assertEquals(List.of(max.id, ann.id, bea.id, carl.id), rule.server.accounts.members(groupId));
    }

    @Test
    public void theOlderRequestScreenAcceptsARequestWhenStartedByIntent() throws Exception {
        rule.as(ann, "addFriend", "username", "max");
        // The older request screen is opened from home and loads ann's request once it starts.
        FriendRequestActivityOld requests = (FriendRequestActivityOld) open(login(0), FriendRequestActivityOld.class);
        ListView list = requests.findViewById(R.id.friend_request_list);
        waitFor(() -> list.getAdapter().getCount() == 1);
        list.performItemClick(row(list, 0), 0, ann.id);
        // On this screen a click on a row opens a dialog with an accept button, with no detail
        // screen in between.
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_accept).performClick();
        waitFor(() -> friendsOf(ann).length() == 1);
    }

    @Test
    public void anImageOrTextSharedFromAnotherAppGoesToTheFriendTapped() throws Exception {
        rule.befriend(max, ann);
        login(1);
        // A content uri such as another app would share. The image is never read, so only the uri
        // travels.
        android.net.Uri photo = android.net.Uri.parse("content://media/external/images/media/7");
        ContactActivity contacts = (ContactActivity) open(intentFor(ContactActivity.class).setAction(Intent.ACTION_SEND)
            .putExtra(Intent.EXTRA_STREAM, photo));
        ListView list = contacts.findViewById(R.id.contacts_list);
        list.performItemClick(row(list, 0), 0, ann.id);
        Intent image = shadowOf(contacts).getNextStartedActivity();
        assertEquals(ImageSendActivity.class.getName(), image.getComponent().getClassName());
        assertEquals(photo, image.getData());
        assertEquals(ann.id, image.getIntExtra("TBID", -1));

        // A second share, with text and no stream. This time the tap opens the chat with the text
        // in the share_via_inapp_share_option extra.
        contacts = (ContactActivity) open(intentFor(ContactActivity.class).setAction(Intent.ACTION_SEND)
            .putExtra(Intent.EXTRA_TEXT, "meet here"));
        list = contacts.findViewById(R.id.contacts_list);
        list.performItemClick(row(list, 0), 0, ann.id);
        Intent text = shadowOf(contacts).getNextStartedActivity();
        assertEquals(ChatActivity.class.getName(), text.getComponent().getClassName());
        assertEquals("meet here", text.getStringExtra("share_via_inapp_share_option"));
    }

    @Test
    public void mutualFriendsOfARequestAreAskedForOnceADay() throws Exception {
        rule.befriend(max, ann, carl);
        rule.befriend(ann, bea);
        rule.as(bea, "addFriend", "username", "max");
        login(2);
        // Bea's request shows ann as its one mutual friend.
        requestsShow("Mutual friend: Ann");
        // Carl becomes a second mutual friend on the server. The screen must still show only ann,
        // because the cached answer is less than a day old.
        rule.befriend(bea, carl);
        requestsShow("Mutual friend: Ann");

        // The cache sits in max's own account folder, named after his id 1001. It holds a HashMap
        // whose values carry a timestamp.
        java.io.File file = new java.io.File(RuntimeEnvironment.getApplication().getFilesDir(), "AccountData1001/mutual_friends.cache");
        java.util.HashMap cache = (java.util.HashMap) unnamed.FileUtils.readObject(file);
        ((FriendRequestActivity.MutualFriendsEntry) cache.get(bea.id)).timestamp -= 25 * 3600 * 1000L;
        unnamed.FileUtils.writeObject(cache, file);
        requestsShow("Mutual friends: Ann and Carl");
    }

    @Test
    public void suggestionsAreAskedForOnceADay() throws Exception {
        rule.befriend(max, ann);
        rule.befriend(ann, bea);
        rule.as(max, "getFriendSuggestions");
        login(1);
        // Bea is max's only suggestion at the first fetch.
        assertEquals(List.of("bea"), suggestionsShown());
        // Carl becomes a friend of ann, and the server is asked again, but the app must keep its
        // day-old list without fetching.
        rule.befriend(ann, carl);
        rule.as(max, "getFriendSuggestions");
        assertEquals(List.of("bea"), suggestionsShown());

        // The saved fetch time is moved 25 hours into the past, so the next opening fetches and
        // shows carl too.
        unnamed.Preferences.setSuggestionsTime(System.currentTimeMillis() - 25 * 3600 * 1000L);
        assertEquals(List.of("bea", "Carl"), suggestionsShown());
    }

    @Test
    public void theAddressBookIsMatchedOnceMaxsNumberIsVerified() throws Exception {
        // Ann's number on the server matches the address-book entry "9123 4567", which is written
        // with a space, so the match has to see past the space.
        ann.profile.put("phone", "91234567");
        addressBook();
        login(0);
        InviteFriendsActivity invite = (InviteFriendsActivity) open(intentFor(InviteFriendsActivity.class));
        invite.findViewById(R.id.network_addressbook_layout).performClick();
        // Tapping the address-book row on an unverified phone starts the number-verification
        // screen for a result.
        org.robolectric.shadows.ShadowActivity.IntentForResult verify = shadowOf(invite).getNextStartedActivityForResult();
        ContactSyncActivity sync = (ContactSyncActivity) open(verify.intent);
        ((EditText) sync.findViewById(R.id.phone_number)).setText("91112222");
        sync.findViewById(R.id.send).performClick();
        // The code the server sends by SMS is the verification screen's part: it answers OK here.
        Intent sms = shadowOf(sync).getNextStartedActivity();
        assertEquals(SmsVerificationActivity.class.getName(), sms.getComponent().getClassName());
        // The SMS screen's result is delivered by hand, and the sync screen must pass RESULT_OK on
        // as its own result.
        shadowOf(sync).receiveResult(sms, Activity.RESULT_OK, null);
        assertEquals(Activity.RESULT_OK, shadowOf(sync).getResultCode());

        // The invite screen gets the verification result only through this call, and only then
        // starts matching.
        shadowOf(invite).receiveResult(verify.intent, Activity.RESULT_OK, null);
        waitFor(() -> unnamed.Preferences.getAddressBookSyncTime() != -1);
        View row = invite.findViewById(R.id.network_addressbook_layout);
        // The row turns its sync icon off and disables itself once matching is done.
        waitFor(() -> row.findViewById(R.id.sync_icon).getVisibility() == View.GONE);
        assertFalse(row.isEnabled());
        waitFor(() -> session.getContactManager().getContact(ann.id) != null);
        // Matching ann made her and max friends on the server, with max as her first friend.
        assertEquals("max", friendsOf(ann).getJSONObject(0).getString("username"));
    }

    @Test
    public void atEachLoginAVerifiedPhonesAddressBookMakesItsUsersFriends() throws Exception {
        ann.profile.put("phone", "91234567");
        addressBook();
        login(0);
        // Max's number is saved as verified without going through the screens, so the next login
        // matches the address book by itself.
        unnamed.Preferences.savePhoneNumber("91112222");
        // The session logs in again, as at the next start (or a tap on the header): the app syncs its sources.
        session.relogin(unnamed.Preferences.getSavedCredentials());
        // Waits for the contact that matching creates. The query is then run again for reading,
        // because the first cursor exists only inside the wait.
        waitFor(() -> session.getContactQuery().queryContacts(ContactQuery.SortOrder.DISPLAYNAME_ASC).getCount() == 1);
        Cursor friends = session.getContactQuery().queryContacts(ContactQuery.SortOrder.DISPLAYNAME_ASC);
        assertTrue(friends.moveToFirst());
        assertEquals("Ann", friends.getString(1));
        // The column at index 5 of max's contact row for ann must hold 2 after matching.
        assertEquals(2, friends.getInt(5));
        waitFor(() -> unnamed.Preferences.getAddressBookSyncTime() != -1);
        assertEquals("max", friendsOf(ann).getJSONObject(0).getString("username"));
    }

    @Test
    public void aPhoneContactIsInvitedBySmsOrSentARequestWhenOnTheServer() throws Exception {
        ann.profile.put("phone", "91234567");
        addressBook();
        login(0);
        // "1" opens the invite screen on its address-book tab. The tab lists both people from
        // AddressBook once their numbers are loaded.
        InviteFriendsActivity invite = (InviteFriendsActivity) open(intentFor(InviteFriendsActivity.class).putExtra("EXTRA_INTENT_MOVE_TO_TYPE", "1"));
        ListView book = invite.findViewById(R.id.addressbook_list);
        waitFor(() -> book.getAdapter() != null && book.getAdapter().getCount() == 2);
        // Row 1 is Zed, whose number no account has. Tapping him prepares an SMS invite with the
        // app's message, formatted with max's username.
        book.performItemClick(row(book, 1), 1, 2);
        waitFor(() -> shadowOf(invite).peekNextStartedActivity() != null);
        Intent sms = shadowOf(invite).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, sms.getAction());
        assertEquals("sms:5550100", sms.getDataString());
        assertEquals(invite.getString(R.string.kSMSShareMsg_f, "max"), sms.getStringExtra("sms_body"));

        // Row 0 is Ann, who has an account. Tapping her asks, in an alert naming her, whether to
        // send her a friend request.
        book.performItemClick(row(book, 0), 0, 1);
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing()
            && shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().contains("Ann"));
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> requestsOf(ann).length() == 1);
        // The request ann gets from the address book is of type 1, like the request by phone
        // number above.
        assertEquals(1, requestsOf(ann).optJSONObject(0).optInt("type"));
    }

    @Test
    public void facebookIsLinkedSharedAndUnlinked() throws Exception {
        linkShareAndUnlink("facebook", R.id.network_facebook_layout, R.string.Facebook_Share_Prompt_Message);
        // Unlinking must also reset the network's sync time to -1.
        waitFor(() -> unnamed.Preferences.getFacebookSyncTime() == -1);
    }

    @Test
    public void renrenIsLinkedSharedAndUnlinked() throws Exception {
        linkShareAndUnlink("renren", R.id.network_renren_layout, R.string.Renren_Share_Prompt_Message);
        waitFor(() -> unnamed.Preferences.getRenrenSyncTime() == -1);
    }

    @Test
    public void contactListShowsFriendsInLetterSectionsAndSearchNarrowsIt() throws Exception {
        rule.befriend(max, ann, bea, carl);
        ContactActivity contacts = (ContactActivity) open(login(3), ContactActivity.class);
        ListView list = contacts.findViewById(R.id.contacts_list);
        // The sections are built from the names, so Ann is the first row and carries the section
        // header "A".
        assertEquals(List.of("Ann", "bea", "Carl"), names(list));
        View header = list.getAdapter().getView(0, null, list).findViewById(R.id.header_text);
        assertEquals("A", ((TextView) header).getText().toString());

        ((EditText) contacts.findViewById(R.id.search_field)).setText("ar");
        waitFor(() -> names(list).size() == 1);
        assertEquals(List.of("Carl"), names(list));
    }

    @Test
    public void acceptingAFriendRequestMakesBothFriends() throws Exception {
        FriendRequestActivity requests = (FriendRequestActivity) open(login(0), FriendRequestActivity.class);
        ListView list = requests.findViewById(R.id.friend_request_list);
        // Max's connection must be up before ann sends, because the request has to arrive over it
        // while the screen is open and not at a later fetch.
        waitFor(() -> session.getConnectionManager().isConnected());
        // Ann sends her request from her phone while max looks at his: the server tells his app.
        rule.as(ann, "addFriend", "username", "max");
        waitFor(() -> list.getAdapter().getCount() == 1);

        // Builds row 0 freshly from the adapter, passing ann's id as the row id.
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, ann.id);
        ContactDetailActivity detail = (ContactDetailActivity) open(shadowOf(requests).getNextStartedActivity());
        detail.findViewById(R.id.friend_request_confirm_btn).performClick();
        waitFor(detail::isFinishing);

        assertEquals(1, session.getContactQuery().queryContacts(ContactQuery.SortOrder.DISPLAYNAME_ASC).getCount());
        // Accepting turns the one request into one contact, both in max's local queries and on
        // ann's server side.
        assertEquals(0, session.getContactQuery().queryRequests().getCount());
        assertEquals("max", friendsOf(ann).getJSONObject(0).getString("username"));
    }

    @Test
    public void removingAFriendTakesThemOffBothLists() throws Exception {
        rule.befriend(max, ann, bea, carl);
        ContactActivity contacts = (ContactActivity) open(login(3), ContactActivity.class);
        ListView list = contacts.findViewById(R.id.contacts_list);
        // Long-presses row 2, which is carl by the name order, and passes his id.
        list.getOnItemLongClickListener().onItemLongClick(list, list.getAdapter().getView(2, null, list), 2, carl.id);
        ShadowDialog.getLatestDialog().findViewById(R.id.remove_contact_button).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The list reloads after the server removes carl, so the test waits for it to shrink to
        // two.
        waitFor(() -> names(list).size() == 2);
        assertEquals(List.of("Ann", "bea"), names(list));
        assertEquals(0, friendsOf(carl).length());
    }

    @Test
    public void aNicknameReplacesTheNameUntilItIsCleared() throws Exception {
        rule.befriend(max, ann);
        login(1);
        ContactDetailActivity detail = (ContactDetailActivity) open(intentFor(ContactDetailActivity.class).putExtra("TBID", ann.id));
        // A nickname is saved through the detail screen's edit form.
        rename(detail, "Annie");
        waitFor(() -> "Annie".equals(session.getContactManager().getContact(ann.id).getName()));
        // The server keeps the nickname as an alias on max's friend entry. Max's app uses it as
        // ann's name.
        assertEquals("Annie", friendsOf(max).getJSONObject(0).getString("alias"));

        // Saving an empty nickname removes the alias key on the server, and ann's own first name
        // comes back.
        rename(detail, "");
        waitFor(() -> "Ann".equals(session.getContactManager().getContact(ann.id).getName()));
        assertFalse(friendsOf(max).getJSONObject(0).has("alias"));
    }

    @Test
    public void aFriendsDetailsShowTheProfileTheServerHolds() throws Exception {
        // Only the location is set on ann's profile, so the work field should stay hidden.
        ann.profile.put("location", "Oslo");
        rule.befriend(max, ann);
        login(1);
        ContactDetailActivity detail = (ContactDetailActivity) open(intentFor(ContactDetailActivity.class).putExtra("TBID", ann.id));
        View location = detail.findViewById(R.id.profile_location_field_layout);
        // The profile is fetched from the server after the screen opens, so the location field
        // becomes visible only later.
        waitFor(() -> location.getVisibility() == View.VISIBLE);
        assertEquals("Oslo", ((TextView) location.findViewById(R.id.profile_field_content)).getText().toString());
        assertEquals(View.GONE, detail.findViewById(R.id.profile_work_field_layout).getVisibility());
    }

    @Test
    public void pickingTwoFriendsCreatesANamedGroupOnTheServer() throws Exception {
        rule.befriend(max, ann, bea, carl);
        login(3);
        waitFor(() -> session.getConnectionManager().isConnected());
        AddToGroupActivity picker = (AddToGroupActivity) open(intentFor(AddToGroupActivity.class).putExtra("CREATE_CHAT", true));
        ListView list = picker.findViewById(R.id.contacts_list);
        // Rows 0 and 2 are ann and carl by the name order.
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, ann.id);
        list.performItemClick(list.getAdapter().getView(2, null, list), 2, carl.id);
        picker.findViewById(R.id.theme_confirmbutton).performClick();
        Intent next = shadowOf(picker).getNextStartedActivity();
        // The members are compared as sets, because the order in which the picker hands them on is
        // not fixed.
        assertEquals(new HashSet<Integer>(List.of(ann.id, carl.id)), new HashSet<Integer>(next.getIntegerArrayListExtra("MEMBERS_TO_ADD")));

        CreateGroupChatActivity naming = (CreateGroupChatActivity) open(next);
        ((EditText) naming.findViewById(R.id.group_name)).setText("Hikers");
        naming.findViewById(R.id.btn_create_group).performClick();
        waitFor(naming::isFinishing);
        int groupId = shadowOf(naming).getResultIntent().getIntExtra("NEW_GROUPID", -1);
        // The server lists max first as creator, then ann and carl.
        assertEquals(List.of(max.id, ann.id, carl.id), rule.server.accounts.members(groupId));
        assertEquals("Hikers", session.getGroupManager().getGroup(groupId).getName());
    }

    @Test
    public void clearingThePickerKeepsTheOneToOnePeerInTheNewGroup() throws Exception {
        rule.befriend(max, ann, bea, carl);
        login(3);
        // Creates or fetches max's one-to-one chat with ann, so the picker below has a chat to
        // start from.
        session.getChatManager().getChatSession(ann.id, false);
        AddToGroupActivity picker = (AddToGroupActivity) open(intentFor(AddToGroupActivity.class)
            .putExtra("TBID", ann.id).putExtra("ISGROUP", false));
        ListView list = picker.findViewById(R.id.contacts_list);
        // Ann is this chat's peer and is not in the list, so row 0 is bea and row 1 is carl.
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, bea.id);
        // Clear drops bea but keeps ann. The confirm after picking carl hands on ann and carl.
        picker.findViewById(R.id.clear_button).performClick();
        list.performItemClick(list.getAdapter().getView(1, null, list), 1, carl.id);
        picker.findViewById(R.id.theme_confirmbutton).performClick();
        Intent next = shadowOf(picker).getNextStartedActivity();
        assertEquals(new HashSet<Integer>(List.of(ann.id, carl.id)), new HashSet<Integer>(next.getIntegerArrayListExtra("MEMBERS_TO_ADD")));
    }

    @Test
    public void suggestionsAreAskedForAgainUntilTheServerHasWorkedThemOut() throws Exception {
        rule.befriend(max, ann);
        rule.befriend(ann, bea);
        login(1);
        InviteFriendsActivity invite = (InviteFriendsActivity) open(intentFor(InviteFriendsActivity.class));
        ListView list = invite.findViewById(R.id.friend_suggestions_list);
        // Up to eight rounds of one second each, with the main looper run each time. The loop
        // stops as soon as the suggestion list has a row, so it waits at most about eight seconds
        // for the server.
        for (int i = 0; i < 8 && list.getAdapter().getCount() == 0; i++) {
            Thread.sleep(1000);
            idle();
        }
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("bea", ((TextView) row.findViewById(R.id.friend_name)).getText().toString());
        assertEquals(invite.getString(R.string.FriendRequest_06_f, "Ann"),
            ((TextView) row.findViewById(R.id.mutual_friends_text)).getText().toString());
    }

    @Test
    public void aUserFoundByUsernameGetsAFriendRequest() throws Exception {
        login(0);
        InviteFriendsActivity invite = (InviteFriendsActivity) open(intentFor(InviteFriendsActivity.class));
        ((EditText) invite.findViewById(R.id.username)).setText("carl");
        invite.findViewById(R.id.addFd_username_btn).performClick();
        // The search for a username starts the found user's detail screen once the server answers.
        waitFor(() -> shadowOf(invite).peekNextStartedActivity() != null);
        ContactDetailActivity detail = (ContactDetailActivity) open(shadowOf(invite).getNextStartedActivity());
        detail.findViewById(R.id.friend_request_confirm_btn).performClick();
        waitFor(() -> requestsOf(carl).length() == 1);
        // The request is max's, and it is found among carl's incoming requests.
        assertEquals("max", requestsOf(carl).getJSONObject(0).getString("username"));

        // Carl accepts on his phone: the server tells max's app, which shows him as a friend.
        rule.as(carl, "acceptFriendRequest", "id", String.valueOf(max.id));
        // The acceptance reaches max's app over his connection, and he must end up with one
        // contact.
        waitFor(() -> session.getContactQuery().queryContacts(ContactQuery.SortOrder.DISPLAYNAME_ASC).getCount() == 1);
    }

    @Test
    public void typedNamesBecomeChipsAndDeletingIntoAChipRemovesIt() {
        // Records every listener call in order. It is checked in full at the end, so any extra or
        // missing call fails the test.
        List<String> heard = new ArrayList<String>();
        AutoSpanContactEditText field = new AutoSpanContactEditText(RuntimeEnvironment.getApplication());
        field.setSearchListener(new SearchListener() {
            public void onTextCleared() { heard.add("cleared"); }
            // Returns 1 for Ann and 0 for any other name. Both names are still added, as the list
            // of calls shows.
            public int onNameAdding(String name) { heard.add("adding " + name); return name.equals("Ann") ? 1 : 0; }
            public void onNameAdded(String name) { heard.add("added " + name); }
            public void onNameRemoving(String name) { heard.add("removing " + name); }
            public void onNameRemoved(String name) { heard.add("removed " + name); }
            public void onNameDeleted(String name) { heard.add("deleted " + name); }
        });

        // The comma closes the name: "Ann," becomes the chip "Ann " with a trailing space, and the
        // chip span ends at 4.
        field.append("Ann,");
        assertEquals("Ann ", field.getText().toString());
        assertEquals(4, field.getSpanEnd());
        // Zed becomes a chip after the space, giving "Ann Zed" with no trailing space.
        field.append("Zed,");
        assertEquals("Ann Zed", field.getText().toString());
        // Removes "Zed", then the space, then one character of "Ann". The field ends empty.
        field.getText().delete(4, 7);
        field.getText().delete(3, 4);
        field.getText().delete(2, 3);
        assertEquals("", field.getText().toString());
        // Taking "Zed" out made no listener call, while deleting into Ann's chip removed it with a
        // removing and a removed call. No "cleared" or "deleted" call came.
        assertEquals(List.of("adding Ann", "added Ann", "adding Zed", "added Zed", "removing Ann", "removed Ann"), heard);
    }

    // ---- the accounts and their phones ----

    private AccountStore.Account account(int id, String name, String firstName) {
        // Every account gets the password "secret". phone() and login() log in with the same word.
        AccountStore.Account account = rule.addUser(id, name, "secret");
        account.profile.put("firstName", firstName);
        return account;
    }

    private JSONArray friendsOf(AccountStore.Account account) {
        // The server's getFriends reply for the account. optJSONArray gives null when the reply
        // has no contacts array.
        return rule.as(account, "getFriends").getJson().optJSONArray("contacts");
    }

    /** The requests others sent the account. */
    private JSONArray requestsOf(AccountStore.Account account) {
        // getFriendRequests lists requests in both directions. Only the entries flagged incoming
        // are copied, in the server's order.
        JSONArray incoming = new JSONArray();
        JSONArray all = rule.as(account, "getFriendRequests").getJson().optJSONArray("requests");
        for (int i = 0; i < all.length(); i++) {
            if (all.optJSONObject(i).optBoolean("incoming")) incoming.put(all.optJSONObject(i));
        }
        return incoming;
    }

    /** Sends max a text from the account's own phone. */
    private void send(AccountStore.Account account, String text) throws Exception {
        // Goes through the sender's own session, so the message reaches max over the server like a
        // real one.
        phone(account).getChatManager().getChatSession(max.id, false).sendTextMessage(text, null, false);
    }

    /** Records a voice message of a second on the account's own phone and sends it to max. */
    private void record(AccountStore.Account account) throws Exception {
        // The microphone hears silence at a real one's pace (16 kHz).
        org.robolectric.shadows.ShadowAudioRecord.setSourceProvider(mic -> new org.robolectric.shadows.ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInShortArray(short[] data, int offset, int size, boolean blocking) {
                // 62,500 ns per sample is 1/16,000 s. A read of 1,600 samples, for example, parks
                // for 100,000,000 ns, or 0.1 s. The buffer is left as passed, and the full size is
                // reported as read.
                java.util.concurrent.locks.LockSupport.parkNanos(size * 62_500L);
                return size;
            }
        });
        ChatSession chat = phone(account).getChatManager().getChatSession(max.id, false);
        // Recording starts on the sender's chat with max, and finishRecording below sends it.
        chat.startRecording(false, true, false, null);
        // 1.1 s of waiting lets the recorder take in a full second at that pace before it is
        // finished.
        Thread.sleep(1100);
        chat.finishRecording();
    }

    /** The account's own phone: the app's session for that account, logged in and connected. */
    private Session phone(AccountStore.Account account) throws Exception {
        // Each account logs in once per test. Later calls reuse the cached session.
        Session phone = phones.get(account.id);
        if (phone == null) {
            phone = new Session(RuntimeEnvironment.getApplication(), account.id);
            phone.applyLogin(ApiClient.login(new PasswordCredentials(account.name, "secret")));
            // The contact sync must succeed before the session is used.
            assertTrue(phone.getContactManager().sync());
            // The lambda needs an effectively final variable, and phone is reassigned above, so a
            // copy is made.
            Session connecting = phone;
            waitFor(() -> connecting.getConnectionManager().isConnected());
            // Cached only after the connection is up, so callers always get a connected session.
            phones.put(account.id, phone);
        }
        return phone;
    }

    /**
     * On the social tab: signs in to the network (its stand-in completes with the setting talkbox.<network>.token),
     * links it on the server, shares from the prompt, then unlinks it.
     */
    private void linkShareAndUnlink(String network, int row, int sharePrompt) throws Exception {
        // The property holds the token the sign-in screen returns. It is cleared in finally so it
        // cannot leak into another test.
        System.setProperty("talkbox." + network + ".token", network + "-max");
        try {
            login(0);
            InviteFriendsActivity invite = (InviteFriendsActivity) open(intentFor(InviteFriendsActivity.class).putExtra("EXTRA_INTENT_MOVE_TO_TYPE", "2"));
            // row is the layout id of the network's row on the social tab. Tapping it starts the
            // sign-in screen for a result.
            invite.findViewById(row).performClick();
            org.robolectric.shadows.ShadowActivity.IntentForResult signIn = shadowOf(invite).getNextStartedActivityForResult();
            Activity signInScreen = open(signIn.intent);
            waitFor(signInScreen::isFinishing);
            // Passes the sign-in screen's own result code and intent back to the invite screen, as
            // Android would when the screen finishes.
            shadowOf(invite).receiveResult(signIn.intent, shadowOf(signInScreen).getResultCode(), shadowOf(signInScreen).getResultIntent());
            // Linking is done once the server has stored the token in max's profile under the
            // network's name plus "Token".
            waitFor(() -> (network + "-max").equals(max.profile.get(network + "Token")));
            waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null && shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()
                .toString().equals(invite.getString(sharePrompt)));
            // Accepting the share prompt that follows the link.
            ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();

            // The linked button inside the same row asks to unlink, and its confirmation is
            // accepted next.
            invite.findViewById(row).findViewById(R.id.btn_linked).performClick();
            ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            // The server drops the token key on unlink. The idle lets the app finish its own side
            // before the property is cleared.
            waitFor(() -> !max.profile.containsKey(network + "Token"));
            idle();
        } finally {
            System.clearProperty("talkbox." + network + ".token");
        }
    }

    /** Opens the friend requests, waits until the first row's mutual friends line reads so and stays so, closes the screen. */
    private void requestsShow(String line) throws Exception {
        FriendRequestActivity requests = (FriendRequestActivity) open(intentFor(FriendRequestActivity.class));
        ListView list = requests.findViewById(R.id.friend_request_list);
        // Waits for the single row and the wanted line together, because the line can first show
        // an older or empty value.
        waitFor(() -> list.getAdapter().getCount() == 1 && line.equals(text(row(list, 0), R.id.mutual_friends_text)));
        // The 300 ms pause and the idle let any late reply land. The assert after them catches a
        // line that would change once more.
        Thread.sleep(300);
        idle();
        assertEquals(line, text(row(list, 0), R.id.mutual_friends_text));
        // The screen is closed so the next call opens a new one and fetches or reads the cache
        // afresh.
        close(requests);
    }

    /** Opens the add-friends screen, waits for its suggestions, closes it; returns their names. */
    private List<String> suggestionsShown() throws Exception {
        InviteFriendsActivity invite = (InviteFriendsActivity) open(intentFor(InviteFriendsActivity.class));
        ListView list = invite.findViewById(R.id.friend_suggestions_list);
        // Waits for the first suggestion. Rows that arrive later than the first batch are not
        // waited for.
        waitFor(() -> list.getAdapter().getCount() > 0);
        List<String> shown = new ArrayList<String>();
        // Builds each row freshly and reads its name.
        for (int i = 0; i < list.getAdapter().getCount(); i++) shown.add(text(row(list, i), R.id.friend_name));
        close(invite);
        return shown;
    }

    /** The phone's address book (the host's contacts provider): Ann, with the number 9123 4567, and Zed, whom no account has. */
    private static void addressBook() {
        // Registers AddressBook under the contacts authority for this test, so the app's
        // address-book queries reach it.
        Robolectric.setupContentProvider(AddressBook.class, android.provider.ContactsContract.AUTHORITY);
    }

    public static class AddressBook extends android.content.ContentProvider {
        /**
         * Each person is an id, a display name and a phone number. Only Ann's number, 9123 4567,
         * belongs to an account.
         */
        private static final Object[][] PEOPLE = {{1L, "Ann Lee", "9123 4567"}, {2L, "Zed Roe", "5550100"}};

        @Override
        public Cursor query(android.net.Uri uri, String[] projection, String selection, String[] args, String order) {
            // Phone uris get the phone columns and the other uris get the contact columns, unless
            // the caller names its own projection.
            boolean phones = uri.toString().startsWith(android.provider.ContactsContract.CommonDataKinds.Phone.CONTENT_URI.toString());
            String[] columns = projection != null ? projection : phones ? new String[] {"contact_id", "data1", "data2"}
                : new String[] {"_id", "display_name", "has_phone_number"};
            android.database.MatrixCursor cursor = new android.database.MatrixCursor(columns);
            // Any uri containing "email" gets no rows.
            for (Object[] person : uri.toString().contains("email") ? new Object[0][] : PEOPLE) {
                // When selection arguments are given, the first one must equal the person's id as
                // a string. For example, args {"2"} keep only Zed.
                if (args != null && !args[0].equals(String.valueOf(person[0]))) continue;
                // Every column this provider knows is mapped here, and data2 is 2 for every
                // number.
                java.util.Map<String, Object> values = java.util.Map.of("_id", person[0], "contact_id", person[0], "display_name", person[1],
                    "has_phone_number", 1, "data1", person[2], "data2", 2);
                Object[] row = new Object[columns.length];
                // Columns outside the map come back as null, because Map.get returns null for
                // them.
                for (int i = 0; i < columns.length; i++) row[i] = values.get(columns[i]);
                cursor.addRow(row);
            }
            return cursor;
        }

        /**
         * The provider only answers queries. Writes change nothing and report no rows, and no type
         * is given.
         */
        @Override public boolean onCreate() { return true; }
        @Override public String getType(android.net.Uri uri) { return null; }
        @Override public android.net.Uri insert(android.net.Uri uri, android.content.ContentValues values) { return null; }
        @Override public int delete(android.net.Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(android.net.Uri uri, android.content.ContentValues values, String selection, String[] args) { return 0; }
    }

    // ---- the app ----

    /** Starts the app from its launcher and logs max in through the login screen; waits until his friends have arrived. */
    private HomeActivity login(int friends) throws Exception {
        // Starts from the launcher and logs max in with his password. The screen the rule ends on
        // must be home.
        Activity home = rule.login("max", "secret");
        assertTrue("ended on " + home.getClass().getSimpleName(), home instanceof HomeActivity);
        // The session is taken from the application, so this is the same session the screens use.
        session = ((TalkBoxApplication) home.getApplication()).getCurrentAccount();
        // The friend count tells when the contact sync has finished. A wrong count makes this wait
        // fail instead of the test going on too early.
        waitFor(() -> session.getContactQuery().queryContacts(ContactQuery.SortOrder.DISPLAYNAME_ASC).getCount() == friends);
        return (HomeActivity) home;
    }

    private void rename(ContactDetailActivity detail, String alias) {
        // The confirm button in the title bar opens the edit form, where the alias field and the
        // save button are.
        detail.findViewById(R.id.theme_confirmbutton).performClick();
        ((EditText) detail.findViewById(R.id.textContactDetailsAlias)).setText(alias);
        detail.findViewById(R.id.save_btn).performClick();
    }

    private static Intent intentFor(Class<? extends Activity> screen) {
        // An explicit intent built on the application context.
        return new Intent(RuntimeEnvironment.getApplication(), screen);
    }

    /** Opens a screen from the menu of the one shown. */
    private Activity open(Activity from, Class<? extends Activity> screen) throws Exception {
        // Uses the shown screen as the intent's context, so the new screen is started as if from
        // its menu.
        return open(new Intent(from, screen));
    }

    /** Starts a screen as Android does; returns it once its start has settled. */
    private Activity open(Intent intent) throws Exception {
        // A null intent here means the action under test started nothing.
        assertNotNull("nothing was started", intent);
        // The screen class is taken from the intent's component, so each caller can cast the
        // result to the screen it expects.
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(
            Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).create();
        // The controller is kept even when the screen finishes at once, so close() can still find
        // it.
        controllers.add(controller);
        // As on Android, a screen that finishes in onCreate is not started.
        Activity screen = controller.get().isFinishing() ? controller.get() : controller.start().postCreate(null).resume().visible().get();
        // Runs the work the start posted, so the caller sees the settled screen.
        idle();
        return screen;
    }

    /** Leaves the screen as Android does when the user goes back. */
    private void close(Activity screen) {
        for (ActivityController<? extends Activity> controller : controllers) {
            // The screen is paused, stopped and destroyed. Its controller stays in the list.
            if (controller.get() == screen) controller.pause().stop().destroy();
        }
        idle();
    }

    private static View row(ListView list, int position) {
        // Each call builds a new view with no view to recycle, so the result is a fresh row and
        // not the one on screen. On a list with headers the positions count the headers too.
        return list.getAdapter().getView(position, null, list);
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    private List<String> names(ListView list) {
        ListAdapter adapter = list.getAdapter();
        // The contacts list can wrap its adapter for headers. The wrapped adapter's positions
        // start at the first contact.
        if (adapter instanceof HeaderViewListAdapter) {
            adapter = ((HeaderViewListAdapter) adapter).getWrappedAdapter();
        }
        List<String> names = new ArrayList<String>();
        for (int i = 0; i < adapter.getCount(); i++) {
            // Each item is the adapter's cursor moved to that position, and column 1 holds the
            // name. This works only for adapters backed by a cursor.
            names.add(((Cursor) adapter.getItem(i)).getString(1));
        }
        return names;
    }
}
