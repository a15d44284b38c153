/*
 * Spinner that forwards item selection events only when they follow a touch or click. onTouchEvent
 * and performClick both set touched. The internal listener passes an event on to the caller's
 * listener only while touched is set, and it clears the flag after every event. So a selection
 * that no touch precedes never reaches the caller.
 */
package cz.sollaria.mobiusactioncam.view;

import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.PopupWindow;
import android.widget.Spinner;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

public class SpinnerEx extends Spinner {
	private boolean touched;
	private OnItemSelectedListener userItemSelectedListener;
	private OnItemSelectedListener internalItemSelectedListener = new OnItemSelectedListener() {

		@Override
		public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
			// Clearing after each event means one touch lets at most one event through.
			if (touched) {
				userItemSelectedListener.onItemSelected(parent, view, position, id);
			}
			touched = false;
		}

		@Override
		public void onNothingSelected(AdapterView<?> parent) {
			if (touched) {
				userItemSelectedListener.onNothingSelected(parent);
			}
			touched = false;
		}

	};

	public SpinnerEx(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public SpinnerEx(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public SpinnerEx(Context context) {
		super(context);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		touched = true;
		return super.onTouchEvent(event);
	}

	@Override
	public boolean performClick() {
		touched = true;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
			try {
				// On API 17 and up, reflection reaches the dropdown's inner PopupWindow. The popup
				// is shown with focusable turned off, and focusable is restored right after show.
				Field mPopup = Spinner.class.getDeclaredField("mPopup");
				mPopup.setAccessible(true);
				Object popupWindow = mPopup.get(this);
				Field mPopupWindow = popupWindow.getClass().getSuperclass().getDeclaredField("mPopup");
				mPopupWindow.setAccessible(true);
				PopupWindow window = (PopupWindow)mPopupWindow.get(popupWindow);
				window.setFocusable(false);
				Method showMethod = popupWindow.getClass().getDeclaredMethod("show", int.class, int.class);
				showMethod.setAccessible(true);
				showMethod.invoke(popupWindow, getTextDirection(), getTextAlignment());
				window.setFocusable(true);
				return true;
			} catch (Exception e) {
			}
		}
		// Any exception in the reflection path is swallowed and falls back to Spinner's own
		// performClick, as do older API levels.
		return super.performClick();
	}

	@Override
	public void setOnItemSelectedListener(OnItemSelectedListener listener) {
		// The internal listener is installed only for a non-null listener, so passing null removes
		// forwarding entirely.
		super.setOnItemSelectedListener(listener != null ? internalItemSelectedListener : null);
		userItemSelectedListener = listener;
	}
}
