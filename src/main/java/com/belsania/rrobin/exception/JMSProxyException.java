/*
 * Checked exception built empty, with a message, or around another exception, which becomes its
 * cause.
 */
package com.belsania.rrobin.exception;

public class JMSProxyException extends Exception {

	
	private static final long serialVersionUID = 1L;
	
	public JMSProxyException(){}
	
	public JMSProxyException(String msg){
		super(msg);
	}
	
	public JMSProxyException(Exception ex){
		super(ex);
	}
}
