package com.rennero.raymedi.webreporter.webservice.model;

import java.util.List;
import java.util.Map;

/**
 * The prepaid orders of one add-on, as SAM lists them: its skew code and its orders
 * (order_no, order_count, order_time, status).
 */
public class AddonOrderModelInfo {

    private String skew_code;
    /**
     * Orders stay untyped maps, so each value comes back as whatever type the JSON reader chose,
     * and callers must cast it.
     */
    private List<Map<String, Object>> orders;

    public String getSkew_code() {
        return skew_code;
    }

    public void setSkew_code(String skew_code) {
        this.skew_code = skew_code;
    }

    public List<Map<String, Object>> getOrders() {
        return orders;
    }

    public void setOrders(List<Map<String, Object>> orders) {
        this.orders = orders;
    }
}
