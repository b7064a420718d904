/*
 * Lets the user pick contacts and groups to forward one existing chat message to, then forwards it
 * in the background. onCreate resolves the message from intent extras, and initViews builds two
 * lists: a sectioned contact cursor list and a filterable group list, shown on two pages of a view
 * flipper that the tab buttons switch between. The search field both filters the visible list and
 * holds the selected names as spans. List clicks and the SearchListener callbacks keep those
 * spans, the two selected-id sets and the row ticks in step, with searchEnabled muting the text
 * watcher while spans are edited. The confirm button hands both id sets to a worker thread that
 * resolves each id to a chat session and forwards the message to all of them.
 */
package com.torvedor.talkbox;

import android.content.Context;
import android.content.Intent;
import android.database.ContentObserver;
import android.database.Cursor;
import android.database.DataSetObserver;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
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
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CursorAdapter;
import android.widget.Filter;
import android.widget.FilterQueryProvider;
import android.widget.Filterable;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SectionIndexer;
import android.widget.TextView;
import android.widget.Toast;

import com.torvedor.talkbox.view.AutoSpanContactEditText;
import com.torvedor.talkbox.view.FixedViewFlipper;
import com.torvedor.talkbox.view.PinnedHeaderListView;
import com.torvedor.talkbox.view.ProfileImageView;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

import unnamed.AccountUtils;
import unnamed.ChatConversation;
import unnamed.ChatGroup;
import unnamed.ChatSession;
import unnamed.Contact;
import unnamed.ContactEntry;
import unnamed.ContactListListener;
import unnamed.ContactQuery;
import unnamed.ContactsUpdateListener;
import unnamed.Logger;
import unnamed.Preferences;
import unnamed.SearchListener;
import unnamed.Session;
import unnamed.TextSizeUtils;

public class ForwardMessageActivity extends TalkBoxActivity {

	/**
	 * Intent extras read by onCreate: the chat id, whether that chat is a group, and the message
	 * id, given either as a server id or, when that is absent (-1), as a local id.
	 */
	public static final String EXTRA_TB_ID = "TBID";
	public static final String EXTRA_IS_GROUP = "ISGROUP";
	public static final String EXTRA_MSG_ID = "MSGID";
	public static final String EXTRA_LOCAL_MSG_ID = "LOCAL_MSGID";

	/**
	 * Codes for showResultToast; any other value shows no toast.
	 */
	private static final int MSG_SENT = 1001;
	private static final int MSG_ERROR = 1002;

	private FrameLayout searchBarBackground;
	private ImageButton singleContactTab;
	private ImageButton groupTab;
	private ImageView searchBarIcon;
	private PinnedHeaderListView contactsList;
	private ContactCursorAdapter contactAdapter;
	private FixedViewFlipper viewFlipper;
	private Button confirmButton;
	private Button clearButton;
	private AutoSpanContactEditText searchField;
	private GroupListAdapter groupAdapter;
	private ListView groupList;
	private TextView noRecentText;
	private Session session;
	private TextView listHeaderText;
	/**
	 * Read from resources in initViews and used by configureHeader to colour the pinned header
	 * while it fades.
	 */
	private int headerColor; // header background color
	/**
	 * Static, so the scroll position outlives this activity instance and a later onResume can
	 * restore it; onStop and onResume both refresh it from contactsList.
	 */
	private static int savedFirstPosition;
	private static int savedFirstTop;
	/**
	 * Hold the boxed Integer ids of the ticked contacts and groups; bindView and bindGroupView
	 * read them to draw ticks, and commitSelection forwards to them.
	 */
	private HashSet selectedContactIds = new HashSet<>();
	private HashSet selectedGroupIds = new HashSet<>();
	/**
	 * Cleared while code edits spans in the search field so the text watcher does not refilter on
	 * those edits; the click handlers set it back after their edit, and onNameAdded and
	 * onNameRemoved reopen it after the SearchListener editing callbacks.
	 */
	private boolean searchEnabled = true;
	private LinearLayout contentLayout;
	/**
	 * displayedGroups is what the group adapter shows and is replaced by each filter result;
	 * allGroups is the unfiltered list built once in initViews.
	 */
	private ArrayList displayedGroups;
	private ArrayList allGroups;
	/**
	 * Created along with the activity on the UI thread, so the runnables that listener callbacks
	 * post to it run there.
	 */
	private Handler handler = new Handler();
	private ChatSession pendingSession;

	/**
	 * Held while GroupFilter copies allGroups on the filter's worker thread.
	 */
	private Object listLock = new Object();

	private ChatConversation forwardMessage;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// validate dependencies
		if (!receiverRegistered) {
			return;
		}

		// --prepare message data
		Intent intent = getIntent();
		int tbId = intent.getIntExtra(EXTRA_TB_ID, -1);
		if (tbId == -1) {
			finish();
			return;
		}
		boolean isGroup = intent.getBooleanExtra(EXTRA_IS_GROUP, false);
		Logger.info("isGroup: " + isGroup);
		// A server id takes precedence; the local id is read only when the server id is -1, and
		// with neither id the activity finishes.
		long msgId = intent.getLongExtra(EXTRA_MSG_ID, -1);
		ChatConversation.MessageId messageId = null;
		if (msgId == -1) {
			int localMsgId = intent.getIntExtra(EXTRA_LOCAL_MSG_ID, -1);
			if (localMsgId == -1) {
				finish();
				return;
			} else {
				messageId = ChatConversation.MessageId.fromLocalId(localMsgId);
			}
		} else {
			messageId = ChatConversation.MessageId.fromServerId(BigInteger.valueOf(msgId));
		}
		// This local session shadows the field of the same name, which is set later in initViews.
		Session session = getAllaRa().getCurrentAccount();
		ChatSession chatSession = null;
		if (session != null) {
			chatSession = session.getChatManager().getChatSession(tbId, isGroup);
		}
		// A missing session, chat session or message finishes the activity before any views exist,
		// so initViews runs only with forwardMessage set.
		if (chatSession == null) {
			Logger.warn("Cannot find the chat session for tbId : " + tbId
					+ " isGroup : " + (isGroup ? "yes" : "no"));
			finish();
		} else {
			this.forwardMessage = chatSession.getMessage(messageId);
			if (this.forwardMessage == null) {
				Logger.info("message is not found");
				finish();
			} else {
				initViews();
			}
		}
	}

	/**
	 * Builds both pages, wires the tabs, search field and buttons, and fills the group list. It
	 * reads session for group membership and queries, and it calls applyTheme last because
	 * applyTheme notifies both adapters.
	 */
	private void initViews() {
		setContentView(R.layout.forward_message);
		headerColor = getResources().getColor(R.color.header_background);
		session = getAllaRa().getCurrentAccount();

		viewFlipper = (FixedViewFlipper) findViewById(R.id.viewflipper);

		singleContactTab = (ImageButton) findViewById(R.id.single_contact_tab);
		singleContactTab.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Clicking the tab that is already selected does nothing; otherwise both selected
				// states flip and switchTab shows the matching page.
				if (!singleContactTab.isSelected()) {
					singleContactTab.setSelected(true);
					groupTab.setSelected(false);
					switchTab();
				}
			}

		});

		groupTab = (ImageButton) findViewById(R.id.group_tab);
		groupTab.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (!groupTab.isSelected()) {
					groupTab.setSelected(true);
					singleContactTab.setSelected(false);
					switchTab();
				}
			}

		});

		confirmButton = (Button) findViewById(R.id.theme_confirmbutton);
		confirmButton.setEnabled(false);
		confirmButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Forwarding runs on a worker thread, so the sent toast and finish happen at once
				// without waiting for it to complete.
				commitSelection(selectedContactIds, selectedGroupIds);
				showResultToast(MSG_SENT);
				finish();
			}
		});

		clearButton = (Button) findViewById(R.id.clear_button);
		clearButton.setVisibility(View.INVISIBLE);
		clearButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Removes all text, spans included, then resets both lists to unfiltered and
				// empties both selection sets (removeAll on the set itself clears it), which
				// disables the confirm button.
				searchField.deleteRange(
						0,
						searchField.getText().length());
				refreshContactList("");
				groupAdapter.getFilter().filter("");
				selectedContactIds.removeAll(selectedContactIds);
				selectedGroupIds.removeAll(selectedGroupIds);
				updateConfirmButton();
				groupAdapter.notifyDataSetChanged();
			}
		});

		searchField = (AutoSpanContactEditText) findViewById(R.id.search_field);
		searchField.setSearchListener(searchListener);
		searchField.addTextChangedListener(new TextWatcher() {

			@Override
			public void afterTextChanged(Editable s) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				if (TextUtils.isEmpty(s)) {
					clearButton.setVisibility(View.INVISIBLE);
				} else {
					clearButton.setVisibility(View.VISIBLE);
				}
				if (!TextUtils.isEmpty(s)) {
					// Only the text after getSpanEnd(), typed after the name spans, is used as the
					// query; for example, if getSpanEnd returns 3 for "Ann jo", the subsequence is
					// " jo" and trimming gives "jo".
					String query = s.toString()
							.subSequence(
									searchField.getSpanEnd(),
									searchField.length()).toString();
					// While searchEnabled is false the edit is programmatic, so the lists stay as
					// they are; the clear button visibility above has still been updated.
					if (!searchEnabled) {
						return;
					}
					if (singleContactTab.isSelected()) {
						refreshContactList(query.trim());
						updateEmptyHint();
					} else {
						groupAdapter.getFilter().filter(query.trim());
					}

				} else {
					if (!searchEnabled) {
						return;
					}

					if (singleContactTab.isSelected()) {
						refreshContactList("");
						updateEmptyHint();
					} else {
						groupAdapter.getFilter().filter("");
					}

				}

			}

		});

		searchBarBackground = (FrameLayout) findViewById(R.id.search_bar_background);
		searchBarIcon = (ImageView) findViewById(R.id.search_bar_icon);

		/* Build the single contact list adapter */
		contactAdapter = new ContactCursorAdapter(this, queryContacts(null));
		// Backs contactAdapter.getFilter(): each filter call runs this query, moves cursor
		// management from the adapter's current cursor to the new one, and the adapter then swaps
		// in the returned cursor.
		contactAdapter.setFilterQueryProvider(new FilterQueryProvider() {
			@Override
			public Cursor runQuery(CharSequence constraint) {
				Cursor c = queryContacts(constraint.toString());
				if (contactAdapter.getCursor() != null) {
					stopManagingCursor(contactAdapter.getCursor());
				}
				if (c != null) {
					startManagingCursor(c);
				}
				return c;
			}
		});

		// --Initialize layout component
		headerColor = getResources().getColor(R.color.header_background);
		contactsList = (PinnedHeaderListView) findViewById(R.id.single_contacts_list);
		View headerView = getLayoutInflater()
				.inflate(R.layout.list_item_header, contactsList, false);
		RelativeLayout headerContainer = (RelativeLayout) headerView
				.findViewById(R.id.theme_contactlistheader);
		listHeaderText = (TextView) headerContainer
				.findViewById(R.id.header_text);
		contactsList.setAdapter(contactAdapter);
		contactsList.setPinnedHeaderView(headerView);
		contactsList.setCacheColorHint(0);
		contactsList.setSelector(new ColorDrawable(Color.TRANSPARENT));
		contactsList.setDividerHeight(0);
		// The adapter is its own scroll listener, so the pinned header follows the first visible
		// row.
		contactsList.setOnScrollListener(contactAdapter);
		contactsList.setFastScrollEnabled(true);
		contactsList
				.setOnItemClickListener(new AdapterView.OnItemClickListener() {

					@Override
					public void onItemClick(AdapterView parent, View view,
							int position, long id) {
						// Get the contact id
						int contactId = ((Cursor) contactAdapter
								.getItem(position)).getInt(0);
						ContactViewHolder viewHolder = (ContactViewHolder) view
								.getTag();
						if (viewHolder.tickImage.getVisibility() == View.VISIBLE) {
							viewHolder.tickImage.setVisibility(View.INVISIBLE);
							selectedContactIds.remove(contactId);
							StringBuilder searchFieldTextBuilder = new StringBuilder(
									searchField.getText().toString()
											.toLowerCase());
							// The name is found case-insensitively in the field text, and that
							// many characters are deleted from there; if the name is not in the
							// text, only the tick and the id are removed.
							int spanStart = searchFieldTextBuilder
									.indexOf(viewHolder.displayName
											.getText().toString()
											.toLowerCase());
							if (spanStart == -1) {
								// do nothing
							} else {
								// With searchEnabled false the text watcher skips this deletion,
								// and the list is then reset to unfiltered explicitly.
								searchEnabled = false;
								searchField
										.deleteRange(
												spanStart,
												spanStart
														+ viewHolder.displayName
																.getText()
																.toString()
																.length());
								searchEnabled = true;
								contactAdapter.getFilter().filter("");
							}
						} else {
							viewHolder.tickImage.setVisibility(View.VISIBLE);
							selectedContactIds.add(contactId);
							searchEnabled = false;

							// Selecting: with no image spans yet, the field is cleared, which
							// drops any typed query, and the name becomes the first span.
							int selectionStart = searchField
									.getSelectionStart();
							SpannableStringBuilder builder = new SpannableStringBuilder(
									searchField.getText());
							ImageSpan[] imageSpans = builder.getSpans(0,
									builder.length(), ImageSpan.class);

							if (imageSpans.length == 0) {
								searchField.setText("");
								searchField
										.addSpan(viewHolder.displayName
												.getText().toString());
							} else {
								// Otherwise the text typed between the last span and the cursor is
								// replaced by the new span. Example: in "Ann xy" with the span
								// ending at 3 and the cursor at 6, char 3 is a space, so spanEnd
								// becomes 4, "xy" is deleted and addSpan adds the name after "Ann
								// ".
								int spanEnd = builder
										.getSpanEnd(imageSpans[imageSpans.length - 1]);

								// If the cursor is at 0 or not past the end of the last span, no
								// span is added, but the id is still in selectedContactIds and the
								// tick is shown.
								if (selectionStart == 0
										|| selectionStart <= spanEnd) {
									// do nothing
								} else {
									if (searchField.getText().toString()
											.charAt(spanEnd) == ' ') {
										spanEnd += 1;
									}
									searchField.setText(builder.delete(
											spanEnd, selectionStart));
									searchField
											.addSpan(viewHolder.displayName
													.getText().toString());
								}
							}

							searchEnabled = true;
							// Resetting the filter rebinds the rows, so their ticks follow
							// selectedContactIds.
							contactAdapter.getFilter().filter("");
						}
						Logger.debug("height = " + searchField.getHeight());
						hideKeyboard(searchField);

						updateConfirmButton();
					}
				});

		/* Build the group adapter */
		displayedGroups = new ArrayList();

		// Groups come from the chat manager's entries, in that order; a group is listed only when
		// the group manager returns it and the current user is one of its members.
		ArrayList<ContactEntry> mContactEntries = new ArrayList<ContactEntry>(
				session.getChatManager().getEntries());

		for (ContactEntry contactEntry : mContactEntries) {
			if (contactEntry.isGroup()) {
				ChatGroup chatGroup = session.getGroupManager().getGroup(
						contactEntry.getId());
				if (chatGroup != null
						&& chatGroup.getMember(session.getUserId()) != null) {

					displayedGroups.add(chatGroup);
				}

			}
		}

		// Kept as the unfiltered source that GroupFilter copies from.
		allGroups = new ArrayList(displayedGroups);
		groupAdapter = new GroupListAdapter();

		groupList = (ListView) findViewById(R.id.group_list);
		groupList.setCacheColorHint(0);
		groupList.setSelector(new ColorDrawable(Color.TRANSPARENT));
		groupList.setAdapter(groupAdapter);
		groupList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView parent, View view, int position,
					long id) {
				ChatGroup group = (ChatGroup) groupAdapter.getItem(position);
				ContactViewHolder viewHolder = (ContactViewHolder) view.getTag();
				if (viewHolder.tickImage.getVisibility() == View.VISIBLE) {
					// deselect the group
					viewHolder.tickImage.setVisibility(View.INVISIBLE);
					// Deselecting mirrors the contact list: the tick and id go, and the group's
					// name is deleted from the field if it is found there case-insensitively.
					selectedGroupIds.remove(group.getId());

					StringBuilder searchFieldTextBuilder = new StringBuilder(
							searchField.getText().toString().toLowerCase());
					int spanStart = searchFieldTextBuilder
							.indexOf(viewHolder.displayName.getText().toString()
									.toLowerCase());
					if (spanStart == -1) {
						// do nothing
					} else {
						searchEnabled = false;
						searchField.deleteRange(spanStart, spanStart
								+ viewHolder.displayName.getText().toString()
										.length());

						searchEnabled = true;
						groupAdapter.getFilter().filter("");
					}

				} else {
					// select the group
					viewHolder.tickImage.setVisibility(View.VISIBLE);
					selectedGroupIds.add(group.getId());
					searchEnabled = false;

					int selectionStart = searchField.getSelectionStart();
					SpannableStringBuilder builder = new SpannableStringBuilder(
							searchField.getText());
					ImageSpan[] imageSpans = builder.getSpans(0,
							builder.length(), ImageSpan.class);

					if (imageSpans.length == 0) {
						searchField.setText("");
						searchField.addSpan(viewHolder.displayName
								.getText().toString());
					} else {
						int spanEnd = builder
								.getSpanEnd(imageSpans[imageSpans.length - 1]);

						// Unlike the contact list, the new span is skipped only when the cursor is
						// at 0 or exactly at the end of the last span.
						if (selectionStart == 0 || spanEnd == selectionStart) {
							// do nothing
						} else {
							if (searchField.getText().toString()
									.charAt(spanEnd) == ' ') {
								spanEnd += 1;
							}
							searchField.setText(builder.delete(
									spanEnd, selectionStart));
							searchField
									.addSpan(viewHolder.displayName
											.getText().toString());
						}
					}

					searchEnabled = true;
					groupAdapter.getFilter().filter("");
				}

				hideKeyboard(searchField);
				updateConfirmButton();
				Logger.debug("height = " + searchField.getHeight());
			}
		});

		// -- Init default value
		singleContactTab.setSelected(true);

		// --Other initialization
		applyTheme();
	}

	/**
	 * Listeners are registered here and removed in onStop. The contact list is re-queried with the
	 * text after the spans, the saved scroll position is restored if it still lies within the new
	 * cursor, and the current position is then saved again.
	 */
	@Override
	public void onResume() {
		super.onResume();
		if (this.session != null) {
			this.session.getContactManager().addContactListListener(
					messageListener);
			this.session.getContactManager().addContactsUpdateListener(sessionListener);
			searchField.clearFocus();
		}

		// Refresh adapter
		if (contactAdapter != null) {
			refreshContactList(searchField.getText().toString()
					.substring(
							searchField.getSpanEnd(),
							searchField.getText()
									.length()).trim());

			// Restoring is skipped when the saved row no longer exists, for example
			// savedFirstPosition 40 with a 30-row cursor.
			if (savedFirstPosition >= 0
					&& contactAdapter.getCursor() != null
					&& savedFirstPosition < contactAdapter
							.getCursor().getCount()) {
				contactsList
						.setSelectionFromTop(savedFirstPosition,
								savedFirstTop);
			}
		}

		if (contactsList != null) {
			savedFirstPosition = contactsList
					.getFirstVisiblePosition();
			View firstView = contactsList.getChildAt(0);
			savedFirstTop = (firstView == null) ? 0 : firstView.getTop();
		}

		updateConfirmButton();

	}

	@Override
	public void onStop() {
		super.onStop();
		// Saves the scroll position before unregistering, so a later onResume in this or a new
		// instance can restore it.
		if (contactsList != null) {
			savedFirstPosition = contactsList
					.getFirstVisiblePosition();
			View firstView = contactsList.getChildAt(0);
			savedFirstTop = (firstView == null) ? 0 : firstView.getTop();
		}
		if (this.session != null) {
			this.session.getContactManager()
					.removeContactListListener(messageListener);
			this.session.getContactManager().removeContactsUpdateListener(sessionListener);
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

	}

	/**
	 * Re-inflates the pinned header so it takes the current theme, themes the search bar parts,
	 * and notifies both adapters; rows whose holder records another theme are then re-inflated in
	 * getView. Needs contactAdapter and groupAdapter to exist.
	 */
	@Override
	public void applyTheme() {
		super.applyTheme();

		// Contact List header
		View headerView = getLayoutInflater()
				.inflate(R.layout.list_item_header, contactsList, false);
		RelativeLayout childHeaderContainer = (RelativeLayout) headerView
				.findViewById(R.id.theme_contactlistheader);
		listHeaderText = (TextView) childHeaderContainer
				.findViewById(R.id.header_text);
		themeManager.applyThemeToView(Preferences.getCurrentTheme(),
				"text_list_header", listHeaderText);
		themeManager
				.applyThemeToView(Preferences.getCurrentTheme(),
						"theme_contactlist_header",
						childHeaderContainer);
		contactsList.setPinnedHeaderView(headerView);

		/* Search bar items */
		themeManager
				.applyThemeToView(Preferences.getCurrentTheme(), "theme_search_bar",
						searchBarBackground);
		themeManager
				.applyThemeToView(Preferences.getCurrentTheme(), "theme_search_icon",
						searchBarIcon);
		themeManager
				.applyThemeToView(Preferences.getCurrentTheme(),
						"theme_search_clear_button",
						clearButton);
		themeManager.applyThemeToView(Preferences.getCurrentTheme(),
				"edittext_search_contacts", searchField);

		contactAdapter.notifyDataSetChanged();
		groupAdapter.notifyDataSetChanged();
	}

	/**
	 * A null or empty query returns every contact sorted by display name, anything else a search
	 * in the same order. This backs the adapter's filter, while refreshContactList uses
	 * queryMembers.
	 */
	private Cursor queryContacts(String query) {
		if (TextUtils.isEmpty(query)) {
			return session.getContactQuery().queryContacts(ContactQuery.SortOrder.DISPLAYNAME_ASC);
		} else {
			return session.getContactQuery().searchContacts(ContactQuery.SortOrder.DISPLAYNAME_ASC,
					query.toString());
		}
	}

	/**
	 * Runs only after the tab's selected state has actually changed and reapplies the typed query
	 * to the list being shown. The contact page is shown with showPrevious and the group page with
	 * showNext, which alternate because each call follows a real tab change.
	 */
	private void switchTab() {
		if (singleContactTab.isSelected()) {
			refreshContactList(searchField.getText().toString()
					.substring(
							searchField.getSpanEnd(),
							searchField.getText()
									.length()).trim());
			viewFlipper.showPrevious();
			updateEmptyHint();
		} else {
			groupAdapter.getFilter().filter(
					searchField.getText().toString()
							.substring(
									searchField.getSpanEnd(),
									searchField.getText()
											.length()).trim());
			// Filter.filter is asynchronous. The 100 ms delay only orders the flip and hint
			// update after the request; it does not wait for the results to be published.
			new Handler().postDelayed(new Runnable() {

				@Override
				public void run() {
					viewFlipper
							.showNext();
					updateEmptyHint();
				}

			}, 100);
		}
	}

	/**
	 * Enabled with black text when either set holds an id; disabled and grey when both are empty.
	 */
	private void updateConfirmButton() {
		if (selectedContactIds.size() <= 0 && selectedGroupIds.size() <= 0) {
			confirmButton.setEnabled(false);
			confirmButton.setTextColor(Color.GRAY);
		} else {
			confirmButton.setEnabled(true);
			confirmButton.setTextColor(Color.BLACK);
		}
	}

	/**
	 * On a new thread, each contact id resolves to a one-to-one chat session and each group id to
	 * a group chat session; ids with no session are skipped, and all found sessions go to a single
	 * forwardMessage call. The sets are the activity's own, iterated as they stand when the thread
	 * runs.
	 */
	private void commitSelection(final HashSet contactIds,
			final HashSet groupIds) {
		new Thread(new Runnable() {

			@Override
			public void run() {
				ArrayList<ChatSession> destinations = new ArrayList<ChatSession>();
				Iterator contactIter = contactIds.iterator();
				while (contactIter.hasNext()) {
					int contactId = (Integer) contactIter.next();
					ChatSession destination = session.getChatManager().getChatSession(contactId, false);
					if (destination != null) {
						destinations.add(destination);
					}

				}

				Iterator groupIter = groupIds.iterator();
				while (groupIter.hasNext()) {
					int groupId = (Integer) groupIter.next();
					ChatSession destination = session.getChatManager().getChatSession(groupId, true);
					if (destination != null) {
						destinations.add(destination);
					}

				}

				session.getChatManager().forwardMessage(forwardMessage,
						destinations);
			}

		}).start();

	}

	/**
	 * Shows a short toast for MSG_SENT or MSG_ERROR using the application object as context.
	 */
	private void showResultToast(int msgCode) {
		switch (msgCode) {
		case MSG_SENT:
			Toast.makeText(getAllaRa(),
					R.string.Notification_Message_Has_Been_Sent,
					Toast.LENGTH_SHORT).show();
			break;
		case MSG_ERROR:
			Toast.makeText(getAllaRa(), R.string.Alert_39,
					Toast.LENGTH_SHORT).show();
			break;
		}
	}

	/**
	 * Receives contact changes while registered, from onResume to onStop; an update refreshes the
	 * contact list, and removal callbacks do nothing.
	 */
	private ContactListListener messageListener = new ContactListListener() {
		@Override
		public void onContactUpdated(Contact contact) {
			// Contact callbacks are posted to handler, which is created on the UI thread with the
			// activity. The refresh drops any typed filter.
			handler.post(new Runnable() {
				@Override
				public void run() {
					if (searchField != null) {
						refreshContactList("");
					}
				}

			});
		}

		@Override
		public void onContactsUpdated(ArrayList contacts) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					if (searchField != null) {
						refreshContactList("");
					}
				}

			});
		}

		@Override
		public void onContactRemoved(Contact contact) {

		}

		@Override
		public void onContactsRemoved(ArrayList contacts) {
		}
	};

	/**
	 * Same refresh as messageListener, triggered by the contact manager's general update signal.
	 */
	private ContactsUpdateListener sessionListener = new ContactsUpdateListener() {

		@Override
		public void onContactsUpdated() {
			handler.post(new Runnable() {
				@Override
				public void run() {
					if (searchField != null) {
						refreshContactList("");
					}
				}

			});
		}

	};

	/**
	 * Callbacks from the search field as names become spans or are removed. Each maps a name back
	 * to a contact or group by case-insensitive display name, checking contacts before groups.
	 */
	private SearchListener searchListener = new SearchListener() {

		@Override
		public void onNameRemoving(String text) {
			searchEnabled = false;

			refreshContactList(text);
			for (int i = 0; i < contactAdapter.getCount(); i++) {
				Cursor c = (Cursor) contactAdapter.getItem(i);
				int id = c.getInt(0);
				String displayName = c.getString(1);
				if (AccountUtils.isServiceAccount(id)) {
					displayName = displayName.replace("@", "");
				}

				if (displayName.equalsIgnoreCase(text)) {
					if (selectedContactIds.contains(id)) {
						selectedContactIds.remove(id);
						updateConfirmButton();
						return;
					}

				}
			}

			groupAdapter.getFilter().filter(text);
			handler.postDelayed(new Runnable() {

				@Override
				public void run() {
					for (int i = 0; i < groupAdapter.getCount(); i++) {
						ChatGroup group = (ChatGroup) groupAdapter.getItem(i);
						// A null name or the default-name marker string means the group's
						// generated default name is the one shown and matched.
						String displayName = (group.getName() == null || group
								.getName().equals("_?Talkbox?_Group_Default_Name__")) ? group
								.getDefaultName() : group.getName();
						if (displayName.equalsIgnoreCase(text)) {
							int id = group.getId();
							if (selectedGroupIds.contains(id)) {
								selectedGroupIds.remove(id);
								groupAdapter.notifyDataSetChanged();
								updateConfirmButton();
								return;
							}
						}
					}

				}

			}, 100);

		}

		@Override
		public void onNameAdded(String text) {
			if (singleContactTab.isSelected()) {
				refreshContactList("");
			} else {
				groupAdapter.getFilter().filter("");
			}
			updateEmptyHint();
			hideKeyboard(searchField);
			searchEnabled = true;

		}

		@Override
		public int onNameAdding(String text) {
			searchEnabled = false;

			refreshContactList(text);
			for (int i = 0; i < contactAdapter.getCount(); i++) {
				Cursor c = (Cursor) contactAdapter.getItem(i);
				int id = c.getInt(0);
				String displayName = c.getString(1);
				if (AccountUtils.isServiceAccount(id)) {
					displayName = displayName.replace("@", "");
				}

				if (displayName.equalsIgnoreCase(text)) {
					if (!selectedContactIds.contains(id)) {
						selectedContactIds.add(id);
						updateConfirmButton();
						return 1;
					} else {
						return 2;
					}
				}
			}

			groupAdapter.getFilter().filter(text);
			for (int i = 0; i < groupAdapter.getCount(); i++) {
				ChatGroup group = (ChatGroup) groupAdapter.getItem(i);
				String displayName = (group.getName() == null || group
						.getName().equals("_?Talkbox?_Group_Default_Name__")) ? group
						.getDefaultName() : group.getName();
				if (displayName.equalsIgnoreCase(text)) {
					int id = group.getId();
					if (!selectedGroupIds.contains(id)) {
						selectedGroupIds.add(id);
						groupAdapter.notifyDataSetChanged();
						updateConfirmButton();
						return 1;
					} else {
						return 2;
					}
				}
			}

			return 0;
		}

		@Override
		public void onNameRemoved(String text) {
			// Ends a removal: resets the visible tab's list, updates the hint and reopens the text
			// watcher closed by onNameRemoving.
			if (singleContactTab.isSelected()) {
				refreshContactList("");
			} else {
				groupAdapter.getFilter().filter("");
			}
			updateEmptyHint();
			searchEnabled = true;

		}

		@Override
		public void onNameDeleted(String text) {
			refreshContactList(text);
			for (int i = 0; i < contactAdapter.getCount(); i++) {
				Cursor c = (Cursor) contactAdapter.getItem(i);
				int id = c.getInt(0);
				String displayName = c.getString(1);
				if (AccountUtils.isServiceAccount(id)) {
					displayName = displayName.replace("@", "");
				}

				if (displayName.equalsIgnoreCase(text)) {
					if (selectedContactIds.contains(id)) {
						selectedContactIds.remove(id);
						updateConfirmButton();
						return;
					}
				}
			}

			groupAdapter.getFilter().filter(text);
			handler.postDelayed(new Runnable() {

				@Override
				public void run() {
					for (int i = 0; i < groupAdapter.getCount(); i++) {
						ChatGroup group = (ChatGroup) groupAdapter.getItem(i);
						String displayName = (group.getName() == null || group
								.getName().equals("_?Talkbox?_Group_Default_Name__")) ? group
								.getDefaultName() : group.getName();
						if (displayName.equalsIgnoreCase(text)) {
							int id = group.getId();
							if (selectedGroupIds.contains(id)) {
								selectedGroupIds.remove(id);
								groupAdapter.notifyDataSetChanged();
								updateConfirmButton();
								return;
							}
						}
					}

				}

			}, 100);

			if (singleContactTab.isSelected()) {
				refreshContactList("");
			} else {
				groupAdapter.getFilter().filter("");
			}
			updateEmptyHint();
		}

		@Override
		public void onTextCleared() {
			if (singleContactTab.isSelected()) {
				refreshContactList("");
			} else {
				groupAdapter.getFilter().filter("");
			}
		}

	};

	/**
	 * View holder for contact and group list rows.
	 */
	final static class ContactViewHolder {
		View listBackground;
		/**
		 * Set only by ContactCursorAdapter.createHolder; group rows built by initGroupHolder leave
		 * the header and divider fields null.
		 */
		View headerContainer;
		TextView headerText;
		ProfileImageView avatar;
		TextView displayName;
		ImageView tickImage;
		View divider;
		/**
		 * Records the theme current when the row was built; getView reuses a row only while this
		 * still equals Preferences.getCurrentTheme().
		 */
		String tagId;

		private ContactViewHolder() {
		}

		public void setTagId(String tagId) {
			this.tagId = tagId;
		}

		public String getTagId() {
			return tagId;
		}
	}

	interface ListState {
		int STATE_NONE = 0;
		int STATE_LOADING = 1;
		int STATE_EMPTY = 2;
		int STATE_FULL = 3;
		int STATE_ERROR = 5;
	}

	/**
	 * Cursor adapter over contact rows where column 0 is the id, column 1 the display name and
	 * column 2 the value passed to the avatar cache. An AlphabetIndexer on the name column
	 * supplies the sections used for row headers, fast scroll and the pinned header.
	 */
	class ContactCursorAdapter extends CursorAdapter implements
			AbsListView.OnScrollListener, SectionIndexer,
			PinnedHeaderListView.PinnedHeaderAdapter {

		private boolean showHeaders;
		private AlphabetIndexer sectionIndexer;
		/**
		 * True while the current cursor's data is valid; when it is false, section queries return
		 * -1 or a placeholder.
		 */
		private boolean sectionsReady;
		private Context context;
		/**
		 * Position of the first row given the "#" header for names outside the indexer's letters;
		 * -1 until found, and reset on each cursor change.
		 */
		private int firstSpecialPosition = -1;
		private CursorDataObserver dataObserver;
		private ContactContentObserver holder;

		/**
		 * Forwards content-change notifications, self-caused ones included, to
		 * CursorAdapter.onContentChanged.
		 */
		class ContactContentObserver extends ContentObserver {

			public ContactContentObserver() {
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

		/**
		 * Tracks the registered cursor's data state, so section lookups stop while it is
		 * invalidated.
		 */
		class CursorDataObserver extends DataSetObserver {

			private CursorDataObserver() {
			}

			@Override
			public void onChanged() {
				sectionsReady = true;
			}

			@Override
			public void onInvalidated() {
				sectionsReady = false;
			}
		}

		public ContactCursorAdapter(Context context, Cursor cursor) {
			// true turns on CursorAdapter's automatic requery on content changes.
			super(context, cursor, true);
			showHeaders = true;
			holder = new ContactContentObserver();
			dataObserver = new CursorDataObserver();
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Positions the cursor first, since both bindView and bindHeader read the current row;
			// a position the cursor cannot reach throws.
			if (!getCursor().moveToPosition(position)) {
				throw new IllegalStateException("couldn't move cursor to position " + position);
			}
			View v;
			// A recycled row is reused only when its holder was built for the current theme;
			// otherwise a new row is inflated and themed.
			if (convertView == null || convertView.getTag() == null) {
				v = newView(context, getCursor(), parent);
			} else {
				ContactViewHolder viewHolder = (ContactViewHolder) convertView.getTag();
				if (Preferences.getCurrentTheme().equals(viewHolder.getTagId())) {
					v = convertView;
				} else {
					v = newView(context, getCursor(), parent);
				}
			}

			bindView(v, context, getCursor());
			bindHeader(v, position, showHeaders);

			return v;
		}

		@Override
		public View newView(Context context, Cursor cursor, ViewGroup parent) {
			View v = getLayoutInflater().inflate(R.layout.forward_message_contact_item, parent, false);
			createHolder(v);
			return v;
		}

		@Override
		public void bindView(View view, Context context, Cursor cursor) {
			// init view
			ContactViewHolder viewHolder = (ContactViewHolder) view.getTag();
			// Service accounts drop one leading "@" from the shown name and use the
			// text_list_content1 style; other contacts use text_list_content2.
			final int contactId = cursor.getInt(0);
			final String displayName = cursor.getString(1);

			if (AccountUtils.isServiceAccount(contactId)) {
				if (displayName.startsWith("@")) {
					viewHolder.displayName.setText(displayName.substring(1));
				} else {
					viewHolder.displayName.setText(displayName);
				}
				themeManager.applyThemeToView(Preferences.getCurrentTheme(),
						"text_list_content1",
						viewHolder.displayName);
			} else {
				viewHolder.displayName.setText(displayName);
				themeManager.applyThemeToView(Preferences.getCurrentTheme(),
						"text_list_content2",
						viewHolder.displayName);
			}

			Logger.debug("membersToAdd = " + selectedContactIds);
			viewHolder.tickImage
					.setVisibility(selectedContactIds
							.contains(contactId) ? View.VISIBLE
							: View.INVISIBLE);

			getAllaRa().getAvatarCache().loadAvatar(
					contactId, cursor.getString(2), viewHolder.avatar);

		}

		/**
		 * A row gets a letter header when it is the first row of its section. Otherwise, the first
		 * row whose upper-cased name sorts after "Z" without starting with "Z" gets a "#" header;
		 * for example "_bob" becomes "_BOB", which compares greater than "Z". Finally, the divider
		 * is hidden on the row just before the next section starts.
		 */
		private void bindHeader(View convertView, int position, boolean showHeader) {
			ContactViewHolder viewHolder = (ContactViewHolder) convertView.getTag();
			if (!showHeader) {
				viewHolder.headerContainer.setVisibility(View.GONE);
				viewHolder.divider.setVisibility((position == 0) ? View.GONE : View.VISIBLE);
			} else {
				int section = getSectionForPosition(position);
				if (getPositionForSection(section) == position) {
					String title = (String) sectionIndexer.getSections()[section];
					viewHolder.headerText.setText(title);
					viewHolder.headerContainer.setVisibility(View.VISIBLE);
					viewHolder.divider.setVisibility(View.GONE);
				} else {
					Cursor cursor = getCursor();
					String theFirstChar = cursor.getString(1);
					if (firstSpecialPosition == -1 && theFirstChar.toUpperCase().compareTo("Z") > 0
							&& !theFirstChar.toUpperCase().startsWith("Z")) {
						firstSpecialPosition = position;
					}

					if (firstSpecialPosition != -1 && position == firstSpecialPosition) {
						viewHolder.headerText.setText("#");
						viewHolder.headerContainer.setVisibility(View.VISIBLE);
						viewHolder.divider.setVisibility(View.GONE);
					} else {
						viewHolder.headerContainer.setVisibility(View.GONE);
						viewHolder.divider.setVisibility(View.VISIBLE);
					}
				}

				if (getPositionForSection(section + 1) - 1 == position) {
					viewHolder.divider.setVisibility(View.GONE);
				} else {
					viewHolder.divider.setVisibility(View.VISIBLE);
				}
			}
		}

		/**
		 * Besides swapping the cursor, resets the "#" position, registers the data observer on the
		 * new cursor and rebuilds the indexer for it.
		 */
		@Override
		public void changeCursor(Cursor cursor) {
			super.changeCursor(cursor);
			firstSpecialPosition = -1;
			sectionsReady = true;
			if (cursor != null) {
				cursor.registerDataSetObserver(dataObserver);
				buildSectionIndexer(cursor);
			}
		}

		private void buildSectionIndexer(Cursor cursor) {
			if (cursor == null) {
				sectionIndexer = null;
			} else {
				// Sections are "@", then A to Z, then "#", read from column 1; configureHeader
				// shows the "@" section as "Agent".
				sectionIndexer = new AlphabetIndexer(
						cursor,
						1,
						"@ABCDEFGHIJKLMNOPQRSTUVWXYZ#");
			}
		}

		/**
		 * Builds the holder and themes every part of the row for the current theme, then stores
		 * that theme in the holder so getView can tell when the row is stale.
		 */
		private void createHolder(View view) {
			ContactViewHolder viewHolder = new ContactViewHolder();
			viewHolder.listBackground = view.findViewById(R.id.theme_listbackground);
			viewHolder.headerContainer = view.findViewById(R.id.theme_contactlistheader);
			viewHolder.headerText = (TextView) view.findViewById(R.id.header_text);
			viewHolder.headerContainer.setVisibility(View.GONE);
			viewHolder.avatar = (ProfileImageView) view.findViewById(R.id.avatar_image);
			viewHolder.displayName = (TextView) view.findViewById(R.id.displayname);
			viewHolder.tickImage = (ImageView) view.findViewById(R.id.tick_image);
			viewHolder.divider = view.findViewById(R.id.list_divider);

			view.setTag(viewHolder);

			themeManager.applyThemeToView(Preferences.getCurrentTheme(),
					"theme_list_background",
					viewHolder.listBackground);
			themeManager
					.applyThemeToView(Preferences.getCurrentTheme(),
							"theme_contactlist_header",
							viewHolder.headerContainer);
			themeManager.applyThemeToView(Preferences.getCurrentTheme(),
					"text_list_header", viewHolder.headerText);
			themeManager
					.applyThemeToView(Preferences.getCurrentTheme(),
							"theme_addtogroup_tickicon",
							viewHolder.tickImage);
			viewHolder.setTagId(Preferences.getCurrentTheme());
		}

		@Override
		public int getPositionForSection(int section) {
			Cursor cursor = getCursor();
			// -1 tells callers that no section data is available, for example while the cursor is
			// closed or invalidated.
			if (!sectionsReady || cursor == null || cursor.isClosed()) {
				return -1;
			} else {
				return sectionIndexer.getPositionForSection(section);
			}
		}

		@Override
		public int getSectionForPosition(int position) {
			Cursor cursor = getCursor();
			// Positions past the cursor's end also map to -1, so getHeaderState and bindHeader
			// never ask the indexer about missing rows.
			if (!sectionsReady || cursor == null || cursor.isClosed() || position >= cursor.getCount()) {
				return -1;
			} else {
				return sectionIndexer.getSectionForPosition(position);
			}
		}

		@Override
		public Object[] getSections() {
			Cursor cursor = getCursor();
			// A single-space placeholder section keeps fast scroll working while no real sections
			// exist.
			if (!sectionsReady || cursor == null || cursor.isClosed()) {
				return new String[] { " " };
			} else {
				return sectionIndexer.getSections();
			}
		}

		@Override
		public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
				int totalItemCount) {
			// Lets the pinned header follow the first visible row as the list scrolls.
			if (view instanceof PinnedHeaderListView) {
				((PinnedHeaderListView) view).updateHeader(firstVisibleItem);
			}
		}

		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {
		}

		@Override
		public void configureHeader(View header, int position, int alpha) {
			// The first call caches the header's text view, its original text colours and its
			// background in the tag, so later opaque frames can restore them.
			AddToGroupActivity.HeaderViewHolder viewHolder = (AddToGroupActivity.HeaderViewHolder) header.getTag();
			if (viewHolder == null) {
				viewHolder = new AddToGroupActivity.HeaderViewHolder();
				viewHolder.headerTextView = (TextView) header.findViewById(R.id.header_text);
				viewHolder.headerTextColors = viewHolder.headerTextView.getTextColors();
				viewHolder.headerBackground = header.getBackground();
				header.setTag(viewHolder);
			}

			int section = getSectionForPosition(position);
			if (section != -1) {
				String title = (String) sectionIndexer.getSections()[section];
				if (title.equals("@")) {
					title = "Agent";
				}
				viewHolder.headerTextView.setText(title);
				// At full alpha the cached background and text colours return; below it the header
				// ends up with headerColor and the text's default colour both at that alpha, for
				// example half transparent at alpha 128.
				if (alpha == 255) {
					// Opaque: use the default background, and the original text color
					header.setBackgroundDrawable(viewHolder.headerBackground);
					viewHolder.headerTextView.setTextColor(viewHolder.headerTextColors);
				} else {
					// Faded: use a translucent background color and a
					// translucent text color
					int base = 255 - alpha;
					int r = Color.red(headerColor);
					int g = Color.green(headerColor);
					int b = Color.blue(headerColor);

					header.setBackgroundColor(Color.argb(alpha, r + base * (255 - r) / 255,
							g + base * (255 - g) / 255, b + base * (255 - b) / 255));
					header.setBackgroundColor(Color.argb(alpha, r, g, b));

					int textColor = viewHolder.headerTextColors.getDefaultColor();
					viewHolder.headerTextView.setTextColor(Color.argb(alpha, Color.red(textColor),
							Color.green(textColor), Color.blue(textColor)));
				}

			}
		}

		@Override
		public int getHeaderState(int position) {
			// if cursor is empty, no header (0 = gone)
			Cursor cursor = getCursor();
			if (!sectionsReady || sectionIndexer == null || cursor.isClosed()
					|| cursor.getCount() == 0 || position < 0) {
				return 0;
			}

			// evaluate the stage of header based on up or down scrolling.
			// if next position is different section from current position then
			// current headder view will be pushed up until reaches closer to
			// upcoming
			// header (2 = pushed up)
			// if section is same between current and next then header is
			// visible (1 = visible)
			int section = getSectionForPosition(position);
			// Example: with sections starting at rows 0 and 5, row 4 returns 2 and rows 0 to 3
			// return 1.
			int nextSectionPosition = getPositionForSection(section + 1);
			if (nextSectionPosition != -1
					&& position == nextSectionPosition - 1)
				return 2;

			return 1;
		}
	}

	/**
	 * Represents a group list adapter.
	 */
	class GroupListAdapter extends BaseAdapter implements
			Filterable {

		/**
		 * Created lazily by getFilter and reused, so successive filter requests go through one
		 * Filter instance.
		 */
		private GroupFilter groupFilter;

		/**
		 * Constructor.
		 */
		public GroupListAdapter() {
		}

		/**
		 * Creates the initial view for each group item.
		 * 
		 * @param p
		 *            The parent view
		 * @return The inflated view
		 */
		public View createGroupView(ViewGroup p) {
			View v = getLayoutInflater().inflate(
					R.layout.forward_message_contact_item, p, false);

			View headerContainer = v
					.findViewById(R.id.theme_contactlistheader);
			// Group rows never show a section header or a divider.
			headerContainer.setVisibility(View.GONE);

			View listDivider = v.findViewById(R.id.list_divider);
			listDivider.setVisibility(View.GONE);
			initGroupHolder(v);

			return v;
		}

		/**
		 * Initializes the holder.
		 * 
		 * @param v
		 *            The view
		 */
		private void initGroupHolder(View v) {
			ContactViewHolder holder = new ContactViewHolder();

			holder.listBackground = v.findViewById(
					R.id.theme_listbackground);
			holder.displayName = (TextView) v
					.findViewById(R.id.displayname);
			holder.avatar = (ProfileImageView) v
					.findViewById(R.id.avatar_image);
			holder.avatar.setType(ProfileImageView.ProfileType.GORUP);
			holder.tickImage = (ImageView) v
					.findViewById(R.id.tick_image);

			v.setTag(holder);

			themeManager
					.applyThemeToView(Preferences.getCurrentTheme(),
							"theme_list_background",
							holder.listBackground);
			themeManager.applyThemeToView(Preferences.getCurrentTheme(),
					"text_list_content2", holder.displayName);

			// Records the current theme so getView can reuse this row only while that theme stays
			// in effect.
			holder.setTagId(Preferences.getCurrentTheme());
		}

		/**
		 * Binds the data of a group to the views.
		 * 
		 * @param v
		 *            The view
		 * @param group
		 *            The chat group
		 */
		public void bindGroupView(View v, ChatGroup group) {
			ContactViewHolder holder = (ContactViewHolder) v
					.getTag();
			int groupId = group.getId();

			// Set ticked
			holder.tickImage
					.setVisibility(selectedGroupIds.contains(groupId) ? View.VISIBLE
							: View.INVISIBLE);

			// Set avatar
			if (group != null) {
				// Fills three avatar slots: current members first, then removed members flagged
				// true, then empty placeholders. Example: one member and one removed member give
				// slot 0 the member, slot 1 the removed member and slot 2 a placeholder with id 0
				// and no URL.
				List<Contact> memberList = group.getMembers();

				final int size = memberList.size();
				int position = 0;
				for (; position < size && position < 3; ++position) {
					Contact contact = memberList.get(position);
					if (contact != null) {
						getAllaRa().getAvatarCache().loadGroupMemberAvatar(
								contact.getId(), contact.getAvatarUrl(),
								holder.avatar, position, false);
					} else {
						getAllaRa().getAvatarCache().loadGroupMemberAvatar(
								0, null, holder.avatar, position, false);
					}
				}
				// fill place holder
				if (position < 3) {
					List<Contact> removed = group.getRemovedMembers();
					final int removedSize = removed.size();
					int removedPosition = 0;
					for (; position < 3; ++position) {
						Contact contact = (removedPosition < removedSize) ? removed
								.get(removedPosition++) : null;
						if (contact != null) {
							getAllaRa().getAvatarCache().loadGroupMemberAvatar(
									contact.getId(), contact.getAvatarUrl(),
									holder.avatar, position, true);
						} else {
							getAllaRa().getAvatarCache().loadGroupMemberAvatar(
									0, null, holder.avatar, position,
									true);
						}
					}
				}

				// Init display name
				if ((group.getName() == null || group
						.getName().equals("_?Talkbox?_Group_Default_Name__"))) {
					// Show list of display name
					holder.displayName.setText(group.getDefaultName());
					holder.displayName
							.setTextSize(TextSizeUtils.fitTextSize(ForwardMessageActivity.this,
									14, 120, 250,
									holder.displayName
											.getText(), 10));
				} else {
					holder.displayName.setText(group.getName());
					holder.displayName.setTextSize(20);
				}
			}
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View v;
			if (convertView == null || convertView.getTag() == null) {
				v = createGroupView(parent);
			} else {
				ContactViewHolder viewHolder = (ContactViewHolder) convertView.getTag();
				if (Preferences.getCurrentTheme().equals(viewHolder.getTagId())) {
					v = convertView;
				} else {
					v = createGroupView(parent);
				}
			}

			// Rows come from displayedGroups, so positions refer to the last published filter
			// result.
			ChatGroup data = (ChatGroup) displayedGroups.get(position);
			bindGroupView(v, data);
			return v;

		}

		@Override
		public Filter getFilter() {
			if (groupFilter == null) {
				groupFilter = new GroupFilter();
			}

			return groupFilter;
		}

		@Override
		public int getCount() {
			return displayedGroups.size();
		}

		@Override
		public Object getItem(int position) {
			return displayedGroups.get(
					position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		class GroupFilter extends Filter {

			private GroupFilter() {
			}

			@Override
			protected FilterResults performFiltering(CharSequence prefix) {
				FilterResults results = new FilterResults();

				if (prefix == null || prefix.length() == 0) {
					ArrayList list;
					synchronized (listLock) {
						list = new ArrayList(
								allGroups);
					}
					results.values = list;
					results.count = list.size();
				} else {
					String prefixString = prefix.toString().toLowerCase();

					ArrayList values;
					synchronized (listLock) {
						values = new ArrayList(
								allGroups);
					}

					final int count = values.size();
					final ArrayList newValues = new ArrayList();

					for (int i = 0; i < count; i++) {
						final ChatGroup value = (ChatGroup) values.get(i);
						final String valueText = (value == null) ? null
								: (value.getName() == null || value
										.getName().equals(
												"_?Talkbox?_Group_Default_Name__")) ? value
								.getDefaultName().toLowerCase() : value
								.getName().toLowerCase();

						// First match against the whole, non-splitted value
						if (valueText != null) {
							if (valueText.startsWith(prefixString)) {
								newValues.add(value);
							} else {
								final String[] words = valueText
										.split(" ");
								final int wordCount = words.length;

								for (int k = 0; k < wordCount; k++) {
									if (words[k].contains(prefixString)) {
										newValues.add(value);
										break;
									}
								}
							}
						}
					}

					results.values = newValues;
					results.count = newValues.size();
				}

				return results;
			}

			@Override
			protected void publishResults(CharSequence constraint,
					FilterResults results) {
				displayedGroups = (ArrayList) results.values;
				if (results.count > 0) {
					notifyDataSetChanged();
				} else {
					notifyDataSetInvalidated();
				}

				// Update the empty-list hint
				updateEmptyHint();
			}
		}

	}

	/**
	 * Passes a new empty list as the second query argument; a null or empty filter lists all
	 * members sorted by name, and anything else searches with the same order.
	 */
	private Cursor queryMembers(String filter) {
		ArrayList membersToRemove = new ArrayList();
		if (TextUtils.isEmpty(filter)) {
			return session.getContactQuery().queryMembers(
					ContactQuery.SortOrder.DISPLAYNAME_ASC, membersToRemove);
		} else {
			return session.getContactQuery().searchMembers(
					ContactQuery.SortOrder.DISPLAYNAME_ASC, membersToRemove,
					filter);
		}
	}

	/**
	 * Moves the activity's cursor management from the old cursor to the new one, then changeCursor
	 * swaps it in, CursorAdapter closes the old cursor, and the sections are rebuilt.
	 */
	private void refreshContactList(String filter) {
		Cursor cursor = queryMembers(filter);

		if (contactAdapter.getCursor() != null) {
			stopManagingCursor(contactAdapter.getCursor());
		}
		if (cursor != null) {
			startManagingCursor(cursor);
		}

		contactAdapter.changeCursor(cursor);
	}

	/**
	 * The hint is shown when the visible tab's adapter has no rows.
	 */
	private void updateEmptyHint() {
		if (singleContactTab.isSelected()) {
			updateNoRecentText(contactAdapter.getCount() <= 0 ? false : true);
		} else {
			updateNoRecentText(groupAdapter.getCount() <= 0 ? false : true);
		}
	}

	@Override
	protected void updateNoRecentText(boolean hasData) {
		int visibility = hasData ? View.INVISIBLE : View.VISIBLE;
		if (singleContactTab.isSelected()) {
			noRecentText = (TextView) findViewById(R.id.textNoRecentConversation);
		} else {
			noRecentText = (TextView) findViewById(R.id.textNoRecentConversation2);
		}
		noRecentText.setVisibility(visibility);
		themeManager.applyThemeToView(Preferences.getCurrentTheme(),
				"text_hint_label", noRecentText);
	}
}
