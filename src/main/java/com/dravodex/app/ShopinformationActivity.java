/*
 * Shows two paged message lists on one screen: promotions for the current city code, and system
 * messages for the user's mobile number. Both are posted as JSON to the same service path, with a
 * "type" field naming the query. Each list is a pull-to-refresh view: pulling down resets its page
 * counter to 1, pulling up increments it, and then the matching fetch method sends that page. The
 * asynchronous response handler replaces or appends to the list's adapter, and it steps the
 * counter back when a later page fails or comes back empty. Two tab buttons move the highlight and
 * show or hide the promotions list, while the adapters recycle rows through view holders and
 * colour titles by their text.
 */
package com.dravodex.app;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.HeaderViewListAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.dravodex.app.domain.Item;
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

public class ShopinformationActivity extends BaseActivity {
	/**
	 * Sent as the pagesize of both requests, so the two lists page in steps of the same size.
	 */
	public int PAGE_SIZE = 10;// 每页显示数量
	/**
	 * The page counters of the two lists: curPage for the promotions, curPage2 for the system
	 * messages.
	 */
	private int curPage = 1; // 当前页码
	private int curPage2 = 1;
	/**
	 * list_member holds the promotions and list_member2 the system messages; the response handlers
	 * read their adapters back through these fields.
	 */
	private PullToRefreshListView list_member;
	private PullToRefreshListView list_member2;
	private DisplayImageOptions options;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_myinformation);
		
		final LinearLayout btn_yhxx=(LinearLayout) this.findViewById(R.id.btn_yhxx);
		final LinearLayout btn_xtxx=(LinearLayout) this.findViewById(R.id.btn_xtxx);
		final TextView yhxx = (TextView) this.findViewById(R.id.yhxx);
		final TextView xtxx = (TextView) this.findViewById(R.id.xtxx);
		final LinearLayout line1 = (LinearLayout) this.findViewById(R.id.line1);
		final LinearLayout line2 = (LinearLayout) this.findViewById(R.id.line2);
		
		
		list_member = (PullToRefreshListView)findViewById(R.id.list_member);
		// getView below inflates its own row layout, so the resource id passed here is not used
		// for rows; the empty ArrayList is the backing list that the handlers clear and append to.
		UserListAdapter adapter = new UserListAdapter(this, 1, new ArrayList<Item>());
		list_member.setAdapter(adapter);
		// Mode.BOTH enables both pull-down (header) and pull-up (footer) refreshes, and the
		// listener tells them apart with isHeaderShown.
		list_member.setMode(PullToRefreshBase.Mode.BOTH);
		list_member.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>()
		{
			@Override
			public void onRefresh(PullToRefreshBase<ListView> refreshView) {
				// A pull-down restarts from page 1 so the handler replaces the list. A pull-up
				// requests the next page, for example moving from 2 to 3, and the handler undoes
				// that step if the page fails or is empty.
				if (refreshView.isHeaderShown())
				{
					curPage = 1;
					fetchFavorableMessages();
				}
				else 
				{
					curPage++;
					fetchFavorableMessages();
				}
			}
		});
		// Initial load with curPage 1, which fills the empty adapter.
		fetchFavorableMessages();
		
		//拉取系统信息
		list_member2 = (PullToRefreshListView)findViewById(R.id.list_member2);
		UserListAdapter2 adapter2 = new UserListAdapter2(this, 2, new ArrayList<Item>());
		list_member2.setAdapter(adapter2);
		list_member2.setMode(PullToRefreshBase.Mode.BOTH);
		list_member2.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>()
		{
			@Override
			public void onRefresh(PullToRefreshBase<ListView> refreshView) {
				if (refreshView.isHeaderShown())
				{
					curPage2 = 1;
					fetchSystemMessages();
				}
				else
				{
					curPage2++;
					fetchSystemMessages();
				}
			}
		});
		fetchSystemMessages();
		
		//个人信息  优惠提醒界面
		btn_yhxx.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// The selected tab gets the green label and its underline line1, and the other tab
				// returns to the default title colour.
				yhxx.setTextColor(getResources().getColor(R.color.main_green));
				xtxx.setTextColor(getResources().getColor(R.color.text_list_item_title));
				line1.setVisibility(View.VISIBLE);
				line2.setVisibility(View.INVISIBLE);
				list_member.setVisibility(View.VISIBLE);
				

			}
		});
		
		//系统消息
		btn_xtxx.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				xtxx.setTextColor(getResources().getColor(R.color.main_green));
				yhxx.setTextColor(getResources().getColor(R.color.text_list_item_title));
				line1.setVisibility(View.INVISIBLE);
				line2.setVisibility(View.VISIBLE);
				// GONE removes the promotions list from the layout, so it also takes no space.
				list_member.setVisibility(View.GONE);
			}		
		});
	}
	
    //拉取消息
	public void fetchFavorableMessages()
	{
 
        String  city = IHDApplication.getInstance().getCityCode();
		JSONObject params = new JSONObject();
		// If a put throws, the exception is only printed and the request is still sent with the
		// fields added so far.
		try {
			params.put("type", "queryElmessageForFavorable");
			params.put("citycode", city);
			params.put("curpage", curPage);
			params.put("pagesize", PAGE_SIZE);
		} catch (JSONException e1) {
			e1.printStackTrace();
		}
		IHDHttpClient.postJson(this, "/dravodex/UserService", params, new JsonHttpResponseHandler()
		{
			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
				try
				{
					// Each element becomes an Item whose memo, title and order time come from
					// "memo", "title" and "createdate", read through IHDUtils helpers.
					JSONArray jsonArray = response.getJSONArray("data");
					List<Item> tmpList = new ArrayList<Item>();
					for (int i = 0; i < jsonArray.length(); i++) {
						JSONObject jsonObject = jsonArray.getJSONObject(i);
						Item item =new Item();
						item.setMemo(IHDUtils.getJsonString(jsonObject, "memo"));
						item.setTitle(IHDUtils.getJsonString(jsonObject, "title"));
						item.setOrdertime(IHDUtils.getJsonLong(jsonObject, "createdate"));
						tmpList.add(item);
					}
					// The inner ListView's adapter is a HeaderViewListAdapter, so the
					// UserListAdapter set in onCreate is unwrapped before its contents are
					// changed.
					HeaderViewListAdapter had= (HeaderViewListAdapter)list_member.getRefreshableView().getAdapter();
					UserListAdapter  listAdapter=(UserListAdapter)had.getWrappedAdapter();
					// Page 1 clears the adapter even when the reply is empty, so an empty first
					// page shows an empty list; resetting curPage to 1 also lifts any value below
					// 1.
					if (curPage <= 1)
					{
						curPage = 1;
						listAdapter.clear();
						if (tmpList.size() > 0)
						{
							for (int i = 0; i < tmpList.size(); i++)
								listAdapter.add(tmpList.get(i));
							listAdapter.notifyDataSetChanged();
						}
					}
					else if (curPage > 1)
					{
						// A non-empty later page is appended. An empty one steps the counter back,
						// for example from 4 to 3, so the next pull-up asks for page 4 again, and
						// the user is told the last page is reached.
						if (tmpList.size() != 0)
						{
							for (int i = 0; i < tmpList.size(); i++) {
								listAdapter.add(tmpList.get(i));
								}
							listAdapter.notifyDataSetChanged();
						}
						else
						{
							curPage--;
							IHDUtils.showMessage("已经到最后一页了！");
						}
					}
					
					// After a pull-down, the header label gets the current time in year-month-day
					// hour:minute form, and curPage is set back to 1.
					if (list_member.isHeaderShown())
					{
						DateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm");
						list_member.setLastUpdatedLabel(getString(R.string.app_list_header_refresh_last_update, df.format(new Date())));
						curPage = 1;
					}
					// Ends the refreshing state. The catch and both failure callbacks also call
					// this, so the list never stays stuck refreshing.
					list_member.onRefreshComplete();
					
				} 
				catch (JSONException e) {
					// If "data" is missing or malformed, the adapter is left as it was and a
					// pull-up's page is stepped back, as on a network failure.
					e.printStackTrace();
					if (curPage > 1) curPage--;
					list_member.onRefreshComplete();
					IHDUtils.showNetErrorMessage();
				} 
			}
			@Override
			public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse)
			{
				// A failed pull-up is undone so the same page is retried next time; page 1 stays
				// at 1.
				if (curPage > 1) curPage--;
				list_member.onRefreshComplete();
				IHDUtils.showNetErrorMessage();
			}
			// This overload handles error replies that are not JSON, and it rolls back and ends
			// the refresh in the same way.
			@Override
			public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable)
			{
				if (curPage > 1) curPage--;
				list_member.onRefreshComplete();
				IHDUtils.showNetErrorMessage();
			}
		});
	}
	
	// 拉取系统消息
	public void fetchSystemMessages()
	{
		String userphone=IHDApplication.getInstance().getMobilenum();
		JSONObject params = new JSONObject();
		try {
			params.put("type", "queryElmessageForSys");
			params.put("userphone", userphone);
			params.put("curpage", curPage2);
			params.put("pagesize", PAGE_SIZE);
		} catch (JSONException e1) {
			e1.printStackTrace();
		}
		IHDHttpClient.postJson(this, "/dravodex/UserService", params, new JsonHttpResponseHandler()
		{
			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
				try
				{
					JSONArray jsonArray = response.getJSONArray("data");
					List<Item> tmpList = new ArrayList<Item>();
					for (int i = 0; i < jsonArray.length(); i++) {
						JSONObject jsonObject = jsonArray.getJSONObject(i);
						Item item =new Item();
						item.setMemo(IHDUtils.getJsonString(jsonObject, "memo"));
						item.setTitle(IHDUtils.getJsonString(jsonObject, "title"));
						item.setOrdertime(IHDUtils.getJsonLong(jsonObject, "createdate"));
						// The "recipient" field is stored as the item's phone, although
						// UserListAdapter2.getView does not read it.
						item.setPhone(IHDUtils.getJsonString(jsonObject,"recipient"));
						tmpList.add(item);
					}
					// The adapter is unwrapped from the HeaderViewListAdapter exactly as in
					// fetchFavorableMessages.
					HeaderViewListAdapter had= (HeaderViewListAdapter)list_member2.getRefreshableView().getAdapter();
					UserListAdapter2  listAdapter2=(UserListAdapter2)had.getWrappedAdapter();
					// The paging rules match fetchFavorableMessages: page 1 replaces the contents,
					// later pages append, and an empty later page steps curPage2 back.
					if (curPage2 <= 1)
					{
						curPage2 = 1;
						listAdapter2.clear();
						if (tmpList.size() > 0)
						{
							for (int i = 0; i < tmpList.size(); i++)
								listAdapter2.add(tmpList.get(i));
							listAdapter2.notifyDataSetChanged();
						}
					}
					else if (curPage2 > 1)
					{
						if (tmpList.size() != 0)
						{
							for (int i = 0; i < tmpList.size(); i++) {
								listAdapter2.add(tmpList.get(i));
								}
							listAdapter2.notifyDataSetChanged();
						}
						else
						{
							curPage2--;
							IHDUtils.showMessage("已经到最后一页了！");
						}
					}
					
					// As in fetchFavorableMessages, a pull-down stamps the refresh time in the
					// header and resets curPage2 to 1.
					if (list_member2.isHeaderShown())
					{
						DateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm");
						list_member2.setLastUpdatedLabel(getString(R.string.app_list_header_refresh_last_update, df.format(new Date())));
						curPage2 = 1;
					}
					list_member2.onRefreshComplete();
					
				} 
				catch (JSONException e) {
					e.printStackTrace();
					// A malformed reply rolls back a pull-up's page step and ends the refresh,
					// like a network failure.
					if (curPage2 > 1) curPage2--;
					list_member2.onRefreshComplete();
					IHDUtils.showNetErrorMessage();
				} 
			}
			@Override
			public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse)
			{
				// Both failure callbacks undo a pull-up's increment of curPage2 and end the
				// refresh before showing a toast.
				if (curPage2 > 1) curPage2--;
				list_member2.onRefreshComplete();
				Toast.makeText(getApplicationContext(), "手机号不能为空", Toast.LENGTH_SHORT).show();
			}
			@Override
			public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable)
			{
				if (curPage2 > 1) curPage2--;
				list_member2.onRefreshComplete();				
				Toast.makeText(getApplicationContext(), "22222", Toast.LENGTH_SHORT).show();
			}
		});
	}
	
	//返回上一界面按钮
	public void back(View view){
		finish();
	}
	
	
	/**
	 * Renders promotion rows from row_information, filling the time, title and memo views cached
	 * in a UserViewHolder.
	 */
	public class UserListAdapter   extends ArrayAdapter<Item> {
		private LayoutInflater inflater;	
		private SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm");
		public UserListAdapter(Context context, int textViewResourceId, List<Item> objects) {
			super(context, textViewResourceId, objects);
			this.inflater = LayoutInflater.from(context);
		}		
		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			UserViewHolder holder = null;
			// A row is inflated only when there is no recycled view to reuse. The holder is stored
			// as the view's tag, so later binds of that view skip the findViewById lookups.
			if (convertView == null)
			{
				convertView = this.inflater.inflate(R.layout.row_information, parent, false);
				holder = new UserViewHolder();
				holder.text_title = (TextView) convertView.findViewById(R.id.info);
				holder.text_memo = (TextView) convertView.findViewById(R.id.info1);	
				holder.text_ordertime=(TextView)convertView.findViewById(R.id.info11);				
				convertView.setTag(holder);
			} 
			else
			{
				holder = (UserViewHolder) convertView.getTag();
			}
			
			Item item = getItem(position);
			// If the order time is null, the time text is cleared.
			if (item.getOrdertime() != null) {
				String dateStr = DateUtil.formatDatetime(item.getOrdertime(),null);
				// The leading spaces pad the time text inside the row.
				holder.text_ordertime.setText("     "+dateStr);
			} else {
				holder.text_ordertime.setText("");
			}
			// The title is padded with one space on each side.
			holder.text_title.setText(" "+ item.getTitle() +" "); 
			
		     // 订单通知为绿色，取消通知为红色
			if (item.getTitle().equals("新订单通知")) {
			    holder.text_title.setTextColor(getResources().getColor(R.color.main_green));	
			} else  if(item.getTitle().equals("接单通知")){ 
				holder.text_title.setTextColor(getResources().getColor(R.color.main_green));		
			} else if (item.getTitle().equals("订单取消通知")){
				holder.text_title.setTextColor(getResources().getColor(R.color.text_color_red));	
			} else {
				holder.text_title.setTextColor(getResources().getColor(R.color.text_list_item_title));	
			}
			holder.text_memo.setText(item.getMemo());			
			return convertView;
		}
	}
	
	/**
	 * Does the same job as UserListAdapter for system messages, using row_information2 and the
	 * view ids held by UserViewHolder2; its getView overrides ArrayAdapter's even without the
	 * annotation.
	 */
	public class UserListAdapter2   extends ArrayAdapter<Item> {
		private LayoutInflater inflater;	
		private SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm");
		public UserListAdapter2(Context context, int textViewResourceId, List<Item> objects) {
			super(context, textViewResourceId, objects);
			this.inflater = LayoutInflater.from(context);
		}		
		public View getView(int position, View convertView, ViewGroup parent)
		{
			UserViewHolder2 holder = null;
			if (convertView == null)
			{
				convertView = this.inflater.inflate(R.layout.row_information2, parent, false);
				holder = new UserViewHolder2();
				holder.text_title2 = (TextView) convertView.findViewById(R.id.info222);
				holder.text_memo2 = (TextView) convertView.findViewById(R.id.info2);	
				holder.text_ordertime2=(TextView)convertView.findViewById(R.id.info22);
				convertView.setTag(holder);
			} 
			else
			{
				holder = (UserViewHolder2) convertView.getTag();
			}
			Item item = getItem(position);
			// A null order time clears the time text, so a recycled row does not keep the previous
			// item's time.
			if (item.getOrdertime() != null)
			{
				String dateStr = DateUtil.formatDatetime(item.getOrdertime(),null);
				holder.text_ordertime2.setText("     "+dateStr);
			}
			else
			{
				holder.text_ordertime2.setText("");
			}
			holder.text_title2.setText(" "+ item.getTitle() +" ");
			// The same title colouring as UserListAdapter, applied on every bind for the same
			// reason.
			if (item.getTitle().equals("新订单通知")) {
				holder.text_title2.setTextColor(getResources().getColor(R.color.main_green));	
			} else  if(item.getTitle().equals("接单通知")){ 
				holder.text_title2.setTextColor(getResources().getColor(R.color.main_green));		
			} else if (item.getTitle().equals("订单取消通知")){
				holder.text_title2.setTextColor(getResources().getColor(R.color.text_color_red));	
			} else {
				holder.text_title2.setTextColor(getResources().getColor(R.color.text_list_item_title));	
			}
			holder.text_memo2.setText(item.getMemo());
			return convertView;
		}
	}
	

	
	/**
	 * Caches the three text views of a row_information row, so each inflated row is searched only
	 * once.
	 */
	static class UserViewHolder 
	{
		TextView text_title;
		TextView text_memo;
		TextView text_ordertime;
	}
	
	/**
	 * Caches the three text views of a row_information2 row for UserListAdapter2.
	 */
	static class UserViewHolder2
	{
		TextView text_title2;
		TextView text_memo2;
		TextView text_ordertime2;
	} 
	
}
