/*
 * Only the captions, icons and child row layout differ from the customer menu; the base still
 * treats index 2 as the categories group, which matches the categories being third here.
 */
package com.dravodex.app.adapter;

import android.view.View;

import com.dravodex.app.R;
import com.dravodex.app.ShopAdminActivity;

/**
 * The shop keeper's product menu. Group 0 adds products, 1 searches, 2 holds the shop's product
 * categories (its children, one per name); only group 2 has children. A category row that shows
 * the activity's last selected item is drawn highlighted again when it is rebound.
 */
public class ShopAdminLeftListAdapter extends MainLeftListAdapter {

	private static final String[] GROUP_NAMES = { "添加商品", "搜索商品", "商品分类" };
	private static final int[] GROUP_ICONS = { R.drawable.additem, R.drawable.search, R.drawable.shoping };

	private final ShopAdminActivity activity;

	/**
	 * @param catNames category names, index i matching the activity's category numbers; null
	 *            while none are loaded
	 */
	public ShopAdminLeftListAdapter(ShopAdminActivity activity, String[] catNames) {
		super(activity, catNames, GROUP_NAMES, GROUP_ICONS, R.layout.row_shop_admin_tree_item);
		this.activity = activity;
	}

	/**
	 * These overrides are required: the protected base constructor leaves the base's activity
	 * null, so the base versions would throw NullPointerException.
	 */
	@Override
	protected String getLastSelectItem() {
		return activity.getLastSelectItem();
	}

	@Override
	protected void setLastSelectView(View view) {
		activity.setLastSelectView(view);
	}
}
