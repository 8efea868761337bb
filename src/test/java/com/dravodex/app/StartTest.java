package com.dravodex.app;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.FrameLayout;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.dravodex.app.domain.StoreOrder;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

public class StartTest extends AppTestBase {

	@Test
	public void firstStartLeadsFromTheSplashThroughTheHomeToTheLogin() {
		List<String> names = new ArrayList<String>();
		for (Activity screen : AppStart.launch())
			names.add(screen.getClass().getSimpleName());
		assertEquals("[AppStartActivity2, MainActivity, LoginActivity]", names.toString());
	}

	@Test
	public void theCartIsKeptAcrossARestart() {
		login("13900000001", null, null);
		app().setShopnum("S0001");
		app().setShopname("惠民便利店(中关村店)");
		MainActivity home = start(MainActivity.class, new Intent());
		clickChild((ExpandableListView) home.findViewById(R.id.elistview_navi), 2, 0);
		PullToRefreshListView list = (PullToRefreshListView) home.findViewById(R.id.lv_main_itemlist);
		waitFor("the first category's goods", () -> rows(list) instanceof MainActivity.StoreItemAdapter && rows(list).getCount() > 0);
		ListAdapter goods = rows(list);
		View row = goods.getView(0, null, new FrameLayout(home));
		String name = ((TextView) row.findViewById(R.id.text_itemdesc)).getText().toString();
		row.findViewById(R.id.text_add).performClick();
		row.findViewById(R.id.text_add).performClick();

		IHDApplication restarted = new IHDApplication();
		ReflectionHelpers.callInstanceMethod(restarted, "attachBaseContext",
				ClassParameter.from(Context.class, app().getBaseContext()));
		StoreOrder cart = restarted.getStoreOrder();
		assertEquals(2, cart.getOrderCount());
		assertEquals(name, cart.getItemLine().values().iterator().next().getItem().getProname());
	}
}
