/*
 * Updates an existing sales order by passing the whole request to a stored procedure as XML.
 * processRequest stores the caller's auth token in an instance field. update resolves that token
 * to a user, checks or fills the location, and builds the XML through mapToXml and toXML. It then
 * calls Process_API_Order_Update and parses the XML reply with constructMap. A reply whose status
 * is Success gives the order id; any other reply becomes an InvalidRequestDataException built from
 * its object and errordesc elements.
 */
package com.rennero.ecommerce.handler;

import com.rennero.ecommerce.util.EcommerceUtil;
import com.rennero.smart.api.core.APIRequest;
import com.rennero.smart.api.core.APIResponse;
import com.rennero.smart.api.db.DataAccessException;
import com.rennero.smart.api.db.ResourceDataAccessor;
import com.rennero.smart.api.handler.DefaultAPISave;
import com.rennero.smart.api.metamodel.Attribute;
import com.rennero.smart.api.metamodel.InvalidRequestDataException;
import com.rennero.smart.api.metamodel.RequestData;
import com.rennero.smart.api.metamodel.Segment;
import com.rennero.smart.api.util.APIErrorCodes.Errors;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.commons.lang.StringEscapeUtils;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * DESC - Update the existing sales order
 * 
 * @Logic - The request data is converted to xml and passed to the procedure Process_API_Order_Update(),
 *          which returns the result of the update as xml
 *
 */
public class DeSalesOrderUpdate extends DefaultAPISave {

    private static final Logger LOGGER = Logger.getLogger("DeSalesOrder.class");
    
    private static final String LOCATION_ID = "locationId";

    private static final String SUCCESS = "Success";

    private static final String ID = "id";

    private static final String STATUS = "status";

    private static final String SQL_EXCEPTION = "SQL Exception";

    private static final String INVALID_REQUEST_DATA_EXCEPTION = "Invalid Request Data Exception";

    private static final String OBJECT = "object";

    private static final String ERROR_DESCRIPTION = "errordesc";

    /**
     * DOM gives text nodes this name; constructMap skips them so the whitespace between reply
     * elements is not stored as keys.
     */
    private static final String TEXT = "#text";

    private static final String ANGUALR_CLOSE = ">";

    private static final String ANGUALR_OPEN = "<";

    private static final String FRONT_SLASH = "/";

    private static final String NEW_LINE = "\n";

    /**
     * Root element that wraps the whole request document sent to the procedure.
     */
    private static final String DE_PROCESS_ORDER = "DE_Process_Order";
    
    private static final String DTL = "dtl";
    
    /**
     * Token from the current request's X-Auth-Token header, kept in a field because update's
     * parameters do not include the APIRequest.
     */
    private String apiKey;
    
    public void processRequest(APIRequest apiRequest, APIResponse response) {
      // update reads this field, so it is filled before the request is handed to the inherited
      // processing.
      apiKey = apiRequest.getHeader("X-Auth-Token");
      LOGGER.log(Level.INFO, "REQUEST DATA " + apiRequest.getRawData());
      super.processRequest(apiRequest, response);
    }

    @SuppressWarnings("resource")
    protected String update(ResourceDataAccessor resourceDataAccessor, RequestData requestData) throws DataAccessException,
        InvalidRequestDataException {
        LOGGER.log(Level.INFO, "TRIGGER SALES ORDER UPDATE EVENT");
        Map<String, Object> data = requestData.getData();
        String output = null;
        String userId = null;
        CallableStatement callableStatement = null;
        StringBuilder xml = new StringBuilder();
        int location = 0;
        Connection connection = getConnection();
        try {
            // The token must resolve to a user; a null user rejects the request before any
            // location check or database call.
            userId = EcommerceUtil.getEcommerceUser(apiKey, connection);
            LOGGER.log(Level.INFO, "User::" + userId);
            if (userId == null) {
                throw new InvalidRequestDataException(Errors.UNABLE_TO_PROCESS_REQUEST, "API_KEY", "Invalid API Key");
            }
            location = EcommerceUtil.getUserLocation(userId, connection);
            // A missing locationId is filled with the user's own location, and a given one must
            // equal it. For example, locationId "5" sent by a user whose location is 7 is rejected
            // as Invalid LocationId.
            if (data.get(LOCATION_ID) == null) {
                data.put(LOCATION_ID, location);

            } else if (Integer.parseInt(data.get(LOCATION_ID).toString()) != location) {
                Errors errors = Errors.UNABLE_TO_PROCESS_REQUEST;
                throw new InvalidRequestDataException(errors, "locationId", "Invalid LocationId");
            }
            // Order matters: the root segment's fields come first, then one dtl element per item,
            // all inside a single DE_Process_Order element.
            xml.append(ANGUALR_OPEN).append(DE_PROCESS_ORDER).append(ANGUALR_CLOSE).append(NEW_LINE);
            mapToXml(requestData, xml);
            xml.append(ANGUALR_OPEN).append(FRONT_SLASH).append(DE_PROCESS_ORDER).append(ANGUALR_CLOSE);
            LOGGER.log(Level.INFO, "XML request data:::" + xml.toString());
            // The parameters are the request XML, the resolved user id, and a VARCHAR out
            // parameter whose value is read back as the XML reply after execution.
            callableStatement = connection.prepareCall("call Process_API_Order_Update(?,?,?)");
            callableStatement.setObject(1, xml.toString());
            callableStatement.setString(2, userId);
            callableStatement.registerOutParameter(3, java.sql.Types.VARCHAR);
            callableStatement.execute();
            callableStatement.getMoreResults();
            output = callableStatement.getObject(3).toString();
            LOGGER.log(Level.INFO, "output:::::{0}", output);

        } catch (SQLException se) {
            LOGGER.log(Level.SEVERE, SQL_EXCEPTION, se);
            throw new DataAccessException(SQL_EXCEPTION, se);
        } catch (InvalidRequestDataException irde) {
            LOGGER.log(Level.SEVERE, INVALID_REQUEST_DATA_EXCEPTION, irde);
            throw irde;
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception occured", e);
        }
        LOGGER.log(Level.INFO, "XML response:::" + output);
        Map<String, Object> response;
        try {
            response = constructMap(output);
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Problem while converting json to map", e);
            throw new DataAccessException("Exception", e);
        }
        LOGGER.log(Level.INFO, response.toString());
        // On success the reply holds status and id; otherwise it holds object and errordesc,
        // naming the failing field and the reason.
        if (response.get(STATUS).toString().equals(SUCCESS)) {
            return response.get(ID).toString();
        }
        Errors errors = Errors.INVALID_REQUEST_DATA;
        throw new InvalidRequestDataException(errors, response.get(OBJECT).toString(), response.get(ERROR_DESCRIPTION)
            .toString());

    }

    /**
     * Method to convert response data from stored procedure to map
     * 
     * @param output - string output as xml from stored procedure
     * @return response - response Map
     * @throws IOException - Exception
     * @throws SAXException - Exception
     * @throws ParserConfigurationException - Exception
     */
    private Map<String, Object> constructMap(String output) throws IOException, SAXException, ParserConfigurationException {
        // LinkedHashMap keeps the reply's element order, and the logged map shows that order.
        Map<String, Object> response = new LinkedHashMap<String, Object>();
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        // no DOCTYPE, so no external entities are resolved
        factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        DocumentBuilder newDocumentBuilder = factory.newDocumentBuilder();
        Document parse = newDocumentBuilder.parse(new ByteArrayInputStream(output.getBytes()));
        // Only direct children of the root element are read, each stored as its name mapped to its
        // full text content. For example, <r><status>Success</status><id>42</id></r> gives
        // {status=Success, id=42}.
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
     * Method to convert request data to xml, including the dtl items
     * 
     * @param requestData - request data
     * @param xml - builder the xml is appended to
     */
    private void mapToXml(RequestData requestData, StringBuilder xml) {

        Map<String, Object> data = requestData.getData();
        Segment rootSegment = requestData.getResource().getRootSegment();
        // Item fields come from the resource's dtl segment; the header fields come from the root
        // segment.
        Segment segment = requestData.getResource().getSegment("dtl");

        toXML(data, rootSegment, xml);
        // The item list must be present under dtl. Each entry is written inside its own dtl
        // element, after all the header fields.
        List<Map<String, Object>> orderDtl = (List<Map<String, Object>>) data.get(DTL);
        for (Map<String, Object> orderItem : orderDtl) {

            xml.append(ANGUALR_OPEN).append(DTL).append(ANGUALR_CLOSE);
            toXML(orderItem, segment, xml);
            xml.append(ANGUALR_OPEN).append(FRONT_SLASH).append(DTL).append(ANGUALR_CLOSE).append(NEW_LINE);
        }
    }

    /**
     * Method to convert request data to xml
     * 
     * @param data - request data
     * @param segment - segment whose attributes are written
     * @param xml - builder the xml is appended to
     */
    private void toXML(Map<String, Object> data, Segment segment, StringBuilder xml) {
        // Only attributes declared on the segment are written, in segment order; keys in data with
        // no matching attribute are ignored.
        List<Attribute> attributes = segment.getAttributes();
        String key = null;
        String value = null;
        for (Attribute attribute : attributes) {
            key = attribute.getName();
            // A null or absent value becomes an empty element, such as <remarks/>.
            if (data.get(key) == null) {
                xml.append(ANGUALR_OPEN).append(key).append(FRONT_SLASH).append(ANGUALR_CLOSE).append(NEW_LINE);
            } else {
                // Apostrophes are turned into spaces before XML escaping, so O'Neil & Co becomes O
                // Neil &amp; Co.
                value = data.get(key).toString();
                xml.append(ANGUALR_OPEN).append(key).append(ANGUALR_CLOSE)
                    .append(StringEscapeUtils.escapeXml(value.replaceAll("\\'", " ")));
                xml.append(ANGUALR_OPEN).append(FRONT_SLASH).append(key).append(ANGUALR_CLOSE).append(NEW_LINE);
            }
        }
    }

}
