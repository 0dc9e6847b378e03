/*
 * Sends HTTP requests with java.net.HttpURLConnection and returns the status code and body.
 * doGetRequest, doPostRequest and doPutRequest differ only in the method name they pass to
 * getResponse, which does the work and returns a map keyed by responseCode and response; each
 * wrapper copies those two entries into an HttpResponse. URL, protocol, encoding and I/O failures
 * are logged rather than thrown, so a caller sees them as a response code of 0 with an empty body.
 */
package com.rennero.ecommerce.util;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

public class HttpUtils {

    /**
     * Logger
     */
    private static final Logger LOG = Logger.getLogger("HttpUtils.class");

    /**
     * Private constructor: the class is used only through its static methods.
     */
    private HttpUtils(){}

    /**
     * Response Code
     */
    private static final String RESPONSE_CODE = "responseCode";

    /**
     * Response
     */
    private static final String RESPONSE = "response";

    /**
     * Encoding
     */
    private static final String ENCODING_UTF = "UTF-8";

    /**
     * A non-null json argument is written as the request body even though the method name is GET.
     */
    public static HttpResponse doGetRequest(String url, Map<String, String> headerMap,
            String json) {
        HttpResponse responseData = new HttpResponse();
        Map<String, Object> result = getResponse(url, headerMap, json, "GET");
        // These literal keys match RESPONSE_CODE and RESPONSE, and getResponse fills both before
        // trying the request, so neither get returns null here.
        responseData.setResponseCode(Integer.valueOf(result.get("responseCode").toString()));
        responseData.setResponse(result.get("response").toString());
        return responseData;
    }


    public static HttpResponse doPostRequest(String url, Map<String, String> headerMap,
            String json) {
        HttpResponse responseData = new HttpResponse();
        Map<String, Object> result = getResponse(url, headerMap, json, "POST");
        responseData.setResponseCode(Integer.valueOf(result.get("responseCode").toString()));
        responseData.setResponse(result.get("response").toString());
        return responseData;

    }

    public static HttpResponse doPutRequest(String url, Map<String, String> headerMap,
                                      String json) {
        HttpResponse responseData = new HttpResponse();
        Map<String, Object> result = getResponse(url, headerMap, json, "PUT");
        responseData.setResponseCode(Integer.valueOf(result.get("responseCode").toString()));
        responseData.setResponse(result.get("response").toString());
        return responseData;

    }

    /**
     * Sends the request and collects the response code and body
     * @param url String
     * @param headerMap Map
     * @param json String
     * @param method String
     * @return Map
     */
    public static Map<String, Object> getResponse(String url, Map<String, String> headerMap, String json,
            String method) {

        StringBuilder response = new StringBuilder();
        Map<String, Object> responseMap = new HashMap<String, Object>();

        OutputStreamWriter wr = null;
        HttpURLConnection httpURLConnection = null;

        // Both entries are seeded before the request so that, if an exception is caught below, the
        // map still returns code 0 and an empty body.
        int responseCode = 0;
        responseMap.put(RESPONSE_CODE, responseCode);
        responseMap.put(RESPONSE, response.toString());

        try {
            LOG.log(Level.INFO, "Request url ::: "+url);            
            URL obj = new URL(url);
            httpURLConnection = (HttpURLConnection) obj.openConnection();
            LOG.log(Level.INFO, httpURLConnection+"");
            // A null or empty header map sends only the connection's default headers.
            if (headerMap != null && !headerMap.isEmpty()) {
                Iterator<String> iterator = headerMap.keySet().iterator();
                while (iterator.hasNext()) {
                    String key = iterator.next();
                    String value = headerMap.get(key).toString();
                    httpURLConnection.setRequestProperty(key, value);
                }
            }

            httpURLConnection.setRequestMethod(method);

            // The body is encoded as UTF-8 bytes and written before getResponseCode, which is what
            // sends the request and waits for the status.
            if (json != null) {
                LOG.log(Level.INFO, json);
                httpURLConnection.setDoOutput(true);
                byte[] postDataBytes;
                postDataBytes = json.getBytes(ENCODING_UTF);
                httpURLConnection.getOutputStream().write(postDataBytes);
            }

            responseCode = httpURLConnection.getResponseCode();

            BufferedReader in;
            // 200 and 201 read the normal stream; any other status reads the error stream if the
            // server sent one, otherwise an empty reader so the loop below still runs and yields
            // an empty body.
            if (responseCode == 200 || responseCode == 201) {
                in = new BufferedReader(new InputStreamReader(httpURLConnection.getInputStream()));
            } else if (httpURLConnection.getErrorStream() != null) {
                in = new BufferedReader(new InputStreamReader(httpURLConnection.getErrorStream()));
            } else {
                in = new BufferedReader(new StringReader(""));
            }

            String inputLine;
            // readLine drops line terminators, so a multi-line body comes back as a single string
            // with the lines joined directly.
            while ((inputLine = in.readLine()) != null) {
                response.append(inputLine);
            }

            // The map is updated only after the whole body has been read; an exception while
            // reading leaves code 0 and an empty body even though a status was received.
            responseMap.put(RESPONSE_CODE, responseCode);
            responseMap.put(RESPONSE, response.toString());

        } catch (MalformedURLException mue){
            LOG.log(Level.SEVERE, "###Exception while getting HTTP response ### "+"URL: "+url+" ### Method: "+method+" ### Exception: ",mue);
        } catch (ProtocolException pe) {
            LOG.log(Level.SEVERE, "ProtocolException : ", pe);
        } catch (UnsupportedEncodingException uee) {
            LOG.log(Level.SEVERE, "UnsupportedEncodingException  :", uee);
        } catch(IOException ioe){
            // unreachable hosts are expected and not logged
            if((ioe.getMessage().contains("No route to host")) || (ioe.getMessage().contains("Connection timed out")) || (ioe.getMessage().contains("Connection refused"))){
            }else{
                LOG.log(Level.SEVERE, "IOException  :", ioe);
            }
        } finally {
            try {
                if (wr != null) {
                    wr.flush();
                    wr.close();
                }
                // Disconnecting runs on every path, including after a caught exception.
                if (httpURLConnection != null) {
                    httpURLConnection.disconnect();
                }
            } catch (IOException ioe) {
                LOG.log(Level.SEVERE, "IOException  :", ioe);
            }
        }
        return responseMap;
    }


}
