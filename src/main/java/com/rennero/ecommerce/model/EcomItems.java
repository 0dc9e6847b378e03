package com.rennero.ecommerce.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;

import java.util.ArrayList;

/**
 * The Class EcomItems.
 */
@JsonInclude (value = JsonInclude.Include.NON_NULL)
@JsonIgnoreProperties(ignoreUnknown = true)
public class EcomItems {

	/** The items. */
	private ArrayList<EcomItem> items;
	
	/**
	 * Gets the items.
	 *
	 * @return the items
	 */
	public ArrayList<EcomItem> getItems() {
		// Null until set. NON_NULL then omits the key, and unknown keys are ignored on read.
		return items;
	}
	
	/**
	 * Sets the items.
	 *
	 * @param items the new items
	 */
	public void setItems(ArrayList<EcomItem> items) {
		this.items = items;
	}
	
	
	
}
