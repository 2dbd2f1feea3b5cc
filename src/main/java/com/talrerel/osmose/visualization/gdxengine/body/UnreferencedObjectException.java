/*
 * A checked exception whose message puts a fixed label in front of the given object text.
 */
package com.talrerel.osmose.visualization.gdxengine.body;

public final class UnreferencedObjectException extends Exception {

	public UnreferencedObjectException(String object) {
		super("Unreferenced object : " + object);
	}
}
