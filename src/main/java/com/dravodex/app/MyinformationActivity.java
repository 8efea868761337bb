/*
 * Shows two paged, pull-to-refresh message lists on one screen: favorable messages for the current
 * city in list_member, and system messages for the user's phone in list_member2. onCreate gives
 * each list its own adapter and refresh listener, then starts the first fetch for both. The two
 * tab buttons recolor their labels, swap the underline and toggle list_member's visibility. Each
 * fetch method posts a JSON query with its page counter and builds Items from the "data" array. It
 * then replaces the adapter's rows for page 1 or appends them for later pages. curPage and
 * curPage2 are shared between the refresh listeners and the response handlers, which roll them
 * back when a page is empty or fails.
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

public class MyinformationActivity extends BaseActivity {

	private PullToRefreshListView list_member;
	private PullToRefreshListView list_member2;
	private DisplayImageOptions options;
	/**
	 * Sent as "pagesize" in both queries, so each request asks for this many rows per page.
	 */
	public int PAGE_SIZE = 10;
	/**
	 * 1-based page of list_member's latest request. A header pull resets it to 1 and a footer pull
	 * raises it. The handlers in fetchFavorableMessages lower it again when needed.
	 */
	private int curPage = 1;
	/** The same for list_member2, which pages on its own. */
	private int curPage2 = 1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_myinformation);
		LinearLayout btn_yhxx = (LinearLayout) findViewById(R.id.btn_yhxx);
		LinearLayout btn_xtxx = (LinearLayout) findViewById(R.id.btn_xtxx);
		final TextView yhxx = (TextView) findViewById(R.id.yhxx);
		final TextView xtxx = (TextView) findViewById(R.id.xtxx);

		final LinearLayout line1 = (LinearLayout) findViewById(R.id.line1);
		final LinearLayout line2 = (LinearLayout) findViewById(R.id.line2);
		
		list_member = (PullToRefreshListView) findViewById(R.id.list_member);
		// The adapter starts empty and the fetch handlers fill it. getView inflates its own row
		// layout, so the resource id passed to ArrayAdapter is not used for rows.
		UserListAdapter adapter = new UserListAdapter(this, 1, new ArrayList<Item>());
		list_member.setAdapter(adapter);
		// Mode.BOTH enables pulls from the header, which reload page 1, and from the footer, which
		// load the next page. onRefresh tells them apart with isHeaderShown.
		list_member.setMode(PullToRefreshBase.Mode.BOTH);
		list_member.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {

			@Override
			public void onRefresh(PullToRefreshBase<ListView> refreshView) {
				if(refreshView.isHeaderShown()){
					// A header pull restarts paging, so the success handler clears the list before
					// it adds page 1.
					curPage = 1;
					fetchFavorableMessages();
				} else {
					// Incremented before fetching so the request carries the new page; the success
					// handler steps it back if that page comes back empty, and a failure does too.
					curPage++;
					fetchFavorableMessages();
				}
			}
			
		});
		// Initial load with curPage at 1. It runs alongside the system-message fetch below, and
		// each fetch has its own counter and list.
		fetchFavorableMessages();
		
		
		list_member2 = (PullToRefreshListView) findViewById(R.id.list_member2);
		UserListAdapter2 adapter2 = new UserListAdapter2(this, 2, new ArrayList<Item>());
		list_member2.setAdapter(adapter2);
		list_member2.setMode(PullToRefreshBase.Mode.BOTH);
		list_member2.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {

			@Override
			public void onRefresh(PullToRefreshBase<ListView> refreshView) {
				if(refreshView.isHeaderShown()){
					curPage2 = 1;
					fetchSystemMessages();
				} else {
					// Same pre-increment as for list_member. fetchSystemMessages rolls curPage2
					// back on an empty page or a failure.
					curPage2++;
					fetchSystemMessages();
				}
			}
			
		});
		fetchSystemMessages();
		
		
		
		// Selects the first tab: highlights its label, shows line1 and makes list_member visible
		// again after the other tab set it GONE.
		btn_yhxx.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				yhxx.setTextColor(getResources().getColor(R.color.main_green));
				xtxx.setTextColor(getResources().getColor(R.color.text_list_item_title));
				line1.setVisibility(View.VISIBLE);
				line2.setVisibility(View.INVISIBLE);
				
				list_member.setVisibility(View.VISIBLE);
			}
		});
		// Selects the second tab. GONE, unlike INVISIBLE, also removes list_member from layout.
		// list_member2's visibility is not changed here.
		btn_xtxx.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				xtxx.setTextColor(getResources().getColor(R.color.main_green));
				yhxx.setTextColor(getResources().getColor(R.color.text_list_item_title));
				line1.setVisibility(View.INVISIBLE);
				line2.setVisibility(View.VISIBLE);
				
				list_member.setVisibility(View.GONE);
			}
		});
	}

	public void fetchFavorableMessages() {
		String city = IHDApplication.getInstance().getCityCode();
		JSONObject params = new JSONObject();
		try {
			params.put("type", "queryElmessageForFavorable");
			params.put("citycode", city);
			// curPage is read when the request is built, so a footer pull must raise it before
			// calling this method.
			params.put("curpage", curPage);
			params.put("pagesize", PAGE_SIZE);
		} catch (JSONException e1) {
			e1.printStackTrace();
		}
		IHDHttpClient.postJson(this, "/dravodex/UserService", params,
				new JsonHttpResponseHandler() {

					@Override
					public void onSuccess(int statusCode, Header[] headers,
							JSONObject response) {
						try {
							JSONObject jsonObject = null;
							// getJSONArray throws JSONException when "data" is missing or not an
							// array, and that lands in the catch below.
							JSONArray jsonArray = response.getJSONArray("data");
							List<Item> tmpList = new ArrayList<Item>();
							for (int i = 0; i < jsonArray.length(); i++) {
								jsonObject = jsonArray.getJSONObject(i);
								Item item = new Item();
								item.setMemo(IHDUtils.getJsonString(jsonObject, "memo"));
								item.setTitle(IHDUtils.getJsonString(jsonObject, "title"));
								// The server's "createdate" becomes the row's ordertime, which the
								// adapter formats for display.
								item.setOrdertime(IHDUtils.getJsonLong(jsonObject, "createdate"));
								tmpList.add(item);
							}

							// The refreshable ListView hands back its adapter wrapped in a
							// HeaderViewListAdapter, so the UserListAdapter set in onCreate is
							// recovered with getWrappedAdapter.
							HeaderViewListAdapter had = (HeaderViewListAdapter) list_member
									.getRefreshableView().getAdapter();
							UserListAdapter listAdapter = (UserListAdapter) had
									.getWrappedAdapter();
							// Page 1 (or below) replaces the rows: clear first, then add. An empty
							// page 1 leaves the list cleared. ArrayAdapter.clear notifies the view
							// by itself while notifyOnChange is on, which is the default.
							if (curPage <= 1) {
								curPage = 1;
								listAdapter.clear();
								if (tmpList.size() > 0) {
									for (int i = 0; i < tmpList.size(); i++) {
										listAdapter.add(tmpList.get(i));
									}
									listAdapter.notifyDataSetChanged();
								}
							} else if (curPage > 1) {
								// Later pages append. Example: curPage was 3 and a footer pull
								// made it 4. If page 4 has rows, they follow the existing ones.
								// Otherwise curPage goes back to 3 and the last-page message is
								// shown, so the next footer pull asks for page 4 again.
								if (tmpList.size() != 0) {
									for (int j = 0; j < tmpList.size(); j++) {
										listAdapter.add(tmpList.get(j));
									}
									listAdapter.notifyDataSetChanged();
								} else {
									curPage--;
									IHDUtils.showMessage("已经到最后一页了！");
								}
							}
							// After a header refresh, this stamps the header's last-updated label
							// with the current time and pins curPage to 1.
							if(list_member.isHeaderShown()){
								final DateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm");
								list_member.setLastUpdatedLabel(getString(R.string.app_list_header_refresh_last_update,df.format(new Date())));
								curPage = 1;
							}
							// Ends the pull-to-refresh state started by the user's pull. The
							// parse-error and failure paths below do the same.
							list_member.onRefreshComplete();
						} catch (JSONException e) {
							e.printStackTrace();
							// A malformed response undoes a footer pull's increment. The check
							// keeps page 1 from dropping below 1.
							if (curPage > 1) curPage--;
							list_member.onRefreshComplete();
						}
					}

					@Override
					public void onFailure(int statusCode, Header[] headers,
							Throwable throwable, JSONObject errorResponse) {
						// Failure with a JSON body gets the same rollback as a parse error, then a
						// generic network-error message.
						if (curPage > 1) curPage--;
						list_member.onRefreshComplete();
						IHDUtils.showNetErrorMessage();
					}

					@Override
					public void onFailure(int statusCode, Header[] headers,
							String responseString, Throwable throwable) {
						// Failure whose body is not JSON is handled the same way as the JSON-body
						// failure.
						if (curPage > 1) curPage--;
						list_member.onRefreshComplete();
						IHDUtils.showNetErrorMessage();
					}
				});
	}
	/**
	 * Same paging flow as fetchFavorableMessages, but for "queryElmessageForSys" messages filtered
	 * by the user's phone and shown in list_member2. Rows here also carry "recipient" as the
	 * phone.
	 */
	public void fetchSystemMessages() {
		String userphone = IHDApplication.getInstance().getMobilenum();
		
		
		JSONObject params = new JSONObject();
		try {
			params.put("type", "queryElmessageForSys");
			params.put("userphone", userphone);
			// curPage2 is independent of curPage, so paging one list never shifts the other.
			params.put("curpage", curPage2);
			params.put("pagesize", PAGE_SIZE);
		} catch (JSONException e1) {
			e1.printStackTrace();
		}
		IHDHttpClient.postJson(this, "/dravodex/UserService", params,
				new JsonHttpResponseHandler() {

					@Override
					public void onSuccess(int statusCode, Header[] headers,
							JSONObject response) {
						try {
							JSONObject jsonObject = null;
							JSONArray jsonArray = response.getJSONArray("data");
							List<Item> tmpList = new ArrayList<Item>();
							for (int i = 0; i < jsonArray.length(); i++) {
								jsonObject = jsonArray.getJSONObject(i);
								Item item = new Item();
								item.setMemo(IHDUtils.getJsonString(jsonObject, "memo"));
								item.setTitle(IHDUtils.getJsonString(jsonObject, "title"));
								item.setOrdertime(IHDUtils.getJsonLong(jsonObject, "createdate"));
								item.setPhone(IHDUtils.getJsonString(jsonObject, "recipient"));
								tmpList.add(item);
							}

							HeaderViewListAdapter had = (HeaderViewListAdapter) list_member2
									.getRefreshableView().getAdapter();
							UserListAdapter2 listAdapter2 = (UserListAdapter2) had
									.getWrappedAdapter();
							// Same replace-or-append rule as for list_member, applied to curPage2
							// and UserListAdapter2, including the rollback and the last-page
							// message on an empty later page.
							if (curPage2 <= 1) {
								curPage2 = 1;
								listAdapter2.clear();
								if (tmpList.size() > 0) {
									for (int i = 0; i < tmpList.size(); i++) {
										listAdapter2.add(tmpList.get(i));
									}
									listAdapter2.notifyDataSetChanged();
								}
							} else if (curPage2 > 1) {
								if (tmpList.size() != 0) {
									for (int j = 0; j < tmpList.size(); j++) {
										listAdapter2.add(tmpList.get(j));
									}
									listAdapter2.notifyDataSetChanged();
								} else {
									curPage2--;
									IHDUtils.showMessage("已经到最后一页了！");
								}
							}
							if(list_member2.isHeaderShown()){
								final DateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm");
								list_member2.setLastUpdatedLabel(getString(R.string.app_list_header_refresh_last_update,df.format(new Date())));
								curPage2 = 1;
							}
							list_member2.onRefreshComplete();
						} catch (JSONException e) {
							e.printStackTrace();
							if (curPage2 > 1) curPage2--;
							list_member2.onRefreshComplete();
						}
					}

					@Override
					public void onFailure(int statusCode, Header[] headers,
							Throwable throwable, JSONObject errorResponse) {
						if (curPage2 > 1) curPage2--;
						list_member2.onRefreshComplete();
						IHDUtils.showNetErrorMessage();
					}

					@Override
					public void onFailure(int statusCode, Header[] headers,
							String responseString, Throwable throwable) {
						if (curPage2 > 1) curPage2--;
						list_member2.onRefreshComplete();
						IHDUtils.showNetErrorMessage();
					}
				});
	}
	
	
	/**
	 * Caches a row's three TextViews in the row view's tag, so getView does not repeat
	 * findViewById on recycled rows.
	 */
	static class UserViewHolder {
		TextView text_title;
		TextView text_memo;
		TextView text_ordertime;

	}
	/**
	 * Holder for UserListAdapter2's rows, which use row_information2 and its own view ids.
	 */
	static class UserViewHolder2 {
		TextView text_title2;
		TextView text_memo2;
		TextView text_ordertime2;
		
	}

	/**
	 * Renders favorable-message Items as rows of title, memo and time for list_member.
	 */
	public class UserListAdapter extends ArrayAdapter<Item> {

		private LayoutInflater inflater;
		private SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm");
		public UserListAdapter(Context context, int textViewResourceId,
				List<Item> objects) {
			super(context, textViewResourceId, objects);
			inflater = LayoutInflater.from(context);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			UserViewHolder holder;
			// With no row to reuse, a new row is inflated and its holder stored as the tag.
			// Otherwise the stored holder is read back from the recycled row.
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.row_information, parent,
						false);
				holder = new UserViewHolder();
				holder.text_title = (TextView) convertView.findViewById(R.id.info);
				holder.text_memo = (TextView) convertView.findViewById(R.id.info1);
				holder.text_ordertime = (TextView) convertView.findViewById(R.id.info11);
				
				convertView.setTag(holder);
			} else {
				holder = (UserViewHolder) convertView.getTag();
			}

			final Item item = getItem(position);
			// An item with no ordertime gets an empty time. The explicit else is needed because a
			// recycled row would otherwise keep the previous item's time.
			if (item.getOrdertime() != null) {
				String dateStr = DateUtil.formatDatetime(item.getOrdertime(), null);
				holder.text_ordertime.setText("     "+dateStr);
			} else {
				holder.text_ordertime.setText("");
			}
			
			// The title is padded with one space on each side. Its color comes from an exact title
			// match: the first two known titles are green, the third red, and any other gets the
			// default list-title color. Every branch sets a color, so recycled rows never carry a
			// stale one.
			holder.text_title.setText(" "+item.getTitle()+" ");
			if(item.getTitle().equals("新订单通知"))
			{
			holder.text_title.setTextColor(getResources().getColor(R.color.main_green));
			}else if(item.getTitle().equals("接单通知"))
			{
			holder.text_title.setTextColor(getResources().getColor(R.color.main_green));
			}else if(item.getTitle().equals("订单取消通知"))
			{
			holder.text_title.setTextColor(getResources().getColor(R.color.text_color_red));
			}else holder.text_title.setTextColor(getResources().getColor(R.color.text_list_item_title));
			holder.text_memo.setText(item.getMemo());
			
			
			return convertView;
		}
	}
	
	/**
	 * Same rendering as UserListAdapter, but for system messages in list_member2 using
	 * row_information2.
	 */
	public class UserListAdapter2 extends ArrayAdapter<Item> {

		private LayoutInflater inflater;
		private SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm");
		public UserListAdapter2(Context context, int textViewResourceId,
				List<Item> objects) {
			super(context, textViewResourceId, objects);
			inflater = LayoutInflater.from(context);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			UserViewHolder2 holder;
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.row_information2, parent,
						false);
				holder = new UserViewHolder2();
				holder.text_title2 = (TextView) convertView.findViewById(R.id.info222);
				holder.text_memo2 = (TextView) convertView.findViewById(R.id.info2);
				holder.text_ordertime2 = (TextView) convertView.findViewById(R.id.info22);
				
				convertView.setTag(holder);
			} else {
				holder = (UserViewHolder2) convertView.getTag();
			}

			final Item item = getItem(position);
			if (item.getOrdertime() != null) {
				String dateStr = DateUtil.formatDatetime(item.getOrdertime(), null);
				holder.text_ordertime2.setText("     "+dateStr);
			} else {
				holder.text_ordertime2.setText("");
			}
			
			holder.text_title2.setText(" "+item.getTitle()+" ");
			if(item.getTitle().equals("新订单通知"))
			{
			holder.text_title2.setTextColor(getResources().getColor(R.color.main_green));
			}else if(item.getTitle().equals("接单通知"))
			{
			holder.text_title2.setTextColor(getResources().getColor(R.color.main_green));
			}else if(item.getTitle().equals("订单取消通知"))
			{
			holder.text_title2.setTextColor(getResources().getColor(R.color.text_color_red));
			}else holder.text_title2.setTextColor(getResources().getColor(R.color.text_list_item_title));
			holder.text_memo2.setText(item.getMemo());
			
			
			return convertView;
		}
	}
	
	/**
	 * Takes a View so it can serve as a click handler. It finishes the activity.
	 */
	public void back(View v) {
		finish();
	}

}
