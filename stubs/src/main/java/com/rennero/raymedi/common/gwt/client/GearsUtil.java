package com.rennero.raymedi.common.gwt.client;

/**
 * Stand-in for the Google Gears helper of the GWT screens. Gears was a browser plug-in (discontinued
 * in 2011) that gave a page a local database; no browser has it now. This stand-in hands out a reader
 * of that local database which holds nothing, so the screens go on without an offline copy.
 */
public class GearsUtil {

    private static final GearsUtil reader = new GearsUtil();

    public static GearsUtil getDBReaderInstance() {
        return reader;
    }
}
