/*
 * Base type whose rotate takes an angle in radians and returns C.
 */
package com.talrerel.math.matrix;

public abstract class Rotation<C extends Rotation> {
	
	public abstract C rotate(float radianValue);	
}
