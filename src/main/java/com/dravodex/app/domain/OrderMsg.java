/*
 * A plain bean for one order message, tied to an order and shop by ordernum and shopnum, with no
 * logic or validation; every field is null until set.
 */
package com.dravodex.app.domain;

public class OrderMsg {
	private String ordernum;
	private String shopnum;
	private Long createdate;
	private String fromuser;
	/**
	 * textmsg and voicemsg are independent, so a message may carry either, both or neither.
	 */
	private String textmsg;
	private String voicemsg;
	
	public String getTextmsg() {
		return textmsg;
	}
	public void setTextmsg(String textmsg) {
		this.textmsg = textmsg;
	}
	public String getVoicemsg() {
		return voicemsg;
	}
	public void setVoicemsg(String voicemsg) {
		this.voicemsg = voicemsg;
	}
	public String getFromuser() {
		return fromuser;
	}
	public void setFromuser(String fromuser) {
		this.fromuser = fromuser;
	}
	public String getOrdernum() {
		return ordernum;
	}
	public void setOrdernum(String ordernum) {
		this.ordernum = ordernum;
	}
	public String getShopnum() {
		return shopnum;
	}
	public void setShopnum(String shopnum) {
		this.shopnum = shopnum;
	}
	public Long getCreatedate() {
		return createdate;
	}
	public void setCreatedate(Long createdate) {
		this.createdate = createdate;
	}
}
