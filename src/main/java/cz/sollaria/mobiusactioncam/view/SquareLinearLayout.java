/*
 * LinearLayout measured as a square whose side is the smaller of the two offered sizes. Both specs
 * are forced to EXACTLY so children see the square.
 */
package cz.sollaria.mobiusactioncam.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

public class SquareLinearLayout extends LinearLayout {

	public SquareLinearLayout(Context context) {
		super(context);
	}

	public SquareLinearLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public SquareLinearLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Spec modes are ignored: an offer of 720 by 1280 gives a 720 by 720 square.
		int value = Math.min(MeasureSpec.getSize(widthMeasureSpec), MeasureSpec.getSize(heightMeasureSpec));
		super.onMeasure(MeasureSpec.makeMeasureSpec(value, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(value,
				MeasureSpec.EXACTLY));
	}

}
