/*
 * Lets a shop admin browse a product catalogue by category or by keyword search, mark products,
 * edit a product's price and memo, and submit the marked products to the admin's shop. onCreate
 * sets up two pull-to-refresh lists, and fetchItemCat then fills the category list. Tapping a
 * category or running a search loads pages through itemList or searchItemServer. These share
 * curPage, pageCount and mainList, which decide whether a reply replaces or extends the list and
 * which query a later pull repeats. Selections live in selectedItems keyed by item id, so they
 * persist across paging, category changes and searches, and the row adapter draws a selected row
 * from its stored copy. addItem posts every selected item in one request and, on success, clears
 * the selection and reloads page 1 of whichever list is current.
 */
package com.dravodex.app;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.dravodex.app.domain.Item;
import com.dravodex.app.domain.ItemCat;
import com.dravodex.app.net.IHDHttpClient;
import com.dravodex.app.utils.IHDUtils;
import com.dravodex.app.widget.CustomProgressDialog;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshBase.Mode;
import com.handmark.pulltorefresh.library.PullToRefreshBase.OnRefreshListener2;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.nostra13.universalimageloader.core.DisplayImageOptions;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ShopAdminSelectItemActivity extends BaseActivity {
	private static final int REQUEST_CODE_ADD_SHOP_ITEM = 10;
	private static int SHOPITEM_LIST = 1;
	private static int SEARCH_LIST = 3;
	/**
	 * Names the query a pull repeats: SHOPITEM_LIST for the category listing, SEARCH_LIST for
	 * keyword search. A category tap sets it before loading, and itemList and searchItemServer set
	 * it again only after a successful reply.
	 */
	private int mainList = SHOPITEM_LIST;
	private PullToRefreshListView lv_main_itemlist;
	private DisplayImageOptions options;
	private StoreItemAdapter storeItemAdapter;
	private TextView text_selectsum;
	private Button btn_additem;
	/**
	 * Keyed by item id, so tapping a selected row a second time removes it instead of adding a
	 * duplicate. The stored Item is the row object at the moment it was picked. After a reload the
	 * list holds fresh objects, and getView and the detail view then show the stored copy instead,
	 * so a price or memo edited before the reload stays visible and is what addItem sends.
	 */
	private HashMap<Long, Item> selectedItems = new HashMap<Long, Item>();
	private TextView text_search;
	/**
	 * Set by the search dialog and sent again by every later page of the same search, including
	 * the reload after addItem.
	 */
	private String searchKey;
	private PullToRefreshListView list_itemcat = null;
	private ItemCatAdapter itemCatAdapter;
	/**
	 * Stays null until a category is tapped. Android's JSONObject.put drops the key for a null
	 * value, so a pull before any tap sends no pcnum at all. ItemCatAdapter compares each row
	 * against this value to highlight the current category.
	 */
	private String curCatnum;
	/**
	 * One-based index of the page last requested. A pull-up raises it before the request, and a
	 * failed request lowers it again, but never below 1.
	 */
	private int curPage = 1;
	private int PAGE_SIZE = 40;
	/**
	 * Recomputed from the total count in every successful product reply; see the worked example in
	 * itemList.
	 */
	private int pageCount = 0;
	private TextView text_nodata;
	private CustomProgressDialog progressDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_shop_admin_selectitem);
		
		// A single progress dialog is shared by addItem and the search. Each caller sets its own
		// message and cancelability before showing it.
		progressDialog = CustomProgressDialog.createDialog(this);
		
		// A recycled row is cleared before its new image loads, and the default image covers
		// loading, a missing path and a failed load. Images are cached on disk but not in memory.
		// RGB_565 uses two bytes per pixel instead of the four that ARGB_8888 takes.
		options = new DisplayImageOptions.Builder()
				.showImageOnLoading(R.drawable.default_image)
				.showImageForEmptyUri(R.drawable.default_image)
				.showImageOnFail(R.drawable.default_image)
				.resetViewBeforeLoading(true)
				.cacheInMemory(false)
				.cacheOnDisk(true)
				.bitmapConfig(Bitmap.Config.RGB_565).build();	
		
		list_itemcat = (PullToRefreshListView) findViewById(R.id.list_itemcat);
		// getView is overridden and inflates its own row layout, so the resource id handed to
		// ArrayAdapter is never used to build rows.
		itemCatAdapter = new ItemCatAdapter(this,1,new ArrayList<ItemCat>());
		list_itemcat.setAdapter(itemCatAdapter);
		// Categories are loaded once by fetchItemCat, so pulling on this list is turned off.
		list_itemcat.setMode(Mode.DISABLED);
		list_itemcat.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long arg3) {
				ItemCat itemcat = (ItemCat) parent.getItemAtPosition(position);
				if(itemcat != null){
					curCatnum = itemcat.getCatnum();
					// Redraws the category rows so the highlight moves to the newly chosen
					// curCatnum.
					itemCatAdapter.notifyDataSetChanged();
					
					curPage = 1;
					// Hides the no-data text left over from a previously empty category until the
					// new reply decides it again.
					text_nodata.setVisibility(View.GONE);
					mainList = SHOPITEM_LIST;
					// The mode is set before setRefreshing so the reply counts as a pull from the
					// start. PullToRefresh 2.1.1 calls no refresh listener for a manual refresh,
					// so page 1 of the chosen category is loaded here.
					lv_main_itemlist.setMode(Mode.PULL_FROM_START);
					lv_main_itemlist.setRefreshing(true);
					itemList();
				}
			}
		});

		// text_nodata and lv_main_itemlist are looked up after the category listener is set. The
		// listener reads them only when a tap arrives, and taps come after onCreate returns.
		text_nodata = (TextView) findViewById(R.id.text_nodata);
		
		text_search = (TextView) findViewById(R.id.text_search);
		text_search.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				searchItem();
			}
		});
		
		lv_main_itemlist = (PullToRefreshListView) findViewById(R.id.lv_main_itemlist);
		storeItemAdapter = new StoreItemAdapter(this,1,new ArrayList<Item>());
		lv_main_itemlist.setAdapter(storeItemAdapter);
		// Pulling starts from the top. Every successful reply then switches the list to
		// PULL_FROM_END or DISABLED, depending on whether more pages remain.
		lv_main_itemlist.setMode(Mode.PULL_FROM_START);
		lv_main_itemlist.setOnRefreshListener(new OnRefreshListener2<ListView>() {

			@Override
			public void onPullDownToRefresh(
					PullToRefreshBase<ListView> refreshView) {
				// A pull-down always restarts at page 1 of whichever list mainList names.
				curPage = 1;
				if(mainList == SHOPITEM_LIST){
					itemList();
				}else if(mainList == SEARCH_LIST){
					searchItemServer();
				}
			}

			@Override
			public void onPullUpToRefresh(
					PullToRefreshBase<ListView> refreshView) {
				// curPage advances before the request. The response handler then decides whether
				// the page is appended or dropped, and a failed request steps it back.
				curPage ++;
				if(mainList == SHOPITEM_LIST){
					itemList();
				}else if(mainList == SEARCH_LIST){
					searchItemServer();
				}
			}
		});

		text_selectsum = (TextView) findViewById(R.id.text_selectsum);
		btn_additem = (Button) findViewById(R.id.btn_additem);
		btn_additem.setOnClickListener(new OnClickListener() {			
			@Override
			public void onClick(View arg0) {
				// Submitting is allowed only with at least one selection. Otherwise a prompt is
				// shown and no request is made.
				if(selectedItems.size() > 0){
					addItem();
				}else{
					IHDUtils.showMessage("请至少选择一个商品！");
				}
			}
		});
		
		// Only categories load on create. The product list stays empty until a category is tapped
		// or the list is pulled.
		fetchItemCat();
	}
	
	/**
	 * Requests up to 1000 categories as a single page and replaces the whole category list with
	 * the reply. Each ItemCat is tagged with the shop number from getShopnum, while the request
	 * itself carries no shop number.
	 */
	public void fetchItemCat(){
		final String shopnum = IHDApplication.getInstance().getShopnum();
		JSONObject jsParams = new JSONObject();
		try {
			jsParams.put("type", "queryAllProductCategory");
			jsParams.put("curpage", 1);
			jsParams.put("pagesize", 1000);
		} catch (JSONException e1) {
			e1.printStackTrace();
		}
		IHDHttpClient.postJson(this, "/dravodex/ProductService", jsParams, new JsonHttpResponseHandler(){
			@Override
			public void onSuccess(int statusCode, Header[] headers,
					JSONObject response) {
				try {
					String retCode = response.getString("code");
					// Only a "000000" code counts as success. Any other code shows the server's
					// message instead.
					if(retCode == null || retCode.equals("000000")){
						JSONArray dataArray = response.getJSONArray("data");
						List<ItemCat> tmpList = new ArrayList<ItemCat>();
						for(int i=0;i<dataArray.length();i++){
							JSONObject jsonObject = dataArray.getJSONObject(i);
							String pcnum = IHDUtils.getJsonString(jsonObject, "pcnum");
							String pcname = IHDUtils.getJsonString(jsonObject, "pcname");
							
							ItemCat itemcat = new ItemCat();
							itemcat.setCatnum(pcnum);
							itemcat.setCatName(pcname);
							itemcat.setShopnum(shopnum);
							tmpList.add(itemcat);
						}
						// The ListView inside the pull-to-refresh widget wraps its adapter in a
						// HeaderViewListAdapter because it has header or footer views. The cast
						// depends on that, and the unwrapped object is the itemCatAdapter set in
						// onCreate.
						HeaderViewListAdapter had = (HeaderViewListAdapter)list_itemcat.getRefreshableView().getAdapter();
						ItemCatAdapter listAdapter = (ItemCatAdapter) had.getWrappedAdapter();
						// The list is cleared even when the reply is empty, so an empty reply
						// leaves no categories. ArrayAdapter's clear and add already notify by
						// default.
						listAdapter.clear();
						if(tmpList.size() > 0){
							for(int i=0;i<tmpList.size();i++){
								listAdapter.add(tmpList.get(i));
							}
							listAdapter.notifyDataSetChanged();
						}
					}else{
						String message = response.getString("message");
						IHDUtils.showMessage(message);
						list_itemcat.onRefreshComplete();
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
	 * Posts every selected item in one addProduct request under productlist. Each line carries the
	 * admin's shop number and the item's current price and memo, which changeItemPrice may have
	 * changed. The progress dialog cannot be cancelled, so it covers the screen until a reply or a
	 * failure dismisses it.
	 */
	public void addItem(){
		progressDialog.setMessage("添加商品中...");
		progressDialog.setCancelable(false);
		progressDialog.show();
		
		JSONObject jsParams = new JSONObject();
		try {
			jsParams.put("type", "addProduct");
			JSONArray linesParams = new JSONArray();
			// A HashMap keeps no order, so the product lines are sent in no particular order.
			Iterator<Item> iterator = selectedItems.values().iterator();
			while (iterator.hasNext()) {
				Item item = iterator.next();
				
				JSONObject itemline = new JSONObject();
				// This uses getAdminShopnum, while fetchItemCat tags categories with getShopnum.
				itemline.put("shopnum", IHDApplication.getInstance().getAdminShopnum());
				itemline.put("productnum", item.getProductnum());
				itemline.put("price", item.getPrice());
				itemline.put("proname", item.getProname());
				itemline.put("pcnum", item.getPcnum());
				itemline.put("memo", item.getMemo());
				
				linesParams.put(itemline);
			}
			jsParams.put("productlist", linesParams);
		} catch (JSONException e1) {
			e1.printStackTrace();
		}
		IHDHttpClient.postJson(ShopAdminSelectItemActivity.this, "/dravodex/ProductService", jsParams, new JsonHttpResponseHandler(){
			@Override
			public void onSuccess(int statusCode, Header[] headers,
					JSONObject response) {
				// Dismissed before parsing, so the dialog closes on every success path, including
				// a server error code or a JSON error.
				progressDialog.dismiss();
				try {
					String retCode = response.getString("code");
					if(retCode == null || retCode.equals("000000")){
						boolean ret = response.getBoolean("data");
						// Only a true data flag clears the selection and reloads the list on screen
						// from its first page. A false flag leaves the selection as it is and shows
						// no message.
						if(ret){
							IHDUtils.showMessage("商品添加成功！");
							selectedItems.clear();
							refreshSelectSum();
							// curPage goes back to 1 before the reload so the reply replaces the
							// list instead of being appended to it.
							curPage = 1;
							if(mainList == SEARCH_LIST){
								searchItemServer();
							}else{
								itemList();
							}
						}
					}else{
						String message = response.getString("message");
						IHDUtils.showMessage(message);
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
				if(progressDialog.isShowing()){
					progressDialog.dismiss();
				}
			}
			
			@Override
			public void onFailure(int statusCode, Header[] headers,
					String responseString, Throwable throwable) {
				IHDUtils.showNetErrorMessage();
				if(progressDialog.isShowing()){
					progressDialog.dismiss();
				}
			}
		});
	}
	
	/**
	 * Requests page curPage of the current category for the admin's shop, then merges the reply
	 * into the product list according to curPage and the new pageCount. Its success path also sets
	 * the pull mode and mainList. Every error path completes the refresh and steps curPage back.
	 */
	public void itemList(){			
		JSONObject jsParams = new JSONObject();
		try {
			jsParams.put("shopnum", IHDApplication.getInstance().getAdminShopnum());
			jsParams.put("type", "queryAllProductList");
			jsParams.put("curpage", curPage);
			jsParams.put("pagesize", PAGE_SIZE);
			jsParams.put("pcnum", curCatnum);
		} catch (JSONException e1) {
			e1.printStackTrace();
			// Stops the refresh indicator, but the request below is still sent.
			lv_main_itemlist.onRefreshComplete();
		}
		IHDHttpClient.postJson(this, "/dravodex/ProductService", jsParams, new JsonHttpResponseHandler(){
			@Override
			public void onSuccess(int statusCode, Header[] headers,
					JSONObject response) {
				try {
					String retCode = response.getString("code");
					if(retCode == null || retCode.equals("000000")){
						// count is the total number of products across all pages, not the length
						// of this page.
						int count = response.getInt("count");
						// Worked example: a count of 85 gives 3 pages, and 80 gives 2. A count of 0
						// still gives 1, so the first page is also treated as the last.
						pageCount = Math.max(1, (count + PAGE_SIZE - 1) / PAGE_SIZE);
						if(count == 0){
							text_nodata.setVisibility(View.VISIBLE);
						}else{
							text_nodata.setVisibility(View.GONE);
						}
						JSONArray dataArray = response.getJSONArray("data");
						int len = dataArray.length();
						List<Item> tmpList = new ArrayList<Item>();
						for(int i=0;i<len;i++){
							JSONObject itemObject = dataArray.getJSONObject(i);
							Item item = new Item();
							item.setId(IHDUtils.getJsonLong(itemObject, "id"));
							item.setPrice(IHDUtils.getJsonDouble(itemObject, "referenceprice"));
							item.setProductnum(IHDUtils.getJsonString(itemObject, "productnum"));
							item.setPcnum(IHDUtils.getJsonString(itemObject, "pcnum"));
							item.setProname(IHDUtils.getJsonString(itemObject, "proname"));
							item.setSpec(IHDUtils.getJsonString(itemObject, "spec"));
							item.setShelflife(IHDUtils.getJsonString(itemObject, "shelflife"));
							item.setBrand(IHDUtils.getJsonString(itemObject, "brand"));
							item.setMainimagepath(IHDUtils.getJsonString(itemObject, "mainimagepath"));
							tmpList.add(item);
						}
						HeaderViewListAdapter had = (HeaderViewListAdapter)lv_main_itemlist.getRefreshableView().getAdapter();
						StoreItemAdapter listAdapter = (StoreItemAdapter) had.getWrappedAdapter();
						// Page 1 replaces the list. Pages 2 to pageCount are appended, and a page
						// beyond pageCount is dropped. Example: with a count of 85 and a pageCount
						// of 3, two pull-ups fetch pages 2 and 3 and append 40 and then 5 rows.
						if(curPage <=1){
							curPage = 1;
							listAdapter.clear();
							if(tmpList.size() > 0){
								for(int i=0;i<tmpList.size();i++){
									listAdapter.add(tmpList.get(i));
								}
								listAdapter.notifyDataSetChanged();
							}
						}else if(curPage > 1 && curPage <= pageCount){
							for(int i=0;i<tmpList.size();i++){
								listAdapter.add(tmpList.get(i));
							}
							listAdapter.notifyDataSetChanged();
						}
						// The top header is showing for a pull-down and for the refresh a category
						// tap starts. In that case the last-updated label gets the current time
						// and curPage returns to 1.
						if(lv_main_itemlist.isHeaderShown()){
							DateFormat df = new SimpleDateFormat("HH:mm");
							lv_main_itemlist.setLastUpdatedLabel(getString(R.string.app_list_header_refresh_last_update, df.format(new Date())));
							curPage = 1;
						}
						// The refresh finishes before the mode changes below.
						lv_main_itemlist.onRefreshComplete();
						// On the last page pulling is turned off. Otherwise only pull-up stays on,
						// so pulling down does not work again until a category tap resets the
						// mode. Example: a count of 0 gives a pageCount of 1 with curPage 1, so
						// the list becomes DISABLED. A count of 85 on page 1 gives PULL_FROM_END.
						if(curPage == pageCount){
							lv_main_itemlist.setMode(Mode.DISABLED);
						}else{
							lv_main_itemlist.setMode(Mode.PULL_FROM_END);
						}
						// The list's layout animation is installed only on a page-1 reply.
						if(curPage == 1){
							lv_main_itemlist.getRefreshableView().setLayoutAnimation(IHDUtils.getListAnimation());
						}
						mainList = SHOPITEM_LIST;
					}else{
						String message = response.getString("message");
						IHDUtils.showMessage(message);
						// Stepping curPage back means the next pull-up asks for the same page
						// again. Page 1 stays at 1.
						if (curPage > 1) curPage--;
						lv_main_itemlist.onRefreshComplete();
					}
				} catch (JSONException e) {
					e.printStackTrace();
					IHDUtils.showNetErrorMessage();
					if (curPage > 1) curPage--;
					lv_main_itemlist.onRefreshComplete();
				}				
			}
			
			@Override
			public void onFailure(int statusCode, Header[] headers,
					Throwable throwable, JSONObject errorResponse) {
				IHDUtils.showNetErrorMessage();
				if (curPage > 1) curPage--;
				lv_main_itemlist.onRefreshComplete();
			}
			
			@Override
			public void onFailure(int statusCode, Header[] headers,
					String responseString, Throwable throwable) {
				IHDUtils.showNetErrorMessage();
				if (curPage > 1) curPage--;
				lv_main_itemlist.onRefreshComplete();
			}
		});
	}
	
	/**
	 * Shows the size of selectedItems. It is called after every toggle and after addItem clears
	 * the selection.
	 */
	public void refreshSelectSum(){
		text_selectsum.setText("已选中"+selectedItems.size()+"个");
	}

	/**
	 * Shows an item in a read-only dialog. The quantity, plus/minus and line-cost views in the
	 * layout are hidden. The caller passes the stored selection copy when one exists, so edited
	 * values appear here.
	 */
	public void showItemDetail(Item storeItem){
		final Dialog dialog = new Dialog(this, R.style.CommonDialog);
		dialog.setContentView(R.layout.dialog_itemdetail);
		int mScreenWidth = IHDUtils.getScreenWidth(this);
		// The width is the screen width less 60 pixels, and the height wraps the content.
		dialog.getWindow().setLayout(mScreenWidth - 60, android.view.ViewGroup.LayoutParams.WRAP_CONTENT);
		//展示详情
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
		ListView listItemLongdesc = (ListView)dialog.findViewById(R.id.list_item_longdesc);
		text_linecost.setVisibility(View.GONE);
		text_reduce.setVisibility(View.GONE);
		text_add.setVisibility(View.GONE);
		text_count.setVisibility(View.GONE);
		
		String mp = storeItem.getMainimagepath();
		// An image is loaded only for an item with an image path. Otherwise the image view keeps
		// whatever its layout shows.
		if (mp != null) {
			String headPicURI = "http://fs.store.example:6201/store/product/" + mp;
			imageLoader.displayImage(headPicURI, image_itempic, options); 
		}
		text_itemname.setText(storeItem.getProname());
		text_spec.setText(storeItem.getSpec());
		// A null price shows as ￥0.00, and 12.5 shows as ￥12.50.
		text_price.setText(String.format("￥%.2f", storeItem.getPrice()==null?0.0:storeItem.getPrice()));
		text_brand.setText(storeItem.getBrand());
		text_spec2.setText(storeItem.getSpec());
		text_shelflife.setText(storeItem.getShelflife());
		text_memo.setText(storeItem.getMemo());

		Button btn_dialog_confirm = (Button) dialog.findViewById(R.id.btn_dialog_confirm);
		btn_dialog_confirm.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});

		ImageView image_closedetail = (ImageView) dialog.findViewById(R.id.image_closedetail);
		image_closedetail.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		dialog.setCanceledOnTouchOutside(true);
		dialog.show();
	}

	/**
	 * Edits an item's price and memo in a dialog. Confirming writes both to the given Item and to
	 * the stored selection copy when the item is selected, then redraws the list. Cancel leaves
	 * both unchanged.
	 */
	public void changeItemPrice(final Item storeItem) {
		final Dialog dialog = new Dialog(this, R.style.CommonDialog);
		dialog.setContentView(R.layout.dialog_shopadmin_modifyprice);
		int mScreenWidth = IHDUtils.getScreenWidth(this);
		// The width is 14/15 of the screen, for example 1080 - 72 = 1008 pixels.
		dialog.getWindow().setLayout(mScreenWidth - mScreenWidth/15, android.view.ViewGroup.LayoutParams.WRAP_CONTENT);
		final EditText edit_item_memo = (EditText) dialog.findViewById(R.id.edit_item_memo);
		final TextView text_reduce = (TextView) dialog.findViewById(R.id.text_reduce);
		final EditText edit_price = (EditText) dialog.findViewById(R.id.edit_price);
		final TextView text_add = (TextView) dialog.findViewById(R.id.text_add);

		edit_item_memo.setText(storeItem.getMemo());
		// The field is prefilled with one decimal place, so 12.34 shows as 12.3.
		edit_price.setText(String.format("%.1f", storeItem.getPrice()==null?0.0:storeItem.getPrice()));

		text_reduce.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				String price_str = edit_price.getText().toString();
				// Text with no digit at all, such as "." or "", counts as 0.
				if (!price_str.matches(".*\\d.*")) price_str = "0";
				double price = Double.parseDouble(price_str);
				// Minus applies only while the result stays above zero: 3.0 becomes 2.0, 1.5
				// becomes 0.5, and 0.8 stays 0.8. The new text comes from Double.toString, so it
				// always has a decimal point.
				if (price - 1 > 0) {
					edit_price.setText(price - 1 + "");
				} else {
					edit_price.setText(price + "");
				}
			}
		});

		text_add.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				String price_str = edit_price.getText().toString();
				if (!price_str.matches(".*\\d.*")) price_str = "0";
				double price = Double.parseDouble(price_str);
				// Plus has no upper bound. For example, 2.0 becomes 3.0.
				edit_price.setText(price + 1 + "");
			}
		});
		
		// An emptied field is rewritten to "0", selected so that the next digit typed replaces
		// it. The rewrite re-enters this listener with "0", which is not empty, so it stops
		// there. The confirm and plus/minus handlers read text without a digit (only a point,
		// say) as 0.
		edit_price.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence price, int arg1, int arg2,
					int arg3) {
				if(TextUtils.isEmpty(price)){
					edit_price.setText("0");
					edit_price.selectAll();
				}
			}
			
			@Override
			public void beforeTextChanged(CharSequence arg0, int arg1, int arg2,
					int arg3) {
				
			}
			
			@Override
			public void afterTextChanged(Editable arg0) {
				
			}
		});

		Button btn_dialog_confirm = (Button) dialog.findViewById(R.id.btn_dialog_confirm);
		btn_dialog_confirm.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				String memo = edit_item_memo.getText().toString();
				String price_str = edit_price.getText().toString();
				if (!price_str.matches(".*\\d.*")) price_str = "0";
				// The selected copy can be a different object from the row item after a reload, so
				// both are updated to keep the list and a later addItem in agreement.
				double price = Double.parseDouble(price_str);
				//保存备注
				storeItem.setMemo(memo);
				storeItem.setPrice(price);
				if(selectedItems.containsKey(storeItem.getId())){
					Item selItem = selectedItems.get(storeItem.getId());
					selItem.setMemo(memo);
					selItem.setPrice(price);
				}
				// Redraws the rows so the edited price appears in the list.
				storeItemAdapter.notifyDataSetChanged();
				dialog.dismiss();
			}
		});
		Button btn_dialog_cancel = (Button) dialog.findViewById(R.id.btn_dialog_cancel);
		btn_dialog_cancel.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});

		// Only the buttons close this dialog, so a stray touch outside cannot drop an edit.
		dialog.setCanceledOnTouchOutside(false);
		dialog.show();
	}
	
	/**
	 * Asks for a keyword in a dialog. A non-empty keyword swaps in a fresh, empty product adapter,
	 * shows a cancellable progress dialog and starts a search from page 1.
	 */
	public void searchItem(){
		final Dialog dialog = new Dialog(this, R.style.CommonDialog);
		dialog.setContentView(R.layout.dialog_main_search);
		int mScreenWidth = IHDUtils.getScreenWidth(this);
		dialog.getWindow().setLayout(mScreenWidth - mScreenWidth/10, android.view.ViewGroup.LayoutParams.WRAP_CONTENT);
		final TextView edit_searchkey = (TextView) dialog.findViewById(R.id.edit_searchkey);
		
		Button btn_dialog_confirm = (Button) dialog.findViewById(R.id.btn_dialog_confirm);
		btn_dialog_confirm.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				searchKey = edit_searchkey.getText().toString();
				if(!TextUtils.isEmpty(searchKey)){
					//检索商品
					curPage = 1;
					// The field now points at the new adapter, so changeItemPrice's
					// notifyDataSetChanged reaches the visible list. setAdapter wraps it again, so
					// searchItemServer can still unwrap it.
					storeItemAdapter = new StoreItemAdapter(ShopAdminSelectItemActivity.this,1,new ArrayList<Item>());
					lv_main_itemlist.setMode(Mode.PULL_FROM_END);
					lv_main_itemlist.setAdapter(storeItemAdapter);
					dialog.dismiss();
					progressDialog.setMessage("正在搜索商品...");
					progressDialog.setCancelable(true);
					progressDialog.show();
					searchItemServer();
				}else{
					IHDUtils.showMessage("请输入搜索关键字。");
				}
			}
		});
		Button btn_dialog_cancel = (Button) dialog.findViewById(R.id.btn_dialog_cancel);
		btn_dialog_cancel.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		dialog.setCanceledOnTouchOutside(true);
		dialog.show();
	}
	
	/**
	 * Same paging, merge and pull-mode rules as itemList, but it queries by searchKey. It also
	 * dismisses the progress dialog on every path, and it sets the no-data text when the search
	 * finds nothing.
	 */
	public void searchItemServer(){
		JSONObject jsParams = new JSONObject();
		try {
			jsParams.put("shopnum", IHDApplication.getInstance().getAdminShopnum());
			jsParams.put("type", "queryByKeyvalueForShop");
			jsParams.put("curpage", curPage);
			jsParams.put("pagesize", PAGE_SIZE);
			jsParams.put("keyvalue", searchKey);
		} catch (JSONException e1) {
			e1.printStackTrace();
			if(progressDialog.isShowing()){
				progressDialog.dismiss();
			}
			lv_main_itemlist.onRefreshComplete();
		}
		IHDHttpClient.postJson(this, "/dravodex/ProductService", jsParams, new JsonHttpResponseHandler(){
			@Override
			public void onSuccess(int statusCode, Header[] headers,
					JSONObject response) {
				// Dismissed first, so the dialog closes whatever the reply contains.
				if(progressDialog.isShowing()){
					progressDialog.dismiss();
				}
				try {
					String retCode = response.getString("code");
					if(retCode == null || retCode.equals("000000")){
						int count = response.getInt("count");
						pageCount = Math.max(1, (count + PAGE_SIZE - 1) / PAGE_SIZE);
						if(count == 0){
							text_nodata.setVisibility(View.VISIBLE);
							text_nodata.setText("未搜索到相关商品");
						}else{
							text_nodata.setVisibility(View.GONE);
						}
						JSONArray dataArray = response.getJSONArray("data");
						int len = dataArray.length();
						List<Item> tmpList = new ArrayList<Item>();
						for(int i=0;i<len;i++){
							JSONObject itemObject = dataArray.getJSONObject(i);
							Item item = new Item();
							item.setId(IHDUtils.getJsonLong(itemObject, "id"));
							item.setPrice(IHDUtils.getJsonDouble(itemObject, "referenceprice"));
							item.setProductnum(IHDUtils.getJsonString(itemObject, "productnum"));
							item.setPcnum(IHDUtils.getJsonString(itemObject, "pcnum"));
							item.setProname(IHDUtils.getJsonString(itemObject, "proname"));
							item.setSpec(IHDUtils.getJsonString(itemObject, "spec"));
							item.setShelflife(IHDUtils.getJsonString(itemObject, "shelflife"));
							item.setBrand(IHDUtils.getJsonString(itemObject, "brand"));
							item.setMainimagepath(IHDUtils.getJsonString(itemObject, "mainimagepath"));
							tmpList.add(item);
						}
						HeaderViewListAdapter had = (HeaderViewListAdapter)lv_main_itemlist.getRefreshableView().getAdapter();
						StoreItemAdapter listAdapter = (StoreItemAdapter) had.getWrappedAdapter();
						if(curPage <=1){
							curPage = 1;
							listAdapter.clear();
							if(tmpList.size() > 0){
								for(int i=0;i<tmpList.size();i++){
									listAdapter.add(tmpList.get(i));
								}
								listAdapter.notifyDataSetChanged();
							}
						}else if(curPage > 1 && curPage <= pageCount){
							for(int i=0;i<tmpList.size();i++){
								listAdapter.add(tmpList.get(i));
							}
							listAdapter.notifyDataSetChanged();
						}
						if(lv_main_itemlist.isHeaderShown()){
							DateFormat df = new SimpleDateFormat("HH:mm");
							lv_main_itemlist.setLastUpdatedLabel(getString(R.string.app_list_header_refresh_last_update, df.format(new Date())));
							curPage = 1;
						}
						lv_main_itemlist.onRefreshComplete();
						if(curPage == pageCount){
							lv_main_itemlist.setMode(Mode.DISABLED);
						}else{
							lv_main_itemlist.setMode(Mode.PULL_FROM_END);
						}
						if(curPage == 1){
							lv_main_itemlist.getRefreshableView().setLayoutAnimation(IHDUtils.getListAnimation());
						}
						// After a successful search, later pulls and the reload after addItem
						// repeat the search until a category tap or a successful itemList sets
						// SHOPITEM_LIST again.
						mainList = SEARCH_LIST;
					}else{
						String message = response.getString("message");
						IHDUtils.showMessage(message);
						if (curPage > 1) curPage--;
						lv_main_itemlist.onRefreshComplete();
					}
				} catch (JSONException e) {
					e.printStackTrace();
					if(progressDialog.isShowing()){
						progressDialog.dismiss();
					}
					IHDUtils.showNetErrorMessage();
					if (curPage > 1) curPage--;
					lv_main_itemlist.onRefreshComplete();
				}				
			}
			
			@Override
			public void onFailure(int statusCode, Header[] headers,
					Throwable throwable, JSONObject errorResponse) {
				if(progressDialog.isShowing()){
					progressDialog.dismiss();
				}
				IHDUtils.showNetErrorMessage();
				if (curPage > 1) curPage--;
				lv_main_itemlist.onRefreshComplete();
			}
			
			@Override
			public void onFailure(int statusCode, Header[] headers,
					String responseString, Throwable throwable) {
				if(progressDialog.isShowing()){
					progressDialog.dismiss();
				}
				IHDUtils.showNetErrorMessage();
				if (curPage > 1) curPage--;
				lv_main_itemlist.onRefreshComplete();
			}
		});
	}
	
	/**
	 * The View parameter matches the signature that a layout's android:onClick needs. The result
	 * is always RESULT_OK.
	 */
	public void back(View v){
		setResult(RESULT_OK);
		finish();
	}
	
	/**
	 * Draws product rows with a picture, a select mark, a name, a spec and a price. The click
	 * listeners are created once per inflated row and read the row's position from the view tag
	 * that each getView call sets, so a recycled row acts on the item it currently shows.
	 */
	public class StoreItemAdapter extends ArrayAdapter<Item> {
		private LayoutInflater inflater;
	    
	    public StoreItemAdapter(Context context, int textViewResourceId,
	            List<Item> objects) {
	        super(context, textViewResourceId, objects);
	        inflater = LayoutInflater.from(context);
	    }
	    
	    @Override
	    public View getView(int position, View convertView, ViewGroup parent) {
	    	StoreItemViewHolder holder;	        
	    	if (convertView == null) {
	        	convertView = inflater.inflate(R.layout.row_shop_admin_itemlist_select, parent,false);
	        	holder = new StoreItemViewHolder();
	        	holder.image_item = (ImageView)convertView.findViewById(R.id.image_item);
	        	holder.image_item.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View view) {
						// The tag holds the position set during the latest getView for this row.
						int pos = (Integer) view.getTag();
						Item storeItem = getItem(pos);
						if(storeItem != null){
							// The selected copy is preferred so the detail dialog shows any edited
							// price or memo.
							if(selectedItems.keySet().contains(storeItem.getId())){
								showItemDetail(selectedItems.get(storeItem.getId()));
							}else{
								showItemDetail(storeItem);
							}
						}
					}
				});
	        	holder.image_selected = (ImageView)convertView.findViewById(R.id.image_selected);
	        	// The holder belongs to this convertView and stays paired with it through
	        	// recycling, so the closures can update its select mark.
	        	final StoreItemViewHolder rowHolder = holder;
	        	holder.image_selected.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View view) {
						int pos = (Integer) view.getTag();
						Item storeItem = getItem(pos);
						if(storeItem != null){
							Long id = storeItem.getId();
							if(selectedItems.keySet().contains(id)){
								selectedItems.remove(id);
								rowHolder.image_selected.setImageDrawable(getResources().getDrawable(R.drawable.unselected));
							}else{
								selectedItems.put(id, storeItem);
								rowHolder.image_selected.setImageDrawable(getResources().getDrawable(R.drawable.selected));	
							}
							refreshSelectSum();
						}
					}
				});
	        	holder.text_itemname = (TextView)convertView.findViewById(R.id.text_itemname);
	        	holder.text_price = (TextView)convertView.findViewById(R.id.text_price);
	        	holder.text_spec = (TextView)convertView.findViewById(R.id.text_spec);
	        	holder.layout_itemdesc = (LinearLayout)convertView.findViewById(R.id.layout_itemdesc);
	        	// Tapping the description area toggles the selection exactly as the select mark
	        	// does.
	        	holder.layout_itemdesc.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View view) {
						int pos = (Integer) view.getTag();
						Item storeItem = getItem(pos);
						if(storeItem != null){
							Long id = storeItem.getId();
							if(selectedItems.keySet().contains(id)){
								selectedItems.remove(id);
								rowHolder.image_selected.setImageDrawable(getResources().getDrawable(R.drawable.unselected));
							}else{
								selectedItems.put(id, storeItem);
								rowHolder.image_selected.setImageDrawable(getResources().getDrawable(R.drawable.selected));	
							}
							refreshSelectSum();
						}
					}
				});
	        	convertView.setTag(holder);
	        } else {
	            holder = (StoreItemViewHolder) convertView.getTag();
	        }
	        //set default image
        	holder.image_item.setImageResource(R.drawable.default_image);
        	//load item pic
        	Item storeItem = getItem(position);
    		// The default image was set just above, so a recycled row whose item has no image path
    		// does not keep the previous item's picture.
    		String mp = storeItem.getMainimagepath();
    		if (mp != null) {
    			String headPicURI = "http://fs.store.example:6201/store/product/" + mp;
    			imageLoader.displayImage(headPicURI, holder.image_item, options); 
    		}
    		//set tag 
    		holder.image_item.setTag(position);
    		// All three clickable views get the current position, which the listeners above read
    		// back.
    		holder.image_selected.setTag(position);
    		holder.layout_itemdesc.setTag(position);
    		//set item data
    		Long id = storeItem.getId();
    		// A selected row is drawn from its stored copy, so edits made before a reload still
    		// show.
    		if(selectedItems.keySet().contains(id)){
    			holder.image_selected.setImageDrawable(getResources().getDrawable(R.drawable.selected));
    			storeItem = selectedItems.get(id);
	        }else{
	        	holder.image_selected.setImageDrawable(getResources().getDrawable(R.drawable.unselected));
	        }    		
    		holder.text_itemname.setText(storeItem.getProname());
        	holder.text_spec.setText(storeItem.getSpec());
        	// A null price shows as ￥0.00.
        	holder.text_price.setText(String.format("￥%.2f", storeItem.getPrice()==null?0.0:storeItem.getPrice()));
	        return convertView;
	    }	    
	}
	
	/**
	 * Holds a row's views, looked up once when the row is inflated and kept as the row view's tag.
	 */
	static class StoreItemViewHolder {
		ImageView image_item;
		ImageView image_selected;
		TextView text_itemname;
		TextView text_spec;
		TextView text_price;
		LinearLayout layout_itemdesc;
	}
	
	/**
	 * Draws category rows and highlights the one whose catnum equals curCatnum with a visible
	 * marker and a different text colour. Other rows use INVISIBLE rather than GONE, so the marker
	 * keeps its space and the text does not shift.
	 */
	public class ItemCatAdapter extends ArrayAdapter<ItemCat> {
		private LayoutInflater inflater;
	    public ItemCatAdapter(Context context, int textViewResourceId, List<ItemCat> objects) {
	        super(context, textViewResourceId, objects);
	        inflater = LayoutInflater.from(context);
	    }

	    @Override
	    public View getView(int position, View convertView, ViewGroup parent) {
	    	ItemCatViewHolder holder;
	        if (convertView == null) {
	        	convertView = inflater.inflate(R.layout.row_shop_admin_tree_item, parent, false);
	        	holder = new ItemCatViewHolder();
	        	holder.image_item = (ImageView)convertView.findViewById(R.id.image_item);
	        	holder.text_item = (TextView)convertView.findViewById(R.id.text_item);
	        	convertView.setTag(holder);
	        } else {
	        	holder = (ItemCatViewHolder) convertView.getTag();
	        }
	        ItemCat itemcat = getItem(position);	
	        holder.text_item.setText(itemcat.getCatName());
	        if(itemcat.getCatnum().equals(curCatnum)){
	        	holder.image_item.setVisibility(View.VISIBLE);
	        	holder.text_item.setTextColor(convertView.getResources().getColor(R.color.main_green));
	        }else{
	        	holder.image_item.setVisibility(View.INVISIBLE);
	        	holder.text_item.setTextColor(convertView.getResources().getColor(R.color.text_list_item_title));
	        }
	        return convertView;
	    }

	}
	
	/**
	 * Holds a category row's marker and text, kept as the row view's tag.
	 */
	static class ItemCatViewHolder {
		ImageView image_item;
		TextView text_item;
	}
}
