/*
 * Unchecked exception with an optional message; isExactType is true only for this class, not
 * subclasses.
 */
package com.talrerel.osmose.core.exception;

public class LoadException extends RuntimeException {

	public LoadException() {
		super();
	}

	public LoadException(String message) {
		super(message);
	}

	public static boolean isExactType(Throwable throwable) {
		return throwable.getClass().equals(LoadException.class);
	}
}
