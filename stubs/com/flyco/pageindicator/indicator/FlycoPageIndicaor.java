// Stand-in for FlycoPageIndicator, which no reachable registry serves (see README.md).
package com.flyco.pageindicator.indicator;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;

/**
 * Page dots: keeps the page count and the current page, follows the pager's page changes, and
 * draws plain dots.
 */
public class FlycoPageIndicaor extends View implements ViewPager.OnPageChangeListener {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private ViewPager viewPager;
    private int count;
    private int currentItem;

    public FlycoPageIndicaor(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setViewPager(ViewPager vp, int count) {
        if (viewPager != null) viewPager.removeOnPageChangeListener(this);
        viewPager = vp;
        this.count = count;
        vp.addOnPageChangeListener(this);
        invalidate();
    }

    public void setCurrentItem(int item) {
        currentItem = item;
        viewPager.setCurrentItem(item);
        invalidate();
    }

    public int getCurrentItem() {
        return currentItem;
    }

    @Override
    public void onPageSelected(int position) {
        currentItem = position;
        invalidate();
    }

    /**
     * Scroll offsets are ignored here, so the dot jumps on selection; FlycoPageIndicator can slide
     * it while scrolling.
     */
    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int size = MeasureSpec.getSize(heightMeasureSpec);
        setMeasuredDimension(resolveSize(Math.max(count, 1) * size * 2, widthMeasureSpec), size);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float radius = getHeight() / 3f;
        for (int i = 0; i < count; i++) {
            // Colours are fixed here; FlycoPageIndicator reads colours and sizes from XML
            // attributes.
            paint.setColor(i == currentItem ? 0xFFF45C00 : 0xFFBDBDBD);
            canvas.drawCircle(getHeight() * (2 * i + 1), getHeight() / 2f, radius, paint);
        }
    }
}
