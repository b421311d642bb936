package com.renrira.jfreedb;

/**
 * <code>FreedbException</code>'s are base exceptions thrown by the FreeDB API, see specific
 * {@link Exception} catches for more specific exception cases.
 */
public class FreedbException extends Exception {
	public FreedbException() {
		super();
	}

	public FreedbException(String message) {
		super(message);
	}

	/**
	 * Keeps the underlying exception as the cause so its stack trace stays reachable from this
	 * one.
	 */
	public FreedbException(String message, Throwable e) {
		super(message, e);
	}

	public FreedbException(Throwable cause) {
		super(cause);
	}
}
