/*
 * Abstract two-component vector contract: set returns the concrete type C, and dot takes the other
 * operand as two floats.
 */
package com.talrerel.math.vector.vec2;

import com.talrerel.math.vector.VectorBase;

public abstract class Vector2Base<C extends Vector2Base<C>> extends VectorBase<C> {
	public abstract C set(float r, float s);
	public abstract float dot(float m, float n);
}
