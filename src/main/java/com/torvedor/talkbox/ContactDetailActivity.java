/*
 * Shows one user's details and acts on them in one of two modes, chosen in onCreate from the TBID
 * and FROM intent extras. With no FROM extra, the user is read from the current session's chat and
 * contact managers, and the screen offers voice, text and photo chat, removal, and inline alias
 * editing toggled by the header button. With FROM naming a friend request, suggestion or search,
 * the intent supplies name, username and avatar, and accept, reject, add or ignore buttons replace
 * the talk bar. Network work runs in AsyncTask inner classes behind non-cancelable progress
 * dialogs, and the photo flow chains request codes 1, 2 and 3.
 */
package com.torvedor.talkbox;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.torvedor.talkbox.view.FixedViewFlipper;
import com.torvedor.talkbox.view.ProfileImageView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

import unnamed.Analytics;
import unnamed.FileUtils;
import unnamed.Preferences;
import unnamed.AccountUtils;
import unnamed.ChatSession;
import unnamed.ApiClient;
import unnamed.ApiResult;
import unnamed.Contact;
import unnamed.UserProfile;
import unnamed.Session;
import unnamed.StorageUtils;
import unnamed.AppGlobals;
import unnamed.TextSizeUtils;

/**
 * Most fields are views looked up once in onCreate or the setup methods; a mode that never looks a
 * view up leaves it null, which is why applyTheme and the lifecycle hooks null-check them.
 */
public class ContactDetailActivity extends TalkBoxActivity {

    /**
     * Ids compared against tbid. These three, TWITTER_ACCOUNT_ID and the literals 6 and 9 in
     * setupContactMode each get a fixed description and lose the remove row; FACEBOOK_ID also
     * gates the photo row on a stored session.
     */
    private static final int TALKBOX_ID = 1;
    private static final int FACEBOOK_ID = 2;
    private static final int BROADCAST_ID = 3;

    /**
     * Intent extra keys. TBID is required and reads as -1 when absent, which closes the screen;
     * FROM selects the mode, and the name, username and avatar extras are read only when FROM
     * names a friend request, suggestion or search.
     */
    public static final String EXTRA_TBID = "TBID";
    public static final String EXTRA_FROM = "FROM";
    public static final String EXTRA_USERNAME = "USERNAME";
    public static final String EXTRA_ACTUAL_NAME = "ACTUAL_NAME";
    public static final String EXTRA_AVATAR_URL = "AVATAR_URL";
    public static final String EXTRA_MUTUAL_FRIENDS = "MUTUAL_FRIENDS";
    public static final String EXTRA_FRIEND_REQUEST_TYPE = "FRIEND_REQUEST_TYPE";

    /**
     * Values of the FRIEND_REQUEST_TYPE extra: FriendRequestActionTask routes TYPE_ACCEPT to the
     * contact manager's friend-request accept and reject calls and TYPE_IGNORE to its notification
     * accept and reject calls; any other value makes no call at all.
     */
    public static final int TYPE_ACCEPT = 0;

    public static final int TYPE_IGNORE = 1;

    /**
     * Five dp converted to pixels once at class load; used as the alias field's padding while
     * editing, and replaced by zero padding when editing ends.
     */
    private static final int PADDING_PX = AppGlobals.dpToPx(5.0F);

    /**
     * Accepted FROM values, matched with exact equals; onCreate loads data from the intent only
     * for these three strings.
     */
    public static final String SOURCE_FRIEND_REQUEST = "FriendRequest";
    public static final String SOURCE_FRIEND_SUGGESTION = "FriendSuggestion";
    public static final String SOURCE_FRIEND_SEARCH = "FriendSearch";

    /**
     * Holds AccountUtils.isServiceAccount(tbid); when true the profile is not loaded and
     * applyTheme styles descriptionText instead of the profile field blocks.
     */
    private boolean isKnownContact;

    /**
     * User id from the TBID extra, shared by every listener and task on this screen.
     */
    private int tbid;

    /**
     * FROM extra, null in contact mode. SendFriendRequestTask reads it after success, which is
     * reachable only from the suggestion and search buttons, so it is non-null there.
     */
    private String source;

    private Session session;

    /**
     * Chat session for tbid, looked up only in contact mode; onActivityResult reads its target and
     * group flag, and the photo flow that leads there is wired only by setupContactMode.
     */
    private ChatSession contact;

    /**
     * Stored contact name in contact mode, or the ACTUAL_NAME extra in source mode; it is the
     * alias field's first text.
     */
    private String alias;

    /**
     * Alias the user settled on; null whenever the alias equals displayName or was cleared, and
     * endAliasEditing uses null to show displayName and hide the subtitle.
     */
    private String editedAlias;

    /**
     * Display name from the stored contact, set only in contact mode; it is the fallback text
     * whenever an alias is cleared, matched or cancelled.
     */
    private String displayName;

    private String username;

    private String avatarUrl;

    private boolean aliasChanged;

    /**
     * True from the moment the header button opens alias editing until endAliasEditing or the save
     * button clears it; onBackPressed reads it to cancel editing instead of leaving.
     */
    private boolean editing;

    /**
     * Flipped once by showNext when editing starts and once when it ends; found only for non-agent
     * contacts.
     */
    private FixedViewFlipper viewFlipper;

    private EditText aliasEditText;

    /**
     * Stored contact for tbid, loaded only when FROM is not one of the three source values; the
     * talk-bar, alias and photo paths that read it are wired only by setupContactMode.
     */
    private Contact userInfo;

    private ProfileImageView avatarView;

    private TextView actualNameText;

    private TextView usernameText;

    private TextView descriptionText;

    private TextView headerText;

    /**
     * Header Edit/Cancel toggle in contact mode; its selected state marks an open alias edit and
     * is what endAliasEditing checks before touching the editor views.
     */
    private Button confirmButton;

    private LinearLayout tabBar;

    /**
     * Shared by every SaveAliasTask: the first one creates it and later saves reuse the same
     * dialog.
     */
    private ProgressDialog progressDialog;

    private LinearLayout aliasLayout;

    private LinearLayout talkVoiceLayout;

    private LinearLayout talkTextLayout;

    private LinearLayout talkCameraLayout;

    private LinearLayout talkRemoveLayout;

    private ImageView talkVoiceIcon;

    private ImageView talkTextIcon;

    private ImageView talkCameraIcon;

    private ImageView talkRemoveIcon;

    private Button clearButton;

    private Button saveButton;

    private Button confirmFriendButton;

    private Button rejectFriendButton;

    private ListView mutualFriendsList;

    /**
     * Contacts resolved from the MUTUAL_FRIENDS extra by LoadProfileTask; stays null when the
     * extra is absent, the list view was not found, or no id resolved, and null keeps the adapter
     * from being created.
     */
    private ArrayList mutualFriends;

    /**
     * Written by LoadProfileTask's background step and read in its post-execute step; null there
     * shows the not-found message.
     */
    private UserProfile profile;

    private MutualFriendsAdapter mutualFriendsAdapter;

    private TextView mutualFriendsHeader;

    private TextView profileHeader;

    private TextView loadingText;

    private RelativeLayout emailFieldLayout;

    private ImageView emailIcon;

    private TextView emailNameText;

    private TextView emailContentText;

    private TextView emailDescriptionText;

    private TextView emailContent2Text;

    private TextView emailDescription2Text;

    private RelativeLayout educationFieldLayout;

    private ImageView educationIcon;

    private TextView educationNameText;

    private TextView educationContentText;

    private RelativeLayout aboutMeFieldLayout;

    private ImageView aboutMeIcon;

    private TextView aboutMeNameText;

    private TextView aboutMeContentText;

    private RelativeLayout locationFieldLayout;

    private ImageView locationIcon;

    private TextView locationNameText;

    private TextView locationContentText;

    private RelativeLayout workFieldLayout;

    private ImageView workIcon;

    private TextView workNameText;

    private TextView workContentText;

    private TextView workContent2Text;

    /**
     * Created with the activity on the main thread, so runnables posted to it run on the UI thread
     * after the current callback returns.
     */
    private Handler handler = new Handler();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Setup happens only when the inherited receiverRegistered flag is true; otherwise the
        // activity is left without a content view.
        if (receiverRegistered) {
            setContentView(R.layout.contact_details);

            Intent intent = getIntent();
            // A missing TBID reads as -1, and without a current account there is nothing to query;
            // either case closes the screen.
            tbid = intent.getIntExtra(EXTRA_TBID, -1);
            session = getAllaRa().getCurrentAccount();

            if (tbid == -1 || session == null) {
                finish();
            } else {
                source = intent.getStringExtra(EXTRA_FROM);
                // Request, suggestion and search screens take name, username and avatar from the
                // intent, since the user is looked up there rather than in the stored contacts.
                if (source != null
                        && (source.equals(SOURCE_FRIEND_REQUEST)
                                || source.equals(SOURCE_FRIEND_SUGGESTION) || source
                                .equals(SOURCE_FRIEND_SEARCH))) {
                    avatarUrl = intent.getStringExtra(EXTRA_AVATAR_URL);
                    alias = intent.getStringExtra(EXTRA_ACTUAL_NAME);
                    username = intent.getStringExtra(EXTRA_USERNAME);
                } else {
                    // Contact mode needs an existing chat session; finish() only schedules the
                    // close, so the return keeps the setup below from running with a null session.
                    contact = session.getChatManager().getChatSession(tbid, false);
                    if (contact == null) {
                        finish();
                        return;
                    }
                    userInfo = session.getContactManager().getContact(tbid);
                    avatarUrl = userInfo.getAvatarUrl();
                    displayName = userInfo.getDisplayName();
                    alias = userInfo.getName();
                    username = userInfo.getUsername();
                }
                // The header's text size is fitted later in applyTheme.
                headerText = (TextView) findViewById(R.id.header);

                // setup avatar
                avatarView = (ProfileImageView) findViewById(R.id.friend_avatar);

                // The avatar cache fills avatarView for this id and URL; in source mode the URL is
                // the AVATAR_URL extra.
                getAllaRa().getAvatarCache().loadAvatar(tbid, avatarUrl, avatarView);

                usernameText = (TextView) findViewById(R.id.textContactDetailsUsername);
                // The username line is the localized label, a colon and two spaces, then the
                // username, e.g. "Username:  bob".
                usernameText.setText(getString(R.string.Username) + ":  " + username);

                aliasEditText = (EditText) findViewById(R.id.textContactDetailsAlias);
                aliasEditText.setText(alias);
                // The alias field starts read-only; only the header button's edit branch enables
                // it.
                aliasEditText.setEnabled(false);
                aliasEditText.setFocusable(false);

                loadingText = (TextView) findViewById(R.id.profile_loading);

                isKnownContact = AccountUtils.isServiceAccount(tbid);

                // A null source selects contact mode; any non-null FROM goes to setupSourceMode,
                // and an unrecognised value there only hides the contact controls because none of
                // its branches match.
                if (source == null) {
                    setupContactMode();
                } else {
                    setupSourceMode(source);
                }
                // Theming runs last because applyTheme reads the views assigned during setup and
                // skips those left null.
                applyTheme();
            }
        }
    }

    /**
     * Wires the contact-mode screen: talk bar actions, the alias editor behind the header button,
     * and either a fixed description for special ids or a profile load for everyone else.
     */
    private void setupContactMode() {
        talkVoiceIcon = (ImageView) findViewById(R.id.talk_bar_voice_image);
        talkTextIcon = (ImageView) findViewById(R.id.talk_bar_text_image);
        talkCameraIcon = (ImageView) findViewById(R.id.talk_bar_camera_image);
        talkRemoveIcon = (ImageView) findViewById(R.id.talk_bar_remove_image);

        actualNameText = (TextView) findViewById(R.id.textContactDetailActualName);
        actualNameText.setText(userInfo.getDisplayName());
        // The display name shows under the alias only when the stored name differs: name "Bo" with
        // display name "Robert" gives editedAlias "Bo" and a visible "Robert"; equal names give
        // null and a hidden subtitle.
        if (userInfo.getName().equals(userInfo.getDisplayName())) {
            actualNameText.setVisibility(View.GONE);
            editedAlias = null;
        } else {
            editedAlias = userInfo.getName();
        }

        // Enter or D-pad center on key down saves the alias and consumes the key; key-up events
        // and all other keys fall through to the field.
        aliasEditText.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if ((event.getAction() == KeyEvent.ACTION_DOWN)) {
                    switch (keyCode) {
                        case KeyEvent.KEYCODE_DPAD_CENTER:
                        case KeyEvent.KEYCODE_ENTER:
                            saveAlias();
                            return true;
                    }
                }

                return false;
            }

        });

        // tab bar
        tabBar = (LinearLayout) findViewById(R.id.tab_bar);

        talkVoiceLayout = (LinearLayout) findViewById(R.id.talk_bar_voice);
        // Voice row opens chat with this contact using DEFAUTL_MODE 0; the text row below differs
        // only in mode 1, the same mode openChat uses.
        talkVoiceLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each talk-bar action logs its own analytics event before acting.
                Analytics.logEvent("Button/Account_Talk");

                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setClass(ContactDetailActivity.this, ChatActivity.class);
                intent.putExtra("TBID", userInfo.getId());
                intent.putExtra("ISGROUP", false);
                intent.putExtra("DEFAUTL_MODE", 0);
                startActivity(intent);
            }
        });
        talkTextLayout = (LinearLayout) findViewById(R.id.talk_bar_text);
        talkTextLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Analytics.logEvent("Button/Account_Text");

                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setClass(ContactDetailActivity.this, ChatActivity.class);
                intent.putExtra("TBID", userInfo.getId());
                intent.putExtra("ISGROUP", false);
                intent.putExtra("DEFAUTL_MODE", 1);
                startActivity(intent);
            }
        });
        talkCameraLayout = (LinearLayout) findViewById(R.id.talk_bar_camera);
        talkCameraLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Analytics.logEvent("Button/Account_Photo");

                // The photo row opens the image source dialog, except that FACEBOOK_ID without a
                // stored session and TWITTER_ACCOUNT_ID without an access token fall back to text
                // chat.
                switch (tbid) {
                    case FACEBOOK_ID:
                        if (Preferences.getFacebookSession() != null) {
                            showImageSourceDialog();
                        } else {
                            openChat();
                        }
                        break;
                    case AccountUtils.TWITTER_ACCOUNT_ID:
                        if (Preferences.getTwitterAccessToken() != null) {
                            showImageSourceDialog();
                        } else {
                            openChat();
                        }
                        break;
                    default:
                        showImageSourceDialog();
                        break;
                }
            }

        });
        talkRemoveLayout = (LinearLayout) findViewById(R.id.talk_bar_remove);
        // Removal asks for confirmation first; only Confirm calls removeFriend, which then checks
        // connectivity and the account before sending anything.
        talkRemoveLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Analytics.logEvent("Button/Account_Remove");

                new AlertDialog.Builder(ContactDetailActivity.this)
                        .setMessage(R.string.Detail_02)
                        .setPositiveButton(R.string.Confirm, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                removeFriend(tbid);
                            }
                        }).setNegativeButton(R.string.Cancel, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        }).create().show();
            }
        });
        descriptionText = (TextView) findViewById(R.id.description);

        // Special ids get a fixed description and no remove row; this switch must follow the
        // talkRemoveLayout assignment above because hideRemoveOption hides that view.
        switch (tbid) {
            case TALKBOX_ID:
                descriptionText.setText(R.string.Talkbox_Desc);
                hideRemoveOption();
                break;
            case FACEBOOK_ID:
                descriptionText.setText(R.string.Facebook_Desc);
                hideRemoveOption();
                break;
            case BROADCAST_ID:
                descriptionText.setText(R.string.Broadcast_Desc);
                hideRemoveOption();
                break;
            case AccountUtils.TWITTER_ACCOUNT_ID:
                descriptionText.setText(R.string.Twitter_Desc);
                hideRemoveOption();
                break;
            case 6:
                descriptionText.setText(R.string.HeadHunter_Desc);
                hideRemoveOption();
                break;
            case 9:
                descriptionText.setText(R.string.Umeox_Desc);
                hideRemoveOption();
                break;
            default:
                descriptionText.setVisibility(View.GONE);
                // Other ids hide the description and load the profile unless isKnownContact;
                // findEmailFieldViews runs first because LoadProfileTask fills those views.
                if (!isKnownContact) {
                    findEmailFieldViews();
                    loadProfile();
                }
                break;
        }

        editing = false;
        aliasChanged = false;

        // header
        confirmButton = (Button) findViewById(R.id.theme_confirmbutton);
        // Sized for the initial label before the agent check, which may still hide the button.
        updateButtonTextSize();

        // Agent contacts cannot be renamed: the header button is hidden and clearButton,
        // saveButton, viewFlipper and aliasLayout stay null, which endAliasEditing tolerates
        // because it touches them only while the button is selected.
        if (!userInfo.isAgent()) {
            actualNameText.setText(userInfo.getDisplayName());

            viewFlipper = (FixedViewFlipper) findViewById(R.id.viewflipper);

            confirmButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The header button toggles: unselected starts editing and relabels itself
                    // Cancel; selected ends editing without saving.
                    if (!confirmButton.isSelected()) {
                        aliasChanged = false;
                        editing = true;
                        confirmButton.setSelected(true);
                        confirmButton.setText(R.string.Cancel);
                        String lang = java.util.Locale.getDefault().getLanguage();
                        // For Japanese the Cancel label is fitted with 35 as the third fitTextSize
                        // argument, whereas updateButtonTextSize passes 50 for Japanese.
                        if (lang.equals(java.util.Locale.JAPANESE.getLanguage())) {
                            confirmButton
                                    .setTextSize(TextSizeUtils.fitTextSize(ContactDetailActivity.this,
                                            16.0F, 35, 60,
                                            confirmButton.getText(), 8.0F));
                        } else {
                            updateButtonTextSize();
                        }
                        // Editing hides the subtitle, enables the field, puts the caret at the
                        // end, pads it, shows the clear button and input theme and raises the
                        // keyboard; endAliasEditing reverses each of these steps.
                        actualNameText.setVisibility(View.GONE);
                        aliasEditText.setEnabled(true);
                        aliasEditText.setFocusableInTouchMode(true);
                        aliasEditText.requestFocus();
                        aliasEditText.setSelection(aliasEditText.getText().length());
                        aliasEditText.setPadding(PADDING_PX, PADDING_PX, PADDING_PX, PADDING_PX);
                        clearButton.setVisibility(View.VISIBLE);
                        // The input-field theme is applied to the surrounding layout;
                        // endAliasEditing removes it by clearing that layout's background.
                        themeManager.applyThemeToView(Preferences.getCurrentTheme(), "theme_inputfield", aliasLayout);
                        showKeyboard(aliasEditText);

                        // This showNext and the one in endAliasEditing are paired, so each editing
                        // session advances the flipper once on entry and once on exit.
                        viewFlipper.showNext();
                    } else {
                        endAliasEditing();
                    }
                }
            });

            clearButton = (Button) findViewById(R.id.clear_button);
            clearButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Clearing leaves the field empty with the display name as hint; saving an
                    // empty field then reverts to the display name and drops the alias.
                    aliasEditText.setText(displayName);
                    aliasEditText.setText(null);
                    aliasEditText.setHint(displayName);
                    aliasEditText.setSelection(0);
                }
            });

            saveButton = (Button) findViewById(R.id.save_btn);
            saveButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // editing is cleared before saveAlias, which still closes the editor views
                    // through endAliasEditing.
                    editing = false;
                    saveAlias();
                }
            });

            // Looked up after the listeners are set; it is read only when the header button is
            // pressed, by which time it is assigned.
            aliasLayout = (LinearLayout) findViewById(R.id.edit_alias_layout);
        } else {
            confirmButton.setVisibility(View.GONE);
        }
    }

    /**
     * Initialize UI for source modes.
     */
    private void setupSourceMode(String source) {
        // Source modes hide the talk bar, edit button, subtitle and description. The edit button
        // goes into a local, so the confirmButton field stays null and the alias-ending hooks in
        // onStop and dispatchTouchEvent do nothing.
        LinearLayout talkBar = (LinearLayout) findViewById(R.id.talk_bar);
        talkBar.setVisibility(View.GONE);

        Button themeConfirmButton = (Button) findViewById(R.id.theme_confirmbutton);
        themeConfirmButton.setVisibility(View.GONE);

        TextView actualNameText = (TextView) findViewById(R.id.textContactDetailActualName);
        actualNameText.setVisibility(View.GONE);

        TextView description = (TextView) findViewById(R.id.description);
        description.setVisibility(View.GONE);

        // Friend request mode: accept and reject read FRIEND_REQUEST_TYPE at click time and do
        // nothing when it is absent (-1). Only this mode and suggestion mode find the mutual
        // friends views, so only they can list mutual friends.
        if (source.equals(SOURCE_FRIEND_REQUEST)) {
            confirmFriendButton = (Button) findViewById(R.id.friend_request_confirm_btn);
            confirmFriendButton.setText(R.string.FriendRequest_Accept);
            confirmFriendButton.setVisibility(View.VISIBLE);
            confirmFriendButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int friendRequestType = getIntent().getIntExtra(EXTRA_FRIEND_REQUEST_TYPE,
                            -1);
                    if (friendRequestType != -1) {
                        acceptFriendRequest(tbid, friendRequestType);
                    }
                }
            });

            rejectFriendButton = (Button) findViewById(R.id.friend_request_reject_btn);
            rejectFriendButton.setText(R.string.Notification_01);
            rejectFriendButton.setVisibility(View.VISIBLE);
            rejectFriendButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int friendRequestType = getIntent().getIntExtra(EXTRA_FRIEND_REQUEST_TYPE,
                            -1);
                    if (friendRequestType != -1) {
                        rejectFriendRequest(tbid, friendRequestType);
                    }
                }
            });

            mutualFriendsHeader = (TextView) findViewById(R.id.textMutualFriendsHeader);
            profileHeader = (TextView) findViewById(R.id.textProfileHeader);
            mutualFriendsList = (ListView) findViewById(R.id.mutual_friends_listview);
        } else if (source.equals(SOURCE_FRIEND_SUGGESTION)) {
            // Suggestion mode: the positive button sends a friend request by username, the
            // negative one ignores the suggestion by id.
            confirmFriendButton = (Button) findViewById(R.id.friend_request_confirm_btn);
            confirmFriendButton.setText(R.string.Contacts_01);
            confirmFriendButton.setVisibility(View.VISIBLE);
            confirmFriendButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    sendFriendRequest(username);
                }
            });

            rejectFriendButton = (Button) findViewById(R.id.friend_request_reject_btn);
            rejectFriendButton.setText(R.string.I_Dont_Know_Him);
            rejectFriendButton.setVisibility(View.VISIBLE);
            rejectFriendButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ignoreSuggestion(tbid);
                }
            });

            mutualFriendsHeader = (TextView) findViewById(R.id.textMutualFriendsHeader);
            profileHeader = (TextView) findViewById(R.id.textProfileHeader);
            mutualFriendsList = (ListView) findViewById(R.id.mutual_friends_listview);
        } else if (source.equals(SOURCE_FRIEND_SEARCH)) {
            // Search mode shows only the add button; mutualFriendsList stays null, so no mutual
            // friends are built or shown.
            confirmFriendButton = (Button) findViewById(R.id.friend_request_confirm_btn);
            confirmFriendButton.setText(R.string.Contacts_01);
            confirmFriendButton.setVisibility(View.VISIBLE);
            confirmFriendButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    sendFriendRequest(username);
                }
            });
        }

        // Tapping a mutual friend opens a new detail screen for them: contact mode when they are
        // already a friend, otherwise search mode with their avatar, name and username passed as
        // extras.
        if (mutualFriendsList != null) {
            mutualFriendsList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    Contact friend = (Contact) mutualFriendsAdapter.getItem(position);
                    int friendTbid = friend.getId();
                    if (friend.isFriend()) {
                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        intent.setClass(ContactDetailActivity.this, ContactDetailActivity.class);
                        intent.putExtra(EXTRA_TBID, friendTbid);
                        startActivity(intent);
                    } else {
                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        intent.putExtra(EXTRA_TBID, friendTbid);
                        intent.putExtra(EXTRA_FROM, SOURCE_FRIEND_SEARCH);
                        intent.putExtra(EXTRA_AVATAR_URL, friend.getAvatarUrl());
                        intent.putExtra(EXTRA_ACTUAL_NAME, friend.getName());
                        intent.putExtra(EXTRA_USERNAME, friend.getUsername());
                        intent.setClass(ContactDetailActivity.this, ContactDetailActivity.class);
                        startActivity(intent);
                    }
                }
            });
        }

        // The profile blocks are found before LoadProfileTask starts because its post-execute step
        // writes into them.
        if (!isKnownContact) {
            findEmailFieldViews();
            loadProfile();
        }
    }

    /**
     * Looks up the five profile blocks (email, location, work, education, about me); each child is
     * searched inside its own block because the blocks share the same child ids.
     */
    private void findEmailFieldViews() {
        emailFieldLayout = (RelativeLayout) findViewById(R.id.profile_email_field_layout);
        emailIcon = (ImageView) emailFieldLayout.findViewById(R.id.profile_icon);
        emailNameText = (TextView) emailFieldLayout.findViewById(R.id.profile_field_name);
        emailContentText = (TextView) emailFieldLayout.findViewById(R.id.profile_field_1_content);
        emailDescriptionText = (TextView) emailFieldLayout
                .findViewById(R.id.profile_field_1_content_description);
        emailContent2Text = (TextView) emailFieldLayout.findViewById(R.id.profile_field_2_content);
        emailDescription2Text = (TextView) emailFieldLayout
                .findViewById(R.id.profile_field_2_content_description);

        locationFieldLayout = (RelativeLayout) findViewById(R.id.profile_location_field_layout);
        locationIcon = (ImageView) locationFieldLayout.findViewById(R.id.profile_icon);
        locationNameText = (TextView) locationFieldLayout.findViewById(R.id.profile_field_name);
        locationContentText = (TextView) locationFieldLayout
                .findViewById(R.id.profile_field_content);

        workFieldLayout = (RelativeLayout) findViewById(R.id.profile_work_field_layout);
        workIcon = (ImageView) workFieldLayout.findViewById(R.id.profile_icon);
        workNameText = (TextView) workFieldLayout.findViewById(R.id.profile_field_name);
        workContentText = (TextView) workFieldLayout.findViewById(R.id.profile_field_1_content);
        workContent2Text = (TextView) workFieldLayout.findViewById(R.id.profile_field_2_content);

        educationFieldLayout = (RelativeLayout) findViewById(R.id.profile_education_field_layout);
        educationIcon = (ImageView) educationFieldLayout.findViewById(R.id.profile_icon);
        educationNameText = (TextView) educationFieldLayout.findViewById(R.id.profile_field_name);
        educationContentText = (TextView) educationFieldLayout
                .findViewById(R.id.profile_field_content);

        aboutMeFieldLayout = (RelativeLayout) findViewById(R.id.profile_aboutme_field_layout);
        aboutMeIcon = (ImageView) aboutMeFieldLayout.findViewById(R.id.profile_icon);
        aboutMeNameText = (TextView) aboutMeFieldLayout.findViewById(R.id.profile_field_name);
        aboutMeContentText = (TextView) aboutMeFieldLayout.findViewById(R.id.profile_field_content);
    }

    /**
     * Re-applies the current theme to the views this mode found, finishing with the header size
     * and an avatar redraw.
     */
    @Override
    public void applyTheme() {
        super.applyTheme();

        if (confirmButton != null) {
            themeManager.applyThemeToView(Preferences.getCurrentTheme(), "button_confirm", confirmButton);
        }

        if (aliasEditText != null) {
            themeManager.applyThemeToView(Preferences.getCurrentTheme(), "edittext_contactdetail_alias_field", aliasEditText);
        }

        if (clearButton != null) {
            themeManager.applyThemeToView(Preferences.getCurrentTheme(), "theme_search_clear_button", clearButton);
        }

        if (actualNameText != null) {
            themeManager.applyThemeToView(Preferences.getCurrentTheme(), "text_setting_button_subtitle", actualNameText);
        }

        if (usernameText != null) {
            themeManager.applyThemeToView(Preferences.getCurrentTheme(), "text_contactdetail_username", usernameText);
        }

        if (saveButton != null) {
            themeManager.applyThemeToView(Preferences.getCurrentTheme(), "button_confirm_large", saveButton);
        }

        if (tabBar != null) {
            themeManager.applyThemeToView(Preferences.getCurrentTheme(), "theme_talkbar_bg", tabBar);
        }

        if (talkVoiceIcon != null) {
            themeManager.applyThemeToView(Preferences.getCurrentTheme(), "theme_talkbar_voice", talkVoiceIcon);
        }

        if (talkTextIcon != null) {
            themeManager.applyThemeToView(Preferences.getCurrentTheme(), "theme_talkbar_text", talkTextIcon);
        }

        if (talkCameraIcon != null) {
            themeManager.applyThemeToView(Preferences.getCurrentTheme(), "theme_talkbar_photo", talkCameraIcon);
        }

        if (talkRemoveIcon != null) {
            themeManager.applyThemeToView(Preferences.getCurrentTheme(), "theme_talkbar_remove", talkRemoveIcon);
        }

        // This branch expects findEmailFieldViews to have run; the friend-related views are still
        // null-checked because contact mode never finds them.
        if (!isKnownContact) {

            applyThemeToView("theme_displaytextfield_individual", emailFieldLayout);
            applyThemeToView("theme_displaytextfield_individual", locationFieldLayout);
            applyThemeToView("theme_displaytextfield_individual", workFieldLayout);
            applyThemeToView("theme_displaytextfield_individual", educationFieldLayout);
            applyThemeToView("theme_displaytextfield_individual", aboutMeFieldLayout);

            themeManager.applyThemeToView(Preferences.getCurrentTheme(), "theme_profileedit_email_icon", emailIcon);

            themeManager.applyThemeToView(Preferences.getCurrentTheme(), "theme_profileedit_location_icon", locationIcon);

            themeManager.applyThemeToView(Preferences.getCurrentTheme(), "theme_profileedit_work_icon", workIcon);

            themeManager.applyThemeToView(Preferences.getCurrentTheme(), "theme_profileedit_education_icon", educationIcon);

            themeManager.applyThemeToView(Preferences.getCurrentTheme(), "theme_profileedit_aboutme_icon", aboutMeIcon);

            themeManager.applyThemeToView(Preferences.getCurrentTheme(), "theme_displaytextfield_individual", loadingText);

            themeManager.applyThemeToView(Preferences.getCurrentTheme(), "text_profileedit_user_info", loadingText);

            themeManager.applyThemeToView(Preferences.getCurrentTheme(), "text_profileedit_field_header", emailNameText);
            themeManager.applyThemeToView(Preferences.getCurrentTheme(), "text_profileedit_field_description",
                    emailDescriptionText);
            themeManager
                    .applyThemeToView(Preferences.getCurrentTheme(), "text_profileedit_field_description", emailDescription2Text);

            themeManager.applyThemeToView(Preferences.getCurrentTheme(), "text_profileedit_field_header", locationNameText);

            themeManager.applyThemeToView(Preferences.getCurrentTheme(), "text_profileedit_field_header", workNameText);

            themeManager.applyThemeToView(Preferences.getCurrentTheme(), "text_profileedit_field_header", educationNameText);

            themeManager.applyThemeToView(Preferences.getCurrentTheme(), "text_profileedit_field_header", aboutMeNameText);

            themeManager.applyThemeToView(Preferences.getCurrentTheme(), "text_profileedit_user_info", emailContentText);
            themeManager.applyThemeToView(Preferences.getCurrentTheme(), "text_profileedit_user_info", emailContent2Text);
            themeManager.applyThemeToView(Preferences.getCurrentTheme(), "text_profileedit_user_info", locationContentText);
            themeManager.applyThemeToView(Preferences.getCurrentTheme(), "text_profileedit_user_info", workContentText);
            themeManager.applyThemeToView(Preferences.getCurrentTheme(), "text_profileedit_user_info", workContent2Text);
            themeManager.applyThemeToView(Preferences.getCurrentTheme(), "text_profileedit_user_info", educationContentText);
            themeManager.applyThemeToView(Preferences.getCurrentTheme(), "text_profileedit_user_info", aboutMeContentText);

            if (confirmFriendButton != null) {
                themeManager.applyThemeToView(Preferences.getCurrentTheme(), "button_positive", confirmFriendButton);
            }
            if (rejectFriendButton != null) {
                themeManager.applyThemeToView(Preferences.getCurrentTheme(), "button_negative", rejectFriendButton);
            }
            if (mutualFriendsHeader != null) {
                themeManager.applyThemeToView(Preferences.getCurrentTheme(), "text_profile_edit_title", mutualFriendsHeader);
            }
            if (profileHeader != null) {
                themeManager.applyThemeToView(Preferences.getCurrentTheme(), "text_profile_edit_title", profileHeader);
            }
            // Refreshing the adapter makes getView run again, and rows whose holder carries an
            // older theme name are rebuilt there.
            if (mutualFriendsAdapter != null) {
                mutualFriendsAdapter.notifyDataSetChanged();
            }
        } else {
            themeManager.applyThemeToView(Preferences.getCurrentTheme(), "text_paragraph_white_medium", descriptionText);
        }

        // The header label is refitted after theming, and the avatar view is invalidated so it
        // redraws.
        headerText.setTextSize(TextSizeUtils.fitTextSize(this, 24.0F, 80, 150,
                headerText.getText(), 15.0F));

        avatarView.invalidate();
    }

    /**
     * Themes a view but keeps its padding: a theme can replace the background, and setting a
     * background drawable can change a view's padding, so the four values are saved first and
     * restored afterwards.
     */
    private void applyThemeToView(String theme, View view) {
        int paddingTop = view.getPaddingTop();
        int paddingLeft = view.getPaddingLeft();
        int paddingRight = view.getPaddingRight();
        int paddingBottom = view.getPaddingBottom();
        themeManager.applyThemeToView(Preferences.getCurrentTheme(), theme, view);
        view.setPadding(paddingLeft, paddingTop, paddingRight, paddingBottom);
    }

    /**
     * Leaving the screen closes any open alias edit without saving; endAliasEditing does nothing
     * unless the header button is selected.
     */
    @Override
    public void onStop() {
        super.onStop();

        if (confirmButton != null && confirmButton.getVisibility() == View.VISIBLE) {
            endAliasEditing();
        }
    }

    /**
     * A touch that no view consumed, such as one on empty space, closes the alias editor; touches
     * that a view handles, including those in the field, keep it open.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        boolean result = super.dispatchTouchEvent(ev);

        if (confirmButton != null && confirmButton.getVisibility() == View.VISIBLE && !result) {
            endAliasEditing();
        }

        return result;
    }

    /**
     * Hides the remove row and its divider; talkRemoveLayout must already be assigned.
     */
    private void hideRemoveOption() {
        findViewById(R.id.list_divider_last).setVisibility(View.GONE);
        talkRemoveLayout.setVisibility(View.GONE);
    }

    /**
     * Opens text chat (DEFAUTL_MODE 1) with this contact; used by the photo row when a linked
     * service has no stored credentials.
     */
    private void openChat() {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setClass(ContactDetailActivity.this, ChatActivity.class);
        intent.putExtra("TBID", userInfo.getId());
        intent.putExtra("ISGROUP", false);
        intent.putExtra("DEFAUTL_MODE", 1);
        startActivity(intent);
    }

    /**
     * Shows a full-width translucent dialog with camera and gallery buttons; their activities
     * return to onActivityResult as request codes 1 and 2.
     */
    private void showImageSourceDialog() {
        final Dialog dialog = new Dialog(this, android.R.style.Theme_Translucent_NoTitleBar);
        dialog.setContentView(R.layout.send_image_dialog);
        dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);

        LinearLayout rootLayout = (LinearLayout) dialog
                .findViewById(R.id.send_image_dialog_root_layout);

        Button takePhotoButton = (Button) dialog.findViewById(R.id.take_photo);
        takePhotoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                // The camera writes to the temp file through a shareable URI; passing true clears
                // any earlier private temp file, and onActivityResult later reopens the same path
                // with false.
                Intent captureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                captureIntent.putExtra(MediaStore.EXTRA_OUTPUT,
                        FileUtils.shareableUri(ContactDetailActivity.this, getTempImageFile(true)));
                startActivityForResult(captureIntent, 1);
            }
        });

        Button pickButton = (Button) dialog.findViewById(R.id.choose_existing);
        pickButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The gallery is started before the dialog is dismissed, while the camera button
                // dismisses first; both end in onActivityResult.
                Intent intent = new Intent(Intent.ACTION_PICK);
                intent.setType("image/*");
                startActivityForResult(intent, 2);
                dialog.dismiss();
            }
        });

        themeManager.applyThemeToView(Preferences.getCurrentTheme(), "theme_dialog_background", rootLayout);
        themeManager.applyThemeToView(Preferences.getCurrentTheme(), "button_dialog_positive", takePhotoButton);
        themeManager.applyThemeToView(Preferences.getCurrentTheme(), "button_dialog_positive", pickButton);
        dialog.show();
    }

    /**
     * Returns the single temp_image.jpg used for camera output: under DCIM/Camera on external
     * storage when available, otherwise in app-private files. doDelete only affects the private
     * file, which is deleted and recreated empty; an IOException falls back to the private path
     * without recreating it.
     */
    private File getTempImageFile(boolean doDelete) {
        File file = null;

        try {
            if (StorageUtils.isExternalStorageAvailable()) {
                File path = new File(StorageUtils.getExternalRoot() + "/DCIM/Camera");
                path.mkdirs();
                file = new File(path, "temp_image.jpg");
            } else {
                if (doDelete) {
                    getFileStreamPath("temp_image.jpg").delete();
                    FileOutputStream out = openFileOutput("temp_image.jpg", MODE_PRIVATE);
                    out.close();
                }
                file = getFileStreamPath("temp_image.jpg");
            }
        } catch (IOException e) {
            e.printStackTrace();
            file = getFileStreamPath("temp_image.jpg");
        }

        return file;
    }

    /**
     * Ends an alias edit only if one is open, so repeated calls from back, stop and stray touches
     * change nothing. The field is reset from editedAlias with the subtitle, or displayName
     * without it, so unsaved typing is discarded.
     */
    private void endAliasEditing() {
        if (confirmButton.isSelected()) {
            hideKeyboard(aliasEditText);
            editing = false;
            if (editedAlias != null) {
                aliasEditText.setText(editedAlias);
                actualNameText.setVisibility(View.VISIBLE);
            } else {
                aliasEditText.setText(displayName);
                actualNameText.setVisibility(View.GONE);
            }
            aliasEditText.setEnabled(false);
            aliasEditText.setFocusable(false);

            clearButton.setVisibility(View.GONE);

            confirmButton.setSelected(false);
            confirmButton.setText(R.string.Edit);
            updateButtonTextSize();
            aliasLayout.setBackgroundDrawable(null);
            aliasEditText.setPadding(0, 0, 0, 0);

            viewFlipper.showNext();
        }
    }

    /**
     * Back first closes an open alias edit; only a second back finishes the screen.
     */
    @Override
    public void onBackPressed() {
        if (editing) {
            endAliasEditing();
        } else {
            finish();
        }
    }

    /**
     * Fits the header button text for its current label: English, Chinese, Japanese and Korean
     * pass 50 as the third fitTextSize argument, every other language 35.
     */
    private void updateButtonTextSize() {
        String lang = java.util.Locale.getDefault().getLanguage();
        if (lang.equals(java.util.Locale.ENGLISH.getLanguage())
                || lang.equals(java.util.Locale.CHINESE.getLanguage())
                || lang.equals(java.util.Locale.SIMPLIFIED_CHINESE.getLanguage())
                || lang.equals(java.util.Locale.JAPANESE.getLanguage())
                || lang.equals(java.util.Locale.KOREAN.getLanguage())) {
            confirmButton.setTextSize(TextSizeUtils.fitTextSize(this, 16.0F, 50, 60, confirmButton.getText(),
                    8.0F));
        } else {
            confirmButton.setTextSize(TextSizeUtils.fitTextSize(this, 16.0F, 35, 60, confirmButton.getText(),
                    8.0F));
        }
    }

    private void onEditHook() {

    }

    /**
     * Normalises the typed alias, closes the editor, then saves only if the stored name changes.
     * Empty input or input equal to displayName means no alias. With stored name "Bo" and display
     * name "Robert", clearing gives editedAlias null while the names differ, so SaveAliasTask
     * runs; typing "Bo" again matches the stored name and sends nothing.
     */
    private void saveAlias() {
        if (TextUtils.isEmpty(aliasEditText.getText().toString())) {
            aliasEditText.setText(displayName);
            editedAlias = null;
            actualNameText.setVisibility(View.GONE);
            aliasChanged = false;
        } else {
            if (displayName.equals(aliasEditText.getText().toString())) {
                editedAlias = null;
                aliasChanged = false;
                aliasEditText.setText(displayName);
                actualNameText.setVisibility(View.GONE);
            } else {
                editedAlias = aliasEditText.getText().toString();
                aliasChanged = true;
                actualNameText.setVisibility(View.VISIBLE);
                aliasEditText.setText(editedAlias);
            }
        }

        // endAliasEditing runs before the save check and rewrites the field from editedAlias,
        // which each branch above has already set.
        endAliasEditing();
        if ((editedAlias != null && !userInfo.getName().equals(editedAlias))
                || (!userInfo.getName().equals(userInfo.getDisplayName()) && editedAlias == null)) {
            new SaveAliasTask().execute();
        }
    }

    /**
     * Removal needs connectivity, checked with true, and a current account; otherwise nothing is
     * sent.
     */
    private void removeFriend(int friendId) {
        if (checkConnectivity(true) && hasCurrentAccount()) {
            new RemoveFriendTask().execute(Integer.valueOf(friendId));
        }
    }

    /**
     * Fetches profile and mutual friends off the UI thread; the profile views must already be
     * found.
     */
    private void loadProfile() {
        new LoadProfileTask().execute();
    }

    /**
     * Code 1 is a camera result read from the temp file, code 2 a gallery pick read from the
     * returned URI; both forward the image to the send screen (the _v7 variant before FROYO) with
     * the chat target's id and group flag under code 3.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == 1) {
            if (resultCode == RESULT_OK) {
                Uri uri = Uri.fromFile(getTempImageFile(false));
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);

                if (AppGlobals.getSdkVersion() < Build.VERSION_CODES.FROYO) {
                    intent.setClass(this, ImageSendActivity_v7.class);
                } else {
                    intent.setClass(this, ImageSendActivity.class);
                }
                intent.putExtra("TBID", contact.getTarget().getId());
                intent.putExtra("ISGROUP", contact.isGroup());

                // A successful send returns here as code 3, which then opens voice chat with the
                // contact.
                startActivityForResult(intent, 3);
            }
        } else if (requestCode == 2) {
            if (resultCode == RESULT_OK) {
                Uri uri = data.getData();
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                if (AppGlobals.getSdkVersion() < Build.VERSION_CODES.FROYO) {
                    intent.setClass(this, ImageSendActivity_v7.class);
                } else {
                    intent.setClass(this, ImageSendActivity.class);
                }
                intent.putExtra("TBID", contact.getTarget().getId());
                intent.putExtra("ISGROUP", contact.isGroup());
                startActivityForResult(intent, 3);
            }
        } else if (requestCode == 3) {
            if (resultCode == RESULT_OK) {
                // Chat is started from a posted runnable, so it opens after this result callback
                // returns.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        intent.setClass(ContactDetailActivity.this, ChatActivity.class);
                        intent.putExtra("TBID", userInfo.getId());
                        intent.putExtra("ISGROUP", false);
                        intent.putExtra("DEFAUTL_MODE", 0);
                        startActivity(intent);
                    }
                });
            }
        }
    }

    /**
     * Send friend request.
     */
    private void sendFriendRequest(String targetUsername) {
        // Sending and ignoring check for a non-null token on the current account, whereas accept,
        // reject and removal call hasCurrentAccount().
        if (checkConnectivity(true) && getAllaRa().getCurrentAccount().getToken() != null) {
            new SendFriendRequestTask().execute(targetUsername);
        }
    }

    /**
     * Ignore a friend suggestion.
     */
    private void ignoreSuggestion(int tbid) {
        if (checkConnectivity(true) && getAllaRa().getCurrentAccount().getToken() != null) {
            new IgnoreSuggestionTask().execute(tbid);
        }
    }

    /**
     * Accept a friend request.
     */
    private void acceptFriendRequest(int tbid, int type) {
        // type is the FRIEND_REQUEST_TYPE value; accept and reject share FriendRequestActionTask
        // and differ only in its accept flag.
        if (checkConnectivity(true) && hasCurrentAccount()) {
            new FriendRequestActionTask(type, true).execute(tbid);
        }
    }

    /**
     * Reject a friend request.
     */
    private void rejectFriendRequest(int tbid, int type) {
        if (checkConnectivity(true) && hasCurrentAccount()) {
            new FriendRequestActionTask(type, false).execute(tbid);
        }
    }

    /**
     * Handle ignore suggestion.
     */
    class IgnoreSuggestionTask extends AsyncTask<Integer, Object, ApiResult> {

        /**
         * Show a progress dialog that is not cancelable.
         */
        private ProgressDialog dialog;

        /**
         * The dialog is built in the constructor, which ignoreSuggestion calls on the UI thread.
         */
        public IgnoreSuggestionTask() {
            // prepare dialog
            dialog = new ProgressDialog(ContactDetailActivity.this);
            dialog.setIndeterminate(true);
            dialog.setCancelable(false);
        }

        @Override
        protected void onPreExecute() {
            dialog.show();
        }

        @Override
        protected ApiResult doInBackground(Integer... params) {
            int accountId = params[0];

            // params[0] is the suggested user's id; the token is read from the current account
            // when the task runs.
            return ApiClient.ignoreSuggestion(getAllaRa().getCurrentAccount().getToken(), accountId);
        }

        @Override
        protected void onPostExecute(ApiResult result) {
            handleResult(result);
        }

        /**
         * Does nothing once the activity is finishing. Success returns RESULT_OK to the caller and
         * closes; failure or a null result shows the server message, or Alert_10 when the message
         * is empty or there is no result.
         */
        protected void handleResult(ApiResult result) {
            if (!isFinishing()) {
                if (dialog.isShowing()) {
                    dialog.dismiss();
                }

                if (!isCancelled()) {
                    if (result != null && result.isSuccess()) {
                        setResult(RESULT_OK);
                        finish();
                    } else {
                        if (!isFinishing()) {
                            new AlertDialog.Builder(ContactDetailActivity.this)
                                    .setTitle(R.string.Alert_Oops)
                                    .setMessage(
                                            result != null && !TextUtils.isEmpty(result.getMessage()) ? result
                                                    .getMessage() : getString(R.string.Alert_10))
                                    .setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.dismiss();
                                        }
                                    }).show();
                        }
                    }
                }
            }
        }
    }

    /**
     * Handle accept or reject a friend request.
     */
    class FriendRequestActionTask extends AsyncTask<Integer, Object, ApiResult> {

        /**
         * Show a progress dialog that is not cancelable.
         */
        private ProgressDialog dialog = null;

        /**
         * TBID of the target user in this request.
         */
        private int tbid;

        /**
         * TYPE_ACCEPT or TYPE_IGNORE.
         */
        private int actionType;

        /**
         * true if to accept.
         */
        private boolean accepted;

        public FriendRequestActionTask(int action, boolean accept) {
            actionType = action;
            accepted = accept;

            // prepare dialog
            dialog = new ProgressDialog(ContactDetailActivity.this);
            dialog.setIndeterminate(true);
            dialog.setCancelable(false);
        }

        @Override
        protected void onPreExecute() {
            dialog.show();
        }

        @Override
        protected ApiResult doInBackground(Integer... params) {
            // Picks one of four contact-manager calls from actionType and accepted; an actionType
            // other than TYPE_ACCEPT or TYPE_IGNORE returns null.
            tbid = params[0];

            ApiResult result = null;
            if (actionType == TYPE_ACCEPT) {
                if (accepted) {
                    result = session.getContactManager().acceptFriendRequest(tbid);
                } else {
                    result = session.getContactManager().rejectFriendRequest(tbid);
                }
            } else if (actionType == TYPE_IGNORE) {
                if (accepted) {
                    result = session.getContactManager().acceptNotification(tbid);
                } else {
                    result = session.getContactManager().rejectNotification(tbid);
                }
            }

            return result;
        }

        @Override
        protected void onPostExecute(ApiResult result) {
            onResult(result);
        }

        protected void onResult(ApiResult result) {
            if (!isFinishing()) {
                if (dialog.isShowing()) {
                    dialog.dismiss();
                }

                // A null result or a cancelled task ends quietly once the dialog is closed.
                if (result == null || isCancelled()) {
                    return;
                }

                // Success closes the screen; failure shows the message, or Alert_10 when it is
                // empty.
                if (result.isSuccess()) {
                    finish();
                } else {
                    if (!isFinishing()) {
                        new AlertDialog.Builder(ContactDetailActivity.this)
                                .setMessage(
                                        !TextUtils.isEmpty(result.getMessage()) ? result.getMessage() :
                                                getString(R.string.Alert_10))
                                .setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                    }
                                }).show();
                    }
                }
            }
        }
    }

    /**
     * Handle send friend request.
     */
    class SendFriendRequestTask extends AsyncTask<String, Object, ApiResult> {

        /**
         * Show a progress dialog that is not cancelable.
         */
        private ProgressDialog dialog;

        /**
         * The targeting friend username.
         */
        private String targetName;

        public SendFriendRequestTask() {
            // prepare dialog
            dialog = new ProgressDialog(ContactDetailActivity.this);
            dialog.setIndeterminate(true);
            dialog.setCancelable(false);
        }

        @Override
        protected void onPreExecute() {
            dialog.show();
        }

        @Override
        protected ApiResult doInBackground(String... params) {
            // targetName is kept for the success message shown later.
            targetName = params[0];

            return ApiClient.addFriendByUsername(targetName, getAllaRa().getCurrentAccount().getToken());
        }

        @Override
        protected void onPostExecute(ApiResult result) {
            handleResult(result);
        }

        protected void handleResult(ApiResult result) {
            if (!isFinishing()) {
                if (dialog.isShowing()) {
                    dialog.dismiss();
                }

                if (!isCancelled()) {
                    if (result != null && result.isSuccess()) {
                        // After success, suggestion mode closes with RESULT_OK once OK is tapped,
                        // while search mode shows the same message and stays open.
                        if (source.equals(SOURCE_FRIEND_SUGGESTION)) {
                            new AlertDialog.Builder(ContactDetailActivity.this)
                                    .setTitle(R.string.Alert_14_1)
                                    .setMessage(
                                            getString(
                                                    R.string.Notification_Friend_Request_Sent_fi,
                                                    targetName))
                                    .setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.dismiss();

                                            setResult(RESULT_OK);
                                            finish();
                                        }
                                    }).show();
                        } else {
                            new AlertDialog.Builder(ContactDetailActivity.this)
                                    .setTitle(R.string.Alert_14_1)
                                    .setMessage(
                                            getString(
                                                    R.string.Notification_Friend_Request_Sent_fi,
                                                    targetName))
                                    .setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.dismiss();
                                        }
                                    }).show();
                        }
                    } else {
                        // Failure or a null result shows the server message, or Alert_10 when
                        // there is none.
                        new AlertDialog.Builder(ContactDetailActivity.this)
                                .setTitle(R.string.Alert_Oops)
                                .setMessage(
                                        result != null && !TextUtils.isEmpty(result.getMessage()) ? result
                                                .getMessage() : getString(R.string.Alert_10))
                                .setPositiveButton(R.string.OK,
                                        new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                dialog.dismiss();
                                            }
                                        }).show();
                    }
                }
            }
        }
    }

    /**
     * Removes tbid through the current account's contact manager in the background and closes the
     * screen on success.
     */
    class RemoveFriendTask extends AsyncTask<Integer, Object, ApiResult> {

        private ProgressDialog dialog = null;
        private int tbid;

        public RemoveFriendTask() {
            // prepare dialog
            dialog = new ProgressDialog(ContactDetailActivity.this);
            dialog.setIndeterminate(true);
            dialog.setCancelable(false);
        }

        @Override
        protected void onPreExecute() {
            dialog.show();
        }

        @Override
        protected ApiResult doInBackground(Integer... params) {
            tbid = params[0];
            return getAllaRa().getCurrentAccount().getContactManager().removeContact(tbid);
        }

        @Override
        protected void onPostExecute(ApiResult result) {
            onResult(result);
        }

        protected void onResult(ApiResult result) {
            if (!isFinishing()) {
                if (dialog.isShowing()) {
                    dialog.dismiss();
                }

                if (isCancelled()) {
                    return;
                }

                // Failure shows the result's message, or Alert_10 when there is no result.
                if (result != null && result.isSuccess()) {
                    finish();
                } else {
                    if (!isFinishing()) {
                        new AlertDialog.Builder(ContactDetailActivity.this)
                                .setMessage(
                                        result != null ? result.getMessage() : getString(R.string.Alert_10))
                                .setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                    }
                                }).show();
                    }
                }
            }
        }
    }

    /**
     * Loads the profile for tbid and resolves mutual friends, then fills the profile blocks;
     * doInBackground writes the activity's profile and mutualFriends fields, and onPostExecute
     * reads them on the UI thread.
     */
    class LoadProfileTask extends AsyncTask<Void, Object, Void> {

        private Date startTime = Calendar.getInstance().getTime();

        public LoadProfileTask() {

        }

        @Override
        protected void onPreExecute() {
            // The loading line stays visible afterwards to report no info or not found; it is
            // hidden only when some profile field is shown.
            loadingText.setVisibility(View.VISIBLE);
            loadingText.setText(getString(R.string.Loading_Profile));
        }

        @Override
        protected Void doInBackground(Void... params) {
            profile = getAllaRa().getCurrentAccount().getContactManager().getProfile(tbid);

            ArrayList<Integer> mutualFriendIds = getIntent().getIntegerArrayListExtra(
                    EXTRA_MUTUAL_FRIENDS);
            // Built only when the extra exists and the list view was found; ids with no stored
            // contact are skipped, so ids [10, 11, 12] with only 11 stored give one entry, and
            // zero entries becomes null so the list stays hidden.
            if (mutualFriendIds != null && mutualFriendsList != null) {
                mutualFriends = new ArrayList<Contact>();
                for (Integer i : mutualFriendIds) {
                    Contact c = session.getContactManager().getContact(i);
                    if (c != null) {
                        mutualFriends.add(c);
                    }
                }
                if (mutualFriends.size() == 0) {
                    mutualFriends = null;
                }
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void v) {
            showProfile(v);
        }

        /**
         * Each non-null profile field makes its block visible and sets its text; position is shown
         * only under a company, and the two emails are shown independently.
         */
        protected void showProfile(Void v) {
            if (!isCancelled()) {
                if (!isFinishing()) {
                    boolean hasProfileInfo = false;

                    // Mutual friends show their list and both section headers; the adapter is
                    // created only here, once mutualFriends is known to be non-null.
                    if (mutualFriends != null) {
                        mutualFriendsAdapter = new MutualFriendsAdapter();
                        mutualFriendsList.setAdapter(mutualFriendsAdapter);
                        fitListViewHeight(mutualFriendsList);
                        mutualFriendsList.setVisibility(View.VISIBLE);
                        mutualFriendsHeader.setVisibility(View.VISIBLE);
                        profileHeader.setVisibility(View.VISIBLE);
                    }

                    if (profile != null) {
                        if (profile.getLocation() != null) {
                            hasProfileInfo = true;
                            locationFieldLayout.setVisibility(View.VISIBLE);

                            locationContentText = (TextView) locationFieldLayout
                                    .findViewById(R.id.profile_field_content);
                            locationContentText.setText(profile.getLocation());
                        }

                        if (profile.getCompany() != null) {
                            hasProfileInfo = true;
                            workFieldLayout.setVisibility(View.VISIBLE);

                            workContentText = (TextView) workFieldLayout
                                    .findViewById(R.id.profile_field_1_content);
                            workContentText.setText(profile.getCompany());

                            if (profile.getPosition() != null) {
                                workContent2Text = (TextView) workFieldLayout
                                        .findViewById(R.id.profile_field_2_content);
                                workContent2Text.setVisibility(View.VISIBLE);
                                workContent2Text.setText(profile.getPosition());
                            }
                        }

                        if (profile.getEducation() != null) {
                            hasProfileInfo = true;
                            educationFieldLayout.setVisibility(View.VISIBLE);

                            educationContentText = (TextView) educationFieldLayout
                                    .findViewById(R.id.profile_field_content);
                            educationContentText.setText(profile.getEducation());
                        }

                        if (profile.getAboutMe() != null) {
                            hasProfileInfo = true;
                            aboutMeFieldLayout.setVisibility(View.VISIBLE);

                            aboutMeContentText = (TextView) aboutMeFieldLayout
                                    .findViewById(R.id.profile_field_content);
                            aboutMeContentText.setText(profile.getAboutMe());
                        }

                        if (profile.getEmail1() != null || profile.getEmail2() != null) {
                            hasProfileInfo = true;
                            emailFieldLayout.setVisibility(View.VISIBLE);

                            if (profile.getEmail1() != null) {
                                emailContentText = (TextView) emailFieldLayout
                                        .findViewById(R.id.profile_field_1_content);
                                emailContentText.setText(profile.getEmail1());

                                emailDescriptionText = (TextView) emailFieldLayout
                                        .findViewById(R.id.profile_field_1_content_description);

                                emailContentText.setVisibility(View.VISIBLE);
                                emailDescriptionText.setVisibility(View.VISIBLE);
                            }

                            if (profile.getEmail2() != null) {
                                emailContent2Text = (TextView) emailFieldLayout
                                        .findViewById(R.id.profile_field_2_content);
                                emailContent2Text.setText(profile.getEmail2());

                                emailDescription2Text = (TextView) emailFieldLayout
                                        .findViewById(R.id.profile_field_2_content_description);

                                emailContent2Text.setVisibility(View.VISIBLE);
                                emailDescription2Text.setVisibility(View.VISIBLE);
                            }
                        }

                        // Any shown field hides the loading line; a profile with no fields turns
                        // it into the no-info message, and a null profile into the not-found
                        // message.
                        if (!hasProfileInfo) {
                            loadingText.setText(getString(R.string.Misc_No_Profile_Info));
                        } else {
                            loadingText.setVisibility(View.GONE);
                        }
                    } else {
                        loadingText.setText(getString(R.string.Profile_Not_Found));
                    }
                }

                // The scroll reset is posted, so the main scroll view returns to the top after
                // this callback returns.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        ScrollView scrollView = (ScrollView) findViewById(R.id.main_scroll_view);
                        scrollView.scrollTo(0, 0);
                    }
                });
            }
        }
    }

    /**
     * Adapter for mutual friends.
     */
    class MutualFriendsAdapter extends BaseAdapter {

        public MutualFriendsAdapter() {

        }

        @Override
        public int getCount() {
            // mutualFriends is non-null here because showProfile creates the adapter only when it
            // is.
            return mutualFriends.size();
        }

        @Override
        public Object getItem(int position) {
            return mutualFriends.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Item ids are simply positions.
            return position;
        }

        /**
         * Create a new item view.
         */
        private View createItemView(ViewGroup parent, int position) {
            View view = getLayoutInflater().inflate(R.layout.mutual_friends_item, parent, false);
            initItemHolder(view, position);
            return view;
        }

        /**
         * Prepare a view holder for item, and apply theme.
         */
        private void initItemHolder(View view, int position) {
            // The holder records the theme it was styled with, which getView compares before
            // reusing the row.
            MutualFriendViewHolder holder = new MutualFriendViewHolder();
            holder.avatarView = (ProfileImageView) view.findViewById(R.id.friend_avatar);
            holder.nameText = (TextView) view.findViewById(R.id.friend_name);
            holder.arrowImage = (ImageView) view.findViewById(R.id.arrow_image);
            view.setTag(holder);

            themeManager.applyThemeToView(Preferences.getCurrentTheme(), "text_contact_detail_list_content",
                    holder.nameText);
            themeManager.applyThemeToView(Preferences.getCurrentTheme(), "theme_settingbutton_arrow", holder.arrowImage);

            holder.setThemeName(Preferences.getCurrentTheme());
        }

        /**
         * Bind contact data to item view.
         */
        private void bindItem(View view, int position, Contact item) {
            MutualFriendViewHolder holder = (MutualFriendViewHolder) view.getTag();
            holder.nameText.setText(item.getName());

            // Backgrounds depend on position: with 3 rows, 0 is top, 1 middle and 2 bottom; a
            // single row uses the individual style. The selector resource is set first and the
            // theme applied over it.
            if (position == 0) {
                if (getCount() > 1) { // first
                    view.setBackgroundResource(R.drawable.setting_btn_bg_selector_1);

                    themeManager
                            .applyThemeToView(Preferences.getCurrentTheme(), "theme_settingbutton_top", view);
                } else { // only one
                    view.setBackgroundResource(R.drawable.setting_btn_bg_selector_4);

                    themeManager.applyThemeToView(Preferences.getCurrentTheme(),
                            "theme_settingbutton_individual", view);
                }
            } else if (position == getCount() - 1) { // last
                view.setBackgroundResource(R.drawable.setting_btn_bg_selector_3);

                themeManager.applyThemeToView(Preferences.getCurrentTheme(),
                        "theme_settingbutton_bottom", view);
            } else { // middle
                view.setBackgroundResource(R.drawable.setting_btn_bg_selector_2);

                themeManager.applyThemeToView(Preferences.getCurrentTheme(), "theme_settingbutton_middle", view);
            }

            // The avatar loads through the shared cache, keyed by the friend's id and URL.
            getAllaRa().getAvatarCache().loadAvatar(item.getId(), item.getAvatarUrl(), holder.avatarView);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = null;
            // A recycled row is reused only when its holder was themed with the current theme;
            // otherwise a fresh row is inflated. Either way it is rebound, so text and position
            // style stay current.
            if (convertView != null && convertView.getTag() != null) {
                MutualFriendViewHolder holder = (MutualFriendViewHolder) convertView.getTag();
                // verify current view belongs to current theme
                if (Preferences.getCurrentTheme().equals(holder.getThemeName())) {
                    view = convertView;
                }
            }

            if (view == null) {
                view = createItemView(parent, position);
            }
            bindItem(view, position, (Contact) mutualFriends.get(position));
            return view;
        }

    }

    /**
     * ViewHolder for the mutual friends.
     */
    static final class MutualFriendViewHolder {
        /**
         * ImageView for avatar.
         */
        ProfileImageView avatarView;

        /**
         * TextView for friend name.
         */
        TextView nameText;

        /**
         * ImageView for arrow.
         */
        ImageView arrowImage;

        /**
         * Binding theme.
         */
        String themeName;

        private MutualFriendViewHolder() {
        }

        public void setThemeName(String name) {
            themeName = name;
        }

        public String getThemeName() {
            return themeName;
        }
    }

    /**
     * Stores editedAlias for userInfo through the contact manager; null is passed when the alias
     * was removed. The result is not inspected, and post-execute only closes the shared dialog.
     */
    class SaveAliasTask extends AsyncTask<Void, Object, Void> {

        public SaveAliasTask() {
            if (progressDialog == null) {
                progressDialog = new ProgressDialog(ContactDetailActivity.this);
                progressDialog.setIndeterminate(true);
                progressDialog.setCancelable(false);
            }
        }

        @Override
        protected void onPreExecute() {
            if (progressDialog != null) {
                progressDialog.show();
            }
        }

        @Override
        protected Void doInBackground(Void... params) {
            getAllaRa().getCurrentAccount().getContactManager().setAlias(userInfo, editedAlias);
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            onSaved(result);
        }

        protected void onSaved(Void result) {
            // The dialog is left showing once the activity is finishing.
            if (!isFinishing()) {
                if (progressDialog != null) {
                    if (progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                }
            }
        }
    }

}
