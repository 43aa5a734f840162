/*
 * Checked exception built empty, with a message, or around another exception, which becomes its
 * cause.
 */
package com.belsania.rrobin.exception;

public class EJBProxyException extends Exception {

	
	private static final long serialVersionUID = 1L;
	
	public EJBProxyException(){}
	
	public EJBProxyException(String msg){
		super(msg);
	}
	
	public EJBProxyException(Exception ex){
		super(ex);
	}
}
