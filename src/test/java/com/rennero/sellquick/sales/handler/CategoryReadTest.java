/*
 * Seeds two registers, three categories, four items and matrix rows once for all tests, then reads
 * the category endpoints and checks names, counts, filters and ordering. Register 201 is not
 * product-mapped and register 202 is; both sit at location 30. The matrix tables give item 5001
 * two category rows and item 5002 one.
 */
package com.rennero.sellquick.sales.handler;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.rennero.test.TestDb;
import com.rennero.test.TestWebApp;
import java.net.http.HttpResponse;
import java.util.ArrayList;
import java.util.List;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The categories of a register with their item counts (CategoryRead), the main categories, the
 * matrix categories with their ids and the matrix bar codes, at GET /api/sellquick/v1/...
 */
class CategoryReadTest {

    @BeforeAll
    static void categories() throws Exception {
        // Hidden (203) has MCD_APPLIES_SELLQUICK 0, so it shows up only in matrix reads. Item 4 is
        // the only item with MIH_PRODTYPE 2.
        TestDb.exec("INSERT INTO vw_registers (id, name, locationId, isProductMapped) VALUES (201, 'R201', 30, 0), (202, 'R202', 30, 1)",
                "INSERT INTO med_seq_mast (msqm_tran_type, msqm_tran_slno) VALUES ('SELLQK_CAT', 2)",
                "INSERT INTO MED_TYPE_MASTER (MTM_TYPE_CODE, MTM_TYPE_ACTIVE) VALUES (1, 'Y')",
                "INSERT INTO med_category_hdr (mch_type_code, mch_cat_aname, mch_cat_name, MCH_CAT_ENABLED) VALUES (1, 'MIH_CATEGORY_2', 'Brand', 'Y'), (1, 'MIH_CATEGORY_1', 'Department', 'N')",
                "INSERT INTO view_category_dtl (mcd_cat_code, mcd_cat_name, mcd_type_code, mcd_cat_aname, timestamp, company_code,"
                        + " MCD_APPLIES_SELLQUICK, displayOrder) VALUES (201, 'Soaps', 1, 'MIH_CATEGORY_2', '2024-02-01 09:00:00', 1, 1, 2),"
                        + " (202, 'Oils', 1, 'MIH_CATEGORY_2', '2024-02-03 09:00:00', 1, 1, 1), (203, 'Hidden', 1, 'MIH_CATEGORY_2', NULL, 1, 0, 3)",
                "INSERT INTO MED_ITEM_HDR (MIH_ITEM_CODE, MIH_PRODTYPE, MIH_CATEGORY_1, MIH_CATEGORY_2) VALUES (1, 1, 9, 201),"
                        + " (2, 1, 9, 201), (3, 1, 9, 202), (4, 2, 9, 202)",
                "INSERT INTO med_item_dtl (mid_item_code, mid_locaid) VALUES (1, 30), (2, 30), (2, 31), (3, 30), (4, 30)",
                "INSERT INTO view_product_counter (ITEM_CODE, CATEGORY_ID, COUNTER_CODE, CATEGORY_STATUS) VALUES (3, 202, 202, 'A')",
                "INSERT INTO view_matrix_category_dtl VALUES (5001, 12, '2024-03-01 00:00:00'), (5001, 11, '2024-03-02 00:00:00'),"
                        + " (5002, 13, '2024-03-01 00:00:00')",
                "INSERT INTO view_matrix_eancode (AUTO_ID, ITEM_ID, EANCODE, CATEGORY_IDS, RATE) VALUES (1, 5001, '7001', '11,12', 99),"
                        + " (2, 5002, '7002', '13', 49)");
    }

    /**
     * Asserts 200 before parsing, so error replies here are also 200s that carry an error object
     * in the body.
     */
    private static JsonNode get(String path) throws Exception {
        HttpResponse<String> reply = TestWebApp.call("GET", "/api/sellquick/v1/" + path, null);
        assertEquals(200, reply.statusCode(), reply.body());
        return new ObjectMapper().readTree(reply.body());
    }

    /**
     * Reads one field of each record as text, so numeric ids and counts compare as strings.
     */
    private static List<String> values(JsonNode records, String name) {
        List<String> values = new ArrayList<>();
        records.forEach(r -> values.add(r.get(name).asText()));
        return values;
    }

    @Test
    void readsTheCategoriesOfARegisterWithTheirItemCounts() throws Exception {
        JsonNode reply = get("categories?registerId=201&orderBy=displayOrder");
        JsonNode categories = reply.get("categories");
        // Ordered by displayOrder: Oils (1) comes before Soaps (2).
        assertEquals(List.of("Oils", "Soaps"), values(categories, "name"));
        // Soaps counts items 1 and 2. Oils counts 1, though items 3 and 4 are both in category 202
        // at location 30; item 4 has product type 2.
        assertEquals(List.of("1", "2"), values(categories, "itemCount"));
        // The first category's id, its status 'A', its stored timestamp as syncTS and a
        // totalRecords of 2.
        assertEquals("202 A 2024-02-03 09:00:00 2", categories.get(0).get("id") + " " + categories.get(0).get("status").asText()
                + " " + categories.get(0).get("syncTS").asText() + " " + reply.get("totalRecords"));

        // Register 202 is product-mapped and returns only Oils, the one category with a
        // view_product_counter row.
        assertEquals(List.of("Oils"), values(get("categories?registerId=202").get("categories"), "name"));
        // syncTS before 2024-02-02 keeps Soaps (02-01) and drops Oils (02-03).
        assertEquals(List.of("Soaps"), values(get("categories?registerId=201&q=syncTS=lt=2024-02-02%2000:00:00").get("categories"), "name"));
        JsonNode fields = get("categories?registerId=201&fields=name,itemCount&q=name==Soaps").get("categories").get(0);
        // fields limits the record to name and itemCount, yet id is still added after them.
        assertEquals("{\"name\":\"Soaps\",\"itemCount\":2,\"id\":201}", fields.toString());
        // Without registerId the reply is an error message, not a list.
        assertEquals("registerId is required in search params", get("categories").get("error").get("message").asText());
    }

    @Test
    void matrixReadsEveryCategoryAndKeepsTheSearch() throws Exception {
        // matrix=true also returns Hidden, at the end because its displayOrder is 3.
        assertEquals(List.of("Oils", "Soaps", "Hidden"), values(get("categories?registerId=201&matrix=true&orderBy=displayOrder")
                .get("categories"), "name"));
        // The q filter still applies in matrix mode.
        assertEquals(List.of("Hidden"), values(get("categories?registerId=201&matrix=true&q=name==Hidden").get("categories"), "name"));
    }

    @Test
    void readsMainAndMatrixCategoriesAndMatrixBarCodes() throws Exception {
        JsonNode main = get("mainCategories?orderBy=id").get("mainCategories");
        // Main category ids are the mch_cat_aname values. The disabled Department row
        // (MIH_CATEGORY_1) is listed when there is no filter.
        assertEquals(List.of("MIH_CATEGORY_1", "MIH_CATEGORY_2"), values(main, "id"));
        // status==Y keeps only the enabled Brand.
        assertEquals(List.of("Brand"), values(get("mainCategories?q=status==Y").get("mainCategories"), "name"));

        JsonNode matrix = get("matrixCategories?orderBy=itemId").get("matrixCategories");
        assertEquals(List.of("5001", "5002"), values(matrix, "itemId"));
        // 5001's two rows are grouped under it and come back as 11 then 12, although 12 was
        // inserted first.
        assertEquals(List.of("11", "12"), values(matrix.get(0).get("matrixCategoryIds"), "categoryId"));
        // The item's syncTS is the later of its rows' timestamps (03-02, not 03-01).
        assertEquals("2024-03-02 00:00:00", matrix.get(0).get("syncTS").asText());
        // After noon on 03-01 only 5001 matches, through its 03-02 row.
        assertEquals(List.of("5001"), values(get("matrixCategories?orderBy=itemId&q=syncTS=gt=2024-03-01%2012:00:00")
                .get("matrixCategories"), "itemId"));
        // An earlier bound takes both items.
        assertEquals(List.of("5001", "5002"), values(get("matrixCategories?orderBy=itemId&q=syncTS=gt=2024-02-01%2000:00:00")
                .get("matrixCategories"), "itemId"));

        JsonNode eanCodes = get("matrixEanCodes?q=itemId==5001").get("matrixEanCodes");
        // categoryIds comes back as the stored text '11,12', and only one bar code belongs to
        // 5001.
        assertEquals("7001 11,12 1", eanCodes.get(0).get("eanCode").asText() + " " + eanCodes.get(0).get("categoryIds").asText()
                + " " + eanCodes.size());
    }
}
