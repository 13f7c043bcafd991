/*
 * Unchecked exception for REST client errors that can carry a message, a cause, or both, so
 * callers need not declare it.
 */
package com.minerex.connector.salesforce.rest;

public class SalesforceRestClientException extends RuntimeException {
	private static final long serialVersionUID = 1L;

	public SalesforceRestClientException(String message, Throwable cause) {
		super(message, cause);
	}

	public SalesforceRestClientException(String message) {
		super(message);
	}

	public SalesforceRestClientException(Throwable cause) {
		super(cause);
	}

}
