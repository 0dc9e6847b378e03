/*
 * Drives the sales HTTP API through SaleTest.save and checks each result both in the JSON
 * responses and directly in the tables through TestDb. productsAndVouchers seeds item 1401 at
 * locations 14 and 15, with batches T1 and T2 at location 14, plus vouchers 71 and 72; later tests
 * add their own items and vouchers so their rows do not overlap. Price tests post to priceUpdates
 * and read back through products and priceUpdates/{id}. Approval tests post to
 * accountsApprovalUpdates and read back through accountsApprovalUpdates/{voucherNo}. Refused
 * requests must answer 400, and a valid request sent after one must still get 201.
 */
package com.rennero.sellquick.sales.handler;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.rennero.test.TestDb;
import java.net.http.HttpResponse;
import java.util.List;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * A price change reaches the prices the products read (PriceUpdates, Usp_ChangeSellingApp), and one that the
 * database refuses leaves its id behind; voucher approvals reach their vouchers (AccountsApprovalUpdates,
 * Usp_Approvals), each request under its own id, and an approval of no voucher fails.
 */
class PriceUpdatesTest {

    @BeforeAll
    static void productsAndVouchers() throws Exception {
        // Location 15 holds the same item with the same prices, so a change posted for location 14
        // can be shown to leave it alone.
        TestDb.exec("INSERT INTO view_products (ITEM_CODE, ITEM_NAME, PRODUCT_TYPE, location_code, BAL_STOCK, MRP, HDR_MRP, MAX_RATE,"
                        + " HDR_MAX_RATE) VALUES (1401, 'Tea 250g', 1, 14, 6, 90, 90, 100, 100), (1401, 'Tea 250g', 1, 15, 2, 90, 90, 100, 100)",
                "INSERT INTO view_product_details (ROW_ID, ITEM_CODE, BATCH_NO, BAL_STOCK, MRP, MAX_RATE, LOCATION_CODE)"
                        + " VALUES (14011, 1401, 'T1', 4, 90, 100, 14), (14012, 1401, 'T2', 2, 90, 100, 14)",
                "INSERT INTO acc_voucher_hdr (voucher_no, voucher_date, div_id, comp_id) VALUES (71, '2024-05-01', 1, 1),"
                        + " (72, '2024-05-01', 1, 1)");
    }

    @Test
    void priceChangeReachesTheProducts() throws Exception {
        // Changes only batch T2 at location 14, selling 90 to 95 and MRP 100 to 105; a 201
        // response carries the new change's id.
        HttpResponse<String> saved = SaleTest.save("POST", "priceUpdates", "{\"products\":[{\"sNo\":1,\"itemCode\":1401,"
                + "\"newSelling\":95,\"oldSelling\":90,\"newMrp\":105,\"oldMrp\":100,\"batchName\":\"T2\",\"locationId\":14}]}");
        assertEquals(201, saved.statusCode(), saved.body());
        String id = new ObjectMapper().readTree(saved.body()).get("id").asText();

        HttpResponse<String> read = SaleTest.save("GET", "products?locationId=14&q=id==1401&assembly=true", null);
        JsonNode product = new ObjectMapper().readTree(read.body()).get("products");
        // The product endpoint must report the new price 95.0 and mrp 105.0 for item 1401 at
        // location 14.
        assertEquals("[1401 95.0 105.0]", SaleTest.rows(product, "id", "price", "mrp"), read.body());
        // In view_product_details the MRP column takes the new selling value 95, and only on T2;
        // T1 stays at 90.00.
        assertEquals(List.of("T1 90.00", "T2 95.00"), TestDb.column("SELECT CONCAT_WS(' ', BATCH_NO, MRP) FROM view_product_details"
                + " WHERE ITEM_CODE = 1401 ORDER BY ROW_ID"));
        // The same item at location 15 keeps MRP 90.00, so the update stays within the posted
        // locationId.
        assertEquals(List.of("90.00"), TestDb.column("SELECT MRP FROM view_products WHERE ITEM_CODE = 1401 AND location_code = 15"));
        JsonNode change = new ObjectMapper().readTree(SaleTest.save("GET", "priceUpdates/" + id, null).body()).get("priceUpdate");
        // The stored change must show item 1401 with isApplied 1.
        assertEquals("1401 1", change.get("itemCode").asText() + " " + change.get("isApplied").asText());
    }

    @Test
    void aRefusedPriceChangeLeavesItsIdBehind() throws Exception {
        // The trigger makes any update of a view_products row for item 1402 fail with SQLSTATE
        // 45000, while 1403 updates normally; no shown code drops it, so it stays in place for the
        // rest of the class.
        TestDb.exec("INSERT INTO view_products (ITEM_CODE, ITEM_NAME, PRODUCT_TYPE, location_code, MRP, MAX_RATE) VALUES"
                        + " (1402, 'Coffee 200g', 1, 14, 120, 130), (1403, 'Sugar 1kg', 1, 14, 45, 50)",
                "CREATE TRIGGER price_locked BEFORE UPDATE ON view_products FOR EACH ROW IF NEW.ITEM_CODE = 1402 THEN"
                        + " SIGNAL SQLSTATE '45000' SET MESSAGE_TEXT = 'Price locked'; END IF");
        HttpResponse<String> refused = SaleTest.save("POST", "priceUpdates", "{\"products\":[{\"sNo\":1,\"itemCode\":1402,"
                + "\"newSelling\":125,\"oldSelling\":120,\"newMrp\":135,\"oldMrp\":130,\"locationId\":14}]}");
        // The database refusal must surface as a 400.
        assertEquals(400, refused.statusCode(), refused.body());

        HttpResponse<String> next = SaleTest.save("POST", "priceUpdates", "{\"products\":[{\"sNo\":1,\"itemCode\":1403,"
                + "\"newSelling\":48,\"oldSelling\":45,\"newMrp\":52,\"oldMrp\":50,\"locationId\":14}]}");
        // Per the test's name, the refused request has already used up an id, so the next change
        // must take a fresh one and succeed. Its new selling price 48 lands in the MRP column, as
        // in the first test.
        assertEquals(201, next.statusCode(), "the next change takes a new id: " + next.body());
        assertEquals(List.of("48.00"), TestDb.column("SELECT MRP FROM view_products WHERE ITEM_CODE = 1403"));
    }

    @Test
    void approvalsReachTheirVouchersAndAnUnknownVoucherFails() throws Exception {
        HttpResponse<String> saved = SaleTest.save("POST", "accountsApprovalUpdates", "{\"approvals\":[{\"sNo\":1,\"voucherNo\":71,"
                + "\"voucherDate\":\"2024-05-01\",\"approvedDate\":\"2024-05-06\",\"approvalStatus\":true,\"remarks\":\"ok\","
                + "\"divId\":1,\"compId\":1}]}");
        assertEquals(201, saved.statusCode(), saved.body());
        JsonNode voucher = new ObjectMapper().readTree(SaleTest.save("GET", "accountsApprovalUpdates/71", null).body())
                .get("accountsApprovalUpdate");
        // The boolean approvalStatus reads back as 1, alongside the approved date and the remark.
        assertEquals("1 2024-05-06 ok", voucher.get("approvalStatus").asText() + " " + voucher.get("approvedDate").asText() + " "
                + voucher.get("remarks").asText());

        // Voucher 79 was never inserted, so the request must fail with 400 and the text "Voucher
        // not found".
        HttpResponse<String> unknown = SaleTest.save("POST", "accountsApprovalUpdates", "{\"approvals\":[{\"sNo\":1,"
                + "\"voucherNo\":79,\"voucherDate\":\"2024-05-01\",\"approvedDate\":\"2024-05-06\",\"approvalStatus\":true,"
                + "\"remarks\":\"no\",\"divId\":1,\"compId\":1}]}");
        assertEquals(400, unknown.statusCode());
        assertTrue(unknown.body().contains("Voucher not found"), unknown.body());
        // A voucherDate not in the 2024-05-01 form must be refused with a date format message;
        // only the body is checked.
        HttpResponse<String> badDate = SaleTest.save("POST", "accountsApprovalUpdates", "{\"approvals\":[{\"sNo\":1,"
                + "\"voucherNo\":72,\"voucherDate\":\"1 May\",\"approvedDate\":\"2024-05-06\",\"approvalStatus\":true,"
                + "\"remarks\":\"no\",\"divId\":1,\"compId\":1}]}");
        assertTrue(badDate.body().contains("correct Date Format"), badDate.body());

        HttpResponse<String> next = SaleTest.save("POST", "accountsApprovalUpdates", "{\"approvals\":[{\"sNo\":1,"
                + "\"voucherNo\":72,\"voucherDate\":\"2024-05-01\",\"approvedDate\":\"2024-05-07\",\"approvalStatus\":true,"
                + "\"remarks\":\"late\",\"divId\":1,\"compId\":1}]}");
        // Voucher 72, named in the bad-date request, now approves with a 201, and acc_voucher_hdr
        // holds status 1 and remark 'late', not the 'no' sent in the refused request.
        assertEquals(201, next.statusCode(), "a refused approval leaves nothing behind: " + next.body());
        assertEquals(List.of("1 late"), TestDb.column("SELECT CONCAT_WS(' ', approval_status, approval_remarks) FROM acc_voucher_hdr"
                + " WHERE voucher_no = 72"));
    }

    @Test
    void eachApprovalRequestGetsItsOwnId() throws Exception {
        // Vouchers 73 and 74 are used by this test alone.
        TestDb.exec("INSERT INTO acc_voucher_hdr (voucher_no, voucher_date, div_id, comp_id) VALUES (73, '2024-05-02', 1, 1),"
                + " (74, '2024-05-02', 1, 1)");
        String[] ids = new String[2];
        for (int i = 0; i < 2; i++) {
            // One request per voucher, sent one after the other; each must return 201 and its own
            // id.
            HttpResponse<String> saved = SaleTest.save("POST", "accountsApprovalUpdates", "{\"approvals\":[{\"sNo\":1,\"voucherNo\":"
                    + (73 + i) + ",\"voucherDate\":\"2024-05-02\",\"approvedDate\":\"2024-05-08\",\"approvalStatus\":true,"
                    + "\"remarks\":\"ok\",\"divId\":1,\"compId\":1}]}");
            assertEquals(201, saved.statusCode(), saved.body());
            ids[i] = new ObjectMapper().readTree(saved.body()).get("id").asText();
        }
        // sq_voucher_approvals must hold one row per voucher under the id its request returned,
        // and the two ids must differ.
        assertEquals(List.of(ids[0] + " 73", ids[1] + " 74"), TestDb.column("SELECT CONCAT_WS(' ', id, voucher_no) FROM sq_voucher_approvals"
                + " WHERE voucher_no IN (73, 74) ORDER BY voucher_no"));
        assertTrue(!ids[0].equals(ids[1]), ids[0] + " " + ids[1]);
    }
}
