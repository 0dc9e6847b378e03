/*
 * Fetches pending files from the peer-group server over multipart HTTP POST and hands each one to
 * the local import folder with a row in comm_recv_zipfiles. download() takes a lock, opens the
 * shared database connection and calls sendDownloadRequest with index -1. The list response fills
 * the static downloadedFiles list, and each entry is then requested with phase 0 and streamed to
 * disk by saveDownloadedFile. That method in turn calls sendDownloadRequest with phase 1 to report
 * completion and move the file. All state is static, so the list, connection and URL are shared by
 * every caller during one cycle.
 */
package com.rennero.common.fw.comm.communication;

import com.rennero.common.fw.comm.util.CmnlUtil;
import com.rennero.raymedi.common.nettrade.NetTradeUtil;
import com.rennero.raymedi.common.util.ConnectionUtil;
import com.rennero.raymedi.common.util.DatabaseUtil;
import com.rennero.raymedi.common.util.SetupConfig;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.PrintWriter;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.locks.ReentrantLock;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathFactory;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.methods.PostMethod;
import org.apache.commons.httpclient.methods.multipart.MultipartRequestEntity;
import org.apache.commons.httpclient.methods.multipart.Part;
import org.apache.commons.httpclient.methods.multipart.StringPart;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class FileDownload {
    private static Logger logger = Logger.getLogger("FileDownload.class");

    /**
     * Built once at class load from the site value current at that moment; main rebuilds it after
     * reading a site override, and no other code shown here changes it.
     */
    private static String downloadUrl = "http://" + CmnlUtil.PEER_GROUP_SITE + "/PeerGroupDNS/download";

    /**
     * Each map holds FNAME and UPLOADID from the list response, plus TMPFILE once saved; entries
     * are addressed by position, so the list must not change while a cycle runs.
     */
    private static ArrayList<HashMap<String, String>> downloadedFiles = new ArrayList<HashMap<String, String>>();
    private static final CmnlUtil cmnlUtil = new CmnlUtil();

    private static final String fileSeparator = System.getProperty("file.separator");

    /**
     * Held across a whole download cycle and read by isDownloadInProgress as the busy flag.
     */
    public static ReentrantLock downloadSyncLock = new ReentrantLock();

    /**
     * Set by download() and closed in its finally; connectionLog calls and the phase 1 insert use
     * whichever connection the current cycle opened.
     */
    private static Connection connection = null;

    private static String downloadDir = NetTradeUtil.getDownloadDir();

    static {
        // Creates the download folder at class load so the first save has a target; mkdirs also
        // creates missing parent folders.
        File f = new File(downloadDir);
        if (!f.exists()) {
            f.mkdirs();
        }
    }

    // downloadIndex -1 requests the pending file list; phase 0 downloads a file,
    // phase 1 reports it as completed and moves it to the import folder, phase 2 reports it as corrupted
    private static void sendDownloadRequest(int downloadIndex, int phase, PrintWriter printWriter) {
        String result = "";

        HttpClient httpClient = new HttpClient();
        PostMethod filePost = new PostMethod(downloadUrl);

        try {
            logger.log(Level.INFO, "Connection Timeout : " + CmnlUtil.CONNECT_TIMEOUT);
            // The timeout setting is in seconds, so a value of 30 gives 30000 ms for both
            // connecting and each socket read; the receive buffer asks for 4 × 1024 × 1024 =
            // 4194304 bytes.
            httpClient.getHttpConnectionManager().getParams().setConnectionTimeout(CmnlUtil.CONNECT_TIMEOUT * 1000);
            httpClient.getHttpConnectionManager().getParams().setSoTimeout(CmnlUtil.CONNECT_TIMEOUT * 1000);
            httpClient.getHttpConnectionManager().getParams().setReceiveBufferSize(4 * 1024 * 1024);

            // The proxy is set only when host and port are both non-empty; a non-numeric port
            // makes parseInt throw, which the outer catch reports as a failed download.
            if (CmnlUtil.PROXY_HOST != null && CmnlUtil.PROXY_HOST.length() > 0) {
                if (CmnlUtil.PROXY_PORT != null && CmnlUtil.PROXY_PORT.length() > 0) {
                    httpClient.getHostConfiguration().setProxy(CmnlUtil.PROXY_HOST,
                            Integer.parseInt(CmnlUtil.PROXY_PORT));
                }
            }

            String uploadId = "0";
            // The list request sends UPLOADID "0"; later phases send the id parsed for that entry.
            if (downloadIndex == -1) {
                uploadId = "0";
            } else {
                logger.log(Level.INFO, "Downloading file : " + downloadedFiles.get(downloadIndex));
                uploadId = downloadedFiles.get(downloadIndex).get("UPLOADID");
            }

            List<Part> parts = new ArrayList<Part>();
            parts.add(new StringPart("SRC_IDENTITY", CmnlUtil.ENC_PEER_PHONE_NO));
            parts.add(new StringPart("SRC_LICNO", CmnlUtil.ENC_PEER_LIC_NO));
            parts.add(new StringPart("UPLOADID", uploadId));

            // Only these two product names add the device UUID to the request.
            if ("NETTRADE".equals(SetupConfig.PRODUCT_NAME) || "WR".equals(SetupConfig.PRODUCT_NAME)) {
                parts.add(new StringPart("DEVICE_UUID", SetupConfig.deviceUUID));
            }

            // Phase 0 and the list request send no STATUS part.
            if (phase == 1) {
                parts.add(new StringPart("STATUS", "Completed"));
            } else if (phase == 2) {
                parts.add(new StringPart("STATUS", "Corrupted"));
            }

            Part[] filePostData = new Part[parts.size()];
            parts.toArray(filePostData);

            filePost.setRequestEntity(new MultipartRequestEntity(filePostData, filePost.getParams()));

            // Any code other than 200 is printed and logged with no retry, and nothing in the list
            // is downloaded.
            int resultCode = httpClient.executeMethod(filePost);
            if (resultCode == 200) {
                if (downloadIndex == -1) {
                    result = filePost.getResponseBodyAsString();
                    try {
                        logger.log(Level.INFO, "PeerGroup File download response : " + result);

                        // Checks run in this order on plain substrings, so a body containing both
                        // "No pending files" and "</filelist>" is treated as having no files.
                        if (result.contains("Invalid Identity")) {
                            printMessage("PeerGroup Download - Invalid peergroup identity", printWriter);
                            cmnlUtil.connectionLog(connection, "0", "1", 1,
                                    "PeerGroup Download - Invalid peergroup identity");
                        } else if (result.contains("No pending files")) {
                            printMessage("No pending files to download", printWriter);
                            cmnlUtil.connectionLog(connection, "0", "1", 1,
                                    "PeerGroup Download - No pending files to download");
                        } else if (result.contains("</filelist>")) {
                            parseFileList(result);
                        } else {
                            printMessage("PeerGroup Download - Invalid response", printWriter);
                            cmnlUtil.connectionLog(connection, "0", "1", 1,
                                    "PeerGroup Download - Invalid response");
                        }
                    } catch (Exception e) {
                        logger.log(Level.SEVERE, e.getMessage(), e);
                        // Rethrown so the outer catch prints the failure and writes it to the
                        // connection log; the per-file loop below is then skipped.
                        throw e;
                    }

                    // Each phase 0 call downloads, saves and confirms one file through nested
                    // calls before the next index starts; the list is cleared only after all
                    // entries are handled.
                    if (downloadedFiles.size() > 0) {
                        for (int index = 0; index < downloadedFiles.size(); index++) {
                            sendDownloadRequest(index, 0, printWriter);
                        }

                        downloadedFiles.clear();
                        printMessage("File download completed", printWriter);
                    }
                } else if (phase == 0) {
                    saveDownloadedFile(downloadIndex, filePost.getResponseBodyAsStream(), printWriter);
                } else if (phase == 1) {
                    // The temp file is moved only if it still exists and no file of that name is
                    // already in the import folder; otherwise it stays in the download folder and
                    // no row is inserted.
                    int inx = downloadIndex;
                    try {
                        String tmpfile = downloadedFiles.get(inx).get("TMPFILE");
                        String importFile = NetTradeUtil.getImpFileName() + fileSeparator
                                + downloadedFiles.get(inx).get("FNAME");

                        File f = new File(tmpfile);
                        if (f.exists()) {
                            f = new File(importFile);
                            if (!f.exists()) {
                                new File(tmpfile).renameTo(f);
                                logger.log(Level.INFO, "File save in Import : " + importFile);

                                StringBuilder sql = new StringBuilder();
                                sql.setLength(0);
                                // Single quotes in the path and name are doubled for the SQL
                                // literal, so a'b.zip is written as a''b.zip; each row starts with
                                // status 0, the current time and this process group id.
                                sql.append("INSERT INTO comm_recv_zipfiles(CRZ_FILENAME,CRZ_F_NAME,CRZ_STATUS,")
                                        .append("CRZ_RDATE,CPGM_PROCESS_GROUP_ID) VALUES ('")
                                        .append(f.getAbsolutePath().replace("'", "''"))
                                        .append("','").append(f.getName().replace("'", "''")).append("',0,now(),")
                                        .append(ConnectionUtil.proccesGroupID).append(")");

                                DatabaseUtil.executeQuery(connection, sql.toString());
                            }
                        }
                    } catch (Exception e) {
                        // A failed move or insert is logged for that file and does not stop the
                        // remaining files.
                        logger.log(Level.SEVERE, e.getMessage(), e);
                        cmnlUtil.connectionLog(connection, "0", "1", 1,
                                "PeerGroup Download - File save failed - " + downloadedFiles.get(inx).get("FNAME")
                                        + ", Error : " + e.getMessage());
                    }
                }
            } else {
                printMessage("PeerGroup Download - Failed : HTTP Error " + resultCode, printWriter);
                logger.log(Level.SEVERE, "PeerGroup Download - Failed : HTTP Error " + resultCode);
            }
        } catch (Exception e) {
            printMessage("PeerGroup Download - Failed. Please check log", printWriter);
            cmnlUtil.connectionLog(connection, "0", "1", 1,
                    "PeerGroup Download - Exception - " + e.getMessage());
            logger.log(Level.SEVERE, e.getMessage(), e);
        } finally {
            // Runs on every path; for the list request it runs only after every file in the loop
            // above has been handled.
            filePost.releaseConnection();
        }
    }

    /**
     * A null writer means a caller without console output, such as download(); messages are then
     * dropped unless also logged.
     */
    private static void printMessage(String message, PrintWriter printWriter) {
        if (printWriter != null) {
            printWriter.println(message);
        }
    }

    /**
     * Parses the list XML with DOCTYPE declarations rejected. Each file element yields one map
     * from its filename and uploadid children, and a missing child gives "" because XPath string()
     * of an empty node set is empty. Entries are appended, so callers clear the list first, and
     * getBytes uses the platform default charset.
     */
    private static void parseFileList(String data) throws Exception {
        DocumentBuilderFactory builderFactory = DocumentBuilderFactory.newInstance();
        builderFactory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        builderFactory.setIgnoringElementContentWhitespace(true);

        DocumentBuilder builder = builderFactory.newDocumentBuilder();
        Document doc = builder.parse(new ByteArrayInputStream(data.getBytes()));

        XPath xPath = XPathFactory.newInstance().newXPath();

        NodeList fileList = doc.getElementsByTagName("file");
        for (int index = 0; index < fileList.getLength(); index++) {
            HashMap<String, String> fileData = new HashMap<String, String>();

            Node node = fileList.item(index);

            fileData.put("FNAME", (String) xPath.evaluate("filename", node, XPathConstants.STRING));
            fileData.put("UPLOADID", (String) xPath.evaluate("uploadid", node, XPathConstants.STRING));

            downloadedFiles.add(fileData);
        }
    }

    private static void saveDownloadedFile(int index, InputStream inputStream, PrintWriter printWriter) {
        FileOutputStream fileOutput = null;
        try {
            // FNAME comes straight from the server's list response.
            String downloadedFile = downloadDir + fileSeparator + downloadedFiles.get(index).get("FNAME");
            logger.log(Level.INFO, "Saving file : " + downloadedFile);

            File f = new File(downloadedFile);
            // Rejects a name whose canonical parent is not the download folder; for example
            // "../x.zip" resolves one level up, fails this test and is logged without a phase 1
            // report.
            if (!new File(downloadDir).getCanonicalFile().equals(f.getCanonicalFile().getParentFile())) {
                throw new Exception("Invalid file name : " + downloadedFiles.get(index).get("FNAME"));
            }
            fileOutput = new FileOutputStream(f);

            // Copies in 1 KB chunks until read returns -1 at end of stream.
            byte[] buffer = new byte[1024];
            int n = 0;
            while ((n = inputStream.read(buffer)) != -1) {
                fileOutput.write(buffer, 0, n);
            }

            // Closed and set to null before the phase 1 call, so the file is complete when it is
            // moved and the finally block does not close it twice.
            fileOutput.close();
            fileOutput = null;

            // TMPFILE is recorded only after a full write, and phase 1 reads it to find the file.
            downloadedFiles.get(index).put("TMPFILE", downloadedFile);

            sendDownloadRequest(index, 1, printWriter);
        } catch (Exception e) {
            // On any failure here, the file is neither reported as completed nor moved.
            logger.log(Level.SEVERE, e.getMessage(), e);
            cmnlUtil.connectionLog(connection, "0", "1", 1,
                    "PeerGroup Download - Temp file save failed - " + downloadedFiles.get(index).get("FNAME")
                            + ", Error : " + e.getMessage());
        } finally {
            if (fileOutput != null) {
                try {
                    fileOutput.close();
                } catch (Exception e) {
                }
            }

            // Also closes the HTTP response stream, which the caller passes in open.
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (Exception e) {
                }
            }
        }
    }

    /**
     * Returns at once with a message if the lock is already held. Otherwise it holds the lock for
     * the whole cycle, clears leftovers from an earlier cycle, and closes the connection in
     * finally even when the request fails.
     */
    public static void download(PrintWriter printWriter) throws Exception {
        if (isDownloadInProgress()) {
            printMessage("Download already in progress", printWriter);
            return;
        }

        try {
            downloadSyncLock.lock();

            connection = ConnectionUtil.getConnection();

            if (downloadedFiles.size() > 0) {
                downloadedFiles.clear();
            }

            sendDownloadRequest(-1, 0, printWriter);
        } catch (Exception e) {
            logger.log(Level.SEVERE, e.getMessage(), e);
        } finally {
            DatabaseUtil.closeConnection(connection);
            downloadSyncLock.unlock();
        }
    }

    public static void download() throws Exception {
        download(null);
    }

    /**
     * isLocked reports true when any thread holds the lock, not only another thread.
     */
    public static boolean isDownloadInProgress() {
        if (downloadSyncLock.isLocked()) {
            return true;
        }
        return false;
    }

    /**
     * Standalone entry point that loads config, identity and proxy settings, applies a
     * PEER_GROUP_SITE project property if present and points the transaction folder at
     * ../Transactions beside the app dir.
     */
    public static void main(String[] args) {
        try {
            SetupConfig.connection_standalone = true;

            DatabaseUtil.setPosNt();
            CmnlUtil.setPeerGroupIdentity();

            CmnlUtil.isProxyEnabled();

            String peerGroupSite = DatabaseUtil.getProjectProperty("PEER_GROUP_SITE");
            if (peerGroupSite != null) {
                CmnlUtil.PEER_GROUP_SITE = peerGroupSite;
            }
            // Must follow the site override, since downloadUrl was first built at class load.
            downloadUrl = "http://" + CmnlUtil.PEER_GROUP_SITE + "/PeerGroupDNS/download";

            String nettradeDir = SetupConfig.appDir + fileSeparator + ".." + fileSeparator + "Transactions";
            NetTradeUtil.setNetTradeTransactionDir(nettradeDir);

            NetTradeUtil netTradeUtil = new NetTradeUtil();
            netTradeUtil.createNTFolder();

            // Re-read after the transaction dir changes, because the static initializer read it
            // before that setting existed.
            downloadDir = NetTradeUtil.getDownloadDir();

            logger.log(Level.INFO, "NetTrade Transaction Dir : " + nettradeDir);
            logger.log(Level.INFO, "NetTrade Download Dir : " + downloadDir);

            download();
        } catch (Exception e) {
            logger.log(Level.SEVERE, e.getMessage(), e);
        }
    }
}
