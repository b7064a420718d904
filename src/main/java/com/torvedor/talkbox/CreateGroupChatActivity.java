/*
 * Lets the user name and create a group chat with the members whose ids arrive in the
 * EXTRA_MEMBERS_TO_ADD intent extra, and lists the members found in the current account's
 * contacts. The keyboard done action and the create button both go through createGroup.
 * createGroup either shows the offline alert dialog or runs CreateGroupTask. That task shows a
 * progress dialog, asks the group manager to create the group on a worker thread, and on success
 * returns the new group id in EXTRA_NEW_GROUP_ID with RESULT_OK before finishing.
 * MemberListAdapter builds the member rows and rebuilds a row when its stamped theme no longer
 * matches the current one.
 */
package com.torvedor.talkbox;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.torvedor.talkbox.view.ProfileImageView;

import java.util.ArrayList;

import unnamed.ApiResult;
import unnamed.Contact;
import unnamed.Preferences;
import unnamed.Session;

/**
 * The activity that create a new group chat
 */
public class CreateGroupChatActivity extends TalkBoxActivity {

    /**
     * Result extra that holds the new group's id as an int, set only after a successful create.
     */
    public final static String EXTRA_NEW_GROUP_ID = "NEW_GROUPID";
    /**
     * Required input extra, an Integer ArrayList of member ids; when it is missing, onCreate
     * finishes at once.
     */
    public final static String EXTRA_MEMBERS_TO_ADD = "MEMBERS_TO_ADD";
    /**
     * Dialog id handled by onCreateDialog; createGroup shows it when there is no connection.
     */
    private static final int DIALOG_ALERT = 0;

    /**
     * The current account session, used to resolve contacts, check the connection and create the
     * group.
     */
    private Session dataManager;

    /**
     * The ids exactly as received; these, not the resolved contacts, are sent when the group is
     * created.
     */
    private ArrayList<Integer> memberIds;
    /**
     * Contacts resolved from memberIds in the same order, skipping ids with no local contact; this
     * list backs the rows and the friend count.
     */
    private ArrayList<Contact> members;
    private MemberListAdapter adapter;
    private Button createButton;
    private EditText groupNameField;
    private TextView introText;
    private TextView friendCountText;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Setup runs only when the inherited receiverRegistered flag is set; otherwise no content
        // view is set and every view field stays null.
        if (receiverRegistered) {
            setContentView(R.layout.create_chat_group);

            memberIds = getIntent().getIntegerArrayListExtra(EXTRA_MEMBERS_TO_ADD);
            if (memberIds == null) {
                finish();
                return;
            }

            dataManager = getAllaRa().getCurrentAccount();

            members = new ArrayList<Contact>();
            // Example: ids [4, 7, 9] where 7 is not a known contact give two rows and a count of
            // 2, while all three ids still go to createGroup.
            for (Integer memberId : memberIds) {
                Contact contact = dataManager.getContactManager().getContact(memberId);
                if (contact != null) {
                    members.add(contact);
                }
            }

            introText = (TextView) findViewById(R.id.textChatGroupIntroduction);
            groupNameField = (EditText) findViewById(R.id.group_name);
            groupNameField.setOnEditorActionListener(new TextView.OnEditorActionListener() {

                @Override
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                    boolean handled = false;
                    // Because && binds tighter than ||, this fires on the IME done action alone,
                    // or on a key-down event that comes with IME_NULL, as an Enter key sends;
                    // key-up events fall through unhandled.
                    if (actionId == EditorInfo.IME_ACTION_DONE || event != null
                            && event.getAction() == KeyEvent.ACTION_DOWN
                            && actionId == EditorInfo.IME_NULL) {

                        String groupName = groupNameField.getText().toString();
                        // Whitespace-only input counts as blank too; for example "   " trims to
                        // length 0.
                        if (TextUtils.isEmpty(groupName) || groupName.trim().length() == 0) {
                            // placeholder name used when the user leaves the field blank
                            groupName = "_?Talkbox?_Group_Default_Name__";
                        } else {
                            // The keyboard is hidden only when a real name was typed.
                            hideKeyboard(groupNameField);
                        }

                        createGroup(groupName);

                        // Returning true consumes the action, so the editor skips its default
                        // handling.
                        handled = true;
                    }

                    return handled;
                }
            });

            createButton = (Button) findViewById(R.id.btn_create_group);
            createButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {

                    // Uses the same blank-name rule and placeholder as the editor action, so both
                    // ways of creating give the same name.
                    String groupName = groupNameField.getText().toString();
                    if (TextUtils.isEmpty(groupName) || groupName.trim().length() == 0) {
                        groupName = "_?Talkbox?_Group_Default_Name__";
                    } else {
                        hideKeyboard(groupNameField);
                    }

                    createGroup(groupName);
                }
            });

            friendCountText = (TextView) findViewById(R.id.num_fds_in_chat);
            // Counts only the resolved contacts, not every received id.
            friendCountText.setText(getString(R.string.Group_Friend_In_Conversation_fi,
                    members.size()));

            ListView memberList = (ListView) findViewById(R.id.group_list);

            adapter = new MemberListAdapter();
            // The transparent selector, transparent cache color hint and missing divider let the
            // themed row backgrounds show as they are.
            memberList.setSelector(new ColorDrawable(0));
            memberList.setCacheColorHint(0);
            memberList.setDivider(null);
            memberList.setAdapter(adapter);

            // Must run after the adapter exists, because applyTheme calls notifyDataSetChanged on
            // it.
            applyTheme();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void applyTheme() {
        super.applyTheme();

        themeManager.applyThemeToView(Preferences.getCurrentTheme(),
                "button_positive", createButton);
        themeManager.applyThemeToView(Preferences.getCurrentTheme(),
                "edittext_create_group_name_field", groupNameField);
        themeManager.applyThemeToView(Preferences.getCurrentTheme(), "text_usage_header",
                introText);
        themeManager.applyThemeToView(Preferences.getCurrentTheme(), "text_usage_header",
                friendCountText);

        // Makes getView run again; rows whose stamped theme differs from the current one are
        // rebuilt.
        adapter.notifyDataSetChanged();
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Dialogs known to the base activity come first; this class handles only ids for which the
        // base returns null.
        Dialog dialog = super.onCreateDialog(id);
        if (dialog == null) {
            // -1 marks an unknown id, and null is returned for it.
            int messageId = -1;
            switch (id) {
                case DIALOG_ALERT:
                    messageId = R.string.Alert_10;
                    break;
            }

            if (messageId == -1) {
                dialog = null;
            } else {
                AlertDialog.Builder builder = new AlertDialog.Builder(this)
                        .setMessage(messageId).setPositiveButton(R.string.OK,

                        new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int whichButton) {
                                dialog.dismiss();
                            }
                        });

                dialog = builder.create();
            }
        }

        return dialog;
    }

    private void createGroup(String groupName) {
        // When offline, shows the shared alert instead of starting a request.
        if (!dataManager.getConnectionManager().isConnected()) {
            showDialog(DIALOG_ALERT);
        } else {
            // Each call builds a new task, because an AsyncTask can be executed only once.
            new CreateGroupTask().execute(groupName);
        }
    }

    /**
     * Runs one create request: the progress dialog on the UI thread, the request on a background
     * thread and the outcome back on the UI thread.
     */
    class CreateGroupTask extends AsyncTask<String, Void, ApiResult> {

        private ProgressDialog progressDialog;

        public CreateGroupTask() {
            // Built in the constructor, which createGroup calls on the UI thread, with this
            // activity as the dialog's context.
            progressDialog = new ProgressDialog(CreateGroupChatActivity.this);
            progressDialog.setIndeterminate(true);
            // Not cancelable, so the back key can't dismiss it while the request runs.
            progressDialog.setCancelable(false);
        }

        @Override
        protected void onPreExecute() {
            progressDialog.show();
        }

        @Override
        protected ApiResult doInBackground(String... params) {
            // Runs off the UI thread; the returned result goes to onPostExecute.
            return requestCreateGroup(params);
        }

        @Override
        protected void onPostExecute(ApiResult result) {
            handleResult(result);
        }

        protected ApiResult requestCreateGroup(String... params) {
            // Only the first parameter, the group name, is used.
            String groupName = params[0];

            // Copies the id list into the Integer array the group manager takes.
            Integer[] ids = new Integer[memberIds.size()];
            memberIds.toArray(ids);
            return dataManager.getGroupManager().createGroup(groupName, ids);
        }

        protected void handleResult(ApiResult result) {
            // When the activity is already finishing, the result is ignored and the dialog is left
            // alone.
            if (!isFinishing()) {

                if (progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }

                // The progress dialog is dismissed first, so a cancelled task still clears it.
                if (isCancelled()) {
                    return;
                }

                // On success the result data must be the group id in decimal; Integer.parseInt
                // throws NumberFormatException for anything else.
                if (result.isSuccess()) {
                    Intent data = new Intent();
                    data.putExtra(EXTRA_NEW_GROUP_ID, Integer.parseInt(result.getData()));
                    setResult(RESULT_OK, data);
                    finish();
                } else {
                    // On failure, shows the server's message, or the offline alert text when that
                    // message is empty; the activity stays open.
                    new AlertDialog.Builder(
                            CreateGroupChatActivity.this)
                            .setMessage(
                                    TextUtils.isEmpty(result.getMessage()) ? getString(R.string.Alert_10)
                                            : result.getMessage())
                            .setPositiveButton(R.string.OK,

                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int whichButton) {
                                            dialog.dismiss();
                                        }
                                    }).show();
                }
            }
        };
    }

    /**
     * Tag object for a member row; userId holds the theme name the row was built with, and getView
     * compares it with the current theme.
     */
    final static class MemberViewHolder {
        TextView nameText;
        ProfileImageView avatar;
        String userId;

        private MemberViewHolder() {
        }

        public void setUserId(String userId) {
            this.userId = userId;
        }

        public String getUserId() {
            return userId;
        }
    }

    /**
     * Adapter over members, in which the position also serves as the item id.
     */
    class MemberListAdapter extends BaseAdapter {

        private MemberListAdapter() {
        }

        @Override
        public int getCount() {
            return members.size();
        }

        @Override
        public Object getItem(int position) {
            return members.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        private View createItemView(ViewGroup parent) {
            View view = getLayoutInflater().inflate(R.layout.group_list_item, parent, false);
            // The shared row layout's add friend button is hidden, since these rows only display
            // members.
            view.findViewById(R.id.add_friend_button).setVisibility(View.GONE);
            // AbsListView layout params are set because the view is inflated without attaching and
            // becomes a ListView child.
            view.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT));
            setupViewHolder(view);
            return view;
        }

        private void setupViewHolder(View view) {
            MemberViewHolder viewHolder = new MemberViewHolder();

            viewHolder.avatar = (ProfileImageView) view.findViewById(R.id.friend_avatar);
            viewHolder.nameText = (TextView) view.findViewById(R.id.friend_name);

            view.setTag(viewHolder);
            themeManager.applyThemeToView(Preferences.getCurrentTheme(),
                    "text_list_group_content", viewHolder.nameText);
            // Stamps the theme now in use, so getView can tell when this row is out of date.
            viewHolder.setUserId(Preferences.getCurrentTheme());
        }

        private void bindItem(View itemView, Contact contact) {
            MemberViewHolder viewHolder = (MemberViewHolder) itemView.getTag();
            viewHolder.nameText.setText(contact.getName());
            // Loads the avatar through the shared cache, keyed by contact id and URL, into the
            // row's image view.
            getAllaRa().getAvatarCache().loadAvatar(
                    contact.getId(),
                    contact.getAvatarUrl(), viewHolder.avatar);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = null;
            // Reuses a recycled row only when it has a holder whose theme stamp matches the
            // current theme; otherwise inflates a fresh row so setupViewHolder's theming applies.
            if ((convertView != null) && (convertView.getTag() != null)) {
                MemberViewHolder viewHolder = (MemberViewHolder) convertView.getTag();
                if (!Preferences.getCurrentTheme().equals(
                        viewHolder.getUserId())) {
                    view = createItemView(parent);
                } else {
                    view = convertView;
                }
            } else {
                view = createItemView(parent);
            }

            Contact contact = members.get(position);
            bindItem(view, contact);

            return view;
        }
    }
}
