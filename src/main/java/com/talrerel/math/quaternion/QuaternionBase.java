/*
 * Empty abstract base that places quaternion types in the vector hierarchy under a
 * self-referencing type parameter.
 */
package com.talrerel.math.quaternion;

import com.talrerel.math.vector.VectorBase;

public abstract class QuaternionBase<C extends QuaternionBase> extends VectorBase<C> {}
