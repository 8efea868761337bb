/*
 * Keeps per-process app state. onCreate publishes the instance and context in static fields, sets
 * up the image loader, the push service and the app directories, then reads the installed version.
 * Most settings share one pattern: a getter loads its key from the default preferences into a
 * field only while that field is null, and a setter writes the key with a synchronous commit and
 * updates the field only if the commit succeeds. The cart is a serialized StoreOrder under one
 * key, reloaded whenever the in-memory cart is null or has a zero order count. The last order
 * date, the location-prompt flag and the main activity live only in memory.
 */
package com.dravodex.app;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.preference.PreferenceManager;

import cn.jpush.android.api.JPushInterface;

import com.baidu.location.BDLocation;
import com.dravodex.app.domain.StoreOrder;
import com.dravodex.app.utils.IHDUtils;
import com.dravodex.app.utils.PathUtil;
import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;

import java.io.IOException;
import java.io.StreamCorruptedException;

/**
 * Process-wide holder for login, shop and location settings, read and written through the default
 * SharedPreferences, and for the shopping cart, kept in a separate "SHOPORDER" preferences file.
 * Each getter but isFirst caches its value in a field after the first read, so a change made to
 * the same keys outside this class is not seen until the process restarts.
 */
public class IHDApplication extends Application {

	/**
	 * Set in onCreate; every preference getter and setter passes it to PreferenceManager, so they
	 * only work once onCreate has run.
	 */
	public static Context applicationContext;
	private static IHDApplication instance;
	public String UUID;
	private boolean isFirst=false;
	/**
	 * Keys for the default preferences; the other settings use string literals, which must match
	 * exactly between each getter and its setter.
	 */
	private final String PREF_MOBILENUM="mobilenum";
	private String mobilenum=null;
	private final String PREF_USERTYPE="userType";
	private String userType=null;
	private final String PREF_SHOPNUM="shopnum";
	private String shopnum=null;
	private final String PREF_ADMIN_SHOPNUM="adminShopnum";
	private String adminShopnum=null;
	private String adminShopname=null;
	/**
	 * Boxed so that null can mean "not loaded yet"; once a getter has read a value, even the 0
	 * default, it is kept for the life of the process.
	 */
	private Float sendCharge;
	private Float freeCharge;
	private Float charge;
	private String shopname;
	private String scope;
	private String starttime;
	private String endtime;
	private String payoffline;
	private String payonline;
	private String cityCode=null;
	private String address;
	private String latitude;
	private String longitude;
	/**
	 * Starts non-null, so removeShopcart can clear it in place even before any cart has been set
	 * or restored.
	 */
	private StoreOrder storeOrder = new StoreOrder(); // cached shopping cart, persisted in "SHOPORDER"
	/**
	 * Memory only: 0 after every process start until setLastOrderDate is called.
	 */
	private Long lastOrderDate = 0L;
	private BaseActivity mainActivity;

	/**
	 * These defaults remain if initVersion cannot find the package info.
	 */
	public int localVersion = 1;
	public String localVersionName = "1.0";
	public int serverVersion = 1;
	public BDLocation curLocation;
	/**
	 * Memory only, so it is false again after each process start.
	 */
	private boolean isLocationPrompted = false;

	@Override
	public void onCreate() {
		super.onCreate();
		// Assigned before any setup below, so code run during onCreate can already reach the
		// preferences through this class.
		applicationContext=this;
		instance=this;
		
		// image loader setup
		ImageLoaderConfiguration config=new ImageLoaderConfiguration.Builder(this)
		.threadPriority(Thread.NORM_PRIORITY-2)
		.denyCacheImageMultipleSizesInMemory()
		.diskCacheFileNameGenerator(new Md5FileNameGenerator())
		.diskCacheSize(50*1024*1024)// 50 MB disk cache
		.tasksProcessingOrder(QueueProcessingType.LIFO)
		.writeDebugLogs()
		.build(); 
		// The loader uses threads at priority 3 (NORM_PRIORITY 5 minus 2), keeps one size per
		// image in memory, uses MD5 hashes as cache file names, caps the disk cache at 52,428,800
		// bytes and loads the most recently queued request first. It must be initialized before
		// any image is displayed.
		ImageLoader.getInstance().init(config);
		
		// JPush setup
        JPushInterface.setDebugMode(true); 
        // Push is started with debug logging turned on.
        JPushInterface.init(this);
        
        PathUtil.getInstance().initDirs(this);
        
		// Runs last; its failure only leaves the default version values in place.
		initVersion();
		
	}
	
	/**
	 * Returns null until onCreate has run.
	 */
	public static IHDApplication getInstance(){
		return instance;
	}
	
	/**
	 * Reads the installed version code and name.
	 */
	public void initVersion() {
		try {
			// Flags 0 asks for basic package info only; a NameNotFoundException is printed and
			// leaves both fields unchanged.
			PackageInfo info = getApplicationContext().getPackageManager().getPackageInfo(getPackageName(), 0);
			localVersion = info.versionCode;
			localVersionName = info.versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * With no stored key, the field stays null, so each call reads the preferences again until a
	 * number is saved.
	 */
	public String getMobilenum(){
		if(mobilenum==null){
			SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(applicationContext);
			mobilenum=preferences.getString(PREF_MOBILENUM, null);
		}
		return mobilenum;
	}

	/**
	 * commit writes synchronously on the calling thread. If it fails, the field keeps its old
	 * value. Passing null removes the key, and the next read returns null.
	 */
	public void setMobilenum(String mobilenum){
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(applicationContext);
		SharedPreferences.Editor editor = preferences.edit();
		if (editor.putString(PREF_MOBILENUM, mobilenum).commit()) {
			this.mobilenum=mobilenum;
		}
	}
	
	public String getUserType(){
		if(userType==null){
			SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(applicationContext);
			// Falls back to "0" when the key is missing, including after logout has removed it.
			userType=preferences.getString(PREF_USERTYPE, "0");
		}
		return userType;
	}

	public void setUserType(String userType){
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(applicationContext);
		SharedPreferences.Editor editor = preferences.edit();
		if (editor.putString(PREF_USERTYPE, userType).commit()) {
			this.userType=userType;
		}
	}
	
	/**
	 * Same lazy read as getMobilenum: a null result is not cached.
	 */
	public String getShopnum(){
		if(shopnum==null){
			SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(applicationContext);
			shopnum=preferences.getString(PREF_SHOPNUM, null);
		}
		return shopnum;
	}

	public void setShopnum(String shopnum){
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(applicationContext);
		SharedPreferences.Editor editor = preferences.edit();
		if (editor.putString(PREF_SHOPNUM, shopnum).commit()) {
			this.shopnum=shopnum;
		}
	}
	
	/**
	 * The key is the literal "shopname"; it is cleared by logout.
	 */
	public String getShopname(){
		if(shopname==null){
			SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(applicationContext);
			shopname=preferences.getString("shopname", null);
		}
		return shopname;
	}

	public void setShopname(String shopname){
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(applicationContext);
		SharedPreferences.Editor editor = preferences.edit();
		if (editor.putString("shopname", shopname).commit()) {
			this.shopname=shopname;
		}
	}
	
	public String getScope(){
		if(scope==null){
			SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(applicationContext);
			scope=preferences.getString("scope", null);
		}
		return scope;
	}

	public void setScope(String scope){
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(applicationContext);
		SharedPreferences.Editor editor = preferences.edit();
		if (editor.putString("scope", scope).commit()) {
			this.scope=scope;
		}
	}

		/**
		 * Start and end times are stored as plain strings with no format check.
		 */
		public String getStarttime() {
			if (starttime == null) {
				SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(applicationContext);
				starttime = preferences.getString("starttime", null);
			}
			return starttime;
		}

		public void setStarttime(String starttime) {
			SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(applicationContext);
			SharedPreferences.Editor editor = preferences.edit();
			if (editor.putString("starttime", starttime).commit()) {
				this.starttime = starttime;
			}
		}
		
		public String getEndtime() {
			if (endtime == null) {
				SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(applicationContext);
				endtime = preferences.getString("endtime", null);
			}
			return endtime;
		}

		public void setEndtime(String endtime) {
			SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(applicationContext);
			SharedPreferences.Editor editor = preferences.edit();
			if (editor.putString("endtime", endtime).commit()) {
				this.endtime = endtime;
			}
		}
		
	/**
	 * A missing key and a stored 0 both read as 0F; either way the value is cached from then on.
	 */
	public Float getSendCharge(){
		if(sendCharge==null){
			SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(applicationContext);
			sendCharge=preferences.getFloat("sendCharge", 0F);
		}
		return sendCharge;
	}

	/**
	 * The Float is unboxed for putFloat, so passing null throws NullPointerException before
	 * anything is written. The same holds for setFreeCharge and setCharge.
	 */
	public void setSendCharge(Float sendCharge){
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(applicationContext);
		SharedPreferences.Editor editor = preferences.edit();
		if (editor.putFloat("sendCharge", sendCharge).commit()) {
			this.sendCharge=sendCharge;
		}
	}
	
	public Float getFreeCharge(){
		if(freeCharge==null){
			SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(applicationContext);
			freeCharge=preferences.getFloat("freeCharge", 0F);
		}
		return freeCharge;
	}

	public void setFreeCharge(Float freeCharge){
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(applicationContext);
		SharedPreferences.Editor editor = preferences.edit();
		if (editor.putFloat("freeCharge", freeCharge).commit()) {
			this.freeCharge=freeCharge;
		}
	}
	
	public Float getCharge(){
		if(charge==null){
			SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(applicationContext);
			charge=preferences.getFloat("charge", 0F);
		}
		return charge;
	}

	public void setCharge(Float charge){
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(applicationContext);
		SharedPreferences.Editor editor = preferences.edit();
		if (editor.putFloat("charge", charge).commit()) {
			this.charge=charge;
		}
	}

	// stores the shopping cart, serialized into a string
	public void setStoreOrder(StoreOrder storeOrder) {
		// The field is replaced before serializing. If serialization throws IOException, memory
		// holds the new cart while the file keeps the previous one. The commit result is not
		// checked.
		this.storeOrder = storeOrder;
		SharedPreferences mySharedPreferences = getSharedPreferences("SHOPORDER", Context.MODE_PRIVATE);
		SharedPreferences.Editor edit = mySharedPreferences.edit();
		try {
			String shopcart = IHDUtils.Object2String(storeOrder);
			edit.putString("shopcart", shopcart);
			edit.commit();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	// empties the shopping cart
	public void removeShopcart() {
		// Clears the current object in place, so any caller holding this same reference also sees
		// an empty cart; a null field throws NullPointerException here.
		this.storeOrder.getItemLine().clear();
		this.storeOrder.setOrderCount(0);
		this.storeOrder.setTotalCost(0D);
		SharedPreferences mySharedPreferences = getSharedPreferences("SHOPORDER", Context.MODE_PRIVATE);
		SharedPreferences.Editor edit = mySharedPreferences.edit();
		// The key is removed before getStoreOrder runs, so the reload finds no saved string and
		// keeps the emptied object instead of restoring the old cart.
		edit.remove("shopcart");
		edit.commit();
		getStoreOrder();
	}

	// returns the shopping cart, restoring it from preferences when empty
	public StoreOrder getStoreOrder() {
		SharedPreferences sharedPreferences = getSharedPreferences("SHOPORDER", Context.MODE_PRIVATE);
		// Reloads only when the in-memory cart is null or its count is 0. For example, a cart with
		// count 3 is returned as is. With no saved string, or if deserialization throws, the
		// current field, which may be null, is returned.
		if (storeOrder == null || storeOrder.getOrderCount() == 0) {
			String shopcart = sharedPreferences.getString("shopcart", null);
			if (shopcart != null) {
				try {
					// Replaces the field with the deserialized object, so earlier references to
					// the old cart no longer match the returned one.
					storeOrder = (StoreOrder) IHDUtils.String2Object(shopcart);
				} catch (StreamCorruptedException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				} catch (ClassNotFoundException e) {
					e.printStackTrace();
				}
			}
		}
		return storeOrder;
	}
	
	public String getAdminShopnum(){
		if(adminShopnum==null){
			SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(applicationContext);
			adminShopnum=preferences.getString(PREF_ADMIN_SHOPNUM, null);
		}
		return adminShopnum;
	}

	/**
	 * Written with its own key, separate from the customer shop number; logout clears both.
	 */
	public void setAdminShopnum(String adminShopnum){
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(applicationContext);
		SharedPreferences.Editor editor = preferences.edit();
		if (editor.putString(PREF_ADMIN_SHOPNUM, adminShopnum).commit()) {
			this.adminShopnum=adminShopnum;
		}
	}
	
	public String getAdminShopname() {
		if (adminShopname == null) {
			SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(applicationContext);
			adminShopname = preferences.getString("adminShopname", null);
		}
		return adminShopname;
	}

	public void setAdminShopname(String adminShopname) {
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(applicationContext);
		SharedPreferences.Editor editor = preferences.edit();
		if (editor.putString("adminShopname", adminShopname).commit()) {
			this.adminShopname = adminShopname;
		}
	}
	
	/**
	 * Coordinates are kept as strings; callers must parse them.
	 */
	public String getLatitude() {
		if (latitude == null) {
			SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(applicationContext);
			latitude = preferences.getString("latitude", null);
		}
		return latitude;
	}
	
	public void setLatitude(String latitude) {
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(applicationContext);
		SharedPreferences.Editor editor = preferences.edit();
		if (editor.putString("latitude", latitude).commit()) {
			this.latitude = latitude;
		}
	}
	
	public String getLongitude() {
		if (longitude == null) {
			SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(applicationContext);
			longitude = preferences.getString("longitude", null);
		}
		return longitude;
	}
	
	public void setLongitude(String longitude) {
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(applicationContext);
		SharedPreferences.Editor editor = preferences.edit();
		if (editor.putString("longitude", longitude).commit()) {
			this.longitude = longitude;
		}
	}
	
	/**
	 * Same lazy pattern; the city code stays null until one has been saved.
	 */
	public String getCityCode(){
		if(cityCode==null){
			SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(applicationContext);
			cityCode=preferences.getString("cityCode", null);
		}
		return cityCode;
	}

	public void setCityCode(String cityCode){
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(applicationContext);
		SharedPreferences.Editor editor = preferences.edit();
		if (editor.putString("cityCode", cityCode).commit()) {
			this.cityCode=cityCode;
		}
	}

	public String getAddress() {
		if (address == null) {
			SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(applicationContext);
			address = preferences.getString("address", null);
		}
		return address;
	}
	
	public void setAddress(String address) {
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(applicationContext);
		SharedPreferences.Editor editor = preferences.edit();
		if (editor.putString("address", address).commit()) {
			this.address = address;
		}
	}
	
	/**
	 * Whether this is the first run; defaults to true.
	 */
	public boolean isFirst(){
		// Not cached: the preferences are read on every call, and true is returned when the key
		// has never been written.
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(applicationContext);
		return preferences.getBoolean("isFirst", true);
	}

	public void setFirst(boolean isFirst){
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(applicationContext);
		// The commit result is ignored, so a failed write is not reported.
		preferences.edit().putBoolean("isFirst", isFirst).commit();
	}
	
	public String getPayoffline(){
		if(payoffline==null){
			SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(applicationContext);
			// Defaults to a fixed non-empty string rather than null, so a missing key yields that
			// value, which is then cached. getPayonline uses the same default.
			payoffline=preferences.getString("payoffline", "\u662f");
		}
		return payoffline;
	}
	
	public void setPayoffline(String payoffline){
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(applicationContext);
		SharedPreferences.Editor editor = preferences.edit();
		if (editor.putString("payoffline", payoffline).commit()) {
			this.payoffline=payoffline;
		}
	}
	
	public String getPayonline(){
		if(payonline==null){
			SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(applicationContext);
			payonline=preferences.getString("payonline", "\u662f");
		}
		return payonline;
	}
	
	/**
	 * The field changes only when the commit succeeds, as with the other setters.
	 */
	public void setPayonline(String payonline){
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(applicationContext);
		SharedPreferences.Editor editor = preferences.edit();
		if (editor.putString("payonline", payonline).commit()) {
			this.payonline=payonline;
		}
	}
	
	/**
	 * Clears the stored login data and closes the main activity.
	 */
	public void logout(){
		// Each setter removes its key and, on a successful commit, nulls the field. Afterwards
		// getUserType returns "0". Location, charges, payment flags and the cart are left as they
		// were.
		setMobilenum(null);
		setUserType(null);
		setShopnum(null);
		setAdminShopnum(null);
		setShopname(null);
		// The activity is finished only if one was registered through setMainActivity.
		if (mainActivity != null) {
			mainActivity.finish();
		}
	}
	
	public Long getLastOrderDate() {
		return lastOrderDate;
	}

	/**
	 * Not persisted; lost on process restart.
	 */
	public void setLastOrderDate(Long lastOrderDate) {
		this.lastOrderDate = lastOrderDate;
	}

	public boolean isLocationPrompted() {
		return isLocationPrompted;
	}

	public void setLocationPrompted(boolean isLocationPrompted) {
		this.isLocationPrompted = isLocationPrompted;
	}

	
	public BaseActivity getMainActivity() {
		return mainActivity;
	}

	/**
	 * Holds a strong reference to the activity until it is replaced or set to null.
	 */
	public void setMainActivity(BaseActivity mainActivity) {
		this.mainActivity = mainActivity;
	}
	
	
}
