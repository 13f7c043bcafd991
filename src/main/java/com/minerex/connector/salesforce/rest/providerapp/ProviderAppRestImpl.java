/*
 * Fetches a provider application PDF through an Apex REST service, resets a Salesforce user's
 * password, and looks up contact or user ids by email and division with SOQL queries. The PDF and
 * password methods first ensure the inherited connection is established, then add the OAuth and
 * pretty-print headers before passing the request to the parent's request methods. The lookup
 * methods build their queries from escaped input.
 */
package com.minerex.connector.salesforce.rest.providerapp;

import com.minerex.connector.salesforce.rest.SalesforceRestImpl;
import com.minerex.connector.salesforce.rest.SalesforceRestServiceException;
import com.minerex.connector.salesforce.rest.SalesforceRestUserCredentials;

import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ProviderAppRestImpl extends SalesforceRestImpl {

    /**
     * Appended after instanceUri and APEXREST_ENDPOINT to form the PDF request URL.
     */
    public static String PAREST_SERVICE = "/FullPDFLinkRest";

    private static Logger log = LoggerFactory.getLogger(ProviderAppRestImpl.class);



    public ProviderAppRestImpl(SalesforceRestUserCredentials userCredentials) {
        super(userCredentials);
    }

    public byte[] getProviderAppPdf(final String providerSfId) {
		ensureRestConnectionIsEstablished();
		// For example, id 003X gives a URL ending in /FullPDFLinkRest?contactId=003X.
		String link = instanceUri + APEXREST_ENDPOINT + PAREST_SERVICE + "?contactId=" + providerSfId;
		HttpGet req = new HttpGet(link);
		req.addHeader(oauthHeader);
		req.addHeader(prettyPrintHeader);
        return makeRequestBinary(req);
	}

    public String getContactIdByEmailAndDivision(String emailAddress, String division) {
        String resp = null;

        final JSONObject queryResult = runQuery("SELECT name, id, division__r.name from contact where email = '" + escapeSoql(emailAddress) + "' and division__r.name = '" + escapeSoql(division) + "' limit 100");
        if (queryResult != null) {
            try {
                final JSONArray records = queryResult.getJSONArray("records");
                // Each record overwrites resp, so the last match's Id is returned. Up to 100
                // matches can come back. With no records the result is null.
                for (int i = 0; i < records.length(); i++) {
                    JSONObject record = records.getJSONObject(i);
                    resp = (String) record.get("Id");
                }
            } catch (JSONException e) {
                // A missing records array or Id field lands here, and the exception message
                // carries the raw JSON.
                throw new SalesforceRestServiceException("Invalid Json" + queryResult.toString(), e);
            }
        }
        return resp;
    }

    public JSONObject resetUserPassword(String userSfId) {
		ensureRestConnectionIsEstablished();
		log.debug("Resetting password for " + userSfId);
		// Sends an HTTP DELETE to the user's password sub-resource under baseUri.
		final String fullUri = baseUri + "/sobjects/User/" + userSfId + "/password";
		HttpDelete req = new HttpDelete(fullUri);
		req.addHeader(oauthHeader);
		req.addHeader(prettyPrintHeader);
		return makeRequest(req);
	}


    public String getUserIdByEmailAndDivision(String emailAddress, String division) {
        String resp = null;

        // Has no row limit, and the last matching user's Id wins.
        final JSONObject queryResult = runQuery("SELECT name, id, division from user where email = '" + escapeSoql(emailAddress) + "' and division = '" + escapeSoql(division) + "'");
        if (queryResult != null) {
            try {
                final JSONArray records = queryResult.getJSONArray("records");
                for (int i = 0; i < records.length(); i++) {
                    JSONObject record = records.getJSONObject(i);
                    resp = (String) record.get("Id");
                }
            } catch (JSONException e) {
                throw new SalesforceRestServiceException("Invalid Json" + queryResult.toString(), e);
            }
        }
        return resp;
    }

    // Escapes backslashes and single quotes for use inside a SOQL string literal
    private static String escapeSoql(String value) {
        // A null value stays null and is joined into the query as the literal text null.
        if (value == null) {
            return null;
        }
        // Backslashes are doubled first so that the backslashes added before quotes are not
        // doubled again. For example, O'Neil becomes O\'Neil.
        return value.replace("\\", "\\\\").replace("'", "\\'");
    }
}
