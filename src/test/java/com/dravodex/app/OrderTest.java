/*
 * Tests of the customer's orders. Orders are placed directly on the backend, and the shop's side
 * is played by raw OrderService calls: accept, cancel and messages. The screens are then opened to
 * check list paging, the detail, messaging, cash and online payment, and ordering again. With the
 * seed, four coffees at 5 make 20, and adding the fee of 5 gives the 25.0 to pay.
 */
package com.dravodex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.alipay.stub.PayService;
import com.dravodex.app.alipay.PayDemoActivity;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.robolectric.android.controller.ActivityController;

public class OrderTest extends CustomerTestBase {

	/**
	 * One order line as JSON: four at 5, for a subtotal of 20. Tests splice it, alone or with more
	 * lines, into placed.
	 */
	static final String COFFEE = "{productnum:'P0004',price:5,quantity:4,proname:'雀巢咖啡',spec:'268ml',subtotal:20}";

	@After
	public void unpaid() {
		// Runs even after a failed test, so the next test's payment is not answered as paid.
		PayService.setAnswerPaidForTests(false);
	}

	/** What the shop keeper's phone does to an order (appr, cancel) with the fields. */
	static void shop(String type, String ordernum, String fields) throws Exception {
		// The order's numeric id identifies it here, not its ordernum. fields must start with a
		// comma because they are appended after the id.
		call("OrderService", "{type:'" + type + "',id:" + order(ordernum).getLong("id") + fields + "}");
	}

	static ActivityController<MinuteActivity> detail(String ordernum) {
		return open(MinuteActivity.class, new Intent().putExtra("ordernum", ordernum));
	}

	/**
	 * Takes the first order of the user's first page, which the list tests show to be the newest,
	 * and returns its summary.
	 */
	static String newest() throws Exception {
		return summary(call("OrderService", "{type:'queryOrderListForUser',userphone:'" + ME
				+ "',pagesize:10,curpage:1}").getJSONArray("data").getJSONObject(0).getJSONObject("order").getString("ordernum"));
	}

	@Test
	public void myOrdersComeTenAPageNewestFirstAndOpenTheirDetail() throws Exception {
		String last = null;
		// Twelve orders make one full page of 10 and a second page of 2.
		for (int i = 0; i < 12; i++)
			last = placed("0", COFFEE);
		open(UserActivity.class, new Intent()).get().findViewById(R.id.btn_wddd).performClick();
		PullToRefreshListView list = (PullToRefreshListView) follow(UserFormActivity.class).get().findViewById(R.id.list_club_member3);
		assertEquals(10, rows(list).getCount());
		assertTrue(texts(rows(list).getView(0, null, list.getRefreshableView())).matches(
				"下单时间：\n [^\n]+\n商家未接单\n张三\n13900000001\n" + MY_ADDRESS + "\n接单人：\n查看详情\n"));
		// pull(list, false) pulls up for the next page, giving 10 + 2 = 12 rows. The following
		// pull finds no more and toasts that the last page was reached, leaving the count
		// unchanged.
		pull(list, false);
		settle();
		assertEquals(12, rows(list).getCount());
		pull(list, false);
		settle();
		assertEquals("已经到最后一页了！", toast());
		assertEquals(12, rows(list).getCount());

		tap(list, 0);
		// The first row is the newest order, so its detail shows the ordernum placed last.
		assertEquals(last, text(follow(MinuteActivity.class).get(), R.id.text_ordernum));
	}

	@Test
	public void myOrdersLoadAFailedPageOnTheNextPullAndReloadFromTheFirstOnReturn() throws Exception {
		// 21 orders make pages of 10, 10 and 1.
		for (int i = 0; i < 21; i++)
			placed("0", COFFEE);
		open(UserActivity.class, new Intent()).get().findViewById(R.id.btn_wddd).performClick();
		ActivityController<UserFormActivity> screen = follow(UserFormActivity.class);
		PullToRefreshListView list = (PullToRefreshListView) screen.get().findViewById(R.id.list_club_member3);
		// Only the next list query fails. That pull keeps the 10 rows and toasts the network
		// message, and the following pull asks for page 2 again, giving 20.
		backend.failNextCall("OrderService.queryOrderListForUser");
		pull(list, false);
		settle();
		assertEquals("网络不给力，请稍后再试！ 10", toast() + " " + rows(list).getCount());
		pull(list, false);
		settle();
		assertEquals(20, rows(list).getCount());

		tap(list, 0);
		follow(MinuteActivity.class);
		// Returning from the detail reloads from page 1 and drops the second page, so there are 10
		// rows again.
		back(screen);
		assertEquals(10, rows(list).getCount());
	}

	@Test
	public void anOrdersDetailShowsLinesAddressTotalsFeeAcceptingPhoneAndTheShopsCancelReason() throws Exception {
		// The coffee's 20 plus two waters at 2 make the 24.00 order total; the fee of 5.00 is
		// shown on its own.
		String ordernum = placed("0", COFFEE + ",{productnum:'P0002',price:2,quantity:2,proname:'农夫山泉矿泉水',spec:'550ml',subtotal:4}");
		shop("appr", ordernum, ",acceptphone:'13800000001'");
		MinuteActivity minute = detail(ordernum).get();
		assertTrue(texts(minute).contains("商家已接单,等待送货\n"));
		assertTrue(texts(minute).contains("收货人：\n张三\n13900000001\n地址：\n" + MY_ADDRESS
				+ "\n订单￥24.00\n,送货费￥5.00\n接单人：\n13800000001\n"));
		ListView lines = (ListView) minute.findViewById(R.id.list_orderline);
		assertEquals(2, rows(lines).getCount());
		assertEquals("雀巢咖啡\n￥5.00\n268ml\n数量:4\n￥20.00\n", texts(row(lines, "雀巢咖啡")));
		assertEquals(View.GONE, minute.findViewById(R.id.layout_reorder).getVisibility());

		// After the shop cancels, the detail is opened anew to read the cancel code and the shop's
		// message, and the order-again button is shown.
		shop("cancel", ordernum, ",cancelcode:'缺货',cancelreason:'咖啡卖完了'");
		minute = detail(ordernum).get();
		assertTrue(texts(minute), texts(minute).contains("商家已取消订单\n")
				&& texts(minute).contains("取消原因：\n缺货\n商店留言：\n咖啡卖完了\n"));
		assertEquals(View.VISIBLE, minute.findViewById(R.id.btn_again2).getVisibility());
	}

	@Test
	public void messagesTheShopAboutAnOrder() throws Exception {
		String ordernum = placed("0", COFFEE);
		// A message from the shop's phone is seeded, so the thread lists it above the customer's
		// own.
		call("OrderService", "{type:'addOrderMessage',ordermessage:{textmsg:'马上出发',fromuser:'13800000001',ordernum:'"
				+ ordernum + "',shopnum:'S0001'}}");
		MinuteActivity minute = detail(ordernum).get();
		minute.findViewById(R.id.btn_sendmsg).performClick();
		// Confirming with nothing typed gives the prompt toast at once, with no settle needed.
		dialogView(R.id.btn_dialog_confirm).performClick();
		assertEquals("请输入留言文字或者录制语音留言！", toast());
		((EditText) dialogView(R.id.edit_talk)).setText("几点到？");
		dialogView(R.id.btn_dialog_confirm).performClick();
		settle();
		assertEquals(null, shownDialog());
		ListView thread = (ListView) minute.findViewById(R.id.list_order_message);
		assertEquals(2, rows(thread).getCount());
		assertTrue(texts(rows(thread).getView(0, null, thread)).matches("便利店：\n[^\n]+\n马上出发\n"));
		assertTrue(texts(rows(thread).getView(1, null, thread)).matches("我：\n[^\n]+\n几点到？\n"));
	}

	@Test
	public void aMessageTheServerRefusesLeavesTheScreenFree() throws Exception {
		MinuteActivity minute = detail(placed("0", COFFEE)).get();
		minute.findViewById(R.id.btn_sendmsg).performClick();
		Dialog message = shownDialog();
		((EditText) message.findViewById(R.id.edit_talk)).setText("  ");
		message.findViewById(R.id.btn_dialog_confirm).performClick();
		settle();
		assertEquals("消息内容不能为空", toast());
		assertEquals(null, shownDialog()); // no progress left over the screen
		assertTrue(message.isShowing());
	}

	@Test
	public void paysANewOrderInCashAfterASlipOfOnlyAPoint() throws Exception {
		String ordernum = placed("0", COFFEE);
		MinuteActivity minute = detail(ordernum).get();
		assertTrue(minute.findViewById(R.id.btn_payoffline).isShown());
		minute.findViewById(R.id.btn_payoffline).performClick();
		((EditText) dialogView(R.id.edit_paycost)).setText(".");
		dialogView(R.id.btn_dialog_confirm).performClick();
		clickDialog("取消");
		minute.findViewById(R.id.btn_payoffline).performClick();
		// The amount is filled in again with the order total plus the fee: 20 + 5 = 25.0.
		assertEquals("25.0", ((EditText) dialogView(R.id.edit_paycost)).getText().toString());
		dialogView(R.id.btn_dialog_confirm).performClick();
		clickDialog("确定");
		settle();
		assertTrue(dialogTexts().contains("您的订单已经支付成功！"));
		assertEquals("已付款 25.0", order(ordernum).getString("status") + " " + order(ordernum).getDouble("actpay"));
	}

	@Test
	public void ordersAgainTheOldLinesAtTodaysPricesAndLimits() throws Exception {
		// The old lines are 3 colas at 3.5 and 2 bags of chips at 6. Today cola is 2.50 on sale
		// with a limit of 2 and chips cost 7.00, so the reorder shows 2 colas for 5.00 and 2 chips
		// for 14.00.
		String old = placed("0", "{productnum:'P0001',price:3.5,quantity:3,proname:'可口可乐',spec:'330ml',subtotal:10.5},"
				+ "{productnum:'P0005',price:6,quantity:2,proname:'乐事薯片原味',spec:'70g',subtotal:12}");
		shop("cancel", old, ",cancelcode:'缺货'");
		detail(old).get().findViewById(R.id.btn_again2).performClick();
		ShopingcartagainActivity again = follow(ShopingcartagainActivity.class).get();
		ListView lines = (ListView) again.findViewById(R.id.list_shopcart);
		assertEquals("可口可乐\n￥2.50\n330ml\n共￥5.00\n－\n2\n＋\n", texts(row(lines, "可口可乐")));
		assertEquals("乐事薯片原味\n￥7.00\n70g\n共￥14.00\n－\n2\n＋\n", texts(row(lines, "乐事薯片原味")));
		// 5.00 + 14.00 = 19.00, which is 1.00 below the minimum of 20, so the order button is
		// hidden.
		assertEquals("还差￥1.00,起送", text(again, R.id.text_freesend3));
		assertEquals(View.INVISIBLE, again.findViewById(R.id.btn_order).getVisibility());
		assertEquals(View.GONE, again.findViewById(R.id.LinearLayout_payo).getVisibility());

		// A third bag of chips makes 5.00 + 21.00 = 26.00, over the minimum, so the button shows.
		// A third cola is refused by the limit.
		row(lines, "乐事薯片原味").findViewById(R.id.text_add).performClick();
		row(lines, "可口可乐").findViewById(R.id.text_add).performClick();
		assertEquals("每人限量购买2个,再看看其他商品吧~", toast());
		assertEquals(View.VISIBLE, again.findViewById(R.id.btn_order).getVisibility());
		// 26.00 is below free delivery from 50, so the fee of 5.00 applies.
		assertEquals("￥5.00", text(again, R.id.text_sendcharge));
		again.findViewById(R.id.btn_order).performClick();
		((EditText) dialogView(R.id.edit_talk)).setText("老样子");
		dialogView(R.id.btn_dialog_confirm).performClick();
		settle();
		assertTrue(dialogTexts().contains("订单发送成功，马上给您送货哦！"));
		clickDialog("确定");
		settle();
		assertTrue(again.isFinishing());
		// The new order carries the typed memo, total 26.0, fee 5.0, no paytype, the default
		// address and receiver, and today's quantities and prices.
		assertEquals("新订单 老样子 26.0 5.0 - 北京市海淀区中关村大街27号 张三 13900000001 [P0001×2@2.5, P0005×3@7.0]", newest());
	}

	@Test
	public void theOrderAgainChargesTheFeeForItsOwnTotal() throws Exception {
		// Six biscuits at 8.5 made 51, which is above free delivery from 50. The reorder totals
		// 20.40 instead, so its fee is 5.00 again.
		String old = placed("0", "{productnum:'P0006',price:8.5,quantity:6,proname:'奥利奥饼干',spec:'116g',subtotal:51}");
		shop("cancel", old, ",cancelcode:'其他'");
		detail(old).get().findViewById(R.id.btn_again2).performClick();
		ShopingcartagainActivity again = follow(ShopingcartagainActivity.class).get();
		assertEquals("共￥20.40 ￥5.00", text(again, R.id.text_totalcost) + " " + text(again, R.id.text_sendcharge));
		again.findViewById(R.id.btn_order).performClick();
		dialogView(R.id.btn_dialog_confirm).performClick();
		settle();
		// The two spaces mark the empty memo, since none was typed.
		assertTrue(newest().startsWith("新订单  20.4 5.0 - "));
	}

	@Test
	public void anOrderAgainGoesToTheOldOrdersShopAtItsChargesThoughTheyComeLast() throws Exception {
		String old = placed("0", COFFEE);
		shop("cancel", old, ",cancelcode:'其他'");
		app().setShopnum("S0003"); // home is another shop now: minimum 50, free from 100, fee 10
		app().setSendCharge(50f);
		app().setFreeCharge(100f);
		app().setCharge(10f);
		detail(old).get().findViewById(R.id.btn_again2).performClick();
		// The reorder screen's shop-detail request is delayed by 1000, so it comes last. The
		// totals and the button still follow S0001's charges, minimum 20 and fee 5, not the home's
		// 50 and 10.
		backend.delayNext("UserService.getShopDetail", 1000);
		ShopingcartagainActivity again = follow(ShopingcartagainActivity.class).get();
		assertEquals("共￥20.00 ￥5.00", text(again, R.id.text_totalcost) + " " + text(again, R.id.text_sendcharge));
		assertEquals(View.VISIBLE, again.findViewById(R.id.btn_order).getVisibility());
		again.findViewById(R.id.btn_order).performClick();
		dialogView(R.id.btn_dialog_confirm).performClick();
		settle();
		JSONObject made = call("OrderService", "{type:'queryOrderListForUser',userphone:'" + ME
				+ "',pagesize:10,curpage:1}").getJSONArray("data").getJSONObject(0).getJSONObject("order");
		// The order goes to S0001 with total 20.0 and fee 5.0, though the home now points at
		// S0003.
		assertEquals("S0001 20.0 5.0", made.getString("shopnum") + " " + made.getDouble("total") + " " + made.getDouble("charge"));
	}

	@Test
	public void anOrderAgainTheServerRefusesCanBeSentAgain() throws Exception {
		String old = placed("0", COFFEE);
		shop("cancel", old, ",cancelcode:'其他'");
		detail(old).get().findViewById(R.id.btn_again2).performClick();
		follow(ShopingcartagainActivity.class).get().findViewById(R.id.btn_order).performClick();
		Dialog memo = shownDialog();
		// Only the next add is refused. The memo dialog stays open, so confirming it again sends
		// the order.
		backend.refuseNext("OrderService.add");
		memo.findViewById(R.id.btn_dialog_confirm).performClick();
		settle();
		assertEquals("系统繁忙，请稍后再试", toast());
		assertEquals(null, shownDialog()); // no progress left over the screen
		memo.findViewById(R.id.btn_dialog_confirm).performClick();
		settle();
		assertTrue(dialogTexts().contains("订单发送成功，马上给您送货哦！"));
	}

	@Test
	public void paysOnlineOnceTheShopAcceptedAndOnlyWhenThePaymentGoesThrough() throws Exception {
		String ordernum = placed("1", COFFEE);
		ActivityController<MinuteActivity> screen = detail(ordernum);
		MinuteActivity minute = screen.get();
		// Online pay is refused with a toast and no dialog until the shop has accepted.
		minute.findViewById(R.id.btn_payonline).performClick();
		assertEquals("商家还没有接单，请稍等！", toast());
		assertEquals(null, shownDialog());

		shop("appr", ordernum, ",acceptphone:'13800000001'");
		// After the shop accepts, resuming the screen reloads the order, so online pay now opens
		// the amount dialog.
		back(screen);
		minute.findViewById(R.id.btn_payonline).performClick();
		assertEquals("25.0", ((EditText) dialogView(R.id.edit_paycost)).getText().toString());
		dialogView(R.id.btn_dialog_confirm).performClick();
		clickDialog("支付宝支付");
		// The pay button is hidden once payment starts, and it stays hidden after the unpaid
		// return below.
		assertEquals(View.GONE, minute.findViewById(R.id.btn_payonline).getVisibility());
		PayDemoActivity pay = follow(PayDemoActivity.class).get();
		assertTrue(texts(pay).contains("收货人：\n张三\n联系电话：\n13900000001\n支付金额：\n￥25.00"));
		pay.findViewById(R.id.pay).performClick();
		assertEquals("支付未完成", toast());
		assertFalse(pay.isFinishing());
		pay.back(null);
		// result() passes the payment screen's result code and intent to the detail. The order
		// stays accepted, with no actpay recorded.
		result(minute, pay);
		assertEquals(View.GONE, minute.findViewById(R.id.btn_payonline).getVisibility());
		assertEquals("已接单 false", order(ordernum).getString("status") + " " + order(ordernum).has("actpay"));

		back(screen);
		minute.findViewById(R.id.btn_payonline).performClick();
		dialogView(R.id.btn_dialog_confirm).performClick();
		clickDialog("支付宝支付");
		pay = follow(PayDemoActivity.class).get();
		// From here the payment stub answers paid. After the result is handed back, the detail
		// shows the pay button again.
		PayService.setAnswerPaidForTests(true);
		pay.findViewById(R.id.pay).performClick();
		assertEquals("支付成功", toast());
		result(minute, pay);
		assertEquals(View.VISIBLE, minute.findViewById(R.id.btn_payonline).getVisibility());
	}
}
