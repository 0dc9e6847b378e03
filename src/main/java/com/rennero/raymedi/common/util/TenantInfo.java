package com.rennero.raymedi.common.util;

/**
 * A tenant of a multi-tenant program (a row of tenant_info).
 */
public class TenantInfo {

	/**
	 * Set directly by whoever reads the row. There is no constructor and no check.
	 */
	public String tenant_domain_name;
}
