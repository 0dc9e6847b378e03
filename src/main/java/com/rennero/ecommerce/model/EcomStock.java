package com.rennero.ecommerce.model;

import com.fasterxml.jackson.annotation.JsonInclude;

import java.util.List;

/**
 * The Class EcomStock.
 */
@JsonInclude (value = JsonInclude.Include.NON_DEFAULT)
public class EcomStock {
	
	/** The stock. */
	private int stock;
	
	/** The mrp. */
	private float mrp;
	
	/** The sale price. */
	private float salePrice;
	
	/** The item reference code. */
	private String itemReferenceCode;
	
	/** The name. */
	private String name;
	
	/** The batch expires. */
	private List<EcomBatchExpiry> batchExpires;
	
	/** The categories. */
	private String categories="";
	
	
	/**
	 * Gets the stock.
	 *
	 * @return the stock
	 */
	public int getStock() {
		// Class-level NON_DEFAULT omits every property equal to its value in a fresh instance. A
		// real stock, mrp or salePrice of 0 is therefore not written at all, and readers see no
		// key.
		return stock;
	}
	
	/**
	 * Gets the mrp.
	 *
	 * @return the mrp
	 */
	public float getMrp() {
		return mrp;
	}
	
	/**
	 * Gets the sale price.
	 *
	 * @return the sale price
	 */
	public float getSalePrice() {
		return salePrice;
	}
	
	/**
	 * Gets the item reference code.
	 *
	 * @return the item reference code
	 */
	public String getItemReferenceCode() {
		return itemReferenceCode;
	}
	
	/**
	 * Gets the name.
	 *
	 * @return the name
	 */
	public String getName() {
		return name;
	}

	/**
	 * Gets the batch expires.
	 *
	 * @return the batch expires
	 */
	public List<EcomBatchExpiry> getBatchExpires() {
		return batchExpires;
	}
	
	/**
	 * Gets the categories.
	 *
	 * @return the categories
	 */
	public String getCategories() {
		// Defaults to "", which NON_DEFAULT also omits, as it does null name, itemReferenceCode
		// and batchExpires.
		return categories;
	}
	
	/**
	 * Sets the stock.
	 *
	 * @param stock the new stock
	 */
	public void setStock(int stock) {
		this.stock = stock;
	}
	
	/**
	 * Sets the mrp.
	 *
	 * @param mrp the new mrp
	 */
	public void setMrp(float mrp) {
		this.mrp = mrp;
	}
	
	/**
	 * Sets the sale price.
	 *
	 * @param price the new sale price
	 */
	public void setSalePrice(float price) {
		// The JSON key follows the accessor name, so the key is salePrice, not price.
		this.salePrice = price;
	}
	
	/**
	 * Sets the item reference code.
	 *
	 * @param itemReferenceCode the new item reference code
	 */
	public void setItemReferenceCode(String itemReferenceCode) {
		this.itemReferenceCode = itemReferenceCode;
	}
	
	/**
	 * Sets the name.
	 *
	 * @param name the new name
	 */
	public void setName(String name) {
		this.name = name;
	}

	/**
	 * Sets the batch expires.
	 *
	 * @param batchExpires the new batch expires
	 */
	public void setBatchExpires(List<EcomBatchExpiry> batchExpires) {
		this.batchExpires = batchExpires;
	}
	
	/**
	 * Sets the categories.
	 *
	 * @param categories the new categories
	 */
	public void setCategories(String categories) {
		this.categories=categories;
	}
	
}
