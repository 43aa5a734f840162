/*
 * Mutable bean that pairs an RMI request with a stub key. Both fields stay null until their
 * setters are called.
 */
package com.belsania.rrobin.dto;

public class RMIProxyRequestDTO {

	private String stubKey;
	private RMIRequestDTO rmiRequestDTO;
	
	public String getStubKey() {
		return stubKey;
	}
	public void setStubKey(String stubKey) {
		this.stubKey = stubKey;
	}
	public RMIRequestDTO getRmiRequestDTO() {
		return rmiRequestDTO;
	}
	public void setRmiRequestDTO(RMIRequestDTO rmiRequestDTO) {
		this.rmiRequestDTO = rmiRequestDTO;
	}

	
}
