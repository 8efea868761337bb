/*
 * Tests ordering from the cart. It covers building the cart, the delivery fee against the minimum
 * and free amounts, picking an address, payment modes, and refusals. order() walks the memo dialog
 * and success alert and returns the new order number. The tests then check the order stored on the
 * backend, whose summary reads status, memo, total, fee, a pay flag (1 online, 0 on delivery),
 * address, linkman, phone and code×quantity@price.
 */
package com.dravodex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ListView;

import com.dravodex.app.widget.CustomProgressDialog;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;

public class CheckoutTest extends CustomerTestBase {

	/** Orders with the memo and confirms the success alert; the order the app then opens. */
	static String order(ShopingcartActivity cart, String memo) {
		// The order button opens a memo dialog; confirming sends the order, and after the reply
		// the success alert's 确定 opens MinuteActivity.
		cart.findViewById(R.id.btn_order).performClick();
		((EditText) dialogView(R.id.edit_talk)).setText(memo);
		dialogView(R.id.btn_dialog_confirm).performClick();
		settle();
		clickDialog("确定");
		return follow(MinuteActivity.class).get().getIntent().getStringExtra("ordernum");
	}

	@Test
	public void ordersTheHomesCartToTheDefaultAddressWithAMemoAndOnlinePay() throws Exception {
		MainActivity home = open(MainActivity.class, new Intent()).get();
		// Taps the left menu's third group, first child, which loads a list of goods.
		clickChild((ExpandableListView) home.findViewById(R.id.elistview_navi), 2, 0);
		PullToRefreshListView goods = (PullToRefreshListView) home.findViewById(R.id.lv_main_itemlist);
		waitFor("the drinks", () -> rows(goods) instanceof MainActivity.StoreItemAdapter && rows(goods).getCount() > 0);
		View coffee = row(goods.getRefreshableView(), "雀巢咖啡");
		// Four at 5.00 make the 20.00 total.
		for (int n = 0; n < 4; n++)
			coffee.findViewById(R.id.text_add).performClick();
		home.findViewById(R.id.btn_shopingok).performClick();
		ShopingcartActivity cart = follow(ShopingcartActivity.class).get();

		assertEquals(MY_ADDRESS, text(cart, R.id.text_address));
		assertEquals(" 7:00-23:00 中关村大街周边3公里", text(cart, R.id.time2) + text(cart, R.id.scope));
		// 20.00 is below the 50 free-delivery amount, so the fee stays 5.00.
		assertEquals("￥5.00 满￥50，免费送货 共￥20.00", text(cart, R.id.text_sendcharge) + " "
				+ text(cart, R.id.text_freesend) + " " + text(cart, R.id.text_totalcost));
		assertTrue(texts(cart).contains("货到付款\n在线支付\n雀巢咖啡\n"));
		cart.findViewById(R.id.text_payonline).performClick();
		String ordernum = order(cart, "请放门口");

		assertTrue(cart.isFinishing());
		// Placing the order empties the cart the app holds.
		assertEquals(0, app().getStoreOrder().getOrderCount());
		// Pay flag 1 comes from choosing online pay above.
		assertEquals("新订单 请放门口 20.0 5.0 1 北京市海淀区中关村大街27号 张三 13900000001 [P0004×4@5.0]", summary(ordernum));
	}

	@Test
	public void ordersToTheAddressPickedInTheAddressList() throws Exception {
		call("ReceiveaddrService", "{type:'add',addr:{linkman:'李四',phone:'13700000002',address:'西单北大街1号',userphone:'" + ME + "'}}");
		cart("P0007", "德芙巧克力", 10, "否", 0, 0, 2);
		ShopingcartActivity cart = open(ShopingcartActivity.class, new Intent()).get();
		cart.findViewById(R.id.LinearLayout1).performClick();
		SelectAddressActivity select = follow(SelectAddressActivity.class).get();
		PullToRefreshListView list = (PullToRefreshListView) select.findViewById(R.id.list_club_member2);
		assertEquals(2, rows(list).getCount());
		tap(list, 1);
		clickDialog("选择地址");
		// Hands the select screen's result back to the cart, which then shows the picked address.
		result(cart, select);
		assertEquals("西单北大街1号 ", text(cart, R.id.text_address));

		assertEquals("新订单  20.0 5.0 0 西单北大街1号 李四 13700000002 [P0007×2@10.0]", summary(order(cart, "")));
	}

	@Test
	public void theOrderButtonComesAtTheMinimumTheFeeGoesAtTheFreeAmountAndSalesKeepTheirLimit() throws Exception {
		cart("P0006", "奥利奥饼干", 8.5, "是", 6.8, 3, 2);
		ActivityController<ShopingcartActivity> screen = open(ShopingcartActivity.class, new Intent());
		ShopingcartActivity cart = screen.get();
		assertEquals(View.INVISIBLE, cart.findViewById(R.id.btn_order).getVisibility());
		// Two at the sale price 6.80 make 13.60, 6.40 short of a 20.00 minimum, so the order
		// button is hidden.
		assertEquals("还差￥6.40,起送", text(cart, R.id.text_freesend3));

		ListView lines = (ListView) cart.findViewById(R.id.list_shopcart);
		// A third makes 20.40, reaching the minimum but not the free amount, so ordering opens at
		// a 5.00 fee.
		rows(lines).getView(0, null, lines).findViewById(R.id.text_add).performClick();
		assertEquals(View.VISIBLE, cart.findViewById(R.id.btn_order).getVisibility());
		assertEquals("￥5.00", text(cart, R.id.text_sendcharge));
		// A fourth passes the limit of 3 and is refused, so the total stays 20.40.
		rows(lines).getView(0, null, lines).findViewById(R.id.text_add).performClick();
		assertEquals("每人限量购买3个,再看看其他商品吧~", toast());
		assertEquals("共￥20.40", text(cart, R.id.text_totalcost));

		// Three at 12.50 add 37.50, lifting the total to 57.90, past the free amount.
		cart("P0010", "清风抽纸", 12.5, "否", 0, 0, 3);
		back(screen);
		assertEquals("免费", text(cart, R.id.text_sendcharge));
		// The stored order carries no delivery charge.
		assertEquals(0.0, order(order(cart, "")).getDouble("charge"), 0);
	}

	@Test
	public void aShopWithoutOnlinePayTakesCashOnDelivery() throws Exception {
		// Shop S0002 offers only cash on delivery and charges a 3.0 fee.
		app().setShopnum("S0002");
		cart("P0010", "清风抽纸", 12.5, "否", 0, 0, 2);
		ShopingcartActivity cart = open(ShopingcartActivity.class, new Intent()).get();
		assertEquals(View.GONE, cart.findViewById(R.id.text_payonline).getVisibility());
		assertEquals(View.VISIBLE, cart.findViewById(R.id.text_payoffline).getVisibility());
		assertEquals("是 否", app().getPayoffline() + " " + app().getPayonline());
		// 25.0 is two at 12.5; the pay flag is 0 for cash on delivery.
		assertEquals("新订单  25.0 3.0 0 北京市海淀区中关村大街27号 张三 13900000001 [P0010×2@12.5]", summary(order(cart, "")));
	}

	@Test
	public void anOrderReplyWithoutItsCodeClosesTheProgress() {
		cart("P0007", "德芙巧克力", 10, "否", 0, 0, 2);
		ShopingcartActivity cart = open(ShopingcartActivity.class, new Intent()).get();
		// The next OrderService.add reply loses its code. The app must still close its progress
		// dialog and stay on the cart.
		backend.dropNextCode("OrderService.add");
		cart.findViewById(R.id.btn_order).performClick();
		dialogView(R.id.btn_dialog_confirm).performClick();
		settle();
		assertFalse(shownDialog() instanceof CustomProgressDialog);
		assertFalse(cart.isFinishing());
	}

	@Test
	public void noAddressAndAReceiverWithoutPhoneAreRefused() {
		login("13911110000", null, null);
		cart("P0007", "德芙巧克力", 10, "否", 0, 0, 2);
		ShopingcartActivity cart = open(ShopingcartActivity.class, new Intent()).get();
		// This customer has no address, so the field is empty and ordering is refused at once.
		assertEquals("", text(cart, R.id.text_address));
		cart.findViewById(R.id.btn_order).performClick();
		assertTrue(dialogTexts().contains("收货地址不能为空！"));
		clickDialog("确定");

		// Setting the address on the app's order passes the first check, but the receiver's phone
		// is still missing.
		app().getStoreOrder().setAddress("西单北大街1号");
		cart.findViewById(R.id.btn_order).performClick();
		dialogView(R.id.btn_dialog_confirm).performClick();
		settle();
		assertEquals("您的收货人电话没有填写", toast());
		assertFalse(cart.isFinishing());
		// The backend holds no order for this customer.
		assertEquals(0, call("OrderService", "{type:'queryOrderListForUser',userphone:'13911110000',pagesize:10,curpage:1}").optJSONArray("data").length());
	}
}
