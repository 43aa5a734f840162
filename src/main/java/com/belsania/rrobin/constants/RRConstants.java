/*
 * Shared string constants: two one-character separators, an RMI URI scheme prefix, a JMS
 * connection factory JNDI name and JNDI naming-context settings for the JNP provider.
 */
package com.belsania.rrobin.constants;

public class RRConstants {

	public static final String CACHESEPERATOR = "#";
	
	public static final String RMI_URI_PREFIX = "rmi://";
	
	public static final String SEPERATOR = "_";
	
	public static final String JMS_CONNECTION_FACTORY_JNDI_NAME = "ConnectionFactory";
	
	///////////////Naming COntext//////////////////
	
	public static final String NAMING_FACTORY_INITIAL = "org.jnp.interfaces.NamingContextFactory";
	/**
	 * Colon-separated package prefixes, the form a JNDI URL package list takes.
	 */
	public static final String NAMING_FACTORY_URL_PKG = "org.jboss.naming:org.jnp.interfaces";
	/**
	 * A property name, not a value, unlike the two settings above it.
	 */
	public static final String JNP_DISABLE_DISCOVERY = "jnp.disableDiscovery";
	
}
