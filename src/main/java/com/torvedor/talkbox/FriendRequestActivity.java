/*
 * Lists pending friend requests from the account's request query in a cursor-backed list; each row
 * shows the requester's name, avatar and a summary of mutual friends. Mutual friend ids come from
 * a per-user cache that onCreate reads from an account-specific file. Fetches on a single
 * background thread fill the cache, and onStop writes it back when it has changed. onResume
 * registers contact listeners and onStop removes them; each change posts a cursor reload to the
 * main thread. Tapping a row opens ContactDetailActivity with that row's columns and any cached
 * mutual friend ids.
 */
package com.torvedor.talkbox;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.torvedor.talkbox.view.ProfileImageView;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import unnamed.ApiClient;
import unnamed.Contact;
import unnamed.ContactEventListener;
import unnamed.ContactsUpdateListener;
import unnamed.FileUtils;
import unnamed.FriendIdsResult;
import unnamed.Preferences;
import unnamed.Session;

/**
 * This activity show a list of the pending friend request
 */
public class FriendRequestActivity extends TalkBoxActivity {

    // How long cached mutual friend ids stay fresh before they are reloaded
    private static final long ONE_DAY_MILLIS = 86400000;

    /** Cached mutual friends of one user */
    static class MutualFriendsEntry implements Serializable {

        /**
         * Fixed because whole entries are written to and read back from the cache file as objects.
         */
        private static final long serialVersionUID = 1L;

        /**
         * Milliseconds since the epoch when the ids were fetched; bindView compares this with the
         * current time to decide on a refetch.
         */
        public long timestamp;
        /**
         * Raw list of mutual friend ids as the API returned them; readers cast each element to
         * Integer.
         */
        public ArrayList mutualFriendIds;

        MutualFriendsEntry(long timestampIn, ArrayList mutualFriendIdsIn) {
            timestamp = timestampIn;
            mutualFriendIds = mutualFriendIdsIn;
        }
    }

    /**
     * Column indexes of the request cursor; bindView and the click handler use the same literal
     * numbers, so the two must match the query's column order.
     */
    interface CursorColumns {
        int ID = 0, ACTUAL_NAME = 1, AVATAR_URL = 2, USERNAME = 3, REQUEST_TYPE = 4;
    }

    /**
     * Tag object for a request row; userId holds the theme name the row was built with, and
     * getView compares it with the current theme.
     */
    final static class FriendRequestViewHolder {
        View background;
        TextView nameText;
        TextView mutualText;
        ProfileImageView avatar;
        ImageView arrow;
        String userId;

        private FriendRequestViewHolder() {
        }

        public void setUserId(String userId) {
            this.userId = userId;
        }

        public String getUserId() {
            return userId;
        }
    }

    class FriendRequestCursorAdapter extends CursorAdapter {
        private Context context;

        public FriendRequestCursorAdapter(Context context, Cursor c) {
            super(context, c);
            this.context = context;
        }

        @Override
        public View newView(Context context, Cursor cursor, ViewGroup parent) {
            View view = getLayoutInflater().inflate(R.layout.friend_request_item, parent, false);
            initViewHolder(view);
            return view;
        }

        @Override
        public void bindView(View view, Context context, Cursor cursor) {
            final FriendRequestActivity.FriendRequestViewHolder viewHolder = (FriendRequestViewHolder) view
                    .getTag();
            // Column 1 is the requester's actual name.
            viewHolder.nameText.setText(cursor.getString(1));

            int userId = cursor.getInt(0);

            // Hidden first so a recycled row never keeps the previous requester's text; it is
            // shown again only when the names resolve.
            viewHolder.mutualText.setVisibility(View.GONE);

            MutualFriendsEntry entry = null;
            // Background fetches write this map, so reads take the same lock.
            synchronized (mutualFriendsCache) {
                entry = (MutualFriendsEntry) mutualFriendsCache
                        .get(userId);
            }

            if (entry != null) {
                ArrayList mutualFriendIds = entry.mutualFriendIds;

                int mutualFriendCount = mutualFriendIds.size();
                // Example: ids [12] show FriendRequest_06_f with one name; [12, 15] show
                // FriendRequest_05_f with two names; five ids show FriendRequest_04_f with the
                // first two names and "3". A contact that can't be resolved leaves the text
                // hidden.
                if (mutualFriendCount == 1) {
                    Contact user = dataManager.getContactManager()
                            .getContact((Integer) mutualFriendIds.get(0));
                    if (user != null) {
                        String userName = user.getName();
                        viewHolder.mutualText.setText(getString(
                                R.string.FriendRequest_06_f, userName));
                        viewHolder.mutualText.setVisibility(View.VISIBLE);
                    }

                } else if (mutualFriendCount >= 2) {
                    Contact firstUser = dataManager.getContactManager()
                            .getContact((Integer) mutualFriendIds.get(0));
                    if (firstUser != null) {
                        String firstFriendName = firstUser.getName();
                        Contact secondUser = dataManager
                                .getContactManager()
                                .getContact((Integer) mutualFriendIds.get(1));
                        if (secondUser != null) {
                            String secondFriendName = secondUser.getName();
                            if (mutualFriendIds.size() == 2) {
                                viewHolder.mutualText.setText(getString(
                                        R.string.FriendRequest_05_f,
                                        firstFriendName, secondFriendName));
                            } else {
                                viewHolder.mutualText
                                        .setText(getString(
                                                R.string.FriendRequest_04_f,
                                                firstFriendName, secondFriendName,
                                                String.valueOf(mutualFriendCount - 2)));
                            }
                            viewHolder.mutualText.setVisibility(View.VISIBLE);
                        }
                    }
                }

                long currentTimestamp = new Date().getTime();
                // A stale entry (older than ONE_DAY_MILLIS) is still shown and is refetched in the
                // background at the same time.
                if ((currentTimestamp - entry.timestamp) > ONE_DAY_MILLIS) {
                    loadMutualFriends(userId);
                }
            } else {
                // No entry yet: fetch one; when it arrives, notifyDataSetChanged rebinds the row
                // with a fresh timestamp, so no further fetch follows.
                loadMutualFriends(userId);
            }

            // Column 2 is the avatar URL, loaded through the shared cache by user id.
            getAllaRa().getAvatarCache().loadAvatar(
                    userId, cursor.getString(2),
                    viewHolder.avatar);
        }

        private void initViewHolder(View view) {
            FriendRequestViewHolder viewHolder = new FriendRequestViewHolder();
            viewHolder.background = view.findViewById(R.id.theme_listbackground);
            viewHolder.nameText = (TextView) view.findViewById(R.id.friend_name);
            viewHolder.avatar = (ProfileImageView) view.findViewById(R.id.friend_avatar);
            viewHolder.mutualText = (TextView) view.findViewById(R.id.mutual_friends_text);
            viewHolder.arrow = (ImageView) view.findViewById(R.id.view_profile_image);

            view.setTag(viewHolder);

            themeManager.applyThemeToView(Preferences.getCurrentTheme(),
                    "theme_list_background", viewHolder.background);
            themeManager.applyThemeToView(Preferences.getCurrentTheme(),
                    "text_list_content2", viewHolder.nameText);
            themeManager.applyThemeToView(Preferences.getCurrentTheme(),
                    "text_list_sub_content", viewHolder.mutualText);
            themeManager.applyThemeToView(Preferences.getCurrentTheme(),
                    "theme_settingbutton_arrow", viewHolder.arrow);

            // Stamps the theme now in use, so getView can tell when this row is out of date.
            viewHolder.setUserId(Preferences.getCurrentTheme());
        }

        /**
         * Overrides CursorAdapter's getView to add the theme check; the cursor is not closed here
         * because the adapter owns it.
         */
        @SuppressWarnings("resource")
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = null;
            final Cursor cursor = getCursor();
            // Positions the shared cursor before binding; a position past the data is an error,
            // not an empty row.
            if (!cursor.moveToPosition(position)) {
                throw new IllegalStateException("couldn't move cursor to position " + position);
            }

            // Reuses a recycled row only when its theme stamp matches the current theme; otherwise
            // it inflates a new themed row.
            if ((convertView != null) && (convertView.getTag() != null)) {
                FriendRequestViewHolder viewHolder = (FriendRequestViewHolder) convertView
                        .getTag();
                if (!Preferences.getCurrentTheme().equals(
                        viewHolder.getUserId())) {
                    view = newView(context, cursor, parent);
                } else {
                    view = convertView;
                }
            } else {
                view = newView(context, cursor, parent);
            }

            bindView(view, context, cursor);

            return view;
        }

        @Override
        public void changeCursor(Cursor cursor) {
            // CursorAdapter.changeCursor closes the previous cursor after swapping.
            super.changeCursor(cursor);

            // Requires a non-null cursor; reloadRequests only passes one.
            int itemCount = cursor.getCount();

            // Example: 3 requests pass true, which hides the empty hint; 0 requests pass false,
            // which shows it.
            setEmptyHintVisible(itemCount > 0);
        }
    }

    private Session dataManager;
    /**
     * Set when a fetch adds an entry and cleared after a save; guarded by the mutualFriendsCache
     * lock.
     */
    private boolean cacheDirty;
    private ListView listView;
    /**
     * Maps an autoboxed user id to its MutualFriendsEntry; onCreate replaces it with the map read
     * from the cache file when that exists.
     */
    private HashMap mutualFriendsCache = new HashMap();
    /**
     * One thread, so mutual friend fetches run one at a time in submission order.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    /**
     * Maps a user id to its in-flight fetch, so a user is never queued twice at the same time.
     */
    private HashMap pendingLoads = new HashMap();
    private FriendRequestCursorAdapter adapter;
    /**
     * Created while the activity is constructed on the main thread; work posted here touches the
     * views and the adapter.
     */
    private Handler handler = new Handler();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Setup runs only when the inherited receiverRegistered flag is set; otherwise the adapter
        // stays null, which onResume checks.
        if (receiverRegistered) {
            setContentView(R.layout.friend_request);
            dataManager = getAllaRa().getCurrentAccount();

            // Without a current account there is nothing to list, so the activity closes.
            if (dataManager == null) {
                finish();
            } else {
                listView = (ListView) findViewById(R.id.friend_request_list);
                listView.setCacheColorHint(0);
                listView.setSelector(new ColorDrawable(0));

                // Starts with no cursor; reloadRequests supplies one.
                adapter = new FriendRequestCursorAdapter(this, null);
                listView.setAdapter(adapter);
                listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                    @Override
                    public void onItemClick(AdapterView parent, View view, int position, long id) {
                        // CursorAdapter.getItem returns the shared cursor already moved to this
                        // position.
                        Cursor cursor = (Cursor) adapter.getItem(position);

                        int userId = cursor.getInt(0);
                        int type = cursor.getInt(4);
                        String avatarUrl = cursor.getString(2);
                        String actualName = cursor.getString(1);
                        String username = cursor.getString(3);
                        // The action string is carried along, but setClass below makes the intent
                        // explicit, so ContactDetailActivity handles it.
                        Intent i = new Intent("android.intent.action.VIEW");
                        i.putExtra("TBID",
                                userId);
                        i.putExtra("FROM",
                                "FriendRequest");
                        i.putExtra(
                                "FRIEND_REQUEST_TYPE",
                                type);
                        i.putExtra(
                                "AVATAR_URL",
                                avatarUrl);
                        i.putExtra(
                                "ACTUAL_NAME",
                                actualName);
                        i.putExtra(
                                "USERNAME",
                                username);

                        MutualFriendsEntry entry = null;
                        synchronized (mutualFriendsCache) {
                            entry = (MutualFriendsEntry) mutualFriendsCache
                                    .get(userId);
                        }

                        // Mutual friend ids are passed only when they are already cached; the
                        // detail screen gets no extra otherwise.
                        if (entry != null) {
                            i.putIntegerArrayListExtra(
                                    "MUTUAL_FRIENDS",
                                    entry.mutualFriendIds);
                        }

                        i.setClass(FriendRequestActivity.this,
                                ContactDetailActivity.class);
                        startActivity(i);
                    }
                });

                // applyTheme calls reloadRequests, so the first cursor is loaded here.
                applyTheme();

                // Same path saveMutualFriendsCache writes to, e.g. account 42 gives files dir +
                // "/AccountData42/mutual_friends.cache".
                Object cacheObject = FileUtils
                        .readObject(new File(getFilesDir()
                                .getAbsolutePath()
                                + "/AccountData"
                                + dataManager.getAccountId()
                                + File.separator + "mutual_friends.cache"));
                // The read result is null when no cache file exists, and then the empty map is
                // kept.
                if (cacheObject != null) {
                    mutualFriendsCache = (HashMap) cacheObject;
                }
            }
        }
    }

    // The listener for the change of friends
    private ContactEventListener friendListener = new ContactEventListener() {

        @Override
        public void onContactAdded(Contact user) {
            // Posting to the main-thread handler runs the query and cursor swap on the thread that
            // owns the views, whatever thread the callback arrives on.
            handler.post(new Runnable() {

                @Override
                public void run() {
                    reloadRequests();
                }
            });
        }

        @Override
        public void onContactRemoved(Contact userId) {
            handler.post(new Runnable() {

                @Override
                public void run() {
                    reloadRequests();
                }
            });
        }

        @Override
        public void onContactChanged(Contact user) {
            handler.post(new Runnable() {

                @Override
                public void run() {
                    reloadRequests();
                }
            });
        }

        @Override
        public void onContactStatusChanged(Contact t) {
            handler.post(new Runnable() {

                @Override
                public void run() {
                    reloadRequests();
                }
            });
        }
    };

    private ContactsUpdateListener updateListener = new ContactsUpdateListener() {

        @Override
        public void onContactsUpdated() {
            handler.post(new Runnable() {

                @Override
                public void run() {
                    reloadRequests();
                }
            });
        }

    };

    @Override
    public void applyTheme() {
        super.applyTheme();

        // Reloading rebinds every row, and getView rebuilds any row stamped with an older theme.
        reloadRequests();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Registered here and removed in onStop, so reloads happen only while the screen is in
        // use.
        if (dataManager != null) {
            dataManager.getContactManager().addContactEventListener(friendListener);
            dataManager.getContactManager().addContactsUpdateListener(updateListener);
        }

        // The adapter is null when onCreate skipped setup or finished early.
        if (adapter != null) {
            reloadRequests();
        }

        NotificationManager mNotificationManager = (NotificationManager) getApplicationContext()
                .getSystemService(Context.NOTIFICATION_SERVICE);

        // Removes the friend request notification, tag "FRIEND_REQUEST" and id 0, while the list
        // is shown.
        mNotificationManager.cancel("FRIEND_REQUEST", 0);
    }

    @Override
    public void onStop() {
        super.onStop();

        if (dataManager != null) {
            dataManager.getContactManager().removeContactEventListener(friendListener);
            dataManager.getContactManager().removeContactsUpdateListener(updateListener);
        }

        // Saved on every stop; the write itself happens only when the cache changed.
        saveMutualFriendsCache();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        if (receiverRegistered) {
            // shutdownNow interrupts a running fetch and drops any queued ones; the executor is
            // used only when setup ran.
            executor.shutdownNow();
        }
    }

    // Writes the mutual friends cache to disk if it has changed
    private void saveMutualFriendsCache() {
        // Holds the same lock the fetches write under, so the map doesn't change while it is
        // written out.
        synchronized (mutualFriendsCache) {
            if (cacheDirty) {
                // Same path that onCreate reads, for example files dir +
                // "/AccountData42/mutual_friends.cache" for account 42.
                File file = new File(
                        getFilesDir().getAbsolutePath()
                                + "/AccountData"
                                + dataManager.getAccountId()
                                + File.separator
                                + "mutual_friends.cache");
                FileUtils.writeObject(mutualFriendsCache, file);
                cacheDirty = false;
            }
        }
    }

    // Used to load mutual friends of one user
    private void loadMutualFriends(final int userId) {
        // No request is made when the inherited connectivity check fails or the account has no
        // token; a later bind retries.
        if (!checkConnectivity(false)) {
            return;
        }

        if (getAllaRa().getCurrentAccount().getToken() == null) {
            return;
        }

        // The check and the put share one lock, so two binds of the same row before the fetch runs
        // queue only one fetch.
        synchronized (pendingLoads) {
            if (pendingLoads.get(userId) != null) {
                return;
            }

            Runnable runnable = new Runnable() {
                public void run() {
                    // Network call on the executor thread, using the current account's token.
                    FriendIdsResult result = ApiClient
                            .getMutualFriends(getAllaRa().getCurrentAccount().getToken(), userId);
                    // Only successful results with a non-null id list are cached; a failure leaves
                    // any older entry in place.
                    if (result.isSuccess()) {
                        if (result.getFriendIds() != null) {
                            synchronized (mutualFriendsCache) {
                                mutualFriendsCache.put(
                                        userId,
                                        new MutualFriendsEntry(new Date()
                                                .getTime(),
                                                result.getFriendIds()));
                                cacheDirty = true;
                            }
                            // The UI update is posted to the main thread so the rows rebind with
                            // the new summary.
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    adapter.notifyDataSetChanged();
                                }
                            });
                        }
                    }

                    // Removed whatever the outcome, so a later bind can start a new fetch for this
                    // user.
                    synchronized (pendingLoads) {
                        pendingLoads.remove(userId);
                    }
                }
            };

            // Marked pending before submitting while the lock is still held.
            pendingLoads.put(userId, runnable);
            executor.submit(runnable);
        }
    }

    // Reloads the friend request cursor into the list adapter
    private Cursor reloadRequests() {
        // Runs a fresh query on each call; a null result leaves the current cursor and list
        // untouched.
        Cursor requests = dataManager.getContactQuery().queryRequests();

        if (requests != null) {
            if (adapter.getCursor() != null) {
                // The activity stops tracking the old cursor before changeCursor closes it and
                // starts tracking the new one.
                stopManagingCursor(adapter.getCursor());
            }

            if (requests != null) {
                startManagingCursor(requests);
            }

            // Goes through the overridden changeCursor, which also updates the empty hint.
            adapter.changeCursor(requests);
        }

        return requests;
    }

    // Hides the hint_no_friend_request view while there are friend requests
    private void setEmptyHintVisible(boolean friendsVisible) {
        // INVISIBLE rather than GONE, so the hint keeps its layout space while hidden.
        final int emptyHintVisibility = friendsVisible ? View.INVISIBLE : View.VISIBLE;
        final View emptyHint = findViewById(R.id.hint_no_friend_request);
        emptyHint.setVisibility(emptyHintVisibility);
    }

}
