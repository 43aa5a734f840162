/*
 * Mutable bean that pairs an EJB request with a stub key. Both fields stay null until their
 * setters are called.
 */
package com.belsania.rrobin.dto;

public class EJBProxyRequestDTO {

	private String stubKey;
	private EJBRequestDTO ejbRequestDTO;

	public EJBRequestDTO getEjbRequestDTO() {
		return ejbRequestDTO;
	}

	public void setEjbRequestDTO(EJBRequestDTO ejbRequestDTO) {
		this.ejbRequestDTO = ejbRequestDTO;
	}

	public String getStubKey() {
		return stubKey;
	}

	public void setStubKey(String stubKey) {
		this.stubKey = stubKey;
	}
	
}
