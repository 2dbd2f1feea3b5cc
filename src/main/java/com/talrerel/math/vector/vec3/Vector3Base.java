package com.talrerel.math.vector.vec3;

import com.talrerel.math.vector.VectorBase;

/**
 * Self-typed 3D base so set can return the concrete subclass.
 */
public abstract class Vector3Base<C extends Vector3Base<C>> extends VectorBase<C> {
	public abstract C set(float r, float s, float t);
}
