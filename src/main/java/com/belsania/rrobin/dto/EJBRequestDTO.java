/*
 * EJB request data: a home class name and a Properties set, held on top of whatever BaseRequestDTO
 * carries.
 */
package com.belsania.rrobin.dto;

import java.util.Properties;

public class EJBRequestDTO extends BaseRequestDTO{

	private static final long serialVersionUID = 1L;
	
	private String homeClass;
	/**
	 * Stored by reference, so changes made through the object returned by the getter show up here
	 * too.
	 */
	private Properties properties;

	public String getHomeClass() {
		return homeClass;
	}

	public void setHomeClass(String homeClass) {
		this.homeClass = homeClass;
	}

	public Properties getProperties() {
		return properties;
	}

	public void setProperties(Properties properties) {
		this.properties = properties;
	}
}
