/*
 * Shows the current account's contacts as a searchable, alphabetically sectioned list with a
 * pinned section header and a count footer. Tapping a contact either opens its details or forwards
 * a pending share (an image stream, shared text or the SHARE_OPTION_EXTRA text) into a chat with
 * that contact. Data flows from queryContacts, through refreshContacts or the adapter's filter,
 * into ContactCursorAdapter.changeCursor, which rebuilds the AlphabetIndexer, the footer and the
 * empty-state label. Contact-manager listeners are registered in onResume and removed in onStop,
 * and they post refreshes to the main-thread handler. shareType is set in onCreate from the
 * launching intent, decides what a tap does, and is cleared once a chat is opened.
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
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.AlphabetIndexer;
import android.widget.Button;
import android.widget.CursorAdapter;
import android.widget.EditText;
import android.widget.FilterQueryProvider;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.torvedor.talkbox.view.PinnedHeaderListView;
import com.torvedor.talkbox.view.ProfileImageView;

import java.util.ArrayList;

import unnamed.AccountUtils;
import unnamed.ApiResult;
import unnamed.AppGlobals;
import unnamed.ChatSession;
import unnamed.Contact;
import unnamed.ContactListListener;
import unnamed.ContactQuery;
import unnamed.ContactsUpdateListener;
import unnamed.Logger;
import unnamed.Preferences;
import unnamed.Session;

public class ContactActivity extends TalkBoxActivity {

    /**
     * Intent extra carrying text to share. Its presence in the launching intent sets shareType to
     * "text", and startChatWithText passes the chosen text on under the same key.
     */
    public static final String SHARE_OPTION_EXTRA = "share_via_inapp_share_option";

	/**
	 * First visible row and its top offset in pixels, saved in onStop and restored in onResume.
	 * Being static, they are shared by every instance of this activity until resetScrollPosition
	 * zeroes them.
	 */
	private static int savedScrollPosition;

	private static int savedScrollTop;

    interface ViewTypes {

		int TYPE_A = 0;

		int TYPE_B = 1;

		int TYPE_C = 2;

		int TYPE_D = 3;

		int TYPE_E = 4;

		int TYPE_F = 5;
	}

    /**
     * Per-row view cache that initHolder stores as the row view's tag. themeName records the theme
     * the row was inflated under, so getView can discard rows built for a different theme.
     */
    static final class ContactHolder {

		private ContactHolder() {
		}

		View background;

		View headerLayout;

		TextView headerText;

		ProfileImageView avatarImage;

		TextView displayNameText;

		View divider;

		private String themeName;

		public void setThemeName(String theme) {
			this.themeName = theme;
		}

		public String getThemeName() {
			return this.themeName;
		}
	}

	/**
	 * Tag cache for the pinned header view. It holds the header's original text colors and
	 * background so configureHeader can restore them when the header is fully opaque.
	 */
	static final class HeaderHolder {
		public TextView headerText;

		public ColorStateList defaultTextColors;

		public Drawable defaultBackground;
	}

    /**
     * Removes one contact off the main thread while a non-cancelable indeterminate progress dialog
     * is shown, then refreshes the list on success or shows an error alert. deleteContact starts
     * it with a single Integer id.
     */
    class RemoveContactTask extends AsyncTask {

		private ProgressDialog progressDialog = null;

		private int contactId;

		public RemoveContactTask() {
			progressDialog = new ProgressDialog(ContactActivity.this);
			progressDialog.setIndeterminate(true);
			// Not cancelable, so the user cannot dismiss it; showResult is what closes it.
			progressDialog.setCancelable(false);
		}

		@Override
		protected void onPreExecute() {
			progressDialog.show();
		}

		@Override
		protected Object doInBackground(Object... params) {
			// Arguments arrive as Object[]. The cast holds because deleteContact executes the task
			// with an Integer[], which becomes the params array itself.
			return removeContact((Integer[]) params);
		}

		@Override
		protected void onPostExecute(Object result) {
			showResult((ApiResult) result);
		}

		/**
		 * Takes the first id only and calls ContactManager.removeContact with it on the background thread.
		 */
		protected ApiResult removeContact(Integer... ids) {
			// An empty argument array throws ArrayIndexOutOfBoundsException here, on the
			// background thread.
			contactId = ids[0];
			return getAllaRa().getCurrentAccount().getContactManager().removeContact(contactId);
		}

		protected void showResult(ApiResult result) {
			// Runs on the main thread. When the activity is finishing nothing is touched, so no
			// dialog is shown on a closing window.
			if (!ContactActivity.this.isFinishing()) {
				if (progressDialog.isShowing()) {
					progressDialog.dismiss();
				}
				// A cancelled task dismisses its progress dialog but neither refreshes nor alerts.
				if (!isCancelled()) {
					if (result != null && result.isSuccess()) {
						refreshContacts();
					} else {
						AlertDialog.Builder builder = new AlertDialog.Builder(ContactActivity.this);
						// A null result falls back to the generic Alert_10 string; otherwise the
						// result's own message is shown.
						builder.setMessage((result != null) ? result.getMessage() : getString(R.string.Alert_10));
						builder.setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
							}
						});
						builder.show();
					}
				}
			}
		}
	}


	/**
	 * Cursor-backed adapter for the contact list. It also supplies the alphabet sections for fast
	 * scroll, drives the pinned header through onScroll, and decides per row whether a section
	 * header or a divider shows. It expects cursor column 0 to be the contact id, 1 the display
	 * name, 2 the avatar key and 5 the network.
	 */
	class ContactCursorAdapter extends CursorAdapter implements AbsListView.OnScrollListener,
			SectionIndexer, PinnedHeaderListView.PinnedHeaderAdapter {

		/**
		 * True while the current cursor holds valid data. Every indexer lookup checks it together
		 * with the cursor being open, because the AlphabetIndexer reads the cursor directly.
		 */
		private boolean cursorReady;

		private boolean showSections;

		/**
		 * Position of the first row whose display-name initial differs from its indexer section;
		 * that row is headed with "#". It is -1 until such a row is found and is reset on every
		 * cursor change.
		 */
		private int pinnedPosition;

		private AlphabetIndexer sectionIndexer;

		private ContactContentObserver contentObserver;

		private DataSetObserver cursorObserver;

		private Context context;

		class ContactContentObserver extends ContentObserver {

			public ContactContentObserver() {
				// The Handler binds to the thread that constructs the observer, so onChange runs
				// on that thread.
				super(new Handler());
			}

			@Override
			public boolean deliverSelfNotifications() {
				return true;
			}

			@Override
			public void onChange(boolean selfChange) {
				ContactCursorAdapter.this.onContentChanged();
			}
		}

		/**
		 * Tracks whether the cursor is valid through the cursor's DataSetObserver callbacks. It is
		 * registered on each new cursor in changeCursor.
		 */
		class CursorObserver extends DataSetObserver {

			private CursorObserver() {
			}

			@Override
			public void onChanged() {
				cursorReady = true;
				Logger.debug("cursor changed");
			}

			@Override
			public void onInvalidated() {
				cursorReady = false;
				Logger.debug("cursor invalid");
			}
		}

		public ContactCursorAdapter(Context adapterContext, Cursor cursor) {
			super(adapterContext, cursor, true);
			showSections = true;
			pinnedPosition = -1;
			contentObserver = new ContactContentObserver();
			cursorObserver = new CursorObserver();
			context = adapterContext;
		}

		@Override
		public View getView(int position, View view, ViewGroup group) {
			// A position the cursor cannot reach throws instead of binding stale data.
			if (!getCursor().moveToPosition(position))
				throw new IllegalStateException((new StringBuilder()).append("couldn't move cursor to position ")
						.append(position).toString());
			// A recycled row is reused only if it carries a ContactHolder built under the current
			// theme. Otherwise a fresh row is inflated and themed, so a theme switch never leaves
			// rows in old colors.
			if (view == null || view.getTag() == null
					|| !Preferences.getCurrentTheme().equals(((ContactHolder) view.getTag()).getThemeName())) {
				view = newView(context, getCursor(), group);
			}
			bindView(view, context, getCursor());
			// Section header visibility is decided after binding because it reads the display name
			// at the cursor's current position, which moveToPosition set above.
			bindSectionHeader(view, position, showSections);
			return view;
		}

		@Override
		public View newView(Context viewContext, Cursor cursor, ViewGroup group) {
			LayoutInflater inflater = getLayoutInflater();
			View view = inflater.inflate(R.layout.list_item_contact, group, false);
			initHolder(view);
			return view;
		}

		@Override
		public void bindView(View view, Context context, Cursor cursor) {
			ContactHolder holder = (ContactHolder) view.getTag();
			int id = cursor.getInt(0);
			String displayName = cursor.getString(1);
			// Service accounts, as AccountUtils judges them by id, drop one leading "@" from the
			// name (for example "@News" shows as "News") and use the content1 text style. Other
			// contacts keep the name as is and use content2.
			if (AccountUtils.isServiceAccount(id)) {
				if (displayName.startsWith("@"))
					holder.displayNameText.setText(displayName.substring(1));
				else
					holder.displayNameText.setText(displayName);
				themeManager.applyThemeToView(Preferences.getCurrentTheme(), "text_list_content1", holder.displayNameText);
			} else {
				holder.displayNameText.setText(displayName);
				themeManager.applyThemeToView(Preferences.getCurrentTheme(), "text_list_content2", holder.displayNameText);
			}
			holder.avatarImage.setNetwork(cursor.getInt(5));
			String lastAvatarKey = cursor.getString(2);
			// The avatar is loaded through the shared cache, keyed by contact id, with the
			// cursor's avatar key passed alongside.
			getAllaRa().getAvatarCache().loadAvatar(Integer.valueOf(id), lastAvatarKey, holder.avatarImage);
		}

		/**
		 * With sections off, no header shows and only the first row hides its divider. With
		 * sections on, the first row of each indexer section shows that section's title, and any
		 * later row shows "#" only if it is pinnedPosition.
		 */
		private void bindSectionHeader(View view, int position, boolean showSection) {
			ContactHolder holder = (ContactHolder) view.getTag();
			if (!showSection) {
				holder.headerLayout.setVisibility(View.GONE);
				holder.divider.setVisibility((position == 0) ? View.GONE : View.VISIBLE);
			} else {
				int section = getSectionForPosition(position);
				if (getPositionForSection(section) == position) {
					String title = (String) sectionIndexer.getSections()[section];
					holder.headerText.setText(title);
					holder.headerLayout.setVisibility(View.VISIBLE);
					holder.divider.setVisibility(View.GONE);
				} else {
					String displayName = getCursor().getString(1);
					String sectionTitle = (String) sectionIndexer.getSections()[section];
					// Takes the uppercased first character of the name; an empty display name
					// would throw StringIndexOutOfBoundsException.
					String title = displayName.substring(0, 1).toUpperCase();
					// Remember the first row whose initial does not match its section; it starts the "#" group
					if (pinnedPosition == -1 && !title.equals(sectionTitle))
						pinnedPosition = position;
					// pinnedPosition is set by the first mismatching row bound after a cursor
					// change, so the "#" header follows binding order. For example, if rows 40 to
					// 45 all fail the match and row 40 is bound first, only row 40 shows "#".
					if (pinnedPosition != -1 && position == pinnedPosition) {
						holder.headerText.setText("#");
						holder.headerLayout.setVisibility(View.VISIBLE);
						holder.divider.setVisibility(View.GONE);
					} else {
						holder.headerLayout.setVisibility(View.GONE);
						holder.divider.setVisibility(View.VISIBLE);
					}
				}
				// This replaces the divider visibility chosen above: the divider is hidden only on
				// the row just before the next section's first position. For example, if section B
				// starts at row 7, row 6 hides its divider.
				boolean isLastItem = getPositionForSection(section + 1) - 1 == position;
				if (isLastItem)
					holder.divider.setVisibility(View.GONE);
				else
					holder.divider.setVisibility(View.VISIBLE);
			}
		}

		@Override
		public void changeCursor(Cursor cursor) {
			// The superclass swaps in the new cursor and closes the old one. pinnedPosition is
			// then cleared because row positions no longer refer to the same contacts.
			super.changeCursor(cursor);
			pinnedPosition = -1;
			// Marked ready at once, since the cursor observer only reports later changes.
			cursorReady = true;
			if (cursor != null) {
				cursor.registerDataSetObserver(cursorObserver);
				updateIndexer(cursor);
				// The count footer shows only for the unfiltered list with at least one contact;
				// during a search or on an empty list it is hidden.
				if (TextUtils.isEmpty(searchField.getText().toString()) && cursor.getCount() > 0) {
					footerView.show();
					footerView.setCount(cursor.getCount());
				} else {
					footerView.hide();
				}
				// Chooses the empty-state text: Login_24 when no search text is entered,
				// No_Results when a search found nothing. The label is hidden whenever the cursor
				// has rows.
				updateEmptyView(TextUtils.isEmpty(searchField.getText().toString()) ? getString(R.string.Login_24)
						: getString(R.string.No_Results), cursor.getCount() > 0);
			}
		}

		private void updateIndexer(Cursor cursor) {
			if (cursor == null) {
				sectionIndexer = null;
			} else {
				// Sections come from column 1 (the display name) over the alphabet "
				// @ABCDEFGHIJKLMNOPQRSTUVWXYZ#". Section 0 is the space, 1 is "@", 2 to 27 are A
				// to Z, and 28 is "#".
				sectionIndexer = new AlphabetIndexer(cursor, 1, " @ABCDEFGHIJKLMNOPQRSTUVWXYZ#");
			}
		}

		/**
		 * Builds the row's ContactHolder, stores it as the view tag, and applies the current theme
		 * to background, header and header text once at inflation. bindView only re-themes the
		 * name text.
		 */
		private void initHolder(View view) {
			ContactHolder holder = new ContactHolder();
			holder.background = view.findViewById(R.id.theme_listbackground);
			holder.headerLayout = view.findViewById(R.id.theme_contactlistheader);
			holder.headerText = (TextView) view.findViewById(R.id.header_text);
			holder.avatarImage = (ProfileImageView) view.findViewById(R.id.avatar_image);
			holder.displayNameText = (TextView) view.findViewById(R.id.displayname);
			holder.divider = view.findViewById(R.id.list_divider);
			view.setTag(holder);
			themeManager.applyThemeToView(Preferences.getCurrentTheme(), "theme_list_background", holder.background);
			themeManager.applyThemeToView(Preferences.getCurrentTheme(), "theme_contactlist_header", holder.headerLayout);
			themeManager.applyThemeToView(Preferences.getCurrentTheme(), "text_list_header", holder.headerText);
			holder.setThemeName(Preferences.getCurrentTheme());
		}

		@Override
		public int getPositionForSection(int section) {
			Cursor cursor = getCursor();
			// Returns -1 whenever the cursor is missing, closed or marked invalid, so callers must
			// handle -1.
			if (cursorReady && cursor != null && !cursor.isClosed())
				return sectionIndexer.getPositionForSection(section);
			else
				return -1;
		}

		@Override
		public int getSectionForPosition(int position) {
			Cursor cursor = getCursor();
			// Positions at or past the cursor count also yield -1, which covers the footer row's
			// position.
			if (cursorReady && cursor != null && !cursor.isClosed() && position < cursor.getCount())
				return sectionIndexer.getSectionForPosition(position);
			else
				return -1;
		}

		@Override
		public Object[] getSections() {
			Cursor cursor = getCursor();
			// Without a usable cursor a single blank section is reported, so fast scroll still
			// gets a non-empty section array.
			if (cursorReady && cursor != null && !cursor.isClosed())
				return sectionIndexer.getSections();
			else
				return (new String[] { " " });
		}

		@Override
		public void onScroll(AbsListView listView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
			// Only a PinnedHeaderListView gets header updates, with the first visible item as the
			// reference position.
			if (listView instanceof PinnedHeaderListView)
				((PinnedHeaderListView) listView).updateHeader(firstVisibleItem);
		}

		@Override
		public void onScrollStateChanged(AbsListView absListview, int i) {
		}

		/**
		 * Receives the header view, a row position and an alpha from 0 to 255. It sets the title
		 * to that row's section, showing "@" as "Agent", and leaves the header untouched when the
		 * section is -1.
		 */
		@Override
		public void configureHeader(View view, int position, int alpha) {
			HeaderHolder holder = (HeaderHolder) view.getTag();
			if (holder == null) {
				holder = new HeaderHolder();
				holder.headerText = (TextView) view.findViewById(R.id.header_text);
				holder.defaultTextColors = holder.headerText.getTextColors();
				holder.defaultBackground = view.getBackground();
				view.setTag(holder);
			}
			int section = getSectionForPosition(position);
			if (section != -1) {
				String title = (String) sectionIndexer.getSections()[section];
				if (title.equals("@")) {
					title = "Agent";
				}
				holder.headerText.setText(title);
				// At full opacity, the original background and text colors cached in HeaderHolder
				// are restored.
				if (alpha == 255) {
					view.setBackgroundDrawable(holder.defaultBackground);
					holder.headerText.setTextColor(holder.defaultTextColors);
				} else {
					// Splits headerBackgroundColor into its red, green and blue bytes.
					int alphaR = headerBackgroundColor >> 16 & 0xff;
					int alphaG = headerBackgroundColor >> 8 & 0xff;
					int alphaB = headerBackgroundColor & 0xff;
					int nAlpha = 255 - alpha;
					view.setBackgroundColor(Color.argb(alpha, alphaR + ((255 - alphaR) * nAlpha) / 255, alphaG
							+ ((255 - alphaG) * nAlpha) / 255, alphaB + ((255 - alphaB) * nAlpha) / 255));
					// The background ends up as headerBackgroundColor's RGB at the given alpha.
					// For example, alpha 128 on 0xFF3366CC gives ARGB 0x803366CC.
					view.setBackgroundColor(Color.argb(alpha, alphaR, alphaG, alphaB));
					// The title keeps its default color's RGB with the same alpha, so text and
					// background fade together.
					int defaultColor = holder.defaultTextColors.getDefaultColor();
					holder.headerText.setTextColor(Color.argb(alpha, Color.red(defaultColor),
							Color.green(defaultColor), Color.blue(defaultColor)));
				}
			}
		}

		@Override
		public int getHeaderState(int position) {
			Cursor cursor = getCursor();
			if (cursorReady && sectionIndexer != null && cursor != null && !cursor.isClosed()
					&& cursor.getCount() != 0 && position >= 0) {
				int section = getSectionForPosition(position);
				int nextSectionPosition = getPositionForSection(section + 1);
				if (nextSectionPosition != -1 && position == nextSectionPosition - 1)
					return 2;
				return 1;
			} else {
				return 0;
			}
		}
	}

	/**
	 * List footer that shows the contact count on a grey band, padded by headerPadding above and
	 * below. changeCursor shows or hides it.
	 */
	class FooterView extends LinearLayout {

		private TextView countText;

		public FooterView() {
			super(ContactActivity.this);
			countText = new TextView(ContactActivity.this);
			countText.setTextSize(16F);
			countText.setTextColor(0xff444444);
			countText.setSingleLine();
			countText.setGravity(Gravity.CENTER);
			setOrientation(LinearLayout.VERTICAL);
			setGravity(Gravity.CENTER);
			setBackgroundColor(Color.parseColor("#DDDDDD"));
			setPadding(0, headerPadding, 0, headerPadding);
			addView(countText, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
			// Uses AbsListView layout params because the view is added to the list as a footer.
			setLayoutParams(new android.widget.AbsListView.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		}

		public void setCount(int count) {
			// Formats Contacts_12_f with the count as its only argument.
			countText.setText(getString(R.string.Contacts_12_f, new Object[] { Integer.valueOf(count) }));
		}

		public void hide() {
			countText.setVisibility(View.GONE);
			setVisibility(View.GONE);
		}

		public void show() {
			countText.setVisibility(View.VISIBLE);
			setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Zeroes the shared scroll state so the next resume starts at the top of the list.
	 */
	public static void resetScrollPosition() {
		savedScrollPosition = 0;
		savedScrollTop = 0;
	}

	/**
	 * Used as the value zero: the first child index, no cache color hint, and zero divider height.
	 */
	private final static int INITIAL_INDEX = 0;

	/**
	 * 15 dp converted to pixels once, when the class loads; used as the footer's vertical padding.
	 */
	private final static int headerPadding = AppGlobals.dpToPx(15F);

	private Session session;

	private int selectedContactId;

	/**
	 * Kind of pending share taken from the launching intent: "image", "text", "googlemap", or null
	 * for no share. It decides what tapping a contact does, and clearPendingShare resets it.
	 */
	private String shareType = null;

	/**
	 * Chat session for the tapped contact. The item click handler looks it up, and sendImageToChat
	 * reads its target id and group flag.
	 */
	private ChatSession selectedContact;

	private LinearLayout rootLayout;

	private PinnedHeaderListView contactList;

	/**
	 * Only ever assigned a ContactCursorAdapter, which is cast back where the scroll listener is
	 * set.
	 */
	private CursorAdapter adapter;

	/**
	 * Header background color from resources, blended with the fade alpha in configureHeader.
	 */
	private int headerBackgroundColor;

	private FooterView footerView;

	private EditText searchField;

	private Button clearButton;

	private FrameLayout searchBarBackground;

	private ImageView searchIcon;

	private MenuItem menuItemFirst;

	private MenuItem menuItemSecond;

	/**
	 * Created with the activity, so posted runnables run on the main thread. Listener callbacks
	 * hop onto it before touching the adapter.
	 */
	private Handler handler = new Handler();

	private TextView noRecentText;

	/**
	 * Reloads the list when one or several contacts change. The removal callbacks are empty; a
	 * successful RemoveContactTask refreshes on its own.
	 */
	private ContactListListener contactListener = new ContactListListener() {

		@Override
		public void onContactUpdated(Contact contact) {
			handler.post(new Runnable() {

				@Override
				public void run() {

					refreshContacts();
				}

			});
		}

		@Override
		public void onContactRemoved(Contact contact) {
		}

		@Override
		public void onContactsUpdated(ArrayList contacts) {
			handler.post(new Runnable() {

				@Override
				public void run() {

					refreshContacts();
				}
			});
		}

		@Override
		public void onContactsRemoved(ArrayList contacts) {
		}
	};

    /**
     * Reloads the list, through the handler, after a contacts sync reports updates.
     */
    private ContactsUpdateListener syncListener = new ContactsUpdateListener() {

		@Override
		public void onContactsUpdated() {
			handler.post(new Runnable() {

				@Override
				public void run() {
					refreshContacts();
				}
			});
		}
	};

    @Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// Returns before building any view when receiverRegistered is false. onResume then skips
		// its work because session and adapter stay null.
		if (!receiverRegistered)
			return;
		session = getAllaRa().getCurrentAccount();
		// Without a current account there is nothing to list, so the activity closes.
		if (session == null)
		{
			Logger.error("Fail to get the session");
			finish();
			return;
		}
		Intent intent = getIntent();
		Bundle bundle = intent.getExtras();
		// A send intent with a stream becomes an "image" share, and one with text becomes a
		// "googlemap" share. Other actions leave shareType null.
		if (android.content.Intent.ACTION_SEND.equals(intent.getAction()) && bundle != null)
		{
			if (bundle.containsKey("android.intent.extra.STREAM"))
			{
                this.shareType = "image";
            }
            else if (bundle.containsKey("android.intent.extra.TEXT"))
			{
                this.shareType = "googlemap";
            }
        }

        // SHARE_OPTION_EXTRA takes precedence over both, turning any launch that carries it into a
        // "text" share.
        if (intent.getStringExtra(SHARE_OPTION_EXTRA) != null) {
            shareType = "text";
        }

        // Order matters: initViews builds the views and sets searchField, setContentView
        // attaches them so updateEmptyView can find its label, and applyTheme then runs
        // refreshContacts, which reads searchField.
        initViews();
        setContentView(rootLayout);
        applyTheme();
    }

    /**
     * Registers the contact listeners, reloads the cursor, and restores the saved scroll position
     * only if it still lies inside the new cursor. For example, saved row 12 with top -30 is
     * restored only if the list has at least 13 rows.
     */
    public void onResume()
	{
		super.onResume();
		if (session != null)
		{
			session.getContactManager().addContactListListener(contactListener);
			session.getContactManager().addContactsUpdateListener(syncListener);
			// Clears focus so the search field does not take it when the screen returns.
			searchField.clearFocus();
		}
		if (adapter != null)
		{
			refreshContacts();
			if (savedScrollPosition >= 0 && adapter.getCursor() != null
					&& savedScrollPosition < adapter.getCursor().getCount())
				contactList.setSelectionFromTop(savedScrollPosition, savedScrollTop);
		}
	}

    /**
     * Unregisters the listeners added in onResume and records the first visible row and its pixel
     * offset. With no child at index 0, the offset is 0.
     */
    public void onStop()
	{
		super.onStop();
		if (session != null)
		{
			session.getContactManager().removeContactListListener(contactListener);
			session.getContactManager().removeContactsUpdateListener(syncListener);
		}
		if (contactList != null)
		{
			savedScrollPosition = contactList.getFirstVisiblePosition();
			View view = contactList.getChildAt(INITIAL_INDEX);
			savedScrollTop = view != null ? view.getTop() : INITIAL_INDEX;
		}
	}

    public void onDestroy()
	{
		super.onDestroy();
	}

	/**
	 * Both branches sort by display name ascending, which the AlphabetIndexer needs. An empty
	 * string lists every contact; anything else runs a search.
	 */
	private Cursor queryContacts(String s)
	{
		return TextUtils.isEmpty(s) ? session.getContactQuery().queryContacts(ContactQuery.SortOrder.DISPLAYNAME_ASC) : session.getContactQuery().searchContacts(
				ContactQuery.SortOrder.DISPLAYNAME_ASC, s.toString());
	}

	/**
	 * Replaces the adapter's cursor with a fresh query for the current search text. The activity
	 * stops managing the cursor that changeCursor is about to close and manages the new one across
	 * its lifecycle. initViews must have run, because adapter and searchField are read here.
	 */
	private void refreshContacts()
	{
		Cursor cursor = queryContacts(searchField.getText().toString());
		if (adapter.getCursor() != null)
			stopManagingCursor(adapter.getCursor());
		if (cursor != null)
			startManagingCursor(cursor);
		adapter.changeCursor(cursor);
	}

    /**
     * Builds a fresh pinned header view under the current theme, re-themes the search bar and the
     * empty-state label, then reloads the list. initViews must have run first, because
     * contactList, the search views and the adapter are used here.
     */
    @Override
	public void applyTheme()
	{
		super.applyTheme();
		View view = getLayoutInflater().inflate(R.layout.list_item_header, contactList, false);
		RelativeLayout headertable = (RelativeLayout) view.findViewById(R.id.theme_contactlistheader);
		TextView headerText = (TextView) headertable.findViewById(R.id.header_text);
        themeManager.applyThemeToView(Preferences.getCurrentTheme(), "text_list_header", headerText);
		themeManager.applyThemeToView(Preferences.getCurrentTheme(), "theme_contactlist_header", headertable);
		contactList.setPinnedHeaderView(view);
		themeManager.applyThemeToView(Preferences.getCurrentTheme(), "theme_search_bar", searchBarBackground);
		themeManager.applyThemeToView(Preferences.getCurrentTheme(), "theme_search_icon", searchIcon);
		themeManager.applyThemeToView(Preferences.getCurrentTheme(), "theme_search_clear_button", clearButton);
		themeManager.applyThemeToView(Preferences.getCurrentTheme(), "edittext_search_contacts", searchField);
		if (noRecentText != null)
			themeManager.applyThemeToView(Preferences.getCurrentTheme(), "text_hint_label", noRecentText);
		refreshContacts();
	}

    private void initViews()
	{
        // Starts without a cursor; the first one arrives through refreshContacts, called from
        // applyTheme.
        adapter = new ContactCursorAdapter(this, null);
		// Filtering runs this query off the main thread. The returned cursor is then passed to
		// changeCursor, which refreshes the indexer, the footer and the empty-state label.
		adapter.setFilterQueryProvider(new FilterQueryProvider() {

			public Cursor runQuery(CharSequence charsequence)
			{
				Cursor cursor = queryContacts(charsequence.toString());
				if (adapter.getCursor() != null)
					stopManagingCursor(adapter.getCursor());
				if (cursor != null)
					startManagingCursor(cursor);
				return cursor;
			}
		});
		headerBackgroundColor = getResources().getColor(R.color.header_background);
		rootLayout = (LinearLayout) LayoutInflater.from(this).inflate(R.layout.contacts_list, null);
		clearButton = (Button) rootLayout.findViewById(R.id.clear_button);
		contactList = (PinnedHeaderListView) rootLayout.findViewById(R.id.contacts_list);
		View view = getLayoutInflater().inflate(R.layout.list_item_header, contactList, false);
		RelativeLayout headerTable = (RelativeLayout) view.findViewById(R.id.theme_contactlistheader);
		TextView headText = (TextView) headerTable.findViewById(R.id.header_text);
		footerView = new FooterView();
		// The footer is added before setAdapter, which older list views require for footers to
		// appear.
		contactList.addFooterView(footerView);
		contactList.setAdapter(adapter);
		contactList.setPinnedHeaderView(view);
		contactList.setCacheColorHint(INITIAL_INDEX);
		contactList.setSelector(new ColorDrawable(0));
		contactList.setDividerHeight(INITIAL_INDEX);
		// The adapter doubles as the scroll listener, so the pinned header follows the first
		// visible row.
		contactList.setOnScrollListener((ContactCursorAdapter) adapter);
		contactList.setFastScrollEnabled(true);
		contactList.setScrollingCacheEnabled(false);
		contactList.setOnItemClickListener(new android.widget.AdapterView.OnItemClickListener() {

			public void onItemClick(AdapterView adapterView, View view, int i, long l)
			{
				// Taps on the footer row are ignored.
				if (!(view instanceof FooterView))
				{
					Cursor cursor = (Cursor) adapter.getItem(i);
					selectedContactId = cursor.getInt(0);
					selectedContact = session.getChatManager().getChatSession(selectedContactId, false);
					// A contact with no chat session closes this screen instead of opening
					// anything.
					if (selectedContact != null)
					{
						if (shareType != null)
						{
							Intent shareIntent;
							if (shareType.equals("image"))
							{
								shareIntent = getIntent();
								Bundle extraInfo = shareIntent.getExtras();
								if (
                                        android.content.Intent.ACTION_SEND.equals(shareIntent.getAction()) && extraInfo.containsKey("android.intent.extra.STREAM"))
								{
									// Any exception while reading the stream or starting the send
									// is logged, and the tap does nothing else.
									try
									{
										Uri streamUri = (Uri) extraInfo.getParcelable("android.intent.extra.STREAM");
										// Contact id 2 receives the image only when
										// getFacebookSession is non-null, and id 4 only when
										// getTwitterAccessToken is non-null. Otherwise a plain
										// chat with that contact opens. Any other contact gets the
										// image.
										switch (selectedContactId)
										{
										case 2:
											if (Preferences.getFacebookSession() != null)
											{
												sendImageToChat(streamUri);
												break;
											}
											startChatWithId(selectedContactId);
											break;

										case 4:
											if (Preferences.getTwitterAccessToken() != null)
											{
												sendImageToChat(streamUri);
												break;
											}
											startChatWithId(selectedContactId);
											break;

										default:
											sendImageToChat(streamUri);
											break;
										}
									}
									catch (Exception img)
									{
										Log.e(getClass().getName(), img.toString());
									}
								}
							} else if (shareType.equals("text"))
							{
								// For contacts 2 and 4 without a service token, openChatWithSelectedContact
								// opens a chat without the shared text.
								String string = getIntent().getExtras().getString(SHARE_OPTION_EXTRA);
								switch (selectedContactId)
								{
								case 2:
									if (Preferences.getFacebookSession() != null)
									{
										startChatWithText(string);
										break;
									}
									openChatWithSelectedContact();
									break;

								case 4:
									if (Preferences.getTwitterAccessToken() != null)
									{
										startChatWithText(string);
										break;
									}
									openChatWithSelectedContact();
									break;

								default:
									startChatWithText(string);
									break;
								}
							}
							else if (shareType.equals("googlemap"))
							{
								// A "googlemap" share forwards the send intent's EXTRA_TEXT under
								// the same per-contact rules as a "text" share.
								String string = getIntent().getExtras().getString("android.intent.extra.TEXT");
								switch (selectedContactId)
								{
								case 2:
									if (Preferences.getFacebookSession() != null)
									{
										startChatWithText(string);
										break;
									}
									openChatWithSelectedContact();
									break;

								case 4:
									if (Preferences.getTwitterAccessToken() != null)
									{
										startChatWithText(string);
										break;
									}
									openChatWithSelectedContact();
									break;

								default:
									startChatWithText(string);
									break;
								}
							}

                        } else
						{
							// Without a pending share, a tap opens the contact's detail screen
							// with the id under "TBID".
							Intent changeProfile = new Intent(
                                    "android.intent.action.VIEW");
							changeProfile.setClass(ContactActivity.this, ContactDetailActivity.class);
							changeProfile.putExtra("TBID", selectedContactId);
							startActivity(changeProfile);
						}
					} else
					{
						finish();
					}
				}
			}
		});
		contactList.setOnItemLongClickListener(new android.widget.AdapterView.OnItemLongClickListener() {

			public boolean onItemLongClick(AdapterView adapterView, View view, int i, long l)
			{
				if (view instanceof FooterView)
				{
					return false;
				} else
				{
					// Per-contact dialog offering details and, for ids of 8 or more, removal.
					final Dialog dialog = new Dialog(ContactActivity.this,16973840);
					dialog.setContentView(R.layout.contact_dialog);
					dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
					LinearLayout linearLayout = (LinearLayout) dialog
							.findViewById(R.id.contact_dialog_root_layout);
					Cursor cursor = (Cursor) adapter.getItem(i);
					// The id is captured as final for the button callbacks, because the cursor may
					// move before they run.
					final int tbid = cursor.getInt(0);
					Button detailButton = (Button) dialog.findViewById(R.id.detail_button);
					detailButton.setOnClickListener(new android.view.View.OnClickListener() {

						public void onClick(View view)
						{
							dialog.dismiss();
                            Intent changeProfile = new Intent(
                                    "android.intent.action.VIEW");
							changeProfile.setClass(ContactActivity.this, ContactDetailActivity.class);
							changeProfile.putExtra("TBID", tbid);
							startActivity(changeProfile);

						}

					});
					Button removeButton = (Button) dialog.findViewById(R.id.remove_contact_button);
					// Removal is offered only for ids of 8 or more; for lower ids the button is
					// hidden.
					if (tbid >= 8)
					{
						final Context context = ContactActivity.this;
						removeButton.setOnClickListener(new android.view.View.OnClickListener() {

							public void onClick(View view)
							{
								AlertDialog.Builder builder = new AlertDialog.Builder(context);
								// Removal needs a second confirmation. Confirming closes both
								// dialogs before the task starts.
								builder.setMessage(R.string.Detail_02).setPositiveButton(R.string.Confirm, new DialogInterface.OnClickListener() {

									public void onClick(DialogInterface confirmDialog, int which)
									{
										confirmDialog.dismiss();
										dialog.dismiss();
										deleteContact(tbid);
									}
								}).setNegativeButton(R.string.Cancel, new DialogInterface.OnClickListener() {

									public void onClick(DialogInterface dialog, int which)
									{
										dialog.dismiss();
									}
								});
								builder.create().show();
							}

						});
					} else
					{
						removeButton.setVisibility(View.GONE);
					}
					themeManager.applyThemeToView(Preferences.getCurrentTheme(), "theme_dialog_background", linearLayout);
					themeManager.applyThemeToView(Preferences.getCurrentTheme(), "button_dialog_positive", detailButton);
					themeManager.applyThemeToView(Preferences.getCurrentTheme(), "button_dialog_negative", removeButton);
					dialog.show();
					return true;
				}
			}
		});
		// searchField is assigned only here, so nothing earlier in initViews may call
		// refreshContacts.
		searchField = (EditText) rootLayout.findViewById(R.id.search_field);
		searchField.addTextChangedListener(new TextWatcher() {

			public void afterTextChanged(Editable editable)
			{
			}

			public void beforeTextChanged(CharSequence charsequence, int i, int j, int k)
			{
			}

			// Each edit toggles the clear button and refilters. An empty string makes the filter
			// query all contacts again.
			public void onTextChanged(CharSequence charsequence, int i, int j, int k)
			{
				if (TextUtils.isEmpty(charsequence))
					clearButton.setVisibility(View.INVISIBLE);
				else
					clearButton.setVisibility(View.VISIBLE);
				adapter.getFilter().filter(charsequence);
			}
		});
		clearButton.setVisibility(View.INVISIBLE);
		clearButton.setOnClickListener(new android.view.View.OnClickListener() {

			public void onClick(View view)
			{
				// Clearing the text fires onTextChanged, which hides this button and restores the
				// full list.
				searchField.setText("");
			}
		});
		searchBarBackground = (FrameLayout) rootLayout.findViewById(R.id.search_bar_background);
		searchIcon = (ImageView) rootLayout.findViewById(R.id.search_bar_icon);
	}

	/**
	 * Opens a one-to-one chat with the tapped contact, carrying the shared text and DEFAUTL_MODE
	 * 1, and ends the pending share.
	 */
	private void startChatWithText(String text)
	{
		Intent intent = new Intent("android.intent.action.VIEW");
		intent.setClass(this, ChatActivity.class);
		intent.putExtra("TBID", selectedContactId);
		intent.putExtra("ISGROUP", false);
		intent.putExtra("DEFAUTL_MODE", 1);
		intent.putExtra(SHARE_OPTION_EXTRA, text);
		startActivity(intent);
		clearPendingShare();
	}

	/**
	 * Hands the image URI to the image send screen, choosing ImageSendActivity_v7 below SDK level
	 * 8. The share stays pending until onActivityResult sees request code 0 with RESULT_OK.
	 */
	private void sendImageToChat(Uri streamUri)
	{
        Intent intent = new Intent("android.intent.action.VIEW", streamUri);
        if (AppGlobals.getSdkVersion() < 8)
        {
            intent.setClass(this, ImageSendActivity_v7.class);
        } else
        {
            intent.setClass(this, ImageSendActivity.class);
        }

        intent.putExtra("TBID", selectedContact.getTarget().getId());
        intent.putExtra("ISGROUP", selectedContact.isGroup());
        startActivityForResult(intent, 0);
    }


	/**
	 * Opens a plain chat with DEFAUTL_MODE 1 and no shared content, and ends the pending share.
	 */
	private void startChatWithId(int id)
	{
		Intent intent = new Intent("android.intent.action.VIEW");
		intent.setClass(this, ChatActivity.class);
		intent.putExtra("TBID", id);
		intent.putExtra("ISGROUP", false);
		intent.putExtra("DEFAUTL_MODE", 1);
		startActivity(intent);
		clearPendingShare();
	}

	private void openChatWithSelectedContact()
	{
		startChatWithId(selectedContactId);
	}

	private void deleteContact(int id)
	{
		// The removal task starts only if checkConnectivity(true) passes.
		if (checkConnectivity(true))
		{
			// The task shows its own progress dialog and refreshes the list when removal succeeds.
			RemoveContactTask task = new RemoveContactTask();
			task.execute(new Integer[] { Integer.valueOf(id) });
		}
	}

	/**
	 * Looks the label up on every call, so the content view must already be set. hasContacts hides
	 * it with INVISIBLE; otherwise it is shown, with text applied when text is non-null.
	 */
	private void updateEmptyView(String text, boolean hasContacts)
	{
		int visibilityFlag = hasContacts ? View.INVISIBLE : View.VISIBLE;
		noRecentText = (TextView) findViewById(R.id.textNoRecentConversation);
		noRecentText.setVisibility(visibilityFlag);
		themeManager.applyThemeToView(Preferences.getCurrentTheme(), "text_hint_label", noRecentText);
		if (!hasContacts && text != null)
			noRecentText.setText(text);
	}

	protected void onActivityResult(int requestCode, int resultCode, Intent intent)
	{
		super.onActivityResult(requestCode, resultCode, intent);
		// Only a successful return from sendImageToChat's request 0 opens the chat, with
		// DEFAUTL_MODE 0, and ends the pending share. A cancelled send leaves shareType set, so
		// another contact can still be picked.
		if (requestCode == 0 && resultCode == RESULT_OK)
		{
			Intent intentClick = new Intent("android.intent.action.VIEW");
			intentClick.setClass(this, ChatActivity.class);
			intentClick.putExtra("TBID", selectedContactId);
			intentClick.putExtra("ISGROUP", false);
			intentClick.putExtra("DEFAUTL_MODE", 0);
			startActivity(intentClick);
			clearPendingShare();
		}
	}

	// Clears the pending share so that later selections open the contact normally
	private void clearPendingShare()
	{
		shareType = null;
	}



}
