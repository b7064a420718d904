/*
 * Keeps app-wide state for the chat client. onCreate sets up globals, image caches, analytics and
 * the server address, then queues an auto-login that runs only once TBConnectService is bound and
 * background initialization has finished. postWhenReady holds deferred work in pendingMessages
 * until connectToService and initializeAsync both complete, and whichever finishes last flushes
 * the queue. selectAccount, login or connectAndLogin set the current Session and register the six
 * inner notifiers, and logout removes them. Activity resume and pause calls track foreground
 * state, and the notifiers turn session events into system notifications through
 * NotificationHelper.
 */
package com.torvedor.talkbox;

import android.app.AlarmManager;
import android.app.Application;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.telephony.TelephonyManager;
import android.text.ClipboardManager;
import android.text.TextUtils;

import com.torvedor.talkbox.service.TBConnectService;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;

import unnamed.SdkInitializer;
import unnamed.Analytics;
import unnamed.Preferences;
import unnamed.AppServices;
import unnamed.Analytics2;
import unnamed.ChatGroup;
import unnamed.ChatSession;
import unnamed.ChatMessage;
import unnamed.ChatEventListener;
import unnamed.ChannelEventListener;
import unnamed.ChatItem;
import unnamed.ApiConfig;
import unnamed.ApiClient;
import unnamed.ApiResult;
import unnamed.LoginResult;
import unnamed.Contact;
import unnamed.ContactListListener;
import unnamed.ContactEventListener;
import unnamed.BitmapLoader;
import unnamed.PreviewImageCache;
import unnamed.SessionEventListener;
import unnamed.ActivityEvent;
import unnamed.LoginCredentials;
import unnamed.LoginCallback;
import unnamed.ServiceCallback;
import unnamed.Session;
import unnamed.Analytics3;
import unnamed.UsageTracker;
import unnamed.Logger;
import unnamed.AppGlobals;
import unnamed.ServiceManager;
import unnamed.NotificationHelper;
import unnamed.CrashHandler;

public class TalkBoxApplication extends Application {

	/**
	 * These listener instances are created once and reused, so the same objects that
	 * registerListeners adds are the ones unregisterListeners removes.
	 */
	private ChatNotifier chatEventListener = new ChatNotifier();
	private ContactListNotifier messageListener = new ContactListNotifier();
	private ContactEventNotifier contactListener = new ContactEventNotifier();
	private LoginNotifier loginCallbackListener = new LoginNotifier();
	private SessionNotifier sessionListener = new SessionNotifier();
	private ChannelNotifier channelListener = new ChannelNotifier();
	
	/**
	 * The session events are routed from; null until selectAccount, login or connectAndLogin sets
	 * it, and reset to null by logout.
	 */
	private Session currentAccount;
	private TBConnectService connectService;
	private Intent connectIntent;
	/**
	 * connecting, initializing and initialized are read and written under this object's lock, and
	 * together they decide when pendingMessages may be flushed.
	 */
	private boolean connecting;
	private boolean initializing;
	private boolean initialized;
	public boolean firstRun = false;
	public boolean hasCrashReport;
	private boolean inBackground;
	private TalkBoxActivity currentActivity;
	/**
	 * Messages posted before the service and initialization are ready; accessed under its own
	 * monitor, always taken while the application lock is held.
	 */
	private ArrayList<Message> pendingMessages = new ArrayList<Message>();
	/**
	 * -1 with highlight false means no incoming-message notification is recorded;
	 * clearNotification compares against this pair.
	 */
	private int notificationId = -1;
	private boolean notificationHighlight = false;
	public boolean foreground;
	
	private ClipboardManager clipboard;
	private AppServices services;
	private BitmapLoader avatarCache, themeCache;
	private PreviewImageCache previewCache;
	public Handler mainHandler;
	public boolean debugEnabled;
	private boolean googleMapsAvailable;
	/**
	 * An atomic flag because the login callbacks that set it may run off the main thread.
	 */
	private AtomicBoolean busy;
	private NotificationHelper notificationHelper;
	private AlarmManager alarmManager;
	/**
	 * Non-null only while a session-timeout alarm is armed.
	 */
	private PendingIntent sessionTimerIntent;
	private List registeredHandlers = new ArrayList();
	
	/**
	 * The alarm intent and the receiver filter both use this action, so the two must stay
	 * identical for the timeout to arrive.
	 */
	private static final String SESSION_TIMEOUT_ACTION = "com.torvedor.talkbox.intent.action.SESSION_TIMEOUT";
	
	@Override
	public void onCreate() {
		super.onCreate();
		
		// The globals are filled before anything else, because the service manager and later
		// helpers read them.
		AppGlobals.appContext = getApplicationContext();
		AppGlobals.application = this;
		AppGlobals.serviceManager = new ServiceManager(this);
		AppGlobals.density = getResources().getDisplayMetrics().density;
		
		AppGlobals.serviceManager.load();
		AppGlobals.serviceManager.start();
		
		Logger.info("Screen density = " + AppGlobals.density);
		Logger.info("TalkBox Application created.");
		
		// First launch is checked before markLaunched; in the reverse order the check would never
		// see a first launch.
		if(Analytics3.isFirstLaunch())
			firstRun = true;
		Analytics3.markLaunched();
		hasCrashReport = CrashHandler.takeReport(this);
		
        UsageTracker.getInstance().start();
		
		SdkInitializer.init(this, Analytics.config);
		
		busy = new AtomicBoolean(false);

        // Avatars are stored as files under files/AvatarImages with prefix user_avatar_, and their
        // index is kept in files/imagestore.cache.
        File folder = new File(getFilesDir().getAbsolutePath() + "/AvatarImages");
        folder.mkdirs();
        File cacheData = new File(getFilesDir().getAbsolutePath() + File.separator + "imagestore.cache");
		avatarCache = new BitmapLoader(this, folder, "user_avatar_", cacheData, 10);
		avatarCache.load();
		// The decoded default_profile drawable becomes the avatar loader's default bitmap.
		Bitmap defaultAvatar = BitmapFactory.decodeResource(getResources(), R.drawable.default_profile);
		avatarCache.setDefaultBitmap(defaultAvatar);
		// During onCreate no account is selected yet, so this returns null and builds nothing; the
		// preview cache is created later, on first use after an account is set.
		getPreviewCache();
		
		// The theme cache mirrors the avatar cache but uses its own folder, prefix and index file,
		// so the two never share entries.
		folder = new File(getFilesDir().getAbsolutePath() + "/ThemeImages");
		folder.mkdirs();
		cacheData = new File(getFilesDir().getAbsolutePath() + File.separator + "themeimagestore.cache");
		themeCache = new BitmapLoader(this, folder, "theme_images_", cacheData, 10);
		themeCache.load();
		Bitmap defaultThemePreview = BitmapFactory.decodeResource(getResources(), R.drawable.default_preview_icon_template);
		themeCache.setDefaultBitmap(defaultThemePreview);
		
        Analytics2.create();
        Analytics2.attach(getApplicationContext());
        Analytics2.start();
        
        services = new AppServices(this);
        clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
        
        // The comparison is exact and case-sensitive: only "cn" selects renren_channel, and every
        // other code selects facebook_channel.
        if(AppGlobals.getCountryCode().equals("cn")){
        	Preferences.setDefaultChannel("renren_channel");
        }
        else{
        	Preferences.setDefaultChannel("facebook_channel");
        }
        
        // onCreate runs on the main thread, so this Handler is bound to the main looper and the
        // auto-login below runs there.
        mainHandler = new Handler();
        Logger.info("app version code : " + AppGlobals.getVersionCode());
                 
        // Tests for the maps library by loading one of its classes; a thrown exception, such as
        // class-not-found, marks it unavailable.
        try{
        	Class.forName("com.google.android.maps.MapActivity");
        	googleMapsAvailable = true;
        }
        catch(Exception e1){
        	googleMapsAvailable = false;
        	Logger.info("No google map library is found!");
        }
        notificationHelper  = new NotificationHelper(this);
        
        // A null stored URL is replaced by the built-in default address; an empty string is kept
        // as it is.
        ApiConfig.serverUrl = Preferences.getServerUrl();
        if(ApiConfig.serverUrl == null)
        	ApiConfig.serverUrl = "https://api1.messaging.example/app/api/";
        
        alarmManager = (AlarmManager) getSystemService(ALARM_SERVICE);
        // The receiver is registered here so the alarm armed by startSessionTimer can reach
        // onSessionTimeout.
        AppGlobals.registerOwnReceiver(this, timeoutReceiver, new android.content.IntentFilter(SESSION_TIMEOUT_ACTION));
        
        // The app counts as background until an activity reports itself resumed.
        setInBackground(true);
        
        // Auto-login is deferred because selectAccount needs a bound service; until then it
        // returns the existing null account.
        postWhenReady(mainHandler, new Runnable(){
			@Override
			public void run() {
				Preferences.LinkState linkState = Preferences.getLinkState();
	    		int activeAccount = Preferences.getUserId();
	    		// Auto-login needs both a LINKED state and a non-zero stored user id.
	    		if(linkState == Preferences.LinkState.LINKED && activeAccount != 0){
	    			Session session = selectAccount(activeAccount);
	    			if(session != null){
		    			// With auto-login turned off the session is closed and the link state
		    			// becomes UNLINKED through logout.
		    			if(!session.getSettings().isAutoLoginEnabled()){
		    				logout();
		    			}
		    			else{
		    				session.setInBackground(true);
		    				
		    				// Without saved credentials the session stays open but not logged in,
		    				// and onActivityResumed later shows the login error dialog.
		    				if(Preferences.hasSavedLogin()){
		    					session.relogin(Preferences.getSavedCredentials());
		    					
		        				Analytics3.setLoginName(Preferences.getLoginName());
		        				Analytics3.setAccount(Preferences.getServerUrl(), Integer.toString(Preferences.getUserId()), session.getAccountName());
		        				Analytics3.setClientInfo(AppGlobals.getClientInfo());
		    				}
		    			}
	    			}
	    		}
			}
        });
	}
	
	/**
	 * Does nothing while no account is set, so it must be called after currentAccount has been
	 * assigned.
	 */
	private void registerListeners(){
		if(currentAccount != null){
			currentAccount.addLoginCallback(loginCallbackListener);
			currentAccount.getChatManager().addChatListener(chatEventListener);
			currentAccount.getChatManager().addChannelListener(channelListener);
			currentAccount.getContactManager().addContactListListener(messageListener);
			currentAccount.getContactManager().addContactEventListener(contactListener);
			currentAccount.getConnectionManager().addSessionListener(sessionListener);
		}
	}
	
	/**
	 * Must run before currentAccount is cleared, since it reaches the managers through it.
	 */
	private void unregisterListeners(){
		if(currentAccount != null){
			currentAccount.removeLoginCallback(loginCallbackListener);
			currentAccount.getChatManager().removeChatListener(chatEventListener);
			currentAccount.getChatManager().removeChannelListener(channelListener);
			currentAccount.getContactManager().removeContactListListener(messageListener);
			currentAccount.getContactManager().removeContactEventListener(contactListener);
			currentAccount.getConnectionManager().removeSessionListener(sessionListener);
		}
	}
	
	/**
	 * Falls back to creating the services if called before onCreate has set them.
	 */
	public AppServices getServices(){
		if(services == null){
			services = new AppServices(this);
		}
		return services;
	}
	
	public ClipboardManager getClipboard() {
		return this.clipboard;
	}
	
	/**
	 * Acts only on a real change, so repeated calls with the same value neither reset the logger
	 * nor notify the service twice; logging is on only in the foreground.
	 */
	public void setForeground(boolean b) {
		if (foreground != b) {
			foreground = b;
			Logger.enabled = foreground;
			
			if (foreground) // app comes to foreground
			{
				Logger.reset();
				if (connectService != null) {
					connectService.onAppForeground();
				}
			}
			else 			// app goes to background
			{
				if (connectService != null) {
					connectService.onAppBackground();
				}
			}
		}
	}

	public boolean isForeground() {
		return foreground;
	}
	
	public boolean hasGoogleMaps(){
		return googleMapsAvailable;
	}
	
	/**
	 * Uses the network country first, then the SIM country if that is blank, then the default ISO.
	 * A null network value skips the SIM step. Example: network "" and SIM "CN" gives "CN", so the
	 * result is false. Only international builds can return true.
	 */
	public boolean isOverseas() {
	    TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
	    String simCountryIso = tm.getNetworkCountryIso();
	    if (simCountryIso != null && simCountryIso.trim().length() == 0){
			simCountryIso = tm.getSimCountryIso();
			if( simCountryIso != null && simCountryIso.trim().length() == 0)
				simCountryIso = null;
	    }
	    
	    if(simCountryIso == null)
			simCountryIso = AppGlobals.getDefaultCountryIso();
	
	    return AppGlobals.isInternationalBuild() && !simCountryIso.equalsIgnoreCase("CN");
	}
	
	private synchronized void setCurrentActivity(TalkBoxActivity current){
		currentActivity = current;
	}
	
	public synchronized TalkBoxActivity getCurrentActivity(){
		return currentActivity;
	}
	
	public synchronized TBConnectService getConnectService() {
		return connectService;
	}
	
	@Override
	public void onTerminate(){
		Analytics2.stop();
	}
	
	/**
	 * Null handlers and handlers already in the list are ignored.
	 */
	public void registerHandler(Handler handler){
		if(handler != null && !registeredHandlers.contains(handler)){
			registeredHandlers.add(handler);
		}
	}
	
	public void unregisterHandler(Handler handler){
		registeredHandlers.remove(handler);
	}
	
	/**
	 * If the service is bound and initialized, the message is sent at once. Otherwise both
	 * start-up steps are triggered (each does nothing when already running or done) and the
	 * message is queued until whichever of the two finishes second flushes it.
	 */
	public synchronized void postWhenReady(Handler target, Runnable r){
		Message msg = Message.obtain(target, r);
		// Example: if the bind completes first, onServiceConnected sees initializing still true
		// and does not flush; the init thread then finds connecting false and sends the queue.
		if(isServiceConnected() && isInitialized()){
			msg.sendToTarget();
		}
		else{
			connectToService();
			initializeAsync();
			synchronized(pendingMessages){
				pendingMessages.add(msg);
			}
		}
	}
	
	public synchronized boolean isInitialized() {
		return initialized;
	}
	
	/**
	 * Runs only once per process; later calls do nothing while initializing is true or once
	 * initialized is set.
	 */
	public synchronized void initializeAsync(){
		if(!initialized && !initializing){
			initializing = true;
			
			new Thread(new Runnable(){		
				@Override
				public void run() {
					services.getDataStore().load();
					
					// prepare is posted to the main thread, and the worker does not wait for it
					// before loadLocal and update.
					new Handler(Looper.getMainLooper()).post(new Runnable() {
						@Override
						public void run() {
							services.getResourceManager().prepare();
						}
					});
					
					services.getResourceManager().loadLocal();
					services.getResourceManager().update();
					// The flags are changed under the application lock, so this flush and the one
					// in onServiceConnected cannot both miss the queue or both send it.
					synchronized(TalkBoxApplication.this){
						initialized = true;
						initializing = false;
						if(!connecting){
							synchronized(pendingMessages){
								for(Message msg : pendingMessages){
									msg.sendToTarget();
								}
								pendingMessages.clear();
							}
						}
					}
				}
			}).start();
		}
	}
	
	/**
	 * The service is started as well as bound, which keeps it running after an unbind; connecting
	 * stays true until onServiceConnected clears it.
	 */
	public synchronized void connectToService() {
		if((!isServiceConnected() && !connecting)) {
			connecting = true;
			Logger.info("Connect TBConnectService.");
			connectIntent = new Intent(this, TBConnectService.class);
			startService(connectIntent);
			bindService(connectIntent, serviceConnection, Context.BIND_AUTO_CREATE);
		}
	}
	
	/**
	 * Acts only when a service is bound; clearing connectService makes isServiceConnected report
	 * false at once.
	 */
	public synchronized void disconnectService(){
		if(isServiceConnected()){
			Logger.info("Disconnect TBConnectService.");
			unbindService(serviceConnection);
			stopService(connectIntent);
			connectService = null;
		}
	}
	
	/**
	 * Under the lock the listeners are removed, the session is closed on the service, the link
	 * state becomes UNLINKED and the account is cleared. The rest needs no account and runs even
	 * when none was set.
	 */
	public void logout(){
		if(currentAccount != null){
			synchronized(this){
				unregisterListeners();
				connectService.closeSession(currentAccount.getAccountId());
				Preferences.setLinkState(Preferences.LinkState.UNLINKED);
				currentAccount = null;
			}		
		}
		
		// The preview cache belongs to one account's folder, so it is dropped here and
		// getPreviewCache rebuilds it for the next account.
		if(previewCache != null){
			previewCache.clear();
			previewCache = null;
		}
		clearFacebookSession();
		clearRenrenSession();
		if(Preferences.getSavedCredentials() != null){
			Preferences.clearSavedSession();
		}
        UsageTracker.getInstance().stop();
        
		NotificationHelper.cancelAll(this);
	}

	/**
	 * Reached through the timeout alarm. The account stays current; only its logged-in state and
	 * session are cleared and then saved.
	 */
	public void onSessionTimeout(){
		if(currentAccount != null){
			currentAccount.setLoggedIn(false);
			currentAccount.clearSession();
			currentAccount.saveState();
			UsageTracker.getInstance().stop();
		}
	}
	
	public void onAppResumed(){
		if (currentAccount != null && AppGlobals.isNetworkAvailable()) {
			currentAccount.reconnect();
		}
	}
	
	/**
	 * The stored session is cleared before the SDK is closed, and any exception from the close is
	 * printed so logout can go on.
	 */
	public void clearFacebookSession(){
		if(Preferences.getFacebookSession() != null){
			Preferences.clearFacebookSession();
			try{
				if(FacebookActivity.facebook != null){
					FacebookActivity.facebook.close(getApplicationContext());
				}
			}catch(Exception e){
				e.printStackTrace();
			}
		}
	}
	
	public void clearRenrenSession(){
		if(Preferences.getRenrenSession() != null){
			Preferences.clearRenrenSession();
			try{
				RenrenActivity.getRenrenClient(getApplicationContext()).logout(getApplicationContext());
			}catch(Exception e){
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Sends the linked Facebook account to the server's friend sync (blocking: call it off the UI
	 * thread) and records the sync time on success. Does nothing without a Facebook session.
	 */
	public void syncFacebook(){
		String fbKey = Preferences.getFacebookSession();
		if(!TextUtils.isEmpty(fbKey)){
			// The two null arguments are the Renren key and the address book, in the order
			// LoginNotifier passes them.
			ApiResult apiResult = ApiClient.request("syncFriends", getCurrentAccountName(), fbKey, null, null);
			if(apiResult != null && apiResult.isSuccess()){
				Preferences.setFacebookSyncTime(new Date().getTime());
			}
		}
	}
	
	public synchronized boolean isServiceConnected() {
		return connectService != null;
	}
	
	public BitmapLoader getAvatarCache(){
		return avatarCache;
	}

	/**
	 * Created lazily under the application lock by getWakeLockHelper.
	 */
	private unnamed.WakeLockHelper wakeLockHelper;

	/** The screen-on lock an arriving message takes; the chat screen releases it. */
	public synchronized unnamed.WakeLockHelper getWakeLockHelper(){
		if (wakeLockHelper == null) wakeLockHelper = new unnamed.WakeLockHelper(this);
		return wakeLockHelper;
	}
	
	public BitmapLoader getThemeCache(){
		return themeCache;
	}
	
	/**
	 * Built on first use once an account is set. Example: account 42 uses
	 * files/AccountData42/Images, with the index imagestore.cache in that folder. Returns null
	 * while no account is selected.
	 */
	public PreviewImageCache getPreviewCache(){
		if(previewCache == null && currentAccount != null){
			File folder = new File(getFilesDir().getAbsolutePath() + "/AccountData" + currentAccount.getAccountId() + "/Images");
			folder.mkdirs();
			File cacheData = new File(getFilesDir().getAbsolutePath() + "/AccountData" + currentAccount.getAccountId() + "/Images" + File.separator + "imagestore.cache");
			previewCache = new PreviewImageCache(this, folder, "preview_images_", cacheData, 5);
			previewCache.load();
		}
		return previewCache;
	}
	
	public String getCurrentAccountName(){
		return currentAccount != null ? currentAccount.getAccountName() : null;
	}
	
	public Session getCurrentAccount(){
		return currentAccount;
	}

    /**
     * The login error dialog appears only when no activity was current and a linked account has no
     * saved login (a first start has no linked account). It is checked before this activity becomes
     * current.
     */
    public void onActivityResumed(TalkBoxActivity activity){
    	// Cancelling the timer here keeps the session alive when another activity resumes within
    	// the timeout after the last pause.
    	setInBackground(false);
    	cancelSessionTimer();
    	setForeground(true);
    	UsageTracker.getInstance().start();
    	if(getCurrentActivity() == null && Preferences.getLinkState() == Preferences.LinkState.LINKED && !Preferences.hasSavedLogin()){
    		activity.showLoginErrorDialog();
    	}
    	setCurrentActivity(activity);
    	Logger.info("current activity : " + activity.getClass().getName());
    	
    	if (currentAccount != null) {
    		currentAccount.setInBackground(false);
			currentAccount.setVisible(true);
		}
    }
    
    /**
     * A pause from an activity that is no longer current is ignored, so it cannot put the app into
     * the background after another activity has taken over.
     */
    public void onActivityPaused(TalkBoxActivity activity){
    	if(activity == getCurrentActivity()){
    		setInBackground(true);
    		setCurrentActivity(null);
    		Logger.info("Talkbox application enter background");
    		
    		setForeground(false);
    		// Arms the timeout alarm, then saves both image caches to their index files while the
    		// app is backgrounded.
    		startSessionTimer();
    		avatarCache.save();
    		themeCache.save();
    		UsageTracker.getInstance().stop();
    		
    		if (currentAccount != null) {
    			currentAccount.setInBackground(true);
    			currentAccount.saveState();
    			currentAccount.setVisible(false);
			}
    	}
    }
    
	public synchronized boolean isInBackground() {
		return inBackground;
	}
	
	public synchronized void setInBackground(boolean background) {
		this.inBackground = background;		
	}

	public boolean isBusy() {
		return busy.get();
	}

	public void setBusy(boolean value) {
		busy.set(value);
	}

	/**
	 * Any earlier alarm is cancelled first, so at most one is pending. 600000 ms puts the timeout
	 * ten minutes after now, and RTC_WAKEUP lets it fire while the device sleeps.
	 */
	public void startSessionTimer(){
		cancelSessionTimer();
		
		sessionTimerIntent = PendingIntent.getBroadcast(this, 0, 
				new Intent(SESSION_TIMEOUT_ACTION).setPackage(getPackageName()), PendingIntent.FLAG_IMMUTABLE);
		alarmManager.set(
				AlarmManager.RTC_WAKEUP, 
				System.currentTimeMillis() + 600000L, 
				sessionTimerIntent);
	}
	
	public void cancelSessionTimer(){
		if(sessionTimerIntent != null){
			alarmManager.cancel(sessionTimerIntent);
			sessionTimerIntent = null;
		}
	}
	
    /**
     * Asynchronous. It only starts when the service is bound and no account is set; otherwise it
     * returns without starting a login, and the caller's callback is never added.
     */
    public void connectAndLogin(LoginCredentials credentials, 
    		                    ServiceCallback callback) {
		if(isServiceConnected() && getCurrentAccount() == null){
			/**
			 * Used to listen the service events.
			 */
			connectService.addServiceCallback(new ServiceCallback(){
				
				@Override
				public void onLoginCancel(LoginCredentials credentials) { }
				
				@Override
				public void onLoginStart(LoginCredentials credentials) {
					setBusy(true);
				}
				
				@Override
				public void onLoginComplete(LoginCredentials credentials, 
						LoginResult result, 
						Session session) {
					// The internal callback removes itself on completion, so each login attempt
					// leaves no callback behind.
					setBusy(false);
					connectService.removeServiceCallback(this);
					if(result != null && result.isSuccess()){
						synchronized(TalkBoxApplication.this){
							Analytics.setUserId(Integer.toString(result.getAccountId()));
							// The result is applied only if no account appeared in the meantime.
							if(currentAccount == null){
								currentAccount = session;
								registerListeners();
							}
						}
					}
				}
			});
			connectService.addServiceCallback(callback);
			connectService.startLogin(credentials);
		}
	}
    
    /**
     * Blocks until the service returns. Returns null when the service is unbound, an account is
     * already set, or the service has no session for the returned account id.
     */
    public LoginResult login(LoginCredentials credentials) {
		if(isServiceConnected() && getCurrentAccount() == null){
			LoginResult result = connectService.login(credentials);
			
			// register current listeners whenever result is positive
			if(result != null && result.isSuccess()){
				Session session = connectService.getSession(result.getAccountId());
				if(session == null)
					return null;
				
				synchronized(TalkBoxApplication.this){
					Analytics.setUserId(Integer.toString(result.getAccountId()));
					if(currentAccount == null){
						currentAccount = session;
						registerListeners();
					}
				}
			}
			return result;
		}
		return null;
    }
    
    /**
     * Records the incoming-message notification being shown, so clearNotification can tell whether
     * a request matches it.
     */
    public synchronized void setNotificationState(int id, boolean highlight){
    	notificationId = id;
    	notificationHighlight = highlight;
    }
    
    public synchronized int getNotificationId(){
    	return notificationId;
    }
    
    public synchronized boolean isNotificationHighlighted(){
    	return notificationHighlight;
    }
    
    /**
     * Cancels only when both id and highlight match the recorded state. The notification is
     * cancelled by tag INCOMING_MESSAGE and id 0, and the state resets to -1/false.
     */
    public void clearNotification(int id, boolean highlight){
    	if(id == getNotificationId() && highlight == isNotificationHighlighted()){
    		NotificationManager nm = (NotificationManager)getApplicationContext().getSystemService(NOTIFICATION_SERVICE);
    		nm.cancel("INCOMING_MESSAGE", 0);
    		setNotificationState(-1, false);
    	}
    }
    
    /**
     * When bound, whatever openSession returns replaces currentAccount, null included, and
     * listeners are added only for a non-null session. When unbound, the existing account is
     * returned unchanged.
     */
    public Session selectAccount(int accountId){
    	if(isServiceConnected()){
    		currentAccount = connectService.openSession(accountId);
    		if(currentAccount != null){
	    		Analytics.setUserId(Integer.toString(accountId));
	    		registerListeners();
    		}
    	}
    	return currentAccount;
    }
    
    /**
     * True without a bound service; otherwise only when the stored user's session exists, its
     * connection is not active and no activity is current.
     */
    public boolean shouldShowNotification(){
    	return connectService == null || 
    		(connectService.getSession(Preferences.getUserId()) != null && !connectService.getSession(Preferences.getUserId()).getConnectionManager().isActive() && getCurrentActivity() == null);
    }
    
    public NotificationHelper getNotificationHelper(){
    	return notificationHelper;
    }
    
	private ServiceConnection serviceConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName className, IBinder binder) {
			synchronized(TalkBoxApplication.this){
				connectService = ((TBConnectService.LocalBinder)binder).getService();
				Logger.info("TBConnectService connected.");
				connecting = false;
				// The flush waits while initialization is running; the init thread sends the queue
				// itself when it finishes.
				if(!initializing){
					synchronized(pendingMessages){
						for(Message msg : pendingMessages){
							msg.sendToTarget();
						}
						pendingMessages.clear();
					}
				}
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			synchronized(TalkBoxApplication.this)
			{
				// connecting is already false here, so a later connectToService call binds again.
				connectService = null;
			}
			Logger.info("TBConnectService disconnected");
		}
		
	};
	
	private BroadcastReceiver timeoutReceiver = new BroadcastReceiver(){

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// Only the timeout action is handled; it is the one action the receiver is registered
			// for.
			if(action.equals(SESSION_TIMEOUT_ACTION)){
				Logger.info("session timeout");
				onSessionTimeout();
			}
		}
		
	};
	
	// notification types
    public static final int TYPE_NONE              = 0;
    /**
     * Values for the type argument of dispatchNotification.
     */
    public static final int TYPE_MESSAGE_TEXT      = 1;
    public static final int TYPE_MESSAGE_PHOTO     = 2;
    public static final int TYPE_GROUP_INVITE      = 3;
    public static final int TYPE_FRIEND_REQUEST    = 4;
    public static final int TYPE_MESSAGE_STICKER   = 5;
    public static final int TYPE_MESSAGE_VOICE     = 6;
    public static final int TYPE_MESSAGE_LOCATION  = 7;
    public static final int TYPE_LOCALE_PAGE	   = 8;
    public static final int TYPE_MESSAGE_VIDEO	   = 9;
    public static final int TYPE_MESSAGE_FILE	   = 10;
    public static final int TYPE_MESSAGE_CONTACT   = 11;
    public static final int TYPE_MESSAGE_LINK	   = 12;  
    public static final int TYPE_CHANNEL_UPDATE	   = 13;
    public static final int TYPE_ANNOUNCEMENT      = 14;
    
	/**
	 * Needs a link state other than UNLINKED and a current account. Locale pages, channel updates
	 * and announcements skip the shouldShowNotification check. Each chat type passes its own style
	 * number to showMessage, and TYPE_NONE or an unknown type shows nothing.
	 */
	public void dispatchNotification(int type, int category, int id, 
			int intervalType, String message){
		
		if(Preferences.getLinkState() != Preferences.LinkState.UNLINKED && 
		   currentAccount != null && 
		   (shouldShowNotification() || type == TYPE_LOCALE_PAGE
		    || type == TYPE_CHANNEL_UPDATE || type == TYPE_ANNOUNCEMENT))
		{
			switch (type) {
				case TYPE_MESSAGE_TEXT:
					notificationHelper.showMessage(id, category, message, 0, intervalType);
					break;
					
				case TYPE_MESSAGE_PHOTO: {
						notificationHelper.showMessage(id, category, message, 1, intervalType);
						break;
					}
				case TYPE_GROUP_INVITE: {
					notificationHelper.showGroupInvite(id, category, message);
					break;
				}
				case TYPE_FRIEND_REQUEST: {
					notificationHelper.showFriendRequest(id, category, message);
					break;
				}
				case TYPE_MESSAGE_STICKER:{
					notificationHelper.showMessage(id, category, message, 2, intervalType);
					break;
				}
				case TYPE_MESSAGE_VOICE:{
					notificationHelper.showMessage(id, category, message, 3, intervalType);
					break;
				}
				case TYPE_MESSAGE_LOCATION:{
					notificationHelper.showLocationMessage(id, category, message);
					break;
				}
				case TYPE_LOCALE_PAGE:{
					// The device language is appended as a query, e.g. with English "page" becomes
					// "page?locale=en".
					notificationHelper.showWebPage(1, message + "?locale=" + Locale.getDefault().getLanguage());
					break;
				}
				case TYPE_MESSAGE_VIDEO:{
					notificationHelper.showMessage(id, category, message, 4, intervalType);
					break;
				}
				case TYPE_MESSAGE_FILE:{
					notificationHelper.showMessage(id, category, message, 5, intervalType);
					break;
				}
				case TYPE_MESSAGE_CONTACT:{
					notificationHelper.showMessage(id, category, message, 6, intervalType);
					break;
				}
				case TYPE_MESSAGE_LINK:{
					notificationHelper.showMessage(id, category, message, 7, intervalType);
					break;
				}
				case TYPE_CHANNEL_UPDATE:{
					notificationHelper.showChannelMessage(message, id, 8);
					break;
				}
				case TYPE_ANNOUNCEMENT:{
					notificationHelper.showChannelMessage(message, id, 9);
					break;
				}
				default:
					break;
			}
		}
    }
    
	// skips the notification when the conversation is already open in ChatActivity
	private void notifyChatMessage(ChatSession conversation, String message, int type, int id){
		// The current activity is read under the lock; a conversation counts as open only when
		// both its target id and its type match.
		synchronized(TalkBoxApplication.this){
			if(currentActivity != null && currentActivity.getClass() == ChatActivity.class){
				ChatSession chatSession = ((ChatActivity)currentActivity).getConversation();
				if(chatSession != null && chatSession.getTarget().getId() == conversation.getTarget().getId()
						&& chatSession.getType() == conversation.getType()){
					return;
				}
			}
		}
		// The wake lock is taken before the notification is posted.
		getWakeLockHelper().acquire();
		notificationHelper.notifyChat(message, type, id);
	}
	
	public void setSyncPending(boolean value){
		syncPending = value;
	}
	
	private boolean syncPending = false;
	
	/**
	 * Only received text, media and messages produce notifications; the other callbacks are empty.
	 */
	class ChatNotifier implements ChatEventListener{

		private ChatNotifier() { }

		@Override
		public void onChatMuted(ChatItem item) { }

		@Override
		public void onMediaReceived(ChatMessage message) {
			// In a group the sender is looked up among the members, and an unknown sender gets no
			// notification. Group media uses style 3 keyed by the group id; direct media uses
			// style 2 keyed by the contact id.
			ChatSession conversation = message.getSession();
			Contact user;
			int id;
			if(message.isGroupMessage()){
				user = ((ChatGroup)conversation.getTarget()).getMember(message.getSenderId());
				if(user != null){
					id = ((ChatGroup)conversation.getTarget()).getId();
					notifyChatMessage(conversation, user.getName(), 3, id);
				}
			}
			else{                
				if((user = (Contact)conversation.getTarget()) != null){
					id = user.getId();
					notifyChatMessage(conversation, user.getName(), 2, id);
				}
			}
		}

		@Override
		public void onHistoryLoaded(ChatItem item) { }

		@Override
		public void onMembersChanged(ChatItem item) { }

		@Override
		public void onChatUnmuted(ChatItem item) { }

		@Override
		public void onChatSynced(ChatItem item) { }

		@Override
		public void onProgress(float progress) { }

		@Override
		public void onDraftChanged(ChatItem item) { }

		@Override
		public void onContactJoined(Contact user) { }

		@Override
		public void onTextReceived(ChatMessage message) {
			ChatSession conversation = message.getSession();
			Contact user;
			int style, id;
			String text;
			
			// With text preview on, a group message becomes "Ann;hi" in style 5 and a direct one
			// "Ann: hi" in style 4; with preview off, only the name is sent, in style 7 or 6.
			if(message.isGroupMessage()){
				ChatGroup group = (ChatGroup) conversation.getTarget();
				if(group != null){
					user = group.getMember(message.getSenderId());
					if(user != null){
						id = group.getId();
						// currentAccount is read directly; this listener is registered only while
						// an account is set.
						if(currentAccount.getSettings().isTextPreviewEnabled()){
							style = 5;
							text = user.getName() + ";" + message.getText();
						}
						else{
							style = 7;
							text = user.getName();
						}
						notifyChatMessage(conversation, text, style, id);
					}
				}			
			}
			else{
				if((user = (Contact) conversation.getTarget()) != null){
					id = user.getId();
					if(currentAccount.getSettings().isTextPreviewEnabled()){
						text = user.getName() + ": " + message.getText();
						style = 4;
					}
					else{
						text = user.getName();
						style = 6;
					}
					
					notifyChatMessage(conversation, text, style, id);
				}
			}
		}

		@Override
		public void onTypingStopped(ChatItem item) { }

		@Override
		public void onTypingStarted(ChatItem item) { }

		@Override
		public void onIconChanged(ChatItem item) { }

		@Override
		public void onContactLeft(Contact user) { }

		@Override
		public void onChatDeleted(ChatItem item) { }

		@Override
		public void onChatRenamed(ChatItem item) { }

		@Override
		public void onChatCreated(ChatItem item) { }

		@Override
		public void onMessageFailed(ChatMessage message) { }

		@Override
		public void onMessageSent(ChatMessage message) { }

		@Override
		public void onMessageReceived(ChatMessage message) {
			ChatSession conversation = message.getSession();
			Contact user;
			int id;
			// Group messages use style 1 with the group id, direct ones style 0 with the contact
			// id.
			if(message.isGroupMessage()){
				user = ((ChatGroup)conversation.getTarget()).getMember(message.getSenderId());
				if(user != null){
					id = ((ChatGroup)conversation.getTarget()).getId();
					notifyChatMessage(conversation, user.getName(), 1, id);
				}
			}
			else{
				if((user = (Contact)conversation.getTarget()) != null){
					id = user.getId();
					notifyChatMessage(conversation, user.getName(), 0, id);
				}
			}
		}

		@Override
		public void onUnreadCountChanged(ChatItem item, int index) { }

		@Override
		public void onChatOpened(ChatItem item) { }

		@Override
		public void onChatClosed(ChatItem item) { }

		@Override
		public void onChatRead(ChatItem item) { }

		@Override
		public void onMessageUpdated(ChatMessage message, boolean show, boolean showTimeStamp) { }

		@Override
		public void onChatUpdated(ChatItem item) { }

		@Override
		public void onChatCleared(ChatItem item) { }
		
	}
	
	/**
	 * Only a single added contact shows a notification; removals and batch changes do nothing.
	 */
	class ContactListNotifier implements ContactListListener{

		private ContactListNotifier() { }

		@Override
		public void onContactAdded(Contact user) {
			notificationHelper.showContactAdded(user.getName());
		}

		@Override
		public void onContactRemoved(Contact user) { }

		@Override
		public void onContactsAdded(ArrayList users) { }

		@Override
		public void onContactsRemoved(ArrayList users) { }
		
	}
	
	/**
	 * Accepted contacts and new contact requests each show their own notification; rejections and
	 * cancellations do nothing.
	 */
	class ContactEventNotifier implements ContactEventListener{

		private ContactEventNotifier() { }

		@Override
		public void onContactRejected(Contact user) { }

		@Override
		public void onContactAccepted(Contact user) {
			notificationHelper.showContactAccepted(user.getName());
		}

		@Override
		public void onContactRequestCancelled(Contact user) { }

		@Override
		public void onContactRequest(Contact user) {
			notificationHelper.showContactRequest(user.getName());
		}
		
	}
	
	/**
	 * Starts the pending contact sync on state 3 and shows a re-login alert for error code 4 while
	 * backgrounded.
	 */
	class SessionNotifier implements SessionEventListener{

		private SessionNotifier() { }

		@Override
		public void onConnectionStateChanged(int id, ActivityEvent error){
			// syncPending is cleared after one sync, so each setSyncPending(true) triggers at most
			// one contact sync.
			if(id == 3 && syncPending){
				getCurrentAccount().syncContacts();
				syncPending = false;
			}
		 	// The alert reopens HomeActivity with MANUAL_LOGIN set and uses string E100 when the
		 	// error carries no message.
		 	if(error != null && error.getCode() == 4 && isInBackground()){
	    		ComponentName runningActivity = new ComponentName(getPackageName(), 
			            HomeActivity.class.getName());
	    		Intent activityIntent = new Intent().setComponent(runningActivity);
	    		activityIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);

	    		activityIntent.putExtra("MANUAL_LOGIN", true);
	    		
	    		notificationHelper.showAlert(!TextUtils.isEmpty(error.getMessage()) ? error.getMessage() : getString(R.string.E100),
	    				getString(R.string.Cancel), getString(R.string.Login_01), activityIntent);
		 	}
		}
		
	}
	
	/**
	 * Keeps the busy flag in step with the login. After a successful login it syncs friend
	 * sources, stores keys and may prompt for an update; after certain failures in the background
	 * it logs out.
	 */
	class LoginNotifier implements LoginCallback {

		private LoginNotifier() { }

		@Override
		public void onLoginStart() {
			setBusy(true);
		}

		@Override
		public void onLoginCancel() { }

		@Override
		public void onLoginResult(LoginResult result) {
			setBusy(false);
			if(result != null){
				if(result.isSuccess()){
					// Empty keys become null, so the request gets null for them and their sync
					// times are left untouched.
					String fbKey = Preferences.getFacebookSession();
					if(TextUtils.isEmpty(fbKey))
						fbKey = null;
					String rrKey = Preferences.getRenrenSession();
					if(TextUtils.isEmpty(rrKey))
						rrKey = null;
			
					final String fbKey2 = fbKey;
					final String rrKey2 = rrKey;
					// The worker thread starts only when at least one source exists. The address
					// book is read on that thread, and every successful source is stamped with the
					// same time.
					if(fbKey != null || rrKey != null || Preferences.getAddressBookLink() != null){
						new Thread(new Runnable() {
							@Override
							public void run() {
								
								String[] addressBook = null;
								
								if(Preferences.getAddressBookLink() != null){
									addressBook = AppGlobals.getAddressBook();
								}
								
								ApiResult apiResult = ApiClient.request("syncFriends", 
										getCurrentAccountName(), fbKey2, rrKey2, addressBook);
								if(apiResult != null && apiResult.isSuccess()){
									long time = new Date().getTime();
									if(fbKey2 != null) Preferences.setFacebookSyncTime(time);
									if(rrKey2 != null) Preferences.setRenrenSyncTime(time);
									if(addressBook != null) Preferences.setAddressBookSyncTime(time);
								}
							}
						}).start();
					}
					
		    		// The key date is stored whenever a key version is present; the keys
		    		// themselves only when both halves arrive, and they are then marked as not yet
		    		// uploaded.
		    		if(!TextUtils.isEmpty(result.getKeyVersion())){
		    			Logger.debug("date = " + result.getKeyDate());
		    			Preferences.setKeyDate(result.getKeyDate());
		    			if(result.getPrivateKey() != null && result.getPublicKey() != null){		    			
		    				String privateKey = result.getPrivateKey();
		    				Preferences.setEncryptionKeys(result.getPublicKey(), privateKey);
		    				Preferences.setKeysUploaded(false);
		    			}
		    		}
		    		
		    		if(TalkBoxApplication.this.isInBackground() && result.getLatestVersion() != null){		            		    			
		    			// Versions are compared number by number, e.g. "2.1.3" against "2.1". The
		    			// update prompt is shown only while the app is in the background.
		    			if(AppGlobals.isOlderThan(result.getLatestVersion())){
		    				ComponentName runningActivity = new ComponentName(getPackageName(), 
		    						HomeActivity.class.getName());
		    				Intent activityIntent = new Intent().setComponent(runningActivity);
		    				activityIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
		    					
	    					activityIntent.putExtra("EXTRA_DOWNLOAD_NEW_VERSION", true);
	    					notificationHelper.showAlert(result.getUpdateMessage(), getString(R.string.Cancel),
	    							getString(R.string.OK), activityIntent);
		    			}
		    		}
				}
				else{
					// Only in the background, and only for status 1 or error code 104: the account
					// is logged out and an alert without buttons opens HomeActivity.
					if(TalkBoxApplication.this.isInBackground() && 
					    (result.getStatus().intValue() == 1 ||
					     result.getErrorCode().intValue() == 104)){
						logout();
						
						ComponentName runningActivity = new ComponentName(getPackageName(), 
					            HomeActivity.class.getName());
						Intent activityIntent = new Intent().setComponent(runningActivity);
						activityIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
							
				    	notificationHelper.showAlert(result.getMessage(), null, null, activityIntent);
					}
				}
			}
		}
		
	}
	
	/**
	 * Channel messages and welcome messages use styles 8 and 9, the same values
	 * dispatchNotification passes for TYPE_CHANNEL_UPDATE and TYPE_ANNOUNCEMENT.
	 */
	class ChannelNotifier implements ChannelEventListener{

		private ChannelNotifier() { }

		@Override
		public void onChannelMessage(String channelId, int messageId) {
			notificationHelper.showChannelMessage(channelId, messageId, 8);
		}

		@Override
		public void onWelcomeMessage(String channelId, int messageId) {
			notificationHelper.showChannelMessage(channelId, messageId, 9);
		}

		@Override
		public void onLocalePage(String id) {
			// Builds the same locale-tagged address as the TYPE_LOCALE_PAGE case in
			// dispatchNotification.
			notificationHelper.showWebPage(1, id + "?locale=" + Locale.getDefault().getLanguage());
		}
		
	}
}
