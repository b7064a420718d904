package unnamed;

import android.view.View;

import com.torvedor.talkbox.ThemeStyler;

/** Styles a view with a component of the current theme. */
public class ThemeHelper {

	public static void applyStyle(String componentKey, View view) {
		ThemeStyler.applyStyle(Preferences.getCurrentTheme(), componentKey, view);
	}
}
