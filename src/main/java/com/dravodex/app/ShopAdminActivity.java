/*
 * Runs a shop admin screen with a navigation list on the left and a paged, pull-to-refresh list of
 * the shop's products on the right, fed by JSON posts to login and product services. On start only
 * the categories are fetched; picking a category loads page 1 of its products, and the search
 * dialog loads pages of keyword matches into a fresh list. The two list loaders share curPage,
 * pageCount and mainList. The pull listeners move curPage, the response handlers fill or extend
 * the list adapter, and any failure steps curPage back. Rows open a detail dialog, a delete
 * confirmation, or a price and sale editor whose save reloads categories and the current list.
 */
package com.dravodex.app;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.HeaderViewListAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.dravodex.app.adapter.ShopAdminLeftListAdapter;
import com.dravodex.app.domain.Item;
import com.dravodex.app.net.IHDHttpClient;
import com.dravodex.app.utils.IHDUtils;
import com.dravodex.app.view.UISwitchButton;
import com.dravodex.app.widget.CustomProgressDialog;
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

/**
 * Activity that owns the navigation list, the product list and its adapter, plus the paging and
 * sale-flag state shared by the request methods and dialogs below.
 */
public class ShopAdminActivity extends BaseActivity {

	/**
	 * Request code passed to the add-item screen and matched again in onActivityResult.
	 */
	private static final int REQUEST_CODE_ADD_SHOP_ITEM = 10;

	private ExpandableListView elistview_navi = null;
	private ShopAdminLeftListAdapter adapter_navi = null;
	/**
	 * Row view in the navigation list that was last highlighted, so the next category click can
	 * remove its highlight.
	 */
	private View lastSelectView = null;
	/**
	 * Text of the last clicked category row, set on each category click.
	 */
	private String lastSelectItem = null;
	/**
	 * Group and child position of the last child click, recorded by OnChildClickListenerImpl.
	 */
	private int selectGroupPosition = 1;
	private int selectChildPosition = 0;
	
	/**
	 * Values for mainList: SHOPITEM_LIST marks a category product list and SEARCH_LIST marks
	 * keyword search results.
	 */
	private static int SHOPITEM_LIST = 1;
	private static int SEARCH_LIST = 3;
	/**
	 * Decides which request the pull listeners issue again. Each loader sets it only after a
	 * successful reply, so a failed search leaves the earlier mode in place.
	 */
	private int mainList = SHOPITEM_LIST;

	/**
	 * Paging state: curPage is the page being requested or shown, starting at 1; PAGE_SIZE is the
	 * row count asked for per request; pageCount is recomputed from each reply's total count.
	 */
	private int curPage = 1;
	private int PAGE_SIZE = 40;
	private int pageCount = 0;

	private PullToRefreshListView lv_main_itemlist;
	private StoreItemAdapter storeItemAdapter;

	private CustomProgressDialog progressDialog;
	/**
	 * Image display options shared by the list rows and the detail dialog.
	 */
	private DisplayImageOptions options;
	
	private TextView text_nodata;
	private String searchKey;
	private String curCatnum;
	private TextView text_title;
	/**
	 * Parallel arrays filled by fetchItemCat: itemCats holds category numbers and itemCatDescs
	 * their display names, both indexed by child position in the category group.
	 */
	private String[] itemCats;
	private String[] itemCatDescs;
	
	private UISwitchButton switch1;
	/**
	 * Sale flag sent as "insale" by savePriceToServer. It holds "是" or "否" and is rewritten by the
	 * sale switch and when the price dialog opens.
	 */
	public String INSALE = "是";

	/**
	 * Builds the views and list wiring, then asks only for the category list. No products load
	 * until a category is picked or a search runs.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_shop_admin);

		// A single progress dialog is created once and reused by the search and the save.
		progressDialog = CustomProgressDialog.createDialog(this);
		// Every image state (loading, empty path, failed) shows the default image. Rows are reset
		// before loading, and images are cached on disk but not in memory. RGB_565 uses two bytes
		// per pixel instead of four.
		options = new DisplayImageOptions.Builder()
				.showImageOnLoading(R.drawable.default_image).showImageForEmptyUri(R.drawable.default_image)
				.showImageOnFail(R.drawable.default_image).resetViewBeforeLoading(true).cacheInMemory(false)
				.cacheOnDisk(true).bitmapConfig(Bitmap.Config.RGB_565).build();

		elistview_navi = (ExpandableListView) findViewById(R.id.elistview_navi);
		elistview_navi.setOnChildClickListener(new OnChildClickListenerImpl());
		elistview_navi.setOnGroupClickListener(new OnGroupClickListenerImpl());
		elistview_navi.setOnGroupCollapseListener(new OnGroupCollapseListenerImpl());
		elistview_navi.setOnGroupExpandListener(new onGroupExpandListenerImpl());

		// itemCatDescs has not been filled yet at this point. fetchItemCat builds a replacement
		// adapter once the categories arrive.
		adapter_navi = new ShopAdminLeftListAdapter(this, itemCatDescs);
		elistview_navi.setAdapter(adapter_navi);

		lv_main_itemlist = (PullToRefreshListView) findViewById(R.id.lv_main_itemlist);
		// Starts with an empty product list. The response handlers later unwrap the list's adapter
		// to reach this instance and fill it.
		storeItemAdapter = new StoreItemAdapter(this, 1, new ArrayList<Item>());
		lv_main_itemlist.setAdapter(storeItemAdapter);
		// Only pull-down is enabled at first. The response handlers switch the mode to pull-up or
		// disabled depending on the page reached.
		lv_main_itemlist.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
		// Each pull re-issues whichever request produced the list, chosen by mainList, with the
		// new curPage.
		lv_main_itemlist.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
			@Override
			public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {

				// Pull-down always restarts at page 1, and the handler then replaces the list
				// contents instead of appending.
				curPage = 1;
				if (mainList == SHOPITEM_LIST) {
					shopingItemList();
				} else if (mainList == SEARCH_LIST) {
					searchItemServer();
				}
			}

			@Override
			public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
				// Pull-up requests the next page, and the response handler appends it. A failed
				// request steps it back.
				curPage++;
				if (mainList == SHOPITEM_LIST) {
					shopingItemList();
				} else if (mainList == SEARCH_LIST) {
					searchItemServer();
				}
			}

		});
		// The title shows the admin shop name held by the application object.
		text_title = (TextView) findViewById(R.id.text_title);
		text_title.setText(IHDApplication.getInstance().getAdminShopname());
		text_nodata = (TextView) this.findViewById(R.id.text_nodata);
		// Only categories are requested at start. The product list stays empty until a category
		// child is clicked.
		fetchItemCat();
	}


	/**
	 * Fetches the shop's product categories, fills itemCats and itemCatDescs, and rebuilds the
	 * navigation adapter with the category group expanded. It runs at start, after a successful
	 * add-item result and after each saved price change.
	 */
	public void fetchItemCat() {
		JSONObject jsParams = new JSONObject();
		try {
			jsParams.put("shopnum", IHDApplication.getInstance().getAdminShopnum());
			jsParams.put("type", "queryProductCategory");
		} catch (JSONException e1) {
			e1.printStackTrace();
		}

		// The category query goes to the login service with type "queryProductCategory" and the
		// admin shop number.
		IHDHttpClient.postJson(this, "/dravodex/LoginService", jsParams, new JsonHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
				try {
					String retCode = response.getString("code");
					// Only "000000" counts as success. A missing code throws JSONException and ends in
					// the catch.
					if (retCode == null || retCode.equals("000000")) {
						JSONArray dataArray = response.getJSONArray("data");
						int len = dataArray.length();
						// With no categories a message is shown and the earlier arrays and adapter
						// are kept unchanged.
						if(len==0){
							
							IHDUtils.showMessage("商店暂无商品数据！");

							
							return;
						}
						// Both arrays are replaced with the new length so that child positions and
						// category numbers stay aligned one to one.
						itemCats = new String[len];
						itemCatDescs = new String[len];
						for (int i = 0; i < len; i++) {
							JSONObject jsonObject = dataArray.getJSONObject(i);
							String pcnum = IHDUtils.getJsonString(jsonObject, "pcnum");
							String pcname = IHDUtils.getJsonString(jsonObject, "pcname");
							itemCats[i]= pcnum;
							itemCatDescs[i] = pcname; 

						}
						// A new adapter is needed because the arrays were replaced; the earlier
						// adapter still holds the old names.
						adapter_navi = new ShopAdminLeftListAdapter(ShopAdminActivity.this, itemCatDescs);
						elistview_navi.setAdapter(adapter_navi);
						// Expanding the category group makes the category rows clickable at once.
						elistview_navi.expandGroup(ShopAdminLeftListAdapter.GROUP_CATEGORIES);
					} else {
						
						// A non-success code shows the server's message text.
						String message = response.getString("message");
						IHDUtils.showMessage(message);
						return;
					}
				} catch (JSONException e) {
					e.printStackTrace();
					
					// A reply that cannot be parsed is reported the same way as a network failure.
					IHDUtils.showNetErrorMessage();
					return;
				}
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
				// Both failure callbacks, for a JSON or a text error body, only show the network
				// error message.
				IHDUtils.showNetErrorMessage();				
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
				IHDUtils.showNetErrorMessage();				
			}

		});

	}




	public View getLastSelectView() {
		return lastSelectView;
	}

	public void setLastSelectView(View lastSelectView) {
		this.lastSelectView = lastSelectView;
	}

	/**
	 * Opens a dialog that asks for a search keyword. Confirming with a non-empty key resets
	 * paging, installs an empty adapter and starts searchItemServer.
	 */
	public void searchItem() {
		final Dialog dialog = new Dialog(this, R.style.CommonDialog);
		dialog.setContentView(R.layout.dialog_main_search);
		int mScreenWidth = IHDUtils.getScreenWidth(this);
		// The dialog takes nine tenths of the screen width; for example a width of 1080 gives 1080
		// - 108 = 972.
		dialog.getWindow().setLayout(mScreenWidth - mScreenWidth / 10, ViewGroup.LayoutParams.WRAP_CONTENT);
		final TextView edit_searchkey = (TextView) dialog.findViewById(R.id.edit_searchkey);
		Button btn_dialog_confirm = (Button) dialog.findViewById(R.id.btn_dialog_confirm);
		btn_dialog_confirm.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				// The key is stored in the field because searchItemServer and later pull-up pages
				// read it from there.
				searchKey = edit_searchkey.getText().toString();
				if (!TextUtils.isEmpty(searchKey)) {

					curPage = 1;
					// A fresh adapter clears the category products from view before any search
					// result arrives. The field is replaced too, so deleteItem works on the rows
					// now shown.
					storeItemAdapter = new StoreItemAdapter(ShopAdminActivity.this, 1, new ArrayList<Item>());
					// Search results can only be extended by pulling up, so pull-down is switched
					// off here.
					lv_main_itemlist.setMode(PullToRefreshBase.Mode.PULL_FROM_END);
					lv_main_itemlist.setAdapter(storeItemAdapter);
					progressDialog.setMessage("正在搜索商品...");
					progressDialog.setCancelable(true);
					progressDialog.show();

					// The dialog closes right after the request starts; the progress dialog stays
					// until a callback dismisses it.
					searchItemServer();
					dialog.dismiss();

				} else {
					IHDUtils.showMessage("请输入搜索关键字。");
				}
			}
		});

		Button btn_dialog_cancel = (Button) dialog.findViewById(R.id.btn_dialog_cancel);
		btn_dialog_cancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});

		dialog.setCanceledOnTouchOutside(true);
		dialog.show();

	}

	/**
	 * Requests page curPage of the products matching searchKey and merges the rows into the shown
	 * adapter, using the same paging rules as shopingItemList. Each failure path steps curPage
	 * back and ends the refresh animation.
	 */
	public void searchItemServer() {
		JSONObject jsParams = new JSONObject();
		try {
			jsParams.put("shopnum", IHDApplication.getInstance().getAdminShopnum());
			jsParams.put("type", "qureyByKeyvalue");
			jsParams.put("curpage", curPage);
			jsParams.put("pagesize", PAGE_SIZE);
			jsParams.put("keyvalue", searchKey);
		} catch (JSONException e1) {
			e1.printStackTrace();
			if (progressDialog.isShowing()) {
				progressDialog.dismiss();
			}
			lv_main_itemlist.onRefreshComplete();
		}
		// The search posts type "qureyByKeyvalue" to the product service with the page, the page
		// size and the key.
		IHDHttpClient.postJson(this, "/dravodex/ProductService", jsParams, new JsonHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
				// The progress dialog from searchItem is dismissed first, whatever the reply
				// holds.
				if (progressDialog.isShowing()) {
					progressDialog.dismiss();
				}
				try {
					String retCode = response.getString("code");
					if (retCode == null || retCode.equals("000000")) {

						int count = response.getInt("count");
						// The page count comes from the total row count, rounded up. For example,
						// count 85 with PAGE_SIZE 40 gives 3, count 80 gives 2, and count 0 still
						// gives 1.
						pageCount = Math.max(1, (count + PAGE_SIZE - 1) / PAGE_SIZE);
						// An empty result shows the no-data text with a search-specific message;
						// any hit hides it.
						if(count==0){
							text_nodata.setVisibility(View.VISIBLE);
							text_nodata.setText("未搜索到相关商品");
							
						}else{
							text_nodata.setVisibility(View.GONE);
						}

						// Each data entry is a two-element array: index 0 holds the shop's listing
						// (id, price, memo, category) and index 1 holds the product's description
						// (name, spec, brand, image path).
						JSONArray dataArray = response.getJSONArray("data");
						int len = dataArray.length();
						List<Item> tmpList = new ArrayList<Item>();
						for (int i = 0; i < len; i++) {
							// Unlike the category list, search rows do not read linenum, insale,
							// saleprice or limitpurchase, so those fields stay unset on these
							// items.
							JSONArray rowArray = dataArray.getJSONArray(i);
							JSONObject storeObject = rowArray.getJSONObject(0);
							JSONObject itemObject = rowArray.getJSONObject(1);
							Item item = new Item();
							item.setId(IHDUtils.getJsonLong(storeObject, "id"));
							item.setShopnum(IHDUtils.getJsonString(storeObject, "shopnum"));
							item.setPrice(IHDUtils.getJsonDouble(storeObject, "price", 0.0));
							item.setProductnum(IHDUtils.getJsonString(storeObject, "productnum"));
							item.setMemo(IHDUtils.getJsonString(storeObject, "memo"));
							item.setPcnum(IHDUtils.getJsonString(storeObject, "pcnum"));
							item.setProname(IHDUtils.getJsonString(itemObject, "proname"));
							item.setSpec(IHDUtils.getJsonString(itemObject, "spec"));
							item.setShelflife(IHDUtils.getJsonString(itemObject, "shelflife"));
							item.setBrand(IHDUtils.getJsonString(itemObject, "brand"));
							item.setMainimagepath(IHDUtils.getJsonString(itemObject, "mainimagepath"));

							tmpList.add(item);

						}

						// The pull-to-refresh list view wraps the adapter in a
						// HeaderViewListAdapter, so it is unwrapped to reach the StoreItemAdapter
						// actually on screen.
						HeaderViewListAdapter had = (HeaderViewListAdapter) lv_main_itemlist.getRefreshableView()
								.getAdapter();
						StoreItemAdapter listAdapter = (StoreItemAdapter) had.getWrappedAdapter();

						// Page 1 replaces the contents. Pages 2 to pageCount append. A page beyond
						// pageCount adds nothing. For example, with pageCount 3 a reply for page 4
						// leaves the list as it was.
						if (curPage <= 1) {
							curPage = 1;
							listAdapter.clear();
							if (tmpList.size() > 0) {
								for (int i = 0; i < tmpList.size(); i++) {
									listAdapter.add(tmpList.get(i));
								}

								listAdapter.notifyDataSetChanged();
							}

						} else if (curPage > 1 && curPage <= pageCount) {
							for (int i = 0; i < tmpList.size(); i++) {
								listAdapter.add(tmpList.get(i));
							}

							listAdapter.notifyDataSetChanged();
						}

						// A visible header means this reply answers a pull-down. The last-updated
						// label gets the current hour and minute, and curPage is forced back to 1.
						if (lv_main_itemlist.isHeaderShown()) {
							final DateFormat df = new SimpleDateFormat("HH:mm");
							lv_main_itemlist.setLastUpdatedLabel(
									getString(R.string.app_list_header_refresh_last_update, df.format(new Date())));
							curPage = 1;
						}
						lv_main_itemlist.onRefreshComplete();
						// On the last page (for example page 3 of 3, or page 1 when the count is 0
						// or fits one page) pulling is disabled. Otherwise only pull-up stays on,
						// so after any reply pull-down is no longer offered.
						if (curPage == pageCount) {
							lv_main_itemlist.setMode(PullToRefreshBase.Mode.DISABLED);
						} else {
							lv_main_itemlist.setMode(PullToRefreshBase.Mode.PULL_FROM_END);
						}
						// The entry animation is applied only when the list starts again from its
						// first page.
						if (curPage == 1) {
							lv_main_itemlist.getRefreshableView().setLayoutAnimation(IHDUtils.getListAnimation());
						}
						// Set only after a successful reply, so later pulls repeat the search.
						mainList = SEARCH_LIST;
					} else {					
						
						String message = response.getString("message");
						IHDUtils.showMessage(message);						
						// Undoes the increment made by a pull-up, so the next pull asks for the
						// same page again. Page 1 is never decremented.
						if (curPage > 1) curPage--;
						lv_main_itemlist.onRefreshComplete();
						return;
					}
				} catch (JSONException e) {
					e.printStackTrace();
					if (progressDialog.isShowing()) {
						progressDialog.dismiss();
					}
					
					IHDUtils.showNetErrorMessage();
					if (curPage > 1) curPage--;
					lv_main_itemlist.onRefreshComplete();
					return;
				}
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
				if (progressDialog.isShowing()) {
					progressDialog.dismiss();
				}
				IHDUtils.showNetErrorMessage();
				if (curPage > 1) curPage--;
				lv_main_itemlist.onRefreshComplete();
				return;
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
				if (progressDialog.isShowing()) {
					progressDialog.dismiss();
				}
				IHDUtils.showNetErrorMessage();
				if (curPage > 1) curPage--;
				lv_main_itemlist.onRefreshComplete();
				return;
			}

		});

	}

	/**
	 * Opens the item selection screen. Its OK result triggers fetchItemCat in onActivityResult.
	 */
	public void addItem() {
		Intent intent = new Intent(this, ShopAdminSelectItemActivity.class);
		startActivityForResult(intent, REQUEST_CODE_ADD_SHOP_ITEM);
	}

	
	/**
	 * Requests page curPage of the products in category curCatnum and merges them into the shown
	 * adapter. It also reads the sale, sort order and purchase-limit fields that the search leaves
	 * out.
	 */
	public void shopingItemList() {
		JSONObject jsParams = new JSONObject();
		try {
			jsParams.put("shopnum", IHDApplication.getInstance().getAdminShopnum());
			jsParams.put("type", "queryProductList");
			jsParams.put("curpage", curPage);
			jsParams.put("pagesize", PAGE_SIZE);
			// curCatnum is set by a category click; before any click it is still unset when this
			// runs.
			jsParams.put("pcnum", curCatnum);
		} catch (JSONException e1) {
			e1.printStackTrace();
			lv_main_itemlist.onRefreshComplete();
		}
		IHDHttpClient.postJson(this, "/dravodex/ProductService", jsParams, new JsonHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
				try {
					String retCode = response.getString("code");
					if (retCode == null || retCode.equals("000000")) {

						// Same page arithmetic as the search; for count 40, (40 + 39) / 40 = 1
						// page.
						int count = response.getInt("count");
						// This uses the same page arithmetic as the search: count 85 gives 3
						// pages, count 80 gives 2, and count 0 gives 1.
						pageCount = Math.max(1, (count + PAGE_SIZE - 1) / PAGE_SIZE);
						if(count==0){
							text_nodata.setVisibility(View.VISIBLE);
						}else{
							text_nodata.setVisibility(View.GONE);
						}
						// The no-data text keeps whatever wording the layout or an earlier search
						// left in it; only its visibility changes here.
						JSONArray dataArray = response.getJSONArray("data");
						int len = dataArray.length();
						List<Item> tmpList = new ArrayList<Item>();
						for (int i = 0; i < len; i++) {
							JSONArray rowArray = dataArray.getJSONArray(i);
							JSONObject storeObject = rowArray.getJSONObject(0);
							JSONObject itemObject = rowArray.getJSONObject(1);
							Item item = new Item();
							item.setId(IHDUtils.getJsonLong(storeObject, "id"));
							item.setShopnum(IHDUtils.getJsonString(storeObject, "shopnum"));
							item.setPrice(IHDUtils.getJsonDouble(storeObject, "price", 0.0));
							item.setProductnum(IHDUtils.getJsonString(storeObject, "productnum"));
							item.setMemo(IHDUtils.getJsonString(storeObject, "memo"));
							item.setPcnum(IHDUtils.getJsonString(storeObject, "pcnum"));
							// Missing linenum and limitpurchase fall back to 0, and a missing
							// saleprice to 0.0, so the price dialog has numbers to show.
							item.setLinenum(IHDUtils.getJsonLong(storeObject, "linenum", 0L));
							item.setInsale(IHDUtils.getJsonString(storeObject, "insale"));
							item.setSaleprice(IHDUtils.getJsonDouble(storeObject, "saleprice", 0.0));
							item.setLimitpurchase(IHDUtils.getJsonLong(storeObject, "limitpurchase", 0L));

							item.setProname(IHDUtils.getJsonString(itemObject, "proname"));
							item.setSpec(IHDUtils.getJsonString(itemObject, "spec"));
							item.setShelflife(IHDUtils.getJsonString(itemObject, "shelflife"));
							item.setBrand(IHDUtils.getJsonString(itemObject, "brand"));
							item.setMainimagepath(IHDUtils.getJsonString(itemObject, "mainimagepath"));

							tmpList.add(item);

						}

						HeaderViewListAdapter had = (HeaderViewListAdapter) lv_main_itemlist.getRefreshableView()
								.getAdapter();
						StoreItemAdapter listAdapter = (StoreItemAdapter) had.getWrappedAdapter();

						// The merge rules match the search handler: page 1 or lower replaces the
						// list, pages up to pageCount append, and later pages are ignored.
						if (curPage <= 1) {
							curPage = 1;
							listAdapter.clear();
							if (tmpList.size() > 0) {
								for (int i = 0; i < tmpList.size(); i++) {
									listAdapter.add(tmpList.get(i));
								}

								listAdapter.notifyDataSetChanged();
							}

						} else if (curPage > 1 && curPage <= pageCount) {
							for (int i = 0; i < tmpList.size(); i++) {
								listAdapter.add(tmpList.get(i));
							}

							listAdapter.notifyDataSetChanged();
						}

						// A reply to a pull-down updates the last-updated label and resets curPage
						// to 1, the same as in the search handler.
						if (lv_main_itemlist.isHeaderShown()) {
							final DateFormat df = new SimpleDateFormat("HH:mm");
							lv_main_itemlist.setLastUpdatedLabel(
									getString(R.string.app_list_header_refresh_last_update, df.format(new Date())));
							curPage = 1;
						}
						lv_main_itemlist.onRefreshComplete();
						// Page count decides the pull mode: the last page disables pulling, and
						// any other page leaves only pull-up.
						if (curPage == pageCount) {
							lv_main_itemlist.setMode(PullToRefreshBase.Mode.DISABLED);
						} else {
							lv_main_itemlist.setMode(PullToRefreshBase.Mode.PULL_FROM_END);
						}
						if (curPage == 1) {
							lv_main_itemlist.getRefreshableView().setLayoutAnimation(IHDUtils.getListAnimation());
						}
						// A successful category load marks the list as a category list, even when
						// it was started by a price save while search results were on screen.
						mainList = SHOPITEM_LIST;
					} else {
						String message = response.getString("message");
						IHDUtils.showMessage(message);						
						// The error paths here step curPage back like the search ones, so a failed
						// pull-up can be retried for the same page.
						if (curPage > 1) curPage--;
						lv_main_itemlist.onRefreshComplete();
						return;
					}
				} catch (JSONException e) {
					e.printStackTrace();
					IHDUtils.showNetErrorMessage();
					if (curPage > 1) curPage--;
					lv_main_itemlist.onRefreshComplete();
					return;
				}
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
				// The throwable is printed before the message; the other handler in this method
				// does the same for a text error body.
				throwable.printStackTrace();
				IHDUtils.showNetErrorMessage();				
				if (curPage > 1) curPage--;
				lv_main_itemlist.onRefreshComplete();
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
				throwable.printStackTrace();
				IHDUtils.showNetErrorMessage();				
				if (curPage > 1) curPage--;
				lv_main_itemlist.onRefreshComplete();
				return;
			}

		});

	}

	/**
	 * Asks the server to delete one shop listing by id. If the reply data is true, the item is
	 * removed from storeItemAdapter and the list redraws.
	 */
	public void deleteItem(final Item storeItem) {
		JSONObject jsParams = new JSONObject();
		try {
			jsParams.put("id", storeItem.getId());
			jsParams.put("type", "delete");
		} catch (JSONException e1) {
			e1.printStackTrace();
		}

		IHDHttpClient.postJson(this, "/dravodex/ProductService", jsParams, new JsonHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
				try {
					String retCode = response.getString("code");
					if (retCode == null || retCode.equals("000000")) {

						// Inside a success code, "data" is a boolean telling whether the delete
						// took effect; false shows a retry message and keeps the row.
						boolean ret = response.getBoolean("data");
						if (ret) {

							IHDUtils.showMessage("删除商品成功！");
							// storeItemAdapter is the adapter on screen, because onCreate and
							// searchItem both set the field and the list together.
							storeItemAdapter.remove(storeItem);
							storeItemAdapter.notifyDataSetChanged();

						} else {
							IHDUtils.showMessage("删除商品失败，请重试！");
						}
					} else {
						
						String message = response.getString("message");
						IHDUtils.showMessage(message);
						
						return;
					}
				} catch (JSONException e) {
					e.printStackTrace();
					IHDUtils.showNetErrorMessage();
					return;
				}
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
				IHDUtils.showNetErrorMessage();				
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
				IHDUtils.showNetErrorMessage();				
			}

		});

	}

	/**
	 * Holds the row's child views so a recycled row does not look them up again.
	 */
	static class StoreItemViewHolder {
		ImageView image_item;
		TextView text_itemname;
		TextView text_spec;
		LinearLayout LinearLayout_sale;
		TextView text_price;
		TextView text_delete;

		LinearLayout layout_itemdesc;
		TextView text_saleprice;
		RelativeLayout RelativeLayout002;
		TextView btn_change;
	}

	/**
	 * Adapter for product rows. Its click handlers read the row position from each view's tag, and
	 * getView resets the tag on every bind.
	 */
	public class StoreItemAdapter extends ArrayAdapter<Item> {
		private LayoutInflater inflater;

		public StoreItemAdapter(Context context, int textViewResourceId, List<Item> objects) {
			super(context, textViewResourceId, objects);
			inflater = LayoutInflater.from(context);
		}

		/**
		 * Inflates a row and wires its click handlers once, or reuses a recycled row through its
		 * holder. It then binds the item at position, including the image, the prices and the sale
		 * layout.
		 */
		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {

			StoreItemViewHolder holder;
			// The listeners are attached only when a row is first inflated. They take the position
			// from the view tag, which later binds overwrite, so a recycled row acts on the item
			// it now shows.
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.row_shop_admin_itemlist, parent, false);
				holder = new StoreItemViewHolder();
				holder.image_item = (ImageView) convertView.findViewById(R.id.image_item);
				// Tapping the image or the name opens the read-only detail dialog for that row's
				// item.
				holder.image_item.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						int pos = (Integer) view.getTag();

						Item storeItem = getItem(pos);
						if (storeItem != null) {
							showItemDetail(storeItem);
						}
					}
				});
				holder.text_itemname = (TextView) convertView.findViewById(R.id.text_itemname);
				holder.text_itemname.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						int pos = (Integer) view.getTag();
						Item storeItem = getItem(pos);
						if (storeItem != null) {
							showItemDetail(storeItem);
						}
					}
				});
				holder.text_price = (TextView) convertView.findViewById(R.id.text_price);
				holder.text_spec = (TextView) convertView.findViewById(R.id.text_spec);
				holder.LinearLayout_sale = (LinearLayout) convertView.findViewById(R.id.LinearLayout_sale);
				holder.text_saleprice = (TextView) convertView.findViewById(R.id.text_saleprice);
				holder.RelativeLayout002 = (RelativeLayout) convertView.findViewById(R.id.RelativeLayout002);
				holder.btn_change = (Button) convertView.findViewById(R.id.btn_change);
				// The change button opens the price editor, but every bind hides it below, so rows
				// do not show it.
				holder.btn_change.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						int pos = (Integer) view.getTag();

						Item storeItem = getItem(pos);
						if (storeItem != null) {
							changeItemPrice(storeItem);
						}
					}
				});
				holder.text_delete = (TextView) convertView.findViewById(R.id.text_delete);
				holder.text_delete.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						int pos = (Integer) view.getTag();
						final Item storeItem = getItem(pos);
						if (storeItem != null) {
							// Deletion needs a confirmation. The "确 定" label sits on the negative
							// button and runs deleteItem, while "取 消" on the positive button has
							// no listener and just closes the dialog.
							new AlertDialog.Builder(ShopAdminActivity.this).setTitle("提示")
									.setMessage("确定从您的商店中删除该商品吗！").setCancelable(false)
									.setNegativeButton("确 定", new DialogInterface.OnClickListener() {
										@Override
										public void onClick(DialogInterface dialog, int which) {
											deleteItem(storeItem);
											dialog.dismiss();
										}
									}).setPositiveButton("取 消", null).show();
						}
					}
				});
				// The holder is stored as the row's tag; a reused row gets it back in the else
				// branch.
				convertView.setTag(holder);
			} else {
				holder = (StoreItemViewHolder) convertView.getTag();
			}

			// The default image is set before loading so a recycled row does not show the previous
			// item's picture while the new one loads. With no image path it stays.
			holder.image_item.setImageResource(R.drawable.default_image);
			Item storeItem = getItem(position);
			String mp = storeItem.getMainimagepath();
			if (mp != null) {
				String headPicURI = "http://files.example:6201/store/product/" + mp;
				imageLoader.displayImage(headPicURI, holder.image_item, options);
			}
			// Each clickable child gets the current position as its tag, which the listeners set
			// up at inflate time read back.
			holder.image_item.setTag(position);
			// Every row hides the change button and shows the delete text.
			holder.btn_change.setVisibility(View.GONE);
			holder.text_delete.setVisibility(View.VISIBLE);
			holder.btn_change.setTag(position);
			holder.text_delete.setTag(position);
			holder.text_itemname.setTag(position);
			holder.text_itemname.setText(storeItem.getProname());
			holder.text_spec.setText(storeItem.getSpec());
			// Prices use two decimals with a yuan sign; 12.5 shows as "￥12.50" and a null price as
			// "￥0.00".
			holder.text_price.setText(String.format("￥%.2f", (storeItem.getPrice() == null)? 0.00: storeItem.getPrice()));

			// 特价显示
			if ("是".equals(storeItem.getInsale())) {
				// For an item flagged "是", the sale block and sale price are shown and the normal
				// price changes colour. Any other value, including null, hides the sale block and
				// makes the second layout invisible while still taking space.
				holder.LinearLayout_sale.setVisibility(View.VISIBLE);
				holder.text_saleprice.setText(String.format("￥%.2f", (storeItem.getSaleprice()==null)? 0.00 :storeItem.getSaleprice()));
				holder.text_price.setTextColor(getResources().getColor(R.color.text_list_item_text));
				holder.RelativeLayout002.setVisibility(View.VISIBLE);
			} else {// 不特价
				holder.LinearLayout_sale.setVisibility(View.GONE);
				holder.RelativeLayout002.setVisibility(View.INVISIBLE);
				holder.text_price.setTextColor(getResources().getColor(R.color.main_green));
			}

			return convertView;
		}
	}

	/**
	 * Shows a read-only dialog of one item's picture, name, price, brand, spec, shelf life and
	 * memo, with its sale price when the item is on sale.
	 */
	public void showItemDetail(Item storeItem) {
		final Dialog dialog = new Dialog(this, R.style.CommonDialog);
		dialog.setContentView(R.layout.dialog_itemdetail);
		int mScreenWidth = IHDUtils.getScreenWidth(this);
		// The dialog is the screen width minus 60 pixels wide.
		dialog.getWindow().setLayout(mScreenWidth - 60, ViewGroup.LayoutParams.WRAP_CONTENT);
		ImageView image_itempic = (ImageView) dialog.findViewById(R.id.image_itempic);
		TextView text_itemname = (TextView) dialog.findViewById(R.id.text_itemname);
		TextView text_price = (TextView) dialog.findViewById(R.id.text_price);
		TextView text_spec = (TextView) dialog.findViewById(R.id.text_spec);

		TextView text_linecost = (TextView) dialog.findViewById(R.id.text_linecost);
		TextView text_reduce = (TextView) dialog.findViewById(R.id.text_reduce);
		TextView text_count = (TextView) dialog.findViewById(R.id.text_count);
		TextView text_add = (TextView) dialog.findViewById(R.id.text_add);
		TextView text_brand = (TextView) dialog.findViewById(R.id.text_brand);
		TextView text_spec2 = (TextView) dialog.findViewById(R.id.text_spec2);
		TextView text_shelflife = (TextView) dialog.findViewById(R.id.text_shelflife);
		TextView text_memo = (TextView) dialog.findViewById(R.id.text_memo);
		ListView listItemLongdesc = (ListView) dialog.findViewById(R.id.list_item_longdesc);

		// The quantity controls in the shared detail layout are hidden, because this screen only
		// views items.
		text_reduce.setVisibility(View.GONE);
		text_add.setVisibility(View.GONE);
		text_count.setVisibility(View.GONE);
		String mp = storeItem.getMainimagepath();
		if (mp != null) {
			String headPicURI = "http://files.example:6201/store/product/" + mp;
			imageLoader.displayImage(headPicURI, image_itempic, options);
		}
		// The sale line joins the raw sale price to text without formatting, so 8.5 shows as
		// "8.5", not "8.50".
		if ("是".equals(storeItem.getInsale())) {
			text_linecost.setVisibility(View.VISIBLE);
			// Unlike the row, the detail dialog shows the sale price without two-decimal
			// formatting.
			text_linecost.setText("现特价:￥" + storeItem.getSaleprice());
			text_linecost.setTextColor(getResources().getColor(R.color.btn_logout_sale));

		} else {
			text_linecost.setVisibility(View.GONE);
		}

		text_itemname.setText(storeItem.getProname());
		text_spec.setText(storeItem.getSpec());
		text_price.setText(String.format("￥%.2f", (storeItem.getPrice() == null)? 0.00: storeItem.getPrice()));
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
	 * Opens the editor for one listing's price, sale price, sale switch, sort order, stock,
	 * purchase limit and memo. Confirming validates the fields and passes them to
	 * savePriceToServer.
	 */
	public void changeItemPrice(final Item storeItem) {
		final Dialog dialog = new Dialog(this, R.style.CommonDialog);
		dialog.setContentView(R.layout.dialog_shopadmin_modifyprice);
		int mScreenWidth = IHDUtils.getScreenWidth(this);
		// The dialog takes fourteen fifteenths of the screen width; for example 1080 - 72 = 1008.
		dialog.getWindow().setLayout(mScreenWidth - mScreenWidth / 15, ViewGroup.LayoutParams.WRAP_CONTENT);
		final EditText edit_item_memo = (EditText) dialog.findViewById(R.id.edit_item_memo);
		final TextView text_reduce = (TextView) dialog.findViewById(R.id.text_reduce);
		final EditText edit_price = (EditText) dialog.findViewById(R.id.edit_price);
		TextView text_add = (TextView) dialog.findViewById(R.id.text_add);
		final EditText edit_itemorder = (EditText) dialog.findViewById(R.id.edit_itemorder);
		edit_item_memo.setText(storeItem.getMemo());
	
		final TextView text_reduce2 = (TextView) dialog.findViewById(R.id.text_reduce2);
		final EditText edit_price2 = (EditText) dialog.findViewById(R.id.edit_price2);
		TextView text_add2 = (TextView) dialog.findViewById(R.id.text_add2);
		final LinearLayout limitations =(LinearLayout)dialog.findViewById(R.id.limitations) ;
		final EditText edit_limitations = (EditText) dialog.findViewById(R.id.edit_limitations);
		final EditText edit_stock = (EditText) dialog.findViewById(R.id.edit_stock);
		final LinearLayout LinearLayout_tejia = (LinearLayout) dialog.findViewById(R.id.LinearLayout_tejia);
		final TextView text_sale = (TextView) dialog.findViewById(R.id.text_sale);
		// The switch is kept in a field and its listener writes INSALE, which savePriceToServer
		// sends.
		switch1 = (UISwitchButton) dialog.findViewById(R.id.switch1);
		// In this listener the checked state means sale off: the sale and limit sections hide,
		// INSALE becomes "否" and the limit is set to "0". Unchecked means sale on, with the
		// sections shown and INSALE "是".
		switch1.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (isChecked) {
					Toast.makeText(ShopAdminActivity.this, "已关闭特价", Toast.LENGTH_SHORT).show();
					LinearLayout_tejia.setVisibility(View.GONE);
					limitations.setVisibility(View.GONE);
					INSALE = "否";	
					text_sale.setText("特价已关闭");
					edit_limitations.setText("0");
				} else {
					Toast.makeText(ShopAdminActivity.this, "已开启特价", Toast.LENGTH_SHORT).show();
					LinearLayout_tejia.setVisibility(View.VISIBLE);
					limitations.setVisibility(View.VISIBLE);
					INSALE = "是";				
					text_sale.setText("特价已开启");
				}
			}
		});
		
		// A null sale flag is treated as "否".
		String insale;
		if (storeItem.getInsale()==null) {
			insale = "否";
		} else {
			insale = storeItem.getInsale();
		}
		if (insale.equals("是")) {
			LinearLayout_tejia.setVisibility(View.VISIBLE);
			edit_price2.setText(String.format("%.1f", (storeItem.getSaleprice() == null)? 0.00 : storeItem.getSaleprice()));
			// performClick toggles the switch and so runs the listener above, which may hide
			// sections and change INSALE. The next line sets INSALE again, so an item on sale
			// always starts with "是".
			switch1.performClick();
			INSALE = "是";
		} else {
			LinearLayout_tejia.setVisibility(View.GONE);
			limitations.setVisibility(View.GONE);
			INSALE = "否";
			// The limit text set here, or by the switch listener, is overwritten further down with
			// the item's stored purchase limit.
			edit_limitations.setText("0");
		}
		// Prices are shown with one decimal; 9.99 becomes "10.0" and a null price "0.0".
		edit_price.setText(String.format("%.1f", (storeItem.getPrice() == null)? 0.00 : storeItem.getPrice()));
		
		
		

		// The minus control lowers the price by 1 only when the result stays above 0. For example
		// 2.5 gives 1.5, while 1.0 or 0.8 stays as it is. Text without any digit counts as 0.
		text_reduce.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				String price_str = edit_price.getText().toString();
				if (!price_str.matches(".*\\d.*")) {
					price_str = "0";
				}
				Double price = Double.parseDouble(price_str);
				if (price - 1 > 0) {
					edit_price.setText(price - 1 + "");
				} else {
					edit_price.setText(price + "");
				}
			}
		});

		// The plus control adds 1, writing the value in Double's text form, so "3" becomes "4.0".
		text_add.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				String price_str = edit_price.getText().toString();
				if (!price_str.matches(".*\\d.*")) {
					price_str = "0";
				}
				Double price = Double.parseDouble(price_str);
				edit_price.setText(price + 1 + "");
			}
		});
		// This focus listener does nothing.
		edit_price.setOnFocusChangeListener(new View.OnFocusChangeListener() {

			@Override
			public void onFocusChange(View view, boolean hasFocus) {
			}
		});
		
		
		
		// The sale price controls follow the same rules as the price ones: minus only when the
		// result is above 0, plus always, and digit-free text read as 0.
		text_reduce2.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				String saleprice_str = edit_price2.getText().toString();
				if (!saleprice_str.matches(".*\\d.*")) {
					saleprice_str = "0";
				}
				Double saleprice = Double.parseDouble(saleprice_str);
				if (saleprice - 1 > 0) {
					edit_price2.setText(saleprice - 1 + "");
				} else {
					edit_price2.setText(saleprice + "");
				}
			}
		});

		text_add2.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				String saleprice_str = edit_price2.getText().toString();
				if (!saleprice_str.matches(".*\\d.*")) {
					saleprice_str = "0";
				}
				Double saleprice = Double.parseDouble(saleprice_str);
				edit_price2.setText(saleprice + 1 + "");
			}
		});
		edit_price2.setOnFocusChangeListener(new View.OnFocusChangeListener() {

			@Override
			public void onFocusChange(View view, boolean hasFocus) {
			}
		});
		
		
		// 设置商品排序
		edit_itemorder.setText((storeItem.getLinenum() == null) ? "0" : storeItem.getLinenum() + "");
		
		// 设置商品库存
		edit_stock.setText((storeItem.getInvbalance() == null) ? "0" : storeItem.getInvbalance() + "");
		
		// 设置限购
		edit_limitations.setText((storeItem.getLimitpurchase() == null) ? "0" : storeItem.getLimitpurchase() + "");
		// Confirming reads all fields and calls savePriceToServer. The dialog stays open until
		// that request succeeds.
		Button btn_dialog_confirm = (Button) dialog.findViewById(R.id.btn_dialog_confirm);
		btn_dialog_confirm.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Stock and purchase limit must be filled in. A price or sale price without a digit
				// (empty, or only a point) and an empty sort order fall back to 0 instead.
				if(edit_stock.getText()==null||edit_stock.getText().length()==0){
					Toast.makeText(getApplicationContext(), "库存数量不能为空", Toast.LENGTH_SHORT).show();
					return;
				}
				// Stock is read and must be present, but savePriceToServer does not put it into
				// the request.
				Long stock =Long.valueOf(edit_stock.getText().toString().trim());
				
				if(edit_limitations.getText()==null||edit_limitations.getText().length()==0){
					Toast.makeText(getApplicationContext(), "限购数量不能为空", Toast.LENGTH_SHORT).show();
					return;
				}
				Long limitations =Long.valueOf(edit_limitations.getText().toString().trim());
				
				String memo = edit_item_memo.getText().toString();
				double price;
				double saleprice;			
				String price_str = edit_price.getText().toString();
				// Only text containing at least one digit is parsed; text such as "" or "."
				// becomes 0.
				if (!price_str.matches(".*\\d.*")) {
					price_str = "0";
				}
				price = Double.parseDouble(price_str);
				String saleprice_str = edit_price2.getText().toString();
				if (!saleprice_str.matches(".*\\d.*")) {
					saleprice_str = "0";
				}
				saleprice = Double.parseDouble(saleprice_str);
				
				// An empty sort order is sent as 0.
				String orderby_str = edit_itemorder.getText().toString();
				if (TextUtils.isEmpty(orderby_str)) {
					orderby_str = "0";
				}
				long orderby = Long.parseLong(orderby_str);
				// The dialog is passed on so the save can close it only after the server accepts
				// the change.
				savePriceToServer(storeItem, dialog, memo, price, saleprice, orderby, stock, limitations);
			}
		});

		Button btn_dialog_cancel = (Button) dialog.findViewById(R.id.btn_dialog_cancel);
		btn_dialog_cancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});

		dialog.setCanceledOnTouchOutside(false);
		dialog.show();

	}

	/**
	 * Posts a "change" request for one listing with the edited values and the current INSALE flag.
	 * On success it updates the local item, reloads categories and products, and closes the editor
	 * dialog.
	 */
	public void savePriceToServer(final Item storeItem, final Dialog dialog, final String memo, final double price,final double saleprice,
			final long orderby, final long stock, final long limitations) {
		progressDialog.setMessage("保存修改...");
		progressDialog.setCancelable(false);
		progressDialog.show();
		
		// The listing fields go into a nested "shopproduct" object; the outer object only carries
		// the request type.
		JSONObject jsParams = new JSONObject();
		try {
			jsParams.put("type", "change");
			JSONObject productParams = new JSONObject();
			productParams.put("id", storeItem.getId());
			productParams.put("shopnum", storeItem.getShopnum());
			productParams.put("pcnum", storeItem.getPcnum());
			productParams.put("price", price);
			productParams.put("productnum", storeItem.getProductnum());
			productParams.put("memo", memo);
			productParams.put("linenum", orderby);
			productParams.put("saleprice", saleprice);
			productParams.put("insale", INSALE);
			productParams.put("limitpurchase", limitations);
			// The id, shop number, category and product number come from the stored item, and the
			// rest come from the dialog.
			jsParams.put("shopproduct", productParams);
		} catch (JSONException e1) {
			e1.printStackTrace();
		}

		IHDHttpClient.postJson(this, "/dravodex/ProductService", jsParams, new JsonHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
				// The progress dialog was made non-cancelable for the save and is dismissed before
				// the reply is read.
				progressDialog.dismiss();
				try {
					String retCode = response.getString("code");
					if (retCode == null || retCode.equals("000000")) {

						boolean ret = response.getBoolean("data");
						if (ret) {
							// Only price, memo and sort order are copied to the local item; the
							// sale fields show up through the list reload below.
							storeItem.setPrice(price);
							storeItem.setMemo(memo);
							storeItem.setLinenum(orderby);

							
							// Categories are fetched again, which rebuilds the navigation adapter.
							fetchItemCat();		
												
							// The product list is requested again for curCatnum at the current
							// curPage. Its handler marks the list as a category list.
							shopingItemList();
							storeItemAdapter.notifyDataSetChanged();

							dialog.dismiss();
						} else {
							// When the server reports false the dialog stays open so the user can
							// retry.
							IHDUtils.showMessage("修改价格失败，请重试！");
						}
					} else {					
						String message = response.getString("message");
						IHDUtils.showMessage(message);
						return;
					}
				} catch (JSONException e) {
					e.printStackTrace();					
					IHDUtils.showNetErrorMessage();
					return;
				}
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
				// Both failure paths show the network message and close the progress dialog while
				// leaving the editor open.
				IHDUtils.showNetErrorMessage();
				if (progressDialog.isShowing()) {
					progressDialog.dismiss();
				}
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
				IHDUtils.showNetErrorMessage();
				if (progressDialog.isShowing()) {
					progressDialog.dismiss();
				}
			}

		});
	}

	public String getLastSelectItem() {
		return lastSelectItem;
	}

	public void setLastSelectItem(String lastSelectItem) {
		this.lastSelectItem = lastSelectItem;
	}

	/**
	 * Click handler that closes the screen.
	 */
	public void back(View v) {
		this.finish();
	}

	/**
	 * Handles a tap on a category row: moves the highlight, selects the matching category number
	 * and starts loading its first page.
	 */
	public class OnChildClickListenerImpl implements ExpandableListView.OnChildClickListener {
		@Override
		public boolean onChildClick(ExpandableListView parent, View convertView, int groupPosition, int childPosition,
				long id) {
			selectGroupPosition = groupPosition;
			selectChildPosition = childPosition;
			// Only rows of the category group act; other groups' children are recorded in the
			// position fields and otherwise ignored.
			if (groupPosition == ShopAdminLeftListAdapter.GROUP_CATEGORIES) {
				TextView text_item = (TextView) convertView.findViewById(R.id.text_item);
				ImageView image_item = (ImageView) convertView.findViewById(R.id.image_item);
				String item = text_item.getText().toString();
				
				// The previous row's marker is hidden and its text colour restored before the new
				// row is highlighted.
				if (lastSelectView != null) {
					TextView last_text_item = (TextView) lastSelectView.findViewById(R.id.text_item);
					ImageView last_image_item = (ImageView) lastSelectView.findViewById(R.id.image_item);
					last_image_item.setVisibility(View.INVISIBLE);
					last_text_item.setTextColor(getResources().getColor(R.color.text_list_item_title));
				}
				image_item.setVisibility(View.VISIBLE);
				text_item.setTextColor(getResources().getColor(R.color.main_green));
				// The row view is remembered so the next click can remove its highlight.
				lastSelectView = convertView;		
				lastSelectItem = item;
				// Child positions index itemCats directly, so this relies on the adapter listing
				// categories in the order fetchItemCat stored them.
				curCatnum = itemCats[childPosition];
				curPage = 1;
				mainList = SHOPITEM_LIST;
				text_nodata.setVisibility(View.GONE);
				// The mode is set to pull from the start before setRefreshing, so the reply counts
				// as a pull-down. PullToRefresh 2.1.1 calls no refresh listener for a manual
				// refresh, so page 1 of curCatnum is loaded here.
				lv_main_itemlist.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
				lv_main_itemlist.setRefreshing(true);
				shopingItemList();
				
			} 
			// Returning false leaves the click unconsumed.
			return false;
		}
	}


	/**
	 * Group 0 opens the add-item screen and group 1 opens the search dialog; other groups do
	 * nothing here.
	 */
	public class OnGroupClickListenerImpl implements ExpandableListView.OnGroupClickListener {
		@Override
		public boolean onGroupClick(ExpandableListView parent, View view, int groupPosition, long id) {
			if (groupPosition == 0) {
				addItem();
			} else if (groupPosition == 1) {
				searchItem();
			}
			// Returning false lets the list still expand or collapse the tapped group.
			return false;
		}
	}

	/**
	 * Collapse and expand listeners are registered but do nothing.
	 */
	public class OnGroupCollapseListenerImpl implements ExpandableListView.OnGroupCollapseListener {
		@Override
		public void onGroupCollapse(int groupPosition) {
		}
	}

	public class onGroupExpandListenerImpl implements ExpandableListView.OnGroupExpandListener {
		@Override
		public void onGroupExpand(int groupPosition) {

		}
	}

	/**
	 * After the item selection screen returns OK, categories are fetched again; the product list
	 * is not reloaded here.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == REQUEST_CODE_ADD_SHOP_ITEM && resultCode == RESULT_OK) {
			fetchItemCat();
		}
	}

}
