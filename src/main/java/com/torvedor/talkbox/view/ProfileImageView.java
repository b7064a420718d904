/*
 * Draws a profile picture inside a padded, shadowed content rectangle, in one of two modes. In
 * personal mode one avatar is stretched over the rectangle, with an optional change icon, a play
 * icon, a network badge and a frame drawn on top. In group mode three pictures are tiled as one
 * large left cell and two small stacked right cells, and each can be tinted grey. Setters store
 * bitmaps or flags, then clear the drawing cache and invalidate, so onDraw repaints from the
 * stored state. The play and frame bitmaps come from the current theme at construction, with
 * built-in fallbacks, and badges go through a static soft-reference cache shared by every
 * instance.
 */
package com.torvedor.talkbox.view;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Region;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

import com.torvedor.talkbox.R;

import java.lang.ref.SoftReference;
import java.util.HashMap;

import unnamed.AppGlobals;
import unnamed.PluginTheme;
import unnamed.Preferences;

public class ProfileImageView extends ImageView {
    public enum ProfileType { PERSONAL, GORUP }
    /**
     * Applied in init on SDK versions above 10, so the whole view is drawn in software, where the
     * shadow layer set on shadowPaint is rendered for the rectangle.
     */
    private static final int layerType           = View.LAYER_TYPE_SOFTWARE;
    /**
     * Multiplied over the pixels of group pictures whose filtered flag is set, which darkens them
     * toward grey.
     */
    private static final int tintColor           = Color.rgb(120, 120, 120);
    /**
     * Subtracted from the layout width and height to get the content size, both for drawing and
     * for the size group bitmaps are scaled to.
     */
    private static final int paddingWidth        = AppGlobals.dpToPx(11);
    private static final int paddingHeight       = AppGlobals.dpToPx(11);
    /**
     * Top-left corner of the content rectangle inside the view; every picture, icon and frame is
     * positioned relative to it.
     */
    private static final int offsetX             = AppGlobals.dpToPx(5);
    private static final int offsetY             = AppGlobals.dpToPx(3);
    private static final int iconWidth           = AppGlobals.dpToPx(14);
    private static final int iconHeight          = AppGlobals.dpToPx(14);
    /**
     * Maps a network code, boxed as an Integer, to a SoftReference holding its scaled badge; the
     * garbage collector can clear entries, and loadIcon then decodes them again.
     */
    private static HashMap iconCache             = new HashMap();

    private ProfileType type;
    /**
     * Holds one element in personal mode and three in group mode; onDraw reads slots by index, so
     * the length must match type.
     */
    private Bitmap[] bitmaps;
    private Drawable[] drawables;
    /**
     * One flag per group slot, chosen per call to the indexed setters; only allocated in group
     * mode.
     */
    private boolean[] filtered;
    private Paint borderPaint;
    private Paint shadowPaint;
    private Paint bitmapPaint;
    /**
     * Reused for every bitmap drawn in onDraw and reset or overwritten before each use.
     */
    private Matrix matrix;
    private Bitmap playBitmap;
    private Bitmap frameBitmap;
    private boolean showPlayImage;
    private int contentWidth;
    private int contentHeight;
    /**
     * In personal mode a non-null value means the content size is already computed; only setType
     * sets it back to null.
     */
    private RectF contentRect;
    /**
     * Zero draws no badge; see loadIcon for the codes that have one.
     */
    private int network                          = 0;
    private PorterDuffColorFilter tintFilter;

    /**
     * Group cell sizes are recomputed on each group draw; the width and height are also reused
     * there to size the play icon.
     */
    private int groupCellWidth;
    private int groupCellHeight;
    private int groupSmallWidth;
    private int groupSmallHeight;

    /**
     * Only allocated when switching to group mode, since only the group branch of onDraw clips
     * with it.
     */
    private Path clipPath;
    
    private boolean showProfileChangeIcon;
    private Bitmap changeIconBitmap;

    /**
     * Each constructor creates the paints, matrix and tint filter before init, because init
     * configures the paints.
     */
    public ProfileImageView(Context context) {
        super(context);
        borderPaint = new Paint();
        shadowPaint = new Paint();
        bitmapPaint = new Paint();
        matrix      = new Matrix();
        tintFilter  = new PorterDuffColorFilter( ProfileImageView.tintColor,
                                                 PorterDuff.Mode.MULTIPLY);
        init(context);
    }

    public ProfileImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        borderPaint = new Paint();
        shadowPaint = new Paint();
        bitmapPaint = new Paint();
        matrix      = new Matrix();
        tintFilter  = new PorterDuffColorFilter( ProfileImageView.tintColor,
                                                 PorterDuff.Mode.MULTIPLY);
        init(context);
    }

    public ProfileImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        borderPaint = new Paint();
        shadowPaint = new Paint();
        bitmapPaint = new Paint();
        matrix      = new Matrix();
        tintFilter  = new PorterDuffColorFilter( ProfileImageView.tintColor,
                                                 PorterDuff.Mode.MULTIPLY);
        init(context);
    }

    /**
     * Does nothing when the type is unchanged, so the current pictures survive repeated calls.
     * Personal mode starts from the default avatar; group mode starts with three null slots, and
     * onDraw draws nothing until all three are set. Clearing contentRect makes the next personal
     * draw measure the layout again.
     */
    public void setType( ProfileType type ) {
        if( this.type == type )
            return;
        this.type = type;
        if( type == ProfileType.PERSONAL ) {
            bitmaps = new Bitmap[1];
            bitmaps[0] = AppGlobals.application.getAvatarCache().getDefaultBitmap();
            bitmapPaint.setColorFilter( null );
            drawables = null;
            filtered = null;
            contentRect = null;
        } else {
            bitmaps = new Bitmap[3];
            drawables = new Drawable[3];
            filtered = new boolean[3];
            clipPath = new Path();
            contentRect = null;
        }
    }

    public ProfileType getType() {
        return this.type;
    }

    /**
     * With a slot set to null, onDraw skips drawing until pictures are supplied again: personal
     * mode needs slot 0, group mode needs all three.
     */
    public void clearBitmaps() {
        for( int i = 0, size = bitmaps.length; i < size; i++ )
            bitmaps[i] = null;
    }

    @Override
    public void setImageBitmap(Bitmap bm) {
        if( this.type == ProfileType.PERSONAL ) {
            if( bm != null )
                bitmaps[0] = bm;
            else
                bitmaps[0] = AppGlobals.application.getAvatarCache().getDefaultBitmap();
            destroyDrawingCache();
            invalidate();
        }
    }
    /**
     * Ignored unless in group mode; index must be 0 to 2. While the layout width is still 0 the
     * store is posted to the view's message queue, so that setBitmapAt scales against a real size.
     */
    public void setImageBitmap(final Bitmap bm, final int index, final boolean filtered) {
        if( this.type == ProfileType.GORUP ) {
            assert( index >= 0 && index < 3 );
            if( getLayoutParams().width != 0 ) {
                setBitmapAt(bm, index, filtered);
            } else {
                post( new Runnable() {
                    @Override
                    public void run() {
                        setBitmapAt( bm, index, filtered );
                    }
                } );
            }
        }
    }

    /**
     * Non-BitmapDrawable values and null are ignored. The drawable is kept for getDrawables, and
     * its bitmap follows the same immediate-or-posted path as the indexed setImageBitmap.
     */
    public void setImageDrawable(final Drawable d, final int index, final boolean filtered) {
        assert( index >= 0 && index < 3 );
        if( d != null && d instanceof BitmapDrawable ) {
            this.drawables[index] = d;
            final Bitmap bm = ((BitmapDrawable)d).getBitmap();
            if( getLayoutParams().width != 0 ) {
                setBitmapAt( bm, index, filtered );
            } else {
                post( new Runnable() {
                    @Override
                    public void run() {
                        setBitmapAt( bm, index, filtered );
                    }
                } );
            }
        }
    }

    /**
     * A null bitmap becomes the default avatar. The stored bitmap is replaced by a scaled copy
     * whenever its size differs from the content size; for example, with 22 px padding a 100 x 100
     * layout gives a 78 x 78 target.
     */
    private void setBitmapAt( Bitmap bm, int index, boolean filtered ) {
        if( bm != null )
            this.bitmaps[index] = bm;
        else
            this.bitmaps[index] = AppGlobals.application.getAvatarCache().getDefaultBitmap();

        this.filtered[index] = filtered;
        int tw = getLayoutParams().width - ProfileImageView.paddingWidth;
        int th = getLayoutParams().height - ProfileImageView.paddingHeight;
        if( tw != this.bitmaps[index].getWidth()
            || th != this.bitmaps[index].getHeight() ) {
            this.bitmaps[index] = Bitmap.createScaledBitmap(
                this.bitmaps[index], tw, th, true
            );
        }
        // Repaints only once all three slots are filled, so a partly loaded group is never drawn.
        refreshIfReady();
    }

    /**
     * Reads slots 0 to 2, so it is only valid on the three-element group array.
     */
    private void refreshIfReady()
    {
        boolean ready = this.bitmaps[0] != null
                && this.bitmaps[1] != null && this.bitmaps[2] != null;
        
        if( ready ) {
            destroyDrawingCache();
            invalidate();
        }
    }

    public Drawable[] getDrawables() {
        return this.drawables;
    }

    /**
     * The null check on bitmaps covers calls made before init has created the array. Outside that
     * case the bitmap goes into slot 0 in either mode, without the scaling that setBitmapAt
     * applies.
     */
    @Override
    public void setImageDrawable(Drawable d) {
        super.setImageDrawable(d);
        if( d != null && bitmaps != null && d instanceof BitmapDrawable ) {
            bitmaps[0] = ((BitmapDrawable)d).getBitmap();
            destroyDrawingCache();
            invalidate();
        }
    }

    /**
     * Repaints even when the code is unchanged, unlike the two boolean setters below.
     */
    public void setNetwork( int network ) {
        this.network = network;
        destroyDrawingCache();
        invalidate();
    }

    public void setShowPlayImage(boolean show) {
        if( this.showPlayImage != show ) {
            this.showPlayImage = show;
            destroyDrawingCache();
            invalidate();
        }
    }
    
    /**
     * The change icon is fetched from the current theme the first time it is requested and then
     * kept for the life of the view.
     */
    public void setShowProfileChangeIcon( boolean show ) {
        if( show && changeIconBitmap == null ) {
            changeIconBitmap = AppGlobals.application.getServices().getThemePluginManager().getThemeBitmap( Preferences.getCurrentTheme(), "theme_profile_change_icon" );
        }
        
        if( this.showProfileChangeIcon != show ) {
            this.showProfileChangeIcon = show;
            destroyDrawingCache();
            invalidate();
        }
    }
    
    public boolean isShowPlayImage() { return this.showPlayImage; }

    /**
     * The paints must be configured here before any draw: bitmapPaint filters when scaling,
     * borderPaint strokes a 1 px translucent white outline, and shadowPaint fills black with an
     * offset shadow.
     */
    protected void init(Context context) {
        if (AppGlobals.getSdkVersion() > 10)
            setLayerType( ProfileImageView.layerType, null );
        context.getResources();
        bitmapPaint.setFilterBitmap(true);
        bitmapPaint.setColorFilter(null);

        borderPaint.setStyle(Paint.Style.STROKE);
        borderPaint.setColor(0x77ffffff);
        borderPaint.setStrokeWidth(1);
        shadowPaint.setStyle(Paint.Style.FILL_AND_STROKE);
        shadowPaint.setColor(Color.BLACK);
        shadowPaint.setShadowLayer(2.5f, 0.0f, 3.0f, 0xbb000000);
        
        setDrawingCacheEnabled(true);

        bitmaps = new Bitmap[1];
        bitmaps[0] = AppGlobals.application.getAvatarCache().getDefaultBitmap();

        PluginTheme theme = AppGlobals.application.getServices().getThemePluginManager().getTheme(Preferences.getCurrentTheme());
        BitmapFactory.Options opts = AppGlobals.newBitmapOptions();

        playBitmap = null;
        try {
            // Themes whose version code is "2" try the snow_ resource names first. A missing theme
            // resource ends in NotFoundException, which is swallowed so the built-in bitmap below
            // is used.
            if(theme.getVersionCode().equals("2"))
                playBitmap = BitmapFactory.decodeResource(theme.getResources(), theme.getResources().getIdentifier("snow_profile_play", "drawable", theme.getPackageName()), opts);

            // For the play image only, a theme without the snow_ resource still gets a second try
            // under the plain name.
            if(playBitmap == null)
                playBitmap = BitmapFactory.decodeResource(theme.getResources(), theme.getResources().getIdentifier("profile_play", "drawable", theme.getPackageName()), opts);
        } catch(Resources.NotFoundException ex) {
        }

        if(playBitmap == null)
            playBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.profile_play, opts);

        frameBitmap = null;
        try {
            // Unlike the play image, the frame gets no second lookup under the plain name; a
            // failed snow_ lookup goes straight to the built-in frame.
            if(theme.getVersionCode().equals("2"))
                frameBitmap = BitmapFactory.decodeResource(theme.getResources(), theme.getResources().getIdentifier("snow_profile_frame", "drawable", theme.getPackageName()), opts);
            else
                frameBitmap = BitmapFactory.decodeResource(theme.getResources(), theme.getResources().getIdentifier("profile_frame", "drawable", theme.getPackageName()), opts);
        } catch(Resources.NotFoundException ex) {
        }

        if(frameBitmap == null)
            frameBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.profile_frame, opts);

        // Set last so that type matches the single-element array created above; a later
        // setType(PERSONAL) is therefore a no-op.
        type = ProfileType.PERSONAL;

    }

    @Override
    protected void onDraw(Canvas canvas)
    {
        matrix.reset();
        if( type == ProfileType.PERSONAL && bitmaps[0] != null ) {
            // The content rectangle is computed on the first personal draw only, so later layout
            // size changes are not seen until setType clears it.
            if( contentRect == null ) {
                contentWidth = getLayoutParams().width - paddingWidth;
                contentHeight = getLayoutParams().height - paddingHeight;
                contentRect = new RectF( offsetX, offsetY,
                                         offsetX + contentWidth,
                                         offsetY + contentHeight );
            }

            canvas.drawRect(contentRect, shadowPaint);
            // The avatar is stretched independently on each axis, so its aspect ratio is not kept.
            matrix.setScale( (float)contentWidth/bitmaps[0].getWidth(),
                             (float)contentHeight/bitmaps[0].getHeight() );
            matrix.postTranslate( offsetX, offsetY );
            canvas.drawBitmap( bitmaps[0], matrix, bitmapPaint );
            
            // Drawn at its own size, with a scale of 1, so that its bottom-right corner meets the
            // content's bottom-right corner.
            if(showProfileChangeIcon) {
                int ciw = changeIconBitmap.getWidth();
                int cih = changeIconBitmap.getHeight();
                
                matrix.reset();
                matrix.setScale( (float)ciw/changeIconBitmap.getWidth(),
                                 (float)cih/changeIconBitmap.getHeight() );
                matrix.postTranslate( offsetX + contentWidth - ciw,
                                      offsetY + contentHeight - cih );
                canvas.drawBitmap( changeIconBitmap, matrix, bitmapPaint );
            }
            
            if(showPlayImage) {
                int width = playBitmap.getWidth();
                int height = playBitmap.getHeight();

                // Only one dimension is adjusted. For a 100 x 120 play bitmap and 80 x 60 content,
                // height becomes 100 * 60 / 80 = 75 and width stays 100, giving an x position of
                // (80 - 100) / 2 + offsetX, which is offsetX - 10.
                if(playBitmap.getHeight() > contentHeight) {
                    height = playBitmap.getWidth() * contentHeight / contentWidth;
                } else if(playBitmap.getWidth() > contentWidth) {
                    width = playBitmap.getHeight() * contentWidth / contentHeight;
                }

                matrix.reset();
                matrix.setScale( (float)width/playBitmap.getWidth(),
                                 (float)height/playBitmap.getHeight() );
                matrix.postTranslate((contentWidth - width) * 1.0f / 2 + offsetX,
                                     (contentHeight - height)  * 1.0f / 2 + offsetY);
                canvas.drawBitmap( playBitmap, matrix, bitmapPaint );
            }
            canvas.drawRect(contentRect, borderPaint);

            // The badge is drawn unscaled after the border and pinned to the content's
            // bottom-right corner.
            Bitmap icon = loadIcon(this.network);
            if( icon != null ) {
                canvas.drawBitmap(
                    icon,
                    contentWidth + offsetX - icon.getWidth(),
                    contentHeight + offsetY - icon.getHeight(),
                    bitmapPaint);
            }

            // The frame is stretched over the content last, so it covers everything drawn before
            // it.
            if(frameBitmap != null) {
                matrix.reset();
                matrix.setScale( (float)contentWidth/frameBitmap.getWidth(),
                                 (float)contentHeight/frameBitmap.getHeight() );
                matrix.postTranslate( offsetX, offsetY );
                canvas.drawBitmap( frameBitmap, matrix, bitmapPaint );
            }
        } else if( type == ProfileType.GORUP
                   && bitmaps[0] != null && bitmaps[1] != null
                   && bitmaps[2] != null ) {
            // Unlike personal mode, the group branch measures the layout on every draw.
            contentWidth = getLayoutParams().width - paddingWidth;
            contentHeight = getLayoutParams().height - paddingHeight;
            contentRect = new RectF(offsetX, offsetY,
                    offsetX + contentWidth, offsetY + contentHeight);

            // One pixel is kept for the gap between columns and rows. For 91 x 61 content, the big
            // cell is 60 x 61 and each small cell is 30 x 30.
            groupCellWidth = (int) ((contentWidth - 1) * 2.0f / 3);
            groupCellHeight = contentHeight;
            groupSmallWidth = (int) ((contentWidth - 1) * 1.0f / 3);
            groupSmallHeight = (int) ((contentHeight - 1) / 2.0f);

            canvas.save();
            clipPath.reset();
            clipPath.addRect(contentRect, Path.Direction.CCW);
            // Clipping out the content rect limits the shadow to outside it, so it does not show
            // through the 1 px gaps. restore lifts the clip before the pictures are drawn.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                canvas.clipOutPath(clipPath);
            } else {
                canvas.clipPath(clipPath, Region.Op.XOR);
            }
            canvas.drawRect(contentRect, shadowPaint);
            canvas.restore();

            // Crops the horizontal middle of the picture, which setBitmapAt scaled to content
            // size. With 91 px content and a 60 px cell, left is (91 - 60) / 2 = 15.
            int left = (bitmaps[0].getWidth() - groupCellWidth) / 2;
            Rect src = new Rect(left, 0, left + groupCellWidth,
            		groupCellHeight);
            Rect dst = new Rect(offsetX, offsetY,
            		offsetX + groupCellWidth, offsetY + groupCellHeight);
            // Color filters are set per slot, because the same paint is reused for all three
            // pictures.
            if(filtered[0])
                bitmapPaint.setColorFilter(tintFilter);
            else
                bitmapPaint.setColorFilter(null);
            canvas.drawBitmap(bitmaps[0], src, dst, bitmapPaint);

            // The same middle region of the second picture is cut out, shrunk by the matrix to the
            // small cell size, and the temporary copy is recycled once drawn.
            Bitmap tempBitmap = Bitmap.createBitmap(bitmaps[1], left, 0,
            		groupCellWidth, groupCellHeight);
            matrix.setScale((float) groupSmallWidth / groupCellWidth,
            		(float) groupSmallHeight / groupCellHeight);
            // Placed to the right of the big cell, after the 1 px gap.
            matrix.postTranslate(offsetX + groupCellWidth+1, offsetY );

            if(filtered[1])
                bitmapPaint.setColorFilter(tintFilter);
            else
                bitmapPaint.setColorFilter(null);
            canvas.drawBitmap(tempBitmap, matrix, bitmapPaint);
            tempBitmap.recycle();

            matrix.reset();

            tempBitmap = Bitmap.createBitmap(bitmaps[2], left, 0,
            		groupCellWidth, groupCellHeight);
            matrix.setScale((float) groupSmallWidth / groupCellWidth,
            		(float) groupSmallHeight / groupCellHeight);
            // The third picture goes below the first small cell, after another 1 px gap.
            matrix.postTranslate(offsetX + groupCellWidth + 1,
            		offsetY + groupSmallHeight + 1);
            if(filtered[2])
                bitmapPaint.setColorFilter(tintFilter);
            else
                bitmapPaint.setColorFilter(null);
            canvas.drawBitmap( tempBitmap, matrix, bitmapPaint );
            tempBitmap.recycle();

            if( showPlayImage ) {
                // The tint is cleared first so the play icon is never darkened; its sizing follows
                // the same one-dimension rule as in personal mode.
                bitmapPaint.setColorFilter(null);

                groupCellWidth = playBitmap.getWidth();
                groupCellHeight = playBitmap.getHeight();

                if(playBitmap.getHeight() > contentHeight) {
                    groupCellHeight = playBitmap.getWidth() * contentHeight / contentWidth;
                } else if(playBitmap.getWidth() > contentWidth) {
                    groupCellWidth = playBitmap.getHeight() * contentWidth / contentHeight;
                }
                matrix.reset();
                matrix.setScale((float) groupCellWidth / playBitmap.getWidth(),
                                (float) groupCellHeight / playBitmap.getHeight());
                matrix.postTranslate(
                		offsetX + (contentWidth - groupCellWidth) * 1.0f / 2,
                		offsetY + (contentHeight - groupCellHeight) * 1.0f / 2);
                canvas.drawBitmap(playBitmap, matrix, bitmapPaint);
            }
            canvas.drawRect(contentRect, borderPaint);
            // Resets the tint so neither the frame nor the next personal draw is darkened.
            bitmapPaint.setColorFilter(null);

            if(frameBitmap != null) {
                matrix.reset();
                matrix.setScale((float) contentWidth / frameBitmap.getWidth(),
                                (float) contentHeight / frameBitmap.getHeight());
                matrix.postTranslate( offsetX, offsetY );
                canvas.drawBitmap(frameBitmap, matrix, bitmapPaint);
            }
        }
    }

    /**
     * Returns null for code 0 and for any code without a badge, so nothing is cached for them.
     * Codes 1, 2 and 16 are decoded as RGB_565, scaled to iconWidth x iconHeight, and the
     * full-size decode is recycled before the scaled copy is cached.
     */
    private Bitmap loadIcon( int network ) {
        Bitmap icon = null;
        if( network == 0 )
            ;
        else {
            SoftReference ref = (SoftReference)iconCache.get(network);
            BitmapFactory.Options opts = AppGlobals.newBitmapOptions();
            opts.inPreferredConfig = Bitmap.Config.RGB_565;
            if( ref != null && ref.get() != null )
                icon = (Bitmap)ref.get();
            else {
                Bitmap oi = null;
                switch( network ) {
                    case 1: // Facebook
                        oi = BitmapFactory.decodeResource(
                            getContext().getResources(),
                            R.drawable.ico_from_facebook, opts );
                        icon = Bitmap.createScaledBitmap( oi, iconWidth, iconHeight,
                                                          true );
                        oi.recycle();
                        break;
                    case 2: // Contact
                        oi = BitmapFactory.decodeResource(
                            getContext().getResources(),
                            R.drawable.ico_from_contact, opts );
                        icon = Bitmap.createScaledBitmap( oi, iconWidth, iconHeight,
                                                          true );
                        oi.recycle();
                        break;
                    case 16: // Renren
                        oi = BitmapFactory.decodeResource(
                            getContext().getResources(),
                            R.drawable.ico_from_renren, opts );
                        icon = Bitmap.createScaledBitmap( oi, iconWidth, iconHeight,
                                                          true );
                        oi.recycle();
                        break;
                }
                if( icon != null )
                    iconCache.put( network, new SoftReference(icon) );
            }
        }
        return icon;
    }

    @Override
    protected boolean verifyDrawable(Drawable dr) {
        super.verifyDrawable(dr);
        return true;
    }
}
