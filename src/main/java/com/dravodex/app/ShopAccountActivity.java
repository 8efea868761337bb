/*
 * Shows a shop's account balance and a paged, pull-to-refresh list of its transactions, where
 * tapping a row opens that order's detail screen. onCreate wires the list and its listeners, then
 * sends two separate JSON POSTs to the same shop service: one fills the two balance labels, the
 * other fills or extends the list. curPage, pageCount and PAGE_SIZE are shared between the refresh
 * listener and the transaction response handler. Pull-down resets to page 1, pull-up advances the
 * page before requesting, and failed requests step it back. AccountTransAdapter renders rows with
 * a view holder cached in each row's tag.
 */
package com.dravodex.app;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.dravodex.app.domain.ShopAccTrans;
import com.dravodex.app.net.IHDHttpClient;
import com.dravodex.app.utils.DateUtil;
import com.dravodex.app.utils.IHDUtils;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.loopj.android.http.JsonHttpResponseHandler;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ShopAccountActivity extends Activity {
	private PullToRefreshListView list_account_trans;
	private AccountTransAdapter accountTransAdapter;
	private TextView text_account;
	private TextView text_nodata;
	private TextView text_avaliable_acct;
	/**
	 * One-based page number sent as "curpage"; only the refresh callbacks and the transaction
	 * response handler change it.
	 */
	private int curPage = 1;
	private int PAGE_SIZE = 40;
	/**
	 * Recomputed from the server's total on each successful transaction response and used only to
	 * decide whether a later page may be appended.
	 */
	private int pageCount = 0;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_shop_account);
		
		text_account = (TextView) findViewById(R.id.text_account);
		text_nodata = (TextView) findViewById(R.id.text_nodata);
		text_avaliable_acct = (TextView) findViewById(R.id.text_avaliable_acct);
		list_account_trans = (PullToRefreshListView) findViewById(R.id.list_account_trans);
		// The resource id passed here is never used to draw rows, because getView inflates its own
		// row layout and never calls super.
		accountTransAdapter = new AccountTransAdapter(this,1,new ArrayList<ShopAccTrans>());
		list_account_trans.setAdapter(accountTransAdapter);
		// BOTH enables the pull-down and pull-up gestures, which reach the two callbacks of the
		// listener below.
		list_account_trans.setMode(PullToRefreshBase.Mode.BOTH);
		//setup listeners
		list_account_trans.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>(){

				@Override
				public void onPullDownToRefresh(
						PullToRefreshBase<ListView> refreshView) {	
					// Starting again at page 1 makes the response clear the list and replace it
					// rather than append to it.
					curPage = 1;
					fetchAccountTrans();
				}

				@Override
				public void onPullUpToRefresh(
						PullToRefreshBase<ListView> refreshView) {
					// The page is advanced before the request; the response decides whether its
					// rows are appended, and a failed request steps it back.
					curPage ++ ;
					fetchAccountTrans();
				}
			});
		list_account_trans.setOnItemClickListener(new AdapterView.OnItemClickListener(){

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long arg3) {
				// Reading the item through the parent keeps the position aligned with any header
				// rows the list adds; a null item opens nothing.
				ShopAccTrans shopAccTrans = (ShopAccTrans) parent.getItemAtPosition(position);
				if ( shopAccTrans!=null ){				
					Intent i = new Intent(ShopAccountActivity.this,
							MinuteShopActivity.class);
					// The detail screen receives only the order number, under the key "ordernum".
					i.putExtra("ordernum", shopAccTrans.getOrdernum());
					startActivity(i);
				}
			}
			
		});
		
		// The two requests are independent, so their responses may arrive in either order.
		fetchShopAccount();
		fetchAccountTrans();
	}
	
	/**
	 * Posts getShopAccount for the admin's shop. On code "000000" it writes both balances to two
	 * decimals, and a missing field counts as 0, so 12.5 shows as ￥12.50. Any other code shows the
	 * server's message, and a parse or network failure shows the generic network error. A
	 * JSONException while building the parameters is only printed, and the request is still sent.
	 */
	public void fetchShopAccount(){
		JSONObject jsParams = new JSONObject();
		try {
			jsParams.put("type", "getShopAccount");
			jsParams.put("shopnum", IHDApplication.getInstance().getAdminShopnum());
		} catch (JSONException e1) {
			e1.printStackTrace();
			
		}
		
		 IHDHttpClient.postJson(this, "/dravodex/ShopService", jsParams, 
		          new JsonHttpResponseHandler() {
			          @Override
			          public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
			            try {
			            	String retCode = response.getString("code");
	            			// A null code falls into the success branch, the same as "000000".
	            			if( retCode != null && !retCode.equals("000000") ){
	            				String message = response.getString("message");
	            				IHDUtils.showMessage(message);
	            			}else{
	            				JSONObject jsonObject = response.getJSONObject("data");
	            				Double accountbalance=IHDUtils.getJsonDouble(jsonObject, "accountbalance", Double.valueOf(0));
	            				Double availablebalance=IHDUtils.getJsonDouble(jsonObject, "availablebalance", Double.valueOf(0));
	            				text_account.setText(String.format("￥%.2f", accountbalance));
	            				text_avaliable_acct.setText(String.format("￥%.2f",availablebalance));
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
					}
					@Override
					public void onFailure(int statusCode, Header[] headers,
							String responseString, Throwable throwable) {
						IHDUtils.showNetErrorMessage();
					}
			        });
	}
	
	/**
	 * Requests page curPage of PAGE_SIZE rows for the admin's shop. Each response path ends with
	 * onRefreshComplete so the pull indicator stops. Each error path lowers curPage by one when it
	 * is above 1, so the next pull-up asks for the same page again.
	 */
	public void fetchAccountTrans(){
		JSONObject jsParams = new JSONObject();
		try {
			jsParams.put("type", "queryTransListForShop");
			jsParams.put("shopnum", IHDApplication.getInstance().getAdminShopnum());
			jsParams.put("curpage", curPage);
			jsParams.put("pagesize", PAGE_SIZE);
		} catch (JSONException e1) {
			e1.printStackTrace();
			list_account_trans.onRefreshComplete();
		}
		
		 IHDHttpClient.postJson(this, "/dravodex/ShopService", jsParams, 
		          new JsonHttpResponseHandler() {
			          @Override
			          public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
			            try {
			            	String retCode = response.getString("code");
	            			if( retCode != null && !retCode.equals("000000") ){
	            				String message = response.getString("message");
	            				IHDUtils.showMessage(message);
	            				if (curPage > 1) curPage--;
	            				list_account_trans.onRefreshComplete();
	            			}else{
	            				//解析返回的交易列表
	            				int count = response.getInt("count");
	            				// Integer division plus one: a count of 79 gives 2, 80 gives 3,
	            				// and 0 gives 1.
	            				pageCount = count/PAGE_SIZE + 1;
	            				// The empty-data label depends on the server's total count, not on
	            				// how many rows this page returned.
	            				if( count ==0 ){
	            					text_nodata.setVisibility(View.VISIBLE);
	            				}else{
	            					text_nodata.setVisibility(View.GONE);
	            				}
	            				
	            				JSONArray dataArray = response.getJSONArray("data");
	            				int len = dataArray.length();
	            				List<ShopAccTrans> tmpList = new ArrayList<ShopAccTrans>();
	            				int i = 0;
	            				for( i=0; i<len; i++ ){
	            					JSONObject jsonObject = dataArray.getJSONObject(i);
	            					ShopAccTrans item = new ShopAccTrans();               					
                					item.setOrdernum(IHDUtils.getJsonString(jsonObject, "ordernum"));
	            					item.setPaynum(IHDUtils.getJsonString(jsonObject, "paynum"));
	            					item.setPayplatform(IHDUtils.getJsonString(jsonObject, "payplatform"));
	            					item.setPaytype(IHDUtils.getJsonString(jsonObject, "paytype"));
	            					item.setShopnum(IHDUtils.getJsonString(jsonObject, "shopnum"));
	            					item.setStatus(IHDUtils.getJsonString(jsonObject, "status"));
	            					item.setTransdate(IHDUtils.getJsonLong(jsonObject, "transdate"));
	            					item.setTranstotal(IHDUtils.getJsonDouble(jsonObject, "transtotal",Double.valueOf(0.0)));
	            					item.setTranstype(IHDUtils.getJsonString(jsonObject, "transtype"));
	            					item.setUserphone(IHDUtils.getJsonString(jsonObject, "userphone"));
	            					item.setMemo(IHDUtils.getJsonString(jsonObject, "memo"));
	            					tmpList.add(item);
	            				}
	            				// The inner ListView holds the adapter wrapped in a
	            				// HeaderViewListAdapter, so it is unwrapped before rows are
	            				// changed; the cast assumes that wrapping is present.
	            				HeaderViewListAdapter had = (HeaderViewListAdapter) list_account_trans.getRefreshableView().getAdapter();
	            				AccountTransAdapter listAdapter = (AccountTransAdapter) had.getWrappedAdapter();
	            				// The first page replaces everything: the list is cleared even
	            				// when the page is empty, so an empty result leaves an empty list.
	            				if( curPage <= 1 ){
	            					//第一页 移除列表原有数据
	            					curPage = 1;
	            					listAdapter.clear();
	            					if( tmpList.size() > 0 ){
	            						for( i=0; i<tmpList.size(); i++ ){
	            							listAdapter.add(tmpList.get(i));
	            						}
	            						listAdapter.notifyDataSetChanged();
	            					}	            					
	            				}else if( curPage>1 && curPage<=pageCount ){
	            					for( i=0; i<tmpList.size(); i++ ){
            							listAdapter.add(tmpList.get(i));
            						}
	            					listAdapter.notifyDataSetChanged();
	            				}
	            				//处理完成
	            				if( list_account_trans.isHeaderShown() ){
	            					DateFormat df = new SimpleDateFormat("HH:mm");
	            					list_account_trans.setLastUpdatedLabel(getString(R.string.app_list_header_refresh_last_update, df.format(new Date())));
	            					curPage = 1;
	            				}
	            				list_account_trans.onRefreshComplete();
	            		
	            			}
			            } catch (JSONException e) {
			              e.printStackTrace();
			              IHDUtils.showNetErrorMessage();
			              if (curPage > 1) curPage--;
			              list_account_trans.onRefreshComplete();
			            }
			          }
					@Override
					public void onFailure(int statusCode, Header[] headers,
							Throwable throwable, JSONObject errorResponse) {
						throwable.printStackTrace();
						IHDUtils.showNetErrorMessage();
						if (curPage > 1) curPage--;
						list_account_trans.onRefreshComplete();
					}
					@Override
					public void onFailure(int statusCode, Header[] headers,
							String responseString, Throwable throwable) {
						throwable.printStackTrace();
						IHDUtils.showNetErrorMessage();
						if (curPage > 1) curPage--;
						list_account_trans.onRefreshComplete();
					}
			        });
	}
	
	
	/**
	 * Closes the screen; the View parameter gives it the signature of a click handler.
	 */
	public void back(View v){
		finish();
	}
	
	/**
	 * Each ShopAccTrans becomes one row of row_shop_account_trans, filled from the transaction's
	 * date, order number, amount, pay platform and user phone.
	 */
	public class AccountTransAdapter extends ArrayAdapter<ShopAccTrans> {
		private LayoutInflater inflater;
		public AccountTransAdapter(Context context, int textViewResourceId,
				List<ShopAccTrans> objects) {
			super(context, textViewResourceId, objects);
			inflater = LayoutInflater.from(context);
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			AccountTransHolder holder ;
			// A new row is inflated once and its five TextViews are stored in a holder kept as the
			// view's tag. A recycled row reuses that holder and skips the findViewById lookups.
			if( convertView == null ){
				convertView = inflater.inflate(R.layout.row_shop_account_trans,parent,false);
				holder = new AccountTransHolder();
				holder.text_orderdate = (TextView) convertView.findViewById(R.id.text_orderdate);
				holder.text_paycost = (TextView) convertView.findViewById(R.id.text_paycost);
				holder.text_ordernum = (TextView) convertView.findViewById(R.id.text_ordernum);
				holder.text_payplatform = (TextView) convertView.findViewById(R.id.text_payplatform);
				holder.text_userphone = (TextView) convertView.findViewById(R.id.text_userphone);
				convertView.setTag(holder);
			}else{
				holder = (AccountTransHolder) convertView.getTag();
			}
			ShopAccTrans accTrans = getItem(position);
			
			holder.text_orderdate.setText(DateUtil.formatDatetime(accTrans.getTransdate(), null));
			holder.text_ordernum.setText(accTrans.getOrdernum());
			// The amount always shows two decimals, so 3 appears as ￥3.00.
			holder.text_paycost.setText(String.format("￥%.2f", accTrans.getTranstotal()));
			// Only payplatform "1" gets a label. Any other value, null included, blanks the field
			// so a recycled row does not keep stale text.
			if( accTrans.getPayplatform()!= null && accTrans.getPayplatform().equals("1") ){
				holder.text_payplatform.setText("支付宝");
			}else{
				holder.text_payplatform.setText("");
			}
			
			holder.text_userphone.setText(accTrans.getUserphone());
			
			return convertView;
		}
		
	}
	/**
	 * Static, so it keeps no reference to the activity; its fields are set once per inflated row.
	 */
	static class AccountTransHolder{
		TextView text_ordernum;
		TextView text_orderdate;
		TextView text_payplatform;
		TextView text_paycost;
		TextView text_userphone;
	}
}
