/*
 * Lets a user connect friend sources, either right after signup or later: Facebook, an
 * address-book upload, invites through installed share apps, and a privacy help page. onCreate
 * builds the views, sets the Facebook indicator from the stored session, and can jump straight
 * into contact sync when REDIRECT_CONTACT_SYNC is set. Results from the tutorial, Facebook login
 * and contact-sync screens return to onActivityResult by request code; Facebook linking runs on a
 * plain thread and the contact upload on ContactSyncTask, both coming back to the UI thread to
 * update the linked indicators and last-sync text. The inherited fromSignupFlow flag decides
 * whether Next is shown, whether the invite rows are hidden and whether back works.
 */
package com.torvedor.talkbox;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.lang.ref.WeakReference;
import java.util.Date;
import java.util.List;

import unnamed.ApiClient;
import unnamed.ApiResult;
import unnamed.AppGlobals;
import unnamed.Logger;
import unnamed.Preferences;
import unnamed.TextSizeUtils;
import unnamed.ThemeHelper;

public class SignupLinkFriendActivity extends TalkBoxActivity
{
    /**
     * When this extra is true, onCreate opens ContactSyncActivity at once after building the
     * screen.
     */
    public static final String REDIRECT_CONTACT_SYNC = "REDIRECT_CONTACT_SYNC";

    /**
     * Request codes used with startActivityForResult and matched in onActivityResult.
     */
    private static final int REQUEST_TUTORIAL = 0;
    private static final int REQUEST_FACEBOOK = 1;
    private static final int REQUEST_CONTACT_SYNC = 2;
    private static final int REQUEST_SPARE_3 = 3;
    private static final int REQUEST_SPARE_4 = 4;

    private RelativeLayout signupLayout;
    private RelativeLayout addFriendsButton;
    private RelativeLayout inviteFriendsButton;
    private RelativeLayout privacyProtectionButton;
    private ImageView syncIcon;
    private TextView introView;
    private TextView lastSyncDateView;
    private TextView addFriendView;
    private TextView shareView;
    private TextView privacyView;
    
    //share
    private List shareTargets;
    /**
     * Built lazily by showInviteDialog on the first invite tap and reused for every later tap,
     * together with its adapter.
     */
    private Dialog shareDialog;
    private ShareTargetAdapter shareAdapter;
    /**
     * Row holder stored as each list row's tag, so recycled rows reuse their icon and label views
     * instead of looking them up again.
     */
    static final class ShareTargetHolder {
    	ImageView icon;
    	TextView label;
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        
        if(receiverRegistered) {
        	// Defaults to false when the extra is absent.
        	boolean needDirectSync = this.getIntent().getBooleanExtra(REDIRECT_CONTACT_SYNC, false);        

        	initViews();
        	
        	// The indicator reflects only whether a Facebook session is stored, not whether the
        	// server link succeeded.
        	if (Preferences.getFacebookSession() != null)
        	{
        		this.setFacebookLinked(true);
        	}
        	else
        	{
        		this.setFacebookLinked(false);
        	}

        	if (needDirectSync)
        	{
        		Intent intentView = new Intent(Intent.ACTION_VIEW);
        		intentView.setClass(this, ContactSyncActivity.class);
        		// Started after initViews, so the sync result returns to a fully built screen and
        		// can update its indicators.
        		startActivityForResult(intentView, REQUEST_CONTACT_SYNC);
        	}
        }
    }

    @Override
    public void onBackPressed()
    {
        // During signup, back is ignored; the screen is left through the tutorial path, whose
        // RESULT_OK finishes it.
        if (!fromSignupFlow)
        {
            super.onBackPressed();
        }
    }

    /**
     * Inflates the screen and wires every button. showLastSyncDate must run before applyTheme, because
     * lastSyncDateView is assigned in showLastSyncDate and styled in applyTheme.
     */
    private void initViews()
    {
        LayoutInflater inflater = LayoutInflater.from(this);
        signupLayout = (RelativeLayout) inflater.inflate(
                R.layout.signup_linkfriend_new, null);
        introView = (TextView)signupLayout.findViewById(R.id.textLinkFriendLinkIntroduction);
        addFriendView = (TextView)signupLayout.findViewById(R.id.textLinkFriendAdd);
        shareView = (TextView)signupLayout.findViewById(R.id.textLinkFriendShare);
        privacyView = (TextView)signupLayout.findViewById(R.id.textLinkFriendHowProtectPrivacy);
        
        Button headerLabel = (Button)signupLayout.findViewById(R.id.headerLabel);
        // The header text size is computed by TextSizeUtils.fitTextSize from the label's current
        // text.
        headerLabel.setTextSize(TextSizeUtils.fitTextSize(this, 14, 60, 60, headerLabel.getText()));
        
        ImageButton facebookBtn = (ImageButton)signupLayout.findViewById(R.id.network_facebook);
        facebookBtn.setOnClickListener(new OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
            	openFacebookLogin();
            }
        });
        
        addFriendsButton = (RelativeLayout)signupLayout.findViewById(R.id.theme_settingbuttonindividual_addfd);
        addFriendsButton.setOnClickListener(new OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
            	Intent intentView = new Intent(Intent.ACTION_VIEW);
            	intentView.setClass(SignupLinkFriendActivity.this, InviteFriendsActivity.class);
            	// Child screens receive the same signup flag so they can behave as part of the
            	// flow.
            	intentView.putExtra("LINK_FROM_SIGNUP_FLOW", fromSignupFlow); 
            	startActivity(intentView);
            }
        });
        
        inviteFriendsButton = (RelativeLayout)signupLayout.findViewById(R.id.theme_settingbuttonindividual_invitefds);
        inviteFriendsButton.setOnClickListener(new OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
            	// showInviteDialog builds the dialog only on its first call; show runs on every
            	// tap.
            	showInviteDialog();
            	shareDialog.show();
            }
        });
        
        privacyProtectionButton = (RelativeLayout)signupLayout.findViewById(R.id.theme_settingbuttonindividual_privacyprotection);
        privacyProtectionButton.setOnClickListener(new OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
            	Intent intentView = new Intent(Intent.ACTION_VIEW);
            	intentView.setClass(SignupLinkFriendActivity.this, WebViewActivity.class);
            	// The help page address gets the current language code put in place of its
            	// placeholder.
            	intentView.putExtra(
            			WebViewActivity.EXTRA_URL, AppGlobals.replacePlaceholders(
            					"%@",
            					"http://e.messenger.example/%@/addressbook_help/android/",
            					new String[] {AppGlobals.getLanguageCode()}));
            	intentView.putExtra("LINK_FROM_SIGNUP_FLOW", fromSignupFlow);
            	startActivity(intentView);
            }
        });
        
        Button nextButton = (Button) signupLayout.findViewById(R.id.next);
        nextButton.setOnClickListener(new OnClickListener()
        {
            public void onClick(View v)
            {
                // Outside signup the button is hidden, and this click does nothing.
                if (fromSignupFlow)
                {
                    openTutorial();
                }                
            }
        });
        
        LinearLayout inviteFriendLayout = (LinearLayout)signupLayout.findViewById(R.id.invite_friend_layout);
        if (fromSignupFlow)
        {
            nextButton.setVisibility(View.VISIBLE);
            // The invite rows are hidden only during signup; otherwise they keep the visibility
            // set by the layout.
            inviteFriendLayout.setVisibility(View.GONE);
        }
        else
        {
            nextButton.setVisibility(View.GONE);
        }
                
        ImageButton addressBookBtn = (ImageButton)signupLayout.findViewById(R.id.network_addressbook);
        addressBookBtn.setOnClickListener(new OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
            	// Taps do nothing once an address-book link is stored; further syncing then goes
            	// through the linked indicator instead.
            	if (Preferences.getAddressBookLink() == null)
            	{
            		// The sync screen opens only when this SIM check lets it through; otherwise a
            		// dialog explains the SIM status.
            		if (!AppGlobals.isSimReady() && AppGlobals.getSimState() != 2)
            		{
            			AlertDialog dialog = new AlertDialog.Builder(v.getContext())
                        .setMessage(getString(R.string.SMS_Verification_Check_Sim_Status))
                        .setPositiveButton(R.string.OK, new DialogInterface.OnClickListener()
                            {
                                public void onClick(DialogInterface dialog, int whichButton)
                                {
                                    dialog.dismiss();
                                }
                            }).show();
            		}
            		else
            		{
            			Intent intentView = new Intent(Intent.ACTION_VIEW);
            			intentView.setClass(SignupLinkFriendActivity.this, ContactSyncActivity.class);
            			intentView.putExtra("LINK_FROM_SIGNUP_FLOW", fromSignupFlow);
            			startActivityForResult(intentView, REQUEST_CONTACT_SYNC);
            		}
            	}
            }
        });
        syncIcon = (ImageView)signupLayout.findViewById(R.id.sync_icon);        
        LinearLayout linkedAddressbook = (LinearLayout)signupLayout.findViewById(R.id.btn_addressbook_linked);
        linkedAddressbook.setOnClickListener(new OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
            	syncContacts();
            }
        });
        // The linked indicator is set once here from the stored link, and later updated after a
        // contact-sync result.
        if (Preferences.getAddressBookLink() != null)
        {
        	this.setAddressBookLinked(true);
        }
        else
        {
        	this.setAddressBookLinked(false);
        }
        
        TextView linkedFacebook = (TextView)signupLayout.findViewById(R.id.btn_facebook_linked);
        linkedFacebook.setOnClickListener(new OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
            	// After confirmation, getAllaRa().syncFacebook() runs on a new thread, and the
            	// indicator is reset on the UI thread from whether a session is stored afterwards.
            	AlertDialog dialog = new AlertDialog.Builder(v.getContext())
                .setMessage(getString(R.string.SyncFBContact_01))
                .setPositiveButton(R.string.OK, new DialogInterface.OnClickListener()
                    {
                        public void onClick(DialogInterface dialog, int whichButton)
                        {
                            dialog.dismiss();
                            new Thread(new Runnable() {
            					@Override
            					public void run() {
            						getAllaRa().syncFacebook();
            	                    runOnUiThread(new Runnable()
            	                    {
            	                        public void run()
            	                        {
            	                        	if (Preferences.getFacebookSession() != null)
            	                        	{
            	                        		setFacebookLinked(true);
            	                        	}
            	                        	else
            	                        	{
            	                        		setFacebookLinked(false);
        	                        		}  
            	                        }
            	                    });
            					}
                            }).start();
                        }
                    }).setNegativeButton(R.string.Cancel, new DialogInterface.OnClickListener()
                    {
                        public void onClick(DialogInterface dialog, int whichButton)
                        {
                            dialog.dismiss();
                        }
                    })
                .show();
            }
        });
        
        showLastSyncDate();
        
        setContentView(signupLayout);
        applyTheme();
    }

    @Override
    public void applyTheme()
    {
        super.applyTheme();
        
        // Each row gets its background style (top, bottom or single) and then its arrow icon
        // styled.
        ThemeHelper.applyStyle("theme_settingbutton_top", addFriendsButton);
        applyArrowTheme(addFriendsButton);
        ThemeHelper.applyStyle("theme_settingbutton_bottom", inviteFriendsButton);
        applyArrowTheme(inviteFriendsButton);
        ThemeHelper.applyStyle("theme_settingbutton_individual", privacyProtectionButton);
        applyArrowTheme(privacyProtectionButton);

        ThemeStyler.applyStyle(Preferences.getCurrentTheme(), "text_paragraph_white_medium", introView);
        ThemeStyler.applyStyle(Preferences.getCurrentTheme(), "text_description", lastSyncDateView);
        ThemeStyler.applyStyle(Preferences.getCurrentTheme(), "text_profileedit_user_info", addFriendView);
        ThemeStyler.applyStyle(Preferences.getCurrentTheme(), "text_profileedit_user_info", shareView);
        ThemeStyler.applyStyle(Preferences.getCurrentTheme(), "text_profileedit_user_info", privacyView);
    }
    
    private void applyArrowTheme(View view)
    {
    	ImageView arrowIcon = (ImageView)view.findViewById(R.id.theme_settingbuttonarrow);
    	// Rows whose layout has no arrow icon are left as they are.
    	if (arrowIcon != null)
    	{
    		ThemeStyler.applyStyle(Preferences.getCurrentTheme(), "theme_settingbutton_arrow", arrowIcon);
    	}
    }
    
    private void showLastSyncDate()
    {
        // lastSyncDateView is assigned here rather than in initViews, so every code path that
        // styles it needs this method to have run first.
        lastSyncDateView = (TextView)signupLayout.findViewById(R.id.textLinkFriendLastSyncDate);
        long syncDate = Preferences.getAddressBookSyncTime();
        // A stored value of -1 leaves the text as it was; any other value is treated as epoch
        // milliseconds.
        if (syncDate != -1)
        {
        	// The date is formatted with the SyncDate_f pattern and then inserted into the
        	// Misc_Last_Sync_Date_fi string.
        	lastSyncDateView.setText(getString(R.string.Misc_Last_Sync_Date_fi, AppGlobals.formatDate(new Date(syncDate), getString(R.string.SyncDate_f))));
        }
    }

    private void openTutorial()
    {
        Intent intentView = new Intent(Intent.ACTION_VIEW);
        intentView.setClass(this, TutorialActivity.class);
        // Always true here, since the tutorial is opened only by the Next button, which acts only
        // during signup.
        intentView.putExtra("LINK_FROM_SIGNUP_FLOW", true);
        startActivityForResult(intentView, REQUEST_TUTORIAL);
    }
    
    private void openFacebookLogin()
    {
    	Intent intentView = new Intent(Intent.ACTION_VIEW);
        intentView.putExtra("STREAM", "syncAct");
        intentView.setClass(this, FacebookActivity.class);
        startActivityForResult(intentView, REQUEST_FACEBOOK);
    }
    
    private void setFacebookLinked(boolean isLinked)
    {
    	TextView facebookTextView = (TextView)signupLayout.findViewById(R.id.btn_facebook_linked);
    	if (isLinked) {
    		facebookTextView.setVisibility(View.VISIBLE);
    	} else {
    		// INVISIBLE rather than GONE keeps the view's space, so the layout does not shift when
    		// the link state changes.
    		facebookTextView.setVisibility(View.INVISIBLE);
    	}
    }
    
    private void setAddressBookLinked(boolean isLinked)
    {
    	LinearLayout linkedAddressbook = (LinearLayout)signupLayout.findViewById(R.id.btn_addressbook_linked);
    	if (isLinked) {
    		linkedAddressbook.setVisibility(View.VISIBLE);
    	} else {
    		linkedAddressbook.setVisibility(View.INVISIBLE);
    	}
    }
    
    private void startSyncAnimation()
    {
        // The rotate animation is loaded fresh on every start and runs until stopSyncAnimation
        // clears it.
        Animation animRotate =
            AnimationUtils.loadAnimation(this, R.anim.rotate);

        syncIcon.startAnimation(animRotate);
    }
    
    private void stopSyncAnimation()
    {
        syncIcon.clearAnimation();
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_TUTORIAL)
        {
            // A finished tutorial passes RESULT_OK up to the caller and closes this screen.
            if (resultCode == Activity.RESULT_OK)
            {
                setResult(Activity.RESULT_OK, null);
                this.finish();
            }
        }
        else if (requestCode == REQUEST_FACEBOOK)
        {
            if (resultCode == Activity.RESULT_OK)
            {
            	Bundle b = data.getExtras();
            	if (b != null)
            	{
            		// The session key is copied into a final local so the background thread can
            		// read it.
            		final String sessionKey = b.getString("facebook_session");

            		final ProgressDialog innerProgressDialog = new ProgressDialog(this);
            		innerProgressDialog.setIndeterminate(true);
            		innerProgressDialog.show();
            		new Thread(new Runnable() {
            			@Override
            			public void run() {
            		// Account lookup and the network link run on this thread while the progress
            		// dialog stays up.
            		final boolean hasAccount = getAllaRa().getCurrentAccount() != null;
            		boolean linked = false;
            		if (hasAccount)
            		{
            			String username = getAllaRa().getCurrentAccount().getToken();

            			// The account token is what is sent as the username to linkFacebook.
            			if (username != null)
            			{
            				// Runs on a background thread while the progress dialog is shown; only
            				// a successful link records the Facebook sync date.
            				ApiResult result = ApiClient.linkFacebook(username, sessionKey);

            				if (result.isSuccess())
            				{
            					Preferences.setFacebookSyncTime(new Date().getTime());
            					linked = true;
            				}
            			}
            		}
            		// Copied into a final local because the UI-thread runnable below can only read
            		// final or effectively final values.
            		final boolean success = linked;
            		runOnUiThread(new Runnable()
            		{
            			public void run()
            			{
            				// The last-sync text is refreshed only when the link succeeded, while
            				// the Facebook indicator is shown whenever an account exists.
            				if (success)
            				{
            					showLastSyncDate();
            				}
            				if (hasAccount)
            				{
            					setFacebookLinked(true);
            				}
            				// The dialog is dismissed last, after the indicators have been
            				// updated.
            				innerProgressDialog.dismiss();
            			}
            		});
            			}
            		}).start();
            	}
            }
        }
        else if (requestCode == REQUEST_CONTACT_SYNC && resultCode == Activity.RESULT_OK)
        {
            // An upload is started only when ContactSyncActivity left a stored address-book link;
            // otherwise the indicator is hidden.
            if (Preferences.getAddressBookLink() != null)
            {
            	setAddressBookLinked(true);
            	syncContacts();
            }
            else
            {
            	setAddressBookLinked(false);
            }
        }
    }

    private void syncContacts()
    {
        // Without connectivity nothing starts, so no animation runs and no result dialog appears.
        if (!this.checkConnectivity(true))
        {
            return;
        }

        // The upload starts only when the current account has a token, which ContactSyncTask then
        // reads again.
        if (this.getAllaRa().getCurrentAccount().getToken() != null)
        {
            new ContactSyncTask(this).execute();
        }
    }

    /**
     * Uploads the address book in the background, spinning syncIcon meanwhile; the activity is
     * held weakly so the success dialog is shown only while it is still alive and not finishing.
     */
    class ContactSyncTask extends AsyncTask<Void, Void, ApiResult>
    {
        private WeakReference activityRef;

        public ContactSyncTask(Context context)
        {
            activityRef = new WeakReference((SignupLinkFriendActivity) context);
        }

        @Override
        protected void onPreExecute()
        {
            // Runs on the UI thread before doInBackground, so the icon spins for the whole upload.
            startSyncAnimation();
        }

        @Override
        protected ApiResult doInBackground(Void... params)
        {
            return uploadContacts(params);
        }

        protected ApiResult uploadContacts(Void... params)
        {
            String session = SignupLinkFriendActivity.this.getAllaRa().getCurrentAccount().getToken();

            // Sends the account token together with the full address book from AppGlobals in one
            // call.
            ApiResult result = ApiClient.uploadContacts(session, AppGlobals.getAddressBook());

            return result;
        }

        @Override
        protected void onPostExecute(ApiResult result)
        {
            handleUploadResult(result);
        }

        protected void handleUploadResult(ApiResult result)
        {
            // The animation is stopped before the early return, so it stops even on a null or
            // cancelled result.
            stopSyncAnimation();

            // Null or cancelled results end here without a dialog or a new sync time.
            if (result == null || isCancelled())
            {
                return;
            }

            SignupLinkFriendActivity activity = (SignupLinkFriendActivity) activityRef.get();

            if (result.isSuccess())
            {
                // The sync time is stored even if the activity is gone, so the next
                // showLastSyncDate picks it up.
                Preferences.setAddressBookSyncTime(new Date().getTime());

                if (activity != null && !activity.isFinishing())
                {
                    new AlertDialog.Builder(activity)
                        .setTitle(R.string.Contacts_09_Title)
                        .setMessage(R.string.Contacts_09)
                        .setPositiveButton(R.string.OK, new DialogInterface.OnClickListener()
                            {
                                public void onClick(DialogInterface dialog, int whichButton)
                                {
                                    dialog.dismiss();
                                }
                             })
                        .show();
                    showLastSyncDate();
                }
            }
        }
    }
    
    private void showInviteDialog()
    {
    	// Later calls skip all of this and reuse the dialog, so the share target list is queried
    	// only once.
    	if (shareDialog == null)
    	{
    		loadShareTargets();

            shareDialog = new Dialog(SignupLinkFriendActivity.this);
            shareDialog.setTitle(getString(R.string.Misc_Invite_Friends_Header));
            
            shareDialog.setContentView(R.layout.share_dialog);
            LinearLayout layoutView = (LinearLayout)shareDialog.findViewById(R.id.theme_background);
            ThemeStyler.applyStyle(Preferences.getCurrentTheme(), "theme_background", layoutView);

            ListView listView = (ListView)shareDialog.findViewById(R.id.app_list);
            shareAdapter = new ShareTargetAdapter();

            // A transparent selector and cache-color hint 0 keep the list from drawing its own
            // highlight over the themed background.
            listView.setSelector(new ColorDrawable(0));
            listView.setCacheColorHint(0);
            listView.setAdapter(shareAdapter);

            listView.setOnItemClickListener(new AdapterView.OnItemClickListener()
            {
    			@Override
    			public void onItemClick(AdapterView parent, View itemView, int position, long id)
    			{
    				ResolveInfo info = (ResolveInfo)shareAdapter.getItem(position);
    				shareVia(info);
    			}
            });
    	}
    }
    
    class ShareTargetAdapter extends BaseAdapter {
		@Override
		public int getCount() {
			return shareTargets.size();
		}

		@Override
		public Object getItem(int position) {
			return shareTargets.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		private View createView(ViewGroup p) {
			View v = SignupLinkFriendActivity.this.getLayoutInflater().inflate(
				R.layout.app_list_item, p, false);

			initHolder(v);
			return v;
		}

		private void initHolder(View v) {
			ShareTargetHolder holder = new ShareTargetHolder();
			
			holder.icon = (ImageView)v.findViewById(R.id.app_icon);
			holder.label = (TextView)v.findViewById(R.id.service_name);
			
			v.setTag(holder);
		}

		private void bindView(View v, ResolveInfo info) {
			ShareTargetHolder holder = (ShareTargetHolder)v.getTag();
			holder.icon.setImageDrawable(info.activityInfo.loadIcon(SignupLinkFriendActivity.this.getPackageManager()));
			holder.label.setText(info.activityInfo.loadLabel(SignupLinkFriendActivity.this.getPackageManager()));
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view = null;
			// A recycled row is reused only if it carries a holder tag; otherwise a new row with a
			// holder is inflated.
			if (convertView == null || convertView.getTag() == null) {
				view = createView(parent);
			} else {
				view = convertView;
			}
			ResolveInfo info = (ResolveInfo) shareTargets.get(position);
			bindView(view, info);

			return view;
		}
	}
    
    /**
     * Fills shareTargets with every activity that PackageManager reports for a plain-text
     * ACTION_SEND, in the order it returns them, and logs each.
     */
    public void loadShareTargets()
    {
    	Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("text/plain");
		
		PackageManager pm = getPackageManager();
		shareTargets = pm.queryIntentActivities(intent, 0);
		for (int i = 0; i < shareTargets.size(); i++) {
			ResolveInfo info = (ResolveInfo) shareTargets.get(i);
			Logger.debug(info.activityInfo.toString());
		}
    }
    
    /**
     * Builds the subject from the account's display name and the message from the login name, then
     * takes one of three routes by the chosen app's package name.
     */
    public void shareVia(ResolveInfo info) {
		String packageName = info.activityInfo.packageName;
		Logger.debug("PackageName : " + packageName);
		
		String subject = getString(R.string.Misc_kEmailShareTitle,
				getAllaRa().getCurrentAccount().getProfile().getDisplayName());
        String msg = getString(R.string.Misc_kSMSShareMsg, Preferences.getLoginName());
		// This package gets a fixed link as its text instead of the invite message.
		if (packageName.equals("com.facebook.katana")) {
			Intent intent = new Intent(Intent.ACTION_SEND);
			intent.setType("text/plain");

			intent.putExtra(Intent.EXTRA_SUBJECT, subject);
			intent.putExtra(Intent.EXTRA_TEXT,
					"http://messenger.example");
			intent.setComponent(new ComponentName(
					info.activityInfo.packageName, info.activityInfo.name));

			startActivity(intent);
		} else if (packageName.equals("com.torvedor.talkbox")) {
			Intent contact = new Intent(SignupLinkFriendActivity.this, ContactActivity.class);
			contact.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

			contact.putExtra("share_via_inapp_share_option", msg);
			startActivity(contact);
		} else {
			Intent intent = new Intent(Intent.ACTION_SEND);
			intent.setType("text/plain");
			
			intent.putExtra(Intent.EXTRA_SUBJECT, subject);
			intent.putExtra(Intent.EXTRA_TEXT, msg);
			// Setting the component sends the intent straight to the chosen activity, so no system
			// chooser appears.
			intent.setComponent(new ComponentName(
					info.activityInfo.packageName, info.activityInfo.name));

			startActivity(intent);
		}
	}
}
