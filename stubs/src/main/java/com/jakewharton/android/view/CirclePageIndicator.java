// Stand-in for the page indicator view of the ViewPagerIndicator library (not served by a registry in a
// form this build can use): one dot per page of its ViewPager, the current page's dot filled.
package com.jakewharton.android.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;

/**
 * Draws a white dot per page, the current one filled, sized from the view height; unlike the
 * library it ignores styled colours and radius, and the filled dot skips scroll motion.
 */
public class CirclePageIndicator extends View implements ViewPager.OnPageChangeListener {

	private final Paint filled = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint stroke = new Paint(Paint.ANTI_ALIAS_FLAG);
	private ViewPager pager;
	private int current;

	public CirclePageIndicator(Context context) {
		this(context, null);
	}

	public CirclePageIndicator(Context context, AttributeSet attrs) {
		super(context, attrs);
		filled.setColor(0xFFFFFFFF);
		stroke.setColor(0xFFFFFFFF);
		stroke.setStyle(Paint.Style.STROKE);
		stroke.setStrokeWidth(context.getResources().getDisplayMetrics().density);
	}

	public void setViewPager(ViewPager viewPager) {
		if (pager != null) pager.removeOnPageChangeListener(this);
		pager = viewPager;
		pager.addOnPageChangeListener(this);
		invalidate();
	}

	public void setCurrentItem(int item) {
		if (pager != null) pager.setCurrentItem(item);
		current = item;
		invalidate();
	}

	private int pageCount() {
		return pager != null && pager.getAdapter() != null ? pager.getAdapter().getCount() : 0;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		int count = pageCount();
		if (count == 0) return;
		float radius = getHeight() / 4f, gap = radius * 3;
		float left = (getWidth() - (count - 1) * gap) / 2f, y = getHeight() / 2f;
		for (int i = 0; i < count; i++) {
			canvas.drawCircle(left + i * gap, y, radius, i == current ? filled : stroke);
		}
	}

	@Override
	public void onPageScrolled(int position, float offset, int offsetPixels) { }

	@Override
	public void onPageSelected(int position) {
		current = position;
		invalidate();
	}

	@Override
	public void onPageScrollStateChanged(int state) { }
}
