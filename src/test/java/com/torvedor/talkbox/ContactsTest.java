package com.torvedor.talkbox;

import static com.torvedor.talkbox.ApiEndpoint.idle;
import static com.torvedor.talkbox.ApiEndpoint.waitFor;
import static org.junit.Assert.assertEquals;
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
import java.util.Date;
import java.util.HashSet;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import unnamed.ChatConversation;
import unnamed.ChatMessage;
import unnamed.ChatSession;
import unnamed.ContactQuery;
import unnamed.SearchListener;
import unnamed.Session;

/** The home, contact list and friend request screens, against a local HTTP endpoint answering the API's operations. */
@RunWith(RobolectricTestRunner.class)
@Config(application = LoginAlertsTest.BoundApplication.class)
public class ContactsTest {

    /** The friends the server answers getFriends with. */
    private static final String CONTACTS = "[{\"id\":111,\"name\":\"Carl\"},{\"id\":107,\"name\":\"Ann\"},{\"id\":108,\"name\":\"bea\"}]";

    @Rule
    public final ApiEndpoint api = new ApiEndpoint();

    @Test
    public void homeSendsAnUnlinkedUserToTheLoginScreen() throws Exception {
        Activity screen = open(new Intent(RuntimeEnvironment.getApplication(), HomeActivity.class));
        assertTrue("ended on " + screen.getClass().getSimpleName(), screen instanceof LoginActivity);
    }

    @Test
    public void homeListsAConversationAsItsFirstMessageArrives() throws Exception {
        Session session = api.linkAccount(CONTACTS);
        HomeActivity home = (HomeActivity) open(new Intent(RuntimeEnvironment.getApplication(), HomeActivity.class));
        ListView list = home.findViewById(R.id.recentListView);
        assertEquals(0, list.getAdapter().getCount());

        ChatSession chat = session.getChatManager().getChatSession(107, false);
        chat.addMessage(new ChatMessage(chat, 107, 42, 1L, ChatConversation.ContentType.TEXT, new Date(), "hello", 0,
            ChatConversation.MessageType.NORMAL));
        idle();
        assertEquals(1, list.getAdapter().getCount());
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("Ann", ((TextView) row.findViewById(R.id.usernames)).getText().toString());
    }

    @Test
    public void deletingAConversationEmptiesItsHistoryAndTakesItOffTheList() throws Exception {
        ChatSession chat = conversationWithAnn();
        ListView list = ((HomeActivity) open(intentFor(HomeActivity.class))).findViewById(R.id.recentListView);
        list.getOnItemLongClickListener().onItemLongClick(list, list.getAdapter().getView(0, null, list), 0, 0);
        ShadowDialog.getLatestDialog().findViewById(R.id.remove_conversation_button).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(0, list.getAdapter().getCount());
        assertEquals(0, chat.getMessages().size());
    }

    @Test
    public void aConversationGoesOnTheHomeScreenAsAShortcut() throws Exception {
        conversationWithAnn();
        ListView list = ((HomeActivity) open(intentFor(HomeActivity.class))).findViewById(R.id.recentListView);
        list.getOnItemLongClickListener().onItemLongClick(list, list.getAdapter().getView(0, null, list), 0, 0);
        ShadowDialog.getLatestDialog().findViewById(R.id.add_shortcut_button).performClick();
        List<Intent> sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
        Intent install = sent.get(sent.size() - 1);
        assertEquals("com.android.launcher.action.INSTALL_SHORTCUT", install.getAction());
        assertEquals("Ann", install.getStringExtra(Intent.EXTRA_SHORTCUT_NAME));
        Intent shortcut = install.getParcelableExtra(Intent.EXTRA_SHORTCUT_INTENT);
        assertEquals(107, shortcut.getIntExtra("TBID", -1));
        assertEquals(ChatActivity.class.getName(), shortcut.getStringExtra("NOTIFICATION_CLASS"));
    }

    @Test
    public void contactListShowsFriendsByNameAndSearchNarrowsIt() throws Exception {
        api.linkAccount(CONTACTS);
        ContactActivity contacts = (ContactActivity) open(new Intent(RuntimeEnvironment.getApplication(), ContactActivity.class));
        ListView list = contacts.findViewById(R.id.contacts_list);
        assertEquals(List.of("Ann", "bea", "Carl"), names(list));

        ((EditText) contacts.findViewById(R.id.search_field)).setText("ar");
        waitFor(() -> names(list).size() == 1);
        assertEquals(List.of("Carl"), names(list));
    }

    @Test
    public void acceptingAFriendRequestMakesTheRequesterAFriend() throws Exception {
        api.answers.put("getFriendRequests",
            "{\"success\":true,\"requests\":[{\"id\":109,\"actualName\":\"Dora\",\"username\":\"dora\",\"type\":0}]}");
        api.answers.put("acceptFriendRequest",
            "{\"success\":true,\"contact\":{\"id\":109,\"name\":\"Dora\",\"username\":\"dora\"}}");
        Session session = api.linkAccount(CONTACTS);
        FriendRequestActivity requests = (FriendRequestActivity) open(new Intent(RuntimeEnvironment.getApplication(),
            FriendRequestActivity.class));
        ListView list = requests.findViewById(R.id.friend_request_list);
        assertEquals(1, list.getAdapter().getCount());

        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 109);
        ContactDetailActivity detail = (ContactDetailActivity) open(shadowOf(requests).getNextStartedActivity());
        detail.findViewById(R.id.friend_request_confirm_btn).performClick();
        waitFor(detail::isFinishing);

        assertTrue(api.sent("acceptFriendRequest").contains("id=109"));
        Cursor friends = session.getContactQuery().queryContacts(ContactQuery.SortOrder.DISPLAYNAME_ASC);
        assertEquals(4, friends.getCount());
        assertEquals(0, session.getContactQuery().queryRequests().getCount());
    }

    @Test
    public void removingAFriendTakesThemOffTheList() throws Exception {
        api.answers.put("removeFriend", "{\"success\":true}");
        api.linkAccount(CONTACTS);
        ContactActivity contacts = (ContactActivity) open(intentFor(ContactActivity.class));
        ListView list = contacts.findViewById(R.id.contacts_list);
        list.getOnItemLongClickListener().onItemLongClick(list, list.getAdapter().getView(2, null, list), 2, 111);
        ShadowDialog.getLatestDialog().findViewById(R.id.remove_contact_button).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> names(list).size() == 2);
        assertEquals(List.of("Ann", "bea"), names(list));
        assertTrue(api.sent("removeFriend").contains("id=111"));
    }

    @Test
    public void aNicknameReplacesTheNameInTheContactList() throws Exception {
        api.answers.put("setAlias", "{\"success\":true}");
        Session session = api.linkAccount(CONTACTS);
        ContactDetailActivity detail = (ContactDetailActivity) open(intentFor(ContactDetailActivity.class).putExtra("TBID", 107));
        detail.findViewById(R.id.theme_confirmbutton).performClick();
        ((EditText) detail.findViewById(R.id.textContactDetailsAlias)).setText("Annie");
        detail.findViewById(R.id.save_btn).performClick();
        waitFor(() -> "Annie".equals(session.getContactManager().getContact(107).getName()));
        assertTrue(api.sent("setAlias").contains("alias=Annie"));
        assertEquals(1, session.getContactQuery().searchContacts(ContactQuery.SortOrder.DISPLAYNAME_ASC, "Annie").getCount());
    }

    @Test
    public void aFriendsDetailsShowTheirProfile() throws Exception {
        api.answers.put("getProfile", "{\"success\":true,\"username\":\"ann\",\"location\":\"Oslo\",\"company\":\"Acme\"}");
        api.linkAccount(CONTACTS);
        ContactDetailActivity detail = (ContactDetailActivity) open(intentFor(ContactDetailActivity.class).putExtra("TBID", 107));
        View location = detail.findViewById(R.id.profile_location_field_layout);
        waitFor(() -> location.getVisibility() == View.VISIBLE);
        assertEquals("Oslo", ((TextView) location.findViewById(R.id.profile_field_content)).getText().toString());
        assertTrue(api.sent("getProfile").contains("id=107"));
    }

    @Test
    public void dismissingASuggestionTellsTheServerAndReturns() throws Exception {
        api.answers.put("ignoreSuggestion", "{\"success\":true}");
        api.linkAccount(CONTACTS);
        ContactDetailActivity detail = (ContactDetailActivity) open(intentFor(ContactDetailActivity.class)
            .putExtra("TBID", 120).putExtra("FROM", "FriendSuggestion").putExtra("USERNAME", "eve"));
        detail.findViewById(R.id.friend_request_reject_btn).performClick();
        waitFor(detail::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(detail).getResultCode());
        assertTrue(api.sent("ignoreSuggestion").contains("id=120"));
    }

    @Test
    public void pickingTwoFriendsLeadsToNamingTheirGroup() throws Exception {
        api.linkAccount(CONTACTS);
        AddToGroupActivity picker = (AddToGroupActivity) open(intentFor(AddToGroupActivity.class).putExtra("CREATE_CHAT", true));
        ListView list = picker.findViewById(R.id.contacts_list);
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 107);
        list.performItemClick(list.getAdapter().getView(2, null, list), 2, 111);
        picker.findViewById(R.id.theme_confirmbutton).performClick();
        Intent next = shadowOf(picker).getNextStartedActivity();
        assertEquals(CreateGroupChatActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(new HashSet<Integer>(List.of(107, 111)), new HashSet<Integer>(next.getIntegerArrayListExtra("MEMBERS_TO_ADD")));
    }

    @Test
    public void clearingThePickerKeepsTheOneToOnePeerInTheNewGroup() throws Exception {
        Session session = api.linkAccount(CONTACTS);
        session.getChatManager().getChatSession(107, false);
        AddToGroupActivity picker = (AddToGroupActivity) open(intentFor(AddToGroupActivity.class)
            .putExtra("TBID", 107).putExtra("ISGROUP", false));
        ListView list = picker.findViewById(R.id.contacts_list);
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 108);
        picker.findViewById(R.id.clear_button).performClick();
        list.performItemClick(list.getAdapter().getView(1, null, list), 1, 111);
        picker.findViewById(R.id.theme_confirmbutton).performClick();
        Intent next = shadowOf(picker).getNextStartedActivity();
        assertEquals(new HashSet<Integer>(List.of(107, 111)), new HashSet<Integer>(next.getIntegerArrayListExtra("MEMBERS_TO_ADD")));
    }

    @Test
    public void suggestionsShowPeopleWithTheirMutualFriends() throws Exception {
        api.answers.put("getFriendSuggestions", "{\"success\":true,\"status\":1,\"suggestions\":[{\"id\":120,"
            + "\"actualName\":\"Eve\",\"username\":\"eve\",\"mutualFriends\":[107]}]}");
        api.linkAccount(CONTACTS);
        InviteFriendsActivity invite = (InviteFriendsActivity) open(intentFor(InviteFriendsActivity.class));
        ListView list = invite.findViewById(R.id.friend_suggestions_list);
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 1);
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("Eve", ((TextView) row.findViewById(R.id.friend_name)).getText().toString());
        assertEquals(invite.getString(R.string.FriendRequest_06_f, "Ann"),
            ((TextView) row.findViewById(R.id.mutual_friends_text)).getText().toString());
    }

    @Test
    public void aUserFoundByUsernameGetsAFriendRequest() throws Exception {
        api.answers.put("searchUser", "{\"success\":true,\"id\":130,\"actualName\":\"Finn\",\"username\":\"finn\"}");
        api.answers.put("addFriend", "{\"success\":true}");
        api.linkAccount(CONTACTS);
        InviteFriendsActivity invite = (InviteFriendsActivity) open(intentFor(InviteFriendsActivity.class));
        ((EditText) invite.findViewById(R.id.username)).setText("finn");
        invite.findViewById(R.id.addFd_username_btn).performClick();
        waitFor(() -> shadowOf(invite).peekNextStartedActivity() != null);
        assertTrue(api.sent("searchUser").contains("username=finn"));
        ContactDetailActivity detail = (ContactDetailActivity) open(shadowOf(invite).getNextStartedActivity());
        detail.findViewById(R.id.friend_request_confirm_btn).performClick();
        waitFor(() -> api.sent("addFriend").contains("username=finn"));
    }

    @Test
    public void typedNamesBecomeChipsAndDeletingIntoAChipRemovesIt() {
        List<String> heard = new ArrayList<String>();
        AutoSpanContactEditText field = new AutoSpanContactEditText(RuntimeEnvironment.getApplication());
        field.setSearchListener(new SearchListener() {
            public void onTextCleared() { heard.add("cleared"); }
            public int onNameAdding(String name) { heard.add("adding " + name); return name.equals("Ann") ? 1 : 0; }
            public void onNameAdded(String name) { heard.add("added " + name); }
            public void onNameRemoving(String name) { heard.add("removing " + name); }
            public void onNameRemoved(String name) { heard.add("removed " + name); }
            public void onNameDeleted(String name) { heard.add("deleted " + name); }
        });

        field.append("Ann,");
        assertEquals("Ann ", field.getText().toString());
        assertEquals(4, field.getSpanEnd());
        field.append("Zed,");
        assertEquals("Ann Zed", field.getText().toString());
        field.getText().delete(4, 7);
        field.getText().delete(3, 4);
        field.getText().delete(2, 3);
        assertEquals("", field.getText().toString());
        assertEquals(List.of("adding Ann", "added Ann", "adding Zed", "added Zed", "removing Ann", "removed Ann"), heard);
    }


    /** Links the account and gives it a conversation with Ann (107) holding one received text. */
    private ChatSession conversationWithAnn() {
        ChatSession chat = api.linkAccount(CONTACTS).getChatManager().getChatSession(107, false);
        chat.addMessage(new ChatMessage(chat, 107, 42, 1L, ChatConversation.ContentType.TEXT, new Date(), "hello", 0,
            ChatConversation.MessageType.NORMAL));
        return chat;
    }

    private static Intent intentFor(Class<? extends Activity> screen) {
        return new Intent(RuntimeEnvironment.getApplication(), screen);
    }

    /** Starts a screen as the app does, following its redirects (splash, link gate) to the screen that stays. */
    private Activity open(Intent intent) throws Exception {
        Activity screen = null;
        for (int step = 0; step < 4; step++) {
            assertNotNull("the start stopped at " + (screen == null ? null : screen.getClass().getSimpleName()), intent);
            ActivityController<? extends Activity> controller = Robolectric.buildActivity(
                Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).create();
            // As on Android, a screen that finishes in onCreate is not started.
            screen = controller.get().isFinishing() ? controller.get() : controller.start().postCreate(null).resume().visible().get();
            idle();
            if (!screen.isFinishing() && !(screen instanceof SplashPageActivity)) {
                return screen;
            }
            intent = shadowOf(screen).getNextStartedActivity();
        }
        return screen;
    }

    private List<String> names(ListView list) {
        ListAdapter adapter = list.getAdapter();
        if (adapter instanceof HeaderViewListAdapter) {
            adapter = ((HeaderViewListAdapter) adapter).getWrappedAdapter();
        }
        List<String> names = new ArrayList<String>();
        for (int i = 0; i < adapter.getCount(); i++) {
            names.add(((Cursor) adapter.getItem(i)).getString(1));
        }
        return names;
    }



}
