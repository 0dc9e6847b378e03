/*
 * Asks a remote license service to regenerate an OTP for an add-on and writes the outcome as raw
 * JSON holding a boolean "generated" and a "reason". processRead takes the skewCode header and
 * checks, in order, that a license implementation exists, that the code was given, that an add-on
 * order number exists for it and that the license is active. Only when all pass does
 * validateAndRegenerateOtp POST to the ECOMMERCE_SAM_URL project property and map the reply into
 * the same JSON object.
 */
package com.rennero.ecommerce.handler;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.rennero.ecommerce.license.LicenseDataFactory;
import com.rennero.ecommerce.license.LicenseInterface;
import com.rennero.raymedi.common.util.DatabaseUtil;
import com.rennero.smart.api.core.APIRequest;
import com.rennero.smart.api.core.APIResponse;
import com.rennero.smart.api.db.DataAccessException;
import com.rennero.smart.api.handler.DefaultAPIRead;
import com.rennero.smart.api.metamodel.ModelDefinitionException;
import com.rennero.smart.api.util.APIErrorCodes;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONException;
import org.json.JSONObject;

public class ReGenerateOTP extends DefaultAPIRead {
	private static final Logger LOGGER = Logger.getLogger("ReGenerateOTP.class");
	private static final String GENERATED = "generated";
	private static final String REASON = "reason";
	private static final String PURPOSE = "purpose";
	private static final String REGENERATE_OTP = "regenerate_otp";
	private static final String POST = "POST";
	private static final String SAM_URL_PROP = "ECOMMERCE_SAM_URL";
	private static final String ORDER_NO = "order_no";
	/**
	 * Add-on code from the skewCode header; every license lookup below is keyed by it.
	 */
	private String skewCode;
	
	@Override
	protected void processRead(APIRequest apiRequest, APIResponse apiResponse) throws IOException,
			SQLException, DataAccessException, ModelDefinitionException {

		if (apiRequest.getHeader("skewCode") != null) {
			skewCode = apiRequest.getHeader("skewCode");
		}
		LicenseInterface licenseInfo = LicenseDataFactory.getLicenseInfo();
		// A missing license implementation ends with a 500 error and no JSON body, since it
		// returns before writeRaw.
		if (licenseInfo == null){
			LOGGER.log(Level.SEVERE,"License implementation not found ###### ");
			apiResponse.sendErrorResponse(500, APIErrorCodes.Errors.INTERNAL_PROCESSING_ERROR);
			return;
		}
		JSONObject otpGenerated = new JSONObject();
		
		// The branches stop at the first failed check and each sets generated to false with a
		// reason; an inactive license, for example, reports the text from getLicStatusDesc.
		try {
			
			if (skewCode == null){
				otpGenerated.put(GENERATED, false);
				otpGenerated.put(REASON, "Invalid request");
				LOGGER.log(Level.INFO,"SKEW code not found");
			}
			else if (licenseInfo.getAddOnOrderNumber(skewCode) == null){
				otpGenerated.put(GENERATED, false);
				otpGenerated.put(REASON, "you don't have the license");
				LOGGER.log(Level.INFO,"License not found");
			}
			else if (!licenseInfo.isActive(skewCode)){
				otpGenerated.put(GENERATED, false);
				otpGenerated.put(REASON, licenseInfo.getLicStatusDesc(skewCode));
				LOGGER.log(Level.INFO,"License not active " + licenseInfo.getLicStatusDesc(skewCode));
			}
			else {
				validateAndRegenerateOtp(otpGenerated,licenseInfo.getAddOnOrderNumber(skewCode));
				LOGGER.log(Level.INFO,"License found in POS but throws error " + licenseInfo.getAddOnOrderNumber(skewCode));
			}
			LOGGER.log(Level.INFO,otpGenerated.toString());
		} 		
		catch (JSONException je) {
			LOGGER.log(Level.SEVERE,"JSON Exception",je);
		}

		// Written even after a caught JSONException, in which case only the keys put before the
		// failure are present.
		apiResponse.getSerializer().writeRaw(otpGenerated.toString());

	}

	/**
	 * Sends {"purpose":"regenerate_otp","order_no":addonOrderNumber}, joins the reply's lines into
	 * one string and parses it with Jackson into a map. Every exception is logged and swallowed,
	 * so on failure otpGenerated may hold neither key.
	 */
	private static void validateAndRegenerateOtp(JSONObject otpGenerated, String addonOrderNumber) {

		URL url;
		HttpURLConnection httpURLConnection = null;
		StringBuilder response = new StringBuilder();
		try {
			String samUrl = DatabaseUtil.getProjectProperty(SAM_URL_PROP);
			LOGGER.log(Level.INFO,"SAMURUL :: "+samUrl);
			url = new URL(samUrl);
			httpURLConnection = (HttpURLConnection) url.openConnection();
			httpURLConnection.setRequestMethod(POST);

			JSONObject requestData = new JSONObject();
			requestData.put(PURPOSE, REGENERATE_OTP);
			requestData.put(ORDER_NO, addonOrderNumber);

			// Output must be enabled before getOutputStream, which otherwise throws a
			// ProtocolException.
			httpURLConnection.setDoOutput(true);
			OutputStreamWriter wr = new OutputStreamWriter(httpURLConnection.getOutputStream());
			wr.write(requestData.toString());
			wr.flush();

			// display what returns the POST request
			BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(httpURLConnection.getInputStream()));
			String inputLine;					
			while ((inputLine = bufferedReader.readLine()) != null) {
				response.append(inputLine);
			}
			ObjectMapper objectMapper = new ObjectMapper();
			@SuppressWarnings("unchecked")
			Map<String, Object> responseMap = objectMapper.readValue(response.toString(), HashMap.class);
			LOGGER.log(Level.INFO,"Response from SAM"+response);
			// generated is true only for a status of "success" in any letter case; a missing
			// status throws and ends in the generic catch.
			otpGenerated.put(GENERATED, responseMap.get("status").toString().equalsIgnoreCase("success")); 
			
			// Blanking error_code on success makes the check below fall through to the service's
			// own message.
			if(responseMap.get("status").toString().equalsIgnoreCase("success"))
				responseMap.put("error_code", "");
			
			// For example, error_code "m003" matches case-insensitively and gives the fixed
			// not-bought-or-not-synced text; any other code passes on the reply's message field.
			String licenseMessage = ((responseMap.get("error_code").toString().equalsIgnoreCase("M001")) || 
						(responseMap.get("error_code").toString().equalsIgnoreCase("M003")))?
							"either you did not buy the license yet or your license details are not synced"
							+ " yet in your POS software" : responseMap.get("message").toString();
			
			otpGenerated.put(REASON,licenseMessage);

		} catch (MalformedURLException mue) {
			LOGGER.log(Level.SEVERE,"Malformed URL Exception",mue);
		} catch (ProtocolException pe) {
			LOGGER.log(Level.SEVERE,"Protocol Exception",pe);
		} catch (JSONException je) {
			LOGGER.log(Level.SEVERE,"JSON Exception",je);
		} catch (IOException ioe) {
			LOGGER.log(Level.SEVERE,"IO Exception",ioe);
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE,"Exception",e);
		}
	}
}
