/*
 * Saves sales orders in stages: processRequest reads the bulk and sdRetail flags and, for requests
 * that are not sdRetail, sets a blank ccode to 0 and appends a midnight time to trdate, before
 * handing over to the base save. beforeCreate loads the named queries into saveQueries, draws the
 * order number and revision from sequences, fills each line item with header ids and its tax
 * breakdown, marks the order as credit, and for sdRetail copies customer details. create inserts
 * the header and detail rows unless the orderUID already exists, and collects new ids in
 * resourceId. afterCommit passes those ids to a helper class named in the query settings. Only
 * beforeCreate fills saveQueries, so it must run before create and the sequence helpers.
 */
package com.rennero.sellquick.sales.handler;

import com.rennero.sellquick.sales.helper.BillSaveHelper;
import com.rennero.sellquick.sales.util.SalesCommonUtil;
import com.rennero.smart.api.core.APIRequest;
import com.rennero.smart.api.core.APIResponse;
import com.rennero.smart.api.db.DataAccessException;
import com.rennero.smart.api.db.ResourceDataAccessor;
import com.rennero.smart.api.handler.DefaultAPISave;
import com.rennero.smart.api.metamodel.InvalidRequestDataException;
import com.rennero.smart.api.metamodel.RequestData;
import com.rennero.smart.api.util.APIErrorCodes;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.lang.StringUtils;

/**
 * SalesOrder Implementation Class
 *
 *
 */
public class SalesOrder extends DefaultAPISave {

    private static final Logger LOGGER = Logger.getLogger("Sale.class");
    /**
     * Named SQL statements and settings, keyed by names such as SO_SEQ_UPDATE. The map stays empty
     * until beforeCreate runs, so a lookup made earlier returns null.
     */
    private Map<String, String> saveQueries = new HashMap<String, String>();

    private static final String ORDER_NO = "orderNo";
    private static final String REVISION_NO = "revesionNo";
    private static final String REF_REVISION_NO = "refRevesionNo";
    private static final String ID = "id";
    private static final String TAX_ID = "taxCode";
    private static final String ITEMS = "items";
    private static final String PRODUCTTAXES = "productTaxes";
    private static final String ORDER_UID = "orderUID";
    private static final String PRODUCTS = "items";
    private static final String SGST_AMOUNT = "sgstAmount";
    private static final String CGST_AMOUNT = "cgstAmount";
    private static final String IGST_AMOUNT = "igstAmount";
    private static final String CESS_AMOUNT = "cessAmount";
    private static final String AMOUNT = "amount";
    /**
     * The :erpCode parameter is bound from the order map, and the column aliases match the keys
     * that setCustomerDetail copies into the order.
     */
    private static final String GET_CUST_DTL = "select MCM_CUST_CODE as ccode,MCM_CUST_NAME as cname,mcm_phone1 as cmobile,mcm_address1 as caddress from med_customer_mast where MCM_CUST_ID = :erpCode";

    /**
     * Ids of every order this instance inserted, handed to the helper in afterCommit. Ids of
     * orders that already existed are not added.
     */
    private List<Long> resourceId = new ArrayList<Long>();
    private Boolean isBulkPost;
    private Boolean orderExist;
    /**
     * Stays false unless the request carries sdRetail; it decides both the request normalisation
     * and which detail insert create uses.
     */
    private Boolean issdRetail = false;

    @Override
    public void processRequest(APIRequest request, APIResponse response) {
        isBulkPost = request.isBulkOperation();
        if (request.getParameter("sdRetail") != null) {
            // Only "true", in any letter case, gives true; any other value, such as "yes", gives
            // false.
            issdRetail = "true".equalsIgnoreCase(request.getParameter("sdRetail").toString()) ? true : false;
        }
        if (!issdRetail) {
            if (isBulkPost) {
                List<Map<String, Object>> orderList = (List<Map<String, Object>>) request.getRawData();
                for (Map<String, Object> order : orderList) {
                    // An empty ccode string becomes 0. A null or missing ccode is left as it is.
                    if (order.get("ccode") != null && (StringUtils.isEmpty(order.get("ccode").toString()))) {
                        order.put("ccode", 0);
                    }
                    // trdate must be present, or toString throws; a value d becomes "d 00:00:00".
                    String trDate = order.get("trdate").toString() + " 00:00:00";
                    order.put("trdate", trDate);
                }
                LOGGER.log(Level.INFO, "so header  :::::" + orderList);

            } else {
                Map<String, Object> data = (Map<String, Object>) request.getRawData();
                if (data.get("ccode") != null && (StringUtils.isEmpty(data.get("ccode").toString()))) {
                    data.put("ccode", 0);
                }
                String trDate = data.get("trdate").toString() + " 00:00:00";
                data.put("trdate", trDate);
            }
        }
        super.processRequest(request, response);
    }

    @Override
    protected void beforeCreate(RequestData requestData) throws DataAccessException, InvalidRequestDataException {
        // Queries are loaded before anything else here, because the sequence helpers called next
        // read them.
        saveQueries = getSaveQueries();
        Map<String, Object> data = requestData.getData();
        Connection connection = getConnection();
        // The order id has to be set before processProducts, which copies data.get(ID) into each
        // item's orderNo.
        setParentSegmentAttributes(data, connection);
        processProducts(data);
        processPayment(data);
        if (issdRetail) {
            setCustomerDetail(data, connection);
        }
    }

    private void setParentSegmentAttributes(Map<String, Object> data, Connection connection) throws DataAccessException, InvalidRequestDataException {
        // Each call advances the order sequence, so a retried request gets a new number.
        data.put(ID, getOrderNo(connection));
        int revesionNo = getrevBaseSeq(connection);
        data.put(REVISION_NO, revesionNo);
        // A revision of 42 gives the reference "SO/42/1".
        data.put(REF_REVISION_NO, "SO/" + revesionNo + "/1");

    }

    private void setCustomerDetail(Map<String, Object> data, Connection connection) throws DataAccessException, InvalidRequestDataException {
        // The lookup binds the erpCode value from the order map.
        Map<String, Object> customerData = SalesCommonUtil.getResultSetDataMap(connection, GET_CUST_DTL, data);
        LOGGER.log(Level.INFO, "customer ifooo " + customerData);
        // A null ccode means no customer row matched. The request then fails, with erpCode as the
        // record id.
        if (customerData.get("ccode") != null) {
            data.put("ccode", customerData.get("ccode"));
            data.put("cname", customerData.get("cname"));
            data.put("cmobile", customerData.get("cmobile"));
            data.put("caddress", customerData.get("caddress"));
        } else {
            LOGGER.log(Level.INFO, "erpCode not available " + data.get("erpCode").toString());
            throw new InvalidRequestDataException(APIErrorCodes.Errors.INVALID_RECORD_ID, data.get("erpCode").toString(), "Erpcode not available with the sd");
        }

    }

    @SuppressWarnings("unchecked")
    private void processProducts(Map<String, Object> data) throws DataAccessException, InvalidRequestDataException {
        double totalItemDiscAmt = 0.0;
        int totalItem = 0;
        List<Map<String, Object>> productDataList = (List<Map<String, Object>>) data.get(ITEMS);
        // The tax rows are removed from the header map, so later steps that read data no longer
        // see them.
        List<Map<String, Object>> productTaxDataList = (List<Map<String, Object>>) data.remove(PRODUCTTAXES);
        // isGST must be present, and only "1" counts as GST. taxType is then 0 for GST and 1
        // otherwise.
        boolean isGST = data.get("isGST").toString().equals("1") ? true : false;
        data.put("taxType", isGST ? 0 : 1);
        if (productDataList != null && !productDataList.isEmpty()) {
            for (Map<String, Object> productData : productDataList) {
                Double totalTaxAmount = 0.0;
                Double totalTaxPercentage = 0.0;
                if (productData != null && !productData.isEmpty()) {
                    totalItem++;
                    productData.put(ORDER_NO, data.get(ID));
                    // Items on a non-GST order get gstCode 0 whatever their taxCode is.
                    productData.put("gstCode", (isGST ? productData.get(TAX_ID) : 0));
                    productData.put("companyId", 1);
                    productData.put("divisionId", 1);
                    productData.put("locationId", data.get("locationId"));
                    // sodpdisamt must be present and numeric, or parseDouble throws.
                    totalItemDiscAmt = totalItemDiscAmt + Double.parseDouble(productData.get("sodpdisamt").toString());
                }
                // A conversionId of 0 means no unit conversion, so the item is given a 1/1 ratio
                // and a volume of 1.
                if (productData.containsKey("conversionId") && productData.get("conversionId") != null && (Integer.parseInt(productData.get("conversionId").toString()) == 0)) {
                    productData.put("dividend", 1);
                    productData.put("divisor", 1);
                    productData.put("conversionVolume", 1);
                }
                // When there are no tax rows, itemTaxPercentage is not set and sodamount keeps its
                // incoming value.
                if (productTaxDataList != null && !productTaxDataList.isEmpty()) {
                    for (Map<String, Object> productTaxData : productTaxDataList) {
                        // A tax row applies only when rowNo equals sodsno and productId equals
                        // sodpcode, compared as strings.
                        if (productTaxData != null && !productTaxData.isEmpty() && productData.get("sodsno").toString().equals(productTaxData.get("rowNo").toString()) && productData.get("sodpcode").toString().equals(productTaxData.get("productId").toString())) {
                            String taxType = productTaxData.get("type").toString();
                            Double taxAmount = Double.valueOf(productTaxData.get(AMOUNT).toString());
                            Double taxPercentage = Double.valueOf(productTaxData.get("value").toString());
                            if (isGST) {
                                if ("SGST".equalsIgnoreCase(taxType)) {
                                    productData.put(SGST_AMOUNT, taxAmount);
                                    productData.put("sgstPercentage", taxPercentage);
                                } else if ("CGST".equalsIgnoreCase(taxType)) {
                                    productData.put(CGST_AMOUNT, taxAmount);
                                    productData.put("cgstPercentage", taxPercentage);
                                } else if ("IGST".equalsIgnoreCase(taxType)) {
                                    productData.put(IGST_AMOUNT, taxAmount);
                                    productData.put("igstPercentage", taxPercentage);
                                } else if ("CESS".equalsIgnoreCase(taxType)) {
                                    productData.put(CESS_AMOUNT, taxAmount);
                                    productData.put("cessPercentage", taxPercentage);
                                    // Cess is stored with its own percentage but is kept out of
                                    // the item's total percentage. For example, SGST 9, CGST 9 and
                                    // CESS 12 give an itemTaxPercentage of 18.
                                    taxPercentage = 0.0;
                                }
                            } else {
                                // For non-GST orders only ADDITIONAL_VAT gets its own fields, but
                                // every matched row still adds to the totals below.
                                if ("ADDITIONAL_VAT".equalsIgnoreCase(taxType)) {
                                    productData.put("surchargePercentage", taxPercentage);
                                    productData.put("surchargeAmount", taxAmount);
                                }
                            }
                            totalTaxAmount = totalTaxAmount + taxAmount;
                            totalTaxPercentage = totalTaxPercentage + taxPercentage;
                        }
                    }

                    productData.put("itemTaxPercentage", totalTaxPercentage);
                    // The discount is added back into sodamount, so 90 plus a discount of 10 gives
                    // 100.
                    productData.put("sodamount", Double.parseDouble(productData.get("sodamount").toString()) + Double.parseDouble(productData.get("sodpdisamt").toString()));
                }
            }
        }
        // totalProducts counts only item maps that are neither null nor empty.
        data.put("totalProducts", totalItem);
        data.put("totalItemDiscAmt", totalItemDiscAmt);
    }

    private void processPayment(Map<String, Object> data) {
        // The whole amount is booked as credit, with cash set to 0 and the mode set to "CR".
        data.put("creditAmount", data.get(AMOUNT));
        data.put("cashAmount", 0);
        data.put("paymentMode", "CR");
    }

    private int getrevBaseSeq(Connection connection) throws DataAccessException {
        // The update advances the counter and the select then reads it, so the number returned is
        // the one just written.
        SalesCommonUtil.executeUpdate(connection, saveQueries.get("REVESION_SEQUENCE_UPDATE"));
        return SalesCommonUtil.getId(connection, saveQueries.get("REVESION_SEQUENCE_SELECT"));
    }

    private int getOrderNo(Connection connection) throws DataAccessException {
        // Runs the same update-then-select on the order-number sequence.
        SalesCommonUtil.executeUpdate(connection, saveQueries.get("SO_SEQ_UPDATE"));
        return SalesCommonUtil.getId(connection, saveQueries.get("SO_SEQ_SELECT"));
    }

    @Override
    protected String create(ResourceDataAccessor resourceDataAccessor, RequestData requestData) throws DataAccessException, InvalidRequestDataException {
        Map<String, Object> data = requestData.getData();
        Connection connection = getConnection();
        // The same orderUID value is bound to each of the two parameters in the existence query.
        String[] params = {ORDER_UID, ORDER_UID};

        LOGGER.log(Level.INFO, "data :::" + data);
        // A non-zero result is the id of an order that already has this orderUID.
        final int recordId = SalesCommonUtil.recordExists(connection, saveQueries.get("EXISTING_ORDER_QUERY"), data, params);

        // In a bulk post, a duplicate returns the existing id, so the rest of the batch goes on. A
        // single post fails instead. sdRetail requests skip this check and always insert.
        if (recordId != 0 && !issdRetail) {
            orderExist = true;
            if (isBulkPost) {
                return Integer.toString(recordId);
            } else {
                throw new InvalidRequestDataException(APIErrorCodes.Errors.INVALID_RECORD_ID, Integer.toString(recordId), "Sales already done");
            }
        } else {
            //issdRetail request for createing new record with existing one.
            orderExist = false;
            LOGGER.log(Level.INFO, "order data :::::" + data);
            SalesCommonUtil.executeupdateMap(connection, saveQueries.get("CREATE_SO_HDR"), saveQueries.get("CREATE_SO_HDR_PARAM"), data);
            // sdRetail orders use their own detail insert and parameter list.
            SalesCommonUtil.executeUpdateList(connection, saveQueries.get(issdRetail ? "CREATE_SO_DTL_SD" : "CREATE_SO_DTL"), saveQueries.get(issdRetail ? "CREATE_SO_DTL_SD_PARAM" : "CREATE_SO_DTL_PARAM"), (List<Map<String, Object>>) data.get(ITEMS));
            // Only orders inserted here are recorded for afterCommit.
            resourceId.add(Long.valueOf(data.get(ID).toString()));
            return data.get(ID).toString();
        }

    }

    @Override
    protected void afterCommit() throws InvalidRequestDataException {
        try {
            LOGGER.log(Level.INFO, "::::::: Commit method :::::");
            // The helper is optional. Its class is named in the query settings, created by
            // reflection, and cast to BillSaveHelper.
            if (saveQueries.get("ORDER_SAVE_HANDLER_CLASS_NAME") != null) {
                BillSaveHelper billSaveHelper = (BillSaveHelper) Class.forName(saveQueries.get("ORDER_SAVE_HANDLER_CLASS_NAME").toString()).newInstance();
                Map<String, Object> data = new HashMap<String, Object>();
                data.put("resourceId", resourceId);
                data.put("tranType", "Orders");
                billSaveHelper.handleTransactions(data, getConnection());
            }
        } catch (ClassNotFoundException cfe) {
            LOGGER.log(Level.INFO, "Sale class is not found");
        } catch (IllegalAccessException ile) {
            LOGGER.log(Level.INFO, "illeagal access exception");
        } catch (InstantiationException ise) {
            LOGGER.log(Level.INFO, "instantiation exception");
        }

    }
}
