// Stand-in for the shop app's server logic (the services behind /dravodex/<Service>): the data held in memory,
// seeded from stubs/seed.json, and every request type the app sends, answered as its call sites read them.
// Backend serves it over HTTP; callers synchronize on this object.
package com.dravodex.backend;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class Services {
	static final String OK = "000000";
	static final String NEW = "新订单", ACCEPTED = "已接单", PAID = "已付款", CANCELLED = "已取消", DONE = "已完成";
	static final double NEAR_KM = 10;

	/** A refused request: its code and message, and the data its caller reads even then (null: none). */
	static class Fail extends RuntimeException {
		final String code;
		final Object data;

		Fail(String code, String message, Object data) {
			super(message);
			this.code = code;
			this.data = data;
		}
	}

	/** A successful answer: data, and count for the paged lists that read it. */
	static class Reply {
		final Object data;
		final Integer count;

		Reply(Object data, Integer count) {
			this.data = data;
			this.count = count;
		}
	}

	private final File seedFile;
	private final Random random = new Random();

	JSONObject city;
	List<JSONObject> shops, categories, products, shopproducts, favourables, elmessages, addresses;
	List<JSONObject> favregs, feedbacks, orders, ordermessages, trans;
	Map<String, List<JSONObject>> orderlines;
	Map<String, JSONObject> appversions;
	Map<String, String> codes;
	Map<String, byte[]> voices;
	long nextId, lastTime;

	Services(File seedFile) throws IOException, JSONException {
		this.seedFile = seedFile;
		load();
	}

	/** (Re)loads the seed and forgets everything written since. */
	void load() throws IOException, JSONException {
		JSONObject seed = new JSONObject(new String(Files.readAllBytes(seedFile.toPath()), StandardCharsets.UTF_8));
		city = seed.getJSONObject("city");
		shops = list(seed, "shops");
		categories = list(seed, "categories");
		products = list(seed, "products");
		shopproducts = list(seed, "shopproducts");
		favourables = list(seed, "favourables");
		elmessages = list(seed, "elmessages");
		addresses = list(seed, "addresses");
		favregs = new ArrayList<JSONObject>();
		feedbacks = new ArrayList<JSONObject>();
		orders = new ArrayList<JSONObject>();
		ordermessages = new ArrayList<JSONObject>();
		trans = new ArrayList<JSONObject>();
		orderlines = new HashMap<String, List<JSONObject>>();
		appversions = new LinkedHashMap<String, JSONObject>();
		for (JSONObject v : list(seed, "appversions")) {
			appversions.put(v.getString("system"), v);
		}
		codes = new HashMap<String, String>();
		voices = new HashMap<String, byte[]>();
		nextId = 10000;
		lastTime = 0;
		List<JSONObject> withIds = new ArrayList<JSONObject>(shops);
		withIds.addAll(products);
		withIds.addAll(shopproducts);
		withIds.addAll(addresses);
		for (JSONObject o : withIds) {
			nextId = Math.max(nextId, o.optLong("id") + 1);
		}
		for (JSONObject sp : shopproducts) {
			JSONObject p = product(sp.getString("productnum"));
			if (!sp.has("pcnum") && p != null) {
				sp.put("pcnum", p.getString("pcnum"));
			}
		}
	}

	Reply call(String service, JSONObject req) throws JSONException {
		String type = str(req, "type");
		switch (service + "." + type) {
		case "LoginService.getVerifyCode": return getVerifyCode(req);
		case "LoginService.login": return login(req);
		case "LoginService.queryProductCategory": return queryProductCategory(req);
		case "LoginService.queryNearestShop": return queryNearestShop(req);
		case "LoginService.queryNearShop": return queryNearShop(req, false);
		case "LoginService.queryOutside10Shop": return queryNearShop(req, true);
		case "LoginService.getAppVersion": return getAppVersion(req);
		case "UserService.getShopDetail": return getShopDetail(req);
		case "UserService.updateShopInfo": return updateShopInfo(req);
		case "UserService.favourable": return favourable(req);
		case "UserService.favourablereg": return favourablereg(req);
		case "UserService.feedback": return feedback(req);
		case "UserService.queryElmessageForFavorable": return queryElmessage(req, false);
		case "UserService.queryElmessageForSys": return queryElmessage(req, true);
		case "ProductService.queryProductList": return queryProductList(req, false);
		case "ProductService.qureyByKeyvalue": return queryProductList(req, true);
		case "ProductService.delete": return deleteProduct(req);
		case "ProductService.change": return changeProduct(req);
		case "ProductService.queryAllProductCategory": return queryAllProductCategory(req);
		case "ProductService.queryAllProductList": return queryAllProductList(req, false);
		case "ProductService.queryByKeyvalueForShop": return queryAllProductList(req, true);
		case "ProductService.addProduct": return addProduct(req);
		case "OrderService.add": return addOrder(req);
		case "OrderService.getOrderDetail": return getOrderDetail(req);
		case "OrderService.reorder": return reorder(req);
		case "OrderService.findOrderMessage": return findOrderMessage(req);
		case "OrderService.addOrderMessage": return addOrderMessage(req);
		case "OrderService.appr": return appr(req);
		case "OrderService.cancel": return cancel(req);
		case "OrderService.close": return close(req);
		case "OrderService.payOffline": return payOffline(req);
		case "OrderService.queryOrderListForUser": return queryOrderListForUser(req);
		case "OrderService.queryOrderListForShop": return queryOrderListForShop(req);
		case "OrderService.queryNewOrderListForShop": return queryNewOrderListForShop(req);
		case "ReceiveaddrService.queryaddrlist": return queryaddrlist(req);
		case "ReceiveaddrService.setdefault": return setdefault(req);
		case "ReceiveaddrService.delete": return deleteAddr(req);
		case "ReceiveaddrService.add": return addAddr(req);
		case "ReceiveaddrService.change": return changeAddr(req);
		case "ReceiveaddrService.getDefaultAddr": return getDefaultAddr(req);
		case "ShopService.getShopAccount": return getShopAccount(req);
		case "ShopService.queryTransListForShop": return queryTransListForShop(req);
		default: throw new Fail("999999", "不支持的请求：" + service + " " + type, null);
		}
	}

	// ---------------------------------------------------------------- LoginService

	private Reply getVerifyCode(JSONObject req) {
		String phone = str(req, "mobilenum");
		if (phone == null || !phone.matches("1\\d{10}")) {
			throw new Fail("100002", "手机号码不正确", false);
		}
		String code = String.valueOf(1000 + random.nextInt(9000));
		codes.put(phone, code);
		System.out.println("SMS code for " + phone + ": " + code);
		return ok(true);
	}

	private Reply login(JSONObject req) throws JSONException {
		String phone = str(req, "mobilenum");
		String code = str(req, "code");
		if (phone == null || code == null || !code.trim().equals(codes.get(phone))) {
			throw new Fail("100001", "验证码错误", null);
		}
		JSONObject data = new JSONObject();
		data.put("mobilenum", phone);
		JSONObject shop = keeperShop(phone);
		data.put("userType", shop != null ? "1" : "0");
		if (shop != null) {
			data.put("shopnum", shop.getString("shopnum"));
			data.put("shopname", shop.getString("shopname"));
		}
		return ok(data);
	}

	private Reply queryProductCategory(JSONObject req) {
		String shopnum = str(req, "shopnum");
		Set<String> used = new HashSet<String>();
		for (JSONObject sp : shopproducts) {
			if (sp.optString("shopnum").equals(shopnum)) {
				used.add(sp.optString("pcnum"));
			}
		}
		JSONArray data = new JSONArray();
		for (JSONObject c : categories) {
			if (used.contains(c.optString("pcnum"))) {
				data.put(pick(c, "pcnum", "pcname"));
			}
		}
		return ok(data);
	}

	/**
	 * Valid shops of the request's city (all cities if none) within reach (near: 10 km, or a whole-city shop) or
	 * beyond it (!near), as upper-case rows with DISTANCE in km, nearest first. Not located (0/0): all reach.
	 */
	private List<JSONObject> shopsAround(JSONObject req, boolean near) throws JSONException {
		String citycode = str(req, "citycode");
		Double lat = num(req, "latitude"), lon = num(req, "longitude");
		boolean located = lat != null && lon != null && (lat != 0 || lon != 0);
		List<JSONObject> found = new ArrayList<JSONObject>();
		for (JSONObject s : shops) {
			if ("0".equals(s.optString("isvalid")) || (citycode != null && !citycode.equals(s.optString("citycode")))) {
				continue;
			}
			double km = located ? distanceKm(lat, lon, s.optDouble("latitude", 0), s.optDouble("longitude", 0)) : 0;
			// a whole-city shop reaches everyone in its city (known from citycode, or assumed when not located)
			boolean inReach = km <= NEAR_KM || (s.optLong("wholecity") != 0 && (citycode != null || !located));
			if (inReach != near) {
				continue;
			}
			JSONObject u = new JSONObject();
			u.put("SHOPNUM", s.getString("shopnum"));
			u.put("SHOPNAME", s.optString("shopname"));
			u.put("SHOPADDR", s.optString("shopaddr"));
			u.put("SCOPE", s.optString("scope"));
			u.put("PHONENUM", s.optString("phonenum"));
			u.put("STARTTIME", s.optString("starttime"));
			u.put("ENDTIME", s.optString("endtime"));
			u.put("STARTCHARGE", s.optDouble("startcharge", 0));
			u.put("FREECHARGE", s.optDouble("freecharge", 0));
			u.put("CHARGE", s.optDouble("charge", 0));
			u.put("DISTANCE", Math.round(km * 1000) / 1000.0);
			u.put("LATITUDE", s.optDouble("latitude", 0));
			u.put("LONGITUDE", s.optDouble("longitude", 0));
			u.put("WHOLECITY", s.optLong("wholecity"));
			u.put("PAYOFFLINE", s.opt("payoffline"));
			u.put("PAYONLINE", s.opt("payonline"));
			found.add(u);
		}
		Collections.sort(found, new Comparator<JSONObject>() {
			public int compare(JSONObject a, JSONObject b) {
				return Double.compare(a.optDouble("DISTANCE"), b.optDouble("DISTANCE"));
			}
		});
		return found;
	}

	private Reply queryNearestShop(JSONObject req) throws JSONException {
		List<JSONObject> found = shopsAround(req, true);
		if (found.isEmpty()) {
			throw new Fail("200002", "附近没有便利店", null);
		}
		return ok(found.get(0));
	}

	private Reply queryNearShop(JSONObject req, boolean outside) throws JSONException {
		return ok(new JSONArray(shopsAround(req, !outside)));
	}

	private Reply getAppVersion(JSONObject req) {
		JSONObject v = appversions.get(str(req, "system"));
		if (v == null) {
			throw new Fail("100003", "没有该系统的版本信息", null);
		}
		return ok(pick(v, "versioncode", "versionname", "versionaddr", "versionimprint", "mustupdate"));
	}

	// ---------------------------------------------------------------- UserService

	private Reply getShopDetail(JSONObject req) {
		JSONObject s = shop(str(req, "shopnum"));
		if (s == null) {
			throw new Fail("200001", "便利店不存在", new JSONObject());
		}
		return ok(pick(s, "id", "shopnum", "shopname", "shopaddr", "scope", "manifesto", "phonenum", "isvalid",
				"starttime", "endtime", "startcharge", "freecharge", "charge", "longitude", "latitude", "wholecity",
				"payoffline", "payonline", "citycode"));
	}

	private Reply updateShopInfo(JSONObject req) throws JSONException {
		JSONObject in = req.optJSONObject("shop");
		JSONObject s = in == null ? null : shop(str(in, "shopnum"));
		if (s == null) {
			throw new Fail("200001", "便利店不存在", false);
		}
		if (blank(str(in, "scope"))) {
			throw new Fail("200003", "请填写送货范围", false);
		}
		for (String k : new String[] { "starttime", "endtime" }) {
			if (str(in, k) != null && !str(in, k).trim().matches("\\d{1,2}:\\d{2}")) {
				throw new Fail("200004", "营业时间格式不正确", false);
			}
		}
		for (String k : new String[] { "startcharge", "freecharge", "charge" }) {
			if (in.has(k) && (num(in, k) == null || num(in, k) < 0)) {
				throw new Fail("200005", "金额不正确", false);
			}
		}
		for (String k : new String[] { "payoffline", "payonline" }) {
			if (str(in, k) != null && !str(in, k).equals("是") && !str(in, k).equals("否")) {
				throw new Fail("200006", "支付方式不正确", false);
			}
		}
		// id, shopnum and citycode stay: the screen does not edit them (its citycode is the keeper's location).
		for (String k : new String[] { "shopname", "shopaddr", "scope", "manifesto", "phonenum", "isvalid",
				"starttime", "endtime", "payoffline", "payonline" }) {
			if (str(in, k) != null) {
				s.put(k, str(in, k).trim());
			}
		}
		for (String k : new String[] { "startcharge", "freecharge", "charge", "longitude", "latitude" }) {
			if (num(in, k) != null) {
				s.put(k, num(in, k).doubleValue());
			}
		}
		if (num(in, "wholecity") != null) {
			s.put("wholecity", num(in, "wholecity").longValue());
		}
		return ok(true);
	}

	private Reply favourable(JSONObject req) {
		String citycode = str(req, "citycode");
		JSONArray data = new JSONArray();
		for (JSONObject f : favourables) {
			if (citycode == null || citycode.equals(f.optString("citycode"))) {
				data.put(pick(f, "favinfonum", "title", "description", "mainimagepath", "detailimage", "acceptreg", "shopnum"));
			}
		}
		return ok(data);
	}

	private Reply favourablereg(JSONObject req) throws JSONException {
		JSONObject in = req.optJSONObject("favourablereg");
		String userphone = str(in, "userphone");
		String favinfonum = str(in, "favinfonum");
		if (blank(userphone)) {
			throw new Fail("200011", "请先登录", 0);
		}
		if (find(favourables, "favinfonum", favinfonum) == null) {
			throw new Fail("200012", "活动不存在", 0);
		}
		for (JSONObject r : favregs) {
			if (r.optString("favinfonum").equals(favinfonum) && r.optString("userphone").equals(userphone)) {
				return ok(0);
			}
		}
		JSONObject r = pick(in, "userphone", "regaddr", "latitude", "longitude", "favinfonum", "citycode");
		r.put("id", nextId++);
		r.put("createdate", now());
		favregs.add(r);
		return ok(1);
	}

	private Reply feedback(JSONObject req) throws JSONException {
		JSONObject in = req.optJSONObject("feedback");
		if (in == null || blank(str(in, "suggest"))) {
			throw new Fail("200021", "请填写您的意见", false);
		}
		JSONObject f = pick(in, "suggest", "userphone");
		f.put("id", nextId++);
		f.put("createdate", now());
		feedbacks.add(f);
		return ok(true);
	}

	private Reply queryElmessage(JSONObject req, boolean sys) {
		String key = sys ? str(req, "userphone") : str(req, "citycode");
		List<JSONObject> found = new ArrayList<JSONObject>();
		for (JSONObject m : elmessages) {
			if (sys ? ("sys".equals(m.optString("kind")) && key != null && key.equals(m.optString("recipient")))
					: ("favorable".equals(m.optString("kind")) && (key == null || key.equals(m.optString("citycode"))))) {
				found.add(m);
			}
		}
		Collections.sort(found, NEWEST);
		JSONArray data = new JSONArray();
		for (JSONObject m : page(found, req)) {
			data.put(pick(m, "title", "memo", "createdate", "recipient"));
		}
		return ok(data);
	}

	private void notify(String recipient, String title, String memo) throws JSONException {
		if (blank(recipient)) {
			return;
		}
		JSONObject m = new JSONObject();
		m.put("id", nextId++);
		m.put("kind", "sys");
		m.put("recipient", recipient);
		m.put("title", title);
		m.put("memo", memo);
		m.put("createdate", now());
		elmessages.add(m);
	}

	// ---------------------------------------------------------------- ProductService

	private Reply queryProductList(JSONObject req, boolean byKey) {
		String shopnum = str(req, "shopnum");
		String pcnum = str(req, "pcnum");
		String key = str(req, "keyvalue");
		List<JSONObject> found = new ArrayList<JSONObject>();
		for (JSONObject sp : shopproducts) {
			if (!sp.optString("shopnum").equals(shopnum)) {
				continue;
			}
			if (byKey ? !matches(product(sp.optString("productnum")), key) : (pcnum != null && !pcnum.equals(sp.optString("pcnum")))) {
				continue;
			}
			found.add(sp);
		}
		Collections.sort(found, new Comparator<JSONObject>() {
			public int compare(JSONObject a, JSONObject b) {
				int c = Long.compare(a.optLong("linenum"), b.optLong("linenum"));
				return c != 0 ? c : Long.compare(a.optLong("id"), b.optLong("id"));
			}
		});
		JSONArray data = new JSONArray();
		for (JSONObject sp : page(found, req)) {
			JSONObject p = product(sp.optString("productnum"));
			JSONObject item = p == null ? new JSONObject() : pick(p, "proname", "spec", "shelflife", "brand", "mainimagepath");
			data.put(new JSONArray().put(pick(sp, "id", "shopnum", "price", "productnum", "memo", "pcnum", "insale",
					"saleprice", "invbalance", "limitpurchase", "linenum")).put(item));
		}
		return new Reply(data, found.size());
	}

	private Reply deleteProduct(JSONObject req) {
		JSONObject sp = findId(shopproducts, req);
		if (sp == null) {
			throw new Fail("300001", "商品不存在", false);
		}
		shopproducts.remove(sp);
		return ok(true);
	}

	private Reply changeProduct(JSONObject req) throws JSONException {
		JSONObject in = req.optJSONObject("shopproduct");
		JSONObject sp = in == null ? null : findId(shopproducts, in);
		if (sp == null) {
			throw new Fail("300001", "商品不存在", false);
		}
		Double price = num(in, "price"), saleprice = num(in, "saleprice");
		String insale = str(in, "insale");
		if ((price != null && price < 0) || (saleprice != null && saleprice < 0)) {
			throw new Fail("300002", "价格不正确", false);
		}
		if (insale != null && !insale.equals("是") && !insale.equals("否")) {
			throw new Fail("300003", "特价标志不正确", false);
		}
		if ("是".equals(insale) && (saleprice == null || saleprice <= 0)) {
			throw new Fail("300004", "请填写特价", false);
		}
		if (price != null) sp.put("price", price.doubleValue());
		if (saleprice != null) sp.put("saleprice", saleprice.doubleValue());
		if (insale != null) sp.put("insale", insale);
		if (num(in, "limitpurchase") != null) sp.put("limitpurchase", Math.max(0, num(in, "limitpurchase").longValue()));
		if (num(in, "linenum") != null) sp.put("linenum", num(in, "linenum").longValue());
		if (in.has("memo")) sp.put("memo", blank(str(in, "memo")) ? null : str(in, "memo"));
		return ok(true);
	}

	private Reply queryAllProductCategory(JSONObject req) {
		JSONArray data = new JSONArray();
		for (JSONObject c : page(categories, req)) {
			data.put(pick(c, "pcnum", "pcname"));
		}
		return new Reply(data, categories.size());
	}

	/** Catalogue products of a category (or matching a keyword) that the shop does not sell yet. */
	private Reply queryAllProductList(JSONObject req, boolean byKey) {
		String shopnum = str(req, "shopnum");
		String pcnum = str(req, "pcnum");
		String key = str(req, "keyvalue");
		List<JSONObject> found = new ArrayList<JSONObject>();
		for (JSONObject p : products) {
			if (byKey ? !matches(p, key) : (pcnum != null && !pcnum.equals(p.optString("pcnum")))) {
				continue;
			}
			if (shopProduct(shopnum, p.optString("productnum")) == null) {
				found.add(p);
			}
		}
		JSONArray data = new JSONArray();
		for (JSONObject p : page(found, req)) {
			data.put(pick(p, "id", "referenceprice", "productnum", "pcnum", "proname", "spec", "shelflife", "brand", "mainimagepath"));
		}
		return new Reply(data, found.size());
	}

	private Reply addProduct(JSONObject req) throws JSONException {
		JSONArray list = req.optJSONArray("productlist");
		if (list == null || list.length() == 0) {
			throw new Fail("300011", "请选择商品", false);
		}
		List<JSONObject> adding = new ArrayList<JSONObject>();
		for (int i = 0; i < list.length(); i++) {
			JSONObject in = list.optJSONObject(i);
			String shopnum = str(in, "shopnum");
			JSONObject p = product(str(in, "productnum"));
			if (shop(shopnum) == null || p == null) {
				throw new Fail("300012", "商品或便利店不存在", false);
			}
			Double price = num(in, "price");
			if (price == null) {
				price = p.optDouble("referenceprice", 0);
			}
			if (price < 0) {
				throw new Fail("300002", "价格不正确", false);
			}
			JSONObject sp = new JSONObject();
			sp.put("shopnum", shopnum);
			sp.put("productnum", p.getString("productnum"));
			sp.put("pcnum", p.getString("pcnum"));
			sp.put("price", price.doubleValue());
			sp.put("insale", "否");
			sp.put("saleprice", 0.0);
			sp.put("limitpurchase", 0L);
			sp.put("invbalance", 0L);
			sp.put("memo", blank(str(in, "memo")) ? null : str(in, "memo"));
			adding.add(sp);
		}
		for (JSONObject sp : adding) {
			String shopnum = sp.getString("shopnum");
			if (shopProduct(shopnum, sp.getString("productnum")) != null) {
				continue; // already sold by the shop
			}
			long linenum = 0;
			for (JSONObject o : shopproducts) {
				if (o.optString("shopnum").equals(shopnum)) {
					linenum = Math.max(linenum, o.optLong("linenum"));
				}
			}
			sp.put("id", nextId++);
			sp.put("linenum", linenum + 1);
			shopproducts.add(sp);
		}
		return ok(true);
	}

	// ---------------------------------------------------------------- OrderService

	private Reply addOrder(JSONObject req) throws JSONException {
		JSONObject in = req.optJSONObject("order");
		JSONArray lines = req.optJSONArray("orderline");
		if (in == null || lines == null || lines.length() == 0) {
			throw new Fail("400001", "订单中没有商品", "");
		}
		String userphone = str(in, "userphone");
		JSONObject s = shop(str(in, "shopnum"));
		if (blank(userphone)) {
			throw new Fail("400002", "请先登录", "");
		}
		if (s == null) {
			throw new Fail("400003", "请先选择便利店", "");
		}
		if (blank(str(in, "address")) || blank(str(in, "phone"))) {
			throw new Fail("400004", "收货地址和电话不能为空", "");
		}
		String paytype = str(in, "paytype");
		if (paytype != null && !paytype.equals("0") && !paytype.equals("1")) {
			throw new Fail("400005", "支付方式不正确", "");
		}
		List<JSONObject> stored = new ArrayList<JSONObject>();
		double sum = 0;
		for (int i = 0; i < lines.length(); i++) {
			JSONObject l = lines.optJSONObject(i);
			String productnum = str(l, "productnum");
			Double price = num(l, "price"), quantity = num(l, "quantity");
			if (blank(productnum) || price == null || price < 0 || quantity == null || quantity < 1) {
				throw new Fail("400006", "订单商品不正确", "");
			}
			JSONObject p = product(productnum);
			JSONObject line = new JSONObject();
			line.put("productnum", productnum);
			line.put("proname", str(l, "proname") != null ? str(l, "proname") : p != null ? p.optString("proname") : "");
			line.put("spec", str(l, "spec") != null ? str(l, "spec") : p != null ? p.optString("spec") : "");
			line.put("pcnum", p != null ? p.optString("pcnum") : "");
			line.put("price", price.doubleValue());
			line.put("quantity", quantity.intValue());
			double subtotal = num(l, "subtotal") != null ? num(l, "subtotal") : round2(price * quantity.intValue());
			line.put("subtotal", subtotal);
			line.put("mainimagepath", blank(str(l, "mainimagepath")) ? null : str(l, "mainimagepath"));
			stored.add(line);
			sum += subtotal;
		}
		long id = nextId++;
		String ordernum = new SimpleDateFormat("yyyyMMdd").format(new Date()) + String.format("%06d", id);
		for (JSONObject line : stored) {
			line.put("id", nextId++);
		}
		JSONObject o = new JSONObject();
		o.put("id", id);
		o.put("ordernum", ordernum);
		o.put("userphone", userphone);
		o.put("shopnum", s.getString("shopnum"));
		o.put("status", NEW);
		o.put("createdate", now());
		o.put("total", num(in, "total") != null ? num(in, "total") : round2(sum));
		o.put("charge", num(in, "charge") != null ? num(in, "charge") : 0.0);
		o.put("address", str(in, "address"));
		o.put("housenumber", str(in, "housenumber") != null ? str(in, "housenumber") : "");
		o.put("linkman", str(in, "linkman") != null ? str(in, "linkman") : "");
		o.put("phone", str(in, "phone"));
		o.put("memo", blank(str(in, "memo")) ? null : str(in, "memo"));
		o.put("paytype", paytype);
		orders.add(o);
		orderlines.put(ordernum, stored);
		notify(s.optString("keeperphone"), "新订单通知", "您有新订单：" + ordernum + "，" + o.optString("linkman") + " "
				+ o.optString("phone") + "，金额￥" + String.format("%.2f", o.getDouble("total") + o.getDouble("charge")) + "。");
		return ok(ordernum);
	}

	private Reply getOrderDetail(JSONObject req) throws JSONException {
		JSONObject o = find(orders, "ordernum", str(req, "ordernum"));
		if (o == null) {
			throw new Fail("400011", "订单不存在", null);
		}
		return ok(orderItem(o));
	}

	/** The old order's lines at today's prices, with the shop's sale flag and purchase limit. */
	private Reply reorder(JSONObject req) throws JSONException {
		JSONObject o = find(orders, "ordernum", str(req, "ordernum"));
		if (o == null) {
			throw new Fail("400011", "订单不存在", null);
		}
		String shopnum = o.getString("shopnum");
		JSONArray lines = new JSONArray();
		double total = 0;
		for (JSONObject old : orderlines.get(o.getString("ordernum"))) {
			JSONObject l = copy(old);
			JSONObject sp = shopProduct(shopnum, old.optString("productnum"));
			String insale = sp != null && "是".equals(sp.optString("insale")) ? "是" : "否";
			long limit = sp != null ? sp.optLong("limitpurchase") : 0;
			double price = sp == null ? old.optDouble("price", 0) : insale.equals("是") ? sp.optDouble("saleprice", 0) : sp.optDouble("price", 0);
			int quantity = old.optInt("quantity");
			if (insale.equals("是") && limit > 0 && quantity > limit) {
				quantity = (int) limit;
			}
			l.put("price", price);
			l.put("quantity", quantity);
			l.put("subtotal", round2(price * quantity));
			l.put("insale", insale);
			l.put("limitpurchase", limit);
			lines.put(l);
			total += price * quantity;
		}
		JSONObject order = new JSONObject();
		order.put("total", round2(total));
		order.put("shopnum", shopnum);
		return ok(new JSONObject().put("order", order).put("orderline", lines));
	}

	private Reply findOrderMessage(JSONObject req) {
		String ordernum = str(req, "ordernum");
		JSONArray data = new JSONArray();
		for (JSONObject m : ordermessages) {
			if (m.optString("ordernum").equals(ordernum)) {
				data.put(pick(m, "ordernum", "shopnum", "fromuser", "createdate", "textmsg", "voicemsg"));
			}
		}
		return ok(data);
	}

	private Reply addOrderMessage(JSONObject req) throws JSONException {
		JSONObject in = req.optJSONObject("ordermessage");
		JSONObject o = in == null ? null : find(orders, "ordernum", str(in, "ordernum"));
		if (o == null) {
			throw new Fail("400011", "订单不存在", false);
		}
		if (blank(str(in, "textmsg"))) {
			throw new Fail("400021", "消息内容不能为空", false);
		}
		if (blank(str(in, "fromuser"))) {
			throw new Fail("400002", "请先登录", false);
		}
		addMessage(o, str(in, "fromuser"), str(in, "textmsg"), null);
		return ok(true);
	}

	private void addMessage(JSONObject o, String fromuser, String textmsg, String voicemsg) throws JSONException {
		JSONObject m = new JSONObject();
		m.put("id", nextId++);
		m.put("ordernum", o.getString("ordernum"));
		m.put("shopnum", o.getString("shopnum"));
		m.put("fromuser", fromuser);
		m.put("createdate", now());
		m.put("textmsg", textmsg);
		m.put("voicemsg", voicemsg);
		ordermessages.add(m);
	}

	private JSONObject orderById(JSONObject req, String... from) {
		JSONObject o = findId(orders, req);
		if (o == null) {
			throw new Fail("400011", "订单不存在", false);
		}
		for (String status : from) {
			if (status.equals(o.optString("status"))) {
				return o;
			}
		}
		throw new Fail("400012", "订单" + o.optString("status") + "，不能进行此操作", false);
	}

	private Reply appr(JSONObject req) throws JSONException {
		JSONObject o = orderById(req, NEW);
		o.put("status", ACCEPTED);
		o.put("acceptphone", str(req, "acceptphone"));
		notify(o.getString("userphone"), "接单通知", shopName(o) + "已接单，订单号：" + o.getString("ordernum") + "，请耐心等待送货。");
		return ok(true);
	}

	private Reply cancel(JSONObject req) throws JSONException {
		JSONObject o = orderById(req, NEW, ACCEPTED);
		if (o.has("actpay")) {
			throw new Fail("400013", "订单已经支付，不能取消，只能关闭！", false);
		}
		String code = blank(str(req, "cancelcode")) ? null : str(req, "cancelcode");
		String reason = blank(str(req, "cancelreason")) ? null : str(req, "cancelreason");
		o.put("status", CANCELLED);
		o.put("cancelcode", code);
		o.put("cancelreason", reason);
		if (!o.has("acceptphone") && !blank(str(req, "acceptphone"))) {
			o.put("acceptphone", str(req, "acceptphone"));
		}
		String why = code != null && reason != null ? code + "，" + reason : code != null ? code : reason;
		notify(o.getString("userphone"), "订单取消通知", shopName(o) + "取消了您的订单" + o.getString("ordernum")
				+ (why != null ? "，原因：" + why : "") + "。");
		return ok(true);
	}

	private Reply close(JSONObject req) throws JSONException {
		JSONObject o = orderById(req, ACCEPTED, PAID);
		if (!o.has("actpay")) {
			pay(o, round2(o.optDouble("total", 0) + o.optDouble("charge", 0)));
		}
		o.put("status", DONE);
		notify(o.getString("userphone"), "订单完成通知", "订单" + o.getString("ordernum") + "已完成，感谢您的惠顾。");
		return ok(true);
	}

	private Reply payOffline(JSONObject req) throws JSONException {
		JSONObject o = orderById(req, NEW, ACCEPTED);
		Double actpay = num(req, "actpay");
		if (actpay != null && actpay < 0) {
			throw new Fail("400014", "支付金额不正确", false);
		}
		pay(o, actpay != null ? actpay : round2(o.optDouble("total", 0) + o.optDouble("charge", 0)));
		o.put("status", PAID);
		return ok(true);
	}

	/** Cash received: the order's pay fields, a transaction on the shop's account. */
	private void pay(JSONObject o, double actpay) throws JSONException {
		String paynum = "C" + o.getString("ordernum");
		o.put("actpay", actpay);
		o.put("paytype", "0");
		o.put("ispayed", "是");
		o.put("paynum", paynum);
		JSONObject t = new JSONObject();
		t.put("id", nextId++);
		t.put("ordernum", o.getString("ordernum"));
		t.put("paynum", paynum);
		t.put("paytype", "0");
		t.put("payplatform", "");
		t.put("shopnum", o.getString("shopnum"));
		t.put("status", "成功");
		t.put("transtype", "收款");
		t.put("userphone", o.getString("userphone"));
		t.put("memo", "现金支付");
		t.put("transdate", now());
		t.put("transtotal", actpay);
		trans.add(t);
		JSONObject s = shop(o.getString("shopnum"));
		if (s != null) {
			s.put("accountbalance", round2(s.optDouble("accountbalance", 0) + actpay));
		}
	}

	private Reply queryOrderListForUser(JSONObject req) throws JSONException {
		String userphone = str(req, "userphone");
		List<JSONObject> found = new ArrayList<JSONObject>();
		for (JSONObject o : orders) {
			if (o.optString("userphone").equals(userphone)) {
				found.add(o);
			}
		}
		return orderPage(found, req, false);
	}

	private Reply queryOrderListForShop(JSONObject req) throws JSONException {
		String shopnum = str(req, "shopnum");
		boolean owner = req.optBoolean("owner");
		String userphone = str(req, "userphone");
		List<JSONObject> found = new ArrayList<JSONObject>();
		for (JSONObject o : orders) {
			if (o.optString("shopnum").equals(shopnum) && (!owner || (userphone != null && userphone.equals(o.optString("acceptphone"))))) {
				found.add(o);
			}
		}
		return orderPage(found, req, false);
	}

	private Reply queryNewOrderListForShop(JSONObject req) throws JSONException {
		String shopnum = str(req, "shopnum");
		List<JSONObject> found = new ArrayList<JSONObject>();
		for (JSONObject o : orders) {
			String status = o.optString("status");
			if (o.optString("shopnum").equals(shopnum) && (status.equals(NEW) || status.equals(ACCEPTED) || status.equals(PAID))) {
				found.add(o);
			}
		}
		return orderPage(found, req, true);
	}

	private Reply orderPage(List<JSONObject> found, JSONObject req, boolean counted) throws JSONException {
		Collections.sort(found, NEWEST);
		JSONArray data = new JSONArray();
		for (JSONObject o : page(found, req)) {
			data.put(orderItem(o));
		}
		return new Reply(data, counted ? Integer.valueOf(found.size()) : null);
	}

	private JSONObject orderItem(JSONObject o) throws JSONException {
		JSONObject order = copy(o);
		order.put("retreason", o.opt("cancelcode"));
		JSONArray lines = new JSONArray();
		for (JSONObject l : orderlines.get(o.getString("ordernum"))) {
			lines.put(copy(l));
		}
		return new JSONObject().put("order", order).put("orderline", lines);
	}

	private String shopName(JSONObject o) {
		JSONObject s = shop(o.optString("shopnum"));
		return s != null ? s.optString("shopname") : "便利店";
	}

	// ---------------------------------------------------------------- ReceiveaddrService

	private List<JSONObject> addressesOf(String userphone) {
		List<JSONObject> found = new ArrayList<JSONObject>();
		for (JSONObject a : addresses) {
			if (userphone != null && userphone.equals(a.optString("userphone"))) {
				found.add(a);
			}
		}
		return found;
	}

	private void makeDefault(JSONObject a) throws JSONException {
		for (JSONObject other : addressesOf(a.optString("userphone"))) {
			other.put("defaultaddr", other == a ? "1" : "0");
		}
	}

	private JSONObject addressOut(JSONObject a) {
		return pick(a, "id", "address", "linkman", "phone", "housenumber", "defaultaddr", "userphone");
	}

	private Reply queryaddrlist(JSONObject req) {
		JSONArray data = new JSONArray();
		for (JSONObject a : addressesOf(str(req, "userphone"))) {
			data.put(addressOut(a));
		}
		return ok(data);
	}

	private Reply setdefault(JSONObject req) throws JSONException {
		JSONObject a = findId(addresses, req);
		if (a == null) {
			throw new Fail("500001", "地址不存在", false);
		}
		makeDefault(a);
		return ok(true);
	}

	private Reply deleteAddr(JSONObject req) throws JSONException {
		JSONObject a = findId(addresses, req);
		if (a == null) {
			throw new Fail("500001", "地址不存在", false);
		}
		addresses.remove(a);
		List<JSONObject> left = addressesOf(a.optString("userphone"));
		if ("1".equals(a.optString("defaultaddr")) && !left.isEmpty()) {
			makeDefault(left.get(0));
		}
		return ok(true);
	}

	private void checkAddr(JSONObject in) {
		if (in == null || blank(str(in, "userphone"))) {
			throw new Fail("400002", "请先登录", false);
		}
		if (blank(str(in, "linkman")) || blank(str(in, "phone")) || blank(str(in, "address"))) {
			throw new Fail("500002", "收货人、电话和地址不能为空", false);
		}
	}

	private Reply addAddr(JSONObject req) throws JSONException {
		JSONObject in = req.optJSONObject("addr");
		checkAddr(in);
		JSONObject a = new JSONObject();
		a.put("id", nextId++);
		a.put("userphone", str(in, "userphone"));
		a.put("linkman", str(in, "linkman").trim());
		a.put("phone", str(in, "phone").trim());
		a.put("address", str(in, "address").trim());
		a.put("housenumber", str(in, "housenumber") != null ? str(in, "housenumber").trim() : "");
		a.put("defaultaddr", "0");
		boolean first = addressesOf(str(in, "userphone")).isEmpty();
		addresses.add(a);
		if (first || "1".equals(str(in, "defaultaddr"))) {
			makeDefault(a);
		}
		return ok(true);
	}

	private Reply changeAddr(JSONObject req) throws JSONException {
		JSONObject in = req.optJSONObject("addr");
		JSONObject a = in == null ? null : findId(addresses, in);
		if (a == null) {
			throw new Fail("500001", "地址不存在", false);
		}
		checkAddr(in);
		a.put("linkman", str(in, "linkman").trim());
		a.put("phone", str(in, "phone").trim());
		a.put("address", str(in, "address").trim());
		if (str(in, "housenumber") != null) {
			a.put("housenumber", str(in, "housenumber").trim());
		}
		if ("1".equals(str(in, "defaultaddr"))) {
			makeDefault(a); // "0" is not taken: the user keeps one default
		}
		return ok(true);
	}

	private Reply getDefaultAddr(JSONObject req) {
		List<JSONObject> mine = addressesOf(str(req, "userphone"));
		if (mine.isEmpty()) {
			throw new Fail("500003", "没有收货地址", null);
		}
		JSONObject a = mine.get(0);
		for (JSONObject o : mine) {
			if ("1".equals(o.optString("defaultaddr"))) {
				a = o;
			}
		}
		return ok(pick(a, "address", "housenumber", "linkman", "phone"));
	}

	// ---------------------------------------------------------------- ShopService

	private Reply getShopAccount(JSONObject req) {
		JSONObject s = shop(str(req, "shopnum"));
		if (s == null) {
			throw new Fail("200001", "便利店不存在", null);
		}
		return ok(pick(s, "accountbalance", "availablebalance"));
	}

	private Reply queryTransListForShop(JSONObject req) {
		String shopnum = str(req, "shopnum");
		List<JSONObject> found = new ArrayList<JSONObject>();
		for (JSONObject t : trans) {
			if (t.optString("shopnum").equals(shopnum)) {
				found.add(t);
			}
		}
		Collections.sort(found, new Comparator<JSONObject>() {
			public int compare(JSONObject a, JSONObject b) {
				int c = Long.compare(b.optLong("transdate"), a.optLong("transdate"));
				return c != 0 ? c : Long.compare(b.optLong("id"), a.optLong("id"));
			}
		});
		JSONArray data = new JSONArray();
		for (JSONObject t : page(found, req)) {
			data.put(pick(t, "ordernum", "paynum", "payplatform", "paytype", "shopnum", "status", "transtype",
					"userphone", "memo", "transdate", "transtotal"));
		}
		return new Reply(data, found.size());
	}

	// ---------------------------------------------------------------- VoiceService, VoiceServiceMulti

	/** A multipart upload: its text parts, and the file part voicefile (null when the app sent none). */
	Reply upload(String service, Map<String, String> fields, String filename, byte[] file) throws JSONException {
		JSONObject o = find(orders, "ordernum", fields.get("ordernum"));
		if (o == null) {
			throw new Fail("400011", "订单不存在", false);
		}
		if (file == null || file.length == 0) {
			throw new Fail("600001", "没有收到语音文件", false);
		}
		String ordernum = o.getString("ordernum");
		String ext = filename != null && filename.matches(".*\\.[A-Za-z0-9]{1,5}") ? filename.substring(filename.lastIndexOf('.')) : ".amr";
		String name = "v" + ordernum + "_" + (nextId++) + ext;
		if (service.equals("VoiceService")) {
			String voicetype = fields.get("voicetype");
			if (!"add".equals(voicetype) && !"cancel".equals(voicetype)) {
				throw new Fail("600002", "语音类型不正确", false);
			}
			voices.put(ordernum + "/" + name, file);
			o.put(voicetype.equals("add") ? "voiceattachment" : "cancelvoice", name);
		} else if (service.equals("VoiceServiceMulti")) {
			if (blank(fields.get("fromuser"))) {
				throw new Fail("400002", "请先登录", false);
			}
			voices.put(ordernum + "/" + name, file);
			addMessage(o, fields.get("fromuser"), null, name);
		} else {
			throw new Fail("999999", "不支持的上传：" + service, false);
		}
		return ok(true);
	}

	byte[] voiceFile(String ordernum, String name) {
		return voices.get(ordernum + "/" + name);
	}

	boolean productImage(String name) {
		return find(products, "mainimagepath", name) != null;
	}

	boolean favourableImage(String name) {
		return find(favourables, "mainimagepath", name) != null || find(favourables, "detailimage", name) != null;
	}

	/** Whether path is where an app version's versionaddr points. */
	boolean apkPath(String path) {
		for (JSONObject v : appversions.values()) {
			String addr = v.optString("versionaddr");
			int at = addr.indexOf("://") < 0 ? -1 : addr.indexOf('/', addr.indexOf("://") + 3);
			if (at >= 0 && addr.substring(at).equals(path)) {
				return true;
			}
		}
		return false;
	}

	// ---------------------------------------------------------------- helpers

	static final Comparator<JSONObject> NEWEST = new Comparator<JSONObject>() {
		public int compare(JSONObject a, JSONObject b) {
			int c = Long.compare(b.optLong("createdate"), a.optLong("createdate"));
			return c != 0 ? c : Long.compare(b.optLong("id"), a.optLong("id"));
		}
	};

	private static Reply ok(Object data) {
		return new Reply(data, null);
	}

	/** Strictly increasing milliseconds, so that "newest first" is the order things happened in. */
	private long now() {
		lastTime = Math.max(System.currentTimeMillis(), lastTime + 1);
		return lastTime;
	}

	JSONObject shop(String shopnum) {
		return find(shops, "shopnum", shopnum);
	}

	JSONObject keeperShop(String phone) {
		return phone == null ? null : find(shops, "keeperphone", phone);
	}

	private JSONObject product(String productnum) {
		return find(products, "productnum", productnum);
	}

	private JSONObject shopProduct(String shopnum, String productnum) {
		for (JSONObject sp : shopproducts) {
			if (sp.optString("shopnum").equals(shopnum) && sp.optString("productnum").equals(productnum)) {
				return sp;
			}
		}
		return null;
	}

	private static boolean matches(JSONObject product, String key) {
		return product != null && (blank(key) || product.optString("proname").toLowerCase().contains(key.trim().toLowerCase()));
	}

	static JSONObject find(List<JSONObject> list, String key, String value) {
		if (value == null) {
			return null;
		}
		for (JSONObject o : list) {
			if (value.equals(str(o, key))) {
				return o;
			}
		}
		return null;
	}

	private static JSONObject findId(List<JSONObject> list, JSONObject req) {
		Double id = num(req, "id");
		if (id == null) {
			return null;
		}
		for (JSONObject o : list) {
			if (o.optLong("id", -1) == id.longValue()) {
				return o;
			}
		}
		return null;
	}

	/** Page curpage (1-based) of pagesize rows; everything when the request has no pagesize. */
	private static List<JSONObject> page(List<JSONObject> all, JSONObject req) {
		Double size = num(req, "pagesize"), cur = num(req, "curpage");
		if (size == null || size < 1) {
			return all;
		}
		long from = ((cur == null || cur < 1 ? 1 : cur.longValue()) - 1) * size.longValue();
		if (from >= all.size()) {
			return new ArrayList<JSONObject>();
		}
		return all.subList((int) from, (int) Math.min(all.size(), from + size.longValue()));
	}

	private static List<JSONObject> list(JSONObject seed, String key) throws JSONException {
		List<JSONObject> l = new ArrayList<JSONObject>();
		JSONArray a = seed.optJSONArray(key);
		for (int i = 0; a != null && i < a.length(); i++) {
			l.add(a.getJSONObject(i));
		}
		return l;
	}

	/** The value as a string; null when missing or JSON null. */
	static String str(JSONObject o, String key) {
		if (o == null || !o.has(key) || o.isNull(key)) {
			return null;
		}
		return String.valueOf(o.opt(key));
	}

	/** The value as a number (numbers or numeric strings); null when missing or not a number. */
	static Double num(JSONObject o, String key) {
		String s = str(o, key);
		if (s == null) {
			return null;
		}
		try {
			double d = Double.parseDouble(s.trim());
			return Double.isNaN(d) || Double.isInfinite(d) ? null : d;
		} catch (NumberFormatException e) {
			return null;
		}
	}

	static boolean blank(String s) {
		return s == null || s.trim().length() == 0;
	}

	private static double round2(double d) {
		return Math.round(d * 100) / 100.0;
	}

	/** A new object with those of keys that o holds (JSON nulls left out). */
	private static JSONObject pick(JSONObject o, String... keys) {
		JSONObject r = new JSONObject();
		for (String k : keys) {
			if (o != null && o.has(k) && !o.isNull(k)) {
				try {
					r.put(k, o.opt(k));
				} catch (JSONException e) {
					throw new IllegalStateException(e);
				}
			}
		}
		return r;
	}

	private static JSONObject copy(JSONObject o) {
		List<String> keys = new ArrayList<String>();
		for (Iterator<String> it = o.keys(); it.hasNext();) {
			keys.add(it.next());
		}
		return pick(o, keys.toArray(new String[0]));
	}

	private static double distanceKm(double lat1, double lon1, double lat2, double lon2) {
		double dLat = Math.toRadians(lat2 - lat1), dLon = Math.toRadians(lon2 - lon1);
		double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
				+ Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.sin(dLon / 2) * Math.sin(dLon / 2);
		return 6371 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
	}
}
