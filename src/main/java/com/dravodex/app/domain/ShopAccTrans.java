/*
 * A plain record of one shop account transaction, linked to an order through ordernum and to a
 * shop through shopnum, with payment identifiers, a Long transdate, an amount and status text. It
 * holds no logic: getters return fields as stored, setters overwrite them without checks, and
 * every field starts null. Unlike Item and StoreOrder it is not Serializable.
 */
package com.dravodex.app.domain;

public class ShopAccTrans {
	private String paynum;
	private String paytype;
	private Long transdate;
	private String ordernum;
	/**
	 * transtotal is a nullable Double, so sums built from it carry binary floating-point rounding
	 * and a money total can be off by a tiny fraction.
	 */
	private Double transtotal;
	private String payplatform;
	/**
	 * status, paytype and transtype are free Strings; this class enforces no set of allowed
	 * values.
	 */
	private String status;
	private String shopnum;
	private String userphone;
	private String memo;
	private String transtype;
	
	
	public String getPaynum() {
		return paynum;
	}
	public void setPaynum(String paynum) {
		this.paynum = paynum;
	}
	public String getPaytype() {
		return paytype;
	}
	public void setPaytype(String paytype) {
		this.paytype = paytype;
	}
	
	public Long getTransdate() {
		return transdate;
	}
	public void setTransdate(Long transdate) {
		this.transdate = transdate;
	}
	public String getOrdernum() {
		return ordernum;
	}
	public void setOrdernum(String ordernum) {
		this.ordernum = ordernum;
	}
	public Double getTranstotal() {
		return transtotal;
	}
	public void setTranstotal(Double transtotal) {
		this.transtotal = transtotal;
	}
	public String getPayplatform() {
		return payplatform;
	}
	public void setPayplatform(String payplatform) {
		this.payplatform = payplatform;
	}
	public String getStatus() {
		return status;
	}
	public void setStatus(String status) {
		this.status = status;
	}
	public String getShopnum() {
		return shopnum;
	}
	public void setShopnum(String shopnum) {
		this.shopnum = shopnum;
	}
	public String getUserphone() {
		return userphone;
	}
	public void setUserphone(String userphone) {
		this.userphone = userphone;
	}
	public String getMemo() {
		return memo;
	}
	public void setMemo(String memo) {
		this.memo = memo;
	}
	public String getTranstype() {
		return transtype;
	}
	public void setTranstype(String transtype) {
		this.transtype = transtype;
	}
	
	
}
