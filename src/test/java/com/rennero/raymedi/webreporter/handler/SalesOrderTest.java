/*
 * Posts one web order as JSON to the running web program. It then checks the 201 reply, the saved
 * header and detail rows, and the prepaid order counter of add-on 805. The counter is read before
 * the call because an earlier run may already have lowered it, so the assertion is relative. The
 * reply's id is compared with the WEBSO sequence value the save leaves in med_seq_mast.
 */
package com.rennero.raymedi.webreporter.handler;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.rennero.test.TestDb;
import com.rennero.test.TestWebApp;
import java.net.http.HttpResponse;
import java.util.List;
import org.junit.jupiter.api.Test;

/**
 * A web order is saved through the webreporter SalesOrder at POST /api/v1/webOrders: its WEBSO number is
 * the id, the order is saved as a sales order (SaveSalesOrder) and one prepaid web order (add-on 805) is used up.
 */
class SalesOrderTest {

    @Test
    void savesTheWebOrderAndUsesUpAPrepaidOrder() throws Exception {
        // INSERT IGNORE seeds 5 only when no row for 805 exists; an existing count is kept.
        TestDb.exec("INSERT IGNORE INTO ADDON_ORDER_SUMMARY (SKEW_CODE, CURRENT_ORDER_COUNT) VALUES ('805', 5)");
        int left = Integer.parseInt(TestDb.column("SELECT CURRENT_ORDER_COUNT FROM ADDON_ORDER_SUMMARY WHERE SKEW_CODE = '805'").get(0));

        // Two products: 501 with qty 2 at 25.5, and 502 with qty 1 at 20, pack 6 and free qty 1.
        HttpResponse<String> reply = TestWebApp.call("POST", "/api/v1/webOrders", "{\"PoNum\":\"A10-1\",\"orderValue\":71,"
                + "\"customerCode\":\"C-77\",\"address1\":\"4 Main Road\",\"area\":\"Adyar\",\"remarks\":\"ring twice\",\"loginName\":\"webuser\","
                + "\"products\":[{\"sno\":1,\"productCode\":501,\"qty\":2,\"sellingPrice\":25.5,\"goodsValue\":51,\"pack\":1,\"freeQty\":0},"
                + "{\"sno\":2,\"productCode\":502,\"qty\":1,\"sellingPrice\":20,\"goodsValue\":20,\"pack\":6,\"freeQty\":1}]}",
                "Content-Type", "application/json");
        // 201 is expected, with the body shown on failure.
        assertEquals(201, reply.statusCode(), reply.body());
        assertEquals("{\"id\":\"" + TestDb.column("SELECT msqm_tran_slno FROM med_seq_mast WHERE msqm_tran_type = 'WEBSO'").get(0) + "\"}",
                reply.body());
        // The header keeps the login name, customer code and the total of 71 (51 + 20), typed
        // WEB_SO.
        assertEquals(List.of("webuser C-77 71.00 WEB_SO"), TestDb.column("SELECT CONCAT_WS(' ', SO_USER_ID, SO_CUSTOMER_ID,"
                + " SO_TOTAL_AMOUNT, SO_ORDER_TYPE) FROM med_so_hdr WHERE SO_ONLINE_REF_NO = 'A10-1'"));
        // The detail rows are sorted by item and row number; 502 is expected on two identical rows
        // of qty 1 with free qty 1.
        assertEquals(List.of("501 2.000 25.50 0.000", "502 1.000 20.00 1.000", "502 1.000 20.00 1.000"), TestDb.column(
                "SELECT CONCAT_WS(' ', SOD_ITEM_ID, SOD_QTY, SOD_SALE_PRICE, SOD_FREE_QTY) FROM med_so_dtl INNER JOIN med_so_hdr"
                        + " ON SO_PK = SOD_SO_PK WHERE SO_ONLINE_REF_NO = 'A10-1' ORDER BY SOD_ITEM_ID, SOD_ROW_NO"));
        // Exactly one prepaid order is used, so the counter falls by one from the value read
        // before.
        assertEquals(List.of(String.valueOf(left - 1)),
                TestDb.column("SELECT CURRENT_ORDER_COUNT FROM ADDON_ORDER_SUMMARY WHERE SKEW_CODE = '805'"));
    }
}
