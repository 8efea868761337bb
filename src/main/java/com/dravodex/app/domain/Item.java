/*
 * A mutable, serializable bean that carries one product's catalogue, price, quantity and shop
 * fields, plus a second group holding title, description, contact and address values. It has no
 * logic: each getter returns its field as stored and each setter overwrites it, with no validation
 * or defaults, so every field reads null until set. All numeric fields are wrapper types, so
 * unboxing an unset one throws NullPointerException.
 */
package com.dravodex.app.domain;

import java.io.Serializable;

public class Item implements Serializable {
	private Long id;
	private String productnum;
	private String proname;
	private String spec;
	private String brand;
	/**
	 * price and saleprice are independent nullable Doubles; nothing here links them or checks that
	 * either is non-negative.
	 */
	private Double price;
	private Double saleprice;
	private Long linenum;
	private String shelflife;
	/**
	 * invbalance, linenum and limitpurchase are nullable Longs with no range checks, so code that
	 * compares or adds them must handle null itself.
	 */
	private Long invbalance;
	private String shopnum;
	private String pcnum;
	/**
	 * insale is held as free text; no set of allowed values is enforced here.
	 */
	private String insale;
	private String mainimagepath;
	private String memo;
	private Long limitpurchase;
	
	// 展示状态下显示数据
	private String title;
	private String description;
	private String address;
	private String phone;
	private String linkman;
	private String housenumber;
	private String defaultaddr;
	/**
	 * ordertime is a nullable Long, and this class fixes no unit or epoch for it.
	 */
	private Long ordertime;
	
	
	public Long getId() {
		return id;
	}
	public void setId(Long id) {
		this.id = id;
	}
	/**
	 * Returns the raw value, null when unset; assigning it straight to a primitive long throws
	 * NullPointerException.
	 */
	public Long getLimitpurchase() {
		return limitpurchase;
	}
	public void setLimitpurchase(Long limitpurchase) {
		this.limitpurchase = limitpurchase;
	}
	public Long getInvbalance() {
		return invbalance;
	}
	public void setInvbalance(Long invbalance) {
		this.invbalance = invbalance;
	}
	public String getBrand() {
		return brand;
	}
	public void setBrand(String brand) {
		this.brand = brand;
	}
	public String getInsale() {
		return insale;
	}
	public void setInsale(String insale) {
		this.insale = insale;
	}
	public String getProname() {
		return proname;
	}
	public void setProname(String proname) {
		this.proname = proname;
	}
	public String getSpec() {
		return spec;
	}
	public void setSpec(String spec) {
		this.spec = spec;
	}
	public String getShelflife() {
		return shelflife;
	}
	public void setShelflife(String shelflife) {
		this.shelflife = shelflife;
	}
	public String getProductnum() {
		return productnum;
	}
	public void setProductnum(String productnum) {
		this.productnum = productnum;
	}
	public String getMainimagepath() {
		return mainimagepath;
	}
	public void setMainimagepath(String mainimagepath) {
		this.mainimagepath = mainimagepath;
	}
	public String getShopnum() {
		return shopnum;
	}
	public void setShopnum(String shopnum) {
		this.shopnum = shopnum;
	}
	public String getPcnum() {
		return pcnum;
	}
	public void setPcnum(String pcnum) {
		this.pcnum = pcnum;
	}
	public String getMemo() {
		return memo;
	}
	public void setMemo(String memo) {
		this.memo = memo;
	}
	public Long getLinenum() {
		return linenum;
	}
	public void setLinenum(Long linenum) {
		this.linenum = linenum;
	}
	public Double getPrice() {
		return price;
	}
	/**
	 * Stores the value as given: null, negative and NaN are all accepted.
	 */
	public void setPrice(Double price) {
		this.price = price;
	}
	public Double getSaleprice() {
		return saleprice;
	}
	public void setSaleprice(Double saleprice) {
		this.saleprice = saleprice;
	}
	public String getAddress() {
		return address;
	}
	public void setAddress(String address) {
		this.address = address;
	}
	public String getLinkman() {
		return linkman;
	}
	public void setLinkman(String linkman) {
		this.linkman = linkman;
	}
	public String getPhone() {
		return phone;
	}
	public void setPhone(String phone) {
		this.phone = phone;
	}
	public String getHousenumber() {
		return housenumber;
	}
	public void setHousenumber(String housenumber) {
		this.housenumber = housenumber;
	}
	public String getDefaultaddr() {
		return defaultaddr;
	}
	public void setDefaultaddr(String defaultaddr) {
		this.defaultaddr = defaultaddr;
	}
	public String getDescription() {
		return description;
	}
	public void setDescription(String description) {
		this.description = description;
	}
	public String getTitle() {
		return title;
	}
	public void setTitle(String title) {
		this.title = title;
	}
	/**
	 * Returns null when unset; callers must check before doing arithmetic on it.
	 */
	public Long getOrdertime() {
		return ordertime;
	}
	public void setOrdertime(Long ordertime) {
		this.ordertime = ordertime;
	}
}
