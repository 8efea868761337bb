package com.dravodex.app;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.AnimationUtils;
import android.view.animation.TranslateAnimation;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.HeaderViewListAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.dravodex.app.adapter.MainLeftListAdapter;
import com.dravodex.app.domain.Item;
import com.dravodex.app.domain.ItemLine;
import com.dravodex.app.domain.StoreOrder;
import com.dravodex.app.net.DownLoadManager;
import com.dravodex.app.net.IHDHttpClient;
import com.dravodex.app.utils.IHDUtils;
import com.dravodex.app.widget.CustomProgressDialog;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.zf.iosdialog.widget.AlertDialog;

import java.io.File;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds UI state that listeners and network reply handlers share: the paging position (curPage,
 * pageCount), which list is on screen (mainList), the highlighted menu entry and category, and the
 * cart order object taken from the application.
 */
public class MainActivity extends BaseActivity {
	// 购物车
	private LinearLayout layout_cartmask;
	private LinearLayout layout_cartcash;
	private LinearLayout layout_cartinit;
	private ListView list_shopcart;
	private ImageView image_shopcart;
	private TextView text_order_count;
	private Button btn_shopingok;
	private TextView text_totalcost;
	private TextView text_freesend;
	private TextView text_freesend2;
	private ScrollView scroll_cartlist;
	private TextView text_nodata;
	// 标题
	private TextView text_title;
	// 列表
	private PullToRefreshListView lv_main_itemlist;
	private StoreItemAdapter storeItemAdapter;
	// 购物车
	private StoreOrder storeOrder;
	/**
	 * Request codes passed to startActivityForResult and matched in onActivityResult. A cart
	 * return redraws the counts; a shop-select return also empties the cart and reloads the menus.
	 */
	private static final int REQUEST_CODE_SHOPINGCART = 10;// 从购物车返回
	private static final int REQUEST_CODE_SELECTSHOP = 20;// 从选择商家返回
	/**
	 * Static flag shared by every row listener. addOrder sets it to 1 when an on-sale item's
	 * purchase limit stops an add and to 0 after any add that goes through; row handlers skip the
	 * fly-to-cart animation only while it is 1, so the starting value just has to differ from 1.
	 */
	private static int purchaseLimitHit = 10000;
	private CustomProgressDialog progressDialog;
	private DisplayImageOptions options;
	// 所有商品分类
	private String[] itemCats;
	// 所有商品分类描述
	private String[] itemCatDescs;
	// 按照分类显示还是服务显示
	// ----商品列表
	private static int SHOPITEM_LIST = 1;
	// ----优惠列表
	private static int ACTIVES_LIST = 2;
	// ----查询结果列表
	private static int SEARCH_LIST = 3;
	/**
	 * Which list is on screen. The pull-down and pull-up handlers reload only for SHOPITEM_LIST or
	 * SEARCH_LIST; with ACTIVES_LIST neither branch runs, and fetchActives also turns pulling off.
	 */
	private int mainList = SHOPITEM_LIST;
	// 搜索
	private String searchKey;

	// 首页分类
	private ExpandableListView elistview_navi = null;
	// 首页左侧菜单适配器
	private MainLeftListAdapter adapter_navi = null;
	/**
	 * The menu row currently highlighted. A child click restores this row's colours and hides its
	 * marker before highlighting the new row; fetchItemCat sets it back to null because the
	 * rebuilt adapter brings new row views.
	 */
	private View lastSelectView = null;
	private String lastSelectItem = null;
	private int selectGroupPosition = 1;
	private int selectChildPosition = 0;
	/**
	 * Category number of the chosen menu child. It stays null until a category is picked, and
	 * fetchShopingItemList sends nothing while it is null.
	 */
	private String curCatnum = null;
	// 用于分页
	private int curPage = 1;
	/**
	 * Sent as pagesize in each paged request and used to turn the reply's total count into
	 * pageCount.
	 */
	private int PAGE_SIZE = 20;
	/**
	 * Derived in each paged reply as count / PAGE_SIZE + 1 with integer division; for example a
	 * count of 45 gives 45 / 20 = 2, plus 1, so 3 pages.
	 */
	private int pageCount = 0;

	/**
	 * Set by fetchShop after a promotion switches the shop, read and cleared by
	 * onGroupExpandListenerImpl so that only that switch auto-loads the first category.
	 */
	private boolean isActiveLink = false;

	/**
	 * The location client and its listener are built in InitLocation, started in onCreate and
	 * onRestart, polled in onResume and stopped in onStop.
	 */
	public LocationClient mLocationClient;
	public MyLocationListener mMyLocationListener;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		// InitLocation creates mLocationClient, so it has to run before start() and before any
		// lifecycle method that touches the client.
		InitLocation();
		mLocationClient.start();
		// 获取订单数据
		IHDApplication.getInstance().setMainActivity(this);
		// The order object is taken from IHDApplication and shared with other screens through it;
		// addOrder and reduceOrder change it in place and hand it back with setStoreOrder.
		storeOrder = IHDApplication.getInstance().getStoreOrder();
		// Used only by the search flow, which shows it before the request and dismisses it in
		// every reply path.
		progressDialog = CustomProgressDialog.createDialog(this);
		// 图片选项
		options = new DisplayImageOptions.Builder()
				.showImageOnLoading(R.drawable.default_image)
				.showImageForEmptyUri(R.drawable.default_image)
				.showImageOnFail(R.drawable.default_image)
				.resetViewBeforeLoading(true).cacheInMemory(false)
				.cacheOnDisk(true).bitmapConfig(Bitmap.Config.RGB_565).build();
		// 一级分类
		elistview_navi = (ExpandableListView) findViewById(R.id.elistview_navi);
		elistview_navi.setOnChildClickListener(new OnChildClickListenerImpl());
		elistview_navi.setOnGroupClickListener(new OnGroupClickListenerImpl());
		elistview_navi
				.setOnGroupCollapseListener(new OnGroupCollapseListenerImpl());
		elistview_navi
				.setOnGroupExpandListener(new onGroupExpandListenerImpl());
		// itemCats and itemCatDescs are filled only by the fetchItemCat reply, so this first
		// adapter receives the description array as it stands before any reply; fetchItemCat
		// replaces the adapter once categories arrive.
		adapter_navi = new MainLeftListAdapter(this, itemCatDescs);
		elistview_navi.setAdapter(adapter_navi);
		// 初始化二级分类列表
		lv_main_itemlist = (PullToRefreshListView) findViewById(R.id.lv_main_itemlist);
		// This adapter is not attached to the list; picking a category, the first-category
		// auto-load or a search each installs a fresh StoreItemAdapter before fetching, so the
		// reply handlers always fill the adapter that is on screen.
		storeItemAdapter = new StoreItemAdapter(this, 1,
				new ArrayList<Item>());
		lv_main_itemlist
				.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
					@Override
					public void onPullDownToRefresh(
							PullToRefreshBase<ListView> refreshView) {
						// Pull-down restarts from page 1, pull-up asks for the next page; the
						// reply handlers then decide whether to replace or append rows based on
						// curPage.
						curPage = 1;
						if (mainList == SHOPITEM_LIST) {
							fetchShopingItemList();
						} else if (mainList == SEARCH_LIST) {
							searchItemServer();
						}
					}

					@Override
					public void onPullUpToRefresh(
							PullToRefreshBase<ListView> refreshView) {
						curPage++;
						if (mainList == SHOPITEM_LIST) {
							fetchShopingItemList();
						} else if (mainList == SEARCH_LIST) {
							searchItemServer();
						}
					}
				});

		// 购物车
		scroll_cartlist = (ScrollView) findViewById(R.id.scroll_cartlist);
		layout_cartmask = (LinearLayout) findViewById(R.id.layout_cartmask);
		// Tapping the dimmed mask while the cart panel is open slides both the mask and the panel
		// out. Returning false leaves the touch unconsumed.
		layout_cartmask.setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (layout_cartmask.getVisibility() == View.VISIBLE) {
					layout_cartmask.startAnimation(AnimationUtils.loadAnimation(
							MainActivity.this, R.anim.push_top_out));
					scroll_cartlist.startAnimation(AnimationUtils
							.loadAnimation(MainActivity.this,
									R.anim.push_bottom_out));
					layout_cartmask.setVisibility(View.GONE);
					scroll_cartlist.setVisibility(View.GONE);
				}
				return false;
			}
		});
		list_shopcart = (ListView) findViewById(R.id.list_shopcart);
		// 打开购物车
		image_shopcart = (ImageView) findViewById(R.id.image_shopcart);
		image_shopcart.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// The panel only opens when the cart holds at least one unit; the same tap toggles
				// it closed when it is already visible.
				if (storeOrder.getOrderCount() > 0) {
					if (layout_cartmask.getVisibility() == View.GONE) {
						layout_cartmask.setVisibility(View.VISIBLE);
						scroll_cartlist.setVisibility(View.VISIBLE);
						layout_cartmask.startAnimation(AnimationUtils
								.loadAnimation(MainActivity.this,
										R.anim.push_top_in));
						scroll_cartlist.startAnimation(AnimationUtils
								.loadAnimation(MainActivity.this,
										R.anim.push_bottom_in));
						// The cart list is rebuilt from the current order lines every time the
						// panel opens, so it reflects adds and removes made from the item list.
						refreshShopCartList();
					} else {
						layout_cartmask.setVisibility(View.GONE);
						scroll_cartlist.setVisibility(View.GONE);
						layout_cartmask.startAnimation(AnimationUtils
								.loadAnimation(MainActivity.this,
										R.anim.push_top_out));
						scroll_cartlist.startAnimation(AnimationUtils
								.loadAnimation(MainActivity.this,
										R.anim.push_bottom_out));
					}
				}
			}
		});
		btn_shopingok = (Button) findViewById(R.id.btn_shopingok);
		// Checkout first closes the cart panel if it is open, then sends a user without a stored
		// mobile number to login instead of the cart screen.
		btn_shopingok.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				if (layout_cartmask.getVisibility() == View.VISIBLE) {
					layout_cartmask.setVisibility(View.GONE);
					scroll_cartlist.setVisibility(View.GONE);
					layout_cartmask.startAnimation(AnimationUtils.loadAnimation(
							MainActivity.this, R.anim.push_top_out));
					scroll_cartlist.startAnimation(AnimationUtils
							.loadAnimation(MainActivity.this,
									R.anim.push_bottom_out));
				}
				// A null mobile number is the code's test for "not logged in"; the cart screen is
				// started for a result so onActivityResult can redraw counts after checkout.
				if (IHDApplication.getInstance().getMobilenum() == null) {
					startActivity(new Intent(MainActivity.this,
							LoginActivity.class));
				} else {
					Intent intent = new Intent(MainActivity.this,
							ShopingcartActivity.class);
					startActivityForResult(intent, REQUEST_CODE_SHOPINGCART);
				}
			}
		});
		// 标题
		text_title = (TextView) findViewById(R.id.text_title);
		/**
		 * 填充标题.
		 **/
		if (IHDApplication.getInstance().getShopname() != null) {
			text_title.setText(IHDApplication.getInstance().getShopname());
		}
		text_freesend = (TextView) findViewById(R.id.text_freesend);
		text_freesend2 = (TextView) findViewById(R.id.text_freesend2);
		text_nodata = (TextView) findViewById(R.id.text_nodata);
		// 显示订单信息
		text_order_count = (TextView) findViewById(R.id.text_order_count);
		text_totalcost = (TextView) findViewById(R.id.text_totalcost);
		layout_cartcash = (LinearLayout) findViewById(R.id.layout_cartcash);
		layout_cartinit = (LinearLayout) findViewById(R.id.layout_cartinit);
		/**
		 * 1、查询店铺商品
		 * 2、查询优惠活动
		 * 3、查询店铺名称
		 * 首次进入登录后的核心数据逻辑.
		 */
		// 优先查店铺信息和List
		if (IHDApplication.getInstance().getMobilenum() == null) {
			startActivity(new Intent(MainActivity.this, LoginActivity.class));
		} else {
			// With a stored shop number, categories and promotions load at once; otherwise
			// fetchNearestShop looks up a shop from the current location and its reply triggers
			// the same two fetches.
			String shopnum = IHDApplication.getInstance().getShopnum();
			if (shopnum != null && shopnum.length() > 0) {
				fetchItemCat();
				fetchActives();
			} else {
				fetchNearestShop();
			}
			// 显示订单信息
			refreshOrderCart();
		}
		// The version check runs on every create, whether or not the user is logged in.
		checkVersion();
	}

	// 查询所有分类
	public void fetchItemCat() {
		// Clears the highlight state and sets the selected group and child back to their starting
		// values because the category adapter is about to be replaced.
		lastSelectView = null;
		lastSelectItem = null;
		selectGroupPosition = 1;
		selectChildPosition = 0;
		JSONObject jsParams = new JSONObject();
		try {
			jsParams.put("shopnum", IHDApplication.getInstance().getShopnum());
			jsParams.put("type", "queryProductCategory");
		} catch (JSONException e1) {
			e1.printStackTrace();
		}
		IHDHttpClient.postJson(this, "/dravodex/LoginService", jsParams,
				new JsonHttpResponseHandler() {
					@Override
					public void onSuccess(int statusCode, Header[] headers,
							JSONObject response) {
						try {
							String retCode = response.getString("code");
							// Any code other than "000000" shows the server's message; a null code
							// falls through to the success branch.
							if (retCode != null && !retCode.equals("000000")) {
								String message = response.getString("message");
								IHDUtils.showMessage(message);// 显示错误.
							} else {
								JSONArray dataArray = response
										.getJSONArray("data");
								int len = dataArray.length();
								if (len != 0) {
									// itemCats holds category numbers and itemCatDescs their names
									// at the same index, so the child position of a click in the
									// categories group indexes itemCats directly.
									itemCats = new String[len];
									itemCatDescs = new String[len];
									for (int i = 0; i < len; i++) {
										JSONObject jsonObject = dataArray
												.getJSONObject(i);
										String pcnum = IHDUtils.getJsonString(
												jsonObject, "pcnum");
										String pcname = IHDUtils.getJsonString(
												jsonObject, "pcname");
										itemCats[i] = pcnum;
										itemCatDescs[i] = pcname;
									}
									// A new adapter is built on each reply rather than updating
									// the old one, so the menu rows are recreated with the new
									// names.
									adapter_navi = new MainLeftListAdapter(
											MainActivity.this, itemCatDescs);
									// Expanding the categories group right after this fires
									// onGroupExpandListenerImpl, which auto-loads the first
									// category only when isActiveLink is set.
									elistview_navi.setAdapter(adapter_navi);
									// 展开商品分类
									elistview_navi.expandGroup(MainLeftListAdapter.GROUP_CATEGORIES);
								} else {
									// An empty reply leaves the arrays and menu adapter from the
									// previous shop in place and only shows a message.
									IHDUtils.showMessage("该便利店还未上线！");
								}
							}
						} catch (JSONException e) {
							e.printStackTrace();
							IHDUtils.showNetErrorMessage();
						}
					}

					@Override
					public void onFailure(int statusCode, Header[] headers,
							Throwable throwable, JSONObject errorResponse) {
						throwable.printStackTrace();
						IHDUtils.showNetErrorMessage();
					}

					@Override
					public void onFailure(int statusCode, Header[] headers,
							String responseString, Throwable throwable) {
						throwable.printStackTrace();
						IHDUtils.showNetErrorMessage();
					}
				});
	}

	// 查询所在城市的所有优惠活动
	public void fetchActives() {
		// Promotions are looked up by the stored city code, not by shop, and replace whatever is
		// in the main list.
		JSONObject jsParams = new JSONObject();
		try {
			jsParams.put("type", "favourable");
			jsParams.put("citycode", IHDApplication.getInstance()
					.getCityCode());
		} catch (JSONException e1) {
			e1.printStackTrace();
		}
		IHDHttpClient.postJson(this, "/dravodex/UserService", jsParams,
				new JsonHttpResponseHandler() {
					@Override
					public void onSuccess(int statusCode, Header[] headers,
							JSONObject response) {
						try {
							String retCode = response.getString("code");
							if (retCode != null && !retCode.equals("000000")) {
								String message = response.getString("message");
								IHDUtils.showMessage(message);// 显示错误.
							} else {
								JSONArray dataArray = response
										.getJSONArray("data");
								int len = dataArray.length();
								// An empty reply still goes on to install an empty adapter, so the
								// main list is cleared and the message shows instead.
								if (len == 0) {
									text_nodata.setVisibility(View.VISIBLE);
									text_nodata.setText("所在城市没有优惠活动");
								} else {
									text_nodata.setVisibility(View.GONE);
								}
								// Each promotion becomes a map of strings so it can be passed
								// whole to ActiveDetailActivity as a Serializable extra. shopnum
								// is read with getJsonStringNull so ActivesAdapter can tell a
								// promotion tied to a shop from one that is not.
								List<HashMap<String, Object>> tmpList = new ArrayList<HashMap<String, Object>>();
								for (int i = 0; i < len; i++) {
									JSONObject jsonObject = dataArray
											.getJSONObject(i);
									HashMap<String, Object> obj = new HashMap<String, Object>();
									obj.put(
											"favinfonum",
											IHDUtils.getJsonString(jsonObject,
													"favinfonum"));
									obj.put(
											"title",
											IHDUtils.getJsonString(jsonObject,
													"title"));
									obj.put(
											"description",
											IHDUtils.getJsonString(jsonObject,
													"description"));
									obj.put(
											"mainimagepath",
											IHDUtils.getJsonString(jsonObject,
													"mainimagepath"));
									obj.put(
											"detailimage",
											IHDUtils.getJsonString(jsonObject,
													"detailimage"));
									obj.put(
											"shopnum",
											IHDUtils.getJsonStringNull(
													jsonObject, "shopnum"));
									obj.put(
											"acceptreg",
											IHDUtils.getJsonString(jsonObject,
													"acceptreg"));
									tmpList.add(obj);
								}
								ActivesAdapter activesAdapter = new ActivesAdapter(
										MainActivity.this, 1, tmpList);
								// Promotions have no paging, so pulling is turned off. Setting
								// mainList to ACTIVES_LIST stops pull gestures from reloading
								// items, and the adapter swap is what the item and search reply
								// handlers check for.
								lv_main_itemlist
										.setMode(PullToRefreshBase.Mode.DISABLED);
								lv_main_itemlist.setAdapter(activesAdapter);
								lv_main_itemlist.getRefreshableView()
										.setLayoutAnimation(IHDUtils
												.getListAnimation());
								mainList = ACTIVES_LIST;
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

	public View getLastSelectView() {
		return lastSelectView;
	}

	public void setLastSelectView(View lastSelectView) {
		this.lastSelectView = lastSelectView;
	}

	// 搜索商品
	public void searchItem() {
		// The dialog is sized to nine tenths of the screen width with integer division; for a
		// 1080-pixel-wide screen that is 1080 - 108 = 972.
		final Dialog dialog = new Dialog(this, R.style.CommonDialog);
		dialog.setContentView(R.layout.dialog_main_search);
		int mScreenWidth = IHDUtils.getScreenWidth(this);
		dialog.getWindow().setLayout(mScreenWidth - mScreenWidth / 10,
				RelativeLayout.LayoutParams.WRAP_CONTENT);
		final TextView edit_searchkey = (TextView) dialog
				.findViewById(R.id.edit_searchkey);
		Button btn_dialog_confirm = (Button) dialog
				.findViewById(R.id.btn_dialog_confirm);
		btn_dialog_confirm.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// The key is kept in a field because pull-up later calls searchItemServer without
				// the dialog.
				searchKey = edit_searchkey.getText().toString();
				// An empty key shows a prompt and keeps the dialog open.
				if (!TextUtils.isEmpty(searchKey)) {
					// 去查找[查找从1开始]
					curPage = 1;
					// A fresh, empty StoreItemAdapter is installed before the request so that the
					// reply's adapter check passes and results never mix with the previous
					// category's rows.
					storeItemAdapter = new StoreItemAdapter(MainActivity.this,
							1, new ArrayList<Item>());
					// Search results only page forward. The handler keeps pull-up on while
					// pages remain.
					lv_main_itemlist.setMode(PullToRefreshBase.Mode.PULL_FROM_END);
					lv_main_itemlist.setAdapter(storeItemAdapter);
					progressDialog.setMessage("正在搜索商品...");
					progressDialog.setCancelable(true);
					progressDialog.show();
					if (dialog.isShowing()) {
						dialog.dismiss();
					}
					// The dialog is dismissed before the request goes out; the progress dialog
					// stays until the reply handler closes it.
					searchItemServer();
				} else {
					IHDUtils.showMessage("请输入搜索关键字。");
				}
			}
		});
		Button btn_dialog_cancel = (Button) dialog
				.findViewById(R.id.btn_dialog_cancel);
		btn_dialog_cancel.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (dialog.isShowing()) {
					dialog.dismiss();
				}
			}
		});
		dialog.setCanceledOnTouchOutside(true);
		dialog.show();
	}

	/**
	 * Runs a keyword search for the current shop using the searchKey and curPage fields. It is
	 * called from the search dialog with curPage 1 and from pull gestures with curPage reset or
	 * advanced.
	 */
	public void searchItemServer() {
		JSONObject jsParams = new JSONObject();
		try {
			jsParams.put("shopnum", IHDApplication.getInstance().getShopnum());
			jsParams.put("type", "qureyByKeyvalue");
			jsParams.put("curpage", curPage);
			jsParams.put("pagesize", PAGE_SIZE);
			jsParams.put("keyvalue", searchKey);
		} catch (JSONException e1) {
			e1.printStackTrace();
			lv_main_itemlist.onRefreshComplete();
		}
		IHDHttpClient.postJson(this, "/dravodex/ProductService", jsParams,
				new JsonHttpResponseHandler() {
					@Override
					public void onSuccess(int statusCode, Header[] headers,
							JSONObject response) {
						// The progress dialog is closed first so that every reply, error or not,
						// takes it down.
						if (progressDialog.isShowing()) {
							progressDialog.dismiss();
						}
						try {
							String retCode = response.getString("code");
							if (retCode != null && !retCode.equals("000000")) {
								String message = response.getString("message");
								IHDUtils.showMessage(message);// 显示错误.
								lv_main_itemlist.onRefreshComplete();
							} else if (!(((HeaderViewListAdapter) lv_main_itemlist
									.getRefreshableView().getAdapter())
									.getWrappedAdapter() instanceof StoreItemAdapter)) {
								// The promotions were opened before this reply came, and they stay.
								lv_main_itemlist.onRefreshComplete();
							} else {
								// count is the total number of matches, not the size of this page;
								// it drives pageCount and whether pull-up stays on.
								int count = response.getInt("count");
								pageCount = count / PAGE_SIZE + 1;
								// With no matches, the no-data text is shown, pulling is turned
								// off and no rows are parsed.
								if (count == 0) {
									text_nodata.setVisibility(View.VISIBLE);
									text_nodata.setText("未搜索到相关商品");
									lv_main_itemlist.onRefreshComplete();
									lv_main_itemlist
											.setMode(PullToRefreshBase.Mode.DISABLED);
								} else {
									text_nodata.setVisibility(View.GONE);
									JSONArray dataArray = response
											.getJSONArray("data");
									int len = dataArray.length();
									List<Item> tmpList = new ArrayList<Item>();
									// Each row of data is itself a two-element array: index 0
									// holds the shop's offer for the product (id, price, sale flag
									// and price, stock, limit, category) and index 1 the product's
									// own fields (name, spec, brand, shelf life, image).
									for (int i = 0; i < len; i++) {
										JSONArray rowArray = dataArray
												.getJSONArray(i);
										JSONObject storeObject = rowArray
												.getJSONObject(0);
										JSONObject itemObject = rowArray
												.getJSONObject(1);
										Item item = new Item();
										item.setId(IHDUtils.getJsonLong(
												storeObject, "id"));
										item.setShopnum(IHDUtils.getJsonString(
												storeObject, "shopnum"));
										item.setPrice(IHDUtils.getJsonDouble(
												storeObject, "price", 0D));
										item.setProductnum(IHDUtils
												.getJsonString(storeObject,
														"productnum"));
										item.setMemo(IHDUtils.getJsonString(
												storeObject, "memo"));
										item.setPcnum(IHDUtils.getJsonString(
												storeObject, "pcnum"));
										item.setProname(IHDUtils.getJsonString(
												itemObject, "proname"));
										item.setSpec(IHDUtils.getJsonString(
												itemObject, "spec"));
										item.setShelflife(IHDUtils
												.getJsonString(itemObject,
														"shelflife"));
										item.setBrand(IHDUtils.getJsonString(
												itemObject, "brand"));
										item.setMainimagepath(IHDUtils
												.getJsonString(itemObject,
														"mainimagepath"));
										item.setInsale(IHDUtils.getJsonString(
												storeObject, "insale"));
										item.setSaleprice(IHDUtils
												.getJsonDouble(storeObject,
														"saleprice", 0D));
										item.setInvbalance(IHDUtils
												.getJsonLong(storeObject,
														"invbalance"));
										item.setLimitpurchase(IHDUtils
												.getJsonLong(storeObject,
														"limitpurchase"));
										tmpList.add(item);
									}
									// PullToRefreshListView wraps the adapter in a
									// HeaderViewListAdapter. The cast only holds while the list
									// shows a StoreItemAdapter, which searchItem sets before the
									// first request and the check above makes sure of.
									HeaderViewListAdapter had = (HeaderViewListAdapter) lv_main_itemlist
											.getRefreshableView().getAdapter();
									StoreItemAdapter listAdapter = (StoreItemAdapter) had
											.getWrappedAdapter();
									// Page 1 (or lower) replaces the list contents; a later page
									// is appended only while curPage does not pass pageCount, so a
									// page past the end adds nothing.
									if (curPage <= 1) {
										curPage = 1;
										listAdapter.clear();
										if (tmpList.size() > 0) {
											for (int i = 0; i < tmpList.size(); i++) {
												listAdapter.add(tmpList.get(i));
											}
											listAdapter.notifyDataSetChanged();
										}
									} else if (curPage > 1
											&& curPage <= pageCount) {
										for (int i = 0; i < tmpList.size(); i++) {
											listAdapter.add(tmpList.get(i));
										}
										listAdapter.notifyDataSetChanged();
									}
									// A visible header means this reply answers a pull-down, so
									// the last-updated label gets the current time as HH:mm and
									// curPage goes back to 1.
									if (lv_main_itemlist.isHeaderShown()) {
										DateFormat df = new SimpleDateFormat(
												"HH:mm");
										lv_main_itemlist
												.setLastUpdatedLabel(getString(
														R.string.app_list_header_refresh_last_update,
														df.format(new Date())));
										curPage = 1;
									}
									lv_main_itemlist.onRefreshComplete();
									// Pull-up is turned off once the current page equals
									// pageCount; for example, with a count of 45 and pages of 20,
									// pageCount is 3, so pulling stops after the third page loads.
									if (curPage == pageCount) {
										lv_main_itemlist
												.setMode(PullToRefreshBase.Mode.DISABLED);
									} else {
										lv_main_itemlist
												.setMode(PullToRefreshBase.Mode.PULL_FROM_END);
									}
									// The list's entry animation is set only when showing the
									// first page, so appended pages do not animate the whole list
									// again.
									if (curPage == 1) {
										lv_main_itemlist
												.getRefreshableView()
												.setLayoutAnimation(IHDUtils
														.getListAnimation());
									}
								}
								// Recorded after a successful reply, including an empty one, so
								// later pulls repeat the search rather than reload a category.
								mainList = SEARCH_LIST;
							}
						} catch (JSONException e) {
							e.printStackTrace();
							// A parse failure also closes the progress dialog and ends the refresh
							// spinner so the list does not stay in its loading state.
							if (progressDialog.isShowing()) {
								progressDialog.dismiss();
							}
							IHDUtils.showNetErrorMessage();
							lv_main_itemlist.onRefreshComplete();
						}
					}

					@Override
					public void onFailure(int statusCode, Header[] headers,
							Throwable throwable, JSONObject errorResponse) {
						// Both failure overloads close the progress dialog, show the network error
						// and end the refresh.
						if (progressDialog.isShowing()) {
							progressDialog.dismiss();
						}
						IHDUtils.showNetErrorMessage();
						lv_main_itemlist.onRefreshComplete();
						progressDialog.dismiss();
					}

					@Override
					public void onFailure(int statusCode, Header[] headers,
							String responseString, Throwable throwable) {
						if (progressDialog.isShowing()) {
							progressDialog.dismiss();
						}
						IHDUtils.showNetErrorMessage();
						lv_main_itemlist.onRefreshComplete();
						progressDialog.dismiss();
					}
				});
	}

	/**
	 * Loads one page of the chosen category (curCatnum) for the current shop. Callers set curPage
	 * and, for a new category, install a fresh StoreItemAdapter before calling.
	 */
	public void fetchShopingItemList() {// shopnum,pcnum
		if (curCatnum != null) {
			JSONObject jsParams = new JSONObject();
			try {
				jsParams.put("shopnum", IHDApplication.getInstance()
						.getShopnum());
				jsParams.put("type", "queryProductList");
				jsParams.put("curpage", curPage);
				jsParams.put("pagesize", PAGE_SIZE);
				jsParams.put("pcnum", curCatnum);
			} catch (JSONException e1) {
				e1.printStackTrace();
				lv_main_itemlist.onRefreshComplete();
			}
			IHDHttpClient.postJson(this, "/dravodex/ProductService", jsParams,
					new JsonHttpResponseHandler() {
						@Override
						public void onSuccess(int statusCode, Header[] headers,
								JSONObject response) {
							try {
								String retCode = response.getString("code");
								// A non-success code shows the server message and ends the refresh
								// without touching the list.
								if (retCode != null
										&& !retCode.equals("000000")) {
									String message = response
											.getString("message");
									IHDUtils.showMessage(message);// 显示错误.
									lv_main_itemlist.onRefreshComplete();
								} else if (!(((HeaderViewListAdapter) lv_main_itemlist
										.getRefreshableView().getAdapter())
										.getWrappedAdapter() instanceof StoreItemAdapter)) {
									// The promotions were opened before this reply came, and they
									// stay.
									lv_main_itemlist.onRefreshComplete();
								} else {
									int count = response.getInt("count");
									pageCount = count / PAGE_SIZE + 1;
									// Unlike search, a zero count only shows the no-data text;
									// parsing, the page merge and the pull-mode update still run,
									// so the list is cleared and pull-up stays on when curPage 1
									// differs from pageCount 1 only by value.
									if (count == 0) {
										text_nodata.setVisibility(View.VISIBLE);
										text_nodata.setText("该分类下面没有商品");

									} else {
										text_nodata.setVisibility(View.GONE);
									}
									JSONArray dataArray = response
											.getJSONArray("data");
									int len = dataArray.length();
									List<Item> tmpList = new ArrayList<Item>();
									// Rows are pairs in the same layout as search results: the
									// shop's offer at index 0 and the product's fields at index 1.
									for (int i = 0; i < len; i++) {
										JSONArray rowArray = dataArray
												.getJSONArray(i);
										JSONObject storeObject = rowArray
												.getJSONObject(0);
										JSONObject itemObject = rowArray
												.getJSONObject(1);
										Item item = new Item();
										item.setId(IHDUtils.getJsonLong(
												storeObject, "id"));
										item.setShopnum(IHDUtils.getJsonString(
												storeObject, "shopnum"));
										item.setPrice(IHDUtils.getJsonDouble(
												storeObject, "price", 0D));
										item.setProductnum(IHDUtils
												.getJsonString(storeObject,
														"productnum"));
										item.setMemo(IHDUtils.getJsonString(
												storeObject, "memo"));
										item.setPcnum(IHDUtils.getJsonString(
												storeObject, "pcnum"));
										item.setProname(IHDUtils.getJsonString(
												itemObject, "proname"));
										item.setSpec(IHDUtils.getJsonString(
												itemObject, "spec"));
										item.setShelflife(IHDUtils
												.getJsonString(itemObject,
														"shelflife"));
										item.setBrand(IHDUtils.getJsonString(
												itemObject, "brand"));
										item.setMainimagepath(IHDUtils
												.getJsonString(itemObject,
														"mainimagepath"));
										item.setInsale(IHDUtils.getJsonString(
												storeObject, "insale"));
										item.setSaleprice(IHDUtils
												.getJsonDouble(storeObject,
														"saleprice", 0D));
										item.setInvbalance(IHDUtils
												.getJsonLong(storeObject,
														"invbalance"));
										item.setLimitpurchase(IHDUtils
												.getJsonLong(storeObject,
														"limitpurchase"));

										tmpList.add(item);
									}
									// The list wraps the adapter for its header and footer. Every
									// category selection installs a fresh StoreItemAdapter before
									// calling here, and a reply that comes after the promotions
									// replaced it is left out above, so the cast finds one.
									HeaderViewListAdapter had = (HeaderViewListAdapter) lv_main_itemlist
											.getRefreshableView().getAdapter();
									StoreItemAdapter listAdapter = (StoreItemAdapter) had
											.getWrappedAdapter();
									// Same merge rule as search: page 1 replaces, pages up to
									// pageCount append, anything beyond is dropped.
									if (curPage <= 1) {
										curPage = 1;
										listAdapter.clear();
										if (tmpList.size() > 0) {
											for (int i = 0; i < tmpList.size(); i++) {
												listAdapter.add(tmpList.get(i));
											}
											listAdapter.notifyDataSetChanged();
										}
									} else if (curPage > 1
											&& curPage <= pageCount) {
										for (int i = 0; i < tmpList.size(); i++) {
											listAdapter.add(tmpList.get(i));
										}
										listAdapter.notifyDataSetChanged();
									}
									if (lv_main_itemlist.isHeaderShown()) {
										DateFormat df = new SimpleDateFormat(
												"HH:mm");
										lv_main_itemlist
												.setLastUpdatedLabel(getString(
														R.string.app_list_header_refresh_last_update,
														df.format(new Date())));
										curPage = 1;
									}
									lv_main_itemlist.onRefreshComplete();
									// Pull-up turns off once the last page has been loaded, and is
									// switched back on for every earlier page.
									if (curPage == pageCount) {
										lv_main_itemlist
												.setMode(PullToRefreshBase.Mode.DISABLED);
									} else {
										lv_main_itemlist
												.setMode(PullToRefreshBase.Mode.PULL_FROM_END);
									}
									if (curPage == 1) {
										lv_main_itemlist
												.getRefreshableView()
												.setLayoutAnimation(IHDUtils
														.getListAnimation());
									}
									// Only a successful reply marks the item list as current, so
									// pull gestures keep reloading this category afterwards.
									mainList = SHOPITEM_LIST;
								}
							} catch (JSONException e) {
								e.printStackTrace();
								IHDUtils.showNetErrorMessage();
								lv_main_itemlist.onRefreshComplete();
							}
						}

						@Override
						public void onFailure(int statusCode,
								Header[] headers, Throwable throwable,
								JSONObject errorResponse) {
							// Failures show a network error and end the spinner; the list keeps
							// its earlier rows.
							IHDUtils.showNetErrorMessage();
							lv_main_itemlist.onRefreshComplete();
						}

						@Override
						public void onFailure(int statusCode,
								Header[] headers, String responseString,
								Throwable throwable) {
							IHDUtils.showNetErrorMessage();
							lv_main_itemlist.onRefreshComplete();
						}
					});
		}
	}

	public void fetchService() {

	}

	// 商品详细信息
	public void showItemDetail(final Item storeItem) {
		// The detail dialog is sized to the screen width minus one twenty-fifth, with integer
		// division; for a 1080-pixel screen, 1080 / 25 = 43, so 1037 pixels.
		final Dialog dialog = new Dialog(this, R.style.CommonDialog);
		dialog.setContentView(R.layout.dialog_itemdetail);
		int mScreenWidth = IHDUtils.getScreenWidth(this);
		dialog.getWindow().setLayout(mScreenWidth - mScreenWidth / 25,
				RelativeLayout.LayoutParams.WRAP_CONTENT);
		final ImageView image_itempic = (ImageView) dialog
				.findViewById(R.id.image_itempic);
		final TextView text_itemname = (TextView) dialog
				.findViewById(R.id.text_itemname);
		final TextView text_price = (TextView) dialog
				.findViewById(R.id.text_price);
		final TextView text_spec = (TextView) dialog
				.findViewById(R.id.text_spec);

		final TextView text_linecost = (TextView) dialog
				.findViewById(R.id.text_linecost);
		final TextView text_reduce = (TextView) dialog
				.findViewById(R.id.text_reduce);
		final TextView text_count = (TextView) dialog
				.findViewById(R.id.text_count);
		final TextView text_add = (TextView) dialog.findViewById(R.id.text_add);

		final TextView text_brand = (TextView) dialog
				.findViewById(R.id.text_brand);
		final TextView text_spec2 = (TextView) dialog
				.findViewById(R.id.text_spec2);
		final TextView text_shelflife = (TextView) dialog
				.findViewById(R.id.text_shelflife);
		final TextView text_memo = (TextView) dialog
				.findViewById(R.id.text_memo);

		// The price used below is the sale price when the item's insale flag equals the sale
		// marker and the regular price otherwise, matching what addOrder and reduceOrder charge.
		final ListView view = (ListView) dialog
				.findViewById(R.id.list_item_longdesc);
		//促销
		final Double price = storeItem.getInsale().equals("是")?storeItem.getSaleprice():storeItem.getPrice();
		/**
		 * 下单.
		 */
		text_reduce.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// The line cost shown is recomputed as unit price times the returned amount, for
				// example 3 × 2.50 = 7.50, rather than read back from the ItemLine.
				int amount = reduceOrder(storeItem);
				text_count.setText(amount + "");
				// 同步更新界面价格
				text_linecost.setText(String.format("共￥%.2f", price
						* amount));
				// Notifying the list adapter keeps the row badges behind the dialog in step with
				// the count changed here; refreshOrderCart then redraws the cart bar.
				storeItemAdapter.notifyDataSetChanged();
				refreshOrderCart();
			}
		});
		/**
		 * 下单.
		 */
		text_add.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// addOrder returns the unchanged amount when a purchase limit stops the add, so
				// the dialog simply shows the same count again.
				int amount = addOrder(storeItem);
				text_count.setText(amount + "");
				// 同步更新界面价格
				text_linecost.setText(String.format("共￥%.2f", price
						* amount));
				storeItemAdapter.notifyDataSetChanged();
				refreshOrderCart();
			}
		});
		// An item without an image path leaves the picture view as laid out in the dialog layout;
		// otherwise the image loader fetches it with the shared display options.
		String mp = storeItem.getMainimagepath();
		if (mp != null) {
			String headPicURI = "http://fs.store.example:6201/store/product/" + mp;
			imageLoader.displayImage(headPicURI, image_itempic, options);
		}
		text_itemname.setText(storeItem.getProname());
		text_spec.setText(storeItem.getSpec());

		// On-sale items show the sale price in the sale colour; others show the regular price in
		// green. A null price prints as 0.
		if (storeItem.getInsale().equals("是")) {// 促销显示
			text_price.setTextColor(getResources().getColor(
					R.color.btn_logout_sale));
			text_price.setText(String.format("特价:￥%.2f", price == null ? 0f : price));
					
		} else {
			text_price.setTextColor(getResources().getColor(
					R.color.main_green));
			text_price.setText(String.format("￥%.2f",
					price == null ? 0f : price));
		}

		text_brand.setText(storeItem.getBrand());
		text_spec2.setText(storeItem.getSpec());
		text_shelflife.setText(storeItem.getShelflife());
		text_memo.setText(storeItem.getMemo());
		// The initial count and line cost come from the cart line keyed by product number; no line
		// means the item is not in the cart yet.
		ItemLine itemLine = storeOrder.getItemLine().get(
				storeItem.getProductnum());
		if (itemLine == null) {
			text_linecost.setText("共￥0");
			text_count.setText("0");
		} else {
			text_linecost.setText(String.format("共￥%.2f", itemLine
					.getLinecost()));
			text_count.setText(itemLine.getAmount() + "");
		}

		Button btn_dialog_confirm = (Button) dialog
				.findViewById(R.id.btn_dialog_confirm);
		btn_dialog_confirm.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		ImageView image_closedetail = (ImageView) dialog
				.findViewById(R.id.image_closedetail);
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
	 * Caches one list row's views so getView does not search the row layout again when a view is
	 * recycled.
	 */
	static class StoreItemViewHolder {
		ImageView image_item;
		TextView text_itemdesc;
		TextView text_spec;
		TextView text_price;
		TextView text_add;
		TextView text_reduce;
		TextView text_ordercount;
		LinearLayout LinearLayout_sale;// 显示隐藏促销
		TextView text_saleprice;// 促销价格
		LinearLayout layout_itemdesc;
		RelativeLayout RelativeLayout002;
	}

	/**
	 * Adapter for the goods list. It reads and changes the activity's storeOrder directly, so row
	 * counts always come from the cart, not from the items.
	 */
	public class StoreItemAdapter extends ArrayAdapter<Item> {
		private LayoutInflater inflater;

		public StoreItemAdapter(Context context, int resource, List<Item> objects) {
			super(context, resource, objects);
			inflater = LayoutInflater.from(context);
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			StoreItemViewHolder holder = null;
			// Click listeners are attached once per inflated row and read the row's position from
			// the clicked view's tag, because a recycled row serves different positions over time.
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.row_main_item_list, parent, false);
				holder = new StoreItemViewHolder();
				holder.image_item = (ImageView) convertView.findViewById(R.id.image_item);
				holder.image_item.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View view) {
						int pos = (Integer) view.getTag();
						Item storeItem = getItem(pos);
						if (storeItem != null) {
							// 打开商品详细信息
							showItemDetail(storeItem);
						}
					}
				});
				holder.text_reduce = (TextView) convertView.findViewById(R.id.text_reduce);
				// A final copy of the holder lets the add and reduce listeners update this row's
				// count badge.
				final StoreItemViewHolder rowHolder = holder;
				holder.text_reduce.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View view) {
						int pos = (Integer) view.getTag();
						Item storeItem = getItem(pos);
						if (storeItem != null) {
							int amount = reduceOrder(storeItem);
							// A positive amount shows the new count; reaching zero hides the badge
							// because reduceOrder has removed the line.
							if (amount > 0) {
								rowHolder.text_ordercount.setText(amount + "");
								rowHolder.text_ordercount.setVisibility(View.VISIBLE);
								// The animation check reads the flag left by the last addOrder
								// call, since reduceOrder does not change it.
								if (purchaseLimitHit != 1) {
									animationCart(view);
								}
							} else {
								rowHolder.text_ordercount.setVisibility(View.GONE);
							}
							refreshOrderCart();
						}
					}
				});
				holder.text_add = (TextView) convertView.findViewById(R.id.text_add);
				holder.text_add.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View view) {
						int pos = (Integer) view.getTag();
						Item storeItem = getItem(pos);
						if (storeItem != null) {
							int amount = addOrder(storeItem);
							if (amount > 0) {
								rowHolder.text_ordercount.setText(amount + "");
								rowHolder.text_ordercount.setVisibility(View.VISIBLE);
							}
							// The badge is updated only for a positive amount; the fly-to-cart
							// animation runs unless this add hit a purchase limit.
							if (purchaseLimitHit != 1) {
								animationCart(view);
							}
							refreshOrderCart();
						}
					}
				});
				holder.text_itemdesc = (TextView) convertView.findViewById(R.id.text_itemdesc);
				holder.text_price = (TextView) convertView.findViewById(R.id.text_price);
				holder.text_spec = (TextView) convertView.findViewById(R.id.text_spec);

				holder.LinearLayout_sale = (LinearLayout) convertView.findViewById(R.id.LinearLayout_sale);
				holder.text_saleprice = (TextView) convertView.findViewById(R.id.text_saleprice);
				holder.RelativeLayout002 = (RelativeLayout) convertView.findViewById(R.id.RelativeLayout002);

				holder.text_ordercount = (TextView) convertView.findViewById(R.id.text_ordercount);
				holder.layout_itemdesc = (LinearLayout) convertView.findViewById(R.id.layout_itemdesc);
				holder.layout_itemdesc.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View view) {
						int pos = (Integer) view.getTag();
						Item storeItem = getItem(pos);
						if (storeItem != null) {
							// 打开商品详细信息
							showItemDetail(storeItem);
						}
					}
				});
				convertView.setTag(holder);
			} else {
				holder = (StoreItemViewHolder) convertView.getTag();
			}
			// The placeholder is set before each bind so that a recycled row does not show the
			// previous item's picture while the new one loads.
			holder.image_item.setImageResource(R.drawable.default_image);
			Item storeItem = getItem(position);
			String mp = storeItem.getMainimagepath();
			if (mp != null) {
				String headPicURI = "http://fs.store.example:6201/store/product/" + mp;
				imageLoader.displayImage(headPicURI, holder.image_item, options);
			}
			// Tags are refreshed on every bind so the listeners attached at inflation time resolve
			// the row's current position.
			holder.image_item.setTag(position);
			holder.layout_itemdesc.setTag(position);
			holder.text_add.setTag(position);
			holder.text_reduce.setTag(position);
			holder.text_itemdesc.setText(storeItem.getProname());
			holder.text_spec.setText(storeItem.getSpec());
			// The main price text always shows the regular price; for on-sale items the sale price
			// appears in its own block and the regular price changes colour.
			holder.text_price.setText(String.format("￥%.2f", storeItem.getPrice()));
			// The badge is driven by the cart line for this product number, so it survives
			// scrolling and list reloads.
			ItemLine itemline = storeOrder.getItemLine().get(storeItem.getProductnum());
			if (itemline != null) {
				holder.text_ordercount.setText(itemline.getAmount() + "");
				holder.text_ordercount.setVisibility(View.VISIBLE);
			} else {
				holder.text_ordercount.setText("0");
				holder.text_ordercount.setVisibility(View.GONE);
			}

			if (storeItem.getInsale().equals("是")) {// 促销显示
				holder.LinearLayout_sale.setVisibility(View.VISIBLE);
				holder.text_saleprice.setText(String.format("限时特价:￥%.2f",
						storeItem.getSaleprice() == null ? 0d: storeItem.getSaleprice()));
						holder.text_price.setTextColor(getResources().getColor(
								R.color.text_list_item_text));
						holder.RelativeLayout002
								.setVisibility(View.VISIBLE);
			} else {
				holder.LinearLayout_sale.setVisibility(View.GONE);
				// INVISIBLE rather than GONE keeps the block's space in the row layout for items
				// that are not on sale.
				holder.RelativeLayout002.setVisibility(View.INVISIBLE);
				holder.text_price.setTextColor(getResources().getColor(
								R.color.main_green));
			}
			return convertView;
		}
	}

	/**
	 * Takes one unit of the item out of the cart and returns the units left in its line, or 0 when
	 * the item had no line. orderCount counts units across all lines, so it drops by 1 on every
	 * call that finds a line.
	 */
	public int reduceOrder(Item storeitem) {
		int orderCount = storeOrder.getOrderCount();
		Double totalCost = storeOrder.getTotalCost();
		HashMap<String, ItemLine> itemLines = storeOrder.getItemLine();
		int amount = 0;
		if (itemLines.containsKey(storeitem.getProductnum())) {// 该种商品已经在购物车中
			ItemLine itemLine = itemLines.get(storeitem.getProductnum());
			amount = itemLine.getAmount();
			// Removing the last unit subtracts the whole line cost from the total and drops the
			// line, so any rounding left in the line cost leaves with it.
			if (amount - 1 <= 0) {// 数量<=0,删除
				itemLine.setAmount(amount - 1);
				storeOrder.setTotalCost(totalCost - itemLine.getLinecost());// 更新总额
				itemLines.remove(storeitem.getProductnum());
				storeOrder.setOrderCount(orderCount - 1);
			} else {
				// Otherwise one unit's price comes off both the line and the order; for example, a
				// line of 3 at 2.50 (7.50) becomes 2 at 5.00 and the total falls by 2.50.
				itemLine.setAmount(amount - 1);
				Double cost;
				if(storeitem.getInsale().equals("是")){//设置是促销
					cost = storeitem.getSaleprice();
				}else{
					cost = storeitem.getPrice();
				}
				itemLine.setLinecost(itemLine.getLinecost() - cost);
				storeOrder.setOrderCount(orderCount - 1);
				storeOrder.setTotalCost(totalCost - cost);
			}
			// The updated order is handed back to the application so other screens see the same
			// cart.
			IHDApplication.getInstance().setStoreOrder(storeOrder);
			// For a removed line this reads the amount just set, amount - 1, which is 0 when the
			// line held one unit.
			amount = itemLine.getAmount();
		} else {
			amount = 0;
		}
		return amount;
	}

	/**
	 * Limit and stock of the item most recently passed to addOrder; each call overwrites both.
	 */
	private Long limitpurchase;
	private Long invbalance;

	/**
	 * Adds one unit of the item to the cart and returns the line's new amount, or the unchanged
	 * amount when a purchase limit blocks the add.
	 */
	public int addOrder(Item storeitem) {
		int orderCount = storeOrder.getOrderCount();
		Double totalCost = storeOrder.getTotalCost();
		// 获取限购
		limitpurchase = storeitem.getLimitpurchase();
		// 获取库存
		invbalance = storeitem.getInvbalance();
		ItemLine itemLine = new ItemLine();
		HashMap<String, ItemLine> itemLines = storeOrder.getItemLine();
		int amount = 0;
		if (itemLines.containsKey(storeitem.getProductnum())) {// 该种商品已经在购物车中
			itemLine = itemLines.get(storeitem.getProductnum());
			amount = itemLine.getAmount();
			// 促销,限购
			if (storeitem.getInsale().equals("是")) {
				// Limits apply only to on-sale items already in the cart, and a limit of 0 means
				// none. For example, with a limit of 2 and 2 units in the cart, the toast shows
				// and 2 is returned.
				if (limitpurchase != 0) {
					if (amount >= limitpurchase) {
						Toast.makeText(getApplicationContext(),
								"每人限量购买" + limitpurchase + "个,再看看其他商品吧~",
								Toast.LENGTH_SHORT).show();
						// 设置为1, 不播放购物车动画
						purchaseLimitHit = 1;
						// Returning here skips writing the order back and leaves purchaseLimitHit
						// at 1, so callers skip the cart animation.
						return amount;
					}
				}
			}
			// An existing line gains one unit at the current unit price, and the order's unit
			// count and total move by the same amounts.
			itemLine.setAmount(amount + 1);
			Double cost;
			// 执行加操作
			if (storeitem.getInsale().equals("是")) {// 设置是促销
				cost = storeitem.getSaleprice();
			} else {
				cost = storeitem.getPrice();
			}
			itemLine.setLinecost(itemLine.getLinecost() + cost);
			storeOrder.setOrderCount(orderCount + 1);
			storeOrder.setTotalCost(totalCost + cost);

		} else {
			// A new line starts with one unit whose cost is the unit price, keyed by product
			// number so later lookups from rows and dialogs find it.
			itemLine.setProductnum(storeitem.getProductnum());
			itemLine.setItem(storeitem);
			itemLine.setAmount(1);
			Double cost;
			if ( storeitem.getInsale().equals("是")) {//设置是促销 
				cost = storeitem.getSaleprice();
			} else {
				cost = storeitem.getPrice();
			}
			itemLine.setLinecost(cost);
			itemLines.put(storeitem.getProductnum(), itemLine);
			storeOrder.setOrderCount(orderCount + 1);
			storeOrder.setTotalCost(totalCost + cost);
		}
		IHDApplication.getInstance().setStoreOrder(storeOrder);
		// Any add that goes through clears the limit flag so the next animation plays.
		purchaseLimitHit = 0;
		amount = itemLine.getAmount();
		return amount;
	}

	
	/**
	 * Redraws the cart bar, badge and delivery hints from storeOrder and the shop's charges held
	 * in IHDApplication; callers run it after every cart change.
	 */
	public void refreshOrderCart() {// 刷新购物车
		TextView text_freesend3 = (TextView) findViewById(R.id.text_freesend3);
		Float startCharge = IHDApplication.getInstance().getSendCharge();
		// gap is how much more must be ordered before delivery starts; for a starting charge of 20
		// and a total of 12.50 it is 7.50.
		Double gap = startCharge - storeOrder.getTotalCost();
		int orderCount = storeOrder.getOrderCount();
		//设置右侧FloatButton订单Item.
		if (orderCount > 0) {
			text_order_count.setVisibility(View.VISIBLE);
			layout_cartinit.setVisibility(View.GONE);
			layout_cartcash.setVisibility(View.VISIBLE);
			text_order_count.setText("" + orderCount);
			// 更新总额
			text_totalcost.setText(String
					.format("共￥%.2f", storeOrder.getTotalCost()));
			// 起送价
			text_freesend3.setText(String.format("还差￥%.2f,起送", gap));
			
			// Once the total reaches the starting charge the hint hides and checkout shows; below
			// it the reverse, so checkout cannot be pressed under the minimum.
			if (startCharge <= storeOrder.getTotalCost()) {
				text_freesend3.setVisibility(View.INVISIBLE);
				btn_shopingok.setVisibility(View.VISIBLE);
			} else {
				text_freesend3.setVisibility(View.VISIBLE);
				btn_shopingok.setVisibility(View.INVISIBLE);
			}
			
		} else {
			// An empty cart shows the initial layout instead of the cash layout and resets the
			// badge and total texts.
			text_order_count.setVisibility(View.GONE);
			layout_cartinit.setVisibility(View.VISIBLE);
			layout_cartcash.setVisibility(View.GONE);
			text_order_count.setText("0");
			text_totalcost.setText("共￥0");
		}

		// 设置底部的数据,满免,起送,满免
		Float freecharge = IHDApplication.getInstance().getFreeCharge();
		Float sendCharge = IHDApplication.getInstance().getSendCharge();
		// With no free-delivery threshold, the first line shows plain free-delivery text;
		// otherwise it shows the threshold, formatted with no decimals.
		if (freecharge == null || freecharge == 0) {
			text_freesend.setText(String.format("免费送货",freecharge == null ? 0f: freecharge));
			text_freesend2.setText(String.format("满￥%.0f，起送",sendCharge == null ? 0f : sendCharge));
		}else{
			text_freesend.setText(String.format("满￥%.0f，免费送货",freecharge == null ? 0f: freecharge));
			text_freesend2.setText(String.format("满￥%.0f，起送",sendCharge == null ? 0f : sendCharge));
		}
	}

	/**
	 * Slides the order count badge from the tapped view's window position back to its own: the
	 * animation starts offset by the difference and ends at 0 over 400 ms. For a button at x = 300
	 * and a badge at x = 900, it starts 600 pixels to the left.
	 */
	private void animationCart(View view) {
		int[] viewLoc = new int[2];
		view.getLocationInWindow(viewLoc);
		int[] thisLoc = new int[2];
		text_order_count.getLocationInWindow(thisLoc);
		AnimationSet as = new AnimationSet(true);
		TranslateAnimation al = new TranslateAnimation(Animation.ABSOLUTE, viewLoc[0]
				- thisLoc[0], Animation.ABSOLUTE, 0, Animation.ABSOLUTE, viewLoc[1] - thisLoc[1],
				Animation.ABSOLUTE, 0f);
		al.setDuration(400);
		as.addAnimation(al);
		text_order_count.startAnimation(as);
	}

	/**
	 * Refreshes the goods list badges, then either closes the cart panel when the cart is empty or
	 * rebuilds the cart list from the current lines.
	 */
	public void refreshShopCartList() {
		storeItemAdapter.notifyDataSetChanged();
		if (storeOrder.getItemLine().size() == 0) {
			layout_cartmask.setVisibility(View.GONE);
			scroll_cartlist.setVisibility(View.GONE);
			layout_cartmask.startAnimation(AnimationUtils.loadAnimation(
					MainActivity.this, R.anim.push_top_out));
			scroll_cartlist.startAnimation(AnimationUtils.loadAnimation(
					MainActivity.this, R.anim.push_bottom_out));
		} else {
			// The cart list is a snapshot of the order's line values, so its order follows the
			// map's iteration order and it has to be rebuilt after each change.
			Object[] itemlines = storeOrder.getItemLine().values().toArray();
			ShopCartAdapter shopcartadapter = new ShopCartAdapter(
					MainActivity.this, 1, itemlines);
			list_shopcart.setAdapter(shopcartadapter);
		}
	}

	/**
	 * Caches one cart row's views for reuse.
	 */
	static class ShopCartViewHolder {
		TextView text_itemname;
		TextView text_linecost;
		TextView text_linecount;
		TextView text_reduce;
		TextView text_add;
	}

	/**
	 * Adapter for the cart panel; each element is an ItemLine, stored as Object because it is
	 * built from a values array.
	 */
	public class ShopCartAdapter extends ArrayAdapter<Object> {
		private LayoutInflater inflater;

		public ShopCartAdapter(Context context, int resource, Object[] objects) {
			super(context, resource, objects);
			inflater = LayoutInflater.from(context);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ShopCartViewHolder holder = null;
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.row_main_cart_list,
						parent, false);
				holder = new ShopCartViewHolder();
				holder.text_itemname = (TextView) convertView
						.findViewById(R.id.text_itemname);
				holder.text_linecost = (TextView) convertView
						.findViewById(R.id.text_linecost);
				holder.text_linecount = (TextView) convertView
						.findViewById(R.id.text_linecount);
				holder.text_reduce = (TextView) convertView
						.findViewById(R.id.text_reduce);
				holder.text_reduce.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View view) {
						// Cart-row buttons go through the same reduceOrder and addOrder as the
						// goods list, then rebuild the cart list and the bar so both panels agree.
						int pos = (Integer) view.getTag();
						ItemLine line = (ItemLine) getItem(pos);
						if (line != null) {
							reduceOrder(line.getItem());
							refreshShopCartList();
							refreshOrderCart();
						}
					}
				});
				holder.text_add = (TextView) convertView
						.findViewById(R.id.text_add);
				holder.text_add.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View view) {
						int pos = (Integer) view.getTag();
						ItemLine line = (ItemLine) getItem(pos);
						if (line != null) {
							addOrder(line.getItem());
							refreshShopCartList();
							refreshOrderCart();
						}
					}
				});
				convertView.setTag(holder);
			} else {
				holder = (ShopCartViewHolder) convertView.getTag();
			}
			ItemLine itemLine = (ItemLine) getItem(position);
			// Positions are written to the buttons' tags on each bind for the listeners attached
			// at inflation.
			holder.text_add.setTag(position);
			holder.text_reduce.setTag(position);

			holder.text_itemname.setText(itemLine.getItem().getProname());
			holder.text_linecount.setText(itemLine.getAmount() + "");
			holder.text_linecost.setText(String.format("￥%.2f",
					itemLine.getLinecost()));
			return convertView;
		}
	}

	// 根据店铺编号获取商铺信息
	public void fetchShop(String shopnum) {
		// Switching shop needs a current location from the listener, because the reply also stores
		// address, city and coordinates; without one nothing is sent.
		BDLocation location = IHDApplication.getInstance().curLocation;
		if (location != null) {
			JSONObject jsParams = new JSONObject();
			try {
				jsParams.put("type", "getShopDetail");
				jsParams.put("shopnum", shopnum);
			} catch (JSONException e1) {
				e1.printStackTrace();
			}
			IHDHttpClient.postJson(this, "/dravodex/UserService", jsParams,
					new JsonHttpResponseHandler() {
						@Override
						public void onSuccess(int statusCode, Header[] headers,
								JSONObject response) {
							try {
								String retCode = response.getString("code");
								if (retCode != null
										&& !retCode.equals("000000")) {
									String message = response
											.getString("message");
									IHDUtils.showMessage(message);// 显示错误.
								} else {
									JSONObject jsonObject = response
											.getJSONObject("data");
									// The shop number comes from the reply, not from the argument,
									// and the cart is emptied only when it differs from the stored
									// shop.
									String shopnum = IHDUtils.getJsonString(
											jsonObject, "shopnum");
									// Another shop's promotion empties the cart, as a shop picked
									// from the shop list does.
									if (!shopnum.equals(IHDApplication.getInstance().getShopnum())) {
										IHDApplication.getInstance().removeShopcart();
									}
									IHDApplication.getInstance().setShopnum(
											shopnum);
									String shopname = IHDUtils.getJsonString(
											jsonObject, "shopname");
									IHDApplication.getInstance().setShopname(
											shopname);
									// Missing charge fields are stored as 0, which
									// refreshOrderCart treats as no threshold.
									Double sendCharge = IHDUtils
											.getJsonDouble(jsonObject,
													"startcharge", 0D);
									IHDApplication.getInstance().setSendCharge(
											sendCharge.floatValue());
									Double freeCharge = IHDUtils.getJsonDouble(
											jsonObject, "freecharge", 0D);
									IHDApplication.getInstance().setFreeCharge(
											freeCharge.floatValue());
									Double charge = IHDUtils.getJsonDouble(
											jsonObject, "charge", 0D);
									IHDApplication.getInstance().setCharge(
											charge.floatValue());
									String scope = IHDUtils.getJsonString(
											jsonObject, "scope");
									IHDApplication.getInstance()
											.setScope(scope);
									String starttime = IHDUtils.getJsonString(
											jsonObject, "starttime");
									IHDApplication.getInstance().setStarttime(
											starttime);
									String endtime = IHDUtils.getJsonString(
											jsonObject, "endtime");
									IHDApplication.getInstance()
											.setEndtime(endtime);
									String payoffline = IHDUtils
											.getJsonString(jsonObject,
													"payoffline");
									IHDApplication.getInstance().setPayoffline(
											payoffline);
									String payonline = IHDUtils.getJsonString(
											jsonObject, "payonline");
									IHDApplication.getInstance().setPayonline(
											payonline);
									// Address and city code are stored with the shop, but
									// coordinates only when both are non-zero, so an unfixed
									// location does not overwrite the last good one.
									double latitude = location.getLatitude();
									double longitude = location.getLongitude();
									IHDApplication.getInstance().setAddress(
											location.getAddrStr());
									IHDApplication.getInstance().setCityCode(
											location.getCityCode());
									if (latitude != 0f && longitude != 0f) {
										IHDApplication.getInstance()
												.setLatitude(latitude + "");
										IHDApplication.getInstance()
												.setLongitude(longitude + "");
									}
									text_title.setText(IHDApplication
											.getInstance().getShopname());
									// The bar is redrawn because the cart may just have been
									// emptied; fetchItemCat then reloads the menu, and its group
									// expansion sees isActiveLink, set on the next line before
									// that reply arrives.
									refreshOrderCart();
									fetchItemCat();
									isActiveLink = true;
								}
							} catch (JSONException e) {
								e.printStackTrace();
								IHDUtils.showNetErrorMessage();
							}
						}

						@Override
						public void onFailure(int statusCode,
								Header[] headers, Throwable throwable,
								JSONObject errorResponse) {
							IHDUtils.showNetErrorMessage();
						}

						@Override
						public void onFailure(int statusCode,
								Header[] headers, String responseString,
								Throwable throwable) {
							IHDUtils.showNetErrorMessage();
						}
					});
		}
	}

	// 从购物车或选择商家返回后的处理
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A successful cart return only redraws counts, since checkout may have changed the shared
		// order.
		if (requestCode == REQUEST_CODE_SHOPINGCART
				&& resultCode == Activity.RESULT_OK) {// 结账返回
			storeItemAdapter.notifyDataSetChanged();
			refreshOrderCart();
		}
		// After picking a shop, the cart is emptied and both categories and promotions reload for
		// the new shop already stored by the select screen.
		if (requestCode == REQUEST_CODE_SELECTSHOP
				&& resultCode == Activity.RESULT_OK) {// 重新选择商铺
			text_title.setText(IHDApplication.getInstance().getShopname());
			IHDApplication.getInstance().removeShopcart();
			refreshOrderCart();
			fetchItemCat();
			fetchActives();
		}
	}

	public String getLastSelectItem() {
		return lastSelectItem;
	}

	public void setLastSelectItem(String lastSelectItem) {
		this.lastSelectItem = lastSelectItem;
	}

	// 用户信息
	public void userDetail(View view) {
		// Not logged in goes to login; a user whose type is "1" and who has an admin shop number
		// goes to ShopMainActivity; everyone else to UserActivity.
		if (IHDApplication.getInstance().getMobilenum() == null) {
			startActivity(new Intent(MainActivity.this, LoginActivity.class));
		} else {
			if (IHDApplication.getInstance().getUserType().equals("1")
					&& IHDApplication.getInstance().getAdminShopnum() != null) {
				startActivity(new Intent(MainActivity.this,
						ShopMainActivity.class));
			} else {
				startActivity(new Intent(MainActivity.this, UserActivity.class));
			}
		}
	}

	// 选择商家
	public void selectShop(View v) {
		// The view argument is not read, which lets reSelectShop call this with null.
		if (IHDApplication.getInstance().getMobilenum() == null) {
			startActivity(new Intent(MainActivity.this, LoginActivity.class));
		} else {
			Intent intent = new Intent(MainActivity.this, ShopSelectActivity.class);
			startActivityForResult(intent, REQUEST_CODE_SELECTSHOP);
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onResume() {
		// Each resume asks the client for a fresh fix, which reaches MyLocationListener.
		mLocationClient.requestLocation();
		super.onResume();
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// Location updates start again, as onStop stopped them.
		mLocationClient.start();
		checkVersion();
	}

	/**
	 * Stores every fix in IHDApplication for fetchShop and fetchNearestShop, and offers to
	 * reselect a shop when no city is stored, the city changes, or no coordinates were saved yet.
	 */
	public class MyLocationListener implements BDLocationListener {
		@Override
		public void onReceiveLocation(BDLocation location) {
			IHDApplication.getInstance().curLocation = location;
			String cityCode = IHDApplication.getInstance().getCityCode();
			// The first city code seen is saved before prompting, so a later fix in the same city
			// falls to the coordinate check instead.
			if (cityCode == null) {
				IHDApplication.getInstance().setCityCode(location.getCityCode());
				reSelectShop(location);
			} else {
				if (!cityCode.equals(location.getCityCode())) {
					reSelectShop(location);
				} else {
					String lastlatStr = IHDApplication.getInstance()
							.getLatitude();
					String lastlonStr = IHDApplication.getInstance()
							.getLongitude();
					if (lastlatStr == null || lastlonStr == null) {
						reSelectShop(location);
					}
				}
			}
		}
	}

	/**
	 * Configures high-accuracy location with address lookup and registers the listener; the client
	 * is created here, so any use of mLocationClient depends on this having run.
	 */
	private void InitLocation() {
		mLocationClient = new LocationClient(getApplicationContext());
		mMyLocationListener = new MyLocationListener();
		mLocationClient.registerLocationListener(mMyLocationListener);
		LocationClientOption option = new LocationClientOption();
		option.setLocationMode(LocationClientOption.LocationMode.Hight_Accuracy);// 设置定位模式
		option.setCoorType("bd09ll"); // 设置坐标类型
		option.setScanSpan(1);
		option.setIsNeedAddress(true);
		mLocationClient.setLocOption(option);
	}

	@Override
	protected void onStop() {
		// Stopping the client here is what onRestart's start call undoes.
		mLocationClient.stop();
		super.onStop();
	}

	/**
	 * Prompts at most once, guarded by a flag kept in IHDApplication. "Yes" opens the shop select
	 * screen; "no" falls back to the nearest shop only when no shop number is stored.
	 */
	private void reSelectShop(BDLocation location) {
		// 用来判断是选择提示一次.
		if (!IHDApplication.getInstance().isLocationPrompted()) {
			IHDApplication.getInstance().setLocationPrompted(true);
			new AlertDialog(this).builder()
					.setTitle("请选择便利店")
					.setMsg("无便利店或所在位置变化，是否重新选择附近便利店？")
					.setPositiveButton("是，重新选择", new OnClickListener() {
						@Override
						public void onClick(View v) {
							selectShop(null);
						}
					})
					.setNegativeButton("否", new OnClickListener() {

						@Override
						public void onClick(View v) {
							String shopnum = IHDApplication.getInstance()
									.getShopnum();
							if (shopnum == null || shopnum.length() == 0) {
								fetchNearestShop();
							}
						}
					}).show();

		}
	}

	/**
	 * Handles taps on menu children: group 0 opens search, other groups move the highlight, and
	 * the categories group also loads that category's first page.
	 */
	public class OnChildClickListenerImpl implements
			ExpandableListView.OnChildClickListener {
		@Override
		public boolean onChildClick(ExpandableListView parent, View convertView,
				int groupPosition, int childPosition, long id) {
			selectGroupPosition = groupPosition;
			selectChildPosition = childPosition;
			if (groupPosition == 0) {// 搜索
				searchItem();
			} else {
				TextView text_item = (TextView) convertView
						.findViewById(R.id.text_item);
				ImageView image_item = (ImageView) convertView
						.findViewById(R.id.image_item);
				String item = text_item.getText().toString();
				// The old row's highlight is undone before the new one is set, so only one child
				// looks selected.
				if (lastSelectView != null) {
					TextView last_text_item = (TextView) lastSelectView
							.findViewById(R.id.text_item);
					ImageView last_image_item = (ImageView) lastSelectView
							.findViewById(R.id.image_item);
					last_image_item.setVisibility(View.INVISIBLE);
					last_text_item.setTextColor(getResources().getColor(
							R.color.text_list_item_title));
				}
				image_item.setVisibility(View.VISIBLE);
				text_item.setTextColor(getResources().getColor(
						R.color.main_green));
				lastSelectView = convertView;
				lastSelectItem = item;
				// Choosing a category resets paging, hides the no-data text and installs an empty
				// StoreItemAdapter before fetching, so the reply's adapter check and cast succeed.
				if (groupPosition == MainLeftListAdapter.GROUP_CATEGORIES) {//第三组
					// 选择商品类型
					curCatnum = itemCats[childPosition];
					curPage = 1;
					mainList = SHOPITEM_LIST;
					text_nodata.setVisibility(View.GONE);
					storeItemAdapter = new StoreItemAdapter(MainActivity.this,
							1, new ArrayList<Item>());
					lv_main_itemlist.setAdapter(storeItemAdapter);
					fetchShopingItemList();// 商品
				}
			}

			// Returning false leaves the click unconsumed by this handler.
			return false;
		}
	}

	/**
	 * Group 0 opens search and group 1 loads promotions; the click is not consumed, so the list
	 * still expands or collapses the group.
	 */
	public class OnGroupClickListenerImpl implements
			ExpandableListView.OnGroupClickListener {
		@Override
		public boolean onGroupClick(ExpandableListView parent, View view,
				int groupPosition, long id) {
			if (groupPosition == 0) {// 搜索
				searchItem();
			} else if (groupPosition == 1) {
				fetchActives();
			}else if (groupPosition == 3) {
				fetchService();
			}
			return false;
		}
	}

	public class OnGroupCollapseListenerImpl implements
			ExpandableListView.OnGroupCollapseListener {
		@Override
		public void onGroupCollapse(int groupPosition) {
		}
	}

	public class onGroupExpandListenerImpl implements
			ExpandableListView.OnGroupExpandListener {
		@Override
		public void onGroupExpand(int groupPosition) {
			// Auto-loads the first category only after an active switched the shop (isActiveLink)
			// and nothing is highlighted yet. fetchShop sets isActiveLink before the category
			// response arrives, and fetchItemCat clears lastSelectView, so the expandGroup in
			// that response passes this check. The flag is then cleared, so later expansions leave
			// the list alone.
			if (groupPosition == MainLeftListAdapter.GROUP_CATEGORIES && lastSelectView == null && isActiveLink) {
				// itemCats is filled by fetchItemCat before it expands this group, so the first
				// category is index 0 of the current shop's list.
				if (itemCats.length > 0) {
					// 选择商品类型
					curCatnum = itemCats[0];
					curPage = 1;
					mainList = SHOPITEM_LIST;
					text_nodata.setVisibility(View.GONE);
					storeItemAdapter = new StoreItemAdapter(MainActivity.this,
							1, new ArrayList<Item>());
					lv_main_itemlist.setAdapter(storeItemAdapter);
					fetchShopingItemList();// 商品
					isActiveLink = false;
				}
			}
		}
	}

	static class ActivesViewHolder {
		ImageView image_active;
	}

	/**
	 * Adapter for promotions. Each row is an image; tapping it either switches to the promotion's
	 * shop or opens the promotion's details.
	 */
	public class ActivesAdapter extends ArrayAdapter<HashMap<String, Object>> {
		private LayoutInflater inflater;

		public ActivesAdapter(Context context, int resource,
				List<HashMap<String, Object>> objects) {
			super(context, resource, objects);
			inflater = LayoutInflater.from(context);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ActivesViewHolder holder = null;
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.row_main_actives_list,
						parent, false);
				holder = new ActivesViewHolder();
				holder.image_active = (ImageView) convertView
						.findViewById(R.id.image_active);

				holder.image_active.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View view) {
						int pos = (Integer) view.getTag();
						HashMap<String, Object> activeItem = getItem(pos);
						if (activeItem != null) {
							// 打开活动详细信息
							String shopnum = (String) activeItem.get("shopnum");
							// A promotion with a shop number switches the app to that shop through
							// fetchShop; without one, the whole map goes to ActiveDetailActivity.
							if (shopnum != null && shopnum.length() > 0) {
								// 切换到该店铺
								fetchShop(shopnum);
							} else {
								Intent intent = new Intent(MainActivity.this,
										ActiveDetailActivity.class);
								Bundle bundle = new Bundle();
								bundle.putSerializable("active", activeItem);
								intent.putExtras(bundle);
								startActivity(intent);
							}
						}
					}
				});
				convertView.setTag(holder);
			} else {
				holder = (ActivesViewHolder) convertView.getTag();
			}
			HashMap<String, Object> activeItem = getItem(position);
			String mp = (String) activeItem.get("mainimagepath");
			if (mp != null) {
				String headPicURI = "http://fs.store.example:6201/store/favourable/" + mp;
				imageLoader.displayImage(headPicURI, holder.image_active,
						options);
			}
			// The position is tagged on each bind for the click listener set at inflation.
			holder.image_active.setTag(position);
			return convertView;
		}
	}

	/**
	 * Asks the server for the shop nearest the current fix and stores it as the current shop;
	 * without a fix nothing is sent.
	 */
	public void fetchNearestShop() {
		BDLocation location = IHDApplication.getInstance().curLocation;
		if (location != null) {
			JSONObject jsParams = new JSONObject();
			try {
				jsParams.put("type", "queryNearestShop");
				jsParams.put("citycode", IHDApplication.getInstance()
						.getCityCode());
				jsParams.put("latitude", location.getLatitude());
				jsParams.put("longitude", location.getLongitude());
			} catch (JSONException e1) {
				e1.printStackTrace();
			}
			IHDHttpClient.postJson(this, "/dravodex/LoginService", jsParams,
					new JsonHttpResponseHandler() {
						@Override
						public void onSuccess(int statusCode, Header[] headers,
								JSONObject response) {
							try {
								String retCode = response.getString("code");
								// Unlike the other handlers, a null code counts as success here,
								// and any other code is dropped without a message.
								if (retCode == null
										|| retCode.equals("000000")) {
									JSONObject data = response
											.getJSONObject("data");
									// This reply uses upper-case field names, unlike
									// getShopDetail, so the two handlers cannot share their
									// parsing.
									String shopnum = IHDUtils.getJsonString(
											data, "SHOPNUM");
									IHDApplication.getInstance().setShopnum(
											shopnum);
									String shopname = IHDUtils.getJsonString(
											data, "SHOPNAME");
									IHDApplication.getInstance().setShopname(
											shopname);
									Double sendCharge = IHDUtils.getJsonDouble(
											data, "STARTCHARGE", 0D);
									IHDApplication.getInstance().setSendCharge(
											sendCharge.floatValue());
									Double freeCharge = IHDUtils.getJsonDouble(
											data, "FREECHARGE", 0D);
									IHDApplication.getInstance().setFreeCharge(
											freeCharge.floatValue());
									Double charge = IHDUtils.getJsonDouble(
											data, "CHARGE", 0D);
									IHDApplication.getInstance().setCharge(
											charge.floatValue());
									String scope = IHDUtils.getJsonString(data,
											"SCOPE");
									IHDApplication.getInstance()
											.setScope(scope);
									String starttime = IHDUtils.getJsonString(
											data, "STARTTIME");
									IHDApplication.getInstance().setStarttime(
											starttime);
									String endtime = IHDUtils.getJsonString(
											data, "ENDTIME");
									IHDApplication.getInstance()
											.setEndtime(endtime);
									String payoffline = IHDUtils
											.getJsonString(data, "PAYOFFLINE");
									IHDApplication.getInstance().setPayoffline(
											payoffline);
									String payonline = IHDUtils.getJsonString(
											data, "PAYONLINE");
									IHDApplication.getInstance().setPayonline(
											payonline);

									double latitude = location.getLatitude();
									double longitude = location.getLongitude();
									IHDApplication.getInstance().setAddress(
											location.getAddrStr());
									IHDApplication.getInstance().setCityCode(
											location.getCityCode());
									if (latitude != 0f && longitude != 0f) {
										IHDApplication.getInstance()
												.setLatitude(latitude + "");
										IHDApplication.getInstance()
												.setLongitude(longitude + "");
									}
									text_title.setText(IHDApplication
											.getInstance().getShopname());
									// Once the shop is stored, categories and promotions load just
									// as they do at start-up with a known shop.
									fetchItemCat();
									fetchActives();
								}
							} catch (JSONException e) {
								e.printStackTrace();
							}
						}

						@Override
						public void onFailure(int statusCode,
								Header[] headers, Throwable throwable,
								JSONObject errorResponse) {
							throwable.printStackTrace();
						}

						@Override
						public void onFailure(int statusCode,
								Header[] headers, String responseString,
								Throwable throwable) {
							throwable.printStackTrace();
						}
					});
		}
	}

	/**
	 * Asks the server for the latest app version and passes the details to updateVersion, which
	 * decides whether to show the dialog; errors are only logged.
	 */
	public void checkVersion() {
		JSONObject jsParams = new JSONObject();
		try {
			jsParams.put("type", "getAppVersion");
			jsParams.put("system", "1");
		} catch (JSONException e1) {
			e1.printStackTrace();
		}
		IHDHttpClient.postJson(
				this,
				"/dravodex/LoginService",
				jsParams, new JsonHttpResponseHandler() {
					@Override
					public void onSuccess(int statusCode, Header[] headers,
							JSONObject response) {
						try {
							String retCode = response.getString("code");
							if (retCode == null || retCode.equals("000000")) {
								JSONObject data = response
										.getJSONObject("data");
								// The server version is stored in IHDApplication and defaults to 1
								// when the field is missing.
								IHDApplication.getInstance().serverVersion = IHDUtils
										.getJsonInteger(data, "versioncode", 1);
								String versionname = IHDUtils.getJsonString(
										data, "versionname");
								String versionaddr = IHDUtils
										.getJsonStringNull(data, "versionaddr");
								String versionimprint = IHDUtils
										.getJsonString(data, "versionimprint");
								boolean mustupdate = IHDUtils.getJsonBoolean(
										data, "mustupdate");
								// A missing download address falls back to a fixed default.
								if (versionaddr == null) {
									versionaddr = "https://www.store.example/appdown/store.apk";
								}
								updateVersion(versionname, versionaddr,
										versionimprint, mustupdate);
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}

					@Override
					public void onFailure(int statusCode, Header[] headers,
							Throwable throwable, JSONObject errorResponse) {
						throwable.printStackTrace();
					}

					@Override
					public void onFailure(int statusCode, Header[] headers,
							String responseString, Throwable throwable) {
						throwable.printStackTrace();
					}
				});
	}

	/**
	 * Shows the update dialog only when the installed version number is lower than the server's.
	 * mustupdate only reveals a notice in the layout; the cancel button still dismisses the
	 * dialog.
	 */
	public void updateVersion(String versionname, final String versionaddr,
			String versionimprint, boolean mustupdate) {
		if (IHDApplication.getInstance().localVersion < IHDApplication
				.getInstance().serverVersion) {
			final Dialog dialog = new Dialog(this, R.style.CommonDialog);
			dialog.setContentView(R.layout.dialog_appstart_version);
			TextView text_curversion = (TextView) dialog
					.findViewById(R.id.text_curversion);
			TextView text_newversion = (TextView) dialog
					.findViewById(R.id.text_newversion);
			TextView text_verremark = (TextView) dialog
					.findViewById(R.id.text_verremark);
			LinearLayout layout_mustupdate = (LinearLayout) dialog
					.findViewById(R.id.layout_mustupdate);
			text_curversion
					.setText(IHDApplication.getInstance().localVersionName);
			text_newversion.setText(versionname);
			text_verremark.setText(versionimprint);
			if (mustupdate) {
				layout_mustupdate.setVisibility(View.VISIBLE);
			}
			Button btn_dialog_update = (Button) dialog
					.findViewById(R.id.btn_dialog_update);
			btn_dialog_update.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					downLoadApk(versionaddr);
				}
			});
			Button btn_dialog_cancel = (Button) dialog
					.findViewById(R.id.btn_dialog_cancel);
			btn_dialog_cancel.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					dialog.dismiss();
				}
			});
			// Touches outside do not dismiss the dialog, so the user must choose a button.
			dialog.setCanceledOnTouchOutside(false);
			dialog.show();
		}
	}

	/**
	 * Downloads the package on a background thread with a horizontal progress dialog, then
	 * installs it when the signature check passes; any failure posts DOWN_ERROR to handler for a
	 * toast.
	 */
	protected void downLoadApk(final String downUrl) {
		final ProgressDialog pd;
		pd = new ProgressDialog(this);
		pd.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		pd.setMessage("正在下载更新");
		pd.setCanceledOnTouchOutside(false);
		pd.show();

		new Thread() {
			@Override
			public void run() {
				try {

					// 对文件进行下载
					File file = DownLoadManager.getFileFromServer(downUrl, pd);
					sleep(3000);
					// Only a file whose package name and signatures match the installed app is
					// handed to the installer; otherwise the same error toast as a failed download
					// is shown.
					if (isSignedLikeThisApp(MainActivity.this, file)) {
						installApk(file);
					} else {
						Message msg = new Message();
						msg.what = DOWN_ERROR;
						handler.sendMessage(msg);
					}
					pd.dismiss(); // 结束掉进度条对话框
				} catch (Exception e) {
					pd.dismiss();
					Message msg = new Message();
					msg.what = DOWN_ERROR;
					handler.sendMessage(msg);
					e.printStackTrace();
				}
			}
		}.start();
	}

	/**
	 * Returns true only when the archive can be parsed, declares this app's package name, and
	 * carries signatures equal to the installed app's. Any parse failure or lookup failure yields
	 * false.
	 */
	static boolean isSignedLikeThisApp(Context context, File file) {
		try {
			PackageManager pm = context.getPackageManager();
			PackageInfo archive = pm.getPackageArchiveInfo(
					file.getAbsolutePath(), PackageManager.GET_SIGNATURES);
			PackageInfo installed = pm.getPackageInfo(context.getPackageName(),
					PackageManager.GET_SIGNATURES);
			if (archive == null || archive.signatures == null
					|| archive.signatures.length == 0
					|| !context.getPackageName().equals(archive.packageName)) {
				return false;
			}
			// Arrays.equals compares the two signature arrays element by element in order, so the
			// count and order must match too.
			return Arrays.equals(archive.signatures, installed.signatures);
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}

	// 安装apk
	protected void installApk(File file) {
		// Opens the downloaded file with the package-archive MIME type so the system installer
		// handles it.
		Intent intent = new Intent();
		intent.setAction(Intent.ACTION_VIEW);
		intent.setDataAndType(Uri.fromFile(file),
				"application/vnd.android.package-archive");
		startActivity(intent);
	}

	/**
	 * Message codes understood by handler below.
	 */
	private final int GET_UPDATEINFO_ERROR = 1;
	private final int DOWN_ERROR = 2;
	/**
	 * Receives error messages sent from the download thread and shows the toasts from the
	 * handler's thread.
	 */
	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case GET_UPDATEINFO_ERROR:
				// 获取新版本信息失败
				Toast.makeText(getApplicationContext(), "获取服务器更新信息失败", Toast.LENGTH_LONG)
						.show();
				break;
			case DOWN_ERROR:
				Toast.makeText(getApplicationContext(), "下载新版本失败", Toast.LENGTH_LONG).show();
				break;
			}
		}
	};
	
	/**
	 * isExit marks a first back press; mHandler clears it when the delayed message arrives two
	 * seconds later.
	 */
	private static boolean isExit = false;
	Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			isExit = false;
		}
	};
	
	// 两秒内连按两次返回键时按Home模式退到后台
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// A first back press sets isExit, shows a hint and schedules the reset; a second press
		// before the reset sends the task to the background instead of finishing the activity.
		if (keyCode == KeyEvent.KEYCODE_BACK){
			if (!isExit) {
				isExit = true;
				Toast.makeText(this, "再按一次退出程序", Toast.LENGTH_SHORT).show();
				mHandler.sendEmptyMessageDelayed(0, 2000);
			} else {
				moveTaskToBack(false);
			}
			return false;
		}
		return super.onKeyDown(keyCode, event);
	}
}
