/*
 * Checked exception for a required input that was not given. It can be built empty, with a
 * message, or wrapping another exception as its cause.
 */
package com.belsania.rrobin.exception;

public class MandatoryParameterException extends Exception {

	private static final long serialVersionUID = 1L;
	
	public MandatoryParameterException(){}
	
	public MandatoryParameterException(String msg){
		super(msg);
	}
	
	public MandatoryParameterException(Exception ex){
		super(ex);
	}
}
