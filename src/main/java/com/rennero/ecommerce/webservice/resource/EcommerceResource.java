/*
 * A JAX-RS resource under /stockLookUp that serves outlet, item, outlet-stock and category
 * lookups. Each endpoint calls one static EcommerceDao method, which returns a map holding a
 * "code" and a "response" entry. The method sends that code as the HTTP status and the response as
 * the body, and adds wildcard CORS headers. If the DAO call throws, the exception is logged and
 * the same map is filled with 400 and a JSON-shaped error string. The item and outlet-stock
 * endpoints also pass the company code held in the session attribute "companyTRcode" to the DAO.
 */
package com.rennero.ecommerce.webservice.resource;

import com.rennero.ecommerce.model.EcomCategory;
import com.rennero.ecommerce.webservice.dao.EcommerceDao;

import java.net.HttpURLConnection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.Consumes;
import javax.ws.rs.DefaultValue;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.Response;

@Path("/stockLookUp")
public class EcommerceResource {

	/**
	 * One logger is shared by every endpoint; its name is the literal string given here, not a
	 * name derived from the class.
	 */
	private final static Logger LOG = Logger.getLogger("EcommerceResource.class");

	@GET
	@Path("/getOutlets")
	@Consumes({ "application/xml", "application/json" })
	@Produces({ "application/xml", "application/json" })
	public Object getOutlets() {

		// Starts as an empty map so the catch block still has a map to write the error into when
		// the DAO throws before assigning one.
		Map<String, Object> responseMap = new LinkedHashMap<String, Object>();
		try {
			responseMap = EcommerceDao.getOutlets();
		} catch (Exception e) {

			LOG.log(Level.SEVERE, "Exception while getting outlets", e);
			responseMap.put("code", HttpURLConnection.HTTP_BAD_REQUEST);
			// String concatenation turns a null exception message into the text null inside the
			// error string.
			responseMap.put("response", "{\"error\":\"" + e.getMessage() + "\"}");

		}
		// The status is parsed from the text of "code", so an Integer or a String digit code both
		// work; for example, a DAO code of 200 gives status 200 and the catch path gives 400. The
		// map must contain "code", or this line fails.
		return Response.status(Integer.parseInt(responseMap.get("code").toString()))
				.header("Access-Control-Allow-Origin", "*").header("Access-Control-Allow-Headers", "*")
				.header("Access-Control-Allow-Methods", "GET").entity(responseMap.get("response")).build();

	}

	@GET
	@Path("/updateOutlets")
	@Consumes({ "application/xml", "application/json" })
	@Produces({ "application/xml", "application/json" })
	public Object updateOutlets() {

		Map<String, Object> responseMap = new LinkedHashMap<String, Object>();
		try {
			// Delegates to the DAO and builds the response in the same way as getOutlets.
			responseMap = EcommerceDao.updateOutlets();
		} catch (Exception e) {

			LOG.log(Level.SEVERE, "Exception while getting outlets", e);
			responseMap.put("code", HttpURLConnection.HTTP_BAD_REQUEST);
			responseMap.put("response", "{\"error\":\"" + e.getMessage() + "\"}");

		}
		return Response.status(Integer.parseInt(responseMap.get("code").toString()))
				.header("Access-Control-Allow-Origin", "*").header("Access-Control-Allow-Headers", "*")
				.header("Access-Control-Allow-Methods", "GET").entity(responseMap.get("response")).build();

	}

	@GET
	@Path("/getItems")
	@Consumes({ "application/xml", "application/json" })
	@Produces({ "application/xml", "application/json" })
	public Object getItems(@Context HttpServletRequest request) {
		// getSession() creates a session when none exists; a missing attribute becomes an empty
		// string, so the DAO always receives a non-null code.
		String companyTranCode = String.valueOf(request.getSession().getAttribute("companyTRcode") == null ? ""
				: request.getSession().getAttribute("companyTRcode"));
		Map<String, Object> responseMap = new LinkedHashMap<String, Object>();
		try {
			// The session company code is the only input the DAO receives for the item lookup.
			responseMap = EcommerceDao.getItems(companyTranCode);
		} catch (Exception e) {

			LOG.log(Level.SEVERE, "Exception while getting items", e);
			responseMap.put("code", HttpURLConnection.HTTP_BAD_REQUEST);
			responseMap.put("response", "{\"error\":\"" + e.getMessage() + "\"}");

		}
		return Response.status(Integer.parseInt(responseMap.get("code").toString()))
				.header("Access-Control-Allow-Origin", "*").header("Access-Control-Allow-Headers", "*")
				.header("Access-Control-Allow-Methods", "GET").entity(responseMap.get("response")).build();

	}

	@POST
	@Path("/getOutletStock")
	@Consumes({ "application/xml", "application/json" })
	@Produces({ "application/xml", "application/json" })
	public Object getOutletStockDetails(@Context HttpServletRequest request, @QueryParam("itemId") int itemId,
			@QueryParam("outletName") List<String> outletList, @QueryParam("productType") String productType,
			EcomCategory ecomCategory) {
		Map<String, Object> responseMap = new LinkedHashMap<String, Object>();
		// Reads the company code the same way as getItems, with the empty string as the fallback.
		String companyTranCode = String.valueOf(request.getSession().getAttribute("companyTRcode") == null ? ""
				: request.getSession().getAttribute("companyTRcode"));
		// A missing itemId binds to 0 and a missing outletName binds to an empty list, so a
		// request such as ?itemId=5 with no outletName skips the DAO and gets a 400 with the
		// selection message.
		if (outletList.size() != 0 && itemId != 0) {
			try {
				// The EcomCategory comes from the request body, and the repeated outletName query
				// values become the outlet list.
				responseMap = EcommerceDao.getOutletStockDetails(itemId, outletList, productType, companyTranCode, ecomCategory);
			} catch (Exception e) {

				LOG.log(Level.SEVERE, "Exception while getting outletName stock", e);
				responseMap.put("code", HttpURLConnection.HTTP_BAD_REQUEST);
				responseMap.put("response", "{\"error\":\"" + e.getMessage() + "\"}");

			}
		} else {
			responseMap.put("code", HttpURLConnection.HTTP_BAD_REQUEST);
			responseMap.put("response", "{\"error\":\"Outlets & Item must be selected to proceed\"}");
		}
		return Response.status(Integer.parseInt(responseMap.get("code").toString()))
				.header("Access-Control-Allow-Origin", "*").header("Access-Control-Allow-Headers", "*")
				.header("Access-Control-Allow-Methods", "GET").entity(responseMap.get("response")).build();

	}

	@GET
	@Path("/categories")
	@Consumes({ "application/xml", "application/json" })
	@Produces({ "application/xml", "application/json" })
	public Object getCategoriesHead(@QueryParam("itemId") int itemId, @QueryParam("verticalId") int verticalId) {

		Map<String, Object> responseMap = new LinkedHashMap<String, Object>();
		try {
			responseMap = EcommerceDao.getCategoryHeader(itemId, verticalId);
		} catch (Exception e) {

			LOG.log(Level.SEVERE, "Exception while getting categories header name", e);
			responseMap.put("code", HttpURLConnection.HTTP_BAD_REQUEST);
			responseMap.put("response", "{\"error\":\"" + e.getMessage() + "\"}");

		}
		return Response.status(Integer.parseInt(responseMap.get("code").toString()))
				.header("Access-Control-Allow-Origin", "*").header("Access-Control-Allow-Headers", "*")
				.header("Access-Control-Allow-Methods", "GET").entity(responseMap.get("response")).build();

	}

	@POST
	@Path("/getMatrixCategories")
	@Consumes({ "application/xml", "application/json" })
	@Produces({ "application/xml", "application/json" })
	public Object getMatrixCategories(
			@QueryParam("itemId") int itemId,
			EcomCategory category,
			@QueryParam("isOutletStockDetails") @DefaultValue("false") Boolean isOutletStockDetails) {
		Map<String, Object> responseMap = new LinkedHashMap<String, Object>();
		try {
			// @DefaultValue makes the flag false when the query omits it, so plain calls use the
			// matrix query without stock figures.
			if (isOutletStockDetails) {
				responseMap = EcommerceDao.getMatrixCategoriesWithStock(category, itemId);
			} else {
				responseMap = EcommerceDao.getMatrixCategories(category, itemId);
			}

		} catch (Exception e) {
			LOG.log(Level.SEVERE, "Exception while getting categories header name", e);
			responseMap.put("code", HttpURLConnection.HTTP_BAD_REQUEST);
			responseMap.put("response", "{\"error\":\"" + e.getMessage() + "\"}");

		}
		// Builds the response in the same way as the other endpoints, using whichever map either
		// DAO branch or the catch block produced.
		return Response.status(Integer.parseInt(responseMap.get("code").toString()))
				.header("Access-Control-Allow-Origin", "*").header("Access-Control-Allow-Headers", "*")
				.header("Access-Control-Allow-Methods", "GET").entity(responseMap.get("response")).build();

	}

}
