/*
 * Reads sales orders for the user identified by the X-Auth-Token header and rewrites the request's
 * search criteria before the read runs. processRequest stores the token and the withBatch header
 * in fields, then hands control to the base handler. beforeRead uses the token to look up the user
 * id and skew code, and processRead depends on the userId it sets. When withBatch is "true", rows
 * are streamed through SalesOrderReadBatch instead of the base read. When no user was found, the
 * request ends with 403 Forbidden.
 */
package com.rennero.ecommerce.handler;

import com.rennero.ecommerce.util.EcommerceUtil;
import com.rennero.smart.api.core.APIRequest;
import com.rennero.smart.api.core.APIResponse;
import com.rennero.smart.api.core.APISearchHelper;
import com.rennero.smart.api.db.DataAccessException;
import com.rennero.smart.api.handler.DefaultAPIRead;
import com.rennero.smart.api.metamodel.ModelDefinitionException;
import com.rennero.smart.api.metamodel.Resource;
import com.rennero.smart.api.metamodel.Search;
import com.rennero.smart.api.serializer.SerializerInterface;
import com.rennero.smart.api.util.APIDefaults;

import java.io.IOException;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletResponse;

public class SalesOrderRead extends DefaultAPIRead {

    private static final String USER_ID = "userId";

    private static final String IS_OFFLINE_ORDER = "isOfflineOrder";

    private static final String DELIVERY = "enableDelivery";

    /**
     * Joined between an attribute name and a value to build a criterion string, for example
     * "userId==" followed by the user id.
     */
    private static final String EQUALS = "==";

    private static final String BATCH = "withBatch";

    private static final Logger LOGGER = Logger.getLogger("SalesOrderRead.class");

    private String apiKey;

    private String userId;

    private String skewCode;

    /**
     * Replaced in processRequest by the withBatch header, which may be null, so processRead checks
     * for null before comparing.
     */
    private String batch  = "false";
    
    /**
     * Value a caller's enableDelivery or isOfflineOrder criterion must have to count as requested;
     * it is compared as text, ignoring case.
     */
    private static final String TRUE = "1";
    
    private static final String FALSE = "0";

    @Override
    public void processRequest(APIRequest apiRequest, APIResponse response) {
        this.apiKey = apiRequest.getHeader("X-Auth-Token");
        this.batch  = apiRequest.getHeader(BATCH);
        super.processRequest(apiRequest, response);
    }

    /**
     * Resolves the user and skew code from the API key on the handler's connection and wraps SQL
     * failures as DataAccessException. It then edits the search list in place: it removes
     * caller-supplied enableDelivery criteria and isOfflineOrder=1 criteria, then adds the
     * order-type and user criteria chosen from what was removed.
     */
    protected void beforeRead() throws DataAccessException {
        Resource resource = getFilteredResource();
        Connection connection = getConnection();
        try {
            this.userId = EcommerceUtil.getEcommerceUser(this.apiKey, connection);
        } catch (SQLException se) {
            throw new DataAccessException("SQL exception", se);
        }
        List<Search> searchList = getSearchCriteriaList();
        LOGGER.log(Level.INFO, "userid:::::" + this.userId);
        try {
            this.skewCode = EcommerceUtil.getSkewCodeQuery(this.apiKey, connection);
        } catch (SQLException e) {
            throw new DataAccessException("SQL exception", e);
        }
        LOGGER.log(Level.INFO, "skew code:::::" + this.skewCode);
        boolean deliveryOrders = false;

        // With no skew code only a SEVERE log is written, so enableDelivery criteria stay in the
        // list and deliveryOrders stays false.
        if (this.skewCode == null) {
            LOGGER.log(Level.SEVERE, "Invalid User");
        } else {
            // A delivery filter can take effect only for these three skew codes.
            if (skewCode.equalsIgnoreCase("531") || skewCode.equalsIgnoreCase("527")
                    || skewCode.equalsIgnoreCase("514")) {
                // removeIf returns true when at least one enableDelivery criterion with value "1"
                // was removed, so enableDelivery==1 sets deliveryOrders to true. The next line
                // drops any enableDelivery criteria with other values.
                deliveryOrders = searchList.removeIf(
                        search -> search.getAttribute().getName().equalsIgnoreCase(DELIVERY)
                                && search.getValue().toString().equalsIgnoreCase(TRUE));
                searchList.removeIf(search -> search.getAttribute().getName().equalsIgnoreCase(DELIVERY));
            } else {
                // Other skew codes lose every enableDelivery criterion, so deliveryOrders stays
                // false.
                searchList.removeIf(search -> search.getAttribute().getName().equalsIgnoreCase(DELIVERY));
            }
        }
        // Only isOfflineOrder criteria whose value is "1" are removed and flagged; an
        // isOfflineOrder==0 criterion from the caller stays in the list.
        boolean syncOfflineOrder = searchList.removeIf(search -> search.getAttribute().getName()
                .equalsIgnoreCase(IS_OFFLINE_ORDER) && search.getValue().toString().equalsIgnoreCase(TRUE));

        // The two flags pick one of four criterion sets. Only the last two branches filter on
        // userId, so delivery requests are not limited to the caller's own orders.
        if (syncOfflineOrder && deliveryOrders) {
            // for delivery orders reqd all offline orders and delivery orders
            searchList.add(APISearchHelper.getSearchCriteria(IS_OFFLINE_ORDER + EQUALS + TRUE, resource,
                    APIDefaults.isUtcEnabled(), "OR"));
            searchList.add(APISearchHelper.getSearchCriteria(IS_OFFLINE_ORDER + EQUALS + FALSE, resource,
                    APIDefaults.isUtcEnabled(), "OR"));
        } else if (!syncOfflineOrder && deliveryOrders) {
            // for delivery orders reqd all online orders and delivery orders
            searchList.add(APISearchHelper.getSearchCriteria(IS_OFFLINE_ORDER + EQUALS + FALSE, resource,
                    APIDefaults.isUtcEnabled(), "AND"));
        } else if (syncOfflineOrder) {
            // Offline sync without delivery asks for offline orders or the caller's own orders,
            // both added with the "OR" connector.
            searchList.add(APISearchHelper.getSearchCriteria(IS_OFFLINE_ORDER + EQUALS + TRUE, resource,
                    APIDefaults.isUtcEnabled(), "OR"));
            searchList.add(APISearchHelper.getSearchCriteria(USER_ID + EQUALS + this.userId, resource,
                    APIDefaults.isUtcEnabled(), "OR"));
        } else {
            // With neither flag, only the caller's own orders are requested, added with the "AND"
            // connector.
            searchList.add(APISearchHelper.getSearchCriteria(USER_ID + EQUALS + this.userId, resource,
                    APIDefaults.isUtcEnabled(), "AND"));
        }

    }

    @Override
    protected void processRead(APIRequest request, APIResponse response)
            throws IOException, SQLException, DataAccessException, ModelDefinitionException {

        // userId is null when beforeRead found no user for the API key; an HTTP response then gets
        // 403 and nothing is read.
        if (this.userId == null) {
            ServletResponse servletResponse = response.getResponse();

            if (servletResponse instanceof HttpServletResponse) {
                HttpServletResponse hres = (HttpServletResponse) servletResponse;
                hres.sendError(HttpServletResponse.SC_FORBIDDEN);
                return;
            }
        } else {
            // The header is compared ignoring case; any other value, or no header, falls through
            // to the base read.
            if ((batch != null)&& "true".equalsIgnoreCase(batch)) {
                SerializerInterface serializer = response.getSerializer();
                if (serializer == null) {
                    LOGGER.log(Level.SEVERE, "Null serializer found for request" + request.getPathInfo());
                    throw new DataAccessException("Null serializer found");
                } else {
                    // Status 200 is set before any data is streamed through the serializer.
                    response.setStatus(HttpServletResponse.SC_OK);
                    SalesOrderReadBatch trda = new SalesOrderReadBatch(getFilteredResource(), getConnection());

                    // Both the serializer and the batch reader are closed in finally, even when
                    // the read throws.
                    try {
                        trda.read(serializer, getSearchCriteriaList(), request.getFields(), request.getOrderBy(),
                                request.getPage(), request.getLimit(), request.isSearchById(), request.getAlias(),
                                getTimeZoneId(), response);
                    } finally {
                        serializer.close();
                        trda.close();
                    }
                }

            }  else {
                super.processRead(request, response);
            }
        }

    }

}
