package com.rennero.raymedi.webreporter.util.postpatchsatustosam;

import com.rennero.raymedi.common.util.DatabaseUtil;

/**
 * The status (Success or Failure) of the last run of the patch tools, from their log dbpatch_time_log.
 */
public class PatchSuccessStatus {

    public static String getPatchStatus() throws Exception {
        // Only the newest log row by LOG_TIME counts. "limit 1" is MySQL syntax.
        return DatabaseUtil.getString("select STATUS from dbpatch_time_log order by LOG_TIME desc limit 1");
    }
}
