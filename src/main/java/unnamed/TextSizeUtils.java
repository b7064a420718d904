package unnamed;

import android.content.Context;
import android.graphics.Paint;
import android.util.TypedValue;

/**
 * Picks a text size (in sp) at which a text fits a box: it starts from the wanted size and steps
 * down until the text, wrapped onto as many lines as the box's height holds, fits its width.
 */
public class TextSizeUtils {

	private static final float DEFAULT_MIN_SP = 8f;

	public static float fitTextSize(Context context, float sizeSp, int boxHeightDp, int boxWidthDp, CharSequence text) {
		return fitTextSize(context, sizeSp, boxHeightDp, boxWidthDp, text, DEFAULT_MIN_SP);
	}

	public static float fitTextSize(Context context, float sizeSp, int boxHeightDp, int boxWidthDp, CharSequence text,
			float minSp) {
		if (text == null || text.length() == 0) return sizeSp;
		float density = context.getResources().getDisplayMetrics().density;
		float widthPx = boxWidthDp * density;
		float heightPx = boxHeightDp * density;
		Paint paint = new Paint();
		float size = sizeSp;
		while (size > minSp) {
			paint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, size,
					context.getResources().getDisplayMetrics()));
			int lines = Math.max(1, (int) (heightPx / (paint.getFontSpacing() * 1.2f)));
			if (paint.measureText(text.toString()) <= widthPx * lines) break;
			size -= 1f;
		}
		return Math.max(size, minSp);
	}
}
