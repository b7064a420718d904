/*
 * Lets the user pick one contact or one chat group and hands back a launcher shortcut for it as
 * the activity result. onCreate builds the screen at once when the account layer is initialized
 * and connected; otherwise it shows a splash page and posts initViews to run when that layer is
 * ready. initViews sets up two lists inside a view flipper: a cursor-backed contact list that
 * filters by requerying, and an in-memory group list filtered by GroupFilter against a snapshot of
 * groups. Search text filters the list on the selected tab, and switchTab applies it to the other
 * list. Tapping a row calls setShortcutResult and finishes, and a contacts-update listener, added
 * in onResume and removed in onStop, requeries the contact cursor.
 */
package com.torvedor.talkbox;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CursorAdapter;
import android.widget.EditText;
import android.widget.Filter;
import android.widget.FilterQueryProvider;
import android.widget.Filterable;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.torvedor.talkbox.view.FixedViewFlipper;
import com.torvedor.talkbox.view.ProfileImageView;

import java.util.ArrayList;
import java.util.List;

import unnamed.AppGlobals;
import unnamed.AccountUtils;
import unnamed.BitmapUtils;
import unnamed.ChatGroup;
import unnamed.Contact;
import unnamed.ContactEntry;
import unnamed.ContactQuery;
import unnamed.ContactsUpdateListener;
import unnamed.Preferences;
import unnamed.Session;
import unnamed.TextSizeUtils;

public class ShortcutCreationActivity extends TalkBoxActivity {
    private FixedViewFlipper viewFlipper;
    private Session dataManager;
    private ContactAdapter contactAdapter;
    private ListView singleContactList;
    private GroupAdapter groupAdapter;
    private ListView groupList;
    private Handler handler = new Handler();
    private ImageButton singleContactTab;
    private ImageButton groupTab;
    private EditText searchField;
    private Button clearButton;
    private FrameLayout searchBarBackground;
    private ImageView searchIcon;

    /**
     * Groups the GroupAdapter currently shows. It starts as every group found among the chat
     * entries, and GroupFilter.publishResults replaces the whole list with each filter result.
     */
    private ArrayList visibleGroups;
    /**
     * Guards the copies of allEntries made in GroupFilter.performFiltering, which runs on the
     * Filter's worker thread rather than the UI thread.
     */
    private Object lock = new Object();
    /**
     * Unfiltered snapshot of the groups, taken once in initViews. Every filter pass starts from
     * this list, so a group added to the chat entries later is not offered until initViews runs
     * again.
     */
    private ArrayList allEntries;
    /**
     * True between onResume and onPause. The deferred initViews runnable checks it: if the
     * activity resumed while still on the splash page, onResume skipped listener registration
     * because dataManager was null, so the runnable registers it instead.
     */
    private boolean resumed;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // When this inherited flag is false, no views are built and dataManager stays null, so the
        // null checks in onResume and onStop skip listener handling.
        if (receiverRegistered) {
            showMenu = false;
            if (getAllaRa().isInitialized() && getAllaRa().isServiceConnected()) {
                initViews();
            } else {
                RelativeLayout contentView = (RelativeLayout)LayoutInflater.from(this).inflate(R.layout.splash_page, null);
                TextView version = (TextView)contentView.findViewById(R.id.version);
                version.setText("Version " + AppGlobals.getVersionName());
                setContentView(contentView);
                // The runnable is posted through the main-thread handler, so initViews replaces
                // the splash layout on the UI thread once the account layer reports ready.
                getAllaRa().postWhenReady(handler, new Runnable() {
                    public void run() {
                        initViews();
                        if (resumed)
                            dataManager.getContactManager().addContactsUpdateListener(dataChangeListener);
                    }
                });
            }
        }
    }

    private void initViews() {
        setContentView(R.layout.create_shortcut);

        // A non-null dataManager is what tells onResume and onStop that the views and adapters
        // exist.
        dataManager = getAllaRa().getCurrentAccount();

        viewFlipper = (FixedViewFlipper)findViewById(R.id.viewflipper);

        singleContactTab = (ImageButton)findViewById(R.id.single_contact_tab);
        singleContactTab.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Repeated clicks on the selected tab are ignored. switchTab moves the flipper
                // relatively with showNext or showPrevious, so a second call would flip past the
                // intended list.
                if (!singleContactTab.isSelected()) {
                    singleContactTab.setSelected(true);
                    groupTab.setSelected(false);
                    switchTab();
                }
            }
        });
        groupTab = (ImageButton)findViewById(R.id.group_tab);
        groupTab.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (!groupTab.isSelected()) {
                    groupTab.setSelected(true);
                    singleContactTab.setSelected(false);
                    switchTab();
                }
            }
        });

        clearButton = (Button)findViewById(R.id.clear_button);
        // Hidden at first because the search field starts empty. The text watcher below shows the
        // button once text is entered.
        clearButton.setVisibility(View.INVISIBLE);
        clearButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Setting empty text fires onTextChanged, which hides this button again and
                // refilters the selected list with an empty constraint, bringing back the full
                // list.
                searchField.setText("");
            }
        });
        searchField = (EditText)findViewById(R.id.search_field);
        searchField.addTextChangedListener(new TextWatcher() {
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (TextUtils.isEmpty(s)) {
                    clearButton.setVisibility(View.INVISIBLE);
                } else {
                    clearButton.setVisibility(View.VISIBLE);
                }
                // Only the list on the selected tab is filtered. The other list picks up the
                // search text when switchTab runs on a tab switch.
                if (singleContactTab.isSelected()) {
                    contactAdapter.getFilter().filter(s);
                } else {
                    groupAdapter.getFilter().filter(s);
                }
            }
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }
            public void afterTextChanged(Editable s) {
            }
        });

        searchBarBackground = (FrameLayout)findViewById(R.id.search_bar_background);
        searchIcon = (ImageView)findViewById(R.id.search_bar_icon);

        // A null filter gives the full contact list sorted by display name, ascending. The cursor
        // can be null, so it is only handed to activity management when present.
        Cursor initialCursor = queryContacts(null);
        if (initialCursor != null)
            startManagingCursor(initialCursor);
        contactAdapter = new ContactAdapter(this, initialCursor);
        contactAdapter.setFilterQueryProvider(new FilterQueryProvider() {
            // CursorAdapter's filter calls this provider off the UI thread, then passes the
            // returned cursor to changeCursor on the UI thread.
            public Cursor runQuery(CharSequence constraint) {
                Cursor c = queryContacts(constraint.toString());
                // stop managing the previous cursor before the adapter swaps it
                if (contactAdapter.getCursor() != null)
                    stopManagingCursor(contactAdapter.getCursor());
                if (c != null)
                    startManagingCursor(c);
                return c;
            }
        });
        singleContactList = (ListView)findViewById(R.id.single_contact_list);
        // Both the cache colour hint and the selector are set to the fully transparent colour 0,
        // so no default list colour is drawn over the themed row backgrounds.
        singleContactList.setCacheColorHint(0);
        singleContactList.setSelector(new ColorDrawable(0));
        singleContactList.setAdapter(contactAdapter);
        singleContactList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Cursor c = (Cursor)contactAdapter.getItem(position);
                // Column 0 holds the contact id and column 1 the display name, the same columns
                // bindView reads.
                int contactId = c.getInt(0);
                String name = c.getString(1);
                // Service accounts show without their leading "@" in bindView; stripping it here
                // too makes the shortcut label match the row, for example "@news" becomes "news".
                if (AccountUtils.isServiceAccount(contactId) && name.startsWith("@")) {
                    name = name.substring(1);
                }
                // The result must be set before finish so the caller receives it.
                setShortcutResult(name, contactId, false);
                finish();
            }
        });

        visibleGroups = new ArrayList();
        // The entries are copied before iteration, and only entries marked as groups whose id
        // resolves to a ChatGroup are kept; ids with no group are skipped.
        ArrayList<ContactEntry> entries = new ArrayList<ContactEntry>(dataManager.getChatManager().getEntries());
        for (ContactEntry entry: entries) {
            if (entry.isGroup()) {
                ChatGroup group = dataManager.getGroupManager().getGroup(entry.getId());
                if (group != null)
                    visibleGroups.add(group);
            }
        }
        // A separate copy, so when a filter result replaces visibleGroups the master list stays
        // whole.
        allEntries = new ArrayList(visibleGroups);

        groupAdapter = new GroupAdapter();
        groupList = (ListView)findViewById(R.id.group_list);
        groupList.setCacheColorHint(0);
        groupList.setSelector(new ColorDrawable(0));
        groupList.setAdapter(groupAdapter);
        groupList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                ChatGroup group = (ChatGroup)groupAdapter.getItem(position);
                String name;
                // This fixed sentinel name marks a group with no name of its own, so the group's
                // default name is used. bindGroupView and GroupFilter apply the same rule, so the
                // label, the row text and the search all agree.
                if (group.getName() != null && !group.getName().equals("_?Talkbox?_Group_Default_Name__")) {
                    name = group.getName();
                } else {
                    name = group.getDefaultName();
                }
                setShortcutResult(name, group.getId(), true);
                finish();
            }
        });

        // The selection is set directly, not through switchTab, so the flipper stays on its
        // initial child while search text goes to the contact adapter first.
        singleContactTab.setSelected(true);
        // applyTheme calls notifyDataSetChanged on both adapters, so it can only run after both
        // have been created above.
        applyTheme();
    }

    @Override
    public void onResume() {
        super.onResume();
        resumed = true;
        // Null while the splash page is waiting; in that case the deferred runnable in onCreate
        // does the registration.
        if (dataManager != null)
            dataManager.getContactManager().addContactsUpdateListener(dataChangeListener);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Only the flag is cleared here. The listener stays registered until onStop, so a paused
        // but still visible screen keeps refreshing its contacts.
        resumed = false;
    }

    @Override
    public void onStop() {
        super.onStop();
        // Pairs with the registration in onResume; a later onResume adds the listener again.
        if (dataManager != null)
            dataManager.getContactManager().removeContactsUpdateListener(dataChangeListener);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void applyTheme() {
        super.applyTheme();
        themeManager.applyThemeToView(Preferences.getCurrentTheme(), "theme_search_bar", searchBarBackground);
        themeManager.applyThemeToView(Preferences.getCurrentTheme(), "theme_search_icon", searchIcon);
        themeManager.applyThemeToView(Preferences.getCurrentTheme(), "theme_search_clear_button", clearButton);
        themeManager.applyThemeToView(Preferences.getCurrentTheme(), "edittext_search_contacts", searchField);
        // Rows store the theme they were built with. After this notify, getView finds a mismatch
        // on recycled rows and inflates fresh ones, so the new theme reaches every row.
        contactAdapter.notifyDataSetChanged();
        groupAdapter.notifyDataSetChanged();
        if (headerText != null)
            this.onConnectionStateChanged(3, null);
    }

    /**
     * Builds the launch intent and shortcut extras for the chosen id and sets them as the OK
     * result. finish is left to the caller.
     */
    private void setShortcutResult(String name, int talkBoxId, boolean isGroup) {
        Intent shortcutIntent = new Intent(Intent.ACTION_MAIN);

        shortcutIntent.setClass(ShortcutCreationActivity.this, HomeActivity.class);
        // NEW_TASK is needed because a launcher shortcut starts from outside any task of the app;
        // CLEAR_TOP brings HomeActivity forward over any activities above it.
        shortcutIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
            Intent.FLAG_ACTIVITY_CLEAR_TOP);

        // These extras tell the launched HomeActivity which chat to open: the ChatActivity class
        // name, the id, and whether it is a group.
        shortcutIntent.putExtra("NOTIFICATION_CLASS", ChatActivity.class.getName());
        shortcutIntent.putExtra("TBID", talkBoxId);
        shortcutIntent.putExtra("ISGROUP", isGroup);

        Intent intent = new Intent();
        intent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, shortcutIntent);
        intent.putExtra(Intent.EXTRA_SHORTCUT_NAME, name);
        // The launcher "duplicate" extra set to false asks it not to add a second shortcut with
        // the same name.
        intent.putExtra("duplicate", false);
        if (isGroup) {
            intent.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, Intent.ShortcutIconResource.fromContext
                    (ShortcutCreationActivity.this, R.drawable.icon_shortcut_group));
        } else {
            // Single contacts get an icon made from the cached avatar. If BitmapUtils returns
            // null, the generic single-contact drawable is used instead; groups always use the
            // fixed group drawable.
            Bitmap icon = BitmapUtils.createShortcutIcon(this, getAllaRa().getAvatarCache().getAvatar(Integer.valueOf(talkBoxId)));
            if (icon != null) {
                intent.putExtra(Intent.EXTRA_SHORTCUT_ICON, icon);
            } else {
                intent.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, Intent.ShortcutIconResource.fromContext(
                      ShortcutCreationActivity.this, R.drawable.icon_shortcut_single));
            }
        }

        setResult(RESULT_OK, intent);
    }

    private Cursor queryContacts(String filter) {
        // Null and empty filters both run the unfiltered query; any other text runs a search. Both
        // results are sorted by display name, ascending.
        return TextUtils.isEmpty(filter) ?
            dataManager.getContactQuery().queryContacts(ContactQuery.SortOrder.DISPLAYNAME_ASC)
            : dataManager.getContactQuery().searchContacts(ContactQuery.SortOrder.DISPLAYNAME_ASC, filter.toString());
    }

    class ContactAdapter extends CursorAdapter {
        private Context context;

        public ContactAdapter(Context context, Cursor c) {
            super(context, c);
            this.context = context;
        }

        /**
         * Reuses the friend-request row layout with its profile-image view hidden, and attaches a
         * ViewHolder tagged with the current theme.
         */
        public View newView(Context context, Cursor cur, ViewGroup parent) {
            LayoutInflater li = getLayoutInflater();
            View view = li.inflate(R.layout.friend_request_item, parent, false);
            View delegate = view.findViewById(R.id.view_profile_image);
            delegate.setVisibility(View.GONE);
            setupViewHolder(view);
            return view;
        }

        public void bindView(View view, Context context, Cursor cur) {
            ViewHolder holder = (ViewHolder)view.getTag();
            int comId = cur.getInt(0);
            String displayName = cur.getString(1);
            // Service accounts use the content1 text style and lose a leading "@"; every other
            // contact uses content2 and keeps its name unchanged.
            if (AccountUtils.isServiceAccount(comId)) {
                if (displayName.startsWith("@")) {
                    holder.nameView.setText(displayName.substring(1));
                } else {
                    holder.nameView.setText(displayName);
                }
                themeManager.applyThemeToView(Preferences.getCurrentTheme(), "text_list_content1", holder.nameView);
            } else {
                holder.nameView.setText(displayName);
                themeManager.applyThemeToView(Preferences.getCurrentTheme(), "text_list_content2", holder.nameView);
            }
            // Column 5 sets the avatar's network badge, and column 2 is the avatar URL the cache
            // loads for this contact id.
            holder.avatar.setNetwork(cur.getInt(5));
            getAllaRa().getAvatarCache().loadAvatar(Integer.valueOf(comId), cur.getString(2), holder.avatar);
        }

        private void setupViewHolder(View view) {
            ViewHolder holder = new ViewHolder();
            holder.nameView = (TextView)view.findViewById(R.id.friend_name);
            holder.avatar = (ProfileImageView)view.findViewById(R.id.friend_avatar);
            view.setTag(holder);
            themeManager.applyThemeToView(Preferences.getCurrentTheme(), "theme_list_background", view);
            holder.setBoundId(Preferences.getCurrentTheme());
        }

        /**
         * Overridden so that a recycled row is reused only if its holder was built under the
         * current theme. Otherwise a new row is inflated, because theme styles are applied only
         * when a row is created.
         */
        public View getView(int position, View convertView, ViewGroup parent) {
            // Throws when the adapter asks for a position the cursor doesn't have, for example if
            // the count and the cursor disagree after a swap.
            if (!getCursor().moveToPosition(position)) {
                throw new IllegalStateException("couldn't move cursor to position " + position);
            }
            View v;
            // A row without a tag has no ViewHolder, so it cannot be rebound and a new row is
            // made.
            if (convertView == null || convertView.getTag() == null) {
                v = newView(context, getCursor(), parent);
            } else {
                v = convertView;
                ViewHolder holder = (ViewHolder)v.getTag();
                if (!Preferences.getCurrentTheme().equals(holder.getBoundId()))
                    v = newView(context, getCursor(), parent);
            }
            bindView(v, context, getCursor());
            return v;
        }

        @Override
        public void changeCursor(Cursor cur) {
            super.changeCursor(cur);
        }
    }

    static final class ViewHolder {
        TextView nameView;
        ProfileImageView avatar;
        /**
         * Name of the theme that was current when the row was created; the getView methods compare
         * it to the current theme.
         */
        String boundId;

        private ViewHolder() {
        }

        public void setBoundId(String boundId) {
            this.boundId = boundId;
        }

        public String getBoundId() {
            return boundId;
        }
    }

    interface ItemKind {
        public static final int KIND_NONE = 0;
        public static final int KIND_SINGLE = 1;
        public static final int KIND_GROUP = 2;
        public static final int KIND_HEADER = 3;
        public static final int KIND_FOOTER = 5;
    }

    /**
     * Lists visibleGroups directly, so the count, the items and the rows follow whatever list the
     * last filter pass published. Item ids are just positions.
     */
    class GroupAdapter extends BaseAdapter implements Filterable {
        private GroupFilter filter;

        public GroupAdapter() {
        }

        /**
         * Fills three avatar slots: group members first, then pending members, then empty slots
         * with id 0 and a null URL. For example, one member and one pending member give slot 0 the
         * member with flag false, slot 1 the pending member with true, and slot 2 empty with true.
         */
        public void bindGroupView(View view, ChatGroup group) {
            ViewHolder holder = (ViewHolder)view.getTag();

            if (group != null) {
                List members = group.getMembers();
                int memberCount = members.size();
                int slot = 0;
                do {
                    // Stops after three slots or when members run out. A null member still takes a
                    // slot and is loaded as an empty avatar.
                    if (slot >= memberCount || slot >= 3)
                        break;
                    Contact contact = (Contact)members.get(slot);
                    if (contact != null)
                        getAllaRa().getAvatarCache().loadGroupMemberAvatar(Integer.valueOf(contact.getId()), contact.getAvatarUrl(),
                                holder.avatar, slot, false);
                    else
                        getAllaRa().getAvatarCache().loadGroupMemberAvatar(Integer.valueOf(0), null,
                                holder.avatar, slot, false);
                    slot++;
                } while (true);
                // Any slots left over take pending members in order. Once those run out, the
                // remaining slots are loaded empty.
                if (slot < 3) {
                    List pending = group.getPendingMembers();
                    int pendingCount = pending.size();
                    int pendingIndex = 0;
                    for (; slot < 3; slot++) {
                        Contact contact = null;
                        if (pendingIndex < pendingCount) {
                            contact = (Contact)pending.get(pendingIndex);
                            pendingIndex++;
                        }
                        if (contact != null)
                            getAllaRa().getAvatarCache().loadGroupMemberAvatar(Integer.valueOf(contact.getId()), contact.getAvatarUrl(), holder.avatar, slot, true);
                        else
                            getAllaRa().getAvatarCache().loadGroupMemberAvatar(Integer.valueOf(0), null, holder.avatar, slot, true);
                    }
                }
                // Named groups use a fixed 20 text size. Default names get a size from
                // TextSizeUtils.fitTextSize, worked out from the text just set.
                if (group.getName() != null && !group.getName().equals("_?Talkbox?_Group_Default_Name__")) {
                    holder.nameView.setText(group.getName());
                    holder.nameView.setTextSize(20.0F);
                } else {
                    holder.nameView.setText(group.getDefaultName());
                    float newSize = TextSizeUtils.fitTextSize(ShortcutCreationActivity.this, 14.0F, 120, 250, holder.nameView.getText(), 10.0F);
                    holder.nameView.setTextSize(newSize);
                }
            }
        }

        public View createGroupView(ViewGroup parent) {
            LayoutInflater inflater = getLayoutInflater();
            View view = inflater.inflate(R.layout.friend_request_item, parent, false);
            View delegate = view.findViewById(R.id.view_profile_image);
            delegate.setVisibility(View.GONE);
            setupGroupHolder(view);
            return view;
        }

        private void setupGroupHolder(View view) {
            ViewHolder holder = new ViewHolder();
            holder.nameView = (TextView)view.findViewById(R.id.friend_name);
            holder.avatar = (ProfileImageView)view.findViewById(R.id.friend_avatar);
            // Sets the avatar view to its group type, so it draws the several member avatars that
            // bindGroupView loads into it.
            holder.avatar.setType(ProfileImageView.ProfileType.GORUP);
            view.setTag(holder);
            // The name style is applied once, when the row is created, and not on each bind;
            // getView rebuilds the row if the theme has changed since then.
            themeManager.applyThemeToView(Preferences.getCurrentTheme(), "text_list_content2", holder.nameView);
            themeManager.applyThemeToView(Preferences.getCurrentTheme(), "theme_list_background", view);
            holder.setBoundId(Preferences.getCurrentTheme());
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            View view;
            if (convertView == null || convertView.getTag() == null) {
                view = createGroupView(parent);
            } else {
                view = convertView;
                ViewHolder holder = (ViewHolder)view.getTag();
                if (!Preferences.getCurrentTheme().equals(holder.getBoundId()))
                    view = createGroupView(parent);
            }
            // Rows come from visibleGroups by position, so this must stay in step with getCount,
            // which reads the same list.
            bindGroupView(view, (ChatGroup)visibleGroups.get(position));
            return view;
        }

        class GroupFilter extends Filter {
            private GroupFilter() {
            }

            /**
             * Runs on the UI thread with the list from performFiltering. An empty result
             * invalidates the data set rather than just notifying a change.
             */
            protected void publishResults(CharSequence constraint, FilterResults results) {
                visibleGroups = (ArrayList)results.values;
                if (results.count > 0)
                    notifyDataSetChanged();
                else
                    notifyDataSetInvalidated();
            }

            /**
             * Works on a copy of allEntries made under the lock. Names and the query are
             * lowercased. A group matches if its whole name starts with the query, or if any
             * space-separated word contains it. For example, with "Weekend Hiking", "wee" matches
             * as a prefix, and "hik" and "end" match inside words.
             */
            protected FilterResults performFiltering(CharSequence constraint) {
                FilterResults results;
                results = new FilterResults();
                if (constraint == null || constraint.length() == 0) {
                    ArrayList allGroups;
                    synchronized (lock) {
                        allGroups = new ArrayList(allEntries);
                    }
                    results.values = allGroups;
                    results.count = allGroups.size();
                } else {
                    String s = constraint.toString().toLowerCase();
                    ArrayList list;
                    synchronized (lock) {
                        list = new ArrayList(allEntries);
                    }
                    int count = list.size();
                    ArrayList matches = new ArrayList();
                    for (int i = 0; i < count; i++) {
                        ChatGroup group = (ChatGroup)list.get(i);
                        String groupName = null;
                        if (group != null) {
                            if (group.getName() != null && !group.getName().equals("_?Talkbox?_Group_Default_Name__"))
                                groupName = group.getName();
                            else
                                groupName = group.getDefaultName();
                            groupName = groupName.toLowerCase();
                        }
                        // Null entries have no name and are skipped.
                        if (groupName == null)
                            continue;
                        // match on the whole name first, then on any single word
                        if (!groupName.startsWith(s)) {
                            // A group is added at most once: the break stops after the first word
                            // that matches, and the continue skips the prefix add.
                            String[] words = groupName.split(" ");
                            for (String word : words)
                                if (word.contains(s)) {
                                    matches.add(group);
                                    break;
                                }

                            continue;
                        }
                        matches.add(group);
                    }

                    results.values = matches;
                    results.count = matches.size();
                }
                return results;
            }
        }

        public Filter getFilter() {
            // Created lazily; the same instance serves every later filter call.
            if (filter == null) {
                filter = new GroupFilter();
            }
            return filter;
        }

        public int getCount() {
            return visibleGroups.size();
        }

        public Object getItem(int position) {
            return visibleGroups.get(position);
        }

        /**
         * Ids are positions, so they change whenever a filter result reorders or shrinks the list.
         */
        public long getItemId(int position) {
            return position;
        }
    }

    // reloads the contact list on the UI thread whenever contacts change
    private ContactsUpdateListener dataChangeListener = new ContactsUpdateListener() {
        public void onContactsUpdated() {
            // The handler was created on the main thread, so posting makes refreshContacts run
            // there whatever thread the update came in on.
            handler.post(new Runnable() {
                public void run() {
                    refreshContacts();
                }
            });
        }
    };

    /**
     * Requeries contacts with the current search text and swaps the cursor.
     * The old cursor is unmanaged first because changeCursor closes it.
     */
    private void refreshContacts() {
        // Calls queryContacts directly with the current search text instead of going through the
        // adapter's filter, so the new cursor keeps the active search.
        Cursor cur = queryContacts(searchField.getText().toString());
        if (contactAdapter.getCursor() != null)
            stopManagingCursor(contactAdapter.getCursor());
        if (cur != null)
            startManagingCursor(cur);
        contactAdapter.changeCursor(cur);
    }

    private void switchTab() {
        // The tab flags are already updated when this runs. The selected list is then refreshed
        // with the current search text, because the text watcher only filtered the list that was
        // selected while typing.
        if (singleContactTab.isSelected()) {
            viewFlipper.showPrevious();
            refreshContacts();
        } else {
            viewFlipper.showNext();
            groupAdapter.getFilter().filter(searchField.getText().toString());
        }
    }

}
