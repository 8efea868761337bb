/*
 * Drives the address book, new-address and edit screens. It checks both what the list rows show
 * and what the backend holds afterwards, read straight from the backend by mine(). The tests
 * expect the backend to hold only the customer's default address (MY_ADDRESS, linkman 张三) when
 * each test starts. Rows mark the default with "默认", while the backend stores defaultaddr as "1"
 * or "0".
 */
package com.dravodex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.android.controller.ActivityController;

public class AddressTest extends CustomerTestBase {

	/** My addresses on the backend, as "address housenumber linkman phone defaultaddr", one a line. */
	static String mine() throws Exception {
		// The query is keyed by the customer's phone ME, so addresses stored for other users never
		// appear here.
		JSONArray all = call("ReceiveaddrService", "{type:'queryaddrlist',userphone:'" + ME + "'}").optJSONArray("data");
		String out = "";
		for (int i = 0; i < all.length(); i++) {
			JSONObject a = all.getJSONObject(i);
			// Fields are joined with single spaces, so an empty house number leaves two spaces in
			// a row, as in "西单北大街1号  李四".
			out += a.getString("address") + " " + a.getString("housenumber") + " " + a.getString("linkman") + " "
					+ a.getString("phone") + " " + a.getString("defaultaddr") + "\n";
		}
		return out;
	}

	static PullToRefreshListView list(ActivityController<?> screen) {
		return (PullToRefreshListView) screen.get().findViewById(R.id.list_club_member2);
	}

	static String shown(ActivityController<?> screen, int index) {
		// Builds the row view fresh from the list's own adapter, skipping the pull list's header.
		// The result is what that row would display, whether or not it is on screen.
		return texts(rows(list(screen)).getView(index, null, list(screen).getRefreshableView()));
	}

	static void type(ActivityController<?> screen, int id, String text) {
		((TextView) screen.get().findViewById(id)).setText(text);
	}

	@Test
	public void addsAnAddressFromTheCustomerCentreAndMakesItTheDefault() throws Exception {
		app().setAddress("西单北大街1号");
		open(UserActivity.class, new Intent()).get().findViewById(R.id.btn_shdz).performClick();
		ActivityController<AddressActivity> book = follow(AddressActivity.class);
		// A row shows address and house number on one line, then linkman, phone, and "默认" only for
		// the default address.
		assertEquals(MY_ADDRESS + "\n张三\n13900000001\n默认\n", shown(book, 0));

		book.get().findViewById(R.id.btn_xzdz).performClick();
		ActivityController<NewAddressActivity> added = follow(NewAddressActivity.class);
		type(added, R.id.shrname, "李四");
		// Fills the address from the location set above and leaves the house number empty. The row
		// then reads "西单北大街1号 " with a trailing space.
		added.get().findViewById(R.id.sydqwz).performClick();
		added.get().findViewById(R.id.adresssure).performClick();
		settle();
		assertEquals("数据保存成功。", toast());
		assertTrue(added.get().isFinishing());
		// Back on the book, the new address is its second row and is not the default.
		back(book);
		assertEquals("西单北大街1号 \n李四\n13900000001\n", shown(book, 1));
		// The new address is stored with defaultaddr 0, and the old one keeps 1.
		assertEquals(MY_ADDRESS + " 张三 13900000001 1\n西单北大街1号  李四 13900000001 0\n", mine());

		tap(list(book), 1);
		clickDialog("默认地址");
		settle();
		assertTrue(dialogTexts().contains("已设为默认地址"));
		assertEquals("西单北大街1号 \n李四\n13900000001\n默认\n", shown(book, 1));
		// Making the second address the default clears the first one, so the flags swap to 0 and
		// 1.
		assertEquals(MY_ADDRESS + " 张三 13900000001 0\n西单北大街1号  李四 13900000001 1\n", mine());
	}

	@Test
	public void editsAnAddress() throws Exception {
		ActivityController<AddressActivity> book = open(AddressActivity.class, new Intent());
		tap(list(book), 0);
		clickDialog("编辑地址");
		ActivityController<ReviseAddressActivity> edit = follow(ReviseAddressActivity.class);
		// The edit screen is filled from the tapped row.
		assertEquals("张三 13900000001 北京市海淀区中关村大街27号 3号楼501", text(edit.get(), R.id.shrname) + " "
				+ text(edit.get(), R.id.telnumber) + " " + text(edit.get(), R.id.shdz) + " " + text(edit.get(), R.id.mph));
		type(edit, R.id.mph, "5号楼101");
		type(edit, R.id.telnumber, "18612345678");
		edit.get().findViewById(R.id.adresssure).performClick();
		settle();
		assertTrue(edit.get().isFinishing());
		back(book);
		assertEquals("北京市海淀区中关村大街27号 5号楼101\n张三\n18612345678\n默认\n", shown(book, 0));
		assertEquals("北京市海淀区中关村大街27号 5号楼101 张三 18612345678 1\n", mine());
	}

	@Test
	public void deletesAnAddressOnlyOnceItIsConfirmed() throws Exception {
		// Added through the backend directly, so the book opens with two rows and the new address
		// second.
		call("ReceiveaddrService", "{type:'add',addr:{linkman:'李四',phone:'13700000002',address:'西单北大街1号',userphone:'" + ME + "'}}");
		ActivityController<AddressActivity> book = open(AddressActivity.class, new Intent());
		tap(list(book), 1);
		clickDialog("删除地址");
		assertTrue(dialogTexts().contains("您确定将地址删除？"));
		clickDialog("取消");
		settle();
		// Cancel deletes nothing: the backend still holds two lines.
		assertEquals(2, mine().split("\n").length);

		tap(list(book), 1);
		clickDialog("删除地址");
		clickDialog("确定");
		settle();
		assertEquals(1, rows(list(book)).getCount());
		assertEquals(MY_ADDRESS + " 张三 13900000001 1\n", mine());
	}

	@Test
	public void anAddressNeedsEveryFieldAndAMobileNumber() throws Exception {
		ActivityController<NewAddressActivity> added = open(NewAddressActivity.class, new Intent());
		type(added, R.id.shdz, "西单北大街1号");
		added.get().findViewById(R.id.adresssure).performClick();
		assertEquals("请填入完整信息", toast());
		type(added, R.id.shrname, "李四");
		// Each number fails the mobile check: the prefixes 128 and 148 are refused, and 1391234567
		// has only ten digits. The first assertEquals argument names the failing number.
		for (String phone : new String[] { "12812345678", "14812345678", "1391234567" }) {
			type(added, R.id.telnumber, phone);
			added.get().findViewById(R.id.adresssure).performClick();
			assertEquals(phone, "请输入正确的手机号", toast());
		}

		// The key is spelled "adress" as the edit screen reads it. The empty house number alone
		// triggers the incomplete-fields refusal.
		ActivityController<ReviseAddressActivity> edit = open(ReviseAddressActivity.class, new Intent()
				.putExtra("adress", "西单北大街1号").putExtra("linkman", "李四").putExtra("phone", "13700000002")
				.putExtra("defaultaddr", "1").putExtra("housenumber", "").putExtra("id", 5001L));
		edit.get().findViewById(R.id.adresssure).performClick();
		assertEquals("请填入完整信息", toast());
		settle();
		// Neither refusal saved anything, so the backend still holds only the first address.
		assertEquals(MY_ADDRESS + " 张三 13900000001 1\n", mine());
	}
}
