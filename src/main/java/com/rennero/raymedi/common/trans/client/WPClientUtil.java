package com.rennero.raymedi.common.trans.client;

import com.google.gwt.i18n.client.Dictionary;

/** The screens' texts, from the host page's "WPResources" dictionary. */
public class WPClientUtil {

    public static String getResourceItem(String key) {
        // With no default given, a missing text shows its own key.
        return getResourceItem(key, null, key);
    }

    public static String getResourceItem(String key, String defaultValue) {
        return getResourceItem(key, null, defaultValue);
    }

    /** The text of key, or defaultValue; {0}, {1}... in it are replaced by args. */
    public static String getResourceItem(String key, String[] args, String defaultValue) {
        String value = defaultValue;
        try {
            Dictionary resources = Dictionary.getDictionary("WPResources");
            // Dictionary.get throws for a missing key, so the key is checked first to keep the
            // default.
            if (resources.keySet().contains(key)) {
                value = resources.get(key);
            }
        } catch (RuntimeException e) {
            // no resources on the page: the default stands
        }
        // Also runs on the default, e.g. "{0} rows" with args {"3"} gives "3 rows".
        for (int i = 0; args != null && i < args.length; i++) {
            value = value.replace("{" + i + "}", args[i]);
        }
        return value;
    }
}
