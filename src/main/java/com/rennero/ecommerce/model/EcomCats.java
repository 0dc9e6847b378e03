package com.rennero.ecommerce.model;

import java.util.ArrayList;

/**
 * The Class EcomCats.
 */
public class EcomCats {
	
	/** The categories. */
	private ArrayList<EcomCat> categories;
	
	/**
	 * Instantiates a new ecom cats.
	 *
	 * @param categoriesList the categories list
	 */
	public EcomCats(ArrayList<EcomCat> categoriesList) {
		// Keeps the given list reference, so changes made by the caller are visible here.
		categories=categoriesList;
	}

	/**
	 * Gets the categories.
	 *
	 * @return the categories
	 */
	public ArrayList<EcomCat> getCategories() {
		return categories;
	}

	/**
	 * Sets the categories.
	 *
	 * @param categories the new categories
	 */
	public void setCategories(ArrayList<EcomCat> categories) {
		this.categories = categories;
	}
	
	/**
	 * Instantiates a new ecom cats.
	 */
	public EcomCats() {
		// categories stays null until setCategories is called.
		super();
	}
	

}
