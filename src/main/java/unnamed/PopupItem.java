package unnamed;

import android.graphics.drawable.Drawable;

public final class PopupItem {
	protected String title; // title, if titleRes <= 0
	protected int titleRes; // resource id of a title string
	
	protected Drawable icon; // icon, if iconRes <= 0
	protected int iconRes; // resource id of the icon
	
	protected int itemId; // id of the item
	
	/**
	 * title and icon stay null until ListPopupMenu.addItem resolves ids > 0. Ids <= 0 leave them
	 * unset.
	 */
	public PopupItem(int id, int titleRes, int iconRes) {
		this.itemId = id;
		this.titleRes = titleRes;
		this.iconRes = iconRes;
	}
	
	public int getItemId() {
		return this.itemId;
	}
	
	public Drawable getIcon() {
		return icon;
	}
	
	public String getTitle() {
		return title;
	}
}
