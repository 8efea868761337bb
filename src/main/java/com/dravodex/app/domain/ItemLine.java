/*
 * A plain bean with no logic: the accessors read and write the fields as given, and nothing keeps
 * productnum, item and linecost consistent with one another or with amount.
 */
package com.dravodex.app.domain;

import java.io.Serializable;

/**
 * One line of a cart or an order: the product, how many of it, and the line's cost. Lines are kept
 * in StoreOrder.itemLine keyed by product number. The cart is serialized into the preferences, so
 * serialVersionUID must stay the same across versions.
 */
public class ItemLine implements Serializable {

	/**
	 * Changing it makes carts saved earlier fail to deserialize.
	 */
	private static final long serialVersionUID = 1L;

	private String productnum;
	private Item item;
	private int amount;
	private Double linecost;

	public String getProductnum() {
		return productnum;
	}

	public void setProductnum(String productnum) {
		this.productnum = productnum;
	}

	public Item getItem() {
		return item;
	}

	public void setItem(Item item) {
		this.item = item;
	}

	public int getAmount() {
		return amount;
	}

	public void setAmount(int amount) {
		this.amount = amount;
	}

	public Double getLinecost() {
		return linecost;
	}

	public void setLinecost(Double linecost) {
		this.linecost = linecost;
	}
}
