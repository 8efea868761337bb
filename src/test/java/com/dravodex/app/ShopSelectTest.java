/*
 * Drives the shop picker as a customer reaches it, from the home's title or its shop prompt, with
 * the location fixed by setLocation before any screen starts. The tests check how nearby shops are
 * listed and marked. They check that shops out of range go to a second list and are taken only
 * after a warning. Picking a shop must leave in the application the new shop number, an empty
 * cart, and the saved address and city code when the fix brings none of its own.
 */
package com.dravodex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

public class ShopSelectTest extends HomeTestBase {

	private static final String PHONE = "13900000045";

	@Test
	public void nearbyShopsShowTheirTermsAndPickingOneReloadsTheHomeWithAnEmptyCart() {
		setLocation(39.9834, 116.3162, "北京市海淀区中关村大街1号", "131");
		// The home opens for PHONE, and one item goes into the cart first, so the empty cart
		// asserted after the pick shows that changing shop cleared it.
		MainActivity home = home(PHONE);
		openCategory(home, 0);
		row(home, 1).findViewById(R.id.text_add).performClick();
		home.findViewById(R.id.text_title).performClick();
		// Tapping the title must start the picker for a result with request code 20. Robolectric
		// does not route the result back by itself, so the test starts the picker from the same
		// intent and later hands the result to the home with receiveResult.
		IntentForResult asked = shadowOf(home).getNextStartedActivityForResult();
		assertEquals(20, asked.requestCode);
		ShopSelectActivity select = start(ShopSelectActivity.class, asked.intent);
		// Lets the picker's shop query answer before the list is read.
		settle();
		assertEquals("北京市海淀区中关村大街1号", text(select, R.id.text_address));
		ListView shops = (ListView) select.findViewById(R.id.list_shop);
		assertEquals(3, rows(shops).getCount());
		View here = rows(shops).getView(0, null, shops);
		// The first row is the shop at the fix itself, so its distance reads 0米, and only it
		// carries the selected mark.
		assertEquals(SHOP1 + "\n0米\n起送金额:¥20.0\n时间: 7:00-23:00\n送货范围: 中关村大街周边3公里\n", texts(here));
		assertEquals(R.drawable.selected, drawable(here));
		View west = rows(shops).getView(1, null, shops);
		assertTrue(texts(west).startsWith(SHOP2 + "\n9.8"));
		assertEquals(R.drawable.unselected, drawable(west));
		// The third shop's row has no distance line; its text goes straight from the name to the
		// minimum order.
		assertTrue(texts(rows(shops).getView(2, null, shops)).startsWith("全城送超市\n起送金额:¥50.0\n"));

		// Clicking the second row must finish the picker with RESULT_OK.
		shops.performItemClick(west, 1, 1);
		assertTrue(select.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(select).getResultCode());
		shadowOf(home).receiveResult(asked.intent, Activity.RESULT_OK, null);
		settle();
		assertEquals(SHOP2, text(home, R.id.text_title));
		assertEquals("S0002", app().getShopnum());
		// The cart held one item before the pick and now holds none.
		assertEquals(0, app().getStoreOrder().getOrderCount());
		assertEquals("共￥0", text(home, R.id.text_totalcost));
		// The home's texts and menu are reloaded for the new shop: its minimum order of 15 and its
		// own categories, checked here through the third child of the third group.
		assertEquals("满￥15，起送", text(home, R.id.text_freesend2));
		assertEquals("乳制品", menu(home).getExpandableListAdapter().getChild(2, 2));
	}

	@Test
	public void theShopPromptOffersTheNearbyShops() {
		// Login without a shop number or name, so the home opens with its prompt to choose a shop
		// again.
		login(PHONE, null, null);
		setLocation(39.9834, 116.3162, "北京市海淀区中关村大街1号", "131");
		MainActivity home = start(MainActivity.class, new Intent());
		clickDialog("是，重新选择");
		IntentForResult asked = shadowOf(home).getNextStartedActivityForResult();
		assertEquals(ShopSelectActivity.class.getName(), asked.intent.getComponent().getClassName());
		assertEquals(20, asked.requestCode);
	}

	@Test
	public void shopsOutOfRangeAreListedApartAndTakenAfterAWarning() {
		login(PHONE, null, null);
		// The fix lies further north, so no shop delivers there: the picker shows layout_showmore
		// and lists the nearest shop, 10.7 km away, apart.
		setLocation(40.0800, 116.3162, "北京市海淀区上地十街1号", "131");
		ShopSelectActivity select = start(ShopSelectActivity.class, new Intent());
		assertEquals(View.VISIBLE, select.findViewById(R.id.layout_showmore).getVisibility());
		ListView others = (ListView) select.findViewById(R.id.list_othershop);
		assertEquals(2, rows(others).getCount());
		View near = rows(others).getView(0, null, others);
		assertTrue(texts(near).startsWith(SHOP1 + "\n10.7"));
		others.performItemClick(near, 0, 0);
		// Confirming the warning takes the shop anyway and finishes with RESULT_OK.
		clickDialog("确定");
		assertEquals("S0001", app().getShopnum());
		assertEquals(Activity.RESULT_OK, shadowOf(select).getResultCode());
	}

	@Test
	public void aFixWithoutAddressOrCityKeepsTheSavedOnes() {
		login(PHONE, null, null);
		app().setAddress("北京市海淀区中关村大街5号");
		app().setCityCode("131");
		// A fix with coordinates but no address or city code: picking a shop must keep the values
		// saved just before.
		setLocation(39.9840, 116.3170, null, null);
		ShopSelectActivity select = start(ShopSelectActivity.class, new Intent());
		ListView shops = (ListView) select.findViewById(R.id.list_shop);
		shops.performItemClick(rows(shops).getView(0, null, shops), 0, 0);
		assertEquals("北京市海淀区中关村大街5号 131", app().getAddress() + " " + app().getCityCode());
	}

	/**
	 * Returns the resource id the row's mark image was created from, so the rows can be compared
	 * with R.drawable.selected and R.drawable.unselected.
	 */
	private static int drawable(View row) {
		return shadowOf(((ImageView) row.findViewById(R.id.image_selected)).getDrawable()).getCreatedFromResId();
	}
}
