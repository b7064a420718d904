/*
 * Runs the app's entry screen, which either forwards a linked user straight to HomeActivity or
 * builds a landing view offering password login, signup and one social login button, with Facebook
 * or Renren chosen by country code. Each login path first records its channel with
 * Preferences.selectChannel and then passes a credentials object to the inherited startLogin. A
 * social login with no stored session first starts an auth activity, and onActivityResult starts
 * the login once that activity returns RESULT_OK. onLoginFinished then routes the outcome: success
 * opens home, error 212 on a social channel opens signup, and other failures show a dialog. The
 * view fields are set only by initLandingView, so handlers and themed styling depend on
 * showLandingView having run.
 */
package com.torvedor.talkbox;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.text.Spannable;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.URLSpan;
import android.text.util.Linkify;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.inputmethod.EditorInfo;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import unnamed.Analytics;
import unnamed.Preferences;
import unnamed.Preferences.LinkState;
import unnamed.PluginEntry;
import unnamed.AccountUtils;
import unnamed.FacebookCredentials;
import unnamed.PasswordCredentials;
import unnamed.RenrenCredentials;
import unnamed.LoginResult;
import unnamed.Session;
import unnamed.Logger;
import unnamed.AppGlobals;
import unnamed.TextSizeUtils;
import unnamed.ThemeHelper;

public class LoginActivity extends TalkBoxActivity 
{
	/**
	 * Ids passed to showDialog and turned into alerts by onCreateDialog, which looks at them only
	 * when the superclass returns no dialog for the id.
	 */
	private static final int DIALOG_USERNAME_EMPTY = 0;
	private static final int DIALOG_PASSWORD_EMPTY = 1;
	
	/**
	 * Request codes for startActivityForResult; onActivityResult dispatches on each of them.
	 */
	private static final int REQUEST_SIGNUP = 0;
	private static final int REQUEST_RETRY = 1;
	private static final int REQUEST_FACEBOOK_LOGIN = 2;
	private static final int REQUEST_RENREN_LOGIN = 3;
	
	private EditText usernameField;
	private EditText passwordField;
	private TextView forgotPasswordText;
	private Button signupButton;
	private Button loginButton;
	private RelativeLayout facebookLoginButton;
	private RelativeLayout renrenLoginButton;
	private TextView acceptTosText;
	
	private RelativeLayout landingView;
	private RelativeLayout themeBackground;
	private TextView loginDividerText;
	
	/**
	 * Read in onCreate and reread after a retry result; checkLinked and onLoginFinished compare it
	 * only against UNLINKED.
	 */
	private LinkState linkState;
	
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		// The link check and view building run only when the inherited receiverRegistered flag is
		// set; otherwise nothing here reads the link state or builds a view.
		if (receiverRegistered) 
		{
			//check user's login status
			linkState = Preferences.getLinkState();
			Logger.debug("app status :"+linkState.ordinal());
			// Passing 0 for both animations suppresses the transition, so a linked user who is
			// forwarded at once does not see this screen animate in.
			overridePendingTransition(0, 0);
			checkLinked();
		}
	}
	
	@Override
	public void onResume()
	{
		super.onResume();
	}

	@Override
	public void onStop()
	{
		super.onStop();
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();
	}
	
	@Override
	public void onConfigurationChanged(Configuration config)
	{
		super.onConfigurationChanged(config);
		// Repeats the channel choice made in initLandingView. "cn" selects Renren, and every other code
		// selects Facebook.
		if(AppGlobals.getCountryCode().equals("cn"))
		{
			Preferences.setDefaultChannel("renren_channel");
			facebookLoginButton.setVisibility(View.GONE);
			renrenLoginButton.setVisibility(View.VISIBLE);
		}
		else
		{
			Preferences.setDefaultChannel("facebook_channel");
			facebookLoginButton.setVisibility(View.VISIBLE);
			renrenLoginButton.setVisibility(View.GONE);
		}
	}
	
	@Override
    protected boolean isFromSignupFlow() 
	{
    	return true;
    }
	
	private void checkLinked()
	{
		// Every state other than UNLINKED counts as linked and goes straight to home.
		if (linkState == LinkState.UNLINKED) 
		{	
			showLandingView();
		}
		else 
		{
			this.openHome();
		}
	}
	
	private void showLandingView()
	{
		//load main menu
		if(landingView == null)
		{
			initLandingView();
			setContentView(landingView);
		    applyTheme();
			
		    if (getAllaRa().hasCrashReport)
		    {
		    	// The flag is cleared before the dialog is shown, so one crash report is offered
		    	// at most once per flag being set.
		    	getAllaRa().hasCrashReport = false;
		    	showCrashReportDialog("1");
		    }
		}
	}
	
	private void initLandingView()
	{
		// Inflated with no parent; the root only gets a parent through setContentView in
		// showLandingView.
		landingView = (RelativeLayout)LayoutInflater.from(this).inflate(R.layout.landing, null);
        
		themeBackground = (RelativeLayout)landingView.findViewById(R.id.theme_background);
		signupButton = (Button)landingView.findViewById(R.id.signup_btn);
		loginDividerText = (TextView)landingView.findViewById(R.id.login_divider_text);
		loginButton = (Button)landingView.findViewById(R.id.login_btn);
		usernameField = (EditText)landingView.findViewById(R.id.username);
		passwordField = (EditText)landingView.findViewById(R.id.password);
		forgotPasswordText = (TextView)landingView.findViewById(R.id.forgot_password);
		// LinkMovementMethod makes taps on the link spans added below open their URLs.
		forgotPasswordText.setMovementMethod(LinkMovementMethod.getInstance());
		forgotPasswordText.setText(getString(R.string.Login_04));
		// The filter ignores the matched text and returns the same reset-password address, built
		// by AppGlobals.atServer, for every match.
		Linkify.TransformFilter forgotPasswordLinkFilter = new Linkify.TransformFilter()
		{
			 @Override
			 public final String transformUrl(final Matcher match, String url)
			 {
				 return AppGlobals.atServer("http://support.app.example/app/settings/resetPassword");
			 }
		};
		// "." matches each character separately, so Linkify adds one span per character, all
		// pointing at that one address; a 15-character label gets 15 spans.
		Pattern forgotPasswordLinkPattern = Pattern.compile(".");
		Linkify.addLinks(forgotPasswordText,forgotPasswordLinkPattern,"",null,forgotPasswordLinkFilter);
		// Swaps each of those spans for an UnderlinelessUrlSpan.
		replaceUrlSpans(forgotPasswordText);
		forgotPasswordText.setLinkTextColor(ColorStateList.valueOf(Color.WHITE));
		forgotPasswordText.setShadowLayer(1f, 0, 1f, Color.BLACK);

        loginButton.setOnClickListener(new OnClickListener()
        {
            @Override
            public void onClick(final View view)
            {
                final String email = usernameField.getText().toString();
                final String password = passwordField.getText().toString();
                // Only the email is trimmed: an email made only of spaces shows
                // DIALOG_USERNAME_EMPTY, but a password of spaces passes and is sent as typed.
                if (email.trim().length() == 0)
                {
                    showDialog(DIALOG_USERNAME_EMPTY);
                }
                else if (password.length() == 0)
                {
                    showDialog(DIALOG_PASSWORD_EMPTY);
                }
                else 
                {
                    // When checkConnectivity returns false, no login starts, but the keyboard is
                    // still hidden.
                    if (checkConnectivity(true))
                    {
                    	Analytics.logEvent("Button/Login_Page_Normal_Login");
                        // Stays disabled until onLoginFinished re-enables it, so a second tap
                        // cannot start a parallel login.
                        loginButton.setEnabled(false);
                       
                        // The channel is stored before startLogin so that onLoginFinished can tell
                        // social logins from this one when it handles error 212.
                        Preferences.selectChannel("normal_channel");
                        final PasswordCredentials normalTask = new PasswordCredentials(email, password);
                        startLogin(normalTask);
                    }
                    hideKeyboard(passwordField);
                }
            }
        });

        signupButton.setOnClickListener(new OnClickListener()
        {
            @Override
            public void onClick(final View v)
            {
                hideKeyboard(passwordField);
                Preferences.selectChannel("normal_channel");
            	openSignup();
            }
        });

        //if enter button of keyboard is pressed, treat it as a click on login button 
        passwordField.setOnEditorActionListener(new TextView.OnEditorActionListener()
        {
            @Override
            public boolean onEditorAction(final TextView exampleView, final int imeAction, final KeyEvent keyEvent)
            {
                // Accepts IME_ACTION_DONE, or a key-down event whose action id equals
                // KEYCODE_UNKNOWN (0), which is how a plain Enter key reaches a field with no IME
                // action.
                if (imeAction == EditorInfo.IME_ACTION_DONE || keyEvent != null && keyEvent.getAction() == KeyEvent.ACTION_DOWN && imeAction == KeyEvent.KEYCODE_UNKNOWN)
                {
                    final String email = usernameField.getText().toString();
                    final String password = passwordField.getText().toString();
                    
                    if (email.trim().length() == 0)
                    {
                        showDialog(DIALOG_USERNAME_EMPTY);
                    }
                    else if (password.length() == 0)
                    {
                        showDialog(DIALOG_PASSWORD_EMPTY);
                    }
                    else 
                    {
                        // Unlike the button path, this also requires loginButton to be enabled,
                        // because the keyboard action still fires while an earlier login is
                        // running.
                        if (loginButton.isEnabled() && checkConnectivity(true))
                        {
                        	Analytics.logEvent("Button/Login_Page_Normal_Login");
                            loginButton.setEnabled(false);
                            Preferences.selectChannel("normal_channel");
                            final PasswordCredentials normalTask = new PasswordCredentials(email, password);
                            startLogin(normalTask);
                        }
                        hideKeyboard(passwordField);
                    }
                    // Returning true consumes the action even when an empty-field dialog was shown
                    // instead; any other action returns false and gets the default handling.
                    return true;
                }
                return false;
            }
        });
        
        facebookLoginButton = (RelativeLayout)landingView.findViewById(R.id.facebook_login_btn);
        facebookLoginButton.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) 
			{
				Analytics.logEvent("Button/LoginWithFacebook");
				if (checkConnectivity(true))
                {
					// A stored Facebook session logs in at once; without one, the auth activity
					// runs first, and onActivityResult logs in on RESULT_OK.
					if(Preferences.getFacebookSession() != null)
                    {
						Preferences.selectChannel("facebook_channel");
						final FacebookCredentials facebookTask = new FacebookCredentials(Preferences.getFacebookSession());
						startLogin(facebookTask);
                    }
					else
					{
						// Plugin 2 is the one whose id goes out as the TBID extra; if it has no
						// info or is disabled, the tap does nothing.
						PluginEntry entry  = AccountUtils.getInstance().getPlugin(2);
						if(entry.getInfo() == null || !entry.isEnabled())
						{
							return;
						}
						
						Intent authIntent = new Intent();
						authIntent.putExtra("TBID", Integer.toString(2));
						authIntent.setClass(LoginActivity.this, entry.getInfo().getActivityClass());
						startActivityForResult(authIntent, REQUEST_FACEBOOK_LOGIN);
					}
                    
                }
			}
        });
        
        renrenLoginButton = (RelativeLayout)landingView.findViewById(R.id.renren_login_btn);
        renrenLoginButton.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) 
			{
				Analytics.logEvent("Button/LoginWithRenren");
				if (checkConnectivity(true))
                {
	                // Same split as Facebook: a stored Renren session logs in directly, otherwise
	                // RenrenActivity runs under REQUEST_RENREN_LOGIN.
	                if(Preferences.getRenrenSession() != null)
	                {
	                	Preferences.selectChannel("renren_channel");
	                	final RenrenCredentials renrenTask = new RenrenCredentials(Preferences.getRenrenSession());
	                	startLogin(renrenTask);
	                }
	                else
	                {
	                	final Intent intent = new Intent(android.content.Intent.ACTION_VIEW);
	    	    	    intent.setClass(LoginActivity.this, RenrenActivity.class);
	    	    	    startActivityForResult(intent, REQUEST_RENREN_LOGIN);
	                }
                }
			}
	       });
    
      	// Country code "cn" makes Renren the default channel and every other code makes it
      	// Facebook; the block below reads that default back so that exactly one social button is
      	// visible.
      	if(AppGlobals.getCountryCode().equals("cn"))
        {
      		Preferences.setDefaultChannel("renren_channel");
        }
        else
        {
        	Preferences.setDefaultChannel("facebook_channel");
        }
        
        if(Preferences.getDefaultChannel().equals("facebook_channel"))
        {
        	facebookLoginButton.setVisibility(View.VISIBLE);
        	renrenLoginButton.setVisibility(View.GONE);
        }
        else
        {
        	facebookLoginButton.setVisibility(View.GONE);
        	renrenLoginButton.setVisibility(View.VISIBLE);
        }

        acceptTosText = (TextView)landingView.findViewById(R.id.accept_tos);
        // Opens the terms screen with the same LINK_FROM_SIGNUP_FLOW extra the signup intents
        // carry; no result is awaited.
        acceptTosText.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) 
			{
				Intent intent = new Intent(android.content.Intent.ACTION_VIEW);
    	    	intent.setClass(LoginActivity.this, TermsOfServiceActivity.class);
    	    	intent.putExtra("LINK_FROM_SIGNUP_FLOW", true);
    	    	startActivity(intent);
			}
        });

	}
	
	@Override
	public void applyTheme()
	{
		super.applyTheme();
		// The landing views exist only after initLandingView, so before that only the superclass
		// styling runs.
		if(landingView != null)
		{
			ThemeStyler.applyStyle(Preferences.getCurrentTheme(), "theme_background", themeBackground);
			ThemeHelper.applyStyle("button_positive", signupButton);
	        ThemeHelper.applyStyle("button_positive_blue", loginButton);
	        ThemeHelper.applyStyle("edittext_create_group_name_field", usernameField);
	        ThemeHelper.applyStyle("edittext_create_group_name_field", passwordField);
	        ThemeStyler.applyStyle(Preferences.getCurrentTheme(), "text_profileedit_user_info", forgotPasswordText); 
	        // Every character is a link: they take the theme's colour, as white is unreadable on its ground.
	        forgotPasswordText.setLinkTextColor(forgotPasswordText.getTextColors());
	        ThemeStyler.applyStyle(Preferences.getCurrentTheme(), "text_profileedit_user_info", acceptTosText);
	        ThemeStyler.applyStyle(Preferences.getCurrentTheme(), "text_login_alternative", loginDividerText);
	        
	        // The size is fitted to each field's hint, so the hint's length also fixes the size of
	        // the typed text.
	        usernameField.setTextSize(TextSizeUtils.fitTextSize(LoginActivity.this, 20f,45,270,usernameField.getHint()));
	        passwordField.setTextSize(TextSizeUtils.fitTextSize(LoginActivity.this, 20f, 45,270,passwordField.getHint()));
		}
    }
	
	/**
	 * Keeps URLSpan's click handling but removes the underline after the base styling, so the
	 * per-character links read as plain text.
	 */
	class UnderlinelessUrlSpan extends URLSpan
	{
		  public UnderlinelessUrlSpan (String url)
		  {
		    super(url);
		  }

		  @Override
		  public void updateDrawState (TextPaint ds)
		  {
		    super.updateDrawState(ds);
		    ds.setUnderlineText(false);
		  }
	}
	
	private void replaceUrlSpans(TextView textView)
	{
	  // The cast relies on the text being Spannable, as it is once LinkMovementMethod is set and
	  // Linkify has added spans.
	  Spannable buffer = (Spannable)textView.getText();
	  URLSpan[] spans = buffer.getSpans(0, buffer.length(), URLSpan.class);

	  for ( URLSpan span : spans )
	  {
	    int start = buffer.getSpanStart(span);
	    int end = buffer.getSpanEnd(span);
	    // Each replacement covers the same start and end as the span it removes; setText then
	    // shows the rebuilt buffer.
	    buffer.removeSpan(span);
	    buffer.setSpan(new UnderlinelessUrlSpan(span.getURL()), start, end, 0);
	  }
	  textView.setText(buffer);
	}
	
	@Override
    protected Dialog onCreateDialog(int id) 
	{
		 // The superclass is asked first; ids it does not handle and that are not in the switch
		 // return null.
		 Dialog dialog = super.onCreateDialog(id);
	        if (dialog == null) 
	        {
	        	int messageId = -1;
	        	switch (id) 
	        	{
	        		case DIALOG_USERNAME_EMPTY:
	        			messageId = R.string.Alert_34;
	        			break;
	        		case DIALOG_PASSWORD_EMPTY:
	        			messageId = R.string.Alert_46;
	        			break;
	        	}
	        	
	        	if (messageId == -1) 
	        	{
	        		return null;
	        	}
	        	else 
	        	{
	        		// Activity keeps the dialog built here and reuses it for later showDialog
	        		// calls with the same id.
	        		dialog = new AlertDialog.Builder(this).setMessage(messageId)
	        				.setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() 
	        				{
	        					@Override
	        					public void onClick(final DialogInterface dialog, final int which) 
	        					{
	        						dialog.dismiss();
	        					}
	        				}).create();
	            }
	        }
	        return dialog;
	    }
    
    private void openHome()
    {
    	Intent intent = new Intent(android.content.Intent.ACTION_VIEW);
        intent.setClass(this, HomeActivity.class);
        // On any launch after the first, home is told to prompt for a social connection when the
        // default channel's link time is -1L; markFirstLaunch(true) is then called.
        if (!Preferences.isFirstLaunch())
        {
        	if(Preferences.getDefaultChannel().equals("facebook_channel"))
        	{
        		if(Preferences.getFacebookLinkTime() == -1L)
            	{
            		intent.putExtra("EXTRA_INTENT_IS_PROMPT_CONNECT_SOCIAL_NETWORK", true);
            	}
        	}
        	else if (Preferences.getDefaultChannel().equals("renren_channel")) 
        	{
				if(Preferences.getRenrenLinkTime() == -1L)
	        	{
	        		intent.putExtra("EXTRA_INTENT_IS_PROMPT_CONNECT_SOCIAL_NETWORK", true);
	        	}
			}
    		
        	
            Preferences.markFirstLaunch(true);
        }
        // This activity finishes before home starts, and the no-animation flag avoids a visible
        // switch between the two.
        intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
		this.finish();
        startActivity(intent);      
    }
    
    /**
     * Opens the signup flow for a normal-channel user. It shares REQUEST_SIGNUP with openSocialSignup
     * and differs only in IS_FROM_FACEBOOK_LOGIN.
     */
    private void openSignup() {
		Intent intent = new Intent(android.content.Intent.ACTION_VIEW);
		intent.putExtra("LINK_FROM_SIGNUP_FLOW", true);
		intent.putExtra("IS_FROM_FACEBOOK_LOGIN", false);
	    intent.setClass(this, SignupNewActivity.class);
	    startActivityForResult(intent, REQUEST_SIGNUP);
	}
    
    /**
     * Same signup flow as openSignup, but marked as coming from a social login. It is used
     * for error 212.
     */
    private void openSocialSignup()
    {
    	Intent intent = new Intent(android.content.Intent.ACTION_VIEW);
		intent.putExtra("LINK_FROM_SIGNUP_FLOW", true);
		intent.putExtra("IS_FROM_FACEBOOK_LOGIN", true);
	    intent.setClass(this, SignupNewActivity.class);
	    startActivityForResult(intent, REQUEST_SIGNUP);
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) 
	{
		super.onActivityResult(requestCode, resultCode, intent);

		if (requestCode == REQUEST_SIGNUP) 
		{
	    	// signup activity in signup flow
	    	if (resultCode == RESULT_OK) 
	    	{
	    		Intent homeIntent = new Intent(android.content.Intent.ACTION_VIEW);
	    		homeIntent.setClass(this, HomeActivity.class);
	    		// After a successful signup, home is asked to prompt an address-book sync instead
	    		// of the social prompt that openHome uses.
	    		homeIntent.putExtra("EXTRA_INTENT_IS_PROMPT_SYNC_ADDRESSBOOK", true);
	    		this.finish();
	            startActivity(homeIntent);
	    	}
	    	else
	    	{
	    		// Any result other than RESULT_OK from signup runs clearSession, including for a
	    		// normal-channel user.
	    		this.clearSession();
	    	}
		}
		else if (requestCode == REQUEST_RETRY)
		{
			// retry activity
	    	if (resultCode == RESULT_OK)
	    	{
	    		// The link state is reread because the retry may have changed it, and checkLinked
	    		// then goes home or shows the landing view.
	    		linkState = Preferences.getLinkState();
	    		this.checkLinked();	
	    	}	
		}
		else if(requestCode == REQUEST_FACEBOOK_LOGIN)
        {
			if (resultCode == RESULT_OK)
	    	{
				Preferences.selectChannel("facebook_channel");
				// With RESULT_OK but no stored session, no login starts and the landing view stays
				// as it is.
				if(Preferences.getFacebookSession() != null)
				{
					final FacebookCredentials facebookTask = new FacebookCredentials(Preferences.getFacebookSession());
					startLogin(facebookTask);
				}
			}
			else
			{
				this.clearSession();
			}
        }
		else if(requestCode == REQUEST_RENREN_LOGIN)
		{
			if(resultCode == RESULT_OK)
			{
				Preferences.selectChannel("renren_channel");
				if(Preferences.getRenrenSession() != null)
				{
					final RenrenCredentials renrenTask = new RenrenCredentials(Preferences.getRenrenSession());
					startLogin(renrenTask);
				}
			}
			else
			{
				this.clearSession();
			}
		}
	}    
    
    /**
     * Removes all WebView cookies, drops the stored Facebook session, nulls the static
     * FacebookActivity.facebook, and then calls logout on getAllaRa();
     * CookieSyncManager.createInstance comes first because older platform versions require it
     * before CookieManager is used.
     */
    private void clearSession()
    {
    	//clear all cookie
		CookieSyncManager.createInstance(getApplicationContext());
		CookieManager.getInstance().removeAllCookie();
		
		if(Preferences.getFacebookSession() != null)
		{
			Preferences.clearFacebookSession();
		}
		
		if(FacebookActivity.facebook != null)
		{
			FacebookActivity.facebook = null;
		}
		
		getAllaRa().logout();
    }
    
	@Override
	protected void onLoginFinished(LoginResult result, Session session) 
	{
		super.onLoginFinished(result, session);
		// Re-enabled for every outcome, including 212, so the user can try again.
		loginButton.setEnabled(true);
	    if (result != null && result.isSuccess()) 
	    {
	        openHome();
	    }
	    else if (result != null && !result.isSuccess() && result.getErrorCode() == 212)
	    {
	    	// Error 212 on the normal channel matches neither channel, so no signup opens and no
	    	// dialog is shown.
	    	if(Preferences.getSelectedChannel().equals("facebook_channel") || Preferences.getSelectedChannel().equals("renren_channel"))
	    	{
	    		openSocialSignup();
	    	}
	    }
	    else 
	    {
	        //If the login is unsuccessful (that is if the user exists, they enter an invalid username/password combination)
	        //then don't navigate them to signup, allow them to retype their password.
	    	if(linkState == LinkState.UNLINKED)
	    	{
	    		showLandingView();
	    	}
	    	
	        // No dialog is built once the activity is finishing, because its window is going away.
	        if (!isFinishing()) 
	        {
	        	// Error 200 adds a second button that opens the reset-password page in a browser;
	        	// every other failure gets only OK.
	        	if (result != null && result.getErrorCode() == 200)
				{
					new AlertDialog.Builder(this)
					.setMessage(!TextUtils.isEmpty(result.getMessage()) ? result.getMessage() : getString(R.string.Alert_10))
					.setPositiveButton(R.string.OK,
							new Dialog.OnClickListener() {
								@Override
								public void onClick(
										final DialogInterface dialog,
										final int which) {
									dialog.dismiss();
									usernameField.requestFocus();
								}
							})
							.setNegativeButton(R.string.Login_04,
									new Dialog.OnClickListener() {
										@Override
										public void onClick(
												final DialogInterface dialog,
												final int which) {
											Intent intent = new Intent(
													android.content.Intent.ACTION_VIEW,
													Uri.parse(AppGlobals.atServer("http://support.app.example/app/settings/resetPassword")));
											startActivity(intent);
										}
									})
									.show();
				} else
				{
					//If the login failed because of an invalid session (error 104),
					//clear the session once the dialog is dismissed.
					final boolean shouldLoginAgain = result != null &&
							result.getErrorCode() == 104;
					new AlertDialog.Builder(this)
					.setMessage(
							result != null
									&& !TextUtils.isEmpty(result
											.getMessage()) ? result
									.getMessage() : getString(R.string.Alert_10))
					.setPositiveButton(R.string.OK,
							new Dialog.OnClickListener() {
								@Override
								public void onClick(
										final DialogInterface dialog,
										final int which) {
									dialog.dismiss();
									usernameField.requestFocus();

									if (shouldLoginAgain) {
										clearSession();
									}
								}
							}).show();
				}
	        }
		}
	}
}
