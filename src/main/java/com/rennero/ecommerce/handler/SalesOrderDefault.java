/*
 * Takes sales-order create requests, fills in customer and item details from the database, checks
 * the data, turns it into a salesOrder XML document and saves it. processRequest adjusts date
 * fields to the tenant time zone when UTC is enabled. It stores the auth token, mode parameter and
 * tenant domain in instance fields, then passes control to the parent save flow. beforeCreate
 * copies customer, shipping and item data and computes totals. create resolves the user and
 * skewCode from the token, validates the order, builds and rewrites the XML, and saves it through
 * a stored procedure or SalesOrderFactory depending on the BaseProduct setting. It turns the XML
 * reply into a map; on "Success" it notifies (new orders only), logs analytics and returns the id.
 */
package com.rennero.ecommerce.handler;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.rennero.ecommerce.model.NotificationServiceAttributes;
import com.rennero.ecommerce.queryGen.QueryGenFactory;
import com.rennero.ecommerce.queryGen.QueryGenInterface;
import com.rennero.ecommerce.transaction.SalesOrderFactory;
import com.rennero.ecommerce.util.EcommerceUtil;
import com.rennero.ecommerce.util.NotificationUtils;
import com.rennero.raymedi.common.util.ConnectionUtil;
import com.rennero.smart.api.core.APIRequest;
import com.rennero.smart.api.core.APIResponse;
import com.rennero.smart.api.db.DataAccessException;
import com.rennero.smart.api.db.ResourceDataAccessor;
import com.rennero.smart.api.handler.DefaultAPISave;
import com.rennero.smart.api.metamodel.Attribute;
import com.rennero.smart.api.metamodel.InvalidRequestDataException;
import com.rennero.smart.api.metamodel.RequestData;
import com.rennero.smart.api.metamodel.Segment;
import com.rennero.smart.api.util.APIErrorCodes;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.commons.lang.StringEscapeUtils;
import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.XML;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * Sales Order API handler.
 * Data validation happens here and processed xml will be passed to sales order factory for further process. 
 * 
 */
public class SalesOrderDefault extends DefaultAPISave{

	/**
	 * One logger shared by every method, including the background thread that sends notifications.
	 */
	private static final Logger LOGGER = Logger.getLogger("SalesOrderDefault.class");
	private static final String SALES_ORDER = "salesOrder";
	private static final String ANGUALR_CLOSE = ">";
	private static final String ANGUALR_OPEN = "<";
	private static final String FRONT_SLASH = "/";
	private static final String STATUS = "status";
	private static final String SUCCESS = "Success";
	private static final String ID = "id";
	private static final String OBJECT = "object";
	private static final String ERROR_DESCRIPTION = "errordesc";
	private static final String SET_ARITHABORT_ON = "SET ARITHABORT ON";
	private static final String TEXT = "#text";
	private static final String LOCATION_ID = "locationId";
	private static final String ORDER_ID = "onlineReferenceNo";
	private static final String SQL_EXCEPTION = "SQL Exception";
	private static final String ORDER_ITEMS = "orderItems";
	private static final String MODIFIERS = "modifiers";
	private static final String NEW_LINE = "\n";
	private static final String TOTAL_QUANTITY = "totalQuantity";
	private static final String QUANTITY = "quantity";
	private static final String QUANTITY_WARNING = "Quantity cannot be negative or zero";
	private static final String MODE = "mode";

	//notification service param
	private static final String NS_URL = "NS_URL";
	private static final String NS_TOKEN = "NS_TOKEN";
	private static final String NS_MSG = "SALESORDER_MSG";
	/**
	 * Overwritten by processRequest when a mode parameter is present. It is passed to the save
	 * routine and the analytics row, and only "new" (any case) triggers a notification.
	 */
	private String mode = "new";
	/**
	 * Filled from the X-Auth-Token header in processRequest; create resolves both the user and
	 * skewCode from it.
	 */
	private String apiKey;
	/**
	 * Set in create from the API key, then reused for the default Channel, the analytics row
	 * (parsed as an int) and the notification type.
	 */
	private String skewCode;

	private static final String PAYMENT_MODE = "paymentMode";
	private static final String PAYMENT_WARNING = "Mode of Payment should not be empty";
	private static final String COD = "COD";
	private static final String CREDIT_CARD = "Credit Card";
	private static final String CREDIT_BILL = "Credit Bill";
	private static final String CHANNEL = "Channel";
	private static final String GFT_CREATE_TIME = "gftCreatedAt";
	private static final String BILL_ORDER_TYPE = "billOrderType";
	private static final String DOMAIN_URL= "domainUrl";
	private static final String DELIVERY_DATE = "deliveryDate";
	private static final String CREATED_DATE = "createdAt";
	private static final String UPDATED_DATE = "updatedAt";

	/**
	 * Tenant domain captured in processRequest and written into the XML as domainUrl; it stays
	 * unchanged when the request has no tenant.
	 */
	private String domainUrl;

	/**
	 * Parses exactly the yyyy-MM-dd HH:mm:ss shape; getDateValueInUTC feeds it only the first 19
	 * characters of a date string.
	 */
	private static final DateTimeFormatter sqlFmt = DateTimeFormat.forPattern("yyyy-MM-dd HH:mm:ss").withOffsetParsed();

	/**
	 * Default error code for the validation failures raised by beforeCreate, create and the SQL
	 * error path.
	 */
	final APIErrorCodes.Errors errors = APIErrorCodes.Errors.UNABLE_TO_PROCESS_REQUEST;

	/**
	 * Looks up the customer, copies name, address and contact fields into both customer* and
	 * shipping* keys, and sets country to "." with a zero shipping charge. It then prices every
	 * order item from the item view and stores the totals. Example: items priced 50 x 2 and 20 x 1
	 * give totalAmount 120.0 and totalQuantity 3.
	 */
	public void beforeCreate(RequestData requestData) 
			throws DataAccessException, InvalidRequestDataException {
		
		Connection connection = getConnection();
		Map<String, Object> rawDataMap = requestData.getData();
		PreparedStatement preparedStatement = null;
		ResultSet rs = null;
		try {
			// A missing customerId makes toString throw NullPointerException, which the
			// SQLException handler below does not catch.
			String customerId = rawDataMap.get("customerId").toString();
			String customerQuery = "select a.code as id,a.name as name,a.street as address1,a.ads as address2,"
					+ "a.location as area,a.place as city,a.vatstate as state,a.pin as pincode,"
					+ "a.phone as mobile,a.email as email from acmas a inner join "
					+ "customerlist on code = cust_code  where cust_code = ?";
			
			preparedStatement = connection.prepareStatement(customerQuery);

			Double totalAmount = 0.0;
			int totalQuantity = 0;

			preparedStatement.setString(1, customerId);
			rs = preparedStatement.executeQuery();

			//only the first matching customer is assigned to the order
			if (rs.next()) {
				rawDataMap.put("customerName", rs.getString("name"));
				rawDataMap.put("customerAddressLine1", rs.getString("address1"));
				rawDataMap.put("customerAddressLine2", rs.getString("address2"));
				rawDataMap.put("customerArea", rs.getString("area"));
				rawDataMap.put("customerCity", rs.getString("city"));
				rawDataMap.put("customerState", rs.getString("state"));
				rawDataMap.put("customerCountry", ".");
				rawDataMap.put("customerPincode", rs.getString("pincode"));
				rawDataMap.put("customerPhone", rs.getString("mobile"));
				rawDataMap.put("customerMobile", rs.getString("mobile"));
				rawDataMap.put("customerEmail", rs.getString("email"));

				//shipping details are filled from the customer data
				rawDataMap.put("shippingId", customerId);
				rawDataMap.put("shippingName", rs.getString("name"));
				rawDataMap.put("shippingAddress1", rs.getString("address1"));
				rawDataMap.put("shippingAddress2", rs.getString("address2"));
				rawDataMap.put("shippingPlace", rs.getString("area"));
				rawDataMap.put("shippingState", rs.getString("state"));
				rawDataMap.put("shippingCountry", ".");
				rawDataMap.put("shippingPincode", rs.getString("pincode"));
				rawDataMap.put("shippingPhone", rs.getString("mobile"));
				rawDataMap.put("shippingMobile", rs.getString("mobile"));
				rawDataMap.put("shippingEmail", rs.getString("email"));

				// Shipping charge and method are fixed here whatever the request carried.
				rawDataMap.put("shippingCharge", "0");
				rawDataMap.put("shippingMethod", "Default");
			} else {
				LOGGER.log(Level.SEVERE, "Customer Id not found in Storeline System - " + customerId);
				throw new InvalidRequestDataException(errors, "customerId", 
						"Customer Id not found in Storeline System - " + customerId);
			}

			// Closes and nulls the customer query objects so the item loop's guards and the
			// finally block do not close them again.
			rs.close();
			preparedStatement.close();
			preparedStatement = null;
			rs = null;

			List<Map<String, Object>> orderItems = (List<Map<String, Object>>) requestData.getData().get(ORDER_ITEMS);
			String itemQuery = "select itemId,itemName,mrp,salePrice,taxPercentage,itemReferenceCode,iBarU"
					+ " from vuOrderItemList where itemId = ?";

			//iterating over the order items starts here
			for (Map<String, Object> orderItem : orderItems) {
				String itemId = orderItem.get("itemId").toString();
				// Each item gets its own statement; the previous iteration's result set and
				// statement are closed before the new one is prepared.
				if (rs != null) rs.close();
				if (preparedStatement != null) preparedStatement.close();
				preparedStatement = connection.prepareStatement(itemQuery);
				preparedStatement.setString(1, itemId);
				rs = preparedStatement.executeQuery();

				if (rs.next()) {
					Double salePrice = rs.getDouble("salePrice");
					// The quantity value must be an Integer object in the map; a Double or String
					// here fails the cast with ClassCastException.
					int quantity = (Integer)orderItem.get(QUANTITY);
					// Example: salePrice 12.5 and quantity 4 give itemAmount 50.0, which is added
					// to totalAmount.
					Double itemAmount = salePrice * quantity;

					orderItem.put("itemName", rs.getString("itemName"));
					orderItem.put("itemReferenceCode", rs.getString("itemReferenceCode"));
					orderItem.put("salePrice", salePrice);
					orderItem.put("itemMarketPrice", rs.getString("mrp"));
					orderItem.put("itemAmount", itemAmount);
					orderItem.put("iBarU", rs.getInt("iBarU"));
					orderItem.put("taxPercentage", rs.getDouble("taxPercentage"));
					// Discount is fixed at zero for every item, whatever the request carried.
					orderItem.put("discountPercentage", 0.0);

					totalQuantity += quantity;
					totalAmount += itemAmount;
				} else {
					LOGGER.log(Level.SEVERE, "Item Id not found in Storeline System - " + itemId);
					throw new InvalidRequestDataException(errors, "itemId", 
							"Item Id not found in Storeline System - " + itemId);
				}
			}
			//iterating over the order items ends here

			rawDataMap.put("totalAmount", totalAmount);
			rawDataMap.put("totalQuantity", totalQuantity);

		} catch (SQLException e) {
			LOGGER.log(Level.SEVERE, "Error while assiging the data", e);
			throw new InvalidRequestDataException(errors, "customerId", "Error while assiging the data :: " + e.getMessage());
		} finally  {
			if (preparedStatement != null) {
				try {
					preparedStatement.close();
				} catch (SQLException e) {
					LOGGER.log(Level.SEVERE, "Exception while closing prepared statement: ", e);
				}
			}

			if (rs != null) {
				try {
					rs.close();
				} catch (SQLException e) {
					LOGGER.log(Level.SEVERE, "Exception while closing result: ", e);
				}
			}
		}
	}

	/**
	 * Runs ahead of the parent save flow. It rewrites date fields in place and records per-request
	 * values in instance fields that create and its helpers read later.
	 */
	@Override
	public void processRequest(APIRequest apiRequest, APIResponse response){
		
		//Store proper timezones id dates
		if(isUtcEnabled()){
			LOGGER.log(Level.INFO, "[ecommerce] UTC Enabled");
			Map<String, Object> rawDataMap;
			String timezoneId = apiRequest.getTenantTimeZoneId();
			
			if(apiRequest.isBulkOperation()){
				List<Map<String, Object>> rawData = (List<Map<String, Object>>)apiRequest.getRawData();
				for(Map<String, Object> values : rawData){
					rawDataMap = values;
					updateUtcValues(rawDataMap,timezoneId);
				}
			}else{
				rawDataMap = (Map<String, Object>)apiRequest.getRawData();
				rawDataMap = updateUtcValues(rawDataMap,timezoneId);
			}
		}
		apiKey=apiRequest.getHeader("X-Auth-Token");
		if(apiRequest.getParameter(MODE) != null)
			mode = apiRequest.getParameter(MODE);
		try {
			// Logs the raw payload as JSON. A serialisation failure is only logged and does not
			// stop the request.
			LOGGER.log(Level.INFO,new ObjectMapper().writeValueAsString(apiRequest.getRawData()));
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "[SalesOrder Json]Unable to log request data", e);
		}

		try{
			// Tenant lookup failures are logged and leave domainUrl as it was.
			if(apiRequest.getTenant() != null){
				domainUrl = apiRequest.getTenant().getDomainName();
			}
		}catch(Exception e){
			LOGGER.log(Level.SEVERE, "[SalesOrder]Unable to get tenant database", e);
		}
		super.processRequest(apiRequest, response);
	}


	/**
	 * Only deliveryDate, createdAt and updatedAt are touched, and only when present. Each becomes
	 * a Joda DateTime, or stays the original string if parsing fails.
	 */
	private Map<String, Object> updateUtcValues(Map<String, Object> rawDataMap, String timezoneId) {

		if(rawDataMap.get(DELIVERY_DATE) != null){
			rawDataMap.put(DELIVERY_DATE,utcOrOriginal(rawDataMap.get(DELIVERY_DATE).toString(),timezoneId));
		}
		if(rawDataMap.get(CREATED_DATE) != null){
			rawDataMap.put(CREATED_DATE,utcOrOriginal(rawDataMap.get(CREATED_DATE).toString(),timezoneId));
		}
		if(rawDataMap.get(UPDATED_DATE) != null){
			rawDataMap.put(UPDATED_DATE,utcOrOriginal(rawDataMap.get(UPDATED_DATE).toString(),timezoneId));
		}
		return rawDataMap;
	}

	/**
	 * Performs the save. Validation errors surface as InvalidRequestDataException, SQL errors as
	 * DataAccessException. A reply whose status is not Success becomes an
	 * InvalidRequestDataException using the reply's object and errordesc values.
	 */
	@Override
	protected String create(ResourceDataAccessor resourceDataAccessor, RequestData requestData)
			throws DataAccessException, InvalidRequestDataException{
		Map<String, Object> data = requestData.getData();
		String output = null;
		String userId = null;
		int location = 0;
		String postData = null;
		StringBuilder xml = new StringBuilder("");
		Connection connection = getConnection();
		try{
			// The API key must map to a user; a null result rejects the request before any data is
			// read.
			userId=EcommerceUtil.getEcommerceUser(apiKey,connection);
			LOGGER.log(Level.INFO,"User::"+userId);
			if(userId == null){
				throw new InvalidRequestDataException(APIErrorCodes.Errors.UNABLE_TO_PROCESS_REQUEST, "API_KEY", "Invalid API Key");
			}

			location=EcommerceUtil.getUserLocation(userId,connection);
			skewCode=EcommerceUtil.getSkewCodeQuery(apiKey,connection);
			// When locationId is absent the user's location is used. When present it must equal
			// that location: user location 5 with a request value of "7" fails as Invalid
			// LocationId.
			if(data.get(LOCATION_ID) == null)
				data.put(LOCATION_ID, location);
			else if(Integer.parseInt(data.get(LOCATION_ID).toString()) != location)
				throw new InvalidRequestDataException(errors,LOCATION_ID,"Invalid LocationId");

			// Channel is only defaulted when missing or empty; it is derived from skewCode.
			if(data.get("Channel") == null || data.get("Channel").toString().isEmpty()){
				data.put("Channel", EcommerceUtil.getType(skewCode));
			}
			
			// Server-local creation time in "yyyy:MM:dd HH:mm:ss", with colons in the date part
			// too.
			data.put(GFT_CREATE_TIME, new SimpleDateFormat("yyyy:MM:dd HH:mm:ss").format(new Date()));

			Object orderItems = data.get(ORDER_ITEMS);
			if(orderItems == null){
				throw new InvalidRequestDataException(errors,ORDER_ITEMS,"Sales-Order Detail missing");
			}
			else{
				List<Map<String,Object>> orderList = (List<Map<String, Object>>) orderItems;
				// Each quantity is parsed as a double, so 0 or -1 is rejected but 0.5 passes this
				// check.
				for(Map<String,Object> item : orderList){	
					if(Double.parseDouble(item.get(QUANTITY).toString()) <= 0)
						throw new InvalidRequestDataException(errors,QUANTITY,QUANTITY_WARNING);
				}
			}

			if(Double.parseDouble(data.get(TOTAL_QUANTITY).toString()) <= 0)
				throw new InvalidRequestDataException(errors,TOTAL_QUANTITY,QUANTITY_WARNING);

			String baseProduct="";
			// If the setting cannot be read, baseProduct stays "", so neither the DE branch nor
			// the order-type lookup in processAttributes applies.
			try {
				baseProduct = ConnectionUtil.getDBConfigProperty("BaseProduct");
			} catch (Exception e) {
				LOGGER.log(Level.SEVERE, "Exception while fetching Db Connection ", e);
			}

			// The XML is wrapped in a single salesOrder root so processAttributes can address its
			// fields through that one JSON key.
			xml.append(ANGUALR_OPEN).append(SALES_ORDER).append(ANGUALR_CLOSE).append(NEW_LINE);
			mapToXml(requestData, xml);
			xml.append(ANGUALR_OPEN).append(FRONT_SLASH).append(SALES_ORDER).append(ANGUALR_CLOSE);

			// Payment mode, domain URL and order type are rewritten before saving, so the saved
			// XML differs from the one just built.
			postData = processAttributes(xml, baseProduct, connection);
			LOGGER.log(Level.INFO,"XML request data:::"+postData);
			// Only the "DE" product saves through the stored procedure; every other value goes
			// through SalesOrderFactory.
			if("DE".equalsIgnoreCase(baseProduct))
				output = callProcedure(postData, connection, userId, mode);
			else
				output = SalesOrderFactory.getObject().saveOrder(postData, userId, mode, connection);
		}catch(SQLException se){
			LOGGER.log(Level.SEVERE, SQL_EXCEPTION, se);
			throw new DataAccessException(SQL_EXCEPTION, se);
		} catch (InvalidRequestDataException irde){
			throw irde;
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "Exception occured",e);
		}
		LOGGER.log(Level.INFO,"XML response:::"+output);
		Map<String, Object> response;
		try {
			// The reply must be XML whose root element's direct children hold status, id, object
			// and errordesc.
			response = constructMap(output);
		} catch(Exception e) {
			LOGGER.log(Level.SEVERE, "Problem while converting xml to map", e);
			throw new DataAccessException("Exception", e);
		}
		LOGGER.log(Level.INFO,response.toString());
		if(response.get(STATUS).toString().equals(SUCCESS)) {
			// Notifications go out only for new orders, but an analytics row is written for every
			// successful save.
			if(mode.equalsIgnoreCase("new"))
				invokeNotificationService(connection, data);
			logAnalytics(connection,postData);
			return response.get(ID).toString();
		}else{
			APIErrorCodes.Errors errors = APIErrorCodes.Errors.INVALID_REQUEST_DATA;
			throw new InvalidRequestDataException(errors, response.get(OBJECT).toString(), 
					response.get(ERROR_DESCRIPTION).toString());
		}
	}

	/**
	 * Reads its values from the XML that was sent, not from the reply. It binds skewCode,
	 * customerMobile, mode, outletId, onlineReferenceNo, totalAmount, Channel and the customer id
	 * as the eight query parameters, in that order. Any failure, such as a missing key or a
	 * non-numeric skewCode, is logged and swallowed, so the saved order id is still returned.
	 */
	private void logAnalytics(Connection connection, String postData) {
		PreparedStatement ps = null;
		try{
			Map<String, Object> response = constructMap(postData);
			// The insert statement text comes from a generator chosen by database type.
			QueryGenInterface genInterface=QueryGenFactory.getDBTypeObj();
			String insertQuery = genInterface.getLogQuery();
			ps = connection.prepareStatement(insertQuery);
			ps.setInt(1, Integer.parseInt(skewCode));
			ps.setString(2, response.get("customerMobile").toString());
			ps.setString(3,mode);
			ps.setString(4, response.get("outletId").toString());
			ps.setString(5, response.get(ORDER_ID).toString());
			ps.setString(6, response.get("totalAmount").toString());
			ps.setString(7, response.get(CHANNEL).toString());
			ps.setString(8, EcommerceUtil.getCustomerId(connection));
			LOGGER.log(Level.INFO, "query is "+ps.toString());
			ps.executeUpdate();
		}catch(Exception e) {
			LOGGER.log(Level.SEVERE, "Problem while inserting into analytics table", e);
		} finally {
			if(ps != null) {
				try {
					ps.close();
				} catch (SQLException e) {
					LOGGER.log(Level.SEVERE, "Exception while closing prepared statement: ", e);
				}
			}
		}
	}

	/**
	 * Converts the XML to org.json form, edits fields under the salesOrder key, and writes it back
	 * to XML. Repeated orderItems elements become a JSON array and are written back as repeated
	 * elements.
	 */
	private String processAttributes(StringBuilder xml, String baseProduct, Connection connection) 
			throws JSONException, InvalidRequestDataException, SQLException {
		
		JSONObject jsonObject = XML.toJSONObject(xml.toString());
		String paymentMode = jsonObject.getJSONObject(SALES_ORDER).getString(PAYMENT_MODE);
		if(paymentMode ==null)
		{
			APIErrorCodes.Errors errors = APIErrorCodes.Errors.UNABLE_TO_PROCESS_REQUEST;	
			throw new InvalidRequestDataException(errors, PAYMENT_MODE, PAYMENT_WARNING);
		}
		// Numeric codes map to labels: "1" to COD, "2" to Credit Card, "3" to Credit Bill. Any
		// other value is kept as sent.
		if(paymentMode.equalsIgnoreCase("1")){
			paymentMode = COD;
		}else if(paymentMode.equalsIgnoreCase("2")){
			paymentMode = CREDIT_CARD;
		}else if(paymentMode.equalsIgnoreCase("3")){
			paymentMode = CREDIT_BILL;
		}
		jsonObject.getJSONObject(SALES_ORDER).put(PAYMENT_MODE, paymentMode);

		//domain url
		jsonObject.getJSONObject(SALES_ORDER).put(DOMAIN_URL, domainUrl);

		//Order id
		if("TruePOS".equalsIgnoreCase(baseProduct) || "ServQuick".equalsIgnoreCase(baseProduct) || "RPOS6".equalsIgnoreCase(baseProduct)){

			// For these three products the order-type name is replaced by the id from the lookup.
			// A value of exactly "{}" is left as it is, and a lookup that returns null rejects the
			// request.
			String billOrderType = jsonObject.getJSONObject(SALES_ORDER).getString(BILL_ORDER_TYPE);
			if(!billOrderType.equalsIgnoreCase("{}")){
				String orderId = EcommerceUtil.getGetOrdertypeId(billOrderType,connection);	
				if(orderId == null){
					APIErrorCodes.Errors errors = APIErrorCodes.Errors.UNABLE_TO_PROCESS_REQUEST;	
					throw new InvalidRequestDataException(errors, BILL_ORDER_TYPE, "Kindly Specify the appropriate Order type to place the sales order");
				}
				jsonObject.getJSONObject(SALES_ORDER).put(BILL_ORDER_TYPE, orderId);
			}
		}
		// The single top-level key salesOrder becomes the root element of the regenerated XML.
		return XML.toString(jsonObject);
	}


	/**
	 * invoke the notification service for the newly created sales order
	 * @param connection database connection used to read the notification settings
	 * @param data sales order data
	 */
	private void invokeNotificationService(final Connection connection, Map<String, Object> data) {
		// Reads the URL, message template, token and customer id from stored settings. A SQL error
		// or a null skewCode ends the method without sending. The send runs on a new thread, so
		// the API response does not wait for it.
		NotificationServiceAttributes nsa = new NotificationServiceAttributes();
		try {
			nsa.setNsUrl(EcommerceUtil.getPropValue(NS_URL, connection));
			nsa.setNsMsg(EcommerceUtil.getPropValue(NS_MSG, connection));
			nsa.setNsToken(EcommerceUtil.getPropValue(NS_TOKEN, connection));
			nsa.setCustomerId(EcommerceUtil.getCustomerId(connection));
			nsa.setSkewCode(skewCode);
			LOGGER.log(Level.INFO, "SKEW CODE" + nsa.getSkewCode());
			if(nsa.getSkewCode() == null) {
				LOGGER.log(Level.SEVERE, "FAILED TO INVOKE THE NOTIFICATION SERVICE DUE TO SKEW CODE IS NOT AVAILABLE" );
				return;
			}

			nsa.setType(EcommerceUtil.getType(nsa.getSkewCode()));

		}catch (SQLException e) {
			LOGGER.log(Level.SEVERE, "FAILED TO INVOKE THE NOTIFICATION SERVICE DUE TO SQL EXCEPTION", e );
			return;
		}

		// Read on the request thread from onlineReferenceNo; the final copies let the anonymous
		// thread class capture the values.
		final String orderId = data.get(ORDER_ID).toString();
		final NotificationServiceAttributes nsa1 = nsa;
		Thread simpleItemsThread = new Thread() {
			@Override
			public void run() {
				triggerNotificationService(nsa1, orderId);
			}
		};
		simpleItemsThread.start();
	}

	/**
	 * make a request to NS and notify admin
	 * @param nsa 
	 */
	private void triggerNotificationService(NotificationServiceAttributes nsa, String orderId) {
		// Fills the template's placeholders. Example: "Order {ORDER_ID} by {ORDER_TYPE}" with
		// orderId A12 and type T becomes "Order A12 by T". The date placeholder uses the send time
		// in yyyy/MM/dd HH:mm:ss form.
		Date date = new Date();
		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
		String message = nsa.getNsMsg();
		if(message != null) {
			message = message.replace("{ORDER_ID}", orderId);
			message = message.replace("{ORDER_DATE}", dateFormat.format(date));
			message = message.replace("{ORDER_TYPE}", nsa.getType());

			nsa.setNsMsg(message);
			NotificationUtils.send(nsa);
		} else
			LOGGER.log(Level.SEVERE, "FAILED TO INVOKE THE NOTIFICATION SERVICE DUE TO NOTIFICATION MSG IS EMPTY" );

	}

	/**
	 * convert the map data to xml
	 * @param requestData apiFramework request object
	 * @param xml string object to append on the return map
	 */
	private void mapToXml(RequestData requestData, StringBuilder xml){

		// Writes root-segment fields first, then one orderItems element per item, then one
		// modifiers element per modifier when present. Only attributes declared in each segment
		// are written, so extra map keys never reach the XML.
		Map<String, Object> data = requestData.getData();
		Segment rootSegment = requestData.getResource().getRootSegment();
		Segment segment = requestData.getResource().getSegment(ORDER_ITEMS);
		toXML(data, rootSegment, xml);

		List<Map<String, Object>> orderItems = (List<Map<String, Object>>) data.get(ORDER_ITEMS);
		for(Map<String, Object> orderItem : orderItems){
			xml.append(ANGUALR_OPEN).append(ORDER_ITEMS).append(ANGUALR_CLOSE);
			toXML(orderItem, segment, xml);
			xml.append(ANGUALR_OPEN).append(FRONT_SLASH).append(ORDER_ITEMS).append(ANGUALR_CLOSE).append(NEW_LINE);
		}

		Object modifiers = data.get(MODIFIERS);
		if(modifiers != null){
			Segment segmentModifier = requestData.getResource().getSegment(MODIFIERS);
			List<Map<String, Object>> modifiersData =  (List<Map<String, Object>> ) modifiers;
			for(Map<String, Object> modifierItem : modifiersData){
				xml.append(ANGUALR_OPEN).append(MODIFIERS).append(ANGUALR_CLOSE);
				toXML(modifierItem, segmentModifier, xml);
				xml.append(ANGUALR_OPEN).append(FRONT_SLASH).append(MODIFIERS).append(ANGUALR_CLOSE).append(NEW_LINE);
			}
		}
	}

	/**
	 *  processing the data for xml using the segment and attributes.
	 */
	private void toXML(Map<String, Object> data, Segment segment, StringBuilder xml) {
		// Follows the segment's attribute order. A missing or null value yields a self-closing
		// element such as <note/>. Other values are turned into strings, apostrophes are replaced
		// by spaces, and the result is XML-escaped: A'B & C becomes A B &amp; C.
		List<Attribute> attributes = segment.getAttributes();
		String key = null, value = null;
		for(Attribute  attribute : attributes){
			key = attribute.getName();
			if(data.get(key) == null){
				xml.append(ANGUALR_OPEN).append(key).append(FRONT_SLASH).append(ANGUALR_CLOSE).append(NEW_LINE);
				continue;
			}
			value = data.get(key).toString();
			xml.append(ANGUALR_OPEN).append(key).append(ANGUALR_CLOSE).append(StringEscapeUtils.escapeXml(value.replaceAll("\\'", " ")));
			xml.append(ANGUALR_OPEN).append(FRONT_SLASH).append(key).append(ANGUALR_CLOSE).append(NEW_LINE);
		}
	}

	/**
	 * call procedure for saving the data to solution base table
	 */
	private String callProcedure(String xml, Connection connection, String userId, String mode) throws SQLException {
		// Calls Sb_Order_Save with the XML, user and mode, and reads the reply XML from the
		// fourth, VARCHAR out parameter after moving past any further results.
		CallableStatement callableStatement = null;
		String output;
		Statement statement = connection.createStatement();
		try{
			callableStatement = connection.prepareCall("call Sb_Order_Save(?,?,?,?)");
			callableStatement.setObject(1, xml);
			callableStatement.setString(2, userId);
			callableStatement.setString(3, mode);
			callableStatement.registerOutParameter(4, java.sql.Types.VARCHAR);
			callableStatement.execute();
			callableStatement.getMoreResults();
			output = callableStatement.getObject(4).toString();
		} finally {
			if(callableStatement != null)
				callableStatement.close();
			statement.close();
		}
		return output;
	}

	/**
	 * construct the map using the string input
	 * @param output string input value
	 * @return Map<String, Object>
	 * @throws IOException
	 * @throws SAXException
	 * @throws ParserConfigurationException
	 */
	private Map<String, Object> constructMap(String output) throws IOException, SAXException, ParserConfigurationException {
		// Keeps only the root element's direct children, skipping #text whitespace nodes. Each
		// child name maps to its full text content, nested text included. Example:
		// <r><status>Success</status><id>9</id></r> gives {status=Success, id=9}. A repeated name
		// keeps the last value in its first position, and a null input throws
		// NullPointerException.
		Map<String, Object> response = new LinkedHashMap<String, Object>();
		DocumentBuilderFactory documentBuilderFactory = DocumentBuilderFactory.newInstance();
		// reject DOCTYPE declarations so no external entities get resolved
		documentBuilderFactory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
		DocumentBuilder newDocumentBuilder = documentBuilderFactory.newDocumentBuilder();
		Document parse = newDocumentBuilder.parse(new ByteArrayInputStream(output.getBytes()));
		NodeList nodeList = parse.getFirstChild().getChildNodes();
		for (int i = 0; i < nodeList.getLength(); i++) {
			Node node = nodeList.item(i);
			if (!TEXT.equals(node.getNodeName())) {
				response.put(node.getNodeName(), node.getTextContent());
			}
		}
		return response;
	}

	/**
	 * Methods to format date based on tenant timezones
	 *
	 */
	private static Object utcOrOriginal(String date, String timeZoneId) {
		// Because of this fallback, a date entry in the map may hold either a DateTime or the
		// original string.
		DateTime utcDate = getDateValueInUTC(date, timeZoneId);
		return utcDate != null ? utcDate : date;
	}

	/**
	 * Needs at least 19 characters and ignores anything after them, such as fractions or offsets.
	 * withZoneRetainFields keeps the same clock fields and only attaches the tenant zone, so
	 * 10:30:00 stays 10:30:00 in that zone. Short input or any parse or zone error returns null.
	 */
	private static DateTime getDateValueInUTC(String date, String timeZoneId) {
		DateTime retDateValue = null;
		try {	
			if(date.length() >= 19){
				DateTime dbDate = DateTime.parse(date.substring(0, 19), sqlFmt);
				retDateValue = dbDate.withZoneRetainFields(DateTimeZone.forID(timeZoneId));
			}
		}catch(Exception e) {
			LOGGER.log(Level.SEVERE, "Exception while parsing date : " + date, e);
		}
		return retDateValue;
	}
}
