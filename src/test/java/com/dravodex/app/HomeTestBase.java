/*
 * Helpers for tests of the shop home screen. home() logs a customer in with S0001 already saved as
 * the chosen shop and starts MainActivity; the other helpers reach its left menu and goods list
 * and act on them as a person would. Group 2 of the menu holds the categories. Checking the list
 * adapter's type tells a category's goods apart from promotions or search results.
 */
package com.dravodex.app;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.FrameLayout;
import android.widget.ListAdapter;

import com.handmark.pulltorefresh.library.PullToRefreshListView;

/**
 * What the tests of the customer's shop home share: landing in a shop, the left menu, the goods
 * rows, and waiting until every reply has been read.
 */
public abstract class HomeTestBase extends AppTestBase {

	static final String SHOP1 = "惠民便利店(中关村店)";
	static final String SHOP2 = "好邻居便利店(西单店)";

	/** Logs the customer in and opens the home of S0001, saved with its charges by an earlier pick. */
	static MainActivity home(String phone) {
		// The shop settings are saved before start, so MainActivity finds them on its first
		// create.
		login(phone, null, null);
		app().setShopnum("S0001");
		app().setShopname(SHOP1);
		app().setSendCharge(20f);
		app().setFreeCharge(50f);
		app().setCityCode("131");
		return start(MainActivity.class, new Intent());
	}

	static ExpandableListView menu(Activity home) {
		return (ExpandableListView) home.findViewById(R.id.elistview_navi);
	}

	/** Taps a group of the left menu (0 search, 1 promotions, 2 categories). */
	static void clickGroup(ExpandableListView list, int group) {
		View view = list.getExpandableListAdapter().getGroupView(group, false, null, list);
		// The flat position is needed because expanded children sit between the groups in the
		// list. The group index is passed as the row id.
		list.performItemClick(view, list.getFlatListPosition(ExpandableListView.getPackedPositionForGroup(group)), group);
	}

	static PullToRefreshListView list(Activity home) {
		return (PullToRefreshListView) home.findViewById(R.id.lv_main_itemlist);
	}

	/** Taps a category in the left menu and waits for its goods. */
	static ListAdapter openCategory(MainActivity home, int child) {
		clickChild(menu(home), 2, child);
		// The adapter must be the goods adapter and non-empty, because an earlier adapter or an
		// empty list can still be in place while the reply is on its way.
		waitFor("the category's goods", () -> rows(list(home)) instanceof MainActivity.StoreItemAdapter && rows(list(home)).getCount() > 0);
		settle();
		return rows(list(home));
	}

	/** The list's row at a position, as the list shows it now. */
	static View row(Activity home, int position) {
		// A throwaway FrameLayout parent lets the adapter inflate the row without attaching it to
		// the list.
		return rows(list(home)).getView(position, null, new FrameLayout(home));
	}

	static boolean shown(Activity activity, int id) {
		return activity.findViewById(id).getVisibility() == View.VISIBLE;
	}
}
