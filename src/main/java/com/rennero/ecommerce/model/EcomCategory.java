package com.rennero.ecommerce.model;

import java.util.List;

/**
 * The Class EcomCategory: a matrix item of the stock look-up. As a filter (the body of getMatrixCategories and
 * getOutletStock), the category values cat1 to cat10; as a variant of the item, its name, price, stock, batches
 * and category values (categories: the values joined). The reply of /categories holds in cat1 to cat10 the
 * header names of the item's categories.
 */
public class EcomCategory {

	/**
	 * Plain holder with no checks: every field stays null or zero until set.
	 */
	private String name;
	private String itemReferenceCode;
	/**
	 * Prices are float, so decimal amounts such as 10.10 are held only approximately.
	 */
	private float salePrice;
	private float mrp;
	/**
	 * The setter takes any int, including negatives.
	 */
	private int stock;
	private List<EcomBatchExpiry> batchExpires;
	/**
	 * categories is set on its own; nothing here keeps it in step with cat1 to cat10.
	 */
	private String categories;
	/**
	 * cat1 to cat10 pair by position: the value in a filter's catN belongs to the category whose
	 * header name the /categories reply gives in catN.
	 */
	private String cat1;
	private String cat2;
	private String cat3;
	private String cat4;
	private String cat5;
	private String cat6;
	private String cat7;
	private String cat8;
	private String cat9;
	private String cat10;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getItemReferenceCode() {
		return itemReferenceCode;
	}

	public void setItemReferenceCode(String itemReferenceCode) {
		this.itemReferenceCode = itemReferenceCode;
	}

	public float getSalePrice() {
		return salePrice;
	}

	public void setSalePrice(float salePrice) {
		this.salePrice = salePrice;
	}

	public float getMrp() {
		return mrp;
	}

	public void setMrp(float mrp) {
		this.mrp = mrp;
	}

	public int getStock() {
		return stock;
	}

	public void setStock(int stock) {
		this.stock = stock;
	}

	public List<EcomBatchExpiry> getBatchExpires() {
		return batchExpires;
	}

	public void setBatchExpires(List<EcomBatchExpiry> batchExpires) {
		this.batchExpires = batchExpires;
	}

	public String getCategories() {
		return categories;
	}

	public void setCategories(String categories) {
		this.categories = categories;
	}

	public String getCat1() {
		return cat1;
	}

	public void setCat1(String cat1) {
		this.cat1 = cat1;
	}

	public String getCat2() {
		return cat2;
	}

	public void setCat2(String cat2) {
		this.cat2 = cat2;
	}

	public String getCat3() {
		return cat3;
	}

	public void setCat3(String cat3) {
		this.cat3 = cat3;
	}

	public String getCat4() {
		return cat4;
	}

	public void setCat4(String cat4) {
		this.cat4 = cat4;
	}

	public String getCat5() {
		return cat5;
	}

	public void setCat5(String cat5) {
		this.cat5 = cat5;
	}

	public String getCat6() {
		return cat6;
	}

	public void setCat6(String cat6) {
		this.cat6 = cat6;
	}

	public String getCat7() {
		return cat7;
	}

	public void setCat7(String cat7) {
		this.cat7 = cat7;
	}

	public String getCat8() {
		return cat8;
	}

	public void setCat8(String cat8) {
		this.cat8 = cat8;
	}

	public String getCat9() {
		return cat9;
	}

	public void setCat9(String cat9) {
		this.cat9 = cat9;
	}

	public String getCat10() {
		return cat10;
	}

	public void setCat10(String cat10) {
		this.cat10 = cat10;
	}

}
