/*
 * The width is computed from voiceLength and the two length limits in bubbleWidth, and onMeasure
 * asks for it. Changing the length or a limit therefore requests a new layout, while style, error
 * and progress changes only redraw. A voiceLength below 0 means no voice: the bubble takes its
 * minimum width and shows no number. While in progress, onDraw schedules its own next frame.
 */
package com.torvedor.talkbox.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.SystemClock;
import android.view.View;

import unnamed.AppGlobals;

/**
 * The bubble of a voice message: its width grows with the voice length, from the shortest bubble
 * at the minimum length to the maximum width at the maximum length, and it shows the length in
 * seconds. A friend's bubble and the user's differ in colour, a failed one is red, and while the
 * voice is on its way dots run through it.
 */
public class VoiceBubble extends View {

    public enum BubbleStyle {
        FRIEND_BUBBLE, USER_BUBBLE
    }

    private static final int MIN_WIDTH = AppGlobals.dpToPx(60);
    private static final int HEIGHT = AppGlobals.dpToPx(40);
    private static final int FRIEND_COLOR = Color.rgb(0xEE, 0xEE, 0xEE);
    private static final int USER_COLOR = Color.rgb(0xC8, 0xF0, 0xA8);
    private static final int ERROR_COLOR = Color.rgb(0xF4, 0xB4, 0xB4);

    private final Paint fill = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint text = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF rect = new RectF();
    private BubbleStyle style;
    private float minVoiceLength = 1;
    private int maxVoiceLength = 30;
    private int maxBubbleWidth = AppGlobals.dpToPx(200);
    /**
     * -1 marks no voice, the same value clearVoice sets.
     */
    private float voiceLength = -1;
    private boolean error;
    private boolean inProgress;

    public VoiceBubble(Context context, BubbleStyle style) {
        super(context);
        this.style = style;
        text.setColor(Color.BLACK);
        text.setTextSize(AppGlobals.dpToPx(14));
        text.setTextAlign(Paint.Align.CENTER);
        setClickable(true);
        setLongClickable(true);
    }

    public void setBubbleStyle(BubbleStyle style) {
        this.style = style;
        invalidate();
    }

    public void setMinVoiceLength(float seconds) {
        minVoiceLength = seconds;
        requestLayout();
    }

    public void setMaxVoiceLength(int seconds) {
        maxVoiceLength = seconds;
        requestLayout();
    }

    public void setMaxBubbleWidth(int pixels) {
        maxBubbleWidth = pixels;
        requestLayout();
    }

    public void setVoiceLength(float seconds) {
        voiceLength = seconds;
        requestLayout();
        invalidate();
    }

    public void clearVoice() {
        voiceLength = -1;
        requestLayout();
        invalidate();
    }

    public void setErrorState(boolean error) {
        this.error = error;
        invalidate();
    }

    public void startProgress() {
        inProgress = true;
        invalidate();
    }

    public void stopProgress() {
        inProgress = false;
        invalidate();
    }

    /** Width for the current length: linear between the minimum and maximum length. */
    int bubbleWidth() {
        // The maximum is never below MIN_WIDTH, so a small setMaxBubbleWidth cannot shrink the
        // bubble under it.
        int max = Math.max(MIN_WIDTH, maxBubbleWidth);
        if (voiceLength < 0) {
            return MIN_WIDTH;
        }
        // Floored so that equal limits do not divide by zero.
        float span = Math.max(0.001f, maxVoiceLength - minVoiceLength);
        // With the defaults of 1 and 30 seconds, a 15.5 second voice gives a share of 0.5 and a
        // width of 60 dp plus half the 140 dp gap, about 130 dp; lengths outside the limits clamp
        // to the ends.
        float share = Math.min(1f, Math.max(0f, (voiceLength - minVoiceLength) / span));
        return MIN_WIDTH + Math.round((max - MIN_WIDTH) * share);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // resolveSize lets the parent's spec win: an exact size is taken as given, and an at-most
        // size caps the wanted one.
        setMeasuredDimension(resolveSize(bubbleWidth(), widthMeasureSpec),
            resolveSize(HEIGHT, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The error colour takes precedence over both style colours.
        fill.setColor(error ? ERROR_COLOR : style == BubbleStyle.USER_BUBBLE ? USER_COLOR
            : FRIEND_COLOR);
        rect.set(0, 0, getWidth(), getHeight());
        float radius = AppGlobals.dpToPx(10);
        canvas.drawRoundRect(rect, radius, radius, fill);
        // Shifts the baseline by half of ascent plus descent (ascent being negative) so the text
        // sits centred vertically.
        float baseline = getHeight() / 2f - (text.descent() + text.ascent()) / 2f;
        if (inProgress) {
            // Cycles through 0, 1, 2 and 3 dots, one step every 400 ms of uptime.
            int dots = (int) (SystemClock.uptimeMillis() / 400 % 4);
            canvas.drawText("...".substring(0, dots), getWidth() / 2f, baseline, text);
            // Schedules the next frame; once stopProgress clears the flag, the next draw posts
            // none, which ends the loop.
            postInvalidateDelayed(400);
        } else if (voiceLength >= 0) {
            // Rounded seconds followed by a double quote, so 4.6 gives 5".
            canvas.drawText(Math.round(voiceLength) + "\"", getWidth() / 2f, baseline, text);
        }
    }
}
