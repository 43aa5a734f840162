/*
 * Checked exception built empty, with a message, or around another exception, which becomes its
 * cause.
 */
package com.belsania.rrobin.exception;

public class RMIProxyException extends Exception {

	private static final long serialVersionUID = 1L;

	public RMIProxyException() {
	}

	public RMIProxyException(String msg) {
		super(msg);
	}

	public RMIProxyException(Exception ex) {
		super(ex);
	}
}
