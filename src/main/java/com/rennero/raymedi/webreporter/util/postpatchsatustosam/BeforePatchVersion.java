package com.rennero.raymedi.webreporter.util.postpatchsatustosam;

import com.rennero.raymedi.common.util.DatabaseUtil;

/**
 * The WebReporter's version before the patch: project property WR_BEFORE_PATCH_VERSION, which a patch
 * sets to WR_VERSION before it updates WR_VERSION.
 */
public class BeforePatchVersion {

    public static String getBeforePatchVersion() throws Exception {
        // Holds whatever the last patch copied from WR_VERSION; it may be unset before any patch.
        return DatabaseUtil.getProjectProperty("WR_BEFORE_PATCH_VERSION");
    }
}
