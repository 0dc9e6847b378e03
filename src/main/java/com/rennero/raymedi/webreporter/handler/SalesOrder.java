/*
 * Saves a web sales order and returns the sequence number it reads back from the database. create
 * rejects a missing base product, loads the save queries into the shared queries field and calls
 * processOrder. For base products other than rpos7, that path writes header and detail rows by
 * binding the names listed in the comma-separated *_PARAM entries; for rpos7 it builds a JSON
 * sales order, turns it into XML and passes it to SaveSalesOrder. create then batches pending rows
 * when a pending query is configured and decrements an addon order counter, so the helpers that
 * read queries must run after create has set it.
 */
package com.rennero.raymedi.webreporter.handler;

import com.rennero.raymedi.common.util.DatabaseUtil;
import com.rennero.raymedi.webreporter.servlet.InitWebReporterServlet;
import com.rennero.smart.api.db.DBUtils;
import com.rennero.smart.api.db.DataAccessException;
import com.rennero.smart.api.db.NamedPreparedStatement;
import com.rennero.smart.api.db.ResourceDataAccessor;
import com.rennero.smart.api.handler.DefaultAPISave;
import com.rennero.smart.api.metamodel.InvalidRequestDataException;
import com.rennero.smart.api.metamodel.RequestData;
import com.rennero.smart.api.util.APIErrorCodes;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.XML;

public class SalesOrder extends DefaultAPISave {
	private static final Logger LOGGER = Logger.getLogger("SalesOrder.class");
	/**
	 * Fixed once at class load: a base product of "DE" (any case) prefixes the counter table with
	 * "raymedi..", while any other value, including null, leaves the table name bare.
	 */
	private static final String DBPREFIX = "DE".equalsIgnoreCase(InitWebReporterServlet.base_product) ? "raymedi..": "";

	/**
	 * Set by create and read by every insert helper and by getJSonValues, so none of them can run
	 * before create.
	 */
	Map<String, String> queries = null;

	@Override
	protected String create(final ResourceDataAccessor resourceDataAccessor,
			final RequestData requestData) throws DataAccessException,
			InvalidRequestDataException {

		String base_prod = InitWebReporterServlet.base_product;
		LOGGER.log(Level.INFO, "Fetched BaseProduct:-   "+ base_prod);
		// A missing base product is rejected before any sequence is bumped or row written.
		if (base_prod == null)
			throw new InvalidRequestDataException(
					APIErrorCodes.Errors.UNABLE_TO_PROCESS_REQUEST,
					"BASE PRODUCT", "BaseProduct not defined");
		queries = getSaveQueries();
		String seqno = processOrder(queries, requestData, base_prod);

		LOGGER.log(Level.INFO, "Seq No " + seqno);
		// The pending batch reuses the same product maps, which by now carry seqNo, so the pending
		// rows get the same sequence number as the order.
		if(queries.get("INSERT_PENDING_QRY")!=null) {
			insertPending(queries.get("INSERT_PENDING_QRY"), getConnection(), requestData
					.getList("products"), requestData.getData(), seqno);
		}
		// Runs only after the save succeeded, and swallows its own failures, so a counter problem
		// never fails an order that is already written.
		orderCountDeduction();

		return seqno;
	}

	/**
	 * The sequence is bumped with SEQ_UPD_QRY before SEQ_GET_QRY reads it, so swapping the two
	 * calls would read the previous number. Any failure in either branch is rethrown as one
	 * DataAccessException.
	 */
	private String processOrder(Map<String, String> queries,
			RequestData requestData, String base_prod)
			throws DataAccessException, InvalidRequestDataException {
		String seqno = null;
		String maxseqno = null;
		try {
			LOGGER.info("Inside Process order::::"+queries.toString());
			DatabaseUtil.executeUpdate(getConnection(), queries.get("SEQ_UPD_QRY"));
			seqno = DatabaseUtil.getString(getConnection(), queries.get("SEQ_GET_QRY"));
			if (!base_prod.equalsIgnoreCase("rpos7")) {
				DatabaseUtil.executeUpdate(getConnection(), queries.get("SEQ_UPD_QRY_FOR_SQNO"));
				maxseqno = DatabaseUtil.getString(getConnection(), queries.get("SEQ_GET_QRY_FOR_SQNO"));
				LOGGER.log(Level.INFO, "Updated NEW SE NO:::::::::::::::val:::"+maxseqno);
				insertHead(queries.get("INSERT_HEAD_QRY"), getConnection(), requestData
						.getData(), seqno, maxseqno);
				insertDtl(queries.get("INSERT_DTL_QRY"), getConnection(), requestData
						.getList("products"), requestData.getData(), seqno,
								maxseqno);
			}
			else {
				JSONObject json = initialiseJSON();
				String xmlValue = getJSonValues(requestData.getData(),
						requestData.getList("products"), json);
				LOGGER.log(Level.INFO, "XML ENTRIES:::::::::::::::::"+xmlValue);
				// login stays empty unless loginName is one of the header parameter names; a null
				// value under that key throws and ends up wrapped by the catch below.
				String login = "";
				for (String key : queries.get("INSERT_HEAD_QRY_PARAM").split(","))
					if (key.equalsIgnoreCase("loginName"))
						login = requestData.getData().get(key).toString();
				SaveSalesOrder sObj = new SaveSalesOrder();
				sObj.saveOrder(xmlValue, login, "new", getConnection());
			}
			return seqno;
		} catch (Exception e) {
			throw new DataAccessException("Exception while saving order ", e);
		}
	}

	/**
	 * Writes seqNo, and maxSeqNo for base product "de", into the caller's request map before
	 * binding, so the header parameter list can name them like any request field. Each name in
	 * INSERT_HEAD_QRY_PARAM is bound from the map, and a missing key binds null.
	 */
	private void insertHead(String headqry, Connection conn,
			Map<String, Object> model, String seqno, String maxSeqno) throws DataAccessException {
		String base_prod = InitWebReporterServlet.base_product;
		String[] headval = queries.get("INSERT_HEAD_QRY_PARAM").split(",");
		NamedPreparedStatement headStatement = null;
		LOGGER.log(Level.INFO, "Inside INSERT HEAd PROFOMAHEADER BEFORE INSERT:::::::::::::::"+maxSeqno);
		model.put("seqNo", seqno);
		// For other base products, a maxSeqNo parameter would bind whatever the request itself
		// holds under that key.
		if(base_prod.equalsIgnoreCase("de")) model.put("maxSeqNo", maxSeqno);
		try {
			headStatement = new NamedPreparedStatement(conn, headqry);
			headStatement.prepare();
			for (int i = 0; i < headval.length; i++) {
				LOGGER.log(Level.INFO, "In Head :-  "+headval[i] + " --- "
						+ model.get(headval[i]));
				headStatement.setObject(headval[i], model.get(headval[i]));
			}
			headStatement.executeUpdate();
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "Exception while saving order header");
			throw new DataAccessException("Exception", e);
		}
		finally{
			DBUtils.closeStatement(headStatement);
		}
	}

	/**
	 * Adds one batch row per product map, binding each INSERT_DTL_QRY_PARAM name from that product
	 * and tagging each product with the order's seqNo (and maxSeqNo for "de") first.
	 */
	private void insertDtl(String dtlqry, Connection conn,
			List<Map<String, Object>> dtlelements, Map<String, Object> model, String seqno, String maxSeqno)
			throws DataAccessException {

		PreparedStatement batchInsertDtlPS = null;
		NamedPreparedStatement batchInsertDtl = null;
		try {
			String base_prod = InitWebReporterServlet.base_product;
			batchInsertDtl = new NamedPreparedStatement(conn, dtlqry);
			batchInsertDtl.prepare();
			String[] dtlval = queries.get("INSERT_DTL_QRY_PARAM").split(",");
			for (Map<String, Object> item : dtlelements) {
				item.put("seqNo", seqno);
				LOGGER.log(Level.INFO, "Inside INSERT DTL PROFOMA BEFORE INSERT:::::::::::::::"+maxSeqno);
				if(base_prod.equalsIgnoreCase("de")) item.put("maxSeqNo", maxSeqno);
				for (int i = 0; i < dtlval.length; i++) {
					LOGGER.log(Level.INFO, " In dtl :-   "+dtlval[i] + " --- " + item.get(dtlval[i]));
					batchInsertDtl.setObject(dtlval[i], item.get(dtlval[i]));
					// customerCode is always taken from the header rather than the product: it is
					// bound once from the item, then overwritten with the header value as a
					// string, which becomes "null" when the header lacks it.
					if (dtlval[i].equalsIgnoreCase("customerCode")) {
						LOGGER.log(Level.INFO, " I no come here "+dtlval[i] + " --- "
								+ model.get(dtlval[i]));
						batchInsertDtl.setObject(dtlval[i], model.get("customerCode") + "");
					}

				}
				batchInsertDtl.addBatch();
			}
			batchInsertDtl.executeBatch();
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "Exception while saving order dtl");
			throw new DataAccessException("Exception", e);
		}
		finally{
			DBUtils.closeStatement(batchInsertDtl);
		}
	}

	/**
	 * Same batching pattern as insertDtl, driven by INSERT_PENDING_QRY_PARAM and without maxSeqNo.
	 */
	private void insertPending(String dtlqry, Connection conn,
			List<Map<String, Object>> dtlelements, Map<String, Object> model, String seqno)
			throws DataAccessException {
		NamedPreparedStatement batchInsertDtl = null;
		try {
			batchInsertDtl = new NamedPreparedStatement(conn, dtlqry);
			String[] dtlval = queries.get("INSERT_PENDING_QRY_PARAM").split(",");
			batchInsertDtl.prepare();
			for (Map<String, Object> item : dtlelements) {
				item.put("seqNo", seqno);
				for (int i = 0; i < dtlval.length; i++) {
					LOGGER.log(Level.INFO, " In pending Order "+dtlval[i] + " --- " + item.get(dtlval[i]));
					batchInsertDtl.setObject(dtlval[i], item.get(dtlval[i]));
					if(dtlval[i].equalsIgnoreCase("customerCode"))
						batchInsertDtl.setObject(dtlval[i], model.get("customerCode")+"");
				}
				batchInsertDtl.addBatch();

			}
			batchInsertDtl.executeBatch();
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "Exception while inserting into pending");
			throw new DataAccessException("Exception", e);
		}
		finally{
			DBUtils.closeStatement(batchInsertDtl);
		}
	}

	/**
	 * Set as a side effect of getJSonValues when loginName is among the header parameters.
	 */
	public String loginId = "";
	/**
	 * Builds the XML for the rpos7 path. Header values overwrite the defaults from initialiseJSON
	 * under renamed keys, and each product becomes an item that starts from subJSonInit defaults.
	 * Any failure, such as a non-numeric productCode, is replaced by an Exception with a fixed
	 * message.
	 */
	String getJSonValues(Map<String, Object> model,
			List<Map<String, Object>> dtlelements, JSONObject json)
			throws Exception {

		try {
			String[] headval = queries.get("INSERT_HEAD_QRY_PARAM").split(",");
			for (int i = 0; i < headval.length; i++) {
				LOGGER.log(Level.INFO, "In Head :-  "+headval[i] + " --- " + model.get(headval[i]));

				String key = headval[i];
				Object val = model.get(headval[i]);
				if(key.equalsIgnoreCase("loginName"))
					loginId =val.toString();
				// map request field names to the sales order field names
				key = key.replaceAll("PoNum", "onlineChildReferenceNo");
				key = key.replaceAll("orderValue", "totalAmount");
				key = key.replaceAll("customerCode", "customerId");
				key = key.replaceAll("address1", "customerAddressLine1");
				key = key.replaceAll("area", "customerArea");
				key = key.replaceAll("remarks", "orderRemarks");
				// The PoNum value fills both reference fields.
				if (key.equals("onlineChildReferenceNo")) {
					json.put("onlineReferenceNo", val);
					json.put("onlineChildReferenceNo", val);
				} else
					json.put(key, val);
			}
			String[] dtlval = queries.get("INSERT_DTL_QRY_PARAM").split(",");
			JSONArray subJSon = new JSONArray();
			for (Map<String, Object> item : dtlelements) {
				JSONObject subObj = subJSonInit();
				JSONObject subObjFreeQty = new JSONObject();
				// These values are taken from earlier keys in the same product, so productCode,
				// sellingPrice and sno must come before freeQty in the parameter list, or the free
				// item gets zeros.
				int prodId=0,rno=0;
				double sellPrice=0;
				for (int i = 0; i < dtlval.length; i++) {
					String key = dtlval[i];
					Object val = item.get(dtlval[i]);
					key = key.replaceAll("sno", "rowNo");
					key = key.replaceAll("freeQty", "freeQty");
					key = key.replaceAll("pack", "iBarU");
					key = key.replaceAll("productCode", "itemId");
					// The lowercase "qty" pattern does not match "freeQty", so free quantity keeps
					// its own key.
					key = key.replaceAll("qty", "quantity");
					key = key.replaceAll("goodsValue", "itemAmount");
					key = key.replaceAll("sellingPrice", "salePrice");
					if(key.equals("itemId")){
						prodId= Integer.parseInt(val.toString());
						subObj.put("itemReferenceCode",prodId);
					}
					if(key.equals("salePrice"))
						sellPrice= Double.parseDouble(val.toString());
					if(key.equals("rowNo"))
						rno= Integer.parseInt(val.toString());
					// A positive free quantity adds a separate item that is appended ahead of the
					// main one. For example, with sno 3 the main item keeps rowNo 3 while rno
					// becomes 4 and the free item gets rowNo 5.
					if((key.equals("freeQty"))&&(Integer.parseInt(val.toString()) > 0)) {
						subObjFreeQty = subJSonInit();
						rno=rno+1;
						subObjFreeQty.put(key, 1);
						subObjFreeQty.put("rowNo", rno+1);
						subObjFreeQty.put("quantity", val);
						subObjFreeQty.put("itemId", prodId);
						subObjFreeQty.put("itemReferenceCode",prodId);
						subObjFreeQty.put("itemMarketPrice",sellPrice);
						subObjFreeQty.put("salePrice",sellPrice);
						subJSon.put(subObjFreeQty);
					}
					// The main item still carries the free quantity under freeQty, beside its own
					// quantity.
					subObj.put(key, val);
					LOGGER.log(Level.INFO, " In dtl :-   "+dtlval[i] + " --- " + item.get(dtlval[i]));
				}
				subJSon.put(subObj);
			}

			// An array replaces the empty orderItems object from initialiseJSON.
			json.put("orderItems", subJSon);
			JSONObject masterMain = new JSONObject();
			// Wrapping under one salesOrder key makes org.json emit a single salesOrder root
			// element, and each array entry becomes a repeated orderItems element.
			masterMain.put("salesOrder",  json);
			return constructXML(masterMain);
		} catch (Exception e) {
			throw new Exception("Error on inserting values in json");
		}
	}

	String constructXML(JSONObject json) throws Exception {
		try {
			String xml = XML.toString(json);
			return xml;
		} catch (Exception e) {
			throw new Exception("Error in constructing xml");
		}
	}

	/**
	 * Gives the XML every header field with a default value, so fields the request does not supply
	 * still appear. Matching request values overwrite these defaults in getJSonValues.
	 */
	JSONObject initialiseJSON() throws Exception {
		try {
			JSONObject reqParam = new JSONObject();
			reqParam.put("orderItems", new JSONObject());
			reqParam.put("onlineReferenceNo", 0);
			reqParam.put("onlineChildReferenceNo", 0);
			reqParam.put("createdAt", getDateTime());
			reqParam.put("status", 80);
			reqParam.put("totalQuantity", 0);
			reqParam.put("totalFreeQty", 0);
			reqParam.put("totalAmount", 0);
			reqParam.put("paymentMode", 0);
			reqParam.put("totalTaxAmount", 0);
			reqParam.put("totalDiscountAmount", 0);
			reqParam.put("shippingId", "");
			reqParam.put("shippingName", "");
			reqParam.put("shippingAddress1", "");
			reqParam.put("shippingAddress2", "");
			reqParam.put("shippingPlace", "");
			reqParam.put("shippingState", "");
			reqParam.put("shippingCountry", "");
			reqParam.put("shippingPincode", "");
			reqParam.put("shippingMobile", "");
			reqParam.put("outletId", 0);
			reqParam.put("shippingEmail", "");
			reqParam.put("shippingCharge", 0);
			reqParam.put("shippingMethod", "");
			reqParam.put("shipmentItems", "");
			reqParam.put("shipmentWeight", "");
			reqParam.put("customerId", "");
			reqParam.put("customerName", "");
			reqParam.put("customerAddressLine1", "");
			reqParam.put("customerAddressLine2", "");
			reqParam.put("customerArea", "");
			reqParam.put("customerCity", "");
			reqParam.put("customerState", "");
			reqParam.put("customerCountry", "");
			reqParam.put("customerPincode", "");
			reqParam.put("customerMobile", "");
			reqParam.put("customerPhone", "");
			reqParam.put("customerEmail", "");
			reqParam.put("orderType", "WEB_SO");
			reqParam.put("itemRemarks", "");
			reqParam.put("locationId", 1);
			reqParam.put("orderRemarks", "");
			reqParam.put("orderPK", "");
			return reqParam;
		} catch (Exception e) {
			throw new Exception("Error on constructing Json object");
		}
	}

	/**
	 * Default fields for one order item, used for both the main item and any free-quantity item.
	 */
	public JSONObject subJSonInit() throws Exception {
		try {
			JSONObject subObj = new JSONObject();
			subObj.put("rowNo", 0);
			subObj.put("itemId", 0);
			subObj.put("salePrice", 0);
			subObj.put("quantity", 0);
			subObj.put("suppliedQty", 0);
			subObj.put("itemAmount", 0);
			subObj.put("freeQty", 0);
			subObj.put("taxPercentage", 0);
			subObj.put("discountPercentage", 0);
			subObj.put("iBarU", 0);
			subObj.put("itemReferenceCode", 0);
			subObj.put("orderPK", "");
			subObj.put("itemMarketPrice", 0);
			return subObj;
		} catch (Exception e) {
			throw new Exception("Error on constructing Json object");
		}
	}

	/**
	 * Formats the current time in the JVM's default time zone with a 24-hour clock. A new
	 * SimpleDateFormat is made on each call because that class is not thread-safe when shared.
	 */
	public static String getDateTime() {
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss",
				Locale.ENGLISH);
		Date date = new Date();
		String strdate = sdf.format(date);
		return strdate;
	}

	/**
	 * Reads the counter row for addon code 805, lowers it by one without going below zero (5
	 * becomes 4, 0 stays 0) and writes the result back. When there is no row, nothing is updated.
	 * Every exception is logged and not rethrown.
	 */
	public void orderCountDeduction() {
		int orderCount=0,orderCountDeductionAddonCode = 805;
		ResultSet addonCurrentOrder = null;

		try {
			addonCurrentOrder = DatabaseUtil.getResultSet(
					"select CURRENT_ORDER_COUNT as orderCount from " +DBPREFIX+
					"ADDON_ORDER_SUMMARY where SKEW_CODE=" + orderCountDeductionAddonCode);
			try {
				if (addonCurrentOrder.next()) {
					orderCount = addonCurrentOrder.getInt(1);
					if (orderCount != 0) {
						orderCount = orderCount - 1;
					}
					LOGGER.info("Order count deduction:::::::::::" + orderCount);
					DatabaseUtil.executeUpdate(getConnection(),"Update " +DBPREFIX+ "ADDON_ORDER_SUMMARY set CURRENT_ORDER_COUNT = " + orderCount+ " where skew_code="+ orderCountDeductionAddonCode);
				} else {
					LOGGER.info("No records to deduct order count:::::::::::");
				}
			} finally {
				// Closes the result set when the lookup returned one; a null result has already
				// failed at next() and is caught by the outer handler.
				if (Collections.singletonList(addonCurrentOrder).get(0) != null) {
					addonCurrentOrder.close();
				}
			}
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "Exception while updating order count", e);

		}
	}

}
