package com.torvedor.talkbox;

import android.graphics.Bitmap;
import android.view.View;

import com.torvedor.talkbox.theme.ThemePluginManager;

import unnamed.AppGlobals;
import unnamed.PluginTheme;

/** Static access to the app's ThemePluginManager, for screens and views that style themselves. */
public class ThemeStyler {

	private static ThemePluginManager manager() {
		return AppGlobals.application.getServices().getThemePluginManager();
	}

	/** Styles a view as the theme's component (key) says. */
	public static void applyStyle(String theme, String key, View view) {
		manager().applyThemeToView(theme, key, view);
	}

	public static PluginTheme getTheme(String theme) {
		return manager().getTheme(theme);
	}

	public static Bitmap getBitmap(String theme, String key) {
		return manager().getThemeBitmap(theme, key);
	}
}
