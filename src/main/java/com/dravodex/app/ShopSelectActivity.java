/*
 * Lets the user pick a store and copies the chosen store's details, with the address and
 * coordinates used for the search, into the IHDApplication singleton before finishing with
 * RESULT_OK. onCreate starts a Baidu location client and also calls refreshAddress(null) at once,
 * which loads the saved address and coordinates so the lists can load before any fix arrives. Each
 * later fix calls refreshAddress with live data, which updates the shared latitude, longitude,
 * address and cityCode fields and sends two JSON POST requests that differ only in their "type"
 * value. Their results fill list_shop and list_othershop with HashMap rows drawn by
 * ShopListAdapter. A tap on list_othershop must be confirmed in a dialog before it is saved.
 */
package com.dravodex.app;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.dravodex.app.net.IHDHttpClient;
import com.dravodex.app.utils.IHDUtils;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.zf.iosdialog.widget.AlertDialog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ShopSelectActivity extends Activity{

	private static final int REQUEST_CODE_SELECTSHOP = 20;
	
	private TextView text_address;
	private ListView list_shop;
	private ListView list_othershop;
	
	/**
	 * Both coordinates start at 0.0, which the code treats as "no position known": selections skip
	 * saving them, and the saved-value path in refreshAddress parses a missing string as "0".
	 */
	private double latitude = 0.0F;
	private double longitude = 0.0F;
	/**
	 * Both stay null until a fix or the saved application values supply them; a null cityCode is
	 * then sent with the shop queries and saved with the selection.
	 */
	private String address;
	private String cityCode;
	
	/**
	 * Created in InitLocation, started in onCreate and stopped in onStop; nothing shown here
	 * starts it again.
	 */
	public LocationClient mLocationClient;
	
    public MyLocationListener mMyLocationListener;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_shopselect);
		// InitLocation must come before start() because it is what creates mLocationClient;
		// reversing the two would call start on null.
		InitLocation();
		mLocationClient.start();
		
		// text_address is looked up before refreshAddress(null) at the end of onCreate, which
		// writes to it.
		text_address = (TextView)findViewById(R.id.text_address);
		list_shop = (ListView)findViewById(R.id.list_shop);
		list_shop.setOnItemClickListener(new AdapterView.OnItemClickListener() {// 添加点击

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				// The row item is one of the HashMaps built in fetchShopList, so the keys read
				// below are the ones put there.
				HashMap<String, Object> shop = (HashMap<String, Object>)parent.getItemAtPosition(position);
				if(shop != null) {
					String shopnum = (String)shop.get("SHOPNUM");
					IHDApplication.getInstance().setShopnum(shopnum);
					String shopname = (String)shop.get("SHOPNAME");
					IHDApplication.getInstance().setShopname(shopname);
					// fetchShopList stores STARTCHARGE, FREECHARGE and CHARGE through
					// getJsonDouble with a default of 0, and each is narrowed to float before
					// being saved.
					Double sendCharge = (Double)(shop.get("STARTCHARGE") == null ? 0 :shop.get("STARTCHARGE"));
					IHDApplication.getInstance().setSendCharge(sendCharge.floatValue());
					Double freeCharge = (Double)(shop.get("FREECHARGE") == null ? 0 : shop.get("FREECHARGE"));
					IHDApplication.getInstance().setFreeCharge(freeCharge.floatValue());
					Double charge = (Double)(shop.get("CHARGE") == null ? 0 : shop.get("CHARGE"));
					IHDApplication.getInstance().setCharge(charge.floatValue());
					String scope = (String)shop.get("SCOPE");
					IHDApplication.getInstance().setScope(scope);
					String starttime = (String)shop.get("STARTTIME");
					IHDApplication.getInstance().setStarttime(starttime);
					String endtime = (String)shop.get("ENDTIME");
					IHDApplication.getInstance().setEndtime(endtime);
					String payoffline = (String)shop.get("PAYOFFLINE");
					IHDApplication.getInstance().setPayoffline(payoffline);
					String payonline = (String)shop.get("PAYONLINE");
					IHDApplication.getInstance().setPayonline(payonline);
					
					// The address and city code are saved with the shop; coordinates are saved
					// only when both are nonzero, so a search made without a position leaves the
					// stored ones as they were.
					IHDApplication.getInstance().setAddress(address);
					IHDApplication.getInstance().setCityCode(cityCode);
					if(latitude != 0.0F && longitude != 0.0F) {
						IHDApplication.getInstance().setLatitude(latitude + "");
						IHDApplication.getInstance().setLongitude(longitude + "");
					}
					// RESULT_OK tells the caller a shop was chosen; leaving through back() sets no
					// result, so the caller gets Android's default RESULT_CANCELED.
					setResult(RESULT_OK);
					finish();
				}
			}
			
		});
		list_othershop = (ListView)findViewById(R.id.list_othershop);
		list_othershop.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				// Declared final because the dialog's positive-button listener reads it after this
				// method returns.
				final HashMap<String, Object> shop = (HashMap<String, Object>)parent.getItemAtPosition(position);
				if(shop != null) {
					// Rows in this list are only saved after confirmation; the negative button
					// does nothing, so the dialog closes and the activity stays open.
					new AlertDialog(ShopSelectActivity.this).builder()   
					   .setTitle("选择便利店")  
					   .setMsg("您目前选择的便利店超出配送范围，我们不能保证商家是否配送。")  
					   .setPositiveButton("确定", new View.OnClickListener() {   
						   @Override   
					       public void onClick(View v) {  
							   // These writes copy the nearby-list handler field by field, so a
							   // field added to one selection path has to be added to the other
							   // too.
							   String shopnum = (String)shop.get("SHOPNUM");
							   IHDApplication.getInstance().setShopnum(shopnum);
							   String shopname = (String)shop.get("SHOPNAME");
							   IHDApplication.getInstance().setShopname(shopname);
							   Double sendCharge = (Double)(shop.get("STARTCHARGE") == null ? 0 :shop.get("STARTCHARGE"));
							   IHDApplication.getInstance().setSendCharge(sendCharge.floatValue());
							   Double freeCharge = (Double)(shop.get("FREECHARGE") == null ? 0 : shop.get("FREECHARGE"));
							   IHDApplication.getInstance().setFreeCharge(freeCharge.floatValue());
							   Double charge = (Double)(shop.get("CHARGE") == null ? 0 : shop.get("CHARGE"));
							   IHDApplication.getInstance().setCharge(charge.floatValue());
							   String scope = (String)shop.get("SCOPE");
							   IHDApplication.getInstance().setScope(scope);
							   String starttime = (String)shop.get("STARTTIME");
							   IHDApplication.getInstance().setStarttime(starttime);
							   String endtime = (String)shop.get("ENDTIME");
							   IHDApplication.getInstance().setEndtime(endtime);
							   String payoffline = (String)shop.get("PAYOFFLINE");
							   IHDApplication.getInstance().setPayoffline(payoffline);
							   String payonline = (String)shop.get("PAYONLINE");
							   IHDApplication.getInstance().setPayonline(payonline);
							   
							   IHDApplication.getInstance().setAddress(address);
							   IHDApplication.getInstance().setCityCode(cityCode);
							   if(latitude != 0.0F && longitude != 0.0F) {
								   IHDApplication.getInstance().setLatitude(latitude + "");
								   IHDApplication.getInstance().setLongitude(longitude + "");
							   }
							   setResult(RESULT_OK);
							   finish();
					       }   
					   })   
					   .setNegativeButton("取消", new View.OnClickListener() {

						@Override
						public void onClick(View v) {
						}}).show(); 
				}
			}});
		
		// Passing null makes refreshAddress use the values saved in the application, so both lists
		// load right away; the first fix then calls refreshAddress again and both lists reload.
		refreshAddress(null);
		
	}
	
	/**
	 * 获取附近商家列表
	 */
	public void fetchShopList() {
		// The request uses whatever the fields hold right now, so before any fix or saved value it
		// sends coordinates 0.0; org.json drops a key put with a null value, so a null cityCode
		// leaves "citycode" out.
		JSONObject jsParams = new JSONObject();
		try {
			jsParams.put("type", "queryNearShop");
			jsParams.put("latitude", latitude);
			jsParams.put("longitude", longitude);
			jsParams.put("distance", 1);
			jsParams.put("citycode", cityCode);
		} catch (JSONException e1) {
			e1.printStackTrace();
		}
		IHDHttpClient.postJson(this, "/dravodex/LoginService", jsParams, new JsonHttpResponseHandler() {
	        @Override
	        public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
               try {
            	    String retCode = response.getString("code");
            	    // getString throws JSONException when "code" is missing, which lands in the
            	    // catch below and shows the network error instead of a server message.
            	    if (retCode == null || retCode.equals("000000")) {
            	    	JSONArray dataArray = response.getJSONArray("data");
            	    	int len = dataArray.length();
            	    	// Every row is a fresh map with the same keys; numeric fields other than
            	    	// LATITUDE and LONGITUDE get a default of 0 so the adapter and the click
            	    	// handlers can unbox them.
            	    	List<HashMap<String, Object>> tmpList = new ArrayList<HashMap<String, Object>>();
            	    	for(int i = 0; i < len; i++) {
            	    		JSONObject jsonObject = dataArray.getJSONObject(i);
            	    		HashMap<String, Object> shop = new HashMap<String, Object>();
            	    		shop.put("SHOPNUM", IHDUtils.getJsonString(jsonObject, "SHOPNUM"));
            	    		shop.put("SHOPNAME", IHDUtils.getJsonString(jsonObject, "SHOPNAME"));
            	    		shop.put("SHOPADDR", IHDUtils.getJsonString(jsonObject, "SHOPADDR"));
            	    		shop.put("SCOPE", IHDUtils.getJsonString(jsonObject, "SCOPE"));
            	    		shop.put("STARTCHARGE", IHDUtils.getJsonDouble(jsonObject, "STARTCHARGE", Double.valueOf(0)));
            	    		shop.put("FREECHARGE", IHDUtils.getJsonDouble(jsonObject, "FREECHARGE", Double.valueOf(0)));
            	    		shop.put("CHARGE", IHDUtils.getJsonDouble(jsonObject, "CHARGE", Double.valueOf(0)));
            	    		shop.put("PHONENUM", IHDUtils.getJsonString(jsonObject, "PHONENUM"));
            	    		shop.put("DISTANCE", IHDUtils.getJsonDouble(jsonObject, "DISTANCE", Double.valueOf(0)));
            	    		shop.put("LATITUDE", IHDUtils.getJsonDouble(jsonObject, "LATITUDE"));
            	    		shop.put("LONGITUDE", IHDUtils.getJsonDouble(jsonObject, "LONGITUDE"));
            	    		shop.put("STARTTIME", IHDUtils.getJsonString(jsonObject, "STARTTIME"));
            	    		shop.put("ENDTIME", IHDUtils.getJsonString(jsonObject, "ENDTIME"));
            	    		// WHOLECITY defaults to 0, which makes ShopListAdapter show the
            	    		// distance for the row.
            	    		shop.put("WHOLECITY", IHDUtils.getJsonInteger(jsonObject, "WHOLECITY", Integer.valueOf(0)));
            	    		shop.put("PAYOFFLINE", IHDUtils.getJsonStringNull(jsonObject, "PAYOFFLINE"));
            	    		shop.put("PAYONLINE", IHDUtils.getJsonStringNull(jsonObject, "PAYONLINE"));
            	    		
            	    		tmpList.add(shop);
            	    	}
            	    	// A new adapter replaces the old one on every response, so each fix
            	    	// rebuilds the list. The resource id 1 is never used to build rows because
            	    	// ShopListAdapter overrides getView.
            	    	list_shop.setAdapter(new ShopListAdapter(ShopSelectActivity.this, 1, tmpList));
            	    } else {
            	    	// getString throws if "message" is absent, sending this case to the catch
            	    	// as well.
            	    	String message = response.getString("message");
                		IHDUtils.showMessage(message);
            	    }
               } catch (JSONException e) {
                	// A malformed body is reported with the same message as a failed request.
                	e.printStackTrace();
                	IHDUtils.showNetErrorMessage();
               }
	        }

	        // The handler calls one of these two overloads depending on whether the error body
	        // parses as a JSON object; both show the same network error.
	        @Override
	        public void onFailure(int statusCode, Header[] headers, Throwable throwable,
	                          JSONObject errorResponse) {
	        	IHDUtils.showNetErrorMessage();
	        }
	        
	        @Override 
	        public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) { 
	        	IHDUtils.showNetErrorMessage();
	        }
		});
	}
	
	/**
	 * 查询十公里外的其他商家信息
	 */
	public void fetchOtherShopList() {
		// Same request as fetchShopList except for the "type" value, so both queries always go out
		// with the same position, distance and city.
		JSONObject jsParams = new JSONObject();
		try {
			jsParams.put("type", "queryOutside10Shop");
			jsParams.put("latitude", latitude);
			jsParams.put("longitude", longitude);
			jsParams.put("distance", 1);
			jsParams.put("citycode", cityCode);
		} catch (JSONException e1) {
			e1.printStackTrace();
		}
		IHDHttpClient.postJson(this, "/dravodex/LoginService", jsParams, new JsonHttpResponseHandler() {
	        @Override
	        public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
               try {
            	    String retCode = response.getString("code");
            	    // Handles the response the same way as fetchShopList, but fills
            	    // list_othershop and shows its section when it has shops.
            	    if (retCode == null || retCode.equals("000000")) {
            	    	JSONArray dataArray = response.getJSONArray("data");
            	    	int len = dataArray.length();
            	    	List<HashMap<String, Object>> tmpList = new ArrayList<HashMap<String, Object>>();
            	    	for(int i = 0; i < len; i++) {
            	    		JSONObject jsonObject = dataArray.getJSONObject(i);
            	    		HashMap<String, Object> shop = new HashMap<String, Object>();
            	    		shop.put("SHOPNUM", IHDUtils.getJsonString(jsonObject, "SHOPNUM"));
            	    		shop.put("SHOPNAME", IHDUtils.getJsonString(jsonObject, "SHOPNAME"));
            	    		shop.put("SHOPADDR", IHDUtils.getJsonString(jsonObject, "SHOPADDR"));
            	    		shop.put("SCOPE", IHDUtils.getJsonString(jsonObject, "SCOPE"));
            	    		shop.put("STARTCHARGE", IHDUtils.getJsonDouble(jsonObject, "STARTCHARGE", Double.valueOf(0)));
            	    		shop.put("FREECHARGE", IHDUtils.getJsonDouble(jsonObject, "FREECHARGE", Double.valueOf(0)));
            	    		shop.put("CHARGE", IHDUtils.getJsonDouble(jsonObject, "CHARGE", Double.valueOf(0)));
            	    		shop.put("PHONENUM", IHDUtils.getJsonString(jsonObject, "PHONENUM"));
            	    		shop.put("DISTANCE", IHDUtils.getJsonDouble(jsonObject, "DISTANCE", Double.valueOf(0)));
            	    		shop.put("LATITUDE", IHDUtils.getJsonDouble(jsonObject, "LATITUDE"));
            	    		shop.put("LONGITUDE", IHDUtils.getJsonDouble(jsonObject, "LONGITUDE"));
            	    		shop.put("STARTTIME", IHDUtils.getJsonString(jsonObject, "STARTTIME"));
            	    		shop.put("ENDTIME", IHDUtils.getJsonString(jsonObject, "ENDTIME"));
            	    		shop.put("WHOLECITY", IHDUtils.getJsonInteger(jsonObject, "WHOLECITY", Integer.valueOf(0)));
            	    		shop.put("PAYOFFLINE", IHDUtils.getJsonStringNull(jsonObject, "PAYOFFLINE"));
            	    		shop.put("PAYONLINE", IHDUtils.getJsonStringNull(jsonObject, "PAYONLINE"));
            	    		
            	    		tmpList.add(shop);
            	    	}
            	    	list_othershop.setAdapter(new ShopListAdapter(ShopSelectActivity.this, 1, tmpList));
            	    	// Only this list hides its section when empty: with len 0 the layout is
            	    	// GONE, with one or more rows it is VISIBLE.
            	    	findViewById(R.id.layout_showmore).setVisibility(len > 0 ? View.VISIBLE : View.GONE);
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
	        public void onFailure(int statusCode, Header[] headers, Throwable throwable,
	                          JSONObject errorResponse) {
	        	IHDUtils.showNetErrorMessage();
	        }
	        
	        @Override 
	        public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) { 
	        	IHDUtils.showNetErrorMessage();
	        }
		});
	}
	
	/**
	 * 重新定位
	 */
	public void reLocation(View v) {
		
	}
	
	/**
	 * Public and taking a View so a layout can bind it by name as a click handler.
	 */
	public void back(View v) {
		finish();
	}
	
	/**
	 * Only configures and registers the client; starting it is left to onCreate.
	 */
	private void InitLocation(){
		mLocationClient = new LocationClient(getApplicationContext());     //声明LocationClient类
		mMyLocationListener = new MyLocationListener();
		mLocationClient.registerLocationListener(mMyLocationListener);    //注册监听函数
	    LocationClientOption option = new LocationClientOption();
	    option.setLocationMode(LocationClientOption.LocationMode.Hight_Accuracy);//设置定位模式
	    option.setOpenGps(true);                            //打开GPS
	    // The coordinates sent to the server and saved with a selection are in this coordinate
	    // system.
	    option.setCoorType("bd09ll");                     //返回的定位结果是百度经纬度
	    // A span below 1000 ms asks the client for a single fix rather than periodic ones. Every
	    // fix calls refreshAddress and so sends the shop queries again.
	    option.setScanSpan(1);                             //设置发起定位请求的间隔时间
	    // Needed because refreshAddress reads getAddrStr and getCityCode from each fix.
	    option.setIsNeedAddress(true);                    //返回的定位结果包含地址信息
	    mLocationClient.setLocOption(option);
	}
	
	@Override
	protected void onStop() {
	    // Stopping here ends the repeated refreshAddress calls, and with them the shop requests,
	    // while the screen is not visible.
	    mLocationClient.stop();                           //停止定位服务
		super.onStop();
	}
	
	/**
	 * 刷新地址信息
	 */
	public void refreshAddress(BDLocation location) {
        if(location != null) {
        	// Every fix is stored globally, even one whose address or city code is null.
        	IHDApplication.getInstance().curLocation = location;   //记录到全局变量中
        	// A fix without an address or a city (no permission or no network) keeps the ones
        	// stored, so they are not queried or saved as null.
        	if(location.getAddrStr() != null)
        		address = location.getAddrStr();
        	if(location.getCityCode() != null)
        		cityCode = location.getCityCode();
        	// The coordinates are always taken from the fix, unlike the address and city code
        	// above.
        	latitude = location.getLatitude();
        	longitude = location.getLongitude();
        } else {
        	// Restores the values saved by an earlier selection; a null coordinate string becomes
        	// "0" and so parses to 0.0, for example a saved "30.5" gives 30.5 while no saved value
        	// gives 0.0, and a non-numeric string would throw NumberFormatException.
        	address = IHDApplication.getInstance().getAddress();
        	cityCode = IHDApplication.getInstance().getCityCode();
        	String latitudeStr = IHDApplication.getInstance().getLatitude();
        	String longitudeStr = IHDApplication.getInstance().getLongitude();
        	if(latitudeStr == null) {
        		latitudeStr = "0";
        	}
        	latitude = Double.parseDouble(latitudeStr);
        	if(longitudeStr == null) {
        		longitudeStr = "0";
        	}
        	longitude = Double.parseDouble(longitudeStr);
        }
        
        // Without an address string the text that is already shown stays.
        if(address != null)
            text_address.setText(address);
        // Both requests go out on every call and may answer in either order; each response only
        // touches its own list.
        fetchShopList();
        fetchOtherShopList();
	}
	
	/**
	 * Each fix goes straight to refreshAddress, so every callback re-queries both shop lists.
	 */
	public class MyLocationListener implements BDLocationListener {
		@Override
		public void onReceiveLocation(BDLocation location) {
			refreshAddress(location);
		}
	}
	
	
	/**
	 * Holds the HashMap rows from the two fetch methods and draws them into row_shop_select views.
	 */
	public class ShopListAdapter extends ArrayAdapter<HashMap<String, Object>> {
		 private LayoutInflater          inflater;
		 public ShopListAdapter(Context context, int textViewResourceId,
				List<HashMap<String, Object>> objects) {
			super(context, textViewResourceId, objects);		
	     	inflater = LayoutInflater.from(context);
		 }
		 
		 /**
		  * New rows are inflated once and their child views cached in a holder kept as the view's
		  * tag; recycled rows reuse that holder, so every field below must be set on every call to
		  * overwrite the previous row's content.
		  */
		 public View getView(int position, View convertView, ViewGroup parent) {
			 ShopListViewHolder holder;
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.row_shop_select, parent, false);
				holder = new ShopListViewHolder();
				holder.text_shop = (TextView) convertView.findViewById(R.id.text_shop);
				holder.text_distance = (TextView) convertView.findViewById(R.id.text_distance);
				holder.text_chage = (TextView) convertView.findViewById(R.id.text_chage);
				holder.image_selected = (ImageView) convertView.findViewById(R.id.image_selected);
				holder.text_time = (TextView) convertView.findViewById(R.id.text_time);
				holder.text_scope = (TextView) convertView.findViewById(R.id.text_scope);

				convertView.setTag(holder);
			} else {
				holder = (ShopListViewHolder) convertView.getTag();
			}
			HashMap<String, Object> shopLine = getItem(position);
			holder.text_shop.setText((String)shopLine.get("SHOPNAME"));
			
			// Unboxes WHOLECITY (0 by default) and shows a distance only when it is 0. DISTANCE is
			// formatted as kilometres above 1 and as metres otherwise: 1.2345 gives "1.23公里",
			// 0.256 gives "256米", and exactly 1 gives "1000米".
			int wholecity = (Integer)shopLine.get("WHOLECITY");
			if(wholecity == 0) {
				Double dis = (Double)shopLine.get("DISTANCE");
				if (dis > 1) {
					holder.text_distance.setText(""+ String.format("%.2f公里", dis));
				} else {
					holder.text_distance.setText(""+ String.format("%.0f米", dis * 1000));
				}
			} else {
				holder.text_distance.setText("");
			}
			// The row whose SHOPNUM matches the shop already saved in the application gets the
			// selected icon, so a previous choice shows as checked.
			String shopnum = (String)shopLine.get("SHOPNUM");
			if(shopnum.equals(IHDApplication.getInstance().getShopnum())) {
				holder.image_selected.setImageDrawable(getResources().getDrawable(R.drawable.selected));
			} else {
				holder.image_selected.setImageDrawable(getResources().getDrawable(R.drawable.unselected));
			}
			// The charge line shows STARTCHARGE, not CHARGE: 0 or less shows the free-delivery
			// text, and 20.0 shows "起送金额:¥20.0" because String.valueOf keeps the decimal.
			double charge = (Double)shopLine.get("STARTCHARGE");
			if(charge <= 0) {
                holder.text_chage.setText("免费配送");
			} else {
                holder.text_chage.setText("起送金额:¥" + String.valueOf(charge));
			}
			// String concatenation turns a null STARTTIME or ENDTIME into the text "null".
			holder.text_time.setText("时间: " + (String)shopLine.get("STARTTIME") + "-" + (String)shopLine.get("ENDTIME"));
			holder.text_scope.setText("送货范围: " + (String)shopLine.get("SCOPE"));
			
			return convertView;
		 }
	}
		
	/**
	 * Caches the row's child views so getView looks them up once per inflated row rather than on
	 * every bind.
	 */
	static class ShopListViewHolder {  
		TextView text_shop;
		TextView text_shopaddr;
		TextView text_distance;
		TextView text_chage;
		TextView text_time;
		TextView text_scope;
		ImageView image_selected;
	} 
	 
}
