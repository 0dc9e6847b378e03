/*
 * Records a reprint request. create checks printNo and counterName, then looks up the print
 * profile mapped to the counter. It then runs the configured CREATE_REPRINT_QRY with printNo,
 * disableAutocut, a connection string built from ConnectionUtil settings, the host's system name
 * and the profile id. Validation errors pass through unchanged, any other failure becomes a
 * DataAccessException, and success returns the literal "success" as the resource id.
 */
package com.rennero.sellquick.sales.handler;

import com.rennero.raymedi.common.util.ConnectionUtil;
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
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

public class Reprint extends DefaultAPISave {

    private static final Logger LOGGER = Logger.getLogger("Reprint.class");

    private Map<String, String> saveQueries = new HashMap<>();

    private String ProfileId = "profileId";
    private String PrintNo = "printNo";
    private String disableAutocut = "disableAutocut";
    private String ConnectionString = "ConnectionString";
    private String PrinterId = "PrinterId";
    private String SystemName = "SystemName";
    private String ComputerName = "COMPUTERNAME";
    private String HostName = "HOSTNAME";
    private String CounterName = "counterName";
    private String PrintProfileQuery = "select CN_PROFILE_CODE as ID from counter_name where cn_ctr_code = :counterName";

    @Override
    public void processRequest(APIRequest request, APIResponse response) {
        super.processRequest(request, response);
    }

    @Override
    protected String create(ResourceDataAccessor resourceDataAccessor, RequestData requestData)
            throws DataAccessException, InvalidRequestDataException {
        try {
            Map<String, Object> data = requestData.getData();
            // constructParams runs first, so a missing or empty printNo is reported before a
            // missing counterName.
            Map<String, Object> params = new HashMap<>(constructParams(data));
            Connection connection = getConnection();
            if (!data.containsKey(CounterName) || data.get(CounterName) == null) {
                throw new InvalidRequestDataException(APIErrorCodes.Errors.VALIDATION_FAILED, PrintNo, "Counter Name is mandatory");
            }
            // recordExists returns the profile code selected as ID, and 0 means the counter has no
            // profile mapped.
            int profileId = SalesCommonUtil.recordExists(connection, PrintProfileQuery, data,
                    new String[]{CounterName});
            if (profileId == 0) {
                throw new InvalidRequestDataException(APIErrorCodes.Errors.NO_RECORDS, CounterName, "Kindly map print profile for counter in Mobile Device Counters and proceed.");
            }
            params.put(ProfileId, profileId);
            // The save queries are loaded here on each create call.
            saveQueries = getSaveQueries();
            LOGGER.log(Level.INFO, saveQueries.get("CREATE_REPRINT_QRY"));
            SalesCommonUtil.executeUpdate(connection, saveQueries.get("CREATE_REPRINT_QRY"), params);
        } catch (InvalidRequestDataException e) {
            LOGGER.log(Level.WARNING, e.getMessage());
            throw e;
        } catch (Exception e) {
            LOGGER.log(Level.WARNING, e.getMessage());
            throw new DataAccessException(e.getMessage());
        }
        return "success";
    }

    /**
     * printNo must be a String, or the cast throws ClassCastException, which create turns into a
     * DataAccessException. disableAutocut is copied as is and is null when absent.
     */
    private Map<String, Object> constructParams(Map<String, Object> data) throws InvalidRequestDataException {
        Map<String, Object> params = new HashMap<>();
        if (data.containsKey(PrintNo) && data.get(PrintNo) != null) {
            String temp = (String) data.get(PrintNo);
            if (temp.isEmpty()) {
                throw new InvalidRequestDataException(APIErrorCodes.Errors.VALIDATION_FAILED, PrintNo, "PrintNo cannot be empty");
            }
            params.put(PrintNo, data.get(PrintNo));
            params.put(ConnectionString, getConnectionString());
            params.put(SystemName, getSystemName());
            params.put(disableAutocut, data.get(disableAutocut));
        } else {
            throw new InvalidRequestDataException(APIErrorCodes.Errors.VALIDATION_FAILED, PrintNo, "PrintNo is mandatory");
        }
        return params;
    }

    /**
     * Joins ConnectionUtil's static user name, password and database name into a
     * semicolon-separated connection string with a fixed provider and data source.
     */
    private String getConnectionString() {

        String userName = ConnectionUtil.userName;
        String password = ConnectionUtil.password;
        String initialDatabase = ConnectionUtil.db_name;

        String ConnString = "Provider=sqloledb.1;Persist Security Info=true; User id=" + userName + ";password=" + password + ";Initial Catalog=" + initialDatabase + ";data source=.\\gft";

        return ConnString;
    }

    /**
     * Tries COMPUTERNAME first, then HOSTNAME, and falls back to a single space, so the SystemName
     * parameter is never null.
     */
    private String getSystemName() {
        String systemName;
        Map<String, String> env = System.getenv();
        if (env.containsKey(ComputerName)) {
            systemName = env.get(ComputerName);
        } else if (env.containsKey(HostName)) {
            systemName = env.get(HostName);
        } else {
            systemName = " ";
        }
        return systemName;
    }

}
