package com.rennero.ecommerce.model;

/**
 * The Class EcomCat.
 */
public class EcomCat {
	
	/** The cat name. */
	private String catName;
	
	/** The cat code. */
	private int catCode;

	/**
	 * Gets the cat name.
	 *
	 * @return the cat name
	 */
	public String getCatName() {
		return catName;
	}
	
	/**
	 * Gets the cat code.
	 *
	 * @return the cat code
	 */
	public int getCatCode() {
		// An int that defaults to 0, so a code never set cannot be told apart from a code of 0.
		return catCode;
	}

	/**
	 * Sets the cat name.
	 *
	 * @param catName the new cat name
	 */
	public void setCatName(String catName) {
		this.catName = catName;
	}

	/**
	 * Sets the cat code.
	 *
	 * @param catCode the new cat code
	 */
	public void setCatCode(int catCode) {
		this.catCode = catCode;
	}

}
