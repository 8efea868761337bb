/*
 * Drives the shop keeper's screens under Robolectric against the inherited backend, which every
 * test resets first, so each test seeds its own orders, payments, goods or catalogue entries
 * through backend or call before opening a screen. A test acts as a user would: login sets the
 * session, start launches an activity, and waitFor or settle let the asynchronous service calls
 * finish before rows, texts and toasts are read. Several tests call login again to switch between
 * keeper and customer, so a change saved in one role is checked from the other role's screen. The
 * private helpers pick, clickGroup and order cover a time dialog, a group tap and a placed order.
 */
package com.dravodex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.TimePicker;

import com.dravodex.app.domain.ShopAccTrans;
import com.handmark.pulltorefresh.library.PullToRefreshBase.Mode;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/**
 * The shop keeper's settings menu and what it opens: delivery settings, the account, the shop's
 * messages, managing the goods and adding catalogue goods; and the rules these rest on.
 */
public class ShopKeeperTest extends AppTestBase {

	/**
	 * Resetting before every test keeps one test's orders, payments and added goods out of the
	 * next; the counts asserted below (4 shop categories, 6 catalogue categories, 3 shops near the
	 * customer) assume this fresh state.
	 */
	@Before
	public void seed() {
		backend.reset();
	}

	@Test
	public void settingsMenuShowsTheKeeperOpensEachScreenAndLogsInAgain() {
		// A shop number and name make this a keeper's session; the customer logins further down
		// pass nulls for both.
		login("13800000002", "S0002", "好邻居便利店(西单店)");
		ShopMainActivity home = start(ShopMainActivity.class, new Intent());
		clickText(home.getWindow().getDecorView(), "设置");
		Activity menu = waitForStarted("the settings menu");
		// The menu header shows the shop name and phone number that the login stored.
		assertTrue(texts(menu), texts(menu).startsWith("返回\n商店设置\n好邻居便利店(西单店)\n13800000002\n"));

		List<String> opened = new ArrayList<String>();
		// The buttons are clicked in this order, so the opened list must match the expected names
		// position by position.
		for (int id : new int[] { R.id.btn_pssz, R.id.btn_account, R.id.btn_glsp, R.id.btn_lsdd, R.id.btn_shopxx,
				R.id.btn_yjfk, R.id.btn_gyyl }) {
			menu.findViewById(id).performClick();
			// getNextStartedActivity takes the intent off the queue, so reading it right after
			// each click pairs every button with the activity that button started.
			opened.add(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getComponent().getShortClassName());
		}
		assertEquals("[.FreightActivity, .ShopAccountActivity, .ShopAdminActivity, .ShopFormActivity, "
				+ ".ShopinformationActivity, .SuggestionActivity, .AboutActivity]", opened.toString());

		menu.findViewById(R.id.btn_cxdl).performClick();
		clickDialog("确定");
		// Confirming the logout must finish both the menu and the home behind it and clear the
		// stored phone number.
		assertTrue(menu.isFinishing() && home.isFinishing() && app().getMobilenum() == null);
		Activity login = waitForStarted("the login");
		((TextView) login.findViewById(R.id.tel)).setText("13800000002");
		login.findViewById(R.id.btn_yzm).performClick();
		// The code request runs asynchronously, so the test polls until the backend holds a code
		// for this phone before typing it in.
		waitFor("the SMS code", () -> backend.verifyCode("13800000002") != null);
		((TextView) login.findViewById(R.id.yzm)).setText(backend.verifyCode("13800000002"));
		login.findViewById(R.id.sure).performClick();
		assertEquals(ShopMainActivity.class, waitForStarted("the shop home").getClass());
		// Logging in again restores the keeper's shop number from the backend.
		assertEquals("S0002", app().getAdminShopnum());
	}

	@Test
	public void deliverySettingsAreSavedAndSeenInTheCustomersShopList() {
		login("13800000002", "S0002", "好邻居便利店(西单店)");
		FreightActivity freight = start(FreightActivity.class, new Intent());
		// The charge field is filled last by the settings load, so a non-empty charge means every
		// field can be read.
		waitFor("the settings", () -> text(freight, R.id.btn_charge2).length() > 0);
		assertEquals("8:00", text(freight, R.id.btn_starttime));
		assertEquals("22:00", text(freight, R.id.btn_lasttime));
		assertEquals("15", text(freight, R.id.btn_startfreight));

		freight.findViewById(R.id.btn_starttime).performClick();
		// The start-time button opens a dialog whose TimePicker is preset from the shown time,
		// here hour 8.
		TimePicker picker = (TimePicker) shownDialog().findViewById(R.id.timepicker);
		assertEquals(8, (int) picker.getCurrentHour());
		picker.setCurrentHour(6);
		picker.setCurrentMinute(30);
		pick();
		freight.findViewById(R.id.btn_lasttime).performClick();
		((TimePicker) shownDialog().findViewById(R.id.timepicker)).setCurrentHour(23);
		pick();
		((TextView) freight.findViewById(R.id.btn_startfreight)).setText("25");
		((TextView) freight.findViewById(R.id.btn_expenses)).setText("60");
		((TextView) freight.findViewById(R.id.btn_charge2)).setText("4");
		((TextView) freight.findViewById(R.id.btn_scope)).setText("西单3公里内");
		// Ticking online payment is what later makes the customer's selected shop report its
		// pay-online flag as set.
		freight.findViewById(R.id.text_payonline).performClick();
		freight.findViewById(R.id.btn_save).performClick();
		waitFor("the save", () -> "保存成功。".equals(toast()));

		// From here the session belongs to a customer placed at the same coordinates in both the
		// app and the location service, so the shop list finds the nearby shops.
		login("13900000071", null, null);
		app().setLatitude("39.9066");
		app().setLongitude("116.3741");
		setLocation(39.9066, 116.3741, null, null);
		ShopSelectActivity select = start(ShopSelectActivity.class, new Intent());
		ListView list = (ListView) select.findViewById(R.id.list_shop);
		waitFor("the shop list", () -> list.getAdapter() != null && list.getAdapter().getCount() == 3);
		String row = texts(list.getAdapter().getView(0, null, list));
		// The saved minimum 25 comes back as 25.0, and times have no zero padding, so 6:30 from
		// the picker appears as 6:30-23:00 alongside the typed range.
		assertTrue(row, row.startsWith("好邻居便利店(西单店)\n") && row.contains("起送金额:¥25.0\n时间: 6:30-23:00\n送货范围: 西单3公里内"));
		list.performItemClick(null, 0, 0);
		// Selecting the row copies the shop into the app: the expenses value typed as 60 comes
		// back as getFreeCharge 60.0.
		assertEquals("S0002 是 60.0", app().getShopnum() + " " + app().getPayonline() + " " + app().getFreeCharge());

		login("13800000002", "S0002", "好邻居便利店(西单店)");
		FreightActivity again = start(FreightActivity.class, new Intent());
		waitFor("the saved settings", () -> text(again, R.id.btn_charge2).length() > 0);
		// Reopened as the keeper, the saved amounts show as whole numbers with no decimal part.
		assertEquals("6:30 23:00 25 60 4", text(again, R.id.btn_starttime) + " " + text(again, R.id.btn_lasttime) + " "
				+ text(again, R.id.btn_startfreight) + " " + text(again, R.id.btn_expenses) + " " + text(again, R.id.btn_charge2));
	}

	@Test
	public void accountShowsTheBalanceAndTheTransactionsPagedAndARowOpensTheOrder() throws Exception {
		// Totals run 10 through 50 and each order is paid offline, giving 41 transactions summing
		// 41 × 30 = 1230, the balance asserted below.
		for (int i = 0; i < 41; i++) {
			String ordernum = order("S0003", "13900000072", 10 + i);
			long id = new JSONObject(backend.order(ordernum)).getJSONObject("order").getLong("id");
			call("OrderService", "{type:'payOffline',id:" + id + "}");
		}
		login("13800000003", "S0003", "全城送超市");
		ShopAccountActivity account = start(ShopAccountActivity.class, new Intent());
		PullToRefreshListView list = (PullToRefreshListView) account.findViewById(R.id.list_account_trans);
		// A first page holds 40 rows, one short of the 41 transactions.
		waitFor("the first page", () -> rows(list).getCount() == 40 && text(account, R.id.text_account).length() > 0);
		assertEquals("￥1230.00 ￥0.00", text(account, R.id.text_account) + " " + text(account, R.id.text_avaliable_acct));
		String first = texts(rows(list).getView(0, null, list));
		// The first row holds ￥50.00, the total of the last order placed (10 + 40), so
		// transactions are listed newest first.
		assertTrue(first, first.contains("￥50.00\n") && first.contains("13900000072"));
		// Pulling up with false asks for the next page, which brings the single remaining
		// transaction.
		pull(list, false);
		waitFor("the second page", () -> rows(list).getCount() == 41);

		// Index 40 is the 41st row, the one that only the second page supplied.
		String ordernum = ((ShopAccTrans) rows(list).getItem(40)).getOrdernum();
		ListView view = list.getRefreshableView();
		// Item clicks on the refreshable ListView count its header views, so the header count is
		// added to the adapter position.
		view.performItemClick(null, 40 + view.getHeaderViewsCount(), 0);
		Activity order = waitForStarted("the order");
		assertEquals(MinuteShopActivity.class, order.getClass());
		waitFor("the order's detail", () -> texts(order).contains(ordernum));
	}

	@Test
	public void shopMessagesShowPromotionsAndSystemMessagesPaged() throws Exception {
		// Each order placed here produces one system message for the shop, so 11 orders make 11
		// messages, one more than a page of 10.
		for (int i = 0; i < 11; i++)
			order("S0001", "13900000073", 20);
		login("13800000001", "S0001", "惠民便利店(中关村店)");
		ShopinformationActivity messages = start(ShopinformationActivity.class, new Intent());
		PullToRefreshListView promotions = (PullToRefreshListView) messages.findViewById(R.id.list_member);
		PullToRefreshListView system = (PullToRefreshListView) messages.findViewById(R.id.list_member2);
		// The promotions list holds the two seeded promotions, and the system list shows its first
		// page of 10.
		waitFor("both lists", () -> rows(promotions).getCount() == 2 && rows(system).getCount() == 10);
		assertTrue(texts(rows(promotions).getView(0, null, promotions)).contains("好邻居西单店开业"));
		assertTrue(texts(rows(system).getView(0, null, system)).contains("新订单通知"));

		// Switching to the system tab hides the promotions list.
		messages.findViewById(R.id.btn_xtxx).performClick();
		assertEquals(View.GONE, promotions.getVisibility());
		pull(system, false);
		waitFor("the second page", () -> rows(system).getCount() == 11);
		pull(system, false);
		// A pull past the last page shows the end toast and adds no rows.
		waitFor("the end", () -> "已经到最后一页了！".equals(toast()));
		assertEquals(11, rows(system).getCount());
	}

	@Test
	public void eachShopMessageListPagesOnItsOwn() throws Exception {
		for (int i = 0; i < 11; i++)
			order("S0001", "13900000073", 20);
		login("13800000001", "S0001", "惠民便利店(中关村店)");
		ShopinformationActivity messages = start(ShopinformationActivity.class, new Intent());
		PullToRefreshListView promotions = (PullToRefreshListView) messages.findViewById(R.id.list_member);
		PullToRefreshListView system = (PullToRefreshListView) messages.findViewById(R.id.list_member2);
		// The pull is issued before any wait, and settle then runs the first load and the page-2
		// load in turn.
		pull(system, false);
		settle();
		assertEquals(11, rows(system).getCount());
		// Pulling the promotions list down refreshes only that list; the system list must keep its
		// page, so its next pull reaches the end rather than starting again from page 1.
		pull(promotions, true);
		settle();
		pull(system, false);
		settle();
		assertEquals("已经到最后一页了！", toast());
		assertEquals(11, rows(system).getCount());
	}

	@Test
	public void manageGoodsByCategoryAndSearchShowsDetailAndDeletesAfterConfirming() throws Exception {
		login("13800000001", "S0001", "惠民便利店(中关村店)");
		ShopAdminActivity admin = start(ShopAdminActivity.class, new Intent());
		ExpandableListView menu = (ExpandableListView) admin.findViewById(R.id.elistview_navi);
		// Group 2 of the left menu lists the shop's categories, 4 for this shop, with child 3
		// being one of them.
		waitFor("the categories", () -> menu.getExpandableListAdapter().getChildrenCount(2) == 4);
		assertEquals("惠民便利店(中关村店)", text(admin, R.id.text_title));
		assertEquals("日用品", menu.getExpandableListAdapter().getChild(2, 3));
		PullToRefreshListView list = (PullToRefreshListView) admin.findViewById(R.id.lv_main_itemlist);
		// Child 0 of group 2 lists that category's 4 goods.
		clickChild(menu, 2, 0);
		waitFor("the drinks", () -> rows(list).getCount() == 4);
		View cola = rows(list).getView(0, null, list);
		// A row on sale shows a sale label, name, size, list price, sale price and the delete
		// link, in that order.
		assertEquals("特价\n可口可乐\n330ml\n￥3.50\n特价：\n￥2.50\n删除\n", texts(cola));
		// Tapping the goods name opens a detail dialog that shows the sale price.
		cola.findViewById(R.id.text_itemname).performClick();
		assertTrue(texts(shownDialog().getWindow().getDecorView()).contains("现特价:￥2.5"));
		clickDialog("确定");

		// Group 1 opens the search dialog rather than a category.
		clickGroup(menu, 1);
		((TextView) shownDialog().findViewById(R.id.edit_searchkey)).setText("巧克力");
		clickDialog("搜索");
		waitFor("the search", () -> rows(list).getCount() == 1);
		rows(list).getView(0, null, list).findViewById(R.id.text_delete).performClick();
		// The delete confirmation's button label has a space inside it, unlike the other dialogs'
		// confirm label.
		clickDialog("确 定");
		waitFor("the delete", () -> "删除商品成功！".equals(toast()));
		assertEquals(0, rows(list).getCount());
		// The backend query confirms the goods were removed, not just hidden from the list.
		assertEquals(0, call("ProductService", "{type:'qureyByKeyvalue',shopnum:'S0001',keyvalue:'巧克力'}").getInt("count"));
	}

	@Test
	public void catalogueGoodsAreSelectedAndAddedThenShownToTheShopAndItsCustomers() throws Exception {
		login("13800000002", "S0002", "好邻居便利店(西单店)");
		ShopAdminActivity admin = start(ShopAdminActivity.class, new Intent());
		ExpandableListView menu = (ExpandableListView) admin.findViewById(R.id.elistview_navi);
		waitFor("the categories", () -> menu.getExpandableListAdapter().getChildrenCount(2) == 4);
		// Group 0 starts the catalogue for a result; the intent is kept so the result can be
		// handed back below.
		clickGroup(menu, 0);
		Intent asked = shadowOf(admin).peekNextStartedActivityForResult().intent;
		ShopAdminSelectItemActivity select = (ShopAdminSelectItemActivity) waitForStarted("the catalogue");
		PullToRefreshListView cats = (PullToRefreshListView) select.findViewById(R.id.list_itemcat);
		waitFor("all categories", () -> rows(cats).getCount() == 6);
		// Position 2 of the six catalogue categories, offset by the header views as every item
		// click on these lists must be.
		cats.getRefreshableView().performItemClick(null, 2 + cats.getRefreshableView().getHeaderViewsCount(), 0);
		PullToRefreshListView list = (PullToRefreshListView) select.findViewById(R.id.lv_main_itemlist);
		// The catalogue shows only goods of this category that the shop does not already sell: 2
		// here.
		waitFor("the catalogue of 方便速食", () -> rows(list).getCount() == 2);
		rows(list).getView(0, null, list).findViewById(R.id.image_selected).performClick();
		// Tapping a row's description selects it just as the image does, so rows 0 and 1 are both
		// selected.
		rows(list).getView(1, null, list).findViewById(R.id.layout_itemdesc).performClick();
		// Searching replaces the rows but keeps the earlier selections, so the count reaches 3
		// after one more tap.
		select.findViewById(R.id.text_search).performClick();
		((TextView) shownDialog().findViewById(R.id.edit_searchkey)).setText("咖啡");
		clickDialog("搜索");
		waitFor("the search", () -> rows(list).getCount() == 1);
		rows(list).getView(0, null, list).findViewById(R.id.image_selected).performClick();
		assertEquals("已选中3个", text(select, R.id.text_selectsum));
		select.findViewById(R.id.btn_additem).performClick();
		// After adding, the shop owns every selected item, so the filtered list empties and the
		// counter returns to 0.
		waitFor("the add", () -> "商品添加成功！".equals(toast()) && rows(list).getCount() == 0);
		assertEquals("已选中0个", text(select, R.id.text_selectsum));

		clickText(select.getWindow().getDecorView(), "返回");
		// The test delivers the catalogue's result code to the admin screen by hand, which makes
		// it reload its categories, now 5 with the new one.
		shadowOf(admin).receiveResult(asked, shadowOf(select).getResultCode(), null);
		waitFor("the new category", () -> menu.getExpandableListAdapter().getChildrenCount(2) == 5);

		// The customer's view of the same shop must show the new category and its goods too.
		login("13900000074", null, null);
		app().setShopnum("S0002");
		MainActivity home = start(MainActivity.class, new Intent());
		ExpandableListView shop = (ExpandableListView) home.findViewById(R.id.elistview_navi);
		waitFor("the shop's categories", () -> shop.getExpandableListAdapter().getChildrenCount(2) == 5);
		clickChild(shop, 2, 2);
		PullToRefreshListView goods = (PullToRefreshListView) home.findViewById(R.id.lv_main_itemlist);
		// The instanceof check waits for the goods adapter specifically, not just any adapter with
		// two rows.
		waitFor("the new goods", () -> rows(goods) instanceof MainActivity.StoreItemAdapter && rows(goods).getCount() == 2);
		assertTrue(texts(rows(goods).getView(1, null, goods)).contains("双汇火腿肠"));
	}

	@Test
	public void deliverySettingsNeedARangeAndTakeWholeAmountsOnly() throws Exception {
		login("13800000003", "S0003", "全城送超市");
		FreightActivity freight = start(FreightActivity.class, new Intent());
		waitFor("the settings", () -> text(freight, R.id.btn_scope).length() > 0);
		((TextView) freight.findViewById(R.id.btn_scope)).setText(" ");
		freight.findViewById(R.id.btn_save).performClick();
		assertEquals("送货范围不能为空", toast());
		// The refused save leaves no dialog open on the screen.
		assertEquals(null, shownDialog());

		TextView minimum = (TextView) freight.findViewById(R.id.btn_startfreight);
		minimum.setText("");
		// Typing 1, 2, period, 5 yields 125: the field takes digits only, so amounts are whole.
		for (int key : new int[] { KeyEvent.KEYCODE_1, KeyEvent.KEYCODE_2, KeyEvent.KEYCODE_PERIOD, KeyEvent.KEYCODE_5 })
			minimum.onKeyDown(key, new KeyEvent(KeyEvent.ACTION_DOWN, key));
		assertEquals("125", minimum.getText().toString());
		((TextView) freight.findViewById(R.id.btn_scope)).setText("东城区");
		freight.findViewById(R.id.btn_save).performClick();
		waitFor("the save", () -> "保存成功。".equals(toast()));
		JSONObject shop = call("UserService", "{type:'getShopDetail',shopnum:'S0003'}").getJSONObject("data");
		// The backend stores the typed 125 as startcharge 125.0 with the new range.
		assertEquals("125.0 东城区", shop.getDouble("startcharge") + " " + shop.getString("scope"));
	}

	@Test
	public void addingGoodsNeedsOneSelectedAndASearchNeedsAKey() throws Exception {
		login("13800000002", "S0002", "好邻居便利店(西单店)");
		ShopAdminSelectItemActivity select = start(ShopAdminSelectItemActivity.class, new Intent());
		PullToRefreshListView cats = (PullToRefreshListView) select.findViewById(R.id.list_itemcat);
		waitFor("all categories", () -> rows(cats).getCount() == 6);
		// Position 0, the first category, has 2 drinks this shop lacks.
		cats.getRefreshableView().performItemClick(null, cats.getRefreshableView().getHeaderViewsCount(), 0);
		PullToRefreshListView list = (PullToRefreshListView) select.findViewById(R.id.lv_main_itemlist);
		waitFor("the drinks the shop lacks", () -> rows(list).getCount() == 2);
		View row = rows(list).getView(0, null, list);
		row.findViewById(R.id.image_selected).performClick();
		// The image and the description toggle the same selection, so tapping both on one row
		// leaves nothing selected.
		row.findViewById(R.id.layout_itemdesc).performClick();
		assertEquals("已选中0个", text(select, R.id.text_selectsum));
		select.findViewById(R.id.btn_additem).performClick();
		// Adding with nothing selected is refused with a toast.
		assertEquals("请至少选择一个商品！", toast());

		select.findViewById(R.id.text_search).performClick();
		clickDialog("搜索");
		// An empty search key is refused and the dialog stays open for the key typed next.
		assertEquals("请输入搜索关键字。", toast());
		((TextView) shownDialog().findViewById(R.id.edit_searchkey)).setText("可口可乐");
		clickDialog("搜索");
		waitFor("the search", () -> texts(select).contains("未搜索到相关商品"));
		assertEquals(0, rows(list).getCount());
		// The refusals added nothing: the shop still has 4 categories.
		assertEquals(4, call("LoginService", "{type:'queryProductCategory',shopnum:'S0002'}").getJSONArray("data").length());
	}

	@Test
	public void goodsListsPageByFortyAndStopAtTheLastPage() {
		// 45 extra catalogue entries go under C06, more than one page of 40.
		backend.addCatalogue("C06", "精酿啤酒", 45);
		login("13800000003", "S0003", "全城送超市");
		ShopAdminSelectItemActivity select = start(ShopAdminSelectItemActivity.class, new Intent());
		PullToRefreshListView cats = (PullToRefreshListView) select.findViewById(R.id.list_itemcat);
		waitFor("all categories", () -> rows(cats).getCount() == 6);
		cats.getRefreshableView().performItemClick(null, 5 + cats.getRefreshableView().getHeaderViewsCount(), 0);
		PullToRefreshListView list = (PullToRefreshListView) select.findViewById(R.id.lv_main_itemlist);
		waitFor("the first page", () -> rows(list).getCount() == 40);
		// While more rows remain the list can only be pulled from the end, for the next page.
		assertEquals(Mode.PULL_FROM_END, list.getMode());
		pull(list, false);
		// The second page brings the list to 46, fewer than two full pages, so pulling is switched
		// off.
		waitFor("the last page", () -> rows(list).getCount() == 46 && list.getMode() == Mode.DISABLED);
		for (int i = 0; i < 46; i++)
			rows(list).getView(i, null, list).findViewById(R.id.image_selected).performClick();
		select.findViewById(R.id.btn_additem).performClick();
		waitFor("the add", () -> "商品添加成功！".equals(toast()));

		// The 46 added goods land in the shop's category at child 3 of group 2, which then pages
		// by 40 in the same way.
		ShopAdminActivity admin = start(ShopAdminActivity.class, new Intent());
		ExpandableListView menu = (ExpandableListView) admin.findViewById(R.id.elistview_navi);
		waitFor("the categories", () -> menu.getExpandableListAdapter().getChildrenCount(2) == 4);
		clickChild(menu, 2, 3);
		PullToRefreshListView goods = (PullToRefreshListView) admin.findViewById(R.id.lv_main_itemlist);
		waitFor("the first page", () -> rows(goods).getCount() == 40 && goods.getMode() == Mode.PULL_FROM_END);
		pull(goods, false);
		waitFor("the last page", () -> rows(goods).getCount() == 46 && goods.getMode() == Mode.DISABLED);
	}

	@Test
	public void aFailedPullUpOfTheAccountAsksForTheSamePageAgain() throws Exception {
		// 41 paid orders give 41 transactions, so the account needs a second page.
		for (int i = 0; i < 41; i++) {
			long id = new JSONObject(backend.order(order("S0003", "13900000075", 10))).getJSONObject("order").getLong("id");
			call("OrderService", "{type:'payOffline',id:" + id + "}");
		}
		login("13800000003", "S0003", "全城送超市");
		ShopAccountActivity account = start(ShopAccountActivity.class, new Intent());
		PullToRefreshListView list = (PullToRefreshListView) account.findViewById(R.id.list_account_trans);
		waitFor("the first page", () -> rows(list).getCount() == 40);
		// After a failed pull-up the next pull must ask for page 2 again, not skip to page 3, so
		// it brings exactly the remaining row.
		failedPullUp(list, "ShopService.queryTransListForShop");
		pull(list, false);
		waitFor("the second page", () -> rows(list).getCount() == 41);
	}

	@Test
	public void aFailedPullUpOfTheGoodsAsksForTheSamePageAgain() {
		// 45 goods in one category: a page of 40 and a second page of 5.
		backend.addGoods("S0003", "精酿啤酒", 45);
		login("13800000003", "S0003", "全城送超市");
		ShopAdminActivity admin = start(ShopAdminActivity.class, new Intent());
		ExpandableListView menu = (ExpandableListView) admin.findViewById(R.id.elistview_navi);
		waitFor("the categories", () -> menu.getExpandableListAdapter().getChildrenCount(2) == 4);
		clickChild(menu, 2, 3);
		PullToRefreshListView goods = (PullToRefreshListView) admin.findViewById(R.id.lv_main_itemlist);
		waitFor("the first page", () -> rows(goods).getCount() == 40);
		failedPullUp(goods, "ProductService.queryProductList");
		pull(goods, false);
		waitFor("the second page", () -> rows(goods).getCount() == 45);
	}

	@Test
	public void addingGoodsFromALaterSearchPageShowsTheSearchAgainFromItsFirstPage() {
		backend.addCatalogue("C06", "精酿啤酒", 45);
		login("13800000003", "S0003", "全城送超市");
		ShopAdminSelectItemActivity select = start(ShopAdminSelectItemActivity.class, new Intent());
		select.findViewById(R.id.text_search).performClick();
		((TextView) shownDialog().findViewById(R.id.edit_searchkey)).setText("精酿");
		clickDialog("搜索");
		PullToRefreshListView list = (PullToRefreshListView) select.findViewById(R.id.lv_main_itemlist);
		// The search's first page is 40 of its 45 matches.
		waitFor("the first page", () -> rows(list).getCount() == 40);
		pull(list, false);
		waitFor("the last page", () -> rows(list).getCount() == 45);
		// Row 44 sits on the second search page.
		rows(list).getView(44, null, list).findViewById(R.id.image_selected).performClick();
		select.findViewById(R.id.btn_additem).performClick();
		waitFor("the add", () -> "商品添加成功！".equals(toast()));
		// settle lets the reload that follows the add finish before the rows are counted.
		settle();
		// The search is shown again from page 1: 40 rows, starting with its first match.
		assertEquals(40, rows(list).getCount());
		assertTrue(texts(rows(list).getView(0, null, list)).contains("精酿啤酒1\n"));
	}

	@Test
	public void anAmountTooLongForTheDeliverySettingsIsRefusedWithoutBlockingTheScreen() {
		login("13800000003", "S0003", "全城送超市");
		FreightActivity freight = start(FreightActivity.class, new Intent());
		waitFor("the settings", () -> text(freight, R.id.btn_scope).length() > 0);
		TextView charge = (TextView) freight.findViewById(R.id.btn_charge2);
		// Twenty nines make an amount too long to be accepted.
		for (int i = 0; i < 20; i++)
			charge.onKeyDown(KeyEvent.KEYCODE_9, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_9));
		freight.findViewById(R.id.btn_save).performClick();
		assertEquals("请输入正确的金额", toast());
		// The refusal shows only a toast; no dialog is left over the screen.
		assertEquals(null, shownDialog());
	}

	/** Confirms the shown picker, and lets the looper run its click as it would between two taps. */
	private static void pick() {
		clickDialog("确定");
		// Idling the main looper runs the dialog's click handling before the next button is
		// tapped.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Taps a group row of an expandable list, as the left menus' add and search rows are tapped. */
	private static void clickGroup(ExpandableListView list, int group) {
		// The packed group position is turned into the flat list position that performItemClick
		// needs; the group index is passed as the id.
		int flat = list.getFlatListPosition(ExpandableListView.getPackedPositionForGroup(group));
		list.performItemClick(null, flat, group);
	}

	/** A customer's order of one line at the shop, placed as checkout places it; its number. */
	private static String order(String shopnum, String userphone, double total) throws Exception {
		// The order has one line of product P0012 priced at the total and no delivery charge; the
		// service returns the new order number in data.
		return call("OrderService", "{type:'add',order:{total:" + total + ",charge:0,userphone:'" + userphone + "',shopnum:'"
				+ shopnum + "',address:'西单北大街1号',phone:'" + userphone + "',linkman:'王',paytype:'0'},"
				+ "orderline:[{productnum:'P0012',price:" + total + ",quantity:1,subtotal:" + total + "}]}").getString("data");
	}

}
