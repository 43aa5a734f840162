/*
 * Mutable bean that pairs a JMS request with a stub key. Both fields stay null until their setters
 * are called.
 */
package com.belsania.rrobin.dto;

public class JMSProxyRequestDTO {

	private String stubKey;
	private JMSRequestDTO jmsRequestDTO;

	public JMSRequestDTO getJmsRequestDTO() {
		return jmsRequestDTO;
	}

	public void setJmsRequestDTO(JMSRequestDTO jmsRequestDTO) {
		this.jmsRequestDTO = jmsRequestDTO;
	}

	public String getStubKey() {
		return stubKey;
	}

	public void setStubKey(String stubKey) {
		this.stubKey = stubKey;
	}
	
}
