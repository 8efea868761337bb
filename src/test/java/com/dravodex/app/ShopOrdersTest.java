/*
 * Follows an order from the customer's cart to the keeper's handling: orders are placed by driving
 * the customer's home and cart screens, then the keeper's home list, the shop-side detail and the
 * history act on them, and the effect is checked on the customer's detail and on the stored
 * backend order. ToneShadow records every SoundPool that loads a sound, so tones() can count how
 * often the new-order tone played. Helpers switch roles by calling login before opening a screen,
 * so the order of customer and keeper steps in a test matters.
 */
package com.dravodex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.media.SoundPool;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.FrameLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.dravodex.app.domain.StoreOrder;
import com.handmark.pulltorefresh.library.PullToRefreshBase.Mode;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowSoundPool;
import org.robolectric.shadows.ShadowToast;

/**
 * The shop keeper's incoming orders (ShopMainActivity), an order's detail on the shop side
 * (MinuteShopActivity) and the order history (ShopFormActivity), on orders that the customer placed
 * through the cart screen.
 */
@Config(shadows = ShopOrdersTest.ToneShadow.class)
public class ShopOrdersTest extends AppTestBase {

	/**
	 * The keeper's login belongs to SHOP, the shop that the customer orders from in every test.
	 */
	static final String CUSTOMER = "13900000001", KEEPER = "13800000001", SHOP = "S0001", SHOPNAME = "惠民便利店(中关村店)";

	/**
	 * Robolectric's SoundPool shadow, also keeping each pool that loads a sound, and reporting the
	 * load complete afterwards on the main thread, as a device's pool does.
	 */
	@Implements(SoundPool.class)
	public static class ToneShadow extends ShadowSoundPool {
		/**
		 * Static, so the shadows of all pools share one list; seed clears it because it outlives a
		 * single test.
		 */
		static final List<SoundPool> pools = new ArrayList<SoundPool>();
		/**
		 * Robolectric injects the SoundPool that this shadow stands in for.
		 */
		@RealObject
		SoundPool pool;

		@Implementation
		protected int load(Context context, int resId, int priority) {
			pools.add(pool);
			// Posting to the main looper makes the load-complete callback run on a later turn,
			// after load has returned its sound id.
			new Handler(Looper.getMainLooper()).post(() -> notifyResourceLoaded(resId, true));
			return super.load(context, resId, priority);
		}
	}

	/** How often the new-order tone R.raw.message has been played. */
	static int tones() {
		int played = 0;
		// Each screen may build its own pool, so plays are summed over every pool recorded since
		// seed.
		for (SoundPool pool : ToneShadow.pools)
			played += shadowOf(pool).getResourcePlaybacks(R.raw.message).size();
		return played;
	}

	/** Pulls the list up (the next page), as AppTestBase.pull does, until its refresh has ended. */
	static void pulled(PullToRefreshListView list) {
		// Pulling up with false asks for the next page; waiting until refreshing ends and then
		// settling lets the new rows reach the adapter.
		pull(list, false);
		waitFor("the list's refresh", () -> !list.isRefreshing());
		settle();
	}

	@Before
	public void seed() {
		backend.reset();
		// Clearing the pools keeps tones() counting only this test's plays.
		ToneShadow.pools.clear();
	}

	/**
	 * The customer fills the cart in the shop home (4 × 雀巢咖啡 at its sale price 5: the shop's minimum
	 * order 20) and orders it with a memo through the cart screen, count times. The new order numbers.
	 */
	static List<String> customerOrders(int count) {
		login(CUSTOMER, null, null);
		// Setting the shop number and name makes the customer's home open this shop directly.
		app().setShopnum(SHOP);
		app().setShopname(SHOPNAME);
		MainActivity home = start(MainActivity.class, new Intent());
		// Child 0 of group 2 is the category that contains the goods used below.
		clickChild((ExpandableListView) home.findViewById(R.id.elistview_navi), 2, 0);
		PullToRefreshListView goods = (PullToRefreshListView) home.findViewById(R.id.lv_main_itemlist);
		// The instanceof check waits for the goods adapter itself, and more than 3 rows means row
		// 3 exists.
		waitFor("the goods", () -> rows(goods) instanceof MainActivity.StoreItemAdapter && rows(goods).getCount() > 3);
		List<String> made = new ArrayList<String>();
		for (int i = 0; i < count; i++) {
			// A fresh row view is drawn on each pass, so its add buttons act on the adapter's
			// current data.
			View row = rows(goods).getView(3, null, new FrameLayout(home));
			// Four taps at the sale price of 5 make 20, exactly the shop's minimum order.
			for (int n = 0; n < 4; n++)
				row.findViewById(R.id.text_add).performClick();
			home.findViewById(R.id.btn_shopingok).performClick();
			Activity cart = followStarted();
			settle();
			// Ordering opens a dialog for a memo, which later shows on the keeper's row.
			cart.findViewById(R.id.btn_order).performClick();
			((TextView) shownDialog().findViewById(R.id.edit_talk)).setText("请放门口");
			shownDialog().findViewById(R.id.btn_dialog_confirm).performClick();
			settle();
			// Confirming the success dialog opens the next screen, whose intent carries the new
			// order number.
			clickDialog("确定");
			made.add(followStarted().getIntent().getStringExtra("ordernum"));
			settle();
		}
		return made;
	}

	static String customerOrder() {
		return customerOrders(1).get(0);
	}

	/** The customer's own detail of the order (MinuteActivity), as the customer opens it. */
	static MinuteActivity customerDetail(String ordernum) {
		login(CUSTOMER, null, null);
		return start(MinuteActivity.class, new Intent().putExtra("ordernum", ordernum));
	}

	static ActivityController<ShopMainActivity> keeperHome() {
		login(KEEPER, SHOP, SHOPNAME);
		// A controller is kept so tests can take the home through pause, stop and resume as if the
		// keeper returned to it.
		ActivityController<ShopMainActivity> home = Robolectric.buildActivity(ShopMainActivity.class, new Intent()).setup();
		settle();
		return home;
	}

	static MinuteShopActivity keeperDetail(Intent intent) {
		login(KEEPER, SHOP, SHOPNAME);
		return start(MinuteShopActivity.class, intent);
	}

	static PullToRefreshListView orderList(Activity home) {
		return (PullToRefreshListView) home.findViewById(R.id.list_shop_order);
	}

	/** The home's row of the order, as its list draws it (and its message thread loaded). */
	static View row(ShopMainActivity home, String ordernum) {
		// Only rows already loaded are searched, so an order on a page not yet pulled gives null.
		ListAdapter rows = rows(orderList(home));
		for (int i = 0; i < rows.getCount(); i++)
			if (((StoreOrder) rows.getItem(i)).getOrdernum().equals(ordernum)) {
				View row = rows.getView(i, null, orderList(home).getRefreshableView());
				// Drawing a row starts loading its message thread; settle lets it finish before
				// the row is read.
				settle();
				return row;
			}
		return null;
	}

	/** The texts of every row of a nested list (order lines, message thread). */
	static String listed(View view, int id) {
		ListView list = (ListView) view.findViewById(id);
		StringBuilder out = new StringBuilder();
		// A nested list without an adapter yields an empty string.
		for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++)
			out.append(texts(list.getAdapter().getView(i, null, list)));
		return out.toString();
	}

	static JSONObject stored(String ordernum) throws JSONException {
		return new JSONObject(backend.order(ordernum)).getJSONObject("order");
	}

	static boolean shown(View view, int id) {
		return view.findViewById(id).getVisibility() == View.VISIBLE;
	}

	/** The order paid in cash, as the customer's payOffline records it. */
	static void customerPaysCash(String ordernum) throws JSONException {
		JSONObject order = stored(ordernum);
		// The cash paid is total plus charge, 20 + 5 = 25 for these orders, which the paid row
		// shows as ￥25.00.
		call("OrderService", "{type:'payOffline',id:" + order.getLong("id") + ",actpay:"
				+ (order.getDouble("total") + order.getDouble("charge")) + "}");
	}

	// ---------------------------------------------------------------- the jobs

	@Test
	public void shopHomeShowsTheOpenOrdersMarksNewOnesWithTheToneAndDialsTheCustomer() {
		String ordernum = customerOrder();
		// The customer writes first, so the keeper's row must show that message under the
		// customer's label.
		MinuteActivity mine = customerDetail(ordernum);
		mine.findViewById(R.id.btn_sendmsg).performClick();
		((TextView) shownDialog().findViewById(R.id.edit_talk)).setText("请尽快送");
		clickDialog("确定");
		settle();

		ShopMainActivity home = keeperHome().get();
		assertEquals(SHOPNAME, text(home, R.id.text_title));
		// One new order is counted and the tone plays once for it.
		assertEquals("1个", text(home, R.id.text_neworder_count));
		assertEquals(1, tones());
		View row = row(home, ordernum);
		assertEquals("新订单", text(row, R.id.text_status));
		assertTrue(shown(row, R.id.image_new_order));
		assertEquals(CUSTOMER, text(row, R.id.text_user_mobilenum));
		assertEquals("张三", text(row, R.id.text_receiverby));
		assertEquals("北京市海淀区中关村大街27号3号楼501", text(row, R.id.text_address));
		// The row shows the goods total of 4 × 5 = 20; the delivery charge is not part of this
		// text.
		assertEquals("订单￥20.00，", text(row, R.id.text_totalcost));
		assertEquals("请放门口", text(row, R.id.text_memo));
		assertEquals("雀巢咖啡\n￥5.00\n268ml\n数量:4\n￥20.00\n", listed(row, R.id.list_orderline));
		// Each message shows a sender label, a line of any text, then the message text.
		assertTrue(listed(row, R.id.list_order_message).matches("顾客：\n.+\n请尽快送\n"));

		// Tapping the customer's number starts the dialer with a tel: URI rather than calling.
		row.findViewById(R.id.text_user_mobilenum).performClick();
		Intent dial = shadowOf(app()).getNextStartedActivity();
		assertEquals(Intent.ACTION_DIAL, dial.getAction());
		assertEquals("tel:" + CUSTOMER, dial.getDataString());
	}

	@Test
	public void acceptingANewOrderAfterConfirmingReachesTheCustomer() throws JSONException {
		String ordernum = customerOrder();
		ShopMainActivity home = keeperHome().get();
		row(home, ordernum).findViewById(R.id.btn_confirm_order).performClick();
		// Accepting asks for confirmation before anything is sent.
		assertTrue(texts(shownDialog().getWindow().getDecorView()).contains("确定接单吗？"));
		clickDialog("确定");
		settle();

		View row = row(home, ordernum);
		assertEquals("已接单，请送货", text(row, R.id.text_status));
		// Once accepted, the row swaps its receive controls for the close controls.
		assertTrue(shown(row, R.id.layout_close_order) && !shown(row, R.id.layout_receive_order));
		assertEquals("已接单", stored(ordernum).getString("status"));
		// The backend records which keeper accepted the order.
		assertEquals(KEEPER, stored(ordernum).getString("acceptphone"));
		MinuteActivity mine = customerDetail(ordernum);
		assertEquals("商家已接单,等待送货", text(mine, R.id.text_status));
		assertEquals(KEEPER, text(mine, R.id.text_acceptphone));
	}

	@Test
	public void cancellingWithAReasonLeavesTheHomeAndTellsTheCustomerWhy() throws JSONException {
		String ordernum = customerOrder();
		ShopMainActivity home = keeperHome().get();
		row(home, ordernum).findViewById(R.id.btn_cancel_order).performClick();
		shownDialog().findViewById(R.id.text_reason_nosend).performClick();
		// Choosing a preset reason fills the text box with that reason's wording.
		assertEquals("非常抱歉，我们现在暂时无法为您配送。", text(shownDialog().getWindow().getDecorView(), R.id.edit_talk));
		shownDialog().findViewById(R.id.btn_dialog_confirm).performClick();
		settle();
		// The cancel reports success in a dialog that must be confirmed.
		assertTrue(texts(shownDialog().getWindow().getDecorView()).contains("订单取消成功！"));
		clickDialog("确定");
		settle();

		// A cancelled order leaves the open-order list and the new-order count.
		assertEquals("无", text(home, R.id.text_neworder_count));
		assertEquals(0, rows(orderList(home)).getCount());
		assertEquals("已取消", stored(ordernum).getString("status"));
		// The chosen reason is stored as the cancel code and shown to the customer next to the
		// text.
		assertEquals("无法配送", stored(ordernum).getString("cancelcode"));
		MinuteActivity mine = customerDetail(ordernum);
		assertEquals("商家已取消订单", text(mine, R.id.text_status));
		assertEquals("无法配送", text(mine, R.id.text_shopwords));
		assertEquals("非常抱歉，我们现在暂时无法为您配送。", text(mine, R.id.text_shopmemo));
	}

	@Test
	public void closingAnAcceptedOrderAfterConfirmingCompletesIt() throws JSONException {
		String ordernum = customerOrder();
		ShopMainActivity home = keeperHome().get();
		row(home, ordernum).findViewById(R.id.btn_confirm_order).performClick();
		clickDialog("确定");
		settle();
		row(home, ordernum).findViewById(R.id.btn_close_order).performClick();
		// Closing asks the keeper to confirm the money was received.
		assertTrue(texts(shownDialog().getWindow().getDecorView()).contains("确定已经收到货款，关闭订单？"));
		clickDialog("确定");
		settle();

		assertEquals(0, rows(orderList(home)).getCount());
		assertEquals("已完成", stored(ordernum).getString("status"));
		MinuteActivity mine = customerDetail(ordernum);
		assertEquals("订单已完成", text(mine, R.id.text_status));
		// The customer sees the cash payment of 20 goods plus 5 delivery.
		assertEquals("现金支付￥25.00", text(mine, R.id.text_paycost));
	}

	@Test
	public void messagingTheCustomerFromARowAddsToBothThreads() {
		String ordernum = customerOrder();
		ShopMainActivity home = keeperHome().get();
		row(home, ordernum).findViewById(R.id.btn_sendmsg).performClick();
		((TextView) shownDialog().findViewById(R.id.edit_talk)).setText("十分钟送到");
		clickDialog("确定");
		settle();

		// A sent message closes its dialog.
		assertNull(shownDialog());
		// The same message appears on the keeper's side under the keeper's own label and on the
		// customer's side under the shop's label.
		assertTrue(listed(row(home, ordernum), R.id.list_order_message).matches("我：\n.+\n十分钟送到\n"));
		assertTrue(listed(customerDetail(ordernum).getWindow().getDecorView(), R.id.list_order_message)
				.matches("便利店：\n.+\n十分钟送到\n"));
	}

	@Test
	public void theDetailFromAMessageIntentPlaysTheToneAcceptsAndCloses() throws JSONException {
		String ordernum = customerOrder();
		// With the message extra set, the detail plays the new-order tone on opening; without it,
		// as below, no tone plays.
		MinuteShopActivity detail = keeperDetail(new Intent().putExtra("ordernum", ordernum).putExtra("message", "1"));
		assertEquals(1, tones());
		assertEquals("未接单", text(detail, R.id.text_status));
		assertEquals(ordernum, text(detail, R.id.text_ordernum));
		// The detail shows the delivery charge of 5.00 that the customer's cart added.
		assertEquals(",送货费￥5.00", text(detail, R.id.text_charge));
		assertEquals("雀巢咖啡\n￥5.00\n268ml\n数量:4\n￥20.00\n", listed(detail.getWindow().getDecorView(), R.id.list_orderline));

		// On the detail, accepting takes effect without a confirmation dialog.
		detail.findViewById(R.id.btn_confirm_order).performClick();
		settle();
		assertEquals("已接单，请送货", text(detail, R.id.text_status));
		assertEquals(KEEPER, text(detail, R.id.text_acceptphone));
		// Closing from the detail still needs confirming.
		detail.findViewById(R.id.btn_close_order).performClick();
		clickDialog("确定");
		settle();
		assertEquals("订单已完成", text(detail, R.id.text_status));
		assertEquals("已完成", stored(ordernum).getString("status"));
		assertEquals("订单已完成", text(customerDetail(ordernum), R.id.text_status));
	}

	@Test
	public void theDetailCancelsAnAcceptedOrderWithAReason() throws JSONException {
		String ordernum = customerOrder();
		MinuteShopActivity detail = keeperDetail(new Intent().putExtra("ordernum", ordernum));
		assertEquals(0, tones());
		detail.findViewById(R.id.btn_confirm_order).performClick();
		settle();
		// After acceptance the detail's cancel button is the one used, and it takes a reason just
		// like cancelling a new order.
		detail.findViewById(R.id.btn_cancel).performClick();
		shownDialog().findViewById(R.id.text_reason_noitem).performClick();
		shownDialog().findViewById(R.id.btn_dialog_confirm).performClick();
		settle();
		clickDialog("确定");
		settle();

		assertEquals("已取消订单", text(detail, R.id.text_status));
		assertEquals("缺货", text(detail, R.id.text_shopwords));
		assertEquals("已取消", stored(ordernum).getString("status"));
		MinuteActivity mine = customerDetail(ordernum);
		assertEquals("缺货", text(mine, R.id.text_shopwords));
		assertEquals("非常抱歉，您定的商品目前缺货，请选择其他商品购买。", text(mine, R.id.text_shopmemo));
	}

	@Test
	public void theDetailMessagesTheCustomer() {
		String ordernum = customerOrder();
		MinuteShopActivity detail = keeperDetail(new Intent().putExtra("ordernum", ordernum));
		detail.findViewById(R.id.btn_sendmsg).performClick();
		((TextView) shownDialog().findViewById(R.id.edit_talk)).setText("已出发");
		clickDialog("确定");
		settle();

		assertTrue(listed(detail.getWindow().getDecorView(), R.id.list_order_message).matches("我：\n.+\n已出发\n"));
		assertTrue(listed(customerDetail(ordernum).getWindow().getDecorView(), R.id.list_order_message)
				.matches("便利店：\n.+\n已出发\n"));
	}

	@Test
	public void theDetailMessagesTheCustomerBeforeItsOrderHasLoaded() {
		String ordernum = customerOrder();
		login(KEEPER, SHOP, SHOPNAME);
		// The detail is built and the message sent inside whileBusy, before settle lets queued
		// work run, so the send happens before the detail has shown its order and must still reach
		// the customer.
		backend.whileBusy(() -> {
			MinuteShopActivity detail = Robolectric.buildActivity(MinuteShopActivity.class,
					new Intent().putExtra("ordernum", ordernum)).setup().get();
			detail.findViewById(R.id.btn_sendmsg).performClick();
			((TextView) shownDialog().findViewById(R.id.edit_talk)).setText("已出发");
			clickDialog("确定");
		});
		settle();
		assertTrue(listed(customerDetail(ordernum).getWindow().getDecorView(), R.id.list_order_message)
				.matches("便利店：\n.+\n已出发\n"));
	}

	@Test
	public void holdingToSpeakInTheDetailsMessageDialogShowsTheMicrophoneLevel() {
		// Mounted external storage lets the recorder start.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		MinuteShopActivity detail = keeperDetail(new Intent().putExtra("ordernum", customerOrder()));
		detail.findViewById(R.id.btn_sendmsg).performClick();
		View dialog = shownDialog().getWindow().getDecorView();
		View speak = dialog.findViewById(R.id.text_press_speak);
		speak.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
		// Holding for 300 ms lets the recording panel and its hint appear.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
		assertTrue(shown(dialog, R.id.recording_container));
		assertEquals("手指上滑，取消发送", text(dialog, R.id.recording_hint));
		speak.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 1, 1, 0));
		assertTrue(!shown(dialog, R.id.recording_container));
		// Releasing almost at once hides the panel and refuses the recording as too short.
		assertEquals("录音时间太短", toast());
	}

	@Test
	public void theHistoryPagesFiltersToOwnOrdersAndOpensADetail() {
		List<String> orders = customerOrders(11);
		// Accepting the first order makes it the only order this keeper has taken.
		keeperDetail(new Intent().putExtra("ordernum", orders.get(0))).findViewById(R.id.btn_confirm_order).performClick();
		settle();
		ShopFormActivity history = start(ShopFormActivity.class, new Intent());
		PullToRefreshListView list = (PullToRefreshListView) history.findViewById(R.id.list_club_member3);
		// The history pages by 10 and lists the newest order first.
		assertEquals(10, rows(list).getCount());
		assertEquals(orders.get(10), ((StoreOrder) rows(list).getItem(0)).getOrdernum());
		pulled(list);
		assertEquals(11, rows(list).getCount());
		pulled(list);
		assertEquals("已经到最后一页了！", toast());
		assertEquals(11, rows(list).getCount());

		// The owner filter keeps only the orders this keeper accepted: the one from above.
		history.findViewById(R.id.text_listowner).performClick();
		settle();
		assertEquals(1, rows(list).getCount());
		assertEquals("已接单，请送货", text(rows(list).getView(0, null, list.getRefreshableView()), R.id.text_status));
		ListView view = list.getRefreshableView();
		// The click position adds the header views; the opened detail receives the order number.
		view.performItemClick(null, view.getHeaderViewsCount(), 0);
		Intent opened = shadowOf(app()).getNextStartedActivity();
		assertEquals(MinuteShopActivity.class.getName(), opened.getComponent().getClassName());
		assertEquals(orders.get(0), opened.getStringExtra("ordernum"));
	}

	// ---------------------------------------------------------------- the rules they rest on

	@Test
	public void theHistoryShownAgainAfterPagingReloadsFromItsFirstPage() {
		customerOrders(11);
		login(KEEPER, SHOP, SHOPNAME);
		ActivityController<ShopFormActivity> history = Robolectric.buildActivity(ShopFormActivity.class, new Intent()).setup();
		settle();
		PullToRefreshListView list = (PullToRefreshListView) history.get().findViewById(R.id.list_club_member3);
		pulled(list);
		assertEquals(11, rows(list).getCount());
		// Returning to the history reloads it from page 1, dropping the row that the second page
		// had added.
		history.pause().stop().restart().start().resume();
		settle();
		assertEquals(10, rows(list).getCount());
	}

	@Test
	public void onlyOrdersNewerThanTheLastLookAreMarkedAndSounded() {
		String first = customerOrder();
		ActivityController<ShopMainActivity> home = keeperHome();
		assertEquals(1, tones());
		// Returning with no new order plays no tone and clears the new-order mark.
		home.pause().stop().restart().start().resume();
		settle();
		assertEquals(1, tones());
		assertTrue(!shown(row(home.get(), first), R.id.image_new_order));

		String second = customerOrder();
		// customerOrder left the customer logged in, so the keeper logs in again before the home
		// resumes.
		login(KEEPER, SHOP, SHOPNAME);
		home.pause().stop().restart().start().resume();
		settle();
		// Only the order newer than the last look is sounded and marked.
		assertEquals(2, tones());
		assertTrue(shown(row(home.get(), second), R.id.image_new_order));
		assertTrue(!shown(row(home.get(), first), R.id.image_new_order));
	}

	@Test
	public void theHomePagesFiveOpenOrdersAtATime() {
		List<String> orders = customerOrders(6);
		ShopMainActivity home = keeperHome().get();
		// The count covers all 6 open orders, but the first page holds 5.
		assertEquals("6个", text(home, R.id.text_neworder_count));
		assertEquals(5, rows(orderList(home)).getCount());
		// While more pages remain the list pulls both ways: down to refresh, up for more.
		assertEquals(Mode.BOTH, orderList(home).getMode());
		pulled(orderList(home));
		assertEquals(6, rows(orderList(home)).getCount());
		assertEquals(orders.get(0), ((StoreOrder) rows(orderList(home)).getItem(5)).getOrdernum());
		// After the last page the list still pulls down for new orders; the oldest order is last.
		assertEquals(Mode.PULL_FROM_START, orderList(home).getMode());
	}

	@Test
	public void aMessageFromTheHomesSecondPageReloadsItFromTheFirst() {
		customerOrders(6);
		ShopMainActivity home = keeperHome().get();
		pulled(orderList(home));
		row(home, ((StoreOrder) rows(orderList(home)).getItem(5)).getOrdernum()).findViewById(R.id.btn_sendmsg).performClick();
		((TextView) shownDialog().findViewById(R.id.edit_talk)).setText("十分钟送到");
		clickDialog("确定");
		settle();
		// Sending from a second-page row reloads the list from page 1, back to 5 rows.
		assertEquals(5, rows(orderList(home)).getCount());
	}

	@Test
	public void aHomeWithASinglePageIsStillPulledDownForNewOrders() {
		customerOrder();
		ShopMainActivity home = keeperHome().get();
		customerOrder();
		login(KEEPER, SHOP, SHOPNAME);
		// Even with a single page loaded the home can be pulled down, and the refresh finds the
		// second order.
		pull(orderList(home), true);
		waitFor("the list's refresh", () -> !orderList(home).isRefreshing());
		settle();
		assertEquals(2, rows(orderList(home)).getCount());
	}

	@Test
	public void aCancelNeedsItsTextAndAnEmptyMessageIsRefused() throws JSONException {
		String ordernum = customerOrder();
		ShopMainActivity home = keeperHome().get();
		row(home, ordernum).findViewById(R.id.btn_cancel_order).performClick();
		shownDialog().findViewById(R.id.text_reason_other).performClick();
		// The other reason has no preset text, so confirming with an empty box is refused.
		shownDialog().findViewById(R.id.btn_dialog_confirm).performClick();
		settle();
		assertEquals("请填写取消订单原因。", toast());
		shownDialog().findViewById(R.id.btn_dialog_cancel).performClick();

		row(home, ordernum).findViewById(R.id.btn_sendmsg).performClick();
		// An empty message with no recording is refused as well.
		clickDialog("确定");
		settle();
		assertEquals("请输入留言文字或者录制语音留言！", toast());
		// Neither refusal changed the order.
		assertEquals("新订单", stored(ordernum).getString("status"));
	}

	@Test
	public void aPaidOrderCannotBeCancelledOnlyClosed() throws JSONException {
		String ordernum = customerOrder();
		keeperDetail(new Intent().putExtra("ordernum", ordernum)).findViewById(R.id.btn_confirm_order).performClick();
		settle();
		customerPaysCash(ordernum);
		assertEquals("已付款", stored(ordernum).getString("status"));

		ShopMainActivity home = keeperHome().get();
		View row = row(home, ordernum);
		assertEquals("订单已支付", text(row, R.id.text_status));
		// The paid row shows the cash paid, 20 + 5 = 25.
		assertEquals("现金支付￥25.00", text(row, R.id.text_paycost));
		row.findViewById(R.id.btn_cancel).performClick();
		assertEquals("订单已经支付，不能取消，只能关闭！", toast());
		MinuteShopActivity detail = keeperDetail(new Intent().putExtra("ordernum", ordernum));
		// Resetting the toasts ensures the next assertion sees the detail's own refusal, not the
		// row's.
		ShadowToast.reset();
		detail.findViewById(R.id.btn_cancel).performClick();
		assertEquals("订单已经支付，不能取消，只能关闭！", toast());
		assertEquals("已付款", stored(ordernum).getString("status"));

		// A paid order can still be closed, which completes it.
		row(home, ordernum).findViewById(R.id.btn_close_order).performClick();
		clickDialog("确定");
		settle();
		assertEquals("已完成", stored(ordernum).getString("status"));
		assertEquals("订单已完成", text(customerDetail(ordernum), R.id.text_status));
	}

	@Test
	public void anActionOnAnOrderChangedMeanwhileShowsTheBackendsRefusal() throws JSONException {
		String ordernum = customerOrder();
		ShopMainActivity home = keeperHome().get();
		// The row is drawn before the detail cancels the order, so it still offers accepting.
		View row = row(home, ordernum);
		MinuteShopActivity detail = keeperDetail(new Intent().putExtra("ordernum", ordernum));
		detail.findViewById(R.id.btn_cancel_order).performClick();
		shownDialog().findViewById(R.id.text_reason_noitem).performClick();
		shownDialog().findViewById(R.id.btn_dialog_confirm).performClick();
		settle();
		clickDialog("确定");
		settle();

		row.findViewById(R.id.btn_confirm_order).performClick();
		clickDialog("确定");
		settle();
		// Accepting from that stale row shows the backend's refusal, and the order stays
		// cancelled.
		assertEquals("订单已取消，不能进行此操作", toast());
		assertEquals("已取消", stored(ordernum).getString("status"));
	}
}
