/*
 * Shows one store order and its message thread to the shop side and lets the shop accept, cancel,
 * close or message about that order. The order number comes from the launching intent:
 * fetchOrderDetail parses the server JSON into a fresh StoreOrder and freshOrder binds it to the
 * views and buttons, while fetchOrderMessage fills the message list. Accept, close and cancel post
 * JSON to the order service under the shared progressDialog, and a successful result reloads the
 * detail. Cancel and message dialogs share the recording fields and voiceFilePath: a voice note
 * kept by PressToSpeakListen is uploaded in a second request after the first one succeeds. All
 * playback goes through one MediaPlayer guarded by mIsAudioPlaying.
 */
package com.dravodex.app;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.SoundPool;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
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

public class MinuteShopActivity extends BaseActivity {
	
	/**
	 * Null until the first detail response arrives. freshOrder and every button handler it
	 * registers read this field rather than a captured copy.
	 */
	private StoreOrder order;
	/**
	 * Taken from the "ordernum" extra and used for both loads and for every outgoing message. If
	 * the extra is missing or empty, nothing is fetched and it stays null or empty.
	 */
	private String ordernum=null;
	private ListView list_shopcart;
	private ListView list_order_message;
	private Button btn_sendmsg;
	/**
	 * One progress dialog is shared by every request. Each path shows it and dismisses it on
	 * success or on either failure overload. sendVoice and sendVoiceMessage show it only if it is
	 * not already up, so a chained upload just changes its message.
	 */
	private CustomProgressDialog progressDialog;
	
	private DisplayImageOptions options;
	
	/***********************************************************
	 *声音信息
	 ************************************************************/
	private VoiceRecorder voiceRecorder;
	/**
	 * These recording widgets, and layout_playvoice below, belong to whichever dialog was built
	 * last. cancelOrder and sendMessage reassign them, so PressToSpeakListen and the delete
	 * handlers act on the most recent dialog.
	 */
	private RelativeLayout recordingContainer;
	private TextView recordingHint;
	private ImageView micImage;
	private Drawable[] micImages;
	private TextView text_play_voice;
	private TextView text_voice_delete;
	  
	private LinearLayout layout_playvoice;
	/**
	 * Holds the player for the current playback. A new one is created per playback and is released
	 * either by its completion listener or in the catch block when start fails.
	 */
	private MediaPlayer mediaPlayer;
	/**
	 * Created only when the intent carries a "message" extra, and released in onDestroy.
	 */
	private SoundPool soundPool;
	/**
	 * Runs on the main thread, so the image swap is safe from recorder callbacks. micImage is
	 * assigned only when a cancel or message dialog is built, which is also the only place a
	 * recorder is given this handler.
	 */
	private Handler micImageHandler = new Handler() {
		  @Override
		  public void handleMessage(Message msg) {
		    // 切换msg切换图片
		    micImage.setImageDrawable(micImages[msg.what]);
		  }
	};
	
	/**
	 * Path of the last kept recording; null means no voice note. It is set when the finger lifts
	 * after a recording longer than zero. It is cleared on delete, on dialog cancel and after a
	 * successful send, and it decides whether confirm also uploads a voice file.
	 */
	private String voiceFilePath=null;
	/**
	 * Set true once playback starts and back to false only by a completion listener. While it is
	 * true, every play request is ignored, so two recordings never play at once.
	 */
	private boolean mIsAudioPlaying = false;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_userformmishop);
		// Created once here and reused, with a changing message, by every request below.
		progressDialog=CustomProgressDialog.createDialog(this);
		// The fourteen mic frames, msg.what 0 to 13, as the other recording screens load them.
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
		// list_orderline shows the order's item lines, and list_order_message shows the message
		// thread.
		list_shopcart=(ListView)findViewById(R.id.list_orderline);
		list_order_message=(ListView)findViewById(R.id.list_order_message);
		
		btn_sendmsg=(Button)findViewById(R.id.btn_sendmsg);
		btn_sendmsg.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View view) {
				sendMessage();
			}
			
		});
		
		// Both loads start together and are independent, so either response may arrive first. Each
		// one sets its own adapter or views.
		if(getIntent().hasExtra("ordernum")){
			ordernum=getIntent().getExtras().getString("ordernum");
			if(!TextUtils.isEmpty(ordernum)){
				fetchOrderDetail();
				fetchOrderMessage();
			}
		}
		
		// 有新消息，消息提示音
		if(getIntent().hasExtra("message")){
			// Allows at most ten simultaneous streams on the music audio stream; the last argument
			// is the source quality.
			soundPool = new SoundPool(10, AudioManager.STREAM_MUSIC, 5);
			// The pool loads the tone in the background; it is played once it has loaded.
			soundPool.setOnLoadCompleteListener(new SoundPool.OnLoadCompleteListener() {
				@Override
				public void onLoadComplete(SoundPool pool, int soundRes, int status) {
					// Plays the tone once: both channels at full volume, priority 0, loop 0 (no
					// repeat) and rate 1 (normal speed).
					pool.play(soundRes, 1, 1, 0, 0, 1);
				}
			});
		    // Loading is asynchronous, so the listener above must be set before this call to be
		    // sure of catching the completion.
		    soundPool.load(this, R.raw.message, 0);
		}
	}
	
	/**
	 * Requests "getOrderDetail" for ordernum and, on success, rebuilds the order field from
	 * data.order and data.orderline, then calls freshOrder. It is called again after every
	 * successful cancel, accept or close to refresh the screen.
	 */
	private void fetchOrderDetail(){
		JSONObject params = new JSONObject();
		try {
			params.put("type", "getOrderDetail");
			params.put("ordernum", ordernum);
		} catch (JSONException e1) {
			e1.printStackTrace();
		}
		IHDHttpClient.postJson(this,"/dravodex/OrderService", params, new JsonHttpResponseHandler() {
			 @Override
			 public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
				 try {
					 String retCode=response.getString("code");
					 // A code of "000000" (or null) counts as success. Any other code shows the
					 // server's message and leaves the views as they were.
					 if(retCode==null || retCode.equals("000000")){
						  JSONObject data=response.getJSONObject("data");
						  // The order header sits under data.order and its item lines sit under
						  // the data.orderline array.
						  JSONObject jsonObject = data.getJSONObject("order");
						  // A new order object replaces the old one on every reload, so button
						  // handlers registered in freshOrder read the field at click time and see
						  // the newest order.
						  order =new StoreOrder();
						  order.setId(IHDUtils.getJsonLong(jsonObject,"id"));
						  order.setMobilenum(IHDUtils.getJsonString(jsonObject, "userphone"));
						  order.setStatus(IHDUtils.getJsonString(jsonObject, "status"));
						  order.setOrdernum(IHDUtils.getJsonString(jsonObject, "ordernum"));
						  order.setOrdertime(IHDUtils.getJsonLong(jsonObject,"createdate"));
						  order.setTotalCost(IHDUtils.getJsonDouble(jsonObject,"total"));
						  order.setAddress(IHDUtils.getJsonString(jsonObject,"address"));
						  order.setHousenum(IHDUtils.getJsonString(jsonObject,"housenumber"));
						  order.setShopnum(IHDUtils.getJsonString(jsonObject,"shopnum"));
						  order.setReceiverby(IHDUtils.getJsonString(jsonObject,"linkman"));
						  order.setTelephone(IHDUtils.getJsonString(jsonObject,"phone"));
						  order.setCharge(IHDUtils.getJsonDouble(jsonObject,"charge"));
						  order.setRetreason(IHDUtils.getJsonStringNull(jsonObject,"cancelcode"));
						  order.setMemo(IHDUtils.getJsonStringNull(jsonObject,"memo"));
						  order.setVoiceattachment(IHDUtils.getJsonStringNull(jsonObject,"voiceattachment"));
						  order.setRetmemo(IHDUtils.getJsonStringNull(jsonObject,"cancelreason"));
						  order.setRetvoiceattachment(IHDUtils.getJsonStringNull(jsonObject,"cancelvoice"));
						  order.setAcceptphone(IHDUtils.getJsonStringNull(jsonObject,"acceptphone"));
						  
						  order.setIspayed(IHDUtils.getJsonStringNull(jsonObject,"ispayed"));
						  order.setPaycost(IHDUtils.getJsonDouble(jsonObject,"actpay"));
						  order.setPaynum(IHDUtils.getJsonStringNull(jsonObject,"paynum"));
						  order.setPaytype(IHDUtils.getJsonStringNull(jsonObject,"paytype"));
						  order.setPayplatform(IHDUtils.getJsonStringNull(jsonObject,"payplatform"));
						  
						  // Each entry becomes an ItemLine wrapping a new Item. Quantity and
						  // subtotal go to the line, and product fields go to the item.
						  JSONArray orderlineArray = data.getJSONArray("orderline");
						  for(int j=0;j<orderlineArray.length();j++){
							  JSONObject orderlineObject=orderlineArray.getJSONObject(j);
							  ItemLine itemline=new ItemLine();
							  Item item=new Item();
							  itemline.setItem(item);
							  itemline.setAmount(IHDUtils.getJsonInteger(orderlineObject,"quantity"));
							  itemline.setLinecost(IHDUtils.getJsonDouble(orderlineObject,"subtotal"));
							  item.setProductnum(IHDUtils.getJsonString(orderlineObject, "productnum"));
							  item.setSpec(IHDUtils.getJsonString(orderlineObject,"spec"));
							  item.setPcnum(IHDUtils.getJsonString(orderlineObject,"pcnum"));
							  item.setId(IHDUtils.getJsonLong(orderlineObject, "id"));
							  item.setPrice(IHDUtils.getJsonDouble(orderlineObject, "price"));
							  item.setProname(IHDUtils.getJsonString(orderlineObject, "proname"));
							  item.setMainimagepath(IHDUtils.getJsonStringNull(orderlineObject, "mainimagepath"));
							  // Lines are keyed by product number, so a later line with the same
							  // number replaces an earlier one in the map.
							  order.getItemLine().put(item.getProductnum(),itemline);
						  }
						  // Runs only after every line is parsed; a JSONException anywhere above
						  // skips the view refresh.
						  freshOrder();
					 }else{
						  String message=response.getString("message");
						  IHDUtils.showMessage(message);
					 }
				} catch (JSONException e) {
					e.printStackTrace();
				 }
			}
			@Override
			public void onFailure(int statusCode, Header[] headers,Throwable throwable,JSONObject errorResponse){
				IHDUtils.showNetErrorMessage();
			}
			
			@Override
			public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
				IHDUtils.showNetErrorMessage();
			}
		});
	}
	
	/**
	 * Binds the current order to every detail view and re-registers the buttons.
	 * setOnClickListener replaces the previous listener, so calling it after each reload does not
	 * stack handlers.
	 */
	private void freshOrder(){
		TextView text_paycost=(TextView)findViewById(R.id.text_paycost);
		TextView text_ordertime=(TextView)findViewById(R.id.text_time2);
		LinearLayout layout_close_order=(LinearLayout)findViewById(R.id.layout_close_order);
		LinearLayout layout_receive_order=(LinearLayout)findViewById(R.id.layout_receive_order);
		Button btn_cancel_order=(Button)findViewById(R.id.btn_cancel_order);
		// Cancels at once, without the paid-order check that btn_cancel below performs.
		btn_cancel_order.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View view) {
				cancelOrder(order);
			}
		});
		Button btn_confirm_order=(Button)findViewById(R.id.btn_confirm_order);
		btn_confirm_order.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View view) {
				receiveOrder(order);
			}
		});
		
		Button btn_close_order=(Button)findViewById(R.id.btn_close_order);
		btn_close_order.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View view) {
				// Closing needs a confirmation that the payment was received; only the positive
				// button calls closeOrder.
				new AlertDialog(MinuteShopActivity.this).builder()
				.setTitle("关闭确认")
				.setMsg("确定已经收到货款，关闭订单？")
				.setPositiveButton("确定", new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						closeOrder(order);
					}
				}).setNegativeButton("取消", new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						
					}
				}).show();
				
			}
		});
		
		Button btn_cancel=(Button)findViewById(R.id.btn_cancel);
		btn_cancel.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View view) {
				
				// An order counts as paid when both paycost and paytype are set. Such an order
				// cannot be cancelled from this button and can only be closed.
				if(order.getPaycost()!=null && order.getPaytype()!=null){
					IHDUtils.showMessage("订单已经支付，不能取消，只能关闭！");
				}else{
					cancelOrder(order);
				}
			}
		});
		
		// With no order time, the time text keeps whatever it showed before.
		if(order.getOrdertime()!=null){
			String dateStr=DateUtil.formatDatetime(order.getOrdertime(),null);
			text_ordertime.setText(dateStr);
		}
		
		// Status drives the layout. A new order shows the accept/cancel row. Accepted and paid
		// orders show the close row. Cancelled and completed orders show neither. Paid and
		// completed orders also show the paid amount. Any other status hides all three and leaves
		// the status label untouched.
		TextView text_status=(TextView)findViewById(R.id.text_status);
		if(order.getStatus().equals("新订单")){
			text_status.setText("未接单");
			text_status.setBackgroundColor(getResources().getColor(R.color.text_color_red));
			text_paycost.setVisibility(View.GONE);
			layout_close_order.setVisibility(View.GONE);
			layout_receive_order.setVisibility(View.VISIBLE);
		}else if(order.getStatus().equals("已接单")){
			text_status.setText("已接单，请送货");
			text_status.setBackgroundColor(getResources().getColor(R.color.main_green));
			text_paycost.setVisibility(View.GONE);
			layout_close_order.setVisibility(View.VISIBLE);
			layout_receive_order.setVisibility(View.GONE);
		}else if(order.getStatus().equals("已付款")){
			text_status.setText("已完成付款");
			text_status.setBackgroundColor(getResources().getColor(R.color.main_green));
			text_paycost.setVisibility(View.VISIBLE);
			layout_close_order.setVisibility(View.VISIBLE);
			layout_receive_order.setVisibility(View.GONE);
		}else if (order.getStatus().equals("已取消")){
			text_status.setText("已取消订单");
			text_status.setBackgroundColor(getResources().getColor(R.color.text_list_item_text));
			text_paycost.setVisibility(View.GONE);
			layout_close_order.setVisibility(View.GONE);
			layout_receive_order.setVisibility(View.GONE);
		}else if (order.getStatus().equals("已完成")){
			text_status.setText("订单已完成");
			text_status.setBackgroundColor(getResources().getColor(R.color.text_list_item_text));
			text_paycost.setVisibility(View.VISIBLE);
			layout_close_order.setVisibility(View.GONE);
			layout_receive_order.setVisibility(View.GONE);
		}else{
			text_paycost.setVisibility(View.GONE);
			layout_close_order.setVisibility(View.GONE);
			layout_receive_order.setVisibility(View.GONE);
		}
		
		TextView text_receiverby = (TextView) findViewById(R.id.text_receiverby);
		text_receiverby.setText(order.getReceiverby());

		TextView text_address = (TextView) findViewById(R.id.text_address);
		text_address.setText(order.getAddress()+" "+order.getHousenum());

		TextView text_telephone = (TextView) findViewById(R.id.text_telephone);
		text_telephone.setText(order.getTelephone());

		TextView text_totalcost = (TextView) findViewById(R.id.text_totalcost);
		// Always two decimals; for example, a total of 12.5 displays as "订单￥12.50".
		text_totalcost.setText(String.format("订单￥%.2f", order.getTotalCost()));

		TextView text_charge = (TextView) findViewById(R.id.text_charge);
		// A null or non-positive charge shows the free-delivery text. A charge of 3 shows
		// ",送货费￥3.00".
		if (order.getCharge() == null || order.getCharge() <= 0) {
			text_charge.setText(",免费送货");
		} else {
			text_charge.setText(String.format(",送货费￥%.2f", order.getCharge()));
		}

		String paytype=order.getPaytype();
		String payplatform=order.getPayplatform();
		// Runs after the status branch and can hide the paid amount again: without both a pay type
		// and an amount, it stays hidden even for a paid or completed status.
		if(paytype==null || order.getPaycost()==null){
			text_paycost.setVisibility(View.GONE);
		}else{
			String paydesc="";
			// Pay type "0" is cash and "1" is online. For online payment, platform "1" or "2" adds
			// a prefix; for example, type "1", platform "2" and amount 20 give "微信在线支付￥20.00". Any
			// other pay type yields just the amount.
			if(paytype.equals("0")){
				paydesc="现金支付";
			}else if(paytype.equals("1")){
				paydesc="在线支付";
				if(payplatform!=null){
					if(payplatform.equals("1")){
						paydesc="支付宝"+paydesc;
					}else if(payplatform.equals("2")){
						paydesc="微信"+paydesc;
					}
				}
			}
			text_paycost.setText(paydesc+String.format("￥%.2f", order.getPaycost()));
		}
		
		TextView text_user_mobilenum=(TextView)findViewById(R.id.text_user_mobilenum);
		text_user_mobilenum.setText(order.getMobilenum());
		
		TextView text_ordernum=(TextView)findViewById(R.id.text_ordernum);
		text_ordernum.setText(order.getOrdernum());
		
		TextView text_acceptphone=(TextView)findViewById(R.id.text_acceptphone);
		text_acceptphone.setText(order.getAcceptphone());
		
		LinearLayout layout_memo=(LinearLayout)findViewById(R.id.layout_memo);
		// The customer's memo and voice note share layout_memo, which is hidden when both are
		// null.
		final TextView text_voice=(TextView) findViewById(R.id.text_voice);
		final TextView text_memo=(TextView) findViewById(R.id.text_memo);
		text_voice.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View view) {
				if(order!=null && order.getVoiceattachment()!=null){
					 String downFilePath="/voice/"+order.getOrdernum()+"/";
					 String fileName=order.getVoiceattachment();
					 playOrderRecorder(downFilePath,fileName);
				}
			}
		});
		if(order.getMemo()==null && order.getVoiceattachment()==null){
			layout_memo.setVisibility(View.GONE);
		}else{
			layout_memo.setVisibility(View.VISIBLE);
			// text_memo is only ever made visible here. With a null memo, its visibility stays as
			// the layout or an earlier bind left it.
			if(order.getMemo()!=null){
				text_memo.setVisibility(View.VISIBLE);
				text_memo.setText(order.getMemo());
			}
			if(order.getVoiceattachment()!=null){
				text_voice.setVisibility(View.VISIBLE);
			}else{
				text_voice.setVisibility(View.GONE);
			}
		}
		
	
		TextView text_shopwords=(TextView)findViewById(R.id.text_shopwords);
		LinearLayout layout_01=(LinearLayout)findViewById(R.id.layout_01);
		// Retreason holds the server's cancelcode, the reason category chosen in cancelOrder, and
		// is shown in its own row.
		if(order.getRetreason()!=null){
			layout_01.setVisibility(View.VISIBLE);
			text_shopwords.setText(order.getRetreason());
		}else{
			layout_01.setVisibility(View.GONE);
		}
		
		LinearLayout layout_shopmemo=(LinearLayout)findViewById(R.id.layout_shopmemo);
		TextView text_shopmemo=(TextView)findViewById(R.id.text_shopmemo);
		TextView text_shopvoice=(TextView)findViewById(R.id.text_shopvoice);
		// The shop's own cancel voice note, stored as cancelvoice, uses the same
		// cache-then-download playback as the customer's note.
		text_shopvoice.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View view) {
				if(order!=null && order.getRetvoiceattachment()!=null){
					 String downFilePath="/voice/"+order.getOrdernum()+"/";
					 String fileName=order.getRetvoiceattachment();
					 playOrderRecorder(downFilePath,fileName);
				}
			}
		});
		
		// Holds the shop's cancel text and voice; the row is hidden only when both are null.
		if(order.getRetmemo()==null && order.getRetvoiceattachment()==null){
			layout_shopmemo.setVisibility(View.GONE);
		}else{
			layout_shopmemo.setVisibility(View.VISIBLE);
			if(order.getRetmemo()!=null){
				text_shopmemo.setVisibility(View.VISIBLE);
				text_shopmemo.setText(order.getRetmemo());
			}
			if(order.getRetvoiceattachment()!=null){
				text_shopvoice.setVisibility(View.VISIBLE);
			}
		}
		
		// The adapter gets a snapshot array of the map values, so rows follow the map's iteration
		// order, and it is rebuilt on each refresh.
		Object[] itemlines = order.getItemLine().values().toArray();
		list_shopcart.setAdapter(new ShopCartAdapter(this, 1, itemlines));
	}
	
	
	
	/**
	 * Opens the repeat-order screen with the given order in the "order" extra. putSerializable
	 * requires StoreOrder to be Serializable.
	 */
	public void again(StoreOrder order) {
		Intent intent = new Intent();
		intent.setClass(this, ShopingcartagainActivity.class);
		Bundle bundle = new Bundle();
		bundle.putSerializable("order", order);
		intent.putExtras(bundle);
		startActivity(intent);
	}
	
	
	/**
	 * Requests "findOrderMessage" for ordernum and replaces the list adapter with the parsed
	 * messages. Text and voice senders call it again after a successful send so the new entry
	 * appears.
	 */
	private void fetchOrderMessage(){
		JSONObject params = new JSONObject();
		try {
			params.put("type", "findOrderMessage");
			params.put("ordernum", ordernum);
		} catch (JSONException e1) {
			e1.printStackTrace();
		}
		IHDHttpClient.postJson(this,"/dravodex/OrderService", params, new JsonHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
				try {
					 String retCode=response.getString("code");
					 if(retCode==null || retCode.equals("000000")){
						 JSONArray dataArray=response.getJSONArray("data");
						 // A new list is built on each load, so the previous adapter and its data
						 // are simply dropped.
						 List<OrderMsg> tmpList=new ArrayList<OrderMsg>();
						 for(int i=0;i<dataArray.length();i++){
							 JSONObject jsonObject=dataArray.getJSONObject(i);
							 OrderMsg orderMsg=new OrderMsg();
							 orderMsg.setOrdernum(IHDUtils.getJsonString(jsonObject, "ordernum"));
							 orderMsg.setCreatedate(IHDUtils.getJsonLong(jsonObject, "createdate"));
							 orderMsg.setFromuser(IHDUtils.getJsonString(jsonObject,"fromuser"));
							 orderMsg.setShopnum(IHDUtils.getJsonString(jsonObject,"shopnum"));
							 orderMsg.setTextmsg(IHDUtils.getJsonStringNull(jsonObject, "textmsg"));
							 orderMsg.setVoicemsg(IHDUtils.getJsonStringNull(jsonObject, "voicemsg"));
							 tmpList.add(orderMsg);
						 }
						 // An empty data array yields an empty list with no message shown.
						 list_order_message.setAdapter(new OrderMessageAdapter(MinuteShopActivity.this,1,tmpList));
					 }else{
						  String message=response.getString("message");
						  IHDUtils.showMessage(message);
					 }
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			
			@Override
			public void onFailure(int statusCode, Header[] headers,Throwable throwable, JSONObject errorResponse){
				IHDUtils.showNetErrorMessage();
			}
			
			@Override
			public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
				IHDUtils.showNetErrorMessage();
			}
			
		});
		
	}
	
	/**
	 * 商品信息
	 * 
	 */
	static class OrderLineViewHolder {
		/**
		 * Caches a row's child views so findViewById runs once per inflated row rather than on
		 * every bind.
		 */
		ImageView image_item;
		TextView text_itemname;
		TextView text_price;
		TextView text_spec;
		TextView text_amount;
		TextView text_linecost;
	}

	/**
	 * Renders one item line per row from the Object array built in freshOrder. Each element must
	 * be an ItemLine, because getView casts it.
	 */
	public class ShopCartAdapter extends ArrayAdapter<Object> {
		private LayoutInflater inflater;
		public ShopCartAdapter(Context context, int textViewResourceId,Object[] objects) {
			super(context, textViewResourceId, objects);
			inflater = LayoutInflater.from(context);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			OrderLineViewHolder holder = null;
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.row_shop_main_orderline,parent, false);
				holder = new OrderLineViewHolder();
				holder.image_item = (ImageView)convertView.findViewById(R.id.image_item);
				// The listener is attached once per inflated row. It reads the position from the
				// image's tag at click time, because a recycled row shows a different line.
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
				holder.text_spec = (TextView)convertView.findViewById(R.id.text_spec);
				holder.text_amount = (TextView)convertView.findViewById(R.id.text_amount);
				holder.text_linecost =(TextView)convertView.findViewById(R.id.text_linecost);
				convertView.setTag(holder);
			} else {
				holder = (OrderLineViewHolder) convertView.getTag();
			}

			ItemLine itemLine = (ItemLine) getItem(position);
			// Reset on every bind so the click listener above always resolves the row's current
			// position.
			holder.image_item.setTag(Integer.valueOf(position));
			String mp=itemLine.getItem().getMainimagepath();
			if (mp != null) {
				// The main image path is relative and is appended to the product image base
				// address.
				String headPicURI = "http://fs.shop.example:6201/store/product/"+ mp;
				imageLoader.displayImage(headPicURI, holder.image_item,options);
			} else {
				// No URI: the loader clears the row's image and drops a load still under way for it.
				imageLoader.displayImage(null, holder.image_item,options);
			}

			holder.text_itemname.setText(itemLine.getItem().getProname());
			// A missing price or line cost is shown as ￥0.00 rather than failing the format.
			holder.text_price.setText(String.format("￥%.2f",itemLine.getItem().getPrice()==null?0.0:itemLine.getItem().getPrice()));
			holder.text_spec.setText(itemLine.getItem().getSpec());
			holder.text_amount.setText("数量:"+itemLine.getAmount());
			holder.text_linecost.setText(String.format("￥%.2f",itemLine.getLinecost()==null?0.0:itemLine.getLinecost()));
			return convertView;
		}
	}
	
	/**
	 * Shows a read-only detail dialog for one item. The dialog is the screen width minus 60 pixels
	 * wide, for example 1020 on a 1080-pixel screen, and it closes from the confirm button, the
	 * close icon or a touch outside.
	 */
	public void showItemDetail(Item storeItem){
		final Dialog dialog = new Dialog(this,R.style.CommonDialog);
		dialog.setContentView(R.layout.dialog_itemdetail);
		int mScreenWidth=IHDUtils.getScreenWidth(this);
		dialog.getWindow().setLayout(mScreenWidth-60, LayoutParams.WRAP_CONTENT);
		ImageView image_itempic=(ImageView)dialog.findViewById(R.id.image_itempic);
		TextView text_itemname = (TextView)dialog.findViewById(R.id.text_itemname);
		TextView text_price = (TextView) dialog.findViewById(R.id.text_price);
		TextView text_spec = (TextView)dialog.findViewById(R.id.text_spec);
		TextView text_linecost = (TextView)dialog.findViewById(R.id.text_linecost);
		TextView text_reduce = (TextView) dialog.findViewById(R.id.text_reduce);
		TextView text_count = (TextView) dialog.findViewById(R.id.text_count);
		TextView text_add = (TextView) dialog.findViewById(R.id.text_add);
		TextView text_brand = (TextView) dialog.findViewById(R.id.text_brand);
		TextView text_spec2 = (TextView) dialog.findViewById(R.id.text_spec2);
		TextView text_shelflife=(TextView)dialog.findViewById(R.id.text_shelflife);
		TextView text_memo = (TextView) dialog.findViewById(R.id.text_memo);
		ListView list_item_longdesc = (ListView) dialog.findViewById(R.id.list_item_longdesc);

		// The cost and quantity controls in this shared layout are hidden because this screen only
		// views items and cannot change them.
		text_linecost.setVisibility(View.GONE);
		text_reduce.setVisibility(View.GONE);
		text_add.setVisibility(View.GONE);
		text_count.setVisibility(View.GONE);

		String mp = storeItem.getMainimagepath();
		// Without an image path, no load is started and the view keeps its layout default.
		if (mp != null) {
			String headPicURI = "http://fs.shop.example:6201/store/product/"+ mp;
			imageLoader.displayImage(headPicURI, image_itempic, options);
		}

		
		text_itemname.setText(storeItem.getProname());
		text_spec.setText(storeItem.getSpec());
		text_price.setText(String.format("￥%.2f",storeItem.getPrice() == null ? 0.0: storeItem.getPrice()));
		text_brand.setText(storeItem.getBrand());
		text_spec2.setText(storeItem.getSpec());
		text_shelflife.setText(storeItem.getShelflife());
		text_memo.setText(storeItem.getMemo());
		Button btn_dialog_confirm = (Button) dialog.findViewById(R.id.btn_dialog_confirm);
		btn_dialog_confirm.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});

		ImageView image_closedetail = (ImageView) dialog.findViewById(R.id.image_closedetail);
		image_closedetail.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		dialog.setCanceledOnTouchOutside(true);
		dialog.show();
	}
	
	/**
	 * Cancel category sent as cancelcode; it is an empty string until a reason is tapped. It is
	 * not reset when a new cancel dialog opens, so it keeps the previous choice until a reason is
	 * tapped again.
	 */
	private String reasonType="";
	/**
	 * Builds the cancel dialog: a reason choice, a prefilled text that can be edited, and an
	 * optional voice note. Confirm stores the text on the order and hands off to
	 * cancelOrderToServer. The width is the screen width minus one fifteenth of it; for example,
	 * 1080 − 72 = 1008 pixels.
	 */
	public void cancelOrder(final StoreOrder storeOrder){
		final Dialog dialog = new Dialog(this,R.style.CommonDialog);
		dialog.setContentView(R.layout.dialog_cancel_order);
		int mScreenWidth=IHDUtils.getScreenWidth(this);
		dialog.getWindow().setLayout(mScreenWidth-mScreenWidth/15, LayoutParams.WRAP_CONTENT);
		final TextView edit_talk=(TextView) dialog.findViewById(R.id.edit_talk);
		
		final TextView text_reason_noitem=(TextView) dialog.findViewById(R.id.text_reason_noitem);
		final TextView text_reason_nosend=(TextView) dialog.findViewById(R.id.text_reason_nosend);
		final TextView text_reason_other=(TextView)  dialog.findViewById(R.id.text_reason_other);
		// The three reason views act as a radio group. Each tap marks itself selected and the
		// other two unselected, sets reasonType and fills in a stock sentence.
		text_reason_noitem.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View view) {
				text_reason_nosend.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.unselected), null, null, null);
				text_reason_other.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.unselected), null, null, null);
				reasonType="缺货";
				edit_talk.setText("非常抱歉，您定的商品目前缺货，请选择其他商品购买。");
				text_reason_noitem.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.selected), null, null, null);
			}
		});
		text_reason_nosend.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View view) {
				text_reason_noitem.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.unselected), null, null, null);
				text_reason_other.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.unselected), null, null, null);
				reasonType="无法配送";
				edit_talk.setText("非常抱歉，我们现在暂时无法为您配送。");
				text_reason_nosend.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.selected), null, null, null);
			}
		});
		
		text_reason_other.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View view) {
				text_reason_nosend.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.unselected), null, null, null);
				text_reason_noitem.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.unselected), null, null, null);
				reasonType="其他";
				// "Other" clears the text and shows only a hint, so the user writes the reason.
				edit_talk.setText(null);
				edit_talk.setHint("填写取消订单原因。");
				text_reason_other.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.selected), null, null, null);
			}
		});
		
		TextView text_press_speak=(TextView)dialog.findViewById(R.id.text_press_speak);
		// Rebinds the shared recorder and recording widgets to this dialog's views.
		voiceRecorder=new VoiceRecorder(micImageHandler);
		text_press_speak.setOnTouchListener(new PressToSpeakListen());
		recordingContainer=(RelativeLayout)dialog.findViewById(R.id.recording_container);
		recordingHint=(TextView)dialog.findViewById(R.id.recording_hint);
		micImage=(ImageView)dialog.findViewById(R.id.mic_image);
		layout_playvoice=(LinearLayout)dialog.findViewById(R.id.layout_playvoice);
		text_play_voice=(TextView)dialog.findViewById(R.id.text_play_voice);
		text_play_voice.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View view) {
				playRecorder(voiceFilePath);
			}
		});
		
		text_voice_delete=(TextView)dialog.findViewById(R.id.text_voice_delete);
		text_voice_delete.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View view) {
				new AlertDialog(MinuteShopActivity.this).builder()
				.setTitle("")
				.setMsg("确定删除留言吗？")
				.setPositiveButton("确定", new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// Deleting removes the file, hides the play row and clears the path so
						// confirm will not upload it.
						PathUtil.deleteVoiceFile(voiceFilePath);
						layout_playvoice.setVisibility(View.GONE);
						voiceFilePath=null;
					}
				}).setNegativeButton("取消", new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						
					}
				}).show();
			}
		});
		
		Button btn_dialog_confirm=(Button)dialog.findViewById(R.id.btn_dialog_confirm);
		btn_dialog_confirm.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View view) {
				String memo = edit_talk.getText().toString();
				// The edited text goes to the server as cancelreason, and fetchOrderDetail later
				// shows it in the shop memo row.
				storeOrder.setRetmemo(memo);
				cancelOrderToServer(dialog,storeOrder);
			}
		});
		
		Button btn_dialog_cancel=(Button)dialog.findViewById(R.id.btn_dialog_cancel);
		btn_dialog_cancel.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View view) {
				 // Clearing the path means the next dialog starts without a voice note; the
				 // recorded file itself is not deleted here.
				 voiceFilePath=null;
				 dialog.dismiss();
			}
		});
		
		// Outside touches are ignored, so the dialog closes only through its buttons, which keeps
		// voiceFilePath cleared on cancel.
		dialog.setCanceledOnTouchOutside(false);
		dialog.show();
	}
	
		
	/**
	 * Posts type "cancel" with the order id, the reason text and reasonType. On success without a
	 * voice note, an alert confirms it; OK clears the path, reloads the detail and closes the
	 * cancel dialog. With a voice note, sendVoice uploads it after the order is already cancelled
	 * on the server.
	 */
	public void cancelOrderToServer(final Dialog dialog,final StoreOrder storeOrder) {
		progressDialog.setMessage("取消订单中...");
		progressDialog.setCancelable(false);
		progressDialog.show();
		JSONObject jsParams = new JSONObject();
		try {
			jsParams.put("type", "cancel");
			jsParams.put("id", storeOrder.getId());
			jsParams.put("cancelreason", storeOrder.getRetmemo());
			jsParams.put("cancelcode", reasonType);
		} catch (JSONException e1) {
			e1.printStackTrace();
		}
		IHDHttpClient.postJson(this,"/dravodex/OrderService", jsParams,new JsonHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers,JSONObject response) {
				// Dismissed first on every response; sendVoice shows it again if an upload
				// follows.
				progressDialog.dismiss();
				try {
					String retCode = response.getString("code");
					if (retCode == null || retCode.equals("000000")) {
						boolean ret = response.getBoolean("data");
						if (ret) {
							if(voiceFilePath!=null){
								File voiceFile=new File(voiceFilePath);
								// The order is already cancelled at this point; only the voice
								// upload is skipped.
								if (!voiceFile.exists()) {
									IHDUtils.showMessage("语音文件不存在，请重新录音！");
									if (progressDialog.isShowing()) {
										progressDialog.dismiss();
									}
									return;
								}else{
									sendVoice(dialog,storeOrder);
								}
							}else{
								new AlertDialog(MinuteShopActivity.this).builder().setTitle("提示")
								.setMsg("订单取消成功！")
								.setPositiveButton("确定", new View.OnClickListener() {
									@Override
									public void onClick(View v) {
										voiceFilePath=null;
										fetchOrderDetail();
										dialog.dismiss();
									}
								}).show();
							}
						}else{
							// A false result keeps the order as it was; the alert's OK still
							// reloads the detail and closes the dialog.
							new AlertDialog(MinuteShopActivity.this).builder().setTitle("提示")
							.setMsg("取消订单失败，请重试！")
							.setPositiveButton("确定", new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									voiceFilePath=null;
									fetchOrderDetail();
									dialog.dismiss();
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
			public void onFailure(int statusCode, Header[] headers,Throwable throwable, JSONObject errorResponse) {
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
	
	/**
	 * Uploads the recorded cancel note as multipart form data with voicetype "cancel". Either
	 * result closes the cancel dialog and reloads the detail, because the cancel itself has
	 * already succeeded; the second alert says only the voice failed.
	 */
	public void sendVoice(final Dialog dialog,final StoreOrder storeOrder) {
		if (!progressDialog.isShowing()) {
			progressDialog.show();
		}
		progressDialog.setMessage("正在发送语音...");
		RequestParams params = new RequestParams();
		params.put("ordernum", storeOrder.getOrdernum());
		params.put("voicetype", "cancel");
		try {
			// If the file cannot be opened, the exception is only logged and the request is sent
			// without a voicefile part.
			params.put("voicefile", new File(voiceFilePath));
		} catch (FileNotFoundException e1) {
			e1.printStackTrace();
		}

		IHDHttpClient.UploadFile("/dravodex/VoiceService", params, new JsonHttpResponseHandler() {
			 @Override
			 public void onSuccess(int statusCode, Header[] headers,JSONObject response) {
				 if (progressDialog.isShowing()) {
					 	progressDialog.dismiss();
				 }
				 try {
						String retCode = response.getString("code");
						if (retCode == null || retCode.equals("000000")) {
							boolean ret = response.getBoolean("data");
							if (ret) {
								new AlertDialog(MinuteShopActivity.this).builder().setTitle("提示")
								.setMsg("订单取消成功！")
								.setPositiveButton("确定", new View.OnClickListener() {
									@Override
									public void onClick(View v) {
										voiceFilePath=null;
										fetchOrderDetail();
										dialog.dismiss();
									}
								}).show();
							}else{
								new AlertDialog(MinuteShopActivity.this).builder().setTitle("提示")
								.setMsg("订单已取消，但是语音消息发送失败！")
								.setPositiveButton("确定", new View.OnClickListener() {
									@Override
									public void onClick(View v) {
										voiceFilePath=null;
										fetchOrderDetail();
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
			public void onFailure(int statusCode, Header[] headers,Throwable throwable, JSONObject errorResponse) {
				IHDUtils.showNetErrorMessage();
				if(progressDialog.isShowing()) {
					progressDialog.dismiss();
				}
			}

			@Override
			public void onFailure(int statusCode, Header[] headers,String responseString, Throwable throwable) {
				IHDUtils.showNetErrorMessage();
				if (progressDialog.isShowing()) {
				 	progressDialog.dismiss();
				}
			}
		});
	}

	
	/**
	 * Accepts the order: posts type "appr" with the order id and the app's logged-in mobile number
	 * as acceptphone. A true result reloads the detail, which switches the view to the close row.
	 * A false result only dismisses the progress dialog.
	 */
	public void receiveOrder(final StoreOrder storeOrder){
		String acceptphone=IHDApplication.getInstance().getMobilenum();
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
		IHDHttpClient.postJson(this,"/dravodex/OrderService", jsParams,new JsonHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers,JSONObject response) {
				progressDialog.dismiss();
				try {
					String retCode = response.getString("code");
					if (retCode == null || retCode.equals("000000")) {
						boolean ret = response.getBoolean("data");
						if (ret) {
							fetchOrderDetail();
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
			public void onFailure(int statusCode, Header[] headers,Throwable throwable, JSONObject errorResponse) {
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
	
	/**
	 * Closes the order after the confirmation in freshOrder: posts type "close" with the order id
	 * and reloads the detail on a true result. A false result only dismisses the progress dialog.
	 */
	public void closeOrder(final StoreOrder storeOrder){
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
		IHDHttpClient.postJson(this,"/dravodex/OrderService", jsParams,new JsonHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers,JSONObject response) {
				progressDialog.dismiss();
				try {
					String retCode = response.getString("code");
					if (retCode == null || retCode.equals("000000")) {
						boolean ret = response.getBoolean("data");
						if (ret) {
							fetchOrderDetail();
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
			public void onFailure(int statusCode, Header[] headers,Throwable throwable, JSONObject errorResponse) {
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
	
	
	/**
	 * Builds the message dialog, which is the screen width minus 90 pixels wide, with a text box
	 * and the same press-to-speak recording as the cancel dialog. Confirm sends whichever parts
	 * are present.
	 */
	private void sendMessage(){
		final Dialog dialog = new Dialog(this, R.style.CommonDialog);
		dialog.setContentView(R.layout.dialog_sendmessage);
		int mScreenWidth = IHDUtils.getScreenWidth(this);
		dialog.getWindow().setLayout(mScreenWidth - 90,LayoutParams.WRAP_CONTENT);
		final TextView edit_talk = (TextView) dialog.findViewById(R.id.edit_talk);
		TextView text_press_speak = (TextView) dialog.findViewById(R.id.text_press_speak);
		
		// Rebinds the shared recorder and recording widgets to this dialog, as cancelOrder does.
		voiceRecorder = new VoiceRecorder(micImageHandler);
		if (voiceRecorder != null) {
			text_press_speak.setOnTouchListener(new PressToSpeakListen());
		}
		
		recordingContainer = (RelativeLayout) dialog.findViewById(R.id.recording_container);
		recordingHint = (TextView) dialog.findViewById(R.id.recording_hint);
		micImage = (ImageView) dialog.findViewById(R.id.mic_image);
		layout_playvoice = (LinearLayout) dialog.findViewById(R.id.layout_playvoice);
		
		text_play_voice = (TextView) dialog.findViewById(R.id.text_play_voice);
		text_play_voice.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				playRecorder(voiceFilePath);
			}
		});
		text_voice_delete = (TextView) dialog.findViewById(R.id.text_voice_delete);
		text_voice_delete.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				new AlertDialog(MinuteShopActivity.this).builder().setTitle("确认")
						.setMsg("确定删除语音消息吗？")
						.setPositiveButton("确定", new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								PathUtil.deleteVoiceFile(voiceFilePath);
								layout_playvoice.setVisibility(View.GONE);
								voiceFilePath=null;
							}
						}).setNegativeButton("取消", new View.OnClickListener() {
							@Override
							public void onClick(View v) {

							}
						}).show();
			}
		});
		
		Button btn_dialog_confirm=(Button)dialog.findViewById(R.id.btn_dialog_confirm);
		btn_dialog_confirm.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View view) {
				String memo = edit_talk.getText().toString();
				// Needs text, voice or both. Text goes first, and sendTextMessage chains the voice
				// upload when a recording exists. A voice-only message goes straight to
				// sendVoiceMessage. For example, empty text with a recording calls
				// sendVoiceMessage.
				if(TextUtils.isEmpty(memo) && voiceFilePath==null){
					IHDUtils.showMessage("请输入留言文字或者录制语音留言！");
				}else if(!TextUtils.isEmpty(memo)){
					sendTextMessage(dialog,memo);
				}else if(voiceFilePath!=null){
					sendVoiceMessage(dialog);
				}
			}
		});
		
		Button btn_dialog_cancel=(Button)dialog.findViewById(R.id.btn_dialog_cancel);
		btn_dialog_cancel.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View view) {
				// Clearing the path here means a later dialog starts without the discarded note.
				voiceFilePath=null;
				dialog.dismiss();
			}
		});
		
		dialog.setCanceledOnTouchOutside(false);
		dialog.show();
	}
	
	/**
	 * Plays the local recording at voiceFile. A null path or a playback already running makes the
	 * call do nothing. prepare is synchronous, so preparation runs on the calling thread before
	 * start.
	 */
	private void playRecorder(String voiceFile){
		try{
			if(voiceFile!=null && !mIsAudioPlaying){
				mediaPlayer = new MediaPlayer();
				mediaPlayer.setDataSource(voiceFile);
				mediaPlayer.prepare();
				mediaPlayer.start();
				mIsAudioPlaying=true;
				// The listener is set right after start. On completion it clears the flag and
				// releases the player, which allows the next playback.
				mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
					@Override
					public void onCompletion(MediaPlayer mp) {
						Toast.makeText(MinuteShopActivity.this,"录音播放完毕。", Toast.LENGTH_SHORT).show();
						mIsAudioPlaying=false;
						mp.release();
				    }
				});
			}
		}catch(Exception e){
			e.printStackTrace();
			// On any failure, the player is released and mIsAudioPlaying stays false, because it
			// is set only after start succeeds.
			if(mediaPlayer!=null){
				mediaPlayer.release();
			}
		}
	}

	/**
	 * Press-and-hold recording. Pressing starts the recorder. Sliding above the view's top edge
	 * switches the hint to release-to-cancel. Lifting either discards the take or keeps it as
	 * voiceFilePath and shows the play row.
	 */
	class PressToSpeakListen implements View.OnTouchListener {
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			boolean result = false;
			switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				// Returning false from ACTION_DOWN means the view gets no further events for this
				// gesture, so no move or up handling runs.
				if (!IHDUtils.isExistSdcard()) {
					Toast.makeText(MinuteShopActivity.this, "发送语音需要sdcard支持！",Toast.LENGTH_SHORT).show();
					return false;
				}
				try {
					v.setPressed(true);
					recordingContainer.setVisibility(View.VISIBLE);
	                   recordingHint.setText("手指上滑，取消发送");
	                   recordingHint.setBackgroundColor(Color.TRANSPARENT);
					voiceRecorder.startRecording("", getApplicationContext());
					result=true;
				} catch (Exception e) {
					e.printStackTrace();
					v.setPressed(false);
					if (voiceRecorder != null)
						voiceRecorder.discardRecording();
					recordingContainer.setVisibility(View.INVISIBLE);
					Toast.makeText(MinuteShopActivity.this, "录音失败，请重试！", Toast.LENGTH_SHORT).show();
					return false;
				}
				return true;
			case MotionEvent.ACTION_MOVE: {
				// Y is relative to the touched view, so a negative value means the finger is above
				// its top edge.
				if (event.getY() < 0) {
					recordingHint.setText("松开手指，取消发送");
					recordingHint.setBackgroundResource(R.drawable.recording_text_hint_bg);
				} else {
					recordingHint.setText("手指上滑，取消发送");
					recordingHint.setBackgroundColor(Color.TRANSPARENT);
				}
				result = true;
				break;
			}
			case MotionEvent.ACTION_UP:{
				v.setPressed(false);
				recordingContainer.setVisibility(View.INVISIBLE);
				if (event.getY() < 0) {
					// discard the recorded audio.
					voiceRecorder.discardRecording();
				} else {	
					// stop recording and keep the voice file
					int length = voiceRecorder.stopRecording();
					// A zero or negative length shows the too-short toast and leaves voiceFilePath
					// as it was, so any earlier recording is kept.
					if (length > 0) {
						// 本地文件
						voiceFilePath=voiceRecorder.getVoiceFilePath();
						layout_playvoice.setVisibility(View.VISIBLE);
					} else {
						Toast.makeText(getApplicationContext(), "录音时间太短", Toast.LENGTH_SHORT).show();
					}
				}
				result = true;
			}
			break;
			// Any other action, such as a cancelled gesture, hides the overlay and drops the take.
			default:
				recordingContainer.setVisibility(View.INVISIBLE);
				if(voiceRecorder!= null){
					voiceRecorder.discardRecording();
				}
				return false;
			}
			return result;
		}
	}
	
	/**
	 * Posts "addOrderMessage" with a nested ordermessage holding the text, the sender's mobile
	 * number, the order number and the shop number. On success it either chains the voice upload,
	 * keeping the dialog and progress open, or closes the dialog and reloads the thread.
	 */
	public void sendTextMessage(final Dialog dialog,String memo){
		progressDialog.setMessage("发送消息，请稍后...");
		progressDialog.setCancelable(false);
		progressDialog.show();
		JSONObject jsParams = new JSONObject();
		
		try {
			jsParams.put("type", "addOrderMessage");
			JSONObject msg = new JSONObject();
			// The nested object is added before it is filled; JSONObject keeps the reference, so
			// the fields put afterwards are still sent.
			jsParams.put("ordermessage", msg);
			msg.put("textmsg", memo);
			msg.put("fromuser", IHDApplication.getInstance().getMobilenum());
			// The number is the intent's, so a message needs no loaded order.
			msg.put("ordernum", ordernum);
			msg.put("shopnum", IHDApplication.getInstance().getShopnum());
		} catch (JSONException e1) {
			e1.printStackTrace();
		}
		
		IHDHttpClient.postJson(this,"/dravodex/OrderService", jsParams,new JsonHttpResponseHandler() {
			 @Override
			 public void onSuccess(int statusCode, Header[] headers,JSONObject response) {
				 try {
					 String retCode=response.getString("code");
					 if(retCode==null || retCode.equals("000000")){
						 boolean ret=response.getBoolean("data");
						 if(ret){
							 if(voiceFilePath!=null){
								 sendVoiceMessage(dialog);
							 }else{
								 if(progressDialog.isShowing()){
									 progressDialog.dismiss();
								 }
								 dialog.dismiss();
								 fetchOrderMessage();
							 }
						 }else{
							 // On a false result the dialog stays open with the text, so the user
							 // can retry.
							 IHDUtils.showMessage("消息发送失败，请重试！");
							 progressDialog.dismiss();
						 }
					 }else{
						  String message=response.getString("message");
						  IHDUtils.showMessage(message);
						  if(progressDialog.isShowing()){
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
			public void onFailure(int statusCode, Header[] headers,Throwable throwable, JSONObject errorResponse){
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
	
	/**
	 * Uploads the recorded note to the multi-message voice endpoint with sender, order and shop
	 * numbers. If the file is gone, it stops with a re-record prompt. Success closes the dialog,
	 * clears the path and reloads the thread.
	 */
	public void sendVoiceMessage(final Dialog dialog){
		File voiceFile=new File(voiceFilePath);
		if (!voiceFile.exists()) {
			 IHDUtils.showMessage("语音文件不存在，请重新录音！");
			 if (progressDialog.isShowing()) {
				 	progressDialog.dismiss();
			 }
			return;
		}
		
		if (!progressDialog.isShowing()) {
			 progressDialog.show();
		}
		progressDialog.setMessage("发送语音,请稍后...");
		RequestParams params = new RequestParams();
		params.put("fromuser", IHDApplication.getInstance().getMobilenum());
		params.put("ordernum", ordernum);
		params.put("shopnum", IHDApplication.getInstance().getShopnum());
		try {
			// A FileNotFoundException is only logged, and the upload goes ahead without the
			// voicefile part.
			params.put("voicefile", new File(voiceFilePath));
		} catch (FileNotFoundException e1) {
			e1.printStackTrace();
		}
		
		IHDHttpClient.UploadFile("/dravodex/VoiceServiceMulti", params,new JsonHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers,JSONObject response) {
				if (progressDialog.isShowing()) {
					progressDialog.dismiss();
				}
				try {
					String retCode=response.getString("code");
					if(retCode==null || retCode.equals("000000")){
					    boolean ret=response.getBoolean("data");
					    // A false result changes nothing but the progress dialog, so the message
					    // dialog stays open for another try.
					    if(ret){
					    		if(dialog.isShowing()){
					    			dialog.dismiss();
					    		}
					    		voiceFilePath=null;
					    		fetchOrderMessage();
					    }
					}else{
						  String message=response.getString("message");
						  IHDUtils.showMessage(message);
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			
			@Override
			public void onFailure(int statusCode, Header[] headers,Throwable throwable, JSONObject errorResponse){
				IHDUtils.showNetErrorMessage();
				if(progressDialog.isShowing()){
					progressDialog.dismiss();
				}
			}
			
			@Override
			public void onFailure(int statusCode, Header[] headers,String responseString, Throwable throwable){
				IHDUtils.showNetErrorMessage();
				if(progressDialog.isShowing()){
					progressDialog.dismiss();
				}
			}
		});
	}
	
	/**
	 * Plays a server-side voice note by file name. It first checks the local voice directory; on a
	 * miss it downloads the file from downFilePath plus the name, writes it there and plays it, so
	 * later plays use the cached copy.
	 */
	private void playOrderRecorder(String downFilePath,String voiceFileName){
		 String voiceDir=PathUtil.getInstance().getVoicePath();
		 String filePath=PathUtil.getInstance().getVoicePath()+voiceFileName;
		 // Refuses any name whose resolved path would fall outside the voice directory; for
		 // example, a name with ".." segments resolves elsewhere and only the not-found message is
		 // shown.
		 if (!isInsideFolder(voiceDir, filePath)) {
			 IHDUtils.showMessage("语音文件不存在，无法播放。");
			 return;
		 }
		 final File file = new File(filePath);
		 if (file.exists()) {
			 try{
				// As in playRecorder, a request while another playback runs is ignored.
				if(!mIsAudioPlaying){
					mediaPlayer = new MediaPlayer();
					mediaPlayer.setDataSource(filePath);
					mediaPlayer.prepare();
					mediaPlayer.start();
					mIsAudioPlaying=true;
					mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
						@Override
						public void onCompletion(MediaPlayer mp) {
							Toast.makeText(MinuteShopActivity.this,"订单附言播放完毕。", Toast.LENGTH_SHORT).show();
							mIsAudioPlaying=false;
							mp.release();
					    }
					});
				}
			 }catch(Exception e){
				e.printStackTrace();
				if(mediaPlayer!=null){
					mediaPlayer.release();
				}
			 }
	     } else {
				// Shown only on the download path and dismissed in both download callbacks.
				progressDialog.show();
				progressDialog.setMessage("下载语音中...");
				IHDHttpClient.downloadFile(downFilePath+voiceFileName,new BinaryHttpResponseHandler(){
					@Override
					public void onSuccess(int statusCode, Header[] headers,byte[] binaryData) {
						if (progressDialog.isShowing()) {
							progressDialog.dismiss();
						}
						try {
							// The whole response body is written before playback starts. If this
							// write fails, the partial file is deleted, nothing is played and no
							// message is shown.
							FileOutputStream fos = new FileOutputStream(file);
							try {
								fos.write(binaryData, 0, binaryData.length);
							} finally {
								fos.close();
							}
							
							try{
								if(!mIsAudioPlaying){
									mediaPlayer = new MediaPlayer();
									mediaPlayer.setDataSource(filePath);
									mediaPlayer.prepare();
									mediaPlayer.start();
									mIsAudioPlaying=true;
									mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
										@Override
										public void onCompletion(MediaPlayer mp) {
											Toast.makeText(MinuteShopActivity.this,"订单附言播放完毕。", Toast.LENGTH_SHORT).show();
											mIsAudioPlaying=false;
											mp.release();
									    }
									});
								}
							}catch(Exception e){
								e.printStackTrace();
								if(mediaPlayer!=null){
									mediaPlayer.release();
								}
							}
						} catch (FileNotFoundException e) {
							e.printStackTrace();
						} catch (IOException e) {
							e.printStackTrace();
							// A failed write removes the partial file so the next attempt
							// downloads again rather than playing a broken cache entry.
							file.delete();
						}
					}

					@Override
					public void onFailure(int statusCode, Header[] headers,byte[] binaryData, Throwable error) {
						if (progressDialog.isShowing()) {
							progressDialog.dismiss();
						}
						// Any download failure, including an error status, is reported as a
						// missing voice file.
						IHDUtils.showMessage("语音文件不存在，无法播放。");
					}
				});
			}
	}
	
	/**
	 * Resolves both paths to canonical form, which removes "." and ".." and follows links, then
	 * requires the target to start with the base plus a separator. With base "/data/voice",
	 * "/data/voice/a.amr" passes but "/data/voice2/a.amr" fails. Any IOException counts as
	 * outside.
	 */
	private static boolean isInsideFolder(String baseDir, String filePath) {
		try {
			String base = new File(baseDir).getCanonicalPath();
			String target = new File(filePath).getCanonicalPath();
			String prefix = base.endsWith(File.separator) ? base : base + File.separator;
			return target.startsWith(prefix);
		} catch (IOException e) {
			return false;
		}
	}
	
	/************************************************************
	 * 
	 * 订单留言
	 * 
	 ********************************************************************/
	static class OrderMessageViewHolder {
		/**
		 * Caches a message row's views so they are looked up once per inflated row.
		 */
		TextView text_sender;
		TextView text_senddate;
		TextView text_textmsg;
		TextView text_voicemsg;
	}
	
	/**
	 * Renders each OrderMsg with a sender label, the date, optional text and a voice link. Rows
	 * are recycled, so every bind sets visibility for both parts.
	 */
	public class OrderMessageAdapter extends ArrayAdapter<OrderMsg> {
		private LayoutInflater inflater;
		public OrderMessageAdapter(Context context, int textViewResourceId,List<OrderMsg> objects) {
			super(context, textViewResourceId, objects);
			inflater = LayoutInflater.from(context);
		}
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			OrderMessageViewHolder holder = null;
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.row_order_message,parent, false);
				holder = new OrderMessageViewHolder();
				holder.text_voicemsg = (TextView)convertView.findViewById(R.id.text_voicemsg);
				holder.text_voicemsg.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						// The position comes from the tag set on each bind, so a recycled row
						// plays the note of the message it currently shows.
						int pos = (Integer)view.getTag();
						OrderMsg orderMsg = getItem(pos);
						if(orderMsg!=null){
							  String downFilePath="/voice/"+orderMsg.getOrdernum()+"/";
							  String fileName=orderMsg.getVoicemsg();
							  playOrderRecorder(downFilePath,fileName);
						}
					}
				});
				holder.text_sender = (TextView) convertView.findViewById(R.id.text_sender);
				holder.text_senddate =  (TextView) convertView.findViewById(R.id.text_senddate);
				holder.text_textmsg =  (TextView) convertView.findViewById(R.id.text_textmsg);
				holder.text_voicemsg =  (TextView) convertView.findViewById(R.id.text_voicemsg);
				convertView.setTag(holder);
			} else {
				holder = (OrderMessageViewHolder) convertView.getTag();
			}

			OrderMsg orderMsg = getItem(position);
			// A message counts as "me" only when fromuser equals the app's logged-in mobile
			// number. Every other sender, including a null one, is labelled as the customer.
			if(orderMsg.getFromuser()!=null && orderMsg.getFromuser().equals(IHDApplication.getInstance().getMobilenum())){
				  holder.text_sender.setText("我：");
				  holder.text_sender.setTextColor(getResources().getColor(R.color.main_green));
			}else{
				  holder.text_sender.setText("顾客：");
				  holder.text_sender.setTextColor(getResources().getColor(R.color.text_color_red));
			}
			
			holder.text_senddate.setText(DateUtil.formatDatetime(orderMsg.getCreatedate(),null));
			if (orderMsg.getTextmsg() != null) {
				holder.text_textmsg.setVisibility(View.VISIBLE);
				holder.text_textmsg.setText(orderMsg.getTextmsg());
			}else{
				holder.text_textmsg.setVisibility(View.GONE);
			}
			
			if(orderMsg.getVoicemsg()!=null){
				holder.text_voicemsg.setVisibility(View.VISIBLE);
			}else{
				holder.text_voicemsg.setVisibility(View.GONE);
			}
			// Reset on every bind so the voice click listener resolves the right message after
			// recycling.
			holder.text_voicemsg.setTag(Integer.valueOf(position));
			return convertView;
		}
	}
	
	public void back(View v) {
		finish();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The pool exists only for launches with the "message" extra, hence the null check before
		// release.
		if(soundPool!=null){
			soundPool.release();
		}
	}
}
