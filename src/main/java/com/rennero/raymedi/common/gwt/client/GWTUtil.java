/*
 * Browser and platform checks read from the lowercased navigator strings, plus small helpers for
 * alert messages and blank-text checks.
 */
package com.rennero.raymedi.common.gwt.client;

import com.google.gwt.user.client.Window;

public class GWTUtil {

    private static String userAgent() {
        return Window.Navigator.getUserAgent().toLowerCase();
    }

    private static String platform() {
        return Window.Navigator.getPlatform().toLowerCase();
    }

    public static boolean isInternetExplorer() {
        // Both tokens are checked because older Internet Explorer agent strings carry "msie" and
        // IE 11 carries only "trident/"; userAgent() is read and lowercased anew for each check.
        return userAgent().contains("msie") || userAgent().contains("trident/");
    }

    public static boolean isGoogleChrome() {
        // Matches any agent string holding "chrome", whatever browser sent it.
        return userAgent().contains("chrome");
    }

    public static boolean isMACPlatform() {
        return platform().startsWith("mac");
    }

    public static boolean isLinuxPlatform() {
        return platform().contains("linux");
    }

    public static void alert(String message, Exception e) {
        // The exception's message follows the text with no separator, so the caller's message must
        // end with its own spacing.
        Window.alert(message + e.getMessage());
    }

    public static boolean isNonNullString(String value) {
        // Whitespace-only text counts as empty, e.g. "  " gives false.
        return value != null && value.trim().length() > 0;
    }
}
