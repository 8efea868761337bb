/*
 * Shows the signed-in user's orders in a paged pull-to-refresh list, fetched as JSON from the
 * order service by the user's mobile number. onStart and a pull-down both request page 1 and
 * replace the list, while a pull-up advances curPage and appends. The failure paths and an empty
 * later page step curPage back. Each response entry becomes a StoreOrder with its item lines and
 * is drawn by UserListAdapter, and tapping a row opens MinuteActivity for that order number.
 * OrderLineAdapter and showOrderLine draw an order's item lines in a nested list, where tapping an
 * item image opens the read-only showItemDetail dialog.
 */
package com.dravodex.app;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.HeaderViewListAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.dravodex.app.domain.Item;
import com.dravodex.app.domain.ItemLine;
import com.dravodex.app.domain.StoreOrder;
import com.dravodex.app.net.IHDHttpClient;
import com.dravodex.app.utils.DateUtil;
import com.dravodex.app.utils.IHDUtils;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.nostra13.universalimageloader.core.DisplayImageOptions;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UserFormActivity extends BaseActivity {

	private PullToRefreshListView list_club_member;
	/**
	 * Display settings passed to every imageLoader.displayImage call in this screen, for both the
	 * dialog image and the order line images.
	 */
	private DisplayImageOptions options;
	/**
	 * Sent as "pagesize". Only an empty page ends paging, so a short page such as 4 of 10 does not
	 * stop the next pull-up from asking for page curPage+1.
	 */
	public int PAGE_SIZE = 10;
	/**
	 * Pages are 1-based. This is reset to 1 on pull-down and on each start, advanced on pull-up,
	 * and stepped back when that page fails or is empty.
	 */
	private int curPage = 1;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_userform);
		list_club_member = (PullToRefreshListView)findViewById(R.id.list_club_member3);
		// The resource id 1 is never inflated because getView is overridden. The empty list
		// becomes the adapter's backing store, which fetchOrderList later fills through
		// adapter.clear and adapter.add.
		UserListAdapter adapter = new UserListAdapter(this,1,new ArrayList<StoreOrder>());
		list_club_member.setAdapter(adapter);
		
		// BOTH enables the pull-down header and the pull-up footer, and onRefresh tells them apart
		// with isHeaderShown.
		list_club_member.setMode(PullToRefreshBase.Mode.BOTH);
		list_club_member
				.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {

					@Override
					public void onRefresh(
							PullToRefreshBase<ListView> refreshView) {
						// Example: with page 2 shown, a pull-up sets curPage to 3 and requests
						// page 3, while a pull-down resets to 1 regardless of the current page.
						if (refreshView.isHeaderShown()) {
							curPage = 1;
							fetchOrderList();
						} else {
							curPage++;
							fetchOrderList();
						}
					}
				});
		
		list_club_member.setOnItemClickListener(new AdapterView.OnItemClickListener(){

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long arg3) {
				// Uses parent.getItemAtPosition rather than the adapter directly, because the
				// refreshable ListView adds header views and position counts them.
				StoreOrder order = (StoreOrder)parent.getItemAtPosition(position);
				Intent intent = new Intent(UserFormActivity.this,MinuteActivity.class);
				intent.setClass(UserFormActivity.this, MinuteActivity.class);
				// The detail screen receives only the order number under the key "ordernum", not
				// the parsed order.
				intent.putExtra("ordernum", order.getOrdernum());
				startActivity(intent);
			}
			
		});
		
		
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		// This runs every time the screen returns to the foreground, and reloads from page 1, which
		// clears the list; only a pull-up appends a later page.
		curPage = 1;
		fetchOrderList();
	}
	
	public void fetchOrderList(){
		// The server selects orders by this phone number, together with the page number and page
		// size below.
		String userphone = IHDApplication.getInstance().getMobilenum();
		JSONObject params = new JSONObject();
		try{
			params.put("type", "queryOrderListForUser");
			params.put("userphone", userphone);
			params.put("pagesize", PAGE_SIZE);
			params.put("curpage", curPage);
		} catch (JSONException e1) {
			e1.printStackTrace();
		}
		IHDHttpClient.postJson(this,"/dravodex/OrderService", params,
				new JsonHttpResponseHandler() {
					@Override
					public void onSuccess(int statusCode, Header[] headers,
							JSONObject response) {
						try {
							// getString throws JSONException when "code" is absent, which lands in
							// the catch below: a network error message, a page step-back and
							// onRefreshComplete.
							String retCode = response.getString("code");
							// Only "000000" counts as success. Any other code shows
							// the server's message and leaves the list unchanged.
							if (retCode == null || retCode.equals("000000")) {
								JSONArray dataArray = response.getJSONArray("data");
								List<StoreOrder> tmpList = new ArrayList<StoreOrder>();
								for(int i=0;i<dataArray.length();i++){
									JSONObject lineObject = dataArray.getJSONObject(i);
									// Each data entry must hold an "order" object and an
									// "orderline" array. If either is missing, the JSONException
									// drops the whole page, not just that entry.
									JSONObject jsonObject = lineObject.getJSONObject("order");
									StoreOrder order = new StoreOrder();
									order.setMobilenum(IHDUtils.getJsonString(jsonObject, "userphone"));
									order.setStatus(IHDUtils.getJsonString(jsonObject, "status"));
									order.setOrdernum(IHDUtils.getJsonString(jsonObject, "ordernum"));
									order.setOrdertime(IHDUtils.getJsonLong(jsonObject, "createdate"));
									order.setTotalCost(IHDUtils.getJsonDouble(jsonObject, "total"));
									order.setAddress(IHDUtils.getJsonString(jsonObject, "address"));
									order.setHousenum(IHDUtils.getJsonString(jsonObject, "housenumber"));
									order.setShopnum(IHDUtils.getJsonString(jsonObject, "shopnum"));
									order.setReceiverby(IHDUtils.getJsonString(jsonObject, "linkman"));
									order.setTelephone(IHDUtils.getJsonString(jsonObject, "phone"));
									order.setCharge(IHDUtils.getJsonDouble(jsonObject, "charge"));
									order.setRetreason(IHDUtils.getJsonStringNull(jsonObject, "cancelcode"));
									
									order.setMemo(IHDUtils.getJsonStringNull(jsonObject, "memo"));
									order.setVoiceattachment(IHDUtils.getJsonStringNull(jsonObject, "voiceattachment"));
									order.setRetmemo(IHDUtils.getJsonStringNull(jsonObject, "cancelreason"));
									order.setRetvoiceattachment(IHDUtils.getJsonStringNull(jsonObject, "cancelvoice"));
									order.setAcceptphone(IHDUtils.getJsonStringNull(jsonObject, "acceptphone"));
									
									JSONArray orderlineArray = lineObject.getJSONArray("orderline");
									for(int j=0;j<orderlineArray.length();j++){
										JSONObject orderlineObject = orderlineArray.getJSONObject(j);
										ItemLine itemline = new ItemLine();
										Item item = new Item();
										itemline.setItem(item);
										itemline.setAmount(IHDUtils.getJsonInteger(orderlineObject,"quantity"));
										itemline.setLinecost(IHDUtils.getJsonDouble(orderlineObject, "subtotal"));
										item.setProductnum(IHDUtils.getJsonString(orderlineObject,"productnum"));
										item.setSpec(IHDUtils.getJsonString(orderlineObject,"spec"));
										item.setPcnum(IHDUtils.getJsonString(orderlineObject,"pcnum"));
										item.setPrice(IHDUtils.getJsonDouble(orderlineObject, "price"));
										item.setProname(IHDUtils.getJsonString(orderlineObject, "proname"));
										item.setMainimagepath(IHDUtils.getJsonStringNull(orderlineObject, "mainimagepath"));
										// Lines are stored under their product number, and
										// showOrderLine later reads them back through values().
										order.getItemLine().put(item.getProductnum(), itemline);
									}
									tmpList.add(order);
								}
								
								// The pull-to-refresh list wraps our adapter because of its header/footer views
								HeaderViewListAdapter had = (HeaderViewListAdapter)UserFormActivity.this.list_club_member.getRefreshableView().getAdapter();
								UserListAdapter adapter = (UserListAdapter)had.getWrappedAdapter();
								// Page 1 replaces everything: the adapter is cleared even when the
								// response is empty, so an empty first page leaves an empty list.
								if(curPage<=1){
									curPage = 1;
									adapter.clear();
									if (tmpList.size() > 0) {
										for (int index = 0; index < tmpList.size(); index++) {
											adapter.add(tmpList.get(index));
										}
										adapter.notifyDataSetChanged();
									}
								}else if(curPage>1){
									// Example: on a pull-up from page 2, curPage is 3. If page 3
									// is empty, curPage returns to 2 and the last-page message
									// shows, so the next pull-up asks for 3 again.
									if (tmpList.size() != 0) {
										for (int index = 0; index < tmpList
												.size(); index++) {
											adapter.add(tmpList.get(index));
										}
										adapter.notifyDataSetChanged();
									} else {
										curPage--;
										IHDUtils.showMessage("已经到最后一页了！");
									}
								}
								
								// Only a pull-down response stamps the header label with the
								// current time in HH:mm, such as 14:05.
								if (UserFormActivity.this.list_club_member
										.isHeaderShown()) {
									DateFormat df = new SimpleDateFormat(
											"HH:mm");
									UserFormActivity.this.list_club_member
											.setLastUpdatedLabel(getString(
													R.string.app_list_header_refresh_last_update,
													df.format(new Date())));

									curPage = 1;
								}
								// Each branch, including the error paths, calls onRefreshComplete
								// so the header or footer spinner is hidden.
								UserFormActivity.this.list_club_member
										.onRefreshComplete();
							} else {
								String message = response.getString("message");
								IHDUtils.showMessage(message);
								// A failed later page steps back, so the next pull-up asks for it
								// again.
								if (curPage > 1) curPage--;
								UserFormActivity.this.list_club_member
										.onRefreshComplete();
							}
						} catch (JSONException e) {
							e.printStackTrace();
							IHDUtils.showNetErrorMessage();
							if (curPage > 1) curPage--;
							UserFormActivity.this.list_club_member
									.onRefreshComplete();
						}
					}

					@Override
					public void onFailure(int statusCode, Header[] headers,
							Throwable throwable, JSONObject errorResponse) {
						// An HTTP or parse failure on a later page steps back just like a server
						// error code. Page 1 stays at 1.
						if (curPage > 1) curPage--;
						UserFormActivity.this.list_club_member
								.onRefreshComplete();
						IHDUtils.showNetErrorMessage();
					}

					@Override
					public void onFailure(int statusCode, Header[] headers,
							String responseString, Throwable throwable) {
						if (curPage > 1) curPage--;
						UserFormActivity.this.list_club_member
								.onRefreshComplete();
						IHDUtils.showNetErrorMessage();
					}
				});
	}
	
	/**
	 * Binds the nested orderline list inside a given row view to this order's item lines. It casts
	 * nothing here, because OrderLineAdapter casts each element to ItemLine when it draws it.
	 */
	public void showOrderLine(StoreOrder order,View convertView) {
		ListView list_orderline = (ListView) convertView
				.findViewById(R.id.list_orderline1);
		Object[] itemlines = order.getItemLine().values().toArray();
		list_orderline.setAdapter(new OrderLineAdapter(this, 1, itemlines));
		
	}
	
	public void showItemDetail(Item storeItem) {
		// Builds a new dialog on each call. Nothing is cached between items.
		final Dialog dialog = new Dialog(this, R.style.CommonDialog);
		dialog.setContentView(R.layout.dialog_itemdetail);
		int mScreenWidth = IHDUtils.getScreenWidth(this); 
		// setLayout takes pixels, so on a screen 1080 pixels wide the dialog is 1020 wide and as
		// tall as its content.
		dialog.getWindow().setLayout(mScreenWidth-60 , ViewGroup.LayoutParams.WRAP_CONTENT);
		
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
		
		
		// The cost, quantity and plus/minus views in this shared layout are hidden because the
		// dialog only displays the item here.
		text_linecost.setVisibility(View.GONE);
		text_reduce.setVisibility(View.GONE);
		text_add.setVisibility(View.GONE);
		text_count.setVisibility(View.GONE);

		String mp = storeItem.getMainimagepath();
		// Without an image path, no load is started and the image view keeps its layout default.
		if (mp != null) {
			String headPicURI =  "http://fs.shop.example:6201/app/product/" + mp;
			imageLoader.displayImage(headPicURI, image_itempic,options);
		}

		text_itemname.setText(storeItem.getProname());
		text_spec.setText(storeItem.getSpec());
		// A null price shows as ￥0.00, and 12.5 shows as ￥12.50.
		text_price.setText(String.format("￥%.2f", storeItem.getPrice()==null?0D:storeItem.getPrice()));
		text_brand.setText(storeItem.getBrand());
		// The spec is shown twice, in the header area and again in the detail rows.
		text_spec2.setText(storeItem.getSpec());
		text_shelflife.setText(storeItem.getShelflife());
		text_memo.setText(storeItem.getMemo());
		
		
		Button btn_dialog_confirm = (Button) dialog
				.findViewById(R.id.btn_dialog_confirm);
		btn_dialog_confirm.setOnClickListener(new View.OnClickListener() {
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

		// The dialog closes on an outside touch, the confirm button or the close image, and each
		// of these only dismisses it.
		dialog.setCanceledOnTouchOutside(true);
		dialog.show();
	}
	
	
	/**
	 * Draws one order per row: its time, its address plus house number, the contact, a status
	 * badge and the accepting phone.
	 */
	public class UserListAdapter extends ArrayAdapter<StoreOrder> {

		private LayoutInflater inflater;

		public UserListAdapter(Context context, int textViewResourceId,
				List<StoreOrder> objects) {
			super(context, textViewResourceId, objects);
			inflater = LayoutInflater.from(context);
		}

		@Override
		public View getView(final int position, View convertView,
				ViewGroup parent) {
			UserViewHolder holder = null;
			// Views are looked up once per inflated row and kept in a UserViewHolder tag, so
			// recycled rows skip findViewById.
			if (convertView == null) {
				
				convertView = inflater.inflate(R.layout.row_userform,
						parent, false);
				holder = new UserViewHolder();
				
				holder.text_ordertime = (TextView) convertView
						.findViewById(R.id.text_time2);
				holder.text_address = (TextView) convertView
						.findViewById(R.id.text_address);

				holder.text_status = (TextView) convertView
						.findViewById(R.id.text_status);
				holder.btn_order = (Button)convertView
						.findViewById(R.id.btn_order);
				holder.text_receiverby = (TextView)convertView
						.findViewById(R.id.text_receiverby);
				
				holder.text_telephone = (TextView)convertView
						.findViewById(R.id.text_telephone);
				
				holder.text_telephone = (TextView)convertView
						.findViewById(R.id.text_telephone);
				holder.text_recorderby = (TextView)convertView
						.findViewById(R.id.text_recorderby);
				

				convertView.setTag(holder);
			} else {
				holder = (UserViewHolder) convertView.getTag();
			}
			StoreOrder order = getItem(position);
			// A null time is set to an empty string so that a recycled row does not keep the
			// previous order's time.
			if(order.getOrdertime()!=null){
				String dateStr = DateUtil.formatDatetime(order.getOrdertime(), null);
				// DateUtil.formatDatetime is called with a null second argument, and a leading
				// space is added before the result.
				holder.text_ordertime.setText(" "+ dateStr);
			} else {
				holder.text_ordertime.setText("");
			}
			

			holder.text_receiverby.setText(order.getReceiverby());
			holder.text_telephone.setText(order.getTelephone());
			holder.text_address.setText(order.getAddress()+" "+order.getHousenum());
			
			
			// The four status values tested here each map to their own label and badge colour. Any
			// other status falls through to the last branch, with the completed label and the
			// list-title colour.
			if(order.getStatus().equals("新订单")){
				holder.text_status.setText("商家未接单");
				holder.text_status.setBackgroundColor(UserFormActivity.this.getResources().getColor(R.color.text_color_red));
			}else if(order.getStatus().equals("已接单")){
				holder.text_status.setText("商家已接单,等待送货");
				holder.text_status.setBackgroundColor(UserFormActivity.this.getResources().getColor(R.color.main_green));
			}else if(order.getStatus().equals("已付款")){
				holder.text_status.setText("已完成付款");
				holder.text_status.setBackgroundColor(UserFormActivity.this.getResources().getColor(R.color.main_green));
			}else if(order.getStatus().equals("已取消")){
				holder.text_status.setText("商家已取消订单");
				holder.text_status.setBackgroundColor(UserFormActivity.this.getResources().getColor(R.color.text_list_item_title));
			}else{
				holder.text_status.setText("订单已完成");
				holder.text_status.setBackgroundColor(UserFormActivity.this.getResources().getColor(R.color.text_list_item_title));
			}

			holder.text_recorderby.setText(order.getAcceptphone());
		
			return convertView;
		}
	}
	
	/**
	 * Holds the views of one order row, found once when the row is inflated.
	 */
	static class UserViewHolder {
		TextView text_ordertime;
		TextView text_address;
		TextView text_status;
		TextView text_totalcost;
		Button btn_order;
		TextView text_receiverby;
		TextView text_telephone;
		TextView text_recorderby;
	}
	
	/**
	 * Backed by the Object array from showOrderLine, and each element is cast to ItemLine when
	 * read.
	 */
	public class OrderLineAdapter extends ArrayAdapter<Object> {
		private LayoutInflater inflater;

		public OrderLineAdapter(Context context, int textViewResourceId,
				Object[] objects) {
			super(context, textViewResourceId, objects);
			inflater = LayoutInflater.from(context);
		}

		@Override
		public View getView(final int position, View convertView,
				ViewGroup parent) {
			OrderLineViewHolder holder;
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.row_shop_main_orderline,
						parent, false);
				holder = new OrderLineViewHolder();
				holder.image_item = (ImageView) convertView
						.findViewById(R.id.image_item);

				// The listener is attached once per inflated row and reads the position from the
				// view's tag at click time, so a recycled row opens the item it currently shows.
				holder.image_item.setOnClickListener(new View.OnClickListener() {
						
					@Override
					public void onClick(final View view) {
						int pos = (Integer) view.getTag();
						ItemLine line = (ItemLine) getItem(pos);
						if(line!=null){
							showItemDetail(line.getItem());
						}
					}
				});
				
				holder.text_itemname = (TextView) convertView.findViewById(R.id.text_itemname);
				holder.text_price = (TextView) convertView.findViewById(R.id.text_price);
				holder.text_spec = (TextView) convertView.findViewById(R.id.text_spec);
				holder.text_amount = (TextView) convertView.findViewById(R.id.text_amount);
				holder.text_linecost = (TextView) convertView
						.findViewById(R.id.text_linecost);
				convertView.setTag(holder);
			} else {
				holder = (OrderLineViewHolder) convertView.getTag();
			}

			ItemLine itemLine = (ItemLine)getItem(position);
			// Re-tagging on every bind keeps the click listener above pointed at this row's
			// current position. Example: a row reused for position 3 reports 3, not its first
			// position.
			holder.image_item.setTag(Integer.valueOf(position));
			
			String mp = itemLine.getItem().getMainimagepath();
			if (mp != null) {
				String headPicURI =  "http://fs.shop.example:6201/app/product/" + mp;
				imageLoader.displayImage(headPicURI, holder.image_item,options);
			}
			
			holder.text_itemname.setText(itemLine.getItem().getProname());
			// Null price and null line cost both show as ￥0.00. The amount is shown after the
			// quantity label with no formatting.
			holder.text_price.setText(String.format("￥%.2f", itemLine.getItem().getPrice()==null?0D:itemLine.getItem().getPrice()));
			holder.text_spec.setText(itemLine.getItem().getSpec());
			holder.text_amount.setText("数量:"+itemLine.getAmount());
			holder.text_linecost.setText(String.format("￥%.2f", itemLine.getLinecost()==null?0D:itemLine.getLinecost()));
			return convertView;
		}

	}
	
	/**
	 * Holds the views of one item line row, found once when the row is inflated and reused after
	 * that.
	 */
	static class OrderLineViewHolder {
		ImageView image_item;
		TextView text_itemname;
		TextView text_price;
		TextView text_spec;
		TextView text_amount;
		TextView text_linecost;
	}

	
	/**
	 * The View argument is ignored, and finishing this activity returns to the previous screen.
	 */
	public void back(View v){
		finish();
	}
}
