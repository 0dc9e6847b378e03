/*
 * Seeds one shop user with location 4, one customer in acmas and CUSTOMERLIST, and two priced
 * items once for both tests. Each post sends only a customer id, item ids and quantities. The
 * assertions read back from med_so_hdr and med_so_dtl what the server filled in: the customer's
 * name and mobile, the prices and reference codes from vuOrderItemList, the user's location and
 * the totals. The rejection test changes one value at a time so that each 400 message is tied to a
 * single check.
 */
package com.rennero.ecommerce.handler;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.rennero.test.TestDb;
import com.rennero.test.TestWebApp;
import java.net.http.HttpResponse;
import java.util.List;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The shop's customer's way: SalesOrderDefault at POST /api/v1/customerSalesOrders fills in the customer,
 * the shipping and the item prices from the shop's data, and the sales order service (SaveSalesOrder) saves it.
 */
class SalesOrderDefaultTest {

    @BeforeAll
    static void shopData() throws Exception {
        TestDb.exec("INSERT INTO rsm_employee_master (rem_emp_id, rem_emp_userid, rem_active) VALUES (132, 'a3shop', 'A')",
                "INSERT INTO rsm_employee_dtl (userid, skew_code, api_key) VALUES (132, '536', 'a3-shop-token')",
                "INSERT INTO RSM_LOCATION (RL_EMP_ID, RL_LOCATION_ID) VALUES (132, 4)",
                "INSERT INTO acmas (code, name, street, ads, location, place, vatstate, pin, phone, email)"
                        + " VALUES ('C-31', 'Ravi Kumar', '4 Main Road', 'Block B', 'Adyar', 'Chennai', 'TN', '600020', '9840012345', 'ravi@example.com')",
                "INSERT INTO CUSTOMERLIST (CUST_CODE, CUST_NAME) VALUES ('C-31', 'Ravi Kumar')",
                "INSERT INTO vuOrderItemList (itemId, itemName, itemReferenceCode, mrp, salePrice, taxPercentage, iBarU)"
                        + " VALUES ('V-1', 'Tea 250g', 'R-1', 14, 12.5, 5, 1), ('V-2', 'Honey', 'R-2', 32, 30, 12, 6)");
    }

    private static HttpResponse<String> post(String customer, String item, String location) throws Exception {
        return TestWebApp.call("POST", "/api/v1/customerSalesOrders", "{\"customerId\":\"" + customer + "\",\"onlineReferenceNo\":\"A3-D-1\","
                + location + "\"paymentMode\":3,\"orderItems\":[{\"rowNo\":1,\"itemId\":\"" + item + "\",\"quantity\":2},"
                + "{\"rowNo\":2,\"itemId\":\"V-2\",\"quantity\":1}]}", "X-Auth-Token", "a3-shop-token", "Content-Type", "application/json");
    }

    @Test
    void savesTheOrderWithTheCustomerAndThePrices() throws Exception {
        HttpResponse<String> reply = post("C-31", "V-1", "");
        assertEquals(201, reply.statusCode(), reply.body());
        // Totals traced from the seeded prices: 2 × 12.5 = 25 plus 1 × 30 = 55.00, and quantity 2
        // + 1 = 3.000. Payment mode 3 is stored as Credit Bill, location 4 is the user's
        // RSM_LOCATION row, and the customer name also fills the shipping name.
        assertEquals(List.of("a3shop C-31 Ravi Kumar Ravi Kumar 9840012345 Credit Bill RetailIo 4 3.000 55.00"), TestDb.column(
                "SELECT CONCAT_WS(' ', SO_USER_ID, SO_CUSTOMER_ID, SO_CUSTOMER_NAME, SO_SHIPPING_NAME, SO_SHIPPING_MOBILE, SO_PAYMENT_MODE,"
                        + " SO_CHANNEL, SO_LOCATION_ID, SO_TOTAL_QTY, SO_TOTAL_AMOUNT) FROM med_so_hdr WHERE SO_ONLINE_REF_NO = 'A3-D-1'"));
        // Each line's amount is sale price times quantity: 12.50 × 2 = 25.00 for V-1 and 30.00 × 1
        // for V-2. The mrp and reference code are copied from the item list.
        assertEquals(List.of("V-1 Tea 250g R-1 12.50 14.00 25.00", "V-2 Honey R-2 30.00 32.00 30.00"), TestDb.column("SELECT CONCAT_WS(' ',"
                + " SOD_ITEM_ID, SOD_ITEM_NAME, SOD_ITEM_REF_CODE, SOD_SALE_PRICE, SOD_MRP, SOD_AMOUNT) FROM med_so_dtl"
                + " INNER JOIN med_so_hdr ON SO_PK = SOD_SO_PK WHERE SO_ONLINE_REF_NO = 'A3-D-1' ORDER BY SOD_ROW_NO"));
    }

    @Test
    void rejectsAnUnknownCustomerOrItemAndAnotherLocation() throws Exception {
        // Each bad value is sent with the others valid, so each 400 message points to one lookup.
        HttpResponse<String> customer = post("C-404", "V-1", "");
        assertEquals(400, customer.statusCode());
        assertTrue(customer.body().contains("Customer Id not found in Storeline System - C-404"), customer.body());
        HttpResponse<String> item = post("C-31", "V-404", "");
        assertEquals(400, item.statusCode());
        assertTrue(item.body().contains("Item Id not found in Storeline System - V-404"), item.body());
        // User 132 has only location 4 in RSM_LOCATION, so an explicit locationId of 5 is refused.
        HttpResponse<String> location = post("C-31", "V-1", "\"locationId\":5,");
        assertEquals(400, location.statusCode());
        assertTrue(location.body().contains("Invalid LocationId"), location.body());
    }
}
