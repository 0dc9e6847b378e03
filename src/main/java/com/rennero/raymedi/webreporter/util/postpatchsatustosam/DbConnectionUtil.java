package com.rennero.raymedi.webreporter.util.postpatchsatustosam;

import com.rennero.raymedi.common.util.ConnectionUtil;

import java.sql.Connection;

/**
 * The connection to the database that holds the shop details: that of db_config.ini.
 */
public class DbConnectionUtil {

    public static Connection getConnection() throws Exception {
        // The caller owns the connection and must close it.
        return ConnectionUtil.getConnection();
    }
}
