/*
 * Builds a POST_PATCH_LOG XML string that reports a Web Reporter patch run. It holds a shop
 * identity and its MD5, the versions before and after the patch, the run time, the patch status
 * and the patch duration. constructXml first calls shopMastDtl, which reads med_shop_mast and
 * stores the identity and its digest in static fields. constructXml then appends those fields, so
 * shopMastDtl has to run first. The connection comes from DbConnectionUtil, and the versions and
 * status come from helper classes in this package and WebReporterUtil.
 */
package com.rennero.raymedi.webreporter.util.postpatchsatustosam;

import com.rennero.raymedi.common.util.BlowFishUtil;
import com.rennero.raymedi.webreporter.auth.DigestUtil;
import com.rennero.raymedi.webreporter.util.WebReporterUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Builds the post patch status XML from the shop details in the raymedi DB
 */

public class PostXMLConstruction {
    
    /**
     * These fields are shared static state set by shopMastDtl. If the table has no rows they stay
     * null, or keep the values from an earlier run, and StringBuilder then appends "null".
     */
    private static String identity;
    private static String encryptedIdentity;
    
    public static String constructXml(long patchTimeInSecs) throws Exception {
        
        shopMastDtl();
        StringBuilder sb = new StringBuilder();
        sb.append("<POST_PATCH_LOG>");
        sb.append("<idendity>");
        sb.append(identity);
        sb.append("</idendity>");
        sb.append("<eidendity>");
        sb.append(encryptedIdentity);
        sb.append("</eidendity>");
        sb.append("<current_version>");
        sb.append(BeforePatchVersion.getBeforePatchVersion());
        sb.append("</current_version>");
        sb.append("<updated_version>");
        sb.append(WebReporterUtil.getWebReporterVersionNumber());
        sb.append("</updated_version>");
        sb.append("<run_datetime>");
        // hh gives clock hours from 1 to 12 with no AM/PM marker, and two spaces separate the date
        // from the time.
        sb.append(new SimpleDateFormat("yyyy-MM-dd  hh:mm:ss").format(new Date()));
        sb.append("</run_datetime>");
        sb.append("<patch_status>");
        sb.append(PatchSuccessStatus.getPatchStatus());
        sb.append("</patch_status>");
        sb.append("<db_schema_check>");
        sb.append("Y");
        sb.append("</db_schema_check>");
        sb.append("<db_schema_changes>");
        // The patch duration goes into the schema-changes element as text, so 42 gives "Patch Time
        // in secs: 42".
        sb.append("Patch Time in secs: " + patchTimeInSecs);
        sb.append("</db_schema_changes>");
        sb.append("<remarks>");
        sb.append("Web Reporter Patch");
        sb.append("</remarks>");
        sb.append("<installtype>");
        sb.append("SERVER");
        sb.append("</installtype>");
        sb.append("</POST_PATCH_LOG>");
        System.out.println(" constructXml() ::: " + sb);
        return sb.toString();
    }
    
    public static void shopMastDtl() throws Exception {
        
        Connection connection = DbConnectionUtil.getConnection();
        
        PreparedStatement ps = connection.prepareStatement("select msm_rad_lic_no as licNo,MSM_BASE_PRDCODE as prodcode from med_shop_mast");
        ResultSet resultSet = ps.executeQuery();
        // Each row overwrites both fields, so with several shop rows the last row wins.
        while (resultSet.next()) {
            // The product code is stored encrypted and is decrypted before it is joined to the
            // licence number.
            String prdcode = BlowFishUtil.decryptString(resultSet.getString("prodcode"), "BLOWFISH_KEY_PLACEHOLDER");
            // identity is the licence number plus product code without dashes; its MD5 is sent alongside
            identity = (resultSet.getString("licNo") + prdcode).replaceAll("-", "");
            encryptedIdentity = DigestUtil.getMD5(identity);
        }
    }
}
