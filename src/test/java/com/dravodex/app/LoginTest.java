/*
 * Drives the login flow from a logged-out home. MainActivity starts LoginActivity, the test asks
 * for an SMS code, reads the code the backend issued, and types it in. It then checks which screen
 * comes next and what the app saved about the user, for a customer, a shop keeper and a wrong
 * code.
 */
package com.dravodex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class LoginTest extends HomeTestBase {

	/** Opens the home logged out, which leads to the login screen, and asks for a code there. */
	private static LoginActivity loginFromHome(MainActivity[] home, String phone) {
		// The one-element array hands the home back to the caller, which later checks whether it
		// finished.
		home[0] = start(MainActivity.class, new Intent());
		Activity login = followStarted();
		((TextView) login.findViewById(R.id.tel)).setText(phone);
		login.findViewById(R.id.btn_yzm).performClick();
		// Waits on the backend rather than the screen, because the code exists only once the
		// request has reached it; settle then lets the screen handle the reply.
		waitFor("the SMS code", () -> backend.verifyCode(phone) != null);
		settle();
		return (LoginActivity) login;
	}

	private static Intent enterCode(Activity login, String code) {
		((TextView) login.findViewById(R.id.yzm)).setText(code);
		login.findViewById(R.id.sure).performClick();
		// The lambda cannot assign a local, so the intent is caught in a one-element array. Each
		// poll consumes a started intent, so the wait stops at the first one.
		Intent[] next = new Intent[1];
		waitFor("the screen after the login",
				() -> (next[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null);
		return next[0];
	}

	@Test
	public void aCustomerLogsInAndTheStaleHomeMakesWayForANewOne() {
		MainActivity[] home = new MainActivity[1];
		LoginActivity login = loginFromHome(home, "13900000042");
		assertTrue(text(login, R.id.btn_yzm).endsWith("秒后重发"));
		Intent next = enterCode(login, backend.verifyCode("13900000042"));
		assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
		// Both the old home and the login screen finish, leaving the newly started home as the
		// only one.
		assertTrue(home[0].isFinishing() && login.isFinishing());
		assertEquals("13900000042", app().getMobilenum());
		assertEquals("0", app().getUserType());
		assertNull(app().getAdminShopnum());
	}

	@Test
	public void aShopKeeperLogsInToHisShop() {
		MainActivity[] home = new MainActivity[1];
		LoginActivity login = loginFromHome(home, "13800000002");
		Intent next = enterCode(login, backend.verifyCode("13800000002"));
		assertEquals(ShopMainActivity.class.getName(), next.getComponent().getClassName());
		assertTrue(home[0].isFinishing());
		assertEquals("1", app().getUserType());
		assertEquals("S0002", app().getAdminShopnum());
		assertEquals(SHOP2, app().getAdminShopname());
	}

	@Test
	public void aWrongCodeIsRefusedWithTheBackendsMessage() {
		MainActivity[] home = new MainActivity[1];
		LoginActivity login = loginFromHome(home, "13900000043");
		// Picks whichever of two codes differs from the issued one, so the entry is wrong whatever
		// the backend sent.
		String wrong = backend.verifyCode("13900000043").equals("1000") ? "1001" : "1000";
		((TextView) login.findViewById(R.id.yzm)).setText(wrong);
		login.findViewById(R.id.sure).performClick();
		settle();
		assertEquals("验证码错误", toast());
		assertFalse(login.isFinishing() || home[0].isFinishing());
		assertNull(app().getMobilenum());
		assertNull(followStarted());
	}
}
