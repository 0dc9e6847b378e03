package com.rennero.ecommerce.model;

import com.fasterxml.jackson.annotation.JsonInclude;

import java.util.List;

/**
 * The Class EcomOutlet.
 */
@JsonInclude(value = JsonInclude.Include.NON_EMPTY)
public class EcomOutlet {

	/** The domain url. */
	private String domainUrl;
	
	/** The customer id. */
	private String customerId;

	/** The item name. */
	private String itemName;
	
	/** The stock. */
	private int stock = 0;
	
	/** The item id. */
	private String itemId;
	
	/** The outlet name. */
	private String outletName;
	
	/** The price. */
	private float price = 0.00f;
	
	/** The mrp. */
	private float mrp = 0.00f;
	
	/** The batch expires. */
	private List<EcomBatchExpiry> batchExpires;
	
	/** The product type. */
	private int productType;
	
	/** The vertical id. */
	private int verticalId;
	
	/** The categories. */
	private String categories;
	
	/**
	 * Gets the domain url.
	 *
	 * @return the domain url
	 */
	public String getDomainUrl() {
		// NON_EMPTY omits null or empty strings and a null or empty batchExpires list from the
		// JSON.
		return this.domainUrl;
	}

	/**
	 * Gets the customer id.
	 *
	 * @return the customer id
	 */
	public String getCustomerId() {
		return this.customerId;
	}
	
	/**
	 * Gets the item name.
	 *
	 * @return the item name
	 */
	public String getItemName() {
		return this.itemName;
	}
	
	/**
	 * Gets the stock.
	 *
	 * @return the stock
	 */
	public int getStock() {
		// stock, productType and verticalId are ints defaulting to 0, so an unset value reads as
		// 0.
		return this.stock;
	}
	
	/**
	 * Gets the item id.
	 *
	 * @return the item id
	 */
	public String getItemId() {
		// itemId is text here, while EcomItem uses int and EcomItemStockLookUp uses Integer.
		// Matching across them needs parsing.
		return this.itemId;
	}
	
	/**
	 * Gets the outlet name.
	 *
	 * @return the outlet name
	 */
	public String getOutletName() {
		return this.outletName;
	}
	
	/**
	 * Gets the price.
	 *
	 * @return the price
	 */
	public float getPrice() {
		// price and mrp are floats with about 7 significant digits. For example, 1234567.89f is
		// stored as 1234567.875 and prints as 1234567.9.
		return this.price;
	}
	
	/**
	 * Gets the mrp.
	 *
	 * @return the mrp
	 */
	public float getMrp() {
		return this.mrp;
	}
	
	/**
	 * Gets the batch expires.
	 *
	 * @return the batch expires
	 */
	public List<EcomBatchExpiry> getBatchExpires() {
		return this.batchExpires;
	}
	
	/**
	 * Gets the product type.
	 *
	 * @return the product type
	 */
	public int getProductType() {
		return this.productType;
	}
	
	/**
	 * Gets the vertical id.
	 *
	 * @return the vertical id
	 */
	public int getVerticalId() {
		return this.verticalId;
	}
	
	/**
	 * Gets the categories.
	 *
	 * @return the categories
	 */
	public String getCategories() {
		// Categories are one string here, not a list.
		return this.categories;
	}

	/**
	 * Sets the domain url.
	 *
	 * @param domainUrl the new domain url
	 */
	public void setDomainUrl(String domainUrl) {
		this.domainUrl = domainUrl;
	}

	/**
	 * Sets the customer id.
	 *
	 * @param customerId the new customer id
	 */
	public void setCustomerId(String customerId) {
		this.customerId = customerId;
	}


	/**
	 * Sets the item name.
	 *
	 * @param itemName the new item name
	 */
	public void setItemName(String itemName) {
		this.itemName = itemName;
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
	 * Sets the item id.
	 *
	 * @param itemId the new item id
	 */
	public void setItemId(String itemId) {
		this.itemId = itemId;
	}
	
	/**
	 * Sets the outlet name.
	 *
	 * @param outletName the new outlet name
	 */
	public void setOutletName(String outletName) {
		this.outletName = outletName;
	}
	
	/**
	 * Sets the price.
	 *
	 * @param price the new price
	 */
	public void setPrice(float price) {
		this.price = price;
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
	 * Sets the batch expires.
	 *
	 * @param batchExpires the new batch expires
	 */
	public void setBatchExpires(List<EcomBatchExpiry> batchExpires) {
		this.batchExpires = batchExpires;
	}
	
	/**
	 * Sets the product type.
	 *
	 * @param productType the new product type
	 */
	public void setProductType(int productType) {
		this.productType = productType;
	}

	/**
	 * Sets the vertical id.
	 *
	 * @param verticalId the new vertical id
	 */
	public void setVerticalId(int verticalId) {
		this.verticalId = verticalId;
	}

	
	/**
	 * Sets the categories.
	 *
	 * @param categories the new categories
	 */
	public void setCategories(String categories) {
		this.categories = categories;
	}

	/**
	 * Prints batchExpires through each EcomBatchExpiry.toString, or "null" when it is not set.
	 */
	@Override
	public String toString() {
		return "EcomOutlet(domainUrl=" + this.getDomainUrl() + ", customerId=" + this.getCustomerId() + ", itemName=" + this.getItemName() + ", stock=" + this.getStock() + ", itemId=" +
				this.getItemId()  + ", outletName=" + this.getOutletName() + ", price=" + this.getPrice() + ", mrp=" + this.getMrp() + 
				", batchExpires=" + this.getBatchExpires() + ", productType=" + this.getProductType() + ", verticalId=" +
				this.getVerticalId() + ", categories=" + this.getCategories() + ")";
	}


	

}
