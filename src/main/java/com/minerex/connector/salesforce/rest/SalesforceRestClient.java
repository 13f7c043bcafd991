/*
 * Declares the Salesforce REST operations a connector uses: running queries and commands, paging a
 * result set with hasMoreResults and getMoreResults, fetching attachment bytes, and inserting,
 * updating and reading records, with JSON objects in and out.
 */
package com.minerex.connector.salesforce.rest;

import java.util.Collection;

import org.json.JSONObject;

public interface SalesforceRestClient {

	public abstract boolean hasMoreResults(JSONObject lastResults);

	public abstract JSONObject getMoreResults(JSONObject lastResults);

	public abstract JSONObject runCommand(String command);

	public abstract JSONObject runQuery(String query);

	public abstract byte[] getAttachment(String attachmentSfId);

	public abstract JSONObject updateSFRecord(String sfObject, String sfId, JSONObject body);

	public abstract JSONObject insertSFRecord(String sfObject, JSONObject body);

	public abstract JSONObject getSFRecord(String sfObject, String sfId, Collection<String> fields);

}
