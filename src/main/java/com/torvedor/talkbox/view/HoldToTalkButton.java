/*
 * Builds the talk bar: a framed strip with a charge-up image along the bottom, a voice button on
 * the left, a location button on the right and a centred status text on top.
 * toggleChargeAnimation() alternates a 200ms fade-in and fade-out of the charge image. One shared
 * listener shows the image when either fade starts and hides it after a fade ends only if the bar
 * is no longer pressed. setEnabled() switches the status text between two translucent colours, and
 * setState() picks the status string from a number.
 */
package com.torvedor.talkbox.view;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.torvedor.talkbox.R;

import unnamed.AppGlobals;
import unnamed.Preferences;
import unnamed.TextSizeUtils;

public class HoldToTalkButton extends FrameLayout {

	private TextView statusText;
	private String[] statusTexts;
	private ImageButton locationButton, voiceButton;

	private ImageView chargeImage;
	/**
	 * Both fades are created with the object and configured once in init().
	 */
	private Animation fadeInAnimation =new AlphaAnimation(0, 1); 
	private Animation fadeOutAnimation =new AlphaAnimation(1, 0);
	/**
	 * Light grey at alpha 155 when enabled and 55 when disabled; setButtonTextViewColor replaces
	 * both.
	 */
	private int enabledTextColor =Color.argb(155, 236, 236, 236);	
	private int disabledTextColor =Color.argb(55, 236, 236, 236);	
	/**
	 * True after a toggle that faded the charge image in; the animation listener reads it to
	 * decide whether to hide the image.
	 */
	private boolean pressed;
	private static final int DEFAULT_HEIGHT = AppGlobals.dpToPx(67);
	private static final int TALK_TEXT_ID = 1;

	public HoldToTalkButton(Context context) {
		super(context);
		init(context);
	}
	public HoldToTalkButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}
	public HoldToTalkButton(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	/**
	 * Runs from every constructor after the field initialisers, so animationListener and both
	 * fades already exist. removeAllViews() clears earlier children, so a second call rebuilds the
	 * bar instead of adding a duplicate set.
	 */
	public void init(Context context) {
		this.setBackgroundResource(R.drawable.bg_talkbutton_frame);
		statusTexts = getResources().getStringArray(R.array.connection_status);
		removeAllViews();
		fadeInAnimation.setDuration(200);
		fadeInAnimation.setRepeatMode(0);
		fadeInAnimation.setRepeatCount(0);
		// fillAfter keeps the final alpha once a fade ends, so the charge image stays fully shown
		// after fading in.
		fadeInAnimation.setFillAfter(true);
		fadeInAnimation.setFillEnabled(true);
		fadeInAnimation.setAnimationListener(animationListener);
		fadeInAnimation.setInterpolator(AnimationUtils.loadInterpolator(context, android.R.anim.accelerate_interpolator));
		fadeOutAnimation.setDuration(200);
		fadeOutAnimation.setRepeatMode(0);
		fadeOutAnimation.setRepeatCount(0);
		fadeOutAnimation.setFillAfter(true);
		fadeOutAnimation.setFillEnabled(true);
		fadeOutAnimation.setAnimationListener(animationListener);
		fadeOutAnimation.setInterpolator(AnimationUtils.loadInterpolator(context, android.R.anim.accelerate_interpolator));
		// animation
		chargeImage = new ImageView(context);
		chargeImage.setImageResource(R.drawable.bg_chargeup);
		chargeImage.setScaleType(ScaleType.FIT_XY);
		FrameLayout.LayoutParams fpc = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.FILL_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
		fpc.gravity = Gravity.BOTTOM;
		chargeImage.setVisibility(View.INVISIBLE);
		LinearLayout talkingTextPanel = new LinearLayout(context);
		// statusText
		statusText = new TextView(context);
		statusText.setId(TALK_TEXT_ID);
		statusText.setGravity(Gravity.CENTER);
		statusText.setTextColor(enabledTextColor);
		statusText.setText(R.string.Conversation_01);
		// The size is fitted once to the initial string and is not recomputed when setState later
		// changes the text.
		statusText.setTextSize(TextSizeUtils.fitTextSize(this.getContext(), 22, 70, 200, statusText.getText()));

		FrameLayout.LayoutParams fpts = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
		LinearLayout.LayoutParams lptt = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT);
		lptt.leftMargin = AppGlobals.dpToPx(7);
		lptt.gravity = Gravity.CENTER;
		talkingTextPanel.addView(statusText, lptt);
		fpts.gravity = Gravity.CENTER;

		// location button
		locationButton = new ImageButton(context);
		locationButton.setBackgroundResource(R.drawable.bg_btn_glass);
		locationButton.setImageResource(R.drawable.btn_location_selector);
		locationButton.setScaleType(ScaleType.CENTER);
		locationButton.setPadding(0, AppGlobals.dpToPx(1), 0, 0);
		FrameLayout.LayoutParams fpmicro = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
		fpmicro.gravity = Gravity.CENTER_VERTICAL | Gravity.RIGHT;
		fpmicro.rightMargin = AppGlobals.dpToPx(10);
		fpmicro.topMargin = AppGlobals.dpToPx(4);
		//voice button
		voiceButton = new ImageButton(context);
		voiceButton.setBackgroundResource(R.drawable.bg_btn_glass);
		voiceButton.setImageResource(R.drawable.maskable_icon_talk);
		AppGlobals.application.getServices().getThemePluginManager().applyThemeToView(Preferences.getCurrentTheme(), "theme_mode_voice_icon", voiceButton);
		voiceButton.setScaleType(ScaleType.CENTER);
		voiceButton.setPadding(0, AppGlobals.dpToPx(1), 0, 0);
		FrameLayout.LayoutParams fpvoice = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
		fpvoice.gravity = Gravity.CENTER_VERTICAL | Gravity.LEFT;
		fpvoice.leftMargin = AppGlobals.dpToPx(10.5f);
		fpvoice.topMargin = AppGlobals.dpToPx(4.5f);
		// Children are added from bottom to top: the charge image first so the buttons and text
		// draw over it, and the text panel last.
		this.addView(chargeImage, fpc);

		this.addView(locationButton, fpmicro);
		this.addView(voiceButton, fpvoice);

		this.addView(talkingTextPanel, fpts);
	} 
	private Animation.AnimationListener animationListener = new Animation.AnimationListener() {
		public void onAnimationEnd(Animation animation) {
			// After a fade-in, pressed is already true, so the image stays shown; after a fade-out
			// it is false, so the image is hidden.
			if(!pressed){
				chargeImage.setVisibility(View.INVISIBLE);
			}
		}
		public void onAnimationRepeat(Animation animation) {
		}
		public void onAnimationStart(Animation animation) {
			chargeImage.setVisibility(View.VISIBLE);
		}
	};
	public void toggleChargeAnimation(){
		// Example: the first call fades in and sets pressed to true, and the next fades out and
		// sets it back to false. clearAnimation runs only before a fade-in, which stops a fade-out
		// that is still running.
		if(!pressed){
			chargeImage.clearAnimation();
			chargeImage.startAnimation(fadeInAnimation);
		}else{
			chargeImage.startAnimation(fadeOutAnimation);
		}
		pressed = !pressed;
	}
	@Override
	public void setEnabled(boolean enabled){
		super.setEnabled(enabled);
		if(enabled){
			statusText.setTextColor(enabledTextColor);
		}else{
			statusText.setTextColor(disabledTextColor);
		}
	}


	public void setState(int state){
		// A state of 3 shows the default conversation string, 0 and 2 index the connection_status
		// array, and any other value leaves the text unchanged.
		if(state ==3){
			statusText.setText(R.string.Conversation_01);
		}else if(state == 0){
			statusText.setText(statusTexts[state]);
		}else if(state == 2){
			statusText.setText(statusTexts[2]);
		}
	}
	/**
	 * Only stores the colours; they take effect at the next setEnabled call.
	 */
	public void setButtonTextViewColor(int longerColor, int shorterColor){
		enabledTextColor = longerColor;
		disabledTextColor = shorterColor;
	}
	public TextView getStatusText(){
		return statusText;
	}
	public ImageButton getLocationButton(){
		return locationButton;
	}
	public ImageButton getVoiceButton(){
		return voiceButton;
	}
	public HoldToTalkButton getSelf(){
		return this;
	}
	public ImageView getChargeImage(){
		return chargeImage;
	}
}
