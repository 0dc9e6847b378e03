/*
 * Seeds one outlet row once, plus two items: a plain one and a matrix item with colour and size
 * categories, together with their batches and category links. The tests then drive
 * /ecom/stockLookUp with JSON in and out through call. Stock reads go to the outlet's address, so
 * those tests first call updateOutlets to load the seeded row and open a listener on 8482 with
 * TestWebApp.listen only for that block. The tests cover the outlet lists, item and stock reads,
 * matrix categories and the error replies.
 */
package com.rennero.ecommerce.webservice.resource;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.rennero.test.TestDb;
import com.rennero.test.TestWebApp;
import java.net.http.HttpResponse;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The stock look-up at /ecom/stockLookUp. Its outlet "This outlet" (ftp_settings, as data.sql ships it) is
 * this program at 127.0.0.1:8482, the port of a WebReporter on RPOS7, so the outlet stock is read through this
 * program's /api/v1/items, /api/v1/itemStockLookUp and /ecom/stockLookUp/getMatrixCategories.
 */
class EcommerceResourceTest {

    /**
     * One mapper parses the replies of all tests.
     */
    private static final ObjectMapper JSON = new ObjectMapper();

    @BeforeAll
    static void itemsAndOutlet() throws Exception {
        // The delete runs first so that exactly one row named "This outlet" exists after the
        // insert.
        TestDb.exec("DELETE FROM ftp_settings WHERE name = 'This outlet'",
                "INSERT INTO ftp_settings (name, url, nt_lic, trans_type, ptype) VALUES ('This outlet', '127.0.0.1', 'RPOS7-000001', 'W', 'O')",
                "INSERT INTO MED_ITEM_HDR (MIH_ITEM_CODE, MIH_ITEM_NAME, MIH_PRODTYPE, MIH_MITEM_TYPE) VALUES"
                        + " (1201, 'Paracetamol 500', 1, 12), (1202, 'T-Shirt', 2, 12)",
                "INSERT INTO vuOrderItemList (itemId, itemName, itemReferenceCode, mrp, salePrice, stock) VALUES"
                        + " ('1201', 'Paracetamol 500', 'PCM-500', 20, 18.5, 130), ('1202', 'T-Shirt', 'TS-1', 499, 450, 15)",
                "INSERT INTO vuItemBatchDetails (itemId, cat1, cat2, BATCHNAME, EXPIRYDATE, QTY, MRP, PTS) VALUES"
                        + " (1201, NULL, NULL, 'B1', '2027-06-30', 100, 20, 15), (1201, NULL, NULL, 'B2', '2026-12-31', 30, 19, 14),"
                        + " (1202, 'Red', 'M', 'RM1', '2028-01-31', 5, 499, 300), (1202, 'Red', 'L', 'RL1', '2028-01-31', 3, 499, 300),"
                        + " (1202, 'Blue', 'M', 'BM1', '2028-01-31', 7, 479, 290)",
                "INSERT INTO MED_CATEGORY_DTL VALUES (1211, 'Red'), (1212, 'Blue'), (1221, 'M'), (1222, 'L')",
                "INSERT INTO MED_CATEGORY_DTL_MATRIX VALUES (1202, 'MIH_CATEGORY_1', 1211), (1202, 'MIH_CATEGORY_1', 1212),"
                        + " (1202, 'MIH_CATEGORY_2', 1221), (1202, 'MIH_CATEGORY_2', 1222)");
    }

    /**
     * Prefixes the path, sends and accepts JSON, fails the test unless the status matches, and
     * parses the body, so even an error reply must be JSON.
     */
    private static JsonNode call(String method, String path, String body, int status) throws Exception {
        HttpResponse<String> reply = TestWebApp.call(method, "/ecom/stockLookUp/" + path, body,
                "Accept", "application/json", "Content-Type", "application/json");
        assertEquals(status, reply.statusCode(), reply.body());
        return JSON.readTree(reply.body());
    }

    /**
     * path returns a missing node rather than null, so an entry without outletName is skipped
     * instead of throwing. An AssertionError listing the whole reply is thrown when the name is
     * absent.
     */
    private static JsonNode outlet(JsonNode outlets, String name) {
        for (JsonNode outlet : outlets.get("outlets")) {
            if (name.equals(outlet.path("outletName").asText())) {
                return outlet;
            }
        }
        throw new AssertionError(name + " not in " + outlets);
    }

    @Test
    void outletsAreThoseOfTheSettings() throws Exception {
        // updateOutlets and getOutlets both give the URL built from the address, with port 8482
        // and path /WebReporter.
        assertEquals("http://127.0.0.1:8482/WebReporter",
                outlet(call("GET", "updateOutlets", null, 200), "This outlet").get("domainUrl").asText());
        assertEquals("http://127.0.0.1:8482/WebReporter",
                outlet(call("GET", "getOutlets", null, 200), "This outlet").get("domainUrl").asText());
    }

    @Test
    void itemsAndTheirStockAtTheOutlets() throws Exception {
        JsonNode item = null;
        // Keeps the last item with id 1201; item stays null if there is none, and the next
        // assertion then throws.
        for (JsonNode i : call("GET", "getItems", null, 200).get("items")) {
            item = "1201".equals(i.get("itemId").asText()) ? i : item;
        }
        // The local read names the outlet "Local outlet"; product type 1 and vertical 12 match
        // MIH_PRODTYPE and MIH_MITEM_TYPE of item 1201.
        assertEquals("Paracetamol 500 Local outlet 1 12", item.get("itemName").asText() + " " + item.get("outletName").asText()
                + " " + item.get("productType") + " " + item.get("verticalId"));

        call("GET", "updateOutlets", null, 200);
        // try-with-resources closes the listener, so port 8482 is free again for the next test.
        try (AutoCloseable outlet = TestWebApp.listen(8482)) {
            JsonNode stock = call("POST", "getOutletStock?itemId=1201&outletName=This%20outlet", "{}", 200);
            // The outlet reply uses the reference code as itemId. Stock 130 equals both the
            // item-list stock and the batch sum 100 + 30. Batch quantities and prices come as
            // formatted strings, and product type and vertical come back as 0.
            assertEquals("{\"outlets\":[{\"itemName\":\"Paracetamol 500\",\"stock\":130,\"itemId\":\"PCM-500\",\"outletName\":\"This outlet\","
                    + "\"price\":18.5,\"mrp\":20.0,\"batchExpires\":[{\"batchName\":\"B1\",\"expiryDate\":\"2027-06-30\",\"qty\":\"100.000\","
                    + "\"MRP\":\"20.00\",\"PTS\":\"15.00\"},{\"batchName\":\"B2\",\"expiryDate\":\"2026-12-31\",\"qty\":\"30.000\","
                    + "\"MRP\":\"19.00\",\"PTS\":\"14.00\"}],\"productType\":0,\"verticalId\":0}]}", stock.toString());
        }
    }

    @Test
    void matrixItemsByTheirCategories() throws Exception {
        // The header rows give the display names Colour and Size for the two category slots of
        // vertical 12.
        TestDb.exec("INSERT INTO med_category_hdr (mch_type_code, mch_cat_aname, MCH_CAT_DISPLAY_NAME) VALUES"
                + " (12, 'MIH_CATEGORY_1', 'Colour'), (12, 'MIH_CATEGORY_2', 'Size')");
        try {
            assertEquals("{\"EcomCategory\":{\"cat1\":\"Colour\",\"cat2\":\"Size\"}}",
                    call("GET", "categories?itemId=1202&verticalId=12", null, 200).toString());
        } finally {
            TestDb.exec("DELETE FROM med_category_hdr WHERE mch_type_code = 12"); // the SellQuick reads list every slot
        }
        // With only cat2 set to L, the reply lists the one matching category, L with code 1222
        // from MED_CATEGORY_DTL.
        assertEquals("{\"categories\":[{\"catName\":\"L\",\"catCode\":1222}]}",
                call("POST", "getMatrixCategories?itemId=1202", "{\"cat2\":\"L\"}", 200).toString());

        call("GET", "updateOutlets", null, 200);
        try (AutoCloseable outlet = TestWebApp.listen(8482)) {
            // With cat1 Red, only the Red batches come back, one entry per size: L with 3 and M
            // with 5. The Blue batch is left out, and each entry keeps the item's own id, 1202.
            JsonNode stock = call("POST", "getOutletStock?itemId=1202&outletName=This%20outlet&productType=matrix",
                    "{\"cat1\":\"Red\"}", 200);
            assertEquals("[{\"itemName\":\"T-Shirt\",\"stock\":3,\"itemId\":\"1202\",\"outletName\":\"This outlet\",\"price\":450.0,"
                    + "\"mrp\":499.0,\"batchExpires\":[{\"batchName\":\"RL1\",\"expiryDate\":\"2028-01-31\",\"qty\":\"3.000\",\"MRP\":\"499.00\","
                    + "\"PTS\":\"300.00\"}],\"productType\":0,\"verticalId\":0,\"categories\":\"Red, L\"},{\"itemName\":\"T-Shirt\",\"stock\":5,\"itemId\":\"1202\","
                    + "\"outletName\":\"This outlet\",\"price\":450.0,\"mrp\":499.0,\"batchExpires\":[{\"batchName\":\"RM1\","
                    + "\"expiryDate\":\"2028-01-31\",\"qty\":\"5.000\",\"MRP\":\"499.00\",\"PTS\":\"300.00\"}],\"productType\":0,"
                    + "\"verticalId\":0,\"categories\":\"Red, M\"}]",
                    stock.get("outlets").toString());
        }
    }

    @Test
    void anOutletWithoutTheItemIsReportedAndNoOutletIsRefused() throws Exception {
        call("GET", "updateOutlets", null, 200);
        try (AutoCloseable outlet = TestWebApp.listen(8482)) {
            // An unknown item still returns 200, with the failure reported under errors instead of
            // outlets.
            assertEquals("{\"errors\":[{\"name\":\"This outlet\",\"message\":\"No Items matched with name : 1299\"}]}",
                    call("POST", "getOutletStock?itemId=1299&outletName=This%20outlet", "{}", 200).toString());
        }
        // Without outletName the request is refused with 400 and an error message.
        assertEquals("Outlets & Item must be selected to proceed", call("POST", "getOutletStock?itemId=1201", "{}", 400)
                .get("error").asText());
    }

    @Test
    void theCategoryHeaderLeavesTheOtherRepliesUnwrapped() throws Exception {
        // After a categories call, getOutlets must still answer with outlets at the top level, not
        // wrapped like the EcomCategory reply.
        call("GET", "categories?itemId=1202&verticalId=12", null, 200);
        assertTrue(call("GET", "getOutlets", null, 200).has("outlets"));
    }
}
