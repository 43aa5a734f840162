/*
 * Serializable holder of two boolean options.
 */
package com.belsania.rrobin.dto;

import java.io.Serializable;

public class RRPropertiesDTO implements Serializable{

	private static final long serialVersionUID = 1L;
	/**
	 * The explicit false only restates Java's default, so a fresh instance has both options off
	 * until the setters turn them on.
	 */
	private boolean failLstReqFlag = false;
	private boolean hirearchyFlag = false;
	
	
	public boolean isFailLstReqFlag() {
		return failLstReqFlag;
	}
	public void setFailLstReqFlag(boolean failLstReqFlag) {
		this.failLstReqFlag = failLstReqFlag;
	}
	public boolean isHirearchyFlag() {
		return hirearchyFlag;
	}
	public void setHirearchyFlag(boolean hirearchyFlag) {
		this.hirearchyFlag = hirearchyFlag;
	}
	
	

}
