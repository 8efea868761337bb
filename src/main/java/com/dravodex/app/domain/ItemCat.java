/*
 * A plain holder for four String fields of a category record (catnum, parentCat, catName,
 * shopnum), each read and written with no checks, so any may be null; unlike Item it is not
 * Serializable.
 */
package com.dravodex.app.domain;

public class ItemCat {
	private String catnum;
	private String parentCat;
	private String catName;
	private String shopnum;
	public String getCatnum() {
		return catnum;
	}
	public void setCatnum(String catnum) {
		this.catnum = catnum;
	}
	public String getParentCat() {
		return parentCat;
	}
	public void setParentCat(String parentCat) {
		this.parentCat = parentCat;
	}
	public String getCatName() {
		return catName;
	}
	public void setCatName(String catName) {
		this.catName = catName;
	}
	public String getShopnum() {
		return shopnum;
	}
	public void setShopnum(String shopnum) {
		this.shopnum = shopnum;
	}
	
}
