package unnamed;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import java.util.HashMap;
import java.util.Map;

/**
 * Tutorial hint bubbles over a screen's container. addHint prepares a bubble under a key;
 * showHint puts it on screen (with flag 1, only one bubble shows at a time); dismiss takes the
 * shown bubbles away.
 */
public class TutorialHintManager implements HintCallback {
    private final ViewGroup root;
    private final Context context;
    private final int flag;
    private final Map<String, TextView> hints = new HashMap<String, TextView>();
    private final Map<String, FrameLayout.LayoutParams> params =
        new HashMap<String, FrameLayout.LayoutParams>();

    public TutorialHintManager(ViewGroup root, Context context, int flag) {
        this.root = root;
        this.context = context;
        this.flag = flag;
    }

    /**
     * padding is left, top, right, bottom in dp; the gravities are or-ed together; width and
     * height are pixels or the LayoutParams constants, 0 leaving the params' own.
     */
    public void addHint(String backgroundKey, FrameLayout.LayoutParams layoutParams, String key,
        int drawableRes, int stringRes, int textSizeSp, int[] padding, int[] gravities, int width,
        int height) {
        TextView hint = new TextView(context);
        hint.setBackgroundResource(drawableRes);
        hint.setText(stringRes);
        hint.setTextSize(textSizeSp);
        hint.setPadding(AppGlobals.dpToPx(padding[0]), AppGlobals.dpToPx(padding[1]),
            AppGlobals.dpToPx(padding[2]), AppGlobals.dpToPx(padding[3]));
        int gravity = Gravity.NO_GRAVITY;
        for (int g : gravities) {
            gravity |= g;
        }
        hint.setGravity(gravity);
        if (width != 0) {
            layoutParams.width = width;
        }
        if (height != 0) {
            layoutParams.height = height;
        }
        hint.setTag(backgroundKey);
        hints.put(key, hint);
        params.put(key, layoutParams);
    }

    @Override
    public void showHint(String key, int arg) {
        TextView hint = hints.get(key);
        if (hint == null || hint.getParent() != null) {
            return;
        }
        if (flag == 1) {
            dismiss(arg);
        }
        root.addView(hint, params.get(key));
        hint.setVisibility(View.VISIBLE);
    }

    public void dismiss(int arg) {
        for (TextView hint : hints.values()) {
            if (hint.getParent() != null) {
                root.removeView(hint);
            }
        }
    }
}
