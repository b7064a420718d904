/*
 * Finds, caches and applies the app's visual themes. The two built-in themes come from the app's
 * own package; plugin themes are installed packages whose metadata marks them as themes. Each
 * theme's XML resource is parsed into a cached PluginTheme, and its name properties into a
 * PluginInfo. Views are styled from the per-component attribute map that only the built-in
 * "default" theme supplies. Each resource named there is looked up in the chosen theme's package
 * first and in the default package as a fallback. Switching themes runs ApplyThemeTask, which
 * loads the theme off the UI thread, saves the preference and broadcasts ACTION_THEME_UPDATE. As a
 * BroadcastReceiver the manager keeps both caches in step with package and external-storage
 * changes, and it also queues DownloadTask objects that save plugin APKs into private app storage
 * and notify DownloadListeners.
 */
package com.torvedor.talkbox.theme;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.content.res.XmlResourceParser;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import com.torvedor.talkbox.R;
import com.torvedor.talkbox.TalkBoxApplication;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import unnamed.Preferences;
import unnamed.IconMaskCache;
import unnamed.PluginTheme;
import unnamed.PluginInfo;
import unnamed.Logger;
import unnamed.FileUtils;
import unnamed.AppGlobals;

/**
 * One instance serves both as the theme registry and as its own broadcast receiver. The
 * constructor registers it for package and external-storage events, so creating it also subscribes
 * it for the application's lifetime. Its shared state is the two theme caches, which are filled by
 * init/reload/load calls and by onReceive, plus the download queue and flag, which DownloadTask
 * callbacks update on the UI thread.
 */
public class ThemePluginManager extends BroadcastReceiver
{
    /** Indicates all installed theme plugins */
    public static final int TYPE_ALL = 0;
    
    /** Indicates installed theme plugins whose package names contain com.torvedor.themeplugin.theme */
    public static final int TYPE_THEME = 1;
    
    /** Indicates all installed dev version theme plugins */
    public static final int TYPE_DEV = 2;
    
    /** The key for plugin manifest element that identifies the type of the plugin */
    private static final String KEY_PLUGIN_TYPE = "plugin_type";
    
    /** The key for plugin manifest element that identifies the author of the plugin */
    private static final String KEY_AUTHOR_NAME = "author_name";
    
    /** The key for plugin manifest element that identifies the designer of the plugin */
    private static final String KEY_DESIGNER_NAME = "designer_name";
    
    /** The value for {@link #KEY_PLUGIN_TYPE} that identifies the plugin is a theme plugin */
    private static final String VALUE_THEME_TYPE = "theme";
    
    /** The intent action for indicating that a new theme is applied */
    public static final String ACTION_THEME_UPDATE = "com.torvedor.talkbox.broadcast.ACTION_THEME_UPDATE";
    
    /** The intent extra field key for storing new theme */
    public static final String EXTRA_APPLIED_THEME = "EXTRA_APPLIED_THEME";
    
    /** The path that stores the download file */
    protected final String DOWNLOAD_PATH = "/download/";

    protected final int initialMode = Context.MODE_PRIVATE;

    /**
     * The owning application, used for the package manager, private files, string resources, the
     * current activity (for the progress dialog) and the service registry that holds the icon mask
     * cache.
     */
    private TalkBoxApplication app;
    /** The package manager */
    private PackageManager packageManager;
    
    /** The LinkedHashMap that stores currently installed themes; ApplyThemeTask fills it off the UI thread */
    private Map<String, PluginTheme> installedThemes = Collections.synchronizedMap(new LinkedHashMap<String, PluginTheme>());
    
    /** The LinkedHashMap that stores meta info of currently installed themes */
    private LinkedHashMap<String, PluginInfo> pluginInfos = new LinkedHashMap<String, PluginInfo>();
    
    /** Maximum number of themes cached in ThemePluginManager */
    public final int MAX_CACHED_THEMES = 5;
    
    public final int MAX_DOWNLOAD_COUNT = 50;
  
    /** Indicates if currently there're some downloading process running */
    private boolean isDownloading = false;
    
    /** The LinkedHashMap that stores ongoing DownloadTask */
    private LinkedHashMap<String, DownloadTask> downloadTasks = new LinkedHashMap<String, DownloadTask>();
    
    /**
     * Maps a downloaded package stem to a two-element array {stem, version}. Both
     * loadDownloadedPackages and a successful DownloadTask write it. For example,
     * "DownloadedPackageOcean_3.apk" becomes the key "DownloadedPackageOcean" with the value
     * {"DownloadedPackageOcean", "3"}.
     */
    private LinkedHashMap<String, String[]> downloadedPackages = new LinkedHashMap<String, String[]>();
   	/**
   	 * Registered download listeners in the order they were added; addListener keeps out null and
   	 * duplicate entries.
   	 */
   	protected ArrayList<DownloadListener> listeners;
   	
    /**
     * Interface definition for a callback to be invoked on theme download events.
     */
    public interface DownloadListener 
    {
        /**
         * All four callbacks come from DownloadTask's onPreExecute, onProgressUpdate and
         * onPostExecute, so they run on the UI thread. taskName is the key that startDownload
         * stored the task under.
         */
        public void onDownloadStart(String taskName);
        /**
         * progress is a whole percentage computed from bytes read over the response's content
         * length; it is never reported when the server sends no length.
         */
        public void onDownloadProgress(String taskName, int progress);
        public void onDownloadComplete(String taskName);
        public void onDownloadFailed(String taskName);
    }
    
    /**
     * Sets up the package manager, the listener list and two receiver registrations; the manager
     * starts receiving events as soon as it is constructed.
     */
    public ThemePluginManager(TalkBoxApplication app)
    {
        this.app = app;
        
        packageManager = this.app.getPackageManager();
        //Filter for specifically app-related intents (add/remove), used for dynamic theme plugin registration
        listeners = new ArrayList<DownloadListener>();
        IntentFilter filter = new IntentFilter(Intent.ACTION_PACKAGE_ADDED);
        filter.addAction(Intent.ACTION_PACKAGE_REMOVED);
        // Package added/removed broadcasts carry a "package:" data URI, so the filter must declare
        // that scheme or it would match none of them.
        filter.addDataScheme("package");
        app.getApplicationContext().registerReceiver(this, filter);
        
        //register for SDcard ready & unmount receiver to notify theme changes
        IntentFilter sdFilter = new IntentFilter();
        // External-application broadcasts carry no data URI, so they need a separate filter
        // without a data scheme; in the first filter they would never match.
        sdFilter.addAction(Intent.ACTION_EXTERNAL_APPLICATIONS_AVAILABLE);
        sdFilter.addAction(Intent.ACTION_EXTERNAL_APPLICATIONS_UNAVAILABLE);
        app.getApplicationContext().registerReceiver(this, sdFilter);
    }
    
    /**
     * Rebuilds downloadedPackages from the private files directory. It takes each file whose name
     * contains "DownloadedPackage", strips ".apk" and splits the rest on "_". Only names that
     * yield exactly two parts are kept, keyed by the first part. "DownloadedPackageOcean_3.apk"
     * gives {"DownloadedPackageOcean", "3"}, while "DownloadedPackageA_b_3.apk" gives three parts
     * and is skipped.
     */
    public void loadDownloadedPackages()
    {
    	File download = app.getFilesDir();
    	for(File file : download.listFiles())
    	{
    		if(!TextUtils.isEmpty(file.getName()) && file.getName().contains("DownloadedPackage"))
    		{
    			// Removes every ".apk" occurrence, not only the suffix, before splitting; the
    			// second part is the version written by DownloadTask's file-name scheme.
    			String[] motherFarker = file.getName().replace(".apk", "").split("_");
    			if(motherFarker.length == 2)
    				getDownloadedPackages().put(motherFarker[0], motherFarker);
    		}
    	}
    }
    
    /**
     * Returns the live queue map keyed by task name. Its insertion order decides which task
     * startNextDownload runs, and finished tasks remove themselves from it in onPostExecute.
     */
    public LinkedHashMap<String, DownloadTask> getDownloadTasks()
    {
        return downloadTasks;
    }
    
    /**
     * Returns the live map; callers that modify it change what the manager reports.
     */
    public LinkedHashMap<String, String[]> getDownloadedPackages()
    {
    	return downloadedPackages;
    }

    /**
     * Add a listener that is notified of theme download events.
     * 
     * @param listener listener object that will be notified
     */
    public void addListener(DownloadListener listener)
    {
        // contains() uses equals, so adding a listener that is already registered has no effect,
        // and null is ignored.
        if(listener != null && !listeners.contains(listener))
            listeners.add(listener);
    }
    
    public void removeListener(DownloadListener listener)
    {
        listeners.remove(listener);
    }
    
    /**
     * 
     * @param themeName theme name
     */
    public synchronized void notifyDownloadStart(String themeName)
    {
        // Listeners are called one after another in registration order while this manager's
        // monitor is held; an exception from one listener stops the remaining ones from being
        // called.
        for(DownloadListener listener : listeners)
           listener.onDownloadStart(themeName);
    }
    
    /**
     * Forwards a percentage from DownloadTask.onProgressUpdate to every listener, under the same
     * monitor as the other notify methods.
     */
    public synchronized void notifyDownloadProgress(String themeName, int progress)
    {
        for(DownloadListener listener : listeners)
           listener.onDownloadProgress(themeName, progress);
    }
    
    /**
     * 
     * @param themeName theme name
     */
    public synchronized void notifyDownloadComplete(String themeName)
    {
        // Reached only from the success branch of DownloadTask.onPostExecute, after the task has
        // left the queue and before the next one starts.
        for(DownloadListener listener : listeners)
           listener.onDownloadComplete(themeName);
    }
    
    /**
     * Reached from the failure branch of onPostExecute, which also covers cancellation because
     * onCancelled forwards to it.
     */
    public synchronized void notifyDownloadFailed(String themeName)
    {
        for(DownloadListener listener : listeners)
           listener.onDownloadFailed(themeName);
    }
    
    /**
     * When no task is flagged as running, the new task is executed at once and then registered
     * under fileName. Otherwise a toast is shown and the task is only stored, and it waits until a
     * finishing task calls startNextDownload. Putting a task under an existing fileName replaces
     * the stored task, but the entry keeps its original position in the map.
     */
    public void startDownload(String url, String fileName, String version, String versionCode)
    {
        if(isDownloading == false)
        {
            DownloadTask newTask = new DownloadTask(fileName, version, url);
            // execute() runs onPreExecute synchronously on the calling thread, so isDownloading is
            // set and listeners hear onDownloadStart before the task appears in the map.
            newTask.execute(url);
            getDownloadTasks().put(fileName, newTask);
        }
        else
        {
            Toast.makeText(AppGlobals.appContext, app.getString(R.string.Notification_Download_Task_Added_To_Queue), Toast.LENGTH_SHORT).show();
            DownloadTask newTask = new DownloadTask(fileName, version, url);
            getDownloadTasks().put(fileName, newTask);
        }
    }
    
    /**
     * Runs the first task in insertion order. This depends on onPostExecute removing the finished
     * task before it calls this method, so the first entry is the oldest waiting one. Nothing
     * happens when the queue is empty.
     */
    public void startNextDownload()
    {
        if(getDownloadTasks().size() > 0)
        {
            //start following download task from downloadTasks
            Iterator<String> iter = getDownloadTasks().keySet().iterator();
            if (iter.hasNext())
            {
                String key = iter.next();
                DownloadTask theTask = getDownloadTasks().get(key);
                theTask.execute(theTask.getUrl());
            }
        }
    }
    
    /**
     * Returns a list of all theme plugins which package names contain com.torvedor.themeplugin.
     * The listed result is different based on the type indicated by the passed-in parameter type
     * 
     * @param type type of theme plugin list to return, currently supports {@link ThemePluginManager#TYPE_ALL},
     *             {@link ThemePluginManager#TYPE_THEME}, and {@link ThemePluginManager#TYPE_DEV}
     * @return list of theme names, including the built-in default and snow themes
     */
    public ArrayList<String> listThemePlugins(int type)
    {
        // The three branches differ only in the package-name substring they require: the plugin
        // prefix, the prefix plus "theme", or the prefix plus "dev". Each list starts with
        // "default" and "snow", then adds installed apps whose "plugin_type" metadata is exactly
        // "theme", with the prefix removed. A package named prefix + "theme_blue" yields
        // "theme_blue". Any other type value returns an empty list, without the built-ins.
        ArrayList<String> plugins = new ArrayList<String>();

        if(type == TYPE_ALL)
        {
            plugins.add("default");
            plugins.add("snow");
            // GET_META_DATA is needed for metaData to be filled in; without it every package would
            // have null metadata and be skipped.
            List<ApplicationInfo> packages = packageManager.getInstalledApplications(PackageManager.GET_META_DATA);
            for(ApplicationInfo packageInfo : packages)
            {
                String pack = packageInfo.packageName;
                if(packageInfo.metaData != null)
                {
                    String pluginType = packageInfo.metaData.getString(KEY_PLUGIN_TYPE);
                    if(pluginType != null && pluginType.equals(VALUE_THEME_TYPE) && pack.contains("com.torvedor.themeplugin."))
                    {
                        plugins.add(pack.replace("com.torvedor.themeplugin.", ""));
                    }
                }
            }
        }
        else if(type == TYPE_THEME)
        {
            plugins.add("default");
            plugins.add("snow");
            List<ApplicationInfo> packages = packageManager.getInstalledApplications(PackageManager.GET_META_DATA);
            for(ApplicationInfo packageInfo : packages)
            {
                String pack = packageInfo.packageName;
                if(packageInfo.metaData != null)
                {
                    String pluginType = packageInfo.metaData.getString(KEY_PLUGIN_TYPE);
                    if(pluginType != null && pluginType.equals(VALUE_THEME_TYPE) && pack.contains("com.torvedor.themeplugin.theme"))
                    {
                        plugins.add(pack.replace("com.torvedor.themeplugin.", ""));
                    }
                }
            }
        }
        else if(type == TYPE_DEV)
        {
            plugins.add("default");
            plugins.add("snow");
            List<ApplicationInfo> packages = packageManager.getInstalledApplications(PackageManager.GET_META_DATA);
            for(ApplicationInfo packageInfo : packages)
            {
                String pack = packageInfo.packageName;
                if(packageInfo.metaData != null)
                {
                    String pluginType = packageInfo.metaData.getString(KEY_PLUGIN_TYPE);
                    if(pluginType != null && pluginType.equals(VALUE_THEME_TYPE) && pack.contains("com.torvedor.themeplugin.dev"))
                    {
                        plugins.add(pack.replace("com.torvedor.themeplugin.", ""));
                    }
                }
            }
        }
        
        return plugins;
    }
    
    /**
     * Returns the live synchronized cache, keyed by theme name, that loadTheme fills and onReceive
     * and the eviction step shrink.
     */
    public Map<String, PluginTheme> getInstalledThemes()
    {
        return installedThemes;
    }
    
    /**
     * Returns the live metadata cache; unlike installedThemes it is a plain map and has no size
     * limit.
     */
    public LinkedHashMap<String, PluginInfo> getPluginInfos()
    {
        return pluginInfos;
    }
    
    /**
     * reload all installed themes
     */ 
    public void reloadInstalledThemes()
    {
        // The built-in names are dropped because their themes come from the app's own package
        // through initDefaultThemes. Each plugin is loaded by its full package name. loadTheme
        // skips keys that are already cached, and it evicts older non-protected entries once
        // MAX_CACHED_THEMES is reached, so a long plugin list leaves only the most recent few
        // cached.
        List<String> installedThemeFn = listThemePlugins(TYPE_ALL);
        installedThemeFn.remove("default");
        installedThemeFn.remove("snow");

        for(int i = 0; i < installedThemeFn.size(); i++)
        {
            loadTheme("com.torvedor.themeplugin." + installedThemeFn.get(i), null);
        }

        // If the saved theme could not be loaded (uninstalled, or its XML failed to parse), the
        // app falls back to the built-in default without a progress dialog.
        if(installedThemes.get(Preferences.getCurrentTheme()) == null)
        {
            switchTheme("default", false);
        }
    }

    /**
     * reload plugin meta data of installed themes
     */
    public void reloadPluginInfos()
    {
        // Loads only name/version metadata for every plugin. This is cheaper than loadTheme, and
        // ApplyThemeTask later needs it to find a plugin's package name.
        List<String> installedThemeFn = listThemePlugins(TYPE_ALL);
        installedThemeFn.remove("default");
        installedThemeFn.remove("snow");

        for(int i = 0; i < installedThemeFn.size(); i++)
        {
            loadPluginInfo("com.torvedor.themeplugin." + installedThemeFn.get(i), null);
        }
    }

    /**
     * Built-ins must be loaded first: their themes are cached before any plugin, and loadTheme's
     * eviction never removes "default" or "snow". After each theme load, the icon mask cache is
     * invalidated under the same key. A saved plugin theme is then loaded directly by package
     * name, and if it is not cached afterwards the preference is switched back to "default".
     */
    public void initDefaultThemes()
    {
        IconMaskCache iconMaskCache = AppGlobals.application.getServices().getIconMaskCache();

        //Initiate default theme (the built-in default theme for TalkBox)
        loadPluginInfo(app.getPackageName(), "default");
        // The built-ins are loaded from this app's own package under explicit names, which selects
        // their fixed version codes and their own XML resources in loadPluginInfo and loadTheme.
        loadPluginInfo(app.getPackageName(), "snow");
        loadTheme(app.getPackageName(), "default");
        iconMaskCache.invalidate("default");
        loadTheme(app.getPackageName(), "snow");
        iconMaskCache.invalidate("snow");

        String currentTheme = Preferences.getCurrentTheme();
        if(currentTheme.equals("default") || currentTheme.equals("snow"))
        {
            //Already handled with above statements
        }
        else
        {
            loadTheme("com.torvedor.themeplugin." + currentTheme, null);
            iconMaskCache.invalidate(currentTheme);
            
            if(installedThemes.get(currentTheme) == null)
            {
                switchTheme("default", false);
            }
        }
    }
    
    /**
     * Each of these lookups returns null for a key that has not been loaded, or that was removed
     * by eviction or by a package broadcast.
     */
    public PluginInfo getPluginInfo(String key)
    {
        return pluginInfos.get(key);
    }
    
    /**
     * Returns null until initDefaultThemes has run; applyThemeToView then does nothing, and
     * getThemeBitmap and getThemeDrawable dereference the result.
     */
    public PluginTheme getDefaultTheme()
    {
        return installedThemes.get("default");
    }
    
    public PluginTheme getTheme(String key)
    {
        return installedThemes.get(key);
    }
    
    /**
     * Returns true only when a new PluginInfo was stored. It returns false when the key is already
     * present, when themeName is something other than the two built-ins, when the package is
     * unknown, when the XML resource is missing, or when parsing fails.
     */
    public boolean loadPluginInfo(String packageName, String themeName)
    {
        boolean result = false;
        
        try
        {
            Resources pluginThemeRes = packageManager.getResourcesForApplication(packageName);
            // With a themeName, that name is the key; otherwise the plugin prefix is stripped from
            // the package name, so prefix + "theme_blue" maps to "theme_blue". This is the same
            // key that loadTheme and onReceive use.
            String key = themeName != null ? themeName : packageName.replace("com.torvedor.themeplugin.", "");
            if(pluginInfos.get(key) == null)
            {
                PluginInfo pluginInfo = null;
                // getIdentifier returns 0 for a missing resource; with 0 the info is neither
                // parsed nor stored, even though its placeholder names were set.
                int pluginXmlId = 0;
                String category = "";
                String name = "";
                
                if(themeName != null)
                {
                    if(themeName.equals("default"))
                    {
                        pluginInfo = new PluginInfo(packageName, "1", "1.0");
                        pluginXmlId = pluginThemeRes.getIdentifier("theme_default", "xml", packageName);
                    }
                    else if(themeName.equals("snow"))
                    {
                        pluginInfo = new PluginInfo(packageName, "2", "1.0");
                        pluginXmlId = pluginThemeRes.getIdentifier("theme_snow", "xml", packageName);
                    }
                }
                else
                {
                    // A plugin's version comes from its installed PackageInfo. The built-ins use
                    // fixed codes "1" and "2" instead, and "2" is the value that selects "snow_"
                    // resources in the loaders below.
                    pluginInfo = new PluginInfo(packageName, Integer.toString(packageManager.getPackageInfo(packageName, 0).versionCode), packageManager.getPackageInfo(packageName, 0).versionName);
                    pluginXmlId = pluginThemeRes.getIdentifier("themes", "xml", packageName);
                }
                
                if(pluginInfo != null)
                {
                    // Placeholder names in three locales, which any "theme_name..." text in the
                    // XML overwrites.
                    pluginInfo.setProperty("theme_name_en", "Unknown");
                    pluginInfo.setProperty("theme_name_zh", "未知");
                    pluginInfo.setProperty("theme_name_cn", "未知");
                    
                    if(pluginXmlId != 0)
                    {
                        XmlResourceParser xml = pluginThemeRes.getXml(pluginXmlId);
                        try
                        {
                            // The first next() moves the parser off START_DOCUMENT, so the loop
                            // starts at the first real event.
                            xml.next();
                            int eventType = xml.getEventType();
                            while(eventType != XmlPullParser.END_DOCUMENT)
                            {
                                if(eventType == XmlPullParser.START_TAG)
                                {
                                    if(xml.getAttributeCount() > 0)
                                    {
                                        // Only tags typed "color_params" or "package_params"
                                        // update name. The text that follows a "package_params"
                                        // tag whose name starts with "theme_name" becomes the
                                        // property of that name. For example, <theme_name_en
                                        // type="package_params">Ocean</theme_name_en> sets
                                        // theme_name_en to "Ocean".
                                        category = xml.getAttributeValue(null, "type");
                                        if(category.equals("color_params") || category.equals("package_params"))
                                        {
                                            name = xml.getName();
                                        }
                                    }
                                }
                                else if(eventType == XmlPullParser.TEXT)
                                {
                                    if(category != null)
                                    {
                                        if(category.equals("package_params"))
                                        {
                                            if(name.startsWith("theme_name"))
                                                pluginInfo.setProperty(name, xml.getText());
                                        }
                                    }
                                }
                                eventType = xml.next();
                            }
                        }
                        catch(XmlPullParserException e)
                        {
                            e.printStackTrace();
                            return result;
                        }
                        catch(IOException e)
                        {
                            e.printStackTrace();
                            return result;
                        }
                        finally
                        {
                            // Runs on every path, including the early returns from the catch
                            // blocks, so the parser is always released.
                            xml.close();
                        }
                        
                        pluginInfos.put(key, pluginInfo);
                        result = true;
                    }
                }
            }
        }
        catch(PackageManager.NameNotFoundException e)
        {
            e.printStackTrace();
        }

        return result;
    }
    
    /**
     * Parses a theme into a PluginTheme and caches it under the same key rule as loadPluginInfo.
     * It returns false if the key is already cached, the package is unknown, or parsing fails. A
     * missing XML resource still caches a theme that holds only the defaults set below. The caller
     * passes either a plugin package with a null name, or the app package with "default" or
     * "snow".
     */
    public boolean loadTheme(String packageName, String themeName)
    {
        boolean result = false;
        
        try
        {
            Resources pluginThemeRes = packageManager.getResourcesForApplication(packageName);
            String key = themeName != null ? themeName : packageName.replace("com.torvedor.themeplugin.", "");
            if(installedThemes.get(key) == null)
            {
                PluginTheme pluginTheme = new PluginTheme(this, packageName);
                
                int pluginXmlId = 0;
                if(themeName != null)
                {
                    if(themeName.equals("default"))
                    {
                        // Built-ins get fixed version codes. Code "2" (snow) makes loadDrawable,
                        // loadBitmap and loadColor try "snow_"-prefixed resource names, and it
                        // makes applyThemeToView read the snow shadow mapping.
                        pluginTheme.setVersionCode("1");
                        pluginTheme.setVersionName("1.0");
                        pluginTheme.setAuthorName("TalkBox");
                        pluginTheme.setDesignerName("TalkBox");
                        
                        pluginXmlId = pluginThemeRes.getIdentifier("theme_default", "xml", packageName);
                    }
                    else if(themeName.equals("snow"))
                    {
                        pluginTheme.setVersionCode("2");
                        pluginTheme.setVersionName("1.0");
                        pluginTheme.setAuthorName("TalkBox");
                        pluginTheme.setDesignerName("TalkBox");
                        
                        pluginXmlId = pluginThemeRes.getIdentifier("theme_snow", "xml", packageName);
                    }
                }
                else
                {
                    pluginTheme.setVersionCode(Integer.toString(packageManager.getPackageInfo(packageName, 0).versionCode));
                    pluginTheme.setVersionName(packageManager.getPackageInfo(packageName, 0).versionName);
                    
                    // Author and designer come from the plugin's manifest metadata under
                    // KEY_AUTHOR_NAME and KEY_DESIGNER_NAME.
                    ApplicationInfo applyThemeAppInfo = packageManager.getApplicationInfo(packageName, PackageManager.GET_META_DATA);
                    pluginTheme.setAuthorName(applyThemeAppInfo.metaData.getString(KEY_AUTHOR_NAME));
                    pluginTheme.setDesignerName(applyThemeAppInfo.metaData.getString(KEY_DESIGNER_NAME));
                    
                    pluginXmlId = pluginThemeRes.getIdentifier("themes", "xml", packageName);
                }
                
                // Defaults come before parsing, so any value the XML leaves out keeps these
                // settings: placeholder names, the system font, ratio 1.0, no particle effect and
                // default textures.
                pluginTheme.setThemeName("theme_name_en", "Unknown");
                pluginTheme.setThemeName("theme_name_zh", "未知");
                pluginTheme.setThemeName("theme_name_cn", "未知");
                pluginTheme.setDefaultFont("default");
                pluginTheme.setFontRatio("1.0");
                pluginTheme.setParticleEffect("false");
                pluginTheme.setTexture("receiving_texture", "default");
                pluginTheme.setTexture("sending_texture", "default");
                
                String category = "";
                // key1 holds the component currently open (default theme only), and name holds the
                // most recent parameter element, whose text event follows it.
                String key1 = "";
                String name = "";
                if(pluginXmlId != 0)
                {
                    XmlResourceParser xml = pluginThemeRes.getXml(pluginXmlId);
                    try
                    {
                        xml.next();
                        int eventType = xml.getEventType();
                        while(eventType != XmlPullParser.END_DOCUMENT)
                        {
                            if(eventType == XmlPullParser.START_TAG)
                            {
                                if(xml.getAttributeCount() > 0)
                                {
                                    category = xml.getAttributeValue(null, "type");
                                    
                                    // Only the built-in default theme defines components. A tag
                                    // typed "theme" opens a component, and its "theme_Param"
                                    // children become that component's attribute map. Every other
                                    // theme contributes only color and package parameters, which
                                    // is why applyThemeToView always reads component maps from the
                                    // default theme. For example, <button type="theme"><background
                                    // type="theme_Param">btn_bg</background></button> gives
                                    // component "button" the entry background=btn_bg.
                                    if(themeName != null)
                                    {
                                        if(themeName.equals("default"))
                                        {
                                            if(category.equals("theme"))
                                            {
                                                key1 = xml.getName();
                                                pluginTheme.addComponent(key1);
                                            }
                                            else if(category.equals("theme_Param") || category.equals("color_params") || category.equals("package_params"))
                                                name = xml.getName();
                                        }
                                        else
                                        {
                                            if(category.equals("color_params") || category.equals("package_params"))
                                                name = xml.getName();
                                        }
                                    }
                                    else
                                    {
                                        if(category.equals("color_params") || category.equals("package_params"))
                                        {
                                            name = xml.getName();
                                        }
                                    }
                                }
                                else
                                    category = null;
                            }
                            else if(eventType == XmlPullParser.TEXT)
                            {
                                if(category != null)
                                {
                                    if(category.equals("package_params"))
                                    {
                                        // Dispatch uses startsWith, so a name such as
                                        // "font_ratio_large" also sets the font ratio. Texture
                                        // names are stored under the element's own name.
                                        if(name.startsWith("theme_name"))
                                            pluginTheme.setThemeName(name, xml.getText());
                                        else if(name.startsWith("default_font"))
                                            pluginTheme.setDefaultFont(xml.getText());
                                        else if(name.startsWith("font_ratio"))
                                            pluginTheme.setFontRatio(xml.getText());
                                        else if(name.startsWith("particle_effect"))
                                            pluginTheme.setParticleEffect(xml.getText());
                                        else if(name.startsWith("receiving_texture"))
                                            pluginTheme.setTexture(name, xml.getText());
                                        else if(name.startsWith("sending_texture"))
                                            pluginTheme.setTexture(name, xml.getText());
                                        
                                    }
                                    else if(category.equals("color_params"))
                                        pluginTheme.setColorParam(name, xml.getText());
                                    else if(category.equals("theme_Param") && themeName != null && themeName.equals("default"))
                                        pluginTheme.setComponentParam(key1, name, xml.getText());
                                }
                            }
                            eventType = xml.next();
                        }
                    }
                    catch(XmlPullParserException e)
                    {
                        e.printStackTrace();
                        result = false;
                        return false;
                    }
                    catch(IOException e)
                    {
                        e.printStackTrace();
                        result = false;
                        return false;
                    }
                    finally
                    {
                        xml.close();
                    }
                }
                
                // At the limit of MAX_CACHED_THEMES (5), the first entry in insertion order that
                // is not "default", "snow" or the saved current theme is removed before the new
                // one is added. For example, if the cache holds default, snow, A, B and current C,
                // loading D removes A and the size stays 5.
                if(installedThemes.size() >= MAX_CACHED_THEMES)
                {
                    // evict the first cached theme that is neither built-in nor currently applied
                    Set<Map.Entry<String, PluginTheme>> set = installedThemes.entrySet();
                    // toArray on the synchronized entry set runs under the map's lock, so the loop
                    // below walks a snapshot rather than iterating the live view without
                    // synchronization.
                    Map.Entry<String, PluginTheme>[] entries = new Map.Entry[set.size()];
                    set.toArray(entries);
                    String keyToRemove = "";
                    for(int i = 0; i < entries.length; i++)
                    {
                        if(!entries[i].getKey().equals("default") && !entries[i].getKey().equals("snow") && !entries[i].getKey().equals(Preferences.getCurrentTheme()))
                        {
                            keyToRemove = entries[i].getKey();
                            break;
                        }
                    }
                    installedThemes.remove(keyToRemove);
                    installedThemes.put(key, pluginTheme);
                }
                else
                    installedThemes.put(key, pluginTheme);
                    
                result = true;
            }
        }
        catch(PackageManager.NameNotFoundException e)
        {
            e.printStackTrace();
            result = false;
        }
        
        return result;
    }

    /**
     * Created and executed on the UI thread. It makes the named theme available in doInBackground
     * and then commits it in onPostExecute. If loading fails, the preference and the broadcast are
     * both skipped, so the previous theme stays applied.
     */
    public class ApplyThemeTask extends AsyncTask<Void, Void, Boolean>
    {
        private String themeName;

        private ProgressDialog progressDialog;

        private boolean showProgress;

        public ApplyThemeTask(String themeName, boolean showProgress)
        {
            this.themeName = themeName;
            this.showProgress = showProgress;

            // The dialog belongs to the activity that is current at construction time. It cannot
            // be cancelled, so the user waits for the load to finish.
            if(showProgress)
            {
                progressDialog = new ProgressDialog(app.getCurrentActivity());
                progressDialog.setIndeterminate(true);
                progressDialog.setCancelable(false);
            }
        }

        @Override
        protected void onPreExecute()
        {
            if(showProgress)
            {
                progressDialog.show();
            }
        }

        // automatically done on worker thread (separate from UI thread)
        @Override
        protected Boolean doInBackground(Void... params)
        {
            boolean result = false;

            PluginTheme pluginTheme = getTheme(themeName);
            // An already cached theme (the built-ins are always cached after initDefaultThemes)
            // succeeds without any work.
            if(pluginTheme != null)
            {
                result = true;
            }
            else
            {
                // The package name comes from the metadata cache, so loadPluginInfo or
                // reloadPluginInfos must have run for this theme name before it is applied.
                PluginInfo pluginInfo = pluginInfos.get(themeName);

                result = loadTheme(pluginInfo.getPackageName(), null);

                app.getServices().getIconMaskCache().invalidate(themeName);
            }

            return result;
        }

        @Override
        protected void onPostExecute(Boolean result)
        {
            if(showProgress)
            {
                progressDialog.dismiss();
            }

            // The preference is written before the broadcast, so receivers that read
            // Preferences.getCurrentTheme see the new theme; the name is also passed in
            // EXTRA_APPLIED_THEME.
            if(result)
            {
                Preferences.setCurrentTheme(themeName);
                final Intent intent = new Intent(ACTION_THEME_UPDATE);
                intent.putExtra(EXTRA_APPLIED_THEME, themeName);
                AppGlobals.appContext.sendBroadcast(intent);
            }
        }
    }

    /**
     * Does nothing when themeName already equals the saved theme; otherwise starts an
     * ApplyThemeTask, which changes the preference only after the load succeeds.
     */
    public void switchTheme(String themeName, boolean showProgress)
    {
        String currentTheme = Preferences.getCurrentTheme();
        if(!currentTheme.equals(themeName))
        {
            new ApplyThemeTask(themeName, showProgress).execute();
        }
    }
   
    /**
     * Compares this app's signing certificates with those of pkgName through
     * PackageManager.checkSignatures. Only SIGNATURE_MATCH returns true; a mismatch, an unsigned
     * package or an unknown package all return false, and each outcome is logged.
     */
    public boolean checkSignatureMatch(String pkgName) 
    {
        boolean result = false;
        
        if (packageManager.checkSignatures(app.getPackageName(), pkgName) == 
                PackageManager.SIGNATURE_MATCH) 
        {
            Log.d("ALLOWED?", "signatures match");
            result = true;
        } 
        else 
        {
            Log.d("ALLOWED?", "signatures don't match");
            result = false;
        }
        
        return result;
    }

    /**
     * Apply theme to the designated view component.
     * 
     * @param themeName
     *            theme name that defined as theme plugin
     * @param componentName
     *            the universal name of the component the theme is applied to
     * @param targetView
     *            the target view component
     */
    public void applyThemeToView(String themeName, String componentName, View targetView)
    {
        // Default theme
        PluginTheme defaultTheme = getDefaultTheme();

        // Nothing is applied until the default theme is cached. The attribute map for
        // componentName comes from the default theme; each key is a kind of view property and each
        // value is a resource name or setting. Resources are then taken from themeName's package,
        // or from the default package when that theme is not cached.
        if(defaultTheme != null)
        {
            // Id -> Attr Map
            LinkedHashMap<String, String> idAttrMap = defaultTheme.getComponentParams(componentName);
            // Default theme package
            String defThemePackage = defaultTheme.getPackageName();
            // Resources for default theme
            Resources defThemeRes = defaultTheme.getResources();
            // Theme LinkedHashMap
            Map<String, PluginTheme> themeLinkedHashMap = installedThemes;
            // current theme package name
            String currentPackage = defThemePackage;
            // current resources
            Resources currentRes = defThemeRes;

            PluginTheme theme = themeLinkedHashMap.get(themeName);
            // get current applied theme, might be default theme depends on the settings
            if(theme != null)
            {
                currentRes = theme.getResources();
                currentPackage = theme.getPackageName();
            }
            else
            {
                currentPackage = defThemePackage;
                currentRes = defThemeRes;
                // Falling back to the default theme object also means its version code, font and
                // font ratio drive the lookups below.
                theme = defaultTheme;
            }

            // iterate all id -> attr pairs
            for(String key : idAttrMap.keySet())
            {
                // Keys are handled in the map's iteration order; several keys can touch the same
                // property, and the later one wins.
                String attr = idAttrMap.get(key);
                // Attributes that needs to be modified
                if(key.equals("background"))
                {
                    // get the background drawable
                    Drawable drawable = resolveDrawable(themeName, componentName, theme.getVersionCode(), currentRes,
                            currentPackage, defThemeRes, defThemePackage, attr);

                    // get current padding
                    int paddingBottom = targetView.getPaddingBottom();
                    // setBackgroundDrawable replaces the view's padding with the drawable's own
                    // padding. The original values are saved first and restored afterwards, so a
                    // "background" key changes only the look. "background_no_padding" lets the
                    // drawable's padding apply.
                    int paddingTop = targetView.getPaddingTop();
                    int paddingRight = targetView.getPaddingRight();
                    int paddingLeft = targetView.getPaddingLeft();

                    // set background drawable
                    targetView.setBackgroundDrawable(drawable);

                    // if drawable is set successfully, restore the padding
                    if(drawable != null)
                    {
                        targetView.setPadding(paddingLeft, paddingTop, paddingRight, paddingBottom);
                    }
                }
                else if(key.equals("background_no_padding"))
                {
                    // get the background drawable
                    Drawable drawable = resolveDrawable(themeName, componentName, theme.getVersionCode(), currentRes,
                            currentPackage, defThemeRes, defThemePackage, attr);

                    // set background drawable
                    targetView.setBackgroundDrawable(drawable);
                }
                else if(key.equals("backgroundsource"))
                {
                    Drawable drawable = resolveDrawable(themeName, componentName, theme.getVersionCode(), currentRes,
                            currentPackage, defThemeRes, defThemePackage, attr);

                    // Sets the foreground image of image views and the check mark of radio buttons
                    // and check boxes; other view types ignore this key.
                    if(targetView instanceof ImageView)
                    {
                        ((ImageView)targetView).setImageDrawable(drawable);
                    }
                    else if(targetView instanceof RadioButton)
                    {
                        ((RadioButton)targetView).setButtonDrawable(drawable);
                    }
                    else if(targetView instanceof CheckBox)
                    {
                        ((CheckBox)targetView).setButtonDrawable(drawable);
                    }
                    else if(targetView instanceof ImageButton)
                    {
                        ((ImageButton)targetView).setImageDrawable(drawable);
                    }
                }
                else if(key.equals("drawableleft") || key.equals("drawabletop") || key.equals("drawableright")
                        || key.equals("drawablebottom"))
                {
                    Drawable drawable = resolveDrawable(themeName, componentName, theme.getVersionCode(), currentRes,
                            currentPackage, defThemeRes, defThemePackage, attr);
                    // Each key sets one side of a Button and clears the other three sides, so when
                    // a component lists several of these keys, only the last one remains visible.
                    // Non-Button views ignore these keys.
                    if(targetView instanceof Button)
                    {
                        Button button = (Button)targetView;
                        if(key.equals("drawableleft"))
                        {
                            button.setCompoundDrawablesWithIntrinsicBounds(drawable, null, null, null);
                        }
                        else if(key.equals("drawabletop"))
                        {
                            button.setCompoundDrawablesWithIntrinsicBounds(null, drawable, null, null);
                        }
                        else if(key.equals("drawableright"))
                        {
                            button.setCompoundDrawablesWithIntrinsicBounds(null, null, drawable, null);
                        }
                        else if(key.equals("drawablebottom"))
                        {
                            button.setCompoundDrawablesWithIntrinsicBounds(null, null, null, drawable);
                        }
                    }
                }
                else if(key.equals("backgroundcolor"))
                {
                    // load color
                    int backgroundColor = loadColor(theme.getVersionCode(), currentRes, currentPackage, defThemeRes,
                            defThemePackage, attr);

                    // set background drawable
                    targetView.setBackgroundColor(backgroundColor);
                }
                else if(key.equals("padding"))
                {
                    // Expects "left,top,right,bottom" as pixel integers; for example, "4,8,4,8"
                    // pads 4 px at the sides and 8 px at the top and bottom. Any other count of
                    // parts resets the padding to 0, and a part that does not parse becomes 0, so
                    // "4, 8,4,8" gives a top padding of 0 because of the space.
                    String[] padding = attr.split(",");
                    if(padding.length != 4)
                    {
                        // set padding
                        targetView.setPadding(0, 0, 0, 0);
                    }
                    else
                    {
                        // set padding
                        targetView.setPadding(parseIntOrZero(padding[0]), parseIntOrZero(padding[1]),
                                parseIntOrZero(padding[2]), parseIntOrZero(padding[3]));
                    }
                }
                else if(key.equals("textcolor"))
                {
                    // default text shadow setting
                    String map = "shadow_1";
                    // shadow radius
                    float shadowRadius = 0;
                    // shadow x
                    float shadawX = 0;
                    // shadow y
                    float shadowY = 0;
                    // shadow color
                    int shadowColor = 0;

                    XmlResourceParser xml = null;

                    try
                    {
                        // Version "2" themes use their own snow mapping file. A missing resource
                        // id is 0, getXml(0) throws NotFoundException, and the catch then reads
                        // the app's own mapping instead.
                        if(theme.getVersionCode().equals("2"))
                        {
                            xml = currentRes.getXml(currentRes.getIdentifier("snow_color_shadow_mapping", "xml", theme.getPackageName()));
                        }
                        else
                        {
                            xml = currentRes.getXml(currentRes.getIdentifier("color_shadow_mapping", "xml", theme.getPackageName()));
                        }
                    }
                    catch(Resources.NotFoundException e)
                    {
                        xml = defThemeRes.getXml(defThemeRes.getIdentifier("color_shadow_mapping", "xml", app.getPackageName()));
                    }

                    try
                    {
                        xml.next();
                        int eventType = xml.getEventType();
                        while(eventType != XmlPullParser.END_DOCUMENT)
                        {
                            if(eventType == XmlPullParser.START_TAG)
                            {
                                // Only the first element whose name matches is used, and the break
                                // stops the scan. If no element matches, or the match has no
                                // attributes, the style stays "shadow_1".
                                if(xml.getName().equals(attr))
                                {
                                    if(xml.getAttributeCount() > 0)
                                    {
                                        if(xml.getAttributeValue(null, "map") != null)
                                        {
                                            map = xml.getAttributeValue(null, "map").toString();
                                        }
                                        else
                                        {
                                            map = "shadow_1";
                                        }
                                    }
                                    break;
                                }
                            }
                            eventType = xml.next();
                        }
                    }
                    catch(XmlPullParserException e)
                    {
                        e.printStackTrace();
                    }
                    catch(IOException e)
                    {
                        e.printStackTrace();
                    }

                    // The first parser is closed before the variable is reused for the shadow XML.
                    xml.close();

                    try
                    {
                        xml = currentRes.getXml(currentRes.getIdentifier("shadow", "xml", theme.getPackageName()));
                    }
                    catch(Resources.NotFoundException e)
                    {
                        xml = defThemeRes.getXml(defThemeRes.getIdentifier("shadow", "xml", app.getPackageName()));
                    }

                    try
                    {
                        xml.next();
                        int eventType = xml.getEventType();
                        while(eventType != XmlPullParser.END_DOCUMENT)
                        {
                            if(eventType == XmlPullParser.START_TAG)
                            {
                                if(xml.getName().equals(map))
                                {
                                    if(xml.getAttributeCount() > 0)
                                    {
                                        if(xml.getAttributeValue(null, "r") != null)
                                        {
                                            shadowRadius = parseFloatOrZero(xml.getAttributeValue(null, "r"));
                                        }
                                        
                                        if(xml.getAttributeValue(null, "x") != null)
                                        {
                                            shadawX = parseFloatOrZero(xml.getAttributeValue(null, "x"));
                                        }
                                        
                                        if(xml.getAttributeValue(null, "y") != null)
                                        {
                                            shadowY = parseFloatOrZero(xml.getAttributeValue(null, "y"));
                                        }
                                        
                                        if(xml.getAttributeValue(null, "color") != null)
                                        {
                                            // The color is "alpha,red,green,blue" in that order
                                            // for Color.argb; for example, "128,0,0,0" gives
                                            // half-transparent black. Any other count of parts
                                            // gives fully transparent, and so does a missing
                                            // attribute.
                                            String[] rgba = xml.getAttributeValue(null, "color").split(",");
                                            if(rgba.length == 4)
                                                shadowColor = Color.argb(parseIntOrZero(rgba[0]), parseIntOrZero(rgba[1]), parseIntOrZero(rgba[2]), parseIntOrZero(rgba[3]));
                                            else
                                                shadowColor = Color.argb(0, 0, 0, 0);
                                        }
                                    }
                                    break;
                                }
                            }
                            eventType = xml.next();
                        }
                    }
                    catch(XmlPullParserException e)
                    {
                        e.printStackTrace();
                    }
                    catch(IOException e)
                    {
                        e.printStackTrace();
                    }

                    xml.close();

                    // check if the target is a text view
                    if(targetView instanceof TextView)
                    {
                        TextView textView = (TextView)targetView;
                        textView.setTextColor(loadColor(theme.getVersionCode(), currentRes, currentPackage, defThemeRes,
                                defThemePackage, attr));
                        textView.setShadowLayer(shadowRadius, shadawX, shadowY, shadowColor);
                    }
                    else if(targetView instanceof EditText)
                    {
                        EditText editText = (EditText)targetView;
                        editText.setTextColor(loadColor(theme.getVersionCode(), currentRes, currentPackage, defThemeRes,
                                defThemePackage, attr));
                        editText.setShadowLayer(shadowRadius, shadawX, shadowY, shadowColor);
                    }
                    else if(targetView instanceof Button)
                    {
                        Button button = (Button)targetView;
                        button.setTextColor(loadColor(theme.getVersionCode(), currentRes, currentPackage, defThemeRes,
                                defThemePackage, attr));
                    	button.setShadowLayer(shadowRadius, shadawX, shadowY, shadowColor);
                    }

                }
                else if(key.equals("hintcolor"))
                {
                    // check if the target is a text view
                    if(targetView instanceof EditText)
                    {
                        // Only EditText views take a hint color; other views ignore the
                        // "hintcolor" key.
                        EditText editText = (EditText)targetView;

                        // load hint color
                        int hintColor = loadColor(theme.getVersionCode(), currentRes, currentPackage, defThemeRes,
                                defThemePackage, attr);

                        editText.setHintTextColor(hintColor);
                    }
                    
                }
                else if(key.equals("font"))
                {
                    XmlResourceParser xml = null;
                    String pack = app.getPackageName();
                    // Font sizes always come from the app's own "font" XML, not from the theme.
                    // The theme supplies only the typeface and the size ratio.
                    xml = app.getResources().getXml(app.getResources().getIdentifier("font", "xml", pack));
                    float fontSize = 10;
                    String isBold = "";

                    try
                    {
                        xml.next();
                        int eventType = xml.getEventType();
                        while(eventType != XmlPullParser.END_DOCUMENT)
                        {
                            if(eventType == XmlPullParser.START_TAG)
                            {
                                // The element named attr provides "size" and "isBold". Without a
                                // match the defaults stay: size 10, and isBold empty, which means
                                // not bold.
                                if(xml.getName().equals(attr))
                                {
                                    if(xml.getAttributeCount() > 0)
                                    {
                                        fontSize = parseFloatOrZero(xml.getAttributeValue(null, "size"));
                                        isBold = xml.getAttributeValue(null, "isBold");
                                    }
                                    break;
                                }
                            }
                            eventType = xml.next();
                        }
                    }
                    catch(XmlPullParserException e)
                    {
                        e.printStackTrace();
                    }
                    catch(IOException e)
                    {
                        e.printStackTrace();
                    }

                    xml.close();
                    Typeface tf = Typeface.DEFAULT;
                    String theStyle = theme.getDefaultFont();
                    // A default font containing ".ttf" is loaded from the theme package's assets
                    // under "fonts/"; if that fails, Typeface.DEFAULT is kept. Known system names
                    // map to built-in typefaces, and any other value also falls back to DEFAULT.
                    if(theStyle.contains(".ttf"))
                    {
                        try
                        {
                            tf = Typeface.createFromAsset(currentRes.getAssets(), "fonts/" + theStyle);
                        }
                        catch(Exception e)
                        {
                        }
                    }
                    else if(theStyle.equals("default"))
                    {
                        tf = Typeface.DEFAULT;
                    }
                    else if(theStyle.equals("default_bold"))
                    {
                        tf = Typeface.DEFAULT_BOLD;
                    }
                    else if(theStyle.equals("monospace"))
                    {
                        tf = Typeface.MONOSPACE;
                    }
                    else if(theStyle.equals("sans_serif"))
                    {
                        tf = Typeface.SANS_SERIF;
                    }
                    else if(theStyle.equals("serif"))
                    {
                        tf = Typeface.SERIF;
                    }

                    // check if the target is a text view
                    if(targetView instanceof TextView)
                    {
                        TextView textView = (TextView)targetView;

                        // setTextSize(float) takes scaled pixels, so for example size 14 with a
                        // theme ratio of 1.2 yields 16.8 sp.
                        textView.setTextSize(fontSize * theme.getFontRatio());
                        // Bold is applied only for the exact string "YES"; any other value gives
                        // normal weight.
                        if(isBold.equals("YES"))
                        {
                            textView.setTypeface(tf, Typeface.BOLD);
                        }
                        else
                        {
                            textView.setTypeface(tf, Typeface.NORMAL);
                        }
                    }
                    else if(targetView instanceof EditText)
                    {
                        EditText editText = (EditText)targetView;
                        
                        editText.setTextSize(fontSize * theme.getFontRatio());
                        if(isBold.equals("YES"))
                        {
                            editText.setTypeface(tf, Typeface.BOLD);
                        }
                        else
                        {
                            editText.setTypeface(tf, Typeface.NORMAL);
                        }
                    }
                }
            }
        }
    }
    
    /**
     * StateListDrawable picks the first state set that matches the view's current state, so the
     * order here decides the result. For enabled views, pressed comes first, then focused, then
     * selected, and otherwise the default. The later, looser entries serve disabled views:
     * selected, focused, then the inactive drawable while the window has focus, and otherwise the
     * default. For example, an enabled view that is both pressed and focused shows
     * pressedDrawable.
     */
    public static StateListDrawable createStateListDrawable(Context context,
            Drawable defaultDrawable,
            Drawable selectedDrawable,
            Drawable pressedDrawable,
            Drawable focusDrawable,
            Drawable inactiveDrawable)
    {
        StateListDrawable drawable = new StateListDrawable();
        drawable.addState(new int[] {android.R.attr.state_enabled, android.R.attr.state_pressed
        }, pressedDrawable);
        drawable.addState(new int[] {android.R.attr.state_enabled, android.R.attr.state_focused
        }, focusDrawable);
        drawable.addState(new int[] {
            android.R.attr.state_enabled, android.R.attr.state_selected
        }, selectedDrawable);
        drawable.addState(new int[] {android.R.attr.state_enabled
        }, defaultDrawable);
        drawable.addState(new int[] {android.R.attr.state_selected
        }, selectedDrawable);
        drawable.addState(new int[] {android.R.attr.state_focused
        }, focusDrawable);
        drawable.addState(new int[] {android.R.attr.state_window_focused
        }, inactiveDrawable);
        drawable.addState(new int[] {}, defaultDrawable);

        return drawable;
    }

    /**
     * Reads the component's "get_bitmap" attribute from the default theme. A missing or empty
     * value and "null" both return null; "mask_icon" takes the mask bitmap for this theme and
     * component from the icon mask cache; any other value is a resource name loaded through
     * loadBitmap with the usual fallback.
     */
    public Bitmap getThemeBitmap(String themeName, String componentName)
    {
        // Default theme
        PluginTheme defaultTheme = getDefaultTheme();

        // id -> attr map of default theme
        LinkedHashMap<String, String> idAttrMap = defaultTheme.getComponentParams(componentName);
        // default theme package
        String defThemePackage = defaultTheme.getPackageName();
        // resource for default theme
        Resources defThemeRes = defaultTheme.getResources();
        // theme LinkedHashMap that stores all installed themes
        Map<String, PluginTheme> themeLinkedHashMap = installedThemes;
        // the theme package name of the currently applied theme
        String currentPackage = defThemePackage;
        // the resource for currently applied theme
        Resources currentRes = defThemeRes;

        // A theme that is not cached is replaced by the default theme, including its version code,
        // which decides whether "snow_" names are tried.
        PluginTheme theme = themeLinkedHashMap.get(themeName);
        // the currently applied theme. If the themeName doesn't correspond
        // with any of the installed theme, we use the default theme
        if(theme != null)
        {
            currentRes = theme.getResources();
            currentPackage = theme.getPackageName();
        }
        else
        {
            currentPackage = defThemePackage;
            currentRes = defThemeRes;
            theme = defaultTheme;
        }

        // retrieve the bitmap resource name
        String attr = idAttrMap.get("get_bitmap");

        Bitmap bitmap = null;
        if(!TextUtils.isEmpty(attr))
        {
            if(attr.equals("null"))
            {
                bitmap = null;
            }
            else if(attr.equals("mask_icon"))
            {
                // mask icons are provided by the icon mask cache
                IconMaskCache iconMaskCache = app.getServices().getIconMaskCache();
                bitmap = iconMaskCache.getMaskBitmap(themeName, componentName);
            }
            else
            {
                // load bitmap
                bitmap = loadBitmap(theme.getVersionCode(), currentRes, currentPackage, defThemeRes, defThemePackage, attr);
            }
        }

        return bitmap;
    }
    
    /**
     * Same theme selection as getThemeBitmap, but reads the "get_drawable" attribute and passes it
     * to resolveDrawable, so the component's map needs that entry.
     */
    public Drawable getThemeDrawable(String themeName, String componentName)
    {
        // Default theme
        PluginTheme defaultTheme = getDefaultTheme();
        // id -> attr map of default theme
        LinkedHashMap<String, String> idAttrMap = defaultTheme.getComponentParams(componentName);
        // default theme package
        String defThemePackage = defaultTheme.getPackageName();
        // resource for default theme
        Resources defThemeRes = defaultTheme.getResources();
        // theme LinkedHashMap that stores all installed themes
        Map<String, PluginTheme> themeLinkedHashMap = installedThemes;
        // the theme package name of the currently applied theme
        String currentPackage = defThemePackage;
        // the resource for currently applied theme
        Resources currentRes = defThemeRes;

        PluginTheme theme = themeLinkedHashMap.get(themeName);
        // the currently applied theme. If the themeName doesn't correspond
        // with any of the installed theme, we use the default theme
        if(theme != null)
        {
            currentRes = theme.getResources();
            currentPackage = theme.getPackageName();
        }
        else
        {
            currentPackage = defThemePackage;
            currentRes = defThemeRes;
            theme = defaultTheme;
        }
        
        // retrieve the drawable resource name
        String attr = idAttrMap.get("get_drawable");

        // get the drawable resource
        Drawable drawable = resolveDrawable(themeName, componentName, theme.getVersionCode(), currentRes, currentPackage, defThemeRes,
                defThemePackage, attr);

        return drawable;
    }
            
    /**
     * Resolve a drawable attribute, which is either a StateListDrawable definition of five
     * comma-separated drawable names, a mask icon, "null" or a drawable resource name.
     */
    public Drawable resolveDrawable(String themeName, String componentName, String themeVersion, Resources currentRes, String currentPackage, Resources defThemeRes,
            String defThemePackage, String attribute)
    {
        Drawable drawable = null;
        // The state-list form is "StateListDrawable,default,selected,pressed,focus,inactive",
        // which must be exactly six comma-separated parts; any other count returns null. Each part
        // is "null" for no drawable, a name starting with "mask_icon", or a drawable resource
        // name.
        if(attribute.startsWith("StateListDrawable"))
        {
            String[] drawableNames = attribute.split(",");
            if(drawableNames.length == 6)
            {
                Drawable drawable1 = null;
                if(!drawableNames[1].equals("null"))
                {
                    // The mask key is the component name followed by whatever remains after
                    // "mask_icon" is removed; for example, "mask_icon_pressed" on component "btn"
                    // looks up "btn_pressed" in the icon mask cache.
                    if(drawableNames[1].startsWith("mask_icon"))
                    {
                        IconMaskCache iconMaskCache = app.getServices().getIconMaskCache();
                        Bitmap bitmap = iconMaskCache.getMaskBitmap(themeName, componentName + 
                                drawableNames[1].replace("mask_icon", ""));
                        
                        drawable1 = new BitmapDrawable(currentRes, bitmap);
                    }
                    else
                    {
                        drawable1 = loadDrawable(themeVersion, currentRes, currentPackage, defThemeRes, defThemePackage, drawableNames[1]);
                    }
                }
                
                Drawable drawable2 = null;
                if(!drawableNames[2].equals("null"))
                {
                    if(drawableNames[2].startsWith("mask_icon"))
                    {
                        IconMaskCache iconMaskCache = app.getServices().getIconMaskCache();
                        Bitmap bitmap = iconMaskCache.getMaskBitmap(themeName, componentName + 
                                drawableNames[2].replace("mask_icon", ""));
                        
                        drawable2 = new BitmapDrawable(currentRes, bitmap);
                    }
                    else
                    {
                        drawable2 = loadDrawable(themeVersion, currentRes, currentPackage, defThemeRes, defThemePackage, drawableNames[2]);
                    }
                }
                
                Drawable drawable3 = null;
                if(!drawableNames[3].equals("null"))
                {
                    if(drawableNames[3].startsWith("mask_icon"))
                    {
                        IconMaskCache iconMaskCache = app.getServices().getIconMaskCache();
                        Bitmap bitmap = iconMaskCache.getMaskBitmap(themeName, componentName + 
                                drawableNames[3].replace("mask_icon", ""));
                        
                        drawable3 = new BitmapDrawable(currentRes, bitmap);
                    }
                    else
                    {
                        drawable3 = loadDrawable(themeVersion, currentRes, currentPackage, defThemeRes, defThemePackage, drawableNames[3]);
                    }
                }
                
                Drawable drawable4 = null;
                if(!drawableNames[4].equals("null"))
                {
                    if(drawableNames[4].startsWith("mask_icon"))
                    {
                        IconMaskCache iconMaskCache = app.getServices().getIconMaskCache();
                        Bitmap bitmap = iconMaskCache.getMaskBitmap(themeName, componentName + 
                                drawableNames[4].replace("mask_icon", ""));
                        
                        drawable4 = new BitmapDrawable(currentRes, bitmap);
                    }
                    else
                    {
                        drawable4 = loadDrawable(themeVersion, currentRes, currentPackage, defThemeRes, defThemePackage, drawableNames[4]);
                    }
                }
                
                Drawable drawable5 = null;
                if(!drawableNames[5].equals("null"))
                {
                    if(drawableNames[5].startsWith("mask_icon"))
                    {
                        IconMaskCache iconMaskCache = app.getServices().getIconMaskCache();
                        Bitmap bitmap = iconMaskCache.getMaskBitmap(themeName, componentName + 
                                drawableNames[5].replace("mask_icon", ""));
                        
                        drawable5 = new BitmapDrawable(currentRes, bitmap);
                    }
                    else
                    {
                        drawable5 = loadDrawable(themeVersion, currentRes, currentPackage, defThemeRes, defThemePackage, drawableNames[5]);
                    }
                }
                
                // Parts 1 to 5 go to createStateListDrawable in its parameter order: default,
                // selected, pressed, focus, inactive.
                drawable = createStateListDrawable(app, drawable1, drawable2, drawable3, drawable4, drawable5);
            }
        }
        else
        {
                // Outside the state-list form, "null" clears the drawable, a bare "mask_icon" uses
                // the component's own mask bitmap, and anything else is a single resource name.
                if(attribute.equals("null"))
                {
                    drawable = null;
                }
                else if(attribute.equals("mask_icon"))
                {
                    IconMaskCache iconMaskCache = app.getServices().getIconMaskCache();
                    Bitmap bitmap = iconMaskCache.getMaskBitmap(themeName, componentName);
                    
                    drawable = new BitmapDrawable(currentRes, bitmap);
                }
                else
                {
                    drawable = loadDrawable(themeVersion, currentRes, currentPackage, defThemeRes, defThemePackage, attribute);
                }
        }
        
        return drawable;
    }

    /**
     * A version "2" theme first tries the "snow_" name in its own package. A missing name has id
     * 0, and getDrawable(0) throws NotFoundException, which jumps straight to the default package.
     * For example, "btn_bg" on a snow theme gives snow_btn_bg from the theme, or else btn_bg from
     * the default package. If the default lookup also fails, its NotFoundException reaches the
     * caller.
     */
    public Drawable loadDrawable(String themeVersion, Resources currentRes, String currentPackage, Resources defThemeRes,
            String defThemePackage, String drawableName)
    {
        Drawable drawable = null;
        try
        {
            String snowDrawableName = "snow_" + drawableName;
            if(themeVersion.equals("2"))
            {
            		drawable = currentRes.getDrawable(currentRes.getIdentifier(snowDrawableName, "drawable",
                        currentPackage));
            }
            
            // This path is used for non-snow themes, where drawable is still null at this point,
            // so the theme's own plain name is tried.
            if(drawable == null)
            	drawable = currentRes.getDrawable(currentRes.getIdentifier(drawableName, "drawable",
                    currentPackage));
        }
        catch(Resources.NotFoundException e)
        {
            drawable = defThemeRes.getDrawable(defThemeRes.getIdentifier(drawableName, "drawable", defThemePackage));
        }
        return drawable;
    }

    /**
     * BitmapFactory.decodeResource returns null, rather than throwing, when the id is 0 or the
     * data cannot be decoded. A snow theme therefore tries only its "snow_" name, and then the
     * finally block loads the plain name from the default package. Other themes try the plain name
     * in the theme and then in the default package. The result can still be null.
     */
    public Bitmap loadBitmap(String themeVersion, Resources currentRes, String currentPackage, Resources defThemeRes,
            String defThemePackage, String bitmapName)
    {
        Bitmap bitmap = null;
        BitmapFactory.Options opts = AppGlobals.newBitmapOptions();
        try
        {
            String snowBitmapName = "snow_" + bitmapName;
            
            if(themeVersion.equals("2"))
            {
            		bitmap = BitmapFactory.decodeResource(currentRes, currentRes.getIdentifier(snowBitmapName, "drawable",
                        currentPackage), opts);
            }
            else
            {
            		bitmap = BitmapFactory.decodeResource(currentRes, currentRes.getIdentifier(bitmapName, "drawable",
                        currentPackage), opts);
            		if(bitmap == null)
            			bitmap = BitmapFactory.decodeResource(defThemeRes, defThemeRes.getIdentifier(bitmapName, "drawable",
                    		defThemePackage), opts);
            }
        }
        catch(Resources.NotFoundException e)
        {
            e.printStackTrace();
        }
        finally
        {
        		// The finally block runs on every path and fills in the default-package bitmap
        		// whenever the earlier attempts left nothing.
        		if(bitmap == null)
        			bitmap = BitmapFactory.decodeResource(defThemeRes, defThemeRes.getIdentifier(bitmapName, "drawable",
                    defThemePackage), opts);
        }
        
        return bitmap;
    }

    /**
     * A version "2" theme looks up only the "snow_" color in its own package; other themes look up
     * the plain name. When that is missing, getColor(0) throws, and the plain name is read from
     * the default package; a failure there propagates to the caller.
     */
    public int loadColor(String themeVersion, Resources currentRes, String currentPackage, Resources defThemeRes,
            String defThemePackage, String colorName)
    {
        int color = 0;
        try
        {
            String snowColorName = "snow_" + colorName;
            if(themeVersion.equals("2"))
            {
                color = currentRes.getColor(currentRes.getIdentifier(snowColorName, "color", currentPackage));
            }
            else
            	color = currentRes.getColor(currentRes.getIdentifier(colorName, "color", currentPackage));
        }
        catch(Resources.NotFoundException e)
        {
            color = defThemeRes.getColor(defThemeRes.getIdentifier(colorName, "color", defThemePackage));
        }
        return color;
    }

    /**
     * Returns 0 when src does not parse, so bad theme values degrade to zero instead of throwing.
     * "12" gives 12, but "abc" and " 12" give 0, because Integer.valueOf does not trim whitespace.
     */
    public int parseIntOrZero(String src)
    {
        int result = 0;
        try
        {
            result = Integer.valueOf(src);
        }
        catch(NumberFormatException e)
        {
        }
        return result;
    }

    /**
     * Float counterpart for shadow and font sizes; "4.5" gives 4.5 and "abc" gives 0.
     */
    public float parseFloatOrZero(String src)
    {
        float result = 0;
        try
        {
            result = Float.valueOf(src);
        }
        catch(NumberFormatException e)
        {
        }
        return result;
    }
    
    /**
     * One queued APK download, identified by taskName, which is also its key in downloadTasks. The
     * flag and the queue are updated only in the UI-thread callbacks. onPostExecute ends every
     * run, successful, failed or cancelled, by removing the task and starting the next queued one.
     */
    public class DownloadTask extends AsyncTask<String, Integer, Boolean>
    {
        private File downloadFile;
        /** The name of current download task */
        private String taskName;
        private String version;
        private String url;
        
        public DownloadTask(String taskName, String version, String url)
        {
            this.taskName = taskName;
            this.version = version;
            this.url = url;
        }
        
        public String getTaskName()
        {
            return this.taskName;
        }

        public String getVersion()
        {
            return this.version;
        }

        public String getUrl()
        {
            return this.url;
        }
        
        @Override
        protected void onPreExecute()
        {
            super.onPreExecute();
            
            // The flag is set here on the calling thread, before any background work, so a
            // startDownload that follows immediately queues its task instead of running it.
            isDownloading = true;
            notifyDownloadStart(taskName);
        }
        
        @Override
        protected Boolean doInBackground(String... url)
        {
            InputStream dowloadStream = null;
            OutputStream downloadOutput = null;
            try
            {
                // Only url[0] is used. The connect timeout is 15 seconds, and "Accept-Encoding:
                // identity" asks the server not to compress, so the content length matches the
                // bytes read for the progress math.
                URL dowloadURL = new URL(url[0]);
                URLConnection downloadConnection = dowloadURL.openConnection();
                downloadConnection.setConnectTimeout(15000);
                downloadConnection.setRequestProperty("Accept-Encoding", "identity");
                downloadConnection.setDoInput(true);
                downloadConnection.connect();

                // Only a 200 status counts as success; any other status returns false with no file
                // written. A non-HTTP URL fails the cast and is caught below.
                int responseCode = ((HttpURLConnection) downloadConnection).getResponseCode();
                if (responseCode != HttpURLConnection.HTTP_OK)
                {
                    return false;
                }

                // getContentLength returns -1 when the length is unknown; then no progress is
                // published, but the download still runs.
                int fileSize = downloadConnection.getContentLength();

                // The file name swaps the "DownloadingPackage" marker in the task name for
                // "DownloadedPackage" and appends "_" and the version. For example, task
                // "DownloadingPackageOcean" with version "3" writes
                // "DownloadedPackageOcean_3.apk", which loadDownloadedPackages later parses back
                // into the stem and the version.
                String fileName = "DownloadedPackage" + taskName.replace("DownloadingPackage", "") + "_" + version + ".apk";

                dowloadStream = new BufferedInputStream(dowloadURL.openStream());
                // get file descriptor(download path)
                this.downloadFile = app.getFileStreamPath(fileName);
                
                // Writes into the app's private files directory, which is the same place
                // getFileStreamPath points to and loadDownloadedPackages scans.
                downloadOutput = app.openFileOutput(fileName,
                        Context.MODE_PRIVATE);
                
                byte data[] = new byte[1024];
                long total = 0;
                int count = -1;

                while ((count = dowloadStream.read(data)) != -1)
                {
                    total += count;
                    // total is a long so that total*100 cannot overflow for large files; for
                    // example, 500 bytes of 2000 reports 25.
                    if (fileSize > 0)
                        publishProgress((int) ((total * 100) / fileSize));
                    downloadOutput.write(data, 0, count);
                }

                downloadOutput.flush();
                downloadOutput.close();
                dowloadStream.close();
                
                // Cancellation is checked only after the whole body has been read; a cancelled
                // task then deletes the file it wrote and reports failure.
                if (isCancelled())
                {
                    if (FileUtils.exists(this.downloadFile) == true)
                    {
                        Logger.info("Download task cancel and delete");
                        this.downloadFile.delete();
                    }
                    return false;
                }
            }
            catch (Exception e)
            {
                return false;
            }
            finally
            {
                FileUtils.closeQuietly(downloadOutput);
                FileUtils.closeQuietly(dowloadStream);
            }
            return true;
        }

        
        @Override
        protected void onProgressUpdate(Integer... progress)
        {
            notifyDownloadProgress(taskName, progress[0]);
        }
        
        /**
         * A cancelled AsyncTask skips onPostExecute, so the failure path is called here to clear
         * the flag, remove the task and start the next one.
         */
        @Override
        protected void onCancelled()
        {
            // A cancelled download ends as a failed one.
            onPostExecute(false);
        }
        
        @Override
        protected void onPostExecute(Boolean result)
        {
            // The failure path deletes any file this task wrote, removes the task and clears the
            // flag before notifying listeners. startNextDownload comes last, so the next task
            // starts with the flag cleared.
            if (!result)
            {
                if (FileUtils.exists(this.downloadFile))
                {
                    Logger.info("Download task cancel and delete");
                    this.downloadFile.delete();
                }
                    
                getDownloadTasks().remove(taskName);
                
                isDownloading = false;
                notifyDownloadFailed(taskName);
                startNextDownload();
            }
            else
            {
                // The task is removed before startNextDownload so the next call picks a different
                // entry. The recorded stem and version match what loadDownloadedPackages derives
                // from the saved file name.
                getDownloadTasks().remove(taskName);
                
                String packageName = "DownloadedPackage" + taskName.replace("DownloadingPackage", "");
                String[] newPackage = new String[] {packageName, version};
                getDownloadedPackages().put(packageName, newPackage);
                
                notifyDownloadComplete(taskName);
                Toast.makeText(AppGlobals.appContext, app.getString(R.string.Notification_Download_Finished_f), Toast.LENGTH_SHORT).show();
                
                isDownloading = false;
                app.getNotificationHelper().onThemeDownloaded(taskName.replace("DownloadingPackage", ""));
                
                startNextDownload();
            }
        }
    }
    
    /**
     * Runs on the main thread. A new or newly available plugin package only gets its metadata
     * loaded; its theme is parsed later, when it is applied. A removed or unavailable plugin is
     * dropped from both caches and from the icon mask cache, and if it was the current theme the
     * app switches to "default".
     */
    @Override
    public void onReceive(Context context, Intent intent)
    {
        final String action = intent.getAction();
        if(Intent.ACTION_PACKAGE_ADDED.equals(action))
        {
            // The scheme-specific part of the "package:" URI is the bare package name.
            final String pack = intent.getData().getSchemeSpecificPart();
            if(pack.contains("com.torvedor.themeplugin."))
            {
                loadPluginInfo(pack, null);
            }
        }
        else if(Intent.ACTION_PACKAGE_REMOVED.equals(action))
        {
            final String pack = intent.getData().getSchemeSpecificPart();
            if (pack.contains("com.torvedor.themeplugin.")) 
            {
                String key = pack.replace("com.torvedor.themeplugin.", "");
                pluginInfos.remove(key);
                installedThemes.remove(key);
                // switchTheme is called before the icon mask cache entry is removed, but
                // ApplyThemeTask only runs later, so the removal happens first either way.
                if(key.equals(Preferences.getCurrentTheme()))
                    switchTheme("default", false);

                app.getServices().getIconMaskCache().remove(key);
            }
        }
        else if(Intent.ACTION_EXTERNAL_APPLICATIONS_AVAILABLE.equals(action))
        {
            // External-storage broadcasts list every affected package in
            // EXTRA_CHANGED_PACKAGE_LIST; each plugin among them gets the same treatment as a
            // single installed package.
            String packages[] = intent.getStringArrayExtra(Intent.EXTRA_CHANGED_PACKAGE_LIST);
            for (String pkgName : packages)
            {
                if(pkgName.contains("com.torvedor.themeplugin."))
                {
                    loadPluginInfo(pkgName, null);
                }
            }
        }
        else if(Intent.ACTION_EXTERNAL_APPLICATIONS_UNAVAILABLE.equals(action))
        {
            String packages[] = intent.getStringArrayExtra(Intent.EXTRA_CHANGED_PACKAGE_LIST);
            for (String pkgName : packages)
            {
                if(pkgName.contains("com.torvedor.themeplugin."))
                {
                    // The same key rule as loadTheme, so an entry is removed from both caches
                    // under the name it was stored with.
                    String key = pkgName.replace("com.torvedor.themeplugin.", "");
                    pluginInfos.remove(key);
                    installedThemes.remove(key);
                    if(key.equals(Preferences.getCurrentTheme()))
                        switchTheme("default", false);

                    app.getServices().getIconMaskCache().remove(key);
                }
            }
        }
    }
}
