package com.torvedor.talkbox.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

/**
 * A screen's root layout that tells when the soft keyboard shows or hides: the window resizes
 * the layout, and a height lost beyond a quarter of the screen is taken for the keyboard.
 */
public class LinearLayoutThatDetectsSoftKeyboard extends LinearLayout {

    public interface SoftKeyboardListener {
        void onSoftKeyboardStateChanged(boolean shown, int keyboardHeight);
    }

    private SoftKeyboardListener listener;
    private int fullHeight;
    private boolean keyboardShown;

    public LinearLayoutThatDetectsSoftKeyboard(Context context) {
        super(context);
    }

    public LinearLayoutThatDetectsSoftKeyboard(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setListener(SoftKeyboardListener listener) {
        this.listener = listener;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int height = MeasureSpec.getSize(heightMeasureSpec);
        if (height > fullHeight) {
            fullHeight = height;
        }
        int lost = fullHeight - height;
        boolean shown = lost > getResources().getDisplayMetrics().heightPixels / 4;
        if (shown != keyboardShown) {
            keyboardShown = shown;
            if (listener != null) {
                listener.onSoftKeyboardStateChanged(shown, shown ? lost : 0);
            }
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
