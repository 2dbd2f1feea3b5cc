/*
 * Base type for transforms that write their result into a Vector3Base the caller supplies and
 * return it.
 */
package com.talrerel.math.matrix;

import com.talrerel.math.quaternion.Quaternion2;
import com.talrerel.math.vector.vec3.Vector3Base;

public abstract class Transformable<C extends Transformable> {
	protected static final Quaternion2 IDENTITY = new Quaternion2();
	public abstract <V extends Vector3Base<V>> V apply(V vec);
}
