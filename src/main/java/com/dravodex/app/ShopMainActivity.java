/*
 * Drives a shop owner's order screen. It pages the shop's new orders from the order service into a
 * pull-to-refresh list and plays an alert sound when an order newer than the application's stored
 * last order time arrives. From each row the owner can accept, cancel, close or message an order.
 * Cancel and message dialogs share one recorder, one set of recording views and the voiceFilePath
 * field; their text, cancel and voice uploads are chained through success callbacks that end by
 * resetting the page to 1 and calling fetchShopOrder again. The activity also checks the app
 * version on create and restart, offers a downloaded update for install, holds a screen wake lock
 * while resumed and needs a second back press within two seconds to leave.
 */
package com.dravodex.app;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;
import android.media.SoundPool;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.HeaderViewListAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.dravodex.app.domain.Item;
import com.dravodex.app.domain.ItemLine;
import com.dravodex.app.domain.OrderMsg;
import com.dravodex.app.domain.StoreOrder;
import com.dravodex.app.net.DownLoadManager;
import com.dravodex.app.net.IHDHttpClient;
import com.dravodex.app.utils.DateUtil;
import com.dravodex.app.utils.IHDUtils;
import com.dravodex.app.utils.PathUtil;
import com.dravodex.app.utils.VoiceRecorder;
import com.dravodex.app.widget.CustomProgressDialog;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshBase.OnRefreshListener2;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.loopj.android.http.BinaryHttpResponseHandler;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.zf.iosdialog.widget.AlertDialog;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ShopMainActivity extends BaseActivity {
	private static final String TAG = "ShopMainActivity";

	/**
	 * Status value the server uses for unaccepted orders. It picks the new-order branch in row
	 * binding and is the only status that can trigger the alert sound.
	 */
	private static final String STATUS_NEW_ORDER = "新订单"; // 新订单
	private PullToRefreshListView list_shop_order = null;

	private TextView text_neworder_count;
	/**
	 * Total order count from the last successful page response. It drives both the header count
	 * text and pageCount.
	 */
	private int orderCount = 0;

	private CustomProgressDialog progressDialog;
	private ShopOrderAdapter shopOrderAdapter;
	private TextView text_title;
	/**
	 * Cancel reason code sent as cancelcode. The reason taps in cancelOrder overwrite it. Because
	 * it is a field, a new dialog starts with whatever reason was picked last; the out-of-stock
	 * value applies only until the first pick.
	 */
	private String reasonType = "缺货";

	/**
	 * 1-based page requested next. Pull-down resets it to 1 and pull-up increments it before
	 * fetching. Every failure path steps it back by one, never below 1, so the same page can be
	 * requested again.
	 */
	private int curPage = 1;
	/**
	 * Orders per page, sent as pagesize and used to derive pageCount.
	 */
	private int PAGE_SIZE = 5;
	/**
	 * Number of pages on the server, the ceiling of orderCount / PAGE_SIZE; 0 when there are no
	 * orders.
	 */
	private int pageCount = 0;

	private RelativeLayout recordingContainer;
	private TextView recordingHint;
	private ImageView micImage;
	private Drawable[] micImages;
	private DisplayImageOptions options;
	private VoiceRecorder voiceRecorder;
	private TextView text_play_voice;
	private TextView text_voice_delete;
	private LinearLayout layout_playvoice;

	/**
	 * Receives level updates from the recorder and shows the matching animation frame. msg.what
	 * indexes micImages directly, so senders must keep it within 0 to 13.
	 */
	private Handler micImageHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			micImage.setImageDrawable(micImages[msg.what]);
		}
	};
	/**
	 * Path of the recording kept by the last completed press-to-speak gesture, or null. Cancel and
	 * message dialogs share it. It is cleared on dialog cancel, on delete and after a successful
	 * upload.
	 */
	private String voiceFilePath = null;
	/**
	 * Guards all three playback paths: while it is true, a new play request is ignored. Each
	 * completion listener sets it back to false.
	 */
	private boolean mIsAudioPlaying = false;
	private MediaPlayer mediaPlayer;
	/**
	 * The first back press sets it and mHandler clears it two seconds later, so only a second
	 * press inside that window moves the task back. Being static, it is shared by every instance.
	 */
	private static boolean isExit = false;
	private PowerManager pManager;
	/**
	 * Created and acquired in each onResume and released in onPause.
	 */
	private PowerManager.WakeLock mWakeLock;

	private SoundPool soundPool;
	/**
	 * Sample id returned by SoundPool.load for the new-order sound; fetchShopOrder passes it to
	 * play.
	 */
	private int soundRes;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_shop_main);

		// Registers this activity with the application singleton so other code can reach it.
		IHDApplication.getInstance().setMainActivity(this);

		progressDialog = CustomProgressDialog.createDialog(ShopMainActivity.this);

		// Image options shared by the item detail dialog and the order line rows. They set
		// placeholders for loading, empty and failed images, cache on disk only, and decode to
		// RGB_565, which uses half the memory per pixel of ARGB_8888.
		options = new DisplayImageOptions.Builder().showImageOnLoading(R.drawable.default_image)
				.showImageForEmptyUri(R.drawable.default_image).showImageOnFail(R.drawable.default_image)
				.resetViewBeforeLoading(true).cacheInMemory(false).cacheOnDisk(true)
				.bitmapConfig(Bitmap.Config.RGB_565).build();

		// Fourteen recording-level frames. Their order matters because micImageHandler selects
		// them by index.
		micImages = new Drawable[] { getResources().getDrawable(R.drawable.record_animate_01),
				getResources().getDrawable(R.drawable.record_animate_02),
				getResources().getDrawable(R.drawable.record_animate_03),
				getResources().getDrawable(R.drawable.record_animate_04),
				getResources().getDrawable(R.drawable.record_animate_05),
				getResources().getDrawable(R.drawable.record_animate_06),
				getResources().getDrawable(R.drawable.record_animate_07),
				getResources().getDrawable(R.drawable.record_animate_08),
				getResources().getDrawable(R.drawable.record_animate_09),
				getResources().getDrawable(R.drawable.record_animate_10),
				getResources().getDrawable(R.drawable.record_animate_11),
				getResources().getDrawable(R.drawable.record_animate_12),
				getResources().getDrawable(R.drawable.record_animate_13),
				getResources().getDrawable(R.drawable.record_animate_14) };

		// Allows at most 10 simultaneous streams on the music stream. The last argument is the
		// sample-rate converter quality.
		soundPool = new SoundPool(10, AudioManager.STREAM_MUSIC, 5);
		// 加载res/raw中的新订单提示音
		soundRes = soundPool.load(this, R.raw.message, 0);

		text_neworder_count = (TextView) findViewById(R.id.text_neworder_count);
		text_title = (TextView) findViewById(R.id.text_title);
		text_title.setText(IHDApplication.getInstance().getAdminShopname());

		list_shop_order = (PullToRefreshListView) findViewById(R.id.list_shop_order);
		// The adapter starts empty. fetchShopOrder fills it, and the first fetch comes from
		// onResume rather than from here.
		shopOrderAdapter = new ShopOrderAdapter(this, 1, new ArrayList<StoreOrder>());
		list_shop_order.setAdapter(shopOrderAdapter);
		// BOTH enables pull-up paging at first. fetchShopOrder narrows the mode to pull-from-start
		// once the last page is shown.
		list_shop_order.setMode(PullToRefreshBase.Mode.BOTH);

		list_shop_order.setOnRefreshListener(new OnRefreshListener2<ListView>() {
			@Override
			public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
				// Pull-down always reloads from the first page, and the response replaces the
				// list.
				curPage = 1;
				fetchShopOrder();
			}

			@Override
			public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
				// Pull-up asks for the next page. The response is appended only if that page lies
				// within pageCount, and a failure undoes this increment.
				curPage++;
				fetchShopOrder();
			}
		});

		// Version check on first creation; onRestart repeats it.
		checkVersion();
	}

	/**
	 * Loads page curPage of this shop's new-order list and merges it into the list. The caller
	 * sets curPage first and may show progressDialog. Every response path dismisses the dialog and
	 * calls onRefreshComplete so the pull indicator stops. On a success code it rebuilds
	 * StoreOrder objects with their item lines, flags orders newer than the stored last order time
	 * and plays the alert at most once. It then replaces or appends the adapter contents and
	 * adjusts the refresh mode.
	 */
	public void fetchShopOrder() {
		String adminShopnum = IHDApplication.getInstance().getAdminShopnum();

		JSONObject jsParams = new JSONObject();
		try {
			jsParams.put("type", "queryNewOrderListForShop");
			jsParams.put("shopnum", adminShopnum);
			jsParams.put("userphone", IHDApplication.getInstance().getMobilenum());
			jsParams.put("curpage", curPage);
			jsParams.put("pagesize", PAGE_SIZE);
		} catch (JSONException e1) {
			e1.printStackTrace();
			if (progressDialog.isShowing()) {
				progressDialog.dismiss();
			}
		}

		// Every order action posts JSON to the same order service path; the type field selects the
		// action.
		IHDHttpClient.postJson(ShopMainActivity.this, "/dravodex/OrderService", jsParams, new JsonHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
				if (progressDialog.isShowing()) {
					progressDialog.dismiss();
				}

				try {
					String retCode = response.getString("code");
					// Code 000000 means success. Any other code takes the message branch below.
					if (retCode == null || retCode.equals("000000")) {
						boolean hasNewOrder = false;
						Long maxOrderDate = null;
						orderCount = response.getInt("count");
						// Ceiling division. For count 12 and PAGE_SIZE 5, (12 + 4) / 5 = 3 pages;
						// count 0 gives 0 pages.
						pageCount = (orderCount + PAGE_SIZE - 1) / PAGE_SIZE;
						if (orderCount == 0) {
							text_neworder_count.setText("无");
						} else {
							text_neworder_count.setText(orderCount + "个");
						}

						JSONArray dataArray = response.getJSONArray("data");
						List<StoreOrder> tmpList = new ArrayList<StoreOrder>();
						for (int i = 0; i < dataArray.length(); i++) {
							JSONObject lineObject = dataArray.getJSONObject(i);
							// Each data entry wraps the order under order and its lines under
							// orderline.
							JSONObject jsonObject = lineObject.getJSONObject("order");

							StoreOrder order = new StoreOrder();
							order.setId(IHDUtils.getJsonLong(jsonObject, "id"));
							order.setMobilenum(IHDUtils.getJsonString(jsonObject, "userphone"));
							// The shop number comes from the logged-in admin, not from the
							// response.
							order.setShopnum(adminShopnum);
							order.setAddress(IHDUtils.getJsonString(jsonObject, "address"));
							order.setHousenum(IHDUtils.getJsonString(jsonObject, "housenumber"));
							order.setOrdernum(IHDUtils.getJsonString(jsonObject, "ordernum"));
							order.setOrdertime(IHDUtils.getJsonLong(jsonObject, "createdate"));
							order.setReceiverby(IHDUtils.getJsonString(jsonObject, "linkman"));
							order.setStatus(IHDUtils.getJsonString(jsonObject, "status"));
							order.setTelephone(IHDUtils.getJsonString(jsonObject, "phone"));
							order.setMemo(IHDUtils.getJsonStringNull(jsonObject, "memo"));
							order.setVoiceattachment(IHDUtils.getJsonStringNull(jsonObject, "voiceattachment"));
							// 0.0 is passed as the default for a missing total, because row
							// binding formats the total with %.2f.
							order.setTotalCost(IHDUtils.getJsonDouble(jsonObject, "total", 0.0));
							order.setRetmemo(IHDUtils.getJsonString(jsonObject, "cancelreason"));
							order.setRetreason(IHDUtils.getJsonString(jsonObject, "retreason"));
							order.setRetvoiceattachment(IHDUtils.getJsonString(jsonObject, "cancelvoice"));
							order.setAcceptphone(IHDUtils.getJsonStringNull(jsonObject, "acceptphone"));
							order.setIspayed(IHDUtils.getJsonStringNull(jsonObject, "ispayed"));
							// actpay is read through the overload without a default. A row shows
							// the paid amount only when both this value and paytype are non-null.
							order.setPaycost(IHDUtils.getJsonDouble(jsonObject, "actpay"));
							order.setPaynum(IHDUtils.getJsonStringNull(jsonObject, "paynum"));
							order.setPaytype(IHDUtils.getJsonStringNull(jsonObject, "paytype"));
							order.setPayplatform(IHDUtils.getJsonStringNull(jsonObject, "payplatform"));

							// order line information
							JSONArray orderlineArray = lineObject.getJSONArray("orderline");
							// Lines go into the order's item-line map keyed by product number, so
							// when two lines share a product number only the later one is kept.
							for (int j = 0; j < orderlineArray.length(); j++) {
								JSONObject orderlineObject = orderlineArray.getJSONObject(j);
								ItemLine itemline = new ItemLine();
								Item item = new Item();
								itemline.setItem(item);

								itemline.setAmount(IHDUtils.getJsonInteger(orderlineObject, "quantity", 0));
								itemline.setLinecost(IHDUtils.getJsonDouble(orderlineObject, "subtotal", 0.0));

								item.setProductnum(IHDUtils.getJsonString(orderlineObject, "productnum"));
								item.setSpec(IHDUtils.getJsonString(orderlineObject, "spec"));
								item.setPcnum(IHDUtils.getJsonString(orderlineObject, "pcnum"));
								item.setId(IHDUtils.getJsonLong(orderlineObject, "id"));
								item.setPrice(IHDUtils.getJsonDouble(orderlineObject, "price", 0.0));
								item.setProname(IHDUtils.getJsonString(orderlineObject, "proname"));
								item.setMainimagepath(IHDUtils.getJsonStringNull(orderlineObject, "mainimagepath"));

								// 保存商品信息
								order.getItemLine().put(item.getProductnum(), itemline);
							}
							tmpList.add(order);

							// An order counts as new only when its status is the new-order status
							// and its creation time is later than the application's last recorded
							// order time. The flag also shows the new-order badge in its row.
							if (order.getStatus().equals(STATUS_NEW_ORDER)) {
								if (order.getOrdertime() > IHDApplication.getInstance().getLastOrderDate()) {
									order.setNewOrder(true);
									// Only the first qualifying order, in response order, sets
									// maxOrderDate; later ones just keep hasNewOrder true.
									if (!hasNewOrder) {
										maxOrderDate = order.getOrdertime();
									}
									hasNewOrder = true;
								}
							}
						}

						// The stored time is advanced before the sound plays, so orders up to that
						// time will not trigger the sound again on the next refresh. The sound
						// plays once per response, however many new orders arrive.
						if (hasNewOrder) {
							if (maxOrderDate != null) {
								IHDApplication.getInstance().setLastOrderDate(maxOrderDate);
							}

							// Play sound
							soundPool.play(soundRes, 1, 1, 0, 0, 1);
						}

						// The pull-to-refresh list view wraps the adapter for its header and
						// footer. The wrapped ShopOrderAdapter is taken back out before clear and
						// add.
						HeaderViewListAdapter had = (HeaderViewListAdapter) list_shop_order.getRefreshableView()
								.getAdapter();
						ShopOrderAdapter listAdapter = (ShopOrderAdapter) had.getWrappedAdapter();

						// Page 1 replaces the list. An empty first page leaves the list cleared;
						// ArrayAdapter.clear notifies the view by default, so no extra notify is
						// needed.
						if (curPage <= 1) {
							curPage = 1;
							listAdapter.clear();
							if (tmpList.size() > 0) {
								for (int i = 0; i < tmpList.size(); i++) {
									listAdapter.add(tmpList.get(i));
								}
								listAdapter.notifyDataSetChanged();
							}
						} else if (curPage > 1 && curPage <= pageCount) {
							for (int i = 0; i < tmpList.size(); i++) {
								listAdapter.add(tmpList.get(i));
							}
							listAdapter.notifyDataSetChanged();
						}

						// After a pull-down the header stamps the refresh time as HH:mm and the
						// page is reset to 1.
						if (list_shop_order.isHeaderShown()) {
							SimpleDateFormat df = new SimpleDateFormat("HH:mm");
							list_shop_order.setLastUpdatedLabel(
									getString(R.string.app_list_header_refresh_last_update, df.format(new Date())));
							curPage = 1;
						}

						list_shop_order.onRefreshComplete();
						// Once the last page is reached, the list allows only pull-down. With
						// pageCount 3, the second pull-up makes curPage 3 and pull-up is turned
						// off; it is turned back on only from page 1 when more than one page
						// exists. With pageCount 0, page 1 already meets 1 >= 0.
						if (curPage >= pageCount) {
							list_shop_order.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
						} else {
							if (curPage == 1) {
								list_shop_order.setMode(PullToRefreshBase.Mode.BOTH);
							}
						}
					} else {
						String message = response.getString("message");
						IHDUtils.showMessage(message);
						// Undoes a pull-up increment so the same page is requested next time.
						if (curPage > 1) curPage--;
						list_shop_order.onRefreshComplete();
					}
				} catch (JSONException e) {
					e.printStackTrace();
					if (progressDialog.isShowing()) {
						progressDialog.dismiss();
					}
					IHDUtils.showNetErrorMessage();
					if (curPage > 1) curPage--;
					list_shop_order.onRefreshComplete();
				}
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
				if (progressDialog.isShowing()) {
					progressDialog.dismiss();
				}
				IHDUtils.showNetErrorMessage();
				if (curPage > 1) curPage--;
				list_shop_order.onRefreshComplete();
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
				if (progressDialog.isShowing()) {
					progressDialog.dismiss();
				}
				IHDUtils.showNetErrorMessage();
				if (curPage > 1) curPage--;
				list_shop_order.onRefreshComplete();
			}
		});
	}

	/**
	 * Binds the order's item lines into the row's nested list. The map values are passed as an
	 * Object array, and OrderLineAdapter casts each one back to ItemLine.
	 */
	public void showOrderLine(final StoreOrder order, View convertView) {
		ListView list_orderline = (ListView) convertView.findViewById(R.id.list_orderline);
		Object[] itemlines = order.getItemLine().values().toArray();
		list_orderline.setAdapter(new OrderLineAdapter(this, 1, itemlines));
	}

	/**
	 * Asks the order service for one order's message thread and, on success, sets a new
	 * OrderMessageAdapter on the row's message list. Row binding calls it every time a row is
	 * bound.
	 */
	private void fetchOrderMessage(final StoreOrder order, View convertView) {
		final ListView list_order_message = (ListView) convertView.findViewById(R.id.list_order_message);

		JSONObject params = new JSONObject();
		try {
			params.put("type", "findOrderMessage");
			params.put("ordernum", order.getOrdernum());
		} catch (JSONException e1) {
			e1.printStackTrace();
		}

		IHDHttpClient.postJson(ShopMainActivity.this, "/dravodex/OrderService", params, new JsonHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
				try {
					String retCode = response.getString("code");
					if (retCode == null || retCode.equals("000000")) {
						JSONArray dataArray = response.getJSONArray("data");
						List<OrderMsg> tmpList = new ArrayList<OrderMsg>();
						for (int i = 0; i < dataArray.length(); i++) {
							JSONObject jsonObject = dataArray.getJSONObject(i);
							OrderMsg orderMsg = new OrderMsg();
							orderMsg.setOrdernum(IHDUtils.getJsonString(jsonObject, "ordernum"));
							orderMsg.setCreatedate(IHDUtils.getJsonLong(jsonObject, "createdate"));
							orderMsg.setFromuser(IHDUtils.getJsonString(jsonObject, "fromuser"));
							orderMsg.setShopnum(IHDUtils.getJsonString(jsonObject, "shopnum"));
							orderMsg.setTextmsg(IHDUtils.getJsonStringNull(jsonObject, "textmsg"));
							orderMsg.setVoicemsg(IHDUtils.getJsonStringNull(jsonObject, "voicemsg"));

							tmpList.add(orderMsg);
						}

						// A fresh adapter replaces the previous one on every response.
						list_order_message.setAdapter(new OrderMessageAdapter(ShopMainActivity.this, 1, tmpList));
					} else {
						String message = response.getString("message");
						IHDUtils.showMessage(message);
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
				IHDUtils.showNetErrorMessage();
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
				IHDUtils.showNetErrorMessage();
			}
		});
	}

	/**
	 * Opens the cancel dialog for one order. Three reason choices set reasonType and either
	 * prefill the text or clear it. An optional voice note is recorded through the shared
	 * recorder. The confirm button requires non-empty text before it calls cancelOrderToServer.
	 */
	public void cancelOrder(final StoreOrder storeOrder) {
		final Dialog dialog = new Dialog(ShopMainActivity.this, R.style.CommonDialog);
		dialog.setContentView(R.layout.dialog_cancel_order);
		int mScreenWidth = IHDUtils.getScreenWidth(this);
		// The dialog takes the screen width minus one fifteenth, for example 1080 - 72 = 1008 px.
		dialog.getWindow().setLayout(mScreenWidth - mScreenWidth / 15, WindowManager.LayoutParams.WRAP_CONTENT);
		final TextView edit_talk = (TextView) dialog.findViewById(R.id.edit_talk);

		final TextView text_reason_noitem = (TextView) dialog.findViewById(R.id.text_reason_noitem);
		final TextView text_reason_nosend = (TextView) dialog.findViewById(R.id.text_reason_nosend);
		final TextView text_reason_other = (TextView) dialog.findViewById(R.id.text_reason_other);

		text_reason_noitem.setOnClickListener(new OnClickListener() {
			public void onClick(View view) {
				text_reason_nosend.setCompoundDrawablesWithIntrinsicBounds(
						getResources().getDrawable(R.drawable.unselected), null, null, null);
				text_reason_other.setCompoundDrawablesWithIntrinsicBounds(
						getResources().getDrawable(R.drawable.unselected), null, null, null);
				reasonType = "缺货";
				edit_talk.setText("非常抱歉，您定的商品目前缺货，请选择其他商品购买。");
				text_reason_noitem.setCompoundDrawablesWithIntrinsicBounds(
						getResources().getDrawable(R.drawable.selected), null, null, null);
			}
		});

		text_reason_nosend.setOnClickListener(new OnClickListener() {
			public void onClick(View view) {
				text_reason_noitem.setCompoundDrawablesWithIntrinsicBounds(
						getResources().getDrawable(R.drawable.unselected), null, null, null);
				text_reason_other.setCompoundDrawablesWithIntrinsicBounds(
						getResources().getDrawable(R.drawable.unselected), null, null, null);
				reasonType = "无法配送";
				edit_talk.setText("非常抱歉，我们现在暂时无法为您配送。");
				text_reason_nosend.setCompoundDrawablesWithIntrinsicBounds(
						getResources().getDrawable(R.drawable.selected), null, null, null);
			}
		});
		text_reason_other.setOnClickListener(new OnClickListener() {
			public void onClick(View view) {
				text_reason_nosend.setCompoundDrawablesWithIntrinsicBounds(
						getResources().getDrawable(R.drawable.unselected), null, null, null);
				text_reason_noitem.setCompoundDrawablesWithIntrinsicBounds(
						getResources().getDrawable(R.drawable.unselected), null, null, null);
				reasonType = "其他";
				// The other reason clears the text, so confirm is refused until the owner types a
				// reason.
				edit_talk.setText(null);
				edit_talk.setHint("填写取消订单原因。");
				text_reason_other.setCompoundDrawablesWithIntrinsicBounds(
						getResources().getDrawable(R.drawable.selected), null, null, null);
			}
		});

		TextView text_press_speak = (TextView) dialog.findViewById(R.id.text_press_speak);
		// A new recorder and the view fields below are rebound to this dialog, so
		// PressToSpeakListen drives only the views of the most recently opened dialog.
		voiceRecorder = new VoiceRecorder(micImageHandler);
		text_press_speak.setOnTouchListener(new PressToSpeakListen());
		recordingContainer = (RelativeLayout) dialog.findViewById(R.id.recording_container);
		recordingHint = (TextView) dialog.findViewById(R.id.recording_hint);
		micImage = (ImageView) dialog.findViewById(R.id.mic_image);

		layout_playvoice = (LinearLayout) dialog.findViewById(R.id.layout_playvoice);
		text_play_voice = (TextView) dialog.findViewById(R.id.text_play_voice);
		text_play_voice.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				playRecorder(voiceFilePath);
			}
		});
		text_voice_delete = (TextView) dialog.findViewById(R.id.text_voice_delete);
		text_voice_delete.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				new AlertDialog(ShopMainActivity.this).builder().setTitle("删除语音消息").setMsg("确定删除语音消息吗？")
						.setPositiveButton("确定", new OnClickListener() {
							@Override
							public void onClick(View v) {
								// Removes the file, hides the play row and clears the path, so
								// confirm will not upload the recording.
								PathUtil.deleteVoiceFile(voiceFilePath);
								layout_playvoice.setVisibility(View.GONE);
								voiceFilePath = null;
							}
						}).setNegativeButton("取消", new OnClickListener() {
							@Override
							public void onClick(View v) {
							}
						}).show();
			}
		});

		Button btn_dialog_confirm = (Button) dialog.findViewById(R.id.btn_dialog_confirm);
		btn_dialog_confirm.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Only the text is required. The voice note is optional and is sent after the
				// cancel succeeds.
				String memo = edit_talk.getText().toString();
				if (TextUtils.isEmpty(memo)) {
					IHDUtils.showMessage("请填写取消订单原因。");
				} else {
					storeOrder.setRetmemo(memo);
					cancelOrderToServer(dialog, storeOrder);
				}
			}
		});
		Button btn_dialog_cancel = (Button) dialog.findViewById(R.id.btn_dialog_cancel);
		btn_dialog_cancel.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Closing without sending drops the recording path, so the next dialog starts with
				// no attachment.
				voiceFilePath = null;
				dialog.dismiss();
			}
		});
		// Outside touches do not close the dialog, so the recording state is reset only through
		// its buttons.
		dialog.setCanceledOnTouchOutside(false);
		dialog.show();
	}

	/**
	 * Posts the cancel request with the typed reason and the current reasonType under a
	 * non-cancelable progress dialog. On success with a recording pending, it hands over to
	 * sendVoice, which shows the final result; without one it confirms directly. Either final
	 * confirmation clears voiceFilePath, reloads page 1 and closes the cancel dialog.
	 */
	public void cancelOrderToServer(final Dialog dialog, final StoreOrder storeOrder) {
		progressDialog.setMessage("取消订单中...");
		progressDialog.setCancelable(false);
		progressDialog.show();
		String acceptphone = IHDApplication.getInstance().getMobilenum();
		JSONObject jsParams = new JSONObject();
		try {
			jsParams.put("type", "cancel");
			jsParams.put("id", storeOrder.getId());
			jsParams.put("cancelreason", storeOrder.getRetmemo());
			jsParams.put("cancelcode", reasonType);
			jsParams.put("acceptphone", acceptphone);
		} catch (JSONException e1) {
			e1.printStackTrace();
		}

		IHDHttpClient.postJson(ShopMainActivity.this, "/dravodex/OrderService", jsParams, new JsonHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
				progressDialog.dismiss();

				try {
					String retCode = response.getString("code");
					if (retCode == null || retCode.equals("000000")) {
						boolean ret = response.getBoolean("data");
						if (ret) {
							// The order is already cancelled on the server here. A missing file
							// only shows a message and leaves the dialog open.
							if (voiceFilePath != null) {
								File voiceFile = new File(voiceFilePath);
								if (!voiceFile.exists()) {
									IHDUtils.showMessage("语音文件不存在，请重新录音！");
									if (progressDialog.isShowing()) {
										progressDialog.dismiss();
									}
								} else {
									// sendVoice shows the progress dialog again, since it was
									// dismissed at the start of this callback.
									sendVoice(dialog, storeOrder);
								}
							} else {
								new AlertDialog(ShopMainActivity.this).builder().setTitle("取消订单").setMsg("订单取消成功！")
										.setPositiveButton("确定", new OnClickListener() {
											@Override
											public void onClick(View v) {
												voiceFilePath = null;
												curPage = 1;
												fetchShopOrder();
												dialog.dismiss();
											}
										}).show();
							}
						} else {
							new AlertDialog(ShopMainActivity.this).builder().setTitle("取消订单").setMsg("取消订单失败，请重试！")
									.setPositiveButton("确定", new OnClickListener() {
										@Override
										public void onClick(View v) {
										}
									}).show();
							progressDialog.dismiss();
						}
					} else {
						String message = response.getString("message");
						IHDUtils.showMessage(message);
					}
				} catch (JSONException e) {
					e.printStackTrace();
					IHDUtils.showNetErrorMessage();
				}
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
				IHDUtils.showNetErrorMessage();
				if (progressDialog.isShowing()) {
					progressDialog.dismiss();
				}
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
				IHDUtils.showNetErrorMessage();
				if (progressDialog.isShowing()) {
					progressDialog.dismiss();
				}
			}
		});
	}

	/**
	 * Uploads the recording in voiceFilePath as multipart form data, tagged as the cancel voice
	 * for the order's number. When the upload reports false, the dialog still states that the
	 * order was cancelled, because the cancel itself already succeeded.
	 */
	public void sendVoice(final Dialog dialog, final StoreOrder storeOrder) {
		if (!progressDialog.isShowing()) {
			progressDialog.show();
		}
		progressDialog.setMessage("正在发送语音...");

		RequestParams params = new RequestParams();
		params.put("ordernum", storeOrder.getOrdernum());
		params.put("voicetype", "cancel");

		try {
			// RequestParams.put with a File throws FileNotFoundException when the file is missing;
			// cancelOrderToServer checks that it exists before calling here.
			params.put("voicefile", new File(voiceFilePath));
		} catch (FileNotFoundException e1) {
			e1.printStackTrace();
		}

		IHDHttpClient.UploadFile("/dravodex/VoiceService", params, new JsonHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject response) {

				if (progressDialog.isShowing()) {
					progressDialog.dismiss();
				}

				try {
					String retCode = response.getString("code");
					if (retCode == null || retCode.equals("000000")) {
						boolean ret = response.getBoolean("data");
						if (ret) {
							new AlertDialog(ShopMainActivity.this).builder().setTitle("提示").setMsg("订单取消成功！")
									.setPositiveButton("确定", new OnClickListener() {
										@Override
										public void onClick(View v) {
											voiceFilePath = null;
											curPage = 1;
											fetchShopOrder();
											dialog.dismiss();
										}
									}).show();
						} else {
							new AlertDialog(ShopMainActivity.this).builder().setTitle("提示")
									.setMsg("订单已取消，但是语音消息发送失败！").setPositiveButton("确定", new OnClickListener() {
										@Override
										public void onClick(View v) {
											curPage = 1;
											fetchShopOrder();
											voiceFilePath = null;
											dialog.dismiss();
										}
									}).show();
						}
					} else {
						String message = response.getString("message");
						IHDUtils.showMessage(message);
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
				IHDUtils.showNetErrorMessage();
				if (progressDialog.isShowing()) {
					progressDialog.dismiss();
				}
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
				IHDUtils.showNetErrorMessage();
				if (progressDialog.isShowing()) {
					progressDialog.dismiss();
				}
			}
		});
	}

	/**
	 * Accepts an order on the server, with the logged-in phone as acceptor. On success it changes
	 * the order's status in place and redraws without a reload, so the row switches to the close
	 * block.
	 */
	public void receiveOrder(final StoreOrder storeOrder) {
		String acceptphone = IHDApplication.getInstance().getMobilenum();
		progressDialog.setMessage("确认订单中...");
		progressDialog.setCancelable(false);
		progressDialog.show();

		JSONObject jsParams = new JSONObject();
		try {
			jsParams.put("type", "appr");
			jsParams.put("id", storeOrder.getId());
			jsParams.put("acceptphone", acceptphone);
		} catch (JSONException e1) {
			e1.printStackTrace();
		}

		IHDHttpClient.postJson(ShopMainActivity.this, "/dravodex/OrderService", jsParams, new JsonHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
				progressDialog.dismiss();

				try {
					String retCode = response.getString("code");
					if (retCode == null || retCode.equals("000000")) {
						boolean ret = response.getBoolean("data");
						if (ret) {
							// This string must match the accepted status checked in row binding,
							// or the row keeps its accept buttons.
							storeOrder.setStatus("已接单");
							shopOrderAdapter.notifyDataSetChanged();
						}
					} else {
						String message = response.getString("message");
						IHDUtils.showMessage(message);
					}
				} catch (JSONException e) {
					e.printStackTrace();
					IHDUtils.showNetErrorMessage();
				}
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
				IHDUtils.showNetErrorMessage();
				if (progressDialog.isShowing()) {
					progressDialog.dismiss();
				}
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
				IHDUtils.showNetErrorMessage();
				if (progressDialog.isShowing()) {
					progressDialog.dismiss();
				}
			}
		});
	}

	/**
	 * Closes an order after the row's confirmation that payment was received, and reloads page 1
	 * on success. A false result does nothing visible apart from dismissing the progress dialog.
	 */
	public void closeOrder(final StoreOrder storeOrder) {
		progressDialog.setMessage("关闭订单中...");
		progressDialog.setCancelable(false);
		progressDialog.show();

		JSONObject jsParams = new JSONObject();
		try {
			jsParams.put("type", "close");
			jsParams.put("id", storeOrder.getId());
		} catch (JSONException e1) {
			e1.printStackTrace();
		}

		IHDHttpClient.postJson(ShopMainActivity.this, "/dravodex/OrderService", jsParams, new JsonHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
				progressDialog.dismiss();
				try {
					String retCode = response.getString("code");
					if (retCode == null || retCode.equals("000000")) {
						boolean ret = response.getBoolean("data");
						if (ret) {
							curPage = 1;
							fetchShopOrder();
						}
					} else {
						String message = response.getString("message");
						IHDUtils.showMessage(message);
					}
				} catch (JSONException e) {
					e.printStackTrace();
					IHDUtils.showNetErrorMessage();
				}
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
				IHDUtils.showNetErrorMessage();
				if (progressDialog.isShowing()) {
					progressDialog.dismiss();
				}
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
				IHDUtils.showNetErrorMessage();
				if (progressDialog.isShowing()) {
					progressDialog.dismiss();
				}
			}
		});
	}

	/**
	 * Shows a read-only product dialog. Quantity and line-cost controls are hidden, the image
	 * loads only when a main image path exists, and a null price shows as 0.00.
	 */
	public void showItemDetail(Item storeItem) {
		final Dialog dialog = new Dialog(ShopMainActivity.this, R.style.CommonDialog);
		dialog.setContentView(R.layout.dialog_itemdetail);
		int mScreenWidth = IHDUtils.getScreenWidth(this);
		// The dialog width is the screen width minus 60 px.
		dialog.getWindow().setLayout(mScreenWidth - 60, WindowManager.LayoutParams.WRAP_CONTENT);

		ImageView image_itempic = (ImageView) dialog.findViewById(R.id.image_itempic);
		TextView text_itemname = (TextView) dialog.findViewById(R.id.text_itemname);
		TextView text_price = (TextView) dialog.findViewById(R.id.text_price);
		TextView text_spec = (TextView) dialog.findViewById(R.id.text_spec);
		TextView text_linecost = (TextView) dialog.findViewById(R.id.text_linecost);
		TextView text_reduce = (TextView) dialog.findViewById(R.id.text_reduce);
		TextView text_count = (TextView) dialog.findViewById(R.id.text_count);
		TextView text_add = (TextView) dialog.findViewById(R.id.text_add);
		TextView text_brand = (TextView) dialog.findViewById(R.id.text_brand);
		TextView text_spec2 = (TextView) dialog.findViewById(R.id.text_spec2);
		TextView text_shelflife = (TextView) dialog.findViewById(R.id.text_shelflife);
		TextView text_memo = (TextView) dialog.findViewById(R.id.text_memo);

		ListView list_item_longdesc = (ListView) dialog.findViewById(R.id.list_item_longdesc);

		text_linecost.setVisibility(View.GONE);
		text_reduce.setVisibility(View.GONE);
		text_add.setVisibility(View.GONE);
		text_count.setVisibility(View.GONE);

		String mp = storeItem.getMainimagepath();
		if (mp != null) {
			// The image path is appended to a fixed product-image server prefix.
			String headPicURI = "http://files.example:6201/app/product/" + mp;
			imageLoader.displayImage(headPicURI, image_itempic, options);
		}
		text_itemname.setText(storeItem.getProname());
		text_spec.setText(storeItem.getSpec());
		text_price.setText(
				String.format("￥%.2f", (storeItem.getPrice() == null ? 0.0 : storeItem.getPrice())));

		text_brand.setText(storeItem.getBrand());
		text_spec2.setText(storeItem.getSpec());
		text_shelflife.setText(storeItem.getShelflife());
		text_memo.setText(storeItem.getMemo());

		Button btn_dialog_confirm = (Button) dialog.findViewById(R.id.btn_dialog_confirm);
		btn_dialog_confirm.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		ImageView image_closedetail = (ImageView) dialog.findViewById(R.id.image_closedetail);
		image_closedetail.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		dialog.setCanceledOnTouchOutside(true);
		dialog.show();
	}

	/**
	 * 播放订单附言
	 */
	private void playOrderRecorder(String downFilePath, String voiceFileName) {
		// Recordings are cached by file name in the app's voice directory. A cached file plays at
		// once; otherwise it is downloaded from downFilePath plus the name, written to that cache
		// path and then played.
		final String filePath = PathUtil.getInstance().getVoicePath() + voiceFileName;

		final File file = new File(filePath);
		if (file.exists()) {

			try {
				// A request that arrives while something is playing is ignored, not queued.
				if (!mIsAudioPlaying) {
					mediaPlayer = new MediaPlayer();
					mediaPlayer.setDataSource(filePath);
					mediaPlayer.prepare();
					mediaPlayer.start();
					mIsAudioPlaying = true;
					// The player releases itself when playback ends and clears the busy flag, so
					// the next tap can start a new player.
					mediaPlayer.setOnCompletionListener(new OnCompletionListener() {
						@Override
						public void onCompletion(MediaPlayer mp) {
							Toast.makeText(ShopMainActivity.this, "订单附言播放完毕。", Toast.LENGTH_SHORT).show();
							mIsAudioPlaying = false;
							mp.release();
						}
					});
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else {
			// The shared progress dialog covers the download and is dismissed on both success and
			// failure.
			progressDialog.show();
			progressDialog.setMessage("下载语音中...");
			IHDHttpClient.downloadFile(downFilePath + voiceFileName,
					new BinaryHttpResponseHandler() {
						@Override
						public void onSuccess(int statusCode, Header[] headers, byte[] binaryData) {
							if (progressDialog.isShowing()) {
								progressDialog.dismiss();
							}
							try {

								// The downloaded bytes are written in full before playback starts,
								// so the next tap finds the cached file.
								FileOutputStream fos = new FileOutputStream(file);
								try {
									fos.write(binaryData, 0, binaryData.length);
								} finally {
									fos.close();
								}

								try {
									if (!mIsAudioPlaying) {
										mediaPlayer = new MediaPlayer();
										mediaPlayer.setDataSource(filePath);
										mediaPlayer.prepare();
										mediaPlayer.start();
										mIsAudioPlaying = true;
										mediaPlayer.setOnCompletionListener(new OnCompletionListener() {
											@Override
											public void onCompletion(MediaPlayer mp) {
												Toast.makeText(ShopMainActivity.this, "订单附言播放完毕。", Toast.LENGTH_SHORT).show();
												mIsAudioPlaying = false;
												mp.release();
											}
										});
									}
								} catch (Exception e) {
									e.printStackTrace();
								}
							} catch (FileNotFoundException e) {
								e.printStackTrace();
							} catch (IOException e) {
								e.printStackTrace();
								// A failed write deletes the partial file, so a later tap
								// downloads again instead of playing a truncated file.
								file.delete();
							}
						}

						@Override
						public void onFailure(int statusCode, Header[] headers, byte[] binaryData, Throwable error) {
							if (progressDialog.isShowing()) {
								progressDialog.dismiss();
							}
							IHDUtils.showMessage("语音文件不存在，无法播放。");
						}
					});
		}
	}

	/**
	 * Opens the message dialog for an order: text, an optional voice recording, or both. Confirm
	 * needs at least one of them. With text it calls sendTextMessage, which chains the voice
	 * upload itself when a recording exists; with voice alone it calls sendVoiceMessage directly.
	 */
	private void sendMessage(final StoreOrder order) {
		final Dialog dialog = new Dialog(ShopMainActivity.this, R.style.CommonDialog);
		dialog.setContentView(R.layout.dialog_sendmessage);
		int mScreenWidth = IHDUtils.getScreenWidth(this);
		// The dialog width is the screen width minus 90 px.
		dialog.getWindow().setLayout(mScreenWidth - 90, WindowManager.LayoutParams.WRAP_CONTENT);
		final TextView edit_talk = (TextView) dialog.findViewById(R.id.edit_talk);

		TextView text_press_speak = (TextView) dialog.findViewById(R.id.text_press_speak);
		voiceRecorder = new VoiceRecorder(micImageHandler);

		if (voiceRecorder != null) {
			text_press_speak.setOnTouchListener(new PressToSpeakListen());
		}

		recordingContainer = (RelativeLayout) dialog.findViewById(R.id.recording_container);
		recordingHint = (TextView) dialog.findViewById(R.id.recording_hint);
		micImage = (ImageView) dialog.findViewById(R.id.mic_image);

		layout_playvoice = (LinearLayout) dialog.findViewById(R.id.layout_playvoice);
		text_play_voice = (TextView) dialog.findViewById(R.id.text_play_voice);
		text_play_voice.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				playRecorder(voiceFilePath);
			}
		});
		text_voice_delete = (TextView) dialog.findViewById(R.id.text_voice_delete);
		text_voice_delete.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				new AlertDialog(ShopMainActivity.this).builder().setTitle("确认").setMsg("确定删除语音消息吗？")
						.setPositiveButton("确定", new OnClickListener() {
							@Override
							public void onClick(View v) {
								PathUtil.deleteVoiceFile(voiceFilePath);
								layout_playvoice.setVisibility(View.GONE);
								voiceFilePath = null;
							}
						}).setNegativeButton("取消", new OnClickListener() {
							@Override
							public void onClick(View v) {
							}
						}).show();
			}
		});

		Button btn_dialog_confirm = (Button) dialog.findViewById(R.id.btn_dialog_confirm);
		btn_dialog_confirm.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				String memo = edit_talk.getText().toString();
				if (TextUtils.isEmpty(memo) && voiceFilePath == null) {
					IHDUtils.showMessage("请输入留言文字或者录制语音留言！");
				} else {
					if (!TextUtils.isEmpty(memo)) {
						sendTextMessage(order, dialog, memo);
					} else {
						if (voiceFilePath != null) {
							sendVoiceMessage(order, dialog);
						}
					}
				}
			}
		});
		Button btn_dialog_cancel = (Button) dialog.findViewById(R.id.btn_dialog_cancel);
		btn_dialog_cancel.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				voiceFilePath = null;
				dialog.dismiss();
			}
		});
		dialog.setCanceledOnTouchOutside(false);
		dialog.show();
	}

	/**
	 * Plays the local recording at the given path as a preview. A null path does nothing, a
	 * request during playback is ignored, and player errors are only logged.
	 */
	private void playRecorder(String voiceFile) {
		try {
			if (voiceFile != null) {
				if (!mIsAudioPlaying) {
					mediaPlayer = new MediaPlayer();
					mediaPlayer.setDataSource(voiceFile);
					mediaPlayer.prepare();
					mediaPlayer.start();
					mIsAudioPlaying = true;
					mediaPlayer.setOnCompletionListener(new OnCompletionListener() {
						@Override
						public void onCompletion(MediaPlayer mp) {
							Toast.makeText(ShopMainActivity.this, "录音播放完毕。", Toast.LENGTH_SHORT).show();
							mIsAudioPlaying = false;
							mp.release();
						}
					});
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Posts a text message nested under ordermessage, with the sender phone, order number and shop
	 * number. On a true result it goes on to sendVoiceMessage if a recording is pending, keeping
	 * the progress dialog up. Otherwise it closes both dialogs and reloads page 1.
	 */
	public void sendTextMessage(final StoreOrder order, final Dialog dialog, String memo) {
		progressDialog.setMessage("发送消息，请稍后...");
		progressDialog.setCancelable(false);
		progressDialog.show();

		JSONObject jsParams = new JSONObject();
		try {
			jsParams.put("type", "addOrderMessage");

			JSONObject msg = new JSONObject();
			jsParams.put("ordermessage", msg);
			msg.put("textmsg", memo);
			msg.put("fromuser", IHDApplication.getInstance().getMobilenum());
			msg.put("ordernum", order.getOrdernum());
			msg.put("shopnum", IHDApplication.getInstance().getShopnum());
		} catch (JSONException e1) {
			e1.printStackTrace();
		}

		IHDHttpClient.postJson(ShopMainActivity.this, "/dravodex/OrderService", jsParams, new JsonHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
				try {
					String retCode = response.getString("code");
					if (retCode == null || retCode.equals("000000")) {
						boolean ret = response.getBoolean("data");
						if (ret) {
							// 发送语音消息
							if (voiceFilePath != null) {
								// The progress dialog stays up; sendVoiceMessage changes its text
								// and dismisses it when the upload ends.
								sendVoiceMessage(order, dialog);
							} else {
								if (progressDialog.isShowing()) {
									progressDialog.dismiss();
								}
								dialog.dismiss();
								curPage = 1;
								fetchShopOrder();
							}
						} else {
							IHDUtils.showMessage("销售发送失败，请重试！");
							progressDialog.dismiss();
						}
					} else {
						String message = response.getString("message");
						IHDUtils.showMessage(message);
						progressDialog.dismiss();
					}
				} catch (JSONException e) {
					e.printStackTrace();
					IHDUtils.showNetErrorMessage();
					progressDialog.dismiss();
				}
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
				IHDUtils.showNetErrorMessage();
				if (progressDialog.isShowing()) {
					progressDialog.dismiss();
				}
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
				IHDUtils.showNetErrorMessage();
				if (progressDialog.isShowing()) {
					progressDialog.dismiss();
				}
			}
		});
	}

	/**
	 * Uploads voiceFilePath as an order message for the given order. The existence check comes
	 * first, so a deleted file shows a message and leaves the dialog open. On a true result it
	 * closes the dialog, clears the path and reloads page 1.
	 */
	public void sendVoiceMessage(final StoreOrder order, final Dialog dialog) {
		File voiceFile = new File(voiceFilePath);
		if (!voiceFile.exists()) {
			IHDUtils.showMessage("语音文件不存在，请重新录音！");
			if (progressDialog.isShowing()) {
				progressDialog.dismiss();
			}
		} else {
			if (!progressDialog.isShowing()) {
				progressDialog.show();
			}
			progressDialog.setMessage("发送语音,请稍后...");

			RequestParams params = new RequestParams();
			params.put("fromuser", IHDApplication.getInstance().getMobilenum());
			params.put("ordernum", order.getOrdernum());
			params.put("shopnum", IHDApplication.getInstance().getShopnum());

			try {
				params.put("voicefile", new File(voiceFilePath));
			} catch (FileNotFoundException e1) {
				e1.printStackTrace();
			}

			IHDHttpClient.UploadFile("/dravodex/VoiceServiceMulti", params, new JsonHttpResponseHandler() {
				@Override
				public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
					if (progressDialog.isShowing()) {
						progressDialog.dismiss();
					}

					try {
						String retCode = response.getString("code");
						if (retCode == null || retCode.equals("000000")) {
							boolean ret = response.getBoolean("data");
							// On a false result the dialog stays open and the recording is kept,
							// so the owner can send again.
							if (ret) {
								if (dialog.isShowing()) {
									dialog.dismiss();
								}
								voiceFilePath = null;
								curPage = 1;
								fetchShopOrder();

							}
						} else {
							String message = response.getString("message");
							IHDUtils.showMessage(message);
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}

				@Override
				public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
					IHDUtils.showNetErrorMessage();
					if (progressDialog.isShowing()) {
						progressDialog.dismiss();
					}
				}

				@Override
				public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
					IHDUtils.showNetErrorMessage();
					if (progressDialog.isShowing()) {
						progressDialog.dismiss();
					}
				}
			});
		}
	}

	/**
	 * Asks the login service for the latest app version and passes the name, download address,
	 * release notes and must-update flag to updateVersion. It stores the server version code on
	 * the application, using 1 when the field is missing. A fixed download address is used when
	 * the response gives none. Failures are only logged.
	 */
	public void checkVersion() {
		JSONObject jsParams = new JSONObject();
		try {
			jsParams.put("type", "getAppVersion");
			jsParams.put("system", "11");
		} catch (JSONException e1) {
			e1.printStackTrace();
		}

		IHDHttpClient.postJson(ShopMainActivity.this, "/dravodex/LoginService", jsParams, new JsonHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
				try {
					String retCode = response.getString("code");

					if (retCode == null || retCode.equals("000000")) {
						JSONObject data = response.getJSONObject("data");
						IHDApplication.getInstance().serverVersion = IHDUtils.getJsonInteger(data, "versioncode",
								1);
						String versionname = IHDUtils.getJsonString(data, "versionname");
						String versionaddr = IHDUtils.getJsonStringNull(data, "versionaddr");
						String versionimprint = IHDUtils.getJsonString(data, "versionimprint");
						boolean mustupdate = IHDUtils.getJsonBoolean(data, "mustupdate");

						if (versionaddr == null) {
							versionaddr = "https://www.app.example/appdown/app.apk";
						}
						updateVersion(versionname, versionaddr, versionimprint, mustupdate);
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
				throwable.printStackTrace();
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
				throwable.printStackTrace();
			}
		});
	}

	/**
	 * Shows the update dialog only when the installed version code is lower than the server's.
	 * With mustupdate it only reveals an extra notice; cancel still closes the dialog.
	 */
	public void updateVersion(String versionname, final String versionaddr, String versionimprint, boolean mustupdate) {
		if (IHDApplication.getInstance().localVersion < IHDApplication.getInstance().serverVersion) {// 版本号
			final Dialog dialog = new Dialog(ShopMainActivity.this, R.style.CommonDialog);
			dialog.setContentView(R.layout.dialog_appstart_version);
			TextView text_curversion = (TextView) dialog.findViewById(R.id.text_curversion);
			TextView text_newversion = (TextView) dialog.findViewById(R.id.text_newversion);
			TextView text_verremark = (TextView) dialog.findViewById(R.id.text_verremark);
			LinearLayout layout_mustupdate = (LinearLayout) dialog.findViewById(R.id.layout_mustupdate);
			text_curversion.setText(IHDApplication.getInstance().localVersionName);
			text_newversion.setText(versionname);
			text_verremark.setText(versionimprint);
			if (mustupdate) {
				layout_mustupdate.setVisibility(View.VISIBLE);
			}

			Button btn_dialog_update = (Button) dialog.findViewById(R.id.btn_dialog_update);
			btn_dialog_update.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					downLoadApk(versionaddr);
				}
			});
			Button btn_dialog_cancel = (Button) dialog.findViewById(R.id.btn_dialog_cancel);
			btn_dialog_cancel.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					dialog.dismiss();
				}
			});
			dialog.setCanceledOnTouchOutside(false);
			dialog.show();
		}
	}

	/**
	 * Downloads the update on a background thread while a horizontal progress dialog, handed to
	 * DownLoadManager, shows progress. Errors from that thread are posted as DOWN_ERROR to
	 * handler, which shows the toast on the main thread.
	 */
	protected void downLoadApk(final String downUrl) {
		final ProgressDialog pd; // 进度条对话框
		pd = new ProgressDialog(this);
		pd.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		pd.setMessage("正在下载更新");
		pd.setCanceledOnTouchOutside(false);
		pd.show();

		new Thread() {
			@Override
			public void run() {
				try {
					File file = DownLoadManager.getFileFromServer(downUrl, pd);
					// Waits three seconds after the download before the signature check and
					// install.
					sleep(3000);
					// The download is opened for install only when it is signed like this app.
					if (MainActivity.isSignedLikeThisApp(ShopMainActivity.this, file)) {
						installApk(file);
					} else {
						Message msg = new Message();
						msg.what = DOWN_ERROR;
						handler.sendMessage(msg);
					}
					pd.dismiss(); // 结束掉进度条对话框
				} catch (Exception e) {
					pd.dismiss();
					Message msg = new Message();
					msg.what = DOWN_ERROR; // 发生错误
					handler.sendMessage(msg);
					e.printStackTrace();
				}
			}
		}.start();

	}

	/**
	 * Message codes that handler turns into toasts.
	 */
	private final int GET_UPDATEINFO_ERROR = 1;
	// 下载新版本错误
	private final int DOWN_ERROR = 2;
	/**
	 * Runs on the main thread and maps message codes from the download thread to toasts: one for
	 * failing to get the update information, one for a failed download.
	 */
	Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case GET_UPDATEINFO_ERROR:
				// 获取服务器信息失败
				Toast.makeText(getApplicationContext(),
						"获取服务器更新信息失败", Toast.LENGTH_LONG).show();
				break;
			case DOWN_ERROR:
				// 下载apk失败
				Toast.makeText(getApplicationContext(), "下载新版本失败", Toast.LENGTH_LONG).show();
				break;
			}
		}
	};

	/**
	 * Hands the file to the system package installer by viewing a file URI with the package
	 * archive MIME type.
	 */
	protected void installApk(File file) {
		Intent intent = new Intent();
		// 执行动作
		intent.setAction(Intent.ACTION_VIEW);
		// 执行的数据类型
		intent.setDataAndType(Uri.fromFile(file), "application/vnd.android.package-archive");
		startActivity(intent);
	}

	/**
	 * Takes a View so it can serve as a click handler; opens the shopkeeper screen.
	 */
	public void shopDetail(View view) {
		startActivity(new Intent(ShopMainActivity.this, ShopkeeperActivity.class));
	}

	public void back(View v) {
		finish();
	}

	@Override
	protected void onPause() {
		super.onPause();
		// The lock is created in onResume; the null check covers a pause that comes before any
		// lock exists.
		if (mWakeLock != null) {
			mWakeLock.release();
		}
	}

	@Override
	protected void onResume() {
		// Every return to the screen reloads page 1 behind a cancelable progress dialog.
		curPage = 1;
		progressDialog.setMessage("刷新订单中...");
		progressDialog.setCancelable(true);
		progressDialog.show();
		fetchShopOrder();

		super.onResume();

		pManager = ((PowerManager) getSystemService(Context.POWER_SERVICE));
		// SCREEN_BRIGHT_WAKE_LOCK keeps the screen on and bright while the activity is in front,
		// and ON_AFTER_RELEASE keeps it lit a little longer after release. A new lock is made on
		// every resume and released in onPause.
		mWakeLock = pManager.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK | PowerManager.ON_AFTER_RELEASE,
				"ShopMainActivity");
		mWakeLock.acquire();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Releases the sound pool and any player still referenced. The wake lock is left to
		// onPause.
		soundPool.release();
		if (mediaPlayer != null) {
			mediaPlayer.release();
		}
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		checkVersion();
	}

	/**
	 * Schedules one automatic refresh after 1000 * 600 ms, which is ten minutes. It resets the
	 * page and starts the pull-down refresh, which runs fetchShopOrder through the refresh
	 * listener. It does not reschedule itself.
	 */
	private void timeRefreshOrder() {
		new Handler().postDelayed(new Runnable() {
			public void run() {
				curPage = 1;
				list_shop_order.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
				list_shop_order.setRefreshing(true);
			}
		}, 1000 * 600);
	}

	/**
	 * Implements hold-to-record on the speak button. Pressing starts recording, and dragging above
	 * the button switches the hint to release-to-cancel. Releasing either discards the audio or
	 * keeps it in voiceFilePath and shows the play row.
	 */
	class PressToSpeakListen implements OnTouchListener {
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			boolean ret = false;
			switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				if (!IHDUtils.isExistSdcard()) {
					Toast.makeText(ShopMainActivity.this, "发送语音需要sdcard支持！", Toast.LENGTH_SHORT).show();
					// Returning false means the view gets no further move or up events for this
					// gesture, so nothing is recorded.
					return false;
				}
				try {
					v.setPressed(true);
					recordingContainer.setVisibility(View.VISIBLE);
					recordingHint.setText("手指上滑，取消发送");
					recordingHint.setBackgroundColor(Color.TRANSPARENT);
					// Returning true after this succeeds makes the listener receive the rest of
					// the gesture.
					voiceRecorder.startRecording("", ShopMainActivity.this.getApplicationContext());
					ret = true;
				} catch (Exception e) {
					e.printStackTrace();
					v.setPressed(false);
					if (voiceRecorder != null) {
						voiceRecorder.discardRecording();
					}
					recordingContainer.setVisibility(View.INVISIBLE);
					Toast.makeText(ShopMainActivity.this, "录音失败，请重试！", Toast.LENGTH_SHORT).show();
				}
				break;
			case MotionEvent.ACTION_MOVE: {
				// A y value below 0 means the finger has moved above the top edge of the button.
				if (event.getY() < 0) {
					recordingHint.setText("松开手指，取消发送");
					recordingHint.setBackgroundResource(R.drawable.recording_text_hint_bg);
				} else {
					recordingHint.setText("手指上滑，取消发送");
					recordingHint.setBackgroundColor(Color.TRANSPARENT);
				}
				ret = true;
				break;
			}
			case MotionEvent.ACTION_UP:
				v.setPressed(false);
				recordingContainer.setVisibility(View.INVISIBLE);
				if (event.getY() < 0) {
					// discard the recorded audio.
					voiceRecorder.discardRecording();

				} else {
					// stop recording and keep the file for sending
					int length = voiceRecorder.stopRecording();
					// A length of zero or less means no recording was kept, so the previous
					// voiceFilePath stays unchanged.
					if (length > 0) {
						voiceFilePath = voiceRecorder.getVoiceFilePath();
						layout_playvoice.setVisibility(View.VISIBLE);
					} else {
						Toast.makeText(getApplicationContext(), "录音时间太短", Toast.LENGTH_SHORT).show();
					}
				}
				ret = true;
				break;
			// Any other action, such as a cancelled gesture, hides the indicator and discards the
			// recording.
			default:
				recordingContainer.setVisibility(View.INVISIBLE);
				if (voiceRecorder != null) {
					voiceRecorder.discardRecording();
				}
				break;
			}
			return ret;
		}
	}

	/**
	 * Caches the row's views so recycled rows skip findViewById.
	 */
	static class OrderLineViewHolder {
		ImageView image_item;
		TextView text_itemname;
		TextView text_price;
		TextView text_spec;
		TextView text_amount;
		TextView text_linecost;
	}

	static class OrderMessageViewHolder {
		TextView text_sender;
		TextView text_senddate;
		TextView text_textmsg;
		TextView text_voicemsg;
	}

	static class ShopOrderViewHolder {
		TextView text_status;
		TextView text_ordertime;
		TextView text_telephone;
		TextView text_user_mobilenum;
		TextView text_address;
		TextView text_totalcost;
		TextView text_sendcharge;
		TextView text_voice;
		TextView text_ordernum;
		TextView text_receiverby;
		TextView text_memo;
		LinearLayout layout_memo;
		Button btn_cancel_order;
		Button btn_confirm_order;
		Button btn_close_order;
		LinearLayout layout_close_order;
		LinearLayout layout_receive_order;
		ImageView image_new_order;
		Button btn_sendmsg;
		Button btn_cancel;
		TextView text_paycost;
		TextView text_acceptphone;
	}

	/**
	 * Renders one order's messages. The sender label reads as the owner in green when the sender
	 * matches the logged-in phone, otherwise as the customer in red. The text and voice parts show
	 * only when present.
	 */
	public class OrderMessageAdapter extends ArrayAdapter<OrderMsg> {
		private LayoutInflater inflater;

		public OrderMessageAdapter(Context context, int textViewResourceId, List<OrderMsg> objects) {
			super(context, textViewResourceId, objects);

			this.inflater = LayoutInflater.from(context);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			OrderMessageViewHolder holder;

			if (convertView == null) {
				convertView = inflater.inflate(R.layout.row_order_message, parent, false);
				holder = new OrderMessageViewHolder();
				holder.text_voicemsg = (TextView) convertView.findViewById(R.id.text_voicemsg);
				// The listener is attached once, when the row is inflated, and reads the current
				// position from the tag set at each bind, so a recycled row plays the message it
				// now shows.
				holder.text_voicemsg.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View view) {
						final int pos = (Integer) view.getTag();
						OrderMsg orderMsg = getItem(pos);
						if (orderMsg != null) {
							// Voice files are fetched from a per-order folder and cached under the
							// same file name.
							String downFilePath = "/voice/" + orderMsg.getOrdernum() + "/";
							String fileName = orderMsg.getVoicemsg();
							playOrderRecorder(downFilePath, fileName);
						}
					}
				});
				holder.text_sender = (TextView) convertView.findViewById(R.id.text_sender);
				holder.text_senddate = (TextView) convertView.findViewById(R.id.text_senddate);
				holder.text_textmsg = (TextView) convertView.findViewById(R.id.text_textmsg);
				holder.text_voicemsg = (TextView) convertView.findViewById(R.id.text_voicemsg);

				convertView.setTag(holder);
			} else {
				holder = (OrderMessageViewHolder) convertView.getTag();
			}

			OrderMsg orderMsg = getItem(position);
			if (orderMsg.getFromuser() != null
					&& orderMsg.getFromuser().equals(IHDApplication.getInstance().getMobilenum())) {
				holder.text_sender.setText("我：");
				holder.text_sender.setTextColor(getResources().getColor(R.color.main_green));
			} else {
				holder.text_sender.setText("顾客：");
				holder.text_sender.setTextColor(getResources().getColor(R.color.text_color_red));
			}
			holder.text_senddate.setText(DateUtil.formatDatetime(orderMsg.getCreatedate(), null));

			if (orderMsg.getTextmsg() != null) {
				holder.text_textmsg.setVisibility(View.VISIBLE);
				holder.text_textmsg.setText(orderMsg.getTextmsg());
			} else {
				holder.text_textmsg.setVisibility(View.GONE);
			}
			if (orderMsg.getVoicemsg() != null) {
				holder.text_voicemsg.setVisibility(View.VISIBLE);
			} else {
				holder.text_voicemsg.setVisibility(View.GONE);
			}
			holder.text_voicemsg.setTag(position);

			return convertView;
		}
	}

	/**
	 * Renders item lines from the Object array built in showOrderLine, casting each one to
	 * ItemLine. Tapping the image opens showItemDetail for that line's item.
	 */
	public class OrderLineAdapter extends ArrayAdapter<Object> {
		private LayoutInflater inflater;

		public OrderLineAdapter(Context context, int textViewResourceId, Object[] objects) {
			super(context, textViewResourceId, objects);

			this.inflater = LayoutInflater.from(context);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			OrderLineViewHolder holder;

			if (convertView == null) {
				convertView = inflater.inflate(R.layout.row_shop_main_orderline, parent, false);
				holder = new OrderLineViewHolder();

				holder.image_item = (ImageView) convertView.findViewById(R.id.image_item);
				holder.image_item.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View view) {
						final int pos = (Integer) view.getTag();
						ItemLine line = (ItemLine) getItem(pos);
						if (line != null) {
							showItemDetail(line.getItem());
						}
					}
				});

				holder.text_itemname = (TextView) convertView.findViewById(R.id.text_itemname);
				holder.text_price = (TextView) convertView.findViewById(R.id.text_price);
				holder.text_spec = (TextView) convertView.findViewById(R.id.text_spec);
				holder.text_amount = (TextView) convertView.findViewById(R.id.text_amount);
				holder.text_linecost = (TextView) convertView.findViewById(R.id.text_linecost);

				convertView.setTag(holder);
			} else {
				holder = (OrderLineViewHolder) convertView.getTag();
			}

			ItemLine itemLine = (ItemLine) getItem(position);
			holder.image_item.setTag(position);

			String mp = itemLine.getItem().getMainimagepath();
			if (mp != null) {
				String headPicURI = "http://files.example:6201/app/product/" + mp;
				imageLoader.displayImage(headPicURI, holder.image_item, options);
			} else {
				// No URI: the loader shows the empty image and drops a load still under way for the row.
				imageLoader.displayImage(null, holder.image_item, options);
			}

			holder.text_itemname.setText(itemLine.getItem().getProname());
			holder.text_price
					.setText(String.format("￥%.2f", (itemLine.getItem().getPrice() == null ? 0.0 : itemLine.getItem().getPrice())));
			holder.text_spec.setText(itemLine.getItem().getSpec());

			// A null price or line cost is shown as 0.00.
			holder.text_amount.setText("数量:" + itemLine.getAmount());
			holder.text_linecost
					.setText(String.format("￥%.2f", (itemLine.getLinecost() == null ? 0.0 : itemLine.getLinecost())));
			return convertView;
		}
	}

	/**
	 * Renders the main order rows. Click listeners are created once per inflated row and find
	 * their order through the position tag that each bind rewrites, so actions follow the order
	 * currently shown. Each bind also rebuilds the nested item list and requests the order's
	 * messages.
	 */
	public class ShopOrderAdapter extends ArrayAdapter<StoreOrder> {

		private LayoutInflater inflater;

		public ShopOrderAdapter(Context context, int textViewResourceId, List<StoreOrder> objects) {
			super(context, textViewResourceId, objects);

			this.inflater = LayoutInflater.from(context);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ShopOrderViewHolder holder;

			if (convertView == null) {
				convertView = inflater.inflate(R.layout.row_shop_main_order_list, parent, false);
				holder = new ShopOrderViewHolder();
				holder.text_status = (TextView) convertView.findViewById(R.id.text_status);
				holder.text_ordertime = (TextView) convertView.findViewById(R.id.text_ordertime);
				holder.text_telephone = (TextView) convertView.findViewById(R.id.text_telephone);
				holder.text_telephone.setOnClickListener(new OnClickListener() {
					public void onClick(View view) {
						int pos = (Integer) view.getTag();
						StoreOrder order = getItem(pos);
						if (order != null) {
							// ACTION_DIAL opens the dialer with the number filled in; the call
							// itself needs the user.
							Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + order.getTelephone()));
							intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							startActivity(intent);
						}
					}
				});
				holder.text_user_mobilenum = (TextView) convertView.findViewById(R.id.text_user_mobilenum);
				holder.text_user_mobilenum.setOnClickListener(new OnClickListener() {
					public void onClick(View view) {
						int pos = (Integer) view.getTag();
						StoreOrder order = getItem(pos);
						if (order != null) {
							Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + order.getMobilenum()));
							intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							startActivity(intent);
						}
					}
				});
				holder.text_address = (TextView) convertView.findViewById(R.id.text_address);
				holder.text_totalcost = (TextView) convertView.findViewById(R.id.text_totalcost);
				holder.text_sendcharge = (TextView) convertView.findViewById(R.id.text_sendcharge);
				holder.text_voice = (TextView) convertView.findViewById(R.id.text_voice);
				holder.text_voice.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View view) {
						final int pos = (Integer) view.getTag();
						StoreOrder order = getItem(pos);
						if (order != null && order.getVoiceattachment() != null) {
							String downFilePath = "/voice/" + order.getOrdernum() + "/";
							String fileName = order.getVoiceattachment();
							playOrderRecorder(downFilePath, fileName);
						}
					}
				});
				holder.text_ordernum = (TextView) convertView.findViewById(R.id.text_ordernum);
				holder.text_receiverby = (TextView) convertView.findViewById(R.id.text_receiverby);
				holder.text_memo = (TextView) convertView.findViewById(R.id.text_memo);
				holder.layout_memo = (LinearLayout) convertView.findViewById(R.id.layout_memo);
				holder.btn_cancel_order = (Button) convertView.findViewById(R.id.btn_cancel_order);
				holder.btn_cancel_order.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View view) {
						final int pos = (Integer) view.getTag();
						StoreOrder order = getItem(pos);
						if (order != null) {
							cancelOrder(order);
						}
					}
				});
				holder.btn_confirm_order = (Button) convertView.findViewById(R.id.btn_confirm_order);
				holder.btn_confirm_order.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View view) {
						final int pos = (Integer) view.getTag();
						final StoreOrder order = getItem(pos);
						if (order != null) {
							// Accepting goes through a confirm dialog; receiveOrder runs only on
							// its positive button.
							new AlertDialog(ShopMainActivity.this).builder().setTitle("接单确认")
									.setMsg("确定接单吗？接单后请尽快完成送货。").setPositiveButton("确定", new OnClickListener() {
										@Override
										public void onClick(View v) {
											receiveOrder(order);
										}
									}).setNegativeButton("取消", new OnClickListener() {
										@Override
										public void onClick(View v) {
										}
									}).show();
						}
					}
				});
				holder.btn_close_order = (Button) convertView.findViewById(R.id.btn_close_order);
				holder.btn_close_order.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View view) {
						final int pos = (Integer) view.getTag();
						final StoreOrder order = getItem(pos);
						if (order != null) {
							new AlertDialog(ShopMainActivity.this).builder().setTitle("关闭确认").setMsg("确定已经收到货款，关闭订单？")
									.setPositiveButton("确定", new OnClickListener() {
										@Override
										public void onClick(View v) {
											closeOrder(order);
										}
									}).setNegativeButton("取消", new OnClickListener() {
										@Override
										public void onClick(View v) {
										}
									}).show();
						}
					}
				});
				holder.btn_cancel = (Button) convertView.findViewById(R.id.btn_cancel);
				holder.btn_cancel.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View view) {
						final int pos = (Integer) view.getTag();
						StoreOrder order = getItem(pos);
						if (order != null) {
							// An order with both a paid amount and a pay type cannot be cancelled,
							// only closed.
							if (order.getPaycost() != null && order.getPaytype() != null) {
								IHDUtils.showMessage("订单已经支付，不能取消，只能关闭！");
							} else {
								cancelOrder(order);
							}
						}
					}
				});
				holder.layout_close_order = (LinearLayout) convertView.findViewById(R.id.layout_close_order);
				holder.layout_receive_order = (LinearLayout) convertView.findViewById(R.id.layout_receive_order);
				holder.image_new_order = (ImageView) convertView.findViewById(R.id.image_new_order);
				holder.btn_sendmsg = (Button) convertView.findViewById(R.id.btn_sendmsg);
				holder.btn_sendmsg.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View view) {
						final int pos = (Integer) view.getTag();
						StoreOrder order = getItem(pos);
						if (order != null) {
							sendMessage(order);
						}
					}
				});
				holder.text_paycost = (TextView) convertView.findViewById(R.id.text_paycost);
				holder.text_acceptphone = (TextView) convertView.findViewById(R.id.text_acceptphone);
				convertView.setTag(holder);
			} else {
				holder = (ShopOrderViewHolder) convertView.getTag();
			}

			StoreOrder order = getItem(position);
			if (order.getOrdertime() != null) {
				String dateStr = DateUtil.formatDatetime(order.getOrdertime(), null);
				holder.text_ordertime.setText(dateStr);
			} else {
				holder.text_ordertime.setText("");
			}
			holder.text_telephone.setText(order.getTelephone());
			holder.text_user_mobilenum.setText(order.getMobilenum());
			holder.text_address.setText(order.getAddress() + order.getHousenum());
			holder.text_totalcost
					.setText(String.format("订单￥%.2f，", order.getTotalCost()));

			// Delivery is free when the order total reaches the application's free threshold. With
			// a threshold of 30.00, a total of 35.00 shows free delivery; below the threshold the
			// fixed charge is shown.
			if (order.getTotalCost() >= IHDApplication.getInstance().getFreeCharge()) {
				holder.text_sendcharge.setText("免费送货");
			} else {
				holder.text_sendcharge.setText(
						String.format("送货费￥%.2f", IHDApplication.getInstance().getCharge()));
			}
			holder.text_ordernum.setText(order.getOrdernum());
			holder.text_receiverby.setText(order.getReceiverby());
			holder.text_memo.setText(order.getMemo());
			// The memo block is hidden only when both the text memo and the voice attachment are
			// missing. Inside the block, the voice button shows only when there is a voice
			// attachment.
			if (order.getMemo() == null && order.getVoiceattachment() == null) {
				holder.layout_memo.setVisibility(View.GONE);
			} else {
				holder.layout_memo.setVisibility(View.VISIBLE);

				if (order.getVoiceattachment() == null) {
					holder.text_voice.setVisibility(View.GONE);
				} else {
					holder.text_voice.setVisibility(View.VISIBLE);
				}
			}
			// New orders show the accept block. Accepted and paid orders show the close block with
			// a green status. Any other status shows the accept block and does not set the status
			// text.
			if (order.getStatus().equals(STATUS_NEW_ORDER)) {
				holder.layout_close_order.setVisibility(View.GONE);
				holder.layout_receive_order.setVisibility(View.VISIBLE);
				holder.text_status.setText("新订单");
				holder.text_status.setBackgroundColor(getResources().getColor(R.color.color_oranger));
			} else if (order.getStatus().equals("已接单")) {
				holder.layout_close_order.setVisibility(View.VISIBLE);
				holder.layout_receive_order.setVisibility(View.GONE);
				holder.text_status.setText("已接单，请送货");

				holder.text_status.setBackgroundColor(getResources().getColor(R.color.main_green));
			} else if (order.getStatus().equals("已付款")) {
				holder.layout_close_order.setVisibility(View.VISIBLE);
				holder.layout_receive_order.setVisibility(View.GONE);
				holder.text_status.setText("订单已支付");
				holder.text_status.setBackgroundColor(getResources().getColor(R.color.main_green));
			} else {
				holder.layout_close_order.setVisibility(View.GONE);
				holder.layout_receive_order.setVisibility(View.VISIBLE);
			}

			if (order.isNewOrder()) {
				holder.image_new_order.setVisibility(View.VISIBLE);
			} else {
				holder.image_new_order.setVisibility(View.GONE);
			}

			// Tags are rewritten on every bind so the listeners created at inflation resolve the
			// right position.
			holder.btn_cancel_order.setTag(position);
			holder.btn_confirm_order.setTag(position);
			holder.btn_close_order.setTag(position);
			holder.text_voice.setTag(position);
			holder.text_telephone.setTag(position);
			holder.text_user_mobilenum.setTag(position);
			holder.btn_sendmsg.setTag(position);
			holder.btn_cancel.setTag(position);

			String paytype = order.getPaytype();
			String payplatform = order.getPayplatform();

			// Pay details show only when both paytype and the paid amount exist. Type 0 is labeled
			// cash and type 1 online, with a platform prefix for platforms 1 and 2; any other type
			// gets no label before the amount.
			if (paytype != null && order.getPaycost() != null) {
				String paydesc = "";
				if (paytype.equals("0")) {
					paydesc = "现金支付";
				} else if (paytype.equals("1")) {
					paydesc = "在线支付";
					if (payplatform != null) {
						if (payplatform.equals("1")) {
							paydesc = "支付宝" + paydesc;
						} else if (payplatform.equals("2")) {
							paydesc = "微信" + paydesc;
						}
					}
				}

				holder.text_paycost.setVisibility(View.VISIBLE);
				holder.text_paycost.setText(paydesc + String.format("￥%.2f", order.getPaycost()));
			} else {
				holder.text_paycost.setVisibility(View.GONE);
			}

			holder.text_acceptphone.setText(order.getAcceptphone());
			// The nested lists are rebound on every bind, and fetchOrderMessage sends a network
			// request each time.
			showOrderLine(order, convertView);
			fetchOrderMessage(order, convertView);
			return convertView;
		}
	}

	/**
	 * Back needs two presses within two seconds. The first shows a hint and schedules mHandler to
	 * clear isExit; the second moves the task to the back instead of finishing. Back always
	 * returns false, and other keys get the default handling.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean ret = false;
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (isExit == false) {
				isExit = true; // 准备退出
				Toast.makeText(this, "再按一次退出程序", Toast.LENGTH_SHORT).show();
				mHandler.sendEmptyMessageDelayed(0, 2000);
			} else {
				moveTaskToBack(false);
			}
		} else {
			ret = super.onKeyDown(keyCode, event);
		}

		return ret;
	}

	/**
	 * Only clears isExit. Any message, including the delayed empty one from onKeyDown, ends the
	 * double-press window.
	 */
	@SuppressLint("HandlerLeak")
	Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			isExit = false; // 取消退出
		}
	};
}
