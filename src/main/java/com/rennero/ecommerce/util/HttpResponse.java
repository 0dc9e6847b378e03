package com.rennero.ecommerce.util;

/**
 * The status code and body of an HTTP reply (HttpUtils).
 */
public class HttpResponse {

    /**
     * Stays 0 when the request failed before a status was read.
     */
    private int responseCode;
    private String response;

    public int getResponseCode() {
        return responseCode;
    }

    public void setResponseCode(int responseCode) {
        this.responseCode = responseCode;
    }

    public String getResponse() {
        return response;
    }

    public void setResponse(String response) {
        this.response = response;
    }
}
