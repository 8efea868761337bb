/*
 * Checks signing up for a promotion from its detail screen. Logged in, the first confirm succeeds
 * and a second one is refused as a repeat. Logged out, the confirm offers the login, closes the
 * detail and opens LoginActivity.
 */
package com.dravodex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import java.util.HashMap;

import org.junit.Test;

public class ActiveDetailTest extends HomeTestBase {

	@Test
	public void aPromotionIsSignedUpForOnceAndASecondTimeSaysSo() {
		MainActivity home = home("13900000046");
		row(home, 1).findViewById(R.id.image_active).performClick();
		ActiveDetailActivity detail = (ActiveDetailActivity) followStarted();
		assertTrue(texts(detail).contains("夏日饮品节报名\n报名参加夏日饮品节，活动期间可领取饮品优惠券。"));
		detail.findViewById(R.id.btn_confrim).performClick();
		// Waits for the sign-up request and its reply before the toast is read.
		settle();
		assertEquals("活动报名成功！", toast());
		detail.findViewById(R.id.btn_confrim).performClick();
		settle();
		assertEquals("你之前已经报过名了哦。", toast());
	}

	@Test
	public void signingUpLoggedOutLeadsToTheLogin() {
		// The detail is started directly with a hand-built promotion map under "active", holding
		// only its number and title.
		HashMap<String, Object> active = new HashMap<String, Object>();
		active.put("favinfonum", "F0002");
		active.put("title", "夏日饮品节报名");
		Intent intent = new Intent(app(), ActiveDetailActivity.class).putExtra("active", active);
		ActiveDetailActivity detail = start(ActiveDetailActivity.class, intent);
		detail.findViewById(R.id.btn_confrim).performClick();
		clickDialog("去登录系统");
		assertTrue(detail.isFinishing());
		assertEquals(LoginActivity.class.getName(), shadowOf(app()).getNextStartedActivity().getComponent().getClassName());
	}
}
