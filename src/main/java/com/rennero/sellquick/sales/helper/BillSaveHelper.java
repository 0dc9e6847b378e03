/*
 * Declares one operation that processes non-sync bill details on a supplied connection and returns
 * an int.
 */
package com.rennero.sellquick.sales.helper;

import java.sql.Connection;
import java.util.Map;

public interface BillSaveHelper {

    int handleTransactions(Map<String, Object> nonSyncDetails, Connection con);
}
