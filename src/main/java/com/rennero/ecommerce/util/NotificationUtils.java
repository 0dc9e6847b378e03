/*
 * Posts an ecommerce-order notification to a notification service. send builds a WNSDto from the
 * attributes, serializes it with the shared ObjectMapper and posts it with the project token
 * header through HttpUtils. It logs the outcome and catches every exception, so callers get no
 * signal of failure.
 */
package com.rennero.ecommerce.util;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.rennero.ecommerce.model.NotificationServiceAttributes;
import com.rennero.ecommerce.model.WNSDto;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONException;

public class NotificationUtils {

    private static final Logger LOG = Logger.getLogger("NotificationUtils.class");
    private static ObjectMapper objectMapper = new ObjectMapper();

    public static void send(NotificationServiceAttributes nsa) {
		try {
			objectMapper.configure(SerializationFeature.FAIL_ON_EMPTY_BEANS, false);
			WNSDto wnsDto = getWNSDto(nsa);

			// This changes the caller's attributes object: calling send twice with the same object
			// appends the path twice.
			nsa.setNsUrl(nsa.getNsUrl() + "/projects/mqnotifications");
			Map<String, String> headers = new LinkedHashMap<String, String>();
			headers.put("X-PROJECT-AUTH-TOKEN", nsa.getNsToken());
			headers.put("Content-Type", "application/json");
			
			String data ="";
			data = objectMapper.writeValueAsString(wnsDto);
			LOG.log(Level.INFO, data);
					
			HttpResponse responseData = new HttpResponse();
			LOG.log(Level.INFO, "URL: "+nsa.getNsUrl());
			responseData = HttpUtils.doPostRequest(nsa.getNsUrl(),headers,data);
			// Only 200 counts as success; HttpUtils reports 0 when no response was received, which
			// lands in the failure log.
			if(responseData.getResponseCode() == 200){
				LOG.log(Level.INFO,"ECOMMERCE API - NOTIFICATION TRIGGERED SUCCESSFULLY");
			}else{
				LOG.log(Level.INFO,"ECOMMERCE API - FAILURE RESPONSE CODE WHILE TRIGGERING NOTIFICATION SERVICE -" + responseData.getResponseCode()
						+" - MESSAGE - "+responseData.getResponse());
			}
		} catch (Exception e) {
			LOG.log(Level.SEVERE,"Exception occurs while parsing the notification service in Ecommerce Layer",e);
		}
	}

	private static WNSDto getWNSDto(NotificationServiceAttributes nsa)
			throws JSONException {
		WNSDto dto = new WNSDto();
		// Routes the message by customer, so customer id 42 gives the routing key /customers/42,
		// and the attribute type becomes the title.
		dto.setRoutingKey("/customers/" + nsa.getCustomerId());
		dto.setBody(nsa.getNsMsg());
		dto.setContentType("text");
		dto.setTitle(nsa.getType());
		dto.setType("ecommerce_order");
		dto.setCustomerId(nsa.getCustomerId());
		dto.setShowMsg(false);
		dto.setOtherData(nsa.getOtherData());
		return dto;
	}
}
