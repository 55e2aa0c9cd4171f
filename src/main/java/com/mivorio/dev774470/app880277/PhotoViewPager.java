package com.mivorio.dev774470.app880277;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;

/**
 * The photo pager. While pageListener is set, it is told of every scroll step as well.
 */
public class PhotoViewPager extends ViewPager {
    ViewPager.OnPageChangeListener pageListener;

    public PhotoViewPager(Context context) {
        super(context);
    }

    public PhotoViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onPageScrolled(int position, float offset, int offsetPixels) {
        super.onPageScrolled(position, offset, offsetPixels);
        if (pageListener != null)
            pageListener.onPageScrolled(position, offset, offsetPixels);
    }
}
