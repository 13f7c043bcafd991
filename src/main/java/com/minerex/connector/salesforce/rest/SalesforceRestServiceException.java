/*
 * Unchecked exception the REST implementation throws for failed logins, requests and JSON parsing.
 */
package com.minerex.connector.salesforce.rest;

public class SalesforceRestServiceException extends RuntimeException {
	
	public SalesforceRestServiceException(String message) {
		super(message);
	}

	public SalesforceRestServiceException(String message, Exception e) {
		super(message, e);
	}

}
