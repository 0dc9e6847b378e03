/*
 * Plain data holder for one batch line: quantity, free quantity, selling rate and batch number,
 * each a nullable boxed value with a matching getter and setter.
 */
package com.rennero.ecommerce.model.ProductSales;

import com.fasterxml.jackson.annotation.JsonInclude;

/**
 * Jackson leaves out any null field when it writes this object, so an unset batch number or rate
 * does not appear in the JSON.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public class Batch {

    public Double quantity;
    public Double freeQty;
    public Double sellingRate;
    public String batchNo;

    public Double getQuantity() {
        return quantity;
    }

    public Double getFreeQty() {
        return freeQty;
    }

    public Double getSellingRate() {
        return sellingRate;
    }

    public String getBatchNo() {
        return batchNo;
    }

    public void setQuantity(Double quantity) {
        this.quantity = quantity;
    }

    public void setFreeQty(Double freeQty) {
        this.freeQty = freeQty;
    }

    public void setSellingRate(Double sellingRate) {
        this.sellingRate = sellingRate;
    }

    public void setBatchNo(String batchNo) {
        this.batchNo = batchNo;
    }
}
