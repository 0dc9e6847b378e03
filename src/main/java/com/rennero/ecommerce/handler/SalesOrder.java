/*
 * Saves a sales order submitted through the API and returns the new order's id. processRequest can
 * shift date fields into the tenant's time zone and stores the auth header, request parameters and
 * tenant domain in instance fields. create then validates the order, writes it as XML, normalises
 * payment and order-type values, and saves it through either a factory-provided saver or a stored
 * procedure, chosen by the configured base product. The XML reply is parsed into a map. On success
 * the id is returned, a notification may be sent on a background thread and an analytics row is
 * inserted; otherwise the reply's error fields are raised as an InvalidRequestDataException.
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

public class SalesOrder extends DefaultAPISave {
    private static final Logger LOGGER = Logger.getLogger("SalesOrder.class");
    private static final String SALES_ORDER         = "salesOrder";
    private static final String ANGUALR_CLOSE       = ">";
    private static final String ANGUALR_OPEN        = "<";
    private static final String FRONT_SLASH         = "/";
    private static final String STATUS              = "status";
    private static final String SUCCESS             = "Success";
    private static final String ID                  = "id";
    private static final String OBJECT              = "object";
    private static final String ERROR_DESCRIPTION = "errordesc";
    private static final String SET_ARITHABORT_ON = "SET ARITHABORT ON";
    private static final String TEXT = "#text";
    private static final String LOCATION_ID         = "locationId";
    private static final String ORDER_ID          = "onlineReferenceNo";
    private static final String CUST_MOBILE       = "customerMobile";
    private static final String CUST_PHONE        = "customerPhone";
    private static final String SHIP_MOBILE       = "shippingMobile";
    private static final String SHIP_PHONE        = "shippingPhone";
    private static final String SQL_EXCEPTION = "SQL Exception";
    private static final String ORDER_ITEMS       = "orderItems";
    private static final String MODIFIERS = "modifiers";
    private static final String NEW_LINE          = "\n";
    private static final String TOTAL_QUANTITY    = "totalQuantity";
    private static final String QUANTITY          = "quantity";
    private static final String QUANTITY_WARNING = "Quantity cannot be negative or zero";
    private static final String MODE ="mode";
    private static final String NS_URL = "NS_URL";
    private static final String NS_TOKEN = "NS_TOKEN";
    private static final String NS_MSG = "SALESORDER_MSG";
    /**
     * Save mode forwarded to the save routine and the analytics row; it starts as "new" and is
     * replaced by the mode request parameter when one is given. Only "new" (any case) allows a
     * notification.
     */
    private String mode                   = "new";
    /**
     * Value of the X-Auth-Token header; create resolves the user and the skew code from it.
     */
    private String apiKey;
    /**
     * Looked up from the API key in create. It supplies the default channel, gates notifications
     * and is parsed as an integer for the analytics row.
     */
    private String skewCode;
    private static final String INVOICE_NO = "invoiceNo";
    private static final String PAYMENT_MODE       = "paymentMode";
    private static final String PAYMENT_WARNING = "Mode of Payment should not be empty";
    private static final String COD                    = "COD";
    private static final String CREDIT_CARD        = "Credit Card";
    private static final String CREDIT_BILL        = "Credit Bill";
    private static final String CHANNEL            = "Channel";
    private static final String GFT_CREATE_TIME    = "gftCreatedAt";
    private static final String BILL_ORDER_TYPE    = "billOrderType";
    private static final String ORDER_TYPE         = "orderType";
    private static final String DOMAIN_URL         = "domainUrl";
    private static final String DELIVERY_DATE = "deliveryDate";
    private static final String CREATED_DATE = "createdAt";
    private static final String UPDATED_DATE = "updatedAt";  
    /**
     * Tenant domain name set in processRequest and written into each order as domainUrl.
     */
    private String domainUrl;
    private static final String EDITABLE = "editable";
    /**
     * Passed as the fifth procedure argument for RPOS6 only; starts as "0" and is set to "1" by
     * processAttributes when editable is "true".
     */
    private String isrep                                 = "0";
    /**
     * Value of the editable request parameter; when it is "true" in any case, the order type
     * becomes ESM.
     */
    private String editable                                   = "false";
    /**
     * Used on only the first 19 characters of a date value, so any trailing fraction or offset is
     * cut off before parsing.
     */
    private static final DateTimeFormatter sqlFmt = DateTimeFormat.forPattern("yyyy-MM-dd HH:mm:ss").withOffsetParsed();

    @Override
    public void processRequest(APIRequest apiRequest, APIResponse response) {
        // When UTC handling is on, deliveryDate, createdAt and updatedAt in the raw data are
        // rewritten before the base class handles the request. A bulk request holds a list of maps
        // and a single request holds one map.
        if (isUtcEnabled()) {
            LOGGER.log(Level.INFO, "[ecommerce] UTC Enabled");
            String timezoneId = apiRequest.getTenantTimeZoneId();

            if (apiRequest.isBulkOperation()) {
                List<Map<String, Object>> rawData = (List<Map<String, Object>>) apiRequest.getRawData();
                for (Map<String, Object> rawDataMap : rawData) {
                    // updateUtcValues changes each map in place, so the list needs no rebuilding.
                    rawDataMap = updateUtcValues(rawDataMap, timezoneId);
                }
            } else{
                Map<String, Object> rawDataMap = (Map<String, Object>) apiRequest.getRawData();
                rawDataMap = updateUtcValues(rawDataMap, timezoneId);
            }
        }
        // Stored for create, which rejects the request when no user matches this key.
        apiKey = apiRequest.getHeader("X-Auth-Token");
        if(apiRequest.getParameter(MODE)!=null){
            mode = apiRequest.getParameter(MODE);
        }
        if(apiRequest.getParameter(EDITABLE)!=null){
            editable = apiRequest.getParameter(EDITABLE);
        }
        // Logging the raw data as JSON is best effort; a serialisation failure is logged and the
        // request continues.
        try{
            LOGGER.log(Level.INFO, new ObjectMapper().writeValueAsString(apiRequest.getRawData()));
        }catch (Exception e) {
            LOGGER.log(Level.SEVERE, "[SalesOrder Json]Unable to log request data", e);
        }
        try{
            if (apiRequest.getTenant() != null) {
                domainUrl = apiRequest.getTenant().getDomainName();
            }
        }catch (Exception e) {
            LOGGER.log(Level.SEVERE, "[SalesOrder]Unable to get tenant database", e);
        }
        // Runs after the fields above are set, because create and its helpers read apiKey, mode,
        // editable and domainUrl.
        super.processRequest(apiRequest, response);
    }
    
    /**
     * Each of the three date fields is converted only when present and parseable. A null result
     * from getDateValueInUTC keeps the original value, so a short or malformed date passes through
     * unchanged.
     */
    private Map<String, Object> updateUtcValues(Map<String, Object> rawDataMap, String timezoneId) {
         if (rawDataMap.get(DELIVERY_DATE) != null) {
            DateTime utcDate = getDateValueInUTC(rawDataMap.get(DELIVERY_DATE).toString(), timezoneId);
            if (utcDate != null) {
                rawDataMap.put(DELIVERY_DATE, utcDate);
            }
        }

        if (rawDataMap.get(CREATED_DATE) != null) {
            DateTime utcDate = getDateValueInUTC(rawDataMap.get(CREATED_DATE).toString(), timezoneId);
            if (utcDate != null) {
                rawDataMap.put(CREATED_DATE, utcDate);
            }
        }

        if (rawDataMap.get(UPDATED_DATE) != null) {
            DateTime utcDate = getDateValueInUTC(rawDataMap.get(UPDATED_DATE).toString(), timezoneId);
            if (utcDate != null) {
                rawDataMap.put(UPDATED_DATE, utcDate);
            }
        }
        return rawDataMap;
    }


    /**
     * Saves one order and returns its id. It resolves the user from the API key, fills defaults,
     * validates quantities, builds and adjusts the XML, saves it according to the base product,
     * then parses the XML reply. An SQLException becomes a DataAccessException and an
     * InvalidRequestDataException is rethrown. Any other exception is only logged and leaves
     * output null, so parsing the reply then fails and surfaces as a DataAccessException.
     */
    @Override
    protected String create(ResourceDataAccessor resourceDataAccessor, RequestData requestData)
            throws DataAccessException, InvalidRequestDataException {
        Map<String, Object> data = requestData.getData();
        String output = null;
        String userId = null;
        int location = 0;
        String postData = null;
        StringBuilder xml = new StringBuilder("");
        Connection connection = getConnection();
        
        try {
            userId = EcommerceUtil.getEcommerceUser(apiKey,connection);
            LOGGER.log(Level.INFO, "User::"+userId);            
            if (userId == null) {
                throw new InvalidRequestDataException(APIErrorCodes.Errors.UNABLE_TO_PROCESS_REQUEST,
                        "API_KEY", "Invalid API Key");
            }
            location = EcommerceUtil.getUserLocation(userId, connection);
            skewCode = EcommerceUtil.getSkewCodeQuery(apiKey,connection);
            // putIfAbsent keeps a locationId the caller supplied; only a missing key takes the
            // user's location.
            data.putIfAbsent(LOCATION_ID, location);
            // An absent or empty Channel is filled with the type derived from the skew code.
            if (data.get(CHANNEL) == null || data.get(CHANNEL).toString().isEmpty()) {
                data.put(CHANNEL, EcommerceUtil.getType(skewCode));
            }
            // Unconditionally overwritten with the server's current local time in the yyyy:MM:dd
            // HH:mm:ss pattern.
            data.put(GFT_CREATE_TIME, new SimpleDateFormat("yyyy:MM:dd HH:mm:ss").format(new Date()));
            Object orderItems = data.get(ORDER_ITEMS);
            if(orderItems==null){
                throw new InvalidRequestDataException(APIErrorCodes.Errors.UNABLE_TO_PROCESS_REQUEST,
                        ORDER_ITEMS, "Sales-Order Detail missing");
            }
            // Every item must have a quantity above zero: 0 or -1 throws, 0.5 passes. A missing
            // quantity causes a NullPointerException, which falls into the generic catch below.
            for(Map<String, Object> orderItem : (List<Map<String, Object>>)orderItems) {
                if (Double.parseDouble(orderItem.get(QUANTITY).toString()) <= 0) {
                    throw new InvalidRequestDataException(APIErrorCodes.Errors.UNABLE_TO_PROCESS_REQUEST, QUANTITY,
                            QUANTITY_WARNING);
                }
            }
            // totalQuantity is required and must also be above zero.
            if (Double.parseDouble(data.get(TOTAL_QUANTITY).toString()) <= 0) {
                throw new InvalidRequestDataException(APIErrorCodes.Errors.UNABLE_TO_PROCESS_REQUEST, TOTAL_QUANTITY,
                        QUANTITY_WARNING);
            }
            // The base product stays empty if reading the config fails. When
            // ConnectionUtil.databaseType is 1 it is set to "HQ", whatever the configured value.
            String baseProduct = "";
            try {
                baseProduct = ConnectionUtil.getDBConfigProperty("BaseProduct");
                if(ConnectionUtil.databaseType == 1){
                    baseProduct = "HQ";
                }
                LOGGER.log(Level.INFO, "Base Product is "+baseProduct);
            }
            catch(Exception e) {
                LOGGER.log(Level.SEVERE, "Exception while fetching Db Connection ",e);
            }
            // The salesOrder root element is the one processAttributes reads back by name.
            xml.append(ANGUALR_OPEN).append(SALES_ORDER).append(ANGUALR_CLOSE).append(NEW_LINE);
            mapToXml(requestData, xml);
            xml.append(ANGUALR_OPEN).append(FRONT_SLASH).append(SALES_ORDER).append(ANGUALR_CLOSE);
            // Order id, customer mobile and shipping mobile must be present. Each phone falls back
            // to its mobile when missing or empty; for example, an empty customerPhone is replaced
            // by customerMobile.
            postData = processAttributes(xml, baseProduct, connection,data.get(ORDER_ID).toString(),data.get(CUST_MOBILE).toString(),(data.get(CUST_PHONE)!=null && !data.get(CUST_PHONE).toString().isEmpty())?data.get(CUST_PHONE).toString() : data.get(CUST_MOBILE).toString(),data.get(SHIP_MOBILE).toString(),(data.get(SHIP_PHONE)!=null && !data.get(SHIP_PHONE).toString().isEmpty())?data.get(SHIP_PHONE).toString() : data.get(SHIP_MOBILE).toString());
            LOGGER.log(Level.INFO, "XML request data:::"+postData);
            // DE, RPOS6 and RPOS7 (any case) use the stored procedure. Every other base product,
            // including "HQ" and an empty one, goes through SalesOrderFactory.
            if (!"DE".equalsIgnoreCase(baseProduct)&& !"RPOS6".equalsIgnoreCase(baseProduct) && !"RPOS7".equalsIgnoreCase(baseProduct)) {
                output = SalesOrderFactory.getObject().saveOrder(postData, userId, mode,connection);
            } else{
                output = callProcedure(postData, connection, userId,mode,isrep,baseProduct);
            }
        } catch (SQLException se) {
            LOGGER.log(Level.SEVERE, SQL_EXCEPTION, se);
            throw new DataAccessException(SQL_EXCEPTION, se);
        } catch (InvalidRequestDataException irde) {
            throw irde;
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception occured", e);
        }
        LOGGER.log(Level.INFO, "XML response:::"+output);
        Map<String, Object> response;
        try {
            response = constructMap(output);
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Problem while converting xml to map", e);
            throw new DataAccessException("Exception", e);
        }
        LOGGER.log(Level.INFO, response.toString());
	// The reply must contain a status entry, and only the exact text Success counts as success.
	// Otherwise its object and errordesc entries become the field and message of the exception.
	if (response.get(STATUS).toString().equals(SUCCESS)) {
            // Notifications are sent only for new orders and are skipped for skew code 535.
            if (mode.equalsIgnoreCase("new") && !(skewCode).equalsIgnoreCase("535")) {
               invokeNotificationService(connection, data);
           }
            // The config is read again here, so the "HQ" override above does not apply. TruePOS
            // and ServQuick skip analytics.
            String baseProduct = ConnectionUtil.getDBConfigProperty("BaseProduct");
            if(!baseProduct.equalsIgnoreCase("TruePOS") && !baseProduct.equalsIgnoreCase("ServQuick"))
                logAnalytics(connection, postData);
            return response.get(ID).toString();
        } else {
            throw new InvalidRequestDataException(APIErrorCodes.Errors.INVALID_REQUEST_DATA,
                    response.get(OBJECT).toString(), response.get(ERROR_DESCRIPTION).toString());
        }
    }

    /**
     * Inserts one analytics row built from the XML sent to the save routine, not from the reply.
     * Any error, such as a missing element or a non-numeric skew code, is logged and swallowed, so
     * a saved order is still returned as saved. The statement is closed in finally.
     */
    private void logAnalytics(Connection connection,String postData) {
        PreparedStatement ps = null;
        try  {
            // constructMap flattens the children of the salesOrder root, so order-level elements
            // are read by name. Repeated elements such as orderItems keep only the last one's
            // text.
            Map<String,Object>response = constructMap(postData);
            QueryGenInterface genInterface = QueryGenFactory.getDBTypeObj();
            String insertQuery = genInterface.getLogQuery();
            ps = connection.prepareStatement(insertQuery);
            // The parameter order must match the insert statement that QueryGenFactory returns for
            // the current database type.
            ps.setInt(1, Integer.parseInt(skewCode));
            ps.setString(2, response.get(CUST_MOBILE).toString());
            ps.setString(3, mode);
            ps.setString(4, response.get("outletId").toString());
            ps.setString(5, response.get(ORDER_ID).toString());
            ps.setString(6, response.get("totalAmount").toString());
            ps.setString(7, response.get(CHANNEL).toString());
            ps.setString(8, EcommerceUtil.getCustomerId(connection));
            LOGGER.log(Level.INFO, "query is "+ps.toString());
            ps.executeUpdate();
        } catch (Exception e) {            
            LOGGER.log(Level.SEVERE, "Problem while inserting into analytics table", e);
        } finally {
            if (ps != null) {
                try {
                    ps.close();
                } catch (SQLException e) {
                    LOGGER.log(Level.SEVERE, "Exception while closing prepared statement: ", e);
                }
            }
        }
    }

    /**
     * Converts the built XML to JSON, edits the salesOrder object and converts it back to XML.
     * Payment codes 1, 2 and 3 become COD, Credit Card and Credit Bill; any other value is kept as
     * given.
     */
    private String processAttributes(StringBuilder xml,String baseProduct,Connection connection,String odrId,String custMobile,String custPhone,String shipMobile,String shipPhone) throws JSONException, InvalidRequestDataException, SQLException {
        JSONObject jsonobject = XML.toJSONObject(xml.toString());
	String paymentMode = jsonobject.getJSONObject(SALES_ORDER).getString(PAYMENT_MODE);
        if(paymentMode==null){
            throw new InvalidRequestDataException(APIErrorCodes.Errors.UNABLE_TO_PROCESS_REQUEST, PAYMENT_MODE, PAYMENT_WARNING);
        }
        if (paymentMode.equalsIgnoreCase("1")) {
            paymentMode = COD;
        } else if (paymentMode.equalsIgnoreCase("2")) {
            paymentMode = CREDIT_CARD;
        } else if (paymentMode.equalsIgnoreCase("3")) {
            paymentMode = CREDIT_BILL;
        }
        // The caller's strings for the order id and the four contact numbers, with fallbacks
        // already applied, replace whatever the XML-to-JSON conversion produced for those
        // elements. The order id is also stored as onlineChildReferenceNo.
        jsonobject.getJSONObject(SALES_ORDER).put(ORDER_ID,odrId);
        jsonobject.getJSONObject(SALES_ORDER).put(CUST_MOBILE,custMobile);
        jsonobject.getJSONObject(SALES_ORDER).put(CUST_PHONE,custPhone);
        jsonobject.getJSONObject(SALES_ORDER).put(SHIP_MOBILE,shipMobile);
        jsonobject.getJSONObject(SALES_ORDER).put(SHIP_PHONE,shipPhone);
        jsonobject.getJSONObject(SALES_ORDER).put("onlineChildReferenceNo",odrId);
	jsonobject.getJSONObject(SALES_ORDER).put(PAYMENT_MODE,paymentMode);
	jsonobject.getJSONObject(SALES_ORDER).put(DOMAIN_URL,domainUrl);
	// For TruePOS, ServQuick and RPOS6, billOrderType is resolved to an id: first from Channel,
	// then from the existing billOrderType, and "3" when neither is set or found. For example, a
	// Channel that matches sets its id without reading billOrderType, while two failed lookups
	// give "3".
	if("TruePOS".equalsIgnoreCase(baseProduct) || "ServQuick".equalsIgnoreCase(baseProduct) || "RPOS6".equalsIgnoreCase(baseProduct)) {            
	    String Channel = jsonobject.getJSONObject(SALES_ORDER).getString(CHANNEL);
	    if(!Channel.equalsIgnoreCase("{}")){
                String OrderTypeId = EcommerceUtil.getGetOrdertypeId(Channel,connection);
		if(OrderTypeId != null){
		    jsonobject.getJSONObject(SALES_ORDER).put(BILL_ORDER_TYPE,OrderTypeId);
		}else{
		    String billOrderType = jsonobject.getJSONObject(SALES_ORDER).getString(BILL_ORDER_TYPE);
		    if(!billOrderType.equalsIgnoreCase("{}")){
			String orderId = EcommerceUtil.getGetOrdertypeId(billOrderType,connection);
			if(orderId != null){
			    jsonobject.getJSONObject(SALES_ORDER).put(BILL_ORDER_TYPE,orderId);
			}else{
			    jsonobject.getJSONObject(SALES_ORDER).put(BILL_ORDER_TYPE,"3");
			}
		    }else{
			jsonobject.getJSONObject(SALES_ORDER).put(BILL_ORDER_TYPE,"3");
		    }
		}
	    } else {
                jsonobject.getJSONObject(SALES_ORDER).put(BILL_ORDER_TYPE,"3");
            }
	}if(editable.equalsIgnoreCase("true")){
	    jsonobject.getJSONObject(SALES_ORDER).put(ORDER_TYPE,"ESM");
	    isrep="1";
	}	
	// The single salesOrder key becomes the root element of the returned XML.
	return XML.toString(jsonobject);
    }

    /**
     * Gathers the notification URL, message template, token, customer id and type, then sends on a
     * new thread so the save response does not wait. A null skew code stops here with a log entry.
     * An SQLException from the lookups is logged and not rethrown.
     */
    private void invokeNotificationService(Connection connection, Map<String, Object> data) {
        NotificationServiceAttributes nsa;
        try {
            nsa = new NotificationServiceAttributes();
            nsa.setNsUrl(EcommerceUtil.getPropValue(NS_URL, connection));
            nsa.setNsMsg(EcommerceUtil.getPropValue(NS_MSG, connection));
            nsa.setNsToken(EcommerceUtil.getPropValue(NS_TOKEN, connection));
            nsa.setCustomerId(EcommerceUtil.getCustomerId(connection));
            nsa.setSkewCode(skewCode);
            LOGGER.log(Level.INFO, "SKEW CODE" + nsa.getSkewCode());
            if (nsa.getSkewCode() == null) {
                LOGGER.log(Level.SEVERE, "FAILED TO INVOKE THE NOTIFICATION SERVICE DUE TO SKEW CODE IS NOT AVAILABLE");
                return;
           }
            nsa.setType(EcommerceUtil.getType(nsa.getSkewCode()));
            String orderId = data.get(ORDER_ID).toString();
            NotificationServiceAttributes nsa1 = nsa;
            // The thread is started and never joined, so any failure inside it never reaches the
            // caller.
            Thread simpleItemsThread = new Thread() {
                @Override
                public void run() {
                    triggerNotificationService(nsa1, orderId);
                }
            };
            simpleItemsThread.start();
        } catch (SQLException e) {
            LOGGER.log(Level.SEVERE, "FAILED TO INVOKE THE NOTIFICATION SERVICE DUE TO SQL EXCEPTION", e);
        }
    }

    /**
     * Fills {ORDER_ID}, {ORDER_DATE} and {ORDER_TYPE} in the template. For example, "Order
     * {ORDER_ID} received" with order id A1 becomes "Order A1 received". The date is the server
     * time at send, in yyyy/MM/dd HH:mm:ss. A null template is logged and nothing is sent.
     */
    private void triggerNotificationService(NotificationServiceAttributes nsa, String orderId) {
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
        Date date = new Date();
        String message = nsa.getNsMsg();
        if (message != null) {
            message = message.replace("{ORDER_ID}", orderId);
            message = message.replace("{ORDER_DATE}", dateFormat.format(date));
            message = message.replace("{ORDER_TYPE}", nsa.getType());
            nsa.setNsMsg(message);
            NotificationUtils.send(nsa);
        } else {
            LOGGER.log(Level.SEVERE, "FAILED TO INVOKE THE NOTIFICATION SERVICE DUE TO NOTIFICATION MSG IS EMPTY");
        }
    }

    
    /**
     * Writes the root segment's attributes, then each order item inside its own orderItems element
     * and, if present, each modifier inside its own modifiers element, all before the caller's
     * closing tag. orderItems must be a list; create has already rejected a null one.
     */
    private void mapToXml(RequestData requestData, StringBuilder xml) {
        Map<String, Object> data = requestData.getData();
        Segment rootSegment = requestData.getResource().getRootSegment();
        Segment segment = requestData.getResource().getSegment(ORDER_ITEMS);
        toXML(data, rootSegment, xml);
        List<Map<String, Object>> orderItems = (List<Map<String, Object>>) data.get(ORDER_ITEMS);
        for(Map<String, Object> orderItem : orderItems)
        {
            xml.append(ANGUALR_OPEN).append(ORDER_ITEMS).append(ANGUALR_CLOSE);
            toXML(orderItem, segment, xml);
            xml.append(ANGUALR_OPEN).append(FRONT_SLASH).append(ORDER_ITEMS).append(ANGUALR_CLOSE).append(NEW_LINE);
        }
        Object modifiers = data.get(MODIFIERS);
        if(modifiers != null) {
            Segment segmentModifier = requestData.getResource().getSegment(MODIFIERS);
            List<Map<String, Object>> modifiersData = (List<Map<String, Object>>) modifiers;
            for (Map<String, Object> modifierItem : modifiersData) {
                xml.append(ANGUALR_OPEN).append(MODIFIERS).append(ANGUALR_CLOSE);
                toXML(modifierItem, segmentModifier, xml);
                xml.append(ANGUALR_OPEN).append(FRONT_SLASH).append(MODIFIERS).append(ANGUALR_CLOSE).append(NEW_LINE);
            }
        }
    }

    /**
     * Emits one element per attribute defined in the segment, in segment order, so map keys not
     * defined in the segment are left out. A null value gives an empty self-closing element.
     */
    private void toXML(Map<String, Object> data, Segment segment, StringBuilder xml) {
        List<Attribute> attributes = segment.getAttributes();
        String key = null;
        String value = null;
        for(Attribute attribute : attributes) {
            key = attribute.getName();
            if(data.get(key) == null) {
                xml.append(ANGUALR_OPEN).append(key).append(FRONT_SLASH).append(ANGUALR_CLOSE).append(NEW_LINE);
            } else {
                value = data.get(key).toString();
                // Single quotes become spaces before XML escaping; for example, O'Neil & Co is
                // written as O Neil &amp; Co.
                xml.append(ANGUALR_OPEN).append(key).append(ANGUALR_CLOSE).append(StringEscapeUtils.escapeXml(value.replaceAll("\\'", " ")));
                xml.append(ANGUALR_OPEN).append(FRONT_SLASH).append(key).append(ANGUALR_CLOSE).append(NEW_LINE);
            }
        }
    }


    /**
     * Saves through Sb_Order_Save and returns its fourth parameter, an out parameter, as the reply
     * XML. RPOS6 passes a fifth argument, isrep, while other products pass four. Both statements
     * are closed in finally, even when the call throws.
     */
    private String callProcedure(String xml, Connection connection,
                                 String userId,String mode,String isrep, String product) throws SQLException {
        CallableStatement callableStatement = null;
        Statement statement
                = connection.createStatement();
        String output;
        try {
            if ("RPOS6".equalsIgnoreCase(product)) {
                callableStatement = connection.prepareCall("call Sb_Order_Save(?,?,?,?,?)");
                callableStatement.setObject(1, xml);
                callableStatement.setString(2, userId);
                callableStatement.setString(3, mode);
                callableStatement.registerOutParameter(4, java.sql.Types.VARCHAR);
                callableStatement.setString(5, isrep);
                callableStatement.execute();
                // Moves past any results the call produced before the out parameter is read.
                callableStatement.getMoreResults();
                output = callableStatement.getObject(4).toString();
            } else {
                callableStatement = connection.prepareCall("call Sb_Order_Save(?,?,?,?)");
                callableStatement.setObject(1, xml);
                callableStatement.setString(2, userId);
                callableStatement.setString(3, mode);
                callableStatement.registerOutParameter(4, java.sql.Types.VARCHAR);
                callableStatement.execute();
                callableStatement.getMoreResults();
                output = callableStatement.getObject(4).toString();
            }
        }
        finally {
            if (callableStatement != null){
                callableStatement.close();
            }
            statement.close();
        }
        return output;
    }

    /**
     * Parses reply XML into a map from each child element name of the root to its full text
     * content, in document order, skipping the whitespace text nodes between elements. For
     * example, <r><status>Success</status><id>7</id></r> gives status=Success and id=7; a repeated
     * name keeps the last value.
     */
    private Map<String, Object> constructMap(String output)
            throws IOException, SAXException, ParserConfigurationException {
        Map<String, Object> response = new LinkedHashMap<>();
        DocumentBuilderFactory documentBuilderFactory = DocumentBuilderFactory.newInstance();
        // Reject DOCTYPE declarations so no external entities are resolved
        documentBuilderFactory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        DocumentBuilder newDocumentBuilder = documentBuilderFactory
                .newDocumentBuilder();
        Document parse = newDocumentBuilder
                .parse(new ByteArrayInputStream(output.getBytes()));
        // getFirstChild expects the root element to be the document's first node.
        NodeList nodeList = parse.getFirstChild().getChildNodes();
        for (int i = 0; i < nodeList.getLength(); i++) {
            Node node = nodeList.item(i);
            if (TEXT.equals(node.getNodeName())) {
                continue;
            }
            response.put(node.getNodeName(), node.getTextContent());
        }
        return response;
    }
    
  /**
   * Parses the first 19 characters with sqlFmt and returns a DateTime with the same clock fields
   * in the given zone, so the displayed time stays and the instant changes. A string shorter than
   * 19 characters yields null, as does any parse or zone error, which is logged.
   */
  private static DateTime getDateValueInUTC(String date, String timeZoneId){
        DateTime retDateValue=null;
        try {
            if(date.length() >= 19) {
                DateTime dbDate = DateTime.parse(date.substring(0,19), sqlFmt);
                retDateValue = dbDate.withZoneRetainFields(DateTimeZone.forID(timeZoneId));
            }
        }catch(Exception e){
            LOGGER.log(Level.SEVERE, "Exception while parsing date : "+date, e);
        }
        return retDateValue;
    }

}
