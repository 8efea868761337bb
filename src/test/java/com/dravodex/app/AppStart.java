/*
 * Runs the app as a program. main runs the single start test through JUnit and exits 0 or 1 by its
 * result. start optionally sets a location fix and launches. On the login screen it then enters
 * the phone, waits until the backend holds the SMS code, submits, and prints the home screen.
 * launch follows started activities until none remain, and show prints each screen's texts and a
 * dialog that belongs to it.
 */
package com.dravodex.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.widget.TextView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.internal.TextListener;
import org.junit.runner.JUnitCore;
import org.junit.runner.Request;
import org.junit.runner.Result;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * The start: runs the app under Robolectric as Android would, against the backend replacement
 * started in this process, and prints each screen that shows and its texts. With
 * -Dstart.location=<latitude>,<longitude> the device has a location fix, and with
 * -Dstart.phone=<number> the person logs in on the login screen with the SMS code that the
 * backend prints, and answers the shop prompt with "否", so the nearest shop opens.
 */
public class AppStart extends AppTestBase {

	public static void main(String[] args) {
		JUnitCore junit = new JUnitCore();
		junit.addListener(new TextListener(System.out));
		// Going through JUnit instead of calling start directly makes the Robolectric runner and
		// the @BeforeClass backend start apply.
		Result result = junit.run(Request.method(AppStart.class, "start"));
		System.exit(result.wasSuccessful() ? 0 : 1);
	}

	@Test
	public void start() {
		String location = System.getProperty("start.location", "");
		if (location.length() > 0) {
			// Expects "latitude,longitude", e.g. "39.98,116.31" gives latitude 39.98; a value
			// without a comma throws here.
			String[] latlng = location.split(",");
			setLocation(Double.parseDouble(latlng[0]), Double.parseDouble(latlng[1]), null, null);
		}
		List<Activity> screens = launch();
		// Only the last screen reached decides whether to log in.
		Activity screen = screens.get(screens.size() - 1);
		String phone = System.getProperty("start.phone", "");
		if (phone.length() > 0 && screen instanceof LoginActivity) {
			((TextView) screen.findViewById(R.id.tel)).setText(phone);
			screen.findViewById(R.id.btn_yzm).performClick();
			// The code is read from the backend instead of an SMS, after the request's round trip
			// completes.
			waitFor("the SMS code", () -> backend.verifyCode(phone) != null);
			((TextView) screen.findViewById(R.id.yzm)).setText(backend.verifyCode(phone));
			screen.findViewById(R.id.sure).performClick();
			screen = waitForStarted("the home screen");
			settle();
			show(screen);
			// Only a dialog over the home screen is answered, with "否".
			if (shownDialog() != null && screen instanceof MainActivity) {
				clickDialog("否");
				settle();
				show(screen);
			}
		}
	}

	/**
	 * Starts the manifest's launcher activity by its MAIN/LAUNCHER intent, lets the splash run out as
	 * a person would, and follows each screen that it leads to. Returns the screens in order.
	 */
	public static List<Activity> launch() {
		Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
		List<Activity> screens = new ArrayList<Activity>();
		Activity screen = Robolectric.buildActivity(activityClass(launch), launch).setup().get();
		screens.add(show(screen));
		// Five seconds of looper time let the splash timers fire without real waiting.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
		// A finishing splash has already moved on; one still open is the first-start pager.
		if (!screen.isFinishing()) {
			// A first start stays on the first page until the person swipes to the last one and
			// touches it.
			ViewPager pager = (ViewPager) screen.findViewById(R.id.pager);
			pager.setCurrentItem(pager.getAdapter().getCount() - 1);
			pager.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
		}
		// Each pending activity is started and settled before its texts print, until no start is
		// pending.
		for (Activity next; (next = followStarted()) != null;) {
			settle();
			screens.add(show(next));
		}
		return screens;
	}

	private static Activity show(Activity screen) {
		shadowOf(Looper.getMainLooper()).idle();
		System.out.println("=== " + screen.getClass().getSimpleName() + " ===");
		System.out.print(texts(screen));
		Dialog dialog = shownDialog();
		// The dialog's context is unwrapped until it reaches this screen or a non-wrapper, so a
		// dialog left from an earlier screen is not printed.
		Context owner = dialog == null ? null : dialog.getContext();
		while (owner instanceof ContextWrapper && owner != screen)
			owner = ((ContextWrapper) owner).getBaseContext();
		if (owner == screen) {
			System.out.println("--- dialog ---");
			System.out.print(texts(dialog.getWindow().getDecorView()));
		}
		return screen;
	}

	@SuppressWarnings("unchecked")
	private static Class<? extends Activity> activityClass(Intent intent) {
		try {
			return (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
		} catch (ClassNotFoundException e) {
			throw new RuntimeException(e);
		}
	}
}
