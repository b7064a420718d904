/*
 * Draws its bitmap scaled to the view's measured size and passed through
 * BitmapUtils.toRoundedBitmap with 20, in place of the normal ImageView drawing.
 */
package com.torvedor.talkbox.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.widget.ImageView;

import unnamed.BitmapUtils;

public class ImageViewRounded extends ImageView{

	public ImageViewRounded(Context context) {
		super(context);
	}
	public ImageViewRounded(Context context, AttributeSet attrs){
		super(context, attrs);
	}
	public ImageViewRounded(Context context, AttributeSet attrs, int defStyle){
		super(context, attrs, defStyle);
	}
	@Override
	protected void onDraw(Canvas canvas) {
		// The drawable must be a BitmapDrawable or null; nothing is drawn while it is null or
		// while the view has zero width or height.
		BitmapDrawable bd =(BitmapDrawable) this.getDrawable();
		if (bd == null || getWidth()==0 || getHeight() == 0) {
			return;
		}
		Bitmap b = bd.getBitmap();
		final int measuredWidth = getMeasuredWidth();
		final int measuredHeight = getMeasuredHeight();

		// Scaling is skipped when the bitmap already matches the measured size.
		if (measuredWidth != b.getWidth() || measuredHeight != b.getHeight()) {
			b = Bitmap.createScaledBitmap(b, measuredWidth, measuredHeight, true);
		}
		// The result is drawn at the top-left corner, so padding and scaleType are not applied.
		canvas.drawBitmap(BitmapUtils.toRoundedBitmap(b, 20), 0, 0 , null);

	}
}
