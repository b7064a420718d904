/*
 * Follows one touch gesture at a time: startY is where the touch was when the list was first seen
 * at its top (-1 while not tracking), and pulled is the downward distance from it, clamped at 0.
 * Each move redraws, and dispatchDraw paints the hint label while pulled is above 0, or the update
 * label while refreshing. A release past PULL_DISTANCE sets refreshing and calls the listener, and
 * no new pull is tracked until setHasMore clears it. Every event still reaches ListView, so the
 * list scrolls as usual.
 */
package com.torvedor.talkbox.view;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.torvedor.talkbox.R;

import unnamed.AppGlobals;

/**
 * A list that loads more when pulled down at its top. While pulling, a hint label shows above the
 * first row; past PULL_DISTANCE a release starts the refresh and the update label shows until
 * setHasMore ends it. The labels are drawn over the list, not added as header rows, so adapter
 * positions stay list positions.
 */
public class PullToRefreshListView extends ListView {

    public interface OnRefreshListener {
        void onRefresh();
    }

    /**
     * Computed in pixels once, when the class is loaded.
     */
    private static final int PULL_DISTANCE = AppGlobals.dpToPx(60);

    private final TextView pullHintLabel;
    private final TextView updateHintLabel;
    private OnRefreshListener refreshListener;
    private boolean pullEnabled = true;
    private boolean refreshing;
    private float startY = -1;
    private int pulled;

    public PullToRefreshListView(Context context) {
        this(context, null);
    }

    public PullToRefreshListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        pullHintLabel = newLabel(context, R.string.Conversation_04);
        updateHintLabel = newLabel(context, R.string.Pull_Loading);
    }

    private static TextView newLabel(Context context, int text) {
        TextView label = new TextView(context);
        label.setText(text);
        label.setGravity(Gravity.CENTER);
        return label;
    }

    public void setOnRefreshListener(OnRefreshListener listener) {
        refreshListener = listener;
    }

    public void setPullEnabled(boolean enabled) {
        pullEnabled = enabled;
    }

    /** Ends a running refresh; pulling stays possible only while there is more to load. */
    public void setHasMore(boolean hasMore) {
        refreshing = false;
        // With hasMore false, no further pull is tracked until setPullEnabled(true).
        pullEnabled = hasMore;
        invalidate();
    }

    public boolean isRefreshing() {
        return refreshing;
    }

    public TextView getPullHintLabel() {
        return pullHintLabel;
    }

    public TextView getUpdateHintLabel() {
        return updateHintLabel;
    }

    /**
     * True when the first row is shown with its top not above the top padding; an empty list
     * counts as at the top.
     */
    private boolean atTop() {
        return getFirstVisiblePosition() == 0
            && (getChildCount() == 0 || getChildAt(0).getTop() >= getPaddingTop());
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (pullEnabled && !refreshing) {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    // A gesture that starts mid-list is not tracked yet.
                    startY = atTop() ? event.getY() : -1;
                    pulled = 0;
                    break;
                case MotionEvent.ACTION_MOVE:
                    // Tracking starts when the list reaches its top during the gesture, measuring
                    // from that point.
                    if (startY < 0 && atTop()) {
                        startY = event.getY();
                    }
                    if (startY >= 0) {
                        // Moving back above the start gives 0, which hides the hint.
                        pulled = Math.max(0, (int) (event.getY() - startY));
                        invalidate();
                    }
                    break;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    // Only a release counts; a cancelled gesture never refreshes, however far it
                    // was pulled.
                    boolean start = event.getAction() == MotionEvent.ACTION_UP
                        && pulled >= PULL_DISTANCE;
                    startY = -1;
                    pulled = 0;
                    if (start) {
                        refreshing = true;
                        if (refreshListener != null) {
                            refreshListener.onRefresh();
                        }
                    }
                    invalidate();
                    break;
                default:
                    break;
            }
        }
        return super.onTouchEvent(event);
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        // The update label takes precedence while refreshing.
        TextView label = refreshing ? updateHintLabel : pulled > 0 ? pullHintLabel : null;
        if (label != null) {
            int width = getWidth();
            // The label is not a child view, so it is measured at the list's width and its natural
            // height, laid out at the top and drawn straight onto the canvas after the rows.
            label.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
            label.layout(0, 0, width, label.getMeasuredHeight());
            label.setVisibility(View.VISIBLE);
            label.draw(canvas);
        }
    }
}
