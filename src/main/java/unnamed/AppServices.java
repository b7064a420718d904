package unnamed;

import com.torvedor.talkbox.TalkBoxApplication;
import com.torvedor.talkbox.theme.ThemePluginManager;

/**
 * The application's service container: the app-wide data store, the resource manager (themes and
 * other bundled resources), the theme plug-in manager and the icon mask cache.
 */
public class AppServices {

	private final ThemePluginManager themePluginManager;
	private final IconMaskCache iconMaskCache = new IconMaskCache();
	private final DataStore dataStore = new DataStore();
	private final ResourceManager resourceManager = new ResourceManager();

	public AppServices(TalkBoxApplication app) {
		themePluginManager = new ThemePluginManager(app);
		iconMaskCache.setManager(themePluginManager);
	}

	public ThemePluginManager getThemePluginManager() { return themePluginManager; }
	public IconMaskCache getIconMaskCache() { return iconMaskCache; }
	public DataStore getDataStore() { return dataStore; }
	public ResourceManager getResourceManager() { return resourceManager; }

	/** The app's stored files: the theme packages downloaded earlier. */
	public class DataStore {
		public void load() {
			themePluginManager.loadDownloadedPackages();
		}
	}

	/** The themes: the built-in ones (main thread), then the installed plug-ins' info and themes. */
	public class ResourceManager {
		private VoiceImages voiceImages;

		public synchronized VoiceImages getVoiceImages() {
			if (voiceImages == null) voiceImages = new VoiceImages(AppGlobals.appContext);
			return voiceImages;
		}

		private final EmoticonStore emoticonStore = new EmoticonStore();

		/** The emoticon sets chat text is drawn with. */
		public EmoticonStore getEmoticonStore() {
			return emoticonStore;
		}

		/** Loads the built-in default and snow themes; runs on the main thread. */
		public void prepare() {
			themePluginManager.initDefaultThemes();
		}

		public void loadLocal() {
			themePluginManager.reloadPluginInfos();
		}

		public void update() {
			themePluginManager.reloadInstalledThemes();
		}
	}
}
