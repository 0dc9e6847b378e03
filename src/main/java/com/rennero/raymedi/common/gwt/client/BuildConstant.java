/*
 * Holds build constants; Applet reads applet_version as the cache version.
 */
package com.rennero.raymedi.common.gwt.client;

public class BuildConstant {
    public static final String build_date = "29-11-2018 01:40 PM";
    public static final String applet_version = "201811291340";
}
