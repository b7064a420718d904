/*
 * Shows a pop-up menu of three items laid out along a quadratic curve rising from the bottom-left
 * corner, with a glow that slides along the curve to the item under the finger. The constructor
 * builds the background and bottom-left center area, then posts initMenu, which needs the measured
 * height to build the curve, the item slots and the lighting surface. show and hide drive a state
 * field from CLOSED through OPENING to OPEN and through CLOSING back, with the per-item animation
 * listeners making the final change. A touch listener selects items while open, reports the choice
 * through MenuListener and reorders slots for the next opening. A render thread on the lighting
 * surface repaints the glow, sharing selectedItem and currentDistance with the touch code.
 */
package com.torvedor.talkbox.view;

import android.content.Context;
import android.graphics.Bitmap;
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
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.Pair;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.torvedor.talkbox.R;
import com.torvedor.talkbox.theme.ThemePluginManager;

import java.util.HashMap;

import unnamed.AppGlobals;
import unnamed.HintCallback;
import unnamed.PathAnimation;
import unnamed.Preferences;

/**
 * Curved pop-up menu offering voice, text and photo items
 */
public class CurveMenu extends FrameLayout
{
    /**
     * Length of every fade and path animation, in milliseconds.
     */
    private static final int ANIMATION_DURATION = 200;
    /**
     * Distance in pixels along the curve where the first slot sits and where path animations start
     * and end; slot i sits at ARC_START_OFFSET + i * ARC_ITEM_SPACING, that is 45, 145 and 245 dp.
     */
    private static final int ARC_START_OFFSET = AppGlobals.dpToPx(45);
    private static final int ARC_ITEM_SPACING = AppGlobals.dpToPx(100);
    /**
     * Pixels the glow moves along the curve per render step; a 100 dp jump between neighbouring
     * slots takes three steps (40, 40, then a clamped 20).
     */
    private static final int ANGLE_STEP = AppGlobals.dpToPx(40);

    /**
     * Item ids; they key itemResources and are the values passed to MenuListener.onItemSelected.
     */
    public static final int ITEM_VOICE = 0;
    public static final int ITEM_TEXT = 1;
    public static final int ITEM_PHOTO = 2;

    /**
     * Curve points in dp, measured from the view's bottom-left corner upwards; initMenu scales
     * them by density.
     */
    private static Point CURVE_START = new Point(13, 254);
    private Point CURVE_END = new Point(320, 422);

    /**
     * Size of the bottom-left centerArea, whose touch dismisses the menu while it is closed.
     */
    private static final int MENU_WIDTH = AppGlobals.dpToPx(61);
    private static final int MENU_HEIGHT = AppGlobals.dpToPx(69);

    /**
     * show moves CLOSED to OPENING and the item show listeners move it to OPEN; hide moves it to
     * CLOSING and the hide listeners back to CLOSED. Only OPEN accepts item selection and only
     * CLOSED accepts the dismiss tap.
     */
    public static final int STATE_CLOSED = 0;
    public static final int STATE_OPENING = 1;
    public static final int STATE_OPEN = 2;
    public static final int STATE_CLOSING = 3;

    private int state;
    /**
     * Passed unchanged to callback.showHint when an item's show animation ends.
     */
    private int callbackArg;

    /**
     * Bounds of the curve area that the render thread locks and repaints; set in initMenu.
     */
    private Rect lightingRect;

    private Path curvePath;
    private PathMeasure curveMeasure;

    private MenuItem[] menuItems;
    private MenuItem selectedItem;

    /**
     * Item id shown in each slot; slot i takes itemOrder[i] on every show, so swapping entries
     * reorders the next opening.
     */
    private int[] itemOrder;

    /**
     * Shared fades added to each item's AnimationSet alongside its own path animation.
     */
    private Animation showAnimation = new AlphaAnimation(0f, 1f);
    private Animation hideAnimation = new AlphaAnimation(1f, 0f);
    /**
     * Distance along curvePath where the glow is centred; 0 means no item has been lit since show.
     */
    private int currentDistance;

    private FrameLayout backgroundLayer;
    private ImageView backgroundImage;
    private FrameLayout centerArea;
    private CurveLightingView lightingView;

    /**
     * Maps an item id to a Pair of its theme Drawable and its string resource id.
     */
    private HashMap itemResources;

    private HintCallback callback;

    /**
     * Set at the end of initMenu; touches are ignored until then.
     */
    private boolean initialized;
    private boolean enabled = true;

    public interface MenuListener
    {
        void onItemSelected(int item);
        void onMenuDismissed();
    }

    public ImageView getBackgroundImage()
    {
        return backgroundImage;
    }

    public int getState()
    {
        return state;
    }

    @Override
    public void setEnabled(boolean enabled)
    {
        this.enabled = enabled;
    }

    /**
     * Builds the background layer and centerArea at once but defers initMenu, which reads
     * getHeight(), through post so it runs after the constructor returns; the menu starts CLOSED
     * with its background invisible.
     */
    public CurveMenu(final Context context, final int initialItem, final MenuListener listener)
    {
        super(context);

        // setLayerType exists only from API 11 on, hence the version guard.
        if (AppGlobals.getSdkVersion() > 10)
        {
            setLayerType(FrameLayout.LAYER_TYPE_SOFTWARE, null);
        }

        state = STATE_CLOSED;

        ThemePluginManager themeManager = AppGlobals.application.getServices().getThemePluginManager();

        backgroundLayer = new FrameLayout(context);
        backgroundLayer.setBackgroundResource(R.drawable.black_background);
        backgroundLayer.setVisibility(View.INVISIBLE);

        FrameLayout.LayoutParams bgLayerParams = new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        bgLayerParams.gravity = Gravity.BOTTOM | Gravity.LEFT;

        backgroundImage = new ImageView(context);
        backgroundImage.setImageBitmap(themeManager.getThemeBitmap(Preferences.getCurrentTheme(), "theme_curvemenu_background"));
        backgroundImage.setAdjustViewBounds(true);
        backgroundImage.setScaleType(ImageView.ScaleType.CENTER_CROP);
        backgroundLayer.addView(backgroundImage, bgLayerParams);

        addView(backgroundLayer, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));

        centerArea = new FrameLayout(context);

        FrameLayout.LayoutParams centerAreaParams = new FrameLayout.LayoutParams(MENU_WIDTH, MENU_HEIGHT);
        centerAreaParams.gravity = Gravity.BOTTOM | Gravity.LEFT;
        addView(centerArea, centerAreaParams);

        itemResources = new HashMap();
        // Each entry holds the theme drawable and the label resource for one item id;
        // MenuItem.setItem casts entries back to these types.
        itemResources.put(ITEM_VOICE, Pair.create(themeManager.getThemeDrawable(Preferences.getCurrentTheme(), "theme_curvemenu_voice"), R.string.Talk));
        itemResources.put(ITEM_TEXT, Pair.create(themeManager.getThemeDrawable(Preferences.getCurrentTheme(), "theme_curvemenu_text"), R.string.Text));
        itemResources.put(ITEM_PHOTO, Pair.create(themeManager.getThemeDrawable(Preferences.getCurrentTheme(), "theme_curvemenu_photo"), R.string.Photo));

        showAnimation.setDuration(ANIMATION_DURATION);
        showAnimation.setRepeatMode(0);
        showAnimation.setRepeatCount(0);
        showAnimation.setInterpolator(new AccelerateInterpolator());
        hideAnimation.setDuration(ANIMATION_DURATION);
        hideAnimation.setRepeatMode(0);
        hideAnimation.setRepeatCount(0);
        hideAnimation.setInterpolator(new AccelerateInterpolator());

        setClickable(false);
        setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event)
            {
                boolean handled = false;

                // Touches before initMenu has run, or while disabled, fall through unhandled.
                if (enabled && initialized)
                {
                    float x = event.getX();
                    float y = event.getY();

                    switch (event.getAction())
                    {
                        case MotionEvent.ACTION_DOWN:
                        case MotionEvent.ACTION_MOVE:
                            if (state == STATE_OPEN)
                            {
                                MenuItem item = null;
                                Rect itemRect = new Rect();

                                // The first slot whose hit rect contains the finger wins; the
                                // touch coordinates and the children's hit rects share this
                                // layout's frame.
                                for (int i = 0; i < 3; i++)
                                {
                                    menuItems[i].layout.getHitRect(itemRect);
                                    if (itemRect.contains((int)x, (int)y))
                                    {
                                        item = menuItems[i];
                                        break;
                                    }
                                }

                                if (item != null)
                                {
                                    // Only a change of item moves the glow; moving within the same
                                    // item does nothing.
                                    if (item != selectedItem || selectedItem == null)
                                    {
                                        selectedItem = item;
                                        // First selection since show: the glow jumps straight to
                                        // the item instead of sliding from the curve start.
                                        if (currentDistance == 0)
                                        {
                                            currentDistance = selectedItem.angle;
                                            lightingView.setDrawing(true);
                                        }
                                        else if (!lightingView.isDrawing())
                                        {
                                            // The lighting is idle, so one step starts it;
                                            // updateAngle turns drawing on and the render thread
                                            // keeps stepping until the glow reaches the item.
                                            lightingView.updateAngle();
                                        }
                                    }
                                }
                            }
                            else if (state == STATE_CLOSED)
                            {
                                Rect centerAreaRect = new Rect();
                                centerArea.getHitRect(centerAreaRect);

                                // A touch on the bottom-left centerArea while closed dismisses the
                                // menu and consumes the event; elsewhere it passes through.
                                if (centerAreaRect.contains((int)x, (int)y))
                                {
                                    listener.onMenuDismissed();
                                    handled = true;
                                }
                            }

                            break;

                        case MotionEvent.ACTION_UP:
                            if (state == STATE_OPEN)
                            {
                                if (selectedItem != null)
                                {
                                    // Only the middle slot, position 1, is swapped into slot 0, so
                                    // on the next show the chosen item comes first; picking slot 0
                                    // or 2 keeps the order. Example: [TEXT, VOICE, PHOTO] with
                                    // VOICE lifted in slot 1 becomes [VOICE, TEXT, PHOTO].
                                    if (selectedItem.position != 0 && selectedItem.position != 2)
                                    {
                                        swap(itemOrder, 0, selectedItem.position);
                                    }

                                    listener.onItemSelected(selectedItem.itemIndex);
                                    selectedItem = null;
                                }

                                // Lifting the finger while open always closes the menu, with or
                                // without a selection.
                                hide();
                                handled = true;
                            }

                            break;
                    }
                }

                return handled;
            }
        });

        post(new Runnable() {
            @Override
            public void run()
            {
                initMenu(context, initialItem);
            }
        });
    }

    /**
     * Builds the curve from the measured height, as a quadratic from the bottom edge at
     * CURVE_START.x up to CURVE_END. It then places three item layouts at fixed distances along
     * the curve, each with path animations running between ARC_START_OFFSET and its own distance.
     * Later calls return at once because initialized is set.
     */
    public void initMenu(Context context, int initialItem)
    {
        if (initialized)
            return;

        menuItems = new MenuItem[3];
        curvePath = new Path();
        int startX = AppGlobals.dpToPx(CURVE_START.x);
        curvePath.moveTo(startX, getHeight());
        curvePath.quadTo(startX, getHeight() - CURVE_START.y * AppGlobals.density, CURVE_END.x * AppGlobals.density, getHeight() - CURVE_END.y * AppGlobals.density);

        // The same curve shifted 9 dp left and closed with a line straight down to the bottom
        // edge; the render thread clips the glow out of this shape.
        Path lightingPath = new Path();
        int lightingStartX = startX - AppGlobals.dpToPx(9);
        lightingPath.moveTo(lightingStartX, getHeight());
        lightingPath.quadTo(lightingStartX, getHeight() - CURVE_START.y * AppGlobals.density, CURVE_END.x * AppGlobals.density, getHeight() - CURVE_END.y * AppGlobals.density);
        lightingPath.lineTo(CURVE_END.x * AppGlobals.density, getHeight());

        lightingView = new CurveLightingView(context, lightingPath);
        addView(lightingView, new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

        // Spans from the curve's start x to its end x and from the end point's height down to the
        // bottom, covering where the glow is drawn.
        lightingRect = new Rect(startX, (int)(getHeight() - CURVE_END.y * AppGlobals.density), (int)(CURVE_END.x * AppGlobals.density), getHeight());

        curveMeasure = new PathMeasure(curvePath, false);
        Matrix matrix = new Matrix();

        itemOrder = new int[3];

        // Slots are built from 2 down to 0, so slot 0 is added last and drawn above the others.
        for (int i = 2; i >= 0; i--)
        {
            LinearLayout oneItem = new LinearLayout(getContext());
            oneItem.setGravity(Gravity.CENTER_VERTICAL);

            ImageView itemImage = new ImageView(getContext());

            // the initial item takes the first slot and swaps places with the voice item
            int item;
            // Example with initialItem TEXT: slot 2 gets PHOTO, slot 1 (equal to initialItem) gets
            // VOICE and slot 0 gets TEXT, giving [TEXT, VOICE, PHOTO]; with VOICE the order is
            // [VOICE, TEXT, PHOTO].
            if (initialItem != ITEM_VOICE)
            {
                if (i == 0)
                {
                    item = initialItem;
                }
                else if (i == initialItem)
                {
                    item = ITEM_VOICE;
                }
                else
                {
                    item = i;
                }
            }
            else
            {
                item = i;
            }
            itemOrder[i] = item;

            itemImage.setImageDrawable((Drawable)((Pair)itemResources.get(item)).first);

            TextView itemText = new TextView(getContext());
            itemText.setText(((Integer) ((Pair) itemResources.get(item)).second).intValue());
            itemText.setTextColor(Color.WHITE);
            itemText.setTextSize(18);
            itemText.setTypeface(null, Typeface.BOLD);

            oneItem.addView(itemImage, new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

            LinearLayout.LayoutParams textParams = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            textParams.leftMargin = AppGlobals.dpToPx(5);
            oneItem.addView(itemText, textParams);

            // Items stay hidden until show makes them visible.
            oneItem.setVisibility(View.GONE);

            int fractionAngle = ARC_START_OFFSET + ARC_ITEM_SPACING * i;
            // With POSITION_MATRIX_FLAG the matrix is only a translation to the curve point, so
            // mapping the unit rect puts that point in its left and top.
            curveMeasure.getMatrix(fractionAngle, matrix, PathMeasure.POSITION_MATRIX_FLAG);

            RectF startRect = new RectF(0, 0, 1, 1);
            matrix.mapRect(startRect);

            FrameLayout.LayoutParams oneItemParams = new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            oneItemParams.gravity = Gravity.TOP | Gravity.LEFT;
            // The margins put the item's top-left corner on its curve point.
            oneItemParams.leftMargin = (int)startRect.left;
            oneItemParams.topMargin = (int)startRect.top;
            oneItem.setLayoutParams(oneItemParams);

            addView(oneItem);

            // Holds the negated item position and is given to both path animations; the show
            // animation runs from ARC_START_OFFSET to fractionAngle and the hide animation back
            // again.
            Matrix translateMatrix = new Matrix();
            translateMatrix.setTranslate(-startRect.left, -startRect.top);

            PathAnimation showAnimation = new PathAnimation(curvePath, ARC_START_OFFSET, fractionAngle, PathMeasure.POSITION_MATRIX_FLAG, translateMatrix, null);
            showAnimation.setDuration(ANIMATION_DURATION);
            showAnimation.setInterpolator(new AccelerateInterpolator());
            PathAnimation hideAnimation = new PathAnimation(curvePath, fractionAngle, ARC_START_OFFSET, PathMeasure.POSITION_MATRIX_FLAG, translateMatrix, null);
            hideAnimation.setDuration(ANIMATION_DURATION);
            hideAnimation.setInterpolator(new AccelerateInterpolator());

            menuItems[i] = new MenuItem(oneItem, fractionAngle, itemImage, itemText, showAnimation, hideAnimation);
            menuItems[i].position = i;
        }

        initialized = true;
    }

    public boolean isInitialized()
    {
        return initialized;
    }

    private void swap(int[] arr, int idx1, int idx2)
    {
        int temp = arr[idx1];
        arr[idx1] = arr[idx2];
        arr[idx2] = temp;
    }

    /**
     * Starts opening: it records the hint callback, resets currentDistance so the first touched
     * item lights at once, fades the background in, and starts each slot's animation with its item
     * from itemOrder. state becomes OPEN only in the item show listeners.
     */
    public void show(HintCallback callback, int arg)
    {
        this.callback = callback;
        callbackArg = arg;

        state = STATE_OPENING;
        currentDistance = 0;

        setClickable(true);

        backgroundLayer.setVisibility(View.VISIBLE);

        Animation fadeIn = new AlphaAnimation(0f, 1f);
        fadeIn.setDuration(ANIMATION_DURATION);
        fadeIn.setRepeatMode(0);
        fadeIn.setRepeatCount(0);
        fadeIn.setInterpolator(new AccelerateInterpolator());
        backgroundLayer.startAnimation(fadeIn);

        for (int i = 0; i < 3; i++)
        {
            int itemId = itemOrder[i];
            MenuItem item = menuItems[i];
            item.setItem(itemId);
            item.show();
        }
    }

    /**
     * Starts closing. It turns drawing on so the render thread keeps refreshing the glow area,
     * which only clears it once ACTION_UP has nulled selectedItem; updateAngle changes nothing
     * outside OPEN, so drawing stays on. It then fades the background out and runs each item's
     * hide animation, and the hide listeners return state to CLOSED.
     */
    public void hide()
    {
        setBackgroundDrawable(null);
        setClickable(false);

        lightingView.setDrawing(true);
        state = STATE_CLOSING;

        Animation fadeOut = new AlphaAnimation(1f, 0f);
        fadeOut.setDuration(ANIMATION_DURATION);
        fadeOut.setRepeatMode(0);
        fadeOut.setRepeatCount(0);
        fadeOut.setInterpolator(new AccelerateInterpolator());
        fadeOut.setAnimationListener(hideAnimationListener);
        backgroundLayer.startAnimation(fadeOut);

        for (int i = 0; i < 3; i++)
        {
            menuItems[i].hide();
        }
    }

    /**
     * Hides the background layer once its fade-out ends, so it no longer covers the screen.
     */
    private Animation.AnimationListener hideAnimationListener = new Animation.AnimationListener() {
        @Override
        public void onAnimationStart(Animation animation) {}

        @Override
        public void onAnimationEnd(Animation animation)
        {
            backgroundLayer.setVisibility(View.GONE);
        }

        @Override
        public void onAnimationRepeat(Animation animation) {}
    };

    /**
     * One slot on the curve, holding its layout, icon and label, the path animations to and from
     * its curve point, and the slot position and item id it shows. angle is the slot's distance
     * along curvePath in pixels, which the glow moves towards.
     */
    class MenuItem
    {
        public LinearLayout layout;
        public PathAnimation showAnimation;
        public PathAnimation hideAnimation;
        public int angle;
        public ImageView icon;
        public TextView label;
        public boolean animating = false;
        public int itemIndex;
        public int position;

        public MenuItem(LinearLayout layout, int angle, ImageView icon, TextView label, PathAnimation showAnimation, PathAnimation hideAnimation)
        {
            this.layout = layout;
            this.angle = angle;
            this.icon = icon;
            this.label = label;
            this.showAnimation = showAnimation;
            this.hideAnimation = hideAnimation;

            showAnimation.setAnimationListener(showListener);
            hideAnimation.setAnimationListener(hideListener);
        }

        public void setItem(final int item)
        {
            itemIndex = item;
            icon.setImageDrawable((Drawable)((Pair)itemResources.get(item)).first);
            label.setText(((Integer)((Pair)itemResources.get(item)).second).intValue());
        }

        public void show()
        {
            layout.setVisibility(View.VISIBLE);

            AnimationSet set = new AnimationSet(false);
            set.addAnimation(showAnimation);
            // AnimationSet(false) lets each child keep its own interpolator; the path move and the
            // shared fade run together.
            set.addAnimation(CurveMenu.this.showAnimation);
            layout.startAnimation(set);
        }

        public void hide()
        {
            AnimationSet set = new AnimationSet(false);
            set.addAnimation(hideAnimation);
            set.addAnimation(CurveMenu.this.hideAnimation);
            layout.startAnimation(set);
        }

        /**
         * Runs for each slot: every completed show animation fires showHint, and state becomes
         * OPEN once no slot is flagged as animating.
         */
        private Animation.AnimationListener showListener = new Animation.AnimationListener() {
            @Override
            public void onAnimationEnd(Animation animation)
            {
                if (callback != null)
                {
                    callback.showHint("textHintButton", callbackArg);
                }

                animating = false;

                boolean allFinished = true;

                for (MenuItem item : menuItems)
                {
                    if (item.animating)
                    {
                        allFinished = false;
                        break;
                    }
                }

                if (allFinished)
                {
                    state = STATE_OPEN;
                }
            }

            @Override
            public void onAnimationRepeat(Animation animation) {}

            @Override
            public void onAnimationStart(Animation animation)
            {
                animating = true;
            }
        };

        private Animation.AnimationListener hideListener = new Animation.AnimationListener() {
            @Override
            public void onAnimationEnd(Animation animation)
            {
                // The slot is hidden again after its hide animation; state becomes CLOSED once no
                // slot is flagged as animating.
                layout.setVisibility(View.GONE);

                animating = false;

                boolean allFinished = true;

                for (MenuItem item : menuItems)
                {
                    if (item.animating)
                    {
                        allFinished = false;
                        break;
                    }
                }

                if (allFinished)
                {
                    state = STATE_CLOSED;
                }
            }

            @Override
            public void onAnimationRepeat(Animation animation) {}

            @Override
            public void onAnimationStart(Animation animation)
            {
                animating = true;
            }
        };
    }

    /**
     * Transparent surface above the menu, where a render thread draws the lighting bitmap at
     * currentDistance along the curve, clipped out of lightingPath. The touch handling and the
     * render loop both move the glow through updateAngle, and drawing says whether the loop
     * repaints.
     */
    class CurveLightingView extends SurfaceView implements SurfaceHolder.Callback
    {
        private Bitmap lightingBitmap;
        private Path clipPath;
        private boolean drawing;

        private RenderThread renderThread;

        public CurveLightingView(Context context, Path clipPath)
        {
            super(context);

            this.clipPath = clipPath;

            this.lightingBitmap = null;
            lightingBitmap = AppGlobals.application.getServices().getThemePluginManager().getThemeBitmap(Preferences.getCurrentTheme(), "theme_curvemenu_lighting");

            setupRenderThread();
        }

        @Override
        public void surfaceCreated(SurfaceHolder holder)
        {
            // SurfaceView skips onDraw by default; this clears that flag when the surface appears.
            setWillNotDraw(false);

            // shutdown nulls renderThread, so a surface created again gets a fresh thread; the
            // thread is started only from NEW because a Thread cannot be started twice.
            if (renderThread == null)
            {
                setupRenderThread();
            }

            if (renderThread.getState() == Thread.State.NEW)
            {
                renderThread.start();
            }
        }

        @Override
        public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {}

        @Override
        public void surfaceDestroyed(SurfaceHolder holder)
        {
            renderThread.shutdown();
        }

        private void setupRenderThread()
        {
            SurfaceHolder holder = getHolder();
            holder.addCallback(this);
            // The surface sits above the window in a translucent format, so the glow blends over
            // the menu beneath.
            setZOrderOnTop(true);
            holder.setFormat(PixelFormat.TRANSLUCENT);

            renderThread = new RenderThread(holder);
        }

        class RenderThread extends Thread
        {
            private SurfaceHolder holder;
            private boolean running = true;
            /**
             * The first loop pass wipes lightingRect once, so the surface starts transparent.
             */
            private boolean needsClear = true;

            public RenderThread(SurfaceHolder holder)
            {
                this.holder = holder;
            }

            public void stopRunning()
            {
                running = false;
            }

            @Override
            public void run()
            {
                // Each pass sleeps 32 ms whether or not it draws, giving about 30 passes a second.
                while (running)
                {
                    if (needsClear)
                    {
                        Canvas canvas = holder.lockCanvas(lightingRect);
                        if (canvas != null)
                        {
                            canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
                            holder.unlockCanvasAndPost(canvas);
                        }

                        needsClear = false;
                    }

                    if (drawing)
                    {
                        Canvas canvas = null;

                        try
                        {
                            canvas = holder.lockCanvas(lightingRect);
                            if (canvas != null)
                            {
                                canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);

                                synchronized (holder)
                                {
                                    Matrix matrix = new Matrix();
                                    if (selectedItem != null)
                                    {
                                        // The matrix moves to the curve point at currentDistance;
                                        // subtracting half the bitmap size centres the bitmap on
                                        // it.
                                        curveMeasure.getMatrix(currentDistance, matrix, PathMeasure.POSITION_MATRIX_FLAG);
                                        matrix.postTranslate(-lightingBitmap.getWidth() / 2, -lightingBitmap.getHeight() / 2);
                                        canvas.save();
                                        // Clipping out clipPath leaves only the part of the
                                        // locked rect outside clipPath, so the glow is cut along
                                        // the curve.
                                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                                            canvas.clipOutPath(clipPath);
                                        } else {
                                            canvas.clipPath(clipPath, Region.Op.XOR);
                                        }
                                        Paint paint = new Paint();
                                        paint.setAntiAlias(true);
                                        canvas.drawBitmap(lightingBitmap, matrix, paint);
                                        canvas.restore();
                                    }

                                    // After each frame the glow takes one ANGLE_STEP toward the
                                    // selected item; on arrival updateAngle sets drawing false and
                                    // the loop stops repainting.
                                    if (CurveLightingView.this.isDrawing())
                                    {
                                        CurveLightingView.this.updateAngle();
                                    }
                                }
                            }
                        }
                        finally
                        {
                            if (canvas != null)
                            {
                                holder.unlockCanvasAndPost(canvas);
                            }
                        }
                    }

                    try
                    {
                        Thread.sleep(32);
                    }
                    catch (InterruptedException e)
                    {
                        e.printStackTrace();
                    }
                }
            }

            /**
             * Stops the loop, then waits for the thread to end, retrying join when interrupted so
             * the method returns only after the thread has finished; renderThread is then null for
             * surfaceCreated to rebuild.
             */
            public void shutdown()
            {
                stopRunning();
                boolean retry = true;
                while (retry)
                {
                    try
                    {
                        join();
                        retry = false;
                    }
                    catch (InterruptedException e)
                    {
                    }
                }

                renderThread = null;
            }
        }

        /**
         * Synchronized with updateAngle and isDrawing, which both the UI thread and the render
         * thread call.
         */
        public synchronized void setDrawing(boolean drawing)
        {
            this.drawing = drawing;
        }

        // moves the lighting one step along the curve towards the selected item
        private synchronized void updateAngle()
        {
            // Outside OPEN nothing changes, so drawing keeps its value.
            if (state == STATE_OPEN)
            {
                if (selectedItem != null && currentDistance != selectedItem.angle)
                {
                    this.drawing = true;
                    // Steps toward the target and clamps so it never overshoots. At density 1,
                    // going from 45 to 145 gives 85, 125, then 145, and the next call finds the
                    // two equal and sets drawing false.
                    if (currentDistance < selectedItem.angle)
                    {
                        currentDistance += ANGLE_STEP;
                        currentDistance = currentDistance < selectedItem.angle ? currentDistance : selectedItem.angle;
                    }
                    else
                    {
                        currentDistance -= ANGLE_STEP;
                        currentDistance = currentDistance > selectedItem.angle ? currentDistance : selectedItem.angle;
                    }
                }
                else
                {
                    this.drawing = false;
                }
            }
        }

        public synchronized boolean isDrawing()
        {
            return drawing;
        }
    }
}
