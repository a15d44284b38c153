/*
 * Button that reports a held press as a series of counted clicks. ACTION_DOWN calls the listener
 * with count 0 and schedules repeatRunnable after initialInterval. The runnable then reposts
 * itself every repeatInterval and calls the listener with the next count, until ACTION_UP or
 * ACTION_CANCEL removes it. With the defaults, calls come at 0, 300, 400 and 500 ms and so on.
 */
package cz.sollaria.mobiusactioncam.view;

import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;

public class ButtonRepeatClick extends Button {
	private Handler handler = new Handler();
	private int initialInterval = 300;
	private int repeatInterval = 100;
	private OnClickRepeatListener clickListener;
	/**
	 * Reposts before notifying, so each delay is measured from the start of this tick.
	 */
	private Runnable repeatRunnable = new Runnable() {
		@Override
		public final void run() {
			handler.postDelayed(this, repeatInterval);
			clickListener.onClickRepeat(ButtonRepeatClick.this, ++clickCount);
		}
	};
	private int clickCount;

	public ButtonRepeatClick(Context context) {
		super(context);
	}

	public ButtonRepeatClick(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public int getInitialInterval() {
		return initialInterval;
	}

	public int getRepeatInterval() {
		return repeatInterval;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			setPressed(true);
			if (clickListener != null) {
				// Each new press restarts the count at 0.
				clickCount = 0;
				clickListener.onClickRepeat(this, clickCount);

				// Start repeating after the initial interval
				if (repeatInterval > 0) {
					// Clearing first keeps a single chain if an earlier one is still queued.
					handler.removeCallbacks(repeatRunnable);
					handler.postDelayed(repeatRunnable, initialInterval);
				}
			}
			return true;

		case MotionEvent.ACTION_CANCEL:
		case MotionEvent.ACTION_UP:
			if (clickListener != null) {
				handler.removeCallbacks(repeatRunnable);
			}
			setPressed(false);
			return true;
		}

		// Other actions, such as moves, fall through to Button's own handling.
		return super.onTouchEvent(event);
	}

	public void setInitialInterval(int initialInterval) {
		this.initialInterval = initialInterval;
	}

	public void setOnClickRepeatListener(OnClickRepeatListener listener) {
		clickListener = listener;
	}

	public void setRepeatInterval(int repeatInterval) {
		this.repeatInterval = repeatInterval;
	}

	/**
	 * clickCount is 0 for the press itself and rises by one with each repeat.
	 */
	public interface OnClickRepeatListener {
		public void onClickRepeat(View v, int clickCount);
	}
}
