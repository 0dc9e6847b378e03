package com.rennero.ecommerce.model;

import java.util.ArrayList;

/**
 * The Class EcomItemsResponse.
 */
public class EcomItemsResponse {
	
	/** The items. */
	private ArrayList<EcomOutlet> items;

	/**
	 * Gets the items.
	 *
	 * @return the items
	 */
	public ArrayList<EcomOutlet> getItems() {
		// Holds EcomOutlet entries and is null until setItems is called.
		return items;
	}

	/**
	 * Sets the items.
	 *
	 * @param items the new items
	 */
	public void setItems(ArrayList<EcomOutlet> items) {
		this.items = items;
	}
	
}
