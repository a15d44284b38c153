/*
 * Constrains a RelativeLayout to a width-to-height ratio inside the space its parent offers. The
 * ratio comes from the aspectRatio styled attribute or from setAspectRatio, and any value not
 * above zero leaves measuring to RelativeLayout unchanged. When the ratio is enabled, onMeasure
 * shrinks one content dimension, with padding excluded, and passes exact specs on to the normal
 * measuring.
 */
package cz.sollaria.mobiusactioncam.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

import cz.sollaria.mobiusactioncam.R;

public class AspectRelativeLayout extends RelativeLayout
{
	/**
	 * Width divided by height; -1 means the ratio is disabled.
	 */
	private double aspectRatio;
	
	public AspectRelativeLayout(Context context)
	{
		super(context);
		aspectRatio = -1;
	}

	public AspectRelativeLayout(Context context, AttributeSet attrs)
	{
		this(context, attrs, 0);
	}

	public AspectRelativeLayout(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
		aspectRatio = -1;

		final TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.AspectRelativeLayout);
		aspectRatio = a.getFloat(R.styleable.AspectRelativeLayout_aspectRatio, -1);
		a.recycle();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
		if (aspectRatio > 0)
		{
			int w = MeasureSpec.getSize(widthMeasureSpec);
			int h = MeasureSpec.getSize(heightMeasureSpec);
			int paddingHorizontal = getPaddingLeft() + getPaddingRight();
			int paddingVertical = getPaddingTop() + getPaddingBottom();
			w -= paddingHorizontal;
			h -= paddingVertical;
			// Positive when the wanted ratio is wider than the space: a ratio of 1.778 on 1000 by
			// 1000 gives 0.778. Within the 1E-3 tolerance, the specs stay untouched.
			double aspectDiff = aspectRatio / ((double)w / h) - 1;
			if (Math.abs(aspectDiff) > 1E-3)
			{
				// A wider ratio keeps the width and cuts the height, so 1000 / 1.778 gives 562.
				// Otherwise the height is kept and the width is cut to h * ratio.
				if (aspectDiff > 0)
				{
					// Try to adjust height
					h = (int)((double)w / aspectRatio);
				}
				else
				{
					// Try to adjust width
					w = (int)((double)h * aspectRatio);
				}
				// Padding is added back and both specs become EXACTLY, whatever mode the parent
				// gave.
				heightMeasureSpec = MeasureSpec.makeMeasureSpec(h + paddingVertical, MeasureSpec.EXACTLY);
				widthMeasureSpec = MeasureSpec.makeMeasureSpec(w + paddingHorizontal, MeasureSpec.EXACTLY);
			}
		}
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}

	/**
	 * @param ratio new aspect ratio of the layout or negative value to disable
	 * aspect
	 */
	public void setAspectRatio(double ratio)
	{
		// An equal value skips requestLayout, so repeated calls cause no extra layout pass.
		if (aspectRatio != ratio)
		{
			aspectRatio = ratio;
			requestLayout();
		}
	}
}
