/*
 * Holds shared settings and helpers for a file-exchange layer that moves transaction files between
 * sites over FTP or HTTP. Setup methods read the database into static fields, and later calls read
 * those fields back: proxy host and port, the local phone and licence identity with their
 * Blowfish-then-Base64 forms, and process-group directories. setPeerGroupIdentity should run
 * before registerIP, getPeerDetail and getCentralServer, because those read the identity fields,
 * which start empty. Peer addressing runs from getDynamicURL to getPeerDetail, which posts an XML
 * lookup. The returned IP, port and context path are written to ftp_settings and
 * comm_party_detail, where getUrl later builds a destination URL from them.
 */
package com.rennero.common.fw.comm.util;

import com.rennero.common.fw.comm.communication.CommHttpClient;
import com.rennero.raymedi.common.servlet.SchedulerStatusServlet;
import com.rennero.raymedi.common.util.Base64Util;
import com.rennero.raymedi.common.util.BlowFishUtil;
import com.rennero.raymedi.common.util.ConnectionUtil;
import com.rennero.raymedi.common.util.DatabaseUtil;
import com.rennero.raymedi.common.util.SetupConfig;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.UnknownHostException;
import java.sql.Connection;
import java.sql.ResultSet;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.commons.httpclient.methods.multipart.Part;
import org.apache.commons.httpclient.methods.multipart.StringPart;
import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class CmnlUtil {

    /**
     * Platform path separator; extractFileName and extractDir split paths only on this character.
     */
    public static String file_separator = System.getProperty("file.separator");
    public static String encPwd = "<ENCRYPTION_PASSWORD>";
    public static String EncDecPlnTxt = "EXAMPLE CORP,MESSAGING";
    /**
     * Flow codes matching ctm_trans_flow values; getInboundTransactionMap filters on flow 1 and
     * getUrl builds an HTTP URL for flow 2.
     */
    public static int INBOUND_TRANS = 1;
    public static int OUTBOUND_TRANS = 2;
    public static String PEER_GROUP_SITE = "peer.example";
    public static String PEER_REG_CONTEXT = "/PeerGroupDNS/RegisterIP";
    public static String PEER_GET_IP = "/PeerGroupDNS/GetIP";
    public static String PEER_UPLOAD_CONTEXT = "/PeerGroupDNS/upload";
    /**
     * Overwritten by setPeerGroupIdentity according to DatabaseUtil.pos_nt, then sent as
     * CONTEXT_PATH when registering.
     */
    public static String FILE_RECEIVE_CONTEXT = "/RayMedi_HQ/UploadFile";
    /**
     * Empty until setPeerGroupIdentity finds a shop row; the ENC_ pair holds the same values
     * Blowfish-encrypted and Base64-encoded.
     */
    public static String PEER_PHONE_NO = "";
    public static String PEER_LIC_NO = "";
    public static String ENC_PEER_PHONE_NO = "";
    public static String ENC_PEER_LIC_NO = "";
    /**
     * Port announced in the registration request sent by registerIP.
     */
    public static int PEER_GROUP_PORT = 6565;
    public String productCommCode = "1";
    /**
     * Filled by isProxyEnabled and read by checkUrlAlive; an empty value means no proxy is used.
     */
    public static String PROXY_PORT = "";
    public static String PROXY_HOST = "";
    public static int CONNECT_TIMEOUT = 20;
    public static boolean proxyEnable = false;
    /**
     * Copied once when the class is initialised, so later changes to SetupConfig.appDir are not
     * seen here.
     */
    public static String appDir = SetupConfig.appDir;
    /**
     * Filled by setDirectoryInfo with the keys OUTBOUND_DIR, INBOUND_DIR and BACKUP_DIR.
     */
    public static HashMap<String, String> directoryInfo = new HashMap<String, String>();
    /**
     * Cache used by getContactDefault, keyed by identity and licno concatenated with no separator.
     */
    public static HashMap<String, ContactDefaults> contactDefaultMap = new HashMap<String, ContactDefaults>();
    private static Logger logger = Logger.getLogger("CmnlUtil.class");

    /**
     * Copies each mapped process group ID from comm_group_trans_map onto the matching
     * comm_trans_master rows and returns true if at least one UPDATE changed a row. Exceptions are
     * only logged, so the result reports whatever was reached before the failure.
     */
    public boolean updateProcessGroupTransMap(String processGroupID) {
        boolean success = false;
        Connection conExecQry = null;
        ResultSet results = null;
        try {
            StringBuilder condition = new StringBuilder();
            // A null or empty processGroupID empties the condition, so every mapping is copied
            // rather than one group's.
            condition.append(" AND maps.CPGM_PROCESS_GROUP_ID = ").append(processGroupID);
            if (processGroupID == null || "".equals(processGroupID)) {
                condition.setLength(0);
            }
            StringBuilder sqlQuery = new StringBuilder();
            sqlQuery.setLength(0);
            // The not-null tests on trn drop mappings whose transaction has no master row, so the
            // LEFT JOIN returns only matched pairs.
            sqlQuery.append(
                    "SELECT maps.CPGM_PROCESS_GROUP_ID, trn.CTM_TRANS_ID,trn.CTM_TRANS_FLOW from "
                            + "comm_group_trans_map maps LEFT JOIN comm_trans_master trn ON "
                            + "(maps.CTM_TRANS_ID=trn.CTM_TRANS_ID AND maps.CTM_TRANS_FLOW=trn.CTM_TRANS_FLOW) WHERE trn.CTM_TRANS_ID "
                            + "is not null AND trn.CTM_TRANS_FLOW is not null ").append(condition);
            conExecQry = ConnectionUtil.getConnection();
            results = DatabaseUtil.getResultSet(conExecQry, sqlQuery.toString());
            while (results.next()) {
                StringBuilder updateQuery = new StringBuilder();
                updateQuery.setLength(0);
                // Values are appended without quotes, so the IDs and flow must be numeric for the
                // UPDATE to parse.
                updateQuery.append("UPDATE comm_trans_master set CPGM_PROCESS_GROUP_ID=").append(results.getString("CPGM_PROCESS_GROUP_ID"));
                updateQuery.append(" WHERE CTM_TRANS_ID=").append(results.getString("CTM_TRANS_ID"));
                updateQuery.append(" AND  CTM_TRANS_FLOW=").append(results.getString("CTM_TRANS_FLOW"));
                // The UPDATE is not passed conExecQry; the count it returns decides whether
                // success becomes true.
                int status = DatabaseUtil.executeQuery(updateQuery.toString());
                if (status > 0) {
                    success = true;
                }
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE, e.getMessage(), e);
        } finally {
            DatabaseUtil.closeConnection(conExecQry);
            DatabaseUtil.closeStatement(results);
        }
        return success;
    }

    /**
     *
     * @return true if proxy server exists in database.
     */
    public static boolean isProxyEnabled() {

        // The result is true only when both proxy rows were read and both values are non-empty.
        // PROXY_HOST and PROXY_PORT are updated as a side effect even when false is returned.
        boolean proxyStatus = false;
        ResultSet results = null;
        String query = null;
        try {
            // setPosNt refreshes DatabaseUtil.pos_nt, which picks the table read below.
            DatabaseUtil.setPosNt();
            int proxyPropsFound = 0;
            if (!DatabaseUtil.pos_nt) // retail - head office
            {
                // Both queries alias their columns to PROP_VALUE and PROP_NAME, so one loop reads
                // either source.
                query = "select PROP_VALUE,PROP_NAME from hq_properties "
                        + "WHERE PROP_NAME in ('HTTP_PROXY_HOST','HTTP_PROXY_PORT') and PROP_VALUE is not null";
            } else // NT - retail pos
            {
                // ifnull turns a missing entry into an empty string; such a row still counts
                // towards the two rows but then fails the length test.
                query = "SELECT ifnull(NC_TRAN_ENTRY,'') as PROP_VALUE, NC_TRAN_TYPE as PROP_NAME "
                        + " FROM  NT_CONFIG WHERE NC_TRAN_TYPE in ('HTTP_PROXY_HOST','HTTP_PROXY_PORT') ";
            }
            results = DatabaseUtil.getResultSet(query);
            while (results.next()) {
                proxyPropsFound++;
                if ("HTTP_PROXY_HOST".equals(results.getString("PROP_NAME").trim())) {
                    CmnlUtil.PROXY_HOST = results.getString("PROP_VALUE");
                } else if ("HTTP_PROXY_PORT".equals(results.getString("PROP_NAME").trim())) {
                    CmnlUtil.PROXY_PORT = results.getString("PROP_VALUE");
                }
            }
            // Example: host row present but port row absent gives proxyPropsFound 1 and false, yet
            // PROXY_HOST keeps the host just read.
            if (proxyPropsFound == 2 && CmnlUtil.PROXY_HOST.length() > 0 && CmnlUtil.PROXY_PORT.length() > 0) {
                proxyStatus = true;
            }
            return proxyStatus;
        } catch (Exception e) {
            logger.log(Level.SEVERE, e.getMessage(), e);
        } finally {
            DatabaseUtil.closeResultSet(results);
        }
        // Reached only after a caught exception, because the try block returns directly;
        // proxyStatus is false here unless the failure came after it was set.
        logger.log(Level.INFO, "Proxy Enabled : " + proxyStatus);
        return proxyStatus;
    }

    /**
     * Finds the inbound (flow 1) transaction whose file pattern occurs in the source path and
     * writes its details into hsTransDtl in place. The caller owns conExecQry, which is not closed
     * here.
     */
    public void getInboundTransactionMap(Connection conExecQry, String sourceFilePath,
            HashMap<String, String> hsTransDtl) {
        StringBuilder sqlQuery = null;
        ResultSet results = null;
        try {
            sqlQuery = new StringBuilder();
            sqlQuery.setLength(0);
            sqlQuery.append(
                    "select ifnull(ctm_trans_id,'0') TRANS_ID, cpgm_process_group_id  PROCESS_GROUP_ID, "
                            + "CTM_IS_XFW IS_XML_FW, CTM_TRANS_TYPE TRANS_TYPE,   XFW_MASTER_ID MASTER_ID,"
                            + "CTM_PARAM PARAM, CTM_CLASS_NAME CLASS_NAME, CTM_METHOD_NAME METHOD_NAME ");
            // Each pattern has "(.*)" removed and is uppercased, then matched as a substring of
            // the uppercased path. Example: pattern "SALES_(.*)" becomes "SALES_", which occurs in
            // "/IN/SALES_001.XML". Ordering by pattern length, longest first, lets the most
            // specific pattern win.
            sqlQuery.append(" from comm_trans_master where ctm_trans_flow=1 and ");
            if (ConnectionUtil.databaseType == 1) {
                sqlQuery.append(" instr('").append(ConnectionUtil.getEscapeString(sourceFilePath.toUpperCase()));
                sqlQuery.append("',upper(replace(ifnull(ctm_file_pattern,''),'(.*)','')),1) > 0 ").append(
                        "order by length(ctm_file_pattern) desc");

            } else if (ConnectionUtil.databaseType == 0) {
                sqlQuery.append(" instr('").append(ConnectionUtil.getEscapeString(sourceFilePath.toUpperCase()));
                sqlQuery.append("',upper(replace(ifnull(ctm_file_pattern,''),'(.*)',''))) > 0 ").append(
                        "order by length(ctm_file_pattern) desc");
            } else {
                // For other database types the same test uses charindex and len, with the pattern
                // as the first argument.
                sqlQuery.append(" charindex(upper(replace(ifnull(ctm_file_pattern,''),'(.*)','')),'").append(ConnectionUtil.getEscapeString(sourceFilePath.toUpperCase()));
                sqlQuery.append("',1) > 0 ").append("order by len(ctm_file_pattern) desc");
            }
            results = DatabaseUtil.getResultSet(conExecQry, sqlQuery.toString());
            if (results.next()) {
                hsTransDtl.put("TRANS_ID", results.getString("TRANS_ID"));
                hsTransDtl.put("PROCESS_GROUP_ID", results.getString("PROCESS_GROUP_ID"));
                hsTransDtl.put("IS_XML_FW", results.getString("IS_XML_FW"));
                hsTransDtl.put("MASTER_ID", results.getString("MASTER_ID"));
                hsTransDtl.put("PARAM", results.getString("PARAM"));
                hsTransDtl.put("CLASS_NAME", results.getString("CLASS_NAME"));
                hsTransDtl.put("METHOD_NAME", results.getString("METHOD_NAME"));
                hsTransDtl.put("TRANS_TYPE", results.getString("TRANS_TYPE"));
            } else {
                logger.log(Level.INFO, "Invalid Transaction : " + sourceFilePath);
                hsTransDtl.put("TRANS_ID", "0");
                hsTransDtl.put("PROCESS_GROUP_ID", "-1");
                hsTransDtl.put("IS_XML_FW", "");
                hsTransDtl.put("MASTER_ID", "");
                hsTransDtl.put("PARAM", "");
                hsTransDtl.put("CLASS_NAME", "");
                hsTransDtl.put("METHOD_NAME", "");
                hsTransDtl.put("TRANS_TYPE", "");
            }
            // Nulling results after closing keeps the finally block from closing it a second time.
            results.close();
            results = null;
        } catch (Exception e) {
            logger.log(Level.SEVERE, e.getMessage(), e);
            // On failure only these two keys are set; any other keys keep whatever the caller's
            // map already held.
            hsTransDtl.put("TRANS_ID", "0");
            hsTransDtl.put("PROCESS_GROUP_ID", "-1");
        } finally {
            if (results != null) {
                DatabaseUtil.closeStatement(results);
            }
        }
    }

    /**
     * Returns "Connected", "Invalid URL", "Invalid Host", "Unable to connect to host" or an
     * exception message, and never throws.
     */
    public String checkUrlAlive(String uri) {
        String status;
        try {
            if (isNull(uri)) {
                status = "Invalid URL";
                logger.log(Level.SEVERE, "Invalid URL. urlStr=" + uri);
            } else {
                URL tempUrl = new URL(uri);
                // The proxy is set through JVM system properties, so it applies to every later
                // HTTP connection in the process. When no proxy is configured, any earlier setting
                // is cleared.
                if (CmnlUtil.PROXY_HOST != null && CmnlUtil.PROXY_HOST.length() > 0
                        && CmnlUtil.PROXY_PORT != null && CmnlUtil.PROXY_PORT.length() > 0) {
                    System.setProperty("http.proxyHost", CmnlUtil.PROXY_HOST);
                    System.setProperty("http.proxyPort", CmnlUtil.PROXY_PORT);
                } else if (System.getProperty("http.proxyHost") != null && System.getProperty("http.proxyHost").length() > 0) {
                    System.clearProperty("http.proxyHost");
                    System.clearProperty("http.proxyPort");
                }
                HttpURLConnection connection = (HttpURLConnection) tempUrl.openConnection();
                connection.setInstanceFollowRedirects(false);
                connection.setRequestMethod("HEAD");
                connection.setConnectTimeout(5000);
                connection.setReadTimeout(5000);
                // Success means only that the connection opened within 5 seconds; the response
                // code is never read, so an error status still reports "Connected".
                connection.connect();
                status = "Connected";
            }
        } catch (MalformedURLException e) {
            status = "Invalid URL";
            logger.log(Level.SEVERE, "urlStr=" + uri + " " + e.getMessage());
        } catch (UnknownHostException e) {
            status = "Invalid Host";
            logger.log(Level.SEVERE, "urlStr=" + uri + " " + e.getMessage());
        } catch (IOException e) {
            status = "Unable to connect to host";
            logger.log(Level.SEVERE, "urlStr=" + uri + " " + e.getMessage());
        } catch (Exception e) {
            status = e.getMessage();
            logger.log(Level.SEVERE, "urlStr=" + uri + " " + e.getMessage());
        }
        return status;
    }

    /**
     * Looks up the peer's current address and stores it for this contact and process group,
     * returning true only when both UPDATEs were issued. contactDefault must hold a details map
     * for processGroupId; a missing phone number throws before any lookup.
     */
    public boolean getDynamicURL(Connection conn, ContactDefaults contactDefault,
            String identity, String licno, String processGroupId) throws Exception {
        boolean getDynamic = false;
        HashMap<String, String> peerDetailMap = new HashMap<String, String>();
        peerDetailMap.put("PH_NO",
                ((HashMap<String, String>) contactDefault.getCommunicationDetails().get(processGroupId)).get("CONTACT_PG_PHONE"));
        peerDetailMap.put("LIC_NO",
                ((HashMap<String, String>) contactDefault.getCommunicationDetails().get(processGroupId)).get("CONTACT_PG_LICNO"));
        if ("".equals(peerDetailMap.get("PH_NO")) || peerDetailMap.get("PH_NO") == null) {
            throw new Exception("PeerGroup Phone no. is unavailable");
        }
        // getPeerDetail fills STATUS, PEER_IP, PEER_PORT, CONTEXT_PATH and replaces LIC_NO with
        // the licence returned by the service, which may be null.
        getPeerDetail(peerDetailMap);
        if ("1".equals(peerDetailMap.get("STATUS"))) {
            String ip = peerDetailMap.get("PEER_IP");
            String port = peerDetailMap.get("PEER_PORT");
            String retailOutletID = peerDetailMap.get("LIC_NO");
            String contextPath = peerDetailMap.get("CONTEXT_PATH");
            // An empty or null IP, or a null or "0" port, is recorded in nt_attempts with status 1
            // and nothing is updated.
            if ("".equals(ip) || ip == null || "0".equals(port) || port == null) {
                connectionLog(conn, identity, licno, 1, "Invalid IP/Port received from PeerGroup");
                return getDynamic;
            }
            StringBuilder updateQuery = new StringBuilder(200);
            updateQuery.setLength(0);
            // ftp_settings rows are matched on company_code "C" followed by licno, while
            // comm_party_detail uses the bare licno. The licence and context path are written only
            // when the lookup returned them.
            updateQuery.append("update ftp_settings set url = '").append(ConnectionUtil.getEscapeString(ip)).append("', port = '").append(ConnectionUtil.getEscapeString(port)).append("' ");
            if (retailOutletID != null && !"".equals(retailOutletID)) {
                updateQuery.append(", nt_lic='").append(ConnectionUtil.getEscapeString(retailOutletID)).append("'");
            }
            updateQuery.append(" where code='").append(identity).append("' and company_code='C").append(licno).append("'");
            StringBuilder updateQuery2 = new StringBuilder();
            updateQuery2.setLength(0);
            updateQuery2.append("update comm_party_detail set cpd_ip_addr = '").append(ConnectionUtil.getEscapeString(ip)).append("', cpd_port = '").append(ConnectionUtil.getEscapeString(port)).append("' ");
            if (retailOutletID != null && !"".equals(retailOutletID)) {
                updateQuery2.append(", cpd_lic_number='").append(ConnectionUtil.getEscapeString(retailOutletID)).append("'");
            }
            if (contextPath != null && !"".equals(contextPath)) {
                updateQuery2.append(", CPD_CONTEXT_PATH='").append(ConnectionUtil.getEscapeString(contextPath)).append("'");
            }
            updateQuery2.append(" where cpd_contact_id='").append(identity)
                    .append("' and cpd_company_code='").append(licno).append("'");
            updateQuery2.append(" and cpgm_process_group_id=").append(processGroupId);
            DatabaseUtil.executeQuery(conn, updateQuery.toString());
            DatabaseUtil.executeQuery(conn, updateQuery2.toString());
            getDynamic = true;
        } else {
            // A lookup rejected by the service (STATUS "0") is logged with the service's remark
            // and status 0.
            connectionLog(conn, identity, licno, 0, peerDetailMap.get("REMARKS"));
        }
        return getDynamic;
    }

    /**
     * Returns true or throws; it never returns false. Checks run in order: api key present,
     * SPSType present, SPSTypeID present, then api key equal to SD_WS_API_KEY in
     * ERP_ADAPTER_PROPERTIES.
     */
    public boolean checkAxisParams(Connection hqcConn, HashMap<String, String> hsParams) throws Exception {
        String apiKey = hsParams.get("apiKey");
        String spsType = hsParams.get("SPSType");
        String spsTypeId = hsParams.get("SPSTypeID");

        String systemApiKey = DatabaseUtil.getString(hqcConn, "Select PROP_VALUE from ERP_ADAPTER_PROPERTIES WHERE PROP_NAME='SD_WS_API_KEY'");
        // A missing or empty stored key becomes null, so every request then fails the final
        // comparison.
        systemApiKey = (systemApiKey == null || systemApiKey.length() <= 0) ? null : systemApiKey;
        if (apiKey == null) {
            throw new Exception("Authentication Failed... pls provide api key for access service");
        } else if (spsType == null) {
            throw new Exception("SPSType is mandatory. pls specify order type.");
        } else if (spsTypeId == null) {
            throw new Exception("order ID is mandatory. pls specify order ID.");
        } else if (systemApiKey == null || !systemApiKey.equals(apiKey)) {
            throw new Exception("Api Key is invalid.....Authentication failed");
        } else {
            return true;
        }
    }

    /**
     * Posts an XML lookup for peerDtl's PH_NO, which must be non-null, and records the outcome in
     * the same map. STATUS becomes "1" or "0", and REMARKS is set with "0". An empty or null
     * response throws.
     */
    public void getPeerDetail(HashMap<String, String> peerDtl) throws Exception {
        StringBuilder xmlString = new StringBuilder(250);
        String ip = null;
        String port = null;
        String retailOutletID = null;
        String contextPath = null;
        String responseText = null;
        String url = "http://" + PEER_GROUP_SITE + PEER_REG_CONTEXT;
        xmlString.setLength(0);
        xmlString.append("<xml version=\"1.0\">");
        xmlString.append("<LOOKUP><REQUIRED>").append(peerDtl.get("PH_NO").trim()).append("</REQUIRED>");
        // REQUIRED_LICNO is added only when LIC_NO is non-empty; LICNO always carries this site's
        // own licence from setPeerGroupIdentity.
        xmlString.append(peerDtl.get("LIC_NO") != null
                && !"".equalsIgnoreCase(peerDtl.get("LIC_NO"))
                && peerDtl.get("LIC_NO").length() > 0 ? "<REQUIRED_LICNO>" + peerDtl.get("LIC_NO").trim() + "</REQUIRED_LICNO>" : "");
        xmlString.append("<LICNO>").append(CmnlUtil.PEER_LIC_NO).append("</LICNO>");
        xmlString.append("</LOOKUP></xml>");
        CommHttpClient httpClient = new CommHttpClient();
        Part[] requestParts = {
            new StringPart("XMLCONTENT", xmlString.toString())
        };
        responseText = httpClient.urlRequest(url, requestParts, true);
        if (responseText != null && responseText.length() > 0) {
            // Two known error phrases map to fixed remarks. Any other text not starting with
            // "<XML", which is case-sensitive, is passed back as the remark.
            if (responseText.contains("Either your license number not yet")) {
                peerDtl.put("REMARKS", "Invalid credentials. Please verify your PeerGroup credentials");
                peerDtl.put("STATUS", "0");
                return;
            } else if (responseText.contains("Either requested phone no")) {
                peerDtl.put("REMARKS", "Invalid destination credentials. Please verify destination PeerGroup credentials");
                peerDtl.put("STATUS", "0");
                return;
            } else if (!responseText.startsWith("<XML")) {
                peerDtl.put("REMARKS", responseText);
                peerDtl.put("STATUS", "0");
                return;
            }
            if (responseText.contains("<IP>")) {
                ip = responseText.substring(responseText.indexOf("<IP>") + 4, responseText.indexOf("</IP>"));
            }
            if (responseText.contains("<PORT>")) {
                port = responseText.substring(responseText.indexOf("<PORT>") + 6, responseText.indexOf("</PORT>"));
            }
            if (responseText.contains("<LIC_NO>")) {
                retailOutletID = responseText.substring(responseText.indexOf("<LIC_NO>") + 8, responseText.indexOf("</LIC_NO>"));
            }
            if (responseText.contains("<CONTEXT_PATH>")) {
                contextPath = responseText.substring(responseText.indexOf("<CONTEXT_PATH>") + 14, responseText.indexOf("</CONTEXT_PATH>"));
            }
            peerDtl.put("PEER_IP", ip);
            peerDtl.put("PEER_PORT", port);
            peerDtl.put("LIC_NO", retailOutletID);
            peerDtl.put("CONTEXT_PATH", contextPath);
            peerDtl.put("STATUS", "1");
        } else {
            throw new Exception("Invaild response - Could not lookup IP from PeerGroup");
        }
    }

    /**
     * Registers this site with the peer service and returns "Registered", "Invalid response",
     * "Invalid Identity" or the raw response text. HTTP errors propagate, and the connection is
     * closed either way.
     */
    public static String registerIP() throws Exception {
        String resStatus = null;
        String url = null;
        StringBuilder xmlString = null;
        Connection conn = null;
        CmnlUtil cmnlUtil = null;
        String responseText = null;
        try {
            cmnlUtil = new CmnlUtil();
            conn = ConnectionUtil.getConnection();
            url = "http://" + PEER_GROUP_SITE + PEER_REG_CONTEXT;
            xmlString = new StringBuilder(250);
            xmlString.setLength(0);
            xmlString.append("<xml version=\"1.0\">");
            // The IP is always sent as loopback, and the port is PEER_GROUP_PORT.
            xmlString.append("<REGISTER><IP>127.0.0.1</IP><PORT>").append(PEER_GROUP_PORT).append("</PORT>");
            xmlString.append("<IDENTITY>").append(PEER_PHONE_NO).append("</IDENTITY>");
            xmlString.append("<LICNO>").append(PEER_LIC_NO).append("</LICNO>");
            xmlString.append("<CONTEXT_PATH>").append(FILE_RECEIVE_CONTEXT).append("</CONTEXT_PATH>");
            // A device UUID is added only for these two product names.
            if ("NETTRADE".equals(SetupConfig.PRODUCT_NAME) || "WR".equals(SetupConfig.PRODUCT_NAME)) {
                xmlString.append("<DEVICE_UUID>").append(SetupConfig.deviceUUID).append("</DEVICE_UUID>");
            }
            xmlString.append("</REGISTER></xml>");
            CommHttpClient httpClient = new CommHttpClient();
            Part[] requestParts = {
                new StringPart("XMLCONTENT", xmlString.toString())
            };
            responseText = httpClient.urlRequest(url, requestParts, true);
            if (responseText == null || responseText.length() <= 0) {
                cmnlUtil.connectionLog(conn, "0", "1", 1, "Register IP - Invalid response");
                resStatus = "Invalid response";
            } else if (responseText.contains("200  IP Address registered successfully")) {
                resStatus = "Registered";
            } else if (responseText.contains("Invalid Identity")) {
                resStatus = "Invalid Identity";
                cmnlUtil.connectionLog(conn, "0", "1", 1, "Register IP - Invalid Identity");
            } else {
                resStatus = responseText;
                cmnlUtil.connectionLog(conn, "0", "1", 1, "Register IP - Exception - " + responseText);
            }
        } finally {
            DatabaseUtil.closeConnection(conn);
        }
        return resStatus;
    }

    /**
     * Fills peerDtl with the encrypted source identity prepared by setPeerGroupIdentity. The
     * destination contactID is encrypted the same way: Blowfish with the same key, then Base64.
     */
    public void getCentralServer(String contactID, HashMap<String, String> peerDtl) throws Exception {
        try {
            String destinationIdentity = Base64Util.byteArrayToBase64(BlowFishUtil.blowfishEncryption(contactID, "<BLOWFISH_KEY>"));
            peerDtl.put("SRC_IDENTITY", ENC_PEER_PHONE_NO);
            peerDtl.put("SRC_LICNO", ENC_PEER_LIC_NO);
            peerDtl.put("DESTN_IDENTITY", destinationIdentity);
            peerDtl.put("PRIORITY", "1");
        } catch (Exception ex) {
            throw ex;
        }
    }

    /**
     * Reads the local shop's phone and licence into the static identity fields and precomputes
     * their encrypted forms. pos_nt is read but not refreshed here, so DatabaseUtil.setPosNt must
     * already have run.
     */
    public static void setPeerGroupIdentity() {
        StringBuilder sbQuery = null;
        ResultSet results = null;
        Connection conn = null;
        try {
            conn = ConnectionUtil.getConnection();
            sbQuery = new StringBuilder();
            if (DatabaseUtil.pos_nt) {
                CmnlUtil.FILE_RECEIVE_CONTEXT = "/NetTrade/UploadFile";
                sbQuery.setLength(0);
                sbQuery.append("SELECT top 1 msm_rad_lic_no,dlno1 as MSM_SHOP_TEL FROM med_shop_mast,shop_mast order by 1,2");
            } else {
                CmnlUtil.FILE_RECEIVE_CONTEXT = "/RayMedi_HQ/UploadFile";
                sbQuery.setLength(0);
                sbQuery.append("SELECT MSM_RAD_LIC_NO,MSM_SHOP_TEL FROM hq_retail_outlet_info WHERE RETAIL_OUTLET_ID=1 ");
            }
            results = DatabaseUtil.getResultSet(conn, sbQuery.toString());
            // Only the first row is used; when no row exists the fields keep their previous
            // values.
            if (results.next()) {
                CmnlUtil.PEER_PHONE_NO = results.getString("MSM_SHOP_TEL");
                CmnlUtil.PEER_LIC_NO = results.getString("MSM_RAD_LIC_NO");
                CmnlUtil.ENC_PEER_PHONE_NO = Base64Util.byteArrayToBase64(BlowFishUtil.blowfishEncryption(CmnlUtil.PEER_PHONE_NO, "<BLOWFISH_KEY>"));
                CmnlUtil.ENC_PEER_LIC_NO = Base64Util.byteArrayToBase64(BlowFishUtil.blowfishEncryption(CmnlUtil.PEER_LIC_NO, "<BLOWFISH_KEY>"));
            }
        } catch (Exception ex) {
            logger.log(Level.SEVERE, ex.getMessage());
        } finally {
            DatabaseUtil.closeStatement(results);
            DatabaseUtil.closeConnection(conn);
        }
    }

    /**
     * Builds the destination URL for a contact and process group from comm_party_detail,
     * rethrowing any error after logging it. The caller owns conn.
     */
    public String getUrl(Connection conn, String contactID, String licno, String processGroupID, int transFlow) throws Exception {
        String ip = null;
        String port = null;
        String contextPath = null;
        StringBuilder sbQuery = null;
        String url = null;
        try {
            sbQuery = new StringBuilder(200);
            sbQuery.setLength(0);
            sbQuery.append("Select ifnull(cpd_ip_addr,'') as cpd_ip_addr, ifnull(cpd_port,0) as cpd_port,"
                    + "ifnull(cpd_context_path,'') as cpd_context_path from comm_party_detail where ");
            sbQuery.append("cpd_contact_id='").append(contactID).append("' and ");
            sbQuery.append(" cpd_company_code='").append(licno).append("' and cpgm_process_group_id=").append(processGroupID);
            ResultSet sbResults = DatabaseUtil.getResultSet(conn, sbQuery.toString());
            if (sbResults.next()) {
                ip = sbResults.getString("cpd_ip_addr");
                port = sbResults.getString("cpd_port");
                contextPath = sbResults.getString("cpd_context_path");
            }
            sbResults.close();
            if (transFlow == 1) {
                url = "ftp://" + ip;
            } else if (transFlow == 2) {
                url = "http://" + ip + ("80".equals(port) ? "" : ":" + port) + contextPath;
            } else if (transFlow == 8) {
                url = "http://" + PEER_GROUP_SITE + PEER_UPLOAD_CONTEXT;
            } else if (transFlow == 3) {
                url = "https://" + ip + ("80".equals(port) ? "" : ":" + port) + contextPath;
            }
        } catch (Exception ex) {
            logger.log(Level.SEVERE, ex.getMessage(), ex);
            throw ex;
        }
        return url;
    }

    /**
     * Returns the text of the first result element when non-empty; otherwise the sdstatus
     * attribute of the first row element, or "". Example: "<r><result/><row sdstatus="OK"/></r>"
     * yields "OK". A response with no result element fails on item(0), and the error is logged and
     * rethrown.
     */
    public String getAtrributeValue(String xmlResponse) throws Exception {
        String status = "";
        String resultTag = "result";
        String rowTag = "row";
        String statusTag = "sdstatus";
        try {
            DocumentBuilderFactory dbf
                    = DocumentBuilderFactory.newInstance();
            // Do not resolve external entities from the response
            dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
            dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            dbf.setExpandEntityReferences(false);
            DocumentBuilder db = dbf.newDocumentBuilder();
            Document document = db.parse(new InputSource(new StringReader(xmlResponse)));
            NodeList documentNodeList = document.getElementsByTagName(resultTag);
            int totalResults = documentNodeList.getLength();
            Node firstResultNode = documentNodeList.item(0);
            String msg = firstResultNode.getTextContent();
            if (msg != null && msg.length() > 0) {
                status = msg;
            } else {
                documentNodeList = document.getElementsByTagName(rowTag);
                if (documentNodeList.getLength() > 0) {
                    Node node = documentNodeList.item(0);
                    NamedNodeMap attribs = node.getAttributes();
                    Node sdstatus = attribs.getNamedItem(statusTag);
                    if (sdstatus != null) {
                        status = sdstatus.getTextContent();
                    }
                }
            }
        } catch (Exception ex) {
            logger.log(Level.SEVERE, " Method : getAtrributeValue() " + "   Exception : " + ex);
            throw ex;
        }
        return status;
    }

    /**
     * True only for null; an empty string counts as present.
     */
    public boolean isNull(String str) {
        if (str == null) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Returns one map per branch row for the product code, with CONTACT_ID and COMPANY_CODE. The
     * list is empty, never null, when no rows match or the query fails.
     */
    public static ArrayList<HashMap<String, String>> getListOfOutlets(String commCode) {
        StringBuilder sbQuery = null;
        ResultSet results = null;
        Connection conn = null;
        ArrayList<HashMap<String, String>> outletList = new ArrayList<HashMap<String, String>>();
        HashMap<String, String> commDtl = null;
        sbQuery = new StringBuilder();
        sbQuery.setLength(0);
        sbQuery.append("SELECT CBM_CONTACT_ID,CBM_COMPANY_CODE FROM COMM_BRANCH_MASTER WHERE CPM_PRODUCT_CODE=");
        sbQuery.append("'").append(commCode).append("'");
        try {
            conn = ConnectionUtil.getConnection();
            results = DatabaseUtil.getResultSet(conn, sbQuery.toString());
            while (results.next()) {
                commDtl = new HashMap<String, String>();
                commDtl.put("CONTACT_ID", results.getString("CBM_CONTACT_ID"));
                commDtl.put("COMPANY_CODE", results.getString("CBM_COMPANY_CODE"));
                outletList.add(commDtl);
            }
        } catch (Exception ex) {
            logger.log(Level.SEVERE, ex.getMessage());
        } finally {
            DatabaseUtil.closeStatement(results);
            DatabaseUtil.closeConnection(conn);
        }
        return outletList;
    }

    /**
     * Formats the JVM's local clock as yyyy-MM-dd HH:mm:ss in 24-hour time; the database is not
     * queried.
     */
    public String getCrntDbDateTime() throws Exception {

        String strDate = null;
        try {
            Calendar cal = Calendar.getInstance();
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            strDate = sdf.format(cal.getTime());
        } catch (Exception ex) {
            logger.log(Level.SEVERE, " Method : getCrntDbDateTime() " + "   Exception : " + ex);
            throw ex;
        }
        return strDate;
    }

    /**
     * Example: "/data/in/a.xml" gives "a.xml". A path without the platform separator, or null, is
     * returned unchanged.
     */
    public String extractFileName(String filePath) {
        String fileName = filePath;
        if (filePath != null && fileName.contains(file_separator)) {
            File file = new File(filePath);
            fileName = file.getName();
        }
        return fileName;
    }

    /**
     * Keeps the trailing separator, so "/data/in/a.xml" gives "/data/in/". A path without the
     * separator is returned whole.
     */
    public String extractDir(String filePath) {
        String dir = filePath;
        if (filePath != null && dir.contains(file_separator)) {
            dir = dir.substring(0, dir.lastIndexOf(file_separator) + 1);
        }
        return dir;
    }

    /**
     * Reads the stream to end of input in 8192-byte chunks, decoding each with the platform
     * charset, then closes it and returns the trimmed text. Any error is logged and "" is
     * returned.
     */
    public String getResponseAsString(InputStream is) {
        String res = "";
        try {
            BufferedInputStream bis = new BufferedInputStream(is);
            StringBuilder response = new StringBuilder();
            byte[] buffer = new byte[8192];
            int count = bis.read(buffer);
            while (count != -1 && count <= 8192) {
                response.append(new String(buffer, 0, count));
                count = bis.read(buffer);
            }
            bis.close();
            res = response.toString().trim();
        } catch (Exception ex) {
            logger.log(Level.SEVERE, "   Exception : " + ex.getMessage(), ex);
        }
        return res;
    }

    public String encrypt(String plainText, String key) {
        return DynamicEncryptDecrypt.getEncrypted(plainText, key);
    }

    public String decrypt(String encryptedText, String key) {
        return DynamicEncryptDecrypt.getDecrypted(encryptedText, key);
    }

    /**
     * Loads the directories of ConnectionUtil.proccesGroupID into directoryInfo. The map is
     * cleared only when a row is found, so a missing row leaves earlier entries in place.
     */
    public static void setDirectoryInfo() {
        String transDir = null;
        String inboundDir = null;
        String bkDir = null;
        ResultSet results = null;
        StringBuilder sbQuery = new StringBuilder();
        Connection conn = null;
        try {
            conn = ConnectionUtil.getConnection();
            sbQuery.setLength(0);
            sbQuery.append("SELECT CPGM_OUTBOUND_DIR, CPGM_INBOUND_DIR, CPGM_BACKUP_DIR, CPGM_IS_ID_BASED FROM comm_process_group_mast WHERE CPGM_PROCESS_GROUP_ID=").append(ConnectionUtil.proccesGroupID);
            results = DatabaseUtil.getResultSet(conn, sbQuery.toString());
            if (results.next()) {
                transDir = results.getString("CPGM_OUTBOUND_DIR");
                inboundDir = results.getString("CPGM_INBOUND_DIR");
                bkDir = results.getString("CPGM_BACKUP_DIR");
                if (CmnlUtil.directoryInfo.size() > 0) {
                    CmnlUtil.directoryInfo.clear();
                }
                CmnlUtil.directoryInfo.put("OUTBOUND_DIR", transDir);
                CmnlUtil.directoryInfo.put("INBOUND_DIR", inboundDir);
                CmnlUtil.directoryInfo.put("BACKUP_DIR", bkDir);
            } else {
                logger.log(Level.SEVERE, "Unable to find Directory information for process Group : " + ConnectionUtil.proccesGroupID);
            }
        } catch (Exception ex) {
            logger.log(Level.SEVERE, ex.getMessage(), ex);
        } finally {
            DatabaseUtil.closeStatement(results);
            DatabaseUtil.closeConnection(conn);
        }
    }

    /**
     * Appends one row to nt_attempts timestamped with the database's now(). Failures are only
     * logged, so a failed log write never interrupts the caller.
     */
    public void connectionLog(Connection conn, String identity, String licno, int status, String remarks) {
        StringBuilder sbQuery = new StringBuilder(250);
        String remark = "";
        try {
            remark = ConnectionUtil.getEscapeString(remarks);
            // Escaped remarks of 500 characters or more are cut to 499, e.g. 600 characters become
            // 499.
            remark = remark.length() < 500 ? remark : remark.substring(0, 499);
            sbQuery.setLength(0);
            sbQuery.append("insert into nt_attempts(PARTY_CODE,COMPANY_CODE,ATTEMPT_TIME,STATUS,STATUS_DESC) ");
            sbQuery.append(" values('").append(identity).append("','").append(licno).append("',now(),").append(status);
            sbQuery.append(",'").append(remark).append("')");
            DatabaseUtil.executeQuery(conn, sbQuery.toString());
        } catch (Exception ex) {
            logger.log(Level.SEVERE, ex.getMessage());
        }
    }

    /**
     * Returns the cached ContactDefaults for identity plus licno, creating and initialising it on
     * first use. The new instance is cached before doInit runs. If doInit throws, the entry is
     * removed, but the caller still receives the new instance.
     */
    public static ContactDefaults getContactDefault(String identity, String licno) {
        ContactDefaults cntDft = null;
        String key = identity + licno;
        cntDft = contactDefaultMap.get(key);
        if (cntDft == null) {
            cntDft = new ContactDefaults();
            try {
                contactDefaultMap.put(key, cntDft);
                cntDft.doInit(identity, licno);
            } catch (Exception ex) {
                contactDefaultMap.remove(key);
                logger.log(Level.SEVERE, "ERROR: Problem in initialize the ContactDefaults for " + identity);
                logger.log(Level.SEVERE, ex.getMessage(), ex);
            }
        }
        return cntDft;
    }

    /**
     * Drops the cached entry and rebuilds it through getContactDefault. Returns true whenever an
     * entry existed, even if the rebuild's doInit failed, since getContactDefault logs that
     * failure itself.
     */
    public static boolean resetContactDefault(String identity, String licno) {
        boolean status = false;
        try {
            String key = identity + licno;
            ContactDefaults cntDft = contactDefaultMap.get(key);

            if (cntDft != null) {
                contactDefaultMap.remove(key);
                cntDft = getContactDefault(identity, licno);
                status = true;
                logger.log(Level.INFO, "Contact Default reset successful - " + identity);
            } else {
                logger.log(Level.INFO, "Reset Contact Default - Invalid contact - " + identity);
            }
        } catch (Exception ex) {
            logger.log(Level.SEVERE, "ERROR: Problem in reset ContactDefault for " + identity);
            logger.log(Level.SEVERE, ex.getMessage(), ex);
        }
        return status;
    }

    public static void printDetails() {
        logger.log(Level.INFO, "HTTP_PROXY_HOST : " + PROXY_HOST);
        logger.log(Level.INFO, "HTTP_PROXY_PORT : " + PROXY_PORT);
        logger.log(Level.INFO, "PEER_GROUP_PHONE : " + PEER_PHONE_NO);
        logger.log(Level.INFO, "PEER_GROUP_LICNO : " + PEER_LIC_NO);
        logger.log(Level.INFO, "PEER_GROUP_PORT : " + PEER_GROUP_PORT);
        logger.log(Level.INFO, "PEER_GROUP_SITE : " + PEER_GROUP_SITE);
    }

    /**
     * Sends the message as one UDP datagram to loopback port 6464, encoded with the platform
     * charset. No reply is awaited, and errors are only logged.
     */
    public static void notifyNetTrade(String message) {
        DatagramSocket socket = null;
        try {
            socket = new DatagramSocket();
            InetAddress ip = InetAddress.getByName("127.0.0.1");
            final byte[] b1 = message.getBytes();
            DatagramPacket dp1 = new DatagramPacket(b1, b1.length, ip, 6464);
            socket.send(dp1);
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception while notifying NetTrade", e);
        } finally {
            try {
                if (socket != null) {
                    socket.close();
                }
            } catch (Exception e) {
                logger.log(Level.INFO, "Exception", e);
            }
        }
    }

    /**
     * Reschedules five jobs in the FWL_COMM_TRANS group in this order; an exception from one stops
     * the remaining calls and propagates.
     */
    public static void resetCommunicationTrigger() throws Exception {
        SchedulerStatusServlet.processReschedule("Upload_File_Process", "FWL_COMM_TRANS");
        SchedulerStatusServlet.processReschedule("File_Process_Updater", "FWL_COMM_TRANS");
        SchedulerStatusServlet.processReschedule("Auto_File_send", "FWL_COMM_TRANS");
        SchedulerStatusServlet.processReschedule("Register_IP", "FWL_COMM_TRANS");
        SchedulerStatusServlet.processReschedule("Download_Files", "FWL_COMM_TRANS");
    }
}
