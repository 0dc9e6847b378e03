/*
 * Serves two JSON GET endpoints under /addonOrder, /orderDetails and /orderCount, each handing
 * straight off to a static AddonOrderCountDao method and returning its AddOnVersions result.
 */
package com.rennero.raymedi.webreporter.webservice.resource;

import com.rennero.raymedi.webreporter.webservice.dao.AddonOrderCountDao;
import com.rennero.raymedi.webreporter.webservice.model.AddOnVersions;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;

@Path("/addonOrder")
public class AddonOrderCount {

    @GET
    @Path("/orderDetails")
    @Produces(MediaType.APPLICATION_JSON)
    public static AddOnVersions insertOrderDetails(@Context HttpServletRequest req) throws Exception {
        // Any exception from the DAO call leaves this method unhandled and passes to the JAX-RS
        // runtime.
        return AddonOrderCountDao.insertOrderDtls();
    }

    @GET
    @Path("/orderCount")
    @Produces(MediaType.APPLICATION_JSON)
    public static AddOnVersions getSessionDetails(@Context HttpServletRequest req) throws Exception {
        return AddonOrderCountDao.getOrderCount();
    }

}
