package com.rennero.ecommerce.model;

import org.json.JSONObject;

/**
 * The Class NotificationServiceAttributes.
 */
public class NotificationServiceAttributes {
	
	/** The ns url. */
	private String nsUrl;
	
	/** The ns token. */
	private String nsToken;
	
	/** The ns msg. */
	private String nsMsg;
	
	/** The customer id. */
	private String customerId;
	
	/** The skew code. */
	private String skewCode;
	
	/** The type. */
	private String type;
	
	/** The other data. */
	private JSONObject otherData = new JSONObject();

	/**
	 * Gets the ns url.
	 *
	 * @return the ns url
	 */
	public String getNsUrl() {
		return nsUrl;
	}

	/**
	 * Sets the ns url.
	 *
	 * @param nsUrl the new ns url
	 */
	public void setNsUrl(String nsUrl) {
		this.nsUrl = nsUrl;
	}

	/**
	 * Gets the ns token.
	 *
	 * @return the ns token
	 */
	public String getNsToken() {
		// Returned as stored, with no copying or masking.
		return nsToken;
	}

	/**
	 * Sets the ns token.
	 *
	 * @param nsToken the new ns token
	 */
	public void setNsToken(String nsToken) {
		this.nsToken = nsToken;
	}
	
	/**
	 * Gets the ns msg.
	 *
	 * @return the ns msg
	 */
	public String getNsMsg() {
		return nsMsg;
	}

	/**
	 * Sets the ns msg.
	 *
	 * @param nsMsg the new ns msg
	 */
	public void setNsMsg(String nsMsg) {
		this.nsMsg = nsMsg;
	}

	/**
	 * Gets the customer id.
	 *
	 * @return the customer id
	 */
	public String getCustomerId() {
		return customerId;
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
	 * Gets the skew code.
	 *
	 * @return the skew code
	 */
	public String getSkewCode() {
		return skewCode;
	}

	/**
	 * Sets the skew code.
	 *
	 * @param skewCode the new skew code
	 */
	public void setSkewCode(String skewCode) {
		this.skewCode = skewCode;
	}

	/**
	 * Gets the type.
	 *
	 * @return the type
	 */
	public String getType() {
		return type;
	}

	/**
	 * Sets the type.
	 *
	 * @param type the new type
	 */
	public void setType(String type) {
		this.type = type;
	}

	/**
	 * Gets the other data.
	 *
	 * @return the other data
	 */
	public JSONObject getOtherData() {
		// Starts as an empty JSONObject, so this is non-null unless setOtherData(null) is called.
		// The same instance is returned, so puts by the caller change this object.
		return otherData;
	}

	/**
	 * Sets the other data.
	 *
	 * @param jObj the new other data
	 */
	public void setOtherData(JSONObject jObj) {
		// Stores the given object itself. Later changes by the caller appear here.
		this.otherData = jObj;
	}
	
	
}
