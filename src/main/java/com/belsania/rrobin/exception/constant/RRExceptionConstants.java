/*
 * Fixed message texts for exceptions to carry. Most of them say that a required input was not
 * supplied: a request id, an IP address, a port number, a service name, resource details, a home
 * class, a provider URL or a remote class.
 */
package com.belsania.rrobin.exception.constant;

public class RRExceptionConstants {

	/**
	 * Exception messages
	 */
	public static final String REQUESTID_REQUIRED = "Request Id Parmeter is Expected";
	/**
	 * The only text not about a missing input: it says no server details are held for the given
	 * request id.
	 */
	public static final String NOSERVER_AVAILABLE = "Server Details is not Avaliable with the given Request Id";
	public static final String IPADDRESS_REQUIRED = "IP Address Parmeter is Expected";
	public static final String PORTNO_REQUIRED = "Port Number Parmeter is Expected";
	public static final String SERVICE_NAME_REQUIRED = "Service Name Parmeter is Expected";
	public static final String RESOURCE_DATA_REQUIRED = "Resource Details is Expected";
	public static final String HOME_CLASS_REQUIRED = "Home Class is Expected";
	public static final String PROVIDER_URL_REQUIRED = "Provider URL Expected";
	public static final String REMOTE_CLASS_REQUIRED = "Remote Class is Expected";
}
