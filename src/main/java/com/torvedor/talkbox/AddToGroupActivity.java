/*
 * Lets the user pick contacts for a chat in one of three modes: starting a new chat, turning a
 * one-to-one chat into a group, or adding members to an existing group. The chosen contact ids
 * live in selectedIds. List taps, the name-token callbacks of the search field and the clear
 * button all change that set, and each change is followed by updateSelectionStatus to refresh the
 * header text and the confirm button. The list is a cursor-backed adapter with alphabetical
 * sections and a pinned header, and every requery goes through queryContacts plus a managed-cursor
 * handover. Listeners added in onResume and removed in onStop rerun the query on the main thread
 * when contacts or group members change.
 */
package com.torvedor.talkbox;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.database.ContentObserver;
import android.database.Cursor;
import android.database.DataSetObserver;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.ImageSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.AlphabetIndexer;
import android.widget.Button;
import android.widget.CursorAdapter;
import android.widget.FilterQueryProvider;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.torvedor.talkbox.view.AutoSpanContactEditText;
import com.torvedor.talkbox.view.PinnedHeaderListView;
import com.torvedor.talkbox.view.ProfileImageView;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Locale;

import unnamed.Preferences;
import unnamed.ChatGroup;
import unnamed.ChatSession;
import unnamed.MemberChangeListener;
import unnamed.ApiResult;
import unnamed.Contact;
import unnamed.ContactsUpdateListener;
import unnamed.ContactListListener;
import unnamed.ContactQuery;
import unnamed.Session;
import unnamed.TextSizeUtils;
import unnamed.SearchListener;

public class AddToGroupActivity extends TalkBoxActivity {
    /**
     * Dialog ids handled by onCreateDialog. DIALOG_ERROR is shown by addSelectedMembers when there
     * is no connection, and DIALOG_NO_SELECTION when the set of picks is empty.
     */
    private static final int DIALOG_ERROR = 0;
    private static final int DIALOG_NO_SELECTION = 1;
    /**
     * Intent extra keys read in onCreate. When EXTRA_CREATE_CHAT is true, the other two are never
     * read.
     */
    public static final String EXTRA_TBID = "TBID";
    public static final String EXTRA_ISGROUP = "ISGROUP";
    public static final String EXTRA_CREATE_CHAT = "CREATE_CHAT";
    private static final int DEFAULT_FLAG = 0;
    static interface ListItemTypes {
        public static final int TYPE_ITEM = 0;
        public static final int TYPE_HEADER = 1;
        public static final int TYPE_DIVIDER = 2;
        public static final int TYPE_FOOTER = 3;
        public static final int TYPE_EMPTY = 4;
    }

    private int unusedCount;
    /**
     * The chat being extended, or null in create-chat mode. Its target is a ChatGroup when isGroup
     * is true and a Contact otherwise, and the casts below rely on that pairing.
     */
    private ChatSession conversationRef;
    private Session session;
    private boolean isGroup;
    private boolean createChatMode;
    private int unusedFlag;
    private Handler handler = new Handler();
    /**
     * Holds Integer contact ids. Being a set, it cannot hold a contact twice. In one-to-one mode
     * it starts with the peer's id, so its size includes the peer.
     */
    private HashSet selectedIds = new HashSet();
    /**
     * When false, edits to the search field do not requery. It is cleared around edits made by
     * code, such as inserting or deleting a name span, so that those edits do not filter the list
     * by a name.
     */
    private boolean filterEnabled = true;
    /**
     * Static, so the scroll position outlives this instance. It is written in onStop and restored
     * in onResume only when it falls inside the new cursor's row count.
     */
    private static int savedFirstVisiblePosition;
    private static int savedFirstVisibleOffset;

    private Button  confirmButton;
    private LinearLayout  listContainer;
    private Button  clearButton;
    private FrameLayout  searchBarBackground;
    private ImageView  searchIcon;
    private PinnedHeaderListView contactsList;
    private TextView headerTitle;
    private AutoSpanContactEditText searchField;
    private int  headerColor;
    private CursorAdapter contactsAdapter;
    private RelativeLayout tellFriendLayout;
    private TextView noRecentText;
    private TextView tellFriendText;
    private Button tellFriendButton;

    /**
     * Sends every id in selectedIds to the group's addMembers call on a background thread. A
     * non-cancelable, indeterminate progress dialog stays up until the result comes back on the
     * main thread.
     */
    class AddMembersTask extends AsyncTask<Void, Void, ApiResult> {
        private ProgressDialog progressDialog;

        public AddMembersTask() {
            // Built with the activity as its context and made non-cancelable, so the back key
            // cannot dismiss it while the request runs.
            progressDialog = new ProgressDialog(AddToGroupActivity.this);
            progressDialog.setIndeterminate(true);
            progressDialog.setCancelable(false);
        }
        @Override
        protected void onPreExecute() {
            progressDialog.show();
        };

        @Override
        protected ApiResult doInBackground(Void... params) {
            // The cast holds because this task is started only from addSelectedMembers, which the
            // confirm button reaches only outside create mode with isGroup true.
            ChatGroup group = (ChatGroup) conversationRef.getTarget();
            // The array is sized to the set's current size, so toArray fills it in place instead
            // of allocating a new one.
            Integer[] members = new Integer[selectedIds.size()];
            selectedIds.toArray(members);
            return group.addMembers(members);
        };

        @Override
        protected void onPostExecute(ApiResult result) {
            onAddMembersResult(result);
        };

        /**
         * If the activity is already finishing, nothing is done. Otherwise the progress dialog is
         * dismissed. A successful result returns RESULT_OK and closes the screen. A failed result
         * shows the server's message, and a null result shows the generic Alert_10 text.
         */
        protected void onAddMembersResult(final ApiResult result) {
            if (isFinishing())
                return;
            if (progressDialog.isShowing())
                progressDialog.dismiss();
            if (!isCancelled()) {
                if (result != null && result.isSuccess()) {
                    setResult(RESULT_OK, null);
                    finish();
                } else {
                    new AlertDialog.Builder(AddToGroupActivity.this)
                            .setMessage(
                                    result != null ? result.getMessage()
                                            : getString(R.string.Alert_10))
                            .setPositiveButton(R.string.OK,
                                    new DialogInterface.OnClickListener() {

                                        @Override
                                        public void onClick(
                                                DialogInterface dialog,
                                                int which) {
                                            dialog.dismiss();
                                        }
                                    })
                            .show();
                }
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Returns before any layout is set when the inherited receiverRegistered flag is false, so
        // none of the views below exist in that case.
        if (!receiverRegistered)
            return;

        final Intent intent = getIntent();
        // In create mode no chat is loaded: conversationRef stays null and nothing is preselected.
        createChatMode = intent.getBooleanExtra(EXTRA_CREATE_CHAT, false);
        // With no current account there is nothing to query, so the screen closes at once.
        session = getAllaRa().getCurrentAccount();
        if (session == null) {
            finish();
            return;
        }

        if (!createChatMode) {
            // A missing id (default -1) or an unknown chat session both close the screen. This
            // guarantees conversationRef is non-null for the rest of non-create mode.
            int tbid = intent.getIntExtra(EXTRA_TBID, -1);
            if (tbid == -1) {
                finish();
                return;
            }

            isGroup = intent.getBooleanExtra(EXTRA_ISGROUP, false);
            conversationRef = session.getChatManager().getChatSession(tbid, isGroup);

            if (conversationRef == null) {
                finish();
                return;
            }

            // The one-to-one peer is preselected so that confirming builds a group from the peer
            // plus the new picks. queryContacts also leaves the peer out of the list.
            if (!isGroup) {
                Contact member = (Contact) conversationRef.getTarget();
                selectedIds.add(member.getId());
            }
        }
        // The layout must be set before any of the findViewById calls that follow.
        setContentView(R.layout.addtogroup);

        confirmButton = (Button) findViewById(R.id.theme_confirmbutton);
        confirmButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // In create mode, two or more picks go to CreateGroupChatActivity under
                // MEMBERS_TO_ADD with request code 0. Exactly one pick opens a one-to-one chat,
                // and zero does nothing. Outside create mode, a one-to-one chat also goes to
                // CreateGroupChatActivity with the peer plus the picks, while a group adds members
                // directly.
                if (createChatMode) {
                    if (selectedIds.size() > 1) {
                        ArrayList<Integer> members = new ArrayList<Integer>(selectedIds);
                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        intent.setClass(AddToGroupActivity.this, CreateGroupChatActivity.class);
                        intent.putIntegerArrayListExtra("MEMBERS_TO_ADD", members);
                        startActivityForResult(intent, 0);
                    } else if (selectedIds.size() == 1){
                        Integer[] ids = new Integer[1];
                        selectedIds.toArray(ids);
                        // The single id is looked up again, and the chat opens only if the contact
                        // still exists.
                        Contact member = session.getContactManager().getContact(ids[0]);
                        if (member != null)
                            openChat(member.getId(), false);
                    }
                } else {
                    if (!isGroup) {
                        ArrayList<Integer> members = new ArrayList<Integer>(selectedIds);
                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        intent.setClass(AddToGroupActivity.this, CreateGroupChatActivity.class);
                        intent.putIntegerArrayListExtra("MEMBERS_TO_ADD", members);
                        startActivityForResult(intent, 0);
                    } else {
                        addSelectedMembers();
                    }
                }
            }
        });

        headerTitle = (TextView) findViewById(R.id.header);
        // initContactList must run before applyTheme, which themes the searchField, clearButton
        // and search-bar views that initContactList looks up.
        initContactList();
        // updateNoRecentText takes whether the list has rows, so an empty result shows the hint
        // text.
        updateNoRecentText(contactsAdapter.getCount() > 0);
        updateTellFriend(true);

        applyTheme();
    }

    public void onResume() {
        super.onResume();
        if (contactsAdapter != null) {
            // Requeries with only the text after searchField.getSpanEnd(), trimmed. For example,
            // with the text "Ann bo" and getSpanEnd() returning 4, substring(4) gives "bo".
            changeQuery(searchField.getText().toString().substring(searchField.getSpanEnd(), searchField.getText().length()).trim());
            // Restores the scroll position saved in onStop, but only when that row still exists in
            // the fresh cursor.
            if (savedFirstVisiblePosition >= 0
                    && contactsAdapter.getCursor() != null
                    && savedFirstVisiblePosition < contactsAdapter.getCursor().getCount()) {
                contactsList.setSelectionFromTop(savedFirstVisiblePosition, savedFirstVisibleOffset);
            }
        }
        // This registration is paired with the removal in onStop.
        if (conversationRef != null && isGroup)
            ((ChatGroup) conversationRef.getTarget()).addMemberListener(memberChangeListener);
        if (session != null) {
            session.getContactManager().addContactListListener(contactListListener);
            session.getContactManager().addContactsUpdateListener(contactsUpdateListener);
            searchField.clearFocus();
        }
        // The group's size may have changed while the screen was stopped, so the header count and
        // the button state are recomputed.
        updateSelectionStatus();
        updateTellFriend(true);
    }

    public void onStop() {
        super.onStop();
        if (conversationRef != null && isGroup)
            ((ChatGroup) conversationRef.getTarget()).removeMemberListener(memberChangeListener);
        if (session != null) {
            session.getContactManager().removeContactListListener(contactListListener);
            session.getContactManager().removeContactsUpdateListener(contactsUpdateListener);
        }
        if (contactsList != null) {
            // Saves the first visible row and its child's top offset in pixels, so that
            // setSelectionFromTop in onResume returns to the same scroll spot.
            savedFirstVisiblePosition = contactsList.getFirstVisiblePosition();
            final View child = contactsList.getChildAt(0);
            savedFirstVisibleOffset = (child == null) ? 0 : child.getTop();
        }
    }

    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Request code 0 is the CreateGroupChatActivity launch. In create mode, the new group's id
        // from NEW_GROUPID is opened as a group chat. Otherwise the result data is passed back to
        // the caller and this screen closes.
        if (requestCode == 0 && resultCode == RESULT_OK) {
            if (createChatMode) {
                int chatID = data.getIntExtra("NEW_GROUPID", -1);
                if (chatID != -1) {
                    openChat(chatID, true);
                }
            } else {
                setResult(RESULT_OK, data);
                finish();
            }
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // The superclass gets the first chance at each dialog id. Only ids it does not handle
        // reach the switch below.
        Dialog dialog = super.onCreateDialog(id);
        if (dialog != null)
            return dialog;

        int resourceId = -1;

        switch (id) {
        case DIALOG_ERROR:
            resourceId = R.string.Alert_10;
            break;
        case DIALOG_NO_SELECTION:
            resourceId = R.string.Alert_19;
            break;
        }

        // Any id other than the two constants yields no dialog.
        if (resourceId == -1)
            return null;

        return new AlertDialog.Builder(this).setMessage(resourceId)
                .setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();

                    }
                }).create();

    }

    /**
     * Opens ChatActivity with CLEAR_TOP and NEW_TASK, passing the chat id, the group flag, and 0
     * under the key "DEFAUTL_MODE". It then finishes, so this picker is not left on the back
     * stack.
     */
    private void openChat(int tbid, boolean isGroup) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setClass(AddToGroupActivity.this, ChatActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
                |Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("TBID", tbid);
        intent.putExtra("ISGROUP", isGroup);
        intent.putExtra("DEFAUTL_MODE", 0);
        startActivity(intent);
        finish();
    }

    /**
     * The header text uses getSelectedCount, while enabling the button depends on a separately
     * adjusted count. In a group of 3 members with 2 picks, the header reads "Selected (4/8)" and
     * the button is enabled because 2 > 0. In a one-to-one chat with only the peer selected, the
     * header reads "(1/8)" but 1 - 1 = 0 disables the button. In create mode, a single pick shows
     * Select_Frds with the button enabled.
     */
    private void updateSelectionStatus() {
        String statusText = "";
        int selectedCount = getSelectedCount();
        if (createChatMode) {
            if (selectedCount > 1) {
                statusText = getString(R.string.Selected) + " ("
                        + selectedCount + "/" + 8 + ")";
            } else {
                statusText = getString(R.string.Select_Frds);
            }
        } else {
            if (selectedCount > 0) {
                statusText = getString(R.string.Selected) + " ("
                        + selectedCount + "/" + 8 + ")";
            } else {
                statusText = getString(R.string.Select_Frds);
            }
            // Affects only the button state: one-to-one mode drops the preselected peer, and a
            // group counts only the new picks.
            selectedCount = !isGroup ? selectedCount - 1 : selectedIds.size();
        }
        if (selectedCount > 0) {
            confirmButton.setTextColor(Color.BLACK);
            confirmButton.setEnabled(true);
        } else {
            confirmButton.setTextColor(Color.GRAY);
            confirmButton.setEnabled(false);
        }
        setHeaderText(statusText);
    }

    /**
     * In a group, the total is the picks plus the group's member count minus one. For example, 4
     * members and 3 picks give 3 + 4 - 1 = 6, which is then compared with the cap of 8.
     */
    private int getSelectedCount() {
        int selectedCount = 0;
        if (createChatMode) {
            selectedCount = selectedIds.size();
        } else {
            if (!isGroup) {
                selectedCount = selectedIds.size();
            } else {
                ChatGroup group = (ChatGroup) conversationRef.getTarget();
                selectedCount = selectedIds.size() + group.getMemberCount() - 1;
            }
        }
        return selectedCount;
    }

    /**
     * Leaves out contacts already in the chat: every group member, or the one-to-one peer. Create
     * mode excludes nothing. An empty or null filter lists all remaining contacts, and any other
     * filter searches them. Both are sorted by display name ascending.
     */
    private Cursor queryContacts(String filter) {
        ArrayList<Contact> excludeList = new ArrayList<Contact>();
        if (!createChatMode) {
        if (isGroup) {
                ChatGroup group = (ChatGroup) conversationRef.getTarget();
                excludeList.addAll(group.getMembers());
        } else {
            Contact member = (Contact) conversationRef.getTarget();
                excludeList.add(member);
            }
        }
        return TextUtils.isEmpty(filter) ? session.getContactQuery().queryMembers(ContactQuery.SortOrder.DISPLAYNAME_ASC, excludeList) : session.getContactQuery().searchMembers(ContactQuery.SortOrder.DISPLAYNAME_ASC, excludeList, filter);
    }

    /**
     * Unlike most callers of changeQuery, this queries with the whole field text, span names
     * included. Both branches run the same steps.
     */
    private void refreshContacts() {
        if (createChatMode) {
            final Cursor newCursor = queryContacts(searchField.getText()
                    .toString());

            final Cursor oldCursor = contactsAdapter.getCursor();
            // stopManagingCursor comes before changeCursor, which closes the old cursor. This way
            // the activity no longer tracks a cursor that is about to be closed.
            if (oldCursor != null)
                stopManagingCursor(oldCursor);

            if (newCursor != null)
                startManagingCursor(newCursor);

            contactsAdapter.changeCursor(newCursor);
        } else {
            Cursor newCursor = queryContacts(searchField.getText().toString());

            Cursor oldCursor = contactsAdapter.getCursor();
            if (oldCursor != null)
                stopManagingCursor(oldCursor);

            if (newCursor != null)
                startManagingCursor(newCursor);

            contactsAdapter.changeCursor(newCursor);
        }
    }

    /**
     * Callers pass the text after the name spans, trimmed. An empty query lists every contact not
     * excluded.
     */
    private void changeQuery(String query) {
        if (createChatMode) {
            final Cursor newCursor = queryContacts(query);

            // This is the same cursor handover as refreshContacts, with an explicit query string.
            final Cursor oldCursor = contactsAdapter.getCursor();
            if (oldCursor != null)
                stopManagingCursor(oldCursor);

            if (newCursor != null)
                startManagingCursor(newCursor);

            contactsAdapter.changeCursor(newCursor);
        } else {
            Cursor newCursor = queryContacts(query);

            Cursor oldCursor = contactsAdapter.getCursor();
            if (oldCursor != null)
                stopManagingCursor(oldCursor);

            if (newCursor != null)
                startManagingCursor(newCursor);

            contactsAdapter.changeCursor(newCursor);

        }
    }

    @Override
    public void applyTheme(){
        // A fresh pinned header is inflated and themed each time, replacing the one set in
        // initContactList, so the header follows the current theme.
        super.applyTheme();
        final View inflatedHeaderView = getLayoutInflater().inflate(R.layout.list_item_header,
                contactsList, false);
        RelativeLayout bgLayout = (RelativeLayout) inflatedHeaderView.findViewById(R.id.theme_contactlistheader);
        TextView headerTextView = (TextView) bgLayout.findViewById(R.id.header_text);
        themeManager.applyThemeToView(Preferences.getCurrentTheme(), "text_list_header", headerTextView);
        themeManager.applyThemeToView(Preferences.getCurrentTheme(), "theme_contactlist_header", bgLayout);
        contactsList.setPinnedHeaderView(inflatedHeaderView);
        themeManager.applyThemeToView(Preferences.getCurrentTheme(), "button_confirm", confirmButton);
        themeManager.applyThemeToView(Preferences.getCurrentTheme(), "theme_search_bar", searchBarBackground);
        themeManager.applyThemeToView(Preferences.getCurrentTheme(), "theme_search_icon", searchIcon);
        themeManager.applyThemeToView(Preferences.getCurrentTheme(), "theme_search_clear_button", clearButton);
        themeManager.applyThemeToView(Preferences.getCurrentTheme(), "edittext_search_contacts", searchField);
        if (noRecentText  != null)
            themeManager.applyThemeToView(Preferences.getCurrentTheme(), "text_hint_label", noRecentText);
        if (tellFriendButton != null)
            themeManager.applyThemeToView(Preferences.getCurrentTheme(), "button_positive", tellFriendButton);
        // Requerying after theming rebinds the rows, and bindView themes the tick icons again.
        changeQuery(searchField.getText().toString().substring(searchField.getSpanEnd(), searchField.getText().length()).trim());
        // fitTextSize receives the activity, a starting size of 24 and the bounds 80 and 240, and
        // its result is applied to the header title.
        headerTitle
        .setTextSize(TextSizeUtils
                .fitTextSize(
                        this,
                        24.0F,
                        80,
                        240,
                        headerTitle.getText()));
        // For English and Chinese locales the confirm label gets the bounds 45 and 65. All other
        // languages get 30 and 50.
        if (Locale.getDefault().getLanguage().equals(Locale.ENGLISH.getLanguage())
                || Locale.getDefault().getLanguage().equals(Locale.CHINESE.getLanguage())
                || Locale.getDefault().getLanguage().equals(Locale.SIMPLIFIED_CHINESE.getLanguage())) {
            confirmButton
            .setTextSize(TextSizeUtils
                    .fitTextSize(
                            this,
                            14.0F,
                            45,
                            65,
                            confirmButton.getText()));
         } else {
            confirmButton
            .setTextSize(TextSizeUtils
                    .fitTextSize(
                            this,
                            14.0F,
                            30,
                            50,
                            confirmButton.getText()));
         }
    }

    /**
     * Updates to one contact or many rerun the current query so names and rows stay current.
     * Removal callbacks do nothing here.
     */
    private ContactListListener contactListListener = new ContactListListener() {

        @Override
        public void onContactUpdated(final Contact member) {
            // Posting runs the refresh on the thread that created handler, the main thread where
            // the activity is built.
            handler.post(new Runnable() {

                @Override
                public void run() {
                    changeQuery(searchField.getText().toString()
                            .substring(searchField.getSpanEnd(), searchField.getText().length()).trim());
                }
            });
        }

        @Override
        public void onContactRemoved(Contact member) {
        }

        @Override
        public void onContactsUpdated(ArrayList arrayList) {
            // Posted to the main-thread handler like onContactUpdated, because changeQuery touches
            // the adapter.
            handler.post(new Runnable() {

                @Override
                public void run() {
                    changeQuery(searchField.getText().toString()
                            .substring(searchField.getSpanEnd(), searchField.getText().length()).trim());

                }
            });
        }

        @Override
        public void onContactsRemoved(ArrayList arrayList) {

        }
    };

    /**
     * A removed member drops out of selectedIds, and both member callbacks refresh the list and
     * the header count. They matter because queryContacts excludes members and getSelectedCount
     * adds the group's size.
     */
    private MemberChangeListener memberChangeListener = new MemberChangeListener() {

        @Override
        public void onMemberRemoved(final Contact member) {
            handler.post(new Runnable() {

                @Override
                public void run() {
                    changeQuery(searchField.getText().toString()
                            .substring(searchField.getSpanEnd(), searchField.getText().length()).trim());
                    selectedIds.remove(member.getId());
                    updateSelectionStatus();
                }
            });
        }

        @Override
        public void onMemberAdded(Contact member) {
            handler.post(new Runnable() {

                @Override
                public void run() {
                    changeQuery(searchField.getText().toString()
                            .substring(searchField.getSpanEnd(), searchField.getText().length()).trim());
                    updateSelectionStatus();
                }
            });
        }

    };

    /**
     * A bulk contact change reruns the current query on the main thread.
     */
    private ContactsUpdateListener contactsUpdateListener = new ContactsUpdateListener() {

        @Override
        public void onContactsUpdated() {
            handler.post(new Runnable() {

                @Override
                public void run() {
                    changeQuery(searchField.getText().toString()
                            .substring(searchField.getSpanEnd(), searchField.getText().length()).trim());
                }
            });
        }

    };

    private void initContactList() {
        // The adapter starts with no cursor. The changeQuery call at the end of this method
        // supplies the first one.
        contactsAdapter = new ContactsAdapter(this, null);
        // Serves the getFilter().filter("") calls made after a tap. It runs queryContacts with the
        // constraint and hands the managed cursor over the same way changeQuery does, then returns
        // the new cursor for the adapter to swap in.
        contactsAdapter.setFilterQueryProvider(new FilterQueryProvider() {
            public Cursor runQuery(CharSequence query) {
                Cursor newCursor = queryContacts(query.toString());
                Cursor oldCursor = contactsAdapter.getCursor();
                if (oldCursor != null) {
                    stopManagingCursor(oldCursor);
                }
                if (newCursor != null) {
                    startManagingCursor(newCursor);
                }
                return newCursor;
            }
        });
        headerColor = getResources().getColor(R.color.header_background);
        listContainer = (LinearLayout) findViewById(R.id.contacts_list_view);
        clearButton = (Button) listContainer.findViewById(R.id.clear_button);
        contactsList = (PinnedHeaderListView) listContainer.findViewById(R.id.contacts_list);
        View inflatedHeaderView = getLayoutInflater().inflate(R.layout.list_item_header,
                contactsList, false);
        contactsList.setAdapter(contactsAdapter);
        contactsList.setPinnedHeaderView(inflatedHeaderView);
        // A zero cache hint and a transparent selector let the themed row backgrounds show. The
        // list divider is removed because each row draws its own divider view.
        contactsList.setCacheColorHint(0);
        contactsList.setSelector(new ColorDrawable(0));
        contactsList.setDividerHeight(0);
        // The adapter doubles as the scroll listener so that the pinned header follows the first
        // visible row.
        contactsList.setOnScrollListener((ContactsAdapter)contactsAdapter);
        contactsList.setFastScrollEnabled(true);
        contactsList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView parent, View view, int position, long id) {
                // Cursor column 0 is the contact id, column 1 the display name that the indexer
                // sorts on, and column 2 the value passed to the avatar loader.
                Cursor c = (Cursor) contactsAdapter.getItem(position);
                int contactId = c.getInt(0);
                ContactViewHolder holder = (ContactViewHolder) view.getTag();
                // The tick's visibility decides the direction of the toggle: visible means
                // deselect, invisible means select.
                if (holder.tickImage.getVisibility() == View.VISIBLE) {
                    holder.tickImage.setVisibility(View.INVISIBLE);
                    selectedIds.remove(contactId);
                    // The first case-insensitive occurrence of the name is removed from the field.
                    // For example, the field "ann bob " with the name "Bob" gives index 4, so
                    // characters 4 to 7 are deleted. Filtering is off during the deletion, and
                    // filter("") then reloads the full list.
                    StringBuilder builder = new StringBuilder(searchField.getText().toString().toLowerCase());
                    int startIndex = builder.indexOf(holder.displayName.getText().toString().toLowerCase());
                    if (startIndex != -1) {
                        filterEnabled = false;
                        searchField.deleteRange(startIndex, startIndex + holder.displayName.getText().toString().length());
                        filterEnabled = true;
                        contactsAdapter.getFilter().filter("");
                    }
                    hideKeyboard(searchField);
                } else {
                    // At the cap of 8, the tap is ignored and the tick stays off.
                    if (getSelectedCount() >= 8)
                        return;
                    holder.tickImage.setVisibility(View.VISIBLE);
                    selectedIds.add(contactId);
                    filterEnabled = false;
                    // If the cursor is past the last name span, typed search text between that
                    // span (plus one following space) and the cursor is deleted before the new
                    // span is added. For example, with a span ending at 3, a space at 3 and the
                    // cursor at 6 in "Ann bo", characters 4 to 6 are removed, leaving "Ann ".
                    int start = searchField.getSelectionStart();
                    SpannableStringBuilder builder = new SpannableStringBuilder(searchField.getText());
                    ImageSpan[] spans = builder.getSpans(0, builder.length(), ImageSpan.class);
                    if (spans.length != 0) {
                        int spanEnd = builder.getSpanEnd(spans[spans.length - 1]);
                        if (start > spanEnd) {
                            if (searchField.getText().toString().charAt(spanEnd) == ' ')
                                spanEnd++;
                            builder.delete(spanEnd, start);
                            searchField.setText(builder);
                        }
                        searchField.addSpan(holder.displayName.getText()
                                .toString());
                    } else {
                        searchField.setText("");
                        searchField.addSpan(holder.displayName.getText()
                                .toString());
                    }
                    // Filtering is turned back on only after the span edit, so the reload uses an
                    // empty query instead of the inserted name.
                    filterEnabled = true;
                    contactsAdapter.getFilter().filter("");
                    hideKeyboard(searchField);
                }
                updateSelectionStatus();
            }
        });
        searchField = (AutoSpanContactEditText) listContainer.findViewById(R.id.search_field);
        searchField.setSearchListener(searchListener);
        // Shows the clear button whenever the field has text. While filterEnabled is true, it
        // requeries with the text after the spans and updates the empty-list hint.
        searchField.addTextChangedListener(new TextWatcher() {

            @Override
            public void afterTextChanged(Editable text) {

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (TextUtils.isEmpty(s)) {
                    clearButton.setVisibility(View.INVISIBLE);
                } else {
                    clearButton.setVisibility(View.VISIBLE);
                }
                if (!TextUtils.isEmpty(s)) {
                    int textLastIndex = searchField.getText().length();
                    int spanEnd = searchField.getSpanEnd();
                    int editIndex = searchField.getSelectionStart();
                    CharSequence filter = s.toString().subSequence(searchField.getSpanEnd(), searchField.length());
                    if (filterEnabled)
                        changeQuery(filter.toString().trim());
                    updateNoRecentText(contactsAdapter.getCount() > 0);
                } else {
                    // An emptied field lists all contacts again, unless a span edit by code is in
                    // progress.
                    if (filterEnabled) {
                        changeQuery("");
                        updateNoRecentText(contactsAdapter.getCount() > 0);
                    }
                }
            }
        });
        // The clear button stays hidden until the watcher sees text.
        clearButton.setVisibility(View.INVISIBLE);
        clearButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // This empties both the field and the selection; in one-to-one mode the
                // preselected peer stays.
                searchField.deleteRange(0, searchField.getText().length());
                changeQuery("");
                updateNoRecentText(contactsAdapter.getCount() > 0);
                // Empties the set. The one-to-one peer is then put back, so the peer's id always
                // stays selected in that mode.
                selectedIds.removeAll(selectedIds);
                if (!createChatMode && !isGroup)
                    selectedIds.add(((Contact) conversationRef.getTarget()).getId());
                updateSelectionStatus();
            }
        });

        // Loads the first cursor. queryContacts does not read searchField, so this works even
        // before the later view lookups.
        changeQuery(searchField.getText().toString().substring(searchField.getSpanEnd(), searchField.getText().length()).trim());
        searchBarBackground = (FrameLayout) listContainer.findViewById(R.id.search_bar_background);
        searchIcon = (ImageView) listContainer.findViewById(R.id.search_bar_icon);
    }

    /**
     * Callbacks from the name-token field. onNameRemoving and onNameAdding turn filtering off, and
     * onNameRemoved and onNameAdded turn it back on, so the programmatic query by name does not
     * get replaced by the text watcher in between.
     */
    private SearchListener searchListener = new SearchListener() {
        @Override
        public void onTextCleared() {
            changeQuery("");
            updateNoRecentText(contactsAdapter.getCount() > 0);
        }

        @Override
        public void onNameRemoving(String name) {
            // Queries by the name so its row is in the adapter. The first row matching
            // case-insensitively whose id is selected gets deselected.
            filterEnabled = false;
            changeQuery(name);
            for (int i = 0; i < contactsAdapter.getCount(); i++) {
                Cursor c = (Cursor) contactsAdapter.getItem(i);
                if (c.getString(1).equalsIgnoreCase(name)) {
                    int id = c.getInt(0);
                    if (selectedIds.contains(id)) {
                        selectedIds.remove(id);
                        updateSelectionStatus();
                        break;
                    }
                }
            }
        }

        @Override
        public int onNameAdding(String name) {
            int retValue = 0;
            filterEnabled = false;
            changeQuery(name);
            for (int i = 0; i < contactsAdapter.getCount(); i++) {
                Cursor c = (Cursor) contactsAdapter.getItem(i);
                if (c.getString(1).equalsIgnoreCase(name)) {
                    int id = c.getInt(0);
                    if (!selectedIds.contains(id)) {
                        final int selectedCount = getSelectedCount();
                        if (selectedCount < 8) {
                            selectedIds.add(id);
                            updateSelectionStatus();
                            retValue = 1;
                        }
                    } else {
                        retValue = 2;
                    }
                    break;
                }
            }
            return retValue;
        }

        @Override
        public void onNameRemoved(String name) {
            changeQuery("");
            updateNoRecentText(contactsAdapter.getCount() > 0);
            hideKeyboard(searchField);
            filterEnabled = true;
        }

        @Override
        public void onNameAdded(String s) {
            // Same as onNameRemoved but keeps the keyboard up.
            changeQuery("");
            updateNoRecentText(contactsAdapter.getCount() > 0);
            filterEnabled = true;
        }

        // Like onNameRemoving, it deselects the first matching selected row, but it then reloads
        // the full list itself and leaves filterEnabled unchanged.
        @Override
        public void onNameDeleted(String name) {
            boolean haveContact = false;
            changeQuery(name);
            for (int i = 0; i < contactsAdapter.getCount(); i++) {
                Cursor c = (Cursor) contactsAdapter.getItem(i);
                if (c.getString(1).equalsIgnoreCase(name)) {
                    int id = c.getInt(0);
                    if (selectedIds.contains(id)) {
                        selectedIds.remove(id);
                        updateSelectionStatus();
                        break;
                    }
                }
            }
            changeQuery("");
            updateNoRecentText(contactsAdapter.getCount() > 0 ? true : haveContact);
        }
    };

    /**
     * Caches a row's views in the view tag. userId stores the theme name that was current when the
     * row was built, and getView compares it to decide whether a recycled row can be reused.
     */
    static final class ContactViewHolder {
        private ContactViewHolder() {
        }

        public String getUserId() {
            return userId;
        }

        public void setUserId(String userId) {
            this.userId = userId;
        }

        View background;
        View headerLayout;
        TextView headerText;
        ProfileImageView avatar;
        TextView displayName;
        ImageView tickImage;
        View divider;
        String userId;
    }

    /**
     * Binds contact rows with ticks taken from selectedIds. It indexes names A to Z plus '#' for
     * fast scroll, pinned headers and per-row section headers. All section lookups return -1 or a
     * placeholder while the cursor is missing, closed or invalidated.
     */
    class ContactsAdapter extends CursorAdapter implements AbsListView.OnScrollListener, SectionIndexer, PinnedHeaderListView.PinnedHeaderAdapter {
        private Context context;
        private AlphabetIndexer indexer;
        /**
         * Set true on each cursor change and on onChanged, and false on onInvalidated, through the
         * data observer registered in changeCursor.
         */
        private boolean sectionsValid;
        private boolean showSectionHeaders = true;
        /**
         * Position of the first row whose name starts with a character above 'Z' once uppercased.
         * It is found lazily while rows are configured and reset to -1 on each cursor change.
         */
        private int firstUnmatchedPosition = -1;
        public ContactsAdapter(Context context, Cursor cursor) {
            // The true flag is CursorAdapter's auto-requery option for content changes on the
            // cursor.
            super(context,cursor,true);
        }

        /**
         * Moves the cursor to the row first and fails loudly if it cannot. A recycled view is
         * reused only when its tag records the current theme; otherwise a new row is inflated.
         * Then the row is bound and its header and divider are set.
         */
        public View getView(int position, View convertView, ViewGroup parent) {
            if (!getCursor().moveToPosition(position))
                throw new IllegalStateException("couldn't move cursor to position " + position);
            View view = convertView;
            if (view != null) {
                if (view.getTag() != null) {
                    ContactViewHolder holder = (ContactViewHolder) view.getTag();
                    if (!Preferences.getCurrentTheme().equals(holder.getUserId())) {
                        view = newView(context, getCursor(), parent);
                    }
                } else {
                    view = newView(context, getCursor(), parent);
                }
            } else {
                view = newView(context, getCursor(), parent);
            }
            bindView(view, context, getCursor());
            configureHeader(view, position, showSectionHeaders);
            return view;
        }

        @Override
        public View newView(Context context, Cursor cursor, ViewGroup parent) {
            View itemView = getLayoutInflater().inflate(R.layout.addtogroup_contact_item, parent, false);
            bindItemViews(itemView);
            return itemView;
        }

        @Override
        public void bindView(View view, Context context, Cursor cursor) {
            ContactViewHolder holder = (ContactViewHolder) view.getTag();
            // Column 1 fills the name, the tick shows whether column 0's id is in selectedIds, and
            // the avatar loads by id and column 2.
            holder.displayName.setText(cursor.getString(1));
            // The tick is looked up and themed on every bind, so even a reused row follows the
            // current theme.
            holder.tickImage = (ImageView) view.findViewById(R.id.tick_image);
            themeManager.applyThemeToView(Preferences.getCurrentTheme(), "theme_addtogroup_tickicon", holder.tickImage);
            final int contactId = cursor.getInt(0);
            holder.tickImage.setVisibility(selectedIds.contains(contactId) ? View.VISIBLE : View.INVISIBLE);
            getAllaRa().getAvatarCache().loadAvatar(contactId, cursor.getString(2), holder.avatar);
        }

        /**
         * Shows a section header on the first row of each section and hides the divider on the
         * last row of each section. For the names Al, Amy, Bo: row 0 gets header "A" and a visible
         * divider, since B starts at 2 and 2 - 1 ≠ 0. Row 1 has no header and its divider is
         * hidden. Row 2 gets header "B", and its divider is hidden because C would start at 3.
         */
        private void configureHeader(View view, int position, boolean showSectionHeaders) {
            String title = "";
            ContactViewHolder holder = (ContactViewHolder) view.getTag();
            boolean sectionHeaderVisible = false;
            if (!showSectionHeaders) {
                holder.headerLayout.setVisibility(View.GONE);
                sectionHeaderVisible = true;
                holder.divider.setVisibility(position == 0 ? View.GONE : View.VISIBLE);
            } else {
                int section = getSectionForPosition(position);
                int sectionStart = getPositionForSection(section);
                if (sectionStart == position) {
                    title = (String)indexer.getSections()[section];
                    holder.headerText.setText(title);
                    holder.headerLayout.setVisibility(View.VISIBLE);
                    sectionHeaderVisible = true;
                    holder.divider.setVisibility(View.GONE);
                } else {
                    String current = getCursor().getString(1);
                    // names sorting after "Z" start the "#" section
                    if (firstUnmatchedPosition == -1 && current.length() > 0
                            && Character.toUpperCase(current.charAt(0)) > 'Z')
                        firstUnmatchedPosition = position;
                    // The first name sorting past 'Z' gets a "#" header even when the indexer does
                    // not place a section start there.
                    if (firstUnmatchedPosition != -1 && position == firstUnmatchedPosition) {
                        holder.headerText.setText("#");
                        holder.headerLayout.setVisibility(View.VISIBLE);
                        sectionHeaderVisible = true;
                        holder.divider.setVisibility(View.GONE);
                    }
                    if (!sectionHeaderVisible) {
                        holder.headerLayout.setVisibility(View.GONE);
                        sectionHeaderVisible = true;
                        holder.divider.setVisibility(View.VISIBLE);
                    }
                }

                if (getPositionForSection(section + 1) - 1 == position) {
                    holder.divider.setVisibility(View.GONE);
                } else {
                    sectionHeaderVisible = false;
                    holder.divider.setVisibility(View.VISIBLE);
                }
            }
        }

        @Override
        public void changeCursor(Cursor cursor) {
            super.changeCursor(cursor);
            firstUnmatchedPosition = -1;
            sectionsValid = true;
            if (cursor != null) {
                cursor.registerDataSetObserver(dataObserver);
                buildIndexer(cursor);
            }
        }

        private void buildIndexer(Cursor cursor) {
            if (cursor == null) {
                indexer = null;
            } else {
                // Indexes column 1, the display name, against the letters A to Z followed by '#'.
                indexer = new AlphabetIndexer(cursor, 1, "ABCDEFGHIJKLMNOPQRSTUVWXYZ#");
            }
        }

        /**
         * Looks up each row view once, stores them in the tag, applies the current theme, and
         * records that theme's name for the reuse check in getView.
         */
        private void bindItemViews(View view) {
            ContactViewHolder holder = new ContactViewHolder();
            holder.background = view.findViewById(R.id.theme_listbackground);
            holder.headerLayout = view.findViewById(R.id.theme_contactlistheader);
            holder.headerText = (TextView) view.findViewById(R.id.header_text);
            holder.avatar = (ProfileImageView) view.findViewById(R.id.avatar_image);
            holder.displayName = (TextView) view.findViewById(R.id.displayname);
            holder.tickImage = (ImageView) view.findViewById(R.id.tick_image);
            holder.divider = view.findViewById(R.id.list_divider);
            view.setTag(holder);
            themeManager.applyThemeToView(Preferences.getCurrentTheme(), "theme_list_background", holder.background);
            themeManager.applyThemeToView(Preferences.getCurrentTheme(), "theme_contactlist_header", holder.headerLayout);
            themeManager.applyThemeToView(Preferences.getCurrentTheme(), "text_list_header", holder.headerText);
            themeManager.applyThemeToView(Preferences.getCurrentTheme(), "text_list_content2", holder.displayName);
            holder.setUserId(Preferences.getCurrentTheme());
        }

        @Override
        public int getPositionForSection(int section) {
            Cursor cursor = getCursor();
            // Returns -1 while the sections are invalid or the cursor is missing or closed.
            return (!sectionsValid || cursor == null || cursor.isClosed()) ? -1 : indexer
                    .getPositionForSection(section);
        }

        @Override
        public int getSectionForPosition(int position) {
            Cursor cursor = getCursor();
            // Also returns -1 for a position at or past the row count. This keeps the indexer from
            // looking past the cursor.
            return (!sectionsValid || cursor == null || cursor.isClosed() || position >= cursor.getCount())
            ? -1
                    : indexer.getSectionForPosition(position);
        }

        @Override
        public Object[] getSections() {
            Cursor cursor = getCursor();
            // When sections cannot be read, a single blank section is returned so that fast scroll
            // still has one label.
            return (!sectionsValid || cursor == null || cursor.isClosed()) ? new String[] {
                " " }
            : indexer.getSections();
        }

        @Override
        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            // Lets the pinned header follow the first visible row on each scroll.
            if (view instanceof PinnedHeaderListView) {
                ((PinnedHeaderListView) view).updateHeader(firstVisibleItem);
            }
        }

        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {
        }

        /**
         * Builds the header's view holder only once, keeping the original text colors and
         * background. At alpha 255 these are restored. Below 255, the background ends up as
         * headerColor at that alpha, and the text keeps its default RGB with the same alpha; for
         * example, alpha 128 makes the text half transparent. A position with no section leaves
         * the header unchanged.
         */
        @Override
        public void configureHeader(View header, int position, int alpha) {
            String title;
            HeaderViewHolder holder = (HeaderViewHolder)header.getTag();
            if (holder == null) {
                holder = new HeaderViewHolder();
                holder.headerTextView = (TextView) header.findViewById(R.id.header_text);
                holder.headerTextColors = holder.headerTextView.getTextColors();
                holder.headerBackground = header.getBackground();
                header.setTag(holder);
            }

            int section = getSectionForPosition(position);
            if (section != -1) {
                title = (String)indexer.getSections()[section];
                holder.headerTextView.setText(title);

                if (alpha == 255) {
                    header.setBackgroundDrawable(holder.headerBackground);
                    holder.headerTextView.setTextColor(holder.headerTextColors);
                } else {
                    // Set the opacity of the colors
                    int r1 = 255 - alpha;
                    int r = Color.red(headerColor);
                    final int g1 = 255 - alpha;
                    int g = Color.green(headerColor);
                    final int b1 = 255 - alpha;
                    int b = Color.blue(headerColor);
                    header.setBackgroundColor(Color.argb(alpha, r + r1 * (255 - r) / 255, g + g1 * (255 - g) / 255, b + b1 * (255 - b) / 255));
                    header.setBackgroundColor(Color.argb(alpha, r, g, b));
                    int textColor = holder.headerTextColors.getDefaultColor();
                    holder.headerTextView.setTextColor(Color.argb(alpha, Color.red(textColor), Color.green(textColor),
                            Color.blue(textColor)));
                }
            }
        }

        @Override
        public int getHeaderState(int position) {
            // Returns 0 when there is no usable indexer, cursor or rows, or for a negative
            // position. It returns 2 when the position is the last row of its section, and 1
            // otherwise. With sections starting at 0 and 2, position 1 gives 2 and position 0
            // gives 1.
            int state = 0;
            Cursor cursor = getCursor();
            if (sectionsValid && indexer != null && cursor != null && !cursor.isClosed() && cursor.getCount() != 0 && position >= 0) {
                int section = getSectionForPosition(position);
                int nextSectionPosition = getPositionForSection(section + 1);
                if (nextSectionPosition != -1 && position == nextSectionPosition - 1) {
                    state = 2;
                } else {
                    state = 1;
                }
            }
            return state;
        }

        /**
         * Content observer built on a new Handler. Its onChange forwards every change, including
         * its own notifications, to the adapter's onContentChanged.
         */
        class SelfNotifyObserver extends ContentObserver {
            public SelfNotifyObserver(){
                super(new Handler());
            }

            @Override
            public boolean deliverSelfNotifications() {
                      return true;
            }

            @Override
            public void onChange(boolean selfChange) {
                onContentChanged();
            }
        }

        private SelfNotifyObserver selfNotifyObserver = new SelfNotifyObserver();
        /**
         * Tracks whether the cursor's data can be indexed. The section lookups check this flag
         * before touching the indexer.
         */
        class ContactsDataObserver extends DataSetObserver {
            private ContactsDataObserver() {
            }

            @Override
            public void onChanged() {
                sectionsValid = true;
            }

            @Override
            public void onInvalidated() {
                sectionsValid = false;
            }
        }
        private DataSetObserver dataObserver = new ContactsDataObserver();
    }

    static final class HeaderViewHolder {
        public TextView headerTextView;
        public ColorStateList headerTextColors;
        public Drawable headerBackground;
    }

    /**
     * The connection is checked before the selection. With no connection, the error dialog is
     * shown even when picks exist.
     */
    private void addSelectedMembers() {
        if (!session.getConnectionManager().isConnected()){
            showDialog(DIALOG_ERROR);
        } else {
            if (selectedIds.size() > 0) {
                (new AddMembersTask()).execute();
            } else {
                showDialog(DIALOG_NO_SELECTION);
            }
        }

    }

    @Override
    protected void updateNoRecentText(boolean show) {
        final int noRecentVisibility = (!show) ? View.VISIBLE
                : View.INVISIBLE;
        noRecentText = (TextView) findViewById(R.id.textNoRecentConversation);
        noRecentText.setVisibility(noRecentVisibility);
        Cursor cursor = session.getContactQuery().queryContacts(ContactQuery.SortOrder.DISPLAYNAME_ASC);
        if (cursor == null || cursor.getCount() == 0) {
            noRecentText.setText(R.string.Notification_No_Friend_Invite_Now);
        }
        if (cursor != null)
            cursor.close();
        themeManager.applyThemeToView(Preferences.getCurrentTheme(), "text_hint_label", noRecentText);
    }

    /**
     * The tell-friend panel is visible only when the full contact query returns a non-null, empty
     * cursor; a null cursor hides it. The button opens InviteFriendsActivity with
     * EXTRA_INTENT_MOVE_TO_TYPE set to "1" and closes this screen.
     */
    protected void updateTellFriend(boolean show) {
        Cursor cursor = session.getContactQuery().queryContacts(ContactQuery.SortOrder.DISPLAYNAME_ASC);
        final int noRecentVisibility = (cursor != null && cursor.getCount() == 0) ? View.VISIBLE : View.GONE;
        if (cursor != null)
            cursor.close();
        tellFriendLayout = (RelativeLayout) findViewById(R.id.tell_friend);
        tellFriendLayout.setVisibility(noRecentVisibility);
        tellFriendText = (TextView) findViewById(R.id.tell_friend_text);
        tellFriendButton = (Button) findViewById(R.id.tell_friend_button);
        tellFriendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(AddToGroupActivity.this, InviteFriendsActivity.class);
                intent.putExtra("EXTRA_INTENT_MOVE_TO_TYPE", "1");
                AddToGroupActivity.this.startActivity(intent);
                AddToGroupActivity.this.finish();
            }
        });
        themeManager.applyThemeToView(Preferences.getCurrentTheme(), "text_hint_label", tellFriendText);
    }

}
