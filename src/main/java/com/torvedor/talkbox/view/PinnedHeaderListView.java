/*
 * List view that draws a separate header view over its top rows, pinned in place or pushed up as
 * sections scroll. The adapter, which must implement PinnedHeaderAdapter, reports for the first
 * visible position whether the header is hidden, pinned or pushed up, and it fills the header with
 * an alpha value. updateHeader() applies that state, onLayout() calls it after each layout, and
 * dispatchDraw() paints the header after the rows so that it sits above them.
 */
package com.torvedor.talkbox.view;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;

public class PinnedHeaderListView extends ListView {

	public interface PinnedHeaderAdapter {


		public static final int STATE_HIDDEN = 0;
		public static final int STATE_PINNED = 1;
		public static final int STATE_PUSHED_UP = 2;
		int getHeaderState(int position);
		void configureHeader(View header, int position, int i);
	}

	private View pinnedHeader;

	public PinnedHeaderListView(Context context) {
		super(context);
	}

	public PinnedHeaderListView(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
	}

	public PinnedHeaderListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	public void setPinnedHeaderView(View view) {
		pinnedHeader = view;
		if (pinnedHeader != null) {
			setFadingEdgeLength(0);
		}
		requestLayout();
	}
	public View getPinnedHeaderView() {
		return pinnedHeader;
	}
	private PinnedHeaderAdapter pinnedAdapter;
	public void setAdapter(ListAdapter adapter){
		super.setAdapter(adapter);
		// The cast requires any adapter set here to implement PinnedHeaderAdapter.
		pinnedAdapter = (PinnedHeaderAdapter) adapter;
	}
	private int headerWidth;
	private int headerHeight;
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		if (pinnedHeader != null) {
			// The header is measured with the list's own specs and laid out at the top-left corner
			// in onLayout().
			measureChild(pinnedHeader, widthMeasureSpec, heightMeasureSpec);
			headerWidth = pinnedHeader.getMeasuredWidth();
			headerHeight = pinnedHeader.getMeasuredHeight();
		}
	}
	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		super.onLayout(changed, l, t, r, b);
		if (pinnedHeader != null) {
			pinnedHeader.layout(0, 0, headerWidth, headerHeight);
			updateHeader(getFirstVisiblePosition());
		}
	}
	private static final int MAX_ALPHA = 255;
	private boolean headerVisible;
	public void updateHeader(int firstVisibleItem) {
		if (pinnedHeader != null) {
			int state = pinnedAdapter.getHeaderState(firstVisibleItem);
			switch (state) {
			case PinnedHeaderAdapter.STATE_HIDDEN:
				headerVisible = false;
				break;
			case PinnedHeaderAdapter.STATE_PINNED:
			{

				pinnedAdapter.configureHeader(pinnedHeader, firstVisibleItem, MAX_ALPHA);
				// The header is laid out again only if a pushed-up pass left it offset.
				if (pinnedHeader.getTop() != 0) {
					pinnedHeader.layout(0, 0, headerWidth, headerHeight);
				}
				headerVisible = true;
				break;
			}
			case PinnedHeaderAdapter.STATE_PUSHED_UP:
			{

				int alpha = MAX_ALPHA;
				View firstView = getChildAt(0);
				// With no child rows, headerVisible keeps its previous value.
				if (firstView != null) {
					int bottom = firstView.getBottom();
					int itemHeight = firstView.getHeight();
					// This uses the laid-out height, while the layout call below uses the measured
					// headerHeight field.
					int headerHeight = pinnedHeader.getHeight();
					int y;

					// push the header up and fade it out as the next section reaches it
					if (bottom < headerHeight && headerHeight > 0) {
						y = ((bottom - headerHeight));
						alpha = MAX_ALPHA * (headerHeight + y) / headerHeight;
					} else {
						y = 0;
					}

					pinnedAdapter.configureHeader(pinnedHeader, firstVisibleItem, alpha);
					if (pinnedHeader.getTop() != y) {
						pinnedHeader.layout(0, y, headerWidth, this.headerHeight + y);
					}
					headerVisible = true;
				}
				break;
			}
			default:
				break;
			}

		}
	}
	@Override
	protected void dispatchDraw(Canvas canvas) {
		super.dispatchDraw(canvas);
		// Drawing the header after super puts it above every row.
		if (headerVisible) {
			drawChild(canvas, pinnedHeader, getDrawingTime());
		}
	}
}
