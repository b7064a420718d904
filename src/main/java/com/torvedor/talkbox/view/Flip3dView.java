/*
 * Stacks a themed profile image (front) and a stop icon (back) in the centre of a frame and
 * switches between them, either at once through showFront() and showBack() or with a short 3D
 * rotation through flip(). flip() starts a Rotate3dAnimation on the side currently shown and then
 * toggles showingFront. The FlipAnimationListener receives the old side, both views and
 * flipListener, and flipListener clears the flipping flag in its onAnimationEnd.
 * cancelAnimations() stops any running rotation and resets flipping, and imageLoaded is only a
 * flag that callers set and read.
 */
package com.torvedor.talkbox.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.torvedor.talkbox.R;

import unnamed.AppGlobals;
import unnamed.FlipAnimationListener;
import unnamed.Preferences;
import unnamed.Rotate3dAnimation;

public class Flip3dView extends FrameLayout {
	
	/**
	 * Rotation time in milliseconds for every startRotation call.
	 */
	public static final short ANIMATION_DURATION = 70;

	/**
	 * True from startRotation until flipListener's onAnimationEnd runs or cancelAnimations() is
	 * called.
	 */
	private boolean flipping;
	
	private ProfileImageView frontImage;
	
	private ImageView backImage;
	
	private AnimationListener flipListener;
	
	private boolean showingFront = true;
	
	private boolean imageLoaded;
	
	/**
	 * Size used for each image when the XML layout supplies no dimension.
	 */
	private static final int DEFAULT_WIDTH = AppGlobals.dpToPx(64.0f);
	
	private static final int DEFAULT_HEIGHT = AppGlobals.dpToPx(64.0f);

	public Flip3dView(Context context) {
		this(context, null);
	}

	public Flip3dView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}
	
	public Flip3dView(Context context, int frontImageWidth, int frontImageHeight, int backImageWidth, int backImageHeight){
		super(context);
		setupViews(context, frontImageWidth, frontImageHeight, backImageWidth, backImageHeight);
	}

	public Flip3dView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		// for xml layout
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.Flip3dView, defStyle, 0);
		// Styleable indices 0 to 3 are read as front width, front height, back width and back
		// height, each falling back to 64dp.
		int frontImageWidth = a.getDimensionPixelSize(0, DEFAULT_WIDTH);
		int frontImageHeight = a.getDimensionPixelSize(1, DEFAULT_HEIGHT);
		int backImageWidth = a.getDimensionPixelSize(2, DEFAULT_WIDTH);
		int backImageHeight = a.getDimensionPixelSize(3, DEFAULT_HEIGHT);
		a.recycle();
	
		setupViews(context, frontImageWidth, frontImageHeight, backImageWidth, backImageHeight);
	}
	
	public void setupViews(Context context, int frontImageWidth, int frontImageHeight, int backImageWidth, int backImageHeight){
		frontImage = new ProfileImageView(context);
		backImage = new ImageView(context);
		FrameLayout.LayoutParams fp = new FrameLayout.LayoutParams(frontImageWidth, frontImageHeight);
		fp.gravity = Gravity.CENTER;
		frontImage.setLayoutParams(fp);
		// The front is added first and the back second, so the back is drawn on top; the back
		// starts GONE, which leaves the front showing.
		this.addView(frontImage);
		FrameLayout.LayoutParams fp1 = new FrameLayout.LayoutParams(backImageWidth, backImageHeight);
		fp1.gravity = Gravity.CENTER;
		backImage.setLayoutParams(fp1);
		this.addView(backImage);

		
		AppGlobals.application.getServices().getThemePluginManager().applyThemeToView(Preferences.getCurrentTheme(), "theme_default_profile", frontImage);

		backImage.setImageResource(R.drawable.btn_stop); // could also set bitmap
		
		AppGlobals.application.getServices().getThemePluginManager().applyThemeToView(Preferences.getCurrentTheme(), "theme_profile_stop_icon", backImage);
		
		backImage.setVisibility(View.GONE);
		
	    flipListener = new AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) {
			}
			
			@Override
			public void onAnimationRepeat(Animation animation) {
			}
			
			@Override
			public void onAnimationEnd(Animation animation) {
				flipping = false;
			}
		};
	}

	public void showFront(){
		frontImage.setVisibility(View.VISIBLE);
		backImage.setVisibility(View.GONE);
		
		frontImage.requestFocus();
		// bringToFront reorders the children so that the side now shown is drawn above the other.
		frontImage.bringToFront();
		
		showingFront = true;
	}
	
	public void showBack(){
		frontImage.setVisibility(View.GONE);
		backImage.setVisibility(View.VISIBLE);
		
		backImage.requestFocus();
		backImage.bringToFront();
		
		showingFront = false;
	}
	
	public ProfileImageView getFrontImage(){
		return frontImage;
	}
	
	public ImageView getBackImage(){
		return backImage;
	}
	
	public boolean isFlipping() {
		return flipping;
	}
	
	public boolean isImageLoaded() {
		return imageLoaded;
	}
	
	public void cancelAnimations() {
		frontImage.clearAnimation();
		backImage.clearAnimation();
		
		flipping = false;
	}

	public void setImageLoaded(boolean imageLoaded) {
		this.imageLoaded = imageLoaded;
	}

	public void flip(){
		// startRotation reads showingFront before it is toggled, so the animation runs on the side
		// being left and its listener is told which side that was. The front turns from 0 to 90
		// degrees and the back from 0 to -90.
		if (showingFront){
			startRotation(0.0f, 90.0f);
			showingFront = !showingFront;
		} else {
			startRotation(0.0f, -90.0f);
			showingFront = !showingFront;
		}
	}
	
	public void setFrontImageResource(int resId){
		frontImage.setImageResource(resId);
	}
	
	public void setBackImageResource(int resId){
		backImage.setImageResource(resId);
	}
	
	public void setFrontImageBitmap(Bitmap bitmap){
		frontImage.setImageBitmap(bitmap);
	}
	
	public void setBackImageBitmap(Bitmap bitmap){
		backImage.setImageBitmap(bitmap);
	}

	public boolean isShowingFront() {
		return showingFront;
	}

	private void startRotation(float fromDegree, float toDegree) {
		flipping = true;
		// The pivot is the front image's centre for either side, e.g. (64, 64) for a front that is
		// 128 by 128 pixels.
		final float centerX = frontImage.getWidth() / 2.0f;
		final float centerY = frontImage.getHeight() / 2.0f;

		Rotate3dAnimation r = new Rotate3dAnimation(fromDegree, toDegree, centerX, centerY);

		r.setDuration(ANIMATION_DURATION);
		r.setInterpolator(new AccelerateInterpolator());
		r.setAnimationListener(new FlipAnimationListener(showingFront, frontImage, backImage, flipListener));

		if (showingFront){
			frontImage.startAnimation(r);
		} else {
			backImage.startAnimation(r);
		}
	}
}
