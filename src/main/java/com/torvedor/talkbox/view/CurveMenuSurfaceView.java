/*
 * Draws the same curved icon menu on a translucent SurfaceView that sits on top of the window,
 * using a background RenderThread instead of onDraw. surfaceCreated builds the curve and item
 * layout and starts the thread. surfaceDestroyed stops the thread and waits for it. The thread
 * repaints about every 32 ms only while expanding, collapsing or moving is set, and after each
 * frame it calls the matching step method, so the steps only update offsets and flags. Touch
 * handling on the UI thread writes selectedItem, selectedOffset and moving, which the thread
 * reads; the frame body and moveToSelection both synchronize on the view's SurfaceHolder.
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
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Region;
import android.graphics.Typeface;
import android.os.Build;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

import com.torvedor.talkbox.R;

import java.util.ArrayList;
import java.util.Iterator;

import unnamed.AppGlobals;

public class CurveMenuSurfaceView extends SurfaceView implements SurfaceHolder.Callback {
    
    /**
     * Draws frames off the UI thread. A Thread starts only once, so stopAndJoin clears
     * renderThread and surfaceCreated creates a new one.
     */
    class RenderThread extends Thread {
        
        protected Canvas canvas;
        
        protected SurfaceHolder holder;
        
        /**
         * Cleared by requestStop from another thread. The loop checks it before each frame.
         */
        protected boolean running = true;
        
        public RenderThread(final SurfaceHolder holder) {
            super();
            this.holder = holder;
        }
        
        public void requestStop() {
            running = false;
        }
        
        @Override
        public void run() {
            while (running) {
                // Only redraw while an animation is in progress
                if (expanding || collapsing || moving) {
                    Canvas canvas = null;
                    try {
                        // Locks the whole view area for this frame.
                        canvas = holder.lockCanvas(new Rect(0, 0, getWidth(), getHeight()));
                        // The surface is translucent, so it is cleared first to keep the previous
                        // frame from showing through.
                        canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
                        // Draws the shadow at its natural size, anchored to the bottom-left
                        // corner.
                        canvas.drawBitmap(shadow, new Rect(0, 0,
                                shadow.getWidth(), shadow.getHeight()), new Rect(0,
                                        getHeight() - shadow.getHeight(), shadow.getWidth(),
                                        getHeight()), null);
                        this.canvas = canvas;
                        
                        synchronized (holder) {
                            // Fallback in case surfaceCreated did not build the curve. It uses the
                            // same construction.
                            if (path == null) {
                                path = new Path();
                                int sx = AppGlobals.dpToPx(startPoint.x);
                                path.moveTo(sx, getHeight());
                                path.quadTo(sx, getHeight() - startPoint.y * AppGlobals.density,
                                                endPoint.x * AppGlobals.density,
                                                getHeight() - endPoint.y * AppGlobals.density);
                                clipPath = new Path(path);
                                clipPath.lineTo(endPoint.x * AppGlobals.density, getHeight());
                                pathMeasure = new PathMeasure(path, false);
                                layoutItems();
                            }
                            
                            Matrix matrix = new Matrix();
                            
                            // draw selected mask
                            if (selectedItem != null) {
                                pathMeasure.getMatrix(selectedOffset, matrix,
                                                PathMeasure.POSITION_MATRIX_FLAG);
                                // Centers the glow bitmap on the point at selectedOffset.
                                matrix.postTranslate(-background.getWidth() / 2,
                                                -background.getHeight() / 2);
                                
                                // Clip the mask against the area under the curve
                                canvas.save();
                                // Keeps only the region outside the area under the curve. Below
                                // API 26, XOR with the full canvas clip gives that same region.
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                                    canvas.clipOutPath(clipPath);
                                } else {
                                    canvas.clipPath(clipPath, Region.Op.XOR);
                                }
                                
                                // This antialiasing paint exists only inside this block. The
                                // labels below use the menu's own paint field.
                                Paint paint = new Paint();
                                paint.setAntiAlias(true);
                                
                                canvas.drawBitmap(background, matrix, paint);
                                canvas.restore();
                            }
                            
                            // Drawing back to front leaves item 0 on top while the items are
                            // stacked.
                            for (int i = items.size() - 1; i >= 0; i--) {
                                MenuItem item = (MenuItem) items.get(i);
                                
                                pathMeasure.getMatrix(item.currentOffset, matrix,
                                                PathMeasure.POSITION_MATRIX_FLAG);
                                matrix.postTranslate(ICON_OFFSET_X, 0);
                                canvas.drawBitmap(item.icon, matrix, null);
                                
                                RectF rect = new RectF(0, 0, item.bounds.width(),
                                                item.bounds.height());
                                matrix.mapRect(rect);
                                // Puts the label after the icon and centers it on the icon.
                                // drawText takes a baseline, so textHeight is added.
                                float tx = rect.left + item.icon.getWidth() + TEXT_GAP;
                                float ty = rect.top
                                                + (item.icon.getHeight() - item.textHeight)
                                                / 2;
                                canvas.drawText(item.label, tx, ty + item.textHeight, paint);
                            }
                            
                            // Advances each active animation after drawing. The step that reaches
                            // its target leaves the flag set, so one more frame shows the final
                            // positions before the next call clears the flag and redraws stop.
                            if (moving) {
                                moveToSelection();
                            }
                            if (expanding) {
                                expandItems();
                            }
                            if (collapsing) {
                                collapseItems();
                            }
                        }
                        
                    } finally {
                        // Posts only a canvas that was actually locked.
                        if (canvas != null) {
                            holder.unlockCanvasAndPost(canvas);
                        }
                    }
                }
                try {
                    // A 32 ms sleep gives roughly 30 frames per second, and it also runs while
                    // idle.
                    Thread.sleep(32);
                } catch (final InterruptedException e) {
                    e.printStackTrace();
                } 
            }
        }
        
        /**
         * Blocks until run() returns, retrying the join after any interrupt. It then drops the
         * reference so the next surfaceCreated makes a new thread.
         */
        public void stopAndJoin() {
            requestStop();
            boolean retry = true;
            while (retry) {
                try {
                    join();
                    retry = false;
                } catch (final InterruptedException iex) {
                }
            }
            renderThread = null;
        }
    }
    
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
     * textHeight; the step methods then change only currentOffset.
     */
    public static class MenuItem {
        
        private Bitmap icon;
        
        private String label;
        
        /**
         * Distance along the curve where the item rests while the menu is open.
         */
        private int targetOffset;
        
        /**
         * Distance at which the item is drawn now. It starts at item 0's target.
         */
        private float currentOffset;
        
        private float spacing;
        
        /**
         * Pixels moved per frame. It stays 0 for item 0.
         */
        private float speed;
        
        /**
         * Touch hit box in view coordinates, placed at the resting position.
         */
        private RectF bounds;
        
        private float textHeight;
        
        public MenuItem(final Bitmap icon, final String label) {
            super();
            this.icon = icon;
            this.label = label;
        }
    }
    
    /**
     * Given in dp and scaled by density when the curve is built.
     */
    private Point startPoint, endPoint;
    
    private ArrayList items;
    
    private Paint paint;
    
    private Bitmap background;
    
    /**
     * Drawn at the bottom-left of every frame.
     */
    private Bitmap shadow;
    
    private int state;
    
    /**
     * moving, expanding and collapsing are set from touch handling or the step methods. The render
     * loop draws only while at least one of them is true.
     */
    private boolean moving;
    
    private boolean expanding;
    
    private boolean collapsing;
    
    private boolean selecting;
    
    /**
     * Distance along the curve where the glow is drawn. Zero means nothing has been highlighted
     * since open.
     */
    private float selectedOffset;
    
    private MenuItem selectedItem;
    
    private MenuListener listener;
    
    private PathMeasure pathMeasure;
    
    private float touchStartX, touchStartY;
    
    private Path path, clipPath;
    
    /**
     * Null between stopAndJoin and the next surfaceCreated.
     */
    private RenderThread renderThread;
    
    public static final int STATE_HIDDEN = 0;

    public static final int STATE_ANIMATING = 1;

    public static final int STATE_OPEN = 2;

    private static final int STATE_DEFAULT = CurveMenuSurfaceView.STATE_ANIMATING;
    
    private static final int TEXT_GAP = AppGlobals.dpToPx(5f);
    
    private static final int MENU_START_OFFSET = AppGlobals.dpToPx(45);
    
    private static final int ITEM_SPACING = AppGlobals.dpToPx(80);
    
    private static final int ICON_OFFSET_X = AppGlobals.dpToPx(9);
    
    /**
     * Distance the highlight moves per rendered frame.
     */
    private static final int CURVE_STEP = AppGlobals.dpToPx(30);
    
    private static final int MENU_PADDING = AppGlobals.dpToPx(40f);
    
    private static final int BOUNDS_PADDING = AppGlobals.dpToPx(10f);
    
    private static final int SMALL_PADDING = AppGlobals.dpToPx(5f);
    
    /**
     * The thread is created here but starts only in surfaceCreated, once there is a surface to
     * draw on.
     */
    public CurveMenuSurfaceView(final Context context,
                    final Point startPoint,
                    final Point endPoint,
                    final ArrayList items) {
        super(context);
        
        // setLayerType exists from API 11 on.
        if (AppGlobals.getSdkVersion() > 10) {
            setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        }
        
        this.startPoint = startPoint;
        this.endPoint = endPoint;
        this.items = items;
        
        paint = new Paint();
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(Color.WHITE);
        paint.setTextSize(20 * AppGlobals.density);
        paint.setAntiAlias(true);
        
        final BitmapFactory.Options opts = AppGlobals.newBitmapOptions();
        
        background = BitmapFactory.decodeResource(getResources(), R.drawable.bluelight, opts);
        shadow = BitmapFactory.decodeResource(getResources(), R.drawable.curvemenu_shadow, opts);
        state = CurveMenuSurfaceView.STATE_HIDDEN;
        setVisibility(View.GONE);
        
        initRenderThread();
    }
    
    @Override
    public void surfaceChanged(final SurfaceHolder holder,
                               final int format,
                               final int width,
                               final int height) {
    }
    
    /**
     * Recreates the thread if an earlier surface was destroyed. The curve is built here on the UI
     * thread, where the view's height is known, before the thread first reads it.
     */
    @Override
    public void surfaceCreated(final SurfaceHolder holder) {
        setWillNotDraw(false);
        if (renderThread == null) {
            initRenderThread();
        }
        if (path == null) {
            path = new Path();
            final int sx = AppGlobals.dpToPx(startPoint.x);
            path.moveTo(sx, getHeight());
            path.quadTo(sx,
                            getHeight() - startPoint.y * AppGlobals.density,
                            endPoint.x * AppGlobals.density,
                            getHeight() - endPoint.y * AppGlobals.density);
            clipPath = new Path(path);
            clipPath.lineTo(endPoint.x * AppGlobals.density, getHeight());
            pathMeasure = new PathMeasure(path, false);
            layoutItems();
        }
        renderThread.start();
    }
    
    @Override
    public void surfaceDestroyed(final SurfaceHolder holder) {
        // Waits for the thread to finish so that it does not lock a canvas on a destroyed surface.
        renderThread.stopAndJoin();
    }
    
    /**
     * Registers this view for surface callbacks. Putting the surface on top with a translucent
     * format lets only the drawn pixels cover what lies beneath.
     */
    private void initRenderThread() {
        final SurfaceHolder holder = getHolder();
        holder.addCallback(this);
        
        setZOrderOnTop(true);
        
        holder.setFormat(PixelFormat.TRANSLUCENT);
        
        renderThread = new RenderThread(holder);
        
    }
    
    /**
     * Requires pathMeasure. Example at density 1: item 1 gets target 45 + 80 = 125 and speed 125 /
     * 3 ≈ 41.7, so it covers the 80 px from item 0's offset in two frames.
     */
    private void layoutItems() {
        final Matrix matrix = new Matrix();
        float lastOffset = 0;
        
        for (int i = 0; i < items.size(); i++) {
            final MenuItem item = (MenuItem) items.get(i);
            final Rect textBounds = new Rect();
            paint.getTextBounds(item.label, 0, item.label.length(), textBounds);
            final float w = item.icon.getWidth() + TEXT_GAP + textBounds.width();
            float h = item.icon.getHeight();
            h = h > textBounds.height() ? h : textBounds.height();
            
            item.targetOffset = MENU_START_OFFSET + CurveMenuSurfaceView.ITEM_SPACING * i;
            pathMeasure.getMatrix(item.targetOffset, matrix, PathMeasure.POSITION_MATRIX_FLAG);
            
            item.bounds = new RectF(0, 0, w, h);
            matrix.mapRect(item.bounds);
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
    
    public void setMenuListener(final MenuListener listener) {
        this.listener = listener;
    }
    
    @Override
    protected void onLayout(final boolean changed,
                            final int left,
                            final int top,
                            final int right,
                            final int bottom) {
    }
    
    /**
     * The new settings appear in the next frame the thread draws. Hit boxes keep the text size
     * they were laid out with.
     */
    public void setTextConfig(final int color, final int textSize, final Typeface typeface) {
        paint.setColor(color);
        paint.setTextSize(textSize);
        paint.setTypeface(typeface);
        postInvalidate();
    }
    
    /**
     * Only works from HIDDEN. The posted first step sets expanding, which starts the thread's
     * redraws.
     */
    public void open() {
        if (state == CurveMenuSurfaceView.STATE_HIDDEN) {
            selectedOffset = 0;
            setVisibility(View.VISIBLE);
            state = CurveMenuSurfaceView.STATE_ANIMATING;
            post(new Runnable() {
                
                @Override
                public void run() {
                    expandItems();
                }
            });
        }
    }
    
    /**
     * Only works from OPEN. The first step runs here, and the render thread runs the rest.
     */
    public void close() {
        if (state == CurveMenuSurfaceView.STATE_OPEN) {
            state = CurveMenuSurfaceView.STATE_ANIMATING;
            collapseItems();
        }
    }
    
    /**
     * Performs one frame: items not yet at rest move by speed, clamped to their target. When
     * nothing moved, the menu becomes OPEN and expanding is cleared.
     */
    private void expandItems() {
        boolean animating = false;
        for (int i = 0; i < items.size(); i++) {
            final MenuItem item = (MenuItem) items.get(i);
            if (item.currentOffset != item.targetOffset) {
                item.currentOffset += item.speed;
                item.currentOffset = item.currentOffset < item.targetOffset ? item.currentOffset : item.targetOffset;
                animating = true;
            }
        }
        
        if (animating) {
            expanding = true;
        } else {
            state = CurveMenuSurfaceView.STATE_OPEN;
            expanding = false;
        }
    }
    
    /**
     * Pulls every item back toward item 0's target, clamped. When all have arrived, the menu
     * becomes HIDDEN. The visibility change is posted because this usually runs on the render
     * thread.
     */
    private void collapseItems() {
        final float m = ((MenuItem) items.get(0)).targetOffset;
        
        boolean animating = false;
        for (int i = 0; i < items.size(); i++) {
            final MenuItem item = (MenuItem) items.get(i);
            if (item.currentOffset != m) {
                item.currentOffset -= item.speed;
                item.currentOffset = item.currentOffset > m ? item.currentOffset : m;
                animating = true;
            }
        }
        
        if (animating) {
            collapsing = true;
        } else {
            collapsing = false;
            state = CurveMenuSurfaceView.STATE_HIDDEN;
            post(new Runnable() {
                
                @Override
                public void run() {
                    setVisibility(View.GONE);
                }
            });
        }
    }
    
    /**
     * Steps the highlight by CURVE_STEP toward the selected item. Example at density 1, from 45 to
     * 205: 75, 105, 135, 165, 195, then 225 clamps to 205. selectedItem is read once so a
     * concurrent touch cannot switch targets mid-step.
     */
    private void moveToSelection() {
        synchronized (getHolder()) {
            final MenuItem selectedItem = this.selectedItem;
            if (state == CurveMenuSurfaceView.STATE_OPEN) {
                if (selectedItem != null && selectedOffset != selectedItem.targetOffset) {
                    moving = true;
                    if (selectedOffset < selectedItem.targetOffset) {
                        selectedOffset += CurveMenuSurfaceView.CURVE_STEP;
                        selectedOffset = selectedOffset < selectedItem.targetOffset ? selectedOffset : selectedItem.targetOffset;
                    } else {
                        selectedOffset -= CurveMenuSurfaceView.CURVE_STEP;
                        selectedOffset = selectedOffset > selectedItem.targetOffset ? selectedOffset : selectedItem.targetOffset;
                    }
                } else {
                    moving = false;
                }
            }
        }
    }
    
    @Override
    public boolean onTouchEvent(final MotionEvent event) {
        // Touches are consumed but ignored unless the menu is fully open.
        if (state != CurveMenuSurfaceView.STATE_OPEN) {
            return true;
        }
        
        final float x = event.getX();
        final float y = event.getY();
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_MOVE:
                MenuItem selectedItem = null;
                // The first item in list order whose hit box contains the point wins.
                for (final Iterator iter = items.iterator(); iter.hasNext();) {
                    final MenuItem item = (MenuItem) iter.next();
                    if (item.bounds.contains(x, y)) {
                        selectedItem = item;
                        break;
                    }
                }
                // Acts only when a different item is hit. Moving outside every box keeps the last
                // highlight.
                if (selectedItem != null && (selectedItem != this.selectedItem || this.selectedItem == null)) {
                    this.selectedItem = selectedItem;
                    
                    // The first highlight since open jumps straight to the item. Setting moving
                    // triggers one redraw, after which moveToSelection finds the offset in place
                    // and clears the flag.
                    if (this.selectedOffset == 0) {
                        this.selectedOffset = this.selectedItem.targetOffset;
                        moving = true;
                    } else {
                        // Takes the first step toward the new item and sets moving, so the render
                        // thread continues the slide.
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
