/*
 * Unchecked exception wrapping a cause; isExactType matches this class alone and rejects
 * subclasses.
 */
package com.talrerel.osmose.core.exception;

public class ExportException extends RuntimeException {

	public ExportException() {
		super();
	}

	public ExportException(Throwable e) {
		super(e);
	}

	public static boolean isExactType(Throwable throwable) {
		return throwable.getClass().equals(ExportException.class);
	}
}
