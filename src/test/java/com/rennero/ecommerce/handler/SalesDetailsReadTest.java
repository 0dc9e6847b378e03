/*
 * Seeds one active user whose rsm_employee_dtl row holds the token, one bill with two detail rows
 * and one purchase order with one line. It then reads the bill and the purchase order over HTTP
 * with that token in X-Auth-Token. The bill is found by its number in the path; the purchase order
 * is found through the q filter poNo==9201. The assertions check how columns map to JSON: the
 * customer name comes from mbh_cust_name, supplierId from mph_dist_code and uomQty from
 * mpd_order_qty.
 */
package com.rennero.ecommerce.handler;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.rennero.test.TestDb;
import com.rennero.test.TestWebApp;
import java.net.http.HttpResponse;
import org.junit.jupiter.api.Test;

/** Sales details and purchase orders: SalesDetailsRead and PurchaseOrderRead, guarded by X-Auth-Token. */
class SalesDetailsReadTest {

    @Test
    void readsSalesDetailsAndPurchaseOrdersForAKnownToken() throws Exception {
        // User id 102 links the master row, marked active with 'A', to the detail row that carries
        // the token both calls send.
        TestDb.exec("INSERT INTO rsm_employee_master (rem_emp_id, rem_emp_userid, rem_active) VALUES (102, 'a1sales', 'A')",
                "INSERT INTO rsm_employee_dtl (userid, skew_code, api_key) VALUES (102, '514', 'a1-sales-token')",
                "INSERT INTO med_bill_hdr (MBH_BILL_NO, mbh_cust_name, mbh_net_amount, mbh_status) VALUES (5101, 'Asha', 42.5, 'S')",
                "INSERT INTO view_sales_details (id, row_no, item_code, item_name, quantity, rate, amount)"
                        + " VALUES (5101, 1, 77, 'Tea', 2, 10, 20), (5101, 2, 78, 'Rusk', 1, 22.5, 22.5)",
                "INSERT INTO med_po_hdr (mph_po_no, mph_correlation_id, mph_dist_code) VALUES (9201, 'A1-PO', 'D7')",
                "INSERT INTO med_po_dtl (mpd_po_no, mpd_item_code, mpd_order_qty) VALUES (9201, '77', 12)");

        HttpResponse<String> sales = TestWebApp.call("GET", "/api/v1/salesDetails/5101", null, "X-Auth-Token", "a1-sales-token");
        // Passing the body as the assertion message shows the server's error text when the status
        // is not 200.
        assertEquals(200, sales.statusCode(), sales.body());
        JsonNode bill = new ObjectMapper().readTree(sales.body()).get("salesDetail");
        assertEquals("Asha", bill.get("customerName").asText());
        // Index 1 is the second item, the row with row_no 2.
        assertEquals("Rusk", bill.get("items").get(1).get("itemName").asText());

        HttpResponse<String> orders = TestWebApp.call("GET", "/api/v1/purchaseOrders?q=poNo==9201", null,
                "X-Auth-Token", "a1-sales-token");
        assertEquals(200, orders.statusCode(), orders.body());
        JsonNode order = new ObjectMapper().readTree(orders.body()).get("purchaseOrders").get(0);
        assertEquals("D7", order.get("supplierId").asText());
        assertEquals(12, order.get("itemDetails").get(0).get("uomQty").asInt());
    }
}
