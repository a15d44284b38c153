/*
 * Shows a list of PopupItems in a PopupWindow placed above or below an anchor view. addItem
 * resolves an item's resource ids. It then refreshes the adapter at once, or, while the window is
 * hidden, sets dataChanged so that show remeasures first; the adapter sizes every row to the
 * widest one. show opens the window at the origin, then, once contentView is laid out, works out
 * position, height, background and animation from the anchor, screen and status bar sizes and
 * moves the window there. Item clicks and dismissals go to listener, and a touch outside the
 * content dismisses the menu.
 */
package unnamed;

import cz.sollaria.mobiusactioncam.R;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import java.util.ArrayList;

public final class ListPopupMenu {
	
	/**
	 * Backing list shared with the adapter, which was handed this same list, so rows follow its
	 * order and a row's position is its index here.
	 */
	ArrayList<PopupItem> items;
	private PopupAdapter adapter;
	
	Context context;
	WindowManager windowManager;
	/**
	 * Set when items are added while the window is hidden; show clears it and remeasures once.
	 */
	private boolean dataChanged;
	
	ViewGroup contentView;
	ListView listView;
	public boolean animated;
	
	public PopupWindow popupWindow;
	/**
	 * Screen position last computed by show's layout callback.
	 */
	Point offset;
	/**
	 * When non-null, applied to every row's text and as an SRC_IN tint on its icon.
	 */
	public Integer textColor;
	
	// For quick hiding the menu when touched outside
	private View.OnTouchListener touchListener = new View.OnTouchListener() {
		@SuppressLint("ClickableViewAccessibility")
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			// Only ACTION_DOWN is examined. A press left of, right of, above or below the content
			// view dismisses the window and is consumed; other events return false and go on to
			// the window.
			if(event.getAction() == MotionEvent.ACTION_DOWN) {
				if(event.getX() < 0 || event.getX() > popupWindow.getContentView().getWidth() || event.getY() < 0 || event.getY() > popupWindow.getContentView().getBottom()) {
					popupWindow.dismiss();
					return true;
				}
				return false;
			}
			return false;
		}
	};
	
	/**
	 * Forwards every dismissal, including those after an item click or an outside touch, to
	 * listener when one is set.
	 */
	public PopupWindow.OnDismissListener dismissListener = new PopupWindow.OnDismissListener() {
		@Override
		public void onDismiss() {
			if(listener != null)
				listener.onDismiss();
		}
	};
	
	/**
	 * Rows come from popup_item, inflated in getView; the layout id given to ArrayAdapter is not
	 * used for rows because getView never calls super.
	 */
	final class PopupAdapter extends ArrayAdapter<PopupItem> {
		
		public PopupAdapter(Context context) {
			super(context, R.layout.popup, items);
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view = convertView;
			ViewHolder holder;
			// A recycled row already carries its ViewHolder in its tag, so the lookups by id
			// happen only once per inflated row.
			if(view == null) {
				view = LayoutInflater.from(context).inflate(R.layout.popup_item, parent, false);
				holder = new ViewHolder();
				holder.text = (TextView) view.findViewById(R.id.popup_item_text);
				holder.icon = (ImageView) view.findViewById(R.id.popup_item_image);
				view.setTag(holder);
			} else
				holder = (ViewHolder)view.getTag();

			PopupItem item = items.get(position);
			holder.text.setText(item.getTitle());
			holder.icon.setImageDrawable(item.getIcon());
			// null means no custom colour, and the layout's colours and the icon's own look are
			// kept.
			if(textColor != null) {
				holder.text.setTextColor(textColor);
				holder.icon.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
			}
			// Every row gets the same width, itemWidth. The row must have layout params; inflating
			// with a parent and attachToRoot false supplies them.
			ViewGroup.LayoutParams params = view.getLayoutParams();
			params.width = itemWidth;
			view.setLayoutParams(params);
			return view;
		}
		
		/**
		 * Widest measured row in pixels, 0 until notifyDataSetChanged first runs.
		 */
		private int itemWidth;
		
		@Override
		public void notifyDataSetChanged() {
			super.notifyDataSetChanged();
			// find item with most width, desired (width)
			ViewGroup measureParent = new FrameLayout(getContext());
			int desiredWidth = 0;
			View view = null;
			int count = getCount();
			for(int i = 0; i < count; i++) {
				// One view is reused as convertView for all positions, so only the first call
				// inflates. measure(0, 0) passes unspecified specs, so the content decides the
				// width: rows measuring 120, 180 and 150 px give itemWidth 180.
				view = getView(i, view, measureParent);
				view.measure(0, 0);
				int temp = view.getMeasuredWidth();
				if(temp > desiredWidth)
					desiredWidth = temp;
			}
			itemWidth = desiredWidth;
			// The list view gets the same width, so it wraps the widest row.
			listView.getLayoutParams().width = itemWidth;
		}
		
		
		final class ViewHolder {
			public TextView text;
			public ImageView icon;
			
			private ViewHolder() {}
		}

	}
	
	public ListPopupMenu(Context context) {
		 this.context = context;
		 this.contentView = (ViewGroup) View.inflate(context, R.layout.popup, null);
		 this.windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		 
		 popupWindow = new PopupWindow(context);
		 popupWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		 popupWindow.setWidth(WindowManager.LayoutParams.WRAP_CONTENT);
		 popupWindow.setHeight(WindowManager.LayoutParams.WRAP_CONTENT);
		 popupWindow.setTouchable(true);
		 popupWindow.setFocusable(true);
		 popupWindow.setContentView(contentView);
		 popupWindow.setTouchInterceptor(touchListener);
		 popupWindow.setOnDismissListener(dismissListener);
		 // listView must be set before any notifyDataSetChanged call, which writes its layout
		 // width.
		 listView = (ListView)this.contentView.findViewById(R.id.popup_list);
		 textColor = null;
		 
		 // items must exist before the adapter is built, because the adapter's constructor passes
		 // this list to ArrayAdapter; created later, the adapter would hold null.
		 items = new ArrayList<PopupItem>();
		 adapter = new PopupAdapter(context);
		 listView.setAdapter(adapter);
		 listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

	            @Override
	            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
	               // The listener is told before dismiss(), so onItemSelected always comes before
	               // onDismiss.
	               if(listener != null)
	            	   listener.onItemSelected(items.get(position));
	               dismiss();
	            }

	        });
	}
	
	/**
	 * Dismisses only a showing window, so calling it twice or before show does nothing.
	 */
	public void dismiss() {
		if(popupWindow.isShowing())
			popupWindow.dismiss();
	}
	
	public void show(final View anchor, boolean animated) {
		// Kept in a field because the layout callback reads it later.
		this.animated = animated;
		
		if(dataChanged) {
			dataChanged = false;
			adapter.notifyDataSetChanged();
		}
		
		popupWindow.setWidth(WindowManager.LayoutParams.WRAP_CONTENT);
		popupWindow.setHeight(WindowManager.LayoutParams.WRAP_CONTENT);
		
		// The window is first shown at the origin so that contentView gets laid out. Its real
		// width and height are read in the runOnGlobalLayout callback, which then moves the
		// window.
		popupWindow.showAtLocation(anchor, Gravity.NO_GRAVITY, 0, 0);
		
		ViewLayoutUtils.runOnGlobalLayout(contentView, new Runnable() {
			@Override
			public void run() {
				int[] anchorLocation = new int[2];
				anchor.getLocationOnScreen(anchorLocation);
				// Anchor bounds in screen coordinates.
				Rect anchorRect = new Rect(anchorLocation[0], anchorLocation[1], anchorLocation[0] + anchor.getWidth(), anchorLocation[1] + anchor.getHeight());

				// let's first check if we fit to the screen
				Display display = windowManager.getDefaultDisplay();
				Point screenSize = new Point();
		        display.getSize(screenSize);
		        
		        // determine status bar height
		        int statusBarHeight = 0;
		        Resources resources = context.getResources();
		        // Status bar height comes from the platform dimension and stays 0 when that
		        // resource is not found.
		        int resourceId = resources.getIdentifier("status_bar_height", "dimen", "android");
		        if(resourceId > 0)
		        	statusBarHeight = resources.getDimensionPixelSize(resourceId);

		        int height = contentView.getHeight();
		        // x centres the popup horizontally on the anchor; y starts at the anchor's
		        // vertical centre.
		        int x = anchorRect.centerX() - contentView.getWidth() / 2;
		        int y = anchorRect.centerY();
		        // Top is chosen when the popup is taller than the space below the anchor and the
		        // anchor's top is larger than that space. Example: a screen height of 1920, a
		        // status bar of 60 and an anchor with top 1500 and bottom 1600 give 380 below, so
		        // a 500 px popup goes on top.
		        if(height > screenSize.y - anchorRect.bottom + statusBarHeight && anchorRect.top > screenSize.y - anchorRect.bottom + statusBarHeight) { // we could fit to the top
		        	// With centerY 1550 the room above is 1490. A 500 px popup gets y = 1550 - 500
		        	// = 1050 and wraps; a 1600 px one is cut to 1490 with y = 60, just under the
		        	// status bar.
		        	if(height > anchorRect.centerY() - statusBarHeight) { // we could possibly fit the top, but it's cramped because of walls
		        		y -= anchorRect.centerY() - statusBarHeight;
		        		popupWindow.setHeight(anchorRect.centerY() - statusBarHeight);
		        	} else {
		        		y -= height;
		        		popupWindow.setHeight(WindowManager.LayoutParams.WRAP_CONTENT);
		        	}
		        	// animated does not choose the side. It only turns the slide animation on,
		        	// and 0 means no animation.
		        	popupWindow.setAnimationStyle(ListPopupMenu.this.animated ? R.style.PopupAnimations_Up : 0);
		        	// The first child of the popup layout gets the background drawable that
		        	// matches the chosen side.
		        	contentView.getChildAt(0).setBackgroundResource(R.drawable.popup_top);
		        } else { // we cannot fit to the top, so apply to the bottom
		        	// Below, the popup starts at the anchor's centre, so the room is the screen
		        	// height minus centerY. With centerY 300 on a 1920 px screen, a 500 px popup
		        	// wraps and a 1800 px one is cut to 1620.
		        	if(height <= screenSize.y - anchorRect.centerY()) {
		        		popupWindow.setHeight(WindowManager.LayoutParams.WRAP_CONTENT);
		        	} else { // we cannot afford wrap_content
		        		popupWindow.setHeight(screenSize.y - anchorRect.centerY());
		        	}
		        	popupWindow.setAnimationStyle(ListPopupMenu.this.animated ? R.style.PopupAnimations_Down : 0);
		        	contentView.getChildAt(0).setBackgroundResource(R.drawable.popup_bottom);
		        }
		        
		        offset = new Point(x, y);
		        // Moves and resizes the already showing window to the computed place.
		        popupWindow.update(offset.x, offset.y, popupWindow.getWidth(), popupWindow.getHeight());
			}
		});
	}
	
	/**
	 * A positive resource id replaces the title or icon; with 0 the values already set on the item
	 * are kept. Items are appended at the end.
	 */
	public void addItem(PopupItem item) {
		if(item.titleRes > 0)
			item.title = context.getString(item.titleRes);
		if(item.iconRes > 0)
			item.icon = context.getResources().getDrawable(item.iconRes);
		items.add(item);
		// An addition while the menu is showing is passed to the list and remeasured at once;
		// one while it is hidden marks widths for remeasuring on the next show.
		if(popupWindow.isShowing())
			adapter.notifyDataSetChanged();
		else
			dataChanged = true;
	}
	
	/**
	 * May be null; both callbacks check for it.
	 */
	public Listener listener;
	
	public interface Listener {
		void onItemSelected(PopupItem item);
		void onDismiss();
	}

}
