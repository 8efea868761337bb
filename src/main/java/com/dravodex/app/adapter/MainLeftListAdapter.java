/*
 * ExpandableListView asks for counts, then for a view per visible group and child, passing old
 * views back to be rebound. Captions, icons and the child layout come from the constructor, so a
 * subclass reuses all the binding with its own tables; catNames is fixed, so new categories need a
 * new adapter.
 */
package com.dravodex.app.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.dravodex.app.MainActivity;
import com.dravodex.app.R;

/**
 * The customer home's left menu. Group 0 is search, 1 actives, 2 the shop's product categories
 * (its children, one per name), 3 service; only group 2 has children. A category row that shows
 * the activity's last selected item is drawn highlighted again when it is rebound. The shop
 * keeper's menu is the same with other groups and rows.
 */
public class MainLeftListAdapter extends BaseExpandableListAdapter {

	/**
	 * Public so the activity can tell a category click from a click on another group.
	 */
	public static final int GROUP_CATEGORIES = 2;
	private static final String[] GROUP_NAMES = { "搜索商品", "优惠活动", "商品分类", "便民服务" };
	private static final int[] GROUP_ICONS = { R.drawable.search, R.drawable.sale, R.drawable.shoping,
			R.drawable.service };

	/**
	 * Set only by the public constructor; a subclass built through the protected one leaves it
	 * null and must override getLastSelectItem and setLastSelectView.
	 */
	private MainActivity activity;
	private final Context context;
	private final String[] catNames;
	private final String[] groupNames;
	private final int[] groupIcons;
	private final int childLayout;
	private final LayoutInflater inflater;

	/**
	 * @param catNames category names, index i matching the activity's category numbers; null
	 *            while none are loaded
	 */
	public MainLeftListAdapter(MainActivity activity, String[] catNames) {
		this(activity, catNames, GROUP_NAMES, GROUP_ICONS, R.layout.tree_item);
		this.activity = activity;
	}

	/**
	 * groupNames and groupIcons are read by the same index and must be of equal length.
	 */
	protected MainLeftListAdapter(Context context, String[] catNames, String[] groupNames, int[] groupIcons,
			int childLayout) {
		this.context = context;
		this.catNames = catNames;
		this.groupNames = groupNames;
		this.groupIcons = groupIcons;
		this.childLayout = childLayout;
		this.inflater = LayoutInflater.from(context);
	}

	/** The name of the category the activity shows as selected. */
	protected String getLastSelectItem() {
		return activity.getLastSelectItem();
	}

	protected void setLastSelectView(View view) {
		activity.setLastSelectView(view);
	}

	@Override
	public int getGroupCount() {
		return groupNames.length;
	}

	@Override
	public int getChildrenCount(int groupPosition) {
		// While catNames is null the categories group expands to nothing.
		if (groupPosition == GROUP_CATEGORIES && catNames != null) {
			return catNames.length;
		}
		return 0;
	}

	@Override
	public Object getGroup(int groupPosition) {
		return groupNames[groupPosition];
	}

	@Override
	public Object getChild(int groupPosition, int childPosition) {
		// The group is ignored since only the categories group has children.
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
		// Ids are bare positions, not tied to the data, so they are reported as unstable.
		return false;
	}

	@Override
	public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.tree_group, parent, false);
		}
		ImageView image_icon = (ImageView) convertView.findViewById(R.id.image_icon);
		TextView text_name = (TextView) convertView.findViewById(R.id.text_name);
		image_icon.setImageResource(groupIcons[groupPosition]);
		text_name.setText(groupNames[groupPosition]);
		// 0 clears the right drawable, so a recycled view once used for the categories row does
		// not keep its arrow.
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
			convertView = inflater.inflate(childLayout, parent, false);
		}
		TextView text_item = (TextView) convertView.findViewById(R.id.text_item);
		ImageView image_item = (ImageView) convertView.findViewById(R.id.image_item);
		String name = catNames[childPosition];
		text_item.setText(name);
		// A null name never matches. The matching row hands its view to the activity as the last
		// selected view, and since rows are rebound on scroll this runs again each time that row
		// is shown.
		if (name != null && name.equals(getLastSelectItem())) {
			image_item.setVisibility(View.VISIBLE);
			text_item.setTextColor(context.getResources().getColor(R.color.main_green));
			setLastSelectView(convertView);
		} else {
			// Both branches set icon and colour because a recycled view may still carry another
			// row's highlight.
			image_item.setVisibility(View.INVISIBLE);
			text_item.setTextColor(context.getResources().getColor(R.color.text_list_item_title));
		}
		return convertView;
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		return true;
	}
}
