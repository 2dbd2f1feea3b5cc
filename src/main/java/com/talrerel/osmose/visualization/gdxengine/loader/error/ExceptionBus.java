package com.talrerel.osmose.visualization.gdxengine.loader.error;

import com.talrerel.reactive.BehaviorSubject;

/**
 * A bus to report errors.
 * 
 */
public final class ExceptionBus {

	private static ExceptionBus i;

	/**
	 * Publish exceptions.
	 */
	public final BehaviorSubject<Exception> errors;

	/**
	 * Constructor.
	 */
	private ExceptionBus() {
		errors = new BehaviorSubject<Exception>();
	}

	/**
	 * Singleton.
	 * 
	 * @return the instance
	 */
	public static ExceptionBus getInstance() {
		// Lazy creation has no synchronization, so calls from more than one thread can each make
		// their own instance.
		if (i == null) {
			i = new ExceptionBus();
		}
		return i;
	}

	/**
	 * Publish an exception on the bus.
	 * 
	 * @param e the exception to report
	 */
	public static void report(Exception e) {
		// A BehaviorSubject keeps the last value, so a later subscriber still gets the most recent
		// error.
		getInstance().errors.setValue(e);
	}
}
