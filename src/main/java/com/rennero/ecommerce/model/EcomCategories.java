package com.rennero.ecommerce.model;

import java.util.ArrayList;

/**
 * The Class EcomCategories.
 */
public class EcomCategories {
	
	/** The categories. */
	private ArrayList<EcomCategory> categories;
	
	/**
	 * Instantiates a new ecom categories.
	 *
	 * @param categoriesList the categories list
	 */
	public EcomCategories(ArrayList<EcomCategory> categoriesList) {
		// Stores the caller's list itself, not a copy. Later changes to that list show through
		// here.
		categories=categoriesList;
	}

	/**
	 * Gets the categories.
	 *
	 * @return the categories
	 */
	public ArrayList<EcomCategory> getCategories() {
		return categories;
	}

	/**
	 * Sets the categories.
	 *
	 * @param categories the new categories
	 */
	public void setCategories(ArrayList<EcomCategory> categories) {
		this.categories = categories;
	}
	
	/**
	 * Instantiates a new ecom categories.
	 */
	public EcomCategories() {
		// Leaves categories null until setCategories is called.
		super();
	}
	

}
