/*
 * Checked exception that is built empty, with a message, or from another exception.
 */
package com.belsania.rrobin.exception;

public class ConnectionFailedExecption extends Exception {

	private static final long serialVersionUID = 1L;

	public ConnectionFailedExecption(){}
	
	public ConnectionFailedExecption(String msg){
		super(msg);
	}
	
	/**
	 * Keeps the cause of ex, not ex itself; if ex has no cause, this one has none.
	 */
	public ConnectionFailedExecption(Exception ex){
		super(ex.getCause());
	}	
}
