/*
 * Runs the user centre, its screens, and the app update against the test backend, which is reset
 * before and after every test so that versions and stored data never carry over. Most steps end in
 * a network answer, so the tests wait with waitFor on a toast, a dialog, a row count or a backend
 * value. The first argument of backend.setAppVersion names the system a version is for: customer
 * screens react to "1" and shop screens to "11". The update tests run the offer dialog, then the
 * download's progress dialog, then the app's own check of the downloaded package before any
 * installer starts. updateSignedLikeTheApp is what lets that check pass.
 */
package com.dravodex.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The user centre, my messages, feedback, about, and the app update. */
public class UserCentreTest extends AppTestBase {

	private static final String PHONE = "13900000081";
	/**
	 * The versionaddr the backend hands out; whatever is downloaded from it must equal the bytes
	 * of stubs/files/app.apk.
	 */
	private static final String APK = "http://fs.shopapp.example:6201/shopapp/app/app.apk";

	@Before
	@After
	public void seedState() {
		backend.reset(); // the seed's versions (1) for the other tests too
	}

	// ---------------------------------------------------------------- jobs

	@Test
	public void userCentreShowsThePhoneAndVersionOpensItsScreensAndLogsOutAndInAgain() throws Exception {
		// The user centre opened from the home's profile icon, logged in as PHONE with shop S0001.
		UserActivity user = userCentre();
		assertEquals(PHONE, text(user, R.id.text_user));
		assertEquals("(当前版本为1.0)", text(user, R.id.textView002));
		// entries and screens run in step: clicking entries[i] must start screens[i], and settle
		// lets each started screen finish loading before the next click.
		int[] entries = { R.id.btn_wddd, R.id.btn_shdz, R.id.btn_wdxx, R.id.btn_yjfk, R.id.btn_gyyl };
		Class<?>[] screens = { UserFormActivity.class, AddressActivity.class, MyinformationActivity.class,
				SuggestionActivity.class, AboutActivity.class };
		for (int i = 0; i < entries.length; i++) {
			user.findViewById(entries[i]).performClick();
			assertEquals(screens[i], followStarted().getClass());
			settle();
		}
		// "返回" must finish the user centre and start the home.
		clickText(user.getWindow().getDecorView(), "返回");
		assertTrue(user.isFinishing());
		assertTrue(followStarted() instanceof MainActivity);
		settle();

		user = userCentre();
		user.findViewById(R.id.btn_cxdl).performClick();
		// Logging out is confirmed in a dialog; it clears the stored phone, finishes the centre
		// and starts the login screen.
		clickDialog("确定");
		assertNull(app().getMobilenum());
		assertTrue(user.isFinishing());
		Activity login = followStarted();
		((TextView) login.findViewById(R.id.tel)).setText(PHONE);
		login.findViewById(R.id.btn_yzm).performClick();
		// The code request is answered asynchronously, so the test waits until the backend has
		// stored a code for PHONE and then types it in.
		waitFor("the SMS code", () -> backend.verifyCode(PHONE) != null);
		((TextView) login.findViewById(R.id.yzm)).setText(backend.verifyCode(PHONE));
		login.findViewById(R.id.sure).performClick();
		assertTrue(waitForStarted("the home") instanceof MainActivity);
		assertEquals(PHONE, app().getMobilenum());
	}

	@Test
	public void myMessagesShowTheCityPromotionsAndTheOrderNoticesInTwoPagedTabs() throws Exception {
		// Eleven orders leave eleven notices, one more than the ten the first page holds.
		List<String> ordernums = orderNotices(11);
		login(PHONE, null, null);
		app().setCityCode("131");
		MyinformationActivity screen = start(MyinformationActivity.class, new Intent());
		PullToRefreshListView promotions = (PullToRefreshListView) screen.findViewById(R.id.list_member);
		PullToRefreshListView notices = (PullToRefreshListView) screen.findViewById(R.id.list_member2);
		// City 131 has two promotions; both tabs load their first page on start.
		waitFor("the first pages", () -> rows(promotions).getCount() == 2 && rows(notices).getCount() == 10);
		assertEquals(" 好邻居西单店开业 ", rowText(promotions, 0, R.id.info));

		// btn_xtxx switches to the notices tab and hides the promotions; btn_yhxx switches back.
		screen.findViewById(R.id.btn_xtxx).performClick();
		assertEquals(View.GONE, promotions.getVisibility());
		assertEquals(" 订单取消通知 ", rowText(notices, 0, R.id.info222));
		// The newest notice comes first: the last order placed, which was cancelled.
		assertTrue(rowText(notices, 0, R.id.info2).contains(ordernums.get(10)));
		pull(notices, false);
		waitFor("the second page", () -> rows(notices).getCount() == 11);
		// The eleventh row belongs to the first order, the accepted one, so its title reads "接单通知"
		// in main_green.
		View last = rows(notices).getView(10, null, new FrameLayout(screen));
		TextView title = (TextView) last.findViewById(R.id.info222);
		assertEquals(" 接单通知 ", title.getText().toString());
		assertEquals(screen.getResources().getColor(R.color.main_green), title.getCurrentTextColor());

		screen.findViewById(R.id.btn_yhxx).performClick();
		assertEquals(View.VISIBLE, promotions.getVisibility());
	}

	@Test
	public void feedbackIsSentAndStoredByTheBackend() throws Exception {
		login(PHONE, null, null);
		SuggestionActivity screen = start(SuggestionActivity.class, new Intent());
		((TextView) screen.findViewById(R.id.edit_text)).setText("希望增加夜间配送");
		screen.findViewById(R.id.save).performClick();
		// The toast follows the backend's answer; only then does the screen finish and the text
		// sit in the backend under PHONE.
		waitFor("the answer", () -> "提交成功,感谢您宝贵的意见。".equals(toast()));
		assertTrue(screen.isFinishing());
		assertEquals("希望增加夜间配送", feedbackOf(PHONE));
	}

	@Test
	public void aboutShowsTheAppNameAndVersionFromTheShopkeeperMenu() {
		// Login with a shop number and name, as a shopkeeper.
		login("13800000002", "S0002", "好邻居便利店(西单店)");
		ShopkeeperActivity menu = start(ShopkeeperActivity.class, new Intent());
		menu.findViewById(R.id.btn_gyyl).performClick();
		Activity about = followStarted();
		assertTrue(about instanceof AboutActivity);
		assertEquals("便利店 V1.0", text(about, R.id.message_title));
	}

	@Test
	public void customerHomeOffersTheNewVersionAndChecksTheDownloadedPackageBeforeInstalling() throws Exception {
		// A customer version with versionCode 2 and the flag set to true, which shows
		// layout_mustupdate in the offer.
		backend.setAppVersion("1", 2, "1.1", APK, "修复购物车问题。", true);
		login(PHONE, null, null);
		app().setShopnum("S0001");
		start(MainActivity.class, new Intent());
		Dialog offer = offer();
		assertEquals("1.0", text(offer, R.id.text_curversion));
		assertEquals("1.1", text(offer, R.id.text_newversion));
		assertEquals("修复购物车问题。", text(offer, R.id.text_verremark));
		assertEquals(View.VISIBLE, offer.findViewById(R.id.layout_mustupdate).getVisibility());
		offer.findViewById(R.id.btn_dialog_update).performClick();
		// After the update click, the dialog on show is the download's progress.
		ProgressDialog progress = (ProgressDialog) shownDialog();
		// The placeholder APK is no package, so getPackageArchiveInfo gives null and the code's own
		// package/signature check refuses it: no installer, the download-failed toast.
		waitFor("the check's answer", () -> "下载新版本失败".equals(toast()));
		// Progress max and value both equal the file's length, so the whole file arrived before
		// the check refused it.
		assertEquals(apkBytes().length, progress.getMax());
		assertEquals(apkBytes().length, progress.getProgress());
		waitFor("the progress to close", () -> !progress.isShowing());
		// No activity was started, so nothing went to an installer.
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
	}

	@Test
	public void userCentreShowsTheNewVersionAndHandsTheDownloadToTheInstaller() throws Exception {
		// Same version with the flag set to false: layout_mustupdate is hidden.
		backend.setAppVersion("1", 2, "1.1", APK, "修复购物车问题。", false);
		updateSignedLikeTheApp();
		login(PHONE, null, null);
		UserActivity user = start(UserActivity.class, new Intent());
		// The centre marks a newer version only after its own version query answers.
		waitFor("the new-version mark", () -> user.findViewById(R.id.text_update).getVisibility() == View.VISIBLE);
		user.findViewById(R.id.btn_xtgxx).performClick();
		Dialog offer = offer();
		assertEquals("修复购物车问题。", text(offer, R.id.text_verremark));
		assertEquals(View.GONE, offer.findViewById(R.id.layout_mustupdate).getVisibility());
		offer.findViewById(R.id.btn_dialog_update).performClick();
		downloadedAndInstalled();
	}

	@Test
	public void shopHomeOffersTheNewVersionAndHandsTheDownloadToTheInstaller() throws Exception {
		// A shop version with versionCode 3 must be offered by the shop's home.
		backend.setAppVersion("11", 3, "1.2", APK, "新订单提醒更响亮。", false);
		updateSignedLikeTheApp();
		login("13800000002", "S0002", "好邻居便利店(西单店)");
		start(ShopMainActivity.class, new Intent());
		Dialog offer = offer();
		assertEquals("1.2", text(offer, R.id.text_newversion));
		assertEquals("新订单提醒更响亮。", text(offer, R.id.text_verremark));
		offer.findViewById(R.id.btn_dialog_update).performClick();
		downloadedAndInstalled();
	}

	@Test
	public void shopkeeperMenuShowsTheNewVersionWhoseOfferCanBePutOff() {
		// The flag is set, yet from the shopkeeper menu the offer still closes on cancel.
		backend.setAppVersion("11", 3, "1.2", APK, "新订单提醒更响亮。", true);
		login("13800000002", "S0002", "好邻居便利店(西单店)");
		ShopkeeperActivity menu = start(ShopkeeperActivity.class, new Intent());
		assertEquals("(当前版本为1.0)", text(menu, R.id.textView002));
		waitFor("the new-version mark", () -> menu.findViewById(R.id.text_update).getVisibility() == View.VISIBLE);
		menu.findViewById(R.id.btn_xtgxx).performClick();
		Dialog offer = offer();
		assertEquals(View.VISIBLE, offer.findViewById(R.id.layout_mustupdate).getVisibility());
		offer.findViewById(R.id.btn_dialog_cancel).performClick();
		assertFalse(offer.isShowing());
	}

	@Test
	public void theShopkeeperMenusUpdateClosesItsProgressOnAFailureAndInstallsOnlyAPackageSignedLikeTheApp() throws Exception {
		login("13800000002", "S0002", "好邻居便利店(西单店)");
		ShopkeeperActivity menu = start(ShopkeeperActivity.class, new Intent());
		// No versionaddr: the menu's fallback address, a host that cannot be reached.
		backend.setAppVersion("11", 3, "1.2", null, "新订单提醒更响亮。", false);
		ProgressDialog progress = update(menu);
		// Both failures show the same text, so the toast count tells the second apart from the
		// first.
		waitFor("the failure", () -> ShadowToast.shownToastCount() == 1 && !progress.isShowing());
		assertEquals("下载新版本失败", toast());
		// The placeholder APK is signed like nothing: refused.
		backend.setAppVersion("11", 3, "1.2", APK, "新订单提醒更响亮。", false);
		ProgressDialog progress2 = update(menu);
		waitFor("the refusal", () -> ShadowToast.shownToastCount() == 2 && !progress2.isShowing());
		assertEquals("下载新版本失败", toast());
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
		// Only after both device and download carry the same signature does the third attempt
		// reach the installer.
		updateSignedLikeTheApp();
		update(menu);
		downloadedAndInstalled();
	}

	@Test
	public void theCentresCheckSaysWhenTheAppIsUpToDate() {
		login(PHONE, null, null);
		UserActivity user = start(UserActivity.class, new Intent());
		user.findViewById(R.id.btn_xtgxx).performClick();
		// With no newer version the check answers with a dialog that says the app is up to date,
		// in the user centre and in the shopkeeper menu alike.
		waitFor("the answer", () -> shownDialog() != null && texts(shownDialog().getWindow().getDecorView()).contains("当前已是最新版本"));

		login("13800000002", "S0002", "好邻居便利店(西单店)");
		ShopkeeperActivity menu = start(ShopkeeperActivity.class, new Intent());
		menu.findViewById(R.id.btn_xtgxx).performClick();
		waitFor("the answer", () -> shownDialog() != null && texts(shownDialog().getWindow().getDecorView()).contains("当前已是最新版本"));
	}

	// ---------------------------------------------------------------- rules

	@Test
	public void aNewerVersionIsOfferedOnlyToTheSystemItIsFor() {
		backend.setAppVersion("11", 3, "1.2", APK, "新订单提醒更响亮。", false);
		login(PHONE, null, null);
		app().setShopnum("S0001");
		// serverVersion is reset to 0, and its change to 1 shows that the version query has
		// answered: for the customer system the seed's version 1 still holds, because the newer
		// version is for "11".
		app().serverVersion = 0;
		start(MainActivity.class, new Intent());
		waitFor("the version's answer", () -> app().serverVersion == 1);
		// So neither the home's offer nor the centre's mark may appear.
		assertNull(versionDialog());
		app().serverVersion = 0;
		UserActivity user = start(UserActivity.class, new Intent());
		waitFor("the version's answer", () -> app().serverVersion == 1);
		assertEquals(View.GONE, user.findViewById(R.id.text_update).getVisibility());
	}

	@Test
	public void aDownloadThatFailsSaysSoAndInstallsNothing() {
		// No versionaddr: the user centre's fallback address, a host that cannot be reached.
		backend.setAppVersion("1", 2, "1.1", null, "修复购物车问题。", false);
		login(PHONE, null, null);
		UserActivity user = start(UserActivity.class, new Intent());
		user.findViewById(R.id.btn_xtgxx).performClick();
		offer().findViewById(R.id.btn_dialog_update).performClick();
		waitFor("the failure", () -> "下载新版本失败".equals(toast()));
		// After the failure toast, no installer was started.
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
	}

	@Test
	public void myMessagesSayWhenThereIsNoFurtherPageAndReloadFromTheFirst() throws Exception {
		orderNotices(11);
		login(PHONE, null, null);
		MyinformationActivity screen = start(MyinformationActivity.class, new Intent());
		PullToRefreshListView notices = (PullToRefreshListView) screen.findViewById(R.id.list_member2);
		// Both tabs must have loaded before pulling, so that the first page's answer cannot arrive
		// after the second.
		waitFor("the first pages", () -> rows(notices).getCount() == 10
				&& rows((PullToRefreshListView) screen.findViewById(R.id.list_member)).getCount() == 2);
		pull(notices, false);
		waitFor("the second page", () -> rows(notices).getCount() == 11);
		// A pull past the last page leaves the rows as they are and says so in a toast.
		pull(notices, false);
		waitFor("the end", () -> "已经到最后一页了！".equals(toast()));
		assertEquals(11, rows(notices).getCount());
		// Pulling down reloads from the first page, back to ten rows.
		pull(notices, true);
		waitFor("the first page again", () -> rows(notices).getCount() == 10);
	}

	@Test
	public void myMessagesTabsPageEachOnTheirOwnAndAFailedPullAsksForTheSamePageAgain() throws Exception {
		orderNotices(11);
		login(PHONE, null, null);
		MyinformationActivity screen = start(MyinformationActivity.class, new Intent());
		PullToRefreshListView promotions = (PullToRefreshListView) screen.findViewById(R.id.list_member);
		PullToRefreshListView notices = (PullToRefreshListView) screen.findViewById(R.id.list_member2);
		waitFor("the first pages", () -> rows(notices).getCount() == 10 && rows(promotions).getCount() == 2);
		// failedPullUp makes the named backend call fail on one pull up; the next pull up must ask
		// for the second page again and bring the count to 11.
		failedPullUp(notices, "UserService.queryElmessageForSys");
		pull(notices, false);
		waitFor("the second page", () -> rows(notices).getCount() == 11);
		// Refreshing the promotions tab must not reset the notices' page, so the next pull on the
		// notices reaches the end.
		pull(promotions, true);
		settle();
		pull(notices, false);
		waitFor("the end", () -> "已经到最后一页了！".equals(toast()));
		assertEquals(11, rows(notices).getCount());
	}

	@Test
	public void feedbackWithoutTextIsRefusedAndNothingIsStored() throws Exception {
		login("13800000002", "S0002", "好邻居便利店(西单店)");
		ShopkeeperActivity menu = start(ShopkeeperActivity.class, new Intent());
		menu.findViewById(R.id.btn_yjfk).performClick();
		Activity screen = followStarted();
		// Empty text is refused at once, with no wait, before any request is sent.
		screen.findViewById(R.id.save).performClick();
		assertEquals("您还没有填写内容。", toast());
		((TextView) screen.findViewById(R.id.edit_text)).setText("   ");
		screen.findViewById(R.id.save).performClick();
		waitFor("the refusal", () -> "提交失败。".equals(toast()));
		assertFalse(screen.isFinishing());
		assertNull(feedbackOf("13800000002"));
	}

	// ---------------------------------------------------------------- helpers

	/** The customer's home with a shop, then its "me" icon. */
	private static UserActivity userCentre() {
		login(PHONE, null, null);
		// A shop number is set so the home opens without asking for a shop.
		app().setShopnum("S0001");
		MainActivity home = start(MainActivity.class, new Intent());
		home.findViewById(R.id.image_profile).performClick();
		Activity user = followStarted();
		settle();
		return (UserActivity) user;
	}

	/**
	 * Reads a dialog's TextView, a counterpart to text for activities.
	 */
	private static String text(Dialog dialog, int id) {
		return ((TextView) dialog.findViewById(id)).getText().toString();
	}

	private static String rowText(PullToRefreshListView list, int row, int id) {
		// The row is built fresh from the adapter with a throwaway parent, so it can be read
		// whether or not it is on screen.
		View view = rows(list).getView(row, null, new FrameLayout(list.getContext()));
		return ((TextView) view.findViewById(id)).getText().toString();
	}

	/** Waits for the update offer. */
	private static Dialog offer() {
		waitFor("the update offer", () -> versionDialog() != null);
		return versionDialog();
	}

	/** The update offer (dialog_appstart_version) if one shows. */
	private static Dialog versionDialog() {
		// ShadowDialog.getShownDialogs keeps dialogs that were dismissed too, so only a showing
		// one with text_newversion, which marks the offer's layout, counts.
		for (Dialog dialog : ShadowDialog.getShownDialogs())
			if (dialog.isShowing() && dialog.findViewById(R.id.text_newversion) != null)
				return dialog;
		return null;
	}

	private static byte[] apkBytes() throws Exception {
		// The path is taken relative to the working directory the tests run in.
		return Files.readAllBytes(Paths.get("stubs/files/app.apk"));
	}

	/** Checks for a new version from a menu, accepts its offer and closes it; the download's progress. */
	private static ProgressDialog update(Activity menu) {
		menu.findViewById(R.id.btn_xtgxx).performClick();
		Dialog offer = offer();
		offer.findViewById(R.id.btn_dialog_update).performClick();
		// The progress is taken right after the update click; cancelling the offer afterwards only
		// closes the offer, and the download goes on.
		ProgressDialog progress = (ProgressDialog) shownDialog();
		offer.findViewById(R.id.btn_dialog_cancel).performClick();
		return progress;
	}

	/** What the device says of the app and of the downloaded update: both signed with the same key. */
	private static void updateSignedLikeTheApp() {
		PackageManager pm = app().getPackageManager();
		// Any one key will do, as long as the installed app and the downloaded file share it.
		Signature key = new Signature("30820122300d06092a864886f70d01010105000382010f00");
		// Changes the installed app's own package info in place.
		shadowOf(pm).getInternalMutablePackageInfo(app().getPackageName()).signatures = new Signature[] { key };
		PackageInfo update = new PackageInfo();
		update.packageName = app().getPackageName();
		update.signatures = new Signature[] { key };
		// No external storage is mounted here, so the download lands in the app's files.
		shadowOf(pm).setPackageArchiveInfo(new File(app().getFilesDir(), "app.apk").getAbsolutePath(), update);
	}

	/** The progress of the download just asked for, and the package that reaches the installer. */
	private static void downloadedAndInstalled() throws Exception {
		// The progress dialog is read before the wait, while it still shows.
		ProgressDialog progress = (ProgressDialog) shownDialog();
		Intent[] started = new Intent[1];
		// The array lets the lambda keep the intent it found, so it can be checked after the wait.
		waitFor("the installer", () -> (started[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null);
		assertEquals(Intent.ACTION_VIEW, started[0].getAction());
		assertEquals("application/vnd.android.package-archive", started[0].getType());
		assertEquals("file", started[0].getData().getScheme());
		// The file the intent points to must hold exactly the stub's bytes, so the download
		// arrived whole.
		assertArrayEquals(apkBytes(), Files.readAllBytes(new File(started[0].getData().getPath()).toPath()));
		assertEquals(apkBytes().length, progress.getMax());
		assertEquals(apkBytes().length, progress.getProgress());
		waitFor("the progress to close", () -> !progress.isShowing());
	}

	/**
	 * Orders of PHONE placed as the checkout sends them; the shop accepts the first and cancels the
	 * others, which leaves one notice each. Gives the order numbers in order.
	 */
	private static List<String> orderNotices(int count) throws JSONException {
		List<String> ordernums = new ArrayList<String>();
		for (int i = 0; i < count; i++) {
			JSONObject order = new JSONObject().put("total", 4.0).put("memo", "").put("userphone", PHONE)
					.put("shopnum", "S0001").put("address", "北京市海淀区中关村大街27号").put("housenumber", "3号楼501")
					.put("phone", PHONE).put("linkman", "李四").put("charge", 5.0).put("paytype", "0");
			JSONObject line = new JSONObject().put("productnum", "P0002").put("price", 2.0).put("quantity", 2)
					.put("proname", "农夫山泉矿泉水").put("spec", "550ml").put("subtotal", 4.0).put("mainimagepath", "p0002.png");
			String ordernum = call("OrderService", new JSONObject().put("type", "add").put("order", order)
					.put("orderline", new JSONArray().put(line)).toString()).getString("data");
			// The accept and cancel calls need the order's id, read from the backend's record of
			// the order.
			long id = new JSONObject(backend.order(ordernum)).getJSONObject("order").getLong("id");
			// The first order is accepted and every later one is cancelled, so the notices come in
			// two kinds.
			JSONObject answer = i == 0 ? new JSONObject().put("type", "appr").put("id", id).put("acceptphone", "13800000001")
					: new JSONObject().put("type", "cancel").put("id", id).put("cancelcode", "缺货").put("cancelreason", "");
			// Each answer must come back with code 000000.
			assertEquals("000000", call("OrderService", answer.toString()).getString("code"));
			ordernums.add(ordernum);
		}
		return ordernums;
	}

	/** The text of phone's stored feedback, or null. */
	private static String feedbackOf(String phone) throws JSONException {
		// The first stored entry for the phone wins; the result is null when there is none.
		JSONArray all = new JSONArray(backend.feedbacks());
		for (int i = 0; i < all.length(); i++)
			if (phone.equals(all.getJSONObject(i).optString("userphone")))
				return all.getJSONObject(i).getString("suggest");
		return null;
	}
}
