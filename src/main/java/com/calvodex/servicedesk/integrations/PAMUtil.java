/*
 * Builds and sends GET requests to an external server whose protocol, host, port and API key come
 * from the stored configuration of a named integration service, and turns its JSON replies into
 * small status objects for the service desk. Each request carries the current user's login name,
 * prefixed by their domain, in APP_USERNAME and the stored key in APP_AUTHTOKEN. getActionData
 * maps an action string to a request. Every request except the connection test goes through
 * getPamResponse, which checks the caller's role, assembles the URL and parses the reply. The
 * public methods each read the operation.result.status field of the reply to decide between
 * success and failure.
 */
package com.calvodex.servicedesk.integrations;

import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.integrations.IntegrationUtil;
import com.calvodex.servicedesk.utils.CommonUtil;

import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class PAMUtil {
	
	/**
	 * Lazily created shared instance; the class keeps no other per-call state, so one object
	 * serves every caller.
	 */
	private static PAMUtil pamUtil = null;
	private static final Logger LOGGER = Logger.getLogger(PAMUtil.class.getName());
	
	public static PAMUtil getInstance() throws Exception{
		if(pamUtil == null) {
			pamUtil = new PAMUtil();
		}
		return pamUtil;
	}
	
	/**
	 * Checks a key before it is saved, so the server details come from the arguments rather than
	 * stored configuration. It returns "success" when operation.result.status equals "success"
	 * ignoring case, "invalid_apikey" for any other status, and "failure" when the reply is not
	 * JSON or lacks that path.
	 */
	public String testPamConnection(String appName, String appProtocol, String appServerName, Long appServerPort, String apiKey) throws Exception {
		StringBuilder appUrlBuilder = new StringBuilder();
		appUrlBuilder.append(appProtocol).append("://").append(appServerName).append(":").append(appServerPort).append("/api/json/request?");
		
		String userName = URLEncoder.encode(ServiceDeskUtil.getInstance().getLoginName(),"UTF-8");
		Long userID = ServiceDeskUtil.getInstance().getUserId();
		String domainName = ServiceDeskUtil.getInstance().getDomainNameForUserId(userID);
		// Domain values "-" and "_" count as no domain, so the login name is sent alone. Otherwise
		// the backslash goes in already encoded (%5C), giving DOMAIN%5Cuser in the query. Domain and
		// name are encoded too.
		if(domainName != null && !"-".equals(domainName) && !"_".equals(domainName)) {
			userName = URLEncoder.encode(domainName,"UTF-8") + URLEncoder.encode("\\","UTF-8") + userName ;
		}
		appUrlBuilder.append("APP_USERNAME=").append(userName);
		
		// The token and operation go into a separate "protected_param" string rather than the URL,
		// and that string is handed to CommonUtil with the URL.
		StringBuilder protectedParamBuilder = new StringBuilder();
		protectedParamBuilder.append("APP_AUTHTOKEN=").append(apiKey);
		protectedParamBuilder.append("&OPERATION_NAME=GET_RESOURCES");
		protectedParamBuilder.append("&INPUT_DATA=")
							.append(URLEncoder.encode("{\"operation\":{\"Details\":{\"LIMIT\":\"50\",\"VIEWTYPE\":\"FAVOURITEPASSWORD\",\"STARTINDEX\":\"0\"}}}","UTF-8"));
					
		HashMap connectionDetails = new HashMap();
		connectionDetails.put("url",appUrlBuilder.toString());
		connectionDetails.put("requestType","GET");
		connectionDetails.put("protected_param",protectedParamBuilder.toString());
		
		HttpURLConnection connection= CommonUtil.getInstance().getResponseAsConnection(connectionDetails, true);
		String responseData = CommonUtil.getInstance().getResponseFromConnection(connection);
		JSONObject response = null;
		try {
			response = new JSONObject(responseData);
		}catch(Exception ex) {
			// A non-JSON reply leaves response null, which falls through to "failure" below.
			LOGGER.log(Level.SEVERE,appName+" integration API Key check connection returns not a JSON\n" + ex);
		}
		if(response != null && response.has("operation") && (response.getJSONObject("operation")).has("result") && (response.getJSONObject("operation").getJSONObject("result")).has("status")) {
			String status = response.getJSONObject("operation").getJSONObject("result").getString("status");
			if(status.equalsIgnoreCase("success")) {
				return "success";
			}
			else{
				return "invalid_apikey";
			}
		}
		else {
			return "failure";
		}
		
	}
	
	/**
	 * Dispatches on dataJson's "action". An unrecognised action returns the empty object created
	 * first. The *_id fields read with getString throw a JSONException when missing, and that
	 * exception is not caught here. Fields read with optString become "" instead.
	 */
	public JSONObject getActionData(String serviceName, JSONObject dataJson) throws Exception {
		JSONObject resultJson = new JSONObject();
        String action = dataJson.getString("action");
        LOGGER.log(Level.INFO, serviceName + " - Action ::: " + action);
        try {
        	StringBuilder urlPathBuilder = new StringBuilder();
        	StringBuilder paramBuilder = new StringBuilder();
        	if (action.equals("getAllResources")) {
        		urlPathBuilder.append("api/json/request");
        		paramBuilder.append("OPERATION_NAME=GET_RESOURCES");
        		paramBuilder.append("&INPUT_DATA=")
        					.append(URLEncoder.encode("{\"operation\":{\"Details\":{\"LIMIT\":\"0\",\"VIEWTYPE\":\"ALLMYPASSWORD\",\"STARTINDEX\":\"0\"}}}","UTF-8"));
        		resultJson = getPamResponse(urlPathBuilder.toString(),"GET",paramBuilder.toString(), serviceName);
	        } 
			else if (action.equals("getAccountsForResource")) {
				urlPathBuilder.append("api/json/request");
				String resourceId = dataJson.optString("resource_id");
	            paramBuilder.append("OPERATION_NAME=GET_RESOURCEACCOUNTLIST");
	            paramBuilder.append("&INPUT_DATA=")
	            			.append(URLEncoder.encode("{\"operation\":{\"Details\":{\"RESOURCEID\":"+JSONObject.quote(resourceId)+",\"VIEWTYPE\":\"ALLMYPASSWORD\"}}}","UTF-8"));
	            resultJson = getPamResponse(urlPathBuilder.toString(),"GET",paramBuilder.toString(), serviceName);
	        }
			else if (action.equals("getPasswordForAccount")) {
	            String resourceId = dataJson.optString("resource_id");
	            String accountId = dataJson.optString("account_id");
	            String ticketId = dataJson.optString("ticket_id");
	            // Path segments are URL-encoded, so an id such as "a/b" becomes "a%2Fb" and cannot
	            // add extra path levels.
	            urlPathBuilder.append("restapi/json/v1/resources/").append(URLEncoder.encode(resourceId,"UTF-8")).append("/accounts/").append(URLEncoder.encode(accountId,"UTF-8")).append("/password");
	            paramBuilder.append("INPUT_DATA=").append(URLEncoder.encode("{\"operation\":{\"Details\":{\"REASON\":\"Requesting for the password from SDP\",\"TICKETID\":"+JSONObject.quote(ticketId)+"}}}","UTF-8"));
	            resultJson = getPamResponse(urlPathBuilder.toString(),"GET",paramBuilder.toString(), serviceName);
	            
	        }
			else if (action.equals("getRemoteURL")) {
				String resourceId = dataJson.optString("resource_id");
		        String accountId = dataJson.optString("account_id");
		        // The reason arrives URL-encoded and is decoded here because getRemoteURL encodes
		        // the whole INPUT_DATA again. For example, "need%20access" becomes "need access"
		        // and is later sent as "need+access".
		        String reason = dataJson.has("reason") ? URLDecoder.decode(dataJson.getString("reason"), "UTF-8") : "";
		        // A missing ticket_id gives null, which makes getRemoteURL leave TICKETID out of
		        // the request.
		        String ticket = dataJson.has("ticket_id") ? dataJson.optString("ticket_id") : null;
		        resultJson = getRemoteURL(resourceId, accountId, reason, ticket, serviceName);
			}
			else if (action.equals("searchResources")) {
				String searchKey = dataJson.getString("search_key");
				urlPathBuilder.append("api/json/request");
	            paramBuilder.append("OPERATION_NAME=GET_RESOURCES");
	            paramBuilder.append("&INPUT_DATA=")
	            			.append(URLEncoder.encode("{\"operation\":{\"Details\":{\"SEARCHCOLUMN\":\"ALL\",\"SEARCHVALUE\":"+JSONObject.quote(searchKey)+",\"LIMIT\":\"0\",\"VIEWTYPE\":\"ALLMYPASSWORD\",\"STARTINDEX\":\"0\",\"SEARCHTYPE\":\"RESOURCE\"}}}","UTF-8"));
	            resultJson = getPamResponse(urlPathBuilder.toString(),"GET",paramBuilder.toString(), serviceName);
			}
			else if (action.equals("getAccountPassword")) {
				String resourceId = dataJson.getString("resource_id");
	            String accountId = dataJson.getString("account_id");
	            String ticketId = dataJson.getString("ticket_id");
	            // Same path shape as getPasswordForAccount but ending in helpdeskgetpassword.
	            // Missing ids or ticket throw here instead of defaulting to "".
	            urlPathBuilder.append("restapi/json/v1/resources/").append(URLEncoder.encode(resourceId,"UTF-8")).append("/accounts/").append(URLEncoder.encode(accountId,"UTF-8")).append("/helpdeskgetpassword");
	            LOGGER.log(Level.INFO,"Get password url ::"+urlPathBuilder.toString());
	            paramBuilder.append("INPUT_DATA=").append(URLEncoder.encode("{\"operation\":{\"Details\":{\"REASON\":\"Requesting for the password from SDP\",\"TICKETID\":"+JSONObject.quote(ticketId)+"}}}","UTF-8"));
	            resultJson = getPamResponse(urlPathBuilder.toString(),"GET",paramBuilder.toString(), serviceName);
	        }
			else if (action.equals("getOTP")) {
				String resourceId = dataJson.getString("resource_id");
		        String accountId = dataJson.getString("account_id");
		        String reason = dataJson.has("reason") ? URLDecoder.decode(dataJson.getString("reason"), "UTF-8") : "";
		        String ticket = dataJson.has("ticket_id") ? dataJson.getString("ticket_id"): null;
		        // Selects the helpdesk OTP operation in place of the GET_OTPFORREMOTESESSION
		        // default used by the public getRemoteURL.
		        String urlParam = "OPERATION_NAME=get_otpforhelpdeskremotesession";
		        resultJson = getRemoteURL(resourceId, accountId, reason, ticket, serviceName, urlParam);
			}
        } 
        catch (UnsupportedEncodingException e) {
            LOGGER.log(Level.SEVERE,"Exception occurred while trying to encode the "+serviceName+" API URL");
            e.printStackTrace();
        }
		return resultJson;
	}
	
	/**
	 * Common request path for every call except the connection test. A non-technician gets
	 * {"status":"failed","reason":...} with no "operation" key, so callers that inspect
	 * operation.result treat it as a failure. When the reply is not JSON it returns null.
	 */
	private JSONObject getPamResponse(String urlPath, String requestType, String param, String serviceName) throws Exception{
		
		if(!ServiceDeskUtil.getInstance().isTechnician()) {
			JSONObject failureResponse = new JSONObject();
			failureResponse.put("status", "failed");
			failureResponse.put("reason", "User doesn't have enough permission");
			return failureResponse;
		}
		
		IntegrationUtil integUtil = IntegrationUtil.getInstance();
		JSONObject serviceDetails = integUtil.getIntegrationServiceConfiguration(serviceName);
		String appProtocol = serviceDetails.getString("protocol");
		String appServerName = serviceDetails.getString("server");
		String appPortNumber = serviceDetails.getString("port");
		// The key is looked up through the service's id, while protocol, server and port come from
		// the service configuration object.
		String apiKey = integUtil.getApiKey(integUtil.getServiceID(serviceName));
		
		String userName = URLEncoder.encode(ServiceDeskUtil.getInstance().getLoginName(),"UTF-8");
		Long userID = ServiceDeskUtil.getInstance().getUserId();
		String domainName = ServiceDeskUtil.getInstance().getDomainNameForUserId(userID);
		// Uses the same domain rule as testPamConnection, so both kinds of request identify the
		// user identically.
		if(domainName != null && !"-".equals(domainName) && !"_".equals(domainName)) {
			userName = URLEncoder.encode(domainName,"UTF-8") + URLEncoder.encode("\\","UTF-8") + userName ;
		}
		
		StringBuilder urlBuilder = new StringBuilder();
		// urlPath is appended after a single "/", so callers pass it without a leading slash, for
		// example "api/json/request".
		urlBuilder.append(appProtocol).append("://").append(appServerName).append(":").append(appPortNumber).append("/").append(urlPath).append("?APP_USERNAME=").append(userName);
		
		StringBuilder protectedParamBuilder = new StringBuilder();
		protectedParamBuilder.append("APP_AUTHTOKEN=").append(apiKey);
		// A null param sends only the token. The resource lookups in getResourceRDPAccounts rely
		// on this.
		if(param != null) {
			protectedParamBuilder.append("&").append(param);
		}
		
		HashMap connectionDetails = new HashMap();
		connectionDetails.put("url",urlBuilder.toString());
		connectionDetails.put("requestType",requestType);
		connectionDetails.put("protected_param",protectedParamBuilder.toString());
				
		HttpURLConnection connection= CommonUtil.getInstance().getResponseAsConnection(connectionDetails, true);
		
		String responseData = CommonUtil.getInstance().getResponseFromConnection(connection);
		JSONObject response = null;
		try {
			response = new JSONObject(responseData);
			// Adds "server_url" (host:port) to every parsed reply, giving callers the server
			// address alongside the data.
			response.put("server_url", appServerName+":"+appPortNumber);
		}catch(Exception ex) {
			LOGGER.log(Level.SEVERE,serviceName+" integration API Key check connection returns not a JSON\n" + ex);
		}
			
		return response;
	}
	
	/**
	 * Takes two calls. The first looks the resource up by name to obtain its RESOURCEID, and the
	 * second lists that resource's accounts. The result carries the account list, host:port from
	 * configuration and the resource id, and is marked failed at whichever step does not report
	 * "Success".
	 */
	public JSONObject getResourceRDPAccounts(String resourceName, String serviceName) {
		JSONObject rdpAccounts = new JSONObject();
		try {
			String urlPath = "restapi/json/v1/resources/resourcename/"+URLEncoder.encode(resourceName,"UTF-8");
			JSONObject resourceDetails = getPamResponse(urlPath,"GET",null,serviceName);
			// If getPamResponse returned null, this throws, and the catch below marks the result
			// failed.
			if(resourceDetails.has("operation") && resourceDetails.getJSONObject("operation").has("result")) {
				// Status is compared case-sensitively to "Success" here, unlike
				// testPamConnection's case-insensitive check.
				if("Success".equals(resourceDetails.getJSONObject("operation").getJSONObject("result").getString("status"))) {
					String resourceId = resourceDetails.getJSONObject("operation").getJSONObject("Details").getString("RESOURCEID");
					String rescUrlPath = "restapi/json/v1/resources/"+resourceId+"/accounts";
					JSONObject accountList = getPamResponse(rescUrlPath,"GET",null,serviceName);
					if(accountList.has("operation") && accountList.getJSONObject("operation").has("result")) {
						if("Success".equals(accountList.getJSONObject("operation").getJSONObject("result").getString("status"))) {
							JSONObject serviceDetails = IntegrationUtil.getInstance().getIntegrationServiceConfiguration(serviceName);
							// Copies the "ACCOUNT LIST" array (the key contains a space) out of
							// operation.Details.
							rdpAccounts.put("accounts", accountList.getJSONObject("operation").getJSONObject("Details").getJSONArray("ACCOUNT LIST"));
							rdpAccounts.put("server_name", serviceDetails.getString("server")+":"+serviceDetails.getString("port"));
							rdpAccounts.put("resource_id", resourceId);
							rdpAccounts.put("status", "success");
						}
						else {
							rdpAccounts.put("status", "failed");
							// The server's message is passed on only when the result holds one.
							if(accountList.getJSONObject("operation").getJSONObject("result").has("message")) {
								rdpAccounts.put("message", accountList.getJSONObject("operation").getJSONObject("result").getString("message"));
							}
						}
					}
					else {
						rdpAccounts.put("status", "failed");
					}
				}
				else {
					rdpAccounts.put("status", "failed");
					if(resourceDetails.getJSONObject("operation").getJSONObject("result").has("message")) {
						rdpAccounts.put("message", resourceDetails.getJSONObject("operation").getJSONObject("result").getString("message"));
					}
				}
			}
			else {
				rdpAccounts.put("status", "failed");
			}
		}catch(Exception e) {
			LOGGER.log(Level.SEVERE,"Exception occured while trying to get the "+serviceName+" RDP url for the resource - "+resourceName);
			e.printStackTrace();
			rdpAccounts.put("status", "failed");
		}
		return rdpAccounts;
	}
	
	/**
	 * Requires the SDAdmin role. It sends DELETE_APPDETAILS and returns the server's reply itself,
	 * adding status "failed" only when the reply lacks operation.result. A reply whose result is
	 * not "Success" is returned unchanged, so callers must read operation.result.status
	 * themselves.
	 */
	public JSONObject revokePamAPIKey(String serviceName) {
		JSONObject responseJson = new JSONObject();
		try {
			if(!ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin")) {
				responseJson.put("status", "failed");
				responseJson.put("reason", "User doesn't have enough permission");
				return responseJson;
			}
			String urlPath = "api/json/request";
			String param = "OPERATION_NAME=DELETE_APPDETAILS";
			responseJson = getPamResponse(urlPath,"GET",param,serviceName);
			if(responseJson.has("operation") && responseJson.getJSONObject("operation").has("result")) {
				if("Success".equals(responseJson.getJSONObject("operation").getJSONObject("result").getString("status"))) {
					LOGGER.log(Level.FINE,serviceName+" Auth Token has been revoked successfully");
				}
			}
			else {
				responseJson.put("status", "failed");
			}
		}
		catch(Exception e) {
			// Replaces any partial reply so the caller sees only {"status":"failed"}.
			responseJson = new JSONObject().put("status", "failed");
			LOGGER.log(Level.SEVERE, "Exception occured while trying to revoke the Auth token in "+serviceName);
			e.printStackTrace();
		}
		return responseJson;
	}
	
	/**
	 * Default entry point that requests a one-time token for a remote session.
	 */
	public JSONObject getRemoteURL(String resourceId, String accountId, String reason, String ticketId, String serviceName) {
		return getRemoteURL(resourceId, accountId, reason, ticketId, serviceName, "OPERATION_NAME=GET_OTPFORREMOTESESSION");
	}
	
	/**
	 * Builds the parameters in two phases. The first encodes ids and INPUT_DATA, and an encoding
	 * failure there returns failed without contacting the server. The second sends the request and
	 * reduces the reply to status plus remote_otp or message.
	 */
	private JSONObject getRemoteURL(String resourceId, String accountId, String reason, String ticketId, String serviceName, String operationParam) {
		JSONObject remoteURLResponse = new JSONObject();
		StringBuilder urlPathBuilder = new StringBuilder("api/json/request");
		StringBuilder urlParamBuilder = new StringBuilder(operationParam);
		try {
			// operationParam must already be a complete "NAME=value" pair, because the other
			// parameters are appended after it with "&".
			urlParamBuilder.append("&RESOURCEID=").append(URLEncoder.encode(resourceId,"UTF-8")).append("&ACCOUNTID=").append(URLEncoder.encode(accountId,"UTF-8"));
			JSONObject data = new JSONObject();
			// Building INPUT_DATA with JSONObject escapes the reason properly. With reason "x" and
			// ticket "7" the payload is {"operation":{"Details":{"REASON":"x","TICKETID":"7"}}}
			// before URL encoding, though key order follows JSONObject's own ordering.
			data.put("REASON", reason);
			// TICKETID is left out entirely when no ticket is given, rather than sent as null.
			if(ticketId != null) {
				data.put("TICKETID", ticketId);
			}
			JSONObject details = new JSONObject();
			details.put("Details", data);
			JSONObject operation = new JSONObject();
			operation.put("operation", details);
			urlParamBuilder.append("&INPUT_DATA=")
		        		.append(URLEncoder.encode(operation.toString(),"UTF-8"));
		}catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			LOGGER.log(Level.SEVERE,"Exception occurred while trying to encode the reason value ::: "+reason);
			remoteURLResponse.put("status", "failed");
			return remoteURLResponse;
		}
		try {
			// A null reply from getPamResponse throws on has(), and the catch below turns that
			// into status failed.
			JSONObject remoteResp = getPamResponse(urlPathBuilder.toString(), "GET", urlParamBuilder.toString(),serviceName);	
			if(remoteResp.has("operation") && remoteResp.getJSONObject("operation").has("result")) {
				if("Success".equals(remoteResp.getJSONObject("operation").getJSONObject("result").getString("status"))) {
					remoteURLResponse.put("status", "success");
					// Only the ONETIME_REMOTE_TOKEN value from operation.Details is passed back,
					// as remote_otp.
					remoteURLResponse.put("remote_otp", remoteResp.getJSONObject("operation").getJSONObject("Details").getString("ONETIME_REMOTE_TOKEN"));
				} 
				else {
					remoteURLResponse.put("status", "failed");
					if(remoteResp.getJSONObject("operation").getJSONObject("result").has("message")) {
						remoteURLResponse.put("message",remoteResp.getJSONObject("operation").getJSONObject("result").getString("message"));
					}
				}
			}
			else {
				remoteURLResponse.put("status", "failed");
			}
		}catch(Exception e) {
			LOGGER.log(Level.SEVERE,"Exception occurred while trying to get the remote access URL from "+serviceName);
			e.printStackTrace();
			remoteURLResponse.put("status", "failed");
		}
		return remoteURLResponse;
	}

}
