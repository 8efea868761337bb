/*
 * A serializable order record for one shop, holding delivery, contact, status, return and payment
 * fields plus a map of line entries. totalCost, orderCount, charge, isNewOrder and paytype start
 * with defaults (0.0, 0, 0.0, false and "0"), so callers can add to them before any setter runs,
 * while paycost and every other field start null. Nothing here computes totals or changes status;
 * the class only stores values.
 */
package com.dravodex.app.domain;

import java.io.Serializable;
import java.util.HashMap;

// 注释1：totalCost 与paycost不同，totalCost是所有商品的总价格，不产生任何营销策略
//        支付费用paycost则是实际需要支付的费用，在totalcost的基础上考虑到折扣。

public class StoreOrder implements Serializable {

	/**
	 * No field is transient, so serializing an order also writes itemLine, which fails with
	 * NotSerializableException unless each ItemLine value is itself Serializable.
	 */
	private Long id;	
	private String ordernum;	
	private String mobilenum;	
	private String userphone;	
	private String shopnum;	
	private String address;	
	private String housenum;	
	private String telephone;	
	private String acceptphone;	
	private String receiverby;	
	private String status;
	private String memo;
	private String voiceattachment;
	private String retmemo;
	private String retvoiceattachment;
	private Long ordertime;
	private String statusdate;
	private String retreason;
	
	// 存储使用
	private Double totalCost = 0.0;	//该账单在店铺中的总额
	private int  orderCount = 0; //该账单在店铺中的个数	
	private Double charge = 0.0;		//使用的积分现金	
	private boolean isNewOrder = false;//是否为新增加的账单项
	
	/**
	 * Unlike totalCost, paycost has no default and reads null until set, so code comparing or
	 * subtracting the two must check it first.
	 */
	private Double paycost;	
	private String payplatform;	
	private String paynum;	
	/**
	 * The "0" default holds only until setPaytype, which accepts any String, null included.
	 */
	private String paytype = "0";                  // 0表示用现金支付，1表示使用积分支付
	private String ispayed;
	private String shopname;
	private Double Latitude;
	private Double Longitude;

	
	/**
	 * 当前订单中的所有商品的交易记录
	 */
	// HashMap<String, ItemLine>  key--Product num ; value--ItemLine
	private HashMap<String, ItemLine>  itemLine = new HashMap<String, ItemLine>();
	
	public Double getTotalCost() {
		return totalCost;
	}
	/**
	 * Accepts null, which replaces the 0.0 default; a caller that then unboxes getTotalCost, for
	 * example to add a line price, gets NullPointerException.
	 */
	public void setTotalCost(Double totalCost) {
		this.totalCost = totalCost;
	}
	public Double getCharge() {
		return charge;
	}
	public void setCharge(Double charge) {
		this.charge = charge;
	}
	/**
	 * orderCount is a primitive int, so it reads 0 rather than null before any setter runs.
	 */
	public int getOrderCount() {
		return orderCount;
	}
	public void setOrderCount(int orderCount) {
		this.orderCount = orderCount;
	}
	
	/**
	 * Returns the live map, not a copy, so a caller's put or remove changes this order's lines;
	 * putting a key already present replaces its earlier entry.
	 */
	public HashMap<String, ItemLine> getItemLine() {
		return itemLine;
	}
	/**
	 * Keeps the caller's map by reference, so later changes to it show up here; passing null makes
	 * getItemLine return null and a later put on it throw NullPointerException.
	 */
	public void setItemLine(HashMap<String, ItemLine> itemLine) {
		this.itemLine = itemLine;
	}
	public Long getId() {
		return id;
	}
	public void setId(Long id) {
		this.id = id;
	}
	public String getOrdernum() {
		return ordernum;
	}
	public void setOrdernum(String ordernum) {
		this.ordernum = ordernum;
	}
	public String getMobilenum() {
		return mobilenum;
	}
	public void setMobilenum(String mobilenum) {
		this.mobilenum = mobilenum;
	}
	public String getShopnum() {
		return shopnum;
	}
	public void setShopnum(String shopnum) {
		this.shopnum = shopnum;
	}
	public String getAddress() {
		return address;
	}
	public void setAddress(String address) {
		this.address = address;
	}
	public String getHousenum() {
		return housenum;
	}
	public void setHousenum(String housenum) {
		this.housenum = housenum;
	}
	public String getTelephone() {
		return telephone;
	}
	public void setTelephone(String telephone) {
		this.telephone = telephone;
	}
	public String getReceiverby() {
		return receiverby;
	}
	public void setReceiverby(String receiverby) {
		this.receiverby = receiverby;
	}
	public String getStatus() {
		return status;
	}
	public void setStatus(String status) {
		this.status = status;
	}
	public String getMemo() {
		return memo;
	}
	public void setMemo(String memo) {
		this.memo = memo;
	}
	public String getVoiceattachment() {
		return voiceattachment;
	}
	public void setVoiceattachment(String voiceattachment) {
		this.voiceattachment = voiceattachment;
	}
	public String getRetmemo() {
		return retmemo;
	}
	public void setRetmemo(String retmemo) {
		this.retmemo = retmemo;
	}
	public String getRetvoiceattachment() {
		return retvoiceattachment;
	}
	public void setRetvoiceattachment(String retvoiceattachment) {
		this.retvoiceattachment = retvoiceattachment;
	}
	public Long getOrdertime() {
		return ordertime;
	}
	public void setOrdertime(Long ordertime) {
		this.ordertime = ordertime;
	}	
	public String getRetreason() {
		return retreason;
	}
	public void setRetreason(String retreason) {
		this.retreason = retreason;
	}
	/**
	 * Follows the JavaBeans boolean pattern, so introspection-based tools see a property named
	 * newOrder.
	 */
	public boolean isNewOrder() {
		return isNewOrder;
	}
	public void setNewOrder(boolean isNewOrder) {
		this.isNewOrder = isNewOrder;
	}
	
	public Double getPaycost() {
		return paycost;
	}
	public void setPaycost(Double paycost) {
		this.paycost = paycost;
	}
	
	public void setStatusdate(String statusdate) {
		this.statusdate = statusdate;
	}
	public String getUserphone() {
		return userphone;
	}
	
	public String getPaytype() {
		return paytype;
	}
	public void setPaytype(String paytype) {
		this.paytype = paytype;
	}
	public String getIspayed() {
		return ispayed;
	}
	public void setIspayed(String ispayed) {
		this.ispayed = ispayed;
	}
	public String getShopname() {
		return shopname;
	}
	public void setShopname(String shopname) {
		this.shopname = shopname;
	}
	public Double getLatitude() {
		return Latitude;
	}
	/**
	 * The field name is capitalised, so the lowercase parameter does not shadow it and the bare
	 * assignment writes the field.
	 */
	public void setLatitude(Double latitude) {
		Latitude = latitude;
	}
	public Double getLongitude() {
		return Longitude;
	}
	public void setLongitude(Double longitude) {
		Longitude = longitude;
	}
	public String getPaynum() {
		return paynum;
	}
	public void setPaynum(String paynum) {
		this.paynum = paynum;
	}
	public String getPayplatform() {
		return payplatform;
	}
	public void setPayplatform(String payplatform) {
		this.payplatform = payplatform;
	}
	public String getAcceptphone() {
		return acceptphone;
	}
	public void setAcceptphone(String acceptphone) {
		this.acceptphone = acceptphone;
	}
}
