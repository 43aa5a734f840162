/*
 * Checked exception that is built empty, with a message, or from another exception.
 */
package com.belsania.rrobin.exception;

public class RoundRobinException extends Exception {

	private static final long serialVersionUID = 1L;
	
	public RoundRobinException(){}
	
	public RoundRobinException(String msg){
		super(msg);
	}
	
	/**
	 * Passes on only ex's cause; an ex without one leaves this cause null.
	 */
	public RoundRobinException(Exception ex){
		super(ex.getCause());
	}
}
