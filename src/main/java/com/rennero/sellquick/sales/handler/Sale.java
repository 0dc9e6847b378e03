/*
 * Saves sales bills, posted singly or in bulk, through the DefaultAPISave hooks. processRequest
 * stores request flags in fields, and beforeValidate loads the configured SQL texts and checks
 * open sessions. beforeCreate and beforeUpdate reshape each bill map: customer, doctor and tax
 * lists become header fields, payments are summed, and products and ingredients become detail
 * rows. create and update write header, detail, payment, denomination and ingredient rows with
 * those SQL texts, and update also runs a stored procedure. afterCreate advances the register's
 * invoice sequence, and afterCommit hands the saved bill ids to a configured helper class, an
 * offline executable or the stored procedure.
 */
package com.rennero.sellquick.sales.handler;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.rennero.raymedi.common.util.ConnectionUtil;
import com.rennero.sellquick.sales.helper.BillSaveHelper;
import com.rennero.sellquick.sales.util.InventoryCommonUtil;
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
import java.math.BigDecimal;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

/**
 * The fields hold state shared between hooks: processRequest and the before-hooks set them, and
 * create, update, afterCreate and afterCommit read them. isIngredient, isOnline and salesOrderNo
 * are set but never cleared, so once one record of a bulk post sets them they stay set for any
 * later record handled by the same instance. resourceId grows with every bill written.
 */
public class Sale extends DefaultAPISave {
	
	private static final Logger LOGGER = Logger.getLogger("Sale.class");

	/**
	 * Keys of the incoming bill map and its nested lists; the same maps are later passed whole to
	 * the save queries.
	 */
	private static final String CUSTOMERS = "customers";
	private static final String DOCTORS = "doctors";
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
	private static final String DL_NO1 = "dlNo1";
	private static final String DL_NO2 = "dlNo2";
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
	private static final String CONFIG_DETAILS = "configDetails";
	private static final String ITEMDISCOUNTWITHOUTTAX = "itemDiscountWithoutTax";
	private static final String BILLDISCOUNTWITHTAX = "billDiscountWithTax";
	/**
	 * Keys inside the parsed configDetails JSON; processProducts turns their values into the two
	 * boolean product flags named just above.
	 */
	private static final String ITEM_DISC_WITHOUT_TAX = "Item_Discount_withouttax";
	private static final String BILL_DISC_WIT_TAX = "Bill_Discount_withtax";
	private static final String DENOMINATIONS = "denominations";
	private static final String FUEL_DETAILS = "fuelDetails";
	/**
	 * Run once per fuel detail map by processFuelDetails, which stamps billNo; rowNo,
	 * vehicleNumber and id must already be in each map, and every matched row is given status 'C'.
	 */
	private static final String FUEL_DETAILS_UPDATE = "update fuel_details set BILL_NO = :billNo,row_no = :rowNo,VEHICLE_NO = :vehicleNumber,status = 'C' where ID = :id";
	private static final String INGREDIENTS = "ingredients";
	/**
	 * Yields one id column: the chain's state code, or the shop's when that is null. The join on
	 * 1=1 pairs shop rows with the chain row chosen by locationId, and beforeCreate compares the
	 * result with the customer's stateCode.
	 */
	private static final String LOCATION_STATE_CODE = "select ifnull(CM_STATE_CODE,MSM_STATE_CODE) as id from chain_master inner JOIN med_shop_mast on 1=1 where cm_no = :locationId";
    private static final String UNICODENAME = "unicodeName";
    private static final String UNICODEADDRESS1 = "unicodeAddress1";
    private static final String UNICODEADDRESS2 = "unicodeAddress2";
    private static final String ISCUSTOMERUPDATE = "isCustomerUpdate";
	
	/**
	 * Boxed and copied from the request in processRequest, so it must be set before create or
	 * update unbox it.
	 */
	private Boolean isBulkPost;
	/**
	 * Null until create or update runs; true when EXISTING_SALES_QUERY found a bill for the
	 * clientUID, and read by afterCreate.
	 */
	private Boolean salesExist;
	/**
	 * When true, beforeValidate skips the open-session check; Boolean.valueOf turns a missing
	 * parameter into false.
	 */
	private boolean isRepost=false;
	private boolean isEdit = false;
	private boolean isCancel = false;
	private String registerName = "";
	/**
	 * Passed as the print argument to the stored procedure and to the offline executable;
	 * processRequest decides its value.
	 */
	private int isPrintRequired = 0;
	private boolean isIngredient = false;
	private boolean isOnline = false;
	/**
	 * 0 means no sales order; a positive value makes afterCommit use the procedure call with a
	 * third argument.
	 */
	private int salesOrderNo = 0;
	private String tranType = "";
	/**
	 * SQL texts by key, loaded in beforeValidate; most later steps look their query up here, so
	 * they depend on beforeValidate having run first.
	 */
	private Map<String, String> saveQueries = new HashMap<>();
	/**
	 * Ids of bills written by create or update, later extended with pending unsynced ids and
	 * handed to the bill-save helper in afterCommit.
	 */
	private List<Long> resourceId = new ArrayList<>();
	
	/**
	 * Sets the per-request flags read by later hooks, then delegates. In bulk mode printing is
	 * kept only for a single-record post: three records give 0 whatever the parameter, one record
	 * with the parameter missing or 1 gives 1, and one record with 0 leaves the field at its
	 * initial 0. Outside bulk mode a missing parameter means 1 and any sent value is used as
	 * parsed, so 2 stays 2; a non-numeric value throws NumberFormatException.
	 */
	@Override
	public void processRequest(APIRequest request, APIResponse response) {

		isBulkPost = request.isBulkOperation();
		isRepost = Boolean.valueOf(request.getParameter("isRepost"));
		// tranType may be null; calling equalsIgnoreCase on the literal keeps both flags false in
		// that case instead of throwing.
		tranType = request.getParameter("tranType");
		isEdit = "edit".equalsIgnoreCase(tranType);
		isCancel = "cancel".equalsIgnoreCase(tranType);

		if (isBulkPost) {
			// In bulk mode the raw body is read as a list of bill maps; only its size is used
			// here.
			List<Map<String, Object>> rawData = (List<Map<String, Object>>) request.getRawData();
			if (request.getParameter("isPrintRequired") == null) {
				isPrintRequired = (rawData.size() == 1) ? 1 : 0;
			} else {
				if (Integer.parseInt(request.getParameter("isPrintRequired")) == 1) {
					isPrintRequired = (rawData.size() == 1) ? 1 : 0;
				}
			}
		} else if (request.getParameter("isPrintRequired") == null) {
			isPrintRequired = 1;
		} else {
			isPrintRequired = Integer.parseInt(request.getParameter("isPrintRequired"));
		}

		super.processRequest(request, response);
	}

	/**
	 * Loads the query map first, since every later hook uses it. In CREATE mode each record's
	 * session is checked unless this is a repost or its sessionId is "0"; sessionId must be
	 * present, because toString is called on it.
	 */
	protected void beforeValidate() throws InvalidRequestDataException {
		saveQueries = getSaveQueries();

		if (RequestData.MODES.CREATE == getMode()) {
			List<RequestData> requestLists = (List<RequestData>) getRequestData();
			for (RequestData requestData : requestLists) {
				if (!isRepost && !"0".equals(requestData.get("sessionId").toString())) {
					SalesCommonUtil.checkSessionStatus(getConnection(), requestData, saveQueries.get("OPEN_SESSION_QUERY"));
					
				}
			}
		}
	}

	/**
	 * Order matters. setParentSegmentAttributes assigns the bill id that processPayment,
	 * processProducts and processDenominations copy into child rows, and it writes customer
	 * defaults that processCustomers then overwrites. processIngredients must precede
	 * processProducts, because constructIngredientData reads the selling and mrp values it adds.
	 * The online block needs the cash, wallet, card, coupon and credit totals that processPayment
	 * writes.
	 */
	protected void beforeCreate(RequestData requestData)
			throws DataAccessException, InvalidRequestDataException {
		Map<String, Object> data = (Map<String, Object>) requestData.getData();
		Connection connection = getConnection();

		setParentSegmentAttributes(data, connection);
		processCustomers(data, connection);
		if (data.containsKey(DOCTORS)) {
			processDoctors(data, connection);
		}
		processTax(data);
		processPayment(data);
		// Ingredient handling is switched on only when the query set defines GET_INGREDIENT_PRICE.
		if (saveQueries.get("GET_INGREDIENT_PRICE") != null) {
			isIngredient = true;
			processIngredients(data);
		}
		processProducts(data);
		processDenominations(data);

		if (data.get("salesOrderNo") != null) {
			salesOrderNo = Integer.parseInt(data.get("salesOrderNo").toString());

		}

		// An onlineRefNo marks an online order: the invoice number is taken from the register's
		// sequence in place of the sent one, and billType and isInterState are derived here.
		if (data.get("onlineRefNo") != null) {
			isOnline = true;
			data.put("isOnline", isOnline);

			String GET_INVOICE_QRY = "select ifnull(mism_seqno,0) as id from med_inv_seq_mast where mism_countercode = :registerName AND MISM_INVTYPE = 0 AND MISM_VOUCHERCODE = 5";
			// The sequence is advanced with the bill map as parameters before it is read, so the
			// select returns the new value; ifnull makes a null sequence read as 0.
			SalesCommonUtil.executeUpdate(getConnection(), saveQueries.get("SEQUENCE_UPDATE"), data);
			data.put(INVOICE_NO, SalesCommonUtil.getId(connection, GET_INVOICE_QRY, data));

			// billType follows the first positive amount in the order cash or wallet, card,
			// coupon, credit, so cash 0 and card 250 give CC. With all amounts zero, billType is
			// left as sent. The totals exist only if processPayment saw payments or the request
			// carried them.
			if (Double.parseDouble(data.get("cashAmount").toString()) > 0
					|| Double.parseDouble(data.get("walletAmount").toString()) > 0) {
				data.put("billType", "CA");
			} else if (Double.parseDouble(data.get("cardAmount").toString()) > 0) {
				data.put("billType", "CC");
			} else if (Double.parseDouble(data.get("couponAmount").toString()) > 0) {
				data.put("billType", "CO");
			} else if (Double.parseDouble(data.get("creditAmount").toString()) > 0) {
				data.put("billType", "CR");
			}

			// taxType "0" is the GST case, the same test processTax uses. A missing customer state
			// code counts as 0, so with location code 33 a customer code of 29, or none, gives
			// isInterState true, and 33 gives false.
			if ("0".equals(String.valueOf(data.get("taxType")))) {
				data.put("isInterState", false);
				// locationId receives the state code from LOCATION_STATE_CODE, whose :locationId
				// parameter comes from the bill map.
				int locationId = SalesCommonUtil.getId(connection, LOCATION_STATE_CODE, data);
				int customerStateCode = 0;
				if (data.get(STATE_CODE) != null) {
					customerStateCode = Integer.parseInt(data.get(STATE_CODE).toString());
				}
				if (locationId != customerStateCode) {
					data.put("isInterState", true);
				}
			}

			
			LOGGER.log(Level.INFO, "stock check condition :::" + Boolean.valueOf(data.get("isOnlineStockCheckReq").toString()));
			LOGGER.log(Level.INFO, "stock check condition is online :::" + isOnline);
			// isOnlineStockCheckReq must be sent with online orders, since toString is called on
			// it; the check runs on the products list that processProducts has already rebuilt
			// with ingredients expanded.
			if (isOnline && Boolean.valueOf(data.get("isOnlineStockCheckReq").toString())) {
				LOGGER.log(Level.INFO, "stock check condition :::");
				InventoryCommonUtil inventoryCommonUtil = new InventoryCommonUtil();
				inventoryCommonUtil.handleInventoryForItems(getConnection(), (List<Map<String, Object>>) data.get("products"),
						"products");
			}
		}
	}
	
	/**
	 * Same reshaping pipeline as beforeCreate, used for edits and cancels, without the sales-order
	 * and online-order steps, in the same order and for the same reasons.
	 */
	protected void beforeUpdate(RequestData requestData)
			throws DataAccessException, InvalidRequestDataException {
		Map<String, Object> data = (Map<String, Object>) requestData.getData();
		Connection connection = getConnection();

		setParentSegmentAttributes(data, connection);
		processCustomers(data, connection);
		if (data.containsKey(DOCTORS)) {
			processDoctors(data, connection);
		}
		processTax(data);
		processPayment(data);
		if (saveQueries.get("GET_INGREDIENT_PRICE") != null) {
			isIngredient = true;
			processIngredients(data);
		}
		processProducts(data);
		processDenominations(data);
	}
	
	/* private method to set some values to the paret segment before performing inserts */
	private void setParentSegmentAttributes(Map<String, Object> data, Connection connection) throws DataAccessException, InvalidRequestDataException {
			
		// Kept in a field for processDenominations and the offline executable's argument string;
		// registerName must be present.
		registerName = data.get(REGISTER_NAME).toString();
		double rndoffAmount = 0.0;
		
		// for adding negative round off value
		rndoffAmount = Double.parseDouble(data.get(ROUNDOFF_AMOUNT).toString());
		// The sign is flipped, so 0.35 becomes -0.35; skipping zero keeps 0.0 instead of writing
		// -0.0.
		if (rndoffAmount != 0.0) {
			rndoffAmount = rndoffAmount * -1;
		}

		// default customer fields, overwritten later when customer details are sent
		data.put(CUSTOMER_ID, 0);
		data.put(CUSTOMER_NAME, "");
		data.put(CUSTOMER_MOBILE, "");
		data.put(CUSTOMER_ADDRESS_1, ".");
		data.put(CUSTOMER_ADDRESS_2, ".");
		
		data.put("totalInclusiveTaxAmount", 0);
		// A voucher number is allocated on every call, edits and cancels included.
		data.put("voucherNo", getVoucherNo(connection));
		data.put(ROUNDOFF_AMOUNT, rndoffAmount);
		// A bill number is allocated only when the request sends no id, so edits and cancels that
		// send the bill id keep it; originalBillNo below copies whichever id results.
		if(data.get(ID) == null) {
			data.put(ID, getBillNo(connection));
		}
		
		if(isEdit||isCancel) {
			data.put("originalBillNo", data.get(ID));
		}
		
		if(isCancel) {
			data.put("status", "C");
		}
		
	}

	/**
	 * Advances the voucher counter and then reads it on the same connection, so the select sees
	 * the incremented value; reversing the two calls would return the previous number.
	 */
	private int getVoucherNo(Connection connection) throws DataAccessException {
		//fetching voucher number 
		SalesCommonUtil.executeUpdate(connection, saveQueries.get("VOUCHER_UPDATE"));
		return SalesCommonUtil.getId(connection, saveQueries.get("VOUCHER_SELECT"));
		
	}

	/**
	 * Same update-then-select pattern as getVoucherNo, using the bill sequence queries SEQ_UPDATE
	 * and SEQ_SELECT.
	 */
	private int getBillNo(Connection connection) throws DataAccessException {
		//fetching bill number 
		SalesCommonUtil.executeUpdate(connection, saveQueries.get("SEQ_UPDATE"));
		return SalesCommonUtil.getId(connection, saveQueries.get("SEQ_SELECT"));
		
	}

	/* private method to get customer details from customer list and setting it to parent sale segment */
	private void processCustomers(Map<String, Object> data, Connection connection)
			throws DataAccessException, InvalidRequestDataException {
		// The list is removed so it does not stay nested in the header map. Each non-empty entry
		// overwrites the header fields, so with several customers the last one wins. customerId is
		// replaced only when non-null, otherwise the default 0 stays. With no customers the
		// defaults remain and the DL, GST and other keys are never added.
		List<Map<String, Object>> customerDataList = (List<Map<String, Object>>) data.remove(CUSTOMERS);
		if (customerDataList != null && !customerDataList.isEmpty()) {
			for (Map<String, Object> customerData : customerDataList) {
				if (customerData != null && !customerData.isEmpty()) {
					if (customerData.containsKey(CUSTOMER_ID) && customerData.get(CUSTOMER_ID) != null) {
						data.put(CUSTOMER_ID, customerData.get(CUSTOMER_ID));
					}
					// DL numbers default to an empty string rather than null when absent.
					if (customerData.containsKey(DL_NO1) && (customerData.get(DL_NO1) != null) ) {     	
						data.put(DL_NO1, customerData.get(DL_NO1));
					} else {
						data.put(DL_NO1, "");
					}
					if (customerData.containsKey(DL_NO2) && (customerData.get(DL_NO2) != null) ) {
						data.put(DL_NO2, customerData.get(DL_NO2));
					} else {
						data.put(DL_NO2, "");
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
					data.put("additionalCustAttribs", customerData.get("additionalCustAttribs"));
					data.put("customerCategoryId", customerData.get("categoryId"));
					data.put(UNICODENAME, customerData.get(UNICODENAME));
					data.put(UNICODEADDRESS1, customerData.get(UNICODEADDRESS1));
					data.put(UNICODEADDRESS2, customerData.get(UNICODEADDRESS2));
					data.put(ISCUSTOMERUPDATE, customerData.get(ISCUSTOMERUPDATE));
					LOGGER.log(Level.INFO,"additionalCustAttribs"+customerData.get("additionalCustAttribs")+data.get("additionalCustAttribs"));
				}
	
				
			}
		}
	}

	/* private method to get doctor details from doctor's list and setting it to parent sale segment */
	private void processDoctors(Map<String, Object> data, Connection connection)
			throws DataAccessException, InvalidRequestDataException {
		
		// Removed from the header like customers. With several doctors the last non-empty entry
		// wins, and doctorCode is set only when doctorId is non-null. Address and name are read
		// with the customer key names.
		List<Map<String, Object>> doctorDataList = (List<Map<String, Object>>) data.remove(DOCTORS);
		if (doctorDataList != null && !doctorDataList.isEmpty()) {
			for (Map<String, Object> doctor : doctorDataList) {
				if (doctor != null && !doctor.isEmpty()) {
					if (doctor.containsKey("doctorId") && doctor.get("doctorId") != null) {
						data.put("doctorCode", doctor.get("doctorId"));
					}
					data.put("doctorAddr2", doctor.get(CUSTOMER_ADDRESS_2));
					data.put("doctorAddr1", doctor.get(CUSTOMER_ADDRESS_1));
					data.put("doctorName", doctor.get(CUSTOMER_NAME));
				}
			}
		}
	}

	/* private method to get tax details */
	public void processTax(Map<String, Object> data) throws DataAccessException, InvalidRequestDataException {
		
		// taxes is removed from the header and summed by type. taxType must be present, and "0"
		// selects GST. Type names are matched case-sensitively here, and entries lacking a type or
		// an amount are skipped.
		List<Map<String, Object>> taxDataList = (List<Map<String, Object>>) data.remove(TAXES);
		boolean isGST = "0".equals(data.get("taxType").toString());
		
		if (taxDataList != null && !taxDataList.isEmpty()) {
			double totalTaxAmount = 0.0, vatAmount = 0.0, sgstAmount = 0.0, cgstAmount = 0.0, igstAmount = 0.0,
					cessAmount = 0.0;
			
			for (Map<String, Object> taxData : taxDataList) {
				Object type = taxData.get("type");
				Object amount = taxData.get("amount");
				if (amount != null && type != null) {
					double taxAmount = Double.valueOf(amount.toString());
					String taxType = type.toString();
					// For example, SGST 9, CGST 9 and CESS 1 give totalTaxAmount 19, and any IGST
					// entry also sets salesType true. In the non-GST case only VAT entries count
					// and other types are ignored.
					if (isGST) {
						if (taxType.equals("SGST")) {
							sgstAmount += taxAmount;
						} else if (taxType.equals("CGST")) {
							cgstAmount += taxAmount;
						} else if (taxType.equals("IGST")) {
							igstAmount += taxAmount;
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
			totalTaxAmount = isGST ? sgstAmount + cgstAmount + igstAmount + cessAmount : vatAmount;
			data.put("totalTaxAmount", totalTaxAmount);
			data.put(SGST_AMOUNT, sgstAmount);
			data.put(CGST_AMOUNT, cgstAmount);
			data.put(IGST_AMOUNT, igstAmount);
			data.put(CESS_AMOUNT, cessAmount);
		}else {
			// With no tax list the header tax amounts are not written; salesType is set true only
			// if some organization row has tax type GVAT, compared ignoring case.
			String GET_SHOP_TAXTYPE = "select id,tax_type as taxType from Vw_Organizations";

			List<Map<String, Object>> taxList = SalesCommonUtil.getResultSetData(getConnection(),GET_SHOP_TAXTYPE,new HashMap<>());
			for(Map<String, Object> taxMap:taxList) {
				if("GVAT".equalsIgnoreCase(taxMap.get("taxType").toString())) {
					data.put("salesType", true);
				}
			}
		}
	}

	/* private method to get payment details */
	private void processPayment(Map<String, Object> data) throws DataAccessException, InvalidRequestDataException {
		// payments is read, not removed, because create inserts each entry as a payment row. Each
		// entry is therefore stamped with the header's date, session, register and bill id, which
		// must already be set. The per-type totals are written only when the list is non-empty:
		// CASH 100 and CREDIT CARD 50 give cashAmount 100 and cardAmount 50. DUE BILL only sets
		// isDueBill, and unknown types add to no total.
		List<Map<String, Object>> paymentDataList = (List<Map<String, Object>>) data.get(PAYMENTS);
		if (paymentDataList != null && !paymentDataList.isEmpty()) {
			double cashAmount = 0.0, cardAmount = 0.0, walletAmount = 0.0, couponAmount = 0.0, creditAmount = 0.0;
			for (Map<String, Object> paymentData : paymentDataList) {
				if (paymentData != null && !paymentData.isEmpty()) {
					paymentData.put("tranDate", data.get("saleDate"));
					paymentData.put("sessionId", data.get("sessionId"));
					paymentData.put("tenderAmount", paymentData.get("amount"));
					paymentData.put("offlineRegisterName", data.get(REGISTER_NAME));
					paymentData.put("billId", data.get(ID));
					
					String type = paymentData.get("type").toString();
					double amount = Double.valueOf(paymentData.get("amount").toString());

					// Cash payments get id 1, and the name lookup below skips any payment whose id
					// is 1.
					if ("CASH".equalsIgnoreCase(paymentData.get("type").toString())) {
						paymentData.put(ID, 1);
						cashAmount += amount;
					} else if ("WALLET".equalsIgnoreCase(type)) {
						walletAmount += amount;
					} else if ("CREDIT CARD".equalsIgnoreCase(type)) {
						// With several card payments, the last one's holder, number and approval
						// code remain on the header.
						cardAmount += amount;
						data.put("cardHolderName", paymentData.get("referenceId"));
						data.put("cardNo", paymentData.get("txnId"));
						data.put("approvalCode", paymentData.get("approvalCode"));
					} else if ("CREDIT SALE".equalsIgnoreCase(paymentData.get("type").toString())) {
						creditAmount += amount;
					} else if ("DUE BILL".equalsIgnoreCase(paymentData.get("type").toString())) {
						data.put("isDueBill", true);
					} else if ("COUPON".equalsIgnoreCase(type)) {
						data.put("couponName", paymentData.get("referenceId"));
						couponAmount += amount;
					}
					
					// Card, coupon and wallet names are looked up only when GET_PAYMENT_NAME is
					// configured and the payment id is not 1. The payment map itself supplies the
					// query parameters, so its id must be non-null. The resulting paymentName
					// column is stored under cardName, couponName or walletName, and the last
					// lookup of a type wins.
					if (saveQueries.get("GET_PAYMENT_NAME") != null && ("COUPON".equalsIgnoreCase(type) || "CREDIT CARD".equalsIgnoreCase(type) || "WALLET".equalsIgnoreCase(type)) && !"1".equals(paymentData.get(ID).toString())) {
						String paymentName = "cardName";
						if ("CREDIT CARD".equalsIgnoreCase(type)) {
							paymentName = "cardName";
						} else if ("COUPON".equalsIgnoreCase(type)) {
							paymentName = "couponName";
						} else if ("WALLET".equalsIgnoreCase(type)) {
							paymentName = "walletName";
						}
						LOGGER.log(Level.INFO, "payment Data ::: " , paymentData);
						Map<String, Object> paymentMap = SalesCommonUtil.getResultSetDataMap(getConnection(), saveQueries.get("GET_PAYMENT_NAME"), paymentData);
						LOGGER.log(Level.INFO, "payment map ::: " , paymentMap);
						data.put(paymentName, paymentMap.get("paymentName"));
					}
				}
			}
			data.put("cashAmount", cashAmount);
			data.put("walletAmount", walletAmount);
			data.put("cardAmount", cardAmount);
			data.put("couponAmount", couponAmount);
			data.put("creditAmount", creditAmount);
		}
	}
	
	/* private method to get product details */
	private void processProducts(Map<String, Object> data) throws DataAccessException, InvalidRequestDataException {
		
		double totalQuantity = 0.0;
		int totalItem = 0;
		Map<String, Object> productMap;
		List<Map<String, Object>> newProductList = new ArrayList<>();
		// products, productTaxes, serialDetails and matrixDetails are removed so that only the
		// rebuilt product list goes back into the header; ingredients stays because create inserts
		// it.
		List<Map<String, Object>> productDataList = (List<Map<String, Object>>) data.remove(PRODUCTS);
		List<Map<String, Object>> productTaxDataList = (List<Map<String, Object>>) data.remove(PRODUCTTAXES);
		List<Map<String, Object>> serialAidList = (List<Map<String, Object>>) data.remove(SERIAL_DETAILS);
		boolean isGST = "0".equals(data.get("taxType").toString());
		List<Map<String, Object>> ingredientDataLists = (List<Map<String, Object>>) data.get(INGREDIENTS);
		LOGGER.log(Level.INFO, "matrix details::"+data.get("matrixDetails"));
		List<Map<String, Object>> matrixDetails=new ArrayList<>();
		if(data.containsKey("matrixDetails")){
			matrixDetails = (List<Map<String, Object>>) data.remove("matrixDetails");
		}
		
		List<Map<String, Object>> ingredientList = new ArrayList<>();
		
		// The header's configDetails JSON sets the discount flags for all products. A product's
		// own configDetails replaces configData, and that replacement carries over to later
		// products that have none.
		Map<String, Object> configData = new HashMap<>();
		if (data.get(CONFIG_DETAILS) != null) {
			String config = data.remove(CONFIG_DETAILS).toString();
			configData = setConfigDetails(data, config);
		}
		if (productDataList != null && !productDataList.isEmpty()) {
			for (Map<String, Object> productData : productDataList) {
				if (productData != null && !productData.isEmpty()) {
					
					productMap = new HashMap<>();
					Double totalTaxAmount = 0.0, totalTaxPercentage = 0.0;
					// totalItem counts non-empty product entries before ingredient expansion, and
					// each entry must carry a quantity.
					totalItem++;

					totalQuantity += Double.parseDouble(productData.get("quantity").toString());

					// Tax and surcharge fields are reset to 0 and gross and subtotal start at
					// amount, so products without matching tax rows still carry these keys.
					productData.put("itemTaxPercentage", 0);
					productData.put("itemTaxAmount", 0);
					productData.put("surchargePercentage", 0);
					productData.put("surchargeAmount", 0);
					productData.put("itemGross", Double.parseDouble(productData.get("amount").toString()));
					productData.put("subTotal",  Double.parseDouble(productData.get("amount").toString()));
					productData.put("offlineRegisterName", data.get(REGISTER_NAME));
					
					// A product's own nonzero repCode wins; 0 or a missing key falls back to the
					// bill's repCode.
					if (productData.containsKey("repCode")
							&& Integer.parseInt(productData.get("repCode").toString()) != 0) {
						productData.put("itemRepCode", productData.get("repCode"));
					} else {
						productData.put("itemRepCode", data.get("repCode"));
					}
					
					productData.put(BILL_NO, data.get(ID));
					// gstCode is the product's taxId under GST and 0 otherwise; taxId is removed
					// from the product once this is done.
					productData.put("gstCode", isGST ? productData.get(TAX_ID) : 0);
					productData.put("companyId", data.get("companyId"));
					productData.put("divisionId", data.get("divisionId"));
					// Writing these values back leaves each key present in the product map, null
					// if it was missing.
					productData.put("expiryDate", productData.get("expiryDate"));
					productData.put("IU", productData.get("IU"));
					productData.put("isFree", productData.get("isFree"));
					productData.put("reminderDate", data.get("reminderDate"));
					productData.put("meterDetails", productData.get("meterDetails"));
					productData.put("meters", productData.get("meters"));
					productData.put("repCommision", productData.get("repCommision"));
					
					
					if (productData.containsKey(CONFIG_DETAILS) && productData.get(CONFIG_DETAILS) != null) {
						String config = productData.remove(CONFIG_DETAILS).toString();
						configData = setConfigDetails(productData, config);
					}
					
					// conversionId 0 means no unit conversion, so all three factors become 1.
					if (productData.containsKey("conversionId") && productData.get("conversionId") != null
							&& Integer.parseInt(productData.get("conversionId").toString()) == 0) {
						productData.put("dividend", 1);
						productData.put("divisor", 1);
						productData.put("conversionVolume", 1);
					}
					// Both config keys are needed, and the (int) cast expects the JSON numbers to
					// be parsed as integers. For example, Item_Discount_withouttax 1 and
					// Bill_Discount_withtax 0 give itemDiscountWithoutTax true and
					// billDiscountWithTax false.
					if (configData.get(ITEM_DISC_WITHOUT_TAX) != null
							&& configData.get(BILL_DISC_WIT_TAX) != null) {
						productData.put(ITEMDISCOUNTWITHOUTTAX, (int)configData.get(ITEM_DISC_WITHOUT_TAX) == 1 ? true : false);
						productData.put(BILLDISCOUNTWITHTAX, (int)configData.get(BILL_DISC_WIT_TAX) == 1 ? true : false);
					}
					productData.remove(TAX_ID);
					if (productTaxDataList != null && !productTaxDataList.isEmpty()) {
						for (Map<String, Object> productTaxData : productTaxDataList) {
							// A tax row belongs to this product when both rowNo and productId
							// match, so the same product on two rows keeps its taxes separate;
							// rowNo and id must be present on the product.
							if (productTaxData != null && !productTaxData.isEmpty()
									&& productData.get("rowNo").toString().equals(productTaxData.get("rowNo").toString())
									&& productData.get(ID).toString()
											.equals(productTaxData.get("productId").toString())) {
								String taxType = productTaxData.get("type").toString();
								Double taxAmount = Double.valueOf(productTaxData.get("amount").toString());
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
										// The cess percentage is stored but zeroed before summing,
										// so cess counts in itemTaxAmount and not in
										// itemTaxPercentage: SGST 6% 12, CGST 6% 12 and CESS 1% 2
										// give 12% and 26.
										taxPercentage = 0.0;
									}
								} else {
									if ("ADDITIONAL_VAT".equalsIgnoreCase(taxType)) {
										productData.put("surchargePercentage", taxPercentage);
										productData.put("surchargeAmount", taxAmount);
									}
								}
								// In the non-GST case every matched type adds to the totals,
								// though only ADDITIONAL_VAT sets the surcharge fields.
								totalTaxAmount += taxAmount;
								totalTaxPercentage += taxPercentage;
							}
						}
					}

					if (serialAidList != null && !serialAidList.isEmpty()) {
						for (Map<String, Object> serialAid : serialAidList) {
							// Only the first serial entry with the same rowNo, compared ignoring
							// case, supplies aId.
							if (serialAid.get("rowNo").toString().equalsIgnoreCase(productData.get("rowNo").toString())) {
								productData.put("aId", serialAid.get("aId"));
								break;
							}
						}
					}
					Double itemAmount = Double.valueOf(productData.get("amount").toString());
					productData.put("itemTaxPercentage", totalTaxPercentage);
					productData.put("itemTaxAmount", totalTaxAmount);
					// Abatement is amount times saleAbatementPercentage over 100, so 200 at 30
					// gives 60; the percentage must be present.
					productData.put("abatementAmount",
									itemAmount * Double.valueOf(productData.get("saleAbatementPercentage").toString()) / 100);
					
					// For tax-inclusive prices the tax is taken out: amount 112 with tax 12 gives
					// itemGross and subTotal 100, while the exclusive case keeps 112.
					if ("Y".equalsIgnoreCase(productData.get("isInclusiveTax").toString())) {
						Double grossAmount = itemAmount - totalTaxAmount;
						productData.put("itemGross", grossAmount);
						productData.put("subTotal", grossAmount);
					} else {
						productData.put("itemGross", itemAmount);
						productData.put("subTotal", itemAmount);
					}
					
					LOGGER.log(Level.INFO, "Collected List :::: " + matrixDetails);
					
					// The first matrix entry with the same rowNo is merged in; putAll overwrites
					// any keys the product already had, including those computed above.
					if (matrixDetails != null && !matrixDetails.isEmpty()) {
						for (Map<String, Object> matrixDetail : matrixDetails) {
							if (matrixDetail.get("rowNo").toString().equals(productData.get("rowNo").toString())) {
								productData.putAll(matrixDetail);
								LOGGER.log(Level.INFO, "productData maop :::: " + productData);
								break;
							}
						}
					}

				}
				
				// Each ingredient whose productCode equals the product id yields a copy of the
				// product line rewritten for that ingredient, and the copies replace the product.
				// A product with two ingredients becomes two detail rows while totalProducts still
				// counts one.
				if (isIngredient && ingredientDataLists != null && !ingredientDataLists.isEmpty()) {
					ingredientList = ingredientDataLists.stream()
							.filter(m -> m.get("productCode").toString().equals(productData.get(ID).toString()))
							.collect(Collectors.toList());
				}
				if (ingredientList != null && !ingredientList.isEmpty()) {
					for (Map<String, Object> ingredientMap : ingredientList) {
						Map<String, Object> productMaps = new HashMap<>(productData);
						constructIngredientData(productMaps, ingredientMap);
						newProductList.add(productMaps);
					}
				} else {
					newProductList.add(productData);
				}
			}
		}
		// The expanded list replaces products in the header, so create inserts the ingredient
		// lines in place of the original products.
		data.put("totalProducts", totalItem);
		data.put("totalQuantity", totalQuantity);
		data.put(PRODUCTS, newProductList);
		LOGGER.log(Level.INFO, "product list :::"+newProductList);
	}

	/* private method to multiply each ingredient item's tax and amount with its quantity */
	private void constructIngredientData(Map<String, Object> productMap, Map<String, Object> ingredientMap) {
		
		// Turns a product line into an ingredient line. amount is the ingredient quantity times
		// its selling price, the discounts are recomputed from the product's percentages, and each
		// tax is prorated by amount over the product's amount, all rounded to four decimals. The
		// product map must hold both discount percentages and all six tax amounts, and its amount
		// must be nonzero.
		double price = 0.0, mrp = 0.0, quantity = 1.0, amount = 1.0, productAmount = 1.0;
		double billDiscAmt = 0.0, itemDiscAmt = 0.0, itemDiscPerc = 0.0, billDiscPerc = 0.0, sgstAmt = 0.0, cgstAmt = 0.0, igstAmt = 0.0, cessAmt = 0.0, surchargeAmt = 0.0, taxAmt = 0.0; ;
		
		price = Double.parseDouble(ingredientMap.get("selling").toString());
		mrp = Double.parseDouble(ingredientMap.get("mrp").toString());
		quantity = Double.parseDouble(ingredientMap.get("quantity").toString());
		productAmount = Double.parseDouble(productMap.get("amount").toString());
		itemDiscPerc = Double.parseDouble(productMap.get("itemDiscountPercentage").toString());
		billDiscPerc = Double.parseDouble(productMap.get("billDiscountPercentage").toString());
		sgstAmt = Double.parseDouble(productMap.get("sgstAmount").toString());
		cgstAmt = Double.parseDouble(productMap.get("cgstAmount").toString());
		igstAmt = Double.parseDouble(productMap.get("igstAmount").toString());
		cessAmt = Double.parseDouble(productMap.get("cessAmount").toString());
		taxAmt = Double.parseDouble(productMap.get("taxAmount").toString());
		surchargeAmt = Double.parseDouble(productMap.get("surchargeAmount").toString());
		
		// For example, a product amount of 200 with sgstAmount 10 and an ingredient of quantity 2
		// at 30 gives amount 60. A 10% item discount is then 6, a 5% bill discount on 54 is 2.7,
		// and sgstAmount becomes 10 / 200 * 60 = 3.
		amount = quantity * price;
		itemDiscAmt = Math.round((amount * itemDiscPerc / 100) * 10000.0)/10000.0;
		billDiscAmt = Math.round(((amount - itemDiscAmt) * billDiscPerc / 100) * 10000.0)/10000.0;
		
		// The line's id becomes the ingredient's product code, so the detail row is written for
		// the ingredient.
		productMap.put(ID, ingredientMap.get("ingredientProductCode"));
		productMap.put("price", ingredientMap.get("selling"));
		productMap.put("originalPrice", ingredientMap.get("selling"));
		productMap.put("mrp", ingredientMap.get("mrp"));
		productMap.put("amount", amount);
		productMap.put("itemGross", amount);
		productMap.put("subTotal", amount);
		productMap.put("itemDiscountAmount", itemDiscAmt);
		productMap.put("billDiscountAmount", billDiscAmt);
		productMap.put("sgstAmount", Math.round(((sgstAmt / productAmount) * amount)* 10000.0)/10000.0);
		productMap.put("cgstAmount", Math.round(((cgstAmt / productAmount) * amount) * 10000.0)/10000.0);
		productMap.put("igstAmount", Math.round(((igstAmt / productAmount) * amount)* 10000.0)/10000.0);
		productMap.put("cessAmount", Math.round(((cessAmt / productAmount) * amount )* 10000.0)/10000.0);
		productMap.put("surchargeAmount", Math.round(((surchargeAmt / productAmount) * amount )* 10000.0)/10000.0);
		productMap.put("taxAmount", Math.round(((taxAmt / productAmount) * amount) * 10000.0)/10000.0);
		
		if ("Y".equalsIgnoreCase(productMap.get("isInclusiveTax").toString())) {
			// The inclusive case subtracts the same rounded prorated tax, keeping gross plus tax
			// equal to amount.
			Double grossAmount = amount - Math.round(((taxAmt / productAmount) * amount) * 10000.0)/10000.0;
			productMap.put("itemGross", grossAmount);
			productMap.put("subTotal", grossAmount);
		} else {
			productMap.put("itemGross", amount);
			productMap.put("subTotal", amount);
		}
		
	}

	/* private method to get ingredients selling price, cost price and mrp */
	private void processIngredients(Map<String, Object> data) throws DataAccessException {
		
		// Fetches selling, cost and mrp for every ingredient in one query. The batchNo values
		// become numeric literals, are deduplicated and joined into a parenthesised list that is
		// appended to the GET_INGREDIENT_PRICE text, so that text must end where the list belongs.
		List<Map<String, Object>> ingredientList = (List<Map<String, Object>>) data.get(INGREDIENTS);
		List<Map<String, Object>> ingredientDetails = new ArrayList<>();
		List<Object> rowIdList = new ArrayList<>();
		if (ingredientList != null && !ingredientList.isEmpty()) {
			
			rowIdList = ingredientList.stream().map(x -> x.get("batchNo")).collect(Collectors.toList());
			List<String> distinctRowIds = rowIdList.stream().map(a -> toNumericLiteral(a)).distinct().collect(Collectors.toList());
			String rowId = String.join(",", distinctRowIds);
			// The ORDER BY finds each rowId's position in the comma-wrapped list, using LOCATE
			// with concat when databaseType is 0 and CHARINDEX with + otherwise, so rows come back
			// in distinctRowIds order. For example, batchNos 15, 7, 15 give the list 15,7 and
			// return the row for 15, then the row for 7.
			String GET_INGREDIENT_PRICE = saveQueries.get("GET_INGREDIENT_PRICE").toString() + "(" + rowId + ") order by " + (ConnectionUtil.databaseType == 0 ? "LOCATE(concat(',', cast(rowId as char), ',')," : "CHARINDEX(',' + cast(rowId as varchar) + ',',") + "'," + rowId + ",')";

			LOGGER.log(Level.INFO, "ingredient query :::"+GET_INGREDIENT_PRICE);						
			ingredientDetails = SalesCommonUtil.getResultSetData(getConnection(), GET_INGREDIENT_PRICE, new HashMap<>());

			// Each ingredient takes the row at its batch's position in distinctRowIds, so in that
			// example the third ingredient reuses row 0. This relies on the query returning
			// exactly one row per distinct id.
			for (int index = 0; index < rowIdList.size(); index++) {
				Map<String, Object> ingredientDetail = ingredientDetails.get(distinctRowIds.indexOf(toNumericLiteral(rowIdList.get(index))));
				ingredientList.get(index).put("selling", ingredientDetail.get("selling"));
				ingredientList.get(index).put("cost", ingredientDetail.get("cost"));
				ingredientList.get(index).put("mrp", ingredientDetail.get("mrp"));
			}
			LOGGER.log(Level.INFO, "ingredient list ::::"+ingredientList);
		}
	}

	// only plain numbers are written into the query text; anything else becomes null
	private static String toNumericLiteral(Object value) {
		// Parsing through BigDecimal also rewrites exponent forms, so 1E+3 becomes 1000; a null
		// value reads as the text null and fails to parse.
		try {
			return new BigDecimal(String.valueOf(value)).toPlainString();
		} catch (NumberFormatException e) {
			return "null";
		}
	}

	/**
	 * Skips bills already saved under the same clientUID, which fills both parameters of
	 * EXISTING_SALES_QUERY; a nonzero result is the existing id. A bulk post gets that id back and
	 * carries on, while a single post fails with INVALID_RECORD_ID. Otherwise the header is
	 * inserted first, then products, payments, denominations and ingredients, and the bill id is
	 * recorded in resourceId and returned.
	 */
	@Override
	protected String create(ResourceDataAccessor resourceDataAccessor, RequestData requestData)
			throws DataAccessException, InvalidRequestDataException {
		Map<String, Object> data = (Map<String, Object>) requestData.getData();
		Connection connection = getConnection();
		int recordId;
		
		String[] params = new String[] { CLIENT_UID, CLIENT_UID };
		recordId = SalesCommonUtil.recordExists(connection, saveQueries.get("EXISTING_SALES_QUERY"), data, params);
		LOGGER.log(Level.INFO, "bill data :::: ::::::::::: " + data);
		
		if (recordId != 0) {
			salesExist = true;
			if (isBulkPost) {
				return Integer.toString(recordId);
			} else {
				throw new InvalidRequestDataException(APIErrorCodes.Errors.INVALID_RECORD_ID, Integer.toString(recordId),
						"Sales already done");
			}
		}
		
		salesExist = false;
		SalesCommonUtil.executeupdateMap(connection, saveQueries.get("CREATE_HDR"), saveQueries.get("CREATE_HDR_PARAM"), data);
		LOGGER.log(Level.INFO, "\n\n\nJSON RECEIVED :::" + data);
		SalesCommonUtil.executeUpdateList(connection, saveQueries.get("CREATE_DTL"), saveQueries.get("CREATE_DTL_PARAM"), (List<Map<String, Object>>) data.get(PRODUCTS));
		SalesCommonUtil.executeUpdateList(connection, saveQueries.get("CREATE_PAYMENT"), saveQueries.get("CREATE_PAYMENT_PARAM"), (List<Map<String, Object>>) data.get(PAYMENTS));
		
		List<Map<String, Object>> denominationList = (List<Map<String, Object>>) data.get(DENOMINATIONS);
		if(denominationList != null && !denominationList.isEmpty()) {
			SalesCommonUtil.executeUpdateList(connection, saveQueries.get("CREATE_DENOMINATIONS"), saveQueries.get("CREATE_DENOMINATIONS_PARAM"), denominationList);
		}
		
		List<Map<String, Object>> ingredientList = (List<Map<String, Object>>) data.get(INGREDIENTS);
		if (ingredientList != null && !ingredientList.isEmpty()) {
			// Each ingredient map is stamped in place with the bill id before insertion.
			ingredientList = ingredientList.stream().map(m -> {
				m.put(ID, data.get(ID));
				return m;
			}).collect(Collectors.toList());
			SalesCommonUtil.executeUpdateList(connection, saveQueries.get("CREATE_INGREDIENT_DTL"), saveQueries.get("CREATE_INGREDIENT_DTL_PARAM"), ingredientList);
		}
		resourceId.add(Long.valueOf(data.get(ID).toString()));
		return data.get(ID).toString();
	}
	
	/**
	 * Writes the edited or cancelling bill with the same duplicate check and CREATE_* queries as
	 * create, then runs the bill-save stored procedure on the same connection. Its first parameter
	 * is an output status that must read success, ignoring case. Any other value fails with
	 * INVALID_REQUEST_DATA naming Bill edit or Bill cancel, and an SQLException is wrapped as
	 * INTERNAL_PROCESSING_ERROR.
	 */
	@Override
	protected String update(ResourceDataAccessor resourceDataAccessor, RequestData requestData)
			throws DataAccessException, InvalidRequestDataException {
		Map<String, Object> data = (Map<String, Object>) requestData.getData();
		Connection connection = getConnection();
		int recordId;
		
		String[] params = new String[] { CLIENT_UID, CLIENT_UID };
		recordId = SalesCommonUtil.recordExists(connection, saveQueries.get("EXISTING_SALES_QUERY"), data, params);
		LOGGER.log(Level.INFO, "bill data :::: ::::::::::: " + data);
		
		if (recordId != 0) {
			salesExist = true;
			if (isBulkPost) {
				return Integer.toString(recordId);
			} else {
				throw new InvalidRequestDataException(APIErrorCodes.Errors.INVALID_RECORD_ID, Integer.toString(recordId),
						"Sales already edited/canceled");
			}
		}
		
		salesExist = false;
		SalesCommonUtil.executeupdateMap(connection, saveQueries.get("CREATE_HDR"), saveQueries.get("CREATE_HDR_PARAM"), data);
		SalesCommonUtil.executeUpdateList(connection, saveQueries.get("CREATE_DTL"), saveQueries.get("CREATE_DTL_PARAM"), (List<Map<String, Object>>) data.get(PRODUCTS));
		SalesCommonUtil.executeUpdateList(connection, saveQueries.get("CREATE_PAYMENT"), saveQueries.get("CREATE_PAYMENT_PARAM"), (List<Map<String, Object>>) data.get(PAYMENTS));
		List<Map<String, Object>> denominationList = (List<Map<String, Object>>) data.get(DENOMINATIONS);
		if(denominationList != null && !denominationList.isEmpty()) {
			SalesCommonUtil.executeUpdateList(connection, saveQueries.get("CREATE_DENOMINATIONS"), saveQueries.get("CREATE_DENOMINATIONS_PARAM"), denominationList);
		}
		
		List<Map<String, Object>> ingredientList = (List<Map<String, Object>>) data.get(INGREDIENTS);
		if (ingredientList != null && !ingredientList.isEmpty()) {
			ingredientList = ingredientList.stream().map(m -> {
				m.put(ID, data.get(ID));
				return m;
			}).collect(Collectors.toList());
			SalesCommonUtil.executeUpdateList(connection, saveQueries.get("CREATE_INGREDIENT_DTL"), saveQueries.get("CREATE_INGREDIENT_DTL_PARAM"), ingredientList);
		}
		resourceId.add(Long.valueOf(data.get(ID).toString()));
		//procedure call
		CallableStatement callableStatement = null;
		String procedureStatus = "";
		try {
			callableStatement = this.getConnection().prepareCall("{call Usp_ServQuickBillSave(?,?,0,null)}");
			callableStatement.registerOutParameter(1, java.sql.Types.VARCHAR);
			// A cancel always passes 0 as the print flag; otherwise the flag from processRequest
			// is passed.
			if(!isCancel) {
				callableStatement.setInt(2, isPrintRequired);	
			}else {
				callableStatement.setInt(2, 0);
			}
			callableStatement.executeUpdate();
			procedureStatus = callableStatement.getString(1);
			LOGGER.log(Level.INFO, "procedure status ------->  " + procedureStatus);
		} catch (SQLException se) {
			throw new InvalidRequestDataException(APIErrorCodes.Errors.INTERNAL_PROCESSING_ERROR, se);
		}
		
		if(!"success".equalsIgnoreCase(procedureStatus)) {
			throw new InvalidRequestDataException(APIErrorCodes.Errors.INVALID_REQUEST_DATA, "Bill "+tranType, procedureStatus);
		}

		return String.valueOf(data.get(ID));
	}

	/**
	 * Runs unless the bill already existed and is an online order, so a repeated offline bill
	 * still gets this step; salesExist must already have been set by create or update.
	 * registerName, deviceId and invoiceNo must be present. If SEQUENCE_UPDATE changes no row,
	 * CREATE_REGISTER is run with the same parameters instead.
	 */
	protected void afterCreate(RequestData requestData, String resourceId)
			throws DataAccessException, InvalidRequestDataException {
		LOGGER.log(Level.INFO, "SalesExists   : " + salesExist + "for resourceId: " + resourceId);

		if (!salesExist || !isOnline) {
			Map<String, Object> data = (Map<String, Object>) requestData.getData();
			Map<String, Object> queryParams = new HashMap<>();
			queryParams.put(REGISTER_NAME, data.get(REGISTER_NAME).toString());
			queryParams.put(DEVICE_ID, data.get(DEVICE_ID).toString());
			queryParams.put(INVOICE_NO, data.get(INVOICE_NO).toString());
			
			if (data.containsKey(INVOICE_PREFIX)) {
				queryParams.put(INVOICE_PREFIX, data.get(INVOICE_PREFIX));
			}

			int updatedRecord = SalesCommonUtil.executeUpdate(getConnection(), saveQueries.get("SEQUENCE_UPDATE"), queryParams);
			if (updatedRecord == 0) {
				SalesCommonUtil.executeUpdate(getConnection(), saveQueries.get("CREATE_REGISTER"), queryParams);
			}
			
			//fuel details update
			if(data.containsKey(FUEL_DETAILS)) { 
				// Fuel details, when sent, are stamped with the bill id and updated.
				processFuelDetails(data);
			}
		}
	}
	
	/**
	 * Skipped for edits and cancels, whose procedure call already ran in update. With
	 * BILL_SAVE_HANDLER_CLASS_NAME configured, pending unsynced bill ids are added to resourceId
	 * and the named BillSaveHelper receives them; a class that is missing or cannot be
	 * instantiated is only logged and leaves classStatus 0. In that case the offline executable is
	 * tried, and the stored procedure runs only when it returns 0. A failed launch, status 2, runs
	 * neither.
	 */
	protected void afterCommit() throws InvalidRequestDataException {//Execute the exe only once after the commit
		if (!isEdit && !isCancel) {
			int classStatus = 0;

			try {
				LOGGER.log(Level.INFO, "::::::: Commit method :::::");
				if (saveQueries.get("BILL_SAVE_HANDLER_CLASS_NAME") != null) {

					getPendingBills(getConnection(), resourceId);
					Map<String, Object> data = new HashMap<>();
					data.put("resourceId", resourceId);
					data.put("tranType", "Sales");
					// The class is loaded by name from the query map and needs an accessible
					// no-argument constructor, as newInstance requires.
					BillSaveHelper billSaveHelper = (BillSaveHelper) Class
							.forName(saveQueries.get("BILL_SAVE_HANDLER_CLASS_NAME").toString()).newInstance();
					billSaveHelper.handleTransactions(data, getConnection());
					classStatus = 1;
				} 
			} catch (ClassNotFoundException cfe) {
				LOGGER.log(Level.INFO, "Sale class is not found");
			} catch (IllegalAccessException ile) {
				LOGGER.log(Level.INFO, "illeagal access exception");
			} catch (InstantiationException ise) {
				LOGGER.log(Level.INFO, "instantiation exception");
			}
			
			if(classStatus == 0) {
				int status = invokeVBExe();
				if (status == 0) {//Invoke the stored procedure only when the offline exe is not available.
					CallableStatement callableStatement = null;
					String procedureStatus = "";
					try {
						// executing procedure
						if (salesOrderNo > 0) {
							// A positive salesOrderNo is passed as the third argument; otherwise
							// the literal 0 is used.
							callableStatement = this.getConnection().prepareCall("{call Usp_ServQuickBillSave(?,?,?,null)}");
						} else {
							callableStatement = this.getConnection().prepareCall("{call Usp_ServQuickBillSave(?,?,0,null)}");
						}
						callableStatement.registerOutParameter(1, java.sql.Types.VARCHAR);
						callableStatement.setInt(2, isPrintRequired);
						if (salesOrderNo > 0) {
							callableStatement.setInt(3, salesOrderNo);

						}

						callableStatement.executeUpdate();
						procedureStatus = callableStatement.getString(1);
						LOGGER.log(Level.INFO, "procedure status ------->  " + procedureStatus);
					} catch (SQLException se) {
						throw new InvalidRequestDataException(APIErrorCodes.Errors.INTERNAL_PROCESSING_ERROR, se);
					}
				}
			}
			
		}
	}
	
	/**
	 * Starts the offline executable two directories above catalina.home, on Windows only, and does
	 * not wait for it. Returns 0 on other systems or when the file is missing, 1 once the process
	 * is started and 2 when starting fails; afterCommit runs the stored procedure only on 0.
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
		String dsEnabled = ConnectionUtil.getDBConfigProperty("ds_enabled");
		// When ds_enabled is true, the secured user name and password replace the plain ones.
		if(dsEnabled != null && "true".equalsIgnoreCase(dsEnabled)) {
			userName = ConnectionUtil.getDBConfigProperty("secured_user_name");
			password = ConnectionUtil.getDBConfigProperty("secured_password");
		}
		
		String baseProduct = ConnectionUtil.getDBConfigProperty("BaseProduct");
		String tracDBName = ConnectionUtil.getDBConfigProperty("rpostracdb.Database_Name");
		
		// All values go into one comma-joined argument, in this order: server and instance, base
		// product, user, password, the fixed I, register, the fixed 7000, print flag and the
		// rpostracdb database name.
		String arg = ipAddress + "\\" + instanceName + "," + baseProduct + "," + userName + "," + password + ","
				+ "I" + "," + registerName + "," + "7000" + "," + isPrintRequired +"," + tracDBName ;
		// same arguments with the password masked for logging
		String loggedArg = ipAddress + "\\" + instanceName + "," + baseProduct + "," + userName + "," + "****" + ","
				+ "I" + "," + registerName + "," + "7000" + "," + isPrintRequired +"," + tracDBName ;
		LOGGER.log(Level.INFO, "Argument:" +loggedArg+" -Product:"+productPath+FS+offlineExe);
		if (osName.indexOf("Windows") >= 0) {
			Process proc = null;
			Runtime rt = Runtime.getRuntime();
			File f = new File(productPath + FS + offlineExe);
			if (!f.exists()) {
				Exception ex = new Exception(offlineExe + " not found");
				LOGGER.log(Level.SEVERE, "Exception while processing offline exe", ex);
				return 0;
			}
			try {
				arg.split(",");
				// The executable path and the joined string are separate array elements, so the
				// string reaches the process as a single argument.
				proc = rt.exec(new String[] { productPath + FS + offlineExe, arg });
			} catch (Exception e) {
				LOGGER.log(Level.SEVERE, "Exception while processing offline exe", e);
				return 2;
			}
		}
		return osName.indexOf("Windows") >= 0 ? 1 : 0;
	}
	
	
	/**
	 * Totals every productTaxes entry by SGST, CGST, IGST and CESS into the header amounts, but
	 * only when UPDATE_GST_BILL_DTL is configured. Unlike processTax it ignores taxType. It reads
	 * productTaxes and products with get, so both must still be in the map; processProducts
	 * removes productTaxes.
	 */
	private void updateGSTValuesForBillDetail(Map<String,Object> data) {
		List<Map<String, Object>> productTaxList = (ArrayList<Map<String, Object>>)data.get(PRODUCTTAXES);
		List<Map<String, Object>> productList = (ArrayList<Map<String, Object>>)data.get(PRODUCTS);
		double sgstAmount=0,cgstAmount=0,igstAmount=0,cessAmount=0;
		String updateGSTBillDetailQuery = saveQueries.get("UPDATE_GST_BILL_DTL");
		List<String>  queryExecutionStatusList = new ArrayList<>(productList.size());
		if(updateGSTBillDetailQuery!= null && !updateGSTBillDetailQuery.isEmpty()){
			for(Map<String,Object> productTax : productTaxList){
				Object amount = productTax.get("amount");
				Object type = productTax.get("type");
				if(amount != null && type!= null){
					 double taxAmount = Double.valueOf(amount.toString());
					 String taxType = type.toString();
					 if(taxType.equals("SGST")){
						 sgstAmount+= taxAmount;
					 }
					 else if(taxType.equals("CGST")){
						 cgstAmount+= taxAmount;
					 }
					 else if(taxType.equals("IGST")){
						 igstAmount+= taxAmount;
					 }
					 else if(taxType.equals("CESS")){
						 cessAmount+= taxAmount;
					 }
				}
			}
			data.put(SGST_AMOUNT, sgstAmount);
			data.put(CGST_AMOUNT, cgstAmount);
			data.put(IGST_AMOUNT, igstAmount);
			data.put(CESS_AMOUNT, cessAmount);
		}
	}
	
	/**
	 * Parses a JSON object into a map with Jackson; on any parse failure it logs and returns an
	 * empty map, which leaves the discount flags unset.
	 */
	private Map<String, Object> setConfigDetails(Map<String, Object> data, String config) {
		Map<String, Object> configData = new HashMap<>();
		try {
			ObjectMapper mapper = new ObjectMapper();
			configData = (Map<String, Object>) mapper.readValue(config, Map.class);
		} catch (Exception e) {
			LOGGER.log(Level.INFO, "json parse exception" + e);
		}
		return configData;

	}

	//To get all the pending bills which are not synched for adding it to the bill save list
	private void getPendingBills(Connection connection, List<Long> resourceId) throws InvalidRequestDataException {
		// PENDING_SALES returns bill ids; those already in resourceId are dropped and the rest
		// appended, which changes the list passed in. For example, resourceId [101] with pending
		// [99, 101] becomes [101, 99]. A DataAccessException is rethrown as
		// INTERNAL_PROCESSING_ERROR.
		try {
			List<Long> unsynchedrecords = SalesCommonUtil.getResultSetList(connection, saveQueries.get("PENDING_SALES"),
					new HashMap<>());
			if (!unsynchedrecords.isEmpty()) {
				unsynchedrecords.removeAll(resourceId);
				resourceId.addAll(unsynchedrecords);
				LOGGER.log(Level.INFO, "pending bill details" + resourceId);
			}
		} catch (DataAccessException dae) {
			throw new InvalidRequestDataException(APIErrorCodes.Errors.INTERNAL_PROCESSING_ERROR, dae);
		}

	}
	
	//Sets the register name and bill number on each denomination of the bill.
	@SuppressWarnings("unchecked")
	private void processDenominations(Map<String, Object> data) throws DataAccessException, InvalidRequestDataException {
		// Uses the registerName field set by setParentSegmentAttributes and the bill id, so it
		// must run after that method; create then inserts the denomination maps.
		List<Map<String, Object>> denominationList = (List<Map<String, Object>>) data.get(DENOMINATIONS);
		if(denominationList != null && !denominationList.isEmpty()) {
			for(Map<String, Object> denomination : denominationList) {
				denomination.put(REGISTER_NAME, registerName);
				denomination.put(BILL_NO, data.get(ID));
			}
		}
		
	}
	
	//For updating the fuel details
	@SuppressWarnings("unchecked")
	private void processFuelDetails(Map<String, Object> data) throws DataAccessException, InvalidRequestDataException {
		// The list is removed from the bill map before the update, and each entry receives the
		// bill id as billNo. A DataAccessException from the update is wrapped in a new one with a
		// general message.
		List<Map<String, Object>> fuelDetails = (List<Map<String, Object>>) data.remove(FUEL_DETAILS);
		if(fuelDetails != null && !fuelDetails.isEmpty()) {
			for(Map<String, Object> fuelDetail : fuelDetails) {
				fuelDetail.put(BILL_NO, data.get(ID));
			}
		}
		
		try {
			SalesCommonUtil.executeUpdateList(this.getConnection(), FUEL_DETAILS_UPDATE, fuelDetails);
		}catch (DataAccessException dae) {
			throw new DataAccessException("Exception occured while processing data", dae);
		}		
	}
}
