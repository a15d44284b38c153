/*
 * ImageButton that shows its content description as a toast placed near itself on long press. The
 * constructors install an internal long-click listener through super. The overridden setter only
 * records the caller's listener, which is asked first; when it is absent or returns false,
 * showHint runs.
 */
package cz.sollaria.mobiusactioncam.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.Toast;

public class ImageButtonHint extends ImageButton {
	private Toast hintToast;
	private View.OnLongClickListener userLongClickListener;
	private View.OnLongClickListener longClickListener = new View.OnLongClickListener() {
		@Override
		public final boolean onLongClick(View v) {
			// When the user listener returns true, the long click is consumed. Otherwise, the
			// result of showHint decides whether it counts as consumed.
			if (userLongClickListener == null || !userLongClickListener.onLongClick(v)) {
				return showHint();
			}
			return true;
		}
	};

	public ImageButtonHint(Context context) {
		super(context);
		super.setOnLongClickListener(longClickListener);
	}

	public ImageButtonHint(Context context, AttributeSet attrs) {
		super(context, attrs);
		super.setOnLongClickListener(longClickListener);
	}

	public final boolean showHint() {
		// With no description or an empty one, nothing is shown and false is returned.
		CharSequence contentDescription = getContentDescription();
		if (contentDescription != null && contentDescription.length() > 0) {
			// Cancels the previous toast so quick repeated long presses don't queue up hints.
			if (hintToast != null) {
				hintToast.cancel();
			}
			hintToast = Toast.makeText(getContext(), contentDescription, Toast.LENGTH_SHORT);

			// Compute location of button from the top-left of window
			int[] buttonLocation = new int[2];
			getLocationInWindow(buttonLocation);

			// Compute toast view size
			View view = hintToast.getView();
			view.measure(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);

			// Compute toast offset that will center the toast horizontally against the button
			int xOffset = buttonLocation[0] + (getWidth() - view.getMeasuredWidth()) / 2;
			int yOffset = buttonLocation[1] + (getHeight() + view.getMeasuredHeight()) / 2;
			hintToast.setGravity(Gravity.TOP | Gravity.LEFT, xOffset, yOffset);

			// Show toast
			hintToast.show();
			return true;
		}
		return false;
	}

	@Override
	public void setOnLongClickListener(View.OnLongClickListener l) {
		userLongClickListener = l;
	}
}
