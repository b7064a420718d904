package unnamed;

import android.content.res.Resources;
import android.graphics.Color;

import com.torvedor.talkbox.theme.ThemePluginManager;

import java.util.HashMap;
import java.util.LinkedHashMap;

/**
 * One loaded theme: where its resources live (its package), its versions, names, font, textures,
 * colour parameters and, for the default theme, each component's key/value parameters.
 */
public class PluginTheme {

	private final ThemePluginManager manager;
	private final String packageName;
	private String versionCode;
	private String versionName;
	private String authorName;
	private String designerName;
	private String defaultFont = "default";
	private float fontRatio = 1.0f;
	private boolean particleEffect;
	private final HashMap<String, String> themeNames = new HashMap<String, String>();
	private final HashMap<String, String> textures = new HashMap<String, String>();
	private final HashMap<String, String> colorParams = new HashMap<String, String>();
	private final HashMap<String, LinkedHashMap<String, String>> components = new HashMap<String, LinkedHashMap<String, String>>();

	public PluginTheme(ThemePluginManager manager, String packageName) {
		this.manager = manager;
		this.packageName = packageName;
	}

	public String getPackageName() { return packageName; }

	/** The resources of the theme's package (the app's own for the built-in themes). */
	public Resources getResources() {
		try {
			return AppGlobals.appContext.getPackageManager().getResourcesForApplication(packageName);
		} catch (Exception e) {
			return AppGlobals.appContext.getResources();
		}
	}

	/** "1" the default theme, "2" the snow theme (which prefers snow_ resources), else the plugin's version. */
	public String getVersionCode() { return versionCode; }
	public void setVersionCode(String versionCode) { this.versionCode = versionCode; }
	public String getVersionName() { return versionName; }
	public void setVersionName(String versionName) { this.versionName = versionName; }
	public void setAuthorName(String authorName) { this.authorName = authorName; }
	public void setDesignerName(String designerName) { this.designerName = designerName; }

	public String getThemeName(String key) { return themeNames.get(key); }
	public void setThemeName(String key, String value) { themeNames.put(key, value); }

	public String getDefaultFont() { return defaultFont; }
	public void setDefaultFont(String font) { defaultFont = font != null ? font.trim() : "default"; }
	public float getFontRatio() { return fontRatio; }

	public void setFontRatio(String ratio) {
		try {
			fontRatio = Float.parseFloat(ratio.trim());
		} catch (Exception e) {
			fontRatio = 1.0f;
		}
	}

	public boolean hasParticleEffect() { return particleEffect; }
	public void setParticleEffect(String value) { particleEffect = "true".equalsIgnoreCase(value != null ? value.trim() : null); }

	/** The sprites the chat's particles rise with while the user records (the "sending_texture"). */
	public android.graphics.Bitmap[] getBubbleBitmaps() { return sprites("sending_texture", com.torvedor.talkbox.R.drawable.bluelight); }

	/** The sprites that fall when a message arrives (the "receiving_texture"). */
	public android.graphics.Bitmap[] getParticleBitmaps() { return sprites("receiving_texture", com.torvedor.talkbox.R.drawable.particle_flake); }

	/** The texture's drawable in the theme's package, or the app's own sprite for "default". */
	private android.graphics.Bitmap[] sprites(String key, int fallback) {
		String name = textures.get(key);
		Resources res = getResources();
		int id = name == null || "default".equals(name) ? 0 : res.getIdentifier(name, "drawable", packageName);
		android.graphics.Bitmap bitmap = id != 0 ? android.graphics.BitmapFactory.decodeResource(res, id) : null;
		if (bitmap == null) bitmap = android.graphics.BitmapFactory.decodeResource(AppGlobals.appContext.getResources(), fallback);
		return new android.graphics.Bitmap[] { bitmap };
	}
	public void setTexture(String key, String value) { textures.put(key, value); }

	public void setColorParam(String key, String value) { colorParams.put(key, value != null ? value.trim() : null); }

	/** A colour parameter, written "#RRGGBB", "#AARRGGBB" or "a,r,g,b"; transparent if unknown. */
	public int getColor(String key) {
		String value = colorParams.get(key);
		if (value == null) return Color.TRANSPARENT;
		try {
			String[] argb = value.split(",");
			if (argb.length == 4) {
				return Color.argb(Integer.parseInt(argb[0].trim()), Integer.parseInt(argb[1].trim()),
						Integer.parseInt(argb[2].trim()), Integer.parseInt(argb[3].trim()));
			}
			return Color.parseColor(value);
		} catch (Exception e) {
			return Color.TRANSPARENT;
		}
	}

	public void addComponent(String component) {
		if (!components.containsKey(component)) components.put(component, new LinkedHashMap<String, String>());
	}

	public void setComponentParam(String component, String key, String value) {
		addComponent(component);
		components.get(component).put(key, value != null ? value.trim() : null);
	}

	/** The component's parameters in their order; empty for an unknown component. */
	public LinkedHashMap<String, String> getComponentParams(String component) {
		LinkedHashMap<String, String> params = components.get(component);
		return params != null ? params : new LinkedHashMap<String, String>();
	}
}
