/*
 * Drives the app's account screens under Robolectric from its splash screen, with ServerRule
 * supplying a fresh server whose account store and files the tests read and seed directly. The
 * static helpers chain screens: started() waits for the intent a screen fired and builds the
 * activity it names, returnTo() passes a finishing screen's result back to its caller, and alert()
 * reads and closes the dialog the screen showed. Social logins are driven by System properties
 * holding tokens and profile JSON, which each test clears in a finally block so they do not carry
 * into later tests. Assertions check both what the screens show and what the server's accounts
 * hold afterwards.
 */
package com.torvedor.talkbox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.widget.EditText;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.FileOutputStream;

import example.NativeStart;
import tbserver.AccountStore;
import unnamed.Preferences;

/** Sign-up, social sign-in and the account screens, from the app's start against the server replacement. */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class AccountTest {

    /**
     * A new rule per test; its TBServer is reached as server.server for accounts, files dir, URLs
     * and tokens.
     */
    @Rule
    public final ServerRule server = new ServerRule();

    @Test
    public void signUpCreatesTheAccountWithItsPhotoLogsInAndOpensHome() throws Exception {
        // The activity returned here already holds the login buttons, so it serves as the login
        // screen throughout.
        Activity login = NativeStart.open(new Intent(RuntimeEnvironment.getApplication(), SplashPageActivity.class));
        login.findViewById(R.id.signup_btn).performClick();
        Activity signup = started(login);

        // A photo from the gallery.
        File picture = new File(RuntimeEnvironment.getApplication().getCacheDir(), "me.png");
        // A 300 by 200 red PNG written to the cache directory, the file the gallery pick hands
        // back.
        Bitmap red = Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888);
        red.eraseColor(Color.RED);
        try (FileOutputStream out = new FileOutputStream(picture)) {
            red.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        signup.findViewById(R.id.signup_profile_pic).performClick();
        // The profile-picture button must fire an ACTION_PICK intent; its result is answered by
        // hand with the file's URI.
        Intent pick = shadowOf(signup).getNextStartedActivity();
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        shadowOf(signup).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));

        type(signup, R.id.signup_full_name, "Carol Rivers");
        type(signup, R.id.signup_username_field, "carol");
        type(signup, R.id.signup_password_field, "secret7");
        type(signup, R.id.signup_email_field, "carol@example.org");
        signup.findViewById(R.id.signup_confirm_button).performClick();
        // The sign-up screen finishes only once the server has taken the account.
        ServerRule.waitFor(signup::isFinishing);

        AccountStore.Account carol = server.server.accounts.byName("carol");
        assertEquals("secret7", carol.password);
        // The full name is stored as firstName, and the picked photo must have produced an
        // avatarUrl on the account.
        assertEquals("Carol Rivers", carol.profile.get("firstName"));
        assertEquals("carol@example.org", carol.profile.get("email"));
        assertNotNull("the photo is the account's avatar", carol.profile.get("avatarUrl"));
        assertEquals(carol.id, Preferences.getUserId());
        // The stored user id and LINKED state show sign-up also logged in.
        assertEquals(Preferences.LinkState.LINKED, Preferences.getLinkState());

        returnTo(signup, login);
        // Once the sign-up result reaches it, the login screen opens HomeActivity.
        assertEquals(HomeActivity.class, started(login).getClass());
    }

    @Test
    public void facebookLoginOfAnUnknownIdSignsUpWithTheProfileFilledInAndLinksIt() throws Exception {
        System.setProperty("talkbox.facebook.token", "fb-token-carol");
        // The Facebook token and the profile JSON the sign-in reads; id 4711 also names the
        // picture's folder below.
        System.setProperty("talkbox.facebook.profile", "{\"id\":\"4711\",\"name\":\"Carol Rivers\",\"email\":\"carol@example.org\"}");
        // Facebook's picture of the id, on the server setting's host.
        File picture = new File(server.server.filesDir, "4711/picture");
        picture.getParentFile().mkdirs();
        Bitmap red = Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888);
        red.eraseColor(Color.RED);
        try (FileOutputStream out = new FileOutputStream(picture)) {
            red.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        try {
            Activity login = NativeStart.open(new Intent(RuntimeEnvironment.getApplication(), SplashPageActivity.class));
            login.findViewById(R.id.facebook_login_btn).performClick();
            // returnTo asserts the Facebook screen is already finishing, then delivers its result
            // to the login screen.
            returnTo(started(login), login);
            // The server knows no account of this Facebook id (212): sign-up, after the choice.
            Activity signup = started(login);
            assertEquals(SignupNewActivity.class, signup.getClass());
            // The negative button keeps the new-account path; the Renren test further down takes
            // the positive one and logs into an existing account instead.
            ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
            // The fields fill in from the Facebook profile after the screen shows, so this waits
            // for the name first.
            ServerRule.waitFor(() -> "Carol Rivers".equals(text(signup, R.id.signup_full_name)));
            assertEquals("carol@example.org", text(signup, R.id.signup_email_field));

            type(signup, R.id.signup_username_field, "carol");
            type(signup, R.id.signup_password_field, "secret7");
            signup.findViewById(R.id.signup_confirm_button).performClick();
            ServerRule.waitFor(signup::isFinishing);
            // The token is stored as facebookToken on the new account, and the id's picture
            // becomes its avatar.
            assertEquals("fb-token-carol", server.server.accounts.byName("carol").profile.get("facebookToken"));
            assertNotNull("Facebook's picture is the avatar", server.server.accounts.byName("carol").profile.get("avatarUrl"));
            returnTo(signup, login);
            assertEquals(HomeActivity.class, started(login).getClass());
        } finally {
            // Cleared even on failure, since System properties live on into later tests.
            System.clearProperty("talkbox.facebook.token");
            System.clearProperty("talkbox.facebook.profile");
        }
    }

    @Test
    public void renrenLoginOfAKnownIdLogsIn() throws Exception {
        // Every Renren test sets the network country to cn before opening the login screen.
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(android.telephony.TelephonyManager.class)).setNetworkCountryIso("cn");
        // The account already holds the very token the Renren login will return, so the login
        // resolves to id 1001.
        server.addUser(1001, "alice", "secret").profile.put("renrenToken", "rr-token-alice");
        System.setProperty("talkbox.renren.token", "rr-token-alice");
        try {
            Activity login = NativeStart.open(new Intent(RuntimeEnvironment.getApplication(), SplashPageActivity.class));
            login.findViewById(R.id.renren_login_btn).performClick();
            returnTo(started(login), login);
            assertEquals(HomeActivity.class, started(login).getClass());
            // Home opening with user id 1001 shows the known Renren token logged straight into
            // alice.
            assertEquals(1001, Preferences.getUserId());
        } finally {
            System.clearProperty("talkbox.renren.token");
        }
    }

    @Test
    public void theProfileImportsDetailsAndPhotoFromRenrenAndTheServerKeepsThem() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(android.telephony.TelephonyManager.class)).setNetworkCountryIso("cn");
        AccountStore.Account alice = server.addUser(1001, "alice", "secret");
        alice.profile.put("renrenToken", "rr-token-alice");
        alice.profile.put("firstName", "Alice");
        // A green PNG in the server's files, which the getInfo JSON names as mainurl.
        File photo = new File(server.server.filesDir, "renren/alice.png");
        photo.getParentFile().mkdirs();
        Bitmap green = Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888);
        green.eraseColor(Color.GREEN);
        try (FileOutputStream out = new FileOutputStream(photo)) {
            green.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.setProperty("talkbox.renren.token", "rr-token-alice");
        // In the getInfo answer the province of hometown_location, the company_name, description
        // and university name are expected to reach location, company, position and education.
        System.setProperty("talkbox.renren.users.getInfo", "[{\"name\":\"Alice\",\"mainurl\":\"" + server.server.fileUrl("renren/alice.png")
                + "\",\"hometown_location\":{\"province\":\"Sichuan\"},\"work_history\":[{\"company_name\":\"Panda Ltd\","
                + "\"description\":\"Keeper\",\"end_date\":\"2011-06-30\"}],\"university_history\":[{\"name\":\"Chengdu U\",\"year\":\"2005\"}]}]");
        try {
            Activity login = NativeStart.open(new Intent(RuntimeEnvironment.getApplication(), SplashPageActivity.class));
            login.findViewById(R.id.renren_login_btn).performClick();
            returnTo(started(login), login);
            // Home, settings, then my account: each screen is built from the intent its button
            // fired.
            Activity home = started(login);
            home.findViewById(R.id.menu_btn_settings).performClick();
            Activity settings = started(home);
            settings.findViewById(R.id.theme_settingbuttontop_myaccount).performClick();
            Activity profile = started(settings);

            assertEquals(android.view.View.VISIBLE, profile.findViewById(R.id.edit_profile_renren_import_btn).getVisibility());
            profile.findViewById(R.id.edit_profile_renren_import_btn).performClick();
            // The positive button confirms the import; the app's own profile gets the company
            // first, and the server's account must then hold all four fields.
            ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            unnamed.UserProfile kept = ((TalkBoxApplication) profile.getApplication()).getCurrentAccount().getProfile();
            ServerRule.waitFor(() -> "Panda Ltd".equals(kept.getCompany()));
            assertEquals("Panda Ltd", alice.profile.get("company"));
            assertEquals("Sichuan", alice.profile.get("location"));
            assertEquals("Keeper", alice.profile.get("position"));
            assertEquals("Chengdu U", alice.profile.get("education"));

            // The photo from Renren is kept, and saved with the profile.
            profile.findViewById(R.id.theme_confirmbutton).performClick();
            profile.findViewById(R.id.edit_profile_profilepic).performClick();
            AlertDialog photoChoice = ShadowAlertDialog.getLatestAlertDialog();
            // Clicks list item 1 of the photo dialog, then waits until no progress dialog is the
            // latest one still showing.
            shadowOf(photoChoice).clickOnItem(1);
            ServerRule.waitFor(() -> !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog)
                    || !ShadowAlertDialog.getLatestAlertDialog().isShowing());
            profile.findViewById(R.id.theme_confirmbutton).performClick();
            ServerRule.waitFor(() -> alice.profile.get("avatarUrl") != null);
            // Stripping fileUrl("") from avatarUrl leaves a path under filesDir: with a prefix P
            // and an avatarUrl of P + "a/b.png" the file is filesDir/a/b.png, and it must not be
            // empty.
            assertTrue(new File(server.server.filesDir, alice.profile.get("avatarUrl").replace(server.server.fileUrl(""), "")).length() > 0);
        } finally {
            System.clearProperty("talkbox.renren.token");
            System.clearProperty("talkbox.renren.users.getInfo");
        }
    }

    @Test
    public void renrenLoginOfAnUnknownIdJoinsAnExistingAccount() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(android.telephony.TelephonyManager.class)).setNetworkCountryIso("cn");
        server.addUser(1001, "alice", "secret");
        // No account holds this token, so the sign-up screen opens with its choice dialog.
        System.setProperty("talkbox.renren.token", "rr-token-new");
        try {
            Activity login = NativeStart.open(new Intent(RuntimeEnvironment.getApplication(), SplashPageActivity.class));
            login.findViewById(R.id.renren_login_btn).performClick();
            returnTo(started(login), login);
            Activity signup = started(login);
            // The positive button takes the path that logs into an existing account; idle() lets
            // the screen settle before the login fields are filled.
            ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            ServerRule.idle();
            type(signup, R.id.signup_login_username, "alice");
            type(signup, R.id.signup_login_password, "secret");
            signup.findViewById(R.id.signup_confirm_button).performClick();

            ServerRule.waitFor(signup::isFinishing);
            returnTo(signup, login);
            assertEquals(HomeActivity.class, started(login).getClass());
            // Ending on home as user 1001 shows the Renren id joined alice's existing account.
            assertEquals(1001, Preferences.getUserId());
        } finally {
            System.clearProperty("talkbox.renren.token");
        }
    }

    @Test
    public void signUpAlertsEachEmptyFieldAndColoursATakenUserName() throws Exception {
        server.addUser(1001, "alice", "secret");
        Activity login = NativeStart.open(new Intent(RuntimeEnvironment.getApplication(), SplashPageActivity.class));
        login.findViewById(R.id.signup_btn).performClick();
        Activity signup = started(login);

        // Rows run in the order the screen checks its fields: each click must raise the alert of
        // the first field still empty, which is then filled.
        int[][] steps = {
            {R.id.signup_full_name, R.string.Alert_Enter_Display_Name},
            {R.id.signup_username_field, R.string.Alert_34},
            {R.id.signup_password_field, R.string.Alert_46},
            {R.id.signup_email_field, R.string.Alert_35},
        };
        for (int[] step : steps) {
            signup.findViewById(R.id.signup_confirm_button).performClick();
            assertEquals(signup.getString(step[1]), alert());
            // The e-mail and user-name fields get their own values, with alice taken on purpose;
            // the name and password get "Alice Two".
            type(signup, step[0], step[0] == R.id.signup_email_field ? "al@example.org" : step[0] == R.id.signup_username_field ? "alice" : "Alice Two");
        }
        signup.findViewById(R.id.signup_confirm_button).performClick();
        // With every field filled, the taken name draws the server's message and turns the
        // user-name field red.
        assertEquals("This user name is taken.", alert());
        assertEquals(Color.RED, ((EditText) signup.findViewById(R.id.signup_username_field)).getCurrentTextColor());
        // alice remains the only account, so nothing was created.
        assertEquals(1, server.server.accounts.all().size());
    }

    /** The phone's own address book: one contact, bob's number. */
    public static class PhoneContacts extends android.content.ContentProvider {
        @Override
        public android.database.Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            android.database.MatrixCursor cursor = new android.database.MatrixCursor(projection != null ? projection : new String[] {"_id", "display_name"});
            if (uri.toString().contains("phones") && projection != null && projection.length == 1) cursor.addRow(new Object[] {"+351 912 345 678"});
            return cursor;
        }
        @Override public boolean onCreate() { return true; }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, android.content.ContentValues values) { return null; }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(Uri uri, android.content.ContentValues values, String selection, String[] args) { return 0; }
    }

    @Test
    public void afterSignUpFacebookIsLinkedTheAddressBookFindsFriendsAndTheTutorialFollows() throws Exception {
        // Registered under the contacts authority, so the app's address-book queries reach this
        // provider.
        Robolectric.setupContentProvider(PhoneContacts.class, "com.android.contacts");
        System.setProperty("talkbox.facebook.token", "fb-token-alice");
        server.addUser(1001, "alice", "secret");
        AccountStore.Account bob = server.server.accounts.create("bob", "secret");
        // Country code 351 and 912345678 are together the digits of the provider's one contact.
        bob.profile.put("countryCode", "351");
        bob.profile.put("phone", "912345678");
        Activity home = server.login("alice", "secret");
        // alice's own number, which differs from bob's.
        Preferences.savePhoneNumber("911111111");
        // The step of the sign-up flow that finds friends.
        home.startActivity(new Intent(home, SignupLinkFriendActivity.class).putExtra("LINK_FROM_SIGNUP_FLOW", true));
        Activity find = started(home);
        try {
            find.findViewById(R.id.network_facebook).performClick();
            returnTo(started(find), find);
            // The linked mark shows only after the server stored alice's Facebook token.
            ServerRule.waitFor(() -> find.findViewById(R.id.btn_facebook_linked).getVisibility() == android.view.View.VISIBLE);
            assertEquals("fb-token-alice", server.server.accounts.get(1001).profile.get("facebookToken"));
            assertEquals(android.view.View.VISIBLE, find.findViewById(R.id.btn_facebook_linked).getVisibility());
        } finally {
            System.clearProperty("talkbox.facebook.token");
        }

        find.findViewById(R.id.btn_addressbook_linked).performClick();
        // Linking the address book ends in the Contacts_09 alert.
        assertEquals(find.getString(R.string.Contacts_09), alert());
        // A fresh token for 1001 queries the server directly: bob must now be among alice's
        // friends.
        assertTrue(unnamed.ApiClient.call("getFriends", "token", server.server.accounts.newToken(1001)).getJson().toString().contains("bob"));

        find.findViewById(R.id.theme_settingbuttonindividual_privacyprotection).performClick();
        // The privacy and add-friend buttons each open their own screen; next leads on to the
        // tutorial.
        assertEquals(WebViewActivity.class, started(find).getClass());
        find.findViewById(R.id.theme_settingbuttonindividual_addfd).performClick();
        assertEquals(InviteFriendsActivity.class, started(find).getClass());
        find.findViewById(R.id.next).performClick();
        Activity tutorial = started(find);
        assertEquals(TutorialActivity.class, tutorial.getClass());
    }

    @Test
    public void theTermsAndForgotPasswordPagesOpenFromTheServer() throws Exception {
        Activity login = NativeStart.open(new Intent(RuntimeEnvironment.getApplication(), SplashPageActivity.class));
        login.findViewById(R.id.accept_tos).performClick();
        Activity terms = started(login);
        assertEquals(TermsOfServiceActivity.class, terms.getClass());
        // The terms page loads from the server's API domain under en/terms/android/.
        assertEquals(server.server.apiDomain() + "en/terms/android/", shadowOf(((WebViewActivity) terms).webView).getLastLoadedUrl());

        android.widget.TextView forgot = login.findViewById(R.id.forgot_password);
        ((android.text.Spanned) forgot.getText()).getSpans(0, forgot.length(), android.text.style.URLSpan.class)[0].onClick(forgot);
        Intent browser = shadowOf(login).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals(server.server.apiDomain() + "app/settings/resetPassword", browser.getDataString());
    }

    @Test
    public void theContactSyncIntroSkipsOrGoesOnToLinkingTheAddressBook() throws Exception {
        server.addUser(1001, "alice", "secret");
        Activity home = server.login("alice", "secret");
        home.startActivity(new Intent(home, ContactSyncIntroActivity.class));
        WebViewActivity intro = (WebViewActivity) started(home);
        // The intro loads a local asset with lang=en; a goContact URL finishes it and opens friend
        // linking, which opens contact sync at once.
        assertEquals("file:///android_asset/contactSync/index.html?lang=en", shadowOf(intro.webView).getLastLoadedUrl());
        shadowOf(intro.webView).getWebViewClient().shouldOverrideUrlLoading(intro.webView, "file:///goContact");
        assertTrue(intro.isFinishing());
        Activity find = started(intro);
        assertEquals(SignupLinkFriendActivity.class, find.getClass());
        assertEquals(ContactSyncActivity.class, started(find).getClass());
    }

    @Test
    public void theOlderSignUpPairChecksEachFieldRegistersLogsInAndOffersTheNumberLink() throws Exception {
        server.addUser(1001, "alice", "secret");
        Activity login = NativeStart.open(new Intent(RuntimeEnvironment.getApplication(), SplashPageActivity.class));
        // Nothing in the app starts this older pair: it runs when started by intent.
        login.startActivity(new Intent(login, SignupActivity.class));
        Activity first = started(login);
        // Empty, then taken, then a free user name: only dave leads on to the second screen.
        first.findViewById(R.id.next).performClick();
        assertEquals(first.getString(R.string.Alert_34), alert());
        type(first, R.id.username, "alice");
        first.findViewById(R.id.next).performClick();
        assertEquals("This user name is taken.", alert());
        type(first, R.id.username, "dave");
        first.findViewById(R.id.next).performClick();
        Activity next = started(first);
        assertEquals(SignupNextActivity.class, next.getClass());

        // Each row is {button to click, field to fill next, alert expected}: first and last name
        // are checked by nextBtn, the rest by registerBtn.
        int[][] steps = {
            {R.id.nextBtn, R.id.fname, R.string.Alert_33}, {R.id.nextBtn, R.id.lname, R.string.Alert_32},
            {R.id.registerBtn, R.id.password, R.string.Alert_46}, {R.id.registerBtn, R.id.passwordConfirm, R.string.Alert_24},
            {R.id.registerBtn, R.id.email, R.string.Alert_35},
        };
        for (int[] step : steps) {
            next.findViewById(step[0]).performClick();
            assertEquals(next.getString(step[2]), alert());
            type(next, step[1], step[1] == R.id.email ? "dave@example.org" : step[1] == R.id.fname ? "Dave" : step[1] == R.id.lname ? "Jones" : "secret9");
            // With both names filled, nextBtn moves on to the password part of the same screen.
            if (step[1] == R.id.lname) next.findViewById(R.id.nextBtn).performClick();
            if (step[1] == R.id.passwordConfirm) {
                // A mismatched confirmation must raise Alert_22; then the match is restored and
                // the e-mail emptied, so the next row's click meets the e-mail alert.
                type(next, R.id.passwordConfirm, "other");
                next.findViewById(R.id.registerBtn).performClick();
                assertEquals(next.getString(R.string.Alert_22), alert());
                type(next, R.id.passwordConfirm, "secret9");
                type(next, R.id.email, "");
            }
        }
        // A full form registers dave, logs him in and opens contact sync.
        next.findViewById(R.id.registerBtn).performClick();
        Activity contactSync = started(next);
        assertEquals(ContactSyncActivity.class, contactSync.getClass());
        AccountStore.Account dave = server.server.accounts.byName("dave");
        assertEquals("Jones", dave.profile.get("lastName"));
        assertEquals(dave.id, Preferences.getUserId());
        assertEquals(dave.id, ((TalkBoxApplication) next.getApplication()).getCurrentAccount().getUserId());

        // Linking later finishes contact sync, and its result must close the second sign-up screen
        // too.
        contactSync.findViewById(R.id.btn_link_later).performClick();
        returnTo(contactSync, next);
        assertTrue(next.isFinishing());
    }

    static String text(Activity screen, int field) {
        return ((android.widget.TextView) screen.findViewById(field)).getText().toString();
    }

    @Test
    public void theServersFieldRulesComeBackAsMessagesAndColourTheirField() throws Exception {
        server.addUser(1001, "alice", "secret").profile.put("email", "alice@example.org");
        Activity login = NativeStart.open(new Intent(RuntimeEnvironment.getApplication(), SplashPageActivity.class));
        login.findViewById(R.id.signup_btn).performClick();
        Activity signup = started(login);
        // {full name, user name, password, e-mail, the message, the field coloured red (0: none)}
        Object[][] cases = {
            {"Eve", "eve", "abc", "eve@example.org", "A password has at least 6 characters.", 0},
            {"Eve", "e v", "secret7", "eve@example.org", "A user name has 3 to 20 letters, digits, '.' or '_'.", R.id.signup_username_field},
            {"E".repeat(51), "eve", "secret7", "eve@example.org", "A name has at most 50 characters.", R.id.signup_full_name},
            {"Eve", "eve", "secret7", "eve.example.org", "This e-mail address is not valid.", R.id.signup_email_field},
            {"Eve", "eve", "secret7", "ALICE@example.org", "This e-mail address belongs to another account.", R.id.signup_email_field},
        };
        for (Object[] c : cases) {
            type(signup, R.id.signup_full_name, (String) c[0]);
            type(signup, R.id.signup_username_field, (String) c[1]);
            type(signup, R.id.signup_password_field, (String) c[2]);
            type(signup, R.id.signup_email_field, (String) c[3]);
            signup.findViewById(R.id.signup_confirm_button).performClick();
            assertEquals(c[4], alert());
            if ((int) c[5] != 0) assertEquals(Color.RED, ((EditText) signup.findViewById((int) c[5])).getCurrentTextColor());
        }
        // The password rule raised an alert without colouring its field.
        assertTrue(Color.RED != ((EditText) signup.findViewById(R.id.signup_password_field)).getCurrentTextColor());
        assertEquals(1, server.server.accounts.all().size());
    }

    /**
     * Sets the text directly, with no key events.
     */
    static void type(Activity screen, int field, String text) {
        ((EditText) screen.findViewById(field)).setText(text);
    }

    /** The message of the alert on screen (awaited while a progress dialog shows), which is then closed. */
    static String alert() throws InterruptedException {
        // Waits for a showing dialog that is not a progress dialog, since a progress dialog can be
        // the latest one while a request runs.
        ServerRule.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog) && ShadowAlertDialog.getLatestAlertDialog().isShowing());
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        String message = shadowOf(dialog).getMessage().toString();
        dialog.dismiss();
        return message;
    }

    /** The screen the given one opens next, created and shown. */
    static Activity started(Activity from) throws Exception {
        // Waits until the screen has queued an intent, then takes it off the queue; the intent
        // must name its component, and setup() takes the new activity through creation to shown.
        ServerRule.waitFor(() -> shadowOf(from).peekNextStartedActivity() != null);
        Intent next = shadowOf(from).getNextStartedActivity();
        return Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
    }

    /** Hands the finished screen's result to the one that started it. */
    static void returnTo(Activity finished, Activity caller) {
        // The finished screen must be finishing; its result code and data go to the caller as the
        // answer to the intent that started it.
        assertTrue(finished.isFinishing());
        shadowOf(caller).receiveResult(finished.getIntent(), shadowOf(finished).getResultCode(), shadowOf(finished).getResultIntent());
    }
}
