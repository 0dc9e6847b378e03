package com.rennero.ecommerce.model;

import java.util.ArrayList;

/**
 * The Class EcomOutlets.
 */
public class EcomOutlets {

	/** The outlets. */
	private ArrayList<EcomOutlet> outlets;
	
	/** The errors. */
	private ArrayList<MetaResponse> errors;
	
	/**
	 * Gets the outlets.
	 *
	 * @return the outlets
	 */
	public ArrayList<EcomOutlet> getOutlets() {
		// Both lists are null until set. Having no Jackson annotations, they are written as null
		// under default settings.
		return this.outlets;
	}
	
	/**
	 * Gets the errors.
	 *
	 * @return the errors
	 */
	public ArrayList<MetaResponse> getErrors() {
		// Filled independently of outlets, so a response can carry both outlets and errors.
		return errors;
	}
	
	/**
	 * Sets the outlets.
	 *
	 * @param outlets the new outlets
	 */
	public void setOutlets(ArrayList<EcomOutlet> outlets) {
		this.outlets = outlets;
	}

	/**
	 * Sets the errors.
	 *
	 * @param errors the new errors
	 */
	public void setErrors(ArrayList<MetaResponse> errors) {
		this.errors = errors;
	}
	
}
