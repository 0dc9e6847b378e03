package com.rennero.raymedi.common.nettrade;

import com.rennero.raymedi.common.util.SetupConfig;

import java.io.File;

/**
 * The NetTrade transaction folders: Download (files being received) and Import (files to import),
 * under the transaction folder, by default Transactions beside the program's folder.
 */
public class NetTradeUtil {

    /**
     * Worked out once when the class loads, from SetupConfig.appDir; setNetTradeTransactionDir
     * changes it for every later call.
     */
    private static String netTradeTransactionDir = SetupConfig.appDir + File.separator + ".." + File.separator + "Transactions";

    public static void setNetTradeTransactionDir(String dir) {
        netTradeTransactionDir = dir;
    }

    public static String getDownloadDir() {
        return netTradeTransactionDir + File.separator + "Download";
    }

    /**
     * @return the folder of the files to import
     */
    public static String getImpFileName() {
        return netTradeTransactionDir + File.separator + "Import";
    }

    /**
     * mkdirs also makes missing parents; folders already present are left as they are.
     */
    public void createNTFolder() {
        new File(getDownloadDir()).mkdirs();
        new File(getImpFileName()).mkdirs();
    }
}
