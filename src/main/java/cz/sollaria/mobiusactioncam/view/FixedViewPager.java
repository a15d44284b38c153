/*
 * ViewPager that reports its size to the pager with the page margin subtracted from both the new
 * and old widths, passing heights through unchanged.
 */
package cz.sollaria.mobiusactioncam.view;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;

public class FixedViewPager extends ViewPager
{

    public FixedViewPager(Context context)
    {
        super(context);
    }

    public FixedViewPager(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    @Override
    public void onSizeChanged(int w, int h, int oldw, int oldh)
    {
        super.onSizeChanged(w - getPageMargin(), h, oldw - getPageMargin(), oldh);
    }
}
