/*
 * Lists the user's theme packages (installed, downloaded but not yet installed, and still
 * downloading) and hosts a web theme store in a WebView on the same screen, switching between the
 * two layouts by visibility. All rows come from the string keys in itemKeys, which
 * collectThemeKeys builds from themeManager, and the adapter draws each row according to its key's
 * prefix. A download or update link tapped in the store is handled in code instead of being
 * loaded: it adds a DownloadingPackage key, fetches the version on a worker thread and starts the
 * download back on the UI thread. PluginDownloadListener then updates progress and renames the key
 * to DownloadedPackage when the download completes. The package broadcast receiver rebuilds the
 * list when a plugin is installed or removed. configureUrls must run before any store page loads
 * or posts, because it sets every URL field and apiMode.
 */
package com.torvedor.talkbox;

import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.torvedor.talkbox.theme.ThemePluginManager;
import com.torvedor.talkbox.view.ImageViewRounded;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.HttpResponseException;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.BasicResponseHandler;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EncodingUtils;

import unnamed.AppGlobals;
import unnamed.FileUtils;
import unnamed.PluginInfo;
import unnamed.Preferences;

/**
 * Activity holding both the local theme list and the store WebView; inWebMode records which of the
 * two layouts is showing.
 */
public class ThemeDownloadManageActivity extends TalkBoxActivity {
	/**
	 * Intent extra holding a store theme id; when it is non-empty, onCreate opens the store at
	 * once and onPageFinished later redirects to that theme's page.
	 */
	public static final String EXTRA_THEMEID_TO_BE_DIRECTED = "themeid_to_be_directed";
	public static final String EXTRA_DOWNLOAD_FINISHED_NOTIFICATION = "extra_download_finished_notification";
	private final int pendingCount = 0;
	
	
	/**
	 * Receives download start, progress, completion and failure callbacks from themeManager; added
	 * in onCreate and removed in onDestroy.
	 */
	private PluginDownloadListener pluginListener = new PluginDownloadListener();
	/**
	 * Created once per instance, so the same receiver object can be registered with both filters
	 * in onCreate and unregistered with a single call in onDestroy.
	 */
	private BroadcastReceiver packageReceiver = createPackageReceiver();
	private PackageListAdapter adapter;
	
	private ListView themeListView;
	private TextView headerView;
	private WebView storeWebView;
	private RelativeLayout themeSettingButton;
	private TextView titleText;
	private ScrollView mainLayout;
	private RelativeLayout themeStoreLayout;
	private ProgressBar progressBar;
	
	/**
	 * storeUrl is set by configureUrls; onPageFinished and onKeyDown compare the WebView's URL
	 * against it to detect the store home page.
	 */
	private String storeUrl;
	private String downloadPrefixUrl;
	private String updatePrefixUrl;
	
	/**
	 * Base URLs for starting downloads; the final URL is base + theme id + "/" + current user id.
	 */
	private String downloadUrl;
	private String updateUrl;
	private String viewUrl;

	/**
	 * Created with the activity on the main thread, so runnables posted to it run on the UI
	 * thread; the version-fetch thread uses it to call startDownload.
	 */
	private Handler handler = new Handler();
	/**
	 * One String key per list row, in row order. The adapter reads this field directly, so after
	 * the package receiver reassigns it, notifyDataSetChanged draws the new list. Keys are
	 * installed theme keys, or DownloadingPackage/DownloadedPackage + path type + theme id.
	 */
	private ArrayList itemKeys = new ArrayList();
	
	private final String themeType = "theme";
	private final String devType = "dev";
	
	/**
	 * true for the public store and false for the dev store; it decides whether intercepted
	 * download keys use "theme" or "dev".
	 */
	private boolean storeMode = true;
	private boolean inWebMode = false;
	/**
	 * Set only when the activity is launched with a theme id, and cleared after the single
	 * redirect in onPageFinished.
	 */
	private boolean pendingRedirect = false;
	
	/**
	 * Set by configureUrls: versionsUrl is posted to by fetchVersion and iconUrl is the base that
	 * IconLoadTask resolves.
	 */
	private String versionsUrl;
	private String iconUrl;	
	private String directedThemeId = null;
	
	/**
	 * Host for every URL that configureUrls builds while debugEnabled is true; the other branch
	 * uses STORE_HOST.
	 */
	private final String SERVER_HOST = "192.168.1.217";
	/** The theme store: the host of the server setting (Preferences.getServerUrl()) when there is one. */
	private final String STORE_HOST = Preferences.getServerUrl() != null
			? Uri.parse(Preferences.getServerUrl()).buildUpon().path("store").build().toString() : "http://store.example";
	/**
	 * Set to "theme" or "dev" by configureUrls; "dev" makes postDownloadedThemes prepend token and
	 * udid fields, and the value is passed on to startDownload.
	 */
	private String apiMode = "pub";
	/**
	 * Path segment used in download keys; configureUrls and the link handler both set it.
	 */
	private String pathType = "theme";
	
    /** Called when the activity is first created. */
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // All setup, including the listener and receiver registration, runs only when
        // receiverRegistered is true; onDestroy checks the same flag before undoing it.
        if(receiverRegistered)
        {
	        setContentView(R.layout.settings_theme_download_management);
	        configureUrls("themestore");
	        // Keys are collected before the adapter is attached, so the first layout already has
	        // every row.
	        itemKeys = collectThemeKeys();
	        headerView = (TextView)findViewById(R.id.header);
	        mainLayout = (ScrollView)findViewById(R.id.theme_setting_main_layout);
	        themeStoreLayout = (RelativeLayout)findViewById(R.id.theme_setting_theme_store_webview_layout);
	        adapter = new PackageListAdapter(this);
	        themeListView = (ListView)findViewById(R.id.theme_setting_themelistview);
	        themeListView.setAdapter(adapter);
	        
	        // Grows the list to the full height of its rows right after the adapter is set.
	        fitListHeight(themeListView);
	        themeListView.setClickable(true);
	        themeListView.setOnItemClickListener(new AdapterView.OnItemClickListener()
	        {
				@Override
				public void onItemClick(AdapterView a, View v,
						int position, long id) {
					// Rows are told apart by the tags getView sets: "InstalledPackage"+key
					// switches theme and a DownloadedPackage key launches the installer.
					// Downloading rows match neither prefix and are ignored.
					if(v.getTag() != null)
					{
						if(v.getTag().toString().startsWith("InstalledPackage"))
						{
							// Stripping the prefix gives back the itemKeys entry, which
							// switchTheme receives.
							String themeCode = v.getTag().toString().replace("InstalledPackage","");
							themeManager.switchTheme(themeCode, true);	
						}
						else if(v.getTag().toString().startsWith("DownloadedPackage"))
						{
							String themePackageName = v.getTag().toString();
							// Each downloaded-package value is a String array whose index 1 holds
							// the version; collectThemeKeys uses index 0 as the row key.
							String version = ((String[])themeManager.getDownloadedPackages().get(themePackageName))[1];
							// Example: tag DownloadedPackagetheme42 with version 3 gives
							// DownloadedPackagetheme42_3.apk in the app's private files directory.
							// The package receiver builds the same name to delete the file after
							// install.
							String fileLocation = "DownloadedPackage"+themePackageName.replace("DownloadedPackage","")+"_"+version+".apk";
							Intent intent = new Intent(Intent.ACTION_VIEW);
							intent.setDataAndType(Uri.fromFile(AppGlobals.application.getFileStreamPath(fileLocation)), "application/vnd.android.package-archive");
							// Hands the file to the system installer; the list learns of the
							// install through the ACTION_PACKAGE_ADDED broadcast.
							startActivityForResult(intent, 0); 
						}
					}
				}
	        });
	        
	        themeListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener()
	        {
				@Override
				public boolean onItemLongClick(AdapterView parent, View v,
						int position, long itemId) {
					if(v.getTag() != null)
					{
						if(v.getTag().toString().startsWith("InstalledPackage"))
						{
							// The row position indexes itemKeys directly, which holds because
							// getView builds rows in itemKeys order.
							PluginInfo tempTheme = themeManager.getPluginInfo((String)itemKeys.get(position));
							String id = tempTheme.getId();
							// Themes with id "1" or "2" get no delete dialog; the long press is
							// still consumed.
							if(!id.equals("1") && !id.equals("2"))
							{
								final String packageName = themeManager.getPluginInfo((String)itemKeys.get(position)).getPackageName();
								new AlertDialog.Builder(ThemeDownloadManageActivity.this)
								.setMessage(R.string.Alert_Delete_Theme)
								.setPositiveButton(R.string.Confirm, new DialogInterface.OnClickListener()
								{
									@Override
									public void onClick(DialogInterface di, int value)
									{
										// ACTION_DELETE with a package: URI asks the system to
										// uninstall; the row disappears when the
										// ACTION_PACKAGE_REMOVED broadcast rebuilds the list.
										Uri uri = Uri.parse("package:" + packageName);
										Intent intent = new Intent(Intent.ACTION_DELETE,uri);
										startActivity(intent);
									}
								})
								.setNegativeButton(R.string.Cancel, new DialogInterface.OnClickListener()
								{
									@Override
									public void onClick(DialogInterface di, int value)
									{
										di.dismiss();
									}
								}).show();
							}
						}
					}
					// Returning true consumes the long press so onItemClick does not fire as well.
					return true;
				} 
			});
	        
	        progressBar = (ProgressBar)findViewById(R.id.web_view_progress_bar);
	        storeWebView = (WebView)findViewById(R.id.theme_setting_theme_store_webview);
	        storeWebView.getSettings().setJavaScriptEnabled(true);
	        storeWebView.setWebViewClient(new WebViewClient()
	        {
	
	           @Override
	           public void onPageStarted(WebView view, String url, Bitmap favicon)
	           {
	        	   // Shown on every page start and hidden again in onPageFinished.
	        	   progressBar.setVisibility(View.VISIBLE);
	           }
	           
	        	@Override
	        	public boolean shouldOverrideUrlLoading(WebView view, String url) {
	        		// Download and update links are handled in code rather than loaded.
	        		// configureUrls runs at the start of onCreate, so both prefixes are set before
	        		// any page can load.
	        		if (url.startsWith(downloadPrefixUrl)|| url.startsWith(updatePrefixUrl))
	        		{
	        			storeWebView.goBack();
	        	    	String themeUrlPrefix;
	        	    	final String itemUrl;
	    			    if(url.startsWith(downloadPrefixUrl))
	    			    {
	    			    	itemUrl = downloadUrl;
	    			    	themeUrlPrefix = downloadPrefixUrl;
	    			    }
	    			    else
	    			    {
	    			    	itemUrl = updateUrl;
	    			    	themeUrlPrefix = updatePrefixUrl;
	    			    }
	    			    // The theme id is whatever follows the prefix, e.g. downloadPrefixUrl +
	    			    // "42" gives "42"; an update link yields its id the same way but uses
	    			    // updateUrl as the base.
	    			    final String themeId = url.replace(themeUrlPrefix, "");
	    			    
	    			    if(storeMode)
	    			    {
	    			    	pathType = themeType;
	    			    }
	    			    else
	    			    {
	    			    	pathType = devType;
	    			    }
	    			    // Example: store mode and id 42 give DownloadingPackagetheme42 and
	    			    // DownloadedPackagetheme42. These match themeManager's task and
	    			    // downloaded-package keys, and onDownloadComplete turns the first into the
	    			    // second.
	    			    final String tempThemeName = "DownloadingPackage"+pathType+themeId;
	    			    final String permanentThemeName = "DownloadedPackage"+pathType+themeId;
	    			    
	    			    // A task already running under this key means the theme is still
	    			    // downloading, so only a toast is shown.
	    			    if(themeManager.getDownloadTasks().get(tempThemeName) == null)
	    				{
	    			    	// A new theme appends a row and regrows the list. A theme already
	    			    	// downloaded but not installed has its row swapped in place, so the
	    			    	// row count and height stay the same.
	    			    	if(!themeManager.getDownloadedPackages().containsKey(permanentThemeName))
	    			    	{
	    			    		itemKeys.add(tempThemeName);
	    			    		adapter.notifyDataSetChanged();
	    			    		fitListHeight(themeListView);
	    			    	}
	    			    	else
	    			    	{
	    			    		int index = itemKeys.indexOf(permanentThemeName);
	    			    		itemKeys.set(index,tempThemeName);
	    			    		adapter.notifyDataSetChanged();
	    			    	}
	    			    	
	    			    	// The version comes from the server, so it is fetched off the UI thread.
	    			    	new Thread(new Runnable()
	    			    	{
	    			    		@Override
	    			    		public void run() {
	    			    			// An exception leaves the version as an empty string and a
	    			    			// reply without a version element makes it null; either way
	    			    			// the download still starts.
	    			    			String version = "";
	    			    			try {
	    			    				version = fetchVersion(themeId);
	    			    			} catch (HttpResponseException e1) {
	    			    				e1.printStackTrace();
	    			    			} catch (IOException e1) {
	    			    				e1.printStackTrace();
	    			    			}
	    			    			final String version2 = version;
	    			    			// startDownload is posted back to the main thread after the
	    			    			// network call.
	    			    			handler.post(new Runnable()
	    			    			{
	    			    				@Override
	    			    				public void run() {
	    			    					// Example: downloadUrl + "42/" + user id.
	    			    					themeManager.startDownload(itemUrl+themeId+"/"+AppGlobals.application.getCurrentAccount().getUserId(), tempThemeName, version2,apiMode);
	    			    				}
	    			    			});
	    			    		}
	    			    	}).start();
	    				}
	    			    else
	    			    {
	    			    	Toast.makeText(AppGlobals.appContext, getString(R.string.Notification_Currently_Downloading), Toast.LENGTH_SHORT).show();
	    			    }
	        		}
	        		else
	        		{
	        			storeWebView.loadUrl(url);
	        		}
	        		// Always true, so the WebView never navigates on its own; any other link is
	        		// loaded into the same view by loadUrl.
	        		return true;
	        	}
	        	
	        	@Override
	        	public void onPageFinished(WebView view, String url)
	        	{
	        		progressBar.setVisibility(View.GONE);
	        		// Waits until the store home page, loaded by postDownloadedThemes, has
	        		// finished before opening viewUrl + id; clearing the flag keeps it to one
	        		// redirect.
	        		if(pendingRedirect && directedThemeId != null)
	        		{
	        			if( url.equals(storeUrl))
	        			{
	        			storeWebView.loadUrl(viewUrl+directedThemeId);
	        			pendingRedirect = false;
	        			}
	        		}
	        	}
	        });
	        
	        themeSettingButton = (RelativeLayout)findViewById(R.id.theme_setting_theme_store_btn);
	        themeSettingButton.setOnClickListener(new View.OnClickListener()
	        {
				@Override
				public void onClick(View v) {
					// The store opens only when checkConnectivity(true) returns true; otherwise
					// the list stays shown.
					if(checkConnectivity(true))
					{
						mainLayout.setVisibility(View.GONE);
						themeStoreLayout.setVisibility(View.VISIBLE);
						inWebMode = true;
						storeMode = true;
						headerView.setText(R.string.Setting_Theme_Store);
						configureUrls("themestore");
						// The argument 1 is passed on to listThemePlugins to choose which
						// installed themes are reported to the store.
						postDownloadedThemes(1);
					}
				}
	        });
	        // When launched with a theme id, does the same switch as the store button and also
	        // arms pendingRedirect.
	        Bundle bundle = getIntent().getExtras(); 
			if (bundle != null) 
			{ 
				directedThemeId = bundle.getString(ThemeDownloadManageActivity.EXTRA_THEMEID_TO_BE_DIRECTED); 
				if(!TextUtils.isEmpty(directedThemeId))
				{
					mainLayout.setVisibility(View.GONE);
					themeStoreLayout.setVisibility(View.VISIBLE);
					inWebMode = true;
					storeMode = true;
					pendingRedirect = true;
					headerView.setText(R.string.Setting_Theme_Store);
					configureUrls("themestore");
					postDownloadedThemes(1);
				}
			}
			
	        themeListView.setSelection(0);
	        ((ScrollView)findViewById(R.id.theme_setting_main_layout)).scrollTo(0, 0);
	        // Package add and remove broadcasts carry a package: URI, so this filter needs the
	        // package data scheme.
	        IntentFilter intentFilter = new IntentFilter();
	        intentFilter.addAction(Intent.ACTION_PACKAGE_ADDED);
	        intentFilter.addAction(Intent.ACTION_PACKAGE_REMOVED);
	        intentFilter.addAction(Intent.ACTION_EXTERNAL_APPLICATIONS_AVAILABLE);
	        intentFilter.addAction(Intent.ACTION_EXTERNAL_APPLICATIONS_UNAVAILABLE);

	        intentFilter.addDataScheme("package");
	        registerReceiver(packageReceiver , intentFilter);
	        // External-application broadcasts carry no data URI, and an intent filter with a data
	        // scheme does not match intents without data, so these actions get a second filter
	        // without a scheme.
	        IntentFilter externalFilter = new IntentFilter();
	        externalFilter.addAction(Intent.ACTION_EXTERNAL_APPLICATIONS_AVAILABLE);
	        externalFilter.addAction(Intent.ACTION_EXTERNAL_APPLICATIONS_UNAVAILABLE);
	        registerReceiver(packageReceiver, externalFilter);
	        themeManager.addListener(pluginListener);
	        
	
			// Runs last because it styles views that are looked up above.
			this.applyTheme();
        }
    }
    
    @Override
    public void applyTheme()
    {
		// Restyles the store button, its arrow and the title, then redraws the rows so getView
		// applies the current theme to each one.
		super.applyTheme();
    	themeManager.applyThemeToView(Preferences.getCurrentTheme(), "theme_settingbutton_individual", themeSettingButton);
    	styleArrow(themeSettingButton);
    	themeManager.applyThemeToView(Preferences.getCurrentTheme(), "text_setting_button_title", titleText);
        adapter.notifyDataSetChanged();
    }
    
    private void styleArrow(View buttonView)
	{
		// A button without an arrow child gets only the button style.
		ImageView arrow = (ImageView)buttonView.findViewById(R.id.theme_settingbuttonarrow);
        if(arrow != null)
        {
        	themeManager.applyThemeToView(Preferences.getCurrentTheme(), "theme_settingbutton_arrow", arrow);
        }
        
	}
    
    @Override
    public void onResume()
    {
    	// Also clears the notification posted under tag NEWSFEED with id 1 each time the screen
    	// comes to the foreground.
    	super.onResume();
    	((NotificationManager)getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE)).cancel("NEWSFEED",1);
    }
    
    @Override
    public void onPause()
    {
    	super.onPause();
    }
    
    @Override
    public void onStop()
    {
    	super.onStop();
    }

    @Override
    public void onDestroy(){
       super.onDestroy();
       if(receiverRegistered)
       {
	    	themeManager.removeListener(pluginListener);
	       	// unregisterReceiver removes every filter registered for this receiver, so this one
	       	// call undoes both registrations from onCreate.
	       	unregisterReceiver(packageReceiver);
       }       
    }
    
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
    	// In store mode, Back returns to the list when the WebView has no URL or is on the store
    	// home page, and otherwise steps back through WebView history. Any other case falls
    	// through to default handling.
    	if(inWebMode && keyCode == KeyEvent.KEYCODE_BACK)
		{
    		if(storeWebView.getUrl() == null)
    		{
    			mainLayout.setVisibility(View.VISIBLE);
				themeStoreLayout.setVisibility(View.GONE);
				headerView.setText(R.string.Setting_Theme_Setting);
				inWebMode = false;
    			progressBar.setVisibility(View.GONE);
    			return true;
    		}
    		else if(storeWebView.getUrl().equals(storeUrl))
    		{
    			mainLayout.setVisibility(View.VISIBLE);
				themeStoreLayout.setVisibility(View.GONE);
				headerView.setText(R.string.Setting_Theme_Setting);
				inWebMode = false;
    			progressBar.setVisibility(View.GONE);
    			return true;
    		}
    		else if (keyCode == KeyEvent.KEYCODE_BACK && storeWebView.canGoBack())
    		{
        		storeWebView.goBack();
        		return true;
    		}
		}
    	return super.onKeyDown(keyCode, event);
    }
    
    // Installed themes, then downloaded packages, then downloads in progress
    private ArrayList collectThemeKeys()
    {
    	// Row order: installed plugins from listThemePlugins(0), then downloaded packages
    	// (value[0]), then running task names. Both maps are LinkedHashMaps, so the order stays
    	// stable between rebuilds.
    	ArrayList list = themeManager.listThemePlugins(0);
    	LinkedHashMap downloadingPackages = themeManager.getDownloadTasks();
        LinkedHashMap downloadedPackages = themeManager.getDownloadedPackages();
        for(Iterator itr = downloadedPackages.keySet().iterator(); itr.hasNext();)
        {
        	Object key = itr.next();
        	String[] value = (String[])downloadedPackages.get(key);
        	list.add(value[0]);
        }
        
    	for(Iterator itr = downloadingPackages.keySet().iterator(); itr.hasNext();)
    	{
    		Object key = itr.next();
    		ThemePluginManager.DownloadTask value = (ThemePluginManager.DownloadTask)downloadingPackages.get(key);
    		list.add(value.getTaskName());
    	}
    	return list;
    }
    
    public String fetchVersion(String themeId) throws HttpResponseException, IOException 
    {
		List<NameValuePair> postParams = new ArrayList<NameValuePair>();
		// Asks for one theme's version through a single themeIds[] field.
		postParams.add(new BasicNameValuePair("themeIds[]",themeId));
    	
		HttpClient client = new DefaultHttpClient(); 
		HttpPost post = new HttpPost(versionsUrl); 
    	String responseBody;
    	try {
    	post.setEntity(new UrlEncodedFormEntity(postParams));
    	HttpResponse response = client.execute(post);
    	
        ResponseHandler<String> responseHandler = new BasicResponseHandler();
        // BasicResponseHandler throws HttpResponseException for a status of 300 or above and
        // otherwise returns the body as a string.
        responseBody = responseHandler.handleResponse(response);
    	} finally {
    		// Shutting down in finally releases the connection whether or not the request
    		// succeeded; each call uses a new client.
    		client.getConnectionManager().shutdown();
    	}
        
		// The greedy .* means several version elements on one line are matched from the first
		// opening tag to the last closing tag. '.' does not match newlines, so the tags must share
		// a line. "<version>3</version>" yields "3".
		Pattern pattern = Pattern.compile("<version>.*</version>");
		Matcher matcher = pattern.matcher(responseBody);
		if (matcher.find())
		{
			return matcher.group(0).replace("<version>", "").replace("</version>", "");
		}
		return null;
	}
    
    private static String formEncode(Object value)
    {
    	try {
    		// String.valueOf turns null into the text "null", so a missing value is sent as that
    		// word.
    		return URLEncoder.encode(String.valueOf(value), "UTF-8");
    	} catch (UnsupportedEncodingException e) {
    		// UTF-8 is always supported on the Java platform, so this raw fallback only exists to
    		// satisfy the checked exception.
    		return String.valueOf(value);
    	}
    }
    
    public void postDownloadedThemes(int request)
    {
        // The request value is passed through to listThemePlugins; the returned items are keys for
        // getPluginInfo.
        ArrayList installedItems = themeManager.listThemePlugins(request);
        
        String data = "";
		// apiMode comes from configureUrls, which runs before each call to this method in this
		// activity.
		if(apiMode.equals("dev"))
		{
			data +="token="+formEncode(AppGlobals.application.getCurrentAccount().getToken())+"&udid="+formEncode(AppGlobals.encodeId(Integer.toString(AppGlobals.application.getCurrentAccount().getUserId())))+"&";
		}
        for(int i = 0; i < installedItems.size();i++)
        {
        	// Example: installed ids 3 and 5 at versions 1 and 2 add
        	// "downloadedThemeIds[]=3&downloadedThemeVersions[]=1&downloadedThemeIds[]=5&downloadedThemeVersions[]=2&";
        	// the trailing & joins the current field added next.
        	data +="downloadedThemeIds[]="+ formEncode(themeManager.getPluginInfo(((String)installedItems.get(i))).getId())+"&downloadedThemeVersions[]="+formEncode(themeManager.getPluginInfo(((String)installedItems.get(i))).getVersion())+"&";
        }
        data += "current=" + formEncode(themeManager.getPluginInfo(Preferences.getCurrentTheme()).getId()) + "&appVersion=" + formEncode(AppGlobals.getVersionName());
        
        // postUrl loads storeUrl as a POST with this form body; that URL is what onPageFinished
        // and onKeyDown compare against.
        storeWebView.postUrl(storeUrl, EncodingUtils.getBytes(data, "BASE64"));
    }
    
    public void configureUrls(String type)
    {
    	// Debug builds every URL on SERVER_HOST under /styleup/, and other builds use STORE_HOST.
    	// In both, "themestore" selects the public theme URLs with apiMode "theme", and any other
    	// type selects the "my theme" URLs with apiMode "dev".
    	if (getAllaRa().debugEnabled)
		{
    		String locale = AppGlobals.getLocaleCode();
    		if(type.equals("themestore"))
    		{
    			apiMode = "theme";
    			pathType = themeType;
    			storeUrl = "http://"+SERVER_HOST+"/styleup/"+locale+"/themestore/android/";
				// The download and update prefixes carry no locale, so store links match them
				// whatever the language.
				downloadPrefixUrl = "http://"+SERVER_HOST+"/downloadTheme/";
				updatePrefixUrl = "http://"+SERVER_HOST+"/updateTheme/";
				viewUrl = "http://"+SERVER_HOST+"/styleup/"+locale+"/viewtheme/android/";
				downloadUrl = "http://"+SERVER_HOST+"/styleup/"+locale+"/downloadtheme/android/";
				updateUrl = "http://"+SERVER_HOST+"/styleup/"+locale+"/updatetheme/android/";
				versionsUrl = "http://"+SERVER_HOST+"/styleup/"+locale+"/themeversions/";
				iconUrl = "http://"+SERVER_HOST+"/styleup/"+locale+"/themeicon/";
    		}
    		else
    		{
    			apiMode = "dev";
    			pathType = devType;
    			storeUrl = "http://"+SERVER_HOST+"/styleup/"+locale+"/mythemestore/android/";
				downloadPrefixUrl = "http://"+SERVER_HOST+"/downloadMyTheme/";
				updatePrefixUrl = "http://"+SERVER_HOST+"/updateMyTheme/";
				viewUrl = "http://"+SERVER_HOST+"/styleup/"+locale+"/viewmytheme/android/";
				downloadUrl = "http://"+SERVER_HOST+"/styleup/"+locale+"/downloadmytheme/android/";
				updateUrl = "http://"+SERVER_HOST+"/styleup/"+locale+"/updatemytheme/android/";
				versionsUrl = "http://"+SERVER_HOST+"/styleup/"+locale+"/mythemeversions/";
				iconUrl = "http://"+SERVER_HOST+"/styleup/"+locale+"/mythemeicon/";
    		}
		}
		else
		{
			String locale = AppGlobals.getLocaleCode();
    		if(type.equals("themestore"))
    		{
    			apiMode = "theme";
    			pathType = themeType;
    			// Example: locale "en" gives STORE_HOST + "/en/themestore/android/".
    			storeUrl = STORE_HOST+"/"+locale+"/themestore/android/";
				downloadPrefixUrl = STORE_HOST+"/downloadTheme/";
				updatePrefixUrl = STORE_HOST+"/updateTheme/";
				viewUrl = STORE_HOST+"/"+locale+"/viewtheme/android/";
				downloadUrl = STORE_HOST+"/"+locale+"/downloadtheme/android/";
				updateUrl = STORE_HOST+"/"+locale+"/updatetheme/android/";
				versionsUrl = STORE_HOST+"/"+locale+"/themeversions/";
				iconUrl = STORE_HOST+"/"+locale+"/themeicon/";
    		}
    		else
    		{
    			apiMode = "dev";
    			pathType = devType;
    			storeUrl = STORE_HOST+"/"+locale+"/mythemestore/android/";
				downloadPrefixUrl = STORE_HOST+"/downloadMyTheme/";
				updatePrefixUrl = STORE_HOST+"/updateMyTheme/";
				viewUrl = STORE_HOST+"/"+locale+"/viewmytheme/android/";
				downloadUrl = STORE_HOST+"/"+locale+"/downloadmytheme/android/";
				updateUrl = STORE_HOST+"/"+locale+"/updatemytheme/android/";
				versionsUrl = STORE_HOST+"/"+locale+"/mythemeversions/";
				iconUrl = STORE_HOST+"/"+locale+"/mythemeicon/";
    		}
		}
    }
    
    public String resolveRedirect(String link)
    {
    	HttpURLConnection conn;
    	String result = "";
    	try 
    	{
			URL url = new URL(link);
			conn = (HttpURLConnection)url.openConnection();
			// Redirects are not followed, so the Location header of the first response is read;
			// that header is the icon's real address.
			conn.setInstanceFollowRedirects(false);
	        conn.connect();
	        result = conn.getHeaderField("Location");
	        if(conn!=null)
	        {
	            conn.disconnect();
	        }
		}
        catch (MalformedURLException e) 
    	{
			e.printStackTrace();
		} 
    	catch (IOException e) 
    	{
			e.printStackTrace();
		}
		// Returns "" on a malformed URL or I/O error and null when there is no Location header;
		// the caller treats both as no icon.
		return result;
    }
    
    /**
     * Sets the list's height to the total height of its rows, so every row is laid out at once; it
     * is called whenever rows are added or removed.
     */
    public static void fitListHeight(ListView list)
    {
    	BaseAdapter adapter =(BaseAdapter)list.getAdapter();
    	if(adapter == null)
    	{
    		return;
    	}
    	
    	int totalHeight = 0;
    	int lineWidth = list.getWidth();
    	int measuredWidth = View.MeasureSpec.makeMeasureSpec(lineWidth, View.MeasureSpec.AT_MOST);
    	for(int i = 0;i < adapter.getCount();i++)
    	{
    		View listItem = adapter.getView(i, null, list);
    		// A height spec of 0 is UNSPECIFIED mode with size 0, so each row measures at its
    		// natural height within the list's width.
    		listItem.measure(measuredWidth, 0);
    		totalHeight += listItem.getMeasuredHeight();
    	}
    	ViewGroup.LayoutParams par = list.getLayoutParams();
    	int divideHeight = list.getDividerHeight();
    	// Dividers sit only between rows: 3 rows of 60 px with 2 px dividers give 180 + 4 = 184.
    	par.height = totalHeight + divideHeight * (adapter.getCount()-1);
    	list.setLayoutParams(par);
    	list.requestLayout();
    	list.setSelectionAfterHeaderView();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
    	super.onActivityResult(requestCode, resultCode, data);
    }
    
    /**
     * Rows come straight from itemKeys. getItem and getItemId return null and 0, so the listeners
     * work from position and view tag.
     */
    public class PackageListAdapter extends BaseAdapter
    {
    	private Context context;
 
    	public PackageListAdapter(Context context){
    		this.context = context;
    	}

		@Override
		public int getCount() {
			return itemKeys.size();
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			LayoutInflater inflater = LayoutInflater.from(context);
        	// A new view is inflated on every call and convertView is never reused; fitListHeight
        	// passes null anyway.
        	LinearLayout thisLayout = (LinearLayout) inflater.inflate(R.layout.theme_download_item_new, null);
        	// Padding is saved because setBackgroundResource can replace it with the drawable's
        	// own padding.
        	int top = thisLayout.getPaddingTop();
            int right = thisLayout.getPaddingLeft();
            int left = thisLayout.getPaddingRight();
            int bottom = thisLayout.getPaddingBottom();
        	// The background depends on position (single row, top, bottom or middle), so the rows
        	// draw as one rounded group.
        	if(getCount() == 1)
        	{
        		thisLayout.setBackgroundResource(R.drawable.setting_btn_bg_selector_4);
        		themeManager.applyThemeToView(Preferences.getCurrentTheme(), "theme_settingbutton_individual", thisLayout);
        	}
        	else if(position == 0)
         	{
         		thisLayout.setBackgroundResource(R.drawable.setting_btn_bg_selector_1);  
         		themeManager.applyThemeToView(Preferences.getCurrentTheme(), "theme_settingbutton_top", thisLayout);
         	}
         	else if( position == (getCount()-1))
         	{
         		thisLayout.setBackgroundResource(R.drawable.setting_btn_bg_selector_3);  
         		themeManager.applyThemeToView(Preferences.getCurrentTheme(), "theme_settingbutton_bottom", thisLayout);
         	}
         	else
         	{
         		thisLayout.setBackgroundResource(R.drawable.setting_btn_bg_selector_2);  
         		themeManager.applyThemeToView(Preferences.getCurrentTheme(), "theme_settingbutton_middle", thisLayout);
         	}
        	// right holds the left padding and left holds the right padding; passed in this order,
        	// they restore the original padding unchanged.
        	thisLayout.setPadding(right, top, left, bottom);
        	
        	// Downloading row: placeholder icon replaced asynchronously, a Downloading label, and
        	// a 0 to 100 progress bar that onDownloadProgress advances.
        	if(((String)itemKeys.get(position)).startsWith("DownloadingPackage"))
        	{
        		ImageViewRounded packageIcon = (ImageViewRounded) thisLayout.findViewById(R.id.theme_package_icon);
        		packageIcon.setImageResource(R.drawable.default_preview_icon_template);
        		// Both possible prefixes are passed; IconLoadTask picks whichever one the key
        		// contains.
        		new IconLoadTask(position,packageIcon,"DownloadingPackage"+themeType,"DownloadingPackage"+devType).execute();
        		
        		ImageView theme_applying_icon = (ImageView) thisLayout.findViewById(R.id.theme_applying_icon);
        		themeManager.applyThemeToView(Preferences.getCurrentTheme(), "theme_setting_tick_icon_no_selector", theme_applying_icon);
        		theme_applying_icon.setVisibility(View.INVISIBLE);
        		theme_applying_icon.setTag("applyingicon");
        		
        		TextView theme_name = (TextView) thisLayout.findViewById(R.id.theme_name);
        		themeManager.applyThemeToView(Preferences.getCurrentTheme(), "text_setting_button_subtitle", theme_name);
        		theme_name.setText(R.string.Downloading);
        		
        		ProgressBar progress_bar = (ProgressBar) thisLayout.findViewById(R.id.theme_progress_bar);
        		progress_bar.setVisibility(View.VISIBLE);
        		progress_bar.setMax(100);
        		progress_bar.setProgress(0);
        		progress_bar.setIndeterminate(false);
        		
        		// These mask backgrounds replace the ones chosen above, so the padding is restored
        		// a second time.
        		if(position == 0)
             	{
        			thisLayout.setBackgroundResource(R.drawable.bg_round_end1_mask);
             	}
             	else if( position == (getCount()-1))
             	{
             		thisLayout.setBackgroundResource(R.drawable.bg_round_end2_mask); 
             	}
             	else
             	{
             		thisLayout.setBackgroundResource(R.drawable.bg_round_middle_mask);
             	}
            	
            	thisLayout.setPadding(right, top, left, bottom);
            	
            	// The tag is the bare key, which matches neither click prefix, so taps on a
            	// downloading row do nothing.
            	thisLayout.setTag(itemKeys.get(position));
        	}
        	else if(((String)itemKeys.get(position)).startsWith("DownloadedPackage"))
        	{
        		// Downloaded row: shows To Be Installed with an install button, and its tag lets a
        		// tap launch the installer.
        		ImageViewRounded packageIcon = (ImageViewRounded) thisLayout.findViewById(R.id.theme_package_icon);
        		packageIcon.setImageResource(R.drawable.default_preview_icon_template);
        		new IconLoadTask(position,packageIcon,"DownloadedPackage"+themeType,"DownloadedPackage"+devType).execute();
        		
        		ImageView theme_applying_icon = (ImageView) thisLayout.findViewById(R.id.theme_applying_icon);
        		themeManager.applyThemeToView(Preferences.getCurrentTheme(), "theme_setting_tick_icon_no_selector", theme_applying_icon);
        		theme_applying_icon.setVisibility(View.INVISIBLE);
        		theme_applying_icon.setTag("applyingicon");
        		
        		TextView theme_name = (TextView) thisLayout.findViewById(R.id.theme_name);
        		themeManager.applyThemeToView(Preferences.getCurrentTheme(), "text_setting_button_subtitle", theme_name);
        		theme_name.setText(R.string.To_Be_Installed);
        		
        		TextView install_button = (TextView) thisLayout.findViewById(R.id.theme_install_button);
        		themeManager.applyThemeToView(Preferences.getCurrentTheme(), "button_confirm", install_button);
        		install_button.setVisibility(View.VISIBLE);
        		ProgressBar progress_bar = (ProgressBar) thisLayout.findViewById(R.id.theme_progress_bar);
        		progress_bar.setVisibility(View.GONE);
			    thisLayout.setTag(itemKeys.get(position));
        	}
        	else
        	{
        		ImageViewRounded packageIcon = (ImageViewRounded) thisLayout.findViewById(R.id.theme_package_icon);
        		// Installed row: icon and title come from plugin info, and the tick is visible
        		// only for the current theme.
        		PluginInfo pluginInfo = themeManager.getPluginInfo(((String)itemKeys.get(position)));
        		packageIcon.setImageDrawable(pluginInfo.getIcon());
        		
        		ImageView theme_applying_icon = (ImageView) thisLayout.findViewById(R.id.theme_applying_icon);
        		themeManager.applyThemeToView(Preferences.getCurrentTheme(), "theme_setting_tick_icon_no_selector", theme_applying_icon);
        		if(((String)itemKeys.get(position)).equals(Preferences.getCurrentTheme()))
        		{
        			theme_applying_icon.setVisibility(View.VISIBLE);
        		}
        		else
        		{
        			theme_applying_icon.setVisibility(View.INVISIBLE);
        		}
        		theme_applying_icon.setTag("applyingicon");
        		
        		TextView theme_name = (TextView) thisLayout.findViewById(R.id.theme_name);
        		themeManager.applyThemeToView(Preferences.getCurrentTheme(), "text_setting_button_subtitle", theme_name);
        		theme_name.setText(pluginInfo.getTitle());
        		
        		TextView install_button = (TextView) thisLayout.findViewById(R.id.theme_install_button);
        		themeManager.applyThemeToView(Preferences.getCurrentTheme(), "button_confirm", install_button);
        		install_button.setVisibility(View.GONE);
        		ProgressBar progress_bar = (ProgressBar) thisLayout.findViewById(R.id.theme_progress_bar);
        		progress_bar.setVisibility(View.GONE);
			    // The prefix marks the row as installed for both click handlers.
			    thisLayout.setTag("InstalledPackage"+itemKeys.get(position));
        	}
        	
        	return thisLayout;
		}
    	
    }

    /**
     * Task names equal the DownloadingPackage keys in itemKeys, which is how each callback finds
     * its row.
     */
    class PluginDownloadListener implements ThemePluginManager.DownloadListener 
    {   
        @Override
        public void onDownloadStart(String taskName) 
        {
            Toast.makeText(AppGlobals.appContext, getString(R.string.Notification_Download_Started), Toast.LENGTH_SHORT).show();
        }
        
        @Override
        public void onDownloadProgress(String taskName, int status) 
        {
        	// The itemKeys index is used as the child index. getChildAt returns null out of range,
        	// including -1 when the name is absent, and then no bar is updated.
        	View thisView = themeListView.getChildAt(itemKeys
		        .indexOf(taskName));
			if (thisView != null) {
				ProgressBar progress_bar = (ProgressBar) thisView
				.findViewById(R.id.theme_progress_bar);
				progress_bar.setProgress(status);
			}
        }
        
        @Override
        public void onDownloadComplete(String taskName) 
        {
        	// Example: DownloadingPackagetheme42 becomes DownloadedPackagetheme42 in the same row,
        	// which now draws as ready to install.
        	int index = itemKeys.indexOf(taskName);
            String newName = "DownloadedPackage" + taskName.replace("DownloadingPackage", "");
			itemKeys.set(index,newName);
			adapter.notifyDataSetChanged();
        }
        
        @Override
        public void onDownloadFailed(String taskName) 
        {
        	Toast.makeText(AppGlobals.appContext, getString(R.string.Notification_Download_Fail), Toast.LENGTH_SHORT).show();
		    // remove(Object) drops the first matching key, so the row disappears and the list
		    // shrinks.
		    itemKeys.remove(taskName);
		    adapter.notifyDataSetChanged();
		    fitListHeight(themeListView);
        }
        
    }
    
    
    /**
     * Builds the receiver that keeps the list in step with plugin packages being installed,
     * removed or moved to and from external storage.
     */
    private BroadcastReceiver createPackageReceiver()
    {
    	BroadcastReceiver receiver = new BroadcastReceiver() {

    		@Override
    		public void onReceive(Context context, Intent intent) {
    			final String action = intent.getAction();
    			if (Intent.ACTION_PACKAGE_ADDED.equals(action) || Intent.ACTION_PACKAGE_REMOVED.equals(action)) {
    				final Uri data = intent.getData();
    				String ssp = data.getSchemeSpecificPart();
    				// Only packages whose names contain the plugin prefix affect the list.
    				if (ssp.contains("com.torvedor.themeplugin.")) 
    				{
    					if (Intent.ACTION_PACKAGE_ADDED.equals(action)) {
    						// A plugin package named prefix + S maps to the row key
    						// DownloadedPackage + S.
    						String newName = "DownloadedPackage" + ssp.replace("com.torvedor.themeplugin.", "");
    						if (themeManager.getDownloadedPackages().containsKey(newName)) 
    						{
    							String version = ((String[])themeManager.getDownloadedPackages().get(newName))[1];
    							// Same file name the click handler builds. Once the package is
    							// installed, the apk is deleted and its map entry dropped, so the
    							// rebuilt list shows the theme as installed.
    							String fileLocation = "DownloadedPackage"+newName.replace("DownloadedPackage","")+"_"+version+".apk";
    							File downloadFile = AppGlobals.appContext.getFileStreamPath(fileLocation);
    							if (FileUtils.exists(downloadFile)) 
    							{
    								downloadFile.delete();
    							}
    							themeManager.getDownloadedPackages().remove(newName);
    						}
    					}

    					// Reassigns the field that the adapter reads.
    					itemKeys = collectThemeKeys();
    					// Redraws only when the installed part of the keys (total minus
    					// downloading minus downloaded) matches the number of plugin infos.
    					if (itemKeys.size() - themeManager.getDownloadTasks().size() - themeManager
    							.getDownloadedPackages().size()
    							== themeManager.getPluginInfos().size()) 
    					{
    						adapter.notifyDataSetChanged();
    						fitListHeight(themeListView);
    					}   				
    				}
    			} else if (Intent.ACTION_EXTERNAL_APPLICATIONS_AVAILABLE.equals(action)
    					|| Intent.ACTION_EXTERNAL_APPLICATIONS_UNAVAILABLE.equals(action)) {
    				final String[] packages = intent.getStringArrayExtra(Intent.EXTRA_CHANGED_PACKAGE_LIST);
    				// These broadcasts list package names in an extra, which are joined for one
    				// substring check; a missing list becomes "" and matches nothing.
    				String ssp = packages != null ? TextUtils.join(",", packages) : "";
    				if (ssp.contains("com.torvedor.themeplugin.")) 
    				{
    					itemKeys = collectThemeKeys();
    					// Here the redraw needs the total key count to equal the number of plugin
    					// infos.
    					if (itemKeys.size() == themeManager.getPluginInfos().size()) 
    					{
    						adapter.notifyDataSetChanged();
    						fitListHeight(themeListView);
    						ScrollView list = (ScrollView) findViewById(R.id.theme_setting_main_layout);
    						list.scrollTo(0,0);
    					}
    				}
    			}
    		}};
    		return receiver;
    }
    
    /**
     * Resolves a row's icon address off the main thread, then loads the image through the theme
     * cache.
     */
    public class IconLoadTask extends AsyncTask<Void, Void, String>
    {
    	private int itemPosition;
    	private ImageView iconView;
    	private String themePrefix;
    	private String devPrefix;
    	private int packageNumber;
    	private String itemKey;
    	
    	public IconLoadTask(int position, ImageView image,String themePrefix,String devPrefix)
    	{
    		itemPosition = position;
    		// The key is captured now, so later changes to itemKeys do not change which id is
    		// loaded.
    		itemKey = (String)itemKeys.get(position);
    		iconView = image;
    		this.themePrefix = themePrefix;
    		this.devPrefix = devPrefix;
    	}

    	@Override
    	protected void onPreExecute() {
    	}

    	@Override
    	protected String doInBackground(Void... params) {
    		int number = 0;
    		String themePackageNumber = "";
    		// "theme" is checked first. DownloadingPackagetheme42 gives "42" and 42, and
    		// DownloadedPackagedev7 gives "7" and 10007. A remainder that is not a number makes
    		// Integer.valueOf throw NumberFormatException.
    		if(itemKey.contains("theme"))
    		{
    			themePackageNumber = itemKey.replace(themePrefix, "");
    			number = Integer.valueOf(themePackageNumber);
    		}
    		else if(itemKey.contains("dev"))
    		{
    			themePackageNumber = itemKey.replace(devPrefix, "");
    			// dev themes use ids offset by 10000
    			number = Integer.valueOf(themePackageNumber) + 10000;
    		}
    		packageNumber = number;
    		// The icon URL uses the id without the offset; the offset only applies to the cache
    		// key.
    		String redirectUrl = resolveRedirect(iconUrl+themePackageNumber);
    		return redirectUrl;
    	}
    	@Override
    	protected void onPostExecute(String result) {
    		if(!TextUtils.isEmpty(result))
    		{
    			// The cache is keyed by packageNumber, so a theme id and a dev id with the same
    			// digits map to different entries.
    			getAllaRa().getThemeCache().loadImage(String.valueOf(packageNumber), result, this.iconView);
    		}
    	}
	}
}
