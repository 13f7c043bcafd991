/*
 * Implements the client over Apache HttpClient with a lazy OAuth2 password-grant login that stores
 * the instance URL, the versioned REST base URI and the Authorization header in instance fields.
 * Each request method except getMoreResults first ensures that login, builds a URI from those
 * fields and hands the request to one of three send loops: runRestCommand for query and command
 * GETs, makeRequest for JSON record calls and makeRequestBinary for raw bytes. Each loop retries
 * once after a 401 by logging in again with the new header, and turns other failure statuses into
 * SalesforceRestServiceException. Successful bodies logged at debug level first pass through
 * avoidPiiInDebug.
 */
package com.minerex.connector.salesforce.rest;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URLEncoder;
import java.util.Collection;

import org.apache.commons.lang3.StringUtils;
import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPatch;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.message.BasicHeader;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SalesforceRestImpl implements SalesforceRestClient {
	private static final Logger log = LoggerFactory
			.getLogger(SalesforceRestImpl.class);
	/**
	 * Versioned REST root, instance_url + "/services/data/v" + apiVersion + ".0", so an API
	 * version of 45 gives ".../services/data/v45.0"; it is null until the first login, and the
	 * query, command and record methods append their paths to it.
	 */
	protected String baseUri;
	/**
	 * Holds "OAuth <access_token>"; ensureRestConnectionIsEstablished treats null as not logged
	 * in, and each login replaces it.
	 */
	protected Header oauthHeader;
	/**
	 * Sent with the login and with every REST request built here.
	 */
	protected Header prettyPrintHeader = new BasicHeader("X-PrettyPrint", "1");
	public static String OAUTH_ENDPOINT = "/services/oauth2/token";
	public static String REST_ENDPOINT = "/services/data";
	public static String APEXREST_ENDPOINT = "/services/apexrest";
	private SalesforceRestUserCredentials creds;
	/**
	 * Bare instance URL from the login reply; getMoreResults joins nextRecordsUrl directly onto
	 * it, not onto baseUri.
	 */
	protected String instanceUri;

	/**
	 * Only stores the credentials; no network call happens until the first request needs a login.
	 */
	public SalesforceRestImpl(SalesforceRestUserCredentials userCredentials) {
		this.creds = userCredentials;
	}

	public enum REST_ACTION {
		POST, GET, DELETE, UPDATE
	}

	private static class OAuth2Response {
		String id;
		String issued_at;
		String instance_url;
		String signature;
		String access_token;

		/**
		 * All five keys must be present as strings, otherwise this logs and throws
		 * SalesforceRestServiceException, which is not a JSONException and so passes through
		 * oauth2Login's inner catch unchanged; only instance_url and access_token are read
		 * afterwards.
		 */
		public OAuth2Response(JSONObject json) {
			try {
				this.id = json.getString("id");
				this.issued_at = json.getString("issued_at");
				this.instance_url = json.getString("instance_url");
				this.signature = json.getString("signature");
				this.access_token = json.getString("access_token");
			} catch (JSONException e) {
				log.error("FATAL error: Can't parse oauth json", e);
				throw new SalesforceRestServiceException("Can't parse json properly.");
			}
		}

	}

	/**
	 * Called by the send loops after a 401; it performs a full password-grant login, so it
	 * overwrites baseUri, instanceUri and oauthHeader.
	 */
	private HttpResponse refreshLogin() throws SalesforceRestServiceException {
		return oauth2Login();
	}

	/**
	 * Posts the password grant as a form body and, on 200, derives the session fields from the
	 * reply; any other status throws with the server's body, and IOException or
	 * NullPointerException is wrapped into SalesforceRestServiceException.
	 */
	private HttpResponse oauth2Login() throws SalesforceRestServiceException {
		log.debug("Oauth 2 Login");
		OAuth2Response oauth2Response = null;

		String loginHostUri = "https://" + this.creds.getLoginInstanceDomain()
				+ OAUTH_ENDPOINT;

		try {
			HttpClient httpClient = HttpClientBuilder.create().build();

			HttpPost httpPost = new HttpPost(loginHostUri);
			// Each value is URL-encoded in UTF-8 so characters such as & or = inside a credential
			// cannot split the form fields.
			StringBuffer body = new StringBuffer();
			body.append("grant_type=password");
			body.append("&username=").append(URLEncoder.encode(this.creds.getUserName(), "UTF-8"));
			body.append("&password=").append(URLEncoder.encode(this.creds.getPassword(), "UTF-8"));
			body.append("&client_id=").append(URLEncoder.encode(this.creds.getConsumerKey(), "UTF-8"));
			body.append("&client_secret=").append(
					URLEncoder.encode(this.creds.getConsumerSecret(), "UTF-8"));

			StringEntity bodyEntity = new StringEntity(body.toString());

			bodyEntity.setContentType("application/x-www-form-urlencoded");

			httpPost.setEntity(bodyEntity);
			httpPost.addHeader(this.prettyPrintHeader);
			HttpResponse httpResponse = httpClient.execute(httpPost);
			int statusCode = httpResponse.getStatusLine().getStatusCode();

			if (statusCode != 200) {
				String responseString = EntityUtils.toString(httpResponse
						.getEntity());

				log.debug("An error has occurred while trying to authenticate (oauth2). HTTP status code: "
						+ statusCode);
				log.debug(responseString);
				throw new SalesforceRestServiceException(
						"Unable to connect to salesforce: status code "
								+ statusCode + "\nResponse: " + responseString);
			} else {
				String responseString = EntityUtils.toString(httpResponse
						.getEntity());
				JSONObject json;
				try {
					json = new JSONObject(responseString);
					oauth2Response = new OAuth2Response(json);
					// the access token is left out of the log
					JSONObject loggedJson = new JSONObject(responseString);
					loggedJson.remove("access_token");
					log.debug("JSON returned by response: +\n" + loggedJson.toString(1));
				} catch (JSONException je) {
					String message = "Invalid response connecting to salesforce (invalid Json response).";
					log.debug(message, je);
					throw new SalesforceRestServiceException(message, je);
				}
			}

			// These assignments run only after a 200 with a complete reply, so a failed login
			// leaves the previous session values in place.
			this.baseUri = oauth2Response.instance_url + REST_ENDPOINT + "/v"
					+ this.creds.getApiVersion() + ".0";
			this.instanceUri = oauth2Response.instance_url;
			this.oauthHeader = new BasicHeader("Authorization", "OAuth "
					+ oauth2Response.access_token);
			log.debug("\nSuccessfully logged in to instance: " + this.baseUri);

			// The entity of this response has already been read into a string; the callers shown
			// here ignore the return value.
			return httpResponse;
		} catch (NullPointerException | IOException e) {
			throw new SalesforceRestServiceException(
					"While trying to log in to the Salesforce REST api with oauth2.",
					e);

		}
	}

	private String getResponseBody(InputStream inputStream) {
		String result = "";
		try {
			BufferedReader in = new BufferedReader(new InputStreamReader(
					inputStream));
			String inputLine;

			while ((inputLine = in.readLine()) != null) {
				result += inputLine;
				result += "\n";
			}
			in.close();
		} catch (IOException ioe) {
			String message = "Couldn't read response body.";
			log.error(message, ioe);
			throw new SalesforceRestServiceException(message, ioe);
		}
		return result;
	}

	/**
	 * Reads the "done" flag of a query page; a missing key becomes SalesforceRestServiceException,
	 * so lastResults must be a query response.
	 */
	public boolean hasMoreResults(JSONObject lastResults) {
		try {
			return !(Boolean) lastResults.get("done");
		} catch (JSONException e) {
			throw new SalesforceRestServiceException("Invalid Json", e);
		}
	}

	/**
	 * Returns null once done is true, otherwise GETs the next page through runRestCommand. No
	 * login check is made here, so it relies on instanceUri and oauthHeader from an earlier call
	 * such as the runQuery that produced lastResults.
	 */
	public JSONObject getMoreResults(JSONObject lastResults) {
		if (!hasMoreResults(lastResults)) {
			return null;
		}
		try {
			String nextRecordsUrl = lastResults.getString("nextRecordsUrl");
			return runRestCommand(this.instanceUri + nextRecordsUrl);

		} catch (JSONException | IOException e) {
			throw new SalesforceRestServiceException(
					"Could not get nextRecordsUrl in JSON object", e);
		}
	}

	/**
	 * command is appended verbatim to baseUri with no separator or encoding added, so "/sobjects"
	 * requests baseUri + "/sobjects".
	 */
	public JSONObject runCommand(String command) {

		ensureRestConnectionIsEstablished();

		log.debug("Running Rest Command" + command);
		JSONObject json = null;
		try {
			String uriWithCommand = baseUri + command;

			log.debug("Base URL: " + baseUri);
			json = runRestCommand(uriWithCommand);
		} catch (IOException | JSONException e) {
			throw new SalesforceRestServiceException("While running command \"" + command + "\"", e);
		}
		return json;
	}

	/**
	 * The SOQL text is UTF-8 URL-encoded into the q parameter of baseUri + "/query/"; further
	 * pages of the result come from getMoreResults.
	 */
	public JSONObject runQuery(String query) {
		JSONObject json = null;

		ensureRestConnectionIsEstablished();

		log.debug("Running SOQL query");
		try {
			String uriWithQuery = baseUri + "/query/?q="
					+ URLEncoder.encode(query, "UTF-8");

			log.debug("Base URL: " + baseUri);
			log.debug("Query : " + query);
			json = runRestCommand(uriWithQuery);
			// runRestCommand returns null only after two 401 replies in a row, and that null is
			// passed on to the caller.
			if (json == null) {
				return null;
			}
		} catch (IOException | NullPointerException | JSONException e) {
			// The exception message gets a one-line copy with whitespace runs collapsed and cut to
			// 120 characters by abbreviate, while the full query goes only to the debug log.
			String querySample = query.replaceAll("\\s+", " ");
			querySample = StringUtils.abbreviate(querySample, 120);
			log.debug("Error while running or parsing query: \n" + query);
			throw new SalesforceRestServiceException(
					"While running query \"" + querySample + "\"", e);
		}
		return json;
	}

	/**
	 * GETs uriToGet with the current session header and parses a 200 body as JSON. A 401 triggers
	 * a new login and one more attempt; the request is rebuilt on each pass so it carries the new
	 * header. Any other status throws with the body, after literal backslash-n sequences are
	 * turned into newlines for the log.
	 */
	private JSONObject runRestCommand(String uriToGet) throws IOException,
			JSONException {

		HttpClient httpClient = HttpClientBuilder.create().build();
		JSONObject jsonResult = null;

		// allow only 2 attempts: 1 try, and if fail, try again for invalid
		// token.
		int maxTries = 2;
		int numTries = 0;
		boolean keepTrying = true;

		// Trace: pass 1 gets 401, logs in, and numTries 1 < 2 keeps the loop going; if pass 2 also
		// gets 401, numTries 2 is not below 2, so the loop ends and null is returned.
		while (jsonResult == null && keepTrying) {
			numTries++;
			// Reset on each pass so that only the 401 branch can ask for another pass.
			keepTrying = false;
			HttpRequestBase req = new HttpGet(uriToGet);

			req.addHeader(this.oauthHeader);
			req.addHeader(this.prettyPrintHeader);

			HttpResponse response = httpClient.execute(req);

			int statusCode = response.getStatusLine().getStatusCode();

			if (statusCode == 200) {
				String response_string = EntityUtils.toString(response
						.getEntity());
				Header contentType = response.getEntity().getContentType();
				log.debug("Content Type:" + contentType.getValue());
				log.debug("response:", response);
				if (log.isDebugEnabled()) {
					log.debug(this.avoidPiiInDebug(response_string));
				}
				// A body that is not a JSON object throws JSONException to the caller, which
				// runCommand and runQuery wrap.
				jsonResult = new JSONObject(response_string);
				if (log.isTraceEnabled()) {
					log.trace("JSON result of Query:\n" + this.avoidPiiInDebug(jsonResult.toString(1)));
				}
			} else if (statusCode == 401) {

				refreshLogin();

				// on 2nd or later time through while loop, this will be false
				// and we'll exit the loop
				keepTrying = (numTries < maxTries);

			} else {
				keepTrying = false;
				log.debug("Query was unsuccessful. Status code returned is "
						+ statusCode);

				String errorResponse = EntityUtils.toString(response
						.getEntity());
				String jsonError = errorResponse.replaceAll("\\\\n", "\n");
				log.debug(jsonError);
				throw new SalesforceRestServiceException(
						"Query was unsuccessful. " + statusCode
								+ " Server response below:\n " + jsonError);
			}
		}
		return jsonResult;
	}

	/**
	 * Masks a response body for logging: with (?i) and no DOTALL, .* stays within one line, so any
	 * line containing one of the listed terms or a ###-##-#### digit group is replaced whole by
	 * ***NOT SHOWN***, while other lines are kept.
	 */
	public String avoidPiiInDebug(String response_string) {

		return response_string
				.replaceAll(
						"(?i).*(Social.*Security|\\b\\d\\d\\d-\\d\\d-\\d\\d\\d\\d\\b"
								+ "|Last.*Social|ssn|birth|phone|mobile|sex|gender|ethnic|race"
								+ "|religious|religion|legal.*status|citizenship|security.*clearance" +
								"|email|maiden.?name|ICE|Emergency.contact|address.1|driver\\w*license).*",
						"***NOT SHOWN***");
	}

	/**
	 * Logs in lazily on first use; after that the stored header is reused until a 401 forces
	 * refreshLogin.
	 */
	protected void ensureRestConnectionIsEstablished() {
		if (oauthHeader == null) {
			this.oauth2Login();
		}
	}

	/**
	 * GETs the Attachment body as raw bytes; returns null when the server answers 404 or answers
	 * 401 twice.
	 */
	public byte[] getAttachment(String attachmentSfId) {
		ensureRestConnectionIsEstablished();

		log.debug("Getting attachment for " + attachmentSfId);
		String fullUri = this.baseUri + "/sobjects/Attachment/"
				+ attachmentSfId + "/body";
		HttpGet req = new HttpGet(fullUri);

		req.addHeader(this.oauthHeader);
		req.addHeader(this.prettyPrintHeader);

		return makeRequestBinary(req);
	}

	/**
	 * PATCHes the fields in body onto record sfId of type sfObject; a 204 reply comes back as the
	 * Status/Code object that makeRequest builds.
	 */
	public JSONObject updateSFRecord(String sfObject, String sfId,
			JSONObject body) {
		ensureRestConnectionIsEstablished();

		log.debug("Running update");
		String fullUri = this.baseUri + "/sobjects/" + sfObject + "/" + sfId;
		HttpPatch req = new HttpPatch(fullUri);
		JSONObject jsonResult = null;

		req.addHeader(this.oauthHeader);
		req.addHeader("Content-Type", "application/json");
		req.addHeader(this.prettyPrintHeader);

		try {
			// The body is sent as UTF-8; a StringEntity is repeatable, so makeRequest can resend
			// the same request after a 401.
			StringEntity se = new StringEntity(body.toString(), "UTF-8");
			req.setEntity(se);

			jsonResult = makeRequest(req);
		} catch (NullPointerException e) {
			throw new SalesforceRestServiceException("Failure update record"
					+ body.toString(), e);
		}
		return jsonResult;
	}

	/**
	 * POSTs body to the collection URI of sfObject; makeRequest parses and returns the JSON of a
	 * 201 reply.
	 */
	public JSONObject insertSFRecord(String sfObject, JSONObject body) {
		ensureRestConnectionIsEstablished();
		log.debug("Running update");
		String fullUri = baseUri + "/sobjects/" + sfObject + "/";
		HttpPost req = new HttpPost(fullUri);
		JSONObject jsonResult = null;
		req.addHeader(this.oauthHeader);
		req.addHeader("Content-Type", "application/json");
		req.addHeader(this.prettyPrintHeader);
		try {
			StringEntity se = new StringEntity(body.toString(), "UTF-8");
			req.setEntity(se);
			jsonResult = makeRequest(req);

		} catch (NullPointerException e) {
			throw new SalesforceRestServiceException("Failure insert record"
					+ body.toString(), e);
		}
		return jsonResult;
	}

	/**
	 * Builds the fields parameter from the names, each URL-encoded and joined by literal commas,
	 * so [Id, Name] gives "?fields=Id,Name"; an empty collection leaves the parameter empty.
	 */
	public JSONObject getSFRecord(String sfObject, String sfId,
			Collection<String> fields) {

		StringBuilder fieldsBuilder = new StringBuilder();

		boolean firstField = true;

		for (String field : fields) {
			if (firstField) {
				firstField = false;
			} else {
				fieldsBuilder.append(",");
			}
			fieldsBuilder.append(URLEncoder.encode(field));
		}
		String fieldsStr = fieldsBuilder.toString();

		ensureRestConnectionIsEstablished();

		log.debug("Running get");
		String fullUri = this.baseUri + "/sobjects/" + sfObject + "/" + sfId
				+ "?fields=" + fieldsStr;
		HttpGet req = new HttpGet(fullUri);
		JSONObject jsonResult = null;
		req.addHeader(this.oauthHeader);
		req.addHeader("Content-Type", "application/json");
		req.addHeader(this.prettyPrintHeader);

		try {
			jsonResult = makeRequest(req);
		} catch (NullPointerException e) {
			throw new SalesforceRestServiceException("Failure getting record "
					+ sfObject + " " + sfId, e);
		}
		return jsonResult;
	}

	/**
	 * Sends req at most twice and returns JSON: 200 and 201 bodies are parsed, 204 yields
	 * {"Status":"Update Successful","Code":"204"}, 401 triggers one login and a resend of the same
	 * request object, and any other status throws with the body. Two 401s in a row return null.
	 */
	protected JSONObject makeRequest(HttpRequestBase req) {

		JSONObject jsonResult = null;
		HttpClient httpClient = HttpClientBuilder.create().build();

		// allow only 2 attempts: 1 try, and if fail, try again for invalid
		// token.
		int maxTries = 2;
		int numTries = 0;
		boolean keepTrying = true;

		while (jsonResult == null && keepTrying) {
			numTries++;
			keepTrying = false;
			// Stays 0 when execute itself fails, so such errors report "Status Code:0".
			int statusCode = 0;
			try {
				HttpResponse response = httpClient.execute(req);
				statusCode = response.getStatusLine().getStatusCode();
				log.debug("Status Code: " + statusCode);
				if (statusCode == 200 || statusCode == 201) {
					String response_string = EntityUtils.toString(response
							.getEntity());
					log.debug("response:", response);
					if (log.isDebugEnabled()) {
						log.debug(this.avoidPiiInDebug(response_string));
					}
					jsonResult = new JSONObject(response_string);
					if (log.isTraceEnabled()) {
						log.trace("JSON result of Query:\n" + this.avoidPiiInDebug(jsonResult.toString(1)));
					}
				} else if (statusCode == 204) {
					log.debug("response:", response);
					jsonResult = new JSONObject(
							"{\"Status\" : \"Update Successful\",\"Code\" : \""
									+ statusCode + "\"}");
				} else if (statusCode == 401) {

					this.refreshLogin();
					// setHeader replaces the stale Authorization header on the reused request
					// rather than adding a second one.
					req.setHeader(this.oauthHeader);

					// on 2nd or later time through while loop, this will be
					// false
					// and we'll exit the loop
					keepTrying = (numTries < maxTries);

				} else {
					keepTrying = false;
					log.debug("Query was unsuccessful. Status code returned is "
							+ statusCode);

					String errorResponse = EntityUtils.toString(response
							.getEntity());
					log.debug(errorResponse.replaceAll("\\\\n", "\n"));
					// This exception is not one of the caught types, so it reaches the caller
					// without being wrapped again.
					throw new SalesforceRestServiceException("Request was unsuccessful. Status code: "
							+ statusCode + "\nResponse: " + errorResponse);
				}

			} catch (IOException | NullPointerException | JSONException e) {
				throw new SalesforceRestServiceException(
						"Request Failed - Status Code:" + statusCode, e);

			}

		}

		return jsonResult;

	}

	/**
	 * Uses the same retry scheme as makeRequest but returns the entity bytes: 200 copies the
	 * stream, 404 ends the loop with null, and other statuses besides 401 throw.
	 */
	protected byte[] makeRequestBinary(HttpRequestBase req) {

		byte[] resp = null;
		HttpClient httpClient = HttpClientBuilder.create().build();

		// allow only 2 attempts: 1 try, and if fail, try again for invalid
		// token.
		int maxTries = 2;
		int numTries = 0;
		boolean keepTrying = true;

		while (resp == null && keepTrying) {
			numTries++;
			keepTrying = false;
			int statusCode = 0;
			try {
				HttpResponse response = httpClient.execute(req);
				statusCode = response.getStatusLine().getStatusCode();
				log.debug("Status Code: " + statusCode);
				if (statusCode == 200) {
					log.debug("response", response);
					Header contentType = response.getEntity().getContentType();
					log.debug("Content Type:" + contentType.getValue());

					ByteArrayOutputStream out = new ByteArrayOutputStream();

					BufferedInputStream bufferedInputStream = new BufferedInputStream(
							response.getEntity().getContent());

					// The body is copied in 25600-byte chunks into memory, so the whole attachment
					// is held in the returned array.
					byte[] buffer = new byte[25600];
					int numRead = -1;
					while ((numRead = bufferedInputStream.read(buffer)) != -1) {
						out.write(buffer, 0, numRead);
					}
					out.flush();
					resp = out.toByteArray();
				} else if (statusCode == 401) {

					this.refreshLogin();
					req.setHeader(this.oauthHeader);

					// on 2nd or later time through while loop, this will be
					// false
					// and we'll exit the loop
					keepTrying = (numTries < maxTries);

				} else if (statusCode == 404) {
					// keepTrying is already false, so the loop exits and null is returned.
					resp = null;
					log.debug("Resource not found");
				} else {
					keepTrying = false;
					log.debug("Query was unsuccessful. Status code returned is "
							+ statusCode);

					String errorResponse = EntityUtils.toString(response
							.getEntity());
					log.debug(errorResponse.replaceAll("\\\\n", "\n"));
					throw new SalesforceRestServiceException("Request was unsuccessful. Status code: "
							+ statusCode + "\nResponse: " + errorResponse);
				}

			} catch (IOException | NullPointerException e) {
				throw new SalesforceRestServiceException(
						"Request Failed - Status Code:" + statusCode, e);

			}

		}

		return resp;

	}

}
