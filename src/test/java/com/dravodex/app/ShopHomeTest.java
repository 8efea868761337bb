/*
 * Tests of the customer's shop home against the seeded backend, where S0001 has a minimum of 20
 * and free delivery from 50. They cover landing in the saved or nearest shop, paging a category,
 * search, the city's promotions, and switching shop from a promotion. They also cover the cart as
 * kept from the goods rows, the detail dialog and the cart panel. Seed prices used below: cola
 * 2.50 on sale with a limit of 2, water 2.00, iced tea 3.00 and coffee 5.00.
 */
package com.dravodex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.ExpandableListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.dravodex.app.domain.Item;
import com.dravodex.app.net.IHDHttpClient;
import com.handmark.pulltorefresh.library.PullToRefreshBase.Mode;
import com.loopj.android.http.AsyncHttpClient;

import java.io.IOException;
import java.util.concurrent.CountDownLatch;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.util.ReflectionHelpers;

public class ShopHomeTest extends HomeTestBase {

	private static final String PHONE = "13900000041";

	@After
	public void seed() {
		// Reset after each test, since tests here add goods or delete one, which would change
		// later tests' counts.
		backend.reset();
	}

	@Test
	public void landsInTheSavedShop() {
		MainActivity home = home(PHONE);
		assertEquals(SHOP1, text(home, R.id.text_title));
		ExpandableListAdapter menu = menu(home).getExpandableListAdapter();
		// The categories group is expanded on landing, and the list already holds 2 goods.
		assertTrue(menu(home).isGroupExpanded(2));
		assertEquals("[饮料, 零食, 方便速食, 日用品]", children(menu));
		assertEquals(2, rows(list(home)).getCount());
		assertEquals("满￥20，起送", text(home, R.id.text_freesend2));
	}

	@Test
	public void landsInTheNearestShopWhenLocatedAndTheShopPromptIsDeclined() {
		login(PHONE, null, null);
		// With a location known and no saved shop, the home offers a shop choice. Declining keeps
		// the nearest shop, S0001, and saves its charges and the located address.
		setLocation(39.9840, 116.3170, "北京市海淀区中关村大街5号", "131");
		MainActivity home = start(MainActivity.class, new Intent());
		assertTrue(texts(shownDialog().getWindow().getDecorView()).contains("请选择便利店"));
		clickDialog("否");
		settle();
		assertEquals(SHOP1, text(home, R.id.text_title));
		assertEquals("S0001", app().getShopnum());
		assertEquals(20f, app().getSendCharge(), 0);
		assertEquals("北京市海淀区中关村大街5号", app().getAddress());
		assertEquals("[饮料, 零食, 方便速食, 日用品]", children(menu(home).getExpandableListAdapter()));
	}

	@Test
	public void aCategoryIsPagedByPullingUpAndReloadedByPullingDown() throws IOException {
		// 25 extra goods go into the fifth category (child 4). The first page holds 20, and that
		// category's menu row shows its image.
		backend.addGoods("S0001", "调料", 25);
		MainActivity home = home(PHONE);
		ListAdapter goods = openCategory(home, 4);
		assertEquals(20, goods.getCount());
		View menuRow = menu(home).getExpandableListAdapter().getChildView(2, 4, false, null, menu(home));
		assertEquals(View.VISIBLE, menuRow.findViewById(R.id.image_item).getVisibility());
		// the keeper takes the first one off the shelf meanwhile
		call("ProductService", "{\"type\":\"delete\",\"id\":" + ((Item) goods.getItem(0)).getId() + "}");
		// Pulling down reloads page 1. The deleted first item is gone, so the list starts at the
		// second and still has 20 rows. Pulling up then adds the remaining 4, for 24 in all.
		pull(list(home), true);
		settle();
		assertEquals(20, rows(list(home)).getCount());
		assertEquals("调料2", text(row(home, 0), R.id.text_itemdesc));
		pull(list(home), false);
		settle();
		assertEquals(24, rows(list(home)).getCount());
		assertEquals("调料25", text(row(home, 23), R.id.text_itemdesc));
	}

	@Test
	public void aFullLastPageEndsThePagingWithAnEmptyPull() {
		backend.addGoods("S0001", "调料", 20);
		MainActivity home = home(PHONE);
		openCategory(home, 4);
		// Exactly 20 goods fill one page, so paging stays open until a pull returns nothing. That
		// empty pull keeps the 20 rows and disables pulling.
		assertEquals(Mode.PULL_FROM_END, list(home).getMode());
		pull(list(home), false);
		settle();
		assertEquals(20, rows(list(home)).getCount());
		assertEquals(Mode.DISABLED, list(home).getMode());
	}

	@Test
	public void searchFindsTheShopsGoodsOrSaysThereAreNone() {
		MainActivity home = home(PHONE);
		// An empty key is refused with a toast, and a match lists one row. No match shows the
		// no-data text, and a pull on it ends at once instead of staying in refresh.
		search(home, "");
		assertEquals("请输入搜索关键字。", toast());
		search(home, "可乐");
		assertEquals(1, rows(list(home)).getCount());
		assertEquals("可口可乐", text(row(home, 0), R.id.text_itemdesc));
		search(home, "牛奶");
		assertEquals("未搜索到相关商品", text(home, R.id.text_nodata));
		assertTrue(shown(home, R.id.text_nodata));
		pull(list(home), false);
		settle();
		assertFalse(list(home).isRefreshing());
	}

	@Test
	public void theCitysPromotionsAreListedOrSaidToBeNone() {
		MainActivity home = home(PHONE);
		// A category is opened first, so the switch to the promotions adapter can be seen. A city
		// code with no promotions then shows the no-data text.
		openCategory(home, 0);
		clickGroup(menu(home), 1);
		settle();
		assertEquals(2, rows(list(home)).getCount());
		assertTrue(rows(list(home)) instanceof MainActivity.ActivesAdapter);
		app().setCityCode("999");
		clickGroup(menu(home), 1);
		settle();
		assertEquals("所在城市没有优惠活动", text(home, R.id.text_nodata));
		assertTrue(shown(home, R.id.text_nodata));
	}

	@Test
	public void aPromotionNamingAShopSwitchesToItWithAnEmptyCart() {
		setLocation(39.9834, 116.3162, "北京市海淀区中关村大街1号", "131");
		MainActivity home = home(PHONE);
		openCategory(home, 0);
		// Water goes into the cart before the switch. The new shop starts with an empty cart and
		// its own minimum of 15 and its own menu.
		row(home, 1).findViewById(R.id.text_add).performClick();
		clickGroup(menu(home), 1);
		settle();
		// Tapping the promotion's image loads the named shop and its first category. The wait
		// checks for the goods adapter, not the promotions one.
		row(home, 0).findViewById(R.id.image_active).performClick();
		waitFor("the shop's first category", () -> rows(list(home)) instanceof MainActivity.StoreItemAdapter && rows(list(home)).getCount() > 0);
		settle();
		assertEquals(SHOP2, text(home, R.id.text_title));
		assertEquals("S0002", app().getShopnum());
		assertEquals(15f, app().getSendCharge(), 0);
		assertEquals("[饮料, 零食, 乳制品, 酒水]", children(menu(home).getExpandableListAdapter()));
		assertEquals("可口可乐", text(row(home, 0), R.id.text_itemdesc));
		assertEquals("农夫山泉矿泉水", text(row(home, 1), R.id.text_itemdesc));
		assertEquals(0, app().getStoreOrder().getOrderCount());
		assertEquals("共￥0 满￥15，起送", text(home, R.id.text_totalcost) + " " + text(home, R.id.text_freesend2));
	}

	@Test
	public void promotionsOpenedBeforeACategorysGoodsArriveStay() {
		MainActivity home = home(PHONE);
		// The latch holds the first request, the category's goods, on its pool thread until the
		// promotions are shown, so its reply comes second. The list must still show the
		// promotions.
		CountDownLatch goods = new CountDownLatch(1);
		// The pool is swapped on the static client field of IHDHttpClient, so every request the
		// home sends runs through it.
		AsyncHttpClient client = ReflectionHelpers.getStaticField(IHDHttpClient.class, "client");
		client.setThreadPool(new CountingPool() {
			boolean first = true;

			@Override
			public void execute(Runnable request) {
				// Only the first execute call is held; later calls run at once.
				boolean held = first;
				first = false;
				super.execute(() -> {
					try {
						if (held)
							goods.await();
					} catch (InterruptedException e) {
						throw new RuntimeException(e);
					}
					request.run();
				});
			}
		});
		clickChild(menu(home), 2, 0);
		clickGroup(menu(home), 1);
		waitFor("the promotions", () -> rows(list(home)) instanceof MainActivity.ActivesAdapter);
		goods.countDown();
		settle();
		assertTrue(rows(list(home)) instanceof MainActivity.ActivesAdapter);
	}

	@Test
	public void aHomeBackFromAnotherScreenNoticesANewCity() {
		login(PHONE, null, null);
		app().setShopnum("S0001");
		app().setCityCode("131");
		// Built here rather than through start() so its controller can pause, stop and resume it.
		ActivityController<MainActivity> screen = Robolectric.buildActivity(MainActivity.class, new Intent()).setup();
		settle();
		screen.pause().stop();
		// A location in another city, set while the home is stopped, must make the resumed home
		// offer the shop choice again.
		setLocation(31.2304, 121.4737, "上海市黄浦区南京东路1号", "289");
		screen.restart().resume();
		settle();
		assertTrue(texts(shownDialog().getWindow().getDecorView()).contains("请选择便利店"));
	}

	@Test
	public void goodsAreAddedAndTakenOutInTheirRow() {
		MainActivity home = home(PHONE);
		openCategory(home, 0);
		// Row 1 is water at 2.00. Two adds make 4.00, which is 16.00 short of the minimum of 20,
		// and one reduce leaves 2.00 and a count of 1.
		View water = row(home, 1);
		water.findViewById(R.id.text_add).performClick();
		water.findViewById(R.id.text_add).performClick();
		assertEquals("2", text(water, R.id.text_ordercount));
		assertEquals("2", text(home, R.id.text_order_count));
		assertEquals("共￥4.00", text(home, R.id.text_totalcost));
		assertEquals("还差￥16.00,起送", text(home, R.id.text_freesend3));
		assertEquals("满￥50，免费送货", text(home, R.id.text_freesend));
		water.findViewById(R.id.text_reduce).performClick();
		assertEquals("1", text(water, R.id.text_ordercount));
		assertEquals("共￥2.00", text(home, R.id.text_totalcost));
		assertEquals(1, app().getStoreOrder().getOrderCount());
	}

	@Test
	public void theDetailShowsTheSalePriceAndChangesTheCart() {
		MainActivity home = home(PHONE);
		openCategory(home, 0);
		// Row 0 is cola on sale at 2.50. The detail dialog's add and reduce change the same cart
		// line as the row, so the row count and the home total follow.
		assertEquals("限时特价:￥2.50", text(row(home, 0), R.id.text_saleprice));
		row(home, 0).findViewById(R.id.layout_itemdesc).performClick();
		Dialog detail = shownDialog();
		View view = detail.getWindow().getDecorView();
		assertEquals("可口可乐", text(view, R.id.text_itemname));
		assertEquals("特价:￥2.50", text(view, R.id.text_price));
		assertEquals("冰镇", text(view, R.id.text_memo));
		view.findViewById(R.id.text_add).performClick();
		view.findViewById(R.id.text_add).performClick();
		assertEquals("共￥5.00", text(view, R.id.text_linecost));
		view.findViewById(R.id.text_reduce).performClick();
		assertEquals("1", text(view, R.id.text_count));
		assertEquals("共￥2.50", text(view, R.id.text_linecost));
		assertEquals("1", text(row(home, 0), R.id.text_ordercount));
		assertEquals("共￥2.50", text(home, R.id.text_totalcost));
	}

	@Test
	public void theCartPanelChangesTheLinesAndClosesWhenEmptied() {
		MainActivity home = home(PHONE);
		openCategory(home, 0);
		// One water and one iced tea go in. In the panel, a second iced tea makes 6.00 and a total
		// of 8.00. Reducing water from 1 removes its line, and reducing iced tea twice empties the
		// cart, which closes the panel and hides the count badge.
		row(home, 1).findViewById(R.id.text_add).performClick();
		row(home, 2).findViewById(R.id.text_add).performClick();
		home.findViewById(R.id.image_shopcart).performClick();
		assertTrue(shown(home, R.id.scroll_cartlist));
		assertEquals(2, rows((ListView) home.findViewById(R.id.list_shopcart)).getCount());
		cartLine(home, "康师傅冰红茶").findViewById(R.id.text_add).performClick();
		assertEquals("2", text(cartLine(home, "康师傅冰红茶"), R.id.text_linecount));
		assertEquals("￥6.00", text(cartLine(home, "康师傅冰红茶"), R.id.text_linecost));
		assertEquals("共￥8.00", text(home, R.id.text_totalcost));
		cartLine(home, "农夫山泉矿泉水").findViewById(R.id.text_reduce).performClick();
		assertEquals(1, rows((ListView) home.findViewById(R.id.list_shopcart)).getCount());
		cartLine(home, "康师傅冰红茶").findViewById(R.id.text_reduce).performClick();
		cartLine(home, "康师傅冰红茶").findViewById(R.id.text_reduce).performClick();
		assertFalse(shown(home, R.id.scroll_cartlist));
		assertFalse(shown(home, R.id.text_order_count));
	}

	@Test
	public void checkoutOpensTheOrderScreenOnceTheMinimumIsReached() {
		MainActivity home = home(PHONE);
		openCategory(home, 0);
		View coffee = row(home, 3);
		// Four coffees at 5.00 make exactly 20.00, the minimum, so checkout starts
		// ShopingcartActivity for a result with request code 10.
		for (int i = 0; i < 4; i++)
			coffee.findViewById(R.id.text_add).performClick();
		assertEquals("共￥20.00", text(home, R.id.text_totalcost));
		home.findViewById(R.id.btn_shopingok).performClick();
		IntentForResult asked = shadowOf(home).getNextStartedActivityForResult();
		assertEquals(ShopingcartActivity.class.getName(), asked.intent.getComponent().getClassName());
		assertEquals(10, asked.requestCode);
	}

	@Test
	public void thePurchaseLimitRefusesOnlySaleGoodsBeyondIt() {
		MainActivity home = home(PHONE);
		openCategory(home, 0);
		View cola = row(home, 0);
		// The third cola is refused with a toast, leaving 2 × 2.50 = 5.00. Three coffees then add
		// 15.00, for 20.00 in all.
		for (int i = 0; i < 3; i++)
			cola.findViewById(R.id.text_add).performClick();
		assertEquals("每人限量购买2个,再看看其他商品吧~", toast());
		assertEquals("2", text(cola, R.id.text_ordercount));
		assertEquals("共￥5.00", text(home, R.id.text_totalcost));
		View coffee = row(home, 3); // on sale without a limit
		for (int i = 0; i < 3; i++)
			coffee.findViewById(R.id.text_add).performClick();
		assertEquals("3", text(coffee, R.id.text_ordercount));
		assertEquals("共￥20.00", text(home, R.id.text_totalcost));
	}

	@Test
	public void theMinimumOrderTextCountsDownUntilCheckoutIsOffered() {
		MainActivity home = home(PHONE);
		// With free delivery set to 0, the free-delivery text drops its amount. Nine waters make
		// 18.00, which is 2.00 short; the tenth reaches 20.00 and offers checkout, and one reduce
		// takes it away again.
		app().setFreeCharge(0f);
		openCategory(home, 0);
		View water = row(home, 1);
		for (int i = 0; i < 9; i++)
			water.findViewById(R.id.text_add).performClick();
		assertEquals("还差￥2.00,起送", text(home, R.id.text_freesend3));
		assertTrue(shown(home, R.id.text_freesend3) && !shown(home, R.id.btn_shopingok));
		assertEquals("免费送货", text(home, R.id.text_freesend));
		water.findViewById(R.id.text_add).performClick();
		assertTrue(!shown(home, R.id.text_freesend3) && shown(home, R.id.btn_shopingok));
		water.findViewById(R.id.text_reduce).performClick();
		assertTrue(shown(home, R.id.text_freesend3) && !shown(home, R.id.btn_shopingok));
	}

	/**
	 * Lists the children of group 2, the categories, as [a, b], so a whole menu compares in one
	 * assertion.
	 */
	private static String children(ExpandableListAdapter menu) {
		StringBuilder names = new StringBuilder();
		for (int i = 0; i < menu.getChildrenCount(2); i++)
			names.append(names.length() == 0 ? "" : ", ").append(menu.getChild(2, i));
		return "[" + names + "]";
	}

	/** Searches from the left menu's search group, as a person types the key and confirms. */
	private static void search(MainActivity home, String key) {
		clickGroup(menu(home), 0);
		// The search group opens a dialog, and confirming that dialog is what runs the search.
		View dialog = shownDialog().getWindow().getDecorView();
		((TextView) dialog.findViewById(R.id.edit_searchkey)).setText(key);
		dialog.findViewById(R.id.btn_dialog_confirm).performClick();
		settle();
	}

	private static View cartLine(MainActivity home, String name) {
		ListView lines = (ListView) home.findViewById(R.id.list_shopcart);
		for (int i = 0; i < rows(lines).getCount(); i++) {
			View line = rows(lines).getView(i, null, lines);
			// Matches the item name exactly, not a contained text.
			if (text(line, R.id.text_itemname).equals(name))
				return line;
		}
		throw new AssertionError("no cart line " + name);
	}
}
