package unnamed;

import android.graphics.drawable.Drawable;

import java.util.HashMap;

/** What the theme list shows of an installed theme: its package, versions, names and icon. */
public class PluginInfo {

	private static final String PREFIX = "com.torvedor.themeplugin.";

	private final String packageName;
	private final String versionCode;
	private final String versionName;
	private final HashMap<String, String> properties = new HashMap<String, String>();

	public PluginInfo(String packageName, String versionCode, String versionName) {
		this.packageName = packageName;
		this.versionCode = versionCode;
		this.versionName = versionName;
	}

	public String getPackageName() { return packageName; }
	public String getVersionCode() { return versionCode; }
	/** The version name, e.g. "1.0". */
	public String getVersion() { return versionName; }

	/** The theme's key: the plugin package's name without the plugin prefix. */
	public String getId() { return packageName.startsWith(PREFIX) ? packageName.substring(PREFIX.length()) : packageName; }

	public void setProperty(String key, String value) { properties.put(key, value); }
	public String getProperty(String key) { return properties.get(key); }

	/** The theme's name in the user's language (theme_name_en / _zh / _cn). */
	public CharSequence getTitle() {
		String language = AppGlobals.getLanguageCode();
		String name = "zh".equals(language) ? properties.get("cn".equals(AppGlobals.getCountryCode()) ? "theme_name_cn" : "theme_name_zh")
				: properties.get("theme_name_en");
		return name != null ? name : getId();
	}

	public Drawable getIcon() {
		try {
			return AppGlobals.appContext.getPackageManager().getApplicationIcon(packageName);
		} catch (Exception e) {
			return null;
		}
	}
}
