/*
 * Checked exception for the controller layer; its constructors pass the message, the cause and the
 * suppression and stack-trace flags on to Exception.
 */
package com.company.product.direct.server.controller;

public class ExtDirectException extends Exception {
	public ExtDirectException() {
	}

	public ExtDirectException(String message) {
		super(message);
	}

	public ExtDirectException(String message, Throwable cause) {
		super(message, cause);
	}

	public ExtDirectException(Throwable cause) {
		super(cause);
	}

	public ExtDirectException(String message, Throwable cause, boolean enableSuppression, boolean writableStackTrace) {
		super(message, cause, enableSuppression, writableStackTrace);
	}
}
