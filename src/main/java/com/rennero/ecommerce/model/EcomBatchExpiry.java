package com.rennero.ecommerce.model;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * The Class EcomBatchExpiry.
 */
@JsonInclude(value = JsonInclude.Include.ALWAYS)
public class EcomBatchExpiry {
	
	/** The batch name. */
	@JsonProperty("batchName")
	public String batchName = "";
	
	/** The expiry date. */
	@JsonProperty("expiryDate")
	public String expiryDate;
	
	/** The qty. */
	@JsonProperty("qty")
	public String qty;

	/** The mrp. */
	@JsonProperty("MRP")
	public String mrp;
	
	/** The pts. */
	@JsonProperty("PTS")
	public String pts;

	/**
	 * Gets the batch name.
	 *
	 * @return the batch name
	 */
	public String getBatchName() {
		// batchName starts as an empty string, so a fresh object writes "" for it. The other
		// fields write null until set.
		return this.batchName;
	}
	
	/**
	 * Gets the expiry date.
	 *
	 * @return the expiry date
	 */
	public String getExpiryDate() {
		return this.expiryDate;
	}
	
	/**
	 * Gets the qty.
	 *
	 * @return the qty
	 */
	public String getQty() {
		return this.qty;
	}

	/**
	 * Gets the mrp.
	 *
	 * @return the mrp
	 */
	public String getMrp() {
		// ALWAYS writes every key, null ones included, unlike EcomBatch. Price keys are MRP and
		// PTS.
		return this.mrp;
	}
	
	/**
	 * Gets the pts.
	 *
	 * @return the pts
	 */
	public String getPts() {
		return this.pts;
	}
	
	/**
	 * Sets the batch name.
	 *
	 * @param batchName the new batch name
	 */
	public void setBatchName(String batchName) {
		this.batchName = batchName;
	}
	
	/**
	 * Sets the expiry date.
	 *
	 * @param expiryDate the new expiry date
	 */
	public void setExpiryDate(String expiryDate) {
		this.expiryDate = expiryDate;
	}
	
	/**
	 * Sets the qty.
	 *
	 * @param qty the new qty
	 */
	public void setQty(String qty) {
		this.qty = qty;
	}

	/**
	 * Sets the mrp.
	 *
	 * @param mrp the new mrp
	 */
	public void setMrp(String mrp) {
		this.mrp = mrp;
	}

	/**
	 * Sets the pts.
	 *
	 * @param pts the new pts
	 */
	public void setPts(String pts) {
		this.pts = pts;
	}
	
	/**
	 * To string.
	 *
	 * @return the string
	 */
	@Override
	public String toString() {
		// Prints "null" for any field not set.
		return "EcomBatchExpiry(batchName=" + this.getBatchName() + ", expiryDate=" + this.getExpiryDate() + ", qty=" + this.getQty() + ", mrp=" + this.getMrp() + ", pts=" + this.getPts() + ")";
	}
	
}
