/*
 * JMS request data that adds the JNDI name of a target queue to BaseRequestDTO's fields.
 */
package com.belsania.rrobin.dto;

public class JMSRequestDTO extends BaseRequestDTO{

	private static final long serialVersionUID = 1L;

	private String queueJndiName; 

	public String getQueueJndiName() {
		return queueJndiName;
	}

	public void setQueueJndiName(String queueJndiName) {
		this.queueJndiName = queueJndiName;
	}
	
}
