/*
 * Saves sales returns (refunds) through the generic save handler's hooks. beforeValidate loads the
 * named queries and, on create, checks that a session is open for each record. beforeCreate
 * reshapes each request map in place: it allocates a return number, flattens customer fields,
 * totals taxes and payments, stamps every product row with return, bill and per-row tax values,
 * and reserves an invoice number. create inserts header, detail and payment rows, then either
 * hands the map to a configured helper class or calls a stored procedure, and fails when no return
 * number comes back. saveQueries and resourceId are instance state shared by these steps.
 */
package com.rennero.sellquick.sales.handler;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.rennero.raymedi.common.util.ConnectionUtil;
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

import java.io.File;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.Types;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

public class Refunds extends DefaultAPISave {

    private static final Logger LOGGER = Logger.getLogger("Refunds.class");

    private static final String CUSTOMERS = "customers";
    private static final String TAXES = "taxes";
    private static final String PAYMENTS = "payments";
    private static final String PRODUCTS = "products";
    private static final String PRODUCTTAXES = "productTaxes";
    private static final String SERIAL_DETAILS = "serialDetails";

    private static final String CLIENT_UID = "clientUID";
    private static final String DEVICE_ID = "deviceId";
    private static final String INVOICE_NO = "invoiceNo";
    private static final String INVOICE_PREFIX = "invoicePrefix";
    private static final String REGISTER_NAME = "registerName";
    private static final String ROUNDOFF_AMOUNT = "roundOffAmount";

    private static final String CUSTOMER_ID = "customerId";
    private static final String CUSTOMER_NAME = "name";
    private static final String CUSTOMER_MOBILE = "mobile";
    private static final String CUSTOMER_ADDRESS_1 = "address1";
    private static final String CUSTOMER_ADDRESS_2 = "address2";

    private static final String GST_NO = "gstNumber";
    private static final String AADHAR_NO = "aadharNumber";
    private static final String PAN_NO = "panNumber";
    private static final String IS_GST_EXEMPTED = "isGstExempted";
    private static final String STATE_CODE = "stateCode";
    private static final String CREDIT_DAYS = "creditDays";

    private static final String ID = "id";
    private static final String SGST_AMOUNT = "sgstAmount";
    private static final String CGST_AMOUNT = "cgstAmount";
    private static final String IGST_AMOUNT = "igstAmount";
    private static final String CESS_AMOUNT = "cessAmount";
    private static final String TAX_ID = "taxId";
    private static final String BILL_NO = "billNo";
    private static final String RETURN_NO = "returnNo";
    private static final String CONFIG_DETAILS = "configDetails";
    private static final String ITEMDISCOUNTWITHOUTTAX = "itemDiscountWithoutTax";
    private static final String BILLDISCOUNTWITHTAX = "billDiscountWithTax";

    /**
     * Taken from the incoming request in processRequest, before the base class runs any hook.
     */
    private Boolean isBulkPost;
    /**
     * Reset to false at the start of each create and read by afterCreate to decide whether to
     * build its query parameters.
     */
    private Boolean returnExist;
    /**
     * Overwritten from each record in setParentSegmentAttributes, so invokeVBExe and
     * processDenominations see the register of the most recent record.
     */
    private String registerName = "";
    private static final String ITEM_DISC_WITHOUT_TAX = "Item_Discount_withouttax";
    private static final String BILL_DISC_WIT_TAX = "Bill_Discount_withtax";
    /**
     * Named SQL strings replaced in beforeValidate; every later step looks its queries up here, so
     * beforeValidate has to run before any create hook.
     */
    private Map<String, String> saveQueries = new HashMap<String, String>();
    private static final String DENOMINATIONS = "denominations";
    /**
     * Collects pending bill ids, bill numbers and return numbers across calls; nothing here clears
     * it, so ids from earlier creates on the same instance stay in the list.
     */
    private List<Long> resourceId = new ArrayList<Long>();

    /**
     * The bulk flag is captured before delegating so that it is already set when the base class
     * invokes the hooks below.
     */
    @Override
    public void processRequest(APIRequest request, APIResponse response) {
        isBulkPost = request.isBulkOperation();
        super.processRequest(request, response);
    }

    /**
     * Queries are loaded first because the session check needs OPEN_SESSION_QUERY; the check runs
     * only in CREATE mode, once for each record in the request.
     */
    protected void beforeValidate() throws InvalidRequestDataException {
        saveQueries = this.getSaveQueries();
        if (RequestData.MODES.CREATE == this.getMode()) {
            List<RequestData> requestDatas = this.getRequestData();
            for (RequestData requestData : requestDatas) {
                SalesCommonUtil.checkSessionStatus(this.getConnection(), requestData, this.saveQueries.get("OPEN_SESSION_QUERY"));
            }
        }
    }

    /**
     * Order matters: setParentSegmentAttributes puts the new return number under ID, and
     * processPayment and processProducts copy that value into every payment and product row, so it
     * must run first.
     */
    protected void beforeCreate(RequestData requestData) throws DataAccessException, InvalidRequestDataException {
        Map<String, Object> data = requestData.getData();
        Connection connection = getConnection();
        setParentSegmentAttributes(data, connection);
        processCustomers(data, connection);
        processTax(data);
        processPayment(data);
        processProducts(data);
        // Get the next invoice no for offline register
        final String GET_INVOICE_QRY = "select ifnull(mism_seqno,0)+1 as id from med_inv_seq_mast where mism_countercode = :registerName AND MISM_INVTYPE = 0 AND MISM_VOUCHERCODE = 6";
        // The sequence update runs before the select, so the value read is the advanced sequence
        // plus one.
        SalesCommonUtil.executeUpdate(this.getConnection(), saveQueries.get("SEQUENCE_UPDATE"), data);
        data.put(INVOICE_NO, SalesCommonUtil.getId(connection, GET_INVOICE_QRY, data));
    }

    /**
     * Throws if registerName or roundOffAmount is missing, because toString is called on them. The
     * round-off sign is flipped: 0.25 becomes -0.25. Zero is skipped so it stays 0.0 rather than
     * -0.0.
     */
    private void setParentSegmentAttributes(Map<String, Object> data, Connection connection) throws DataAccessException, InvalidRequestDataException {
        registerName = data.get(REGISTER_NAME).toString();
        double rndoffAmount = 0.0;
        rndoffAmount =  Double.parseDouble(data.get(ROUNDOFF_AMOUNT).toString());
        if(rndoffAmount != 0.0){
        	rndoffAmount = rndoffAmount * -1.0;
        }
        data.put(ROUNDOFF_AMOUNT, rndoffAmount);
        // ID receives a freshly allocated return number; returnRefNo is always 0 here.
        data.put(ID, getReturnNo(connection));
        data.put("returnRefNo", 0);
    }

    /**
     * Advances the return sequence and then reads it on the same connection, so the value returned
     * is the one after the update.
     */
    private int getReturnNo(Connection connection) throws DataAccessException {
        SalesCommonUtil.executeUpdate(connection, saveQueries.get("RETURN_SEQ_UPDATE"));
        return SalesCommonUtil.getId(connection, saveQueries.get("SELECT_RETURN_SEQ"));
    }

    /**
     * The customers list is removed from the map, so it is not passed on to the save queries. Each
     * non-empty entry overwrites the flattened fields, so with several entries the last one wins.
     * customerId is copied only when present and non-null, so an earlier entry's id can survive
     * next to a later entry's other fields.
     */
    private void processCustomers(Map<String, Object> data, Connection connection) throws DataAccessException, InvalidRequestDataException {
        List<Map<String, Object>> customerDataList = (List<Map<String, Object>>) data.remove(CUSTOMERS);
        LOGGER.log(Level.INFO, "Customer Available =========== " ,customerDataList);
        if (customerDataList != null && !customerDataList.isEmpty()) {
        	LOGGER.log(Level.INFO, "Customer List not empty =========== ");
            for (Map<String, Object> customerData : customerDataList) {
                if (customerData != null && !customerData.isEmpty()) {
                	LOGGER.log(Level.INFO, "Customer data not empty =========== ");
                	LOGGER.log(Level.INFO, "Customer data ::: " ,customerData.get(CUSTOMER_ID));
                	if (customerData.containsKey(CUSTOMER_ID) && customerData.get(CUSTOMER_ID) != null) {
                        data.put(CUSTOMER_ID, customerData.get(CUSTOMER_ID));
                    }
                    data.put(CUSTOMER_NAME, customerData.get(CUSTOMER_NAME));
                    data.put(CUSTOMER_MOBILE, customerData.get(CUSTOMER_MOBILE));
                    data.put(CUSTOMER_ADDRESS_1, customerData.get(CUSTOMER_ADDRESS_1));
                    data.put(CUSTOMER_ADDRESS_2, customerData.get(CUSTOMER_ADDRESS_2));
                    // The customer's email is stored under exgusrRemarks.
                    data.put("exgusrRemarks", customerData.get("email"));
                    data.put(GST_NO, customerData.get(GST_NO));
                    data.put(AADHAR_NO, customerData.get(AADHAR_NO));
                    data.put(PAN_NO, customerData.get(PAN_NO));
                    data.put(IS_GST_EXEMPTED, customerData.get(IS_GST_EXEMPTED));
                    data.put(STATE_CODE, customerData.get(STATE_CODE));
                    data.put(CREDIT_DAYS, customerData.get(CREDIT_DAYS));
                }
            }
        }
    }

    /**
     * A taxType equal to "0" selects GST handling; a missing taxType throws. Totals are written
     * only when the taxes list is non-empty; otherwise any amount keys already in the map stay as
     * received.
     */
    private void processTax(Map<String, Object> data) throws DataAccessException, InvalidRequestDataException {
        List<Map<String, Object>> taxDataList = (List<Map<String, Object>>) data.remove(TAXES);
        boolean isGST = "0".equals(data.get("taxType").toString());
        if (taxDataList != null && !taxDataList.isEmpty()) {
            double totalTaxAmount = 0, vatAmount = 0, sgstAmount = 0, cgstAmount = 0, igstAmount = 0, cessAmount = 0;
            for (Map<String, Object> taxData : taxDataList) {
                Object type = taxData.get("type");
                Object amount = taxData.get("amount");
                // Entries without an amount or type are skipped. Type matching is case-sensitive,
                // and types outside the mode's set are ignored: in GST mode VAT entries add
                // nothing, and in VAT mode GST entries add nothing.
                if (amount != null && type != null) {
                    double taxAmount = Double.valueOf(amount.toString());
                    String taxType = type.toString();
                    if (isGST) {
                        if (taxType.equals("SGST")) {
                            sgstAmount += taxAmount;
                        } else if (taxType.equals("CGST")) {
                            cgstAmount += taxAmount;
                        } else if (taxType.equals("IGST")) {
                            igstAmount += taxAmount;
                            // Any IGST entry marks the return with salesType true.
                            data.put("salesType", true);
                        } else if (taxType.equals("CESS")) {
                            cessAmount += taxAmount;
                        }
                    } else {
                        if (taxType.equals("VAT")) {
                            vatAmount += taxAmount;
                        }
                    }
                }
            }
            // Example in GST mode: SGST 9, CGST 9 and CESS 2 give a totalTaxAmount of 20.
            totalTaxAmount = isGST ? (sgstAmount + cgstAmount + igstAmount + cessAmount) : vatAmount;
            data.put("totalTaxAmount", totalTaxAmount);
            data.put(SGST_AMOUNT, sgstAmount);
            data.put(CGST_AMOUNT, cgstAmount);
            data.put(IGST_AMOUNT, igstAmount);
            data.put(CESS_AMOUNT, cessAmount);
        }
    }

    /**
     * Payments are read with get, not removed, because create later inserts them from the same
     * list. Each row is stamped with the return date, session, register and return number, and its
     * amount is copied to tenderAmount.
     */
    private void processPayment(Map<String, Object> data) throws DataAccessException, InvalidRequestDataException {
        List<Map<String, Object>> paymentDataList = (List<Map<String, Object>>) data.get(PAYMENTS);
        if (paymentDataList != null && !paymentDataList.isEmpty()) {
            double cashAmount = 0, cardAmount = 0, walletAmount = 0, couponAmount = 0, creditAmount = 0;
            for (Map<String, Object> paymentData : paymentDataList) {
                if (paymentData == null || paymentData.isEmpty()) {
                    continue;
                }
                paymentData.put("tranDate", data.get("returnDate"));
                paymentData.put("sessionId", data.get("sessionId"));
                paymentData.put("tenderAmount", paymentData.get("amount"));
                paymentData.put("offlineRegisterName", data.get(REGISTER_NAME));
                paymentData.put(RETURN_NO, data.get(ID));
                String type = paymentData.get("type").toString();
                double amount = Double.valueOf(paymentData.get("amount").toString());
                // Cash rows also get id 1. DUE BILL adds no amount and only sets isDueBill. Types
                // not listed add nothing to any total.
                if ("CASH".equalsIgnoreCase(paymentData.get("type").toString())) {
                    paymentData.put("id", 1);
                    cashAmount += amount;
                } else if ("WALLET".equalsIgnoreCase(type)) {
                    walletAmount += amount;
                } else if ("CREDIT CARD".equalsIgnoreCase(type)) {
                    cardAmount += amount;
                } else if ("CREDIT SALE".equalsIgnoreCase(paymentData.get("type").toString())) {
                    creditAmount += amount;
                } else if ("DUE BILL".equalsIgnoreCase(paymentData.get("type").toString())) {
                    data.put("isDueBill", true);
                } else if ("COUPON".equalsIgnoreCase(type)) {
                    // couponName is set from referenceId here and may be replaced a few lines
                    // below by the looked-up payment name.
                    data.put("couponName", paymentData.get("referenceId"));
                    couponAmount += amount;
                }

                // set the payment name for Coupon and Credit Card
                if (saveQueries.get("GET_PAYMENT_NAME") != null && ("COUPON".equalsIgnoreCase(type) || "CREDIT CARD".equalsIgnoreCase(type))) {
                    String paymentName = type.equalsIgnoreCase("CREDIT CARD") ? "cardName" : "couponName";
                    LOGGER.log(Level.INFO, "payment Data ::: " ,paymentData);
                    Map<String, Object> paymentMap = SalesCommonUtil.getResultSetDataMap(this.getConnection(), saveQueries.get("GET_PAYMENT_NAME"), paymentData);
                    LOGGER.log(Level.INFO, "payment map ::: " ,paymentMap);
                    data.put(paymentName, paymentMap.get("paymentName"));
                }
            }
            // Totals are written only when the payments list is non-empty.
            data.put("cashAmount", cashAmount);
            data.put("walletAmount", walletAmount);
            data.put("cardAmount", cardAmount);
            data.put("couponAmount", couponAmount);
            data.put("creditAmount", creditAmount);
        }
    }

    /**
     * Products stay in the map for the detail insert, while productTaxes and serialDetails are
     * removed. A bill-level configDetails JSON is parsed once. A product's own configDetails
     * replaces configData, and that replacement also applies to every following product that has
     * none of its own.
     */
    private void processProducts(Map<String, Object> data) throws DataAccessException, InvalidRequestDataException {
        int totalItem = 0;
        double totalQuantity = 0;
        List<Map<String, Object>> productDataList = (List<Map<String, Object>>) data.get(PRODUCTS);
        List<Map<String, Object>> productTaxDataList = (List<Map<String, Object>>) data.remove(PRODUCTTAXES);
        List<Map<String, Object>> serialAidList = (List<Map<String, Object>>) data.remove(SERIAL_DETAILS);
        boolean isGST = "0".equals(data.get("taxType").toString());
        Map<String, Object> configData = new HashMap<>();
        if (data.get(CONFIG_DETAILS) != null) {
            configData = this.setConfigDetails(data, data.remove(CONFIG_DETAILS).toString());
        }
        if (productDataList != null && !productDataList.isEmpty()) {
            for (Map<String, Object> productData : productDataList) {
                if (productData == null || productData.isEmpty()) {
                    continue;
                }
                // Tax totals restart at zero for each product row.
                Double totalTaxAmount = 0.0, totalTaxPercentage = 0.0;
                totalItem++;
                totalQuantity += Double.parseDouble(productData.get("quantity").toString());
                productData.put(RETURN_NO, data.get(ID));
                productData.put(BILL_NO, data.get(BILL_NO));
                // These zero defaults are overwritten after the tax loop below.
                productData.put("itemTaxPercentage", 0);
                productData.put("itemTaxAmount", 0);
                productData.put("surchargePercentage", 0);
                productData.put("surchargeAmount", 0);
                productData.put("itemGross", Double.parseDouble(productData.get("amount").toString()));
                productData.put("subTotal", Double.parseDouble(productData.get("amount").toString()));
                productData.put("offlineRegisterName", data.get(REGISTER_NAME));
                productData.put("repCode", productData.get("repCode"));            
                productData.put("repCommision", productData.get("repCommision"));
                // gstCode is the product's taxId in GST mode and 0 otherwise; taxId is removed
                // right after, once it has been copied.
                productData.put("gstCode", isGST ? productData.get("taxId") : 0);
                productData.put("companyId", data.get("companyId"));
                productData.put("divisionId", data.get("divisionId"));
                productData.put("isFree", productData.get("isFree"));
                if (productData.containsKey(CONFIG_DETAILS) && productData.get(CONFIG_DETAILS) != null) {
                    configData = this.setConfigDetails(productData, productData.remove(CONFIG_DETAILS).toString());
                }
                // Both discount flags are set only when both config keys are present. Each value
                // is cast to Integer, and only 1 gives true.
                if (configData.get(ITEM_DISC_WITHOUT_TAX) != null && configData.get(BILL_DISC_WIT_TAX) != null) {
                    productData.put(ITEMDISCOUNTWITHOUTTAX, (Integer) configData.get(ITEM_DISC_WITHOUT_TAX) == 1 ? true : false);
                    productData.put(BILLDISCOUNTWITHTAX, (Integer) configData.get(BILL_DISC_WIT_TAX) == 1 ? true : false);
                }

                productData.remove(TAX_ID);

                if (productTaxDataList != null && !productTaxDataList.isEmpty()) {
                    for (Map<String, Object> productTaxData : productTaxDataList) {
                        // A tax row applies only when both its rowNo and its productId match this
                        // product's rowNo and id; null or empty rows are skipped.
                        if (productTaxData == null || productTaxData.isEmpty() || !(productData.get("rowNo").toString().equals(productTaxData.get("rowNo").toString())) || !(productData.get("id").toString().equals(productTaxData.get("productId").toString()))) {
                            continue;
                        }
                        String taxType = productTaxData.get("type").toString();
                        Double taxAmount = Double.valueOf(productTaxData.get("amount").toString());
                        Double taxPercentage = Double.valueOf(productTaxData.get("value").toString());
                        if (isGST) {
                            if ("SGST".equalsIgnoreCase(taxType)) {
                                productData.put("sgstAmount", taxAmount);
                                productData.put("sgstPercentage", taxPercentage);
                            } else if ("CGST".equalsIgnoreCase(taxType)) {
                                productData.put("cgstAmount", taxAmount);
                                productData.put("cgstPercentage", taxPercentage);
                            } else if ("IGST".equalsIgnoreCase(taxType)) {
                                productData.put("igstAmount", taxAmount);
                                productData.put("igstPercentage", taxPercentage);
                            } else if ("CESS".equalsIgnoreCase(taxType)) {
                                productData.put("cessAmount", taxAmount);
                                productData.put("cessPercentage", taxPercentage);
                                // After CESS is stored, its percentage is zeroed, so it adds to
                                // the item tax amount but not to the item tax percentage. For
                                // example, SGST 9% 18, CGST 9% 18 and CESS 1% 2 give an
                                // itemTaxPercentage of 18 and an itemTaxAmount of 38.
                                taxPercentage = 0.0;
                            }
                        } else {
                            // In non-GST mode only ADDITIONAL_VAT is stored as a surcharge, but
                            // every matching row's amount and percentage still go into the totals.
                            if ("ADDITIONAL_VAT".equalsIgnoreCase(taxType)) {
                                productData.put("surchargePercentage", taxPercentage);
                                productData.put("surchargeAmount", taxAmount);
                            }
                        }
                        totalTaxAmount += taxAmount;
                        totalTaxPercentage += taxPercentage;
                    }
                }
                // The first serial entry with the same rowNo supplies aId.
                if(serialAidList != null && !serialAidList.isEmpty()){
                    for(Map<String,Object> serialAid : serialAidList){
                        if(serialAid.get("rowNo").toString().equalsIgnoreCase(productData.get("rowNo").toString())){
                            productData.put("aId",serialAid.get("aId"));
                            break;
                        }
                        
                    }
                }
                Double itemAmount = Double.valueOf(productData.get("amount").toString());
                productData.put("itemTaxPercentage", totalTaxPercentage);
                productData.put("itemTaxAmount", totalTaxAmount);
                // Abatement is amount times percentage over 100: an amount of 200 with 40 gives
                // 80.
                productData.put("abatementAmount", itemAmount * Double.valueOf(productData.get("saleAbatementPercentage").toString()) / 100);
                // For tax-inclusive items the tax is taken out of the amount: 118 with 18 tax
                // gives a gross of 100. Otherwise the amount is used as it is.
                if ("Y".equalsIgnoreCase(productData.get("isInclusiveTax").toString())) {
                    Double grossAmount = itemAmount - totalTaxAmount;
                    productData.put("itemGross", grossAmount);
                    productData.put("subTotal", grossAmount);
                } else {
                    productData.put("itemGross", itemAmount);
                    productData.put("subTotal", itemAmount);
                }
            }
        }
        // Written even when there are no products, as 0 and 0.0; totalProducts counts only
        // non-empty rows.
        data.put("totalProducts", totalItem);
        data.put("totalQuantity", totalQuantity);
    }

    /**
     * Header, detail (one per product) and payment rows are written first, the payments only when
     * their query is configured. When a helper class is configured, it produces the return number.
     * Otherwise Usp_SalesreturnSave does. A return number of 0 from either path ends in
     * InvalidRequestDataException.
     */
    @Override
    protected String create(ResourceDataAccessor resourceDataAccessor, RequestData requestData) throws DataAccessException, InvalidRequestDataException {
		Map<String, Object> data = requestData.getData();
        Connection connection = getConnection();
        String[] params = new String[]{"clientUID","clientUID"};
        int returnNumber = 0, classStatus = 0;
        String returnStatus = null;
        returnExist = false;

        LOGGER.log(Level.INFO, "Refund procedure  ++++++++++++++++ ====== " + data);
        SalesCommonUtil.executeupdateMap(connection, saveQueries.get("CREATE_RETURN_HDR"), saveQueries.get("CREATE_RETURN_HDR_PARAM"), data);
        SalesCommonUtil.executeUpdateList(connection, saveQueries.get("CREATE_RETURN_DTL"), saveQueries.get("CREATE_RETURN_DTL_PARAM"), (List) data.get(PRODUCTS));
        LOGGER.log(Level.INFO, "Refund procedure  ++++++++++++++++ ====== " + (List) data.get(PRODUCTS));
        if (saveQueries.get("CREATE_RETURN_PAYMENT") != null) {
            SalesCommonUtil.executeUpdateList(connection, saveQueries.get("CREATE_RETURN_PAYMENT"), saveQueries.get("CREATE_RETURN_PAYMENT_PARAM"), (List) data.get(PAYMENTS));
        }
        
        try {
            if (saveQueries.get("BILL_RETURN_HANDLER_CLASS_NAME") != null) {
            	LOGGER.log(Level.INFO, "::Return call to TruePOS from SellQuick::");
                // Pending bill ids not already listed are added, then the current bill number is
                // appended; the whole list goes to the helper under resourceId.
                this.getPendingBills(getConnection(), resourceId);
                resourceId.add(Long.valueOf(data.get(BILL_NO).toString()));
                data.put("resourceId", resourceId);
                BillSaveHelper billSaveHelper;
                billSaveHelper = (BillSaveHelper) Class.forName(saveQueries.get("BILL_RETURN_HANDLER_CLASS_NAME").toString()).newInstance();
                returnNumber = billSaveHelper.handleTransactions(data, this.getConnection());//Method to call sales class in TruePOS 
                // classStatus is set only after the helper returns, so a class that cannot be
                // loaded or instantiated falls through to the stored procedure.
                classStatus = 1;

            }
        } catch (ClassNotFoundException cfe) {
        	LOGGER.log(Level.INFO, "Sale class is not found");
        } catch (IllegalAccessException ile) {
        	LOGGER.log(Level.INFO, "illeagal access exception");
        } catch (InstantiationException ise) {
        	LOGGER.log(Level.INFO, "instantiation exception");
        }

        if(classStatus == 0){
        	 try {
             	LOGGER.log(Level.INFO, "::Return using Usp_SalesreturnSave:");
                 CallableStatement callableStatement = null;
                 // The procedure takes the return id from ID and returns the return number and a
                 // status message; any failure is logged and leaves returnNumber at 0.
                 callableStatement = getConnection().prepareCall("{call Usp_SalesreturnSave(?,?,?)}");
                 callableStatement.setObject(1, data.get(ID));
                 callableStatement.registerOutParameter(2, Types.INTEGER);
                 callableStatement.registerOutParameter(3, Types.VARCHAR);
                 callableStatement.executeUpdate();
                 returnNumber = callableStatement.getInt(2);
                 returnStatus = callableStatement.getString(3);
             } catch (Exception e) {
            	 LOGGER.log(Level.INFO, "Refund procedure response message ====== " + returnStatus);
            	 LOGGER.log(Level.SEVERE, e.getMessage(), e);
             }
        }

        if (returnNumber == 0) {
            // On the helper path returnStatus is still null, so the error carries no procedure
            // message.
            throw new InvalidRequestDataException(APIErrorCodes.Errors.INVALID_REQUEST_DATA, "Return", returnStatus);
        }
        // The return number is also kept in resourceId and returned as the created resource's id.
        resourceId.add(Long.valueOf(String.valueOf(returnNumber)));
        return String.valueOf(returnNumber);
    }

    /**
     * When returnExist is false, registerName and deviceId must both be present, because toString
     * is called on each of them.
     */
    protected void afterCreate(RequestData requestData, String resourceId) throws DataAccessException, InvalidRequestDataException {
        LOGGER.log(Level.INFO, "Refund Exists   : " + returnExist + "for resourceId: " + resourceId);
        if (!returnExist) {
            Map<String, Object> data = requestData.getData();
            Map<String, Object> queryParams = new HashMap<String, Object>();
            queryParams.put(REGISTER_NAME, data.get(REGISTER_NAME).toString());
            queryParams.put(DEVICE_ID, data.get(DEVICE_ID).toString());
        }
    }

    /**
     * Builds a comma-joined argument string from database config properties and registerName, then
     * launches the executable found two directories above catalina.home. It runs only when os.name
     * contains "Windows". It returns 0 if the file is missing, 2 if launching throws, and 1
     * otherwise, including on other systems where nothing runs. The process is not waited for.
     */
    private int invokeVBExe() {

        String osName = System.getProperty("os.name");
        String FS = System.getProperty("file.separator");
        String catalina_home = System.getProperty("catalina.home");
        String productPath = catalina_home + FS + ".." + FS + "..";
        String offlineExe = "OfflineSale.exe";

        String ipAddress = ConnectionUtil.getDBConfigProperty("IPAddress");
        String instanceName = ConnectionUtil.getDBConfigProperty("InstanceName");
        String userName = ConnectionUtil.getDBConfigProperty("User_Name");
        String password = ConnectionUtil.getDBConfigProperty("Password");
        String baseProduct = ConnectionUtil.getDBConfigProperty("BaseProduct");
        String tracDBName = ConnectionUtil.getDBConfigProperty("rpostracdb.Database_Name");

        String parameter = 0 + "";
        String arg = ipAddress + "\\" + instanceName + "," + baseProduct + "," + userName + "," + password +
                "," + "I" + "," + registerName + "," + "7000" + "," + parameter + "," + tracDBName;
        // Same arguments with the password masked, for logging only
        String loggedArg = ipAddress + "\\" + instanceName + "," + baseProduct + "," + userName + "," + "****" +
                "," + "I" + "," + registerName + "," + "7000" + "," + parameter + "," + tracDBName;

        LOGGER.log(Level.INFO, "Argument:" + loggedArg + " -Product:" + productPath + FS + offlineExe);

        if (osName.indexOf("Windows") >= 0) {
            Process proc = null;
            File f = new File(productPath + FS + offlineExe);
            if (!f.exists()) {
                Exception ex = new Exception(offlineExe + " not found");
                LOGGER.log(Level.SEVERE, "Exception while processing offline exe", ex);
                return 0;
            }
            try {
                String[] args = arg.split(",");
                proc = Runtime.getRuntime().exec(productPath + FS + offlineExe + " " + arg);
            } catch (Exception e) {
                LOGGER.log(Level.SEVERE, "Exception while processing offline exe", e);
                return 2;
            }
        }
        return 1;
    }

    /**
     * Sums the productTaxes amounts into bill-level SGST, CGST, IGST and CESS totals, with
     * case-sensitive type matching and skipping rows that lack an amount or type. products must be
     * non-null, since its size is read before the guard. Nothing changes when UPDATE_GST_BILL_DTL
     * is absent or empty.
     */
    private void updateGSTValuesForBillDetail(Map<String, Object> data) {
        List<Map<String, Object>> productTaxList = (ArrayList<Map<String, Object>>) data.get(PRODUCTTAXES);
        List<Map<String, Object>> productList = (ArrayList<Map<String, Object>>) data.get(PRODUCTS);
        double sgstAmount = 0, cgstAmount = 0, igstAmount = 0, cessAmount = 0;
        String updateGSTBillDetailQuery = saveQueries.get("UPDATE_GST_BILL_DTL");
        List<Map<String, Object>> argsList = new ArrayList<Map<String, Object>>(productList.size());

        if (updateGSTBillDetailQuery == null || updateGSTBillDetailQuery.isEmpty()) {
            return;
        }
        for (Map<String, Object> productTax : productTaxList) {
            Object amount = productTax.get("amount");
            Object type = productTax.get("type");
            if (amount == null || type == null) {
                continue;
            }
            double taxAmount = Double.valueOf(amount.toString());
            String taxType = type.toString();
            if (taxType.equals("SGST")) {
                sgstAmount += taxAmount;
            } else if (taxType.equals("CGST")) {
                cgstAmount += taxAmount;
            } else if (taxType.equals("IGST")) {
                igstAmount += taxAmount;
            } else if (taxType.equals("CESS")) {
                cessAmount += taxAmount;
            }
        }
        data.put(SGST_AMOUNT, sgstAmount);
        data.put(CGST_AMOUNT, cgstAmount);
        data.put(IGST_AMOUNT, igstAmount);
        data.put(CESS_AMOUNT, cessAmount);
    }

    /**
     * Parses a JSON string into a map. A parse failure is logged and an empty map is returned, so
     * callers then find no config keys and leave the discount flags unset.
     */
    private Map<String, Object> setConfigDetails(Map<String, Object> data, String config) {
        Map<String, Object> configData = new HashMap<String, Object>();
        try {
            ObjectMapper mapper = new ObjectMapper();
            configData = mapper.readValue(config, Map.class);
        } catch (Exception e) {
            LOGGER.log(Level.INFO, "json parse exception" + e);
        }
        return configData;
    }

    /**
     * Runs PENDING_SALES with no parameters and appends only ids not already in the list, so this
     * query adds no duplicates. A data access failure is rethrown as an internal processing error.
     */
    private void getPendingBills(Connection connection, List<Long> resourceId) throws InvalidRequestDataException {
        try {
            List<Long> unsynchedrecords = SalesCommonUtil.getResultSetList(connection, saveQueries.get("PENDING_SALES"), new HashMap<String, Object>());
            if (!unsynchedrecords.isEmpty()) {
                unsynchedrecords.removeAll(resourceId);
                resourceId.addAll(unsynchedrecords);
                LOGGER.log(Level.INFO, "pending bill details" + resourceId);
            }
        } catch (DataAccessException dae) {
            throw new InvalidRequestDataException(APIErrorCodes.Errors.INTERNAL_PROCESSING_ERROR, dae);
        }
    }

    /**
     * Stamps each denomination with the most recent registerName and with data's id (the return
     * number) as billNo; a null entry in the list would throw.
     */
    private void processDenominations(Map<String, Object> data) throws DataAccessException, InvalidRequestDataException {
        List<Map<String, Object>> denominationList = (List<Map<String, Object>>) data.get(DENOMINATIONS);
        if (denominationList == null || denominationList.isEmpty()) {
            return;
        } else {
            for (Map<String, Object> denomination : denominationList) {
                denomination.put("registerName", registerName);
                denomination.put("billNo", data.get("id"));
            }
        }
    }

}
