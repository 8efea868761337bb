/*
 * Robolectric tests that drive the app's voice recording and playback screens against the test
 * backend. Microphone stands in for MediaRecorder: it reports the test's loudness as the amplitude
 * and remembers where each started recorder writes, so hear() can put the heard bytes there while
 * looper time passes. Every MediaPlayer the app creates lands in players, in creation order.
 * play() registers a file with the player shadow, clicks, waits until the newest player is playing
 * that file, then runs past its end. Tests then compare the played file byte for byte with what
 * was heard, or check the backend's order and message records.
 */
package com.dravodex.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.os.Environment;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.dravodex.app.domain.Item;
import com.dravodex.app.domain.ItemLine;
import com.dravodex.app.domain.OrderMsg;
import com.dravodex.app.domain.StoreOrder;
import com.dravodex.app.utils.PathUtil;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

/**
 * Voice memos and voice messages: recorded by holding the speak button, sent with an order, a
 * cancel or into an order's thread, and heard on the other side. The test is the device's
 * microphone (what the recorder hears and how loud) and makes each played file known to the player.
 */
@Config(shadows = VoiceTest.Microphone.class)
public class VoiceTest extends AppTestBase {

	static final String CUSTOMER = "13900000909", KEEPER = "13800000001", SHOP = "S0001";
	/**
	 * The bytes the microphone hears in most tests; a file played on the other side must equal
	 * them exactly, which shows the recording itself travelled and not just a name.
	 */
	static final byte[] HELLO = "#!AMR\nhello, two bottles of water please".getBytes(StandardCharsets.UTF_8);

	/** The microphone under the host's recorder: as loud as the test says. */
	@Implements(MediaRecorder.class)
	public static class Microphone extends ShadowMediaRecorder {
		/**
		 * Static because Robolectric creates the shadow per recorder and the test cannot reach
		 * that instance; setUp puts it back to 0 before each test.
		 */
		static int loudness;
		/** Where the recorder started last writes. */
		static String writing;

		/**
		 * The recording dialog polls this to pick its level image, so the value the test sets
		 * decides which image shows.
		 */
		@Implementation
		protected int getMaxAmplitude() {
			return loudness;
		}

		/**
		 * super.start() runs first so the shadow's own state is kept, and only then is the output
		 * path that the app set saved for hear().
		 */
		@Override
		@Implementation
		protected void start() {
			super.start();
			writing = getOutputPath();
		}
	}

	/**
	 * Filled by the create listener in setUp; play() and the thread test read the last entry or
	 * count the entries, so the order of creation matters.
	 */
	private final List<MediaPlayer> players = new ArrayList<MediaPlayer>();

	@Before
	public void setUp() throws Exception {
		// Recording is refused with a toast when storage is not mounted, so every test starts
		// mounted and only the refusal test unmounts it.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
		Microphone.loudness = 0;
		// Adds the customer's default address only when the backend has none, so repeated setUps
		// add no duplicates; openMemoDialog waits for this address on the checkout.
		if (call("ReceiveaddrService", "{\"type\":\"getDefaultAddr\",\"userphone\":\"" + CUSTOMER + "\"}").isNull("data"))
			call("ReceiveaddrService", "{\"type\":\"add\",\"addr\":{\"linkman\":\"李四\",\"phone\":\"" + CUSTOMER
					+ "\",\"address\":\"北京市海淀区中关村大街1号\",\"housenumber\":\"2单元101\",\"userphone\":\"" + CUSTOMER + "\"}}");
	}

	@Test
	public void holdingTheSpeakButtonRecordsAVoiceThatPlaysBackAndIsDeletedAfterConfirming() throws Exception {
		Dialog memo = openMemoDialog();
		View speak = memo.findViewById(R.id.text_press_speak);
		touch(speak, MotionEvent.ACTION_DOWN, 10);
		assertEquals(View.VISIBLE, memo.findViewById(R.id.recording_container).getVisibility());
		assertEquals("手指上滑，取消发送", ((TextView) memo.findViewById(R.id.recording_hint)).getText().toString());
		// 0x7FFF is the largest 16-bit amplitude, and with it the mic image is expected to come
		// from record_animate_14 after two seconds of recording.
		Microphone.loudness = 0x7FFF;
		String file = hear(HELLO, 2000);
		assertEquals(R.drawable.record_animate_14, shadowOf(((ImageView) memo.findViewById(R.id.mic_image)).getDrawable()).getCreatedFromResId());
		touch(speak, MotionEvent.ACTION_UP, 10);
		assertEquals(View.INVISIBLE, memo.findViewById(R.id.recording_container).getVisibility());
		assertEquals(View.VISIBLE, memo.findViewById(R.id.layout_playvoice).getVisibility());

		// The recording made above is played from where the recorder wrote it, and the finish
		// toast shows that completion was reached.
		play(file, () -> memo.findViewById(R.id.text_play_voice).performClick());
		assertEquals("录音播放完毕。", toast());

		memo.findViewById(R.id.text_voice_delete).performClick();
		clickDialog("确定");
		assertFalse(new File(file).exists());
		assertEquals(View.GONE, memo.findViewById(R.id.layout_playvoice).getVisibility());
	}

	/**
	 * The order is placed through the checkout with a memo, so the voice name comes from the
	 * backend's order record and the keeper's list plays it.
	 */
	@Test
	public void aVoiceMemoGoesWithTheOrderAndTheKeeperHearsIt() throws Exception {
		Dialog memo = openMemoDialog();
		record(memo, HELLO);
		((TextView) memo.findViewById(R.id.edit_talk)).setText("放门口");
		memo.findViewById(R.id.btn_dialog_confirm).performClick();
		waitForDialog("订单发送成功，马上给您送货哦！");
		clickDialog("确定");
		// The detail screen started after the success dialog carries the new order's number as its
		// extra.
		String ordernum = waitForStarted("the order's detail").getIntent().getStringExtra("ordernum");
		String name = order(ordernum).getString("voiceattachment");

		login(KEEPER, SHOP, "惠民便利店(中关村店)");
		ShopMainActivity keeper = start(ShopMainActivity.class, new Intent());
		View row = waitForRow(keeper, (PullToRefreshListView) keeper.findViewById(R.id.list_shop_order), ordernum);
		// The keeper plays from its own voice folder under the name the backend stored; the byte
		// comparison after playing shows the file was fetched there with its content intact.
		String played = PathUtil.getInstance().getVoicePath() + name;
		play(played, () -> row.findViewById(R.id.text_voice).performClick());
		assertArrayEquals(HELLO, Files.readAllBytes(new File(played).toPath()));
	}

	/**
	 * The order itself is created before the upload fails, so the app's stored order already has a
	 * number; the second confirm must attach the voice to that order, not create another.
	 */
	@Test
	public void aFailedMemoUploadSaysSoAndTheNextConfirmSendsOnlyTheVoice() throws Exception {
		int orders = orderCount();
		Dialog memo = openMemoDialog();
		record(memo, HELLO);
		backend.failNextUpload();
		memo.findViewById(R.id.btn_dialog_confirm).performClick();
		waitFor("the failure", () -> "网络不给力，请稍后再试！".equals(toast()));
		assertTrue(memo.isShowing());
		// The number is read from the app's current order, since no success dialog or detail
		// screen gives it here.
		String ordernum = app().getStoreOrder().getOrdernum();
		assertTrue(order(ordernum).isNull("voiceattachment"));

		memo.findViewById(R.id.btn_dialog_confirm).performClick();
		waitForDialog("订单发送成功，马上给您送货哦！");
		assertFalse(order(ordernum).isNull("voiceattachment"));
		assertEquals(orders + 1, orderCount());
	}

	@Test
	public void anOrderAgainWhoseMemoUploadFailedSendsOnlyTheVoiceOnTheNextConfirm() throws Exception {
		int orders = orderCount();
		Dialog memo = openAgainMemoDialog();
		record(memo, HELLO);
		backend.failNextUpload();
		memo.findViewById(R.id.btn_dialog_confirm).performClick();
		waitFor("the failure", () -> "网络不给力，请稍后再试！".equals(toast()));
		memo.findViewById(R.id.btn_dialog_confirm).performClick();
		waitForDialog("订单发送成功，马上给您送货哦！");
		// Two new orders: one placed by openAgainMemoDialog as the order to repeat, and one by
		// this confirm; a second order from the retry would make it three.
		assertEquals(orders + 2, orderCount());
		assertFalse(order(newest()).isNull("voiceattachment"));
	}

	@Test
	public void anOrderAgainWhoseRecordingWasDeletedGoesWithoutVoice() throws Exception {
		Dialog memo = openAgainMemoDialog();
		record(memo, HELLO);
		memo.findViewById(R.id.text_voice_delete).performClick();
		// This dialog's delete confirmation has a different button label from the memo dialog's.
		clickDialog("确定删除");
		memo.findViewById(R.id.btn_dialog_confirm).performClick();
		waitForDialog("订单发送成功，马上给您送货哦！");
		assertTrue(order(newest()).isNull("voiceattachment"));
	}

	/**
	 * A reason must be picked before confirming; the voice is recorded after picking it and the
	 * backend stores its name as cancelvoice.
	 */
	@Test
	public void theKeeperCancelsWithAVoiceReasonAndTheCustomerHearsIt() throws Exception {
		String ordernum = placeOrder();
		login(KEEPER, SHOP, "惠民便利店(中关村店)");
		MinuteShopActivity keeper = open(MinuteShopActivity.class, ordernum);
		keeper.findViewById(R.id.btn_cancel_order).performClick();
		Dialog cancel = shownDialog();
		cancel.findViewById(R.id.text_reason_noitem).performClick();
		record(cancel, HELLO);
		cancel.findViewById(R.id.btn_dialog_confirm).performClick();
		waitForDialog("订单取消成功！");
		JSONObject order = order(ordernum);
		assertEquals("已取消", order.getString("status"));

		// The customer logs in with no shop number or name, unlike the keeper.
		login(CUSTOMER, null, null);
		MinuteActivity customer = open(MinuteActivity.class, ordernum);
		String played = PathUtil.getInstance().getVoicePath() + order.getString("cancelvoice");
		play(played, () -> customer.findViewById(R.id.text_shopvoice).performClick());
		assertArrayEquals(HELLO, Files.readAllBytes(new File(played).toPath()));
	}

	/**
	 * The customer sends and the keeper plays, so the customer side never creates a player and the
	 * count of players stays exact.
	 */
	@Test
	public void aVoiceMessageInTheThreadIsFetchedOnceAndPlayedOnTheOtherSide() throws Exception {
		String ordernum = placeOrder();
		login(CUSTOMER, null, null);
		MinuteActivity customer = open(MinuteActivity.class, ordernum);
		customer.findViewById(R.id.btn_sendmsg).performClick();
		Dialog message = shownDialog();
		record(message, HELLO);
		message.findViewById(R.id.btn_dialog_confirm).performClick();
		ListView mine = (ListView) customer.findViewById(R.id.list_order_message);
		waitFor("the message in the thread", () -> !message.isShowing() && mine.getAdapter() != null && mine.getAdapter().getCount() == 1);
		// On the sending side the row's sender label is the self label; on the keeper's side it is
		// the customer label.
		assertEquals("我：", ((TextView) mine.getAdapter().getView(0, null, mine).findViewById(R.id.text_sender)).getText().toString());

		login(KEEPER, SHOP, "惠民便利店(中关村店)");
		MinuteShopActivity keeper = open(MinuteShopActivity.class, ordernum);
		ListView thread = (ListView) keeper.findViewById(R.id.list_order_message);
		waitFor("the thread", () -> thread.getAdapter() != null && thread.getAdapter().getCount() == 1);
		View row = thread.getAdapter().getView(0, null, thread);
		assertEquals("顾客：", ((TextView) row.findViewById(R.id.text_sender)).getText().toString());
		String played = PathUtil.getInstance().getVoicePath() + ((OrderMsg) thread.getAdapter().getItem(0)).getVoicemsg();
		play(played, () -> row.findViewById(R.id.text_voicemsg).performClick());
		assertArrayEquals(HELLO, Files.readAllBytes(new File(played).toPath()));

		// Again: from the voice folder at once, without a download.
		row.findViewById(R.id.text_voicemsg).performClick();
		// One player from the first play and one from this click; the second plays at once, with
		// no waiting, because the file is already in the voice folder.
		assertEquals(2, players.size());
		assertTrue(shadowOf(players.get(1)).isReallyPlaying());
	}

	// ---------------------------------------------------------------- rules

	@Test
	public void aSentVoiceMessageIsNotSentAgainWithTheNextText() throws Exception {
		// Sends a voice message and then a text-only one from the same keeper screen.
		String ordernum = placeOrder();
		login(KEEPER, SHOP, "惠民便利店(中关村店)");
		MinuteShopActivity keeper = open(MinuteShopActivity.class, ordernum);
		keeper.findViewById(R.id.btn_sendmsg).performClick();
		record(shownDialog(), HELLO);
		clickDialog("确定");
		// Lets the send finish before the next dialog opens, so the two sends cannot overlap.
		settle();
		keeper.findViewById(R.id.btn_sendmsg).performClick();
		((TextView) shownDialog().findViewById(R.id.edit_talk)).setText("已出发");
		clickDialog("确定");
		settle();
		// The backend's thread for the order must hold exactly two messages, one per send.
		assertEquals(2, call("OrderService", "{\"type\":\"findOrderMessage\",\"ordernum\":\"" + ordernum + "\"}").getJSONArray("data").length());
	}

	/**
	 * A recording deleted before confirming must leave cancelvoice empty on the backend.
	 */
	@Test
	public void aRecordingDeletedInTheCancelDialogIsNotAskedForOnCancelling() throws Exception {
		String ordernum = placeOrder();
		login(KEEPER, SHOP, "惠民便利店(中关村店)");
		open(MinuteShopActivity.class, ordernum).findViewById(R.id.btn_cancel_order).performClick();
		Dialog cancel = shownDialog();
		cancel.findViewById(R.id.text_reason_noitem).performClick();
		record(cancel, HELLO);
		cancel.findViewById(R.id.text_voice_delete).performClick();
		clickDialog("确定");
		cancel.findViewById(R.id.btn_dialog_confirm).performClick();
		waitForDialog("订单取消成功！");
		assertTrue(order(ordernum).isNull("cancelvoice"));
	}

	/**
	 * The first dialog records and is closed with its other button; the second order is then
	 * cancelled with a different reason and no recording, and must get no voice.
	 */
	@Test
	public void aRecordingOfACancelDialogClosedWithoutCancellingGoesWithNoOtherOrder() throws Exception {
		String first = placeOrder(), second = placeOrder();
		login(KEEPER, SHOP, "惠民便利店(中关村店)");
		ShopMainActivity keeper = start(ShopMainActivity.class, new Intent());
		PullToRefreshListView list = (PullToRefreshListView) keeper.findViewById(R.id.list_shop_order);
		waitForRow(keeper, list, first).findViewById(R.id.btn_cancel_order).performClick();
		record(shownDialog(), HELLO);
		clickDialog("取消");
		waitForRow(keeper, list, second).findViewById(R.id.btn_cancel_order).performClick();
		shownDialog().findViewById(R.id.text_reason_nosend).performClick();
		shownDialog().findViewById(R.id.btn_dialog_confirm).performClick();
		waitForDialog("订单取消成功！");
		assertTrue(order(second).isNull("cancelvoice"));
	}

	@Test
	public void aRecordingIsRefusedWithoutStorageSlidUpTooShortOrEmpty() throws Exception {
		login(CUSTOMER, null, null);
		MinuteActivity screen = open(MinuteActivity.class, placeOrder());
		screen.findViewById(R.id.btn_sendmsg).performClick();
		Dialog message = shownDialog();
		View speak = message.findViewById(R.id.text_press_speak);
		View container = message.findViewById(R.id.recording_container);

		// Unmounted storage must refuse the touch-down before any recorder starts, so the
		// recording container never shows.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		touch(speak, MotionEvent.ACTION_DOWN, 10);
		assertEquals("发送语音需要sdcard支持！", toast());
		assertNotEquals(View.VISIBLE, container.getVisibility());
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);

		touch(speak, MotionEvent.ACTION_DOWN, 10);
		String file = hear(HELLO, 2000);
		// A y of −40 lies above the speak button, which is the slide-up gesture; letting go there
		// deletes the file.
		touch(speak, MotionEvent.ACTION_MOVE, -40);
		assertEquals("松开手指，取消发送", ((TextView) message.findViewById(R.id.recording_hint)).getText().toString());
		touch(speak, MotionEvent.ACTION_UP, -40);
		assertFalse(new File(file).exists());

		touch(speak, MotionEvent.ACTION_DOWN, 10);
		// 400 ms of holding is short enough to be refused, against the 2000 ms the other
		// recordings use.
		file = hear(HELLO, 400);
		touch(speak, MotionEvent.ACTION_UP, 10);
		assertEquals("录音时间太短", toast());
		assertFalse(new File(file).exists());

		// Clears the earlier too-short toast, so the same text asserted next must come from this
		// attempt.
		ShadowToast.reset();
		touch(speak, MotionEvent.ACTION_DOWN, 10);
		// An empty file held for the full two seconds is refused with the same too-short toast,
		// and no playback area appears.
		hear(new byte[0], 2000);
		touch(speak, MotionEvent.ACTION_UP, 10);
		assertEquals("录音时间太短", toast());
		assertEquals(View.GONE, message.findViewById(R.id.layout_playvoice).getVisibility());
		message.findViewById(R.id.btn_dialog_confirm).performClick();
		// With no text and no recording left, confirming asks for one of them.
		assertEquals("请输入留言文字或者录制语音留言！", toast());
	}

	@Test
	public void aVoiceNameThatWouldLeaveTheVoiceFolderIsRefused() throws Exception {
		String ordernum = placeOrder();
		String folder = PathUtil.getInstance().getVoicePath();
		// A real file one folder above the voice folder, so only the app's own check can stop it
		// from playing.
		File outside = new File(new File(folder).getParentFile(), "voice2.amr");
		Files.write(outside.toPath(), HELLO);
		// Registered with the player shadow under the relative name, so playback would succeed if
		// the app reached the player.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(folder + "../voice2.amr"), new ShadowMediaPlayer.MediaInfo(1000, 0));

		login(CUSTOMER, null, null);
		Activity customer = open(MinuteActivity.class, ordernum);
		login(KEEPER, SHOP, "惠民便利店(中关村店)");
		Activity keeper = open(MinuteShopActivity.class, ordernum);
		for (Activity screen : new Activity[] { customer, keeper }) {
			ShadowToast.reset();
			// Each detail screen keeps its order in a private field; the test changes its voice
			// name there before clicking.
			StoreOrder order = ReflectionHelpers.getField(screen, "order");
			order.setVoiceattachment("../voice2.amr"); // as a server could name it
			screen.findViewById(R.id.text_voice).performClick();
			assertEquals("语音文件不存在，无法播放。", toast());
		}
		// Neither screen created a player, so the refusal came before playback began.
		assertTrue(players.isEmpty());
	}

	// ---------------------------------------------------------------- helpers

	/** Opens the checkout with a cart of ten waters at S0001 and presses the order button. */
	private Dialog openMemoDialog() {
		login(CUSTOMER, null, null);
		app().setShopnum(SHOP);
		app().setShopname("惠民便利店(中关村店)");
		// Ten waters at 2.0 with no sale price give a line cost and total of 20.0, the same total
		// placeOrder sends.
		Item water = new Item();
		water.setProductnum("P0002");
		water.setProname("农夫山泉");
		water.setSpec("550ml");
		water.setPrice(2.0);
		water.setSaleprice(0.0);
		water.setInsale("否");
		water.setLimitpurchase(0L);
		ItemLine line = new ItemLine();
		line.setProductnum("P0002");
		line.setItem(water);
		line.setAmount(10);
		line.setLinecost(20.0);
		StoreOrder cart = new StoreOrder();
		cart.getItemLine().put("P0002", line);
		cart.setOrderCount(10);
		cart.setTotalCost(20.0);
		// The checkout builds its view from the app's current order, so the cart must be set
		// before it starts.
		app().setStoreOrder(cart);
		ShopingcartActivity checkout = start(ShopingcartActivity.class, new Intent());
		TextView address = (TextView) checkout.findViewById(R.id.text_address);
		// Waits for the default address added in setUp to load, since the order button needs it.
		waitFor("the default address", () -> address.getText().toString().contains("中关村大街1号"));
		checkout.findViewById(R.id.btn_order).performClick();
		return shownDialog();
	}

	/** Orders again an order of ten waters, the home's cart left empty by its −, and presses the order button. */
	private Dialog openAgainMemoDialog() throws Exception {
		// Gives the app an empty current order, so the only items come from the order being
		// repeated.
		login(CUSTOMER, null, null);
		app().setShopnum(SHOP);
		app().setStoreOrder(new StoreOrder());
		StoreOrder old = new StoreOrder();
		old.setOrdernum(placeOrder());
		old.setShopnum(SHOP);
		// The old order goes to the screen as the "order" extra, holding only its number and shop;
		// the order button is pressed at once.
		start(ShopingcartagainActivity.class, new Intent().putExtra("order", old)).findViewById(R.id.btn_order).performClick();
		return shownDialog();
	}

	/** Holds the dialog's speak button for two seconds, the microphone hearing the bytes, and lets go. */
	private String record(Dialog dialog, byte[] heard) throws IOException {
		// The playback area check makes any refused recording fail here, not later in the caller.
		View speak = dialog.findViewById(R.id.text_press_speak);
		touch(speak, MotionEvent.ACTION_DOWN, 10);
		String file = hear(heard, 2000);
		touch(speak, MotionEvent.ACTION_UP, 10);
		assertEquals(View.VISIBLE, dialog.findViewById(R.id.layout_playvoice).getVisibility());
		return file;
	}

	/**
	 * The host's recorder writes no audio: this leaves what the microphone heard where VoiceRecorder
	 * told the recorder to write, while the finger stays down for the given time.
	 */
	private static String hear(byte[] heard, int millis) throws IOException {
		// Only valid after a touch-down has started a recorder, since writing keeps the last path
		// started, even one from an earlier test.
		String file = Microphone.writing;
		Files.write(new File(file).toPath(), heard);
		// Advancing main looper time stands for the finger staying down, and it lets the dialog's
		// timers, such as the amplitude polling, run.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
		return file;
	}

	private static void touch(View view, int action, float y) {
		// Down and event times are 0 and x is 10; y 10 lies inside the button, and a negative y
		// lies above it.
		view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 10, y, 0));
	}

	/** Makes the file known to the player, plays it by the given click, and lets it play to its end. */
	private void play(String file, Runnable click) {
		// MediaInfo(1000, 0) gives a 1000 ms voice with no preparing delay; without it the shadow
		// player would not accept the data source.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(file), new ShadowMediaPlayer.MediaInfo(1000, 0));
		// Counting players first lets the wait pick out the player created by this click.
		int before = players.size();
		click.run();
		waitFor("the voice to play", () -> players.size() > before && shadowOf(players.get(players.size() - 1)).isReallyPlaying());
		// Checks that the newest player plays exactly this file, not another path.
		assertEquals(DataSource.toDataSource(file), shadowOf(players.get(players.size() - 1)).getDataSource());
		// 1100 ms is past the 1000 ms duration, so the player's completion runs before the caller
		// asserts.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
	}

	/** Opens an order's detail screen, as its list rows do, and waits until it shows the order. */
	private static <T extends Activity> T open(Class<T> type, String ordernum) {
		// The ordernum extra is all the detail screen is given; it loads the rest itself.
		T screen = start(type, new Intent().putExtra("ordernum", ordernum));
		TextView shown = (TextView) screen.findViewById(R.id.text_ordernum);
		waitFor("the order " + ordernum, () -> ordernum.equals(shown.getText().toString()));
		return screen;
	}

	/** Waits until a dialog shows the text. */
	private static void waitForDialog(String text) {
		// Looks for the text anywhere in the view tree of whichever dialog is showing at the time.
		waitFor("\"" + text + "\"", () -> shownDialog() != null && texts(shownDialog().getWindow().getDecorView()).contains(text));
	}

	/** Waits until the keeper's list holds the order, and gives its row as shown. */
	private static View waitForRow(Activity screen, PullToRefreshListView list, String ordernum) {
		// A one-slot array lets the lambda hand back the matching row; a built row is never null,
		// so the assignment also ends the wait as true.
		View[] found = new View[1];
		waitFor("the order " + ordernum + " in the list", () -> {
			ListAdapter rows = rows(list);
			for (int i = 0; rows != null && i < rows.getCount(); i++) {
				// Each row is built fresh with a new parent, so it shows the data bound now and
				// not a recycled view.
				View row = rows.getView(i, null, new FrameLayout(screen));
				if (ordernum.equals(((TextView) row.findViewById(R.id.text_ordernum)).getText().toString()))
					return (found[0] = row) != null;
			}
			return false;
		});
		return found[0];
	}

	/** A new order of the customer's at S0001, placed as the checkout places it. */
	private static String placeOrder() throws Exception {
		// Places the order straight through the backend with the same total, lines and address as
		// the checkout, and returns the new order number from data.
		return call("OrderService", "{\"type\":\"add\",\"order\":{\"total\":20,\"memo\":\"\",\"userphone\":\"" + CUSTOMER
				+ "\",\"shopnum\":\"" + SHOP + "\",\"address\":\"北京市海淀区中关村大街1号\",\"housenumber\":\"2单元101\",\"phone\":\""
				+ CUSTOMER + "\",\"linkman\":\"李四\",\"charge\":5,\"paytype\":\"0\"},\"orderline\":[{\"productnum\":\"P0002\","
				+ "\"price\":2,\"quantity\":10,\"proname\":\"农夫山泉\",\"spec\":\"550ml\",\"subtotal\":20}]}").getString("data");
	}

	private static JSONObject order(String ordernum) throws JSONException {
		// backend.order returns JSON text, and the order's fields sit under its "order" key.
		return new JSONObject(backend.order(ordernum)).getJSONObject("order");
	}

	private static String newest() throws Exception {
		// Page 1 with page size 1 gives one entry, which this helper takes as the customer's
		// newest order.
		return call("OrderService", "{\"type\":\"queryOrderListForUser\",\"userphone\":\"" + CUSTOMER + "\",\"curpage\":1,\"pagesize\":1}")
				.getJSONArray("data").getJSONObject(0).getJSONObject("order").getString("ordernum");
	}

	private static int orderCount() throws Exception {
		// A page size of 1000 returns every order of the customer up to that many, so the length
		// is used as the count.
		return call("OrderService", "{\"type\":\"queryOrderListForUser\",\"userphone\":\"" + CUSTOMER + "\",\"curpage\":1,\"pagesize\":1000}").getJSONArray("data").length();
	}
}
