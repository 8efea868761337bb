/*
 * Shared seed and helpers for the customer-side order tests. Before each test the backend is reset
 * and ME is logged in with S0001 and its charges saved in the app, so every test starts from the
 * same state. Orders are created straight through OrderService and read back as JSON or as a
 * one-line summary. Screens are opened, followed and resumed through Robolectric controllers, and
 * each step ends with settle() so pending replies are handled before the asserts.
 */
package com.dravodex.app;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import com.dravodex.app.domain.Item;
import com.dravodex.app.domain.ItemLine;
import com.dravodex.app.domain.StoreOrder;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.util.Set;
import java.util.TreeSet;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * For the customer tests: the seed state, customer 13900000001 logged in at shop S0001 as the home
 * keeps it (minimum 20, free delivery from 50, fee 5); the keeper's phone; moving between screens.
 */
public abstract class CustomerTestBase extends AppTestBase {

	static final String ME = "13900000001";
	static final String MY_ADDRESS = "北京市海淀区中关村大街27号 3号楼501";

	/**
	 * Reset comes first so orders placed by an earlier test cannot show up in this test's lists or
	 * counts. The charges set here are the ones the cart screens compare totals against.
	 */
	@Before
	public void loggedInAtTheFirstShop() {
		backend.reset();
		login(ME, null, null);
		app().setShopnum("S0001");
		app().setSendCharge(20f);
		app().setFreeCharge(50f);
		app().setCharge(5f);
	}

	/** An order of mine placed earlier at S0001 (to my default address); its ordernum. */
	static String placed(String paytype, String lines) {
		// The lines text is spliced raw into the JSON array, so it must be one or more
		// comma-separated order-line objects. The reply's data field is the new ordernum, or an
		// empty string when the reply has none.
		return call("OrderService", "{type:'add',order:{userphone:'" + ME + "',shopnum:'S0001',address:"
				+ "'北京市海淀区中关村大街27号',housenumber:'3号楼501',phone:'" + ME + "',linkman:'张三',charge:5,paytype:'"
				+ paytype + "'},orderline:[" + lines + "]}").optString("data");
	}

	/**
	 * Parses backend.order's reply on every call, so reading it again after a screen acted shows
	 * that action.
	 */
	static JSONObject order(String ordernum) throws Exception {
		return new JSONObject(backend.order(ordernum)).getJSONObject("order");
	}

	/** The order on the backend: status, memo, total, charge, paytype, address, receiver, lines. */
	static String summary(String ordernum) throws Exception {
		JSONObject o = order(ordernum);
		JSONArray lines = new JSONObject(backend.order(ordernum)).getJSONArray("orderline");
		Set<String> bought = new TreeSet<String>();
		for (int i = 0; i < lines.length(); i++)
			bought.add(lines.getJSONObject(i).getString("productnum") + "×" + lines.getJSONObject(i).getInt("quantity")
					+ "@" + lines.getJSONObject(i).getDouble("price"));
		// memo and paytype may be absent. A missing memo leaves an empty word, so two spaces
		// appear in a row, and a missing paytype prints -.
		return o.getString("status") + " " + o.optString("memo") + " " + o.getDouble("total") + " " + o.getDouble("charge")
				+ " " + o.optString("paytype", "-") + " " + o.getString("address") + " " + o.getString("linkman") + " "
				+ o.getString("phone") + " " + bought;
	}

	/** Puts the product into the cart as the home's + does. */
	static void cart(String productnum, String proname, double price, String insale, double saleprice, long limit, int amount) {
		Item item = new Item();
		item.setProductnum(productnum);
		item.setProname(proname);
		item.setPrice(price);
		item.setInsale(insale);
		item.setSaleprice(saleprice);
		item.setLimitpurchase(limit);
		// The sale price is used only when insale equals the literal checked here; for example, a
		// sale price of 2.5 × amount 2 gives 5.0, and otherwise the cost is price × amount.
		double cost = (insale.equals("是") ? saleprice : price) * amount;
		StoreOrder cart = app().getStoreOrder();
		ItemLine line = new ItemLine();
		line.setProductnum(productnum);
		line.setItem(item);
		line.setAmount(amount);
		line.setLinecost(cost);
		// put replaces any earlier line for the same productnum, yet the count and total below
		// still grow, so carting a product twice leaves one line but counts both amounts.
		cart.getItemLine().put(productnum, line);
		cart.setOrderCount(cart.getOrderCount() + amount);
		cart.setTotalCost(cart.getTotalCost() + cost);
		app().setStoreOrder(cart);
	}

	static <T extends Activity> ActivityController<T> open(Class<T> type, Intent intent) {
		// setup() takes the activity through create, start and resume; settle then lets the
		// requests it fired be answered.
		ActivityController<T> screen = Robolectric.buildActivity(type, intent).setup();
		settle();
		return screen;
	}

	/** Starts, as Android would, the screen the app asked for, which must be of the type. */
	static <T extends Activity> ActivityController<T> follow(Class<T> type) {
		// getNextStartedActivity consumes the recorded intent, so each started screen can be
		// followed only once. If no screen was started, this fails on the null intent before the
		// type check.
		Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(type.getName(), intent.getComponent().getClassName());
		return open(type, intent);
	}

	static void back(ActivityController<?> screen) {
		// Acts out a return to the screen after another one covered it: the restart and resume let
		// it reload as on a real return, and settle answers what it asked for.
		screen.pause().stop().restart().resume();
		settle();
	}

	/** Hands the result of the finished screen to the one that asked for it. */
	static void result(Activity caller, Activity finished) {
		// The finished screen's own starting intent is passed as the request intent, together with
		// its result code and result intent.
		shadowOf(caller).receiveResult(finished.getIntent(), shadowOf(finished).getResultCode(),
				shadowOf(finished).getResultIntent());
		settle();
	}

	static void tap(PullToRefreshListView list, int index) {
		ListView view = list.getRefreshableView();
		// Item positions count the ListView's header views, so with one header, index 0 is clicked
		// as position 1.
		int at = index + view.getHeaderViewsCount();
		view.performItemClick(view.getAdapter().getView(at, null, view), at, view.getItemIdAtPosition(at));
	}

	/** The list's row that shows the given text. */
	static View row(ListView list, String text) {
		// Each row is built fresh from the adapter with no recycled view. The first row whose
		// texts contain the text is returned, so a text shown in two rows picks the earlier row.
		for (int i = 0; i < rows(list).getCount(); i++) {
			View row = rows(list).getView(i, null, list);
			if (texts(row).contains(text))
				return row;
		}
		throw new AssertionError("no row shows " + text);
	}

	static View dialogView(int id) {
		return shownDialog().findViewById(id);
	}

	static String dialogTexts() {
		return texts(shownDialog().getWindow().getDecorView());
	}
}
