package com.rennero.ecommerce.model;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * The Class EcomItemBatch.
 */
@JsonInclude(value = JsonInclude.Include.NON_EMPTY)
public class EcomItemBatch {
	
	/** The item stock look up. */
	@JsonProperty("itemStockLookUp")
	public EcomItemStockLookUp itemStockLookUp = new EcomItemStockLookUp();
	
	/**
	 * Gets the item stock look up.
	 *
	 * @return the item stock look up
	 */
	public EcomItemStockLookUp getItemStockLookUp() {
		// Starts as a new object rather than null. NON_EMPTY does not count an object as empty, so
		// this key is written unless it is set to null.
		return this.itemStockLookUp;
	}
	
	/**
	 * Sets the item stock look up.
	 *
	 * @param itemStockLookUp the new item stock look up
	 */
	public void setItemStockLookUp(EcomItemStockLookUp itemStockLookUp) {
		this.itemStockLookUp = itemStockLookUp;
	}
	
	/**
	 * To string.
	 *
	 * @return the string
	 */
	@Override
	public String toString() {
		// Nested text comes from EcomItemStockLookUp.toString.
		return "EcomItemBatch(itemStockLookUp=" + this.getItemStockLookUp() + ")";
	}
	
}
