package com.rennero.ecommerce.model;

/**
 * The Class MetaResponse: a message about one outlet of the stock look-up (the outlet's name), e.g. why its
 * stock could not be read.
 */
public class MetaResponse {

	/** The name. */
	private String name;

	/** The message. */
	private String message;

	/**
	 * Name of the outlet that message refers to.
	 */
	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}

}
