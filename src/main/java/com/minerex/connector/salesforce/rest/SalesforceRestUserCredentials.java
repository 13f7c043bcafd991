package com.minerex.connector.salesforce.rest;

/**
 * Holds the login values unchanged. Every field is final and set only by the constructor, which
 * checks nothing, so null strings or a zero version pass through as given.
 */
public class SalesforceRestUserCredentials {

	private final String loginInstanceDomain;
	private final String userName;
	private final String password;
	private final String consumerKey;
	private final String consumerSecret;
	private final int apiVersion;

	/**
	 * @param loginInstanceDomain host, or host:port, of the login server, such
	 *            as login.salesforce.com
	 * @param consumerKey the connected app's consumer key
	 * @param consumerSecret the connected app's consumer secret
	 * @param apiVersion the REST API's version number, such as 58
	 */
	public SalesforceRestUserCredentials(String loginInstanceDomain,
			String userName, String password, String consumerKey,
			String consumerSecret, int apiVersion) {
		this.loginInstanceDomain = loginInstanceDomain;
		this.userName = userName;
		this.password = password;
		this.consumerKey = consumerKey;
		this.consumerSecret = consumerSecret;
		this.apiVersion = apiVersion;
	}

	public String getLoginInstanceDomain() {
		return loginInstanceDomain;
	}

	public String getUserName() {
		return userName;
	}

	public String getPassword() {
		return password;
	}

	public String getConsumerKey() {
		return consumerKey;
	}

	public String getConsumerSecret() {
		return consumerSecret;
	}

	public int getApiVersion() {
		return apiVersion;
	}

}
