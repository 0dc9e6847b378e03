package com.rennero.ecommerce.model;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * The Class EcomBatch.
 */
@JsonInclude(value = JsonInclude.Include.NON_EMPTY)
public class EcomBatch {
	
	/** The batch id. */
	@JsonProperty("batchId")
	public String batchId;
	
	/** The batch name. */
	@JsonProperty("batchName")
	public String batchName;
	
	/** The expiry date. */
	@JsonProperty("expiryDate")
	public String expiryDate;
	
	/** The qty. */
	@JsonProperty("qty")
	public String qty;
	
	/** The free qty. */
	@JsonProperty("freeQty")
	public Integer freeQty;
	
	/** The scheme. */
	@JsonProperty("scheme")
	public String scheme;
	
	/** The mrp. */
	@JsonProperty("MRP")
	public String mrp;
	
	/** The ptr. */
	@JsonProperty("PTR")
	public Integer ptr;
	
	/** The pts. */
	@JsonProperty("PTS")
	public String pts;
	
	/** The purchase date. */
	@JsonProperty("purchaseDate")
	public String purchaseDate;
	
	/** The is active. */
	@JsonProperty("isActive")
	public Integer isActive;
	
	/** The timestamp. */
	@JsonProperty("timestamp")
	public Integer timestamp;
	
	/** The hsn code. */
	@JsonProperty("hsnCode")
	public String hsnCode;
	
	/** The sgst. */
	@JsonProperty("sgst")
	public Double sgst;
	
	/** The cgst. */
	@JsonProperty("cgst")
	public Double cgst;
	
	/** The igst. */
	@JsonProperty("igst")
	public Integer igst;
	
	/** The vat. */
	@JsonProperty("vat")
	public String vat;
	
	/** The cat 1. */
	@JsonProperty("Cat1")
	public String cat1;
	
	/** The cat 2. */
	@JsonProperty("Cat2")
	public String cat2;
	
	/** The cat 3. */
	@JsonProperty("Cat3")
	public String cat3;
	
	/** The cat 4. */
	@JsonProperty("Cat4")
	public String cat4;
	
	/** The cat 5. */
	@JsonProperty("Cat5")
	public String cat5;
	
	/** The cat 6. */
	@JsonProperty("Cat6")
	public String cat6;
	
	/** The cat 7. */
	@JsonProperty("Cat7")
	public String cat7;

	/** The cat 8. */
	@JsonProperty("Cat8")
	public String cat8;
	
	/** The cat 9. */
	@JsonProperty("Cat9")
	public String cat9;
	
	/** The cat 10. */
	@JsonProperty("Cat10")
	public String cat10;

	/**
	 * Gets the batch id.
	 *
	 * @return the batch id
	 */
	
	public String getBatchId() {
		// NON_EMPTY leaves null fields and empty strings out of the JSON, so a reader must treat a
		// missing key like null. Jackson sees both the public fields and these accessors. The key
		// set on each field also covers its getter and setter, so each property is written once.
		// This class does not ignore unknown properties, so with default mapper settings an
		// unexpected key fails the whole read.
		return this.batchId;
	}
	
	/**
	 * Gets the batch name.
	 *
	 * @return the batch name
	 */
	public String getBatchName() {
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
		// qty is text while freeQty is an Integer. Summing or comparing them means parsing qty
		// first, and that fails on non-numeric text.
		return this.qty;
	}


	/**
	 * Gets the free qty.
	 *
	 * @return the free qty
	 */

	public Integer getFreeQty() {
		return this.freeQty;
	}

	/**
	 * Gets the scheme.
	 *
	 * @return the scheme
	 */
	public String getScheme() {
		return this.scheme;
	}


	/**
	 * Gets the mrp.
	 *
	 * @return the mrp
	 */
	
	public String getMrp() {
		// Written under the key MRP. The three price fields differ in type: mrp and pts are text,
		// ptr is an Integer, so any arithmetic across them needs conversion first.
		return this.mrp;
	}

	/**
	 * Gets the ptr.
	 *
	 * @return the ptr
	 */
	
	public Integer getPtr() {
		// Written under the key PTR. As an Integer it cannot hold a fractional amount.
		return this.ptr;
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
	 * Gets the purchase date.
	 *
	 * @return the purchase date
	 */
	
	public String getPurchaseDate() {
		// Both dates are kept as plain text with no format enforced here. String order matches
		// date order only for fixed-width forms such as yyyy-MM-dd.
		return this.purchaseDate;
	}

	/**
	 * Gets the checks if is active.
	 *
	 * @return the checks if is active
	 */
	
	public Integer getIsActive() {
		// A numeric flag under the key isActive, not a boolean. Null means the key was absent.
		return this.isActive;
	}

	/**
	 * Gets the timestamp.
	 *
	 * @return the timestamp
	 */
	
	public Integer getTimestamp() {
		// Integer range ends at 2,147,483,647, so a 13-digit millisecond count cannot be stored
		// here.
		return this.timestamp;
	}

	/**
	 * Gets the hsn code.
	 *
	 * @return the hsn code
	 */
	
	public String getHsnCode() {
		return this.hsnCode;
	}

	/**
	 * Gets the sgst.
	 *
	 * @return the sgst
	 */
	
	public Double getSgst() {
		// sgst and cgst are Doubles and keep fractions, for example 2.5.
		return this.sgst;
	}
	
	/**
	 * Gets the cgst.
	 *
	 * @return the cgst
	 */
	public Double getCgst() {
		return this.cgst;
	}
	
	/**
	 * Gets the igst.
	 *
	 * @return the igst
	 */

	public Integer getIgst() {
		// Unlike sgst and cgst, igst is an Integer and holds whole numbers only.
		return this.igst;
	}
	
	/**
	 * Gets the vat.
	 *
	 * @return the vat
	 */

	public String getVat() {
		return this.vat;
	}
	
	/**
	 * Gets the cat 1.
	 *
	 * @return the cat 1
	 */

	public String getCat1() {
		// Keys Cat1 to Cat10 start with a capital C. JSON keys are case-sensitive, so an incoming
		// cat1 does not bind here.
		return this.cat1;
	}

	/**
	 * Gets the cat 2.
	 *
	 * @return the cat 2
	 */
	
	public String getCat2() {
		return this.cat2;
	}

	/**
	 * Gets the cat 3.
	 *
	 * @return the cat 3
	 */
	public String getCat3() {
		return this.cat3;
	}

	/**
	 * Gets the cat 4.
	 *
	 * @return the cat 4
	 */
	public String getCat4() {
		return this.cat4;
	}
	
	/**
	 * Gets the cat 5.
	 *
	 * @return the cat 5
	 */
	
	public String getCat5() {
		return this.cat5;
	}

	/**
	 * Gets the cat 6.
	 *
	 * @return the cat 6
	 */
	public String getCat6() {
		return this.cat6;
	}

	/**
	 * Gets the cat 7.
	 *
	 * @return the cat 7
	 */
	public String getCat7() {
		return this.cat7;
	}

	/**
	 * Gets the cat 8.
	 *
	 * @return the cat 8
	 */
	public String getCat8() {
		return this.cat8;
	}

	
	/**
	 * Gets the cat 9.
	 *
	 * @return the cat 9
	 */

	public String getCat9() {
		return this.cat9;
	}
	
	/**
	 * Gets the cat 10.
	 *
	 * @return the cat 10
	 */
	public String getCat10() {
		return this.cat10;
	}
	
	
	/**
	 * Sets the batch id.
	 *
	 * @param batchId the new batch id
	 */
	public void setBatchId(String batchId) {
		// No setter validates or converts its input. Values are stored exactly as given, null
		// included.
		this.batchId = batchId;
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
	 * Sets the free qty.
	 *
	 * @param freeQty the new free qty
	 */
	public void setFreeQty(Integer freeQty) {
		this.freeQty = freeQty;
	}
	
	/**
	 * Sets the scheme.
	 *
	 * @param scheme the new scheme
	 */
	public void setScheme(String scheme) {
		this.scheme = scheme;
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
	 * Sets the ptr.
	 *
	 * @param ptr the new ptr
	 */

	public void setPtr(Integer ptr) {
		this.ptr = ptr;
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
	 * Sets the purchase date.
	 *
	 * @param purchaseDate the new purchase date
	 */
	
	public void setPurchaseDate(String purchaseDate) {
		this.purchaseDate = purchaseDate;
	}

	/**
	 * Sets the checks if is active.
	 *
	 * @param isActive the new checks if is active
	 */

	public void setIsActive(Integer isActive) {
		this.isActive = isActive;
	}
	
	/**
	 * Sets the timestamp.
	 *
	 * @param timestamp the new timestamp
	 */

	public void setTimestamp(Integer timestamp) {
		this.timestamp = timestamp;
	}

	/**
	 * Sets the hsn code.
	 *
	 * @param hsnCode the new hsn code
	 */

	public void setHsnCode(String hsnCode) {
		this.hsnCode = hsnCode;
	}

	/**
	 * Sets the sgst.
	 *
	 * @param sgst the new sgst
	 */

	public void setSgst(Double sgst) {
		this.sgst = sgst;
	}
	
	/**
	 * Sets the cgst.
	 *
	 * @param cgst the new cgst
	 */

	public void setCgst(Double cgst) {
		this.cgst = cgst;
	}
	
	/**
	 * Sets the igst.
	 *
	 * @param igst the new igst
	 */

	public void setIgst(Integer igst) {
		this.igst = igst;
	}

	/**
	 * Sets the vat.
	 *
	 * @param vat the new vat
	 */

	public void setVat(String vat) {
		this.vat = vat;
	}
	
	/**
	 * Sets the cat 1.
	 *
	 * @param cat1 the new cat 1
	 */

	public void setCat1(String cat1) {
		this.cat1 = cat1;
	}

	 /**
	  * Sets the cat 2.
	 *
	  * @param cat2 the new cat 2
	  */
	public void setCat2(String cat2) {
		this.cat2 = cat2;
	}

	/**
	 * Sets the cat 3.
	 *
	 * @param cat3 the new cat 3
	 */

	public void setCat3(String cat3) {
		this.cat3 = cat3;
	}

	/**
	 * Sets the cat 4.
	 *
	 * @param cat4 the new cat 4
	 */
	public void setCat4(String cat4) {
		this.cat4 = cat4;
	}

	/**
	 * Sets the cat 5.
	 *
	 * @param cat5 the new cat 5
	 */
	public void setCat5(String cat5) {
		this.cat5 = cat5;
	}

	
	/**
	 * Sets the cat 6.
	 *
	 * @param cat6 the new cat 6
	 */
	public void setCat6(String cat6) {
		this.cat6 = cat6;
	}
	
	/**
	 * Sets the cat 7.
	 *
	 * @param cat7 the new cat 7
	 */

	public void setCat7(String cat7) {
		this.cat7 = cat7;
	}
	/**
	 * Sets the cat 8.
	 *
	 * @param cat8 the new cat 8
	 */

	public void setCat8(String cat8) {
		this.cat8 = cat8;
	}
	
	/**
	 * Sets the cat 9.
	 *
	 * @param cat9 the new cat 9
	 */

	public void setCat9(String cat9) {
		this.cat9 = cat9;
	}

	/**
	 * Sets the cat 10.
	 *
	 * @param cat10 the new cat 10
	 */
	public void setCat10(String cat10) { 
		this.cat10 = cat10; 
	} 
	/**
     * To string.
     *
     * @return the string
     */
	@Override
	public String toString() {
		// Lists every field, unlike the JSON output. Null fields print as "null".
		return "EcomBatch(batchId=" + this.getBatchId() + ", batchName=" + this.getBatchName() + ", expiryDate=" + this.getExpiryDate() +
			", qty=" + this.getQty() + ", freeQty=" + this.getFreeQty() + ", scheme=" + this.getScheme() +", mrp=" + this.getMrp() +", ptr=" + this.getPtr() +
			", pts=" + this.getPts() +  ", purchaseDate=" + this.getPurchaseDate() + ", isActive=" + this.getIsActive() + ", timestamp=" + this.getTimestamp() + 
			", hsnCode=" + this.getHsnCode() + ", sgst=" + this.getSgst()  + ", cgst=" + this.getCgst() + 
			", igst=" + this.getIgst() + ", vat=" + this.getVat() + ", cat1=" + this.getCat1() + ", cat2=" + this.getCat2() +
			", cat3=" + this.getCat3() + ", cat4=" + this.getCat4() + ", cat5=" + this.getCat5() + ", cat6=" +  this.getCat6() + ", cat7=" + this.getCat7() +
			", cat8=" + this.getCat8() + ", cat9=" + this.getCat9() + ", cat10=" + this.getCat10() +   ")";
	}
	
}
