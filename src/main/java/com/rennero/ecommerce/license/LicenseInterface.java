package com.rennero.ecommerce.license;

/**
 * The Interface LicenseInterface.
 */
public interface LicenseInterface {
	
	/**
	 * Gets the add-on order number.
	 *
	 * @param licensekey the licensekey
	 * @return the add-on order number
	 */
	public String getAddOnOrderNumber(String licensekey)  ;
	
	/**
	 * Check if active.
	 *
	 * @param licensekey the licensekey
	 * @return the boolean
	 */
	public boolean isActive(String licensekey);
	
	/**
	 * Gets the lic status desc.
	 *
	 * @param licensekey the licensekey
	 * @return the lic status desc
	 */
	public String getLicStatusDesc(String licensekey);
	
}
