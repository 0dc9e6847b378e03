/*
 * Wraps a list of AddonOrderModelInfo records in one data field, read and replaced through its
 * getter and setter.
 */
package com.rennero.raymedi.webreporter.webservice.model;

import java.util.List;

public class AddonOrderData {
   
    List<AddonOrderModelInfo> data;

    public List<AddonOrderModelInfo> getData() {
        return data;
    }

    public void setData(List<AddonOrderModelInfo> data) {
        this.data = data;
    }
    
    
    
}
