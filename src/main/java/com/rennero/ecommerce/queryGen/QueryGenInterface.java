/*
 * Contract each database dialect implements to produce item, count, group-by, log and customer-id
 * SQL for the version that was set.
 */
package com.rennero.ecommerce.queryGen;

public interface QueryGenInterface {
	
	 String getQuery(String isLocationSpecific);
	 String getCountQuery(String isLocationSpecific);
	 String getGroupBy();
	 String getTimeStampValue(String time);
	 void setVersion(String versionId);
	 String getLogQuery();
	 String getCustomerIdQuery();

}
