/*
 * Answers the e-commerce licence interface from the JSON that AddOnLicenseUtil.getLicense returns
 * for a key, looking the key up afresh in each method and treating a null result as no licence.
 */
package com.rennero.raymedi.webreporter.util;

import com.rennero.ecommerce.license.LicenseInterface;

import org.json.JSONObject;

/**
 * The add-on licences of the e-commerce API (LicenseDataFactory), as SAM tells them (AddOnLicenseUtil).
 */
public class LicenseInfoUtil implements LicenseInterface {

    public String getAddOnOrderNumber(String licensekey) {
        JSONObject license = AddOnLicenseUtil.getLicense(licensekey);
        return license == null ? null : license.optString("order_no", null);
    }

    public boolean isActive(String licensekey) {
        JSONObject license = AddOnLicenseUtil.getLicense(licensekey);
        // optBoolean gives false when active is missing or unparseable, so an unknown key and a
        // missing flag both read as inactive.
        return license != null && license.optBoolean("active");
    }

    public String getLicStatusDesc(String licensekey) {
        JSONObject license = AddOnLicenseUtil.getLicense(licensekey);
        // With no licence the text comes from AddOnLicenseUtil.getRefusal; a missing status_desc
        // gives empty text.
        return license == null ? AddOnLicenseUtil.getRefusal() : license.optString("status_desc");
    }
}
