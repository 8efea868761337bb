/*
 * Shows one store order and its message thread, found by the order number passed in the launching
 * intent, and lets the user pay, reorder and leave text or voice messages. fetchOrderDetail parses
 * the server reply into the shared order field and then calls freshOrder, which sets every view
 * and button from that object. The pay buttons, the reorder button and the voice-clip links all
 * read the order field at click time, so each new fetch changes what they act on. Payment results
 * and onResume re-fetch the detail and the messages. Recording, sending and playback share
 * voiceFilePath and mIsAudioPlaying, so only one clip plays at a time and a kept recording stays
 * pending until it is deleted or uploaded.
 */
package com.dravodex.app;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.dravodex.app.alipay.PayDemoActivity;
import com.dravodex.app.domain.Item;
import com.dravodex.app.domain.ItemLine;
import com.dravodex.app.domain.OrderMsg;
import com.dravodex.app.domain.StoreOrder;
import com.dravodex.app.net.IHDHttpClient;
import com.dravodex.app.utils.DateUtil;
import com.dravodex.app.utils.IHDUtils;
import com.dravodex.app.utils.PathUtil;
import com.dravodex.app.utils.VoiceRecorder;
import com.dravodex.app.widget.CustomProgressDialog;
import com.loopj.android.http.BinaryHttpResponseHandler;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.zf.iosdialog.widget.ActionSheetDialog;
import com.zf.iosdialog.widget.ActionSheetDialog.OnSheetItemClickListener;
import com.zf.iosdialog.widget.ActionSheetDialog.SheetItemColor;
import com.zf.iosdialog.widget.AlertDialog;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MinuteActivity extends BaseActivity {
	/**
	 * Read only in onCreate, from the "ordernum" intent extra. The detail, message-list and
	 * message-send requests all put this value into their bodies, and it stays null when the extra
	 * is absent.
	 */
	private String ordernum = null;
	/**
	 * Set to a new StoreOrder on each successful detail fetch. Listeners created in freshOrder
	 * read this field when clicked rather than when created, so they always act on the latest
	 * fetch. pay writes the entered amount onto this same object.
	 */
	private StoreOrder order;
	/**
	 * One progress dialog shared by payoffline, sendTextMessage, sendVoiceMessage and
	 * playOrderRecorder. Each call sets its own message. When a text send is followed by a voice
	 * send, the dialog stays open across both requests.
	 */
	private CustomProgressDialog progressDialog;

	private Button btn_payonline;
	private Button btn_payoffline;
	private Button btn_again;

	private DisplayImageOptions options;
	private ListView list_shopcart;

	private RelativeLayout recordingContainer;
	private VoiceRecorder voiceRecorder;
	private TextView recordingHint;

	private ImageView micImage;
	private TextView text_voice_delete;
	private LinearLayout layout_playvoice;
	private TextView text_play_voice;
	/**
	 * Fourteen recording-level frames. micImageHandler picks one by msg.what, so any value it
	 * receives must lie between 0 and 13.
	 */
	private Drawable[] micImages;
	private ListView list_order_message;

	private Button btn_sendmsg;

	/**
	 * Request code for the payment screen. onActivityResult re-fetches the order only when this
	 * code comes back together with RESULT_OK.
	 */
	public static int REQUEST_CODE_PAYBACK = 10;
	private MediaPlayer mediaPlayer; // 播放器

	/**
	 * Given to each new VoiceRecorder in sendMessage. It is built with the no-argument Handler
	 * constructor while the activity is created, so it runs on the main thread, and it may touch
	 * micImage directly.
	 */
	private Handler micImageHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			micImage.setImageDrawable(micImages[msg.what]);
		}
	};
	/**
	 * Path of the last recording the user kept. PressToSpeakListen sets it on a valid release, and
	 * it is cleared by a delete or by a successful voice upload. A non-null value means a voice
	 * message is waiting to be sent.
	 */
	private String voiceFilePath = null;
	/**
	 * One flag shared by playRecorder and all playback in playOrderRecorder. Only a completion
	 * listener sets it back to false.
	 */
	private boolean mIsAudioPlaying = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_userformmi);

		progressDialog = CustomProgressDialog.createDialog(this);

		// Array order is the frame order: index 0 is record_animate_01 and index 13 is
		// record_animate_14, matching the msg.what values used by micImageHandler.
		micImages = new Drawable[] {
				getResources().getDrawable(R.drawable.record_animate_01),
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
				getResources().getDrawable(R.drawable.record_animate_14), };

		btn_payoffline = (Button) findViewById(R.id.btn_payoffline);
		// Shown with the pay views, which freshOrder shows for new and accepted orders.
		btn_payoffline.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				pay(order, false);
			}
		});
		// This button gets its click listener later, in freshOrder, and only when the order's
		// paytype is "1".
		btn_payonline = (Button) findViewById(R.id.btn_payonline);

		list_shopcart = (ListView) findViewById(R.id.list_orderline);
		list_order_message = (ListView) findViewById(R.id.list_order_message);

		btn_sendmsg = (Button) findViewById(R.id.btn_sendmsg);

		btn_sendmsg.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				sendMessage();
			}
		});

		// The first fetches run only for a non-empty order number. onResume, which always follows
		// onCreate, issues both requests again.
		if (getIntent().hasExtra("ordernum")) {
			ordernum = getIntent().getExtras().getString("ordernum");

			if (!TextUtils.isEmpty(ordernum)) {
				fetchOrderDetail();

				fetchOrderMessage();
			}
		}
	}

	/**
	 * 查询订单细节
	 */
	private void fetchOrderDetail() {
		// A JSONException while building the body is only printed, and the request is still sent
		// with whatever fields were put.
		JSONObject params = new JSONObject();
		try {
			params.put("type", "getOrderDetail");
			params.put("ordernum", ordernum);
		} catch (JSONException e1) {
			e1.printStackTrace();
		}

		// All order calls post JSON to the same service path. The "type" field in the body selects
		// the operation: getOrderDetail here, and findOrderMessage, payOffline and addOrderMessage
		// elsewhere.
		IHDHttpClient.postJson(this, "/dravodex/OrderService", params,
				new JsonHttpResponseHandler() {
					@Override
					public void onSuccess(int statusCode, Header[] headers,
							JSONObject response) {

						try {
							String retCode = response.getString("code");
							// Any code other than "000000" shows the server's message and leaves
							// the current order and views unchanged. A "000000" code parses
							// "data.order" and "data.orderline".
							if (null != retCode && !retCode.equals("000000")) {
								String message = response.getString("message");
								IHDUtils.showMessage(message);
							} else if (null == retCode || (retCode.equals("000000"))) {
								JSONObject data = response.getJSONObject("data");
								JSONObject jsonObject = data
										.getJSONObject("order");
								// A new object replaces the field. The old order is not updated in
								// place, so anything still holding the previous object keeps the
								// old values.
								order = new StoreOrder();
								order.setId(IHDUtils.getJsonLong(jsonObject, "id"));
								order.setMobilenum(IHDUtils.getJsonString(
										jsonObject, "userphone"));
								order.setStatus(IHDUtils.getJsonString(
										jsonObject, "status"));
								order.setOrdernum(IHDUtils.getJsonString(
										jsonObject, "ordernum"));
								order.setOrdertime(IHDUtils.getJsonLong(
										jsonObject, "createdate"));
								order.setTotalCost(IHDUtils.getJsonDouble(
										jsonObject, "total"));
								order.setAddress(IHDUtils.getJsonString(
										jsonObject, "address"));
								order.setHousenum(IHDUtils.getJsonString(
										jsonObject, "housenumber"));
								order.setShopnum(IHDUtils.getJsonString(
										jsonObject, "shopnum"));
								order.setReceiverby(IHDUtils.getJsonString(
										jsonObject, "linkman"));
								order.setTelephone(IHDUtils.getJsonString(
										jsonObject, "phone"));
								order.setCharge(IHDUtils.getJsonDouble(
										jsonObject, "charge"));
								// The fields read with getJsonStringNull are later tested against
								// null in freshOrder, and those tests decide whether the memo,
								// shop memo, cancel text and pay line are shown.
								order.setRetreason(IHDUtils.getJsonStringNull(
										jsonObject, "cancelcode"));
								order.setMemo(IHDUtils.getJsonStringNull(
										jsonObject, "memo"));
								order.setVoiceattachment(IHDUtils
										.getJsonStringNull(jsonObject,
												"voiceattachment"));
								order.setRetmemo(IHDUtils.getJsonStringNull(
										jsonObject, "cancelreason"));
								order.setRetvoiceattachment(IHDUtils
										.getJsonStringNull(jsonObject,
												"cancelvoice"));
								order.setAcceptphone(IHDUtils
										.getJsonStringNull(jsonObject,
												"acceptphone"));
								order.setIspayed(IHDUtils.getJsonStringNull(
										jsonObject, "ispayed"));
								order.setPaycost(IHDUtils.getJsonDouble(
										jsonObject, "actpay"));
								order.setPaynum(IHDUtils.getJsonStringNull(
										jsonObject, "paynum"));
								order.setPaytype(IHDUtils.getJsonStringNull(
										jsonObject, "paytype"));
								order.setPayplatform(IHDUtils
										.getJsonStringNull(jsonObject,
												"payplatform"));

								// Each order line becomes an ItemLine wrapping a new Item. The
								// quantity and the subtotal come straight from the server; neither
								// is computed here.
								JSONArray orderlineArray = data
										.getJSONArray("orderline");
								for (int j = 0; j < orderlineArray.length(); j++) {
									JSONObject orderlineObject = orderlineArray
											.getJSONObject(j);
									ItemLine itemline = new ItemLine();
									Item item = new Item();
									itemline.setItem(item);
									itemline.setAmount(IHDUtils
											.getJsonInteger(orderlineObject,
													"quantity"));
									itemline.setLinecost(IHDUtils
											.getJsonDouble(orderlineObject,
													"subtotal"));

									item.setProductnum(IHDUtils.getJsonString(
											orderlineObject, "productnum"));
									item.setSpec(IHDUtils.getJsonString(
											orderlineObject, "spec"));
									item.setPcnum(IHDUtils.getJsonString(
											orderlineObject, "pcnum"));
									item.setId(IHDUtils.getJsonLong(
											orderlineObject, "id"));
									item.setPrice(IHDUtils.getJsonDouble(
											orderlineObject, "price"));
									item.setProname(IHDUtils.getJsonString(
											orderlineObject, "proname"));
									item.setMainimagepath(IHDUtils
											.getJsonStringNull(orderlineObject,
													"mainimagepath"));

									// Lines are keyed by product number. freshOrder later lists
									// the values of this collection in its own iteration order.
									order.getItemLine().put(
											item.getProductnum(), itemline);
								}

								// Runs only after every line has been added, because freshOrder
								// builds the list adapter from the order's line collection.
								freshOrder();

							}
						} catch (JSONException e) {
							e.printStackTrace();
						}

					}

					// The library calls this overload when the error body parses as JSON and the
					// next one when it does not. Both show the same generic network message.
					@Override
					public void onFailure(int statusCode, Header[] headers,
							Throwable throwable, JSONObject errorResponse) {
						IHDUtils.showNetErrorMessage();
					}

					@Override
					public void onFailure(int statusCode, Header[] headers,
							String responseString, Throwable throwable) {
						IHDUtils.showNetErrorMessage();
					}
				});
	}

	/**
	 * Does nothing until a detail fetch has set the order. Each call rebinds every view and
	 * creates new click listeners from the current order, so calling it again after a fetch fully
	 * refreshes the screen.
	 */
	public void freshOrder() {
		if (order != null) {
			// 设置订单状态
			LinearLayout layout_reorder = (LinearLayout) findViewById(R.id.layout_reorder);
			TextView text_paycost = (TextView) findViewById(R.id.text_paycost);

			TextView text_status = (TextView) findViewById(R.id.text_status);
			TextView text_ordertime = (TextView) findViewById(R.id.text_time2);
			LinearLayout layout_pay = (LinearLayout) findViewById(R.id.layout_pay);

			// The time is formatted with DateUtil using a null pattern argument, and a leading
			// space is added before it is shown.
			if (order.getOrdertime() != null) {
				String dateStr = DateUtil.formatDatetime(
						order.getOrdertime(), null);

				text_ordertime.setText(" " + dateStr);
			}

			// Status decides the layout. A new or accepted order shows the pay row and hides
			// reorder and the paid amount. Paid and finished orders show reorder and the paid
			// amount. A cancelled order shows reorder only. Any other status hides pay and the
			// paid amount and leaves the status text and the reorder row as they were.
			if (order.getStatus().equals("新订单")) {
				text_status.setText("商家未接单");// 新订单
				text_status.setBackgroundColor(getResources().getColor(
						R.color.text_color_red));
				layout_reorder.setVisibility(View.GONE);
				layout_pay.setVisibility(View.VISIBLE);
				text_paycost.setVisibility(View.GONE);

			} else if (order.getStatus().equals("已接单")) {
				text_status.setText("商家已接单,等待送货");// 处理中
				text_status.setBackgroundColor(getResources().getColor(
						R.color.main_green));

				layout_reorder.setVisibility(View.GONE);

				// 支付功能
				layout_pay.setVisibility(View.VISIBLE);
				text_paycost.setVisibility(View.GONE);

			} else if (order.getStatus().equals("已付款")) {
				text_status.setText("已完成付款");// 见单出货
				text_status.setBackgroundColor(getResources().getColor(
						R.color.main_green));

				layout_reorder.setVisibility(View.VISIBLE);

				layout_pay.setVisibility(View.GONE);
				text_paycost.setVisibility(View.VISIBLE);

			} else if (order.getStatus().equals("已取消")) {
				text_status.setText("商家已取消订单");
				text_status.setBackgroundColor(getResources().getColor(
						R.color.text_list_item_text));

				layout_reorder.setVisibility(View.VISIBLE);
				layout_pay.setVisibility(View.GONE);
				text_paycost.setVisibility(View.GONE);

			} else if (order.getStatus().equals("已完成")) {
				text_status.setText("订单已完成");
				text_status.setBackgroundColor(getResources().getColor(
						R.color.text_list_item_text));

				layout_reorder.setVisibility(View.VISIBLE);

				layout_pay.setVisibility(View.GONE);
				text_paycost.setVisibility(View.VISIBLE);

			} else {
				layout_pay.setVisibility(View.GONE);
				text_paycost.setVisibility(View.GONE);

			}
			// The online button is shown only for paytype "1". Its click pays only while the
			// status is accepted; in any other status it asks the user to wait. For other paytypes
			// its visibility is left as it was.
			if (order.getPaytype() != null && order.getPaytype().equals("1")) {
				btn_payonline.setVisibility(View.VISIBLE);
				btn_payonline.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View arg0) {
						if (order.getStatus().equals("已接单")) {
							pay(order, true);
						} else {
							IHDUtils.showMessage("商家还没有接单，请稍等！");
						}
					}
				});
			}

			TextView text_receiverby = (TextView) findViewById(R.id.text_receiverby);
			text_receiverby.setText(order.getReceiverby());

			TextView text_address = (TextView) findViewById(R.id.text_address);
			text_address.setText(order.getAddress() + " "
					+ order.getHousenum());

			TextView text_telephone = (TextView) findViewById(R.id.text_telephone);
			text_telephone.setText(order.getTelephone());

			// 订单总价
			TextView text_totalcost = (TextView) findViewById(R.id.text_totalcost);
			// Formats with two decimals, so a total of 25.5 shows as "订单￥25.50".
			text_totalcost.setText(String.format("订单￥%.2f", order.getTotalCost()));

			// 送货费用
			TextView text_charge = (TextView) findViewById(R.id.text_charge);
			// A charge is shown only when it is present and positive: 3.0 gives ",送货费￥3.00". A
			// null, zero or negative charge shows the free-delivery text.
			if (null != order.getCharge() && !(order.getCharge() <= 0)) {
				text_charge.setText(String.format(",送货费￥%.2f", order.getCharge()));
			} else {
				text_charge.setText(",免费送货");
			}
			// 设置付款的方式

			String paytype = order.getPaytype();
			String payplatform = order.getPayplatform();

			// Paytype "0" is cash. Paytype "1" is online, with platform "1" or "2" as a prefix, so
			// paytype "1", platform "1" and a cost of 28.5 give "支付宝在线支付￥28.50". Any other paytype
			// shows only the amount. A null paytype or cost hides the line, even for statuses that
			// showed it above.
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

				text_paycost.setText(paydesc
						+ String.format("￥%.2f", order.getPaycost()));

			} else {
				text_paycost.setVisibility(View.GONE);
			}

			TextView text_user_mobilenum = (TextView) findViewById(R.id.text_user_mobilenum);
			text_user_mobilenum.setText(order.getMobilenum());

			TextView text_ordernum = (TextView) findViewById(R.id.text_ordernum);
			text_ordernum.setText(order.getOrdernum());

			TextView text_acceptphone = (TextView) findViewById(R.id.text_acceptphone);
			text_acceptphone.setText(order.getAcceptphone());

			// 设置留言信息
			LinearLayout layout_memo = (LinearLayout) findViewById(R.id.layout_memo);
			TextView text_voice = (TextView) findViewById(R.id.text_voice);
			TextView text_memo = (TextView) findViewById(R.id.text_memo);
			// The click plays the customer's voice note. The server path is "/voice/<ordernum>/"
			// plus the attachment name, while the local copy uses the name alone inside the voice
			// folder.
			text_voice.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View arg0) {
					if (order != null
							&& order.getVoiceattachment() != null) {
						String downFilePath = "/voice/"
								+ order.getOrdernum()
								+ "/";
						String fileName = order
								.getVoiceattachment();
						playOrderRecorder(downFilePath, fileName);
					}
				}
			});

			// The section is hidden only when both the text memo and the voice memo are null.
			// Otherwise each part is shown when its own value is present.
			if (order.getMemo() == null && order.getVoiceattachment() == null) {
				layout_memo.setVisibility(View.GONE);
			} else {
				layout_memo.setVisibility(View.VISIBLE);

				if (order.getMemo() != null) {
					text_memo.setVisibility(View.VISIBLE);
					text_memo.setText(order.getMemo());
				}

				if (order.getVoiceattachment() != null) {
					text_voice.setVisibility(View.VISIBLE);

				} else
					text_voice.setVisibility(View.GONE);
			}

			TextView text_shopwords = (TextView) findViewById(R.id.text_shopwords);
			LinearLayout layout_01 = (LinearLayout) findViewById(R.id.layout_01);
			// Shows the order's retreason, which is filled from the "cancelcode" field, whenever
			// it is non-null.
			if (order.getRetreason() != null) {
				layout_01.setVisibility(View.VISIBLE);
				text_shopwords.setText(order.getRetreason());
			} else {
				layout_01.setVisibility(View.GONE);
			}

			// 设置商家的留言信息
			LinearLayout layout_shopmemo = (LinearLayout) findViewById(R.id.layout_shopmemo);
			TextView text_shopmemo = (TextView) findViewById(R.id.text_shopmemo);
			TextView text_shopvoice = (TextView) findViewById(R.id.text_shopvoice);
			text_shopvoice.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View arg0) {
					if (order != null
							&& order.getRetvoiceattachment() != null) {
						String downFilePath = "/voice/"
								+ order.getOrdernum()
								+ "/";
						String fileName = order
								.getRetvoiceattachment();
						playOrderRecorder(downFilePath, fileName);
					}
				}
			});

			// The same rule as the customer memo, applied to the shop's reply text
			// ("cancelreason") and reply voice ("cancelvoice").
			if (order.getRetmemo() == null
					&& order.getRetvoiceattachment() == null) {
				layout_shopmemo.setVisibility(View.GONE);
			} else {
				layout_shopmemo.setVisibility(View.VISIBLE);
				if (order.getRetmemo() != null) {
					text_shopmemo.setVisibility(View.VISIBLE);
					text_shopmemo.setText(order.getRetmemo());
				}

				if (order.getRetvoiceattachment() != null) {
					text_shopvoice.setVisibility(View.VISIBLE);
				}
			}

			// Takes a snapshot array of the lines, so the adapter does not see later changes to
			// the order's collection until freshOrder runs again.
			Object[] itemlines = order.getItemLine().values().toArray();
			list_shopcart.setAdapter(new ShopCartAdapter(this, 1, itemlines));

			// The click reads the order field at click time. This listener is set only inside the
			// non-null check, so it never runs before an order exists.
			btn_again = (Button) findViewById(R.id.btn_again2);
			btn_again.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View arg0) {
					again(order);
				}
			});
		}
	}

	/**
	 * Posts findOrderMessage for the current order number. On success it replaces the message
	 * list's adapter with one holding every returned message; an error code or a failure leaves
	 * the shown list unchanged.
	 */
	private void fetchOrderMessage() {
		JSONObject params = new JSONObject();
		try {
			params.put("type", "findOrderMessage");
			params.put("ordernum", ordernum);
		} catch (JSONException e1) {
			e1.printStackTrace();
		}

		IHDHttpClient.postJson(this, "/dravodex/OrderService", params,
				new JsonHttpResponseHandler() {
					@Override
					public void onSuccess(int statusCode, Header[] headers,
							JSONObject response) {

						try {
							String retCode = response.getString("code");
							if (null != retCode && !retCode.equals("000000")) {
								String message = response.getString("message");
								IHDUtils.showMessage(message);
							} else if (null == retCode
									|| (retCode.equals("000000"))) {
								JSONArray dataArray = response
										.getJSONArray("data");
								// A fresh list on each reply, so a reload replaces the thread
								// instead of adding to it.
								List<OrderMsg> tmpList = new ArrayList<OrderMsg>();
								for (int i = 0; i < dataArray.length(); i++) {
									JSONObject jsonObject = dataArray
											.getJSONObject(i);
									OrderMsg orderMsg = new OrderMsg();
									orderMsg.setOrdernum(IHDUtils
											.getJsonString(jsonObject, "ordernum"));
									orderMsg.setCreatedate(IHDUtils
											.getJsonLong(jsonObject, "createdate"));
									orderMsg.setFromuser(IHDUtils
											.getJsonString(jsonObject, "fromuser"));
									orderMsg.setShopnum(IHDUtils
											.getJsonString(jsonObject, "shopnum"));
									orderMsg.setTextmsg(IHDUtils
											.getJsonStringNull(jsonObject, "textmsg"));
									orderMsg.setVoicemsg(IHDUtils
											.getJsonStringNull(jsonObject, "voicemsg"));
									tmpList.add(orderMsg);
								}
								list_order_message.setAdapter(new OrderMessageAdapter(
										MinuteActivity.this, 1, tmpList));
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}

					}

					@Override
					public void onFailure(int statusCode, Header[] headers,
							Throwable throwable, JSONObject errorResponse) {
						IHDUtils.showNetErrorMessage();
					}

					@Override
					public void onFailure(int statusCode, Header[] headers,
							String responseString, Throwable throwable) {
						IHDUtils.showNetErrorMessage();
					}
				});
	}

	/**
	 * Opens an amount dialog. On confirm it stores the amount on the order and then either starts
	 * online payment or asks for cash confirmation, whose positive button calls payoffline. The
	 * dialog closes right after confirm, before any network reply.
	 */
	private void pay(StoreOrder storeOrder, boolean isOnline) {
		final Dialog dialog = new Dialog(this, R.style.CommonDialog);
		dialog.setContentView(R.layout.dialog_paycost);

		int mScreenWidth = IHDUtils.getScreenWidth(this);
		// The dialog is the screen width minus 90 pixels wide, so a 1080-pixel screen gives 990,
		// and its height wraps its content.
		dialog.getWindow().setLayout(mScreenWidth - 90,
				LinearLayout.LayoutParams.WRAP_CONTENT);

		final TextView edit_paycost = (TextView) dialog
				.findViewById(R.id.edit_paycost);
		// The prefill is order total plus delivery charge, for example 25.5 + 3.0 gives "28.5". A
		// missing charge counts as 0, as freshOrder shows it as free delivery.
		edit_paycost.setText(""
				+ (storeOrder.getTotalCost() + (storeOrder.getCharge() == null ? 0
						: storeOrder.getCharge())));

		Button btn_confirm = (Button) dialog
				.findViewById(R.id.btn_dialog_confirm);
		btn_confirm.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String paycostStr = edit_paycost.getText().toString();

				// A field without a digit (empty, or only a point) is taken as 0 rather than failing
				// the parse.
				if (!paycostStr.matches(".*\\d.*")) {
					paycostStr = "0";
				}
				double paycost = Double.parseDouble(paycostStr);

				// The amount is written onto the shared order before the user confirms. If the
				// cash alert is then cancelled, the order keeps this value until the next fetch
				// replaces it.
				storeOrder.setPaycost(paycost);

				// isOnline is true only for the online button, which freshOrder allows only while
				// the order is accepted.
				if (isOnline) {
					payonline(storeOrder);
				} else {
					new AlertDialog(MinuteActivity.this)
							.builder()
							.setTitle("支付")
							.setMsg("请确认已经将货款通过现金支付给便利店？")
							.setPositiveButton("确定",
									new View.OnClickListener() {
										@Override
										public void onClick(View v) {
											payoffline(dialog, storeOrder);
										}
									})
							.setNegativeButton("取消",
									new View.OnClickListener() {
										@Override
										public void onClick(View v) {
										}
									}).show();

				}

				dialog.dismiss();
			}
		});

		Button button_close = (Button) dialog
				.findViewById(R.id.btn_dialog_cancel);
		button_close.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});

		dialog.setCanceledOnTouchOutside(false);// Sets whether this dialog is
												// canceled when touched outside
												// the window's bounds. If
												// setting to true, the dialog
												// is set to be cancelable if
												// not already set.
		dialog.show();

	}

	/**
	 * 现金付款时需要确认一下是否真的已经付了货款给店家
	 * 
	 * @param dialog
	 * @param storeOrder
	 */
	private void payoffline(final Dialog dialog, final StoreOrder storeOrder) {
		progressDialog.setMessage("现金付款确认中...");
		progressDialog.setCancelable(false);
		progressDialog.show();

		JSONObject jsParams = new JSONObject();
		try {
			jsParams.put("type", "payOffline");
			jsParams.put("id", storeOrder.getId());
			// actpay is the amount typed in pay's dialog, which may differ from the prefilled
			// total.
			jsParams.put("actpay", storeOrder.getPaycost());

		} catch (JSONException e1) {
			e1.printStackTrace();
		}

		IHDHttpClient.postJson(this, "/dravodex/OrderService", jsParams,
				new JsonHttpResponseHandler() {
					@Override
					public void onSuccess(int statusCode, Header[] headers,
							JSONObject response) {
						// Dismissed before the reply code is checked, so the progress dialog
						// closes on both error and success replies.
						progressDialog.dismiss();
						try {
							String retCode = response.getString("code");

							if (null != retCode && !retCode.equals("000000")) {
								String message = response.getString("message");
								IHDUtils.showMessage(message);
							} else if (null == retCode
									|| (retCode.equals("000000"))) {// 交易成功通知后标记为成功
								dialog.dismiss();

								// 显示付款成功的对话框，返回时刷新订单
								new AlertDialog(MinuteActivity.this)
										.builder()
										.setTitle("支付结果")
										.setMsg("您的订单已经支付成功！")
										.setCancelable(false)
										.setNegativeButton("返回",
												new View.OnClickListener() {
													@Override
													public void onClick(
															View v) {
														// The re-fetch rebuilds the order, and freshOrder
														// then shows whatever status the server now reports.
														fetchOrderDetail();
													}
												}).show();
							}
						} catch (JSONException e) {
							e.printStackTrace();

							IHDUtils.showNetErrorMessage();
						}
					}

					@Override
					public void onFailure(int statusCode, Header[] headers,
							Throwable throwable, JSONObject errorResponse) {
						IHDUtils.showNetErrorMessage();

						if (progressDialog.isShowing())
							progressDialog.dismiss();
					}

					@Override
					public void onFailure(int statusCode, Header[] headers,
							String responseString, Throwable throwable) {
						IHDUtils.showNetErrorMessage();

						if (progressDialog.isShowing())
							progressDialog.dismiss();
					}
				});
	}

	/**
	 * 实现支付订单钱调用支付宝接口
	 * 
	 * @param storeOrder
	 */
	private void payonline(StoreOrder storeOrder) {
		// Offers a single platform item, so the which index is not checked. The order goes to
		// PayDemoActivity as the "order" extra, and the result returns to onActivityResult under
		// REQUEST_CODE_PAYBACK.
		new ActionSheetDialog(this)
				.builder()
				.setTitle("选择支付平台（微信支付即将加入）")
				.setCancelable(false)
				.setCanceledOnTouchOutside(false)
				.addSheetItem("支付宝支付", SheetItemColor.Blue,
						new OnSheetItemClickListener() {
							@Override
							public void onClick(int which) {
								Intent intent = new Intent(
										MinuteActivity.this,
										PayDemoActivity.class);
								intent.putExtra("order", storeOrder);

								startActivityForResult(intent,
										REQUEST_CODE_PAYBACK);

								// Hidden as soon as the payment screen starts. A later freshOrder
								// shows it again if the order's paytype is still "1".
								btn_payonline.setVisibility(View.GONE);
							}
						}).show();

	}

	// 再来一单
	public void again(StoreOrder order) {
		Intent intent = new Intent();
		intent.setClass(this, ShopingcartagainActivity.class);
		Bundle bundle = new Bundle();
		bundle.putSerializable("order", order);
		intent.putExtras(bundle);
		startActivity(intent);

	}

	
	/**
	 * Shows a read-only detail dialog for one order line's item. The Items built in
	 * fetchOrderDetail get no brand, shelf life or memo, so those views show whatever those
	 * getters return for unset fields.
	 */
	public void showItemDetail(final Item storeItem) {
		final Dialog dialog = new Dialog(this, R.style.CommonDialog);
		dialog.setContentView(R.layout.dialog_itemdetail);

		int mScreenWidth = IHDUtils.getScreenWidth(this);
		dialog.getWindow().setLayout(mScreenWidth - 60,
				LinearLayout.LayoutParams.WRAP_CONTENT);

		ImageView image_itempic = (ImageView) dialog
				.findViewById(R.id.image_itempic);
		TextView text_itemname = (TextView) dialog
				.findViewById(R.id.text_itemname);
		TextView text_price = (TextView) dialog.findViewById(R.id.text_price);
		TextView text_spec = (TextView) dialog.findViewById(R.id.text_spec);

		// 活动的价格和标识
		TextView text_linecost = (TextView) dialog
				.findViewById(R.id.text_linecost);
		TextView text_reduce = (TextView) dialog.findViewById(R.id.text_reduce);
		TextView text_count = (TextView) dialog.findViewById(R.id.text_count);
		TextView text_add = (TextView) dialog.findViewById(R.id.text_add);

		TextView text_brand = (TextView) dialog.findViewById(R.id.text_brand);
		TextView text_spec2 = (TextView) dialog.findViewById(R.id.text_spec2);
		TextView text_shelflife = (TextView) dialog
				.findViewById(R.id.text_shelflife);
		TextView text_memo = (TextView) dialog.findViewById(R.id.text_memo);
		ListView list_item_longdesc = (ListView) dialog.findViewById(R.id.list_item_longdesc);

		// The line-cost and quantity controls are hidden because nothing can be changed from this
		// screen.
		text_linecost.setVisibility(View.GONE);
		text_reduce.setVisibility(View.GONE);
		text_add.setVisibility(View.GONE);
		text_count.setVisibility(View.GONE);

		String mp = storeItem.getMainimagepath();
		// The image is requested only when the item has a main image path; the path is appended to
		// a fixed image-server prefix.
		if (mp != null) {
			String headPicURI = "http://fs.store.example:6201/store/product/" + mp;
			imageLoader.displayImage(headPicURI, image_itempic, options);
		}

		text_itemname.setText(storeItem.getProname());
		text_spec.setText(storeItem.getSpec());
		text_price
				.setText(String.format("￥%.2f", (storeItem.getPrice() == null ? 0
						: storeItem.getPrice())));

		text_brand.setText(storeItem.getBrand());
		text_spec2.setText(storeItem.getSpec());
		text_shelflife.setText(storeItem.getShelflife());
		text_memo.setText(storeItem.getMemo());

		Button btn_confirm = (Button) dialog
				.findViewById(R.id.btn_dialog_confirm);
		btn_confirm.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});

		ImageView image_closedetail = (ImageView) dialog
				.findViewById(R.id.image_closedetail);
		image_closedetail.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});

		dialog.setCanceledOnTouchOutside(true);// Sets whether this dialog is
												// canceled when touched outside
												// the window's bounds. If
												// setting to true, the dialog
												// is set to be cancelable if
												// not already set.
		dialog.show();
	}

	/**
	 * Opens the message dialog. It makes a new VoiceRecorder and points the recording fields at
	 * this dialog's views, so the touch listener and micImageHandler update the dialog now open.
	 * voiceFilePath is not reset here, so a recording kept earlier still counts as pending.
	 */
	private void sendMessage() {
		final Dialog dialog = new Dialog(this, R.style.CommonDialog);
		dialog.setContentView(R.layout.dialog_sendmessage);

		int mScreenWidth = IHDUtils.getScreenWidth(this);
		dialog.getWindow().setLayout(mScreenWidth - 90,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		final TextView edit_talk = (TextView) dialog
				.findViewById(R.id.edit_talk);

		final TextView text_press_speak = (TextView) dialog
				.findViewById(R.id.text_press_speak);
		voiceRecorder = new VoiceRecorder(micImageHandler);
		if (voiceRecorder != null) {
			// Hold-to-talk recording is tied to this label through PressToSpeakListen.
			text_press_speak.setOnTouchListener(new PressToSpeakListen());
		}

		// These fields are reassigned each time the dialog opens. PressToSpeakListen and
		// micImageHandler always use the most recent assignment.
		recordingContainer = (RelativeLayout) dialog
				.findViewById(R.id.recording_container);
		recordingHint = (TextView) dialog.findViewById(R.id.recording_hint);
		micImage = (ImageView) dialog.findViewById(R.id.mic_image);
		layout_playvoice = (LinearLayout) dialog
				.findViewById(R.id.layout_playvoice);
		text_play_voice = (TextView) dialog.findViewById(R.id.text_play_voice);
		text_play_voice.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// Plays the kept recording. playRecorder ignores the click when the path is null
				// or another clip is playing.
				playRecorder(voiceFilePath);
			}
		});

		text_voice_delete = (TextView) dialog
				.findViewById(R.id.text_voice_delete);
		text_voice_delete.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				new AlertDialog(MinuteActivity.this).builder()
						.setTitle("删除语音消息").setMsg("确定删除语音消息吗？")
						.setPositiveButton("确定", new OnClickListener() {
							@Override
							public void onClick(View v) {
								// Deletes the file, hides the play row and clears the path, so
								// confirm no longer sends a voice message.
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

		Button btn_confirm = (Button) dialog
				.findViewById(R.id.btn_dialog_confirm);
		btn_confirm.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String memo = edit_talk.getText().toString();

				// Empty text with no recording only prompts, and the dialog stays open. Any text
				// goes to sendTextMessage, which sends a pending recording afterwards. A recording
				// alone goes straight to sendVoiceMessage.
				if (TextUtils.isEmpty(memo) && voiceFilePath == null) {
					IHDUtils.showMessage("请输入留言文字或者录制语音留言！");
					return;
				} else if (!TextUtils.isEmpty(memo)) {// 发送文字
					sendTextMessage(dialog, memo);
				} else if (voiceFilePath != null) {
					sendVoiceMessage(dialog);
				}
			}
		});

		Button btn_close = (Button) dialog.findViewById(R.id.btn_dialog_cancel);
		btn_close.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});

		dialog.setCanceledOnTouchOutside(false);
		dialog.show();

	}

	/**
	 * Hold-to-record on the speak label. Down starts recording, moving shows the cancel hint while
	 * the finger is above the label, and release either discards the recording or keeps it. Any
	 * other action, such as a cancel, hides the overlay and discards the recording.
	 */
	class PressToSpeakListen implements View.OnTouchListener {
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				// Returning false on down means the view receives no further events from this
				// gesture, so move and up never run without a started recording.
				if (!IHDUtils.isExistSdcard()) {
					Toast.makeText(MinuteActivity.this, "发送语音需要sdcard支持！", Toast.LENGTH_SHORT).show();
					return false;
				}

				try {
					v.setPressed(true);
					recordingContainer.setVisibility(View.VISIBLE);
					recordingHint.setText("手指上滑，取消发送");
					recordingHint.setBackgroundColor(Color.TRANSPARENT);
					voiceRecorder.startRecording("",
							getApplicationContext());
					return true;
				} catch (Exception e) {
					e.printStackTrace();
					v.setPressed(false);
					if (voiceRecorder != null)
						voiceRecorder.discardRecording();
					recordingContainer.setVisibility(View.INVISIBLE);
					Toast.makeText(MinuteActivity.this, "录音失败，请重试！", Toast.LENGTH_SHORT).show();
					return false;
				}
			case MotionEvent.ACTION_MOVE: {
				// getY is relative to the label, so a negative value means the finger has slid
				// above its top edge; releasing there cancels.
				if (event.getY() < 0) {
					recordingHint.setText("松开手指，取消发送");
					recordingHint.setBackgroundResource(R.drawable.recording_text_hint_bg);
				} else {
					recordingHint.setText("手指上滑，取消发送");
					recordingHint.setBackgroundColor(Color.TRANSPARENT);
				}
				return true;
			}
			case MotionEvent.ACTION_UP:
				v.setPressed(false);
				recordingContainer.setVisibility(View.INVISIBLE);
				if (event.getY() < 0) {
					// discard the recorded audio.
					voiceRecorder.discardRecording();

				} else {
					// stop recording and keep the voice file for sending
					int length = voiceRecorder.stopRecording();
					// Only a positive length keeps the file and shows the play row. Zero or less
					// leaves voiceFilePath as it was and shows the too-short message.
					if (length > 0) {
						voiceFilePath = voiceRecorder.getVoiceFilePath();
						layout_playvoice.setVisibility(View.VISIBLE);
					} else {
						Toast.makeText(getApplicationContext(), "录音时间太短", Toast.LENGTH_SHORT).show();
					}
				}
				return true;
			default:
				recordingContainer.setVisibility(View.INVISIBLE);
				if (voiceRecorder != null)
					voiceRecorder.discardRecording();
				return false;
			}
		}
	}

	/**
	 * Plays a local recording on a new MediaPlayer. A null path, or any clip already playing,
	 * makes it do nothing, and errors during setup are only printed.
	 */
	private void playRecorder(String voiceFile) {
		try {
			if (voiceFile != null && !mIsAudioPlaying) {
				mediaPlayer = new MediaPlayer();
				mediaPlayer.setDataSource(voiceFile);
				mediaPlayer.prepare();
				mediaPlayer.start();

				// The flag is cleared only in the completion listener, which releases the player.
				// Until then no other clip, local or downloaded, will start.
				mIsAudioPlaying = true;

				mediaPlayer
						.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
							@Override
							public void onCompletion(MediaPlayer mp) {
								Toast.makeText(MinuteActivity.this, "录音播放完毕。", Toast.LENGTH_SHORT).show();
								mIsAudioPlaying = false;
								mp.release();
							}
						});
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Posts addOrderMessage with a nested ordermessage object that holds the text, the sender's
	 * mobile number, the order number and the shop number. When data is true and a recording is
	 * pending, it goes straight on to sendVoiceMessage with the progress dialog still open;
	 * otherwise it closes both dialogs and reloads the thread.
	 */
	public void sendTextMessage(Dialog dialog, String memo) {
		progressDialog.setMessage("发送消息，请稍后...");
		progressDialog.setCancelable(false);
		progressDialog.show();

		JSONObject jsParams = new JSONObject();
		try {
			jsParams.put("type", "addOrderMessage");
			JSONObject msg = new JSONObject();
			// msg is filled after it is put. The outer object holds that same instance, so the
			// later fields are still included when the body is serialized.
			jsParams.put("ordermessage", msg);
			msg.put("textmsg", memo);
			msg.put("fromuser", IHDApplication.getInstance().getMobilenum());
			msg.put("ordernum", ordernum);
			msg.put("shopnum",IHDApplication.getInstance().getShopnum());
		} catch (JSONException e1) {
			e1.printStackTrace();
		}

		IHDHttpClient.postJson(this, "/dravodex/OrderService", jsParams,
				new JsonHttpResponseHandler() {

					@Override
					public void onSuccess(int statusCode, Header[] headers,
							JSONObject response) {

						try {
							String retCode = response.getString("code");
							
							if (null != retCode && !retCode.equals("000000")) {
								String message = response.getString("message");
								IHDUtils.showMessage(message);
								progressDialog.dismiss();
							} else if (null == retCode
									|| (retCode.equals("000000"))) {
								// data is read as a boolean. false means the server rejected the
								// message: the user is asked to retry and the send dialog stays
								// open.
								boolean ret = response.getBoolean("data");

								if (ret) {
									if (voiceFilePath != null) {
										sendVoiceMessage(dialog);
									} else {
										if (progressDialog.isShowing())
											progressDialog.dismiss();
										dialog.dismiss();
										fetchOrderMessage();
									}
									
								} else {
									IHDUtils.showMessage("消息发送失败，请重试！");
									progressDialog.dismiss();
								}
							}
						} catch (JSONException e) {
							e.printStackTrace();

							IHDUtils.showNetErrorMessage();

							progressDialog.dismiss();
						}
					}

					@Override
					public void onFailure(int statusCode, Header[] headers,
							Throwable throwable, JSONObject errorResponse) {
						IHDUtils.showNetErrorMessage();

						if (progressDialog.isShowing())
							progressDialog.dismiss();
					}

					@Override
					public void onFailure(int statusCode, Header[] headers,
							String responseString, Throwable throwable) {
						IHDUtils.showNetErrorMessage();

						if (progressDialog.isShowing())
							progressDialog.dismiss();
					}

				});

	}

	/**
	 * Uploads the pending recording as multipart form data together with the sender, the order and
	 * the shop numbers. It expects voiceFilePath to be non-null; both callers check that before
	 * calling.
	 */
	public void sendVoiceMessage(final Dialog dialog) {
		File voiceFile = new File(voiceFilePath);
		// A missing file stops the send here and closes any progress dialog left open by a
		// preceding text send.
		if (!voiceFile.exists()) {
			IHDUtils.showMessage("语音文件不存在，请重新录音！");
			if (progressDialog.isShowing())
				progressDialog.dismiss();
			return;
		}

		// Shown only if not already showing, because a preceding text send may still have it open.
		if (!progressDialog.isShowing())
			progressDialog.show();

		progressDialog.setMessage("发送语音,请稍后...");
		// 上传参数和语音文件
		RequestParams params = new RequestParams();
		params.put("fromuser",
				IHDApplication.getInstance().getMobilenum());
		params.put("ordernum", ordernum);
		params.put("shopnum",
				IHDApplication.getInstance().getShopnum());

		try {
			params.put("voicefile", new File(voiceFilePath));
		} catch (FileNotFoundException e1) {
			e1.printStackTrace();
		}

		IHDHttpClient.UploadFile("/dravodex/VoiceServiceMulti", params,
				new JsonHttpResponseHandler() {

					@Override
					public void onSuccess(int statusCode, Header[] headers,
							JSONObject response) {
						if (progressDialog.isShowing())
							progressDialog.dismiss();

						try {
							String retCode = response.getString("code");
							if (null != retCode && !retCode.equals("000000")) {
								String message = response.getString("message");
								IHDUtils.showMessage(message);
							} else if (null == retCode
									|| (retCode.equals("000000"))) {
								boolean ret = response.getBoolean("data");
								// Only a true data value closes the dialog, clears the pending
								// path and reloads the thread. A false value does nothing further,
								// so the dialog and the recording stay for a retry.
								if (ret) {
									if (dialog.isShowing())
										dialog.dismiss();
									voiceFilePath = null;
									fetchOrderMessage();
								}
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}

					@Override
					public void onFailure(int statusCode, Header[] headers,
							Throwable throwable, JSONObject errorResponse) {
						IHDUtils.showNetErrorMessage();

						if (progressDialog.isShowing())
							progressDialog.dismiss();
					}

					@Override
					public void onFailure(int statusCode, Header[] headers,
							String responseString, Throwable throwable) {
						IHDUtils.showNetErrorMessage();

						if (progressDialog.isShowing())
							progressDialog.dismiss();
					}
				});

	}

	@Override
	protected void onResume() {
		// Both lists are reloaded each time the screen returns to the foreground, including after
		// the reorder or payment screens.
		fetchOrderDetail();

		fetchOrderMessage();

		super.onResume();
	}

	/**
	 * List adapter whose elements are ItemLine objects passed as a plain Object array; getView
	 * casts each element back. Rows are recycled through OrderLineViewHolder.
	 */
	public class ShopCartAdapter extends ArrayAdapter<Object> {
		private LayoutInflater inflater;

		public ShopCartAdapter(Context context, int textViewResourceId,
				Object[] objects) {
			super(context, textViewResourceId, objects);
			inflater = LayoutInflater.from(context);
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			OrderLineViewHolder holder;
			if (convertView == null) {

				convertView = inflater.inflate(
						R.layout.row_shop_main_orderline, parent, false);

				holder = new OrderLineViewHolder();

				holder.image_item = (ImageView) convertView
						.findViewById(R.id.image_item);

				// The listener is attached once per inflated row and reads the position from the
				// view's tag when clicked, so a recycled row opens the line it currently shows.
				holder.image_item.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View view) {
						int pos = (Integer) view.getTag();
						ItemLine line = (ItemLine) getItem(pos);
						if (line != null)
							showItemDetail(line.getItem());
					}
				});
				holder.text_itemname = (TextView) convertView
						.findViewById(R.id.text_itemname);
				holder.text_price = (TextView) convertView
						.findViewById(R.id.text_price);
				holder.text_spec = (TextView) convertView
						.findViewById(R.id.text_spec);
				holder.text_amount = (TextView) convertView
						.findViewById(R.id.text_amount);
				holder.text_linecost = (TextView) convertView
						.findViewById(R.id.text_linecost);

				convertView.setTag(holder);
			} else {
				holder = (OrderLineViewHolder) convertView.getTag();
			}
			ItemLine itemLine = (ItemLine) getItem(position);

			// The tag is reset on every bind; the click listener above depends on it.
			holder.image_item.setTag(Integer.valueOf(position));
			String mp = itemLine.getItem().getMainimagepath();
			if (mp != null) {
				String headPicURI = "http://fs.store.example:6201/store/product/" + mp;
				imageLoader.displayImage(headPicURI, holder.image_item, options);
			}

			holder.text_itemname.setText(itemLine.getItem().getProname());
			holder.text_price
					.setText(String.format("￥%.2f", (itemLine.getItem()
							.getPrice() == null ? 0 : itemLine.getItem()
							.getPrice())));

			holder.text_spec.setText(itemLine.getItem().getSpec());
			// The amount is the server's quantity shown after the "数量:" label, for example "数量:2".
			holder.text_amount.setText("数量:" + itemLine.getAmount());

			// The line cost is the server's subtotal and is not recomputed. A subtotal of 7.0
			// shows "￥7.00", and null shows "￥0.00".
			holder.text_linecost.setText(String.format("￥%.2f",
					(itemLine.getLinecost() == null ? 0 : itemLine.getLinecost())));

			return convertView;
		}

	}

	static class OrderLineViewHolder {
		ImageView image_item;
		TextView text_itemname;
		TextView text_price;
		TextView text_spec;
		TextView text_amount;
		TextView text_linecost;
	}

	/**
	 * Rows for the order's message thread. The sender label depends on whether fromuser equals the
	 * app's own mobile number, and a voice row plays its clip when tapped.
	 */
	public class OrderMessageAdapter extends ArrayAdapter<OrderMsg> {
		private LayoutInflater inflater;

		public OrderMessageAdapter(Context context, int textViewResourceId,
				List<OrderMsg> objects) {
			super(context, textViewResourceId, objects);
			inflater = LayoutInflater.from(context);
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			OrderMessageViewHolder holder;
			if (convertView == null) {

				convertView = inflater.inflate(R.layout.row_order_message,
						parent, false);

				holder = new OrderMessageViewHolder();

				holder.text_voicemsg = (TextView) convertView
						.findViewById(R.id.text_voicemsg);
				holder.text_voicemsg.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View view) {
						// The position comes from the tag set in each bind. The clip's server path
						// is built from that message's own order number.
						int pos = (Integer) view.getTag();
						OrderMsg orderMsg = getItem(pos);
						if (orderMsg != null) {
							String downFilePath = "/voice/"
									+ orderMsg.getOrdernum() + "/";
							String fileName = orderMsg.getVoicemsg();
							playOrderRecorder(downFilePath, fileName);
						}
					}
				});
				holder.text_sender = (TextView) convertView
						.findViewById(R.id.text_sender);
				holder.text_senddate = (TextView) convertView
						.findViewById(R.id.text_senddate);
				holder.text_textmsg = (TextView) convertView
						.findViewById(R.id.text_textmsg);
				holder.text_voicemsg = (TextView) convertView
						.findViewById(R.id.text_voicemsg);

				convertView.setTag(holder);
			} else {
				holder = (OrderMessageViewHolder) convertView.getTag();
			}
			OrderMsg orderMsg = getItem(position);

			// Messages from this user's mobile number show "我：" in green. Any other sender,
			// including a null one, is shown as the shop in red.
			if (orderMsg.getFromuser() != null
					&& orderMsg
							.getFromuser()
							.equals(IHDApplication.getInstance().getMobilenum())) {
				holder.text_sender.setText("我：");
				holder.text_sender.setTextColor(getResources().getColor(R.color.main_green));
			} else {
				holder.text_sender.setText("便利店：");
				holder.text_sender.setTextColor(getResources().getColor(R.color.text_color_red));
			}

			holder.text_senddate.setText(DateUtil.formatDatetime(
					orderMsg.getCreatedate(), null));

			if (orderMsg.getTextmsg() != null) {
				holder.text_textmsg.setVisibility(View.VISIBLE);
				holder.text_textmsg.setText(orderMsg.getTextmsg());
			} else {
				holder.text_textmsg.setVisibility(View.GONE);
			}

			// The voice link is shown only when the message has a voice file name, so a click
			// always has a name to pass on.
			if (orderMsg.getVoicemsg() != null) {
				holder.text_voicemsg.setVisibility(View.VISIBLE);
			} else {
				holder.text_voicemsg.setVisibility(View.GONE);
			}

			holder.text_voicemsg.setTag(Integer.valueOf(position));

			return convertView;
		}
	}

	static class OrderMessageViewHolder {
		TextView text_sender;
		TextView text_senddate;
		TextView text_textmsg;
		TextView text_voicemsg;
	}

	/**
	 * Plays a voice clip that lives in the voice folder under voiceFileName. A local file plays at
	 * once. Otherwise the file is downloaded from downFilePath plus the name, saved to that same
	 * local path and then played. Playback is skipped while another clip is playing, but a
	 * downloaded file is still saved.
	 */
	private void playOrderRecorder(String downFilePath, String voiceFileName) {
		final String voicePath = PathUtil.getInstance().getVoicePath();
		// No separator is inserted between folder and name. If getVoicePath returned "/v" rather
		// than "/v/", "a.amr" would give "/v" + "a.amr" = "/va.amr", which isInsideFolder rejects.
		final String filePath = voicePath + voiceFileName;

		final File file = new File(filePath);
		// The name is checked before any read or download. A name such as "../x.amr" resolves
		// outside the voice folder and is refused with the same message as a missing file.
		if (!isInsideFolder(voicePath, file)) {
			IHDUtils.showMessage("语音文件不存在，无法播放。");
			return;
		}
		if (file.exists()) {
			try {
				if (!mIsAudioPlaying) {
					mediaPlayer = new MediaPlayer();
					mediaPlayer.setDataSource(filePath);
					mediaPlayer.prepare();
					mediaPlayer.start();

					mIsAudioPlaying = true;

					mediaPlayer
							.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
								@Override
								public void onCompletion(MediaPlayer mp) {
									Toast.makeText(MinuteActivity.this, "订单附言播放完毕。",
											Toast.LENGTH_SHORT).show();
									mIsAudioPlaying = false;
									mp.release();
								}
							});
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else {
			// Shown only for the download. Both the success and failure callbacks dismiss it.
			progressDialog.show();
			progressDialog.setMessage("下载语音中...");
			IHDHttpClient.downloadFile(downFilePath + voiceFileName,
					new BinaryHttpResponseHandler() {
						@Override
						public void onSuccess(int statusCode, Header[] headers,
								byte[] binaryData) {
							if (progressDialog.isShowing())
								progressDialog.dismiss();

							try {
								// The whole body is written in one call, and the stream is closed
								// in the finally block even if the write fails.
								FileOutputStream fos = new FileOutputStream(
										file);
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

										mediaPlayer
												.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
													@Override
													public void onCompletion(
															MediaPlayer mp) {
														Toast.makeText(
																MinuteActivity.this,
																"订单附言播放完毕。",
																Toast.LENGTH_SHORT)
																.show();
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
							}
						}

						@Override
						public void onFailure(int statusCode,
								Header[] headers, byte[] binaryData, Throwable error) {
							if (progressDialog.isShowing())
								progressDialog.dismiss();
						
							IHDUtils.showMessage("语音文件不存在，无法播放。");
						}
					});
		}
	}

	/**
	 * Resolves both paths to canonical absolute form and checks that the file lies under the base.
	 * The separator is appended so that "/data/voice" does not match "/data/voicex/a". For
	 * example, "/data/voice/../a.amr" becomes "/data/a.amr" and fails the check. A null base
	 * counts as the current directory, and an IOException returns false.
	 */
	private static boolean isInsideFolder(String base, File file) {
		try {
			String basePath = new File(base == null ? "" : base)
					.getAbsoluteFile().getCanonicalPath();
			String targetPath = file.getAbsoluteFile().getCanonicalPath();
			if (!basePath.endsWith(File.separator)) {
				basePath = basePath + File.separator;
			}
			return targetPath.startsWith(basePath);
		} catch (IOException e) {
			return false;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A cancelled or failed payment leaves the screen as it is, although onResume still
		// re-fetches when the screen returns.
		if (requestCode == REQUEST_CODE_PAYBACK && resultCode == RESULT_OK) {
			fetchOrderDetail();
		}
	}

	/**
	 * Closes the screen. The View parameter gives the signature Android requires for a handler
	 * named in a layout's onClick attribute.
	 */
	public void back(View v) {
		finish();
	}

}
