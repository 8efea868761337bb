/*
 * Lists the user's saved receiving addresses and lets the user set one as default, edit it or
 * delete it. onStart calls fetchAddressList, which posts "queryaddrlist" with the stored phone
 * number to the address service, turns each returned record into an Item and loads it into
 * UserListAdapter. setDefault and delete post to the same service and call fetchAddressList again
 * on success. The list is therefore rebuilt after each change and whenever the screen becomes
 * visible again, for example after the edit or new-address screens. curPage, shared by the refresh
 * listener and the response handler, decides whether a response replaces the list or is appended
 * to it.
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
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.dravodex.app.domain.Item;
import com.dravodex.app.net.IHDHttpClient;
import com.dravodex.app.utils.IHDUtils;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.zf.iosdialog.widget.ActionSheetDialog;
import com.zf.iosdialog.widget.AlertDialog;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AddressActivity extends Activity {
	String adress3;
	public int PAGE_SIZE = 10;
	private PullToRefreshListView list_club_member;
	/**
	 * Starts at 1; a header pull resets it and a footer pull increments it. The request built in
	 * fetchAddressList does not carry it: it only selects replace (1 or less) or append in the
	 * response handler.
	 */
	private int curPage = 1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_address);

		list_club_member = (PullToRefreshListView) findViewById(R.id.list_club_member2);
		// The list starts empty. The 1 is handed to ArrayAdapter as a resource id, but the
		// overridden getView inflates its own row layout.
		UserListAdapter adapter = new UserListAdapter(this, 1, new ArrayList<Item>());
		list_club_member.setAdapter(adapter);
		// With mode DISABLED neither pull direction starts a refresh, so rows are loaded only
		// through direct calls to fetchAddressList.
		list_club_member.setMode(PullToRefreshBase.Mode.DISABLED);
		
		list_club_member.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
			@Override
			public void onRefresh(PullToRefreshBase<ListView> refreshView) {
				// Header pull reloads from the first page; footer pull asks for the next one.
				if (refreshView.isHeaderShown()) {
					curPage = 1;
					fetchAddressList();
				} else {
					curPage++;
					fetchAddressList();
				}
			}
		});
		
		list_club_member
		.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> a, View v, int position,
					long id) {
				// Declared final so the action sheet and confirmation listeners below can capture
				// it.
				final Item item = (Item) a.getItemAtPosition(position);
				new ActionSheetDialog(AddressActivity.this).builder()
						.setTitle("您要选择的操作？").setCancelable(false)
						.setCanceledOnTouchOutside(false)
						.addSheetItem("默认地址", ActionSheetDialog.SheetItemColor.Blue,
								new ActionSheetDialog.OnSheetItemClickListener() {
									@Override
									public void onClick(int which) {
										setDefault(item);
									}
								})
						.addSheetItem("编辑地址", ActionSheetDialog.SheetItemColor.Blue,
								new ActionSheetDialog.OnSheetItemClickListener() {
									@Override
									public void onClick(int which) {
										// Passes the address fields as extras; when the edit
										// screen closes, onStart reloads the list.
										Intent intent = new Intent(
												AddressActivity.this,
												ReviseAddressActivity.class);
										intent.putExtra("adress",
												item.getAddress());
										intent.putExtra("linkman",
												item.getLinkman());
										intent.putExtra("phone",
												item.getPhone());
										intent.putExtra("defaultaddr",
												item.getDefaultaddr());
										intent.putExtra("housenumber",
												item.getHousenumber());
										intent.putExtra("id", item.getId());
										startActivity(intent);
									}
								})
						.addSheetItem("删除地址", ActionSheetDialog.SheetItemColor.Blue,
								new ActionSheetDialog.OnSheetItemClickListener() {
									@Override
									public void onClick(int which) {
										// Deletion waits for confirmation; the cancel button does
										// nothing.
										new AlertDialog(AddressActivity.this)
												.builder()
												.setTitle("删除地址")
												.setMsg("您确定将地址删除？")
												.setPositiveButton(
														"确定",
														new View.OnClickListener() {

															@Override
															public void onClick(
																	View v) {
																delete(item);
															}
														})
												.setNegativeButton(
														"取消",
														new View.OnClickListener() {

															@Override
															public void onClick(
																	View v) {

															}
														}).show();
									}
								}).show();
			}
		});

	}
	@Override
	protected void onStart() {
		super.onStart();
		// Runs on first display and on every return to this screen, so edits made elsewhere appear
		// without a manual refresh.
		fetchAddressList();
	}

	public void fetchAddressList() {
		String userphone = IHDApplication.getInstance().getMobilenum();
		JSONObject params = new JSONObject();
		try {
			params.put("type", "queryaddrlist");
			params.put("userphone", userphone);
		} catch (JSONException e1) {
			e1.printStackTrace();
		}
		IHDHttpClient.postJson(this, "/dravodex/ReceiveaddrService", params,
				new JsonHttpResponseHandler() {

					@Override
					public void onSuccess(int statusCode, Header[] headers,
							JSONObject response) {
						try {
							JSONArray jsonArray = response.getJSONArray("data");
							List<Item> tmpList = new ArrayList<Item>();
							int i = 0;
							for (; i < jsonArray.length(); i++) {
								JSONObject jsonObject = jsonArray.getJSONObject(i);
								Item item = new Item();
								item.setId(IHDUtils.getJsonLong(jsonObject, "id"));
								item.setAddress(IHDUtils.getJsonString(jsonObject,
										"address"));
								item.setLinkman(IHDUtils.getJsonString(jsonObject,
										"linkman"));
								item.setPhone(IHDUtils.getJsonString(jsonObject,
										"phone"));
								item.setHousenumber(IHDUtils.getJsonString(jsonObject,
										"housenumber"));
								item.setDefaultaddr(IHDUtils.getJsonString(jsonObject,
										"defaultaddr"));
								tmpList.add(item);
							}

							// The cast assumes the list view's adapter is a HeaderViewListAdapter
							// wrapping the UserListAdapter set in onCreate.
							UserListAdapter listAdapter = (UserListAdapter) ((HeaderViewListAdapter) list_club_member
									.getRefreshableView().getAdapter())
									.getWrappedAdapter();
							// First page: the old rows are cleared and the new ones added. An
							// empty result leaves an empty list, since ArrayAdapter.clear already
							// notifies by default.
							if (curPage <= 1) {
								curPage = 1;
								listAdapter.clear();
								if (tmpList.size() > 0) {
									for (i = 0; i < tmpList.size(); i++) {
										listAdapter.add(tmpList.get(i));
									}
									listAdapter.notifyDataSetChanged();
								}
							} else if (curPage > 1) {
								// A later page that comes back empty steps curPage back, for
								// example from 3 to 2, so the next footer pull asks for page 3
								// again. The user is told there are no more pages.
								if (tmpList.size() != 0) {
									for (i = 0; i < tmpList.size(); i++) {
										listAdapter.add(tmpList.get(i));
									}
									listAdapter.notifyDataSetChanged();
								} else {
									curPage--;
									IHDUtils.showMessage("已经到最后一页了！");
								}
							}

							// After a header pull the "last updated" label gets the current time,
							// and curPage is forced back to 1.
							if (list_club_member.isHeaderShown()) {
								DateFormat df = new SimpleDateFormat(
										"yyyy-MM-dd HH:mm");
								list_club_member.setLastUpdatedLabel(getString(
										R.string.app_list_header_refresh_last_update,
										df.format(new Date())));
								curPage = 1;
							}
							// Called on every path, including the catch and failure handlers, so
							// the refresh indicator always stops.
							list_club_member.onRefreshComplete();
						} catch (JSONException e) {
							e.printStackTrace();
							list_club_member.onRefreshComplete();
						}
					}

					@Override
					public void onFailure(int statusCode, Header[] headers,
							Throwable throwable, JSONObject errorResponse) {
						list_club_member.onRefreshComplete();
						IHDUtils.showNetErrorMessage();
					}

					@Override
					public void onFailure(int statusCode, Header[] headers,
							String responseString, Throwable throwable) {
						list_club_member.onRefreshComplete();
						IHDUtils.showNetErrorMessage();
					}
				});
	}

	/**
	 * Posts "setdefault" with the item's id. A true "data" reloads the list so the default marker
	 * moves, then confirms in a dialog. False shows a failure dialog, and a missing "data" shows
	 * the network error.
	 */
	public void setDefault(final Item item) {
		JSONObject jsParams = new JSONObject();
		try {
			jsParams.put("type", "setdefault");
			jsParams.put("id", item.getId());
		} catch (JSONException e1) {
			e1.printStackTrace();
		}
		IHDHttpClient.postJson(this, "/dravodex/ReceiveaddrService",
				jsParams, new JsonHttpResponseHandler() {

					@Override
					public void onSuccess(int statusCode, Header[] headers,
							JSONObject response) {
						try {
							boolean data = response.getBoolean("data");
							if (data) {
								fetchAddressList();
								new AlertDialog(AddressActivity.this).builder()
										.setMsg("已设为默认地址")
										.setNegativeButton("确定", new View.OnClickListener() {

											@Override
											public void onClick(View v) {
											}
										}).show();
							} else {
								new AlertDialog(AddressActivity.this).builder()
										.setMsg("默认地址设置失败")
										.setNegativeButton("确定", new View.OnClickListener() {

											@Override
											public void onClick(View v) {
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
					}

					@Override
					public void onFailure(int statusCode, Header[] headers,
							String responseString, Throwable throwable) {
						IHDUtils.showNetErrorMessage();
					}
				});
	}

	/**
	 * Builds rows with the view-holder pattern: each inflated row keeps its TextViews in its tag,
	 * so recycled rows skip findViewById for those three views.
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

			// convertView is null only when no recycled row is available; only then is the layout
			// inflated and the holder created.
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.row_adress2, parent,
						false);

				holder = new UserViewHolder();

				holder.address = (TextView) convertView
						.findViewById(R.id.adress);
				holder.username = (TextView) convertView
						.findViewById(R.id.username);
				holder.userphone = (TextView) convertView
						.findViewById(R.id.userphone);

				convertView.setTag(holder);
			} else {

				holder = (UserViewHolder) convertView.getTag();
			}

			Item item = getItem(position);
			// Address and house number are joined with a space. A null house number is printed as
			// "null" by string concatenation.
			holder.address.setText(item.getAddress() + " "
					+ item.getHousenumber());
			holder.username.setText(item.getLinkman());
			holder.userphone.setText(item.getPhone());
			// Requires a non-null defaultaddr; "1" shows the default marker. Both branches set
			// visibility because a recycled row may still show the previous item's state.
			// INVISIBLE keeps the marker's space so rows stay aligned.
			if (item.getDefaultaddr().equals("1")) {
				convertView.findViewById(R.id.img2)
				.setVisibility(View.VISIBLE);
			}else{
				convertView.findViewById(R.id.img2)
				.setVisibility(View.INVISIBLE);
			}

			return convertView;
		}
	}

	/**
	 * Posts "delete" with the id as a primitive long, so a null id throws before the request.
	 * Success reloads the list; a false "data" shows a failure dialog.
	 */
	public void delete(final Item item) {
		JSONObject jsParams = new JSONObject();
		try {
			jsParams.put("type", "delete");
			jsParams.put("id", item.getId().longValue());
		} catch (JSONException e1) {
			e1.printStackTrace();
		}
		IHDHttpClient.postJson(this, "/dravodex/ReceiveaddrService",
				jsParams, new JsonHttpResponseHandler() {

					@Override
					public void onSuccess(int statusCode, Header[] headers,
							JSONObject response) {
						try {
							boolean data = response.getBoolean("data");
							if (data) {
								fetchAddressList();
							} else {
								new AlertDialog(AddressActivity.this).builder()
										.setMsg("删除失败")
										.setNegativeButton("确定", new View.OnClickListener() {

											@Override
											public void onClick(View v) {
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
					}

					@Override
					public void onFailure(int statusCode, Header[] headers,
							String responseString, Throwable throwable) {
						IHDUtils.showNetErrorMessage();
					}
				});
	}

	/**
	 * Opens the new-address screen; onStart reloads the list when it returns.
	 */
	public void newaddress(View v) {
		Intent intent = new Intent(AddressActivity.this,
				NewAddressActivity.class);
		startActivity(intent);
	}

	/**
	 * Static, so it holds no reference to the activity; it caches a row's views between getView
	 * calls.
	 */
	static class UserViewHolder {
		TextView address;
		TextView username;
		TextView userphone;
		ImageView defaultaddr; 
	}

	// 返回按钮
	public void back(View v) {
		this.finish();
	}

}
