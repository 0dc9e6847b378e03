package com.rennero.smartmfw.api.util;

/**
 * The SmartMFW API (the first generation of the Smart API). In this program its resources are served by
 * the Smart API's dispatcher from the same models, so its start loads those models when they are not loaded.
 */
public final class APIDefaults {

    private APIDefaults() {
    }

    public static void initAPI() throws Exception {
        // Loads the models only when the Smart API has not already done so, so calling this after
        // the Smart API start does nothing.
        if (!com.rennero.smart.api.util.APIDefaults.isInitialized()) {
            com.rennero.smart.api.util.APIDefaults.initAPI();
        }
    }
}
