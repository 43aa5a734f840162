/*
 * Socket request data with a stub key and a nested request of the same type.
 */
package com.belsania.rrobin.dto;

public class SocketRequestDTO extends BaseRequestDTO {

	private static final long serialVersionUID = 1L;

	
	private String stubKey;
	/**
	 * Self-typed link, null by default; a chain of nested requests ends at the first null.
	 */
	private SocketRequestDTO socketRequestDTO;

	public String getStubKey() {
		return stubKey;
	}

	public void setStubKey(String stubKey) {
		this.stubKey = stubKey;
	}
	
	public SocketRequestDTO getSocketRequestDTO() {
		return socketRequestDTO;
	}

	public void setSocketRequestDTO(
			SocketRequestDTO socketRequestDTO) {
		this.socketRequestDTO = socketRequestDTO;
	}
}
