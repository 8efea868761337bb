/*
 * Lists a shop's orders in a pull-to-refresh list that loads them page by page from the order
 * service, and opens MinuteShopActivity for a tapped order. onStart, a pull-down and each toggle
 * of the owner filter reset curPage to 1 before calling fetchOrderList, while a pull-up increments
 * curPage first. The asynchronous response handler parses each order and its item lines into
 * StoreOrder objects, then either replaces or appends the adapter's rows, and steps curPage back
 * when a later page is empty or the call fails. curPage and listOwner are shared between the UI
 * listeners and that handler, which reads them when the response arrives, not when the request was
 * sent. OrderLineAdapter and showItemDetail render an order's item lines and a product detail
 * dialog, loading images through imageLoader.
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

public class ShopFormActivity extends BaseActivity{
	/**
	 * Sent as pagesize on every request. Only an empty page is taken as the end, so after a short
	 * page one more pull-up still asks for the next page and gets the last-page message.
	 */
	public int PAGE_SIZE = 10;
	/**
	 * The 1-based page that fetchOrderList requests next. The response handler reads it again to
	 * choose between replacing and appending rows, and lowers it when a later page fails or comes
	 * back empty.
	 */
	private int curPage = 1;
	private PullToRefreshListView list_club_member;
	private TextView text_listowner;
	/**
	 * Owner filter state, sent as the owner parameter. The label's left icon is kept in step with
	 * it.
	 */
	private boolean listOwner = false;
	private DisplayImageOptions options;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_shopform);
		list_club_member = (PullToRefreshListView) findViewById(R.id.list_club_member3);
		// The adapter starts empty and is filled only by fetchOrderList. The resource id is
		// never inflated because getView is overridden.
		UserListAdapter adapter = new UserListAdapter(this, 1, new ArrayList<StoreOrder>());
		// The pull-to-refresh view hands this adapter to its inner ListView; fetchOrderList later
		// unwraps it from there to change the rows.
		list_club_member.setAdapter(adapter);
		
		// BOTH allows pull-down at the top and pull-up at the bottom. onRefresh tells them apart
		// by which loading view is showing.
		list_club_member.setMode(PullToRefreshBase.Mode.BOTH);
		list_club_member.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
			@Override
			public void onRefresh(PullToRefreshBase<ListView> refreshView) {
				// Pull-down reloads page 1 to replace the rows. Pull-up requests the next page to
				// append, e.g. page 3 after pages 1 and 2.
				if(refreshView.isHeaderShown()){
					curPage = 1;
					fetchOrderList();
				}else{
					curPage++;
					fetchOrderList();
				}
			}
		});
		
		list_club_member.setOnItemClickListener(new AdapterView.OnItemClickListener(){
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,long id) {
				// getItemAtPosition goes through the parent's own adapter, so a position counted
				// with the list's header views still maps to the right order.
				StoreOrder order = (StoreOrder)parent.getItemAtPosition(position);
        		Intent intent = new Intent();
        		intent.setClass(ShopFormActivity.this, MinuteShopActivity.class);
        		// Only the order number travels in the intent.
        		intent.putExtra("ordernum", order.getOrdernum());
        		startActivity(intent);
			}});
		
		text_listowner = (TextView)findViewById(R.id.text_listowner);
		text_listowner.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View view) {
				// Flips listOwner and swaps the label's left drawable between the selected and
				// unselected images to match.
				if(listOwner){
					text_listowner.setCompoundDrawablesWithIntrinsicBounds(getResources()
							.getDrawable(R.drawable.unselected), null, null,null);
					listOwner = false;
				}else{
					text_listowner.setCompoundDrawablesWithIntrinsicBounds(getResources()
							.getDrawable(R.drawable.selected), null, null,null);
					listOwner = true;
				}
				// The owner flag is sent as the "owner" parameter, so every toggle reloads the
				// list with the new filter, from its first page.
				curPage = 1;
				fetchOrderList();
			}});
	}

	
	@Override
	protected void onStart() {
		super.onStart();
		// Fetching in onStart reloads the list, from its first page, whenever the screen becomes
		// visible again, such as on return from MinuteShopActivity.
		curPage = 1;
		fetchOrderList();
	}
	
    /**
     * Builds the request from the application's admin shop number and mobile number, plus the
     * current page and owner flag, then posts it. Every outcome below ends with onRefreshComplete,
     * which stops the pull indicator whether or not a pull started the call.
     */
    public void fetchOrderList(){
    	String shopnum =  IHDApplication.getInstance().getAdminShopnum();
    	String userphone =  IHDApplication.getInstance().getMobilenum();
    	JSONObject params = new JSONObject();
		try {
			params.put("type", "queryOrderListForShop");
			params.put("shopnum", shopnum);
			params.put("pagesize", PAGE_SIZE);
			params.put("curpage", curPage);
			params.put("userphone", userphone);
			params.put("owner", listOwner);
		} catch (JSONException e1) {
			e1.printStackTrace();
		}
    	
    	IHDHttpClient.postJson(this, "/dravodex/OrderService", params,new JsonHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers,JSONObject response) {
				try {
					String retCode = response.getString("code");
					// Only the code 000000 counts as success. Any other code shows the response's
					// message instead.
					if(retCode==null || retCode.equals("000000")){
						JSONArray dataArray = response.getJSONArray("data");
						List<StoreOrder> tmpList = new ArrayList<StoreOrder>();
						// Each data element must hold an order object and an orderline array. If
						// either is missing, a JSONException is thrown and the whole page is
						// dropped in the catch below.
						for (int i = 0; i < dataArray.length(); i++) {
							JSONObject lineObject = dataArray.getJSONObject(i);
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
							order.setIspayed(IHDUtils.getJsonStringNull(jsonObject, "ispayed"));
							order.setPaycost(IHDUtils.getJsonDouble(jsonObject, "actpay"));
							order.setPaynum(IHDUtils.getJsonStringNull(jsonObject, "paynum"));
							order.setPaytype(IHDUtils.getJsonStringNull(jsonObject, "paytype"));
							order.setPayplatform(IHDUtils.getJsonStringNull(jsonObject, "payplatform"));
							
							JSONArray orderlineArray = lineObject.getJSONArray("orderline");
							for (int j=0; j< orderlineArray.length(); j++){
								JSONObject orderlineObject = orderlineArray.getJSONObject(j);
								ItemLine itemline = new ItemLine();
								Item item = new Item();
								itemline.setItem(item);
								itemline.setAmount(IHDUtils.getJsonInteger(orderlineObject, "quantity"));
								itemline.setLinecost(IHDUtils.getJsonDouble(orderlineObject, "subtotal"));
								item.setProductnum(IHDUtils.getJsonString(orderlineObject, "productnum"));
								item.setSpec(IHDUtils.getJsonString(orderlineObject, "spec"));
								item.setPcnum(IHDUtils.getJsonString(orderlineObject, "pcnum"));
								item.setPrice(IHDUtils.getJsonDouble(orderlineObject, "price"));
								item.setProname(IHDUtils.getJsonString(orderlineObject, "proname"));
								item.setMainimagepath(IHDUtils.getJsonStringNull(orderlineObject, "mainimagepath"));
								// Lines are keyed by productnum, so when two lines name the same
								// product, only the later one stays in the map.
								order.getItemLine().put(item.getProductnum(),itemline);
							}
							
							tmpList.add(order);
						}
						
						// The cast relies on the inner ListView holding the adapter wrapped in a
						// HeaderViewListAdapter, as it does once header or footer views are added.
						// Unwrapping reaches the UserListAdapter set in onCreate.
						HeaderViewListAdapter had = (HeaderViewListAdapter) list_club_member.getRefreshableView().getAdapter();
						UserListAdapter listAdapter = (UserListAdapter) had.getWrappedAdapter();
						// Page 1 replaces the rows. clear runs even for an empty result, and
						// ArrayAdapter notifies on clear by default, so an empty first page
						// empties the view. The reset also pulls any value below 1 back to 1.
						if(curPage <= 1){
							curPage = 1;
							listAdapter.clear();
							if(tmpList.size()>0){
								for(int i=0;i<tmpList.size();i++){
									listAdapter.add(tmpList.get(i));
								}
								listAdapter.notifyDataSetChanged();
							}
						}else if(curPage > 1){
							// A later page appends its rows. An empty one means the previous page
							// was the last, so curPage steps back, e.g. from 4 to 3, and the next
							// pull-up asks for page 4 again.
							if(tmpList.size() != 0){
								for(int i=0;i<tmpList.size();i++){
									listAdapter.add(tmpList.get(i));
								}
								listAdapter.notifyDataSetChanged();
							}else{
								curPage--;
								IHDUtils.showMessage("已经到最后一页了！");
							}
						}
						
						// After a pull-down, the header label shows the current time as HH:mm,
						// e.g. 14:05, through the app_list_header_refresh_last_update string.
						if(list_club_member.isHeaderShown()){
							DateFormat df = new SimpleDateFormat("HH:mm");
							list_club_member.setLastUpdatedLabel(
									getString(R.string.app_list_header_refresh_last_update, df.format(new Date())));
							curPage = 1;
						}
						list_club_member.onRefreshComplete();
					}else{
						String message = response.getString("message");
						IHDUtils.showMessage(message);
						// When the service reports an error, a pull-up's page is undone so a retry
						// asks for the same page. Page 1 stays at 1.
						if(curPage > 1) curPage--;
						list_club_member.onRefreshComplete();
					}
				} catch (JSONException e) {
					// Malformed or incomplete JSON is handled like a network failure.
					e.printStackTrace();
					if(curPage > 1) curPage--;
					list_club_member.onRefreshComplete();
					IHDUtils.showNetErrorMessage();
				}
			}
			
			// The loopj handler uses this overload when the error body parsed as JSON and the next
			// one when it did not. Both must end the refresh, and step a pull-up's page back.
			@Override
			public void onFailure(int statusCode, Header[] headers,Throwable throwable, JSONObject errorResponse) {
				if(curPage > 1) curPage--;
				list_club_member.onRefreshComplete();
				IHDUtils.showNetErrorMessage();
			}
			
			@Override
			public void onFailure(int statusCode, Header[] headers,String responseString, Throwable throwable) {
				if(curPage > 1) curPage--;
				list_club_member.onRefreshComplete();
				IHDUtils.showNetErrorMessage();
			}
		});
    }
    
    
    /**
     * Renders each StoreOrder as a row_userform row. Recycled rows are reused through the
     * UserViewHolder kept in the view's tag.
     */
    public class UserListAdapter extends ArrayAdapter<StoreOrder> {
		private LayoutInflater inflater;
		
		public UserListAdapter(Context context, int textViewResourceId, List<StoreOrder> objects) {
			super(context, textViewResourceId, objects);
			inflater = LayoutInflater.from(context);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			UserViewHolder holder;
			// Views are looked up only when a row is first inflated; recycled rows already carry
			// their holder.
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.row_userform, parent, false);
				holder = new UserViewHolder();
				holder.text_ordertime = (TextView) convertView.findViewById(R.id.text_time2);
				holder.text_address = (TextView) convertView.findViewById(R.id.text_address);
				holder.text_status = (TextView) convertView.findViewById(R.id.text_status);
				holder.btn_order = (Button) convertView.findViewById(R.id.btn_order);
				holder.text_receiverby = (TextView) convertView.findViewById(R.id.text_receiverby);
				holder.text_telephone = (TextView) convertView.findViewById(R.id.text_telephone);
				holder.text_recorderby = (TextView) convertView.findViewById(R.id.text_recorderby);
				
				convertView.setTag(holder);
			} else {
				holder = (UserViewHolder) convertView.getTag();
			}
			final StoreOrder order = this.getItem(position);
            
			String dateStr = null;
			// The time shows only when createdate was present, prefixed with a space.
			if(order.getOrdertime() != null){
				dateStr = DateUtil.formatDatetime(order.getOrdertime(), null);
				holder.text_ordertime.setText(" "+dateStr);
			}else{
				holder.text_ordertime.setText("");
			}
			// Every displayed field is set on each bind, so a recycled row keeps none of its
			// previous order's text.
			holder.text_receiverby.setText(order.getReceiverby());
			holder.text_telephone.setText(order.getTelephone());
			
			holder.text_address.setText(order.getAddress()+" "+order.getHousenum());
			
			// The server's status text is compared with four fixed values, and each match sets its
			// own label. The first match gets text_color_red, the next two get main_green, and the
			// fourth, like any unmatched value, gets text_list_item_title. Unmatched values also
			// fall to the final branch's label.
			if(order.getStatus().equals("新订单")){
				holder.text_status.setText("未接单");
				holder.text_status.setBackgroundColor(getResources().getColor(R.color.text_color_red));
			}else if(order.getStatus().equals("已接单")){
				holder.text_status.setText("已接单，请送货");
				holder.text_status.setBackgroundColor(getResources().getColor(R.color.main_green));
			}else if(order.getStatus().equals("已付款")){
				holder.text_status.setText("已完成付款");
				holder.text_status.setBackgroundColor(getResources().getColor(R.color.main_green));
			}else if(order.getStatus().equals("已取消")){
				holder.text_status.setText("已取消订单");
				holder.text_status.setBackgroundColor(getResources().getColor(R.color.text_list_item_title));
			}else{
				holder.text_status.setText("订单已完成");
				holder.text_status.setBackgroundColor(getResources().getColor(R.color.text_list_item_title));
			}
			
			// This field shows the order's acceptphone value.
			holder.text_recorderby.setText(order.getAcceptphone());
			
			return convertView;
		}
	}
	/**
	 * Caches a row's child views, so each inflated row looks them up only once.
	 */
	static class UserViewHolder {
		public TextView text_receiverby;
		public TextView text_telephone;
		public TextView text_address;
		public TextView text_ordertime;
		public TextView text_status;
		public Button btn_order;
		public TextView text_totalcost;
		public TextView text_recorderby;
	}
	
	/**
	 * Fills the list_orderline1 ListView inside convertView with the order's item lines, in the
	 * order the map's values() returns them.
	 */
	public void showOrderLine(StoreOrder order, View convertView){
		ListView list_orderline = (ListView)convertView.findViewById(R.id.list_orderline1);
		Object[] itemlines = order.getItemLine().values().toArray();
		list_orderline.setAdapter(new OrderLineAdapter(this, 1, itemlines));
	}
	
	/**
	 * Holds ItemLine objects as a plain Object array. ArrayAdapter keeps such an array as a
	 * fixed-size list, so add and clear would throw; the rows are set only at construction.
	 */
	public class OrderLineAdapter extends ArrayAdapter<Object> {
		private LayoutInflater inflater;
		public OrderLineAdapter(Context context, int textViewResourceId, Object[] objects) {
			super(context, textViewResourceId, objects);
			inflater = LayoutInflater.from(context);
		}
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			OrderLineViewHolder holder;
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.row_shop_main_orderline, parent, false);
				holder = new OrderLineViewHolder();
				holder.image_item = (ImageView) convertView.findViewById(R.id.image_item);
				// The listener is attached once per inflated image. It reads the row position from
				// the view's tag at click time, so a recycled row opens the item it currently
				// shows.
				holder.image_item.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						int pos = (Integer)view.getTag();
						ItemLine line = (ItemLine)OrderLineAdapter.this.getItem(pos);
						if(line!=null){
							showItemDetail(line.getItem());
						}
					}});
				holder.text_itemname = (TextView) convertView.findViewById(R.id.text_itemname);
				holder.text_price = (TextView) convertView.findViewById(R.id.text_price);
				holder.text_spec = (TextView) convertView.findViewById(R.id.text_spec);
				holder.text_amount = (TextView) convertView.findViewById(R.id.text_amount);
				holder.text_linecost = (TextView) convertView.findViewById(R.id.text_linecost);
				convertView.setTag(holder);
			} else {
				holder = (OrderLineViewHolder) convertView.getTag();
			}
			
			final ItemLine itemLine = (ItemLine)OrderLineAdapter.this.getItem(position);

			// the image's tag holds the row position for its click listener
			holder.image_item.setTag(position);
			String mp = itemLine.getItem().getMainimagepath();
    		if(mp!=null){
    			// The stored image path is appended to the fixed product image base URL.
    			String headPicURI = "http://fs.shop.example:6201/store/product/"+mp;
    			imageLoader.displayImage(headPicURI, holder.image_item, options);
    		}else{
    			// No URI: the loader clears the row's image and drops a load still under way for it.
    			imageLoader.displayImage(null, holder.image_item, options);
    		}
			
			holder.text_itemname.setText(itemLine.getItem().getProname());
			// A missing price shows as zero. For example, null gives ￥0.00 and 12.5 gives ￥12.50,
			// always with two decimals.
			holder.text_price.setText(String.format("￥%.2f", itemLine.getItem().getPrice()==null?0:itemLine.getItem().getPrice()));
			holder.text_spec.setText(itemLine.getItem().getSpec());
			// Quantity is shown as a prefixed integer. The line cost below follows the same
			// zero-for-null rule as the price.
			holder.text_amount.setText("数量:"+itemLine.getAmount());
			holder.text_linecost.setText(String.format("￥%.2f", itemLine.getLinecost()==null?0d:itemLine.getLinecost()));
            return convertView;
		}
	}

	static class OrderLineViewHolder {
		public ImageView image_item;
		public TextView text_itemname;
		public TextView text_spec;
		public TextView text_price;
		public TextView text_amount;
		public TextView text_linecost;
	}
	
	/**
	 * Shows a product in a dialog built fresh on each call. Its width is the screen width less 60,
	 * e.g. 1080 gives 1020, and its height wraps the content.
	 */
	public void showItemDetail(Item storeItem){
		 final Dialog dialog = new Dialog(this,R.style.CommonDialog);
		 dialog.setContentView(R.layout.dialog_itemdetail);
		 int mScreenWidth = IHDUtils.getScreenWidth(this);
		 dialog.getWindow().setLayout(mScreenWidth-60, ViewGroup.LayoutParams.WRAP_CONTENT);
		 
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
		 ListView listLongdesc = (ListView)dialog.findViewById(R.id.list_item_longdesc);
		 
		 // The layout's cost and quantity controls are hidden, so here the dialog only displays
		 // the product.
		 text_linecost.setVisibility(View.GONE);
		 text_reduce.setVisibility(View.GONE);
		 text_add.setVisibility(View.GONE);
		 text_count.setVisibility(View.GONE);
		 
		 String mp = storeItem.getMainimagepath();
    	 // No else branch is needed: the image view is new with this dialog, so there is no
    	 // earlier image to clear.
    	 if(mp!=null){
    		 String headPicURI = "http://fs.shop.example:6201/store/product/"+mp;
    		 imageLoader.displayImage(headPicURI, image_itempic, options);
    	 }
    	 text_itemname.setText(storeItem.getProname());
		 text_spec.setText(storeItem.getSpec());
		 text_price.setText(String.format("￥%.2f", storeItem.getPrice()==null?0d:storeItem.getPrice()));
		 
		 text_brand.setText(storeItem.getBrand());
		 // The spec appears twice, once in the header area and again in the detail section.
		 text_spec2.setText(storeItem.getSpec());
		 text_shelflife.setText(storeItem.getShelflife());
		 text_memo.setText(storeItem.getMemo());
		 
		 final Button btn_dialog_confirm = (Button)dialog.findViewById(R.id.btn_dialog_confirm);
		 // The confirm button and the close icon both only dismiss the dialog; nothing is returned
		 // to the caller.
		 btn_dialog_confirm.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View view) {
				
				dialog.dismiss();
				
			}});
		 
		 ImageView image_closedetail = (ImageView)dialog.findViewById(R.id.image_closedetail);
		 image_closedetail.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View view) {
				dialog.dismiss();
			}});
		 
		 // A touch outside the dialog also dismisses it.
		 dialog.setCanceledOnTouchOutside(true);
		 dialog.show();
    }
	
	/**
	 * Takes a View so it fits the android:onClick handler signature. It only finishes the
	 * activity.
	 */
	public void back(View v) {
		finish();
	}
}
