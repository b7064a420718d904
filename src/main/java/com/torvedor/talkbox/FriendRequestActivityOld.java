/*
 * Shows two tabbed lists for the current account, incoming friend requests and friend
 * notifications, each filled from a cursor returned by the session's contact query and drawn by a
 * CursorAdapter. Tapping a row opens a dialog that accepts, rejects or opens the contact's
 * details. Accept and reject run in an AsyncTask that calls the contact manager off the main
 * thread and, on success, reloads the matching list. A contact event listener is added in onResume
 * and removed in onStop, and it posts list reloads when contacts change. The session read in
 * onCreate is shared by both reload methods, which need their adapter created before they run.
 */
package com.torvedor.talkbox;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.torvedor.talkbox.view.FixedViewFlipper;
import com.torvedor.talkbox.view.ProfileImageView;

import unnamed.ApiResult;
import unnamed.Contact;
import unnamed.ContactEventListener;
import unnamed.Preferences;
import unnamed.Session;
import unnamed.TextSizeUtils;

/**
 * Show a list of request friends, and allow the user to
 * accept or ignore them.
 */
public class FriendRequestActivityOld extends TalkBoxActivity {

    /**
     * Intent extra key read in onCreate. TAB_REQUESTS or TAB_NOTIFICATIONS forces that tab to open
     * first. A missing extra reads as -1, and then onCreate picks the tab from the row counts.
     */
    public static final String EXTRA_TAB = "PREFRED_TAB";
    public static final int TAB_REQUESTS  = 1;
    public static final int TAB_NOTIFICATIONS   = 2;

    /**
     * VISIBLE and INVISIBLE hold the same values as View.VISIBLE (0) and View.INVISIBLE (4), so
     * the hint setters can pass them straight to setVisibility.
     */
    private static final int VISIBLE   = 0;

    private static final int ACTION_ACCEPT        = 1;
    private static final int ACTION_REJECT        = 2;
    private static final int ACTION_DETAILS        = 3;

    private static final int INVISIBLE      = 4;


    /**
     * Created together with the activity, so it posts to the main thread's looper. changeListener
     * uses it to move list reloads onto the UI thread.
     */
    private Handler handler = new Handler();
    private Button requestsTab;
    private Button notificationsTab;
    private ListView requestList;
    private ListView notificationList;
    private FriendRequestAdapter requestAdapter;
    private NotificationAdapter notificationAdapter;

    /**
     * These four fields point at the views of the most recently opened friend dialog, so
     * applyTheme can restyle them. They stay null until showFriendDialog has run once.
     */
    private LinearLayout dialogRoot;
    private Button acceptButton;
    private Button rejectButton;
    private Button detailsButton;

    /**
     * Stays null when setup is skipped or there is no current account, which is why onResume and
     * onStop check it before use.
     */
    private Session session;

    private LinearLayout tabBar;
    private FixedViewFlipper viewFlipper;
    private LinearLayout notificationAckLayout;
    private Button confirmButton;

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

        // All setup depends on receiverRegistered. When it is false, the session, adapters and
        // views stay null, and the later lifecycle methods guard against that.
        if (receiverRegistered) {
            setContentView(R.layout.friend_request);
            // With no current account there is nothing to query, so the activity finishes before
            // any view or adapter is created.
            session = getAllaRa().getCurrentAccount();
            if (session == null) {
                finish();
                return;
            }

            Intent intent = getIntent();
            int preferredTab = intent.getIntExtra(EXTRA_TAB, -1);

            // Setup friend request list
            requestList = (ListView)findViewById(R.id.friend_request_list);
            // A cache color hint of 0 and a transparent selector keep the themed row backgrounds
            // showing while the list scrolls and while a row is pressed.
            requestList.setCacheColorHint(0);
            requestList.setSelector(new ColorDrawable(Color.TRANSPARENT));
            // The adapter starts with no cursor. reloadRequests supplies one, so it must run after
            // this line.
            requestAdapter = new FriendRequestAdapter(this, null);
            requestList.setAdapter(requestAdapter);
            requestList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // Row columns: 0 is the friend ID, 1 is the name shown in the row, 2 is the
                    // avatar URL and 3 is passed as the username. This matches the order of
                    // showFriendDialog's parameters (avatarUrl, actualName, username).
                    Cursor cursor = (Cursor) requestAdapter.getItem(position);
                    int tbid = cursor.getInt(0);
                    showFriendDialog(tbid, true, cursor.getString(2), cursor.getString(1), cursor.getString(3));
                }
            });
            // The request count is kept for the default tab choice below. It is 0 when the query
            // returns null.
            Cursor request_cursor = reloadRequests();
            int request_cursor_size = request_cursor != null? request_cursor.getCount() : 0;

            // Setup tab
            tabBar = (LinearLayout)findViewById(R.id.tab_bar);
            requestsTab = (Button)findViewById(R.id.friend_requests_tab);
            requestsTab.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The guard stops a second tap on the selected tab from moving the flipper,
                    // because showSelectedTab steps relative to the current child rather than
                    // jumping to a fixed one.
                    if (!requestsTab.isSelected()) {
                        requestsTab.setSelected(true);
                        notificationsTab.setSelected(false);
                        showSelectedTab();
                    }
                }
            });
            notificationsTab = (Button)findViewById(R.id.notifications_tab);
            // One size is fitted to the notifications label and applied to both tabs, so the two
            // buttons show the same text size.
            float tabFontSize = TextSizeUtils.fitTextSize(this, 12.0f, 65, 120, notificationsTab.getText());
            notificationsTab.setTextSize(tabFontSize);
            requestsTab.setTextSize(tabFontSize);
            notificationsTab.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (!notificationsTab.isSelected()) {
                        notificationsTab.setSelected(true);
                        requestsTab.setSelected(false);
                        showSelectedTab();
                    }
                }
            });

            // Setup notification list
            viewFlipper = (FixedViewFlipper) findViewById(R.id.viewflipper);
            tabBar.setVisibility(View.VISIBLE);
            // The confirm-all bar is looked up before reloadNotifications runs, because that
            // method sets the bar's visibility.
            notificationAckLayout = (LinearLayout) findViewById(R.id.notification_ack_layout);
            confirmButton = (Button) findViewById(R.id.confirm_notifications_button);
            confirmButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Confirms all notifications through NotificationTask. The notifications list
                    // is reloaded only if the call succeeds.
                    confirmAllNotifications();
                }
            });

            notificationList = (ListView)findViewById(R.id.notification_list);
            notificationList.setCacheColorHint(0);
            notificationList.setSelector(new ColorDrawable(Color.TRANSPARENT));
            notificationAdapter = new NotificationAdapter(this, null);
            notificationList.setAdapter(notificationAdapter);
            notificationList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    Cursor cursor = (Cursor) notificationAdapter.getItem(position);
                    int tbid = cursor.getInt(0);
                    showFriendDialog(tbid, false, cursor.getString(2), cursor.getString(1), cursor.getString(1));
                }
            });
            // The returned cursor is used only for its count in the default tab choice.
            Cursor notification_cursor = reloadNotifications();

            // An explicit extra wins. Otherwise the notifications tab opens only when there are no
            // requests but at least one notification. For example, 0 requests and 3 notifications
            // opens notifications, while 2 requests and 3 notifications opens requests. The
            // requests branches only mark the button and leave the flipper on its current child.
            if (preferredTab == TAB_REQUESTS) {
                requestsTab.setSelected(true);
            } else if (preferredTab == TAB_NOTIFICATIONS) {
                notificationsTab.setSelected(true);
                showSelectedTab();
            } else {
                int notification_cursor_size = notification_cursor != null? notification_cursor.getCount() : 0;
                if (request_cursor_size == 0 && notification_cursor_size > 0) {
                    notificationsTab.setSelected(true);
                    showSelectedTab();
                } else {
                    requestsTab.setSelected(true);
                }
            }
        }
	}

    @Override
    public void applyTheme() {
        // The dialog views exist only after showFriendDialog, so each one is themed only when it
        // is not null.
        super.applyTheme();
        if (acceptButton != null) {
            themeManager.applyThemeToView(Preferences.getCurrentTheme(), "button_dialog_positive", acceptButton);
        }
        if (rejectButton != null) {
            themeManager.applyThemeToView(Preferences.getCurrentTheme(), "button_dialog_positive", rejectButton);
        }
        if (detailsButton != null) {
            themeManager.applyThemeToView(Preferences.getCurrentTheme(), "button_dialog_positive", detailsButton);
        }
        if (dialogRoot != null) {
            themeManager.applyThemeToView(Preferences.getCurrentTheme(), "theme_dialog_background", dialogRoot);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Added here and removed in onStop, so contact events trigger reloads only between those
        // two calls.
        if (session != null) {
            session.getContactManager().addContactEventListener(changeListener);
        }

        // Both lists are re-queried on every resume to pick up changes made while the activity was
        // not in front. The null checks cover the case where onCreate skipped setup.
        if (requestAdapter != null) {
            reloadRequests();
        }
        if (notificationAdapter != null) {
            reloadNotifications();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        if (session != null) {
            session.getContactManager().removeContactEventListener(changeListener);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * A received request reloads the requests list; a rejected, removed or accepted request
     * reloads the notifications list. Each reload is posted to handler so that it runs on the
     * main thread.
     */
    private ContactEventListener changeListener = new ContactEventListener() {
        @Override
        public void onContactRequest(Contact info) {
            handler.post(new Runnable() {
                public void run() {
                    reloadRequests();
                    return;
                }
            });
        }
        @Override
        public void onContactRejected(Contact info) {
            handler.post(new Runnable() {
                public void run() {
                    reloadNotifications();
                    return;
                }
            });
        }
        @Override
        public void onContactRequestCancelled(Contact info) {
            handler.post(new Runnable() {
                public void run() {
                    reloadNotifications();
                    return;
                }
            });
        }
        @Override
        public void onContactAccepted(Contact info) {
            handler.post(new Runnable() {
                public void run() {
                    reloadNotifications();
                    return;
                }
            });
        }

    };

    /**
     * With two children, showPrevious and showNext each land on the other child. That is why the
     * tab listeners call this only when the selection actually changes.
     */
    private void showSelectedTab() {
        if (requestsTab.isSelected()) {
            viewFlipper.showPrevious();
        } else {
            viewFlipper.showNext();
        }

    }

    /**
     * Display accept/reject friend dialog
     * @param tbid the TalkBox ID of  request friend
     * @param isFriendRequest the action on category
     */
    private void showFriendDialog(final int tbid, final boolean isFriendRequest, final String avatarUrl, final String actualName, final String username) {
        // A new Dialog is built for every tap, and the fields below are overwritten with its
        // views. The theme with no title bar and the width set to MATCH_PARENT make it a
        // full-width panel.
        final Dialog dialog = new Dialog(this, android.R.style.Theme_Translucent_NoTitleBar);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.friend_requests_dialog);
        dialog.getWindow().setLayout(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);

        dialogRoot = (LinearLayout) dialog.findViewById(R.id.friend_request_dialog_root_layout);
        themeManager.applyThemeToView(Preferences.getCurrentTheme(), "theme_dialog_background", dialogRoot);

        acceptButton = (Button) dialog.findViewById(R.id.btn_accept);
        acceptButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // isFriendRequest chooses the RequestTask path for requests and the
                // NotificationTask path for notifications. The dialog closes straight away, even
                // when the connectivity check stops the task from starting.
                if (isFriendRequest) {
                    acceptRequest(tbid);
                } else {
                    acceptNotification(tbid);
                }
                dialog.dismiss();
            }
        });
        rejectButton = (Button) dialog.findViewById(R.id.btn_reject);
        rejectButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isFriendRequest) {
                    rejectRequest(tbid);
                } else {
                    rejectNotification(tbid);
                }
                dialog.dismiss();
            }
        });
        detailsButton = (Button) dialog.findViewById(R.id.btn_details);
        detailsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The detail screen opens only when checkConnectivity passes. In either case the
                // dialog is dismissed.
                if (checkConnectivity(true)) {
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.putExtra("TBID", tbid);
                    intent.putExtra("FROM", "FriendRequest");
                    intent.putExtra("AVATAR_URL", avatarUrl);
                    intent.putExtra("ACTUAL_NAME", actualName);
                    intent.putExtra("USERNAME", username);
                    // Tells the detail screen where the row came from: 0 for a friend request, 1
                    // for a notification.
                    intent.putExtra("FRIEND_REQUEST_TYPE", isFriendRequest ? 0 : 1);
                    intent.setClass(FriendRequestActivityOld.this, ContactDetailActivity.class);
                    startActivity(intent);
                }
                dialog.dismiss();
            }
        });
        // applyTheme runs after the buttons are assigned, so it themes this dialog's buttons and
        // background before the dialog is shown.
        applyTheme();
        dialog.show();
    }

    /**
     * Cursor adapter for the friend request list
     */
    class FriendRequestAdapter extends CursorAdapter {

        /**
         * Kept because the getView override below has no context argument of its own to pass to
         * newView and bindView.
         */
        private Context context;

        /**
         * Constructor
         * @param ctx Context of the adapter
         * @param c cursor
         */
        public FriendRequestAdapter(Context ctx, Cursor c) {
            super(ctx, c);
            context = ctx;
        }

        @Override
        public View newView(Context context, Cursor cursor, ViewGroup parent) {
            // The row is inflated against the parent for its layout params but not attached,
            // because the ListView adds the row itself.
            View view = getLayoutInflater().inflate(R.layout.friend_request_item, parent, false);
            initViewHolder(view);
            return view;
        }

        @Override
        public void bindView(View view, Context context, Cursor cursor) {
            // Relies on the tag set by initViewHolder. A view without that tag never reaches here,
            // because getView rebuilds it first.
            FriendRequestHolder viewHolder = (FriendRequestHolder)view.getTag();
            viewHolder.nameText.setText(cursor.getString(1));
            int tbid = cursor.getInt(0);
            themeManager.applyThemeToView(Preferences.getCurrentTheme(), "theme_list_background", viewHolder.background);
            themeManager.applyThemeToView(Preferences.getCurrentTheme(), "text_list_content2", viewHolder.nameText);
            themeManager.applyThemeToView(Preferences.getCurrentTheme(), "theme_settingbutton_arrow", viewHolder.arrowImage);
            // The avatar is looked up by the friend ID, with the URL from column 2, and loaded
            // into the row's image view.
            getAllaRa().getAvatarCache().loadAvatar(Integer.valueOf(tbid), cursor.getString(2), viewHolder.avatar);
        }

        /**
         * Initialize the ViewHolder, to cache the subviews
         * @param view the view for the ViewHolder
         */
        private void initViewHolder(View view) {
            FriendRequestHolder viewHolder = new FriendRequestHolder();
            viewHolder.background = view.findViewById(R.id.theme_listbackground);
            viewHolder.nameText = (TextView)view.findViewById(R.id.friend_name);
            viewHolder.avatar = (ProfileImageView)view.findViewById(R.id.friend_avatar);
            viewHolder.arrowImage = (ImageView)view.findViewById(R.id.view_profile_image);
            view.setTag(viewHolder);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // getView is overridden so that a recycled view is reused only when it carries a
            // holder tag. A position the cursor cannot reach throws instead of binding stale data.
            if (!this.getCursor().moveToPosition(position)) {
                throw new IllegalStateException("couldn't move cursor to position "
                        + position);
            }

            View v;
            // A missing convertView or one without a tag gets a fresh view with a holder. Any
            // other convertView is rebound in place.
            if (convertView == null || convertView.getTag() == null) {
                v = newView(this.context, this.getCursor(), parent);
            } else {
                v = convertView;
            }
            bindView(v, this.context, this.getCursor());
            return v;
        }

        @Override
        public void changeCursor(Cursor cursor) {
            super.changeCursor(cursor);
            // Only called with a non-null cursor, since reloadRequests skips null results. A
            // non-empty list hides the empty-list hint.
            setNoFriendRequestHint(cursor.getCount() > 0);
        }
    }

    /**
     * ViewHolder for a friend request
     */
    static final class FriendRequestHolder {
        /**
         * Caches a row's subviews so that bindView does not search the view tree again each time a
         * row is recycled.
         */
        View background;
        TextView nameText;
        ProfileImageView avatar;
        ImageView arrowImage;

        private FriendRequestHolder() {}
    }

    /**
     * Reload the friend requests list
     */
    private Cursor reloadRequests() {
        // The activity stops tracking the old cursor and starts tracking the new one, then the
        // adapter swaps to it. CursorAdapter.changeCursor closes the old cursor. When the query
        // returns null, the current list and cursor stay as they are, and null is returned to the
        // caller.
        Cursor requests = session.getContactQuery().queryFriendRequests();
        if (requests != null) {
            if (requestAdapter.getCursor() != null) {
                stopManagingCursor(requestAdapter.getCursor());
            }
            startManagingCursor(requests);
            requestAdapter.changeCursor(requests);
        }
        return requests;
    }

    private void acceptRequest(int tbid) {
        // Nothing is sent when checkConnectivity fails. The ID is passed to execute because
        // RequestTask reads it from params[0].
        if (checkConnectivity(true)) {
            new RequestTask(RequestTask.ACTION_ACCEPT_REQUEST).execute(tbid);
        }
    }

    private void rejectRequest(int tbid) {
        if (checkConnectivity(true)) {
            new RequestTask(RequestTask.ACTION_REJECT_REQUEST).execute(tbid);
        }
    }

    /**
     * Show or hide the no friend request hint
     * @param visibility true to hide the hint, false to show it
     */
    private void setNoFriendRequestHint(boolean visibility) {
        // true gives INVISIBLE (4), which hides the hint but keeps its space. false gives VISIBLE
        // (0). For example, a cursor with 2 rows hides the hint, and an empty one shows it.
        int value = visibility? INVISIBLE : VISIBLE;
        findViewById(R.id.hint_no_friend_request).setVisibility(value);
    }

    /**
     * Load the notifications list
     */
    private Cursor reloadNotifications() {
        // Follows the same cursor swap as reloadRequests. The confirm-all bar is shown only when
        // there is at least one notification, and GONE also frees its space when the list is
        // empty.
        Cursor cursor = session.getContactQuery().queryNotifications();
        if (cursor != null) {
            if (notificationAdapter.getCursor() != null) {
                stopManagingCursor(notificationAdapter.getCursor());
            }
            startManagingCursor(cursor);
            if (cursor.getCount() > 0) {
                notificationAckLayout.setVisibility(View.VISIBLE);
            } else {
                notificationAckLayout.setVisibility(View.GONE);
            }
            notificationAdapter.changeCursor(cursor);
        }
        return cursor;
    }

    /**
     * Confirm all notifications
     */
    private void confirmAllNotifications() {
        // Confirm takes no ID, so execute is called without parameters.
        if (checkConnectivity(true)) {
            new NotificationTask(NotificationTask.ACTION_CONFIRM_NOTIFICATIONS).execute();
        }
    }

    /**
     * Task confirming, accepting or rejecting friend notifications in the background
     */
    class NotificationTask extends AsyncTask<Integer, Object, ApiResult> {
        /**
         * Action codes for this task, which works on notifications. RequestTask handles
         * friend requests with codes 0 and 1.
         */
        public static final int ACTION_CONFIRM_NOTIFICATIONS = 2;
        public static final int ACTION_ACCEPT_SAVED_FRIEND = 3;
        public static final int ACTION_REJECT_SAVED_FRIEND = 4;

        /**
         * Each task owns its own spinner. It is shown in onPreExecute and dismissed in showResult.
         */
        private ProgressDialog progressDialog = null;
        private int action;
        /**
         * Constructor
         * @param action the action to run
         */
        public NotificationTask(int action) {
            this.action = action;
            // Built in the constructor, which runs on the main thread where the task is created.
            // Being non-cancelable, the spinner cannot be dismissed by the user while the call is
            // running.
            progressDialog = new ProgressDialog(FriendRequestActivityOld.this);
            progressDialog.setIndeterminate(true);
            progressDialog.setCancelable(false);
        }

        @Override
        protected void onPreExecute() {
            progressDialog.show();
        }

        @Override
        protected ApiResult doInBackground(Integer ... params) {
            // Runs on the worker thread, so the contact manager calls in runRequest stay off the
            // UI thread.
            return runRequest(params);
        }

        /**
         * run the task with specific function
         * @param params the parameters for the task
         * @return the response data
         */
        protected ApiResult runRequest(Integer ... params) {
            // The accept and reject actions read the friend ID from params[0] and need it passed
            // to execute, while the confirm action takes no parameters. An unknown action returns
            // null, which showResult treats as nothing to report.
            ApiResult result = null;
            if (this.action == ACTION_CONFIRM_NOTIFICATIONS) {
                // The account is fetched again through getAllaRa rather than read from the
                // activity's session field.
                result = getAllaRa().getCurrentAccount().getContactManager().confirmNotifications();
            } else if (this.action == ACTION_ACCEPT_SAVED_FRIEND) {
                int tbid = params[0];
                result = getAllaRa().getCurrentAccount().getContactManager().acceptNotification(tbid);
            } else if (this.action == ACTION_REJECT_SAVED_FRIEND) {
                int tbid = params[0];
                result = getAllaRa().getCurrentAccount().getContactManager().rejectNotification(tbid);
            }
            return result;
        }

        @Override
        protected void onPostExecute(ApiResult response) {
            // Runs on the main thread, so showResult can touch views and open dialogs.
            showResult(response);
        }

        /**
         * Show the result for the task
         * @param result response data
         */
        protected void showResult(ApiResult result) {
            // The spinner is dismissed before the checks, so every outcome, including a null
            // result, closes it.
            progressDialog.dismiss();
            if (result == null || isCancelled()) {
                return;
            }
            // On success only the notifications list is reloaded. On failure the result's message
            // is shown, or the Alert_10 string when that message is empty.
            if (result.isSuccess()) {
                reloadNotifications();
            } else {
                new AlertDialog.Builder(FriendRequestActivityOld.this).setMessage(
                        !TextUtils.isEmpty(result.getMessage()) ? result.getMessage() : getString(R.string.Alert_10)).setPositiveButton(
                        R.string.OK, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                        return;
                    }
                }).show();
            }
        }
    }
    /**
     * Binds notification rows the same way FriendRequestAdapter binds request rows, using the same
     * row layout. Its changeCursor updates the notification hint instead of the request hint.
     */
    class NotificationAdapter extends CursorAdapter {

        private Context context;

        /**
         * Constructor
         * @param ctx Context of the adapter
         * @param c cursor
         */
        public NotificationAdapter(Context ctx, Cursor c) {
            super(ctx, c);
            context = ctx;
        }

        @Override
        public View newView(Context context, Cursor cursor, ViewGroup parent) {
            View view = getLayoutInflater().inflate(R.layout.friend_request_item, parent, false);
            initViewHolder(view);
            return view;
        }

        @Override
        public void bindView(View view, Context context, Cursor cursor) {
            // Depends on the NotificationHolder tag set in initViewHolder. Columns 0, 1 and 2 hold
            // the ID, the name and the avatar URL, as in the request list.
            NotificationHolder viewHolder = (NotificationHolder)view.getTag();
            viewHolder.nameText.setText(cursor.getString(1));
            int tbid = cursor.getInt(0);
            themeManager.applyThemeToView(Preferences.getCurrentTheme(), "theme_list_background", viewHolder.background);
            themeManager.applyThemeToView(Preferences.getCurrentTheme(), "text_list_content2", viewHolder.nameText);
            themeManager.applyThemeToView(Preferences.getCurrentTheme(), "theme_settingbutton_arrow", viewHolder.arrowImage);
            getAllaRa().getAvatarCache().loadAvatar(Integer.valueOf(tbid), cursor.getString(2), viewHolder.avatar);
        }

        /**
         * Initialize the ViewHolder, to cache the subviews
         * @param view the view for the ViewHolder
         */
        private void initViewHolder(View view) {
            NotificationHolder viewHolder = new NotificationHolder();
            viewHolder.background = view.findViewById(R.id.theme_listbackground);
            viewHolder.nameText = (TextView)view.findViewById(R.id.friend_name);
            viewHolder.avatar = (ProfileImageView)view.findViewById(R.id.friend_avatar);
            viewHolder.arrowImage = (ImageView)view.findViewById(R.id.view_profile_image);
            view.setTag(viewHolder);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Uses the same reuse rule as the request adapter. Only tagged recycled views are
            // reused, and an unreachable position throws.
            if (!this.getCursor().moveToPosition(position)) {
                throw new IllegalStateException("couldn't move cursor to position "
                        + position);
            }

            View v;
            if (convertView == null || convertView.getTag() == null) {
                v = newView(this.context, this.getCursor(), parent);
            } else {
                v = convertView;
            }
            bindView(v, this.context, this.getCursor());
            return v;
        }

        @Override
        public void changeCursor(Cursor cursor) {
            super.changeCursor(cursor);
            // Only called with a non-null cursor, since reloadNotifications skips null results. A
            // non-empty list hides the empty-list hint.
            setNoNotificationHint(cursor.getCount() > 0);
        }
    }
    /**
     * Show or hide the no notification hint
     * @param visibility true to hide the hint, false to show it
     */
    private void setNoNotificationHint(boolean visibility) {
        // Same mapping as setNoFriendRequestHint, but applied to the hint under the notification
        // list.
        int value = visibility? INVISIBLE : VISIBLE;
        findViewById(R.id.hint_no_friend_notification).setVisibility(value);
    }

    /**
     * Accept a notification
     * @param tbid the TalkBox ID of  request friend
     */
    private void acceptNotification(int tbid) {
        // The ID goes to execute because the accept-saved-friend action reads params[0].
        if (checkConnectivity(true)) {
            new NotificationTask(NotificationTask.ACTION_ACCEPT_SAVED_FRIEND).execute(tbid);
        }
    }

    /**
     * Reject a notification
     * @param tbid the TalkBox ID of  request friend
     */
    private void rejectNotification(int tbid) {
        // The ID goes to execute because the reject-saved-friend action reads params[0].
        if (checkConnectivity(true)) {
            new NotificationTask(NotificationTask.ACTION_REJECT_SAVED_FRIEND).execute(tbid);
        }
    }

    interface ModeConstants {
        public static final int MODE_LOAD = 0;
        public static final int MODE_RELOAD = 1;
        public static final int MODE_RESET = 2;
        public static final int MODE_DETAIL = 3;
    }
    interface KindConstants {
        public static final int KIND_NEW_FRIENDS = 0;
        public static final int KIND_PENDING_FRIENDS = 1;
        public static final int KIND_FRIEND_LIST = 2;
        public static final int KIND_USER_INFO = 3;
    }
    /**
     * Holds the same four cached subviews as FriendRequestHolder, for the notification rows.
     */
    static final class NotificationHolder {
        View background;
        TextView nameText;
        ProfileImageView avatar;
        ImageView arrowImage;

        private NotificationHolder() {}
    }
    /**
     * Task accepting or rejecting friend requests in the background
     */
    class RequestTask extends AsyncTask<Integer, Object, ApiResult> {
        /** Accept a friend request */
        public static final int ACTION_ACCEPT_REQUEST = 0;
        /** Reject a friend request */
        public static final int ACTION_REJECT_REQUEST = 1;

        private ProgressDialog progressDialog = null;
        private int action;
        private int tbid;

        /**
         * Constructor
         * @param action the action to run
         */
        public RequestTask(int action) {
            // Like NotificationTask, it builds a non-cancelable, indeterminate spinner on the main
            // thread so it can be shown from onPreExecute.
            this.action = action;
            progressDialog = new ProgressDialog(FriendRequestActivityOld.this);
            progressDialog.setIndeterminate(true);
            progressDialog.setCancelable(false);
        }

        @Override
        protected void onPreExecute() {
            progressDialog.show();
        }

        @Override
        protected ApiResult doInBackground(Integer ... params) {
            return runAction(params);
        }

        /**
         * run the task with specific function
         * @param params the parameters for the task
         * @return the response data
         */
        protected ApiResult runAction(Integer ... params) {
            // Both actions need the friend ID, so execute must always be given one. Calling it
            // with no arguments would fail on the worker thread here.
            tbid = params[0];
            ApiResult result = null;
            // An action code other than 0 or 1 leaves the result null, and showResult then only
            // closes the spinner.
            if (action == ACTION_ACCEPT_REQUEST) {
                result = getAllaRa().getCurrentAccount().getContactManager().acceptFriendRequest(tbid);
            } else if (action == ACTION_REJECT_REQUEST) {
                result = getAllaRa().getCurrentAccount().getContactManager().rejectFriendRequest(tbid);
            }
            return result;
        }

        @Override
        protected void onPostExecute(ApiResult response) {
            showResult(response);
        }

        /**
         * Show the result for the task
         * @param result response data
         */
        protected void showResult(ApiResult result) {
            // Same flow as NotificationTask.showResult, except that success reloads the requests
            // list instead of the notifications list.
            progressDialog.dismiss();
            if (result == null || isCancelled()) {
                return;
            }
            if (result.isSuccess()) {
                reloadRequests();
            } else {
                new AlertDialog.Builder(FriendRequestActivityOld.this).setMessage(
                        !TextUtils.isEmpty(result.getMessage()) ? result.getMessage() : getString(R.string.Alert_10)).setPositiveButton(
                        R.string.OK, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                        return;
                    }
                }).show();
            }
        }
    }
}
