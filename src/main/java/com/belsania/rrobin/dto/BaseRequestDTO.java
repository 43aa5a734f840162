package com.belsania.rrobin.dto;

/**
 * The target details every request carries: the address, port and service name of one server.
 * The caller's LoadBalancePolicy fills them in.
 */
public class BaseRequestDTO implements RRResourceInterface {

	private static final long serialVersionUID = 1L;

	private String ipAddress;
	private int portNo;
	private String serviceName;

	public String getIpAddress() {
		return ipAddress;
	}

	public void setIpAddress(String ipAddress) {
		this.ipAddress = ipAddress;
	}

	public int getPortNo() {
		return portNo;
	}

	public void setPortNo(int portNo) {
		this.portNo = portNo;
	}

	public String getServiceName() {
		return serviceName;
	}

	public void setServiceName(String serviceName) {
		this.serviceName = serviceName;
	}
}
