/*
 * Shows the lines of an earlier order as a new cart, lets the user adjust quantities and places
 * them as a new order with a text memo and an optional voice message. onCreate reads a StoreOrder
 * from the intent and starts three requests: reorder, shop detail and default address.
 * freshShopCart builds the cart into the field order and freshShopCart2 draws it. timescope stores
 * the shop's charges on the application. Two StoreOrder fields are shared: storeOrder holds the
 * shop and the receiving address, while order holds the lines and total that the add and reduce
 * buttons, the detail dialog and sendOrder work on.
 */
package com.dravodex.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.dravodex.app.domain.Item;
import com.dravodex.app.domain.ItemLine;
import com.dravodex.app.domain.StoreOrder;
import com.dravodex.app.net.IHDHttpClient;
import com.dravodex.app.utils.IHDUtils;
import com.dravodex.app.utils.PathUtil;
import com.dravodex.app.utils.VoiceRecorder;
import com.dravodex.app.widget.CustomProgressDialog;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.nostra13.universalimageloader.core.DisplayImageOptions;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.HashMap;
import java.util.Iterator;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ShopingcartagainActivity extends BaseActivity {

	/**
	 * Shared by the detail dialog and the cart rows. Each shows the default image while loading,
	 * for an empty URI and on failure, and caches on disk only, not in memory, decoding as
	 * RGB_565.
	 */
	private DisplayImageOptions options;

	private ListView list_shopcart;
	private TextView text_totalcost;
	private TextView text_freesend;
	private TextView text_sendcharge;
	private TextView text_address;
	/**
	 * Stays null until the reorder response arrives, which is why timescope redraws only when it
	 * is set. It is replaced as a whole on every reorder response.
	 */
	private StoreOrder order;
	/**
	 * Same object as the intent's StoreOrder. fetchDefaultAddr and onActivityResult overwrite its
	 * address, house number, receiver and phone, and the order button and sendOrder read them from
	 * here rather than from order.
	 */
	private StoreOrder storeOrder;
	private Button btn_order;
	private MediaPlayer mediaPlayer;
	private TextView text_voice_delete;
	private TextView text_play_voice;
	private TextView recordingHint;
	private RelativeLayout recordingContainer;
	private VoiceRecorder voiceRecorder;
	private ImageView micImage;
	private LinearLayout layout_playvoice;
	private CustomProgressDialog progressDialog;

	/**
	 * Matched in onActivityResult to recognise the address picker's result.
	 */
	public static int REQUEST_CODE_SELECT_ADDR = 10;
	/**
	 * Fourteen frames, so valid indexes run from 0 to 13.
	 */
	private Drawable[] micImages;
	String shopnum;
	/**
	 * Handed to each VoiceRecorder built in orderItem. A message's what field picks the frame to
	 * show, so it must lie in 0..13 or the array read throws.
	 */
	private Handler micImageHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			micImage.setImageDrawable(micImages[msg.what]);
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_shopingcart);
		LinearLayout LinearLayout_payo = (LinearLayout) findViewById(R.id.LinearLayout_payo);
		// The payment row of the shared cart layout is hidden on this screen.
		LinearLayout_payo.setVisibility(LinearLayout.GONE);
		progressDialog = CustomProgressDialog.createDialog(this);
		options = new DisplayImageOptions.Builder()
				.showImageOnLoading(R.drawable.default_image).showImageForEmptyUri(R.drawable.default_image)
				.showImageOnFail(R.drawable.default_image)
				.resetViewBeforeLoading(true).cacheInMemory(false)
				.cacheOnDisk(true).bitmapConfig(Bitmap.Config.RGB_565).build();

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

		list_shopcart = (ListView) findViewById(R.id.list_shopcart);
		text_totalcost = (TextView) findViewById(R.id.text_totalcost);
		text_freesend = (TextView) findViewById(R.id.text_freesend);
		text_address = (TextView) findViewById(R.id.text_address);
		text_sendcharge = (TextView) findViewById(R.id.text_sendcharge);
		btn_order = (Button) findViewById(R.id.btn_order);
		// The launching intent must carry extras with a StoreOrder under "order". Its shop number
		// drives the shop details request and is the new order's shop, and its order number drives
		// the reorder request.
		Bundle bundle = getIntent().getExtras();
		storeOrder = (StoreOrder) bundle.getSerializable("order");
		shopnum = storeOrder.getShopnum();
		// The three requests run at the same time and their responses can come back in any order.
		// Whichever of the reorder and shop-detail responses arrives last determines the charges
		// that end up drawn.
		freshShopCart(storeOrder);
		timescope();
		fetchDefaultAddr();

	}

	@Override
	protected void onStart() {
		super.onStart();
		// Set in onStart, so each return to the foreground installs a new listener in place of the
		// old one.
		btn_order.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				String addr = storeOrder.getAddress();
				// Null, empty and whitespace-only addresses all block the order dialog. The
				// address comes from the default-address response or from the picker.
				if ((addr == null) || (addr.trim().length() == 0)) {
					new AlertDialog.Builder(ShopingcartagainActivity.this)
							.setMessage("收货地址不能为空！").setCancelable(false)
							.setNegativeButton("确定", null).show();
				} else {
					orderItem();
				}
			}
		});
	}

	/**
	 * Fetches the shop's hours, delivery scope and charges, then stores the charges on the
	 * application for freshShopCart2 and sendOrder, and redraws a cart drawn before they came.
	 */
	public void timescope() {

		JSONObject jsParams = new JSONObject();
		try {
			jsParams.put("type", "getShopDetail");
			jsParams.put("shopnum", shopnum);

		} catch (JSONException e1) {
			e1.printStackTrace();
		}

		// If building the parameters throws, the request is still posted with whatever was put
		// before the failure.
		IHDHttpClient.postJson(this, "/dravodex/UserService", jsParams,
				new JsonHttpResponseHandler() {

					@Override
					public void onSuccess(int statusCode, Header[] headers,
							JSONObject response) {

						try {
							String retCode = response.getString("code");
							// A null code or "000000" counts as success. For any other code the
							// message is read but not shown, and the labels and stored charges
							// keep their earlier values.
							if ((retCode != null)
									&& (!retCode.equals("000000"))) {
								String message = response.getString("message");
							} else {
								JSONObject jsonObject = response
										.getJSONObject("data");
								String starttime = IHDUtils.getJsonString(
										jsonObject, "starttime");
								String endtime = IHDUtils.getJsonString(
										jsonObject, "endtime");
								String scope = IHDUtils.getJsonString(
										jsonObject, "scope");
								final TextView text_time2 = (TextView) findViewById(R.id.time2);
								text_time2.setText(" " + starttime + "-"
										+ endtime);

								final TextView text_scope = (TextView) findViewById(R.id.scope);
								text_scope.setText(" " + scope);

								// Each of the three reads passes 0.0 as its default for the field.
								Double freecharge = IHDUtils.getJsonDouble(
										jsonObject, "freecharge", 0.0);

								Double charge = IHDUtils.getJsonDouble(
										jsonObject, "charge", 0.0);

								// startcharge is stored as the send charge. freshShopCart2
								// compares it with the cart total to decide whether the order
								// button is shown.
								Double sendcharge = IHDUtils.getJsonDouble(
										jsonObject, "startcharge", 0.0);

								IHDApplication.getInstance().setSendCharge(
										sendcharge.floatValue());

								IHDApplication.getInstance().setCharge(
										charge.floatValue());

								IHDApplication.getInstance().setFreeCharge(
										freecharge.floatValue());

								// When the reorder response has not arrived yet, nothing is
								// redrawn here. freshShopCart draws the cart later and reads these
								// stored values at that time.
								if (order != null) {
									freshShopCart2(order);
								}

							}

						} catch (JSONException e) {
							e.printStackTrace();
						}
					}

					// Both failure callbacks leave the labels and stored charges unchanged, with
					// no message to the user.
					@Override
					public void onFailure(int statusCode, Header[] headers,
							Throwable throwable, JSONObject errorResponse) {

					}

					@Override
					public void onFailure(int statusCode, Header[] headers,
							String responseString, Throwable throwable) {

					}
				});

	}

	/**
	 * Looks up the user's default receiving address by the mobile number the application holds,
	 * and copies it into storeOrder for the order button check and sendOrder.
	 */
	public void fetchDefaultAddr() {

		JSONObject jsParams = new JSONObject();
		try {
			jsParams.put("userphone", IHDApplication.getInstance()
					.getMobilenum());
			jsParams.put("type", "getDefaultAddr");
		} catch (JSONException e1) {
			e1.printStackTrace();
		}

		IHDHttpClient.postJson(this, "/dravodex/ReceiveaddrService", jsParams,
				new JsonHttpResponseHandler() {

					@Override
					public void onSuccess(int statusCode, Header[] headers,
							JSONObject response) {
						try {
							String retCode = response.getString("code");
							if ((retCode != null)
									&& (!retCode.equals("000000"))) {
								// A non-success code leaves storeOrder's address as it was.
								String message = response.getString("message");

							} else {
								JSONObject jsonData = response
										.getJSONObject("data");

								if (jsonData != null) {
									// These copies overwrite any address already in storeOrder,
									// including one chosen in the picker if this response arrives
									// after it. The label then shows the address and house number
									// joined by a space.
									storeOrder.setAddress(IHDUtils
											.getJsonString(jsonData, "address"));
									storeOrder.setHousenum(IHDUtils
											.getJsonString(jsonData,
													"housenumber"));
									storeOrder.setReceiverby(IHDUtils
											.getJsonString(jsonData, "linkman"));
									storeOrder.setTelephone(IHDUtils
											.getJsonString(jsonData, "phone"));
									text_address
											.setText(storeOrder.getAddress()
													+ " "
													+ storeOrder.getHousenum());

								}
							}

						} catch (JSONException e) {
							e.printStackTrace();
						}

					}

					@Override
					public void onFailure(int statusCode, Header[] headers,
							Throwable throwable, JSONObject errorResponse) {
					}

					@Override
					public void onFailure(int statusCode, Header[] headers,
							String responseString, Throwable throwable) {

					}

				});
	}

	/**
	 * Asks the server to reorder the given order number. It builds a new StoreOrder from
	 * data.order (total and shop number) and from data.orderline (one line per entry), then draws
	 * it with freshShopCart2.
	 */
	public void freshShopCart(StoreOrder storeOrder) {

		JSONObject params = new JSONObject();
		try {
			params.put("type", "reorder");
			params.put("ordernum", storeOrder.getOrdernum());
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
							if ((retCode != null)
									&& (!retCode.equals("000000"))) {
								String message = response.getString("message");
								// Unlike the other two startup requests, an error code here is
								// shown to the user, and order stays null.
								IHDUtils.showMessage(message);

							} else {
								JSONObject data = response.getJSONObject("data");
								JSONObject jsonObject = data
										.getJSONObject("order");
								// A fresh object, so any quantity changes made before a repeated
								// response are lost.
								order = new StoreOrder();
								order.setTotalCost(IHDUtils.getJsonDouble(
										jsonObject, "total"));
								order.setShopnum(IHDUtils.getJsonString(
										jsonObject, "shopnum"));

								JSONArray orderlineArray = data
										.getJSONArray("orderline");
								JSONObject orderlineObject;
								// For each entry, a new Item and ItemLine are linked before their
								// fields are filled. Amount and line cost come from quantity and
								// subtotal, and the product fields come from the same entry.
								for (int i = 0; i < orderlineArray.length(); i++) {
									orderlineObject = orderlineArray.getJSONObject(i);
									ItemLine itemline = new ItemLine();
									Item item = new Item();
									itemline.setItem(item);
									itemline.setAmount(IHDUtils.getJsonInteger(
											orderlineObject, "quantity"));
									itemline.setLinecost(IHDUtils
											.getJsonDouble(orderlineObject, "subtotal"));
									item.setProductnum(IHDUtils.getJsonString(orderlineObject,
											"productnum"));
									item.setSpec(IHDUtils.getJsonString(orderlineObject,
											"spec"));
									item.setPcnum(IHDUtils.getJsonString(orderlineObject,
											"pcnum"));
									item.setId(IHDUtils.getJsonLong(orderlineObject, "id"));
									item.setPrice(IHDUtils.getJsonDouble(orderlineObject,
											"price"));
									item.setProname(IHDUtils.getJsonString(orderlineObject,
											"proname"));
									item.setMainimagepath(IHDUtils
											.getJsonStringNull(orderlineObject,
													"mainimagepath"));
									item.setInsale(IHDUtils.getJsonString(orderlineObject,
											"insale"));
									item.setLimitpurchase(IHDUtils
											.getJsonLong(orderlineObject,
													"limitpurchase"));
									// Lines are keyed by product number. An entry with a product
									// number already seen replaces the earlier line, while the
									// order's total still comes from the server's total field.
									order.getItemLine().put(
											item.getProductnum(), itemline);
								}

								freshShopCart2(order);
							}

						} catch (JSONException e) {
							e.printStackTrace();
						}

					}

					@Override
					public void onFailure(int statusCode, Header[] headers,
							Throwable throwable, JSONObject errorResponse) {
						// On a network failure order stays null, so timescope does not redraw and
						// the list stays empty.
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
	 * Redraws the list and every total label from the given order. The add and reduce buttons call
	 * it after each change.
	 */
	public void freshShopCart2(StoreOrder order) {
		// Clearing the number makes the next confirm in orderItem place a new order through
		// sendOrder rather than send only the voice.
		order.setOrdernum(null);
		// HashMap values have no defined order, so rows need not follow the order of the server's
		// lines.
		Object[] itemlines = order.getItemLine().values().toArray();
		list_shopcart.setAdapter(new ShopCartAdapter(this, 1, itemlines));
		text_totalcost.setText(String.format("共￥%.2f", order.getTotalCost()));
		TextView text_freesend3 = (TextView) findViewById(R.id.text_freesend3);
		// These values are the ones timescope stores from getShopDetail. That request runs
		// alongside the reorder request started in onCreate, so this reads whatever the
		// application holds at the moment the cart is redrawn, and timescope redraws it once
		// they come.
		Float startCharge = IHDApplication.getInstance().getSendCharge();
		// Example: a start charge of 20.0 and a total of 15.5 give a gap of 4.5, shown as
		// "还差￥4.50,起送".
		Double gap = startCharge - order.getTotalCost();
		text_freesend3.setText(String.format("还差￥%.2f,起送", gap));

		// A total equal to the start charge already allows ordering. Below it, the order button is
		// hidden but still takes up its space (INVISIBLE).
		if (startCharge <= order.getTotalCost()) {
			text_freesend3.setVisibility(View.INVISIBLE);
			btn_order.setVisibility(View.VISIBLE);
		} else {
			text_freesend3.setVisibility(View.VISIBLE);
			btn_order.setVisibility(View.INVISIBLE);

		}

		Float freecharge = IHDApplication.getInstance().getFreeCharge();
		// Null or zero means delivery is free at any total. Otherwise %.0f drops the fraction, so
		// a free charge of 30.0 is shown as "满￥30，免费送货".
		if (freecharge == null || freecharge == 0) {
			text_freesend.setText(String.format("免费送货",
					freecharge == null ? 0 : freecharge));
		} else {
			text_freesend.setText(String.format("满￥%.0f，免费送货",
					freecharge == null ? 0 : freecharge));
		}

		// Example: with a free charge of 30.0, a total of 25.0 shows the flat charge (5.0 shows as
		// "￥5.00"), while a total of 30.0 shows "免费". sendOrder applies the same rule.
		if (order.getTotalCost() >= freecharge) {
			text_sendcharge.setText("免费");
		} else {
			Float charge = IHDApplication.getInstance().getCharge();
			text_sendcharge.setText(String.format("￥%.2f", charge));
		}

	}

	/**
	 * Opens a read-only detail dialog for one cart item, 60 px narrower than the screen. The
	 * quantity controls are hidden, so it only reports the line's current amount and cost.
	 */
	public void showItemDetail(Item storeItem) {
		final Dialog dialog = new Dialog(this, R.style.CommonDialog);
		dialog.setContentView(R.layout.dialog_itemdetail);
		int mScreenWidth = IHDUtils.getScreenWidth(this);
		dialog.getWindow().setLayout(mScreenWidth - 60,
				ViewGroup.LayoutParams.WRAP_CONTENT);
		ImageView image_itempic = (ImageView) dialog
				.findViewById(R.id.image_itempic);

		TextView text_itemname = (TextView) dialog
				.findViewById(R.id.text_itemname);

		TextView text_price = (TextView) dialog.findViewById(R.id.text_price);
		TextView text_spec = (TextView) dialog.findViewById(R.id.text_spec);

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

		ListView view = (ListView) dialog
				.findViewById(R.id.list_item_longdesc);

		text_reduce.setVisibility(View.GONE);
		text_add.setVisibility(View.GONE);
		text_count.setVisibility(View.GONE);

		String mp = storeItem.getMainimagepath();
		// With no image path, no load starts and the view keeps the layout's image.
		if (mp != null) {
			final String headPicURI = "http://fs.shop.example:6201/shop/product/" + mp;
			imageLoader.displayImage(headPicURI, image_itempic, options);
		}

		text_itemname.setText(storeItem.getProname());
		text_spec.setText(storeItem.getSpec());
		text_price.setText(String.format("￥%.2f", storeItem.getPrice()));

		text_brand.setText(storeItem.getBrand());
		text_spec2.setText(storeItem.getSpec());
		text_shelflife.setText(storeItem.getShelflife());
		text_memo.setText(storeItem.getMemo());

		// The line is looked up in the reordered cart by product number. When nothing is found,
		// the cost shows "共￥0".
		ItemLine lineitem = order.getItemLine().get(
				storeItem.getProductnum());
		if (lineitem == null) {
			text_linecost.setText("共￥0");
			text_count.setText("0");
		} else {
			text_linecost
					.setText(String.format("共￥%.2f", lineitem.getLinecost()));
			text_count.setText("" + lineitem.getAmount());
		}


		Button btn_dialog_confirm = (Button) dialog
				.findViewById(R.id.btn_dialog_confirm);

		btn_dialog_confirm.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});

		ImageView image_closedetail = (ImageView) dialog
				.findViewById(R.id.image_closedetail);
		image_closedetail.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});

		// Closes on a tap outside or on either of the two close controls, with nothing saved.
		dialog.setCanceledOnTouchOutside(true);
		dialog.show();

	}

	/**
	 * Removes one unit of the product's line and returns its amount afterwards. Example: amount 3,
	 * price 2.5, line cost 7.5 and total 20.0 become 2, 5.0 and 17.5, and the order count drops by
	 * one. A product not in the cart changes nothing and returns 0.
	 */
	public int reduceOrder(Item storeitem) {

		int orderCount = order.getOrderCount();
		Double totalCost = order.getTotalCost();

		HashMap<String, ItemLine> itemLines = order.getItemLine();
		ItemLine itemLine = null;
		int amount = 0;
		if (itemLines.containsKey(storeitem.getProductnum())) {
			itemLine = itemLines.get(storeitem.getProductnum());
			amount = itemLine.getAmount();
			// At an amount of 1 or less, the line is dropped and the whole line cost comes off the
			// total. The method then returns the line's amount from before the removal, because
			// itemLine still refers to the dropped line.
			if ((amount - 1) <= 0) {
				order.setTotalCost(totalCost - itemLine.getLinecost());
				itemLines.remove(storeitem.getProductnum());
				order.setOrderCount(orderCount - 1);

			} else {
				itemLine.setAmount(amount - 1);
				Double cost = storeitem.getPrice();
				itemLine.setLinecost(itemLine.getLinecost() - cost);
				order.setOrderCount(orderCount - 1);
				order.setTotalCost(totalCost - cost);
			}
			return itemLine.getAmount();
		}
		return amount;

	}

	/**
	 * Adds one unit of the product and returns the line's resulting amount. Example: price 2.5,
	 * amount 2, line cost 5.0 and total 20.0 become 3, 7.5 and 22.5, and the order count rises by
	 * one.
	 */
	public int addOrder(Item storeitem) {
		int orderCount = order.getOrderCount();
		Double totalCost = order.getTotalCost();
		Long limitpurchase = storeitem.getLimitpurchase();

		HashMap<String, ItemLine> itemLines = order.getItemLine();
		ItemLine itemLine = null;
		int amount = 0;
		if (itemLines.containsKey(storeitem.getProductnum())) {
			itemLine = itemLines.get(storeitem.getProductnum());
			amount = itemLine.getAmount();

			// The purchase limit applies only to items whose insale value is "是" and whose limit
			// is nonzero. Example: a limit of 2 with an amount of 2 shows the toast, changes
			// nothing and returns 2.
			if ((storeitem.getInsale().equals("是"))
					&& (limitpurchase != 0)
					&& (amount >= limitpurchase)) {

				Toast.makeText(getApplicationContext(),
						"每人限量购买" + limitpurchase + "个,再看看其他商品吧~", Toast.LENGTH_SHORT).show();
			} else {
				itemLine.setAmount(amount + 1);
				Double cost = storeitem.getPrice();
				itemLine.setLinecost(itemLine.getLinecost() + cost);
				order.setOrderCount(orderCount + 1);
				order.setTotalCost(totalCost + cost);

				amount = itemLine.getAmount();
			}
		} else {
			// A product not yet in the cart starts a new line with amount 1, with its line cost
			// equal to its price.
			itemLine = new ItemLine();
			itemLine.setProductnum(storeitem.getProductnum());
			itemLine.setItem(storeitem);
			itemLine.setAmount(1);
			Double cost = storeitem.getPrice();
			itemLine.setLinecost(cost);
			itemLines.put(storeitem.getProductnum(), itemLine);
			order.setOrderCount(orderCount + 1);
			order.setTotalCost(totalCost + cost);

			amount = itemLine.getAmount();
		}

		return amount;
	}

	/**
	 * Builds the confirm dialog, which has a memo field, a press-to-speak control and a playback
	 * row. The recorder and dialog views are stored in fields so that PressToSpeakListen and the
	 * delete handler reach the views of the dialog currently shown.
	 */
	public void orderItem() {
		final Dialog dialog = new Dialog(this, R.style.CommonDialog);
		dialog.setContentView(R.layout.dialog_orderitem);
		int mScreenWidth = IHDUtils.getScreenWidth(this);
		dialog.getWindow().setLayout(mScreenWidth - 90,
				ViewGroup.LayoutParams.WRAP_CONTENT);
		final TextView edit_talk = (TextView) dialog
				.findViewById(R.id.edit_talk);
		TextView text_press_speak = (TextView) dialog
				.findViewById(R.id.text_press_speak);
		// A new recorder is built for each dialog, sharing micImageHandler for the level
		// animation.
		voiceRecorder = new VoiceRecorder(micImageHandler);
		if (voiceRecorder != null) {
			text_press_speak.setOnTouchListener(new PressToSpeakListen());
		}
		recordingContainer = (RelativeLayout) dialog
				.findViewById(R.id.recording_container);
		recordingHint = (TextView) dialog.findViewById(R.id.recording_hint);
		micImage = (ImageView) dialog.findViewById(R.id.mic_image);

		layout_playvoice = (LinearLayout) dialog
				.findViewById(R.id.layout_playvoice);

		text_play_voice = (TextView) dialog
				.findViewById(R.id.text_play_voice);

		// Plays voiceFilePath, which is set only after a recording of nonzero length.
		text_play_voice.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				playRecorder();
			}
		});
		text_voice_delete = (TextView) dialog
				.findViewById(R.id.text_voice_delete);

		text_voice_delete.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				new AlertDialog.Builder(ShopingcartagainActivity.this)
						.setTitle("").setMessage("确定删除留言吗？")
						.setCancelable(false).setNegativeButton("取消", null)
						.setPositiveButton("确定删除", new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog,
											int which) {
										// Clearing the path means confirm places the order without
										// a voice.
										PathUtil.deleteVoiceFile(voiceFilePath);
										layout_playvoice.setVisibility(LinearLayout.GONE);
										// After deletion, the play row is hidden until another
										// recording succeeds.
										voiceFilePath = null;
									}
								}).show();

			}
		});

		Button btn_dialog_confirm = (Button) dialog
				.findViewById(R.id.btn_dialog_confirm);

		btn_dialog_confirm.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				String memo = edit_talk.getText().toString();

				// Without an order number, the order is placed with the typed memo. With a number,
				// the order already exists, so only the voice is uploaded and the memo is not sent
				// again.
				if ((order.getOrdernum() == null) || (order.getOrdernum().length() == 0)) {
					sendOrder(dialog, memo);
				} else {
					sendVoice(dialog);
				}
			}
		});

		Button btn_dialog_cancel = (Button) dialog
				.findViewById(R.id.btn_dialog_cancel);
		btn_dialog_cancel.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});

		// Outside taps do not close this dialog, so an accidental tap cannot discard the memo or
		// recording.
		dialog.setCanceledOnTouchOutside(false);
		dialog.show();
	}

	/**
	 * Posts the cart as a new order and keeps the progress dialog up, non-cancelable, until a
	 * response or an early return. On success it either hands over to sendVoice or shows the
	 * success alert, which closes the order dialog and finishes the activity.
	 */
	public void sendOrder(final Dialog dialog, String memo) {

		progressDialog.setMessage("发送订单中，请稍后...");
		progressDialog.setCancelable(false);
		progressDialog.show();

		HashMap<String, ItemLine> itemLines = order.getItemLine();
		Iterator<ItemLine> iterator = itemLines.values().iterator();
		JSONObject jsParams = new JSONObject();
		try {
			jsParams.put("type", "add");
			JSONObject orderParams = new JSONObject();
			orderParams.put("total", order.getTotalCost());
			orderParams.put("memo", memo);
			orderParams.put("userphone", IHDApplication.getInstance().getMobilenum());
			orderParams.put("shopnum", shopnum);
			// The shop, address, house number, receiver and phone come from storeOrder, while the
			// total and the lines come from order.
			orderParams.put("address", storeOrder.getAddress());
			orderParams.put("housenumber", storeOrder.getHousenum());

			// A missing phone stops before any request is sent. The progress dialog closes but the
			// order dialog stays open, so the user can pick an address and confirm again.
			if ((storeOrder.getTelephone() == null)
					|| (storeOrder.getTelephone().length() == 0)) {
				IHDUtils.showMessage("您的收货人电话没有填写");
				if (progressDialog.isShowing()) {
					progressDialog.dismiss();
				}
				return;
			} else {
				orderParams.put("phone", storeOrder.getTelephone());
				orderParams.put("linkman", storeOrder.getReceiverby());
			}
			Float freecharge = IHDApplication.getInstance().getFreeCharge();

			Float charge = 0f;
			// Same rule as the delivery label. Example: a total of 25.0 with a free charge of 30.0
			// sends the stored charge, while a total of 30.0 sends 0.
			if (order.getTotalCost() >= freecharge) {
				charge = 0f;
			} else {
				charge = IHDApplication.getInstance().getCharge();
			}
			orderParams.put("charge", charge);


			jsParams.put("order", orderParams);

			JSONArray orderlines = new JSONArray();
			// One JSON line per cart line, using the quantities and line costs left by addOrder
			// and reduceOrder.
			while (iterator.hasNext()) {
				ItemLine itemLine = iterator.next();
				JSONObject orderline = new JSONObject();
				orderline.put("productnum", itemLine.getItem().getProductnum());
				orderline.put("price", itemLine.getItem().getPrice());
				orderline.put("quantity", itemLine.getAmount());
				orderline.put("proname", itemLine.getItem().getProname());
				orderline.put("spec", itemLine.getItem().getSpec());
				orderline.put("subtotal", itemLine.getLinecost());
				orderline.put("mainimagepath", itemLine.getItem()
						.getMainimagepath());
				orderlines.put(orderline);
			}
			jsParams.put("orderline", orderlines);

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
							if ((retCode != null)
									&& (!retCode.equals("000000"))) {
								String message = response.getString("message");
								// On a server error the progress dialog closes and the order
								// dialog stays open for another try.
								IHDUtils.showMessage(message);
								if (progressDialog.isShowing()) {
									progressDialog.dismiss();
								}
							} else {
								// data holds the new order's number as a string. An empty value is
								// treated as a failed order.
								String ordernum = response.getString("data");
								if (ordernum != null && ordernum.length() > 0) {
									// The new order keeps its number: sendVoice sends it, and
									// the next confirm sends only the voice.
									order.setOrdernum(ordernum);
									// With a recorded file present, the upload starts while the
									// progress dialog is still showing, and sendVoice only updates
									// its message. If the file is gone, the number is kept, so the
									// next confirm goes straight to sendVoice.
									if (voiceFilePath != null) {
										File voiceFile = new File(
												voiceFilePath);
										if (voiceFile.exists()) {
											sendVoice(dialog);
										} else {
											IHDUtils.showMessage("语音文件不存在，请重新录音！");
											if (progressDialog.isShowing()) {
												progressDialog.dismiss();
											}
										}
									} else {
										if (progressDialog.isShowing()) {
											progressDialog.dismiss();
										}
										// Success without a voice resets storeOrder's lines, count
										// and total and forgets the voice path. The alert's only
										// button then closes the order dialog and finishes.
										storeOrder.getItemLine().clear();
										storeOrder.setOrderCount(0);
										storeOrder.setTotalCost(.0);
										voiceFilePath = null;
										new AlertDialog.Builder(
												ShopingcartagainActivity.this)
												.setTitle("提示")
												.setMessage("订单发送成功，马上给您送货哦！")
												.setCancelable(false)
												.setNegativeButton("确定", new android.content.DialogInterface.OnClickListener() {
													@Override
													public void onClick(DialogInterface d, int arg1) {
														dialog.dismiss();
														back(null);
													}
												}).show();
									}
								} else {
									new AlertDialog.Builder(
											ShopingcartagainActivity.this)
											.setTitle("提示")
											.setMessage("订单发送失败，请重试！")
											.setCancelable(false)
											.setNegativeButton("确定", null).show();
									progressDialog.dismiss();
								}
							}
						} catch (JSONException e) {
							e.printStackTrace();
							// A response that cannot be parsed is reported as a network error.
							IHDUtils.showNetErrorMessage();
							if (progressDialog.isShowing()) {
								progressDialog.dismiss();
							}
						}
					}

					@Override
					public void onFailure(int statusCode, Header[] headers,
							Throwable throwable, JSONObject errorResponse) {
						IHDUtils.showNetErrorMessage();
						if (progressDialog.isShowing()) {
							progressDialog.dismiss();
						}
					}

					@Override
					public void onFailure(int statusCode, Header[] headers,
							String responseString, Throwable throwable) {
						IHDUtils.showNetErrorMessage();
						if (progressDialog.isShowing()) {
							progressDialog.dismiss();
						}
					}
				});
	}


	/**
	 * Uploads the recorded voice file for the new order's number. This is also used for retries.
	 */
	public void sendVoice(final Dialog dialog) {

		// From sendOrder the progress dialog is still up. On a retry it was dismissed by the
		// earlier response, so it is shown again here.
		if (!progressDialog.isShowing()) {
			progressDialog.show();
		}
		progressDialog.setMessage("发送语音,请稍后...");
		RequestParams params = new RequestParams();
		// Uses the number that sendOrder stored on order.
		params.put("ordernum", order.getOrdernum());
		params.put("voicetype", "add");
		try {
			// If the file is missing, the error is printed and the upload is still posted without
			// the file part.
			params.put("voicefile", new File(voiceFilePath));
		} catch (FileNotFoundException e1) {
			e1.printStackTrace();
		}
		IHDHttpClient.UploadFile("/dravodex/VoiceService", params,
				new JsonHttpResponseHandler() {

					@Override
					public void onSuccess(int statusCode, Header[] headers,
							JSONObject response) {

						// The progress dialog closes before the response is parsed, so every
						// success-path outcome below starts with it closed.
						if (progressDialog.isShowing()) {
							progressDialog.dismiss();
						}
						try {
							String retCode = response.getString("code");
							if ((retCode != null)
									&& (!retCode.equals("000000"))) {
								String message = response.getString("message");
								IHDUtils.showMessage(message);
							} else {
								// data is a boolean. True resets storeOrder and finishes after the
								// alert. False means the order exists but the voice was not
								// stored, and the user can give up (same reset and finish) or
								// retry.
								boolean ret = response.getBoolean("data");
								if (ret) {
									storeOrder.getItemLine().clear();
									storeOrder.setOrderCount(0);
									storeOrder.setTotalCost(0.0);
									voiceFilePath = null;
									new AlertDialog.Builder(
											ShopingcartagainActivity.this)
											.setTitle("提示")
											.setMessage("订单发送成功，马上给您送货哦！")
											.setCancelable(false)
											.setNegativeButton("确定", new android.content.DialogInterface.OnClickListener() {
												@Override
												public void onClick(DialogInterface d, int arg1) {
													dialog.dismiss();
													back(null);
												}
											}).show();

								} else {
									new AlertDialog.Builder(
											ShopingcartagainActivity.this)
											.setTitle("")
											.setMessage(
													"您的订单已发送成功，但是语音文件发送失败，您可以再次发送！")
											.setCancelable(false)
											.setNegativeButton("取消", new android.content.DialogInterface.OnClickListener() {

														@Override
														public void onClick(
																DialogInterface d,
																int arg1) {
															storeOrder
																	.getItemLine()
																	.clear();
															storeOrder
																	.setOrderCount(0);
															storeOrder
																	.setTotalCost(0.0);
															voiceFilePath = null;
															dialog.dismiss();
															back(null);
														}
													})
											.setPositiveButton("再次发送", new android.content.DialogInterface.OnClickListener() {
														@Override
														public void onClick(
																DialogInterface d,
																int arg1) {
															// The retry keeps order's number, so only the voice
															// is uploaded again and no second order is placed.
															sendVoice(dialog);
														}
													}).show();

								}
							}

						} catch (JSONException e) {
							e.printStackTrace();
						}

					}

					@Override
					public void onFailure(int statusCode, Header[] headers,
							Throwable throwable, JSONObject errorResponse) {
						// After a failed upload the order dialog stays open. Confirming again sees
						// the stored number and calls sendVoice.
						IHDUtils.showNetErrorMessage();
						if (progressDialog.isShowing()) {
							progressDialog.dismiss();
						}
					}

					@Override
					public void onFailure(int statusCode, Header[] headers,
							String responseString, Throwable throwable) {
						IHDUtils.showNetErrorMessage();
						if (progressDialog.isShowing()) {
							progressDialog.dismiss();
						}
					}
				});
	}




	/**
	 * Set when playback starts and cleared in the completion callback.
	 */
	private boolean mIsAudioPlaying = false;
	/**
	 * Set on a release after a recording of nonzero length, and cleared on delete and after a
	 * successful order. sendOrder checks it to decide whether to upload a voice.
	 */
	private String voiceFilePath = null;

	/**
	 * The flag prevents a second player from starting over one that is still playing, and it is
	 * reset only on completion, which releases the player. If prepare throws, the player is
	 * released, the flag stays false and a later tap tries again.
	 */
	private void playRecorder() {
		try {
			if (!mIsAudioPlaying) {
				// A new player is built for each playback, and the completion callback releases
				// it.
				mediaPlayer = new MediaPlayer();
				mediaPlayer.setDataSource(voiceFilePath);
				mediaPlayer.prepare();
				mediaPlayer.start();
				mIsAudioPlaying = true;
				mediaPlayer
						.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
							@Override
							public void onCompletion(MediaPlayer mp) {
								Toast.makeText(ShopingcartagainActivity.this,
										"录音播放完毕。", Toast.LENGTH_SHORT).show();
								mIsAudioPlaying = false;
								mp.release();
							}
						});
			}


		} catch (Exception e) {
			e.printStackTrace();
			if (mediaPlayer != null) {
				mediaPlayer.release();
			}
		}
	}


	/**
	 * The View parameter gives it the signature a layout onClick attribute requires.
	 */
	public void selectAddress(View view) {
		Intent intent = new Intent(this, SelectAddressActivity.class);
		startActivityForResult(intent, REQUEST_CODE_SELECT_ADDR);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only an OK result from the picker is used. Its four extras, read under the keys shown
		// (including "adress"), replace storeOrder's address fields and the label.
		if (requestCode == REQUEST_CODE_SELECT_ADDR
				&& resultCode == Activity.RESULT_OK) {
			String address = data.getExtras().getString("adress");
			String housenumber = data.getExtras().getString("housenumber");
			String linkman = data.getExtras().getString("linkman");
			String phone = data.getExtras().getString("phone");
			storeOrder.setAddress(address);
			storeOrder.setHousenum(housenumber);
			storeOrder.setReceiverby(linkman);
			storeOrder.setTelephone(phone);
			text_address.setText(storeOrder.getAddress() + " "
					+ storeOrder.getHousenum());
		}
	}

	/**
	 * The success dialogs call it with null, which it ignores.
	 */
	public void back(View v) {
		finish();
	}

	/**
	 * Handles press-and-hold recording on the speak control. Returning true from ACTION_DOWN makes
	 * the view receive the later MOVE and UP events of the same gesture, while returning false
	 * ends the gesture there.
	 */
	class PressToSpeakListen implements OnTouchListener {
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				// Without external storage, no recording starts and the rest of the gesture is not
				// delivered.
				if (!(IHDUtils.isExistSdcard())) {
					Toast.makeText(ShopingcartagainActivity.this, "发送语音需要sdcard支持！", Toast.LENGTH_SHORT).show();
					return false;
				}

				try {
					v.setPressed(true);
					recordingContainer.setVisibility(View.VISIBLE);
					recordingHint.setText("手指上滑，取消发送");
					recordingHint.setBackgroundColor(Color.TRANSPARENT);
					// If starting throws, the partial recording is discarded and the overlay
					// hidden, so no path is kept.
					voiceRecorder.startRecording("",
							getApplicationContext());
				} catch (Exception e) {
					e.printStackTrace();
					v.setPressed(false);
					if (voiceRecorder != null)
						voiceRecorder.discardRecording();
					recordingContainer.setVisibility(View.INVISIBLE);
					Toast.makeText(ShopingcartagainActivity.this, "录音失败，请重试！", Toast.LENGTH_SHORT).show();
					return false;
				}

				return true;
			case MotionEvent.ACTION_MOVE: {
				// sliding above the button cancels the recording on release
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
				// Touch coordinates are relative to the view, so a negative y on release means the
				// finger ended above it. In that case the recording is thrown away.
				if (event.getY() < 0) {
					voiceRecorder.discardRecording();
				} else {
					int length = voiceRecorder.stopRecording();
					// A zero length counts as too short. The path is left as it was, so an earlier
					// successful recording stays playable.
					if (length > 0) {
						voiceFilePath = voiceRecorder.getVoiceFilePath();
						layout_playvoice.setVisibility(LinearLayout.VISIBLE);
					}else{
						Toast.makeText(getApplicationContext(), "录音时间太短", Toast.LENGTH_SHORT).show();
					}
				}

				return true;
			// Other actions, such as a cancelled gesture, hide the overlay and discard the
			// recording.
			default:
				recordingContainer.setVisibility(View.INVISIBLE);
				if (voiceRecorder != null)
					voiceRecorder.discardRecording();
				return false;
			}
		}
	}

	/**
	 * Rows are ItemLine objects passed as Object[]. The resource id given to the constructor does
	 * not affect rows, because getView inflates its own row layout.
	 */
	public class ShopCartAdapter extends ArrayAdapter<Object> {
		private LayoutInflater inflater;

		public ShopCartAdapter(Context context, int textViewResourceId,
				Object[] objects) {
			super(context, textViewResourceId, objects);
			inflater = LayoutInflater.from(context);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ShopCartViewHolder holder;
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.row_shop_cart_list,
						parent, false);

				holder = new ShopCartViewHolder();
				holder.image_item = (ImageView) convertView
						.findViewById(R.id.image_item);
				// Listeners are attached once per inflated row. They read the position from the
				// view's tag, which is reset on every bind, so a recycled row acts on the line it
				// currently shows.
				holder.image_item.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View view) {

						int pos = (Integer) view.getTag();

						ItemLine line = (ItemLine) getItem(pos);
						if (line != null) {
							showItemDetail(line.getItem());
						}
					}
				});

				holder.text_itemname = (TextView) convertView
						.findViewById(R.id.text_itemname);
				holder.text_price = (TextView) convertView
						.findViewById(R.id.text_price);
				holder.text_spec = (TextView) convertView
						.findViewById(R.id.text_spec);
				holder.text_linecost = (TextView) convertView
						.findViewById(R.id.text_linecost);

				holder.text_linecount = (TextView) convertView
						.findViewById(R.id.text_linecount);
				holder.text_reduce = (TextView) convertView
						.findViewById(R.id.text_reduce);
				holder.text_reduce.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View view) {

						int pos = (Integer) view.getTag();

						ItemLine line = (ItemLine) getItem(pos);
						if (line != null) {
							reduceOrder(line.getItem());
							// freshShopCart2 installs a new adapter, so each change rebuilds the
							// whole list and also clears order's number.
							freshShopCart2(order);
						}
					}
				});

				holder.text_add = (TextView) convertView
						.findViewById(R.id.text_add);

				holder.text_add.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View view) {
						int pos = (Integer) view.getTag();

						ItemLine line = (ItemLine) getItem(pos);
						if (line != null) {
							addOrder(line.getItem());
							freshShopCart2(order);
						}
					}
				});
				convertView.setTag(holder);
			} else {
				holder = (ShopCartViewHolder) convertView.getTag();
			}

			ItemLine itemLine = (ItemLine) getItem(position);

			// Tags must be set on every bind, since the listeners above rely on them for the row's
			// current position.
			holder.text_add.setTag(position);
			holder.text_reduce.setTag(position);
			holder.image_item.setTag(position);

			String mp = itemLine.getItem().getMainimagepath();
			if (mp != null) {
				final String headPicURI = "http://fs.shop.example:6201/shop/product/"
						+ mp;
				imageLoader.displayImage(headPicURI, holder.image_item, options);
			}

			holder.text_itemname.setText(itemLine.getItem().getProname());
			holder.text_price.setText(String.format("￥%.2f", itemLine.getItem()
					.getPrice()));
			holder.text_spec.setText(itemLine.getItem().getSpec());

			holder.text_linecount.setText(itemLine.getAmount() + "");
			holder.text_linecost.setText(String.format("共￥%.2f",
					itemLine.getLinecost()));
			return convertView;
		}
	}

	/**
	 * Caches a row's child views on the row's tag so recycled rows skip findViewById.
	 */
	static class ShopCartViewHolder {
		ImageView image_item;
		TextView text_itemname;
		TextView text_price;
		TextView text_spec;
		TextView text_linecost;

		TextView text_add;
		TextView text_linecount;
		TextView text_reduce;
	}

}
