/*
 * Writes master data through the sellquick endpoints with SaleTest.save, then checks the stored
 * rows directly or reads them back. It covers a category rename, a product image, repeated
 * customer locations, an image upload and fuel stations turned into items under an existing
 * 'PETROL STATIONS' category.
 */
package com.rennero.sellquick.sales.handler;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.rennero.test.TestDb;
import java.net.http.HttpResponse;
import java.util.List;
import org.junit.jupiter.api.Test;

/**
 * A category and a product's image are updated (Category, Product), a customer's location kept
 * (CustomerLocation), an image saved under the upload settings (ImageUploadHandler), and fuel stations made
 * items, without the fuel-station controller's module (FccStationsSave).
 */
class MasterUpdatesTest {

    /**
     * Reads go through the same SaleTest.save helper with GET and no body.
     */
    private static JsonNode read(String path) throws Exception {
        return new ObjectMapper().readTree(SaleTest.save("GET", path, null).body());
    }

    @Test
    void categoryAndProductImageAreUpdated() throws Exception {
        TestDb.exec("INSERT INTO view_category_dtl (mcd_cat_code, mcd_cat_name, displayOrder, timestamp) VALUES"
                        + " (1601, 'Snacks', 4, '2024-01-01 00:00:00')",
                "INSERT INTO view_products (ITEM_CODE, ITEM_NAME, PRODUCT_TYPE, location_code) VALUES (1602, 'Chips', 1, 16)");
        HttpResponse<String> category = SaleTest.save("PUT", "categories/1601", "{\"id\":1601,\"name\":\"Savoury snacks\","
                + "\"displayOrder\":1,\"syncTS\":\"2024-05-01 00:00:00\"}");
        assertEquals(200, category.statusCode(), category.body());
        // The name and display order change, but the stored timestamp stays at 2024-01-01 although
        // syncTS 2024-05-01 was sent.
        assertEquals(List.of("Savoury snacks 1 2024-01-01 00:00:00"), TestDb.column("SELECT CONCAT_WS(' ', mcd_cat_name, displayOrder,"
                + " timestamp) FROM view_category_dtl WHERE mcd_cat_code = 1601"));
        // A category that doesn't exist answers 400.
        assertEquals(400, SaleTest.save("PUT", "categories/1699", "{\"id\":1699,\"name\":\"None\"}").statusCode());

        HttpResponse<String> image = SaleTest.save("PUT", "products/1602", "{\"id\":1602,\"imageUrl\":\"https://img/chips.png\"}");
        // The reply carries the id as a string.
        assertEquals("{\"id\":\"1602\"}", image.body());
        // The product is read back at its location_code 16.
        assertEquals("https://img/chips.png", read("products?locationId=16&q=id==1602&assembly=true").get("products").get(0)
                .get("imageUrl").asText());
    }

    @Test
    void customerLocationIsKept() throws Exception {
        assertEquals(200, SaleTest.save("PUT", "customerLocations/1603", "{\"id\":1603,\"latitude\":12.97,\"longitude\":77.59}")
                .statusCode());
        // A second PUT for the same customer replaces the first location instead of failing.
        assertEquals(200, SaleTest.save("PUT", "customerLocations/1603", "{\"id\":1603,\"latitude\":12.98,\"longitude\":77.6}")
                .statusCode());
        JsonNode location = read("customerLocations/1603").get("customerLocation");
        // The read returns the later values.
        assertEquals("12.98 77.6", location.get("latitude").asText() + " " + location.get("longitude").asText());
    }

    @Test
    void imageIsSavedUnderTheUploadSettings() throws Exception {
        HttpResponse<String> saved = SaleTest.save("POST", "imageUploads", "{\"itemId\":1602,\"fileName\":\"chips.png\","
                + "\"imageUrl\":\"https://img/chips.png\"}");
        // The POST answers 201 with the new record's id, which the read below uses.
        assertEquals(201, saved.statusCode(), saved.body());
        JsonNode image = read("imageUploads/" + new ObjectMapper().readTree(saved.body()).get("id").asText()).get("imageUpload");
        assertEquals("1602 chips.png", image.get("itemId").asText() + " " + image.get("fileName").asText());
    }

    @Test
    void fuelStationsBecomeItemsWithoutTheControllerModule() throws Exception {
        // The station category must exist under MIH_CATEGORY_3 for stations to be filed under it.
        TestDb.exec("INSERT INTO view_category_dtl (mcd_cat_code, mcd_cat_name, mcd_cat_aname) VALUES (1604, 'PETROL STATIONS',"
                + " 'MIH_CATEGORY_3')");
        HttpResponse<String> saved = SaleTest.save("POST", "fccStations", "[{\"name\":\"Pump 1\"},{\"name\":\"Pump 2\"}]");
        assertEquals(201, saved.statusCode(), saved.body());
        JsonNode stations = read("fccStations?orderBy=id").get("fccStations");
        // Each posted pump becomes a product named after it, in the PETROL STATIONS category, with
        // MIH_CATEGORY_3 set to 1604.
        assertEquals(List.of("Pump 1 PETROL STATIONS 1604", "Pump 2 PETROL STATIONS 1604"), TestDb.column("SELECT CONCAT_WS(' ',"
                + " ITEM_NAME, CATEGORY_NAME, MIH_CATEGORY_3) FROM fcc_stations JOIN view_products ON ITEM_CODE = product_id"
                + " JOIN MED_ITEM_HDR ON MIH_ITEM_CODE = product_id ORDER BY id"));
        assertEquals(2, stations.size());
    }
}
