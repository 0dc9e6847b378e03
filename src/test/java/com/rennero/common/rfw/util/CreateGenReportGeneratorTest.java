/*
 * Loads report definition XML through the generator's main method and checks the rows it writes to
 * the report base, field, props and button tables. Before every run, load() calls TestDb.init and
 * clears the duplicate-check map. The reload test calls load() twice on the same file to see how a
 * second load changes existing rows.
 */
package com.rennero.common.rfw.util;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.rennero.test.TestDb;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import org.junit.jupiter.api.Test;

/** CreateGenReportGenerator's command loads report definitions from XML into the SR tables. */
class CreateGenReportGeneratorTest {

    private static void load(String file) {
        TestDb.init();
        CreateGenReportGenerator.clearDuplicateCheckHashMap();
        CreateGenReportGenerator.main(new String[] {file});
    }

    @Test
    void loadsTheShippedSalesRegister() throws Exception {
        load("src/main/resources/smartreports/sales_register.xml");

        assertEquals(List.of("Sales Register|FROM sales_register SR"), TestDb.column(
                "SELECT concat(REPORT_NAME, '|', SQL_FROM) FROM sr_report_base WHERE REPORT_ID = 1001 AND RETAIL_OUTLET_ID = 5"));
        // One row per column in COL_POSITION order: SQL column, title, type letter, order-by flag
        // and total flag. Only the sale date is ordered, and only quantity and amount are
        // totalled.
        assertEquals(List.of("SR.SALE_ID|Bill No|I|0|0", "SR.SALE_DATE|Sale Date|D|1|0", "SR.OUTLET_NAME|Outlet|T|0|0",
                "SR.ITEM_NAME|Item|T|0|0", "SR.QTY|Quantity|Q|0|1", "SR.AMOUNT|Amount|C|0|1"), TestDb.column(
                "SELECT concat_ws('|', SQL_COLUMN, COL_TITLE, COL_TYPE, COL_ORDERBY, IS_TOTAL) FROM sr_report_field"
                        + " WHERE REPORT_ID = 1001 ORDER BY COL_POSITION"));
        // Only the Item column is a list of values, reading ITEM_NAME from sales_register.
        assertEquals(List.of("ITEM_NAME|sales_register|1"), TestDb.column(
                "SELECT concat_ws('|', LOV_FLDNAME, LOV_TABNAME, IS_LOV) FROM sr_report_field WHERE REPORT_ID = 1001 AND IS_LOV = 1"));
        assertEquals(List.of("Items"), TestDb.column("SELECT SRB_BTN_NAME FROM sr_report_buttons WHERE SRB_REPORT_ID = 1001"));
    }

    @Test
    void reloadUpdatesTheColumnsAndPropertiesAndKeepsTextAttributes() throws Exception {
        Path xml = Files.createDirectories(Path.of("target/report-definitions")).resolve("report.xml");
        // A template with slots for the item title, an extra column, KEEP's value and an extra
        // property.
        String report = "<reportlist min_report_id='9001' max_report_id='9001'><report id='9001' name='Stock' base='1'>"
                + "<sql><![CDATA[FROM sales_register SR]]></sql>"
                + "<column name='SR.ITEM_NAME' title='%s' orderby_type='DESC' col_descr=\"The item's name\"/>%s"
                + "<report-properties><property name='KEEP' value='%s'/>%s</report-properties></report></reportlist>";
        // The first load writes two columns and two properties.
        Files.writeString(xml, String.format(report, "Item", "<column name='SR.QTY' title='Quantity' type='Q'/>", "1",
                "<property name='GONE' value='2'/>"));
        load(xml.toString());
        // The second load drops the quantity column and GONE, renames the item column and changes
        // KEEP. The assertions then show removed rows gone and changed values replaced.
        Files.writeString(xml, String.format(report, "Article", "", "3", ""));
        load(xml.toString());

        // The order-by type and the description with its apostrophe survive the reload alongside
        // the new title.
        assertEquals(List.of("Article|DESC|The item's name"), TestDb.column(
                "SELECT concat_ws('|', COL_TITLE, ORDERBY_TYPE, COLUMN_DESC) FROM sr_report_field WHERE REPORT_ID = 9001"));
        assertEquals(List.of("KEEP|3"), TestDb.column("SELECT concat(PROP_NAME, '|', PROP_VALUE) FROM sr_report_props WHERE REPORT_ID = 9001"));
    }
}
