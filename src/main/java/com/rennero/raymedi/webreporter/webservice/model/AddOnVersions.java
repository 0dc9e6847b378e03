package com.rennero.raymedi.webreporter.webservice.model;

import com.fasterxml.jackson.annotation.JsonInclude;

/**
 * The answer of the prepaid add-on order services: the sync's outcome, whether the licence is held,
 * the orders left.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public class AddOnVersions {

    /**
     * Every field is a String, the licence flag and the order count included; fields left null are
     * dropped from the JSON by the NON_NULL rule.
     */
    private String orderStatus;
    private String isLicensePurchased;
    private String orderCount;

    public String getOrderStatus() {
        return orderStatus;
    }

    public void setOrderStatus(String orderStatus) {
        this.orderStatus = orderStatus;
    }

    public String getIsLicensePurchased() {
        return isLicensePurchased;
    }

    public void setIsLicensePurchased(String isLicensePurchased) {
        this.isLicensePurchased = isLicensePurchased;
    }

    public String getOrderCount() {
        return orderCount;
    }

    public void setOrderCount(String orderCount) {
        this.orderCount = orderCount;
    }
}
