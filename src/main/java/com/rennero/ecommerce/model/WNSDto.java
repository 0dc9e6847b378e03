/*
 * Holds one notification message, turned into JSON through its getters. Every field is null until
 * set, and showMsg is false until set.
 */
package com.rennero.ecommerce.model;

import com.fasterxml.jackson.annotation.JsonRawValue;

import org.json.JSONObject;

/**
 * The message that NotificationUtils posts to the notification service (NS_URL/projects/mqnotifications).
 */
public class WNSDto {

	/** The queue the message is routed to, /customers/&lt;customer id&gt;. */
	private String routingKey;

	private String body;

	private String contentType;

	private String title;

	private String type;

	private String customerId;

	private boolean showMsg;

	/** More data of the message, sent as it is. */
	private JSONObject otherData;

	public String getRoutingKey() {
		return routingKey;
	}

	public void setRoutingKey(String routingKey) {
		this.routingKey = routingKey;
	}

	public String getBody() {
		return body;
	}

	public void setBody(String body) {
		this.body = body;
	}

	public String getContentType() {
		return contentType;
	}

	public void setContentType(String contentType) {
		this.contentType = contentType;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getCustomerId() {
		return customerId;
	}

	public void setCustomerId(String customerId) {
		this.customerId = customerId;
	}

	public boolean isShowMsg() {
		return showMsg;
	}

	public void setShowMsg(boolean showMsg) {
		this.showMsg = showMsg;
	}

	@JsonRawValue
	public String getOtherData() {
		return otherData == null ? null : otherData.toString();
	}

	/**
	 * The object is kept by reference, so changes made to it after this call appear in the
	 * serialized message.
	 */
	public void setOtherData(JSONObject otherData) {
		this.otherData = otherData;
	}
}
