/*
 * Holds the helpers every test and the start use. It starts the backend once per class and
 * installs a counting request pool before each test. settle blocks until the app's requests, reply
 * parsing and main-looper work are all done. waitFor interleaves looper idling with real sleeps,
 * so replies produced on real threads get handled. The rest follows started activities, finds and
 * clicks views by text, reads toasts and dialogs, simulates pulls on pull lists, and calls the
 * backend directly as another client.
 */
package com.dravodex.app;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.dravodex.app.net.IHDHttpClient;
import com.dravodex.backend.Backend;
import com.loopj.android.http.AsyncHttpClient;
import com.handmark.pulltorefresh.library.PullToRefreshBase.Mode;
import com.handmark.pulltorefresh.library.PullToRefreshBase.State;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.SynchronousQueue;
import java.time.Duration;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/**
 * What the tests and the start share: the running backend replacement, waiting for its replies on
 * the main looper, following the screens an activity starts, and reading what a screen shows.
 */
@RunWith(AppTestRunner.class)
public abstract class AppTestBase {

	protected static Backend backend;

	@BeforeClass
	public static void startBackend() {
		// The backend is reached through a static field; AppTestRunner makes its class the same in
		// every sandbox, so every test sees the same backend.
		backend = Backend.start();
	}

	/**
	 * Runs the main looper, where loopj posts its replies, letting the app's clock go on as the real
	 * one does, until the condition holds (10 s at most).
	 */
	public static void waitFor(String what, BooleanSupplier condition) {
		// The deadline uses real time, because the looper's clock is fake and only moves by the 20
		// ms given to each turn.
		long end = System.currentTimeMillis() + 10000;
		while (true) {
			// Advances the looper's clock by 20 ms and runs every task due by then, including
			// posted replies.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
			if (condition.getAsBoolean())
				return;
			// Fails the test with what was awaited once the 10 s pass.
			assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
			try {
				// The real sleep gives request and parsing threads time; idling the looper alone
				// would not let them progress.
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
	}

	public static IHDApplication app() {
		return (IHDApplication) RuntimeEnvironment.getApplication();
	}

	/** Starts, as Android would, the activity that the last startActivity asked for; null if none. */
	public static Activity followStarted() {
		// getNextStartedActivity consumes the intent, so each start request is followed once.
		Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		if (intent == null)
			return null;
		try {
			@SuppressWarnings("unchecked")
			Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
			// setup takes the activity through create, start and resume, as a real launch does.
			return Robolectric.buildActivity(type, intent).setup().get();
		} catch (ClassNotFoundException e) {
			throw new RuntimeException(e);
		}
	}

	/** Waits until an activity is started, and starts it. */
	public static Activity waitForStarted(String what) {
		final Activity[] started = new Activity[1];
		// The array carries the activity out of the lambda, which can only capture effectively
		// final locals.
		waitFor(what, () -> (started[0] = followStarted()) != null);
		return started[0];
	}

	/** The dialog shown last, if it is still showing. */
	public static Dialog shownDialog() {
		Dialog dialog = ShadowDialog.getLatestDialog();
		// A dismissed latest dialog counts as none, even if an earlier dialog still shows.
		return dialog != null && dialog.isShowing() ? dialog : null;
	}

	/** The texts of the shown TextViews (buttons and edits included) under a view, one a line. */
	public static String texts(View view) {
		StringBuilder out = new StringBuilder();
		collect(view, out);
		return out.toString();
	}

	private static void collect(View view, StringBuilder out) {
		// Invisible and gone subtrees are skipped with all their children.
		if (view.getVisibility() != View.VISIBLE)
			return;
		// Empty texts add no line.
		if (view instanceof TextView && ((TextView) view).getText().length() > 0)
			out.append(((TextView) view).getText()).append('\n');
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				collect(((ViewGroup) view).getChildAt(i), out);
	}

	public static String texts(Activity activity) {
		return texts(activity.getWindow().getDecorView());
	}

	/**
	 * Sets the fix that the device's location service holds, as a device would report it, with the
	 * address and city code (either may be null) that the location service gives with it.
	 */
	public static void setLocation(double latitude, double longitude, String addr, String citycode) {
		LocationManager manager = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
		Location location = new Location(LocationManager.GPS_PROVIDER);
		location.setLatitude(latitude);
		location.setLongitude(longitude);
		location.setTime(System.currentTimeMillis());
		Bundle extras = new Bundle();
		// A null addr or citycode is stored as a null string extra.
		extras.putString("addr", addr);
		extras.putString("citycode", citycode);
		location.setExtras(extras);
		shadowOf(manager).setLastKnownLocation(LocationManager.GPS_PROVIDER, location);
	}

	/** Logs in as LoginActivity stores a login: a customer ("0"), or the keeper of a shop ("1"). */
	public static void login(String phone, String shopnum, String shopname) {
		app().setMobilenum(phone);
		// A null shop number marks a customer "0"; any shop number marks a keeper "1".
		app().setUserType(shopnum == null ? "0" : "1");
		app().setAdminShopnum(shopnum);
		app().setAdminShopname(shopname);
	}

	/** Starts an activity as Android would, and waits for the replies to what its start asked. */
	public static <T extends Activity> T start(Class<T> type, Intent intent) {
		T activity = Robolectric.buildActivity(type, intent).setup().get();
		// Waits for the requests the activity started while starting.
		settle();
		return activity;
	}

	/** The app's request pool, counting a request as under way from its submission on. */
	static class CountingPool extends ThreadPoolExecutor {
		/**
		 * The counter rises in execute, before a pool thread takes the request, so a submitted
		 * request counts even before it runs.
		 */
		final AtomicInteger underWay = new AtomicInteger();

		CountingPool() {
			// With no core threads, no thread limit and a SynchronousQueue, every submission gets
			// a thread at once and none waits in a queue.
			super(0, Integer.MAX_VALUE, 60, TimeUnit.SECONDS, new SynchronousQueue<Runnable>());
		}

		@Override
		public void execute(Runnable request) {
			underWay.incrementAndGet();
			super.execute(() -> {
				try {
					request.run();
				} finally {
					// The finally lowers the count even when a request throws, so settle cannot
					// hang on a failed request.
					underWay.decrementAndGet();
				}
			});
		}
	}

	@Before
	public void countTheAppsRequests() {
		// The loopj client is a static field of IHDHttpClient, reached by reflection. A new pool
		// each test starts the count at zero.
		AsyncHttpClient client = ReflectionHelpers.getStaticField(IHDHttpClient.class, "client");
		client.setThreadPool(new CountingPool());
		// Keep-alive connections of the earlier tests may have been closed by the backend meanwhile.
		client.getHttpClient().getConnectionManager().closeIdleConnections(0, TimeUnit.MILLISECONDS);
	}

	/**
	 * Waits until the app has no request under way and every reply has been handled: loopj runs
	 * requests in its pool and parses JSON replies on threads of their own, then posts them to the
	 * main looper.
	 */
	public static void settle() {
		// The cast holds only once countTheAppsRequests has installed the pool for this test.
		CountingPool pool = (CountingPool) ((AsyncHttpClient) ReflectionHelpers
				.getStaticField(IHDHttpClient.class, "client")).getThreadPool();
		// All three are needed. A request can be finished while its reply is still parsed on
		// another thread, and a parsed reply posted to the looper still waits there.
		waitFor("the app's requests", () -> pool.underWay.get() == 0 && !parsing()
				&& shadowOf(Looper.getMainLooper()).isIdle());
	}

	/** Whether a reply is being parsed, or a parsing thread has just started (no frame yet, its default name). */
	private static boolean parsing() {
		for (Map.Entry<Thread, StackTraceElement[]> thread : Thread.getAllStackTraces().entrySet()) {
			// A frameless thread with a default "Thread-" name is taken to be a parse just
			// starting. Any such thread counts, which can only make settle wait longer.
			if (thread.getValue().length == 0 && thread.getKey().getName().startsWith("Thread-"))
				return true;
			for (StackTraceElement frame : thread.getValue())
				if (frame.getClassName().startsWith("com.loopj.android.http.JsonHttpResponseHandler"))
					return true;
		}
		return false;
	}

	/** Sends a request to the backend as another of its clients (the other side's app) would; the reply. */
	public static JSONObject call(String service, String json) {
		try {
			// Posts to the same base URL as the app, so the change lands in the data the app
			// reads.
			HttpURLConnection http = (HttpURLConnection) new URL(IHDHttpClient.APP_BASE_URL + "/dravodex/" + service).openConnection();
			http.setDoOutput(true);
			http.setRequestProperty("Content-Type", "application/json");
			// Closing the output stream completes the body before the reply is read.
			try (OutputStream out = http.getOutputStream()) {
				out.write(json.getBytes(StandardCharsets.UTF_8));
			}
			try (InputStream in = http.getInputStream()) {
				return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
			}
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	public static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	public static String text(View view, int id) {
		return ((TextView) view.findViewById(id)).getText().toString();
	}

	/** Clicks the shown view whose text is the given one, under a view or in the shown dialog. */
	public static void clickText(View root, String text) {
		View view = find(root, text);
		// Fails with the missing text instead of a NullPointerException.
		assertTrue("no view shows \"" + text + "\"", view != null);
		view.performClick();
	}

	public static void clickDialog(String text) {
		Dialog dialog = shownDialog();
		assertTrue("no dialog shows", dialog != null);
		clickText(dialog.getWindow().getDecorView(), text);
	}

	private static View find(View view, String text) {
		if (view.getVisibility() != View.VISIBLE)
			return null;
		// Returns the first visible TextView whose text is exactly the given one, searching depth
		// first.
		if (view instanceof TextView && text.equals(((TextView) view).getText().toString()))
			return view;
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				View found = find(((ViewGroup) view).getChildAt(i), text);
				if (found != null)
					return found;
			}
		return null;
	}

	public static String toast() {
		return ShadowToast.getTextOfLatestToast();
	}

	/** Ends a pull on the list as a person's finger would: down from the top, or up from the end. */
	public static void pull(PullToRefreshListView list, boolean down) {
		// Sets the library's private drag fields as if a drag had passed the release point, so the
		// ACTION_UP starts a refresh in that direction and calls its listener.
		ReflectionHelpers.setField(list, "mCurrentMode", down ? Mode.PULL_FROM_START : Mode.PULL_FROM_END);
		ReflectionHelpers.setField(list, "mIsBeingDragged", true);
		ReflectionHelpers.setField(list, "mState", State.RELEASE_TO_REFRESH);
		list.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
	}

	/** Pulls up for the next page while the backend fails that call, and waits for the failure. */
	public static void failedPullUp(PullToRefreshListView list, String call) {
		backend.failNextCall(call);
		pull(list, false);
		// Matches the toast by the app's network-failure message.
		waitFor("the failure", () -> "网络不给力，请稍后再试！".equals(toast()));
		settle();
	}

	/** The list's own adapter, without the pull list's header and footer rows. */
	public static ListAdapter rows(ListView list) {
		ListAdapter adapter = list.getAdapter();
		// The pull list wraps the adapter to add header and footer rows; the wrapped adapter
		// indexes data rows from 0.
		return adapter instanceof HeaderViewListAdapter ? ((HeaderViewListAdapter) adapter).getWrappedAdapter() : adapter;
	}

	public static ListAdapter rows(PullToRefreshListView list) {
		return rows(list.getRefreshableView());
	}

	/** Taps a child row of an expandable list, as the left menus' category rows are tapped. */
	public static void clickChild(ExpandableListView list, int group, int child) {
		View row = list.getExpandableListAdapter().getChildView(group, child, false, null, list);
		// performItemClick needs the flat position, which counts group rows and expanded children,
		// not the child index.
		int flat = list.getFlatListPosition(ExpandableListView.getPackedPositionForChild(group, child));
		list.performItemClick(row, flat, list.getExpandableListAdapter().getChildId(group, child));
	}
}
