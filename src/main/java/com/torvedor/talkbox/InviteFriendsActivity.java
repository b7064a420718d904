/*
 * Runs a four-page screen for finding friends: suggestions from the server, the phone's address
 * book, linking the address book and social networks, and a search by username or email. A row of
 * tab buttons moves a sliding indicator and steps a view flipper between the pages. onCreate
 * builds every page, then fills the suggestions list from a per-account cache file under a day
 * old, or starts a background fetch that falls back to the cache and then to a "no matches"
 * message. Each network call runs in an AsyncTask whose onPostExecute updates the views. Results
 * from the detail, login and sync screens come back through onActivityResult, keyed by request
 * code.
 */
package com.torvedor.talkbox;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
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
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.Contacts;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.EditorInfo;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AlphabetIndexer;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CursorAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SectionIndexer;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;

import com.torvedor.talkbox.view.FixedViewFlipper;
import com.torvedor.talkbox.view.PinnedHeaderListView;
import com.torvedor.talkbox.view.ProfileImageView;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

import unnamed.Analytics;
import unnamed.ApiClient;
import unnamed.ApiResult;
import unnamed.AppGlobals;
import unnamed.Contact;
import unnamed.CountryDatabase;
import unnamed.FileUtils;
import unnamed.FriendSuggestion;
import unnamed.Logger;
import unnamed.Preferences;
import unnamed.RenrenClient;
import unnamed.SearchResponse;
import unnamed.Session;
import unnamed.SuggestionsResponse;
import unnamed.TextSizeUtils;

/**
 * Uses members inherited from TalkBoxActivity: themeManager, checkConnectivity, hideKeyboard,
 * getAllaRa, receiverRegistered and fromSignupFlow.
 */
public class InviteFriendsActivity extends TalkBoxActivity {
	/**
	 * TAB_COUNT sizes tabPositions, which holds one screen x coordinate per tab button.
	 */
	private static final int TAB_COUNT = 4;
	private static final int TAB_SUGGESTIONS_INDEX = 0;
	private static final int TAB_ADDRESS_BOOK_INDEX = 1;
	private static final int TAB_SOCIAL_INDEX = 2;
	
	/**
	 * 24 × 60 × 60 × 1000 ms. Cached suggestions younger than this are shown without asking the
	 * server.
	 */
	private static final long ONE_DAY_MILLIS = 86400000;
	private static final String EMAIL_REGEX = "^[_A-Za-z0-9-]+(\\.[_A-Za-z0-9-]+)*@[A-Za-z0-9-]+(\\.[A-Za-z0-9-]+)*(\\.[_A-Za-z0-9-]+)";
	
	/**
	 * The TAB_ values index both tabPositions and the flipper pages. moveIndicatorToTab steps the
	 * flipper by the difference between two indices, so the page order must be suggestions,
	 * address book, social, search.
	 */
	public static final int TAB_SUGGESTIONS = 0;
	private static final int STATE_SYNC_IDLE = 0;
	private static final int STATE_SYNC_RUNNING = 1;	

	public static final int TAB_ADDRESS_BOOK = 1;
	
	public static final int TAB_SOCIAL = 2;
	public static final int TAB_SEARCH = 3;
	
	/**
	 * Request code for the Renren login screen. The other request codes are literals: 0 finishes
	 * this screen, 1 is Facebook login, 2 is contact sync and 3 is the suggestion detail screen.
	 */
	public static final int REQUEST_RENREN_SESSION = 4;
	/**
	 * Intent extra naming a starting page: "1" opens the address book page and "2" the social
	 * page. It is read in onCreate and applied once in onWindowFocusChanged.
	 */
	public static final String moveToTypeExtra = "EXTRA_INTENT_MOVE_TO_TYPE";
	/**
	 * Delay before SuggestionsFetchTask fetches again after the server answers with status 0.
	 */
	private static final int SYNC_DELAY_MS = 5000;
	
	private static final int STATE_INITIAL = 0;
	private static final int STATE_NONE = 0;
	private static final int STATE_LINKING = 1;
	private static final int STATE_LINKED = 2;
	private static final int STATE_FAILED = 3;	

	/**
	 * Display states of one network row, applied by setSyncState. Start spins the sync icon,
	 * Complete stops it, AlreadySync shows the linked label and NotYet shows the link-now prompt.
	 */
	enum SyncContactState {
		SyncContactStateAlreadySync,
		SyncContactStateStart,
		SyncContactStateComplete,
		SyncContactStateNotYet,
	}

	/**
	 * Caches the pinned header's title view, its original text colors and its background, so
	 * configureHeader can restore them when the header is fully opaque.
	 */
	static final class SectionHeaderHolder {
		public TextView titleText;
		public ColorStateList titleColors;
		public Drawable originalBackground;
	}	

	/*** add friends theme ***/
	private TextView headerTitle;
	private Button searchButton, facebookButton, addressBookButton, suggestionsButton;
	private ImageView indicatorImage;
	private FixedViewFlipper viewFlipper;
	/**
	 * Page now shown. moveIndicatorToTab reads it as the start point of the indicator animation
	 * and the number of flipper steps.
	 */
	private int currentTab;
	/**
	 * Filled lazily on the first tab move, because getLocationOnScreen gives real coordinates only
	 * after layout.
	 */
	private int[] tabPositions;
	/*** end of add friends theme ***/
	
	/*** friends suggestion theme ***/
	private LinearLayout searchingLayout;
	private TextView searchingText;
	/**
	 * Holds FriendSuggestion objects and also serves as the lock object. The fetch task and the
	 * cache loaders replace the whole list instead of editing it.
	 */
	private ArrayList suggestions;
	private SuggestionAdapter suggestionAdapter;
	private ListView suggestionsList;
	/*** end of friends suggestion theme  ***/
	
	/*** social harvesting theme ***/
	private SyncContactState syncState;
	private CursorAdapter addressBookAdapter;
	private PinnedHeaderListView addressBookList;
	private View pinnedHeaderView;
	/**
	 * Base color that configureHeader gives the pinned header while it fades.
	 */
	private int headerColor;
	
	private TextView fbIntroText, addressBookLastSync, facebookLastSync, renrenLastSync;
	private RelativeLayout addressBookLayout, facebookLayout, renrenLayout;
	/*** end of social harvesting theme ***/

	/*** search friends ***/
	private TextView addFriendsLabel;
	private EditText usernameInput;
	private Button addFriendButton;
	/*** end of search friends ***/

	private Session accountSession;

	/**
	 * At most one pending retry. Access goes through the activity's monitor, shared by
	 * scheduleSuggestionsRetry, cancelRetryTimer and the timer task.
	 */
	private Timer retryTimer;
	/**
	 * The suggestion whose detail screen was opened with request code 3. onActivityResult removes
	 * it from the list if that screen returns RESULT_OK.
	 */
	private FriendSuggestion pendingSuggestion;
	/**
	 * Set whenever the list changes, and cleared once saveSuggestionsCache has written it out. It
	 * keeps unchanged lists from being rewritten.
	 */
	private boolean suggestionsDirty;
	
	/**
	 * Cleared after its first use, so later focus changes do not jump pages again.
	 */
	private String moveToType;
	
	/**
	 * When receiverRegistered (inherited) is false, no layout or pages are built. When there is no
	 * current account, the activity finishes at once.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		if (receiverRegistered) {
			setContentView(R.layout.invite_friends);
			
			this.accountSession = getAllaRa().getCurrentAccount();
			if (accountSession == null) {
				finish();
				return;
			}
			
			// The page initializers must run before applyTheme, which themes their views and calls
			// notifyDataSetChanged on addressBookAdapter and suggestionAdapter. Those fields are
			// null until initAddressBookPage and initSuggestionsPage have run.
			this.initTabButtons();
			this.initSuggestionsPage();
			this.initAddressBookPage();
			this.initNetworksPage();
			this.initSearchPage();
			this.applyTheme();
			
			this.moveToType = getIntent().getStringExtra(moveToTypeExtra);
			
			// -1 means no fetch has ever been saved, so no cache file is read at all.
			long lastSuggestionLoadTime = Preferences.getSuggestionsTime();
			Object cacheObject = null;
			if (lastSuggestionLoadTime != -1) {				
				// Same path that saveSuggestionsCache writes, for example filesDir +
				// "/AccountData42/friend_suggestions.cache" for account 42.
				String cacheFile = getFilesDir().getAbsolutePath() + "/AccountData"
						+ accountSession.getAccountId() + File.separator + "friend_suggestions.cache";
				cacheObject = FileUtils.readObject(new File(cacheFile));
				
				if (cacheObject != null) {
					// A cache under a day old is used as is, and onCreate returns without
					// contacting the server. An empty cached list shows the no-match message
					// instead of the list.
					if (new Date().getTime() - lastSuggestionLoadTime <= ONE_DAY_MILLIS) { // load from cache
						suggestions = (ArrayList) cacheObject;
						
						if (suggestions.size() == 0) {
							showNoSuggestions();
						} else {
							searchingLayout.setVisibility(View.GONE);
						}
					
						return;
					}
				}
			}
			
			// A return of true only means the fetch task was started. A fresh cache that is older
			// than a day is then ignored here, and the task re-reads it itself if the fetch fails.
			boolean success = this.loadSuggestionsFromServer();
			if (!success) {
				// When no fetch could start (offline or no token), any non-empty cache is shown
				// however old it is. Otherwise the page says no friends were matched.
				if (cacheObject != null) {
					suggestions = (ArrayList) cacheObject;

					if (suggestions.size() > 0) {
						searchingLayout.setVisibility(View.GONE);
						return;
					}
				}
				
				showNoSuggestions();
			}
		}
	}

	/**
	 * Re-queries the address book on every resume, so contacts added outside the app appear. The
	 * null check covers the early return in onCreate, where no adapter is built.
	 */
	@Override
	public void onResume() {
		super.onResume();
		
		if (addressBookAdapter != null) {
			refreshAddressBook();
		}
	}
	
	/**
	 * Runs the jump to a starting page on the first focus change, when button positions are
	 * already laid out. applyInitialTab moves only the indicator, header and selection, so the
	 * flipper is advanced here: once for "1" and twice for "2".
	 */
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		
		if (this.moveToType != null) {
			applyInitialTab();
			
			if (this.moveToType.equals("1")) {
				viewFlipper.showNext();
			}
			else if (this.moveToType.equals("2")) {
				viewFlipper.showNext();
				viewFlipper.showNext();
			}
			
			this.moveToType = null;
		}
	}

	@Override
	public void onStop() {
		super.onStop();
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
	}
	
	/**
	 * Re-themes the header, labels, tab buttons and the three network rows with the current theme
	 * key.
	 */
	@Override
	public void applyTheme() {
		super.applyTheme();
		
		themeManager.applyThemeToView(Preferences.getCurrentTheme(), "text_header_small", this.headerTitle);
		// The header size is fitted with TextSizeUtils against the address-book title string.
		headerTitle.setTextSize(TextSizeUtils.fitTextSize(this, 18, 60, 120, getString(R.string.SyncPhoneContact_10)));
		themeManager.applyThemeToView(Preferences.getCurrentTheme(), "text_paragraph_white_medium", this.fbIntroText);
		themeManager.applyThemeToView(Preferences.getCurrentTheme(), "button_positive", addFriendButton);
		themeManager.applyThemeToView(Preferences.getCurrentTheme(), "edittext_create_group_name_field", usernameInput);
		themeManager.applyThemeToView(Preferences.getCurrentTheme(), "text_paragraph_white_medium", this.addFriendsLabel);
		themeManager.applyThemeToView(Preferences.getCurrentTheme(), "text_hint_label", searchingText);
		themeManager.applyThemeToView(Preferences.getCurrentTheme(), "theme_invite_friends_addressbook", addressBookButton);
		themeManager.applyThemeToView(Preferences.getCurrentTheme(), "theme_invite_friends_facebook", facebookButton);
		themeManager.applyThemeToView(Preferences.getCurrentTheme(), "theme_invite_friends_suggestions", suggestionsButton);
		themeManager.applyThemeToView(Preferences.getCurrentTheme(), "theme_invite_friends_search", searchButton);
		
		applyNetworkRowTheme(this.addressBookLayout);
		applyNetworkRowTheme(this.facebookLayout);
		applyNetworkRowTheme(this.renrenLayout);
		
		// A freshly themed pinned header replaces the one from initAddressBookPage.
		View headerView = getLayoutInflater().inflate(R.layout.list_item_header, this.addressBookList, false);
		RelativeLayout headerContainer = (RelativeLayout) headerView.findViewById(R.id.theme_contactlistheader);
		TextView headerText = (TextView) headerContainer.findViewById(R.id.header_text);
		themeManager.applyThemeToView(Preferences.getCurrentTheme(), "text_list_header", headerText);		
		themeManager.applyThemeToView(Preferences.getCurrentTheme(), "theme_contactlist_header", headerContainer);
		
		this.addressBookList.setPinnedHeaderView(headerView);
		
		// Rebinding makes both adapters' getView compare each row holder's theme key with the
		// current theme, so rows built under an old theme are inflated again.
		this.addressBookAdapter.notifyDataSetChanged();
		this.suggestionAdapter.notifyDataSetChanged();
	}
	
	/**
	 * Themes the name, link text, last-sync text and arrow of one network row. For languages other
	 * than English, Chinese, Japanese and Korean, the network name drops to size 14. For languages
	 * other than English and Chinese, the link text is fitted by TextSizeUtils.
	 * Locale.SIMPLIFIED_CHINESE has the same language code as Locale.CHINESE.
	 */
	private void applyNetworkRowTheme(RelativeLayout row) {
		TextView networkName = (TextView) row.findViewById(R.id.network_name);
		TextView linkText = (TextView) row.findViewById(R.id.link_text);
		TextView lastSyncText = (TextView) row.findViewById(R.id.lastSyncDate);
		ImageView linkArrow = (ImageView) row.findViewById(R.id.link_arrow);
		
		themeManager.applyThemeToView(Preferences.getCurrentTheme(), "text_setting_button_title", networkName);
		if(!(Locale.getDefault().getLanguage().equals(Locale.ENGLISH.getLanguage()) 
				|| Locale.getDefault().getLanguage().equals(Locale.CHINESE.getLanguage())
				|| Locale.getDefault().getLanguage().equals(Locale.SIMPLIFIED_CHINESE.getLanguage())
				|| Locale.getDefault().getLanguage().equals(Locale.JAPANESE.getLanguage())
				|| Locale.getDefault().getLanguage().equals(Locale.KOREAN.getLanguage())))
			networkName.setTextSize(14);			
		themeManager.applyThemeToView(Preferences.getCurrentTheme(), "text_profileedit_user_info", linkText);
		if(!(Locale.getDefault().getLanguage().equals(Locale.ENGLISH.getLanguage()) 
				|| Locale.getDefault().getLanguage().equals(Locale.CHINESE.getLanguage())
				|| Locale.getDefault().getLanguage().equals(Locale.SIMPLIFIED_CHINESE.getLanguage())))
			linkText.setTextSize(TextSizeUtils.fitTextSize(this, 14, 120, 70, linkText.getText()));
		themeManager.applyThemeToView(Preferences.getCurrentTheme(), "text_setting_button_paragraph", lastSyncText);
		themeManager.applyThemeToView(Preferences.getCurrentTheme(), "theme_tab_right_arrow", linkArrow);
	}

	/**
	 * Only id 0, the empty-username alert, is built here, and only when the superclass returns no
	 * dialog. Any other id returns whatever the superclass gave, which may be null.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = super.onCreateDialog(id);
		if (dialog == null) {
			int messageId;
			
			switch (id) {
			case 0:
				messageId = R.string.Alert_16;
				break;
			default:
				messageId = -1;
				break;
			}
			
			if (messageId == -1) {
				dialog = null;
			} else {
				dialog = new AlertDialog.Builder(this)
					.setMessage(messageId)
					.setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					})
					.create();
			}
		}
		
		return dialog;
	}

	/**
	 * Dispatches on the request code. Every branch acts only on RESULT_OK, except that code 3
	 * always clears pendingSuggestion.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		if (requestCode == 0) {
			if (resultCode == Activity.RESULT_OK) {
				setResult(Activity.RESULT_OK, null);
				finish();
			}
		} else if (requestCode == 1) {
			if (resultCode == Activity.RESULT_OK) {
				Bundle extra = data.getExtras();
				
				if (extra != null) {
					String accessToken = extra.getString("facebook_session");
					
					new SocialSyncTask(1).execute(accessToken);
				}
			}
		} else if (requestCode == REQUEST_RENREN_SESSION) {
			if (resultCode == Activity.RESULT_OK) {
				Bundle extra = data.getExtras();
				
				if (extra != null) {
					String accessToken = extra.getString("renren_session");
					
					new SocialSyncTask(2).execute(accessToken);
				}
			}
		} else if (requestCode == 2) {
			if (resultCode == Activity.RESULT_OK) {
				if (Preferences.getAddressBookLink() != null)
				{
					setAddressBookLinked(true);
					startContactSync();
				}
				else
				{
					setAddressBookLinked(false);				
				}
			}
		} else if (requestCode == 3) {
			if (resultCode == Activity.RESULT_OK) {
				synchronized (suggestions) {
					if (suggestions.remove(pendingSuggestion)) {
						suggestionsDirty = true;
						
						saveSuggestionsCache();
					}
					
					if (suggestions.size() == 0) {
						showNoSuggestions();
					}
				}
				
				suggestionAdapter.notifyDataSetChanged();
			}
			
			// Cleared on every result for code 3, so a later result cannot remove a stale
			// suggestion.
			pendingSuggestion = null;
		}
	}
	
	/**
	 * Wires the four tab buttons. Each logs an analytics page event and calls moveIndicatorToTab
	 * with its page index.
	 */
	private void initTabButtons() {
		this.headerTitle = (TextView) findViewById(R.id.header);
		
		searchButton = (Button) findViewById(R.id.button_search_friends);
		searchButton.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				// A tap on the already selected tab does nothing, so analytics and paging run only
				// on a real change. clearTabSelection clears all four buttons before one is selected.
				if (!searchButton.isSelected()) {
					Analytics.logEvent("Page/Add_Friend");
					clearTabSelection();
					searchButton.setSelected(true);
					moveIndicatorToTab(TAB_SEARCH);
				}
			}
		});
		
		facebookButton = (Button) findViewById(R.id.button_facebook);
		facebookButton.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				if (!facebookButton.isSelected()) {
					Analytics.logEvent("Page/Facebook_Sync");
					clearTabSelection();
					facebookButton.setSelected(true);
					moveIndicatorToTab(TAB_SOCIAL);
				}
			}
		});
		
		addressBookButton = (Button) findViewById(R.id.button_addressbook);
		addressBookButton.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				if (!addressBookButton.isSelected()) {
					Analytics.logEvent("Page/Address_Book_Sync");
					clearTabSelection();
					addressBookButton.setSelected(true);
					moveIndicatorToTab(TAB_ADDRESS_BOOK);
				}
			}
		});
		
		suggestionsButton = (Button) findViewById(R.id.button_friend_suggestions);
		suggestionsButton.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				if (!suggestionsButton.isSelected()) {
					Analytics.logEvent("Page/People_You_May_Know");
					clearTabSelection();
					suggestionsButton.setSelected(true);
					moveIndicatorToTab(TAB_SUGGESTIONS);
				}
			}
		});
		
		indicatorImage = (ImageView) findViewById(R.id.indicator_image);
		viewFlipper = (FixedViewFlipper) findViewById(R.id.viewflipper);
		// The flipper starts on its first page, so currentTab 0 and a selected suggestions button
		// keep the indicator, the selection and the page in step.
		currentTab = 0;
		
		suggestionsButton.setSelected(true);
	}
	
	/**
	 * The suggestions page shows a "matching friends" spinner until a list arrives. Tapping a row
	 * opens that user's detail screen.
	 */
	private void initSuggestionsPage() {
		searchingLayout = (LinearLayout) findViewById(R.id.searching_fds_layout);
		searchingText = (TextView) findViewById(R.id.searching_friends_text);
		searchingText.setText(getString(R.string.Match_Frds) + " ...");
		// The list is created here, before the adapter, because SuggestionAdapter reads this
		// field for its count.
		suggestions = new ArrayList();
		suggestionsList = (ListView) findViewById(R.id.friend_suggestions_list);
		suggestionsList.setCacheColorHint(0);
		suggestionsList.setSelector(new ColorDrawable(Color.TRANSPARENT));
		suggestionAdapter = new SuggestionAdapter();
		suggestionsList.setAdapter(suggestionAdapter);
		// Opens ContactDetailActivity with request code 3 and passes the suggestion's id, avatar,
		// names and any mutual friend ids, so the detail screen can be shown without a lookup.
		suggestionsList.setOnItemClickListener(new OnItemClickListener() {
			public void onItemClick(AdapterView parent, View view, int position, long id) {
				Analytics.logEvent("Action/Click_Suggested_Friend");
				
				FriendSuggestion suggestion = (FriendSuggestion) suggestionAdapter.getItem(position);
				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.putExtra("TBID", suggestion.getTbId());
				intent.putExtra("FROM", "FriendSuggestion");
				intent.putExtra("AVATAR_URL", suggestion.getAvatarUrl());
				intent.putExtra("ACTUAL_NAME", suggestion.getActualName());
				intent.putExtra("USERNAME", suggestion.getUsername());
				
				if (suggestion.getMutualFriends() != null) {
					intent.putIntegerArrayListExtra("MUTUAL_FRIENDS", suggestion.getMutualFriends());
				}
				
				intent.setClass(InviteFriendsActivity.this, ContactDetailActivity.class);
				startActivityForResult(intent, 3);
				// Set after the call returns. The result is always delivered later on the UI
				// thread, so onActivityResult still finds it.
				pendingSuggestion = suggestion;
			}
		});
	}
	
	/**
	 * The adapter starts without a cursor and receives one from refreshAddressBook in onResume.
	 * The adapter also serves as the scroll listener, so the pinned header follows scrolling.
	 */
	@SuppressWarnings("unchecked")
	private void initAddressBookPage() {
		headerColor = getResources().getColor(R.color.header_background);
		addressBookList = (PinnedHeaderListView) findViewById(R.id.addressbook_list);
		addressBookAdapter = new AddressBookAdapter(this, null);
		pinnedHeaderView = getLayoutInflater().inflate(com.torvedor.talkbox.R.layout.list_item_header, addressBookList, false);
		addressBookList.setAdapter(addressBookAdapter);		
		addressBookList.setPinnedHeaderView(pinnedHeaderView);
		addressBookList.setCacheColorHint(0);
	    addressBookList.setSelector(new ColorDrawable(android.graphics.Color.TRANSPARENT));	
		addressBookList.setDividerHeight(0);
		addressBookList.setOnScrollListener((AddressBookAdapter) addressBookAdapter);		
		addressBookList.setFastScrollEnabled(true);
		addressBookList.setOnItemClickListener(new OnItemClickListener() {
			public void onItemClick(AdapterView parent, View view, int position, long id) {
				Analytics.logEvent("Button/Address_Book/Send_SMS");
				
				// The adapter has moved the cursor to the tapped row. The contact's phone rows are
				// then queried by contact id, and every number is kept together with its
				// Phone.TYPE for the picker labels.
				Cursor cursor = (Cursor) addressBookAdapter.getItem(position);
				String contactId = cursor.getString(cursor.getColumnIndex(Contacts._ID));
				String displayName = cursor.getString(cursor.getColumnIndex(Contacts.DISPLAY_NAME));
				
				Cursor phones = getContentResolver().query(Phone.CONTENT_URI,
						null, Phone.CONTACT_ID + " = ?", new String[] { contactId }, null);
				ArrayList phoneNumbers = new ArrayList();
				
				while (phones.moveToNext()) {
					String number = phones.getString(phones.getColumnIndex(Phone.NUMBER));
					int type = phones.getInt(phones.getColumnIndex(Phone.TYPE));

					phoneNumbers.add(new PhoneNumberEntry(number, type));
				}
				
				phones.close();
				
				// A contact with no phone rows is ignored. Otherwise inviteContact asks the server
				// about the numbers before any SMS is offered.
				if (phoneNumbers.size() > 0) {
					inviteContact(displayName, phoneNumbers);
				}
			}
		});
	}
	
	/**
	 * Sets up three network rows: address book, Facebook and Renren. The address book counts as
	 * linked when Preferences holds an address-book link. A social network counts as linked when
	 * its sync time is not -1.
	 */
	private void initNetworksPage() {
		fbIntroText = (TextView) findViewById(R.id.textFbLinkFdIntroduction);
		
		addressBookLayout = (RelativeLayout) findViewById(R.id.network_addressbook_layout);
		addressBookLayout.setOnClickListener(new OnClickListener() {
			public void onClick(View view) {
				Analytics.logEvent("Button/Sync_Address_Book");
				// A tap starts the sync screen only while no link exists. A linked row is also
				// disabled by setSyncState.
				if (Preferences.getAddressBookLink() == null)
				{					
					Intent intent = new Intent(Intent.ACTION_VIEW);	        	
		        	intent.setClass(InviteFriendsActivity.this, ContactSyncActivity.class);
		        	intent.putExtra("LINK_FROM_SIGNUP_FLOW", fromSignupFlow);
		 			startActivityForResult(intent, 2);
				}
			}
		});
		addressBookLastSync = (TextView) addressBookLayout.findViewById(R.id.lastSyncDate);
		if (Preferences.getAddressBookLink() != null)
		{
			setSyncState(0, SyncContactState.SyncContactStateAlreadySync);
		}
		else
		{
			setSyncState(0, SyncContactState.SyncContactStateNotYet);
		}
		
		facebookLayout = (RelativeLayout) findViewById(R.id.network_facebook_layout);
		facebookLayout.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Analytics.logEvent("Button/Sync_Facebook");
				
				// Login starts only for an unlinked network with connectivity.
				// checkConnectivity(true) presumably warns the user when offline.
				if (Preferences.getFacebookSyncTime() == -1 && checkConnectivity(true)) {
					startFacebookLogin();	
				}
			}
		});
		// The linked label acts as the unlink button. After confirmation, UnlinkTask(1) runs and
		// the row is enabled again, so a tap can start a fresh login.
		TextView unlinkFBText = (TextView) facebookLayout.findViewById(R.id.btn_linked);
		unlinkFBText.setOnClickListener(new OnClickListener() {
			public void onClick(View view) {
				if (Preferences.getFacebookSyncTime() != -1 &&
						checkConnectivity(true) &&
						getAllaRa().getCurrentAccount() != null) {
					new AlertDialog.Builder(view.getContext())
						.setMessage(getString(R.string.SyncFBContact_01))
						.setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
								new UnlinkTask(1).execute();
								facebookLayout.setEnabled(true);
							}
						})
						.setNegativeButton(R.string.Cancel, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
							}
						})
						.show();
				}
			}
		});
		facebookLastSync = (TextView) facebookLayout.findViewById(R.id.lastSyncDate);
		// A linked row is disabled, so tapping it does not start a second login. Unlinking
		// re-enables it in the dialog handler.
		if (Preferences.getFacebookSyncTime() != -1)
		{
			facebookLayout.setEnabled(false);
			setFacebookLinked(true);
		}
		else
		{
			facebookLayout.setEnabled(true);
			setFacebookLinked(false);			
		}
		
		renrenLayout = (RelativeLayout) findViewById(R.id.network_renren_layout);
		renrenLayout.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Analytics.logEvent("Button/Sync_Renren");
				
				if (Preferences.getRenrenSyncTime() == -1 && checkConnectivity(true)) {
					startRenrenLogin();
				}
			}
		});
		TextView unlinkRenrenText = (TextView) renrenLayout.findViewById(R.id.btn_linked);
		// Same unlink flow as Facebook, using UnlinkTask(2) and the Renren prompt text.
		unlinkRenrenText.setOnClickListener(new OnClickListener() {
			public void onClick(View view) {
				if (Preferences.getRenrenSyncTime() != -1 &&
						checkConnectivity(true) &&
						getAllaRa().getCurrentAccount() != null) {
					new AlertDialog.Builder(view.getContext())
						.setMessage(getString(R.string.Renren_Unlink_Prompt))
						.setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
								new UnlinkTask(2).execute();
								renrenLayout.setEnabled(true);
							}
						})
						.setNegativeButton(R.string.Cancel, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
							}
						})
						.show();
				}
			}
		});
		renrenLastSync = (TextView) renrenLayout.findViewById(R.id.lastSyncDate);
		if (Preferences.getRenrenSyncTime() != -1)
		{
			renrenLayout.setEnabled(false);
			setRenrenLinked(true);
		}
		else
		{
			renrenLayout.setEnabled(true);
			setRenrenLinked(false);			
		}
	}
	
	/**
	 * The search page takes a username or email. The keyboard action and the add button share the
	 * same checks.
	 */
	private void initSearchPage() {
	    this.addFriendsLabel = (TextView) findViewById(R.id.textAddFriends);
		this.usernameInput = (EditText) findViewById(R.id.username);
		if(!(Locale.getDefault().getLanguage().equals(Locale.ENGLISH.getLanguage()) 
				|| Locale.getDefault().getLanguage().equals(Locale.CHINESE.getLanguage())
				|| Locale.getDefault().getLanguage().equals(Locale.SIMPLIFIED_CHINESE.getLanguage())
				|| Locale.getDefault().getLanguage().equals(Locale.JAPANESE.getLanguage())
				|| Locale.getDefault().getLanguage().equals(Locale.KOREAN.getLanguage())))
			usernameInput.setTextSize(12);
		
		usernameInput.setOnEditorActionListener(new OnEditorActionListener() {
			public boolean onEditorAction(TextView view, int actionId, KeyEvent event) {
				// Accepts the keyboard's Go action, or Enter reported as IME_NULL with a key-down
				// event. Any other action returns false and is left to the system.
				if ((actionId == EditorInfo.IME_ACTION_GO) ||
					(event != null &&
							event.getAction() == KeyEvent.ACTION_DOWN &&
							actionId == EditorInfo.IME_NULL)) {
					
					String username = usernameInput.getText().toString();
					
					// Empty input shows dialog 0 instead of searching.
					if (username.length() == 0) {
						showDialog(0);
					} else {
						hideKeyboard(usernameInput);
						
						boolean isEmail = username.matches(EMAIL_REGEX);
						
						// Searching for your own email or login name opens the profile editor
						// instead of a search. Only the field that matches the input's shape is
						// compared, so an email is never compared with the login name.
						if ((isEmail && username.equals(accountSession.getProfile().getEmail())) ||	(!isEmail && username.equals(Preferences.getLoginName()))) {
							Intent intent = new Intent(Intent.ACTION_VIEW);
							intent.setClass(InviteFriendsActivity.this, ProfileEditActivity.class);
							startActivity(intent);
						} else {
							sendFriendRequest(username);
						}
					}
					
					return true;
				} else {
					return false;
				}
			}
		});
		
		this.addFriendButton = (Button) findViewById(R.id.addFd_username_btn);
	    // Same handling as the keyboard action, plus an analytics event.
	    this.addFriendButton.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				Analytics.logEvent("Button/Add_Friend_Search");
				
				String username = usernameInput.getText().toString();
				
				if (username.length() == 0) {
					showDialog(0);
				} else {
					hideKeyboard(usernameInput);
					
					boolean isEmail = username.matches(EMAIL_REGEX);
					
					if ((isEmail && username.equals(accountSession.getProfile().getEmail())) ||
							(!isEmail && username.equals(Preferences.getLoginName())))
					{
						Intent intent = new Intent(Intent.ACTION_VIEW);
						intent.setClass(InviteFriendsActivity.this, ProfileEditActivity.class);
						startActivity(intent);
					} else {
						sendFriendRequest(username);
					}
				}
			}
		});
	}

	/**
	 * Clears the selected state on all four tab buttons, so exactly one can be selected
	 * afterwards.
	 */
	private void clearTabSelection() {
		this.searchButton.setSelected(false);
		this.facebookButton.setSelected(false);
		this.addressBookButton.setSelected(false);
		this.suggestionsButton.setSelected(false);
	}
	
	/**
	 * Makes the searching layout visible again, hides its progress spinner and swaps the text to
	 * the no-match message.
	 */
	private void showNoSuggestions() {
		searchingLayout.setVisibility(View.VISIBLE);
		searchingLayout.findViewById(R.id.retrieve_progress).setVisibility(View.GONE);
		searchingText.setText(getString(R.string.Notification_No_Frd_Matched));
	}
	
	/**
	 * Used only for the start-page jump. It selects the target button, fills tabPositions if
	 * needed, animates the indicator from the first tab to the target and sets the header.
	 * currentTab is taken as 0 because the screen always opens on suggestions. For example, "2"
	 * animates from 0 to x(social) − x(suggestions). A value other than "1" or "2" targets the
	 * suggestions tab. The flipper pages are changed by the caller.
	 */
	private void applyInitialTab() {
		if (this.moveToType != null) {
			clearTabSelection();
			
			if (this.moveToType.equals("1")) {
				addressBookButton.setSelected(true);
			}
			else if (this.moveToType.equals("2")) {
				facebookButton.setSelected(true);
			}
			
			if (tabPositions == null) {
				this.tabPositions = new int[TAB_COUNT];
				
				int[] location = new int[2];
				suggestionsButton.getLocationOnScreen(location);
				this.tabPositions[TAB_SUGGESTIONS] = location[0];
				addressBookButton.getLocationOnScreen(location);
				this.tabPositions[TAB_ADDRESS_BOOK] = location[0];
				facebookButton.getLocationOnScreen(location);
				this.tabPositions[TAB_SOCIAL] = location[0];
				searchButton.getLocationOnScreen(location);
				this.tabPositions[TAB_SEARCH] = location[0];
			}
			
			int nextTab;
			if (this.moveToType.equals("1"))
				nextTab = TAB_ADDRESS_BOOK;
			else if (this.moveToType.equals("2"))
				nextTab = TAB_SOCIAL;
			else
				nextTab = TAB_SUGGESTIONS;
			
			// Starting from 0 makes oldPos 0, so the animation begins at the indicator's laid-out
			// place under the first tab.
			currentTab = 0;
			
			int oldPos = tabPositions[currentTab] - tabPositions[0];
			int newPos = tabPositions[nextTab] - tabPositions[0];

			TranslateAnimation ta = new TranslateAnimation(oldPos, newPos, 0, 0);
			ta.setFillAfter(true);
			ta.setDuration(140);
			ta.setRepeatMode(0);
			ta.setRepeatCount(0);
			ta.setInterpolator(AnimationUtils.loadInterpolator(this, android.R.anim.accelerate_interpolator));
			indicatorImage.startAnimation(ta);
			
			int difference = nextTab - currentTab;
			setHeaderText(getString(nextTab == TAB_ADDRESS_BOOK ? R.string.SyncPhoneContact_10
					: nextTab == TAB_SOCIAL ? R.string.Social : R.string.Suggestions));
			
			// currentTab is updated only for the two jump values, so later tab moves compute their
			// steps from the page the caller flipped to.
			if (this.moveToType.equals("1")) {
				currentTab = TAB_ADDRESS_BOOK;
			}
			else if (this.moveToType.equals("2")) {
				currentTab = TAB_SOCIAL;
			}
		}
	}
	
	/**
	 * Positions are taken relative to the first tab, because the translation is measured from the
	 * indicator's laid-out place under that tab. fillAfter keeps it at the end position. With tabs
	 * at x 0, 120, 240 and 360, a move from 1 to 3 animates 120 to 360 and calls showNext twice. A
	 * move from 3 to 0 calls showPrevious three times.
	 */
	private void moveIndicatorToTab(int nextTab) {
		if (tabPositions == null) {
			this.tabPositions = new int[TAB_COUNT];
			
			int[] location = new int[2];
			suggestionsButton.getLocationOnScreen(location);
			this.tabPositions[TAB_SUGGESTIONS] = location[0];
			addressBookButton.getLocationOnScreen(location);
			this.tabPositions[TAB_ADDRESS_BOOK] = location[0];
			facebookButton.getLocationOnScreen(location);
			this.tabPositions[TAB_SOCIAL] = location[0];
			searchButton.getLocationOnScreen(location);
			this.tabPositions[TAB_SEARCH] = location[0];
		}
		
		if (nextTab == TAB_SUGGESTIONS)
			setHeaderText(getString(R.string.Suggestions));
		else if (nextTab == TAB_ADDRESS_BOOK)
			setHeaderText(getString(R.string.SyncPhoneContact_10));
		else if (nextTab == TAB_SOCIAL)
			setHeaderText(getString(R.string.Social));
		else if (nextTab == TAB_SEARCH)
			setHeaderText(getString(R.string.Search));
		
		int oldPos = tabPositions[currentTab] - tabPositions[0];
		int newPos = tabPositions[nextTab] - tabPositions[0];

		TranslateAnimation ta = new TranslateAnimation(oldPos, newPos, 0, 0);
		ta.setFillAfter(true);
		ta.setDuration(140);
		ta.setRepeatMode(0);
		ta.setRepeatCount(0);
		ta.setInterpolator(AnimationUtils.loadInterpolator(this, android.R.anim.accelerate_interpolator));
		indicatorImage.startAnimation(ta);
		
		int difference = nextTab - currentTab;
		
		int absDiff = 0;
		boolean showNext = true;
		
		if (difference < 0) {
			absDiff = Math.abs(difference);
			showNext = false;
		} else {
			absDiff = difference;
			showNext = true;
		}
		
		for (int i = 0 ; i < absDiff ; i++) {
			if (showNext) {
				viewFlipper.showNext();
			} else {
				viewFlipper.showPrevious();
			}
		}
		
		// Closes any keyboard left open from the search page.
		hideKeyboard(searchButton);
		
		// Updated last, because the animation and step count above both read the old value.
		currentTab = nextTab;
	}

	/**
	 * Returns true once a SuggestionsFetchTask has been started, which needs connectivity and a
	 * session token. The fetch result arrives later in that task's onPostExecute.
	 */
	private boolean loadSuggestionsFromServer() {
		boolean success = false;
		
		if (this.checkConnectivity(false)) {
			if (getAllaRa().getCurrentAccount().getToken() != null) {
				new SuggestionsFetchTask().execute();
				
				success = true;
			}
		}
		
		return success;
	}
	
	/**
	 * Writes the whole list to the per-account cache file only when suggestionsDirty is set, then
	 * clears the flag. Holding the list's lock keeps onActivityResult from removing an item
	 * mid-write.
	 */
	private void saveSuggestionsCache() {
		synchronized (suggestions) {
			if (suggestionsDirty) {
				File cacheFile = new File(getFilesDir().getAbsolutePath() + "/AccountData"
						+ accountSession.getAccountId() + File.separator + "friend_suggestions.cache");
				
				FileUtils.writeObject(suggestions, cacheFile);
				suggestionsDirty = false;
			}
		}
	}
	
	/**
	 * Cancels any earlier retry first, so only one timer is pending. The task runs on the Timer's
	 * own thread after SYNC_DELAY_MS. It skips the fetch if the activity is finishing, and clears
	 * the field under the same monitor these synchronized methods use.
	 */
	private synchronized void scheduleSuggestionsRetry() {
		cancelRetryTimer();
		
		retryTimer = new Timer();
		retryTimer.schedule(
				new TimerTask() {
					@Override
					public void run() {
						if (!isFinishing()) {
							loadSuggestionsFromServer();
						}
						
						synchronized (InviteFriendsActivity.this) {
							retryTimer = null;
						}
					}
				},
				SYNC_DELAY_MS
		);
	}
	
	/**
	 * Safe to call with no timer pending. It cancels the timer and drops the reference, so a new
	 * one can be scheduled.
	 */
	private synchronized void cancelRetryTimer() {
		if (retryTimer != null) {
			retryTimer.cancel();
			retryTimer = null;
		}
	}
	
	/**
	 * Only contacts with at least one phone number, sorted by upper-cased display name. The
	 * AlphabetIndexer in the adapter relies on this sorted order to find section starts.
	 */
	private Cursor queryContacts() {
		return getContentResolver().query(Contacts.CONTENT_URI, null,
                Contacts.HAS_PHONE_NUMBER + " = 1", null, "UPPER(" + Contacts.DISPLAY_NAME + ") ASC");
    }
	
	/**
	 * The old cursor is removed from the activity's managed set before changeCursor closes it.
	 * Otherwise the activity would later try to requery or close a cursor the adapter has already
	 * closed. A null query result is passed through and leaves the list empty.
	 */
	private void refreshAddressBook() {
		final Cursor contactsCursor = queryContacts();
		
		if (this.addressBookAdapter.getCursor() != null) {
			stopManagingCursor(this.addressBookAdapter.getCursor());
		}
		
		if (contactsCursor != null) {
			startManagingCursor(contactsCursor);
		}
		
		this.addressBookAdapter.changeCursor(contactsCursor);
	}
	
	/**
	 * Uploads contacts only when online and a session token exists. ContactSyncTask shows progress
	 * on the address-book row.
	 */
	private void startContactSync() {
		if (this.checkConnectivity(false)) {
			if (getAllaRa().getCurrentAccount().getToken() != null) {
				new ContactSyncTask(this).execute();
			}
		}
	}
	
	/**
	 * Needs a non-empty list of PhoneNumberEntry items, because InviteContactsTask reads the first
	 * entry without checking.
	 */
	private void inviteContact(String contactName, ArrayList contacts) {
		if (this.checkConnectivity(true)) {
			if (getAllaRa().getCurrentAccount().getToken() != null) {
				new InviteContactsTask(InviteFriendsActivity.this, contactName, contacts).execute();
			}
		}
	}
	
	/**
	 * Runs FriendSearchTask, which looks the user up and opens the detail screen. No request is
	 * sent from here.
	 */
	private void sendFriendRequest(String username) {
		if (this.checkConnectivity(true)) {
			if (getAllaRa().getCurrentAccount().getToken() != null) {
				new FriendSearchTask().execute(username);
			}
		}
	}
	
	/**
	 * Passes name, number and country code in the order AddFriendTask's phone mode reads them.
	 */
	private void addFriendFromContact(String name, String phoneNumber, String countryCode) {
		if (this.checkConnectivity(true)) {
			if (getAllaRa().getCurrentAccount().getToken() != null) {
				new AddFriendTask(AddFriendTask.MODE_MOBILE_PHONE).execute(name, phoneNumber, countryCode);
			}
		}
	}
	
	/**
	 * Request code 1 routes the returned Facebook token to SocialSyncTask(1) in onActivityResult.
	 */
	private void startFacebookLogin() {
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setClass(InviteFriendsActivity.this, FacebookActivity.class);
		startActivityForResult(intent, 1);
	}
	
	private void startRenrenLogin() {
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setClass(InviteFriendsActivity.this, RenrenActivity.class);
		startActivityForResult(intent, REQUEST_RENREN_SESSION);
	}
	
	/**
	 * Spins the row's sync icon with the shared rotate animation. stopSpinner clears it and leaves
	 * the icon visible.
	 */
	private void startSpinner(ImageView progress) {
		Animation rotateAnim = AnimationUtils.loadAnimation(this, R.anim.rotate);
		progress.startAnimation(rotateAnim);
	}
	
	private void stopSpinner(ImageView progress) {
		progress.clearAnimation();
	}
	
	// network: 0 = address book, 1 = facebook, 2 = renren
	private void setSyncState(int network, SyncContactState targetSyncState) {
		// Looks up the row for the network index and its link prompt and sync icon. The
		// address-book row is enabled only while it is unlinked. The social rows keep whatever
		// enabled state the link and unlink handlers set.
		RelativeLayout bg = null;
		LinearLayout linkNowLayout = null;
		ImageView spinner = null;	
		
		if (network == 0)
		{
			bg = (RelativeLayout) findViewById(R.id.network_addressbook_layout);
		}
		else if (network == 1)
		{
			bg = (RelativeLayout) findViewById(R.id.network_facebook_layout);
		}
		else if (network == 2)
		{
			bg = (RelativeLayout) findViewById(R.id.network_renren_layout);			
		}
		
		if (bg != null)
		{
			linkNowLayout = (LinearLayout) bg.findViewById(R.id.link_now_layout);
			spinner = (ImageView)bg.findViewById(R.id.sync_icon);	
		}
		
		// Records the last state set for any network.
		syncState = targetSyncState;
		
		switch (targetSyncState) {		
		case SyncContactStateStart: 
			if (network == 0)
			{
				bg.setEnabled(false);
			}
			linkNowLayout.setVisibility(View.GONE);
			spinner.setVisibility(View.VISIBLE);
			startSpinner(spinner);
			break;
			
		case SyncContactStateComplete: 
			if (network == 0)
			{
				bg.setEnabled(false);
			}
			linkNowLayout.setVisibility(View.GONE);
			spinner.setVisibility(View.VISIBLE);
			stopSpinner(spinner);
			break;
		
		case SyncContactStateAlreadySync:
			if (network == 0)
			{
				bg.setEnabled(false);
			}
			// AlreadySync and NotYet hide the icon and leave the prompt-or-label choice to
			// setLinkedState. Start and Complete hide the prompt and keep the icon visible.
			spinner.setVisibility(View.GONE);
			setLinkedState(network, true);
		    break;
		
		case SyncContactStateNotYet: 
			if (network == 0)
			{
				bg.setEnabled(true);
			}
			spinner.setVisibility(View.GONE);
			setLinkedState(network, false);
		    break;
		}
	}
	
	/**
	 * Forwards to the row-specific method for network 0, 1 or 2. Other values do nothing.
	 */
	private void setLinkedState(int network, boolean linked) {
		if (network == 0)
		{
			setAddressBookLinked(linked);
		}
		else if (network == 1)
		{
			setFacebookLinked(linked);
		}
		else if (network == 2)
		{
			setRenrenLinked(linked);			
		}
	}
	
	/**
	 * A linked row shows its linked label (which doubles as the unlink button on the social rows)
	 * and hides the link-now prompt. An unlinked row shows the reverse. The Facebook and Renren
	 * variants below do the same on their own rows.
	 */
	private void setAddressBookLinked(boolean linked) {
		LinearLayout linkNowLayout = (LinearLayout) addressBookLayout.findViewById(R.id.link_now_layout);
		TextView linkedstateTextView = (TextView) addressBookLayout.findViewById(R.id.btn_linked);
		
		if (linked)
		{
			linkNowLayout.setVisibility(View.GONE);
			linkedstateTextView.setVisibility(View.VISIBLE);
		}
		else
		{
			linkNowLayout.setVisibility(View.VISIBLE);
			linkedstateTextView.setVisibility(View.GONE);
		}
	}
	
	private void setFacebookLinked(boolean linked) {
		LinearLayout linkNowLayout = (LinearLayout) facebookLayout.findViewById(R.id.link_now_layout);
		TextView linkedstateTextView = (TextView) facebookLayout.findViewById(R.id.btn_linked);
		
		if (linked)
		{
			linkNowLayout.setVisibility(View.GONE);
			linkedstateTextView.setVisibility(View.VISIBLE);
		}
		else
		{
			linkNowLayout.setVisibility(View.VISIBLE);
			linkedstateTextView.setVisibility(View.GONE);
		}
	}
	
	private void setRenrenLinked(boolean linked) {
		LinearLayout linkNowLayout = (LinearLayout) renrenLayout.findViewById(R.id.link_now_layout);
		TextView linkedstateTextView = (TextView) renrenLayout.findViewById(R.id.btn_linked);
		
		if (linked)
		{
			linkNowLayout.setVisibility(View.GONE);
			linkedstateTextView.setVisibility(View.VISIBLE);
		}
		else
		{
			linkNowLayout.setVisibility(View.VISIBLE);
			linkedstateTextView.setVisibility(View.GONE);
		}
	}
	
	/**
	 * Offers to share after a network is linked. The Facebook strings serve as defaults, and the
	 * Renren channel swaps in its own title and message. Choosing share runs ShareTask in the
	 * background with no feedback. Any channel other than these two gets the Facebook strings.
	 */
	private void showSharePrompt(final String channel) {
		String title = getString(R.string.Facebook_Share_Prompt_Title);
		String message = getString(R.string.Facebook_Share_Prompt_Message);
		String positive = getString(R.string.Facebook_Share_Prompt_Share_Now);
		String negative = getString(R.string.Facebook_Share_Prompt_Share_Later);
		
		if (channel.equals("facebook_channel"))
		{
			title = getString(R.string.Facebook_Share_Prompt_Title);
			message = getString(R.string.Facebook_Share_Prompt_Message);
			positive = getString(R.string.Facebook_Share_Prompt_Share_Now);
			negative = getString(R.string.Facebook_Share_Prompt_Share_Later);
		}
		else if (channel.equals("renren_channel")) {
			title = getString(R.string.Renren_Share_Prompt_Title);
			message = getString(R.string.Renren_Share_Prompt_Message);
			positive = getString(R.string.Facebook_Share_Prompt_Share_Now);
			negative = getString(R.string.Facebook_Share_Prompt_Share_Later);
		}
		
		new AlertDialog.Builder(this)
			.setTitle(title)
			.setMessage(message)
			.setPositiveButton(positive, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					new ShareTask(channel).execute();
				}
			})
			.setNegativeButton(negative, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			})
			.show();
	}
	/*******************************************************************************************
	 * classes
	*******************************************************************************************/
	// FriendsSuggestion adapter
	static final class FriendRequestViewHolder {
		public ProfileImageView avatar;
		public TextView nameText, mutualText;
		public ImageView viewProfileIcon;
		
		/**
		 * The theme that was current when the row was built. getView compares it with the current
		 * theme to decide whether a recycled row must be rebuilt.
		 */
		private String themeKey;
		public void setThemeKey(String _themeKey) {
			themeKey = _themeKey;
		}
		public String getThemeKey() {
			return themeKey;
		}
	}
	
	/**
	 * Reads the activity's suggestions field on every call, so replacing that list and calling
	 * notifyDataSetChanged is enough to refresh the rows.
	 */
	class SuggestionAdapter extends BaseAdapter {
		@Override
		public int getCount() {
			return suggestions.size();
		}

		@Override
		public Object getItem(int position) {
			return suggestions.get(position);
		}

		@Override
		public long getItemId(int position) {
			// Row ids are positions, so ids do not stay with a suggestion after an item is
			// removed.
			return position;
		}
		
		@SuppressWarnings("unchecked")
		private View newFriendRequestItem(ViewGroup parent, int position) {
			View result = getLayoutInflater().inflate(R.layout.friend_request_item, parent, false);
			
			initFriendRequestHolder(result, position);
			
			return result;
		}
		
		private void initFriendRequestHolder(View view, int position) {
			FriendRequestViewHolder holder = new FriendRequestViewHolder();
			holder.avatar = (ProfileImageView) view.findViewById(R.id.friend_avatar);
		    holder.nameText = (TextView) view.findViewById(R.id.friend_name);
			holder.mutualText = (TextView) view.findViewById(R.id.mutual_friends_text);
			holder.viewProfileIcon = (ImageView) view.findViewById(R.id.view_profile_image);
			view.setTag(holder);
			themeManager.applyThemeToView(Preferences.getCurrentTheme(), "theme_list_background", view);
		    themeManager.applyThemeToView(Preferences.getCurrentTheme(), "text_list_content2", holder.nameText);	
		    themeManager.applyThemeToView(Preferences.getCurrentTheme(), "text_list_sub_content", holder.mutualText);
		    themeManager.applyThemeToView(Preferences.getCurrentTheme(), "theme_settingbutton_arrow", holder.viewProfileIcon);
		    
			holder.setThemeKey(Preferences.getCurrentTheme());
		}
		
		/**
		 * Mutual-friend text stays hidden unless the named friends are found locally. One friend
		 * shows that name. Exactly two show both names. More than two show two names plus the rest
		 * as a count, so 5 mutual friends give the first two names and "3".
		 */
		@SuppressWarnings({ "static-access" })
		private void bindFriendRequestItem(View view, FriendSuggestion suggestion) {
			FriendRequestViewHolder holder = (FriendRequestViewHolder) view.getTag();

			// The avatar cache fills the view by user id and URL.
			getAllaRa().getAvatarCache().loadAvatar(suggestion.getTbId(), suggestion.getAvatarUrl(), holder.avatar);
			holder.nameText.setText(suggestion.getActualName());
			holder.mutualText.setVisibility(View.GONE);
			
			if (suggestion.getMutualFriends() != null) {
				ArrayList mutualFriends = suggestion.getMutualFriends();
				int size = mutualFriends.size();

				if (size == 1) {
					Contact contact = accountSession.getContactManager().getContact((Integer) mutualFriends.get(0));
					
					if (contact != null) {
						holder.mutualText.setText(getString(R.string.FriendRequest_06_f, contact.getName()));
						holder.mutualText.setVisibility(View.VISIBLE);
					}
				} else if (size >= 2) {
					Contact contact = accountSession.getContactManager().getContact((Integer) mutualFriends.get(0));
					String one = null;
					String other = null;
					
					if (contact != null) {
						one = contact.getName();
						
						contact = accountSession.getContactManager().getContact((Integer) mutualFriends.get(1));
						
						if (contact != null) {
							other = contact.getName();
							
							if (mutualFriends.size() == 2) {
								holder.mutualText.setText(getString(R.string.FriendRequest_05_f, one, other));
							} else {
								holder.mutualText.setText(getString(R.string.FriendRequest_04_f, one, other, String.valueOf(size - 2)));								
							}
							
							holder.mutualText.setVisibility(View.VISIBLE);
						}
					}
				}
			}
		}
		
		/**
		 * A recycled row is reused only if it carries a holder built under the current theme.
		 * Otherwise a new row is inflated and themed.
		 */
		public View getView(int position, View convertView, ViewGroup parent) {
			View view = convertView;
			
			if (view == null || view.getTag() == null) {
				view = newFriendRequestItem(parent, position);
			}
			else {
				FriendRequestViewHolder holder = (FriendRequestViewHolder) view.getTag();
				
				if (!(Preferences.getCurrentTheme().equals(holder.getThemeKey()))) {
					view = newFriendRequestItem(parent, position);
				}
			}
			
			bindFriendRequestItem(view, (FriendSuggestion) suggestions.get(position));
			
			return view;
		}
	}
	
	// AddressBook adapter
	static final class AddressBookViewHolder {
		public TextView nameText, headerText;
		public View headerContainer, divider;
		
		/**
		 * The theme key at inflation time, compared in getView just as in FriendRequestViewHolder.
		 */
		private String themeKey;
		public void setThemeKey(String _themeKey) {
			themeKey = _themeKey;
		}
		public String getThemeKey() {
			return themeKey;
		}
	}
	
	/**
	 * Shows contacts from a cursor in alphabetical sections. Each section's first row has an
	 * inline header, and the list's pinned header is driven through PinnedHeaderAdapter.
	 * indexReady follows the cursor's validity through a DataSetObserver, so index lookups return
	 * -1 or a placeholder instead of touching an invalid cursor.
	 */
	class AddressBookAdapter extends CursorAdapter implements OnScrollListener, SectionIndexer, PinnedHeaderListView.PinnedHeaderAdapter {
		private boolean indexReady;
		private AlphabetIndexer indexer;
		private AddressBookContentObserver contentObserver;
		private DataSetObserver dataObserver;
		private Context context;
		private boolean showSectionHeaders;
		/**
		 * Position of the first row whose initial does not match its indexed section letter, found
		 * during binding. That row gets a "#" header. It is reset to -1 whenever the cursor
		 * changes.
		 */
		private int firstDifferentPos;
		
		public AddressBookAdapter(Context context, Cursor cursor) {
			// Passing true asks CursorAdapter to requery automatically when the cursor's content
			// changes.
			super(context, cursor, true);
			this.context = context;
			firstDifferentPos = -1;
			contentObserver = new AddressBookContentObserver();
			dataObserver = new AddressBookDataObserver();
			showSectionHeaders = true;
		}
		
		/**
		 * Inflates a new row when the recycled view is untagged or was themed under another theme.
		 * It then binds the row and sets its section header and divider. The cursor is moved to
		 * the position first, because bindView and updateSectionVisibility read the current row.
		 */
		@Override
		public View getView(int position, View view, ViewGroup parent) {
			View v = view;
			if (getCursor().moveToPosition(position)) {
				if (v == null || v.getTag() == null) {
			        v = newView(context, getCursor(), parent);
				} else {
					AddressBookViewHolder holder = (AddressBookViewHolder) v.getTag();
					if (!(Preferences.getCurrentTheme().equals(holder.getThemeKey()))) {
						v = newView(context, getCursor(), parent);
					}
				}
				bindView(v, context, getCursor());
				updateSectionVisibility(v, position, showSectionHeaders);
			} else {
				throw new IllegalStateException("couldn't move cursor to position " + position);
			}
			return v;
		}

		@Override
		public View newView(Context context, Cursor cursor, ViewGroup parent) {
			View result = getLayoutInflater().inflate(R.layout.list_item_addressbook_contact, parent, false);
			
			initHolder(result);
			
			return result;
		}
		
		private void initHolder(View view) {
			AddressBookViewHolder holder = new AddressBookViewHolder();
			holder.headerContainer = view.findViewById(R.id.theme_contactlistheader);
			holder.headerText = (TextView) view.findViewById(R.id.header_text);
			holder.nameText = (TextView) view.findViewById(R.id.displayname);
			holder.divider = view.findViewById(R.id.list_divider);
			view.setTag(holder);
			themeManager.applyThemeToView(Preferences.getCurrentTheme(), "text_list_content2", holder.nameText);			
			themeManager.applyThemeToView(Preferences.getCurrentTheme(), "theme_contactlist_header", holder.headerContainer);
			themeManager.applyThemeToView(Preferences.getCurrentTheme(), "text_list_header", holder.headerText);
			holder.setThemeKey(Preferences.getCurrentTheme());
		}

		@Override
		public void bindView(View view, Context context, Cursor cursor) {
			 // The row background is re-themed on every bind, even for reused rows.
			 RelativeLayout rl = (RelativeLayout) view.findViewById(R.id.theme_listbackground);
			 themeManager.applyThemeToView(Preferences.getCurrentTheme(), "theme_list_background", rl);
			
			 AddressBookViewHolder holder = (AddressBookViewHolder) view.getTag();
			 if (cursor != null) {
				 String contactName = cursor.getString(cursor.getColumnIndex(Contacts.DISPLAY_NAME));
				 holder.nameText.setText(contactName);
			 }
		}

		/**
		 * In sectional mode, the first row of a section shows the section letter as a header.
		 * Otherwise the name is read at the cursor's current row, which getView positioned. The
		 * first row whose initial differs from its section letter is remembered and gets a "#"
		 * header. The divider is then hidden on a section's last row: with "Amy", "Ann", "Bob",
		 * section B starts at 2, so row 1 has no divider.
		 */
		private void updateSectionVisibility(View view, int position, boolean sectionalView) {
			AddressBookViewHolder itemHolder = (AddressBookViewHolder) view.getTag();
			
			if (!sectionalView) {
				itemHolder.headerContainer.setVisibility(View.GONE);
				itemHolder.divider.setVisibility((position == 0) ? View.GONE : View.VISIBLE);
			} else {
				int section = getSectionForPosition(position);
				
				if (getPositionForSection(section) == position) {
					String title = (String) indexer.getSections()[section];
					
					itemHolder.headerText.setText(title);
					itemHolder.headerContainer.setVisibility(View.VISIBLE);
					itemHolder.divider.setVisibility(View.GONE);
				} else {
					Cursor cursor = this.getCursor();
					if (cursor != null) {
						String name = cursor.getString(cursor.getColumnIndex(Contacts.DISPLAY_NAME));
						String firstLetter = (String) indexer.getSections()[section];
						String initial = name.substring(0, 1).toUpperCase();
						if (firstDifferentPos == -1 && !initial.equals(firstLetter)) {
							firstDifferentPos = position;
						}
					}
					if ((firstDifferentPos != -1) && (position == firstDifferentPos)) {
						itemHolder.headerText.setText("#");
						itemHolder.headerContainer.setVisibility(View.VISIBLE);
						itemHolder.divider.setVisibility(View.GONE);
					} else {
						itemHolder.headerContainer.setVisibility(View.GONE);
						itemHolder.divider.setVisibility(View.VISIBLE);
					}
				}
				
				// section divider
				if ((getPositionForSection(section+1) - 1 )== position) {
					itemHolder.divider.setVisibility(View.GONE);
				}
				else {
					itemHolder.divider.setVisibility(View.VISIBLE);
				}
			}
		}
		
		/**
		 * Besides swapping the cursor, it resets the "#" row cache, marks the index ready and
		 * registers the observer that tracks invalidation. A null cursor keeps the old indexer,
		 * but every index method checks the cursor first.
		 */
		@Override
		public void changeCursor(Cursor cursor) {
			super.changeCursor(cursor);
			
			firstDifferentPos = -1;
			indexReady = true;
			if (cursor != null) {
				cursor.registerDataSetObserver(dataObserver);
				rebuildIndexer(cursor);
			}
		}
		
		/**
		 * Sections are single characters: a space, "@", A to Z and "#". AlphabetIndexer matches
		 * each name's first letter against them, within the sort order given by queryContacts.
		 */
		private void rebuildIndexer(Cursor cursor) {
			if (cursor == null) {
				this.indexer = null;
			} else {
				this.indexer = new AlphabetIndexer(cursor, cursor.getColumnIndex(Contacts.DISPLAY_NAME),
							" @ABCDEFGHIJKLMNOPQRSTUVWXYZ#");
			}
		}
		
		/**
		 * Returns -1 while the cursor is missing, closed or invalidated. Callers such as
		 * getHeaderState treat -1 as "no next section".
		 */
		@Override
		public int getPositionForSection(int section) {
			Cursor cursor = getCursor();
			
			if (indexReady && cursor != null && !cursor.isClosed()) {
				return indexer.getPositionForSection(section);
			} else {
				return -1;
			}
		}

		/**
		 * Also returns -1 for positions past the cursor's end. This guards the section + 1 lookups
		 * near the bottom of the list.
		 */
		@Override
		public int getSectionForPosition(int position) {
			Cursor cursor = getCursor();
			
			if (indexReady && cursor != null && !cursor.isClosed() && position < cursor.getCount()) {
				return indexer.getSectionForPosition(position);
			} else {
				return -1;
			}
		}

		/**
		 * A single blank section keeps the fast-scroll overlay working while no index is usable.
		 */
		@Override
		public Object[] getSections() {
			Cursor cursor = getCursor();
			
			if (indexReady && cursor != null && !cursor.isClosed()) {
				return indexer.getSections();
			} else {
				return new String[] { " " };
			}
		}
		
		public void onScrollStateChanged(AbsListView view, int scrollState) {
		}

		/**
		 * Passes the first visible row to the list, which asks getHeaderState and configureHeader
		 * how to draw the pinned header.
		 */
		public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
			if (view instanceof PinnedHeaderListView) {
			  ((PinnedHeaderListView) view).updateHeader(firstVisibleItem);
			}
		}

		/**
		 * Builds the header's holder on first use. A section of -1 leaves the header text
		 * unchanged. The "@" section is titled "Agent". At alpha 0xFF the original background and
		 * text colors come back. Below that, the final background is headerColor at the given
		 * alpha, and the text keeps its default color at that alpha, so 0x80 gives both about half
		 * opacity.
		 */
		@Override
		public void configureHeader(View header, int position, int alpha) {
			SectionHeaderHolder h = (SectionHeaderHolder) header.getTag();
			if (h == null) {
				h = new SectionHeaderHolder();
				h.titleText = (TextView) header.findViewById(R.id.header_text);
				h.titleColors = h.titleText.getTextColors();
				h.originalBackground = header.getBackground();
				header.setTag(h);
			}
			
			final int section = getSectionForPosition(position);
			String title = "";
			if (section != -1) {
				title = (String) indexer.getSections()[section];
				if (title.equals("@"))
					title = "Agent";
				h.titleText.setText(title);
				if (alpha == 0xFF) {
					header.setBackgroundDrawable(h.originalBackground);
					h.titleText.setTextColor(h.titleColors);
				} else {
					int reverseAlpha = 0xFF - alpha;
					int r = Color.red(headerColor);
					int g = Color.green(headerColor);
					int b = Color.blue(headerColor);
					r = (r + (0xFF - r) * reverseAlpha / 0xFF);
					g = (g + (0xFF - g) * reverseAlpha / 0xFF);
					b = (b + (0xFF - b) * reverseAlpha / 0xFF);
					header.setBackgroundColor(Color.argb(alpha, r, g, b));
					header.setBackgroundColor(Color.argb(alpha, Color.red(headerColor), Color.green(headerColor), Color.blue(headerColor)));
					int textColor = h.titleColors.getDefaultColor();
					h.titleText.setTextColor(Color.argb(alpha, Color.red(textColor),
							Color.green(textColor), Color.blue(textColor)));
				}
			}
		}

		// 0: no header, 1: pinned header, 2: header pushed up by the next section
		@Override
		public int getHeaderState(int position) {
			// Returns 0 when there is nothing to pin: no usable index, an empty cursor or a
			// negative position. It returns 2 on the last row of a section, so the list pushes the
			// header up. Every other row returns 1.
			Cursor cursor = getCursor();
			if (!indexReady || indexer == null || cursor == null || cursor.isClosed() || (cursor.getCount() == 0) 
				 || (position < 0)) {
				return 0;
			}
			final int section = getSectionForPosition(position);
			final int nextSectionPosition = getPositionForSection(section + 1);
			if (nextSectionPosition != -1 && position == nextSectionPosition - 1 ) {
				return 2;
			}
			return 1;
		}
		
		/**
		 * Delivers content changes, including self-notifications, to
		 * CursorAdapter.onContentChanged on the handler of the thread that created it.
		 */
		class AddressBookContentObserver extends ContentObserver {
			public AddressBookContentObserver() {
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
		 * onInvalidated clears indexReady, so the index methods stop reading the cursor. onChanged
		 * sets it again after a requery.
		 */
		class AddressBookDataObserver extends DataSetObserver {
			@Override
			public void onChanged() {
				 indexReady = true;
				 Logger.info("cursor changed");
			}

			@Override
			public void onInvalidated() {
				 indexReady = false;
				 Logger.info("cursor invalid");
			}
		}
	}

	// unlink service channel
	@SuppressWarnings("hiding")
	class UnlinkTask extends AsyncTask<Void, Void, ApiResult> {
		/**
		 * 1 unlinks Facebook and 2 unlinks Renren. The local session is cleared before the server
		 * call, so it is gone whatever the server answers.
		 */
		private int type;
		private ProgressDialog progressDialog;
		
		public UnlinkTask(int _type) {
			type = _type;
			
			progressDialog = new ProgressDialog(InviteFriendsActivity.this);
			progressDialog.setIndeterminate(true);
			progressDialog.setCancelable(false);
		}

		@Override
		protected void onPreExecute() {
			progressDialog.show();
		}

		@Override
		protected ApiResult doInBackground(Void... params) {
			ApiResult result = null;
			
			if (getAllaRa().getCurrentAccount() != null) {
				if (type == 1)
					getAllaRa().clearFacebookSession();	
				else if (type == 2)
					getAllaRa().clearRenrenSession();
				
				if (type == 1) {
					result = ApiClient.unlinkFacebook(getAllaRa().getCurrentAccount().getToken());
				} else if (type == 2) {
					result = ApiClient.unlinkRenren(getAllaRa().getCurrentAccount().getToken());
				}
			}
			
			return result;
		}
		
		@Override
		protected void onPostExecute(ApiResult result) {
			if (!isFinishing()) {
				if (progressDialog.isShowing()) {
					progressDialog.dismiss();
				}
				
				if (result != null && result.isSuccess()) {
					if (type == 1) {
						Preferences.clearFacebookSyncTime();					
						setFacebookLinked(false);
					} else if (type == 2) {		
						Preferences.clearRenrenSyncTime();						
						setRenrenLinked(false);
					}
				} else {
					new AlertDialog.Builder(InviteFriendsActivity.this)
						.setMessage((result == null || TextUtils.isEmpty(result.getMessage())) ?
								getString(R.string.Alert_10) : result.getMessage())
						.setPositiveButton(R.string.Confirm, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
							}
						})
						.show();
				}
			}
		}
	}
	
	// facebook/renren link service channel
	@SuppressWarnings("hiding")
	class SocialSyncTask extends AsyncTask<String, Void, ApiResult> {
		/**
		 * The channel type doubles as setSyncState's network index: 1 is Facebook and 2 is Renren.
		 * params[0] is the access token returned by the login screen.
		 */
		private int channelType;
		private ProgressDialog progressDialog;
		
		public SocialSyncTask(int type) {
			channelType = type;
		}

		@Override
		protected void onPreExecute() {
	        setSyncState(channelType, SyncContactState.SyncContactStateStart);
		}

		@Override
		protected ApiResult doInBackground(String... params) {
			ApiResult result = null;
			
			if (getAllaRa().getCurrentAccount() != null) {
				if (channelType == 1) {
					result = ApiClient.linkFacebook(getAllaRa().getCurrentAccount().getToken(), params[0]);
				} else if (channelType == 2) {
					result = ApiClient.linkRenren(getAllaRa().getCurrentAccount().getToken(), params[0]);
				}
			}
			
			return result;
		}
		
		@Override
		protected void onPostExecute(ApiResult result) {
			if (result != null && result.isSuccess()) {
				if (channelType == 1) {
					Preferences.setFacebookSyncTime(new Date().getTime());
					showSharePrompt("facebook_channel");
	            }
				else if (channelType == 2) {
					Preferences.setRenrenSyncTime(new Date().getTime());
					showSharePrompt("renren_channel");
	            }
				if (!isFinishing()) {
					setSyncState(channelType, SyncContactState.SyncContactStateComplete);
					new Timer().schedule(new TimerTask() {
						@Override
						public void run() {
							if (!isFinishing()) {
								runOnUiThread(new Runnable() {
									@SuppressWarnings("synthetic-access")
									@Override
									public void run() {
										setSyncState(channelType, SyncContactState.SyncContactStateAlreadySync);
									}
								});
							}
						}
					}, 1500);
				}
			} else {
				if (!isFinishing()) {
					setSyncState(channelType, SyncContactState.SyncContactStateNotYet);
				}
			}
		}
	}
	
	// fetch friends suggestion from server
	class SuggestionsFetchTask extends AsyncTask<Void, Void, SuggestionsResponse> {
		/**
		 * Fetches suggestions with the session token. The result is handled on the UI thread and
		 * ignored if the activity is finishing.
		 */
		@Override
		protected void onPreExecute() {
		}

		@Override
		protected SuggestionsResponse doInBackground(Void... params) {
			return ApiClient.getFriendSuggestions(getAllaRa().getCurrentAccount().getToken());
		}
		
		@Override
		protected void onPostExecute(SuggestionsResponse result) {
			if (!isFinishing()) {
				if (result != null && result.isSuccess()) {
					// A non-null list replaces the current one and hides the searching layout,
					// even when the server asks for a retry.
					if (result.getSuggestions() != null) {
						synchronized (suggestions) {
							suggestions = result.getSuggestions();
						}
						
						suggestionAdapter.notifyDataSetChanged();
						searchingLayout.setVisibility(View.GONE);
					}
					
					// Status 0 schedules another fetch after SYNC_DELAY_MS, without caching. Any
					// other status is final: a null list shows no matches, and a list is cached
					// with the current time as its timestamp.
					if (result.getStatus() == 0) {
						scheduleSuggestionsRetry();
					} else {
						if (result.getSuggestions() == null) {
							searchingText.setText(R.string.Notification_No_Frd_Matched);
							findViewById(R.id.retrieve_progress).setVisibility(View.GONE);
						}
						else {
							suggestionsDirty = true;
							
							saveSuggestionsCache();
							Preferences.setSuggestionsTime(new Date().getTime());
						}
					}
				} else if (suggestions.size() == 0) {
					// A failed fetch falls back to any cached suggestions, otherwise shows "no matches".
					Object cacheObject = null;
					// A suggestions time of -1 means no cache file was ever saved, so none is
					// read.
					if (Preferences.getSuggestionsTime() != -1) {
						cacheObject = FileUtils.readObject(new File(getFilesDir().getAbsolutePath() + "/AccountData"
								+ accountSession.getAccountId() + File.separator + "friend_suggestions.cache"));
					}
					
					if (cacheObject != null && ((ArrayList) cacheObject).size() > 0) {
						synchronized (suggestions) {
							suggestions = (ArrayList) cacheObject;
						}
						
						suggestionAdapter.notifyDataSetChanged();
						searchingLayout.setVisibility(View.GONE);
					} else {
						showNoSuggestions();
					}
				}
			}
		}
	}
	
	// friend search service channel
	@SuppressWarnings("hiding")
	class FriendSearchTask extends AsyncTask<String, Void, SearchResponse> {
		/**
		 * Searches by email or username depending on EMAIL_REGEX. A found user who is already a
		 * friend opens the detail screen by id only. Anyone else opens it with the search result's
		 * avatar and names marked as coming from FriendSearch. Failures show the server message or
		 * a generic alert.
		 */
		private ProgressDialog progressDialog;
		private String query;
		
		public FriendSearchTask() {
			progressDialog = new ProgressDialog(InviteFriendsActivity.this);
			progressDialog.setIndeterminate(true);
			progressDialog.setCancelable(false);
		}

		@Override
		protected void onPreExecute() {
			progressDialog.show();
		}

		@Override
		protected SearchResponse doInBackground(String... params) {
			query = params[0];
			boolean isEmail = query.matches(EMAIL_REGEX);
			return isEmail ? ApiClient.searchByEmail(getAllaRa().getCurrentAccount().getToken(), query)
					: ApiClient.searchByUsername(getAllaRa().getCurrentAccount().getToken(), query);
		}
		
		@Override
		protected void onPostExecute(SearchResponse result) {
			if (!isFinishing()) {
				if (progressDialog.isShowing()) {
					progressDialog.dismiss();
				}
				
				if (!isCancelled()) {
					if (result != null && result.isSuccess()) {
						Contact contact = accountSession.getContactManager().getContact(result.getTbId());
						
						if (contact != null && contact.isFriend()) {
							Intent intent = new Intent(Intent.ACTION_VIEW);
							intent.setClass(InviteFriendsActivity.this, ContactDetailActivity.class);
							intent.putExtra("TBID", result.getTbId());
							startActivity(intent);
						} else {
							Intent intent = new Intent(Intent.ACTION_VIEW);
							intent.putExtra("TBID", result.getTbId());
							intent.putExtra("FROM", "FriendSearch");
							intent.putExtra("AVATAR_URL", result.getAvatarUrl());
							intent.putExtra("ACTUAL_NAME", result.getActualName());
							intent.putExtra("USERNAME", result.getUsername());
							intent.setClass(InviteFriendsActivity.this, ContactDetailActivity.class);
							startActivity(intent);
						}
					} else {
						new AlertDialog.Builder(InviteFriendsActivity.this)
							.setTitle(R.string.Alert_Oops)
							.setMessage((result == null || TextUtils.isEmpty(result.getMessage())) ?
									getString(R.string.Alert_10) : result.getMessage())
							.setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int which) {
									dialog.dismiss();
								}
							})
							.show();
					}
				}
			}
		}
	}
	
	// contact sync service channel
	@SuppressWarnings("hiding")
	class ContactSyncTask extends AsyncTask<Void, Void, ApiResult> {
		/**
		 * Holds the activity weakly and checks it before updating the row.
		 */
		private WeakReference activityRef;
		
		public ContactSyncTask(Context context) {
			this.activityRef = new WeakReference((InviteFriendsActivity) context);
		}

		@Override
		protected void onPreExecute() {
	        setSyncState(0, SyncContactState.SyncContactStateStart);
		}

		@Override
		protected ApiResult doInBackground(Void... params) {
			return ApiClient.uploadContacts(getAllaRa().getCurrentAccount().getToken(), AppGlobals.getAddressBook());
		}

		@Override
		protected void onPostExecute(ApiResult result) {
			// A null result or a cancelled task leaves the row in its Start state. Success records
			// the sync time, shows Complete, then shows the linked label 2000 ms later. Failure
			// returns the row to NotYet.
			if (result != null && !isCancelled()) {
				InviteFriendsActivity activity = (InviteFriendsActivity) this.activityRef.get();
				
				if (result.isSuccess()) {
		            Preferences.setAddressBookSyncTime(new Date().getTime());
		            
		            if (activity != null && !activity.isFinishing()) {
		            	setSyncState(0, SyncContactState.SyncContactStateComplete);
		            	new Timer().schedule(new TimerTask() {
							@Override
							public void run() {
								if (!isFinishing()) {
									runOnUiThread(new Runnable() {
										@Override
										public void run() {
							            	setSyncState(0, SyncContactState.SyncContactStateAlreadySync);
										}
									});
								}
							}
		            	}, 2000);
		            }
				} else {
					if (activity != null && !activity.isFinishing()) {
						setSyncState(0, SyncContactState.SyncContactStateNotYet);
					}
				}
			}
		}
	}
	
	// invite service channel
	@SuppressWarnings("hiding")
	class InviteContactsTask extends AsyncTask<Void, Void, ApiResult> {
		/**
		 * Asks the server about a contact's numbers before inviting. Its result decides between
		 * sending an SMS and offering a friend request to the first number.
		 */
		private String contactName;
		private String firstNumber;
		private String countryCode;
		private ArrayList contacts;
		private WeakReference activityRef;
		private ProgressDialog progressDialog;
		
		public InviteContactsTask(Context context, String contactName, ArrayList contacts) {
			this.activityRef = new WeakReference((InviteFriendsActivity) context);
			this.contactName = contactName;
			this.contacts = contacts;

			progressDialog = new ProgressDialog(InviteFriendsActivity.this);
			progressDialog.setIndeterminate(true);
			progressDialog.setCancelable(false);
		}

		@Override
		protected void onPreExecute() {
			progressDialog.show();
		}

		@Override
		protected ApiResult doInBackground(Void... params) {
			ArrayList sendNumbers = new ArrayList();
			
			// The list is non-empty here because the click handler only calls inviteContact when
			// at least one number was found.
			firstNumber = ((PhoneNumberEntry) contacts.get(0)).number;
			for (int i = 0; i < contacts.size(); i++) {
				sendNumbers.add(((PhoneNumberEntry) contacts.get(i)).number);
			}

			// The country comes from the network ISO, then from the SIM ISO when that is blank. A
			// blank SIM value becomes null.
			TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
			String countryIso = manager.getNetworkCountryIso();
			
			if (countryIso != null && countryIso.trim().length() == 0) {
				countryIso = manager.getSimCountryIso();
				
				if (countryIso != null && countryIso.trim().length() == 0) {
					countryIso = null;
				}
			}

			// Default country code, kept when no ISO is known or when the database lookup throws.
			// The database is closed on every path.
			countryCode = "852";
			
			if (countryIso != null) {
				CountryDatabase cDB = new CountryDatabase(InviteFriendsActivity.this);
				
				try {
					cDB.createDatabase();
					cDB.openDatabase();
					countryCode = String.valueOf((cDB.getCountryCode(countryIso.toUpperCase())));
				}catch (Exception ex) {
					Logger.info("error create country database");
				} finally {
					cDB.close();
				}
			}
			
			return ApiClient.lookupPhoneNumbers(getAllaRa().getCurrentAccount().getToken(), sendNumbers, countryCode);
		}
		
		@Override
		protected void onPostExecute(ApiResult result) {
			InviteFriendsActivity activity = (InviteFriendsActivity) this.activityRef.get();
			
			if (activity != null && !activity.isFinishing()) {
				if (progressDialog.isShowing()) {
					progressDialog.dismiss();
				}
				
				if (result != null && !isCancelled()) {
					if (result.isSuccess()) {
						// A successful reply whose message is "false" leads to an SMS invite: a
						// picker when the contact has several numbers, otherwise a message to the
						// only one. Any other successful message offers a friend request using the
						// first number and the country code found above.
						if ("false".equals(result.getMessage())) {
							if (contacts.size() > 1) {
								showPhonePicker(contactName, contacts);
							} else {
								sendSmsInvite(firstNumber);
							}
						} else {
							new AlertDialog.Builder(activity)
								.setMessage(getString(R.string.SyncPhoneContact_17_f, contactName))
								.setPositiveButton(R.string.Send_Friend_Request, new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int which) {
										addFriendFromContact(contactName, firstNumber, countryCode);
									}
								})
								.setNegativeButton(R.string.Cancel, new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int which) {
										dialog.dismiss();
									}
								})
								.show();
						}
					} else {
						new AlertDialog.Builder(InviteFriendsActivity.this)
							.setTitle(R.string.Alert_Oops)
							.setMessage((result == null || TextUtils.isEmpty(result.getMessage())) ?
									getString(R.string.Alert_10) : result.getMessage())
							.setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int which) {
									dialog.dismiss();
								}
							})
							.show();
					}
				}
			}
		}
	}
	
	// add friend service channel
	@SuppressWarnings("hiding")
	class AddFriendTask extends AsyncTask<String, Void, ApiResult> {
		/**
		 * MODE_EMAIL takes one username-or-email parameter. MODE_MOBILE_PHONE takes name, number
		 * and country code. themeUsername keeps the name shown in the success message.
		 */
		public static final int MODE_EMAIL = 0;
		public static final int MODE_MOBILE_PHONE = 1;
		
		private ProgressDialog progressDialog = new ProgressDialog(InviteFriendsActivity.this);
		private int mode;
		private String themeUsername;
		
		public AddFriendTask(int mode) {
			progressDialog.setIndeterminate(true);
			progressDialog.setCancelable(false);
			this.mode = mode;
		}

		@Override
		protected void onPreExecute() {
			progressDialog.show();
		}

		@Override
		protected ApiResult doInBackground(String... params) {
			ApiResult result = null;
			
			if (this.mode == MODE_EMAIL) {
				themeUsername = params[0];
				boolean isEmail = themeUsername.matches(EMAIL_REGEX);
				
				result = isEmail ? ApiClient.addFriendByEmail(themeUsername, getAllaRa().getCurrentAccount().getToken())
						: ApiClient.addFriendByUsername(themeUsername, getAllaRa().getCurrentAccount().getToken());
			} else if (this.mode == MODE_MOBILE_PHONE){
				themeUsername = params[0];
				String phoneNumber = params[1];
				String countryCode = params[2];
				
				result = ApiClient.addFriendByPhone(getAllaRa().getCurrentAccount().getToken(), phoneNumber, countryCode);
			}
	        
			return result;
		}
		
		@Override
		protected void onPostExecute(ApiResult result) {
			showAddFriendResult(result);
		}
		
		/**
		 * The progress dialog is dismissed before any alert. A cancelled task shows nothing.
		 */
		protected void showAddFriendResult(ApiResult result) {
			if (!isFinishing()) {
				if (progressDialog.isShowing()) {
					progressDialog.dismiss();
				}
				
				if (!isCancelled()) {
					if (result != null && result.isSuccess()) {
						new AlertDialog.Builder(InviteFriendsActivity.this)
							.setTitle(R.string.Alert_14_1)
							.setMessage(getString(R.string.Notification_Friend_Request_Sent_fi, themeUsername))
							.setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int which) {
									dialog.dismiss();
								}
							})
							.show();
					} else {
						new AlertDialog.Builder(InviteFriendsActivity.this)
							.setTitle(R.string.Alert_Oops)
							.setMessage((result == null || TextUtils.isEmpty(result.getMessage())) ?
									getString(R.string.Alert_10) : result.getMessage())
							.setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int which) {
									dialog.dismiss();
								}
							})
							.show();
					}
				}
			}
		}
	}
	
	// phone number of a contact with its phone type
	static class PhoneNumberEntry {
		/**
		 * typeCode holds a ContactsContract Phone.TYPE value, which becomes the label in the
		 * picker.
		 */
		String number;
		int typeCode;
		
		public PhoneNumberEntry(String number, int typeCode) {
			this.number = number;
			this.typeCode = typeCode;
		}
	}
	
	/**
	 * Shows a dialog with no title that lists every number with its type label. Tapping a number
	 * starts an SMS invite to it and closes the dialog.
	 */
	private void showPhonePicker(String sendName, ArrayList phoneNumbers) {
		final Dialog dialog = new Dialog(this);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.phones_list_dialog);
		dialog.getWindow().setLayout(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
		
		LinearLayout bg = (LinearLayout) dialog.findViewById(R.id.theme_background);
		themeManager.applyThemeToView(Preferences.getCurrentTheme(), "theme_background", bg);
		
		TextView title = (TextView) dialog.findViewById(R.id.title);
		title.setText(getString(R.string.SyncPhoneContact_14_f, sendName));
		
		ListView list = (ListView) dialog.findViewById(R.id.phones_list);
		list.setCacheColorHint(0);
		final PhoneListAdapter adapter = new PhoneListAdapter(phoneNumbers);
		list.setAdapter(adapter);
		list.setOnItemClickListener(new OnItemClickListener() {
			public void onItemClick(AdapterView parent, View view, int position, long id) {
				PhoneNumberEntry entry = (PhoneNumberEntry) adapter.getItem(position);
				sendSmsInvite(entry.number);
				dialog.dismiss();
			}
		});
		
		dialog.show();
	}
	
	/**
	 * Holds the caller's list of PhoneNumberEntry objects and uses list positions as row ids.
	 */
	class PhoneListAdapter extends BaseAdapter {
		ArrayList phones;
		
		PhoneListAdapter(ArrayList phones) {
			this.phones = phones;
		}
		
		@Override
		public int getCount() {
			return phones.size();
		}

		@Override
		public Object getItem(int position) {
			return phones.get(position);
		}

		@Override
		public long getItemId(int id) {
			return id;
		}
		
		@SuppressWarnings("unchecked")
		private View newRow(ViewGroup parent) {
			View result = getLayoutInflater().inflate(R.layout.app_list_item, parent, false);
			initRowHolder(result);
			return result;
		}
		
		private void initRowHolder(View view) {
			ServiceViewHolder holder = new ServiceViewHolder();
			view.findViewById(R.id.app_icon).setVisibility(View.GONE);
			holder.labelText = (TextView) view.findViewById(R.id.service_name);
			view.setTag(holder);
		}
		
		private void bindPhoneRow(View view, PhoneNumberEntry entry) {
			ServiceViewHolder holder = (ServiceViewHolder) view.getTag();
			// The label is the localized phone type followed by the number, such as "Mobile" plus
			// a space and the number.
			holder.labelText.setText(getString(Phone.getTypeLabelResource(entry.typeCode))
					+ " " + entry.number);
		}
		
		public View getView(int position, View convertView, ViewGroup parent) {
			View row = convertView;
			
			// Reuses a recycled row only when it already carries a holder. Otherwise a new row is
			// inflated with its icon hidden.
			if (row == null || row.getTag() == null) {
				row = newRow(parent);
			}
			
			bindPhoneRow(row, (PhoneNumberEntry) phones.get(position));
			return row;
		}
	}
	
	/**
	 * Opens the SMS app for the number, with a share message that includes the user's login name.
	 * If no app handles sms: URIs, the exception is printed and nothing else happens.
	 */
	private void sendSmsInvite(String phoneNumber) {
		String uriString = "sms:" + phoneNumber;
		Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse(uriString));
        intent.putExtra("sms_body", getString(R.string.kSMSShareMsg_f, Preferences.getLoginName()));
        
		try {
			startActivity(intent);
		} catch (ActivityNotFoundException ex) {
			ex.printStackTrace();
		}
	}	
	
	static final class ServiceViewHolder {
		public TextView labelText;
	}
	
	/**
	 * Posts a share message to the chosen network in the background. The response is only logged,
	 * errors are printed or dropped, and onPostExecute does nothing, so the user gets no feedback.
	 */
	class ShareTask extends AsyncTask<Void, Void, String> {		
		private String channel;
		private ProgressDialog progressDialog;
		
		public ShareTask(String channel) {
			this.channel = channel;
		}
		
		@Override
		protected void onPreExecute() {
		}

		@Override
		protected String doInBackground(Void... params) {
			String res = "";
			
			if (channel.equals("facebook_channel")) {
				
				Bundle parameters = new Bundle();
				// The stored Facebook session is loaded into the shared session before the feed
				// post to "me/feed". The caption includes the current user's display name.
				FacebookActivity.getSession().setAccessToken(Preferences.getFacebookSession().toString());
				
				try {
					parameters.putString("message", getString(R.string.Facebook_Share_Caption, getAllaRa().getCurrentAccount().getProfile().getDisplayName()));
					parameters.putString("link", getString(R.string.Facebook_Share_Link)); 
					parameters.putString("description", getString(R.string.Facebook_Share_Description));
			
	    			res = FacebookActivity.facebook.request("me/feed", parameters, "POST");
	    			
	    			Logger.debug("facebook = " + res);
				} catch (MalformedURLException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}
				
			} else if (channel.equals("renren_channel")) {
				// Renren sharing uses the share.share method through RenrenActivity's client, with
				// the stored Renren session as the access token. Any exception is swallowed, and
				// the result stays empty.
				Bundle parameters = new Bundle();
				
				RenrenClient client = RenrenActivity.getRenrenClient(getApplicationContext());
				
				try {						
					parameters.putString("method", "share.share");
		    			parameters.putString("url", "http://www.chatapp.example/cn/download");
		    			parameters.putString("access_token", Preferences.getRenrenSession());
		    			parameters.putString("type", "6");
		    			parameters.putString("comment", getString(R.string.Renren_Share_Caption, getAllaRa().getCurrentAccount().getProfile().getDisplayName()));		
		    			
		    			res = client.request(parameters);
		    			
		    			Logger.debug("renren = " + res);
				} catch (Exception e) {
				}
			}
			
			return res;
		}

		@Override
		protected void onPostExecute(String result) {
		}
	}
}
