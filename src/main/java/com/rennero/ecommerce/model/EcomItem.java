package com.rennero.ecommerce.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;

import java.util.ArrayList;
import java.util.List;

/**
 * The Class EcomItem.
 */
@JsonInclude (value = JsonInclude.Include.NON_NULL)
@JsonIgnoreProperties(ignoreUnknown = true)
public class EcomItem {
	
	/** The item id. */
	private int itemId;
	
	/** The item name. */
	private String itemName;
	
	/** The stock. */
	private List<EcomStock> stock = new ArrayList<EcomStock>();

	/**
	 * Gets the item id.
	 *
	 * @return the item id
	 */
	public int getItemId() {
		// Defaults to 0 when the JSON has no itemId.
		return itemId;
	}
	
	/**
	 * Gets the item name.
	 *
	 * @return the item name
	 */
	public String getItemName() {
		return itemName;
	}
	
	/**
	 * Gets the stock.
	 *
	 * @return the stock
	 */
	public List<EcomStock> getStock() {
		// Starts as an empty list, so this is never null unless setStock(null) is called. NON_NULL
		// still writes an empty list as []. Unknown JSON keys are skipped on read.
		return stock;
	}
	
	/**
	 * Sets the item id.
	 *
	 * @param itemId the new item id
	 */
	public void setItemId(int itemId) {
		this.itemId = itemId;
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
	public void setStock(List<EcomStock> stock) {
		// Stores the given reference, which replaces the initial empty list.
		this.stock = stock;
	}
	
}
