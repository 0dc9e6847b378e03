package com.rennero.smart.api.core;

/**
 * The tenant a request is for: the domain it was sent to.
 */
public class Tenant {

    /**
     * The value of HttpServletRequest.getServerName for the request.
     */
    private final String domainName;

    public Tenant(String domainName) {
        this.domainName = domainName;
    }

    public String getDomainName() {
        return domainName;
    }
}
