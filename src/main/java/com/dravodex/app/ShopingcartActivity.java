/*
 * Runs the shopping-cart screen over the StoreOrder held by IHDApplication, which this activity
 * reads, edits and submits. onCreate loads the receiver's default address, and each onStart draws
 * the cart and reloads the shop's hours, charges and pay options, then draws the cart again. Row
 * buttons change quantities through addOrder and reduceOrder, and freshShopCart redraws after each
 * change. The order button checks the address and opens the orderItem dialog, where a voice note
 * may be recorded. Confirming posts the order with sendOrder, uploads any voice file with
 * sendVoice using the returned order number, and then ends in gotoUserOrder.
 */
package com.dravodex.app;

import android.app.Dialog;
import android.content.Context;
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
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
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
import com.zf.iosdialog.widget.AlertDialog;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.HashMap;
import java.util.Iterator;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 
 * 购物车页面
 * 
 */
public class ShopingcartActivity extends BaseActivity {
	/**
	 * Image options shared by the cart rows and the item detail dialog: one default image for
	 * loading, empty and failed states, disk caching only, and RGB_565 bitmaps.
	 */
	private DisplayImageOptions options;
	private ListView list_shopcart;  // 购物车listview
	/**
	 * The order taken from IHDApplication in onCreate; cart lines, totals, address and pay type
	 * are all written to this object, and addOrder and reduceOrder pass it back with
	 * setStoreOrder.
	 */
	private StoreOrder storeOrder;
	private TextView text_totalcost;
	private Button btn_order;  // 下单按钮
	private CustomProgressDialog progressDialog;
	private TextView text_freesend;
	private TextView text_scope;
	private TextView text_time2;
	private TextView text_payoffline;   // 货到付款
	private TextView text_payonline;  // 在线支付
	private TextView text_sendcharge;  // 配送费
	private TextView text_address;  // 配送地址
	private RelativeLayout recordingContainer;
	private TextView recordingHint;
	private ScrollView scrollview;
	private ImageView micImage;
	/**
	 * Request code sent by selectAddress and checked in onActivityResult, so only the address
	 * picker's reply updates the address.
	 */
	public static int REQUEST_CODE_SELECT_ADDR = 10;
	private StoreOrder order;
	private LinearLayout layout_playvoice;  // 播放录音
	private TextView text_play_voice;  // 播放语音
	private TextView text_voice_delete;  // 删除语音
	private MediaPlayer mediaPlayer;  // 音频播放器
	/**
	 * Guards playRecorder so a tap during playback does not start a second player; the completion
	 * listener sets it back to false.
	 */
	private boolean mIsAudioPlaying = false; // 是否音频播放

	/**
	 * Handed to each VoiceRecorder built in orderItem; msg.what picks a frame from micImages, so
	 * it must lie between 0 and 13.
	 */
	private Handler micImageHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			micImage.setImageDrawable(micImages[msg.what]);
		}
	};
	private Drawable[] micImages;
	private VoiceRecorder voiceRecorder;
	/**
	 * Null means no voice note is kept; set only when a recording of positive length ends, and
	 * cleared on delete, in gotoUserOrder and after a failed voice upload. sendOrder uploads a
	 * voice note only when this is not null.
	 */
	private String voiceFilePath = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_shopingcart);
		// Must run before the order button or fetchDefaultAddr can touch storeOrder.
		storeOrder = IHDApplication.getInstance().getStoreOrder();
		progressDialog = CustomProgressDialog.createDialog(this);
		options = new DisplayImageOptions.Builder()
				.showImageOnLoading(R.drawable.default_image)
				.showImageForEmptyUri(R.drawable.default_image)
				.showImageOnFail(R.drawable.default_image)
				.resetViewBeforeLoading(true).cacheInMemory(false)
				.cacheOnDisk(true).bitmapConfig(Bitmap.Config.RGB_565).build();
		
		// Fourteen frames for the recording animation, in order, so that index n of the array
		// matches handler message n.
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
		
		list_shopcart = (ListView)findViewById(R.id.list_shopcart);
		text_totalcost = (TextView)findViewById(R.id.text_totalcost);
		text_freesend = (TextView)findViewById(R.id.text_freesend);
		text_address = (TextView)findViewById(R.id.text_address);
		text_sendcharge = (TextView)findViewById(R.id.text_sendcharge);
		text_payonline = (TextView)findViewById(R.id.text_payonline);
		text_payoffline = (TextView)findViewById(R.id.text_payoffline);
		
		btn_order = (Button)findViewById(R.id.btn_order);
		// A blank address such as "  " is rejected like a null one, because it is trimmed before
		// its length is checked; the dialog's button only closes the alert.
		btn_order.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				String addr = storeOrder.getAddress();
				if (addr==null || addr.trim().length()==0){
					new AlertDialog(ShopingcartActivity.this).builder()
					.setTitle("提示").setMsg("收货地址不能为空！")
					.setPositiveButton("确定", new View.OnClickListener() {
						@Override
						public void onClick(View v) {
						}
					}).show();
					return;
				}
				orderItem();
			}
		});
		scrollview = (ScrollView)findViewById(R.id.scrollview);
		// Runs once per creation, while the shop details reload on every onStart.
		fetchDefaultAddr();
	}

	@Override
	protected void onStart() {
		super.onStart();
		// freshShopCart draws at once with the charges IHDApplication already holds, and
		// timescope's reply draws again with fresh values; an empty cart closes the screen here.
		timescope();
		freshShopCart();
	}


	/**
	 * Loads the shop's hours, delivery scope, charges and pay options. It runs on every onStart, and
	 * its reply draws the cart totals again with the current values.
	 */
	public void timescope(){
		// Posts {"type":"getShopDetail","shopnum":<shop number>}; the reply updates the charges
		// stored in IHDApplication and sets the pay option views.
		String shopnum = IHDApplication.getInstance().getShopnum();
		JSONObject jsParams = new JSONObject();
		try {
			jsParams.put("type", "getShopDetail");
			jsParams.put("shopnum", shopnum);
		} catch (JSONException e1) {
			e1.printStackTrace();
		}
		IHDHttpClient.postJson(this, "/dravodex/UserService", jsParams, new JsonHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers,
					JSONObject response) {
				try {
					String retCode = response.getString("code");
					// Any code other than "000000" counts as an error; the message is read but not
					// shown, and nothing on screen changes.
					if (retCode != null && !retCode.equals("000000")) {
						response.getString("message");
					} else {
						JSONObject jsonObject = response.getJSONObject("data");
						String starttime = IHDUtils.getJsonString(jsonObject, "starttime");
						String endtime = IHDUtils.getJsonString(jsonObject, "endtime");
						String scope = IHDUtils.getJsonString(jsonObject,"scope");
						TextView text_time2 = (TextView)findViewById(R.id.time2);
						text_time2.setText(" "+starttime+"-"+endtime);
						TextView text_scope = (TextView)findViewById(R.id.scope);
						text_scope.setText(" "+scope);
						// Missing numbers fall back to 0. startcharge becomes the minimum order
						// amount checked in freshShopCart, freecharge is the total at which
						// delivery is free, and charge is the fee below it.
						Double freecharge = IHDUtils.getJsonDouble(jsonObject,"freecharge",0d);
						Double charge = IHDUtils.getJsonDouble(jsonObject,"charge",0d);
						Double sendcharge = IHDUtils.getJsonDouble(jsonObject,"startcharge",0d);
						//重置当前配送费，在线支付和货到付款方式默认选可用的第一个
						IHDApplication.getInstance().setSendCharge(sendcharge.floatValue());
						IHDApplication.getInstance().setCharge(charge.floatValue());
						IHDApplication.getInstance().setFreeCharge(freecharge.floatValue());
						String payoffline = IHDUtils.getJsonStringNull(jsonObject,"payoffline");
						String payonline = IHDUtils.getJsonStringNull(jsonObject,"payonline");
						// Cases: payoffline null or "是" takes the else branch, which selects cash
						// on delivery (paytype "0") and shows online pay unselected only when
						// payonline is "是". Any other payoffline value with payonline "是" hides
						// the offline option and selects online (paytype "1"); with neither,
						// online is hidden and the offline view stays visible and selected with
						// paytype "0".
						if(payoffline!=null&&!payoffline.equals("是")){
							if(payonline!=null&&payonline.equals("是")){
								IHDApplication.getInstance().setPayoffline("否");
								text_payoffline.setVisibility(View.GONE);
								storeOrder.setPaytype("1");
								IHDApplication.getInstance().setPayonline("是");
								text_payonline.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.selected), null, null, null);
								text_payonline.setTextColor(getResources().getColor(R.color.main_green));
							}else{
								//在线和货到都没有
								storeOrder.setPaytype("0");
								IHDApplication.getInstance().setPayoffline("否");
								text_payonline.setVisibility(View.GONE);
								text_payoffline.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.selected), null, null, null);
								text_payoffline.setTextColor(getResources().getColor(R.color.main_green));
							}
						}else{
							IHDApplication.getInstance().setPayoffline("是");
							text_payoffline.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.selected), null, null, null);
							text_payoffline.setTextColor(getResources().getColor(R.color.main_green));
							storeOrder.setPaytype("0");
							if(payonline!=null&&payonline.equals("是")){
								IHDApplication.getInstance().setPayonline("是");
								text_payonline.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.unselected), null, null, null);
								text_payonline.setTextColor(getResources().getColor(R.color.text_list_item_title));
							}else{
								IHDApplication.getInstance().setPayonline("否");
								text_payonline.setVisibility(View.GONE);
							}
						}
						// Redraws with the new minimum, threshold and fee, since freshShopCart
						// reads them from IHDApplication.
						freshShopCart();
					}
				} catch (JSONException e) {
					e.printStackTrace(); 
				}
			}
			// Both failure handlers do nothing, so the screen keeps the charges and pay options it
			// already had.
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
	 * 加载收货地址
	 */
	public void fetchDefaultAddr(){
		JSONObject jsParams = new JSONObject();
		try {
			// Posts the user's phone with type getDefaultAddr; a successful reply fills the four
			// receiver fields of storeOrder.
			jsParams.put("userphone", IHDApplication.getInstance().getMobilenum());
			jsParams.put("type", "getDefaultAddr");
		} catch (JSONException e1) {
			e1.printStackTrace();
		}
		IHDHttpClient.postJson(this, "/dravodex/ReceiveaddrService", jsParams, new JsonHttpResponseHandler() {

			@Override
			public void onSuccess(int statusCode, Header[] headers,
					JSONObject response) {
				try {
					String retCode = response.getString("code");
					// On an error code the message is read and dropped, and the address stays as
					// it was.
					if (retCode != null && !retCode.equals("000000")) {
						String message = response.getString("message");
					} else {
						JSONObject jsonObject = response.getJSONObject("data");
						// getJSONObject throws JSONException when data is missing or not an
						// object, and the catch below only logs it.
						if(jsonObject!=null){
							String address = IHDUtils.getJsonString(jsonObject,"address");
							String housenum = IHDUtils.getJsonString(jsonObject,"housenumber");
							String receiver = IHDUtils.getJsonString(jsonObject,"linkman");
							String telephone = IHDUtils.getJsonString(jsonObject,"phone");
							// These are the fields sendOrder later puts into the order; the label
							// shows address and house number joined by a space.
							storeOrder.setAddress(address);
							storeOrder.setHousenum(housenum);
							storeOrder.setReceiverby(receiver);
							storeOrder.setTelephone(telephone);
							text_address.setText(storeOrder.getAddress()+" "+storeOrder.getHousenum());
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
	 * 更新下单购物车内的商品数据
	 */
	public void freshShopCart() {
		// The last line removed by reduceOrder leads here, and back finishes the activity with
		// RESULT_OK.
		if((storeOrder.getOrderCount())==0){
			back(null);
		}else{
			// Clearing the order number on each redraw makes the next confirm post a new order
			// rather than only retry the voice upload.
			storeOrder.setOrdernum(null);
			// Rows follow the HashMap's iteration order, not the order in which items were added.
			Object[] itemlines = storeOrder.getItemLine().values().toArray();
			// A new adapter is built on every redraw, so the position tags on row views always
			// refer to this array.
			list_shopcart.setAdapter(new ShopCartAdapter(this,1,itemlines));
			text_totalcost.setText(String.format("共￥%.2f",storeOrder.getTotalCost()));

			TextView text_freesend3 = (TextView)findViewById(R.id.text_freesend3);
			//起送差额
			Float startCharge = IHDApplication.getInstance().getSendCharge();
			// Example: minimum 20 and total 12.5 give a gap of 7.5, shown as "还差￥7.50,起送", and the
			// order button is hidden; at a total of 20 or more the hint is hidden and the button
			// shown.
			Double gap = startCharge - storeOrder.getTotalCost();
			text_freesend3.setText(String.format("还差￥%.2f,起送",gap));
			if(startCharge<=storeOrder.getTotalCost()){
				text_freesend3.setVisibility(View.INVISIBLE);
				btn_order.setVisibility(View.VISIBLE);
			}else{
				text_freesend3.setVisibility(View.VISIBLE);
				btn_order.setVisibility(View.INVISIBLE);
			}
			
			// A threshold of 0 shows the plain free-delivery text; that format string has no
			// placeholder, so the extra argument is ignored.
			Float freecharge = IHDApplication.getInstance().getFreeCharge();
			if(freecharge!=null&&freecharge!=0){
				text_freesend.setText(String.format("满￥%.0f，免费送货", freecharge != null ? freecharge : 0));
			}else{
				text_freesend.setText(String.format("免费送货", freecharge != null ? freecharge : 0));
			}
			// Example: threshold 30 and total 25 show the fee, such as "￥5.00"; a total of 30
			// shows "免费". With a threshold of 0, every total shows free delivery.
			if(storeOrder.getTotalCost()>=freecharge){
				text_sendcharge.setText("免费");
			}else if(storeOrder.getTotalCost()<freecharge){
				Float charge = IHDApplication.getInstance().getCharge();
				text_sendcharge.setText(String.format("￥%.2f", charge));
			}
		}
	}

	/**
	 * 下单商品listview的Adapter类
	 */
	public class ShopCartAdapter  extends ArrayAdapter<Object>{
		private LayoutInflater inflater;
		public ShopCartAdapter(Context context, int textViewResourceId,
				Object[] objects) {
			super(context, textViewResourceId, objects);
			inflater = LayoutInflater.from(context);
		}
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ShopCartViewHolder holder;
			// Listeners are attached only when a row is inflated; they read the row's position
			// from the view tag set on each bind, so a recycled row acts on the line it now shows.
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.row_shop_cart_list, parent, false);
				holder = new ShopCartViewHolder();
				holder.image_item = (ImageView) convertView.findViewById(R.id.image_item);
				holder.image_item.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						int pos = (Integer)view.getTag();
						ItemLine line = (ItemLine)getItem(pos);
						if(line!=null){
							showItemDetail(line.getItem());
						}
					}
				});
				holder.text_itemname = (TextView) convertView.findViewById(R.id.text_itemname);
				holder.text_price = (TextView) convertView.findViewById(R.id.text_price);
				holder.text_spec = (TextView) convertView.findViewById(R.id.text_spec);
				holder.text_linecost = (TextView) convertView.findViewById(R.id.text_linecost);
				holder.text_linecount = (TextView) convertView.findViewById(R.id.text_linecount);
				holder.text_reduce = (TextView) convertView.findViewById(R.id.text_reduce);
				holder.text_reduce.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						int pos = (Integer)view.getTag();
						ItemLine line = (ItemLine)getItem(pos);
						if(line!=null){
					        // Redraws after the change, which replaces the adapter and closes the
					        // screen if the cart became empty.
					        reduceOrder(line.getItem());
							freshShopCart();
						}
					}
				});
				holder.text_add = (TextView) convertView.findViewById(R.id.text_add);
				holder.text_add.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						int pos = (Integer)view.getTag();
						ItemLine line = (ItemLine)getItem(pos);
						if(line!=null){
							// addOrder may refuse because of the purchase limit and show a toast;
							// the redraw runs either way.
							addOrder(line.getItem());
							freshShopCart();
						}
					}
				});
				convertView.setTag(holder);
			} else {
				holder = (ShopCartViewHolder) convertView.getTag();
			}
			ItemLine itemLine = (ItemLine)getItem(position);
			// Set on every bind, including recycled rows, so the click handlers above always find
			// the current position.
			holder.text_add.setTag(Integer.valueOf(position));
			holder.text_reduce.setTag(Integer.valueOf(position));
			holder.image_item.setTag(Integer.valueOf(position));
			String mp = itemLine.getItem().getMainimagepath();
			// Without an image path no load is started for this row.
			if (mp != null) {
				String headPicURI = "http://fs.shop.example:6201/shop/product/" + mp;
				imageLoader.displayImage(headPicURI, holder.image_item,options);
			}
			holder.text_itemname.setText(itemLine.getItem().getProname());
			// Items flagged "是" show the sale price in the sale colour, others the regular price;
			// addOrder and reduceOrder pick the unit cost the same way.
			if(itemLine.getItem().getInsale().equals("是")){
				holder.text_price.setText(String.format("￥%.2f", itemLine.getItem().getSaleprice()));
				holder.text_price.setTextColor(getResources().getColor(R.color.btn_logout_sale));
			}else{
				holder.text_price.setText(String.format("￥%.2f", itemLine.getItem().getPrice()));
				holder.text_price.setTextColor(getResources().getColor(R.color.text_list_item_title));
			}
			holder.text_spec.setText(itemLine.getItem().getSpec());
			// Count and line cost come from the ItemLine that addOrder and reduceOrder keep up to
			// date.
			holder.text_linecount.setText(itemLine.getAmount()+"");
			holder.text_linecost.setText(String.format("共￥%.2f", itemLine.getLinecost()));
			return convertView;
		}
		
	}

	/**
	 * Holds one row's views so getView finds them through the row's tag instead of looking them up
	 * again.
	 */
	static class ShopCartViewHolder {
		ImageView image_item;
		TextView text_itemname;
		TextView text_price;
		TextView text_spec;
		TextView text_reduce;
		TextView text_linecount;
		TextView text_add;
		TextView text_linecost;
	}

	/**
	 * 显示商品详情
	 * @param storeItem
	 */
	public void showItemDetail(Item storeItem){
		// A read-only detail dialog: the add, reduce and count views are hidden, so it never
		// changes the cart.
		final Dialog dialog = new Dialog(this, R.style.CommonDialog);
		dialog.setContentView(R.layout.dialog_itemdetail);
		//设置dialog的宽度
		int mScreenWidth = IHDUtils.getScreenWidth(this);
		// Width is the screen width less 60 pixels; height wraps the content.
		dialog.getWindow().setLayout(mScreenWidth - 60, ViewGroup.LayoutParams.WRAP_CONTENT);    
		
		ImageView image_itempic = (ImageView)dialog.findViewById(R.id.image_itempic);
		TextView text_itemname = (TextView)dialog.findViewById(R.id.text_itemname);
		TextView text_price = (TextView)dialog.findViewById(R.id.text_price);
		TextView text_spec = (TextView)dialog.findViewById(R.id.text_spec);
		TextView text_linecost = (TextView)dialog.findViewById(R.id.text_linecost);
		TextView text_reduce = (TextView)dialog.findViewById(R.id.text_reduce);
		TextView text_count = (TextView)dialog.findViewById(R.id.text_count);
		TextView text_add = (TextView)dialog.findViewById(R.id.text_add);
		TextView text_brand = (TextView)dialog.findViewById(R.id.text_brand);
		TextView text_spec2 = (TextView)dialog.findViewById(R.id.text_spec2);
		TextView text_shelflife = (TextView)dialog.findViewById(R.id.text_shelflife);
		TextView text_memo = (TextView)dialog.findViewById(R.id.text_memo);
		ListView view = (ListView)dialog.findViewById(R.id.list_item_longdesc);
		text_reduce.setVisibility(View.GONE);
		text_add.setVisibility(View.GONE);
		text_count.setVisibility(View.GONE);

		String mp = storeItem.getMainimagepath();
		if (mp != null) {
			String headPicURI = "http://fs.shop.example:6201/shop/product/" + mp;
			imageLoader.displayImage(headPicURI, image_itempic,options);
		}
		text_itemname.setText(storeItem.getProname());
		text_spec.setText(storeItem.getSpec());
		if(storeItem.getInsale().equals("是")){
			text_price.setText(String.format("特价:￥%.2f", storeItem.getSaleprice()));
			text_price.setTextColor(getResources().getColor(R.color.btn_logout_sale));
		}else{
			text_price.setText(String.format("￥%.2f", storeItem.getPrice()));
			text_price.setTextColor(getResources().getColor(R.color.main_green));
		}
		text_brand.setText(storeItem.getBrand());
		text_spec2.setText(storeItem.getSpec());
		text_shelflife.setText(storeItem.getShelflife());  
		text_memo.setText(storeItem.getMemo());
		// Lines are keyed by product number; a product not in the cart shows a cost of 0 and a
		// count of 0.
		ItemLine itemLine = storeOrder.getItemLine().get(storeItem.getProductnum());
		if (itemLine == null) {
			text_linecost.setText("共￥0");
			text_count.setText("0");
		} else {
			text_linecost.setText(String.format("共￥%.2f", itemLine.getLinecost()));
			text_count.setText(""+itemLine.getAmount());
		}
		//"确定"按钮
		Button btn_dialog_confirm = (Button)dialog.findViewById(R.id.btn_dialog_confirm);
		btn_dialog_confirm.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		//"X"关闭按钮
		ImageView image_closedetail = (ImageView)dialog.findViewById(R.id.image_closedetail);
		image_closedetail.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		// Besides the two buttons, a touch outside the dialog also closes it.
		dialog.setCanceledOnTouchOutside(true);
		dialog.show();
	}

	/**
	 * 减少购买的商品
	 * @param storeitem
	 * @return
	 */
	public int reduceOrder(Item storeitem){
		// Takes one unit off an item's line and returns the new amount. Example: amount 3, unit
		// price 4.5, line cost 13.5 become amount 2 and line cost 9.0, while the order total drops
		// by 4.5 and the count by 1. An item not in the cart changes nothing and returns 0.
		int orderCount = storeOrder.getOrderCount();
		Double totalCost = storeOrder.getTotalCost();
		int amount = 0;
		HashMap<String, ItemLine> itemLines = storeOrder.getItemLine();
		if(itemLines.containsKey(storeitem.getProductnum())){
			ItemLine itemLine = itemLines.get(storeitem.getProductnum());
			amount = itemLine.getAmount();
			if(amount-1>0){
				itemLine.setAmount(amount-1);
				Double cost;
				// The unit cost follows the sale flag, as in addOrder and sendOrder, so line costs
				// and the total stay in step.
				if(storeitem.getInsale().equals("是")){
					cost = storeitem.getSaleprice().doubleValue();
				}else{
					cost = storeitem.getPrice().doubleValue();
				}
				itemLine.setLinecost(itemLine.getLinecost()-cost);
				storeOrder.setOrderCount(orderCount - 1);
				storeOrder.setTotalCost(totalCost - cost);
			}else{
				// Last unit: the whole line cost comes off the total and the line leaves the map,
				// so amount 1 becomes 0 and 0 is returned.
				storeOrder.setTotalCost(totalCost - itemLine.getLinecost());
				itemLines.remove(storeitem.getProductnum());
				itemLine.setAmount(amount-1);
				storeOrder.setOrderCount(orderCount - 1);
			}
			// Passes the changed order back to IHDApplication.
			IHDApplication.getInstance().setStoreOrder(storeOrder);
			amount = itemLine.getAmount();
		}
		return amount;
	}

	/**
	 * 增加购买的商品
	 * @param storeitem
	 * @return
	 */
	public int addOrder(Item storeitem){
		// Adds one unit of an item and returns the new amount. An existing line on sale with a
		// nonzero limit refuses once the amount reaches it: with limit 2 and amount 2 a toast is
		// shown and 2 comes back unchanged.
		int orderCount = storeOrder.getOrderCount();
		Double totalCost = storeOrder.getTotalCost();
		// This new line is used only when the product is not yet in the map; otherwise it is
		// replaced by the existing line.
		ItemLine itemLine = new ItemLine();
		int amount = 0;
		Long limitpurchase = storeitem.getLimitpurchase();
		HashMap<String, ItemLine> itemLines = storeOrder.getItemLine();
		if(itemLines.containsKey(storeitem.getProductnum())){
			itemLine = itemLines.get(storeitem.getProductnum());
			amount = itemLine.getAmount();
			if(storeitem.getInsale().equals("是")){
				//特价有件数限制为0时，不限制购买数量
				if(limitpurchase!=0&&amount>=limitpurchase){
					Toast.makeText(getApplicationContext(),"每人限量购买"+limitpurchase+"个,再看看其他商品吧~",Toast.LENGTH_SHORT).show();
					return amount;
				}
			}
			itemLine.setAmount(amount + 1);
			Double cost;
			if(storeitem.getInsale().equals("是")){
				cost = storeitem.getSaleprice().doubleValue();
			}else{
				cost = storeitem.getPrice().doubleValue();
			}
			
			itemLine.setLinecost(itemLine.getLinecost() + cost);
			storeOrder.setOrderCount(orderCount + 1);
			storeOrder.setTotalCost(totalCost + cost);
		}else{
			// First unit of a product: amount 1, line cost one unit, keyed by product number.
			itemLine.setProductnum(storeitem.getProductnum());
			itemLine.setItem(storeitem);
			itemLine.setAmount(1);
			Double cost;
			if(storeitem.getInsale().equals("是")){
				cost = storeitem.getSaleprice().doubleValue();
			}else{
				cost = storeitem.getPrice().doubleValue();
			}
			itemLine.setLinecost(cost);
			itemLines.put(storeitem.getProductnum(), itemLine);
			storeOrder.setOrderCount(orderCount + 1);
			storeOrder.setTotalCost(totalCost + cost);
		}
		IHDApplication.getInstance().setStoreOrder(storeOrder);
		// Read after either branch, so the result is the line's new amount.
		amount = itemLine.getAmount();
		return amount;
	}

	/**
	 *  确定下单按钮
	 */
	public void orderItem(){
		// Builds the order confirmation dialog with a memo field, hold-to-speak recording,
		// playback and delete of the voice note, and confirm and cancel buttons.
		final Dialog dialog = new Dialog(this, R.style.CommonDialog);
		dialog.setContentView(R.layout.dialog_orderitem);
		//设置dialog的宽度
		int mScreenWidth = IHDUtils.getScreenWidth(this);    
		dialog.getWindow().setLayout(mScreenWidth - 90, ViewGroup.LayoutParams.WRAP_CONTENT);
		//语音按钮
		final TextView edit_talk = (TextView)dialog.findViewById(R.id.edit_talk);
		final TextView text_press_speak = (TextView)dialog.findViewById(R.id.text_press_speak);
		// A new recorder is made each time the dialog opens, bound to micImageHandler for the
		// animation frames.
		voiceRecorder = new VoiceRecorder(micImageHandler);
		if(voiceRecorder!=null){
			text_press_speak.setOnTouchListener(new PressToSpeakListen());  // 按住说话
		}
		
		// These fields now point at the latest dialog's views, which the touch listener and the
		// delete handler use.
		recordingContainer =(RelativeLayout)dialog.findViewById(R.id.recording_container);
		recordingHint = (TextView)dialog.findViewById(R.id.recording_hint);
		micImage = (ImageView)dialog.findViewById(R.id.mic_image);
		layout_playvoice  = (LinearLayout)dialog.findViewById(R.id.layout_playvoice);
		text_play_voice  = (TextView)dialog.findViewById(R.id.text_play_voice);
		text_play_voice.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				playRecorder();
			}
		});
		text_voice_delete = (TextView)dialog.findViewById(R.id.text_voice_delete);
		text_voice_delete.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
                        // After confirmation the voice file is deleted, the play row is hidden,
                        // and the path is cleared, so sendOrder skips the upload.
                        new AlertDialog(ShopingcartActivity.this).builder()
                        .setTitle("删除语音消息").setMsg("确定删除语音消息吗？")
                        .setPositiveButton("确定", new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                	PathUtil.deleteVoiceFile(voiceFilePath);
                					layout_playvoice.setVisibility(View.GONE);
                					voiceFilePath = null;
                                }
                        }).setNegativeButton("取消", new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                }
                        }).show();
			}
		});

		//"确定"按钮
		Button btn_dialog_confirm = (Button)dialog.findViewById(R.id.btn_dialog_confirm);
		btn_dialog_confirm.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// When an order number is already set, the order was accepted earlier, so this tap
				// only retries the voice upload and does not post the order again.
				String memo = edit_talk.getText().toString();
				if (storeOrder.getOrdernum()!=null && storeOrder.getOrdernum().length()!=0){
					sendVoice(dialog);
				}else{
					sendOrder(dialog,memo);
				}
			}
		});
		//“取消”按钮
		Button btn_dialog_cancel = (Button)dialog.findViewById(R.id.btn_dialog_cancel);
		btn_dialog_cancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		// Only the cancel button or a successful send closes this dialog.
		dialog.setCanceledOnTouchOutside(false);
		dialog.show();
	}
	
	/**
	 * 提交订单
	 */
	public void sendOrder(final Dialog dialog,String memo){
		// The progress dialog cannot be dismissed with the back key while the order is being sent.
		progressDialog.setMessage("发送订单中，请稍后...");
		progressDialog.setCancelable(false); //返回键不能取消
		progressDialog.show();
		
		HashMap<String, ItemLine> itemLines = storeOrder.getItemLine();
		Iterator<ItemLine> iterator = itemLines.values().iterator();
		JSONObject jsParams = new JSONObject();
		try {
			jsParams.put("type", "add");
			//order
			JSONObject orderParams = new JSONObject();
			// Body shape: {"type":"add","order":{total, memo, userphone, shopnum, address,
			// housenumber, phone, linkman, charge, paytype},"orderline":[...]}.
			orderParams.put("total", storeOrder.getTotalCost());
			orderParams.put("memo", memo);
			orderParams.put("userphone", IHDApplication.getInstance().getMobilenum());
			orderParams.put("shopnum", IHDApplication.getInstance().getShopnum());
			orderParams.put("address", storeOrder.getAddress());
			orderParams.put("housenumber", storeOrder.getHousenum());
			// With no receiver phone, nothing is sent; the progress dialog closes and the order
			// dialog stays open.
			if(storeOrder.getTelephone()==null||storeOrder.getTelephone().length()==0){
				IHDUtils.showMessage("您的收货人电话没有填写");
				if(progressDialog.isShowing()){
					progressDialog.dismiss();
				}
				return;
			}
			orderParams.put("phone", storeOrder.getTelephone());
			orderParams.put("linkman", storeOrder.getReceiverby());
			//发送每单配送费
			Float freecharge = IHDApplication.getInstance().getFreeCharge();
			Float charge;
			// Same rule as freshShopCart: with threshold 30, a total of 30 or more sends charge 0
			// and a total of 25 sends the stored fee.
			if(storeOrder.getTotalCost()>=freecharge){
				charge = 0f;
			}else{
				charge = IHDApplication.getInstance().getCharge();
			}
			orderParams.put("charge", charge);
			orderParams.put("paytype", storeOrder.getPaytype());  // 支付方式
			jsParams.put("order", orderParams);
			//orderline
			JSONArray orderLinesParams = new JSONArray();
			// One entry per cart line, with the unit price chosen by the sale flag, the quantity,
			// and the line cost as subtotal.
			while (iterator.hasNext()) {
				ItemLine itemLine = iterator.next();
				JSONObject orderline = new JSONObject();
				orderline.put("productnum", itemLine.getItem().getProductnum());
				if(itemLine.getItem().getInsale().equals("是")){
					orderline.put("price", itemLine.getItem().getSaleprice());
				}else{
					orderline.put("price", itemLine.getItem().getPrice());
				}
				orderline.put("quantity", itemLine.getAmount());
				orderline.put("proname", itemLine.getItem().getProname());
				orderline.put("spec", itemLine.getItem().getSpec());
				orderline.put("subtotal", itemLine.getLinecost());
				orderline.put("mainimagepath", itemLine.getItem().getMainimagepath());
				orderLinesParams.put(orderline);
			}
			jsParams.put("orderline", orderLinesParams);
		} catch (JSONException e1) {
			e1.printStackTrace();
		}
		IHDHttpClient.postJson(this, "/dravodex/OrderService", jsParams, new JsonHttpResponseHandler() {

			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
				try {
					String retCode = response.getString("code");
					// An error code shows the server's message and closes the progress dialog; the
					// order dialog stays open for another try.
					if (retCode != null && !retCode.equals("000000")) {
						String message = response.getString("message");
						IHDUtils.showMessage(message);
						if(progressDialog.isShowing()){
							progressDialog.dismiss();
						}
					} else {
						// data holds the new order number; it is stored on the shared order so
						// sendVoice can read it.
						String ordernum = response.getString("data");
						if(ordernum!=null&&ordernum.length()>0){
							IHDApplication.getInstance().getStoreOrder().setOrdernum(ordernum);
							// The order is already placed here, so a missing voice file only warns
							// and then ends as a normal success, without a voice note.
							if (voiceFilePath!=null){
								File voiceFile = new File(voiceFilePath);
								if(!voiceFile.exists()){
									IHDUtils.showMessage("语音文件不存在，请重新录音！");
									if(progressDialog.isShowing()){
										progressDialog.dismiss();
									}
									dialog.dismiss();
									gotoUserOrder();
									return;
								}
								// sendVoice keeps the progress dialog showing and finishes the
								// flow on its own reply.
								sendVoice(dialog);
							}else{
								if(progressDialog.isShowing()){
									progressDialog.dismiss();
								}
								dialog.dismiss();
								gotoUserOrder();
							}
						}else{
							// An empty order number counts as failure; the alert's button only
							// closes it, and the order dialog stays open.
							new AlertDialog(ShopingcartActivity.this).builder()
							.setTitle("下单发送失败").setMsg("订单发送失败，请重试！")
							.setPositiveButton("确定", new View.OnClickListener() {
								@Override
								public void onClick(View v) {
								}
							}).show();
							progressDialog.dismiss();
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
					IHDUtils.showNetErrorMessage();
					if(progressDialog.isShowing()){
						progressDialog.dismiss();
					}
				}
			}
			// On a network failure the message is shown and the order dialog stays open; no order
			// number is stored.
			@Override
			public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
				IHDUtils.showNetErrorMessage();
				if(progressDialog.isShowing()){
					progressDialog.dismiss();
				}
			}
			@Override
			public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
				IHDUtils.showNetErrorMessage();
				if(progressDialog.isShowing()){
					progressDialog.dismiss();
				}
			}
		});
	}

	// 提交成功，去订单确认
	private void gotoUserOrder() {
		// Empties the cart in IHDApplication and forgets the voice note, then waits for the user
		// to acknowledge. Pressing OK opens MinuteActivity with the order number from storeOrder
		// and closes this screen.
		IHDApplication.getInstance().removeShopcart();
		voiceFilePath = null;
		new AlertDialog(ShopingcartActivity.this).builder()
		.setTitle("下单成功").setMsg("订单发送成功，马上给您送货哦！")
		.setPositiveButton("确定", new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(ShopingcartActivity.this,MinuteActivity.class);
				intent.putExtra("ordernum", storeOrder.getOrdernum());
				startActivity(intent);
				back(null);
			}
		}).show();
	}
	
	/**
	 * 货到付款  在线支付
	 * @param view
	 */
	public void paytype(View view){
		// Marks the tapped option as selected and the other as unselected; paytype "0" is cash on
		// delivery and "1" is online payment.
		if(view.getId() == R.id.text_payoffline){
			TextView text_payoffline = (TextView)view;
			text_payoffline.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.selected), null, null, null);
			text_payoffline.setTextColor(getResources().getColor(R.color.main_green));
			text_payonline.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.unselected), null, null, null);
			text_payonline.setTextColor(getResources().getColor(R.color.text_list_item_title));
			storeOrder.setPaytype("0");
		}else if(view.getId() == R.id.text_payonline){
			TextView text_payonline = (TextView)view;
			text_payonline.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.selected), null, null, null);
			text_payonline.setTextColor(getResources().getColor(R.color.main_green));
			text_payoffline.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.unselected), null, null, null);
			text_payoffline.setTextColor(getResources().getColor(R.color.text_list_item_title));
			storeOrder.setPaytype("1");
		}
	}

	
	/**
	 * 发送语音消息
	 * 
	 */
	public void sendVoice(final Dialog dialog){
		// 显示进度条
		if (!progressDialog.isShowing()) {
			progressDialog.show();
		}
		progressDialog.setMessage("发送语音,请稍后...");
		RequestParams params = new RequestParams();
		// Multipart upload of the order number, voicetype "add" and the file; a
		// FileNotFoundException is only logged and the upload is still sent.
		params.put("ordernum", IHDApplication.getInstance().getStoreOrder().getOrdernum());
		params.put("voicetype", "add");
		try {
			params.put("voicefile", new File(voiceFilePath));
		} catch (FileNotFoundException e1) {
			e1.printStackTrace();
		}
		IHDHttpClient.UploadFile("/dravodex/VoiceService", params, new JsonHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers,JSONObject response) {
				// The progress dialog is closed before the reply is read, whatever it says.
				if(progressDialog.isShowing()){
					progressDialog.dismiss();
				}
				try {
					String retCode = response.getString("code");
					// An error code shows the message; the order number is still set, so the next
					// confirm only retries the voice upload.
					if (retCode != null && !retCode.equals("000000")) {
						String message = response.getString("message");
						IHDUtils.showMessage(message);
					} else {
						// data is a boolean: true ends in gotoUserOrder, false shows an alert
						// whose button empties the cart's lines, count and total here, then opens
						// the order screen the same way.
						boolean ret = response.getBoolean("data");
						if(ret){
							dialog.dismiss();
							gotoUserOrder();
						}else{
                            new AlertDialog(ShopingcartActivity.this).builder()
                            .setTitle("下单成功").setMsg("您的订单已发送成功，但是语音消息发送失败！")
                            .setPositiveButton("确定", new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									//清空购物车
									storeOrder.getItemLine().clear();
									storeOrder.setOrderCount(0);
									storeOrder.setTotalCost(0.0);
									voiceFilePath = null;
									dialog.dismiss();
									Intent intent = new Intent(ShopingcartActivity.this,MinuteActivity.class);
									intent.putExtra("ordernum", storeOrder.getOrdernum());
									startActivity(intent);
									back(null);
								}
                            }).show();
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			@Override
			public void onFailure(int statusCode, Header[] headers,Throwable throwable, JSONObject errorResponse) {
				IHDUtils.showNetErrorMessage();
				if(progressDialog.isShowing()){
					progressDialog.dismiss();
				}
			}
			@Override
			public void onFailure(int statusCode, Header[] headers,String responseString, Throwable throwable) {
				IHDUtils.showNetErrorMessage();
				if(progressDialog.isShowing()){
					progressDialog.dismiss();
				}
			}
		});
	}
	
	/**
	 * 音频播放
	 */
	private void playRecorder() {
		try {
			// Each play builds a new MediaPlayer, and the completion listener releases it. An
			// exception before the flag is set, such as a bad path, is logged and leaves the flag
			// false.
			if (!mIsAudioPlaying) {
				mediaPlayer = new MediaPlayer();
				mediaPlayer.setDataSource(voiceFilePath);
				mediaPlayer.prepare();
				mediaPlayer.start();
				mIsAudioPlaying = true;
				mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
					@Override
					public void onCompletion(MediaPlayer mp) {
						Toast.makeText(ShopingcartActivity.this, "录音播放完毕。",Toast.LENGTH_SHORT).show();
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
	 * 选择收货地址
	 * @param view
	 */
	public void selectAddress(View view){
		// The result comes back through onActivityResult with REQUEST_CODE_SELECT_ADDR.
		Intent intent = new Intent(this,SelectAddressActivity.class);
		startActivityForResult(intent, REQUEST_CODE_SELECT_ADDR);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Reads the four receiver extras, the address under the key "adress", into storeOrder and
		// shows address and house number.
		if (requestCode == REQUEST_CODE_SELECT_ADDR && resultCode == RESULT_OK) {
			String address = data.getExtras().getString("adress");
			String housenumber = data.getExtras().getString("housenumber");
			String linkman = data.getExtras().getString("linkman");
			String phone = data.getExtras().getString("phone");
			storeOrder.setAddress(address);
			storeOrder.setHousenum(housenumber);
			storeOrder.setReceiverby(linkman);
			storeOrder.setTelephone(phone);
			text_address.setText(storeOrder.getAddress()+" "+storeOrder.getHousenum());
		}
	}
	
	/**
	 * 返回按钮
	 * @param view
	 */
	public void back(View view) {
		// Always reports RESULT_OK to the caller before finishing.
		setResult(RESULT_OK);
		finish();
	}
	

	/**
	 * 按住说话listener
	 * 
	 */
	class PressToSpeakListen implements View.OnTouchListener {
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				// Without an SD card nothing is recorded, and returning false stops further events
				// of this gesture from reaching the listener.
				if (!IHDUtils.isExistSdcard()) {
					Toast.makeText(ShopingcartActivity.this, "发送语音需要sdcard支持！", Toast.LENGTH_SHORT).show();
					return false;
				}
				
				try {
					v.setPressed(true);
					recordingContainer.setVisibility(View.VISIBLE);
					recordingHint.setText("手指上滑，取消发送");
					recordingHint.setBackgroundColor(Color.TRANSPARENT);
					// If starting throws, the catch below discards any partial recording, hides
					// the overlay and returns false.
					voiceRecorder.startRecording("", getApplicationContext());
				} catch (Exception e) {
					e.printStackTrace();
					v.setPressed(false);
					if (voiceRecorder != null)
						voiceRecorder.discardRecording();
					recordingContainer.setVisibility(View.INVISIBLE);
					Toast.makeText(ShopingcartActivity.this, "录音失败，请重试！", Toast.LENGTH_SHORT).show();
					return false;
				}
				return true;
			case MotionEvent.ACTION_MOVE: {
				// A negative y means the finger is above the top of the pressed view, which is the
				// cancel area.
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
				// Releasing in the cancel area discards; otherwise a length above 0 keeps the file
				// path and shows the play row, and a length of 0 or less only shows the too-short
				// toast.
				if (event.getY() < 0) {
					// discard the recorded audio.
					voiceRecorder.discardRecording();

				} else {
					int length = voiceRecorder.stopRecording();
					if (length > 0) {
						voiceFilePath = voiceRecorder.getVoiceFilePath();
						layout_playvoice.setVisibility(View.VISIBLE);
					} else {
						Toast.makeText(getApplicationContext(), "录音时间太短", Toast.LENGTH_SHORT).show();
					}

				}
				return true;
			// Any other action, such as a cancelled gesture, hides the overlay and discards the
			// recording.
			default:
				recordingContainer.setVisibility(View.INVISIBLE);
				if (voiceRecorder != null) {
					voiceRecorder.discardRecording();
				}
				return false;
			}
		}
	}


}
