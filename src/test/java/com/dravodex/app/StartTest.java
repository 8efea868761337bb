/*
 * Checks the app's start from two sides: the order of screens a first launch opens, and that a
 * cart filled on the home survives a restart. The restart is a second IHDApplication attached to
 * the same base context, which finds the cart the first one left there.
 */
package com.dravodex.app;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.Context;
import android.view.View;

import com.dravodex.app.domain.StoreOrder;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

public class StartTest extends HomeTestBase {

	@Test
	public void firstStartLeadsFromTheSplashThroughTheHomeToTheLogin() {
		List<String> names = new ArrayList<String>();
		// Collects the simple class names of the screens AppStart.launch gives, in the order it
		// gives them.
		for (Activity screen : AppStart.launch())
			names.add(screen.getClass().getSimpleName());
		assertEquals("[AppStartActivity2, MainActivity, LoginActivity]", names.toString());
	}

	@Test
	public void theCartIsKeptAcrossARestart() {
		MainActivity home = home("13900000002");
		openCategory(home, 0);
		// Two clicks on the same row put two of that product in the cart.
		View row = row(home, 0);
		row.findViewById(R.id.text_add).performClick();
		row.findViewById(R.id.text_add).performClick();

		IHDApplication restarted = new IHDApplication();
		// attachBaseContext is protected, hence the reflective call; the new instance reads the
		// stored cart through the old one's base context.
		ReflectionHelpers.callInstanceMethod(restarted, "attachBaseContext",
				ClassParameter.from(Context.class, app().getBaseContext()));
		StoreOrder cart = restarted.getStoreOrder();
		assertEquals(2, cart.getOrderCount());
		// The cart's only item line must name the product shown in that row.
		assertEquals(text(row, R.id.text_itemdesc), cart.getItemLine().values().iterator().next().getItem().getProname());
	}
}
