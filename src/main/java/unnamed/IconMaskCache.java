/*
 * Builds and caches recoloured icons from a theme's mask bitmap, stored first by theme name and
 * then by component key. getMaskBitmap builds each icon on its first request: it copies the
 * theme's mask into a new ARGB bitmap and paints the theme's mask colour over it. Later requests
 * for that theme and key get the cached bitmap. invalidate or remove drops a theme's icons, so
 * they are rebuilt the next time they are asked for.
 */
package unnamed;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;

import com.torvedor.talkbox.theme.ThemePluginManager;

import java.util.HashMap;

/**
 * Icons a theme draws as masks: the theme's mask bitmap (component "theme_mask_icon") filled with its
 * "mask_color" colour parameter, one per component that asks. Kept per theme until invalidated.
 */
public class IconMaskCache {

	/**
	 * A theme's inner map is created on its first request, even when no icon can be built for it.
	 */
	private final HashMap<String, HashMap<String, Bitmap>> cache = new HashMap<String, HashMap<String, Bitmap>>();
	private ThemePluginManager manager;

	public void setManager(ThemePluginManager manager) { this.manager = manager; }

	public synchronized void invalidate(String theme) { cache.remove(theme); }

	public synchronized void remove(String theme) { cache.remove(theme); }

	public synchronized Bitmap getMaskBitmap(String theme, String componentKey) {
		HashMap<String, Bitmap> icons = cache.get(theme);
		if (icons == null) {
			icons = new HashMap<String, Bitmap>();
			cache.put(theme, icons);
		}
		Bitmap icon = icons.get(componentKey);
		// With no manager set, a missing icon stays missing and null is returned. A missing mask
		// also returns null without caching anything, so the next request tries again.
		if (icon == null && manager != null) {
			Bitmap mask = manager.getThemeBitmap(theme, "theme_mask_icon");
			if (mask == null) return null;
			icon = Bitmap.createBitmap(mask.getWidth(), mask.getHeight(), Bitmap.Config.ARGB_8888);
			Canvas canvas = new Canvas(icon);
			canvas.drawBitmap(mask, 0, 0, null);
			Paint fill = new Paint();
			// Falls back to the default theme's colour, then to opaque white when there is no
			// theme at all.
			PluginTheme pluginTheme = manager.getTheme(theme) != null ? manager.getTheme(theme) : manager.getDefaultTheme();
			fill.setColor(pluginTheme != null ? pluginTheme.getColor("mask_color") : 0xFFFFFFFF);
			// SRC_IN keeps the mask's alpha and takes the fill's colour, so opaque parts of the
			// mask become mask_color and transparent parts stay clear.
			fill.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
			canvas.drawRect(0, 0, icon.getWidth(), icon.getHeight(), fill);
			icons.put(componentKey, icon);
		}
		return icon;
	}
}
