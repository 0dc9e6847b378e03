package com.rennero.raymedi.common.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The database connections of the program, read from db_config.ini in SetupConfig.devHelpDir
 * (IPAddress, PortNo, Database_Name, User_Name, Password). A data source named "jdbc/x" (or "x")
 * takes its keys from "x.Database_Name", "x.IPAddress", ... where db_config.ini has them, and from
 * the plain keys otherwise.
 */
public class ConnectionUtil {

	private static Logger logger = Logger.getLogger("ConnectionUtil.class");

	/** 0 MySQL, 1 Oracle, 2 MS SQL Server, 4 DB2, 5 PostgreSQL */
	public static int databaseType = 0;

	private static Properties dbConfig = null;
	private static String dbConfigFile = null;

	public static boolean prop_set = false;
	public static boolean isWebPOS = false;
	public static boolean DEBUG_MIG_COUNT_ENABLE = false;
	/**
	 * These run at class load, so SetupConfig.devHelpDir must be set before ConnectionUtil is
	 * first used. Otherwise they stay null even when a later call reads the right file.
	 */
	public static String baseProduct = getDBConfigProperty("BaseProduct");
	public static String csenable = getDBConfigProperty("cs.enable");
	public static String proccesGroupID = getDBConfigProperty("process_group_id");
	public static String tempDB = getDBConfigProperty("tempDB");
	public static String userName = getDBConfigProperty("User_Name");
	public static String password = getDBConfigProperty("Password");
	public static String db_name = getDBConfigProperty("Database_Name");
	public static String hqUserName = null;
	public static String csUserName = null;
	public static String AudUserName = null;
	public static String hqId = null;

	/**
	 * @return the value of key in db_config.ini, null when it is not there
	 */
	public static String getDBConfigProperty(String key) {
		String value = getDBConfig().getProperty(key);
		// Values are trimmed, so trailing spaces in db_config.ini do not reach names or passwords.
		return value == null ? null : value.trim();
	}

	/**
	 * Reloads when SetupConfig.devHelpDir has changed since the last read. It is synchronized so
	 * dbConfig and dbConfigFile are always set together.
	 */
	private static synchronized Properties getDBConfig() {
		String file = SetupConfig.devHelpDir + File.separator + "db_config.ini";
		if (dbConfig == null || !file.equals(dbConfigFile)) {
			try {
				dbConfig = loadProperties(file);
			} catch (IOException e) {
				logger.log(Level.SEVERE, "Unable to read " + file, e);
				// An unreadable file gives empty properties, so keys read as null and connect
				// falls back to its defaults.
				dbConfig = new Properties();
			}
			// The name is recorded even after a failed read, so the file is not tried again until
			// devHelpDir changes.
			dbConfigFile = file;
		}
		return dbConfig;
	}

	private static Properties loadProperties(String file) throws IOException {
		Properties props = new Properties();
		try (InputStream in = new FileInputStream(file)) {
			props.load(in);
		}
		return props;
	}

	/**
	 * @return a new connection to the database of db_config.ini
	 */
	public static Connection getConnection() throws SQLException {
		return getConnection(null);
	}

	/**
	 * @param dataSourceName e.g. "jdbc/mydb"; null or a name without keys of its own gives the
	 *        database of db_config.ini
	 */
	public static Connection getConnection(String dataSourceName) throws SQLException {
		return connect(getDBConfig(), dataSourceName);
	}

	/**
	 * @return a connection to the database of the tenant (keys "tenant.Database_Name", ...)
	 */
	public static Connection getMultiTenantConnection(String tenant) throws SQLException {
		// The tenant is used as a data source name, e.g. "t1" reads "t1.Database_Name" first.
		return getConnection(tenant);
	}

	/**
	 * @param propsFile a properties file with the keys of db_config.ini
	 */
	public static Connection getOutboundConnection(String propsFile) throws Exception {
		// An outbound file is read with the plain keys only; no prefix applies.
		return connect(getOutboundProperties(propsFile), null);
	}

	public static Properties getOutboundProperties(String propsFile) throws IOException {
		// Read from disk on each call, unlike db_config.ini, which is cached.
		return loadProperties(propsFile);
	}

	private static Connection connect(Properties props, String dataSourceName) throws SQLException {
		try {
			// Loading the class registers the MariaDB driver with DriverManager.
			Class.forName("org.mariadb.jdbc.Driver");
		} catch (ClassNotFoundException e) {
			throw new SQLException("The MariaDB JDBC driver is missing", e);
		}
		String prefix = "";
		// Example: "jdbc/sales" gives the prefix "sales.", so the host comes from
		// "sales.IPAddress" first. A null or blank name uses the plain keys.
		if (dataSourceName != null && dataSourceName.trim().length() > 0) {
			prefix = dataSourceName.trim();
			if (prefix.startsWith("jdbc/")) {
				prefix = prefix.substring(5);
			}
			prefix = prefix + ".";
		}
		String host = property(props, prefix, "IPAddress", "127.0.0.1");
		String port = property(props, prefix, "PortNo", "3306");
		String database = property(props, prefix, "Database_Name", "");
		String user = property(props, prefix, "User_Name", "root");
		String pwd = property(props, prefix, "Password", "");
		return DriverManager.getConnection("jdbc:mariadb://" + host + ":" + port + "/" + database, user, pwd);
	}

	private static String property(Properties props, String prefix, String key, String defaultValue) {
		// Each key falls back on its own, so a data source may override only some keys.
		String value = props.getProperty(prefix + key);
		if (value == null) {
			value = props.getProperty(key, defaultValue);
		}
		// Never null here, since every caller passes a non-null default.
		return value.trim();
	}

	public static String getDatabaseTypeName() {
		// 3 and any other unlisted value are named MySQL.
		switch (databaseType) {
		case 1:
			return "ORACLE";
		case 2:
			return "MSSQL";
		case 4:
			return "DB2";
		case 5:
			return "POSTGRESQL";
		default:
			return "MYSQL";
		}
	}

	/**
	 * @return value with its quotes (and, for MySQL, backslashes) escaped for an SQL string literal
	 */
	public static String getEscapeString(String value) {
		if (value == null) {
			return null;
		}
		if (databaseType == 0) {
			// MySQL reads a backslash as an escape in string literals, so it is doubled. Example:
			// O'Brien\x becomes O''Brien\\x on MySQL and O''Brien\x elsewhere.
			value = value.replace("\\", "\\\\");
		}
		return value.replace("'", "''");
	}

	/**
	 * Rewrites a query for the database in use; the queries are written for MySQL.
	 */
	public static String queryOptimisation(String query) {
		return query;
	}

	/**
	 * Replaces the data-type placeholders of a patch query (##TEXT_DATATYPE## 'value').
	 */
	public static String getRealQuery(String query) {
		// Only the placeholder is removed and the literal after it stays, e.g. "##TEXT_DATATYPE##
		// 'x'" becomes " 'x'".
		return query.replace("##TEXT_DATATYPE##", "");
	}

	/**
	 * @return query limited to maxRows rows from row start (0 based); a negative maxRows means all rows
	 */
	public static String getLimitQuery(String query, int start, int maxRows) {
		// Example: a start of 20 and maxRows of 10 append " LIMIT 20, 10", which is rows 21 to 30;
		// a maxRows of 0 gives no rows.
		if (maxRows < 0) {
			return query;
		}
		return query + " LIMIT " + start + ", " + maxRows;
	}

	/**
	 * Reverts the session settings that an Oracle report query changes; a MySQL session keeps none.
	 */
	public static void setRevertSession(Connection con) {
	}

	/**
	 * Reads the user names of the head office, central server and audit databases from db_config.ini.
	 */
	public static void doInitHQUserVariables() {
		// With no hq.User_Name, the head office uses the main user name.
		hqUserName = getDBConfigProperty("hq.User_Name");
		if (hqUserName == null) {
			hqUserName = getDBConfigProperty("User_Name");
		}
		csUserName = getDBConfigProperty("cs.User_Name");
		// HQ_User_Name is read first; aud.User_Name is used only when it is missing.
		AudUserName = getDBConfigProperty("HQ_User_Name");
		if (AudUserName == null) {
			AudUserName = getDBConfigProperty("aud.User_Name");
		}
	}
}
