/*
 * Sends a multipart POST with a fixed timeout and an optional proxy, and returns the reply body.
 * urlRequest builds a new HttpClient on each call, so no settings carry over between calls.
 */
package com.rennero.common.fw.comm.communication;

import com.rennero.common.fw.comm.util.CmnlUtil;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpStatus;
import org.apache.commons.httpclient.methods.PostMethod;
import org.apache.commons.httpclient.methods.multipart.MultipartRequestEntity;
import org.apache.commons.httpclient.methods.multipart.Part;

/**
 * Multipart POST requests to the PeerGroup relay.
 */
public class CommHttpClient {

    private static Logger logger = Logger.getLogger("CommHttpClient.class");

    /**
     * @param useProxy true sends through the proxy of CmnlUtil.PROXY_HOST and PROXY_PORT, when both are set
     * @return the body of the answer, null when the server does not answer 200
     */
    public String urlRequest(String url, Part[] parts, boolean useProxy) throws Exception {
        HttpClient httpClient = new HttpClient();
        PostMethod post = new PostMethod(url);
        try {
            // CONNECT_TIMEOUT is in seconds. Multiplying by 1000 gives the milliseconds the
            // library expects, and the same value is used for connecting and for each read.
            httpClient.getHttpConnectionManager().getParams().setConnectionTimeout(CmnlUtil.CONNECT_TIMEOUT * 1000);
            httpClient.getHttpConnectionManager().getParams().setSoTimeout(CmnlUtil.CONNECT_TIMEOUT * 1000);
            // The proxy is set only when both host and port are non-empty. A port that is not a
            // number makes parseInt throw out of urlRequest.
            if (useProxy && CmnlUtil.PROXY_HOST != null && CmnlUtil.PROXY_HOST.length() > 0
                    && CmnlUtil.PROXY_PORT != null && CmnlUtil.PROXY_PORT.length() > 0) {
                httpClient.getHostConfiguration().setProxy(CmnlUtil.PROXY_HOST, Integer.parseInt(CmnlUtil.PROXY_PORT));
            }
            post.setRequestEntity(new MultipartRequestEntity(parts, post.getParams()));
            int resultCode = httpClient.executeMethod(post);
            if (resultCode != HttpStatus.SC_OK) {
                logger.log(Level.SEVERE, "HTTP Error " + resultCode + " from " + url);
                return null;
            }
            // The body is read while this return is evaluated, before the finally block releases
            // the connection, so the release must stay in finally.
            return post.getResponseBodyAsString();
        } finally {
            post.releaseConnection();
        }
    }
}
