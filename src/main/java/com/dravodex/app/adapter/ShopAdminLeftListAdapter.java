package com.dravodex.app.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.dravodex.app.ShopAdminActivity;
import com.dravodex.app.R;

/**
 * The shop keeper's product menu. Group 0 adds products, 1 searches, 2 holds the shop's product
 * categories (its children, one per name); only group 2 has children. A category row that shows
 * the activity's last selected item is drawn highlighted again when it is rebound.
 */
public class ShopAdminLeftListAdapter extends BaseExpandableListAdapter {

	public static final int GROUP_CATEGORIES = 2;
	private static final String[] GROUP_NAMES = { "添加商品", "搜索商品", "商品分类" };
	private static final int[] GROUP_ICONS = { R.drawable.additem, R.drawable.search, R.drawable.shoping };

	private final ShopAdminActivity activity;
	private final String[] catNames;
	private final LayoutInflater inflater;

	/**
	 * @param catNames category names, index i matching the activity's category numbers; null
	 *            while none are loaded
	 */
	public ShopAdminLeftListAdapter(ShopAdminActivity activity, String[] catNames) {
		this.activity = activity;
		this.catNames = catNames;
		this.inflater = LayoutInflater.from(activity);
	}

	@Override
	public int getGroupCount() {
		return GROUP_NAMES.length;
	}

	@Override
	public int getChildrenCount(int groupPosition) {
		if (groupPosition == GROUP_CATEGORIES && catNames != null) {
			return catNames.length;
		}
		return 0;
	}

	@Override
	public Object getGroup(int groupPosition) {
		return GROUP_NAMES[groupPosition];
	}

	@Override
	public Object getChild(int groupPosition, int childPosition) {
		return catNames[childPosition];
	}

	@Override
	public long getGroupId(int groupPosition) {
		return groupPosition;
	}

	@Override
	public long getChildId(int groupPosition, int childPosition) {
		return childPosition;
	}

	@Override
	public boolean hasStableIds() {
		return false;
	}

	@Override
	public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.tree_group, parent, false);
		}
		ImageView image_icon = (ImageView) convertView.findViewById(R.id.image_icon);
		TextView text_name = (TextView) convertView.findViewById(R.id.text_name);
		image_icon.setImageResource(GROUP_ICONS[groupPosition]);
		text_name.setText(GROUP_NAMES[groupPosition]);
		int arrow = 0;
		if (groupPosition == GROUP_CATEGORIES) {
			arrow = isExpanded ? R.drawable.tree_down : R.drawable.tree_right;
		}
		text_name.setCompoundDrawablesWithIntrinsicBounds(0, 0, arrow, 0);
		return convertView;
	}

	@Override
	public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView,
			ViewGroup parent) {
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.row_shop_admin_tree_item, parent, false);
		}
		TextView text_item = (TextView) convertView.findViewById(R.id.text_item);
		ImageView image_item = (ImageView) convertView.findViewById(R.id.image_item);
		String name = catNames[childPosition];
		text_item.setText(name);
		if (name != null && name.equals(activity.getLastSelectItem())) {
			image_item.setVisibility(View.VISIBLE);
			text_item.setTextColor(activity.getResources().getColor(R.color.main_green));
			activity.setLastSelectView(convertView);
		} else {
			image_item.setVisibility(View.INVISIBLE);
			text_item.setTextColor(activity.getResources().getColor(R.color.text_list_item_title));
		}
		return convertView;
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		return true;
	}
}
