/*
 * Lays out icon-and-label entries along a quadratic curve that starts at the bottom edge of the
 * view, and animates them sliding along that curve. The first draw with a nonzero size builds the
 * curve, its clip path, a PathMeasure and every item's resting position. Because of that, open
 * defers its first expansion step when the curve is missing. expandItems, collapseItems and
 * moveToSelection each advance offsets by one step and then repost themselves every 33 ms until
 * they are done, invalidating only the curve's bounding rectangle. state moves from HIDDEN through
 * ANIMATING to OPEN and back again. While the menu is OPEN, touches highlight the item under the
 * finger and report it, or a dismissal, to the listener when the finger lifts.
 */
package com.torvedor.talkbox.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PathMeasure;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Region;
import android.graphics.Typeface;
import android.os.Build;
import android.view.MotionEvent;
import android.view.View;

import com.torvedor.talkbox.R;

import java.util.ArrayList;
import java.util.Iterator;

import unnamed.AppGlobals;

/**
 * A menu drawn along a quadratic curve that rises from the bottom of the view. On open, items
 * slide out from the first item's position, and on close they slide back to it. items must hold
 * MenuItem objects and must not be empty, because collapseItems reads element 0.
 */
public class CurveMenuOld extends View {
	/**
	 * Called on ACTION_UP: onItemSelected if an item is highlighted at that moment,
	 * onMenuDismissed if none is.
	 */
	public static interface MenuListener {
		public void onItemSelected(View curveMenu, MenuItem item);
		public void onMenuDismissed(View curveMenu);
	}

	/**
	 * Offsets are pixel distances along the curve. layoutItems fills in offsets, speed, bounds and
	 * textHeight; the animations then change only currentOffset.
	 */
	public static class MenuItem {
		private Bitmap icon;
		private String label;
		/**
		 * Distance along the curve where the item rests while the menu is open.
		 */
		private int targetOffset;
		/**
		 * Distance at which the item is drawn now. It starts at item 0's target, so all items
		 * begin stacked there.
		 */
		private float currentOffset;
		private float spacing;
		/**
		 * Pixels moved per animation frame. It stays 0 for item 0, which never needs to move.
		 */
		private float speed;
		/**
		 * Touch hit box in view coordinates, placed at the resting position rather than the
		 * animated one.
		 */
		private RectF bounds;
		private float textHeight;

		public MenuItem(Bitmap icon, String label) {
			super();
			this.icon = icon;
			this.label = label;
		}
	}

	/**
	 * Given in dp and scaled by density when the curve is built. startPoint.y sets the control
	 * point's height, and endPoint is where the curve ends.
	 */
	private Point startPoint, endPoint;
	private ArrayList items;
	private Paint paint;
	private Bitmap background;
	private int state;
	/**
	 * True while a moveToSelection chain is running, so a touch does not start a second chain.
	 */
	private boolean selecting;
	/**
	 * Distance along the curve where the highlight glow is drawn. Zero means no highlight has been
	 * placed since open, so the first touch jumps to the item instead of sliding.
	 */
	private float selectedOffset;
	private MenuItem selectedItem;
	private MenuListener listener;

	private PathMeasure pathMeasure;
	private float touchStartX, touchStartY;
	private Path path, clipPath;
	/**
	 * Covers the curve's extent, from its start x to its end x and from its end height to the
	 * bottom. It serves as the dirty area for every animation invalidate.
	 */
	private Rect bounds;

	public static final int STATE_HIDDEN = 0;
	public static final int STATE_ANIMATING = 1;
	public static final int STATE_OPEN = 2;

	private static final int STATE_DEFAULT = STATE_ANIMATING;

	private static final int TEXT_GAP = AppGlobals.dpToPx(5f);
	private static final int MENU_START_OFFSET = AppGlobals.dpToPx(45);
	/**
	 * Item i rests at MENU_START_OFFSET + ITEM_SPACING * i along the curve.
	 */
	private static final int ITEM_SPACING = AppGlobals.dpToPx(80);
	private static final int ICON_OFFSET_X = AppGlobals.dpToPx(9);
	/**
	 * Distance the highlight moves per 33 ms frame.
	 */
	private static final int CURVE_STEP = AppGlobals.dpToPx(30);

	private static final int MENU_PADDING = AppGlobals.dpToPx(40f);

	private static final int BOUNDS_PADDING = AppGlobals.dpToPx(10f);
	private static final int SMALL_PADDING = AppGlobals.dpToPx(5f);

	/**
	 * Starts hidden and GONE. The curve waits for onDraw because it depends on getHeight().
	 */
	public CurveMenuOld(Context context, Point startPoint, Point endPoint, ArrayList items) {
		super(context);

		this.startPoint = startPoint;
		this.endPoint = endPoint;
		this.items = items;

		paint = new Paint();
		paint.setStyle(Paint.Style.FILL);
		paint.setColor(Color.WHITE);
		paint.setTextSize(20 * AppGlobals.density);
		paint.setAntiAlias(true);

		background = BitmapFactory.decodeResource(getResources(),
				R.drawable.bluelight);
		state = STATE_HIDDEN;
		setVisibility(View.GONE);
	}

	/**
	 * Requires pathMeasure. Example at density 1: item 2 gets target 45 + 80 * 2 = 205 and speed
	 * 205 / 3 ≈ 68.3, so it covers the 160 px from item 0's offset in three frames.
	 */
	private void layoutItems() {
		Matrix matrix = new Matrix();
		float lastOffset = 0;

		for (int i = 0; i < items.size(); i++) {
			MenuItem item = (MenuItem) items.get(i);
			Rect textBounds = new Rect();
			// Uses the paint's text size at the time layout runs.
			paint.getTextBounds(item.label, 0, item.label.length(), textBounds);
			float w = item.icon.getWidth() + TEXT_GAP + textBounds.width();
			float h = item.icon.getHeight();
			h = h > textBounds.height() ? h : textBounds.height();

			item.targetOffset = MENU_START_OFFSET + ITEM_SPACING * i;
			// POSITION_MATRIX_FLAG gives a translation to the point at that distance, so mapRect
			// moves the unrotated box there.
			pathMeasure.getMatrix(item.targetOffset, matrix,
					PathMeasure.POSITION_MATRIX_FLAG);

			item.bounds = new RectF(0, 0, w, h);
			matrix.mapRect(item.bounds);
			// Padding is added only to the right and bottom edges.
			item.bounds.right += BOUNDS_PADDING;
			item.bounds.bottom += BOUNDS_PADDING;
			item.textHeight = textBounds.height();

			// Item 0 rests immediately, and every later item starts stacked on it.
			if (i == 0) {
				item.currentOffset = item.targetOffset;
				lastOffset = item.currentOffset;
			} else {
				item.currentOffset = lastOffset;
				item.speed = item.targetOffset / (float) AppGlobals.dpToPx(3);
			}
		}
	}

	public void setMenuListener(MenuListener listener) {
		this.listener = listener;
	}

    @Override
	protected void onLayout(boolean changed, int left, int top, int right,
			int bottom) {
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (state == STATE_HIDDEN) {
			return;
		}
		if (getWidth() == 0 || getHeight() == 0) {
			return;
		}
		if (path == null) {
			path = new Path();
			// x goes through dpToPx while the other coordinates are multiplied by density. The
			// curve runs from the bottom edge at sx to the end point, pulled toward (sx, height -
			// startPoint.y).
			int sx = AppGlobals.dpToPx(startPoint.x);
			path.moveTo(sx, getHeight());
			path.quadTo(sx, getHeight() - startPoint.y * AppGlobals.density,
					endPoint.x * AppGlobals.density, getHeight() - endPoint.y
							* AppGlobals.density);
			clipPath = new Path(path);
			// Extends the curve to the bottom edge below the end point, so the clip covers the
			// area under the curve.
			clipPath.lineTo(endPoint.x * AppGlobals.density, getHeight());
			pathMeasure = new PathMeasure(path, false);
			layoutItems();

			bounds = new Rect(sx,
					(int) (getHeight() - endPoint.y * AppGlobals.density),
					(int) (endPoint.x * AppGlobals.density), getHeight());
		}

		Matrix matrix = new Matrix();

		// draw selected mask
		if (selectedItem != null) {
			pathMeasure
					.getMatrix(selectedOffset, matrix,
							PathMeasure.POSITION_MATRIX_FLAG);
			// Centers the glow bitmap on the point at selectedOffset.
			matrix.postTranslate(-background.getWidth() / 2,
					-background.getHeight() / 2);

			// Clip the mask against the area under the curve
			canvas.save();
			// Clipping out the region under the curve leaves only the part outside it.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
				canvas.clipOutPath(clipPath);
			} else {
				// Below API 26, XOR of the path with the full canvas clip leaves the same outside
				// region.
				canvas.clipPath(clipPath, Region.Op.XOR);
			}
			canvas.drawBitmap(background, matrix, null);
			canvas.restore();
		}

		// Drawing back to front leaves item 0 on top while the items are stacked.
		for (int i = items.size() - 1; i >= 0; i--) {
			MenuItem item = (MenuItem) items.get(i);

			pathMeasure.getMatrix(item.currentOffset, matrix,
					PathMeasure.POSITION_MATRIX_FLAG);
			matrix.postTranslate(ICON_OFFSET_X, 0);
			canvas.drawBitmap(item.icon, matrix, null);

			// The hit-box size is mapped to the current position only to find where the label
			// starts.
			RectF rect = new RectF(0, 0, item.bounds.width(),
					item.bounds.height());
			matrix.mapRect(rect);
			float tx = rect.left + item.icon.getWidth() + TEXT_GAP;
			// Centers the text vertically on the icon. drawText takes a baseline, so textHeight is
			// added.
			float ty = rect.top + (item.icon.getHeight() - item.textHeight) / 2;
			canvas.drawText(item.label, tx, ty + item.textHeight, paint);
		}
	}

	public void setTextConfig(int color, int textSize, Typeface typeface) {
		paint.setColor(color);
		paint.setTextSize(textSize);
		paint.setTypeface(typeface);
		postInvalidate();
	}

	/**
	 * Only works from HIDDEN. It clears any highlight. If the curve has not been built yet, the
	 * first step is posted rather than run at once.
	 */
	public void open() {
		if (state == STATE_HIDDEN) {
			selectedOffset = 0;
			selecting = false;
			setVisibility(View.VISIBLE);
			state = STATE_ANIMATING;
			if (path == null) {
				post(new Runnable() {
					@Override
					public void run() {
						expandItems();
					}
				});
			} else {
				expandItems();
			}
		}
	}
	
	/**
	 * Only works from OPEN, so a close during expansion is ignored.
	 */
	public void close() {
		if (state == STATE_OPEN) {
			state = STATE_ANIMATING;
			collapseItems();
		}
	}

	/**
	 * Performs one frame: each item that is not yet at rest moves by speed, clamped to its target.
	 * When nothing moved, the menu becomes OPEN.
	 */
	private void expandItems() {
		boolean animating = false;
		for (int i = 0; i < items.size(); i++) {
			MenuItem item = (MenuItem) items.get(i);
			if (item.currentOffset != item.targetOffset) {
				item.currentOffset += item.speed;
				item.currentOffset = item.currentOffset < item.targetOffset ? item.currentOffset
						: item.targetOffset;
				animating = true;
			}
		}

		if (animating) {
			postDelayed(new Runnable() {
				@Override
				public void run() {
					invalidate(bounds);
					expandItems();
				}
			}, 33);
		} else {
			state = STATE_OPEN;
		}
	}
	
	/**
	 * Moves every item back toward item 0's target at the same speeds, clamped. When all have
	 * arrived, the view becomes HIDDEN and GONE, which leaves the items stacked for the next open.
	 */
	private void collapseItems() {
		float m = ((MenuItem)items.get(0)).targetOffset;
		
		boolean animating = false;
		for (int i = 0; i < items.size(); i++) {
			MenuItem item = (MenuItem) items.get(i);
			if (item.currentOffset != m) {
				item.currentOffset -= item.speed;
				item.currentOffset = item.currentOffset > m ? item.currentOffset
						: m;
				animating = true;
			}
		}

		if (animating) {
			postDelayed(new Runnable() {
				@Override
				public void run() {
					invalidate(bounds);
					collapseItems();
				}
			}, 33);
		} else {
			state = STATE_HIDDEN;
			setVisibility(View.GONE);
		}
	}

	/**
	 * Steps the highlight by CURVE_STEP toward the selected item. Example at density 1, from 45 to
	 * 205: 75, 105, 135, 165, 195, then 225 clamps to 205, which takes six frames. Each frame
	 * reads the current selectedItem, so a new touch redirects a running chain.
	 */
	private void moveToSelection() {
		if (state == STATE_OPEN) {
			if (selectedItem != null && selectedOffset != selectedItem.targetOffset) {
				selecting = true;
				if (selectedOffset < selectedItem.targetOffset) {
					selectedOffset += CURVE_STEP;
					selectedOffset = selectedOffset < selectedItem.targetOffset ? selectedOffset
							: selectedItem.targetOffset;
				} else {
					selectedOffset -= CURVE_STEP;
					selectedOffset = selectedOffset > selectedItem.targetOffset ? selectedOffset
							: selectedItem.targetOffset;
				}

				postDelayed(new Runnable() {
					@Override
					public void run() {
						invalidate(bounds);
						moveToSelection();
					}
				}, 33);
			} else {
				selecting = false;
			}
		}
	}

    @Override
	public boolean onTouchEvent(MotionEvent event) {
		// Touches are consumed but ignored unless the menu is fully open.
		if (state != STATE_OPEN) {
			return true;
		}

		float x = event.getX();
		float y = event.getY();
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
		case MotionEvent.ACTION_MOVE:
			MenuItem selectedItem = null;
			// The first item in list order whose hit box contains the point wins.
			for (Iterator iter = items.iterator(); iter.hasNext();) {
				MenuItem item = (MenuItem) iter.next();
				if (item.bounds.contains(x, y)) {
					selectedItem = item;
					break;
				}
			}
			// Acts only when a different item is hit. Moving outside every box keeps the last
			// highlight, which ACTION_UP then reports.
			if (selectedItem != null
					&& (selectedItem != this.selectedItem || this.selectedItem == null)) {
				this.selectedItem = selectedItem;

				if (this.selectedOffset == 0) {
					this.selectedOffset = this.selectedItem.targetOffset;
					invalidate(bounds);
				} else if (!selecting) {
					moveToSelection();
				}
			}

			break;
		case MotionEvent.ACTION_UP:
			if (this.selectedItem != null) {
				if (listener != null) {
					listener.onItemSelected(this, this.selectedItem);
				}
				// selectedOffset is kept, so the next highlight slides from this spot.
				this.selectedItem = null;
			} else {
				if (listener != null) {
					listener.onMenuDismissed(this);
				}
			}
			break;
		}

		return true;
	}
}
