/*
 * Serves an e-commerce web service by reading outlet, item and matrix-category data from the local
 * database over JDBC and by calling the HTTP endpoints of selected outlets for stock. Every public
 * method returns a map holding an HTTP-style "code" and a "response" string of JSON, produced by
 * one shared Jackson mapper. getOutletStockDetails drives the remote path: it builds a URL per
 * outlet, sends the request through EcommerceUtil, sorts each status into an error entry or a
 * parsed body, and flattens parsed bodies into EcomOutlet rows through the addOutletItems
 * overloads. The mapper and the outlet map are static and shared by all calls. matrixCombinations
 * links category column names to the CatN accessors that are reached by reflection.
 */
package com.rennero.ecommerce.webservice.dao;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.rennero.ecommerce.model.EcomBatch;
import com.rennero.ecommerce.model.EcomBatchExpiry;
import com.rennero.ecommerce.model.EcomCat;
import com.rennero.ecommerce.model.EcomCategories;
import com.rennero.ecommerce.model.EcomCategory;
import com.rennero.ecommerce.model.EcomCats;
import com.rennero.ecommerce.model.EcomItem;
import com.rennero.ecommerce.model.EcomItemBatch;
import com.rennero.ecommerce.model.EcomItems;
import com.rennero.ecommerce.model.EcomItemsResponse;
import com.rennero.ecommerce.model.EcomOutlet;
import com.rennero.ecommerce.model.EcomOutlets;
import com.rennero.ecommerce.model.EcomStock;
import com.rennero.ecommerce.model.MetaResponse;
import com.rennero.ecommerce.util.EcommerceUtil;
import com.rennero.ecommerce.util.HttpResponse;
import com.rennero.ecommerce.util.StockLookUp;
import com.rennero.raymedi.common.util.ConnectionUtil;
import com.rennero.raymedi.common.util.DatabaseUtil;
import com.rennero.raymedi.webreporter.servlet.InitWebReporterServlet;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.lang.StringUtils;

/**
 * All Data related activities done here.
 */
public class EcommerceDao {

    /**
     * The logger is looked up by this literal string, so logging configuration has to target
     * exactly this name.
     */
    private static final Logger LOG = Logger.getLogger("InitEcommerceServlet.class");
    /**
     * One mapper serves every method and thread; several methods call configure to turn
     * WRAP_ROOT_VALUE off, which changes it for all later users, while getCategoryHeader gets
     * wrapping through a separate writer without touching it.
     */
    private static ObjectMapper mapper = EcommerceUtil.getObjectMapper();
    /**
     * The endpoint already carries a query string, so getStandardProductUrl appends further parts
     * with "&"; for itemId 42 the result ends in "selectAll=true&q=itemId==42".
     */
    private static final String STANDARD_EP = "/api/v1/items"
            + "?fields=itemId,stock,itemName,itemReferenceCode,salePrice,mrp"
            + "&selectAll=true";
    /**
     * No query string here; getMatrixProductUrl starts one with "?itemId=".
     */
    private static final String MATRIX_EP = "/ecom/stockLookUp/getMatrixCategories";
    /**
     * The item id is appended as a path segment, giving "/api/v1/itemStockLookUp/42" for item 42.
     */
    private static final String BATCHEXP_EP = "/api/v1/itemStockLookUp";

    /**
     * SQL fragments for the query builders; AND, EQUALS and LIKE carry spaces on both sides, so
     * they can follow a quoted value directly.
     */
    private static final String AND = " and ";
    private static final String SINGLE_QUOTES = "'";
    private static final String EQUALS = " = ";
    private static final String LIKE = " LIKE ";
    private static final String PERC = "%";
    private static final String CAT = "cat";
    private static final String COMMA = ", ";
    
    
    /**
     * Holds the servlet's map object as it was at class load and is keyed by outlet id, the key
     * passed to the URL builders; getOutlets reads the servlet field afresh on each call instead.
     */
    private static final Map<String, EcomOutlet> outletDetails = InitWebReporterServlet.slaOutlets;
    /**
     * Maps the MCH_CAT_ANAME values to the suffix of the EcomCategory setter that
     * getCategoryHeader calls, so "MIH_CATEGORY_3" leads to setCat3.
     */
    private static Map<String, String> matrixCombinations = new LinkedHashMap();

    //Adding matrix Combinations.
    static {
        // Ten entries, MIH_CATEGORY_1 to MIH_CATEGORY_10, matching the loops that run i from 1 to
        // 10 in the matrix methods.
        matrixCombinations.put("MIH_CATEGORY_1", "Cat1");
        matrixCombinations.put("MIH_CATEGORY_2", "Cat2");
        matrixCombinations.put("MIH_CATEGORY_3", "Cat3");
        matrixCombinations.put("MIH_CATEGORY_4", "Cat4");
        matrixCombinations.put("MIH_CATEGORY_5", "Cat5");
        matrixCombinations.put("MIH_CATEGORY_6", "Cat6");
        matrixCombinations.put("MIH_CATEGORY_7", "Cat7");
        matrixCombinations.put("MIH_CATEGORY_8", "Cat8");
        matrixCombinations.put("MIH_CATEGORY_9", "Cat9");
        matrixCombinations.put("MIH_CATEGORY_10", "Cat10");
    }

    /**
     * Copies the outlet values in map iteration order into an EcomOutlets and always answers code
     * 200; an empty map gives an empty outlets list.
     */
    public static Map<String, Object> getOutlets() throws Exception {

        Map<String, Object> response = new LinkedHashMap();

        // This local shadows the static field, so the current servlet map is listed rather than
        // the one captured at class load.
        Map<String, EcomOutlet> outletDetails = InitWebReporterServlet.slaOutlets;

        EcomOutlets outlets = new EcomOutlets();
        ArrayList<EcomOutlet> ecomOutletList = new ArrayList<>();
        for (Map.Entry<String, EcomOutlet> outletInfo : outletDetails.entrySet()) {
            ecomOutletList.add(outletInfo.getValue());
        }

        outlets.setOutlets(ecomOutletList);
        response.put("code", 200);
        response.put("response", mapper.writeValueAsString(outlets));
        return response;
    }

    /**
     * When StockLookUp.initService returns true the refreshed list comes from getOutlets;
     * otherwise the error JSON is still sent with code 200, so callers must read the body to tell
     * failure from success.
     */
    public static Map<String, Object> updateOutlets() throws Exception {

        Map<String, Object> response = new LinkedHashMap();

        if (StockLookUp.initService()) {
            return getOutlets();
        } else {
            response.put("code", 200);
            response.put("response", "{\"error\":\" Unable to update outlet. Kindly check your Internet connection \"}");
        }

        return response;
    }

    /**
     * Reads item id, name, product type and vertical code for each item, using a query chosen by
     * the BaseProduct setting, and maps each row onto an EcomOutlet labelled "Local outlet"; any
     * failure while connecting, querying or mapping yields code 400.
     */
    public static Map<String, Object> getItems(String companyTranCode) throws IOException {
        Map<String, Object> response = new LinkedHashMap();
        EcomItemsResponse itemsResponse = new EcomItemsResponse();
        // Root wrapping is turned off on the shared mapper, so the items object serialises without
        // an outer name key.
        mapper.configure(SerializationFeature.WRAP_ROOT_VALUE, false);

        try {
            Connection con = ConnectionUtil.getConnection();
            try {
                ResultSet rs = null;
                try {
                    // Appending "" turns a missing property into the text "null", so the
                    // equalsIgnoreCase checks below never get null and the default query applies.
                    String baseProduct = ConnectionUtil.getDBConfigProperty("BaseProduct") + "";
                    LOG.log(Level.INFO, "Produt INFO:: " + baseProduct);
                    // The default query returns the constant 0 as verticalCode, so every item read
                    // this way has vertical id 0.
                    String query = "SELECT itemId"
                            + ",itemName"
                            + ",itemProductType"
                            + ",0 as verticalCode"
                            + " FROM vuOrderItemList "
                            + "group by itemId,itemName,itemProductType";

                    if ("RPOS7".equalsIgnoreCase(baseProduct)) {
                        query = "select MIH_ITEM_CODE as itemId"
                                + ",MIH_ITEM_NAME as itemName"
                                + ",MIH_ProdType as itemProductType"
                                + ",MIH_MITEM_TYPE as verticalCode"
                                + " from med_item_hdr";
                    } else if ("DE".equalsIgnoreCase(baseProduct)) {
                        // The connection name is looked up through the current connection, which
                        // is why the lookup must come before close.
                        String dbConStr = getDEConnectionString(con, companyTranCode);
                        con.close();
                        // For DE the default query is kept but is run against the connection named
                        // for the company code.
                        con = ConnectionUtil.getConnection(dbConStr);
                    }
                    rs = DatabaseUtil.getResultSet(con, query);
                    ArrayList<EcomOutlet> tempData = new ArrayList<>();
                    while (rs.next()) {
                        EcomOutlet itemResponse = new EcomOutlet();
                        itemResponse.setItemId(rs.getString("itemId"));
                        itemResponse.setItemName(rs.getString("itemName"));
                        itemResponse.setOutletName("Local outlet");
                        // JDBC getInt returns 0 for SQL NULL, so missing product types and
                        // vertical codes come out as 0.
                        itemResponse.setProductType(rs.getInt("itemProductType"));
                        itemResponse.setVerticalId(rs.getInt("verticalCode"));
                        tempData.add(itemResponse);

                    }
                    itemsResponse.setItems(tempData);
                } finally {
                    if (rs != null) {
                        rs.close();
                    }
                }
            } finally {
                // con may have been replaced in the DE branch; this closes whichever connection is
                // current.
                if (con != null) {
                    con.close();
                }
            }
        }catch (Exception e) {
            LOG.log(Level.SEVERE, "Response Error:::" + e.getMessage());
            response.put("code", 400);
            response.put("response", "{\"error\":\"Invalid response from Outlet  - " + e.getMessage() + " \"}");
            return response;
        }
        response.put("code", 200);
        // Serialisation sits outside the catch, so a failure here leaves as the declared
        // IOException instead of a 400 map.
        response.put("response", mapper.writeValueAsString(itemsResponse));
        return response;
    }

    
    /**
     * Visits each known outlet whose outlet name is in searchOutlets and fetches stock for itemId,
     * matrix or standard by productType; failed outlets go to errors, successful ones to outlets,
     * and the reply is always code 200. Example: with outlets A and B searched, A answering 200
     * with data and B answering 403, the reply lists A's rows and one error entry for B.
     */
    public static Map<String, Object> getOutletStockDetails(int itemId, List<String> searchOutlets, String productType, String companyTranCode, EcomCategory category) throws Exception {

        Map<String, Object> response = new LinkedHashMap();
        EcomOutlets outlets = new EcomOutlets();
        mapper.configure(SerializationFeature.WRAP_ROOT_VALUE, false);
        ArrayList<EcomOutlet> tempData = new ArrayList<>();
        ArrayList<MetaResponse> tempDataError = new ArrayList<>();

        HttpResponse responseData = null;
        // Kept across loop iterations but reassigned on every standard-product pass before use.
        String dbConStr = "";
        for (Map.Entry<String, EcomOutlet> outletInfo : outletDetails.entrySet()) {
            if (searchOutlets.contains(outletInfo.getValue().getOutletName())) {
                // Reset per outlet so a previous outlet's reply is never classified again.
                responseData = null;
                if (productType != null && productType.equalsIgnoreCase("matrix")) {
                    // The category filter is sent as JSON alongside the matrix URL for this
                    // outlet.
                    responseData = EcommerceUtil.getMatrixItems(getMatrixProductUrl(outletInfo.getKey(), itemId), mapper.writeValueAsString(category));
                } else {
                    // A local connection is opened only to resolve the company's data context name
                    // and is closed as soon as the request returns.
                    try (final Connection con = ConnectionUtil.getConnection()) {
                        dbConStr = getDEConnectionString(con, companyTranCode);
                        responseData = EcommerceUtil.getItems(getStandardProductUrl(outletInfo.getKey(), itemId, dbConStr));
                    }
                }
                LOG.log(Level.INFO, "Response :: " + responseData.getResponse());
                LOG.log(Level.INFO, "Response Code :: " + responseData.getResponseCode());
                // Status ladder: 403 and 424 get their own messages, a 200 with a non-blank body
                // passes on, and anything else becomes a generic error; each error case continues
                // to the next outlet.
                if (responseData.getResponseCode() == 403) {
                    tempDataError = addErrorOutlet(outletInfo.getValue().getOutletName(), "Access Denied - Kindly update outlet latest patch to proceed", tempDataError);
                    continue;
                } else if (responseData.getResponseCode() == 424) {
                    tempDataError = addErrorOutlet(outletInfo.getValue().getOutletName(), "Kindly check the WebReporter connection", tempDataError);
                    continue;
                } else if (responseData.getResponseCode() == 200 && !StringUtils.isBlank(responseData.getResponse())) {
                    // This is the body text that getMatrixCategories and
                    // getMatrixCategoriesWithStock put in their reply when no rows match, so a 200
                    // carrying it is treated as an error.
                    if (responseData.getResponse().contains("No records available")) {
                        tempDataError = addErrorOutlet(outletInfo.getValue().getOutletName(), "No Items matched with name : " + itemId, tempDataError);
                        continue;
                    }
                } else {
                    tempDataError = addErrorOutlet(outletInfo.getValue().getOutletName(), "Invalid Request data - Contact Northwind Support", tempDataError);
                    continue;
                }

                if (productType != null && productType.equalsIgnoreCase("matrix")) {
                    // Matrix replies are parsed as EcomCategories, the type
                    // getMatrixCategoriesWithStock serialises.
                    EcomCategories ecomCategories = (EcomCategories) mapper.readValue(responseData.getResponse(), EcomCategories.class);
                    tempData = addOutletItems(ecomCategories, tempData, outletInfo.getValue().getOutletName());
                } else {
                    EcomItems items = (EcomItems) mapper.readValue(responseData.getResponse(), EcomItems.class);
                    EcomItemBatch ecomItemBatch=null;
                    // Only for RPOS7 is a second request made per outlet for batch and expiry
                    // data.
                    if ((ConnectionUtil.getDBConfigProperty("BaseProduct") + "").equalsIgnoreCase("RPOS7")) {
                        HttpResponse res = EcommerceUtil.getItems(getBatchExpiryUrl(outletInfo.getKey(), itemId));
                        // Failures of the batch request add an error entry but do not skip the
                        // outlet, so its stock rows are still added with no batches and the outlet
                        // can appear in both lists.
                        if (res.getResponseCode() == 403) {
                            tempDataError = addErrorOutlet(outletInfo.getValue().getOutletName(), "Access Denied - Kindly update outlet latest patch to proceed", tempDataError);
                        } else if (res.getResponseCode() == 424) {
                            tempDataError = addErrorOutlet(outletInfo.getValue().getOutletName(), "Kindly check the WebReporter connection", tempDataError);
                        } else if (res.getResponseCode() == 200 && !StringUtils.isBlank(res.getResponse())) {
                            if (res.getResponse().contains("No records available")) {
                                tempDataError = addErrorOutlet(outletInfo.getValue().getOutletName(), "No Items matched with name : " + itemId, tempDataError);
                            } else {
                                ecomItemBatch = (EcomItemBatch) mapper.readValue(res.getResponse(), EcomItemBatch.class);
                            }
                        } else {
                            tempDataError = addErrorOutlet(outletInfo.getValue().getOutletName(), "Invalid Request data - Contact Northwind Support", tempDataError);
                        }
                    }
                    // ecomItemBatch stays null when the product is not RPOS7 or the batch request
                    // failed.
                    tempData = addOutletItems(items, tempData, outletInfo.getValue().getOutletName(),ecomItemBatch);
                }
            }
        }
        // Errors travel beside the data in the 200 reply instead of changing the code.
        outlets.setOutlets(tempData);
        outlets.setErrors(tempDataError);
        response.put("code", 200);
        response.put("response", mapper.writeValueAsString(outlets));
        return response;
    }

    /**
     * Returns the CONN_NAME of the first dsname_info row whose conn_type equals the code, or null
     * when the code is blank or nothing matches; the code is bound as a parameter.
     */
    private static String getDEConnectionString(final Connection con, String companyTranCode) throws Exception {
        if (StringUtils.isNotBlank(companyTranCode)) {
            String conStringQuery = "select CONN_NAME from dsname_info where conn_type = ?";
            try (final PreparedStatement prepStmt = con.prepareStatement(conStringQuery)) {
                prepStmt.setString(1, companyTranCode);
                LOG.log(Level.INFO, "PreparedStatment::::" + prepStmt + "Company Tran Code:::" + companyTranCode);
                try (final ResultSet rs = prepStmt.executeQuery()) {
                    if (rs.next()) {
                        return rs.getString("CONN_NAME");
                    }
                }
            }
        }
        return null;
    }

    /**
     * Appends to the list it is given and returns that same list, so the caller's reassignments
     * keep one list.
     */
    private static ArrayList<MetaResponse> addErrorOutlet(String outletName, String message, ArrayList<MetaResponse> tempDataError) {
        MetaResponse errorRes = new MetaResponse();
        errorRes.setMessage(message);
        errorRes.setName(outletName);
        tempDataError.add(errorRes);
        return tempDataError;
    }

    /**
     * Builds the standard stock URL from the outlet's domain; itemId 0 leaves out the q filter,
     * and a blank companyName leaves out dataContext. Example: company "My Co" with item 7 gives
     * "...&q=itemId==7&dataContext=My+Co", because URLEncoder turns the space into "+".
     */
    private static String getStandardProductUrl(String outletId, int itemId, String companyName) throws UnsupportedEncodingException {
        String url = "";
        url += outletDetails.get(outletId).getDomainUrl()
                + STANDARD_EP
                + (itemId != 0 ? "&q=itemId==" + itemId : "");
                
        if(StringUtils.isNotBlank(companyName)){
            url +="&dataContext="+ URLEncoder.encode(companyName, "UTF-8");
        }
        return url;
    }

    /**
     * The item id is always added, even when it is 0, and isOutletStockDetails=true is fixed.
     */
    private static String getMatrixProductUrl(String outletId, int itemId) {
        String url = "";
        url += outletDetails.get(outletId).getDomainUrl()
                + MATRIX_EP
                + "?itemId=" + itemId
                + "&isOutletStockDetails=true";
        return url;
    }

    /**
     * For outlet domain D and item 7 the result is "D/api/v1/itemStockLookUp/7".
     */
    private static String getBatchExpiryUrl(String outletId, int itemId) {
        String url = "";
        url += outletDetails.get(outletId).getDomainUrl()
                + BATCHEXP_EP
                +"/"+itemId;
        return url;
    }    
    /**
     * Flattens the standard reply into one EcomOutlet per stock entry of each item; the item id
     * comes from the stock's reference code and the name from the item.
     */
    private static ArrayList<EcomOutlet> addOutletItems(EcomItems items, ArrayList<EcomOutlet> tempData, String outletName,EcomItemBatch ecomItemBatch) {
        for (EcomItem item : items.getItems()) {
            for (EcomStock stock : item.getStock()) {
                EcomOutlet itemResponse = new EcomOutlet();
                itemResponse.setItemId(stock.getItemReferenceCode());
                itemResponse.setItemName(item.getItemName());
                itemResponse.setPrice(stock.getSalePrice());
                itemResponse.setMrp(stock.getMrp());
                itemResponse.setStock(stock.getStock());
                itemResponse.setOutletName(outletName);
                // The batch reply is fetched per item id, so every stock row of the outlet gets
                // its own new list filled with copies of the same batches.
                if(ecomItemBatch != null){
                    itemResponse.setBatchExpires(new ArrayList<EcomBatchExpiry>());
                    for(EcomBatch ecomBatch :ecomItemBatch.getItemStockLookUp().getBatches()){
                        EcomBatchExpiry ecomBatchExpiry = new EcomBatchExpiry();
                        ecomBatchExpiry.setBatchName(ecomBatch.getBatchName());
                        ecomBatchExpiry.setExpiryDate(ecomBatch.getExpiryDate());
                        ecomBatchExpiry.setQty(ecomBatch.getQty());
                        ecomBatchExpiry.setMrp(ecomBatch.getMrp());
                        ecomBatchExpiry.setPts(ecomBatch.getPts());
                        itemResponse.getBatchExpires().add(ecomBatchExpiry);
                    }
                }
                tempData.add(itemResponse);
            }
        }
        return tempData;
    }

    /**
     * Makes one EcomOutlet per category entry; the batch list object from the parsed category is
     * set on the row as it is, not copied.
     */
    private static ArrayList<EcomOutlet> addOutletItems(EcomCategories categories, ArrayList<EcomOutlet> tempData, String outletName) {
        for (EcomCategory category : categories.getCategories()) {
            EcomOutlet itemResponse = new EcomOutlet();
            itemResponse.setItemId(category.getItemReferenceCode());
            itemResponse.setItemName(category.getName());
            itemResponse.setPrice(category.getSalePrice());
            itemResponse.setMrp(category.getMrp());
            itemResponse.setStock(category.getStock());
            itemResponse.setBatchExpires(category.getBatchExpires());
            itemResponse.setOutletName(outletName);
            itemResponse.setCategories(category.getCategories());
            tempData.add(itemResponse);
        }
        return tempData;
    }
    
    //#SLA - Retrive Category Heading of the given itemId
    
    public static Map<String, Object> getCategoryHeader(int itemId,int verticalId) throws Exception {
        // Finds the category headers linked to the item in the matrix detail table and restricted
        // to type code verticalId, then sets each display name on the matching CatN property.
        // Example: a row with MCH_CAT_ANAME "MIH_CATEGORY_3" and display name "Size" calls
        // setCat3("Size"). No catch is present, so database and reflection errors propagate to the
        // caller.
        Map<String, Object> response = new LinkedHashMap();
        EcomCategory category = new EcomCategory();

        Connection con = ConnectionUtil.getConnection();
        try {
            ResultSet rs = null;
            try {
                String query = "select MCH_CAT_DISPLAY_NAME,MCH_CAT_ANAME from "
                        + "MED_CATEGORY_HDR where MCH_CAT_ANAME in (select MCDM_CAT_ANAME"
                        + " from MED_CATEGORY_DTL_MATRIX where MCDM_Item_code = ? group by MCDM_CAT_ANAME) and MCH_TYPE_CODE = ?";
                LOG.log(Level.INFO, query + Arrays.toString(new Integer[]{itemId,verticalId}));
                // The two values bind in order to the two placeholders: item code first, then type
                // code.
                rs = DatabaseUtil.getResultSet(con, query, new Integer[]{itemId,verticalId});

                // Calls the matching setCatN setter for each category header found
                while (rs.next()) {
                    // A name missing from matrixCombinations gives null, so the method sought is
                    // "setnull" and reflection throws NoSuchMethodException.
                    category.getClass()
                            .getMethod("set" + matrixCombinations.get(rs.getString("MCH_CAT_ANAME")), String.class)
                            .invoke(category, rs.getString("MCH_CAT_DISPLAY_NAME"));  
                }
            } finally {
                if (rs != null) {
                    rs.close();
                }
            }
        } finally {
            if (con != null) {
                con.close();
            }
        }
        response.put("code", 200);
        // A separate writer turns root wrapping on for this call only, leaving the shared mapper's
        // setting as it was.
        response.put("response", mapper.writer(SerializationFeature.WRAP_ROOT_VALUE).writeValueAsString(category));
        return response;
    }
    
    
    /**
     * Lists the category detail names and codes linked to itemId, narrowed by each CatN of the
     * given category that is not null. Example: with only cat2 = "Red" the query gains " and
     * MCDM_CAT_ANAME = 'MIH_CATEGORY_2' and MCD_CAT_NAME LIKE '%Red%'".
     */
    public static Map<String, Object> getMatrixCategories(EcomCategory category,int itemId) throws Exception {
        Map<String, Object> response = new LinkedHashMap();

        Connection con = ConnectionUtil.getConnection();
        try {
            ResultSet rs = null;
            try {
                ArrayList<EcomCat> categoriesList = new ArrayList<>();
                StringBuilder query = new StringBuilder();

                query.append("select MCD_CAT_NAME,MCD_CAT_CODE from MED_CATEGORY_DTL_MATRIX inner join MED_CATEGORY_DTL on MCDM_Cat_Code = MCD_CAT_CODE "
                        + "where MCDM_Item_code = " + itemId);

                String cat = null;
                for (int i = 1; i <= 10; i++) {
                    // getCat1 to getCat10 are read by reflection, so EcomCategory must keep those
                    // ten getter names.
                    cat = (String) category.getClass().getMethod("getCat" + i).invoke(category);
                    if (cat != null) {
                        query.append(AND)
                                .append("MCDM_CAT_ANAME")
                                .append(EQUALS)
                                .append(SINGLE_QUOTES)
                                .append("MIH_CATEGORY")
                                .append("_")
                                .append(i)
                                .append(SINGLE_QUOTES)
                                .append(AND)
                                .append("MCD_CAT_NAME")
                                .append(LIKE)
                                .append(SINGLE_QUOTES)
                                .append(PERC)
                                .append(cat.replace("'", "''"))
                                .append(PERC)
                                .append(SINGLE_QUOTES);

                    }
                }
                LOG.log(Level.INFO, "Matrix Sub Query::  " + query);
                rs = DatabaseUtil.getResultSet(con, query.toString());

                while (rs.next()) {
                    EcomCat ecomCat = new EcomCat();
                    ecomCat.setCatName(rs.getString("MCD_CAT_NAME"));
                    ecomCat.setCatCode(rs.getInt("MCD_CAT_CODE"));
                    categoriesList.add(ecomCat);
                }
                // No match yields the "No records available" body that getOutletStockDetails
                // checks for, still with code 200.
                if (categoriesList.size() == 0) {
                    response.put("response", "{\"error\":\"No records available\"}");
                } else {
                    EcomCats ecomCategories = new EcomCats(categoriesList);
                    mapper.configure(SerializationFeature.WRAP_ROOT_VALUE, false);
                    response.put("response", mapper.writeValueAsString(ecomCategories));
                }
                // The code is set only after the read completes; exceptions propagate without a
                // response map.
                response.put("code", 200);
            } finally {
                if (rs != null) {
                    rs.close();
                }
            }
        } finally {
            if (con != null) {
                con.close();
            }
        }

        return response;
    }
    
    //#SLA - Retrive matrix items of the given itemId with their stock, batches and expiry
    
     public static Map<String, Object> getMatrixCategoriesWithStock(EcomCategory category, int itemId) throws Exception {
        // Selects rows of vu_sla_matrixItems for itemId, adding an exact match on column catN for
        // each non-null CatN of the filter, then loads each row's batches from vuItemBatchDetails
        // using that row's own category values. Example: a row with cat1 "Red" and cat3 "XL" gets
        // categories "Red, XL" and the batch query "... where itemId = '17' and cat1 = 'Red' and
        // cat3 = 'XL'".
        Map<String, Object> response = new LinkedHashMap();

        Connection con = ConnectionUtil.getConnection();
        try {
            ResultSet rs = null;
            try {
                ResultSet rsBE = null;
                try {
                    ArrayList<EcomCategory> categoriesList = new ArrayList<>();
                    StringBuilder query = new StringBuilder();
                    StringBuilder queryBatchExpiry = new StringBuilder();

                    query.append("select * from vu_sla_matrixItems where id = '" + itemId+"'");

                    String cat = null;
                    String baseProduct = ConnectionUtil.getDBConfigProperty("BaseProduct") + "";

                    for (int i = 1; i <= 10; i++) {
                        // Same reflective getCatN lookup as in getMatrixCategories, one call per
                        // index from 1 to 10.
                        cat = (String) category.getClass().getMethod("get" + "Cat" + i).invoke(category);
                        if (cat != null) {
                            query.append(AND)
                                    .append(CAT + i)
                                    .append(EQUALS)
                                    .append(SINGLE_QUOTES)
                                    .append(cat.replace("'", "''"))
                                    .append(SINGLE_QUOTES);
                        }
                    }
                    LOG.log(Level.INFO, "Matrix Sub Query::  " + query);
                    rs = DatabaseUtil.getResultSet(con, query.toString());

                    while (rs.next()) {
                        StringBuilder categories = new StringBuilder();
                        EcomCategory ecomCategory = new EcomCategory();
                        ecomCategory.setName(rs.getString("name"));
                        ecomCategory.setItemReferenceCode(rs.getString("id"));
                        ecomCategory.setSalePrice(rs.getFloat("sellingPrice"));
                        ecomCategory.setStock(rs.getInt("stock"));
                        ecomCategory.setMrp(rs.getFloat("mrp"));
                        // The batch list is created before the try, so a row whose batch step
                        // fails still carries an empty list.
                        ecomCategory.setBatchExpires(new ArrayList<EcomBatchExpiry>());
                        try {
                            // The batch query reuses the row's id, not the itemId argument.
                            queryBatchExpiry = new StringBuilder("select * from vuItemBatchDetails where itemId = '" + rs.getString("id")+"'");
                            for (int i = 1; i <= 10; i++) {                    
                                if (rs.getString(CAT + i) != null) {
                                    queryBatchExpiry.append(AND)
                                            .append(CAT + i)
                                            .append(EQUALS)
                                            .append(SINGLE_QUOTES)
                                            .append(rs.getString(CAT + i).replace("'", "''"))
                                            .append(SINGLE_QUOTES);
                                    // Each non-null value is joined with ", " into the display
                                    // string set on the category.
                                    categories.append(rs.getString(CAT + i)).append(COMMA);                            
                                }
                            }
                            // Removes the trailing ", " added after the last value; when the row
                            // has no category values the builder is empty, substring throws, and
                            // the catch below logs it, so the row is kept with no categories and
                            // no batches.
                            ecomCategory.setCategories(categories.substring(0, categories.length() - 2));                    
                            LOG.log(Level.INFO, "Matrix Sub Query Batch & Expiry::  " + queryBatchExpiry);

                            rsBE = DatabaseUtil.getResultSet(con, queryBatchExpiry.toString());
                            while (rsBE.next()) {
                                EcomBatchExpiry ecomBatchExpiry = new EcomBatchExpiry();
                                ecomBatchExpiry.setBatchName(rsBE.getString("BATCHNAME"));
                                ecomBatchExpiry.setExpiryDate(rsBE.getString("EXPIRYDATE"));
                                ecomBatchExpiry.setQty(rsBE.getString("QTY"));
                                ecomBatchExpiry.setMrp(rsBE.getString("MRP"));
                                ecomBatchExpiry.setPts(rsBE.getString("PTS"));
                                ecomCategory.getBatchExpires().add(ecomBatchExpiry);
                            }
                        } catch (Exception e){
                            LOG.log(Level.WARNING, "Exception while Batch Expiry Update", e);
                        }
                        categoriesList.add(ecomCategory);
                    }
                    // The empty case returns the same "No records available" text that
                    // getOutletStockDetails reads as an error.
                    if (categoriesList.size() == 0) {
                        response.put("response", "{\"error\":\"No records available\"}");
                    } else {
                        EcomCategories ecomCategories = new EcomCategories(categoriesList);
                        mapper.configure(SerializationFeature.WRAP_ROOT_VALUE, false);
                        response.put("response", mapper.writeValueAsString(ecomCategories));
                    }
                    response.put("code", 200);
                } finally {
                    if (rsBE != null) {
                        rsBE.close();
                    }
                }
            } finally {
                if (rs != null) {
                    rs.close();
                }
            }
        } finally {
            if (con != null) {
                con.close();
            }
        }

        return response;
    }
 }
