package com.rennero.ecommerce.model;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.List;

/**
 * The Class EcomItemStockLookUp.
 */
@JsonInclude(value = JsonInclude.Include.NON_EMPTY)
public class EcomItemStockLookUp {
	
	/** The item id. */
	@JsonProperty("itemId")
	public Integer itemId;
	
	/** The item name. */
	@JsonProperty("itemName")
	public String itemName;
	
	/** The batches. */
	@JsonProperty("batches")
	public List<EcomBatch> batches = new ArrayList<EcomBatch>();
		
	/**
	 * Gets the item id.
	 *
	 * @return the item id
	 */
	public Integer getItemId() {
		return this.itemId;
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
	 * Gets the batches.
	 *
	 * @return the batches
	 */
	public List<EcomBatch> getBatches() {
		// Starts empty. NON_EMPTY drops an empty batches list along with a null itemId and
		// itemName, so a fresh object writes {}.
		return this.batches;
	}
	
	/**
	 * Sets the item id.
	 *
	 * @param itemId the new item id
	 */
	public void setItemId(Integer itemId) {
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
	 * Sets the batches.
	 *
	 * @param batches the new batches
	 */
	public void setBatches(List<EcomBatch> batches) {
		// Keeps the caller's list without copying it. Passing null also removes the key from the
		// output.
		this.batches = batches;
	}
	
	/**
	 * To string.
	 *
	 * @return the string
	 */
	@Override
	public String toString() {
		// batches prints through List.toString, which calls EcomBatch.toString for each element.
		return "EcomItemStockLookUp(itemId=" + this.getItemId() + ", itemName=" + this.getItemName() + ", batches=" + this.getBatches() + ")";
	}
	
}
